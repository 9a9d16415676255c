/*
 * Saves and wipes the player's progress in one record-store record, provides fixed-point
 * trigonometry on a 4096-unit circle from tables filled by loadTables, and tests a moving Missile
 * against racers, the bonus area, a 5 by 6 block grid, linked wall actors, bricks and map tiles.
 * The collision scanners share static scratch arrays. Each one lays nine sample points around the
 * missile in sampleX and sampleY, tests them in four groups listed by cornerA to cornerD, and
 * reports hits as a 4-bit mask (8, 4, 2, 1) plus ids in hitIds, hitIdsB or neighbourTiles.
 * tileMask and scanBricks leave state in cursorX, and tileCollisionMask ORs that value into its
 * own result, so call order changes outcomes. loadTables must run before sin, cos or atan2.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

// This file is one part of the GameWorld class, which is split across several files. It holds the
// persistence of saved records, the angle and trigonometry helpers, and the tile and collision checks.
// Members used here but declared in other parts of the class:
//   private static byte[] loadResourceChunk(int)
//   private static void resetStats()
//   private static void applyConfig(int)
//   private static boolean overlapsRect(Missile, int, int, int, int)
//   tileAt(int, int, short[][])
//   projectDistance(int, int, int, int, int, int, int, int, int)
public final class GameWorld extends Canvas implements Runnable {

    public static String version;
    public static boolean running;
    public static long elapsedTime;

    public static int[] levelSizes;
    public static byte unlockCount;
    public static boolean[] unlockedFlags;
    public static boolean[] completedFlags;

    public static Random random;
    public static int cursorX3;

    public static int level;
    public static int lastLevel;
    public static Racer[] players;
    public static Missile[] enemies;
    public static int enemyCount2;

    public static byte coins;
    public static boolean soundOn;
    public static long clock;
    public static int hitCount;
    public static int ammo2;
    public static byte attempts;
    public static byte direction;
    public static int ammoTimer;
    public static int bonusTimer2;
    public static int resourceCount;
    public static short[] levelData;
    public static byte[] itemCounts;
    public static byte[] saveBuffer;
    /**
     * Filled by loadTables and read by sin at indices 0 to 1024, so it needs at least 1025
     * entries.
     */
    public static short[] sinTable;
    /**
     * atan2 indexes this by a ratio scaled to 0..512, so it needs at least 513 entries; each entry
     * is doubled before use.
     */
    public static byte[] arcTable;

    public static boolean blocked;
    /**
     * Shared mask: tileMask builds and returns it, scanBricks zeroes it for each effect, and
     * tileCollisionMask ORs its current value into its own result.
     */
    public static int cursorX;
    public static int extraCollisionA;
    /**
     * Brick id for each of the four sample groups, or -1 if none matched; slot n goes with mask
     * bit 8 >> n.
     */
    public static int[] hitIds;
    public static int extraCollisionB;
    /**
     * Actor index for each sample group from scanWalls, -1 if none; slot n goes with bit 8 >> n.
     */
    public static int[] hitIdsB;
    public static int pendingEvents;

    public static boolean[] spriteActive;
    public static boolean inSpecialZone;
    /**
     * One entry per cell of the 5 by 6 grid, indexed row*6+col. tileCollisionMask rewrites every
     * entry on each call. pendingFlags uses the same index but is only ever set here.
     */
    public static boolean[] flagsTable;
    public static boolean[] pendingFlags;
    /**
     * After tileMask, entry n holds the ringTiles value last read for group n: the first tile
     * found, or the last -1 checked.
     */
    public static int[] neighbourTiles;
    public static int[] ringTiles;
    /**
     * Nine scratch sample points indexed row*3+col, shared by scanWalls, scanBricks and tileMask,
     * so their contents belong to whichever scan ran last.
     */
    public static int[] sampleX;
    public static int[] sampleY;

    /**
     * Each of these lists four indices into the nine sample points; a group counts as hit when any
     * one of its points is inside.
     */
    public static byte[] cornerA;
    public static byte[] cornerB;
    public static byte[] cornerC;
    public static byte[] cornerD;
    /**
     * The scanners rewrite offsets[1] and offsets[2] with halfSize and radius before each scan;
     * offsets[0] is read but never set here.
     */
    public static int[] offsets;
    public static long[] highScores;
    public static long bestTime;

    public static int currentMoves;
    public static int currentShots;
    public static long currentBonus;
    public static AnimatedSprite[] effects;
    public static int effectCount;

    public static MapEntity[] actors2;
    public static AnimatedSprite[] effectsB;
    public static AnimatedSprite[][] grid;
    public static int bonusX;
    public static boolean bonusActive;

    public static byte flag;
    public static boolean[] achievements;
    public static boolean dirty;
    public static boolean exiting;
    public static boolean gameOver;

    static
    {
        version = "x.x.x";
        running = true;
        elapsedTime = 0L;
        levelSizes = new int[] {
            18, 24, 30, 34, 38, 42
        };
    }

    /**
     * Serialises progress into saveBuffer in a fixed order and stores it as a single record.
     * Multi-byte values go through writeInt and writeLong in little-endian order. Any exception,
     * including an index overrun of the 900-byte buffer, is caught and discarded.
     */
    private static void saveGame()
    {
        // The buffer is allocated once and reused. Fields are overwritten in order, but bytes past
        // the written length keep stale data and are never stored.
        if(saveBuffer == null)
            saveBuffer = new byte[900];
        byte abyte0[] = saveBuffer;
        int i = 0;
        // The leading byte 5 is written before the store is opened, so it is always at offset 0.
        abyte0[i++] = 5;
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("BBD2", true);
            abyte0[i++] = (byte)lastLevel;
            // Each short is cast to a byte, so only its low 8 bits are kept.
            for(int k = 0; k < levelData.length; k++)
                abyte0[i++] = (byte)levelData[k];

            for(int l = 0; l < itemCounts.length; l++)
                abyte0[i++] = itemCounts[l];

            i = writeLong(abyte0, i, clock);
            for(int i1 = 0; i1 < unlockedFlags.length; i1++)
                abyte0[i++] = (byte)(unlockedFlags[i1] ? 1 : 0);

            for(int j1 = 0; j1 < completedFlags.length; j1++)
                abyte0[i++] = (byte)(completedFlags[j1] ? 1 : 0);

            abyte0[i++] = coins;
            // With the 10 levelData entries and 18 itemCounts that resetGame3 sets, the fixed
            // fields total 586 bytes. That leaves 314 of the 900 for unlockedFlags and
            // completedFlags. These loops use fixed counts, so highScores needs at least 57
            // entries and achievements at least 59.
            for(int k1 = 0; k1 < 57; k1++)
                i = writeLong(abyte0, i, highScores[k1]);

            abyte0[i++] = unlockCount;
            abyte0[i++] = (byte)(exiting ? 1 : 0);
            for(int i2 = 0; i2 < 59; i2++)
                abyte0[i++] = (byte)(achievements[i2] ? 1 : 0);

            abyte0[i++] = (byte)(dirty ? 1 : 0);
            abyte0[i++] = (byte)(soundOn ? 1 : 0);
            i = writeInt(abyte0, i, currentMoves);
            i = writeInt(abyte0, i, currentShots);
            i = writeLong(abyte0, i, bestTime);
            i = writeLong(abyte0, i, currentBonus);
            int j2;
            System.out.println((new StringBuffer()).append("isPaintUnlockSurVival==========").append(gameOver).toString());
            // gameOver is stored as a 4-byte int, 0 or 1. writeInt returns the index just past it,
            // which becomes the record length j2.
            if(!gameOver)
                j2 = writeInt(abyte0, i, 0);
            else
                j2 = writeInt(abyte0, i, 1);
            // The first save adds a record; later saves overwrite record 1, which is the id the
            // record store gives its first record.
            int l2 = recordstore.getNumRecords();
            if(l2 == 0)
                recordstore.addRecord(abyte0, 0, j2);
            else
                recordstore.setRecord(1, abyte0, 0, j2);
            recordstore.closeRecordStore();
        }
        catch(Exception exception) { }
    }

    /**
     * Deletes the saved record, then restores progress fields to their starting values and
     * reapplies the config for each item slot. If deleteRecordStore throws, for example because no
     * store exists yet, the catch skips every reset step after it.
     */
    private static void resetGame3()
    {
        try
        {
            RecordStore.deleteRecordStore("BBD2");
            resetStats();
            lastLevel = 0;
            level = 0;
            levelData = (new short[] {
                0, 0, 0, 0, 0, 0, 0, 0, 1, 0
            });
            itemCounts = new byte[18];
            for(int i = 0; i < itemCounts.length; i++)
                itemCounts[i] = 0;

            flag = 0;
            direction = 1;
            attempts = 1;
            clock = 0L;
            currentMoves = 0;
            currentShots = 0;
            bestTime = 0L;
            currentBonus = 0L;
            coins = 3;
            for(int j = 0; j < unlockedFlags.length; j++)
                unlockedFlags[j] = false;

            for(int k = 0; k < completedFlags.length; k++)
                completedFlags[k] = false;

            for(int l = 0; l < 59; l++)
                achievements[l] = false;

            unlockCount = 0;
            dirty = false;
            // Runs only after itemCounts and the flags have been zeroed, so applyConfig sees the
            // fresh state.
            for(int i1 = 0; i1 < itemCounts.length; i1++)
                applyConfig(i1);

        }
        catch(Exception exception) { }
    }

    /**
     * Writes j as four little-endian bytes at i and returns i+4; for example 0x01020304 becomes 04
     * 03 02 01.
     */
    private static int writeInt(byte abyte0[], int i, int j)
    {
        abyte0[i++] = (byte)(j & 0xff);
        abyte0[i++] = (byte)(j >>> 8 & 0xff);
        abyte0[i++] = (byte)(j >>> 16 & 0xff);
        abyte0[i++] = (byte)(j >>> 24 & 0xff);
        return i;
    }

    /**
     * Writes the eight bytes of x1, low byte first, and returns i+8.
     */
    private static int writeLong(byte abyte0[], int i, long x1)
    {
        abyte0[i++] = (byte)(int)(x1 & 255L);
        abyte0[i++] = (byte)(int)(x1 >>> 8 & 255L);
        abyte0[i++] = (byte)(int)(x1 >>> 16 & 255L);
        abyte0[i++] = (byte)(int)(x1 >>> 24 & 255L);
        abyte0[i++] = (byte)(int)(x1 >>> 32 & 255L);
        abyte0[i++] = (byte)(int)(x1 >>> 40 & 255L);
        abyte0[i++] = (byte)(int)(x1 >>> 48 & 255L);
        abyte0[i++] = (byte)(int)(x1 >>> 56 & 255L);
        return i;
    }

    /**
     * Rebuilds a little-endian int from four bytes. Each byte is masked with 0xff so sign
     * extension does not spread into the higher bits. The caller's offset does not move; callers
     * must add 4 themselves.
     */
    private static int readInt(byte abyte0[], int i)
    {
        return (abyte0[i++] & 0xff) | (abyte0[i++] & 0xff) << 8 | (abyte0[i++] & 0xff) << 16 | (abyte0[i] & 0xff) << 24;
    }

    /**
     * Long counterpart of readInt. Each byte is widened to long before shifting, so shifts of 32
     * and above are kept. Callers advance their offset by 8.
     */
    private static long readLong(byte abyte0[], int i)
    {
        return (long)(abyte0[i++] & 0xff) | (long)(abyte0[i++] & 0xff) << 8 | (long)(abyte0[i++] & 0xff) << 16 | (long)(abyte0[i++] & 0xff) << 24 | (long)(abyte0[i++] & 0xff) << 32 | (long)(abyte0[i++] & 0xff) << 40 | (long)(abyte0[i++] & 0xff) << 48 | (long)(abyte0[i] & 0xff) << 56;
    }

    /**
     * Fills sinTable from resource chunk 13 as little-endian 16-bit values and copies arcTable raw
     * from chunk 14. Both skip the first four bytes of each chunk.
     */
    private static void loadTables()
    {
        byte abyte0[] = loadResourceChunk(13);
        int i = 4;
        // A chunk of N bytes yields (N-4)/2 entries; a trailing odd byte is ignored.
        sinTable = new short[(abyte0.length - 4) / 2];
        for(int j = 0; j < sinTable.length; j++)
            sinTable[j] = (short)(abyte0[i++] & 0xff | (abyte0[i++] & 0xff) << 8);

        abyte0 = loadResourceChunk(14);
        i = 4;
        arcTable = new byte[abyte0.length - 4];
        for(int k = 0; k < arcTable.length; k++)
            arcTable[k] = abyte0[i++];

    }

    /**
     * Returns a value from 0 to i-1, taking the absolute value of a possibly negative remainder.
     * An i of 0 throws ArithmeticException.
     */
    public static int randomBelow(int i)
    {
        return Math.abs(random.nextInt() % i);
    }

    /**
     * Finds the integer square root bit by bit from 2^15 down. Each bit stays set when the
     * remainder can hold (2j + 2^k)·2^k. Tracing 10: bit 1 subtracts 4 (j=2, remainder 6), then
     * bit 0 subtracts 5 (j=3), so the result is 3. A negative i returns 0.
     */
    public static int isqrt(int i)
    {
        int j = 0;
        for(int k = 15; k >= 0; k--)
        {
            int l = (j << 1) + (1 << k);
            if(i >= l << k)
            {
                i -= l << k;
                j += 1 << k;
            }
        }

        return j;
    }

    /**
     * Shifting the angle by a quarter turn (1024 units) reuses the sine table.
     */
    public static int cos(int i)
    {
        return sin(i - 1024);
    }

    // Angles use 4096 units per full turn; the table holds one quarter.
    public static int sin(int i)
    {
        // Masking to 12 bits wraps any angle, including negative ones, into 0..4095; for example
        // -1 becomes 4095.
        i &= 0xfff;
        if(i < 0)
            i += 4096;
        // Each range reads the quarter table either directly or mirrored, with the sign set by the
        // quadrant. For example, 1500 returns -sinTable[548] and 3000 returns -sinTable[952].
        if(i <= 1024)
            return sinTable[i];
        if(i <= 2048)
            return -sinTable[2048 - i];
        if(i <= 3072)
            return -sinTable[i - 2048];
        if(i <= 4096)
            return sinTable[4096 - i];
        else
            return 0;
    }

    /**
     * Returns an angle in 4096 units from two components. When i is 0, it gives 1024 for j ≥ 0 and
     * 3072 otherwise. In every other case the smaller magnitude is divided by the larger and
     * scaled to 0..512, so arcTable covers only a 0 to 45 degree span, and the octant picks the
     * offset and sign.
     */
    public static int atan2(int i, int j)
    {
        if(i == 0)
        {
            if(j >= 0)
                return 1024;
            else
                return 3072;
        }
        if(i > 0)
        {
            if(j >= 0)
            {
                if(i >= j)
                {
                    // For example i=100, j=50 gives index 256 and returns twice arcTable[256]; i
                    // equal to j gives index 512.
                    int k = (j * 512) / i;
                    return (arcTable[k] & 0xff) << 1;
                } else
                {
                    int l = (i * 512) / j;
                    return 1024 - ((arcTable[l] & 0xff) << 1);
                }
            }
            // When j is negative, its magnitude is used and the angle is measured back from 4096
            // or forward from 3072.
            int i1 = -j;
            if(i >= i1)
            {
                int i2 = (i1 * 512) / i;
                return 4096 - ((arcTable[i2] & 0xff) << 1);
            } else
            {
                int j2 = (i * 512) / i1;
                return 3072 + ((arcTable[j2] & 0xff) << 1);
            }
        }
        int j1 = -i;
        if(j >= 0)
        {
            if(j1 >= j)
            {
                int k1 = (j * 512) / j1;
                return 2048 - ((arcTable[k1] & 0xff) << 1);
            } else
            {
                int l1 = (j1 * 512) / j;
                return 1024 + ((arcTable[l1] & 0xff) << 1);
            }
        }
        int k2 = -j;
        if(j1 >= k2)
        {
            int l2 = (k2 * 512) / j1;
            return 2048 + ((arcTable[l2] & 0xff) << 1);
        } else
        {
            int i3 = (j1 * 512) / k2;
            return 3072 - ((arcTable[i3] & 0xff) << 1);
        }
    }

    /**
     * Adds or subtracts 4096 until the magnitude is at most 2048. For example 5000 becomes 904 and
     * -3000 becomes 1096. The loop runs once per extra turn, so very large inputs take longer.
     */
    private static int normalizeAngle(int i)
    {
        for(; (i < 0 ? -i : i) > 2048; i += -1 * (i < 0 ? -1 : 1) * 4096) { }

        return i;
    }

    /**
     * Both add and subtract leave their result in the signed range -2048..2048.
     */
    public static int addAngles(int i, int j)
    {
        i += j;
        return normalizeAngle(i);
    }

    public static int subtractAngles(int i, int j)
    {
        i -= j;
        return normalizeAngle(i);
    }

    /**
     * Returns the signed difference i-j, wrapped into -2048..2048.
     */
    public static int angleDiff(int i, int j)
    {
        i -= j;
        i = normalizeAngle(i);
        if(i > 2048)
            i = 4096 - i;
        return i;
    }

    /**
     * Treats the arguments as two x, y, width, height rectangles and intersects their spans on
     * each axis. The comparisons are inclusive, so rectangles that only touch overlap: x from 0 to
     * 10 and x from 10 to 20 both give 10 at the shared edge.
     */
    public static boolean rectsOverlap(int i, int j, int k, int l, int i1, int j1, int k1, int l1)
    {
        int i2 = i >= i1 ? i : i1;
        int j2 = i + k <= i1 + k1 ? i + k : i1 + k1;
        if(i2 > j2)
            return false;
        i2 = j >= j1 ? j : j1;
        j2 = j + l <= j1 + l1 ? j + l : j1 + l1;
        return i2 <= j2;
    }

    /**
     * Returns a bit mask of the racer slots 0 to 3 that the missile hits, with bit k for slot k. A
     * missile with no sprite, or one flagged visible, always gives 0.
     */
    private static int collisionMask(Missile missile)
    {
        if(missile.sprite == null)
            return 0;
        if(missile.visible)
            return 0;
        int i = 0;
        int j = missile.velocityX;
        for(int k = 0; k < 4; k++)
        {
            if(players[k] == null)
                continue;
            // Slots 0 and 1 are tested only when the missile moves toward them: a slot with
            // isPlayer set needs velocityX ≤ 0, and any other needs velocityX ≥ 0. Slots 2 and 3
            // need velocityX ≤ 0. So a velocityX of 3 checks only non-player racers in slots 0 and
            // 1.
            if(k < 2)
            {
                if(players[k].isPlayer)
                {
                    if(j > 0)
                        continue;
                } else
                if(j < 0)
                    continue;
            } else
            if(j > 0)
                continue;
            if(missile.collidesWith(players[k]))
                i |= 1 << k;
        }

        return i;
    }

    /**
     * Tests the missile against the bonus area and the 30 grid blocks and records per-cell hits in
     * flagsTable. For each hit that is not deferred, it ORs in the current cursorX rather than a
     * fixed bit. It returns 0 at once when flagsTable has not been allocated.
     */
    private static int tileCollisionMask(Missile missile)
    {
        int i = 0;
        int j = -1;
        if(flagsTable == null)
            return 0;
        inSpecialZone = false;
        if(bonusActive)
            if(overlapsRect(missile, bonusX - 1792, 8960, 3584, 3584))
            {
                i |= cursorX;
                inSpecialZone = true;
            }
        for(int k = 0; k < 5; k++)
        {
            for(int l = 0; l < 6; l++)
            {
                j++;
                flagsTable[j] = false;
                if(grid[k][l] != null && overlapsRect(missile, grid[k][l].posX, grid[k][l].posY, 3584, 1536))
                {
                    // A block whose frames[2] is 2 is only marked in pendingFlags and adds nothing
                    // to the mask.
                    if(grid[k][l].frames[2] == 2)
                        pendingFlags[j] = true;
                    else
                        i |= cursorX;
                    flagsTable[j] = true;
                }
            }

        }

        return i;
    }

    /**
     * Marks in spriteActive each enemy the missile can reach and counts the marks in
     * pendingEvents. With no enemies it only resets the count.
     */
    private static void updateTargets(Missile missile)
    {
        pendingEvents = 0;
        if(enemyCount2 <= 0)
            return;
        // In mode 2, the missile's own slot and every lower index are cleared. targetIndex is
        // forced on when it is set, and only indices above selfIndex are tested with canReach.
        if(missile.mode == 2)
        {
            spriteActive[missile.selfIndex] = false;
            for(int i = 0; i < missile.selfIndex; i++)
                spriteActive[i] = false;

            if(missile.targetIndex >= 0)
            {
                pendingEvents++;
                spriteActive[missile.targetIndex] = true;
            }
            for(int j = missile.selfIndex + 1; j < enemyCount2; j++)
            {
                spriteActive[j] = false;
                if(missile.canReach(enemies[j]))
                {
                    spriteActive[j] = true;
                    pendingEvents++;
                }
            }

        } else
        {
            for(int k = 0; k < enemyCount2; k++)
            {
                spriteActive[k] = false;
                if(missile.canReach(enemies[k]))
                {
                    spriteActive[k] = true;
                    pendingEvents++;
                }
            }

        }
    }

    /**
     * Tests the nine sample points against every actor linked from effectsB that overlaps the
     * missile. Each group hit sets its bit and stores the actor index in hitIdsB. When actors
     * overlap, the later one overwrites the id, but bits only accumulate.
     */
    private static int scanWalls(Missile missile, int i, int j)
    {
        int k = -1;
        extraCollisionB = 0;
        for(int i1 = 0; i1 < 4; i1++)
            hitIdsB[i1] = -1;

        if(effectsB == null)
            return extraCollisionB;
        offsets[1] = missile.halfSize;
        offsets[2] = missile.radius;
        // The nine points form a 3 by 3 grid from (i,j) using offsets as the column and row steps.
        for(int j1 = 0; j1 < 3; j1++)
        {
            for(int l1 = 0; l1 < 3; l1++)
            {
                k++;
                sampleX[k] = i + offsets[l1];
                sampleY[k] = j + offsets[j1];
            }

        }

        // Each corner is moved to the midpoint of its two neighbouring edge points, because shift
        // binds looser than plus. If offsets are 0, 8 and 16, corner 0 moves from (0,0) to the
        // midpoint of (8,0) and (0,8), which is (4,4).
        sampleX[0] = sampleX[1] + sampleX[3] >> 1;
        sampleY[0] = sampleY[1] + sampleY[3] >> 1;
        sampleX[2] = sampleX[1] + sampleX[5] >> 1;
        sampleY[2] = sampleY[1] + sampleY[5] >> 1;
        sampleX[6] = sampleX[3] + sampleX[7] >> 1;
        sampleY[6] = sampleY[3] + sampleY[7] >> 1;
        sampleX[8] = sampleX[5] + sampleX[7] >> 1;
        sampleY[8] = sampleY[5] + sampleY[7] >> 1;
        int i2 = 0;
        for(int k1 = 0; k1 < effectsB.length; k1++)
        {
            if(effectsB[k1] == null || effectsB[k1].links == null)
                continue;
            for(int l2 = 0; l2 < effectsB[k1].links.length; l2++)
            {
                if(effectsB[k1].links[l2] < 0 || actors2[effectsB[k1].links[l2]] == null)
                    continue;
                int i3 = effectsB[k1].links[l2];
                // The cheap overlap test runs first, so the per-point containment checks run only
                // for nearby actors.
                if(!actors2[i3].overlaps(i, j, missile.radius))
                    continue;
                for(i2 = 0; i2 < 4; i2++)
                {
                    if(!actors2[i3].containsPoint(sampleX[cornerA[i2]], sampleY[cornerA[i2]]))
                        continue;
                    hitIdsB[0] = i3;
                    extraCollisionB |= 8;
                    break;
                }

                for(i2 = 0; i2 < 4; i2++)
                {
                    if(!actors2[i3].containsPoint(sampleX[cornerB[i2]], sampleY[cornerB[i2]]))
                        continue;
                    hitIdsB[1] = i3;
                    extraCollisionB |= 4;
                    break;
                }

                for(i2 = 0; i2 < 4; i2++)
                {
                    if(!actors2[i3].containsPoint(sampleX[cornerC[i2]], sampleY[cornerC[i2]]))
                        continue;
                    hitIdsB[2] = i3;
                    extraCollisionB |= 2;
                    break;
                }

                for(i2 = 0; i2 < 4; i2++)
                {
                    if(!actors2[i3].containsPoint(sampleX[cornerD[i2]], sampleY[cornerD[i2]]))
                        continue;
                    hitIdsB[3] = i3;
                    extraCollisionB |= 1;
                    break;
                }

            }

        }

        return extraCollisionB;
    }

    /**
     * Same sampling as scanWalls, but over the first effectCount effects. A hit stores the
     * effect's frames[0] in hitIds. It returns 0 with all ids at -1 when there are no effects.
     */
    private static int scanBricks(Missile missile, int i, int j)
    {
        int k = 0;
        int l = -1;
        extraCollisionA = 0;
        for(int j1 = 0; j1 < 4; j1++)
            hitIds[j1] = -1;

        if(effectCount <= 0)
            return extraCollisionA;
        offsets[1] = missile.halfSize;
        offsets[2] = missile.radius;
        for(int k1 = 0; k1 < 3; k1++)
        {
            for(int i2 = 0; i2 < 3; i2++)
            {
                l++;
                sampleX[l] = i + offsets[i2];
                sampleY[l] = j + offsets[k1];
            }

        }

        sampleX[0] = sampleX[1] + sampleX[3] >> 1;
        sampleY[0] = sampleY[1] + sampleY[3] >> 1;
        sampleX[2] = sampleX[1] + sampleX[5] >> 1;
        sampleY[2] = sampleY[1] + sampleY[5] >> 1;
        sampleX[6] = sampleX[3] + sampleX[7] >> 1;
        sampleY[6] = sampleY[3] + sampleY[7] >> 1;
        sampleX[8] = sampleX[5] + sampleX[7] >> 1;
        sampleY[8] = sampleY[5] + sampleY[7] >> 1;
        for(int l1 = 0; l1 < effectCount; l1++)
        {
            // cursorX is zeroed for every effect, so any earlier tileMask result is lost once this
            // loop runs.
            cursorX = 0;
            if(!effects[l1].overlaps(i, j, missile.radius))
                continue;
            k = effects[l1].frames[0];
            for(int j2 = 0; j2 < 4; j2++)
            {
                if(!effects[l1].containsPoint(sampleX[cornerA[j2]], sampleY[cornerA[j2]]))
                    continue;
                hitIds[0] = k;
                extraCollisionA |= 8;
                break;
            }

            for(int k2 = 0; k2 < 4; k2++)
            {
                if(!effects[l1].containsPoint(sampleX[cornerB[k2]], sampleY[cornerB[k2]]))
                    continue;
                hitIds[1] = k;
                extraCollisionA |= 4;
                break;
            }

            for(int l2 = 0; l2 < 4; l2++)
            {
                if(!effects[l1].containsPoint(sampleX[cornerC[l2]], sampleY[cornerC[l2]]))
                    continue;
                hitIds[2] = k;
                extraCollisionA |= 2;
                break;
            }

            for(int i3 = 0; i3 < 4; i3++)
            {
                if(!effects[l1].containsPoint(sampleX[cornerD[i3]], sampleY[cornerD[i3]]))
                    continue;
                hitIds[3] = k;
                extraCollisionA |= 1;
                break;
            }

        }

        return extraCollisionA;
    }

    /**
     * Converts the nine sample points to tile coordinates and looks up each tile. Slope tiles
     * (params[0] from 4 to 9) are dropped when checkTile reports no contact. The mask is rebuilt
     * in cursorX, and each group's tile goes into neighbourTiles.
     */
    private static int tileMask(Missile missile, int i, int j, short aword0[][])
    {
        int k = -1;
        int l = 0;
        cursorX = 0;
        offsets[1] = missile.halfSize;
        offsets[2] = missile.radius;
        for(int j1 = 0; j1 < 3; j1++)
        {
            for(int k1 = 0; k1 < 3; k1++)
            {
                k++;
                sampleX[k] = i + offsets[k1];
                sampleY[k] = j + offsets[j1];
            }

        }

        sampleX[0] = sampleX[1] + sampleX[3] >> 1;
        sampleY[0] = sampleY[1] + sampleY[3] >> 1;
        sampleX[2] = sampleX[1] + sampleX[5] >> 1;
        sampleY[2] = sampleY[1] + sampleY[5] >> 1;
        sampleX[6] = sampleX[3] + sampleX[7] >> 1;
        sampleY[6] = sampleY[3] + sampleY[7] >> 1;
        sampleX[8] = sampleX[5] + sampleX[7] >> 1;
        sampleY[8] = sampleY[5] + sampleY[7] >> 1;
        boolean flag2 = false;
        for(int l1 = 0; l1 < 9; l1++)
        {
            // Dividing by 1792 maps world units to tile cells, the same scale that checkTile uses
            // to turn tile coordinates back into world units.
            sampleX[l1] /= 1792;
            sampleY[l1] /= 1792;
            ringTiles[l1] = tileAt(sampleX[l1], sampleY[l1], aword0);
            int i1;
            int i2;
            // checkTile gets the missile centre, found by adding halfSize, plus halfSize as its
            // reach.
            if((i1 = ringTiles[l1]) >= 0 && 4 <= actors2[i1].params[0] && actors2[i1].params[0] <= 9 && (i2 = checkTile(missile, i + missile.halfSize, j + missile.halfSize, missile.halfSize, i1)) == 0)
                ringTiles[l1] = -1;
            if(ringTiles[l1] >= 0)
                flag2 = true;
        }

        // When every sample is empty, the early return skips the group loops, so neighbourTiles
        // keeps its previous values.
        if(!flag2)
            return cursorX;
        for(int i2 = 0; i2 < 4; i2++)
        {
            if((neighbourTiles[0] = ringTiles[cornerA[i2]]) < 0)
                continue;
            // Plain assignment is used here because cursorX was zeroed at entry; the later groups
            // OR in their bits.
            cursorX = 8;
            break;
        }

        for(int j2 = 0; j2 < 4; j2++)
        {
            if((neighbourTiles[1] = ringTiles[cornerB[j2]]) < 0)
                continue;
            cursorX |= 4;
            break;
        }

        for(int k2 = 0; k2 < 4; k2++)
        {
            if((neighbourTiles[2] = ringTiles[cornerC[k2]]) < 0)
                continue;
            cursorX |= 2;
            break;
        }

        for(int l2 = 0; l2 < 4; l2++)
        {
            if((neighbourTiles[3] = ringTiles[cornerD[l2]]) < 0)
                continue;
            cursorX |= 1;
            break;
        }

        return cursorX;
    }

    /**
     * Reports a tile's solidity to the missile as 0 (pass), 1 (solid) or 2 (a slope within reach).
     * Types 4 and 5 depend on the direction of travel. Types 6 to 9 run a diagonal across the
     * tile's bounding box, and any other type is solid.
     */
    private static int checkTile(Missile missile, int i, int j, int k, int l)
    {
        MapEntity mapentity = actors2[l];
        int i1 = mapentity.tileX * 1792;
        int j1 = mapentity.tileY * 1792;
        int k1 = mapentity.sizeX * 1792;
        int l1 = mapentity.sizeY * 1792;
        // End points of the slope line, chosen by the tile's orientation
        int startX;
        int startY;
        int endX;
        int endY;
        switch(mapentity.params[0])
        {
        default:
            return 1;

        // With velocityX below 0 this tile sets the shared blocked flag and returns 0; otherwise
        // it is solid. Type 5 does the same for positive velocityX.
        case 4: // '\004'
            if(missile.velocityX < 0)
            {
                blocked = true;
                return 0;
            } else
            {
                return 1;
            }

        case 5: // '\005'
            if(missile.velocityX > 0)
            {
                blocked = true;
                return 0;
            } else
            {
                return 1;
            }

        // Each orientation joins opposite corners of the tile; for example type 6 runs from the
        // top-left to the bottom-right.
        case 6: // '\006'
            startX = i1;
            startY = j1;
            endX = i1 + k1;
            endY = j1 + l1;
            break;

        case 7: // '\007'
            startX = i1 + k1;
            startY = j1;
            endX = i1;
            endY = j1 + l1;
            break;

        case 8: // '\b'
            startX = i1 + k1;
            startY = j1 + l1;
            endX = i1;
            endY = j1;
            break;

        case 9: // '\t'
            startX = i1;
            startY = j1 + l1;
            endX = i1 + k1;
            endY = j1;
            break;
        }
        // The entity's own blocked flag is cleared first, so it reflects only this test.
        mapentity.blocked = false;
        if(mapentity.isPastLine(i, j))
        {
            // Coordinates are shifted right by 8 before projecting, which keeps the products
            // inside int range.
            int i2 = projectDistance(startX >> 8, startY >> 8, 0, endX >> 8, endY >> 8, 0, i >> 8, j >> 8, 0);
            int j2 = i2 >= 0 ? i2 : -i2;
            // For example, a halfSize of 2048 gives a limit of 9, so a projected distance of -5
            // (absolute value 5) returns 2. A distance of 9 or more falls through to 0.
            if(j2 < (k >> 8) + 1)
            {
                mapentity.blocked = true;
                return 2;
            }
        } else
        {
            return 1;
        }
        return 0;
    }
}
