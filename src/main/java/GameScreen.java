/*
 * Runs a brick-breaking game with a paddle, balls, falling drops and a final vehicle stage on a
 * full-screen canvas. A thread started by the constructor loops at most once per 50 ms. Each pass
 * caps deltaTime at 50, works out newly pressed keys and repaints, so paint passes the frame to
 * renderFrame; renderFrame switches on currentScreen between loaders, menus, and update plus
 * drawGame. The pass then plays any queued sound. Game objects are Object[] records of typed
 * arrays built by allocateRecord. Bricks are actors whose indices fill tileGrid, which collideBall
 * samples before damageBlock applies hits. All state is static, and progress lives in one record
 * store record.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All state is static. Measuring and drawing share drawMode and the four bound fields, and
 * drawing uses the last Graphics given to setGraphics, so calls must not overlap.
 */
/*
 * Game objects are Object[] records built by allocateRecord(long):
 *   [0] int[]     position (8.8 fixed point), velocity, flags and timers
 *   [1] boolean[] or long[] state
 *   [2] byte[]    type, animation, frame, frame tick
 *   [3] short[]   sprite index into resources
 *   [4] int[]     type specific data
 */
public final class GameScreen extends FullCanvas implements Runnable {
    // graphics
    public static Graphics graphics;
    /**
     * Kept in step with graphics by setGraphics; drawClipped draws module pixels through it with
     * drawPixels, so they land on whatever Graphics was set last.
     */
    public static DirectGraphics directGraphics;
    /**
     * Set by measureText: the widest line without its trailing base spacing, and the height of all
     * lines. stringWidth and the anchoring in drawTextUpTo read them right after measuring.
     */
    public static int textWidth;
    public static int textHeight;
    /**
     * Maps a character code above 32 to a glyph index in the font record; read from entry 12 of
     * the "/d1" pack on the splash screen.
     */
    public static byte[] charIndex;
    /**
     * Added to every glyph advance, but not to spaces, by measureText, drawTextUpTo and wrapText;
     * label setup sets it to -1 only while measuring a text that is too wide.
     */
    public static byte extraSpacing;
    /**
     * wrapText writes the line count at index 0 and then one pair per line, the index where the
     * line ends and its width in pixels, so line n's pair sits at 2n + 1 and 2n + 2.
     */
    public static short[] lineBreaks = new short[100];
    /**
     * With textEnd, limits measureText and drawTextUpTo to a range of characters; -1 stands for
     * the start or the end of the text. drawTextLines sets both for each line and puts them back
     * to -1.
     */
    public static int textStart = -1;
    public static int textEnd = -1;
    // 1 = measure, 0 = Draw
    public static int drawMode = 0;
    public static int boundsMinX;
    public static int boundsMinY;
    public static int boundsMaxX;
    public static int boundsMaxY;
    /**
     * Text of each label, indexed like labels; a label's data slot 0 holds its index here, so
     * removing a label must renumber the one moved into its place.
     */
    public static String[] messages;
    /**
     * Replaced on the first splash frame by the MIDlet-Version property; drawLabels puts it where
     * the about text has "xxx".
     */
    public static String version = "x.x.x";
    /**
     * Milliseconds taken off timeLeft by the latest update.
     */
    public static int clockStep;
    /**
     * Last speed kept by the rate-limited branch of computeSpeed, which can rise above it by only
     * one step per call.
     */
    public static int rampSpeed;
    /**
     * Speed of the linear climb that computeSpeed runs after a lost ball, returned until the climb
     * ends.
     */
    public static int climbSpeed;
    /**
     * False selects the 25-second climb in computeSpeed; a lost life with blocks left clears it,
     * and loadLevel sets it.
     */
    public static boolean speedClimbDone = true;
    /**
     * Start of the current climb or ramp interval in computeSpeed; 0 means the climb has not
     * started, and the first fire press of a round sets it.
     */
    public static long startTime;
    /**
     * Paddle widths in pixels, indexed by paddle int slot 9, which also picks the paddle frame;
     * new paddles use index 3, and drops move it within 1 to 5.
     */
    public static int[] barWidths = {16, 19, 23, 28, 34, 38};
    /**
     * Shown in the game-over text when not 0, and taken by opcodes 86 and 87; getStrSprite sets it
     * to 0 each time it builds that text.
     */
    public static long continueCost;
    public static Random random = new Random();
    /**
     * Counts updates; after 128 every free ball's x velocity gains 64 and the count restarts.
     */
    public static int nudgeFrames;
    /**
     * Seven stages make a band; 35 and beyond is the vehicle stage. saveGame stores it as one
     * byte.
     */
    public static int stage;
    /**
     * Paddle record from createPaddle; int slot 0 is its x, 1 its y, 3 its speed, 4 its width in
     * 8.8, 5 its state bits and 9 its width index.
     */
    public static Object[] player;
    /**
     * 120 sprite record slots filled by loadResource; slot 1 is the font every text call uses, and
     * a slot set to null is parsed again on the next loadResource for it.
     */
    public static Object[][] resources;
    /**
     * Seven slots; spawnBalls stops adding balls at 5.
     */
    public static Object[][] balls;
    /**
     * Balls in use occupy slots 0 to ballCount - 1; a lost ball is replaced by the last one, so
     * order is not kept.
     */
    public static int ballCount;
    /**
     * Capped at 99 by applyEvent and renderFrame, and saved as one byte.
     */
    public static byte lives;
    /**
     * Held between 0 and 9999999999999 by addMoney and subtractMoney, and saved as 8 bytes.
     */
    public static long money;
    /**
     * Screen that the intro text screen 15 moves to on a confirm key.
     */
    public static int introNextScreen = 16;
    /**
     * False after a level load or a lost ball until fire (mask 0x810) is pressed; while false the
     * clock stands and drops do not fall.
     */
    public static boolean roundStarted = false;
    /**
     * While true, drawGame redraws the HUD and soft keys every frame and blinks string 83; the
     * first round start clears it.
     */
    public static boolean awaitingFirstLaunch = true;
    /**
     * Time limit in milliseconds: 180000 is 3 minutes.
     * This is 180000 ms, or three minutes.
     * loadLevel resets it to this value.
     */
    // milliseconds left on the game clock
    public static long timeLeft = 180000L;
    /**
     * Set only when setScreen enters screen 20; the stage-clear screen measures its bonus windows
     * from it.
     */
    public static long elapsedMs;
    /**
     * Floor bar strength: drop 7 raises it to floorBarBounces, updateBalls lowers it per bounce
     * below 4, and drawGame shows the bar while it is above 0.
     */
    public static byte bounceCount;
    /**
     * Value drop 7 raises bounceCount to; loading a save and resetGame set it to 1.
     */
    public static byte floorBarBounces = 1;
    /**
     * Counts updates while bounceCount is 4; past 100 it lowers bounceCount by one and starts
     * over.
     */
    public static byte floorBarTimer;
    /**
     * Frames since the floor bar appeared; drawGame widens the bar from the centre until this
     * reaches 8.
     */
    public static int barAnimStep;
    /**
     * drawGame colours the bar with column 0 of the row picked by bounceCount.
     */
    public static int[][] floorBarColors = {{3182832, 53488, 15790320, 53488, 3182832},
            {9870080, 13686786, 16776960, 13686786, 9870080}, {6767616, 11367168, 16755203, 11367168, 6767616},
            {7602176, 12387075, 16711680, 12387075, 7602176}};
    /**
     * Key bits held at the previous frame; run compares against it to find new presses.
     */
    public static int lastHeldKeys;
    /**
     * Bits pressed since the previous frame: held now but not in lastHeldKeys.
     */
    public static int keyState;
    /**
     * Bits of keys held, set by the key handlers through keyToMask.
     */
    public static int heldKeys;
    /**
     * Keys released before any frame saw them held; run drops them from heldKeys after the frame
     * and clears this.
     */
    public static int releasedKeys;
    /**
     * Path of the pack opened by loadResources; readResource reopens it when the entries were not
     * preloaded.
     */
    public static String packName;
    /**
     * Start of each entry, counted from the end of the pack header; an entry's size is the next
     * offset minus its own, so the last offset only marks an end.
     */
    public static int[] resourceOffsets;
    public static int packEntryCount;
    /**
     * Entry bytes when the pack was preloaded; null otherwise, and readResource then reads from
     * the stream.
     */
    public static byte[][] packEntries;
    // framebuffers
    public static short[] frameBuffer;
    /**
     * paintBlock paints static blocks through it; it is set to null together with frameBuffer when
     * the game data is freed.
     */
    public static Graphics backBuffer;
    /**
     * Pixels of the play field part of frameBuffer, mapWidth * 4 per row, copied before blocks are
     * painted; renderTiles copies from it to erase a broken block.
     */
    public static short[] collisionMap;
    /**
     * Bit set of HUD and screen areas to repaint; drawHud does nothing when it is exactly 1 and
     * sets it back to 1 after painting.
     */
    public static int redrawFlags;
    /**
     * Fill colours drawHud uses behind HUD areas, picked by backgroundColorIndex.
     */
    public static int[] backgroundColors;
    public static int backgroundColorIndex;
    /**
     * Second last shown by the clock; formatTime sets bit 0x10 of redrawFlags when it changes.
     */
    public static int shownSecond;
    /**
     * One entry per band; a value above 0 makes the band selectable, and each is saved as one
     * byte.
     */
    public static short[] unlockedBands;
    public static byte[] byteBuffer;
    /**
     * Checked by playSound and again by run before a queued sound starts.
     */
    public static boolean soundEnabled;
    /**
     * playSound only records index and loops here; run starts the sound after the frame is
     * painted, outside the paint lock.
     */
    public static boolean soundPending;
    public static int soundIndex;
    public static int soundLoops;
    /**
     * Nine sounds built by loadSounds from entries 0 to 8 of "/snd".
     */
    public static Sound[] sounds;
    /**
     * 16-bit values from entry 4 of the background pack, read by loadTileData.
     */
    public static short[] spriteSizes;
    /**
     * Bytes of entry 5 of the background pack after its 4-byte header.
     */
    public static byte[] mapData;
    /**
     * OR of the tile, vehicle and wall masks from the latest probe; zero means the ball touches
     * nothing.
     */
    public static int hitMask;
    /**
     * This field, lastHitBlocks, lastWallHitMask and lastObjectHitMask copy the latest probe with
     * a non-zero hitMask, because the bisection in collideBall can end on a free probe.
     */
    public static int lastHitMask;
    /**
     * Corner bits from sampleCollision for bricks in tileGrid.
     */
    public static int tileHitMask;
    /**
     * Corner bits 8 top-left, 4 top-right, 2 bottom-left and 1 bottom-right, left for their caller
     * by sampleCollision or overlapsRect.
     */
    public static int cornerMask;
    /**
     * Actor index per corner from the latest probe, -1 where no tile was found.
     */
    public static int[] hitBlocks;
    public static int[] lastHitBlocks;
    /**
     * From wallContacts: 10 for the left border, 5 right, 12 top and 3 bottom, using the same
     * corner bits.
     */
    public static int wallHitMask;
    public static int lastWallHitMask;
    /**
     * Corner bits from vehicles that are not falling, from findVehicleHits.
     */
    public static int objectHitMask;
    public static int lastObjectHitMask;
    /**
     * Eight entries, one per vehicle slot row by row; enterStage creates them and leaveStage sets
     * them to null, so outside the vehicle stage findVehicleHits returns 0 at once.
     */
    public static boolean[] vehicleTouched;
    /**
     * Copied from vehicleTouched by probeHits on a hit and set directly for falling vehicles;
     * updateVehicles consumes and clears each entry.
     */
    public static boolean[] vehicleHit;
    /**
     * Per vehicle slot, whether the previous update already acted on a hit.
     */
    public static boolean[] vehicleHitBefore;
    /**
     * First solid actor index per corner from sampleCollision, in the order top-left, top-right,
     * bottom-left, bottom-right.
     */
    public static int[] cornerTiles;
    /**
     * Actor indices of the corners in the last contact, copied by restoreLastHit; collideBall
     * reorders, prunes and damages them.
     */
    public static int[] contactBlocks;
    /**
     * 3 by 3 samples around the ball, row by row: indices 0 to 2 top, 3 to 5 middle, 6 to 8
     * bottom.
     */
    public static int[] sampleTiles;
    public static int[] sampleCols;
    public static int[] sampleRows;
    /**
     * Each corner checks its own corner sample, the two edge samples beside it and the centre
     * sample 4, in that order.
     */
    public static byte[] topLeftSamples;
    public static byte[] topRightSamples;
    public static byte[] bottomLeftSamples;
    public static byte[] bottomRightSamples;
    /**
     * Offsets from the ball's top-left corner on each axis: 1 pixel, then the radius and the size,
     * which sampleCollision fills in per call.
     */
    public static int[] sampleOffsets;
    /**
     * Start of the current frame from run; computeSpeed and updateGameState compare against it.
     */
    public static long currentTime;
    /**
     * Milliseconds since the current screen was entered, summed from deltaTime.
     */
    public static long screenMillis;
    /**
     * Frame time in ms, between 0 and 50; movement scales per-50-ms velocities by deltaTime / 50.
     */
    public static long deltaTime;
    public static long lastFrameStart;
    /**
     * Reference time for the game clock; update charges the time since it and then moves it to
     * now.
     */
    public static long lastClockTime;
    /**
     * Set by opcode 9; run then leaves its loop, saves and destroys the MIDlet.
     */
    public static boolean exitRequested;
    /**
     * Set while the canvas is hidden; run then skips painting.
     */
    public static boolean isHidden;
    /**
     * Base tile layer, indexed [x][y], with 1-based tile codes and 0 for empty cells.
     */
    public static short[][] mapTiles;
    /**
     * Second tile layer placed column by column by advanceLoad after a kind 12 block breaks; null
     * when the level has none or once it is placed.
     */
    public static short[][] layerTiles;
    /**
     * Tile frame number plus one for each cell of the tile sheet, indexed [x][y]; drawTiles and
     * locateTile find a block's tiles in it by key.
     */
    public static short[][] tileIndexMap;
    /**
     * Actor index per map cell, indexed [x][y], or -1; collision and shots find blocks through it.
     */
    public static short[][] tileGrid;
    /**
     * One byte per tile code less one: the low nibble is the kind and the high nibble the variant,
     * matched against bounds columns 1 and 2; high nibbles 14 and 15 mark the end of a block's
     * extent.
     */
    public static byte[] tileTypes;
    /**
     * Blocks of the level in 80 slots; a null slot is free and is reused by addSprite.
     */
    public static Object[][] actors;
    /**
     * One past the highest actor slot used; loops over actors stop here.
     */
    public static int actorCount;
    /**
     * True after a level load; the next createBall takes the stage base speed instead of
     * computeSpeed and clears it.
     */
    public static boolean firstSpriteCall;
    /**
     * Divisor of computeSpeed's progress; set from the non-empty tile count when a level loads,
     * then from blockCount.
     */
    public static int maxBlockCount;
    /**
     * Actors with boolean 1 set, from countActive; a lost ball costs a life only while this is not
     * 0.
     */
    public static int activeCount;
    /**
     * Non-null actors, from countActive.
     */
    public static int blockCount;
    public static int mapWidth;
    public static int mapHeight;
    public static int extraLayerCount;
    public static int[] spawnTable;
    public static Object[] activeSprite;
    public static int loadPhase;
    public static boolean blockBroken;
    public static int loadRow;
    public static boolean mapDirty;
    public static long lastShotTime;
    public static boolean lastShotRight;
    public static Object[][] shots;
    public static int shotCount;
    public static Object[][] drops;
    public static int dropCount;
    public static int activeCount2;
    public static Object[][] labels;
    public static int labelCount;
    public static String[] queuedMessages;
    public static int queuedMessageCount;
    public static int messageDelay;
    public static int threshold;
    public static Object[][] particleSprites;
    public static int particleCount;
    public static boolean directionRight;
    public static boolean edgeHit;
    public static Object[][][] vehicles;
    public static Object[] background;
    public static long nextSpawnTime;
    public static int[] laneTypes;
    public static int vehiclePhase;
    public static byte[][] rawChunks;
    public static short[][] chunkIndexes;
    public static int screenFrames;
    public static int currentScreen;
    public static boolean gameCompleted;
    public static boolean lastStage;
    public static long lastSplashTime;
    public static byte bgType;
    public static int endState;
    public static byte timerCount;
    public static int[] stageBand;
    public static int selectedBand;
    public boolean skipIntro = false;
    public static int nextAction;
    public static int continuePending;
    public static int[][] bounds;
    public static int[][] fuelLevels;
    public static int[][] ammoCounts;
    public static int[][] dropTypes;
    public static int[][] parseFlags;
    public static int[][] tileColor;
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
    public static int menuCursor;
    // menu history
    public static int[] menuStateStack;
    public static int[][] menuStack;
    public static int[] menuSelectionStack;
    public static int menuDepth;
    public static boolean hasPanel;
    public static int rightSoftKey;
    public static int leftSoftKey;
    public static boolean dialogMode;
    // when set, the selection stops at the ends of the menu instead of wrapping
    public static boolean clampSelection;
    public static int introShownChars;
    public static int introTextY;
    public static int pageIndex;
    public static int pageCount;
    public static int pageType;
    public static String introText;
    public static int introPage;
    public static int inputLength;

    static {
        byte[] frameCounts = {1, 2, 2, 4, 4, 4, 3, 4, 4, 4, 4, 4};
        int[] frameValues = {14270, 4170, 6280, 143, 160, 73, 70, 16, 30, 14, 24, 20};
        redrawFlags = 1;
        backgroundColors = new int[]{4926886, 4926886, 4926886, 4926886};
        unlockedBands = new short[]{1, 0, 0, 0, 0, 0};
        int[] scoreThresholds = {200000, 500000, 1000000, 200000, 500000, 1000000, 10000000, 50000000};
        soundEnabled = true;
        soundPending = false;
        soundIndex = -1;
        hitBlocks = new int[]{0, 0, 0, 0};
        lastHitBlocks = new int[]{0, 0, 0, 0};
        vehicleTouched = null;
        vehicleHit = null;
        vehicleHitBefore = null;
        cornerTiles = new int[]{0, 0, 0, 0};
        contactBlocks = new int[]{0, 0, 0, 0};
        sampleTiles = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        sampleCols = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        sampleRows = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        topLeftSamples = new byte[]{0, 1, 3, 4};
        topRightSamples = new byte[]{2, 1, 5, 4};
        bottomLeftSamples = new byte[]{6, 7, 3, 4};
        bottomRightSamples = new byte[]{8, 5, 7, 4};
        sampleOffsets = new int[]{256, 0, 0};
        exitRequested = false;
        isHidden = false;
        firstSpriteCall = true;
        activeSprite = null;
        blockBroken = false;
        lastShotRight = false;
        activeCount2 = -1;
        int[] flashColors = {16711680, 16773120, 255};
        vehicles = null;
        background = null;
        laneTypes = new int[]{3, 3, 2, 2, 1};
        rawChunks = new byte[2][];
        chunkIndexes = new short[2][];
        lastStage = false;
        stageBand = new int[]{0, 1, 2, 3, 4};
        nextAction = -1;
        confirmMenu = new int[]{23, 17, 18, 4, 43};
        mainMenu = new int[]{4, 19, 131093, 22, 26, 27, 28, 4, 43};
        optionsMenu = new int[]{4, 34, 52, 42, 43};
        promptMenu = new int[]{14, 15, 16, 4, 43};
        gameOverMenu = new int[]{85, 86, 87, 4, 43};
        noticeMenu = new int[]{5, 6, 7, 4, 43};
        pauseMenu = new int[]{4, 32, 34, 35, 28, 42, 43};
        questionMenu = new int[]{8, 9, 10, 42, 43};
        menuStateStack = new int[5];
        menuStack = new int[5][];
        menuSelectionStack = new int[5];
        menuDepth = -1;
        introText = null;
    }

    // The layout packs the first int value and the sizes of the record and of its
    // int, long, boolean, byte and short arrays into one long.
    private static Object[] allocateRecord(long layout) {
        int slot = 0;
        int firstInt = (int) (layout >> 0 & 0x1fffL);
        int size;
        if ((size = (int) (layout >> 13 & 0xfffL)) <= 0) {
            return null;
        }
        Object[] record = new Object[size];
        int intCount;
        if ((intCount = (int) (layout >> 25 & 0x3ffL)) > 0) {
            record[0] = new int[intCount];
            if (firstInt >= 0) {
                ((int[]) record[0])[0] = firstInt;
            }
            slot++;
        }
        int longCount;
        if ((longCount = (int) (layout >> 35 & 0x7fL)) > 0) {
            record[slot++] = new long[longCount];
        }
        int booleanCount;
        if ((booleanCount = (int) (layout >> 42 & 0x7fL)) > 0) {
            record[slot++] = new boolean[booleanCount];
        }
        int byteCount;
        if ((byteCount = (int) (layout >> 49 & 0x7fL)) > 0) {
            record[slot++] = new byte[byteCount];
        }
        int shortCount;
        if ((shortCount = (int) (layout >> 56 & 0x7fL)) > 0) {
            record[slot] = new short[shortCount];
        }
        return record;
    }

    private static Object[] resetBall(Object[] ball) {
        ((int[]) ball[0])[9] = 0;
        ((int[]) ball[0])[12] = 0;
        ((int[]) ball[0])[15] = 0;
        ((int[]) ball[0])[23] = 1;
        ((int[]) ball[0])[24] = 1;
        ((int[]) ball[0])[25] = 1;
        ((int[]) ball[0])[26] = 1;
        return ball;
    }

    private static Object[] createEmptyBall() {
        Object[] ball;
        resetBall(ball = allocateRecord(598169591267329L));
        return ball;
    }

    private static Object[] createBall(int x, int y, int speedX, int speedY, byte type) {
        Object[] ball;
        resetBall(ball = allocateRecord(598169591267329L));
        ((byte[]) ball[3])[0] = type;
        ((int[]) ball[0])[0] = x;
        ((int[]) ball[0])[1] = y;
        ((int[]) ball[0])[7] = ((int[]) ball[0])[13] = ((int[]) ball[0])[0];
        ((int[]) ball[0])[8] = ((int[]) ball[0])[14] = ((int[]) ball[0])[1];
        ((int[]) ball[0])[6] = ((int[]) ball[0])[4];
        ((int[]) ball[0])[17] = 0;
        ((int[]) ball[0])[10] = 1000;
        ((int[]) ball[0])[19] = 0;
        ((int[]) ball[0])[2] = speedX;
        ((int[]) ball[0])[3] = speedY;
        ((int[]) ball[0])[4] = 1280;
        ((int[]) ball[0])[5] = ((int[]) ball[0])[4] / 2;
        ((boolean[]) ball[2])[5] = false;
        ((int[]) ball[0])[20] = -1;
        // The first ball starts at 1152 plus a level bonus; for example, level 50 gives 1152 + 128
        // = 1280. Later balls take computeSpeed instead.
        if (firstSpriteCall) {
            ((int[]) ball[0])[9] = 1152 + 256 * stage / 100;
            firstSpriteCall = false;
        } else {
            ((int[]) ball[0])[9] = computeSpeed();
        }
        ((boolean[]) ball[2])[1] = false;
        ((boolean[]) ball[2])[2] = false;
        ((boolean[]) ball[2])[3] = false;
        ((boolean[]) ball[2])[4] = true;
        if (((int[]) ball[0])[2] != 0 || ((int[]) ball[0])[3] != 0) {
            normalizeSpeed(ball);
        }
        if (((byte[]) ball[3])[0] == 0) {
            ball[4] = createEntity((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 52);
        }
        ((int[]) ball[0])[18] = 0;
        ((int[]) ball[0])[16] = 0;
        return ball;
    }

    private static void copyBall(Object[] ball, Object[] source) {
        ((byte[]) ball[3])[0] = ((byte[]) source[3])[0];
        ((int[]) ball[0])[0] = ((int[]) source[0])[0];
        ((int[]) ball[0])[1] = ((int[]) source[0])[1];
        ((int[]) ball[0])[7] = ((int[]) ball[0])[13] = ((int[]) ball[0])[0];
        ((int[]) ball[0])[8] = ((int[]) ball[0])[14] = ((int[]) ball[0])[1];
        ((int[]) ball[0])[6] = ((int[]) ball[0])[4];
        ((int[]) ball[0])[2] = ((int[]) source[0])[2];
        ((int[]) ball[0])[3] = ((int[]) source[0])[3];
        ((int[]) ball[0])[4] = ((int[]) source[0])[4];
        ((int[]) ball[0])[5] = ((int[]) source[0])[5];
        ((int[]) ball[0])[9] = ((int[]) source[0])[9];
        ((boolean[]) ball[2])[4] = true;
        ((int[]) ball[0])[19] = 0;
        ((int[]) ball[0])[17] = 0;
        ((int[]) ball[0])[18] = 0;
        ball[4] = createEntity((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 52);
        ((int[]) ball[0])[20] = -1;
        ((int[]) ball[0])[16] = ((int[]) source[0])[16] & ~8;
        applyFlags(ball, ((int[]) ball[0])[16]);
        if ((((int[]) ball[0])[16] & 1) != 0) {
            ((byte[]) ((Object[]) ball[4])[2])[1] = 4;
        }
    }

    // Reflects the ball off a brick according to the brick's shape and the side that was hit.
    private static void bounceOffBrick(Object[] ball, int shape, int cellWidth, int cellHeight, boolean force,
            int unusedArg) {
        if (((int[]) ball[0])[4] == 2817 && !force) {
            return;
        }
        byte side = heading(ball);
        ((int[]) ball[0])[0] -= 1792;
        ((int[]) ball[0])[1] -= 3840;
        ((int[]) ball[0])[11] = 0;
        ((int[]) ball[0])[12] = 4;
        ((int[]) ball[0])[9] += 13 + stage / 3;
        bounce: {
            switch (shape) {
                case 1:
                    if (side == 1) {
                        if ((((int[]) ball[0])[0] - ((int[]) ball[0])[5]) % cellWidth
                                >= (((int[]) ball[0])[1] - ((int[]) ball[0])[5]) % cellHeight) {
                            ((int[]) ball[0])[2] = -((int[]) ball[0])[2];
                            break bounce;
                        }
                        ((int[]) ball[0])[3] = -((int[]) ball[0])[3];
                        break bounce;
                    }
                    if (side == 2) {
                        break;
                    }
                    if (side == 4) {
                        ((int[]) ball[0])[2] = -((int[]) ball[0])[2];
                    }
                    break bounce;
                case 2:
                    if (side == 1) {
                        break;
                    }
                    if (side == 2) {
                        if ((((int[]) ball[0])[0] + ((int[]) ball[0])[5]) % cellWidth
                                >= (((int[]) ball[0])[1] - ((int[]) ball[0])[5]) % cellHeight) {
                            ((int[]) ball[0])[2] = -((int[]) ball[0])[2];
                            break bounce;
                        }
                        ((int[]) ball[0])[3] = -((int[]) ball[0])[3];
                        break bounce;
                    }
                    if (side == 8) {
                        ((int[]) ball[0])[2] = -((int[]) ball[0])[2];
                    }
                    break bounce;
                case 3:
                    if (((side == 4 ? 1 : 0) | (side == 8 ? 1 : 0)) != 0) {
                        ((int[]) ball[0])[2] = -((int[]) ball[0])[2];
                        break bounce;
                    }
                    ((int[]) ball[0])[3] = -((int[]) ball[0])[3];
                    break bounce;
                case 4:
                    if (side == 1) {
                        ((int[]) ball[0])[2] = -((int[]) ball[0])[2];
                        break bounce;
                    }
                    if (side == 4) {
                        if ((((int[]) ball[0])[0] - ((int[]) ball[0])[5]) % cellWidth
                                >= (((int[]) ball[0])[1] + ((int[]) ball[0])[5]) % cellHeight) {
                            ((int[]) ball[0])[2] = -((int[]) ball[0])[2];
                            break bounce;
                        }
                        ((int[]) ball[0])[3] = -((int[]) ball[0])[3];
                        break bounce;
                    }
                    if (side == 8) {
                        break;
                    }
                    break bounce;
                case 5:
                    if (((side == 2 ? 1 : 0) | (side == 8 ? 1 : 0)) != 0) {
                        break;
                    }
                    ((int[]) ball[0])[2] = -((int[]) ball[0])[2];
                    break bounce;
                case 6:
                    ((int[]) ball[0])[2] = -((int[]) ball[0])[2];
                    break;
                case 7:
                    ((int[]) ball[0])[2] = -((int[]) ball[0])[2];
                    break;
                case 8:
                    if (side == 2) {
                        ((int[]) ball[0])[2] = -((int[]) ball[0])[2];
                        break bounce;
                    }
                    if (side == 4) {
                        break;
                    }
                    if (side == 8) {
                        if ((((int[]) ball[0])[0] + ((int[]) ball[0])[5]) % cellWidth
                                < (((int[]) ball[0])[1] + ((int[]) ball[0])[5]) % cellHeight) {
                            break;
                        }
                        ((int[]) ball[0])[2] = -((int[]) ball[0])[2];
                    }
                    break bounce;
                case 9:
                    ((int[]) ball[0])[2] = -((int[]) ball[0])[2];
                    break;
                case 10:
                    if (((side == 1 ? 1 : 0) | (side == 4 ? 1 : 0)) != 0) {
                        break;
                    }
                    ((int[]) ball[0])[2] = -((int[]) ball[0])[2];
                    break bounce;
                case 11:
                    ((int[]) ball[0])[2] = -((int[]) ball[0])[2];
                    break;
                case 12:
                    if (((side == 1 ? 1 : 0) | (side == 2 ? 1 : 0)) != 0) {
                        ((int[]) ball[0])[2] = -((int[]) ball[0])[2];
                        break bounce;
                    }
                    ((int[]) ball[0])[3] = -((int[]) ball[0])[3];
                    break bounce;
                case 13:
                    ((int[]) ball[0])[2] = -((int[]) ball[0])[2];
                    break;
                case 14:
                    ((int[]) ball[0])[2] = -((int[]) ball[0])[2];
                    break;
                case 15:
                    ((int[]) ball[0])[2] = -((int[]) ball[0])[2];
                    break;
                default:
                    break bounce;
            }
            ((int[]) ball[0])[3] = -((int[]) ball[0])[3];
        }
        normalizeSpeed(ball);
        ((int[]) ball[0])[0] += 1792;
        ((int[]) ball[0])[1] += 3840;
    }

    private static boolean bounceOffPaddle(Object[] ball, Object[] bat, int speedX, boolean upward) {
        if (((int[]) ball[0])[3] < 0 && upward) {
            return false;
        }
        if (((int[]) ball[0])[3] > 0 && !upward) {
            return false;
        }
        ((int[]) ball[0])[3] = -((int[]) ball[0])[3];
        if (((long[]) bat[1])[1] <= 0L) {
            ((int[]) ball[0])[2] = speedX * 5 / 4;
        }
        ((int[]) ball[0])[19] = 0;
        ((int[]) ball[0])[9] += 10 + stage / 3;
        ((int[]) ball[0])[10] = 1000;
        normalizeSpeed(ball);
        return true;
    }

    private static boolean hitsPaddle(Object[] ball, Object[] bat) {
        if (((int[]) ball[0])[1] + ((int[]) ball[0])[5] < ((int[]) bat[0])[1]) {
            return false;
        }
        if (((int[]) bat[0])[1] + 2048 < ((int[]) ball[0])[1] - ((int[]) ball[0])[5]) {
            return false;
        }
        if (((int[]) ball[0])[0] - ((int[]) ball[0])[5] > ((int[]) bat[0])[0] + (((int[]) bat[0])[4] >> 1)) {
            return false;
        }
        if (((int[]) bat[0])[0] - (((int[]) bat[0])[4] >> 1) > ((int[]) ball[0])[0] + ((int[]) ball[0])[5]) {
            return false;
        }
        playSound(5, 1);
        return true;
    }

    // Scales the velocity vector to the ball's current speed, limiting too flat angles.
    private static void normalizeSpeed(Object[] ball) {
        int speed = ((int[]) ball[0])[9];
        if (((byte[]) ball[3])[0] == 0) {
            // Type-0 balls never drop below speed 1024, except on screen 18 (stage clear).
            if (((int[]) ball[0])[9] < 1024 && currentScreen != 18) {
                ((int[]) ball[0])[9] = 1024;
            }
            speed = ((int[]) ball[0])[9];
            if (((int[]) ball[0])[3] == 0) {
                ((int[]) ball[0])[3] = 1152;
            }
            if (((((int[]) ball[0])[2] << 8) / ((int[]) ball[0])[3] < 0 ? -((((int[]) ball[0])[2] << 8) / ((int[]) ball[0])[3])
                    : (((int[]) ball[0])[2] << 8) / ((int[]) ball[0])[3]) > 1024) {
                ((int[]) ball[0])[3] = (((int[]) ball[0])[3] < 0 ? -1 : 1) * 256;
                ((int[]) ball[0])[2] = (((int[]) ball[0])[2] < 0 ? -1 : 1)
                        * ((((int[]) ball[0])[3] < 0 ? -((int[]) ball[0])[3] : ((int[]) ball[0])[3]) * 1024 >> 8);
            }
        }
        int length;
        if ((length = sqrt(((int[]) ball[0])[2] * ((int[]) ball[0])[2] + ((int[]) ball[0])[3] * ((int[]) ball[0])[3])) == 0) {
            return;
        }
        if (((int[]) ball[0])[10] != 1000) {
            ((int[]) ball[0])[17] = 0;
        }
        int boosted = speed + speed * ((int[]) ball[0])[17] / 100;
        ((int[]) ball[0])[2] = boosted * ((int[]) ball[0])[2] / length;
        ((int[]) ball[0])[3] = boosted * ((int[]) ball[0])[3] / length;
    }

    private static void drawBall(Object[] ball, Graphics graphics) {
        setPosition((Object[]) ball[4], ((int[]) ball[0])[0], ((int[]) ball[0])[1]);
        drawEntity((Object[]) ball[4], graphics);
    }

    /**
     * Velocity is in units per 50 ms of frame time. For example, a vertical speed of 1280 over a
     * 40 ms deltaTime moves 1024. The product is computed as long because deltaTime is long.
     */
    private static void moveBall(Object[] ball) {
        if ((((int[]) ball[0])[16] & 8) != 0 && (((int[]) ball[0])[18] <= 0 || ((int[]) ball[0])[3] >= 0)) {
            ((int[]) ball[0])[16] &= ~8;
            ((int[]) ball[0])[17] = 0;
        }
        if (((int[]) ball[0])[4] == 1792) {
            setAnimation((Object[]) ball[4], (byte) 2);
            ((int[]) ball[0])[12] = 0;
        } else if (((int[]) ball[0])[12] == 0 && (((int[]) ball[0])[16] & 1) == 0) {
            setAnimation((Object[]) ball[4], (byte) 1);
        }
        // A ball held by the paddle follows it.
        if (((boolean[]) ball[2])[3]) {
            ((int[]) ball[0])[0] = ((int[]) player[0])[0] + ((int[]) ball[0])[2];
            ((int[]) ball[0])[1] = ((int[]) player[0])[1] - ((int[]) ball[0])[5];
            return;
        }
        // Outside screen 18, a zero component is nudged by 10 and the ball skips moving for this
        // frame, so it never travels exactly along an axis.
        if (currentScreen != 18) {
            if (((int[]) ball[0])[3] == 0) {
                ((int[]) ball[0])[3] += 10;
                return;
            }
            if (((int[]) ball[0])[2] == 0) {
                ((int[]) ball[0])[2] += 10;
                return;
            }
        }
        ((int[]) ball[0])[1] += (int) (((int[]) ball[0])[3] * deltaTime / 50L);
        ((int[]) ball[0])[0] += (int) (((int[]) ball[0])[2] * deltaTime / 50L);
    }

    private static void speedUpBall(Object[] ball) {
        ((int[]) ball[0])[12] = 4;
        ((int[]) ball[0])[9] += 10 + stage / 3;
        normalizeSpeed(ball);
    }

private static void growBall(Object[] ball) {
  if (((int[])ball[0])[4] == 1280) {
    ((int[])ball[0])[4] = 1792;
  }
  ((int[])ball[0])[5] = ((int[])ball[0])[4] >> 1;
}

// Direction bit from the signs of the velocity: 1, 2, 4 or 8.
private static byte heading(Object[] ball) {
  if (((int[])ball[0])[2] > 0) {
    if (((int[])ball[0])[3] > 0) {
      return 1;
    }
    return 4;
  }
  if (((int[])ball[0])[3] > 0) {
    return 2;
  }
  return 8;
}

private static void bounceOffPaddle(Object[] ball) {
  ((int[])ball[0])[3] = ((int[])ball[0])[9];
  bounceOffPaddle(ball, player, (((int[])ball[0])[0] - ((int[])player[0])[0]) * 2 * ((int[])ball[0])[9] / ((int[])player[0])[4], true);
  ((boolean[])ball[2])[3] = false;
  ((boolean[])ball[2])[4] = true;
}

private static void applyFlags(Object[] sprite, int animation) {
  clearAnimation(sprite);
  ((int[])sprite[0])[16] |= animation;
  if ((((int[])sprite[0])[16] & 1) != 0) {
    setAnimation((Object[])sprite[4], (byte)4);
  }
}

private static void clearAnimation(Object[] sprite) {
  ((int[])sprite[0])[16] &= ~0x77;
  setState((Object[])sprite[4], 0);
}

private static int hitStrength(Object[] ball) {
  int strength = 15;
  if (((int[])ball[0])[4] == 1792) {
    strength = 30;
  }
  if ((((int[])ball[0])[16] & 0xb) != 0) {
    strength = 1000;
  }
  return strength + strength * ((int[])ball[0])[17] / 500;
}

// Bit mask of the play field borders the ball touches.
private static int wallContacts(Object[] ball) {
  int contacts = 0;
  if (((int[])ball[0])[0] - ((int[])ball[0])[5] <= 1792) {
    contacts = 10;
  } else if (((int[])ball[0])[0] + ((int[])ball[0])[5] >= 25344) {
    contacts = 5;
  }
  if (((int[])ball[0])[1] - ((int[])ball[0])[5] <= 3840) {
    contacts |= 0xc;
  } else if (((byte[])ball[3])[0] == 1 && ((int[])ball[0])[1] + ((int[])ball[0])[5] >= 32768) {
    contacts |= 3;
  }
  return contacts;
}

private static boolean bounceOffWalls(Object[] ball, int contacts) {
  boolean bounced = false;
  if ((contacts & 0xa) == 10 && ((int[])ball[0])[2] < 0) {
    bounced = true;
    ((int[])ball[0])[2] = -((int[])ball[0])[2];
    speedUpBall(ball);
  }
  if ((contacts & 5) == 5 && ((int[])ball[0])[2] > 0) {
    bounced = true;
    ((int[])ball[0])[2] = -((int[])ball[0])[2];
    speedUpBall(ball);
  }
  if ((contacts & 0xc) == 12) {
    if (((int[])ball[0])[3] < 0) {
      bounced = true;
      ((int[])ball[0])[3] = -((int[])ball[0])[3];
      speedUpBall(ball);
    }
    ((int[])ball[0])[16] &= ~8;
    ((int[])ball[0])[17] = 0;
  }
  if ((contacts & 3) == 3 && ((int[])ball[0])[3] > 0) {
    bounced = true;
    ((int[])ball[0])[3] = -((int[])ball[0])[3];
    speedUpBall(ball);
  }
  return bounced;
}

private static Object[] createBlock(int x, int y, int width, int height, int type) {
  Object[] block = allocateRecord(589339205664770L);
  ((int[])block[0])[23] = 30;
  block[4] = new int[4];
  ((int[])block[4])[0] = -1;
  ((int[])block[4])[3] = -1;

  ((int[])block[0])[5] = x;
  ((int[])block[0])[6] = y;
  ((int[])block[0])[7] = width;
  ((int[])block[0])[8] = height;
  ((int[])block[0])[2] = 0;
  ((int[])block[0])[3] = 0;
  ((int[])block[0])[9] = 0;
  ((int[])block[0])[20] = 0;
  ((int[])block[0])[4] = type;
  ((boolean[])block[1])[0] = true;
  ((int[])block[0])[24] = 0;
  ((boolean[])block[1])[3] = false;
  ((boolean[])block[1])[2] = false;
  ((int[])block[0])[0] = -1;
  ((int[])block[0])[1] = -1;

  if (((int[])block[0])[4] >= 0) {
    ((int[])block[0])[18] = bounds[((int[])block[0])[4]][3];
    ((int[])block[0])[10] = ammoCounts[((int[])block[0])[18]][1];
    ((int[])block[4])[0] = bounds[((int[])block[0])[4]][4];
    ((int[])block[4])[1] = bounds[((int[])block[0])[4]][11];
    ((int[])block[4])[2] = bounds[((int[])block[0])[4]][12];
    ((int[])block[4])[3] = ammoCounts[((int[])block[0])[18]][3];
    block[3] = new int[4];
    ((int[])block[0])[22] = 0;
    block[9] = new Object[4][];
    block[10] = new int[4];
    block[11] = new int[4];
    block[8] = new int[((int[])block[0])[8]][((int[])block[0])[7]];
    ((boolean[])block[1])[1] = true;
    if (((int[])block[0])[18] == 8 ||
        ((int[])block[0])[18] == 12) {
      ((boolean[])block[1])[1] = false;
    }

    for (int col = 0; col < ((int[])block[0])[7]; col++)
      for (int row = 0; row < ((int[])block[0])[8]; row++) {
        // frame blocks leave their inner cells out of the net
        if (((int[])block[4])[0] == 11 &&
            (row > 0 && row < (((int[])block[0])[8] - 1)) &&
            (col > 0 && col < (((int[])block[0])[7] - 1))) {
          ((int[][])block[8])[row][col] = -2;
        } else {
          ((int[])block[0])[9]++;
          ((int[][])block[8])[row][col] = -1;
        }
      }
  }

  ((int[])block[0])[12] = 4;
  ((int[])block[0])[19] = -1;
  ((int[])block[0])[11] = -1;
  if (bounds[((int[])block[0])[4]][7] >= 0) {
    if (((int[])block[4])[0] == 20) {
      ((boolean[])block[1])[2] = true;
      if (((int[])block[0])[7] == 2) {
        block[5] = createEntity((byte)1, 0, 0, new int[]{0, 0, 1}, (short)(71 + bounds[((int[])block[0])[4]][7]));
      } else {
        block[5] = createEntity((byte)1, 0, 0, new int[]{1, 0, 1}, (short)(71 + bounds[((int[])block[0])[4]][7]));
      }
    } else {
      block[5] = createEntity((byte)1, 0, 0, new int[]{bounds[((int[])block[0])[4]][8], 0, 1}, (short)(71 + bounds[((int[])block[0])[4]][7]));
    }

    if (((int[])block[0])[20] == 0) {
      if (((boolean[])block[1])[2]) {
        setPosition((Object[])block[5],
            ((int[])block[0])[5] * 4 + ((int[])block[0])[7] * 4 / 2 + 7 << 8,
            ((int[])block[0])[6] * 4 + ((int[])block[0])[8] * 4 / 2 + 15 - 12 << 8);
      } else {
        setPosition((Object[])block[5],
            ((int[])block[0])[5] * 4 + 7 << 8,
            ((int[])block[0])[6] * 4 + 15 - 12 << 8);
      }
    }
  }

  return block;
}

private static void loadSpriteData(Object[] block) {
  ((int[])block[0])[18] = bounds[((int[])block[0])[4]][3];
  ((int[])block[0])[10] = ammoCounts[((int[])block[0])[18]][1];
  ((int[])block[4])[0] = bounds[((int[])block[0])[4]][4];
  ((int[])block[4])[1] = bounds[((int[])block[0])[4]][11];
  ((int[])block[4])[2] = bounds[((int[])block[0])[4]][12];
  ((int[])block[4])[3] = ammoCounts[((int[])block[0])[18]][3];
}

// Finds the map cell whose tile type matches the block's packed tile key.
private static void locateTile(Object[] block) {
  ((int[])block[0])[0] = -1;
  ((int[])block[0])[1] = -1;
  short[][] map = tileIndexMap;
  byte[] types = tileTypes;
  byte low = (byte)bounds[((int[])block[0])[4]][1];
  byte high = (byte)bounds[((int[])block[0])[4]][2];
  byte key = (byte)((byte)(high << 4) ^ low);
  for (int col = 0; col < map.length; col++) {
    for (int row = 0; row < map[0].length; row++) {
      if ((map[col][row] & 0xff) > 0 && (types[(map[col][row] & 0xff) - 1] & 0xff) == (key & 0xff)) {
        ((int[])block[0])[0] = col;
        ((int[])block[0])[1] = row;
      }
    }
  }
}

private static void placeBlock(Object[] block, int hitX, int hitY) {
  if (((int[])block[4])[3] == 0) {
    Object[] piece = null;
    int shape = -1;
    if (((int[])block[0])[10] <= 0 ||
        ((int[])block[0])[10] > ((int[])block[0])[23]) {
      return;
    }
    ((int[])block[0])[23] -= 10;

    if (((int[])block[0])[7] == 1 &&
        ((int[])block[0])[8] == 1) {
      return;
    }

    // quarter of the block that was hit
    int corner = 0;
    if (hitX > ((int[])block[0])[5] * 4 + (((int[])block[0])[7] * 4 >> 1)) {
      corner = 1;
    }

    if (hitY > ((int[])block[0])[6] * 4 + (((int[])block[0])[8] * 4 >> 1)) {
      corner += 2;
    }

    int col = ((int[])block[0])[7] - 1;
    int row = ((int[])block[0])[8] - 1;
    int stepX = -1;
    int stepY = -1;
    int offsetX = ((int[])block[0])[7] * 4;
    int offsetY = ((int[])block[0])[8] * 4;
    switch (corner) {
      case 0: {
                col = 0; row = 0;
                stepX = 1; stepY = 1;
                offsetX = 0; offsetY = 0;
                break;
              }

      case 1: {
                col = ((int[])block[0])[7] - 1; row = 0;
                stepX = -1; stepY = 1;
                offsetX = ((int[])block[0])[7] * 4; offsetY = 0;
                break;
              }

      case 2: {
                col = 0; row = ((int[])block[0])[8] - 1;
                stepX = 1; stepY = -1;
                offsetX = 0; offsetY = ((int[])block[0])[8] * 4;
                break;
              }
      default: {
                 break;
               }
    }

    if (((int[][])block[8])[row][col] == -1) {
      if (((int[])block[0])[7] > 1 && ((int[][])block[8])[row][col + stepX] == -1) {
        shape = 12;
        ((int[][])block[8])[row][col] = ((int[])block[0])[22];
        ((int[][])block[8])[row][col + stepX] = ((int[])block[0])[22];
        int nextRow = row + stepY;
        if (((int[])block[0])[8] > 1 && ((int[][])block[8])[nextRow][col] == -1 && ((int[][])block[8])[nextRow][col + stepX] == -1) {
          shape = 0;
          ((int[][])block[8])[nextRow][col] = ((int[])block[0])[22];
          ((int[][])block[8])[nextRow][col + stepX] = ((int[])block[0])[22];
        }
      } else if (((int[])block[0])[8] > 1 && ((int[][])block[8])[row + stepY][col] == -1) {
        shape = 24;
        ((int[][])block[8])[row][col] = ((int[])block[0])[22];
        ((int[][])block[8])[row + stepY][col] = ((int[])block[0])[22];
      }
    } else {
      piece = ((Object[][])block[9])[((int[][])block[8])[row][col]];
    }

    if (shape >= 0) {
      ((Object[][])block[9])[((int[])block[0])[22]] = createEntity((byte)1, 0, 0, new int[]{0, 0, 1}, (short)68);
      setAnimation(((Object[][])block[9])[((int[])block[0])[22]], (byte)(shape + corner * 3));

      ((int[])block[10])[((int[])block[0])[22]] = offsetX;
      ((int[])block[11])[((int[])block[0])[22]] = offsetY;

      ((int[])block[0])[22]++;
    } else {
      piece = ((Object[][])block[9])[randomInt(((int[])block[0])[22])];
    }

    if (piece != null) {
      setAnimation(piece, (byte)(((byte[])piece[2])[1] + 1));
    }
  }
}

private static void breakBlock(Object[] block) {
  playSound(6, 1);
  int centerX = 1792 + (((int[])block[0])[5] + (((int[])block[0])[7] >> 1)) * 1024;
  int centerY = 3840 + (((int[])block[0])[6] + (((int[])block[0])[8] >> 1)) * 1024;
  if (((int[])block[0])[20] > 0) {
    centerX += fuelLevels[((int[])block[0])[20] - 1][13];
    centerY += fuelLevels[((int[])block[0])[20] - 1][14];
  }
  if ((((int[])block[0])[7] & 1) != 0) {
    centerX += 512;
  }

  activateNeighbours(((int[])block[0])[11], tileGrid);

  if (((int[])block[0])[24] > 2) {
    if (((int[])block[0])[24] > 10) {
      queueMessage(new String(readString(59)) +
          ((int[])block[0])[24], 0, 1);
    } else {
      queueMessage(new String(readString(59)) +
          ((int[])block[0])[24], 0, 5);
    }
  }

  if (block[5] != null) {
    block[5] = null;
  }

  if (((int[])block[3])[0] > 0) {
    spawnItem(((int[])block[3])[0], centerX, centerY + 1024, 0, 0);
  }

  ((int[])block[3])[0] = 0;
}

private static void clearTiles(Object[] block) {
  short[][] grid = tileGrid;
  for (int col = 0; col < grid.length; col++) {
    for (int row = 0; row < grid[0].length; row++) {
      if (grid[col][row] == ((int[])block[0])[11]) {
        grid[col][row] = -1;
      }
    }
  }
}

private static void paintBlock(Object[] block, Graphics g) {
  if (((int[])block[0])[19] == 0) {
    renderTiles(block, g);
    if (((int[])block[0])[20] > 0) {
      ((boolean[])block[1])[0] = false;
    }

    clearTiles(block);
    return;
  }

  if (((boolean[])block[1])[0]) {
    if (((int[])block[0])[18] == 12 ||
        ((int[])block[0])[20] != 0) {
      paintAt(block, g, ((int[])block[0])[5] * 4 + 7, ((int[])block[0])[6] * 4 + 15 - 12);
    } else {
      paintAt(block, backBuffer, ((int[])block[0])[5] * 4 + 7, ((int[])block[0])[6] * 4 + 15 - 12);
      if (((int[])block[4])[0] == 20 && frameBuffer != null) {
        copyPixels(resources[79], frameBuffer, 0,
            (((int[])((Object[])block[5])[0])[0] >> 8) - 2,
            ((int[])block[0])[6] * 4 + 15 - 12,
            106, 103);
      }
    }
  }

  if (((int[])block[0])[20] == 0) {
    ((boolean[])block[1])[0] = false;
  }

  setGraphics(g);

  if (block[7] != null) {
    drawEntity((Object[])block[7], g);
  }
}

private static void paintAt(Object[] block, Graphics g, int x, int y) {
  activeSprite = resources[60];
  int flash = 0;
  if (((int[])block[0])[20] != 0) {
    x += fuelLevels[((int[])block[0])[20] - 1][13] >> 8;
    y += fuelLevels[((int[])block[0])[20] - 1][14] >> 8;
  }

  if (((int[])block[0])[19] == 0) {
    flash = 255;
  }

  if (flash > 0) {
    g.setColor(16777215);
    g.setClip(x, y, ((int[])block[0])[7] * 4, ((int[])block[0])[8] * 4);
    g.fillRect(x, y, ((int[])block[0])[7] * 4, ((int[])block[0])[8] * 4);
    return;
  }

  drawTiles(g, bounds[((int[])block[0])[4]][1], bounds[((int[])block[0])[4]][2], x, y, ((int[])block[0])[7], ((int[])block[0])[8], ((int[])block[0])[0], ((int[])block[0])[1]);
}

// Restores the background pixels under the block's free cells.
private static void renderTiles(Object[] block, Graphics g) {
  for (int col = 0; col < ((int[])block[0])[7]; col++) {
    for (int row = 0; row < ((int[])block[0])[8]; row++) {
      if (tileGrid[((int[])block[0])[5] + col][((int[])block[0])[6] + row] == ((int[])block[0])[11] ||
          tileGrid[((int[])block[0])[5] + col][((int[])block[0])[6] + row] == -1) {
        int srcX = ((int[])block[0])[5] * 4;
        int srcY = ((int[])block[0])[6] * 4;
        int dstX = 7 + srcX;
        int dstY = 3 + srcY;

        int stride = mapWidth * 4;
        for (int px = col * 4; px < col * 4 + 4; px++) {
          for (int py = row * 4; py < row * 4 + 4; py++) {
            frameBuffer[dstX + px + (dstY + py) * 106] = collisionMap[px + srcX + (py + srcY) * stride];
          }
        }

        if (g != null) {
          paintAt(block, g, ((int[])block[0])[5] * 4 + 7, ((int[])block[0])[6] * 4 + 15);
        }
      }
    }
  }
}

private static void tickTimer(Object[] block) {
  if (((int[])block[0])[18] == 12) {
    return;
  }

  // A [19] of -1, as set in createBlock, never counts down, so such a block never triggers. Once
  // at 0 it stays 0, and breakBlock runs on every tick.
  if (((int[])block[0])[19] > 0) {
    ((int[])block[0])[19]--;
  }

  if (((int[])block[0])[19] == 0) {
    breakBlock(block);
  }
}

private static boolean isBlocking(Object[] block) {
  if (((int[])block[0])[18] != 8 &&
      ((int[])block[0])[18] != 12) {
    switch (((int[])block[4])[0]) {
        case 16:
        case 17:
        case 18:
          return true;
        default:
          return false;
    }
  }
  return true;
}

private static void stampTiles(Object[] block, short[][] grid) {
  if (grid == null) {
    return;
  }
  for (int col = 0; col < ((int[])block[0])[7]; col++) {
    for (int row = 0; row < ((int[])block[0])[8]; row++) {
      if (((int[])block[0])[5] + col >= grid.length ||
          ((int[])block[0])[6] + row >= grid[0].length)
        continue;
      if (((int[])block[4])[0] == 11) {
        if (col != 0 &&
            col != ((int[])block[0])[7] - 1 &&
            row != 0 &&
            row != ((int[])block[0])[8] - 1) {
          continue;
        }
      }
      grid[((int[])block[0])[5] + col][((int[])block[0])[6] + row] = (short)((int[])block[0])[11];
    }
  }
}

private static void tryTransform(Object[] block) {
  if (((int[])block[0])[10] <= 15 && (((int[])block[0])[18] == 2 ||
        ((int[])block[0])[18] == 3)) {
  if (((int[])block[0])[10] > 10) {
    ((int[])block[0])[10] = 10;
  }
  int previousType = ((int[])block[0])[4];

  ((int[])block[0])[4] = findTileEntry(3, bounds[((int[])block[0])[4]][2]);
  if (((int[])block[0])[4] < 0) {
    ((int[])block[0])[4] = previousType;
  } else {
    loadSpriteData(block);
    locateTile(block);
  }

  ((boolean[])block[1])[0] = true;
  }
}

	
    private static void parseSprite(Object[] data, byte[] buffer, int offset) {
        int cursor = offset + 1; // skip first byte
        int count;
        int i;
        // Read frame count, then frame widths and heights as 16-bit little-endian values
        ((int[]) data[0])[1] = (buffer[cursor++] & 0xFF) | ((buffer[cursor++] & 0xFF) << 8);
        if (((int[]) data[0])[1] > 0) {
            data[6] = new short[((int[]) data[0])[1]];
            data[7] = new short[((int[]) data[0])[1]];
            for (i = 0; i < ((int[]) data[0])[1]; i++) {
                int frameWidth = (buffer[cursor++] & 0xFF) | ((buffer[cursor++] & 0xFF) << 8);
                ((short[]) data[6])[i] = (short) frameWidth;
            }
            for (i = 0; i < ((int[]) data[0])[1]; i++) {
                int frameHeight = (buffer[cursor++] & 0xFF) | ((buffer[cursor++] & 0xFF) << 8);
                ((short[]) data[7])[i] = (short) frameHeight;
            }
        }
        // Read part data
        count = (buffer[cursor++] & 0xFF) | ((buffer[cursor++] & 0xFF) << 8);
        if (count > 0) {
            data[13] = new byte[count]; // frame index
            data[14] = new byte[count]; // x
            data[15] = new byte[count]; // y
            data[17] = new byte[count]; // flags
            System.arraycopy(buffer, cursor, (byte[]) data[13], 0, count);
            cursor += count;
            System.arraycopy(buffer, cursor, (byte[]) data[14], 0, count);
            cursor += count;
            System.arraycopy(buffer, cursor, (byte[]) data[15], 0, count);
            cursor += count;
            System.arraycopy(buffer, cursor, (byte[]) data[17], 0, count);
            cursor += count;
        }
        // Read part counts per frame and build their start offsets
        count = (buffer[cursor++] & 0xFF) | ((buffer[cursor++] & 0xFF) << 8);
        if (count > 0) {
            data[9] = new byte[count]; 
            data[10] = new short[count];
            System.arraycopy(buffer, cursor, (byte[]) data[9], 0, count);
            cursor += count;
            short currentOffset;
            int index;
            currentOffset = 0;
            for (index = 0; index < count; index++) {
                ((short[]) data[10])[index] = currentOffset;
                currentOffset += ((byte[]) data[9])[index] & 0xFF;
            }
        }
        // Read glyph placement data
        count = (buffer[cursor++] & 0xFF) | ((buffer[cursor++] & 0xFF) << 8);
        if (count > 0) {
            data[20] = new byte[count]; 
            data[21] = new byte[count]; 
            data[22] = new byte[count]; 
            data[23] = new byte[count]; 
            data[24] = new byte[count]; 
            System.arraycopy(buffer, cursor, (byte[]) data[20], 0, count);
            cursor += count;
            System.arraycopy(buffer, cursor, (byte[]) data[21], 0, count);
            cursor += count;
            System.arraycopy(buffer, cursor, (byte[]) data[22], 0, count);
            cursor += count;
            System.arraycopy(buffer, cursor, (byte[]) data[23], 0, count);
            cursor += count;
            System.arraycopy(buffer, cursor, (byte[]) data[24], 0, count);
            cursor += count;
        }
        // Read placement counts per glyph and build their start offsets
        count = (buffer[cursor++] & 0xFF) | ((buffer[cursor++] & 0xFF) << 8);
        if (count > 0) {
            data[18] = new byte[count]; 
            data[19] = new short[count]; 
            System.arraycopy(buffer, cursor, (byte[]) data[18], 0, count);
            cursor += count;
            short currentOffset;
            int index;
            currentOffset = 0;
            for (index = 0; index < count; index++) {
                ((short[]) data[19])[index] = currentOffset;
                currentOffset += ((byte[]) data[18])[index];
            }
        }
        cursor++; // skip two bytes
        cursor++;
        // Read 32-bit flags
        ((int[]) data[0])[3] =
            (buffer[cursor++] & 0xFF) |
            ((buffer[cursor++] & 0xFF) << 8) |
            ((buffer[cursor++] & 0xFF) << 16) |
            ((buffer[cursor++] & 0xFF) << 24);
        if ((((int[]) data[0])[3] & 0x1000000) != 0) { // Check if palette present
            short codec;
            codec = (short) ((buffer[cursor++] & 0xFF) | ((buffer[cursor++] & 0xFF) << 8));
            ((int[]) data[0])[4] = buffer[cursor++] & 0xFF; // palette count
            ((int[]) data[0])[5] = buffer[cursor++] & 0xFF; // palette length
            data[26] = new short[((int[]) data[0])[4]][]; 
            for (i = 0; i < ((int[]) data[0])[4]; i++) {
                ((short[][]) data[26])[i] = new short[((int[]) data[0])[5]];
                if (codec == 0x4444) { // 4-bit ARGB palette entries
                    for (int j = 0; j < ((int[]) data[0])[5]; j++) {
                        int v = (buffer[cursor++] & 0xFF) |
                                ((buffer[cursor++] & 0xFF) << 8);
                        ((short[][]) data[26])[i][j] = (short)(v & 0xFFFF);
                    }
                }
            }
            ((short[]) data[3])[0] = (short) ((buffer[cursor++] & 0xFF) | ((buffer[cursor++] & 0xFF) << 8));
            if (((short[]) data[3])[0] == 0x64f0) { 
                // bit mask and bit count needed to hold a palette index
                int dkeypix = ((int[]) data[0])[5] - 1;
                ((int[]) data[0])[7] = 1;
                ((int[]) data[0])[8] = 0;
                while (dkeypix != 0) {
                    dkeypix >>= 1;
                    ((int[]) data[0])[7] <<= 1;
                    ((int[]) data[0])[8]++;
                }
                ((int[]) data[0])[7]--;
            }
            if (((int[]) data[0])[1] > 0) { 
                data[29] = new int[((int[]) data[0])[1]]; 
                int dataSize = 0;
                int frameOffset = cursor;
                for (i = 0; i < ((int[]) data[0])[1]; i++) {
                    count = (buffer[frameOffset++] & 0xFF) |
                            ((buffer[frameOffset++] & 0xFF) << 8);
                    ((int[]) data[29])[i] = dataSize;
                    frameOffset += count;
                    dataSize += count;
                }
                data[28] = new byte[dataSize]; 
                for (i = 0; i < ((int[]) data[0])[1]; i++) {
                    count = (buffer[cursor++] & 0xFF) |
                            ((buffer[cursor++] & 0xFF) << 8);
                    System.arraycopy(buffer, cursor, (byte[]) data[28], ((int[]) data[29])[i], count);
                    cursor += count;
                }
            }
        }
        System.gc();
    }

    
    private static int getAnimFrameDuration(Object[] data, int anim, int frame) {
        return ((byte[]) data[21])[((short[]) data[19])[anim] + frame] & 0xff;
    }

    private static int getAnimFrameCount(Object[] data, int anim) {
        return ((byte[]) data[18])[anim] & 0xff;
    }

    private static int getPartCount(Object[] data, int index) {
        return ((byte[]) data[9])[index] & 0xff;
    }

    private static int getModuleWidth(Object[] data, int index) {
        return ((short[]) data[6])[index] & 0xff;
    }

    private static int getModuleHeight(Object[] data, int index) {
        return ((short[]) data[7])[index] & 0xff;
    }

    private static int getFrameWidth(Object[] data, int index) {
        measure(data, (int[])data[30], index, 0, 0, 0);
        return ((int[])data[30])[2] - ((int[])data[30])[0];
    }

    private static int getFrameHeight(Object[] data, int index) {
        measure(data, (int[])data[30], index, 0, 0, 0);
        return ((int[])data[30])[3] - ((int[])data[30])[1];
    }

    private static int getPartX(Object[] data, int index, int offset) {
        return ((byte[]) data[14])[((short[]) data[10])[index] + offset];
    }

    private static int getPartY(Object[] data, int index, int offset) {
        return ((byte[]) data[15])[((short[]) data[10])[index] + offset];
    }

    /**
     * drawMode 1 makes drawClipped widen these four statics to cover each non-empty frame instead
     * of drawing. They start at plus or minus 0x1900000 so the first frame replaces them. The
     * output order is min x, min y, max x, max y. drawMode must return to 0 for drawClipped to
     * draw again.
     */
    private static void measure(Object[] data, int[] outMeasurement, int index, int x, int y, int transform) {
        boundsMinX = 0x1900000;
        boundsMinY = 0x1900000;
        boundsMaxX = -0x1900000;
        boundsMaxY = -0x1900000;
        drawMode = 1;
        drawAllParts(data, index, x, y, transform);
        drawMode = 0;
        outMeasurement[0] = boundsMinX;
        outMeasurement[1] = boundsMinY;
        outMeasurement[2] = boundsMaxX;
        outMeasurement[3] = boundsMaxY;
    }

    private static void setGraphics(Graphics g) {
        graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(graphics);
    }

    private static void drawText(Object[] data, Graphics g, byte[] stringIndex, int index, int x, int y) {
        setGraphics(g);
        drawText(data, stringIndex, index, x, y);
    }

    private static void drawFrame(Object[] data, Graphics g, int index, int x, int y, int transform) {
        setGraphics(g);
        drawAllParts(data, index, x, y, transform);
    }

    private static void drawModule(Object[] data, Graphics g, int index, int x, int y, int transform) {
        setGraphics(g);
        drawPartDefault(data, index, x, y, transform);
    }

    private static void drawAnimFrame(Object[] data, Graphics g, int index, int abstractCharIndex, int x, int y, int transform) {
        setGraphics(g);
        int vertStart;
        int newX, newY;
        index = ((short[]) data[19])[index] + abstractCharIndex;
        vertStart = ((byte[]) data[20])[index] & 0xFF;
        vertStart = (vertStart | ((((byte[]) data[24])[index] & 0xc0) << 2));
        if ((transform & 4) != 0) {
            if ((transform & 1) != 0)
                newX = x - ((byte[]) data[22])[index];
            else
                newX = x + ((byte[]) data[22])[index];
            if ((transform & 2) != 0)
                newY = y - ((byte[]) data[23])[index];
            else
                newY = y + ((byte[]) data[23])[index];
        } else {
            if ((transform & 1) != 0)
                newX = x - ((byte[]) data[22])[index];
            else
                newX = x + ((byte[]) data[22])[index];
            if ((transform & 2) != 0)
                newY = y - ((byte[]) data[23])[index];
            else
                newY = y + ((byte[]) data[23])[index];
        }
        drawAllParts(data, vertStart, newX, newY, transform ^ (((byte[]) data[24])[index] & 0x0f));
    }

    private static void drawAllParts(Object[] data, int index, int x, int y, int transform) {
        int j = (((byte[]) data[9])[index] & 0xFF);
        for (int i = 0; i < j; i++)
            drawPart(data, index, i, x, y, transform);
    }

    private static void drawPart(Object[] data, int index, int abstractCharIndex, int x, int y, int transform) {
        int vertStart;
        int frame;
        int newX, newY;
        frame = ((short[]) data[10])[index] + abstractCharIndex;
        index = ((byte[]) data[17])[frame] & 0xFF;
        vertStart = ((byte[]) data[13])[frame] & 0xFF;
        vertStart = (vertStart | (((index & 0xc0) << 2)));
        if ((transform & 4) != 0) {
            // rotated: the x offset moves along y and the y offset along x
            if ((index & 0x10) != 0) {
                if ((transform & 1) != 0)
                    newY = y - ((byte[]) data[14])[frame];
                else
                    newY = y + ((byte[]) data[14])[frame];
                if ((transform & 2) != 0)
                    newX = x - ((byte[]) data[15])[frame];
                else
                    newX = x + ((byte[]) data[15])[frame];
            } else {
                if ((transform & 1) != 0)
                    newY = y - (((byte[]) data[14])[frame] + (((short[]) data[6])[vertStart] & 0xff));
                else
                    newY = y + ((byte[]) data[14])[frame];
                if ((transform & 2) != 0)
                    newX = x - (((byte[]) data[15])[frame] + (((short[]) data[7])[vertStart] & 0xff));
                else
                    newX = x + ((byte[]) data[15])[frame];
            }
        } else {
            if ((index & 0x10) != 0) {
                if ((transform & 1) != 0)
                    newX = x - ((byte[]) data[14])[frame];
                else
                    newX = x + ((byte[]) data[14])[frame];
                if ((transform & 2) != 0)
                    newY = y - ((byte[]) data[15])[frame];
                else
                    newY = y + ((byte[]) data[15])[frame];
            } else {
                if ((transform & 1) != 0)
                    newX = x - (((byte[]) data[14])[frame] + (((short[]) data[6])[vertStart] & 0xff));
                else
                    newX = x + ((byte[]) data[14])[frame];
                if ((transform & 2) != 0)
                    newY = y - (((byte[]) data[15])[frame] + (((short[]) data[7])[vertStart] & 0xff));
                else
                    newY = y + ((byte[]) data[15])[frame];
            }
        }
        if ((index & 0x10) != 0) {
            drawAllParts(data, vertStart, newX, newY, transform ^ (index & 0x0f));
            return;
        }
        drawPartDefault(data, vertStart, newX, newY, transform ^ (index & 0x0f));
    }

    private static void drawPartDefault(Object[] data, int index, int x, int y, int transform) {
        drawClipped(data, index, x, y, transform, -1, -1);
    }

    private static void drawClipped(Object[] data, int index, int x, int y, int transform, int blend, int alpha) {
        int frameWidth = ((short[]) data[6])[index] & 0xFF;
        int frameHeight = ((short[]) data[7])[index] & 0xFF;
        if (frameWidth > 0 && frameHeight > 0) {
            if (drawMode == 1) {
                if (x < boundsMinX) boundsMinX = x;
                if (y < boundsMinY) boundsMinY = y;
                if ((transform & 4) != 0) {
                    if (x + frameHeight > boundsMaxX) boundsMaxX = x + frameHeight;
                    if (y + frameWidth > boundsMaxY) boundsMaxY = y + frameWidth;
                } else {
                    if (x + frameWidth > boundsMaxX) boundsMaxX = x + frameWidth;
                    if (y + frameHeight > boundsMaxY) boundsMaxY = y + frameHeight;
                }
                return;
            } else if (drawMode == 0) {
                int clipX, clipY, clipWidth, clipHeight;
                clipX = graphics.getClipX();
                clipY = graphics.getClipY();
                clipWidth = graphics.getClipWidth();
                clipHeight = graphics.getClipHeight();
                if (x + frameWidth < clipX || y + frameHeight < clipY || x >= clipX + clipWidth || y >= clipY + clipHeight) {
                    return;
                }
            }
            short[] dstRgb = null;
            if (data[31] != null)
                if(((short[][][]) data[31])[((int[]) data[0])[6]] != null)
                    dstRgb = ((short[][][]) data[31])[((int[]) data[0])[6]][index];
            if (dstRgb == null)
                dstRgb = decodeBitmap(data, index, transform);
            int transform2 = 0 +
                ((transform & 1) != 0 ? 8192 : 0) + // flip horizontal
                ((transform & 2) != 0 ? 16384 : 0) + // flip vertical
                ((transform & 4) != 0 ? 90 : 0); // rotate 90
            switch (drawMode) {
                case 0:
                    // pixels in 4444 ARGB format
                    directGraphics.drawPixels(dstRgb, true, 0, frameWidth, x, y,
                        frameWidth, frameHeight, transform2, 4444);
                    return;
            }
        }
    }

    
    private static void copyPixels(Object[] data, short[] dstRgb, int vertex, int x, int y, int width, int height) {
        int frameIndex = ((byte[]) data[13])[((short[]) data[10])[vertex]] & 0xFF;
        short[] srcRgb = null;
        if (data[31] != null)
            if(((short[][][]) data[31])[((int[]) data[0])[6]] != null)
                srcRgb = ((short[][][]) data[31])[((int[]) data[0])[6]][frameIndex];
        if (srcRgb == null)
            srcRgb = decodeBitmap(data, frameIndex, 0);
        int frameW = ((short[]) data[6])[frameIndex] & 0xFF;
        int frameH = ((short[]) data[7])[frameIndex] & 0xFF;
        int src = 0;
        for (int rows = 0; rows < frameH; rows++) {
            int dst = (rows + y) * width + x;
            for (int cols = 0; cols < frameW; cols++) {
                int srcPixel = srcRgb[src++];
                if ((srcPixel & 0xf000) > 0) // copy only pixels with alpha set
                    dstRgb[dst] = (short)srcPixel;
                dst++;
            }
        }
    }

    
    private static short[] decodeBitmap(Object[] data, int index, int transform) {
        byte[] packedPixels;
        short[] unpackedPixels = null;
        if (data[28] != null && data[29] != null) {
            int width = ((short[]) data[6])[index] & 0xff;
            int height = ((short[]) data[7])[index] & 0xff;
            packedPixels = (byte[]) data[28];
            int bytePointer = ((int[]) data[29])[index];
            int unpackedPtr = 0;
            int unpackedLength = width * height;
            int temp = 0;
            unpackedPixels = new short[8192];
            short[] palette = ((short[][]) data[26])[((int[]) data[0])[6]];
            if (palette == null) return null;
            if (((short[]) data[3])[0] == 0x64f0) {
                // Each byte: low bits select the palette colour, high bits give the extra run length
                while (unpackedPtr < unpackedLength) {
                    temp = packedPixels[bytePointer++] & 0xFF;
                    short currentPaletteColor = palette[temp & ((int[]) data[0])[7]];
                    int temp2 = temp >> ((int[]) data[0])[8];
                    while (temp2-- >= 0)
                        unpackedPixels[unpackedPtr++] = currentPaletteColor;
                }
            }
        } else {
            return null;
        }
        return unpackedPixels;
    }

    private static int getFlags(Object[] data) {
        return ((byte[]) data[2])[0];
    }

    
    private static void setFlags(Object[] data, int flags) {
        ((byte[]) data[2])[0] = (byte) flags;
    }

    private static short[] wrapText(Object[] data, byte[] text, int width, int startLine) {
        int numChars = text.length;
        short lineX = 0;
        short lineCount = 1;
        short lineLastLetterX = 0;
        short wordWidth = 0;
        boolean breakpossible = false;
        
        for (int pos = 0; pos < numChars; pos++) {
            int letter = text[pos] & 0xff;
            if (letter == ' ') { // space char
                lineX += (((short[]) data[6])[0] & 255) + ((byte[]) data[14])[0]; // add space advance
                lineLastLetterX = (short) pos; // remember position of the last space
                wordWidth = 0;
                breakpossible = true;
                if (lineX > width) {
                    breakpossible = false;
                    int back = lineLastLetterX;
                    while (back >= 0 && (text[back] & 0xff) == 32) { // drop trailing spaces from the line width
                        --back;
                        lineX -= (((short[]) data[6])[0] & 255) + ((byte[]) data[14])[0];
                    }
                    while (lineLastLetterX < numChars && (text[lineLastLetterX] & 255) == 32) // eat up spaces at next line start
                        ++lineLastLetterX;
                    pos = --lineLastLetterX;
                    lineBreaks[lineCount++] = (short) (lineLastLetterX + 1); // remember line break and x measured to this point
                    lineBreaks[lineCount++] = lineX;
                    lineX = 0;
                }
            } // line break
            else if (letter == '\n') {
            	lineBreaks[lineCount++] = (short) pos; // set linebreak position
                lineBreaks[lineCount++] = lineX; // remember line length
                lineX = 0;
                wordWidth = 0;
            } else {
                int drawIndex;
                // control chars: 1 skips the next byte, 2 takes the frame index from the next byte
                if (letter < 32) {
                    if (letter == 1) {
                        pos++;
                        continue;
                    }
                    if (letter != 2) {
                        continue;
                    }
                    pos++;
                    drawIndex = text[pos] & 0xff;
                } else {
                    drawIndex = charIndex[letter] & 0xff;
                }
                if (drawIndex >= getPartCount(data, 0)) {
                    // if index out of range: use the first entry
                    drawIndex = 0;
                }
                int keypix = ((byte[]) data[13])[drawIndex] & 255;
                if (keypix >= ((int[])data[0])[1]) {
                    // if frame not available: use the first entry
                    keypix = 0;
                    drawIndex = 0;
                }
                int currentLetterX;
                if (keypix == 0) {
                    currentLetterX = (((short[]) data[6])[0] & 255)
                        + ((byte[]) data[14])[0] + extraSpacing; // add user extra spacing
                } else {
                    currentLetterX = (((short[]) data[6])[keypix] & 255) // next chars width 
                        + ((byte[]) data[14])[drawIndex] // next chars left offset
                        + ((byte[]) data[14])[0]
                        + extraSpacing; // add user extra spacing
                }
                wordWidth += currentLetterX;
                if ((lineX += currentLetterX) > width && breakpossible) {
                    breakpossible = false;
                    int back = lineLastLetterX;
                    while (back >= 0 && (text[back] & 0xff) == 32) {
                        --back;
                        lineX -= (((short[]) data[6])[0] & 255) + ((byte[]) data[14])[0];
                    }
                    lineBreaks[lineCount++] = (short)(lineLastLetterX + 1); // tell line break
                    lineBreaks[lineCount++] = (short)(lineX - wordWidth); // x pos = line without the current word
                    lineX = 0;
                    pos = lineLastLetterX; // continue after the last space
                }
            }
        }
        if (lineX != 0) {
            lineBreaks[lineCount++] = (short) numChars;
            lineBreaks[lineCount++] = lineX;
        }
        lineBreaks[0] = (short) (lineCount / 2);
        return lineBreaks;
    }

    
    private static void drawTextLines(Object[] data, byte[] text, short[] lm, int x, int y, int startLine, int totalLines, int anchor, int channel) {
        int actualTotalLines = lm[0];
        if (totalLines < 0 || totalLines > actualTotalLines - startLine)
            totalLines = actualTotalLines - startLine;
        int addHeight = (((short[]) data[7])[0] & 255) + getFlags(data); // calc. final row height
        if ((anchor & 32) != 0) // if anchor=bottom 
            y -= addHeight * (totalLines - 1);
        else if ((anchor & 2) != 0) // if anchor=vcenter
            y -= (addHeight * (totalLines - 1)) >> 1;
        ((int[])data[0])[0] = ((int[])data[0])[6]; // save active palette
        int lineNum = 0;
        while (lineNum < totalLines) {
            textStart = startLine > 0 ? lm[2 * (startLine - 1) + 1] : 0; // line start char index
            textEnd = lm[2 * startLine + 1]; // line end char index
            if (text[textStart] == 10) // skip linefeed at line start
                textStart++;
            int newX = x;
            int newY = y + lineNum * addHeight;
            if ((anchor & 0x2b) != 0) {
                if ((anchor & 8) != 0) // right
                    newX -= lm[2 * (startLine + 1)];
                else if ((anchor & 1) != 0) // hcenter
                	newX -= lm[2 * (startLine + 1)] >> 1;
                if ((anchor & 32) != 0) // bottom
                	newY -= ((short[]) data[7])[1] & 255;
                else if ((anchor & 2) != 0) // vcenter
                	newY -= (((short[]) data[7])[1] & 255) >> 1;
            }
            ((boolean[])data[1])[0] = false;
            drawTextUpTo(data, text, newX, newY, 0, channel);
            lineNum++;
            startLine++;
        }
        textStart = -1; // mark end of internal printing
        textEnd = -1; // mark end of internal printing
        ((int[])data[0])[6] = ((int[])data[0])[0]; // restore active palette
    }

    // Computes textWidth and textHeight of the text between textStart and textEnd
    private static void measureText(Object[] font, byte[] text) {
        textWidth = 0;
        textHeight = ((short[]) font[7])[0] & 0xff;
        int lineWidth = 0;
        int pos = textStart >= 0 ? textStart : 0;
        int end = textEnd >= 0 ? textEnd : text.length;
        for (; pos < end; pos++) {
            int ch;
            int glyph;
            if ((ch = text[pos] & 0xff) > 32) {
                glyph = charIndex[ch] & 0xff;
            } else {
                if (ch == 32) {
                    // A space advances by the default width plus the base spacing but, unlike
                    // glyphs, without extraSpacing.
                    lineWidth += (((short[]) font[6])[0] & 0xff) + ((byte[]) font[14])[0];
                    continue;
                }
                if (ch == 10) {
                    if (lineWidth > textWidth) {
                        textWidth = lineWidth;
                    }
                    lineWidth = 0;
                    textHeight += ((byte[]) font[2])[0] + (((short[]) font[7])[0] & 0xff);
                    continue;
                }
                // 1 is followed by a colour code
                if (ch == 1) {
                    pos++;
                    continue;
                }
                if (ch != 2) {
                    continue;
                }
                // 2 is followed by a raw glyph index
                pos++;
                glyph = text[pos] & 0xff;
            }
            int column;
            if ((column = ((byte[]) font[13])[glyph] & 0xff) == 0) {
                lineWidth += (((short[]) font[6])[0] & 0xff) + ((byte[]) font[14])[0] + extraSpacing;
            } else {
                lineWidth += (((short[]) font[6])[column] & 0xff) + ((byte[]) font[14])[glyph] + ((byte[]) font[14])[0] + extraSpacing;
            }
        }
        if (lineWidth > textWidth) {
            textWidth = lineWidth;
        }
        if (textWidth > 0) {
            textWidth -= ((byte[]) font[14])[0];
        }
    }

    private static void drawString(Object[] font, String text, int x, int y, int anchor) {
        drawText(font, text.getBytes(), x, y, anchor);
    }

    private static void drawText(Object[] font, byte[] text, int x, int y, int anchor) {
        drawTextUpTo(font, text, x, y, anchor, -1);
    }

    // Draws the text up to and including lastIndex, or all of it when lastIndex is negative
    private static void drawTextUpTo(Object[] font, byte[] text, int x, int y, int anchor, int lastIndex) {
        boolean restoreColor = ((boolean[]) font[1])[0];
        ((boolean[]) font[1])[0] = true;
        int lineY = y - ((byte[]) font[15])[0];
        if ((anchor & 0x2b) != 0) {
            measureText(font, text);
            if ((anchor & 8) != 0) {
                x -= textWidth;
            } else if ((anchor & 1) != 0) {
                x -= textWidth >> 1;
            }
            if ((anchor & 0x20) != 0) {
                lineY -= textHeight;
            } else if ((anchor & 2) != 0) {
                lineY -= textHeight >> 1;
            }
        }
        int cursorX = x;
        if (restoreColor) {
            ((int[]) font[0])[0] = ((int[]) font[0])[6];
        }
        int pos = textStart >= 0 ? textStart : 0;
        int end = textEnd >= 0 ? textEnd : text.length;
        for (; pos < end && (lastIndex < 0 || pos <= lastIndex); pos++) {
            int ch;
            int glyph;
            if ((ch = text[pos] & 0xff) > 32) {
                glyph = charIndex[ch] & 0xff;
            } else {
                if (ch == 32) {
                    cursorX += (((short[]) font[6])[0] & 0xff) + ((byte[]) font[14])[0];
                    continue;
                }
                if (ch == 10) {
                    cursorX = x;
                    lineY += ((byte[]) font[2])[0] + (((short[]) font[7])[0] & 0xff);
                    continue;
                }
                if (ch == 1) {
                    pos++;
                    int color;
                    // 255 restores the default colour
                    if ((color = text[pos] & 0xff) == 255) {
                        ((int[]) font[0])[6] = ((int[]) font[0])[0];
                        continue;
                    }
                    if (color < ((int[]) font[0])[4]) {
                        ((int[]) font[0])[6] = color;
                    }
                    continue;
                }
                if (ch != 2) {
                    continue;
                }
                pos++;
                glyph = text[pos] & 0xff;
            }
            int column = ((byte[]) font[13])[glyph] & 0xff;
            drawPart(font, 0, glyph, cursorX, lineY, 0);
            if (column == 0) {
                cursorX += (((short[]) font[6])[0] & 0xff) + ((byte[]) font[14])[0] + extraSpacing;
            } else {
                cursorX += (((short[]) font[6])[column] & 0xff) + ((byte[]) font[14])[glyph] + ((byte[]) font[14])[0] + extraSpacing;
            }
        }
        if (restoreColor) {
            ((int[]) font[0])[6] = ((int[]) font[0])[0];
        }
    }

    private static int stringWidth(Object[] font, String text) {
        measureText(font, text.getBytes());
        return textWidth;
    }

    private static Object[] createEmptyObject() {
        Object[] os;
        ((byte[]) (os = allocateRecord(72624942340112387L))[2])[0] = 0;
        os[30] = new int[4];
        return os;
    }

    private static Object[] createPaddle() {
        Object[] os;
        ((int[]) (os = allocateRecord(172201385988L))[0])[6] = 0;
        ((int[]) os[0])[8] = 0;
        os[2] = null;
        os[3] = null;
        ((long[]) os[1])[0] = 0L;
        ((int[]) os[0])[10] = 0;
        ((int[]) os[0])[11] = 0;
        ((long[]) os[1])[1] = 0L;
        ((long[]) os[1])[2] = 0L;
        ((long[]) os[1])[3] = 0L;
        ((long[]) os[1])[4] = 0L;
        ((int[]) os[0])[0] = 13824;
        ((int[]) os[0])[1] = 27904;
        ((int[]) os[0])[2] = 0;
        ((int[]) os[0])[7] = 0;
        ((int[]) os[0])[9] = 3;
        ((int[]) os[0])[4] = barWidths[((int[]) os[0])[9]] << 8;
        ((long[]) os[1])[1] = 0L;
        ((long[]) os[1])[2] = 0L;
        ((long[]) os[1])[3] = 0L;
        ((long[]) os[1])[4] = 0L;
        ((int[]) os[0])[8] = 84;
        os[2] = createEntity((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 88);
        return os;
    }

    private static void addFlag(Object[] os, int flag) {
        if ((flag & ((int[]) os[0])[5]) != 0) {
            return;
        }
        ((int[]) os[0])[5] |= flag;
    }

    private static void drawPaddle(Object[] os, Graphics g) {
        ((int[]) os[0])[1] = 27904 + ((int[]) os[0])[7] - 0;
        int leftX = (((int[]) os[0])[0] >> 8) - barWidths[((int[]) os[0])[9]] / 2;
        int rightX = (((int[]) os[0])[0] >> 8) + barWidths[((int[]) os[0])[9]] / 2;
        int top = ((int[]) os[0])[1] >> 8;
        graphics = g;
        g.setClip(0, 0, 128, 115);
        // Width index [0][9] also picks the sprite frame, so frames must follow the order of
        // barWidths.
        drawFrame(resources[((int[]) os[0])[8]], g, ((int[]) os[0])[9], ((int[]) os[0])[0] >> 8, (((int[]) os[0])[1] >> 8) + 0, 0);
        // Flag 4 draws the attachment at both ends of the paddle
        if ((((int[]) os[0])[5] & 4) != 0) {
            setPosition((Object[]) os[2], leftX << 8, top << 8);
            drawFrame(resources[((short[]) ((Object[]) os[2])[3])[0]], g, 0, ((int[]) ((Object[]) os[2])[0])[0] >> 8,
                    ((int[]) ((Object[]) os[2])[0])[1] >> 8, 0);
            setPosition((Object[]) os[2], rightX << 8, top << 8);
            drawFrame(resources[((short[]) ((Object[]) os[2])[3])[0]], g, 1, ((int[]) ((Object[]) os[2])[0])[0] >> 8,
                    ((int[]) ((Object[]) os[2])[0])[1] >> 8, 0);
        }
    }

    private static void checkPowerExpiry(Object[] os) {
        if (((long[]) os[1])[4] <= 0L && (((int[]) os[0])[5] & 4) != 0) {
            setPaddleMode(0);
        }
    }

    // Mode 0 is the plain paddle: the lasers (flag 4) are taken away.
    private static void setPaddleMode(int mode) {
        if (mode == 0) {
            ((int[]) player[0])[5] &= ~4;
        }
    }

    // Speeds the paddle up to the right or to the left, capped at 3072
    private static void accelerate(Object[] os, boolean right) {
        if (right) {
            if (((int[]) os[0])[3] <= 0) {
                ((int[]) os[0])[3] = 512;
            } else {
                ((int[]) os[0])[3] += 512;
            }
            if (((int[]) os[0])[3] >= 3072) {
                ((int[]) os[0])[3] = 3072;
                return;
            }
        } else {
            if (((int[]) os[0])[3] >= 0) {
                ((int[]) os[0])[3] = -512;
            } else {
                ((int[]) os[0])[3] -= 512;
            }
            if (((int[]) os[0])[3] <= -3072) {
                ((int[]) os[0])[3] = -3072;
            }
        }
    }

    private static Object[] createEntity(byte type, int x, int y, int[] params, short sprite) {
        Object[] os;
        ((int[]) (os = allocateRecord(74318190179573765L))[0])[5] = 0;
        ((int[]) os[0])[6] = 0;
        os[6] = null;
        ((boolean[]) os[1])[1] = true;
        ((byte[]) os[2])[0] = type;
        ((int[]) os[0])[0] = x;
        ((int[]) os[0])[1] = y;
        ((short[]) os[3])[0] = sprite;
        ((boolean[]) os[1])[0] = false;
        switch (((byte[]) os[2])[0]) {
            case 1:
                setAnimation(os, (byte) params[0]);
                os[4] = new int[1];
                ((int[]) os[4])[0] = params[1];
                ((int[]) os[0])[5] = ((int[]) os[4])[0];
                if (params[2] != 0) {
                    ((int[]) os[0])[3] |= 0x10000;
                }
                break;
            case 2:
                os[4] = new int[7];
                ((int[]) os[4])[0] = params[0];
                ((int[]) os[4])[1] = 0;
                ((int[]) os[4])[2] = 33;
                ((int[]) os[4])[6] = 512;
                ((int[]) os[0])[5] = dropTypes[((int[]) os[4])[0] - 1][0];
                setAnimation(os, (byte) 0);
                ((int[]) os[0])[3] |= 0x10000;
                ((int[]) os[4])[3] = getModuleWidth(resources[31], 8);
                ((int[]) os[4])[4] = getModuleHeight(resources[31], 8);
                // Keep the drop inside the playfield
                if (((int[]) os[0])[0] - (((int[]) os[4])[3] << 7) < 1792) {
                    ((int[]) os[0])[0] = 1792 + (((int[]) os[4])[3] << 7);
                }
                if (((int[]) os[0])[0] + (((int[]) os[4])[3] << 7) > 25344) {
                    ((int[]) os[0])[0] = 25344 - (((int[]) os[4])[3] << 7);
                }
                break;
            case 3:
                os[4] = new int[3];
                ((int[]) os[4])[0] = params[0];
                ((int[]) os[4])[1] = 28;
                measureText(resources[1], messages[((int[]) os[4])[0]].getBytes());
                ((int[]) os[4])[2] = 0;
                // Too wide: try again with tighter letter spacing
                if (textWidth > 103) {
                    ((int[]) os[4])[2] = -1;
                    // extraSpacing is global and is added to every glyph advance, so it must go
                    // back to 0 before any other text is measured or drawn.
                    extraSpacing = -1;
                    measureText(resources[1], messages[((int[]) os[4])[0]].getBytes());
                    extraSpacing = 0;
                }
                if (textWidth > 103) {
                    ((int[]) os[0])[0] = 16384;
                    break;
                }
                if ((((int[]) os[0])[0] >> 8) - textWidth / 2 < 7) {
                    ((int[]) os[0])[0] = 7 + textWidth / 2 << 8;
                    break;
                }
                if ((((int[]) os[0])[0] >> 8) + textWidth / 2 > 110) {
                    ((int[]) os[0])[0] = 110 - textWidth / 2 << 8;
                }
                break;
            case 4:
                os[4] = new int[5];
                ((int[]) os[4])[0] = params[0];
                ((int[]) os[4])[1] = -1;
                ((int[]) os[4])[2] = -1;
                ((int[]) os[4])[3] = -1;
                ((int[]) os[4])[4] = 10;
                break;
            case 6:
                os[4] = new int[5];
                ((int[]) os[4])[0] = 750 + randomInt(8) * 50;
                break;
            case 11:
                os[4] = new int[6];
                ((int[]) os[4])[0] = params[0];
                ((int[]) os[4])[1] = params[1];
                ((int[]) os[4])[2] = params[2];
                ((int[]) os[4])[3] = params[3];
                ((int[]) os[4])[4] = params[4];
                ((int[]) os[4])[5] = params[5];
                ((int[]) os[0])[2] = 0;
                ((byte[]) os[2])[0] = 0;
                break;
            case 13:
                os[4] = new int[3];
                ((int[]) os[4])[0] = 256;
                ((int[]) os[4])[1] = params[0];
                ((int[]) os[4])[2] = 0;
                break;
            default:
                break;
        }
        return os;
    }

    // Advances the animation; a finished non-looping animation removes the object
    private static void animate(Object[] os) {
        if (isAnimationFinished(os) && (((int[]) os[0])[3] & 0x10000) == 0) {
            ((byte[]) os[2])[0] = 0;
            return;
        }
        if (((short[]) os[3])[0] < 0) {
            return;
        }
        if (((byte[]) os[2])[3] < 0) {
            return;
        }
        int duration;
        if ((duration = getAnimFrameDuration(resources[((short[]) os[3])[0]], ((byte[]) os[2])[1], ((byte[]) os[2])[2])) == 0) {
            return;
        }
        int[] values = (int[]) os[0];
        values[6] = (int) (values[6] + deltaTime);
        if (values[6] >= 50) {
            values[6] = values[6] % 50;
            ((byte[]) os[2])[3]++;
        }
        if (duration > ((byte[]) os[2])[3]) {
            return;
        }
        ((byte[]) os[2])[3] = 0;
        ((byte[]) os[2])[2]++;
        if (((byte[]) os[2])[2] >= getAnimFrameCount(resources[((short[]) os[3])[0]], ((byte[]) os[2])[1])) {
            ((byte[]) os[2])[2] = 0;
        }
    }

    private static void drawEntity(Object[] os, Graphics graphics) {
        if (((short[]) os[3])[0] < 0) {
            return;
        }
        int transform = ((int[]) os[0])[3] & 0xf;
        // A tick counter of 0 or more plays the animation. Otherwise an animation index of 0 or
        // more draws the module of that number, and a frame index of 0 or more draws a single
        // frame.
        if (((byte[]) os[2])[3] >= 0) {
            drawAnimFrame(resources[((short[]) os[3])[0]], graphics, ((byte[]) os[2])[1], ((byte[]) os[2])[2], ((int[]) os[0])[0] >> 8,
                    ((int[]) os[0])[1] >> 8, transform);
            return;
        }
        if (((byte[]) os[2])[1] >= 0) {
            drawModule(resources[((short[]) os[3])[0]], graphics, ((byte[]) os[2])[1], ((int[]) os[0])[0] >> 8,
                    ((int[]) os[0])[1] >> 8, transform);
            return;
        }
        if (((byte[]) os[2])[2] >= 0) {
            drawFrame(resources[((short[]) os[3])[0]], graphics, ((byte[]) os[2])[2], ((int[]) os[0])[0] >> 8,
                    ((int[]) os[0])[1] >> 8, transform);
        }
    }

    private static void setAnimation(Object[] os, byte animation) {
        if (animation >= 0 && ((short[]) os[3])[0] >= 0 && resources[((short[]) os[3])[0]] != null
                && resources[((short[]) os[3])[0]][18] != null
                && animation < ((byte[]) resources[((short[]) os[3])[0]][18]).length) {
            if (animation != ((byte[]) os[2])[1]) {
                ((byte[]) os[2])[1] = animation;
                ((byte[]) os[2])[2] = 0;
                ((byte[]) os[2])[3] = 0;
                ((int[]) os[0])[6] = 0;
            }
            return;
        }
    }

    // Restarts the animation even when it is already playing
    private static void restartAnimation(Object[] os, byte animation) {
        if (animation >= 0 && ((short[]) os[3])[0] >= 0 && resources[((short[]) os[3])[0]][18] != null
                && animation < ((byte[]) resources[((short[]) os[3])[0]][18]).length) {
            ((byte[]) os[2])[1] = animation;
            ((byte[]) os[2])[2] = 0;
            ((byte[]) os[2])[3] = 0;
            return;
        }
    }

    private static void setState(Object[] os, int state) {
        ((int[]) os[0])[5] = state;
    }

    private static boolean isAnimationFinished(Object[] os) {
        if (((byte[]) os[2])[2] != getAnimFrameCount(resources[((short[]) os[3])[0]], ((byte[]) os[2])[1]) - 1) {
            return false;
        }
        int duration;
        if ((duration = getAnimFrameDuration(resources[((short[]) os[3])[0]], ((byte[]) os[2])[1], ((byte[]) os[2])[2])) != 0
                && ((byte[]) os[2])[3] != duration - 1) {
            return false;
        }
        return true;
    }

    private static void setPosition(Object[] os, int x, int y) {
        ((int[]) os[0])[0] = x;
        ((int[]) os[0])[1] = y;
    }

    private static void updateLabel(Object[] os) {
        ((int[]) os[4])[1]--;
        if (((int[]) os[4])[1] <= 0) {
            ((byte[]) os[2])[0] = 0;
        }
    }

    private static void drawLabel(Object[] os) {
        drawText(resources[1], messages[((int[]) os[4])[0]].getBytes(), 64, 122, 33);
        extraSpacing = 0;
    }

    private static void updateDrop(Object[] os) {
        if (currentScreen == 18) {
            ((int[]) os[4])[6] = ((int[]) os[4])[6] * 3 / 4;
            if (((int[]) os[4])[6] < 128) {
                ((int[]) os[4])[6] = 0;
            }
            ((int[]) os[4])[5] = ((int[]) os[4])[5] * 3 / 4;
            if (Math.abs(((int[]) os[4])[5]) < 64) {
                ((int[]) os[4])[5] = 0;
            }
        }
        // Paddle flag 0x20, or a round not yet started, stops all drops from falling.
        if (player != null && (((int[]) player[0])[5] & 0x20) == 0 && roundStarted) {
            ((int[]) os[0])[1] += (int) (((int[]) os[4])[6] * deltaTime / 50L);
        }
    }

    private static void drawDrop(Object[] os, Graphics graphics) {
        drawFrame(resources[31], graphics, ((int[]) os[4])[0] - 1, ((int[]) os[0])[0] >> 8, ((int[]) os[0])[1] >> 8, 0);
    }

    // Whether the drop overlaps the paddle
    private static boolean dropHitsPaddle(Object[] os, Object[] paddleObject) {
        int max = Math.max(((int[]) os[0])[0] - (((int[]) os[4])[3] << 8 >> 1),
                ((int[]) paddleObject[0])[0] - (((int[]) paddleObject[0])[4] >> 1));
        int min = Math.min(((int[]) os[0])[0] + (((int[]) os[4])[3] << 8 >> 1),
                ((int[]) paddleObject[0])[0] + (((int[]) paddleObject[0])[4] >> 1));
        int top = ((int[]) os[0])[1] < ((int[]) paddleObject[0])[1] ? ((int[]) paddleObject[0])[1] : ((int[]) os[0])[1];
        int bottom = ((int[]) os[0])[1] + (((int[]) os[4])[4] << 8) < ((int[]) paddleObject[0])[1] + 2048
                ? ((int[]) os[0])[1] + (((int[]) os[4])[4] << 8) : ((int[]) paddleObject[0])[1] + 2048;
        if (max <= min && top <= bottom) {
            return true;
        }
        return false;
    }

    private static void updateProjectile(Object[] os) {
        if (((int[]) os[0])[1] >= 4864) {
            if (((int[]) os[4])[0] == 0 || ((int[]) os[4])[1] == -1) {
                ((int[]) os[0])[1] -= (int) (1024L * deltaTime / 50L);
            }
            short brick;
            if ((brick = tileAt((((int[]) os[0])[0] - 1792) / 1024, (((int[]) os[0])[1] - 3840) / 1024, tileGrid)) >= 0
                    && ((int[]) os[4])[0] == 0) {
                damageBlock(brick, false, null, -1, 1);
                ((byte[]) os[2])[0] = 0;
            }
        } else if (((int[]) os[4])[4] == 10) {
            if (((int[]) os[4])[0] == 2) {
                // Blast damages the surrounding bricks, less with distance
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dy = -2; dy <= 2; dy++) {
                        if (((int[]) os[0])[0] + dx >= 0 && ((int[]) os[0])[1] + dy >= 0
                                && ((int[]) os[0])[0] + dx < tileGrid.length && ((int[]) os[0])[1] + dy < tileGrid[0].length
                                && tileGrid[((int[]) os[0])[0] + dx][((int[]) os[0])[1] + dy] >= 0) {
                            damageBlock(tileGrid[((int[]) os[0])[0] + dx][((int[]) os[0])[1] + dy], false, null,
                                    40 - (dx < 0 ? -dx : dx) * 5 - (dy < 0 ? -dy : dy) * 5, 2);
                        }
                    }
                }
                spawnParticle(((int[]) os[0])[0] - 1792, ((int[]) os[0])[1] - 3840);
            }
            ((byte[]) os[2])[0] = 0;
        }
        if (((int[]) os[4])[0] == 1 && ((int[]) os[4])[1] >= 0) {
            ((int[]) os[4])[4]--;
        }
        if (((int[]) os[4])[4] == 0 && ((byte[]) os[2])[0] != 0) {
            ((byte[]) os[2])[0] = 0;
        }
    }

    private static void drawProjectile(Object[] os, Graphics graphics) {
        if (((int[]) os[4])[0] == 0) {
            drawFrame(resources[107], graphics, 0, ((int[]) os[0])[0] >> 8, ((int[]) os[0])[1] >> 8, 0);
        }
    }

    private static void updateEffect(Object[] os) {
        animate(os);
        if (((int[]) os[4])[0] <= 0) {
            ((byte[]) os[2])[0] = 0;
        }
    }

    private static void drawEffect(Object[] os, Graphics graphics) {
        setPosition(os, ((int[]) os[0])[0], ((int[]) os[0])[1]);
        drawEntity(os, graphics);
    }

    private static void moveObject(Object[] os, int dx, boolean stepDown) {
        if (((int[]) os[4])[2] == 2) {
            ((int[]) os[0])[1] += (int) (((int[]) os[4])[0] * deltaTime / 50L);
            return;
        }
        ((int[]) os[0])[0] += dx;
        if (stepDown) {
            ((int[]) os[0])[1] += 256;
        }
    }

    /**
     * Resolves one movement step of the ball against blocks, vehicles and the walls.
     * Returns the newly hit actor index, or -1. Int slots [13],[14] hold the last accepted
     * position, and [10] holds the last hit target.
     */
    private static int collideBall(Object[] sprite)
    {
        int hasBlockingHit = 0;
        hitMask = 0;
        int dx = ((int[])sprite[0])[0] - ((int[])sprite[0])[5] - 28672 / 16;
        int dy = ((int[])sprite[0])[1] - ((int[])sprite[0])[5] - 61440 / 16;
        int stepX = ((int[])sprite[0])[0] - ((int[])sprite[0])[13];
        int stepY = ((int[])sprite[0])[1] - ((int[])sprite[0])[14];
        ((int[])sprite[0])[13] = ((int[])sprite[0])[0];
        ((int[])sprite[0])[14] = ((int[])sprite[0])[1];
        probeHits(sprite, dx, dy);
        if (hitMask == 0)
        {
            ((int[])sprite[0])[10] = -1;
            return -1;
        }
        if (((int[])sprite[0])[4] != 2817 && (((int[])sprite[0])[16] & (8 | 1)) == 0)
        {
            // Halve the last move until the free/blocked boundary is found
            while (stepX != 0 || stepY != 0)
            {
                stepX /= 2;
                stepY /= 2;
                // hitMask still holds the result of the previous probe. A free probe moves the
                // sprite forward by the halved step, and a blocked probe moves it back.
                if (hitMask == 0)
                {
                    ((int[])sprite[0])[0] += stepX;
                    ((int[])sprite[0])[1] += stepY;
                    dx += stepX;
                    dy += stepY;
                }
                else
                {
                    ((int[])sprite[0])[0] -= stepX;
                    ((int[])sprite[0])[1] -= stepY;
                    dx -= stepX;
                    dy -= stepY;
                }
                probeHits(sprite, dx, dy);
            }
        }
        if ((((int[])sprite[0])[16] & 8) != 0)
        {
            ((int[])sprite[0])[18]--;
        }
        // The last bisection probe may have come out free. restoreLastHit restores the last
        // non-empty result, so contactBlocks and [15] still describe the contact.
        restoreLastHit(sprite);
        if (lastWallHitMask > 0)
        {
            int allClear = 1;
            for (int i = 0; i < 4; i++)
            {
                if (contactBlocks[i] >= 0)
                {
                    allClear = 0;
                }
            }
            if (lastObjectHitMask > 0)
            {
                allClear = 0;
            }
            if (allClear != 0)
            {
                // Nothing was hit except through wallHitMask. The saved position [13],[14] is
                // committed if bounceOffWalls succeeds, and restored if it fails.
                if (bounceOffWalls(sprite, lastWallHitMask))
                {
                    ((int[])sprite[0])[13] = ((int[])sprite[0])[0];
                    ((int[])sprite[0])[14] = ((int[])sprite[0])[1];
                }
                else
                {
                    ((int[])sprite[0])[0] = ((int[])sprite[0])[13];
                    ((int[])sprite[0])[1] = ((int[])sprite[0])[14];
                }
                ((int[])sprite[0])[10] = -1;
                return ((int[])sprite[0])[10];
            }
        }
        if (lastObjectHitMask > 0)
        {
            bounceOffBrick(sprite, ((int[])sprite[0])[15], 4096 / 4, 4096 / 4, false, -1);
            ((int[])sprite[0])[10] = -1;
            return ((int[])sprite[0])[10];
        }
        if ((((int[])sprite[0])[16] & (64 | 8 | 1)) != 0)
        {
            for (int i = 0; i < 4; i++)
            {
                // contactBlocks holds -1 for an empty slot, so the check must come before the
                // index into actors.
                if (contactBlocks[i] >= 0 && isBlocking(actors[contactBlocks[i]]))
                {
                    hasBlockingHit = 1;
                    if ((((int[])sprite[0])[16] & 8) != 0)
                    {
                        ((int[])sprite[0])[18] = 0;
                    }
                }
            }
        }
        int result = ((int[])sprite[0])[10];
        int edges = heading(sprite);
        switch (edges)
        {
            case 2:
            {
                int tmp = contactBlocks[0];
                contactBlocks[0] = contactBlocks[2];
                contactBlocks[2] = tmp;
                tmp = contactBlocks[1];
                contactBlocks[1] = contactBlocks[3];
                contactBlocks[3] = tmp;
                break;
            }
            case 4:
            {
                int tmp = contactBlocks[0];
                contactBlocks[0] = contactBlocks[1];
                contactBlocks[1] = tmp;
                tmp = contactBlocks[3];
                contactBlocks[3] = contactBlocks[2];
                contactBlocks[2] = tmp;
                break;
            }
            case 1:
            {
                int tmp = contactBlocks[0];
                contactBlocks[0] = contactBlocks[3];
                contactBlocks[3] = tmp;
                tmp = contactBlocks[1];
                contactBlocks[1] = contactBlocks[2];
                contactBlocks[2] = tmp;
                break;
            }
        }
        if (contactBlocks[1] >= 0 && contactBlocks[2] >= 0)
        {
            contactBlocks[0] = -1;
        }
        for (int i = 0; i < 3; i++)
        {
            if (contactBlocks[i] == -1)
            {
                continue;
            }
            for (int j = i + 1; j < 4; j++)
            {
                if (contactBlocks[i] == contactBlocks[j])
                {
                    contactBlocks[j] = -1;
                }
            }
        }
        if (contactBlocks[0] >= 0)
        {
            if (contactBlocks[2] >= 0 && ((int[])actors[contactBlocks[0]][4])[0] != ((int[])actors[contactBlocks[2]][4])[0])
            {
                ((boolean[])actors[contactBlocks[2]][1])[4] = false;
            }
            if (contactBlocks[1] >= 0 && ((int[])actors[contactBlocks[0]][4])[0] != ((int[])actors[contactBlocks[1]][4])[0])
            {
                ((boolean[])actors[contactBlocks[1]][1])[4] = false;
            }
        }
        if (((byte[])sprite[3])[0] != 1)
        {
            for (int i = 0; i < 4; ++i)
            {
                int cand = contactBlocks[i];
                if (cand >= 0 && cand != result)
                {
                    ((int[])sprite[0])[11] += damageBlock(cand, false, sprite, -1, 0);
                    result = cand;
                }
            }
        }
        if ((((int[])sprite[0])[16] & (8 | 1)) != 0 && hasBlockingHit == 0 || ((int[])sprite[0])[11] < 4)
        {
            return -1;
        }
        if (result == ((int[])sprite[0])[10])
        {
            ((int[])sprite[0])[0] = ((int[])sprite[0])[13];
            ((int[])sprite[0])[1] = ((int[])sprite[0])[14];
            return -1;
        }
        ((int[])sprite[0])[13] = ((int[])sprite[0])[0];
        ((int[])sprite[0])[14] = ((int[])sprite[0])[1];
        ((int[])sprite[0])[10] = result;
        bounceOffBrick(sprite, ((int[])sprite[0])[15], 4096 / 4, 4096 / 4, false, result);
        return result;
    }

    private static void probeHits(Object[] sprite, int dx, int dy)
    {
        // All three masks are reset first, because hitMask is built by OR-ing them and must
        // not carry bits from an earlier probe.
        hitMask = 0;
        tileHitMask = 0;
        wallHitMask = 0;
        tileHitMask = sampleCollision(sprite, dx, dy, tileGrid);
        if (tileHitMask > 0)
        {
            for (int i = 0; i < 4; i++)
            {
                hitBlocks[i] = cornerTiles[i];
                if (cornerTiles[i] >= 0)
                {
                    ((boolean[])actors[cornerTiles[i]][1])[4] = ((boolean[])actors[cornerTiles[i]][1])[5];
                }
            }
        }
        else
        {
            for (int i = 0; i < 4; i++)
            {
                hitBlocks[i] = -1;
            }
        }
        hitMask |= tileHitMask;
        objectHitMask = findVehicleHits(sprite);
        hitMask |= objectHitMask;
        wallHitMask = wallContacts(sprite);
        hitMask |= wallHitMask;
        // Keep the last non-empty collision result for restoreLastHit
        if (hitMask != 0)
        {
            lastHitMask = hitMask;
            for (int i = 0; i < 4; i++)
            {
                lastHitBlocks[i] = hitBlocks[i];
            }
            lastWallHitMask = wallHitMask;
            lastObjectHitMask = objectHitMask;
            if (vehicleTouched != null)
            {
                // Copies exactly 8 entries, so vehicleTouched and vehicleHit need at least 8.
                for (int i = 0; i < 8; i++)
                {
                    vehicleHit[i] = vehicleTouched[i];
                }
            }
        }
    }

    private static void restoreLastHit(Object[] sprite)
    {
        ((int[])sprite[0])[15] = lastHitMask;
        for (int i = 0; i < 4; i++)
        {
            contactBlocks[i] = lastHitBlocks[i];
        }
    }

    private static short tileAt(int x, int y, short[][] grid)
    {
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight)
        {
            return -1;
        }
        return grid[x][y];
    }

    private synchronized void renderFrame(Graphics g)
    {
        if (lives > 99)
        {
            lives = 99;
        }
        if (screenFrames == 0)
        {
            screenMillis = 0L;
        }
        screenMillis += deltaTime;
        screenFrames++;
        switch (currentScreen)
        {
            case 0:
                if (screenFrames == 1)
                {
                    redrawFlags = 1024;
                    version = ((MIDlet) GloftBBD2.instance).getAppProperty("MIDlet-Version");
                }
                else if (screenFrames == 2)
                {
                }
                else if (screenFrames == 3)
                {
                    resources = new Object[120][];
                    loadResources("/d1", true);
                }
                else if (screenFrames == 4)
                {
                    loadResource(1, 1);
                }
                else if (screenFrames == 5)
                {
                    charIndex = readResource(12);
                    clearResources();
                }
                else if (screenFrames == 6)
                {
                    loadSounds();
                }
                else
                {
                    if (screenFrames == 7)
                    {
                        lives = 10;
                        byteBuffer = new byte[3];
                        byte[] tmp = new byte[600];
                        try
                        {
                            RecordStore rs;
                            if ((rs = RecordStore.openRecordStore("BBD2", true)).getNumRecords() > 0)
                            {
                                rs.getRecord(1, tmp, 0);
                                int pos = 0;
                                if (tmp[pos++] != 15)
                                {
                                    rs.closeRecordStore();
                                    resetGame();
                                }
                                else
                                {
                                    stage = tmp[pos++];
                                    selectedBand = tmp[pos++];
                                    // Each unlockedBands entry is stored as one byte, so only values
                                    // that fit a signed byte survive a save.
                                    for (int k = 0; k < unlockedBands.length; ++k)
                                    {
                                        unlockedBands[k] = (short) tmp[pos++];
                                    }
                                    floorBarBounces = 1;
                                    money = readLong(tmp, pos);
                                    pos += 8;
                                    lives = tmp[pos];
                                    rs.closeRecordStore();
                                }
                            }
                            else
                            {
                                rs.closeRecordStore();
                            }
                        }
                        catch (Exception ignored)
                        {
                        }
                        saveGame();
                        loadResources("/s", true);
                        loadChunk(0, readResource(0), readResource(1));
                        clearResources();
                        lastSplashTime = System.currentTimeMillis();
                    }
                    else
                    {
                        long time;
                        if ((time = System.currentTimeMillis()) - lastSplashTime > 3000L)
                        {
                            initMenu(confirmMenu);
                            setScreen(30);
                            soundEnabled = false;
                        }
                    }
                }
                if ((redrawFlags & 1024) != 0)
                {
                    Image img = null;
                    try
                    {
                        img = Image.createImage("/g");
                    }
                    catch (Exception ignored)
                    {
                    }
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 128);
                    g.drawImage(img, 64, 64, 3);
                    redrawFlags = 1;
                }
                break;
            case 1:
                loadScreen();
                if (nextAction < 0)
                {
                    return;
                }
                g.setColor(0);
                g.setClip(0, 0, 128, 128);
                g.fillRect(0, 0, 128, 128);
                drawProgressBar(g, 64, nextAction, 11);
                break;
            case 6:
                handleKeys();
                drawIntro(g);
                break;
            case 13:
                if (nextAction == 0)
                {
                    skipIntro = false;
                    resources[39] = null;
                    resources[38] = null;
                }
                else if (nextAction == 2)
                {
                    loadResources("/si", true);
                    loadResource(52, 0);
                    loadResource(31, 20);
                    loadResource(60, 8);
                }
                else if (nextAction == 3)
                {
                    loadResource(79, 27);
                    loadResource(84, 32);
                    loadResource(88, 36);
                }
                else if (nextAction == 4)
                {
                    loadResource(69, 17);
                    loadResource(107, 55);
                    clearResources();
                }
                else if (nextAction == 11)
                {
                    loadLevel(stage);
                    lives = lives <= 0 ? 10 : lives;
                }
                else if (nextAction == 15)
                {
                    skipIntro = true;
                    loadBackgroundImage(stage / 7);
                }
                else if (nextAction == 17)
                {
                    int rem;
                    if ((rem = stage % 7) == 0)
                    {
                        if (resources[110] == null)
                        {
                            loadResources("/bg", true);
                            loadResource(110, 1);
                            clearResources();
                        }
                        backgroundColorIndex = rem / 3;
                        skipIntro = false;
                        introText = new String(readString(89 + selectedBand));
                    }
                    redrawFlags = 1;
                    if (!skipIntro)
                    {
                        introNextScreen = 16;
                        redrawFlags |= 0x20 | 0x80 | 0x1000;
                        setScreen(15);
                    }
                    else
                    {
                        redrawFlags |= 0x4 | 0x8 | 0x20 | 0x200 | 0x1000;
                        setScreen(16);
                    }
                    hasPanel = true;
                    System.gc();
                }
                nextAction++;
                if (nextAction < 0 || stage % 7 != 0)
                {
                    break;
                }
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                drawProgressBar(g, 64, nextAction, 11);
                break;
            case 14:
                update();
                drawGame(g);
                break;
            case 15:
                // Any of the confirm key bits moves on to the screen stored in introNextScreen.
                if ((keyState & (0x80000 | 0x800 | 0x10)) != 0)
                {
                    setScreen(introNextScreen);
                    redrawFlags |= 0x4 | 0x8 | 0x10 | 0x20 | 0x200 | 0x1000;
                }
                if ((redrawFlags & 0x80) != 0)
                {
                    drawHud(g);
                    directGraphics = DirectUtils.getDirectGraphics(g);
                    directGraphics.drawPixels(frameBuffer, false, 0, 106, 0, 12, 106, 103, 0, 4444);
                    drawPanel(g, 0, 60);
                    drawModule(resources[110], g, 0, 128 - getModuleWidth(resources[110], 0), 128 - getModuleHeight(resources[110], 0) - 13, 0);
                    byte[] text = introText.getBytes();
                    setFlags(resources[1], 1);
                    lineBreaks = wrapText(resources[1], text, -14 + 128, 128);
                    short txtOffset = 0;
                    if (introPage != 0)
                    {
                        txtOffset = lineBreaks[introPage * 5 * 4 - 1];
                    }
                    introShownChars = introText.length() << 8;
                    drawTextLines(resources[1], text, lineBreaks, 10 * 1 + 2, (introTextY >> 8) + 6 - 2, introPage * 10, 10, 10 * 2 + 0, txtOffset + (introShownChars >> 8));
                    resources[110] = null;
                    redrawFlags = 1;
                }
                break;
            case 16:
                if ((keyState & (0x80000 | 0x800 | 0x10)) != 0)
                {
                    setScreen(14);
                    playSound(2, 10);
                }
                setGraphics(g);
                directGraphics = DirectUtils.getDirectGraphics(g);
                directGraphics.drawPixels(frameBuffer, false, 0, 106, 0, 12, 106, 103, 0, 4444);
                drawHud(g);
                drawPanel(g, 44, 44);
                String text = new String(readString(76 + selectedBand));
                drawString(resources[1], text, 64, 55, 3);
                lastStage = stage >= 35;

                drawString(resources[1], (new StringBuffer()).append(new String(readString(82))).append(" ").append(lastStage ? 8 : stage % 7 + 1).toString(), 64, 73, 3);
                break;
            case 18:
                setGraphics(g);
                directGraphics = DirectUtils.getDirectGraphics(g);
                directGraphics.drawPixels(frameBuffer, false, 0, 106, 0, 12, 106, 103, 0, 4444);
                drawHud(g);
                drawPanel(g, 44, 44);
                drawString(resources[1], new String(readString(46)), 64, 55, 3);
                drawString(resources[1], new String(readString(38)), 64, 73, 3);


                if ((keyState & (0x80000 | 0x800 | 0x10)) != 0)
                {
                    if (System.currentTimeMillis() - elapsedMs > 1000L &&
                            System.currentTimeMillis() - elapsedMs <= 5 * 4 * 1000 + 1000L)
                    {
                        int diff;
                        if ((diff = (int)(System.currentTimeMillis() - elapsedMs)) > 0)
                        {
                            if (timeLeft - 1000 >= 0L)
                            {
                                timeLeft -= 1000L;
                                addMoney(10L);
                            }
                            else
                            {
                                int tenthSeconds = (int)(timeLeft / 100L);
                                addMoney(10 * tenthSeconds);
                                timeLeft = 0L;
                            }
                        }
                        else
                        {
                            timeLeft = 0L;
                        }
                    }
                    else if (System.currentTimeMillis() - elapsedMs > 5 * 4 * 1000 + 1000L)
                    {
                        addMoney(timeLeft / 10000L * 100L);
                        timeLeft = 0L;
                    }
                    if (ballCount != 0)
                    {
                        addMoney(ballCount * 1000);
                    }
                    for (int i = 0; i < dropCount; ++i)
                    {
                        addMoney(300L);
                    }
                    advanceStage();
                    saveGame();
                }
                for (int i = ballCount - 1; i >= 0; i--)
                {
                    if (balls[i] != null && screenFrames % 3 == 0 && screenFrames > 1)
                    {
                        balls[i] = null;
                        ballCount--;
                        addMoney(1000L);
                        break;
                    }
                }
                for (int i = dropCount - 1; i >= 0; i--)
                {
                    if (drops[i] != null && ((int[])drops[i][4])[6] == 0 && screenFrames % 3 == 2)
                    {
                        addMoney(300L);
                        dropCount--;
                        drops[i] = null;
                        break;
                    }
                }
                break;
            case 24:
                int rows;
                int cols;
                if (collisionMap == null)
                {
                    try
                    {
                        rows = 4 * mapWidth;
                        cols = 4 * mapHeight;
                        collisionMap = new short[rows * cols];
                        for (int y = 0; y < cols; ++y)
                        {
                            for (int x = 0; x < rows; x++)
                            {
                                collisionMap[y * rows + x] = frameBuffer[(y + 3) * 106 + (x + 7)];
                            }
                        }
                    }
                    catch (Exception ignored)
                    {
                    }
                    activeCount = -1;
                    blockCount = -1;
                    maxBlockCount = 0;
                    countActive(true);
                    mapDirty = false;
                }
                else if (mapDirty)
                {
                    countActive(false);
                    mapDirty = false;
                }
                directGraphics = DirectUtils.getDirectGraphics(g);
                directGraphics.drawPixels(frameBuffer, false, 0, 106, 0, 12, 106, 103, 0, 4444);
                drawHud(g);
                drawScreen(g);
                handleMenuInput();
                break;
            case 26:
                if ((keyState & (0x400 | 0x4)) != 0)
                {
                    redrawFlags |= 0x4000 | 0x8000;
                    if (selectedBand - 1 < 0)
                    {
                        selectedBand = unlockedBands[stageBand.length - 1] > 0 ? stageBand.length - 1 : 0;
                    }
                    else if (unlockedBands[selectedBand - 1] > 0)
                    {
                        selectedBand--;
                    }
                }
                if ((keyState & (0x1000 | 0x8)) != 0)
                {
                    redrawFlags |= 0x4000 | 0x8000;
                    if (selectedBand >= stageBand.length - 1)
                    {
                        selectedBand = 0;
                    }
                    else if (unlockedBands[selectedBand + 1] > 0)
                    {
                        selectedBand++;
                    }
                }
                if (((keyState & (0x800 | 0x10)) != 0 || (keyState & 0x80000) != 0) &&
                        unlockedBands[selectedBand] > 0)
                {
                    stage = selectedBand * 7;
                    setScreen(13);
                }
                int blinkOn = screenFrames % 6 < 3 ? 1 : 0;
                g.setClip(getPartX(resources[39], selectedBand, 0),
                        getPartY(resources[39], selectedBand, 0),
                        getFrameWidth(resources[39], selectedBand),
                        getFrameHeight(resources[39], selectedBand));
                drawFrame(resources[38], g, 0, 0, 0, 0);

                if (blinkOn != 0)
                {
                    drawFrame(resources[39], g, selectedBand, 0, 0, 0);
                }
                if ((redrawFlags & (0x40000 / 8)) != 0)
                {
                    g.setClip(0, 0, 128, 128);
                    drawFrame(resources[38], g, 0, 0, 0, 0);
                    for (int i = 0; i < stageBand.length; i++)
                    {
                        if (unlockedBands[i] > 0 && i != selectedBand)
                        {
                            drawFrame(resources[39], g, i, 0, 0, 0);
                        }
                    }
                }
                if ((redrawFlags & 0x4000) != 0)
                {
                    g.setColor(0x034753);
                    g.fillRect(0, 100, 128, 15);
                    drawText(resources[1], readString(76 + selectedBand), 64, 108, 3);
                    drawModule(resources[1], g, 132, 10, 103, 0);
                    drawModule(resources[1], g, 132, 118, 103, 1);
                    drawSoftkeySprite(g, rightSoftKey, leftSoftKey);
                }
                redrawFlags = 1;
                break;
            case 29:
                g.setColor(0x4D579E);
                if ((redrawFlags & 2048) != 0)
                {
                    g.fillRect(0, 0, 128, 128);
                    if (resources[111] == null)
                    {
                        loadResources("/bg", true);
                        loadResource(111, 2);
                        loadResource(110, 1);
                        clearResources();
                    }
                    setGraphics(g);
                    drawAllParts(resources[111], 0, 11, 1, 0);
                    g.fillRect(0, 41, 128, 74);
                    drawAllParts(resources[111], 1, 0, 41, 0);
                    drawModule(resources[110], g, 0, -11, 42, 1);
                    g.setColor(0);
                    g.fillRect(0, -13 + 128, 128, 13);
                    drawSoftkeySprite(g, rightSoftKey, leftSoftKey);
                }
                drawMenu(g, true);
                redrawFlags = 1;
                handleMenuInput();
                break;
            case 30:
                setGraphics(g);
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                drawMenu(g, false);
                handleMenuInput();
                break;
            default:
                break;
        }
        // This is a reference comparison, so the sound plays only while currentMenu is the
        // mainMenu array itself.
        if (currentScreen == 3 && currentMenu == mainMenu)
        {
            playSound(0, 1);
        }
    }

    public GameScreen()
    {
        (new Thread(this)).start();
        Display.getDisplay(GloftBBD2.instance).setCurrent(this);
    }

    public final void run()
    {
        setScreen(0);
        for (; !exitRequested; )
        {
            currentTime = System.currentTimeMillis();
            deltaTime = currentTime - lastFrameStart;
            if (deltaTime > 50L || deltaTime < 0L)
            {
                deltaTime = 50L;
            }
            lastFrameStart = currentTime;
            Thread.yield();
            if (isHidden)
            {
                continue;
            }
            // Keys newly pressed since the previous frame
            keyState = ~lastHeldKeys & heldKeys;
            lastHeldKeys = heldKeys;
            repaint();
            serviceRepaints();
            // Bits listed in releasedKeys are dropped from the held keys once, after the frame.
            synchronized (this)
            {
                heldKeys &= ~releasedKeys;
                releasedKeys = 0;
            }
            if (soundPending && soundEnabled)
            {
                if (soundIndex >= 0)
                {
                    soundPending = false;
                    sounds[soundIndex].play(soundLoops);
                }
            }
            // A frame lasts at least the 50 ms step the clock counts in: the paddle's speed, the
            // blinking, the frame counters (the lost ball's 9 frames) and the final stage's vehicles
            // assume a phone's rate.
            try
            {
                Thread.sleep(Math.max(0L, 50L - (System.currentTimeMillis() - currentTime)));
            }
            catch (InterruptedException ignored)
            {
            }
        }
        // Leaving the loop (exitRequested) saves before the MIDlet is destroyed.
        saveGame();
        GloftBBD2.instance.destroyApp(true);
    }

    public final void refreshDisplay()
    {
        Display.getDisplay(GloftBBD2.instance).setCurrent(this);
    }

    public static void pauseGame() {
        isHidden = true;
        stopSound();
        lastHeldKeys = 0;
        keyState = 0;
        heldKeys = 0;
        releasedKeys = 0;
        switch (currentScreen) {
            case 3:
            case 24:
            case 29:
                if (isDialogMenu(currentMenu)) {
                    menuCursor = 2;
                    return;
                }
                break;
            case 14:
                if (currentScreen != 14) {
                    return;
                }
                stopSound();
                initMenu(pauseMenu);
                setScreen(24);
                break;
            default:
                break;
        }
    }

    public final void hideNotify() {
        Thread.yield();
        pauseGame();
    }

    public final void showNotify() {
        Thread.yield();
        isHidden = false;
        redrawFlags = 6204;
    }

    public static void restartGame() {
        stopSound();
        saveGame();
    }

    private static void updateBalls() {
        for (int i = 0; i < ballCount; i++) {
            if (!((boolean[]) balls[i][2])[3]) {
                moveBall(balls[i]);
                collideBall(balls[i]);
                ((boolean[]) balls[i][2])[0] |= ((int[]) balls[i][0])[1]
                        + ((int[]) balls[i][0])[5] > ((int[]) player[0])[1];
                if (player != null && hitsPaddle(balls[i], player)) {
                    if (((int[]) balls[i][0])[1] - ((int[]) balls[i][0])[5] > ((int[]) player[0])[1]) {
                        if (!((boolean[]) balls[i][2])[0] && ((int[]) balls[i][0])[3] > 0) {
                            ((boolean[]) balls[i][2])[0] = true;
                            ((int[]) balls[i][0])[2] = -((int[]) balls[i][0])[2];
                        }
                    } else {
                        ((boolean[]) balls[i][2])[0] = false;
                        bounceOffPaddle(balls[i], player,
                                (((int[]) balls[i][0])[0] - ((int[]) player[0])[0]) * 2
                                        * ((int[]) balls[i][0])[9]
                                        / ((int[]) player[0])[4], true);
                    }
                }
                if (bounceCount > 0 && ((int[]) balls[i][0])[3] > 0
                        && ((byte[]) balls[i][3])[0] != 1
                        && ((int[]) balls[i][0])[1] + ((int[]) balls[i][0])[5] > 28928) {
                    ((int[]) balls[i][0])[3] = -((int[]) balls[i][0])[3];
                    ((int[]) balls[i][0])[1] = 28928 - ((int[]) balls[i][0])[5];
                    if (bounceCount < 4) {
                        bounceCount--;
                    }
                    ((int[]) balls[i][0])[10] = 1007;
                }
                // fell off the bottom of the screen
                if (((int[]) balls[i][0])[1] - ((int[]) balls[i][0])[5] > 32768) {
                    ballCount--;
                    if (ballCount <= 0) {
                        ballCount = 0;
                        if (activeCount > 0) {
                            subtractMoney(1000L);
                            return;
                        }
                        return;
                    }
                    balls[i] = balls[ballCount];
                    balls[ballCount] = null;
                    i--;
                }
            } else {
                // a held sprite stays within the player's bar
                int left = ((int[]) player[0])[0] - (barWidths[((int[]) player[0])[9]] / 2 << 8);
                int right = ((int[]) player[0])[0] + (barWidths[((int[]) player[0])[9]] / 2 << 8);
                if (left > ((int[]) balls[i][0])[0]) {
                    ((int[]) balls[i][0])[0] = left;
                }
                if (right < ((int[]) balls[i][0])[0]) {
                    ((int[]) balls[i][0])[0] = right;
                }
            }
        }
    }

    private static int activateNeighbours(int index, short[][] tiles) {
        if (((int[]) actors[index][4])[0] == 2) {
            if (((int[]) actors[index][0])[19] > 0) {
                return -1;
            }
            ((int[]) actors[index][0])[19] = 0;
            int startRow = ((int[]) actors[index][0])[5];
            int startCol = ((int[]) actors[index][0])[6];
            int rowSpan = ((int[]) actors[index][0])[7];
            int colSpan = ((int[]) actors[index][0])[8];
            int[] found = new int[20];
            for (int k = 0; k < found.length; k++) {
                found[k] = -1;
            }
            for (int row = startRow - 1; row <= startRow + rowSpan; row++) {
                if (row >= 0 && row < tiles.length) {
                    if (startCol - 1 >= 0 && startCol - 1 < tiles[0].length
                            && tiles[row][startCol - 1] > -1) {
                        short tile = tiles[row][startCol - 1];
                        int seen = 0;
                        for (int k = 0; k < found.length; k++) {
                            if (tile == found[k]) {
                                seen = 1;
                            }
                        }
                        if (seen == 0) {
                            for (int k = 0; k < found.length; k++) {
                                if (found[k] == -1) {
                                    found[k] = tile;
                                    break;
                                }
                            }
                            damageBlock(tile, true, null, 20, 2);
                        }
                    }
                    if (startCol + colSpan >= 0 && startCol + colSpan < tiles[0].length
                            && tiles[row][startCol + colSpan] > -1) {
                        short tile = tiles[row][startCol + colSpan];
                        int seen = 0;
                        for (int k = 0; k < found.length; k++) {
                            if (tile == found[k]) {
                                seen = 1;
                            }
                        }
                        if (seen == 0) {
                            for (int k = 0; k < found.length; k++) {
                                if (found[k] == -1) {
                                    found[k] = tile;
                                    break;
                                }
                            }
                            damageBlock(tile, true, null, 20, 2);
                        }
                    }
                }
            }
            for (int col = startCol; col < startCol + colSpan; col++) {
                if (col >= 0 && col < tiles[0].length) {
                    if (startRow - 1 >= 0 && startRow - 1 < tiles.length
                            && tiles[startRow - 1][col] > -1) {
                        short tile = tiles[startRow - 1][col];
                        int seen = 0;
                        for (int k = 0; k < found.length; k++) {
                            if (tile == found[k]) {
                                seen = 1;
                            }
                        }
                        if (seen == 0) {
                            for (int k = 0; k < found.length; k++) {
                                if (found[k] == -1) {
                                    found[k] = tile;
                                    break;
                                }
                            }
                            damageBlock(tile, true, null, 20, 2);
                        }
                    }
                    if (startRow + rowSpan >= 0 && startRow + rowSpan < tiles.length
                            && tiles[startRow + rowSpan][col] > -1) {
                        short tile = tiles[startRow + rowSpan][col];
                        int seen = 0;
                        for (int k = 0; k < found.length; k++) {
                            if (tile == found[k]) {
                                seen = 1;
                            }
                        }
                        if (seen == 0) {
                            for (int k = 0; k < found.length; k++) {
                                if (found[k] == -1) {
                                    found[k] = tile;
                                    break;
                                }
                            }
                            damageBlock(tile, true, null, 20, 2);
                        }
                    }
                }
            }
            return 1;
        }
        return -1;
    }

    private static int damageBlock(int index, boolean mapDamage, Object[] attacker,
                                    int damage, int cause) {
        int result = 0;
        if (index >= 0) {
            addMoney(300L);
            short[][] grid = tileGrid;
            if (((int[]) actors[index][0])[18] == 10 || ((int[]) actors[index][0])[18] == 11) {
                if (attacker != null) {
                    ((int[]) actors[index][0])[24] = ((int[]) attacker[0])[19];
                    ((int[]) attacker[0])[19]++;
                    // one-sided blocks ignore hits from the protected side
                    if (((int[]) actors[index][4])[0] == 15) {
                        if (((int[]) attacker[0])[1] - 0
                                < 3840 + (((int[]) actors[index][0])[6] + ((int[]) actors[index][0])[8]) * 1024) {
                            return 5;
                        }
                    } else if (((int[]) actors[index][4])[0] == 16) {
                        if (((int[]) attacker[0])[1] - 0 > 3840 + ((int[]) actors[index][0])[6] * 1024) {
                            return 5;
                        }
                    } else if (((int[]) actors[index][4])[0] == 17) {
                        if (((int[]) attacker[0])[0] - 0
                                < 1792 + (((int[]) actors[index][0])[5] + ((int[]) actors[index][0])[7]) * 1024) {
                            return 5;
                        }
                    } else if (((int[]) actors[index][4])[0] == 18
                            && ((int[]) attacker[0])[0] - 0 > 1792 + ((int[]) actors[index][0])[5] * 1024) {
                        return 5;
                    }
                } else if (cause == 1 && (((int[]) actors[index][4])[0] == 16
                        || ((int[]) actors[index][4])[0] == 17
                        || ((int[]) actors[index][4])[0] == 18)) {
                    return 5;
                }
                if (((int[]) actors[index][4])[0] == -1) {
                    spawnParticle(((int[]) actors[index][0])[5] * 1024 + 1792 + 0,
                            ((int[]) actors[index][0])[6] * 1024 + 3840 + 0);
                } else if (((int[]) actors[index][0])[19] < 0) {
                    if (((int[]) actors[index][4])[0] == 2) {
                        ((int[]) actors[index][0])[19] = 5;
                    } else {
                        ((int[]) actors[index][0])[19] = 1;
                    }
                }
            }
            if (damage == -1) {
                damage = 10;
                if (attacker != null) {
                    damage = hitStrength(attacker);
                }
            }
            mapDirty = true;
            if (((boolean[]) actors[index][1])[1]) {
                ((int[]) actors[index][0])[10] -= damage;
            }
            if (((int[]) actors[index][0])[10] <= 0) {
                spawnParticle(((int[]) actors[index][0])[5] * 1024 + 1792 + 0,
                        ((int[]) actors[index][0])[6] * 1024 + 3840 + 0);
                if (((int[]) actors[index][4])[0] == 12) {
                    for (int row = 0; row < ((int[]) actors[index][0])[7]; row++) {
                        for (int col = 0; col < ((int[]) actors[index][0])[8]; col++) {
                            grid[((int[]) actors[index][0])[5] + row]
                                    [((int[]) actors[index][0])[6] + col] = -1;
                        }
                    }
                    if (layerTiles != null && layerTiles[0] != null) {
                        blockBroken = true;
                        loadPhase = 0;
                        loadRow = 0;
                    }
                } else {
                    ((int[]) actors[index][0])[12] = 0;
                }
                if (((int[]) actors[index][0])[10] <= 0 && ((int[]) actors[index][0])[19] < 0) {
                    ((int[]) actors[index][0])[19] = 1;
                    if (attacker != null) {
                        ((int[]) actors[index][0])[24] = ((int[]) attacker[0])[19];
                        ((int[]) attacker[0])[19]++;
                    }
                }
            } else {
                tryTransform(actors[index]);
            }
            if (index >= 0 && actors[index] != null) {
                if (bounds[((int[]) actors[index][0])[4]][9] >= 0) {
                    actors[index][7] = createEntity((byte) 1, 0, 0,
                            new int[]{bounds[((int[]) actors[index][0])[4]][10], 0, 0},
                            (short) (byte) (71 + (byte) bounds[((int[]) actors[index][0])[4]][7]));
                    setPosition((Object[]) actors[index][7],
                            ((int[]) actors[index][0])[5] * 4 + 7 << 8,
                            ((int[]) actors[index][0])[6] * 4 + 15 << 8);
                }
                placeBlock(actors[index], ((int[]) actors[index][0])[5] * 4 + 7,
                        ((int[]) actors[index][0])[6] * 4 + 15);
            }
            mapDirty = true;
            result += 4;
            result++;
        }
        return result;
    }

    private static void loadLevel(int levelIndex) {
        firstSpriteCall = true;
        speedClimbDone = true;
        clearShots();
        bounceCount = 0;
        floorBarTimer = 0;
        timeLeft = 180000L;
        if (levelIndex < 90 || levelIndex >= 90 && levelIndex < 95) {
            stage = levelIndex;
        }
        if (stage >= 35) {
            enterStage();
        } else {
            activeCount = 1;
            collisionMap = null;
            actors = null;
            actors = new Object[80][];
            actorCount = 0;
            mapTiles = null;
            tileGrid = null;
            try {
                extraLayerCount = 0;
                loadResources("/l", false);
                tileTypes = readResource(0);
                for (int i = 0; i < tileTypes.length; i++) {
                    tileTypes[i] = (byte) (tileTypes[i] & 0xff);
                }
                byte[] indexData = readResource(80);
                byte indexWidth = indexData[0];
                byte indexHeight = indexData[1];
                tileIndexMap = new short[indexWidth][indexHeight];
                byte[] indexBytes = new byte[indexWidth * indexHeight];
                System.arraycopy(indexData, 4, indexBytes, 0, indexWidth * indexHeight);
                for (int row = 0; row < indexHeight; row++) {
                    for (int col = 0; col < indexWidth; col++) {
                        tileIndexMap[col][row] = (short) (wrapIncrement(indexBytes[col + row * indexWidth]) & 0xff);
                    }
                }
                // header: width, height, layer count, then the tile bytes from offset 4
                byte[] levelData = readResource(13 + levelIndex);
                mapWidth = levelData[0];
                mapHeight = levelData[1];
                extraLayerCount = levelData[2];
                byte[] tileBytes = new byte[mapWidth * mapHeight];
                System.arraycopy(levelData, 4, tileBytes, 0, mapWidth * mapHeight);
                mapTiles = new short[mapWidth][mapHeight];
                tileGrid = new short[mapWidth][mapHeight];
                for (int col = 0; col < tileGrid.length; col++) {
                    for (int row = 0; row < tileGrid[0].length; row++) {
                        tileGrid[col][row] = -1;
                    }
                }
                // maxBlockCount ends as the count of non-empty base tiles.
                maxBlockCount = 0;
                for (int row = 0; row < mapHeight; row++) {
                    for (int col = 0; col < mapWidth; col++) {
                        mapTiles[col][row] = (short) (wrapIncrement(tileBytes[col + row * mapWidth]) & 0xff);
                        if (mapTiles[col][row] != 0) {
                            maxBlockCount++;
                        }
                    }
                }
                int dataLength = levelData.length;
                layerTiles = null;
                if (extraLayerCount > 0) {
                    int layerStart = 4 + mapWidth * mapHeight;
                    byte[] layerBytes = new byte[mapWidth * mapHeight];
                    System.arraycopy(levelData, layerStart, layerBytes, 0, mapWidth * mapHeight);
                    layerTiles = new short[mapWidth][mapHeight];
                    for (int row = 0; row < mapHeight; row++) {
                        for (int col = 0; col < mapWidth; col++) {
                            layerTiles[col][row] = (short) (wrapIncrement(layerBytes[col + row * mapWidth]) & 0xff);
                        }
                    }
                }
                placeTileSprites(mapTiles, tileGrid, 0, -1);
                spawnTable = new int[100];
                int spawnCount = 0;
                // Entry records start after the four-byte header, the base layer, extraLayerCount
                // extra layers and three more bytes. For a 20 by 15 map with one extra layer that
                // is 4 + 300 * 2 + 3 = 607.
                int entryStart = 4 + mapWidth * mapHeight * (extraLayerCount + 1) + 3;
                if (entryStart < dataLength) {
                    byte[] entryBytes = new byte[dataLength - entryStart];
                    System.arraycopy(levelData, entryStart, entryBytes, 0, dataLength - entryStart);
                    int pos = 0;
                    while (pos < entryBytes.length) {
                        if (entryBytes[pos] != 20 && entryBytes[pos] != 21) {
                            if (entryBytes[pos] == 22) {
                                pos += 2;
                                pos++;
                                pos++;
                                pos++;
                                pos++;
                                pos++;
                                pos++;
                                pos++;
                                int recordValue = (entryBytes[pos++] & 0xff) + ((entryBytes[pos++] & 0xff) << 8);
                                pos++;
                                pos++;
                                pos++;
                                pos++;
                                pos++;
                                pos++;
                                pos++;
                                pos++;
                                pos++;
                                pos++;
                                continue;
                            }
                            if (entryBytes[pos] == 1) {
                                pos += 3;
                            }
                            continue;
                        }
                        // records 20 and 21 place an item; 21 shifts the item id by 50
                        int bonus = 0;
                        if (entryBytes[pos] == 21) {
                            bonus = 1;
                        }
                        pos += 2;
                        int rawX = (entryBytes[pos++] & 0xff) + ((entryBytes[pos++] & 0xff) << 8);
                        int rawY = (entryBytes[pos++] & 0xff) + ((entryBytes[pos++] & 0xff) << 8);
                        if (rawX > 32768) {
                            rawX -= 65536;
                        }
                        if (rawY > 32768) {
                            rawY -= 65536;
                        }
                        int page = 0;
                        int col = rawX / 4;
                        int row = rawY / 4;
                        pos++;
                        int itemId = (entryBytes[pos++] & 0xff) + ((entryBytes[pos++] & 0xff) << 8) + 1 + bonus * 50;
                        if (row >= 0 && col >= 0) {
                            if (row >= mapHeight) {
                                int screen = row / mapHeight;
                                int screenRow = row % mapHeight;
                                spawnTable[spawnCount * 4] = screen;
                                spawnTable[spawnCount * 4 + 1] = col;
                                spawnTable[spawnCount * 4 + 2] = screenRow;
                                spawnTable[spawnCount * 4 + 3] = itemId;
                                spawnCount++;
                                continue;
                            }
                            if (col >= mapWidth) {
                                page = col / mapWidth;
                                col %= mapWidth;
                            }
                            // Items attach only to an actor already in tileGrid, so tileGrid must
                            // be filled with -1 and stamped by placeTileSprites before this loop. Only
                            // page 0 is used, and an item is dropped when all four of the actor's
                            // item slots are non-zero.
                            if (page == 0 && tileGrid[col][row] >= 0) {
                                for (int k = 0; k < 4; k++) {
                                    if (((int[]) actors[tileGrid[col][row]][3])[k] == 0) {
                                        ((int[]) actors[tileGrid[col][row]][3])[k] = itemId;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                computeSpeed();
            } catch (Exception ex) {
                mapTiles = null;
                ex.printStackTrace();
            }
            System.gc();
        }
        balls = new Object[7][];
        shots = new Object[50][];
        drops = new Object[50][];
        labels = new Object[5][];
        particleSprites = new Object[100][];
        messages = new String[5];
        queuedMessages = new String[5];
        // The arrays are new, so the balls, drops, labels and debris of the last stage are gone.
        ballCount = dropCount = labelCount = particleCount = 0;
        queuedMessageCount = 0;
        messageDelay = 0;
        threshold = 0;
        roundStarted = false;
        awaitingFirstLaunch = true;
        player = createPaddle();
        balls[ballCount] = createBall(((int[]) player[0])[0], 27776,
                computeSpeed() / 3, computeSpeed(), (byte) 0);
        ((boolean[]) balls[ballCount][2])[3] = true;
        ballCount++;
        heldKeys = 0;
        keyState = 0;
        System.gc();
    }

    private static void drawTiles(Graphics graphics, int lowNibble, int highNibble,
                                  int px, int py, int w, int h, int tx, int ty) {
        byte key = (byte) ((byte) ((byte) highNibble << 4) ^ (byte) lowNibble);
        if (tx < 0 || ty < 0) {
            for (int i = 0; i < tileIndexMap.length; i++) {
                for (int k = 0; k < tileIndexMap[0].length; k++) {
                    if ((tileIndexMap[i][k] & 0xff) > 0
                            && (tileTypes[(tileIndexMap[i][k] & 0xff) - 1] & 255)
                            == (key & 255)) {
                        tx = i;
                        ty = k;
                    }
                }
            }
        }
        if (tx >= 0) {
            if (highNibble >= 7 && highNibble <= 10 && lowNibble < 5) {
                drawFrame(activeSprite, graphics,
                        tileIndexMap[tx][ty] - 1, px, py, 0);
                drawFrame(activeSprite, graphics,
                        tileIndexMap[tx + 1][ty] - 1, px + 4, py, 0);
            } else {
                for (int dx = 0; dx < w; dx++) {
                    for (int dy = 0; dy < h; dy++) {
                        int rowPart;
                        if (dx == 0) {
                            rowPart = 0;
                        } else if (dx == w - 1) {
                            rowPart = 2;
                        } else {
                            rowPart = 1;
                        }
                        int colPart;
                        if (dy == 0) {
                            colPart = 0;
                        } else if (dy == h - 1) {
                            colPart = 2;
                        } else {
                            colPart = 1;
                        }
                        if (tileIndexMap[tx + rowPart][ty + colPart] > 0) {
                            copyPixels(activeSprite, frameBuffer,
                                    tileIndexMap[tx + rowPart][ty + colPart] - 1,
                                    px + dx * 4, py + dy * 4, 106, 103);
                        }
                    }
                }
            }
        }
    }

    private static void addSprite(int type, int variant, int x, int y, int tileCode,
                                  short[][] tiles, int extra) {
        int found = 0;
        if (actors == null) {
            return;
        }
        int slot = 0;
        while (slot < actors.length) {
            if (actors[slot] == null) {
                break;
            }
            slot++;
        }
        int tableIndex;
        if ((tableIndex = findTileEntry(tileTypes[tileCode - 1] & 0xf,
                (tileTypes[tileCode - 1] & 0xff) >> 4)) >= 0) {
            actors[slot] = createBlock(type, variant, x, y, tableIndex);
            ((int[]) actors[slot][0])[11] = slot;
            ((int[]) actors[slot][0])[20] = extra;
            if (extra < 0) {
                ((int[]) actors[slot][0])[20] = 0;
            }
        }
        byte keyByte = tileTypes[tileCode - 1];
        for (int i = 0; i < tileIndexMap.length; i++) {
            for (int k = 0; k < tileIndexMap[0].length; k++) {
                if ((tileIndexMap[i][k] & 0xff) > 0
                        && (tileTypes[(tileIndexMap[i][k] & 0xff) - 1] & 255)
                        == (keyByte & 255)) {
                    ((int[]) actors[slot][0])[0] = i;
                    ((int[]) actors[slot][0])[1] = k;
                }
            }
        }
        stampTiles(actors[slot], tiles);
        if (slot >= actorCount) {
            actorCount = slot + 1;
        }
    }

	private static int findTileEntry(int kind, int variant) {
		for (int i = 0; i < bounds.length; ++i) {
			if (kind == bounds[i][1] && variant == bounds[i][2])
				return i;
		}

		return -1;
	}

	/**
	 * Spreads loading over calls by loadPhase. Phase 0 releases one tileGrid row per call, phase 1
	 * places one layerTiles column per call, and phase 2 attaches spawns and drops layerTiles.
	 */
	private static void advanceLoad(int delta) {
		if (loadPhase == 0) {
			if (loadRow < tileGrid.length) {
				// release the tiles of the current row
				for (int i = 0; i < tileGrid[loadRow].length; ++i)
					releaseTile(tileGrid[loadRow][i], 0);
				++loadRow;
				return;
			}
			// start load mode
			loadRow = 0;
			++loadPhase;
			return;
		}
		if (loadPhase == 1) {
			if (loadRow < layerTiles[0].length) {
				// load block sprites for the layerTiles
				placeTileSprites(layerTiles, tileGrid, 0, loadRow);
				++loadRow;
				return;
			}
			// start load items
			++loadPhase;
			return;
		}
		if (loadPhase == 2) {
			// load item sprite
			int i, j;
			for (i = 0; i < spawnTable.length / 4; ++i) {
				if (spawnTable[i * 4] == delta + 1
						&& tileGrid[spawnTable[i * 4 + 1]][spawnTable[i * 4 + 2]] >= 0) {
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
			renderTiles(actors[origin], null);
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
				i = (source[k][j] & 0xff) - 1;
				if (i >= 0) {
					// check load sprite
					if ((i = findTileEntry(tileTypes[i] & 0xf,
							(tileTypes[i] & 0xff) >> 4)) < 0)
						continue;

					// get the block extent: scan for end markers unless the size is fixed
					if (bounds[i][5] == 0 && bounds[i][6] == 0) {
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
	 * activeCount counts actors with flag 1 set, and blockCount counts all non-null ones.
	 */
	private static void countActive(boolean max) {
		if (actors == null)
			return;
		activeCount = 0;
		blockCount = 0;

		for (int i = 0; i < actorCount; ++i) {
			if (actors[i] != null) {
				if (((boolean[]) actors[i][1])[1]) {
					++activeCount;
				}
				++blockCount;
			}
		}

		if (max)
			maxBlockCount = blockCount;
	}

	private static void fireShot(int mode) {
		spawnShot(mode, 0);
	}

	private static void spawnShot(int mode, int dy) {
		if (shotCount >= 6)
			return;
		// At most one shot per 200 ms unless a vertical offset is given; successive shots
		// alternate sides.
		if (dy != 0 || System.currentTimeMillis() - lastShotTime > 200L) {
			playSound(7, 1);
			lastShotTime = System.currentTimeMillis();
			lastShotRight = !lastShotRight;

			int fx = 0;

			if (mode == 0) {
				if (lastShotRight)
					fx = (((((int[]) player[0])[0] >> 8) + (barWidths[((int[]) player[0])[9]] / 2)) - 2) << 8;
				else
					fx = (((((int[]) player[0])[0] >> 8) - (barWidths[((int[]) player[0])[9]] / 2)) + 2) << 8;
			}
			Object[] sprite = createEntity((byte) 4, fx, ((int[]) player[0])[1]
					+ dy, new int[] { mode }, (short) -1);

			shots[shotCount++] = sprite;
		}
	}

	private static void updateShots() {
		for (int i = 0; i < shotCount; i++) {
			updateProjectile(shots[i]);
			if (((byte[]) shots[i][2])[0] == 0) {
				shotCount--;
				shots[i] = shots[shotCount];
				shots[shotCount] = null;
				i--;
			}
		}
	}

	private static void paintShots(Graphics g) {
		for (int i = 0; i < shotCount; i++) {
			drawProjectile(shots[i], g);
		}
	}

	private static void clearShots() {
		for (int i = 0; i < shotCount; i++) {
			shots[i] = null;
		}
		shots = null;
		shotCount = 0;
	}

	private static int spawnItem(int mode, int xx, int yy, int sx, int sy) {
		if (mode == 0)
			return -1;
		if (activeCount2 < 2)
			return -1;
		if (dropCount >= 50 && mode != 51)
			return -1;

		int res = 0;
		if (mode <= 10) {
			int px = xx + (sx << 8);
			int py = yy + (sy << 8);
			// type 10 picks a random bonus type
			if (mode == 10) {
				res = randomInt(10) + 1;
			} else {
				res = mode;
			}

			Object[] sa = createEntity((byte) 2, px, py, new int[] { res }, (short) 33);
			drops[dropCount++] = sa;
		}
		return res;
	}

	private static void applyEvent(int i) {

		queueMessage(new String(readString(67
				+ ((int[]) drops[i][4])[0] - 1)), 0, 4);

		switch (((int[]) drops[i][4])[0]) {
		case 1:
			if (lives < 99)
				lives++;
			redrawFlags |= 4;
			break;
		case 2:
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
			for (int k = 0; k < ballCount; k++) {
				if (((boolean[]) balls[k][2])[3]) {
					bounceOffPaddle(balls[k]);
				}
			}
			spawnBalls(2);
			break;
		case 5:
			addMoney(500L);
			break;
		case 6:
			addFlag(player, 4);
			setAnimation((Object[]) player[2], (byte) 0);
			break;
		case 7:
			if (bounceCount < floorBarBounces) {
				if (bounceCount <= 0)
					barAnimStep = 0;
				bounceCount = floorBarBounces;
			}
			break;
		case 8:
			for (int k = 0; k < ballCount; k++) {
				if (((byte[]) balls[k][3])[0] == 0) {
					clearAnimation(balls[k]);
					growBall(balls[k]);
				}
			}
			break;
		case 9:
			for (int k = 0; k < ballCount; k++) {
				applyFlags(balls[k], 1);
			}
			break;
		default:
			break;
		}

		// release current drop
		dropCount--;
		drops[i] = drops[dropCount];
		drops[dropCount] = null;
	}

	private static void queueMessage(String msg, int type, int priority) {

		if (labelCount > 0) {
			// replace message
			if (priority > threshold)
				return;
			if (priority <= threshold)
				messageDelay = 2;
		}
		if (labelCount < 5) {
			for (int i = 0; i < labelCount; i++) {
				if (messages[i] == msg)
					return;
			}

			// A message shows at once only when two updates have passed since the last one.
			// Otherwise it waits in queuedMessages, and once five are waiting, further messages
			// are dropped.
			if (messageDelay >= 2) {
				messages[labelCount] = msg;
				labels[labelCount] = createEntity((byte) 3, ((int[]) player[0])[0], 51200,
						new int[] { labelCount, type }, (short) -1);
				labelCount++;
				messageDelay = 0;

			} else if (queuedMessageCount < 5) {
				// delayed draw message
				queuedMessages[queuedMessageCount] = msg;
				queuedMessageCount++;
			}
			redrawFlags = 8192;
		}
	}

	private static void updateMessages() {
		messageDelay++;

		// show the oldest pending message
		if (messageDelay >= 2 && queuedMessageCount > 0 && labelCount < 5) {
			messages[labelCount] = queuedMessages[0];
			labels[labelCount] = createEntity((byte) 3, ((int[]) player[0])[0], 51200,
					new int[] { labelCount }, (short) -1);
			labelCount++;
			messageDelay = 0;

			queuedMessageCount--;
			for (int i = 0; i < queuedMessageCount; i++) {
				queuedMessages[i] = queuedMessages[i + 1];
			}
			queuedMessages[queuedMessageCount] = null;
		}

		for (int i = 0; i < labelCount; i++) {
			updateLabel(labels[i]);
			if (((byte[]) labels[i][2])[0] == 0) {
				labelCount--;

				labels[i] = labels[labelCount];
				((int[]) labels[i][4])[0] = i;

				messages[i] = messages[labelCount];
				labels[labelCount] = null;
				messages[labelCount] = null;

				i--;
				redrawFlags = 32;
			}
		}
	}

	private static void paintFirstMessage(Graphics g) {
		if (labelCount > 0) {
			drawLabel(labels[0]);
		}
	}

	private static void spawnParticle(int xx, int yy) {
		int px = xx + 512, py = yy + 512;

		if (particleCount >= 99)
			return;

		if (stage >= 0) {
			Object[] sprites = createEntity((byte) 6, px, py, new int[] { 0, 0,
					0, 0 }, (short) 69);
			particleSprites[particleCount] = sprites;
			particleCount++;

			setAnimation(sprites, (byte) 0);
		}
	}

	private static void updateParticles() {
		for (int i = 0; i < particleCount; i++) {
			updateEffect(particleSprites[i]);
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
			drawEffect(particleSprites[i], g);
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

		Object[] first = balls[0];
		// vehiclePhase 0 waits for the launch, 1 runs the vehicles, and 2 leaves the stage for
		// screen 18.
		switch (vehiclePhase) {
		case 0:
			if (first == null)
				return;
			if (roundStarted) {
				vehiclePhase = 1;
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

				if (vehicles[i][j] != null) {
					moveObject(vehicles[i][j], mx, edgeHit);

					// collision with the player
					if (overlapsObject(vehicles[i][j], player)) {
						vehicles[i][j] = null;
						addFlag(player, 32);

						resetPlayer();
						lives--;
						if (lives <= 0) {
							subtractMoney(10000L);
							endState = 3;
						}
						redrawFlags |= 4;

						vehiclePhase = 0;
						roundStarted = false;
						return;
					}

					// A hit acts only when vehicleHitBefore is clear. A second hit in a row only
					// clears it, so a lasting hit acts every other update.
					if (vehicleHit[laneNo]) {
						vehicleHit[laneNo] = false;
						if (!vehicleHitBefore[laneNo]) {
							vehicleHitBefore[laneNo] = true;
							hitVehicle(vehicles[i][j]);
						} else {
							vehicleHitBefore[laneNo] = false;
						}
					} else {
						vehicleHitBefore[laneNo] = false;
					}

					if (((int[]) vehicles[i][j][4])[1] < 0) {
						vehicles[i][j] = null;
					} else if (((int[]) vehicles[i][j][0])[1] > 32768) {
						vehicles[i][j] = null;
					}

					empty = false;
				}
			}
		}

		if (empty) {
			vehiclePhase = 2;
			return;
		}

		edgeHit = false;
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 4; j++) {
				if (vehicles[i][j] != null) {
					checkEdges(vehicles[i][j]);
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
				if (vehicles[i][j] != null) {
					drawVehicle(vehicles[i][j], g);
				}
			}
		}
	}

	private static void enterStage() {

		if (resources[112] == null) {
			loadResources("/bg", true);
			loadResource(112, 3);

			clearResources();

			background = createEntity((byte) 1, 0, 0, new int[] { 0, 0,
					1 }, (short) 112);

			vehicles = new Object[2][4][];

			vehicleTouched = new boolean[8];
			vehicleHit = new boolean[8];
			vehicleHitBefore = new boolean[8];
		}

		resetStage();
	}

	private static void resetStage() {
		vehiclePhase = 0;

		directionRight = true;
		edgeHit = false;

		int z = 4608;

		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 4; j++) {
				vehicles[i][j] = createEntity((byte) 13, 8576 + j * 2816, z,
						new int[] { laneTypes[i] }, (short) 112);

				// set background reference
				vehicles[i][j][6] = background;
			}

			z += 1792;
		}

		for (int i = 0; i < 8; i++) {
			vehicleHitBefore[i] = false;
		}

		nextSpawnTime = currentTime
				+ (5000 + randomInt(5000));
		setAnimation(background, (byte) 0);

	}

	private static void leaveStage() {
		resources[112] = null;
		background = null;

		vehicleTouched = null;
		vehicleHit = null;
		vehicleHitBefore = null;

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

		int start = (id == 0) ? 0 : ((chunkIndexes[0][id - 1]) & 0xffff);
		int end = ((chunkIndexes[0][id]) & 0xffff);
		int len = end - start - 1;

		if (len == 0) {
			return null;
		}

		str = new byte[len];
		System.arraycopy(rawChunks[0], start, str, 0, len);

		return str;
	}

	private static void setScreen(int state) {
		if (state == currentScreen)
			return;

		currentScreen = state;
		clampSelection = false;
		screenFrames = 0;

		screenMillis = 0L;

		switch (state) {
		case 1:
		case 13:
			stopSound();
			clearMenuStack();
			rightSoftKey = 4;
			leftSoftKey = 4;
			nextAction = -1;
			return;
		case 14:
			lastClockTime = System.currentTimeMillis();
			rightSoftKey = 4;
			leftSoftKey = 49;
			redrawFlags |= 0x1034;
			return;
		case 15: {
			// show scrolling hint text
			introShownChars = introText.length() << 8;
			introTextY = 512;
			byte[] tmp = introText.getBytes();
			setFlags(resources[1], 1);
			lineBreaks = wrapText(resources[1], tmp, 114, 76);
			introTextY = 512;
			if (lineBreaks[0] % 10 == 0)
				introPage--;
			rightSoftKey = 4;
			leftSoftKey = 56;
			return;
		}
		case 16:
		case 18:
			rightSoftKey = 4;
			leftSoftKey = 44;
			return;
		case 20:
			rightSoftKey = 4;
			leftSoftKey = 44;
			elapsedMs = System.currentTimeMillis();
			return;
		case 22: {
			byte[] cData = readString(219 + selectedBand);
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
			clampSelection = true;
			break;
		default:
			break;
		}
	}

	private static void advanceStage() {
		lastStage = stage + 1 >= 35;
		// every seventh stage returns to the menu and unlocks the next entry
		if (stage % 7 == 6 && !lastStage) {
			if (unlockedBands[selectedBand + 1] != 1) {
				unlockedBands[selectedBand + 1] = 1;
			}
			setScreen(1);
			return;
		}
		stage++;
		if (stage > 35) {
			gameCompleted = true;
			// The ending is the about page (type 1); with gameCompleted, handleKeys' back leaves
			// for the main menu and frees the game data.
			initMenu(1);
			stage = 35;
		} else {
			gameCompleted = false;
			setScreen(13);
		}
		nextAction = 10;
	}

	/**
	 * Main update routine
	 */
	private void update() {
		if ((keyState & 0x80000) != 0) {
			int handled;
			if (currentScreen != 14) {
				handled = 0;
			} else {
				stopSound();
				initMenu(pauseMenu);
				setScreen(24);
				handled = 1;
			}
			if (handled != 0) {
				return;
			}
		}
		if (blockBroken) {
			advanceLoad(0);
			return;
		}
		if (stage < 35) {
			for (int i = 0; i < actorCount; i++) {
				if (actors[i] != null) {
					tickTimer(actors[i]);
				}
			}
		}
		if (!roundStarted) {
			if ((keyState & 0x810) != 0 || stage >= 80 && stage <= 84) {
				awaitingFirstLaunch = false;
				redrawFlags = 32;
				roundStarted = true;
				lastClockTime = System.currentTimeMillis();
			}
		} else {
			// Each frame subtracts the real milliseconds since the last frame, and lastClockTime
			// is moved to now so no interval is counted twice. timeLeft never goes below zero.
			long now;
			clockStep = (int) ((now = System.currentTimeMillis()) - lastClockTime);
			timeLeft -= clockStep;
			if (timeLeft < 0L) {
				timeLeft = 0L;
			}
			lastClockTime = now;
		}
		if (++nudgeFrames > 128) {
			if (player != null) {
				for (int i = 0; i < ballCount; i++) {
					if (!((boolean[]) balls[i][2])[3]) {
						((int[]) balls[i][0])[2] += 64;
					}
				}
			}
			nudgeFrames = 0;
		}
		if (blockCount > maxBlockCount) {
			maxBlockCount = blockCount;
		}
		for (int i = 0; i < ballCount; i++) {
			if (balls[i] != null && !((boolean[]) balls[i][2])[3]) {
				((int[]) balls[i][0])[9] = computeSpeed();
			}
		}
		if ((((int[]) player[0])[5] & 0x20) == 0) {
			if ((heldKeys & 0x404) != 0) {
				if (player != null) {
					accelerate(player, false);
				}
			} else if ((heldKeys & 0x1008) != 0 && player != null) {
				accelerate(player, true);
			}
			if (roundStarted && (keyState & 0x810) != 0) {
				if (startTime == 0L) {
					startTime = System.currentTimeMillis();
				}
				int restarted = 0;
				for (int i = 0; i < ballCount; i++) {
					if (((boolean[]) balls[i][2])[3]) {
						restarted = 1;
						bounceOffPaddle(balls[i]);
					}
				}
				if (restarted == 0) {
					startPlayerAction(player);
				}
			}
		} else {
			timerCount++;
			if (timerCount == 9) {
				if (endState == 3) {
					setScreen(24);
					initMenu(gameOverMenu);
				} else {
					balls[ballCount] = createBall(64 << 8, 104 << 8, computeSpeed() / 3, computeSpeed(), (byte) 0);
					((boolean[]) balls[ballCount][2])[3] = true;
					switch (bgType) {
						case 1:
							applyFlags(balls[ballCount], 7 << 8);
							break;
						case 2:
							applyFlags(balls[ballCount], 2);
							break;
						case 3:
							applyFlags(balls[ballCount], 1);
							break;
						default:
							break;
					}
					ballCount++;
					((int[]) player[0])[5] = 1;
				}
				((int[]) player[0])[0] = 54 << 8;
				((int[]) player[0])[9] = 3;
			}
		}
		for (int i = 0; i < ballCount; i++) {
			if (((boolean[]) balls[i][2])[3]) {
				moveBall(balls[i]);
			}
		}
		if (player != null) {
			((int[]) player[0])[4] = barWidths[((int[]) player[0])[9]] << 8;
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
			if ((heldKeys & 0x140c) == 0) {
				((int[]) player[0])[3] = 0;
			}
		}
		updateShots();
		for (int i = 0; i < dropCount; i++) {
			updateDrop(drops[i]);
			// A drop is removed by moving the last one into its slot, so order is not kept. i--
			// makes the moved drop get checked in this same pass.
			if (((int[]) drops[i][0])[1] >> 8 > 117 - ((int[]) drops[i][4])[4] + 72) {
				dropCount--;
				drops[i] = drops[dropCount];
				drops[dropCount] = null;
				i--;
			} else if ((((int[]) player[0])[5] & 0x20) == 0 && dropHitsPaddle(drops[i], player)
					&& ((int[]) drops[i][0])[1] < 128 << 8) {
				applyEvent(i);
				// The same index is visited again after applyEvent.
				i--;
			}
		}
		updateParticles();
		updateBalls();
		if (bounceCount == 4) {
			floorBarTimer++;
			if (floorBarTimer > 100) {
				floorBarTimer = 0;
				bounceCount--;
			}
		}
		if (ballCount == 0 && (((int[]) player[0])[5] & 0x20) == 0) {
			playSound(8, 1);
			// A life is lost only while blocks remain to be cleared; with none left the round
			// resets without costing a life.
			if (activeCount != 0) {
				redrawFlags |= 4;
				lives--;
				rampSpeed = computeSpeed();
				speedClimbDone = false;
				climbSpeed = 9 * 128;
				startTime = 0L;
			}
			((int[]) player[0])[5] &= ~4;
			addFlag(player, 32);
			resetPlayer();
			roundStarted = false;
			// endState must be set to 3 after the second resetPlayer, because resetPlayer sets it back
			// to -1; the game over menu then opens once timerCount reaches 9.
			if (lives <= 0) {
				subtractMoney(10000L);
				resetPlayer();
				endState = 3;
			}
		}
		if (stage >= 35) {
			updateGameState();
		} else {
			activeCount2 = 0;
			for (int i = 0; i < actorCount; i++) {
				if (actors[i] != null && ((boolean[]) actors[i][1])[1]) {
					activeCount2++;
				}
			}
			if (activeCount2 == 0) {
				setScreen(18);
				redrawFlags |= 0x20;
				playSound(3, 1);
			}
		}
		updateMessages();
	}

	/** FIRE with no ball held: a paddle carrying lasers (flag 4) shoots. */
	private static void startPlayerAction(Object[] paddle) {
		if ((((int[]) paddle[0])[5] & 4) != 0) {
			fireShot(0);
		}
	}

	/** Main rendering method. */
	private void drawGame(Graphics g) {
		int spareX = 0;
		int spareY = 0;
		if (collisionMap == null) {
			try {
				int w = mapWidth * 4;
				int h = mapHeight * 4;
				int spare = 0;
				collisionMap = new short[w * h];
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						// The cache copies an mapWidth*4 by mapHeight*4 block of frameBuffer, which is 106
						// pixels per row, starting at column 7, row 3.
						collisionMap[y * w + x] = frameBuffer[(y + 3) * 106 + (x + 7)];
					}
				}
			} catch (Exception e) { }
			activeCount = -1;
			blockCount = -1;
			maxBlockCount = 0;
			countActive(true);
			mapDirty = false;
		} else if (mapDirty) {
			countActive(false);
			int spare = 0;
			mapDirty = false;
		}
		directGraphics = DirectUtils.getDirectGraphics(g);
		// frameBuffer rows are 106 pixels wide and stored as 16-bit 4444 ARGB. Here 103 rows are drawn
		// starting at screen y 12.
		directGraphics.drawPixels(frameBuffer, false, 0, 106, 0, 12, 106, 103, 0, 4444);
		if (awaitingFirstLaunch) {
			redrawFlags |= 0x1034;
			if (screenFrames % 8 < 4) {
				redrawFlags |= 0x100;
			}
		}
		drawHud(g);
		if (stage >= 35) {
			g.setClip(0, 12, 106, 103);
			paintVehicles(g);
		} else {
			for (int i = 0; i < actorCount; i++) {
				if (actors[i] != null) {
					paintBlock(actors[i], g);
					if (((int[]) actors[i][0])[19] == 0) {
						actors[i] = null;
					}
				}
			}
			g.setClip(0, 12, 106, 103);
		}
		paintShots(g);
		paintParticles(g);

		// drops
		for (int i = 0; i < dropCount; i++) {
			drawDrop(drops[i], g);
		}
		if (bounceCount > 0) {
			int x = barAnimStep < 8 ? 64 - barAnimStep * 8 : 18;
			if (bounceCount < 10) {
				g.setColor(floorBarColors[bounceCount - 1][0]);
			} else {
				g.setColor(floorBarColors[3][0]);
			}
			g.fillRect(x - 11, 113, 128 - 2 * x, 2);
			barAnimStep++;
		}
		if ((((int[]) player[0])[5] & 0x20) != 0) {
			if (timerCount < 3) {
				int w = barWidths[((int[]) player[0])[9]];
				int x = (((int[]) player[0])[0] >> 8) - (w >> 1);
				int y = ((int[]) player[0])[1] >> 8;
				g.setColor(0xffffff);
				g.fillRect(x, y, w, 4);
				g.fillRect(x + 3, y + 4, w - 6, 4);
			}
		} else if (player != null) {
			drawPaddle(player, g);
		}
		for (int i = 0; i < ballCount; i++) {
			if (balls[i] != null) {
				drawBall(balls[i], g);
			}
		}
		redrawFlags = 1;
	}

	private static void resetPlayer() {
		endState = -1;
		timerCount = 0;
		// Every slot is cleared, not only the first ballCount, so none is left over from before.
		for (int i = 0; i < balls.length; i++) {
			if (balls[i] != null) {
				balls[i] = null;
			}
		}
		ballCount = 0;
		((int[]) player[0])[6] = 0;
		((int[]) player[0])[7] = 0;
		((long[]) player[1])[1] = 0L;
		((long[]) player[1])[2] = 0L;
		((long[]) player[1])[3] = 0L;
		((long[]) player[1])[4] = 0L;
	}

	private static void enterTitle() {
		leftSoftKey = 43;
		redrawFlags |= 0xc000;
		playSound(1, 10);
	}

	private static void releaseResources() {
		player = null;
		if (balls != null) {
			for (int i = 0; i < ballCount; i++) {
				balls[i] = null;
			}
			balls = null;
		}
		if (drops != null) {
			for (int i = 0; i < dropCount; i++) {
				drops[i] = null;
			}
			drops = null;
		}
		// messages and queuedMessages are cleared only when labels is set.
		if (labels != null) {
			for (int i = 0; i < labelCount; i++) {
				labels[i] = null;
			}
			labels = null;
			messages = null;
			queuedMessages = null;
		}
		if (actors != null) {
			for (int i = 0; i < actors.length; i++) {
				actors[i] = null;
			}
		}
		releaseLevel();
		leaveStage();
		ballCount = 0;
		dropCount = 0;
		labelCount = 0;
		queuedMessageCount = 0;
	}

	/** Frees what releaseResources leaves of the level: laser shots and block debris. */
	private static void releaseLevel() {
		clearShots();
		for (int i = 0; i < particleCount; i++) {
			particleSprites[i] = null;
		}
		particleSprites = null;
		particleCount = 0;
	}

	/** Loads the game data step by step, one step per call. */
	private void loadScreen() {
		// nextAction is incremented before the switch, so step 0 runs only when nextAction is -1 on
		// entry. Steps without a case do nothing and only pass time, and step 20 ends loading.
		nextAction++;
		switch (nextAction) {
			case 0:
				resources[111] = null;
				resources[110] = null;
				releaseResources();
				collisionMap = null;
				resources[60] = null;
				resources[31] = null;
				resources[52] = null;
				resources[69] = null;
				resources[84] = null;
				resources[79] = null;
				resources[88] = null;
				resources[107] = null;
				activeSprite = null;
				System.gc();
				return;
			case 5:
				frameBuffer = null;
				backBuffer = null;
				collisionMap = null;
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
					bounds = new int[mapV[2][0]][mapV[2][1]];
					fuelLevels = new int[mapV[3][0]][mapV[3][1]];
					ammoCounts = new int[mapV[5][0]][mapV[5][1]];
					dropTypes = new int[mapV[6][0]][mapV[6][1]];
					parseFlags = new int[mapV[13][0]][mapV[13][1]];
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
										bounds[mapV[2][0]][j] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
									}
									mapV[2][0]++;
									break;
								}
							case 3:
								{
									int length = data[readPos++] & 0xff;
									for (int j = 0; j < length; j++) {
										fuelLevels[mapV[3][0]][j] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
									}
									mapV[3][0]++;
									break;
								}
							case 5:
								{
									int length = data[readPos++] & 0xff;
									for (int j = 0; j < length; j++) {
										ammoCounts[mapV[5][0]][j] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
									}
									mapV[5][0]++;
									break;
								}
							case 6:
								{
									int length = data[readPos++] & 0xff;
									for (int j = 0; j < length; j++) {
										dropTypes[mapV[6][0]][j] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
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
					clearResources();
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
				clearResources();
				return;
			case 20:
				if (continuePending != 1) {
					enterTitle();
					setScreen(26);
				} else {
					continuePending = 0;
					setScreen(13);
				}
				hasPanel = false;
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
		if ((width = 100 * value / max) > 100) {
			width = 100;
		}
		g.setColor(-1);
		g.fillRect(14, y, width, 2);
	}

	private static void loadResource(int slot, int id) {
		if (resources[slot] == null) {
			resources[slot] = createEmptyObject();
			parseSprite(resources[slot], readResource(id), 0);
		}
	}

	private static void pushMenu() {
		menuDepth++;
		menuStateStack[menuDepth] = currentScreen;
		menuStack[menuDepth] = currentMenu;
		menuSelectionStack[menuDepth] = menuCursor;
		menuCursor = 1;
		screenFrames = 0;
		screenMillis = 0L;
	}

	private static void popMenu() {
		if (menuStateStack[menuDepth] != 14) {
			setMenu(menuStack[menuDepth], menuSelectionStack[menuDepth]);
		}
		setScreen(menuStateStack[menuDepth]);
		menuDepth--;
		screenFrames = 0;
		screenMillis = 0L;
		redrawFlags = 6204;
		dialogMode = false;
	}

	private static void clearMenuStack() {
		menuDepth = -1;
		screenFrames = 0;
		screenMillis = 0L;
		for (int i = 0; i < 5; i++) {
			menuStack[i] = null;
			menuSelectionStack[i] = 0;
		}
	}

	private static void initMenu(int[] menu) {
		if (menu != mainMenu) {
			pushMenu();
		} else {
			screenFrames = 0;
			screenMillis = 0L;
		}
		dialogMode = isDialogMenu(menu);
		if (dialogMode) {
			setMenu(menu, 2);
			return;
		}
		setMenu(menu, 1);
	}

	private static int findItem(int[] menu, int id) {
		for (int i = 1; i < menu.length - 2; i++) {
			if ((menu[i] & 0xffff) == id) {
				return i;
			}
		}
		return -1;
	}

	private static void setMenu(int[] menu, int selection) {
		if (menu == optionsMenu) {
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
		menuCursor = selection;
		// the last two entries of a menu hold its soft key labels
		rightSoftKey = currentMenu[currentMenu.length - 2];
		leftSoftKey = currentMenu[currentMenu.length - 1];
	}

	private static void drawSoftkeySprite(Graphics g, int rightLabel, int leftLabel) {
		if (leftLabel != 4) {
			drawText(resources[1], g, readString(leftLabel), 1, 125 + (leftLabel == 49 ? 7 : 0), 36);
		}
		if (rightLabel != 4) {
			drawText(resources[1], g, readString(rightLabel), 127, 125, 40);
		}
	}

	private static boolean isDialogMenu(int[] menu) {
		if (menu != confirmMenu && menu != promptMenu && menu != noticeMenu && menu != gameOverMenu && menu != questionMenu) {
			return false;
		}
		return true;
	}

	private static byte[] getStrSprite(int stringIndex) {
		// String 34 gets string 24 or 25 appended to it, depending on soundEnabled.
		if (stringIndex == 34) {
			return concatBytes(readString(stringIndex), readString(soundEnabled ? 24 : 25));
		}
		if (stringIndex == 85) {
			continueCost = 0L;
			String text = new StringBuffer().append(new String(readString(84))).append("\n").toString();
			if (continueCost != 0L) {
				text = new StringBuffer().append(text).append(new String(readString(202))).append(" ")
						.append(identity(formatMoney(continueCost))).append("\n").toString();
			}
			return new StringBuffer().append(text).append(new String(readString(85))).toString().getBytes();
		}
		return readString(stringIndex);
	}

	private static void handleMenuInput() {
		int prevKeys = currentMenu != mainMenu && currentMenu != optionsMenu ? 1028 : 257;
		int nextKeys = currentMenu != mainMenu && currentMenu != optionsMenu ? 4104 : 16386;
		if ((keyState & prevKeys) != 0) {
			menuCursor--;
			if (!clampSelection) {
				if (menuCursor <= 0) {
					menuCursor = currentMenu.length - 3;
				}
			} else if (menuCursor <= 0) {
				menuCursor = 1;
			}
		} else if ((keyState & nextKeys) != 0) {
			menuCursor++;
			if (!clampSelection) {
				if (menuCursor > currentMenu.length - 3) {
					menuCursor = 1;
				}
			} else if (menuCursor > currentMenu.length - 3) {
				menuCursor = currentMenu.length - 3;
			}
		}
		if ((keyState & 0x100000) != 0) {
			if (rightSoftKey != 4) {
				runOpcode(rightSoftKey);
				return;
			}
		} else if ((keyState & 0x80000) != 0) {
			redrawFlags |= 0x800;
			if (leftSoftKey != 4) {
				runOpcode(leftSoftKey);
				return;
			}
		} else if ((keyState & 0x810) != 0) {
			redrawFlags |= 0x800;
			if ((currentMenu[menuCursor] & 0x10000) == 0) {
				runOpcode(currentMenu[menuCursor]);
			}
		}
	}

    private static void runOpcode(int v)
    {
        // <editor-fold defaultstate="collapsed" desc="Opcode">
        // the low 16 bits hold the opcode; entries flagged with 0x10000 are ignored
        if ((v & 0x10000) == 0)
        {
            if ((v & 0xFFFF) == 43)
            {
                runOpcode(currentMenu[menuCursor]);
            }
            else
                switch (v & 0xFFFF)
                {
                    case 21:
                        continuePending = 1;
                        setScreen(1);
                        break;
                    case 52:
                        initMenu(promptMenu);
                        break;
                    case 9:
                        exitRequested = true;
                        break;
                    case 32:
                        popMenu();
                        break;
                    case 19:
                        setScreen(1);
                        break;
                    case 6:
                        initMenu(mainMenu);
                        setScreen(29);
                        releaseResources();
                        collisionMap = null;
                        resources[60] = null;
                        resources[31] = null;
                        resources[52] = null;
                        resources[69] = null;
                        resources[84] = null;
                        resources[79] = null;
                        resources[88] = null;
                        resources[107] = null;
                        activeSprite = null;
                        frameBuffer = null;
                        backBuffer = null;
                        break;
                    case 15:
                        resetGame();
                        popMenu();
                        break;
                    case 17:
                        soundEnabled = true;
                        playSound(0, 20);
                        saveGame();
                        clearMenuStack();
                        setMenu(mainMenu, 1);
                        dialogMode = false;
                        setScreen(29);
                        break;
                    case 18:
                        soundEnabled = false;
                        saveGame();
                        clearMenuStack();
                        setMenu(mainMenu, 1);
                        dialogMode = false;
                        setScreen(29);
                        break;
                    case 49:
                        popMenu();
                        break;
                    case 35:
                        initMenu(noticeMenu);
                        break;
                    case 13:
                    case 3:
                    case 10:
                    case 42:
                    case 16:
                    case 7:
                        {
                            // Progress is saved only when leaving the optionsMenu menu.
                            if (currentMenu == optionsMenu)
                            {
                                saveGame();
                            }
                            popMenu();
                            break;
                        }
                    case 26:
                    case 27:
                        {
                            stopSound();
                            initMenu(((v & 0xFFFF) == 26) ? 0 : 1);
                            break;
                        }
                    case 86:
                        subtractMoney(continueCost);
                        lives = 10;
                        setScreen(13);
                        nextAction = 10;
                        saveGame();
                        break;
                    case 87:
                        subtractMoney(continueCost);
                        setScreen(1);
                        playSound(0, 1);
                        if (lives < 1) lives = 10;
                        saveGame();
                        break;
                    case 12:
                        setScreen(13);
                        break;
                    case 22:
                        initMenu(optionsMenu);
                        break;
                    case 28:
                        initMenu(questionMenu);
                        break;
                    case 193:
                        if(lives < 99) {
                            // The intro text is refreshed only while lives are below 99.
                            introText = new String(readString(200));
                        }
                        setScreen(15);
                        introNextScreen = 3;
                        break;
                    case 34:
                        soundEnabled = !soundEnabled;
                        if (soundEnabled)
                        {
                            if (currentMenu == optionsMenu)
                            {
                                playSound(0, 10);
                            }
                            else
                            {
                                playSound(5, 1);
                            }
                        }
                        else
                        {
                            stopSound();
                        }
                        break;
                }
        }
        // </editor-fold>
    }

    private static void drawPanel(Graphics g, int y, int h)
    {
        g.setColor(8239872);
        g.fillRect(0, y, 128, h);
        g.setColor(-2130683819);
        g.fillRect(0, y + 3, 128, h - 6);
    }

    private static void drawMenu(Graphics g, boolean mode)
    {
        g.setClip(0, 0, 128, 128);
        int maxItemLen = measureMaxWidth(1, currentMenu);
        // <editor-fold defaultstate="collapsed" desc="Info dialog">
        if (dialogMode)
        {
            drawPanel(g, 75, 40);
            setFlags(resources[1], 3);
            byte[] k = new String(getStrSprite(currentMenu[0] & 0xFFFF)).getBytes();
            short[] indx1 = wrapText(resources[1], k, 0x80, 50);
            drawTextLines(resources[1], k, indx1, 64, 89, 0, 10, 3, -1);
            drawText(resources[1], g, getStrSprite(currentMenu[1]& 0xFFFF), 47, 102, 17);
            drawText(resources[1], g, getStrSprite(currentMenu[2]& 0xFFFF), 82, 102, 17);
            int t = menuCursor == 1 ? 47 : 82;
            drawModule(resources[1], g, 132, t - 20, 100, 1);
        }
         // </editor-fold>
        else if (mode)
        {
            int i, y = 46;
            int end = currentMenu.length - 3;
            for (i = 1; i <= end; i++)
            {
                // <editor-fold defaultstate="collapsed" desc="Dumb menu">
                if ((redrawFlags & 2048) != 0)
                {
                    drawText(resources[1], g, getStrSprite(currentMenu[i] & 65535), 125, y, 0x18);
                }
                else if ((i <= menuCursor + 1 && i >= menuCursor - 1) || menuCursor == 0 || menuCursor == currentMenu.length - 1)
                {
                    int wp = stringWidth(resources[1], new String(getStrSprite(currentMenu[i] & 65535))) + 5;
                    if (wp < 72)
                    {
                        wp = 72;
                    }
                    if (i == menuCursor)
                    {
                        g.setColor(9764125);
                        g.fillRect(128 - wp, y - 2 - 1, 94, 10);
                        g.setColor(7385180);
                        g.fillRect(128 - wp + 2, y - 1 - 1, 90, 8);
                    }
                    else
                    {
                        g.setColor(5068702);
                        g.fillRect(128 - wp, y - 2 - 1, 94, 10);
                    }
                    drawText(resources[1], g, getStrSprite(currentMenu[i] & 65535), 125, y, 0x18);
                }
                // </editor-fold>
                y += 10;
            }
        }
        else
        {
            // <editor-fold defaultstate="collapsed" desc="Simple menu">
            drawPanel(g, 95, 20);
            int dx = 0;
            if ((screenFrames) % 4 < 2)
            {
                dx = 3;
            }
            drawModule(resources[1], g, 132, 10 + dx, 100, 0);
            drawModule(resources[1], g, 132, 118 - dx, 100, 1);
            drawText(resources[1], g, getStrSprite(currentMenu[menuCursor] & 65535), 100 - (maxItemLen >> 1), 102, 0x11);
            // </editor-fold>
        }
        if ((dialogMode || !mode) && currentScreen != 14)
        {
            g.setColor(0x0);
            g.fillRect(0, 115, 128, 13);
            drawSoftkeySprite(g, rightSoftKey, leftSoftKey);
        }
    }

    private static void drawScreen(Graphics g)
    {
        if (hasPanel)
        {
            rightSoftKey = currentMenu[currentMenu.length - 2];
            leftSoftKey = currentMenu[currentMenu.length - 1];
            if ((currentMenu[menuCursor] & 0x10000) != 0)
            {
                if (rightSoftKey == 43)
                {
                    rightSoftKey = 4;
                }
                if (leftSoftKey == 43)
                {
                    leftSoftKey = 4;
                }
            }
            drawMenu(g, false);
            drawSoftkeySprite(g, rightSoftKey, leftSoftKey);
        }
        else
        {
            drawMenu(g, true);
        }
    }

    private static int measureMaxWidth(int fontId, int[] buf)
    {
        int str2;
        int max = 0;
        int end = buf.length - 3;
        str2 = 1;
        String kv = new String(getStrSprite(buf[str2] & 65535));
        max = stringWidth(resources[fontId], kv);
        for (str2 = 2; str2 <= end; str2++)
        {
            kv = new String(getStrSprite(buf[str2] & 65535));
            if (max < stringWidth(resources[1], new String(getStrSprite(buf[str2] & 65535))))
            {
                max = stringWidth(resources[1], new String(getStrSprite(buf[str2] & 65535)));
            }
        }
        return max;
    }

    private static String identity(String s)
    {
        return s;
    }

    private static void initMenu(int type)
    {
        // The current state is pushed first so popMenu on exit returns to the screen that opened
        // the menu.
        pushMenu();
        setScreen(6);
        pageIndex = 0;
        pageType = type;
        // Type 0 pages through 7 texts, any other type shows one.
        pageCount = (type == 0) ? 7 : 1;
    }

    private static void handleKeys()
    {
        // <editor-fold defaultstate="collapsed" desc="Input">
        if ((keyState & 0x404) != 0)
        {
            pageIndex--;
            if (pageIndex < 0)
            {
                pageIndex = pageCount - 1;
            }
        }
        if ((keyState & 0x81008) != 0)
        {
            pageIndex++;
            if (pageIndex >= pageCount)
            {
                pageIndex = 0;
            }
        }
        if ((keyState & 1048576) != 0)
        {
            // With gameCompleted set, this leaves to the main menu and frees game data instead of
            // returning to the previous state.
            if (gameCompleted)
            {
                setMenu(mainMenu, 1);
                setScreen(29);
                releaseResources();
                collisionMap = null;
                resources[60] = null;
                resources[31] = null;
                resources[52] = null;
                resources[69] = null;
                resources[84] = null;
                resources[79] = null;
                resources[88] = null;
                resources[107] = null;
                activeSprite = null;
                frameBuffer = null;
                backBuffer = null;
            }
            else
            {
                popMenu();
            }
        }
        // </editor-fold>
    }

    private static void drawLabels()
    {
        int str2 = (pageType == 0) ? 186 : 106, txid = 0, w = (pageType == 0) ? 78 : 128;
        if (pageType == 0)
        {
            str2 = 186;
            txid = 0;
        }
        else
        {
            str2 = 106;
            txid = 62;
        }
        setFlags(resources[1], 1);
        String hc = new String(readString(str2 + pageIndex));
        if (pageType != 0)
        {
            // the "xxx" placeholder is replaced by the version string
            int i = hc.indexOf("xxx");
            hc = hc.substring(0, i) + version + hc.substring(i + 3, hc.length() - 1);
        }
        byte[] k = hc.getBytes();
        drawText(resources[1], readString((pageType == 0) ? 185 : 105), 64, 7, 0x11);
        setFlags(resources[1], 5);
        short[] indx1 = wrapText(resources[1], k, 128, w);
        drawTextLines(resources[1], k, indx1, txid, 64, 0, 10, (pageType == 0) ? 6 : 3, -1);
    }

    private static void drawIntro(Graphics g)
    {
        g.setColor(5068702);
        g.fillRect(0, 0, 128, 128);
        setFlags(resources[1], 2);
        drawSoftkeySprite(g, 42, (pageType == 0) ? 197 : 4);
        drawLabels();
    }

    private static void drawVehicle(final Object[] entity, final Graphics canvas) {
        if (((int[]) entity[4])[2] == 0) {
            setPosition((Object[]) entity[6], ((int[]) entity[0])[0], ((int[]) entity[0])[1]);
        }
        // positions are kept in fixed point with 8 fractional bits
        drawFrame(resources[((short[]) entity[3])[0]], canvas, 0, ((int[]) entity[0])[0] >> 8, ((int[]) entity[0])[1] >> 8, 0);
    }

    private static boolean overlapsObject(final Object[] foreground, final Object[] foreground2) {
        final int zMin = Math.max(((int[]) foreground[0])[0], ((int[]) foreground2[0])[0] - (((int[]) foreground2[0])[4] >> 1));
        final int zMax = Math.min(((int[]) foreground[0])[0] + 2560, ((int[]) foreground2[0])[0] + (((int[]) foreground2[0])[4] >> 1));
        final int xMin = (((int[]) foreground[0])[1] < ((int[]) foreground2[0])[1]) ? ((int[]) foreground2[0])[1] : ((int[]) foreground[0])[1];
        final int xMax = (((int[]) foreground[0])[1] + 1280 < ((int[]) foreground2[0])[1] + 2048) ? (((int[]) foreground[0])[1] + 1280) : (((int[]) foreground2[0])[1] + 2048);
        return zMin <= zMax && xMin <= xMax;
    }

    private static void checkEdges(final Object[] object) {
        if (((int[]) object[4])[2] == 2) {
            return;
        }
        if (((int[]) object[0])[0] < 2048) {
            edgeHit = true;
            directionRight = true;
        } else if (((int[]) object[0])[0] > 24576 - 2048) {
            directionRight = false;
            edgeHit = true;
        }
    }

    private static void hitVehicle(final Object[] object) {
        if (((int[]) object[4])[2] != 0) {
            return;
        }
        restartAnimation(object, (byte)3);
        ((int[]) object[4])[1]--;
        // When the countdown in [4][1] runs out, the object switches to state 2. checkEdges then
        // skips it, and findVehicleHits only marks it in vehicleHit.
        if (((int[]) object[4])[1] <= 0) {
            ((int[]) object[4])[2] = 2;
            setAnimation(object, (byte)1);
        }
    }

    public final synchronized void keyPressed(final int n) {
        heldKeys |= keyToMask(n);
    }

    public final synchronized void keyRepeated(final int n) {
        heldKeys |= keyToMask(n);
    }

    public final synchronized void keyReleased(final int n) {
        // Keys already seen held by a frame stop being held on release. Any other key keeps its
        // held bit and is recorded in releasedKeys, so the next frame still sees it.
        if ((lastHeldKeys & keyToMask(n)) != 0x0) {
            heldKeys &= ~keyToMask(n);
        } else {
            releasedKeys |= keyToMask(n);
        }
    }

    // Maps a key code to its bit in the key state masks.
    private static int keyToMask(final int n) {
        switch (n) {
            case KEY_STAR:
                return 131072;
            case KEY_POUND:
                return 262144;
            case -1:
                return 1;
            case -2:
                return 2;
            case -3:
                return 4;
            case -4:
                return 8;
            case -5:
                return 16;
            case -11:
            case -7:
                return 1048576;
            case -6:
                return 524288;
            case -10:
                return 32;
            case -13:
                return 2097152;
            case -14:
                return 4194304;
            case KEY_NUM0:
                return 65536;
            case KEY_NUM1:
                return 128;
            case KEY_NUM2:
                return 256;
            case KEY_NUM3:
                return 512;
            case KEY_NUM4:
                return 1024;
            case KEY_NUM5:
                return 2048;
            case KEY_NUM6:
                return 4096;
            case KEY_NUM7:
                return 8192;
            case KEY_NUM8:
                return 16384;
            case KEY_NUM9:
                return 32768;
            default:
                return 0x0;
        }
    }

    // Pack layout: 16-bit entry count, then 32-bit little-endian offsets, then the entry data.
    private static boolean loadResources(final String name, final boolean preload) {
        clearResources();
        packName = name;
        try {
            System.gc();
            final InputStream resourceAsStream = "a".getClass().getResourceAsStream(name);
            System.gc();
            packEntryCount = resourceAsStream.read() & 0xFF;
            packEntryCount += (resourceAsStream.read() & 0xFF) << 8;
            resourceOffsets = new int[packEntryCount];
            for (int i = 0; i < packEntryCount; ++i) {
                resourceOffsets[i] = (resourceAsStream.read() & 0xFF);
                resourceOffsets[i] += (resourceAsStream.read() & 0xFF) << 8;
                resourceOffsets[i] += (resourceAsStream.read() & 0xFF) << 16;
                resourceOffsets[i] += (resourceAsStream.read() & 0xFF) << 24;
            }
            if (preload) {
                packEntries = new byte[packEntryCount][];
                for (int j = 0; j < packEntryCount - 1; ++j) {
                    final int size;
                    if ((size = resourceOffsets[j + 1] - resourceOffsets[j]) > 0) {
                        packEntries[j] = new byte[size];
                        int got = 0;
                        while (got < size) {
                            final int r = resourceAsStream.read(packEntries[j], got, size - got);
                            if (r < 0) {
                                break;
                            }
                            got += r;
                        }
                    }
                }
            }
            resourceAsStream.close();
            System.gc();
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    private static void clearResources() {
        packName = null;
        resourceOffsets = null;
        packEntries = null;
        packEntryCount = 0;
        System.gc();
    }

    private static byte[] readResource(final int index) {
        // Valid indices are 0..packEntryCount-2. Out-of-range and empty items give null.
        if (index < 0 || index >= packEntryCount - 1) {
            return null;
        }
        final int size;
        if ((size = resourceOffsets[index + 1] - resourceOffsets[index]) == 0) {
            return null;
        }
        byte[] data = null;
        if (packEntries != null) {
            data = packEntries[index];
        } else {
            try {
                InputStream inputStream = "a".getClass().getResourceAsStream(packName);
                inputStream.skip(2 + 4 * packEntryCount + resourceOffsets[index]);
                data = new byte[size];
                for (int got = 0, r; got < size && (r = inputStream.read(data, got, size - got)) > 0; got += r);
                inputStream.close();
            } catch (Exception ex) {
            }
            System.gc();
        }
        return data;
    }

    private static void loadBackgroundImage(final int n) {
        try {
            if (frameBuffer == null) {
                frameBuffer = new short[10918];
            }
            loadResources("/bg", true);
            loadResource(109, 0);
            loadTileData();
            clearResources();
            final Image image = Image.createImage(106, 103);
            final Graphics graphics = image.getGraphics();
            for (int i = 0; i < 2; ++i) {
                drawFrame(resources[109], graphics, i, 0, i * 58, 0);
                drawFrame(resources[109], graphics, i, 53, i * 58, 1);
            }
            directGraphics.getPixels(frameBuffer, 0, 106, 0, 0, 106, 103, 4444);
            resources[109] = null;
        } catch (Exception ex) {
        }
    }

    private static void spawnBalls(final int count) {
        // At least one ball must exist, because index 0 is the template. The total is capped at
        // 5.
        if (ballCount <= 0) {
            return;
        }
        for (int i = 0; i < count; ++i) {
            if (ballCount >= 5) {
                break;
            }
            balls[ballCount] = createEmptyBall();
            copyBall(balls[ballCount], balls[0]);
            ((int[]) balls[ballCount][0])[2] = ((int[]) balls[(random.nextInt() & 0xFFF) % (ballCount - i)][0])[2] + (computeSpeed() - (random.nextInt() & 0xFFF) % (computeSpeed() * 2));
            ((int[]) balls[ballCount][0])[3] = -Math.abs(((int[]) balls[0][0])[3]);
            normalizeSpeed(balls[ballCount]);
            ((boolean[]) balls[ballCount][2])[1] = false;
            ++ballCount;
        }
    }

    public final synchronized void paint(final Graphics graphics) {
        renderFrame(graphics);
    }

    private static void drawHud(final Graphics graphics) {
        final String s = formatTime(timeLeft, true);
        if (redrawFlags == 1) {
            return;
        }
        graphics.setColor(backgroundColors[backgroundColorIndex]);
        setGraphics(graphics);
        if ((redrawFlags & 0x200) != 0x0) {
            graphics.fillRect(0, 0, 128, 12);
        }
        if ((redrawFlags & 0x1000) != 0x0) {
            graphics.fillRect(106, 12, 22, 103);
        }
        if ((redrawFlags & 0x4) != 0x0) {
            graphics.fillRect(111, 60, 21, 20);
            drawAllParts(resources[31], 9, 111, 60, 0);
            drawString(resources[1], new StringBuffer().append("").append(lives).toString(), 115, 70, 17);
        }
        if ((redrawFlags & 0x8) != 0x0) {
            graphics.fillRect(43, 0, 50, 12);
            drawAllParts(resources[31], 10, 31, 2, 0);
            drawString(resources[1], new StringBuffer().append("").append(identity(formatMoney(money))).toString(), 43, 5, 20);
        }
        if ((redrawFlags & 0x10) != 0x0) {
            graphics.fillRect(107, 25, 22, 20);
            drawAllParts(resources[31], 11, 112, 25, 0);
            drawString(resources[1], s, 116, 39, 17);
        }
        if ((redrawFlags & 0x120) != 0x0) {
            graphics.setColor(0);
            graphics.fillRect(0, 115, 128, 13);
            drawSoftkeySprite(graphics, rightSoftKey, leftSoftKey);
            if ((redrawFlags & 0x100) != 0x0) {
                drawString(resources[1], new String(readString(83)), 64, 96, 3);
            }
        }
        if ((redrawFlags & 0x2000) != 0x0) {
            paintFirstMessage(graphics);
        }
        redrawFlags = 1;
    }

    private static String formatTime(final long millis, final boolean b) {
        int seconds;
        // For example, 125000 ms gives 125 s, shown as "2:05".
        if ((seconds = (int)millis / 1000) != shownSecond) {
            shownSecond = seconds;
            redrawFlags |= 0x10;
        }
        final int minutes;
        final int minuteTens = (minutes = seconds / 60) / 10 % 10;
        final int minuteUnits = minutes % 10;
        final int secondTens = (seconds %= 60) / 10 % 10;
        final int secondUnits = seconds % 10;
        if (minuteTens + minuteUnits == 0 && b) {
            return new StringBuffer().append("0:").append(secondTens).append(secondUnits).toString();
        }
        return new StringBuffer().append(minuteTens + minuteUnits).append(":").append(secondTens).append(secondUnits).toString();
    }

    private static String formatMoney(final long amount) {
        if (amount > 0L) {
            StringBuffer stringBuffer = new StringBuffer(String.valueOf(amount));
            final int separatorCount = stringBuffer.length() / 3 - ((stringBuffer.length() % 3 == 0) ? 1 : 0);
            int deleteCount;
            final int droppedDigits;
            if ((droppedDigits = ((stringBuffer.length() > 16) ? 4 : ((stringBuffer.length() > 13) ? 3 : ((stringBuffer.length() > 10) ? 2 : ((stringBuffer.length() > 7) ? 1 : 0)))) * 3) <= 0) {
                deleteCount = 0;
            } else {
                deleteCount = droppedDigits;
            }
            stringBuffer = stringBuffer.reverse().delete(0, deleteCount);
            for (int i = 0; i < separatorCount - droppedDigits / 3; ++i) {
                stringBuffer.insert(i + i * 3 + 3, new String(readString(223)));
            }
            stringBuffer = stringBuffer.reverse();
            if (droppedDigits / 3 == 2) {
                stringBuffer = stringBuffer.append("M");
            } else if (droppedDigits / 3 == 1) {
                stringBuffer = stringBuffer.append("K");
            } else if (droppedDigits / 3 == 3) {
                stringBuffer = stringBuffer.append("B");
            } else if (droppedDigits / 3 == 4) {
                stringBuffer = stringBuffer.append("T");
            }
            return stringBuffer.toString();
        }
        return "0";
    }

    private static void addMoney(final long n) {
        money += n;
        if (money > 9999999999999L) {
            money = 9999999999999L;
        }
        redrawFlags |= 0x8;
    }

    private static void subtractMoney(final long n) {
        money -= n;
        if (money < 0L) {
            money = 0L;
        }
        redrawFlags |= 0x8;
    }

    private static int computeSpeed() {
        final int baseSpeed = 1152 + 256 * stage / 100;
        int timeBoost;
        if ((timeBoost = (int)((180000L - timeLeft) * 0L / 180000L)) > 0) {
            timeBoost = 0;
        }
        final int startSpeed = baseSpeed + timeBoost;
        // Without a maxBlockCount divisor only the base speed applies.
        if (maxBlockCount == 0) {
            return startSpeed;
        }
        int targetSpeed;
        // maxBlockCount is nonzero here, so this division and the one below are defined. The
        // result is capped at 1024.
        if ((targetSpeed = 1024 - (1024 - startSpeed + timeBoost) * (blockCount - (maxBlockCount - blockCount) * 4 / 5) / maxBlockCount) > 1024) {
            targetSpeed = 1024;
        }
        if (speedClimbDone) {
            // Each call may raise the speed over rampSpeed by at most
            // (1024 - startSpeed + timeBoost) / maxBlockCount. The raised value is kept in
            // rampSpeed only once more than 500 ms have passed since startTime.
            if (targetSpeed - rampSpeed > (1024 - startSpeed + timeBoost) / maxBlockCount) {
                targetSpeed = rampSpeed + (1024 - startSpeed + timeBoost) / maxBlockCount;
            }
            if (currentTime - startTime > 500L) {
                startTime = currentTime;
                rampSpeed = targetSpeed;
                return targetSpeed;
            }
            if (rampSpeed < startSpeed) {
                rampSpeed = startSpeed;
            }
            return rampSpeed;
        } else {
            if (startTime == 0L) {
                return startSpeed;
            }
            final int elapsedSeconds;
            // For the first 25 seconds the speed climbs linearly from the stage base toward
            // targetSpeed. After that it switches to the rate-limited branch above.
            if ((elapsedSeconds = (int)((currentTime - startTime) / 1000L)) <= 25) {
                final int stepPerSecond = (targetSpeed - baseSpeed) / 25;
                climbSpeed = stepPerSecond * elapsedSeconds + baseSpeed;
                rampSpeed = climbSpeed;
            } else {
                speedClimbDone = true;
                startTime = currentTime;
            }
            return climbSpeed;
        }
    }

    private static void saveGame() {
        // Record layout: version byte 15, stage, selectedBand, one byte per unlockedBands entry,
        // money as 8 little-endian bytes, then lives. Each value is truncated to a byte. With
        // 6 bands the record is 18 bytes.
        final byte[] array = new byte[600];
        int b = 0;
        array[b++] = 15;
        try {
            final RecordStore open = RecordStore.openRecordStore("BBD2", true);
            array[b++] = (byte) stage;
            array[b++] = (byte) selectedBand;
            for (int i = 0; i < unlockedBands.length; ++i) {
                array[b++] = (byte) unlockedBands[i];
            }
            b = writeLong(array, b, money);
            array[b++] = lives;
            if (open.getNumRecords() == 0) {
                open.addRecord(array, 0, b);
            } else {
                open.setRecord(1, array, 0, b);
            }
            open.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    private static void resetGame() {
        try {
            RecordStore.deleteRecordStore("BBD2");
            stage = 0;
            unlockedBands = new short[] { 1, 0, 0, 0, 0, 0 };
            selectedBand = 0;
            byteBuffer = new byte[3];
            for (int i = 0; i < byteBuffer.length; ++i) {
                byteBuffer[i] = 0;
            }
            unlockedBands[0] = 1;
            floorBarBounces = 1;
            money = 0L;
            lives = 10;
        } catch (Exception ex) {
        }
    }

    private static int writeLong(final byte[] array, int offset, final long value) {
        array[offset++] = (byte)(value & 0xFFL);
        array[offset++] = (byte)(value >>> 8 & 0xFFL);
        array[offset++] = (byte)(value >>> 16 & 0xFFL);
        array[offset++] = (byte)(value >>> 24 & 0xFFL);
        array[offset++] = (byte)(value >>> 32 & 0xFFL);
        array[offset++] = (byte)(value >>> 40 & 0xFFL);
        array[offset++] = (byte)(value >>> 48 & 0xFFL);
        array[offset++] = (byte)(value >>> 56 & 0xFFL);
        return offset;
    }

    private static long readLong(final byte[] array, int offset) {
        return ((long)array[offset++] & 0xFFL) | ((long)array[offset++] & 0xFFL) << 8 | ((long)array[offset++] & 0xFFL) << 16 | ((long)array[offset++] & 0xFFL) << 24 | ((long)array[offset++] & 0xFFL) << 32 | ((long)array[offset++] & 0xFFL) << 40 | ((long)array[offset++] & 0xFFL) << 48 | ((long)array[offset] & 0xFFL) << 56;
    }

    private static void loadSounds() {
        sounds = new Sound[9];
        loadResources("/snd", true);
        for (int i = 0; i < sounds.length; ++i) {
            final byte[] bytes = readResource(i);
            sounds[i] = new Sound(bytes, 1);
        }
        clearResources();
    }

    private static void playSound(final int index, final int loops) {
        if (!soundEnabled || index < 0) {
            return;
        }
        soundIndex = index;
        soundLoops = loops;
        soundPending = true;
    }

    private static void stopSound() {
        if (soundIndex == -1) {
            return;
        }
        if (sounds[soundIndex] == null) {
            return;
        }
        sounds[soundIndex].stop();
    }

    private static int randomInt(final int n) {
        return Math.abs(random.nextInt() % n);
    }

    // Integer square root, one result bit per step.
    private static int sqrt(int n) {
        int root = 0;
        int bitValue = 1 << 15;
        for (int i = 15; i >= 0; --i) {
            final int trial = root + root + bitValue << i;
            if (n >= trial) {
                root += bitValue;
                n -= trial;
            }
            bitValue >>= 1;
        }
        return root;
    }

    private static void loadTileData() {
        final byte[] array = readResource(4);
        int n = 4;
        final int count;
        spriteSizes = new short[count = (array.length - 4) / 2];
        for (int i = 0; i < count; ++i) {
            spriteSizes[i] = (short)((array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8));
        }
        final byte[] array2 = readResource(5);
        int n2 = 4;
        final int length;
        mapData = new byte[length = array2.length - 4];
        for (int i = 0; i < length; ++i) {
            mapData[i] = array2[n2++];
        }
    }

    private static int findVehicleHits(final Object[] array) {
        int flags = 0;
        int index = -1;
        if (vehicleTouched == null) {
            return 0;
        }
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 4; ++j) {
                ++index;
                vehicleTouched[index] = false;
                // The 2x4 table is flattened into indices 0..7. Objects in state 2 only set
                // vehicleHit, which is never cleared here. Other hits add the corner bits that
                // overlapsRect left in cornerMask.
                if (vehicles[i][j] != null && overlapsRect(array, ((int[]) vehicles[i][j][0])[0], ((int[]) vehicles[i][j][0])[1], 2560, 1280)) {
                    if (((int[]) vehicles[i][j][4])[2] == 2) {
                        vehicleHit[index] = true;
                    } else {
                        flags |= cornerMask;
                    }
                    vehicleTouched[index] = true;
                }
            }
        }
        return flags;
    }

    private static int sampleCollision(final Object[] array, final int n, final int n2, final short[][] array2) {
        int index = -1;
        cornerMask = 0;
        sampleOffsets[1] = ((int[]) array[0])[5];
        sampleOffsets[2] = ((int[]) array[0])[4];
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 3; ++j) {
                ++index;
                sampleCols[index] = (n + sampleOffsets[j]) / 1024;
                sampleRows[index] = (n2 + sampleOffsets[i]) / 1024;
                sampleTiles[index] = tileAt(sampleCols[index], sampleRows[index], array2);
            }
        }
        sampleCols[0] = sampleCols[1] + sampleCols[3] >> 1;
        sampleRows[0] = sampleRows[1] + sampleRows[3] >> 1;
        sampleTiles[0] = tileAt(sampleCols[0], sampleRows[0], array2);
        sampleCols[2] = sampleCols[1] + sampleCols[5] >> 1;
        sampleRows[2] = sampleRows[1] + sampleRows[5] >> 1;
        sampleTiles[2] = tileAt(sampleCols[2], sampleRows[2], array2);
        sampleCols[6] = sampleCols[3] + sampleCols[7] >> 1;
        sampleRows[6] = sampleRows[3] + sampleRows[7] >> 1;
        sampleTiles[6] = tileAt(sampleCols[6], sampleRows[6], array2);
        sampleCols[8] = sampleCols[5] + sampleCols[7] >> 1;
        sampleRows[8] = sampleRows[5] + sampleRows[7] >> 1;
        sampleTiles[8] = tileAt(sampleCols[8], sampleRows[8], array2);
        int n3 = 0;
        for (int k = 0; k < 9; ++k) {
            if (sampleTiles[k] >= 0) {
                n3 = 1;
            }
        }
        if (n3 == 0) {
            return cornerMask;
        }
        // Each corner checks four sample indices taken from its table. cornerTiles keeps the first
        // solid tile found, or the last empty value when there is none.
        for (int l = 0; l < 4; ++l) {
            if ((cornerTiles[0] = sampleTiles[topLeftSamples[l]]) >= 0) {
                cornerMask = 0x8;
                break;
            }
        }
        for (int n4 = 0; n4 < 4; ++n4) {
            if ((cornerTiles[1] = sampleTiles[topRightSamples[n4]]) >= 0) {
                cornerMask |= 0x4;
                break;
            }
        }
        for (int n5 = 0; n5 < 4; ++n5) {
            if ((cornerTiles[2] = sampleTiles[bottomLeftSamples[n5]]) >= 0) {
                cornerMask |= 0x2;
                break;
            }
        }
        for (int n6 = 0; n6 < 4; ++n6) {
            if ((cornerTiles[3] = sampleTiles[bottomRightSamples[n6]]) >= 0) {
                cornerMask |= 0x1;
                break;
            }
        }
        return cornerMask;
    }

    private static boolean overlapsRect(final Object[] array, final int n, final int n2, final int n3, final int n4) {
        cornerMask = 0;
        final int n5 = ((int[]) array[0])[0] - ((int[]) array[0])[5];
        final int n6 = ((int[]) array[0])[1] - ((int[]) array[0])[5];
        boolean b = false;
        if (n5 + ((int[]) array[0])[4] >= n && n5 + 256 < n + n3 && n6 + ((int[]) array[0])[4] >= n2 && n6 + 256 < n2 + n4) {
            b = true;
        }
        if (!b) {
            return false;
        }
        final boolean b2 = n5 + 256 >= n && n5 + 256 <= n + n3 && n6 + 256 >= n2 && n6 + 256 <= n2 + n4;
        cornerMask = (b2 ? 8 : 0);
        cornerMask |= ((n5 + ((int[]) array[0])[4] >= n && n5 + ((int[]) array[0])[4] <= n + n3 && n6 + 256 >= n2 && n6 + 256 <= n2 + n4) ? 4 : 0);
        cornerMask |= ((n5 + 256 >= n && n5 + 256 <= n + n3 && n6 + ((int[]) array[0])[4] >= n2 && n6 + ((int[]) array[0])[4] <= n2 + n4) ? 2 : 0);
        cornerMask |= ((n5 + ((int[]) array[0])[4] >= n && n5 + ((int[]) array[0])[4] <= n + n3 && n6 + ((int[]) array[0])[4] >= n2 && n6 + ((int[]) array[0])[4] <= n2 + n4) ? 1 : 0);
        return cornerMask != 0;
    }
}
