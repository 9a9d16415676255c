import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;


/*
 * Game objects are Object[] records built by newObject(long):
 *   [0] int[]     position (8.8 fixed point), velocity, flags and timers
 *   [1] boolean[] or long[] state
 *   [2] byte[]    type, animation, frame, frame tick
 *   [3] short[]   sprite index into resources
 *   [4] int[]     type specific data
 */
public final class GameScreen extends FullCanvas implements Runnable
{
    public static Graphics graphics;
    public static int textWidth;
    public static int textHeight;
    public static byte[] glyphIndex;
    public static byte letterSpacing;
    public static int textStart = -1;
    public static int textEnd = -1;
    public static int screenState = 0;
    public static int tick;
    public static int frame;
    public static int step;
    public static String[] texts;
    public static String version = "x.x.x";
    public static boolean enabled = true;
    public static int[] paddleWidths = {16, 19, 23, 28, 34, 38};
    public static int levelIndex;
    public static int levelCount;
    public static Object[] paddle;
    public static Object[][] resources;
    public static int objectCount;
    public static byte gamePhase;
    public static int lineSpacing = 16;
    public static boolean scrolling = false;
    public static boolean running = true;
    /**
     * Time limit in milliseconds: 180000 is 3 minutes.
     */
    public static long timeLimit = 180000L;
    public static int score;
    public static int lives;
    public static int bonus;
    public static String message;
    public static long elapsedMillis;
    public static short[][] brickMap;
    public static int activeEffect;
    public static int[][] dropTypes;

    // Computes textWidth and textHeight of the text between textStart and textEnd
    private static void measureText(Object[] font, byte[] text) {
        textWidth = 0;
        // Height starts at one line; each newline adds the line gap font[2][0] plus another line
        // height.
        textHeight = ((short[]) font[7])[0] & 0xff;
        int lineWidth = 0;
        // A negative textStart or textEnd means the start or end of the whole text.
        int pos = textStart >= 0 ? textStart : 0;
        int end = textEnd >= 0 ? textEnd : text.length;
        for (; pos < end; pos++) {
            int ch;
            int glyph;
            if ((ch = text[pos] & 0xff) > 32) {
                glyph = glyphIndex[ch] & 0xff;
            } else {
                if (ch == 32) {
                    // A space advances by the default width plus the base spacing but, unlike
                    // glyphs, without letterSpacing.
                    lineWidth += (((short[]) font[6])[0] & 0xff) + ((byte[]) font[14])[0];
                    continue;
                }
                if (ch == 10) {
                    if (lineWidth > textWidth) {
                        textWidth = lineWidth;
                    }
                    lineWidth = 0;
                    textHeight += ((byte[]) font[2])[0] + (((short[]) font[7])[0] & 0xff);
                    continue;
                }
                // 1 is followed by a colour code
                if (ch == 1) {
                    pos++;
                    continue;
                }
                if (ch != 2) {
                    continue;
                }
                // 2 is followed by a raw glyph index
                pos++;
                glyph = text[pos] & 0xff;
            }
            int column;
            // Glyph column 0 means the glyph uses the default width of column 0 and gets no
            // per-glyph adjustment.
            if ((column = ((byte[]) font[13])[glyph] & 0xff) == 0) {
                lineWidth += (((short[]) font[6])[0] & 0xff) + ((byte[]) font[14])[0] + letterSpacing;
            } else {
                lineWidth += (((short[]) font[6])[column] & 0xff) + ((byte[]) font[14])[glyph] + ((byte[]) font[14])[0] + letterSpacing;
            }
        }
        if (lineWidth > textWidth) {
            textWidth = lineWidth;
        }
        // Every glyph advance includes the base spacing font[14][0], so it is removed once to drop
        // the trailing gap.
        if (textWidth > 0) {
            textWidth -= ((byte[]) font[14])[0];
        }
    }

    private static void drawString(Object[] font, String text, int x, int y, int anchor) {
        drawText(font, text.getBytes(), x, y, anchor);
    }

    private static void drawText(Object[] font, byte[] text, int x, int y, int anchor) {
        drawTextUpTo(font, text, x, y, anchor, -1);
    }

    // Draws the text up to and including lastIndex, or all of it when lastIndex is negative
    private static void drawTextUpTo(Object[] font, byte[] text, int x, int y, int anchor, int lastIndex) {
        // The flag's old value decides whether the colour is reset to the default before and after
        // drawing; it is then left set to true.
        boolean restoreColor = ((boolean[]) font[1])[0];
        ((boolean[]) font[1])[0] = true;
        int lineY = y - ((byte[]) font[15])[0];
        // 0x2b is BOTTOM | RIGHT | VCENTER | HCENTER of the MIDP Graphics anchors; only these need
        // the text measured, and LEFT, TOP and BASELINE draw from x and y as given.
        if ((anchor & 0x2b) != 0) {
            measureText(font, text);
            if ((anchor & 8) != 0) {
                x -= textWidth;
            } else if ((anchor & 1) != 0) {
                x -= textWidth >> 1;
            }
            if ((anchor & 0x20) != 0) {
                lineY -= textHeight;
            } else if ((anchor & 2) != 0) {
                lineY -= textHeight >> 1;
            }
        }
        int cursorX = x;
        if (restoreColor) {
            ((int[]) font[0])[0] = ((int[]) font[0])[6];
        }
        int pos = textStart >= 0 ? textStart : 0;
        int end = textEnd >= 0 ? textEnd : text.length;
        // lastIndex is inclusive and counts from the start of the byte array, not from textStart.
        for (; pos < end && (lastIndex < 0 || pos <= lastIndex); pos++) {
            int ch;
            int glyph;
            if ((ch = text[pos] & 0xff) > 32) {
                glyph = glyphIndex[ch] & 0xff;
            } else {
                if (ch == 32) {
                    cursorX += (((short[]) font[6])[0] & 0xff) + ((byte[]) font[14])[0];
                    continue;
                }
                if (ch == 10) {
                    cursorX = x;
                    lineY += ((byte[]) font[2])[0] + (((short[]) font[7])[0] & 0xff);
                    continue;
                }
                if (ch == 1) {
                    pos++;
                    int color;
                    // 255 restores the default colour
                    if ((color = text[pos] & 0xff) == 255) {
                        ((int[]) font[0])[6] = ((int[]) font[0])[0];
                        continue;
                    }
                    // Colour codes at or above font[0][4] are ignored, so the current colour
                    // stays.
                    if (color < ((int[]) font[0])[4]) {
                        ((int[]) font[0])[6] = color;
                    }
                    continue;
                }
                if (ch != 2) {
                    continue;
                }
                pos++;
                glyph = text[pos] & 0xff;
            }
            int column = ((byte[]) font[13])[glyph] & 0xff;
            drawGlyph(font, 0, glyph, cursorX, lineY, 0);
            if (column == 0) {
                cursorX += (((short[]) font[6])[0] & 0xff) + ((byte[]) font[14])[0] + letterSpacing;
            } else {
                cursorX += (((short[]) font[6])[column] & 0xff) + ((byte[]) font[14])[glyph] + ((byte[]) font[14])[0] + letterSpacing;
            }
        }
        if (restoreColor) {
            ((int[]) font[0])[6] = ((int[]) font[0])[0];
        }
    }

    private static int stringWidth(Object[] font, String text) {
        measureText(font, text.getBytes());
        return textWidth;
    }

    private static Object[] createEmptyObject() {
        Object[] os;
        ((byte[]) (os = newObject(72624942340112387L))[2])[0] = 0;
        os[30] = new int[4];
        return os;
    }

    private static Object[] createPaddle() {
        Object[] os;
        ((int[]) (os = newObject(172201385988L))[0])[6] = 0;
        ((int[]) os[0])[8] = 0;
        os[2] = null;
        os[3] = null;
        ((long[]) os[1])[0] = 0L;
        ((int[]) os[0])[10] = 0;
        ((int[]) os[0])[11] = 0;
        ((long[]) os[1])[1] = 0L;
        ((long[]) os[1])[2] = 0L;
        ((long[]) os[1])[3] = 0L;
        ((long[]) os[1])[4] = 0L;
        ((int[]) os[0])[0] = 13824;
        ((int[]) os[0])[1] = 27904;
        ((int[]) os[0])[2] = 0;
        ((int[]) os[0])[7] = 0;
        ((int[]) os[0])[9] = 3;
        ((int[]) os[0])[4] = paddleWidths[((int[]) os[0])[9]] << 8;
        ((long[]) os[1])[1] = 0L;
        ((long[]) os[1])[2] = 0L;
        ((long[]) os[1])[3] = 0L;
        ((long[]) os[1])[4] = 0L;
        ((int[]) os[0])[8] = 84;
        os[2] = createEntity((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 88);
        return os;
    }

    private static void addFlag(Object[] os, int flag) {
        // The flag is not added if any of its bits is already set, so multi-bit flags can end up
        // partly applied.
        if ((flag & ((int[]) os[0])[5]) != 0) {
            return;
        }
        ((int[]) os[0])[5] |= flag;
    }

    private static void drawPaddle(Object[] os, Graphics g) {
        ((int[]) os[0])[1] = 27904 + ((int[]) os[0])[7] - 0;
        // The ends lie half a width from the centre: ±14 px at the default width of 28.
        int leftX = (((int[]) os[0])[0] >> 8) - paddleWidths[((int[]) os[0])[9]] / 2;
        int rightX = (((int[]) os[0])[0] >> 8) + paddleWidths[((int[]) os[0])[9]] / 2;
        int top = ((int[]) os[0])[1] >> 8;
        graphics = g;
        g.setClip(0, 0, 128, 115);
        // Width index [0][9] also picks the sprite frame, so frames must follow the order of
        // paddleWidths.
        drawFrame(resources[((int[]) os[0])[8]], g, ((int[]) os[0])[9], ((int[]) os[0])[0] >> 8, (((int[]) os[0])[1] >> 8) + 0, 0);
        // Flag 4 draws the attachment at both ends of the paddle
        if ((((int[]) os[0])[5] & 4) != 0) {
            setPosition((Object[]) os[2], leftX << 8, top << 8);
            drawFrame(resources[((short[]) ((Object[]) os[2])[3])[0]], g, 0, ((int[]) ((Object[]) os[2])[0])[0] >> 8,
                    ((int[]) ((Object[]) os[2])[0])[1] >> 8, 0);
            setPosition((Object[]) os[2], rightX << 8, top << 8);
            drawFrame(resources[((short[]) ((Object[]) os[2])[3])[0]], g, 1, ((int[]) ((Object[]) os[2])[0])[0] >> 8,
                    ((int[]) ((Object[]) os[2])[0])[1] >> 8, 0);
        }
    }

    private static void checkPowerExpiry(Object[] os) {
        // When timer [1][4] runs out while flag 4 is set, the paddle returns to mode 0.
        if (((long[]) os[1])[4] <= 0L && (((int[]) os[0])[5] & 4) != 0) {
            setPaddleMode(0);
        }
    }

    // Speeds the paddle up to the right or to the left, capped at 3072
    private static void accelerate(Object[] os, boolean right) {
        if (right) {
            if (((int[]) os[0])[3] <= 0) {
                ((int[]) os[0])[3] = 512;
            } else {
                ((int[]) os[0])[3] += 512;
            }
            if (((int[]) os[0])[3] >= 3072) {
                ((int[]) os[0])[3] = 3072;
                return;
            }
        } else {
            if (((int[]) os[0])[3] >= 0) {
                ((int[]) os[0])[3] = -512;
            } else {
                ((int[]) os[0])[3] -= 512;
            }
            if (((int[]) os[0])[3] <= -3072) {
                ((int[]) os[0])[3] = -3072;
            }
        }
    }

    private static Object[] createEntity(byte type, int x, int y, int[] params, short sprite) {
        Object[] os;
        ((int[]) (os = newObject(74318190179573765L))[0])[5] = 0;
        ((int[]) os[0])[6] = 0;
        os[6] = null;
        ((boolean[]) os[1])[1] = true;
        ((byte[]) os[2])[0] = type;
        ((int[]) os[0])[0] = x;
        ((int[]) os[0])[1] = y;
        ((short[]) os[3])[0] = sprite;
        ((boolean[]) os[1])[0] = false;
        switch (((byte[]) os[2])[0]) {
            case 1:
                setAnimation(os, (byte) params[0]);
                os[4] = new int[1];
                ((int[]) os[4])[0] = params[1];
                ((int[]) os[0])[5] = ((int[]) os[4])[0];
                if (params[2] != 0) {
                    ((int[]) os[0])[3] |= 0x10000;
                }
                break;
            case 2:
                os[4] = new int[7];
                ((int[]) os[4])[0] = params[0];
                ((int[]) os[4])[1] = 0;
                ((int[]) os[4])[2] = 33;
                ((int[]) os[4])[6] = 512;
                ((int[]) os[0])[5] = dropTypes[((int[]) os[4])[0] - 1][0];
                setAnimation(os, (byte) 0);
                ((int[]) os[0])[3] |= 0x10000;
                ((int[]) os[4])[3] = spriteWidth(resources[31], 8);
                ((int[]) os[4])[4] = spriteHeight(resources[31], 8);
                // Keep the drop inside the playfield
                if (((int[]) os[0])[0] - (((int[]) os[4])[3] << 7) < 1792) {
                    ((int[]) os[0])[0] = 1792 + (((int[]) os[4])[3] << 7);
                }
                if (((int[]) os[0])[0] + (((int[]) os[4])[3] << 7) > 25344) {
                    ((int[]) os[0])[0] = 25344 - (((int[]) os[4])[3] << 7);
                }
                break;
            case 3:
                os[4] = new int[3];
                ((int[]) os[4])[0] = params[0];
                ((int[]) os[4])[1] = 28;
                measureText(resources[1], texts[((int[]) os[4])[0]].getBytes());
                ((int[]) os[4])[2] = 0;
                // Too wide: try again with tighter letter spacing
                if (textWidth > 103) {
                    ((int[]) os[4])[2] = -1;
                    // letterSpacing is global and is added to every glyph advance, so it must go
                    // back to 0 before any other text is measured or drawn.
                    letterSpacing = -1;
                    measureText(resources[1], texts[((int[]) os[4])[0]].getBytes());
                    letterSpacing = 0;
                }
                if (textWidth > 103) {
                    ((int[]) os[0])[0] = 16384;
                    break;
                }
                if ((((int[]) os[0])[0] >> 8) - textWidth / 2 < 7) {
                    ((int[]) os[0])[0] = 7 + textWidth / 2 << 8;
                    break;
                }
                if ((((int[]) os[0])[0] >> 8) + textWidth / 2 > 110) {
                    ((int[]) os[0])[0] = 110 - textWidth / 2 << 8;
                }
                break;
            case 4:
                os[4] = new int[5];
                ((int[]) os[4])[0] = params[0];
                ((int[]) os[4])[1] = -1;
                ((int[]) os[4])[2] = -1;
                ((int[]) os[4])[3] = -1;
                ((int[]) os[4])[4] = 10;
                break;
            case 6:
                os[4] = new int[5];
                ((int[]) os[4])[0] = 750 + random(8) * 50;
                break;
            case 11:
                os[4] = new int[6];
                ((int[]) os[4])[0] = params[0];
                ((int[]) os[4])[1] = params[1];
                ((int[]) os[4])[2] = params[2];
                ((int[]) os[4])[3] = params[3];
                ((int[]) os[4])[4] = params[4];
                ((int[]) os[4])[5] = params[5];
                ((int[]) os[0])[2] = 0;
                ((byte[]) os[2])[0] = 0;
                break;
            case 13:
                os[4] = new int[3];
                ((int[]) os[4])[0] = 256;
                ((int[]) os[4])[1] = params[0];
                ((int[]) os[4])[2] = 0;
                break;
            default:
                break;
        }
        return os;
    }

    // Advances the animation; a finished non-looping animation removes the object
    private static void animate(Object[] os) {
        // Bit 0x10000 in [0][3] marks a looping animation. Without it, the object's type is set to
        // 0 as soon as its last frame and last tick are reached.
        if (isAnimationFinished(os) && (((int[]) os[0])[3] & 0x10000) == 0) {
            ((byte[]) os[2])[0] = 0;
            return;
        }
        if (((short[]) os[3])[0] < 0) {
            return;
        }
        if (((byte[]) os[2])[3] < 0) {
            return;
        }
        int duration;
        // A duration of 0 holds the current frame for good. A negative sprite or tick counter
        // (checked above) turns animation off.
        if ((duration = frameDuration(resources[((short[]) os[3])[0]], ((byte[]) os[2])[1], ((byte[]) os[2])[2])) == 0) {
            return;
        }
        int[] values = (int[]) os[0];
        // Elapsed milliseconds build up in [0][6], and each full 50 ms adds one tick to [2][3]
        // with the remainder kept. At most one tick is added per call, even when more than 100 ms
        // have passed.
        values[6] = (int) (values[6] + elapsedMillis);
        if (((int[]) os[0])[6] > 50) {
            ((int[]) os[0])[6] = ((int[]) os[0])[6] % 50;
            ((byte[]) os[2])[3]++;
        }
        if (duration > ((byte[]) os[2])[3]) {
            return;
        }
        ((byte[]) os[2])[3] = 0;
        ((byte[]) os[2])[2]++;
        if (((byte[]) os[2])[2] >= frameCount(resources[((short[]) os[3])[0]], ((byte[]) os[2])[1])) {
            ((byte[]) os[2])[2] = 0;
        }
    }

    private static void drawEntity(Object[] os, Graphics graphics) {
        if (((short[]) os[3])[0] < 0) {
            return;
        }
        // The low 4 bits of [0][3] hold the sprite transform.
        int transform = ((int[]) os[0])[3] & 0xf;
        // A tick counter of 0 or more plays the animation. Otherwise an animation index of 0 or
        // more draws a sequence, and a frame index of 0 or more draws a single frame.
        if (((byte[]) os[2])[3] >= 0) {
            drawAnimation(resources[((short[]) os[3])[0]], graphics, ((byte[]) os[2])[1], ((byte[]) os[2])[2], ((int[]) os[0])[0] >> 8,
                    ((int[]) os[0])[1] >> 8, transform);
            return;
        }
        if (((byte[]) os[2])[1] >= 0) {
            drawSequence(resources[((short[]) os[3])[0]], graphics, ((byte[]) os[2])[1], ((int[]) os[0])[0] >> 8,
                    ((int[]) os[0])[1] >> 8, transform);
            return;
        }
        if (((byte[]) os[2])[2] >= 0) {
            drawFrame(resources[((short[]) os[3])[0]], graphics, ((byte[]) os[2])[2], ((int[]) os[0])[0] >> 8,
                    ((int[]) os[0])[1] >> 8, transform);
        }
    }

    private static void setAnimation(Object[] os, byte animation) {
        if (animation >= 0 && ((short[]) os[3])[0] >= 0 && resources[((short[]) os[3])[0]] != null
                && (byte[]) resources[((short[]) os[3])[0]][18] != null
                && animation < ((byte[]) resources[((short[]) os[3])[0]][18]).length) {
            // Asking for the animation already playing keeps its frame and timing. Out-of-range
            // requests are ignored.
            if (animation != ((byte[]) os[2])[1]) {
                ((byte[]) os[2])[1] = animation;
                ((byte[]) os[2])[2] = 0;
                ((byte[]) os[2])[3] = 0;
                ((int[]) os[0])[6] = 0;
            }
            return;
        }
    }

    // Restarts the animation even when it is already playing
    private static void restartAnimation(Object[] os, byte animation) {
        // Unlike setAnimation, this also resets an animation that is already playing. It leaves
        // the millisecond count in [0][6] as it is.
        if (animation >= 0 && ((short[]) os[3])[0] >= 0 && (byte[]) resources[((short[]) os[3])[0]][18] != null
                && animation < ((byte[]) resources[((short[]) os[3])[0]][18]).length) {
            ((byte[]) os[2])[1] = animation;
            ((byte[]) os[2])[2] = 0;
            ((byte[]) os[2])[3] = 0;
            return;
        }
    }

    private static void setState(Object[] os, int state) {
        ((int[]) os[0])[5] = state;
    }

    private static boolean isAnimationFinished(Object[] os) {
        if (((byte[]) os[2])[2] != frameCount(resources[((short[]) os[3])[0]], ((byte[]) os[2])[1]) - 1) {
            return false;
        }
        int duration;
        // An animation counts as finished on its last frame and, when that frame is timed, on its
        // last tick.
        if ((duration = frameDuration(resources[((short[]) os[3])[0]], ((byte[]) os[2])[1], ((byte[]) os[2])[2])) != 0
                && ((byte[]) os[2])[3] != duration - 1) {
            return false;
        }
        return true;
    }

    private static void setPosition(Object[] os, int x, int y) {
        ((int[]) os[0])[0] = x;
        ((int[]) os[0])[1] = y;
    }

    private static void updateLabel(Object[] os) {
        ((int[]) os[4])[1]--;
        if (((int[]) os[4])[1] <= 0) {
            ((byte[]) os[2])[0] = 0;
        }
    }

    private static void drawLabel(Object[] os) {
        // Labels are always drawn centred at the bottom, at (64, 122), with anchor 33 = HCENTER |
        // BOTTOM.
        drawText(resources[1], texts[((int[]) os[4])[0]].getBytes(), 64, 122, 33);
        letterSpacing = 0;
    }

    private static void updateDrop(Object[] os) {
        if (activeEffect == 18) {
            ((int[]) os[4])[6] = ((int[]) os[4])[6] * 3 / 4;
            if (((int[]) os[4])[6] < 128) {
                ((int[]) os[4])[6] = 0;
            }
            ((int[]) os[4])[5] = ((int[]) os[4])[5] * 3 / 4;
            if (Math.abs(((int[]) os[4])[5]) < 64) {
                ((int[]) os[4])[5] = 0;
            }
        }
        // Paddle flag 0x20, or scrolling being off, stops all drops from falling.
        if (paddle != null && (((int[]) paddle[0])[5] & 0x20) == 0 && scrolling) {
            ((int[]) os[0])[1] += (int) (((int[]) os[4])[6] * elapsedMillis / 50L);
        }
    }

    private static void drawDrop(Object[] os, Graphics graphics) {
        drawFrame(resources[31], graphics, ((int[]) os[4])[0] - 1, ((int[]) os[0])[0] >> 8, ((int[]) os[0])[1] >> 8, 0);
    }

    // Whether the drop overlaps the paddle
    private static boolean dropHitsPaddle(Object[] os, Object[] paddleObject) {
        int max = Math.max(((int[]) os[0])[0] - (((int[]) os[4])[3] << 8 >> 1),
                ((int[]) paddleObject[0])[0] - (((int[]) paddleObject[0])[4] >> 1));
        int min = Math.min(((int[]) os[0])[0] + (((int[]) os[4])[3] << 8 >> 1),
                ((int[]) paddleObject[0])[0] + (((int[]) paddleObject[0])[4] >> 1));
        int top = ((int[]) os[0])[1] < ((int[]) paddleObject[0])[1] ? ((int[]) paddleObject[0])[1] : ((int[]) os[0])[1];
        // The paddle is treated as 8 px (2048) tall. Touching edges count as a hit, because the
        // tests use <=.
        int bottom = ((int[]) os[0])[1] + (((int[]) os[4])[4] << 8) < ((int[]) paddleObject[0])[1] + 2048
                ? ((int[]) os[0])[1] + (((int[]) os[4])[4] << 8) : ((int[]) paddleObject[0])[1] + 2048;
        if (max <= min && top <= bottom) {
            return true;
        }
        return false;
    }

    private static void updateProjectile(Object[] os) {
        if (((int[]) os[0])[1] >= 4864) {
            if (((int[]) os[4])[0] == 0 || ((int[]) os[4])[1] == -1) {
                ((int[]) os[0])[1] -= (int) (1024L * elapsedMillis / 50L);
            }
            short brick;
            // The brick grid starts at (7, 15) px, 1792 and 3840 in 8.8, with 4 px (1024) cells.
            // The shot moves up 4 px per 50 ms while it is below y = 19 px (4864).
            if ((brick = brickAt((((int[]) os[0])[0] - 1792) / 1024, (((int[]) os[0])[1] - 3840) / 1024, brickMap)) >= 0
                    && ((int[]) os[4])[0] == 0) {
                hitBrick(brick, false, null, -1, 1);
                ((byte[]) os[2])[0] = 0;
            }
        } else if (((int[]) os[4])[4] == 10) {
            if (((int[]) os[4])[0] == 2) {
                // Blast damages the surrounding bricks, less with distance
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dy = -2; dy <= 2; dy++) {
                        if (((int[]) os[0])[0] + dx >= 0 && ((int[]) os[0])[1] + dy >= 0
                                && ((int[]) os[0])[0] + dx < brickMap.length && ((int[]) os[0])[1] + dy < brickMap[0].length
                                && brickMap[((int[]) os[0])[0] + dx][((int[]) os[0])[1] + dy] >= 0) {
                            hitBrick(brickMap[((int[]) os[0])[0] + dx][((int[]) os[0])[1] + dy], false, null,
                                    40 - (dx < 0 ? -dx : dx) * 5 - (dy < 0 ? -dy : dy) * 5, 2);
                        }
                    }
                }
                addExplosion(((int[]) os[0])[0] - 1792, ((int[]) os[0])[1] - 3840);
            }
            ((byte[]) os[2])[0] = 0;
        }
        // Type 1 projectiles count [4][4] down from 10 each update once [4][1] is set; at 0 they
        // are removed below.
        if (((int[]) os[4])[0] == 1 && ((int[]) os[4])[1] >= 0) {
            ((int[]) os[4])[4]--;
        }
        if (((int[]) os[4])[4] == 0 && ((byte[]) os[2])[0] != 0) {
            ((byte[]) os[2])[0] = 0;
        }
    }

    private static void drawProjectile(Object[] os, Graphics graphics) {
        if (((int[]) os[4])[0] == 0) {
            drawFrame(resources[107], graphics, 0, ((int[]) os[0])[0] >> 8, ((int[]) os[0])[1] >> 8, 0);
        }
    }

    private static void updateEffect(Object[] os) {
        animate(os);
        if (((int[]) os[4])[0] <= 0) {
            ((byte[]) os[2])[0] = 0;
        }
    }

    private static void drawEffect(Object[] os, Graphics graphics) {
        setPosition(os, ((int[]) os[0])[0], ((int[]) os[0])[1]);
        drawEntity(os, graphics);
    }

    private static void moveObject(Object[] os, int dx, boolean stepDown) {
        // Mode 2 falls by [4][0] per 50 ms and ignores dx. Other modes move by dx and step down 1
        // px (256).
        if (((int[]) os[4])[2] == 2) {
            ((int[]) os[0])[1] += (int) (((int[]) os[4])[0] * elapsedMillis / 50L);
            return;
        }
        ((int[]) os[0])[0] += dx;
        if (stepDown) {
            ((int[]) os[0])[1] += 256;
        }
    }
}
