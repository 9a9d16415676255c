/*
 * Loads title and level assets, parses packed map tables and runs the menu system, all through the
 * shared static fields below. advanceStage does one loading step per call: it moves cursorTarget
 * from 1 to 15, loading sounds, the map tables filled by loadMapData and sprites into the sprites
 * array, while drawBackground shows progress out of 14 steps. A menu is an int array whose middle
 * entries hold an id in the low 16 bits plus flag bits, followed by two trailing values.
 * applyOffsets makes a menu active and places its cursor, and pushState and popState save and
 * restore the screen state, menu and cursor on fixed-size stacks.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and most methods are static, so all the methods shown share one set of state
 * whatever the instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static String version = "x.x.x";
    public static boolean paused = false;
    /**
     * Holds three bytes per cardData row, taken from columns 6 to 8 and sorted ascending by
     * loadMapData.
     */
    public static byte[] byteBuffer;
    /**
     * Read by applyOffsets in groups of four, one group per entry of menuIds.
     */
    public static boolean[] clearedFlags;
    public static int tickCount;
    public static int keyStates;
    public static int keysPressed;
    public static int keysReleased;
    /**
     * Indexed by sprite slot; loadSprite fills a slot only when it is null, and the release
     * methods null slots so they can be loaded again.
     */
    public static Sprite[] sprites;
    public static int viewX;
    public static int viewY;
    public static byte difficulty;
    public static byte gameMode;
    public static boolean soundEnabled;
    public static Image background;
    public static int scrollX;
    public static int scrollY;
    public static Graphics bufferGraphics;
    public static int flags;
    public static int pendingAction;
    public static short[] animFrames;
    public static long elapsedMs2;
    public static int selectedLevel;
    public static int menuTimer;
    /**
     * Rows of a table are sized to the longest record of their type, so shorter records leave
     * zeros at the end.
     */
    public static short[][][] frameTables;
    public static short levelNumber;
    public static int animTick;
    public static int animFrame;
    public static int bossPhase2;
    public static int mapWidth;
    public static int mapHeight;
    public static int cameraX;
    public static int cameraY;
    public static int targetX;
    public static int targetY;
    public static int scrollOffset;
    public static Effect[] buttonPanels;
    public static int frameCounter;
    public static int screenState;
    public static int levelIndex;
    public static boolean debugMode;
    public static int backgroundColor;
    /**
     * Current loading step for advanceStage and drawBackground; values from 0 up draw the progress
     * bar, and it stops rising at 15.
     */
    public static int cursorTarget;
    /**
     * Chooses the branches taken at loading steps 1, 11, 14 and 15, and is set back to 2 once step
     * 15 runs.
     */
    public static int actionType;
    public static int introStep;
    public static int[][] bgGrid;
    public static int[][] damageTable;
    public static int[][] decorGrid;
    public static int[][] levelTable;
    public static int[][] defenseTable;
    public static int[][] pathGrid;
    public static int[][] heightGrid;
    public static int[][] skillTable;
    public static int[][] damageGrid;
    public static int[][] shopTable;
    public static int[][] cardData;
    public static int[] mainMenu;
    public static int[] optionsMenu;
    public static int[] bufferA;
    public static int[] animCodes;
    public static int[] creditsScreen;
    public static int[] bonusLevels;
    public static int idleTicks;
    public static int comboDisplay;
    /**
     * Set only by applyOffsets; index 0 and the last two entries are not items, and the last two
     * are copied into autoSaveTimer and bannerId.
     */
    public static int[] activeMenu;
    public static int cursorIndex;
    public static int visibleRows;
    public static int itemCount;
    public static int comboCount2;
    public static boolean gameOver;
    /**
     * stateStack, menuStack and slotStack share stackDepth as their top index, where -1 means
     * empty.
     */
    public static int[] stateStack;
    public static int[][] menuStack;
    public static int[] slotStack;
    public static int stackDepth;
    public static boolean gcRequested;
    public static boolean redrawRequested;
    public static int autoSaveTimer;
    public static int bannerId;
    public static Image backgroundImage2;
    public static Image errorIcon;
    /**
     * Five menu ids; entry n governs the four clearedFlags from index n*4.
     */
    public static int[] menuIds;

    private static void loadTitleAssets() {
        // backgroundImage2 is left null if the image cannot be created, because the exception is
        // swallowed.
        loadResource("/sm1", true);
        background = null;
        try {
            backgroundImage2 = Image.createImage("/m");
        } catch (Exception e) {
        }
        // The first argument is the sprite slot and the second the resource index passed to
        // loadResource2.
        loadSprite(46, 1);
        loadSprite(48, 3);
        loadSprite(49, 4);
        flushLoads();
    }

    private static void releaseTitleAssets() {
        // Nulling these slots makes the next loadSprite call for them build a new Sprite instead
        // of skipping.
        backgroundImage2 = null;
        sprites[46] = null;
        sprites[48] = null;
        sprites[49] = null;
    }

    private static void loadMapData() {
        // i3 is the read position of the first pass, i5 that of the second, and i2 the total
        // record count that bounds the second pass.
        int i = 0;
        int i2 = 0;
        int i3 = 0;
        int i4 = 0;
        // Per record type t (must be below 15), [t][0] counts records and [t][1] keeps the largest
        // value count seen; after sizing, [t][0] is reused as the next row to write.
        int[][] iArr = new int[15][2];
        byte[] data = loadResource2(1);
        // first pass: count the records of each type and their longest entry count
        while (i3 < data.length) {
            int i5;
            if ((i5 = data[i3++] & 255) == 9) {
                // Type 9 records carry two extra 16-bit values before the count byte.
                i3 += 4;
            }
            int i6 = data[i3++] & 255;
            iArr[i5][0]++;
            if (i6 > iArr[i5][1]) {
                iArr[i5][1] = i6;
            }
            // Each value takes two bytes, so a count of 3 skips 6 bytes.
            i3 += i6 * 2;
            i2++;
        }
        int i5 = 0;
        // Type 9 rows need two extra columns for the leading pair of values stored at columns 0
        // and 1.
        iArr[9][1] += 2;
        bgGrid = new int[iArr[2][0]][iArr[2][1]];
        damageTable = new int[iArr[3][0]][iArr[3][1]];
        decorGrid = new int[iArr[5][0]][iArr[5][1]];
        levelTable = new int[iArr[6][0]][iArr[6][1]];
        defenseTable = new int[iArr[7][0]][iArr[7][1]];
        pathGrid = new int[iArr[9][0]][iArr[9][1]];
        damageGrid = new int[iArr[12][0]][iArr[12][1]];
        shopTable = new int[iArr[13][0]][iArr[13][1]];
        cardData = new int[iArr[14][0]][iArr[14][1]];
        // Resets only the record counters so they can serve as row cursors for the second pass;
        // the widths in column 1 are no longer needed.
        for (int i6 = 0; i6 < iArr.length; i6++) {
            iArr[i6][0] = 0;
        }
        // second pass: read the little-endian 16-bit values into the tables
        for (int i6 = 0; i6 < i2; i6++) {
            switch (data[i5++] & 255) {
                case 2: {
                    int i8 = data[i5++] & 255;
                    for (int i9 = 0; i9 < i8; i9++) {
                        // Low byte first; the short cast sign-extends, so the bytes FF FF store -1
                        // in the int table while 34 12 store 0x1234.
                        bgGrid[iArr[2][0]][i9] = (short) ((data[i5++] & 255) + ((data[i5++] & 255) << 8));
                    }
                    iArr[2][0]++;
                    break;
                }
                case 3: {
                    int i8 = data[i5++] & 255;
                    for (int i9 = 0; i9 < i8; i9++) {
                        damageTable[iArr[3][0]][i9] = (short) ((data[i5++] & 255) + ((data[i5++] & 255) << 8));
                    }
                    iArr[3][0]++;
                    break;
                }
                case 5: {
                    int i8 = data[i5++] & 255;
                    for (int i9 = 0; i9 < i8; i9++) {
                        decorGrid[iArr[5][0]][i9] = (short) ((data[i5++] & 255) + ((data[i5++] & 255) << 8));
                    }
                    iArr[5][0]++;
                    break;
                }
                case 6: {
                    int i8 = data[i5++] & 255;
                    for (int i9 = 0; i9 < i8; i9++) {
                        levelTable[iArr[6][0]][i9] = (short) ((data[i5++] & 255) + ((data[i5++] & 255) << 8));
                    }
                    iArr[6][0]++;
                    break;
                }
                case 7: {
                    int i8 = data[i5++] & 255;
                    for (int i9 = 0; i9 < i8; i9++) {
                        defenseTable[iArr[7][0]][i9] = (short) ((data[i5++] & 255) + ((data[i5++] & 255) << 8));
                    }
                    iArr[7][0]++;
                    break;
                }
                case 9: {
                    pathGrid[iArr[9][0]][0] = (short) ((data[i5++] & 255) + ((data[i5++] & 255) << 8));
                    pathGrid[iArr[9][0]][1] = (short) ((data[i5++] & 255) + ((data[i5++] & 255) << 8));
                    int i8 = data[i5++] & 255;
                    for (int i9 = 2; i9 < i8; i9++) {
                        pathGrid[iArr[9][0]][i9] = (short) ((data[i5++] & 255) + ((data[i5++] & 255) << 8));
                    }
                    iArr[9][0]++;
                    break;
                }
                case 10: {
                    int i8 = data[i5++] & 255;
                    for (int i9 = 0; i9 < i8; i9++) {
                        heightGrid[iArr[10][0]][i9] = (short) ((data[i5++] & 255) + ((data[i5++] & 255) << 8));
                    }
                    iArr[10][0]++;
                    break;
                }
                case 11: {
                    int i8 = data[i5++] & 255;
                    for (int i9 = 0; i9 < i8; i9++) {
                        skillTable[iArr[11][0]][i9] = (short) ((data[i5++] & 255) + ((data[i5++] & 255) << 8));
                    }
                    iArr[11][0]++;
                    break;
                }
                case 12: {
                    int i8 = data[i5++] & 255;
                    for (int i9 = 0; i9 < i8; i9++) {
                        damageGrid[iArr[12][0]][i9] = (short) ((data[i5++] & 255) + ((data[i5++] & 255) << 8));
                    }
                    iArr[12][0]++;
                    break;
                }
                case 13: {
                    int i8 = data[i5++] & 255;
                    for (int i9 = 0; i9 < i8; i9++) {
                        shopTable[iArr[13][0]][i9] = (short) ((data[i5++] & 255) + ((data[i5++] & 255) << 8));
                    }
                    iArr[13][0]++;
                    break;
                }
                case 14: {
                    int i8 = data[i5++] & 255;
                    for (int i9 = 0; i9 < i8; i9++) {
                        cardData[iArr[14][0]][i9] = (short) ((data[i5++] & 255) + ((data[i5++] & 255) << 8));
                    }
                    iArr[14][0]++;
                    break;
                }
                default:
                    break;
            }
        }
        // Each cardData row must have at least nine columns, since columns 6, 7 and 8 are read.
        byteBuffer = new byte[cardData.length * 3];
        for (int i6 = 0; i6 < byteBuffer.length; i6++) {
            byteBuffer[i6] = (byte) cardData[i6 / 3][6 + i6 % 3];
        }
        // Bubble sort in ascending order using signed byte comparison, so a stored 0xF0 (-16)
        // sorts before 5.
        for (int i6 = byteBuffer.length - 1; i6 > 0; i6--) {
            for (int i7 = 0; i7 < i6; i7++) {
                if (byteBuffer[i7 + 0] > byteBuffer[i7 + 1]) {
                    byte b = byteBuffer[i7 + 0];
                    byteBuffer[i7 + 0] = byteBuffer[i7 + 1];
                    byteBuffer[i7 + 1] = b;
                }
            }
        }
    }

    private static void releaseLevelAssets(int i) {
        // Group 2 always frees the fixed clip range 15 to 21, whatever its group list holds; other
        // groups free the ids listed in SoundGroups.groups.
        Sound.clearAll();
        int i2;
        if (i == 2) {
            for (i2 = 15; i2 <= 21; i2++) {
                Sound.clips[i2] = null;
                System.gc();
            }
        } else {
            for (int i22 = 0; i22 < SoundGroups.groups[i].length; i22++) {
                Sound.clips[SoundGroups.groups[i][i22]] = null;
                System.gc();
            }
        }
    }

    private static void loadSoundGroup(int i) {
        int i2;
        loadResource("/snd", true);
        for (i2 = 0; i2 < SoundGroups.groups[i].length; i2++) {
            int i3;
            if (i == 2) {
                // Group 2 clip ids are shifted by column 11 of the current levelTable row, so
                // loadMapData must have filled levelTable before this group loads.
                i3 = SoundGroups.groups[i][i2] + levelTable[levelIndex][11];
            } else {
                i3 = SoundGroups.groups[i][i2];
            }
            Sound.loadClip(loadResource2(i3), i3, i3 < 0 ? 1 : 2, Sound.defaultMode);
            // Collecting after each clip keeps the peak memory of the load down to one clip at a
            // time.
            System.gc();
        }
        flushLoads();
    }

    private void advanceStage() {
        // Once cursorTarget reaches 15 it is no longer incremented, so each later call runs step
        // 15 again until cursorTarget is reset.
        if (cursorTarget != 15) {
            cursorTarget++;
        }
        // One step runs per call so loading is spread over many frames; steps with no case (4, 6,
        // 7, 12, 13) only move the progress bar forward.
        switch (cursorTarget) {
            case 1:
                // Entries 100 and 101 are the trailing pair that applyOffsets copies into
                // autoSaveTimer and bannerId.
                bufferA = new int[102];
                bufferA[100] = 52;
                bufferA[101] = 49;
                releaseImages();
                if (actionType == 1) {
                    loadLevel2(8);
                } else {
                    loadLevel2(9);
                }
                System.gc();
                break;
            case 2:
                errorIcon = null;
                // Sound groups 0 and 1 are loaded before loadMapData, because neither needs the
                // levelTable offset that group 2 uses.
                loadSoundGroup(0);
                loadSoundGroup(1);
                loadResource("/l", true);
                loadMapData();
                flushLoads();
                loadResource("/sm", true);
                break;
            case 3:
                loadSprite(13, 0);
                loadSprite(14, 1);
                break;
            case 5:
                loadSprite(16, 3);
                loadSprite(17, 4);
                loadSprite(18, 5);
                flushLoads();
                break;
            case 8:
                loadResource("/sm", true);
                loadSprite(44, 31);
                loadSprite(20, 7);
                loadSprite(22, 9);
                loadSprite(43, 30);
                loadSprite(44, 31);
                loadSprite(44, 31);
                break;
            case 9:
                loadSprite(19, 6);
                break;
            case 10:
                flushLoads();
                break;
            case 11:
                // background is created only when it is still missing and actionType is 0; a
                // failed load leaves it null.
                if (background == null && actionType == 0) {
                    try {
                        background = Image.createImage("/sp");
                    } catch (Exception e) {
                    }
                }
                break;
            case 14:
                switch (actionType) {
                    case 1:
                    case 2:
                    case 3:
                        // For action types 1 to 3, the group 2 clips are dropped and group 0 is
                        // reloaded before the final step.
                        releaseLevelAssets(2);
                        loadSoundGroup(0);
                        break;
                    default:
                        break;
                }
                break;
            case 15:
                switch (actionType) {
                    case 0:
                        setGameState(2);
                        break;
                    case 1:
                        startGame();
                        setGameState(26);
                        break;
                    case 2:
                        gameOver = true;
                        // Cursor index 1 lets applyOffsets choose the main menu's default item,
                        // either 616 or 26.
                        applyOffsets(mainMenu, 1);
                        if (paused) {
                            buttonPanels = new Effect[5];
                            loadResource("/si", true);
                            loadSprite(65, 15);
                            // The panel sprite is loaded only while paused is set, and frame 0 is
                            // reset the same way loadSprite resets special slots.
                            sprites[65].setFrame(0, 0, -1, -1);
                            flushLoads();
                        }
                        setGameState(3);
                        break;
                    case 4:
                        setGameState(22);
                        break;
                    default:
                        break;
                }
                // Resetting actionType here sends any later run of step 15 to case 2.
                actionType = 2;
                gcRequested = false;
                break;
            default:
                break;
        }
    }

    private static void drawBackground(Graphics graphics) {
        graphics.setColor(132387);
        // Clears the full 208 by 204 area before the progress bar is drawn over it.
        graphics.setClip(0, 0, 208, 204);
        graphics.fillRect(0, 0, 208, 204);
        if (cursorTarget >= 0) {
            // Progress is measured against 14, so drawProgressBar clamps step 15 to full width.
            drawProgressBar(graphics, cursorTarget, 14);
        }
    }

    private static void drawProgressBar(Graphics graphics, int i, int i2) {
        drawSlidingRows(graphics, 0, 0, 50, 153, false, false);
        // Maps the step onto a bar 190 pixels wide: step 7 of 14 gives 95, and step 15 gives 203,
        // which is clamped to 190.
        i2 = (i * 190) / i2;
        if (i2 > 190) {
            i2 = 190;
        }
        graphics.setColor(132387);
        graphics.fillRect(13, 145, 183, 16);
        // The clip exposes only the left width+9 pixels of sprite 9, so the full bar image appears
        // to grow as loading goes on.
        graphics.setClip(0, 0, i2 + 9, 204);
        sprites[9].draw(graphics, 0, 85, 153, 0);
        // The clip is restored so the centered caption is not cut off by the bar's clip.
        graphics.setClip(0, 0, 208, 204);
        try {
            // The 105th string is decoded as UTF-8; any decoding or drawing exception just leaves
            // the caption out.
            sprites[3].drawText(graphics, new String(getTextBytes(105), "UTF-8"), 104, 153, 3);
        } catch (Exception e) {
        }
    }

    private static void drawIntroFrame(Graphics graphics) {
        // Step 0 shows a title and text only; steps 1 to 10 show frame introStep-1 of sprite 16
        // with matching title and text ids, so step 3 uses frame 2, title 534 and text 566; steps
        // 12 to 15 use fixed entries, and step 11 or anything past 15 draws nothing.
        if (introStep < 1) {
            drawMenuEntry(graphics, 2, -1, -1, 649, introStep + 266);
        } else if (introStep < 11) {
            int i = introStep - 1;
            if (i == 18) {
                i++;
            }
            if (i == 19 || i == 19 || i == 19 || i == 19) {
                i -= 13;
            }
            drawMenuEntry(graphics, 2, 16, i, i + 532, i + 564);
        } else {
            switch (introStep - 11) {
                case 1:
                    drawMenuEntry(graphics, 2, 73, 0, 647, 363);
                    break;
                case 2:
                    drawMenuEntry(graphics, 2, 62, 6, 646, 365);
                    break;
                case 3:
                    drawMenuEntry(graphics, 2, 78, 12, 645, 366);
                    break;
                case 4:
                    drawMenuEntry(graphics, 2, 56, 13, 644, 368);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws a title (text id i4), an image (frame i3 of sprite slot i2) and a wrapped body (text
     * id i5) in font sprite i, skipping any part whose argument is negative.
     */
    private static void drawMenuEntry(Graphics graphics, int i, int i2, int i3, int i4, int i5) {
        sprites[i].update();
        int i6 = 0;
        int i7 = 0;
        int i8 = 0;
        int i9 = 0;
        int i10 = 0;
        short[] sArr = null;
        if (i4 >= 0) {
            // Each part adds its height plus an 8-pixel gap to the total i10, which is used to
            // center the block vertically.
            i10 = (sprites[i].getHeight() + 0) + 8;
        }
        if (i2 >= 0) {
            sprites[i2].getBounds(Sprite.boundsBuf, i3, 0, 0, 0);
            i6 = Sprite.boundsBuf[0];
            i7 = Sprite.boundsBuf[1];
            // Bounds are left, top, right, bottom, turned here into a width and a height.
            i8 = Sprite.boundsBuf[2] - i6;
            i9 = Sprite.boundsBuf[3] - i7;
            i10 += i9 + 8;
        }
        if (i5 >= 0) {
            sArr = sprites[i].wrapText(getTextBytes(i5), 200);
            // sArr[0]+1 rows are counted, each the font height plus its spacing; with height 10,
            // spacing 2 and sArr[0]=2 that adds 36.
            i10 += (sArr[0] + 1) * (sprites[i].getHeight() + sprites[i].spacing);
        }
        // center the title, image and text block vertically
        int i11 = (127 - i10) >> 1;
        if (i4 >= 0) {
            sprites[i].drawText(graphics, formatLabel(i4), 104, i11, 17);
            i11 += sprites[i].getHeight() + 8;
        }
        if (i2 >= 0) {
            // Subtracting the left offset and half the width centers the frame on x=104, and
            // subtracting the top offset puts its top edge at i11.
            sprites[i2].draw(graphics, i3, (104 - i6) - (i8 >> 1), i11 - i7, 0);
            i11 += i9 + 8;
        }
        if (i5 >= 0) {
            // Anchor 17 has the value of Graphics.TOP|Graphics.HCENTER; the text is wrapped again
            // with the same 200-pixel line breaks measured above.
            sprites[i].drawWrapped(graphics, getTextBytes(i5), sArr, 104, i11, 0, -1, 17);
        }
    }

    private static void loadSprite(int i, int i2) {
        // A slot that is already filled is left alone, so repeated calls are cheap and the
        // settings below are applied only once per load.
        if (sprites[i] == null) {
            sprites[i] = new Sprite();
            sprites[i].load(loadResource2(i2), 0);
            if (i == 77 || i == 65 || i == 18 || i == 64 || i == 20) {
                // i2 is reused as a frame counter once the resource index is no longer needed.
                for (i2 = 0; i2 < sprites[i].frameCount; i2++) {
                    sprites[i].setFrame(i2, 0, -1, -1);
                }
                if (i != 79) {
                    sprites[i].reset();
                }
            } else if (i == 50 || i == 58 || i == 16 || i == 78 || i == 46 || i == 71 || i == 56 || i == 75 || i == 79 || i == 67 || i == 2 || i == 3 || i == 66 || i == 19 || i == 88 || i == 83 || i == 11 || i == 99 || i == 100 || i == 62 || i == 17 || i == 70) {
                sprites[i].loopAnim = true;
            } else if (i == 108) {
                sprites[i].setFlag(0, 2, -1);
            }
        }
    }

    private static void releaseOptionalSprites() {
        sprites[20] = null;
        sprites[22] = null;
        sprites[43] = null;
        sprites[44] = null;
        sprites[13] = null;
        sprites[14] = null;
        // Also clears slots 23 to 42, so every slot loaded in steps 3 and 8 is built again on a
        // later load.
        for (int i = 0; i < 20; i++) {
            sprites[23 + i] = null;
        }
    }

    private static void pushState() {
        // Pre-increment means the first push from an empty stack (-1) writes slot 0; pushes beyond
        // the arrays' size throw.
        stackDepth++;
        stateStack[stackDepth] = screenState;
        menuStack[stackDepth] = activeMenu;
        slotStack[stackDepth] = cursorIndex;
        // Index 1 is the first menu item, since entry 0 is never an item.
        cursorIndex = 1;
        frameCounter = 0;
        elapsedMs2 = 0;
        // When gameOver is false the timers start at 5000 instead of 0.
        if (!gameOver) {
            frameCounter = 5000;
            elapsedMs2 = 5000;
        }
        idleTicks = 8;
        comboDisplay = 0;
    }

    private static void popState() {
        // A saved state of 14 is restored without reactivating its menu, so activeMenu and
        // cursorIndex keep their current values.
        if (stateStack[stackDepth] != 14) {
            applyOffsets(menuStack[stackDepth], slotStack[stackDepth]);
        }
        setGameState(stateStack[stackDepth]);
        stackDepth--;
        frameCounter = 0;
        elapsedMs2 = 0;
        pendingAction = -1;
        flags = bossPhase2;
        // Keeps the bits of bossPhase2 and adds 7168, the value applyOffsets also sets.
        flags |= 7168;
        if (activeMenu == bonusLevels || activeMenu == mainMenu) {
            gameOver = false;
        }
        // After this check gameOver is always true, whatever its value on entry.
        if (!gameOver) {
            frameCounter = 5000;
            elapsedMs2 = 5000;
            gameOver = true;
        }
    }

    private static void resetStateStack() {
        stackDepth = -1;
        frameCounter = 0;
        elapsedMs2 = 0;
        // Clears eight entries, so menuStack and slotStack must hold at least eight; stateStack
        // entries are left as they were.
        for (int i = 0; i < 8; i++) {
            menuStack[i] = null;
            slotStack[i] = 0;
        }
    }

    private static void switchMenu(int[] iArr) {
        // The main menu and bufferA act as roots: entering them does not push, so popState cannot
        // return past them.
        if (iArr == mainMenu || iArr == bufferA) {
            frameCounter = 0;
            elapsedMs2 = 0;
        } else {
            pushState();
        }
        // Scrolling screens other than the credits start the cursor on entry 2; all other menus
        // start on entry 1.
        if (isScrollingScreen(iArr) && iArr != creditsScreen) {
            applyOffsets(iArr, 2);
        } else {
            applyOffsets(iArr, 1);
        }
        if (!gameOver) {
            frameCounter = 5000;
            elapsedMs2 = 5000;
        }
    }

    private static int indexOfFlag(int[] iArr, int i) {
        // Skips entry 0 and the two trailing values; with id 24, an entry of 131096 (24 plus the
        // 131072 flag) still matches because only the low 16 bits are compared.
        for (int i2 = 1; i2 < iArr.length - 2; i2++) {
            if ((iArr[i2] & 65535) == i) {
                return i2;
            }
        }
        return -1;
    }

    private static void applyOffsets(int[] iArr, int i) {
        flags = 7168;
        idleTicks = 8;
        comboDisplay = 0;
        if (iArr == animCodes) {
            if (Sound.isLoaded(12)) {
                Sound.clearAll();
            }
            // Clears bits 0x80000 and 0x10000 on item 54; this menu must contain item 54, or index
            // -1 throws.
            iArr[indexOfFlag(iArr, 54)] &= ~0x90000;
        }
        if (iArr == mainMenu) {
            if (!Sound.isLoaded(12) && !redrawRequested) {
                selectedLevel = -1;
                Sound.clearAll();
                Sound.setLoaded(12, 1);
            }
            redrawRequested = false;
            int indexOfFlag = indexOfFlag(iArr, 26);
            int indexOfFlag2 = indexOfFlag(iArr, 616);
            int indexOfFlag3 = indexOfFlag(iArr, 24);
            // When animFrames[0] is 0, items 26 and 24 are hidden and 616 is shown; otherwise 24
            // and 26 are shown and 616 is hidden. The default cursor (1) moves to whichever of 616
            // or 26 is shown.
            if (animFrames[0] == 0) {
                if (indexOfFlag >= 0) {
                    iArr[indexOfFlag] |= 131072;
                }
                if (indexOfFlag3 >= 0) {
                    iArr[indexOfFlag3] |= 131072;
                }
                if (indexOfFlag2 >= 0) {
                    iArr[indexOfFlag2] &= -131073;
                    if (i == 1) {
                        i = indexOfFlag2;
                    }
                }
            } else {
                if (indexOfFlag3 >= 0) {
                    iArr[indexOfFlag3] &= -131073;
                }
                if (indexOfFlag2 >= 0) {
                    iArr[indexOfFlag2] |= 131072;
                }
                if (indexOfFlag >= 0) {
                    iArr[indexOfFlag] &= -131073;
                    if (i == 1) {
                        i = indexOfFlag;
                    }
                }
            }
        } else if (iArr == bonusLevels) {
            int indexOfFlag = indexOfFlag(iArr, 24);
            int indexOfFlag2 = indexOfFlag(iArr, 37);
            int indexOfFlag3 = indexOfFlag(iArr, 40);
            int indexOfFlag4 = indexOfFlag(iArr, 43);
            // All four items are shown first; when gameMode is not 9, all but item 43 are hidden
            // again. Each id must be present, since -1 would throw.
            iArr[indexOfFlag] &= -131073;
            iArr[indexOfFlag2] &= -131073;
            iArr[indexOfFlag3] &= -131073;
            iArr[indexOfFlag4] &= -131073;
            if (gameMode != 9) {
                iArr[indexOfFlag] |= 131072;
                iArr[indexOfFlag2] |= 131072;
                iArr[indexOfFlag3] |= 131072;
            }
        } else if (iArr == optionsMenu) {
            for (int i1 = 0; i1 < 5; i1++) {
                int indexOfFlag4 = indexOfFlag(iArr, menuIds[i1]);
                if (indexOfFlag4 >= 0) {
                    boolean z = true;
                    // Entry i1 checks clearedFlags i1*4 to i1*4+3, so entry 2 checks 8 to 11; bit
                    // 65536 is cleared only when all four are set.
                    for (int i2 = 0; i2 < 4; i2++) {
                        if (!clearedFlags[(i1 * 4) + i2]) {
                            z = false;
                        }
                    }
                    if (z) {
                        iArr[indexOfFlag4] &= -65537;
                    } else {
                        iArr[indexOfFlag4] |= 65536;
                    }
                }
            }
            int indexOfFlag = indexOfFlag(iArr, 628);
            // Item 628 must be present, since its index is used without a check.
            if (animFrames[7] == 10) {
                iArr[indexOfFlag] &= -65537;
            } else {
                iArr[indexOfFlag] |= 65536;
            }
        }
        activeMenu = iArr;
        cursorIndex = i;
        itemCount = 0;
        comboCount2 = 0;
        // itemCount counts entries without the 131072 bit; comboCount2 counts those that also lack
        // 524288, the ones the cursor may rest on.
        for (int i1 = 1; i1 <= activeMenu.length - 3; i1++) {
            if ((activeMenu[i1] & 131072) == 0) {
                itemCount++;
                if ((activeMenu[i1] & 524288) == 0) {
                    comboCount2++;
                }
            }
        }
        // 655360 is 131072|524288, so the cursor skips both kinds, wrapping from the last item
        // back to 1: with items 1 to 7 and 7 and 1 skipped, a cursor on 7 ends on 2. A positive
        // comboCount2 guarantees the loop ends.
        if (comboCount2 > 0) {
            while ((activeMenu[cursorIndex] & 655360) != 0) {
                cursorIndex++;
                if (cursorIndex > activeMenu.length - 3) {
                    cursorIndex = 1;
                }
            }
        }
        visibleRows = getCursorSpacing();
        updateCursorScroll();
        pendingAction = -1;
        // The menu's last two entries are trailing values, not items.
        autoSaveTimer = activeMenu[activeMenu.length - 2];
        bannerId = activeMenu[activeMenu.length - 1];
    }

    private static void drawBottomBar(Graphics graphics, int i, int i2) {
        int i3 = 0;
        // In debugMode the bar background is not painted on screen 14; the text labels are still
        // drawn.
        if (debugMode) {
            i3 = sprites[2].savedState;
            if (screenState != 14) {
                graphics.setColor(backgroundColor);
                graphics.fillRect(0, 194, 208, 10);
                sprites[6].draw(graphics, 14, 104, 194, 0);
            }
        } else {
            graphics.setColor(backgroundColor);
            graphics.fillRect(0, 194, 208, 10);
            sprites[6].draw(graphics, 14, 104, 194, 0);
            i3 = sprites[2].savedState;
        }
        // Text id 3 means no label; i2 is the left label, drawn at x=5 with anchor 36
        // (Graphics.BOTTOM|Graphics.LEFT), and i the right one, drawn at x=200 with anchor 40
        // (Graphics.BOTTOM|Graphics.RIGHT).
        if (i2 != 3) {
            sprites[2].drawTextBytes(graphics, getTextBytes(i2), 5, 203, 36);
        }
        if (i != 3) {
            sprites[2].drawTextBytes(graphics, getTextBytes(i), 200, 203, 40);
        }
        // Restores the sprite 2 state captured before the labels, so any change made while drawing
        // them does not carry over to other text drawn with this sprite.
        sprites[2].restoreState(i3);
    }
}
