/*
 * Runs several game screens as per-frame update and paint pairs that share static state: the
 * end-of-level countdown and result, the tally after a level, and the staged startup load. It also
 * holds helpers that move actors along waypoint paths, merge two grid units into one, and pick a
 * target unit within range. Update methods read key bitmasks and timers set elsewhere, advance
 * counters, and change screens through setState, while paint methods draw from the same fields.
 * finishLevel turns a level result into changes to worldProgress, unlocked and levelDone, then
 * saves.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
	public static String version = "x.x.x";
	public static int subState = 0;
	public static int resultState = 0;
	public static boolean gameCompleted = false;
	public static int[] levelThresholds = {18, 24, 30, 34, 38, 42};
	public static int remainingCount;
	public static boolean[] unlocked;
	public static boolean[] clearedFlags;
	public static boolean[] levelDone;
	public static Random random;
	public static boolean specialMode;
	public static int cursorX;
	public static int cursorY;
	public static int menuSelection;
	public static int menuOffset;
	/**
	 * Seven levels make a world here: levelIndex / 7 is the world and levelIndex % 7 the position
	 * inside it, so 13 is world 1, position 6.
	 */
	public static int levelIndex;
	public static int nextLevel;
	public static Player[] players;
	public static Sprite[] sprites;
	public static int stagesUnlocked;
	public static Actor[] bullets;
	public static int bulletCount;
	public static byte bgColorIndex;
	public static byte gameMode;
	public static boolean hasSavedScore;
	public static long bestDistance;
	public static long cash;
	public static int frameStep;
	public static long levelStartTime;
	public static long endTimer;
	public static boolean noBonus;
	public static int keyCode;
	public static int lastKey;
	public static int keysPressed;
	public static int keysRepeated;
	public static int keysHeld;
	public static int keysReleased;
	public static Graphics gfx;
	public static int maxX;
	public static int maxY;
	public static int animDelay;
	/**
	 * One entry per world, indexed by levelIndex / 7; finishLevel sets it to 10 once the world's
	 * last level is cleared and, in gameMode 9, to position + 2 as levels are cleared.
	 */
	public static short[] worldProgress;
	public static byte[] saveBuffer;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static int viewMode;
	public static long[] achievementTimes;
	public static int bonusX;
	public static int bonusY;
	public static int bonusTimer;
	public static int bonusType;
	public static int defeatedCount;
	public static long stateTime;
	public static long frameTime;
	public static int activeCount;
	public static Effect primaryEffect;
	public static Effect secondaryEffect;
	public static long idleTime;
	public static short[][][] mapLayers;
	/**
	 * Grid indexed [column][row] holding the units index that covers each cell, negative where no
	 * unit is.
	 */
	public static short[][] bgTiles;
	public static Unit[] units;
	public static boolean specialFound;
	public static int itemFound;
	public static int spawnCount;
	public static Effect[] enemies;
	public static int enemyTotal;
	public static int stepCounter;
	public static int countdownStep;
	public static int countdownDelay;
	public static int countdownValue;
	public static int countdownLeftX;
	public static int countdownRightX;
	public static int unlockedWorld;
	public static long loadStartTime;
	public static int loadState;
	public static int currentWorld;
	public static int displayLevel;
	public static int transitionTimer;
	public static int endingType;
	public static int[][] levelTable;
	/**
	 * One row per path mover: [2] is speed per second, [3..10] are four waypoints as x,y pairs,
	 * [11] is a loop flag, [12] is the path state, and [13],[14] hold the position shifted left by
	 * 8.
	 */
	public static int[][] actorData;
	public static int[] mainMenu;
	public static int[] keyCodesB;
	public static boolean showEnding;
	public static int softKeyLeft;
	public static int softKeyRight;

	/**
	 * Per-frame logic for the level-end screen: a two-stage countdown, then about four seconds of
	 * effects, then the player moving until posY passes 78848, then the result is dispatched.
	 */
	private void updateLevelEnd() {
		idleTime = 0L;
		// countdown animation before the result is shown
		if (countdownDelay == -1) {
			countdownStep++;
			// The left mark slides right and the right mark slides left, each capped at 104. At
			// step 0 they sit at -196 and 704; at step 10 left is 104 and right is 404; at step 20
			// both are at 104.
			countdownLeftX = 104 - (10 - countdownStep) * 30;
			countdownLeftX = countdownLeftX > 104 ? 104 : countdownLeftX;
			countdownRightX = 104 + (20 - countdownStep) * 30;
			countdownRightX = countdownRightX < 104 ? 104 : countdownRightX;
			// At steps 10 and 20 the count pauses: countdownDelay runs from 11 down to -1, which
			// is 12 frames, before steps resume.
			if (countdownStep != 0 && countdownStep < 30 && countdownStep % 10 == 0) {
				countdownDelay = 11;
				countdownValue--;
			}
		} else {
			countdownDelay--;
		}
		if (keysPressed != 0 && stateTime > 866L) {
			// Once the countdown has finished, a key press moves endTimer 5000 ms into the past so
			// the four-second effects phase ends at once. An earlier key press only jumps the
			// countdown to its end.
			if (countdownValue == 0 && countdownDelay == -1) {
				endTimer = System.currentTimeMillis() - 5000L;
			} else {
				countdownStep = 30;
				countdownLeftX = 104;
				countdownRightX = 104;
				countdownValue = 0;
				countdownDelay = -1;
			}
			keysPressed = 0;
		}
		// endTimer under 1000 means the effects phase has not started yet, so it is stamped with
		// the current time.
		if (endTimer < 1000L) {
			int effectX = 0;
			endTimer = System.currentTimeMillis();
		} else if (System.currentTimeMillis() - endTimer < 4000L) {
			// endTimer also grows by 1 each frame, so its low bits serve as a frame counter: an
			// effect every 4th frame and a second kind every 10th.
			endTimer += 1L;
			// nextInt() % 20736 can be negative, so positions spread on both sides of 26624, from
			// 5889 to 47359.
			int effectX = 26624 + random.nextInt() % 20736;
			int effectY = 24320 + random.nextInt() % 20864;
			if (endTimer % 4L == 0L) {
				addEffect(effectX, effectY, levelTable[currentWorld][9], -1);
			}
			if (endTimer % 10L == 0L) {
				addEffect(26624 + random.nextInt() % 20736, 24320 + random.nextInt() % 20864, levelTable[currentWorld][8], -2);
			}
			if (System.currentTimeMillis() - endTimer < 1000L && players != null && players[0] != null && stateTime > 3000L) {
				players[0].velocity = 5000;
				players[0].update();
			}
		} else if (players != null && players[0] != null && players[0].posY <= 78848) {
			if (players != null && players[0] != null) {
				players[0].velocity = 5000;
				players[0].update();
			}
		} else {
			// gameMode 10 gives result 3 and modes other than 9 give result 4; both go through
			// finishLevel. Only mode 9 takes the normal clear path.
			if (gameMode == 10) {
				resultState = 3;
			} else if (gameMode != 9) {
				resultState = 4;
			} else {
				resultState = 0;
			}
			switch (resultState) {
				case 0:
					clearLevel();
					// State 21 follows special mode or the last level of a world (position 6),
					// except level 55, which goes to 20.
					if (!specialMode && (levelIndex == 55 || levelIndex % 7 != 6)) {
						setState(20);
					} else {
						setState(21);
					}
					if (!noBonus) {
						// The clear bonus grows with the world: world 2 gives 2000 * 3 = 6000.
						addScore(2000 * (currentWorld + 1));
					}
					saveGame();
					break;
				case 3:
				case 4:
					clearLevel();
					finishLevel();
					break;
				default:
					break;
			}
			endTimer = System.currentTimeMillis();
		}
		updateEffects();
		updateParticles();
	}

	/**
	 * Draws the map, units, player and effects under separate clips, then the HUD and result
	 * panel. The text is drawn only after stateTime 866, the same point at which updateLevelEnd
	 * starts accepting keys.
	 */
	private static void paintLevelEnd(Graphics graphics) {
		paintBackground(graphics);
		graphics.setClip(0, 0, 208, 204);
		paintMap(graphics);
		paintUnits(graphics, false);
		graphics.setClip(22, 27, 162, 163);
		players[0].paint(graphics, false);
		paintEffects(graphics);
		paintParticles(graphics);
		graphics.setClip(0, 27, 208, 163);
		Sprite.drawOffset = 0;
		Sprite.drawOffset = 0;
		graphics.setClip(0, 0, 208, 204);
		paintHud(graphics);
		if (specialMode) {
			paintPanel(graphics, 1, 0, 114, 102, false, false);
		} else {
			paintPanel(graphics, 1, 0, 82, 102, false, false);
		}
		if (stateTime < 866L) {
			return;
		}
		// A failure while building or drawing the text is swallowed, so the soft keys are still
		// painted.
		try {
			sprites[3].drawString(new String(getText(291), "UTF-8"), 104, 87, 3);
			if (specialMode) {
				sprites[2].drawString(new String(getText(344), "UTF-8"), 104, 117, 3);
			} else {
				String levelText = "";
				try {
					int unused = 0;
					// In gameMode 9 the shown number is the position within the world, so
					// levelIndex 15 shows 2; other modes show displayLevel.
					if (gameMode == 9) {
						levelText = new StringBuffer().append(new String(getText(99), "UTF-8")).append(" ").append(levelIndex % 7 + 1)
								.append(" ").append(new String(getText(668), "UTF-8")).toString();
					} else {
						levelText = new StringBuffer().append(new String(getText(99), "UTF-8")).append(" ").append(displayLevel).append(" ")
								.append(new String(getText(668), "UTF-8")).toString();
					}
				} catch (Exception ignored) {}
				sprites[2].drawString(levelText, 104, 117, 3);
			}
		} catch (Exception ignored) {}
		paintSoftKeys(graphics, softKeyLeft, softKeyRight);
	}

	/**
	 * Applies a finished level's outcome to progress and unlock flags, picks the next state, and
	 * always saves at the end.
	 */
	private static void finishLevel() {
		bestDistance = cash;
		if (specialMode) {
			achievementTimes[16] += 1L;
		}
		if (specialFound) {
			unlocked[levelIndex] = true;
			levelDone[levelIndex % 7] = true;
			specialFound = false;
		}
		if (itemFound > 0) {
			// itemFound is 1-based, with 0 meaning none, so item 3 sets clearedFlags[2].
			clearedFlags[itemFound - 1] = true;
			itemFound = 0;
		}
		if (resultState == 3) {
			setState(1);
			showEnding = true;
		} else if (levelIndex < 56) {
			// World progress only moves forward: clearing levelIndex 9 (world 1, position 2)
			// raises a value of 3 or less to 4.
			if (worldProgress[levelIndex / 7] <= levelIndex % 7 + 1 && gameMode == 9) {
				worldProgress[levelIndex / 7] = (short) (levelIndex % 7 + 2);
			}
			// last level of a world
			if (levelIndex % 7 == 6 && levelIndex != 55) {
				if (stagesUnlocked < 7) {
					nextLevel = levelIndex + 1;
					saveGame();
				}
				// unlockedWorld records the world only the first time it is finished, while its
				// progress is still below 10; a replay gives -1 and unlocks nothing.
				if (worldProgress[levelIndex / 7] < 10) {
					unlockedWorld = levelIndex / 7;
				} else {
					unlockedWorld = -1;
				}
				worldProgress[levelIndex / 7] = 10;
				switch (unlockedWorld) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
						// Opens the next world at its first level and moves currentWorld along
						// with it.
						worldProgress[unlockedWorld + 1] = 1;
						currentWorld++;
						break;
					case 7:
						gameCompleted = true;
						break;
					default:
						break;
				}
				if (unlockedWorld >= 4) {
					unlockedWorld = -1;
				}
				if (gameMode == 9) {
					setState(1);
					endingType = 1;
					if (gameCompleted) {
						endingType = 2;
					}
				}
			} else {
				// Outside modes 9 and 10, play restarts at levelIndex 1 rather than moving on.
				// State 13 is entered with transitionTimer at 10.
				if (gameMode != 9 && gameMode != 10) {
					levelIndex = 1;
				} else {
					levelIndex++;
				}
				setState(13);
				transitionTimer = 10;
				if (levelIndex == 55) {
					worldProgress[levelIndex / 7] = 10;
				}
			}
		} else if (levelIndex == 56) {
			gameCompleted = true;
			if (gameMode == 9) {
				setState(1);
				endingType = 1;
				if (gameCompleted) {
					endingType = 2;
				}
			}
		} else {
			setState(1);
			endingType = 1;
		}
		saveGame();
	}

	/**
	 * Per-frame tally after a level. Each frame at most one leftover bullet and one enemy are
	 * removed and scored, while players, bullets and the world keep animating.
	 */
	private void updateTally() {
		// Any key in mask 0x80810, or an empty field, scores everything left at once: 1000 per
		// bullet, 1500 for enemy type 51 or above, and 300 otherwise. Type 51 marks the special
		// find, and higher types set itemFound to type - 51.
		if ((keysPressed & 0x80810) != 0 || bulletCount == 0 && spawnCount == 0 && enemyTotal == 0) {
			if (bulletCount != 0) {
				addScore(bulletCount * 1000);
			}
			for (int index = 0; index < enemyTotal; index++) {
				if (enemies[index].data[0] == 51) {
					specialFound = true;
					addScore(1500L);
				} else if (enemies[index].data[0] > 51) {
					itemFound = enemies[index].data[0] - 51;
					addScore(1500L);
				} else {
					addScore(300L);
				}
			}
			resultState = 0;
			setState(17);
		}
		for (int index = bulletCount - 1; index >= 0; index--) {
			// Bullets are removed from the end on frames where stepCounter % 3 is 0, and enemies
			// on frames where it is 2, so the two alternate. Shrinking bulletCount keeps later
			// loops on the remaining slots.
			if (bullets[index] != null && stepCounter % 3 == 0 && stepCounter > 1) {
				bullets[index] = null;
				bulletCount--;
				addScore(1000L);
				break;
			}
		}
		int index = enemyTotal - 1;
		while (index >= 0) {
			if (enemies[index] == null || enemies[0].data[8] != 0 || stepCounter % 3 != 2) {
				index--;
				continue;
			}
			if (enemies[index].data[0] == 51) {
				specialFound = true;
				addScore(1500L);
			} else if (enemies[index].data[0] > 51) {
				itemFound = enemies[index].data[0] - 51;
			} else {
				addScore(300L);
			}
			remainingCount--;
			defeatedCount++;
			enemyTotal--;
			enemies[index] = null;
			break;
		}
		for (int slot = 0; slot < bulletCount; slot++) {
			if (bullets[slot].active) {
				bullets[slot].release(slot);
			}
		}
		// Turning is blocked while player flag 0x20 is set. Keys in 0x404 turn both players one
		// way and keys in 0x1008 the other.
		if ((players[0].flags & 0x20) == 0) {
			if ((keysHeld & 0x404) != 0) {
				for (int slot = 0; slot < 2; slot++) {
					if (players[slot] != null) {
						players[slot].turn(false);
					}
				}
			} else if ((keysHeld & 0x1008) != 0) {
				for (int slot = 0; slot < 2; slot++) {
					if (players[slot] != null) {
						players[slot].turn(true);
					}
				}
			}
		}
		for (int slot = 0; slot < 2; slot++) {
			if (players[slot] != null) {
				players[slot].update();
			}
		}
		if (stepCounter <= 20) {
			for (int slot = 0; slot < bulletCount; slot++) {
				// The scale is applied every frame, so the slowdown compounds: at step 10 speed is
				// halved, and it is forced to 0 at step 20.
				bullets[slot].speed = bullets[slot].speed * (20 - stepCounter) / 20;
				if (stepCounter >= 20) {
					bullets[slot].speed = 0;
				}
				bullets[slot].move();
			}
		}
		updateUnits();
		updateEffects();
		updateParticles();
		updateMovers();
		updatePopups();
		updateCamera();
		updateTimers();
	}

	private void paintTally(Graphics graphics) {
		paintTallyScreen(graphics);
	}

	/**
	 * Startup work is spread over stepCounter values 1 and 4 to 7, so the loading screen can be
	 * drawn between the heavy steps. After step 7 the screen stays up for at least 3000 ms.
	 */
	private void updateLoading() {
		switch (stepCounter) {
			case 1:
				{
					sprites = new Sprite[114];
					// The "/d1" pack stays open from step 1 until closePack in step 6, so
					// loadSprite and loadData in steps 4 to 6 read from it.
					openPack("/d1", true);
					loadSprite(1, 1);
					initFonts();
					Audio.init(26);
					version = ((MIDlet) GloftBBD2.instance).getAppProperty("MIDlet-Version");
					Platform.init(GloftBBD2.instance);
					// Without native keys, every mainMenu entry equal to 35 gets bit 0x20000
					// added.
					if (!Platform.nativeKeys) {
						for (int index = 0; index < mainMenu.length; index++) {
							if (mainMenu[index] == 35) {
								mainMenu[index] |= 0x20000;
							}
						}
					}
					break;
				}
			case 4:
				loadSprite(2, 2);
				loadSprite(3, 3);
				break;
			case 5:
				loadSprite(4, 4);
				loadSprite(5, 5);
				Sprite.sharedData = loadData(15);
				loadSprite(6, 6);
				break;
			case 6:
				loadSprite(7, 7);
				initTables();
				closePack();
				loadSounds(9);
				primaryEffect = new Effect((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 5);
				secondaryEffect = new Effect((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 5);
				break;
			case 7:
				{
					// Flags are reset before loadSettings and loadRecords, which run next and can
					// overwrite them. saveGame then writes the result back.
					unlocked = new boolean[100];
					for (int index = 0; index < unlocked.length; index++) {
						unlocked[index] = false;
					}
					clearedFlags = new boolean[40];
					for (int index = 0; index < clearedFlags.length; index++) {
						clearedFlags[index] = false;
					}
					bgColorIndex = 3;
					loadSettings();
					saveBuffer = new byte[18];
					initStats();
					loadRecords();
					saveGame();
					openPack("/s", true);
					initAudio(0, loadData(0), loadData(1));
					closePack();
					loadStartTime = System.currentTimeMillis();
					loadState = 5;
					break;
				}
			default:
				break;
		}
		long currentTimeMillis;
		if (loadState == 5 && (currentTimeMillis = System.currentTimeMillis()) - loadStartTime > 3000L) {
			setState(3);
			setMenu(keyCodesB, 2);
			Audio.playing = false;
			Audio.looping = false;
			// Sprite 1, the loading image drawn by paintLoading, is released once the menu state
			// is entered.
			sprites[1] = null;
		}
	}

	private static void paintLoading(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 208, 204);
		// Relies on sprites[1], which exists only between step 1 of updateLoading and the switch
		// to state 3.
		sprites[1].paint(graphics, 8, 104, 102, 0);
	}

	/**
	 * Advances one mover by one frame. States 0 to 2 travel from waypoint k to k+1, and state 3
	 * travels either to waypoint 0 (looping) or back to waypoint 2. States 10 and 11 travel back
	 * through waypoints 1 and 0, giving a ping-pong path.
	 */
	private static void updateMover(int index) {
		int deltaX = 0;
		int deltaY = 0;
		int target = 1;
		// direction to the next waypoint, in 8.8 fixed point
		switch (actorData[index][12]) {
			case 0:
				deltaX = actorData[index][5] - actorData[index][3] << 8;
				deltaY = actorData[index][6] - actorData[index][4] << 8;
				target = 1;
				break;
			case 1:
				deltaX = actorData[index][7] - actorData[index][5] << 8;
				deltaY = actorData[index][8] - actorData[index][6] << 8;
				target = 2;
				break;
			case 2:
				deltaX = actorData[index][9] - actorData[index][7] << 8;
				deltaY = actorData[index][10] - actorData[index][8] << 8;
				target = 3;
				break;
			case 3:
				if (actorData[index][11] == 1) {
					deltaX = actorData[index][3] - actorData[index][9] << 8;
					deltaY = actorData[index][4] - actorData[index][10] << 8;
					target = 0;
					break;
				}
				deltaX = actorData[index][7] - actorData[index][9] << 8;
				deltaY = actorData[index][8] - actorData[index][10] << 8;
				target = 2;
				break;
			case 10:
				deltaX = actorData[index][5] - actorData[index][7] << 8;
				deltaY = actorData[index][6] - actorData[index][8] << 8;
				target = 1;
				break;
			case 11:
				deltaX = actorData[index][3] - actorData[index][5] << 8;
				deltaY = actorData[index][4] - actorData[index][6] << 8;
				target = 0;
				break;
			default:
				break;
		}
		// waypoint reached: snap to it and advance along the path
		if (deltaX == 0 && deltaY == 0 || ((actorData[index][13] >> 8) - actorData[index][3 + 2 * target] < 0
				? -((actorData[index][13] >> 8) - actorData[index][3 + 2 * target]) : (actorData[index][13] >> 8) - actorData[index][3 + 2 * target]) < 2
				&& ((actorData[index][14] >> 8) - actorData[index][4 + 2 * target] < 0 ? -((actorData[index][14] >> 8) - actorData[index][4 + 2 * target])
				: (actorData[index][14] >> 8) - actorData[index][4 + 2 * target]) < 2) {
			actorData[index][12]++;
			actorData[index][13] = actorData[index][3 + 2 * target] << 8;
			actorData[index][14] = actorData[index][4 + 2 * target] << 8;
			// A looping path goes from state 4 to 0. Otherwise the order is 0, 1, 2, 3, then 10,
			// 11, and from 12 back to 0.
			if (actorData[index][12] == 4) {
				if (actorData[index][11] == 1) {
					actorData[index][12] = 0;
					return;
				}
				actorData[index][12] = 10;
				return;
			}
			if (actorData[index][12] == 12) {
				actorData[index][12] = 0;
			}
			return;
		}
		int horizontal;
		// The axis with the larger distance is stepped by speed * frameTime / 1000 units. For
		// example, speed 50 over 40 ms adds 512, which is 2 units. The divisor deltaX >> 8 is
		// non-zero because a zero-length leg has already returned.
		if ((horizontal = (deltaX < 0 ? -deltaX : deltaX) >= (deltaY < 0 ? -deltaY : deltaY) ? 1 : 0) != 0) {
			int slope = deltaY / (deltaX >> 8);
			if (deltaX < 0) {
				int[] mover = actorData[index];
				mover[13] = (int) (mover[13] - (actorData[index][2] * frameTime << 8) / 1000L);
			} else {
				int[] mover = actorData[index];
				mover[13] = (int) (mover[13] + (actorData[index][2] * frameTime << 8) / 1000L);
			}
			actorData[index][14] += slope * actorData[index][13];
			return;
		}
		int slope = deltaX / (deltaY >> 8);
		if (deltaY < 0) {
			int[] mover = actorData[index];
			mover[14] = (int) (mover[14] - (actorData[index][2] * frameTime << 8) / 1000L);
		} else {
			int[] mover = actorData[index];
			mover[14] = (int) (mover[14] + (actorData[index][2] * frameTime << 8) / 1000L);
		}
		actorData[index][13] += slope * actorData[index][14];
	}

	/**
	 * Replaces two units with one covering their combined box and returns the slot that keeps it;
	 * the other slot is left null.
	 */
	public static int mergeUnits(int first, int second) {
		int offsetX = 0;
		int offsetY = 0;
		int low;
		int high;
		// The second unit becomes the origin only when the first lies at or beyond it on both
		// axes; otherwise the first unit is the origin.
		if (units[first].x >= units[second].x && units[first].y >= units[second].y) {
			low = second;
			high = first;
		} else {
			low = first;
			high = second;
		}
		int x = units[low].x;
		int y = units[low].y;
		int width = units[high].x - units[low].x + units[high].width;
		int height = units[high].y - units[low].y + units[high].height;
		int type = units[low].type;
		int shape = -1;
		// The shape depends on which sides grow. Joining (2,3) and (3,3), each 1 by 1, gives a 2
		// by 1 box, which uses variant 3.
		if (width > 1 && height > 1) {
			shape = unitShape(type / 2, 1);
		} else if (width > 1) {
			shape = unitShape(type / 2, 3);
		} else if (height > 1) {
			shape = unitShape(type / 2, 2);
		}
		int data = 0;
		// A positive data[0] is carried over, taking the origin unit's value first.
		if (units[low].data[0] > 0) {
			data = units[low].data[0];
		} else if (units[high].data[0] > 0) {
			data = units[high].data[0];
		}
		units[low] = null;
		units[high] = null;
		units[low] = new Unit(x, y, width, height, shape);
		units[low].index = low;
		units[low].data[0] = data;
		if (gameMode == 9 || gameMode == 10) {
			units[low].locked = true;
		}
		// Every grid cell of the merged box is pointed at the surviving slot.
		for (int gx = x; gx < x + width; gx++) {
			for (int gy = y; gy < y + height; gy++) {
				bgTiles[gx][gy] = (short) low;
			}
		}
		return low;
	}

	/**
	 * Searches one row for a unit slot near horizontal position posX, within a reach that grows
	 * with player level from 15 to 35. When one is found it is stored in Effect.targetSlot and
	 * Effect.targetUnit and true is returned.
	 */
	public static boolean findTarget(int posX, int row) {
		int range = 25;
		switch (players[0].level) {
			case 1:
				range = 15;
				break;
			case 2:
				range = 20;
				break;
			case 3:
				range = 25;
				break;
			case 4:
				range = 30;
				break;
			case 5:
				range = 35;
				break;
			default:
				break;
		}
		// posX is shifted to whole units after subtracting 5632, then divided by 7 per column.
		// Example: 70 units at reach 25 give column 10, from 45 / 7 = 6 raised to 7 because 45 % 7
		// = 3, and to 95 / 7 = 13.
		int column = (posX - 5632 >> 8) / 7;
		int from = ((posX - 5632 >> 8) - range) / 7;
		if (((posX - 5632 >> 8) - range) % 7 > 2) {
			from++;
		}
		int to = ((posX - 5632 >> 8) + range) / 7;
		if (((posX - 5632 >> 8) + range) % 7 > 7) {
			to++;
		}
		if (from < 0) {
			from = 0;
		}
		int found = 0;
		int matchedX = 0;
		int matchedY = 0;
		if (column >= bgTiles.length) {
			return false;
		}
		short unitIndex = -1;
		int slot = -1;
		// The unit directly under posX is tried first, asking for side 0 when posX is closer to
		// its left edge value.
		if (bgTiles[column][row] >= 0 && bgTiles[column][row] != -1) {
			int left = units[bgTiles[column][row]].x * 7 >> 8;
			int right = (units[bgTiles[column][row]].x + units[bgTiles[column][row]].width) * 7 >> 8;
			int side = 1;
			if (posX - left < right - posX) {
				side = 0;
			}
			slot = findSlot(bgTiles[column][row], from, to, side);
			unitIndex = bgTiles[column][row];
		}
		if (slot == -1) {
			if (to > bgTiles.length) {
				to = bgTiles.length;
			}
			// Failing that, only units lying wholly inside the column range are tried. A unit to
			// the right asks for side 0 and one to the left for side 1, and the scan stops at the
			// first slot found.
			for (int col = from; col < to; col++) {
				if (bgTiles[col][row] >= 0 && units[bgTiles[col][row]].x >= from
						&& units[bgTiles[col][row]].x + units[bgTiles[col][row]].width - 1 < to) {
					if (col > column) {
						slot = findSlot(bgTiles[col][row], from, to, 0);
					} else if (col < column) {
						slot = findSlot(bgTiles[col][row], from, to, 1);
					}
					if (slot >= 0) {
						unitIndex = bgTiles[col][row];
						found = 1;
					}
				}
				if (found != 0) {
					break;
				}
			}
		}
		if (slot >= 0 && unitIndex >= 0) {
			Effect.targetSlot = slot;
			Effect.targetUnit = unitIndex;
			return true;
		}
		return false;
	}
}
