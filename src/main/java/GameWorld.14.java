/*
 * Draws and advances the screens around a race: the results table that compares a finished run
 * with the stored per-track records, the level summary that pays the bonus pool out as coins, the
 * start screen with its sliding panel and intro text, and a staged loader that builds a level one
 * step per call. All state is shared through static fields, so the draw methods only read what the
 * update methods (saveRecords, tickCountdown, updateSlide, nextFunction) have set. keyState is
 * tested against bit masks to detect input, and stateTime drives every timed step and the 500 ms
 * blink phase. Freeing runs in the opposite direction: releaseLevelAssets and clearArrays drop
 * level references, and loadMenu loads the menu assets.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld
        extends Canvas
        implements Runnable {
    public static String version                 = "x.x.x";
    public static int textScrollOffset          = 0;
    public static boolean isRunning          = true;
    public static boolean[] stageCleared;
    public static boolean[] achieved;
    public static boolean isBonusMode;
    public static int cursorX3;
    public static int selectedIndex;
    public static int currentLegTick;
    public static int stageIndex;
    public static int cheatStep;
    public static Racer[] racers;
    public static Indicator[] sprites;
    public static int levelIndex3;
    public static Missile[] bomb;
    public static Missile[] missile;
    public static int oldBombCount;
    public static int oldMissileCount;
    /**
     * navState values 9 and 10 take their own branches on the start screen, in the summary medal
     * display and when intro text is picked.
     */
    public static byte navState;
    public static boolean helpEnabled;
    public static int returnState;
    /**
     * The bonus pool is paid out as coins by tickCountdown, and drawLevelSummary displays it as
     * bonusPool / 1000 * 10.
     */
    public static long bonusPool;
    /**
     * tickCountdown measures elapsed wall-clock time from this value to decide whether the pool
     * drains step by step, is paid all at once, or is left alone.
     */
    public static long lastFrameTime;
    public static boolean rewardSkipped;
    public static Image menuBackground;
    public static int   mapResource;
    /**
     * Input is held as a bit set, and callers test it with masks such as 0x80810, 0x810, 0x80 and
     * 0x200.
     */
    public static int keyState;
    public static int coins2;
    public static int levelResource;
    public static int depthIndex;
    public static Image buffer;
    public static Graphics bufferGraphics;
    public static Image spriteImage;
    public static Graphics spriteGraphics;
    public static int currentWeapon;
    public static int redrawFlags;
    public static short[] starCount;
    public static int numStars;
    public static int actionDelay;
    // Per-track records: five entries per track starting at index 17
    public static long[] records;
    public static int actionDelay2;
    public static long raceTime;
    public static int advanceDelay;
    public static long bestTime;
    public static int currentMoves;
    public static int currentShots;
    public static long currentBonus;
    public static long frameTime;
    /**
     * Time spent in the current state. It gates the steps at 440, 733 and 10000 ms, and stateTime
     * % 500 < 250 gives the shared half-second blink.
     */
    public static long stateTime;
    public static long deltaTime;
    public static short[][] starField;
    public static AnimatedSprite[] shieldEffect;
    public static int maxShieldEffect;
    public static int oldBombs;
    public static boolean blinkState;
    public static int medalCount;
    public static int blinkCounter;
    public static int mapScrollX;
    public static int highAct;
    public static int musicId;
    public static int speedAct;
    public static int medalType;
    public static int currentStars;
    public static Indicator sun;
    public static Image menuImage;
    public static AnimatedSprite[] cards;
    public static int cardCount;
    public static AnimatedSprite[] numbers;
    public static int numberCount;
    public static AnimatedSprite[] objects;
    public static int objectCount;
    public static AnimatedSprite[] items;
    public static int itemCount;
    public static String[] labels;
    public static int[] numberX;
    public static int[] numberY;
    public static int[] numberLevel;
    public static int[] numberMaxLevel;
    public static int[] numberV;
    public static AnimatedSprite[] bonus;
    public static int bonusCount;
    public static int currentLevel;
    /**
     * The slide offset grows by 2560 on each update while the slide runs; once it passes -1280 the
     * game moves to state 14.
     */
    public static int slideOffset;
    /**
     * blinkOn and lastBlinkTime are shared by every caller of blinkTimer, so all blinking driven
     * by it stays in one phase.
     */
    public static boolean blinkOn;
    public static long lastBlinkTime;
    public static int panelX;
    /**
     * Unlike its neighbours this is an instance field. Loading stage 14 sets it, and stage 15
     * reads it to choose between state 16 and the intro state 15.
     */
    public boolean skipIntro = false;
    public static boolean continueAvailable;
    /**
     * It is indexed by map number up to 9 in loadLevel2, so it needs at least ten entries.
     */
    public static int[] backgroundColors;
    public static int backgroundColor;
    /**
     * The staged loader counts up through this field. Calls are meant to start from -1 so that the
     * first call runs stage 0, and the count stops at 15.
     */
    public static int loadingStage;
    public static boolean showProgress;
    /**
     * -1 means no tip is on screen. Paging keeps the value in 0..15, and any value of 0 or more
     * holds the loader at stage 15.
     */
    public static int tipIndex;
    /**
     * Each row belongs to a level. Column 0 selects the help image and the intro string block, and
     * column 3 is the map passed to loadLevel2.
     */
    public static int[][] trackTable;
    public static boolean tipsEnabled;
    public static int slideTimer;
    public static boolean slideActive;
    public static boolean loadingDone;
    public static int hintX;
    public static int hintY;
    public static String introText;
    public static Image mainMenuImage;
    public static Image helpImage;
    /**
     * Holds the map number of the help image currently loaded, so loadHelpImage can skip reloading
     * the same image.
     */
    public static byte helpImageIndex;


    /**
     * Each stat is kept only if it is lower than the stored record, so lower always counts as
     * better. For track currentLevel the slots are 17 + 5n (time), 18 + 5n (moves), 19 + 5n
     * (bonus) and 20 + 5n (shots); for example, level 2 stores its time at records[27].
     */
    private void saveRecords() {

        // After 10 seconds in this state, the records are rewritten on every call without waiting
        // for input.
        if (stateTime > 10000L) {
            if (bestTime < records[17 + 5 * currentLevel])
            { records[17 + 5 * currentLevel] = bestTime; }
            if (currentMoves < records[18 + 5 * currentLevel])
            { records[18 + 5 * currentLevel] = currentMoves; }
            if (currentShots < records[20 + 5 * currentLevel])
            { records[20 + 5 * currentLevel] = currentShots; }
            if (currentBonus < records[19 + 5 * currentLevel])
            { records[19 + 5 * currentLevel] = currentBonus; }
        }

        // When any key in the mask is pressed, the records are written again, and then the day
        // advances and the timers reset, in that order.
        if ((keyState & 0x80810) != 0) {
            if (bestTime < records[17 + 5 * currentLevel])
            { records[17 + 5 * currentLevel] = bestTime; }
            if (currentMoves < records[18 + 5 * currentLevel])
            { records[18 + 5 * currentLevel] = currentMoves; }
            if (currentShots < records[20 + 5 * currentLevel])
            { records[20 + 5 * currentLevel] = currentShots; }
            if (currentBonus < records[19 + 5 * currentLevel])
            { records[19 + 5 * currentLevel] = currentBonus; }

            advanceDay();
            resetTimers();
        }

    }

    /**
     * Draws the scene, a panel and a two-column table. The run's value goes at x 102 and the
     * stored record at x 146, and each beaten record blinks in colour 11.
     */
    private static void drawResults(Graphics graphics) {
        Indicator.prepare(graphics);
        paintFrame(graphics);
        drawSprites(graphics, false);
        graphics.setClip(0, 0, 176, 204);
        drawPanel(graphics, 1, 0, 114, 102,
                false, false);
        // The heading is wrapped to the full 176 px width and drawn centred at x 88 through the
        // shared graphics.
        short[] lines = sprites[3].wrapLines(getChunkBytes(651), 176);
        sprites[3].drawWrapped(Indicator.sharedGraphics(), getChunkBytes(651), lines, 88, 58, 0, -1, 3);
        Indicator.textOffset = 0;
        try {
            // The font's colour is saved here and restored after every highlighted row, so one
            // blinking row cannot tint the rows below it. An exception anywhere in this block
            // skips all remaining rows, but the hint is still drawn.
            int color = sprites[2].colorIndex;

            sprites[2].drawText(new String(getChunkBytes(656), "UTF-8"), 102, 81, 3);
            sprites[2].drawText(new String(getChunkBytes(657), "UTF-8"), 146, 81, 3);
            sprites[2].drawText(new String(getChunkBytes(106), "UTF-8"), 7, 90, 6);

            // a new record blinks in the highlight colour
            if (bestTime < records[17 + 5 * currentLevel] && stateTime % 500L < 250L)
            { sprites[2].setColorIndex(11); }

            sprites[2].drawText(new String(getChunkBytes(664), "UTF-8"), 14, 99, 6);
            sprites[2].drawText(formatTime(bestTime, false), 102, 99, 3);
            sprites[2].setColorIndex(color);

            // A stored time of 360000000 is shown as a dash instead of a formatted time.
            if (records[17 + 5 * currentLevel] == 360000000L)
            { sprites[2].drawText("-", 146, 99, 3); } else
            { sprites[2].drawText(formatTime(records[17 + 5 * currentLevel], false), 146, 99, 3); }

            // Only stage 56 shows the extra bonus row at y 108.
            if (stageIndex == 56) {
                if (currentBonus < records[19 + 5 * currentLevel] && stateTime % 500L < 250L)
                {
                    sprites[2].setColorIndex(11);
                }

                sprites[2].drawText(new String(getChunkBytes(673), "UTF-8"), 14, 108, 6);
                sprites[2].drawText(formatTime(currentBonus, false), 102, 108, 3);
                sprites[2].setColorIndex(color);

                if (records[19 + 5 * currentLevel] == 360000000L)
                { sprites[2].drawText("-", 146, 108, 3); } else
                { sprites[2].drawText(formatTime(records[19 + 5 * currentLevel], false), 146, 108, 3); }
            }

            sprites[2].setColorIndex(color);

            if (currentMoves < records[18 + 5 * currentLevel] && stateTime % 500L < 250L)
            { sprites[2].setColorIndex(11); }

            // Row labels are wrapped to 66 px so that they fit the left column before the value
            // column at x 102.
            short[] movesLines = sprites[2].wrapLines(getChunkBytes(653), 66);
            sprites[2].drawWrapped(Indicator.sharedGraphics(), getChunkBytes(653), movesLines, 7, 121, 0, -1, 6);
            sprites[2].drawText("" + currentMoves, 102, 121, 3);
            sprites[2].setColorIndex(color);

            // For moves and shots, the stored value 999999 is shown as a dash.
            if (records[18 + 5 * currentLevel] == 999999L)
            { sprites[2].drawText("-", 146, 121, 3); } else
            { sprites[2].drawText("" + records[18 + 5 * currentLevel], 146, 121, 3); }

            if (currentShots < records[20 + 5 * currentLevel] &&
                    stateTime % 500L < 250L) {
                sprites[2].setColorIndex(11);
            }

            short[] shotsLines = sprites[2].wrapLines(getChunkBytes(654), 66);
            sprites[2].drawWrapped(Indicator.sharedGraphics(), getChunkBytes(654), shotsLines, 7, 139, 0, -1, 6);
            sprites[2].drawText("" + formatNumber((long) currentShots), 102, 139, 3);
            sprites[2].setColorIndex(color);

            if (records[20 + 5 * currentLevel] == 999999L)
            { sprites[2].drawText("-", 146, 139, 3); } else
            { sprites[2].drawText("" + records[20 + 5 * currentLevel], 146, 139, 3); }

        } catch (Exception e) {
        }

        drawHint(graphics, hintX, hintY);
    }

    /**
     * Turns the bonus pool into coins based on time since lastFrameTime. Between 1 and 21 seconds
     * each call moves 1000 from the pool into 10 coins. For a pool of 2500, the first two calls
     * leave 1500 and then 500, and the third call pays 10 * (500 / 100) = 50 and empties the pool.
     */
    private void tickCountdown() {

        if (System.currentTimeMillis() - lastFrameTime > 1000L &&
                System.currentTimeMillis() - lastFrameTime <= 21000L) {
            int i;
            // Elapsed milliseconds are capped at 100.
            if ((i = (int) (System.currentTimeMillis() - lastFrameTime)) > 100) {
                i = 100;
            }
            if (i > 0) {
                int step = 0;
                if (bonusPool - 1000 >= 0L) {
                    bonusPool -= 1000L;
                    addCoins(10L);
                    redrawFlags |= 0x3e;
                } else {
                    addCoins(10 * (int) (bonusPool / 100L));
                    bonusPool = 0L;
                }
            } else {
                bonusPool = 0L;
            }
        } else if (System.currentTimeMillis() - lastFrameTime > 21000L) {
            // Past 21 seconds, whatever is left is paid at once as pool / 10000 * 100. For
            // example, 25000 gives 200 coins.
            addCoins(bonusPool / 10000L * 100L);
            bonusPool = 0L;
        }

        // A key press pays any remainder as pool / 1000 * 10 (2500 gives 20) and advances the day,
        // even when the pool is already empty.
        if ((keyState & 0x80810) != 0) {
            if (bonusPool > 0L) {
                addCoins(10 * (int) (bonusPool / 1000L));
                bonusPool = 0L;
            }
            advanceDay();
        }

    }

    /**
     * Draws the end-of-level panel with the race time, the bonus, and the reward when it was not
     * skipped. In navState 9 it also draws the medal and the stage-clear frames, then sets
     * showProgress.
     */
    private static void drawLevelSummary(Graphics graphics) {
        Indicator.prepare(graphics);
        graphics.setClip(0, 0, 176, 204);

        paintFrame(graphics);
        drawSprites(graphics, false);

        graphics.setClip(0, 0, 176, 204);
        drawPanel(graphics, 1, 0, 82, 102,
                false, false);

        short[] lines = sprites[3].wrapLines(getChunkBytes(44), 176);
        sprites[3].drawWrapped(Indicator.sharedGraphics(), getChunkBytes(44), lines, 88, 69, 0, -1, 3);
        Indicator.textOffset = 0;
        try {
            sprites[2].drawText(new String(getChunkBytes(106), "UTF-8") +
                    formatTime(raceTime + 999L, false), 44, 94, 17);

            // The bonus uses the same pool / 1000 * 10 rate as the key-press payout in
            // tickCountdown, so the figure shown matches what that payout gives.
            sprites[2].drawText(new String(getChunkBytes(671), "UTF-8") + " " +
                    bonusPool / 1000L * 10L, 132, 94, 17);

            if (!rewardSkipped) {
                // The reward grows with the level as 2000 * (currentLevel + 1). For example, level
                // 2 shows 6000.
                sprites[2].drawText(new String(getChunkBytes(45), "UTF-8") + " " +
                        formatNumberText(formatNumber((long) (2000 * (currentLevel + 1)))), 88, 103, 17);
            }

        } catch (Exception e) {
        }

        if (navState == 9) {
            int offset = 0;
            // Medal type 1 uses sprites[23], type 2 uses sprites[24], and so on. A shown medal
            // pushes the clear frames 19 px to the right.
            if (medalCount > 0) {
                sprites[23 + medalType - 1].drawFrame(graphics, 0, 69, 109, 0);
                offset = 19;
            }
            // On a stage not yet cleared, frame 29 blinks over frame 28 for 250 of every 500 ms
            // while blinkState is set. A cleared stage shows both frames steadily.
            if (!stageCleared[stageIndex]) {
                if (blinkState) {
                    sprites[11].drawFrame(graphics, 28, 88 + offset, 109, 0);
                    if (stateTime % 500L < 250L) {
                        sprites[11].drawFrame(graphics, 29, 88 + offset, 109, 0);
                    }
                } else {
                    sprites[11].drawFrame(graphics, 28, 88 + offset, 109, 0);
                }
            } else {
                sprites[11].drawFrame(graphics, 28, 88 + offset, 109, 0);
                sprites[11].drawFrame(graphics, 29, 88 + offset, 109, 0);
            }
        }

        drawHint(graphics, hintX, hintY);
        drawHud(graphics);
        showProgress = true;
    }

    /**
     * Waits 733 ms, then starts a 366 ms timer on a key press. The offset advances while the timer
     * runs or while the slide is inactive.
     */
    private static void updateSlide() {

        if (stateTime < 733L) {
            return;
        }

        if ((keyState & 0x80810) != 0 && slideTimer <= 0) {
            slideTimer = 366;
        }

        if (slideTimer > 0 || !slideActive) {
            slideOffset += 2560;
            // The timer counts down by the frame's deltaTime, so its length is in milliseconds and
            // does not depend on frame rate.
            slideTimer = (int) (slideTimer - deltaTime);
            if (slideTimer <= 0 || !slideActive) {
                // The state changes only after the offset has passed -1280. Until then the timer
                // is set back to 1 so the slide keeps moving on the next call.
                if (slideOffset > -1280) {
                    setGameState(14);
                    return;
                }

                slideTimer = 1;
            }
        }

    }

    /**
     * Draws the back buffer 20 px down, slides the panel in, and draws the HUD and slots. Once the
     * slide is finished and 733 ms have passed, it adds the state message or the level title.
     */
    private static void drawStartScreen(Graphics graphics) {
        graphics.setClip(0, 0, 176, 204);

        graphics.drawImage(buffer, 0, 20, 0);

        // the panel slides in while the intro text is shown
        if (introText != null && stateTime < 440L) {
            // The panel's y position climbs from 102 - 440 / 16 = 75 at time 0 to 102 at 440 ms.
            // At 240 ms it is 102 - 200 / 16 = 90.
            drawPanel(graphics, 1, 0, 63,
                    (int) (102L - (440L - stateTime) / 16L),
                    true, false);
        } else {
            // Clearing introText means the slide-in plays only once, even if stateTime later
            // starts again below 440.
            introText = null;
            drawPanel(graphics, 1, 0, 63, 102,
                    false, false);
        }

        if (slideTimer > 0) {
            racers[0].draw(graphics, false);
        }
        drawHud(graphics);
        redrawFlags = 1;

        drawSlots(graphics);

        if (slideTimer <= 0 && stateTime >= 733L) {
            Indicator.prepare(graphics);

            if (navState != 9 && navState != 10) {
                Indicator.textOffset = 0;
                try {
                    int stringId = 291;

                    // Each listed navState picks its own message string, and any other value shows
                    // string 291.
                    switch (navState) {
                        case 0:
                            stringId = 501;
                            break;
                        case 1:
                            stringId = 504;
                            break;
                        case 2:
                            stringId = 505;
                            break;
                        case 3:
                            stringId = 500;
                            break;
                        case 5:
                            stringId = 506;
                            break;
                        case 8:
                            stringId = 629;
                            break;
                        default:
                            break;
                    }

                    sprites[3].drawText(new String(getChunkBytes(stringId), "UTF-8"), 88, 102, 3);

                } catch (Exception e) {
                }
                Indicator.textOffset = 0;
            } else {
                Indicator.textOffset = 0;
                sprites[3].setMode(0);

                try {
                    // The title string is chosen by level, as 90 + currentLevel, and wrapped to
                    // 200 px.
                    String title = new String(getChunkBytes(90 + currentLevel), "UTF-8");
                    short[] lines = sprites[3].wrapLines(title.getBytes("UTF-8"), 200);
                    sprites[3].drawWrapped(graphics,
                            title.getBytes("UTF-8"), lines, 88, 93, 0, -1, 3);
                    Indicator.textOffset = 0;
                    if (stageIndex == 56)
                    {
                        sprites[2].drawText(new String(getChunkBytes(99), "UTF-8") + " 8", 88, 111, 3);
                    }
                    else
                    {
                        // The stage number is stageIndex % 7 + 1. For example, stage 10 shows 4,
                        // and stage 56 always shows 8.
                        sprites[2].drawText(new String(getChunkBytes(99), "UTF-8") + " " + (stageIndex % 7 + 1),
                                88, 111, 3);
                    }
                } catch (Exception e) {
                }
            }

            drawHint(graphics, hintX, hintY);
            return;
        }

    }

    /**
     * Loads fonts, palettes and level sprites for a map. Maps 8 and 9 turn off continue and use
     * colour 8 for the fonts and sprite 11. Map 9 also loads palettes 9 and 10 into sprite 7 and
     * gives sprite 9 colour 10. All other maps use their own index throughout.
     */
    private static void loadLevel2(int map) {
        if (map == 9) {
            continueAvailable = false;
            sprites[2].images = null;
            sprites[2].setColorIndex(8);
            sprites[3].images = null;
            sprites[3].setColorIndex(8);

            backgroundColor = backgroundColors[9];
            sprites[6].images = null;
            sprites[6].loadPalette(9);
            sprites[6].setColorIndex(9);
            sprites[7].images = null;
            sprites[7].loadPalette(9);
            sprites[7].loadPalette(10);
            sprites[7].setColorIndex(9);
            // Sprites 9 and 11 are set to null and reloaded only between opening "/d1" and
            // clearResource, the same order loadMenu and the loader stages follow.
            loadResource("/d1", true);
            sprites[9] = null;
            loadSprite(9, 9);
            sprites[9].setColorIndex(10);
            sprites[11] = null;
            loadSprite(11, 11);
            sprites[11].setColorIndex(8);
            clearResource();
            return;
        }

        if (map == 8) {
            continueAvailable = false;
            sprites[2].images = null;
            sprites[2].setColorIndex(8);
            sprites[3].images = null;
            sprites[3].setColorIndex(8);

            backgroundColor = backgroundColors[map];
            sprites[6].images = null;
            sprites[6].loadPalette(map);
            sprites[6].setColorIndex(map);
            sprites[7].images = null;
            sprites[7].loadPalette(map);
            sprites[7].setColorIndex(map);
            loadResource("/d1", true);
            sprites[9] = null;
            loadSprite(9, 9);
            sprites[9].setColorIndex(map);
            sprites[11] = null;
            loadSprite(11, 11);
            sprites[11].setColorIndex(8);
            clearResource();
            return;
        }

        continueAvailable = true;

        sprites[2].images = null;
        sprites[2].setColorIndex(map);
        sprites[3].images = null;
        sprites[3].setColorIndex(map);

        backgroundColor = backgroundColors[map];

        sprites[6].images = null;
        sprites[6].loadPalette(map);
        sprites[6].setColorIndex(map);
        sprites[7].images = null;
        sprites[7].loadPalette(map);
        sprites[7].setColorIndex(map);
        loadResource("/d1", true);
        sprites[9] = null;
        loadSprite(9, 9);
        sprites[9].setColorIndex(map);
        sprites[11] = null;
        loadSprite(11, 11);
        sprites[11].setColorIndex(map);
        clearResource();

    }

    /**
     * Runs one loading stage per call, so the screen can redraw between steps. The count advances
     * before the switch and stops at 15, where the method then runs on every call until the tip is
     * dismissed. Stages 12 and 13 have no work.
     */
    private void nextFunction() {
        if (loadingStage != 15) {
            loadingStage++;
        }
        switch (loadingStage) {
            case 0:
                tipIndex = -1;
                levelIndex3 = currentLevel;
                panelX = -176;
                skipIntro = false;
                menuBackground = null;
                showProgress = true;
                return;
            case 1:
                clearSprites();
                clearHudImages();
                unloadGroup(0);
                sprites[65] = null;
                loadLevel2(trackTable[currentLevel][3]);
                showProgress = true;
                return;
            case 2:
                loadResource("/si", true);
                loadSprite(16, 3);
                loadSprite(17, 4);
                loadSprite(56, 6);
                loadSprite(62, 12);
                // Starts on a random tip from 0 to 10, which drawGame3 shows while loading
                // continues.
                tipIndex = randomBelow(11);
                return;
            case 3:
                loadSprite(50, 0);
                loadSprite(56, 6);
                loadSprite(58, 8);
                loadSprite(57, 7);
                return;
            case 4:
                loadSprite(64, 14);
                return;
            case 5:
                loadSprite(67, 17);
                loadSprite(66, 16);
                loadSprite(65, 15);
                return;
            case 6:
                loadSprite(68, 18);
                menuImage = buildBackground(levelIndex3);
                return;
            case 7:
                // Each resource file is closed before the next one opens. "/si2" stays open from
                // stage 8 until stage 9 has loaded from it.
                clearResource();
                loadResource("/si1", true);
                loadSprite(71, 3);
                loadSprite(78, 10);
                loadSprite(73, 5);
                loadSprite(80, 11);
                loadSprite(70, 2);
                loadSprite(75, 7);
                loadSprite(77, 9);
                loadSprite(79, 11);
                loadSprite(82, 14);
                loadSprite(83, 15);
                loadSprite(85, 17);
                loadSprite(88, 20);
                loadSprite(89, 21);
                loadSprite(90, 22);
                return;
            case 8:
                clearResource();
                loadResource("/si2", true);
                return;
            case 9:
                loadSprite(99, 5);
                loadSprite(100, 6);
                clearResource();
                loadSoundGroup(2);
                return;
            case 10:
                if (helpImage == null && helpEnabled)
                {
                    loadHelpImage(trackTable[currentLevel][0]);
                }
                break;
            case 11:
                startLevel(stageIndex);
                return;
            case 14:
                // No intro text is picked for navState 10, or for navState 9 while help is off.
                if (navState != 10 && (navState != 9 || helpEnabled)) {
                    int stringId = -1;
                    switch (stageIndex % 7) {
                        case 0:
                            if (navState != 9 && navState != 10) {
                                // Outside navState 9, the id is 597 + navState * 2, so navState 3
                                // gives 603. In navState 9 it is 509 + map * 3 (map 2 gives 515),
                                // and stage position 3 adds 1.
                                stringId = 597 + navState * 2;
                            } else {
                                stringId = 509 +
                                        trackTable[currentLevel][0] * 3;
                            }
                            break;
                        case 3:
                            stringId = 509 +
                                    trackTable[currentLevel][0] *
                                            3 + 1;
                            break;
                        case 7:
                            if (navState == 9) {
                                stringId = 509 +
                                        trackTable[currentLevel][0] *
                                                3 + 2;
                            } else if (currentLevel == 0) {
                                stringId = 597 + navState * 2;
                            }
                            break;
                        default:
                            break;
                    }
                    // The intro plays only if a string was found and a help image exists.
                    // Otherwise state 16 is entered directly.
                    skipIntro = true;
                    if (stringId >= 0) {
                        introText = getChunkString(stringId);
                        skipIntro = false;
                    }
                    if (helpImage == null) {
                        skipIntro = true;
                    }
                } else {
                    skipIntro = true;
                }

                loadingDone = true;
                // Loading is finished here, and System.gc() asks the VM to reclaim what the
                // earlier stages freed.
                System.gc();
                return;
            case 15:

                // tips can be paged through while waiting
                if (tipsEnabled) {
                    // Paging wraps within 0..15, so paging back from tip 0 goes to 15.
                    if ((keyState & 0x80) != 0) {
                        tipIndex--;
                        if (tipIndex < 0) {
                            tipIndex = 15;
                        }
                    }
                    if ((keyState & 0x200) != 0) {
                        tipIndex++;
                        if (tipIndex >= 16)
                        { tipIndex = 0; }
                    }

                }

                // A key in mask 0x810 dismisses the tip. After that the next state is set and the
                // music starts, all in the same call.
                if (tipIndex >= 0 &&
                        (keyState & 0x810) != 0) {
                    tipIndex = -1;
                }

                if (tipIndex == -1) {
                    showProgress = false;

                    if (skipIntro) {
                        setGameState(16);
                    } else {
                        // State 15 plays the intro with slideActive set, and returnState 16 is the
                        // state to use when it ends.
                        returnState = 16;
                        slideActive = true;
                        if (helpImage == null) {
                            loadHelpImage(trackTable[currentLevel][0]);
                        }
                        setGameState(15);
                    }
                    SoundPlayer.play(musicId, -1);
                }

                break;
            default:
                break;
        }

    }

    private static void loadHelpImage(int map) {
        // This parses as (index differs and map < 7) or no image. An image for map 8 stays in
        // place if one is already loaded, and any missing image is reloaded.
        if (helpImageIndex != map && map < 7 || helpImage == null) {
            helpImage = null;
            try {
                helpImage = Image.createImage("/h" + map);

            } catch (Exception e) {
            }

            // The index is recorded even if loading failed. A later call still retries only
            // because helpImage is then null.
            helpImageIndex = (byte) map;

        }
    }

    /**
     * Draws the loading screen over a solid fill. It shows the tip menu while a tip is active, and
     * otherwise the progress bar for loadingStage out of 14.
     */
    private static void drawGame3(Graphics graphics) {
        if (loadingStage < 0) {
            return;
        }

        graphics.setClip(0, 0, 176, 204);
        graphics.setColor(132387);
        graphics.fillRect(0, 0, 176, 204);

        if (tipIndex >= 0) {
            paintMenuItems(graphics);
        }

        if (tipIndex >= 0 && loadingStage == 15)
        {
            // Once loading has reached stage 15, the continue prompt blinks on a 500 ms cycle.
            if (blinkTimer(500L)) {
                sprites[2].drawText(getChunkString(100), 88, 192, 3);
                return;
            }

        } else if (showProgress) {
            drawProgress(graphics, loadingStage, 14);
        }

    }

    // toggles the blink flag once per interval
    private static boolean blinkTimer(long interval) {
        // This counts frameTime rather than the wall clock, so it only advances when frameTime is
        // updated. It toggles at most once per call, however long the gap.
        if (frameTime - lastBlinkTime >= interval) {
            blinkOn = !blinkOn;
            lastBlinkTime = frameTime;
        }
        return blinkOn;
    }

    /**
     * Drops the level's buffers, lists and sprite slots so memory can be reclaimed before the next
     * screen loads.
     */
    private static void releaseLevelAssets() {
        clearLevelData();
        clearArrays();
        clearShots();

        menuImage = null;
        spriteImage = null;
        spriteGraphics = null;
        buffer = null;
        bufferGraphics = null;

        sprites[67] = null;
        sun = null;
        sprites[58] = null;
        sprites[19] = null;
        sprites[50] = null;
        sprites[79] = null;
        sprites[86] = null;
        sprites[66] = null;
        sprites[96] = null;
        sprites[56] = null;
        sprites[70] = null;
        sprites[63] = null;
        sprites[64] = null;
        sprites[59] = null;
        sprites[60] = null;
        sprites[61] = null;
        sprites[62] = null;
        sprites[73] = null;
        sprites[78] = null;
        sprites[77] = null;
        sprites[75] = null;
        sprites[51] = null;
        sprites[71] = null;
        sprites[52] = null;
        sprites[65] = null;
        sprites[79] = null;
        sprites[82] = null;
        sprites[83] = null;
        sprites[99] = null;
        sprites[100] = null;
        sprites[85] = null;
        sprites[94] = null;
        sprites[84] = null;
        sprites[88] = null;
        sprites[89] = null;
        sprites[90] = null;
        sprites[80] = null;
    }

    /**
     * Each list is cleared up to its recorded count. The numbers array is always cleared across
     * 150 slots, so it needs at least that many, and racers needs at least 4.
     */
    private static void clearArrays() {
        for (int i = 0; i < 4; i++) {
            racers[i] = null;
        }

        if (bomb != null) {
            for (int i = 0; i < oldBombCount; i++) {
                bomb[i] = null;
            }
            bomb = null;
        }

        if (missile != null) {
            for (int i = 0; i < oldMissileCount; i++) {
                missile[i] = null;
            }
            missile = null;
        }

        if (cards != null) {
            for (int i = 0; i < cardCount; i++) {
                cards[i] = null;
            }
            cards = null;
        }
        cardCount = 0;
        if (numbers != null) {
            for (int i = 0; i < 150; i++) {
                numbers[i] = null;
            }
            numbers = null;
        }
        numberCount = 0;
        clearSlots();
        if (objects != null) {
            for (int i = 0; i < objectCount; i++) {
                objects[i] = null;
            }
            objects = null;
        }
        if (items != null) {
            for (int i = 0; i < itemCount; i++) {
                items[i] = null;
            }
            items = null;
            // The shared animation data and the number arrays are released only when items exist.
            AnimatedSprite.sharedData = null;

            labels = null;
            numberX = null;
            numberY = null;
            numberLevel = null;
            numberMaxLevel = null;
            numberV = null;
        }
        if (bonus != null) {
            for (int i = 0; i < bonusCount; i++) {
                bonus[i] = null;
            }
            bonus = null;
        }

        oldBombCount = 0;
        objectCount = 0;
        itemCount = 0;
        bonusCount = 0;
        shieldEffect = null;
        maxShieldEffect = 0;
        Racer.tempImage = null;
        Racer.tempG = null;
    }

    /**
     * Opens "/sm1", loads menu sprites 46, 48 and 49 into slots 1, 3 and 4, and closes it. If "/m"
     * fails to load, mainMenuImage keeps whatever value it had before.
     */
    private static void loadMenu() {

        loadResource("/sm1", true);
        menuBackground = null;

        try {
            mainMenuImage = Image.createImage("/m");
        } catch (Exception e) {
        }

        loadSprite(46, 1);

        loadSprite(48, 3);

        loadSprite(49, 4);
        clearResource();

    }

}
