/*
 * Runs the menu layer of the game. Each menu is an int array of command codes. Entries 1 to
 * length-3 are selectable rows, and the last two entries hold the left and right soft-key
 * commands. Each frame, updateGameFrame or updateIntroFrame calls updateGameLogic, which reads
 * keyMask, moves cursorIndex through activeMenu and hands chosen codes to handleCommand.
 * handleCommand switches menus, flips settings, saves and starts levels through setState. All
 * state is static and shared, and the layout helpers choose spacing by which array activeMenu
 * refers to, not by its contents.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds menu and game state as static fields that the static methods below read and write. No
 * instance state is used here.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static String version = "x.x.x";
    public static boolean paused = false;
    public static boolean running = true;
    public static long elapsedMillis;
    public static boolean[] unlocked;
    public static Random random;
    public static boolean busy;
    public static int frameCounter2;
    public static int cameraY;
    public static int stage;
    public static int level2;
    public static int selected;
    public static int actorCount3;
    public static byte ammo2;
    public static byte bgColorIndex;
    public static byte gameMode;
    public static boolean hasSavedScore;
    public static long bestDistance;
    public static long cash;
    public static int cameraY2;
    public static byte cursorX3;
    public static int frameCounter3;
    public static int keyMask;
    public static Graphics gfx;
    public static Image backImage;
    public static int flags;
    public static int actionFlags;
    public static short[] animFrames;
    public static byte[] arcTable;
    public static int pageIndex;
    public static long elapsedMs2;
    public static long frameDelta2;
    public static boolean exitRequested;
    public static int hoverSlot;
    public static int cursor;
    public static short[][][] mapLayers;
    public static short activeLayer;
    public static int loadStage;
    public static int fadeLevel;
    public static int groupCount;
    public static int animTick;
    public static int layoutVersion;
    public static int dropCount;
    public static int blockCount;
    public static int comboTimer;
    public static int bossPhase;
    public static int menuState;
    public static Effect[] buttonPanels;
    public static int frameCounter;
    public static boolean cancelled;
    public static int levelIndex;
    public static boolean debugMode;
    public static int cursorTarget;
    public static int actionType;
    public static boolean autoFire;
    /**
     * Key-mask sequence that is matched one step per update on the main menu, with saveSlot as the
     * position reached so far.
     */
    public static final int[] shiftMasks;
    /**
     * Second key-mask sequence matched on the main menu, with downIndex as the position reached so
     * far.
     */
    public static final int[] downSequence;
    public static byte saveSlot;
    public static byte downIndex;
    public static boolean blinkOn3;
    public static byte blinkTimer;
    public static byte brightness;
    public static boolean deluxeEnabled;
    public static int[] mainMenu;
    public static int[] optionsMenu;
    public static int[] keyCodesA;
    public static int[] keyCodesB;
    public static int dragDirection;
    public static int[] bufferA;
    public static int[] animCodes;
    public static int[] actionCodes;
    public static int[] buttonCodes;
    public static int[] creditsScreen;
    public static int[] emoteCodes;
    public static int[] shopScreen;
    public static int[] armorCodes;
    public static int[] loadScreen;
    public static int[] bonusLevels;
    public static int[] introScreen;
    public static int[] endScreen;
    public static int idleTicks;
    public static int comboDisplay;
    /**
     * Compared by reference against the menu arrays throughout, so the layout and command branches
     * depend on which array this is, not on its contents.
     */
    public static int[] activeMenu;
    /**
     * Row index into activeMenu, kept between 1 and length-3 by the wrap code. On bufferA it is
     * instead a grid cell from 0 to 99.
     */
    public static int cursorIndex;
    public static int cursorSub;
    /**
     * Index of the first drawn row, set by updateCursorScroll.
     */
    public static int cursorTop;
    /**
     * Per-row highlight levels. The update loop touches the first 14 entries, so the array must
     * hold at least 14.
     */
    public static int[] itemCooldowns;
    public static int visibleRows;
    public static int itemCount;
    public static int comboCount2;
    /**
     * Countdown in milliseconds, reduced by frameDelta2 each update. A positive value delays the
     * dispatch of the highlighted entry.
     */
    public static int cooldown3;
    /**
     * While false, every update re-dispatches the highlighted entry instead of reading keys.
     * handleCommand sets it back to true when it runs a non-disabled code.
     */
    public static boolean gameOver;
    public static boolean gcRequested;
    public static boolean redrawRequested;
    public static int fadeLevel2;
    public static boolean autoSave;
    /**
     * Left soft-key command copied from activeMenu by updateCursorTiles. The value 3 means no
     * action.
     */
    public static int autoSaveTimer;
    /**
     * Right soft-key command copied from activeMenu by updateCursorTiles. The value 3 means no
     * action.
     */
    public static int bannerId;
    public static boolean finished;
    /**
     * Cleared whenever the cursor moves or a command runs.
     */
    private static boolean cacheValid;
    public static Image errorIcon;
    public static byte[] packetBuffer;

    /**
     * Returns 3 for the main, options and animCodes menus, 7 for bonusLevels and 100 for all other
     * screens.
     */
    private static int getCursorSpacing() {
        return (activeMenu == mainMenu || activeMenu == optionsMenu || activeMenu == animCodes) ? 0x3 : (activeMenu == bonusLevels ? 0x7 : 100);
    }

    /**
     * The four compact menus are tested first and get 82. Screens in the scrolling set get 152,
     * and the rest get 104.
     */
    private static int getRowSpacing() {
        return (activeMenu == mainMenu || activeMenu == animCodes || activeMenu == bonusLevels || activeMenu == optionsMenu) ? 82 : ((isScrollingScreen(activeMenu)) ? 152 : 104);
    }

    /**
     * Returns a fixed width for each compact menu and 102 for any other screen.
     */
    private static int getColumnWidth() {
        if (activeMenu == mainMenu) return 126;
        if (activeMenu == animCodes) return 120;
        if (activeMenu == bonusLevels) return 104;
        return (activeMenu == optionsMenu) ? 63 : 102;
    }

    /**
     * Membership is tested by array identity. These screens stop the cursor at their ends instead
     * of wrapping it.
     */
    private static boolean isScrollingScreen(int[] menu) {
        return menu == keyCodesB || menu == actionCodes || menu == introScreen || menu == armorCodes || menu == loadScreen || menu == creditsScreen || menu == shopScreen || menu == emoteCodes || menu == buttonCodes || menu == endScreen;
    }

    /**
     * For the toggle labels 39 to 42, appends resource 29 or 30 to the label to match the current
     * flag. Label 40 reads cancelled the other way round: true picks 30. Index 102 builds a
     * summary text. Every other index returns the plain resource.
     */
    private static byte[] getLocalizedText(int index) {
        if (index == 41) {
            return concatBytes(loadResource(index), loadResource((Sound.musicOn) ? 29 : 30));
        }
        if (index == 42) {
            return concatBytes(loadResource(index), loadResource((Sound.sfxOn) ? 29 : 30));
        }
        if (index == 40) {
            return concatBytes(loadResource(index), loadResource(cancelled ? 30 : 29));
        }
        if (index == 39) {
            return concatBytes(loadResource(index), loadResource((hasSavedScore) ? 29 : 30));
        }
        if (index == 102) {
            // Building the summary copies cash into bestDistance and saves, so fetching this text
            // also persists the game.
            bestDistance = cash;
            saveGame();
            try {
                String text = null;
                // A zero elapsedMillis selects a one-line header without the formatted score.
                if (elapsedMillis != 0L) {
                    text = new String(loadResource(101), "UTF-8") + "\n";
                    text += new String(loadResource(283), "UTF-8") + " " + padWithMarker(formatScore(elapsedMillis)) + "\n\n";
                } else {
                    text = new String(loadResource(669), "UTF-8") + "\n";
                }
                text += new String(loadResource(102), "UTF-8");
                return text.getBytes("UTF-8");
            } catch (Exception e) {
            }
        }
        // Index 102 also ends here when string encoding throws, because the exception is
        // swallowed.
        return loadResource(index);
    }

    /**
     * Must run after cursorIndex is set, because it reads the flag bit of the current entry.
     */
    private static void updateCursorTiles() {
        autoSaveTimer = activeMenu[activeMenu.length - 2];
        bannerId = activeMenu[activeMenu.length - 1];
        // on a disabled entry, the "49" soft-key action is replaced by "3"
        if ((activeMenu[cursorIndex] & 0x10000) != 0) {
            if (autoSaveTimer == 49) {
                autoSaveTimer = 3;
            }
            if (bannerId == 49) {
                bannerId = 3;
            }
        }
    }

    /**
     * Chooses cursorTop so the cursor sits mid-window, counting only rows without bit 0x20000.
     * Example: visibleRows 5 gives viewRows 2. With the cursor at 10 and no hidden rows, the first
     * loop counts rows 9 and 8 and stops at j=7, so first is 8. The second loop starts at 11 and
     * finds 2 rows, so n = 8-(2-2) = 8 and rows 8 to 12 are shown. With only one row below, n
     * becomes 7 and the window shifts up.
     */
    private static void updateCursorScroll() {
        int viewRows = visibleRows / 2;
        if (itemCount > visibleRows) {
            // count visible rows above the cursor
            int above = 0;
            int j;
            for (j = cursorIndex - 1; j > 0 && above < viewRows; --j) {
                if ((activeMenu[j] & 0x20000) == 0x0) {
                    ++above;
                }
            }
            int first = j + 1;
            // count visible rows below the cursor
            int below = 0;
            // For odd visibleRows the count starts past the cursor row. For even values the cursor
            // row counts as one of the rows below.
            for (int i = cursorIndex + visibleRows % 2; i <= activeMenu.length - 3 && below < viewRows; ++i) {
                if ((activeMenu[i] & 0x20000) == 0x0) {
                    ++below;
                }
            }
            int n = first - (viewRows - below);
            if (n != cursorTop) {
                cursorTop = n;
            }
        } else {
            // A list that fits on screen always starts drawing at row 1.
            cursorTop = 1;
        }
    }

    /**
     * Ignores all input for the first 866 ms of elapsedMs2. After that, a pending dispatch takes
     * priority over keys. Otherwise the method runs the main-menu key sequences, grid or list
     * navigation, the soft keys and selection, and then applies any queued cursor step.
     */
    private static void updateGameLogic() {
        if (elapsedMs2 < 866L) {
            return;
        }
        // Example: cooldown3 is 433 and frameDelta2 is 50. After eight updates the value is 33,
        // and on the ninth it reaches -17 and the entry is dispatched.
        if (cooldown3 > 0 || !gameOver) {
            cooldown3 = (int) (cooldown3 - frameDelta2);
            if (cooldown3 <= 0 || !gameOver) {
                handleCommand(activeMenu[cursorIndex]);
            }
            return;
        }
        if (blinkTimer > 0) {
            --blinkTimer;
        }
        if (brightness > 0) {
            --brightness;
        }
        if (activeMenu == mainMenu) {
            // A key matching the next shiftMasks step advances saveSlot and restarts the other
            // sequence. Completing it toggles blinkOn3, and a 60-update blinkTimer starts when the
            // toggle turns it on. Any other key restarts saveSlot.
            if ((keyMask & shiftMasks[saveSlot]) != 0x0) {
                ++saveSlot;
                downIndex = 0;
                if (saveSlot == shiftMasks.length) {
                    blinkOn3 = !blinkOn3;
                    saveSlot = 0;
                    if (blinkOn3) {
                        blinkTimer = 60;
                    }
                }
            } else if ((keyMask & downSequence[downIndex]) != 0x0) {
                ++downIndex;
                saveSlot = 0;
                // Completing downSequence calls unlockAll and starts a 60-update brightness
                // countdown, which is reduced by one each update above.
                if (downIndex == downSequence.length) {
                    unlockAll();
                    downIndex = 0;
                    brightness = 60;
                }
            } else if (keyMask != 0x0) {
                saveSlot = 0;
            }
        }
        int c = cursorIndex;
        int i = cursorSub;
        // bufferA is a grid with cursorIndex equal to row*10+col. Adding 90 or 10 mod 100 moves
        // one row back or forward with wrap, so row 0 goes to row 9.
        if (activeMenu == bufferA) {
            if ((keyMask & 0x101) != 0x0) {
                cursorIndex = (cursorIndex + 90) % 100;
            } else if ((keyMask & 0x4002) != 0x0) {
                cursorIndex = (cursorIndex + 10) % 100;
            } else if ((keyMask & 0x404) != 0x0) {
                // Moving back from column 0 lands on column 9, then jumps +8 to column 7 of the
                // same row. For example, 30 becomes 29 and then 37. Only columns 0 to 7 are
                // reachable.
                cursorIndex = (cursorIndex + 99) % 100;
                if (cursorIndex % 10 == 9) {
                    cursorIndex = (cursorIndex + 8) % 100;
                }
            } else if ((keyMask & 0x1008) != 0x0) {
                cursorIndex = (cursorIndex + 1) % 100;
                // Moving forward past column 7 wraps to column 0 of the same row. For example, 37
                // becomes 38 and then 30.
                if (cursorIndex % 10 == 8) {
                    cursorIndex -= 8;
                }
            }
        } else if (comboCount2 > 0) {
            // Animates the highlight. The cursor row climbs by 2 up to 12, and the other rows fall
            // by 2 while positive.
            int j = 0;
            while (j < 14) {
                if (j != cursorIndex && itemCooldowns[j] > 0) {
                    itemCooldowns[j] -= 2;
                } else if (j == cursorIndex && itemCooldowns[j] < 12) {
                    itemCooldowns[j] += 2;
                }
                ++j;
            }
            // Vertical keys queue a one-row step in comboDisplay only when no step is pending.
            // Setting dragDirection to 2 makes the step apply two updates later, when the
            // countdown reaches 0.
            if ((keyMask & 0x101) != 0x0) {
                flags |= 0x2000;
                if (dragDirection < 0) {
                    comboDisplay = -1;
                    dragDirection = 2;
                }
            } else if ((keyMask & 0x4002) != 0x0) {
                flags |= 0x2000;
                if (dragDirection < 0) {
                    comboDisplay = 1;
                    dragDirection = 2;
                }
            }
        }
        if ((keyMask & 0x100000) != 0x0) {
            // The soft-key commands come from updateCursorTiles. A value of 3 is ignored.
            if (autoSaveTimer != 3) {
                handleCommand(autoSaveTimer);
            }
        } else if ((keyMask & 0x80000) != 0x0) {
            if (bannerId != 3) {
                handleCommand(bannerId);
            }
        } else if ((keyMask & 0x810) != 0x0) {
            actionFlags |= 0x20;
            // Selection only acts on entries without the disabled bit.
            if ((activeMenu[cursorIndex] & 0x10000) == 0x0) {
                if (activeMenu == bufferA) {
                    errorIcon = null;
                    // Maps the grid cell to a level number. For example, cell 23 gives level2 =
                    // 2*7+3 = 17 and levelIndex = 17/7 = 2.
                    level2 = (cursorIndex / 10 * 7 + cursorIndex % 10);
                    levelIndex = cursorIndex / 10;
                    gameOver = false;
                    levelIndex = level2 / 7;
                    gameMode = 9;
                    initCountdown();
                    setState(13);
                } else if (comboCount2 > 0 && cooldown3 <= 0) {
                    switch (activeMenu[cursorIndex]) {
                        case 6:
                        case 8:
                        case 9:
                        case 12:
                        case 15:
                        case 18:
                        case 24:
                        case 27:
                        case 32:
                        case 33:
                        case 34:
                        case 36:
                        case 37:
                        case 39:
                        case 40:
                        case 41:
                        case 42:
                        case 43:
                        case 501: {
                            gameOver = false;
                            handleCommand(activeMenu[cursorIndex]);
                            break;
                        }
                        default: {
                            cooldown3 = 433;
                            break;
                        }
                    }
                }
            }
        }
        // Applies a queued step, skipping entries that carry any bit of 0x1A0000. Normal menus
        // wrap between rows 1 and length-3. Scrolling screens undo the step at either end, so the
        // cursor stays put.
        if (dragDirection == 0) {
            if (comboDisplay == 1) {
                do {
                    if (++cursorIndex > activeMenu.length - 3) {
                        if (isScrollingScreen(activeMenu)) {
                            --cursorIndex;
                        } else {
                            cursorIndex = 1;
                        }
                    }
                } while ((activeMenu[cursorIndex] & 0x1A0000) != 0x0);
                updateCursorScroll();
            } else if (comboDisplay == -1) {
                do {
                    if (--cursorIndex <= 0) {
                        if (isScrollingScreen(activeMenu)) {
                            ++cursorIndex;
                        } else {
                            cursorIndex = activeMenu.length - 3;
                        }
                    }
                } while ((activeMenu[cursorIndex] & 0x1A0000) != 0x0);
                updateCursorScroll();
            }
            // Any cursor change resets idleTicks to 5 and sets action flag 0x20.
            if (c != cursorIndex || i != cursorSub) {
                idleTicks = 5;
                actionFlags |= 0x20;
            }
        }
        if (dragDirection >= 0) {
            --dragDirection;
        }
        if (cursorIndex != c) {
            cacheValid = false;
        }
    }

    /**
     * The low 16 bits select the command, and higher bits are flags. Bit 0x10000 exits before any
     * state changes, so gameOver keeps its value.
     */
    private static void handleCommand(final int a) {
        // entries flagged 0x10000 are disabled
        if ((a & 0x10000) != 0x0) {
            return;
        }
        int command = a & 0xFFFF;
        cacheValid = false;
        switch (command) {
            // Goes back. Leaving bufferA also saves and queues a text showing the value 1000000
            // through loadStory.
            case 1: {
                popState();
                packetBuffer = null;
                if (activeMenu == bufferA) {
                    saveGame();
                    try {
                        loadStory((new String(loadResource(283), "UTF-8") + " " + formatValue(1000000L, false)).getBytes("UTF-8"), false);
                    } catch (Exception e) {
                    }
                }
                break;
            }
            // Shared back action. animCodes saves first. The options and animCodes menus, the
            // credits screen, and the end screen when gcRequested is false ask for a redraw before
            // the state is popped.
            case 2:
            case 6:
            case 12:
            case 15:
            case 18:
            case 21:
            case 48: {
                if (activeMenu == animCodes) {
                    saveGame();
                }
                if (activeMenu == optionsMenu || activeMenu == animCodes) {
                    redrawRequested = true;
                    gameOver = false;
                }
                if ((activeMenu == endScreen && !gcRequested) || activeMenu == creditsScreen) {
                    redrawRequested = true;
                }
                popState();
                break;
            }
            case 5: {
                // Only in mode 9 with debugMode is ammo2 written into bgColorIndex before the
                // save.
                if (gameMode == 9 && debugMode) {
                    bgColorIndex = ammo2;
                }
                saveGame();
                setState(1);
                break;
            }
            case 8: {
                hasSavedScore = true;
                switchMenu(buttonCodes);
                break;
            }
            case 9: {
                hasSavedScore = false;
                switchMenu(buttonCodes);
                break;
            }
            case 11: {
                if (gameMode == 9 && debugMode) {
                    bgColorIndex = ammo2;
                }
                saveGame();
                // Same as code 5, but also sets actionType to 1 before returning to state 1.
                actionType = 1;
                setState(1);
                break;
            }
            case 14: {
                bgColorIndex = ammo2;
                saveGame();
                exitRequested = true;
                break;
            }
            case 17: {
                // Clamps ammo2 so it never exceeds bgColorIndex before entering state 13.
                if (ammo2 > bgColorIndex) {
                    ammo2 = bgColorIndex;
                }
                setState(13);
                cursorTarget = 10;
                break;
            }
            case 20: {
                resetGame2();
                popState();
                // Queues resource 55 in packetBuffer. updateGameFrame shows it through loadStory
                // on any frame where the intro screen is not active.
                packetBuffer = loadResource(55);
                break;
            }
            case 22: {
                // Codes 22 and 23 set both sound flags the same way, save, and rebuild the state
                // stack from state 1.
                Sound.musicOn = true;
                Sound.sfxOn = true;
                saveGame();
                resetStateStack();
                setState(1);
                break;
            }
            case 23: {
                Sound.musicOn = false;
                Sound.sfxOn = false;
                saveGame();
                resetStateStack();
                setState(1);
                break;
            }
            case 24: {
                // Without debugMode, this opens state 26 instead of the load screen.
                if (!debugMode) {
                    setState(26);
                    break;
                }
                switchMenu(loadScreen);
                break;
            }
            case 26: {
                gameMode = 9;
                Sound.reset();
                errorIcon = null;
                // Selections 28 to 48 are shifted up by 21. For example, 30 becomes 51, so
                // levelIndex 51/7 = 7. The clamp keeps levelIndex at 7 or below.
                if (selected >= 28 && selected < 49) {
                    selected += 21;
                }
                levelIndex = selected / 7;
                if (levelIndex > 7) {
                    levelIndex = 7;
                }
                initCountdown();
                level2 = selected;
                setState(13);
                break;
            }
            case 27: {
                switchMenu(animCodes);
                break;
            }
            case 31: {
                gameMode = 10;
                Sound.reset();
                int y = 0;
                // Finds the highest index below 7 whose animFrames count is positive. The random
                // group is drawn from 0 up to that index.
                for (int i = 0; i < 7; i++) {
                    if (animFrames[i] > 0) {
                        y = i;
                    }
                }
                // Example: if the draws return 2 and 1, the level is 2+1*7 = 9 and levelIndex is
                // 9/7 = 1.
                int level = randomBelow(6) + randomBelow(y + 1) * 7;
                levelIndex = level / 7;
                initCountdown();
                level2 = level;
                setState(13);
                break;
            }
            case 32: {
                initPages(0, 32);
                break;
            }
            case 33: {
                initPages(1, 33);
                break;
            }
            case 34: {
                switchMenu(endScreen);
                break;
            }
            case 35: {
                setState(5);
                actionFlags = -1;
                autoSave = true;
                saveGame();
                byte[] bytes = loadResource(105);
                try {
                    // Text-loading failures are swallowed, and state 5 is already set at that
                    // point.
                    Config.loadText(new String(bytes, "UTF-8"), 0);
                } catch (Exception ex) {
                }
                break;
            }
            case 36: {
                initPages(2, 36);
                break;
            }
            case 37:
                switchMenu(shopScreen);
                break;
            case 38: {
                popState();
                actionFlags = -1;
                break;
            }
            case 39: {
                hasSavedScore = !hasSavedScore;
                break;
            }
            case 40: {
                cancelled = !cancelled;
                break;
            }
            case 41: {
                // Both sound flags flip together. Turning on plays sound 4, and turning off resets
                // playback.
                Sound.musicOn = !Sound.musicOn;
                Sound.sfxOn = !Sound.sfxOn;
                if (Sound.musicOn) {
                    Sound.play(4, 1);
                } else {
                    Sound.reset();
                }
                break;
            }
            case 43: {
                if (debugMode) {
                    switchMenu(armorCodes);
                } else {
                    // Without debugMode, the main-menu offsets are applied and state 3 is entered
                    // instead of opening the armor screen.
                    applyOffsets(mainMenu, 1);
                    setState(3);
                }
                break;
            }
            case 49: {
                // Same selection rule as the select key: listed codes run at once, and others arm
                // the 433 ms cooldown.
                if (comboCount2 > 0 && cooldown3 <= 0) {
                    switch (activeMenu[cursorIndex]) {
                        case 6:
                        case 8:
                        case 9:
                        case 12:
                        case 15:
                        case 18:
                        case 24:
                        case 27:
                        case 32:
                        case 33:
                        case 34:
                        case 36:
                        case 37:
                        case 39:
                        case 40:
                        case 41:
                        case 42:
                        case 43:
                        case 501: {
                            gameOver = false;
                            handleCommand(activeMenu[cursorIndex]);
                            break;
                        }
                        default: {
                            cooldown3 = 433;
                            break;
                        }
                    }
                }
                break;
            }
            case 52: {
                // On bufferA this opens keyCodesA. Everywhere else it acts as back.
                if (activeMenu == bufferA) {
                    switchMenu(keyCodesA);
                    break;
                }
                popState();
                break;
            }
            case 54: {
                switchMenu(actionCodes);
                break;
            }
            case 103: {
                if (gameMode == 9) {
                    // In mode 9, a non-positive ammo2 stores 3 and a positive one is copied. The
                    // game saves both before and after the level starts, so cash is persisted at
                    // both points.
                    if (ammo2 <= 0) {
                        bgColorIndex = 3;
                    } else {
                        bgColorIndex = ammo2;
                    }
                }
                bestDistance = cash;
                saveGame();
                initCountdown();
                startLevel(level2);
                setState(16);
                bestDistance = cash;
                saveGame();
                break;
            }
            case 104: {
                // Applies the same ammo2 rule as code 103, then returns to state 1 and saves after
                // the state change.
                if (gameMode == 9) {
                    if (ammo2 <= 0) {
                        bgColorIndex = 3;
                    } else {
                        bgColorIndex = ammo2;
                    }
                }
                bestDistance = cash;
                setState(1);
                saveGame();
                break;
            }
            case 349: {
                // Marks every entry unlocked, sets each animFrames count to 10 and bestDistance to
                // 50000000, saves, and opens the bufferA grid.
                for (int i = 0; i < unlocked.length; i++) {
                    unlocked[i] = true;
                }
                for (int i = 0; i < animFrames.length; i++) {
                    animFrames[i] = 10;
                }
                bestDistance = 50000000L;
                saveGame();
                switchMenu(bufferA);
                break;
            }
            case 499: {
                // Codes 499 to 505 and 628 differ only in gameMode. Each picks a random group j
                // and starts at its first level, j*7.
                gameMode = 3;
                Sound.reset();
                int j = randomBelow(4);
                if (j == 4) {
                    j = 7;
                }
                levelIndex = j;
                initCountdown();
                level2 = j * 7;
                setState(13);
                break;
            }
            case 500: {
                gameMode = 0;
                Sound.reset();
                int j = randomBelow(4);
                if (j == 4) {
                    j = 7;
                }
                levelIndex = j;
                level2 = j * 7;
                initCountdown();
                setState(13);
                break;
            }
            case 501: {
                switchMenu(optionsMenu);
                break;
            }
            case 503: {
                gameMode = 1;
                Sound.reset();
                int j = randomBelow(4);
                if (j == 4) {
                    j = 7;
                }
                levelIndex = j;
                level2 = j * 7;
                initCountdown();
                setState(13);
                break;
            }
            case 504: {
                gameMode = 2;
                Sound.reset();
                int j = randomBelow(4);
                if (j == 4) {
                    j = 7;
                }
                levelIndex = j;
                level2 = j * 7;
                initCountdown();
                setState(13);
                break;
            }
            case 505: {
                gameMode = 5;
                Sound.reset();
                int j = randomBelow(4);
                if (j == 4) {
                    j = 7;
                }
                levelIndex = j;
                level2 = j * 7;
                initCountdown();
                setState(13);
                break;
            }
            case 616: {
                levelIndex = 0;
                switchMenu(creditsScreen);
                break;
            }
            case 619: {
                // Codes 619 and 620 differ only in the value given to cancelled before the same
                // refresh, load and state-26 sequence.
                cancelled = false;
                refreshSettings();
                loadLevel2(8);
                setState(26);
                break;
            }
            case 620: {
                cancelled = true;
                refreshSettings();
                loadLevel2(8);
                setState(26);
                break;
            }
            case 624: {
                prepareScreen();
                initScreen();
                setState(29);
                break;
            }
            case 628: {
                // The flag is set just before it is tested, so this branch always starts a mode-8
                // level.
                deluxeEnabled = true;
                if (deluxeEnabled) {
                    gameMode = 8;
                    Sound.reset();
                    int j = randomBelow(4);
                    if (j == 4) {
                        j = 7;
                    }
                    levelIndex = j;
                    initCountdown();
                    level2 = j * 7;
                    setState(13);
                }
                break;
            }
            default: {
                break;
            }
        }
        // Marks the command as handled, which stops updateGameLogic from re-dispatching the entry
        // every update.
        gameOver = true;
    }

    /**
     * Per-frame driver for menu screens. Outside the paused main menu it runs updateGameLogic. On
     * the paused main menu it animates markers and waits for a key or for finished.
     */
    private static void updateGameFrame() {
        ++idleTicks;
        // autoFire loads level 9 only on the first two frames and is cleared on any later frame.
        if (frameCounter <= 1 && autoFire) {
            loadLevel2(9);
        } else {
            autoFire = false;
        }
        if (activeMenu != introScreen && packetBuffer != null) {
            loadStory(packetBuffer, false);
        }
        if (activeMenu != mainMenu || !paused) {
            updateGameLogic();
            return;
        }
        if (elapsedMs2 > 866L) {
            // Java remainder keeps the sign of nextInt, so w spans 5889 to 47359 and w2 spans 3457
            // to 45183.
            int w = 26624 + random.nextInt() % 20736, w2 = 24320 + random.nextInt() % 20864;
            // A -1 marker spawns every 4th frame, and a -2 marker at fresh coordinates every 10th
            // frame.
            if (frameCounter % 4 == 0) {
                spawnMarker(w, w2, randomBelow(4), -1);
            }
            if (frameCounter % 10 == 0) {
                w = 26624 + random.nextInt() % 20736;
                w2 = 24320 + random.nextInt() % 20864;
                spawnMarker(w, w2, randomBelow(4), -2);
            }
            updateShots();
            // The screen stays paused until a key in mask 0x80810 is pressed or finished is
            // already set.
            if ((keyMask & 0x80810) == 0x0 && !finished) {
                return;
            }
            paused = false;
            buttonPanels = null;
            // finished is set only when elapsedMs2 passes 5000 ms with Config enabled, or 4000 ms
            // without it.
            if (elapsedMs2 > 5000L && Config.enabled) {
                finished = true;
            } else if (!Config.enabled && elapsedMs2 > 4000L) {
                finished = true;
            }
            saveGame();
            // With Config enabled, this repeats the sequence of command 35: enter state 5, save
            // and load text resource 105.
            if (Config.enabled) {
                setState(5);
                actionFlags = -1;
                autoSave = true;
                saveGame();
                byte[] bytes = loadResource(105);
                try {
                    Config.loadText(new String(bytes, "UTF-8"), 0);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Raises fadeLevel2 by one per frame up to 10. Input is read only once it reaches 9, so from 0
     * the first nine frames ignore keys.
     */
    private static void updateIntroFrame() {
        ++idleTicks;
        if (fadeLevel2 < 10) {
            ++fadeLevel2;
        }
        if (fadeLevel2 >= 9) {
            updateGameLogic();
        }
    }
}
