/*
 * Keeps the game's shared state in static fields and runs a message queue and a level-selection
 * screen on a 208 by 204 canvas. addMessage fills slot arrays with a target rectangle, text and
 * precomputed text height. drawMessage paints the front entry over the game screen, and
 * removeOldestMessage pops it after a delay and a key press, switching to state 14 when the queue
 * empties. startGame prepares the selection screen, updateGame3 reads keyMask each frame to move
 * levelIndex or start a level, and paintGame3 draws that frame from the same fields. initMessages
 * must run before addMessage, because it allocates the arrays addMessage writes.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable{
	public static String version = "x.x.x";//ver

	public static boolean running = true;
	/**
	 * Compared against the thresholds in byteBuffer to find the last threshold index it reaches.
	 */
	public static byte difficulty;
	/**
	 * Thresholds scanned in index order by updateGame3, which keeps the last index each value
	 * reaches.
	 */
	public static byte[] byteBuffer;
	public static boolean[] unlocked;
	public static boolean[] levelDone;
	//乱数生成 Make random
	public static Random random;

	public static boolean busy;
	public static int frameCounter2;
	public static int stage;
	public static int level;
	public static int level2;
	public static int selected;
	public static Player[] players;
	public static Sprite[] sprites;
	public static boolean bossActive;
	public static Actor[] bullets;
	public static Actor[] actors;
	public static int bulletCount;
	public static int actorCount3;
	/**
	 * Set per gameMode by initCountdown and decremented by onCountdownTick; reaching zero or below
	 * requests state 3.
	 */
	public static byte ammo2;
	public static byte bgColorIndex;

	public static byte gameMode;
	public static long bestDistance;
	public static boolean gameOver2;
	public static boolean paused2;
	public static int cameraY2;
	public static byte bonus2;
	public static int frameCounter3;
	//Key
	public static int keyMask;
	public static Graphics gfx;
	public static Image backImage;
	public static int animTimer;
	public static int flashTimer;
	public static int flags;
	public static short[] animFrames;
	public static int cornerFlags;
	public static int dxCounter;

	public static long elapsedMs2;
	public static long frameDelta2;
	public static int animTime;

	public static int selectedLevel;
	public static int hoverSlot;
	public static int cursor;
	public static int[] cachedLayout;
	public static boolean roundStarted;
	public static int mapIndex;
	public static short[][][] mapLayers;
	public static Effect[] effects;
	public static int actorCount;
	public static Unit[] units;
	public static int actorCount2;
	public static int animDir;
	public static int bossPhase2;
	public static int mapRows;
	public static int loadStage;
	public static boolean isPaused;
	public static int dropCount;
	public static int delayTimer;
	public static Effect[] buttonPanels;
	public static int buttonCount;
	public static int bestLevel;
	public static int frameCounter;
	public static int screenState;
	public static int lastSound;
	public static int nextState;
	public static byte introStep2;
	public static int messageCount;
	/**
	 * One row per queued message: x, y, width and height of the highlighted rectangle, then the
	 * text height in pixels.
	 */
	public static int[][] gradientTable;
	/**
	 * One flag per message index, so each index is queued at most once.
	 */
	public static boolean[] achievements;
	public static Effect[] messageOwners;
	public static String[] messages;
	public static boolean confirmed;
	public static boolean cancelled;
	public static int highestLevel;
	public static int pageCount;
	public static int pageWidth;
	public static int pageHeight;
	public static int lastMenuItem;
	public static long lastAnimTime;
	public static boolean blinkOn;
	public static boolean bossSpawned;
	public static int pageDirection;
	public static int levelIndex;
	public static boolean hasNextPage;
	public static int[] menuOrder;
	public static int[][] menuLayout;
	public static int bestHeight;
	public static int backgroundColor;
	public static boolean autoFire;
	public static boolean blinkOn3;
	public static int[] mainMenu;
	public static int arrowGap;
	public static int[] bufferA;
	public static int[] activeMenu;
	public static int cooldown3;
	public static boolean gameOver;
	public static int fadeLevel2;
	private static boolean cacheValid;
	public static Image backgroundImage2;
	public static Image errorIcon;
	/**
	 * Needs players[0] to be non-null; player 1 is dropped only when bossActive is false.
	 */
	public static void resetGame() {

		nextState = -1;
		introStep2 = 0;
		roundStarted = false;
		paused2 = true;
		// Nulling only the non-null slots has the same effect as clearing every slot.
		for (int w = 0; w < bullets.length; w++) {
			if (bullets[w] != null) {
				bullets[w] = null;
			}
		}
		bulletCount = 0;

		players[0].resetStats();
		if (!bossActive) {
			players[1] = null;
		}
	}	
	public static void onCountdownTick() {

		// The byte counter keeps decreasing past zero, and the check below uses <= so state 3 is
		// still requested.
		dxCounter++;
		gameOver2 = false;
		ammo2--;

		flags |= 0x02;
		if (ammo2 <= 0) {
			nextState = 3;
		}

		Sound.play(-2, 1);

	}
	///////////////////////////////////////////////////////////////////////////////
	//描画
	///////////////////////////////////////////////////////////////////////////////
	private static void drawSprites(Graphics graphics2,boolean warning) {
		// With warning set, every unit is drawn with forceDraw and effects are skipped. Units
		// whose life is 0 and that are removable are drawn once more, then their slot is nulled.
		// While isPaused, actors are clipped to the top 27+dropCount*7 rows, so the scene is
		// revealed downward as dropCount grows.
		graphics2.setClip(0, 0, 208, 204);
		if(isPaused&&screenState!=24){
			// backImage is shown only in the top 34+dropCount*7 rows, seven more rows per frame.
			gfx.setClip(0, 0, 208,34+dropCount*7);
			gfx.drawImage(backImage, 22, 7, 0);
			gfx.setClip(0, 0, 208, 204);
		}
		if (warning) {
			for (int i = 0; i < actorCount2; i++) {
				if (units[i] != null) {
					units[i].forceDraw = true;
					units[i].draw(graphics2);
					if (units[i].life == 0 && units[i].removable) {
						units[i] = null;
					}
				}
			}
		} else {
			for (int i = 0; i < actorCount2; i++) {
				if (units[i] != null) {
					units[i].draw(graphics2);
					if (units[i].life == 0 && units[i].removable) {
						units[i] = null;
					}
				}
			}
			for (int i = 0; i < actorCount; i++) {
				effects[i].draw(graphics2);
			}
		}
		if(isPaused){
			gfx.setClip(0, 0, 208,27+dropCount*7);
			graphics2.setClip(0,0,208,27+dropCount*7);
		}
		for(int k=0;k<actorCount3;k++){
			actors[k].draw(graphics2);
		}
		if(isPaused){
			for (int i = 0; i < actorCount2; i++) {
				if (units[i] != null) {
					units[i].forceDraw = true;
				}
			}
			graphics2.setClip(22, 0,162,204);
			// The panel slides down a row per frame until mapRows is passed
			sprites[57].drawAt(0,104, 27+dropCount*7, 0);	
			// dropCount stays put on screen 24; with mapRows 10 the pause ends on the frame
			// dropCount reaches 11, when the panel sits at 27+77=104.
			if(screenState!=24)dropCount++;
			if(dropCount>mapRows)isPaused = false;
		}
		graphics2.setClip(0,0,208,204);
		gfx.setClip(0,0,208,204);
	}
	private static void initMessages() {
		// confirmed starts true, which keeps addMessage from queuing indices below 54 while it
		// stays true.
		messageCount = 0;
		confirmed = true;
		// Ten rows to match the queue limit tested in addMessage; the other arrays hold one entry
		// per message index.
		gradientTable = new int[10][];
		achievements = new boolean[59];
		messageOwners = new Effect[59];
		messages = new String[59];
		// Java already defaults these elements to false and null; the loop sets the same values
		// again.
		for (int i = 0; i < 59; i++) {
			achievements[i] = false;
			messageOwners[i] = null;
			messages[i] = null;
		}	
	}
	private static boolean dismissMessage() {
		// An empty queue leaves the state unchanged and reports false; otherwise state 27 is
		// entered.
		if (messageCount <= 0) {
			return false;
		}
		setGameState(27);
		return true;
	}	
	/*
	 * Queues a message (at most 10) for the given screen rectangle, once per message index.
	 */
	public static void addMessage(int x, int y, int width, int height, int messageIndex, Effect owner) {
		// Nothing is queued outside gameMode 9 or for an index already shown.
		if (achievements[messageIndex] || gameMode != 9) {
			return;
		}
		// Indices 54 and above skip the busy, confirmed and cancelled checks.
		if (messageIndex < 54 && (busy || confirmed || cancelled)) {
			return;
		}
		// The queue holds 10 entries, the size of gradientTable.
		if (messageCount == 10) {
			return;
		}
		try {
			// Message text is resource 350 plus the index, decoded as UTF-8; a failed load is
			// ignored and leaves the slot null.
			messages[messageCount] = new String(GameCanvas.loadResource(350 + messageIndex), "UTF-8");
		} catch (Exception e) {
		}
		gradientTable[messageCount] = new int[5];
		gradientTable[messageCount][0] = x;
		gradientTable[messageCount][1] = y;
		gradientTable[messageCount][2] = width;
		gradientTable[messageCount][3] = height;
		try {
			// The first value of the layout result times the line pitch gives the height: 3 with
			// line height 12 and spacing 2 gives 42 pixels.
			short stringwidth[] = sprites[2].layoutText(messages[messageCount].getBytes("UTF-8"), 198);
			sprites[2].resetLayout();
			gradientTable[messageCount][4] = stringwidth[0] * (sprites[2].getLineHeight() + sprites[2].lineSpacing);

		} catch (Exception e) {
		}
		messageOwners[messageCount] = owner;
		// The index is marked only after its slot is filled, and the count grows last.
		achievements[messageIndex] = true;
		messageCount++;
	}	
	private static void removeOldestMessage() {
		// No fading or key handling until 866 ms have passed.
		if (elapsedMs2 < 866) {
			return;
		}
		if (fadeLevel2 < 10) {
			fadeLevel2++;
		}
		// On a confirm key the front message is dropped and the queue shifts up
		if (fadeLevel2 >= 9 && (keyMask & 0x80810) != 0) {
			gradientTable[0] = null;
			messageOwners[0] = null;
			messages[0] = null;
			// The old last slot keeps its references but lies past messageCount after the
			// decrement.
			for (int i = 0; i < messageCount - 1; i++) {
				gradientTable[i] = gradientTable[i + 1];
				messageOwners[i] = messageOwners[i + 1];
				messages[i] = messages[i + 1];
			}			
			messageCount--;
			if (messageCount == 0) {
				setGameState(14);  
			}
		}
	}	
	private void drawMessage(Graphics g) {
		// Reads slot 0 directly, so it expects at least one queued message.
		drawGameScreen(g);
		g.setClip(0, 0, 208, 204);
		drawSpeechBubble(g, gradientTable[0][1], gradientTable[0][3], messages[0], gradientTable[0][4]);
		drawFrame(g, gradientTable[0][0], gradientTable[0][1], gradientTable[0][2], gradientTable[0][3]);
		g.setClip(0, 0, 208, 204);
		if (messageOwners[0] != null) {
			messageOwners[0].drawHighlight(g);
		}
		// The bottom bar uses the same gate as the text in drawSpeechBubble: cooldown finished and
		// 866 ms passed.
		if (cooldown3 > 0 || elapsedMs2 < 866) {
			return;
		}		
		drawBottomBar(g, 3, 26);
	}	
	private static void drawFrame(Graphics g, int x, int y, int w, int h) {
		// A zero width or height draws nothing.
		if (w == 0 || h == 0) {
			return;
		}
		int l, m, n, hl;
		// Each edge is clipped to its strip outside the rectangle and filled with w/fw+1 or h/fw+1
		// tiles of frame 24, so a partial tile covers the remainder; w 50 and fw 16 give 4 tiles
		// clipped to 50 pixels. Frame 25 is then drawn at the four corners unclipped.
		int fw = sprites[7].getFrameWidth(24);
		int fh = sprites[7].getFrameHeight(24);
		int i = 0;
		g.setClip(x, y - fh, w, fh);
		l = w / fw + 1;
		for (i = 0; i < l; i++) {
			sprites[7].drawFrame(g, 24, x + i * fw, y - fh, 0);
		}
		g.setClip(x - fh, y, fh, h);
		m = h / fw + 1;
		for (i = 0; i < m; i++) {
			sprites[7].drawFrame(g, 24, x, y + i * fw, 6);
		}		
		g.setClip(x, y + h, w, fh);
		n = w / fw + 1;
		for (i = 0; i < n; i++) {
			sprites[7].drawFrame(g, 24, x + i * fw, y + h + fh, 2);
		}
		g.setClip(x + w, y, fh, h);
		hl = h / fw + 1;
		for (i = 0; i < hl; i++) {
			sprites[7].drawFrame(g, 24, x + w, y + (i + 1) * fw, 5);
		}
		g.setClip(0, 0, 208, 204);
		sprites[7].drawFrame(g, 25, x, y, 0);
		sprites[7].drawFrame(g, 25, x, y + h, 2);
		sprites[7].drawFrame(g, 25, x + w, y + h, 3);
		sprites[7].drawFrame(g, 25, x + w, y, 1);
	}	
	private static void drawSpeechBubble(Graphics g, int y, int h, String message, int estimatedWidth) {
		int y1, yd;
		// w1 is the text height plus 30; the vertical space is 184 pixels. Shift binds looser than
		// minus and plus, so yd - w1 >> 1 means (yd - w1) >> 1.
		int w1 = 30 + estimatedWidth;
		yd = 184;
		// Centre the text unless it would cover the framed area, then move it above or below
		if (y + h < (yd - w1 >> 1) - 10) {
			y1 = 102;
		} else {
			if (y > (yd + w1 >> 1) + 10) {
				y1 = 102;
			} else {
				if (y + (h >> 1) > 102) {			
					y1 = y - (w1 >> 1) - 10;
				} else {
					y1 = y + h + (w1 >> 1) + 10;
					if (y1 + (w1 >> 1) > yd + 2) {
						y1 = yd + 2 - (w1 >> 1);
					}
				}
			}
		}
		drawSlidingRows(g, 0, 0, estimatedWidth + 5, y1 - 5, false, false);
		// Text appears only once the cooldown ends and 866 ms have passed.
		if (cooldown3 <= 0 && elapsedMs2 >= 866) {
			try {
				short[] stringwidth = sprites[2].layoutText(message.getBytes("UTF-8"), 198);
				sprites[2].resetLayout();
				// A layout result above 1 draws the laid-out text; otherwise one drawText call
				// centred at x 104.
				if (stringwidth[0] > 1) {
					sprites[2].drawLayoutText(g, message.getBytes("UTF-8"), stringwidth, 104, y1 - 5, 0, -1, 3);											
				} else {
					sprites[2].drawText(message.getBytes("UTF-8"), 104, y1 - 5, 3);
				}
			} catch (Exception e) {
			}		
		}
	}
	///////////////////////////////////////////////////////////////////////////////
	//
	///////////////////////////////////////////////////////////////////////////////
	private static void initCountdown() {
		// Clears the 7 levelDone flags and sets ammo2 from gameMode; mode 9 takes bgColorIndex,
		// and modes without a case leave ammo2 unchanged.
		blinkOn = true;
		bestHeight = 1;
		bestLevel = 0;
		levelDone = new boolean[7];
		for (int i = 0; i < levelDone.length; i++) {
			levelDone[i] = false;
		}
		switch (gameMode) {
		case 0:
			ammo2 = 5;
			break;
		case 1:
			ammo2 = 10;
			break;
		case 2:
			ammo2 = 10;
			break;
		case 3:			
			ammo2 = 10;
			break;
		case 5:
			ammo2 = 10;
			break;
		case 8:
			ammo2 = 1;
			break;
		case 9:
			ammo2 = bgColorIndex;
			break;
		case 10:
			ammo2 = 5;
			break;
		default:
			break;
		}
	}

	///////////////////////////////////////////////////////////////////////////////
	////////
	///////////////////////////////////////////////////////////////////////////////

	private static void startGame() {
		// Forces gameMode 9 and recounts highestLevel when unlocked exists. With lastSound at zero
		// or above it also loads extra data and allocates five button panels. pageWidth 23 is the
		// label's resting position, and lastMenuItem is set to levelIndex so no slide plays at
		// start.
		if (backgroundImage2 == null)loadTitleAssets();
		hasNextPage = false;

		gameMode = 9;
		if (unlocked != null) {
			highestLevel = countCollected();
		}
		if (lastSound >= 0) {	
			buttonPanels = new Effect[5];
			loadData("/si", true);
			loadSprite(65, 15);
			loadAssets();				
		}
		cachedLayout=null;
		pageHeight = 250;
		errorIcon=null;
		lastAnimTime = System.currentTimeMillis();
		pageWidth = 23;
		pageCount = 0;
		lastMenuItem = levelIndex;
	}
	private static void updateGame3() {
		cacheValid=false;
		// Once frameCounter passes 1, or autoFire is off, autoFire is cleared; before that, with
		// autoFire still set, the screen is rebuilt through startGame.
		if (frameCounter > 1 || !autoFire) {
			autoFire = false;
		} else {
			if (activeMenu == mainMenu) {
				loadLevel2(8);
			}
			startGame();
		}
		// pageHeight falls by half the frame delta and is clamped at 0 further down; 250 with a 50
		// ms delta becomes 225.
		pageHeight -= frameDelta2 / 2;
		if (elapsedMs2 > 3000) {
			blinkOn = false;
		}
		//背景のアニメ部分
		if (lastSound >= 0) {
			int x0, y0;
			// random.nextInt() % n lies between -(n-1) and n-1, so x0 spans 26624 plus or minus
			// 20735.
			x0 = 26624 + random.nextInt() % 20736;
			y0 = 24320 + random.nextInt() % 20864;
			if (frameCounter % 4 == 0) {
				spawnMarker(x0, y0, randomBelow(4), -1);
			}
			if (frameCounter % 10 == 0) {
				spawnMarker(26624 + random.nextInt() % 20736, 24320 + random.nextInt() % 20864, randomBelow(4), -2);
			}
			// After 5 s on screen 26 lastSound becomes -1, ending this phase and enabling the key
			// handling below.
			if (screenState == 26 && elapsedMs2 > 5000) {
				lastSound = -1;
			}
		}
		if (lastSound == -1 && screenState == 26 && unlocked != null) {
			// bossSpawned keeps this jump to item 8 to a single time; lastSound -2 shows the
			// notice drawn by paintGame3 until a confirm key.
			if (highestLevel >= byteBuffer[0] && difficulty < byteBuffer[0] && !bossSpawned) {
				lastSound = -2;
				lastMenuItem = 8;
				levelIndex = 8;
				bossSpawned = true;
			}
			// levelA and levelB are the last threshold indices reached by difficulty and by
			// highestLevel. With byteBuffer {5,10,20}, difficulty 7 and highestLevel 12 they are 0
			// and 1, so hasNextPage turns on.
			int levelA = -1;
			int levelB = -1;
			for (int i = 0; i < byteBuffer.length; i++) {
				if (difficulty >= byteBuffer[i]) {
					levelA = i;
				}
			}			
			for (int i = 0; i < byteBuffer.length; i++) {
				if (highestLevel >= byteBuffer[i]) {
					levelB = i;
				}
			}
			if (levelA != levelB) {
				hasNextPage = true;
			}
		}
		if (buttonPanels != null) {
			updateShots();
		}
		if (pageHeight < 0) {
			pageHeight = 0;
		}
		pageDirection++;
		if (lastSound == -1) {
			if ((keyMask & 0x1008) != 0) {
				blinkOn = false;
				// Moving forward skips items 4 to 6, so 3 goes to 7, and wraps past the end to 0.
				levelIndex++;
				if (levelIndex == 4) {
					levelIndex = 7;
				} else if (levelIndex >= menuLayout.length) {
					levelIndex = 0;
				}
				lastAnimTime = System.currentTimeMillis();
				pageCount = 1;
			}
			if ((keyMask & 0x404) != 0) {
				blinkOn = false;
				// Moving back mirrors this: 7 goes to 3, and below 0 wraps to the last item.
				levelIndex--;
				if (levelIndex == 6) {
					levelIndex = 3;
				} else if (levelIndex < 0) {
					levelIndex = menuLayout.length - 1;
				}
				lastAnimTime = System.currentTimeMillis();
				pageCount = -1;
			}
			if ((keyMask & 0x810) != 0 || (keyMask & 0x80000) != 0) {
				blinkOn = false;
				if (lastSound == -2) {
					lastSound = -1;
				} else {
					// Confirm acts only on an item whose animFrames entry is above zero. Item 8
					// saves state and enters state 28. Other items resume selected when it falls
					// in this item's group of 7: levelIndex 2 with selected 16 gives level2 16,
					// while selected 5 resets timers and gives level2 14.
					if (animFrames[levelIndex] > 0) {
						if (levelIndex == 8) {
							resetState();
							pushState();
							setGameState(28);
						} else {
							gameOver = true;
							gameMode = 9;
							initCountdown();
							if (selected / 7 == levelIndex) {
								level2 = selected;
							} else {
								resetTimers();
								level2 = levelIndex * 7;
							}
							setGameState(13);
						}
					}
				}
			}
			if ((keyMask & 0x100000) != 0) {
				gameOver = true;
				applyOffsets(mainMenu, 1);
				releaseTitleAssets();
				setGameState(3);
				autoFire = true;
			}
			// Takes effect only while blinkOn3 is set.
			if (blinkOn3 && (keyMask & 0x40000) != 0) {
				applyOffsets(bufferA, 1);				
				setGameState(3);
			}
		} else if (lastSound >= 0) {
			// While lastSound is zero or above, a nonzero levelIndex follows lastSound+1; past 3
			// it jumps to 7 and sets animFrames[7] to 1.
			if (levelIndex > 0) {
				levelIndex = lastSound + 1;
			}
			if (levelIndex > 3) {
				levelIndex = 7;
				animFrames[levelIndex] = 1;
			}
		} else {
			// Covers lastSound values below -1, where only a confirm key works, returning
			// lastSound -2 to -1.
			if ((keyMask & 0x810) != 0 || (keyMask & 0x80000) != 0) {
				blinkOn = false;
				if (lastSound == -2) {
					lastSound = -1;
				}
			}
		}
	}
	///////////////////////////////////////////////////////////////////////////////
	//初期画面、メニュー画面
	///////////////////////////////////////////////////////////////////////////////	
	private static void paintGame3(Graphics g) {
		// On the first frame with autoFire, only the bottom strip with the text of resource 105 is
		// drawn.
		if (frameCounter == 0 && autoFire) {
			g.setClip(0, 0, 208, 204);
			g.setColor(backgroundColor);
			g.fillRect(0, 189, 208, 15);
			sprites[6].drawFrame(g, 14, 104, 189, 0);
			sprites[2].drawText(loadResource(105), 104, 196, 3);
			return;
		}
		applyClip(g);
		g.setClip(0, 0, 208, 210);
		g.drawImage(backgroundImage2, 0, 0, 20);
		g.setColor(858189);//背景色
		g.fillRect(0,backgroundImage2.getHeight(),208,210);

		if (screenState == 26) {
			int i, length, pageOffset;
			if (buttonPanels != null) {
				for (i = 0; i < buttonCount; i++) {
					buttonPanels[i].drawButton(g);
				}
			}
			// Items other than the current one use frame 0 when their animFrames entry is positive
			// and frame 1 when it is not; entries of zero also get the sprites[49] overlay.
			for (i = 0; i < menuLayout.length; i++) {
				if (i != menuOrder[levelIndex]) {
					if (animFrames[menuOrder[i]] > 0) {
						sprites[46].setFrame(0);
					} else {
						sprites[46].setFrame(1);
					}
					sprites[46].drawFrame(g, i, 104, 100, 0);
				}
				if (animFrames[menuOrder[i]] == 0) {
					sprites[49].drawFrame(g, i, 104, 100, 0);
				}
			}
			int timeElapsed;
			// For 500 ms after a move, the label slides toward -200 when pageCount is -1 or toward
			// 400 when it is 1. After that, a changed item restarts from the opposite side and
			// eases back to 23. Each frame adds or subtracts the elapsed time over 3, so the step
			// grows: at 560 ms it is 20 pixels.
			if ((timeElapsed = (int) (System.currentTimeMillis() - lastAnimTime)) > 500) {
				if (lastMenuItem != levelIndex) {
					if (pageCount == -1) {
						pageWidth = 400;
					} else if (pageCount == 1) {
						pageWidth = -200;
					}
				}
				lastMenuItem = levelIndex;
				if (pageWidth < 23) {
					pageWidth += (timeElapsed - 500) / 3;
					if (pageWidth > 23) {
						pageWidth = 23;
					}
				} else if (pageWidth > 23) {
					pageWidth -= (timeElapsed - 500) / 3;
					if (pageWidth < 23) {
						pageWidth = 23;
					}
				}
				if ((pageOffset = menuLayout[menuOrder[levelIndex]][1] - (timeElapsed - 500) / 2) < 0) {
					pageOffset = 0;
				}
				g.setClip(0, pageOffset, 208, 204);
				g.setClip(0, 0, 208, 204);
			} else {
				if (pageCount == -1) {
					pageWidth -= timeElapsed / 3;
					if (pageWidth < -200) {
						pageWidth = -200;
					}
				} else if (pageCount == 1) {
					pageWidth += timeElapsed / 3;
					if (pageWidth > 400) {
						pageWidth = 400;
					}
				}
			}
			// The current item blinks every 250 ms, between frames 4 and 0 when available and 2
			// and 3 when not. While lastSound is zero or above it blinks between 2 and 4 for 5 s
			// and then stays on frame 0.
			if (lastSound < 0) {
				if (animFrames[levelIndex] > 0) {
					if (elapsedMs2 % 500 < 250) {
						sprites[46].setFrame(4);
					} else {
						sprites[46].setFrame(0);
					}
				} else {
					if (elapsedMs2 % 500 < 250) {
						sprites[46].setFrame(2);
					} else {
						sprites[46].setFrame(3);
					}
				}
			} else {
				if (elapsedMs2 < 5000) {
					if (elapsedMs2 % 500 < 250) {
						sprites[46].setFrame(2);
					} else {
						sprites[46].setFrame(4);
					}
				} else {
					sprites[46].setFrame(0);
				}
			}
			sprites[46].drawFrame(g, menuOrder[levelIndex], 104, 100, 0);
			if (animFrames[levelIndex] == 0) {
				sprites[49].drawFrame(g, menuOrder[levelIndex], 104, 100, 0);
			}
			g.setColor(backgroundColor);		
			g.fillRect(0, 154, 208, 39);
			sprites[6].drawFrame(g, 14, 104, 154, 0);
			// Label x is pageWidth + 71, so 94 at rest; item 8 sits 10 pixels right and lower. The
			// extra text of resource 627 uses frame 11, and the previous frame of sprites[3] is
			// put back afterwards.
			if (timeElapsed > 500) {
				if (levelIndex != 8) {
					if (animFrames[levelIndex] > 0) {
						drawLabelRow(g, pageWidth, levelIndex, 125);
					}
				}
				if (levelIndex == 8) {
					sprites[3].drawText(loadResource(90 + levelIndex), pageWidth - 28 - 5 + 104 + 10, 176, 3);
				} else {
					sprites[3].drawText(loadResource(90 + levelIndex), pageWidth - 28 - 5 + 104, 162, 3);
				}
				if (animFrames[levelIndex] == 0) {
					length = sprites[3].frameIndex;
					sprites[3].setFrame(11);
					try {
						sprites[3].drawText(new String(loadResource(627), "UTF-8"), pageWidth - 28 - 5 + 104, 182, 3);
					} catch (Exception e) {
					}
					sprites[3].setFrame(length);
				}
				if (lastSound == -1) {
					sprites[9].drawFrame(g, 12, 17 - arrowGap, 176, 0);
					sprites[9].drawFrame(g, 11, 191 + arrowGap, 176, 0);
				}
			} else {
				// During the slide the outgoing item's label is drawn, and the arrow on the side
				// of the move uses frame 16 or 15.
				if (lastMenuItem != 8) {
					if (animFrames[lastMenuItem] > 0) {
						drawLabelRow(g, pageWidth, lastMenuItem, 125);
					}
				}
				if (lastMenuItem == 8) {
					sprites[3].drawText(loadResource(90 + lastMenuItem), pageWidth - 28 - 5 + 104 + 10, 176, 3);
				} else {
					sprites[3].drawText(loadResource(90 + lastMenuItem), pageWidth - 28 - 5 + 104, 162, 3);
				}
				if (animFrames[lastMenuItem] == 0) {
					length = sprites[3].frameIndex;
					try {
						sprites[3].setFrame(11);
						sprites[3].drawText(new String(loadResource(627), "UTF-8"), pageWidth - 28 - 5 + 104, 182, 3);
						sprites[3].setFrame(length);
					} catch (Exception e) {
					}
				}
				if (lastSound == -1) {
					if (pageCount == 1) {
						sprites[9].drawFrame(g, 16, 17, 176, 0);
					} else {
						sprites[9].drawFrame(g, 12, 17 - arrowGap, 176, 0);
					}
					if (pageCount == -1) {
						sprites[9].drawFrame(g, 15, 191, 176, 0);
					} else {
						sprites[9].drawFrame(g, 11, 191 + arrowGap, 176, 0);
					}
				}
			}
			// The icon blinks while the notice is pending or hasNextPage is set.
			if ((lastSound == -2 || hasNextPage) && elapsedMs2 % 500 < 250) {
				sprites[14].drawFrame(g, 1, 70, 48, 0);
			}
			if (lastSound == -2) {
				// During the notice elapsedMs2 is raised to at least 5000 before the text of
				// resource 632 is laid out and centred at y 102.
				if (elapsedMs2 < 5000) {
					elapsedMs2 = 5000;
				}
				g.setClip(0, 0, 208, 204);
				drawSlidingRows(g, 0, 0, 80, 102, false, false);
				try {
					sprites[2].setStyle(2);
					sprites[2].layoutText(loadResource(632), 201);
					String join=null;
					sprites[2].drawLayoutText(g, new String(loadResource(632), "UTF-8").getBytes("UTF-8"), Sprite.layoutWidths, 104, 102, 0, -1, 3);				
				} catch (Exception e) {
				}
			}

			g.setClip(0, 0, 208, 204);
			// The bar's second argument is 26 when the current group holds a saved level past its
			// first, 49 for other available items and 3 for items that are not. The notice uses 3
			// and 287, and while lastSound is zero or above only a plain strip is drawn.
			if (lastSound < 0) {	
				if (lastSound == -1) {
					if (animFrames[levelIndex] > 0) {
						if (levelIndex == selected / 7 && selected % 7 > 0) {
							drawBottomBar(g, 43, 26);
						} else {
							drawBottomBar(g, 43, 49);
						}
					} else {
						drawBottomBar(g, 43, 3);
					}
				} else {
					drawBottomBar(g, 3, 287);
				}
			} else {
				g.setColor(backgroundColor);	
				g.fillRect(0, 202-11, 208, 13);	
				sprites[6].drawFrame(g, 14, 104, 202-11, 0);
			}

		}
	}
}
