/*
 * Holds the whole game state in static fields and drives three subsystems on it: item pickups that
 * show a floating message, add score and apply an effect by item type; a floating-text system with
 * a five-slot display, a cooldown and a five-entry wait queue; and a minigame in which a 5 by 6
 * formation of sprites sweeps sideways while a carrier crosses the top and drops gifts when hit.
 * setScreen(1) builds or resets the formation, updateScreen runs updateGame for phase 1, and
 * drawScreen renders it. The sprite pools (items, messages, sparks) keep live entries packed at
 * the front and remove an entry by moving the last one into its slot.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member shown is static, so all instances and callers share one copy of this state.
 */
public final class GameWorld extends Canvas implements Runnable {
    public static String version = "x.x.x";
    public static int startupCounter = 0;
    public static int minigameScore = 0;
    public static boolean pauseRequested = false;
    public static boolean firstRun = true;
    public static int speedLevel = 0;
    /**
     * Decremented once per pickup in collectItem; nothing shown here guards it against going below
     * zero.
     */
    public static int itemsRemaining;
    public static boolean screenActive;
    public static int frameCount;
    public static int tickCount;
    public static int gridState;
    public static int loopCount;
    public static int levelIndex;
    public static Racer[] players;
    public static SpriteSheet[] spriteSheets;
    public static int phase;
    public static Missile[] missiles;
    public static Missile[] spareMissiles;
    /**
     * Only missiles[0..missileCount-1] are valid; every effect loop in collectItem stops at this
     * count.
     */
    public static int missileCount;
    public static byte lifeCount;
    public static byte gameMode;
    public static long startTime;
    public static boolean gridStarted;
    public static boolean timerPaused;
    public static long bonusTime;
    public static long elapsedTime;
    public static int missileKind;
    public static byte health;
    public static byte maxHealth;
    public static byte playerState;
    public static int stateTimer;
    public static Image bufferImage;
    public static byte[][] resourceData;
    public static Graphics bufferGraphics;
    public static int updateFlags;
    public static int redrawFlags;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int scrollX;
    public static int scrollY;
    public static int cursorX;
    public static int cursorY;
    public static int cursorState;
    public static boolean carrierHit;
    /**
     * These three arrays have 30 entries, one per formation cell, indexed as row * 6 + column, the
     * same order updateGrid walks.
     */
    public static boolean[] cellFlags;
    public static boolean[] cellHitPending;
    public static boolean[] cellFlashing;
    public static int menuIndex;
    public static int itemsCollected;
    public static long currentTime;
    public static boolean bonusUnlocked;
    public static int unlockedBonus;
    /**
     * Live items sit at items[0..itemCount-1]; collectItem removes one by moving the last item
     * into the freed slot.
     */
    public static AnimatedSprite[] items;
    public static int itemCount;
    /**
     * Holds at most five live messages, with the text for slot i kept in
     * AnimatedSprite.messageTexts[i]; each message's params[0] must equal its own slot.
     */
    public static AnimatedSprite[] messages;
    public static int messageCount;
    /**
     * Six parallel arrays form a first-in first-out queue of at most five pending messages, used
     * when a message arrives before the cooldown has run out.
     */
    public static String[] queuedTexts;
    public static int[] queuedColors;
    public static int[] queuedStates;
    public static int[] queuedX;
    public static int[] queuedY;
    public static int[] queuedDirections;
    public static int queuedCount;
    /**
     * Counts updateMessages calls since the last message appeared; a new message shows at once
     * only when this is at least 10.
     */
    public static int messageCooldown;
    /**
     * While messages are on screen, a new one whose priority number is greater than this is
     * dropped, so lower numbers take precedence.
     */
    public static int messagePriority;
    /**
     * At most four sparks exist at once; spawnSparks and spawnPickup stop adding once sparkCount
     * reaches 4.
     */
    public static AnimatedSprite[] sparks;
    public static int sparkCount;
    public static boolean gridMovingRight;
    public static boolean gridTurning;
    public static int gridAliveCount;
    /**
     * Five rows by six columns; a null cell has been destroyed or has left the field.
     */
    public static AnimatedSprite[][] grid;
    public static AnimatedSprite ambientSprite;
    public static long nextAmbientTime;
    public static AnimatedSprite carrier;
    public static AnimatedSprite carrierShadow;
    public static long nextCarrierTime;
    public static int carrierX;
    public static int carrierSpeed;
    public static boolean carrierActive;
    /**
     * Gift types picked at random: gridDrops for destroyed cells, carrierDrops for the carrier.
     */
    public static int[] gridDrops;
    public static int[] carrierDrops;
    public static int[] rowTypes;
    public static int courseIndex;
    public static boolean[] assetLoaded;
    public static int difficulty;
    public static int cupIndex;
    public static int[][] levelTable;

    /**
     * Runs in three steps for items[index] picked up by racer: show a message and, for types below
     * 51, add 300 score; apply the type's effect; then remove the item. The message id is derived
     * from the type. For types 51 and up it is 243 + type, plus 12 above difficulty 3 for every
     * type except 51 (type 52 at difficulty 4 gives 307). For types 7, 9, 11, 13, 15 and 20 it is
     * 58 + type - 1 with mode 3 (type 7 gives 64); other types use the same id with mode 5.
     */
    private static void collectItem(final int index, final Racer racer) {
        final int type = items[index].params[0];
        if (items[index].soundMode == 2) {
            SoundPlayer.play(-2, 1);
        }
        if (type >= 51) {
            if (difficulty > 3) {
                if (type == 51) {
                    enqueueResourceMessage(243 + type, levelTable[difficulty][3], 1, true, racer);
                }
                else {
                    enqueueResourceMessage(243 + type + 12, levelTable[difficulty][3], 1, true, racer);
                }
            }
            else {
                enqueueResourceMessage(243 + type, levelTable[difficulty][3], 1, true, racer);
            }
        }
        else {
            switch (type) {
                case 7:
                case 9:
                case 11:
                case 13:
                case 15:
                case 20: {
                    enqueueResourceMessage(58 + type - 1, levelTable[difficulty][3], 3, true, racer);
                    break;
                }
                case 8: {
                    // Type 8 shows the bonus amount as text rather than a stored message, for
                    // example 1000 in mode 2 with cupIndex 1. If formatting throws, the message is
                    // skipped but the score below is still added.
                    try {
                        int n3;
                        if (gameMode != 9 && gameMode != 10 && gameMode != 7) {
                            if (gameMode == 2) {
                                n3 = 500 * (cupIndex + 1);
                            }
                            else {
                                n3 = 500 * (courseIndex + 1);
                            }
                        }
                        else {
                            n3 = 500 * (levelIndex + 1);
                        }
                        enqueueMessage(decorateName(formatNumber((long) n3)), levelTable[difficulty][3], 5, true, racer);
                    }
                    catch (Exception ex) {
                    }
                    break;
                }
                default: {
                    enqueueResourceMessage(58 + type - 1, levelTable[difficulty][3], 5, true, racer);
                    break;
                }
            }
            // Bonus types (51 and up) skip this and instead add 1500 in the effect switch.
            addScore(300L);
        }
        itemsRemaining--;
        switch (type) {
            case 1: {
                // lifeCount is a byte, and the cap at 99 keeps it far below the byte limit; bit
                // 0x2 of updateFlags marks the life counter as changed.
                if (lifeCount < 99) {
                    lifeCount++;
                    updateFlags |= 0x2;
                }
                break;
            }
            case 2: {
                // Each missile's speed changes by 256 and refreshVelocity is then called;
                // speedLevel records the net number of speed-ups.
                for (int i = 0; i < missileCount; ++i) {
                    missiles[i].speed += 256;
                    missiles[i].refreshVelocity();
                }
                speedLevel++;
                break;
            }
            case 3: {
                for (int n4 = 0; n4 < missileCount; ++n4) {
                    missiles[n4].speed -= 256;
                    missiles[n4].refreshVelocity();
                }
                speedLevel--;
                break;
            }
            case 4: {
                racer.raiseGear();
                SoundPlayer.play(-2, 1);
                break;
            }
            case 5: {
                SoundPlayer.play(-2, 1);
                racer.lowerGear();
                break;
            }
            case 6: {
                for (int n5 = 0; n5 < missileCount; ++n5) {
                    // Only armed missiles are detonated; the particle burst is spawned once,
                    // whatever the number detonated.
                    if (missiles[n5].armed) {
                        missiles[n5].detonate();
                    }
                }
                spawnParticles(missileKind, false, 1);
                break;
            }
            case 7: {
                // Replaces whatever racer is in slot 1 with a new one.
                players[1] = new Racer(true);
                break;
            }
            case 8: {
                if (gameMode != 9 && gameMode != 10 && gameMode != 7) {
                    if (gameMode == 2) {
                        addScore(500 * (cupIndex + 1));
                        break;
                    }
                    addScore(500 * (courseIndex + 1));
                    break;
                }
                addScore(500 * (levelIndex + 1));
                break;
            }
            case 9: {
                tryUseItem(9);
                break;
            }
            case 10: {
                // Outside mode 8 and below maximum, health refills completely, and a racer at zero
                // or less is first revived through playerState 14 with its timer reset. Otherwise
                // health still rises by one while under 4: at maxHealth 3 and health 3 it becomes
                // 4.
                if (health < maxHealth && gameMode != 8) {
                    if (health <= 0) {
                        playerState = 14;
                        stateTimer = 0;
                    }
                    health = maxHealth;
                    break;
                }
                if (health < 4) {
                    ++health;
                }
                break;
            }
            case 11: {
                tryUseItem(11);
                break;
            }
            case 12: {
                // Sets a 10000 shield timer and raises flag 64 on the racer together.
                racer.shieldTimer = 10000L;
                racer.setFlag(64);
                break;
            }
            case 13: {
                tryUseItem(13);
                break;
            }
            case 15: {
                tryUseItem(15);
                break;
            }
            case 16: {
                for (int n6 = 0; n6 < missileCount; ++n6) {
                    // The effect is added only to missiles that have no effect yet, so it never
                    // stacks on another effect.
                    if (missiles[n6].effectMask == 0) {
                        missiles[n6].addEffect(128);
                    }
                }
                break;
            }
            case 17: {
                // Acts only when the first missile's altitude is above 1280, and spawns one
                // particle burst per missile counted.
                if (missileCount > 0 && missiles[0].altitude > 1280) {
                    for (int n7 = 0; n7 < missileCount; ++n7) {
                        if (missiles[n7].armed) {
                            missiles[n7].detonate();
                        }
                    }
                    spawnParticles(2, true, missileCount);
                }
                break;
            }
            case 18: {
                for (int n8 = 0; n8 < missileCount; ++n8) {
                    if (missiles[n8].effectMask == 0) {
                        missiles[n8].addEffect(256);
                    }
                }
                break;
            }
            case 20: {
                tryUseItem(20);
                break;
            }
            case 22: {
                for (int n9 = 0; n9 < missileCount; ++n9) {
                    missiles[n9].addEffect(1);
                }
                break;
            }
            case 23: {
                for (int n10 = 0; n10 < missileCount; ++n10) {
                    missiles[n10].addEffect(2);
                }
                break;
            }
            case 24: {
                for (int n11 = 0; n11 < missileCount; ++n11) {
                    missiles[n11].addEffect(4);
                }
                break;
            }
            case 27: {
                // Picking this up again while spin is running cancels it instead of restarting it.
                if (racer.spinTimer > 0L) {
                    racer.spinTimer = 0L;
                    break;
                }
                racer.spinTimer = 10000L;
                break;
            }
            case 28: {
                for (int n12 = 0; n12 < missileCount; ++n12) {
                    missiles[n12].addEffect(64);
                }
                break;
            }
            case 29: {
                racer.boostTimer = 10000L;
                break;
            }
            case 30: {
                racer.crashTimer = 1000L;
                break;
            }
            case 31: {
                racer.steerTimer = 10000L;
                break;
            }
            case 32: {
                // Adds to the existing bonus time, so repeated pickups accumulate.
                bonusTime += 10000L;
                break;
            }
            case 51: {
                bonusUnlocked = true;
                addScore(1500L);
                break;
            }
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
            case 83: {
                SoundPlayer.play(-2, 1);
                // Maps bonus types 52 through 83 to unlockedBonus values 1 through 32.
                unlockedBonus = items[index].params[0] - 51;
                addScore(1500L);
                break;
            }
            default:
                break;
        }
        // Remove the collected item by moving the last one into its slot
        itemCount--;
        // Items do not keep their order: a caller looping over items must test this index again,
        // because a different item now occupies it.
        items[index] = items[itemCount];
        items[itemCount] = null;
        itemsCollected++;
    }

    private static void drawItems(final Graphics graphics) {
        // Clips to the play area so items cannot draw over the border, then restores the full 176
        // by 204 clip for later drawing.
        graphics.setClip(7, 27, 162, 161);
        for (int i = 0; i < itemCount; ++i) {
            items[i].drawItem(graphics);
        }
        graphics.setClip(0, 0, 176, 204);
    }

    /**
     * Decodes the stored chunk n as UTF-8 text; if reading or decoding throws, the message is
     * silently dropped.
     */
    private static void enqueueResourceMessage(final int n, final int n2, final int n3, final boolean b, final Racer racer) {
        try {
            enqueueMessage(new String(getChunkBytes(n), "UTF-8"), n2, n3, b, racer);
        }
        catch (Exception ex) {}
    }

    /**
     * s is the text, n goes into the sprite's params[1], n2 is the priority, and racer sets where
     * it appears; b is not read. When messages already exist, a duplicate text or one with a
     * priority number above messagePriority is rejected. Otherwise every message whose params[5]
     * is 0 is evicted, the new priority is stored, and the cooldown is forced to 10 so the new
     * message shows immediately.
     */
    public static void enqueueMessage(final String s, final int n, final int n2, final boolean b, final Racer racer) {
        if (messageCount > 0) {
            for (int i = 0; i < messageCount; ++i) {
                if (AnimatedSprite.messageTexts[i].equals(s)) {
                    return;
                }
            }
            if (n2 > messagePriority) {
                return;
            }
            for (int j = 0; j < messageCount; ++j) {
                if (messages[j].params[5] == 0) {
                    // This is a swap removal: the last message moves into slot j, its params[0] is
                    // corrected, and j is decremented so the moved entry is checked too.
                    --messageCount;
                    messages[j] = messages[messageCount];
                    messages[j].params[0] = j;
                    AnimatedSprite.messageTexts[j] = AnimatedSprite.messageTexts[messageCount];
                    messages[messageCount] = null;
                    AnimatedSprite.messageTexts[messageCount] = null;
                    --j;
                }
            }
            messagePriority = n2;
            messageCooldown = 10;
        }
        if (messageCount < 5) {
            for (int k = 0; k < messageCount; ++k) {
                // This test compares references, unlike the equals check above, and only runs when
                // no messages were on screen at entry or after evictions.
                if (AnimatedSprite.messageTexts[k] == s) {
                    return;
                }
            }
            if (messageCooldown >= 10) {
                AnimatedSprite.messageTexts[messageCount] = s;
                // Messages for players[0] start 20224 above the racer and move with direction 1;
                // messages for any other racer start 18176 below and move with direction -1. For
                // posY 30000 the first case gives 9776.
                int n3 = racer.posY + 18176;
                int n4 = -1;
                if (racer == players[0]) {
                    n3 = racer.posY - 2048 - 18176;
                    n4 = 1;
                }
                final AnimatedSprite animatedSprite = new AnimatedSprite((byte)3, 22528, n3, new int[] { messageCount, n, 0, n4 }, (short)(-1));
                messages[messageCount] = animatedSprite;
                ++messageCount;
                messageCooldown = 0;
                return;
            }
            // Too soon for another message: queue it for later
            if (queuedCount < 5) {
                queuedTexts[queuedCount] = s;
                queuedColors[queuedCount] = n;
                queuedStates[queuedCount] = 0;
                // Unlike an immediate message, which is placed at x 22528, a queued message stores
                // the racer's own x.
                queuedX[queuedCount] = racer.posX;
                if (racer == players[0]) {
                    queuedY[queuedCount] = racer.posY - 2048 - 18176;
                    queuedDirections[queuedCount] = 1;
                }
                else {
                    queuedY[queuedCount] = racer.posY + 18176;
                    queuedDirections[queuedCount] = -1;
                }
                ++queuedCount;
                return;
            }
        }
        else {
            // All five slots are full: the message is dropped and the priority threshold is reset
            // to 7.
            messagePriority = 7;
        }
    }

    /**
     * Runs once per tick. It advances the cooldown, shows at most one queued message when the
     * cooldown is at least 10 and a slot is free, then ticks every message and removes expired
     * ones. The queue is popped from the front, so messages appear in the order they were queued.
     */
    private static void updateMessages() {
        ++messageCooldown;
        if (messageCooldown >= 10 && queuedCount > 0 && messageCount < 5) {
            AnimatedSprite.messageTexts[messageCount] = queuedTexts[0];
            AnimatedSprite animatedSprite = new AnimatedSprite((byte)3, queuedX[0], queuedY[0], new int[] { messageCount, queuedColors[0], queuedStates[0], queuedDirections[0] }, (short)(-1));
            messages[messageCount] = animatedSprite;
            ++messageCount;
            messageCooldown = 0;
            --queuedCount;
            // Moves the remaining queue entries down one place so the next message to show is
            // always at index 0.
            for (int l = 0; l < queuedCount; ++l) {
                queuedTexts[l] = queuedTexts[l + 1];
                queuedColors[l] = queuedColors[l + 1];
                queuedStates[l] = queuedStates[l + 1];
                queuedX[l] = queuedX[l + 1];
                queuedY[l] = queuedY[l + 1];
                queuedDirections[l] = queuedDirections[l + 1];
            }
            queuedTexts[queuedCount] = null;
            queuedColors[queuedCount] = 0;
            queuedStates[queuedCount] = 0;
        }
        for (int n = 0; n < messageCount; ++n) {
            messages[n].updateText();
            if (messages[n].lifetime == 0) {
                --messageCount;
                messages[n] = messages[messageCount];
                // The moved message must take its new slot number in params[0], and its text moves
                // with it, so the two stay paired.
                messages[n].params[0] = n;
                AnimatedSprite.messageTexts[n] = AnimatedSprite.messageTexts[messageCount];
                messages[messageCount] = null;
                AnimatedSprite.messageTexts[messageCount] = null;
                --n;
            }
        }
    }

    private static void drawMessages(final Graphics graphics) {
        for (int i = 0; i < messageCount; ++i) {
            messages[i].drawText(graphics);
        }
    }

    /**
     * Spawns up to n7 sparks at (n, n2) until the pool of four is full. Preset n3 gives a base
     * angle and an offset from the origin: 3 is angle 3072 moved down 2560, 4 is 2560 moved left
     * and down, 5 is 3584 moved right and down, 6 is 2048 moved left, 7 is 0 moved right, and
     * anything else is angle 0 with no offset. n4 is stored in params[2]; n5 is the base
     * animation, varied by randomBelow(n6) when n6 is positive.
     */
    public static void spawnSparks(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        int n8 = n;
        int n9 = n2;
        int n10 = 0;
        switch (n3) {
            case 3: {
                n10 = 3072;
                n9 += 2560;
                break;
            }
            case 4: {
                n10 = 2560;
                n8 -= 1280;
                n9 += 2560;
                break;
            }
            case 5: {
                n10 = 3584;
                n8 += 1280;
                n9 += 2560;
                break;
            }
            case 6: {
                n10 = 2048;
                n8 -= 2560;
                break;
            }
            case 7: {
                n10 = 0;
                n8 += 2560;
                break;
            }
            default:
                break;
        }
        for (int i = 0; i < n7; ++i) {
            if (sparkCount >= 4) {
                return;
            }
            // Because + binds tighter than <<, the speed is (r + 1) << 8, so r of 0 gives 256 and
            // r of 1 gives 512. Sparks with odd i get 256 more, so a burst mixes speeds.
            int n12 = (randomBelow(2) < 0 ? -randomBelow(2) : randomBelow(2)) + 1 << 8;
            if ((i & 0x1) != 0x0) {
                n12 += 256;
            }
            // Each spark's direction is the base angle plus a random offset of randomBelow(1024) -
            // 512.
            final int addAngles = addAngles(n10, randomBelow(1024) - 512);
            final int n13 = n12 * sin(addAngles) >> 12;
            final int n14 = -(n12 * cos(addAngles) >> 12);
            final AnimatedSprite animatedSprite = new AnimatedSprite((byte)6, n8, n9, new int[] { n13, n14, n4, 2 }, (short)65);
            if (n6 <= 0) {
                animatedSprite.setAnimation((byte)n5);
            }
            else {
                animatedSprite.setAnimation((byte)(n5 + randomBelow(n6)));
            }
            sparks[sparkCount] = animatedSprite;
            ++sparkCount;
        }
    }

    /**
     * Adds a single motionless particle 896 right of and below (n, n2) with animation 0, but only
     * when levelIndex is not negative and the pool has room. When n4 is -2, the value stored in
     * params[2] is taken from the difficulty table instead of n3.
     */
    private static void spawnPickup(final int n, final int n2, int n3, final int n4) {
        final int n5 = n + 896;
        final int n6 = n2 + 896;
        for (int n7 = 0; n7 < 1; ++n7) {
            if (sparkCount >= 4) {
                return;
            }
            if (levelIndex >= 0) {
                if (n4 == -2) {
                    n3 = levelTable[difficulty][8];
                }
                final AnimatedSprite animatedSprite = new AnimatedSprite((byte)6, n5, n6, new int[] { 0, 0, n3, 2 }, (short)65);
                sparks[sparkCount] = animatedSprite;
                ++sparkCount;
                animatedSprite.setAnimation((byte)0);
            }
        }
    }

    private static void updateSparks() {
        // Sparks whose lifetime reaches 0 are swap-removed, and i is stepped back so the spark
        // moved into the slot is still updated this tick.
        for (int i = 0; i < sparkCount; ++i) {
            if (sparks[i] != null) {
                sparks[i].updateParticle();
                if (sparks[i].lifetime == 0) {
                    --sparkCount;
                    sparks[i] = sparks[sparkCount];
                    sparks[sparkCount] = null;
                    --i;
                }
            }
        }
    }

    private static void drawSparks(final Graphics graphics) {
        for (int i = 0; i < sparkCount; ++i) {
            if (sparks[i] != null) {
                sparks[i].drawParticle(graphics);
            }
        }
    }

    /**
     * Clears the loaded flags for assets 54 through 58 so drawScreen reloads the screen asset;
     * only screen 1 has any setup.
     */
    private static void setScreen(final int n) {
        for (int i = 54; i < 59; ++i) {
            assetLoaded[i] = false;
        }
        switch (n) {
            case 1: {
                initGame();
                break;
            }
            default:
                break;
        }
    }

    private static void updateScreen() {
        switch (phase) {
            case 1: {
                updateGame();
                break;
            }
            default:
                break;
        }
    }

    private static void drawScreen(final Graphics graphics) {
        if (!screenActive) {
            return;
        }
        // The screen asset id is 54 + phase, so phase 1 uses 55, which falls in the range
        // setScreen clears.
        loadAsset(0, 0, 0, 0, 54 + phase, null);
        switch (phase) {
            case 1: {
                drawGame2(graphics);
                break;
            }
            default:
                break;
        }
    }

    private static void freeAll() {
        freeResources();
    }

    private static void updateGame() {
        // Bits 0 to 2 of redrawFlags are set on every tick. Once updateGrid marks players[0] with
        // flag 0x20 after a collision, the whole minigame stops updating.
        redrawFlags |= 0x7;
        if ((players[0].flags & 0x20) != 0x0) {
            return;
        }
        ambientSprite.animate();
        carrierShadow.animate();
        carrier.animate();
        if (currentTime > nextAmbientTime) {
            // The ambient sprite picks one of three animations again after a delay of 5000 plus
            // randomBelow(5000).
            nextAmbientTime = currentTime + (5000 + randomBelow(5000));
            ambientSprite.setAnimation((byte)(0 + randomBelow(3)));
        }
        final Missile missile = missiles[0];
        // gridState 0 waits for gridStarted and moves to 1, scheduling the first carrier 10000
        // ahead, or goes to 2 if the formation is empty. State 1 runs the carrier and the
        // formation. State 2 frees the minigame resources, resets minigameScore and switches to
        // game state 17.
        switch (gridState) {
            case 0: {
                if (missile == null) {
                    return;
                }
                if (isGridEmpty()) {
                    gridState = 2;
                    return;
                }
                if (gridStarted) {
                    gridState = 1;
                    nextCarrierTime = currentTime + 10000L;
                    return;
                }
                break;
            }
            case 1: {
                if (missile == null) {
                    return;
                }
                updateCarrier();
                updateGrid();
                return;
            }
            case 2: {
                freeResources();
                minigameScore = 0;
                setGameState(17);
                break;
            }
            default:
                break;
        }
    }

    /**
     * An active carrier has three states. After the hit animation 7 ends, it leaves and drops a
     * random gift at its x. A pending hit starts animation 7. Otherwise it moves and deactivates
     * past -3584 or 48640. An inactive carrier launches once currentTime passes nextCarrierTime.
     */
    private static void updateCarrier() {
        if (carrierActive) {
            if (carrier.animation == 7) {
                if (carrier.isAnimationFinished()) {
                    carrierActive = false;
                    carrier.startAnimation((byte)(5 + randomBelow(2)));
                    final int n = randomBelow(carrierDrops.length);
                    addGiftSlot(carrierDrops[n], carrierX, 10752, true);
                }
            }
            else if (carrierHit) {
                carrier.setAnimation((byte)7);
            }
            else {
                carrierX += carrierSpeed;
                if ((carrierSpeed < 0 && carrierX < -3584) || (carrierSpeed > 0 && 48640 < carrierX)) {
                    carrierActive = false;
                }
            }
            // carrierHit is cleared on every active tick, so a hit registered while animation 7 is
            // already playing is ignored.
            carrierHit = false;
            return;
        }
        if (currentTime > nextCarrierTime) {
            // The next launch time is set when a carrier appears. A crossing takes about 102 ticks
            // at 512 per tick over 52224, so a short random delay can already have passed when the
            // carrier leaves, and the next one then launches at once.
            nextCarrierTime = currentTime + randomBelow(10000);
            carrierActive = true;
            if ((randomBelow(2) & 0x1) == 0x0) {
                carrierX = -3584;
                carrierSpeed = 512;
            }
            else {
                carrierX = 48640;
                carrierSpeed = -512;
            }
            carrier.startAnimation((byte)(5 + randomBelow(2)));
        }
    }

    private static void updateGrid() {
        boolean b = true;
        // Fewer remaining cells move faster
        int n2 = 256;
        if (gridAliveCount < 10) {
            n2 = 512;
        }
        else if (gridAliveCount < 20) {
            n2 = 384;
        }
        // Every cell moves by the same random step this tick; its sign depends on gridMovingRight.
        final int n3 = gridMovingRight ? randomMagnitude(n2) : (-randomMagnitude(n2));
        int i = -1;
        // The count is rebuilt during the scan and includes cells removed later in the same pass,
        // so the speed tier lags one tick behind.
        gridAliveCount = 0;
        for (int j = 0; j < 5; ++j) {
            for (int k = 0; k < 6; ++k) {
                ++i;
                if (grid[j][k] != null) {
                    grid[j][k].moveInGrid(n3, gridTurning);
                    // Touching players[0] by a cell whose params[1] is not negative removes that
                    // cell, marks the player with flag 32 and returns the state to 0 with
                    // gridStarted cleared. That cell is not counted as alive.
                    if (grid[j][k].params[1] >= 0 && grid[j][k].collidesWith(players[0])) {
                        grid[j][k] = null;
                        players[0].setFlag(32);
                        resetState();
                        tick();
                        gridState = 0;
                        gridStarted = false;
                    }
                    else {
                        ++gridAliveCount;
                        // A pending hit makes the cell flash and take damage only if it was not
                        // already flashing. A second pending hit while flashing just ends the
                        // flash, so back-to-back hits count once.
                        if (cellHitPending[i]) {
                            cellHitPending[i] = false;
                            if (!cellFlashing[i]) {
                                SoundPlayer.play(-2, 1);
                                cellFlashing[i] = true;
                                grid[j][k].hit();
                            }
                            else {
                                cellFlashing[i] = false;
                            }
                        }
                        else {
                            cellFlashing[i] = false;
                        }
                        // A cell whose params[1] went negative is destroyed and drops a random
                        // gift from gridDrops half the time; a cell past y 52224 is removed with
                        // no drop.
                        if (grid[j][k].params[1] < 0) {
                            if (randomBelow(2) == 1) {
                                final int m = randomBelow(gridDrops.length);
                                addGiftSlot(gridDrops[m], grid[j][k].x, grid[j][k].y, true);
                            }
                            grid[j][k] = null;
                        }
                        else if (grid[j][k].y > 52224) {
                            grid[j][k] = null;
                        }
                        b = false;
                    }
                }
            }
        }
        // b stays true only when no surviving cell was seen, which ends the minigame through state
        // 2.
        if (b) {
            gridState = 2;
            return;
        }
        // gridTurning is cleared only after moveInGrid has used it, so a turn found in this scan
        // takes effect on the next tick's move. The scan stops at the first cell whose edge check
        // sets the flag.
        gridTurning = false;
        for (int l = 0; l < 5; ++l) {
            for (int n4 = 0; n4 < 6; ++n4) {
                if (grid[l][n4] != null) {
                    grid[l][n4].checkGridEdge();
                    if (gridTurning) {
                        break;
                    }
                }
            }
            if (gridTurning) {
                return;
            }
        }
    }

    private static boolean isGridEmpty() {
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < 6; ++j) {
                if (grid[i][j] != null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Tests a rectangle against the carrier first, then the cells in row order. Only the first
     * thing hit is affected, and the result is true if anything was hit. The carrier box is 3584
     * square at y 8960, centred on carrierX. Each cell box is 3584 by 1536 at the cell's position.
     */
    public static boolean checkHit(final int n, final int n2, final int n3, final int n4) {
        if (carrierActive && rectsOverlap(n, n2, n3, n4, carrierX - 1792, 8960, 3584, 3584)) {
            if (carrier.animation != 7) {
                carrier.setAnimation((byte)7);
            }
            return true;
        }
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < 6; ++j) {
                if (grid[i][j] != null && rectsOverlap(n, n2, n3, n4, grid[i][j].x, grid[i][j].y, 3584, 1536)) {
                    grid[i][j].hit();
                    return true;
                }
            }
        }
        return false;
    }

    private static void drawGame2(final Graphics graphics) {
        // The clip is two pixels taller than in drawItems and is not restored here. The carrier's
        // shadow is drawn first so the carrier covers it.
        graphics.setClip(7, 27, 162, 163);
        if (carrierActive) {
            carrierShadow.setPosition(carrierX, 10752);
            carrierShadow.draw(graphics);
            carrier.setPosition(carrierX, 10752);
            carrier.draw(graphics);
        }
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < 6; ++j) {
                if (grid[i][j] != null) {
                    grid[i][j].drawGridCell(graphics);
                }
            }
        }
        if (missiles[0] != null) {
            // The highlight is set only for this draw call and cleared straight after, so other
            // draws of the missile are unaffected.
            missiles[0].highlighted = true;
            missiles[0].draw(graphics);
            missiles[0].highlighted = false;
        }
    }

    private static void initGame() {
        // Sprite sheets 109 and 110 are loaded from "/sb" only when sheet 109 is missing, which
        // holds on first use and after freeResources. The formation is rebuilt every time.
        if (spriteSheets[109] == null) {
            loadResource("/sb", true);
            loadSprite(109, 8);
            loadSprite(110, 9);
            clearResource();
            ambientSprite = new AnimatedSprite((byte)1, 0, 0, new int[] { 0, 0, 1 }, (short)109);
            grid = new AnimatedSprite[5][6];
            carrier = new AnimatedSprite((byte)1, 0, 0, new int[] { 0, 0, 1 }, (short)109);
            carrierShadow = new AnimatedSprite((byte)1, 0, 0, new int[] { 0, 0, 1 }, (short)110);
            cellFlags = new boolean[30];
            cellHitPending = new boolean[30];
            cellFlashing = new boolean[30];
        }
        resetGrid();
    }

    /**
     * Places 30 cells at x = 9856 + column * 4352 and y = 13312 + row * 3072, each given its row's
     * type from rowTypes; row 2, column 3 sits at (22912, 19456). The state returns to 0 and the
     * grid moves right first.
     */
    private static void resetGrid() {
        gridState = 0;
        gridMovingRight = true;
        gridTurning = false;
        int n = 13312;
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < 6; ++j) {
                grid[i][j] = new AnimatedSprite((byte)13, 9856 + j * 4352, n, new int[] { rowTypes[i] }, (short)109);
            }
            n += 3072;
        }
        for (int k = 0; k < 30; ++k) {
            cellFlashing[k] = false;
        }
        carrierActive = false;
        nextAmbientTime = currentTime + (5000 + randomBelow(5000));
        ambientSprite.setAnimation((byte)(0 + randomBelow(3)));
        gridAliveCount = 30;
    }

    /**
     * Drops the minigame's sheets, sprites and cell arrays so their memory can be reclaimed;
     * initGame must run again before the grid is updated or drawn, since those fields are now
     * null.
     */
    private static void freeResources() {
        spriteSheets[109] = null;
        spriteSheets[110] = null;
        ambientSprite = null;
        cellFlags = null;
        cellHitPending = null;
        cellFlashing = null;
        carrier = null;
        carrierShadow = null;
        System.gc();
    }

    /**
     * Runs the map, entity, enemy and linking passes in this fixed order with the same (n, n2).
     */
    public static void updateLayout(final int n, final int n2) {
        drawMapTiles(n, n2);
        drawEntities(n, n2);
        updateEnemies(n, n2);
        markLinkedEntities(n, n2);
    }

}
