/*
 * Builds and tears down stage data for a canvas game whose state lives entirely in static fields
 * that every method reads and writes. loadLevel clears those fields and reads the main map and its
 * background and foreground layers from the open data pack. It calls placeTileUnits to turn marked
 * tiles into units and record their ids in grids, attaches triggers from object records, and lays
 * out the members of each formation. The removal helpers undo this: removeUnit frees one unit, and
 * clearUnitsInRect and removeWaveGroup call it for a region or a formation. Tile bytes pass
 * through nextTileIndex, which shifts every raw value up by one so that raw 0xFF becomes 0.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static String version = "x.x.x";
    public static int state = 0;
    public static boolean paused = false;
    public static int menuSelection = 0;
    public static boolean soundEnabled = true;
    /**
     * Indexed by an item's trigger id minus 52 during loading; a true entry stops that item from
     * becoming the bonus item.
     */
    public static boolean[] collected;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static byte levelType;
    public static boolean keyPressed;
    public static boolean levelLoaded;
    public static int tickCount;
    public static Graphics screenGraphics;
    public static Image snapshotImage;
    public static Graphics snapshotGraphics;
    public static int score;
    public static int lives;
    /**
     * Allocated with four entries, and only when the map has foreground layers; otherwise it stays
     * null after the reset in loadLevel.
     */
    public static int[] layerOffsets;
    /**
     * One row of four ints per foreground layer, allocated together with layerVelocities.
     */
    public static int[][] layerPositions;
    public static int[][] layerVelocities;
    public static int shakeTimer;
    public static int enemiesLeft;
    /**
     * Indexed [x][y] with shifted tile values, where 0 means empty; set back to null if loading
     * the map throws.
     */
    public static short[][] tileMap;
    public static short[][][] bgLayers;
    public static short activeLayer;
    public static short[][][] fgLayers;
    /**
     * One unit-id grid per foreground layer, filled by placeTileUnits with -1 in cells that have
     * no unit.
     */
    public static short[][][] fgUnitIds;
    public static Formation[] sprites;
    public static int spriteCount;
    /**
     * Loaded once from resource 59 and kept across later levels.
     */
    public static short[][] iconMap;
    /**
     * Unit id covering each main-map cell, or -1; a unit that spans several cells has its id in
     * all of them.
     */
    public static short[][] bgTiles;
    /**
     * Per-tile flag byte: findTileType gets both nibbles, and a high nibble of 0x0E or 0x0F marks
     * where a scanned unit ends.
     */
    public static byte[] mobFlags;
    /**
     * Replaced by a fresh 1000-slot array on every load, so ids from an earlier stage never carry
     * over.
     */
    public static Unit[] units;
    public static int unitCount;
    public static int tileCount;
    public static int scrollStep;
    public static int bonusItem;
    public static int mapWidth;
    public static int mapHeight;
    public static int bgLayerCount;
    public static int fgLayerCount;
    /**
     * Four ints per entry (group, x, row, trigger id), so the 100-int array holds 25 entries.
     */
    public static int[] groupTriggers;
    /**
     * Up to ten formations for the current map; only the first groupCount slots are visited when
     * members are laid out.
     */
    public static Formation[] sprites2;
    public static int groupCount;
    public static boolean fullRedraw;
    public static int scrollOffset;
    public static int[] pathPoints;
    /**
     * Indexed by tile type; columns 6 and 7 hold a fixed extent along the first and second grid
     * index, where 0 means the extent is found by scanning.
     */
    public static int[][] bgGrid;
    public static int[][] paths;

    /** Removes every unit referenced by the background tiles inside the given rectangle. */
    private static void clearUnitsInRect(final int startX, final int startY, final int endX, final int endY) {
        // The ranges are half-open, and x indexes the first dimension of bgTiles.
        for (int x = startX; x < endX; x++) {
            for (int y = startY; y < endY; y++) {
                // A negative entry means no unit covers the cell.
                if (bgTiles[x][y] >= 0) {
                    // Mode 0 makes removeUnit rescan all of bgTiles, so every cell of a multi-cell
                    // unit is cleared, not only the one found here.
                    removeUnit(bgTiles[x][y], 0);
                }
            }
        }
    }

    /** Removes all units belonging to the given formation and drops the formation itself. */
    private static void removeWaveGroup(final int group) {
        // The slot is cleared only when the formation has a unitIds array; a formation without one
        // stays in place.
        if (sprites2[group] != null && sprites2[group].unitIds != null) {
            for (int i = 0; i < sprites2[group].unitIds.length; i++) {
                if (sprites2[group].unitIds[i] >= 0) {
                    // Mode -1 skips the bgTiles scan, because formation members are tracked
                    // through unitIds rather than the map grid.
                    removeUnit(sprites2[group].unitIds[i], -1);
                }
            }
            sprites2[group] = null;
        }
    }

    private static void removeUnit(final int id, final int mode) {
        // The id is checked first so that a negative or already-freed id only takes the grid
        // branch below.
        if (id >= 0 && units[id] != null) {
            // The unit releases its own resources before its frame and flag references are dropped
            // and its slot emptied.
            units[id].release(null);
            units[id].frames = null;
            units[id].flags = null;
            units[id] = null;
        }
        // The grid scan runs even when the slot was already empty, so stale ids in bgTiles are
        // still cleared.
        if (mode == 0) {
            for (int row = 0; row < bgTiles.length; row++) {
                for (int col = 0; col < bgTiles[0].length; col++) {
                    if (bgTiles[row][col] == id) {
                        bgTiles[row][col] = -1;
                    }
                }
            }
        }
    }

    /**
     * Walks the tile map and spawns a unit for every tile with a known type. Units without a
     * fixed size extend until a marker tile (upper nibble 0x0E ends the rows, 0x0F the columns).
     */
    private static void placeTileUnits(final short[][] tiles, final short[][] out, final int groupId) {
        // The outer loop runs over the second index and the inner over the first, so units are
        // spawned one second-index line at a time.
        for (int col = 0; col < tiles[0].length; col++) {
            for (int row = 0; row < tiles.length; row++) {
                int tileIdx;
                int tileType;
                // A tile's low byte minus one indexes mobFlags; a tile of 0 gives -1 and is
                // skipped, and a negative result from findTileType also means no unit.
                if ((tileIdx = (tiles[row][col] & 0xFF) - 1) >= 0
                        && (tileType = findTileType(mobFlags[tileIdx] & 0x0F, (mobFlags[tileIdx] & 0xFF) >> 4)) >= 0) {
                    int endRow;
                    int endCol;
                    // With no fixed extent on either axis, both ends are found by scanning for
                    // marker tiles.
                    if (bgGrid[tileType][6] == 0 && bgGrid[tileType][7] == 0) {
                        // Walks forward along the first index, passing empty cells, until a tile
                        // with high nibble 0x0E; e.g. start 2 and marker at 5 give endRow 5, so
                        // the span of 4 includes the marker cell.
                        for (endRow = row; endRow < tiles.length &&
                                (tiles[endRow][col] <= 0 || (mobFlags[tiles[endRow][col] - 1] & 0xFF) >> 4 != 0x0E); endRow++) {
                        }
                        // Same scan along the second index, stopping at a tile whose high nibble
                        // is 0x0F.
                        for (endCol = col; endCol < tiles[0].length &&
                                (tiles[row][endCol] <= 0 || (mobFlags[tiles[row][endCol] - 1] & 0xFF) >> 4 != 0x0F); endCol++) {
                        }
                    } else if (bgGrid[tileType][6] == 0) {
                        // A fixed extent on the second axis is taken as one cell here, while the
                        // first axis is scanned.
                        endCol = col;
                        for (endRow = row; endRow < tiles.length &&
                                (tiles[endRow][col] <= 0 || (mobFlags[tiles[endRow][col] - 1] & 0xFF) >> 4 != 0x0E); endRow++) {
                        }
                    } else if (bgGrid[tileType][7] == 0) {
                        endRow = row;
                        for (endCol = col; endCol < tiles[0].length &&
                                (tiles[row][endCol] <= 0 || (mobFlags[tiles[row][endCol] - 1] & 0xFF) >> 4 != 0x0F); endCol++) {
                        }
                    } else {
                        // A fixed extent ends size minus one past the start, so the span passed
                        // below equals the size again; e.g. size 3 from 4 gives end 6 and span 3.
                        endRow = row + bgGrid[tileType][6] - 1;
                        endCol = col + bgGrid[tileType][7] - 1;
                    }
                    // Passes the start cell, both spans, the raw tile low byte, the grid that
                    // receives the ids and the group id, which is 0 for the main map, layer+1 for
                    // foreground layers and negative for formations.
                    spawnActor(row, col, endRow - row + 1, endCol - col + 1,
                            tiles[row][col] & 0xFF, out, groupId);
                }
            }
        }
    }

    /**
     * Resets the stage state and loads the map, its layers, units, triggers, paths and
     * formations for the given map index.
     */
    private static void loadLevel(final int mapIndex) {
        bonusItem = 0;
        pathPoints = null;
        sprites2 = null;
        groupCount = 0;
        scrollStep = 1;
        // An existing snapshot is drawn onto screenGraphics at (22, 7) inside a 208 by 184 clip
        // before its reference is dropped.
        if (snapshotImage != null) {
            screenGraphics.setClip(0, 0, 208, 184);
            screenGraphics.drawImage(snapshotImage, 22, 7, 0);
        }
        snapshotImage = null;
        snapshotGraphics = null;
        fullRedraw = true;
        scrollOffset = 0;
        units = null;
        units = new Unit[1000];
        unitCount = 0;
        tileMap = null;
        bgTiles = null;
        fgLayers = null;
        fgUnitIds = null;
        layerOffsets = null;
        layerPositions = null;
        layerVelocities = null;
        sprites = new Formation[30];
        spriteCount = 0;
        // Every loadData call below reads from this pack until closePack further down.
        openPack("/l", false);
        if (mobFlags == null || iconMap == null) {
            mobFlags = loadData(0);
            for (int n = 0; n < mobFlags.length; n++) {
                mobFlags[n] = (byte) (mobFlags[n] & 0xff);
            }
            byte[] data;
            // Resource 59 starts with width and height bytes, and its cells begin at offset 4.
            byte width = (data = loadData(59))[0];
            byte height = data[1];
            iconMap = new short[width][height];
            byte[] cells = new byte[width * height];
            System.arraycopy(data, 4, cells, 0, width * height);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Cells are stored row by row (x + y * width) but kept as [x][y].
                    iconMap[x][y] = (short) (nextTileIndex(cells[x + y * width]) & 0xff);
                }
            }
        }
        // Type 0 or 5 loads the menu stage, 2 the arena stage, and 1, 3, 4, 6 or 8 the scripted
        // stage; any other type reads map resource 2 + mapIndex below.
        if (levelType != 0 && levelType != 5) {
            if (levelType == 2) {
                loadArenaStage();
            } else if (levelType != 3 && levelType != 8 && levelType != 1 && levelType != 4 && levelType != 6) {
                try {
                    bgLayerCount = 0;
                    fgLayerCount = 0;
                    byte[] data;
                    // Header bytes give width, height, background layer count and foreground layer
                    // count, and the base map cells follow from offset 4.
                    mapWidth = (data = loadData(2 + mapIndex))[0];
                    mapHeight = data[1];
                    bgLayerCount = data[2];
                    fgLayerCount = data[3];
                    byte[] cells = new byte[mapWidth * mapHeight];
                    System.arraycopy(data, 4, cells, 0, mapWidth * mapHeight);
                    tileMap = new short[mapWidth][mapHeight];
                    bgTiles = new short[mapWidth][mapHeight];
                    // Every cell starts with no unit, so placeTileUnits only has to write the
                    // cells it covers.
                    for (int x = 0; x < bgTiles.length; x++) {
                        for (int y = 0; y < bgTiles[0].length; y++) {
                            bgTiles[x][y] = -1;
                        }
                    }
                    tileCount = 0;
                    for (int y = 0; y < mapHeight; y++) {
                        for (int x = 0; x < mapWidth; x++) {
                            tileMap[x][y] = (short) (nextTileIndex(cells[x + y * mapWidth]) & 0xff);
                            // tileCount counts the cells that hold a tile after shifting.
                            if (tileMap[x][y] != 0) {
                                tileCount++;
                            }
                        }
                    }
                    int length = data.length;
                    bgLayers = null;
                    fgLayers = null;
                    activeLayer = -1;
                    if (bgLayerCount > 0) {
                        bgLayers = new short[bgLayerCount][][];
                    }
                    if (fgLayerCount > 0) {
                        fgLayers = new short[fgLayerCount][][];
                    }
                    for (int layer = 0; layer < bgLayerCount + fgLayerCount; layer++) {
                        // Layers follow the base map one block each, background layers first; e.g.
                        // a 10 by 8 map puts layer 0 at 84 and layer 1 at 164.
                        int offset = 4 + mapWidth * mapHeight * (layer + 1);
                        byte[] layerCells = new byte[mapWidth * mapHeight];
                        System.arraycopy(data, offset, layerCells, 0, mapWidth * mapHeight);
                        if (layer < bgLayerCount) {
                            bgLayers[layer] = new short[mapWidth][mapHeight];
                        } else {
                            fgLayers[layer - bgLayerCount] = new short[mapWidth][mapHeight];
                        }
                        for (int y = 0; y < mapHeight; y++) {
                            for (int x = 0; x < mapWidth; x++) {
                                if (layer < bgLayerCount) {
                                    bgLayers[layer][x][y] = (short) (nextTileIndex(layerCells[x + y * mapWidth]) & 0xff);
                                } else {
                                    fgLayers[layer - bgLayerCount][x][y] = (short) (nextTileIndex(layerCells[x + y * mapWidth]) & 0xff);
                                }
                            }
                        }
                    }
                    // Main-map units use group 0, and their ids go into bgTiles.
                    placeTileUnits(tileMap, bgTiles, 0);
                    groupTriggers = new int[100];
                    // Foreground unit grids and scroll arrays exist only when there are foreground
                    // layers, which code reading them has to allow for.
                    if (fgLayerCount > 0) {
                        fgUnitIds = new short[fgLayerCount][][];
                        layerOffsets = new int[4];
                        layerPositions = new int[fgLayerCount][4];
                        layerVelocities = new int[fgLayerCount][4];
                        for (int layer = 0; layer < fgLayerCount; layer++) {
                            fgUnitIds[layer] = new short[mapWidth][mapHeight];
                            for (int x = 0; x < mapWidth; x++) {
                                for (int y = 0; y < mapHeight; y++) {
                                    fgUnitIds[layer][x][y] = -1;
                                }
                            }
                            // Foreground layer k spawns its units with group k + 1 into its own id
                            // grid.
                            placeTileUnits(fgLayers[layer], fgUnitIds[layer], layer + 1);
                        }
                    }
                    int triggerCount = 0;
                    sprites2 = new Formation[10];
                    int pathCount = 0;
                    // paths gets one slot per foreground layer; with none, it keeps the array it
                    // held before.
                    if (fgLayers != null && fgLayers.length > 0) {
                        paths = new int[fgLayers.length][];
                    }
                    int objectStart;
                    // Object records start 3 bytes after the last layer; e.g. a 10 by 8 map with
                    // one background and one foreground layer gives 4 + 80 * 3 + 3 = 247.
                    if ((objectStart = 4 + mapWidth * mapHeight * (bgLayerCount + fgLayerCount + 1) + 3) < length) {
                        byte[] objects = new byte[length - objectStart];
                        System.arraycopy(data, objectStart, objects, 0, length - objectStart);
                        int pos = 0;
                        // Object records: 20/21 triggers and items, 30/22/31 parsed elsewhere, 8 paths, 1 skipped
                        while (pos < objects.length) {
                            if (objects[pos] != 20 && objects[pos] != 21) {
                                if (objects[pos] == 30) {
                                    // Each delegated parser returns the position just after its
                                    // record.
                                    pos = parseGroupRecord(objects, pos);
                                    continue;
                                }
                                if (objects[pos] == 22) {
                                    pos = parseEffectRecord(objects, pos);
                                    continue;
                                }
                                if (objects[pos] == 31) {
                                    pos = parsePathRecord(objects, pos);
                                    continue;
                                }
                                if (objects[pos] == 8) {
                                    pos++;
                                    // A path record holds a count byte and then that many
                                    // little-endian 16-bit values, which the short cast
                                    // sign-extends.
                                    int valueCount = objects[pos++] & 0xff;
                                    paths[pathCount] = new int[valueCount + 3];
                                    for (int n = 0; n < valueCount; n++) {
                                        paths[pathCount][n] = (short) ((objects[pos++] & 0xff) + ((objects[pos++] & 0xff) << 8));
                                    }
                                    // Entries 13 and 14 hold values 3 and 4 shifted left by 8
                                    // bits; e.g. 5 becomes 1280.
                                    paths[pathCount][13] = paths[pathCount][3] << 8;
                                    paths[pathCount][14] = paths[pathCount][4] << 8;
                                    pathCount++;
                                    continue;
                                }
                                if (objects[pos] == 1) {
                                    pos += 3;
                                }
                                continue;
                            }
                            // Trigger and item records share one layout: two leading bytes
                            // skipped, 16-bit x and y, one byte skipped, then a 16-bit id.
                            int isItem = 0;
                            if (objects[pos] == 21) {
                                isItem = 1;
                            }
                            pos += 2;
                            int posX = (objects[pos++] & 0xff) + ((objects[pos++] & 0xff) << 8);
                            int posY = (objects[pos++] & 0xff) + ((objects[pos++] & 0xff) << 8);
                            // Values above 32768 are taken as negative; e.g. 65530 becomes -6,
                            // while 32768 itself stays positive.
                            if (posX > 32768) {
                                posX -= 65536;
                            }
                            if (posY > 32768) {
                                posY -= 65536;
                            }
                            int layer = 0;
                            // Integer division truncates toward zero, so small negatives such as
                            // -6 give tile 0.
                            int tileX = posX / 7;
                            int tileY = posY / 7;
                            pos++;
                            // Ids are shifted by one, so 0 stays the empty trigger slot, and items
                            // add 50; e.g. raw item id 3 becomes 54.
                            int triggerId = (objects[pos++] & 0xff) + ((objects[pos++] & 0xff) << 8) + 1 + isItem * 50;
                            if (isItem == 1 && triggerId > 51) {
                                // Item id 54 checks collected[2]; if not collected it becomes
                                // bonusItem 3, and the last such item wins, while a collected one
                                // gets id 0, which fills no slot.
                                if (!collected[triggerId - 51 - 1]) {
                                    bonusItem = triggerId - 51;
                                } else {
                                    triggerId = 0;
                                }
                            }
                            if (tileY >= 0 && tileX >= 0) {
                                // A y beyond the map picks a formation; e.g. with mapHeight 20,
                                // tileY 45 gives group 2 and row 5, kept in groupTriggers rather
                                // than on a unit.
                                if (tileY >= mapHeight) {
                                    int group = tileY / mapHeight;
                                    int row = tileY % mapHeight;
                                    groupTriggers[triggerCount * 4] = group;
                                    groupTriggers[triggerCount * 4 + 1] = tileX;
                                    groupTriggers[triggerCount * 4 + 2] = row;
                                    groupTriggers[triggerCount * 4 + 3] = triggerId;
                                    triggerCount++;
                                    continue;
                                }
                                // An x beyond the map picks a foreground layer; e.g. width 30 and
                                // tileX 65 give layer 2, column 5 and grid fgUnitIds[1].
                                if (tileX >= mapWidth) {
                                    layer = tileX / mapWidth;
                                    tileX %= mapWidth;
                                }
                                // The trigger goes into the first of the unit's four zero slots;
                                // once all four are full, further triggers for that unit are
                                // ignored.
                                if (layer == 0) {
                                    if (bgTiles[tileX][tileY] >= 0) {
                                        for (int slot = 0; slot < 4; slot++) {
                                            if (units[bgTiles[tileX][tileY]].triggers[slot] == 0) {
                                                units[bgTiles[tileX][tileY]].triggers[slot] = triggerId;
                                                break;
                                            }
                                        }
                                    }
                                    continue;
                                }
                                if (fgUnitIds != null && fgUnitIds[layer - 1] != null && fgUnitIds[layer - 1][tileX][tileY] >= 0) {
                                    for (int slot = 0; slot < 4; slot++) {
                                        if (units[fgUnitIds[layer - 1][tileX][tileY]].triggers[slot] == 0) {
                                            units[fgUnitIds[layer - 1][tileX][tileY]].triggers[slot] = triggerId;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // All map units already exist, so each formation's units are spawned from this
                    // first empty slot onward.
                    int firstFree = 0;
                    for (int n = 0; n < units.length; n++) {
                        if (units[n] == null) {
                            firstFree = n;
                            break;
                        }
                    }
                    for (int group = 0; group < groupCount; group++) {
                        if (sprites2[group] != null) {
                            byte[] groupData;
                            // Each formation reads its own resource 60 + params[8]; here width and
                            // height are read as unsigned bytes.
                            int groupWidth = (groupData = loadData(60 + sprites2[group].params[8]))[0] & 0xff;
                            int groupHeight = groupData[1] & 0xff;
                            short[][] groupTiles = new short[groupWidth][groupHeight];
                            short[][] groupUnitIds = new short[groupWidth][groupHeight];
                            byte[] groupCells = new byte[groupWidth * groupHeight];
                            System.arraycopy(groupData, 4, groupCells, 0, groupWidth * groupHeight);
                            for (int y = 0; y < groupHeight; y++) {
                                for (int x = 0; x < groupWidth; x++) {
                                    groupTiles[x][y] = (short) (nextTileIndex(groupCells[x + y * groupWidth]) & 0xff);
                                }
                            }
                            // Formation g spawns with group -(g + 1), so formation 0 uses -1.
                            placeTileUnits(groupTiles, groupUnitIds, -(group + 1));
                            int groupLength = groupData.length;
                            int groupObjectStart;
                            if ((groupObjectStart = 4 + groupWidth * groupHeight) < groupLength) {
                                byte[] groupObjects = new byte[groupLength - groupObjectStart];
                                System.arraycopy(groupData, groupObjectStart, groupObjects, 0, groupLength - groupObjectStart);
                                int pos = 0;
                                while (pos < groupObjects.length) {
                                    // Formation data is only searched for trigger records; the
                                    // coordinates index this formation's own id grid.
                                    if (groupObjects[pos] != 20 && groupObjects[pos] != 21) {
                                        if (groupObjects[pos] == 1) {
                                            pos += 3;
                                        }
                                        continue;
                                    }
                                    int isItem = 0;
                                    if (groupObjects[pos] == 21) {
                                        isItem = 1;
                                    }
                                    pos += 2;
                                    int posX = (groupObjects[pos++] & 0xff) + ((groupObjects[pos++] & 0xff) << 8);
                                    int posY = (groupObjects[pos++] & 0xff) + ((groupObjects[pos++] & 0xff) << 8);
                                    if (posX > 32768) {
                                        posX -= 65536;
                                    }
                                    if (posY > 32768) {
                                        posY -= 65536;
                                    }
                                    int tileX = posX / 7;
                                    int tileY = posY / 7;
                                    pos++;
                                    int triggerId = (groupObjects[pos++] & 0xff) + ((groupObjects[pos++] & 0xff) << 8) + 1 + isItem * 50;
                                    if (tileY >= 0 && tileX >= 0 && groupUnitIds[tileX][tileY] >= 0) {
                                        for (int slot = 0; slot < 4; slot++) {
                                            if (units[groupUnitIds[tileX][tileY]].triggers[slot] == 0) {
                                                units[groupUnitIds[tileX][tileY]].triggers[slot] = triggerId;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // member counts the units examined up to the limit, placed counts the
                            // ones kept, and offset adds up their heights or widths for stacking.
                            int member = 0;
                            int placed = 0;
                            int offset = 0;
                            for (int u = firstFree; u < units.length; u++) {
                                if (units[u] != null) {
                                    // params[9] is the member limit; every later unit up to the
                                    // end of the array is discarded, lowering enemiesLeft by 1 for
                                    // category up to 10, by 1 or 2 by size for 11 to 40, and not
                                    // for type 14.
                                    if (member >= sprites2[group].params[9]) {
                                        if (units[u].type != 14) {
                                            if (units[u].category <= 10) {
                                                enemiesLeft--;
                                            } else if (units[u].category <= 40) {
                                                if (units[u].width == 1 && units[u].height == 1) {
                                                    enemiesLeft--;
                                                } else {
                                                    enemiesLeft -= 2;
                                                }
                                            }
                                        }
                                        units[u] = null;
                                    } else if (sprites2[group].params[0] == 0) {
                                        if (units[u].type != 14) {
                                            units[u].x = sprites2[group].params[1] - (units[u].width * 1792 >> 1);
                                            if (sprites2[group].params[12] >= 0) {
                                                units[u].y = sprites2[group].params[2] + offset * 1792;
                                            } else {
                                                units[u].y = sprites2[group].params[2] - offset * 1792;
                                            }
                                            // Adds a further step of params[12] per array slot
                                            // past firstFree.
                                            units[u].y += (u - firstFree) * sprites2[group].params[12];
                                            sprites2[group].unitIds[member] = u;
                                        }
                                        // Type 14 members still advance offset before they are
                                        // removed, so they leave a gap in the column.
                                        offset += units[u].height;
                                        if (units[u].type == 14) {
                                            units[u] = null;
                                            sprites2[group].unitIds[member] = -1;
                                        }
                                        if (units[u] != null) {
                                            placed++;
                                        }
                                        member++;
                                    } else if (sprites2[group].params[0] == 1) {
                                        if (units[u].type != 14) {
                                            units[u].x = sprites2[group].params[1] + offset * 1792;
                                            units[u].y = sprites2[group].params[2] + member * sprites2[group].params[12]
                                                    - (units[u].height * 1792 >> 1);
                                            sprites2[group].unitIds[member] = u;
                                        }
                                        offset += units[u].width;
                                        if (units[u].type == 14) {
                                            units[u] = null;
                                            sprites2[group].unitIds[member] = -1;
                                        }
                                        if (units[u] != null) {
                                            placed++;
                                        }
                                        member++;
                                    } else if (sprites2[group].params[0] == 2 || sprites2[group].params[0] == 4) {
                                        // Members are spread evenly around a circle
                                        if (units[u].type != 14) {
                                            // 4096 is divided by the member count before
                                            // multiplying; e.g. 8 members give steps of 512, so
                                            // member 3 gets 1536.
                                            units[u].angle = 4096 / sprites2[group].params[9] * member;
                                            units[u].radius = sprites2[group].params[12];
                                            // Shifting right by 12 divides the product by 4096; y
                                            // subtracts the sine term, and both axes are centred
                                            // on the unit's size.
                                            units[u].x = sprites2[group].params[1] + (cos(units[u].angle) * units[u].radius >> 12)
                                                    - (units[u].width * 1792 >> 1);
                                            units[u].y = sprites2[group].params[2] - (sin(units[u].angle) * units[u].radius >> 12)
                                                    - (units[u].height * 1792 >> 1);
                                            sprites2[group].unitIds[member] = u;
                                        } else {
                                            sprites2[group].unitIds[member] = -1;
                                            units[u] = null;
                                        }
                                        if (units[u] != null) {
                                            placed++;
                                        }
                                        member++;
                                    }
                                }
                            }
                            // The next formation's units are searched for starting after the units
                            // kept for this one.
                            firstFree += placed;
                        }
                    }
                } catch (Exception ex) {
                    // Any failure leaves tileMap null, while other fields may already be partly
                    // filled.
                    tileMap = null;
                }
            } else {
                loadScriptedStage();
            }
        } else {
            loadMenuStage();
        }
        closePack();
        // Bonus images come from a separate pack; ids above 16 drop by 12, e.g. 18 becomes 6 and
        // loads images 28 and 15.
        if (bonusItem > 0) {
            openPack("/sm", true);
            if (bonusItem > 16) {
                bonusItem -= 12;
            }
            loadItemImages(23 + bonusItem - 1, 10 + bonusItem - 1);
            closePack();
        }
        System.gc();
    }

    /**
     * Adds one with byte wraparound; callers mask with 0xff, so raw -1 gives 0 and raw 0 gives 1.
     */
    private static byte nextTileIndex(final byte value) {
        if (value == 255) {
            return 0;
        }
        return (byte) (value + 1);
    }

    /**
     * Reads row by row like the loaders; + binds before &, so the result is (cell + 1) & 0xFF,
     * e.g. -1 gives 0 and 4 gives 5.
     */
    private static short readTileAt(final byte[] data, final int base, final int x, final int y, final int width) {
        final byte cell = data[base + x + y * width];
        if (cell == 255) {
            return 0;
        }
        return (short) (cell + 1 & 0xFF);
    }

}
