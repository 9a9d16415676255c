import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas holding all game state in static fields, so only one game runs at a time.
 */
public final class GameScreen extends FullCanvas implements Runnable {

	public static Graphics graphics;
	public static int frameCount2;
	public static short[] lineBreaks = new short[100];
	public static int selectedIndex = -1;
	public static int hoverIndex = -1;
	public static int menuState = 0;
	public static int score;
	public static int lives2;
	public static int level;
	public static int timer;
	public static String[] messages;
	public static int cameraX;
	public static int cameraY;
	public static int bombCount;
	public static int[] barWidths = { 16, 19, 23, 28, 34, 38 };
	public static int cameraX2;
	public static int stage;
	public static Object[] player;
	public static Object[][] resources;
	public static Object[][] particles;
	public static int particleCount2;
	public static byte lives;
	public static int cellSize2 = 16;
	public static boolean paused = false;
	public static boolean active = true;
	public static long elapsedMs;
	public static byte bounceCount;
	public static byte baseGear = 1;
	public static int animFrame;
	public static int distance;
	public static int paceTimer;
	public static int keyState;
	public static int time;
	public static String statusText;
	public static int activeMessages;
	public static short[] frameBuffer;
	public static int redrawFlags;
	public static short[] unlockedLevels;
	public static int collisionMask;
	public static boolean[] activeFlags;
	public static boolean[] buttonPressed;
	public static boolean[] buttonToggled;
	public static long currentTime;
	public static long elapsedTime2;
	public static long idleTime;
	public static short[][] mapTiles;
	public static short[][] layerTiles;
	public static short[][] tileGrid;
	public static byte[] tileTypes;
	public static Object[][] actors;
	public static int actorCount;
	public static int cursorX2;
	public static int activeCount;
	public static int currentM;
	public static int[] spawnTable;
	public static int breakX;
	public static boolean blockBroken;
	public static int rowIndex;
	public static long creditTime;
	public static boolean facingLeft;
	public static Object[][] effects;
	public static int effectCount;
	public static Object[][] balloons;
	public static int balloonCount;
	public static int activeCount2;
	public static Object[][] bulletSprites;
	public static int effectCount2;
	public static String[] levelNames;
	public static int pendingCount;
	public static int messageDelay;
	public static int threshold;
	public static Object[][] particleSprites;
	public static int particleCount;
	public static boolean directionRight;
	public static boolean edgeHit;
	public static Object[][][] animationTable;
	public static Object[] background;
	public static long nextSpawnTime;
	public static int[] laneTypes;
	public static int dropCount;
	public static byte[][] rawChunks;
	public static short[][] chunkIndexes;
	public static int animTick;
	public static int currentScreen;
	public static boolean gameCompleted;
	public static boolean lastStage;
	public static int menuPhase;
	public static int highScore;
	public static int nextAction;
	public static int[][] bounds;
	public static int animStep;
	public static int animTarget;
	public static boolean needsReload;
	public static int sceneMode;
	public static int sceneOrder;
	public static String statusText2;
	public static int hintCount;

	/**
	 * Returns the first bounds row matching kind and variant, or -1.
	 */
	private static int findTileEntry(int kind, int variant) {
		for (int i = 0; i < bounds.length; ++i) {
			if (kind == bounds[i][1] && variant == bounds[i][2])
				return i;
		}

		return -1;
	}

	/**
	 * Spreads loading over calls by breakX. Phase 0 releases one tileGrid row per call, phase 1
	 * places one layerTiles column per call, and phase 2 attaches spawns and drops layerTiles.
	 */
	private static void advanceLoad(int delta) {
		if (breakX == 0) {
			if (rowIndex < tileGrid.length) {
				// release the tiles of the current row
				for (int i = 0; i < tileGrid[rowIndex].length; ++i)
					releaseTile(tileGrid[rowIndex][i], 0);
				++rowIndex;
				return;
			}
			// start load mode
			rowIndex = 0;
			++breakX;
			return;
		}
		if (breakX == 1) {
			if (rowIndex < layerTiles[0].length) {
				// load block sprites for the layerTiles
				placeTileSprites(layerTiles, tileGrid, 0, rowIndex);
				++rowIndex;
				return;
			}
			// start load items
			++breakX;
			return;
		}
		if (breakX == 2) {
			// load item sprite
			int i, j;
			// spawnTable holds groups of four ints: key, row, column, value. A group whose key is
			// delta + 1 and whose cell holds an actor puts its value in that actor's first zero
			// slot of four. If all four slots are used, the value is dropped.
			for (i = 0; i < spawnTable.length / 4; ++i) {
				if (spawnTable[i * 4] == delta + 1
						&& tileGrid[spawnTable[i * 4 + 1]][spawnTable[i * 4 + 2]] > 0) {
					// add items
					for (j = 0; j < 4; ++j) {
						if (((int[]) (actors[tileGrid[spawnTable[i * 4 + 1]][spawnTable[i * 4 + 2]]])[3])[j] == 0) {
							((int[]) (actors[tileGrid[spawnTable[i * 4 + 1]][spawnTable[i * 4 + 2]]])[3])[j] = (short) spawnTable[i * 4 + 3];
							break;
						}
					}
				}
			}

			// unload field from memory
			blockBroken = false;
			layerTiles = null;
		}
	}

	private static void releaseTile(int origin, int justCollided) {
		int i, j;

		// remove tile
		if (origin >= 0 && actors[origin] != null) {
			destroySprite(actors[origin], null);
			actors[origin][6] = null;
			actors[origin][5] = null;
			actors[origin][7] = null;
			actors[origin] = null;
		}

		// remove every reference to it from the grid
		for (i = 0; i < tileGrid.length; ++i) {
			for (j = 0; j < tileGrid[i].length; ++j) {
				if (tileGrid[i][j] == origin)
					tileGrid[i][j] = -1;
			}
		}
	}

	private static void placeTileSprites(short[][] source, short[][] dest,
			int type, int cellX) {
		int i;
		int j;
		int k;
		int kEnd;
		int jStart;

		int cols;

		if (cellX != -1) { // get map by columns
			if (cellX >= source[0].length)
				return;
			cols = cellX + 1;
		} else { // get all map
			cellX = 0;
			cols = source[0].length;
		}

		for (j = cellX; j < cols; ++j) {
			for (k = 0; k < source.length; ++k) {
				// Tile values index tileTypes from 1, and 0 or less is an empty cell. The low
				// nibble of tileTypes is the kind and the high nibble the variant.
				i = (source[k][j] & 0xff) - 1;
				if (i >= 0) {
					// check load sprite
					if ((i = findTileEntry(tileTypes[i] & 0xf,
							(tileTypes[i] & 0xff) >> 4)) < 0)
						continue;

					// get the block extent: scan for end markers unless the size is fixed
					if (bounds[i][5] == 0 && bounds[i][6] == 0) {
						// With no fixed size in bounds[i][5] and [6], the block runs down to the
						// row whose tile variant is 14 and right to the column whose variant is
						// 15. The marker cell counts, so a block at row 2 with its marker at row 4
						// is 3 rows tall.
						for (kEnd = k; kEnd < source.length
								&& (source[kEnd][j] <= 0 || (tileTypes[source[kEnd][j] - 1] & 0xff) >> 4 != 14); ++kEnd) {
						}
						for (jStart = j; jStart < source[0].length
								&& (source[k][jStart] <= 0 || (tileTypes[source[k][jStart] - 1] & 0xff) >> 4 != 15); ++jStart) {
						}
					} else if (bounds[i][5] == 0) {
						jStart = j;
						for (kEnd = k; kEnd < source.length
								&& (source[kEnd][j] <= 0 || (tileTypes[source[kEnd][j] - 1] & 0xff) >> 4 != 14); ++kEnd) {
						}
					} else if (bounds[i][6] == 0) {
						kEnd = k;
						for (jStart = j; jStart < source[0].length
								&& (source[k][jStart] <= 0 || (tileTypes[source[k][jStart] - 1] & 0xff) >> 4 != 15); ++jStart) {
						}
					} else {
						kEnd = k + bounds[i][5] - 1;
						jStart = j + bounds[i][6] - 1;
					}

					addSprite(k, j, kEnd - k + 1, jStart - j + 1,
							source[k][j] & 0xff, dest, type);
				}
			}
		}
	}

	private static byte wrapIncrement(byte val) {
		return val == 255 ? (byte) 0 : (byte) (val + 1);
	}

	/**
	 * activeCount counts actors with flag 1 set, and currentM counts all non-null ones.
	 */
	private static void countActive(boolean max) {
		if (actors == null)
			return;
		activeCount = 0;
		currentM = 0;

		for (int i = 0; i < actorCount; ++i) {
			if (actors[i] != null) {
				if (((boolean[]) actors[i][1])[1]) {
					++activeCount;
				}
				++currentM;
			}
		}

		if (max)
			cursorX2 = currentM;
	}

	private static void spawnEffectAt(int mode) {
		spawnDust(mode, 0);
	}

	private static void spawnDust(int mode, int dy) {
		if (effectCount >= 6)
			return;
		// At most one puff per 200 ms unless a vertical offset is given; successive puffs
		// alternate sides.
		if (dy != 0 || System.currentTimeMillis() - creditTime > 200L) {
			playSound(7, 1);
			creditTime = System.currentTimeMillis();
			facingLeft = !facingLeft;

			int fx = 0;

			if (mode == 0) {
				if (facingLeft)
					fx = (((((int[]) player[0])[0] >> 8) + (barWidths[((int[]) player[0])[9]] / 2)) - 2) << 8;
				else
					fx = (((((int[]) player[0])[0] >> 8) - (barWidths[((int[]) player[0])[9]] / 2)) + 2) << 8;
			}
			Object[] sprite = createSprite((byte) 4, fx, ((int[]) player[0])[1]
					+ dy, new int[] { mode }, (short) -1);

			effects[effectCount++] = sprite;
		}
	}

	private static void updateEffects() {
		for (int i = 0; i < effectCount; i++) {
			updateDust(effects[i]);
			// Swap-remove does not keep order, and i-- revisits the entry moved in.
			if (((byte[]) effects[i][2])[0] == 0) {
				effectCount--;
				effects[i] = effects[effectCount];
				effects[effectCount] = null;
				i--;
			}
		}
	}

	private static void paintEffects(Graphics g) {
		for (int i = 0; i < effectCount; i++) {
			drawDust(effects[i], g);
		}
	}

	private static void clearEffects() {
		for (int i = 0; i < effectCount; i++) {
			effects[i] = null;
		}
		effects = null;
		effectCount = 0;
	}

	private static int spawnItem(int mode, int xx, int yy, int sx, int sy) {
		if (mode == 0)
			return -1;
		// Returns -1 when nothing may spawn. Modes above 10 pass these checks but return 0 without
		// spawning.
		if (activeCount2 < 2)
			return -1;
		if (balloonCount >= 50 && mode != 51)
			return -1;

		int res = 0;
		if (mode <= 10) {
			// sx and sy are whole pixels, shifted into 8.8 fixed point.
			int px = xx + (sx << 8);
			int py = yy + (sy << 8);
			// type 10 picks a random bonus type
			if (mode == 10) {
				res = randomInt(10) + 1;
			} else {
				res = mode;
			}

			Object[] sa = createSprite((byte) 2, px, py, new int[] { res }, (short) 33);
			balloons[balloonCount++] = sa;
		}
		return res;
	}

	private static void applyEvent(int i) {

		// Event type 1 reads string 67, and each later type reads the next string.
		queueMessage(new String(readString(67
				+ ((int[]) balloons[i][4])[0] - 1)), 0, 4);

		switch (((int[]) balloons[i][4])[0]) {
		case 1:
			if (lives < 99)
				lives++;
			redrawFlags |= 4;
			break;
		case 2:
			// The size index stays within 1 to 5, inside the six barWidths entries.
			if (((int[]) player[0])[9] < 5) {
				((int[]) player[0])[9]++;
				if (player != null)
					((int[]) player[0])[9] = ((int[]) player[0])[9];
			}
			break;
		case 3:
			if (((int[]) player[0])[9] > 1) {
				((int[]) player[0])[9]--;
				if (player != null)
					((int[]) player[0])[9] = ((int[]) player[0])[9];
			}
			break;
		case 4:
			for (int k = 0; k < particleCount2; k++) {
				if (((boolean[]) particles[k][2])[3]) {
					restartLevel(particles[k]);
				}
			}
			spawnParticles(2);
			break;
		case 5:
			addMoney(500L);
			break;
		case 6:
			setFlag(player, 4);
			setAnimation((Object[]) player[2], (byte) 0);
			break;
		case 7:
			if (bounceCount < baseGear) {
				if (bounceCount <= 0)
					animFrame = 0;
				bounceCount = baseGear;
			}
			break;
		case 8:
			for (int k = 0; k < particleCount2; k++) {
				if (((byte[]) particles[k][3])[0] == 0) {
					clearFlags(particles[k]);
					scaleDimensions(particles[k]);
				}
			}
			break;
		case 9:
			for (int k = 0; k < particleCount2; k++) {
				applyFlags(particles[k], 1);
			}
			break;
		default:
			break;
		}

		// release current balloon
		balloonCount--;
		balloons[i] = balloons[balloonCount];
		balloons[balloonCount] = null;
	}

	private static void queueMessage(String msg, int type, int priority) {

		if (effectCount2 > 0) {
			// replace message
			if (priority > threshold)
				return;
			if (priority <= threshold)
				messageDelay = 2;
		}
		if (effectCount2 < 5) {
			for (int i = 0; i < effectCount2; i++) {
				// This compares references, so only the same String instance counts as already
				// shown; applyEvent builds a new String each time.
				if (messages[i] == msg)
					return;
			}

			// A message shows at once only when two updates have passed since the last one.
			// Otherwise it waits in levelNames, and once five are waiting, further messages are
			// dropped.
			if (messageDelay >= 2) {
				messages[effectCount2] = msg;
				bulletSprites[effectCount2] = createSprite((byte) 3, ((int[]) player[0])[0], 51200,
						new int[] { effectCount2, type }, (short) -1);
				effectCount2++;
				messageDelay = 0;

			} else if (pendingCount < 5) {
				// delayed draw message
				levelNames[pendingCount] = msg;
				pendingCount++;
			}
			// This assigns rather than ORs, clearing other pending redraw bits.
			redrawFlags = 8192;
		}
	}

	private static void updateMessages() {
		messageDelay++;

		// show the oldest pending message
		if (messageDelay >= 2 && pendingCount > 0 && effectCount2 < 5) {
			messages[effectCount2] = levelNames[0];
			bulletSprites[effectCount2] = createSprite((byte) 3, ((int[]) player[0])[0], 51200,
					new int[] { effectCount2 }, (short) -1);
			effectCount2++;
			messageDelay = 0;

			pendingCount--;
			for (int i = 0; i < pendingCount; i++) {
				levelNames[i] = levelNames[i + 1];
			}
			levelNames[pendingCount] = null;
		}

		for (int i = 0; i < effectCount2; i++) {
			decrementTimer(bulletSprites[i]);
			if (((byte[]) bulletSprites[i][2])[0] == 0) {
				effectCount2--;

				// Swap-remove keeps the sprite's stored slot number in [4][0] equal to its new
				// index, and i-- revisits the moved entry.
				bulletSprites[i] = bulletSprites[effectCount2];
				((int[]) bulletSprites[i][4])[0] = i;

				messages[i] = messages[effectCount2];
				bulletSprites[effectCount2] = null;
				messages[effectCount2] = null;

				i--;
				redrawFlags = 32;
			}
		}
	}

	private static void paintFirstMessage(Graphics g) {
		if (effectCount2 > 0) {
			showMessage(bulletSprites[0]);
		}
	}

	private static void spawnParticle(int xx, int yy) {
		// 512 is 2 px in 8.8 fixed point.
		int px = xx + 512, py = yy + 512;

		if (particleCount >= 99)
			return;

		if (stage >= 0) {
			Object[] sprites = createSprite((byte) 6, px, py, new int[] { 0, 0,
					0, 0 }, (short) 69);
			particleSprites[particleCount] = sprites;
			particleCount++;

			setAnimation(sprites, (byte) 0);
		}
	}

	private static void updateParticles() {
		for (int i = 0; i < particleCount; i++) {
			updateIdle(particleSprites[i]);
			if (((byte[]) particleSprites[i][2])[0] == 0) {
				particleCount--;

				particleSprites[i] = particleSprites[particleCount];
				particleSprites[particleCount] = null;
				i--;
			}
		}
	}

	private static void paintParticles(Graphics g) {
		for (int i = 0; i < particleCount; i++) {
			renderObject(particleSprites[i], g);
		}
	}

	private static void updateGameState() {
		// special state
		if ((((int[]) player[0])[5] & 0x20) != 0) {
			return;
		}

		if (currentTime > nextSpawnTime) {
			nextSpawnTime = currentTime
					+ (5000 + randomInt(5000));
			setAnimation(background, (byte) 0);
		}

		Object[] first = particles[0];
		// dropCount 0 waits for paused, 1 runs the vehicles, and 2 leaves the stage for screen 18.
		switch (dropCount) {
		case 0:
			if (first == null)
				return;
			if (paused) {
				dropCount = 1;
				return;
			}
			break;
		case 1:
			if (first == null)
				return;
			updateVehicles();
			return;
		case 2:
			leaveStage();
			setScreen(18);
			break;
		default:
			break;
		}
	}

	private static void updateVehicles() {
		boolean empty = true;

		int mx;
		if (directionRight)
			mx = 256;
		else
			mx = -256;

		int laneNo = -1;
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 4; j++) {
				++laneNo;

				if (animationTable[i][j] != null) {
					moveX(animationTable[i][j], mx, edgeHit);

					// collision with the player
					if (overlapsObject(animationTable[i][j], player)) {
						animationTable[i][j] = null;
						setFlag(player, 32);

						resetPlayer();
						lives--;
						if (lives <= 0) {
							subtractMoney(10000L);
							menuPhase = 3;
						}
						redrawFlags |= 4;

						dropCount = 0;
						paused = false;
						return;
					}

					// A press acts only when buttonToggled is clear. A second press in a row only
					// clears it, so a held button acts every other update.
					if (buttonPressed[laneNo]) {
						buttonPressed[laneNo] = false;
						if (!buttonToggled[laneNo]) {
							buttonToggled[laneNo] = true;
							updateTimer(animationTable[i][j]);
						} else {
							buttonToggled[laneNo] = false;
						}
					} else {
						buttonToggled[laneNo] = false;
					}

					// A vehicle is dropped when its [4][1] goes negative or its y passes 32768,
					// which is 128 px in 8.8 fixed point.
					if (((int[]) animationTable[i][j][4])[1] < 0) {
						animationTable[i][j] = null;
					} else if (((int[]) animationTable[i][j][0])[1] > 32768) {
						animationTable[i][j] = null;
					}

					empty = false;
				}
			}
		}

		// empty is decided before this pass's removals, so the stage ends on the call after the
		// last vehicle goes.
		if (empty) {
			dropCount = 2;
			return;
		}

		edgeHit = false;
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 4; j++) {
				if (animationTable[i][j] != null) {
					checkEdges(animationTable[i][j]);
					// The break leaves only the column loop; the check below leaves the row loop.
					if (edgeHit)
						break;
				}
			}

			if (edgeHit)
				return;
		}
	}

	private static void paintVehicles(Graphics g) {

		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 4; j++) {
				if (animationTable[i][j] != null) {
					drawEntity(animationTable[i][j], g);
				}
			}
		}
	}

	private static void enterStage() {

		// resources[112] doubles as the loaded marker; leaveStage clears it so the next entry
		// reloads.
		if (resources[112] == null) {
			loadResources("/bg", true);
			loadResource(112, 3);

			clearResources();

			background = createSprite((byte) 1, 0, 0, new int[] { 0, 0,
					1 }, (short) 112);

			animationTable = new Object[2][4][];

			activeFlags = new boolean[8];
			buttonPressed = new boolean[8];
			buttonToggled = new boolean[8];
		}

		resetStage();
	}

	private static void resetStage() {
		dropCount = 0;

		directionRight = true;
		edgeHit = false;

		int z = 4608;

		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 4; j++) {
				// Two rows of four. x starts at 8576 (33.5 px) and steps by 2816 (11 px); the rows
				// sit at y 4608 (18 px) and 6400 (25 px).
				animationTable[i][j] = createSprite((byte) 13, 8576 + j * 2816, z,
						new int[] { laneTypes[i] }, (short) 112);

				// set background reference
				animationTable[i][j][6] = background;
			}

			z += 1792;
		}

		for (int i = 0; i < 8; i++) {
			buttonToggled[i] = false;
		}

		nextSpawnTime = currentTime
				+ (5000 + randomInt(5000));
		setAnimation(background, (byte) 0);

	}

	private static void leaveStage() {
		resources[112] = null;
		background = null;

		activeFlags = null;
		buttonPressed = null;
		buttonToggled = null;

		System.gc();
	}

	private static void loadChunk(int index, byte[] data, byte[] stringsIndex) {
		rawChunks[index] = data;
		if (stringsIndex != null) {
			// little-endian count followed by little-endian offsets
			int count = stringsIndex[0] & 0xff | (stringsIndex[1] & 0xff) << 8;
			chunkIndexes[index] = new short[count];
			for (int i = 0; i < count; ++i) {
				chunkIndexes[index][i] = (short) ((stringsIndex[i * 2 + 2] & 0xff) + ((stringsIndex[i * 2 + 3] & 0xff) << 8));
			}
		} else {
			buildChunkIndex(index);
		}
	}

	private static void buildChunkIndex(int index) {
		int size = rawChunks[index].length;
		int count = 0;
		int tmp = 0;
		int i = 0;
		for (; i < size; ++i) {
			tmp = rawChunks[index][i];

			// tokens 1 and 2 carry an argument byte, 0 ends a string
			if (tmp == 1 || tmp == 2) {
				++i;
			} else if (tmp == 0) {
				++count;
			}
		}

		chunkIndexes[index] = new short[count];

		int offset = 0;
		// The second pass skips argument bytes the same way, so the offsets line up with the count
		// from the first pass.
		for (i = 0; i < size; ++i) {
			tmp = rawChunks[index][i];

			if (tmp == 1 || tmp == 2) {
				++i;
			} else if (tmp == 0) {
				chunkIndexes[index][offset++] = (short) (i + 1);
			}
		}
	}

	private static byte[] concatBytes(byte[] a, byte[] b) {

		int lenA, lenB;
		lenA = lenB = 0;

		if (a != null)
			lenA = a.length;

		if (b != null)
			lenB = b.length;

		// A null input counts as empty; the result is always a new array.
		final byte[] c = new byte[lenA + lenB];

		if (a != null)
			System.arraycopy(a, 0, c, 0, lenA);

		if (b != null)
			System.arraycopy(b, 0, c, lenA, lenB);

		return c;
	}

	private static byte[] readString(int id) {
		byte[] str;

		if (rawChunks[0] == null || id < 0 || id >= chunkIndexes[0].length) {

			str = new byte[1];
			str[0] = 32;
			return str;
		}

		// Each offset points one past a string's 0 terminator, so id 1 with offsets 4 and 9 spans
		// bytes 4 to 7, length 4. The & 0xffff reads offsets up to 65535 from the signed shorts.
		int start = (id == 0) ? 0 : ((chunkIndexes[0][id - 1]) & 0xffff);
		int end = ((chunkIndexes[0][id]) & 0xffff);
		int len = end - start - 1;

		// An empty string gives null, while an id out of range gives a single space.
		if (len == 0) {
			return null;
		}

		str = new byte[len];
		System.arraycopy(rawChunks[0], start, str, 0, len);

		return str;
	}

	private static void setScreen(int state) {
		// Re-entering the current screen does nothing, so its timers are not reset.
		if (state == currentScreen)
			return;

		currentScreen = state;
		needsReload = false;
		animTick = 0;

		elapsedTime2 = 0L;

		switch (state) {
		case 1:
		case 13:
			stopSound();
			resetCounters();
			animStep = 4;
			animTarget = 4;
			nextAction = -1;
			return;
		case 14:
			idleTime = System.currentTimeMillis();
			animStep = 4;
			animTarget = 49;
			redrawFlags |= 0x1034;
			return;
		case 15: {
			// show scrolling hint text
			sceneMode = statusText2.length() << 8;
			sceneOrder = 512;
			byte[] tmp = statusText2.getBytes();
			setFlags(resources[1], 1);
			lineBreaks = wrapText(resources[1], tmp, 114, 76);
			sceneOrder = 512;
			if (lineBreaks[0] % 10 == 0)
				hintCount--;
			animStep = 4;
			animTarget = 56;
			return;
		}
		case 16:
		case 18:
			animStep = 4;
			animTarget = 44;
			return;
		case 20:
			animStep = 4;
			animTarget = 44;
			elapsedMs = System.currentTimeMillis();
			return;
		case 22: {
			byte[] cData = readString(219 + highScore);
			setFlags(resources[1], 1);
			lineBreaks = wrapText(resources[1], cData, 114, 76);
			return;
		}
		case 24:
			return;
		case 27:
			return;
		case 29:
			redrawFlags = 2048;

			playSound(0, 10);

			// force hud redraw
			needsReload = true;
			break;
		default:
			break;
		}
	}

	private static void advanceStage() {
		lastStage = stage + 1 >= 35;
		// every seventh stage returns to the menu and unlocks the next entry
		if (stage % 7 == 6 && !lastStage) {
			if (unlockedLevels[highScore + 1] != 1) {
				unlockedLevels[highScore + 1] = 1;
			}
			setScreen(1);
			return;
		}
		stage++;
		if (stage > 35) {
			gameCompleted = true;
			showEnding(1);
			stage = 35;
		} else {
			gameCompleted = false;
			setScreen(13);
		}
		nextAction = 10;
	}
}
