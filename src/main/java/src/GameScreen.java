import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends FullCanvas implements Runnable {
    public static int stage;
    public static Object[] player;
    public static Object[][] resources;
    public static Object[][] particles;
    public static int particleCount2;
    public static byte lives;
    public static long lastUpdate;
    public static boolean paused = false;
    public static long timeLeft = 180000L;
    public static byte baseGear = 1;
    public static int[][] palette = {
            {3182832, 53488, 15790320, 53488, 3182832},
            {9870080, 13686786, 16776960, 13686786, 9870080},
            {6767616, 11367168, 16755203, 11367168, 6767616},
            {7602176, 12387075, 16711680, 12387075, 7602176}
    };
    public static int distance;
    public static int flashTimer2;
    public static int bonusCount2;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static int selectedIndex = -1;
    public static int hoverIndex = -1;
    public static int frameCount;
    public static int frameCount2;
    public static int menuState = 0;
    public static int score;
    public static int level;
    public static int highScore;
    public static int timer;
    public static String statusText;
    public static int[] resourceOffsets;
    public static byte[][] frameData;
    public static short[] frameBuffer;
    public static int[] barWidths = {16, 19, 23, 28, 34, 38};
    public static int redrawFlags;
    public static int[] backgroundColors;
    public static int busy;
    public static int hintCount;
    public static int hintCount2;
    public static short[] cellFlags;
    public static byte[] byteBuffer;
    public static boolean drawEnabled;
    public static boolean soundPending;
    public static int frameSkip;
    public static int cameraY;
    public static int cursorX;
    public static Sound[] sounds;
    public static short[] spriteSizes;
    public static byte[] mapData;
    public static Random random = new Random();
    public static int collisionMask;
    public static boolean[] activeFlags;
    public static boolean[] buttonPressed;
    public static int[] cornerHits;
    public static int[] sideTiles;
    public static int[] maxX;
    public static int[] maxY;
    public static int[] centerX;
    public static byte[] animationFrames;
    public static byte[] directionY;
    public static byte[] directionX;
    public static byte[] animationSpeeds;
    public static int bombCount;
    public static int activeMessages;
    public static Object[][][] animationTable;
    public static int animStep;
    public static int animTarget;
    public static int cursorX2;
    public static int currentM;
    public static long startTime;
    public static long currentTime;
    public static boolean edgeHit;
    public static boolean firstFrame = true;
    public static boolean directionRight;

    private static void drawEntity(final Object[] entity, final Graphics canvas) {
        // Only state 0 entities push their position to entity[6] before drawing.
        if (((int[]) entity[4])[2] == 0) {
            setPosition((Object[]) entity[6], ((int[]) entity[0])[0], ((int[]) entity[0])[1]);
        }
        // positions are kept in fixed point with 8 fractional bits
        drawMenu(resources[((short[]) entity[3])[0]], canvas, 0, ((int[]) entity[0])[0] >> 8, ((int[]) entity[0])[1] >> 8, 0);
    }

    private static boolean overlapsObject(final Object[] foreground, final Object[] foreground2) {
        // Overlap is tested on intervals in 8.8 fixed point. The first object spans 2560 (10 px)
        // along [0] and 1280 (5 px) along [1]. The second is centred on [0] with width [4], and
        // spans 2048 (8 px) along [1]. Touching edges count as overlapping.
        final int zMin = Math.max(((int[]) foreground[0])[0], ((int[]) foreground2[0])[0] - (((int[]) foreground2[0])[4] >> 1));
        final int zMax = Math.min(((int[]) foreground[0])[0] + 2560, ((int[]) foreground2[0])[0] + (((int[]) foreground2[0])[4] >> 1));
        final int xMin = (((int[]) foreground[0])[1] < ((int[]) foreground2[0])[1]) ? ((int[]) foreground2[0])[1] : ((int[]) foreground[0])[1];
        final int xMax = (((int[]) foreground[0])[1] + 1280 < ((int[]) foreground2[0])[1] + 2048) ? (((int[]) foreground[0])[1] + 1280) : (((int[]) foreground2[0])[1] + 2048);
        return zMin <= zMax && xMin <= xMax;
    }

    private static void checkEdges(final Object[] object) {
        if (((int[]) object[4])[2] == 2) {
            return;
        }
        // Edges lie 2048 (8 px) in from 0 and from 24576 (96 px). edgeHit is only ever set here
        // and must be cleared elsewhere.
        if (((int[]) object[0])[0] < 2048) {
            edgeHit = true;
            directionRight = true;
        } else if (((int[]) object[0])[0] > 24576 - 2048) {
            directionRight = false;
            edgeHit = true;
        }
    }

    private static void updateTimer(final Object[] object) {
        if (((int[]) object[4])[2] != 0) {
            return;
        }
        forceAnimation(object, (byte)3);
        ((int[]) object[4])[1]--;
        // When the countdown in [4][1] runs out, the object switches to state 2. checkEdges then
        // skips it, and findNearbyObjects treats it as pressed.
        if (((int[]) object[4])[1] <= 0) {
            ((int[]) object[4])[2] = 2;
            setAnimation(object, (byte)1);
        }
    }

    public final void keyPressed(final int n) {
        flashTimer2 |= keyToMask(n);
    }

    public final void keyRepeated(final int n) {
        flashTimer2 |= keyToMask(n);
    }

    public final void keyReleased(final int n) {
        // Keys in the distance mask stop being held on release. Any other key keeps its held bit
        // and is recorded as released in bonusCount2.
        if ((distance & keyToMask(n)) != 0x0) {
            flashTimer2 &= ~keyToMask(n);
        } else {
            bonusCount2 |= keyToMask(n);
        }
    }

    // Maps a key code to its bit in the key state masks.
    private static int keyToMask(final int n) {
        switch (n) {
            case KEY_STAR:
                return 131072;
            case KEY_POUND:
                return 262144;
            case -1:
                return 1;
            case -2:
                return 2;
            case -3:
                return 4;
            case -4:
                return 8;
            case -5:
                return 16;
            case -11:
            // Both codes share one bit. Unknown codes map to 0 and leave the masks unchanged.
            case -7:
                return 1048576;
            case -6:
                return 524288;
            case -10:
                return 32;
            case -13:
                return 2097152;
            case -14:
                return 4194304;
            case KEY_NUM0:
                return 65536;
            case KEY_NUM1:
                return 128;
            case KEY_NUM2:
                return 256;
            case KEY_NUM3:
                return 512;
            case KEY_NUM4:
                return 1024;
            case KEY_NUM5:
                return 2048;
            case KEY_NUM6:
                return 4096;
            case KEY_NUM7:
                return 8192;
            case KEY_NUM8:
                return 16384;
            case KEY_NUM9:
                return 32768;
            default:
                return 0x0;
        }
    }

    // Pack layout: 16-bit entry count, then 32-bit little-endian offsets, then the entry data.
    private static boolean loadResources(final String s, final boolean flag) {
        // The previous pack is dropped first, so it is gone even if this load fails. A missing
        // stream or a read error returns false.
        clearResources();
        statusText = s;
        try {
            System.gc();
            final InputStream resourceAsStream = "a".getClass().getResourceAsStream(s);
            System.gc();
            activeMessages = resourceAsStream.read() & 0xFF;
            activeMessages += (resourceAsStream.read() & 0xFF) << 8;
            resourceOffsets = new int[activeMessages];
            for (int i = 0; i < activeMessages; ++i) {
                resourceOffsets[i] = (resourceAsStream.read() & 0xFF);
                final int[] resourceOffsets = GameScreen.resourceOffsets;
                final int n = i;
                resourceOffsets[n] += (resourceAsStream.read() & 0xFF) << 8;
                final int[] resourceOffsets2 = GameScreen.resourceOffsets;
                final int n2 = i;
                resourceOffsets2[n2] += (resourceAsStream.read() & 0xFF) << 16;
                final int[] resourceOffsets3 = GameScreen.resourceOffsets;
                final int n3 = i;
                resourceOffsets3[n3] += (resourceAsStream.read() & 0xFF) << 24;
            }
            if (flag) {
                frameData = new byte[activeMessages][];
                // The last offset only marks where the data ends, so a pack of count entries holds
                // count-1 readable items. Items are read back to back, so they must be stored in
                // offset order with no gaps. Zero-length items stay null.
                for (int j = 0; j < activeMessages - 1; ++j) {
                    final int n4;
                    if ((n4 = resourceOffsets[j + 1] - resourceOffsets[j]) > 0) {
                        frameData[j] = new byte[n4];
                        resourceAsStream.read(frameData[j]);
                    }
                }
            }
            resourceAsStream.close();
            System.gc();
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    private static void clearResources() {
        statusText = null;
        resourceOffsets = null;
        frameData = null;
        activeMessages = 0;
        System.gc();
    }

    private static byte[] readResource(final int n) {
        // Valid indices are 0..activeMessages-2. Out-of-range and empty items give null.
        if (n < 0 || n >= activeMessages - 1) {
            return null;
        }
        final int n2;
        if ((n2 = resourceOffsets[n + 1] - resourceOffsets[n]) == 0) {
            return null;
        }
        byte[] array2 = null;
        if (frameData != null) {
            array2 = frameData[n];
        } else {
            try {
                InputStream inputStream = null;
                inputStream = "a".getClass().getResourceAsStream(statusText);
                // Offsets count from the end of the header: 2 count bytes plus 4 bytes per offset.
                inputStream.skip(2 + 4 * activeMessages + resourceOffsets[n]);
                array2 = new byte[n2];
                inputStream.read(array2);
                inputStream.close();
            } catch (Exception ex) {
            }
            System.gc();
        }
        return array2;
    }

    private static void loadBackgroundImage(final int n) {
        try {
            if (frameBuffer == null) {
                // 106 * 103 = 10918 pixels, one 4444 ARGB short each, matching the image below.
                frameBuffer = new short[10918];
            }
            loadResources("/bg", true);
            loadResource(109, 0);
            loadTileData();
            clearResources();
            final Image image = Image.createImage(106, 103);
            final Graphics graphics = image.getGraphics();
            for (int i = 0; i < 2; ++i) {
                drawMenu(resources[109], graphics, i, 0, i * 58, 0);
                drawMenu(resources[109], graphics, i, 53, i * 58, 1);
            }
            directGraphics.getPixels(frameBuffer, 0, 106, 0, 0, 106, 103, 4444);
            resources[109] = null;
        } catch (Exception ex) {
        }
    }

    private static void spawnParticles(final int n) {
        // At least one particle must exist, because index 0 is the template. The total is capped
        // at 5.
        if (particleCount2 <= 0) {
            return;
        }
        for (int i = 0; i < n; ++i) {
            if (particleCount2 >= 5) {
                break;
            }
            particles[particleCount2] = createDefaultSprite();
            copySprite(particles[particleCount2], particles[0]);
            ((int[]) particles[particleCount2][0])[2] = ((int[]) particles[(random.nextInt() & 0xFFF) % (particleCount2 - i)][0])[2] + (computeSpeed() - (random.nextInt() & 0xFFF) % (computeSpeed() * 2));
            ((int[]) particles[particleCount2][0])[3] = -Math.abs(((int[]) particles[0][0])[3]);
            normalizeVelocity(particles[particleCount2]);
            ((boolean[]) particles[particleCount2][2])[1] = false;
            ++particleCount2;
        }
    }

    public final synchronized void paint(final Graphics graphics) {
        renderFrame(graphics);
    }

    private static void drawHud(final Graphics graphics) {
        // Called before the early return because it sets bit 0x10 when the displayed second
        // changes, so a new second still forces a redraw.
        final String s = formatTime(timeLeft, true);
        // A value of exactly 1 means nothing is dirty. Every pass ends by resetting the flags to
        // 1.
        if (redrawFlags == 1) {
            return;
        }
        graphics.setColor(backgroundColors[busy]);
        setGraphics(graphics);
        if ((redrawFlags & 0x200) != 0x0) {
            graphics.fillRect(0, 0, 128, 12);
        }
        if ((redrawFlags & 0x1000) != 0x0) {
            graphics.fillRect(106, 12, 22, 103);
        }
        if ((redrawFlags & 0x4) != 0x0) {
            graphics.fillRect(111, 60, 21, 20);
            drawAllParts(resources[31], 9, 111, 60, 0);
            drawTextString(resources[1], new StringBuffer().append("").append(lives).toString(), 115, 70, 17);
        }
        if ((redrawFlags & 0x8) != 0x0) {
            graphics.fillRect(43, 0, 50, 12);
            drawAllParts(resources[31], 10, 31, 2, 0);
            drawTextString(resources[1], new StringBuffer().append("").append(identity(formatMoney(lastUpdate))).toString(), 43, 5, 20);
        }
        if ((redrawFlags & 0x10) != 0x0) {
            graphics.fillRect(107, 25, 22, 20);
            drawAllParts(resources[31], 11, 112, 25, 0);
            drawTextString(resources[1], s, 116, 39, 17);
        }
        if ((redrawFlags & 0x120) != 0x0) {
            graphics.setColor(0);
            graphics.fillRect(0, 115, 128, 13);
            drawSoftKeys(graphics, animStep, animTarget);
            if ((redrawFlags & 0x100) != 0x0) {
                drawTextString(resources[1], new String(readString(83)), 64, 96, 3);
            }
        }
        if ((redrawFlags & 0x2000) != 0x0) {
            paintFirstMessage(graphics);
        }
        redrawFlags = 1;
    }

    private static String formatTime(final long n, final boolean b) {
        int n2;
        // n is in milliseconds. For example, 125000 gives 125 s, shown as "2:05".
        if ((n2 = (int)n / 1000) != hintCount2) {
            hintCount2 = n2;
            redrawFlags |= 0x10;
        }
        final int hour;
        final int n3 = (hour = n2 / 60) / 10 % 10;
        final int n4 = hour % 10;
        final int n5 = (n2 %= 60) / 10 % 10;
        final int n6 = n2 % 10;
        if (n3 + n4 == 0 && b) {
            return new StringBuffer().append("0:").append(n5).append(n6).toString();
        }
        return new StringBuffer().append(n3 + n4).append(":").append(n5).append(n6).toString();
    }

    private static String formatMoney(final long n) {
        if (n > 0L) {
            StringBuffer stringBuffer = new StringBuffer(String.valueOf(n));
            final int n2 = stringBuffer.length() / 3 - ((stringBuffer.length() % 3 == 0) ? 1 : 0);
            int n4;
            final int n3;
            if ((n3 = ((stringBuffer.length() > 16) ? 4 : ((stringBuffer.length() > 13) ? 3 : ((stringBuffer.length() > 10) ? 2 : ((stringBuffer.length() > 7) ? 1 : 0)))) * 3) <= 0) {
                n4 = 0;
            } else {
                n4 = n3;
            }
            stringBuffer = stringBuffer.reverse().delete(0, n4);
            for (int i = 0; i < n2 - n3 / 3; ++i) {
                // Each separator goes at 4*i+3 in the reversed buffer, which spaces the groups
                // correctly only if readString(223) is one character long. For 12345678, three low
                // digits are dropped, giving "12" + separator + "345" + "K".
                stringBuffer.insert(i + i * 3 + 3, new String(readString(223)));
            }
            stringBuffer = stringBuffer.reverse();
            if (n3 / 3 == 2) {
                stringBuffer = stringBuffer.append("M");
            } else if (n3 / 3 == 1) {
                stringBuffer = stringBuffer.append("K");
            } else if (n3 / 3 == 3) {
                stringBuffer = stringBuffer.append("B");
            } else if (n3 / 3 == 4) {
                stringBuffer = stringBuffer.append("T");
            }
            return stringBuffer.toString();
        }
        return "0";
    }

    private static void addMoney(final long n) {
        lastUpdate += n;
        // The cap keeps the amount at 13 digits at most.
        if (lastUpdate > 9999999999999L) {
            lastUpdate = 9999999999999L;
        }
        redrawFlags |= 0x8;
    }

    private static void subtractMoney(final long n) {
        lastUpdate -= n;
        if (lastUpdate < 0L) {
            lastUpdate = 0L;
        }
        redrawFlags |= 0x8;
    }

    private static int computeSpeed() {
        // Stage base speed in 8.8 fixed point: stage 0 gives 1152 (4.5 px), stage 100 gives 1408.
        final int n4 = 1152 + 256 * stage / 100;
        int n2;
        if ((n2 = (int)((180000L - timeLeft) * 0L / 180000L)) > 0) {
            n2 = 0;
        }
        final int n3 = n4 + n2;
        // Without a cursorX2 divisor only the base speed applies.
        if (cursorX2 == 0) {
            return n3;
        }
        int n5;
        // cursorX2 is nonzero here, so this division and the one below are defined. The result is
        // capped at 1024.
        if ((n5 = 1024 - (1024 - n3 + n2) * (currentM - (cursorX2 - currentM) * 4 / 5) / cursorX2) > 1024) {
            n5 = 1024;
        }
        if (firstFrame) {
            // Each call may raise the speed over cameraY by at most (1024 - n3 + n2) / cursorX2.
            // The raised value is kept in cameraY only once more than 500 ms have passed since
            // startTime.
            if (n5 - cameraY > (1024 - n3 + n2) / cursorX2) {
                n5 = cameraY + (1024 - n3 + n2) / cursorX2;
            }
            if (currentTime - startTime > 500L) {
                startTime = currentTime;
                cameraY = n5;
                return n5;
            }
            if (cameraY < n3) {
                cameraY = n3;
            }
            return cameraY;
        } else {
            if (startTime == 0L) {
                return n3;
            }
            final int n6;
            // For the first 25 seconds the speed climbs linearly from the stage base toward n5.
            // After that it switches to the rate-limited branch above.
            if ((n6 = (int)((currentTime - startTime) / 1000L)) <= 25) {
                final int n8 = (n5 - 1152 + 256 * stage / 100) / 25;
                level = n8 * n6 + 1152 + 256 * stage / 100;
                cameraY = level;
            } else {
                firstFrame = true;
                startTime = currentTime;
            }
            return level;
        }
    }

    private static void saveGame() {
        // Record layout: version byte 15, stage, highScore, one byte per cellFlags entry,
        // lastUpdate as 8 little-endian bytes, then lives. Each value is truncated to a byte. With
        // 6 cellFlags the record is 18 bytes.
        final byte[] array = new byte[600];
        int b = 0;
        array[b++] = 15;
        try {
            final RecordStore open = RecordStore.openRecordStore("BBD2", true);
            array[b++] = (byte) stage;
            array[b++] = (byte) highScore;
            for (int i = 0; i < cellFlags.length; ++i) {
                array[b++] = (byte) cellFlags[i];
            }
            b = writeLong(array, b, lastUpdate);
            array[b++] = lives;
            // The save always lives in record 1: it is added when the store is empty and
            // overwritten otherwise.
            if (open.getNumRecords() == 0) {
                open.addRecord(array, 0, b);
            } else {
                open.setRecord(1, array, 0, b);
            }
            open.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    private static void resetGame() {
        try {
            RecordStore.deleteRecordStore("BBD2");
            stage = 0;
            cellFlags = new short[] { 1, 0, 0, 0, 0, 0 };
            highScore = 0;
            byteBuffer = new byte[3];
            for (int i = 0; i < byteBuffer.length; ++i) {
                byteBuffer[i] = 0;
            }
            cellFlags[0] = 1;
            baseGear = 1;
            lastUpdate = 0L;
            lives = 10;
        } catch (Exception ex) {
        }
    }

    private static int writeLong(final byte[] array, int support, final long n) {
        array[support++] = (byte)(n & 0xFFL);
        array[support++] = (byte)(n >>> 8 & 0xFFL);
        array[support++] = (byte)(n >>> 16 & 0xFFL);
        array[support++] = (byte)(n >>> 24 & 0xFFL);
        array[support++] = (byte)(n >>> 32 & 0xFFL);
        array[support++] = (byte)(n >>> 40 & 0xFFL);
        array[support++] = (byte)(n >>> 48 & 0xFFL);
        array[support++] = (byte)(n >>> 56 & 0xFFL);
        return support;
    }

    private static long readLong(final byte[] array, int support) {
        // Masking with 0xFF undoes the sign extension of each byte.
        return ((long)array[support++] & 0xFFL) | ((long)array[support++] & 0xFFL) << 8 | ((long)array[support++] & 0xFFL) << 16 | ((long)array[support++] & 0xFFL) << 24 | ((long)array[support++] & 0xFFL) << 32 | ((long)array[support++] & 0xFFL) << 40 | ((long)array[support++] & 0xFFL) << 48 | ((long)array[support] & 0xFFL) << 56;
    }

    private static void loadSounds() {
        sounds = new Sound[9];
        loadResources("/snd", true);
        for (int i = 0; i < sounds.length; ++i) {
            final byte[] bytes = readResource(i);
            sounds[i] = new Sound(bytes, 1);
        }
        clearResources();
    }

    private static void playSound(final int frameSkip, final int cursorX) {
        // This only records the request. A negative index or disabled sound is ignored.
        if (!drawEnabled || frameSkip < 0) {
            return;
        }
        GameScreen.frameSkip = frameSkip;
        GameScreen.cursorX = cursorX;
        soundPending = true;
    }

    private static void stopSound() {
        // An index of -1 means no sound is selected.
        if (frameSkip == -1) {
            return;
        }
        if (sounds[frameSkip] == null) {
            return;
        }
        sounds[frameSkip].stop();
    }

    private static int randomInt(final int n) {
        // The result is in 0..|n|-1. n must not be 0.
        return Math.abs(random.nextInt() % n);
    }

    // Integer square root, one result bit per step.
    private static int sqrt(int n) {
        int n3 = 0;
        int n2 = 1 << 15;
        for (int i = 15; i >= 0; --i) {
            // This is (2*root + bit) << i, which equals (root + 2^i)^2 - root^2. The bit is kept
            // when the remainder covers it. Example: sqrt(10) = 3. Negative input gives 0.
            final int n4 = n3 + n3 + n2 << i;
            if (n >= n4) {
                n3 += n2;
                n -= n4;
            }
            n2 >>= 1;
        }
        return n3;
    }

    private static void loadTileData() {
        final byte[] array = readResource(4);
        int n = 4;
        final int count;
        // Entries 4 and 5 of the loaded pack each start with a 4-byte header. Sizes are 16-bit
        // little-endian.
        spriteSizes = new short[count = (array.length - 4) / 2];
        for (int i = 0; i < count; ++i) {
            spriteSizes[i] = (short)((array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8));
        }
        final byte[] array2 = readResource(5);
        int n2 = 4;
        final int length;
        mapData = new byte[length = array2.length - 4];
        for (int i = 0; i < length; ++i) {
            mapData[i] = array2[n2++];
        }
    }

    private static int findNearbyObjects(final Object[] array) {
        int flags = 0;
        int index = -1;
        if (activeFlags == null) {
            return 0;
        }
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 4; ++j) {
                ++index;
                activeFlags[index] = false;
                // The 2x4 table is flattened into indices 0..7. Objects in state 2 only set
                // buttonPressed, which is never cleared here. Other hits add the corner bits that
                // overlapsRect left in collisionMask.
                if (animationTable[i][j] != null && overlapsRect(array, ((int[]) animationTable[i][j][0])[0], ((int[]) animationTable[i][j][0])[1], 2560, 1280)) {
                    if (((int[]) animationTable[i][j][4])[2] == 2) {
                        buttonPressed[index] = true;
                    } else {
                        flags |= collisionMask;
                    }
                    activeFlags[index] = true;
                }
            }
        }
        return flags;
    }

    private static int sampleCollision(final Object[] array, final int n, final int n2, final short[][] array2) {
        int index = -1;
        collisionMask = 0;
        cornerHits[1] = ((int[]) array[0])[5];
        cornerHits[2] = ((int[]) array[0])[4];
        // Samples a 3x3 grid, row-major, index = i*3 + j. Dividing by 1024 gives tile cells of 4
        // px. Division truncates toward zero, so small negative coordinates land in cell 0.
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 3; ++j) {
                ++index;
                maxY[index] = (n + cornerHits[j]) / 1024;
                centerX[index] = (n2 + cornerHits[i]) / 1024;
                maxX[index] = tileAt(maxY[index], centerX[index], array2);
            }
        }
        // Each corner sample is moved to the midpoint of its two neighbouring edge samples,
        // pulling the corners inward.
        maxY[0] = maxY[1] + maxY[3] >> 1;
        centerX[0] = centerX[1] + centerX[3] >> 1;
        maxX[0] = tileAt(maxY[0], centerX[0], array2);
        maxY[2] = maxY[1] + maxY[5] >> 1;
        centerX[2] = centerX[1] + centerX[5] >> 1;
        maxX[2] = tileAt(maxY[2], centerX[2], array2);
        maxY[6] = maxY[3] + maxY[7] >> 1;
        centerX[6] = centerX[3] + centerX[7] >> 1;
        maxX[6] = tileAt(maxY[6], centerX[6], array2);
        maxY[8] = maxY[5] + maxY[7] >> 1;
        centerX[8] = centerX[5] + centerX[7] >> 1;
        maxX[8] = tileAt(maxY[8], centerX[8], array2);
        int n3 = 0;
        for (int k = 0; k < 9; ++k) {
            // A negative tile value means empty. When every sample is empty the mask stays 0.
            if (maxX[k] >= 0) {
                n3 = 1;
            }
        }
        if (n3 == 0) {
            return collisionMask;
        }
        // Each side checks four sample indices taken from its table. sideTiles keeps the first
        // solid tile found, or the last empty value when there is none.
        for (int l = 0; l < 4; ++l) {
            if ((sideTiles[0] = maxX[directionX[l]]) >= 0) {
                collisionMask = 0x8;
                break;
            }
        }
        for (int n4 = 0; n4 < 4; ++n4) {
            if ((sideTiles[1] = maxX[directionY[n4]]) >= 0) {
                collisionMask |= 0x4;
                break;
            }
        }
        for (int n5 = 0; n5 < 4; ++n5) {
            if ((sideTiles[2] = maxX[animationFrames[n5]]) >= 0) {
                collisionMask |= 0x2;
                break;
            }
        }
        for (int n6 = 0; n6 < 4; ++n6) {
            if ((sideTiles[3] = maxX[animationSpeeds[n6]]) >= 0) {
                collisionMask |= 0x1;
                break;
            }
        }
        return collisionMask;
    }

    private static boolean overlapsRect(final Object[] array, final int n, final int n2, final int n3, final int n4) {
        collisionMask = 0;
        final int n5 = ((int[]) array[0])[0] - ((int[]) array[0])[5];
        final int n6 = ((int[]) array[0])[1] - ((int[]) array[0])[5];
        boolean b = false;
        // First a coarse box test. The object box starts at position minus [5], with its near
        // edges inset by 256 (1 px).
        if (n5 + ((int[]) array[0])[4] >= n && n5 + 256 < n + n3 && n6 + ((int[]) array[0])[4] >= n2 && n6 + 256 < n2 + n4) {
            b = true;
        }
        if (!b) {
            return false;
        }
        final boolean b2 = n5 + 256 >= n && n5 + 256 <= n + n3 && n6 + 256 >= n2 && n6 + 256 <= n2 + n4;
        // Bits mark which box corner lies inside the rectangle: 8 near/near, 4 far x, 2 far y, 1
        // far/far. If the box overlaps but no corner is inside, the result is false.
        collisionMask = (b2 ? 8 : 0);
        collisionMask |= ((n5 + ((int[]) array[0])[4] >= n && n5 + ((int[]) array[0])[4] <= n + n3 && n6 + 256 >= n2 && n6 + 256 <= n2 + n4) ? 4 : 0);
        collisionMask |= ((n5 + 256 >= n && n5 + 256 <= n + n3 && n6 + ((int[]) array[0])[4] >= n2 && n6 + ((int[]) array[0])[4] <= n2 + n4) ? 2 : 0);
        collisionMask |= ((n5 + ((int[]) array[0])[4] >= n && n5 + ((int[]) array[0])[4] <= n + n3 && n6 + ((int[]) array[0])[4] >= n2 && n6 + ((int[]) array[0])[4] <= n2 + n4) ? 1 : 0);
        return collisionMask != 0;
    }
}
