/*
 * Runs the game: a thread started by the constructor loops frames, and each frame updates,
 * repaints, flushes and updates sound, while updateState sends control to a handler picked by
 * screenState. All game state lives in shared static fields. computeMove moves an actor from its
 * previous to its current position in sub-steps, calling checkCollisionAt at each step.
 * checkCollisionAt writes the live hit flags and per-edge unit indices, and keeps a saved copy of
 * the last scan that hit anything. restoreDirections then merges that saved copy into currentDirs
 * for the code that resolves the contact. updateStats adds each run's counters into
 * achievementTimes.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    public static String version = "x.x.x";
    public static boolean optionFlag = false;
    public static int[] sizeSteps = {18, 24, 30, 34, 38, 42};
    public static long savedTime;
    public static byte stateCode;
    public static byte[] byteBuffer;
    public static boolean[] optionFlags;
    public static Random random;
    public static boolean busy;
    public static int counter;
    public static int index;
    public static int offset;
    public static Actor[] actors;
    public static int actorTotal;
    public static byte ammo2;
    public static byte gameMode;
    public static int keyMask;
    public static int keyPressed;
    public static int keyReleased;
    public static int keyRepeat;
    public static int keyHold;
    public static int keyTimer;
    public static int lastKey;
    public static int flags;
    public static boolean scanAborted;
    /**
     * Corner bits written by checkHit: 8 top-left, 4 top-right, 2 bottom-left, 1 bottom-right of
     * the actor's square.
     */
    public static int cornerFlags;
    /**
     * OR of every obstacle flag from the latest checkCollisionAt scan; savedCollisionFlags keeps
     * the value from the last scan that hit something.
     */
    public static int collisionFlags;
    public static int savedCollisionFlags;
    public static int tileFlags;
    /**
     * Per-edge unit indices from the background tile scan, -1 where nothing was hit; attackPower
     * holds the saved copy.
     */
    public static int[] contactsA;
    public static int[] attackPower;
    public static int[] cooldowns;
    /**
     * Per-decor-layer, per-edge unit indices from the latest scan; hitboxOffsets holds the copy
     * from the last scan that hit.
     */
    public static int[][] hitboxes;
    public static int[][] hitboxOffsets;
    public static int zoneFlags;
    /**
     * pendingEdgeHits and animFrames2 are live per-edge slots that checkCollisionAt copies into
     * pendingDirs and animTimers after a hit; restoreDirections reads only the copies.
     */
    public static int[] pendingEdgeHits;
    public static int[] pendingDirs;
    public static int barrierFlags;
    public static int[] animFrames2;
    public static int[] animTimers;
    public static int boundaryFlags;
    public static int savedBoundaryFlags;
    public static int actorHitCount;
    public static int savedActorHitCount;
    /**
     * Per-actor marks filled by updateNearby; facingLeft is the copy taken at the last scan that
     * hit, and computeMove walks it to find actors it touched.
     */
    public static boolean[] nearby;
    public static boolean[] facingLeft;
    public static int overlapCount;
    public static int savedGridFlags;
    public static int gridFlags;
    public static boolean hasSavedFlags;
    public static boolean fireHeld;
    public static boolean[] pressedKeys;
    public static boolean[] releasedKeys;
    public static int pushFlags;
    public static int blockCount;
    public static int actorFlags;
    public static int savedActorFlags;
    public static int[] edgeHits;
    /**
     * Merged per-edge unit indices rebuilt by restoreDirections, then reordered and deduplicated
     * in computeMove; -1 marks an empty slot.
     */
    public static int[] currentDirs;
    /**
     * 57 slots: running totals, per-mode bests and the grouped values set by resetRecords.
     */
    public static long[] achievementTimes;
    public static int enemyCount;
    public static int actorCount3;
    public static int actorCount;
    public static int elapsedTime;
    public static long elapsedMillis;
    public static int comboCount;
    public static int deltaY;
    public static int lives;
    public static int actionsDone;
    public static int bonus;
    public static int dialogIndex;
    public static long bestTime;
    public static int dialogSpeed;
    public static int dialogLines;
    public static long deathTime;
    public static long clock;
    public static long blinkClock;
    /**
     * Milliseconds since the previous frame, clamped by run to the range 0 to 50.
     */
    public static long frameDelta2;
    public static long lastMillis;
    public static boolean inFrame;
    public static boolean exitRequested;
    public static int selectedLevel;
    public static int hoverSlot;
    /**
     * While true, run skips update and paint and only yields, so the game is frozen.
     */
    public static boolean confirmPending;
    public static int layerCount;
    public static short[][][] tileLayers;
    public static short[][][] decorLayers;
    public static int tileSetId;
    public static short[][] bgTiles;
    public static Unit[] units;
    public static int viewX;
    public static int viewY;
    public static int viewStep;
    public static int mapWidth;
    public static int mapRows;
    public static int menuIndex;
    public static int menuCount;
    public static int menuScroll;
    public static int menuTimer;
    public static int pageIndex;
    public static int pageCount;
    public static int listIndex;
    public static int listCount;
    public static int listScroll;
    public static int elapsedTime2;
    public static int screenState;
    public static int bestHeight;
    public static int[][] actorData;
    public static int[] mainMenu;
    /**
     * Blink offset set by updateState from the 500 ms phase of blinkClock: 0, -1 or -2.
     */
    public static int arrowGap;

    /**
     * Returns false, with cornerFlags cleared, unless rectsOverlap reports that the actor's square
     * meets the rectangle shrunk by one unit on every side. Otherwise it sets a corner bit for
     * each actor corner inside the full, edge-inclusive rectangle. Example: an actor at x=10, y=10
     * with size 8 against left 0, top 0, width 14, height 30 has its top-left (10,10) and
     * bottom-left (10,18) corners inside and its right corners at 18 > 14 outside, so cornerFlags
     * is 8|2 = 10.
     */
    private static boolean checkHit(Actor actor, int left, int top, int width, int height) {
        cornerFlags = 0;
        int x = actor.x - actor.halfSize;
        int y = actor.y - actor.halfSize;
        int result = 0;
        if (!rectsOverlap(x, y, actor.size, actor.size, left + 1, top + 1, width - 2, height - 2)) return false;
        // corner bits: 8 top-left, 4 top-right, 2 bottom-left, 1 bottom-right
        result = 0;
        if (x >= left && x <= left + width && y >= top && y <= top + height) result |= 8;
        cornerFlags |= result != 0 ? 8 : 0;
        result = 0;
        if (x + actor.size >= left && x + actor.size <= left + width && y >= top && y <= top + height) result |= 4;
        cornerFlags |= result != 0 ? 4 : 0;
        result = 0;
        if (x >= left && x <= left + width && y + actor.size >= top && y + actor.size <= top + height) result |= 2;
        cornerFlags |= result != 0 ? 2 : 0;
        result = 0;
        if (x + actor.size >= left && x + actor.size <= left + width && y + actor.size >= top && y + actor.size <= top + height) result |= 1;
        cornerFlags |= result != 0 ? 1 : 0;
        return cornerFlags != 0;
    }

    /**
     * Moves an actor from prevX/prevY to its current position in small steps and scans each step.
     * On the first blocked step it halves back and forth to the last free position, then handles
     * what was hit: actors, boundaries, grid or edge units. Returns the touched unit index or -1.
     * The order matters: the saved snapshot fields read after the sweep come only from scans made
     * inside this call or earlier ones.
     */
    private static int computeMove(Actor actor) {
        // Mode 1 leaves the actor and all collision state untouched.
        if (Actor.mode == 1) return -1;
        int i = 0;
        actor.contactFlags = -1;
        int lastHit = 0;
        // A pass-through actor drops all saved edge contacts, so restoreDirections finds no units
        // later.
        if (actor.passThrough) resetDirections();
        boolean blocked = false;
        // The loop tests these fields after each scan, so stale values would stop the sweep at
        // once.
        collisionFlags = 0;
        actorHitCount = 0;
        overlapCount = 0;
        pushFlags = 0;
        actorFlags = 0;
        int px = actor.prevX;
        int py = actor.prevY;
        int startX = actor.x;
        int startY = actor.y;
        // Scan coordinates are the top-left corner of the actor's square, shifted by fixed
        // offsets; they move in step with actor.x and actor.y.
        int x2 = actor.x - actor.halfSize - 5632;
        int y2 = actor.y - actor.halfSize - 6912;
        int dx = actor.x - px;
        int dy = actor.y - py;
        // Step count is the larger whole multiple of 1792 in |dx| or |dy|. Example: dx=5000,
        // dy=1000 gives adx=2, ady=0, steps=2, then 3 after the increment below.
        int adx = dx / 1792;
        if (adx < 0) adx = -adx;
        int ady = dy / 1792;
        if (ady < 0) ady = -ady;
        int steps = adx;
        if (adx < ady) steps = ady;
        int remDx = dx;
        int remDy = dy;
        int movedX = 0;
        int movedY = 0;
        if (actor.attached) {
            actor.touchedIndex = -1;
            actor.touchedActorId = -1;
        }
        // Rewinds to the previous position; the loop walks forward again from there.
        actor.x -= dx;
        actor.y -= dy;
        int aligned = x2 - dx;
        int y3 = y2 - dy;
        // The extra step keeps steps at least 1, so short moves are still scanned and the division
        // never uses zero.
        steps += 1;
        int stepX = dx / steps;
        int stepY = dy / steps;
        // With dx=5000 and 3 steps, stepX=1666 and the loop covers 4998; truncation leaves a
        // remainder of 2.
        for (int s = 0; s < steps; s++) {
            actor.x += stepX;
            actor.y += stepY;
            aligned += stepX;
            y3 += stepY;
            movedX += stepX;
            movedY += stepY;
            checkCollisionAt(actor, aligned, y3);
            if (collisionFlags != 0 || actorHitCount > 0 || overlapCount > 0 || pushFlags != 0 || actorFlags != 0) {
                blocked = true;
                break;
            }
        }
        if (!blocked) {
            // The whole move was covered with no hit, so the actor keeps its new position and
            // loses its touch.
            if (remDx == movedX && remDy == movedY) {
                actor.touchedIndex = -1;
                actor.touchedActorId = -1;
                return -1;
            }
            // Applies the truncated remainder (2 in the example) and scans the true end position
            // once.
            int rx = remDx - movedX;
            int ry = remDy - movedY;
            actor.x += rx;
            actor.y += ry;
            aligned += rx;
            y3 += ry;
            checkCollisionAt(actor, aligned, y3);
            if (collisionFlags == 0 && actorHitCount <= 0 && overlapCount <= 0 && pushFlags == 0 && actorFlags == 0) {
                actor.touchedIndex = -1;
                actor.touchedActorId = -1;
                return -1;
            }
            // The end position is blocked, so the full move is the distance the bisection works
            // back over.
            movedX = remDx;
            movedY = remDy;
        }

        int bisectX = movedX;
        int bisectY = movedY;
        // When the hit does not count as blocking, the actor keeps its overlapping position and no
        // bisection runs.
        boolean slideValid = hasBlockingCollision(actor);
        if (slideValid) {
            // halve the step back and forth until the last free position is found
            while (bisectX != 0 || bisectY != 0) {
                bisectX /= 2;
                bisectY /= 2;
                if (collisionFlags != 0 || actorHitCount > 0 || overlapCount > 0 || pushFlags != 0 || actorFlags != 0) {
                    // lastHit records only flags that differ from the actor's lastFlags.
                    if (collisionFlags != actor.lastFlags) lastHit = collisionFlags;
                    actor.x -= bisectX;
                    actor.y -= bisectY;
                    aligned -= bisectX;
                    y3 -= bisectY;
                } else {
                    actor.x += bisectX;
                    actor.y += bisectY;
                    aligned += bisectX;
                    y3 += bisectY;
                }
                checkCollisionAt(actor, aligned, y3);
            }
            if ((collisionFlags != 0 || actorHitCount > 0 || overlapCount > 0 || pushFlags != 0 || actorFlags != 0) && collisionFlags != actor.lastFlags) {
                lastHit = collisionFlags;
            }
        }

        // Hits reported by collectActorFlags mark the matching sideHits for each of the four low
        // bits and end the move with no other handling.
        if (savedActorFlags != 0) {
            for (i = 0; i < 4; i++) {
                if ((savedActorFlags & 1 << i) != 0) {
                    actor.sideHits[i] = true;
                }
            }
            actor.touchedIndex = -1;
            return actor.touchedIndex;
        }
        if ((actor.typeFlags & 8) != 0) actor.stepCounter--;
        // Rebuilds currentDirs and contactFlags from the snapshot of the last blocked scan, which
        // can be older than the final free bisection scan.
        restoreDirections(actor);
        // For each actor marked in the snapshot, the linked actor only counts as contact. A
        // different actor not already touched is updated, attached to, recorded by id and linked
        // back. attached is cleared for every marked actor.
        if (savedActorHitCount > 0) {
            boolean movingX = false;
            for (int idx2 = 0; idx2 < actorTotal; idx2++) {
                if (facingLeft[idx2]) {
                    if (idx2 == actor.linkedIndex) {
                        movingX = true;
                    } else if (actor.touchedActorId != actors[idx2].id) {
                        movingX = true;
                        updateActor(actors[idx2].id, actor, -1, 0);
                        actor.attachTo(actors[idx2]);
                        actor.touchedActorId = actors[idx2].id;
                        actors[idx2].linkedIndex = actor.index;
                    }
                    actor.attached = false;
                }
            }
            // Only actors were hit. The actor goes back to its start position unless one of the
            // marked actors was found.
            if (savedCollisionFlags == 0) {
                if (!movingX) {
                    actor.x = startX;
                    actor.y = startY;
                }
                actor.touchedIndex = -1;
                return actor.touchedIndex;
            }
        }
        boolean freeMove = false;
        // A boundary hit with no edge units and no grid hit goes to tryResolve; if that fails the
        // start position is restored.
        if (savedBoundaryFlags > 0) {
            freeMove = true;
            for (int l = 0; l < 4; l++) if (currentDirs[l] >= 0) freeMove = false;
            if (savedGridFlags > 0) freeMove = false;
            if (freeMove) {
                if (!actor.tryResolve(savedBoundaryFlags)) {
                    actor.x = startX;
                    actor.y = startY;
                }
                actor.touchedIndex = -1;
                return actor.touchedIndex;
            }
        }
        // Grid hits or a nonzero blockCount go to onCollision with no unit index.
        if (savedGridFlags > 0 || blockCount > 0) {
            actor.onCollision(lastHit, 1792, 1792, -1);
            actor.touchedIndex = -1;
            return actor.touchedIndex;
        }
        // Actors with type bit 64 drop to moveState 0 when any edge unit is solid.
        if ((actor.typeFlags & 64) != 0) {
            for (i = 0; i < 4; i++) {
                if (currentDirs[i] >= 0 && units[currentDirs[i]].isSolid()) {
                    actor.moveState = 0;
                }
            }
        }
        int touched = actor.touchedIndex;
        // Reorders the four edge slots by direction: 1 swaps 0 with 3 and 1 with 2, 2 swaps 0 with
        // 2 and 1 with 3, 4 swaps 0 with 1 and 2 with 3; other values keep the order. Example,
        // direction 2: [a,b,c,d] becomes [c,d,a,b].
        switch (actor.getDirection()) {
            case 1:
                i = currentDirs[0];
                currentDirs[0] = currentDirs[3];
                currentDirs[3] = i;
                i = currentDirs[1];
                currentDirs[1] = currentDirs[2];
                currentDirs[2] = i;
                break;
            case 2:
                i = currentDirs[0];
                currentDirs[0] = currentDirs[2];
                currentDirs[2] = i;
                i = currentDirs[1];
                currentDirs[1] = currentDirs[3];
                currentDirs[3] = i;
                break;
            case 4:
                i = currentDirs[0];
                currentDirs[0] = currentDirs[1];
                currentDirs[1] = i;
                i = currentDirs[3];
                currentDirs[3] = currentDirs[2];
                currentDirs[2] = i;
                break;
        }
        // When slots 1 and 2 are both set, slot 0 is dropped.
        if (currentDirs[1] >= 0 && currentDirs[2] >= 0) currentDirs[0] = -1;
        // Clears later copies of the same unit so each unit is updated once: [5,5,7,5] becomes
        // [5,-1,7,-1].
        for (i = 0; i < 3; i++) {
            if (currentDirs[i] != -1) {
                for (int idx = i + 1; idx < 4; idx++) {
                    if (currentDirs[i] == currentDirs[idx]) currentDirs[idx] = -1;
                }
            }
        }
        // Units in slots 1 and 2 whose first group differs from the slot-0 unit are deactivated.
        if (currentDirs[0] >= 0) {
            if (currentDirs[2] >= 0 && units[currentDirs[0]].groups[0] != units[currentDirs[2]].groups[0]) units[currentDirs[2]].active = false;
            if (currentDirs[1] >= 0 && units[currentDirs[0]].groups[0] != units[currentDirs[1]].groups[0]) units[currentDirs[1]].active = false;
        }
        // Every remaining unit is updated and resets contactTimer to 5; touched ends as the
        // highest-numbered set slot.
        for (i = 0; i < 4; i++) {
            if (currentDirs[i] >= 0) {
                int unitIndex = currentDirs[i];
                updateActor(unitIndex, actor, -1, 0);
                actor.contactTimer = 5;
                touched = unitIndex;
            }
        }
        // Only a hit that counts as blocking stores the touched unit and reports it through
        // onCollision with contactFlags.
        if (slideValid) {
            actor.touchedIndex = touched;
            actor.onCollision(actor.contactFlags, 1792, 1792, actor.touchedIndex);
            return actor.touchedIndex;
        }
        actor.attached = false;
        return -1;
    }

    /**
     * Actors with type bit 1 or 8 count as blocked only by a solid edge unit, and only when no
     * boundary, actor, overlap, push or grid hit happened. Any of those, or any other actor type,
     * counts as blocked. As a side effect, the unit check calls restoreDirections, which
     * overwrites currentDirs and contactFlags, and a solid hit resets stepCounter for type bit 8.
     */
    private static boolean hasBlockingCollision(Actor actor) {
        if ((actor.typeFlags & 9) != 0) {
            if (boundaryFlags == 0 && actorFlags == 0 && actorHitCount <= 0 && overlapCount <= 0 && pushFlags == 0 && gridFlags == 0) {
                restoreDirections(actor);
                for (int i = 0; i < 4; i++) {
                    if (currentDirs[i] >= 0 && units[currentDirs[i]].isSolid()) {
                        if ((actor.typeFlags & 8) != 0) actor.stepCounter = 0;
                        return true;
                    }
                }
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Scans one position against each source in a fixed order and ORs the flags into
     * collisionFlags. A hit from collectActorFlags is saved and skips all other sources.
     * Pass-through actors skip every source except the boundary check. Any hit copies the live
     * per-edge and per-actor results into the saved fields that restoreDirections and computeMove
     * read.
     */
    private static void checkCollisionAt(Actor actor, int x, int y) {
        collisionFlags = 0;
        tileFlags = 0;
        boundaryFlags = 0;
        pushFlags = 0;
        scanAborted = false;
        actorFlags = collectActorFlags(actor);
        if (actorFlags != 0) {
            savedActorFlags = actorFlags;
        } else {
            if (!actor.passThrough) {
                if (decorLayers != null) {
                    for (int k = 0; k < decorLayers.length; k++) {
                        // Each decor layer is scanned at the position shifted by that layer's
                        // offsets in actorData columns 13 and 14.
                        cooldowns[k] = collectCellFlags(actor, x - actorData[k][13], y - actorData[k][14], decorLayers[k]);
                        // An aborted scan that found nothing returns at once: later sources, the
                        // boundary check and the snapshot are all skipped for this position.
                        if (cooldowns[k] == 0 && scanAborted) return;
                        scanAborted = false;
                        if (cooldowns[k] > 0) {
                            for (int l = 0; l < 4; l++) {
                                hitboxes[k][l] = edgeHits[l];
                                // Touched units get their active flag back from defaultActive.
                                if (edgeHits[l] >= 0) units[edgeHits[l]].active = units[edgeHits[l]].defaultActive;
                            }
                        } else {
                            for (int l = 0; l < 4; l++) hitboxes[k][l] = -1;
                        }
                        collisionFlags |= cooldowns[k];
                    }
                }
                tileFlags = collectCellFlags(actor, x, y, bgTiles);
                if (tileFlags > 0) {
                    for (int l = 0; l < 4; l++) {
                        contactsA[l] = edgeHits[l];
                        if (edgeHits[l] >= 0) units[edgeHits[l]].active = units[edgeHits[l]].defaultActive;
                    }
                } else {
                    for (int l = 0; l < 4; l++) contactsA[l] = -1;
                }
                collisionFlags |= tileFlags;
                collectZoneHits(actor, x, y);
                collisionFlags |= zoneFlags;
                collectBarrierFlags(actor, x, y);
                collisionFlags |= barrierFlags;
                updateNearby(actor);
                gridFlags = collectGridFlags(actor);
                collisionFlags |= gridFlags;
            }
            boundaryFlags = actor.getBoundaryFlags();
            collisionFlags |= boundaryFlags;
            // Saving only on a hit keeps the last blocked scan available after bisection has moved
            // the actor to a free spot.
            if (collisionFlags != 0 || actorHitCount > 0 || overlapCount > 0 || pushFlags != 0 || actorFlags != 0) {
                savedCollisionFlags = collisionFlags;
                for (int i = 0; i < 4; i++) {
                    attackPower[i] = contactsA[i];
                    pendingDirs[i] = pendingEdgeHits[i];
                    animTimers[i] = animFrames2[i];
                }
                savedActorHitCount = actorHitCount;
                for (int i = 0; i < actorTotal; i++) facingLeft[i] = nearby[i];
                if (decorLayers != null) {
                    for (int k = 0; k < decorLayers.length; k++) {
                        for (int l = 0; l < 4; l++) hitboxOffsets[k][l] = hitboxes[k][l];
                    }
                }
                savedBoundaryFlags = boundaryFlags;
                savedGridFlags = gridFlags;
                // The 30 entries of pressedKeys and the hasSavedFlags value are saved with the
                // snapshot only when pressedKeys exists.
                if (pressedKeys != null) {
                    fireHeld = hasSavedFlags;
                    for (int i = 0; i < 30; i++) releasedKeys[i] = pressedKeys[i];
                }
                savedActorFlags = actorFlags;
            }
        }
    }

    /**
     * Builds each edge slot by priority, from lowest to highest: tile units, pendingDirs,
     * animTimers, then decor layers in order, so a later layer wins. Example slot: tile 3,
     * pendingDirs -1, animTimers 7 and layer 0 at 9 gives 9. contactFlags becomes
     * savedCollisionFlags if any slot is set, else -1.
     */
    private static void restoreDirections(Actor actor) {
        for (int i = 0; i < 4; i++) {
            currentDirs[i] = attackPower[i];
            if (pendingDirs[i] >= 0) currentDirs[i] = pendingDirs[i];
            if (animTimers[i] >= 0) currentDirs[i] = animTimers[i];
        }
        if (decorLayers != null) {
            for (int k = 0; k < decorLayers.length; k++) {
                int[] arr = hitboxOffsets[k];
                for (int l = 0; l < 4; l++) {
                    if (arr[l] >= 0) currentDirs[l] = arr[l];
                }
            }
        }
        actor.contactFlags = -1;
        for (int i = 0; i < 4; i++) if (currentDirs[i] >= 0) actor.contactFlags = savedCollisionFlags;
    }

    /**
     * Clears both the live and saved per-edge arrays and savedCollisionFlags. The saved boundary,
     * grid, actor and per-actor fields are left as they are.
     */
    private static void resetDirections() {
        savedCollisionFlags = 0;
        for (int i = 0; i < 4; i++) {
            currentDirs[i] = -1;
            attackPower[i] = -1;
            contactsA[i] = -1;
            pendingDirs[i] = -1;
            pendingEdgeHits[i] = -1;
            animTimers[i] = -1;
            animFrames2[i] = -1;
        }
        if (decorLayers != null) {
            for (int k = 0; k < decorLayers.length; k++) {
                int[] arrA = hitboxOffsets[k];
                int[] arrB = hitboxes[k];
                for (int l = 0; l < 4; l++) {
                    arrA[l] = -1;
                    arrB[l] = -1;
                }
            }
        }
    }

    /**
     * Tiles are indexed [x][y]; coordinates outside mapWidth by mapRows give -1 instead of an
     * array error, so the array must be at least that large.
     */
    public static short tileAt(int x, int y, short[][] tiles) {
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapRows) return -1;
        return tiles[x][y];
    }

    private static void clearFlag() {
        SoundManager.enabled = false;
    }

    /**
     * Runs one frame of logic: clamps ammo2, advances the blink clock, counts down the pending
     * sound, then calls the handler for the current screenState.
     */
    private synchronized void updateState() {
        // Caps ammo2 at 99.
        if (GameCanvas.ammo2 > 99) GameCanvas.ammo2 = 99;
        // The blink phase restarts whenever elapsedTime2 is zero.
        if (GameCanvas.elapsedTime2 == 0) GameCanvas.blinkClock = 0L;
        GameCanvas.blinkClock += GameCanvas.frameDelta2;
        GameCanvas.elapsedTime2++;
        // Phase within a 500 ms cycle: 0-149 gives 0, 250-399 gives -2, and 150-249 or 400-499
        // give -1. Example: blinkClock 1320 gives 320 and a gap of -2.
        int frequency = (int) (GameCanvas.blinkClock % 500);
        if (frequency < 150) GameCanvas.arrowGap = 0;
        else if (frequency >= 250 && frequency < 400) GameCanvas.arrowGap = -2;
        else GameCanvas.arrowGap = -1;
        // hoverSlot counts frames down; when it reaches zero the sound selectedLevel plays once
        // and the request is cleared.
        if (GameCanvas.selectedLevel != -1 && --GameCanvas.hoverSlot == 0) {
            SoundManager.play(GameCanvas.selectedLevel, -1);
            GameCanvas.selectedLevel = -1;
        }

        boolean redraw;

        // Exceptions from any screen handler are caught and dropped, so the frame loop keeps
        // running.
        try {
            switch (GameCanvas.screenState) {
                case 0:
                    handleStateChange();
                    return;

                case 2:
                    updateTitle();
                    return;

                case 3:
                    updateGameFrame();
                    return;

                case 28:
                    updateMenu();
                    return;

                case 26:
                    updateGame3();
                    return;

                case 1:
                    advanceStage();
                    return;

                case 11:
                    updateReset();
                    return;

                case 29:
                    updateShop();
                    return;

                case 5:
                    // Maps key bits to menu input codes, and the first matching test wins.
                    // Example: keyMask with both 524288 and 257 set gives 25.
                    int optionIndex = 0;
                    if (((keyMask & 1048576) != 0)) optionIndex = 26;
                    else if (((keyMask & 524288) != 0)) optionIndex = 25;
                    else if (((keyMask & 2064) != 0)) optionIndex = 25;
                    else if (((keyMask & 257) != 0)) optionIndex = 21;
                    else if (((keyMask & 16386) != 0)) optionIndex = 32;
                    else if (((keyMask & 1028) != 0)) optionIndex = 23;
                    else if (((keyMask & 4104) != 0)) optionIndex = 24;
                    redraw = Menu.handleInput(optionIndex);
                    // The pending URL is taken once, sent to the platform, and the app is
                    // destroyed after a 200 ms pause; any failure there is ignored.
                    if (Menu.pendingUrl != null) {
                        String url = Menu.pendingUrl;
                        Menu.pendingUrl = null;
                        try {
                            ((MIDlet) GloftBBD2.instance).platformRequest(url);
                            Thread.sleep(200L);
                            GloftBBD2.instance.destroyApp(true);
                        } catch (Exception e) {
                        }
                    }
                    // A true result from the menu applies the main-menu offsets and switches to
                    // state 3.
                    if (redraw) {
                        applyOffsets(GameCanvas.mainMenu, 1);
                        setGameState(3);
                    }
                    return;

                case 17:
                    updateTimers();
                    return;

                case 18:
                    updateEntities();
                    return;

                case 16:
                    updateIntro();
                    return;

                case 24:
                    updateIntroFrame();
                    return;

                case 25:
                    showErrorIfNeeded();
                    return;

                case 27:
                    removeOldestMessage();
                    return;

                case 20:
                    updateTimeBonus();
                    return;

                case 21:
                    updateBestTimes();
                    return;

                case 15:
                    updateStory();
                    return;

                case 14:
                    updateGame2();
                    return;

                // State 19 does nothing each frame.
                case 19:
                    return;

                case 13:
                    advanceStep();
                    return;

                case 6:
                    handlePageInput();
                    return;

                default:
            }
        } catch (Exception e) {
        }
    }

    private static void resetStats() {
        actorCount3 = 0;
        actorCount = 0;
        enemyCount = 0;
        elapsedTime = 0;
        elapsedMillis = 0;
        comboCount = 0;
        deltaY = 0;
        lives = 0;
        actionsDone = 0;
        bonus = 0;
        dialogIndex = 0;
    }

    private static void resetRecords() {
        // All 57 slots are zeroed, then in each of 8 groups of five starting at 17, offsets 0 and
        // 2 get 360000000 and offsets 1 and 3 get 999999. Example, group 0: slots 17 and 19, then
        // 18 and 20; slot 21 stays 0.
        for (int i = 0; i < 57; i++) achievementTimes[i] = 0;
        for (int i = 0; i < 8; i++) {
            achievementTimes[17 + 5 * i] = 360000000L;
            achievementTimes[19 + 5 * i] = 360000000L;
            achievementTimes[18 + 5 * i] = 999999L;
            achievementTimes[20 + 5 * i] = 999999L;
        }
    }

    private static void resetTimers() {
        bestTime = 0L;
        dialogSpeed = 0;
        dialogLines = 0;
        deathTime = 0L;
    }

    /**
     * Adds the run counters into the totals. Milliseconds are rounded up to whole seconds: 1500
     * adds 2000, 1000 adds 1000, 0 adds 0. In state 17 it also counts the run, sets flag bit 64
     * and raises the best for the current mode: 5 to slot 8, 0 to 6, 1 to 4, 3 to 7, 8 to 11, 4 to
     * 10, 6 to 9.
     */
    private static void updateStats() {
        achievementTimes[13] += enemyCount;
        achievementTimes[2] += ((elapsedMillis + 999) / 1000) * 1000;
        achievementTimes[12] += deltaY;
        achievementTimes[1] += lives;
        if (GameCanvas.screenState == 17) {
            achievementTimes[0]++;
            GameCanvas.flags |= 64;
            if (GameCanvas.gameMode == 5) {
                bestHeight++;
                if (bestHeight > achievementTimes[8]) achievementTimes[8] = bestHeight;
            }
            if (GameCanvas.gameMode == 0) {
                bestHeight++;
                if (bestHeight > achievementTimes[6]) achievementTimes[6] = bestHeight;
            }
            if (GameCanvas.gameMode == 1) {
                bestHeight++;
                if (bestHeight > achievementTimes[4]) achievementTimes[4] = bestHeight;
            }
            if (GameCanvas.gameMode == 3) {
                bestHeight++;
                if (bestHeight > achievementTimes[7]) achievementTimes[7] = bestHeight;
            }
            if (GameCanvas.gameMode == 8) {
                bestHeight++;
                if (bestHeight > achievementTimes[11]) achievementTimes[11] = bestHeight;
            }
            if (GameCanvas.gameMode == 4) {
                bestHeight++;
                if (bestHeight > achievementTimes[10]) achievementTimes[10] = bestHeight;
            }
            if (GameCanvas.gameMode == 6) {
                bestHeight++;
                if (bestHeight > achievementTimes[9]) achievementTimes[9] = bestHeight;
            }
        }
        // Mode 9 keeps separate totals; deathTime grows only while busy is set.
        if (GameCanvas.gameMode == 9) {
            bestTime += ((elapsedMillis + 999) / 1000) * 1000;
            dialogSpeed += enemyCount;
            dialogLines += deltaY;
            if (GameCanvas.busy) deathTime += ((elapsedMillis + 999) / 1000) * 1000;
        }
    }

    /**
     * Shows the canvas and starts the frame thread before switching to full-screen mode; run
     * itself begins with setGameState(0).
     */
    public GameCanvas() {
        Display.getDisplay(GloftBBD2.instance).setCurrent(this);
        new Thread(this).start();
        this.setFullScreenMode(true);
    }

    /**
     * Runs until exitRequested, then destroys the app.
     */
    public final void run() {
        setGameState(0);
        while (!exitRequested) {
            clock = System.currentTimeMillis();
            GameCanvas.frameDelta2 = clock - GameCanvas.lastMillis;
            // Gaps over 50 ms, the very first frame with lastMillis at 0, and backward clock jumps
            // all give 50. Example: a 120 ms stall counts as 50.
            if (GameCanvas.frameDelta2 > 50L || GameCanvas.frameDelta2 < 0L) {
                GameCanvas.frameDelta2 = 50L;
            }
            // lastMillis is stored before the confirmPending check, so a paused stretch cannot
            // yield a large delta.
            GameCanvas.lastMillis = clock;

            Thread.yield();
            if (GameCanvas.confirmPending) {
                continue;
            }

            updateFrame();
            // inFrame is false while updateState runs and true again afterwards.
            GameCanvas.inFrame = false;

            updateState();
            GameCanvas.inFrame = true;

            if (!exitRequested) {
                // serviceRepaints makes paint finish before the frame is flushed and sound is
                // updated.
                this.repaint();
                this.serviceRepaints();
                flushFrame();
                SoundManager.update();
            }
        }
        GloftBBD2.instance.destroyApp(true);
    }

    public final void show() {
        Display.getDisplay(GloftBBD2.instance).setCurrent(this);
    }

}
