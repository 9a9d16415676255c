/*
 * Holds the running game's state in static fields that every method here reads and writes, with no
 * instance ever needed. updateActor applies one hit to a slot in units, settles damage and
 * destruction, spawns markers and gift drops, and fires trigger groups through checkTriggers.
 * startLevel clears per-level state and reallocates the actor and effect pools around loadLevel.
 * updateLoad swaps a map layer in over many calls, with animTick as the phase and layoutVersion as
 * the column or row cursor. spawnActor, findTileType and findTileCode turn packed tile codes from
 * mobFlags into units, and drawTileBlock paints a unit from a 3x3 template in collisionMap.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static String version = "x.x.x";
    public static boolean running = true;
    public static int pendingOffset = 0;
    /**
     * Mixed hex and decimal, but the values rise steadily: 18, 24, 30, 34, 38, 42.
     */
    public static int levelThresholds[] = {0x12, 0x18, 0x1e, 34, 38, 42};
    public static int coins;
    public static byte difficulty;
    public static boolean clearedFlags[];
    public static boolean levelDone[];
    public static boolean busy;
    public static int shakeX;
    public static int shakeY;
    public static int selected;
    public static int level2;
    public static Player players[];
    public static int coins2;
    public static boolean bossActive;
    public static long lastTick;
    public static Actor bullets[];
    public static Actor actors[];
    public static int bulletCount;
    public static int actorCount3;
    public static byte gameMode;
    public static boolean hasSavedScore;
    public static long bestDistance;
    public static long cash;
    public static boolean gameOver2;
    public static boolean flagBool;
    public static long timeLimit;
    public static boolean paused2;
    public static int layoutH;
    public static byte extraFlag;
    public static byte aiMode;
    public static byte blinkCounter;
    public static byte actionFlag;
    public static int keyMask;
    public static int comboTimer2;
    public static int keyState;
    public static int cameraY;
    public static Image backImage;
    public static Graphics bufferGraphics;
    public static int mapWidth;
    public static int mapRows;
    public static int boostLevel;
    public static int lastIndex;
    public static int levelCounter;
    public static int cursorX;
    public static int animFrame;
    public static int extraB;
    public static int enemyCount;
    public static int borderLeft;
    /**
     * Indexed [layer][x][y]; the low byte of a cell is a 1-based index into mobFlags, and 0 means
     * empty. updateLoad nulls each layer after loading it, and nulls the whole array once every
     * layer is gone.
     */
    public static short mapLayers[][][];
    public static short activeLayer;
    public static short decorLayers[][][];
    public static Effect effects[];
    public static int actorCount;
    /**
     * Template cells hold 1-based frame numbers for background2. A template is found by matching
     * the mobFlags code of its entries.
     */
    public static short collisionMap[][];
    /**
     * Indexed [x][y]. A cell value of zero or more is read as an index into units.
     */
    public static short bgTiles[][];
    /**
     * Each byte packs a type code in the low nibble and a modifier in the high nibble. Tile codes
     * elsewhere are 1-based indexes into this array.
     */
    public static byte mobFlags[];
    /**
     * A null slot is free. actorCount2 is kept one past the highest slot spawnActor has used, and
     * the scans in checkTriggers stop there.
     */
    public static Unit units[];
    public static int actorCount2;
    public static boolean animating;
    public static boolean bossMode;
    public static int beatCounter;
    public static int extraLives;
    public static int animDir;
    public static int bossPhase2;
    public static int bufferCols;
    public static int bufferRows;
    /**
     * Flat records of four ints: layer number plus one, x, y, and the link value that updateLoad
     * copies into the unit at that cell.
     */
    public static int linkData[];
    public static Sprite background2;
    public static Effect sprites2[];
    public static int animTick;
    public static int layoutVersion;
    public static Image backgroundImage;
    public static boolean needsRepaint;
    public static boolean isPaused;
    public static int frameCounter2;
    public static Effect blocks[];
    public static Effect particles[];
    public static Effect events[];
    public static Effect enemies[];
    public static boolean showOverlay;
    public static Effect bubbles[];
    public static String bubbleTexts[];
    public static int labelX[];
    public static int labelY[];
    public static int labelW[];
    public static int labelH[];
    public static int labelColor[];
    public static int delayTimer;
    public static int messageTail;
    public static int menuState;
    public static Effect buttonPanels[];
    public static int comboCount3;
    public static byte startBonus;
    public static int finalTimer;
    public static boolean confirmed;
    public static int levelIndex;
    public static int bestHeight;
    /**
     * One row per unit type. Columns 1 and 2 match the mobFlags nibbles, and columns 6 and 7 give
     * a fixed width and height, with 0 meaning the size is found by scanning for edge markers.
     * Columns 8, 12 and 13 configure the hit indicator.
     */
    public static int bgGrid[][];
    /**
     * Row chosen by levelIndex. Columns 8 and 9 are marker images, and column 11 is added to
     * animDir.
     */
    public static int levelTable[][];
    /**
     * Row is layer minus one. Columns 13 and 14 are shifted right by 8 to give that layer's
     * whole-unit x and y offsets.
     */
    public static int actorData[][];

    /**
     * Applies one hit to units[targetIndex]. actor may be null for a hit that no actor caused. A
     * points value of -1 asks for the default damage, and type 1 changes both the default and
     * which props[0] values can be hit at all.
     */
    public static void updateActor(int targetIndex, Actor actor, int points, int type) {
        int xOffset = 0;
        int yOffset = 0;
        // Negative indexes and empty slots are ignored, so callers may pass a failed lookup
        // straight in.
        if(targetIndex < 0 || units[targetIndex] == null)
            return;
        if(actor != null) {
            // In gameMode 0 the owner is taken from the hitting actor before onHit runs.
            if(gameMode == 0) {
                units[targetIndex].ownerId = actor.playerId;
            }
            units[targetIndex].onHit(actor);
        }
        // Layer 0 has no offset. For a deeper layer, actorData[layer - 1][13] of 2560 gives an
        // xOffset of 10, which is shifted back to 2560 wherever a position is needed.
        if(units[targetIndex].layer > 0) {
            xOffset = actorData[units[targetIndex].layer - 1][13] >> 8;
            yOffset = actorData[units[targetIndex].layer - 1][14] >> 8;
        }
        switch(units[targetIndex].kind) {
        default:
            break;

        case 10: 
        case 11: 
            // For kinds 10 and 11, an actor's hit counts only if the actor's position, moved back
            // by the layer offset, lies inside the unit. When it does, the unit records the
            // actor's running hitCounter as its hitOrder.
            if(actor != null) {
                if(!units[targetIndex].containsPoint(actor.posX - (xOffset << 8), actor.posY - (yOffset << 8)))
                    return;
                units[targetIndex].hitOrder = actor.hitCounter;
                actor.hitCounter++;
            } else
            if(type == 1) {
                // A non-actor hit of type 1 never affects props[0] values 16 to 18; the method
                // returns before any damage or repaint.
                switch(units[targetIndex].props[0]) {
                case 16: 
                case 17: 
                case 18: 
                    return;
                }
            }
            // A props[0] of -1 always spawns the level's marker and then leaves the switch. Damage
            // is still applied below.
            if(units[targetIndex].props[0] == -1) {
                if(units[targetIndex].group >= 0) {
                    // Grouped units add tileX and tileY as they are, together with offsetX and
                    // offsetY, while ungrouped units scale by 1792 per tile. 1792 is 7 << 8, and
                    // 5632 and 6912 are 22 << 8 and 27 << 8.
                    spawnMarker(units[targetIndex].tileX + 5632 + (xOffset << 8) + units[targetIndex].offsetX, units[targetIndex].tileY + 6912 + (yOffset << 8) + units[targetIndex].offsetY, levelTable[levelIndex][8], targetIndex);
                    break;
                }
                spawnMarker(units[targetIndex].tileX * 1792 + 5632 + (xOffset << 8), units[targetIndex].tileY * 1792 + 6912 + (yOffset << 8), levelTable[levelIndex][8], targetIndex);
                break;
            }
            // A negative state means the unit is idle. props[0] 2 moves to state 5 with a marker;
            // a hit with no actor moves to state 1; an actor hit moves to state 0.
            if(units[targetIndex].state < 0) {
                if(units[targetIndex].props[0] == 2) {
                    units[targetIndex].state = 5;
                    spawnMarker(units[targetIndex].tileX * 1792 + 5632 + (xOffset << 8), units[targetIndex].tileY * 1792 + 6912 + (yOffset << 8), levelTable[levelIndex][8], targetIndex);
                    break;
                }
                if(actor == null) {
                    units[targetIndex].state = 1;
                    break;
                }
                units[targetIndex].state = 0;
            }
            break;
        }
        // Default damage: 10, raised to 20 for type 1 while comboCount3 is positive. An actor's
        // getDamage overrides both. Example: type 1, comboCount3 3, no actor gives 20.
        if(points == -1) {
            points = 10;
            if(type == 1 && comboCount3 > 0)
                points = 20;
            if(actor != null)
                points = actor.getDamage();
        }
        needsRepaint = true;
        // Keeps the health from before the hit, so a container that still holds items can be
        // restored below.
        int temp = units[targetIndex].health;
        int imageIndex = -1;
        // Only one effect applies. props[0] 19 marks the unit triggered and re-checks its group.
        // props[0] 22 only counts hits. Destructible units lose health, and kind 12 only sets its
        // hit flag.
        if(units[targetIndex].props[0] == 19) {
            units[targetIndex].triggered = true;
            checkTriggers(units[targetIndex].layer, units[targetIndex].group);
            units[targetIndex].activated = true;
        } else
        if(units[targetIndex].props[0] == 22) {
            units[targetIndex].hitCount++;
        } else {
            if(units[targetIndex].destructible) {
                units[targetIndex].health -= points;
                // A props[3] of 0 with fewer than two parts forces health to -1, so any damage at
                // all destroys it.
                if(units[targetIndex].props[3] == 0 && units[targetIndex].partCount() < 2)
                    units[targetIndex].health = -1;
            } else
            if(units[targetIndex].kind == 12)
                units[targetIndex].hit = true;
        }
        // Only kinds 0 to 7 choose a marker image and play the sound. Other kinds reaching zero
        // health spawn no marker here.
        if(units[targetIndex].health <= 0) {
            switch(units[targetIndex].kind) {
            default:
                break;

            case 0:
            case 1:
                imageIndex = levelTable[levelIndex][8];
                Sound.play(-2, 1);
                break;

            case 2:
            case 3:
                imageIndex = levelTable[levelIndex][9];
                Sound.play(-2, 1);
                break;

            case 4:
            case 5:
                imageIndex = levelTable[levelIndex][8];
                Sound.play(-2, 1);
                break;

            case 6:
            case 7:
                imageIndex = levelTable[levelIndex][8];
                Sound.play(-2, 1);
                break;
            }
            if(imageIndex >= 0)
                if(units[targetIndex].group >= 0)
                    spawnMarker(units[targetIndex].tileX + 5632 + (xOffset << 8) + units[targetIndex].offsetX, units[targetIndex].tileY + 6912 + (yOffset << 8) + units[targetIndex].offsetY, imageIndex, targetIndex);
                else
                    spawnMarker(units[targetIndex].tileX * 1792 + 5632 + (xOffset << 8), units[targetIndex].tileY * 1792 + 6912 + (yOffset << 8), imageIndex, targetIndex);
            // A props[0] 3 container gives out one item per destroying hit, but only while no live
            // indicator is showing. That live indicator throttles how fast items come out.
            if(units[targetIndex].props[0] == 3 && units[targetIndex].contents != null) {
                if(units[targetIndex].indicator == null || units[targetIndex].indicator.lifetime == 0) {
                    spawnMarker(units[targetIndex].tileX * 1792 + 5632 + (xOffset << 8), units[targetIndex].tileY * 1792 + 6912 + (yOffset << 8), levelTable[levelIndex][8], targetIndex);
                    int giftIndex = units[targetIndex].takeItem();
                    // Once emptied, the container is replaced by the tile whose code packs type 6
                    // with modifier 5, spawned on layer 0's grid or on its own decor layer.
                    if(units[targetIndex].itemsLeft <= 0) {
                        units[targetIndex].health = -1;
                        units[targetIndex].contents = null;
                        if(units[targetIndex].layer == 0)
                            spawnActor(units[targetIndex].tileX, units[targetIndex].tileY, units[targetIndex].tileW, units[targetIndex].tileH, findTileCode(6, 5), bgTiles, units[targetIndex].layer);
                        else
                            spawnActor(units[targetIndex].tileX, units[targetIndex].tileY, units[targetIndex].tileW, units[targetIndex].tileH, findTileCode(6, 5), decorLayers[units[targetIndex].layer - 1], units[targetIndex].layer);
                    }
                    // The gift lands at the unit's horizontal centre (896 is half of 1792) and one
                    // tile row below its top.
                    if(giftIndex > 0)
                        dropGiftAt(giftIndex, units[targetIndex].tileX * 1792 + 896 + 5632, (units[targetIndex].tileY + 1) * 1792 + 6912, xOffset, yOffset, true);
                }
                // While items remain, the pre-hit health and the idle state are restored, so the
                // container survives and can be hit again.
                if(units[targetIndex].itemsLeft > 0) {
                    units[targetIndex].health = temp;
                    units[targetIndex].state = -1;
                }
            }
            // A unit destroyed from idle moves to state 0. An actor hit also stamps hitOrder and
            // advances the actor's counter, as for kinds 10 and 11.
            if(units[targetIndex].health <= 0 && units[targetIndex].state < 0) {
                units[targetIndex].state = 0;
                if(actor != null) {
                    units[targetIndex].hitOrder = actor.hitCounter;
                    actor.hitCounter++;
                }
            }
        } else {
            units[targetIndex].onDamage();
        }
        // A new indicator is made only when the type enables one (column 12 is zero or more) and
        // any earlier indicator has run out. Lifetime 0 counts as finished.
        if(targetIndex >= 0 && units[targetIndex] != null && bgGrid[units[targetIndex].typeIndex][12] >= 0 && (units[targetIndex].indicator == null || units[targetIndex].indicator.lifetime == 0)) {
            units[targetIndex].indicator = new Effect((byte)1, 0, 0, new int[] {
                bgGrid[units[targetIndex].typeIndex][13], 0, 0
            }, (short)(byte)(69 + (byte)bgGrid[units[targetIndex].typeIndex][8]));
            // Shift binds looser than + here, so the x is (tileX * 7 + 22) << 8. Example: tileX 3
            // gives 43 << 8 = 11008, and tileY 0 gives 27 << 8 = 6912, the same base as the
            // markers.
            units[targetIndex].indicator.setPosition(units[targetIndex].tileX * 7 + 22 << 8, (units[targetIndex].tileY * 7 + 24 + 1) + 2 << 8);
        }
        needsRepaint = true;
    }

    /**
     * Fires switches together. When every props[0] 19 unit in the group, or on the layer when
     * there is no group, is either triggered or no longer idle, all of them are set to state 1. A
     * single untriggered idle switch blocks the whole set.
     */
    private static void checkTriggers(int layer, int groupIndex) {
        boolean flag = true;
        if(groupIndex >= 0) {
            // Group members come from sprites2[groupIndex].unitIds; negative entries are skipped.
            int unitIds[] = sprites2[groupIndex].unitIds;
            for(int k = 0; k < unitIds.length; k++) {
                if(unitIds[k] < 0)
                    continue;
                if(units[unitIds[k]].props[0] != 19 || units[unitIds[k]].triggered || units[unitIds[k]].state >= 0)
                    continue;
                flag = false;
                break;
            }
            if(flag) {
                for(int k = 0; k < unitIds.length; k++) {
                    if(unitIds[k] < 0)
                        continue;
                    if(units[unitIds[k]].props[0] == 19)
                        units[unitIds[k]].state = 1;
                }
            }
            return;
        }
        // With no group, only slots below actorCount2 on the same layer are checked.
        for(int k = 0; k < actorCount2; k++) {
            if(units[k] == null || units[k].layer != layer)
                continue;
            if(units[k].props[0] != 19 || units[k].triggered || units[k].state >= 0)
                continue;
            flag = false;
            break;
        }
        if(flag) {
            for(int k = 0; k < actorCount2; k++) {
                if(units[k] == null || units[k].layer != layer)
                    continue;
                if(units[k].props[0] == 19)
                    units[k].state = 1;
            }
        }
    }

    private static void startLevel(int levelNum) {
        busy = false;
        // Level 56 in modes 7, 9 and 10 is a special screen. It zeroes shake, enters screen coins2
        // and uses animDir 22 further down.
        if((gameMode == 9 || gameMode == 10 || gameMode == 7) && levelNum == 56) {
            busy = true;
            coins2 = 1;
        }
        // Mode 9 stores the previous level in level2 and saves before selected is overwritten
        // further down.
        if(gameMode == 9) {
            level2 = selected;
            saveGame();
        }
        resetSlots();
        cash = bestDistance;
        levelCounter = 0;
        animating = true;
        bossMode = false;
        beatCounter = 0;
        running = true;
        pendingOffset = 0;
        isPaused = true;
        frameCounter2 = 0;
        confirmed = true;
        showOverlay = false;
        resetLevelState();
        resetStats();
        aiMode = 0;
        actionFlag = 0;
        blinkCounter = 0;
        // Mode 3 past the first height adds 30000 to the remaining limit. Every other start resets
        // it to 180000.
        if(gameMode == 3 && bestHeight > 1)
            timeLimit += 0x7530L;
        else
            timeLimit = 0x2bf20L;
        paused2 = false;
        coins = 0;
        selected = levelNum;
        updateViewport();
        if(busy) {
            shakeX = 0;
            shakeY = 0;
        }
        // spawnActor appends into actors and stops at 10 entries, so the array and its count must
        // be fresh before loadLevel runs.
        actors = new Actor[10];
        actorCount3 = 0;
        loadLevel(levelNum);
        lastTick = 0L;
        // Fixed pool sizes; the label arrays and Effect.texts hold five slots to match bubbles and
        // buttonPanels.
        bullets = new Actor[32];
        blocks = new Effect[170];
        particles = new Effect[150];
        events = new Effect[50];
        enemies = new Effect[50];
        bubbles = new Effect[5];
        buttonPanels = new Effect[5];
        Effect.texts = new String[5];
        bubbleTexts = new String[5];
        labelX = new int[5];
        labelY = new int[5];
        labelW = new int[5];
        labelH = new int[5];
        labelColor = new int[5];
        delayTimer = 0;
        messageTail = 0;
        menuState = 7;
        gameOver2 = false;
        flagBool = true;
        finalTimer = -1;
        players[0] = new Player(false);
        extraFlag = 1;
        // Base value is 62 for modes 3 and 9, otherwise 1. It is then overridden to 336 for mode
        // 5, 182 for mode 2 and 118 for modes 0, 1 and 8, and copied into bossPhase2.
        boostLevel = gameMode != 9 && gameMode != 3 ? 1 : 62;
        System.out.println(" mode = " + gameMode + " " + 3);
        if(gameMode == 5) {
            initPlayer();
            boostLevel = 336;
        } else
        if(gameMode == 2) {
            initGroups();
            boostLevel = 182;
        } else
        if(gameMode == 0) {
            players[2] = new Player(false);
            players[2].posY = 7424;
            players[2].setState(1);
            boostLevel = 118;
        } else
        if(gameMode == 1 || gameMode == 8)
            boostLevel = 118;
        bossPhase2 = boostLevel;
        // Boss levels add two extra players placed at offsets of plus and minus 38400 from the
        // centre.
        if(bossActive) {
            players[3] = new Player(false);
            players[3].offsetX = 38400;
            players[3].posY = 7424;
            players[3].setState(1);
            players[1] = new Player(false);
            players[1].offsetX = -38400;
            players[1].setState(1);
        }
        // The player's actor goes in at bulletCount, which this method does not reset. It is then
        // counted, so later entries follow it.
        bullets[bulletCount] = new Actor(players[0].posX, 44416, actorSize() / 3, actorSize(), (byte)0);
        bullets[bulletCount].isPlayer = true;
        bullets[bulletCount].owner = players[0];
        // Mode 0 never gets a start bonus. Bonus 1, 2 and 3 pass 256, 2 and 1 to applyBonus.
        if(gameMode != 0)
            switch(startBonus) {
            case 1:
                bullets[bulletCount].applyBonus(256);
                break;

            case 2:
                bullets[bulletCount].applyBonus(2);
                break;

            case 3:
                bullets[bulletCount].applyBonus(1);
                break;
            }
        bullets[bulletCount].start();
        bulletCount++;
        cursorX = -1;
        animFrame = -1;
        keyState = 0;
        keyMask = 0;
        comboTimer2 = 0;
        lastIndex = -1;
        Sound.stop();
        if(busy) {
            enterScreen(coins2);
            animDir = 22;
        } else {
            animDir = 15 + levelTable[levelIndex][11];
        }
        // the cached background no longer matches the map size
        if(mapWidth != bufferCols || mapRows != bufferRows) {
            backImage = null;
            bufferGraphics = null;
        }
        // Repaints the cached backdrop into the buffer, shifted by the same 22 and 27 used in
        // world positions, clipped to 7 pixels per column and per row plus 2.
        if(backImage != null && backgroundImage != null && bufferGraphics != null) {
            bufferGraphics.setClip(0, 0, bufferCols * 7, bufferRows * 7 + 2);
            bufferGraphics.drawImage(backgroundImage, -22, -27, 0);
        }
        System.gc();
    }

    /**
     * b packs row into the high nibble and col into the low nibble, as findTileCode does. Negative
     * source coordinates mean the 3x3 template is looked up by that code, and the last match in
     * scan order wins.
     */
    public static void drawTileBlock(Graphics g, int col, int row, int x, int y, int w, int h, int sourceCol, int sourceRow) {
        byte b = (byte)((byte)((byte)row << 4) ^ (byte)col);
        if(sourceCol < 0 || sourceRow < 0) {
            for(int i = 0; i < collisionMap.length; i++) {
                for(int j = 0; j < collisionMap[0].length; j++)
                    if((collisionMap[i][j] & 0xff) > 0 && (mobFlags[(collisionMap[i][j] & 0xff) - 1] & 0xff) == (b & 0xff)) {
                        sourceCol = i;
                        sourceRow = j;
                    }

            }

        }
        // No template matched, so nothing is drawn.
        if(sourceCol < 0)
            return;
        // Codes with row 7 to 10 and col below 5 draw only two frames side by side, from the
        // template's first two columns.
        if(row >= 7 && row <= 10 && col < 5) {
            background2.drawFrame(g, collisionMap[sourceCol][sourceRow] - 1, x, y, 0);
            background2.drawFrame(g, collisionMap[sourceCol + 1][sourceRow] - 1, x + 7, y, 0);
            return;
        }
        // Edge cells take template column 0 or 2, and interior cells repeat column 1; rows work
        // the same way. Example: w 4 uses columns 0, 1, 1, 2, and w 1 uses only 0. Template cells
        // of 0 are skipped.
        for(int k = 0; k < w; k++) {
            int j1;
            if(k == 0)
                j1 = 0;
            else
            if(k == w - 1)
                j1 = 2;
            else
                j1 = 1;
            for(int l1 = 0; l1 < h; l1++) {
                int k1;
                if(l1 == 0)
                    k1 = 0;
                else
                if(l1 == h - 1)
                    k1 = 2;
                else
                    k1 = 1;
                if(collisionMap[sourceCol + j1][sourceRow + k1] > 0)
                    background2.drawFrame(g, collisionMap[sourceCol + j1][sourceRow + k1] - 1, x + k * 7, y + l1 * 7, 0);
            }

        }

    }

    /**
     * Creates a unit at cell (x, y). Callers pass its width and height in tiles as elapsedSeconds
     * and dropId. layoutId is a 1-based mobFlags code, and a negative index3 encodes group -index3
     * - 1 on layer 0, so -1 means group 0.
     */
    private static void spawnActor(int x, int y, int elapsedSeconds, int dropId, int layoutId, short layoutData[][], int index3) {
        int index2 = 0;
        if(units == null)
            return;
        // Takes the first free slot.
        for(index2 = 0; index2 < units.length && units[index2] != null; index2++);
        int typeId;
        if((typeId = findTileType(mobFlags[layoutId - 1] & 0xf, (mobFlags[layoutId - 1] & 0xff) >> 4)) >= 0) {
            units[index2] = new Unit(x, y, elapsedSeconds, dropId, typeId);
            // enemyCount: health up to 10 counts 1 unless props[0] is 2. Health 11 to 40 counts 2
            // for anything larger than one cell and 1 otherwise. Stronger units are not counted.
            if(units[index2].health <= 10) {
                if(units[index2].props[0] != 2)
                    enemyCount++;
            } else
            if(units[index2].health <= 40)
                if(elapsedSeconds > 1 || dropId > 1)
                    enemyCount += 2;
                else
                    enemyCount++;
            units[index2].index = index2;
            units[index2].layer = index3;
            if(index3 < 0) {
                units[index2].group = -index3 - 1;
                units[index2].layer = 0;
            }
        }
        // Finds the drawing template the same way drawTileBlock does, so later draws need no
        // search.
        byte b = mobFlags[layoutId - 1];
        for(int i = 0; i < collisionMap.length; i++) {
            for(int j = 0; j < collisionMap[0].length; j++)
                if((collisionMap[i][j] & 0xff) > 0 && (mobFlags[(collisionMap[i][j] & 0xff) - 1] & 0xff) == (b & 0xff)) {
                    units[index2].sourceCol = i;
                    units[index2].sourceRow = j;
                }

        }

        // Kind 13 becomes an actor centred on the rectangle. Example: x 2, width 1 gives 5632 +
        // 3584 + 896 = 10112. Past 10 actors, none is added.
        if(units[index2].kind == 13) {
            if(actorCount3 < 10) {
                actors[actorCount3] = new Actor(5632 + x * 1792 + (elapsedSeconds * 1792 >> 1), 6912 + y * 1792 + (dropId * 1792 >> 1), 0, 0, (byte)2);
                actors[actorCount3].unitIndex = index2;
                actors[actorCount3].state = 0;
                actorCount3++;
            }
        } else
        if(units[index2].kind == 12) {
            // Kind 12 becomes an effect carrying the unit index, the rectangle scaled by 1792 and
            // props[0]. At most 30 are kept.
            if(actorCount < 30)
                effects[actorCount++] = new Effect((byte)11, 0, 0, new int[] {
                    index2, x * 1792, y * 1792, elapsedSeconds * 1792, dropId * 1792, units[index2].props[0]
                }, (short)62);
        } else {
            // Every other kind writes itself into the layout grid.
            units[index2].place(layoutData);
        }
        if(index2 >= actorCount2)
            actorCount2 = index2 + 1;
    }

    /**
     * Returns the first bgGrid row whose columns 1 and 2 equal the two nibbles, or -1.
     */
    public static int findTileType(int flagA, int flagB) {
        for(int index1 = 0; index1 < bgGrid.length; index1++)
            if(flagA == bgGrid[index1][1] && flagB == bgGrid[index1][2])
                return index1;

        return -1;
    }

    /**
     * Inverse of the nibble split: type 6 with modifier 5 packs to 0x56. Returns the 1-based code,
     * or -1 when absent.
     */
    private static int findTileCode(int typeCode, int modifier) {
        for(int index1 = 0; index1 < mobFlags.length; index1++)
            if(mobFlags[index1] == (byte)((byte)((byte)modifier << 4) ^ (byte)typeCode))
                return index1 + 1;

        return -1;
    }

    /**
     * Does one step per call. Phase 0 clears one bgTiles column per call, then drops effects and
     * projectiles. Phase 1 spawns one row per call. Phase 2 applies links and releases the layer.
     * animTick is not reset here.
     */
    private static void updateLoad(int layerNum) {
        if(mapLayers == null || layerNum >= mapLayers.length || mapLayers[layerNum] == null)
            return;
        int index2 = 0;
        int index3 = 0;
        int index4 = 0;
        // loading runs in steps: clear the old layout, place the new tiles, then link them
        if(animTick == 0) {
            if(layoutVersion < bgTiles.length) {
                for(index3 = 0; index3 < bgTiles[layoutVersion].length; index3++)
                    removeUnit(bgTiles[layoutVersion][index3], 0);

                layoutVersion++;
                return;
            }
            for(index3 = 0; index3 < actorCount; index3++)
                effects[index3] = null;

            actorCount = 0;
            while(0 < actorCount3)
                removeProjectile(0);
            layoutVersion = 0;
            animTick++;
            return;
        }
        if(animTick == 1) {
            // Each call handles row layoutVersion across every x in the layer.
            if(layoutVersion < mapLayers[layerNum][0].length) {
                for(index3 = 0; index3 < mapLayers[layerNum].length; index3++) {
                    int i;
                    if((i = (mapLayers[layerNum][index3][layoutVersion] & 0xff) - 1) >= 0) {
                        int index1;
                        if((index1 = findTileType(mobFlags[i] & 0xf, (mobFlags[i] & 0xff) >> 4)) >= 0) {
                            // With no fixed size, the width runs from this cell to the first cell
                            // along x whose high nibble is 14, and the height runs to the first
                            // along y with high nibble 15; both markers are inclusive. Example: a
                            // fixed width of 3 at x 4 gives index2 6.
                            if(bgGrid[index1][6] == 0 && bgGrid[index1][7] == 0) {
                                for(index2 = index3; index2 < mapLayers[layerNum].length && (mapLayers[layerNum][index2][layoutVersion] <= 0 || (mobFlags[mapLayers[layerNum][index2][layoutVersion] - 1] & 0xff) >> 4 != 14); index2++);
                                for(index4 = layoutVersion; index4 < mapLayers[layerNum][0].length && (mapLayers[layerNum][index3][index4] <= 0 || (mobFlags[mapLayers[layerNum][index3][index4] - 1] & 0xff) >> 4 != 15); index4++);
                            } else
                            if(bgGrid[index1][6] == 0) {
                                index4 = layoutVersion;
                                for(index2 = index3; index2 < mapLayers[layerNum].length && (mapLayers[layerNum][index2][layoutVersion] <= 0 || (mobFlags[mapLayers[layerNum][index2][layoutVersion] - 1] & 0xff) >> 4 != 14); index2++);
                            } else
                            if(bgGrid[index1][7] == 0) {
                                index2 = index3;
                                for(index4 = layoutVersion; index4 < mapLayers[layerNum][0].length && (mapLayers[layerNum][index3][index4] <= 0 || (mobFlags[mapLayers[layerNum][index3][index4] - 1] & 0xff) >> 4 != 15); index4++);
                            } else {
                                index2 = (index3 + bgGrid[index1][6]) - 1;
                                index4 = (layoutVersion + bgGrid[index1][7]) - 1;
                            }
                            // Low nibble 15 is a removal code. It deletes the unit under the cell
                            // and any wave group whose stored position divides by 1792 to this
                            // cell.
                            if((mobFlags[i] & 0xf) == 15) {
                                if(bgTiles[index3][layoutVersion] >= 0)
                                    removeUnit(bgTiles[index3][layoutVersion], 0);
                                for(int j = 0; j < sprites2.length; j++)
                                    if(sprites2[j] != null && sprites2[j].data[1] / 1792 == index3 && sprites2[j].data[2] / 1792 == layoutVersion)
                                        removeWaveGroup(j);

                            } else {
                                // Anything overlapping the new rectangle is cleared first, so
                                // units never overlap in bgTiles.
                                clearUnitsInRect(index3, layoutVersion, index2 + 1, index4 + 1);
                                spawnActor(index3, layoutVersion, (index2 - index3) + 1, (index4 - layoutVersion) + 1, mapLayers[layerNum][index3][layoutVersion] & 0xff, bgTiles, 0);
                            }
                        }
                    }
                }

                layoutVersion++;
                return;
            }
            animTick++;
            return;
        }
        if(animTick == 2) {
            // Each record for this layer whose cell holds a unit fills that unit's first zero
            // link. A unit with all four links set drops further records.
            for(int l = 0; l < linkData.length / 4; l++)
                if(linkData[l * 4] == layerNum + 1 && bgTiles[linkData[l * 4 + 1]][linkData[l * 4 + 2]] >= 0) {
                    for(int k1 = 0; k1 < 4; k1++) {
                        if(units[bgTiles[linkData[l * 4 + 1]][linkData[l * 4 + 2]]].links[k1] == 0) {
                            units[bgTiles[linkData[l * 4 + 1]][linkData[l * 4 + 2]]].links[k1] = (short)linkData[l * 4 + 3];
                            break;
                        }
                    }
                }
            // This layer's data is released after use. The whole array goes once no layer remains,
            // and activeLayer -1 marks loading as finished.
            mapLayers[layerNum] = (short[][])null;
            boolean flag = true;
            for(int i1 = 0; i1 < mapLayers.length; i1++)
                if(mapLayers[i1] != null)
                    flag = false;
            if(flag)
                mapLayers = (short[][][])null;
            activeLayer = -1;
        }
    }
}
