/*
 * Holds the game's shared state in static fields on a MIDP Canvas that also implements Runnable.
 * It turns device key events into bit masks and loads packed resource files. The platform key
 * callbacks OR each key's bit into heldKeys, or put a quick release into actionFlags.
 * updateKeyState runs once per frame and compares heldKeys with the previous snapshot in
 * bonusTimer2, giving newly pressed bits in keyState and newly released bits in coins3.
 * clearPendingKeys must follow a frame's use of those bits, so a deferred release lands one frame
 * late instead of being lost. loadResource keeps one pack at a time, keyed by resourceName, and
 * clearResource drops it.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field except finished is static, so code reaches the game state through the class; an
 * instance is still needed to receive the Canvas key callbacks, which write into that static
 * state.
 */
public final class GameWorld extends Canvas implements Runnable {
  public static String version = "x.x.x";
  public static int bonusTimer = 0;
  public static int elapsedTime2 = 0;
  public static int frameCounter = 0;
  public static boolean paused = false;
  public static int frameCount = 0;
  public static int currentSpeed = 0;
  public static boolean running = true;
  public static long elapsedTime = 0L;
  public static int moveCount = 0;
  public static int[] levelSizes = new int[]{18, 24, 30, 34, 38, 42};
  public static long bonusTime;
  public static int actionsLeft = 0;
  public static byte unlockCount = 0;
  public static byte[] dataBuffer;
  public static boolean[] unlockedFlags;
  public static boolean[] completedFlags;
  public static boolean[] halted;
  public static Random random = new Random();
  public static int frameCounter2;
  public static boolean isBonusMode = false;
  public static int cursorX3 = 0;
  public static int bestScore2 = 0;
  public static int phase;
  public static int combo2 = 0;
  public static int level;
  public static int lastLevel;
  /**
   * Four fixed slots; each element stays null until something assigns it.
   */
  public static Racer[] players = new Racer[4];
  public static Indicator[] sprites;
  public static int bonusLevel2 = 0;
  public static boolean gameOver2 = false;
  public static long levelEndTime;
  public static MapEntity[] actors;
  public static MapEntity[] enemies;
  /**
   * keyReleased walks actors from index 0 up to this count, so those first slots must hold objects
   * whenever the keys it checks are released.
   */
  public static int actorCount3;
  public static int enemyCount2;
  public static byte lives;
  public static byte coins;
  public static byte mode;
  public static boolean soundOn = true;
  public static long clock = 0L;
  public static long coins2 = 0L;
  public static int hitCount = 16;
  public static boolean autoFire = false;
  public static boolean active = true;
  public static long elapsedMillis = 180000L;
  public static long lastFrameTime;
  public static boolean paused2 = false;
  public static int ammo2 = 2;
  public static byte attempts = 1;
  public static byte difficulty = 0;
  public static byte facing;
  public static byte direction = 1;
  public static byte ammo;
  public static byte direction2;
  public static int ammoTimer = 0;
  public static int[][] colorTable;
  public static Image backgroundImage;
  /**
   * Snapshot of heldKeys taken by the last updateKeyState; keyReleased also reads it to tell
   * whether a frame has already seen a key as held.
   */
  public static int bonusTimer2 = 0;
  /**
   * Bits held now that were absent from the previous snapshot, i.e. keys pressed since the last
   * updateKeyState; recomputed on every call.
   */
  public static int keyState = 0;
  /**
   * Bits present in the previous snapshot that are no longer held, i.e. keys released since the
   * last updateKeyState.
   */
  public static int coins3 = 0;
  /**
   * Live set of keyToMask bits, written by the key callbacks; a bit stays set until its release is
   * processed, directly or through actionFlags.
   */
  public static int heldKeys = 0;
  /**
   * Keys released before any updateKeyState saw them held; their bits are left in heldKeys so the
   * next frame still reports the press, and clearPendingKeys removes them afterwards.
   */
  public static int actionFlags = 0;
  /**
   * Name of the pack currently loaded; null means none, which forces the next loadResource to read
   * from a stream.
   */
  public static String resourceName;
  /**
   * One offset per entry, read from the pack header; entry i spans from offsets[i] up to
   * offsets[i+1].
   */
  public static int[] resourceOffsets;
  /**
   * Comes from a 16-bit header field, so it ranges from 0 to 65535.
   */
  public static int resourceCount;
  /**
   * Entry bytes, filled only when loadResource is called with withData; indexes match
   * resourceOffsets, and the last entry and any entry with a non-positive length stay null.
   */
  public static byte[][] cachedResources;
  public static int[][] colorTable2;
  public static Image bufferImage;
  public static Graphics screenGraphics;
  public static Image backBuffer;
  public static Graphics offscreenGraphics;
  public static int cursorIndex;
  public static int bonusCount;
  public static int dirtyFlags;
  public static Image cellImage;
  public static Graphics screenGraphics2;
  public static Graphics frameGraphics;
  public static int[] pixelBuffer;
  public static int[] scaledBuffer;
  public static int animSpeed;
  public static int anchorX;
  public static int hoverX;
  public static int cursorPos;
  public static int anchorY;
  public static int dragDeltaX;
  public static int baseScroll;
  public static short[] levelData;
  public static byte[] itemCounts;
  public static byte[] saveBuffer;
  public static short[] sinTable;
  public static byte[] arcTable;
  public static boolean blocked;
  public static int cursorX;
  public static int collisionMask;
  public static int lastCollision;
  public static int lastKey;
  public static int[] collisionSlots;
  public static int[] prevSlots;
  public static int[] playerStats;
  public static int[][] extraData;
  public static int[][] savedSpriteSlots;
  public static int extraCollisionA;
  public static int[] hitIds;
  public static int[] altSlots;
  public static int extraCollisionB;
  public static int[] hitIdsB;
  public static int[] forcedSlots;
  public static int cursorIndex2;
  public static int spawnCounter;
  public static int pendingEvents;
  public static int savedEvents;
  public static boolean[] spriteActive;
  public static boolean[] savedActive;
  public static int edgeHits;
  public static int lastEdge;
  public static int boundaryFlag;
  public static boolean inSpecialZone;
  public static boolean fireHeld;
  public static boolean[] flagsTable;
  public static boolean[] pendingFlags;
  public static boolean[] movedFlags;
  public static int wallHits;
  public static int blockedCount;
  public static int colCount;
  public static int abortMask;
  public static int[] neighbourTiles;
  public static int[] chosenSlots;
  public static int[] ringTiles;
  public static int[] sampleX;
  public static int[] sampleY;
  public static byte[] cornerA;
  public static byte[] cornerB;
  public static byte[] cornerC;
  public static byte[] cornerD;
  public static int[] offsets;
  public static int[] projectionOut;
  public static long[] statTimes;
  public static int enemyCount;
  public static int coinDelta;
  public static int livesDelta;
  public static int scoreDelta;
  public static long elapsedMsDelta;
  public static int elapsedTicks;
  public static int stepsDelta;
  public static int jumpsDelta;
  public static int deadCount;
  public static int ropeDelta;
  public static int dashDelta;
  public static long bestTime;
  public static int currentMoves;
  public static int currentShots;
  public static long currentBonus;
  public static long clock2;
  public static long elapsed;
  public static long frameDelta;
  public static long lastFrame;
  public static long lastFrameTime2;
  public static boolean needsPaint;
  public static boolean pendingExit;
  public static int menuAnim;
  public static int choiceIndex;
  public static int animStep;
  public static boolean hidden;
  public static AnimatedSprite currentEntity;
  public static AnimatedSprite enemyAnim;
  public static int animPhase;
  public static int[] highScores2;
  public static boolean hasPendingAction;
  public static boolean levelStarted;
  public static boolean slotDone;
  public static boolean slotVisible;
  public static boolean blink;
  public static long slotTimeout;
  public static long lastPressTime;
  public static int hintLevel;
  public static short[][] tileMap;
  public static short[][] tileIds;
  public static short[][][] mapData;
  public static short bonusCode;
  public static short[][][] altLayers;
  public static short[][][] lowerTiles;
  public static AnimatedSprite[] effects;
  public static int effectCount;
  public static short[][] mapTiles;
  public static short[][] cellMap;
  public static byte[] tileCodes;
  public static Actor[] actors2;
  public static int actorCount2;
  public static boolean redraw;
  public static boolean blinkOn;
  public static int cameraX;
  public static int bestScore;
  public static int activeCount2;
  public static int baseSpeed;
  public static int cursorX2;
  public static int cursorY;
  public static int bonusLevel;
  public static int mapWidth;
  public static int mapHeight;
  public static int bonus;
  public static int actionCount;
  public static int[] overlayEntries;
  public static Indicator player;
  public static AnimatedSprite[] effectsB;
  public static int groupCount;
  public static int[] spawnTable2;
  public static int drawPhase;
  public static int drawStep;
  public static Image background;
  public static boolean dirty2;
  public static boolean introDone;
  public static int currentWave;
  public static AnimatedSprite[] decors;
  public static int decorCount;
  public static int effectsCTimer;
  public static AnimatedSprite[] particles;
  public static int decoCount;
  public static long lastClickTime;
  public static boolean shotAlternate;
  public static AnimatedSprite[] bullets;
  public static int confirmMode;
  public static AnimatedSprite[] items;
  public static int itemCount;
  public static int activeCount;
  public static boolean hasSave;
  public static AnimatedSprite[] actors3;
  public static int actorCount;
  public static String[] labels;
  public static int[] msgX;
  public static int[] msgY;
  public static int[] msgColor;
  public static int[] heights;
  public static int[] msgFlags;
  public static int msgHead;
  public static int menuTick;
  public static int currentPage;
  public static AnimatedSprite[] blocks;
  public static int blockCount;
  public static int[] waveQueue;
  public static int loadingProgress;
  public static int[] pairBuffer;
  public static int errorCode;
  public static boolean gridRight;
  public static boolean gridDown;
  public static int gridTicks;
  public static AnimatedSprite[][] grid;
  public static AnimatedSprite bgDecor;
  public static long nextSpawnTime;
  public static AnimatedSprite bonusSprite;
  public static AnimatedSprite lightSprite;
  public static long bonusTime2;
  public static int bonusX;
  public static int bonusDx;
  public static boolean bonusActive;
  public static int[] lootIds;
  public static int[] bonusIds;
  public static int[] gridRowTypes;
  public static int cooldownTicks;
  public static boolean reverseSteer;
  public static int[] steerStepTable;
  public static int[] soundTable;
  public static int[] steerOffsetTable;
  public static byte[] tileFlags;
  public static short[][] layerTilesA;
  public static short[][] layerTilesB;
  public static int[] groupIds;
  public static int[] groupOffsets;
  public static int[] groupSizes;
  public static byte[][] chunkData;
  public static short[][] chunkOffsets;
  public static int groupIdCount;
  public static int mapCols;
  public static int mapRows;
  public static int combo;
  public static int blinkTimer;
  public static int screenId;
  public static int blinkCount;
  public static int blinkTimer2;
  public static int lives2;
  public static int bannerTop;
  public static int bannerBottom;
  public static int pendingAction;
  public static long loadStartTime;
  public static int loadState;
  public static int buttonState1;
  public static int bonus2;
  public static int shotsFired;
  public static int buttonState2;
  public static int buttonState4;
  public static int enemyBudget;
  public static int maxEnemies;
  public static byte flag;
  public static int idleTimer;
  public static int buttonState3;
  public static int menuPhase;
  public static byte gameState;
  public static int messageCount;
  public static int[][] messageData;
  public static boolean[] achievements;
  public static AnimatedSprite[] messageBubbles;
  public static String[] messageTexts;
  public static boolean musicOn;
  public static boolean dirty;
  public static int targetScore;
  public static int scrollDir;
  public static int menuOffsetX;
  public static int menuSpeed;
  public static int lastSelected;
  public static long lastMoveTime;
  public static boolean blinkPhase;
  public static boolean bonusShown;
  public static int menuTicks;
  public static int levelIndex;
  public static boolean warnShown;
  public static int[] menuOrder;
  public static int[][] menuLayout;
  public static int fadeOffset;
  public static boolean blinkState;
  public static long lastBlinkMillis;
  public static int menuOffset;
  public boolean finished = false;
  public static boolean continueAvailable;
  public static int bestLevel2;
  public static int[] levelTable;
  public static int[][] palette;
  public static int bgColor;
  public static int delay;
  public static int exitFlag;
  public static boolean needsRedraw;
  public static int introStep;
  public static int[][] dataTable2;
  public static int[][] dataTable3;
  public static int[][] dataTable5;
  public static int[][] stageTable;
  public static int[][] dataTable7;
  public static int[][] actorTable;
  public static int[][] dataTable9;
  public static int[][] dataTable10;
  public static int[][] dataTable11;
  public static int[][] dataTable12;
  public static int[][] dataTable13;
  public static int[][] cardData;
  public static boolean introShown;
  public static final int[] cheatPatternA;
  public static final int[] cheatPatternB;
  public static byte cheatIndexA;
  public static byte cheatIndexB;
  public static boolean cheatActive;
  public static byte cheatTimerA;
  public static byte cheatTimerB;
  public static boolean bonusUnlocked;
  public static int[] intBuffer;
  public static int[] menuSecond;
  public static int[] helpScreen;
  public static int[] creditsScreen;
  public static int[] emptyRow;
  public static int[] altTargets;
  public static int[] aboutScreen;
  public static int[] settingsScreen;
  public static int[] exitScreen;
  public static int[] bonusTable;
  public static int[] levelScreen;
  public static int[] soundScreen;
  public static int[] continueScreen;
  public static int[] battleRoute;
  public static int[] loadingScreen;
  public static int[] highScoreScreen;
  public static int targetCount;
  public static int[] curTargets;
  public static int animFrames;
  public static int animIndex;
  public static int animTimer;
  public static int[] cellHeights;
  public static int cursor;
  public static int cursorLevel;
  public static int firstVisibleLine;
  public static int[] savedScreens;
  public static int[][] savedRoutes;
  public static int[] savedPositions;
  public static int columnCount;
  public static int lineCount;
  public static int hasTools;
  public static int actionDelay;
  public static boolean buyPending;
  public static int stackDepth;
  public static boolean fadeDone;
  public static boolean needsRefresh;
  public static int animTicks;
  public static boolean exiting;
  public static int footerX;
  public static boolean gameOver;
  public static int endIndex;
  public static int lastTouchX;
  public static int lastTouchY;
  private static boolean finished2;
  public static int pageIndex;
  public static int pageCount;
  public static int pageKind;
  public static int lineTotal;
  public static int textBase;
  public static int textPos;
  public static int scrollPos;
  public static int scrollOffset;
  public static int scrollStep;
  public static int scrollSpeed;
  public static String creditsText;
  public static int creditLine;
  public static int creditLines;
  public static Image backgroundImage2;
  public static Image backImage;
  public static byte helpImageIndex;
  public static byte[] pageData;
  public static boolean introPending;
  public static int menuCol;
  public static int column;
  public static int menuState;
  public static int slideOffset;
  public static int choiceIndex2;
  public static int panelOffset;
  public static int[] categories;
  public static int[] textIndexes;
  public static int[][] itemTable;
  public static int maxLevel;
  public static int pageIndex2;
  public static int selectedSlot;
  public static int affordableCount;
  public static int[] optionIndices;

  static {
    int[] codes = new int[]{56, 56, 56, 56, 58, 60};

    // Four rows of five values; each row is mirrored around its middle, so index k and index 4-k
    // hold the same value.
    colorTable = new int[][]{{3182832, 53488, 15790320, 53488, 3182832}, {9870080, 13686786, 16776960, 13686786, 9870080},
        {6767616, 11367168, 16755203, 11367168, 6767616}, {7602176, 12387075, 16711680, 12387075, 7602176}};
    // Nine pairs; the first and last pairs are equal, as are the fifth and eighth.
    colorTable2 = new int[][]{{3414901, 7416742}, {15876608, 16744474}, {3945378, 5655485}, {2713139, 6000442},
        {7542393, 10888604}, {1654334, 3114305}, {9450496, 13269760}, {7542393, 10888604}, {3414901, 7416742}};
    bufferImage = null;
    screenGraphics = null;
    backBuffer = null;
    offscreenGraphics = null;
    cursorIndex = -1;
    bonusCount = -1;
    dirtyFlags = 1;
    cellImage = null;
    dragDeltaX = 2048;
    baseScroll = 1408;
    levelData = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 0};
    saveBuffer = null;
    blocked = false;
    collisionSlots = new int[]{0, 0, 0, 0};
    prevSlots = new int[]{0, 0, 0, 0};
    extraData = (int[][]) null;
    savedSpriteSlots = (int[][]) null;
    hitIds = new int[]{0, 0, 0, 0};
    altSlots = new int[]{0, 0, 0, 0};
    hitIdsB = new int[]{0, 0, 0, 0};
    forcedSlots = new int[]{0, 0, 0, 0};
    spriteActive = new boolean[10];
    savedActive = new boolean[10];
    lastEdge = 0;
    flagsTable = null;
    pendingFlags = null;
    movedFlags = null;
    blockedCount = 0;
    neighbourTiles = new int[]{0, 0, 0, 0};
    chosenSlots = new int[]{0, 0, 0, 0};
    ringTiles = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
    sampleX = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
    sampleY = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
    // All values in these four tables lie in 0..8, which is exactly the index range of the
    // nine-element ringTiles, sampleX and sampleY arrays.
    cornerA = new byte[]{0, 1, 3, 3};
    cornerB = new byte[]{2, 1, 5, 5};
    cornerC = new byte[]{6, 7, 3, 3};
    cornerD = new byte[]{8, 5, 7, 7};
    offsets = new int[]{256, 0, 0};
    projectionOut = new int[3];
    int[][] spawnPairs = new int[][]{{1, 2}, {2, 4}, {3, 4}, {11, 8}, {5, 4}, {6, 25}, {4, 5}, {15, 5}, {10, 1},
        {12, 5}, {8, 2}, {9, 13}, {33, 10}};
    new Random();
    statTimes = new long[57];
    clock2 = 0L;
    elapsed = 0L;
    frameDelta = 0L;
    lastFrame = 0L;
    lastFrameTime2 = 0L;
    pendingExit = false;
    menuAnim = -1;
    choiceIndex = -1;
    animStep = -1;
    hidden = false;
    animPhase = 2;
    hasPendingAction = false;
    slotTimeout = 18800L;
    (new int[1])[0] = 5;
    (new int[1])[0] = 5;
    bonusCode = -1;
    redraw = true;
    bestScore = 0;
    cursorX2 = -1;
    player = null;
    effectsB = null;
    groupCount = 0;
    lastClickTime = 0L;
    shotAlternate = false;
    confirmMode = 0;
    itemCount = 0;
    activeCount = -1;
    hasSave = false;
    actorCount = 0;
    int[] colors = new int[]{16711680, 16773120, 255};
    waveQueue = null;
    loadingProgress = 0;
    pairBuffer = new int[2];
    errorCode = 0;
    grid = (AnimatedSprite[][]) null;
    bgDecor = null;
    bonusSprite = null;
    lightSprite = null;
    // Seventeen ascending ids; all four bonusIds values below also appear here.
    lootIds = new int[]{2, 3, 4, 5, 6, 9, 10, 11, 13, 16, 17, 18, 24, 28, 29, 30, 31};
    bonusIds = new int[]{10, 11, 9, 6};
    gridRowTypes = new int[]{3, 3, 2, 2, 1};
    cooldownTicks = 0;
    reverseSteer = true;
    // These three tables and gridRowTypes above each have five entries; steerOffsetTable rises by
    // 187 or 188 per step, from 375 to 1126.
    steerStepTable = new int[]{563, 563, 563, 563, 750};
    soundTable = new int[]{8, 7, 7, 6, 6};
    steerOffsetTable = new int[]{375, 563, 750, 938, 1126};
    // Two outer slots whose inner arrays stay null until assigned.
    chunkData = new byte[2][];
    chunkOffsets = new short[2][];
    pendingAction = -1;
    loadStartTime = 0L;
    loadState = 0;
    buttonState1 = 0;
    bonus2 = 0;
    shotsFired = 0;
    buttonState2 = 0;
    maxEnemies = 3;
    buttonState3 = 0;
    dirty = false;
    bonusShown = false;
    menuTicks = 0;
    int[] xOffsets = new int[]{-26, 10, 67, -26, 10, 67};
    levelIndex = 0;
    warnShown = false;
    // A permutation of 0..8 that only swaps 3 and 5; menuLayout below has nine rows, one for each
    // value.
    menuOrder = new int[]{0, 1, 2, 5, 4, 3, 6, 7, 8};
    // Row 4 holds six values while every other row holds five.
    menuLayout = new int[][]{{84, 66, 29, 0, -8}, {139, 57, 58, 0, -15}, {146, 28, 51, -3, -5}, {29, -38, 88, 0, -10},
        {29, 0, 0, 5, 0, -5}, {88, 15, 18, 0, -4}, {80, -44, 77, 0, -10}, {143, -41, 44, 0, -15},
        {29, 57, 73, 8, 10}};
    fadeOffset = -76800;
    menuOffset = -176;
    continueAvailable = false;
    levelTable = new int[]{4860111, 10175753, 2249153, -1120972799, -1122792302, 163085, -1116588543, 9119877, 82509,
        1114197};
    // Nine rows of two, the same shape as colorTable2.
    palette = new int[][]{{-3368449, -12707990}, {-540672, -6606323}, {-5855489, -12248986}, {-4654514, -13416902},
        {-3243777, -10021525}, {-13502719, -15779545}, {-328850, -9032420}, {-28241, -11665371},
        {-16718593, -10021525}};
    delay = -1;
    exitFlag = 0;
    introShown = false;
    int[] rowOffsets = new int[]{-175, -160, -145, -130, -115, -100, -85, -70, -55, -40};
    int[] rowSizes = new int[]{7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    // Each element is a mask that keyToMask returns: 262144 for code 35, 131072 for 42, 128 for
    // 49, 512 for 51, 8192 for 55 and 32768 for 57, so the sequence is a list of key bits that
    // starts and ends with 262144.
    cheatPatternA = new int[]{262144, 131072, 128, 512, 8192, 32768, 262144};
    // Same as cheatPatternA without the 131072 step, so it is six bits long.
    cheatPatternB = new int[]{262144, 512, 128, 8192, 32768, 262144};
    cheatIndexA = 0;
    cheatIndexB = 0;
    cheatActive = false;
    cheatTimerA = 0;
    cheatTimerB = 0;
    bonusUnlocked = false;
    intBuffer = new int[]{3, 617, 26, 24, 35, 502, 27, 625, 32, 36, 33, 34, 3, 49};
    menuSecond = new int[]{3, 501, 504, 505, 500, 506, 629, 48, 49};
    // These lists share a closing value of 49, preceded by 48 or 3; only the leading values differ
    // from list to list.
    helpScreen = new int[]{3, 24, 350, 3, 49};
    creditsScreen = new int[]{28, 22, 23, 3, 49};
    altTargets = new int[]{3, 40, 41, 39, 54, 48, 49};
    aboutScreen = new int[]{19, 20, 21, 48, 49};
    settingsScreen = new int[]{618, 620, 621, 48, 49};
    exitScreen = new int[]{7, 8, 9, 48, 49};
    bonusTable = new int[]{102, 103, 104, 3, 49};
    levelScreen = new int[]{16, 17, 18, 48, 49};
    soundScreen = new int[]{4, 5, 6, 48, 49};
    continueScreen = new int[]{10, 11, 12, 48, 49};
    battleRoute = new int[]{3, 38, 37, 40, 41, 32, 24, 43, 34, 48, 49};
    loadingScreen = new int[]{0, 1, 2, 3, 49};
    highScoreScreen = new int[]{13, 14, 15, 48, 49};
    // Fourteen slots, the same length as intBuffer.
    cellHeights = new int[14];
    actionDelay = 0;
    buyPending = true;
    // The three arrays share a length of eight, and stackDepth starts at -1, below every valid
    // index of them.
    savedScreens = new int[8];
    savedRoutes = new int[8][];
    savedPositions = new int[8];
    stackDepth = -1;
    needsRefresh = false;
    gameOver = false;
    finished2 = false;
    creditsText = null;
    helpImageIndex = -2;
    categories = new int[]{0, 1, 2, 3};
    // Sixteen ascending values, mostly four apart, with steps of two between 434 and 436 and
    // between 476 and 478.
    textIndexes = new int[]{422, 426, 430, 434, 436, 440, 444, 448, 452, 456, 460, 464, 468, 472, 476, 478};
    // Four rows of different lengths, matching the four entries of categories.
    itemTable = new int[][]{{0, 1, 2, 3}, {5, 6, 7, 8, 10}, {12, 13}, {14, 15}};
    maxLevel = 4;
    // Same values, in the same order, as menuSecond indexes 1 to 5.
    optionIndices = new int[]{501, 504, 505, 500, 506};
    int[] coords = new int[]{-50, -58, -15, -33, -58};

  }

  public final void keyPressed(int keyCode) {
    // Sets the key's bit on each press; an unmapped code gives 0 and changes nothing.
    heldKeys |= this.keyToMask(keyCode);
  }

  public final void keyRepeated(int keyCode) {
    // Auto-repeat only sets a bit that the press already set, so heldKeys keeps the same value and
    // updateKeyState reports no new press.
    heldKeys |= this.keyToMask(keyCode);
  }

  public final void keyReleased(int keyCode) {
    // If the last snapshot already had the bit, the frame saw the press and the bit can go now.
    // Otherwise the press and release both fell between two updates: for example, pressing and
    // releasing code 53 gives bit 2048, which goes into actionFlags and stays in heldKeys. The
    // next updateKeyState reports 2048 in keyState, clearPendingKeys then removes it, and the
    // update after that reports it in coins3.
    if ((bonusTimer2 & this.keyToMask(keyCode)) != 0) {
      heldKeys &= ~this.keyToMask(keyCode);
    } else {
      actionFlags |= this.keyToMask(keyCode);
    }

    // 2064 is 2048 plus 16, the bits keyToMask gives for codes 53 and 5 (or -5); releasing either
    // one clears halted on every actor in the counted range.
    if ((this.keyToMask(keyCode) & 2064) != 0)
      for (int slot = 0; slot < actorCount3; slot++)
        actors[slot].halted = false;
  }

  // Derives newly pressed and newly released keys since the previous frame.
  private static void updateKeyState() {
    // Example: snapshot 3 (bits 1 and 2) and held 6 (bits 2 and 4) give keyState 4 and coins3 1,
    // then the snapshot becomes 6.
    keyState = ~bonusTimer2 & heldKeys;
    coins3 = bonusTimer2 & ~heldKeys;
    // Must come last, because both edge sets are computed against the old snapshot.
    bonusTimer2 = heldKeys;
  }

  private static void clearPendingKeys() {
    // Removes deferred taps from the held set after a frame has seen them pressed; run before
    // updateKeyState, it would remove them before keyState could report them.
    heldKeys &= ~actionFlags;
    actionFlags = 0;
  }

  // Maps a device key code to the game's internal key bit.
  private static int keyToMask(int code) {
    // Negative codes are turned positive first, so -5 and 5 both map to 16.
    if (code < 0) {
      code = -code;
    }

    // Each mapped code gets its own single bit, so all held keys fit in one int. Codes 48 to 57
    // are the MIDP KEY_NUM0 to KEY_NUM9 constants, and 35 and 42 are KEY_POUND and KEY_STAR.
    // Unknown codes give 0, which leaves every OR and AND-NOT with it unchanged.
    switch (code) {
      case -14:
        return 4194304;
      case -13:
        return 2097152;
      case -10:
        return 32;
      case 1:
        return 1;
      case 2:
        return 2;
      case 3:
        return 4;
      case 4:
        return 8;
      case 5:
        return 16;
      case 6:
        return 524288;
      case 7:
        return 1048576;
      case 35:
        return 262144;
      case 42:
        return 131072;
      case 48:
        return 65536;
      case 49:
        return 128;
      case 50:
        return 256;
      case 51:
        return 512;
      case 52:
        return 1024;
      case 53:
        return 2048;
      case 54:
        return 4096;
      case 55:
        return 8192;
      case 56:
        return 16384;
      case 57:
        return 32768;
      default:
        return 0;
    }
  }

  private static void resetKeys() {
    // Clears the snapshot, both edge sets, and the live and deferred bits together; clearing
    // heldKeys but keeping the snapshot would make the next update report a false release.
    bonusTimer2 = 0;
    keyState = 0;
    coins3 = 0;
    heldKeys = 0;
    actionFlags = 0;
  }

  // Opens a packed resource: a little-endian entry count, a table of 32-bit offsets,
  // then optionally the entry data itself.
  private static boolean loadResource(String name, boolean withData) {
    // Same name, ignoring case, returns true at once without reading again, whatever withData asks
    // for.
    if (resourceName != null && name.equalsIgnoreCase(resourceName)) {
      return true;
    } else {
      // Drops the previous pack first, so only one pack's tables are held at a time.
      clearResource();
      resourceName = name;

      try {
        // System.gc is only a hint; it is called around the open so the dropped pack's memory can
        // be reclaimed before the new tables are allocated.
        System.gc();
        // Class.getResourceAsStream on String.class resolves a name without a leading slash
        // against the java.lang package. A missing resource returns null, the first read then
        // throws, and the catch returns false.
        InputStream stream = "a".getClass().getResourceAsStream(name);
        System.gc();
        // Two bytes, low byte first: bytes 3 and 0 give 3, and bytes 1 and 2 give 1 + 512 = 513.
        resourceCount = stream.read() & 255;
        resourceCount += (stream.read() & 255) << 8;
        resourceOffsets = new int[resourceCount];

        int index;
        for (index = 0; index < resourceCount; index++) {
          // Four bytes, low byte first: bytes 16, 1, 0, 0 give 16 + 256 = 272; a top byte of 128
          // or more makes the int negative.
          resourceOffsets[index] = stream.read() & 255;
          resourceOffsets[index] += (stream.read() & 255) << 8;
          resourceOffsets[index] += (stream.read() & 255) << 16;
          resourceOffsets[index] += (stream.read() & 255) << 24;
        }

        // Entry data is read straight after the offset table, one entry after another, so the file
        // must store entries in index order and back to back.
        if (withData) {
          cachedResources = new byte[resourceCount][];

          // Stops one short because the last entry has no following offset to give its length.
          // With offsets 0, 10 and 25, entries 0 and 1 get 10 and 15 bytes and entry 2 stays null;
          // a zero or negative difference reads nothing and leaves the slot null.
          for (index = 0; index < resourceCount - 1; index++) {
            int length;
            if ((length = resourceOffsets[index + 1] - resourceOffsets[index]) > 0) {
              cachedResources[index] = new byte[length];
              stream.read(cachedResources[index]);
            }
          }
        }

        stream.close();
        System.gc();
        return true;
      } catch (Exception e) {
        return false;
      }
    }
  }

  private static void clearResource() {
    // With the name null, the next loadResource reads from the stream even when given the same
    // name.
    resourceName = null;
    resourceOffsets = null;
    cachedResources = (byte[][]) null;
    resourceCount = 0;
    System.gc();
  }

}
