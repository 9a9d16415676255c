/*
 * Holds the game's whole shared state as static fields of a MIDP Canvas, sets their starting
 * values in the static initializer, and turns raw key events into bit masks that a per-frame step
 * reads. keyPressed, keyRepeated and keyReleased set bits in down or pendingRelease. VidTouche
 * then derives the newly pressed and newly released masks by comparing down with the previous
 * frame's mask. Touche0 applies releases that were deferred, so a short tap is still seen for one
 * frame. loadPack reads a resource archive of little-endian offsets and entry bytes into memory,
 * holding one archive at a time, and unloadPack drops it.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends Canvas so the platform delivers key events to the overridden callbacks; apart from
 * painting, every field is static, so all instances share the same key masks, pack and game data.
 */
public final class GameCanvas extends Canvas implements Runnable {
  public static String version = "x.x.x";
  public static int ammo = 0;
  public static int frameDelta = 0;
  public static int menuIndex = 0;
  public static boolean paused = false;
  public static int lastTargetY = 0;
  public static int currentY = 0;
  public static boolean running = true;
  public static long frameTime = 0L;
  public static int pendingOffset = 0;

  /**
   * Values are written as doubles of a base number, so the entries are 18, 24, 30, 34, 38 and 42;
   * they rise by 6 twice, then by 4.
   */
  public static int[] levelThresholds = new int[] { 9*2, 12*2, 15*2, 17*2, 19*2, 21*2 };

  public static long elapsedMillis;
  public static int gameState;
  public static byte gameMode;
  public static byte[] saveData;
  public static boolean[] unlockedLevels;
  public static boolean[] completedLevels;
  public static boolean[] seenHints;
  public static Random random;
  public static int score;
  public static boolean gameOver;
  public static int level;
  public static int stage;
  public static int lives;
  public static int bonus;
  public static int combo;
  public static int hits;
  /**
   * Sized to 4 in the static initializer, the same length as the team and player score arrays.
   */
  public static Player[] players;
  public static Actor[] actors;
  public static int actorCount;
  public static boolean levelLoaded;
  public static long levelStartTime;
  public static Shooter[] shooters;
  public static Shooter[] spareShooters;
  /**
   * keyReleased walks shooters from 0 up to this count, so it must not exceed shooters.length;
   * while it is 0, shooters may still be null.
   */
  public static int shooterCount;
  public static int spareShooterCount;
  public static byte difficulty;
  public static byte language;
  public static byte controlMode;
  public static boolean vibrationEnabled;
  public static long lastVibrationTime;
  public static long vibrationEnd;
  public static int fontHeight;
  public static boolean showFps;
  public static boolean firstRun;
  public static long timeLimit;
  public static long timeRemaining;
  public static boolean timerRunning;
  public static int speedFactor;
  public static byte soundVolume;
  public static byte musicTrack;
  public static byte currentTrack;
  public static byte musicVolume;
  public static byte selectedOption;
  public static byte optionCount;
  public static int paletteIndex;
  public static int[][] palettes;
  public static Image splashImage;
  // key bit masks: held last frame, newly pressed, newly released, currently down, released this frame
  public static int before;
  /**
   * Set by VidTouche to the bits that are down now but were not at its previous call, so each
   * press shows here for exactly one frame.
   */
  public static int middle;
  /**
   * Set by VidTouche to the bits that were down at its previous call but are not now, the mirror
   * of middle.
   */
  public static int MilieuIniTouche;
  /**
   * Bits are set by keyPressed and keyRepeated and cleared either directly by keyReleased or later
   * by Touche0.
   */
  public static int down;
  /**
   * Holds bits whose release arrived before any frame had seen the press; Touche0 removes them
   * from down and empties this mask.
   */
  public static int pendingRelease;
  /**
   * null means no pack is held; loadPack compares a new name against this one without regard to
   * case.
   */
  public static String loadedPackName;
  /**
   * Holds one offset per entry, read as written in the pack; loadPack only subtracts neighbouring
   * offsets and never seeks with them.
   */
  public static int[] packOffsets;
  public static int packEntryCount;
  /**
   * Entry i holds the bytes between offset i and offset i + 1; entries with no positive size, and
   * the last entry, stay null.
   */
  public static byte[][] packData;
  public static int[][] gradientColors;
  public static Image boardImage;
  public static Graphics boardGraphics;
  public static Image backImage;
  public static Graphics backGraphics;
  public static int cameraX;
  public static int cameraY;
  public static int zoom;
  public static int viewWidth;
  public static int viewHeight;
  public static int viewX;
  public static int viewY;
  public static int scrollSpeed;
  public static int worldWidth;
  public static int worldHeight;
  public static short[] mapHeader;
  public static byte[] mapTiles;
  public static byte[] mapFlags;
  public static short[] mapObjects;
  public static byte[] mapLayers;
  public static boolean mapLoaded;
  public static int tileCols;
  public static int tileRows;
  public static int tileWidth;
  public static int tileHeight;
  public static int[] teamScores;
  public static int[] teamKills;
  public static int[] teamColors;
  public static int[][] teamStats;
  public static int[][] teamHistory;
  public static int teamCount;
  public static int[] teamUnits;
  public static int[] teamMoney;
  public static int activeTeam;
  public static int[] teamBases;
  public static int[] teamLosses;
  public static int cursorX;
  public static int cursorY;
  public static int targetX;
  public static int targetY;
  public static boolean[] slotsUsed;
  public static boolean[] slotsLocked;
  public static int selectedSlot;
  public static int slotScroll;
  public static int slotCount;
  public static boolean menuOpen;
  public static boolean menuChanged;
  public static boolean[] visibleFlags;
  public static boolean[] activeFlags;
  public static boolean[] dirtyFlags;
  public static int menuX;
  public static int menuY;
  public static int menuWidth;
  public static int menuHeight;
  public static int[] playerScores;
  public static int[] playerKills;
  public static int[] statsCurrent;
  public static int[] statsBest;
  public static int[] statsTotal;
  public static byte[] idleFrames;
  public static byte[] walkFrames;
  public static byte[] jumpFrames;
  public static byte[] fallFrames;
  public static int[] scaleFactors;
  public static int[] scaleBuffer;
  public static long[] timers;
  public static int timerIndex;
  public static int timerCount;
  public static int timerMode;
  public static int timerValue;
  public static long lastTickTime;
  public static int tickCount;
  public static int frameCount;
  public static int fps;
  public static int fpsFrames;
  public static int updateCount;
  public static int drawCount;
  public static long fpsTime;
  public static int loadStep;
  public static int loadTotal;
  public static long pauseTime;
  public static long resumeTime;
  public static long totalPauseTime;
  public static long lastInputTime;
  public static long idleTime;
  public static long demoTime;
  public static boolean demoMode;
  public static boolean demoRunning;
  public static int selectedUnit;
  public static int hoveredUnit;
  public static int lockedUnit;
  public static boolean selectionChanged;
  public static GameObject cursorObject;
  public static GameObject selectionObject;
  public static int zoomLevel;
  public static int[] zoomSteps;
  public static boolean hintShown;
  public static boolean hintPending;
  public static boolean tutorialActive;
  public static boolean tutorialDone;
  public static boolean tutorialPaused;
  public static long tutorialDelay;
  public static long tutorialTime;
  public static int tutorialStep;
  public static short[][] pathNodes;
  public static short[][] pathLinks;
  public static short[][][] pathCache;
  public static short pathTarget;
  public static short[][][] routeTables;
  public static short[][][] routeCosts;
  public static GameObject[] waypoints;
  public static int waypointCount;
  public static short[][] spawnPoints;
  public static short[][] spawnTimes;
  public static byte[] spawnTypes;
  public static Item[] items;
  public static int itemCount;
  public static boolean itemsEnabled;
  public static boolean itemsChanged;
  public static int itemIndex;
  public static int itemScroll;
  public static int itemX;
  public static int itemY;
  public static int itemSelected;
  public static int itemTimer;
  public static int itemFlash;
  public static int itemAnim;
  public static int itemFrame;
  public static int itemDelay;
  public static int itemSpeed;
  public static int[] itemPrices;
  public static Actor focusedActor;
  public static GameObject[] effects;
  public static int effectCount;
  public static int[] effectTimes;
  public static int effectX;
  public static int effectY;
  public static Image effectImage;
  public static boolean shaking;
  public static boolean flashing;
  public static int shakeAmount;
  public static GameObject[] bullets;
  public static int bulletCount;
  public static int bulletSpeed;
  public static GameObject[] explosions;
  public static int explosionCount;
  public static long explosionTime;
  public static boolean explosionActive;
  public static GameObject[] particles;
  public static int particleCount;
  public static GameObject[] pickups;
  public static int pickupCount;
  public static int pickupSelected;
  public static boolean pickupVisible;
  public static GameObject[] markers;
  public static int markerCount;
  public static String[] messages;
  public static int[] messageX;
  public static int[] messageY;
  public static int[] messageTimes;
  public static int[] messageColors;
  public static int[] messageIds;
  public static int messageCount;
  public static int messageIndex;
  public static int messageTimer;
  public static GameObject[] decorations;
  public static int decorationCount;
  public static int[] decorationOrder;
  public static int decorationIndex;
  public static int[] scrollOffset;
  public static int scrollMode;
  public static boolean scrollLocked;
  public static boolean scrollDirty;
  public static int layerCount;
  public static GameObject[][] layers;
  public static GameObject dragObject;
  public static long dragTime;
  public static GameObject dropObject;
  public static long dropTime;
  public static int dragX;
  public static int dragY;
  public static boolean dragging;
  public static int[] allowedIds;
  public static int[] cornerIds;
  public static int[] rankLimits;
  public static int rankIndex;
  public static boolean rankingEnabled;
  public static int[] rankScores;
  public static int[] rankLevels;
  public static int[] rankBonuses;
  public static byte[] rankData;
  public static short[][] rankRows;
  public static short[][] rankColumns;
  public static int[] rankValues;
  public static int rankX;
  public static int rankY;
  public static int rankWidth;
  public static int[] highScores;
  public static int highScoreCount;
  public static int[] highScoreLevels;
  public static byte[][] soundData;
  public static short[][] soundLengths;
  public static int soundIndex;
  public static int soundChannel;
  public static int soundVolumeLevel;
  public static int soundDelay;
  public static int soundRepeat;
  public static int soundPriority;
  public static int soundTimer;
  public static int playingSound;
  public static long soundStartTime;
  public static int musicIndex;
  public static int musicPosition;
  public static int musicLoop;
  public static int musicDelay;
  public static int musicTimer;
  public static int musicTempo;
  public static int musicLength;
  public static int musicVolumeLevel;
  public static byte musicState;
  public static int lastKey;
  public static int keyCount;
  public static int keyDelay;
  public static byte keyMode;
  public static int keyRepeatDelay;
  public static int[][] keyBindings;
  public static boolean[] keyFlags;
  public static GameObject[] buttons;
  public static String[] buttonLabels;
  public static boolean buttonsVisible;
  public static boolean buttonsPressed;
  public static int buttonX;
  public static int buttonY;
  public static int buttonWidth;
  public static int buttonHeight;
  public static int buttonSpacing;
  public static long buttonTime;
  public static boolean popupOpen;
  public static boolean popupClosing;
  public static int popupIndex;
  public static int popupTimer;
  public static boolean popupAnimating;
  public static int[] slotOrder;
  public static int[][] iconOffsets;
  public static int backgroundOffset;
  public static boolean backgroundMoving;
  public static long backgroundTime;
  public static int backgroundY;
  /**
   * The only instance field; everything else here is shared through static fields.
   */
  public boolean painting = false;
  public static boolean repaintPending;
  public static int repaintCount;
  public static int[] fontColors;
  public static int[][] panelColors;
  public static int panelIndex;
  public static int panelSelected;
  public static int panelScroll;
  public static boolean panelOpen;
  public static int panelCount;
  public static int[][] iconRects;
  public static int[][] buttonRects;
  public static int[][] panelRects;
  public static int[][] menuRects;
  public static int[][] listRects;
  public static int[][] textRects;
  public static int[][] barRects;
  public static int[][] mapRects;
  public static int[][] unitRects;
  public static int[][] itemRects;
  public static int[][] effectRects;
  public static int[][] hudRects;
  public static boolean rectsScaled;
  public static final int[] shortcutKeys;
  public static final int[] menuShortcutKeys;
  public static byte leftSoftKey;
  public static byte rightSoftKey;
  public static boolean softKeysSwapped;
  public static byte leftCommand;
  public static byte rightCommand;
  public static boolean commandsChanged;
  public static int[] mainMenuItems;
  public static int[] optionsMenuItems;
  public static int[] pauseMenuItems;
  public static int[] confirmMenuItems;
  public static int menuItemCount;
  public static int menuFirstItem;
  public static int[] helpMenuItems;
  public static int[] settingsMenuItems;
  public static int[] soundMenuItems;
  public static int[] controlsMenuItems;
  public static int[] difficultyMenuItems;
  public static int[] languageMenuItems;
  public static int[] modeMenuItems;
  public static int[] levelMenuItems;
  public static int[] teamMenuItems;
  public static int[] gameMenuItems;
  public static int[] exitMenuItems;
  public static int[] recordsMenuItems;
  public static int menuSelection;
  public static int menuTop;
  public static int[] menuStack;
  public static int menuDepth;
  public static int menuItemHeight;
  public static int menuVisibleItems;
  public static int[] menuValues;
  public static int menuScroll;
  public static int menuAnim;
  public static int menuTitle;
  public static int menuTimer;
  public static boolean menuWrap;
  public static int[] historyScreens;
  public static int[][] historyMenus;
  public static int[] historySelections;
  public static int historyIndex;
  public static boolean screenChanged;
  public static boolean screenLocked;
  public static int screenId;
  public static boolean screenReady;
  public static int textX;
  public static int textY;
  public static int textWidth;
  public static int textLines;
  public static boolean textScrolling;
  private static boolean textWrapped;
  public static int textTop;
  public static int textOffset;
  public static int textSpeed;
  public static int textLineHeight;
  public static int textPage;
  public static int textPages;
  public static int textStart;
  public static int textEnd;
  public static int textColor;
  public static int textShadow;
  public static String textBuffer;
  public static int textCursor;
  public static int textLength;
  public static Image fontImage;
  public static Image logoImage;
  public static byte loadingState;
  public static byte[] fontWidths;
  public static boolean loadingDone;
  public static int loadingProgress;
  public static int loadingTotal;
  public static int loadingStep;
  public static int loadingX;
  public static int loadingY;
  public static int loadingWidth;
  public static int[] tabOrder;
  public static int[] tabIds;
  public static int[][] tabGroups;
  public static int tabCount;
  public static int tabIndex;
  public static int tabX;
  public static int tabY;
  public static int[] tabTitles;

  static {
    int[] unusedSizes = {56, 56, 56, 56, 58, 60};
    // Runs once when the class loads, before any instance exists; fields not set here keep Java's
    // defaults of 0, false or null.
    gameState = 0;
    gameMode = 0;
    random = new Random();
    gameOver = false;
    level = 0;
    stage = 0;
    bonus = 0;
    players = new Player[4];
    actorCount = 0;
    levelLoaded = false;
    vibrationEnabled = true;
    lastVibrationTime = 0L;
    vibrationEnd = 0L;
    fontHeight = 16;
    showFps = false;
    firstRun = true;
    timeLimit = 180000L;
    timerRunning = false;
    speedFactor = 2;
    soundVolume = 1;
    musicTrack = 0;
    musicVolume = 1;
    paletteIndex = 0;
    // Each palette's five colours are mirrored, with the first equal to the fifth and the second
    // equal to the fourth, so reading from either end gives the same sequence.
    palettes = new int[][]{{3182832, 53488, 15790320, 53488, 3182832}, {9870080, 13686786, 16776960, 13686786, 9870080},
        {6767616, 11367168, 16755203, 11367168, 6767616}, {7602176, 12387075, 16711680, 12387075, 7602176}};
    // All five key masks start at 0, the same state resetKeys restores.
    before = 0;
    middle = 0;
    MilieuIniTouche = 0;
    down = 0;
    pendingRelease = 0;
    // Nine two-colour pairs; rows 0 and 8 hold the same pair, as do rows 4 and 7.
    gradientColors = new int[][]{{3414901, 7416742}, {15876608, 16744474}, {3945378, 5655485}, {2713139, 6000442},
        {7542393, 10888604}, {1654334, 3114305}, {9450496, 13269760}, {7542393, 10888604}, {3414901, 7416742}};
    boardImage = null;
    boardGraphics = null;
    backImage = null;
    backGraphics = null;
    cameraX = -1;
    cameraY = -1;
    zoom = 1;
    worldWidth = 2048;
    worldHeight = 1408;
    mapHeader = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 0};
    mapFlags = null;
    mapLoaded = false;
    teamScores = new int[]{0, 0, 0, 0};
    teamKills = new int[]{0, 0, 0, 0};
    teamStats = null;
    teamHistory = null;
    teamUnits = new int[]{0, 0, 0, 0};
    teamMoney = new int[]{0, 0, 0, 0};
    teamBases = new int[]{0, 0, 0, 0};
    teamLosses = new int[]{0, 0, 0, 0};
    // Ten slots, with both flags false by default, so every slot begins unused and unlocked.
    slotsUsed = new boolean[10];
    slotsLocked = new boolean[10];
    slotScroll = 0;
    visibleFlags = null;
    activeFlags = null;
    dirtyFlags = null;
    menuY = 0;
    playerScores = new int[]{0, 0, 0, 0};
    playerKills = new int[]{0, 0, 0, 0};
    statsCurrent = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
    statsBest = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
    statsTotal = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
    idleFrames = new byte[]{0, 1, 3, 3};
    walkFrames = new byte[]{2, 1, 5, 5};
    jumpFrames = new byte[]{6, 7, 3, 3};
    fallFrames = new byte[]{8, 5, 7, 7};
    scaleFactors = new int[]{256, 0, 0};
    scaleBuffer = new int[3];
    int[][] unusedPairs = {{1, 2}, {2, 4}, {3, 4}, {11, 8}, {5, 4}, {6, 25}, {4, 5}, {15, 5}, {10, 1}, {12, 5}, {8, 2},
        {9, 13}, {33, 10}};
    new Random();
    timers = new long[57];
    resumeTime = 0L;
    totalPauseTime = 0L;
    lastInputTime = 0L;
    idleTime = 0L;
    demoTime = 0L;
    demoRunning = false;
    // The three unit fields start at -1, which can never be an array index, so nothing starts
    // selected, hovered or locked.
    selectedUnit = -1;
    hoveredUnit = -1;
    lockedUnit = -1;
    selectionChanged = false;
    zoomLevel = 2;
    hintShown = false;
    tutorialDelay = 18800L;
    (new int[1])[0] = 5;
    (new int[1])[0] = 5;
    pathTarget = -1;
    itemsEnabled = true;
    itemScroll = 0;
    itemSelected = -1;
    focusedActor = null;
    effects = null;
    effectCount = 0;
    explosionTime = 0L;
    explosionActive = false;
    particleCount = 0;
    pickupCount = 0;
    pickupSelected = -1;
    pickupVisible = false;
    markerCount = 0;
    int[] highlightColors = {16711680, 16773120, 255};
    decorationOrder = null;
    decorationIndex = 0;
    scrollOffset = new int[2];
    scrollMode = 0;
    layers = null;
    dragObject = null;
    dropObject = null;
    allowedIds = new int[]{2, 3, 4, 5, 6, 9, 10, 11, 13, 16, 17, 18, 24, 28, 29, 30, 31};
    cornerIds = new int[]{10, 11, 9, 6};
    // All five rank arrays have five entries each; rankBonuses rise by 222 per step, from 443 to
    // 1331.
    rankLimits = new int[]{3, 3, 2, 2, 1};
    rankIndex = 0;
    rankingEnabled = true;
    rankScores = new int[]{665, 665, 665, 665, 887};
    rankLevels = new int[]{8, 7, 7, 6, 6};
    rankBonuses = new int[]{443, 665, 887, 1109, 1331};
    soundData = new byte[2][];
    soundLengths = new short[2][];
    playingSound = -1;
    soundStartTime = 0L;
    musicIndex = 0;
    musicPosition = 0;
    musicLoop = 0;
    musicDelay = 0;
    musicTimer = 0;
    musicVolumeLevel = 3;
    keyCount = 0;
    buttonsPressed = false;
    popupClosing = false;
    popupIndex = 0;
    int[] unusedOffsets = {-26, 10, 67, -26, 10, 67};
    popupTimer = 0;
    popupAnimating = false;
    // A permutation of 0 to 8 that only swaps 3 and 5. Its nine entries match the nine rows of
    // panelColors, gradientColors and iconOffsets.
    slotOrder = new int[]{0, 1, 2, 5, 4, 3, 6, 7, 8};
    iconOffsets = new int[][]{{99, 66, 34, 0, -8}, {164, 57, 69, 0, -15}, {173, 28, 60, -3, -5}, {34, -38, 104, 0, -10},
        {34, 0, 0, 5, 0, -5}, {104, 15, 21, 0, -4}, {95, -44, 91, 0, -10}, {169, -41, 52, 0, -15},
        {34, 57, 86, 8, 10}};
    backgroundOffset = -76800;
    backgroundY = -208;
    repaintPending = false;
    fontColors = new int[]{4860111, 10175753, 2249153, -1120972799, -1122792302, 163085, -1116588543, 9119877, 82509,
        1114197};
    panelColors = new int[][]{{-3368449, -12707990}, {-540672, -6606323}, {-5855489, -12248986}, {-4654514, -13416902},
        {-3243777, -10021525}, {-13502719, -15779545}, {-328850, -9032420}, {-28241, -11665371},
        {-16718593, -10021525}};
    panelSelected = -1;
    panelScroll = 0;
    rectsScaled = false;
    int[] unusedPositions = {-175, -160, -145, -130, -115, -100, -85, -70, -55, -40};
    int[] unusedSteps = {7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    // Entries are masks as returned by getKeyMask, not key codes. 262144 is the bit for code 35
    // (Canvas.KEY_POUND) and 131072 the bit for 42 (KEY_STAR). 128, 512, 8192 and 32768 are the
    // bits for KEY_NUM1, KEY_NUM3, KEY_NUM7 and KEY_NUM9. The first and last entries repeat.
    shortcutKeys = new int[]{262144, 131072, 128, 512, 8192, 32768, 262144};
    // Uses the same mask space as shortcutKeys but leaves out the KEY_STAR bit; it also begins and
    // ends with the KEY_POUND bit.
    menuShortcutKeys = new int[]{262144, 512, 128, 8192, 32768, 262144};
    leftSoftKey = 0;
    rightSoftKey = 0;
    softKeysSwapped = false;
    leftCommand = 0;
    rightCommand = 0;
    commandsChanged = false;
    mainMenuItems = new int[]{3, 616, 26, 24, 35, 501, 27, 624, 32, 36, 33, 34, 3, 49};
    optionsMenuItems = new int[]{3, 500, 503, 504, 499, 505, 628, 48, 49};
    pauseMenuItems = new int[]{3, 24, 349, 3, 49};
    confirmMenuItems = new int[]{28, 22, 23, 3, 49};
    settingsMenuItems = new int[]{3, 40, 41, 39, 54, 48, 49};
    soundMenuItems = new int[]{19, 20, 21, 48, 49};
    controlsMenuItems = new int[]{617, 619, 620, 48, 49};
    difficultyMenuItems = new int[]{7, 8, 9, 48, 49};
    languageMenuItems = new int[]{102, 103, 104, 3, 49};
    modeMenuItems = new int[]{16, 17, 18, 48, 49};
    levelMenuItems = new int[]{4, 5, 6, 48, 49};
    teamMenuItems = new int[]{10, 11, 12, 48, 49};
    gameMenuItems = new int[]{3, 38, 37, 40, 41, 32, 24, 43, 34, 48, 49};
    exitMenuItems = new int[]{0, 1, 2, 3, 49};
    recordsMenuItems = new int[]{13, 14, 15, 48, 49};
    // Sized 14, the length of mainMenuItems, which is the longest of the menu lists.
    menuValues = new int[14];
    menuTimer = 0;
    menuWrap = true;
    // The three history arrays share a depth of 8; historyIndex starts at -1, one below the first
    // slot, so the history begins empty.
    historyScreens = new int[8];
    historyMenus = new int[8][];
    historySelections = new int[8];
    historyIndex = -1;
    screenLocked = false;
    textScrolling = false;
    textWrapped = false;
    textBuffer = null;
    loadingState = -2;
    tabOrder = new int[]{0, 1, 2, 3};
    tabIds = new int[]{421, 425, 429, 433, 435, 439, 443, 447, 451, 455, 459, 463, 467, 471, 475, 477};
    tabGroups = new int[][]{{0, 1, 2, 3}, {5, 6, 7, 8, 10}, {12, 13}, {14, 15}};
    tabCount = 4;
    // The same five ids, in the same order, that optionsMenuItems holds after its leading 3.
    tabTitles = new int[]{500, 503, 504, 499, 505};
    int[] unusedShifts = {-50, -58, -15, -33, -58};
  }

  /**
   * ORs the key's bit into down; an unmapped key yields mask 0 and changes nothing. The bit stays
   * set across frames until keyReleased or Touche0 clears it.
   */
  public final void keyPressed(int key) {
    down |= getKeyMask(key);
  }

  /**
   * Sets the same bit again, so a held key looks the same whether or not the device sends repeat
   * events.
   */
  public final void keyRepeated(int key) {
    down |= getKeyMask(key);
  }

  /**
   * Chooses between clearing down now and deferring the release by testing before, which is the
   * copy of down that VidTouche last took.
   */
  public final void keyReleased(int key) {
    // a key pressed and released within one frame is kept down until the frame is handled
    if ((before & getKeyMask(key)) != 0) {
      // A frame has already seen this press, so the bit can be cleared at once.
      down &= ~getKeyMask(key);
    } else {
      // Example: key code 5 (mask 16) is pressed and released between two frames. before is 0, so
      // 16 goes here. VidTouche still finds 16 in down and reports it in middle, and only the
      // following Touche0 clears it.
      pendingRelease |= getKeyMask(key);
    }
    // 0x810 is 2048 | 16, the bits for key code 53 (KEY_NUM5) and key code 5. Releasing either key
    // stops every live shooter from firing, even when the release itself is deferred.
    if ((getKeyMask(key) & 0x810) != 0) {
      for (int i = 0; i < shooterCount; i++) {
        shooters[i].firing = false;
      }
    }
  }

  /**
   * Must be called once per frame. Example: with before 16 and down 48, middle becomes 32 and
   * MilieuIniTouche 0. before then becomes 48, so a second call in the same frame would leave both
   * edge masks empty.
   */
  private static void VidTouche() {
    middle = ~before & down;
    MilieuIniTouche = before & ~down;
    before = down;
  }

  /**
   * Must run after VidTouche within a frame, or a short tap is cleared before middle can record
   * it. Because before still holds the bit, the next VidTouche reports the release in
   * MilieuIniTouche.
   */
  private static void Touche0() {
    down &= ~pendingRelease;
    pendingRelease = 0;
  }

  // maps a key code (sign ignored) to its bit in the key masks
  private static int getKeyMask(int key) {
    // Negation folds a key code and its negative onto one mask, so -53 and 53 both give 2048.
    // Integer.MIN_VALUE stays negative after negation and falls to the default.
    if (key < 0) {
      key = -key;
    }
    // Each mapped code returns its own single bit, so masks can be ORed into down and tested
    // separately. Codes 48 to 57 are Canvas.KEY_NUM0 to KEY_NUM9, 35 is KEY_POUND and 42 is
    // KEY_STAR.
    switch (key) {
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
      // Unmapped codes, including 0, give 0, so they never set, clear or defer any bit.
      default:
        return 0;
    }
  }

  /**
   * Clears all five masks together. If only down were cleared, before would stay set, and the next
   * VidTouche would report releases in MilieuIniTouche for keys no longer held.
   */
  private static void resetKeys() {
    before = 0;
    middle = 0;
    MilieuIniTouche = 0;
    down = 0;
    pendingRelease = 0;
  }

  // pack layout: little-endian entry count, one little-endian offset per entry, then the entry data
  private static boolean loadPack(String name, boolean loadData) {
    // A matching name returns true without rereading, so the earlier offsets and data are reused
    // even when loadData differs. A pack first opened with loadData false therefore still has
    // packData null.
    if (loadedPackName != null && name.equalsIgnoreCase(loadedPackName)) {
      return true;
    }
    // Drops the previous pack first, so one pack's arrays are held at a time and the gc calls can
    // reclaim them before the new arrays are allocated.
    unloadPack();
    loadedPackName = name;
    try {
      System.gc();
      // A missing resource gives a null stream. The NullPointerException on the first read then
      // lands in the catch, which returns false.
      InputStream in = "a".getClass().getResourceAsStream(name);
      System.gc();
      // The entry count is two bytes, low byte first: bytes 0x03 then 0x01 give 3 + 256 = 259
      // entries.
      packEntryCount = in.read() & 0xff;
      packEntryCount += (in.read() & 0xff) << 8;
      packOffsets = new int[packEntryCount];
      for (int i = 0; i < packEntryCount; i++) {
        // Each offset is four bytes, low byte first; bytes 0x10, 0x00, 0x00, 0x00 give 16.
        packOffsets[i] = in.read() & 0xff;
        packOffsets[i] += (in.read() & 0xff) << 8;
        packOffsets[i] += (in.read() & 0xff) << 16;
        packOffsets[i] += (in.read() & 0xff) << 24;
      }
      if (loadData) {
        packData = new byte[packEntryCount][];
        // Sizes come from consecutive offsets, so the last entry has no following offset and is
        // never loaded. With offsets {0, 10, 25}, entries 0 and 1 get 10 and 15 bytes, and entry 2
        // stays null.
        for (int i = 0; i < packEntryCount - 1; i++) {
          int size;
          if ((size = packOffsets[i + 1] - packOffsets[i]) > 0) {
            packData[i] = new byte[size];
            // The stream is read in order with no skipping, so entry data must start right after
            // the offset table, each entry directly following the one before.
            in.read(packData[i]);
          }
        }
      }
      in.close();
      System.gc();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Nulling loadedPackName makes the next loadPack read from the stream again, even for a pack of
   * the same name; the arrays are released for the gc call to reclaim.
   */
  private static void unloadPack() {
    loadedPackName = null;
    packOffsets = null;
    packData = null;
    packEntryCount = 0;
    System.gc();
  }
}
