/*
 * Runs the game as a full-screen canvas with its own update thread, keeping almost all game state
 * in static fields that every method reads and writes directly. run() measures and clamps each
 * frame's time step, updates, repaints synchronously, then clears keys and services sound.
 * hideNotify and pause freeze the loop and remember the music that was playing; showNotify lets
 * the loop run again. A small power-up queue (slots) is filled by addSlotItem, activated by
 * applySlotEffect, counted down by updateSlotTimer, shifted by d() and drawn by drawSlots.
 * updateEnemies and updateItems move the packed actor and item arrays, resolve contacts, and
 * remove entries by moving the last live entry into the gap.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * All state is static, so it stays shared with every other class through the class name, while the
 * one instance is the canvas that show() puts on screen.
 */
public final class GameWorld extends Canvas implements Runnable {
    public static String version = "x.x.x";
    public static boolean paused = false;
    public static boolean running = true;
    public static long bestScore = 0L;
    public static long startTime;
    public static byte language;
    public static byte[] dataBuffer;
    public static boolean[] achieved;
    public static boolean[] completedFlags;
    public static Random random;
    public static int level;
    public static int subLevel;
    public static int lives;
    public static int currentTheme;
    public static int menuTimer;
    public static Racer[] players;
    public static Sprite[] sprites;
    public static int offsetX;
    public static boolean levelComplete;
    public static long levelEndTime;
    /**
     * Live entries are packed at indices 0 to actorCount-1; a removed entry is overwritten by the
     * last live one and that slot is set to null.
     */
    public static Missile[] actors;
    /**
     * Packed the same way as actors, with enemyCount live entries at the front.
     */
    public static Missile[] enemies;
    public static int actorCount;
    public static int enemyCount;
    public static byte mode;
    public static int hudY;
    public static boolean autoFire;
    public static boolean soundEnabled;
    public static int timer;
    public static byte attempts;
    public static byte difficulty;
    /**
     * Counts the bounces left off the bottom wall in updateEnemies; values of 4 or more are never
     * decremented there, so they give unlimited bounces.
     */
    public static byte facing;
    public static int heldKeys;
    public static int menuCursor;
    public static String resourceName;
    public static int dirtyFlags;
    public static int animSpeed;
    public static int menuIndex;
    public static int menuCount;
    public static int menuOffset;
    /**
     * Index 3 holds the largest actorCount seen during play.
     */
    public static long[] highScores;
    public static int dashDelta;
    public static long clock;
    /**
     * Milliseconds since the previous frame, always between 0 and 50 after run() clamps it.
     */
    public static long frameDelta;
    public static long lastFrame;
    public static long resumeTime;
    public static boolean needsPaint;
    public static boolean pendingExit;
    public static int menuAnim;
    public static int choiceIndex;
    public static int animStep;
    /**
     * Set by pause() and cleared by showNotify(); while true, run() keeps looping but skips
     * updates and painting.
     */
    public static boolean hidden;
    public static int slotCount;
    /**
     * Index 0 holds the active power-up id and higher indices the queued ones; 0 means an empty
     * slot.
     */
    public static int[] slots;
    public static boolean slotLocked;
    public static boolean slotActive;
    public static boolean slotDone;
    public static boolean slotVisible;
    public static boolean slotBlink;
    public static long slotDuration;
    /**
     * Milliseconds left of the active power-up; it starts at slotDuration and only counts down
     * while autoFire is set.
     */
    public static long slotTimeLeft;
    /**
     * X of the large slot; small slot i is drawn 13 pixels further left per index, at slotX - 13 *
     * i.
     */
    public static int slotX;
    public static short formulaIndex;
    public static MapEntity[] entities;
    public static int activeCount;
    public static int cooldownTicks;
    public static int pendingSound;
    public static boolean reverseSteer;
    public static int[] soundTable;
    public static int screenId;
    public static int shotsFired;
    public static int enemyBudget;
    public static int maxEnemies;
    public static int levelIndex;
    public static int[][] palette;
    public static int[][] stageTable;
    public static int[] listItems;
    public static int cursor;
    public static int actionDelay;
    public static int footerX;
    private static boolean finished2;

    /**
     * The loop runs on its own thread until pendingExit is set, after which it asks the MIDlet to
     * destroy itself.
     */
    public final void run() {
        setScreen(0);
        while (!pendingExit) {
            clock = System.currentTimeMillis();
            frameDelta = clock - lastFrame;
            // Clamp the time step of a single frame
            if (frameDelta > 50L || frameDelta < 0L) {
                frameDelta = 50L;
            }
            // lastFrame is updated even while hidden, so the first frame after showNotify gets a
            // small step instead of the whole hidden time.
            lastFrame = clock;

            // While hidden the loop spins through continue, so this yield is the only point where
            // it gives other threads a turn.
            Thread.yield();

            // No updates while the canvas is hidden
            if (hidden) {
                continue;
            }

            updateKeyState();
            // needsPaint is false only while updateFrame runs, so it marks whether the state is
            // mid-update.
            needsPaint = false;
            updateFrame();
            needsPaint = true;

            if (!pendingExit) {
                repaint();
                // serviceRepaints blocks until the paint finishes, so each frame is drawn before
                // its keys are cleared and before the next update starts.
                serviceRepaints();
                clearPendingKeys();
                SoundPlayer.update();
            }
        }

        GloftBBD2.instance.destroyApp(true);
    }

    public final void show() {
        // Uses the MIDlet's Display to make this canvas the visible screen.
        Display display = Display.getDisplay(GloftBBD2.instance);
        display.setCurrent(this);
    }
    
    /**
     * Also called through hideNotify. It stops all sound and clears keys, and some screens get a
     * forced state so they wait for the player on return.
     */
    public final void pause() {
        this.hidden = true;
        this.animSpeed = -1;
        this.dirtyFlags |= 7168; // 4096 | 2048 | 1024
        
        // Remember the music that was playing so it can be resumed later
        int btnId = SoundPlayer.currentSound();
        // A sound id is remembered only when nothing is remembered yet (choiceIndex is -1) and the
        // current sound is still playing.
        if (this.choiceIndex == -1 && SoundPlayer.isPlaying(btnId)) {
            this.choiceIndex = SoundPlayer.soundIds[btnId];
            // Only ids 14, 13, 12 or the one equal to cooldownTicks are kept, with animStep set to
            // 5; any other id is dropped back to -1.
            if (this.choiceIndex == 14 || this.choiceIndex == 13 || this.choiceIndex == 12 || this.choiceIndex == this.cooldownTicks) {
                this.animStep = 5;
            } else {
                this.choiceIndex = -1;
            }
        }
        
        SoundPlayer.stopAll();
        resetKeys();
        
        // Menu-specific overrides that can force states during pause
        switch (this.screenId) {
            case 3:
            case 24:
                if (isListScreen(this.listItems) && this.actionDelay <= 0) {
                    this.cursor = 2;
                }
                break;
            case 14:
                if (isFinalLevel()) {
                    this.menuAnim = 2;
                }
                break;
        }
    }
    
    /**
     * Called by the platform when the canvas leaves the screen; the yield gives other threads a
     * turn before the state is frozen.
     */
    public final void hideNotify() {
        Thread.yield();
        this.pause();
    }
    
    /**
     * Leaves choiceIndex alone, so music remembered by pause() is still available, and stamps
     * resumeTime with the moment of return.
     */
    public final void showNotify() {
        Thread.yield();
        this.animSpeed = -1;
        this.finished2 = false;
        this.hidden = false;
        this.resumeTime = System.currentTimeMillis();
    }
    
    public static void stopSounds() {
        SoundPlayer.stopAll();
    }

    /**
     * The array is allocated with slotCount entries only on first use; later calls just empty it
     * and reset the timer and flags.
     */
    private static void resetSlots() {
        if (slots == null) {
            slots = new int[slotCount];
        }
        for (int i = 0; i < slotCount; i++) {
            slots[i] = 0;
        }
        
        slotX = 110;
        slotTimeLeft = 0L;
        slotActive = false;
        slotDone = false;
        slotVisible = true;
        slotBlink = false;
        
        // In mode 5 the slot HUD is not drawn at all, because drawSlots returns at once when
        // slotVisible is false.
        if (mode == 5) {
            slotVisible = false;
        }
    }
    
    /**
     * Applies the id in slots[0] to player 0 after clearing a fixed set of its flag bits. Any
     * non-zero id restarts the timer at slotDuration, but only ids 9, 11, 13, 15 and 20 grant a
     * power and set slotActive.
     */
    private static void applySlotEffect() {
        players[0].flags &= ~0x2b8e;
        if (slots[0] > 0) {
            slotTimeLeft = slotDuration;
        }
        slotDone = false;
        
        switch (slots[0]) {
            case 9:
                slotActive = true;
                players[0].addPower(4);
                players[0].shieldAnim.start((byte) 0);
                break;
                
            case 11:
                players[0].addPower(2);
                players[0].boostAnim.start((byte) 6);
                slotActive = true;
                break;
                
            case 13:
                slotActive = true;
                shotsFired = 0;
                players[0].addPower(8192);
                players[0].magnetAnim.start((byte) 0);
                break;
                
            case 15:
                // Id 15 first shrinks the live actors back to size 1792 through resetBallSizes,
                // then grants its power.
                resetBallSizes();
                players[0].addPower(8);
                slotActive = true;
                break;
                
            case 20:
                players[0].addPower(512);
                players[0].powerCount = 6;
                players[0].stickyAnim.start((byte) 2);
                slotActive = true;
                break;
        }
    }
    
    /**
     * Ends the current effect by zeroing the timer, and does nothing more if the queue was already
     * shifted or an effect is active. Otherwise it shifts the queue one step toward index 0, for
     * example [0,5,7,0,0] becomes [5,7,0,0,0]; the new front item is not applied here.
     */
    public static void d() {
        slotTimeLeft = 0L;
        if (slotDone || slotActive) {
            return;
        }
        slotDone = true;
        if (!slotActive) {
            for (int i = 0; i < slots.length - 1; i++) {
                slots[i] = slots[i + 1];
            }
            slots[slots.length - 1] = 0;
        }
    }
    
    /**
     * Plays a sound even when the queue is full and false is returned. The scan runs from the end
     * down to 0, so the lowest empty index wins, but index 0 is only taken when index 1 is also
     * empty.
     */
    private static boolean addSlotItem(int id) {
        SoundPlayer.play(-2, 1);
        int freeSlot = -1;
        for (int i = slots.length - 1; i >= 0; i--) {
            // Example: [0,3,0,0,0] skips index 0 because slots[1] is 3 and stores the id at index
            // 2; [0,0,0,0,0] stores it at index 0.
            if (slots[i] == 0 && (i != 0 || slots[1] == 0)) {
                freeSlot = i;
            }
        }
        if (freeSlot == -1) {
            return false;
        }
        
        slots[freeSlot] = id;
        // An item placed behind the front only spawns two effects at the slot; an item placed at
        // the front is applied at once unless another effect is still active.
        if (freeSlot != 0) {
            spawnEffect(slotX, 1, 18, 18, 6, null);
            spawnEffect(slotX - 13, 1, 12, 12, 7, null);
        } else if (!slotActive) {
            applySlotEffect();
        }
        return true;
    }
    
    /**
     * Without autoFire, or once the time has run out, slots[0] is cleared unless an effect is
     * marked active, and footerX is chosen from whether a queued item is waiting.
     */
    private static void updateSlotTimer() {
        slotBlink = false;
        
        if (slotTimeLeft > 0L && autoFire) {
            if (slots[0] > 0) {
                footerX = 624;
                slotTimeLeft -= frameDelta;
            } else {
                slotTimeLeft = 0L;
            }
        } else {
            if (slots[1] > 0 && !slotLocked) {
                footerX = 615;
            } else {
                footerX = 3;
            }
            if (!slotActive) {
                slots[0] = 0;
            }
        }
        
        // Blink while the effect is running out
        if (slotTimeLeft > 5000L || clock % 1000L < 500L) {
            slotBlink = true;
        }
    }
    
    private static void drawSlots(Graphics g) {
        if (!slotVisible) return;
        
        // Slot colours come from the palette row picked by the current stage: entry 0 for frames
        // and entry 1 for fills.
        g.setClip(0, 0, 176, 204);
        sprites[67].setPalette(stageTable[levelIndex][4]);
        
        for (int i = 0; i < 5; i++) {
            // Positions beyond the array length are drawn as empty filled squares, so the HUD
            // always shows five positions.
            if (i >= slots.length) {
                // empty slot
                g.setColor(palette[stageTable[levelIndex][4]][1]);
                g.fillRect(slotX - 13 * i + 1, 2, 9, 9);
                continue;
            }
            
            if (i == 0) {
                // draw big slot anchor
                g.setColor(palette[stageTable[levelIndex][4]][0]);
                g.drawRect(slotX, 1, 19, 19);
                g.setColor(palette[stageTable[levelIndex][4]][1]);
                g.fillRect(slotX + 1, 2, 18, 18);
                
                if (slots[0] > 0) {
                    if (slotBlink) {
                        sprites[16].drawFrame(g, slots[i] - 1, slotX + 9, 1, 0);
                    }
                } else if (slots[1] > 0 && slotBlink) {
                    // With an empty front slot and an item waiting in slot 1, a blinking hint is
                    // drawn in place of the icon.
                    sprites[3].drawString("5", slotX + 26 - 4 - 12, 11, 3);
                }
                
                if (slotTimeLeft > 0L) {
                    // h grows from 0 to 76 as the effect elapses. For example, slotDuration 10000
                    // and slotTimeLeft 2500 give 7500 * 76 / 10000 = 57.
                    long timeDelta = slotDuration - slotTimeLeft;
                    int h = (int) (timeDelta * 76L / slotDuration);
                    drawSlotTimer(h, g);
                }
            } else {
                // small slots
                g.setColor(palette[stageTable[levelIndex][4]][0]);
                g.drawRect(slotX - 13 * i, 1, 10, 10);
                g.setColor(palette[stageTable[levelIndex][4]][1]);
                g.fillRect(slotX - 13 * i + 1, 2, 9, 9);
                
                if (slots[i] > 0) {
                    sprites[17].drawFrame(g, slots[i] - 1, slotX - 13 * i, 1, 0);
                }
            }
        }
    }
    
    // Erases the elapsed part of the frame around the big slot, clockwise from the top
    private static void drawSlotTimer(int h, Graphics g) {
        g.setColor(palette[stageTable[levelIndex][4]][1]);
        if (h < 19) {
            g.drawLine(slotX + h, 1, slotX + 19, 1);
            g.drawLine(slotX + 19, 1, slotX + 19, 20);
            g.drawLine(slotX, 20, slotX + 19, 20);
            g.drawLine(slotX, 1, slotX, 20);
        } else if (h < 38) {
            int y = 1 + (h - 19);
            g.drawLine(slotX + 19, y, slotX + 19, 20);
            g.drawLine(slotX, 20, slotX + 19, 20);
            g.drawLine(slotX, 1, slotX, 20);
        } else if (h < 57) {
            // Example: h = 45 gives x = slotX + 12, so only the bottom line from slotX to slotX +
            // 12 and the whole left side are drawn.
            int x = slotX + 19 - h + 38;
            g.drawLine(slotX, 20, x, 20);
            g.drawLine(slotX, 1, slotX, 20);
        } else {
            int y = 20 - h + 57;
            g.drawLine(slotX, 1, slotX, y);
        }
    }

    /**
     * Runs in three passes: actor ticks, the budget count, then movement, contact handling and
     * removal.
     */
    private static void updateEnemies() {
        int i;
        
        if (actorCount > highScores[3]) {
            highScores[3] = actorCount;
        }
        
        if (actors[0] != null) {
            // While levelEndTime is positive, it only counts down and no actor ticks; mode 4 also
            // skips ticking.
            if (levelEndTime > 0L) {
                levelEndTime -= frameDelta;
            } else if (mode != 4) {
                for (i = 0; i < actorCount; i++) {
                    // Actors at base size 1792 with none of the 0x77 state bits set skip their
                    // tick.
                    if (actors[i].size != 1792 || (actors[i].state & 0x77) != 0) {
                        actors[i].tick();
                    }
                }
            }
        }
        
        // The budget starts at 30 each frame and drops by one for every counted actor, but only
        // while player 0 has budgetActive set.
        enemyBudget = 30;
        if (players[0].budgetActive) {
            for (i = 0; i < actorCount; i++) {
                if (actors[i].counted) {
                    enemyBudget--;
                }
            }
        }
        
        for (i = 0; i < actorCount; i++) {
            int pIdx;
            for (pIdx = 0; pIdx < 4; pIdx++) {
                // Contact flags are cleared every frame before checkHits sets them again; held
                // actors keep cleared flags because they skip the rest.
                actors[i].touching[pIdx] = false;
            }
            
            if (actors[i].held) {
                continue;
            }
            
            actors[i].beginStep(i);
            moveSprite(actors[i]);
            // The prev fields are saved after moving and before the hit check, so checkHits
            // compares against this frame's position.
            actors[i].prevPhase = actors[i].phase;
            actors[i].prevX = actors[i].x;
            actors[i].prevY = actors[i].y;
            actors[i].checkHits(i);
            
            for (pIdx = 0; pIdx < 2; pIdx++) {
                if (actors[i].touching[pIdx]) {
                    if (players[pIdx].shielded) {
                        if (actors[i].bounceOff(players[pIdx], (actors[i].x - players[pIdx].x) * 2 * actors[i].speed / players[1].width, false)) {
                            players[pIdx].recoil = true;
                            players[pIdx].recoilX = 3;
                            players[pIdx].recoilY = -1;
                        }
                    } else {
                        // Any contact with an unshielded player flips reverseSteer and queues the
                        // current theme's sound.
                        reverseSteer = !reverseSteer;
                        pendingSound = soundTable[currentTheme];
                        
                        if (actors[i].y - actors[i].radius > players[pIdx].y) {
                            // passed makes the direction flip happen once per descent below the
                            // player, instead of once on every frame of overlap.
                            if (!actors[i].passed && actors[i].vy > 0) {
                                actors[i].passed = true;
                                actors[i].vx = -actors[i].vx;
                            }
                        } else if ((players[pIdx].flags & 2) != 0 && players[pIdx].grabCooldown <= 0L && difficulty < attempts && (heldKeys & 2048) == 0) {
                            // The player catches and holds the ball
                            players[pIdx].recoil = true;
                            players[pIdx].recoilX = -3;
                            players[pIdx].recoilY = 1;
                            difficulty++;
                            // While held, vx stores the offset from the holder's centre rather
                            // than a speed, and vy is zeroed.
                            actors[i].vx = actors[i].x - players[pIdx].x;
                            actors[i].vy = 0;
                            actors[i].held = true;
                            actors[i].holder = players[pIdx];
                        } else {
                            actors[i].passed = false;
                            // The offset term maps the hit point to a deflection. At the centre it
                            // is 0, and at the edge, half a width away, it is (width / 2) * 2 *
                            // speed / width = speed.
                            if (actors[i].bounceOff(players[pIdx], (actors[i].x - players[pIdx].x) * 2 * actors[i].speed / players[pIdx].width, true)) {
                                // A heavy actor hit more than a quarter width from the player's
                                // centre loses half its horizontal speed.
                                if (actors[i].heavy && Math.abs(actors[i].x - players[pIdx].x) > players[pIdx].width / 4) {
                                    actors[i].vx /= 2;
                                }
                                players[pIdx].recoil = true;
                                players[pIdx].recoilX = -3;
                                players[pIdx].recoilY = 1;
                            }
                        }
                    }
                }
            }
            
            // Bounce back from the bottom wall while it is still there
            if (facing > 0 && actors[i].vy > 0 && actors[i].y + actors[i].radius > 48128) {
                actors[i].vy = -actors[i].vy;
                actors[i].y = 48128 - actors[i].radius;
                
                if (facing < 4) {
                    facing--;
                }
                
                actors[i].onWallHit();
                actors[i].effectId = 1007;
            }
            
            // The ball left the playfield
            if (actors[i].y - actors[i].radius > 52224) {
                if (mode == 5) {
                    actorCount--;
                    dashDelta++;
                    
                    // In mode 5 losing the last actor advances level and sets dirty bits 62 for
                    // redrawing.
                    if (actorCount > 0) {
                        actors[i] = actors[actorCount];
                        i--;
                    } else {
                        level++;
                        dirtyFlags |= 62;
                    }
                    actors[actorCount] = null;
                } else {
                    actorCount--;
                    dashDelta++;
                    
                    if (actorCount <= 0) {
                        if (activeCount > 0) break;
                        break;
                    } else {
                        actors[i] = actors[actorCount];
                        actors[actorCount] = null;
                        i--;
                    }
                }
            }
        }
    }
    
    /**
     * Limited to the first maxEnemies actors, even when actorCount is larger.
     */
    public static void resetBallSizes() {
        int upto = actorCount < maxEnemies ? actorCount : maxEnemies;
        for (int i = 0; i < upto; i++) {
            actors[i].size = 1792;
            actors[i].radius = 896;
        }
    }

    /**
     * targetIdx is reset for all items before any of them refresh, so no item keeps a target from
     * the previous frame.
     */
    private static void updateItems() {
        for (int i = 0; i < enemyCount; i++) {
            enemies[i].targetIdx = -1;
        }
        
        for (int i = 0; i < enemyCount; i++) {
            // Items whose map entity has been idle for more than 6 ticks are removed. The index
            // steps back only when another item was moved into slot i.
            if (entities[enemies[i].entityIdx].idleTicks > 6) {
                removeItem(i);
                if (i < enemyCount) i--;
            } else {
                enemies[i].refresh();
                enemies[i].animId = -1;
                enemies[i].effectId = -1;
                enemies[i].slot = i;
                moveSprite(enemies[i]);
                enemies[i].prevX = enemies[i].x;
                enemies[i].prevY = enemies[i].y;
            }
        }
    }
    
    /**
     * Spawns a particle at the top-left corner of the item's bounds, then clears its entity entry
     * and fills the gap with the last live item.
     */
    private static void removeItem(int i) {
        spawnParticle((short) 56, 0, 0, enemies[i].x - enemies[i].radius, enemies[i].y - enemies[i].radius);
        entities[enemies[i].entityIdx] = null;
        enemies[i] = null;
        enemyCount--;
        if (i < enemyCount) {
            enemies[i] = enemies[enemyCount];
            enemies[enemyCount] = null;
        }
    }

    /**
     * Needs an existing entity with params[0] equal to 2 and no positive countdown, otherwise it
     * returns -1. It then hits every distinct id found in the ring of cells just outside the
     * entity's tile rectangle, once each, and returns 1 even if none was found.
     */
    public static int collectAdjacentTiles(int i, short[][] collisionMap) {
        if (entities[i] == null) {
            return -1;
        }
        
        if (entities[i].params[0] != 2) {
            return -1;
        }
        
        if (entities[i].countdown > 0) {
            return -1;
        }
        
        // Only zero or negative values get this far, so a negative countdown becomes 0.
        entities[i].countdown = 0;
        
        int startX = entities[i].tileX;
        int startY = entities[i].tileY;
        int width = entities[i].tileWidth;
        int height = entities[i].tileHeight;
        
        // Use a small array for tracking collected IDs
        final int[] usedIds = new int[20];
        for(int k=0; k<usedIds.length; k++) usedIds[k] = -1;
        
        // Scan top and bottom edges
        for (int x = startX - 1; x <= startX + width; x++) {
            if (x < 0 || x >= collisionMap.length) continue;
            
            if (startY - 1 >= 0 && startY - 1 < collisionMap[0].length && collisionMap[x][startY - 1] > -1) {
                short id = collisionMap[x][startY - 1];
                boolean skip = false;
                for (int j = 0; j < usedIds.length; j++) if (id == usedIds[j]) skip = true;
                if (!skip) {
                    for (int j = 0; j < usedIds.length; j++) if (usedIds[j] == -1) { usedIds[j] = id; break; }
                    hitEntity(id, null, 30, 2);
                }
            }
            
            if (startY + height >= 0 && startY + height < collisionMap[0].length && collisionMap[x][startY + height] > -1) {
                short id = collisionMap[x][startY + height];
                boolean skip = false;
                for (int j = 0; j < usedIds.length; j++) if (id == usedIds[j]) skip = true;
                if (!skip) {
                    for (int j = 0; j < usedIds.length; j++) if (usedIds[j] == -1) { usedIds[j] = id; break; }
                    hitEntity(id, null, 30, 2);
                }
            }
        }
        
        // scan left and right edges
        for (int y = startY; y < startY + height; y++) {
            if (y < 0 || y >= collisionMap[0].length) continue;
            
            if (startX - 1 >= 0 && startX - 1 < collisionMap.length && collisionMap[startX - 1][y] > -1) {
                short id = collisionMap[startX - 1][y];
                boolean skip = false;
                for (int j = 0; j < usedIds.length; j++) if (id == usedIds[j]) skip = true;
                if (!skip) {
                    for (int j = 0; j < usedIds.length; j++) if (usedIds[j] == -1) { usedIds[j] = id; break; }
                    hitEntity(id, null, 30, 2);
                }
            }
            
            if (startX + width >= 0 && startX + width < collisionMap.length && collisionMap[startX + width][y] > -1) {
                short id = collisionMap[startX + width][y];
                boolean skip = false;
                for (int j = 0; j < usedIds.length; j++) if (id == usedIds[j]) skip = true;
                if (!skip) {
                    for (int j = 0; j < usedIds.length; j++) if (usedIds[j] == -1) { usedIds[j] = id; break; }
                    hitEntity(id, null, 30, 2);
                }
            }
        }
        
        return 1;
    }

}
