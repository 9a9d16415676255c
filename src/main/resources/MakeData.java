/*
 * Writes the data files GameScreen reads, into src/main/resources: the splash PNG "g" and the
 * packs "d1" (font and char index), "snd" (tones), "s" (strings), "l" (tile kinds, tables, stage
 * maps, atlas), "sm", "si" and "bg" (sprites). It is a tool, not part of the game. Run it from
 * the repository root:
 *
 *     java src/main/resources/MakeData.java
 *
 * The art is plain-shape placeholders of the sizes the game expects; the glyphs are drawn from
 * the SansSerif font. The formats are the ones GameScreen's loaders read (loadResources,
 * parseSprite, loadChunk, loadScreen, loadLevel); all numbers are little-endian.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

public class MakeData {
    static final String DIR = "src/main/resources/";
    static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 8);
    static final int[] BRICK = {0xE03030, 0xF08020, 0xF0E040, 0x40C040, 0x40D0E0, 0x4060F0, 0xB0B8C0, 0xE0B000};
    static final int[] BAND = {0x40C040, 0xE0C060, 0x4080F0, 0xC0F0F0, 0xF04020};

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        ImageIO.write(scene(100, 60), "png", new File(DIR + "g"));

        byte[][] d1 = new byte[13][];
        d1[1] = font();
        d1[12] = charIndex();
        pack("d1", d1);

        byte[][] snd = new byte[9][];
        snd[0] = tone(1, 2, 5, 2, 8, 2, 5, 3, 8, 3, 12, 1);  // title
        snd[1] = tone(8, 3, 5, 3, 1, 2);                      // band select
        snd[2] = tone(1, 3, 8, 2);                            // stage start
        snd[3] = tone(1, 3, 5, 3, 8, 3, 5, 3, 8, 3, 12, 2);   // stage clear
        snd[4] = tone(10, 3);                                 // loaded with the others, never played
        snd[5] = tone(10, 4);                                 // paddle
        snd[6] = tone(5, 4);                                  // block
        snd[7] = tone(12, 5);                                 // laser
        snd[8] = tone(8, 3, 5, 3, 1, 1);                      // ball lost
        pack("snd", snd);

        strings();

        byte[][] l = new byte[81][];
        l[0] = tileKinds();
        l[1] = tables();
        for (int s = 0; s < 35; s++) {
            l[13 + s] = stage(s);
        }
        l[80] = atlas();
        pack("l", l);

        byte[] drops = drops();
        byte[][] sm = new byte[29][];
        sm[20] = drops;
        sm[27] = bandMap();
        sm[28] = bandMarks();
        pack("sm", sm);

        byte[][] si = new byte[56][];
        si[0] = ball();
        si[8] = bricks();
        si[17] = debris();
        si[20] = drops;
        si[27] = one(box(4, 4, 0xFFFFFF), 0, 0);          // block overlay
        si[32] = paddle();
        si[36] = cannons();
        si[55] = one(box(1, 4, 0xFFFF40), 0, 0);          // laser shot
        pack("si", si);

        byte[][] bg = new byte[6][];
        bg[0] = field();
        bg[1] = one(scene(48, 48), 0, 0);                 // band picture
        bg[2] = menuBackground();
        bg[3] = vehicles();
        bg[4] = new byte[4];                              // header only: no sizes
        bg[5] = new byte[4];                              // header only: no map bytes
        pack("bg", bg);
    }

    // ---- strings -------------------------------------------------------------------------------

    /** Entry 0: the strings, each ended by 0; entry 1: u16 count, then each string's end + 1. */
    static void strings() throws IOException {
        String[] s = new String[224];
        Arrays.fill(s, "-"); // ids the code never shows, and 4: no soft key, no menu title
        s[5] = "Quit to main menu?";
        s[6] = "Yes";
        s[7] = "No";
        s[8] = "Exit the game?";
        s[9] = "Yes";
        s[10] = "No";
        s[14] = "Erase all progress?";
        s[15] = "Yes";
        s[16] = "No";
        s[17] = "Yes";
        s[18] = "No";
        s[19] = "Play";
        s[21] = "Continue";
        s[22] = "Options";
        s[23] = "Enable sound?";
        s[24] = " on";
        s[25] = " off";
        s[26] = "Help";
        s[27] = "About";
        s[28] = "Exit";
        s[32] = "Resume";
        s[34] = "Sound:";
        s[35] = "Quit";
        s[38] = "Collect your bonus";
        s[42] = "Back";
        s[43] = "Select";
        s[44] = "OK";
        s[46] = "Stage clear!";
        s[49] = "Pause";
        s[52] = "Reset progress";
        s[56] = "Go";
        s[59] = "Combo x";
        String[] drops = {"Extra life", "Wide paddle", "Short paddle", "Multiball", "+500",
            "Lasers", "Floor bar", "Big ball", "Fireball"};
        System.arraycopy(drops, 0, s, 67, 9); // 76, drop 10's label, is also band 0's name
        String[] bands = {"Meadow", "Desert", "Ocean", "Glacier", "Volcano"};
        System.arraycopy(bands, 0, s, 76, 5);
        s[82] = "Stage";
        s[83] = "Press FIRE";
        s[84] = "Game over";
        s[85] = "Try again?";
        s[86] = "Retry";
        s[87] = "Quit";
        s[89] = "The Meadow band: seven stages of soft bricks. Catch the drops that fall from them.";
        s[90] = "The Desert band: silver bricks appear. They take two hits.";
        s[91] = "The Ocean band: more rows, more silver. Keep the ball moving.";
        s[92] = "The Glacier band: gold bricks take three hits. Big ball and fireball help.";
        s[93] = "The Volcano band: the last seven stages. Then the final stage waits.";
        s[105] = "About";
        s[106] = "Version xxx\n\nBreak every block\nin five bands of\nseven stages, then\nwin the final stage.\n";
        s[185] = "Help";
        s[186] = "Move the paddle with LEFT and RIGHT (4 and 6). FIRE (5) launches the ball.";
        s[187] = "Every hit on a block earns money. Clear all blocks to finish the stage.";
        s[188] = "Catch drops with the paddle: extra life, wide or short paddle, multiball, +500.";
        s[189] = "Lasers: FIRE shoots. Floor bar: the floor sends the ball back. Big ball, fireball: more power.";
        s[190] = "Losing the last ball costs a life. With no lives left you may retry the stage.";
        s[191] = "Time left, balls in play and drops caught turn into money at the end of a stage.";
        s[192] = "The last stage of a band opens the next band. After five bands comes the final stage.";
        s[197] = "Next";
        s[200] = "Get ready!";
        s[202] = "Cost:";
        for (int b = 0; b < 4; b++) {
            s[219 + b] = "The " + bands[b] + " band is clear. Well played!";
        }
        s[223] = ","; // thousands separator of the money display: one character
        Out text = new Out();
        Out index = new Out().u16(s.length);
        for (String t : s) {
            text.bytes(t.getBytes("ISO-8859-1")).u8(0);
            index.u16(text.size());
        }
        pack("s", new byte[][] {text.toByteArray(), index.toByteArray()});
    }

    // ---- font ----------------------------------------------------------------------------------

    /**
     * Module c - 32 holds char c (32..126) on a 9-pixel line, white with a dark shadow; 95..131
     * are empty; 132 is the left arrow of the menus. Frame 0 has one part per glyph, part p on
     * module p; part 0's y of 2 raises the text so it sits in the menu boxes.
     */
    static byte[] font() {
        Sprite f = new Sprite();
        FontMetrics fm = gfx(img(1, 1)).getFontMetrics(FONT);
        int[][] parts = new int[95][];
        for (char c = 32; c < 127; c++) {
            // Digits take 4 pixels (their blank first column dropped), so two fit the HUD's lives box.
            int x = c >= '0' && c <= '9' ? -1 : 0;
            BufferedImage m = img(fm.charWidth(c) + x, 9);
            Graphics2D g = gfx(m);
            g.setFont(FONT);
            g.setColor(Color.BLACK);
            g.drawString(String.valueOf(c), x + 1, 8);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf(c), x, 7);
            parts[c - 32] = new int[] {f.module(m), 0, c == 32 ? 2 : 0};
        }
        while (f.modules.size() < 132) {
            f.module(null);
        }
        BufferedImage arrow = img(6, 9);
        Graphics2D g = gfx(arrow);
        g.setColor(Color.BLACK);
        g.fillPolygon(new int[] {1, 5, 5}, new int[] {5, 1, 9}, 3);
        g.setColor(Color.WHITE);
        g.fillPolygon(new int[] {0, 4, 4}, new int[] {4, 0, 8}, 3);
        f.module(arrow);
        return f.frame(parts).bytes();
    }

    /** Char code to glyph (part of font frame 0); other codes fall back to glyph 0. */
    static byte[] charIndex() {
        byte[] index = new byte[256];
        for (int c = 33; c < 127; c++) {
            index[c] = (byte) (c - 32);
        }
        return index;
    }

    // ---- sounds --------------------------------------------------------------------------------

    /**
     * A Nokia Smart Messaging ringing tone (Sound.FORMAT_TONE): one pattern of scale, style, tempo
     * and notes; pairs are a note (1..12 = C..B, 0 = rest) and a duration (0 = whole .. 5 = 1/32).
     */
    static byte[] tone(int... notes) {
        StringBuilder b = new StringBuilder();
        bits(b, 8, 2, 8, 0x4A, 8, 0x3A);         // two commands: tone programming, sound
        bits(b, 3, 1, 4, 0, 8, 1);               // basic song, no title, one pattern
        bits(b, 2, 0, 2, 0, 4, 0);               // pattern header: part A, no loop
        bits(b, 8, 3 + notes.length / 2);        // instructions:
        bits(b, 3, 2, 2, 2, 3, 3, 2, 0, 3, 4, 5, 15); // scale, natural style, tempo
        for (int i = 0; i < notes.length; i += 2) {
            bits(b, 3, 1, 4, notes[i], 3, notes[i + 1], 2, 0);
        }
        while (b.length() % 8 != 0) {
            b.append('0');
        }
        b.append("00000000");                              // command end
        byte[] out = new byte[b.length() / 8];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(b.substring(i * 8, i * 8 + 8), 2);
        }
        return out;
    }

    /** Appends pairs of (bit count, value), most significant bit first. */
    static void bits(StringBuilder b, int... nv) {
        for (int k = 0; k < nv.length; k += 2) {
            for (int i = nv[k] - 1; i >= 0; i--) {
                b.append((nv[k + 1] >> i) & 1);
            }
        }
    }

    // ---- tile kinds, tables, stages, atlas ("l") -----------------------------------------------

    /** Brick types 0..7: tile kind 1 with these variants, and the table row of their category. */
    static final int[] VARIANT = {0, 1, 2, 3, 4, 5, 6, 11};
    static final int[] CATEGORY = {1, 1, 1, 1, 1, 1, 14, 15};

    /**
     * One byte per tile code (code n at n - 1): variant << 4 | kind. Brick type t has two codes:
     * 2t + 1 for its left half, the one the maps use, and 2t + 2 for its right half, which only
     * the atlas holds (type 0, which no table row names).
     */
    static byte[] tileKinds() {
        byte[] kinds = new byte[16];
        for (int t = 0; t < 8; t++) {
            kinds[2 * t] = (byte) (VARIANT[t] << 4 | 1);
        }
        return kinds;
    }

    /**
     * Records of u8 type, u8 n, n s16. loadScreen builds one table from each of the types 2, 3, 5,
     * 6 and 13, and the blocks read those tables as block rows (by kind and variant), as health
     * rows (by category) and as drop rows, so every type gets the same 16 rows. Columns: [1] tile
     * kind, and a category row's health; [2] variant; [3] category, and for a category row non-zero
     * (no split pieces); [4] block kind 0 (plain); [5], [6] size 2x1 cells; [7] overlay -1 (none);
     * [9] hit effect -1 (none); the rest 0. Rows 0..7 are the brick types (kind 1, health 1 through
     * category 1); rows 14 and 15 are categories of health 30 and 45; the others name kind 31,
     * which no tile has.
     */
    static byte[] tables() {
        Out o = new Out();
        for (int type : new int[] {2, 3, 5, 6, 13}) {
            for (int r = 0; r < 16; r++) {
                int[] v = new int[16];
                v[1] = r < 8 ? 1 : r == 14 ? 30 : r == 15 ? 45 : 31;
                v[2] = r < 8 ? VARIANT[r] : 0;
                v[3] = r < 8 ? CATEGORY[r] : r >= 14 ? r : 1;
                v[5] = 2;
                v[6] = 1;
                v[7] = -1;
                v[9] = -1;
                o.u8(type).u8(v.length);
                for (int x : v) {
                    o.u16(x);
                }
            }
        }
        return o.toByteArray();
    }

    /** s8 width 3, s8 height 8, 2 unused bytes, then row t: left-half code, empty, right-half code. */
    static byte[] atlas() {
        Out o = new Out().u8(3).u8(8).u16(0);
        for (int t = 0; t < 8; t++) {
            o.u8(2 * t).u8(0xFF).u8(2 * t + 1); // a cell holds code - 1; 0xFF is empty
        }
        return o.toByteArray();
    }

    /**
     * Stage s (band s / 7): header w, h, no extra layer, 0; w x h tile bytes (code - 1, 0xFF
     * empty), 3 unused bytes, then type 20 records (0, u16 x, u16 y in pixels, 0, u16 drop - 1)
     * that give a brick its drop. Bricks are 2x1 cells; 11 columns by 5..7 rows, at most 77.
     */
    static byte[] stage(int s) {
        int band = s / 7, rows = 5 + band / 2, w = 23, h = 20, n = 0;
        byte[] map = new byte[w * h];
        Arrays.fill(map, (byte) 0xFF);
        Out records = new Out();
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < 11; c++) {
                if (!brick(s % 7, c, r, rows)) {
                    continue;
                }
                int t = (r + band) % 6;
                if (band > 0 && (c + 2 * r + s) % (9 - band) == 0) {
                    t = 6; // silver: two hits
                }
                if (band > 2 && (3 * c + r + s) % 11 == 0) {
                    t = 7; // gold: three hits
                }
                int col = 1 + 2 * c, row = 2 + r;
                map[col + row * w] = (byte) (2 * t);
                if (n++ % 7 == 3) {
                    records.u8(20).u8(0).u16(col * 4).u16(row * 4).u8(0).u16((s + n) % 10);
                }
            }
        }
        return new Out().u8(w).u8(h).u8(0).u8(0).bytes(map).u8(0).u8(0).u8(0)
                .bytes(records.toByteArray()).toByteArray();
    }

    /** The seven layouts of a band: wall, checkerboard, pyramid, diamond, columns, frame, waves. */
    static boolean brick(int layout, int c, int r, int rows) {
        int dc = Math.abs(c - 5), dr = Math.abs(r - rows / 2);
        switch (layout) {
            case 0: return true;
            case 1: return (c + r) % 2 == 0;
            case 2: return dc <= r + 1;
            case 3: return dc + dr <= 4;
            case 4: return c % 2 == 0;
            case 5: return r == 0 || r == rows - 1 || c == 0 || c == 10 || (r == rows / 2 && dc <= 2);
            default: return (c + 2 * r) % 3 != 0;
        }
    }

    // ---- sprites -------------------------------------------------------------------------------

    /** Drops 1..10 (frames 0..9, centred on x) and the HUD icons: 9 lives, 10 money, 11 time. */
    static byte[] drops() {
        Sprite s = new Sprite();
        int[] colours = {0xF04060, 0x40A0F0, 0xA060F0, 0xF0F0F0, 0xF0D020, 0xF06020, 0x40E080,
            0x8090A0, 0xF03010, 0xFFFFFF};
        for (int d = 0; d < 10; d++) {
            BufferedImage m = img(10, 5);
            Graphics2D g = gfx(m);
            g.setColor(new Color(colours[d]));
            g.fillRoundRect(0, 0, 10, 5, 4, 4);
            g.setColor(Color.BLACK);
            g.fillRect(4, 2, 2, 1);
            s.frame(new int[] {s.module(m), -5, 0});
        }
        BufferedImage coin = img(8, 8);
        Graphics2D g = gfx(coin);
        g.setColor(new Color(0xE0B000));
        g.fillOval(0, 0, 8, 8);
        g.setColor(new Color(0xFFF080));
        g.fillRect(3, 2, 2, 4);
        s.frame(new int[] {s.module(coin), 0, 0});
        BufferedImage clock = img(9, 9);
        g = gfx(clock);
        g.setColor(Color.WHITE);
        g.fillOval(0, 0, 9, 9);
        g.setColor(Color.BLACK);
        g.drawLine(4, 2, 4, 4);
        g.drawLine(4, 4, 6, 4);
        s.frame(new int[] {s.module(clock), 0, 0});
        return s.bytes();
    }

    /** Band select background, 128x100 as two 128x50 modules: a path past five locked slots. */
    static byte[] bandMap() {
        BufferedImage map = img(128, 100);
        Graphics2D g = gfx(map);
        g.setColor(new Color(0x034753));
        g.fillRect(0, 0, 128, 100);
        g.setColor(new Color(0x2A7A88));
        for (int b = 0; b < 4; b++) {
            g.fillRect(MARK_X[b] + 8, MARK_Y[b] + 8, MARK_X[b + 1] - MARK_X[b], 4);
            g.fillRect(MARK_X[b + 1] + 8, Math.min(MARK_Y[b], MARK_Y[b + 1]) + 8, 4,
                    Math.abs(MARK_Y[b + 1] - MARK_Y[b]) + 4);
        }
        for (int b = 0; b < 5; b++) {
            g.setColor(new Color(0x404850));
            g.fillRect(MARK_X[b], MARK_Y[b], 20, 20);
            g.setColor(new Color(0x202428));
            g.fillRect(MARK_X[b] + 3, MARK_Y[b] + 3, 14, 14);
        }
        Sprite s = new Sprite();
        return s.frame(new int[] {s.module(map.getSubimage(0, 0, 128, 50)), 0, 0},
                new int[] {s.module(map.getSubimage(0, 50, 128, 50)), 0, 50}).bytes();
    }

    static final int[] MARK_X = {6, 30, 54, 78, 102};
    static final int[] MARK_Y = {66, 36, 62, 30, 58};

    /** Band b's unlocked slot (frame b, one part at the slot): its colour and number. */
    static byte[] bandMarks() {
        Sprite s = new Sprite();
        for (int b = 0; b < 5; b++) {
            BufferedImage m = img(20, 20);
            Graphics2D g = gfx(m);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 20, 20);
            g.setColor(new Color(BAND[b]));
            g.fillRect(2, 2, 16, 16);
            g.setFont(FONT.deriveFont(Font.BOLD));
            g.setColor(Color.BLACK);
            g.drawString(String.valueOf(b + 1), 8, 14);
            s.frame(new int[] {s.module(m), MARK_X[b], MARK_Y[b]});
        }
        return s.bytes();
    }

    /** Ball: frames 0 normal (5 px), 1 big (7 px), 2 fireball, centred; anims 0..4, one frame each. */
    static byte[] ball() {
        Sprite s = new Sprite();
        s.frame(new int[] {s.module(disc(5, 0xFFFFFF)), -2, -2});
        s.frame(new int[] {s.module(disc(7, 0xFFFFFF)), -3, -3});
        s.frame(new int[] {s.module(disc(5, 0xFF6010)), -2, -2});
        return s.anim(0, 0).anim(0, 0).anim(1, 0).anim(0, 0).anim(2, 0).bytes();
    }

    /** Brick halves, 4x4: frame 2t is brick type t's left half, 2t + 1 its right half. */
    static byte[] bricks() {
        Sprite s = new Sprite();
        for (int t = 0; t < 8; t++) {
            for (int half = 0; half < 2; half++) {
                BufferedImage m = box(4, 4, BRICK[t]);
                Graphics2D g = gfx(m);
                g.setColor(new Color(BRICK[t]).brighter());
                g.fillRect(0, 0, 4, 1);
                g.setColor(new Color(BRICK[t]).darker().darker());
                g.fillRect(0, 3, 4, 1);
                g.fillRect(half * 3, half, 1, 3);
                s.frame(new int[] {s.module(m), 0, 0});
            }
        }
        return s.bytes();
    }

    /** Debris of a broken block: anim 0, a 3-frame burst, 100 ms a frame. */
    static byte[] debris() {
        Sprite s = new Sprite();
        for (int size = 6; size >= 2; size -= 2) {
            BufferedImage m = img(size, size);
            Graphics2D g = gfx(m);
            g.setColor(new Color(0xFFE080));
            g.drawRect(0, 0, size - 1, size - 1);
            s.frame(new int[] {s.module(m), -size / 2, -size / 2});
        }
        return s.anim(0, 2, 1, 2, 2, 2).bytes();
    }

    /** Paddle widths 16, 19, 23, 28, 34, 38 (frames 0..5), 5 px tall, centred on x. */
    static byte[] paddle() {
        Sprite s = new Sprite();
        for (int w : new int[] {16, 19, 23, 28, 34, 38}) {
            BufferedImage m = img(w, 5);
            Graphics2D g = gfx(m);
            g.setColor(new Color(0xC0C8D0));
            g.fillRoundRect(0, 0, w, 5, 5, 5);
            g.setColor(new Color(0x4080F0));
            g.fillRect(3, 1, w - 6, 3);
            s.frame(new int[] {s.module(m), -w / 2, 0});
        }
        return s.bytes();
    }

    /** Laser cannons on the paddle's ends: frame 0 left, frame 1 right; anim 0. */
    static byte[] cannons() {
        Sprite s = new Sprite();
        int m = s.module(box(3, 3, 0xF04020));
        return s.frame(new int[] {m, 0, -3}).frame(new int[] {m, -3, -3}).anim(0, 0).bytes();
    }

    /**
     * Field background, 106x103, drawn by GameScreen as frame i at (0, 58i) and again flipped at
     * (53, 58i): frame 0 is the top 58 rows, frame 1 the 45 below. Each frame has its 53-px half
     * twice, flipped, at x 0 and 53, so that the two draws leave the half at the left and its
     * mirror at the right. Walls: left 7 px (mirrored to the right) and the top 3 rows.
     */
    static byte[] field() {
        BufferedImage half = box(53, 103, 0x101830);
        Graphics2D g = gfx(half);
        g.setColor(new Color(0x18284A));
        for (int i = 11; i < 103; i += 8) {
            g.drawLine(7, i, 52, i);
        }
        for (int i = 11; i < 53; i += 8) {
            g.drawLine(i, 3, i, 102);
        }
        g.setColor(new Color(0x8090A0));
        g.fillRect(0, 0, 7, 103);
        g.fillRect(0, 0, 53, 3);
        g.setColor(new Color(0xC0C8D0));
        g.drawLine(5, 2, 5, 102);
        g.drawLine(5, 2, 52, 2);
        Sprite s = new Sprite();
        int top = s.module(half.getSubimage(0, 0, 53, 58));
        int bottom = s.module(half.getSubimage(0, 58, 53, 45));
        return s.frame(new int[] {top, 0, 0, 1}, new int[] {top, 53, 0, 1})
                .frame(new int[] {bottom, 0, 0, 1}, new int[] {bottom, 53, 0, 1}).bytes();
    }

    /** Main menu: frame 0 the title art at (11, 1), 106x38; frame 1 a line under it. */
    static byte[] menuBackground() {
        Sprite s = new Sprite();
        s.frame(new int[] {s.module(scene(106, 38)), 0, 0});
        return s.frame(new int[] {s.module(box(128, 2, 0x9098C8)), 0, 0}).bytes();
    }

    /** Final stage: frame 0 a vehicle, 10x5; anims 0..3 (the code sets 0, 1 and 3) show it. */
    static byte[] vehicles() {
        BufferedImage m = img(10, 5);
        Graphics2D g = gfx(m);
        g.setColor(new Color(0xF0A020));
        g.fillRect(0, 1, 10, 3);
        g.fillRect(2, 0, 6, 1);
        g.setColor(Color.BLACK);
        g.fillRect(1, 4, 2, 1);
        g.fillRect(7, 4, 2, 1);
        Sprite s = new Sprite();
        s.frame(new int[] {s.module(m), 0, 0});
        return s.anim(0, 0).anim(0, 0).anim(0, 0).anim(0, 0).bytes();
    }

    /** A sprite of one frame: the image at (x, y). */
    static byte[] one(BufferedImage m, int x, int y) {
        Sprite s = new Sprite();
        return s.frame(new int[] {s.module(m), x, y}).bytes();
    }

    /** Placeholder art: a few rows of bricks, a ball and a paddle on a dark ground. */
    static BufferedImage scene(int w, int h) {
        BufferedImage m = box(w, h, 0x182040);
        Graphics2D g = gfx(m);
        int bw = w / 8, bh = Math.max(3, h / 12);
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 8; c++) {
                g.setColor(new Color(BRICK[(r + c) % 6]));
                g.fillRect(c * bw + 1, 2 + r * (bh + 1), bw - 1, bh);
            }
        }
        g.setColor(Color.WHITE);
        g.fillOval(w / 2 + bw / 2, h / 2, bh + 1, bh + 1);
        g.setColor(new Color(0xC0C8D0));
        g.fillRect(w / 2 - bw, h - bh - 2, 2 * bw, bh);
        return m;
    }

    static BufferedImage disc(int d, int rgb) {
        BufferedImage m = img(d, d);
        Graphics2D g = gfx(m);
        g.setColor(new Color(rgb));
        g.fillOval(0, 0, d, d);
        return m;
    }

    static BufferedImage box(int w, int h, int rgb) {
        BufferedImage m = img(w, h);
        Graphics2D g = gfx(m);
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        return m;
    }

    static BufferedImage img(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    static Graphics2D gfx(BufferedImage m) {
        Graphics2D g = m.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        return g;
    }

    /**
     * A sprite record as parseSprite reads it: modules (images), parts (module, x, y, flags: 1 flip
     * horizontally), frames (lists of parts), anim-frames (frame, duration in 50-ms ticks, 0 =
     * hold) and animations; then one 4444 ARGB palette and each module's pixels run-length coded,
     * a byte being (run - 1) << bits | palette index.
     */
    static class Sprite {
        final List<BufferedImage> modules = new ArrayList<>();
        final List<int[]> parts = new ArrayList<>();
        final List<Integer> frames = new ArrayList<>();
        final List<int[]> aframes = new ArrayList<>();
        final List<Integer> anims = new ArrayList<>();

        int module(BufferedImage m) {
            modules.add(m);
            return modules.size() - 1;
        }

        /** Adds a frame of parts {module, x, y} or {module, x, y, flags}. */
        Sprite frame(int[]... ps) {
            for (int[] p : ps) {
                parts.add(new int[] {p[0], p[1], p[2], p.length > 3 ? p[3] : 0});
            }
            frames.add(ps.length);
            return this;
        }

        /** Adds an animation of pairs {frame, duration}. */
        Sprite anim(int... fd) {
            for (int i = 0; i < fd.length; i += 2) {
                aframes.add(new int[] {fd[i], fd[i + 1], 0, 0, 0});
            }
            anims.add(fd.length / 2);
            return this;
        }

        byte[] bytes() {
            Out o = new Out().u8(0).u16(modules.size());
            for (BufferedImage m : modules) {
                o.u16(m == null ? 0 : m.getWidth());
            }
            for (BufferedImage m : modules) {
                o.u16(m == null ? 0 : m.getHeight());
            }
            o.u16(parts.size());
            for (int k = 0; k < 4; k++) {
                for (int[] p : parts) {
                    o.u8(p[k]);
                }
            }
            o.u16(frames.size());
            for (int n : frames) {
                o.u8(n);
            }
            o.u16(aframes.size());
            for (int k = 0; k < 5; k++) {
                for (int[] a : aframes) {
                    o.u8(a[k]);
                }
            }
            o.u16(anims.size());
            for (int n : anims) {
                o.u8(n);
            }
            o.u16(0).u32(0x01000000); // pixel data follows
            List<Integer> palette = new ArrayList<>();
            palette.add(0);
            List<int[]> pixels = new ArrayList<>();
            for (BufferedImage m : modules) {
                int[] px = m == null ? new int[0] : m.getRGB(0, 0, m.getWidth(), m.getHeight(), null, 0, m.getWidth());
                for (int i = 0; i < px.length; i++) {
                    int a = px[i] >>> 28;
                    px[i] = a == 0 ? 0 : a << 12 | (px[i] >> 20 & 15) << 8 | (px[i] >> 12 & 15) << 4 | (px[i] >> 4 & 15);
                    if (!palette.contains(px[i])) {
                        palette.add(px[i]);
                    }
                }
                pixels.add(px);
            }
            if (palette.size() > 255) {
                throw new IllegalStateException("too many colours");
            }
            int bits = 0;
            while (1 << bits < palette.size()) {
                bits++;
            }
            o.u16(0x4444).u8(1).u8(palette.size());
            for (int c : palette) {
                o.u16(c);
            }
            o.u16(0x64F0);
            for (int[] px : pixels) {
                if (px.length > 8192) {
                    throw new IllegalStateException("module over 8192 pixels");
                }
                Out rle = new Out();
                for (int i = 0, run; i < px.length; i += run) {
                    for (run = 1; i + run < px.length && px[i + run] == px[i] && run < 1 << (8 - bits); run++) {
                    }
                    rle.u8((run - 1) << bits | palette.indexOf(px[i]));
                }
                o.u16(rle.size()).bytes(rle.toByteArray());
            }
            return o.toByteArray();
        }
    }

    static class Out extends ByteArrayOutputStream {
        Out u8(int v) {
            write(v);
            return this;
        }

        Out u16(int v) {
            return u8(v).u8(v >> 8);
        }

        Out u32(int v) {
            return u16(v).u16(v >> 16);
        }

        Out bytes(byte[] b) {
            write(b, 0, b.length);
            return this;
        }
    }

    /**
     * A pack: u16 count, count u32 offsets, then the entries back to back; entry i spans
     * off[i]..off[i + 1], so count is one more than the entries, and a missing entry is empty.
     */
    static void pack(String name, byte[][] entries) throws IOException {
        Out o = new Out().u16(entries.length + 1);
        int off = 0;
        for (byte[] e : entries) {
            o.u32(off);
            off += e == null ? 0 : e.length;
        }
        o.u32(off);
        for (byte[] e : entries) {
            if (e != null) {
                o.bytes(e);
            }
        }
        try (FileOutputStream out = new FileOutputStream(DIR + name)) {
            o.writeTo(out);
        }
    }
}
