/*
 * Runs the game canvas and keeps all of its shared state in static fields, which every method
 * reads and writes directly. applyEffect consumes a collected item from the enemies array: it
 * queues a text bubble, grants money, applies the item's effect, then removes the item by moving
 * the last entry into its slot. queueSound, updateQueue and drawBubbles manage up to five
 * on-screen bubbles, plus a five-entry waiting queue held in parallel arrays. spawnBurst,
 * spawnMarker, updateShots and drawShots share a pool of at most four particles in buttonPanels.
 * Stage 1 is a brick screen with a 5x6 grid and a passing bonus object: loadResources and
 * resetGrid prepare it, updateGame steps it through chainCount states, and unloadResources
 * releases it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static String version = "x.x.x";
    public static int counter = 0;
    public static int menuIndex = 0;
    public static boolean toggled = false;
    public static boolean enabled = true;
    public static int pendingOffset = 0;
    public static int coins;
    public static boolean busy;
    public static int phase;
    public static int subPhase;
    /**
     * On the brick screen: 0 idles until gameOver2 is set (or the grid empties), 1 moves the bonus
     * event and the grid every tick, and 2 unloads the screen and switches to state 17.
     */
    public static int chainCount;
    public static int mode;
    public static int level2;
    public static Player[] players;
    public static Sprite[] sprites;
    public static int stage;
    public static Bullet[] bullets;
    public static Bullet[] spareBullets;
    public static int bulletCount;
    public static byte ammo2;
    public static byte gameMode;
    public static long startTime;
    public static boolean gameOver2;
    public static boolean paused;
    public static long timeLimit;
    public static long bonusTime;
    public static int cameraY2;
    public static byte aiMode;
    public static byte fireMode;
    public static byte blinkCounter;
    public static int frameCounter3;
    public static Image background;
    public static byte[][] cachedResources;
    public static Graphics gfx;
    public static int flags;
    public static int extraFlags;
    public static int edgeFlags;
    public static int cornerFlags;
    public static int blockFlags;
    public static int friction;
    public static int maxSpeed;
    public static int recoilTimer;
    public static int bonusFlags;
    public static int altFlags;
    public static int pendingAction;
    public static boolean fireHeld;
    /**
     * The three key arrays have 30 entries, one per grid cell, indexed as row * 6 + column.
     */
    public static boolean[] pressedKeys;
    public static boolean[] releasedKeys;
    public static boolean[] ceilingHit;
    public static int comboCount;
    public static int actionsDone;
    public static long clock;
    public static boolean bossMode;
    public static int beatCounter;
    public static Entity[] enemies;
    public static int enemyTotal;
    /**
     * Active bubbles, at most five; each bubble's params[0] must equal its slot so that it matches
     * its text in Entity.labels.
     */
    public static Entity[] bubbles;
    public static int bubbleCount;
    public static String[] bubbleTexts;
    public static int[] labelX;
    public static int[] labelY;
    public static int[] labelW;
    public static int[] labelH;
    public static int[] labelColor;
    /**
     * Number of waiting bubble requests in the parallel bubbleTexts/label arrays, at most five.
     */
    public static int delayTimer;
    /**
     * Ticks since the last bubble was shown; a new bubble appears only once this reaches 10.
     */
    public static int messageTail;
    /**
     * Lowest priority value still accepted while bubbles are showing; requests with a larger value
     * are dropped.
     */
    public static int menuState;
    /**
     * Particle pool shared by spawnBurst and spawnMarker, capped at four live entries.
     */
    public static Entity[] buttonPanels;
    public static int buttonCount;
    public static boolean isDragging;
    public static boolean moved;
    public static int remaining;
    public static Entity[][] grid;
    public static Entity hud;
    public static long nextSpawn;
    public static Entity bonusObject;
    public static long fadeOutTimer;
    public static int eventX;
    public static int eventSpeed;
    public static boolean eventActive;
    public static int[] itemIds;
    public static int[] itemPrices;
    public static int[] itemTiers;
    public static int bestLevel;
    public static boolean[] achievements;
    public static int levelIndex;
    public static int bestHeight;
    public static int[][] levelTable;

    /**
     * Reads the item code from params[0] and picks the message id from it: for example code 9
     * plays id 66 at priority 3, and code 52 on a level above 3 plays id 306. Removal swaps in the
     * last entry, so a loop walking enemies upward must re-check this index after the call.
     */
    private static void applyEffect(int index, Player player) {
        int i2 = enemies[index].params[0];
        if (enemies[index].variant == 2) {
            Sound.play(-2, 1);
        }

        // Codes of 51 and above use the ids based on 242 and do not receive the flat 300 bonus
        // below.
        if (i2 >= 51) {
            if (levelIndex > 3) {
                if (i2 == 51) {
                    playSoundById(242 + i2, levelTable[levelIndex][3], 1, true, player);
                } else {
                    playSoundById(242 + i2 + 12, levelTable[levelIndex][3], 1, true, player);
                }
            } else {
                playSoundById(242 + i2, levelTable[levelIndex][3], 1, true, player);
            }
        } else {
            switch (i2) {
                case 7:
                case 9:
                case 11:
                case 13:
                case 15:
                case 20:
                    playSoundById(58 + i2 - 1, levelTable[levelIndex][3], 3, true, player);
                    break;
                case 8:
                    // The reward text uses the same formula as the payout in case 8, for example
                    // gameMode 2 with bestHeight 3 gives 2000. A failure while formatting or
                    // queuing is swallowed, so the effect is still applied.
                    try {
                        int reward = 0;
                        if (gameMode == 9 || gameMode == 10 || gameMode == 7) {
                            reward = 500 * (level2 + 1);
                        } else if (gameMode == 2) {
                            reward = 500 * (bestHeight + 1);
                        } else {
                            reward = 500 * (bestLevel + 1);
                        }

                        queueSound(padWithMarker(formatScore(reward)), levelTable[levelIndex][3], 5, true, player);
                    } catch (Exception e) {
                    }
                    break;
                default:
                    playSoundById(58 + i2 - 1, levelTable[levelIndex][3], 5, true, player);
                    break;
            }

            // Every code below 51 pays 300 on top of its own effect.
            addMoney(300L);
        }

        // coins drops by one for every consumed item, whatever its code.
        coins--;

        switch (i2) {
            case 1:
                // Ammo is capped at 99, and bit 2 of flags is raised only when the count actually
                // grows.
                if (ammo2 < 99) {
                    ammo2++;
                    flags |= 2;
                }
                break;

            case 2:
                // Every bullet's speed changes by 256 per pickup, and pendingOffset keeps the net
                // number of these changes.
                for (int i = 0; i < bulletCount; i++) {
                    bullets[i].speed += 256;
                    bullets[i].applySpeed();
                }

                pendingOffset++;
                break;

            case 3:
                for (int i = 0; i < bulletCount; i++) {
                    bullets[i].speed -= 256;
                    bullets[i].applySpeed();
                }

                pendingOffset--;
                break;

            case 4:
                player.grow();
                Sound.play(-2, 1);
                break;

            case 5:
                Sound.play(-2, 1);
                player.shrink();
                break;

            case 6:
                for (int i = 0; i < bulletCount; i++) {
                    if (bullets[i].attached) {
                        bullets[i].release();
                    }
                }

                spawnParticles(cameraY2, false, 1);
                break;

            case 7:
                // Creates a fresh second player, replacing any existing one in players[1].
                players[1] = new Player(true);
                break;

            case 8:
                if (gameMode == 9 || gameMode == 10 || gameMode == 7) {
                    addMoney(500 * (level2 + 1));
                } else if (gameMode == 2) {
                    addMoney(500 * (bestHeight + 1));
                } else {
                    addMoney(500 * (bestLevel + 1));
                }
                break;

            case 9:
                enqueuePowerup(9);
                break;

            case 10:
                // At or above fireMode (or in gameMode 8), aiMode climbs one step up to 4. Below
                // it, aiMode jumps straight to fireMode, and the blink restarts only when it was 0
                // or less. For example, aiMode 0 with fireMode 2 gives blinkCounter 14 and aiMode
                // 2.
                if (aiMode >= fireMode || gameMode == 8) {
                    if (aiMode < 4) {
                        aiMode++;
                    }
                } else {
                    if (aiMode <= 0) {
                        blinkCounter = 14;
                        frameCounter3 = 0;
                    }

                    aiMode = fireMode;
                }
                break;

            case 11:
                enqueuePowerup(11);
                break;

            case 12:
                player.flagTimer = 10000L;
                player.setFlag(64);
                break;

            case 13:
                enqueuePowerup(13);
                break;

            case 15:
                enqueuePowerup(15);
                break;

            case 16:
                for (int i = 0; i < bulletCount; i++) {
                    if (bullets[i].mode == 0) {
                        bullets[i].addFlag(128);
                    }
                }
                break;

            case 17:
                // Acts only when at least one bullet exists and the first one is below y 1280. It
                // then releases attached bullets and spawns one particle batch sized by
                // bulletCount.
                if (bulletCount > 0 && bullets[0].y > 1280) {
                    for (int i = 0; i < bulletCount; i++) {
                        if (bullets[i].attached) {
                            bullets[i].release();
                        }
                    }

                    spawnParticles(2, true, bulletCount);
                }
                break;

            case 18:
                for (int i = 0; i < bulletCount; i++) {
                    if (bullets[i].mode == 0) {
                        bullets[i].addFlag(256);
                    }
                }
                break;

            case 20:
                enqueuePowerup(20);
                break;

            case 22:
                for (int i = 0; i < bulletCount; i++) {
                    bullets[i].addFlag(1);
                }
                break;

            case 23:
                for (int i = 0; i < bulletCount; i++) {
                    bullets[i].addFlag(2);
                }
                break;

            case 24:
                for (int i = 0; i < bulletCount; i++) {
                    bullets[i].addFlag(4);
                }
                break;

            case 27:
                // Collecting this again while the timer is running cancels it instead of
                // restarting it.
                if (player.toggleTimer > 0L) {
                    player.toggleTimer = 0L;
                } else {
                    player.toggleTimer = 10000L;
                }
                break;

            case 28:
                for (int i = 0; i < bulletCount; i++) {
                    bullets[i].addFlag(64);
                }
                break;

            case 29:
                player.shieldTimer = 10000L;
                break;

            case 30:
                player.shortTimer = 1000L;
                break;

            case 31:
                player.extraTimer = 10000L;
                break;

            case 32:
                // Each pickup adds 10000 to timeLimit, so repeated pickups stack.
                timeLimit += 10000L;
                break;

            case 51:
                bossMode = true;
                addMoney(1500L);
                break;

            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
                Sound.play(-2, 1);
                // Codes 52 to 83 map to beatCounter 1 to 32, for example code 60 gives 9.
                beatCounter = enemies[index].params[0] - 51;
                addMoney(1500L);
                break;
        }

        // Moves the last item into the freed slot, so the list stays packed but its order changes.
        enemyTotal--;
        enemies[index] = enemies[enemyTotal];
        enemies[enemyTotal] = null;
        actionsDone++;
    }

    private static void drawEffects(Graphics g) {
        // Item drawing is clipped to the play area, then the clip is widened back to the full
        // 208x204 canvas.
        g.setClip(22, 27, 162, 161);
        for (int i = 0; i < enemyTotal; i++) {
            enemies[i].drawItem(g);
        }
        g.setClip(0, 0, 208, 204);
    }

    /**
     * Decodes the resource as UTF-8 text and passes it on. Any failure while loading or decoding
     * drops the message silently.
     */
    private static void playSoundById(int id, int i, int j, boolean flag, Player player) {
        try {
            String s = new String(loadResource(id), "UTF-8");
            queueSound(s, i, j, flag, player);
        } catch (Exception exception) {
        }
    }

    /**
     * The text is s, i ends up in the bubble's params[1], j is the priority checked against
     * menuState, and player decides whether the bubble appears above or below.
     */
    public static void queueSound(String s, int i, int j, boolean flag, Player player) {
        // While bubbles are showing, text equal to a visible one is rejected, and so is a priority
        // value above menuState. For example, with menuState 3 a request with j 5 is dropped,
        // while j 1 is accepted and sets menuState to 1.
        if (bubbleCount > 0) {
            for (int k = 0; k < bubbleCount; k++) {
                if (Entity.labels[k].equals(s)) {
                    return;
                }
            }

            if (j > menuState) {
                return;
            }

            // Bubbles whose params[5] is 0 are dropped by swapping in the last one. The index
            // steps back so the moved bubble is checked too, and its params[0] is rewritten to its
            // new slot.
            for (int l = 0; l < bubbleCount; l++) {
                if (bubbles[l].params[5] == 0) {
                    bubbleCount--;
                    bubbles[l] = bubbles[bubbleCount];
                    bubbles[l].params[0] = l;
                    Entity.labels[l] = Entity.labels[bubbleCount];
                    bubbles[bubbleCount] = null;
                    Entity.labels[bubbleCount] = null;
                    l--;
                }
            }

            menuState = j;
            // Setting messageTail to 10 lets the accepted request show at once instead of waiting
            // in the queue.
            messageTail = 10;
        }

        if (bubbleCount < 5) {
            for (int i1 = 0; i1 < bubbleCount; i1++) {
                // This second duplicate check compares by reference, so it only matches the same
                // String object.
                if (Entity.labels[i1] == s) {
                    return;
                }
            }

            // For the first player the bubble goes 20224 above player.y and gets direction 1;
            // otherwise it goes 18176 below with direction -1. A bubble shown at once is placed at
            // x 26624.
            if (messageTail >= 10) {
                Entity.labels[bubbleCount] = s;
                int j1 = player.y + 18176;
                int k1 = -1;
                if (player == players[0]) {
                    j1 = player.y - 2048 - 18176;
                    k1 = 1;
                }
                Entity bubble = new Entity((byte) 3, 26624, j1, new int[] { bubbleCount, i, 0, k1 }, (short) -1);
                bubbles[bubbleCount] = bubble;
                bubbleCount++;
                messageTail = 0;
            } else if (delayTimer < 5) {
                bubbleTexts[delayTimer] = s;
                labelX[delayTimer] = i;
                labelY[delayTimer] = 0;
                labelW[delayTimer] = player.x;

                if (player == players[0]) {
                    labelH[delayTimer] = player.y - 2048 - 18176;
                    labelColor[delayTimer] = 1;
                } else {
                    labelH[delayTimer] = player.y + 18176;
                    labelColor[delayTimer] = -1;
                }

                delayTimer++;
            }
        } else {
            // With five bubbles showing, menuState goes to 7, so the next request of any priority
            // up to 7 may clear finished bubbles.
            menuState = 7;
        }
    }

    /**
     * Called once per tick: it promotes at most one waiting request, then updates every bubble and
     * removes those whose life has reached 0.
     */
    private static void updateQueue() {
        messageTail++;
        // Waiting requests are shown first in, first out, at least ten ticks apart, and only while
        // fewer than five bubbles are showing.
        if (messageTail >= 10 && delayTimer > 0 && bubbleCount < 5) {
            Entity.labels[bubbleCount] = bubbleTexts[0];
            Entity bubble = new Entity((byte) 3, labelW[0], labelH[0], new int[] { bubbleCount, labelX[0], labelY[0], labelColor[0] }, (short) -1);
            bubbles[bubbleCount] = bubble;
            bubbleCount++;
            messageTail = 0;
            delayTimer--;
            for (int i = 0; i < delayTimer; i++) {
                bubbleTexts[i] = bubbleTexts[i + 1];
                labelX[i] = labelX[i + 1];
                labelY[i] = labelY[i + 1];
                labelW[i] = labelW[i + 1];
                labelH[i] = labelH[i + 1];
                labelColor[i] = labelColor[i + 1];
            }

            // Only the text and the two scalar slots are cleared; the position slots are
            // overwritten when the slot is reused.
            bubbleTexts[delayTimer] = null;
            labelX[delayTimer] = 0;
            labelY[delayTimer] = 0;
        }
        for (int j = 0; j < bubbleCount; j++) {
            bubbles[j].updateBubble();
            if (bubbles[j].life == 0) {
                bubbleCount--;
                // Swap removal again keeps params[0] equal to the slot, and stepping back
                // re-checks the moved bubble.
                bubbles[j] = bubbles[bubbleCount];
                bubbles[j].params[0] = j;
                Entity.labels[j] = Entity.labels[bubbleCount];
                bubbles[bubbleCount] = null;
                Entity.labels[bubbleCount] = null;
                j--;
            }
        }
    }

    private static void drawBubbles(Graphics g) {
        for (int i = 0; i < bubbleCount; i++) {
            bubbles[i].drawBubble(g);
        }
    }

    /**
     * Spawns k1 particles from (i, j). k selects a base angle and origin shift, l goes into
     * params[2], and the animation is i1, plus a random offset below j1 when j1 is positive. Any
     * other k keeps angle 0 and the plain origin.
     */
    public static void spawnBurst(int i, int j, int k, int l, int i1, int j1, int k1) {
        int l1 = i;
        int i2 = j;
        int j2 = 0;
        switch (k) {
            case 3:
                j2 = 3072;
                i2 += 2560;
                break;

            case 4:
                j2 = 2560;
                l1 -= 1280;
                i2 += 2560;
                break;

            case 5:
                j2 = 3584;
                l1 += 1280;
                i2 += 2560;
                break;

            case 6:
                j2 = 2048;
                l1 -= 2560;
                break;

            case 7:
                j2 = 0;
                l1 += 2560;
                break;
        }
        for (int k2 = 0; k2 < k1; k2++) {
            // The four-particle cap ends the whole burst early, so the rest of the particles are
            // skipped.
            if (buttonCount >= 4) {
                return;
            }
            // The sign test and the value come from separate draws. Shifting left by 8 gives a
            // speed of 256 or 512, and odd-numbered particles get 256 more, so k2 1 with a draw of
            // 0 yields 512.
            int l2 = 1 + (randomBelow(2) < 0 ? -randomBelow(2) : randomBelow(2));
            l2 <<= 8;
            if ((k2 & 1) != 0) {
                l2 += 256;
            }
            // The angle is the base angle plus a random spread from -512 to 511. Sine and cosine
            // of it, scaled by the speed and shifted right by 12, give the x and y velocity, with
            // y negated.
            int i3 = addAngles(j2, randomBelow(1024) - 512);
            int i5 = l2 * sine(i3) >> 12;
            int i6 = -(l2 * cosine(i3) >> 12);
            Entity p = new Entity((byte) 6, l1, i2, new int[] { i5, i6, l, 2 }, (short) 65);
            if (j1 <= 0) {
                p.setAnimation((byte) i1);
            } else {
                p.setAnimation((byte) (i1 + randomBelow(j1)));
            }
            buttonPanels[buttonCount] = p;
            buttonCount++;
        }
    }

    /**
     * Places one motionless particle offset by 896 on each axis, only while level2 is not
     * negative. When l is -2, the value stored in params[2] comes from the current level's table
     * entry 8.
     */
    private static void spawnMarker(int i, int j, int k, int l) {
        int i1 = i + 896;
        int j1 = j + 896;
        for (int k1 = 0; k1 < 1; k1++) {
            if (buttonCount >= 4) {
                return;
            }
            if (level2 >= 0) {
                if (l == -2) {
                    k = levelTable[levelIndex][8];
                }
                Entity p = new Entity((byte) 6, i1, j1, new int[] { 0, 0, k, 2 }, (short) 65);
                buttonPanels[buttonCount] = p;
                buttonCount++;
                p.setAnimation((byte) 0);
            }
        }
    }

    /**
     * Steps each particle and removes those whose life is 0 by swapping in the last one. The index
     * steps back so the moved particle is also updated this tick.
     */
    private static void updateShots() {
        for (int i = 0; i < buttonCount; i++) {
            if (buttonPanels[i] != null) {
                buttonPanels[i].updateParticle();
                if (buttonPanels[i].life == 0) {
                    buttonCount--;
                    buttonPanels[i] = buttonPanels[buttonCount];
                    buttonPanels[buttonCount] = null;
                    i--;
                }
            }
        }
    }

    private static void drawShots(Graphics g) {
        for (int i = 0; i < buttonCount; i++) {
            if (buttonPanels[i] != null) {
                buttonPanels[i].drawParticle(g);
            }
        }
    }

    /**
     * Always clears achievement slots 54 to 58 first; only screen 1 has resources to load.
     */
    private static void enterScreen(int i) {
        for (int j = 54; j < 59; j++) {
            achievements[j] = false;
        }

        switch (i) {
            case 1:
                loadResources();
                break;
            default:
                break;
        }
    }

    private static void updateScreen() {
        switch (stage) {
            case 1:
                updateGame();
                break;
            default:
                break;
        }
    }

    private static void drawScreen2(Graphics g) {
        // Draws nothing unless busy is set. Otherwise it posts message 54 plus stage before
        // drawing the screen.
        if (!busy) {
            return;
        }

        addMessage(0, 0, 0, 0, 54 + stage, null);
        switch (stage) {
            case 1:
                drawGame(g);
                break;
            default:
                break;
        }
    }

    private static void resetAssets() {
        unloadResources();
    }

    /**
     * Sets the low three bits of extraFlags every tick, then stops while the first player carries
     * flag 0x20, the flag updateGrid sets on a collision. The hud animation is re-rolled every 5
     * to 10 seconds of clock.
     */
    private static void updateGame() {
        extraFlags |= 7;
        if ((players[0].flags & 0x20) != 0) {
            return;
        }
        hud.update();
        bonusObject.update();
        if (clock > nextSpawn) {
            nextSpawn = clock + (5000 + randomBelow(5000));
            hud.setAnimation((byte) (0 + randomBelow(3)));
        }
        Bullet target = bullets[0];
        switch (chainCount) {
            default:
                break;

            case 0:
                // Nothing advances while the first bullet slot is empty.
                if (target == null) {
                    return;
                }
                if (isGridEmpty()) {
                    chainCount = 2;
                    return;
                }
                if (gameOver2) {
                    chainCount = 1;
                    // Play starts here, and the first bonus event is held off for 10000 of clock.
                    fadeOutTimer = clock + 10000L;
                    return;
                }
                break;

            case 1:
                if (target == null) {
                    return;
                }
                updateEvent();
                updateGrid();
                break;

            case 2:
                unloadResources();
                menuIndex = 0;
                setGameState(17);
                break;
        }
    }

    /**
     * Brick hit-box size used by hitTest; 4352 is also the side of the bonus object's box and the
     * distance it starts off-screen.
     */
    private static final int CELL_W = 4352;
    private static final int CELL_H = 1536;

    /**
     * While an event is running, a finished animation 7 ends it and drops a random itemPrices gift
     * at the object's position. fireHeld starts that animation; otherwise the object moves.
     * Starting at -4352 with speed 512, it passes 57600 after 122 ticks.
     */
    private static void updateEvent() {
        if (eventActive) {
            if (bonusObject.animation == 7) {
                if (bonusObject.isAnimationDone()) {
                    eventActive = false;
                    bonusObject.queueAnimation((byte) (5 + randomBelow(2)));
                    int j = randomBelow(itemPrices.length);
                    dropGift(itemPrices[j], eventX, 10752, true);
                }
            } else if (fireHeld) {
                bonusObject.setAnimation((byte) 7);
            } else {
                eventX += eventSpeed;
                if ((eventSpeed < 0 && eventX < -4352) || (eventSpeed > 0 && 57600 < eventX)) {
                    eventActive = false;
                }
            }
            // fireHeld is consumed on every active tick, so it must be set again to trigger the
            // hit.
            fireHeld = false;
        } else if (clock > fadeOutTimer) {
            // The next event may start up to 10000 of clock after this one starts, coming from
            // either edge at random.
            fadeOutTimer = clock + randomBelow(10000);
            eventActive = true;
            if ((randomBelow(2) & 1) == 0) {
                eventX = -4352;
                eventSpeed = 512;
            } else {
                eventX = 57600;
                eventSpeed = -512;
            }
            bonusObject.queueAnimation((byte) (5 + randomBelow(2)));
        }
    }

    /**
     * Steps all bricks once. The speed uses the previous tick's count: 256, then 384 below 20
     * bricks and 512 below 10. The direction follows isDragging.
     */
    private static void updateGrid() {
        int j = 1;
        int k = 256;
        if (remaining < 10)
            k = 512;
        else if (remaining < 20)
            k = 384;
        int l;
        if (isDragging)
            l = scaleToPixels(k);
        else
            l = -scaleToPixels(k);
        // i1 becomes the flat index row * 6 + column for the key arrays of 30.
        int i1 = -1;
        remaining = 0;
        for (int j1 = 0; j1 < 5; j1++) {
            for (int k1 = 0; k1 < 6; k1++) {
                i1++;
                if (grid[j1][k1] == null) {
                    continue;
                }
                grid[j1][k1].move(l, moved);
                // A live brick touching the first player is removed, sets player flag 32, resets
                // the game and returns chainCount to 0. That brick is not counted in remaining.
                if (grid[j1][k1].params[1] >= 0 && grid[j1][k1].collides(players[0])) {
                    grid[j1][k1] = null;
                    players[0].setFlag(32);
                    resetGame(); onCountdownTick();
                    chainCount = 0;
                    gameOver2 = false;
                } else {
                    remaining++;
                    // A release hits the brick once and marks ceilingHit. A release on the next
                    // tick only clears the mark, and a tick with no release clears it as well.
                    if (releasedKeys[i1]) {
                        releasedKeys[i1] = false;
                        if (!ceilingHit[i1]) {
                            Sound.play(-2, 1);
                            ceilingHit[i1] = true;
                            grid[j1][k1].hit();
                        } else {
                            ceilingHit[i1] = false;
                        }
                    } else {
                        ceilingHit[i1] = false;
                    }
                    // A brick whose params[1] has gone negative is removed, with a one-in-two
                    // chance of dropping a random itemIds gift. Bricks past y 52224 are dropped
                    // with no gift.
                    if (grid[j1][k1].params[1] < 0) {
                        if (randomBelow(2) == 1) {
                            int l1 = randomBelow(itemIds.length);
                            dropGift(itemIds[l1], grid[j1][k1].x, grid[j1][k1].y, true);
                        }
                        grid[j1][k1] = null;
                    } else if (grid[j1][k1].y > 52224) {
                        grid[j1][k1] = null;
                    }
                    j = 0;
                }
            }
        }

        // j is still 1 only when no brick survived the collision check this tick, and that ends
        // the screen.
        if (j != 0) {
            chainCount = 2;
        } else {
            // moved is cleared, then edges are checked brick by brick; the scan stops at the first
            // check that sets moved, and that value is passed to move on the next tick.
            moved = false;
            for (int i2 = 0; i2 < 5; i2++) {
                for (int j2 = 0; j2 < 6; j2++) {
                    if (grid[i2][j2] != null) {
                        grid[i2][j2].checkEdge();
                        if (moved)
                            break;
                    }
                }

                if (moved)
                    return;
            }

        }
    }

    private static boolean isGridEmpty() {
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 6; j++) {
                if (grid[i][j] != null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Tests a box against the bonus object first, a 4352 square centred on eventX at y 8576,
     * starting its animation 7 once. It then tests the bricks in row order and hits only the first
     * overlap, so one call affects at most one target.
     */
    public static boolean hitTest(int x, int y, int w, int h) {
        if (eventActive && rectsOverlap(x, y, w, h, eventX - 2176, 8576, 4352, 4352)) {
            if (bonusObject.animation != 7) {
                bonusObject.setAnimation((byte) 7);
            }
            return true;
        }
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 6; j++) {
                if (grid[i][j] != null && rectsOverlap(x, y, w, h, grid[i][j].x, grid[i][j].y, CELL_W, CELL_H)) {
                    grid[i][j].hit();
                    return true;
                }
            }
        }
        return false;
    }

    private static void drawGame(Graphics g) {
        g.setClip(22, 27, 162, 163);
        if (eventActive) {
            // The position is applied at draw time, because updateEvent only changes eventX.
            bonusObject.setPosition(eventX, 10752);
            bonusObject.draw(g);
        }
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 6; j++) {
                if (grid[i][j] != null) {
                    grid[i][j].drawBrick(g);
                }
            }
        }
        if (bullets[0] != null) {
            // forceDraw is raised only for this one draw of the first bullet and lowered again
            // straight after.
            bullets[0].forceDraw = true;
            bullets[0].draw(g);
            bullets[0].forceDraw = false;
        }
    }

    private static void loadResources() {
        // Sprite 109 being absent marks the screen as unloaded, so a repeat entry reuses the
        // loaded assets and only resets the grid.
        if (sprites[109] == null) {
            openArchive("/sb", true);
            loadSprite(109, 8);
            loadBackground();
            hud = new Entity((byte) 1, 0, 0, new int[] { 0, 0, 1 }, (short) 109);
            grid = new Entity[5][6];
            bonusObject = new Entity((byte) 1, 0, 0, new int[] { 0, 0, 1 }, (short) 109);
            pressedKeys = new boolean[30];
            releasedKeys = new boolean[30];
            ceilingHit = new boolean[30];
        }
        resetGrid();
    }

    private static void resetGrid() {
        chainCount = 0;
        isDragging = true;
        moved = false;
        // Rows start at y 13312 and step by 3072; columns start at x 11008 and step by 5376. Row
        // 2, column 3 therefore sits at (27136, 19456). Each row's tier comes from itemTiers,
        // which needs at least five entries.
        for (int i = 13312, j = 0; j < 5; i += 3072, j++) {
            for (int k = 0; k < 6; k++) {
                grid[j][k] = new Entity((byte) 13, 11008 + k * 5376, i, new int[] { itemTiers[j] }, (short) 109);
            }

        }

        for (int l = 0; l < 30; l++) {
            ceilingHit[l] = false;
        }

        eventActive = false;
        nextSpawn = clock + (5000 + randomBelow(5000));
        hud.setAnimation((byte) (0 + randomBelow(3)));
        // All 30 bricks start alive, so the next speed choice uses the slowest rate.
        remaining = 30;
    }

    /**
     * Drops the references the brick screen created and clearing sprite 109 makes the next
     * loadResources rebuild them. The grid array stays allocated.
     */
    private static void unloadResources() {
        sprites[109] = null;
        sprites[110] = null;
        hud = null;
        pressedKeys = null;
        releasedKeys = null;
        ceilingHit = null;
        bonusObject = null;
        System.gc();
    }

    /**
     * Runs the four passes in this fixed order with the same coordinates.
     */
    public static void tryMove(int i, int j) {
        markNearbyTiles(i, j);
        updateGroupUnits(i, j);
        steerTargets(i, j);
        flagCollidedUnits(i, j);
    }

}
