import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends FullCanvas implements Runnable {

	// graphics
	public static Graphics g;
	public static DirectGraphics dg;

	public static int mode;
	public static int pendingIndex = -1;
	public static int startIndex = 0;
	public static int cursorX;
	public static int cursorY;
	public static int areaWidth;
	public static int areaHeight;
	public static String[] messages;
	public static int delayInput;
	public static int tempScore;
	public static int scrollX;
	public static boolean tutorialDone = true;
	public static long elapsedTime;
	public static int[] BOOSTER_WIDTH = {16, 19, 23, 28, 34, 38};
	public static long storedTime;
	public static int hintCount2;
	public static int stage;
	public static Object[] player;
	public static Object[][] resources;
	public static Object[][] planes;
	public static int planeCount;
	public static byte lives;
	public static boolean pause = false;
	public static boolean waitingToStart = true;
	// milliseconds left on the game clock
	public static long timeLeft = 180000L;
	public static byte hintCount3;
	public static byte hintTimer;
	public static int barAnimStep;
	public static int[][] colors = {{3182832, 53488, 15790320, 53488, 3182832},
			{9870080, 13686786, 16776960, 13686786, 9870080}, {6767616, 11367168, 16755203, 11367168, 6767616},
			{7602176, 12387075, 16711680, 12387075, 7602176}};
	public static int keysPressed;
	public static int keysHeld;
	public static int tickCount;
	public static int lastTick;

	// framebuffers
	public static short[] fb1;
	public static Graphics offscreenGraphics;
	public static short[] levelCache;

	public static int doneRedraw;
	public static int offsetX;
	public static int offsetY;
	public static boolean istrSprite;
	public static int bonusCount;
	public static int bonusTimer;
	public static byte[] byteBuffer;
	public static int textIndex;
	public static int textLength;
	public static long animTime;
	public static long elapsed;
	public static Object[][] actors;
	public static int actorCount;
	public static int levelCount;
	public static int score;
	public static int scrollY;
	public static int xCount;
	public static int yCount;
	public static Object[] extraSprite;
	public static boolean hide;
	public static boolean levelChange;
	public static Object[][] balloons;
	public static int balloonCount;
	public static int offCount;
	public static Object[][] planeMoving;
	public static int planeCount2;
	public static String[] levelNames;
	public static int planeCount3;
	public static Object[][][] spriteFrames;
	public static int animFrame;
	public static int menuState;
	public static byte bgType;
	public static int endState;
	public static byte timerCount;
	public static int loadStep;
	public static int entryScreen;
	public static int[][] parseFont;
	public static int[][] ResourceList;
	public static int[][] CompressDwouble;
	public static int[][] CompressDbyte;
	public static int[][] parseFlags;

	// menus
	public static int[] confirmMenu;
	public static int[] mainMenu;
	public static int[] optionsMenu;
	public static int[] promptMenu;
	public static int[] gameOverMenu;
	public static int[] noticeMenu;
	public static int[] pauseMenu;
	public static int[] questionMenu;

	// current menu
	public static int[] currentMenu;
	public static int selectedItem;

	// menu history
	public static int[] menuStateStack;
	public static int[][] menuStack;
	public static int[] menuSelectionStack;
	public static int menuDepth;

	public static boolean loadingActive;
	public static int leftSoftKey;
	public static int rightSoftKey;
	public static boolean dialogMode;
	// when set, the selection stops at the ends of the menu instead of wrapping
	public static boolean clampSelection;

	/**
	 * Main update routine
	 */
	private void update() {
		if ((keysPressed & 0x80000) != 0) {
			int handled;
			if (menuState != 14) {
				handled = 0;
			} else {
				stopSound();
				initMenu(pauseMenu);
				showScreen(24);
				handled = 1;
			}
			if (handled != 0) {
				return;
			}
		}
		if (hide) {
			delay(0);
			return;
		}
		if (stage < 35) {
			for (int i = 0; i < actorCount; i++) {
				if (actors[i] != null) {
					updateActor(actors[i]);
				}
			}
		}
		if (!pause) {
			// The clock starts on the fire keys, or on its own for stages 80 to 84.
			if ((keysPressed & 0x810) != 0 || stage >= 80 && stage <= 84) {
				waitingToStart = false;
				doneRedraw = 32;
				pause = true;
				elapsed = System.currentTimeMillis();
			}
		} else {
			// Each frame subtracts the real milliseconds since the last frame, and elapsed is
			// moved to now so no interval is counted twice. timeLeft never goes below zero.
			long now;
			delayInput = (int) ((now = System.currentTimeMillis()) - elapsed);
			timeLeft -= (long) delayInput;
			if (timeLeft < 0L) {
				timeLeft = 0L;
			}
			elapsed = now;
		}
		// The counter resets after passing 128, so this runs once every 129 frames.
		if (++hintCount2 > 128) {
			if (player != null) {
				for (int i = 0; i < planeCount; i++) {
					if (!((boolean[]) planes[i][2])[3]) {
						((int[]) planes[i][0])[2] += 64;
					}
				}
			}
			hintCount2 = 0;
		}
		if (scrollY > levelCount) {
			levelCount = scrollY;
		}
		for (int i = 0; i < planeCount; i++) {
			if (planes[i] != null && !((boolean[]) planes[i][2])[3]) {
				((int[]) planes[i][0])[9] = getShakeY();
			}
		}
		if ((((int[]) player[0])[5] & 0x20) == 0) {
			if ((keysHeld & 0x404) != 0) {
				if (player != null) {
					playerMoving(player, false);
				}
			} else if ((keysHeld & 0x1008) != 0 && player != null) {
				playerMoving(player, true);
			}
			if (pause && (keysPressed & 0x810) != 0) {
				if (elapsedTime == 0L) {
					elapsedTime = System.currentTimeMillis();
				}
				int restarted = 0;
				for (int i = 0; i < planeCount; i++) {
					if (((boolean[]) planes[i][2])[3]) {
						restarted = 1;
						restartLevel(planes[i]);
					}
				}
				if (restarted == 0) {
					startPlayerAction(player);
				}
			}
		} else {
			// In this state, timerCount counts frames; on the ninth one either the game over menu
			// opens or a new sprite is placed at (64, 104) px.
			timerCount++;
			if (timerCount == 9) {
				if (endState == 3) {
					showScreen(24);
					initMenu(gameOverMenu);
				} else {
					planes[planeCount] = createSprite(64 << 8, 104 << 8, getShakeY() / 3, getShakeY(), (byte) 0);
					((boolean[]) planes[planeCount][2])[3] = true;
					switch (bgType) {
						case 1:
							applyFlags(planes[planeCount], 7 << 8);
							break;
						case 2:
							applyFlags(planes[planeCount], 2);
							break;
						case 3:
							applyFlags(planes[planeCount], 1);
							break;
						default:
							break;
					}
					planeCount++;
					((int[]) player[0])[5] = 1;
				}
				((int[]) player[0])[0] = 54 << 8;
				((int[]) player[0])[9] = 3;
			}
		}
		for (int i = 0; i < planeCount; i++) {
			if (((boolean[]) planes[i][2])[3]) {
				updateSprite(planes[i]);
			}
		}
		if (player != null) {
			((int[]) player[0])[4] = BOOSTER_WIDTH[((int[]) player[0])[9]] << 8;
			((int[]) player[0])[0] += ((int[]) player[0])[3];

			// keep the player inside the playfield
			if (((int[]) player[0])[0] - (((int[]) player[0])[4] >> 1) < (7 << 8)) {
				((int[]) player[0])[0] = (((int[]) player[0])[4] >> 1) + (7 << 8);
				((int[]) player[0])[3] = 0;
			}
			if (((int[]) player[0])[0] + (((int[]) player[0])[4] >> 1) > (99 << 8)) {
				((int[]) player[0])[0] = (99 << 8) - (((int[]) player[0])[4] >> 1);
				((int[]) player[0])[3] = 0;
			}
			// 0x140c is the union of both direction masks, 0x404 and 0x1008, so the speed stops as
			// soon as no direction key is held.
			if ((keysHeld & 0x140c) == 0) {
				((int[]) player[0])[3] = 0;
			}
		}
		updateEffects();
		for (int i = 0; i < balloonCount; i++) {
			updateVelocity(balloons[i]);
			// A balloon is removed by moving the last one into its slot, so order is not kept. i--
			// makes the moved balloon get checked in this same pass.
			if (((int[]) balloons[i][0])[1] >> 8 > 117 - ((int[]) balloons[i][4])[4] + 72) {
				balloonCount--;
				balloons[i] = balloons[balloonCount];
				balloons[balloonCount] = null;
				i--;
			} else if ((((int[]) player[0])[5] & 0x20) == 0 && collides(balloons[i], player)
					&& ((int[]) balloons[i][0])[1] < 128 << 8) {
				collectBalloon(i);
				// The same index is visited again after collectBalloon.
				i--;
			}
		}
		updateParticles();
		updateSprites();
		if (hintCount3 == 4) {
			hintTimer++;
			if (hintTimer > 100) {
				hintTimer = 0;
				hintCount3--;
			}
		}
		if (planeCount == 0 && (((int[]) player[0])[5] & 0x20) == 0) {
			playSound(8, 1);
			// A life is lost only when score is nonzero; with zero score the round resets without
			// costing a life.
			if (score != 0) {
				doneRedraw |= 4;
				lives--;
				tempScore = getShakeY();
				tutorialDone = false;
				scrollX = 9 * 128;
				elapsedTime = 0L;
			}
			((int[]) player[0])[5] &= ~4;
			setFlag(player, 32);
			resetGame();
			pause = false;
			// endState must be set to 3 after the second resetGame, because resetGame sets it back
			// to -1; the game over menu then opens once timerCount reaches 9.
			if (lives <= 0) {
				addPlane(10000L);
				resetGame();
				endState = 3;
			}
		}
		if (stage >= 35) {
			updateGameState();
		} else {
			offCount = 0;
			for (int i = 0; i < actorCount; i++) {
				if (actors[i] != null && ((boolean[]) actors[i][1])[1]) {
					offCount++;
				}
			}
			if (offCount == 0) {
				showScreen(18);
				doneRedraw |= 0x20;
				playSound(3, 1);
			}
		}
		updateMessages();
	}

	/** Main rendering method. */
	private void drawGame(Graphics g) {
		int spareX = 0;
		int spareY = 0;
		if (levelCache == null) {
			try {
				int w = xCount * 4;
				int h = yCount * 4;
				int spare = 0;
				levelCache = new short[w * h];
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						// The cache copies an xCount*4 by yCount*4 block of fb1, which is 106
						// pixels per row, starting at column 7, row 3.
						levelCache[y * w + x] = fb1[(y + 3) * 106 + (x + 7)];
					}
				}
			} catch (Exception e) { }
			score = -1;
			scrollY = -1;
			levelCount = 0;
			colCache(true);
			levelChange = false;
		} else if (levelChange) {
			colCache(false);
			int spare = 0;
			levelChange = false;
		}
		dg = DirectUtils.getDirectGraphics(g);
		// fb1 rows are 106 pixels wide and stored as 16-bit 4444 ARGB. Here 103 rows are drawn
		// starting at screen y 12.
		dg.drawPixels(fb1, false, 0, 106, 0, 12, 106, 103, 0, 4444);
		if (waitingToStart) {
			doneRedraw |= 0x1034;
			// The prompt blinks, shown for 4 frames out of every 8.
			if (animFrame % 8 < 4) {
				doneRedraw |= 0x100;
			}
		}
		drawBackground(g);
		if (stage >= 35) {
			g.setClip(0, 12, 106, 103);
			drawEnemyMessage(g);
		} else {
			for (int i = 0; i < actorCount; i++) {
				if (actors[i] != null) {
					paintSprite(actors[i], g);
					// The actor is painted one last time in the frame where field 19 is 0, and its
					// slot is cleared only after that.
					if (((int[]) actors[i][0])[19] == 0) {
						actors[i] = null;
					}
				}
			}
			g.setClip(0, 12, 106, 103);
		}
		paintEffects(g);
		paintParticles(g);

		// balloons
		for (int i = 0; i < balloonCount; i++) {
			drawIndicator(balloons[i], g);
		}
		if (hintCount3 > 0) {
			// The bar grows from the centre: step 0 gives x = 64 and width 0, step 7 gives x = 8
			// and width 112, and from step 8 on x = 18 and width 92.
			int x = barAnimStep < 8 ? 64 - barAnimStep * 8 : 18;
			if (hintCount3 < 10) {
				g.setColor(colors[hintCount3 - 1][0]);
			} else {
				g.setColor(colors[3][0]);
			}
			g.fillRect(x - 11, 113, 128 - 2 * x, 2);
			barAnimStep++;
		}
		if ((((int[]) player[0])[5] & 0x20) != 0) {
			// While dying, the white shape is drawn only during the first 3 frames of timerCount.
			if (timerCount < 3) {
				int w = BOOSTER_WIDTH[((int[]) player[0])[9]];
				int x = (((int[]) player[0])[0] >> 8) - (w >> 1);
				int y = ((int[]) player[0])[1] >> 8;
				g.setColor(0xffffff);
				g.fillRect(x, y, w, 4);
				g.fillRect(x + 3, y + 4, w - 6, 4);
			}
		} else if (player != null) {
			drawPlayer(player, g);
		}
		for (int i = 0; i < planeCount; i++) {
			if (planes[i] != null) {
				drawSprite(planes[i], g);
			}
		}
		doneRedraw = 1;
	}

	private static void resetGame() {
		endState = -1;
		timerCount = 0;
		// Every slot is cleared, not only the first planeCount, so none is left over from before.
		for (int i = 0; i < planes.length; i++) {
			if (planes[i] != null) {
				planes[i] = null;
			}
		}
		planeCount = 0;
		((int[]) player[0])[6] = 0;
		((int[]) player[0])[7] = 0;
		((long[]) player[1])[1] = 0L;
		((long[]) player[1])[2] = 0L;
		((long[]) player[1])[3] = 0L;
		((long[]) player[1])[4] = 0L;
	}

	private static void enterTitle() {
		rightSoftKey = 43;
		doneRedraw |= 0xc000;
		playSound(1, 10);
	}

	private static void releaseResources() {
		player = null;
		if (planes != null) {
			for (int i = 0; i < planeCount; i++) {
				planes[i] = null;
			}
			planes = null;
		}
		if (balloons != null) {
			for (int i = 0; i < balloonCount; i++) {
				balloons[i] = null;
			}
			balloons = null;
		}
		// messages and levelNames are cleared only when planeMoving is set.
		if (planeMoving != null) {
			for (int i = 0; i < planeCount2; i++) {
				planeMoving[i] = null;
			}
			planeMoving = null;
			messages = null;
			levelNames = null;
		}
		if (actors != null) {
			for (int i = 0; i < actors.length; i++) {
				actors[i] = null;
			}
		}
		releaseLevel();
		releaseExtras();
		planeCount = 0;
		balloonCount = 0;
		planeCount2 = 0;
		planeCount3 = 0;
	}

	/** Loads the game data step by step, one step per call. */
	private void loadScreen() {
		// loadStep is incremented before the switch, so step 0 runs only when loadStep is -1 on
		// entry. Steps without a case do nothing and only pass time, and step 20 ends loading.
		loadStep++;
		switch (loadStep) {
			case 0:
				resources[111] = null;
				resources[110] = null;
				releaseResources();
				levelCache = null;
				resources[60] = null;
				resources[31] = null;
				resources[52] = null;
				resources[69] = null;
				resources[84] = null;
				resources[79] = null;
				resources[88] = null;
				resources[107] = null;
				extraSprite = null;
				System.gc();
				return;
			case 5:
				fb1 = null;
				offscreenGraphics = null;
				levelCache = null;
				return;
			case 10:
				{
					loadSounds();
					loadResources("/l", true);
					int spareStart = 0;
					int recordCount = 0;
					int pos = 0;
					int spareEnd = 0;
					int[][] mapV = new int[15][2];
					byte[] data = readResource(1);

					// first pass: count the records of each type and their largest length
					while (pos < data.length) {
						int type;
						if ((type = data[pos++] & 0xff) == 9) {
							pos += 4;
						}
						int length = data[pos++] & 0xff;
						mapV[type][0]++;
						if (length > mapV[type][1]) {
							mapV[type][1] = length;
						}
						pos += length * 2;
						recordCount++;
					}
					int readPos = 0;
					mapV[9][1] += 2;
					parseFont = new int[mapV[2][0]][mapV[2][1]];
					ResourceList = new int[mapV[3][0]][mapV[3][1]];
					CompressDwouble = new int[mapV[5][0]][mapV[5][1]];
					CompressDbyte = new int[mapV[6][0]][mapV[6][1]];
					parseFlags = new int[mapV[13][0]][mapV[13][1]];
					// The counts are reset here so that mapV[type][0] can serve as the next row to
					// fill in the second pass.
					for (int count = 0; count < mapV.length; count++) {
						mapV[count][0] = 0;
					}

					// second pass: read the 16-bit little-endian values
					for (int count = 0; count < recordCount; count++) {
						switch (data[readPos++] & 0xff) {
							case 2:
								{
									int length = data[readPos++] & 0xff;
									for (int j = 0; j < length; j++) {
										// Each value is two bytes, low byte first, then cast to
										// short so it is sign-extended: bytes 0x34,0x12 give 4660,
										// and 0xFF,0xFF give -1.
										parseFont[mapV[2][0]][j] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
									}
									mapV[2][0]++;
									break;
								}
							case 3:
								{
									int length = data[readPos++] & 0xff;
									for (int j = 0; j < length; j++) {
										ResourceList[mapV[3][0]][j] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
									}
									mapV[3][0]++;
									break;
								}
							case 5:
								{
									int length = data[readPos++] & 0xff;
									for (int j = 0; j < length; j++) {
										CompressDwouble[mapV[5][0]][j] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
									}
									mapV[5][0]++;
									break;
								}
							case 6:
								{
									int length = data[readPos++] & 0xff;
									for (int j = 0; j < length; j++) {
										CompressDbyte[mapV[6][0]][j] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
									}
									mapV[6][0]++;
									break;
								}
							case 13:
								{
									int length = data[readPos++] & 0xff;
									for (int j = 0; j < length; j++) {
										parseFlags[mapV[13][0]][j] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
									}
									mapV[13][0]++;
									break;
								}
							default:
								break;
						}
					}
					readResource(2);
					closeResources();
					return;
				}
			case 13:
				loadResources("/sm", true);
				return;
			case 15:
				loadResource(31, 20);
				return;
			case 17:
				loadResource(38, 27);
				loadResource(39, 28);
				closeResources();
				return;
			case 20:
				if (entryScreen != 1) {
					enterTitle();
					showScreen(26);
				} else {
					entryScreen = 0;
					showScreen(13);
				}
				loadingActive = false;
				break;
			default:
				break;
		}
	}

	private static void drawProgressBar(Graphics g, int y, int value, int max) {
		g.setColor(-16777216);
		g.fillRect(13, y - 1, 102, 4);
		g.setColor(-12550000);
		g.drawRect(12, y - 2, 103, 5);
		int width;
		// max must not be zero. For example, value 3 and max 4 fill 75 of the 100 pixels, and
		// anything above max is capped at 100.
		if ((width = 100 * value / max) > 100) {
			width = 100;
		}
		g.setColor(-1);
		g.fillRect(14, y, width, 2);
	}

	private static void loadResource(int slot, int id) {
		// A slot that is already loaded is left alone, so repeating a load step costs nothing.
		if (resources[slot] == null) {
			resources[slot] = createResource();
			initResource(resources[slot], readResource(id), 0);
		}
	}

	private static void pushMenu() {
		// menuDepth is raised before storing. The stacks hold five levels, so the depth may reach
		// 4. Each new menu starts on item 1.
		menuDepth++;
		menuStateStack[menuDepth] = menuState;
		menuStack[menuDepth] = currentMenu;
		menuSelectionStack[menuDepth] = selectedItem;
		selectedItem = 1;
		animFrame = 0;
		animTime = 0L;
	}

	private static void popMenu() {
		// Returning to state 14 goes back to play without restoring a menu.
		if (menuStateStack[menuDepth] != 14) {
			setMenu(menuStack[menuDepth], menuSelectionStack[menuDepth]);
		}
		showScreen(menuStateStack[menuDepth]);
		menuDepth--;
		animFrame = 0;
		animTime = 0L;
		doneRedraw = 6204;
		dialogMode = false;
	}

	private static void clearMenuStack() {
		menuDepth = -1;
		animFrame = 0;
		animTime = 0L;
		for (int i = 0; i < 5; i++) {
			menuStack[i] = null;
			menuSelectionStack[i] = 0;
		}
	}

	private static void initMenu(int[] menu) {
		// The main menu is the root and is never pushed. Dialog menus start with item 2 selected.
		if (menu != mainMenu) {
			pushMenu();
		} else {
			animFrame = 0;
			animTime = 0L;
		}
		dialogMode = isDialogMenu(menu);
		if (dialogMode) {
			setMenu(menu, 2);
			return;
		}
		setMenu(menu, 1);
	}

	private static int findItem(int[] menu, int id) {
		// Menu entries 1 to length-3 are items: the low 16 bits hold the action id and the upper
		// bits hold flags. The entry at 0 is never selected.
		for (int i = 1; i < menu.length - 2; i++) {
			if ((menu[i] & 0xffff) == id) {
				return i;
			}
		}
		return -1;
	}

	private static void setMenu(int[] menu, int selection) {
		if (menu == optionsMenu) {
			// The options menu must contain item 52, because otherwise findItem returns -1 and the
			// index fails.
			menu[findItem(menu, 52)] &= ~0x90000;
		}
		int index;
		if (menu == mainMenu && (index = findItem(menu, 21)) != -1) {
			menu[index] &= ~0x20000;
			if (selection == 1) {
				selection = index;
			}
		}
		currentMenu = menu;
		selectedItem = selection;
		// the last two entries of a menu hold its soft key labels
		leftSoftKey = currentMenu[currentMenu.length - 2];
		rightSoftKey = currentMenu[currentMenu.length - 1];
	}

	private static void drawSoftkeySprite(Graphics g, int rightLabel, int leftLabel) {
		// Label 4 means no label, and handleMenuInput also treats 4 as no action.
		if (leftLabel != 4) {
			drawText(resources[1], g, getMoneyData(leftLabel), 1, 125 + (leftLabel == 49 ? 7 : 0), 36);
		}
		if (rightLabel != 4) {
			drawText(resources[1], g, getMoneyData(rightLabel), 127, 125, 40);
		}
	}

	private static boolean isDialogMenu(int[] menu) {
		if (menu != confirmMenu && menu != promptMenu && menu != noticeMenu && menu != gameOverMenu && menu != questionMenu) {
			return false;
		}
		return true;
	}

	private static byte[] getStrSprite(int stringIndex) {
		// String 34 gets string 24 or 25 appended to it, depending on istrSprite.
		if (stringIndex == 34) {
			return concatBytes(getMoneyData(stringIndex), getMoneyData(istrSprite ? 24 : 25));
		}
		if (stringIndex == 85) {
			storedTime = 0L;
			String text = new StringBuffer().append(new String(getMoneyData(84))).append("\n").toString();
			if (storedTime != 0L) {
				text = new StringBuffer().append(text).append(new String(getMoneyData(202))).append(" ")
						.append(formatDisplay(toDisplayString(storedTime))).append("\n").toString();
			}
			return new StringBuffer().append(text).append(new String(getMoneyData(85))).toString().getBytes();
		}
		return getMoneyData(stringIndex);
	}

	private static void handleMenuInput() {
		// Main and options menus step on a different set of keys from the other menus.
		int prevKeys = currentMenu != mainMenu && currentMenu != optionsMenu ? 1028 : 257;
		int nextKeys = currentMenu != mainMenu && currentMenu != optionsMenu ? 4104 : 16386;
		if ((keysPressed & prevKeys) != 0) {
			selectedItem--;
			if (!clampSelection) {
				if (selectedItem <= 0) {
					selectedItem = currentMenu.length - 3;
				}
			} else if (selectedItem <= 0) {
				selectedItem = 1;
			}
		} else if ((keysPressed & nextKeys) != 0) {
			selectedItem++;
			if (!clampSelection) {
				if (selectedItem > currentMenu.length - 3) {
					selectedItem = 1;
				}
			} else if (selectedItem > currentMenu.length - 3) {
				selectedItem = currentMenu.length - 3;
			}
		}
		if ((keysPressed & 0x100000) != 0) {
			if (leftSoftKey != 4) {
				executeAction(leftSoftKey);
				return;
			}
		} else if ((keysPressed & 0x80000) != 0) {
			doneRedraw |= 0x800;
			if (rightSoftKey != 4) {
				executeAction(rightSoftKey);
				return;
			}
		} else if ((keysPressed & 0x810) != 0) {
			doneRedraw |= 0x800;
			// Items with bit 0x10000 set are not run when selected.
			if ((currentMenu[selectedItem] & 0x10000) == 0) {
				executeAction(currentMenu[selectedItem]);
			}
		}
	}
}
