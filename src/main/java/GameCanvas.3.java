/*
 * Static game state plus the shared maths and collision helpers of a MIDP canvas game. Save-data
 * helpers pack ints and longs little-endian, and a reset routine clears progress fields. Angles
 * use a 4096-step circle with lookup tables loaded by loadTables, which must run before sine,
 * cosine or angleOf. The collision helpers build nine probe points around an actor and test them
 * against units, effects and map tiles. They report hits as four-bit masks, and they pass results
 * through shared static arrays and fields, so the order of calls matters.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static, so every caller shares one copy of each field and scratch array.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static String version = "x.x.x";
    public static boolean running = true;
    public static long frameTime = 0L;
    /**
     * Six ascending values, readable by any caller since the array is public and static.
     */
    public static int[] levelThresholds = {18, 24, 30, 34, 38, 42};
    public static byte difficulty;
    public static boolean[] unlocked;
    public static boolean[] clearedFlags;
    public static Random random;
    public static int frameCounter2;
    public static int level2;
    public static int selected;
    public static Player[] players;
    public static Actor[] actors;
    public static int actorCount3;
    public static byte bgColorIndex;
    public static long bestDistance;
    public static int frameStep;
    public static byte cursorX3;
    public static byte fireMode;
    public static int frameCounter3;
    public static int combo;
    public static int resourceCount;
    public static short[] animFrames;
    public static byte[] inventory;
    /**
     * Filled by loadTables from resource 13; sine reads indices 0 to 1024, so it needs at least
     * 1025 entries.
     */
    public static short[] sineTable;
    /**
     * Filled by loadTables from resource 14; angleOf reads indices 0 to 512.
     */
    public static byte[] arcTable;
    public static boolean collisionFound;
    /**
     * Set by collectCellFlags, cleared by collectZoneHits for each effect it visits, and read by
     * collectGridFlags, so its value there depends on which of these ran last.
     */
    public static int contactMask;
    public static int edgeFlags;
    public static int[] edgeHits;
    public static int cornerFlags;
    public static int[] animFrames2;
    public static int friction;
    public static boolean[] nearby;
    public static boolean hasSavedFlags;
    public static boolean[] pressedKeys;
    public static boolean[] releasedKeys;
    public static int[] ammo3;
    public static int[] cellIndex;
    /**
     * Nine-entry scratch shared by all probe builders; collectCellFlags leaves it holding tile
     * coordinates, not world ones.
     */
    public static int[] probeX;
    public static int[] probeY;
    public static byte[] charClass;
    public static byte[] charRank;
    public static byte[] charSlot;
    public static byte[] charType;
    public static int[] probeBase;
    /**
     * Output of distanceToSegment: the x, y and z of the foot point from its latest call.
     */
    public static int[] closestPoint;
    public static long bestTime;
    public static int dialogSpeed;
    public static int dialogLines;
    public static long deathTime;
    public static Effect[] effects;
    public static int actorCount;
    public static Unit[] units;
    public static Effect[] sprites2;
    public static Effect[][] grid;
    public static int eventX;
    public static boolean eventActive;
    public static byte extraFlag;
    public static boolean[] achievements;
    public static boolean cancelled;

    /**
     * Resets run only after the record store is deleted; any exception on the way, such as a store
     * that does not exist, ends the method with later fields unchanged.
     */
    private static void resetGame2() {
        try {
                RecordStore.deleteRecordStore("BBD2");
                resetRecords();
                selected = 0;
                level2 = 0;
                animFrames = new short[10];
                // A new array starts as all zeros, so index 8 is the only non-zero entry after a
                // reset.
                animFrames[8] = 1;

                inventory = new byte[18];
                for (int i = 0; i < inventory.length; ++i) {
                        inventory[i] = 0;
                }
                extraFlag = 0;

                fireMode = 1;
                cursorX3 = 1;
                deathTime = 0L;
                dialogSpeed = 0;
                dialogLines = 0;
                bestDistance = 0L;
                bestTime = 0L;
                bgColorIndex = 3;

                for (int i = 0; i < unlocked.length; i++) {
                        unlocked[i] = false;
                }
                for (int i = 0; i < clearedFlags.length; i++) {
                        clearedFlags[i] = false;
                }
                // The bound is fixed at 59, so achievements must hold at least 59 entries.
                for (int i = 0; i < 59; i++) {
                        achievements[i] = false;
                }
                difficulty = 0;
                cancelled = false;
                // Runs after every slot is zeroed, so applySkillLevel sees level 0 for all 18
                // slots.
                for (int i = 0; i < inventory.length; i++) {
                    applySkillLevel(i);
                }
        } catch (Exception ex) {
                
        }
    }

    /**
     * Writes the low byte first and returns the next free position; buf needs four free bytes from
     * pos. Example: 0x01020304 at pos 0 gives bytes 04 03 02 01 and returns 4.
     */
    private static int writeInt(byte[] buf, int pos, int val) {
            buf[pos++] = (byte)(val & 255);
            buf[pos++] = (byte)(val >>> 8 & 255);
            buf[pos++] = (byte)(val >>> 16 & 255);
            buf[pos++] = (byte)(val >>> 24 & 255);
            return pos;
    }

    /**
     * Same little-endian layout over eight bytes; the result is pos plus 8.
     */
    private static int writeLong(byte[] buf, int pos, long val) {
            buf[pos++] = (byte)((int)(val & 255L));
            buf[pos++] = (byte)((int)(val >>> 8 & 255L));
            buf[pos++] = (byte)((int)(val >>> 16 & 255L));
            buf[pos++] = (byte)((int)(val >>> 24 & 255L));
            buf[pos++] = (byte)((int)(val >>> 32 & 255L));
            buf[pos++] = (byte)((int)(val >>> 40 & 255L));
            buf[pos++] = (byte)((int)(val >>> 48 & 255L));
            buf[pos++] = (byte)((int)(val >>> 56 & 255L));
            return pos;
    }
    
    /**
     * Reverses writeInt. Masking with 255 stops a negative byte from sign-extending into the
     * higher bits.
     */
    private static int readInt(byte[] data, int offset) {
            return data[offset++] & 255 | (data[offset++] & 255) << 8 | (data[offset++] & 255) << 16 | (data[offset] & 255) << 24;
    }

    /**
     * Each byte is widened to long before shifting. An int shift by 32 or more would wrap modulo
     * 32 and drop the high half.
     */
    private static long readLong(byte[] data, int offset) {
            return (long)(data[offset++] & 255) | (long)(data[offset++] & 255) << 8 | (long)(data[offset++] & 255) << 16 | (long)(data[offset++] & 255) << 24 | (long)(data[offset++] & 255) << 32 | (long)(data[offset++] & 255) << 40 | (long)(data[offset++] & 255) << 48 | (long)(data[offset] & 255) << 56;
    }

    /**
     * Both resources start with a 4-byte header that is skipped. Resource 13 is read as
     * little-endian 16-bit pairs, so an odd trailing byte is ignored by the integer division.
     */
    private static void loadTables() {
        byte[] raw = loadResource2(13);
        int offset = 4;
        int size = (raw.length - 4) / 2;
        sineTable = new short[size];
        for (int i = 0; i < size; ++i) {
            sineTable[i] = (short)((raw[offset++] & 255) + ((raw[offset++] & 255) << 8));
        }
        raw = loadResource2(14);
        offset = 4;
        size = raw.length - 4;
        arcTable = new byte[size];
        for (int i = 0; i < size; ++i) {
            arcTable[i] = raw[offset++];
        }
    }

    /**
     * nextInt() % max lies between -(max-1) and max-1, so its absolute value falls in 0..max-1. A
     * max of 0 throws ArithmeticException.
     */
    public static int randomBelow(int max) {
        return Math.abs(random.nextInt() % max);
    }

    // Integer square root, one result bit per step from bit 15 down
    public static int isqrt(int value) {
        // Works for any value up to Integer.MAX_VALUE; a negative value never passes the test and
        // gives 0.
        int root = 0;
        int shift = 15;
        int bit = 1 << 15;
        do {
            // Because bit equals 1 << shift, this is (root + bit) squared minus root squared.
            // Example for 10: at shift 1 tempVal is 4, so root becomes 2 and 6 remains; at shift 0
            // tempVal is 5, so root becomes 3.
            int tempVal = root + root + bit << shift;
            if (value >= tempVal) {
                root += bit;
                value -= tempVal;
            }
            bit >>= 1;
        } while (--shift >= 0);
        return root;
    }

    public static int cosine(int angle) {
        // Moves the angle back by a quarter turn (1024 steps) and reuses the sine lookup.
        return sine(angle - 1024);
    }

    // Angles run from 0 to 4096 for a full turn; the table holds one quarter
    public static int sine(int angle) {
        // The mask already maps any int into 0..4095, so the index is never negative and the final
        // return 0 is not reached.
        int index = (angle &= 4095) < 0 ? angle + 4096 : angle;
        // Each branch folds the index back into 0..1024, either by mirroring about 2048 or 4096 or
        // by shifting down by 2048.
        if (index <= 1024) {
            return sineTable[index];
        }
        if (index <= 2048) {
            return -sineTable[2048 - index];
        }
        if (index <= 3072) {
            return -sineTable[index - 2048];
        }
        if (index <= 4096) {
            return sineTable[4096 - index];
        }
        return 0;
    }
    
    /**
     * Picks the octant from the signs of x and y and which magnitude is larger. The smaller
     * magnitude over the larger, scaled to 0..512, indexes arcTable, and the entry is doubled.
     * Example: x=100, y=50 reads arcTable[256]. Magnitudes must stay below about 4 million so that
     * the multiplication by 512 does not overflow.
     */
    public static int angleOf(int x, int y) {
        int ux;
        int uy;
        int index;
        // A zero x would divide by zero below, so a straight up or down vector is answered
        // directly.
        if (x == 0) {
            if (y >= 0) {
                return 1024;
            }
            return 3072;
        }
        if (x > 0) {
            if (y >= 0) {
                if (x >= y) {
                    index = y * 512 / x;
                    return (arcTable[index] & 255) << 1;
                }
                index = x * 512 / y;
                return 1024 - ((arcTable[index] & 255) << 1);
            }
            uy = -y;
            if (x >= uy) {
                index = uy * 512 / x;
                return 4096 - ((arcTable[index] & 255) << 1);
            }
            index = x * 512 / uy;
            return 3072 + ((arcTable[index] & 255) << 1);
        }
        ux = -x;
        if (y >= 0) {
            if (ux >= y) {
                index = y * 512 / ux;
                return 2048 - ((arcTable[index] & 255) << 1);
            }
            index = ux * 512 / y;
            return 1024 + ((arcTable[index] & 255) << 1);
        }
        uy = -y;
        if (ux >= uy) {
            index = uy * 512 / ux;
            return 2048 + ((arcTable[index] & 255) << 1);
        }
        index = ux * 512 / uy;
        return 3072 - ((arcTable[index] & 255) << 1);
    }

    // Brings an angle into the range -2048..2048
    private static int wrapAngle(int angle) {
        // Adds or subtracts whole turns until the magnitude is at most 2048. Example: 5000 becomes
        // 904, and -3000 becomes 1096. Both -2048 and 2048 can be returned.
        while ((angle < 0 ? -angle : angle) > 2048) {
            angle += -1 * (angle < 0 ? -1 : 1) * 4096;
        }
        return angle;
    }

    public static int addAngles(int a, int b) {
        return wrapAngle(a + b);
    }

    public static int subtractAngles(int a, int b) {
        return wrapAngle(a - b);
    }

    public static int angleDistance(int a, int b) {
        int diff;
        // wrapAngle already returns at most 2048, so the result is a-b wrapped and keeps its sign.
        if ((diff = wrapAngle(a - b)) > 2048) {
            diff = 4096 - diff;
        }
        return diff;
    }

    /**
     * Intersects the two spans on each axis. Equal edges count as overlap: x1=0, w1=10 and x2=10
     * give left=right=10, so the test passes.
     */
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        int left = x1 < x2 ? x2 : x1;
        int right = (x1 + w1 < x2 + w2 ? x1 + w1 : x2 + w2);
        if (left > right) {
            return false;
        }
        int top = y1 < y2 ? y2 : y1;
        int bottom = (y1 + h1 < y2 + h2 ? y1 + h1 : y2 + h2);
        return top <= bottom;
    }

    /**
     * Builds a bit per player slot 0..3 that the actor can hit. A hidden actor or one without a
     * shape gives 0.
     */
    private static int collectActorFlags(Actor actor) {
        if (actor.shape == null || actor.hidden) {
            return 0;
        }
        int flags = 0;
        int facing = actor.facing;
        for (int i = 0; i < 4; ++i) {
            if (players[i] != null) {
                boolean ok = true;
                // Slots 0 and 1 skip an actor whose facing sign matches the player's direction: a
                // right-facing player with facing > 0, or a left-facing player with facing < 0.
                // Slots 2 and 3 skip any facing > 0. A facing of 0 is never skipped.
                if (i < 2) {
                    if (players[i].faceRight) {
                        if (facing > 0) {
                            ok = false;
                        }
                    } else if (facing < 0) {
                        ok = false;
                    }
                } else if (facing > 0) {
                    ok = false;
                }
                if (ok && actor.canHit(players[i])) {
                    flags |= 1 << i;
                }
            }
        }
        return flags;
    }

    /**
     * Returns 0 when pressedKeys is null, and leaves hasSavedFlags unchanged in that case.
     */
    private static int collectGridFlags(Actor actor) {
        int flags = 0;
        int key = -1;
        if (pressedKeys == null) return 0;
        hasSavedFlags = false;
        // A hit on this fixed-size box offset from eventX adds contactMask and is the only thing
        // that sets hasSavedFlags.
        if (eventActive && checkHit(actor, eventX - 2176, 0x2180, 4352, 0x1100)) {
                flags |= contactMask;
                hasSavedFlags = true;
        }
        // Walks a 5 by 6 grid, so key equals r*6+c and runs 0..29; pressedKeys needs 30 entries.
        // Each call rewrites pressedKeys, while releasedKeys entries are only ever set here.
        for (int r = 0; r < 5; r++) {
            for (int c = 0; c < 6; c++) {
                    key++;
                    pressedKeys[key] = false;
                    if (grid[r][c] == null || !checkHit(actor, grid[r][c].left, grid[r][c].top, 0x1100, 0x600)) {
                        continue;
                    }
                    // A cell whose ids[2] is 2 marks releasedKeys and adds no contact bits; any
                    // other hit cell ORs in the current contactMask.
                    if (grid[r][c].ids[2] == 2) {
                        releasedKeys[key] = true;
                    } else {
                        flags |= contactMask;
                    }
                    pressedKeys[key] = true;
            }
        }
        return flags;
    }

    /**
     * Rebuilds nearby for the first actorCount3 actors and counts the true entries in friction.
     */
    private static void updateNearby(Actor actor) {
        friction = 0;
        if (actorCount3 <= 0) return;
        // In mode 2, entries up to selfIndex are cleared without testing. targetIndex, when not
        // negative, is marked and counted without a touch test, and only the actors after
        // selfIndex are tested.
        if (actor.mode == 2) {
           nearby[actor.selfIndex] = false;
           for (int i = 0; i < actor.selfIndex; i++) {
               nearby[i] = false;
            }
            int index = actor.targetIndex;
            if (index >= 0) {
               friction++;
               nearby[index] = true;
            }
            for (int i = actor.selfIndex + 1; i < actorCount3; i++) {
               nearby[i] = false;
               if (actor.touches(actors[i])) {
                   nearby[i] = true;
                   friction++;
               }
            }
        } else {
            for (int i = 0; i < actorCount3; i++) {
                nearby[i] = false;
                if (actor.touches(actors[i])) {
                    nearby[i] = true;
                    friction++;
                }
            }
        }
    }
    
    /**
     * Tests the actor's nine probe points against units listed by sprites2 and ORs one bit per
     * side: 8, 4, 2 and 1. animFrames2 holds the unit index behind each bit, or -1, and a later
     * unit overwrites an earlier one.
     */
    private static int collectBarrierFlags(Actor actor, int x, int y) {
        int index = -1;
        cornerFlags = 0;

        for (int i = 0; i < 4; ++i) {
            animFrames2[i] = -1;
        }
        
        if (sprites2 == null) {
            return cornerFlags;
        }
        // probeBase[0] is not set here, so the first row and column use whatever value it already
        // holds.
        probeBase[1] = actor.offsetX;
        probeBase[2] = actor.offsetY;

        // 3x3 probe points around the actor, corners moved to edge midpoints
        for (int r = 0; r < 3; ++r) {
            for (int c = 0; c < 3; ++c) {
                ++index;
                probeX[index] = x + probeBase[c];
                probeY[index] = y + probeBase[r];
            }
        }
        // Each corner is replaced by the midpoint of its two neighbouring edge probes. Example
        // with probeBase {0,10,20} and x=y=0: probe 1 is (10,0), probe 3 is (0,10), so probe 0
        // becomes (5,5).
        probeX[0] = probeX[1] + probeX[3] >> 1;
        probeY[0] = probeY[1] + probeY[3] >> 1;
        probeX[2] = probeX[1] + probeX[5] >> 1;
        probeY[2] = probeY[1] + probeY[5] >> 1;
        probeX[6] = probeX[3] + probeX[7] >> 1;
        probeY[6] = probeY[3] + probeY[7] >> 1;
        probeX[8] = probeX[5] + probeX[7] >> 1;
        probeY[8] = probeY[5] + probeY[7] >> 1;
        int zBase = 0;
        for (int e = 0; e < sprites2.length; ++e) {
            
            if (sprites2[e] == null) {
                continue;
            }
            if (sprites2[e].unitIds == null)  continue;

            for (int s = 0; s < sprites2[e].unitIds.length; s++) {
                // Negative ids and empty unit slots are skipped before units is indexed by the id.
                if (sprites2[e].unitIds[s] < 0 || units[sprites2[e].unitIds[s]] == null) continue;
                int hash = sprites2[e].unitIds[s];
                if (!units[hash].isNear(x, y, actor.offsetY)) {
                    continue;
                }
                    
                    // charClass, charRank, charSlot and charType each list four probe indices, one
                    // list per direction bit. The first probe inside the unit sets the bit.
                    for (int c = 0; c < 4; ++c) {
                        byte val = (byte)charClass[c];
                        if (units[hash].occupies(probeX[val], probeY[val])) {
                                    animFrames2[0] = hash;
                                    cornerFlags |= 8;
                            break;
                        }
                    }
                    for (int c = 0; c < 4; ++c) {
                        byte val = (byte)charRank[c];
                        if (units[hash].occupies(probeX[val], probeY[val])) {
                                    animFrames2[1] = hash;
                                    cornerFlags |= 4;
                            break;
                        }
                    }
                    for (int c = 0; c < 4; ++c) {
                        byte val = (byte)charSlot[c];
                        if (units[hash].occupies(probeX[val], probeY[val])) {
                                    animFrames2[2] = hash;
                                    cornerFlags |= 2;
                            break;
                        }
                    }
                    for (int c = 0; c < 4; ++c) {
                        byte val = (byte)charType[c];
                        if (units[hash].occupies(probeX[val], probeY[val])) {
                                    animFrames2[3] = hash;
                                    cornerFlags |= 1;
                            break;
                        }
                    }

            }
        }       
        
        return cornerFlags;
    }

    /**
     * Same nine-probe test against effects 0..actorCount-1. edgeHits stores the hit effect's
     * ids[0], not its array index.
     */
    private static int collectZoneHits(Actor actor, int x, int y) {
        int result = 0;
        int index = -1;
        edgeFlags = 0;
        for (int i = 0; i < 4; ++i) {
            edgeHits[i] = -1;
        }
        if (actorCount <= 0) {
                return edgeFlags;
        }
        probeBase[1] = actor.offsetX;
        probeBase[2] = actor.offsetY;
        for (int r = 0; r < 3; ++r) {
            for (int c = 0; c < 3; ++c) {
                ++index;
                probeX[index] = x + probeBase[c];
                probeY[index] = y + probeBase[r];
            }
        }
        probeX[0] = probeX[1] + probeX[3] >> 1;
        probeY[0] = probeY[1] + probeY[3] >> 1;
        probeX[2] = probeX[1] + probeX[5] >> 1;
        probeY[2] = probeY[1] + probeY[5] >> 1;
        probeX[6] = probeX[3] + probeX[7] >> 1;
        probeY[6] = probeY[3] + probeY[7] >> 1;
        probeX[8] = probeX[5] + probeX[7] >> 1;
        probeY[8] = probeY[5] + probeY[7] >> 1;
        for (int e = 0; e < actorCount; ++e) {        
            // This resets the shared contactMask to 0 for every effect visited, so after the call
            // contactMask reads 0 whenever actorCount is positive.
            contactMask = 0;
            if (!effects[e].isNear(x, y, actor.offsetY)) {
               continue;
            }
            int Z = effects[e].ids[0];
            for (int c = 0; c < 4; ++c) {
                byte val = (byte)charClass[c];
                if (effects[e].containsPoint(probeX[val], probeY[val])) {
                            edgeHits[0] = Z;
                            edgeFlags |= 8;
                    break;
                }
            }
            for (int c = 0; c < 4; ++c) {
                byte val = (byte)charRank[c];
                if (effects[e].containsPoint(probeX[val], probeY[val])) {
                            edgeHits[1] = Z;
                            edgeFlags |= 4;
                    break;
                }
            }
            for (int c = 0; c < 4; ++c) {
                byte val = (byte)charSlot[c];
                if (effects[e].containsPoint(probeX[val], probeY[val])) {
                            edgeHits[2] = Z;
                            edgeFlags |= 2;
                    break;
                }
            }
            for (int c = 0; c < 4; ++c) {
                byte val = (byte)charType[c];
                if (effects[e].containsPoint(probeX[val], probeY[val])) {
                            edgeHits[3] = Z;
                            edgeFlags |= 1;
                    break;
                }
            }
        }
       
        return edgeFlags;
    }
    
    /**
     * Finds map tiles under the nine probes and returns a side mask. ammo3[0..3] holds the tile
     * index behind each bit. contactMask is rewritten, so any earlier value is lost.
     */
    private static int collectCellFlags(Actor actor, int x, int y, short[][] map) {
        int index = -1;
        contactMask = 0;
        probeBase[1] = actor.offsetX;
        probeBase[2] = actor.offsetY;

        for (int j = 0; j < 3; ++j) {
            for (int i = 0; i < 3; ++i) {
                ++index;
                probeX[index] = x + probeBase[i];
                probeY[index] = y + probeBase[j];
            }
        }
        probeX[0] = probeX[1] + probeX[3] >> 1;
        probeY[0] = probeY[1] + probeY[3] >> 1;
        probeX[2] = probeX[1] + probeX[5] >> 1;
        probeY[2] = probeY[1] + probeY[5] >> 1;
        probeX[6] = probeX[3] + probeX[7] >> 1;
        probeY[6] = probeY[3] + probeY[7] >> 1;
        probeX[8] = probeX[5] + probeX[7] >> 1;
        probeY[8] = probeY[5] + probeY[7] >> 1;
        boolean intersection = false;
        
        // probe points to tile coordinates (1792 units per tile)
        for (int j = 0; j < 9; j++) {
        	// Division truncates toward zero, so coordinates from -1791 to -1 still map to tile 0.
        	probeX[j] = probeX[j] / 1792;
        	probeY[j] = probeY[j] / 1792;
            int index1;
            cellIndex[j] = tileAt(probeX[j], probeY[j], map);
            if ((index1 = cellIndex[j]) >= 0) {
                // Tiles of kinds 4 to 9 are dropped from the probe when tileCollision returns 0.
                if (4 <= units[index1].kinds[0] && units[index1].kinds[0] <= 9) {
                    if (tileCollision(actor, x + actor.offsetX, y + actor.offsetX, actor.offsetX, index1) == 0) {
                      cellIndex[j] = -1;
                    }
                }
            }
            if (cellIndex[j] >= 0) {
                intersection = true;
            }
        }

        if (intersection) {
            for (int c = 0; c < 4; ++c) {
                byte val = (byte)charClass[c];
                // ammo3 takes each tested value, so when no probe in a list hits, it keeps the
                // last negative index. When nothing intersects at all, ammo3 is not written.
                if ((ammo3[0] = cellIndex[val]) >= 0) {
                    contactMask = 8;
                    break;
                }
            }
            for (int c = 0; c < 4; ++c) {
                byte val = (byte)charRank[c];
                if ((ammo3[1] = cellIndex[val]) >= 0) {
                    contactMask |= 4;
                    break;
                }
            }
            for (int c = 0; c < 4; ++c) {
                byte val = (byte)charSlot[c];
                if ((ammo3[2] = cellIndex[val]) >= 0) {
                    contactMask |= 2;
                    break;
                }
            }
            for (int c = 0; c < 4; ++c) {
               byte val = (byte)charType[c];
               if ((ammo3[3] = cellIndex[val]) >= 0) {
                    contactMask |= 1;
                    break;
               }
            }
        }
        return contactMask;
    }
    
    // 0: no collision, 1: not a slope tile or outside it, 2: touching the slope line
    private static int tileCollision(Actor actor, int pivotX, int pivotY, int radius, int tileHash) {
        // Unit bounds are in tiles and are scaled to world units by the same 1792 factor used in
        // collectCellFlags.
        Unit unit = units[tileHash];
        int x1 = unit.left * 1792;
        int y1 = unit.top * 1792;
        int xt = unit.width * 1792;
        int yt = unit.height * 1792;

        int x2, y2, x3, y3;
        switch (unit.kinds[0]) {
                // Kinds 4 and 5 depend only on the facing sign. Kind 4 with facing < 0 and kind 5
                // with facing > 0 set collisionFound and return 0; collisionFound is never cleared
                // here.
                case 4:
                    if (actor.facing < 0) {
                        collisionFound = true;
                        return 0;
                    }
                    return 1;
                case 5:
                    if (actor.facing > 0) {
                        collisionFound = true;
                        return 0;
                    }
                    return 1;
                // Kinds 6 to 9 pick the diagonal between opposite corners. Kinds 6 and 8 use the
                // top-left to bottom-right line, and kinds 7 and 9 use the other diagonal, each
                // running in the opposite direction.
                case 6:
                    x2 = x1;
                    y2 = y1;
                    x3 = x1 + xt;
                    y3 = y1 + yt;
                    break;
                case 7:
                x2 = x1 + xt;
                y2 = y1;
                x3 = x1;
                y3 = y1 + yt;
                break;
                case 8:
                x2 = x1 + xt;
                y2 = y1 + yt;
                x3 = x1;
                y3 = y1;
                break;
                case 9:
                x2 = x1;
                y2 = y1 + yt;
                x3 = x1 + xt;
                y3 = y1;
                break;
                default:
                return 1;
            }
        // hit is reset only on the slope path and becomes true only when the pivot is inside the
        // unit and near the line.
        unit.hit = false;
        if (unit.containsPoint(pivotX, pivotY)) {
            int dist;
            // Coordinates are shifted down by 8 so that the squared distances inside
            // distanceToSegment fit in an int. The pivot counts as touching when its distance is
            // below radius/256 plus 1.
            if (((dist = distanceToSegment(x2 >> 8, y2 >> 8, 0, x3 >> 8, y3 >> 8, 0, pivotX >> 8, pivotY >> 8, 0)) < 0 ? -dist : dist) < (radius >> 8) + 1) {
                unit.hit = true;
                return 2;
            }
            return 0;
        }
        return 1;
    }

    // Distance from a point to the line through two points; the foot point goes to closestPoint
    private static int distanceToSegment(int x1, int y1, int z1, int x2, int y2, int z2, int px, int py, int pz) {
        int dx = x2 - x1,
            dy = y2 - y1,
            dz = z2 - z1,
            nx, ny, nz, distLen, closestX, closestY, closestZ;
        // Two equal points make distLen 0, and the long division below then throws
        // ArithmeticException.
        distLen = isqrt(dx * dx + dy * dy + dz * dz);
        // The dot product of the point offset with the direction, divided by the squared length,
        // gives the whole-number step along the line where the foot point lies.
        long frac = (long)((px - x1) * (x2 - x1) + (py - y1) * (y2 - y1) + (pz - z1) * (z2 - z1)) / (distLen * distLen);
        closestX = (int)(x1 + frac * (x2 - x1));
        closestY = (int)(y1 + frac * (y2 - y1));
        closestZ = (int)(z1 + frac * (z2 - z1));

        nx = px - closestX;
        ny = py - closestY;
        nz = pz - closestZ;

        // isqrt never returns a negative value, so dist is at least 0.
        int dist = isqrt((nx * nx) + (ny * ny) + (nz * nz));

        closestPoint[0] = closestX;
        closestPoint[1] = closestY;
        closestPoint[2] = closestZ;
        return dist;
    }

}
