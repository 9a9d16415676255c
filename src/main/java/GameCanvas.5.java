/*
 * Runs the per-frame game logic of a MIDP canvas for a paddle-and-ball block game, with all shared
 * state kept in static fields. The power-up queue works as follows: queuePower fills the first
 * free slot, slot 0 holds the power being applied by activateNextPower, updatePowerTimer counts
 * powerTimeLeft down by frameDelta, consumePower shifts the queue forward, and drawPowerQueue with
 * drawTimerBorder renders the slots. updateBalls and updateItems move objects, run
 * checkCollisions, resolve paddle hits and remove lost entries by swapping in the last live one.
 * explodeBlock damages every block touching an exploding one. Because everything is static, fields
 * such as frameDelta, players, balls and powerQueue must be set before these methods run.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static String versionText = "x.x.x";
    public static boolean optionFlag = false;
    public static boolean enabledByDefault = true;
    public static long storedTime = 0L;
    public static long savedTime;
    public static byte stateByte;
    public static byte[] dataBytes;
    public static boolean[] switchFlags;
    public static boolean[] optionFlags;
    public static int roundCount;
    public static int secondaryCounter;
    public static int tertiaryCounter;
    public static int paletteIndex;
    public static int modeValue;
    public static Player[] players;
    public static SpriteSheet[] spriteSheets;
    public static int tickCount;
    public static boolean ready;
    public static long launchDelay;
    public static MovingObject[] balls;
    public static MovingObject[] items;
    /**
     * Number of live entries at the front of balls; a removal moves the last live ball into the
     * freed index, so indexes below ballCount are never null.
     */
    public static int ballCount;
    public static int itemCount;
    public static byte gameMode;
    public static int multiplier;
    public static boolean powerTimerActive;
    public static boolean gameStarted;
    public static int shotCount;
    public static byte maxCatches;
    /**
     * Counts catches by the sticky paddle; updateBalls stops catching once it reaches maxCatches.
     */
    public static byte catchCount;
    /**
     * While positive, balls bounce off the floor line; values of 4 or more are not decremented and
     * so never run out.
     */
    public static byte floorBounces;
    public static int effectFlags;
    public static String statusText;
    public static int score;
    public static int aiSubState;
    public static int clipLeft;
    public static int clipTop;
    public static int clipHeight;
    /**
     * updateBalls keeps the highest ballCount ever seen in records[3].
     */
    public static long[] records;
    public static int lostBalls;
    public static long elapsedMillis;
    /**
     * Milliseconds subtracted each frame from launchDelay and powerTimeLeft.
     */
    public static long frameDelta;
    public static long elapsedTime;
    public static int bulletSpeed3;
    public static int selectedLevel;
    public static int selectedLevel5;
    public static boolean iconPulse;
    public static int powerQueueSize;
    /**
     * Slot 0 is the active power and higher slots wait in order; 0 marks an empty slot, and
     * queuePower reads slot 1, so the array needs at least two entries.
     */
    public static int[] powerQueue;
    public static boolean queueLocked;
    public static boolean powerActive;
    public static boolean powerConsumed;
    public static boolean showPowerQueue;
    public static boolean powerBlink;
    /**
     * Full length of a power; drawPowerQueue divides by it to scale the timer border, so it must
     * be nonzero while a timer runs.
     */
    public static long powerDuration;
    public static long powerTimeLeft;
    /**
     * X of the large active slot; waiting slot i is drawn 13 * i pixels to its left.
     */
    public static int queueX;
    public static short sectionId;
    public static Block[] blocks;
    public static int livesLeft;
    public static int loadState2;
    public static int flashColor;
    public static boolean flashToggle;
    public static int[] paletteColors;
    public static int currentMenu;
    public static int laserCooldown;
    public static int speedLevel;
    public static int slowBallLimit;
    public static int themeIndex;
    public static int[][] themeColors;
    public static int[][] levelSettings;
    public static int[] menu;
    public static int selectedLevel2;
    public static int selectMenuSelectFromView;
    public static int hintTextId;
    private static boolean flutterReward;

    /**
     * Sets the pause flags and stops sound. A pending sound id is kept in selectedLevel only if it
     * is 12, 13, 14 or equal to loadState2; otherwise selectedLevel returns to -1. The check runs
     * only while selectedLevel is -1, so an id kept earlier is not replaced.
     */
    public final void pause() {
        iconPulse = true;
        aiSubState = -1;
        score |= 0x1C00;
        int channel = Sound.nextIndex();
        if (selectedLevel == -1 && Sound.isReady(channel)) {
            selectedLevel = Sound.ids[channel];
            if (selectedLevel == 14 || selectedLevel == 13 || selectedLevel == 12
                || selectedLevel == loadState2) {
                selectedLevel5 = 5;
            } else {
                selectedLevel = -1;
            }
        }
        Sound.flush();
        releaseResources();
        // Some screens record extra state on pause: menus 3 and 24 set selectedLevel2 when
        // scrolling, and menu 14 sets bulletSpeed3 when the bonus is ready.
        switch (currentMenu) {
            case 3:
            case 24:
                if (isScrollingScreen(menu) && selectMenuSelectFromView <= 0) {
                    selectedLevel2 = 2;
                }
                break;
            default:
                break;
            case 14:
                if (isBonusReady()) {
                    bulletSpeed3 = 2;
                }
                break;
        }
    }

    /**
     * Called when the hide notification occurs.
     */
    public final void hideNotify() {
        Thread.yield();
        // Hiding the canvas goes through the same path as an explicit pause.
        pause();
    }

    /**
     * Called when the show notification occurs.
     */
    public final void showNotify() {
        Thread.yield();
        aiSubState = -1;
        flutterReward = false;
        // Clears the iconPulse flag that pause set, and restarts elapsedTime from the current
        // clock.
        iconPulse = false;
        elapsedTime = System.currentTimeMillis();
    }

    public static void flushSound() {
        Sound.flush();
    }

    /**
     * Empties every slot and restores the queue's drawing and timer state for a new round. The
     * array is allocated only once, so a larger powerQueueSize set later would overrun it in the
     * loop below.
     */
    private static void resetPowerQueue() {
        if (powerQueue == null) {
            powerQueue = new int[powerQueueSize];
        }
        for (int i = 0; i < powerQueueSize; i++) {
            powerQueue[i] = 0;
        }
        queueX = 110;
        powerTimeLeft = 0L;
        powerActive = false;
        powerConsumed = false;
        showPowerQueue = true;
        powerBlink = false;
        // In mode 5 the queue is hidden; drawPowerQueue returns early when showPowerQueue is
        // false.
        if (gameMode == 5) {
            showPowerQueue = false;
        }
    }

    // Clears the player's power-up bits and applies the power at the head of the queue.
    private static void activateNextPower() {
        // The mask covers all the bits applied below (2, 4, 8, 512 and 8192), so a power that is
        // replaced leaves none of its bits behind.
        players[0].flags &= ~0x2b8e;
        // The timer restarts only when slot 0 holds a power; an empty head leaves powerTimeLeft
        // unchanged.
        if (powerQueue[0] > 0) {
            powerTimeLeft = powerDuration;
        }
        powerConsumed = false;
        // Every known power sets powerActive, which stops consumePower from shifting the queue and
        // stops queuePower from activating another one. Any other value only clears the bits and
        // resets powerConsumed.
        switch (powerQueue[0]) {
            case 9:
                powerActive = true;
                players[0].applyPowerUp(4);
                players[0].expandAnimation.start((byte) 0);
                return;
            case 11:
                players[0].applyPowerUp(2);
                players[0].stickyAnimation.start((byte) 6);
                powerActive = true;
                return;
            case 13:
                powerActive = true;
                laserCooldown = 0;
                players[0].applyPowerUp(8192);
                players[0].laserAnimation.start((byte) 0);
                return;
            case 15:
                // Balls are slowed before the paddle gets its bit; case 15 breaks instead of
                // returning, which ends the method the same way.
                slowBalls();
                players[0].applyPowerUp(8);
                powerActive = true;
                break;
            case 20:
                players[0].applyPowerUp(512);
                players[0].shieldCharges = 6;
                players[0].shieldAnimation.start((byte) 2);
                powerActive = true;
                return;
            default:
                break;
        }
    }

    /**
     * Always stops the timer, but shifts the queue only when no power is active and no shift has
     * happened since the last activation; powerConsumed blocks a second shift until
     * activateNextPower clears it. Example: [9, 11, 13, 0, 0] becomes [11, 13, 0, 0, 0], and 11
     * waits in slot 0 without being activated here.
     */
    public static void consumePower() {
        powerTimeLeft = 0L;
        if (!powerConsumed && !powerActive) {
            powerConsumed = true;
            if (!powerActive) {
                // shift the queue forward by one slot
                for (int i = 0; i < powerQueue.length - 1; i++) {
                    powerQueue[i] = powerQueue[i + 1];
                }
                powerQueue[powerQueue.length - 1] = 0;
            }
        }
    }

    /**
     * Returns false when no slot is free; the sound still plays first.
     */
    private static boolean queuePower(int power) {
        Sound.play(-2, 1);
        int freeSlot = -1;
        // Later passes overwrite freeSlot, so the loop ends with the lowest qualifying slot. Slot
        // 0 qualifies only if slot 1 is also empty. Example: [0, 11, 0, 0, 0] gives slot 2, not
        // slot 0.
        for (int slot = powerQueue.length - 1; slot >= 0; slot--) {
            if (powerQueue[slot] == 0 && (slot != 0 || powerQueue[1] == 0)) {
                freeSlot = slot;
            }
        }
        if (freeSlot == -1) {
            return false;
        }
        powerQueue[freeSlot] = power;
        // A power that lands in slot 0 starts at once unless another power is active; one that
        // lands in a waiting slot gets effects at the active slot and the first waiting slot.
        if (freeSlot == 0) {
            if (!powerActive) {
                activateNextPower();
            }
        } else {
            spawnEffect(queueX, 1, 18, 18, 6, null);
            spawnEffect(queueX - 13, 1, 12, 12, 7, null);
        }
        return true;
    }

    /**
     * Runs the countdown only while time remains and the timer is enabled. Otherwise it picks the
     * hint from whether a power is waiting in slot 1, and clears slot 0 unless a power is active.
     * If the timer is disabled, that clearing happens even while time remains.
     */
    private static void updatePowerTimer() {
        powerBlink = false;
        if (powerTimeLeft > 0L && powerTimerActive) {
            if (powerQueue[0] > 0) {
                hintTextId = 623;
                powerTimeLeft -= frameDelta;
            } else {
                powerTimeLeft = 0L;
            }
        } else {
            if (powerQueue[1] > 0 && !queueLocked) {
                hintTextId = 614;
            } else {
                hintTextId = 3;
            }
            if (!powerActive) {
                powerQueue[0] = 0;
            }
        }
        // The icon stays lit while more than 5 seconds remain, then shows only in the first half
        // of each second. Example: 3000 ms left at elapsedMillis 12700 gives 700, so it is hidden.
        if (powerTimeLeft > 5000L || elapsedMillis % 1000L < 500L) {
            powerBlink = true;
        }
    }

    /**
     * Draws up to five slots inside a 208x204 clip: a 20x20 active frame at queueX with an icon
     * from sheet 16, and 11x11 waiting frames stepping left with icons from sheet 17. Slots past
     * the queue length get only the background fill.
     */
    private static void drawPowerQueue(Graphics graphics) {
        if (!showPowerQueue) {
            return;
        }
        graphics.setClip(0, 0, 208, 204);
        spriteSheets[67].setPalette(levelSettings[themeIndex][4]);
        for (int slot = 0; slot < 5; slot++) {
            if (slot < powerQueue.length) {
                if (slot == 0) {
                    graphics.setColor(themeColors[levelSettings[themeIndex][4]][0]);
                    graphics.drawRect(queueX, 1, 19, 19);
                    graphics.setColor(themeColors[levelSettings[themeIndex][4]][1]);
                    graphics.fillRect(queueX + 1, 2, 18, 18);
                    if (powerQueue[0] > 0) {
                        if (powerBlink) {
                            spriteSheets[16].drawFrame(graphics, powerQueue[slot] - 1, queueX + 9, 1, 0);
                        }
                    } else if (powerQueue[1] > 0 && powerBlink) {
                        // When slot 0 is empty but a power waits in slot 1, the string "5" blinks
                        // at queueX + 10.
                        spriteSheets[3].drawString("5", queueX + 26 - 4 - 12, 11, 3);
                    }
                    if (powerTimeLeft > 0L) {
                        long elapsed = powerDuration - powerTimeLeft;
                        // Maps elapsed time onto the 76-pixel perimeter. Example: duration 10000
                        // with 7500 left gives 2500 * 76 / 10000 = 19, the start of the right
                        // side.
                        drawTimerBorder((int) (elapsed * 76L / powerDuration), graphics);
                    }
                } else {
                    graphics.setColor(themeColors[levelSettings[themeIndex][4]][0]);
                    graphics.drawRect(queueX - 13 * slot, 1, 10, 10);
                    graphics.setColor(themeColors[levelSettings[themeIndex][4]][1]);
                    graphics.fillRect(queueX - 13 * slot + 1, 2, 9, 9);
                    if (powerQueue[slot] > 0) {
                        spriteSheets[17].drawFrame(graphics, powerQueue[slot] - 1, queueX - 13 * slot, 1, 0);
                    }
                }
            } else {
                graphics.setColor(themeColors[levelSettings[themeIndex][4]][1]);
                graphics.fillRect(queueX - 13 * slot + 1, 2, 9, 9);
            }
        }
    }

    // Erases the part of the active slot's frame that matches the elapsed time (76 pixels around).
    private static void drawTimerBorder(int progress, Graphics graphics) {
        // The background colour is painted over the frame from progress onward, taking the sides
        // in turn: top left to right, right top to bottom, bottom right to left, then left bottom
        // to top. Only the elapsed part stays in the frame colour. Example: progress 30 covers the
        // right side from y 12 down, so the top and the right side down to y 11 stay visible.
        graphics.setColor(themeColors[levelSettings[themeIndex][4]][1]);
        if (progress < 19) {
            graphics.drawLine(queueX + progress, 1, queueX + 19, 1);
            graphics.drawLine(queueX + 19, 1, queueX + 19, 20);
            graphics.drawLine(queueX, 20, queueX + 19, 20);
            graphics.drawLine(queueX, 1, queueX, 20);
            return;
        }
        if (progress < 38) {
            graphics.drawLine(queueX + 19, 1 + (progress - 19), queueX + 19, 20);
            graphics.drawLine(queueX, 20, queueX + 19, 20);
            graphics.drawLine(queueX, 1, queueX, 20);
            return;
        }
        if (progress < 57) {
            graphics.drawLine(queueX, 20, queueX + 19 - progress + 38, 20);
            graphics.drawLine(queueX, 1, queueX, 20);
            return;
        }
        // At progress 76 this line shrinks to the single pixel at y 1.
        graphics.drawLine(queueX, 1, queueX, 20 - progress + 57);
    }

    private static void updateBalls() {
        if (ballCount > records[3]) {
            records[3] = ballCount;
        }
        if (balls[0] != null) {
            // No ball moves while the launch delay runs down, and none moves in mode 4.
            if (launchDelay > 0L) {
                launchDelay -= frameDelta;
            } else if (gameMode != 4) {
                for (int ballIndex = 0; ballIndex < ballCount; ballIndex++) {
                    // A ball at speed 1792, the value slowBalls sets, calls move() only if one of
                    // the 0x77 state bits is set.
                    if (balls[ballIndex].speed != 1792 || (balls[ballIndex].stateFlags & 0x77) != 0) {
                        balls[ballIndex].move();
                    }
                }
            }
        }
        // speedLevel starts at 30 and drops by one for each boosted ball, but only while the
        // paddle is tracking boosts.
        speedLevel = 30;
        if (players[0].boostTracking) {
            for (int ballIndex = 0; ballIndex < ballCount; ballIndex++) {
                if (balls[ballIndex].boosted) {
                    speedLevel--;
                }
            }
        }
        // Contact flags are cleared each frame, so the paddle checks below read only contacts
        // found in this frame.
        for (int ballIndex = 0; ballIndex < ballCount; ballIndex++) {
            for (int side = 0; side < 4; side++) {
                balls[ballIndex].contacts[side] = false;
            }
            if (!balls[ballIndex].stuck) {
                balls[ballIndex].beginFrame(ballIndex);
                checkCollisions(balls[ballIndex]);
                // The previous phase and position are saved after the collision pass and before
                // advance, so they hold this frame's starting point.
                balls[ballIndex].prevPhase = balls[ballIndex].phase;
                balls[ballIndex].prevX = balls[ballIndex].x;
                balls[ballIndex].prevY = balls[ballIndex].y;
                balls[ballIndex].advance(ballIndex);
                // Only sides 0 and 1 are read, as contacts with players 0 and 1.
                for (int playerIndex = 0; playerIndex < 2; playerIndex++) {
                    if (balls[ballIndex].contacts[playerIndex]) {
                        if (players[playerIndex].inverted) {
                            // The offset equals deflection when the ball is half a width right of
                            // the paddle's x, and scales linearly from there. This branch divides
                            // by players[1].width for either paddle.
                            if (balls[ballIndex].bounceOff(players[playerIndex],
                                    (balls[ballIndex].x - players[playerIndex].x) * 2 * balls[ballIndex].deflection
                                            / players[1].width, false)) {
                                players[playerIndex].bouncing = true;
                                players[playerIndex].bounceOffset = 3;
                                players[playerIndex].bounceStep = -1;
                            }
                        } else {
                            flashToggle = !flashToggle;
                            flashColor = paletteColors[paletteIndex];
                            if (balls[ballIndex].y - balls[ballIndex].radius > players[playerIndex].y) {
                                // ball already below the paddle: let it fall
                                if (!balls[ballIndex].missed && balls[ballIndex].vy > 0) {
                                    balls[ballIndex].missed = true;
                                    balls[ballIndex].vx = -balls[ballIndex].vx;
                                }
                            } else if ((players[playerIndex].flags & 2) != 0 && players[playerIndex].catchCooldown <= 0L
                                    && catchCount < maxCatches && (effectFlags & 0x800) == 0) {
                                // sticky paddle catches the ball
                                players[playerIndex].bouncing = true;
                                players[playerIndex].bounceOffset = -3;
                                players[playerIndex].bounceStep = 1;
                                catchCount++;
                                // While a ball is stuck, vx stores its horizontal offset from the
                                // holder and vy is 0.
                                balls[ballIndex].vx = balls[ballIndex].x - players[playerIndex].x;
                                balls[ballIndex].vy = 0;
                                balls[ballIndex].stuck = true;
                                balls[ballIndex].holder = players[playerIndex];
                            } else {
                                balls[ballIndex].missed = false;
                                if (balls[ballIndex].bounceOff(players[playerIndex],
                                        (balls[ballIndex].x - players[playerIndex].x) * 2 * balls[ballIndex].deflection
                                                / players[playerIndex].width, true)) {
                                    // A damped ball that hits outside the paddle's middle half
                                    // loses half its vx. Example: width 40 and an offset of 12 is
                                    // more than 10, so vx is halved.
                                    if (balls[ballIndex].damped
                                            && Math.abs(balls[ballIndex].x - players[playerIndex].x) > players[playerIndex].width / 4) {
                                        balls[ballIndex].vx /= 2;
                                    }
                                    players[playerIndex].bouncing = true;
                                    players[playerIndex].bounceOffset = -3;
                                    players[playerIndex].bounceStep = 1;
                                }
                            }
                        }
                    }
                }
                // The ball is placed back on the floor line so it cannot sink through on the next
                // frame.
                if (floorBounces > 0 && balls[ballIndex].vy > 0 && balls[ballIndex].y + balls[ballIndex].radius > 47360) {
                    balls[ballIndex].vy = -balls[ballIndex].vy;
                    balls[ballIndex].y = 47360 - balls[ballIndex].radius;
                    if (floorBounces < 4) {
                        floorBounces--;
                    }
                    balls[ballIndex].playBounce();
                    balls[ballIndex].timer = 1007;
                }
                if (balls[ballIndex].y - balls[ballIndex].radius > 52224) {
                    // ball left the screen: drop it from the list
                    if (gameMode == 5) {
                        ballCount--;
                        lostBalls++;
                        if (ballCount > 0) {
                            // The last live ball fills the freed index, and ballIndex is stepped
                            // back so the moved ball is processed in this same pass.
                            balls[ballIndex] = balls[ballCount];
                            ballIndex--;
                        } else {
                            // In mode 5, losing the last ball advances roundCount and sets bits in
                            // score.
                            roundCount++;
                            score |= 0x3e;
                        }
                        balls[ballCount] = null;
                    } else {
                        ballCount--;
                        lostBalls++;
                        // When the last ball is lost outside mode 5, the method returns at once
                        // whatever livesLeft holds, leaving balls[0] in place and skipping the
                        // rest of the frame.
                        if (ballCount <= 0) {
                            if (livesLeft > 0) {
                                return;
                            }
                            return;
                        }
                        balls[ballIndex] = balls[ballCount];
                        balls[ballCount] = null;
                        ballIndex--;
                    }
                }
            }
        }
    }

    /**
     * Caps the count at the smaller of ballCount and slowBallLimit, so only the first balls in the
     * array are slowed.
     */
    public static void slowBalls() {
        int limit = ballCount < slowBallLimit ? ballCount : slowBallLimit;
        for (int ballIndex = 0; ballIndex < limit; ballIndex++) {
            balls[ballIndex].speed = 1792;
            balls[ballIndex].radius = 896;
        }
    }

    private static void updateItems() {
        // Link indexes from the previous frame are cleared for every item before any collision
        // check runs.
        for (int index = 0; index < itemCount; index++) {
            items[index].linkIndex = -1;
        }
        for (int index = 0; index < itemCount; index++) {
            // Items whose block state is above 6 are removed. The index is stepped back only when
            // another item was swapped into it, so that item is checked too.
            if (blocks[items[index].itemIndex].state > 6) {
                removeItem(index);
                if (index < itemCount) {
                    index--;
                }
            } else {
                items[index].reset();
                items[index].collisionIndex = -1;
                items[index].timer = -1;
                items[index].slot = index;
                checkCollisions(items[index]);
                items[index].prevX = items[index].x;
                items[index].prevY = items[index].y;
            }
        }
    }

    private static void removeItem(int index) {
        // The particle appears at the item's top-left corner, its centre minus radius on both
        // axes.
        spawnParticle((short) 56, 0, 0, items[index].x - items[index].radius, items[index].y - items[index].radius);
        // The block entry and the item are dropped together, then the last item fills the gap so
        // indexes below itemCount stay non-null.
        blocks[items[index].itemIndex] = null;
        items[index] = null;
        itemCount--;
        if (index < itemCount) {
            items[index] = items[itemCount];
            items[itemCount] = null;
        }
    }

    // Triggers every distinct neighbouring block around an exploding block once.
    public static int explodeBlock(int blockIndex, short[][] grid) {
        // Returns -1 when the block is missing, is not of kind 2, or still has a positive fuse; it
        // returns 1 once the neighbours have been damaged.
        if (blocks[blockIndex] == null) {
            return -1;
        }
        if (blocks[blockIndex].kinds[0] == 2) {
            if (blocks[blockIndex].fuse > 0) {
                return -1;
            }
            // Sets a zero or negative fuse to 0.
            blocks[blockIndex].fuse = 0;
            int column = blocks[blockIndex].column;
            int row = blocks[blockIndex].row;
            int width = blocks[blockIndex].width;
            int height = blocks[blockIndex].height;
            // Holds the ids already damaged, with -1 meaning empty, so a neighbour that covers
            // several grid cells is hit only once. Room for 20 distinct ids is assumed to be
            // enough.
            int[] visited = new int[20];
            for (int slot = 0; slot < visited.length; slot++) {
                visited[slot] = -1;
            }
            // The grid is indexed [column][row], and -1 marks an empty cell. This pass scans the
            // rows just above and below the block, from one column left to one column right, so
            // diagonal cells are included. Example: column 3, row 2, width 2 and height 1 scan
            // columns 2 to 5 at rows 1 and 3.
            for (int col = column - 1; col <= column + width; col++) {
                if (col >= 0 && col < grid.length) {
                    if (row - 1 >= 0 && row - 1 < grid[0].length && grid[col][row - 1] > -1) {
                        short neighbor = grid[col][row - 1];
                        int found = 0;
                        for (int slot = 0; slot < visited.length; slot++) {
                            if (neighbor == visited[slot]) {
                                found = 1;
                            }
                        }
                        if (found == 0) {
                            for (int slot = 0; slot < visited.length; slot++) {
                                if (visited[slot] == -1) {
                                    visited[slot] = neighbor;
                                    break;
                                }
                            }
                            damageBlock(neighbor, null, 30, 2);
                        }
                    }
                    if (row + height >= 0 && row + height < grid[0].length && grid[col][row + height] > -1) {
                        short neighbor = grid[col][row + height];
                        int found = 0;
                        for (int slot = 0; slot < visited.length; slot++) {
                            if (neighbor == visited[slot]) {
                                found = 1;
                            }
                        }
                        if (found == 0) {
                            for (int slot = 0; slot < visited.length; slot++) {
                                if (visited[slot] == -1) {
                                    visited[slot] = neighbor;
                                    break;
                                }
                            }
                            damageBlock(neighbor, null, 30, 2);
                        }
                    }
                }
            }
            // This pass scans the columns just left and right of the block across its own rows; in
            // the example above that is columns 2 and 5 at row 2.
            for (int r = row; r < row + height; r++) {
                if (r >= 0 && r < grid[0].length) {
                    if (column - 1 >= 0 && column - 1 < grid.length && grid[column - 1][r] > -1) {
                        short neighbor = grid[column - 1][r];
                        int found = 0;
                        for (int slot = 0; slot < visited.length; slot++) {
                            if (neighbor == visited[slot]) {
                                found = 1;
                            }
                        }
                        if (found == 0) {
                            for (int slot = 0; slot < visited.length; slot++) {
                                if (visited[slot] == -1) {
                                    visited[slot] = neighbor;
                                    break;
                                }
                            }
                            damageBlock(neighbor, null, 30, 2);
                        }
                    }
                    if (column + width >= 0 && column + width < grid.length && grid[column + width][r] > -1) {
                        short neighbor = grid[column + width][r];
                        int found = 0;
                        for (int slot = 0; slot < visited.length; slot++) {
                            if (neighbor == visited[slot]) {
                                found = 1;
                            }
                        }
                        if (found == 0) {
                            for (int slot = 0; slot < visited.length; slot++) {
                                if (visited[slot] == -1) {
                                    visited[slot] = neighbor;
                                    break;
                                }
                            }
                            damageBlock(neighbor, null, 30, 2);
                        }
                    }
                }
            }
            return 1;
        }
        return -1;
    }
}
