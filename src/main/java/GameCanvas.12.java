/*
 * Runs the main play screen of a paddle-and-ball game, with all state kept in static fields that
 * every method reads and writes. updateGame2 is the per-frame step. It waits out loading, handles
 * keys and the countdown clock, moves paddles and balls, updates bricks, items, effects and
 * debris, then calls checkBallLost and checkLevelCleared, whose results drive the next frame.
 * drawGame paints the same state in layers inside a clip rectangle, and applyClip picks that
 * rectangle from the dirtyFlags bits. When a life is lost, bit 0x20 of players[0].flags is set and
 * deathTicks counts the frames until the ball respawns or the game ends.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static String version = "x.x.x";
    public static int selectedItem = 0;
    /**
     * Milliseconds between the last two playing frames, measured with System.currentTimeMillis in
     * updateGame2; it is subtracted from timeLeft and added to both elapsed counters.
     */
    public static int frameDelta = 0;
    public static int savedBallSpeed = 0;
    /**
     * Set to 1408 by checkBallLost whenever a lost ball costs a life or time.
     */
    public static int respawnDelay = 0;
    /**
     * Starts true and is cleared by checkBallLost on the first miss that costs a life or time.
     */
    public static boolean noMiss = true;
    /**
     * Time of the first launch press since the last counted miss; 0 means no launch yet, and
     * checkBallLost sets it back to 0.
     */
    public static long launchTime = 0L;
    public static int missStreak = 0;
    public static long bonusScore;
    /**
     * Frame counter for the periodic speed-up: each time it passes 128, every ball not held on the
     * paddle gains 64 speedBoost and the counter restarts, so the boost comes every 129 frames.
     */
    public static int speedUpTicks;
    public static boolean challengeMode;
    public static int cursor;
    public static int offset;
    public static int phaseCounter;
    public static int tick;
    public static int step;
    public static Player[] players;
    public static Sprite[] sprites;
    public static int stageType;
    public static boolean ready;
    public static long timestamp;
    public static Actor[] actors;
    public static int actorCount;
    public static int actorLimit;
    public static byte lives;
    public static byte gameMode;
    public static long lastScore;
    public static long score;
    public static int round;
    public static boolean playing;
    public static boolean showPrompt;
    /**
     * Remaining time in milliseconds, reduced by frameDelta while playing and capped at 599000
     * (599 seconds); a negative value triggers the time-out handling at the top of the play
     * branch.
     */
    public static long timeLeft;
    public static boolean needsReset;
    public static byte ballsSpawned;
    /**
     * 0 hides the gauge; 1 to 9 pick row gaugeLevel - 1 of gaugeColors, and 10 or more reuse row
     * 3; level 4 falls back to 3 after 101 frames.
     */
    public static byte gaugeLevel;
    public static byte flickerTicks;
    public static byte gaugeDecayTicks;
    public static int gaugeAnim;
    public static int[][] gaugeColors;
    /**
     * Bit masks of keys for this frame; the same mask 0x810 serves as the launch and fire input in
     * all three.
     */
    public static int keysPressed;
    public static int keysReleased;
    public static int keysHeld;
    public static String message;
    public static Graphics offscreenGraphics;
    public static int repaintFlags;
    /**
     * Bits choosing the redraw area in applyClip; drawGame sets 0x50 on every draw so at least the
     * playfield is redrawn.
     */
    public static int dirtyFlags;
    public static int cooldown;
    public static int menuState;
    public static int subState;
    public static short[] tableData;
    public static int rowCount;
    public static int columnCount;
    public static int originX;
    public static int originY;
    public static int viewWidth;
    public static int viewHeight;
    public static int scrollPos;
    public static int scrollSpeed;
    public static int elapsedMs;
    public static long totalElapsed;
    public static int hitCount;
    public static int missCount;
    public static int bonusCount;
    public static int pickupCount;
    public static int stageCount;
    public static long lastTickTime;
    /**
     * Counts down once per frame until it reaches -1; the one frame at which it equals 0 is when
     * updateGame2 tries to continue without a key press.
     */
    public static int inputDelay;
    public static int selection;
    public static Effect activeEffect;
    /**
     * Index 0 and index 1 are separate counts; a level with advanceWhenClear completes when [0] is
     * empty, [1] is non-empty and no ball is held.
     */
    public static int[] queueCounts;
    public static boolean advanceWhenClear;
    public static boolean eventHandled;
    public static boolean eventPending;
    public static long comboTime;
    public static short[][][] levelData;
    public static short loadingStep;
    public static Effect[] debris;
    /**
     * Live debris entries are packed in debris[0 .. debrisCount); removal moves the last entry
     * into the freed slot, so their order is not kept.
     */
    public static int debrisCount;
    /**
     * Indexed [column][row]; each cell holds the index into units of the unit covering it, and a
     * negative value marks an empty cell.
     */
    public static short[][] unitGrid;
    public static Unit[] units;
    public static int unitCount;
    public static int bestChain;
    /**
     * When 0, a lost ball in normal play costs neither a life nor time, and the debug key 0x10000
     * sets it to 0.
     */
    public static int lifeLossMode;
    public static int currentChain;
    public static Effect[] effects;
    public static boolean paused;
    public static long lastActionTime;
    public static int lockTicks;
    public static Effect[] items;
    public static int itemCount;
    /**
     * Recounted every frame by checkLevelCleared from the breakable units; set to 5 in challenge
     * mode or mode 2, and set to 2 when the idle item is spawned.
     */
    public static int bricksLeft;
    public static boolean messagePending;
    public static int blinkTicks;
    public static int screenId;
    public static int breakState;
    public static int breakTarget;
    public static int breakProgress;
    public static int catchState;
    /**
     * Idle timer: -1 means off; it starts at 0 once three or fewer bricks remain and spawns an
     * item after 300 counted frames.
     */
    public static int idleTicks;
    public static int laserState;
    public static int endState;
    /**
     * Frames since the player died: below 3 the explosion is drawn, at 3 finished debris is
     * purged, and at 9 either a new ball is placed or the game-over screen opens.
     */
    public static byte deathTicks;
    public static boolean needsBorder;
    public static boolean borderDisabled;
    public static int difficulty;
    /**
     * One row per difficulty; column 3 is used as a sprite colour by tryContinue.
     */
    public static int[][] difficultyTable;
    public static int[][] pathData;
    public static boolean debugMode;
    public static int[] gameOverMenu;
    public static int[] continueMenu;
    public static int bonusState;

    // Looks for an adjacent unit of the same shape and size that may be joined with the given one.
    private static int findNeighborUnit(int unitIndex, int minX, int maxX, int direction) {
        // Returns -1 both for a negative index and when no neighbour fits, so callers cannot tell
        // those two cases apart.
        int result = 0;
        if (unitIndex < 0) {
            return -1;
        }
        // A unit whose first kind is 6, 7, 8, 9 or 11 is never joined; the same five kinds are
        // also refused for every candidate neighbour.
        if (units[unitIndex].kinds[0] != 7 && units[unitIndex].kinds[0] != 6 && units[unitIndex].kinds[0] != 8 && units[unitIndex].kinds[0] != 9
                && units[unitIndex].kinds[0] != 11) {
            // Only shapes 0, 2, 4 and 6 are considered, and a neighbour must also have exactly the
            // same shape.
            if (units[unitIndex].shape == 0 || units[unitIndex].shape == 2 || units[unitIndex].shape == 4 || units[unitIndex].shape == 6) {
                int x = units[unitIndex].gridX;
                int y = units[unitIndex].gridY;
                int w = units[unitIndex].gridWidth;
                int h = units[unitIndex].gridHeight;
                int spareX = 0;
                int spareY = 0;
                int spareW = 0;
                // Left side, checked first only for direction 0: the cell just left of the unit
                // must start a unit on the same row with the same height whose left edge is not
                // before minX; e.g. a unit at x=4, y=1 looks at unitGrid[3][1].
                if (direction == 0 && x > 0 && unitGrid[x - 1][y] >= 0) {
                    short neighbor = unitGrid[x - 1][y];
                    if (y == units[neighbor].gridY && h == units[neighbor].gridHeight && units[unitIndex].shape == units[neighbor].shape && minX <= units[neighbor].gridX
                            && units[neighbor].kinds[0] != 7 && units[neighbor].kinds[0] != 6 && units[neighbor].kinds[0] != 8
                            && units[neighbor].kinds[0] != 9 && units[neighbor].kinds[0] != 11) {
                        return neighbor;
                    }
                }
                // Right side, checked for every direction except 2: the cell at x + w must start a
                // unit on the same row and height that ends at or before maxX; e.g. x=4, w=2 looks
                // at [6][y], and a neighbour with gridX 6 and width 3 fits only when maxX >= 9.
                if (direction != 2 && x + w < unitGrid.length && unitGrid[x + w][y] >= 0) {
                    short neighbor = unitGrid[x + w][y];
                    if (y == units[neighbor].gridY && h == units[neighbor].gridHeight && units[unitIndex].shape == units[neighbor].shape
                            && maxX >= units[neighbor].gridX + units[neighbor].gridWidth && units[neighbor].kinds[0] != 7 && units[neighbor].kinds[0] != 6
                            && units[neighbor].kinds[0] != 8 && units[neighbor].kinds[0] != 9 && units[neighbor].kinds[0] != 11) {
                        return neighbor;
                    }
                }
                // Direction 1 checks the left side only after the right one, so it prefers the
                // right, while direction 0 prefers the left; any other direction never looks left.
                if (direction == 1 && x > 0 && unitGrid[x - 1][y] >= 0) {
                    short neighbor = unitGrid[x - 1][y];
                    if (y == units[neighbor].gridY && h == units[neighbor].gridHeight && units[unitIndex].shape == units[neighbor].shape && minX <= units[neighbor].gridX
                            && units[neighbor].kinds[0] != 7 && units[neighbor].kinds[0] != 6 && units[neighbor].kinds[0] != 8
                            && units[neighbor].kinds[0] != 9 && units[neighbor].kinds[0] != 11) {
                        return neighbor;
                    }
                }
                // Only the unit directly above is tried, never the one below: it must start in the
                // same column, have the same width, and lie wholly within minX..maxX.
                if (y > 0 && unitGrid[x][y - 1] >= 0) {
                    short neighbor = unitGrid[x][y - 1];
                    if (x == units[neighbor].gridX && w == units[neighbor].gridWidth && units[unitIndex].shape == units[neighbor].shape && minX <= units[neighbor].gridX
                            && maxX >= units[neighbor].gridX + units[neighbor].gridWidth && units[neighbor].kinds[0] != 7 && units[neighbor].kinds[0] != 6
                            && units[neighbor].kinds[0] != 8 && units[neighbor].kinds[0] != 9 && units[neighbor].kinds[0] != 11) {
                        return neighbor;
                    }
                }
            }
            return -1;
        }
        return -1;
    }

    private void updateGame2() {
        // While loading is under way, each frame only advances the load step and nothing else
        // runs.
        if (loadingStep >= 0) {
            updateLoad(loadingStep);
            return;
        }
        if (inputDelay >= 0) {
            inputDelay--;
        }
        if (cooldown > 0) {
            cooldown--;
        }
        // Key 0x100000 completes the level at once, except in mode 8.
        if ((keysPressed & 0x100000) != 0 && gameMode != 8) {
            completeLevel();
        }
        if (debugMode && (keysPressed & 0x10000) != 0) {
            if (gaugeLevel < 10) {
                gaugeLevel = 10;
            } else {
                gaugeLevel = 0;
            }
        }
        // Once flag 0x2000 is set, breakProgress has reached breakTarget and lockTicks is 0, the
        // level completes on this frame.
        if ((players[0].flags & 0x2000) != 0 && breakProgress >= breakTarget && lockTicks == 0) {
            completeLevel();
        }
        // && binds tighter than ||. Without key 0x80000 and with inputDelay not 0, tryContinue is
        // skipped and play runs. Otherwise tryContinue runs, and if it opens the continue menu
        // this frame does nothing else. With inputDelay 2, for example, it is tried only on the
        // frame it reaches 0.
        if ((keysPressed & 0x80000) == 0 && inputDelay != 0 || !tryContinue()) {
            // A true result from updateOverlay uses up the whole frame, so no game state moves
            // while it is active.
            if (updateOverlay()) {
                return;
            }
            if (debugMode) {
                if ((keysPressed & 0x40000) != 0) {
                    setScreen(17);
                }
                // Chained with else-if, so at most one debug action runs per frame; with 99 lives
                // the 0x200 test fails and the 0x8000 test is tried instead.
                if ((keysPressed & 0x200) != 0 && lives < 99) {
                    lives++;
                } else if ((keysPressed & 0x8000) != 0) {
                    addScore(1000000L);
                } else if ((keysPressed & 0x10000) != 0 && playing) {
                    lifeLossMode = 0;
                }
            }
            // In mode 3, running out of time kills a living player and marks the game as over; in
            // every mode the clock is clamped to 0 and a reset is requested.
            if (timeLeft < 0L) {
                if (gameMode == 3 && (players[0].flags & 0x20) == 0) {
                    players[0].setFlag(32);
                    playDeath();
                    endState = 3;
                }
                needsReset = true;
                timeLeft = 0L;
            }
            if (!playing) {
                // Starting play resets lastTickTime, so the time spent waiting is not taken off
                // the clock on the first playing frame.
                if (!paused && (keysPressed & 0x810) != 0) {
                    showPrompt = false;
                    playing = true;
                    lastTickTime = System.currentTimeMillis();
                }
            } else {
                long currentTimeMillis;
                // Example: lastTickTime 1000 and now 1040 give frameDelta 40, which takes 40 ms
                // off timeLeft and adds 40 to both elapsed totals.
                frameDelta = (int) ((currentTimeMillis = System.currentTimeMillis()) - lastTickTime);
                timeLeft -= (long) frameDelta;
                if (timeLeft > 599000L) {
                    timeLeft = 599000L;
                }
                elapsedMs += frameDelta;
                totalElapsed += (long) frameDelta;
                lastTickTime = currentTimeMillis;
            }
            // Stage type 1 never speeds up; the counter still restarts even when players[0] is
            // null and no boost is given.
            if (stageType != 1 && ++speedUpTicks > 128) {
                if (players[0] != null) {
                    for (int i = 0; i < actorCount; i++) {
                        if (!actors[i].held) {
                            actors[i].speedBoost += 64;
                        }
                    }
                }
                speedUpTicks = 0;
            }
            if (currentChain > bestChain) {
                bestChain = currentChain;
            }
            // Every free ball's speed is reset to the base value on each frame, so any extra pace
            // must come from speedBoost.
            for (int i = 0; i < actorCount; i++) {
                if (actors[i] != null && !actors[i].held) {
                    actors[i].speed = baseBallSpeed();
                }
            }
            updateFrame();
            // Bit 0x20 is the flag set when a life is lost; this branch runs only while the player
            // is alive.
            if ((players[0].flags & 0x20) == 0) {
                // Mode 0 moves players[0] in updateVersus instead; here paddles 0 and 1 always
                // move together, and move(false) wins when both key masks are held.
                if (gameMode != 0) {
                    if ((keysHeld & 0x404) != 0) {
                        for (int i = 0; i < 2; i++) {
                            if (players[i] != null) {
                                players[i].move(false);
                            }
                        }
                    } else if ((keysHeld & 0x1008) != 0) {
                        for (int i = 0; i < 2; i++) {
                            if (players[i] != null) {
                                players[i].move(true);
                            }
                        }
                    }
                }
                // catchState is read again after the two calls, so the second pair of calls
                // depends on the state they leave behind.
                if ((players[0].flags & 4) != 0 && catchState == 3 && System.currentTimeMillis() - lastActionTime > 300L) {
                    endPowerup(0);
                    setPowerupState(0, 3840);
                    if (catchState >= 2) {
                        setPowerupState(0, 1);
                        setPowerupState(0, 3840);
                    }
                }
                if ((players[0].flags & 0x80) != 0 && laserState == 3 && System.currentTimeMillis() - lastActionTime > 300L) {
                    setPowerupState(1, 0);
                }
                if ((players[0].flags & 0x2000) != 0 && breakState == 3) {
                    setPowerupState(2, 0);
                }
                // One press releases every held ball, and fires only when no ball was held, so a
                // single press never does both.
                if (playing && (keysPressed & 0x810) != 0) {
                    if (launchTime == 0L) {
                        launchTime = System.currentTimeMillis();
                    }
                    int hasHeld = 0;
                    for (int j = 0; j < actorCount; j++) {
                        if (actors[j].held) {
                            hasHeld = 1;
                            actors[j].release();
                        }
                    }
                    if (hasHeld == 0) {
                        players[0].fire();
                    }
                }
                if (playing && (keysHeld & 0x810) != 0) {
                    players[0].fireHeld();
                }
                if (playing && (keysReleased & 0x810) != 0) {
                    players[0].fireReleased();
                }
            } else {
                // Dead branch: the playfield is marked for redraw, queue 0 and comboTime are
                // cleared, and deathTicks advances once per frame.
                dirtyFlags |= 0x50;
                queueCounts[0] = 0;
                comboTime = 0L;
                deathTicks++;
                if (deathTicks == 9) {
                    if (endState == 3) {
                        Sound.play(24, 1);
                        setScreen(3);
                        lastScore = score;
                        openMenu(gameOverMenu, 1);
                        bonusScore = 0L;
                        // Bonus only in mode 9, and only if not in challenge mode or no lives
                        // remain: 25000 + 25000 * difficulty, capped at the score; difficulty 2
                        // gives 75000, cut to 60000 when the score is 60000.
                        if ((!challengeMode || lives == 0) && gameMode == 9) {
                            bonusScore = 25000 + 25000 * difficulty;
                            if (bonusScore > score) {
                                bonusScore = score;
                            }
                        }
                        awardBonus(bonusScore);
                    } else {
                        // New ball resting on the paddle
                        actors[actorCount] = new Actor(26624, 43008, baseBallSpeed() / 3, baseBallSpeed(), (byte) 0);
                        actors[actorCount].held = true;
                        actors[actorCount].owner = players[0];
                        actors[actorCount].attach();
                        ballsSpawned++;
                        actorCount++;
                        // Assigning 1 replaces every flag, which also clears 0x20 and so ends the
                        // dead state.
                        players[0].flags = 1;
                        for (int i = 0; i < 2; i++) {
                            if (players[i] != null) {
                                players[i].x = 26624;
                            }
                        }
                    }
                    // Runs after both game over and respawn, putting players[0] back at the
                    // centre.
                    players[0].x = 26624;
                    players[0].spawnState = 3;
                }
            }
            // Held balls are placed on the paddle before the paddles update on this frame.
            for (int i = 0; i < actorCount; i++) {
                if (actors[i].held) {
                    actors[i].followPaddle(i);
                    actors[i].updateHeld(i);
                }
            }
            for (int i = 0; i < 2; i++) {
                if (players[i] != null) {
                    players[i].update();
                }
            }
            updateActors();
            updateBricks();
            if (gameMode == 8 && players[0] != null && (players[0].flags & 0x20) == 0) {
                int hasHeld = 0;
                for (int j = 0; j < actorCount; j++) {
                    if (actors[j].held) {
                        hasHeld = 1;
                    }
                }
                if (queueCounts[0] == 0 && hasHeld == 0) {
                    int choice;
                    // Cases 0 and 2 both queue 20, so it comes up 2 times in 6, and each other
                    // choice 1 time in 6.
                    switch (choice = randomBelow(6)) {
                        case 0:
                            {
                                enqueuePowerup(20);
                                break;
                            }
                        case 1:
                            {
                                enqueuePowerup(11);
                                break;
                            }
                        case 2:
                            {
                                enqueuePowerup(20);
                                break;
                            }
                        case 3:
                            {
                                enqueuePowerup(9);
                                break;
                            }
                        case 4:
                            {
                                enqueuePowerup(13);
                                break;
                            }
                        case 5:
                            {
                                enqueuePowerup(15);
                                break;
                            }
                        default:
                            break;
                    }
                }
            }
            // The pending event is applied only while it has not yet been handled.
            if (eventPending && !eventHandled) {
                applyPowerup();
            }
            updateItems();
            if (gameMode == 8) {
                bonusState = 3;
            }
            // Shots, effects, path movement, enemies, bonus and debris stop while paused or before
            // play starts.
            if (!paused && playing) {
                updateLasers();
                okill();
                if (effects != null) {
                    for (int i = 0; i < effects.length; i++) {
                        if (effects[i] != null) {
                            effects[i].update();
                        }
                    }
                }
                if (pathData != null) {
                    for (int i = 0; i < pathData.length; i++) {
                        moveActor(i);
                    }
                }
                updateEnemies();
                updateBonus();
                updateDebris();
            }
            // Adds the two border effects once, after which needsBorder stays false; the second
            // one's placement follows the first ball's baseY, e.g. 43008 >> 8 = 168 gives y 7 and
            // height 176.
            if (!paused && !borderDisabled && needsBorder && actors[0] != null) {
                needsBorder = false;
                addEffect(22, 7, 162, 122, 0, null);
                addEffect(22, 175 - (actors[0].baseY >> 8), 162, 8 + (actors[0].baseY >> 8), 1, null);
            }
            // At this point in a death, finished debris is dropped along with the unit it refers
            // to.
            if (deathTicks == 3) {
                for (int i = 0; i < debrisCount; i++) {
                    if (debris[i].isDone()) {
                        units[debris[i].data[0]] = null;
                        debris[i] = null;
                        debrisCount--;
                        if (i < debrisCount) {
                            // Swap-remove: the last entry fills slot i, and i is stepped back so
                            // that moved entry is checked on the next pass.
                            debris[i] = debris[debrisCount];
                            debris[debrisCount] = null;
                            i--;
                        }
                    }
                }
            }
            // Level 4 drops to 3 after 101 frames; other levels do not decay here.
            if (gaugeLevel == 4) {
                gaugeDecayTicks++;
                if (gaugeDecayTicks > 100) {
                    gaugeDecayTicks = 0;
                    gaugeLevel--;
                }
            }
            // The lost-ball check runs before the brick recount, and the idle-timer tests below
            // use the fresh bricksLeft.
            checkBallLost();
            checkLevelCleared();
            int hasHeld = 0;
            for (int j = 0; j < actorCount; j++) {
                if (actors[j].held) {
                    hasHeld = 1;
                }
            }
            if (advanceWhenClear && queueCounts[0] == 0 && queueCounts[1] > 0 && hasHeld == 0) {
                completeLevel();
            }
            // Since bricksLeft is recounted every frame, the timer restarts after each spawn,
            // repeating the item every 300 qualifying frames; challenge mode and mode 2 pin
            // bricksLeft at 5, so it never starts there.
            if (bricksLeft <= 3 && idleTicks < 0 && levelData == null && gameMode != 5) {
                idleTicks = 0;
            }
            // Counts only while no ball is held, both queues are empty and bricks remain.
            if (idleTicks >= 0 && hasHeld == 0 && queueCounts[0] == 0 && queueCounts[1] == 0 && bricksLeft > 0) {
                idleTicks++;
                if (idleTicks >= 300) {
                    bricksLeft = 2;
                    spawnItem(13, 24448, 15872, true);
                    idleTicks = -1;
                }
            }
            if (challengeMode) {
                updateChallenge();
            }
            if (gameMode == 5) {
                updateSpecialMode();
            } else if (gameMode == 2) {
                updateSecondaryMode();
            } else if (gameMode == 0) {
                updateVersus();
            }
            // Units stop while paused, but effects whose data[15] is non-zero still animate.
            if (!paused) {
                for (int j = 0; j < unitCount; j++) {
                    if (units[j] != null) {
                        units[j].update();
                    }
                }
            }
            if (effects != null) {
                for (int j = 0; j < effects.length; j++) {
                    if (effects[j] != null && effects[j].data[15] != 0) {
                        effects[j].animate();
                    }
                }
            }
            updateQueue();
            return;
        }
    }

    private static void updateVersus() {
        if (players[2] != null) {
            // Mode 0 only: players[2] has its own key masks, players[0] is moved with two other
            // masks, and players[2] updates here because the main loop updates only indices 0 and
            // 1.
            if ((keysHeld & 0x200080) != 0) {
                players[2].move(false);
            } else if ((keysHeld & 0x400200) != 0) {
                players[2].move(true);
            }
            if ((keysHeld & 0x20000) != 0) {
                players[0].move(false);
            } else if ((keysHeld & 0x40000) != 0) {
                players[0].move(true);
            }
            players[2].update();
            if (actorCount > 0) {
                for (int i = 0; i < actorCount; i++) {
                    if (actors[i] != null && actors[i].side < 0) {
                        if (actors[i].collides[2]
                                && actors[i].bounceOff(players[2], (actors[i].posX - players[2].x) * 2 * actors[i].speed / players[2].width, false)) {
                            players[2].hit = true;
                            players[2].hitTimer = 3;
                            players[2].hitDirection = -1;
                        }
                        // A ball whose bottom is above 6912 (27 << 8) has passed the top paddle
                        // and is removed by moving the last ball into its slot.
                        if (actors[i].posY + actors[i].sizeY < 6912) {
                            actors[i] = null;
                            actors[i] = actors[actorCount - 1];
                            i--;
                            actorCount--;
                        }
                    }
                }
            }
            // Losing every ball kills both players, costs a life and stops play.
            if (actorCount == 0 && (players[0].flags & 0x20) == 0 && (players[2].flags & 0x20) == 0) {
                players[2].setFlag(32);
                players[0].setFlag(32);
                playDeath();
                loseLife();
                needsReset = true;
                playing = false;
                return;
            }
            // players[2] respawns at the centre on the same death frame that places players[0]'s
            // new ball.
            if ((players[2].flags & 0x20) != 0 && deathTicks == 9) {
                players[2].reset();
                players[2].flags = 1;
                players[2].x = 26624;
                players[2].spawnState = 3;
            }
        }
    }

    private static void updateDebris() {
        // Cleared at the start of each call, so the message shows only if the flag becomes true
        // during this loop.
        messagePending = false;
        for (int i = 0; i < debrisCount; i++) {
            debris[i].fall();
            // Pieces that fell below the playfield are dropped
            if (debris[i].data[2] > 52224) {
                units[debris[i].data[0]] = null;
                debris[i] = null;
                debrisCount--;
                if (i < debrisCount) {
                    debris[i] = debris[debrisCount];
                    debris[debrisCount] = null;
                    i--;
                }
            }
        }
        if (messagePending) {
            showMessage(getText(671), 5, 0, false, players[0]);
        }
    }

    private static void drawVersusPlayers(Graphics graphics) {
        // While players[2] is dead, its explosion is drawn only for the first three death frames;
        // after that neither top paddle is drawn.
        if ((players[2].flags & 0x20) != 0) {
            if (deathTicks < 3) {
                players[2].explode();
                return;
            }
        } else {
            for (int i = 2; i < 4; i++) {
                if (players[i] != null) {
                    players[i].draw(graphics, true);
                }
            }
        }
    }

    private void drawGame(Graphics graphics) {
        dirtyFlags |= 0x50;
        drawBackground(graphics);
        if (loadingStep >= 0) {
            // Text bytes are decoded as UTF-8, and any failure is ignored, so a bad string just
            // leaves the text out.
            try {
                sprites[2].drawString(new String(getTextBytes(105), "UTF-8"), 104, 195, 3);
            } catch (Exception ignored) {}
        }
        // The prompt blinks, showing on 4 of every 8 blinkTicks values.
        if (showPrompt && !paused && blinkTicks % 8 < 4) {
            try {
                sprites[2].drawString(new String(getTextBytes(100), "UTF-8"), 104, 195, 3);
            } catch (Exception ignored) {}
        }
        drawHud(graphics);
        // Layers are drawn inside the playfield clip in this order, each later layer covering the
        // earlier ones.
        graphics.setClip(0, 20, 208, 184);
        drawBricks(graphics, false);
        drawItems(graphics);
        drawEffects(graphics);
        drawShots(graphics);
        drawEnemies(graphics);
        drawDebris(graphics);
        if (gameMode == 5) {
            drawSpecialMode(graphics);
        } else if (gameMode == 0) {
            drawVersusPlayers(graphics);
        }
        if (gaugeLevel > 0) {
            int barInset;
            // The bar widens as gaugeAnim grows: 0 gives inset 104, 4 gives 52, 7 gives 13, and
            // from 8 on it stays at 22, so the line spans 22 to 183.
            if (gaugeAnim < 8) {
                barInset = 104 - gaugeAnim * 13;
            } else {
                barInset = 22;
            }
            int alpha = 255;
            // During a flicker, alpha on some frames becomes a random 96 to 159 instead of 255.
            if (flickerTicks > 0) {
                flickerTicks--;
                if (flickerTicks % (randomBelow(4) + 1) < 1) {
                    alpha = 96 + randomBelow(64);
                }
            }
            // On every 20th frame, at phase 2, there is a one-in-two chance of starting a 9-frame
            // flicker.
            if (gaugeAnim % 20 == 2 && randomBelow(2) == 1) {
                flickerTicks = 9;
            }
            // Five one-pixel lines on rows 183 to 187, each with its own colour from the selected
            // gaugeColors row.
            for (int line = 0; line < 5; line++) {
                if (gaugeLevel < 10) {
                    graphics.setColor(alpha << 24 | gaugeColors[gaugeLevel - 1][line]);
                } else {
                    graphics.setColor(alpha << 24 | gaugeColors[3][line]);
                }
                graphics.drawLine(barInset, 183 + line, 208 - barInset - 3, 183 + line);
            }
            gaugeAnim++;
        }
        if ((players[0].flags & 0x20) != 0) {
            if (deathTicks < 3) {
                players[0].explode();
            }
        } else {
            for (int i = 0; i < 2; i++) {
                if (players[i] != null) {
                    players[i].draw(graphics, false);
                }
            }
        }
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                actors[i].draw(graphics, i);
            }
        }
        // The full 208 by 204 clip is restored so the overlay and frame can draw outside the
        // playfield.
        graphics.setClip(0, 0, 208, 204);
        drawOverlay(graphics);
        drawFrame(graphics);
        repaintFlags = 1;
    }

    private static boolean canContinue() {
        // Continuing is possible only on screen 14 with lives left.
        if (screenId == 14 && lives > 0) {
            return true;
        }
        return false;
    }

    private static boolean tryContinue() {
        if (!canContinue()) {
            return false;
        }
        // Clears the selection, stops sound, tints two sprite sets with the difficulty colour and
        // opens the continue menu on screen 24; a true return makes updateGame2 skip the rest of
        // the frame.
        selection = -1;
        Sound.stop();
        sprites[2].setColor(difficultyTable[difficulty][3]);
        sprites[3].setColor(difficultyTable[difficulty][3]);
        showMenu(continueMenu);
        setScreen(24);
        return true;
    }

    // Limits drawing to the screen areas marked as dirty.
    public static void applyClip(Graphics graphics) {
        // 0x57 is 87: only when bits 0x01, 0x02, 0x04, 0x10 and 0x40 are all set is the whole
        // screen redrawn. For dirtyFlags 0x50 the first two tests fail and the 184-row playfield
        // clip is used. With no matching bits, a 166-row band from y 20 is used.
        if ((dirtyFlags & 0x57) == 87) {
            graphics.setClip(0, 0, 208, 204);
            return;
        }
        if ((dirtyFlags & 7) == 7) {
            graphics.setClip(0, 0, 208, 182);
            return;
        }
        if ((dirtyFlags & 0x50) != 0) {
            graphics.setClip(0, 20, 208, 184);
            return;
        }
        graphics.setClip(0, 20, 208, 166);
    }

    private static void checkBallLost() {
        // Modes 0 and 5 handle their own lost balls; this runs only when no ball is left and the
        // player is still alive.
        if (gameMode != 0 && gameMode != 5 && actorCount == 0 && (players[0].flags & 0x20) == 0) {
            // In challenge mode stage type 7 costs nothing; otherwise mode 3 loses 10 seconds
            // instead of a life, e.g. 7000 ms left clamps to 0.
            if (challengeMode) {
                if (stageType != 7) {
                    players[0].setFlag(32);
                    playDeath();
                    phaseCounter = 0;
                    if (gameMode == 3) {
                        timeLeft -= 10000L;
                        if (timeLeft < 0L) {
                            timeLeft = 0L;
                        }
                    } else {
                        loseLife();
                    }
                }
            } else {
                // With lifeLossMode 0 nothing is charged, but the player still dies, play stops
                // and a reset is requested.
                if (lifeLossMode != 0) {
                    repaintFlags |= 2;
                    if (gameMode == 3) {
                        timeLeft -= 10000L;
                        if (timeLeft <= 0L) {
                            timeLeft = 0L;
                        }
                    } else {
                        loseLife();
                    }
                    missStreak = 0;
                    savedBallSpeed = baseBallSpeed();
                    noMiss = false;
                    respawnDelay = 1408;
                    launchTime = 0L;
                }
                needsReset = true;
                // 0x2b8e clears several flag bits, among them 0x4, 0x80 and 0x2000, which gate the
                // powerup handling in updateGame2.
                players[0].flags &= ~0x2b8e;
                players[0].setFlag(32);
                playDeath();
                playing = false;
            }
            // No lives left, or time run out in mode 3, sets endState 3, so frame 9 of the death
            // opens the game-over screen instead of a new ball.
            if (lives <= 0) {
                playDeath();
                endState = 3;
            }
            if (gameMode == 3 && timeLeft <= 0L) {
                endState = 3;
            }
        }
    }

    private static void checkLevelCleared() {
        if (!challengeMode && gameMode != 2) {
            // Outside challenge mode and mode 2, bricks are recounted from the breakable units
            // every frame.
            bricksLeft = 0;
            for (int i = 0; i < unitCount; i++) {
                if (units[i] != null && units[i].breakable) {
                    bricksLeft++;
                }
            }
            // Screen 18 opens only when no breakable unit is left, loading has finished, the mode
            // is not 5, and no item whose data[0] is 51 or more is still present.
            if (bricksLeft == 0 && loadingStep < 0 && gameMode != 5) {
                int itemsRemain = 0;
                for (int j = 0; j < itemCount; j++) {
                    if (items[j] != null && items[j].data[0] >= 51) {
                        itemsRemain = 1;
                    }
                }
                if (itemsRemain == 0) {
                    setScreen(18);
                }
            }
            return;
        }
        // Keeping bricksLeft at 5 means the idle-timer start test (three or fewer) never holds in
        // these modes.
        bricksLeft = 5;
    }
}
