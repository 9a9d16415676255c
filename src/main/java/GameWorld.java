/*
 * Holds the game's shared state in static fields on a MIDP Canvas that also implements Runnable.
 * It turns device key events into bit masks and loads packed resource files. The platform key
 * callbacks OR each key's bit into heldKeys, or put a quick release into actionFlags.
 * updateKeyState runs once per frame and compares heldKeys with the previous snapshot in
 * prevHeldKeys, giving newly pressed bits in keyState and newly released bits in releasedKeys.
 * clearPendingKeys must follow a frame's use of those bits, so a deferred release lands one frame
 * late instead of being lost. loadResource keeps one pack at a time, keyed by resourceName, and
 * clearResource drops it.
 */

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every field except finished is static, so code reaches the game state through the class; an
 * instance is still needed to receive the Canvas key callbacks, which write into that static
 * state.
 */
public final class GameWorld extends Canvas implements Runnable {
  /** Version string. */
  /**
   * Appended to the first help line when drawHelpText runs with textBase 109.
   */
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
  /**
   * When nonzero, the text for id 102 adds a line with the formatted bonusTime; zero selects a
   * different header chunk instead.
   */
  public static long bonusTime;
  /**
   * Decremented once per pickup in collectItem; nothing shown here guards it against going below
   * zero.
   */
  public static int actionsLeft = 0;
  /**
   * Unlock count compared against the thresholds in dataBuffer by updateMenu2 to find the tier
   * already reached.
   */
  public static byte unlockCount = 0;
  /**
   * Thresholds scanned in index order; the tier is the last index whose value is met, and
   * dataBuffer[0] is the level that triggers the one-time bonus notice.
   */
  /**
   * Filled by loadLevelTables with columns 6, 7 and 8 of every cardData row, narrowed to bytes
   * and sorted ascending.
   */
  public static byte[] dataBuffer;
  /**
   * resetUnlocks writes the first 50 entries, so the array must hold at least 50.
   */
  public static boolean[] unlockedFlags;
  /**
   * Read in groups of four per menuSecond option: option j checks indices j*4 to j*4+3.
   */
  /**
   * Reward purchase flags indexed as pageIndex2 * 4 + slot; with 5 pages the shown code reads
   * indices 0 through 19, so the array needs at least 20 entries.
   */
  public static boolean[] completedFlags;
  public static boolean[] newlyUnlocked;
  public static Random random = new Random();
  public static int frameCounter2;
  public static boolean isBonusMode = false;
  public static int cursorX3 = 0;
  public static int bestScore2 = 0;
  public static int bonusStageState;
  public static int combo2 = 0;
  public static int level;
  public static int lastLevel;
  /**
   * Four fixed slots; each element stays null until something assigns it.
   */
  public static Racer[] players = new Racer[4];
  public static Sprite[] sprites;
  public static int bonusLevel2 = 0;
  public static boolean gameOver2 = false;
  public static long levelEndTime;
  /**
   * Live entries are packed at indices 0 to ballCount-1; a removed entry is overwritten by the
   * last live one and that slot is set to null.
   */
  /**
   * Missiles, packed in slots 0..ballCount-1; an entry with attached set moves with its owner
   * until launch() is called.
   */
  public static Missile[] actors;
  /**
   * Packed the same way as actors, with enemyCount2 live entries at the front.
   */
  /**
   * Holds at most 10 entries, a limit that spawnActor checks through enemyCount2.
   */
  public static Missile[] enemies;
  /**
   * Only missiles[0..missileCount-1] are valid; every effect loop in collectItem stops at this
   * count.
   */
  /**
   * keyReleased walks actors from index 0 up to this count, so those first slots must hold objects
   * whenever the keys it checks are released.
   */
  public static int ballCount;
  public static int enemyCount2;
  /**
   * Set per mode by resetTimer and decremented by tick; being a byte, tick tests it with <= 0 so
   * a count that goes negative still ends the run.
   */
  public static byte lives;
  public static byte coins;
  /**
   * mode values 9 and 10 take their own branches on the start screen, in the summary medal
   * display and when intro text is picked.
   */
  public static byte mode;
  public static boolean soundOn = true;
  /**
   * Spendable balance in the shown code: shop prices and reward costs are compared against it,
   * and rewards are subtracted from it.
   */
  public static long clock = 0L;
  public static long coins2 = 0L;
  public static int hitCount = 16;
  public static boolean autoFire = false;
  public static boolean active = true;
  /**
   * Countdown that updateGame3 lowers by real milliseconds while autoFire is on; a negative value
   * is clamped to 0 on the next frame and pauses play.
   */
  /**
   * The bonus pool is paid out as coins by tickCountdown, and drawLevelSummary displays it as
   * elapsedMillis / 1000 * 10.
   */
  public static long elapsedMillis = 180000L;
  /**
   * tickCountdown measures elapsed wall-clock time from this value to decide whether the pool
   * drains step by step, is paid all at once, or is left alone.
   */
  public static long lastFrameTime;
  public static boolean paused2 = false;
  public static int ammo2 = 2;
  public static byte attempts = 1;
  public static byte difficulty = 0;
  /**
   * Counts the bounces left off the bottom wall in updateEnemies; values of 4 or more are never
   * decremented there, so they give unlimited bounces.
   */
  /**
   * 0 hides the bars drawn in renderFrame; 1..9 picks row facing-1 of colorTable, and 10 or more
   * always uses row 3.
   */
  public static byte facing;
  public static byte direction = 1;
  /**
   * Frames left in a flicker burst; while positive, some frames draw the bars with reduced alpha.
   */
  public static byte ammo;
  public static byte direction2;
  /**
   * Grows by one each frame the bars are drawn; it sets how far the bars have widened and when a
   * flicker burst may start.
   */
  public static int ammoTimer = 0;
  /**
   * Rows of five colours, one per bar line, combined with an alpha byte in renderFrame.
   */
  public static int[][] colorTable;
  public static Image backgroundImage;
  /**
   * Snapshot of heldKeys taken by the last updateKeyState; keyReleased also reads it to tell
   * whether a frame has already seen a key as held.
   */
  public static int prevHeldKeys = 0;
  /**
   * Input is held as a bit set, and callers test it with masks such as 0x80810, 0x810, 0x80 and
   * 0x200.
   */
  /**
   * Bit mask of the keys read this frame. handleInput tests groups of bits such as 257 or 2064,
   * so one move or action can accept more than one key bit.
   */
  /**
   * Bit mask of pressed keys; handlers test combined masks such as 0x810, so one press can match
   * several checks in the same call.
   */
  /**
   * Bits held now that were absent from the previous snapshot, i.e. keys pressed since the last
   * updateKeyState; recomputed on every call.
   */
  public static int keyState = 0;
  /**
   * Bits present in the previous snapshot that are no longer held, i.e. keys released since the
   * last updateKeyState.
   */
  public static int releasedKeys = 0;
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
  /**
   * Bit mask that other code ORs into or overwrites, with values such as 0x80, 16, 336 and 7168.
   */
  /**
   * setActiveRoute sets this to 0x1C00 (7 << 10), and popState ORs cursorY into the same three
   * bits.
   */
  /**
   * Bits 1024, 2048, 4096 and 8192 each enable one background layer in drawMenu; once elapsed
   * passes 733 the field is set back to 1, so those layers stop being repainted.
   */
  /**
   * Bit 0x4000 asks drawSelection to repaint; drawSelection overwrites the whole field with 1 on
   * every completed call, clearing that bit and any others.
   */
  public static int dirtyFlags;
  public static Image cellImage;
  public static Graphics screenGraphics2;
  public static Graphics frameGraphics;
  public static int[] pixelBuffer;
  public static int[] scaledBuffer;
  /**
   * Bit set read by setClipForPhase to pick the clip rectangle; renderFrame and the serve step
   * both OR in 80.
   */
  public static int redrawFlags;
  public static int coinGainTimer;
  public static int lastSecondDigit;
  public static int lastLives;
  public static int lastSeconds;
  public static int maxScroll;
  public static int baseScroll;
  /**
   * Holds one entry per group of seven levels: 1 when the group is opened, level%7+2 as play
   * advances, and 10 once the group's last level is cleared.
   */
  /**
   * Indexed by menu entry: a value above zero makes the entry selectable, and zero makes the menu
   * draw the lock overlay (sprite 49) and text chunk 628.
   */
  public static short[] levelData;
  /**
   * Owned level per item id; drawSelection treats it as 0..3 for type 3 items and 0..1 for type
   * 1 items.
   */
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
  /**
   * Set by overlapsRect with one bit per missile corner inside the rectangle: 8 for top-left, 4
   * for top-right, 2 for bottom-left and 1 for bottom-right.
   */
  public static int cornerMask;
  public static int collisionMask;
  public static int lastCollision;
  public static int lastKey;
  public static int[] collisionSlots;
  public static int[] prevSlots;
  public static int[] playerStats;
  public static int[][] extraData;
  /**
   * Holds one row of four ints per action layer, sized in loadLevel.
   */
  public static int[][] savedSpriteSlots;
  public static int extraCollisionA;
  /**
   * Brick id for each of the four sample groups, or -1 if none matched; slot n goes with mask
   * bit 8 >> n.
   */
  public static int[] hitIds;
  public static int[] altSlots;
  public static int extraCollisionB;
  /**
   * Actor index for each sample group from scanWalls, -1 if none; slot n goes with bit 8 >> n.
   */
  public static int[] hitIdsB;
  public static int[] forcedSlots;
  public static int cursorIndex2;
  public static int spawnCounter;
  public static int pendingEvents;
  public static int savedEvents;
  public static boolean[] spriteActive;
  /**
   * Copy of spriteActive taken by the last probe that hit something; moveSprite reads it to link
   * the missile to enemies.
   */
  public static boolean[] savedActive;
  public static int edgeHits;
  public static int lastEdge;
  public static int boundaryFlag;
  public static boolean probeHitCarrier;
  public static boolean carrierHit;
  /**
   * One entry per cell of the 5 by 6 grid, indexed row*6+col. tileCollisionMask rewrites every
   * entry on each call. pendingCellHits uses the same index but is only ever set here.
   */
  /**
   * These three arrays have 30 entries, one per formation cell, indexed as row * 6 + column, the
   * same order updateGrid walks.
   */
  public static boolean[] probeCellHits;
  public static boolean[] pendingCellHits;
  public static boolean[] cellHitLastTick;
  public static int wallHits;
  public static int blockedCount;
  public static int colCount;
  public static int abortMask;
  /**
   * After tileMask, entry n holds the ringTiles value last read for group n: the first tile
   * found, or the last -1 checked.
   */
  public static int[] neighbourTiles;
  /**
   * Four slot indices into actors2, with -1 meaning empty; applySlots rebuilds it and moveSprite
   * reorders and clears entries.
   */
  public static int[] chosenSlots;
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
  public static int[] projectionOut;
  /**
   * Holds 57 entries laid out by resetStats; accumulateStats adds totals at fixed indices and
   * keeps per-mode bests at 4 and 6 to 11.
   */
  /**
   * Index 3 holds the largest ballCount seen during play.
   */
  /**
   * Entry 5 keeps the highest combo reached in mode 2, updated in updateSpawnGroups.
   */
  // Per-track records: five entries per track starting at index 17
  /**
   * Slot 15 accumulates the total spent on rewards in handleInput2.
   */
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
  /**
   * Time spent in the current state. It gates the steps at 440, 733 and 10000 ms, and elapsed
   * % 500 < 250 gives the shared half-second blink.
   */
  /**
   * drawMenu compares this against fixed thresholds (733, 2000, 3000, 4000, 5000) to time the
   * paused messages and to hold back the list.
   */
  public static long elapsed;
  /**
   * Milliseconds since the previous frame, always between 0 and 50 after run() clamps it.
   */
  public static long frameDelta;
  public static long lastFrame;
  public static long lastFrameTime2;
  public static boolean needsPaint;
  public static boolean pendingExit;
  /**
   * Counts down once per frame and stops at -1; the single frame at 0 forces a level-end check in
   * updateGame3.
   */
  public static int menuAnim;
  public static int choiceIndex;
  public static int animStep;
  /**
   * Set by pause() and cleared by showNotify(); while true, run() keeps looping but skips
   * updates and painting.
   */
  public static boolean hidden;
  public static AnimatedSprite currentEntity;
  public static AnimatedSprite enemyAnim;
  public static int animPhase;
  /**
   * Index 0 holds the active power-up id and higher indices the queued ones; 0 means an empty
   * slot.
   */
  /**
   * Slot 0 must be 0 before a missile is served in mode 8 and before shiftSlots or the idle timer
   * act; slot 1 must also be 0 for the idle timer.
   */
  public static int[] highScores2;
  public static boolean hasPendingAction;
  public static boolean levelStarted;
  public static boolean slotDone;
  public static boolean slotVisible;
  public static boolean blink;
  public static long slotTimeout;
  /**
   * Milliseconds left of the active power-up; it starts at slotTimeout and only counts down
   * while autoFire is set.
   */
  public static long lastPressTime;
  /**
   * X of the large slot; small slot i is drawn 13 pixels further left per index, at hintLevel - 13 *
   * i.
   */
  public static int hintLevel;
  public static short[][] tileMap;
  public static short[][] tileIds;
  /** Map layers. */
  public static short[][][] mapData;
  /**
   * When non-negative, each frame runs only loadLayerStep and renderFrame overlays text chunk
   * 105.
   */
  public static short bonusCode;
  public static short[][][] altLayers;
  /**
   * One cell grid per layer above 0; updateActor passes lowerTiles[layer - 1] to spawnActor for
   * such layers.
   */
  /**
   * Extra cell layers checked by drawMapTiles after cellMap; layer k is shifted by
   * actorTable[k][13] and actorTable[k][14].
   */
  public static short[][][] lowerTiles;
  /**
   * Packed in slots 0..effectCount-1; data[0] holds the actors2 index of the brick the effect
   * belongs to, and that brick slot is nulled when the effect is dropped.
   */
  public static AnimatedSprite[] effects;
  /**
   * Number of entries used in effects, which loadLevel reallocates with 30 slots and resets to
   * 0.
   */
  public static int effectCount;
  /** Tiles map. */
  public static short[][] mapTiles;
  /**
   * Entity slot per cell for layer 0; entries of 0 or more index actors2, and negative entries
   * mean no entity.
   */
  /**
   * Holds, for each cell of the main layer, the index into actors2 of the actor covering it, or
   * -1 for none.
   */
  /**
   * Indexed [column][row]; a cell holds an index into actors2, and a negative value marks an
   * empty cell.
   */
  /**
   * Indexed [tileX][tileY]; a non-negative cell is an index into actors2 for the brick covering
   * that cell.
   */
  public static short[][] cellMap;
  /** Tilecodes map. */
  /**
   * Indexed by a tile value minus one; the low nibble and high nibble of each code select a unit
   * type, and a high nibble of 14 or 15 marks the right or bottom edge of a block.
   */
  public static byte[] tileCodes;
  /**
   * Map entities by slot; cellMap entries, enemies' targetIndex and effectsB member lists all
   * point into it.
   */
  public static MapEntity[] actors2;
  /**
   * One past the highest slot ever filled, so loops over it can meet null slots.
   */
  public static int actorCount2;
  public static boolean redraw;
  public static boolean collectedUnlock;
  public static int collectedReward;
  /**
   * Counts the non-empty cells of the main tile layer while a level chunk is decoded.
   */
  public static int bestScore;
  public static int activeCount2;
  public static int baseSpeed;
  public static int levelMusic;
  public static int cursorY;
  public static int bonusLevel;
  public static int mapWidth;
  public static int mapHeight;
  public static int bonus;
  public static int actionCount;
  /**
   * Flat quadruples: layer index + 1, first cell index, second cell index, and the hit value to
   * attach.
   */
  /**
   * Packs four ints per entry (layer row, column, row within that layer, type code), so its 100
   * ints hold up to 25 entries.
   */
  public static int[] overlayEntries;
  public static Sprite player;
  /**
   * Group sprites whose params list the actors2 slots of their members, with -1 for no member.
   */
  /**
   * Group queue; only the first groupCount slots are in use and the array holds 23 groups after
   * initLevelGroups.
   */
  public static AnimatedSprite[] effectsB;
  public static int groupCount;
  public static int[] spawnTable2;
  /**
   * drawPhase and drawStep keep loadLayerStep's progress between calls.
   */
  public static int drawPhase;
  public static int drawStep;
  public static Image background;
  public static boolean dirty2;
  public static boolean introDone;
  /**
   * Row counter of the reveal band in drawSprites; each step moves the band edge down 7 pixels.
   */
  public static int currentWave;
  public static AnimatedSprite[] decors;
  /**
   * decorCount is the number of live entries at the front of decors, capped at 170 by
   * spawnEffect; effectsCTimer gates spawns of types other than 58.
   */
  public static int decorCount;
  public static int effectsCTimer;
  public static AnimatedSprite[] particles;
  public static int decoCount;
  public static long lastClickTime;
  public static boolean shotAlternate;
  public static AnimatedSprite[] bullets;
  /**
   * Number of live bullets at the front of bullets; spawnShot refuses new shots once it reaches
   * 20.
   */
  public static int bulletCount;
  /**
   * Live items sit at items[0..itemCount-1]; collectItem removes one by moving the last item
   * into the freed slot.
   */
  public static AnimatedSprite[] items;
  public static int itemCount;
  public static int activeCount;
  public static boolean hasSave;
  /**
   * Holds at most five live messages, with the text for slot i kept in
   * AnimatedSprite.messageTexts[i]; each message's params[0] must equal its own slot.
   */
  public static AnimatedSprite[] msgSprites;
  public static int msgSpriteCount;
  /**
   * Six parallel arrays form a first-in first-out queue of at most five pending messages, used
   * when a message arrives before the cooldown has run out.
   */
  public static String[] labels;
  public static int[] msgPalette;
  public static int[] msgY;
  public static int[] msgPosX;
  public static int[] msgPosY;
  public static int[] msgDirection;
  public static int msgHead;
  /**
   * Counts updateMessages calls since the last message appeared; a new message shows at once
   * only when this is at least 10.
   */
  public static int msgTicks;
  /**
   * While messages are on screen, a new one whose priority number is greater than this is
   * dropped, so lower numbers take precedence.
   */
  public static int msgPriority;
  /**
   * At most four sparks exist at once; spawnSparks and spawnPickup stop adding once blockCount
   * reaches 4.
   */
  public static AnimatedSprite[] blocks;
  public static int blockCount;
  public static int[] waveQueue;
  public static int loadingProgress;
  /**
   * Five unsigned 16-bit values filled by readScrollData.
   */
  /**
   * Entry 0 is the number of groups spawned at level start. Entries 1 to 4 set the group speed
   * in updateSpawnGroups.
   */
  public static int[] pairBuffer;
  public static int errorCode;
  public static boolean gridRight;
  public static boolean gridDown;
  public static int gridCellCount;
  /**
   * Five rows by six columns; a null cell has been destroyed or has left the field.
   */
  public static AnimatedSprite[][] grid;
  public static AnimatedSprite bgDecor;
  public static long nextSpawnTime;
  public static AnimatedSprite bonusSprite;
  public static AnimatedSprite lightSprite;
  public static long bonusTime2;
  public static int bonusX;
  public static int bonusDx;
  public static boolean bonusActive;
  /**
   * Gift types picked at random: lootIds for destroyed cells, bonusIds for the carrier.
   */
  public static int[] lootIds;
  public static int[] bonusIds;
  public static int[] gridRowTypes;
  public static int cooldownTicks;
  public static boolean reverseSteer;
  public static int[] steerStepTable;
  public static int[] soundTable;
  public static int[] steerOffsetTable;
  /**
   * Map resource: byte 0 gives the column count and byte 1 the row count, both read unsigned.
   * Tiles are read from offset 4, and records are parsed from offset 4 plus columns times rows.
   */
  public static byte[] tileFlags;
  public static short[][] layerTilesA;
  public static short[][] layerTilesB;
  public static int[] groupIds;
  public static int[] groupOffsets;
  public static int[] groupSizes;
  public static byte[][] chunkData;
  /**
   * Per chunk, the position just past each entry's zero terminator, which is where the next
   * entry starts.
   */
  public static short[][] chunkOffsets;
  public static int groupIdCount;
  public static int mapCols;
  public static int mapRows;
  public static int combo;
  public static int screenTicks;
  public static int screenId;
  public static int blinkCount;
  public static int blinkTimer2;
  public static int lives2;
  public static int bannerTop;
  public static int bannerBottom;
  /**
   * Menu mode: zero or above runs the unlock animation, -1 is normal input, and -2 shows the
   * bonus notice until it is confirmed.
   */
  public static int pendingAction;
  public static long loadStartTime;
  public static int loadState;
  public static int buttonState1;
  public static int shotLimit;
  public static int shotsFired;
  public static int buttonState2;
  public static int buttonState4;
  public static int enemyBudget;
  public static int maxBalls;
  public static byte flag;
  /**
   * -1 means disarmed; from 0 it counts qualifying frames up to 300, when a gift slot is added.
   */
  public static int idleTimer;
  public static int buttonState3;
  public static int menuPhase;
  public static byte gameState;
  public static int messageCount;
  /**
   * Up to ten rows of five ints: the highlighted rectangle's x, y, width and height, then the
   * laid-out text height in pixels.
   */
  public static int[][] messageData;
  /**
   * One flag per message id (0 to 58), set once that id has been queued so each hint is shown at
   * most once.
   */
  public static boolean[] achievements;
  public static AnimatedSprite[] messageBubbles;
  public static String[] messageTexts;
  public static boolean musicOn;
  public static boolean dirty;
  public static int targetScore;
  public static int scrollDir;
  /**
   * Horizontal offset of the selected entry's label; it rests at 19 and is clamped to the range
   * -200 to 400 while sliding.
   */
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
  /**
   * Its length is the number of menu entries; column 1 of a row is read as a vertical clip
   * position.
   */
  public static int[][] menuLayout;
  /**
   * The slide offset grows by 2560 on each update while the slide runs; once it passes -1280 the
   * game moves to state 14.
   */
  public static int fadeOffset;
  /**
   * blinkState and lastBlinkMillis are shared by every caller of blinkTimer, so all blinking driven
   * by it stays in one phase.
   */
  public static boolean blinkState;
  public static long lastBlinkMillis;
  public static int menuOffset;
  /**
   * Unlike its neighbours this is an instance field. Loading stage 14 sets it, and stage 15
   * reads it to choose between state 16 and the intro state 15.
   */
  public boolean finished = false;
  public static boolean continueAvailable;
  public static int bestLevel2;
  /**
   * It is indexed by map number up to 9 in loadLevel2, so it needs at least ten entries.
   */
  public static int[] levelTable;
  public static int[][] palette;
  public static int bgColor;
  /**
   * The staged loader counts up through this field. Calls are meant to start from -1 so that the
   * first call runs stage 0, and the count stops at 15.
   */
  /**
   * Step counter for advanceLoading, which stops incrementing at 15; while it is negative,
   * drawLoading paints only the background fill.
   */
  public static int delay;
  /**
   * Chooses the game state entered at loading step 15 and which sound groups step 14 swaps; it
   * is reset to 2 after every completed load.
   */
  public static int exitFlag;
  public static boolean needsRedraw;
  /**
   * -1 means no tip is on screen. Paging keeps the value in 0..15, and any value of 0 or more
   * holds the loader at stage 15.
   */
  public static int introStep;
  /**
   * Unit table: columns 1 and 2 are the tile-code nibbles, 6 and 7 the size (0 means marked in
   * the map), and 12, 13 and 8 drive the hit effect.
   */
  public static int[][] dataTable2;
  public static int[][] dataTable3;
  public static int[][] dataTable5;
  /**
   * Per-stage row chosen by levelIndex; columns 8 and 9 give the tile codes used when entities
   * are removed, and column 11 sets levelMusic.
   */
  /**
   * Each row uses [2] as speed, [3..10] as four waypoints (x,y pairs), [11] as the loop mode,
   * [12] as the path state and [13],[14] as the position in 8.8 fixed point.
   */
  /**
   * Each row belongs to a level. Column 0 selects the help image and the intro string block, and
   * column 3 is the map passed to loadLevel2.
   */
  /**
   * Holds the tag-6 records; column 11 of the row at levelIndex is added to group-2 sound ids in
   * loadSoundGroup.
   */
  public static int[][] stageTable;
  public static int[][] dataTable7;
  public static int[][] actorTable;
  public static int[][] dataTable9;
  public static int[][] dataTable10;
  public static int[][] dataTable11;
  public static int[][] dataTable12;
  public static int[][] dataTable13;
  /**
   * Per-item rows: column 2 is the item type (0, 1 and 3 are handled), columns from 3 hold
   * prices in thousands and columns from 6 the base of the second cost, both offset by the
   * offered level.
   */
  public static int[][] cardData;
  public static boolean introShown;
  /**
   * Each entry is a key mask. A press that matches the entry at cheatIndexA advances the
   * sequence, and finishing pattern A toggles cheatActive.
   */
  public static final int[] cheatPatternA;
  public static final int[] cheatPatternB;
  public static byte cheatIndexA;
  public static byte cheatIndexB;
  public static boolean cheatActive;
  /**
   * Set to 60 when a sequence completes and counted down by one on each idle input frame.
   */
  public static byte cheatTimerA;
  public static byte cheatTimerB;
  public static boolean bonusUnlocked;
  public static int[] intBuffer;
  public static int[] menuSecond;
  public static int[] helpScreen;
  public static int[] creditsScreen;
  /**
   * A route array built during loading step 1: length 102, footer value 52 and end value 49 in
   * its last two slots.
   */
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
  public static int arrowBob;
  /**
   * Active route: entries sit at 1 to length-3, and the last two slots are copied into rightSoftKey
   * and leftSoftKey by setActiveRoute.
   */
  /**
   * The route now shown. It is compared by reference against the screen arrays, so two screens
   * with equal contents still count as different.
   */
  /**
   * Compared by identity with intBuffer, menuSecond and emptyRow to choose the layout; entry 0
   * is the title text id and entries 1..length-3 are the rows.
   */
  public static int[] curTargets;
  public static int animFrames;
  public static int cursorStepDir;
  public static int animTimer;
  /**
   * Highlight height of each item, animated between 0 and 12 in steps of 2.
   */
  public static int[] cellHeights;
  /**
   * Index into curTargets of the selected item; the move loops in handleInput keep it between 1
   * and length-3.
   */
  public static int cursor;
  public static int cursorLevel;
  public static int firstVisibleLine;
  /**
   * savedScreens, savedRoutes and savedPositions form one stack, all indexed by stackDepth.
   */
  public static int[] savedScreens;
  public static int[][] savedRoutes;
  public static int[] savedPositions;
  /**
   * Set from computeRouteSize whenever a route becomes active.
   */
  public static int columnCount;
  /**
   * Number of route entries without the 0x20000 bit.
   */
  public static int lineCount;
  /**
   * Number of counted entries that also lack the 0x80000 bit; the cursor is only moved past
   * flagged entries when this is above zero.
   */
  public static int hasTools;
  /**
   * Countdown, reduced by frameDelta, before a queued item action runs; only its sign is tested.
   */
  public static int actionDelay;
  /**
   * True while the menu is idle. False means an action for the item under the cursor is queued.
   */
  public static boolean buyPending;
  /**
   * Minus one means the stack is empty, so the first pushState writes slot 0.
   */
  public static int stackDepth;
  public static boolean fadeDone;
  public static boolean needsRefresh;
  public static int animTicks;
  public static boolean exiting;
  /**
   * Soft key action codes taken from the route's last two entries; 3 means the key does nothing.
   */
  public static int rightSoftKey;
  public static boolean gameOver;
  public static int leftSoftKey;
  public static int lastRightSoftKey;
  public static int lastLeftSoftKey;
  /**
   * Set once a full list has been drawn; after that drawMenu returns at once.
   */
  private static boolean finished2;
  public static int pageIndex;
  public static int pageCount;
  public static int pageKind;
  public static int lineTotal;
  public static int textBase;
  public static int textPos;
  /**
   * Background position; drawSelection shifts it right by 8 (divides by 256, rounding down), so
   * 5120 places the image at x 20 plus panelOffset.
   */
  public static int scrollPos;
  public static int scrollOffset;
  public static int scrollStep;
  public static int scrollSpeed;
  public static String creditsText;
  public static int creditLine;
  public static int creditLines;
  public static Image backgroundImage2;
  public static Image backImage;
  /**
   * Holds the map number of the help image currently loaded, so loadHelpImage can skip reloading
   * the same image.
   */
  public static byte helpImageIndex;
  public static byte[] pageData;
  public static boolean introPending;
  public static int menuCol;
  public static int column;
  /**
   * Shop mode read by drawSelection: 0 text page, 1 category strip, 2 item strip, 3 two-choice
   * selection.
   */
  public static int menuState;
  /**
   * Horizontal shift of the icon strips while they move; at 0 the strip is at rest and the
   * centre slot gets its selected frame and arrows.
   */
  public static int slideOffset;
  /**
   * 0 or 1 in menuState 3; each step moves the highlights 15 pixels, since 1 * 5 * 204 / 64 is
   * 15 in integer arithmetic.
   */
  public static int choiceIndex2;
  /**
   * Shifts the reels, the background image and text widths; the header with balance and dust
   * count is drawn only when it equals 22.
   */
  public static int panelOffset;
  /**
   * Only its length is read here: it bounds menuCol and wraps the category strip.
   */
  public static int[] categories;
  /**
   * Base text chunk per item id; the chunk at base + level + 1 describes the offered level.
   */
  public static int[] textIndexes;
  /**
   * Item ids per category: itemTable[menuCol][column] is the item at the centre of the strip.
   */
  public static int[][] itemTable;
  public static int maxLevel;
  /**
   * Reward page, kept in 0..4 by the modulo-5 wraps in handleInput2.
   */
  public static int pageIndex2;
  /**
   * Row 0..3 on the current reward page, or -1 when no row there is both unbought and
   * affordable.
   */
  public static int selectedSlot;
  public static int affordableCount;
  /**
   * Five entry ids whose 0x10000 bit setActiveRoute toggles on menuSecond, according to
   * completedFlags.
   */
  /**
   * Per page: the text chunk drawn under the rows and the action run once all four rows of that
   * page are bought.
   */
  public static int[] optionIndices;
  /**
   * Frame countdown for a pending cursor step. A new step is accepted only while it is negative,
   * and the step runs when it reaches 0.
   */
  public static int cursorStepDelay;
  /**
   * Fixed canvas size used for full-screen fills and the clip; drawSelection also derives its
   * choice step from SCREEN_HEIGHT, so changing it moves that highlight too.
   */
  private static final int SCREEN_WIDTH = 176;
  private static final int SCREEN_HEIGHT = 204;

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
    maxScroll = 2048;
    baseScroll = 1408;
    levelData = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 0};
    saveBuffer = null;
    blocked = false;
    collisionSlots = new int[]{0, 0, 0, 0};
    prevSlots = new int[]{0, 0, 0, 0};
    extraData = null;
    savedSpriteSlots = null;
    hitIds = new int[]{0, 0, 0, 0};
    altSlots = new int[]{0, 0, 0, 0};
    hitIdsB = new int[]{0, 0, 0, 0};
    forcedSlots = new int[]{0, 0, 0, 0};
    spriteActive = new boolean[10];
    savedActive = new boolean[10];
    lastEdge = 0;
    probeCellHits = null;
    pendingCellHits = null;
    cellHitLastTick = null;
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
    levelMusic = -1;
    player = null;
    effectsB = null;
    groupCount = 0;
    lastClickTime = 0L;
    shotAlternate = false;
    bulletCount = 0;
    itemCount = 0;
    activeCount = -1;
    hasSave = false;
    msgSpriteCount = 0;
    int[] colors = new int[]{16711680, 16773120, 255};
    waveQueue = null;
    loadingProgress = 0;
    pairBuffer = new int[2];
    errorCode = 0;
    grid = null;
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
    shotLimit = 0;
    shotsFired = 0;
    buttonState2 = 0;
    maxBalls = 3;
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

  public final synchronized void keyPressed(int keyCode) {
    // Sets the key's bit on each press; an unmapped code gives 0 and changes nothing.
    heldKeys |= this.keyToMask(keyCode);
  }

  public final synchronized void keyRepeated(int keyCode) {
    // Auto-repeat only sets a bit that the press already set, so heldKeys keeps the same value and
    // updateKeyState reports no new press.
    heldKeys |= this.keyToMask(keyCode);
  }

  public final synchronized void keyReleased(int keyCode) {
    // If the last snapshot already had the bit, the frame saw the press and the bit can go now.
    // Otherwise the press and release both fell between two updates: for example, pressing and
    // releasing code 53 gives bit 2048, which goes into actionFlags and stays in heldKeys. The
    // next updateKeyState reports 2048 in keyState, clearPendingKeys then removes it, and the
    // update after that reports it in releasedKeys.
    if ((prevHeldKeys & this.keyToMask(keyCode)) != 0) {
      heldKeys &= ~this.keyToMask(keyCode);
    } else {
      actionFlags |= this.keyToMask(keyCode);
    }

    // 2064 is 2048 plus 16, the bits keyToMask gives for codes 53 and 5 (or -5); releasing either
    // one clears halted on every actor in the counted range.
    if ((this.keyToMask(keyCode) & 2064) != 0)
      for (int slot = 0; slot < ballCount; slot++)
        actors[slot].halted = false;
  }

  // Derives newly pressed and newly released keys since the previous frame.
  private static void updateKeyState() {
    // Example: snapshot 3 (bits 1 and 2) and held 6 (bits 2 and 4) give keyState 4 and releasedKeys 1,
    // then the snapshot becomes 6.
    keyState = ~prevHeldKeys & heldKeys;
    releasedKeys = prevHeldKeys & ~heldKeys;
    // Must come last, because both edge sets are computed against the old snapshot.
    prevHeldKeys = heldKeys;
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
    prevHeldKeys = 0;
    keyState = 0;
    releasedKeys = 0;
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
              for (int got = 0, r; got < length && (r = stream.read(cachedResources[index], got, length - got)) > 0; got += r);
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
    cachedResources = null;
    resourceCount = 0;
    System.gc();
  }

  /*
   * A MIDP game canvas that keeps all of its state in static fields and draws everything into a
   * 176x204 off-screen image, which paint then doubles to 352x408 on the real screen. Packed data
   * comes from one resource file, indexed by resourceOffsets, or from cachedResources when that
   * array is set. Stage backgrounds are built into a 176x184 buffer from stageTable, levelIndex and
   * sprites[68]. The HUD redraws only the regions whose dirtyFlags bits are set. Scroll limits come
   * from mode and progress, and loadGame restores progress from the "BBD2" record store in a fixed
   * byte order.
   */

	/**
	 * Chunk i spans resourceOffsets[i] to resourceOffsets[i+1], so valid indices run from 0 to
	 * resourceCount-2. Out-of-range or zero-length chunks return null. Exceptions are swallowed,
	 * so a failed read can also return null.
	 */
	private static byte[] loadResourceChunk(int index) {
		if (index < 0 || index >= resourceCount - 1) return null;
		int size = resourceOffsets[index + 1] - resourceOffsets[index];
		if (size == 0) return null;

		byte[] data = null;
		if (cachedResources != null) {
			data = cachedResources[index];
		} else {
			try {
				InputStream in = "a".getClass().getResourceAsStream(resourceName);
				// The data area starts after a 2-byte header and one 4-byte entry per resource.
				// For example, resourceCount 10 and offset 100 skip 2+40+100 = 142 bytes.
				in.skip(2 + 4 * resourceCount + resourceOffsets[index]);
				data = new byte[size];
				for (int got = 0, r; got < size && (r = in.read(data, got, size - got)) > 0; got += r);
				in.close();
			} catch (Exception ignored) {
			}
			System.gc();
		}
		return data;
	}

	/**
	 * Uses levelIndex rather than the argument. sprites[68] must be loaded before the call and is
	 * cleared afterwards, so a second call needs it reloaded.
	 */
	private static Image buildBackground(int index) {
		Image panel = null;
		try {
			bufferImage = Image.createImage(176, 184);
			screenGraphics = bufferImage.getGraphics();
			panel = Image.createImage("/bg0" + (stageTable[levelIndex][1] + 1));
		} catch (Exception ignored) {
		}

		// Only the listed levels choose a colour for the 56-pixel top strip; other levels fill it
		// with whatever colour the graphics context already holds.
		switch (levelIndex) {
			case 0:
				screenGraphics.setColor(0x8A5DDE);
				break;
			case 1:
				screenGraphics.setColor(0xF6A227);
				break;
			case 2:
				screenGraphics.setColor(0x543AFB);
				break;
			case 3:
				screenGraphics.setColor(0x02B516);
				break;
			case 7:
				screenGraphics.setColor(0xCC6694);
				break;
			case 8:
				screenGraphics.setColor(0x1A1182);
				break;
			default:
				break;
		}
		screenGraphics.fillRect(0, 0, 176, 56);

		screenGraphics.drawImage(panel, 0, 56, 0);
		drawPanel(screenGraphics, stageTable[levelIndex][4]);
		//释放图像内存
		sprites[68] = null;
		System.gc();

		return bufferImage;
	}

	/**
	 * Draws a frame from sprites[68] tiles. Each edge is drawn under a clip that stops tiles
	 * spilling past the border, then the clip is widened so the four corner frames drawn last
	 * cover the edge ends.
	 */
	private static void drawPanel(Graphics graphics, int colorIndex) {
		Sprite.setGraphics(graphics);
		sprites[68].setPalette(colorIndex);
		graphics.setClip(11, 0, 154, 184);
		// Eleven tiles 15 pixels apart from x=11 reach past x=165, and the clip trims the
		// overflow.
		for (int iX = 0; iX < 11; iX++) {
			sprites[68].drawFrame(4, 11 + iX * 15, 7, 0);
		}
		graphics.setClip(0, 11, 176, 116);
		for (int iX = 0; iX < 121; iX++) {
			sprites[68].drawFrame(5, 169, 11 + iX * 20, 0);
			sprites[68].drawFrame(7, 7, 11 + iX * 20, 0);
		}
		graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		sprites[68].drawFrame(0, 7, 7, 0);
		sprites[68].drawFrame(1, 169, 7, 0);
		sprites[68].drawFrame(2, 169, 123, 0);
		sprites[68].drawFrame(3, 7, 123, 0);
	}

	/**
	 * For each of the first limit actors, walked from last to first, this spawns up to count
	 * Missile copies fanned over a 2048-unit arc. Each sector is step wide plus a 56-unit gap. New
	 * actors are appended at ballCount, beyond the walked range, so they are not split again,
	 * and the total is capped at 30.
	 */
	private static void spawnParticles(int count, boolean update, int limit) {
		if (ballCount <= 0) {
			return;
		}
		int spare1 = 0;
		int spare2 = 0;
		for (int idx = limit - 1; idx >= 0; idx--) {
			if (update) {
				actors[idx].onDestroyed();
			}
			int angle = atan2(actors[idx].vx, -actors[idx].vy);
			int step;
			// When the source angle lies inside the arc, one extra gap is reserved so a sector can
			// be skipped. For example, count 3 gives step (2048-168)/4 = 470 inside and
			// (2048-112)/3 = 645 outside.
			if (0 <= angle && angle <= 2048) {
				step = (2048 - count * 56) / (count + 1);
			} else {
				step = (2048 - (count - 1) * 56) / count;
			}
			int offset = 0;
			if (step > 0) {
				for (int shot = 0; shot < count && ballCount < 30; shot++) {
					actors[ballCount] = new Missile(actors[idx]);
					// skip the sector the source is already heading into
					if (offset <= angle && angle < offset + step + 56) {
						offset += step + 56;
					}

					int heading = addAngles(offset, randomBelow(step));
					// Velocity is sizeX scaled by sin and cos of the heading, with sin and cos
					// treated as 12-bit fixed point (>>12), and a random spread inside the sector.
					actors[ballCount].vx = actors[ballCount].speed * sin(heading) >> 12;
					actors[ballCount].vy = -(actors[ballCount].speed * cos(heading) >> 12);
					actors[ballCount].refreshVelocity();
					ballCount++;
					offset += step + 56;
				}
			}
		}
	}

	/**
	 * Painting only happens when needsPaint was set since the last frame, and the flag is cleared
	 * first. Buffers are allocated lazily on the first call, with 35904 = 176*204 source pixels
	 * and four times that for the doubled image.
	 */
	public final synchronized void paint(Graphics graphics) {
		if (!needsPaint) {
			return;
		}
		needsPaint = false;
		screenGraphics2 = graphics;
		if (cellImage == null) {
			pixelBuffer = new int[35904];
			scaledBuffer = new int[pixelBuffer.length << 2];
			cellImage = Image.createImage(176, 204);
			frameGraphics = cellImage.getGraphics();
		}
		Graphics target = frameGraphics;
		try {
			// Exceptions from a screen painter are swallowed, so the frame is still scaled and
			// shown with whatever was drawn.
			switch (screenId) {
				case 0:
					paintLoading(target);
					break;
				case 1:
					drawLoading(target);
					break;
				case 2:
					drawProgressBar(target);
					break;
				case 3:
				case 24:
					drawScreen(target);
					break;
				case 5:
					Platform.draw(target);
					break;
				case 6:
					drawTitle(target);
					break;
				case 11:
					drawPage(target);
					break;
				case 13:
					drawGame3(target);
					break;
				case 14:
					renderFrame(target);
					break;
				case 15:
					drawGame(target);
					break;
				case 16:
					drawStartScreen(target);
					break;
				case 17:
					paintResult(target);
					break;
				case 18:
					paintScreen(target);
					break;
				case 20:
					drawLevelSummary(target);
					break;
				case 21:
					drawResults(target);
					break;
				case 25:
					drawFinalScreen(target);
					break;
				case 26:
					paintMenu(target);
					break;
				case 27:
					drawMessage(target);
					break;
				case 28:
					drawSelection(target);
					break;
				case 29:
					drawPageScreen(target);
					break;
				default:
					break;
			}
		} catch (Exception ignored) {
		}
		screenGraphics2.setColor(0);
		screenGraphics2.fillRect(0, 408, 352, 8);
		// scale the 176x204 frame up two times into 352x408
		if (cellImage != null) {
			try {
				cellImage.getRGB(pixelBuffer, 0, 176, 0, 0, 176, 204);
				int spare1 = 0;
				int spare2 = 0;
				for (int i = 0; i < 204; i++) {
					int idx;
					// Source row i starts at i*176, and its doubled row starts at i*704, which is
					// two 352-pixel rows. For example, row 1 reads pixels 176..351 and writes
					// 704..1055, then copies them to 1056..1407.
					int rowStart = (idx = i * 176) << 2;

					for (int j = 0; j < 176; j++) {
						int pixel = pixelBuffer[idx + j];
						scaledBuffer[rowStart + (j << 1)] = pixel;
						scaledBuffer[rowStart + (j << 1) + 1] = pixel;
					}

					// Copying the widened row into the next row makes the vertical doubling.
					System.arraycopy(scaledBuffer, rowStart, scaledBuffer, rowStart + 352, 352);
				}
			} catch (ArrayIndexOutOfBoundsException ignored) {
			}
		}
		screenGraphics2.drawRGB(scaledBuffer, 0, 352, 0, 0, 352, 408, false);
	}

	/**
	 * Tracks the last digit of the elapsed seconds in lastSecondDigit and the lives in lastLives. When
	 * rightSoftKey or leftSoftKey changes it sets redrawFlags bit 0x10, and it counts errorCode down by one
	 * per call until it reaches 0.
	 */
	private static void updateHud() {
		int seconds;
		int digit = (seconds = (int) elapsedMillis / 1000) % 10;
		if (lastSecondDigit != digit) {
			lastSecondDigit = digit;
		}
		if (lastLives != lives) {
			lastLives = lives;
		}
		if (lastRightSoftKey != rightSoftKey || lastLeftSoftKey != leftSoftKey) {
			redrawFlags |= 0x10;
			lastRightSoftKey = rightSoftKey;
			lastLeftSoftKey = leftSoftKey;
		}
		if (errorCode > 0) {
			errorCode--;
		}
	}

	private static void refreshIcons() {
		sprites[2].setPalette(stageTable[levelIndex][3]);
		sprites[2].setPalette(stageTable[levelIndex][3]);
		sprites[3].setPalette(stageTable[levelIndex][3]);
	}

	/**
	 * Each dirtyFlags bit selects one HUD region. The background gradient is repainted inside that
	 * region's clip before its content is redrawn, so stale digits are covered.
	 */
	private static void drawHud(Graphics graphics) {
		// The time text is built before the bit tests because formatTime sets bit 8 when the
		// second changes, which makes the timer region below redraw in the same call.
		String timeText = mode != 9 && mode != 3 ? "" : formatTime(elapsedMillis, true);
		redrawFlags |= 0x50;
		refreshIcons();
		sprites[66].setPalette(stageTable[levelIndex][4]);
		graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		Sprite.setGraphics(graphics);
		if ((dirtyFlags & 0x20) != 0) {
			fillGradient(0, 0, 176, 20, colorTable2[stageTable[levelIndex][4]][0], colorTable2[stageTable[levelIndex][4]][1], graphics);
			sprites[66].drawFrame(0, 36, 0, 0);
		}
		if ((dirtyFlags & 2) != 0 && mode != 3) {
			graphics.setClip(0, 0, 34, 19);
			fillGradient(0, 0, 176, 20, colorTable2[stageTable[levelIndex][4]][0], colorTable2[stageTable[levelIndex][4]][1], graphics);
			drawLives();
		}
		if ((dirtyFlags & 4) != 0 && mode != 2 && !isBonusMode && mode != 5) {
			graphics.setClip(49, 13, 53, 6);
			fillGradient(0, 0, 176, 20, colorTable2[stageTable[levelIndex][4]][0], colorTable2[stageTable[levelIndex][4]][1], graphics);
			graphics.setClip(45, 13, 70, 6);
			drawCoins();
		}
		if ((dirtyFlags & 8) != 0 && (mode == 9 || mode == 3)) {
			graphics.setClip(130, 0, 48, 19);
			fillGradient(0, 0, 176, 20, colorTable2[stageTable[levelIndex][4]][0], colorTable2[stageTable[levelIndex][4]][1], graphics);
			sprites[3].setPalette(stageTable[levelIndex][4]);
			sprites[66].drawFrame(2, 176, 0, 0);
			sprites[3].drawString(timeText, 154, 5, 17);
		}
		graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		// Modes 5, 0, 3, 1 and 8 show the bestScore2 : cursorX3 pair and bestLevel2 (bits 0x100
		// and 0x40). Mode 2 shows combo (bit 0x80).
		if (mode != 5 && mode != 0 && mode != 3 && mode != 1 && mode != 8) {
			if (mode == 2 && (dirtyFlags & 0x80) != 0) {
				graphics.setClip(130, 0, 48, 19);
				fillGradient(0, 0, 176, 20, colorTable2[stageTable[levelIndex][4]][0], colorTable2[stageTable[levelIndex][4]][1], graphics);
				try {
					sprites[2].drawString(new String(getChunkBytes(626), "UTF-8"), 154, 1, 17);
				} catch (Exception ignored) {
				}
				sprites[3].drawString("" + combo, 154, 5, 17);
			}
		} else {
			if ((dirtyFlags & 0x100) != 0) {
				fillGradient(0, 0, 176, 20, colorTable2[stageTable[levelIndex][4]][0], colorTable2[stageTable[levelIndex][4]][1], graphics);
				sprites[2].drawString("" + bestScore2 + " : " + cursorX3, 88, 13, 3);
			}
			if ((dirtyFlags & 0x40) != 0) {
				graphics.setClip(130, 0, 48, 19);
				fillGradient(0, 0, 176, 20, colorTable2[stageTable[levelIndex][4]][0], colorTable2[stageTable[levelIndex][4]][1], graphics);
				try {
					sprites[2].drawString(new String(getChunkBytes(99), "UTF-8"), 154, 1, 17);
				} catch (Exception ignored) {
				}
				sprites[3].drawString("" + bestLevel2, 154, 5, 17);
			}
		}

		if (screenId == 14) {
			drawHud(graphics, rightSoftKey, leftSoftKey);
		}
	}

	/**
	 * Also records the whole seconds in lastSeconds and sets dirtyFlags bit 8 on a change. For
	 * example, 3725000 ms gives 3725 s, which formats as "1:02:05", and 65000 ms gives "1:05".
	 * Hours keep only two digits.
	 */
	private static String formatTime(long value, boolean compact) {
		int seconds;
		if ((seconds = (int) value / 1000) != lastSeconds) {
			lastSeconds = seconds;
			dirtyFlags |= 8;
		}
		int hours = seconds / 3600;
		int minutes = (seconds - hours * 3600) / 60;
		int secs = seconds % 60;
		int hoursTens = hours / 10 % 10;
		int hoursOnes = hours % 10;
		int minTens = minutes / 10 % 10;
		int minOnes = minutes % 10;
		int secTens = secs / 10 % 10;
		int secOnes = secs % 10;
		if (minTens + minOnes == 0 && hoursTens + hoursOnes == 0 && compact) {
			return "0:" + secTens + secOnes;
		}
		if (hoursTens + hoursOnes == 0) {
			if (minTens == 0) {
				return minOnes + ":" + secTens + secOnes;
			}
			return minTens + "" + minOnes + ":" + secTens + secOnes;
		}
		if (hoursTens == 0) {
			return hoursOnes + ":" + minTens + minOnes + ":" + secTens + secOnes;
		}
		return hoursTens + "" + hoursOnes + ":" + minTens + minOnes + ":" + secTens + secOnes;
	}

	private static String formatNumber(long value) {
		return formatCompact(value, true);
	}

	private static String formatCompact(long value, boolean abbreviate) {
		return formatCompactDigits(value, abbreviate, 0);
	}

	/**
	 * Non-positive values give "0". groups is the number of separators, and suffixLevel drops
	 * three low digits per level once the length exceeds 7, 10, 13 or 16 plus unit. For example,
	 * 12345678 has 8 digits, so two separators, level 1 and three digits dropped: "12" separator
	 * "345K".
	 */
	private static String formatCompactDigits(long value, boolean abbreviate, int unit) {
		if (value > 0) {
			StringBuffer buffer;
			int groups = (buffer = new StringBuffer(String.valueOf(value))).length() / 3 - (buffer.length() % 3 == 0 ? 1 : 0);
			int suffixLevel = 0;
			if (abbreviate) {
				if (buffer.length() > 16 + unit) {
					suffixLevel = 4;
				} else if (buffer.length() > 13 + unit) {
					suffixLevel = 3;
				} else if (buffer.length() > 10 + unit) {
					suffixLevel = 2;
				} else if (buffer.length() > 7 + unit) {
					suffixLevel = 1;
				}
			}
			buffer.reverse();
			StringBuffer grouped = buffer.delete(0, 3 * suffixLevel);
			for (int group = 0; group < groups - suffixLevel; group++) {
				try {
					// Working on the reversed digits, position group*4+3 accounts for one earlier
					// inserted character per group, so the spacing holds only if the chunk-348
					// text is one character long.
					grouped.insert(group + group * 3 + 3, new String(getChunkBytes(348), "UTF-8"));
				} catch (Exception ignored) {
				}
			}
			grouped.reverse();
			if (suffixLevel == 2) {
				grouped = grouped.append("M");
			} else if (suffixLevel == 1) {
				grouped = grouped.append("K");
			} else if (suffixLevel == 3) {
				grouped = grouped.append("B");
			} else if (suffixLevel == 4) {
				grouped = grouped.append("T");
			}
			return grouped.toString();
		} else {
			return "0";
		}
	}

	private static void drawLives() {
		sprites[66].drawFrame(1, -1, 1, 0);
		sprites[3].drawString("" + lives, 21, 5, 17);
	}

	private static void drawCoins() {
		sprites[2].setPalette(stageTable[levelIndex][3]);
		sprites[2].drawString("" + formatNumber(coins2), 49, 16, 6);
	}

	/**
	 * Adds to coins2, capped at 13 nines, and adds the same amount to statTimes[14]. coinGainTimer
	 * rises by 10 up to 30, and dirtyFlags bit 4 makes drawHud redraw the coin region.
	 */
	public static void addCoins(long amount) {
		coins2 += amount;
		coinGainTimer += 10;
		if (coinGainTimer > 30) {
			coinGainTimer = 30;
		}
		if (coins2 > 9999999999999L) {
			coins2 = 9999999999999L;
		}
		statTimes[14] += amount;
		redrawFlags |= 7;
		dirtyFlags |= 4;
	}

	/**
	 * Subtracts the amount from coins2, coinDelta and elapsedTicks, clamping each at 0. The two
	 * int counters take the amount cast to int.
	 */
	private static void spendCoins(long amount) {
		coins2 -= amount;
		coinDelta = (int) (coinDelta - amount);
		elapsedTicks = (int) (elapsedTicks - amount);
		if (coins2 < 0L) {
			coins2 = 0L;
		}
		if (coinDelta < 0) {
			coinDelta = 0;
		}
		if (elapsedTicks < 0) {
			elapsedTicks = 0;
		}
	}

	/**
	 * The time term falls linearly from 768 at 0 ms to 0 at 180000 ms; for example, 90000 ms gives
	 * 384. In all but modes 9, 10 and 7, each call consumes one unit of moveCount, adding 256 per
	 * unit, and the result is capped at maxScroll.
	 */
	public static int computeScroll() {
		int spare = 0;
		int base = baseScroll;
		int offset;
		if ((offset = (int) ((180000L - elapsedMillis) * 768L / 180000L)) < 0) {
			offset = 0;
		}
		if (offset > 768) {
			offset = 768;
		}
		int scroll = base + offset;
		if (mode != 9 && mode != 10 && mode != 7) {
			if (moveCount != 0) {
				if ((scroll += moveCount * 256) < scroll) {
				}
				if (scroll > maxScroll) {
					scroll = maxScroll;
				}
				if (moveCount > 0) {
					moveCount--;
				} else {
					moveCount++;
				}
			}
			return scroll;
		}
		// With bestScore 0 and no bonus mode, timed modes just return the base plus the time term.
		if (bestScore == 0 && !isBonusMode) {
			return scroll;
		}
		if (!isBonusMode) {
			// The sum maxScroll - scroll + offset equals maxScroll - baseScroll, so the target
			// does not depend on time. For example, a span of 640 with bestScore 10 and baseSpeed
			// 5 gives slope 1 and target 2048-64 = 1984.
			int slope = baseSpeed - (bestScore - baseSpeed) * 4 / 5;
			int target;
			if ((target = maxScroll - (maxScroll - scroll + offset) * slope / bestScore) > maxScroll) {
				target = maxScroll;
			}
			if (running) {
				// While running, the value rises by at most span/bestScore per update, and updates
				// happen only once more than 500 ms of clock2 have passed. Between updates
				// frameCount is returned, raised to at least scroll.
				if (target - frameCount > (maxScroll - scroll + offset) / bestScore) {
					target = frameCount + (maxScroll - scroll + offset) / bestScore;
				}
				if (clock2 - elapsedTime > 500L) {
					elapsedTime = clock2;
					if (moveCount != 0) {
						if ((target += moveCount * 256) < scroll) {
							target = scroll;
						}
						if (target > maxScroll) {
							target = maxScroll;
						}
						if (moveCount > 0) {
							moveCount--;
						} else {
							moveCount++;
						}
					}
					frameCount = target;
					return target;
				}
				if (frameCount < scroll) {
					frameCount = scroll;
				}
				return frameCount;
			}
			if (elapsedTime == 0L) {
				return scroll;
			}
			int seconds;
			// Before running, the value ramps linearly from baseScroll toward the target over 25
			// seconds. After that, running is switched on and the 500 ms timer restarts.
			if ((seconds = (int) ((clock2 - elapsedTime) / 1000L)) <= 25) {
				int step;
				currentSpeed = (step = (target - baseScroll) / 25) * seconds + baseScroll;
				frameCount = currentSpeed;
			} else {
				running = true;
				elapsedTime = clock2;
			}
			return currentSpeed;
		}
		// Bonus mode uses a fixed 1920 plus moveCount nudges, kept between scroll and maxScroll.
		int bonusScroll = 1920;
		if (moveCount != 0) {
			if ((bonusScroll = 1920 + moveCount * 256) < scroll) {
				bonusScroll = scroll;
			}
			if (bonusScroll > maxScroll) {
				bonusScroll = maxScroll;
			}
			if (moveCount > 0) {
				moveCount--;
			} else {
				moveCount++;
			}
		}
		return bonusScroll;
	}

	/**
	 * Scales a per-frame amount to the measured frame time, with 66 ms as one unit. For example,
	 * 10 at 33 ms gives 5.
	 */
	public static int scaleByTime(int value) {
		return (int) (value * frameDelta / 66L);
	}

	/**
	 * Both limits start 640 apart at 2048 and 1408. Mode 5 uses 2560 and 1920, and mode 6 keeps
	 * the defaults. Other modes add 8 per bestLevel2, or per level in modes 9, 10 and 7, and both
	 * limits are capped at 2560. For example, bestLevel2 64 adds 512, which gives 2560 and 1920.
	 */
	private static void updateViewport() {
		maxScroll = 2048;
		baseScroll = 1408;
		if (mode != 9 && mode != 10 && mode != 7) {
			if (mode == 5) {
				maxScroll = 2560;
				baseScroll = 1920;
			} else if (mode != 6) {
				maxScroll = 2048 + (bestLevel2 << 8) / 32;
				baseScroll = 1408 + (bestLevel2 << 8) / 32;
			}
		} else {
			maxScroll = 2048 + 256 * level / 32;
			baseScroll = 1408 + 256 * level / 32;
		}
		if (baseScroll > 2560) {
			baseScroll = 2560;
		}
		if (maxScroll > 2560) {
			maxScroll = 2560;
		}
	}

	private static void loadGame() {
		// 读取存档
		if (saveBuffer == null) {
			// The 900-byte buffer is reused between calls and must hold the whole record.
			saveBuffer = new byte[900];
		}

		byte[] data = saveBuffer;

		try {
			RecordStore store;
			// Opening with create set means a first run makes an empty store, so the current
			// defaults stay in place.
			if ((store = RecordStore.openRecordStore("BBD2", true)).getNumRecords() > 0) {
				store.getRecord(1, data, 0);

				int pos = 0;
				pos++;
				if (data[0] != 5) {  // ===== 存档版本
					store.closeRecordStore();
					resetGame3();
					return;
				}

				pos++;
				lastLevel = data[1];
				// Fields are read in a fixed order that must match the save writer byte for byte.
				// Long values take 8 bytes and ints take 4, and level entries are single signed
				// bytes widened to short.
				for (int k = 0; k < levelData.length; k++) {
					levelData[k] = data[pos++];
				}

				for (int k = 0; k < itemCounts.length; k++) {
					itemCounts[k] = data[pos++];
				}

				direction = 1;
				clock = readLong(data, pos);
				pos += 8;

				for (int k = 0; k < unlockedFlags.length; k++) {
					unlockedFlags[k] = data[pos++] != 0;
				}

				for (int k = 0; k < completedFlags.length; k++) {
					completedFlags[k] = data[pos++] != 0;
				}

				coins = data[pos++];
				// The counts 57 and 59 are fixed, so statTimes and achievements must have at
				// least that many entries.
				for (int k = 0; k < 57; k++) {
					statTimes[k] = readLong(data, pos);
					pos += 8;
				}

				unlockCount = data[pos++];
				exiting = data[pos++] != 0;
				for (int k = 0; k < 59; k++) {
					achievements[k] = data[pos++] != 0;
				}

				dirty = data[pos++] != 0;
				soundOn = data[pos++] != 0;
				currentMoves = readInt(data, pos);
				pos += 4;

				currentShots = readInt(data, pos);
				pos += 4;

				bestTime = readLong(data, pos);
				pos += 8;

				currentBonus = readLong(data, pos);
				pos += 8;
				int unlockValue;
				if ((unlockValue = readInt(data, pos)) == 1) {
					gameOver = true;
				}
				System.out.println(" unlockSurvial ======" + unlockValue);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}

		// This runs for every item even when loading failed or no record existed, so applyConfig
		// sees either loaded or default counts.
		for (int k = 0; k < itemCounts.length; k++) {
			applyConfig(k);
		}
	}

  /*
   * Saves and wipes the player's progress in one record-store record, provides fixed-point
   * trigonometry on a 4096-unit circle from tables filled by loadTables, and tests a moving Missile
   * against racers, the bonus area, a 5 by 6 block grid, linked wall actors, bricks and map tiles.
   * The collision scanners share static scratch arrays. Each one lays nine sample points around the
   * missile in sampleX and sampleY, tests them in four groups listed by cornerA to cornerD, and
   * reports hits as a 4-bit mask (8, 4, 2, 1) plus ids in hitIds, hitIdsB or neighbourTiles.
   * tileMask and scanBricks leave state in cornerMask, and tileCollisionMask ORs that value into its
   * own result, so call order changes outcomes. loadTables must run before sin, cos or atan2.
   */
  // The persistence of saved records, the angle and trigonometry helpers, and the tile and
  // collision checks.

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
            // completedFlags. These loops use fixed counts, so statTimes needs at least 57
            // entries and achievements at least 59.
            for(int k1 = 0; k1 < 57; k1++)
                i = writeLong(abyte0, i, statTimes[k1]);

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
        abyte0[i++] = (byte)(x1 & 255L);
        abyte0[i++] = (byte)(x1 >>> 8 & 255L);
        abyte0[i++] = (byte)(x1 >>> 16 & 255L);
        abyte0[i++] = (byte)(x1 >>> 24 & 255L);
        abyte0[i++] = (byte)(x1 >>> 32 & 255L);
        abyte0[i++] = (byte)(x1 >>> 40 & 255L);
        abyte0[i++] = (byte)(x1 >>> 48 & 255L);
        abyte0[i++] = (byte)(x1 >>> 56 & 255L);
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
        int j = missile.vy;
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
     * probeCellHits. For each hit that is not deferred, it ORs in the current cornerMask rather than a
     * fixed bit. It returns 0 at once when probeCellHits has not been allocated.
     */
    private static int tileCollisionMask(Missile missile)
    {
        int i = 0;
        int j = -1;
        if(probeCellHits == null)
            return 0;
        probeHitCarrier = false;
        if(bonusActive)
            if(overlapsRect(missile, bonusX - 1792, 8960, 3584, 3584))
            {
                i |= cornerMask;
                probeHitCarrier = true;
            }
        for(int k = 0; k < 5; k++)
        {
            for(int l = 0; l < 6; l++)
            {
                j++;
                probeCellHits[j] = false;
                if(grid[k][l] != null && overlapsRect(missile, grid[k][l].x, grid[k][l].y, 3584, 1536))
                {
                    // A block whose frames[2] is 2 is only marked in pendingCellHits and adds nothing
                    // to the mask.
                    if(grid[k][l].params[2] == 2)
                        pendingCellHits[j] = true;
                    else
                        i |= cornerMask;
                    probeCellHits[j] = true;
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

            if(missile.targetIdx >= 0)
            {
                pendingEvents++;
                spriteActive[missile.targetIdx] = true;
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
        offsets[1] = missile.radius;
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
            if(effectsB[k1] == null || effectsB[k1].members == null)
                continue;
            for(int l2 = 0; l2 < effectsB[k1].members.length; l2++)
            {
                if(effectsB[k1].members[l2] < 0 || actors2[effectsB[k1].members[l2]] == null)
                    continue;
                int i3 = effectsB[k1].members[l2];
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
        offsets[1] = missile.radius;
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
            // cornerMask is zeroed for every effect, so any earlier tileMask result is lost once this
            // loop runs.
            cornerMask = 0;
            if(!effects[l1].overlaps(i, j, missile.radius))
                continue;
            k = effects[l1].params[0];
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
     * in cornerMask, and each group's tile goes into neighbourTiles.
     */
    private static int tileMask(Missile missile, int i, int j, short aword0[][])
    {
        int k = -1;
        int l = 0;
        cornerMask = 0;
        offsets[1] = missile.radius;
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
            if((i1 = ringTiles[l1]) >= 0 && 4 <= actors2[i1].params[0] && actors2[i1].params[0] <= 9 && (i2 = checkTile(missile, i + missile.radius, j + missile.radius, missile.radius, i1)) == 0)
                ringTiles[l1] = -1;
            if(ringTiles[l1] >= 0)
                flag2 = true;
        }

        // When every sample is empty, the early return skips the group loops, so neighbourTiles
        // keeps its previous values.
        if(!flag2)
            return cornerMask;
        for(int i2 = 0; i2 < 4; i2++)
        {
            if((neighbourTiles[0] = ringTiles[cornerA[i2]]) < 0)
                continue;
            // Plain assignment is used here because cornerMask was zeroed at entry; the later groups
            // OR in their bits.
            cornerMask = 8;
            break;
        }

        for(int j2 = 0; j2 < 4; j2++)
        {
            if((neighbourTiles[1] = ringTiles[cornerB[j2]]) < 0)
                continue;
            cornerMask |= 4;
            break;
        }

        for(int k2 = 0; k2 < 4; k2++)
        {
            if((neighbourTiles[2] = ringTiles[cornerC[k2]]) < 0)
                continue;
            cornerMask |= 2;
            break;
        }

        for(int l2 = 0; l2 < 4; l2++)
        {
            if((neighbourTiles[3] = ringTiles[cornerD[l2]]) < 0)
                continue;
            cornerMask |= 1;
            break;
        }

        return cornerMask;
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
            if(missile.vy < 0)
            {
                blocked = true;
                return 0;
            } else
            {
                return 1;
            }

        case 5: // '\005'
            if(missile.vy > 0)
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

  /*
   * A full-screen canvas that keeps the whole game state in static fields and sweeps a moving
   * Missile through the map to find what it touched. moveSprite splits the missile's last frame of
   * movement into sub-steps and calls probeMove at each one. probeMove clears the per-probe hit
   * counters, queries tile layers, bricks, walls and targets, and copies the results of any probe
   * that hit something into the saved and previous fields. applySlots merges those copies into
   * chosenSlots, which moveSprite reorders, de-duplicates and passes to updateActor. updateFrame2
   * advances the frame timers and dispatches on screenId, and the stats helpers fold per-round
   * deltas into statTimes.
   */

	// Distance from (px, py, pz) to its projection on the line through the two given points;
	// the projected point is stored in projectionOut.
	private static int projectDistance(int x1, int y1, int z1, int x2, int y2, int z2, int px, int py, int pz)
	{
		// t is the dot product of the point offset with the segment, divided by the squared length
		// in 1/256 steps, so the projected point is x1 plus t/256 of the segment vector; if
		// both points are equal, len is 0 and the division throws ArithmeticException.
		int dx = x2 - x1;
		int dy = y2 - y1;
		int dz = z2 - z1;
		int scratch = 0;
		int len = isqrt(dx * dx + dy * dy + dz * dz);
		long t = ((long) ((px - x1) * (x2 - x1) + (py - y1) * (y2 - y1) + (pz - z1) * (z2 - z1)) << 8) / (len * len);
		int cx = (int) (x1 + (t * (x2 - x1) >> 8));
		int cy = (int) (y1 + (t * (y2 - y1) >> 8));
		int cz = (int) (z1 + (t * (z2 - z1) >> 8));
		int ox = px - cx;
		int oy = py - cy;
		int oz = pz - cz;
		int dist = isqrt(ox * ox + oy * oy + oz * oz);
		projectionOut[0] = cx;
		projectionOut[1] = cy;
		projectionOut[2] = cz;
		return dist;
	}

	// Sets one cornerMask bit for each corner of the missile box that lies inside the rectangle.
	private static boolean overlapsRect(Missile missile, int rx, int ry, int rw, int rh)
	{
		// Cleared first, so a false return always leaves cornerMask at 0.
		cornerMask = 0;
		int left = missile.x - missile.radius;
		int top = missile.y - missile.radius;
		int scratch = 0;

		// The early test uses the rectangle shrunk by one unit on every side, so a box that only
		// grazes the edge returns false before any corner is tested.
		if (!rectsOverlap(left, top, missile.size, missile.size, rx + 1, ry + 1, rw - 2, rh - 2))
		{
			return false;
		}
		else
		{
			int inside = 0;
			// Corner tests use the full, unshrunk rectangle with inclusive bounds; for posX = posY
			// = 100, half 5 and size 10 against (90, 90, 20, 20), all four corners lie inside and
			// the mask is 15.
			if (left >= rx && left <= rx + rw && top >= ry && top <= ry + rh)
			{
				inside = 1;
			}
			cornerMask = inside != 0 ? 8 : 0;

			int rightIn = 0;
			if (left + missile.size >= rx && left + missile.size <= rx + rw && top >= ry && top <= ry + rh)
			{
				rightIn = 1;
			}
			cornerMask |= rightIn != 0 ? 4 : 0;

			int bottomIn = 0;
			if (left >= rx && left <= rx + rw && top + missile.size >= ry && top + missile.size <= ry + rh)
			{
				bottomIn = 1;
			}
			cornerMask |= bottomIn != 0 ? 2 : 0;

			int cornerIn = 0;
			if (left + missile.size >= rx && left + missile.size <= rx + rw && top + missile.size >= ry
					&& top + missile.size <= ry + rh)
			{
				cornerIn = 1;
			}
			cornerMask |= cornerIn != 0 ? 1 : 0;

			if (cornerMask == 0)
			{
				return false;
			}
			else
			{
				return true;
			}
		}
	}

	private static int moveSprite(Missile missile)
	{
		// A pauseState of 1 skips the sweep, and the result is the same -1 as "no target".
		if (Missile.pauseState == 1)
		{
			return -1;
		}
		else
		{
			int spareA = 0;
			int spareB = 0;
			missile.lastHit = -1;
			int firstCollision = 0;

			if (missile.pathReady)
			{
				// A missile whose pathReady flag is set starts from empty slot arrays, so slots
				// saved by earlier sweeps cannot leak into this one.
				resetSlots2();
			}

			int spareC = 0;
			collisionMask = 0;
			pendingEvents = 0;
			edgeHits = 0;
			wallHits = 0;
			colCount = 0;

			int prevX = missile.prevX;
			int prevY = missile.prevY;
			int startX = missile.x;
			int startY = missile.y;
			int aimX = missile.x - missile.radius - 1792;
			int aimY = missile.y - missile.radius - 6912;
			int deltaX = missile.x - prevX;
			int deltaY = missile.y - prevY;
			// The sub-step count comes from the larger axis in units of 1792; for deltaX 5000 and
			// deltaY -1000, stepsX is 2 and stepsY is 0, and the increment below makes 3 steps of
			// 1666 and -333.
			int stepsX = deltaX / 1792 < 0 ? -(deltaX / 1792) : deltaX / 1792;
			int stepsY = deltaY / 1792 < 0 ? -(deltaY / 1792) : deltaY / 1792;
			int steps = stepsX;

			if (stepsX < stepsY)
			{
				steps = stepsY;
			}

			int hitFlag = 0;
			int moveX = deltaX;
			int moveY = deltaY;
			int travelX = 0;
			int travelY = 0;

			if (missile.resetPath)
			{
				missile.targetSlot = -1;
				missile.lastGroup = -1;
			}

			// The missile is rewound to its previous position so the loop can replay the movement
			// in sub-steps; probeX and probeY move in step with posX and posY at a fixed offset.
			missile.x -= deltaX;
			missile.y -= deltaY;

			int probeX = aimX - deltaX;
			int probeY = aimY - deltaY;

			steps++;

			int stepX = deltaX / steps;
			int stepY = deltaY / steps;

			for (int step = 0; step < steps; step++)
			{
				missile.x += stepX;
				missile.y += stepY;
				probeX += stepX;
				probeY += stepY;
				travelX += stepX;
				travelY += stepY;

				probeMove(missile, probeX, probeY);

				// The loop stops at the first sub-step where any hit counter is set, leaving the
				// missile at that sub-step.
				if (collisionMask != 0 || pendingEvents > 0 || edgeHits > 0 || wallHits != 0 || colCount != 0)
				{
					hitFlag = 1;
					break;
				}
			}

			if (hitFlag == 0) // no collision found while stepping
			{
				// Reaching here with the full delta travelled means there is no remainder left to
				// test, so the move stands and the target is cleared.
				if (moveX == travelX && moveY == travelY)
				{
					missile.targetSlot = -1;
					missile.lastGroup = -1;
					return -1;
				}

				// test the remainder left over by the integer step division
				int gapX = moveX - travelX;
				int gapY = moveY - travelY;
				missile.x += gapX;
				missile.y += gapY;
				probeX += gapX;
				probeY += gapY;

				// In the 5000 / -1000 example, the steps cover 4998 and -999, so this probe tests
				// the remaining 2 and -1.
				probeMove(missile, probeX, probeY);

				if (collisionMask == 0 && pendingEvents <= 0 && edgeHits <= 0 && wallHits == 0 && colCount == 0)
				{
					missile.targetSlot = -1;
					missile.lastGroup = -1;
					return -1;
				}
				else
				{
					travelX = moveX;
					travelY = moveY;
				}
			}

			int backX = travelX;
			int backY = travelY;
			boolean canMove;

			// canMove also decides later whether the chosen target is placed or only the path flag
			// is reset.
			if (canMove = needsRecheck(missile))
			{
				// halve the step back and forth to close in on the contact point
				while (backX != 0 || backY != 0)
				{
					// Each pass halves the step, then moves forward if the last probe was clear
					// and back if it hit, so the missile converges on the contact point to within
					// one unit.
					backX /= 2;
					backY /= 2;

					if (collisionMask == 0 && pendingEvents <= 0 && edgeHits <= 0 && wallHits == 0 && colCount == 0)
					{
						missile.x += backX;
						missile.y += backY;
						probeX += backX;
						probeY += backY;
					}
					else
					{
						// A hit equal to the missile's ignoreMask is not recorded as
						// firstCollision.
						if (collisionMask != missile.ignoreMask)
						{
							firstCollision = collisionMask;
						}

						missile.x -= backX;
						missile.y -= backY;
						probeX -= backX;
						probeY -= backY;
					}

					probeMove(missile, probeX, probeY);
				}

				if (((collisionMask != 0 || pendingEvents > 0 || edgeHits > 0 || wallHits != 0 || colCount != 0) &&
						(collisionMask != missile.ignoreMask)))
				{
					firstCollision = collisionMask;
				}
			}

			// abortMask holds the border mask of the last probe that hit something; each set bit
			// among the low four marks that side blocked, and the sweep ends with no target.
			if (abortMask != 0)
			{
				for (int idx = 0; idx < 4; idx++)
				{
					if ((abortMask & (1 << idx)) != 0)
					{
						missile.blockedSides[idx] = true;
					}
				}

				missile.targetSlot = -1;
				return missile.targetSlot;
			}

			if ((missile.flags & 8) != 0)
			{
				missile.stepCount--;
			}

			applySlots(missile);

			// savedEvents and savedActive come from the last probe that hit; each active enemy in
			// a group different from lastGroup is passed to updateActor and linked to the missile,
			// and the missile's slot is stored in that enemy.
			if (savedEvents > 0)
			{
				int flag = 0;

				for (int idx = 0; idx < enemyCount2; idx++)
				{
					if (savedActive[idx])
					{
						if (idx == missile.ownSlot)
						{
							flag = 1;
						}
						else if (missile.lastGroup != enemies[idx].groupId)
						{
							flag = 1;

							updateActor(enemies[idx].groupId, missile, -1, 0);
							missile.linkTo(enemies[idx]);
							missile.lastGroup = enemies[idx].groupId;
							enemies[idx].ownSlot = missile.slot;
						}

						missile.resetPath = false;
					}
				}

				// When only enemies were hit, the missile returns to where it stood before the
				// sweep unless at least one enemy was active.
				if (lastCollision == 0)
				{
					if (flag == 0)
					{
						missile.x = startX;
						missile.y = startY;
					}

					missile.targetSlot = -1;
					return missile.targetSlot;
				}
			}

			// spawnCounter holds the stuckFlags result of the last hitting probe; when no slot was
			// chosen and no boundary was hit, tryMove decides whether the missile keeps its
			// position.
			if (spawnCounter > 0)
			{
				int flag = 1;

				for (int idx = 0; idx < 4; idx++)
				{
					if (chosenSlots[idx] >= 0)
					{
						flag = 0;
					}
				}

				if (lastEdge > 0)
				{
					flag = 0;
				}

				if (flag != 0)
				{
					if (!missile.tryMove(spawnCounter))
					{
						missile.x = startX;
						missile.y = startY;
					}

					missile.targetSlot = -1;
					return missile.targetSlot;
				}
			}

			// Slot handling runs only when neither the tile boundary nor blockedCount reported a
			// hit; otherwise the missile is placed against firstCollision at the end.
			if (lastEdge <= 0 && blockedCount <= 0)
			{
				if ((missile.flags & 64) != 0)
				{
					for (int flag = 0; flag < 4; flag++)
					{
						if (chosenSlots[flag] >= 0)
						{
							MapEntity actor = actors2[chosenSlots[flag]];

							if (actor.isAerial())
							{
								missile.slack = 0;
							}
						}
					}
				}

				int targetSlot = missile.targetSlot;
				// The rotation cases permute the four slots: 1 swaps 0 with 3 and 1 with 2, 2
				// swaps 0 with 2 and 1 with 3, and 4 swaps 0 with 1 and 2 with 3.
				switch (missile.rotation())
				{
					case 1:
						int tmp = chosenSlots[0];
						chosenSlots[0] = chosenSlots[3];
						chosenSlots[3] = tmp;
						int tmp2 = chosenSlots[1];
						chosenSlots[1] = chosenSlots[2];
						chosenSlots[2] = tmp2;
						break;

					case 2:
						tmp = chosenSlots[0];
						chosenSlots[0] = chosenSlots[2];
						chosenSlots[2] = tmp;
						tmp2 = chosenSlots[1];
						chosenSlots[1] = chosenSlots[3];
						chosenSlots[3] = tmp2;
						break;

					case 4:
						tmp = chosenSlots[0];
						chosenSlots[0] = chosenSlots[1];
						chosenSlots[1] = tmp;
						tmp2 = chosenSlots[3];
						chosenSlots[3] = chosenSlots[2];
						chosenSlots[2] = tmp2;
						break;
				}

				// When slots 1 and 2 are both filled, slot 0 is dropped.
				if (chosenSlots[1] >= 0 && chosenSlots[2] >= 0)
				{
					chosenSlots[0] = -1;
				}

				// drop duplicate slots
				for (int flag = 0; flag < 3; flag++)
				{
					if (chosenSlots[flag] != -1)
					{
						for (int idx = flag + 1; idx < 4; idx++)
						{
							if (chosenSlots[flag] == chosenSlots[idx])
							{
								chosenSlots[idx] = -1;
							}
						}
					}
				}

				// Neighbours whose first param differs from the slot 0 actor have pathReady
				// cleared.
				if (chosenSlots[0] >= 0)
				{
					if (chosenSlots[2] >= 0 && actors2[chosenSlots[0]].params[0] != actors2[chosenSlots[2]].params[0])
					{
						actors2[chosenSlots[2]].hasPath = false;
					}

					if (chosenSlots[1] >= 0 && actors2[chosenSlots[0]].params[0] != actors2[chosenSlots[1]].params[0])
					{
						actors2[chosenSlots[1]].hasPath = false;
					}
				}

				// Every remaining slot is passed to updateActor, and the last non-empty slot in
				// index order becomes the returned target.
				for (int flag = 0; flag < 4; flag++)
				{
					if (chosenSlots[flag] >= 0)
					{
						updateActor(chosenSlots[flag], missile, -1, 0);
						missile.cooldown = 5;
						targetSlot = chosenSlots[flag];
					}
				}

				if (canMove)
				{
					missile.targetSlot = targetSlot;
					missile.place(missile.lastHit, 1792, 1792, targetSlot);
					return targetSlot;
				}

				missile.resetPath = false;
				return -1;
			}

			missile.place(firstCollision, 1792, 1792, -1);
			missile.targetSlot = -1;
			return missile.targetSlot;
		}
	}

	private static boolean needsRecheck(Missile missile)
	{
		// A missile with neither flag bit 1 nor bit 8 set always rechecks.
		if ((missile.flags & 9) != 0)
		{
			// Without a hit on the last probe, the slots are merged early, and a recheck is needed
			// only if one of them is aerial; bit 8 missiles then also have stepCount zeroed.
			if (cursorIndex2 == 0 && colCount == 0 && pendingEvents <= 0 && edgeHits <= 0 && wallHits == 0
					&& boundaryFlag == 0)
			{
				applySlots(missile);

				for (int i = 0; i < 4; i++)
				{
					if (chosenSlots[i] >= 0)
					{
						if (actors2[chosenSlots[i]].isAerial())
						{
							if ((missile.flags & 8) != 0)
							{
								missile.stepCount = 0;
							}

							return true;
						}
					}
				}

				return false;
			}
		}

		return true;
	}

	private static void probeMove(Missile missile, int x, int y)
	{
		collisionMask = 0;
		lastKey = 0;
		cursorIndex2 = 0;
		wallHits = 0;
		blocked = false;
		// A non-zero border mask skips all map queries and the snapshot, but colCount stays set,
		// so moveSprite still treats the probe as a hit.
		colCount = collisionMask(missile);

		if (colCount != 0)
		{
			abortMask = colCount;
		}
		else
		{
			if (!missile.pathReady)
			{
				if (lowerTiles != null)
				{
					for (int k = 0; k < lowerTiles.length; k++)
					{
						// Each lower layer is probed with the point shifted by columns 13 and 14
						// of its actorTable row.
						playerStats[k] = tileMask(missile, x - actorTable[k][13], y - actorTable[k][14],
								lowerTiles[k]);

						// A layer that reports nothing while blocked is set ends the probe at
						// once, so later layers, cellMap and the snapshot are skipped.
						if (playerStats[k] == 0 && blocked)
						{
							return;
						}

						blocked = false;

						if (playerStats[k] > 0)
						{
							for (int dir = 0; dir < 4; dir++)
							{
								extraData[k][dir] = neighbourTiles[dir];
								if (neighbourTiles[dir] >= 0)
								{
									// Every neighbour tile an actor occupies has its pathReady
									// flag copied from its blocked flag.
									actors2[neighbourTiles[dir]].hasPath = actors2[neighbourTiles[dir]].blocked;
								}
							}
						}
						else
						{
							for (int dir = 0; dir < 4; dir++)
							{
								extraData[k][dir] = -1;
							}
						}

						collisionMask |= playerStats[k];
					}
				}

				lastKey = tileMask(missile, x, y, cellMap);

				if (lastKey > 0)
				{
					for (int k = 0; k < 4; k++)
					{
						collisionSlots[k] = neighbourTiles[k];
						if (neighbourTiles[k] >= 0)
						{
							actors2[neighbourTiles[k]].hasPath = actors2[neighbourTiles[k]].blocked;
						}
					}
				}
				else
				{
					for (int k = 0; k < 4; k++)
					{
						collisionSlots[k] = -1;
					}
				}

				collisionMask |= lastKey;
				scanBricks(missile, x, y);
				collisionMask |= extraCollisionA;
				scanWalls(missile, x, y);
				collisionMask |= extraCollisionB;
				updateTargets(missile);
				boundaryFlag = tileCollisionMask(missile);
				collisionMask |= boundaryFlag;
			}

			cursorIndex2 = missile.stuckFlags();
			collisionMask |= cursorIndex2;

			// keep a copy of the state of the last probe that hit something
			if (collisionMask != 0 || pendingEvents > 0 || edgeHits > 0 || wallHits != 0 || colCount != 0)
			{
				lastCollision = collisionMask;

				for (int k = 0; k < 4; k++)
				{
					prevSlots[k] = collisionSlots[k];
					altSlots[k] = hitIds[k];
					forcedSlots[k] = hitIdsB[k];
				}

				savedEvents = pendingEvents;

				for (int k = 0; k < enemyCount2; k++)
				{
					savedActive[k] = spriteActive[k];
				}

				if (lowerTiles != null)
				{
					for (int k = 0; k < lowerTiles.length; k++)
					{
						for (int dir = 0; dir < 4; dir++)
						{
							savedSpriteSlots[k][dir] = extraData[k][dir];
						}
					}
				}

				spawnCounter = cursorIndex2;
				lastEdge = boundaryFlag;

				if (probeCellHits != null)
				{
					carrierHit = probeHitCarrier;

					// Exactly 30 flags are copied, so pendingCellHits and probeCellHits must each hold
					// at least 30 entries.
					for (int k = 0; k < 30; k++)
					{
						pendingCellHits[k] = probeCellHits[k];
					}
				}

				abortMask = colCount;
			}
		}
	}

	private static void applySlots(Missile missile)
	{
		for (int s = 0; s < 4; s++)
		{
			// Priority rises along each index: prevSlots, then altSlots, then forcedSlots, then
			// each lower layer's saved slots, with later layers winning.
			chosenSlots[s] = prevSlots[s];

			if (altSlots[s] >= 0)
			{
				chosenSlots[s] = altSlots[s];
			}

			if (forcedSlots[s] >= 0)
			{
				chosenSlots[s] = forcedSlots[s];
			}
		}

		if (lowerTiles != null)
		{
			for (int s = 0; s < lowerTiles.length; s++)
			{
				int[] slots = savedSpriteSlots[s];
				for (int t = 0; t < 4; t++)
				{
					if (slots[t] >= 0)
					{
						chosenSlots[t] = slots[t];
					}
				}
			}
		}

		missile.lastHit = -1;

		for (int s = 0; s < 4; s++)
		{
			if (chosenSlots[s] >= 0)
			{
				// lastHit becomes the saved collision mask when any slot is filled, and stays -1
				// otherwise.
				missile.lastHit = lastCollision;
			}
		}
	}

	private static void resetSlots2()
	{
		// Clears every slot snapshot to -1 and the saved mask to 0, for the main map and for each
		// lower layer.
		lastCollision = 0;

		for (int s = 0; s < 4; s++)
		{
			chosenSlots[s] = -1;
			prevSlots[s] = -1;
			collisionSlots[s] = -1;
			altSlots[s] = -1;
			hitIds[s] = -1;
			forcedSlots[s] = -1;
			hitIdsB[s] = -1;
		}

		if (lowerTiles != null)
		{
			for (int s = 0; s < lowerTiles.length; s++)
			{
				int[] saved = savedSpriteSlots[s];
				int[] extra = extraData[s];
				for (int t = 0; t < 4; t++)
				{
					saved[t] = -1;
					extra[t] = -1;
				}
			}
		}
	}

	/**
	 * Tiles are indexed column first; any cell outside mapWidth by mapHeight reads as -1.
	 */
	public static short tileAt(int x, int y, short tiles[][])
	{
		if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight)
		{
			return tiles[x][y];
		}
		else
		{
			return -1;
		}
	}

	private static void clearLoadFlag()
	{
		SoundManager.preload = false;
	}

	private synchronized void updateFrame2()
	{
		// Lives are capped at 99 before anything else runs.
		if (lives > 99)
		{
			lives = 99;
		}

		// On the first tick after screenTicks is reset, the elapsed clock restarts.
		if (screenTicks == 0)
		{
			elapsed = 0;
		}

		elapsed += frameDelta;
		screenTicks++;

		// arrow bob offset over a 500 ms cycle
		int phaseTick = (int) (elapsed % 500);

		// Over each 500 ms cycle the offset is 0 from 0 to 149, -1 from 150 to 249, -2 from 250 to
		// 399 and -1 from 400 to 499; at elapsed 1320, phaseTick is 320 and the offset is -2.
		if (phaseTick < 150)
		{
			arrowBob = 0;
		}
		else if (phaseTick < 250 || phaseTick >= 400)
		{
			arrowBob = -1;
		}
		else
		{
			arrowBob = -2;
		}

		// A queued sound plays when animStep counts down to 0, and choiceIndex then returns to -1,
		// so it plays once.
		if (choiceIndex != -1)
		{
			animStep--;
			if (animStep == 0)
			{
				SoundManager.playSound(choiceIndex, -1);
				choiceIndex = -1;
			}
		}

		try
		{
			// Any exception thrown by a screen handler is swallowed, so the frame continues.
			switch (screenId)
			{
				case 0:
					initState();
					break;

				case 2:
					cleanupScreen();
					break;

				case 1:
					advanceLoading();
					break;

				case 11:
					updateEnd();
					break;

				case 3:
					updateFrame();
					break;

				case 28:
					updateMenu();
					break;

				case 6:
					handlePageKeys();
					break;

				case 15:
					updateScroll();
					break;

				case 24:
					updateIntro();
					break;

				case 21:
					saveRecords();
					break;

				case 26:
					updateMenu2();
					break;

				case 16:
					updateSlide();
					break;

				case 20:
					tickCountdown();
					break;

				case 17:
					updateTimers();
					break;

				case 13:
					nextFunction();
					break;

				case 14:
					updateGame3();
					break;

				case 18:
					updateGame2();
					break;

				case 25:
					showErrorScreen();
					break;

				case 27:
					removeOldestMessage();
					break;

				case 29:
					handleInput2();
					break;

				case 5:
					int introCode = 0;

					// The key masks are tested in this order, and the first one that matches sets
					// introCode.
					if ((keyState & 1048576) != 0)
					{
						introCode = 26;
					}
					else if ((keyState & 524288) != 0)
					{
						introCode = 25;
					}
					else if ((keyState & 2064) != 0)
					{
						introCode = 25;
					}
					else if ((keyState & 257) != 0)
					{
						introCode = 21;
					}
					else if ((keyState & 16386) != 0)
					{
						introCode = 32;
					}
					else if ((keyState & 1028) != 0)
					{
						introCode = 23;
					}
					else if ((keyState & 4104) != 0)
					{
						introCode = 24;
					}

					boolean actionReady = Platform.handleInput(introCode);

					// A pending request is cleared before it is issued, so it is sent only once;
					// the app then sleeps 200 ms and destroys itself, and any failure is ignored.
					if (Platform.pendingUrl != null)
					{
						String url = Platform.pendingUrl;
						Platform.pendingUrl = null;

						try
						{
							GloftBBD2.instance.platformRequest(url);
							Thread.sleep(200);
							GloftBBD2.instance.destroyApp(true);
						}
						catch (Exception e)
						{
						}
					}

					// A ready intro action sets the route from intBuffer and switches to state 3.
					if (actionReady)
					{
						setActiveRoute(intBuffer, 1);
						setGameState(3);
					}

					break;

				case 19:
					break;

				default:
					return;
			}
		}
		catch (Exception e)
		{
		}
	}

	private static void resetDeltas()
	{
		coinDelta = 0;
		livesDelta = 0;
		enemyCount = 0;
		scoreDelta = 0;
		elapsedMsDelta = 0;
		elapsedTicks = 0;
		stepsDelta = 0;
		jumpsDelta = 0;
		deadCount = 0;
		ropeDelta = 0;
		dashDelta = 0;
	}

	private static void resetStats()
	{
		// All 57 entries are zeroed, then for s from 0 to 7 indices 17+5s and 19+5s get 360000000
		// and 18+5s and 20+5s get 999999, while 21+5s stays 0.
		for (int s = 0; s < 57; s++)
		{
			statTimes[s] = 0L;
		}

		for (int s = 0; s < 8; s++)
		{
			statTimes[17 + 5 * s] = 360000000L;
			statTimes[19 + 5 * s] = 360000000L;
			statTimes[18 + 5 * s] = 999999L;
			statTimes[20 + 5 * s] = 999999L;
		}
	}

	private static void resetTimers()
	{
		bestTime = 0;
		currentMoves = 0;
		currentShots = 0;
		currentBonus = 0;
	}

	private static void accumulateStats()
	{
		statTimes[13] += enemyCount;
		// For example, 1500 ms becomes (1500 + 999) / 1000 * 1000 = 2000, and exactly 1000 ms
		// stays 1000.
		statTimes[2] += (elapsedMsDelta + 999) / 1000 * 1000; // rounded up to whole seconds
		statTimes[12] += stepsDelta;
		statTimes[1] += jumpsDelta;
		
		// Only screen 17 counts a finished round, sets dirty bit 64 and raises the best for the
		// current mode; bestLevel2 carries across rounds, so each call adds one to it.
		if (screenId == 17)
		{
			statTimes[0]++;
			dirtyFlags |= 64;

			if (mode == 5)
			{
				bestLevel2++;
				if (bestLevel2 > statTimes[8])
				{
					statTimes[8] = bestLevel2;
				}
			}

			if (mode == 0)
			{
				bestLevel2++;
				if (bestLevel2 > statTimes[6])
				{
					statTimes[6] = bestLevel2;
				}
			}

			if (mode == 1)
			{
				bestLevel2++;
				if (bestLevel2 > statTimes[4])
				{
					statTimes[4] = bestLevel2;
				}
			}

			if (mode == 3)
			{
				bestLevel2++;
				if (bestLevel2 > statTimes[7])
				{
					statTimes[7] = bestLevel2;
				}
			}

			if (mode == 8)
			{
				bestLevel2++;
				if (bestLevel2 > statTimes[11])
				{
					statTimes[11] = bestLevel2;
				}
			}

			if (mode == 4)
			{
				bestLevel2++;
				if (bestLevel2 > statTimes[10])
				{
					statTimes[10] = bestLevel2;
				}
			}

			if (mode == 6)
			{
				bestLevel2++;
				if (bestLevel2 > statTimes[9])
				{
					statTimes[9] = bestLevel2;
				}
			}
		}

		// Mode 9 also keeps running totals for the current session, and bonus time counts only
		// while isBonusMode is set.
		if (mode == 9)
		{
			bestTime += ((elapsedMsDelta + 999) / 1000 * 1000);
			currentMoves += enemyCount;
			currentShots += stepsDelta;

			if (isBonusMode)
			{
				currentBonus += ((elapsedMsDelta + 999) / 1000 * 1000);
			}
		}
	}

	public GameWorld()
	{
		// The canvas is made current before its thread starts, and full-screen mode is requested
		// after the thread is already running.
		Display.getDisplay(GloftBBD2.instance).setCurrent(this);
		new Thread(this).start();
		setFullScreenMode(true);
	}

  /*
   * Runs the game as a full-screen canvas with its own update thread, keeping almost all game state
   * in static fields that every method reads and writes directly. run() measures and clamps each
   * frame's time step, updates, repaints synchronously, then clears keys and services sound.
   * hideNotify and pause freeze the loop and remember the music that was playing; showNotify lets
   * the loop run again. A small power-up queue (slots) is filled by addSlotItem, activated by
   * applySlotEffect, counted down by updateSlotTimer, shifted by d() and drawn by drawSlots.
   * updateEnemies and updateItems move the packed actor and item arrays, resolve contacts, and
   * remove entries by moving the last live entry into the gap.
   */
  /**
   * All state is static, so it stays shared with every other class through the class name, while the
   * one instance is the canvas that show() puts on screen.
   */

    /**
     * The loop runs on its own thread until pendingExit is set, after which it asks the MIDlet to
     * destroy itself.
     */
    public final void run() {
        setGameState(0);
        while (!pendingExit) {
            clock2 = System.currentTimeMillis();
            frameDelta = clock2 - lastFrame;
            // Clamp the time step of a single frame
            if (frameDelta > 50L || frameDelta < 0L) {
                frameDelta = 50L;
            }
            // lastFrame is updated even while hidden, so the first frame after showNotify gets a
            // small step instead of the whole hidden time.
            lastFrame = clock2;

            // While hidden the loop spins through continue, so this yield is the only point where
            // it gives other threads a turn.
            Thread.yield();

            // No updates while the canvas is hidden
            if (hidden) {
                continue;
            }

            updateKeyState();
            // needsPaint is false only while updateFrame runs, so it marks whether the state is
            // mid-update.
            needsPaint = false;
            updateFrame2();
            needsPaint = true;

            if (!pendingExit) {
                repaint();
                // serviceRepaints blocks until the paint finishes, so each frame is drawn before
                // its keys are cleared and before the next update starts.
                serviceRepaints();
                synchronized (this) {
                    clearPendingKeys();
                }
                SoundManager.update();
            }
        }

        GloftBBD2.instance.destroyApp(true);
    }

    public final void show() {
        // Uses the MIDlet's Display to make this canvas the visible screen.
        Display display = Display.getDisplay(GloftBBD2.instance);
        display.setCurrent(this);
    }

    /**
     * Also called through hideNotify. It stops all sound and clears keys, and some screens get a
     * forced state so they wait for the player on return.
     */
    public final void pause() {
        this.hidden = true;
        this.redrawFlags = -1;
        this.dirtyFlags |= 7168; // 4096 | 2048 | 1024
        
        // Remember the music that was playing so it can be resumed later
        int btnId = SoundManager.currentChannel();
        // A sound id is remembered only when nothing is remembered yet (choiceIndex is -1) and the
        // current sound is still playing.
        if (this.choiceIndex == -1 && SoundManager.isChannelPlaying(btnId)) {
            this.choiceIndex = SoundManager.channelSound[btnId];
            // Only ids 14, 13, 12 or the one equal to gridCellCount are kept, with animStep set to
            // 5; any other id is dropped back to -1.
            if (this.choiceIndex == 14 || this.choiceIndex == 13 || this.choiceIndex == 12 || this.choiceIndex == this.gridCellCount) {
                this.animStep = 5;
            } else {
                this.choiceIndex = -1;
            }
        }
        
        SoundManager.stopAll();
        resetKeys();
        
        // Menu-specific overrides that can force states during pause
        switch (this.screenId) {
            case 3:
            case 24:
                if (isListScreen(this.curTargets) && this.actionDelay <= 0) {
                    this.cursor = 2;
                }
                break;
            case 14:
                if (isLevelComplete()) {
                    this.menuAnim = 2;
                }
                break;
        }
    }

    /**
     * Called by the platform when the canvas leaves the screen; the yield gives other threads a
     * turn before the state is frozen.
     */
    public final void hideNotify() {
        Thread.yield();
        this.pause();
    }

    /**
     * Leaves choiceIndex alone, so music remembered by pause() is still available, and stamps
     * lastFrameTime2 with the moment of return.
     */
    public final void showNotify() {
        Thread.yield();
        this.redrawFlags = -1;
        this.finished2 = false;
        this.hidden = false;
        this.lastFrameTime2 = System.currentTimeMillis();
    }

    public static void stopSounds() {
        SoundManager.stopAll();
    }

    /**
     * The array is allocated with animPhase entries only on first use; later calls just empty it
     * and reset the timer and flags.
     */
    private static void resetSlots() {
        if (highScores2 == null) {
            highScores2 = new int[animPhase];
        }
        for (int i = 0; i < animPhase; i++) {
            highScores2[i] = 0;
        }
        
        hintLevel = 110;
        lastPressTime = 0L;
        levelStarted = false;
        slotDone = false;
        slotVisible = true;
        blink = false;
        
        // In mode 5 the slot HUD is not drawn at all, because drawSlots returns at once when
        // slotVisible is false.
        if (mode == 5) {
            slotVisible = false;
        }
    }

    /**
     * Applies the id in slots[0] to player 0 after clearing a fixed set of its flag bits. Any
     * non-zero id restarts the timer at slotTimeout, but only ids 9, 11, 13, 15 and 20 grant a
     * power and set levelStarted.
     */
    private static void applySlotEffect() {
        players[0].flags &= ~0x2b8e;
        if (highScores2[0] > 0) {
            lastPressTime = slotTimeout;
        }
        slotDone = false;
        
        switch (highScores2[0]) {
            case 9:
                levelStarted = true;
                players[0].setFlags(4);
                players[0].flash.setAnimation((byte) 0);
                break;
                
            case 11:
                players[0].setFlags(2);
                players[0].trail.setAnimation((byte) 6);
                levelStarted = true;
                break;
                
            case 13:
                levelStarted = true;
                shotsFired = 0;
                players[0].setFlags(8192);
                players[0].wave.setAnimation((byte) 0);
                break;
                
            case 15:
                // Id 15 first shrinks the live actors back to size 1792 through resetBallSizes,
                // then grants its power.
                resetBallSizes();
                players[0].setFlags(8);
                levelStarted = true;
                break;
                
            case 20:
                players[0].setFlags(512);
                players[0].lane = 6;
                players[0].crash.setAnimation((byte) 2);
                levelStarted = true;
                break;
        }
    }

    /**
     * Ends the current effect by zeroing the timer, and does nothing more if the queue was already
     * shifted or an effect is active. Otherwise it shifts the queue one step toward index 0, for
     * example [0,5,7,0,0] becomes [5,7,0,0,0]; the new front item is not applied here.
     */
    public static void d() {
        lastPressTime = 0L;
        if (slotDone || levelStarted) {
            return;
        }
        slotDone = true;
        if (!levelStarted) {
            for (int i = 0; i < highScores2.length - 1; i++) {
                highScores2[i] = highScores2[i + 1];
            }
            highScores2[highScores2.length - 1] = 0;
        }
    }

    /**
     * Plays a sound even when the queue is full and false is returned. The scan runs from the end
     * down to 0, so the lowest empty index wins, but index 0 is only taken when index 1 is also
     * empty.
     */
    private static boolean addSlotItem(int id) {
        SoundManager.playSound(-2, 1);
        int freeSlot = -1;
        for (int i = highScores2.length - 1; i >= 0; i--) {
            // Example: [0,3,0,0,0] skips index 0 because slots[1] is 3 and stores the id at index
            // 2; [0,0,0,0,0] stores it at index 0.
            if (highScores2[i] == 0 && (i != 0 || highScores2[1] == 0)) {
                freeSlot = i;
            }
        }
        if (freeSlot == -1) {
            return false;
        }
        
        highScores2[freeSlot] = id;
        // An item placed behind the front only spawns two effects at the slot; an item placed at
        // the front is applied at once unless another effect is still active.
        if (freeSlot != 0) {
            queueMessage(hintLevel, 1, 18, 18, 6, null);
            queueMessage(hintLevel - 13, 1, 12, 12, 7, null);
        } else if (!levelStarted) {
            applySlotEffect();
        }
        return true;
    }

    /**
     * Without autoFire, or once the time has run out, slots[0] is cleared unless an effect is
     * marked active, and rightSoftKey is chosen from whether a queued item is waiting.
     */
    private static void updateSlotTimer() {
        blink = false;
        
        if (lastPressTime > 0L && autoFire) {
            if (highScores2[0] > 0) {
                rightSoftKey = 624;
                lastPressTime -= frameDelta;
            } else {
                lastPressTime = 0L;
            }
        } else {
            if (highScores2[1] > 0 && !hasPendingAction) {
                rightSoftKey = 615;
            } else {
                rightSoftKey = 3;
            }
            if (!levelStarted) {
                highScores2[0] = 0;
            }
        }
        
        // Blink while the effect is running out
        if (lastPressTime > 5000L || clock2 % 1000L < 500L) {
            blink = true;
        }
    }

    private static void drawSlots(Graphics g) {
        if (!slotVisible) return;
        
        // Slot colours come from the palette row picked by the current stage: entry 0 for frames
        // and entry 1 for fills.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        sprites[67].setPalette(stageTable[levelIndex][4]);
        
        for (int i = 0; i < 5; i++) {
            // Positions beyond the array length are drawn as empty filled squares, so the HUD
            // always shows five positions.
            if (i >= highScores2.length) {
                // empty slot
                g.setColor(palette[stageTable[levelIndex][4]][1]);
                g.fillRect(hintLevel - 13 * i + 1, 2, 9, 9);
                continue;
            }
            
            if (i == 0) {
                // draw big slot anchor
                g.setColor(palette[stageTable[levelIndex][4]][0]);
                g.drawRect(hintLevel, 1, 19, 19);
                g.setColor(palette[stageTable[levelIndex][4]][1]);
                g.fillRect(hintLevel + 1, 2, 18, 18);
                
                if (highScores2[0] > 0) {
                    if (blink) {
                        sprites[16].drawFrame(g, highScores2[i] - 1, hintLevel + 9, 1, 0);
                    }
                } else if (highScores2[1] > 0 && blink) {
                    // With an empty front slot and an item waiting in slot 1, a blinking hint is
                    // drawn in place of the icon.
                    sprites[3].drawString("5", hintLevel + 26 - 4 - 12, 11, 3);
                }
                
                if (lastPressTime > 0L) {
                    // h grows from 0 to 76 as the effect elapses. For example, slotTimeout 10000
                    // and lastPressTime 2500 give 7500 * 76 / 10000 = 57.
                    long timeDelta = slotTimeout - lastPressTime;
                    int h = (int) (timeDelta * 76L / slotTimeout);
                    drawSlotTimer(h, g);
                }
            } else {
                // small slots
                g.setColor(palette[stageTable[levelIndex][4]][0]);
                g.drawRect(hintLevel - 13 * i, 1, 10, 10);
                g.setColor(palette[stageTable[levelIndex][4]][1]);
                g.fillRect(hintLevel - 13 * i + 1, 2, 9, 9);
                
                if (highScores2[i] > 0) {
                    sprites[17].drawFrame(g, highScores2[i] - 1, hintLevel - 13 * i, 1, 0);
                }
            }
        }
    }

    // Erases the elapsed part of the frame around the big slot, clockwise from the top
    private static void drawSlotTimer(int h, Graphics g) {
        g.setColor(palette[stageTable[levelIndex][4]][1]);
        if (h < 19) {
            g.drawLine(hintLevel + h, 1, hintLevel + 19, 1);
            g.drawLine(hintLevel + 19, 1, hintLevel + 19, 20);
            g.drawLine(hintLevel, 20, hintLevel + 19, 20);
            g.drawLine(hintLevel, 1, hintLevel, 20);
        } else if (h < 38) {
            int y = 1 + (h - 19);
            g.drawLine(hintLevel + 19, y, hintLevel + 19, 20);
            g.drawLine(hintLevel, 20, hintLevel + 19, 20);
            g.drawLine(hintLevel, 1, hintLevel, 20);
        } else if (h < 57) {
            // Example: h = 45 gives x = hintLevel + 12, so only the bottom line from hintLevel to hintLevel +
            // 12 and the whole left side are drawn.
            int x = hintLevel + 19 - h + 38;
            g.drawLine(hintLevel, 20, x, 20);
            g.drawLine(hintLevel, 1, hintLevel, 20);
        } else {
            int y = 20 - h + 57;
            g.drawLine(hintLevel, 1, hintLevel, y);
        }
    }

    /**
     * Runs in three passes: actor ticks, the budget count, then movement, contact handling and
     * removal.
     */
    private static void updateEnemies() {
        int i;
        
        if (ballCount > statTimes[3]) {
            statTimes[3] = ballCount;
        }
        
        if (actors[0] != null) {
            // While levelEndTime is positive, it only counts down and no actor ticks; mode 4 also
            // skips ticking.
            if (levelEndTime > 0L) {
                levelEndTime -= frameDelta;
            } else if (mode != 4) {
                for (i = 0; i < ballCount; i++) {
                    // Actors at base size 1792 with none of the 0x77 state bits set skip their
                    // tick.
                    if (actors[i].size != 1792 || (actors[i].flags & 0x77) != 0) {
                        actors[i].tick();
                    }
                }
            }
        }
        
        // The budget starts at 30 each frame and drops by one for every counted actor, but only
        // while player 0 has budgetActive set.
        enemyBudget = 30;
        if (players[0].grounded) {
            for (i = 0; i < ballCount; i++) {
                if (actors[i].counted) {
                    enemyBudget--;
                }
            }
        }
        
        for (i = 0; i < ballCount; i++) {
            int pIdx;
            for (pIdx = 0; pIdx < 4; pIdx++) {
                // Contact flags are cleared every frame before checkHits sets them again; held
                // actors keep cleared flags because they skip the rest.
                actors[i].touching[pIdx] = false;
            }
            
            if (actors[i].held) {
                continue;
            }
            
            actors[i].beginStep(i);
            moveSprite(actors[i]);
            // The prev fields are saved after moving and before the hit check, so checkHits
            // compares against this frame's position.
            actors[i].prevPhase = actors[i].phase;
            actors[i].prevX = actors[i].x;
            actors[i].prevY = actors[i].y;
            actors[i].checkHits(i);
            
            for (pIdx = 0; pIdx < 2; pIdx++) {
                if (actors[i].touching[pIdx]) {
                    if (players[pIdx].isPlayer) {
                        if (actors[i].bounceOff(players[pIdx], (actors[i].x - players[pIdx].posX) * 2 * actors[i].speed / players[1].width, false)) {
                            players[pIdx].pendingBump = true;
                            players[pIdx].pushAmount = 3;
                            players[pIdx].bonus = -1;
                        }
                    } else {
                        // Any contact with an unshielded player flips reverseSteer and holds the
                        // opponent still for soundTable[combo2] ticks, the steer tables' index.
                        reverseSteer = !reverseSteer;
                        cooldownTicks = soundTable[combo2];
                        
                        if (actors[i].y - actors[i].radius > players[pIdx].posY) {
                            // passed makes the direction flip happen once per descent below the
                            // player, instead of once on every frame of overlap.
                            if (!actors[i].passed && actors[i].vy > 0) {
                                actors[i].passed = true;
                                actors[i].vx = -actors[i].vx;
                            }
                        } else if ((players[pIdx].flags & 2) != 0 && players[pIdx].slideTimer <= 0L && difficulty < attempts && (heldKeys & 2048) == 0) {
                            // The player catches and holds the ball
                            players[pIdx].pendingBump = true;
                            players[pIdx].pushAmount = -3;
                            players[pIdx].bonus = 1;
                            difficulty++;
                            // While held, vx stores the offset from the holder's centre rather
                            // than a speed, and vy is zeroed.
                            actors[i].vx = actors[i].x - players[pIdx].posX;
                            actors[i].vy = 0;
                            actors[i].held = true;
                            actors[i].owner = players[pIdx];
                        } else {
                            actors[i].passed = false;
                            // The offset term maps the hit point to a deflection. At the centre it
                            // is 0, and at the edge, half a width away, it is (width / 2) * 2 *
                            // speed / width = speed.
                            if (actors[i].bounceOff(players[pIdx], (actors[i].x - players[pIdx].posX) * 2 * actors[i].speed / players[pIdx].width, true)) {
                                // A heavy actor hit more than a quarter width from the player's
                                // centre loses half its horizontal speed.
                                if (actors[i].heavy && Math.abs(actors[i].x - players[pIdx].posX) > players[pIdx].width / 4) {
                                    actors[i].vx /= 2;
                                }
                                players[pIdx].pendingBump = true;
                                players[pIdx].pushAmount = -3;
                                players[pIdx].bonus = 1;
                            }
                        }
                    }
                }
            }
            
            // Bounce back from the bottom wall while it is still there
            if (facing > 0 && actors[i].vy > 0 && actors[i].y + actors[i].radius > 48128) {
                actors[i].vy = -actors[i].vy;
                actors[i].y = 48128 - actors[i].radius;
                
                if (facing < 4) {
                    facing--;
                }
                
                actors[i].onWallHit();
                actors[i].effectId = 1007;
            }
            
            // The ball left the playfield
            if (actors[i].y - actors[i].radius > 52224) {
                if (mode == 5) {
                    ballCount--;
                    dashDelta++;
                    
                    // In mode 5 losing the last actor advances level and sets dirty bits 62 for
                    // redrawing.
                    if (ballCount > 0) {
                        actors[i] = actors[ballCount];
                        i--;
                    } else {
                        bestScore2++;
                        dirtyFlags |= 62;
                    }
                    actors[ballCount] = null;
                } else {
                    ballCount--;
                    dashDelta++;
                    
                    if (ballCount <= 0) {
                        if (activeCount > 0) break;
                        break;
                    } else {
                        actors[i] = actors[ballCount];
                        actors[ballCount] = null;
                        i--;
                    }
                }
            }
        }
    }

    /**
     * Limited to the first maxBalls actors, even when ballCount is larger.
     */
    public static void resetBallSizes() {
        int upto = ballCount < maxBalls ? ballCount : maxBalls;
        for (int i = 0; i < upto; i++) {
            actors[i].size = 1792;
            actors[i].radius = 896;
        }
    }

    /**
     * targetIdx is reset for all items before any of them refresh, so no item keeps a target from
     * the previous frame.
     */
    private static void updateItems() {
        for (int i = 0; i < enemyCount2; i++) {
            enemies[i].targetIdx = -1;
        }
        
        for (int i = 0; i < enemyCount2; i++) {
            // Items whose map entity has been idle for more than 6 ticks are removed. The index
            // steps back only when another item was moved into slot i.
            if (actors2[enemies[i].entityIdx].idleTicks > 6) {
                removeItem(i);
                if (i < enemyCount2) i--;
            } else {
                enemies[i].refresh();
                enemies[i].animId = -1;
                enemies[i].effectId = -1;
                enemies[i].slot = i;
                moveSprite(enemies[i]);
                enemies[i].prevX = enemies[i].x;
                enemies[i].prevY = enemies[i].y;
            }
        }
    }

    /**
     * Spawns a particle at the top-left corner of the item's bounds, then clears its entity entry
     * and fills the gap with the last live item.
     */
    private static void removeItem(int i) {
        spawnEffect((short) 56, 0, 0, enemies[i].x - enemies[i].radius, enemies[i].y - enemies[i].radius);
        actors2[enemies[i].entityIdx] = null;
        enemies[i] = null;
        enemyCount2--;
        if (i < enemyCount2) {
            enemies[i] = enemies[enemyCount2];
            enemies[enemyCount2] = null;
        }
    }

    /**
     * Needs an existing entity with params[0] equal to 2 and no positive countdown, otherwise it
     * returns -1. It then hits every distinct id found in the ring of cells just outside the
     * entity's tile rectangle, once each, and returns 1 even if none was found.
     */
    public static int collectAdjacentTiles(int i, short[][] collisionMap) {
        if (actors2[i] == null) {
            return -1;
        }
        
        if (actors2[i].params[0] != 2) {
            return -1;
        }
        
        if (actors2[i].countdown > 0) {
            return -1;
        }
        
        // Only zero or negative values get this far, so a negative countdown becomes 0.
        actors2[i].countdown = 0;
        
        int startX = actors2[i].tileX;
        int startY = actors2[i].tileY;
        int width = actors2[i].sizeX;
        int height = actors2[i].sizeY;
        
        // Use a small array for tracking collected IDs
        final int[] usedIds = new int[20];
        for(int k=0; k<usedIds.length; k++) usedIds[k] = -1;
        
        // Scan top and bottom edges
        for (int x = startX - 1; x <= startX + width; x++) {
            if (x < 0 || x >= collisionMap.length) continue;
            
            if (startY - 1 >= 0 && startY - 1 < collisionMap[0].length && collisionMap[x][startY - 1] > -1) {
                short id = collisionMap[x][startY - 1];
                boolean skip = false;
                for (int j = 0; j < usedIds.length; j++) if (id == usedIds[j]) skip = true;
                if (!skip) {
                    for (int j = 0; j < usedIds.length; j++) if (usedIds[j] == -1) { usedIds[j] = id; break; }
                    updateActor(id, null, 30, 2);
                }
            }
            
            if (startY + height >= 0 && startY + height < collisionMap[0].length && collisionMap[x][startY + height] > -1) {
                short id = collisionMap[x][startY + height];
                boolean skip = false;
                for (int j = 0; j < usedIds.length; j++) if (id == usedIds[j]) skip = true;
                if (!skip) {
                    for (int j = 0; j < usedIds.length; j++) if (usedIds[j] == -1) { usedIds[j] = id; break; }
                    updateActor(id, null, 30, 2);
                }
            }
        }
        
        // scan left and right edges
        for (int y = startY; y < startY + height; y++) {
            if (y < 0 || y >= collisionMap[0].length) continue;
            
            if (startX - 1 >= 0 && startX - 1 < collisionMap.length && collisionMap[startX - 1][y] > -1) {
                short id = collisionMap[startX - 1][y];
                boolean skip = false;
                for (int j = 0; j < usedIds.length; j++) if (id == usedIds[j]) skip = true;
                if (!skip) {
                    for (int j = 0; j < usedIds.length; j++) if (usedIds[j] == -1) { usedIds[j] = id; break; }
                    updateActor(id, null, 30, 2);
                }
            }
            
            if (startX + width >= 0 && startX + width < collisionMap.length && collisionMap[startX + width][y] > -1) {
                short id = collisionMap[startX + width][y];
                boolean skip = false;
                for (int j = 0; j < usedIds.length; j++) if (id == usedIds[j]) skip = true;
                if (!skip) {
                    for (int j = 0; j < usedIds.length; j++) if (usedIds[j] == -1) { usedIds[j] = id; break; }
                    updateActor(id, null, 30, 2);
                }
            }
        }
        
        return 1;
    }

  /*
   * A tile-map game canvas whose whole state lives in static fields. startLevel resets that state,
   * builds the entity and sprite arrays, the players and the first missile. loadLayerStep swaps in a
   * map layer over many calls, using spawnActor to turn tile codes into MapEntity slots in actors2.
   * updateActor applies a hit to one of those entities: it damages it, replaces its tiles, drops
   * gifts and starts its effects. activateTriggers releases groups of switch-like entities.
   * drawTiles paints a block of tiles through player. The lookups findUnitType and findTileCode link
   * tile codes to rows of dataTable2.
   */

    /**
     * Applies one hit to actors2[type]. m is the missile that hit it, or null; delay is the
     * damage, or -1 to derive it; destroy is 1 for a destroy request. The entity's speed acts as
     * its health. At zero or below, its tiles are replaced according to kind. Containers with
     * params[0] == 3 hand out a gift per hit until empty. A hit effect is attached when its unit
     * defines one.
     */
    public static void updateActor( int type, Missile m, int delay, int destroy) {
        int dx, dy;
        dx = 0;
        dy = 0;
        if ( type < 0 || actors2[ type] == null) return;
        if ( m != null) {
            if ( mode == 0) actors2[ type].visible = m.tag;
            actors2[ type].hit( m);
        }
        // Entities on an upper layer are shifted by that layer's offsets, taken from columns 13
        // and 14 of actorTable. Shifting right then left by 8 keeps only whole units: 0x0345 gives
        // dx 3, which is later used as 0x0300.
        if ( actors2[ type].layer > 0) {
            dx = actorTable[ actors2[ type].layer - 1][ 13] >> 8;
            dy = actorTable[ actors2[ type].layer - 1][ 14] >> 8;
        }
        switch ( actors2[ type].kind) {
        case 10:
        case 11:
            if ( m != null) {
                // For kinds 10 and 11, a missile counts only when its position, moved back by the
                // layer offset, lies inside the entity. The missile's seq is then stamped on the
                // entity and advanced, so each entity it strikes gets a distinct order number.
                if ( !actors2[ type].isInside( m.x - ( dx << 8), m.y - ( dy << 8))) return;
                actors2[ type].stackCount = m.seq;
                m.seq++;
            } else if ( destroy == 1)
                switch ( actors2[ type].params[ 0]) {
                case 16:
                case 17:
                case 18: return;
                default:
                }
            if ( actors2[ type].params[ 0] == -1) {
                // Linked entities keep tileX and tileY as fixed-point coordinates with their own
                // offset added. Unlinked ones store cell indexes, which are scaled by 1792 here.
                if ( actors2[ type].linkedIndex >= 0) spawnPickup( actors2[ type].tileX + 1792 + ( dx << 8) + actors2[ type].offsetX, actors2[ type].tileY + 6912 + ( dy << 8) + actors2[ type].offsetY, stageTable[ levelIndex][ 8], type); else spawnPickup( ( actors2[ type].tileX * 1792) + 1792 + ( dx << 8), ( actors2[ type].tileY * 1792) + 6912 + ( dy << 8), stageTable[ levelIndex][ 8], type);
                break;
            }
            // A negative countdown means none is running. params[0] == 2 starts a countdown of 5
            // and clears the tile. Without a missile the countdown starts at 1. With a missile it
            // starts at 0 and damage still follows.
            if ( actors2[ type].countdown < 0) {
                if ( actors2[ type].params[ 0] == 2) {
                    actors2[ type].countdown = 5;
                    spawnPickup( ( actors2[ type].tileX * 1792) + 1792 + ( dx << 8), ( actors2[ type].tileY * 1792) + 6912 + ( dy << 8), stageTable[ levelIndex][ 8], type);
                    break;
                } else if ( m == null) {
                    actors2[ type].countdown = 1;
                    break;
                } else {
                    actors2[ type].countdown = 0;
                }
            }
        }
        // Derived damage is 10, or 20 for a destroy request while buttonState2 is positive; a
        // missile's power overrides both.
        if ( delay == -1) {
            delay = 10;
            if ( destroy == 1 && buttonState2 > 0) delay = 20;
            if ( m != null) delay = m.power();
        }
        dirty2 = true;
        // Saved so that a container which still has free slots gets its health back after giving a
        // gift.
        int oldSpeed = actors2[ type].speed;
        int replace = -1;
        // Trigger entities (params[0] 19) flip and may release their group instead of taking
        // damage. For attackable entities with params[3] == 0 and a footprint under 2, any hit is
        // fatal, since speed is forced to -1.
        if ( actors2[ type].params[ 0] == 19) {
            actors2[ type].shifted = true;
            activateTriggers( actors2[ type].layer, actors2[ type].linkedIndex);
            actors2[ type].dirty = true;
        } else if ( actors2[ type].params[ 0] == 22) {
            actors2[ type].idleTicks++;
        } else if ( actors2[ type].attackable) {
            actors2[ type].speed -= delay;
            if ( actors2[ type].params[ 3] == 0 && actors2[ type].footprintSize() < 2) actors2[ type].speed = -1;
        } else if ( actors2[ type].kind == 12) actors2[ type].isSelected = true;
        if ( actors2[ type].speed <= 0) {
            // Only kinds 0 to 7 choose a replacement tile and play the sound. Kinds 2 and 3 use
            // stage column 9, the rest column 8, and other kinds leave replace at -1, so no tile
            // is swapped.
            switch ( actors2[ type].kind) {
            case 0:
            case 1:
                replace = stageTable[ levelIndex][ 8];
                SoundManager.playSound( -2, 1);
                break;
            case 2:
            case 3:
                replace = stageTable[ levelIndex][ 9];
                SoundManager.playSound( -2, 1);
                break;
            case 4:
            case 5:
                replace = stageTable[ levelIndex][ 8];
                SoundManager.playSound( -2, 1);
                break;
            case 6:
            case 7:
                replace = stageTable[ levelIndex][ 8];
                SoundManager.playSound( -2, 1);
                break;
            }
            if ( replace >= 0) {
                if ( actors2[ type].linkedIndex < 0) spawnPickup( ( actors2[ type].tileX * 1792) + 1792 + ( dx << 8), ( actors2[ type].tileY * 1792) + 6912 + ( dy << 8), replace, type); else spawnPickup( actors2[ type].tileX + 1792 + ( dx << 8) + actors2[ type].offsetX, actors2[ type].tileY + 6912 + ( dy << 8) + actors2[ type].offsetY, replace, type);
            }
            // A container gives out a gift only once its running effect has finished, so hits
            // during the animation take health but release nothing.
            if ( actors2[ type].params[ 0] == 3 && actors2[ type].sprite != null) {
                if ( actors2[ type].effect == null || actors2[ type].effect.frames == 0) {
                    spawnPickup( ( actors2[ type].tileX * 1792) + 1792 + ( dx << 8), ( actors2[ type].tileY * 1792) + 6912 + ( dy << 8), stageTable[ levelIndex][ 8], type);
                    int gift = actors2[ type].takePendingHit();
                    if ( actors2[ type].pendingHitCount <= 0) {
                        actors2[ type].speed = -1;
                        actors2[ type].sprite = null;
                        // An empty container is turned into the entity for tile code
                        // findTileCode(6, 5), placed on cellMap for layer 0 or on that layer's
                        // lowerTiles grid.
                        if ( actors2[ type].layer == 0) spawnActor( actors2[ type].tileX, actors2[ type].tileY, actors2[ type].sizeX, actors2[ type].sizeY, findTileCode( 6, 5), cellMap, actors2[ type].layer); else spawnActor( actors2[ type].tileX, actors2[ type].tileY, actors2[ type].sizeX, actors2[ type].sizeY, findTileCode( 6, 5), lowerTiles[ actors2[ type].layer - 1], actors2[ type].layer);
                    }
                    if ( gift > 0) {
                        // The gift starts at the horizontal centre of the cell (half of 1792 is
                        // 896) and at the bottom edge of the cell, because tileY + 1 is used.
                        addGift( gift, ( actors2[ type].tileX * 1792) + ( 1792 / 2) + 1792, ( actors2[ type].tileY + 1) * 1792 + 6912, dx, dy, true);
                    }
                }
                // While slots remain, health is restored and the countdown cleared, so the
                // container can be hit again.
                if ( actors2[ type].pendingHitCount > 0) {
                    actors2[ type].speed = oldSpeed;
                    actors2[ type].countdown = -1;
                }
            }
            // Destroyed entities that are not yet counting down start at 0 and, when a missile hit
            // them, take its next seq number.
            if ( actors2[ type].speed <= 0 && actors2[ type].countdown < 0) {
                actors2[ type].countdown = 0;
                if ( m != null) {
                    actors2[ type].stackCount = m.seq;
                    m.seq++;
                }
            }
        } else actors2[ type].update();
        // A new effect is made only when the unit has one (column 12 is 0 or more) and none is
        // playing. Since + binds tighter than <<, the whole sum is shifted: tileX 2 gives (14 + 7)
        // << 8 = 5376.
        if ( type >= 0 && actors2[ type] != null && dataTable2[ actors2[ type].typeIndex][ 12] >= 0 && ( actors2[ type].effect == null || actors2[ type].effect.frames == 0)) {
            actors2[ type].effect = new AnimatedSprite( (byte) 1, 0, 0, new int[] { dataTable2[ actors2[ type].typeIndex][ 13], 0, 0}, (short) (byte) ( 69 + (byte) dataTable2[ actors2[ type].typeIndex][ 8]));
            actors2[ type].effect.setPosition( actors2[ type].tileX * 7 + 7 << 8, actors2[ type].tileY * 7 + 24 + 1 + 2 << 8);
        }
        dirty2 = true;
    }

    /**
     * Starts countdown 1 on every trigger of a group or layer, but only once none of them is still
     * unflipped and idle. With group 0 or more, the members come from effectsB[group].params.
     * Otherwise every actor on the given layer is scanned.
     */
    private static void activateTriggers( int layer, int group) {
        boolean groupped = true;
        if ( group >= 0) {
            int[] keys = effectsB[ group].params;
            for ( int ii = 0; ii < keys.length; ii++) {
                MapEntity key;
                // Negative entries in the member list are skipped; any trigger not shifted and
                // with a negative countdown blocks the release.
                if ( keys[ ii] >= 0 && ( key = actors2[ keys[ ii]]).params[ 0] == 19 && !key.shifted && key.countdown < 0) {
                    groupped = false;
                    break;
                }
            }
            if ( groupped) {
                for ( int ii = 0; ii < keys.length; ii++) {
                    MapEntity key;
                    if ( keys[ ii] >= 0 && ( key = actors2[ keys[ ii]]).params[ 0] == 19) key.countdown = 1;
                }
            }
            // A group never falls through to the layer-wide scan.
            return;
        }
        for ( int ii = 0; ii < actorCount2; ii++) {
            MapEntity key;
            if ( ( key = actors2[ ii]) != null && key.layer == layer && key.params[ 0] == 19 && !key.shifted && key.countdown < 0) {
                groupped = false;
                break;
            }
        }
        if ( groupped) {
            for ( int ii = 0; ii < actorCount2; ii++) {
                MapEntity key;
                if ( ( key = actors2[ ii]) != null && key.layer == layer && key.params[ 0] == 19) key.countdown = 1;
            }
        }
    }

 /**
  * The parameter shadows the level field, so the field is written as GameWorld.level. Level 56 in
  * modes 7, 9 or 10 becomes the bonus stage.
  */
 private static void startLevel( int level) {
 isBonusMode = false;
 if ( ( mode == 9 || mode == 10 || mode == 7) && level == 56) {
     isBonusMode = true;
     bonusLevel2 = 1;
 }
 if ( mode == 9) {
     // In mode 9 the outgoing level is remembered and the game saved before anything is reset.
     lastLevel = GameWorld.level;
     saveGame();
 }
 
 resetSlots();
 coins2 = clock;
 lastSecondDigit = 0;
 redraw = true;
 collectedUnlock = false;
 collectedReward = 0;
 running = true;
 moveCount = 0;
 introDone = true;
 currentWave = 0;
 musicOn = true;
 hasSave = false;
 
 clearArrays();resetDeltas();
 
 facing = 0;direction2 = 0;ammo = 0;
 // In mode 3 after the first level, 30000 ms are added to the time left. Every other case restarts
 // from 180000 ms.
 if ( mode == 3 && bestLevel2 > 1) {
     elapsedMillis += 30000L;
 } else {
     elapsedMillis = 180000L;
 }
 paused2 = false;
 actionsLeft = 0;
 GameWorld.level = level;
 
 // The viewport is updated after the new level number is stored and before the level is loaded.
 updateViewport();
 if ( isBonusMode) {
     cursorX3 = 0;
     bestScore2 = 0;
 }
 // Allocated before loadLevel, since spawnActor fills it, holding at most 10.
 enemies = new Missile[10];
 enemyCount2 = 0;
 loadLevel( level);
 levelEndTime = 0L;
 actors = new Missile[32];
 decors = new AnimatedSprite[170];
 particles = new AnimatedSprite[150];
 bullets = new AnimatedSprite[50];
 items = new AnimatedSprite[50];
 msgSprites = new AnimatedSprite[5];
 blocks = new AnimatedSprite[5];
 AnimatedSprite.texts = new String[5];
 labels = new String[5];
 msgPalette = new int[5];
 msgY = new int[5];
 msgPosX = new int[5];
 msgPosY = new int[5];
 msgDirection = new int[5];
 msgHead = 0;
 msgTicks = 0;
 msgPriority = 7;
 autoFire = false;
 active = true;idleTimer = -1;
 players[ 0] = new Racer( false);
 difficulty = 1;
 // The default is 1, or 62 for modes 9 and 3. Modes 5, 2, 0, 1 and 8 override it below, and
 // cursorY copies the final value.
 dirtyFlags = mode != 9 && mode != 3 ? 1 : 62;
 System.out.println(new StringBuffer().append(" mode = ").append(mode).append(" ").append(3).toString());
 if ( mode == 5) {
     initPlayers();
     dirtyFlags = 336;
 } else if ( mode == 2) {
     initLevelGroups();
     dirtyFlags = 182;
 } else if ( mode == 0) {
     players[ 2] = new Racer( false);
     players[ 2].posY = 7424;
     players[ 2].setFlags( 1);
     dirtyFlags = 118;
 } else if ( mode == 1 || mode == 8) {
     dirtyFlags = 118;
 }
 
 cursorY = dirtyFlags;
 // With gameOver2 set, two extra racers are added with opposite lift of plus and minus 38400.
 if ( gameOver2) {
     players[ 3] = new Racer( false);
     players[ 3].lift = 38400;
     players[ 3].posY = 7424;
     players[ 3].setFlags( 1);
     players[ 1] = new Racer( false);
     players[ 1].lift = -38400;
     players[ 1].setFlags( 1);
 }
 // The first missile starts at player 0's x, with speeds computeScroll() / 3 and computeScroll(),
 // and player 0 as owner.
 actors[ ballCount] = new Missile( players[ 0].posX, 45184, computeScroll() / 3, computeScroll(), (byte) 0);
 actors[ ballCount].held = true;
 actors[ ballCount].owner = players[ 0];
 if ( mode != 0) {
     // Outside mode 0, flag picks the missile mode: 1 gives 256, 2 gives 2, 3 gives 1, and any
     // other value leaves it unchanged.
     switch ( flag) {
     case 1:
         actors[ ballCount].setMode( 256);
         break;
     case 2:
         actors[ ballCount].setMode( 2);
         break;
     case 3:
         actors[ ballCount].setMode( 1);
         break;
     }
 }
 actors[ ballCount].refreshVelocity();
 ballCount++;
 lastLives = -1;
 colCount = -1;
 heldKeys = 0;
 keyState = 0;releasedKeys = 0;
 coinGainTimer = -1;
 SoundManager.stopAll();
 if ( isBonusMode) {
     setScreen( bonusLevel2);
     levelMusic = 22;
 } else levelMusic = 15 + stageTable[ levelIndex][ 11];
 // A change of map size drops the back buffer. A kept buffer is repainted with the background,
 // clipped to the 7-pixel-cell map area.
 if ( cursorIndex != mapWidth || bonusCount != mapHeight) {
     backBuffer = null;
     offscreenGraphics = null;
 }
 if ( backBuffer != null && background != null && offscreenGraphics != null) {
     offscreenGraphics.setClip( 0, 0, mapWidth * 7, mapHeight * 7 + 2);
     offscreenGraphics.drawImage( background, -7, -27, 0);
 }
 System.gc();
}

 /**
  * Draws a tile block of cols by rows cells at pixel tx, ty. The block is given either by row and
  * col in mapTiles, or, when either is negative, by the code built from kind (high nibble) and
  * type (low nibble). For example, kind 3 and type 5 give 0x35.
  */
 public static void drawTiles( Graphics g, int type, int kind, int tx, int ty, int cols, int rows, int row, int col) {
 byte t = (byte) ( (byte) ( (byte) kind << 4) ^ (byte) type);
 // look up the tile block by its code when no position is given
 if ( row < 0 || col < 0) {
     // The scan keeps the last match in row-major order; when nothing matches, row stays negative
     // and nothing is drawn.
     for ( int ty2 = 0; ty2 < mapTiles.length; ty2++)
         for ( int tx2 = 0; tx2 < mapTiles[ 0].length; tx2++) {
             if ( ( mapTiles[ ty2][ tx2] & 0xff) - 1 < 0) continue;
             if ( tileCodes[ ( mapTiles[ ty2][ tx2] & 0xff) - 1] == t) {
                 row = ty2;
                 col = tx2;
             }
         }
 }
 if ( row < 0) return;
 // Kinds 7 to 10 with type under 5 draw just two tiles: the one at row, and the one below it in
 // mapTiles, placed 7 pixels to the right.
 if ( kind >= 7 && kind <= 10 && type < 5) {
     player.drawFrame( g, mapTiles[ row][ col] - 1, tx, ty, 0);
     player.drawFrame( g, mapTiles[ row + 1][ col] - 1, tx + 7, ty, 0);
 } else
     for ( int cx = 0; cx < cols; cx++)
         for ( int cy = 0; cy < rows; cy++) {
             // pick the first, middle or last piece of the block for edges and inside
             int r, c;
             // The horizontal index cx picks the mapTiles row and cy the column. With cols 4, cx 0
             // uses piece 0, cx 1 and 2 use piece 1, and cx 3 uses piece 2.
             if ( cx == 0) r = 0; else if ( cx == cols - 1) r = 2; else r = 1;
             if ( cy == 0) c = 0; else if ( cy == rows - 1) c = 2; else c = 1;
             // Zero or negative cells are skipped; stored values are 1-based, hence the - 1.
             if ( mapTiles[ row + r][ col + c] > 0) player.drawFrame( g, mapTiles[ row + r][ col + c] - 1, tx + ( cx * 7), ty + ( cy * 7), 0);
         }
 }

    /**
     * Places a new MapEntity of the unit matching tile code (1-based) in the first free actors2
     * slot, at cell tx, ty with the given size. A negative layer means "linked": layer -3 gives
     * linkedIndex 2 on layer 0.
     */
    private static void spawnActor( int tx, int ty, int sizeX, int sizeY, int code, short[][] map, int layer) {
        int slot, unit;
        if ( actors2 == null) return;
        for ( slot = 0; slot < actors2.length; slot++)
            if ( actors2[ slot] == null) break;
        if ( ( unit = findUnitType( tileCodes[ code - 1] & 0xF, ( tileCodes[ code - 1] & 0xFF) >> 4)) >= 0) {
            actors2[ slot] = new MapEntity( tx, ty, sizeX, sizeY, unit);
            // enemyCount grows by 1 for speed up to 10 (except params[0] == 2). For speed 11 to 40
            // it grows by 1, or by 2 for a block larger than one cell; above 40 it does not
            // change.
            if ( actors2[ slot].speed <= 10) {
                if ( actors2[ slot].params[ 0] != 2) enemyCount++;
            } else
            if ( actors2[ slot].speed <= 40) {
                if ( sizeX > 1 || sizeY > 1) {
                    enemyCount += 2;
                } else enemyCount++;
            }
            actors2[ slot].markerId = slot;
            actors2[ slot].layer = layer;
            if ( layer < 0) {
                actors2[ slot].linkedIndex = -layer - 1;
                actors2[ slot].layer = 0;
            }
        }
        byte t = tileCodes[ code - 1];
        // Records where the block for this code sits in mapTiles, keeping the last match.
        for ( int r = 0; r < mapTiles.length; r++)
            for ( int c = 0; c < mapTiles[ 0].length; c++) {
                if ( ( mapTiles[ r][ c] & 0xff) - 1 < 0) continue;
                if ( tileCodes[ ( mapTiles[ r][ c] & 0xff) - 1] == t) {
                    actors2[ slot].tileRow = r;
                    actors2[ slot].tileCol = c;
                }
            }
        // Kind 13 also gets a missile, centred on the block, in enemies. Kind 12 gets a type-11
        // sprite holding the slot, its fixed-point rectangle and params[0], capped at 30 effects.
        // Only other kinds mark their cells in map.
        if ( actors2[ slot].kind == 13) {
        if ( enemyCount2 < 10) {
            enemies[ enemyCount2] = new Missile( 1792 + tx * 1792 + ( sizeX * 1792 >> 1), 6912 + ty * 1792 + ( sizeY * 1792 >> 1), 0, 0, (byte) 2);
            enemies[ enemyCount2].entityIdx = slot;
            enemies[ enemyCount2].mode = 0;
            enemyCount2++;
        }
        } else if ( actors2[ slot].kind == 12) {
            if ( effectCount < 30) effects[ effectCount++] = new AnimatedSprite( (byte) 11, 0, 0, new int[] { slot, tx * 1792, ty * 1792, sizeX * 1792, sizeY * 1792, actors2[ slot].params[ 0]}, (short) 62);
        } else actors2[ slot].markTiles( map);
        if ( slot >= actorCount2) actorCount2 = slot + 1;
    }

    /**
     * Linear search for the first dataTable2 row whose columns 1 and 2 equal the two nibbles; it
     * returns -1 when none matches.
     */
    public static int findUnitType( int speedNibble, int situNibble) {
        for ( int ii = 0; ii < dataTable2.length; ii++) if ( speedNibble == dataTable2[ ii][ 1] && situNibble == dataTable2[ ii][ 2]) return ii;
        return -1;
    }

    /**
     * Returns the 1-based index of the code built as in drawTiles, or -1. For example, (6, 5)
     * searches for 0x56.
     */
    private static int findTileCode( int lowNibble, int highNibble) {
        for ( int ii = 0; ii < tileCodes.length; ii++) if ( tileCodes[ ii] == (byte) ( (byte) ( (byte) highNibble << 4) ^ (byte) lowNibble)) return ii + 1;
        return -1;
    }

    /**
     * Replaces the live actors with those of mapData[index] a slice at a time, so the caller must
     * keep calling with the same index. Phase 0 clears one cellMap row per call. Phase 1 spawns
     * one column per call. Phase 2 attaches pending hits and frees the layer.
     */
    private static void loadLayerStep( int index) {
        if ( mapData == null || index >= mapData.length || mapData[ index] == null) return;
        // phase 0: release the current actors row by row, then drop effects and enemies
        if ( drawPhase == 0) {
            if ( drawStep < cellMap.length) {
                for ( int tx = 0; tx < cellMap[ drawStep].length; tx++) releaseSprite( cellMap[ drawStep][ tx], 0);
                drawStep++;
                return;
            }
            for ( int tx = 0; tx < effectCount; tx++) effects[ tx] = null;
            effectCount = 0;
            while ( 0 < enemyCount2) removeItem( 0);
            drawStep = 0;
            drawPhase++;
            return;
        }
        // phase 1: spawn the actors of the layer, one column per call
        if ( drawPhase == 1) {
            if ( drawStep < mapData[ index][ 0].length) {
                for ( int ty = 0; ty < mapData[ index].length; ty++) {
                    int code, unit;
                    if ( ( code = ( mapData[ index][ ty][ drawStep] & 0xff) - 1) < 0) continue;
                    if ( ( unit = findUnitType( tileCodes[ code] & 0xF, ( tileCodes[ code] & 0xFF) >> 4)) < 0) continue;
                    int x, y;
                    // a size of 0 means the extent is marked by end tiles in the layer
                    if ( dataTable2[ unit][ 6] == 0 && dataTable2[ unit][ 7] == 0) {
                        // The extent runs to the first cell whose code has high nibble 14 along
                        // the first index, and high nibble 15 along the second. With no marker, it
                        // reaches the edge of the layer.
                        for ( x = ty; x < mapData[ index].length; x++)
                            if ( mapData[ index][ x][ drawStep] > 0 && ( tileCodes[ mapData[ index][ x][ drawStep] - 1] & 0xFF) >> 4 == 14) break;
                        for ( y = drawStep; y < mapData[ index][ 0].length; y++)
                            if ( mapData[ index][ ty][ y] > 0 && ( tileCodes[ mapData[ index][ ty][ y] - 1] & 0xFF) >> 4 == 15) break;
                    } else if ( dataTable2[ unit][ 6] == 0) {
                        y = drawStep;
                        for ( x = ty; x < mapData[ index].length; x++)
                            if ( mapData[ index][ x][ drawStep] > 0 && ( tileCodes[ mapData[ index][ x][ drawStep] - 1] & 0xFF) >> 4 == 14) break;
                    } else if ( dataTable2[ unit][ 7] == 0) {
                        x = ty;
                        for ( y = drawStep; y < mapData[ index][ 0].length; y++)
                            if ( mapData[ index][ ty][ y] > 0 && ( tileCodes[ mapData[ index][ ty][ y] - 1] & 0xFF) >> 4 == 15) break;
                    } else {
                        // Fixed sizes give the last covered cell: a 2 by 3 unit at ty 4 and
                        // drawStep 1 ends at x 5 and y 3, so spawnActor gets width 2 and height 3.
                        x = ty + dataTable2[ unit][ 6] - 1;
                        y = drawStep + dataTable2[ unit][ 7] - 1;
                    }
                    // Codes with low nibble 15 remove rather than add: the entity on that cell and
                    // any group whose position falls in that cell are released.
                    if ( ( tileCodes[ code] & 0xf) == 15) {
                        if ( cellMap[ ty][ drawStep] >= 0) releaseSprite( cellMap[ ty][ drawStep], 0);
                        for ( int k = 0; k < effectsB.length; k++)
                            if ( effectsB[ k] != null && effectsB[ k].params[ 1] / 1792 == ty && effectsB[ k].params[ 2] / 1792 == drawStep) releaseGroup( k);
                    } else {
                        // The covered cells are cleared before the entity marks them.
                        clearTiles( ty, drawStep, x + 1, y + 1);
                        spawnActor( ty, drawStep, x - ty + 1, y - drawStep + 1, mapData[ index][ ty][ drawStep] & 0xFF, cellMap, 0);
                    }
                }
                drawStep++;
                return;
            }
            drawPhase++;
            return;
        }
        // phase 2: attach the pending hits of the layer and free it
        if ( drawPhase == 2) {
            for ( int ty = 0; ty < overlayEntries.length / 4; ty++) {
                // Each quadruple for this layer whose cell holds an entity stores its hit in the
                // first empty slot of four; when all four are taken, the hit is dropped.
                if ( overlayEntries[ ty * 4] == index + 1 && cellMap[ overlayEntries[ ty * 4 + 1]][ overlayEntries[ ty * 4 + 2]] >= 0) {
                    for ( int tx = 0; tx < 4; tx++)
                        if ( actors2[ cellMap[ overlayEntries[ ty * 4 + 1]][ overlayEntries[ ty * 4 + 2]]].pendingHits[ tx] == 0) {
                            actors2[ cellMap[ overlayEntries[ ty * 4 + 1]][ overlayEntries[ ty * 4 + 2]]].pendingHits[ tx] = (short) overlayEntries[ ty * 4 + 3];
                            break;
                        }
                }
            }
            // The used layer is freed, and when every layer is gone mapData itself is cleared and
            // bonusCode reset to -1.
            mapData[ index] = null;
            boolean groupped = true;
            for ( int ty = 0; ty < mapData.length; ty++) if ( mapData[ ty] != null) groupped = false;
            if ( groupped) mapData = null;
            bonusCode = -1;
            return;
        }
    }

  /*
   * Loads a level from packed resource chunks into static tile grids and an actor table, and later
   * removes actors from them again. loadLevel clears the previous level, reads the shared tile codes
   * and base map once, then either hands off to a mode-specific loader or parses a level chunk
   * itself. layoutLayer turns each non-empty tile into an actor through spawnActor, which records
   * the actor index in a mark grid. The chunk's trailing records then attach type codes to those
   * actors and build sprite groups. Every member is static and shares these fields, so tileCodes and
   * dataTable2 must be filled before any layout runs.
   */
  /**
   * Every member shown is static, so there is only one level state, however many instances of the
   * canvas exist.
   */

	/**
	 * Releases every actor found in the half-open rectangle from x1 to x2-1 and y1 to y2-1. Each
	 * release sweeps the whole cellMap, so later cells of the same actor already read -1 and the
	 * check below skips them.
	 */
	private static void clearTiles(int x1, int y1, int x2, int y2) {
		for (int x = x1; x < x2; x += 1) {
			for (int y = y1; y < y2; y += 1) {
				if (cellMap[x][y] >= 0) {
					releaseSprite(cellMap[x][y], 0);
				}
			}
		}
	}

	/**
	 * Passing -1 releases the members without sweeping cellMap; afterwards the group entry itself
	 * is set to null.
	 */
	private static void releaseGroup(int group) {
		if (effectsB[group] != null && effectsB[group].members != null) {
			for (int slot = 0; slot < effectsB[group].members.length; slot++) {
				if (effectsB[group].members[slot] >= 0) {
					releaseSprite(effectsB[group].members[slot], -1);
				}
			}
			effectsB[group] = null;
		}
	}

	/**
	 * A negative spriteId leaves actors2 alone. With clearCells 0, every cellMap cell holding the
	 * id is still reset to -1, and that sweep visits the whole map.
	 */
	private static void releaseSprite(int spriteId, int clearCells) {
		if (spriteId >= 0 && actors2[spriteId] != null) {
			// The footprint is drawn with null while the actor's references are still set, before
			// the slot is emptied.
			actors2[spriteId].drawFootprint(null);
			actors2[spriteId].sprite = null;
			actors2[spriteId].effect = null;
			actors2[spriteId] = null;
		}
		if (clearCells == 0) {
			for (int x = 0; x < cellMap.length; x++) {
				for (int y = 0; y < cellMap[0].length; y++) {
					if (cellMap[x][y] == spriteId) {
						cellMap[x][y] = -1;
					}
				}
			}
		}
	}

	/**
	 * Scans the grid row by row and spawns one actor for each non-empty tile whose code maps to a
	 * unit type, passing the raw 1-based tile value, the mark grid and the tag on to spawnActor.
	 */
	private static void layoutLayer(short[][] tiles, short[][] marks, int tag) {
		int start;
		int end;
		for (int y = 0; y < tiles[0].length; y++) {
			for (int x = 0; x < tiles.length; x++) {
				// Tile values are 1-based: 0 is empty, and a value of n reads tileCodes[n-1].
				int tileIndex = (tiles[x][y]&0xFF) - 1;
				if (tileIndex < 0) {
					continue;
				}
				
				int typeId = findUnitType(tileCodes[tileIndex] & 0x0F,(tileCodes[tileIndex] & 0xFF) >> 4);
				if (typeId < 0)
					continue;

				int width;
				int height;
				// Without a fixed size, a block reaches up to the tile whose code has high nibble 14 (right edge) or 15 (bottom edge)
				if (dataTable2[typeId][6] == 0 && dataTable2[typeId][7] == 0) {
					for (start = x; (start < tiles.length); start++) {
						if (tiles[start][y] > 0 && ((tileCodes[tiles[start][y]-1] & 0xFF) >> 4) == 14) {
							break;
						}
					}
					for (end = y; (end < tiles[0].length); end++) {
						if (tiles[x][end] > 0 && ((tileCodes[tiles[x][end]-1] & 0xFF) >> 4) == 15) {
							break;
						}
					}
					width = start - x + 1;
					height = end - y + 1;
				} else if (dataTable2[typeId][6] == 0) {
					for (start = x; (start < tiles.length); start++) {
						if (tiles[start][y] > 0 && ((tileCodes[tiles[start][y]-1] & 0xFF) >> 4) == 14) {
							break;
						}
					}
					end = y;
					width = start - x + 1;
					height = end - y + 1;
				} else if (dataTable2[typeId][7] == 0) {
					start = x;
					for (end = y; (end < tiles[0].length); end++) {
						if (tiles[x][end] > 0 && ((tileCodes[tiles[x][end]-1] & 0xFF) >> 4) == 15) {
							break;
						}
					}
					width = start - x + 1;
					height = end - y + 1;
				} else {
					start = x;
					end = y;
					width = dataTable2[typeId][6];
					height = dataTable2[typeId][7];
				}
				spawnActor(x, y, width, height, tiles[x][y]&0xFF, marks, tag);
			}
		}
	}

	/**
	 * The state reset below must run first, because the mode loaders and the parser fill the same
	 * static fields.
	 */
	private static void loadLevel(int levelId) {
		bonusLevel = 0;
		waveQueue = null;
		effectsB = null;
		groupCount = 0;
		activeCount2 = 1;
		// The old back buffer is drawn to the screen at offset 7,7 inside a 176 by 184 clip before
		// its reference is dropped.
		if (backBuffer != null) {
			screenGraphics.setClip(0, 0, 176, 184);
			screenGraphics.drawImage(backBuffer, 7, 7, 0);
		}
		backBuffer = null;
		offscreenGraphics = null;
		introDone = true;
		currentWave = 0;
		actors2 = null;
		actors2 = new MapEntity[1000];
		actorCount2 = 0;
		tileMap = null;
		cellMap= null;

		altLayers = null;
		lowerTiles = null;
		playerStats= null;
		extraData = null;
		savedSpriteSlots = null;
		effects = new AnimatedSprite[30];
		effectCount = 0;

		byte[] levelBytes;
		loadResource("/l", false);
		// The shared codes and base map are decoded only once; later loads reuse them while both
		// stay non-null.
		if (tileCodes == null || mapTiles == null) {
			tileCodes = loadResourceChunk(0);
			for (int idx = 0; idx < tileCodes.length; idx++) {
				tileCodes[idx] = (byte) (tileCodes[idx] & 0xFF);
			}

			byte[] mapBytes = loadResourceChunk(59);
			// The chunk starts with a four-byte header whose first two bytes give columns and
			// rows. The packed cells follow in row-major order, so cell col,row sits at col +
			// row*cols.
			int mapCols = mapBytes[0];
			int mapRows = mapBytes[1];
			mapTiles = new short[mapCols][mapRows];
			byte[] packed = new byte[mapCols * mapRows];
			System.arraycopy(mapBytes, 4, packed, 0, mapCols * mapRows);
			for (int row = 0; row < mapRows; row++) {
				for (int col = 0; col < mapCols; col++) {
					mapTiles[col][row] = (short) (incrementTile(packed[col + row * mapCols]) & 0xFF);
				}
			}
		}

		if (mode == 0 || mode == 5) {
			loadLevelTwo();
		} else if (mode == 2) {
			loadLevelData();
		} else if (mode == 3 || mode == 8 || mode == 1 || mode == 4 || mode == 6) {
			loadLevelOne();
		} else {
			// The level chunk header gives width, height, the number of bonus layers and the
			// number of action layers. The main layer follows, then bonus layers, then action
			// layers, each width*height bytes.
			try {
                bonus = 0;
                actionCount = 0;
                levelBytes = loadResourceChunk(2 + levelId);
                mapWidth = levelBytes[0];
                mapHeight = levelBytes[1];
                bonus = levelBytes[2];
                actionCount = levelBytes[3];

                byte[] levelData = new byte[mapWidth * mapHeight]; 
                System.arraycopy(levelBytes, 4, levelData, 0, mapWidth * mapHeight);
				int totalLength = levelBytes.length;

				tileMap = new short[mapWidth][mapHeight];
				cellMap = new short[mapWidth][mapHeight];
				// The outer loop runs over the first index (width) and the inner one over the
				// second (height), so every cell starts as -1, meaning no actor.
				for (int y = 0; y < cellMap.length; y++) {
					for (int x = 0; x < cellMap[0].length; x++) {
						cellMap[y][x] = -1;
					}
				}

				bestScore = 0;
				for (int row = 0; row < mapHeight; row++) {
					for (int col = 0; col < mapWidth; col++) {
						tileMap[col][row] = (short) (incrementTile(levelData[col + row * mapWidth]) & 0xFF);
						if ((tileMap[col][row] & 0xFF) != 0) {
							bestScore++;
						}
					}
				}

				mapData = null;
				altLayers = null;
				bonusCode = -1;
				if (bonus > 0) {
					mapData = new short[bonus][][];
				}
				if (actionCount > 0) {
					altLayers = new short[actionCount][][];
				}

				for (int layer = 0; layer < bonus + actionCount; layer++) {
					byte[] tileLayer = new byte[mapWidth * mapHeight];
					// Layer n of the combined list starts after the header and n+1 full grids,
					// because the main layer sits before it.
					System.arraycopy(levelBytes, 4 + mapWidth * mapHeight * (layer + 1), tileLayer, 0, mapWidth * mapHeight);
					if (layer < bonus) {
						mapData[layer] = new short[mapWidth][mapHeight];
					} else {
						altLayers[layer - bonus] = new short[mapWidth][mapHeight];
					}
					for (int y = 0; y < mapHeight; y++) {
						for (int x = 0; x < mapWidth; x++) {
							if (layer < bonus) {
								mapData[layer][x][y] = (short) (incrementTile(tileLayer[x + y * mapWidth]) & 0xFF);
							} else {
								altLayers[layer - bonus][x][y] = (short) (incrementTile(tileLayer[x + y * mapWidth]) & 0xFF);
							}
						}
					}
				}

				// The main layer is laid out before the records are read, so records can find its
				// actors through cellMap.
				layoutLayer(tileMap, cellMap, 0);

				overlayEntries = new int[100];

				if (actionCount > 0) {
					lowerTiles = new short[actionCount][][];
					playerStats = new int[4];
					extraData = new int[actionCount][4];
					savedSpriteSlots = new int[actionCount][4];
					// Each action layer gets its own mark grid, filled with -1 first and then laid
					// out with tag layer+1, so main-layer actors use tag 0.
					for (int layer = 0; layer < actionCount; layer++) {
						lowerTiles[layer] = new short[mapWidth][mapHeight];
						for (int x = 0; x < mapWidth; x++) {
							for (int y = 0; y < mapHeight; y++) {
								lowerTiles[layer][x][y] = -1;
							}
						}
						layoutLayer(altLayers[layer], lowerTiles[layer], layer+1);
					}
				}

				int spawnCount = 0;
				effectsB = new AnimatedSprite[10];
				int entryCount = 0;
				if (altLayers != null && altLayers.length > 0) {
					actorTable = new int[altLayers.length][];
				}

				// Records after the tile layers, each starting with a tag byte
				int dataStart = 4 + mapWidth * mapHeight * (bonus + actionCount + 1) + 3;
				if (dataStart < totalLength) {
					byte[] ai = new byte[totalLength - dataStart];
					System.arraycopy(levelBytes, dataStart, ai, 0, totalLength - dataStart);

					int pos = 0;
					while (pos < ai.length) {
						if (ai[pos] == 20 || ai[pos] == 21) {
							int subtype = 0;
							if (ai[pos] == 21) {
								subtype = 1;
							}
							// The tag byte and the byte after it are skipped. X and Y follow as
							// little-endian 16-bit values, and anything above 32768 is read as
							// negative by subtracting 65536.
							pos += 2;
							int rawX = (ai[pos++] & 0xFF) + ((ai[pos++] & 0xFF) << 8);
							int rawY = (ai[pos++] & 0xFF) + ((ai[pos++] & 0xFF) << 8);
							if (rawX > 32768) {
								rawX -= 65536;
							}
							if (rawY > 32768) {
								rawY -= 65536;
							}
							int layer = 0;
							int tileCol = rawX / 7;
							int tileRow = rawY / 7;
							pos++;
							// A 21 record adds 50 to the type code. For example, a raw type of 3
							// becomes 3+1+50 = 54, which is above 51. That checks
							// completedFlags[2]: if it is clear, bonusLevel becomes 3, and if it
							// is set, the code drops to 0.
							int typeCode = (ai[pos++] & 0xFF) + ((ai[pos++] & 0xFF) << 8) + 1 + subtype * 50;
							if (subtype == 1 && typeCode > 51) {
								if (completedFlags[typeCode - 51 - 1] == false) {
									bonusLevel = typeCode - 51;
								} else {
									typeCode = 0;
								}
							}

							// Records with a negative tile position are ignored.
							if (tileRow < 0 || tileCol < 0) {
							} else if (tileRow >= mapHeight) {
								// A row past the map height is treated as a stacked layer. For
								// example, with mapHeight 16, row 35 stores layer row 2 and row 3
								// in overlayEntries.
								int row = tileRow / mapHeight;
								int col = tileRow % mapHeight;
								overlayEntries[spawnCount * 4] = row;
								overlayEntries[spawnCount * 4 + 1] = tileCol;
								overlayEntries[spawnCount * 4 + 2] = col;
								overlayEntries[spawnCount * 4 + 3] = typeCode;
								spawnCount++;
							} else {
								// A column past the map width selects an action layer. For
								// example, with mapWidth 20, column 45 gives layer 2 and column 5,
								// which is looked up in lowerTiles[1].
								if (tileCol >= mapWidth) {
									layer = tileCol / mapWidth;
									tileCol %= mapWidth;
								}

								if (layer == 0) {
									if (cellMap[tileCol][tileRow] >= 0) {
										// The code goes into the first zero entry of the actor's
										// four pendingHits slots; when all four are taken, the
										// record has no effect.
										for (int slot = 0; slot < 4; slot++) {
											if (actors2[cellMap[tileCol][tileRow]].pendingHits[slot] == 0) {
												actors2[cellMap[tileCol][tileRow]].pendingHits[slot] = typeCode;
												break;
											}
										}
									}
								} else {
									if (lowerTiles != null && lowerTiles[layer - 1] != null && lowerTiles[layer - 1][tileCol][tileRow] >= 0) {
										for (int slot = 0; slot < 4; slot++) {
											if (actors2[lowerTiles[layer - 1][tileCol][tileRow]].pendingHits[slot] == 0) {
												actors2[lowerTiles[layer - 1][tileCol][tileRow]].pendingHits[slot] = typeCode;
												break;
											}
										}
									}
								}
							}
						} else if (ai[pos] == 30) {
							// Sprite, effect and monster records are parsed by their own readers,
							// which return the position just after the record.
							pos = readSpriteRecord(ai, pos);
							continue;
						} else if (ai[pos] == 22) {
							pos = readEffectRecord(ai, pos);
							continue;
						} else if (ai[pos] == 31) {
							pos = readMonsterRecord(ai, pos);
							continue;
						} else if (ai[pos] == 8) {
							int idx;
							pos++;
							int count = ai[pos++] & 0xFF;
							// Each value is sign-extended from 16 bits through the short cast.
							// Writing indices 13 and 14 below needs a row of at least 15, so the
							// record's count must be at least 12.
							actorTable[entryCount] = new int[count + 3];
							for (idx = 0; idx < count; idx++) {
								actorTable[entryCount][idx] = (short) ((ai[pos++] & 0xFF) + ((ai[pos++] & 0xFF) << 8));
							}
							actorTable[entryCount][13] = actorTable[entryCount][3] << 8;
							actorTable[entryCount][14] = actorTable[entryCount][4] << 8;
							entryCount++;
						} else if (ai[pos] == 1) {
							pos += 3;
						}
					}
				}
				// Actors created by the group layouts below will occupy slots from the first empty
				// one onward, so this index marks where group members begin.
				int freeSlot = 0;
				for (int idx = 0; idx < actors2.length; idx++) {
					if (actors2[idx] == null) {
						freeSlot = idx;
						break;
					}
				}

				for (int groupIdx = 0; groupIdx < groupCount; groupIdx++) {
					if (effectsB[groupIdx] == null) {
						continue;
					}
					
					// Each group's layout chunk is chosen by config[8] and laid out with a
					// negative tag, -1 for group 0, -2 for group 1, and so on.
					byte[] groupBytes = loadResourceChunk(60 + effectsB[groupIdx].params[8]);
					int groupCols = groupBytes[0] & 0xFF;
					int groupRows = groupBytes[1] & 0xFF;
					short[][] groupTiles = new short[groupCols][groupRows];
					short[][] groupMarks = new short[groupCols][groupRows];
					byte[] packed = new byte[groupCols * groupRows];
					System.arraycopy(groupBytes, 4, packed, 0, groupCols * groupRows);
					for (int y = 0; y < groupRows; y++) {
						for (int x = 0; x < groupCols; x++) {
							groupTiles[x][y] = (short) (incrementTile(packed[x + y * groupCols]) & 0xFF);
						}
					}
					layoutLayer(groupTiles, groupMarks, -(groupIdx + 1));

					dataStart = 4 + groupCols * groupRows;
					totalLength = groupBytes.length;
					if (dataStart < totalLength) {
						byte[] scriptData = new byte[totalLength - dataStart];
						System.arraycopy(groupBytes, dataStart, scriptData, 0, totalLength - dataStart);
						int pos = 0;
						while (pos < scriptData.length) {
							// Group records use the same format as the level records, but without
							// the bonus-level check or the layer and overlay handling.
							if (scriptData[pos] == 20 || scriptData[pos] == 21) {
								int subtype = 0;
								if (scriptData[pos] == 21) {
									subtype = 1;
								}
								pos += 2;
								int rawX = (scriptData[pos++] & 0xFF) + ((scriptData[pos++] & 0xFF) << 8);
								int rawY = (scriptData[pos++] & 0xFF) + ((scriptData[pos++] & 0xFF) << 8);
								if (rawX > 32768) {
									rawX -= 65536;
								}
								if (rawY > 32768) {
									rawY -= 65536;
								}
								int tileX = rawX / 7;
								int tileY = rawY / 7;
								pos++;
								int typeCode = (scriptData[pos++] & 0xFF) + ((scriptData[pos++] & 0xFF) << 8) + 1 + subtype * 50;

								if (tileY >= 0 && tileX >= 0) {
									if (groupMarks[tileX][tileY] >= 0) {
										for (int slot = 0; slot < 4; slot++) {
											if (actors2[groupMarks[tileX][tileY]].pendingHits[slot] == 0) {
												actors2[groupMarks[tileX][tileY]].pendingHits[slot] = typeCode;
												break;
											}
										}
									}
								}
							} else if (scriptData[pos] == 1) {
								pos += 3;
							}
						}
					}
					int slotCount = 0;
					int kept = 0;
					int stackOffset = 0;

					// Only the first config[9] actors found from freeSlot on become group members.
					// Any beyond that are removed, and enemyCount drops by 1 for speed up to 10,
					// by 1 for a 1x1 actor with speed up to 40, by 2 for a larger one, and by
					// nothing for kind 14 or faster actors.
					for (int entry = freeSlot; entry < actors2.length; entry++) {
						if (actors2[entry] != null) {
							if (slotCount >= effectsB[groupIdx].params[9]) {
								if (actors2[entry].kind != 14) {
									if (actors2[entry].speed <= 10) {
										enemyCount--;
									} else if (actors2[entry].speed <= 40) {
										if (actors2[entry].sizeX == 1 && actors2[entry].sizeY == 1) {
											enemyCount--;
										} else {
											enemyCount -= 2;
										}
									}
								}
								actors2[entry] = null;
							} else {
								// Mode 0 stacks members vertically, centred on config[1]. They run
								// downward from config[2] when config[12] is non-negative and
								// upward otherwise, with each member shifted by its sizeY in 1792
								// units plus config[12] per slot.
								if (effectsB[groupIdx].params[0] == 0) {
									if (actors2[entry].kind != 14) {
										actors2[entry].tileX = effectsB[groupIdx].params[1] - (actors2[entry].sizeX * 1792 >> 1);
										if (effectsB[groupIdx].params[12] >= 0) {
											actors2[entry].tileY = effectsB[groupIdx].params[2] + stackOffset * 1792;
										} else {
											actors2[entry].tileY = effectsB[groupIdx].params[2] - stackOffset * 1792;
										}
										actors2[entry].tileY += (entry - freeSlot) * effectsB[groupIdx].params[12];
										effectsB[groupIdx].members[slotCount] = entry;
									}

									stackOffset += actors2[entry].sizeY;

									// A kind 14 actor still takes a slot and adds to the stacking
									// offset, but it is removed and its slot is set to -1.
									if (actors2[entry].kind == 14) {
										actors2[entry] = null;
										effectsB[groupIdx].members[slotCount] = -1;
									}

									if (actors2[entry] != null) {
										kept++;
									}
									slotCount++;
								} else if (effectsB[groupIdx].params[0] == 1) {
									if (actors2[entry].kind != 14) {
										actors2[entry].tileX = effectsB[groupIdx].params[1] + stackOffset * 1792;
										actors2[entry].tileY = effectsB[groupIdx].params[2] + slotCount * effectsB[groupIdx].params[12] - (actors2[entry].sizeY * 1792 >> 1);
										effectsB[groupIdx].members[slotCount] = entry;
									}
									stackOffset += actors2[entry].sizeX;

									if (actors2[entry].kind == 14) {
										actors2[entry] = null;
										effectsB[groupIdx].members[slotCount] = -1;
									}

									if (actors2[entry] != null) {
										kept++;
									}
									slotCount++;
								} else if (effectsB[groupIdx].params[0] == 2 || effectsB[groupIdx].params[0] == 4) {
									if (actors2[entry].kind != 14) {
										actors2[entry].orbitAngle = 4096 / effectsB[groupIdx].params[9] * slotCount;
										actors2[entry].orbitRadius = effectsB[groupIdx].params[12];
										actors2[entry].tileX = effectsB[groupIdx].params[1] + (sin(actors2[entry].orbitAngle) * actors2[entry].orbitRadius >> 12) - (actors2[entry].sizeX * 1792 >> 1);
										actors2[entry].tileY = effectsB[groupIdx].params[2] - (cos(actors2[entry].orbitAngle) * actors2[entry].orbitRadius >> 12) - (actors2[entry].sizeY * 1792 >> 1);
										effectsB[groupIdx].members[slotCount] = entry;
									} else {
										effectsB[groupIdx].members[slotCount] = -1;
										actors2[entry] = null;
									}

									if (actors2[entry] != null) {
										kept++;
									}
									slotCount++;
								}
							}
						}
					}
					// The next group's scan starts past the members kept here, which assumes those
					// members sit in consecutive slots from freeSlot.
					freeSlot += kept;
				}
			} catch (Exception e1) {
				// Any failure while parsing leaves tileMap null as the sign that no level was
				// built.
				tileMap = null;
			}
		}
		clearResource();

		if (bonusLevel > 0) {
			loadResource("/sm",true);
			// Bonus levels above 16 are shifted down by 12. For example, 18 becomes 6, which loads
			// sprite 28 into slot 15.
			if (bonusLevel > 16) {
				bonusLevel -= 12;
			}

			loadSprite(23 + bonusLevel - 1, 10 + bonusLevel - 1);
			clearResource();
		}
		System.gc();
	}

	/**
	 * Turns a packed tile byte into the 1-based tile value. Callers mask the result with 0xFF, so
	 * raw 0x00 gives 1 and raw 0xFF (byte -1) wraps to 0, which means empty.
	 */
	private static byte incrementTile(byte value) {
        if (value == 255) {
            return 0;
        }
        return (byte) (value + 1);
    }

    /**
     * Reads cell x,y of a row-major grid that starts at offset and is width cells wide, and
     * returns the byte plus one in the range 0 to 255, with raw 0xFF giving 0.
     */
    private static short readTile(byte[] data, int offset, int x, int y, int width) {
        byte value = data[offset + x + y * width];
        if (value == 255) {
            return 0;
        }
        return (short) ((value + 1) & 0xFF);
    }

  /*
   * Holds the game's whole state in static fields and provides level loading, record parsing and the
   * per-frame update and paint steps for effects, shots and collectable items. A level loader reads
   * a packed map resource and copies randomly chosen three-row strips into a 20-row tile grid. It
   * then parses the trailing records, lays the grid out through layoutLayer and gives some actors a
   * random entry from spawnTable2. Each pool (particles, decors, bullets, items) is a fixed array
   * whose live entries sit at the front, counted by a separate field. Finished entries are removed
   * by moving the last live entry into the freed slot, so order is not kept. The arrays must be
   * allocated before the spawn and update methods run.
   */

	// --- Level initialization handlers ---
	private static void loadLevelOne() {
			// Modes 1 and 6 get the same table as the default case; entries may repeat, which
			// makes those ids more likely when drawn at random.
			switch (mode) {
				case 1:
				case 6:
					spawnTable2 = new int[]{1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 13, 15, 16, 17, 18, 20, 22, 23, 24, 28, 29, 30, 31, 1, 1, 6, 6, 6, 6, 6, 6, 22, 22, 22, 22, 9, 9, 9};
					break;
				case 3:
					spawnTable2 = new int[]{32, 2, 3, 4, 5, 6, 7, 9, 10, 11, 13, 15, 16, 17, 18, 20, 22, 23, 24, 28, 29, 30, 31, 32, 32, 22, 22, 22, 22, 9, 9, 9};
					break;
				case 4:
					spawnTable2 = new int[]{1, 4, 5, 7, 9, 10, 11, 13, 20, 20, 29, 30, 31, 1, 1, 9, 9, 9};
					break;
				case 8:
					spawnTable2 = new int[]{10, 10, 4, 4, 4, 10, 10, 2, 3, 10, 10, 5, 6, 6, 6, 10, 10, 12, 16, 22, 24, 27, 28, 29, 30, 31, 12, 10, 10};
					break;
				default:
					spawnTable2 = new int[]{1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 13, 15, 16, 17, 18, 20, 22, 23, 24, 28, 29, 30, 31, 1, 1, 6, 6, 6, 6, 6, 6, 22, 22, 22, 22, 9, 9, 9};
			}
		try{
			int i, tmp_y, tmp_x;
			bonus = 0;
			actionCount = 0;
			// Layout of the resource: byte 0 is the width, byte 1 the height, tile bytes start at
			// offset 4 in row-major order, and records follow them.
			byte[] res = loadResourceChunk(79);
			mapWidth = res[0] & 255;
			mapHeight = res[1] & 255;
			byte[] tmp = new byte[mapWidth*mapHeight];
			System.arraycopy(res, 4, tmp, 0, mapWidth*mapHeight);
			// tileIds is indexed [x][y], so the row-major byte at x + y * mapWidth lands in column
			// x, row y.
			tileIds = new short[mapWidth][mapHeight];
			tileMap = new short[mapWidth][20];
			cellMap = new short[mapWidth][20];
			for (i=0; i < cellMap.length; i++) 
				for(int j=0; j < cellMap[0].length; j++) 
					cellMap[i][j] = -1;
			bestScore = 0;
			for (tmp_y = 0; tmp_y < mapHeight; tmp_y++) {
				for (tmp_x = 0; tmp_x < mapWidth; tmp_x ++) {
					tileIds[tmp_x][tmp_y] = (short) (incrementTile(tmp[tmp_x + tmp_y * mapWidth]) & 255);
				}
			}
			parseRecords(res, 4 + mapWidth*mapHeight);
			mapData = null;
			altLayers = null;
			// Strips are placed from row 1 downward: each strip advances the row by
			// randomBelow(3), writes three rows, then advances by 3.
			tmp_y = 1;
			boolean good = false;
			for (i = 0; i < 4; i++) {
				int what = 75;
				// After the first strip, the source range widens from 75 to 85 until a strip at 75
				// or above has been picked; after that it is 75 again.
				if (i != 0 && !good) 
					 what = 80+5;
				int elem_y = randomBelow(what);
				if (elem_y >= 75) {
					good = true;
				}
				tmp_y += randomBelow(3);
				// A strip starting at row 17 or later would reach past row 19 of the 20-row grid,
				// so it is skipped.
				if (tmp_y >= 17) 
					continue;
				for (int j = 0; j < 3; j++) {
					for (tmp_x = 0; tmp_x < mapWidth; tmp_x++) {
						// Source strip elem_y covers tileIds rows elem_y * 3 to elem_y * 3 + 2; a
						// source row beyond the resource height throws, and the catch then leaves
						// tileMap null.
						tileMap[tmp_x][tmp_y + j] = tileIds[tmp_x][elem_y * 3 + j];
						if (tileMap[tmp_x][j] != 0) {
							bestScore++;
						}
					}
				}
				tmp_y += 3;
			}
			// From here on mapHeight is the height of the built grid, not of the resource.
			mapHeight = 20;
			layoutLayer(tileMap, cellMap, 0);
			for (i = 0; i < actors2.length; i++) 
				if (actors2[i] != null && actors2[i].params[0] == 20) 
					actors2[i].pendingHits[0] = spawnTable2[randomBelow(spawnTable2.length)];
		}catch (Exception e) {
			tileMap = null;
		}
	}

	private static void loadLevelTwo() {
		spawnTable2 = new int[]{2, 3, 6, 16, 17, 18, 22, 23, 24, 28, 4, 5, 29, 30, 31, 27, 12, 4, 5, 29, 30, 31, 27, 12, 4, 5, 29, 30, 31, 27, 12};
		try{
			int i, cur_x, cur_y, tmp_y, tmp_x;
			mapData = null;
			altLayers = null;
			bonus = 0;
			actionCount = 0;
			byte[] res = loadResourceChunk(80);
			mapWidth = res[0] & 255;
			mapHeight = res[1] & 255;
			tileMap = new short[mapWidth][20];
			cellMap = new short[mapWidth][20];
			for (i = 0; i < cellMap.length; i++) 
				for (tmp_y = 0; tmp_y < cellMap[0].length; tmp_y++) 
					cellMap[i][tmp_y] = -1;
			bestScore = 0;
			// tmp_y sets the spacing. For example, with tmp_y 2, tmp_x is 6: the first strip fills
			// rows 6 to 8 and the second rows 14 to 16. With tmp_y 0 they fill rows 8 to 10 and 14
			// to 16.
			tmp_y = 2 * randomBelow(2);
			tmp_x = 8 - tmp_y;
			// Both strips come from the same six-row block: the first uses its upper three rows
			// and the second its lower three.
			cur_y = randomBelow(mapHeight / 6) * 6;
			for (i = 0; i < 3; i++) {
				for (cur_x = 0; cur_x < mapWidth; cur_x++) {
					tileMap[cur_x][tmp_x + i] = readTile(res, 4, cur_x, cur_y + i, mapWidth);
					tileMap[cur_x][tmp_x + tmp_y + 6 + i] = readTile(res, 4, cur_x, 3 + cur_y + i, mapWidth);
					if (tileMap[cur_x][i] != 0) {
						bestScore += 2;
					}
				}
			}
			res = loadResourceChunk(80+1);
			// The strip from resource 81 goes between the two: with tmp_y 2, tmp_x becomes 6 + 3 +
			// 1 = 10, giving rows 10 to 12; with tmp_y 0 it gives rows 11 to 13.
			tmp_x += 3 + tmp_y / 2;
			cur_y = randomBelow(mapHeight / 3) * 3;
			for (i = 0; i < 3; i++) {
				for (cur_x = 0; cur_x < mapWidth; cur_x++) {
					tileMap[cur_x][tmp_x + i] = readTile(res, 4, cur_x, cur_y + i, mapWidth);
					if (tileMap[cur_x][i] != 0) {
						bestScore++;
					}
				}
			}
			mapHeight = 20;
			layoutLayer(tileMap, cellMap, 0);
			for (i = 0; i < actors2.length; i++) 
				if (actors2[i] != null && actors2[i].params[0] == 20) 
					actors2[i].pendingHits[0] = spawnTable2[randomBelow(spawnTable2.length)];
		}catch (Exception e) {
			tileMap = null;
		}
	}

	/**
	 * Walks the record area by type byte: type 1 records take 3 bytes, and type 32 is read by
	 * readScrollData, which returns the index after the record.
	 */
	private static void parseRecords(byte[] data, int idx) {
		int len = data.length;
		while (idx < len) {
			switch(data[idx]) {
				case 1: {
					idx = idx + 3;
					break;
				}
				case 32: {
					idx = readScrollData(data, idx);
					break;
				}
			}
		}
	}

	private static int readScrollData(byte[] data, int idx) { //0x20
		// Skips the type byte and the six bytes after it, then reads five little-endian unsigned
		// 16-bit values; for example, bytes 0x34 0x12 give 0x1234, or 4660.
		idx += 7;
		pairBuffer = new int[5];
		pairBuffer[0] = (data[idx++] & 255) + ((data[idx++] & 255) << 8);
		pairBuffer[1] = (data[idx++] & 255) + ((data[idx++] & 255) << 8);
		pairBuffer[2] = (data[idx++] & 255) + ((data[idx++] & 255) << 8);
		pairBuffer[3] = (data[idx++] & 255) + ((data[idx++] & 255) << 8);
		pairBuffer[4] = (data[idx++] & 255) + ((data[idx++] & 255) << 8);
		return idx;
	}

	private static int readSpriteRecord(byte[] data, int idx) {
		idx += 2;
		int param0 = (data[idx++] & 255) + ((data[idx++] & 255) << 8);
		int param1 = (data[idx++] & 255) + ((data[idx++] & 255) << 8);
		// Converts to signed only above 32768, so 65535 becomes -1 while 32768 stays positive.
		if (param0 > 32768) param0 -= 65536;
		if (param1 > 32768) param1 -= 65536;
		idx++;
		idx++;
		idx++;
		idx++;
		idx++;
		// waveQueue holds two entries here and is allocated only when it is null; each call writes
		// at loadingProgress and advances it by two.
		if (waveQueue == null) {
			loadingProgress = 0;
			waveQueue = new int[(Math.max(2,2))];
		}
		// The coordinates are kept shifted left by 8, matching the fixed-point positions used
		// elsewhere, plus a fixed offset.
		waveQueue[loadingProgress++] = 1792 + (param0 << 8);
		waveQueue[loadingProgress++] = 6912 + (param1 << 8);
		return idx;
	}

	private static int readMonsterRecord(byte[] data, int idx) {
		// Each call replaces waveQueue with a new 11-entry array. Every value is a little-endian
		// 16-bit pair; entries 0 and 1 are made signed, and entries 0, 1, 6, 7 and 8 are shifted
		// left by 8.
		waveQueue = new int[(Math.max(11,11))];
		idx += 2;
		waveQueue[0] = (data[idx++] & 255) + ((data[idx++] & 255) << 8);
		if (waveQueue[0] > 32768) waveQueue[0] -= 65536;
		waveQueue[0] = waveQueue[0] << 8;
		waveQueue[1] = (data[idx++] & 255) + ((data[idx++] & 255) << 8);
		if (waveQueue[1] > 32768) waveQueue[1] -= 65536;
		waveQueue[1] = waveQueue[1] << 8;
		idx++;
		waveQueue[2] = (data[idx++] & 255) + ((data[idx++] & 255) << 8);
		waveQueue[3] = (data[idx++] & 255) + ((data[idx++] & 255) << 8);
		waveQueue[4] = (data[idx++] & 255) + ((data[idx++] & 255) << 8);
		waveQueue[5] = (data[idx++] & 255) + ((data[idx++] & 255) << 8);
		waveQueue[6] = (data[idx++] & 255) + ((data[idx++] & 255) << 8);
		waveQueue[6] = waveQueue[6] << 8;
		waveQueue[7] = (data[idx++] & 255) + ((data[idx++] & 255) << 8);
		waveQueue[7] = waveQueue[7] << 8;
		waveQueue[8] = (data[idx++] & 255) + ((data[idx++] & 255) << 8);
		waveQueue[8] = waveQueue[8] << 8;
		waveQueue[9] = (data[idx++] & 255) + ((data[idx++] & 255) << 8);
		waveQueue[10] = (data[idx++] & 255) + ((data[idx++] & 255) << 8);
		return idx;
	}

	private static int readEffectRecord(byte[] data, int idx) {
		idx += 2;
		int param2 = (data[idx++] & 255) + ((data[idx++] & 255) << 8);
		int param3 = (data[idx++] & 255) + ((data[idx++] & 255) << 8);
		idx++;
		int param4 = (data[idx++] & 255) + ((data[idx++] & 255) << 8);
		int param5 = (data[idx++] & 255) + ((data[idx++] & 255) << 8);
		int param6 = (data[idx++] & 255) + ((data[idx++] & 255) << 8);
		int param7 = (data[idx++] & 255) + ((data[idx++] & 255) << 8);
		int param8 = (data[idx++] & 255) + ((data[idx++] & 255) << 8);
		int param9 = (data[idx++] & 255) + ((data[idx++] & 255) << 8);
		int param10 = (data[idx++] & 255) + ((data[idx++] & 255) << 8);
		int param11 = (data[idx++] & 255) + ((data[idx++] & 255) << 8);
		int param12 = (data[idx++] & 255) + ((data[idx++] & 255) << 8);
		// Values of 256 or more are made negative by subtracting 65536, so 65535 becomes -1.
		if (param10 >= 256) param10 -= 65536;		
		if (param11 >= 256) param11 -= 65536;		
		if (param12 >= 256) param12 -= 65536;		
		if (param5 >= 256) param5 -= 65536;	
		// At most 10 effect groups are kept, but later records are still consumed so the returned
		// index stays correct.
		if (groupCount < 10) {
			// The params array is reordered from the read order: params[0] is param4, params[3] is
			// param5, params[6] is param7 and params[8] is param6.
			effectsB[groupCount] = new AnimatedSprite((byte) 12, 0, 0, new int[]{param4, param2, param3, param5, 1024, param9, param7, param8, param6, param10 << 8, param11 << 8, param12 << 8}, (short)0);
			if ((effectsB[groupCount].params[0] == 2 || effectsB[groupCount].params[0] == 4) && param5 != 0) 
				effectsB[groupCount].params[6] = (param5 << 12) / 360;
			groupCount++;
		}
		return idx;
	}

	private static void fillGradient(int x1, int y1, int x2, int y2, int fromColor, int toColor, Graphics g) {
		// Each channel is held in 8.8 fixed point, with the whole value in bits 8 to 15, so the
		// per-line step can carry a fraction. From black to 0xFF0000 over 255 lines, red steps by
		// 65280 / 255 = 256, one level per line.
		int c0r = (fromColor & 16711680) >> 8;
		int c0g = fromColor & 65280;
		int c0b = (fromColor & 255) << 8;
		// y2 is the height in lines and x2 the width; a height of zero throws ArithmeticException
		// in these divisions.
		int dr = (((toColor & 16711680) >> 8) - c0r) / y2;
		int dg = ((toColor & 65280) - c0g) / y2;
		int db = (((toColor & 255) << 8) - c0b) / y2;
		for (int i = 0; i < y2; i++) {
			int color = (c0r & 65280) << 8 | c0g & 65280 | c0b >> 8;
			g.setColor(color);
			g.drawLine(x1, y1 + i, x1 + x2, y1 + i);
			c0r += dr;
			c0g += dg;
			c0b += db;
		}
	}

	private static void paintFrame(Graphics g) {
		if (introDone) {
			if (backBuffer == null) {
				// The buffer is built once, when the intro first paints, with seven pixels per map
				// cell plus two extra rows; background is drawn offset by -7 into it.
				backBuffer = Image.createImage(mapWidth * 7, mapHeight * 7 + 2);
				activeCount2 = baseSpeed = -1;
				bestScore = 0;
				offscreenGraphics = backBuffer.getGraphics();
				offscreenGraphics.setClip(0, 0, mapWidth * 7, mapHeight * 7 + 2);
				offscreenGraphics.drawImage(background, -7, -7, 0);
			}
			countSlots(true);
			dirty2 = false;
			if (isBonusMode) {
				// In bonus mode the intro branch runs only once, so later frames go through the
				// dirty2 path.
				introDone = false;
			}
		}	else if (dirty2) {
			Sprite.setGraphics(screenGraphics);
			countSlots(false);
			dirty2 = false;
		}	
		Sprite.setGraphics(g);
		g.drawImage(background, 0, 20, 0);
	}

	/**
	 * Counts non-null entries in the first actorCount2 slots of actors2: activeCount2 counts the
	 * attackable ones and baseSpeed counts all. With computeTotal set, bestScore takes the total.
	 * A null actors2 leaves all counts unchanged.
	 */
	private static void countSlots(boolean computeTotal) {
		if (actors2 != null) {
			activeCount2 = baseSpeed = 0;
			for (int i = 0; i < actorCount2; i++) {
				if (actors2[i] != null) {
					if (actors2[i].attackable) 
						activeCount2++;
					baseSpeed++;
				}
			}
			if (computeTotal) 
				bestScore = baseSpeed;
		}
	}

	private static void updateDecos() {
		for (int i = 0; i < decoCount; i++) {
			if (particles[i] != null) {
				particles[i].update();
				if (particles[i].frames == 0) { 
					// Moves the last live particle into this slot and decrements i, so the moved
					// one is stepped in this same pass.
					particles[i] = particles[--decoCount];
					particles[decoCount] = null;
					i--;
				}
			}
		}
	}

	private static void paintDecos(Graphics g) {
		for (int i = 0; i < decoCount; i++) 
			particles[i].draw(g);
	}

	// Type 58 is always added; other types only when the throttle timer allows it
	public static void spawnEffect(short type, int arg0, int arg1, int x, int y) {
		if (decorCount >= 170) {
			return;
		}
		if (type != 58) {
			if (effectsCTimer < 0) {
				return;
			}
			// Each accepted spawn of another type resets the timer, which updateEffectsC advances
			// by one per frame.
			effectsCTimer = 0;
		}
		decors[decorCount] = new AnimatedSprite((byte) 1, x, y, new int[]{arg0, arg1, 0}, type);
		decorCount++;
	}

	private static void updateEffectsC() {
		updateDecos();
		effectsCTimer++;
		for (int i = 0; i < decorCount; i++) {
			if (decors[i] != null) {
				decors[i].update();
				if (decors[i].frames == 0) { 
					decors[i] = decors[--decorCount];
					decors[decorCount] = null;
					i--;
				}
			}
		}
	}

	private static void paintEffectsC(Graphics g) {
		paintDecos(g);
		for (int i = 0; i < decorCount; i++) {
			decors[i].draw(g);
		}
		if (decors[169] != null) {
			decors[169].draw(g);
		}
		// Leaves the clip set for whatever is drawn after the effects.
		g.setClip(0, 20, 176, 166);
	}

	public static void spawnHit(int entityId) {
		spawnShot(entityId, 0);
	}

	public static void spawnShot(int shotType, int yOffset) {
		// Type 2 shots are also limited by shotLimit shots in total and are refused while any shot is
		// live.
		if (bulletCount >= 20) {
			return;
		}
		if (shotType == 2) {
			if (shotsFired >= shotLimit) return;
			if (bulletCount > 0) return;
			shotsFired++;
		}
		if (shotType != 2) {
			SoundManager.playSound(-2, 1);
		}
		lastClickTime = System.currentTimeMillis();
		// The side alternates only when yOffset is at most 1, so a call with a larger offset
		// reuses the last side.
		if (yOffset <= 1) {
			shotAlternate = !shotAlternate;
		}
		int sx = 0;
		if (shotType == 0) {
			if (shotAlternate) {
				// Type 0 fires from one edge of the player, 5 pixels inward. For example, with
				// posX >> 8 at 80 and getLevelSize() at 30, the right shot starts at 90 and the
				// left at 70, both shifted back into fixed point.
				int px = players[0].posX >> 8;
				sx = (px + (players[0].getLevelSize() >> 1) - 5) << 8;
			} else {
				int px = players[0].posX >> 8;
				sx = (px - (players[0].getLevelSize() >> 1) + 5) << 8;
			}
		} else if (shotType == 1) {
			sx = players[0].posX;
		} else if (shotType == 2) {
			sx = players[0].posX;
		}
		int sy = players[0].posY;
		players[0].pendingBump = true;
		players[0].pushAmount = -3;
		if (shotType == 0) {
			// Positions are in 1/256 pixel, so this raises the start point by 10 pixels.
			sy -= 2560;
		}
		AnimatedSprite p = new AnimatedSprite((byte) 4, sx, sy + yOffset, new int[]{shotType}, (short) -1);
		bullets[bulletCount++] = p;
	}

	private static void updateShots() {
		for (int i = 0; i < bulletCount; i++) {
			bullets[i].update();
			if (bullets[i].frames == 0) {
				bullets[i] = bullets[--bulletCount];
				bullets[bulletCount] = null;
				i--;
			}
		}
	}

	private static void paintShots(Graphics g) {
		g.setClip(7, 27, 162, 163);
		for (int i = 0; i < bulletCount; i++) {
			bullets[i].draw(g);
		}
	}

	/**
	 * Also drops the array, so bullets must be allocated again before spawnShot is next called.
	 */
	private static void clearShots() {
		for (int i = 0; i < bulletCount; i++) {
			bullets[i] = null;
		}
		bullets = null;
		bulletCount = 0;
	}

	private static int addGiftSlot(int param0, int param1, int param2, boolean param3) {
		return addGift(param0, param1, param2, 0, 0, param3);
	}

	public static int addGift(int num, int x, int y, int cx, int cy, boolean collectable) {
		if (num == 0) return -1;
		if (activeCount < 2 && num < 51) return -1;
		if (num >= 51 && mode != 9) return -1;
		// Maps the level to a completion slot: four slots per block of seven levels, one per two
		// levels inside the block. For example, level 10 gives 4 + 3 / 2 = 5, and level 49 gives
		// 28, which becomes 16.
		int myGift = level / 7 * 4 + (level - (level / 7 * 7)) / 2;
		if (myGift >= 28) myGift -= 12;
		System.out.println(new StringBuffer().append("myGift: ").append(myGift).toString());
		if (num > 51 && completedFlags[myGift]) return -1;
		if (num == 51 && unlockedFlags[level]) return -1;
		int newid = 0;
		int flag = 0;
		if (collectable) flag = 1;
		// Life items count the current lives plus life items still on screen; at 99 or more the
		// item becomes type 8 instead.
		if (num == 1) {
			int lpres = lives;
			for (int i = 0; i < itemCount; i++) {
				if (items[i].params[0] == 1)
					lpres++;
			}
			if (lpres >= 99)
				num = 8;
		}
		if (num <= 33) {
			// cx and cy are pixel offsets, shifted into fixed point before being added to x and y.
			int px = x + (cx << 8);
			int py = y + (cy << 8);
			newid = num;
			AnimatedSprite sr = new AnimatedSprite((byte) 2, px, py, new int[]{newid, flag}, (short)18);
			items[itemCount++] = sr;
			actionsLeft++;
		} else if (num >= 51) {
			newid = num;
			AnimatedSprite sr = new AnimatedSprite((byte) 2, x, y, new int[]{newid, flag}, (short)19);
			items[itemCount++] = sr;
		}
		// Ids from 34 to 50 add nothing and return 0; refused gifts return -1.
		return newid;
	}

	private static void updateGifts() {
		for (int i = 0; i < itemCount; i++) {
			items[i].update();
			// params[9] picks the direction: items with 0 leave at the top and are caught by
			// players[2], while the others leave at the bottom and are caught by players[0].
			if (items[i].params[9] == 0) {
				if ((items[i].y >> 8) < 27 - items[i].params[6]) {
					itemCount--;
					items[i] = items[itemCount];
					items[itemCount] = null;
					i--;
				} else if (players[2] != null && (players[2].flags & 32) == 0 && items[i].collidesWith(players[2])) {
					// i is stepped back after useItem so that slot i is examined again.
					collectItem(i, players[2]);
					i--;
				}
			} else {
				if ((items[i].y >> 8) > 190 - items[i].params[6] + 72) {
					itemCount--;
					items[i] = items[itemCount];
					items[itemCount] = null;
					i--;
				} else if ((players[0].flags & 32) == 0 && items[i].collidesWith(players[0]) && items[i].y < 13056 * 4) {
					collectItem(i, players[0]);
					i--;
				}
			}
		}
	}

  /*
   * Holds the whole game state in static fields and drives three subsystems on it: item pickups that
   * show a floating message, add score and apply an effect by item type; a floating-text system with
   * a five-slot display, a cooldown and a five-entry wait queue; and a minigame in which a 5 by 6
   * formation of sprites sweeps sideways while a carrier crosses the top and drops gifts when hit.
   * setScreen(1) builds or resets the formation, updateScreen runs updateGame for phase 1, and
   * drawBonusStage renders it. The sprite pools (items, messages, sparks) keep live entries packed at
   * the front and remove an entry by moving the last one into its slot.
   */
  /**
   * Every member shown is static, so all instances and callers share one copy of this state.
   */

    /**
     * Runs in three steps for items[index] picked up by racer: show a message and, for types below
     * 51, add 300 score; apply the type's effect; then remove the item. The message id is derived
     * from the type. For types 51 and up it is 243 + type, plus 12 above difficulty 3 for every
     * type except 51 (type 52 at difficulty 4 gives 307). For types 7, 9, 11, 13, 15 and 20 it is
     * 58 + type - 1 with mode 3 (type 7 gives 64); other types use the same id with mode 5.
     */
    private static void collectItem(final int index, final Racer racer) {
        final int type = items[index].params[0];
        if (items[index].soundMode == 2) {
            SoundManager.playSound(-2, 1);
        }
        if (type >= 51) {
            if (levelIndex > 3) {
                if (type == 51) {
                    enqueueResourceMessage(243 + type, stageTable[levelIndex][3], 1, true, racer);
                }
                else {
                    enqueueResourceMessage(243 + type + 12, stageTable[levelIndex][3], 1, true, racer);
                }
            }
            else {
                enqueueResourceMessage(243 + type, stageTable[levelIndex][3], 1, true, racer);
            }
        }
        else {
            switch (type) {
                case 7:
                case 9:
                case 11:
                case 13:
                case 15:
                case 20: {
                    enqueueResourceMessage(58 + type - 1, stageTable[levelIndex][3], 3, true, racer);
                    break;
                }
                case 8: {
                    // Type 8 shows the bonus amount as text rather than a stored message, for
                    // example 1000 in mode 2 with bestLevel2 1. If formatting throws, the message is
                    // skipped but the score below is still added.
                    try {
                        int n3;
                        if (mode != 9 && mode != 10 && mode != 7) {
                            if (mode == 2) {
                                n3 = 500 * (bestLevel2 + 1);
                            }
                            else {
                                n3 = 500 * (combo + 1);
                            }
                        }
                        else {
                            n3 = 500 * (level + 1);
                        }
                        enqueueMessage(decorateName(formatNumber(n3)), stageTable[levelIndex][3], 5, true, racer);
                    }
                    catch (Exception ex) {
                    }
                    break;
                }
                default: {
                    enqueueResourceMessage(58 + type - 1, stageTable[levelIndex][3], 5, true, racer);
                    break;
                }
            }
            // Bonus types (51 and up) skip this and instead add 1500 in the effect switch.
            addCoins(300L);
        }
        actionsLeft--;
        switch (type) {
            case 1: {
                // lives is a byte, and the cap at 99 keeps it far below the byte limit; bit
                // 0x2 of dirtyFlags marks the life counter as changed.
                if (lives < 99) {
                    lives++;
                    dirtyFlags |= 0x2;
                }
                break;
            }
            case 2: {
                // Each missile's speed changes by 256 and refreshVelocity is then called;
                // moveCount records the net number of speed-ups.
                for (int i = 0; i < ballCount; ++i) {
                    actors[i].speed += 256;
                    actors[i].refreshVelocity();
                }
                moveCount++;
                break;
            }
            case 3: {
                for (int n4 = 0; n4 < ballCount; ++n4) {
                    actors[n4].speed -= 256;
                    actors[n4].refreshVelocity();
                }
                moveCount--;
                break;
            }
            case 4: {
                racer.raiseGear();
                SoundManager.playSound(-2, 1);
                break;
            }
            case 5: {
                SoundManager.playSound(-2, 1);
                racer.lowerGear();
                break;
            }
            case 6: {
                for (int n5 = 0; n5 < ballCount; ++n5) {
                    // Only armed missiles are detonated; the particle burst is spawned once,
                    // whatever the number detonated.
                    if (actors[n5].held) {
                        actors[n5].launch();
                    }
                }
                spawnParticles(ammo2, false, 1);
                break;
            }
            case 7: {
                // Replaces whatever racer is in slot 1 with a new one.
                players[1] = new Racer(true);
                break;
            }
            case 8: {
                if (mode != 9 && mode != 10 && mode != 7) {
                    if (mode == 2) {
                        addCoins(500 * (bestLevel2 + 1));
                        break;
                    }
                    addCoins(500 * (combo + 1));
                    break;
                }
                addCoins(500 * (level + 1));
                break;
            }
            case 9: {
                addSlotItem(9);
                break;
            }
            case 10: {
                // Outside mode 8 and below maximum, health refills completely, and a racer at zero
                // or less is first revived through direction2 14 with its timer reset. Otherwise
                // health still rises by one while under 4: at ammo 3 and health 3 it becomes
                // 4.
                if (facing < ammo && mode != 8) {
                    if (facing <= 0) {
                        direction2 = 14;
                        ammoTimer = 0;
                    }
                    facing = ammo;
                    break;
                }
                if (facing < 4) {
                    ++facing;
                }
                break;
            }
            case 11: {
                addSlotItem(11);
                break;
            }
            case 12: {
                // Sets a 10000 shield timer and raises flag 64 on the racer together.
                racer.stunTimer = 10000L;
                racer.setFlags(64);
                break;
            }
            case 13: {
                addSlotItem(13);
                break;
            }
            case 15: {
                addSlotItem(15);
                break;
            }
            case 16: {
                for (int n6 = 0; n6 < ballCount; ++n6) {
                    // The effect is added only to missiles that have no effect yet, so it never
                    // stacks on another effect.
                    if (actors[n6].effectMask == 0) {
                        actors[n6].addEffect(128);
                    }
                }
                break;
            }
            case 17: {
                // Acts only when the first missile's altitude is above 1280, and spawns one
                // particle burst per missile counted.
                if (ballCount > 0 && actors[0].altitude > 1280) {
                    for (int n7 = 0; n7 < ballCount; ++n7) {
                        if (actors[n7].held) {
                            actors[n7].launch();
                        }
                    }
                    spawnParticles(2, true, ballCount);
                }
                break;
            }
            case 18: {
                for (int n8 = 0; n8 < ballCount; ++n8) {
                    if (actors[n8].effectMask == 0) {
                        actors[n8].addEffect(256);
                    }
                }
                break;
            }
            case 20: {
                addSlotItem(20);
                break;
            }
            case 22: {
                for (int n9 = 0; n9 < ballCount; ++n9) {
                    actors[n9].addEffect(1);
                }
                break;
            }
            case 23: {
                for (int n10 = 0; n10 < ballCount; ++n10) {
                    actors[n10].addEffect(2);
                }
                break;
            }
            case 24: {
                for (int n11 = 0; n11 < ballCount; ++n11) {
                    actors[n11].addEffect(4);
                }
                break;
            }
            case 27: {
                // Picking this up again while spin is running cancels it instead of restarting it.
                if (racer.spinTimer > 0L) {
                    racer.spinTimer = 0L;
                    break;
                }
                racer.spinTimer = 10000L;
                break;
            }
            case 28: {
                for (int n12 = 0; n12 < ballCount; ++n12) {
                    actors[n12].addEffect(64);
                }
                break;
            }
            case 29: {
                racer.boostTimer = 10000L;
                break;
            }
            case 30: {
                racer.crashTimer = 1000L;
                break;
            }
            case 31: {
                racer.steerTimer = 10000L;
                break;
            }
            case 32: {
                // Adds to the existing bonus time, so repeated pickups accumulate.
                elapsedMillis += 10000L;
                break;
            }
            case 51: {
                collectedUnlock = true;
                addCoins(1500L);
                break;
            }
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83: {
                SoundManager.playSound(-2, 1);
                // Maps bonus types 52 through 83 to collectedReward values 1 through 32.
                collectedReward = items[index].params[0] - 51;
                addCoins(1500L);
                break;
            }
            default:
                break;
        }
        // Remove the collected item by moving the last one into its slot
        itemCount--;
        // Items do not keep their order: a caller looping over items must test this index again,
        // because a different item now occupies it.
        items[index] = items[itemCount];
        items[itemCount] = null;
        dashDelta++;
    }

    private static void drawItems(final Graphics graphics) {
        // Clips to the play area so items cannot draw over the border, then restores the full 176
        // by 204 clip for later drawing.
        graphics.setClip(7, 27, 162, 161);
        for (int i = 0; i < itemCount; ++i) {
            items[i].draw(graphics);
        }
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Decodes the stored chunk n as UTF-8 text; if reading or decoding throws, the message is
     * silently dropped.
     */
    private static void enqueueResourceMessage(final int n, final int n2, final int n3, final boolean b, final Racer racer) {
        try {
            enqueueMessage(new String(getChunkBytes(n), "UTF-8"), n2, n3, b, racer);
        }
        catch (Exception ex) {}
    }

    /**
     * s is the text, n goes into the sprite's params[1], n2 is the priority, and racer sets where
     * it appears; b is not read. When messages already exist, a duplicate text or one with a
     * priority number above msgPriority is rejected. Otherwise every message whose params[5]
     * is 0 is evicted, the new priority is stored, and the cooldown is forced to 10 so the new
     * message shows immediately.
     */
    public static void enqueueMessage(final String s, final int n, final int n2, final boolean b, final Racer racer) {
        if (msgSpriteCount > 0) {
            for (int i = 0; i < msgSpriteCount; ++i) {
                if (AnimatedSprite.texts[i].equals(s)) {
                    return;
                }
            }
            if (n2 > msgPriority) {
                return;
            }
            for (int j = 0; j < msgSpriteCount; ++j) {
                if (msgSprites[j].params[5] == 0) {
                    // This is a swap removal: the last message moves into slot j, its params[0] is
                    // corrected, and j is decremented so the moved entry is checked too.
                    --msgSpriteCount;
                    msgSprites[j] = msgSprites[msgSpriteCount];
                    msgSprites[j].params[0] = j;
                    AnimatedSprite.texts[j] = AnimatedSprite.texts[msgSpriteCount];
                    msgSprites[msgSpriteCount] = null;
                    AnimatedSprite.texts[msgSpriteCount] = null;
                    --j;
                }
            }
            msgPriority = n2;
            msgTicks = 10;
        }
        if (msgSpriteCount < 5) {
            for (int k = 0; k < msgSpriteCount; ++k) {
                // This test compares references, unlike the equals check above, and only runs when
                // no messages were on screen at entry or after evictions.
                if (AnimatedSprite.texts[k] == s) {
                    return;
                }
            }
            if (msgTicks >= 10) {
                AnimatedSprite.texts[msgSpriteCount] = s;
                // Messages for players[0] start 20224 above the racer and move with direction 1;
                // messages for any other racer start 18176 below and move with direction -1. For
                // posY 30000 the first case gives 9776.
                int n3 = racer.posY + 18176;
                int n4 = -1;
                if (racer == players[0]) {
                    n3 = racer.posY - 2048 - 18176;
                    n4 = 1;
                }
                msgSprites[msgSpriteCount] = new AnimatedSprite((byte)3, 22528, n3, new int[] { msgSpriteCount, n, 0, n4 }, (short)(-1));
                ++msgSpriteCount;
                msgTicks = 0;
                return;
            }
            // Too soon for another message: queue it for later
            if (msgHead < 5) {
                labels[msgHead] = s;
                msgPalette[msgHead] = n;
                msgY[msgHead] = 0;
                // Unlike an immediate message, which is placed at x 22528, a queued message stores
                // the racer's own x.
                msgPosX[msgHead] = racer.posX;
                if (racer == players[0]) {
                    msgPosY[msgHead] = racer.posY - 2048 - 18176;
                    msgDirection[msgHead] = 1;
                }
                else {
                    msgPosY[msgHead] = racer.posY + 18176;
                    msgDirection[msgHead] = -1;
                }
                ++msgHead;
                return;
            }
        }
        else {
            // All five slots are full: the message is dropped and the priority threshold is reset
            // to 7.
            msgPriority = 7;
        }
    }

    /**
     * Runs once per tick. It advances the cooldown, shows at most one queued message when the
     * cooldown is at least 10 and a slot is free, then ticks every message and removes expired
     * ones. The queue is popped from the front, so messages appear in the order they were queued.
     */
    private static void updateMessages() {
        ++msgTicks;
        if (msgTicks >= 10 && msgHead > 0 && msgSpriteCount < 5) {
            AnimatedSprite.texts[msgSpriteCount] = labels[0];
            msgSprites[msgSpriteCount] = new AnimatedSprite((byte)3, msgPosX[0], msgPosY[0], new int[] { msgSpriteCount, msgPalette[0], msgY[0], msgDirection[0] }, (short)(-1));
            ++msgSpriteCount;
            msgTicks = 0;
            --msgHead;
            // Moves the remaining queue entries down one place so the next message to show is
            // always at index 0.
            for (int l = 0; l < msgHead; ++l) {
                labels[l] = labels[l + 1];
                msgPalette[l] = msgPalette[l + 1];
                msgY[l] = msgY[l + 1];
                msgPosX[l] = msgPosX[l + 1];
                msgPosY[l] = msgPosY[l + 1];
                msgDirection[l] = msgDirection[l + 1];
            }
            labels[msgHead] = null;
            msgPalette[msgHead] = 0;
            msgY[msgHead] = 0;
        }
        for (int n = 0; n < msgSpriteCount; ++n) {
            msgSprites[n].update();
            if (msgSprites[n].frames == 0) {
                --msgSpriteCount;
                msgSprites[n] = msgSprites[msgSpriteCount];
                // The moved message must take its new slot number in params[0], and its text moves
                // with it, so the two stay paired.
                msgSprites[n].params[0] = n;
                AnimatedSprite.texts[n] = AnimatedSprite.texts[msgSpriteCount];
                msgSprites[msgSpriteCount] = null;
                AnimatedSprite.texts[msgSpriteCount] = null;
                --n;
            }
        }
    }

    private static void drawMessages(final Graphics graphics) {
        for (int i = 0; i < msgSpriteCount; ++i) {
            msgSprites[i].draw(graphics);
        }
    }

    /**
     * Spawns up to n7 sparks at (n, n2) until the pool of four is full. Preset n3 gives a base
     * angle and an offset from the origin: 3 is angle 3072 moved down 2560, 4 is 2560 moved left
     * and down, 5 is 3584 moved right and down, 6 is 2048 moved left, 7 is 0 moved right, and
     * anything else is angle 0 with no offset. n4 is stored in params[2]; n5 is the base
     * animation, varied by randomBelow(n6) when n6 is positive.
     */
    public static void spawnSparks(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        int n8 = n;
        int n9 = n2;
        int n10 = 0;
        switch (n3) {
            case 3: {
                n10 = 3072;
                n9 += 2560;
                break;
            }
            case 4: {
                n10 = 2560;
                n8 -= 1280;
                n9 += 2560;
                break;
            }
            case 5: {
                n10 = 3584;
                n8 += 1280;
                n9 += 2560;
                break;
            }
            case 6: {
                n10 = 2048;
                n8 -= 2560;
                break;
            }
            case 7: {
                n10 = 0;
                n8 += 2560;
                break;
            }
            default:
                break;
        }
        for (int i = 0; i < n7; ++i) {
            if (blockCount >= 4) {
                return;
            }
            // Because + binds tighter than <<, the speed is (r + 1) << 8, so r of 0 gives 256 and
            // r of 1 gives 512. Sparks with odd i get 256 more, so a burst mixes speeds.
            int n12 = (randomBelow(2) < 0 ? -randomBelow(2) : randomBelow(2)) + 1 << 8;
            if ((i & 0x1) != 0x0) {
                n12 += 256;
            }
            // Each spark's direction is the base angle plus a random offset of randomBelow(1024) -
            // 512.
            final int addAngles = addAngles(n10, randomBelow(1024) - 512);
            final int n13 = n12 * sin(addAngles) >> 12;
            final int n14 = -(n12 * cos(addAngles) >> 12);
            final AnimatedSprite animatedSprite = new AnimatedSprite((byte)6, n8, n9, new int[] { n13, n14, n4, 2 }, (short)65);
            if (n6 <= 0) {
                animatedSprite.setAnimation((byte)n5);
            }
            else {
                animatedSprite.setAnimation((byte)(n5 + randomBelow(n6)));
            }
            blocks[blockCount] = animatedSprite;
            ++blockCount;
        }
    }

    /**
     * Adds a single motionless particle 896 right of and below (n, n2) with animation 0, but only
     * when level is not negative and the pool has room. When n4 is -2, the value stored in
     * params[2] is taken from the difficulty table instead of n3.
     */
    private static void spawnPickup(final int n, final int n2, int n3, final int n4) {
        final int n5 = n + 896;
        final int n6 = n2 + 896;
        for (int n7 = 0; n7 < 1; ++n7) {
            if (blockCount >= 4) {
                return;
            }
            if (level >= 0) {
                if (n4 == -2) {
                    n3 = stageTable[levelIndex][8];
                }
                final AnimatedSprite animatedSprite = new AnimatedSprite((byte)6, n5, n6, new int[] { 0, 0, n3, 2 }, (short)65);
                blocks[blockCount] = animatedSprite;
                ++blockCount;
                animatedSprite.setAnimation((byte)0);
            }
        }
    }

    private static void updateSparks() {
        // Sparks whose lifetime reaches 0 are swap-removed, and i is stepped back so the spark
        // moved into the slot is still updated this tick.
        for (int i = 0; i < blockCount; ++i) {
            if (blocks[i] != null) {
                blocks[i].update();
                if (blocks[i].frames == 0) {
                    --blockCount;
                    blocks[i] = blocks[blockCount];
                    blocks[blockCount] = null;
                    --i;
                }
            }
        }
    }

    private static void drawSparks(final Graphics graphics) {
        for (int i = 0; i < blockCount; ++i) {
            if (blocks[i] != null) {
                blocks[i].draw(graphics);
            }
        }
    }

    /**
     * Clears the loaded flags for assets 54 through 58 so drawBonusStage reloads the screen asset;
     * only screen 1 has any setup.
     */
    private static void setScreen(final int n) {
        for (int i = 54; i < 59; ++i) {
            achievements[i] = false;
        }
        switch (n) {
            case 1: {
                initGame();
                break;
            }
            default:
                break;
        }
    }

    private static void updateScreen() {
        switch (bonusLevel2) {
            case 1: {
                updateGame();
                break;
            }
            default:
                break;
        }
    }

    private static void drawBonusStage(final Graphics graphics) {
        if (!isBonusMode) {
            return;
        }
        // The screen asset id is 54 + phase, so phase 1 uses 55, which falls in the range
        // setScreen clears.
        queueMessage(0, 0, 0, 0, 54 + bonusLevel2, null);
        switch (bonusLevel2) {
            case 1: {
                drawGame2(graphics);
                break;
            }
            default:
                break;
        }
    }

    private static void freeAll() {
        freeResources();
    }

    private static void updateGame() {
        // Bits 0 to 2 of redrawFlags are set on every tick. Once updateGrid marks players[0] with
        // flag 0x20 after a collision, the whole minigame stops updating.
        redrawFlags |= 0x7;
        if ((players[0].flags & 0x20) != 0x0) {
            return;
        }
        bgDecor.animate();
        lightSprite.animate();
        bonusSprite.animate();
        if (lastFrameTime2 > nextSpawnTime) {
            // The ambient sprite picks one of three animations again after a delay of 5000 plus
            // randomBelow(5000).
            nextSpawnTime = lastFrameTime2 + (5000 + randomBelow(5000));
            bgDecor.setAnimation((byte)(0 + randomBelow(3)));
        }
        final Missile missile = actors[0];
        // bonusStageState 0 waits for autoFire and moves to 1, scheduling the first carrier 10000
        // ahead, or goes to 2 if the formation is empty. State 1 runs the carrier and the
        // formation. State 2 frees the minigame resources, resets frameCounter and switches to
        // game state 17.
        switch (bonusStageState) {
            case 0: {
                if (missile == null) {
                    return;
                }
                if (isGridEmpty()) {
                    bonusStageState = 2;
                    return;
                }
                if (autoFire) {
                    bonusStageState = 1;
                    bonusTime2 = lastFrameTime2 + 10000L;
                    return;
                }
                break;
            }
            case 1: {
                if (missile == null) {
                    return;
                }
                updateCarrier();
                updateGrid();
                return;
            }
            case 2: {
                freeResources();
                frameCounter = 0;
                setGameState(17);
                break;
            }
            default:
                break;
        }
    }

    /**
     * An active carrier has three states. After the hit animation 7 ends, it leaves and drops a
     * random gift at its x. A pending hit starts animation 7. Otherwise it moves and deactivates
     * past -3584 or 48640. An inactive carrier launches once lastFrameTime2 passes bonusTime2.
     */
    private static void updateCarrier() {
        if (bonusActive) {
            if (bonusSprite.animation == 7) {
                if (bonusSprite.isDone()) {
                    bonusActive = false;
                    bonusSprite.setAnimation((byte)(5 + randomBelow(2)));
                    final int n = randomBelow(bonusIds.length);
                    addGiftSlot(bonusIds[n], bonusX, 10752, true);
                }
            }
            else if (carrierHit) {
                bonusSprite.setAnimation((byte)7);
            }
            else {
                bonusX += bonusDx;
                if ((bonusDx < 0 && bonusX < -3584) || (bonusDx > 0 && 48640 < bonusX)) {
                    bonusActive = false;
                }
            }
            // carrierHit is cleared on every active tick, so a hit registered while animation 7 is
            // already playing is ignored.
            carrierHit = false;
            return;
        }
        if (lastFrameTime2 > bonusTime2) {
            // The next launch time is set when a carrier appears. A crossing takes about 102 ticks
            // at 512 per tick over 52224, so a short random delay can already have passed when the
            // carrier leaves, and the next one then launches at once.
            bonusTime2 = lastFrameTime2 + randomBelow(10000);
            bonusActive = true;
            if ((randomBelow(2) & 0x1) == 0x0) {
                bonusX = -3584;
                bonusDx = 512;
            }
            else {
                bonusX = 48640;
                bonusDx = -512;
            }
            bonusSprite.setAnimation((byte)(5 + randomBelow(2)));
        }
    }

    private static void updateGrid() {
        boolean b = true;
        // Fewer remaining cells move faster
        int n2 = 256;
        if (gridCellCount < 10) {
            n2 = 512;
        }
        else if (gridCellCount < 20) {
            n2 = 384;
        }
        // Every cell moves by the same random step this tick; its sign depends on gridRight.
        final int n3 = gridRight ? scaleByTime(n2) : (-scaleByTime(n2));
        int i = -1;
        // The count is rebuilt during the scan and includes cells removed later in the same pass,
        // so the speed tier lags one tick behind.
        gridCellCount = 0;
        for (int j = 0; j < 5; ++j) {
            for (int k = 0; k < 6; ++k) {
                ++i;
                if (grid[j][k] != null) {
                    grid[j][k].moveInGrid(n3, gridDown);
                    // Touching players[0] by a cell whose params[1] is not negative removes that
                    // cell, marks the player with flag 32 and returns the state to 0 with
                    // autoFire cleared. That cell is not counted as alive.
                    if (grid[j][k].params[1] >= 0 && grid[j][k].collidesWith(players[0])) {
                        grid[j][k] = null;
                        players[0].setFlags(32);
                        resetState();
                        tick();
                        bonusStageState = 0;
                        autoFire = false;
                    }
                    else {
                        ++gridCellCount;
                        // A pending hit makes the cell flash and take damage only if it was not
                        // already flashing. A second pending hit while flashing just ends the
                        // flash, so back-to-back hits count once.
                        if (pendingCellHits[i]) {
                            pendingCellHits[i] = false;
                            if (!cellHitLastTick[i]) {
                                SoundManager.playSound(-2, 1);
                                cellHitLastTick[i] = true;
                                grid[j][k].hit();
                            }
                            else {
                                cellHitLastTick[i] = false;
                            }
                        }
                        else {
                            cellHitLastTick[i] = false;
                        }
                        // A cell whose params[1] went negative is destroyed and drops a random
                        // gift from lootIds half the time; a cell past y 52224 is removed with
                        // no drop.
                        if (grid[j][k].params[1] < 0) {
                            if (randomBelow(2) == 1) {
                                final int m = randomBelow(lootIds.length);
                                addGiftSlot(lootIds[m], grid[j][k].x, grid[j][k].y, true);
                            }
                            grid[j][k] = null;
                        }
                        else if (grid[j][k].y > 52224) {
                            grid[j][k] = null;
                        }
                        b = false;
                    }
                }
            }
        }
        // b stays true only when no surviving cell was seen, which ends the minigame through state
        // 2.
        if (b) {
            bonusStageState = 2;
            return;
        }
        // gridDown is cleared only after moveInGrid has used it, so a turn found in this scan
        // takes effect on the next tick's move. The scan stops at the first cell whose edge check
        // sets the flag.
        gridDown = false;
        for (int l = 0; l < 5; ++l) {
            for (int n4 = 0; n4 < 6; ++n4) {
                if (grid[l][n4] != null) {
                    grid[l][n4].checkGridEdge();
                    if (gridDown) {
                        break;
                    }
                }
            }
            if (gridDown) {
                return;
            }
        }
    }

    private static boolean isGridEmpty() {
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < 6; ++j) {
                if (grid[i][j] != null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Tests a rectangle against the carrier first, then the cells in row order. Only the first
     * thing hit is affected, and the result is true if anything was hit. The carrier box is 3584
     * square at y 8960, centred on bonusX. Each cell box is 3584 by 1536 at the cell's position.
     */
    public static boolean checkHit(final int n, final int n2, final int n3, final int n4) {
        if (bonusActive && rectsOverlap(n, n2, n3, n4, bonusX - 1792, 8960, 3584, 3584)) {
            if (bonusSprite.animation != 7) {
                bonusSprite.setAnimation((byte)7);
            }
            return true;
        }
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < 6; ++j) {
                if (grid[i][j] != null && rectsOverlap(n, n2, n3, n4, grid[i][j].x, grid[i][j].y, 3584, 1536)) {
                    grid[i][j].hit();
                    return true;
                }
            }
        }
        return false;
    }

    private static void drawGame2(final Graphics graphics) {
        // The clip is two pixels taller than in drawItems and is not restored here. The carrier's
        // shadow is drawn first so the carrier covers it.
        graphics.setClip(7, 27, 162, 163);
        if (bonusActive) {
            lightSprite.setPosition(bonusX, 10752);
            lightSprite.draw(graphics);
            bonusSprite.setPosition(bonusX, 10752);
            bonusSprite.draw(graphics);
        }
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < 6; ++j) {
                if (grid[i][j] != null) {
                    grid[i][j].draw(graphics);
                }
            }
        }
        if (actors[0] != null) {
            // The highlight is set only for this draw call and cleared straight after, so other
            // draws of the missile are unaffected.
            actors[0].highlighted = true;
            actors[0].draw(graphics);
            actors[0].highlighted = false;
        }
    }

    private static void initGame() {
        // Sprite sheets 109 and 110 are loaded from "/sb" only when sheet 109 is missing, which
        // holds on first use and after freeResources. The formation is rebuilt every time.
        if (sprites[109] == null) {
            loadResource("/sb", true);
            loadSprite(109, 8);
            loadSprite(110, 9);
            clearResource();
            bgDecor = new AnimatedSprite((byte)1, 0, 0, new int[] { 0, 0, 1 }, (short)109);
            grid = new AnimatedSprite[5][6];
            bonusSprite = new AnimatedSprite((byte)1, 0, 0, new int[] { 0, 0, 1 }, (short)109);
            lightSprite = new AnimatedSprite((byte)1, 0, 0, new int[] { 0, 0, 1 }, (short)110);
            probeCellHits = new boolean[30];
            pendingCellHits = new boolean[30];
            cellHitLastTick = new boolean[30];
        }
        resetGrid();
    }

    /**
     * Places 30 cells at x = 9856 + column * 4352 and y = 13312 + row * 3072, each given its row's
     * type from gridRowTypes; row 2, column 3 sits at (22912, 19456). The state returns to 0 and the
     * grid moves right first.
     */
    private static void resetGrid() {
        bonusStageState = 0;
        gridRight = true;
        gridDown = false;
        int n = 13312;
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < 6; ++j) {
                grid[i][j] = new AnimatedSprite((byte)13, 9856 + j * 4352, n, new int[] { gridRowTypes[i] }, (short)109);
            }
            n += 3072;
        }
        for (int k = 0; k < 30; ++k) {
            cellHitLastTick[k] = false;
        }
        bonusActive = false;
        nextSpawnTime = lastFrameTime2 + (5000 + randomBelow(5000));
        bgDecor.setAnimation((byte)(0 + randomBelow(3)));
        gridCellCount = 30;
    }

    /**
     * Drops the minigame's sheets, sprites and cell arrays so their memory can be reclaimed;
     * initGame must run again before the grid is updated or drawn, since those fields are now
     * null.
     */
    private static void freeResources() {
        sprites[109] = null;
        sprites[110] = null;
        bgDecor = null;
        probeCellHits = null;
        pendingCellHits = null;
        cellHitLastTick = null;
        bonusSprite = null;
        lightSprite = null;
        System.gc();
    }

    /**
     * Runs the map, entity, enemy and linking passes in this fixed order with the same (n, n2).
     */
    public static void updateLayout(final int n, final int n2) {
        drawMapTiles(n, n2);
        drawEntities(n, n2);
        updateEnemies(n, n2);
        markLinkedEntities(n, n2);
    }

  /*
   * Holds the shared state of a canvas game as static fields and runs level logic over it.
   * loadLevelData reads a map resource into tileFlags and the column, row and cell arrays.
   * initLevelGroups and updateSpawnGroups then keep a queue of entity groups in effectsB, each built
   * from a random map row by spawnGroup and createGroup. Other helpers weight map cells and entities
   * around a position, push enemies, move the opponents of a round and index text chunks.
   * setGameState switches screens, resetting shared timers before the setup for the new screen.
   * clearLevelData drops the group data, so loadLevelData and initLevelGroups must run again before
   * groups are used.
   */

	/**
	 * Updates the tiles within two cells of the position on the base layer and
	 * every lower layer, with a weight that drops with the distance.
	 */
	private static void drawMapTiles(int adjx, int adjy) {
		// The layer being scanned; pass 0 uses cellMap and pass k uses lowerTiles[k-1].
		short aword0[][] = null;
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
			if (!rectsOverlap(k, l, i1, j1, i.tileX
					+ i.offsetX, i.tileY
					+ i.offsetY, i.sizeX * 1792,
					i.sizeY * 1792)) {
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
			i1 = missileinstance.entityIdx;
			j1 = missileinstance.radius;
			k1 = missileinstance.x - k;
			int l = missileinstance.y - integer;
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
			GameWorld.actors2[animatedsprite.params[0]].isSelected = true;
		}

	}

	private static void loadLevelData() {
		try {
			GameWorld.mapData = null;
			GameWorld.altLayers = null;
			GameWorld.bonus = 0;
			GameWorld.actionCount = 0;
			// Values drawn at random for entities whose params[0] is 20, in createGroup.
			GameWorld.spawnTable2 = (new int[] { 4, 4, 4, 1, 2, 3, 5, 6, 6, 6,
					9, 9, 11, 12, 13, 15, 16, 22, 24, 27, 28, 29, 30, 31, 11,
					12, 15, 15, 10, 10 });
			byte abyte0[] = loadResourceChunk(82);
			GameWorld.tileFlags = abyte0;
			// Masked with 0xff so sizes up to 255 are not read as negative bytes.
			GameWorld.mapCols = GameWorld.tileFlags[0] & 0xff;
			GameWorld.mapRows = GameWorld.tileFlags[1] & 0xff;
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
			parseRecords(GameWorld.tileFlags, 0 + 4 + k);

		} catch (Exception ex) {
			// Any failure in reading or parsing leaves tileMap null, which callers can test for.
			GameWorld.tileMap = null;
		}
	}

	private static void initLevelGroups() {
		// One slot per column: spawnGroup reads a single map row into these arrays.
		GameWorld.layerTilesA = new short[GameWorld.mapCols][1];
		GameWorld.layerTilesB = new short[GameWorld.mapCols][1];
		GameWorld.groupIds = new int[GameWorld.mapCols];
		GameWorld.effectsB = new AnimatedSprite[23];
		GameWorld.groupCount = 0;
		GameWorld.bestScore = 0;
		// Offsets count down from the top: with pairBuffer[0] = 3, groups spawn at 3584, then
		// 1792, then 0.
		for (int i = GameWorld.pairBuffer[0] * 1792, j = 0; j < GameWorld.pairBuffer[0]; j++) {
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
				if (GameWorld.effectsB[i].isDone()) {
					GameWorld.combo++;
					// A finished group counts as one combo step.
					GameWorld.dirtyFlags |= 0x80;
					if (GameWorld.mode == 2
							&& GameWorld.combo > GameWorld.statTimes[5]) {
						GameWorld.statTimes[5] = GameWorld.combo;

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
			int i1 = GameWorld.pairBuffer[1];
			// Speed grows by pairBuffer[2] per pairBuffer[4] combo steps, so pairBuffer[4] must
			// not be zero.
			i1 += GameWorld.pairBuffer[2] * GameWorld.combo
					/ GameWorld.pairBuffer[4];
			if (i1 > GameWorld.pairBuffer[3]) {
				i1 = GameWorld.pairBuffer[3];
			}
			// Turns the per-second speed into this frame's step: a speed of 1400 with a frameDelta
			// of 50 gives 70.
			l = (int) (GameWorld.frameDelta * (long) i1 / 1000L);
		}
		for (int j1 = 0; j1 < GameWorld.groupCount; j1++) {
			// Every group gets the same step, and the step is 0 while autoFire is off.
			GameWorld.effectsB[j1].params[3] = l;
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
			GameWorld.layerTilesB[k][0] = -1;
			GameWorld.layerTilesA[k][0] = readTile(GameWorld.tileFlags, 4, k,
					j, GameWorld.mapCols);
		}

		short aword0[][] = GameWorld.layerTilesA;
		short aword1[][] = GameWorld.layerTilesB;
		// The negative value -(groupCount+1) is passed to layoutLayer as the tag for this layer.
		layoutLayer(aword0, aword1, -(GameWorld.groupCount + 1));

		GameWorld.groupIdCount = 0;
		short word2 = -1;
		// Only adjacent repeats are dropped, so flags 5,5,7,5 give the ids 5,7,5. Each flag is
		// reset to -1 for the next spawn.
		for (int l = 0; l < GameWorld.mapWidth; l++) {
			short word1;
			if ((word1 = GameWorld.layerTilesB[l][0]) >= 0
					&& word1 != word2) {
				word2 = word1;
				GameWorld.groupIds[GameWorld.groupIdCount++] = word1;
			}
			GameWorld.layerTilesB[l][0] = -1;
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
				mapentity.pendingHits[0] = GameWorld.spawnTable2[randomBelow(GameWorld.spawnTable2.length)];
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
		GameWorld.tileFlags = null;
		GameWorld.spawnTable2 = null;
		GameWorld.effectsB = null;
		GameWorld.groupCount = 0;
		GameWorld.layerTilesA = null;
		GameWorld.layerTilesB = null;
		GameWorld.groupIds = null;
		GameWorld.pairBuffer = null;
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
				GameWorld.actors[GameWorld.ballCount] = new Missile(22528,
						44672, computeScroll() / 3, computeScroll(), (byte) 0);
				GameWorld.actors[GameWorld.ballCount].held = true;
				GameWorld.actors[GameWorld.ballCount].owner = GameWorld.players[0];
				GameWorld.difficulty++;
				GameWorld.ballCount++;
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
				if (GameWorld.cooldownTicks <= 0 && GameWorld.ballCount > 0) {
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
						if (k - GameWorld.actors[0].x > 512) {
							GameWorld.players[2].posX += -GameWorld.steerStepTable[GameWorld.combo2];
							GameWorld.players[2].steer = -1;
						} else if (k - GameWorld.actors[0].x < -512) {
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
			if (GameWorld.ballCount > 0) {
				for (int j = 0; j < GameWorld.ballCount; j++) {
					if (GameWorld.actors[j].lifeTicks > 0) {
						continue;
					}
					for (int l = 2; l < 4; l++) {
						if (GameWorld.players[l] == null
								|| !GameWorld.actors[j].touching[l]) {
							continue;
						}
						// Hit offset scaled by 2*scale/width: at a distance of half the width with
						// a scale of 1, it gives 1.
						int i1 = (GameWorld.actors[j].x - GameWorld.players[l].posX) * 2
								* GameWorld.actors[j].speed;
						i1 /= GameWorld.players[l].width;
						if (GameWorld.actors[j]
								.bounceOff(GameWorld.players[l], i1, false)) {
							GameWorld.players[l].pendingBump = true;
							GameWorld.players[l].pushAmount = 3;
							GameWorld.players[l].bonus = -1;
						}
					}

				}

			}
		}
		if (GameWorld.ballCount > 0) {
			for (int k = 0; k < GameWorld.ballCount; k++) {
				// Actors above 6912, counting their range, are removed by moving the last actor
				// into their slot. k steps back so that moved actor is checked too.
				if (GameWorld.actors[k].y + GameWorld.actors[k].radius >= 6912) {
					continue;
				}
				GameWorld.ballCount--;
				if (GameWorld.ballCount > 0) {
					GameWorld.actors[k] = GameWorld.actors[GameWorld.ballCount];
					k--;
				}
				GameWorld.actors[GameWorld.ballCount] = null;
			}

			if (GameWorld.ballCount == 0) {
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
		GameWorld.redrawFlags = -1;
		GameWorld.screenTicks = 0;
		GameWorld.elapsed = 0L;
		// The first switch after buyPending is cleared starts both timers at 5000 and sets the
		// flag again.
		if (!GameWorld.buyPending) {
			GameWorld.screenTicks = 0x1388;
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
			SoundManager.stopAll();
			SoundManager.playSound(13, -1);
			GameWorld.choiceIndex = -1;
			break;

		case 3: // '\003'
			GameWorld.dirtyFlags = 7168;
			if (GameWorld.curTargets != null) {
				// The last two entries of curTargets are read, so the array needs at least two.
				GameWorld.rightSoftKey = GameWorld.curTargets[GameWorld.curTargets.length - 2];
				GameWorld.leftSoftKey = GameWorld.curTargets[GameWorld.curTargets.length - 1];
			}
			if (GameWorld.curTargets == GameWorld.intBuffer
					&& word0 == 26) {
				GameWorld.introShown = true;
			}
			break;

		case 1: // '\001'
		case 13: // '\r'
			SoundManager.stopAll();
			GameWorld.choiceIndex = -1;
			resetStates();
			GameWorld.elapsed = 5000L;
			GameWorld.screenTicks = 1;
			GameWorld.buyPending = false;
			GameWorld.rightSoftKey = 3;
			GameWorld.leftSoftKey = 3;
			GameWorld.delay = -1;
			// 0x3f - 0x01 is 0x3e, so bits 1 to 5 are added to dirtyFlags.
			dirtyFlags |= 0x3f - 0x01;
			break;

		case 17:// '\021'
			if (GameWorld.mode == 9) {
				GameWorld.coins = GameWorld.lives;
			}
			GameWorld.rightSoftKey = 3;
			GameWorld.leftSoftKey = 3;
			GameWorld.blinkCount = 0;
			GameWorld.blinkTimer2 = -1;
			GameWorld.bannerTop = -212;
			GameWorld.bannerBottom = 388;
			GameWorld.lives2 = 2;
			GameWorld.lastFrameTime = 0L;
			GameWorld.keyState = 0;
			SoundManager.playSound(21, 1);
			break;

		case 19:// '\023'
			GameWorld.rightSoftKey = 3;
			GameWorld.leftSoftKey = 50;
			break;
		case 20:// '\024'
		case 21:
			GameWorld.elapsed = 5000L;
			GameWorld.screenTicks = 1;
			GameWorld.rightSoftKey = 3;
			GameWorld.leftSoftKey = 50;
			GameWorld.bonusTimer = 0;
			// 9 when not paused, plus 28 in mode 9 unless collectedUnlock is set without the level
			// unlocked, otherwise plus 14. Unpaused in mode 9 with collectedUnlock off gives 37.
			if (!GameWorld.paused2) {
				GameWorld.bonusTimer += 51 - 42;
			}
			if (GameWorld.mode == 9) {
				if (GameWorld.collectedUnlock) {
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
			SoundManager.stopAll();
			GameWorld.choiceIndex = -1;
			break;

		case 25:// '\031'
			GameWorld.rightSoftKey = 3;
			GameWorld.leftSoftKey = 50;
			break;

		case 27:// '\033'
			dirtyFlags |= 0x3f - 0x01;
			GameWorld.animTicks = 0;
			break;

		case 28:// '\034'
			GameWorld.choiceIndex = -1;
			System.out.println(" GAMESTATE.SHOP:..");
			SoundManager.stopAll();
			SoundManager.playSound(14, -1);
			break;

		case 29:// '\035'
			break;

		case 6: // '\006'
			GameWorld.elapsed = 5000L;
			break;

		case 2: // '\002'
			if (!SoundManager.isPlaying(12)) {
				SoundManager.stopAll();
				SoundManager.playSound(12, 1);
			}
			break;

		case 14: // '\016'
			System.out.println("GAMESTATE.INGAME:");
			if (!SoundManager.isPlaying(GameWorld.levelMusic)) {
				SoundManager.stopAll();
				SoundManager.playSound(GameWorld.levelMusic, -1);
			}
			GameWorld.lastFrameTime2 = System.currentTimeMillis();
			GameWorld.rightSoftKey = 3;
			GameWorld.leftSoftKey = 52;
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
				GameWorld.sprites[2].setLineSpacing(2);
				Sprite.lineBreaks = GameWorld.sprites[2]
						.wrapText(rawText, 164);
			} catch (Exception ignored) {
			}
			GameWorld.creditLine = 0;
			// Rounds up to whole groups of 10: 25 gives 3, and so does 30.
			GameWorld.creditLines = Sprite.lineBreaks[0] / 10;
			GameWorld.creditLines++;
			if (Sprite.lineBreaks[0] % 10 == 0) {
				GameWorld.creditLines--;
			}
			GameWorld.leftSoftKey = 56;
			break;
		case 16: // '\020'
			GameWorld.fadeOffset = -76800;
			GameWorld.buyPending = true;
			GameWorld.rightSoftKey = 3;
			GameWorld.leftSoftKey = 50;
			break;

		}
	}

  /*
   * Runs the per-frame logic and drawing of a canvas game, and every method shares the static fields
   * below. updateTimers plays the end-of-race sequence: a banner animation, a timed burst of
   * pickups, then the result, which reaches advanceDay to unlock levels, save and choose the next
   * game state. updateGame2 runs a round: it ends the round on a key or when nothing is left,
   * removes actors and items one at a time for coins, and steers and updates the racers. initState
   * loads resources over several frames, keyed by screenTicks. moveSprite moves rows of actorTable
   * along waypoint paths, and mergeRegions and findTarget work on the cellMap grid of actors2
   * indices.
   */

/**
 * Called once per frame in the result phase; the banner animates first, then lastFrameTime
 * timestamps a 4000 ms window of pickups and racing before the result is applied.
 */
private void updateTimers()
{
	lastPressTime = 0L;
    // blinkTimer2 == -1 means the banner is running; any other value counts down a pause.
    if (blinkTimer2 == -1)
    {
        blinkCount++;
        // Both edges close on 88. For blinkCount 1, top is 88-270 = -182 and bottom is 88+570 =
        // 658; top reaches 88 at count 10 and bottom at count 20.
        bannerTop = 88 - (10 - blinkCount) * 30;
        bannerTop = bannerTop > 88 ? 88 : bannerTop;
        bannerBottom = 88 + (20 - blinkCount) * 30;
        bannerBottom = bannerBottom < 88 ? 88 : bannerBottom;
        // At counts 10 and 20 the banner pauses for 12 calls, since blinkTimer2 counts down from
        // 11 to -1, and it takes one of lives2 each time.
        if (blinkCount != 0 && blinkCount < 30 && blinkCount % 10 == 0)
        {
            blinkTimer2 = 11;
            lives2--;
        }
    }
    else
        blinkTimer2--;
    // A key is honoured only after 733 ms. The first press finishes the banner at once; a press
    // after it has finished ends the window.
    if (keyState != 0 && elapsed > 733L)
    {
        if (lives2 == 0 && blinkTimer2 == -1)
            lastFrameTime = System.currentTimeMillis() - 0x1388L;
        else
        {
            blinkCount = 30;
            bannerTop = 88;
            bannerBottom = 88;
            lives2 = 0;
            blinkTimer2 = -1;
        }
        keyState = 0;
    }
    // A value under 1000 counts as not yet started, so the window begins now.
    if (lastFrameTime < 1000L)
    {
        int c = 0;
        lastFrameTime = System.currentTimeMillis();
    }
    else
    if (System.currentTimeMillis() - lastFrameTime < 4000L)
    {
        // The one-per-call increment doubles as a frame counter for the %4 and %10 spawns below.
        lastFrameTime += 1L;
        // nextInt() can be negative, so the remainder spreads x over 22528±20735 and y over
        // 24320±20863.
        int pickupX = 22528 + random.nextInt() % 20736;
        int pickupY = 24320 + random.nextInt() % 20864;
        if (lastFrameTime % 4L == 0L)
            spawnPickup(pickupX, pickupY, stageTable[levelIndex][9], -1);
        if (lastFrameTime % 10L == 0L)
            spawnPickup(22528 + random.nextInt() % 20736, 24320 + random.nextInt() % 20864, stageTable[levelIndex][8], -2);
        // For the first second of the window, once 3000 ms have elapsed, the lead racer is driven
        // at full throttle.
        if (System.currentTimeMillis() - lastFrameTime < 1000L && players != null && players[0] != null && elapsed > 3000L)
        {
            players[0].steer = 5000;
            players[0].update();
        }
    }
    else
    {
        // the result is only handled once the player has passed the finish position
        if (players == null || players[0] == null || players[0].posX > 70656)
        {
            // Mode 10 gives 3, mode 9 gives 0 and every other mode gives 4; 3 and 4 both go
            // through advanceDay.
            if (mode == 10)
                frameCounter = 3;
            else
            if (mode != 9)
                frameCounter = 4;
            else
                frameCounter = 0;
            switch (frameCounter)
            {
            case 0: // '\0'
                accumulateStats();
                // State 21 is used for bonus play and for the last level of each group except 55;
                // for example level 13 (13%7 == 6) gives 21 and level 12 gives 20.
                if (!isBonusMode && (level == 55 || level % 7 != 6))
                    setGameState(20);
                else
                    setGameState(21);
                if (!paused2)
                    addCoins(2000 * (levelIndex + 1));
                GameWorld.saveGame();
                break;

            case 3: // '\003'
            case 4: // '\004'
                accumulateStats();
                advanceDay();
                break;
            }
            // Restarting the window keeps the result from being applied on the next call.
            lastFrameTime = System.currentTimeMillis();
        }else
        if (players != null && players[0] != null)
        {
            players[0].steer = 5000;
            players[0].update();
        }
    }
    // Effects and sparks update on every call, whatever branch ran.
    updateEffectsC();
    updateSparks();
}

    /**
     * Draws the result screen over the frozen race: the scene, then the HUD and reels, then after
     * 733 ms the result text and footer.
     */
    private static void paintResult(Graphics g)
    {
        setClipForPhase(g);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        paintFrame(g);
        drawSprites(g, false);
        g.setClip(7, 27, 162, 163);
        players[0].draw(g, false);
        paintEffectsC(g);
		drawSparks(g);
		g.setClip(0, 27, 176, 163);
        Sprite.textOffset=0;
        Sprite.textOffset=0;
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		drawHud(g);
		// The reels sit lower in bonus mode (y 114) than in normal play (y 82).
		if (isBonusMode)
			drawReels(g, 1, 0, 114, 102, false, false);
		else
			drawReels(g, 1, 0, 82, 102, false, false);

		// This is the same 733 ms threshold that updateTimers uses for keys, so text appears when
		// a key can act; returning here also skips the footer.
		if (elapsed < 733)
			return;
		try
		{
			// Text is decoded from resource chunks as UTF-8; a decoding exception is swallowed and
			// drawing stops there.
			sprites[3].drawString(new String(getChunkBytes(292), "UTF-8"), 88, 87, 3);
			if (isBonusMode)
				sprites[2].drawString(new String(getChunkBytes(345), "UTF-8"), 88, 117, 3);
			else
			{
				String s = "";
                try
                {
                int sLenth=0;
                if (mode == 9)
                {
                    // In mode 9 the number is the level's 1-based place within its group of seven;
                    // other modes show bestLevel2.
                    s = (new StringBuffer()).append(new String(getChunkBytes(99), "UTF-8")).append(" ").append(level % 7 + 1).append(" ").append(new String(getChunkBytes(669), "UTF-8")).toString();
                }
                else
                {
                    s = (new StringBuffer()).append(new String(getChunkBytes(99), "UTF-8")).append(" ").append(bestLevel2).append(" ").append(new String(getChunkBytes(669), "UTF-8")).toString();
                }}
                catch (Exception _ex)
                {
                }
				sprites[2].drawString(s, 88, 117, 3);
			}
		}
		catch (Exception _ex)
		{
		}
		drawHud(g, rightSoftKey, leftSoftKey);
	}

	/**
	 * Applies the outcome of a finished race to progress, unlocks and save data, then picks the
	 * next state. frameCounter must already be set by updateTimers.
	 */
	private static void advanceDay()
	{

		clock = coins2;
		// statTimes[16] counts completed bonus rounds.
		if (isBonusMode)
			GameWorld.statTimes[16]++;
        // collectedUnlock and collectedReward are set while tallying items in updateGame2 and are spent here once.
        if(collectedUnlock)
        {
            unlockedFlags[level]=true;
            newlyUnlocked[level % 7]=true;
            collectedUnlock=false;
        }
		if (collectedReward > 0)
		{
			completedFlags[collectedReward - 1] = true;
			collectedReward = 0;
		}
		// frameCounter 3 (mode 10) leaves for state 1 with a purchase pending, skipping level
		// progress.
		if (frameCounter == 3)
		{
			GameWorld.setGameState(1);
			buyPending = true;
		}
		else
		if (level < 56)
		{
			// For example level 9 sits in group 1 at place 2; in mode 9, if levelData[1] is 3 or
			// less it becomes 4.
			if (levelData[level / 7] <= level % 7 + 1 && mode == 9)
				levelData[level / 7] = (short)(level % 7 + 2);
			// This handles the last level of a group. Level 55 is excluded and takes the ordinary
			// path below.
			if (level % 7 == 6 && level != 55)
			{
				if (bonusLevel2 < 7)
				{
					lastLevel = level + 1;
					saveGame();
				}
				// pendingAction is the group index only when the group was not already marked 10,
				// so replaying a cleared group opens nothing new.
				if (levelData[level / 7] < 10)
					pendingAction = level / 7;
				else
					pendingAction = -1;
				levelData[level / 7] = 10;
				switch (pendingAction)
				{
				case 4: // '\004'
				case 5: // '\005'
				case 6: // '\006'
				case 0: // '\0'
				case 1: // '\001'
				case 2: // '\002'
				case 3: // '\003'
					// Opens the next group at its first level and moves to the next stage.
					levelData[pendingAction + 1] = 1;
					levelIndex++;
					break;

				case 7: // '\007'
					paused = true;
					break;
				}
				// Only groups 0 to 3 keep pendingAction for later use.
				if (pendingAction >= 4)
					pendingAction = -1;
				if (mode == 9)
				{
					setGameState(1);
					exitFlag = 1;
					if (paused)
						exitFlag = 2;
				}
			}
			else
			{
				// Outside modes 9 and 10 play restarts at level 1; otherwise it moves on one level
				// and goes to state 13 after a delay of 10.
				if (mode != 9 && mode != 10)
					level = 1;
				else
					level++;
				setGameState(13);
				delay = 10;
				// Level 55 has no group-end handling, so its group is marked complete when it is
				// reached.
				if (level == 55)
					levelData[level / 7] = 10;
			}
		}
		else
		if (level == 56)
		{
			// paused is set just before the test, so mode 9 here always ends with exitFlag 2.
			paused = true;
			if (mode == 9)
			{
				setGameState(1);
				exitFlag = 1;
				if (paused)
					exitFlag = 2;
			}
		}
		else
		{
			GameWorld.setGameState(1);
			exitFlag = 1;
		}
		// Saves even when a branch above has already saved, so the final state is always stored.
		saveGame();
	}

    /**
     * Runs one frame of a round. The end test comes first, then at most one actor and one item are
     * removed, then steering, racer updates and the effect systems.
     */
    private void updateGame2()
    {
        // The round ends on any key in mask 0x80810 or when no actors, decor or items remain; what
        // is left is paid out before state 17.
        if ((keyState & 0x80810) != 0 || ballCount == 0 && decorCount == 0 && itemCount == 0)
        {
            if (ballCount != 0)
                addCoins(1000 * ballCount);
            for (int i = 0; i < itemCount; i++)
            {
                // An item with data[0] 51 sets collectedUnlock; higher values set collectedReward to the amount
                // above 51, so 53 gives 2. Both pay 1500, and others pay 300.
                if (items[i].params[0] == 0x33)
                {
                    collectedUnlock = true;
                    addCoins(1500L);
                } else
                if (items[i].params[0] > 51)
                {
                    collectedReward = items[i].params[0] - 51;
                    addCoins(1500L);
                } else
                {
                    addCoins(300L);
                }
            }

            frameCounter = 0;
            GameWorld.setGameState(17);
        }
        // Scans from the top and removes only the first live actor, and only on frames where
        // screenTicks%3 is 0 and screenTicks exceeds 1, so actors go one at a time.
        for (int idx = ballCount - 1; idx >= 0; idx--)
        {
            if (actors[idx] != null && screenTicks % 3 == 0 && screenTicks > 1)
            {
                actors[idx] = null;
                ballCount--;
                addCoins(1000L);
                break;
            }
        }

        int j = itemCount - 1;
        do {
            if (j < 0) {
                break;
            }
            // Items are collected on frames where screenTicks%3 is 2, offset from actor removal.
            if (items[j] != null && items[j].params[8] == 0 && screenTicks % 3 == 2)
            {
                if (items[j].params[0] == 0x33) {
                    collectedUnlock = true;
                    addCoins(1500L);
                } else if (items[j].params[0] > 51) {
                    // Unlike the end tally above, this branch sets collectedReward without adding coins.
                    collectedReward = items[j].params[0] - 51;
                } else {
                    addCoins(300L);
                }
                actionsLeft--;
                deadCount++;
                itemCount--;
                items[j] = null;
                break;
            }
            j--;
        } while (true);
        for (int index = 0; index < ballCount; index++)
        {
            if (actors[index].held) {
                actors[index].launch();
            }
        }

        // Flag 0x20 on the lead racer blocks steering. Keys in 0x404 take precedence over 0x1008,
        // and both racers steer together.
        if ((players[0].flags & 0x20) == 0)
        {
            if ((heldKeys & 0x404) != 0)
            {
                for (int index = 0; index < 2; index++) {
                    if (players[index] != null) {
                        players[index].steer(false);
                    }
                }
            } else if ((heldKeys & 0x1008) != 0)
            {
                for (int index = 0; index < 2; index++) {
                    if (players[index] != null) {
                        players[index].steer(true);
                    }
                }
            }
        }
        for (int index = 0; index < 2; index++)
        {
            if (players[index] != null) {
                players[index].update();
            }
        }

        // Intensity fades over 20 ticks; for 100 at screenTicks 5 it becomes 100*15/20 = 75, and it
        // is forced to 0 at 20.
        if (screenTicks <= 20)
        {
            for (int index = 0; index < ballCount; index++)
            {
                actors[index].intensity = actors[index].intensity * (20 - screenTicks) / 20;
                if (screenTicks >= 20) {
                    actors[index].intensity = 0;
                }
                actors[index].step();
            }

        }
		updateEffects();
		updateEffectsC();
		updateSparks();
		updateMessages();
		updateShots();
		updateEnemies();
		updateItems();
	}

    private void paintScreen(Graphics graphics)
    {
        renderFrame(graphics);
    }

    /**
     * Loads the game in steps, one per screenTicks value (1, 4, 5, 6, 7), so each frame does only
     * part of the work; other values only reach the timer check below.
     */
    private void initState() {
        switch (screenTicks) {
            case 1:
                sprites = new Sprite[114];
                loadResource("/d1", true);
                loadSprite(1, 1);
                clearLoadFlag();
                SoundManager.allocate(26);
                // The version comes from the MIDlet-Version application property.
                version = GloftBBD2.instance.getAppProperty("MIDlet-Version");
                Platform.init(GloftBBD2.instance);
                // Unless the intro was skipped, each intBuffer entry equal to 35 gets bit 0x20000
                // set.
                if (!Platform.nativeKeys) {
                    for (int i = 0; i < intBuffer.length; i++) {
                        if (intBuffer[i] == 35) {
                            intBuffer[i] = intBuffer[i] | 0x20000;
                        }
                    }
                }
                break;

            case 4: // '\004'
                loadSprite(2, 2);
                loadSprite(3, 3);
                break;

            case 5: // '\005'
                loadSprite(4, 4);
                loadSprite(5, 5);
                Sprite.charMap = loadResourceChunk(15);
                loadSprite(6, 6);
                break;

            case 6: // '\006'
                loadSprite(7, 7);
                loadTables();
                clearResource();
                loadLevel2(9);
                currentEntity = new AnimatedSprite((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 5);
                enemyAnim = new AnimatedSprite((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 5);
                break;

            case 7: // '\007'
                unlockedFlags = new boolean[100];
                for (int i = 0; i < unlockedFlags.length; i++) {
                    unlockedFlags[i] = false;
                }
                completedFlags = new boolean[40];
                for (int i = 0; i < completedFlags.length; i++) {
                    completedFlags[i] = false;
                }
                coins = 3;
                initMessages();
                itemCounts = new byte[18];
                resetStats();
                // The saved game is loaded over the defaults set above, then written straight
                // back.
                loadGame();
                saveGame();
                loadResource("/s", true);
                loadChunk(0, loadResourceChunk(0), loadResourceChunk(1));
                clearResource();
                loadStartTime = System.currentTimeMillis();
                loadState = 5;
                break;
            default:
                break;
        }
        long l;
        // loadState 5 is set only in step 7; from then on the loading screen stays for 3000 ms
        // before the credits route starts with sound off.
        if (loadState == 5 && (l = System.currentTimeMillis()) - loadStartTime > 3000L) {
            setGameState(3);
            setActiveRoute(creditsScreen, 2);
            SoundManager.musicEnabled = false;
            SoundManager.soundEnabled = false;
            // Releases the loading sprite, so paintLoading must not run after this.
            sprites[1] = null;
        }
    }

    /**
     * Needs sprites[1], which step 1 of initState loads and the end of loading clears.
     */
    private static void paintLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        sprites[1].drawFrame(g, 8, 88, 102, 0);
    }

    /**
     * Moves row i one frame along its waypoint path, using frameDelta in milliseconds. Each path
     * state picks a segment, and b is the index of its target waypoint.
     */
    private static void moveSprite(int i)
    {
        int dx = 0;
        int dy = 0;
        int b = 1;
        // States 0 to 2 run forward to waypoints 1 to 3. State 3 returns to waypoint 0 when [11]
        // is 1, or else heads back to waypoint 2; states 10 and 11 finish the return trip to
        // waypoints 1 and 0.
        switch (actorTable[i][12]) {
            case 0:
                dx = actorTable[i][5] - actorTable[i][3] << 8;
                dy = actorTable[i][6] - actorTable[i][4] << 8;
                b = 1;
                break;
            case 1:
                dx = actorTable[i][7] - actorTable[i][5] << 8;
                dy = actorTable[i][8] - actorTable[i][6] << 8;
                b = 2;
                break;
            case 2:
                dx = actorTable[i][9] - actorTable[i][7] << 8;
                dy = actorTable[i][10] - actorTable[i][8] << 8;
                b = 3;
                break;
            case 3:
                if (actorTable[i][11] == 1) {
                    dx = actorTable[i][3] - actorTable[i][9] << 8;
                    dy = actorTable[i][4] - actorTable[i][10] << 8;
                    b = 0;
                } else {
                    dx = actorTable[i][7] - actorTable[i][9] << 8;
                    dy = actorTable[i][8] - actorTable[i][10] << 8;
                    b = 2;
                }
                break;
            case 10:
                dx = actorTable[i][5] - actorTable[i][7] << 8;
                dy = actorTable[i][6] - actorTable[i][8] << 8;
                b = 1;
                break;
            case 11:
                dx = actorTable[i][3] - actorTable[i][5] << 8;
                dy = actorTable[i][4] - actorTable[i][6] << 8;
                b = 0;
                break;
            default:

        }
        // waypoint reached: snap to it and advance to the next path segment
        if (dx == 0 && dy == 0 || ((actorTable[i][13] >> 8) - actorTable[i][3 + 2 * b] < 0 ? -((actorTable[i][13] >> 8) - actorTable[i][3 + 2 * b]) : (actorTable[i][13] >> 8) - actorTable[i][3 + 2 * b]) < 2 && ((actorTable[i][14] >> 8) - actorTable[i][4 + 2 * b] < 0 ? -((actorTable[i][14] >> 8) - actorTable[i][4 + 2 * b]) : (actorTable[i][14] >> 8) - actorTable[i][4 + 2 * b]) < 2) {
            // The position snaps exactly onto the waypoint, and the method returns so nothing
            // moves this frame. An unknown state has a zero vector, so it snaps to waypoint 1 and
            // advances.
            actorTable[i][12]++;
            actorTable[i][13] = actorTable[i][3 + 2 * b] << 8;
            actorTable[i][14] = actorTable[i][4 + 2 * b] << 8;
            // After state 3 a looping row restarts at 0, and any other row goes through 10 and 11.
            // Reaching 12 wraps back to 0, which gives a back-and-forth path.
            if (actorTable[i][12] == 4) {
                if (actorTable[i][11] == 1) {
                    actorTable[i][12] = 0;
                } else {
                    actorTable[i][12] = 10;
                }
            } else if (actorTable[i][12] == 12) {
                actorTable[i][12] = 0;
            }
            return;
        }
        int n;
        // The longer axis is stepped, and the shorter one follows it by slope. A zero vector has
        // already returned, so dx>>8 or dy>>8 is never 0 here.
        if ((n = (dx < 0 ? -dx : dx) >= (dy < 0 ? -dy : dy) ? 1 : 0) != 0) {
            int slope = dy / (dx >> 8), from = actorTable[i][13];
            if (dx < 0) {
                // The step is speed*frameDelta/1000 units in 8.8; speed 40 over 50 ms gives 512,
                // which is 2 whole units.
                actorTable[i][13] = (int) (actorTable[i][13] - (actorTable[i][2] * frameDelta << 8) / 1000L);
            } else {
                actorTable[i][13] = (int) (actorTable[i][13] + (actorTable[i][2] * frameDelta << 8) / 1000L);
            }
            actorTable[i][14] += slope * (actorTable[i][13] - from) >> 8;
        } else {
            int slope = dx / (dy >> 8), from = actorTable[i][14];
            if (dy < 0) {
                actorTable[i][14] = (int) (actorTable[i][14] - (actorTable[i][2] * frameDelta << 8) / 1000L);
            } else {
                actorTable[i][14] = (int) (actorTable[i][14] + (actorTable[i][2] * frameDelta << 8) / 1000L);
            }
            actorTable[i][13] += slope * (actorTable[i][14] - from) >> 8;
        }
    }

    /**
     * Replaces two map entities with one entity that covers both. It is stored in the lower index,
     * and its cells in cellMap are rewritten; the higher slot is left null.
     */
    public static int mergeRegions(int one, int two) {
        int offsetX = 0;
        int offsetY = 0;
        int lowId, highId;
        // two is taken as the origin only when it lies at or above-left of one on both axes;
        // otherwise one is.
        if (actors2[one].tileX >= actors2[two].tileX && actors2[one].tileY >= actors2[two].tileY ){
            lowId = two;
            highId = one;
        } else {
            lowId = one;
            highId = two;
        }

        int x = actors2[lowId].tileX;
        int y = actors2[lowId].tileY;
        // The size runs from the origin to the far edge of the other entity. Origin (2,3) and a
        // 1x1 at (4,3) give 3x1.
        int sizeX = actors2[highId].tileX - actors2[lowId].tileX + actors2[highId].sizeX;
        int sizeY = actors2[highId].tileY - actors2[lowId].tileY + actors2[highId].sizeY;
        int hp = actors2[lowId].kind;
        int imgId = -1;
        // A footprint 2+ in both axes uses type 1, wide-only uses 3 and tall-only uses 2; 1x1
        // keeps -1.
        if (sizeX > 1 && sizeY > 1) {
            imgId = findUnitType(hp / 2, 1);
        } else if (sizeX > 1) {
            imgId = findUnitType(hp / 2, 3);
        } else if (sizeY > 1) {
            imgId = findUnitType(hp / 2, 2);
        }
        int pending = 0;
        // A pending hit count carries over, with the origin's taking precedence.
        if (actors2[lowId].pendingHits[0] > 0) {
            pending = actors2[lowId].pendingHits[0];
        } else if (actors2[highId].pendingHits[0] > 0) {
            pending = actors2[highId].pendingHits[0];
        }
        actors2[lowId] = null;
        actors2[highId] = null;
        actors2[lowId] = new MapEntity(x, y, sizeX, sizeY, imgId);
        actors2[lowId].markerId = lowId;
        actors2[lowId].pendingHits[0] = pending;
        if (mode == 9 || mode == 10) {
            actors2[lowId].hasBonus = true;
        }
        // Every cell of the merged rectangle now points at lowId.
        for (int cx = x; cx < x + sizeX; cx++) {
            for (int cy = y; cy < y + sizeY; cy++) {
                cellMap[cx][cy] = (short) lowId;
            }
        }
        return lowId;
    }

    /**
     * Finds a target in row b of cellMap for an 8.8 x position i. On success it stores the result
     * in AnimatedSprite.targetIndex and targetId and returns true.
     */
    public static boolean findTarget(int i, int b) {
        int range = 25;
        // Gears 1 to 5 give ranges 15 to 35 in steps of 5; any other gear gives 25.
        switch (players[0].gear) {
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
        // column under the position and the first and last columns within range
        int ell = (i - 1792 >> 8) / 7;
        // Positions are offset by 7 units (1792 = 7<<8) and columns are 7 units wide. At 70 units
        // with range 25, ell is 10, ell1 is 45/7 = 6 raised to 7 (remainder 3), and ell2 is 95/7 =
        // 13.
        int ell1 = ((i - 1792 >> 8) - range) / 7;
        if (((i - 1792 >> 8) - range) % 7 > 2) {
            ell1++;
        }
        int ell2 = ((i - 1792 >> 8) + range) / 7;
        if (((i - 1792 >> 8) + range) % 7 > 7) {
            ell2++;
        }
        // Integer division of a negative distance truncates toward zero, and the clamp then keeps
        // the scan on the grid.
        if (ell1 < 0) {
            ell1 = 0;
        }
        boolean flag = false;
        int inRange = 0;
        int facing = 0;
        if (ell >= cellMap.length) {
            return false;
        }
        short monId = -1;
        int track = -1;
        // The entity under the position is tried first; side 0 is chosen when i is nearer that
        // entity's left edge.
        if (cellMap[ell][b] >= 0 && cellMap[ell][b] != -1) {
            int cholder = actors2[cellMap[ell][b]].tileX * 7 >> 8;
            int collider = (actors2[cellMap[ell][b]].tileX + actors2[cellMap[ell][b]].sizeX) * 7 >> 8;
            int side = 1;
            if (i - cholder < collider - i) {
                side = 0;
            }
            track = findNeighbour(cellMap[ell][b], ell1, ell2, side);
            monId = cellMap[ell][b];
        }
        // Otherwise the scan takes entities lying wholly inside [ell1, ell2), giving side 0 to
        // those right of the position and side 1 to those left of it. The column under the
        // position is skipped, as it was already tried.
        if (track == -1) {
            if (ell2 > cellMap.length) {
                ell2 = cellMap.length;
            }
            for (int j = ell1; j < ell2; j++) {
                if (cellMap[j][b] >= 0 && actors2[cellMap[j][b]].tileX >= ell1 && actors2[cellMap[j][b]].tileX + actors2[cellMap[j][b]].sizeX - 1 < ell2) {
                    if (j > ell) {
                        track = findNeighbour(cellMap[j][b], ell1, ell2, 0);
                    } else if (j < ell) {
                        track = findNeighbour(cellMap[j][b], ell1, ell2, 1);
                    }
                    if (track >= 0) {
                        monId = cellMap[j][b];
                        flag = true;
                    }
                }
                // Stops at the first entity that yields a target.
                if (flag) {
                    break;
                }
            }
        }
        if (track >= 0 && monId >= 0) {
            AnimatedSprite.targetIndex = track;
            AnimatedSprite.targetId = monId;
            return true;
        }
        return false;
    }

  /*
   * Holds all world state in static fields that the update pass writes and the paint pass reads.
   * updateGame3 runs once per frame. It reads input bit masks and counts elapsedMillis down against
   * real time. It serves, launches and steps missiles attached to players[0] and advances players,
   * effects and bricks. It then hands off to a per-mode routine (updatePlayer, updateSpawnGroups or
   * updateBattle) and checks for loss or level end. renderFrame draws the HUD, the clipped play area
   * and the overlays in layer order. The actors and effects arrays are kept packed up to their
   * counts by swap-with-last removal, so any loop that removes an entry must re-check the slot it
   * just refilled.
   */

   // Returns the index of an adjacent brick of the same kind and size lying within [minX, maxX], or -1.
   private static int findNeighbour(int index, int minX, int maxX, int direction) {
      int result = 0;
      if(index < 0) {
         return -1;
      } else if(actors2[index].params[0] != 7 && actors2[index].params[0] != 6 && actors2[index].params[0] != 8 && actors2[index].params[0] != 9 && actors2[index].params[0] != 11) {
         // Only kinds 0, 2, 4 and 6 can match, and a neighbour must share the start brick's kind.
         if(actors2[index].kind != 0 && actors2[index].kind != 2 && actors2[index].kind != 4 && actors2[index].kind != 6) {
            return -1;
         } else {
            int tileX = actors2[index].tileX;
            int tileY = actors2[index].tileY;
            int sizeX = actors2[index].sizeX;
            int sizeY = actors2[index].sizeY;
            int scanA = 0;
            int scanB = 0;
            int scanC = 0;
            short neighbour;
            // The search order depends on direction: 0 tries left, then right, then above; 1 tries
            // right, then left, then above; 2 tries only above. The first match wins.
            if(direction == 0 && tileX > 0 && cellMap[tileX - 1][tileY] >= 0) {
               neighbour = cellMap[tileX - 1][tileY];
               // A left neighbour must share the same top row and height, and its left edge must
               // not lie before minX. Example: start at tileX 4, tileY 2 with a brick at cell
               // [3][2] whose tileX is 3 and tileY is 2; with minX 3 it matches, with minX 4 it
               // does not.
               if(tileY == actors2[neighbour].tileY && sizeY == actors2[neighbour].sizeY && actors2[index].kind == actors2[neighbour].kind && minX <= actors2[neighbour].tileX && actors2[neighbour].params[0] != 7 && actors2[neighbour].params[0] != 6 && actors2[neighbour].params[0] != 8 && actors2[neighbour].params[0] != 9 && actors2[neighbour].params[0] != 11) {
                  return neighbour;
               }
            }

            // The right neighbour is found at the cell just past this brick's width; the bounds
            // test keeps tileX + sizeX inside cellMap.
            if(direction != 2 && tileX + sizeX < cellMap.length && cellMap[tileX + sizeX][tileY] >= 0) {
               neighbour = cellMap[tileX + sizeX][tileY];
               // A right neighbour must end at or before maxX, so a brick at tileX 6 with sizeX 2
               // needs maxX of at least 8.
               if(tileY == actors2[neighbour].tileY && sizeY == actors2[neighbour].sizeY && actors2[index].kind == actors2[neighbour].kind && maxX >= actors2[neighbour].tileX + actors2[neighbour].sizeX && actors2[neighbour].params[0] != 7 && actors2[neighbour].params[0] != 6 && actors2[neighbour].params[0] != 8 && actors2[neighbour].params[0] != 9 && actors2[neighbour].params[0] != 11) {
                  return neighbour;
               }
            }

            if(direction == 1 && tileX > 0 && cellMap[tileX - 1][tileY] >= 0) {
               neighbour = cellMap[tileX - 1][tileY];
               if(tileY == actors2[neighbour].tileY && sizeY == actors2[neighbour].sizeY && actors2[index].kind == actors2[neighbour].kind && minX <= actors2[neighbour].tileX && actors2[neighbour].params[0] != 7 && actors2[neighbour].params[0] != 6 && actors2[neighbour].params[0] != 8 && actors2[neighbour].params[0] != 9 && actors2[neighbour].params[0] != 11) {
                  return neighbour;
               }
            }

            // The cell above must belong to a brick with the same left edge and width, and that
            // brick must lie fully inside [minX, maxX].
            if(tileY > 0 && cellMap[tileX][tileY - 1] >= 0) {
               neighbour = cellMap[tileX][tileY - 1];
               if(tileX == actors2[neighbour].tileX && sizeX == actors2[neighbour].sizeX && actors2[index].kind == actors2[neighbour].kind && minX <= actors2[neighbour].tileX && maxX >= actors2[neighbour].tileX + actors2[neighbour].sizeX && actors2[neighbour].params[0] != 7 && actors2[neighbour].params[0] != 6 && actors2[neighbour].params[0] != 8 && actors2[neighbour].params[0] != 9 && actors2[neighbour].params[0] != 11) {
                  return neighbour;
               }
            }

            return -1;
         }
      } else {
         return -1;
      }
   }

   private static void updateLevelCounts() {
      // In bonus mode and mode 2, activeCount is pinned at 5, which keeps it above the idle-timer
      // threshold of 3 in updateGame3.
      if(!isBonusMode && mode != 2) {
         activeCount = 0;

         for(int i = 0; i < actorCount2; ++i) {
            // Only bricks flagged attackable count toward the remaining total; null slots are
            // freed bricks.
            if(actors2[i] != null && actors2[i].attackable) {
               ++activeCount;
            }
         }

         // The level counts as cleared only when no attackable brick is left, no bonusCode is
         // pending and mode is not 5.
         if(activeCount == 0 && bonusCode < 0 && mode != 5) {
            int found = 0;

            for(int i = 0; i < itemCount; ++i) {
               // An item whose data[0] is 51 or more is still in play and holds back the
               // transition to state 18.
               if(items[i] != null && items[i].params[0] >= 51) {
                  found = 1;
               }
            }

            if(found == 0) {
               setGameState(18);
            }
         }
      } else {
         activeCount = 5;
      }

   }

   private void updateGame3() {
      // While a bonus layer is loading, no timers, input or actors advance for the frame.
      if(bonusCode >= 0) {
         loadLayerStep(bonusCode);
      } else {
         if(menuAnim >= 0) {
            --menuAnim;
         }

         if(coinGainTimer > 0) {
            --coinGainTimer;
         }

         if((keyState & 1048576) != 0 && mode != 8) {
            d();
         }

         if(cheatActive && (keyState & 65536) != 0) {
            if(facing < 10) {
               facing = 10;
            } else {
               facing = 0;
            }
         }

         if((players[0].flags & 8192) != 0 && shotsFired >= shotLimit && bulletCount == 0) {
            d();
         }

         // && binds before ||, so handleLevelEnd is called only when the keyState bit is set or
         // menuAnim is exactly 0. If it reports a completed level and switches to state 24, the
         // rest of the frame is skipped.
         if((keyState & 524288) == 0 && menuAnim != 0 || !handleLevelEnd()) {
            // A true result ends the frame early, so no input, timers or actors advance while it
            // holds.
            if(popMessage()) {
               return;
            }

            if(cheatActive) {
               if((keyState & 262144) != 0) {
                  setGameState(17);
               }

               if((keyState & 512) != 0 && lives < 99) {
                  ++lives;
               } else if((keyState & 32768) != 0) {
                  addCoins(1000000L);
               } else if((keyState & 65536) != 0 && autoFire) {
                  activeCount2 = 0;
               }
            }

            // This test runs before the subtraction below, so a countdown that goes negative is
            // handled on the following frame. In mode 3 it also ends the run by raising flag 32
            // and setting menuPhase 3.
            if(elapsedMillis < 0L) {
               if(mode == 3 && (players[0].flags & 32) == 0) {
                  players[0].setFlags(32);
                  resetState();
                  menuPhase = 3;
               }

               paused2 = true;
               elapsedMillis = 0L;
            }

            if(!autoFire) {
               // Setting lastFrameTime2 at the moment play starts makes the first measured delta
               // start from this press rather than from an older time.
               if(!introDone && (keyState & 2064) != 0) {
                  active = false;
                  autoFire = true;
                  lastFrameTime2 = System.currentTimeMillis();
               }
            } else {
               long now;
               // The real time since the previous frame is taken from the countdown and added to
               // livesDelta and elapsedMsDelta. Example: lastFrameTime2 1000, now 1040 gives
               // elapsedTime2 40, and elapsedMillis 5000 becomes 4960.
               elapsedTime2 = (int)((now = System.currentTimeMillis()) - lastFrameTime2);
               elapsedMillis -= elapsedTime2;
               // Only an upper cap is applied here; values below zero are clamped on the next
               // frame.
               if(elapsedMillis > 599000L) {
                  elapsedMillis = 599000L;
               }

               livesDelta += elapsedTime2;
               elapsedMsDelta += elapsedTime2;
               lastFrameTime2 = now;
            }

            if(bonusLevel2 != 1) {
               // After 129 counted frames, every free missile gains 64 speed and the counter
               // restarts, so missiles speed up steadily unless bonusLevel2 is 1.
               ++frameCounter2;
               if(frameCounter2 > 128) {
                  if(players[0] != null) {
                     for(int i = 0; i < ballCount; ++i) {
                        if(!actors[i].held) {
                           actors[i].speed += 64;
                        }
                     }
                  }

                  frameCounter2 = 0;
               }
            }

            // bestScore keeps the running maximum of baseSpeed.
            if(baseSpeed > bestScore) {
               bestScore = baseSpeed;
            }

            for(int i = 0; i < ballCount; ++i) {
               if(actors[i] != null && !actors[i].held) {
                  // Free missiles get their target speed from computeScroll every frame; attached
                  // ones keep theirs until launched.
                  actors[i].targetSpeed = computeScroll();
               }
            }

            updateHud();
            // Flag 32 on players[0] marks the between-lives state. While it is clear, input drives
            // the players; while it is set, the else branch below counts gameState up to the
            // serve.
            if((players[0].flags & 32) == 0) {
               if(mode != 0) {
                  if((heldKeys & 1028) != 0) {
                     for(int i = 0; i < 2; ++i) {
                        if(players[i] != null) {
                           players[i].steer(false);
                        }
                     }
                  } else if((heldKeys & 4104) != 0) {
                     for(int i = 0; i < 2; ++i) {
                        if(players[i] != null) {
                           players[i].steer(true);
                        }
                     }
                  }
               }

               // These shots need the button state at 3 and more than 300 ms since lastClickTime.
               if((players[0].flags & 4) != 0 && buttonState2 == 3 && System.currentTimeMillis() - lastClickTime > 300L) {
                  spawnHit(0);
                  spawnShot(0, 3840);
                  if(buttonState2 >= 2) {
                     spawnShot(0, 1);
                     spawnShot(0, 3840);
                  }
               }

               if((players[0].flags & 128) != 0 && buttonState3 == 3 && System.currentTimeMillis() - lastClickTime > 300L) {
                  spawnShot(1, 0);
               }

               if((players[0].flags & 8192) != 0 && buttonState1 == 3) {
                  spawnShot(2, 0);
               }

               if(autoFire && (keyState & 2064) != 0) {
                  // elapsedTime records only the first press, since later frames see it non-zero.
                  if(elapsedTime == 0L) {
                     elapsedTime = System.currentTimeMillis();
                  }

                  int held = 0;

                  // A press launches every attached missile. Only when none is attached does it go
                  // to players[0].updateEffects instead.
                  for(int i = 0; i < ballCount; ++i) {
                     if(actors[i].held) {
                        held = 1;
                        actors[i].launch();
                     }
                  }

                  if(held == 0) {
                     players[0].updateEffects();
                  }
               }

               if(autoFire && (heldKeys & 2064) != 0) {
                  players[0].playCueIfReady();
               }

               if(autoFire && (releasedKeys & 2064) != 0) {
                  players[0].advanceState();
               }
            } else {
               redrawFlags |= 80;
               highScores2[0] = 0;
               lastPressTime = 0L;
               // gameState advances one step per frame here; the serve or the switch to state 3
               // happens when it reaches 9.
               ++gameState;
               if(gameState == 9) {
                  if(menuPhase == 3) {
                     SoundManager.playSound(24, 1);
                     setGameState(3);
                     // clock saves coins2 before spendCoins lowers it.
                     clock = coins2;
                     setActiveRoute(bonusTable, 1);
                     bonusTime = 0L;
                     if((!isBonusMode || lives == 0) && mode == 9) {
                        // Example: levelIndex 2 gives 25000 + 50000 = 75000, which is cut to
                        // coins2 when that is smaller, e.g. 50000.
                        bonusTime = 25000 + 25000 * levelIndex;
                        if(bonusTime > coins2) {
                           bonusTime = coins2;
                        }
                     }

                     spendCoins(bonusTime);
                  } else {
                     // The new missile is created attached to players[0] and snapped to it, then
                     // ballCount is raised to include it.
                     actors[ballCount] = new Missile(22528, 43776, computeScroll() / 3, computeScroll(), (byte)0);
                     actors[ballCount].held = true;
                     actors[ballCount].owner = players[0];
                     actors[ballCount].snapToOwner();
                     ++difficulty;
                     ++ballCount;
                     players[0].flags = 1;

                     for(int i = 0; i < 2; ++i) {
                        if(players[i] != null) {
                           players[i].posX = 22528;
                        }
                     }
                  }

                  // This runs on both branches at gameState 9, so players[0] is repositioned
                  // whether the run ends or a new missile is served.
                  players[0].posX = 22528;
                  players[0].gear = 3;
               }
            }

            // Attached missiles follow their owner after the players have taken input, and before
            // the players' own update below.
            for(int i = 0; i < ballCount; ++i) {
               if(actors[i].held) {
                  actors[i].follow(i);
                  actors[i].step(i);
               }
            }

            for(int i = 0; i < 2; ++i) {
               if(players[i] != null) {
                  players[i].update();
               }
            }

            updateEffectsC();
            updateSparks();
            if(mode == 8 && players[0] != null && (players[0].flags & 32) == 0) {
               int held = 0;

               for(int i = 0; i < ballCount; ++i) {
                  if(actors[i].held) {
                     held = 1;
                  }
               }

               // In mode 8, a new slot item is added on every frame with no attached missile and
               // slot 0 empty; cases 0 and 2 both add item 20.
               if(highScores2[0] == 0 && held == 0) {
                  int roll;
                  switch(roll = randomBelow(6)) {
                  case 0:
                     addSlotItem(20);
                     break;
                  case 1:
                     addSlotItem(11);
                     break;
                  case 2:
                     addSlotItem(20);
                     break;
                  case 3:
                     addSlotItem(9);
                     break;
                  case 4:
                     addSlotItem(13);
                     break;
                  case 5:
                     addSlotItem(15);
                     break;
                  default:
                     break;
                  }
               }
            }

            if(slotDone && !levelStarted) {
               applySlotEffect();
            }

            updateSlotTimer();
            if(mode == 8) {
               rightSoftKey = 3;
            }

            if(!introDone && autoFire) {
               updateShots();
               updateGifts();
               if(effectsB != null) {
                  for(int i = 0; i < effectsB.length; ++i) {
                     if(effectsB[i] != null) {
                        effectsB[i].update();
                     }
                  }
               }

               if(actorTable != null) {
                  for(int i = 0; i < actorTable.length; ++i) {
                     moveSprite(i);
                  }
               }

               updateEnemies();
               updateItems();
               updateEffects();
            }

            // Runs once, because musicOn is cleared. The second panel's top and height follow
            // actors[0].altitude >> 8, e.g. altitude 2560 gives y 168 and height 18.
            if(!introDone && !dirty && musicOn && actors[0] != null) {
               musicOn = false;
               queueMessage(7, 7, 162, 122, 0, null);
               queueMessage(7, 178 - (actors[0].altitude >> 8), 162, 8 + (actors[0].altitude >> 8), 1, null);
            }

            if(gameState == 3) {
               // Finished effects free their brick slot. The last effect is moved into the gap and
               // i is stepped back so the moved one is checked too.
               for(int i = 0; i < effectCount; ++i) {
                  if(effects[i].isDone()) {
                     actors2[effects[i].params[0]] = null;
                     effects[i] = null;
                     --effectCount;
                     if(i < effectCount) {
                        effects[i] = effects[effectCount];
                        effects[effectCount] = null;
                        --i;
                     }
                  }
               }
            }

            if(facing == 4) {
               // With facing at 4, direction2 counts 101 frames before facing drops to 3.
               ++direction2;
               if(direction2 > 100) {
                  direction2 = 0;
                  --facing;
               }
            }

            checkGameOver();
            updateLevelCounts();
            // Recounted here because the updates above may have launched, attached or removed
            // missiles.
            int held = 0;

            for(int i = 0; i < ballCount; ++i) {
               if(actors[i].held) {
                  held = 1;
               }
            }

            if(hasPendingAction && highScores2[0] == 0 && highScores2[1] > 0 && held == 0) {
               d();
            }

            // Arms the idle timer once few bricks remain, no mapData is loaded and mode is not 5.
            if(activeCount <= 3 && idleTimer < 0 && mapData == null && mode != 5) {
               idleTimer = 0;
            }

            if(idleTimer >= 0 && held == 0 && highScores2[0] == 0 && highScores2[1] == 0 && activeCount > 0) {
               ++idleTimer;
               if(idleTimer >= 300) {
                  activeCount = 2;
                  addGiftSlot(13, 20608, 15872, true);
                  idleTimer = -1;
               }
            }

            if(isBonusMode) {
               updateScreen();
            }

            if(mode == 5) {
               updatePlayer();
            } else if(mode == 2) {
               updateSpawnGroups();
            } else if(mode == 0) {
               updateBattle();
            }

            if(!introDone) {
               // Bricks are only updated once the intro is over.
               for(int i = 0; i < actorCount2; ++i) {
                  if(actors2[i] != null) {
                     actors2[i].update();
                  }
               }
            }

            if(effectsB != null) {
               for(int i = 0; i < effectsB.length; ++i) {
                  // An entry in effectsB animates only while its data[15] is non-zero.
                  if(effectsB[i] != null && effectsB[i].params[15] != 0) {
                     effectsB[i].animate();
                  }
               }
            }

            updateMessages();
         }
      }
   }

   private static void updateBattle() {
      // Battle logic needs players[2]; without it nothing in this routine runs.
      if(players[2] != null) {
         if((heldKeys & 2097280) != 0) {
            players[2].steer(false);
         } else if((heldKeys & 4194816) != 0) {
            players[2].steer(true);
         }

         if((heldKeys & 131072) != 0) {
            players[0].steer(false);
         } else if((heldKeys & 262144) != 0) {
            players[0].steer(true);
         }

         players[2].update();
         if(ballCount > 0) {
            for(int i = 0; i < ballCount; ++i) {
               // Only missiles with negative velocityY are tested against players[2] and for
               // leaving the far edge.
               if(actors[i] != null && actors[i].vy < 0) {
                  int offset;
                  if(actors[i].modes[2]) {
                     // The hit offset grows with the distance from players[2] and with the
                     // missile's target speed, scaled by the width. Example: a posX difference of
                     // 1000, targetSpeed 512 and width 4096 give 2000 * 512 / 4096 = 250.
                     // Multiplying before dividing keeps the integer result from rounding to zero.
                     offset = (actors[i].x - players[2].posX) * 2;
                     offset = offset * actors[i].targetSpeed / players[2].width;
                     if(actors[i].bounceOff(players[2], offset, false)) {
                        players[2].pendingBump = true;
                        players[2].pushAmount = 3;
                        players[2].bonus = -1;
                     }
                  }

                  // A missile whose lower edge is above 6912 is removed by copying the last entry
                  // into its slot, and i is stepped back so the copied missile is also checked.
                  if(actors[i].y + actors[i].radius < 6912) {
                     actors[i] = null;
                     actors[i] = actors[ballCount - 1];
                     --i;
                     --ballCount;
                  }
               }
            }
         }

         // With no missiles left and both sides in play, both sides enter the flag-32 state and
         // the frame stops here, so the respawn check below waits for a later frame.
         if(ballCount == 0 && (players[0].flags & 32) == 0 && (players[2].flags & 32) == 0) {
            players[2].setFlags(32);
            players[0].setFlags(32);
            resetState();
            tick();
            paused2 = true;
            autoFire = false;
            return;
         }

         // Once gameState reaches 9, players[2] is reset and returned to play like players[0] in
         // updateGame3.
         if((players[2].flags & 32) != 0 && gameState == 9) {
            players[2].reset();
            players[2].flags = 1;
            players[2].posX = 22528;
            players[2].gear = 3;
         }
      }

   }

   private static void updateEffects() {
      // Cleared first, so the message below appears only if hasSave is set again during this
      // frame's moves.
      hasSave = false;

      for(int i = 0; i < effectCount; ++i) {
         effects[i].update();
         // Effects whose data[2] passes 52224 are dropped together with their brick slot, using
         // the same swap-with-last removal as updateGame3.
         if(effects[i].params[2] > 52224) {
            actors2[effects[i].params[0]] = null;
            effects[i] = null;
            --effectCount;
            if(i < effectCount) {
               effects[i] = effects[effectCount];
               effects[effectCount] = null;
               --i;
            }
         }
      }

      if(hasSave) {
         enqueueMessage(getChunkString(672), 5, 0, false, players[0]);
      }

   }

   private static void drawPlayers2(Graphics graphics) {
      // While players[2] is in the flag-32 state, only its health bar is drawn, and only before
      // gameState reaches 3.
      if((players[2].flags & 32) != 0) {
         if(gameState < 3) {
            players[2].drawHealthBar();
         }

      } else {
         for(int i = 2; i < 4; ++i) {
            if(players[i] != null) {
               players[i].draw(graphics, true);
            }
         }

      }
   }

   private static void renderFrame(Graphics graphics) {
      // Setting these bits makes setClipForPhase choose at least the play-area clip for this
      // frame.
      redrawFlags |= 80;
      paintFrame(graphics);
      if(bonusCode >= 0) {
         sprites[2].drawString(new String(getChunkBytes(105)), 88, 195, 3);
      }

      // screenTicks % 8 < 4 shows the text on four of every eight values. If the UTF-8 conversion
      // throws, the text is simply not drawn.
      if(active && !introDone && screenTicks % 8 < 4) {
         try {
            sprites[2].drawString(new String(getChunkBytes(100), "UTF-8"), 88, 195, 3);
         } catch (Exception e) {
            ;
         }
      }

      drawHud(graphics);
      // World layers are clipped to the play area; the clip is widened again before slots and
      // messages.
      graphics.setClip(0, 20, 176, 184);
      drawSprites(graphics, false);
      paintShots(graphics);
      paintEffectsC(graphics);
      drawSparks(graphics);
      drawItems(graphics);
      drawBonusStage(graphics);
      if(mode == 5) {
         drawPlayers(graphics);
      } else if(mode == 0) {
         drawPlayers2(graphics);
      }

      if(facing > 0) {
         int lineX;
         // The bars widen from the middle. lineX is 88 at ammoTimer 0, 77 at 1 and 11 at 7, and
         // stays 7 from 8 on, so each line spans lineX to 175 - lineX.
         if(ammoTimer < 8) {
            lineX = 88 - ammoTimer * 11;
         } else {
            lineX = 7;
         }

         int alpha = 255;
         if(ammo > 0) {
            --ammo;
            // During a flicker burst, some frames use an alpha of 96 plus randomBelow(64) instead
            // of 255.
            if(ammo % (randomBelow(4) + 1) < 1) {
               alpha = 96 + randomBelow(64);
            }
         }

         // A burst of 9 frames may start when ammoTimer % 20 is 2, which happens on one frame in
         // every 20.
         if(ammoTimer % 20 == 2 && randomBelow(2) == 1) {
            ammo = 9;
         }

         for(int row = 0; row < 5; ++row) {
            if(facing < 10) {
               graphics.setColor(alpha << 24 | colorTable[facing - 1][row]);
            } else {
               graphics.setColor(alpha << 24 | colorTable[3][row]);
            }

            graphics.drawLine(lineX, 186 + row, 176 - lineX - 1, 186 + row);
         }

         ++ammoTimer;
      }

      // Players and missiles are drawn after the bars so they appear on top.
      if((players[0].flags & 32) != 0) {
         if(gameState < 3) {
            players[0].drawHealthBar();
         }
      } else {
         for(int i = 0; i < 2; ++i) {
            if(players[i] != null) {
               players[i].draw(graphics, false);
            }
         }
      }

      for(int i = 0; i < ballCount; ++i) {
         if(actors[i] != null) {
            actors[i].draw(graphics, i);
         }
      }

      graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      // Slots and messages are drawn last with the full clip so they cover everything else.
      drawSlots(graphics);
      drawMessages(graphics);
      // Assigning 1 replaces any bits set earlier, including the 2 set by checkGameOver.
      dirtyFlags = 1;
   }

   private static boolean isLevelComplete() {
      // The level ends only on screen 14 with at least one life left.
      if(screenId == 14 && lives > 0) {
         return true;
      }
      return false;
   }

   private static boolean handleLevelEnd() {
      if(!isLevelComplete()) {
         return false;
      }
      choiceIndex = -1;
      SoundManager.stopAll();
      // Both fonts take the fourth colour of the current level's row in stageTable.
      sprites[2].setPalette(stageTable[levelIndex][3]);
      sprites[3].setPalette(stageTable[levelIndex][3]);
      openRoute(battleRoute);
      setGameState(24);
      return true;
   }

   public static void setClipForPhase(Graphics graphics) {
      // 87 contains the bits of both 7 and 80, so it must be tested first. Example: 87 gives the
      // full 176x204 clip; 7 without 16 or 64 gives 176x182 from the top; 16 or 64 gives the area
      // from y 20 to 204; anything else stops at y 186.
      if((redrawFlags & 87) == 87) {
         graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      } else if((redrawFlags & 7) == 7) {
         graphics.setClip(0, 0, 176, 182);
      } else if((redrawFlags & 80) != 0) {
         graphics.setClip(0, 20, 176, 184);
      } else {
         graphics.setClip(0, 20, 176, 166);
      }
   }

   private static void checkGameOver() {
      // Battle mode and mode 5 handle losing missiles in their own routines.
      if(mode != 0 && mode != 5) {
         // Runs only when the last missile is gone and players[0] is still in play; setting flag
         // 32 below keeps it from repeating on later frames.
         if(ballCount == 0 && (players[0].flags & 32) == 0) {
            if(isBonusMode) {
               // In bonus mode with bonusLevel2 at 7, losing the last missile costs nothing.
               if(bonusLevel2 != 7) {
                  players[0].setFlags(32);
                  resetState();
                  bonusStageState = 0;
                  if(mode == 3) {
                     // Mode 3 charges time instead of calling tick: 10 seconds off the countdown,
                     // with 4000 ms left ending at 0.
                     elapsedMillis -= 10000L;
                     if(elapsedMillis < 0L) {
                        elapsedMillis = 0L;
                     }
                  } else {
                     tick();
                  }
               }
            } else {
               // The penalty and the reset of the launch state apply only when activeCount2 is
               // non-zero; the pause and flag change below always apply.
               if(activeCount2 != 0) {
                  dirtyFlags |= 2;
                  if(mode == 3) {
                     elapsedMillis -= 10000L;
                     if(elapsedMillis <= 0L) {
                        elapsedMillis = 0L;
                     }
                  } else {
                     tick();
                  }

                  moveCount = 0;
                  frameCount = computeScroll();
                  running = false;
                  currentSpeed = 1408;
                  elapsedTime = 0L;
               }

               paused2 = true;
               // Clears a set of flag bits before flag 32 is raised, so the between-lives state
               // starts with those bits off.
               players[0].flags &= -11151;
               players[0].setFlags(32);
               resetState();
               autoFire = false;
            }

            // Out of lives or out of time in mode 3, menuPhase 3 is set.
            if(lives <= 0) {
               resetState();
               menuPhase = 3;
            }

            if(mode == 3 && elapsedMillis <= 0L) {
               menuPhase = 3;
            }
         }

      }
   }

  /*
   * Holds the game's shared static state on a Canvas and implements the hint-message queue, the
   * tiled hint frame, sprite drawing with a top-down reveal band, and the level-select menu.
   * queueMessage fills three parallel arrays (messageData, messageBubbles, messageTexts) at index
   * messageCount. popMessage switches to state 27 while any message waits. drawMessage paints entry
   * 0 of those arrays, and removeOldestMessage drops it on a key press and returns to state 14 once
   * the queue is empty. updateMenu2 reads keyState each frame to move the selection, run the unlock
   * animation or start a level. paintMenu then draws from the same levelIndex, lastSelected,
   * menuOffsetX and pendingAction fields, so the two must run as a pair on every frame.
   */

   /**
    * Returns to a paused, not-started state: empties the actor slots, resets player one and drops
    * player two unless gameOver2 is set.
    */
   public static void resetState() {
      menuPhase = -1;
      gameState = 0;
      levelStarted = false;
      paused2 = true;

      for(int i = 0; i < actors.length; ++i) {
         if(actors[i] != null) {
            actors[i] = null;
         }
      }

      ballCount = 0;
      players[0].reset();
      // Player two survives the reset only when gameOver2 is true.
      if(!gameOver2) {
         players[1] = null;
      }

   }

   /**
    * Costs one life and marks bit 2 of dirtyFlags for redraw; when no lives remain it sets
    * menuPhase to 3, then plays sound -2 in every case.
    */
   public static void tick() {
      ++cursorIndex2;
      autoFire = false;
      --lives;
      dirtyFlags |= 2;
      if(lives <= 0) {
         menuPhase = 3;
      }

      SoundManager.playSound(-2, 1);
   }

   /**
    * With markDirty set, each map actor is flagged dirty before it is drawn and the effects are
    * skipped; both paths null out an actor slot once its countdown reaches 0 after it has been
    * initiated. actorCount2 does not shrink, so later loops must skip null slots. While introDone
    * is set, the enemies are clipped to a band that grows by one row per call.
    */
   private static void drawSprites(Graphics graphics, boolean markDirty) {
      graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      if(introDone && screenId != 24) {
         // Copies the back buffer to the screen only above the band edge, which lies 7 pixels
         // below the enemy clip used further down (34 against 27 plus 7 per row).
         screenGraphics.setClip(0, 0, 176, 34 + currentWave * 7);
         screenGraphics.drawImage(backBuffer, 7, 7, 0);
         screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      }

      int i;
      if(markDirty) {
         for(i = 0; i < actorCount2; ++i) {
            if(actors2[i] != null) {
               actors2[i].dirty = true;
               actors2[i].draw(graphics);
               if(actors2[i].countdown == 0 && actors2[i].initiated) {
                  actors2[i] = null;
               }
            }
         }
      } else {
         for(i = 0; i < actorCount2; ++i) {
            if(actors2[i] != null) {
               actors2[i].draw(graphics);
               if(actors2[i].countdown == 0 && actors2[i].initiated) {
                  actors2[i] = null;
               }
            }
         }

         for(i = 0; i < effectCount; ++i) {
            effects[i].draw(graphics);
         }
      }

      // Example: with currentWave at 3, enemies are clipped to the top 27 + 21 = 48 pixels.
      if(introDone) {
         screenGraphics.setClip(0, 0, 176, 27 + currentWave * 7);
         graphics.setClip(0, 0, 176, 27 + currentWave * 7);
      }

      for(i = 0; i < enemyCount2; ++i) {
         enemies[i].draw(graphics);
      }

      // Map actors are marked dirty again so they repaint over the area uncovered by the band.
      if(introDone) {
         for(i = 0; i < actorCount2; ++i) {
            if(actors2[i] != null) {
               actors2[i].dirty = true;
            }
         }

         graphics.setClip(7, 0, 162, 204);
         // Draws sprite 57 at the band edge, centred horizontally, inside a clip that leaves a
         // 7-pixel margin on each side.
         sprites[57].drawFrame(0, 88, 27 + currentWave * 7, 0);
         if(screenId != 24) {
            ++currentWave;
         }

         // The reveal ends once the row counter passes mapHeight, so the next call draws without
         // band clipping.
         if(currentWave > mapHeight) {
            introDone = false;
         }
      }

      graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
   }

   /**
    * Creates an empty queue of ten rows and 59 per-id slots. Setting musicOn here means
    * queueMessage drops every id below 54 until musicOn is cleared.
    */
   private static void initMessages() {
      messageCount = 0;
      musicOn = true;
      messageData = new int[10][];
      achievements = new boolean[59];
      messageBubbles = new AnimatedSprite[59];
      messageTexts = new String[59];

      for(int i = 0; i < 59; ++i) {
         achievements[i] = false;
         messageBubbles[i] = null;
         messageTexts[i] = null;
      }

   }

   /**
    * Reports whether a hint is waiting and, if so, switches to game state 27 so it gets shown.
    */
   private static boolean popMessage() {
      if(messageCount <= 0) {
         return false;
      } else {
         setGameState(27);
         return true;
      }
   }

   /**
    * Queues a hint only in mode 9 and only for ids not yet shown. Ids 54 and above bypass the
    * isBonusMode, musicOn and dirty filter. The text comes from chunk 351 + messageId, so id 3
    * reads chunk 354.
    */
   public static void queueMessage(int x, int y, int width, int height, int messageId, AnimatedSprite bubble) {
      if(!achievements[messageId] && mode == 9) {
         if(messageId < 54 && (isBonusMode || musicOn || dirty)) {
            return;
         }

         // the queue holds at most ten messages
         if(messageCount == 10) {
            return;
         }

         try {
            // The text is decoded as UTF-8 before the row is filled, so its height can be measured
            // below.
            messageTexts[messageCount] = new String(getChunkBytes(351 + messageId), "UTF-8");
         } catch (Exception e) {
            ;
         }

         messageData[messageCount] = new int[5];
         messageData[messageCount][0] = x;
         messageData[messageCount][1] = y;
         messageData[messageCount][2] = width;
         messageData[messageCount][3] = height;

         try {
            // The text is laid out at a width of 166 pixels, and layout[0] gives the line count.
            // For example, 3 lines with a text height of 10 and spacing of 2 give 36 pixels.
            short[] layout = sprites[2].wrapText(messageTexts[messageCount].getBytes("UTF-8"), 166);
            sprites[2].reset();
            // text height = line count * line height
            messageData[messageCount][4] = layout[0] * (sprites[2].getLineHeight() + sprites[2].lineSpacing);
         } catch (Exception e) {
            ;
         }

         messageBubbles[messageCount] = bubble;
         // The id is marked only after it has been queued, so a hint dropped because the queue was
         // full can still be queued later.
         achievements[messageId] = true;
         ++messageCount;
      }
   }

   /**
    * Waits until elapsed reaches 733 ms and animTicks reaches 9, then dismisses the front hint on
    * any key in the mask.
    */
   private static void removeOldestMessage() {
      if(elapsed >= 733L) {
         if(animTicks < 10) {
            ++animTicks;
         }

         // animTicks stops counting at 10, so once the threshold is reached it stays met.
         if(animTicks >= 9 && (keyState & 526352) != 0) {
            messageData[0] = null;
            messageBubbles[0] = null;
            messageTexts[0] = null;

            // Shifts the remaining rows down by one. The last occupied slot keeps a duplicate
            // reference until queueMessage writes over it.
            for(int i = 0; i < messageCount - 1; ++i) {
               messageData[i] = messageData[i + 1];
               messageBubbles[i] = messageBubbles[i + 1];
               messageTexts[i] = messageTexts[i + 1];
            }

            --messageCount;
            // When the last hint is gone, play returns to state 14.
            if(messageCount == 0) {
               setGameState(14);
            }
         }
      }

   }

   /**
    * Draws only the front hint: the dimming overlay, the tooltip placed away from the highlighted
    * rectangle, the frame around that rectangle, and any bubble sprite. The HUD prompt appears
    * only once actionDelay has run out and 733 ms have passed.
    */
   private void drawMessage(Graphics graphics) {
      renderFrame(graphics);
      graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      drawTooltip(graphics, messageData[0][1], messageData[0][3], messageTexts[0], messageData[0][4]);
      drawFrame(graphics, messageData[0][0], messageData[0][1], messageData[0][2], messageData[0][3]);
      graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      if(messageBubbles[0] != null) {
         messageBubbles[0].draw(graphics);
      }

      if(actionDelay <= 0 && elapsed >= 733L) {
         drawHud(graphics, 3, 26);
      }
   }

   /**
    * Outlines the rectangle with tile 24 of sprite 7 on each edge, each row clipped to a strip
    * just outside the rectangle, then draws tile 25 at the four corners with different transforms.
    * A zero width or height draws nothing.
    */
   private static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
      if(width != 0 && height != 0) {
         int tileWidth = sprites[7].getFrameWidth(24);
         int tileHeight = sprites[7].getFrameHeight(24);
         int offset = 0;
         // top edge
         graphics.setClip(x, y - tileHeight, width, tileHeight);
         // One extra tile covers the remainder, and the clip trims the excess. For example, a
         // width of 50 with 16-pixel tiles draws 4 tiles covering 64 pixels.
         int count = width / tileWidth + 1;

         int i;
         for(i = 0; i < count; ++i) {
            sprites[7].drawFrame(graphics, 24, x + i * tileWidth, y - tileHeight, 0);
         }

         // left edge
         graphics.setClip(x - tileHeight, y, tileHeight, height);
         // The vertical edges step by tileWidth because the tile is drawn with a transform, so its
         // long side runs downward.
         count = height / tileWidth + 1;

         for(i = 0; i < count; ++i) {
            sprites[7].drawFrame(graphics, 24, x, y + i * tileWidth, 6);
         }

         // bottom edge
         graphics.setClip(x, y + height, width, tileHeight);
         count = width / tileWidth + 1;

         for(i = 0; i < count; ++i) {
            sprites[7].drawFrame(graphics, 24, x + i * tileWidth, y + height + tileHeight, 2);
         }

         // right edge
         graphics.setClip(x + width, y, tileHeight, height);
         count = height / tileWidth + 1;

         for(i = 0; i < count; ++i) {
            sprites[7].drawFrame(graphics, 24, x + width, y + (i + 1) * tileWidth, 5);
         }

         // corners
         graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
         sprites[7].drawFrame(graphics, 25, x, y, 0);
         sprites[7].drawFrame(graphics, 25, x, y + height, 2);
         sprites[7].drawFrame(graphics, 25, x + width, y + height, 3);
         sprites[7].drawFrame(graphics, 25, x + width, y, 1);
      }

   }

   /**
    * Chooses the vertical centre of a box 30 pixels taller than the text. Note that (184 -
    * boxHeight >> 1) parses as (184 - boxHeight) >> 1, because shift binds more loosely than
    * minus.
    */
   private static void drawTooltip(Graphics graphics, int top, int height, String text, int textHeight) {
      int boxHeight = 30 + textHeight;
      int centerY;
      // place the tooltip where it does not cover the highlighted area
      if(top + height < (184 - boxHeight >> 1) - 10) {
         centerY = 102;
      } else if(top > (184 + boxHeight >> 1) + 10) {
         centerY = 102;
      } else if(top + (height >> 1) > 102) {
         centerY = top - (boxHeight >> 1) - 10;
      } else {
         centerY = top + height + (boxHeight >> 1) + 10;
         // Keeps the box's bottom edge at or above 186.
         if(centerY + (boxHeight >> 1) > 186) {
            centerY = 186 - (boxHeight >> 1);
         }
      }

      drawReels(graphics, 0, 0, textHeight + 5, centerY - 5, false, false);
      if(actionDelay <= 0 && elapsed >= 733L) {
         try {
            short[] layout = sprites[2].wrapText(text.getBytes("UTF-8"), 166);
            sprites[2].reset();
            // Text running to several lines goes through the block renderer, while a single line
            // is drawn directly, centred at x 88.
            if(layout[0] > 1) {
               sprites[2].drawWrapped(graphics, text.getBytes("UTF-8"), layout, 88, centerY - 5, 0, -1, 3);
            } else {
               sprites[2].drawText(text.getBytes("UTF-8"), 88, centerY - 5, 3);
            }
         } catch (Exception e) {
            ;
         }
      }

   }

   /**
    * Clears the per-run counters and the seven achieved flags, then sets starting lives for the
    * mode. Mode 9 starts with the coin count. Modes not listed, such as 4, 6 and 7, keep the
    * current lives.
    */
   private static void resetTimer() {
      blinkPhase = true;
      bestLevel2 = 1;
      combo = 0;
      newlyUnlocked = new boolean[7];

      for(int i = 0; i < newlyUnlocked.length; ++i) {
         newlyUnlocked[i] = false;
      }

      switch(mode) {
         case 0:
            lives = 5;
            break;
         case 1:
            lives = 10;
            break;
         case 2:
            lives = 10;
            break;
         case 3:
            lives = 10;
            break;
         case 5:
            lives = 10;
            break;
         case 8:
            lives = 1;
            break;
         case 9:
            lives = coins;
            break;
         case 10:
            lives = 5;
            break;
         default:
            break;
      }
   }

   /**
    * Loads the menu background if it is missing, enters mode 9, and resets the label to its rest
    * offset. Setting lastSelected to levelIndex keeps the label from sliding in.
    */
   private static void startGame() {
      if(backgroundImage2 == null) {
         loadMenu();
      }

      warnShown = false;
      mode = 9;
      if(unlockedFlags != null) {
         targetScore = countUnlocked();
      }

      // During the unlock animation, five spark slots are filled from the resource "/si" before
      // the resource is released.
      if(pendingAction >= 0) {
         blocks = new AnimatedSprite[5];
         loadResource("/si", true);
         loadSprite(65, 15);
         clearResource();
      }

      highScores2 = null;
      menuSpeed = 250;
      backImage = null;
      lastMoveTime = System.currentTimeMillis();
      menuOffsetX = 19;
      scrollDir = 0;
      lastSelected = levelIndex;
   }

   /**
    * Runs one frame of level-select logic. startGame runs only on a frame where introShown is set
    * and screenTicks is at most 1; every other frame clears introShown.
    */
   private static void updateMenu2() {
      finished2 = false;
      if(screenTicks > 1 || !introShown) {
         introShown = false;
      } else {
         if(curTargets == intBuffer) {
            loadLevel2(8);
         }

         startGame();
      }

      // menuSpeed shrinks by half the frame time and is clamped at 0 further down. For example,
      // 250 falls to 225 after a 50 ms frame.
      menuSpeed = (int)(menuSpeed - frameDelta / 2L);
      if(elapsed > 3000L) {
         blinkPhase = false;
      }

      if(pendingAction >= 0) {
         // nextInt can be negative, so the remainder ranges from minus to plus the divisor minus
         // one. x therefore falls in 1793 to 43263 and y in 3457 to 45183.
         int x = 22528 + random.nextInt() % 20736;
         int y = 24320 + random.nextInt() % 20864;
         // A pickup of type -1 spawns every 4th screenTicks tick and one of type -2 every 10th.
         if(screenTicks % 4 == 0) {
            spawnPickup(x, y, randomBelow(4), -1);
         }

         if(screenTicks % 10 == 0) {
            spawnPickup(22528 + random.nextInt() % 20736, 24320 + random.nextInt() % 20864, randomBelow(4), -2);
         }

         // The animation ends on screen 26 after 5000 ms, which hands control back to normal
         // input.
         if(screenId == 26 && elapsed > 5000L) {
            pendingAction = -1;
         }
      }

      if(pendingAction == -1 && screenId == 26 && unlockedFlags != null) {
         // The bonus notice fires once, when targetScore reaches the first threshold that
         // unlockCount has not reached; it also moves the selection to entry 8.
         if(targetScore >= dataBuffer[0] && unlockCount < dataBuffer[0] && !bonusShown) {
            pendingAction = -2;
            lastSelected = 8;
            levelIndex = 8;
            bonusShown = true;
         }

         // Both tiers start at -1, meaning no threshold is met. For example, with thresholds {3,
         // 6, 9}, an unlockCount of 4 gives tier 0 and a targetScore of 7 gives tier 1, so
         // warnShown is set.
         int unlockedTier = -1;
         int targetTier = -1;

         int i;
         for(i = 0; i < dataBuffer.length; ++i) {
            if(unlockCount >= dataBuffer[i]) {
               unlockedTier = i;
            }
         }

         for(i = 0; i < dataBuffer.length; ++i) {
            if(targetScore >= dataBuffer[i]) {
               targetTier = i;
            }
         }

         if(unlockedTier != targetTier) {
            warnShown = true;
         }
      }

      if(blocks != null) {
         updateSparks();
      }

      if(menuSpeed < 0) {
         menuSpeed = 0;
      }

      ++menuTicks;
      if(pendingAction == -1) {
         // Moving forward skips entries 4 to 6 and wraps to 0 after the last entry; lastMoveTime
         // and scrollDir start the label slide in paintMenu.
         if((keyState & 4104) != 0) {
            blinkPhase = false;
            ++levelIndex;
            // entries 4 to 6 are skipped
            if(levelIndex == 4) {
               levelIndex = 7;
            } else if(levelIndex >= menuLayout.length) {
               levelIndex = 0;
            }

            lastMoveTime = System.currentTimeMillis();
            scrollDir = 1;
         }

         if((keyState & 1028) != 0) {
            blinkPhase = false;
            --levelIndex;
            // Moving back mirrors the forward rule: 7 steps to 3, and stepping below 0 wraps to
            // the last entry.
            if(levelIndex == 6) {
               levelIndex = 3;
            } else if(levelIndex < 0) {
               levelIndex = menuLayout.length - 1;
            }

            lastMoveTime = System.currentTimeMillis();
            scrollDir = -1;
         }

         if((keyState & 2064) != 0 || (keyState & 524288) != 0) {
            blinkPhase = false;
            if(pendingAction == -2) {
               pendingAction = -1;
            } else if(levelData[levelIndex] > 0) {
               if(levelIndex == 8) {
                  resetGame();
                  pushState();
                  setGameState(28);
               } else {
                  buyPending = true;
                  mode = 9;
                  resetTimer();
                  // A saved level is resumed only if it lies in the chosen entry, since each entry
                  // spans 7 levels. For example, lastLevel 17 resumes on entry 2, while picking
                  // entry 1 starts at level 7.
                  if(lastLevel / 7 == levelIndex) {
                     level = lastLevel;
                  } else {
                     resetTimers();
                     level = levelIndex * 7;
                  }

                  setGameState(13);
               }
            }
         }

         // This key sets intBuffer as the route and introShown, so a later frame reaches the
         // startGame branch that first calls loadLevel2(8).
         if((keyState & 1048576) != 0) {
            buyPending = true;
            setActiveRoute(intBuffer, 1);
            clearHudImages();
            setGameState(3);
            introShown = true;
         }

         if(cheatActive && (keyState & 262144) != 0) {
            setActiveRoute(emptyRow, 1);
            setGameState(3);
         }
      } else if(pendingAction >= 0) {
         if(levelIndex > 0) {
            levelIndex = pendingAction + 1;
         }

         if(levelIndex > 3) {
            levelIndex = 7;
            levelData[levelIndex] = 1;
         }
      } else if((keyState & 2064) != 0 || (keyState & 524288) != 0) {
         blinkPhase = false;
         if(pendingAction == -2) {
            pendingAction = -1;
         }
      }
   }

   /**
    * When screenTicks is 0 and introShown is set, only a footer bar with text chunk 105 is drawn.
    * Otherwise the full menu is drawn over the background, with the area below the image filled
    * with a flat colour.
    */
   private static void paintMenu(Graphics graphics) {
      if(screenTicks != 0 || !introShown) {
         setClipForPhase(graphics);
         graphics.setClip(0, 0, 176, 210);
         graphics.drawImage(backgroundImage2, 0, 0, 20);
         graphics.setColor(858189);
         graphics.fillRect(0, backgroundImage2.getHeight(), 176, 210);
         if(screenId == 26) {
            int i;
            if(blocks != null) {
               for(i = 0; i < blockCount; ++i) {
                  blocks[i].draw(graphics);
               }
            }

            // Every entry except the selected one is drawn in frame 0 if unlocked and frame 1 if
            // locked, and every locked entry also gets the sprite 49 overlay.
            for(i = 0; i < menuLayout.length; ++i) {
               if(i != menuOrder[levelIndex]) {
                  if(levelData[menuOrder[i]] > 0) {
                     sprites[46].setPalette(0);
                  } else {
                     sprites[46].setPalette(1);
                  }

                  sprites[46].drawFrame(graphics, i, 88, 100, 0);
               }

               if(levelData[menuOrder[i]] == 0) {
                  sprites[49].drawFrame(graphics, i, 88, 100, 0);
               }
            }

            // For the first 500 ms after a move, the label slides out in the move direction by a
            // growing step of sinceMove / 3 per frame.
            int sinceMove = (int)(System.currentTimeMillis() - lastMoveTime);
            if(sinceMove <= 500) {
               if(scrollDir == -1) {
                  menuOffsetX -= sinceMove / 3;
                  if(menuOffsetX < -200) {
                     menuOffsetX = -200;
                  }
               } else if(scrollDir == 1) {
                  menuOffsetX += sinceMove / 3;
                  if(menuOffsetX > 400) {
                     menuOffsetX = 400;
                  }
               }
            } else {
               // Once the slide-out has finished, a changed selection makes the label reappear on
               // the opposite side and glide back to 19. For example, at sinceMove 530 it moves 10
               // pixels per frame.
               if(lastSelected != levelIndex) {
                  if(scrollDir == -1) {
                     menuOffsetX = 400;
                  } else if(scrollDir == 1) {
                     menuOffsetX = -200;
                  }
               }

               lastSelected = levelIndex;
               // slide the label back to its rest position
               if(menuOffsetX < 19) {
                  menuOffsetX += (sinceMove - 500) / 3;
                  if(menuOffsetX > 19) {
                     menuOffsetX = 19;
                  }
               } else if(menuOffsetX > 19) {
                  menuOffsetX -= (sinceMove - 500) / 3;
                  if(menuOffsetX < 19) {
                     menuOffsetX = 19;
                  }
               }

               int clipTop = menuLayout[menuOrder[levelIndex]][1] - (sinceMove - 500) / 2;
               if(clipTop < 0) {
                  clipTop = 0;
               }

               graphics.setClip(0, clipTop, 176, 204);
               graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            }

            // The selected entry blinks with a 250 ms half-period: frames 4 and 0 when unlocked, 2
            // and 3 when locked, and 2 and 4 during the first 5 s of the animation.
            if(pendingAction < 0) {
               if(levelData[levelIndex] > 0) {
                  if(elapsed % 500L < 250L) {
                     sprites[46].setPalette(4);
                  } else {
                     sprites[46].setPalette(0);
                  }
               } else if(elapsed % 500L < 250L) {
                  sprites[46].setPalette(2);
               } else {
                  sprites[46].setPalette(3);
               }
            } else if(elapsed < 5000L) {
               if(elapsed % 500L < 250L) {
                  sprites[46].setPalette(2);
               } else {
                  sprites[46].setPalette(4);
               }
            } else {
               sprites[46].setPalette(0);
            }

            sprites[46].drawFrame(graphics, menuOrder[levelIndex], 88, 100, 0);
            if(levelData[levelIndex] == 0) {
               sprites[49].drawFrame(graphics, menuOrder[levelIndex], 88, 100, 0);
            }

            // Footer panel from y 154 to 193, cleared with bgColor before the label text is drawn.
            graphics.setColor(bgColor);
            graphics.fillRect(0, 154, 176, 39);
            sprites[6].drawFrame(graphics, 14, 88, 154, 0);
            int savedFrame;
            // After the slide, the label shows the current entry; during the slide it still shows
            // lastSelected. Entry 8's label sits 10 pixels right and 14 lower than the others.
            if(sinceMove > 500) {
               if(levelIndex != 8 && levelData[levelIndex] > 0) {
                  drawBand(graphics, menuOffsetX, levelIndex, 125);
               }

               if(levelIndex == 8) {
                  sprites[3].drawText(getChunkBytes(90 + levelIndex), menuOffsetX - 24 - 5 + 88 + 10, 176, 3);
               } else {
                  sprites[3].drawText(getChunkBytes(90 + levelIndex), menuOffsetX - 24 - 5 + 88, 162, 3);
               }

               if(levelData[levelIndex] == 0) {
                  // The font frame is saved and restored so that switching to frame 11 for the
                  // lock text does not change later text.
                  savedFrame = sprites[3].palette;
                  sprites[3].setPalette(11);

                  try {
                     sprites[3].drawString(new String(getChunkBytes(628), "UTF-8"), menuOffsetX - 24 - 5 + 88, 182, 3);
                  } catch (Exception e) {
                     ;
                  }

                  sprites[3].setPalette(savedFrame);
               }

               // Both arrows spread by arrowBob. During a slide, the arrow on the side being
               // scrolled toward is replaced by frame 16 or 15 at a fixed position.
               if(pendingAction == -1) {
                  sprites[9].drawFrame(graphics, 12, 14 - arrowBob, 176, 0);
                  sprites[9].drawFrame(graphics, 11, 162 + arrowBob, 176, 0);
               }
            } else {
               if(lastSelected != 8 && levelData[lastSelected] > 0) {
                  drawBand(graphics, menuOffsetX, lastSelected, 125);
               }

               if(lastSelected == 8) {
                  sprites[3].drawText(getChunkBytes(90 + lastSelected), menuOffsetX - 24 - 5 + 88 + 10, 176, 3);
               } else {
                  sprites[3].drawText(getChunkBytes(90 + lastSelected), menuOffsetX - 24 - 5 + 88, 162, 3);
               }

               if(levelData[lastSelected] == 0) {
                  savedFrame = sprites[3].palette;

                  try {
                     sprites[3].setPalette(11);
                     sprites[3].drawString(new String(getChunkBytes(628), "UTF-8"), menuOffsetX - 24 - 5 + 88, 182, 3);
                     sprites[3].setPalette(savedFrame);
                  } catch (Exception e) {
                     ;
                  }
               }

               if(pendingAction == -1) {
                  if(scrollDir == 1) {
                     sprites[9].drawFrame(graphics, 16, 14, 176, 0);
                  } else {
                     sprites[9].drawFrame(graphics, 12, 14 - arrowBob, 176, 0);
                  }

                  if(scrollDir == -1) {
                     sprites[9].drawFrame(graphics, 15, 162, 176, 0);
                  } else {
                     sprites[9].drawFrame(graphics, 11, 162 + arrowBob, 176, 0);
                  }
               }
            }

            // The sprite 14 marker blinks while the bonus notice is up or when the tiers differ.
            if((pendingAction == -2 || warnShown) && elapsed % 500L < 250L) {
               sprites[14].drawFrame(graphics, 1, 70, 48, 0);
            }

            // While the notice is up, elapsed is raised to at least 5000 ms, past the 3000 and
            // 5000 ms thresholds used elsewhere in this class.
            if(pendingAction == -2) {
               if(elapsed < 5000L) {
                  elapsed = 5000L;
               }

               graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
               drawReels(graphics, 0, 0, 80, 102, false, false);

               try {
                  // The notice text, chunk 633, is laid out at size 2 within a width of 171 and
                  // drawn centred at (88, 102).
                  sprites[2].setLineSpacing(2);
                  sprites[2].wrapText(getChunkBytes(633), 171);
                  sprites[2].drawWrapped(graphics, (new String(getChunkBytes(633), "UTF-8")).getBytes("UTF-8"), Sprite.lineBreaks, 88, 102, 0, -1, 3);
               } catch (Exception e) {
                  ;
               }
            }

            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            // Picks the HUD prompt: resuming a partly played entry, starting a fresh one, a locked
            // entry, or the bonus notice. During the animation only a plain footer bar is drawn.
            if(pendingAction < 0) {
               if(pendingAction == -1) {
                  if(levelData[levelIndex] > 0) {
                     if(levelIndex == lastLevel / 7 && lastLevel % 7 > 0) {
                        drawHud(graphics, 43, 26);
                     } else {
                        drawHud(graphics, 43, 49);
                     }
                  } else {
                     drawHud(graphics, 43, 3);
                  }
               } else {
                  drawHud(graphics, 3, 288);
               }
            } else {
               graphics.setColor(bgColor);
               graphics.fillRect(0, 191, 176, 13);
               sprites[6].drawFrame(graphics, 14, 88, 191, 0);
            }

         }
      } else {
         graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
         graphics.setColor(bgColor);
         graphics.fillRect(0, 189, 176, 15);
         sprites[6].drawFrame(graphics, 14, 88, 189, 0);
         sprites[2].drawText(getChunkBytes(105), 88, 196, 3);
      }
   }

  /*
   * Draws and advances the screens around a race: the results table that compares a finished run
   * with the stored per-track records, the level summary that pays the bonus pool out as coins, the
   * start screen with its sliding panel and intro text, and a staged loader that builds a level one
   * step per call. All state is shared through static fields, so the draw methods only read what the
   * update methods (saveRecords, tickCountdown, updateSlide, nextFunction) have set. keyState is
   * tested against bit masks to detect input, and elapsed drives every timed step and the 500 ms
   * blink phase. Freeing runs in the opposite direction: releaseLevelAssets and clearArrays drop
   * level references, and loadMenu loads the menu assets.
   */

    /**
     * Each stat is kept only if it is lower than the stored record, so lower always counts as
     * better. For track levelIndex the slots are 17 + 5n (time), 18 + 5n (moves), 19 + 5n
     * (bonus) and 20 + 5n (shots); for example, level 2 stores its time at records[27].
     */
    private void saveRecords() {

        // After 10 seconds in this state, the records are rewritten on every call without waiting
        // for input.
        if (elapsed > 10000L) {
            if (bestTime < statTimes[17 + 5 * levelIndex])
            { statTimes[17 + 5 * levelIndex] = bestTime; }
            if (currentMoves < statTimes[18 + 5 * levelIndex])
            { statTimes[18 + 5 * levelIndex] = currentMoves; }
            if (currentShots < statTimes[20 + 5 * levelIndex])
            { statTimes[20 + 5 * levelIndex] = currentShots; }
            if (currentBonus < statTimes[19 + 5 * levelIndex])
            { statTimes[19 + 5 * levelIndex] = currentBonus; }
        }

        // When any key in the mask is pressed, the records are written again, and then the day
        // advances and the timers reset, in that order.
        if ((keyState & 0x80810) != 0) {
            if (bestTime < statTimes[17 + 5 * levelIndex])
            { statTimes[17 + 5 * levelIndex] = bestTime; }
            if (currentMoves < statTimes[18 + 5 * levelIndex])
            { statTimes[18 + 5 * levelIndex] = currentMoves; }
            if (currentShots < statTimes[20 + 5 * levelIndex])
            { statTimes[20 + 5 * levelIndex] = currentShots; }
            if (currentBonus < statTimes[19 + 5 * levelIndex])
            { statTimes[19 + 5 * levelIndex] = currentBonus; }

            advanceDay();
            resetTimers();
        }

    }

    /**
     * Draws the scene, a panel and a two-column table. The run's value goes at x 102 and the
     * stored record at x 146, and each beaten record blinks in colour 11.
     */
    private static void drawResults(Graphics graphics) {
        Sprite.setGraphics(graphics);
        paintFrame(graphics);
        drawSprites(graphics, false);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawReels(graphics, 1, 0, 114, 102,
                false, false);
        // The heading is wrapped to the full 176 px width and drawn centred at x 88 through the
        // shared graphics.
        short[] lines = sprites[3].wrapText(getChunkBytes(651), 176);
        sprites[3].drawWrapped(Sprite.getGraphics(), getChunkBytes(651), lines, 88, 58, 0, -1, 3);
        Sprite.textOffset = 0;
        try {
            // The font's colour is saved here and restored after every highlighted row, so one
            // blinking row cannot tint the rows below it. An exception anywhere in this block
            // skips all remaining rows, but the hint is still drawn.
            int color = sprites[2].palette;

            sprites[2].drawString(new String(getChunkBytes(656), "UTF-8"), 102, 81, 3);
            sprites[2].drawString(new String(getChunkBytes(657), "UTF-8"), 146, 81, 3);
            sprites[2].drawString(new String(getChunkBytes(106), "UTF-8"), 7, 90, 6);

            // a new record blinks in the highlight colour
            if (bestTime < statTimes[17 + 5 * levelIndex] && elapsed % 500L < 250L)
            { sprites[2].setPalette(11); }

            sprites[2].drawString(new String(getChunkBytes(664), "UTF-8"), 14, 99, 6);
            sprites[2].drawString(formatTime(bestTime, false), 102, 99, 3);
            sprites[2].setPalette(color);

            // A stored time of 360000000 is shown as a dash instead of a formatted time.
            if (statTimes[17 + 5 * levelIndex] == 360000000L)
            { sprites[2].drawString("-", 146, 99, 3); } else
            { sprites[2].drawString(formatTime(statTimes[17 + 5 * levelIndex], false), 146, 99, 3); }

            // Only stage 56 shows the extra bonus row at y 108.
            if (level == 56) {
                if (currentBonus < statTimes[19 + 5 * levelIndex] && elapsed % 500L < 250L)
                {
                    sprites[2].setPalette(11);
                }

                sprites[2].drawString(new String(getChunkBytes(673), "UTF-8"), 14, 108, 6);
                sprites[2].drawString(formatTime(currentBonus, false), 102, 108, 3);
                sprites[2].setPalette(color);

                if (statTimes[19 + 5 * levelIndex] == 360000000L)
                { sprites[2].drawString("-", 146, 108, 3); } else
                { sprites[2].drawString(formatTime(statTimes[19 + 5 * levelIndex], false), 146, 108, 3); }
            }

            sprites[2].setPalette(color);

            if (currentMoves < statTimes[18 + 5 * levelIndex] && elapsed % 500L < 250L)
            { sprites[2].setPalette(11); }

            // Row labels are wrapped to 66 px so that they fit the left column before the value
            // column at x 102.
            short[] movesLines = sprites[2].wrapText(getChunkBytes(653), 66);
            sprites[2].drawWrapped(Sprite.getGraphics(), getChunkBytes(653), movesLines, 7, 121, 0, -1, 6);
            sprites[2].drawString("" + currentMoves, 102, 121, 3);
            sprites[2].setPalette(color);

            // For moves and shots, the stored value 999999 is shown as a dash.
            if (statTimes[18 + 5 * levelIndex] == 999999L)
            { sprites[2].drawString("-", 146, 121, 3); } else
            { sprites[2].drawString("" + statTimes[18 + 5 * levelIndex], 146, 121, 3); }

            if (currentShots < statTimes[20 + 5 * levelIndex] &&
                    elapsed % 500L < 250L) {
                sprites[2].setPalette(11);
            }

            short[] shotsLines = sprites[2].wrapText(getChunkBytes(654), 66);
            sprites[2].drawWrapped(Sprite.getGraphics(), getChunkBytes(654), shotsLines, 7, 139, 0, -1, 6);
            sprites[2].drawString("" + formatNumber(currentShots), 102, 139, 3);
            sprites[2].setPalette(color);

            if (statTimes[20 + 5 * levelIndex] == 999999L)
            { sprites[2].drawString("-", 146, 139, 3); } else
            { sprites[2].drawString("" + statTimes[20 + 5 * levelIndex], 146, 139, 3); }

        } catch (Exception e) {
        }

        drawHud(graphics, rightSoftKey, leftSoftKey);
    }

    /**
     * Turns the bonus pool into coins based on time since lastFrameTime. Between 1 and 21 seconds
     * each call moves 1000 from the pool into 10 coins. For a pool of 2500, the first two calls
     * leave 1500 and then 500, and the third call pays 10 * (500 / 100) = 50 and empties the pool.
     */
    private void tickCountdown() {

        if (System.currentTimeMillis() - lastFrameTime > 1000L &&
                System.currentTimeMillis() - lastFrameTime <= 21000L) {
            int i;
            // Elapsed milliseconds are capped at 100.
            if ((i = (int) (System.currentTimeMillis() - lastFrameTime)) > 100) {
                i = 100;
            }
            if (i > 0) {
                int step = 0;
                if (elapsedMillis - 1000 >= 0L) {
                    elapsedMillis -= 1000L;
                    addCoins(10L);
                    dirtyFlags |= 0x3e;
                } else {
                    addCoins(10 * (int) (elapsedMillis / 100L));
                    elapsedMillis = 0L;
                }
            } else {
                elapsedMillis = 0L;
            }
        } else if (System.currentTimeMillis() - lastFrameTime > 21000L) {
            // Past 21 seconds, whatever is left is paid at once as pool / 10000 * 100. For
            // example, 25000 gives 200 coins.
            addCoins(elapsedMillis / 10000L * 100L);
            elapsedMillis = 0L;
        }

        // A key press pays any remainder as pool / 1000 * 10 (2500 gives 20) and advances the day,
        // even when the pool is already empty.
        if ((keyState & 0x80810) != 0) {
            if (elapsedMillis > 0L) {
                addCoins(10 * (int) (elapsedMillis / 1000L));
                elapsedMillis = 0L;
            }
            advanceDay();
        }

    }

    /**
     * Draws the end-of-level panel with the race time, the bonus, and the reward when it was not
     * skipped. In mode 9 it also draws the medal and the stage-clear frames, then sets
     * needsRedraw.
     */
    private static void drawLevelSummary(Graphics graphics) {
        Sprite.setGraphics(graphics);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        paintFrame(graphics);
        drawSprites(graphics, false);

        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawReels(graphics, 1, 0, 82, 102,
                false, false);

        short[] lines = sprites[3].wrapText(getChunkBytes(44), 176);
        sprites[3].drawWrapped(Sprite.getGraphics(), getChunkBytes(44), lines, 88, 69, 0, -1, 3);
        Sprite.textOffset = 0;
        try {
            sprites[2].drawString(new String(getChunkBytes(106), "UTF-8") +
                    formatTime(elapsedMsDelta + 999L, false), 44, 94, 17);

            // The bonus uses the same pool / 1000 * 10 rate as the key-press payout in
            // tickCountdown, so the figure shown matches what that payout gives.
            sprites[2].drawString(new String(getChunkBytes(671), "UTF-8") + " " +
                    elapsedMillis / 1000L * 10L, 132, 94, 17);

            if (!paused2) {
                // The reward grows with the level as 2000 * (levelIndex + 1). For example, level
                // 2 shows 6000.
                sprites[2].drawString(new String(getChunkBytes(45), "UTF-8") + " " +
                        decorateName(formatNumber(2000 * (levelIndex + 1))), 88, 103, 17);
            }

        } catch (Exception e) {
        }

        if (mode == 9) {
            int offset = 0;
            // Medal type 1 uses sprites[23], type 2 uses sprites[24], and so on. A shown medal
            // pushes the clear frames 19 px to the right.
            if (collectedReward > 0) {
                sprites[23 + bonusLevel - 1].drawFrame(graphics, 0, 69, 109, 0);
                offset = 19;
            }
            // On a stage not yet cleared, frame 29 blinks over frame 28 for 250 of every 500 ms
            // while collectedUnlock is set. A cleared stage shows both frames steadily.
            if (!unlockedFlags[level]) {
                if (collectedUnlock) {
                    sprites[11].drawFrame(graphics, 28, 88 + offset, 109, 0);
                    if (elapsed % 500L < 250L) {
                        sprites[11].drawFrame(graphics, 29, 88 + offset, 109, 0);
                    }
                } else {
                    sprites[11].drawFrame(graphics, 28, 88 + offset, 109, 0);
                }
            } else {
                sprites[11].drawFrame(graphics, 28, 88 + offset, 109, 0);
                sprites[11].drawFrame(graphics, 29, 88 + offset, 109, 0);
            }
        }

        drawHud(graphics, rightSoftKey, leftSoftKey);
        drawHud(graphics);
        needsRedraw = true;
    }

    /**
     * Waits 733 ms, then starts a 366 ms timer on a key press. The offset advances while the timer
     * runs or while the slide is inactive.
     */
    private static void updateSlide() {

        if (elapsed < 733L) {
            return;
        }

        if ((keyState & 0x80810) != 0 && actionDelay <= 0) {
            actionDelay = 366;
        }

        if (actionDelay > 0 || !buyPending) {
            fadeOffset += 2560;
            // The timer counts down by the frame's frameDelta, so its length is in milliseconds and
            // does not depend on frame rate.
            actionDelay = (int) (actionDelay - frameDelta);
            if (actionDelay <= 0 || !buyPending) {
                // The state changes only after the offset has passed -1280. Until then the timer
                // is set back to 1 so the slide keeps moving on the next call.
                if (fadeOffset > -1280) {
                    setGameState(14);
                    return;
                }

                actionDelay = 1;
            }
        }

    }

    /**
     * Draws the back buffer 20 px down, slides the panel in, and draws the HUD and slots. Once the
     * slide is finished and 733 ms have passed, it adds the state message or the level title.
     */
    private static void drawStartScreen(Graphics graphics) {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        graphics.drawImage(bufferImage, 0, 20, 0);

        // the panel slides in while the intro text is shown
        if (creditsText != null && elapsed < 440L) {
            // The panel's y position climbs from 102 - 440 / 16 = 75 at time 0 to 102 at 440 ms.
            // At 240 ms it is 102 - 200 / 16 = 90.
            drawReels(graphics, 1, 0, 63,
                    (int) (102L - (440L - elapsed) / 16L),
                    true, false);
        } else {
            // Clearing creditsText means the slide-in plays only once, even if elapsed later
            // starts again below 440.
            creditsText = null;
            drawReels(graphics, 1, 0, 63, 102,
                    false, false);
        }

        if (actionDelay > 0) {
            players[0].draw(graphics, false);
        }
        drawHud(graphics);
        dirtyFlags = 1;

        drawSlots(graphics);

        if (actionDelay <= 0 && elapsed >= 733L) {
            Sprite.setGraphics(graphics);

            if (mode != 9 && mode != 10) {
                Sprite.textOffset = 0;
                try {
                    int stringId = 291;

                    // Each listed mode picks its own message string, and any other value shows
                    // string 291.
                    switch (mode) {
                        case 0:
                            stringId = 501;
                            break;
                        case 1:
                            stringId = 504;
                            break;
                        case 2:
                            stringId = 505;
                            break;
                        case 3:
                            stringId = 500;
                            break;
                        case 5:
                            stringId = 506;
                            break;
                        case 8:
                            stringId = 629;
                            break;
                        default:
                            break;
                    }

                    sprites[3].drawString(new String(getChunkBytes(stringId), "UTF-8"), 88, 102, 3);

                } catch (Exception e) {
                }
                Sprite.textOffset = 0;
            } else {
                Sprite.textOffset = 0;
                sprites[3].setLineSpacing(0);

                try {
                    // The title string is chosen by level, as 90 + levelIndex, and wrapped to
                    // 200 px.
                    String title = new String(getChunkBytes(90 + levelIndex), "UTF-8");
                    short[] lines = sprites[3].wrapText(title.getBytes("UTF-8"), 200);
                    sprites[3].drawWrapped(graphics,
                            title.getBytes("UTF-8"), lines, 88, 93, 0, -1, 3);
                    Sprite.textOffset = 0;
                    if (level == 56)
                    {
                        sprites[2].drawString(new String(getChunkBytes(99), "UTF-8") + " 8", 88, 111, 3);
                    }
                    else
                    {
                        // The stage number is level % 7 + 1. For example, stage 10 shows 4,
                        // and stage 56 always shows 8.
                        sprites[2].drawString(new String(getChunkBytes(99), "UTF-8") + " " + (level % 7 + 1),
                                88, 111, 3);
                    }
                } catch (Exception e) {
                }
            }

            drawHud(graphics, rightSoftKey, leftSoftKey);
            return;
        }

    }

    /**
     * Loads fonts, palettes and level sprites for a map. Maps 8 and 9 turn off continue and use
     * colour 8 for the fonts and sprite 11. Map 9 also loads palettes 9 and 10 into sprite 7 and
     * gives sprite 9 colour 10. All other maps use their own index throughout.
     */
    private static void loadLevel2(int map) {
        if (map == 9) {
            continueAvailable = false;
            sprites[2].images = null;
            sprites[2].setPalette(8);
            sprites[3].images = null;
            sprites[3].setPalette(8);

            bgColor = levelTable[9];
            sprites[6].images = null;
            sprites[6].loadPalette(9);
            sprites[6].setPalette(9);
            sprites[7].images = null;
            sprites[7].loadPalette(9);
            sprites[7].loadPalette(10);
            sprites[7].setPalette(9);
            // Sprites 9 and 11 are set to null and reloaded only between opening "/d1" and
            // clearResource, the same order loadMenu and the loader stages follow.
            loadResource("/d1", true);
            sprites[9] = null;
            loadSprite(9, 9);
            sprites[9].setPalette(10);
            sprites[11] = null;
            loadSprite(11, 11);
            sprites[11].setPalette(8);
            clearResource();
            return;
        }

        if (map == 8) {
            continueAvailable = false;
            sprites[2].images = null;
            sprites[2].setPalette(8);
            sprites[3].images = null;
            sprites[3].setPalette(8);

            bgColor = levelTable[map];
            sprites[6].images = null;
            sprites[6].loadPalette(map);
            sprites[6].setPalette(map);
            sprites[7].images = null;
            sprites[7].loadPalette(map);
            sprites[7].setPalette(map);
            loadResource("/d1", true);
            sprites[9] = null;
            loadSprite(9, 9);
            sprites[9].setPalette(map);
            sprites[11] = null;
            loadSprite(11, 11);
            sprites[11].setPalette(8);
            clearResource();
            return;
        }

        continueAvailable = true;

        sprites[2].images = null;
        sprites[2].setPalette(map);
        sprites[3].images = null;
        sprites[3].setPalette(map);

        bgColor = levelTable[map];

        sprites[6].images = null;
        sprites[6].loadPalette(map);
        sprites[6].setPalette(map);
        sprites[7].images = null;
        sprites[7].loadPalette(map);
        sprites[7].setPalette(map);
        loadResource("/d1", true);
        sprites[9] = null;
        loadSprite(9, 9);
        sprites[9].setPalette(map);
        sprites[11] = null;
        loadSprite(11, 11);
        sprites[11].setPalette(map);
        clearResource();

    }

    /**
     * Runs one loading stage per call, so the screen can redraw between steps. The count advances
     * before the switch and stops at 15, where the method then runs on every call until the tip is
     * dismissed. Stages 12 and 13 have no work.
     */
    private void nextFunction() {
        if (delay != 15) {
            delay++;
        }
        switch (delay) {
            case 0:
                introStep = -1;
                bonusLevel2 = levelIndex;
                menuOffset = -176;
                finished = false;
                backgroundImage = null;
                needsRedraw = true;
                return;
            case 1:
                clearSprites();
                clearHudImages();
                unloadGroup(0);
                sprites[65] = null;
                loadLevel2(stageTable[levelIndex][3]);
                needsRedraw = true;
                return;
            case 2:
                loadResource("/si", true);
                loadSprite(16, 3);
                loadSprite(17, 4);
                loadSprite(56, 6);
                loadSprite(62, 12);
                // Starts on a random tip from 0 to 10, which drawGame3 shows while loading
                // continues.
                introStep = randomBelow(11);
                return;
            case 3:
                loadSprite(50, 0);
                loadSprite(56, 6);
                loadSprite(58, 8);
                loadSprite(57, 7);
                return;
            case 4:
                loadSprite(64, 14);
                return;
            case 5:
                loadSprite(67, 17);
                loadSprite(66, 16);
                loadSprite(65, 15);
                return;
            case 6:
                loadSprite(68, 18);
                background = buildBackground(bonusLevel2);
                return;
            case 7:
                // Each resource file is closed before the next one opens. "/si2" stays open from
                // stage 8 until stage 9 has loaded from it.
                clearResource();
                loadResource("/si1", true);
                loadSprite(71, 3);
                loadSprite(78, 10);
                loadSprite(73, 5);
                loadSprite(80, 11);
                loadSprite(70, 2);
                loadSprite(75, 7);
                loadSprite(77, 9);
                loadSprite(79, 11);
                loadSprite(82, 14);
                loadSprite(83, 15);
                loadSprite(85, 17);
                loadSprite(88, 20);
                loadSprite(89, 21);
                loadSprite(90, 22);
                return;
            case 8:
                clearResource();
                loadResource("/si2", true);
                return;
            case 9:
                loadSprite(99, 5);
                loadSprite(100, 6);
                clearResource();
                loadSoundGroup(2);
                return;
            case 10:
                if (backImage == null && soundOn)
                {
                    loadHelpImage(stageTable[levelIndex][0]);
                }
                break;
            case 11:
                startLevel(level);
                return;
            case 14:
                // No intro text is picked for mode 10, or for mode 9 while help is off.
                if (mode != 10 && (mode != 9 || soundOn)) {
                    int stringId = -1;
                    switch (level % 7) {
                        case 0:
                            if (mode != 9 && mode != 10) {
                                // Outside mode 9, the id is 597 + mode * 2, so mode 3
                                // gives 603. In mode 9 it is 509 + map * 3 (map 2 gives 515),
                                // and stage position 3 adds 1.
                                stringId = 597 + mode * 2;
                            } else {
                                stringId = 509 +
                                        stageTable[levelIndex][0] * 3;
                            }
                            break;
                        case 3:
                            stringId = 509 +
                                    stageTable[levelIndex][0] *
                                            3 + 1;
                            break;
                        case 7:
                            if (mode == 9) {
                                stringId = 509 +
                                        stageTable[levelIndex][0] *
                                                3 + 2;
                            } else if (levelIndex == 0) {
                                stringId = 597 + mode * 2;
                            }
                            break;
                        default:
                            break;
                    }
                    // The intro plays only if a string was found and a help image exists.
                    // Otherwise state 16 is entered directly.
                    finished = true;
                    if (stringId >= 0) {
                        creditsText = getChunkString(stringId);
                        finished = false;
                    }
                    if (backImage == null) {
                        finished = true;
                    }
                } else {
                    finished = true;
                }

                fadeDone = true;
                // Loading is finished here, and System.gc() asks the VM to reclaim what the
                // earlier stages freed.
                System.gc();
                return;
            case 15:

                // tips can be paged through while waiting
                if (cheatActive) {
                    // Paging wraps within 0..15, so paging back from tip 0 goes to 15.
                    if ((keyState & 0x80) != 0) {
                        introStep--;
                        if (introStep < 0) {
                            introStep = 15;
                        }
                    }
                    if ((keyState & 0x200) != 0) {
                        introStep++;
                        if (introStep >= 16)
                        { introStep = 0; }
                    }

                }

                // A key in mask 0x810 dismisses the tip. After that the next state is set and the
                // music starts, all in the same call.
                if (introStep >= 0 &&
                        (keyState & 0x810) != 0) {
                    introStep = -1;
                }

                if (introStep == -1) {
                    needsRedraw = false;

                    if (finished) {
                        setGameState(16);
                    } else {
                        // State 15 plays the intro with buyPending set, and hitCount 16 is the
                        // state to use when it ends.
                        hitCount = 16;
                        buyPending = true;
                        if (backImage == null) {
                            loadHelpImage(stageTable[levelIndex][0]);
                        }
                        setGameState(15);
                    }
                    SoundManager.playSound(levelMusic, -1);
                }

                break;
            default:
                break;
        }

    }

    private static void loadHelpImage(int map) {
        // This parses as (index differs and map < 7) or no image. An image for map 8 stays in
        // place if one is already loaded, and any missing image is reloaded.
        if (helpImageIndex != map && map < 7 || backImage == null) {
            backImage = null;
            try {
                backImage = Image.createImage("/h" + map);

            } catch (Exception e) {
            }

            // The index is recorded even if loading failed. A later call still retries only
            // because backImage is then null.
            helpImageIndex = (byte) map;

        }
    }

    /**
     * Draws the loading screen over a solid fill. It shows the tip menu while a tip is active, and
     * otherwise the progress bar for delay out of 14.
     */
    private static void drawGame3(Graphics graphics) {
        if (delay < 0) {
            return;
        }

        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(132387);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        if (introStep >= 0) {
            drawHelpPage(graphics);
        }

        if (introStep >= 0 && delay == 15)
        {
            // Once loading has reached stage 15, the continue prompt blinks on a 500 ms cycle.
            if (blinkTimer(500L)) {
                sprites[2].drawString(getChunkString(100), 88, 192, 3);
                return;
            }

        } else if (needsRedraw) {
            drawLoadingBar(graphics, delay, 14);
        }

    }

    // toggles the blink flag once per interval
    private static boolean blinkTimer(long interval) {
        // This counts clock2 rather than the wall clock, so it only advances when clock2 is
        // updated. It toggles at most once per call, however long the gap.
        if (clock2 - lastBlinkMillis >= interval) {
            blinkState = !blinkState;
            lastBlinkMillis = clock2;
        }
        return blinkState;
    }

    /**
     * Drops the level's buffers, lists and sprite slots so memory can be reclaimed before the next
     * screen loads.
     */
    private static void releaseLevelAssets() {
        clearLevelData();
        clearArrays();
        clearShots();

        background = null;
        backBuffer = null;
        offscreenGraphics = null;
        bufferImage = null;
        screenGraphics = null;

        sprites[67] = null;
        player = null;
        sprites[58] = null;
        sprites[19] = null;
        sprites[50] = null;
        sprites[79] = null;
        sprites[86] = null;
        sprites[66] = null;
        sprites[96] = null;
        sprites[56] = null;
        sprites[70] = null;
        sprites[63] = null;
        sprites[64] = null;
        sprites[59] = null;
        sprites[60] = null;
        sprites[61] = null;
        sprites[62] = null;
        sprites[73] = null;
        sprites[78] = null;
        sprites[77] = null;
        sprites[75] = null;
        sprites[51] = null;
        sprites[71] = null;
        sprites[52] = null;
        sprites[65] = null;
        sprites[79] = null;
        sprites[82] = null;
        sprites[83] = null;
        sprites[99] = null;
        sprites[100] = null;
        sprites[85] = null;
        sprites[94] = null;
        sprites[84] = null;
        sprites[88] = null;
        sprites[89] = null;
        sprites[90] = null;
        sprites[80] = null;
    }

    /**
     * Each list is cleared up to its recorded count. The numbers array is always cleared across
     * 150 slots, so it needs at least that many, and racers needs at least 4.
     */
    private static void clearArrays() {
        for (int i = 0; i < 4; i++) {
            players[i] = null;
        }

        if (actors != null) {
            for (int i = 0; i < ballCount; i++) {
                actors[i] = null;
            }
            actors = null;
        }

        if (enemies != null) {
            for (int i = 0; i < enemyCount2; i++) {
                enemies[i] = null;
            }
            enemies = null;
        }

        if (decors != null) {
            for (int i = 0; i < decorCount; i++) {
                decors[i] = null;
            }
            decors = null;
        }
        decorCount = 0;
        if (particles != null) {
            for (int i = 0; i < 150; i++) {
                particles[i] = null;
            }
            particles = null;
        }
        decoCount = 0;
        clearLevelData();
        if (bullets != null) {
            for (int i = 0; i < bulletCount; i++) {
                bullets[i] = null;
            }
            bullets = null;
        }
        if (msgSprites != null) {
            for (int i = 0; i < msgSpriteCount; i++) {
                msgSprites[i] = null;
            }
            msgSprites = null;
            // The shared animation data and the number arrays are released only when items exist.
            AnimatedSprite.texts = null;

            labels = null;
            msgPalette = null;
            msgY = null;
            msgPosX = null;
            msgPosY = null;
            msgDirection = null;
        }
        if (blocks != null) {
            for (int i = 0; i < blockCount; i++) {
                blocks[i] = null;
            }
            blocks = null;
        }

        ballCount = 0;
        bulletCount = 0;
        msgSpriteCount = 0;
        blockCount = 0;
        effects = null;
        effectCount = 0;
        Racer.buffer = null;
        Racer.bufferGraphics = null;
    }

    /**
     * Opens "/sm1", loads menu sprites 46, 48 and 49 into slots 1, 3 and 4, and closes it. If "/m"
     * fails to load, backgroundImage2 keeps whatever value it had before.
     */
    private static void loadMenu() {

        loadResource("/sm1", true);
        backgroundImage = null;

        try {
            backgroundImage2 = Image.createImage("/m");
        } catch (Exception e) {
        }

        loadSprite(46, 1);

        loadSprite(48, 3);

        loadSprite(49, 4);
        clearResource();

    }

  /*
   * Holds the whole game's shared state in static fields and runs the step-by-step loading sequence.
   * Loading reads level tables from a packed binary chunk and loads sprites and sound groups, while
   * a progress bar is drawn. It also manages menu routes. A route is an int array whose entries
   * carry an id in the low 16 bits and flag bits above it, and its last two slots hold footer
   * values. setActiveRoute adjusts a route's flags for the current game state, counts the selectable
   * lines and places the cursor. pushState and popState save and restore the screen, route and
   * cursor on a stack indexed by stackDepth.
   */

    private static void clearHudImages()
    {
        backgroundImage2 = null;
        sprites[46] = null;
        sprites[48] = null;
        sprites[49] = null;
    }

    private static void loadLevelTables()
    {
        // Parses chunk 1 of the open resource in two passes: the first sizes each table by tag,
        // and the second fills it.
        int tableCount = 0;
        int recordCount = 0, pos = 0, idx, size = 0;
        int siz[][] = new int[15][2];
        byte data[] = loadResourceChunk(1);
        
        // Count records & determine buffer size
        
        while(pos < data.length)
        {
            // Each record starts with a tag byte; tag 9 carries two extra 16-bit header values
            // before its count byte.
            idx = data[pos++] & 0xFF;
            if(idx == 9)
                pos += 4;
            
            size = data[pos++] & 0xFF;
            // siz[tag][0] counts the records with that tag and siz[tag][1] keeps the largest value
            // count, so each table is allocated as records × widest row.
            siz[idx][0]++;
            if(size > siz[idx][1])
                siz[idx][1] = size;
            
            // Values are two bytes each, so the parser skips count*2 bytes to reach the next tag.
            pos += size * 2;
            
            recordCount++;
        }
        
        // Load tables
        pos = 0; idx = 0;
        // Tag-9 rows store their two header values in columns 0 and 1, so they need two more
        // columns than the widest count.
        siz[9][1] += 2;
        dataTable2 = new int[siz[2][0]][siz[2][1]];
        dataTable3 = new int[siz[3][0]][siz[3][1]];
                
        dataTable5 = new int[siz[5][0]][siz[5][1]];
        stageTable = new int[siz[6][0]][siz[6][1]];
        dataTable7 = new int[siz[7][0]][siz[7][1]];
        
        dataTable9 = new int[siz[9][0]][siz[9][1]];
        dataTable12 = new int[siz[12][0]][siz[12][1]];
        dataTable13 = new int[siz[13][0]][siz[13][1]];
        cardData = new int[siz[14][0]][siz[14][1]];
        
        // Row counters are cleared so the second pass can reuse siz[tag][0] as the next row to
        // write in each table.
        for(int l = 0; l < siz.length; l++)
        {
            siz[l][0] = 0;
        }
        
        for(int l = 0; l < recordCount; l++)
        {
            switch(idx = data[pos++] & 0xFF)
            {
                case 2: 
                    size = data[pos++] & 0xFF;
                    for(int j = 0; j < size; j++)
                        dataTable2[siz[2][0]][j] = (short) ((data[pos++]&0xFF)+((data[pos++]&0xFF) << 8));
                    siz[2][0]++;
                    break;
                    
                case 3: 
                    size = data[pos++] & 0xFF;
                    for(int j = 0; j < size; j++)
                        dataTable3[siz[3][0]][j] = (short) ((data[pos++]&0xFF)+((data[pos++]&0xFF) << 8));
                    siz[3][0]++;
                    break;
                    
                case 5: 
                    size = data[pos++] & 0xFF;
                    for(int j = 0; j < size; j++)
                        dataTable5[siz[5][0]][j] = (short) ((data[pos++]&0xFF)+((data[pos++]&0xFF) << 8));
                    siz[5][0]++;
                    break;
                    
                case 6: 
                    size = data[pos++] & 0xFF;
                    for(int j = 0; j < size; j++)
                        stageTable[siz[6][0]][j] = (short) ((data[pos++]&0xFF)+((data[pos++]&0xFF) << 8));
                    siz[6][0]++;
                    break;
                    
                case 7: 
                    size = data[pos++] & 0xFF;
                    for(int j = 0; j < size; j++)
                        dataTable7[siz[7][0]][j] = (short) ((data[pos++]&0xFF)+((data[pos++]&0xFF) << 8));
                    siz[7][0]++;
                    break;
                    
                case 9:  
                    // Header values fill columns 0 and 1, and the values that follow start at
                    // column 2.
                    dataTable9[siz[9][0]][0] = (short) ((data[pos++]&0xFF)+((data[pos++]&0xFF) << 8));
                    dataTable9[siz[9][0]][1] = (short) ((data[pos++]&0xFF)+((data[pos++]&0xFF) << 8));
                    size = data[pos++] & 0xFF;
                    for(int j = 2; j < size + 2; j++)
                        dataTable9[siz[9][0]][j] = (short) ((data[pos++]&0xFF)+((data[pos++]&0xFF) << 8));
                    siz[9][0]++;
                    break;
                    
                case 10: 
                    size = data[pos++] & 0xFF;
                    for(int j = 0; j < size; j++)
                        dataTable10[siz[10][0]][j] = (short) ((data[pos++]&0xFF)+((data[pos++]&0xFF) << 8));
                    siz[10][0]++;
                    break;
                    
                case 11: 
                    size = data[pos++] & 0xFF;
                    for(int j = 0; j < size; j++)
                        dataTable11[siz[11][0]][j] = (short) ((data[pos++]&0xFF)+((data[pos++]&0xFF) << 8));
                    siz[11][0]++;
                    break;
                    
                case 12: 
                    size = data[pos++] & 0xFF;
                    for(int j = 0; j < size; j++)
                        dataTable12[siz[12][0]][j] = (short) ((data[pos++]&0xFF)+((data[pos++]&0xFF) << 8));
                    siz[12][0]++;
                    break;   
                    
                case 13: 
                    size = data[pos++] & 0xFF;
                    for(int j = 0; j < size; j++)
                        dataTable13[siz[13][0]][j] = (short) ((data[pos++]&0xFF)+((data[pos++]&0xFF) << 8));
                    siz[13][0]++;
                    break;    
                    
                case 14: 
                    size = data[pos++] & 0xFF;
                    for(int j = 0; j < size; j++)
                        cardData[siz[14][0]][j] = (short) ((data[pos++]&0xFF)+((data[pos++]&0xFF) << 8));
                    siz[14][0]++;
                    break;   
            }
        }
        
        // Three bytes per card; for example, two cards give six entries, with entry p taken from
        // row p/3, column 6+p%3.
        dataBuffer = new byte[cardData.length * 3];
        
        for(pos = 0; pos < dataBuffer.length; pos++)
        {
            dataBuffer[pos] = (byte) cardData[pos / 3][6 + pos % 3];
        }
                
        // Bubble sort ascending. Java bytes are signed, so values of 128 and above compare as
        // negative and end up first.
        for (int j = dataBuffer.length - 1; j > 0;j--)
        {
            for(int l = 0;l < j;l++)
            {
                if(dataBuffer[l + 0 ] > dataBuffer[l + 1])
                {
                    size = dataBuffer[l + 0];
                    dataBuffer[l + 0] = dataBuffer[l + 1];
                    dataBuffer[l + 1] = (byte) size;
                }
            }
        }
        
    }

    private static void unloadGroup(int idx)
    {
        // Stops all playback before releasing sound data.
        SoundManager.stopAll();

        if (idx == 2)
        {
            // Group 2 always clears the fixed sound slots 15 to 21, whatever stage offset was used
            // when it was loaded.
            for (int j = 15; j <= 21; j++)
            {
                SoundManager.dataStreams[j] = null;
                System.gc();
            }
        }
        else
        {
            for(int l = 0;l < Groups.groupTable[idx].length;l++)
            {
                SoundManager.dataStreams[Groups.groupTable[idx][l]] = null;
                System.gc();
            }
        }
    }

    private static void loadSoundGroup(int idx)
    {
        // Opens the sound resource; chunk ids below are read from it until clearResource closes
        // it.
        loadResource("/snd", true);

        for (int j = 0; j < Groups.groupTable[idx].length; j++)
        {
            int id;

            if (idx == 2)
            {
                // Group 2 ids are shifted by the current stage's column 11, so stageTable must
                // already be loaded and levelIndex valid.
                id = Groups.groupTable[idx][j] + stageTable[levelIndex][11];
            }
            else
            {
                id = Groups.groupTable[idx][j];
            }

            byte[] data;

            // Negative ids are passed 1 as the third argument, all others 2.
            SoundManager.loadSound(data = loadResourceChunk(id), id, id < 0 ? 1 : 2, SoundManager.preload);
            System.gc();
        }

        clearResource();
    }

    // Runs one step of the loading sequence per call
    private void advanceLoading()
    {
        // Each call advances one step and then runs that step's work; once at 15, further calls
        // repeat step 15 without advancing.
        if (delay != 15)
        {
            delay++;
        }

        switch (delay)
        {
            case 0:
                return;

            case 1:
                // Runs buildMenus before prepareScreen; exitFlag 1 prepares screen 8 and every
                // other target prepares screen 9.
                emptyRow = new int[102];
                emptyRow[100] = 52;
                emptyRow[101] = 49;
                releaseLevelAssets();

                if (exitFlag == 1)
                {
                    loadLevel2(8);
                }
                else
                {
                    loadLevel2(9);
                }

                System.gc();
                return;

            case 2:
                // Sound groups 0 and 1 are loaded before the level tables; group 2 depends on
                // stageTable and is not loaded here.
                backImage = null;
                loadSoundGroup(0);
                loadSoundGroup(1);
                loadResource("/l", true);
                loadLevelTables();
                clearResource();
                // Leaves "/sm" open so steps 3 and 5 can read sprite chunks from it; step 5 closes
                // it.
                loadResource("/sm", true);
                return;

            case 3:
                loadSprite(13, 0);
                loadSprite(14, 1);
                return;

            case 4:
                return;

            case 5:
                loadSprite(16, 3);
                loadSprite(17, 4);
                loadSprite(18, 5);
                clearResource();
                return;

            case 6:
                return;

            case 8:
                loadResource("/sm", true);
                // loadSprite returns at once when the slot is already filled, so the repeated
                // calls for sprite 44 do nothing.
                loadSprite(44, 31);
                loadSprite(20, 7);
                loadSprite(22, 9);
                loadSprite(43, 30);
                loadSprite(44, 31);
                loadSprite(44, 31);
                return;

            case 9:
                loadSprite(19, 6);
                return;

            case 10:
                clearResource();
                return;

            case 11:
                // The splash image is created only once and only for target 0; a failed load is
                // ignored, and the splash stays null.
                if (backgroundImage == null && exitFlag == 0)
                {
                    try
                    {
                        backgroundImage = Image.createImage("/sp");
                        return;
                    }
                    catch (Exception e)
                    {
                        return;
                    }
                }
                break;

            case 12:
                return;

            case 13:
                return;

            case 14:
                // For targets 1 to 3, this drops the group-2 sound slots and reloads group 0;
                // unloadGroup also stops any sound that is playing.
                switch (exitFlag)
                {
                    case 1:
                    case 2:
                    case 3:
                        unloadGroup(2);
                        loadSoundGroup(0);
                        break;

                    default:
                        break;
                }
                return;

            case 15:
                switch (exitFlag)
                {
                    case 0:
                        setGameState(2);
                        break;

                    case 1:
                        startGame();
                        setGameState(26);
                        break;

                    case 2:
                        // buyPending is set before the route opens, so setActiveRoute and later
                        // pushState calls do not preset the timers to 5000.
                        buyPending = true;
                        setActiveRoute(intBuffer, 1);

                        if (running)
                        {
                            blocks = new AnimatedSprite[5];
                            loadResource("/si", true);
                            loadSprite(65, 15);
                            sprites[65].buildImage(0, 0, -1, -1);
                            clearResource();
                        }

                        setGameState(3);
                        break;

                    case 4:
                        setGameState(22);
                        break;

                    default:
                        break;
                }

                // Clears the loading flag and resets the target, so a load started without setting
                // exitFlag enters state 3.
                exitFlag = 2;
                fadeDone = false;
                break;

            default:
                break;
        }
    }

    private static void drawLoading(Graphics graphics)
    {
        // Clears the full 176×204 area used as the screen size throughout this class.
        graphics.setColor(132387);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        if (delay < 0)
        {
            return;
        }

        // The step count reaches 15 against a total of 14, so drawLoadingBar's cap keeps the bar
        // inside its track.
        drawLoadingBar(graphics, delay, 14);
    }

    private static void drawLoadingBar(Graphics graphics, int step, int total)
    {
        drawReels(graphics, 0, 0, 50, 153, false, false);

        int width;

        // Width scales linearly: step 7 of 14 gives 161*7/14 = 80, and step 15 gives 172, which is
        // capped to 161.
        if ((width = 161 * step / total) > 161)
        {
            width = 161;
        }

        graphics.setColor(132387);
        graphics.fillRect(16, 145, 148, 16);
        // The clip reveals the bar sprite only up to 7+width pixels from the left, so the bar
        // grows without a separate image per step.
        graphics.setClip(0, 0, 7 + width, 204);
        sprites[9].drawFrame(graphics, 0, 88, 153, 0);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        try
        {
            // Chunk 105 is decoded as UTF-8; any exception, including an unsupported encoding,
            // just skips the label.
            sprites[3].drawString(graphics, new String(getChunkBytes(105), "UTF-8"), 88, 153, 3);
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    private static void drawHelpPage(Graphics graphics)
    {
        // Pages below 1 show only a title and text, with text id 267+introStep.
        if (introStep < 1)
        {
            drawMessage(graphics, 2, -1, -1, 650, 267 + introStep);
            return;
        }

        if (introStep < 11)
        {
            int page;

            if ((page = introStep - 1) == 18)
            {
                page++;
            }

            if (page == 19 || page == 19 || page == 19 || page == 19)
            {
                page -= 13;
            }

            // Pages 1 to 10 pair frame page of sprite 16 with title 533+page and text 565+page;
            // for example, introStep 3 gives page 2, frame 2, title 535 and text 567.
            drawMessage(graphics, 2, 16, page, 533 + page, 565 + page);
            return;
        }

        int page;

        // Only introStep 12 to 15 match a case here; 11 and anything above 15 draw nothing.
        switch (page = introStep - 11)
        {
            case 1:
                drawMessage(graphics, 2, 73, 0, 648, 364);
                return;

            case 2:
                drawMessage(graphics, 2, 62, 6, 647, 366);
                return;

            case 3:
                drawMessage(graphics, 2, 78, 12, 646, 367);
                return;

            case 4:
                drawMessage(graphics, 2, 56, 13, 645, 369);
                break;

            default:
                break;
        }
    }

    // Draws an optional title, sprite frame and wrapped text, centred vertically as one block
    private static void drawMessage(Graphics graphics, int font, int spriteIndex, int frame, int titleId, int textId)
    {
        // A negative titleId, spriteIndex or textId leaves that part out of both the height total
        // and the drawing.
        sprites[font].reset();

        int frameX = 0;
        int frameY = 0;
        int frameWidth = 0;
        int frameHeight = 0;
        int totalHeight = 0;
        short[] lines = null;

        if (titleId >= 0)
        {
            totalHeight = 0 + (sprites[font].getLineHeight() + 7);
        }

        if (spriteIndex >= 0)
        {
            // Frame bounds come back as left, top, right and bottom in Indicator.bounds, so width
            // and height are differences and the stored offsets re-align the frame when it is
            // drawn.
            sprites[spriteIndex].getBounds(Sprite.bounds, frame, 0, 0, 0);
            frameX = Sprite.bounds[0];
            frameY = Sprite.bounds[1];
            frameWidth = Sprite.bounds[2] - frameX;
            frameHeight = Sprite.bounds[3] - frameY;
            totalHeight += frameHeight + 7;
        }

        if (textId >= 0)
        {
            // Wraps at 169 pixels; the block grows by lines[0]+1 rows, each fontHeight+lineSpacing
            // tall.
            lines = sprites[font].wrapText(getChunkBytes(textId), 169);
            totalHeight += (lines[0] + 1) * (sprites[font].getLineHeight() + sprites[font].lineSpacing);
        }

        // Subtraction binds tighter than the shift, so this is (137-total)/2; a 57-pixel block
        // starts at y 40.
        int drawY = 137 - totalHeight >> 1;

        if (titleId >= 0)
        {
            // 17 is the MIDP Graphics value for HCENTER|TOP, used with x 88, the centre of the
            // 176-pixel width.
            sprites[font].drawString(graphics, getChunkString(titleId), 88, drawY, 17);
            drawY += sprites[font].getLineHeight() + 7;
        }

        if (spriteIndex >= 0)
        {
            // Subtracting frameX and half the width centres the frame on x 88 whatever its drawing
            // origin.
            sprites[spriteIndex].drawFrame(graphics, frame, 88 - frameX - (frameWidth >> 1), drawY - frameY, 0);
            drawY += frameHeight + 7;
        }

        if (textId >= 0)
        {
            // Text bytes are fetched again, so the same chunk must give the same lines computed
            // above.
            sprites[font].drawWrapped(graphics, getChunkBytes(textId), lines, 88, drawY, 0, -1, 17);
        }
    }

    private static void loadSprite(int j, int k2)
    {
        // A filled slot is never reloaded, so a sprite must be set to null before it can be loaded
        // again.
        if (sprites[j] != null)
        {
            return;
        }

        sprites[j] = new Sprite();
        // Reads chunk k2 of whichever resource is currently open, so callers must have called
        // loadResource first.
        sprites[j].load(loadResourceChunk(k2), 0);

        if (j == 77 || j == 65 || j == 18 || j == 64 || j == 20)
        {
            // These sprites have every image built up front, after which their raw data is
            // released.
            for (int l2 = 0; l2 < sprites[j].imageCount; l2++)
            {
                sprites[j].buildImage(l2, 0, -1, -1);
            }
        
            if (j != 79) sprites[j].releaseData();
            return;
        }
        else if (j == 50 ||
                j == 58 || j == 16 ||
                j == 78 || j == 46 ||
                j == 71 || j == 56 ||
                j == 75 || j == 79 ||
                j == 67 || j == 2 ||
                j == 3 || j == 66 ||
                j == 19 || j == 88 ||
                j == 83 || j == 11 ||
                j == 99 || j == 100 ||
                j == 62 || j == 17 ||
                j == 70
               )
        {
            // Marks the sprite as keepLoaded.
            sprites[j].keepLoaded = true;
        }
        else if (j == 108)
        {
            sprites[j].remapColors(0, 2, -1);
        }
    }

    private static void clearSprites()
    {
        // Drops sprites 13, 14, 20, 22 and 23 to 44, which includes all those loaded in loading
        // steps 3 and 8.
        sprites[20] = null;
        sprites[22] = null;
        sprites[43] = null;
        sprites[44] = null;
        sprites[13] = null;
        sprites[14] = null;

        for (int j = 0; j < 20; j++)
        {
            sprites[23 + j] = null;
        }
    }

    private static void pushState()
    {
        // Pre-increments, so the saved entry sits at the new stackDepth and popState reads the
        // same slot.
        stackDepth++;
        savedScreens[stackDepth] = screenId;
        savedRoutes[stackDepth] = curTargets;
        savedPositions[stackDepth] = cursor;

        // A pushed screen always starts with the cursor on entry 1.
        cursor = 1;

        screenTicks = 0;
        elapsed = 0L;

        // When no purchase is pending, both timers are preset to 5000 instead of 0.
        if (!buyPending)
        {
            screenTicks = 5000;
            elapsed = 5000L;
        }

        animFrames = 8;
        cursorStepDir = 0;
    }

    private static void popState()
    {
        // Screen 14 is restored without reactivating its saved route, so curTargets keeps whatever
        // is current.
        if (savedScreens[stackDepth] != 14)
        {
            setActiveRoute(savedRoutes[stackDepth], savedPositions[stackDepth]);
        }

        setGameState(savedScreens[stackDepth]);
        stackDepth--;

        screenTicks = 0;
        elapsed = 0L;
        redrawFlags = -1;

        // Marks the cursorY bits plus 0x1C00, the same bits setActiveRoute sets, so the restored
        // screen is redrawn.
        dirtyFlags = cursorY;
        dirtyFlags |= 0x1C00;

        // Returning to battleRoute or intBuffer clears buyPending, so the block below presets the
        // timers to 5000 and sets buyPending again.
        if (curTargets == battleRoute ||
                curTargets == intBuffer)
        {
            buyPending = false;
        }

        if (!buyPending)
        {
            screenTicks = 5000;
            elapsed = 5000L;
            buyPending = true;
        }
    }

    private static void resetStates()
    {
        // Stack slots 0 to 7 are cleared; routes and positions go null and zero, while
        // savedScreens is left as it is.
        stackDepth = -1;

        screenTicks = 0;
        elapsed = 0L;

        for (int j = 0; j < 8; j++)
        {
            savedRoutes[j] = null;
            savedPositions[j] = 0;
        }
    }

    private static void openRoute(int aTargets[])
    {
        // intBuffer and emptyRow replace the current route without saving it, so popState cannot
        // return from them.
        if (aTargets == intBuffer ||
                aTargets == emptyRow)
        {
            screenTicks = 0;
            elapsed = 0L;
        }
        else
        {
            pushState();
        }

        // List screens other than exitScreen open with the cursor on entry 2, and all others on
        // entry 1.
        if (isListScreen(aTargets) &&
                aTargets != exitScreen)
        {
            setActiveRoute(aTargets, 2);
        }
        else
        {
            setActiveRoute(aTargets, 1);
        }

        if (!buyPending)
        {
            screenTicks = 5000;
            elapsed = 5000L;
        }
    }

    private static int findEntry(int aTargets[], int j)
    {
        // Scans only the entry slots 1 to length-3 and matches the low 16 bits, ignoring the flag
        // bits; it returns the first match or -1.
        for (int l = 1; l < aTargets.length - 2; l++)
        {
            if ((aTargets[l] & 0xFFFF) == j)
            {
                return l;
            }
        }
      
        return -1;
    }

    private static void setActiveRoute(int arr[], int k2)
    {
        // Every route change resets the animation to frame 0 of 8 and marks the 0x1C00 redraw
        // bits.
        dirtyFlags = 7 << 10;
        animFrames = 8;
        cursorStepDir = 0;
        
        if(arr == altTargets)
        {
            if (SoundManager.isPlaying(12))
            {
                SoundManager.stopAll();
            }

              // Clears both 0x80000 and 0x10000 on entry 54 of altTargets.
              arr[findEntry(arr, 54)] &= ~0x90000;
        }
        
        if (arr == intBuffer)
        {
            // Sound 12 is restarted only if it is not already playing and no refresh was
            // requested; the refresh request is consumed either way.
            if (!SoundManager.isPlaying(12) && !needsRefresh)
            {
                choiceIndex = -1;
                SoundManager.stopAll();
                SoundManager.playSound(12, 1);
            }

            needsRefresh = false;

            int i1 = findEntry(arr, 26);
            int j1 = findEntry(arr, 617);
            int k1 = findEntry(arr, 24);

            // When levelData[0] is 0, entries 26 and 24 get 0x20000 and 617 is cleared and becomes
            // the default cursor; otherwise 24 and 26 are cleared, 617 is set and 26 becomes the
            // default. An explicit cursor other than 1 is kept.
            if (levelData[0] == 0)
            {
                if (i1 >= 0)
                {
                    arr[i1] |= 0x20000;
                }

                if (k1 >= 0)
                {
                    arr[k1] |= 0x20000;
                }

                if (j1 >= 0)
                {
                    arr[j1] &= ~0x20000;

                    if (k2 == 1)
                    {
                        k2 = j1;
                    }
                }
            }
            else
            {
                if (k1 >= 0)
                {
                    arr[k1] &= ~0x20000;
                }

                if (j1 >= 0)
                {
                    arr[j1] |= 0x20000;
                }

                if (i1 >= 0)
                {
                    arr[i1] &= ~0x20000;

                    if (k2 == 1)
                    {
                        k2 = i1;
                    }
                }
            }
        }
        else if (arr == battleRoute)
        {
            int j2 = findEntry(arr, 24);
            int i2 = findEntry(arr, 37);
            int l1 = findEntry(arr, 40);
            int k3 = findEntry(arr, 43);
            
            // All four entries are cleared first; outside mode 9, entries 24, 37 and 40 get
            // 0x20000 again, so only 43 stays cleared.
            arr[j2] &= ~0x20000;
            arr[i2] &= ~0x20000;
            arr[l1] &= ~0x20000;
            arr[k3] &= ~0x20000;

            if(mode != 9)
            {
                arr[j2] |= 0x20000;
                arr[i2] |= 0x20000;
                arr[l1] |= 0x20000;
            }
        }
        else if (arr == menuSecond)
        {
            for (int j = 0; j < 5; j++)
            {
                int l2;
      
                if ((l2 = findEntry(arr, optionIndices[j])) < 0)
                {
                    continue;
                }
          
                boolean flag = true;

                // An option's 0x10000 bit is cleared only if all four of its completedFlags are
                // true; for example, option 2 checks flags 8 to 11.
                for (int k3 = 0; k3 < 4; k3++)
                {
                    if (!completedFlags[j * 4 + k3])
                    {
                        flag = false;
                    }
                }
          
                if (flag)
                {
                    arr[l2] &= ~0x10000;
                }
                else
                {
                    arr[l2] |= 0x10000;
                }
            }
        
            int i2 = findEntry(arr, 629);

            // Entry 629 has 0x10000 cleared only when levelData[7] equals 10.
            if (levelData[7] == 10)
            {
                arr[i2] &= ~0x10000;
            }
            else
            {
                arr[i2] |= 0x10000;
            }
        }

        curTargets = arr;
        cursor = k2;
        lineCount = 0;
        hasTools = 0;

        // Entries with 0x20000 are not counted at all; of the rest, those with 0x80000 count as
        // lines but not in hasTools.
        for (int j = 1; j <= curTargets.length - 3; j++)
        {
            if ((curTargets[j] & 0x20000) == 0)
            {
                lineCount++;

                if ((curTargets[j] & 0x80000) == 0)
                {
                    hasTools++;
                }
            }
        }

        // 0xA0000 is 0x80000|0x20000. The cursor walks forward, wrapping from length-3 back to 1,
        // until it reaches an entry with neither bit. The hasTools check guarantees such an entry
        // exists, so the loop ends.
        if (hasTools > 0)
        {
            while ((curTargets[cursor] & 0xA0000) != 0)
            {
                cursor++;

                if (cursor > curTargets.length - 3)
                {
                    cursor = 1;
                }
            }
        }

        columnCount = computeRouteSize();
        updateScrollOffset();

        redrawFlags = -1;
        // The last two route slots are taken as rightSoftKey and leftSoftKey.
        rightSoftKey = curTargets[curTargets.length - 2];
        leftSoftKey = curTargets[curTargets.length - 1];
    }

    // Label 3 means no label on that side; the first argument goes right, the second left
    private static void drawHud(final Graphics graphics, final int rightLabel, final int leftLabel)
    {
        int savedPalette;

        // In compact mode on screen 14, the bottom strip is left as it is; otherwise a 10-pixel
        // strip at y 194 is filled and frame 14 of sprite 6 is drawn centred on it.
        if (warnShown)
        {
            savedPalette = sprites[2].palette;

            if (screenId != 14)
            {
                graphics.setColor(bgColor);
                graphics.fillRect(0, 194, 176, 10);
                sprites[6].drawFrame(graphics, 14, 88, 194, 0);
            }
        }
        else
        {
            graphics.setColor(bgColor);
            graphics.fillRect(0, 194, 176, 10);
            sprites[6].drawFrame(graphics, 14, 88, 194, 0);
            savedPalette = sprites[2].palette;
        }

        if (leftLabel != 3)
        {
            // Left labels are anchored at x 2 and right labels at x 168, both on y 203; the values
            // 36 and 40 equal MIDP's LEFT|BOTTOM and RIGHT|BOTTOM.
            sprites[2].drawText(graphics, getChunkBytes(leftLabel), 2, 203, 36);
        }

        if (rightLabel != 3)
        {
            sprites[2].drawText(graphics, getChunkBytes(rightLabel), 168, 203, 40);
        }

        // Restores the palette of sprite 2 as it was before the labels were drawn.
        sprites[2].setPalette(savedPalette);
    }

    private static int computeRouteSize()
    {
        // Returns 3 for the three small menus, 7 for battleRoute and 100 for every other route.
        if (curTargets == intBuffer ||
              curTargets == menuSecond || curTargets == altTargets)
        {
            return 3;
        }
        else if (curTargets == battleRoute)
        {
            return 7;
        }

        return 100;
    }

    private static int getHudCenter()
    {
        // List screens other than intBuffer and altTargets centre on x 129; everything else uses
        // 88, half the 176-pixel width.
        if (curTargets == intBuffer || curTargets == altTargets)
        {
            return 88;
        }
        else if (isListScreen(curTargets))
        {
            return 129;
        }
        return 88;
    }

  /*
   * Runs the menu and screen-navigation layer of a game canvas, keeping all of its state in static
   * fields that the rest of the program shares. A screen is an int array held in curTargets. Entries
   * from index 1 up to length-3 are items: their low 16 bits are action ids and their high bits mark
   * entries that are disabled or skipped. The last two entries are the action codes of the two soft
   * keys. Each frame, updateFrame or updateIntro calls handleInput, which reads keyState, moves
   * cursor, and then runs executeAction either at once or after actionDelay has run out.
   * executeAction switches routes, sets mode and level, saves, and changes the game state.
   */

   /**
    * Picks a code from the identity of the current route, returning 102 for any route not listed
    * here.
    */
   private static int screenCode() {
      return curTargets == intBuffer?126:(curTargets == altTargets?120:(curTargets == battleRoute?104:(curTargets == menuSecond?63:102)));
   }

   /**
    * On these screens the cursor stops at the first and last item instead of wrapping. The check
    * is by reference, not by content.
    */
   private static boolean isListScreen(int[] targets) {
      return targets == creditsScreen || targets == aboutScreen || targets == loadingScreen || targets == soundScreen || targets == continueScreen || targets == exitScreen || targets == levelScreen || targets == bonusTable || targets == settingsScreen || targets == highScoreScreen;
   }

   /**
    * Returns UTF-8 text for a chunk id. For ids 39 to 42, chunk 29 or 30 is appended according to
    * a flag; id 40 uses the reverse mapping, so dirty true appends 30. Building id 102 also copies
    * coins2 into clock and saves, on every call.
    */
   private static byte[] getTextBytes(int id) {
      if(id == 41) {
         return concatBytes(getChunkBytes(id), getChunkBytes(SoundManager.musicEnabled?29:30));
      } else if(id == 42) {
         return concatBytes(getChunkBytes(id), getChunkBytes(SoundManager.soundEnabled?29:30));
      } else if(id == 40) {
         return concatBytes(getChunkBytes(id), getChunkBytes(dirty?30:29));
      } else if(id == 39) {
         return concatBytes(getChunkBytes(id), getChunkBytes(soundOn?29:30));
      } else if(id == 102) {
         clock = coins2;
         saveGame();

         try {
            String text = null;
            if(bonusTime != 0L) {
               text = (new String(getChunkBytes(101), "UTF-8")) + "\n";
               text = text + (new String(getChunkBytes(284), "UTF-8")) + " " + decorateName(formatNumber(bonusTime)) + "\n\n";
            } else {
               text = (new String(getChunkBytes(670), "UTF-8")) + "\n";
            }

            text = text + (new String(getChunkBytes(102), "UTF-8"));
            return text.getBytes("UTF-8");
         } catch (Exception ex) {
            return getChunkBytes(id);
         }
      } else {
         return getChunkBytes(id);
      }
   }

   /**
    * Reads both soft key codes from the route's last two entries. When the selected item has bit
    * 65536 set, code 49 becomes 3, so the selecting soft key does nothing on that item.
    */
   private static void updateCursorCodes() {
      rightSoftKey = curTargets[curTargets.length - 2];
      leftSoftKey = curTargets[curTargets.length - 1];
      if((curTargets[cursor] & 65536) != 0) {
         if(rightSoftKey == 49) {
            rightSoftKey = 3;
         }

         if(leftSoftKey == 49) {
            leftSoftKey = 3;
         }
      }

   }

   private static void updateScrollOffset() {
      byte MAX_VISIBLE = 2;
      int half = columnCount / MAX_VISIBLE;
      // When every line fits, the list always starts at index 1.
      if(lineCount > columnCount) {
         int before = 0;

         int after;
         // Walks upward from the line above the cursor and counts at most half lines that lack bit
         // 131072. Flagged lines are passed over but not counted toward the window.
         for(after = cursor - 1; after > 0 && before < half; --after) {
            if((curTargets[after] & 131072) == 0) {
               ++before;
            }
         }

         int limit = after + 1;
         after = 0;

         int offset;
         // Counts up to half lines below the cursor. For an even columnCount the scan starts at
         // the cursor itself; for an odd one it starts one line past it.
         for(offset = cursor + columnCount % MAX_VISIBLE; offset <= curTargets.length - 3 && after < half; ++offset) {
            if((curTargets[offset] & 131072) == 0) {
               ++after;
            }
         }

         // Any shortfall below moves the window up by half - after. Example: columnCount 5, cursor
         // 6, items 1..7 none flagged. The upward scan stops with limit 4, the downward scan
         // counts only item 7 so after is 1, and firstVisibleLine becomes 4 - (2 - 1) = 3, showing
         // items 3 to 7.
         offset = limit - (half - after);
         if(offset != firstVisibleLine) {
            firstVisibleLine = offset;
         }

      } else {
         firstVisibleLine = 1;
      }
   }

   /**
    * Takes one of three paths. During the first 733 of elapsed it does nothing. When idle (no
    * delay and buyPending true) it handles keys. Otherwise it counts actionDelay down by
    * frameDelta and fires the item under the cursor once the delay is used up, or at once if
    * buyPending was cleared.
    */
   private static void handleInput() {
      if(elapsed < 733L) {

      } else if(actionDelay <= 0 && buyPending) {
         if(cheatTimerA > 0) {
            --cheatTimerA;
         }

         if(cheatTimerB > 0) {
            --cheatTimerB;
         }

         // key sequence detection on the main menu
         if(curTargets == intBuffer) {
            // A matching key advances sequence A and restarts B. A non-matching key press restarts
            // A only, so progress in B survives keys that match neither pattern.
            if((keyState & cheatPatternA[cheatIndexA]) != 0) {
               ++cheatIndexA;
               cheatIndexB = 0;
               if(cheatIndexA == cheatPatternA.length) {
                  cheatActive = !cheatActive;
                  cheatIndexA = 0;
                  // The timer is set only when the flag turns on; turning it off leaves
                  // cheatTimerA unchanged.
                  if(cheatActive) {
                     cheatTimerA = 60;
                  }
               }
            } else if((keyState & cheatPatternB[cheatIndexB]) != 0) {
               ++cheatIndexB;
               cheatIndexA = 0;
               if(cheatIndexB == cheatPatternB.length) {
                  resetUnlocks();
                  cheatIndexB = 0;
                  cheatTimerB = 60;
               }
            } else if(keyState != 0) {
               cheatIndexA = 0;
            }
         }

         int before = cursor;
         int offset = cursorLevel;
         byte LEVELS_PER_LINE = 10;
         byte CHEAT_ARTIFACT_STEP = 8;
         byte GRID_SIZE = 100;
         // Level grid of 100 cells, 10 per row, of which only columns 0 to 7 are used. Vertical
         // moves add 90 or 10 modulo 100, so rows wrap from top to bottom; for example, cursor 5
         // plus 90 becomes 95.
         if(curTargets == emptyRow) {
            if((keyState & 257) != 0) {
               cursor = (cursor + 90) % GRID_SIZE;
            } else if((keyState & 16386) != 0) {
               cursor = (cursor + LEVELS_PER_LINE) % GRID_SIZE;
            } else if((keyState & 1028) != 0) {
               cursor = (cursor + GRID_SIZE - 1) % GRID_SIZE;
               // Stepping left from column 0 lands on column 9, and adding 8 wraps within the same
               // row to column 7: 30 becomes 29, then 37.
               if(cursor % LEVELS_PER_LINE == LEVELS_PER_LINE - 1) {
                  cursor = (cursor + CHEAT_ARTIFACT_STEP) % GRID_SIZE;
               }
            } else if((keyState & 4104) != 0) {
               cursor = (cursor + 1) % GRID_SIZE;
               // Stepping right from column 7 lands on column 8, and subtracting 8 wraps back to
               // column 0 of the same row: 37 becomes 38, then 30.
               if(cursor % LEVELS_PER_LINE == CHEAT_ARTIFACT_STEP) {
                  cursor -= CHEAT_ARTIFACT_STEP;
               }
            }
         } else if(hasTools > 0) {
            for(int cell = 0; cell < 14; ++cell) {
               if(cell != cursor && cellHeights[cell] > 0) {
                  cellHeights[cell] -= 2;
               } else if(cell == cursor && cellHeights[cell] < 12) {
                  cellHeights[cell] += 2;
               }
            }

            if((keyState & 257) != 0) {
               dirtyFlags |= 8192;
               // cursorStepDelay 2 is decremented to 1 this same frame and to 0 on the next, so the step
               // itself runs on the second frame after the press.
               if(cursorStepDelay < 0) {
                  cursorStepDir = -1;
                  cursorStepDelay = 2;
               }
            } else if((keyState & 16386) != 0) {
               dirtyFlags |= 8192;
               if(cursorStepDelay < 0) {
                  cursorStepDir = 1;
                  cursorStepDelay = 2;
               }
            }
         }

         if((keyState & 1048576) != 0) {
            if(rightSoftKey != 3) {
               executeAction(rightSoftKey);
            }
         } else if((keyState & 524288) != 0) {
            if(leftSoftKey != 3) {
               executeAction(leftSoftKey);
            }
         } else if((keyState & 2064) != 0) {
            redrawFlags |= 32;
            // Items with bit 65536 set cannot be selected.
            if((curTargets[cursor] & 65536) == 0) {
               if(curTargets == emptyRow) {
                  backImage = null;
                  // A grid cell maps to level row*7 + column. For example, cell 23 gives level 2*7
                  // + 3 = 17 and levelIndex 17/7 = 2.
                  level = cursor / LEVELS_PER_LINE * 7 + cursor % LEVELS_PER_LINE;
                  levelIndex = cursor / LEVELS_PER_LINE;
                  buyPending = false;
                  levelIndex = level / 7;
                  mode = 9;
                  resetTimer();
                  setGameState(13);
               } else if(hasTools > 0 && actionDelay <= 0) {
                  // Listed ids run at once. Any other id only sets actionDelay to 366 with
                  // buyPending still true, and the bottom branch then runs the item under the
                  // cursor once the delay is used up.
                  switch(curTargets[cursor]) {
                  case 6:
                  case 8:
                  case 9:
                  case 12:
                  case 15:
                  case 18:
                  case 24:
                  case 27:
                  case 32:
                  case 33:
                  case 34:
                  case 36:
                  case 37:
                  case 39:
                  case 40:
                  case 41:
                  case 42:
                  case 43:
                  case 502:
                     buyPending = false;
                     executeAction(curTargets[cursor]);
                     break;
                  default:
                     actionDelay = 366;
                  }
               }
            }
         }

         if(cursorStepDelay == 0) {
            if(cursorStepDir == 1) {
               // Skips entries carrying any of bits 131072, 524288 or 1048576. List screens stop
               // at the end item, while other screens wrap to index 1 or to length-3.
               do {
                  ++cursor;
                  if(cursor > curTargets.length - 3) {
                     if(isListScreen(curTargets)) {
                        --cursor;
                     } else {
                        cursor = 1;
                     }
                  }
               } while((curTargets[cursor] & 1703936) != 0);

               updateScrollOffset();
            } else if(cursorStepDir == -1) {
               do {
                  --cursor;
                  if(cursor <= 0) {
                     if(isListScreen(curTargets)) {
                        ++cursor;
                     } else {
                        cursor = curTargets.length - 3;
                     }
                  }
               } while((curTargets[cursor] & 1703936) != 0);

               updateScrollOffset();
            }

            // Any cursor move restarts the highlight animation at frame 5 and sets the redraw bit
            // 32 in redrawFlags.
            if(before != cursor || offset != cursorLevel) {
               animFrames = 5;
               redrawFlags |= 32;
            }
         }

         if(cursorStepDelay >= 0) {
            --cursorStepDelay;
         }

         if(cursor != before) {
            finished2 = false;
         }

      } else {
         actionDelay = (int)(actionDelay - frameDelta);
         if(actionDelay > 0 && buyPending) {

         } else {
            // executeAction sets buyPending back to true for any item without bit 65536, which
            // returns handleInput to normal key handling.
            executeAction(curTargets[cursor]);
         }
      }
   }

   /**
    * Runs the action for one route entry. An entry with bit 65536 is ignored and leaves buyPending
    * unchanged. Otherwise the low 16 bits pick the case, and buyPending is set to true afterwards,
    * even for ids that have no case.
    */
   private static void executeAction(int index) {
      if((index & 65536) != 0) {

      } else {
         // the low 16 bits hold the action id
         int code = index & 65535;
         finished2 = false;
         switch(code) {
         // Goes back one state. On the level grid it also saves and shows chunk 284 followed by a
         // compact form of 1000000.
         case 1:
            popState();
            pageData = null;
            if(curTargets == emptyRow) {
               saveGame();

               try {
                  setPageData(((new String(getChunkBytes(284), "UTF-8")) + " " + formatCompact(1000000L, false)).getBytes("UTF-8"), false);
               } catch (Exception ignored) {
                  ;
               }
            }
            break;
         // Back actions: save when leaving altTargets, and request a refresh when leaving either
         // menu route, the exit screen, or the high score screen before fadeDone.
         case 2:
         case 6:
         case 12:
         case 15:
         case 18:
         case 21:
         case 48:
            if(curTargets == altTargets) {
               saveGame();
            }

            if(curTargets == menuSecond || curTargets == altTargets) {
               needsRefresh = true;
               buyPending = false;
            }

            if(curTargets != highScoreScreen || fadeDone) {
               if(curTargets == exitScreen) {
                  needsRefresh = true;
               }
            } else {
               needsRefresh = true;
            }

            popState();
            break;
         case 5:
            // In mode 9 with a continue available, the current lives are stored as coins before
            // saving.
            if(mode == 9 && continueAvailable) {
               coins = lives;
            }

            saveGame();
            setGameState(1);
            break;
         case 8:
            soundOn = true;
            openRoute(settingsScreen);
            break;
         case 9:
            soundOn = false;
            openRoute(settingsScreen);
            break;
         case 11:
            if(mode == 9 && continueAvailable) {
               coins = lives;
            }

            saveGame();
            exitFlag = 1;
            setGameState(1);
            break;
         case 14:
            coins = lives;
            saveGame();
            pendingExit = true;
            break;
         case 17:
            // lives is capped at coins before the level restarts in state 13.
            if(lives > coins) {
               lives = coins;
            }

            setGameState(13);
            delay = 10;
            break;
         case 20:
            resetGame3();
            popState();
            pageData = getChunkBytes(55);
            break;
         case 22:
            SoundManager.musicEnabled = SoundManager.soundEnabled = true;
            saveGame();
            resetStates();
            setGameState(1);
            break;
         case 23:
            SoundManager.musicEnabled = SoundManager.soundEnabled = false;
            saveGame();
            resetStates();
            setGameState(1);
            break;
         case 24:
            if(!continueAvailable) {
               setGameState(26);
            } else {
               openRoute(continueScreen);
            }
            break;
         case 26:
            mode = 9;
            SoundManager.stopAll();
            backImage = null;
            // lastLevel from 28 to 48 moves up by 21, and levelIndex is then capped at 7. For
            // example, 30 becomes 51 with levelIndex 7, and 48 becomes 69, which gives 9 and is
            // stored as 7.
            if(lastLevel >= 28 && lastLevel < 49) {
               lastLevel += 21;
            }

            levelIndex = lastLevel / 7;
            if(levelIndex > 7) {
               levelIndex = 7;
            }

            resetTimer();
            level = lastLevel;
            setGameState(13);
            break;
         case 27:
            openRoute(altTargets);
            break;
         case 31: {
            mode = 10;
            SoundManager.stopAll();
            // highest is the last of slots 0 to 6 whose levelData is positive. With highest 3 and
            // draws of 2 and 3, target = 2 + 3*7 = 23, giving levelIndex 3.
            int highest = 0;

            for(int slot = 0; slot < 7; ++slot) {
               if(levelData[slot] > 0) {
                  highest = slot;
               }
            }

            int target = randomBelow(6) + randomBelow(highest + 1) * 7;
            levelIndex = target / 7;
            resetTimer();
            level = target;
            setGameState(13);
            break;
         }
         case 32:
            initPage(0, 32);
            break;
         case 33:
            initPage(1, 33);
            break;
         case 34:
            openRoute(highScoreScreen);
            break;
         case 35:
            setGameState(5);
            redrawFlags = -1;
            exiting = true;
            saveGame();
            // Saves, enters state 5, and launches the text of chunk 105 through GameMidlet.launch.
            // Any failure there is swallowed, so the state change stands.
            byte[] bytes = getChunkBytes(105);

            try {
               Platform.loadText(new String(bytes, "UTF-8"), 0);
            } catch (Exception ignored) {
               ;
            }
            break;
         case 36:
            initPage(2, 36);
            break;
         case 37:
            openRoute(levelScreen);
            break;
         case 38:
            popState();
            redrawFlags = -1;
            break;
         case 39:
            soundOn = !soundOn;
            break;
         case 40:
            dirty = !dirty;
            break;
         case 41:
            // Music and effects are tied together; turning them on starts sound 4 at once.
            SoundManager.musicEnabled = !SoundManager.musicEnabled;
            SoundManager.soundEnabled = SoundManager.musicEnabled;
            if(SoundManager.musicEnabled) {
               SoundManager.playSound(4, 1);
            } else {
               SoundManager.stopAll();
            }
            break;
         case 43:
            // Without a continue, the main route is shown at item 1 and state 3 is entered.
            if(continueAvailable) {
               openRoute(soundScreen);
            } else {
               setActiveRoute(intBuffer, 1);
               setGameState(3);
            }
            break;
         case 49:
            // Same dispatch as selecting an item in handleInput, reached here through a soft key
            // code.
            if(hasTools > 0 && actionDelay <= 0) {
               switch(curTargets[cursor]) {
               case 6:
               case 8:
               case 9:
               case 12:
               case 15:
               case 18:
               case 24:
               case 27:
               case 32:
               case 33:
               case 34:
               case 36:
               case 37:
               case 39:
               case 40:
               case 41:
               case 42:
               case 43:
               case 502:
                  buyPending = false;
                  executeAction(curTargets[cursor]);
                  break;
               default:
                  actionDelay = 366;
               }
            }
            break;
         case 52:
            if(curTargets == emptyRow) {
               openRoute(helpScreen);
            } else {
               popState();
            }
            break;
         case 54:
            openRoute(aboutScreen);
            break;
         case 103:
            // In mode 9, coins take the remaining lives, or 3 if none are left. clock is copied
            // from coins2 and saved both before and after startLevel, so the second save records
            // the state after the level has started.
            if(mode == 9) {
               if(lives <= 0) {
                  coins = 3;
               } else {
                  coins = lives;
               }
            }

            clock = coins2;
            saveGame();
            resetTimer();
            startLevel(level);
            setGameState(16);
            clock = coins2;
            saveGame();
            break;
         case 104:
            if(mode == 9) {
               if(lives <= 0) {
                  coins = 3;
               } else {
                  coins = lives;
               }
            }

            clock = coins2;
            setGameState(1);
            saveGame();
            break;
         case 350:
            // Unlocks every flag, sets every levelData slot to 10, sets clock, saves, and opens
            // the level grid.
            for(int slot = 0; slot < unlockedFlags.length; ++slot) {
               unlockedFlags[slot] = true;
            }

            for(int slot = 0; slot < levelData.length; ++slot) {
               levelData[slot] = 10;
            }

            clock = 50000000L;
            saveGame();
            openRoute(emptyRow);
            break;
         case 500: {
            // The random-start modes share one pattern: set mode, stop sound, pick a row, and
            // start at its first level, row*7.
            mode = 3;
            SoundManager.stopAll();
            int row = randomBelow(4);
            if(row == 4) {
               row = 7;
            }

            levelIndex = row;
            resetTimer();
            level = row * 7;
            setGameState(13);
            break;
         }
         case 501: {
            mode = 0;
            SoundManager.stopAll();
            int row = randomBelow(4);
            if(row == 4) {
               row = 7;
            }

            levelIndex = row;
            level = row * 7;
            resetTimer();
            setGameState(13);
            break;
         }
         case 502:
            openRoute(menuSecond);
            break;
         case 504: {
            mode = 1;
            SoundManager.stopAll();
            int row = randomBelow(4);
            if(row == 4) {
               row = 7;
            }

            levelIndex = row;
            level = row * 7;
            resetTimer();
            setGameState(13);
            break;
         }
         case 505: {
            mode = 2;
            SoundManager.stopAll();
            int row = randomBelow(4);
            if(row == 4) {
               row = 7;
            }

            levelIndex = row;
            level = row * 7;
            resetTimer();
            setGameState(13);
            break;
         }
         case 506: {
            mode = 5;
            SoundManager.stopAll();
            int row = randomBelow(4);
            if(row == 4) {
               row = 7;
            }

            levelIndex = row;
            level = row * 7;
            resetTimer();
            setGameState(13);
            break;
         }
         case 617:
            levelIndex = 0;
            openRoute(exitScreen);
            break;
         case 620:
            // dirty is set before startGame, then level 8 is loaded and state 26 entered; case 621
            // differs only in the flag value.
            dirty = false;
            startGame();
            loadLevel2(8);
            setGameState(26);
            break;
         case 621:
            dirty = true;
            startGame();
            loadLevel2(8);
            setGameState(26);
            break;
         case 625:
            resetGame2();
            pushState();
            setGameState(29);
            break;
         case 629:
            bonusUnlocked = true;
            if(bonusUnlocked) {
               mode = 8;
               SoundManager.stopAll();
               int row = randomBelow(4);
               if(row == 4) {
                  row = 7;
               }

               levelIndex = row;
               resetTimer();
               level = row * 7;
               setGameState(13);
            }
         }

         buyPending = true;
      }
   }

   /**
    * One menu frame: advances animFrames, applies pending page text, and either runs the paused
    * main menu with its pickup effects or hands off to handleInput.
    */
   private static void updateFrame() {
      ++animFrames;
      if(screenTicks <= 1 && introShown) {
         loadLevel2(9);
      } else {
         introShown = false;
      }

      // Pending page text is applied again every frame, except on loadingScreen.
      if(curTargets != loadingScreen && pageData != null) {
         setPageData(pageData, false);
      }

      if(curTargets == intBuffer && paused) {
         if(elapsed <= 733L) {
            return;
         }

         // Random.nextInt can be negative and % keeps the sign, so x spans 22528 ± 20735, that is
         // 1793 to 43263, and y spans 3457 to 45183.
         int x = 22528 + random.nextInt() % 20736;
         int y = 24320 + random.nextInt() % 20864;
         // One pickup spawns on every 4th screenTicks value, and a second kind, -2, on every 10th.
         if(screenTicks % 4 == 0) {
            spawnPickup(x, y, randomBelow(4), -1);
         }

         if(screenTicks % 10 == 0) {
            spawnPickup(22528 + random.nextInt() % 20736, 24320 + random.nextInt() % 20864, randomBelow(4), -2);
         }

         updateSparks();
         int skipKeys = 526352;
         // The screen stays paused until a key in mask 526352 is pressed or gameOver is set.
         if((keyState & skipKeys) == 0 && !gameOver) {
            return;
         }

         paused = false;
         blocks = null;
         // gameOver is set after 5000 of elapsed when launchOnExit is on, or after 4000 when it is
         // off.
         if(elapsed > 5000L && Platform.launchOnExit) {
            gameOver = true;
         } else if(!Platform.launchOnExit && elapsed > 4000L) {
            gameOver = true;
         }

         saveGame();
         // Without launchOnExit the menu only unpauses. With it, the same save, state 5 and launch
         // steps as action 35 follow.
         if(!Platform.launchOnExit) {
            return;
         }

         setGameState(5);
         redrawFlags = -1;
         exiting = true;
         saveGame();
         byte[] bytes = getChunkBytes(105);

         try {
            Platform.loadText(new String(bytes, "UTF-8"), 0);
         } catch (Exception ignored) {
            ;
         }
      } else {
         handleInput();
      }

   }

   /**
    * animTicks counts up to 10 and input is handled only once it reaches 9, so the first frames of
    * the intro ignore keys.
    */
   private static void updateIntro() {
      ++animFrames;
      if(animTicks < 10) {
         ++animTicks;
      }

      if(animTicks >= 9) {
         handleInput();
      }

   }

  /*
   * Paints the list menus, statistics pages, help pages and plain text pages of a 176x204 canvas,
   * all from shared static fields, and moves between pages on key input. drawMenu reads curTargets,
   * cursor, firstVisibleLine, columnCount and dirtyFlags to choose which background layers to
   * repaint, then lays out an optional title and the visible rows of the option list. initPage sets
   * pageKind and pageCount, and handlePageKeys keeps pageIndex within 0..pageCount-1. drawStats,
   * drawHelpText and drawTextPage draw the page at pageIndex with an "n/total" footer and arrows.
   * Text comes from getChunkBytes and getTextBytes as UTF-8 byte arrays and is measured and drawn
   * through the sprites array.
   */

	private static void drawMenu(Graphics graphics, boolean either) {
		// Nothing below runs again until finished2 is cleared.
		if (finished2) return;

		updateCursorCodes();

		// With screenTicks 0 and introShown, only the bottom strip from y 189 to 204 is repainted,
		// and the menu itself is skipped.
		if (screenTicks == 0 && introShown) {
			graphics.setColor(bgColor);
			graphics.fillRect(0, 189, 176, 15);
			sprites[6].drawFrame(graphics, 14, 88, 189, 0);
			sprites[2].drawText(getChunkBytes(105), 88, 196, 3);
			return;
		}

		graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

		Sprite.setGraphics(graphics);

		int listX = getHudCenter();

		int listY = screenCode();

		sprites[2].setLineSpacing(6);
		// Row pitch is line spacing plus glyph height plus 3; with a glyph height of 10 this gives
		// 6 + 10 + 3 = 19.
		int deltaY = sprites[2].lineSpacing + sprites[2].getLineHeight() + 3;

		int curListHeight = lineCount * deltaY - sprites[2].lineSpacing;

		// A list longer than the window is sized to columnCount rows; for example lineCount 8,
		// columnCount 5 and pitch 19 give 5 * 19 - 6 = 89.
		if (lineCount > columnCount) curListHeight = columnCount * deltaY - sprites[2].lineSpacing;

		// A title id whose low 16 bits equal 3 means no title; any other id adds 10 pixels of gap
		// for the title.
		if ((curTargets[0] & 65535) != 3) {
			curListHeight += 10;
		}

		int curTopLine = listY - curListHeight / 2;
		short[] curTitlePos = null;
		int curTitleHeight = 0;
		if ((curTargets[0] & 65535) != 3) {
			curTitlePos = sprites[2].wrapText(getTextBytes(curTargets[0]), 80);
			curTitleHeight = curTitlePos[0] * (sprites[2].lineSpacing + sprites[2].getLineHeight());
		}
		// The full-screen clear needs one of the bits 1024, 2048 or 4096 and also the either
		// argument.
		if ((dirtyFlags & 7168) != 0 && either) {
			graphics.setColor(1247306);
			graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		}

		if ((dirtyFlags & 1024) != 0 && curTargets == intBuffer) {
			int oldColor = sprites[7].palette;
			sprites[7].setPalette(10);
			sprites[7].drawFrame(graphics, 30, 0, 35, 0);
			sprites[7].drawFrame(graphics, 31, 176, 35, 0);
			if (!paused) {
				sprites[7].drawFrame(graphics, 32, 88, 204, 0);
			}
			sprites[7].setPalette(oldColor);
		}
		if ((dirtyFlags & 2048) != 0) {
			if (curTargets == intBuffer) {
				// While paused, only the reels, blocks, timed messages and HUD are drawn, and the
				// method returns before the list; gameOver stops it even earlier.
				if (paused) {
					if (gameOver) return;
					drawReels(graphics, 2, 0, curListHeight + 21 + curTitleHeight, listY, false, false);

					if (blocks != null) {
						for (int i = 0; i < blockCount; i++) {
							blocks[i].draw(graphics);
						}
					}
					if (elapsed > 733L) {
						// Inside 2000..3000 ms the text shows only in the second half of each 500
						// ms period, so it blinks.
						if (elapsed > 2000L && elapsed < 3000L && elapsed % 500L >= 250L) {
							sprites[3].drawText(getChunkBytes(292), 88, 112, 3);
						}
						if (elapsed > 3000L && elapsed < 5000L) {
							short[] targ1406 = sprites[2].wrapText(getTextBytes(667), 176);
							sprites[2].drawWrapped(graphics, getTextBytes(667), targ1406, 88, 105, 0, -1, 17);
						}
						if (elapsed > 4000L && elapsed < 5000L) {
							sprites[3].drawText(getChunkBytes(629), 88, 137, 3);
						}
						if (elapsed > 5000L && Platform.launchOnExit) {
							short[] targ1407 = sprites[2].wrapText(getTextBytes(668), 176);
							sprites[2].drawWrapped(graphics, getTextBytes(668), targ1407, 88, 112, 0, -1, 17);
						}
					}
					if (elapsed > 733L) drawHud(graphics, 3, 26);
					return;
				}
				drawReels(graphics, 2, 0, curListHeight + 40 + curTitleHeight, listY, false, false);
			} else if (curTargets == menuSecond) {
				drawReels(graphics, 1, 0, 153, 96, false, false);
			} else {
				drawReels(graphics, 1, 0, curListHeight + 30 + curTitleHeight, listY, false, false);
			}
			drawHud(graphics, rightSoftKey, leftSoftKey);
		}

		if ((dirtyFlags & 4096) != 0 && curTargets == intBuffer) {
			sprites[20].drawFrame(graphics, 0, 88, 18, 0);
		}

		if ((dirtyFlags & 8192) != 0) {
			// Dialog height uses the same three cases as the reel layer, so the fill covers the
			// same area.
			int dlgH;
			if (curTargets == intBuffer) {
				dlgH = curListHeight + 40 + curTitleHeight;
			}
			else if (curTargets == menuSecond) {
				dlgH = 153;
			}
			else {
				dlgH = curListHeight + 30 + curTitleHeight;
			}
			graphics.setColor(bgColor);
			// The top edge centers the box on y 96 or listY, and the height is rounded down to
			// even; for example 153 becomes 152 and the top is 96 - 76 + 1 = 21.
			int dlgTop = (curTargets == menuSecond ? 96 : listY) - (dlgH >> 1) + 1;
			dlgH = (dlgH >> 1) << 1;
			graphics.setClip(0, dlgTop, 176, dlgH);
			graphics.fillRect(0, dlgTop, 176, dlgH);
		}
		if (elapsed > 733L) dirtyFlags = 1;

		// Rows are drawn only after the intro delay and while no action delay is running.
		if (actionDelay <= 0 && elapsed >= 733L) {
			int curY = curTopLine;
			if ((curTargets[0] & 65535) != 3) {
				sprites[3].setLineSpacing(2);
				final byte[] txt = getTextBytes(curTargets[0]);

				Sprite.setGraphics(graphics);
				curTitlePos = sprites[3].wrapText(txt, 80);
				final int titHeight = curTitlePos[0] * (sprites[3].lineSpacing + sprites[3].getLineHeight());
				// The title is centered 5 pixels above curTopLine; the rows then start 10 pixels
				// below the title's bottom.
				int titleY = curY - (titHeight / 2 + 5);
				sprites[3].drawWrapped(txt, curTitlePos, listX, titleY, 0, -1, 3);
				curY = titleY + titHeight;
				curY += 10;
			}
			curY += sprites[2].getLineHeight() / 2;

			int from = 1;
			// Rows 1..length-3 are shown by default; a scrolling list shows the window
			// firstVisibleLine..firstVisibleLine+columnCount-1 instead.
			int to = curTargets.length - 3;
			int optionNum = 0;
			if (lineCount > columnCount) {
				from = firstVisibleLine;
				to = from + columnCount - 1;
			}

			maxTextWidth(2, curTargets);

			for (int i = from; i <= to; i++) {
				int curOption = curTargets[i];
				// entries flagged 0x20000 are hidden and take no row
				if ((curOption & 131072) != 0) {
					if (lineCount > columnCount) {
						// Widening the window past each hidden entry keeps columnCount rows
						// visible, and since optionNum only counts drawn rows, hidden entries
						// leave no gap.
						to++;
					}
				} else if ((curOption & 131072) == 0) {
					int savedColor2 = sprites[9].palette;
					if (i == cursor) {
						// Bit 0x10000 on the selected entry switches the highlight color, which is
						// restored right after the highlight frame.
						if ((curTargets[cursor] & 65536) != 0) {
							sprites[9].setPalette(9);
						}
						sprites[9].drawFrame(graphics, 0, listX, curY + optionNum * deltaY, 0);
						sprites[9].setPalette(savedColor2);
						int o = arrowBob;
						// arrowBob is forced to -1 while the arrows are drawn and restored
						// afterwards, so the stored animation offset does not move them.
						arrowBob = -1;
						// The up arrow switches from frame 9 to frame 13 when cursorStepDelay is
						// non-negative and cursorStepDir is -1; the down arrow does the same with
						// frames 10 and 14 when cursorStepDir is 1.
						if (cursorStepDelay < 0 || cursorStepDir != -1) {
							sprites[9].drawFrame(graphics, 9, 154, curY + optionNum * deltaY - (deltaY >> 1) - arrowBob, 0);
						}
						else {
							sprites[9].drawFrame(graphics, 13, 154, curY + optionNum * deltaY - (deltaY >> 1), 0);
						}
						if (cursorStepDelay < 0 || cursorStepDir != 1) {
							sprites[9].drawFrame(graphics, 10, 154, curY + optionNum * deltaY + (deltaY >> 1) + arrowBob - 2, 0);
						}
						else {
							sprites[9].drawFrame(graphics, 14, 154, curY + optionNum * deltaY + (deltaY >> 1) - 2, 0);
						}

						arrowBob = o;
					}

					if (i == cursor) {
						// The selected row's text appears only once animFrames exceeds 4.
						if (animFrames > 4) {
							boolean marked = (intBuffer == curTargets && (curTargets[cursor] == 35));
							int currentColor2 = sprites[3].palette;
							if (marked) {
								sprites[3].setPalette(11);
							}
							// This saved color already includes the marked color, so restoring it
							// keeps color 11 until currentColor2 is restored below.
							int savedColor3 = sprites[3].palette;

							if ((curTargets[cursor] & 65536) != 0) {
								sprites[3].setPalette(11);
							}

							sprites[3].drawText(graphics, getTextBytes(curOption & 65535), 18, curY + optionNum * deltaY, 6);
							sprites[3].setPalette(savedColor3);

							if (marked) {
								if (!exiting) try {
									// The label sits right after the text, at x 18 plus the text's
									// measured width; any encoding exception just skips the label.
									sprites[14].drawFrame(0, 18 + sprites[3].stringWidth(new String(getTextBytes(curOption & 65535), "UTF-8")), curY + optionNum * deltaY, 0);
								} catch (Exception e) {}

								sprites[3].setPalette(currentColor2);
							}
						}
					} else {
						boolean marked = (intBuffer == curTargets && (curTargets[i] == 35));
						int currentColor2 = sprites[2].palette;
						if (marked) {
							sprites[2].setPalette(10);
						}

						// Unselected rows are right-aligned at x 116, with frame 3 beside them at
						// x 132.
						sprites[2].drawText(graphics, getTextBytes(curOption & 65535), 116,
								curY + optionNum * deltaY, 10);

						sprites[9].drawFrame(graphics, 3, 132, curY + optionNum * deltaY, 0);

						// Entries with bit 0x10000 also get a filled 16x8 box over that frame.
						if ((curTargets[i] & 65536) != 0) {
							graphics.setColor(12259601);
							graphics.fillRect(124, curY + optionNum * deltaY - 4, 16, 8);
						}
						if (marked) {
							if (!exiting) sprites[14].drawFrame(0, 118, (curY - 1) + optionNum * deltaY, 0);
							sprites[2].setPalette(currentColor2);
						}
					}
					optionNum++;
				}
			}
			if (curTargets == menuSecond) {
				sprites[6].drawFrame(graphics, 14, 88, 111, 0);
				try {
					sprites[2].setLineSpacing(2);

					int idx;
					// The entry number maps to a description chunk at 598 + 2*idx, with 4 remapped
					// to 5 and 5 to 8; cursor 5 gives idx 4, then 5, then chunk 608.
					switch (idx = cursor - 1) {
					case 4: idx = 5; break;
					case 5: idx = 8; break;
					default: break;
					}

					final String str = new String(getChunkBytes(598 + idx * 2), "UTF-8");
					curTitlePos = sprites[2].wrapText(str.getBytes("UTF-8"), 176);
					sprites[2].drawWrapped(graphics, str.getBytes("UTF-8"), curTitlePos, 88, 113, 0, -1, 17);
				} catch (Exception e) {}

			}
			// Latches finished2 so later calls return at the top of drawMenu.
			if (actionDelay <= 0 && elapsed >= 733L) finished2 = true;
		}
	}

	private static void drawScreen(Graphics graphics) {
		// The order sets priority: fadeDone wins over every list check.
		if (fadeDone) {
			paintMain(graphics);
		} else if (isListScreen(curTargets)) {
			paintFallback(graphics);
		} else if (curTargets == emptyRow) {
			paintKeypad(graphics);
		} else {
			drawMenu(graphics, true);
		}
	}

	private static void drawDialog(Graphics graphics, int dlgH, int dlgH2) {
		drawPanel(graphics, 88, 102, dlgH, dlgH2, 4456538, true);
	}

	private static void drawPanel(Graphics graphics, int x, int y, int width, int height, int color, boolean alpha) {
		// A non-zero color, or alpha set, gets the high bits 0xa0000000 ORed in; the box is
		// centered on (x, y) and inset by one pixel.
		if (color != 0 || alpha) color |= 0xa0000000;
		int leftx = x - (width >> 1);
		int topy = y - (height >> 1);

		Sprite.setGraphics(graphics);

		graphics.setColor(color);
		graphics.fillRect(leftx + 1, topy + 1, width - 1, height - 1);

		for (int i = 0; i < 3; i++) {
			switch (i) {
			case 0:
				graphics.setColor(8080638);
				break;
			case 1:
				graphics.setColor(3724031);
				break;
			case 2:
				graphics.setColor(9915588);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Returns the widest text width among entries 1..length-3; an exception leaves the widest
	 * width found so far.
	 */
	private static int maxTextWidth(int font, int[] optionLine) {
		int width = 0;
		try {
			int to = optionLine.length - 3;
			String des = new String(getTextBytes(optionLine[1] & 65535), "UTF-8");
			width = sprites[font].stringWidth(des);
			for (int i = 1 + 1; i <= to; i++) {
				des = new String(getTextBytes(optionLine[i] & 65535), "UTF-8");
				if (width < sprites[2].stringWidth(new String(getTextBytes(optionLine[i] & 65535), "UTF-8"))) {width = sprites[2].stringWidth(new String(getTextBytes(optionLine[i] & 65535), "UTF-8"));}
			}
		} catch (Exception e) {}
		return width;
	}

	private static String decorateName(String src) {
		try {
			String mark = new String(getChunkBytes(347), "UTF-8");
			// With the marker at index 0, the rest of the pattern is appended ("Xs" gives name +
			// "s"); otherwise the pattern minus its last character is put in front, and this also
			// happens when no "X" is found.
			int at = mark.indexOf("X");
			// the "X" in the pattern marks where the name goes
			if (at == 0) {
				src = src.concat(mark.substring(1));
			} else {
				src = mark.substring(0, mark.length() - 1).concat(src);
			}
		} catch (Exception e) {}

		return src;
	}

	private static void resetUnlocks() {
		for (int i = 0; i < 50; i++) {
			unlockedFlags[i] = true;
		}
	}

	private static void initPage(int rulePage, int handlePage) {
		// Each call starts at page 0 and switches to state 6 with screenTicks set to 1.
		setGameState(6);
		screenTicks = 1;
		pageIndex = 0;
		pageCount = 1;
		pageKind = rulePage;
		if (rulePage == 1) {
			// every chunk holding a single '*' starts a new page
			for (int i = 0; i < 156; i++) {
				byte[] chunk = getChunkBytes(109
						+ i);
				if (chunk != null && chunk.length == 1 && chunk[0] == 42) {
					pageCount++;
				}
			}
		} else if (rulePage == 0) {
			pageCount = 16;
		} else {
			pageCount = 7;
		}

	}

	private static void handlePageKeys() {
		// Both masks are checked, so pressing previous and next together cancels out except at the
		// ends; at pageCount 7 the index stays between 0 and 6.
		if ((keyState & 1028/*0x404*/) != 0) {
			pageIndex--;
			if (pageIndex < 0) {
				pageIndex = 0;
			}
		}
		if ((keyState & 4104/*0x1008*/) != 0) {
			pageIndex++;
			if (pageIndex >= pageCount) {
				pageIndex = pageCount - 1;
			}
		}

		// Leaving clears buyPending and returns to state 3.
		if ((keyState & 1048576/*0x100000*/) != 0) {
			buyPending = false;
			setGameState(3);
		}
	}

	private static void drawStats(Graphics graphics) {
		sprites[2].setLineSpacing(1);
		// Page 0 shows the overall totals, pages 1-5 show one block per mode, and page 6 and later
		// show the remaining counters.
		if (pageIndex < 1) {
			short[] targ16126;
			sprites[3].drawWrapped(getChunkBytes(290),
					targ16126 = sprites[3].wrapText(
							getChunkBytes(290),
							159),
							88, 43, 0, -1, 3);

			sprites[2].drawText(getChunkBytes(658), 5, 60, 6);
			sprites[2].drawText(getChunkBytes(652), 5, 71, 6);
			sprites[2].drawText(getChunkBytes(659), 5, 82, 6);
			sprites[2].drawText(getChunkBytes(660), 5, 93, 6);
			sprites[2].drawText(getChunkBytes(654), 5, 104, 6);
			sprites[2].drawText(getChunkBytes(653), 5, 115, 6);
			sprites[2].drawText(getChunkBytes(663), 5, 126, 6);
			sprites[2].drawText(getChunkBytes(661), 5, 137, 6);
			sprites[2].drawText(getChunkBytes(662), 5, 148, 6);

			sprites[2].drawString("" + statTimes[0], 167, 60, 10);
			sprites[2].drawString(formatTime(statTimes[2], false), 167, 71, 10);
			sprites[2].drawString("" + statTimes[1], 167, 82, 10);
			sprites[2].drawString("" + statTimes[3], 167, 93, 10);
			sprites[2].drawString("" + formatNumber
					(statTimes[12]), 167, 104, 10);
			sprites[2].drawString("" + statTimes[13], 167, 115, 10);
			sprites[2].drawString(decorateName(formatNumber
							(statTimes[14])), 167, 126, 10);
			sprites[2].drawString(decorateName(formatNumber
							(statTimes[15])), 167, 137, 10);
			sprites[2].drawString("" + statTimes[16], 167, 148, 10);

		} else if (pageIndex < 6) {
			int d = pageIndex - 1;
			// Page 5 maps to block 7, so a block's values start at 17 + 5d; pageIndex 5 reads
			// indices 52, 53, 55 and 54.
			if (d == 4) {
				d = 7;
			}

			short[] targ16126;
			sprites[3].drawWrapped(getChunkBytes(290),
					targ16126 = sprites[3].wrapText(
							getChunkBytes(290),
							159),
							88, 43, 0, -1, 3);

			sprites[3].drawText(getChunkBytes(90 + d), 88, 60, 3);

			sprites[2].drawText(getChunkBytes(652), 5, 86, 6);
			// 360000000 and 999999 act as "no record" values and are shown as "-".
			if (statTimes[17 + 5 * d] == 360000000L) {
				sprites[2].drawString("-", 167, 86, 10);
			}
			else {
			sprites[2].drawString(formatTime(statTimes[17 + 5 * d], false), 167, 86, 10);}

			sprites[2].drawText(getChunkBytes(653), 5, 97, 6);
			if (statTimes[18 + 5 * d] == 999999L) {
				sprites[2].drawString("-", 167, 97, 10);
			}
			else {
			sprites[2].drawString("" + statTimes[18 + 5 * d], 167, 97, 10);}

			sprites[2].drawText(getChunkBytes(654), 5, 108, 6);
			if (statTimes[20 + 5 * d] == 999999L) {
				sprites[2].drawString("-", 167, 108, 10);
			}
			else {
			sprites[2].drawString(
			"" + formatNumber(statTimes[20 + 5 * d])
					, 167, 108, 10);
			}

			if (d == 7) {
				sprites[2].drawText(getChunkBytes(655), 5, 119, 6);
				if (statTimes[19 + 5 * d] == 360000000L) {
					sprites[2].drawString("-", 167, 119, 10);
				}
				else {
					sprites[2].drawString(formatTime(statTimes[19 + 5 * d], false), 167, 119, 10);}
			}

		} else {
			short[] targ16126;
			sprites[3].drawWrapped(getChunkBytes(290),
					targ16126 = sprites[3].wrapText(
							getChunkBytes(290),
							159),
							88, 43, 0, -1, 3);

			sprites[2].drawText(getChunkBytes(502), 5, 60, 6);
			sprites[2].drawText(getChunkBytes(504), 5, 71, 6);
			sprites[2].drawText(getChunkBytes(501), 5, 82, 6);
			sprites[2].drawText(getChunkBytes(500), 5, 93, 6);
			sprites[2].drawText(getChunkBytes(506), 5, 104, 6);
			sprites[2].drawText(getChunkBytes(505), 5, 115, 6);
			sprites[2].drawText(getChunkBytes(629), 5, 126, 6);

			sprites[2].drawText(getChunkBytes(664), 167, 60, 10);
			sprites[2].drawString("" + statTimes[4], 167, 71, 10);
			sprites[2].drawString("" + statTimes[6], 167, 82, 10);
			sprites[2].drawString("" + statTimes[7], 167, 93, 10);
			sprites[2].drawString("" + statTimes[8], 167, 104, 10);
			sprites[2].drawString("" + statTimes[5], 167, 115, 10);
			sprites[2].drawString("" + statTimes[11], 167, 126, 10);

		}

		String m = "";
		try {
			m.getBytes("UTF-8");

			sprites[2].drawString((pageIndex + 1) + "/" + pageCount, 88, 184, 3);

			if (pageIndex > 0) {
				sprites[9].drawFrame(graphics, 12, 88 - (Sprite.textWidth >> 1) - arrowBob, 184, 0);
			}
			if (pageIndex < pageCount - 1) {
				sprites[9].drawFrame(graphics, 11, 88 + (Sprite.textWidth >> 1) + arrowBob, 184, 0);
			}

		} catch (Exception e) {}
	}

	private static void drawHelpText(Graphics graphics) {
		sprites[2].setLineSpacing(1);
		int start = 0;
		int end = 0;
		int pageNo = 0;
		// pages are separated by chunks holding a single '*'
		if (pageIndex != 0) {
			for (int i = 0; i < lineTotal; i++) {
				final byte[] chunk = getChunkBytes(textBase
						+ i);
				if (chunk != null && chunk.length == 1 && chunk[0] == 42) {
					pageNo++;
					if (pageNo == pageIndex) {
						start = i + 1;
						break;
					}
				}
			}
		}
		end = lineTotal;
		// The search starts one past start, so the page ends at the next separator or at
		// lineTotal.
		for (int i = start + 1; i < lineTotal; i++) {
			final byte[] chunk = getChunkBytes(textBase
					+ i);
			if (chunk != null && chunk.length == 1 && chunk[0] == 42) {
				end = i;
				break;
			}
		}

		String mmm = "";

		try {
			byte[] res = mmm.getBytes("UTF-8");

			for (int i = start; i < end; i++) {
				byte[] bs = concatBytes(res, getChunkBytes(textBase + i));

				if (i == 0 && textBase == 109) {
					bs = concatString(bs, version);
				}
				if (i != end - 1) {
					bs = concatString(bs, "\n");
				}

				// Each line gets two extra bytes, which are then overwritten with 1 and -1 before
				// the next line is joined on.
				res = concatString(bs, "  ");

				res[res.length - 2] = 1;
				res[res.length - 1] = (byte) -1;
			}

			// Only the first page draws the heading held in the chunk just before textBase.
			if (pageIndex == 0) {
				short[] targ16126;
				sprites[3].drawWrapped(getChunkBytes(
						textBase
						- 1),
						targ16126 = sprites[3].wrapText(
								getChunkBytes(
										textBase
										- 1),
								176),
								88, 62, 0, -1, 3);
			}

			// Line spacing is raised to 3 for the body and restored afterwards, so other screens
			// keep their spacing.
			byte oldspace = sprites[2].lineSpacing;
			sprites[2].setLineSpacing(3);
			short[] targ16126;
			sprites[2].drawWrapped(res,
					targ16126 = sprites[2].wrapText(res,
							159),
							88, 98, 0, -1, 3);
			sprites[2].setLineSpacing(oldspace);

			sprites[2].drawString((pageIndex + 1) + "/" + pageCount, 88, 184, 3);

			if (pageIndex > 0) {
				sprites[9].drawFrame(graphics, 12, 86 - (Sprite.textWidth >> 1) - arrowBob, 184, 0);
			}
			if (pageIndex < pageCount - 1) {
				sprites[9].drawFrame(graphics, 11, 90 + (Sprite.textWidth >> 1) + arrowBob, 184, 0);
			}

		} catch (Exception e) {}

	}

	private static void drawTextPage(Graphics graphics) {
		sprites[2].setLineSpacing(1);
		try {
			byte[] targ17050;
			// Each page is one chunk at 267 + pageIndex, drawn left-aligned from x 8 with line
			// spacing 5, and the spacing is restored afterwards.
			final byte[] lines = (new String(targ17050 = getChunkBytes(267
					+ pageIndex), "UTF-8")).getBytes("UTF-8");
			byte oldspace = sprites[2].lineSpacing;
			sprites[2].setLineSpacing(5);
			short[] targ16126;
			sprites[2].drawWrapped(lines,
					targ16126 = sprites[2].wrapText(lines,
							159),
							8, 100,
							0, -1, 6);
			sprites[2].setLineSpacing(oldspace);
			sprites[2].drawString((pageIndex + 1) + "/" + pageCount,
					88, 184, 3);
			if (pageIndex > 0) {
				sprites[9].drawFrame(graphics, 12, 86 - (Sprite.textWidth >> 1) - arrowBob, 184, 0);
			}
			if (pageIndex < pageCount - 1) {
				sprites[9].drawFrame(graphics, 11, 90 + (Sprite.textWidth >> 1) + arrowBob, 184, 0);
			}
		} catch (Exception e) {}

	}

  /*
   * Draws and drives two menu screens of a MIDP game canvas from shared static state: an upgrade
   * shop and a paged reward list. drawSelection repaints the shop only while bit 0x4000 of
   * dirtyFlags is set, then resets the flags. It picks its layout from menuState: 0 a text page, 1 a
   * category strip, 2 an item strip with prices, 3 a two-choice selection. The reward screen groups
   * 20 rewards into 5 pages of 4. resetGame2 prepares it, handleInput2 turns keyState bits into page
   * moves, slot moves and purchases paid from clock, and drawPageScreen renders the result; input
   * and drawing share nextAvailableSlot and prevAvailableSlot.
   */

    // #region shops
    private static void drawSelection(Graphics g) {
        // Draws only when bit 0x4000 is set; otherwise it just resets dirtyFlags. When drawing, it
        // first works out the centre item's offered level (ownedCount, -1 meaning nothing to buy)
        // and whether every cost is met (affordableBonus). It then layers background, reels, the
        // mode's strip, texts, level pips and the footer. The early return below skips the reset
        // at the end, so the screen stays dirty and is redrawn on later calls until elapsed
        // reaches 733.
        if ((dirtyFlags & 0x4000) != 0) {
            // Offered level: selects price column 3 + ownedCount and cost column 6 + ownedCount;
            // -1 marks the item as maxed or unavailable.
            byte ownedCount = -1;
            // Stays 1 only while the offered level can be bought; each failed check below clears
            // it, switching the pips to their greyed frames and the footer to the non-purchase
            // label.
            int affordableBonus = 1;
            long costPer1000 = 0L;
            int affordableCardCount = 0;
            // Saved so later colour changes on sprites[2] can be undone.
            int defaultColor = sprites[2].palette;
            g.setColor(830189 + 28000);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            if (menuState == 3) {
                // Mode 3 uses a fixed reel layout; other modes follow panelOffset, e.g.
                // panelOffset 22 gives 154 and 60.
                drawReels(g, 1, 0, 63, 102, false, false);
            } else {
                drawReels(g, 0 - 1, 0 - 1, 66 + 4 * panelOffset, 82 - panelOffset, false, false);
            }
            switch (menuState) {
                case 2: {
                    // Type 3 items offer their current count as the next level until it reaches 3;
                    // type 1 items are offered once while the count is 0; type 0 items always
                    // offer level 0; any other type leaves ownedCount at -1.
                    switch (cardData[itemTable[menuCol][column]][2]) {
                        case 3: {
                            if (itemCounts[itemTable[menuCol][column]] == 3) {
                                ownedCount = -1;
                                break;
                            }
                            ownedCount = itemCounts[itemTable[menuCol][column]];
                            break;
                        }
                        case 1: {
                            if (itemCounts[itemTable[menuCol][column]] == 0) {
                                ownedCount = 0;
                                break;
                            }
                            ownedCount = -1;
                            break;
                        }
                        case 0: {
                            ownedCount = 0;
                            break;
                        }
                        default:  {
                            break;
                        }
                    }
                    // Type 0 items stop being offered once coins equals 99, which also disables
                    // buying them.
                    if (cardData[itemTable[menuCol][column]][2] == 0 && coins == 99) {
                        ownedCount = -1;
                        affordableBonus = 0;
                    }
                    // Read for every item but used only when ownedCount >= 0; with ownedCount 1 it
                    // takes price column 4, e.g. a stored 12 gives 12000.
                    costPer1000 = cardData[itemTable[menuCol][column]][3 + ownedCount] * 1000;
                    g.setColor(-579285981);
                    g.fillRect(0, 12 + 7, SCREEN_WIDTH, 13 + 1);
                    g.fillRect(0, 68 + 19, SCREEN_WIDTH, 13 + 1);
                    // The two frames around the price area appear only when a level is on offer.
                    if (ownedCount >= 0) {
                        sprites[9].drawFrame(g, 20, 99, 105, 0);
                        sprites[9].drawFrame(g, 21, 18, 105, 0);
                        break;
                    }
                    break;
                }
                case 1: {
                    g.setColor(-579285981);
                    g.fillRect(0, 57, SCREEN_WIDTH, 7 * 2);
                    break;
                }
                case 0: 
                default:  {
                    break;
                }
            }
            // Anchor 40 is Graphics.BOTTOM | Graphics.RIGHT, so the image's bottom-right corner
            // sits on the screen bottom at x (scrollPos >> 8) + panelOffset.
            g.drawImage(backImage, (scrollPos >> 8) + panelOffset, SCREEN_HEIGHT, 20 * 2);
            // Reduces to elapsed < 733, since both sides require it; until then only the
            // background, reels and strip backing show, and dirtyFlags is left set.
            if ((actionDelay > 0 || elapsed < 733L) && elapsed < 733L) {
                return;
            }
            // Second currency, compared with coinCost below and shown in the header.
            int dustCount = countUnlocked();
            // Header with the balance on the right and the dust count beside its icon;
            // sprites[2]'s colour is restored afterwards.
            if (panelOffset == 22) {
                sprites[9].drawFrame(g, 20 + 2, 0, 0 - 0, 0);
                sprites[9].drawFrame(g, 17 + 2, 88, 0 - 0, 0);
                sprites[2].setPalette(0 + 1);
                sprites[2].drawString(new StringBuffer().append("").append(decorateName(formatNumber(clock))).toString(), SCREEN_WIDTH - 30, 7, 4 + 3 * 2);
                sprites[21 + 1].drawFrame(g, 0, 14, 7, 0);
                sprites[2].drawString(new StringBuffer().append("X ").append(dustCount).toString(), 1 * (9 + 10 + 3), 7, 6);
                sprites[2].setPalette(defaultColor);
            }
            // Neighbour slots of the strip sit at x -29 + 51 * k for k = 0, 1, 3, 4, 5, 6 (-29,
            // 22, 124, 175, 226, 277) plus slideOffset, matching the icon loop below. Each backing
            // frame is drawn only if an entry exists at that distance from the selection; y 168 is
            // the category row and 141 the item row.
            if (menuState != 3) {
                if (menuState == 1 && menuCol > 1) {
                    sprites[9].drawFrame(g, 4, -29 + slideOffset, 168, 0);
                } else {
                    if (menuState == 2 && column > 1) {
                        sprites[9].drawFrame(g, 4, -29 + slideOffset, 141, 0);
                    }
                }
                if (menuState == 1 && menuCol > 0) {
                    sprites[9].drawFrame(g, 4, 1 * 22 + slideOffset, 168, 0);
                } else {
                    if (menuState == 2 && column > 0) {
                        sprites[9].drawFrame(g, 4, 22 + slideOffset, 141, 0);
                    }
                }
                if (menuState == 1 && menuCol < categories.length - 1) {
                    sprites[9].drawFrame(g, 4, 2 * 62 + slideOffset, 168, 0);
                } else {
                    if (menuState == 2 && column < itemTable[menuCol].length - 1) {
                        sprites[9].drawFrame(g, 4, 124 + slideOffset, 141, 0);
                    }
                }
                if (menuState == 1 && menuCol < categories.length - 2) {
                    sprites[9].drawFrame(g, 4, 174 + 1 + slideOffset, 168, 0);
                } else {
                    if (menuState == 2 && column < itemTable[menuCol].length - 2) {
                        sprites[9].drawFrame(g, 4, 174 + 1 + slideOffset, 141, 0);
                    }
                }
                if (menuState == 1 && menuCol < categories.length - 3) {
                    sprites[9].drawFrame(g, 4, 225 + 1 + slideOffset, 168, 0);
                } else {
                    if (menuState == 2 && column < itemTable[menuCol].length - 3) {
                        sprites[9].drawFrame(g, 4, 225 + 1 + slideOffset, 141, 0);
                    }
                }
                if (menuState == 1 && menuCol < categories.length - 1 - 3) {
                    sprites[9].drawFrame(g, 4, 277 + slideOffset, 168, 0);
                } else {
                    if (menuState == 2 && column < itemTable[menuCol].length - 1 - 3) {
                        sprites[9].drawFrame(g, 4, 277 + slideOffset, 141, 0);
                    }
                }
                // At rest the centre slot at x 73 gets frame 1 plus arrow frames 12 and 11, which
                // bob in opposite directions with arrowBob and appear only when a previous or
                // next entry exists; while sliding it gets the plain backing frame 4.
                if (menuState == 1) {
                    if (slideOffset == 0) {
                        sprites[9].drawFrame(g, 0 + 1, 73 + slideOffset, 168, 0);
                        if (menuCol > 0) {
                            sprites[9].drawFrame(g, 10 + 2, 49 - arrowBob + 1 + 1, 168, 0);
                        }
                        if (menuCol < categories.length - 1) {
                            sprites[9].drawFrame(g, 10 + 1, 98 + arrowBob - 2 - 2, 168, 0);
                        }
                    } else {
                        sprites[9].drawFrame(g, 4, 73 + slideOffset, 168, 0);
                    }
                } else {
                    if (menuState == 2) {
                        if (slideOffset == 0) {
                            sprites[9].drawFrame(g, 0 + 1, 73 + slideOffset, 141, 0);
                            if (column > 0) {
                                sprites[9].drawFrame(g, 10 + 2, 49 - arrowBob + 1 + 1, 141, 0);
                            }
                            if (column < itemTable[menuCol].length - 1) {
                                sprites[9].drawFrame(g, 10 + 1, 98 + arrowBob - 2 - 2, 141, 0);
                            }
                        } else {
                            sprites[9].drawFrame(g, 4, 73 + slideOffset, 141, 0);
                        }
                    }
                }
            }
            // Text is laid out to a width before drawing; any exception while decoding or drawing
            // is swallowed, leaving that text undrawn.
            if (menuState == 0) {
                if (panelOffset == 0) {
                    sprites[2].setLineSpacing(2);
                    sprites[2].wrapText(getChunkBytes(105 + 178), 146);
                    Object obj = null;
                    try {
                        sprites[2].drawWrapped(g, new String(getChunkBytes(105 + 178), "UTF-8").getBytes("UTF-8"), Sprite.lineBreaks, 7, 101 - 19, 0, -1, 6);
                    } catch (Exception exception) {
                    }
                }
            } else {
                if (menuState == 2) {
                    try {
                        sprites[3].setPalette(83 - 73);
                        // Item title comes from chunk 480 plus the item id.
                        sprites[3].drawText(getChunkBytes(34 + 446 + itemTable[menuCol][column]), 5, 25, 6);
                        sprites[3].drawString(new String(getChunkBytes(630), "UTF-8"), 5, 94 + 3 - 3, 6);
                        sprites[3].setPalette(defaultColor);
                    } catch (Exception exception) {
                    }
                    sprites[2].setLineSpacing(2);
                    // Body text sits at textIndexes[item]; the offered level's text follows at
                    // textIndexes[item] + ownedCount + 1, e.g. level 1 reads base + 2.
                    sprites[2].wrapText(getChunkBytes(textIndexes[itemTable[menuCol][column]]), 171);
                    Object obj = null;
                    try {
                        sprites[2].drawWrapped(g, new String(getChunkBytes(textIndexes[itemTable[menuCol][column]]), "UTF-8").getBytes("UTF-8"), Sprite.lineBreaks, 5, 39, 0, -1, 20);
                    } catch (Exception exception) {
                    }
                    if (ownedCount >= 0) {
                        sprites[2].wrapText(getChunkBytes(textIndexes[itemTable[menuCol][column]] + ownedCount + 1), 146 + panelOffset);
                        try {
                            sprites[2].drawWrapped(g, new String(getChunkBytes(textIndexes[itemTable[menuCol][column]] + ownedCount + 1), "UTF-8").getBytes("UTF-8"), Sprite.lineBreaks, 5, 71, 0, -1, 20);
                        } catch (Exception exception) {
                        }
                        // Price not covered by clock: drawn in another colour and purchase
                        // disabled.
                        if (costPer1000 > clock) {
                            sprites[2].setPalette(86 - 78);
                            affordableBonus = 0;
                        } else {
                            sprites[2].setPalette(0 + 1);
                        }
                        sprites[2].drawString(new StringBuffer().append(" ").append(decorateName(formatNumber((long) (cardData[itemTable[menuCol][column]][3 + ownedCount] * 1000)))).toString(), 61, 99 + 5 + 2 + 2, 94 - 88);
                        sprites[2].setPalette(defaultColor);
                        // Second cost is five eighths of the table value, rounded down and capped
                        // at 35: 40 gives 25, while 64 gives 40 and is capped to 35.
                        int coinCost = cardData[itemTable[menuCol][column]][6 + ownedCount] * 5 / 8;
                        if (coinCost > 35) {
                            coinCost = 35;
                        }
                        // Too little dust: the alternate frame and colour are used and purchase is
                        // disabled.
                        if (dustCount < coinCost) {
                            sprites[21 + 1].drawFrame(g, 0 + 1, 18, 109, 0);
                            sprites[2].setPalette(97 - 89);
                            affordableBonus = 0;
                        } else {
                            sprites[21 + 1].drawFrame(g, 0, 18, 109, 0);
                            sprites[2].setPalette(0 + 1);
                        }
                        sprites[2].drawString(new StringBuffer().append("X ").append(coinCost).toString(), 2 + 23, 99 + 10 - 1, 6);
                        sprites[2].setPalette(defaultColor);
                    } else {
                        // Nothing on offer: type 0 items show chunk 293, others chunk 285.
                        affordableBonus = 0;
                        if (cardData[itemTable[menuCol][column]][2] == 0) {
                            try {
                                sprites[2].wrapText(getChunkBytes(284 + 9), 148 + panelOffset - 2);
                                Object obj2 = null;
                                sprites[2].drawWrapped(g, new String(getChunkBytes(293), "UTF-8").getBytes("UTF-8"), Sprite.lineBreaks, 7, 105, 0, -1, 3 * 4 + 8);
                            } catch (Exception exception) {
                            }
                        } else {
                            sprites[2].drawText(getChunkBytes(285), 7, 105, 20);
                        }
                    }
                    // Draws up to eight item icons at x -29 + 51 * i. Slot i holds the entry i - 2
                    // positions from the selection and is skipped when out of range, so the modulo
                    // index never actually wraps. Example: column 0 with 5 items gives slot 2 the
                    // index (2 + 0 + 5 - 2) % 5 = 0. Item icon frames are 4 plus the item id.
                    for (int i = 0; i < 8; i++) {
                        if (i - 1 - 1 + column >= 0 && i - 1 - 1 + column < itemTable[menuCol].length) {
                            int y = 141;
                            // The selected icon of an upgradeable item (type above 0) is raised 5
                            // pixels while the strip is at rest.
                            if (i == 2 && slideOffset == 0 && cardData[itemTable[menuCol][column]][2] > 1 - 1) {
                                y = 136;
                            }
                            sprites[41 + 3].drawFrame(g, 4 + itemTable[menuCol][(i + column + itemTable[menuCol].length - 2) % itemTable[menuCol].length], -29 + 51 * i + slideOffset, y, 0);
                        }
                    }
                    // Level pips at x 61, 73 and 85, numbered k = 0..2. An owned level uses frame
                    // 0; the offered level uses frame k + 1 when affordable and k + 4 when not;
                    // later levels also use k + 4. Example: type 3 with count 1 and
                    // affordableBonus 0 draws frames 0, 5 and 6.
                    if (slideOffset == 0) {
                        switch (cardData[itemTable[menuCol][column]][2]) {
                            case 3: {
                                if (itemCounts[itemTable[menuCol][column]] == 3) {
                                    sprites[40 + 3].drawFrame(g, 0, 73 - 12, 141, 0);
                                    sprites[40 + 3].drawFrame(g, 0, 73, 141, 0);
                                    sprites[40 + 3].drawFrame(g, 0, 73 + 12, 141, 0);
                                    break;
                                } else {
                                    if (itemCounts[itemTable[menuCol][column]] == 2) {
                                        sprites[40 + 3].drawFrame(g, 0, 73 - 12, 141, 0);
                                        sprites[40 + 3].drawFrame(g, 0, 73, 141, 0);
                                        if (affordableBonus != 0) {
                                            sprites[40 + 3].drawFrame(g, 3, 73 + 12, 141, 0);
                                            break;
                                        } else {
                                            sprites[40 + 3].drawFrame(g, 6, 73 + 12, 141, 0);
                                            break;
                                        }
                                    } else {
                                        if (itemCounts[itemTable[menuCol][column]] == 1) {
                                            sprites[40 + 3].drawFrame(g, 0, 73 - 12, 141, 0);
                                            sprites[40 + 3].drawFrame(g, 6, 73 + 12, 141, 0);
                                            if (affordableBonus != 0) {
                                                sprites[40 + 3].drawFrame(g, 2, 73, 141, 0);
                                                break;
                                            } else {
                                                sprites[40 + 3].drawFrame(g, 5, 73, 141, 0);
                                                break;
                                            }
                                        } else {
                                            if (itemCounts[itemTable[menuCol][column]] == 0) {
                                                sprites[40 + 3].drawFrame(g, 5, 73, 141, 0);
                                                sprites[40 + 3].drawFrame(g, 6, 73 + 12, 141, 0);
                                                if (affordableBonus != 0) {
                                                    sprites[40 + 3].drawFrame(g, 1, 73 - 12, 141, 0);
                                                    break;
                                                } else {
                                                    sprites[40 + 3].drawFrame(g, 4, 73 - 12, 141, 0);
                                                    break;
                                                }
                                            } else {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // Single-level items get one pip at x 73, frame 0 once owned.
                            case 1: {
                                if (itemCounts[itemTable[menuCol][column]] == 1) {
                                    sprites[40 + 3].drawFrame(g, 0, 73, 141, 0);
                                    break;
                                } else {
                                    if (affordableBonus != 0) {
                                        sprites[40 + 3].drawFrame(g, 1, 73, 141, 0);
                                        break;
                                    } else {
                                        sprites[40 + 3].drawFrame(g, 4, 73, 141, 0);
                                        break;
                                    }
                                }
                            }
                            case 0: 
                            default:  {
                                break;
                            }
                        }
                    }
                    // In item mode the current category's icon (frame menuCol) is drawn over a
                    // cleared box at the bottom, where the category strip sits in mode 1.
                    g.setColor(-579285981);
                    g.fillRect(56, 157, 34, 22);
                    sprites[41 + 3].drawFrame(g, menuCol, 73, 168, 0);
                } else {
                    // Category mode: heading from chunk 413, description from 418 + menuCol, title
                    // from 414 + menuCol, then the category strip, whose icon frames are the
                    // category indices themselves.
                    if (menuState == 1) {
                        try {
                            sprites[2].setLineSpacing(2);
                            sprites[2].wrapText(getChunkBytes(413), 171);
                            Object obj = null;
                            sprites[2].drawWrapped(g, new String(getChunkBytes(413), "UTF-8").getBytes("UTF-8"), Sprite.lineBreaks, 7, 12 + 7, 0, -1, 20);
                            sprites[2].wrapText(getChunkBytes(418 + menuCol), 40 + 44 + 40);
                            sprites[2].drawWrapped(g, new String(getChunkBytes(418 + menuCol), "UTF-8").getBytes("UTF-8"), Sprite.lineBreaks, 7, 15 + 61, 0, -1, 20);
                        } catch (Exception exception) {
                        }
                        sprites[3].setPalette(83 - 73);
                        sprites[3].drawText(getChunkBytes(414 + menuCol), 88, 63, 3);
                        sprites[3].setPalette(defaultColor);
                        for (int i = 0; i < 8; i++) {
                            if (i - 1 - 1 + menuCol >= 0 && i - 1 - 1 + menuCol < categories.length) {
                                sprites[41 + 3].drawFrame(g, (i + menuCol + categories.length - 2) % categories.length, -29 + 51 * i + slideOffset, 168, 0);
                            }
                        }
                    }
                }
            }
            if (menuState == 3) {
                sprites[2].drawText(getChunkBytes(0), 52, 76 - 2 + 2, 17);
                // choiceIndex2 * 5 * SCREEN_HEIGHT / 64 is 0 for the first option and 15 for the
                // second. So frame 6 moves from y 102 to 117 while frame 24 moves from 117 to 102,
                // and the arrow sits at 107 or 110, bobbing with arrowBob.
                sprites[9].drawFrame(g, 6, 12 + 43, 102 + choiceIndex2 * 5 * SCREEN_HEIGHT / 64, 0);
                sprites[9].drawFrame(g, 55 - 31, 80 - 25, 117 - choiceIndex2 * 5 * SCREEN_HEIGHT / 64, 0);
                if (choiceIndex2 == 0) {
                    sprites[9].drawFrame(g, 10, 80, 107 + choiceIndex2 * 5 * SCREEN_HEIGHT / 64 + arrowBob, 0);
                } else {
                    sprites[9].drawFrame(g, 9, 80, 95 + choiceIndex2 * 5 * SCREEN_HEIGHT / 64 - arrowBob, 0);
                }
                // The chosen option is drawn with sprites[3] and the other with sprites[2],
                // swapping styles between the lines at y 102 and 117.
                if (choiceIndex2 == 0) {
                    sprites[3].drawText(getChunkBytes(1), 55, 102, 3);
                    sprites[2].drawText(getChunkBytes(1 << 1), 55, 117, 3);
                } else {
                    sprites[3].drawText(getChunkBytes(1 << 1), 55, 117, 3);
                    sprites[2].drawText(getChunkBytes(1), 55, 102, 3);
                }
            }
            // Footer label passed to drawHud: an affordable offer gives 498 for types 1 and 3 and
            // 499 for type 0; otherwise 3. Modes 1 and 3 share 49 and mode 0 uses 50.
            if (menuState == 2) {
                if (ownedCount >= 0 && affordableBonus != 0) {
                    switch (cardData[itemTable[menuCol][column]][2]) {
                        case 3:
                        case 1: {
                            drawHud(g, 48, 498);
                            break;
                        }
                        case 0: {
                            drawHud(g, 48, 499);
                            break;
                        }
                        default:  {
                            break;
                        }
                    }
                } else {
                    drawHud(g, 48, 3);
                }
            } else {
                if (menuState == 1) {
                    drawHud(g, 48, 49);
                } else {
                    if (menuState == 3) {
                        drawHud(g, 48, 49);
                    } else {
                        if (menuState == 0) {
                            drawHud(g, 48, 50);
                        }
                    }
                }
            }
            int lastIndex = 0;
            sprites[3].drawText(getChunkBytes(98), 88, SCREEN_HEIGHT / 1, 33);
        }
        // Runs whether or not anything was drawn, replacing all flags with 1.
        dirtyFlags = 0 + 1;
    }

    // #endregion

    // #region rewards
    private static void resetGame2() {
        // Prepares the reward screen: page 0, with the first unbought affordable slot selected or
        // -1. It then loads twenty sprites between loadResource and clearResource; the first
        // argument 23 + i matches the sprites[23 + adIndex] lookups in drawPageScreen.
        leftSoftKey = 3;
        rightSoftKey = 48;
        pageIndex2 = 0;
        // Must be -1 before the call because nextAvailableSlot searches from selectedSlot + 1.
        selectedSlot = -1;
        selectedSlot = nextAvailableSlot();
        loadResource("/sm", true);
        for (int i = 0; i < 20; i++) {
            loadSprite(77 - 54 + i, 0 + 7 + 3 + 0 + i);
        }
        clearResource();
    }

    /**
     * Handles one frame of keyState for the reward screen. The checks are independent ifs, so
     * several can fire in one call, in this order: leave, next page, buy or page action, previous
     * page, next slot, previous slot. Buying charges 100000 + 25000 * index to clock, adds the
     * same amount to statTimes[15] and saves.
     */
    private static void handleInput2() {
        // Counts the unbought rewards on the current page that clock can cover.
        affordableCount = 0;
        for (int i = 0; i < 4; i++) {
            int adIndex = i + pageIndex2 * 4;
            // reward n costs 100000 + 25000 * n
            if (!completedFlags[adIndex] && clock >= 100000 + 25000 * adIndex) {
                affordableCount++;
            }
        }
        // Counted before any purchase in this call; the page action needs all four already bought.
        int completed = 0;
        for (int i = 0; i < 4; i++) {
            if (completedFlags[i + 4 * pageIndex2]) {
                completed++;
            }
        }
        if ((keyState & 0x100000) != 0) {
            needsRefresh = true;
            buyPending = false;
            // popState does not end this method; the later checks still run on the same keyState.
            popState();
        }
        if ((keyState & 0x1008) != 0) {
            // Wraps forward, so page 4 goes to 0; resetting selectedSlot first makes the search
            // start at slot 0 of the new page.
            pageIndex2 = (pageIndex2 + 1) % 5;
            selectedSlot = -1;
            selectedSlot = nextAvailableSlot();
        }
        if ((keyState & 0x810) != 0 || (keyState & 0x80000) != 0) {
            // Example: page 2, slot 1 is index 9 and costs 100000 + 25000 * 9 = 325000.
            if (selectedSlot >= 0) {
                completedFlags[selectedSlot + pageIndex2 * 4] = true;
                clock -= (long) (100000 + 25000 * (selectedSlot + pageIndex2 * 4));
                statTimes[15] += (long) (100000 + 25000 * (selectedSlot + pageIndex2 * 4));
                saveGame();
                // Searches past the slot just bought, whose flag is now set so it is never picked
                // again.
                selectedSlot = nextAvailableSlot();
                if (selectedSlot == -1) {
                    // search again from the first slot
                    selectedSlot = nextAvailableSlot();
                }
            } else {
                // Reached only with no selection; runs the page's action once all four rewards are
                // bought.
                if (completed == 4) {
                    executeAction(optionIndices[pageIndex2]);
                }
            }
        }
        if ((keyState & 0x404) != 0) {
            // Wraps backward: (0 + 5 - 1) % 5 = 4.
            pageIndex2 = (pageIndex2 + 5 - 1) % 5;
            selectedSlot = -1;
            selectedSlot = nextAvailableSlot();
        }
        // Moves the selection only if another unbought affordable slot exists; otherwise it stays
        // put.
        if ((keyState & 0x4002) != 0) {
            int nextSlot = nextAvailableSlot();
            if (nextSlot >= 0) {
                selectedSlot = nextSlot;
            }
        }
        if ((keyState & 0x101) != 0) {
            int prevSlot = prevAvailableSlot();
            if (prevSlot >= 0) {
                selectedSlot = prevSlot;
            }
        }
    }

    /**
     * Returns the first slot after selectedSlot on the current page that is unbought and covered
     * by clock, or -1; with selectedSlot -1 it scans slots 0..3. Example: clock 260000 on page 1
     * allows indices 4..6 (costs 200000, 225000, 250000) but not 7 at 275000.
     */
    private static int nextAvailableSlot() {
        int selectedSlot2 = selectedSlot;
        for (int i = selectedSlot2 + 1; i < 4; i++) {
            int adIndex = i + pageIndex2 * 4;
            if (!completedFlags[adIndex] && clock >= 100000 + 25000 * adIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Mirror of nextAvailableSlot scanning toward slot 0; a selectedSlot of -1 is treated as 4, so
     * the scan starts at slot 3.
     */
    private static int prevAvailableSlot() {
        int selectedSlot2 = selectedSlot;
        if (selectedSlot2 < 0) {
            selectedSlot2 = 4;
        }
        for (int i = selectedSlot2 - 1; i >= 0; i--) {
            int adIndex = i + pageIndex2 * 4;
            if (!completedFlags[adIndex] && clock >= 100000 + 25000 * adIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws the reward page: title, balance, four rows with icon, description and cost or bought
     * text, the page's bottom text and status, a page counter, and a footer via drawHud. Like
     * drawSelection it stops after the reels until elapsed reaches 733. It also sets leftSoftKey,
     * which drawHud receives.
     */
    private static void drawPageScreen(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(830189 + 28000);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawReels(g, 0, 0, 165, 91, false, false);
        if (elapsed < 733L) {
            return;
        }
        g.setColor(-16752489);
        g.fillRect(14, 11, 148, 13);
        // Title chunk is 90 + pageIndex2 for pages 0..3, but 97 for page 4 rather than 94.
        sprites[3].drawText(getChunkBytes(pageIndex2 == 4 ? 97 : 90 + pageIndex2), 88, 17, 3);
        sprites[9].drawFrame(g, 12, 14 - arrowBob, 17, 0);
        sprites[9].drawFrame(g, 11, 162 + arrowBob, 17, 0);
        sprites[9].drawFrame(g, 19, 118, -5, 0);
        sprites[2].drawString(decorateName(formatNumber(clock)), 163, 4, 10);
        for (int i = 0; i < 4; i++) {
            // Page 4 descriptions are shifted by 12 chunks: pages 0..3 read chunks 295..310, page
            // 4 reads 323..326 instead of 311..314.
            int textOffset = (pageIndex2 == 4 ? 3 : 0) * 4;
            int adIndex = pageIndex2 * 4 + i;
            // Bought rows use a different backing colour and start one pixel lower (40 + 32i - 14
            // instead of - 15).
            if (completedFlags[adIndex]) {
                g.setColor(-16752489);
                g.fillRect(4, 40 + i * 32 - 14, 36, 30);
                sprites[23 + adIndex].drawFrame(g, 0, 22, 40 + i * 32 - 13, 0);
            } else {
                g.setColor(-14611390);
                g.fillRect(4, 40 + i * 32 - 15, 36, 30);
                sprites[23 + adIndex].drawFrame(g, 0, 22, 40 + i * 32 - 13, 0);
            }
            // The selected row is highlighted; its arrows appear only if another unbought
            // affordable slot lies before or after it.
            if (i == selectedSlot) {
                g.setColor(-16752489);
                g.fillRect(42, 33 + i * 32, 131, 19);
                if (prevAvailableSlot() != -1) {
                    sprites[9].drawFrame(g, 9, 151, 33 + i * 32 - arrowBob, 0);
                }
                if (nextAvailableSlot() != -1) {
                    sprites[9].drawFrame(g, 10, 151, 33 + i * 32 + 19 - 1 + arrowBob, 0);
                }
            }
            // Footer label depends on whether a slot is selected; recomputed each row with the
            // same result, and replaced by 25 below when the page is complete.
            if (selectedSlot >= 0) {
                leftSoftKey = 499;
            } else {
                leftSoftKey = 3;
            }
            sprites[2].setLineSpacing(2);
            // Description is laid out to 121 pixels and drawn with that layout.
            short[] layout = sprites[2].wrapText(getChunkBytes(295 + adIndex + textOffset), 121);
            sprites[2].drawWrapped(getChunkBytes(295 + adIndex + textOffset), layout, 45, 33 + i * 32 + 2, 0, -1, 20);
            if (completedFlags[adIndex]) {
                sprites[2].drawText(getChunkBytes(634), 44, 33 + i * 32 + 19 - 3, 36);
            } else {
                if (i == selectedSlot) {
                    try {
                        sprites[3].drawString(new String(getChunkBytes(635), "UTF-8"), 173, 33 + i * 32 + 19, 40);
                    } catch (Exception exception) {
                    }
                    sprites[2].drawString(decorateName(formatNumber((long) (100000 + 25000 * adIndex))), 44, 33 + i * 32 + 19 - 3, 36);
                } else {
                    sprites[2].drawString(decorateName(formatNumber((long) (100000 + 25000 * adIndex))), 44, 33 + i * 32 + 19 - 3, 36);
                }
            }
        }
        sprites[3].drawText(getChunkBytes(optionIndices[pageIndex2]), 88, 156, 3);
        int completed = 0;
        for (int i = 0; i < 4; i++) {
            if (completedFlags[i + 4 * pageIndex2]) {
                completed++;
            }
        }
        // With all four rows bought chunk 632 is shown and the footer label becomes 25; otherwise
        // chunk 628 is shown in another colour and sprites[3]'s colour is restored.
        if (completed == 4) {
            try {
                sprites[2].drawString(new String(getChunkBytes(632), "UTF-8"), 88, 168, 3);
            } catch (Exception exception) {
            }
            leftSoftKey = 25;
        } else {
            int savedColor = sprites[3].palette;
            try {
                sprites[3].setPalette(11);
                sprites[3].drawString(new String(getChunkBytes(628), "UTF-8"), 88, 168, 3);
                sprites[3].setPalette(savedColor);
            } catch (Exception exception) {
            }
        }
        // Page counter is 1-based: pageIndex2 2 shows "3 / 5".
        sprites[2].drawString(new StringBuffer().append(pageIndex2 + 1).append(" / ").append(5).toString(), 146, 184, 3);
        drawHud(g, rightSoftKey, leftSoftKey);
    }

    // #endregion
    public static Image scaleImage(Image image, int w, int h) {
        // Copies the image's ARGB pixels into an array of width times height ints, resamples it to
        // w by h and builds a new image with alpha kept; the source image is not changed.
        int sw = image.getWidth();
        int sh = image.getHeight();
        int[] pixels = new int[sw * sh];
        image.getRGB(pixels, 0, sw, 0, 0, sw, sh);
        int[] scaled = scalePixels(pixels, sw, sh, w, h);
        return Image.createRGBImage(scaled, w, h, true);
    }

    // Nearest-neighbour scaling of an ARGB pixel buffer
    public static int[] scalePixels(int[] src, int sw, int sh, int w, int h) {
        // Each destination pixel takes the source pixel at x * sw / w, y * sh / h, rounded down,
        // so indices stay below sw and sh. Example: shrinking width 100 to 50 maps x 3 to source
        // 6; enlarging 2 to 5 maps x 4 to source 1. Both arrays are row-major with a stride equal
        // to their width.
        int[] dst = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sx = x * sw / w;
                int sy = y * sh / h;
                dst[x + y * w] = src[sx + sy * sw];
            }
        }
        return dst;
    }

    /**
     * On the keys in mask 0x810 it calls setActiveRoute with intBuffer and 1, switches to game
     * state 3 and drops the backgroundImage reference, so the image can be garbage collected once
     * nothing else refers to it.
     */
    private static void cleanupScreen() {
        if ((keyState & 0x810) != 0) {
            setActiveRoute(intBuffer, 1);
            setGameState(3);
            backgroundImage = null;
        }
    }

    // Screens and helpers written from their callers, after what their GameCanvas counterparts do.

    /**
     * Set by MapEntity when a brick with params[0] 12 (mode 0) or 13 (mode 1) is cleared; the
     * offsets go back to 0 with it.
     */
    public static int viewMode;
    public static int viewOffsetX;
    public static int viewOffsetY;

    /**
     * The framed menu panel: a top panel (frame 1 + topIndex of sprites[6]) and a bottom one
     * (7 + bottomIndex) slide in from opposite sides while elapsed is below 440, open to height
     * around centerY until 733, and then stay open with the band between them filled in bgColor.
     * -1/-1 and -2/-2 select the two special panel pairs; topIndex and bottomIndex also give the
     * number of decorations (sprites[7]) that slide in on each panel. The covers (frames 13 and 14)
     * are pinned at the centre early in the slide when coverTimed is set.
     */
    private static void drawReels(Graphics graphics, int topIndex, int bottomIndex, int height, int centerY,
            boolean coverTimed, boolean coverStepped) {
        graphics.setColor(bgColor);
        Sprite.setGraphics(graphics);
        boolean pairA = topIndex == -1 && bottomIndex == -1;
        boolean pairB = topIndex == -2 && bottomIndex == -2;
        int topFrame = pairA ? 23 : pairB ? 25 : 1 + topIndex;
        int bottomFrame = pairA ? 24 : pairB ? 26 : 7 + bottomIndex;
        if (currentEntity != null && enemyAnim != null) {
            currentEntity.setAnimation((byte) topIndex);
            enemyAnim.setAnimation((byte) (7 + bottomIndex));
        }
        if (elapsed < 440L) {
            if (elapsed == 0L) {
                elapsed = 1L;
            }
            // 35200 / 440 = 80: both panels reach the centre, x 88, as the slide ends.
            int shift = (int) (35200L / elapsed);
            if (168 - shift < -88 && (coverTimed || coverStepped)) {
                sprites[6].drawFrame(graphics, 13, 88, centerY, 0);
                sprites[6].drawFrame(graphics, 14, 88, centerY, 0);
            }
            sprites[6].drawFrame(graphics, 13, 168 - shift + 240, centerY, 0);
            sprites[6].drawFrame(graphics, 14, 8 + shift - 240, centerY, 0);
            sprites[6].drawFrame(graphics, topFrame, 8 + shift, centerY, 0);
            sprites[6].drawFrame(graphics, bottomFrame, 168 - shift, centerY, 0);
            return;
        }
        int open = elapsed < 733L ? (int) ((elapsed - 440L) * (height >> 1) / 293L) : height >> 1;
        int t = (int) (elapsed < 733L ? elapsed : 733L);
        sprites[6].drawFrame(graphics, topFrame, 88, centerY - open, 0);
        sprites[6].drawFrame(graphics, bottomFrame, 88, centerY + open, 0);
        if (pairA || pairB) {
            int upper = pairA ? 28 : 35;
            int lower = pairA ? 26 : 33;
            if (t < 513) {
                sprites[7].drawFrame(graphics, upper, 88 - t + 513, centerY - open, 0);
                sprites[7].drawFrame(graphics, lower, 88 + t - 513, centerY + open, 0);
            } else {
                sprites[7].drawFrame(graphics, pairA ? 29 : 36, 88, centerY - open, 0);
                sprites[7].drawFrame(graphics, pairA ? 27 : 34, 88, centerY + open, 0);
            }
        }
        // Decoration i slides in during its own 73 ms window, then rests on frame 12 + i (top)
        // or 18 + i (bottom).
        for (int i = 0; i <= topIndex; i++) {
            if (t < 440 + 73 * (i + 1)) {
                sprites[7].drawFrame(graphics, i, 88 - t + 440 + 73 * (i + 1), centerY - open, 0);
            } else {
                sprites[7].drawFrame(graphics, 12 + i, 88, centerY - open, 0);
            }
        }
        for (int i = 0; i <= bottomIndex; i++) {
            if (t < 440 + 73 * (i + 1)) {
                sprites[7].drawFrame(graphics, 6 + i, 88 + t - 440 - 73 * (i + 1), centerY + open, 0);
            } else {
                sprites[7].drawFrame(graphics, 18 + i, 88, centerY + open, 0);
            }
        }
        graphics.setColor(bgColor);
        graphics.fillRect(0, centerY - open + 1, 176, open << 1);
    }

    /**
     * A world's label on the map: frames 9, 17 + rowIndex and 0 of sprites[11] at x 88 + xOffset,
     * then one lit segment (frame 1 + segment) for each of the world's seven levels whose flag is
     * set in unlockedFlags. While blinkPhase is on, the segments marked in newlyUnlocked (the levels just
     * cleared) are hidden for half of every 500 ms.
     */
    private static void drawBand(Graphics graphics, int xOffset, int rowIndex, int y) {
        graphics.setClip(xOffset, 0, 176, 204);
        Sprite.setGraphics(graphics);
        sprites[11].drawFrame(9, 88 + xOffset, y, 0);
        sprites[11].drawFrame(17 + rowIndex, 88 + xOffset, y, 0);
        sprites[11].drawFrame(0, 88 + xOffset, y, 0);
        for (int segment = 0; segment < 7; segment++) {
            int index = rowIndex * 7 + segment;
            if (unlockedFlags != null && index < unlockedFlags.length && unlockedFlags[index]
                    && (clock2 % 500L > 250L || !blinkPhase || newlyUnlocked == null || !newlyUnlocked[segment])) {
                sprites[11].drawFrame(1 + segment, 88 + xOffset, y, 0);
            }
        }
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * The small list menus (isListScreen): panels framing the title and the items of curTargets,
     * the selected item (cursor) highlighted with its scroll arrows, and the soft-key bar. Like
     * drawMenu it latches finished2 once the panels are open, so the list is not repainted.
     */
    private static void paintFallback(Graphics graphics) {
        if (finished2) {
            return;
        }
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(1247306);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        Sprite.setGraphics(graphics);
        int x = getHudCenter();
        int y = screenCode();
        sprites[2].setLineSpacing(2);
        int rowHeight = sprites[2].lineSpacing + sprites[2].getLineHeight() + 7;
        int itemCount = curTargets.length - 3;
        int listHeight = itemCount * rowHeight - sprites[2].lineSpacing;
        int listTop = y - listHeight / 2;
        drawReels(graphics, 1, 2, listHeight + 31, y - 10, false, false);
        if (actionDelay > 0 || elapsed < 733L) {
            return;
        }
        int rowY = listTop + (sprites[2].getLineHeight() / 2 - 7);
        if ((curTargets[0] & 65535) != 3) {
            byte[] title = getTextBytes(curTargets[0] & 65535);
            short[] lines = sprites[2].wrapText(title, 80);
            sprites[2].drawWrapped(title, lines, 44, rowY + 3, 0, -1, 3);
        }
        int firstRowY = rowY - (rowHeight >> 1);
        for (int item = 1; item <= itemCount; item++) {
            int itemY = firstRowY + (item - 1) * rowHeight;
            byte[] text = getTextBytes(curTargets[item] & 65535);
            if (item == cursor) {
                sprites[9].drawFrame(graphics, 6, x, itemY, 0);
                sprites[3].drawText(graphics, text, x, itemY, 3);
                // The arrows are drawn at their resting place; cursorStepDelay and cursorStepDir show the
                // pressed frames while a scroll runs.
                if (item > 1) {
                    if (cursorStepDelay >= 0 && cursorStepDir == -1) {
                        sprites[9].drawFrame(graphics, 13, 154, itemY - (rowHeight >> 1), 0);
                    } else {
                        sprites[9].drawFrame(graphics, 9, 154, itemY - (rowHeight >> 1) + 1, 0);
                    }
                } else if (cursorStepDelay >= 0 && cursorStepDir == 1) {
                    sprites[9].drawFrame(graphics, 14, 154, itemY + (rowHeight >> 1) - 2, 0);
                } else {
                    sprites[9].drawFrame(graphics, 10, 154, itemY + (rowHeight >> 1) - 3, 0);
                }
            } else {
                sprites[9].drawFrame(graphics, 24, x, itemY, 0);
                sprites[2].drawText(graphics, text, x, itemY, 3);
            }
        }
        drawHud(graphics, rightSoftKey, leftSoftKey);
        finished2 = true;
    }

    /**
     * The cheat level grid (route emptyRow): 9 columns, labelled 1 to 7, B and C, by 10 rows; the
     * cell row * 10 + column equal to cursor is highlighted, and the selected row's world label is
     * shown below the grid.
     */
    private static void paintKeypad(Graphics graphics) {
        Sprite.setGraphics(graphics);
        graphics.setColor(0);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        for (int column = 0; column < 9; column++) {
            for (int row = 0; row < 10; row++) {
                if (row * 10 + column == cursor) {
                    graphics.setColor(65280);
                    graphics.fillRect(7 + 18 * column, 10 + 11 * row, 18, 14);
                }
                String label = column == 7 ? "B" : column == 8 ? "C" : String.valueOf(column + 1);
                sprites[2].drawString(label, 16 + 18 * column, 17 + 11 * row, 3);
            }
        }
        drawBand(graphics, 0, cursor / 10, 135);
        Sprite.setGraphics(graphics);
        drawHud(graphics, rightSoftKey, leftSoftKey);
    }

    /**
     * The menu over a level that has finished loading (fadeDone): the play field stays as the
     * backdrop and the menu panel is drawn over it.
     */
    private static void paintMain(Graphics graphics) {
        renderFrame(graphics);
        drawMenu(graphics, false);
    }

    /**
     * The splash (state 2): the splash image centred on black, a bar, and the blinking "loading"
     * label of chunk 100.
     */
    private static void drawProgressBar(Graphics graphics) {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(0);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.drawImage(backgroundImage, 88, 102, 3);
        graphics.setColor(-1727526797);
        graphics.fillRect(15, 170, 146, 8);
        if (blinkTimer(500L)) {
            sprites[2].drawString(getChunkString(100), 88, 173, 3);
        }
    }

    /**
     * The closing screen (state 25): over the splash image, a panel with chunk 348 and the title
     * of chunk 26 on a strip of sprites[9] frames.
     */
    private static void drawFinalScreen(Graphics graphics) {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.drawImage(backgroundImage, 88, 102, 3);
        drawDialog(graphics, 168, 70);
        sprites[2].reset();
        byte[] text = getChunkBytes(348);
        short[] lines = sprites[2].wrapText(text, 168);
        sprites[2].drawWrapped(text, lines, 88, 87, 0, -1, 3);
        try {
            String title = new String(getChunkBytes(26), "UTF-8");
            int titleWidth = sprites[2].stringWidth(title);
            int tile = sprites[9].getFrameWidth(1);
            int startX = (176 - titleWidth) / 2;
            int stripY = 118 - sprites[9].getFrameHeight(1) / 2;
            sprites[9].loadPalette(sprites[9].palette);
            for (int i = 0; i < titleWidth / tile + (titleWidth % tile == 0 ? 0 : 1); i++) {
                sprites[9].drawFrame(graphics, 1, startX + i * tile + tile / 2, stripY, 0);
            }
            sprites[9].drawFrame(graphics, 0, startX, stripY, 0);
            sprites[9].drawFrame(graphics, 2, startX + titleWidth, stripY, 0);
            sprites[2].drawString(title, 88, 118, 3);
        } catch (Exception e) {
        }
    }

    /**
     * Input of the closing screen: FIRE either hands over to the cross-promotion page (saving
     * first) when it is there, or goes to the main menu.
     */
    private static void showErrorScreen() {
        if ((keyState & 0x810) != 0 || (keyState & 0x80000) != 0) {
            if (Platform.launchOnStart) {
                setGameState(5);
                redrawFlags = -1;
                exiting = true;
                saveGame();
                try {
                    Platform.loadText(new String(getChunkBytes(105), "UTF-8"), 0);
                } catch (Exception e) {
                }
                return;
            }
            setActiveRoute(intBuffer, 1);
            setGameState(3);
        }
    }

    /**
     * The text pages (state 6): panels and the soft-key bar, then by pageKind the plain pages
     * (0), the help text separated by '*' chunks from chunk 109 (1) or the statistics (2).
     */
    private static void drawTitle(Graphics graphics) {
        if (SoundManager.isPlaying(12)) {
            SoundManager.stopAll();
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (pageKind == 2) {
            drawReels(graphics, 1, 0, 127, 96, false, false);
        } else if (pageKind == 1) {
            drawReels(graphics, 1, 0, 130, 90, false, false);
        } else {
            drawReels(graphics, 1, 0, 114, 102, false, false);
        }
        sprites[2].setLineSpacing(2);
        drawHud(graphics, 48, 3);
        if (pageKind == 1) {
            textBase = 109;
            lineTotal = 156;
            drawHelpText(graphics);
            return;
        }
        if (pageKind == 0) {
            drawTextPage(graphics);
            return;
        }
        drawStats(graphics);
    }

    /**
     * Shows a message (state 11) over the current screen: the state is pushed, the text kept in
     * pageData, and save (introPending) asks updateEnd to save the game once.
     */
    private static void setPageData(byte[] text, boolean save) {
        pushState();
        pageData = text;
        introPending = save;
        setGameState(11);
    }

    /**
     * The message of state 11 in a panel sized to its lines; the text blinks.
     */
    private static void drawPage(Graphics graphics) {
        graphics.setColor(858189);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (curTargets == emptyRow) {
            try {
                paintKeypad(graphics);
            } catch (Exception e) {
            }
        }
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        sprites[2].reset();
        short[] lines = sprites[2].wrapText(pageData, 140);
        sprites[2].setLineSpacing(1);
        int step = sprites[2].lineSpacing + sprites[2].getLineHeight();
        drawDialog(graphics, 150, step * lines[0] + 10);
        if (screenTicks % 5 != 0) {
            sprites[2].drawWrapped(graphics, pageData, lines, 88, 102, 0, -1, 3);
        }
    }

    /**
     * Input of state 11: saves once on the first frame when asked, ignores keys for 5 frames,
     * then any key or 100 frames return to the pushed state.
     */
    private static void updateEnd() {
        if (screenTicks == 1 && introPending) {
            introPending = false;
            saveGame();
        }
        if (screenTicks < 5) {
            return;
        }
        if (keyState != 0 || screenTicks > 100) {
            pageData = null;
            popState();
        }
    }

    /**
     * The level briefing (state 15): creditsText typed out ten lines a page. The band and picture
     * slide in over the first ten frames; FIRE shows the whole page, then turns it; after the
     * last page everything slides out and actionDelay leads to the state kept in hitCount. The
     * right soft key skips to loading (exitFlag 1 at a world's first level in mode 9, 2 in the
     * other modes but 7).
     */
    private void updateScroll() {
        int maxDepth;
        textPos += 384;
        if (level % 7 == 0 && mode == 9) {
            rightSoftKey = 24;
        } else if (mode != 9 && mode != 7) {
            rightSoftKey = 43;
        }
        if (!finished) {
            menuOffset += frameDelta / 2L;
            if (menuOffset > 0) {
                menuOffset = 0;
            }
        }
        if (screenTicks > 10) {
            if (elapsed < 733L) {
                return;
            }
            if ((keyState & 0x100000) != 0) {
                if (level % 7 == 0 && mode == 9) {
                    exitFlag = 1;
                    setGameState(1);
                } else if (mode != 9 && mode != 7) {
                    exitFlag = 2;
                    setGameState(1);
                }
            } else if ((keyState & 0x80810) != 0) {
                if (creditLines == 1) {
                    maxDepth = creditsText.length();
                } else if (Sprite.lineBreaks[0] < (creditLine + 1) * 10) {
                    maxDepth = creditsText.length() - Sprite.lineBreaks[creditLine * 10 * 2 - 1];
                } else {
                    maxDepth = Sprite.lineBreaks[(creditLine + 1) * 10 * 2 - 1];
                }
                if (textPos >> 8 < maxDepth) {
                    textPos = creditsText.length() << 8;
                } else {
                    textPos = 0;
                    creditLine++;
                    if (creditLine == creditLines) {
                        finished = true;
                        if (actionDelay <= 0) {
                            actionDelay = 366;
                        }
                    }
                }
                redrawFlags = -1;
            }
        } else {
            scrollPos -= scrollStep;
            scrollOffset += scrollSpeed;
            redrawFlags = -1;
        }
        if (finished) {
            scrollOffset -= scrollSpeed;
            scrollPos += scrollStep;
            menuOffset -= (int) (frameDelta / 2L);
            if (actionDelay > 0) {
                actionDelay = (int) (actionDelay - frameDelta);
                if (actionDelay <= 0) {
                    setGameState(hitCount);
                    backImage = null;
                }
            }
        }
    }

    /**
     * Paints the briefing: on a full repaint (redrawFlags set) the top gradient, the stage picture,
     * the panels, in modes 9 and 10 the world's name and band, the help picture and the soft-key
     * bar; then the text of the current page up to the typed position.
     */
    private void drawGame(Graphics graphics) {
        if (redrawFlags != 0) {
            fillGradient(0, 0, 176, 20, colorTable2[stageTable[levelIndex][4]][0], colorTable2[stageTable[levelIndex][4]][1], graphics);
            graphics.drawImage(bufferImage, 0, 20, 20);
            if (finished && actionDelay < 146) {
                drawReels(graphics, 1, 1, 70, 54 + (146 - actionDelay) / 8, false, true);
            } else {
                drawReels(graphics, 1, 1, 70, 54, false, true);
            }
            if (mode == 9 || mode == 10) {
                graphics.setColor(bgColor);
                graphics.fillRect(0, 160, 176, 33);
                sprites[6].drawFrame(graphics, 14, 88, 159, 0);
                sprites[3].drawText(getChunkBytes(90 + levelIndex), menuOffset + 8, 165, 6);
                drawBand(graphics, menuOffset, levelIndex, 128);
            }
            Sprite.setGraphics(graphics);
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            if (backImage != null) {
                graphics.drawImage(backImage, scrollPos >> 8, 192, 40);
            }
            drawHud(graphics, rightSoftKey, leftSoftKey);
        }
        if (actionDelay > 0 || elapsed < 733L) {
            return;
        }
        try {
            byte[] text = creditsText.getBytes("UTF-8");
            sprites[2].setPalette(stageTable[levelIndex][3]);
            sprites[2].setLineSpacing(2);
            Sprite.lineBreaks = sprites[2].wrapText(text, 164);
            short pageStart = 0;
            if (creditLine != 0) {
                pageStart = Sprite.lineBreaks[creditLine * 10 * 2 - 1];
            }
            sprites[2].drawWrapped(text, Sprite.lineBreaks, 6, 10 + (scrollOffset >> 8) + 9, creditLine * 10, 10, 20,
                    pageStart + (textPos >> 8));
        } catch (Exception e) {
        }
    }

    /**
     * Copies the bought level itemCounts[id] of one upgrade into the field it drives: 0 the
     * ball's serve direction, 1 the number of power slots, 2 the power duration, 3 the slot lock,
     * 5 the gun, 6 the shots per gun power, 7 the floor bar's strength, 8 the magnet and the ball
     * cap, 10 the catches per serve, 12 the extra balls of multi-ball, 13 the ball's upgrade mode.
     * Levels outside 0 to 3 leave a table-driven field as it is.
     */
    private static void applyConfig(int id) {
        int owned = itemCounts[id];
        switch (id) {
            case 0:
                direction = (byte) (owned + 1);
                break;
            case 1:
                animPhase = 2 + owned;
                break;
            case 2:
                if (owned == 0 || owned == 1) {
                    slotTimeout = 23500L;
                } else if (owned == 2) {
                    slotTimeout = 28200L;
                } else if (owned == 3) {
                    slotTimeout = 1471228928L;
                }
                break;
            case 3:
                hasPendingAction = owned == 1;
                break;
            case 5:
                buttonState2 = owned;
                break;
            case 6:
                if (owned == 0) {
                    shotLimit = 1;
                } else if (owned == 1) {
                    shotLimit = 2;
                } else if (owned == 2) {
                    shotLimit = 4;
                } else if (owned == 3) {
                    shotLimit = 30;
                }
                break;
            case 7:
                if (owned == 0) {
                    ammo = 4;
                } else if (owned == 1) {
                    ammo = 5;
                } else if (owned == 2) {
                    ammo = 6;
                } else if (owned == 3) {
                    ammo = 100;
                }
                break;
            case 8:
                buttonState1 = owned;
                if (owned == 0) {
                    maxBalls = 3;
                } else if (owned == 1) {
                    maxBalls = 6;
                } else if (owned == 2 || owned == 3) {
                    maxBalls = 8;
                }
                break;
            case 10:
                if (owned == 0) {
                    attempts = 1;
                } else if (owned == 1) {
                    attempts = 2;
                } else if (owned == 2) {
                    attempts = 4;
                } else if (owned == 3) {
                    attempts = 30;
                }
                break;
            case 12:
                ammo2 = 2 + owned;
                break;
            case 13:
                flag = (byte) owned;
                break;
        }
    }

    /**
     * How many entries of unlockedFlags are set: the "dust" the shop's prices ask for.
     */
    private static int countUnlocked() {
        int count = 0;
        for (int i = 0; i < unlockedFlags.length; i++) {
            if (unlockedFlags[i]) {
                count++;
            }
        }
        return count;
    }

    /**
     * The money left after buying level `level` of upgrade id (cardData[id][3 + level] thousands),
     * or -1 when too little dust is collected (5/8 of cardData[id][6 + level], at most 35).
     */
    private static long skillCost(int id, int level) {
        int needed = cardData[id][6 + level] * 5 / 8;
        if (needed > 35) {
            needed = 35;
        }
        if (countUnlocked() < needed) {
            return -1L;
        }
        return clock - cardData[id][3 + level] * 1000;
    }

    /**
     * Whether upgrade id can be bought; with buy set it is bought. Ids 14 and 15 add 1 or 5 lives
     * (up to 99) every time at level 0's price; the others rise one level at a time up to
     * cardData[id][2]. The price is added to statTimes[15]. applyConfig runs whenever buy is set.
     */
    private static boolean upgradeSkill(int id, boolean buy) {
        long left;
        boolean possible = false;
        if (id == 14 || id == 15) {
            if ((left = skillCost(id, 0)) >= 0L && coins < 99) {
                if (buy) {
                    clock = left;
                    coins += id == 14 ? 1 : 5;
                    if (coins > 99) {
                        coins = 99;
                    }
                    statTimes[15] += cardData[id][3] * 1000;
                }
                possible = true;
            }
        } else if (itemCounts[id] < cardData[id][2] && (left = skillCost(id, itemCounts[id])) >= 0L) {
            if (buy) {
                clock = left;
                statTimes[15] += cardData[id][3 + itemCounts[id]] * 1000;
                itemCounts[id]++;
            }
            possible = true;
        }
        if (buy) {
            applyConfig(id);
        }
        return possible;
    }

    /**
     * Shop entry (from world map entry 8): saves, starts the shop closed on its first category
     * and item, loads the help picture and the shop sheet (sprite 44), and puts the picture
     * beyond the right edge.
     */
    private static void resetGame() {
        unlockCount = (byte) countUnlocked();
        saveGame();
        menuState = 0;
        menuCol = 0;
        column = 0;
        slideOffset = 0;
        panelOffset = 0;
        loadHelpImage(0);
        loadSprite(44, 31);
        scrollPos = 176 << 8;
        dirtyFlags |= 0x4000;
    }

    /**
     * Leaves the shop: the help picture and sprite 44 are dropped and the purchases saved.
     */
    private static void closeShop() {
        backImage = null;
        sprites[44] = null;
        saveGame();
        System.gc();
    }

    /**
     * Input of the shop (state 28), painted by drawSelection: menuState 0 opens the panel, 1
     * picks a category, 2 an item of it, 3 confirms (choiceIndex2 0 buys). Left and right slide
     * the strip by one entry; every visible change sets dirtyFlags bit 0x4000.
     */
    private static void updateMenu() {
        if (slideOffset > 0) {
            slideOffset = 61;
        }
        if (slideOffset < 0) {
            slideOffset = -61;
        }
        if (slideOffset > 0) {
            slideOffset += (int) (frameDelta / 5L);
            if (slideOffset > 60) {
                if (menuState == 1) {
                    menuCol = (menuCol + categories.length - 1) % categories.length;
                } else if (menuState == 2) {
                    column = (column + itemTable[menuCol].length - 1) % itemTable[menuCol].length;
                }
                slideOffset = 0;
                dirtyFlags |= 0x4000;
            }
        }
        if (slideOffset < 0) {
            slideOffset -= (int) (frameDelta / 5L);
            if (slideOffset < -60) {
                if (menuState == 1) {
                    menuCol = (menuCol + 1) % categories.length;
                } else if (menuState == 2) {
                    column = (column + 1) % itemTable[menuCol].length;
                }
                slideOffset = 0;
                dirtyFlags |= 0x4000;
            }
        }
        switch (menuState) {
            case 0:
                if (panelOffset > 0) {
                    panelOffset += (int) (frameDelta / 10L);
                    dirtyFlags |= 0x4000;
                }
                if ((keyState & 0x810) != 0 || (keyState & 0x80000) != 0) {
                    dirtyFlags |= 0x4000;
                    if (panelOffset == 0) {
                        panelOffset += (int) (frameDelta / 10L);
                    }
                }
                if ((keyState & 0x100000) != 0) {
                    closeShop();
                    setGameState(26);
                }
                if (panelOffset >= 22) {
                    panelOffset = 22;
                    menuState = 1;
                }
                break;
            case 1:
                if (slideOffset == 0) {
                    if ((keyState & 0x1008) != 0) {
                        if (menuCol < categories.length - 1) {
                            slideOffset -= frameDelta / 5L;
                        }
                        dirtyFlags |= 0x4000;
                    }
                    if ((keyState & 0x404) != 0) {
                        if (menuCol > 0) {
                            slideOffset += frameDelta / 5L;
                        }
                        dirtyFlags |= 0x4000;
                    }
                    if ((keyState & 0x810) != 0 || (keyState & 0x80000) != 0) {
                        dirtyFlags |= 0x4000;
                        menuState = 2;
                    }
                }
                if ((keyState & 0x100000) != 0) {
                    dirtyFlags |= 0x4000;
                    closeShop();
                    setGameState(26);
                }
                break;
            case 2:
                if (slideOffset == 0) {
                    if ((keyState & 0x1008) != 0) {
                        if (column < itemTable[menuCol].length - 1) {
                            slideOffset -= frameDelta / 5L;
                        }
                        dirtyFlags |= 0x4000;
                    }
                    if ((keyState & 0x404) != 0) {
                        if (column > 0) {
                            slideOffset += frameDelta / 5L;
                        }
                        dirtyFlags |= 0x4000;
                    }
                    if ((keyState & 0x810) != 0 || (keyState & 0x80000) != 0) {
                        dirtyFlags |= 0x4000;
                        if (upgradeSkill(itemTable[menuCol][column], false)) {
                            menuState = 3;
                            choiceIndex2 = 1;
                        }
                    }
                }
                if ((keyState & 0x100000) != 0) {
                    dirtyFlags |= 0x4000;
                    column = 0;
                    menuState = 1;
                }
                break;
            case 3:
                if ((keyState & 0x101) != 0) {
                    choiceIndex2 = 0;
                    dirtyFlags |= 0x4000;
                } else if ((keyState & 0x4002) != 0) {
                    choiceIndex2 = 1;
                    dirtyFlags |= 0x4000;
                }
                if ((keyState & 0x810) != 0 || (keyState & 0x80000) != 0) {
                    if (choiceIndex2 == 0) {
                        upgradeSkill(itemTable[menuCol][column], true);
                        saveGame();
                    }
                    menuState = 2;
                    dirtyFlags |= 0x4000;
                }
                if ((keyState & 0x100000) != 0) {
                    menuState = 2;
                    dirtyFlags |= 0x4000;
                }
                break;
        }
    }
}
