import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

/**
 * Game state lives in static fields, so helper methods reach it without an instance. Entities such
 * as balls are Object[] records built by allocateRecord: each slot holds a typed array, and code
 * reads those arrays by fixed index.
 */
public final class GameScreen extends FullCanvas implements Runnable {
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static int canvasWidth;
    public static int canvasHeight;
    public static byte[] resourceData;
    public static byte resourceState;
    public static short[] shortBuffer = new short[100];
    public static int pendingKey = -1;
    public static int lastKey = -1;
    public static int keyState = 0;
    public static int frameCount;
    public static int animationTick;
    public static int cursorX;
    public static int cursorY;
    public static String[] texts;
    public static String version = "x.x.x";
    public static int menuIndex;
    public static int menuTop;
    public static int menuSize;
    public static boolean running = true;
    public static long lastFrameTime;
    public static int[] sizeSteps = {16, 19, 23, 28, 34, 38};
    public static long startTime;
    public static Random random = new Random();
    public static int score;
    public static int level;
    public static Object[] paddle;
    public static Object[][] balls;
    public static Object[][] bricks;
    public static int ballCount;
    public static byte gameState;
    public static long stateTime;
    public static int fontHeight = 16;
    public static boolean paused = false;
    public static boolean soundOn = true;
    public static long timeLimit = 180000L;
    public static long timeLeft;
    public static byte stage;
    public static byte lives = 1;
    public static byte stageResult;
    public static int bonusScore;
    public static int[][] brickPalette = {{3182832, 53488, 15790320, 53488, 3182832},
            {9870080, 13686786, 16776960, 13686786, 9870080}, {6767616, 11367168, 16755203, 11367168, 6767616},
            {7602176, 12387075, 16711680, 12387075, 7602176}};
    public static int offsetX;
    public static int offsetY;
    public static int scrollX;
    public static int scrollY;
    public static String message;
    public static int[] messageLines;
    public static int messageTimer;
    public static byte[][] levelData;
    public static short[] levelOffsets;
    public static Graphics bufferGraphics;
    public static short[] textIndexes;
    public static int zoom;
    public static int[] backgroundColors;
    public static int originX;
    public static int originY;
    public static short[] unlockedStages;
    public static byte[] settings;
    public static boolean vibrationOn;
    public static boolean musicOn;
    public static int currentSound;
    public static int soundVolume;
    public static Sound[] sounds;
    public static short[] recordValues;
    public static byte[] recordNames;
    public static int playfieldLeft;
    public static int playfieldTop;
    public static int playfieldRight;
    public static int playfieldBottom;
    public static int[] layerX;
    public static int[] layerY;
    public static int bonusX;
    public static int bonusY;
    public static int bonusType;
    public static int bonusTimer;
    public static boolean[] activeFlags;
    public static boolean[] visibleFlags;
    public static boolean[] dirtyFlags;
    public static int[] slotValues;
    public static int[] slotTargets;
    public static int[] cellX;
    public static int[] cellY;
    public static int[] cellState;
    public static byte[] idleFrames;
    public static byte[] moveFrames;
    public static byte[] hitFrames;
    public static byte[] deathFrames;
    public static int[] scaleParams;
    public static long frameStart;
    public static long lastTick;
    public static long frameDelta;
    public static long pauseStart;
    public static long elapsedTime;
    public static boolean redrawAll;
    public static boolean redrawHud;
    public static short[][] brickShapes;
    public static short[][] brickHits;
    public static short[][] brickColors;
    public static short[][] brickItems;
    public static byte[] brickTypes;
    public static Object[][] effects;
    public static int effectCount;
    public static boolean firstBall;
    public static int paddleMinX;
    public static int paddleMaxX;
    public static int ballMinY;
    public static int ballMaxY;
    public static int comboCount;
    public static int comboTimer;
    public static int[] itemCounts;
    public static Object[] capturedBall;
    public static int capturedCount;
    public static boolean laserOn;
    public static int laserTimer;
    public static boolean magnetOn;
    public static long magnetEnd;
    public static boolean slowOn;
    public static Object[][] bullets;
    public static int bulletCount;
    public static Object[][] items;
    public static int itemCount;
    public static int selectedItem;
    public static Object[][] particles;
    public static int particleCount;
    public static String[] menuItems;
    public static int menuSelection;
    public static int menuScroll;
    public static int menuVisible;
    public static Object[][] popups;
    public static int popupCount;
    public static boolean showHud;
    public static boolean showPopup;
    public static Object[][][] spriteSets;
    public static Object[] background;
    public static long lastInputTime;
    public static int[] rewardWeights;
    public static int rewardIndex;
    public static byte[][] imageData;
    public static short[][] imageOffsets;
    public static int nextLevelId;
    public static int levelId;
    public static boolean levelCleared;
    public static boolean gameOver;
    public static long levelStartTime;
    public static byte levelTheme;
    public static int levelTimer;
    public static byte difficultyMode;
    public static int[] levelOrder;
    public static int levelCursor;
    public boolean initialized = false;
    public static int touchedBrick;
    public static int touchedCount;
    public static int[][] tileX;
    public static int[][] tileY;
    public static int[][] tileWidth;
    public static int[][] tileHeight;
    public static int[][] tileState;
    public static int[][] tileColor;
    public static int[] mainMenuItems;
    public static int[] pauseMenuItems;
    public static int[] optionsMenuItems;
    public static int[] helpMenuItems;
    public static int[] extrasMenuItems;
    public static int[] soundMenuItems;
    public static int[] gameMenuItems;
    public static int[] aboutMenuItems;
    public static int[] currentMenu;
    public static int menuDepth;
    public static int[] menuStackSelection;
    public static int[][] menuStack;
    public static int[] menuStackScroll;
    public static int dialogId;
    public static boolean dialogOpen;
    public static int dialogX;
    public static int dialogY;
    public static boolean softKeyLeft;
    public static boolean softKeyRight;
    public static int textScroll;
    public static int textScrollMax;
    public static int textTop;
    public static int textHeight;
    public static int textLines;
    public static String inputText;
    public static int inputCursor;
    public static int inputLength;

    static {
        byte[] frameCounts = {1, 2, 2, 4, 4, 4, 3, 4, 4, 4, 4, 4};
        int[] frameValues = {14270, 4170, 6280, 143, 160, 73, 70, 16, 30, 14, 24, 20};
        zoom = 1;
        backgroundColors = new int[]{4926886, 4926886, 4926886, 4926886};
        unlockedStages = new short[]{1, 0, 0, 0, 0, 0};
        int[] scoreThresholds = {200000, 500000, 1000000, 200000, 500000, 1000000, 10000000, 50000000};
        vibrationOn = true;
        musicOn = false;
        currentSound = -1;
        layerX = new int[]{0, 0, 0, 0};
        layerY = new int[]{0, 0, 0, 0};
        activeFlags = null;
        visibleFlags = null;
        dirtyFlags = null;
        slotValues = new int[]{0, 0, 0, 0};
        slotTargets = new int[]{0, 0, 0, 0};
        cellX = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        cellY = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        cellState = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        idleFrames = new byte[]{0, 1, 3, 4};
        moveFrames = new byte[]{2, 1, 5, 4};
        hitFrames = new byte[]{6, 7, 3, 4};
        deathFrames = new byte[]{8, 5, 7, 4};
        scaleParams = new int[]{256, 0, 0};
        redrawAll = false;
        redrawHud = false;
        (new int[1])[0] = 5;
        (new int[1])[0] = 5;
        firstBall = true;
        capturedBall = null;
        laserOn = false;
        slowOn = false;
        selectedItem = -1;
        int[] flashColors = {16711680, 16773120, 255};
        spriteSets = (Object[][][]) null;
        background = null;
        rewardWeights = new int[]{3, 3, 2, 2, 1};
        imageData = new byte[2][];
        imageOffsets = new short[2][];
        gameOver = false;
        levelOrder = new int[]{0, 1, 2, 3, 4};
        touchedBrick = -1;
        mainMenuItems = new int[]{23, 17, 18, 4, 43};
        pauseMenuItems = new int[]{4, 19, 131093, 22, 26, 27, 28, 4, 43};
        optionsMenuItems = new int[]{4, 34, 52, 42, 43};
        helpMenuItems = new int[]{14, 15, 16, 4, 43};
        extrasMenuItems = new int[]{85, 86, 87, 4, 43};
        soundMenuItems = new int[]{5, 6, 7, 4, 43};
        gameMenuItems = new int[]{4, 32, 34, 35, 28, 42, 43};
        aboutMenuItems = new int[]{8, 9, 10, 42, 43};
        // The menu stack holds up to five levels; the selection and scroll arrays are indexed in
        // step with it.
        menuStackSelection = new int[5];
        menuStack = new int[5][];
        menuStackScroll = new int[5];
        dialogId = -1;
        inputText = null;
    }

    // The layout packs the first int value and the sizes of the record and of its
    // int, long, boolean, byte and short arrays into one long.
    private static Object[] allocateRecord(long layout) {
        int slot = 0;
        // Field widths are: first int 13 bits, record size 12 bits, int count 10 bits, and 7 bits
        // each for the long, boolean, byte and short counts. Arrays are stored in that order and
        // take a slot only when their count is nonzero, so a zero count shifts every later slot
        // down by one. The size must cover every nonzero array, or the store throws
        // ArrayIndexOutOfBoundsException; slots past the arrays stay null.
        int firstInt = (int) (layout >> 0 & 0x1fffL);
        int size;
        // A zero size yields null rather than an empty record.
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
            // Shorts are the last kind, so the slot counter is not advanced after them.
            record[slot] = new short[shortCount];
        }
        return record;
    }

    /**
     * Requires slot 0 to be an int array of at least 27 entries, as every ball record has.
     */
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
        // The layout 598169591267329 gives size 6, 27 ints (the first set to 1), 1 long, 8
        // booleans and 1 byte. That makes ball[0] int[27], ball[1] long[1], ball[2] boolean[8] and
        // ball[3] byte[1]. Slots 4 and 5 start null, and ball[4] later holds the animation.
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
        // = 1280. Later balls take nextBallSpeed instead.
        if (firstBall) {
            ((int[]) ball[0])[9] = 1152 + 256 * level / 100;
            firstBall = false;
        } else {
            ((int[]) ball[0])[9] = nextBallSpeed();
        }
        ((boolean[]) ball[2])[1] = false;
        ((boolean[]) ball[2])[2] = false;
        ((boolean[]) ball[2])[3] = false;
        ((boolean[]) ball[2])[4] = true;
        // Only a moving ball is normalized. normalizeSpeed would give a type-0 ball with zero
        // velocity a default vertical speed of 1152. A held ball also uses slot 2 as its offset
        // from the paddle (see moveBall).
        if (((int[]) ball[0])[2] != 0 || ((int[]) ball[0])[3] != 0) {
            normalizeSpeed(ball);
        }
        // Only type-0 balls get an animation here; for other types ball[4] stays null unless the
        // caller fills it.
        if (((byte[]) ball[3])[0] == 0) {
            ball[4] = createAnimation((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 52);
        }
        ((int[]) ball[0])[18] = 0;
        ((int[]) ball[0])[16] = 0;
        return ball;
    }

    /**
     * Overwrites ball in place with the position, velocity, size values and speed of source. The
     * ball gets a fresh animation and cleared counters, and bit 8 of the flags in slot 16 is not
     * copied.
     */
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
        ball[4] = createAnimation((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 52);
        ((int[]) ball[0])[20] = -1;
        ((int[]) ball[0])[16] = ((int[]) source[0])[16] & ~8;
        applyBallFlags(ball, ((int[]) ball[0])[16]);
        if ((((int[]) ball[0])[16] & 1) != 0) {
            ((byte[]) ((Object[]) ball[4])[2])[1] = 4;
        }
    }

    // Reflects the ball off a brick according to the brick's shape and the side that was hit.
    private static void bounceOffBrick(Object[] ball, int shape, int cellWidth, int cellHeight, boolean force,
            int unusedArg) {
        // When slot 4 equals 2817 and force is not set, the ball keeps its direction, speed and
        // position.
        if (((int[]) ball[0])[4] == 2817 && !force) {
            return;
        }
        // For the tests below, the position is shifted by (-1792, -3840), so the % cellWidth and %
        // cellHeight values are taken relative to that origin. The shift is undone at the end, and
        // no path returns in between. Java's % keeps the sign of the left operand, so a position
        // left of or above that origin gives a negative remainder. Each brick hit adds 13 + level
        // / 3 to the speed; for example, level 9 adds 16.
        byte side = getHitSide(ball);
        ((int[]) ball[0])[0] -= 1792;
        ((int[]) ball[0])[1] -= 3840;
        ((int[]) ball[0])[11] = 0;
        ((int[]) ball[0])[12] = 4;
        ((int[]) ball[0])[9] += 13 + level / 3;
        // A plain break leaves the switch and reaches the vertical flip after it, while break
        // bounce skips that flip. So cases ending in a plain break reverse both components, or
        // only the vertical one; the others change only what they set themselves. Sides are tested
        // as 1, 2, 4 and 8.
        bounce: {
            switch (shape) {
                case 1:
                    if (side == 1) {
                        // The ball's offset inside the cell along x is compared with its offset
                        // along y. The result picks between a horizontal and a vertical flip.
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
                // Other shapes keep their direction but are still renormalized to the raised
                // speed.
                default:
                    break bounce;
            }
            ((int[]) ball[0])[3] = -((int[]) ball[0])[3];
        }
        normalizeSpeed(ball);
        ((int[]) ball[0])[0] += 1792;
        ((int[]) ball[0])[1] += 3840;
    }

    /**
     * Flips the ball only when it moves toward the paddle. With upward set, a ball already rising
     * is left alone; without it, a ball already falling is left alone. Returns whether it bounced.
     */
    private static boolean bounceOffPaddle(Object[] ball, Object[] bat, int speedX, boolean upward) {
        if (((int[]) ball[0])[3] < 0 && upward) {
            return false;
        }
        if (((int[]) ball[0])[3] > 0 && !upward) {
            return false;
        }
        ((int[]) ball[0])[3] = -((int[]) ball[0])[3];
        // While the bat's long slot 1 is zero or less, the given speedX steers the ball; for
        // example, 400 becomes 500. normalizeSpeed below rescales the whole vector, so this
        // changes the angle rather than the final speed.
        if (((long[]) bat[1])[1] <= 0L) {
            ((int[]) ball[0])[2] = speedX * 5 / 4;
        }
        ((int[]) ball[0])[19] = 0;
        ((int[]) ball[0])[9] += 10 + level / 3;
        ((int[]) ball[0])[10] = 1000;
        // Slot 10 was just set to 1000, which keeps the percentage boost in slot 17;
        // normalizeSpeed clears that boost for any other value.
        normalizeSpeed(ball);
        return true;
    }

    /**
     * Box overlap test. The ball extends by slot 5 around its centre, and the paddle spans half
     * its slot-4 width on each side of its x and 2048 below its y. A hit also plays sound 5, so
     * every call that returns true plays it again.
     */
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
            // Type-0 balls never drop below speed 1024, except in level 18.
            if (((int[]) ball[0])[9] < 1024 && levelId != 18) {
                ((int[]) ball[0])[9] = 1024;
            }
            speed = ((int[]) ball[0])[9];
            // A zero vertical component is replaced before the ratio below divides by it.
            if (((int[]) ball[0])[3] == 0) {
                ((int[]) ball[0])[3] = 1152;
            }
            // A ratio |vx| * 256 / |vy| above 1024 means more than four times as much sideways
            // motion as vertical. In that case the vector becomes (±1024, ±256), a 4:1 slope that
            // keeps each sign, before rescaling.
            if (((((int[]) ball[0])[2] << 8) / ((int[]) ball[0])[3] < 0 ? -((((int[]) ball[0])[2] << 8) / ((int[]) ball[0])[3])
                    : (((int[]) ball[0])[2] << 8) / ((int[]) ball[0])[3]) > 1024) {
                ((int[]) ball[0])[3] = (((int[]) ball[0])[3] < 0 ? -1 : 1) * 256;
                ((int[]) ball[0])[2] = (((int[]) ball[0])[2] < 0 ? -1 : 1)
                        * ((((int[]) ball[0])[3] < 0 ? -((int[]) ball[0])[3] : ((int[]) ball[0])[3]) * 1024 >> 8);
            }
        }
        int length;
        // A zero-length vector is returned unchanged, which avoids dividing by zero.
        if ((length = isqrt(((int[]) ball[0])[2] * ((int[]) ball[0])[2] + ((int[]) ball[0])[3] * ((int[]) ball[0])[3])) == 0) {
            return;
        }
        if (((int[]) ball[0])[10] != 1000) {
            ((int[]) ball[0])[17] = 0;
        }
        // Slot 17 is a percentage boost on top of the speed; for example, speed 1200 with 25 gives
        // 1500. The components are scaled so their length is about that value, with integer
        // truncation.
        int boosted = speed + speed * ((int[]) ball[0])[17] / 100;
        ((int[]) ball[0])[2] = boosted * ((int[]) ball[0])[2] / length;
        ((int[]) ball[0])[3] = boosted * ((int[]) ball[0])[3] / length;
    }

    private static void drawBall(Object[] ball, Graphics graphics) {
        // The animation is moved to the ball before each draw, so int slots 0 and 1 are the only
        // source of the drawn position.
        setAnimationPosition((Object[]) ball[4], ((int[]) ball[0])[0], ((int[]) ball[0])[1]);
        drawAnimation((Object[]) ball[4], graphics);
    }

    /**
     * Velocity is in units per 50 ms of frame time. For example, a vertical speed of 1280 over a
     * 40 ms frameDelta moves 1024. The product is computed as long because frameDelta is long.
     */
    private static void moveBall(Object[] ball) {
        // Bit 8 of the flags and the boost in slot 17 end together once slot 18 runs out or the
        // ball stops rising.
        if ((((int[]) ball[0])[16] & 8) != 0 && (((int[]) ball[0])[18] <= 0 || ((int[]) ball[0])[3] >= 0)) {
            ((int[]) ball[0])[16] &= ~8;
            ((int[]) ball[0])[17] = 0;
        }
        if (((int[]) ball[0])[4] == 1792) {
            setAnimationState((Object[]) ball[4], (byte) 2);
            ((int[]) ball[0])[12] = 0;
        } else if (((int[]) ball[0])[12] == 0 && (((int[]) ball[0])[16] & 1) == 0) {
            setAnimationState((Object[]) ball[4], (byte) 1);
        }
        // A ball held by the paddle follows it.
        if (((boolean[]) ball[2])[3]) {
            ((int[]) ball[0])[0] = ((int[]) paddle[0])[0] + ((int[]) ball[0])[2];
            ((int[]) ball[0])[1] = ((int[]) paddle[0])[1] - ((int[]) ball[0])[5];
            return;
        }
        // Outside level 18, a zero component is nudged by 10 and the ball skips moving for this
        // frame, so it never travels exactly along an axis.
        if (levelId != 18) {
            if (((int[]) ball[0])[3] == 0) {
                ((int[]) ball[0])[3] += 10;
                return;
            }
            if (((int[]) ball[0])[2] == 0) {
                ((int[]) ball[0])[2] += 10;
                return;
            }
        }
        ((int[]) ball[0])[1] += (int) (((int[]) ball[0])[3] * frameDelta / 50L);
        ((int[]) ball[0])[0] += (int) (((int[]) ball[0])[2] * frameDelta / 50L);
    }

    /**
     * Each call raises the speed by 10 + level / 3 (for example, level 6 adds 12) and renormalizes
     * the velocity.
     */
    private static void speedUpBall(Object[] ball) {
        ((int[]) ball[0])[12] = 4;
        ((int[]) ball[0])[9] += 10 + level / 3;
        normalizeSpeed(ball);
    }
}
