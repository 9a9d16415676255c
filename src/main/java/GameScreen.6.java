import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends FullCanvas implements Runnable {
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static int frameCount2;
    public static byte extraSpacing;
    public static int selectedIndex = -1;
    public static int hoverIndex = -1;
    public static int menuState = 0;
    public static int level;
    public static String[] messages;
    public static int cameraX;
    public static int bombCount;
    public static boolean firstFrame = true;
    /**
     * Indexed by player[0][9]; halves of these are shifted by 8 into coordinate units.
     */
    public static int[] barWidths = {16, 19, 23, 28, 34, 38};
    public static int stage;
    public static Object[] player;
    public static Object[][] resources;
    public static Object[][] particles;
    public static int particleCount2;
    public static boolean paused = false;
    public static boolean active = true;
    /**
     * loadLevel resets it to this value.
     */
    public static long timeLeft = 180000L;
    public static long startMs;
    public static byte bounceCount;
    public static byte flashTimer;
    public static int animFrame;
    public static int[][] palette = {{3182832, 53488, 15790320, 53488, 3182832},
            {9870080, 13686786, 16776960, 13686786, 9870080}, {6767616, 11367168, 16755203, 11367168, 6767616},
            {7602176, 12387075, 16711680, 12387075, 7602176}};
    public static int distance;
    public static int keyState;
    public static int flashTimer2;
    public static int bonusCount2;
    public static int[] resourceOffsets;
    public static short[] frameBuffer;
    public static short[] collisionMap;
    public static int redrawFlags;
    public static int[] backgroundColors;
    public static int busy;
    public static boolean[] activeFlags;
    public static boolean isHidden;
    public static short[][] mapTiles;
    public static short[][] layerTiles;
    public static short[][] tileIndexMap;
    public static short[][] tileGrid;
    public static byte[] tileTypes;
    public static Object[][] actors;
    public static int actorCount;
    public static boolean firstSpriteCall;
    public static int cursorX2;
    public static int activeCount;
    public static int mapWidth;
    public static int mapHeight;
    public static int combo;
    public static int[] spawnTable;
    public static Object[] activeSprite;
    public static int breakX;
    public static boolean blockBroken;
    public static int breakY;
    public static boolean mapDirty;
    public static Object[][] effects;
    public static Object[][] balloons;
    public static Object[][] bulletSprites;
    public static String[] levelNames;
    public static int bossHealth;
    public static int messageDelay;
    public static int ammo;
    public static Object[][] particleSprites;
    public static int currentScreen;
    public static int[][] bounds;
    public static int[] keyCodesG;
    public static int[] activeFrames;
    public static int menuCursor;

    /**
     * Clears input and counters before the screen switch, so the early returns leave them cleared
     * too. On screens 3, 24 and 29 a special menu sets menuCursor to 2 and stops there; screen 14
     * moves to screen 24.
     */
    public static void pauseGame() {
        isHidden = true;
        stopSound();
        distance = 0;
        keyState = 0;
        flashTimer2 = 0;
        bonusCount2 = 0;
        switch (currentScreen) {
            case 3:
            case 24:
            case 29:
                if (isSpecialMenu(activeFrames)) {
                    menuCursor = 2;
                    return;
                }
                break;
            case 14:
                if (currentScreen != 14) {
                    return;
                }
                stopSound();
                setMenu(keyCodesG);
                setScreen(24);
                break;
            default:
                break;
        }
    }

    public final void hideNotify() {
        Thread.yield();
        // Leaving the display pauses the game; pauseGame sets isHidden.
        pauseGame();
    }

    public final void showNotify() {
        Thread.yield();
        // isHidden stays set from pauseGame until here.
        isHidden = false;
        redrawFlags = 6204;
    }

    /**
     * Sound stops before the save.
     */
    public static void restartGame() {
        stopSound();
        saveGame();
    }

    /**
     * Moves every free sprite, bounces it off the player and the floor, and removes those that
     * leave the bottom. Held sprites are only kept within the bar.
     */
    private static void updateSprites() {
        for (int i = 0; i < particleCount2; i++) {
            if (!((boolean[]) particles[i][2])[3]) {
                updateSprite(particles[i]);
                findMatch(particles[i]);
                ((boolean[]) particles[i][2])[0] |= ((int[]) particles[i][0])[1]
                        + ((int[]) particles[i][0])[5] > ((int[]) player[0])[1];
                if (player != null && spritesOverlap(particles[i], player)) {
                    if (((int[]) particles[i][0])[1] - ((int[]) particles[i][0])[5] > ((int[]) player[0])[1]) {
                        if (!((boolean[]) particles[i][2])[0] && ((int[]) particles[i][0])[3] > 0) {
                            ((boolean[]) particles[i][2])[0] = true;
                            ((int[]) particles[i][0])[2] = -((int[]) particles[i][0])[2];
                        }
                    } else {
                        ((boolean[]) particles[i][2])[0] = false;
                        // The bounce scales with the offset from the player's centre. An offset of
                        // 512 with [9] = 3 and player width [4] = 1024 gives 512 * 2 * 3 / 1024 =
                        // 3.
                        tryBounceSprite(particles[i], player,
                                (((int[]) particles[i][0])[0] - ((int[]) player[0])[0]) * 2
                                        * ((int[]) particles[i][0])[9]
                                        / ((int[]) player[0])[4], true);
                    }
                }
                // Floor bounces happen only while bounceCount is positive and only for sprites
                // whose kind byte isn't 1. The sprite is set back so its bottom sits at 28928;
                // with [5] = 512, y becomes 28416.
                if (bounceCount > 0 && ((int[]) particles[i][0])[3] > 0
                        && ((byte[]) particles[i][3])[0] != 1
                        && ((int[]) particles[i][0])[1] + ((int[]) particles[i][0])[5] > 28928) {
                    ((int[]) particles[i][0])[3] = -((int[]) particles[i][0])[3];
                    ((int[]) particles[i][0])[1] = 28928 - ((int[]) particles[i][0])[5];
                    // Counts of 4 and above never run down; lower counts lose one per bounce.
                    if (bounceCount < 4) {
                        bounceCount--;
                    }
                    ((int[]) particles[i][0])[10] = 1007;
                }
                // fell off the bottom of the screen
                if (((int[]) particles[i][0])[1] - ((int[]) particles[i][0])[5] > 32768) {
                    // Swap-remove: the last sprite fills slot i, and i steps back so that sprite
                    // is still processed in this pass. Removing the last sprite ends the pass,
                    // costing 1000 when activeCount is positive.
                    particleCount2--;
                    if (particleCount2 <= 0) {
                        particleCount2 = 0;
                        if (activeCount > 0) {
                            subtractMoney(1000L);
                            return;
                        }
                        return;
                    }
                    particles[i] = particles[particleCount2];
                    particles[particleCount2] = null;
                    i--;
                }
            } else {
                // a held sprite stays within the player's bar
                int left = ((int[]) player[0])[0] - (barWidths[((int[]) player[0])[9]] / 2 << 8);
                int right = ((int[]) player[0])[0] + (barWidths[((int[]) player[0])[9]] / 2 << 8);
                if (left > ((int[]) particles[i][0])[0]) {
                    ((int[]) particles[i][0])[0] = left;
                }
                if (right < ((int[]) particles[i][0])[0]) {
                    ((int[]) particles[i][0])[0] = right;
                }
            }
        }
    }

    /**
     * For a kind 2 actor whose [19] isn't positive, hits every distinct actor touching its
     * rectangle with 20 damage and cause 2. Tile cells hold actor indices, or -1 when empty.
     * Returns 1 when it scanned and -1 otherwise.
     */
    private static int activateNeighbours(int index, short[][] tiles) {
        if (((int[]) actors[index][4])[0] == 2) {
            if (((int[]) actors[index][0])[19] > 0) {
                return -1;
            }
            ((int[]) actors[index][0])[19] = 0;
            int startRow = ((int[]) actors[index][0])[5];
            int startCol = ((int[]) actors[index][0])[6];
            int rowSpan = ((int[]) actors[index][0])[7];
            int colSpan = ((int[]) actors[index][0])[8];
            // Remembers up to 20 distinct neighbours so one touching several cells is hit once.
            // Once all 20 are filled, further ids aren't recorded.
            int[] found = new int[20];
            for (int k = 0; k < found.length; k++) {
                found[k] = -1;
            }
            // The side columns run from one before to one past the rectangle, so they include the
            // corners. The rows below cover only the inner columns.
            for (int row = startRow - 1; row <= startRow + rowSpan; row++) {
                if (row >= 0 && row < tiles.length) {
                    if (startCol - 1 >= 0 && startCol - 1 < tiles[0].length
                            && tiles[row][startCol - 1] > -1) {
                        short tile = tiles[row][startCol - 1];
                        int seen = 0;
                        for (int k = 0; k < found.length; k++) {
                            if (tile == found[k]) {
                                seen = 1;
                            }
                        }
                        if (seen == 0) {
                            for (int k = 0; k < found.length; k++) {
                                if (found[k] == -1) {
                                    found[k] = tile;
                                    break;
                                }
                            }
                            damageSprite(tile, true, null, 20, 2);
                        }
                    }
                    if (startCol + colSpan >= 0 && startCol + colSpan < tiles[0].length
                            && tiles[row][startCol + colSpan] > -1) {
                        short tile = tiles[row][startCol + colSpan];
                        int seen = 0;
                        for (int k = 0; k < found.length; k++) {
                            if (tile == found[k]) {
                                seen = 1;
                            }
                        }
                        if (seen == 0) {
                            for (int k = 0; k < found.length; k++) {
                                if (found[k] == -1) {
                                    found[k] = tile;
                                    break;
                                }
                            }
                            damageSprite(tile, true, null, 20, 2);
                        }
                    }
                }
            }
            for (int col = startCol; col < startCol + colSpan; col++) {
                if (col >= 0 && col < tiles[0].length) {
                    if (startRow - 1 >= 0 && startRow - 1 < tiles.length
                            && tiles[startRow - 1][col] > -1) {
                        short tile = tiles[startRow - 1][col];
                        int seen = 0;
                        for (int k = 0; k < found.length; k++) {
                            if (tile == found[k]) {
                                seen = 1;
                            }
                        }
                        if (seen == 0) {
                            for (int k = 0; k < found.length; k++) {
                                if (found[k] == -1) {
                                    found[k] = tile;
                                    break;
                                }
                            }
                            damageSprite(tile, true, null, 20, 2);
                        }
                    }
                    if (startRow + rowSpan >= 0 && startRow + rowSpan < tiles.length
                            && tiles[startRow + rowSpan][col] > -1) {
                        short tile = tiles[startRow + rowSpan][col];
                        int seen = 0;
                        for (int k = 0; k < found.length; k++) {
                            if (tile == found[k]) {
                                seen = 1;
                            }
                        }
                        if (seen == 0) {
                            for (int k = 0; k < found.length; k++) {
                                if (found[k] == -1) {
                                    found[k] = tile;
                                    break;
                                }
                            }
                            damageSprite(tile, true, null, 20, 2);
                        }
                    }
                }
            }
            return 1;
        }
        return -1;
    }

    /**
     * Applies a hit to actor index. A damage of -1 means 10, or the attacker's step interval when
     * there is an attacker.
     */
    private static int damageSprite(int index, boolean mapDamage, Object[] attacker,
                                    int damage, int cause) {
        int result = 0;
        if (index >= 0) {
            // Money is added for every hit on a valid index, including the hits rejected below
            // with 5.
            addMoney(300L);
            short[][] grid = tileGrid;
            if (((int[]) actors[index][0])[18] == 10 || ((int[]) actors[index][0])[18] == 11) {
                // The attacker's counter is stamped into [24] and advanced before the side check,
                // so a rejected hit still uses up a number.
                if (attacker != null) {
                    ((int[]) actors[index][0])[24] = ((int[]) attacker[0])[19];
                    ((int[]) attacker[0])[19]++;
                    // one-sided blocks ignore hits from the protected side
                    if (((int[]) actors[index][4])[0] == 15) {
                        // Cells convert to coordinates as cell * 1024, plus 3840 on the [1] axis
                        // or 1792 on the [0] axis. With [6] = 2 and [8] = 3, kind 15 rejects
                        // attackers whose [1] is below 3840 + 5 * 1024 = 8960.
                        if (((int[]) attacker[0])[1] - 0
                                < 3840 + (((int[]) actors[index][0])[6] + ((int[]) actors[index][0])[8]) * 1024) {
                            return 5;
                        }
                    } else if (((int[]) actors[index][4])[0] == 16) {
                        if (((int[]) attacker[0])[1] - 0 > 3840 + ((int[]) actors[index][0])[6] * 1024) {
                            return 5;
                        }
                    } else if (((int[]) actors[index][4])[0] == 17) {
                        if (((int[]) attacker[0])[0] - 0
                                < 1792 + (((int[]) actors[index][0])[5] + ((int[]) actors[index][0])[7]) * 1024) {
                            return 5;
                        }
                    } else if (((int[]) actors[index][4])[0] == 18
                            && ((int[]) attacker[0])[0] - 0 > 1792 + ((int[]) actors[index][0])[5] * 1024) {
                        return 5;
                    }
                } else if (cause == 1 && (((int[]) actors[index][4])[0] == 16
                        || ((int[]) actors[index][4])[0] == 17
                        || ((int[]) actors[index][4])[0] == 18)) {
                    return 5;
                }
                if (((int[]) actors[index][4])[0] == -1) {
                    spawnParticle(((int[]) actors[index][0])[5] * 1024 + 1792 + 0,
                            ((int[]) actors[index][0])[6] * 1024 + 3840 + 0);
                } else if (((int[]) actors[index][0])[19] < 0) {
                    if (((int[]) actors[index][4])[0] == 2) {
                        ((int[]) actors[index][0])[19] = 5;
                    } else {
                        ((int[]) actors[index][0])[19] = 1;
                    }
                }
            }
            if (damage == -1) {
                damage = 10;
                if (attacker != null) {
                    damage = getStepInterval(attacker);
                }
            }
            mapDirty = true;
            // Health [10] drops only when flag [1][1] is set. The rest of the method runs either
            // way.
            if (((boolean[]) actors[index][1])[1]) {
                ((int[]) actors[index][0])[10] -= damage;
            }
            if (((int[]) actors[index][0])[10] <= 0) {
                spawnParticle(((int[]) actors[index][0])[5] * 1024 + 1792 + 0,
                        ((int[]) actors[index][0])[6] * 1024 + 3840 + 0);
                if (((int[]) actors[index][4])[0] == 12) {
                    // Kind 12 clears its whole rectangle from tileGrid with no bounds check, so
                    // its span must lie inside the grid.
                    for (int row = 0; row < ((int[]) actors[index][0])[7]; row++) {
                        for (int col = 0; col < ((int[]) actors[index][0])[8]; col++) {
                            grid[((int[]) actors[index][0])[5] + row]
                                    [((int[]) actors[index][0])[6] + col] = -1;
                        }
                    }
                    if (layerTiles != null && layerTiles[0] != null) {
                        blockBroken = true;
                        breakX = 0;
                        breakY = 0;
                    }
                } else {
                    ((int[]) actors[index][0])[12] = 0;
                }
                if (((int[]) actors[index][0])[10] <= 0 && ((int[]) actors[index][0])[19] < 0) {
                    ((int[]) actors[index][0])[19] = 1;
                    if (attacker != null) {
                        ((int[]) actors[index][0])[24] = ((int[]) attacker[0])[19];
                        ((int[]) attacker[0])[19]++;
                    }
                }
            } else {
                tryTransform(actors[index]);
            }
            if (index >= 0 && actors[index] != null) {
                if (bounds[((int[]) actors[index][0])[4]][9] >= 0) {
                    // The byte casts wrap: if bounds[..][7] is 60, then 71 + 60 = 131 becomes
                    // -125.
                    actors[index][7] = createEffect((byte) 1, 0, 0,
                            new int[]{bounds[((int[]) actors[index][0])[4]][10], 0, 0},
                            (short) (byte) (71 + (byte) bounds[((int[]) actors[index][0])[4]][7]));
                    // Shift binds looser than addition, so this is (cell * 4 + 7) << 8; cell 3
                    // gives 19 << 8 = 4864. placeBlock below gets the same values unshifted.
                    setPosition((Object[]) actors[index][7],
                            ((int[]) actors[index][0])[5] * 4 + 7 << 8,
                            ((int[]) actors[index][0])[6] * 4 + 15 << 8);
                }
                placeBlock(actors[index], ((int[]) actors[index][0])[5] * 4 + 7,
                        ((int[]) actors[index][0])[6] * 4 + 15);
            }
            mapDirty = true;
            // Every call with a non-negative index returns 5, whether the hit was taken or
            // rejected. Only a negative index returns 0.
            result += 4;
            result++;
        }
        return result;
    }

    private static void loadLevel(int levelIndex) {
        firstSpriteCall = true;
        firstFrame = true;
        clearEffects();
        bounceCount = 0;
        flashTimer = 0;
        timeLeft = 180000L;
        // Index 95 and above leaves the current stage unchanged. Stages from 35 go through
        // enterStage instead of the level files.
        if (levelIndex < 90 || levelIndex >= 90 && levelIndex < 95) {
            stage = levelIndex;
        }
        if (stage >= 35) {
            enterStage();
        } else {
            activeCount = 1;
            collisionMap = null;
            actors = (Object[][]) null;
            actors = new Object[80][];
            actorCount = 0;
            mapTiles = (short[][]) null;
            tileGrid = (short[][]) null;
            try {
                combo = 0;
                loadResources("/l", false);
                tileTypes = readResource(0);
                for (int i = 0; i < tileTypes.length; i++) {
                    tileTypes[i] = (byte) (tileTypes[i] & 0xff);
                }
                byte[] indexData = readResource(80);
                // Width and height are signed bytes; above 127 they turn negative and the
                // allocation throws into the catch.
                byte indexWidth = indexData[0];
                byte indexHeight = indexData[1];
                tileIndexMap = new short[indexWidth][indexHeight];
                byte[] indexBytes = new byte[indexWidth * indexHeight];
                System.arraycopy(indexData, 4, indexBytes, 0, indexWidth * indexHeight);
                for (int row = 0; row < indexHeight; row++) {
                    for (int col = 0; col < indexWidth; col++) {
                        // Data is row-major with width first: with width 10, col 3 and row 2 read
                        // byte 23, stored at [col][row].
                        tileIndexMap[col][row] = (short) (wrapIncrement(indexBytes[col + row * indexWidth]) & 0xff);
                    }
                }
                // header: width, height, layer count, then the tile bytes from offset 4
                byte[] levelData = readResource(13 + levelIndex);
                mapWidth = levelData[0];
                mapHeight = levelData[1];
                combo = levelData[2];
                byte[] tileBytes = new byte[mapWidth * mapHeight];
                System.arraycopy(levelData, 4, tileBytes, 0, mapWidth * mapHeight);
                mapTiles = new short[mapWidth][mapHeight];
                tileGrid = new short[mapWidth][mapHeight];
                for (int col = 0; col < tileGrid.length; col++) {
                    for (int row = 0; row < tileGrid[0].length; row++) {
                        tileGrid[col][row] = -1;
                    }
                }
                // cursorX2 ends as the count of non-empty base tiles.
                cursorX2 = 0;
                for (int row = 0; row < mapHeight; row++) {
                    for (int col = 0; col < mapWidth; col++) {
                        mapTiles[col][row] = (short) (wrapIncrement(tileBytes[col + row * mapWidth]) & 0xff);
                        if (mapTiles[col][row] != 0) {
                            cursorX2++;
                        }
                    }
                }
                int dataLength = levelData.length;
                layerTiles = (short[][]) null;
                if (combo > 0) {
                    // Each extra layer is another width * height block; only the one right after
                    // the base layer is read.
                    int layerStart = 4 + mapWidth * mapHeight;
                    byte[] layerBytes = new byte[mapWidth * mapHeight];
                    System.arraycopy(levelData, layerStart, layerBytes, 0, mapWidth * mapHeight);
                    layerTiles = new short[mapWidth][mapHeight];
                    for (int row = 0; row < mapHeight; row++) {
                        for (int col = 0; col < mapWidth; col++) {
                            layerTiles[col][row] = (short) (wrapIncrement(layerBytes[col + row * mapWidth]) & 0xff);
                        }
                    }
                }
                copySprite(mapTiles, tileGrid, 0, -1);
                spawnTable = new int[100];
                int spawnCount = 0;
                // Entry records start after the four-byte header, the base layer, combo extra
                // layers and three more bytes. For a 20 by 15 map with one extra layer that is 4 +
                // 300 * 2 + 3 = 607.
                int entryStart = 4 + mapWidth * mapHeight * (combo + 1) + 3;
                if (entryStart < dataLength) {
                    byte[] entryBytes = new byte[dataLength - entryStart];
                    System.arraycopy(levelData, entryStart, entryBytes, 0, dataLength - entryStart);
                    int pos = 0;
                    while (pos < entryBytes.length) {
                        if (entryBytes[pos] != 20 && entryBytes[pos] != 21) {
                            if (entryBytes[pos] == 22) {
                                // A 22 record spans 21 bytes: nine before the two-byte value and
                                // ten after it.
                                pos += 2;
                                pos++;
                                pos++;
                                pos++;
                                pos++;
                                pos++;
                                pos++;
                                pos++;
                                int recordValue = (entryBytes[pos++] & 0xff) + ((entryBytes[pos++] & 0xff) << 8);
                                pos++;
                                pos++;
                                pos++;
                                pos++;
                                pos++;
                                pos++;
                                pos++;
                                pos++;
                                pos++;
                                pos++;
                                continue;
                            }
                            if (entryBytes[pos] == 1) {
                                // A type 1 record is skipped as three bytes.
                                pos += 3;
                            }
                            continue;
                        }
                        // records 20 and 21 place an item; 21 shifts the item id by 50
                        int bonus = 0;
                        if (entryBytes[pos] == 21) {
                            bonus = 1;
                        }
                        // A 20 or 21 record is ten bytes: the type and one skipped byte, x, y, one
                        // skipped byte, then the item id, with each pair little-endian.
                        pos += 2;
                        int rawX = (entryBytes[pos++] & 0xff) + ((entryBytes[pos++] & 0xff) << 8);
                        int rawY = (entryBytes[pos++] & 0xff) + ((entryBytes[pos++] & 0xff) << 8);
                        // Coordinates are little-endian 16-bit values turned signed here, and
                        // exactly 32768 stays positive. 65532 becomes -4, which divides to cell -1
                        // and is dropped. Raw -1 to -3 truncate toward zero to cell 0 and are
                        // kept.
                        if (rawX > 32768) {
                            rawX -= 65536;
                        }
                        if (rawY > 32768) {
                            rawY -= 65536;
                        }
                        int page = 0;
                        int col = rawX / 4;
                        int row = rawY / 4;
                        pos++;
                        int itemId = (entryBytes[pos++] & 0xff) + ((entryBytes[pos++] & 0xff) << 8) + 1 + bonus * 50;
                        if (row >= 0 && col >= 0) {
                            // Rows past the map height are queued in spawnTable as four ints:
                            // screen, column, row and item. The table holds 25 entries; a 26th
                            // throws into the catch below, which leaves mapTiles null.
                            if (row >= mapHeight) {
                                int screen = row / mapHeight;
                                int screenRow = row % mapHeight;
                                spawnTable[spawnCount * 4] = screen;
                                spawnTable[spawnCount * 4 + 1] = col;
                                spawnTable[spawnCount * 4 + 2] = screenRow;
                                spawnTable[spawnCount * 4 + 3] = itemId;
                                spawnCount++;
                                continue;
                            }
                            if (col >= mapWidth) {
                                page = col / mapWidth;
                                col %= mapWidth;
                            }
                            // Items attach only to an actor already in tileGrid, so tileGrid must
                            // be filled with -1 and stamped by copySprite before this loop. Only
                            // page 0 is used, and an item is dropped when all four of the actor's
                            // item slots are non-zero.
                            if (page == 0 && tileGrid[col][row] >= 0) {
                                for (int k = 0; k < 4; k++) {
                                    if (((int[]) actors[tileGrid[col][row]][3])[k] == 0) {
                                        ((int[]) actors[tileGrid[col][row]][3])[k] = itemId;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                computeSpeed();
            } catch (Exception ex) {
                // A null mapTiles is what a failed load leaves; the state reset after this block
                // still runs.
                mapTiles = (short[][]) null;
                ex.printStackTrace();
            }
            System.gc();
        }
        particles = new Object[7][];
        effects = new Object[50][];
        balloons = new Object[50][];
        bulletSprites = new Object[5][];
        particleSprites = new Object[100][];
        messages = new String[5];
        levelNames = new String[5];
        bossHealth = 0;
        messageDelay = 0;
        ammo = 0;
        paused = false;
        active = true;
        player = allocateSpriteData();
        // The first sprite starts held, with flag [3] set, at the player's x and at y 27776.
        particles[particleCount2] = createSprite(((int[]) player[0])[0], 27776,
                computeSpeedOrPalette() / 3, computeSpeedOrPalette(), (byte) 0);
        ((boolean[]) particles[particleCount2][2])[3] = true;
        particleCount2++;
        flashTimer2 = 0;
        keyState = 0;
        System.gc();
    }

    private static void drawTiles(Graphics graphics, int lowNibble, int highNibble,
                                  int px, int py, int w, int h, int tx, int ty) {
        // The type byte to match puts the high nibble above the low one: 7 and 5 give 0x75. Only
        // low values 0 to 15 keep that layout.
        byte key = (byte) ((byte) ((byte) highNibble << 4) ^ (byte) lowNibble);
        if (tx < 0 || ty < 0) {
            // A negative tx or ty means search; the last matching cell in scan order wins. No
            // match leaves tx negative, and nothing is drawn.
            for (int i = 0; i < tileIndexMap.length; i++) {
                for (int k = 0; k < tileIndexMap[0].length; k++) {
                    if ((tileIndexMap[i][k] & 0xff) > 0
                            && (tileTypes[(tileIndexMap[i][k] & 0xff) - 1] & 255)
                            == (key & 255)) {
                        tx = i;
                        ty = k;
                    }
                }
            }
        }
        if (tx >= 0) {
            // Kinds 7 to 10 with a low nibble under 5 draw two source cells side by side, 4 apart.
            if (highNibble >= 7 && highNibble <= 10 && lowNibble < 5) {
                drawFrames(activeSprite, graphics,
                        tileIndexMap[tx][ty] - 1, px, py, 0);
                drawFrames(activeSprite, graphics,
                        tileIndexMap[tx + 1][ty] - 1, px + 4, py, 0);
            } else {
                // Otherwise nine-slice: edges use parts 0 and 2 of a 3 by 3 block, the interior
                // part 1. For w = 4, dx 0 to 3 picks 0, 1, 1, 2; w = 1 uses only 0. Cell entries
                // are 1-based with 0 empty, hence the -1.
                for (int dx = 0; dx < w; dx++) {
                    for (int dy = 0; dy < h; dy++) {
                        int rowPart;
                        if (dx == 0) {
                            rowPart = 0;
                        } else if (dx == w - 1) {
                            rowPart = 2;
                        } else {
                            rowPart = 1;
                        }
                        int colPart;
                        if (dy == 0) {
                            colPart = 0;
                        } else if (dy == h - 1) {
                            colPart = 2;
                        } else {
                            colPart = 1;
                        }
                        if (tileIndexMap[tx + rowPart][ty + colPart] > 0) {
                            copyPixels(activeSprite, frameBuffer,
                                    tileIndexMap[tx + rowPart][ty + colPart] - 1,
                                    px + dx * 4, py + dy * 4, 106, 103);
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts a new actor in the first free slot and stamps it into tiles. tileCode is 1-based into
     * tileTypes.
     */
    private static void addSprite(int type, int variant, int x, int y, int tileCode,
                                  short[][] tiles, int extra) {
        int found = 0;
        if (actors == null) {
            return;
        }
        int slot = 0;
        // If no slot is free, slot ends at actors.length.
        while (slot < actors.length) {
            if (actors[slot] == null) {
                break;
            }
            slot++;
        }
        int tableIndex;
        if ((tableIndex = findTileEntry(tileTypes[tileCode - 1] & 0xf,
                (tileTypes[tileCode - 1] & 0xff) >> 4)) >= 0) {
            actors[slot] = createActor(type, variant, x, y, tableIndex);
            ((int[]) actors[slot][0])[11] = slot;
            ((int[]) actors[slot][0])[20] = extra;
            // A negative extra is stored as 0.
            if (extra < 0) {
                ((int[]) actors[slot][0])[20] = 0;
            }
        }
        byte keyByte = tileTypes[tileCode - 1];
        // The source cell is the last tileIndexMap cell whose type equals this tile's; it is
        // stored in [0] and [1].
        for (int i = 0; i < tileIndexMap.length; i++) {
            for (int k = 0; k < tileIndexMap[0].length; k++) {
                if ((tileIndexMap[i][k] & 0xff) > 0
                        && (tileTypes[(tileIndexMap[i][k] & 0xff) - 1] & 255)
                        == (keyByte & 255)) {
                    ((int[]) actors[slot][0])[0] = i;
                    ((int[]) actors[slot][0])[1] = k;
                }
            }
        }
        stampTiles(actors[slot], tiles);
        // actorCount stays one past the highest slot used, and slots below it can be null.
        if (slot >= actorCount) {
            actorCount = slot + 1;
        }
    }
}
