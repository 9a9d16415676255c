/*
 * Builds a level from binary resources into fixed 20-row tile grids, then runs several pooled
 * lists of effects (particles, popups, shots, falling gifts) and paints them, with everything held
 * in static fields shared by all methods. A level loader fills tileMap, bgTiles and the frame pool
 * specialSprites, and resets mapRows to 20, before paintGame sizes its off-screen image from
 * mapWidth and mapRows. Each list is an array plus a live count: adders append at the count,
 * updaters remove expired entries by moving the last live entry into the freed slot, and painters
 * walk the first count entries. Positions are 8.8 fixed point, so a pixel value is shifted left by
 * 8.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static String version = "x.x.x";
    public static boolean running = true;
    public static int coins;
    /**
     * Indexed directly by level2 in dropGiftAt; a set entry blocks type 51 gifts.
     */
    public static boolean[] unlocked;
    /**
     * Indexed by the gift slot that dropGiftAt derives from level2; a set entry blocks gift types
     * above 51.
     */
    public static boolean[] clearedFlags;
    public static boolean busy;
    public static int index;
    public static int level2;
    /**
     * Slot 0 fires shots and catches falling gifts; slot 2 catches gifts that rise.
     */
    public static Actor[] players;
    public static Sprite[] sprites;
    public static Entity[] entities;
    public static byte ammo2;
    public static byte gameMode;
    public static int[][] intGrid;
    public static Graphics gfx;
    public static Image backImage;
    public static Graphics backBuffer;
    public static int tickCount;
    public static int frameTimer;
    public static int scrollOffset;
    public static int stepCount;
    public static int waitTimer;
    public static int markIndex;
    public static int phaseIndex;
    /**
     * Column-major as [x][row] with 20 rows; set to null when a level load throws.
     */
    public static short[][] tileMap;
    public static short[][] layerB;
    public static short[][][] tileArray;
    public static short[][][] sineArray;
    /**
     * Same shape as tileMap; every cell starts as -1 to mark it empty.
     */
    public static short[][] bgTiles;
    public static Unit[] units;
    public static int actorCount2;
    /**
     * Counted up while bands are placed and overwritten with the unit total when updateCounts is
     * called with true.
     */
    public static int tileOffset;
    public static int activeUnitCount;
    public static int unitCount;
    public static int mapWidth;
    public static int mapRows;
    public static int fadeLevel;
    public static int selectedRow;
    public static Effect[] sprites2;
    public static int groupCount;
    /**
     * Frame pool that the level loaders draw from at random for units whose first kind is 20.
     */
    public static int[] specialSprites;
    public static Image backgroundImage;
    public static boolean needsRepaint;
    public static boolean isPaused;
    public static Effect[] blocks;
    public static int blockCount;
    /**
     * A negative value blocks popups other than effect 58; updatePopups raises it by one per
     * frame.
     */
    public static int comboTimer;
    /**
     * Live entries are the first bossPhase slots.
     */
    public static Effect[] particles;
    public static int bossPhase;
    public static long lastInputTime;
    public static boolean inputLocked;
    public static Effect[] events;
    public static int eventCount;
    public static Effect[] enemies;
    public static int enemyTotal;
    public static int activeCount;
    public static int[] buttonIds;
    public static int focusIndex;
    public static int[] dataIds;
    public static int maxSpeed2;
    public static int burstCount;

    /**
     * Picks a frame pool by gameMode, decodes resource 79 into the full source sheet layerB, then
     * copies up to four random 3-row bands from it into the 20-row tileMap before placing units.
     */
    private static void loadLevel() {
        // Modes 1 and 6 use the same pool as the default case; modes 3, 4 and 8 have their own.
        switch (gameMode) {
            case 1: // '\001'
            case 6: // '\006'
                specialSprites = (new int[]{1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 13, 15, 16, 17, 18, 20, 22, 23, 24, 28, 29, 30, 31, 1, 1,
                        6, 6, 6, 6, 6, 6, 22, 22, 22, 22, 9, 9, 9
                        });
                break;

            case 3: // '\003'
                specialSprites = (new int[]{32, 2, 3, 4, 5, 6, 7, 9, 10, 11, 13, 15, 16, 17, 18, 20, 22, 23, 24, 28, 29, 30, 31, 32, 32,
                        22, 22, 22, 22, 9, 9, 9
                        });
                break;

            case 4: // '\004'
                specialSprites = (new int[]{1, 4, 5, 7, 9, 10, 11, 13, 20, 20, 29, 30, 31, 1, 1, 9, 9, 9
                        });
                break;

            case 8: // '\b'
                specialSprites = (new int[]{10, 10, 4, 4, 4, 10, 10, 2, 3, 10, 10, 5, 6, 6, 6, 10, 10,
                        12, 16, 22, 24, 27, 28, 29, 30, 31, 12, 10, 10
                        });
                break;

            default:
                specialSprites = (new int[]{1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 13, 15, 16, 17, 18, 20, 22, 23, 24, 28, 29, 30, 31, 1, 1,
                        6, 6, 6, 6, 6, 6, 22, 22, 22, 22, 9, 9, 9
                        });
                break;
        }
        try {
            fadeLevel = 0;
            selectedRow = 0;
            // Header: byte 0 is the width and byte 1 the row count, both read unsigned; two more
            // bytes follow, then width*rows tile bytes row by row, then a chunk stream.
            byte[] key = loadResource2(79);
            mapWidth = key[0] & 0xff;
            mapRows = key[1] & 0xff;
            byte[] i = new byte[mapWidth * mapRows];
            System.arraycopy(key, 4, i, 0, mapWidth * mapRows);

            layerB = new short[mapWidth][mapRows];
            tileMap = new short[mapWidth][20];
            bgTiles = new short[mapWidth][20];

            for (int q1 = 0; q1 < bgTiles.length; q1++) {
                for (int q2 = 0; q2 < bgTiles[0].length; q2++) {
                    bgTiles[q1][q2] = -1;

                }
            }
            tileOffset = 0;

            for (int y = 0; y < mapRows; y++) {
                for (int x = 0; x < mapWidth; x++) {
                    // The sheet is read row-major but stored column-major; the mask keeps each
                    // entry in 0..255.
                    layerB[x][y] = (short) (nextTileIndex(i[x + y * mapWidth]) & 255);
                }
            }

            // The chunk stream starts right after the tile bytes.
            scanChunks(key, 4 + mapWidth * mapRows);

            tileArray = null;
            sineArray = null;
            // Row cursor into tileMap; it starts at 1, so row 0 never receives a band.
            int block = 1;
            boolean takeBoss = false;

            // place up to four random 3-row blocks from the source sheet
            for (int k = 0; k < 4; k++) {
                // The first draw, and every draw after a band at 75 or above has been taken, uses
                // the bound 75; otherwise the bound is 85, so at most one band from index 75
                // upward is taken. Band r comes from sheet rows r*3 to r*3+2, so r = 84 reads rows
                // 252..254.
                int r = !takeBoss && k != 0 ? randomBelow(85) : randomBelow(75);
                if (r >= 75) {
                    takeBoss = true;
                }

                // A random gap goes before each band, and 3 rows are added after it. From block 1
                // with a gap of 2 the band fills rows 3..5 and the cursor moves to 6.
                block += randomBelow(3);
                // A band starting at 16 ends at row 18, which is the last start that fits in 20
                // rows; bands that would start later are skipped.
                if (block < 17) {
                    for (int ty = 0; ty < 3; ty++) {
                        for (int tx = 0; tx < tileMap.length; tx++) {
                            tileMap[tx][block + ty] = layerB[tx][r * 3 + ty];

                            if (tileMap[tx][ty] != 0) {
                                tileOffset++;
                            }
                        }
                    }
                    block += 3;
                }
            }

            // Later code such as paintGame sizes its buffer from mapRows, so it must now describe
            // the generated grid rather than the sheet.
            mapRows = 20;
            placeTileUnits(tileMap, bgTiles, 0);
            for (int layerIndex = 0; layerIndex < units.length; layerIndex++) {
                if ((units[layerIndex] != null) && (units[layerIndex].kinds[0] == 20)) {
                    units[layerIndex].frames[0] = specialSprites[randomBelow(specialSprites.length)];
                }
            }

        } catch (Exception e) {
            tileMap = null;
        }
    }


    /**
     * Builds a level from resource 80, which is stored as 6-row bands split into two 3-row halves,
     * and resource 81, which holds 3-row pieces. The two halves and one piece are stacked into
     * tileMap.
     */
    private static void loadLevelAlt() {
        specialSprites = (new int[]{2, 3, 6, 16, 17, 18, 22, 23, 24, 28, 4, 5, 29, 30, 31, 27, 12, 4, 5, 29, 30, 31, 27, 12, 4,
                5, 29, 30, 31, 27, 12
        });
        try {
            tileArray = null;
            sineArray = null;

            fadeLevel = 0;
            selectedRow = 0;
            byte[] key = loadResource2(80);
            mapWidth = key[0] & 0xff;
            mapRows = key[1] & 0xff;

            tileMap = new short[mapWidth][20];
            bgTiles = new short[mapWidth][20];

            for (int ex = 0; ex < bgTiles.length; ex++) {
                for (int ey = 0; ey < bgTiles[0].length; ey++) {
                    bgTiles[ex][ey] = -1;

                }
            }
            tileOffset = 0;

            // Assuming a spread of 0 or 2 here, the top half starts at row 8 or 6; in both cases
            // the lower half, at startRow + gap + 6, lands on rows 14..16.
            int gap = 2 * randomBelow(2);
            int startRow = 8 - gap;
            // Rounded down to a multiple of 6 so that the read begins at the top half of a band.
            int row = randomBelow(mapRows / 6) * 6;

            for (int y = 0; y < 3; y++) {
                for (int x = 0; x < tileMap.length; x++) {
                    tileMap[x][startRow + y] = readTileAt(key, 4, x, row + y, tileMap.length);
                    tileMap[x][startRow + gap + 6 + y] = readTileAt(key, 4, x, 3 + row + y, tileMap.length);

                    if (tileMap[x][y] != 0) {
                        tileOffset += 2;
                    }
                }
            }

            byte[] pieces = loadResource2(81);

            // With a gap of 2 the piece fills rows 10..12, leaving one blank row above and below
            // it (top half 6..8, lower half 14..16); with a gap of 0 it fills 11..13 and all three
            // parts touch.
            startRow += 3 + gap / 2;
            row = randomBelow(mapRows / 3) * 3;

            for (int y = 0; y < 3; y++) {
                for (int x = 0; x < tileMap.length; x++) {
                    tileMap[x][startRow + y] = readTileAt(pieces, 4, x, row + y, tileMap.length);

                    if (tileMap[x][y] != 0) {
                        tileOffset++;
                    }
                }
            }

            mapRows = 20;
            placeTileUnits(tileMap, bgTiles, 0);
            for (int jx = 0; jx < units.length; jx++) {
                if ((units[jx] != null) && (units[jx].kinds[0] == 20)) {
                    units[jx].frames[0] = specialSprites[randomBelow(specialSprites.length)];
                }
            }

        } catch (Exception e) {
            tileMap = null;
        }
    }

    /**
     * Walks tagged records from off to the end of the buffer: tag 1 skips three bytes, and tag 32
     * is decoded by readRegion, which returns the next offset.
     */
    private static void scanChunks(byte buffer[], int off) {
        for (int i = buffer.length; off < i; ) {
            switch (buffer[off]) {
                case 1: // '\001'
                    off += 3;
                    break;

                case 32: // ' '
                    off = readRegion(buffer, off);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Skips 7 bytes, then reads five little-endian unsigned 16-bit values into a new dataIds
     * array. It returns the offset just past them, 17 bytes after the start; for example bytes
     * 0x34, 0x12 give 0x1234.
     */
    private static int readRegion(byte buffer[], int off) {
        off += 7;
        dataIds = new int[5];
        dataIds[0] = (buffer[off++] & 0xff) + ((buffer[off++] & 0xff) << 8);
        dataIds[1] = (buffer[off++] & 0xff) + ((buffer[off++] & 0xff) << 8);
        dataIds[2] = (buffer[off++] & 0xff) + ((buffer[off++] & 0xff) << 8);
        dataIds[3] = (buffer[off++] & 0xff) + ((buffer[off++] & 0xff) << 8);
        dataIds[4] = (buffer[off++] & 0xff) + ((buffer[off++] & 0xff) << 8);

        return off;
    }

    /**
     * Reads an x and y pair, converts it to fixed point in buttonIds with the added constants 5632
     * = 22<<8 and 6912 = 27<<8, which are the same 22,27 origin that paintEffects clips to, and
     * returns the offset after the 5 trailing bytes.
     */
    private static int readSpriteData(byte buffer[], int off) {
        int x;
        int y;

        off += 2;
        x = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        y = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);

        // stored as unsigned 16-bit, converted to signed
        if (x > 32768) {
            x -= 65536;
        }
        if (y > 32768) {
            y -= 65536;
        }

        off++;
        off++;
        off++;
        off++;
        off++;

        // The array and focusIndex are set up only on the first call; later calls keep appending
        // at focusIndex.
        if (buttonIds == null) {
            focusIndex = 0;
            buttonIds = new int[2];
        }
        buttonIds[focusIndex++] = 5632 + (x << 8);
        buttonIds[focusIndex++] = 6912 + (y << 8);

        return off;
    }

    /**
     * Replaces buttonIds with 11 values read from a 25-byte record: slots 0 and 1 are signed and
     * shifted into 8.8, slots 6 to 8 are shifted into 8.8 unsigned, and the rest are kept raw.
     */
    private static int readPieceData(byte buffer[], int off) {
        buttonIds = new int[11];

        off += 2;
        buttonIds[0] = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        if (buttonIds[0] > 32768) {
            buttonIds[0] -= 65536;
        }
        buttonIds[0] <<= 8;
        buttonIds[1] = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        if (buttonIds[1] > 32768) {
            buttonIds[1] -= 65536;
        }
        buttonIds[1] <<= 8;
        off = off + 1;
        buttonIds[2] = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        buttonIds[3] = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        buttonIds[4] = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        buttonIds[5] = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        buttonIds[6] = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        buttonIds[6] <<= 8;
        buttonIds[7] = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        buttonIds[7] <<= 8;
        buttonIds[8] = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        buttonIds[8] <<= 8;
        buttonIds[9] = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        buttonIds[10] = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);

        return off;
    }

    /**
     * Decodes a 25-byte record into an Effect of kind 12 in sprites2. Only ten are kept: records
     * beyond groupCount 10 are still consumed, so the returned offset stays correct, but they are
     * dropped.
     */
    private static int readSpriteEntry(byte buffer[], int off) {
        int x;
        int y;
        int type;
        int angle;
        int flags;
        int w;
        int h;
        int icon;
        int sc;
        int ox;
        int oy;

        off += 2;
        x = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        y = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        off++;

        type = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        angle = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        flags = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        w = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        h = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        icon = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        sc = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        ox = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        oy = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        // These fields count as negative from 256 upward, so 0xFFFF becomes -1, but 300 also
        // becomes -65236.
        if (sc >= 256) {
            sc -= 65536;
        }
        if (ox >= 256) {
            ox -= 65536;
        }
        if (oy >= 256) {
            oy -= 65536;
        }
        if (angle >= 256) {
            angle -= 65536;
        }

        if (groupCount < 10) {
            sprites2[groupCount] =
                    new Effect((byte) 12, 0, 0, new int[]{
                            type, x, y, angle, 1024, icon, w, h, flags, sc << 8, ox << 8, oy << 8
                    }, (short) 0);
            // For types 2 and 4, params[6] (first set to w) is replaced by the angle in units of
            // 4096 per turn; 90 degrees gives (90<<12)/360 = 1024.
            if ((sprites2[groupCount].params[0] == 2) || (sprites2[groupCount].params[0] == 4)) {
                if (angle != 0) {
                    sprites2[groupCount].params[6] = (angle << 12) / 360;
                }
            }
            groupCount++;

        }
        return off;
    }

    private static void fillGradient(int x, int y, int w, int h, int startColor, int endColor,
                                     Graphics g) {

        // colour channels are kept shifted left by 8 for fixed-point stepping
        int sr = (startColor & 0xff0000) >> 8;
        int sg = startColor & 0xff00;
        int sb = (startColor & 0xff) << 8;

        int dr = (((endColor & 0xff0000) >> 8) - sr) / h;
        int dg = ((endColor & 0xff00) - sg) / h;
        int db = (((endColor & 0xff) << 8) - sb) / h;

        int ty = y;
        for (int fy = 0; fy < h; fy++) {
            // Puts each channel back from its scaled form into 0xRRGGBB; each line spans x to x+w
            // inclusive.
            g.setColor((sr & 0xff00) << 8 | sg & 0xff00 | sb >> 8);
            g.drawLine(x, ty, x + w, ty);
            sr += dr;
            sg += dg;
            sb += db;
            ty++;
        }
    }

    /**
     * While paused, creates the off-screen image on first use, 7 pixels per cell plus 2 rows, and
     * refreshes the unit counts each frame. Otherwise the counts are redrawn only when
     * needsRepaint is set. Sprites and backgroundImage are drawn last on every call.
     */
    private static void paintGame(Graphics g) {
        if (isPaused) {
            if (backImage == null) {
                backImage =
                        Image.createImage(
                                mapWidth * 7, mapRows * 7 + 2);

                // These stay -1 if units is null, since updateCounts then changes nothing.
                activeUnitCount = -1;
                unitCount = -1;

                tileOffset = 0;
                backBuffer = backImage.getGraphics();
                backBuffer.setClip(0, 0, mapWidth * 7, mapRows * 7 + 2);
                backBuffer.drawImage(backgroundImage, -22, -7, 0);
            }
            updateCounts(true);
            needsRepaint = false;
            // When busy is set, pause mode ends after this one frame.
            if (busy) {
                isPaused = false;
            }
        } else {
            if (needsRepaint) {
                Sprite.paint(gfx);
                updateCounts(false);
                needsRepaint = false;
            }
        }
        Sprite.paint(g);
        g.drawImage(backgroundImage, 0, 20, 0);
    }

    /**
     * Counts the non-null units among the first actorCount2 slots and, of those, the ones marked
     * active; with syncTotal set, tileOffset is overwritten with the total.
     */
    private static void updateCounts(boolean syncTotal) {
        if (units != null) {
            activeUnitCount = 0;
            unitCount = 0;
            for (int i = 0; i < actorCount2; i++) {
                if (units[i] != null) {
                    if (units[i].active) {
                        activeUnitCount++;
                    }
                    unitCount++;
                }
            }
            if (syncTotal) {
                tileOffset = unitCount;
            }
        }
    }

    /**
     * Updates the first bossPhase particles. An expired one is replaced by the last live entry and
     * the count drops; i is stepped back so the moved entry is updated this frame too. Draw order
     * is not kept.
     */
    private static void updateParticles() {
        for (int i = 0; i < bossPhase; i++) {
            if (particles[i] == null) {
                continue;
            }
            particles[i].update();
            if (particles[i].lifetime == 0) {
                bossPhase--;

                particles[i] = particles[bossPhase];
                particles[bossPhase] = null;

                i--;

            }
        }

    }

    /**
     * Expects no nulls among the first bossPhase slots, which the swap-removal in updateParticles
     * keeps true.
     */
    private static void paintParticles(Graphics g) {
        for (int i = 0; i < bossPhase; i++) {
            particles[i].paint(g);
        }
    }

    /**
     * Appends a popup of kind 1 holding speed and direction, unless 170 are already live. Effect
     * 58 always passes; any other effect is refused only while comboTimer is negative and, when
     * accepted, resets comboTimer to 0.
     */
    public static void addPopup(short effectId, int speed, int direction, int x, int y) {
        if (blockCount >= 170) {
            return;
        }
        if (effectId != 58) {
            if (comboTimer < 0) {
                return;
            }
            comboTimer = 0;
        }

        Effect e =
                new Effect((byte) 1, x, y, new int[]{
                        speed, direction, 0
                }, effectId);
        blocks[blockCount] = e;

        blockCount++;
    }

    /**
     * Updates particles first, then popups, with the same swap-removal as updateParticles.
     */
    private static void updatePopups() {
        updateParticles();
        comboTimer++;

        for (int i = 0; i < blockCount; i++) {
            if (blocks[i] == null) {
                continue;
            }
            blocks[i].update();
            if (blocks[i].lifetime == 0) {
                blockCount--;

                blocks[i] = blocks[blockCount];
                blocks[blockCount] = null;

                i--;

            }
        }
    }

    private static void paintPopups(Graphics g) {
        // Particles are drawn before popups, so popups appear on top.
        paintParticles(g);
        for (int i = 0; i < blockCount; i++) {
            blocks[i].paint(g);
        }

        if (blocks[169] != null) {
            blocks[169].paint(g);
        }
        // Sets the clip to 0,20 with size 208x166 for whatever is drawn next.
        g.setClip(0, 20, 208, 166);
    }

    public static void addEffect(int typeId) {
        addSpecialEffect(typeId, 0);
    }


    /**
     * Spawns a shot of kind 4 at player 0 and marks that player as firing with direction -3. No
     * more than 20 can be live. Type 2 is further limited to maxSpeed2 per burstCount, and only
     * when no other shot is live; all other types play a sound.
     */
    public static void addSpecialEffect(int typeId, int oy) {
        if (eventCount >= 20) {
            return;
        }
        if (typeId == 2) {
            if (burstCount >= maxSpeed2) {
                return;
            }
            if (eventCount > 0) {
                return;
            }
            burstCount++;
        }
        if (typeId != 2) {
            Sound.play(-2, 1);
        }
        lastInputTime = System.currentTimeMillis();
        // Each call with oy at most 1 flips inputLocked, so successive type 0 shots alternate
        // sides.
        if (oy <= 1) {
            inputLocked = !inputLocked;
        }

        int x = 0;
        // For posX = 100<<8 and width 20, a locked shot starts at (100+10-5)<<8 = 105<<8 and an
        // unlocked one at 95<<8; types other than 0, 1 and 2 keep x at 0.
        if (typeId == 0) {
            if (inputLocked) {
                x = ((players[0].posX >> 8) + (players[0].width() >> 1) - 5) << 8;
            } else {
                x = ((players[0].posX >> 8) - (players[0].width() >> 1) + 5) << 8;
            }
        } else if (typeId == 1) {
            x = players[0].posX;
        } else if (typeId == 2) {
            x = players[0].posX;
        }
        int y = players[0].posY;
        players[0].firing = true;
        players[0].direction = -3;
        if (typeId == 0) {
            // 2560 is 10<<8, so type 0 shots start 10 pixels above the player.
            y -= 2560;
        }

        Effect e =
                new Effect((byte) 4, x, y + oy, new int[]{
                        typeId
                }, (short) -1);
        events[eventCount++] = e;
    }

    /**
     * Advances every shot and drops those whose lifetime reaches 0, using the same swap-removal as
     * the other lists.
     */
    private static void updateEffects() {

        for (int i = 0; i < eventCount; i++) {
            events[i].advance();
            if (events[i].lifetime == 0) {
                eventCount--;

                events[i] = events[eventCount];
                events[eventCount] = null;

                i--;
            }
        }
    }

    private static void paintEffects(Graphics g) {
        // The clip keeps shots inside the 162x163 area at 22,27.
        g.setClip(22, 27, 162, 163);
        for (int i = 0; i < eventCount; i++) {
            events[i].draw(g);
        }

    }

    /**
     * Leaves events null, so it must be given a new array before addSpecialEffect or updateEffects
     * runs again.
     */
    private static void clearEffects() {
        for (int i = 0; i < eventCount; i++) {
            events[i] = null;
        }

        events = null;
        eventCount = 0;

    }

    private static int dropGift(int type, int x, int y, boolean claimed) {
        return dropGiftAt(type, x, y, 0, 0, claimed);
    }

    /**
     * Returns -1 when the drop is refused. Otherwise it returns the type actually spawned (type 1
     * may become 8); types 34 to 50 pass every check but create nothing and return 0. Types 51 and
     * up only drop in gameMode 9, and types below 51 need activeCount of at least 2.
     */
    public static int dropGiftAt(int type, int x, int y, int ox, int oy, boolean claimed) {
        if (type == 0) {
            return -1;
        }
        if ((activeCount < 2) && (type < 51)) {
            return -1;
        }
        if ((type >= 51) && (gameMode != 9)) {
            return -1;
        }
        // Four slots per group of seven levels, two levels per slot: level2 10 gives 4 + 3/2 = 5,
        // and 49 gives 28, which is folded back to 16.
        int gift = level2 / 7 * 4 + (level2 - level2 / 7 * 7) / 2;
        if (gift >= 28) {
            gift -= 12;
        }
        System.out.println(new StringBuffer().append("myGift: ").append(gift).toString());

        if ((type > 51) && clearedFlags[gift]) {
            return -1;
        }
        if ((type == 51) && unlocked[level2]) {
            return -1;
        }

        int t = 0;
        boolean flag = false;
        if (claimed) {
            flag = true;
        }
        // Type 1 turns into 8 once ammo2 plus the type 1 gifts already falling reach 99.
        if (type == 1) {
            int m = ammo2;
            for (int j = 0; j < enemyTotal; j++) {
                if (enemies[j].params[0] == 1) {
                    m++;
                }
            }
            if (m >= 99) {
                type = 8;
            }
        }

        Effect e = null;
        // Only gifts up to type 33 use the pixel offsets, count toward coins and use frame 18;
        // types 51 and up ignore the offsets and use frame 19.
        if (type <= 33) {
            x = x + (ox << 8);
            y = y + (oy << 8);
            t = type;
            e =
                    new Effect((byte) 2, x, y, new int[]{
                            t, flag ? 1 : 0
                    }, (short) 18);
            enemies[enemyTotal++] = e;
            coins++;
        } else if (type >= 51) {
            t = type;
            e =
                    new Effect((byte) 2, x, y, new int[]{
                            t, flag ? 1 : 0
                    }, (short) 19);
            enemies[enemyTotal++] = e;
        }

        return t;
    }

    /**
     * Moves every gift. Those with params[9] at 0 travel upward: they are removed above 27 -
     * params[6] pixels or collected by player 2. The rest fall: they are removed past 262 -
     * params[6] or collected by player 0. A player whose flags has bit 32 set collects nothing.
     */
    private static void updateGifts() {
        for (int i = 0; i < enemyTotal; i++) {
            enemies[i].move();
            if (enemies[i].params[9] == 0) {
                if ((enemies[i].y >> 8) < 27 - enemies[i].params[6]) {
                    enemyTotal--;

                    enemies[i] = enemies[enemyTotal];
                    enemies[enemyTotal] = null;

                    i--;
                } else if ((players[2] != null) && ((players[2].flags & 32) == 0)
                        && (enemies[i].collidesWith(players[2]))) {
                    // i is stepped back as after a removal, so collectGift has to take slot i out
                    // of the list.
                    collectGift(i, players[2]);

                    i--;

                }
            } else {
                if ((enemies[i].y >> 8) > 190 - enemies[i].params[6] + 72) {
                    enemyTotal--;

                    enemies[i] = enemies[enemyTotal];
                    enemies[enemyTotal] = null;

                    i--;

                } else if (((players[0].flags & 32) == 0)
                        && (enemies[i].collidesWith(players[0]))
                        && (enemies[i].y < 52224)) {
                    collectGift(i, players[0]);

                    i--;

                }
            }
        }
    }
}
