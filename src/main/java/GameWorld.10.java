/*
 * Holds the shared state of a canvas game as static fields and runs level logic over it.
 * loadLevelData reads a map resource into mapData2 and the column, row and cell arrays.
 * initLevelGroups and updateSpawnGroups then keep a queue of entity groups in effectsB, each built
 * from a random map row by spawnGroup and createGroup. Other helpers weight map cells and entities
 * around a position, push enemies, move the opponents of a round and index text chunks.
 * setGameState switches screens, resetting shared timers before the setup for the new screen.
 * clearLevelData drops the group data, so loadLevelData and initLevelGroups must run again before
 * groups are used.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld extends Canvas implements Runnable {
	public static String versionText = "x.x.x";
	public static int bonusTimer = 0;
	public static int frameCounter = 0;
	public static boolean stateFlag = false;
	public static int selectedOption = 0;
	public static boolean optionFlag = true;
	public static long startTime = 0L;
	public static byte gameType;
	public static byte[] saveData;
	public static boolean[] unlockedFlags;
	public static boolean[] completedFlags;
	public static int cursorX3;
	public static int bestScore2;
	public static int cursorY;
	public static int combo2;
	public static int level;
	public static Racer[] players;
	public static TextSprite[] sprites;
	public static boolean loaded;
	public static Missile[] actors;
	public static Missile[] enemies;
	public static int actorCount3;
	public static int enemyCount2;
	public static byte lives;
	public static byte coins;
	public static byte mode;
	public static long pauseTime;
	public static boolean autoFire;
	public static long lastFrameTime;
	public static boolean paused2;
	public static byte difficulty;
	public static int keyState;
	public static Graphics screenGraphics;
	/**
	 * Bit mask that other code ORs into or overwrites, with values such as 0x80, 16, 336 and 7168.
	 */
	public static int dirtyFlags;
	public static int animSpeed;
	public static short[] levelData;
	public static int scrollX;
	public static int scrollY;
	public static int scrollLimit;
	/**
	 * Entry 5 keeps the highest combo reached in mode 2, updated in updateSpawnGroups.
	 */
	public static long[] highScores;
	public static int menuIndex;
	public static int menuCount;
	public static int menuOffset;
	public static long elapsed;
	public static long frameDelta;
	public static long lastFrameTime2;
	public static int choiceIndex;
	public static short[][] tileMap;
	public static short[][][] mapData;
	public static short[][][] altLayers;
	/**
	 * Extra cell layers checked by drawMapTiles after cellMap; layer k is shifted by
	 * actorTable[k][13] and actorTable[k][14].
	 */
	public static short[][][] lowerTiles;
	public static AnimatedSprite[] effects;
	public static int effectCount;
	public static short[][] cellMap;
	public static MapEntity[] actors2;
	public static boolean blinkOn;
	public static int bestScore;
	public static int cursorX2;
	public static int mapWidth;
	public static int mapHeight;
	public static int bonus;
	public static int actionCount;
	/**
	 * Group queue; only the first groupCount slots are in use and the array holds 23 groups after
	 * initLevelGroups.
	 */
	public static AnimatedSprite[] effectsB;
	public static int groupCount;
	public static int cooldownTicks;
	public static boolean reverseSteer;
	public static int[] steerStepTable;
	public static int[] steerOffsetTable;
	/**
	 * Map resource: byte 0 gives the column count and byte 1 the row count, both read unsigned.
	 * Tiles are read from offset 4, and records are parsed from offset 4 plus columns times rows.
	 */
	public static byte[] mapData2;
	public static short[][] groupTiles;
	public static short[][] groupFlags;
	public static int[] groupIds;
	public static int groupIdCount;
	public static int mapCols;
	public static int mapRows;
	public static int[] spawnTable;
	public static int combo;
	/**
	 * Entry 0 is the number of groups spawned at level start. Entries 1 to 4 set the group speed
	 * in updateSpawnGroups.
	 */
	public static int[] levelParams;
	public static byte[][] chunkData;
	/**
	 * Per chunk, the position just past each entry's zero terminator, which is where the next
	 * entry starts.
	 */
	public static short[][] chunkOffsets;
	public static int blinkTimer;
	public static int screenId;
	public static int blinkCount;
	public static int blinkTimer2;
	public static int lives2;
	public static int bannerTop;
	public static int bannerBottom;
	public static int menuPhase;
	public static int levelIndex;
	public static int fadeOffset;
	public static boolean blinkState;
	public static long lastBlinkMillis;
	public static int delay;
	public static int[][] stageTable;
	public static int[][] actorTable;
	public static boolean introShown;
	public static int[] intBuffer;
	public static int[] curTargets;
	public static boolean buyPending;
	public static int animTicks;
	public static int footerX;
	public static int endIndex;
	public static int textPos;
	public static int scrollPos;
	public static int scrollOffset;
	public static int scrollStep;
	public static int scrollSpeed;
	public static String creditsText;
	public static int creditLine;
	public static int creditLines;
	public static Image backImage;

	/**
	 * Updates the tiles within two cells of the position on the base layer and
	 * every lower layer, with a weight that drops with the distance.
	 */
	private static void drawMapTiles(int adjx, int adjy) {
		// The layer being scanned; pass 0 uses cellMap and pass k uses lowerTiles[k-1].
		short aword0[][] = (short[][]) null;
		int i = 1;
		if (GameWorld.lowerTiles != null) {
			i = GameWorld.lowerTiles.length + 1;
		}
		aword0 = GameWorld.cellMap;
		for (int k = 0; k < i; k++) {
			int l = adjx;
			int i1 = adjy;
			if (k > 0) {
				aword0 = GameWorld.lowerTiles[k - 1];
				l -= GameWorld.actorTable[k - 1][13];
				i1 -= GameWorld.actorTable[k - 1][14];
			}
			// Dividing by 1792 gives the cell index; the division truncates toward zero, so small
			// negative positions also land in cell 0.
			int j1 = l / 1792;
			int k1 = i1 / 1792;
			for (int l1 = j1 - 2; l1 <= j1 + 2; l1++) {
				if (l1 < 0 || l1 >= aword0.length) {
					continue;
				}
				for (int i2 = k1 - 2; i2 <= k1 + 2; i2++) {
					// aword0[0].length is taken as the row count of every column, so each layer is
					// treated as rectangular.
					if (i2 < 0 || i2 >= aword0[0].length) {
						continue;
					}
					short j2 = aword0[l1][i2];
					// Negative cells are empty, matching the -1 fill in loadLevelData.
					if (j2 < 0) {
						continue;
					}
					// Weight falls by 5 per cell of distance on each axis: the centre cell gets
					// 40, a neighbour at (1,0) gets 35, and the corner at (2,2) gets 20.
					int k2 = 40 - (l1 - j1 >= 0 ? l1 - j1 : j1 - l1) * 5
							- (i2 - k1 >= 0 ? i2 - k1 : k1 - i2) * 5;
					updateActor(j2, null, k2, 2);
				}

			}

			// This call sits inside the layer loop, so it runs once per layer, always with the
			// unshifted position.
			spawnPickup(adjx, adjy, GameWorld.stageTable[GameWorld.levelIndex][8], -1);
		}
	}

	private static void drawEntities(int i, int j) {
		AnimatedSprite animatedsprite = null;
		AnimatedSprite animatedsprite1 = null;
		int l = 0;
		if (GameWorld.effectsB != null) {
			// Walks the whole array rather than groupCount; null slots and groups without members
			// are skipped.
			for (int k = 0; k < GameWorld.effectsB.length; k++) {
				animatedsprite = GameWorld.effectsB[k];
				if (animatedsprite == null || animatedsprite.members == null) {
					continue;
				}
				for (int i1 = 0; i1 < animatedsprite.members.length; i1++) {
					l = animatedsprite.members[i1];
					// Member slots of -1 mark unused places, and entities already removed from
					// actors2 are also passed over.
					if (l >= 0 && GameWorld.actors2[l] != null) {
						drawEntity(l, i, j);
					}
				}

			}

		}
	}

	/**
	 * Weights an entity by how many of three shrinking boxes around the
	 * position overlap it.
	 */
	private static void drawEntity(int integer, int reqx, int reqy) {
		MapEntity i = GameWorld.actors2[integer];
		int j = 0;
		// The first box is 8960 wide and centred on the position. Each pass moves its corner in by
		// 1792 and shrinks it by 3584, giving widths 8960, 5376 and 1792.
		int k = reqx - 4480;
		int l = reqy - 4480;
		int i1 = 8960;
		int j1 = 8960;
		for (int k1 = 0; k1 <= 2; k1++) {
			if (!rectsOverlap(k, l, i1, j1, ((MapEntity) i).tileX
					+ ((MapEntity) i).offsetX, ((MapEntity) i).tileY
					+ ((MapEntity) i).offsetY, ((MapEntity) i).sizeX * 1792,
					((MapEntity) i).sizeY * 1792)) {
				// The boxes nest, so missing one means the smaller ones cannot overlap either;
				// checking stops there.
				break;
			}
			j += 10;
			k += 1792;
			l += 1792;
			i1 -= 3584;
			j1 -= 3584;
		}

		if (j > 0) {
			// Sends 20, 30 or 40 for one, two or three overlapping boxes.
			updateActor(integer, null, 10 + j, 2);
		}
	}

	/**
	 * Pushes enemies in range of the position, harder the closer they are;
	 * an enemy whose counter goes past 6 is removed.
	 */
	private static void updateEnemies(int i, int j) {
		// The pull point sits 1792 right of and 6912 below the given position.
		int k = i + 1792;
		int integer = j + 6912;
		Missile missileinstance = null;
		int i1 = 0;
		int j1 = 0;
		int k1 = 0;
		for (int l1 = 0; l1 < GameWorld.enemyCount2; l1++) {
			missileinstance = GameWorld.enemies[l1];
			i1 = missileinstance.actorIndex;
			j1 = missileinstance.range;
			k1 = missileinstance.posX - k;
			int l = missileinstance.posY - integer;
			// Each square is shifted down by 8 only after it is multiplied, so a difference above
			// 46340 overflows int before the shift.
			int i2 = (k1 * k1 >> 8) + (l * l >> 8);
			// Enemies farther than range plus 5376 are left alone; the limits are squared and
			// shifted the same way as the distance.
			if (i2 > (j1 + 5376) * (j1 + 5376) >> 8) {
				continue;
			}
			k1 = scaleByTime(896);
			// Outer ring: one third of the speed, counter +5. Middle ring: two thirds, +6. Inner
			// ring: full speed, +7.
			if (i2 > (j1 + 3584) * (j1 + 3584) >> 8) {
				k1 /= 3;
				GameWorld.actors2[i1].idleTicks += 5;
			} else if (i2 > (j1 + 1792) * (j1 + 1792) >> 8) {
				k1 = (k1 << 1) / 3;
				GameWorld.actors2[i1].idleTicks += 6;
			} else {
				GameWorld.actors2[i1].idleTicks += 7;
			}
			// From a counter of 0, an enemy in the inner ring reaches 7 and goes at once; one in
			// the outer ring goes on its second call, at 10.
			if (GameWorld.actors2[i1].idleTicks > 6) {
				removeItem(l1);
				// Steps back so the same slot is checked again after removeItem.
				l1--;
				continue;
			}
			missileinstance.moveToward(k, integer, k1);
		}

	}

	private static void markLinkedEntities(int i, int j) {
		int k = i;
		int l = j;
		// Moves to the corner of an 8960 square centred on the position, the same outer box that
		// drawEntity uses.
		k -= 4480;
		l -= 4480;
		AnimatedSprite animatedsprite = null;
		for (int i1 = 0; i1 < GameWorld.effectCount; i1++) {
			animatedsprite = GameWorld.effects[i1];
			if (animatedsprite.kind != 2
					|| !animatedsprite.containsRect(k, l, 8960, 8960)) {
				continue;
			}
			// values[0] of a kind 2 effect is used as its index into actors2.
			GameWorld.actors2[animatedsprite.values[0]].isSelected = true;
		}

	}

	private static void loadLevelData() {
		try {
			GameWorld.mapData = (short[][][]) null;
			GameWorld.altLayers = (short[][][]) null;
			GameWorld.bonus = 0;
			GameWorld.actionCount = 0;
			// Values drawn at random for entities whose params[0] is 20, in createGroup.
			GameWorld.spawnTable = (new int[] { 4, 4, 4, 1, 2, 3, 5, 6, 6, 6,
					9, 9, 11, 12, 13, 15, 16, 22, 24, 27, 28, 29, 30, 31, 11,
					12, 15, 15, 10, 10 });
			byte abyte0[] = loadResourceChunk(82);
			GameWorld.mapData2 = abyte0;
			// Masked with 0xff so sizes up to 255 are not read as negative bytes.
			GameWorld.mapCols = GameWorld.mapData2[0] & 0xff;
			GameWorld.mapRows = GameWorld.mapData2[1] & 0xff;
			GameWorld.mapWidth = GameWorld.mapCols;
			// The cell grid is always 20 rows deep, however many rows the resource holds.
			GameWorld.mapHeight = 20;
			GameWorld.tileMap = new short[GameWorld.mapCols][GameWorld.mapHeight];
			GameWorld.cellMap = new short[GameWorld.mapCols][GameWorld.mapHeight];
			for (int i = 0; i < GameWorld.cellMap.length; i++) {
				for (int j = 0; j < GameWorld.cellMap[0].length; j++) {
					// -1 marks an empty cell for drawMapTiles.
					GameWorld.cellMap[i][j] = -1;

				}

			}

			int k = GameWorld.mapCols * GameWorld.mapRows;
			parseRecords(GameWorld.mapData2, 0 + 4 + k);

		} catch (Exception ex) {
			// Any failure in reading or parsing leaves tileMap null, which callers can test for.
			GameWorld.tileMap = (short[][]) null;
		}
	}

	private static void initLevelGroups() {
		// One slot per column: spawnGroup reads a single map row into these arrays.
		GameWorld.groupTiles = new short[GameWorld.mapCols][1];
		GameWorld.groupFlags = new short[GameWorld.mapCols][1];
		GameWorld.groupIds = new int[GameWorld.mapCols];
		GameWorld.effectsB = new AnimatedSprite[23];
		GameWorld.groupCount = 0;
		GameWorld.bestScore = 0;
		// Offsets count down from the top: with levelParams[0] = 3, groups spawn at 3584, then
		// 1792, then 0.
		for (int i = GameWorld.levelParams[0] * 1792, j = 0; j < GameWorld.levelParams[0]; j++) {
			i -= 1792;
			spawnGroup(i);
		}
	}

	/**
	 * Drops finished groups, spawns a new one once the last group has moved
	 * far enough, and sets the group speed from the combo.
	 */
	private static void updateSpawnGroups() {
		// Groups are only handled once the first actor exists.
		if (GameWorld.actors[0] == null) {
			return;
		}
		if (GameWorld.groupCount == 0) {
			spawnGroup(0);
		} else {
			for (int i = 0; i < GameWorld.groupCount; i++) {
				if (GameWorld.effectsB[i].isFinished()) {
					GameWorld.combo++;
					// A finished group counts as one combo step.
					GameWorld.dirtyFlags |= 0x80;
					if (GameWorld.mode == 2
							&& GameWorld.combo > GameWorld.highScores[5]) {
						GameWorld.highScores[5] = GameWorld.combo;

					}
					GameWorld.effectsB[i] = null;
					// Shifts the later groups down by one and rewrites their members' linkedIndex,
					// so linkedIndex always equals the group's slot.
					for (int j = i; j < GameWorld.groupCount - 1; j++) {
						GameWorld.effectsB[j] = GameWorld.effectsB[j + 1];
						setGroupAssignment(GameWorld.effectsB[j], j);
					}

					// Checks the same slot again, since it now holds the next group.
					i--;
					GameWorld.groupCount--;
					GameWorld.effectsB[GameWorld.groupCount] = null;
				}
			}

			if (GameWorld.groupCount > 0) {
				int ai[] = GameWorld.effectsB[GameWorld.groupCount - 1].members;
				for (int k = 0; k < ai.length; k++) {
					if (ai[k] < 0) {
						continue;
					}
					// Only the first live member of the newest group decides; once it has moved
					// past 1792, another group is spawned at offset 0.
					if (GameWorld.actors2[ai[k]].tileY > 1792) {
						spawnGroup(0);
					}
					break;
				}

			}
		}
		int l = 0;
		if (GameWorld.autoFire) {
			int i1 = GameWorld.levelParams[1];
			// Speed grows by levelParams[2] per levelParams[4] combo steps, so levelParams[4] must
			// not be zero.
			i1 += GameWorld.levelParams[2] * GameWorld.combo
					/ GameWorld.levelParams[4];
			if (i1 > GameWorld.levelParams[3]) {
				i1 = GameWorld.levelParams[3];
			}
			// Turns the per-second speed into this frame's step: a speed of 1400 with a frameDelta
			// of 50 gives 70.
			l = (int) (GameWorld.frameDelta * (long) i1 / 1000L);
		}
		for (int j1 = 0; j1 < GameWorld.groupCount; j1++) {
			// Every group gets the same step, and the step is 0 while autoFire is off.
			GameWorld.effectsB[j1].values[3] = l;
		}

	}

	private static void setGroupAssignment(AnimatedSprite animatedsprite, int i) {
		int ai[] = animatedsprite.members;
		for (int j = 0; j < ai.length; j++) {
			if (ai[j] < 0) {
				continue;
			}
			GameWorld.actors2[ai[j]].linkedIndex = i;
		}

	}

	/**
	 * Picks a random row of the map data and turns its entities into a new
	 * group placed at the given offset.
	 */
	private static void spawnGroup(int i) {
		if (GameWorld.groupCount >= GameWorld.effectsB.length) {
			return;
		}
		// Picks the source row with randomBelow, so mapRows must be at least 1.
		int j = randomBelow(GameWorld.mapRows);
		for (int k = 0; k < GameWorld.mapCols; k++) {
			GameWorld.groupFlags[k][0] = -1;
			GameWorld.groupTiles[k][0] = readTile(GameWorld.mapData2, 4, k,
					j, GameWorld.mapCols);
		}

		short aword0[][] = GameWorld.groupTiles;
		short aword1[][] = GameWorld.groupFlags;
		// The negative value -(groupCount+1) is passed to layoutLayer as the tag for this layer.
		layoutLayer(aword0, aword1, -(GameWorld.groupCount + 1));

		GameWorld.groupIdCount = 0;
		short word2 = -1;
		// Only adjacent repeats are dropped, so flags 5,5,7,5 give the ids 5,7,5. Each flag is
		// reset to -1 for the next spawn.
		for (int l = 0; l < GameWorld.mapWidth; l++) {
			short word1;
			if ((word1 = GameWorld.groupFlags[l][0]) >= 0
					&& word1 != word2) {
				word2 = word1;
				GameWorld.groupIds[GameWorld.groupIdCount++] = word1;
			}
			GameWorld.groupFlags[l][0] = -1;
		}

		// A row with no entities creates no group.
		if (GameWorld.groupIdCount > 0) {
			createGroup(i);
		}
	}

	private static void createGroup(int integer) {
		Object animatedsprite = null;
		int i1 = 0;
		// Member count goes in ai[7]; ai[0] and ai[4] are fixed at 3 and 8.
		int ai[] = new int[12];
		ai[0] = 3;
		ai[4] = 8;
		ai[7] = GameWorld.groupIdCount;
		GameWorld.effectsB[GameWorld.groupCount] = new AnimatedSprite((byte) 12,
				0, 0, ai, (short) 0);

		// Computed before groupCount rises, so the offset is taken from the previous group.
		i1 = integer + lastGroupOffset();
		for (int i = 0; i < GameWorld.groupIdCount; i++) {
			GameWorld.effectsB[GameWorld.groupCount].members[i] = GameWorld.groupIds[i];
			MapEntity mapentity;
			(mapentity = GameWorld.actors2[GameWorld.groupIds[i]]).linkedIndex = GameWorld.groupCount;
			mapentity.layer = 0;
			// Converts cell coordinates to positions by multiplying by 1792. The new rows are
			// placed below the given offset.
			mapentity.tileX *= 1792;
			mapentity.tileY = mapentity.tileY * 1792 + i1;
			mapentity.shifted = false;
			if (mapentity.params[0] == 20) {
				mapentity.pendingHits[0] = GameWorld.spawnTable[randomBelow(GameWorld.spawnTable.length)];
			}

		}

		GameWorld.groupCount++;
	}

	private static int lastGroupOffset() {
		int i = 0;
		if (GameWorld.groupCount > 0) {
			int ai[] = GameWorld.effectsB[GameWorld.groupCount - 1].members;
			for (int j = 0; j < ai.length; j++) {
				if (ai[j] >= 0) {
					// Carries over the part of the newest group's tileY below 256: a tileY of 3650
					// gives 66. A negative tileY gives a negative remainder.
					return GameWorld.actors2[ai[j]].tileY % 256;
				}
			}

		}
		return i;
	}

	public static void restartLevel() {
		// Flag 0x20 on player 0 guards this code, so a restart runs only once until the flag is
		// cleared elsewhere.
		if ((GameWorld.players[0].flags & 0x20) == 0) {
			GameWorld.players[0].setFlags(32);
			resetState();
			tick();
			GameWorld.menuPhase = 3;
			GameWorld.autoFire = false;
		}
	}

	private static void clearLevelData() {
		GameWorld.mapData2 = null;
		GameWorld.spawnTable = (int[]) null;
		GameWorld.effectsB = (AnimatedSprite[]) null;
		GameWorld.groupCount = 0;
		GameWorld.groupTiles = (short[][]) null;
		GameWorld.groupFlags = (short[][]) null;
		GameWorld.groupIds = (int[]) null;
		GameWorld.levelParams = (int[]) null;
	}

	/**
	 * Moves the opponents toward the first actor, checks their hits, and ends
	 * the round once no actor is left.
	 */
	private static void updatePlayer() {
		// Opponent logic only runs while players[2] exists; actor removal below runs either way.
		if (GameWorld.players[2] != null) {
			if ((GameWorld.players[2].flags & 0x20) != 0) {
				// A flagged opponent launches a new actor from its fixed start point and is
				// re-centred to x 22528 together with player 0.
				GameWorld.actors[GameWorld.actorCount3] = new Missile(22528,
						44672, computeScroll() / 3, computeScroll(), (byte) 0);
				GameWorld.actors[GameWorld.actorCount3].armed = true;
				GameWorld.actors[GameWorld.actorCount3].owner = GameWorld.players[0];
				GameWorld.difficulty++;
				GameWorld.actorCount3++;
				GameWorld.players[2].flags = 1;
				GameWorld.players[2].posX = 22528;
				GameWorld.players[0].posX = 22528;
			}
			for (int i = 2; i < 4; i++) {
				if (GameWorld.players[i] != null) {
					GameWorld.players[i].update();
				}
			}

			if (GameWorld.autoFire) {
				// The else branch counts cooldownTicks down whenever it is still positive or no
				// actor exists.
				if (GameWorld.cooldownTicks <= 0 && GameWorld.actorCount3 > 0) {
					if (GameWorld.players[2].flags != 32) {
						int k = 0;
						// Aims at an offset from the opponent's x taken from
						// steerOffsetTable[combo2]; reverseSteer mirrors that offset.
						k = GameWorld.players[2].posX
								+ GameWorld.steerOffsetTable[GameWorld.combo2];
						if (GameWorld.reverseSteer) {
							k = GameWorld.players[2].posX
									- GameWorld.steerOffsetTable[GameWorld.combo2];
						}
						// A dead zone of 512 either side stops the opponent from jittering once it
						// is close enough.
						if (k - GameWorld.actors[0].posX > 512) {
							GameWorld.players[2].posX += -GameWorld.steerStepTable[GameWorld.combo2];
							GameWorld.players[2].steer = -1;
						} else if (k - GameWorld.actors[0].posX < -512) {
							GameWorld.players[2].posX += GameWorld.steerStepTable[GameWorld.combo2];
							GameWorld.players[2].steer = 1;
						}
						// Keeps the opponent's half width inside the range 1792 to 43264.
						if (GameWorld.players[2].posX
								- (GameWorld.players[2].width >> 1) < 1792) {
							GameWorld.players[2].posX = 1792 + (GameWorld.players[2].width >> 1);
							GameWorld.players[2].steer = 0;
						} else if (GameWorld.players[2].posX
								+ (GameWorld.players[2].width >> 1) > 43264) {
							GameWorld.players[2].posX = 43264 - (GameWorld.players[2].width >> 1);
							GameWorld.players[2].steer = 0;
						}
					}
					if (GameWorld.players[3] != null) {
						// players[3] copies players[2], so the two always move as one.
						GameWorld.players[3].posX = GameWorld.players[2].posX;
						GameWorld.players[3].steer = GameWorld.players[2].steer;
					}
				} else {
					GameWorld.cooldownTicks--;
				}
			}
			if (GameWorld.actorCount3 > 0) {
				for (int j = 0; j < GameWorld.actorCount3; j++) {
					if (GameWorld.actors[j].lifeTicks > 0) {
						continue;
					}
					for (int l = 2; l < 4; l++) {
						if (GameWorld.players[l] == null
								|| !GameWorld.actors[j].hitMask[l]) {
							continue;
						}
						// Hit offset scaled by 2*scale/width: at a distance of half the width with
						// a scale of 1, it gives 1.
						int i1 = (GameWorld.actors[j].posX - GameWorld.players[l].posX) * 2
								* GameWorld.actors[j].scale;
						i1 /= GameWorld.players[l].width;
						if (GameWorld.actors[j]
								.hitBy(GameWorld.players[l], i1, false)) {
							GameWorld.players[l].pendingBump = true;
							GameWorld.players[l].pushAmount = 3;
							GameWorld.players[l].bonus = -1;
						}
					}

				}

			}
		}
		if (GameWorld.actorCount3 > 0) {
			for (int k = 0; k < GameWorld.actorCount3; k++) {
				// Actors above 6912, counting their range, are removed by moving the last actor
				// into their slot. k steps back so that moved actor is checked too.
				if (GameWorld.actors[k].posY + GameWorld.actors[k].range >= 6912) {
					continue;
				}
				GameWorld.actorCount3--;
				if (GameWorld.actorCount3 > 0) {
					GameWorld.actors[k] = GameWorld.actors[GameWorld.actorCount3];
					k--;
				}
				GameWorld.actors[GameWorld.actorCount3] = null;
			}

			if (GameWorld.actorCount3 == 0) {
				GameWorld.autoFire = false;
				GameWorld.bestScore2++;
				GameWorld.dirtyFlags = 336;
				GameWorld.players[2].setFlags(32);
				// Returning here skips the bestScore2 check, so reaching 3 switches screens on the
				// next call.
				return;
			}
		} else {
			GameWorld.autoFire = false;
			if ((GameWorld.players[2].flags & 0x20) != 0) {
				for (int i = 0; i < 2; i++) {
					if (GameWorld.players[i] != null) {
						GameWorld.players[i].posX = 22528;
					}
				}

			} else if ((GameWorld.players[0].flags & 0x20) == 0) {
				GameWorld.players[0].setFlags(32);
				resetState();
				GameWorld.dirtyFlags = 336;
				if (GameWorld.cursorX3 >= 3) {
					GameWorld.menuPhase = 3;
				}
			}
		}
		// Three points end the round and open screen 17.
		if (GameWorld.bestScore2 >= 3) {
			GameWorld.lastFrameTime = 0L;
			frameCounter = 0;
			setGameState(17);
		}
	}

	private static void drawPlayers(Graphics graphics) {
		for (int i = 2; i < 4; i++) {
			if (GameWorld.players[i] != null) {
				GameWorld.players[i].draw(graphics, true);
			}
		}

	}

	private static void initPlayers() {
		// Creates the opponent only once; the counters below reset on every call.
		if (GameWorld.players[2] == null) {
			GameWorld.players[2] = new Racer(false);
			GameWorld.players[2].posY = 7424;
			GameWorld.players[2].setFlags(1);
		}
		GameWorld.cursorX3 = 0;
		GameWorld.bestScore2 = 0;
	}

	/**
	 * Stores a text chunk; its offsets come from the little-endian index data,
	 * or are built from the chunk itself when there is none.
	 */
	private static void loadChunk(int index, byte[] data, byte[] indexData) {
		GameWorld.chunkData[index] = data;
		if (indexData == null) {
			buildChunkIndex(index);
		} else {
			int i = 0;
			// Entry count, read as 16 bits little-endian: bytes 03 00 give 3.
			i = indexData[0] & 0xff | (indexData[1] & 0xff) << 8;
			GameWorld.chunkOffsets[index] = new short[i];
			for (int j = 0; j < i; j++) {
				// Each offset is two little-endian bytes starting at byte 2. Values above 32767
				// are stored as negative shorts and read back with & 0xffff.
				GameWorld.chunkOffsets[index][j] = (short) ((indexData[j * 2 + 2] & 0xff) + ((indexData[j * 2 + 3] & 0xff) << 8));
			}

		}
	}

	/**
	 * Records the end of every zero-terminated entry; a byte of 1 or 2 skips
	 * the byte after it.
	 */
	private static void buildChunkIndex(int index) {
		int i = GameWorld.chunkData[index].length;
		int j = 0;
		byte byte0;
		for (int k = 0; k < i; k++) {
			// A byte of 1 or 2 escapes the next byte, so a zero that follows one does not end an
			// entry.
			if ((byte0 = GameWorld.chunkData[index][k]) == 1
					|| byte0 == 2) {
				k++;
			} else if (byte0 == 0) {
				j++;
			}
		}

		GameWorld.chunkOffsets[index] = new short[j];
		j = 0;
		// The second pass repeats the scan to fill the array sized by the first. For "AB\0C\0" the
		// offsets are 3 and 5.
		for (int l = 0; l < i; l++) {
			if ((byte0 = GameWorld.chunkData[index][l]) == 1
					|| byte0 == 2) {
				l++;
			} else if (byte0 == 0) {
				GameWorld.chunkOffsets[index][j++] = (short) (l + 1);
			}
		}

	}

	private static byte[] concatBytes(byte first[], byte second[]) {
		int length1 = 0;
		int length2 = 0;
		if (first != null) {
			length1 = first.length;
		}
		if (second != null) {
			length2 = second.length;
		}
		// A null array counts as empty, so two nulls give a zero-length array.
		byte result[] = new byte[length1 + length2];
		if (first != null) {
			System.arraycopy(first, 0, result, 0, length1);
		}
		if (second != null) {
			System.arraycopy(second, 0, result, length1, length2);
		}
		return result;
	}

	private static byte[] concatString(byte array[], String string) {
		byte abyte0[];
		try {
			// A null string throws here and the method returns null, as it does for any encoding
			// failure.
			byte abyte1[] = string.getBytes("UTF-8");
			abyte0 = concatBytes(array, abyte1);
		} catch (Exception ex) {
			abyte0 = null;
		}
		return abyte0;
	}

	/**
	 * Returns the bytes of a text entry, a single space for an invalid index,
	 * or null for an empty entry.
	 */
	public static byte[] getChunkBytes(int index) {
		// Only chunk 0 is used. A missing chunk or an index out of range gives a single space
		// byte.
		if (GameWorld.chunkData[0] == null || index < 0
				|| index >= GameWorld.chunkOffsets[0].length) {
			byte result[] = new byte[1];
			result[0] = 32;
			return result;
		}
		int i = index == 0 ? 0
				: GameWorld.chunkOffsets[0][index - 1] & 0xffff;
		int j = 0;
		// Length excludes the terminator: with offsets 3 and 5, entry 1 starts at 3 and has length
		// 1. A length of 0 returns null.
		if ((j = (GameWorld.chunkOffsets[0][index] & 0xffff) - i - 1) == 0) {
			return null;
		}
		byte result[] = new byte[j];
		System.arraycopy(GameWorld.chunkData[0], i, result, 0, j);
		return result;
	}

	private static String getChunkString(int index) {
		try {
			byte result[] = getChunkBytes(index);
			// A null from an empty entry makes new String throw, so empty entries show as "???".
			return new String(result, "UTF-8");
		} catch (Exception ex) {
			return "???";
		}
	}

	private static void setGameState(int i) {
		int word0 = 0;
		// Switching to the current screen does nothing, so the resets below never run twice in a
		// row.
		if (i == GameWorld.screenId) {
			return;
		}
		word0 = GameWorld.screenId;
		GameWorld.screenId = i;
		GameWorld.introShown = false;
		GameWorld.blinkState = false;
		GameWorld.lastBlinkMillis = 0L;
		GameWorld.animSpeed = -1;
		GameWorld.blinkTimer = 0;
		GameWorld.elapsed = 0L;
		// The first switch after buyPending is cleared starts both timers at 5000 and sets the
		// flag again.
		if (!GameWorld.buyPending) {
			GameWorld.blinkTimer = 0x1388;
			GameWorld.elapsed = 0x1388L;
			GameWorld.buyPending = true;
		}
		switch (GameWorld.screenId) {
		case 24: // '\030'
			GameWorld.animTicks = 0;
			break;

		case 26: // '\032'
			resetStates();
			if (GameWorld.levelData[0] == 0) {
				GameWorld.levelData[0] = 1;
			}
			// The reference check tests whether curTargets is the same array as intBuffer, not
			// whether the two hold equal values.
			if ((word0 == 3 || word0 == 4)
					&& GameWorld.curTargets == GameWorld.intBuffer) {
				GameWorld.introShown = true;
			}
			SoundPlayer.stop();
			SoundPlayer.play(13, -1);
			GameWorld.choiceIndex = -1;
			break;

		case 3: // '\003'
			GameWorld.dirtyFlags = 7168;
			if (GameWorld.curTargets != null) {
				// The last two entries of curTargets are read, so the array needs at least two.
				GameWorld.footerX = GameWorld.curTargets[GameWorld.curTargets.length - 2];
				GameWorld.endIndex = GameWorld.curTargets[GameWorld.curTargets.length - 1];
			}
			if (GameWorld.curTargets == GameWorld.intBuffer
					&& word0 == 26) {
				GameWorld.introShown = true;
			}
			break;

		case 1: // '\001'
		case 13: // '\r'
			SoundPlayer.stop();
			GameWorld.choiceIndex = -1;
			resetStates();
			GameWorld.elapsed = 5000L;
			GameWorld.blinkTimer = 1;
			GameWorld.buyPending = false;
			GameWorld.footerX = 3;
			GameWorld.endIndex = 3;
			GameWorld.delay = -1;
			// 0x3f - 0x01 is 0x3e, so bits 1 to 5 are added to dirtyFlags.
			dirtyFlags |= 0x3f - 0x01;
			break;

		case 17:// '\021'
			if (GameWorld.mode == 9) {
				GameWorld.coins = GameWorld.lives;
			}
			GameWorld.footerX = 3;
			GameWorld.endIndex = 3;
			GameWorld.blinkCount = 0;
			GameWorld.blinkTimer2 = -1;
			GameWorld.bannerTop = -212;
			GameWorld.bannerBottom = 388;
			GameWorld.lives2 = 2;
			GameWorld.lastFrameTime = 0L;
			GameWorld.keyState = 0;
			SoundPlayer.play(21, 1);
			break;

		case 19:// '\023'
			GameWorld.footerX = 3;
			GameWorld.endIndex = 50;
			break;
		case 20:// '\024'
		case 21:
			GameWorld.elapsed = 5000L;
			GameWorld.blinkTimer = 1;
			GameWorld.footerX = 3;
			GameWorld.endIndex = 50;
			GameWorld.bonusTimer = 0;
			// 9 when not paused, plus 28 in mode 9 unless blinkOn is set without the level
			// unlocked, otherwise plus 14. Unpaused in mode 9 with blinkOn off gives 37.
			if (!GameWorld.paused2) {
				GameWorld.bonusTimer += 51 - 42;
			}
			if (GameWorld.mode == 9) {
				if (GameWorld.blinkOn) {
					if (GameWorld.unlockedFlags[GameWorld.level]) {
						GameWorld.bonusTimer += 400 - 372;
					}
				} else {
					GameWorld.bonusTimer += 400 - 372;
				}
			} else {
				GameWorld.bonusTimer += 214 - 200;
			}
			GameWorld.lastFrameTime = System.currentTimeMillis();
			break;

		case 5: // '\005'
			SoundPlayer.stop();
			GameWorld.choiceIndex = -1;
			break;

		case 25:// '\031'
			GameWorld.footerX = 3;
			GameWorld.endIndex = 50;
			break;

		case 27:// '\033'
			dirtyFlags |= 0x3f - 0x01;
			GameWorld.animTicks = 0;
			break;

		case 28:// '\034'
			GameWorld.choiceIndex = -1;
			System.out.println(" GAMESTATE.SHOP:..");
			SoundPlayer.stop();
			SoundPlayer.play(14, -1);
			break;

		case 29:// '\035'
			break;

		case 6: // '\006'
			GameWorld.elapsed = 5000L;
			break;

		case 2: // '\002'
			if (!SoundPlayer.isPlaying(12)) {
				SoundPlayer.stop();
				SoundPlayer.play(12, 1);
			}
			break;

		case 14: // '\016'
			System.out.println("GAMESTATE.INGAME:");
			if (!SoundPlayer.isPlaying(GameWorld.cursorX2)) {
				SoundPlayer.stop();
				SoundPlayer.play(GameWorld.cursorX2, -1);
			}
			GameWorld.lastFrameTime2 = System.currentTimeMillis();
			GameWorld.footerX = 3;
			GameWorld.endIndex = 52;
			GameWorld.dirtyFlags |= 16;
			break;

		case 15: // '\017'
			GameWorld.textPos = 0;
			// Scroll values are fixed point with 8 fraction bits, and the start point lies one
			// image width past 176.
			GameWorld.scrollPos = (176 + GameWorld.backImage.getWidth()) << 8;
			GameWorld.scrollStep = (GameWorld.backImage.getWidth() << 8) / 10;
			GameWorld.scrollOffset = -12288;
			GameWorld.scrollSpeed = 1280;
			// If encoding fails, textData keeps its earlier contents and the line count below uses
			// them.
			try {
				byte[] rawText = GameWorld.creditsText.getBytes("UTF-8");
				GameWorld.sprites[2].setStyle(2);
				TextSprite.textData = GameWorld.sprites[2]
						.encodeText(rawText, 164);
			} catch (Exception ignored) {
			}
			GameWorld.creditLine = 0;
			// Rounds up to whole groups of 10: 25 gives 3, and so does 30.
			GameWorld.creditLines = TextSprite.textData[0] / 10;
			GameWorld.creditLines++;
			if (TextSprite.textData[0] % 10 == 0) {
				GameWorld.creditLines--;
			}
			GameWorld.endIndex = 56;
			break;
		case 16: // '\020'
			GameWorld.fadeOffset = -76800;
			GameWorld.buyPending = true;
			GameWorld.footerX = 3;
			GameWorld.endIndex = 50;
			break;

		}
	}
}
