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
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Extends Canvas so the platform delivers key events to the overridden callbacks; apart from
 * painting, every field is static, so all instances share the same key masks, pack and game data.
 */
public final class GameCanvas extends Canvas implements Runnable {
  public static String version = "x.x.x";
  public static int ammo = 0;
  /**
   * Milliseconds between the last two playing frames, measured with System.currentTimeMillis in
   * updateGame2; it is subtracted from timeLimit and added to both elapsed counters.
   */
  public static int frameDelta = 0;
  public static int resultState = 0;
  public static boolean paused = false;
  public static int lastBallSpeed = 0;
  /**
   * Set to 1408 by checkBallLost whenever a lost ball costs a life or time.
   */
  public static int rampSpeed = 0;
  /**
   * Starts true and is cleared by checkBallLost on the first miss that costs a life or time.
   */
  public static boolean running = true;
  /**
   * Time of the first launch press since the last counted miss; 0 means no launch yet, and
   * checkBallLost sets it back to 0.
   */
  public static long frameTime = 0L;
  public static int pendingSpeedSteps = 0;
  /** 0 or 1, set when a unit of attribute 12 or 13 is painted. */
  public static int switchState;

  /**
   * Values are written as doubles of a base number, so the entries are 18, 24, 30, 34, 38 and 42;
   * they rise by 6 twice, then by 4.
   */
  public static int[] paddleWidths = new int[] { 9*2, 12*2, 15*2, 17*2, 19*2, 21*2 };
  public static long bonusScore;
  public static int coins;
  /**
   * Compared against the thresholds in byteBuffer to find the last threshold index it reaches.
   */
  public static byte difficulty;
  /**
   * Thresholds scanned in index order by updateGame3, which keeps the last index each value
   * reaches.
   */
  /**
   * Holds three bytes per cardData row, taken from columns 6 to 8 and sorted ascending by
   * loadMapData.
   */
  public static byte[] byteBuffer;
  /**
   * Indexed directly by currentLevel in dropGiftAt; a set entry blocks type 51 gifts.
   */
  /**
   * Seven entries per label row, read at rowIndex * 7 + segment in drawLabelRow.
   */
  /**
   * unlockAll writes indices 0 to 49, so this array must hold at least 50 entries before it is
   * called.
   */
  public static boolean[] unlocked;
  /**
   * Indexed by an item's trigger id minus 52 during loading; a true entry stops that item from
   * becoming the bonus item.
   */
  /**
   * Indexed by the gift slot that dropGiftAt derives from currentLevel; a set entry blocks gift types
   * above 51.
   */
  /**
   * Read by applyOffsets in groups of four, one group per entry of menuIds.
   */
  /**
   * Indexed by segment 0..6 only, so the same segments blink on every row.
   */
  /**
   * Ownership flags of gallery items, indexed page * 4 + slot; the gallery reads entries 0 to
   * 19.
   */
  public static boolean[] clearedFlags;
  public static boolean[] levelDone;
  //乱数生成 Make random
  public static Random random;
  /**
   * Frame counter for the periodic speed-up: each time it passes 128, every ball not held on the
   * paddle gains 64 speedBoost and the counter restarts, so the boost comes every 129 frames.
   */
  public static int frameCounter2;
  public static boolean busy;
  public static int shakeX;
  public static int cameraY;
  /**
   * On the brick screen: 0 idles until gameOver2 is set (or the grid empties), 1 moves the bonus
   * event and the grid every tick, and 2 unloads the screen and switches to state 17.
   */
  public static int chainCount;
  public static int level;
  /**
   * Seven levels make a world here: currentLevel / 7 is the world and currentLevel % 7 the position
   * inside it, so 13 is world 1, position 6.
   */
  public static int currentLevel;
  public static int selected;
  /**
   * Sized to 4 in the static initializer, the same length as the team and player score arrays.
   */
  /**
   * Slot 0 fires shots and catches falling gifts; slot 2 catches gifts that rise.
   */
  public static Player[] players;
  /**
   * Indexed by sprite slot; loadSprite fills a slot only when it is null, and the release
   * methods null slots so they can be loaded again.
   */
  // Table of sprites opened in memory, including images and animation data
  public static Sprite[] sprites;
  public static Actor[] actors2;
  /**
   * Number of leading entries of actors that paintGame draws.
   */
  public static int stage;
  public static boolean bossActive;
  public static long launchDelay;
  /**
   * Live entries sit in slots 0 to bulletCount-1; updateGameplay removes one by moving the last
   * live entry into its slot, so order is not kept.
   */
  public static Actor[] bullets;
  /**
   * Read together with actorCount, which bounds the loop in repelActors.
   */
  public static Actor[] actors;
  /**
   * keyReleased walks shooters from 0 up to this count, so it must not exceed shooters.length;
   * while it is 0, shooters may still be null.
   */
  /**
   * Number of live entries at the front of bullets; a removal moves the last live ball into the
   * freed index, so indexes below bulletCount are never null.
   */
  public static int bulletCount;
  public static int actorCount;
  /**
   * Set per gameMode by initCountdown and decremented by loseLife; reaching zero or below
   * requests state 3.
   */
  public static byte livesLeft;
  public static byte bgColorIndex;
  public static byte gameMode;
  public static boolean hasSavedScore;
  /**
   * Player funds: compared with upgrade and gallery prices, and reduced by a gallery purchase.
   */
  public static long bestDistance;
  public static long cash;
  public static int frameStep;
  public static boolean gameOver2;
  public static boolean showPrompt;
  /**
   * Remaining time in milliseconds, reduced by frameDelta while playing and capped at 599000
   * (599 seconds); a negative value triggers the time-out handling at the top of the play
   * branch.
   */
  public static long timeLimit;
  public static long endTimer;
  public static boolean paused2;
  public static int splitCopies;
  public static byte maxCatches;
  /**
   * Counts catches by the sticky paddle; updateBalls stops catching once it reaches maxCatches.
   */
  public static byte catchCount;
  /**
   * While positive, balls bounce off the floor line; values of 4 or more are not decremented and
   * so never run out.
   */
  /**
   * 0 hides the gauge; 1 to 9 pick row gaugeLevel - 1 of gaugeColors, and 10 or more reuse row
   * 3; level 4 falls back to 3 after 101 frames.
   */
  public static byte aiMode;
  public static byte fireMode;
  public static byte blinkCounter;
  public static byte gaugeDecayTicks;
  public static int gaugeAnim;
  public static int[][] gaugeColors;
  public static Image background;
  // key bit masks: held last frame, newly pressed, newly released, currently down, released this frame
  public static int before;
  /**
   * Set by VidTouche to the bits that are down now but were not at its previous call, so each
   * press shows here for exactly one frame.
   */
  /**
   * Bit masks of keys for this frame; the same mask 0x810 serves as the launch and fire input in
   * all three.
   */
  //Key
  /**
   * Key bits for the current frame, tested with masks such as 0x80810, 0x80, 0x200 and 0x810.
   */
  /**
   * handlePageInput tests bits of this mask: 0x404 steps the page back, 0x1008 steps it forward
   * and 0x100000 leaves the paged view.
   */
  public static int keyMask;
  /**
   * Set by VidTouche to the bits that were down at its previous call but are not now, the mirror
   * of middle.
   */
  public static int MilieuIniTouche;
  /**
   * Bits are set by keyPressed and keyRepeated and cleared either directly by keyReleased or later
   * by Touche0.
   */
  public static int keysHeld;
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
  /**
   * Entry n of the packed resource spans packOffsets[n] up to packOffsets[n+1], so the
   * array holds one more offset than there are usable entries.
   */
  public static int[] packOffsets;
  public static int packEntryCount;
  /**
   * Entry i holds the bytes between offset i and offset i + 1; entries with no positive size, and
   * the last entry, stay null.
   */
  /**
   * When non-null, loadResource2 takes entries from here and never opens the stream.
   */
  public static byte[][] cachedResources;
  public static int[][] barColors;
  public static Image boardImage;
  public static Graphics gfx;
  public static Image backImage;
  public static Graphics bufferGraphics;
  public static int cameraX;
  public static int extraFlags;
  /**
   * Bit mask read by drawHud: 0x20 bar, 0x02 ammo, 0x04 cash, 0x08 time, 0x100 counter, 0x40
   * best height, 0x80 best level; addMoney sets 0x4 and formatTime sets 0x8.
   */
  /**
   * drawMainPanel reads 0x400, 0x800, 0x1000 and 0x2000 as separate layer switches. Once
   * elapsedMs2 passes 866 it resets the whole mask to 1, which turns those layers off for later
   * frames.
   */
  /**
   * Bit 0x4000 lets drawUpgradeScreen paint. That method sets the field to 1 afterwards, which
   * clears the bit until something sets it again.
   */
  public static int flags;
  /**
   * Bits choosing the redraw area in applyClip; drawGame sets 0x50 on every draw so at least the
   * playfield is redrawn.
   */
  public static int dirtyFlags;
  public static int boostLevel;
  public static int lastSecondDigit;
  public static int shownAmmo;
  public static int hudX;
  public static int maxBallSpeed;
  public static int baseBallSpeed;
  /**
   * One entry per world, indexed by levelIndex / 7; finishLevel sets it to 10 once the world's
   * last level is cleared and, in gameMode 9, to position + 2 as levels are cleared.
   */
  /**
   * Per-row frame offset that drawLabelRow adds to frame 17.
   */
  public static short[] animFrames;
  /**
   * Owned level per upgrade item. For items with three levels it runs 0 to 3, and 3 leaves
   * nothing to buy.
   */
  public static byte[] inventory;
  /**
   * Allocated once at 900 bytes and shared by loadGame and saveGame; the fixed fields take 558
   * bytes, which leaves 342 for the animFrames, inventory, unlocked and clearedFlags arrays
   * together.
   */
  public static byte[] saveBuffer;
  /**
   * Filled by loadTables from resource 13; sine reads indices 0 to 1024, so it needs at least
   * 1025 entries.
   */
  public static short[] sineTable;
  /**
   * Filled by loadTables from resource 14; angleOf reads indices 0 to 512.
   */
  public static byte[] arcTable;
  public static boolean scanAborted;
  /**
   * Set by collectCellFlags, cleared by collectZoneHits for each effect it visits, and read by
   * collectGridFlags, so its value there depends on which of these ran last.
   */
  public static int contactMask;
  /**
   * Corner bits written by checkHit: 8 top-left, 4 top-right, 2 bottom-left, 1 bottom-right of
   * the actor's square.
   */
  public static int hitCorners;
  /**
   * OR of every obstacle flag from the latest checkCollisionAt scan; savedCollisionFlags keeps
   * the value from the last scan that hit something.
   */
  public static int collisionFlags;
  public static int tileFlags;
  /**
   * Per-edge unit indices from the background tile scan, -1 where nothing was hit; savedTileEdgeHits
   * holds the saved copy.
   */
  public static int[] tileEdgeHits;
  public static int[] savedTileEdgeHits;
  /**
   * Allocated with four entries, and only when the map has foreground layers; otherwise it stays
   * null after the reset in loadLevel.
   */
  public static int[] layerFlags;
  /**
   * Per-decor-layer, per-edge unit indices from the latest scan; savedLayerEdgeHits holds the copy
   * from the last scan that hit.
   */
  /**
   * One row of four ints per foreground layer, allocated together with layerVelocities.
   */
  public static int[][] layerEdgeHits;
  public static int[][] savedLayerEdgeHits;
  public static int edgeFlags;
  /**
   * zoneEdgeHits and groupEdgeHits are live per-edge slots that checkCollisionAt copies into
   * savedZoneEdgeHits and savedGroupEdgeHits after a hit; restoreDirections reads only the copies.
   */
  public static int[] zoneEdgeHits;
  public static int[] savedZoneEdgeHits;
  public static int cornerFlags;
  public static int[] groupEdgeHits;
  public static int[] savedGroupEdgeHits;
  public static int savedBoundaryFlags;
  public static int actorHitCount;
  public static int savedActorHitCount;
  /**
   * Per-actor marks filled by updateNearby; savedNearby is the copy taken at the last scan that
   * hit, and computeMove walks it to find actors it touched.
   */
  public static boolean[] nearby;
  public static boolean[] savedNearby;
  public static int overlapCount;
  public static int savedGridFlags;
  public static int gridFlags;
  public static boolean fireHeld;
  /**
   * The three key arrays have 30 entries, one per grid cell, indexed as row * 6 + column.
   */
  public static boolean[] pressedKeys;
  public static boolean[] releasedKeys;
  public static boolean[] ceilingHit;
  public static int pushFlags;
  public static int actionsDone;
  public static int actorFlags;
  public static int savedActorFlags;
  public static int[] edgeHits;
  /**
   * Merged per-edge unit indices rebuilt by restoreDirections, then reordered and deduplicated
   * in computeMove; -1 marks an empty slot.
   */
  public static int[] currentDirs;
  public static int[] cellIndex;
  /**
   * Nine-entry scratch shared by all probe builders; collectCellFlags leaves it holding tile
   * coordinates, not world ones.
   */
  public static int[] probeX;
  public static int[] probeY;
  public static byte[] topLeftProbes;
  public static byte[] topRightProbes;
  public static byte[] bottomLeftProbes;
  public static byte[] bottomRightProbes;
  public static int[] probeBase;
  /**
   * Output of distanceToSegment: the x, y and z of the foot point from its latest call.
   */
  public static int[] closestPoint;
  /**
   * 57 slots: running totals, per-mode bests and the grouped values set by resetRecords.
   */
  /**
   * updateBalls keeps the highest bulletCount ever seen in records[3].
   */
  /**
   * Per-level records, five slots per level from index 17: 17 best time, 18 dialogSpeed, 19
   * deathTime, 20 dialogLines. Time slots holding 360000000 and count slots holding 999999 are
   * drawn as "-".
   */
  /**
   * Indexed directly by the stats pages. Per-type records sit in blocks of five starting at 17 +
   * 5 * type. The values 360000000 and 999999 are shown as "-" instead of a number.
   */
  public static long[] achievementTimes;
  public static int enemiesLeft;
  public static int enemyCount;
  public static int elapsedMs;
  public static int elapsedTime;
  /**
   * Clock for the timed panel animation: below 520 the panels slide in, from 520 up to 866 they
   * open vertically, and from 866 on they are drawn fully open.
   */
  public static long animTime;
  public static int comboCount;
  public static int deltaY;
  public static int lives;
  public static int defeatedCount;
  public static int bonus;
  public static int lostBalls;
  public static long bestTime;
  public static int dialogSpeed;
  public static int dialogLines;
  public static long deathTime;
  public static long clock;
  /**
   * Compared in milliseconds against the thresholds that time the title-screen captions and the
   * first menu paint.
   */
  /**
   * Screens draw only their backdrop until this reaches 866.
   */
  public static long elapsedMs2;
  /**
   * Milliseconds since the previous frame, clamped by run to the range 0 to 50.
   */
  /**
   * Milliseconds subtracted each frame from launchDelay and powerTimeLeft.
   */
  public static long clampedFrameDelta;
  public static long lastMillis;
  public static long lastTickTime;
  /**
   * paint draws only while this is true and clears it, so each request yields at most one
   * repaint.
   */
  public static boolean inFrame;
  public static boolean exitRequested;
  /**
   * Counts down once per frame until it reaches -1; the one frame at which it equals 0 is when
   * updateGame2 tries to continue without a key press.
   */
  public static int inputDelay;
  public static int resumeSound;
  public static int resumeDelay;
  /**
   * While true, run skips update and paint and only yields, so the game is frozen.
   */
  public static boolean suspended;
  public static Effect primaryEffect;
  public static Effect secondaryEffect;
  public static int powerQueueSize;
  /**
   * Slot 0 is the active power and higher slots wait in order; 0 marks an empty slot, and
   * queuePower reads slot 1, so the array needs at least two entries.
   */
  /**
   * Index 0 and index 1 are separate counts; a level with advanceWhenClear completes when [0] is
   * empty, [1] is non-empty and no ball is held.
   */
  public static int[] powerQueue;
  public static boolean locked;
  public static boolean powerActive;
  public static boolean powerConsumed;
  public static boolean showPowerQueue;
  public static boolean powerBlink;
  /**
   * Full length of a power; drawPowerQueue divides by it to scale the timer border, so it must
   * be nonzero while a timer runs.
   */
  public static long fadeTimer;
  public static long powerTimeLeft;
  /**
   * X of the large active slot; waiting slot i is drawn 13 * i pixels to its left.
   */
  public static int queueX;
  /**
   * Indexed [x][y] with shifted tile values, where 0 means empty; set back to null if loading
   * the map throws.
   */
  /**
   * Column-major as [x][row] with 20 rows; set to null when a level load throws.
   */
  public static short[][] tileMap;
  public static short[][] layerB;
  /**
   * Indexed [layer][x][y]; the low byte of a cell is a 1-based index into mobFlags, and 0 means
   * empty. updateLoad nulls each layer after loading it, and nulls the whole array once every
   * layer is gone.
   */
  /**
   * Rows of a table are sized to the longest record of their type, so shorter records leave
   * zeros at the end.
   */
  public static short[][][] mapLayers;
  public static short activeLayer;
  public static short[][][] fgLayers;
  /**
   * One unit-id grid per foreground layer, filled by placeTileUnits with -1 in cells that have
   * no unit.
   */
  public static short[][][] decorLayers;
  /**
   * Read together with effectCount, which bounds the loop in triggerEffects.
   */
  public static Effect[] effects;
  /**
   * Live debris entries are packed in debris[0 .. debrisCount); removal moves the last entry
   * into the freed slot, so their order is not kept.
   */
  public static int effectCount;
  /**
   * Template cells hold 1-based frame numbers for tileSheet. A template is found by matching
   * the mobFlags code of its entries.
   */
  /**
   * Loaded once from resource 59 and kept across later levels.
   */
  public static short[][] collisionMap;
  /**
   * Indexed [x][y]. A cell value of zero or more is read as an index into units.
   */
  /**
   * Unit id covering each main-map cell, or -1; a unit that spans several cells has its id in
   * all of them.
   */
  /**
   * Same shape as tileMap; every cell starts as -1 to mark it empty.
   */
  /**
   * Grid indexed [column][row] holding the units index that covers each cell, negative where no
   * unit is.
   */
  /**
   * Indexed [column][row]; each cell holds the index into units of the unit covering it, and a
   * negative value marks an empty cell.
   */
  public static short[][] bgTiles;
  /**
   * Each byte packs a type code in the low nibble and a modifier in the high nibble. Tile codes
   * elsewhere are 1-based indexes into this array.
   */
  /**
   * Per-tile flag byte: findTileType gets both nibbles, and a high nibble of 0x0E or 0x0F marks
   * where a scanned unit ends.
   */
  public static byte[] mobFlags;
  /**
   * A null slot is free. usedUnitSlots is kept one past the highest slot spawnActor has used, and
   * the scans in checkTriggers stop there.
   */
  /**
   * Replaced by a fresh 1000-slot array on every load, so ids from an earlier stage never carry
   * over.
   */
  public static Unit[] units;
  public static int usedUnitSlots;
  public static boolean bossMode;
  public static boolean specialFound;
  public static int beatCounter;
  /**
   * Counted up while bands are placed and overwritten with the unit total when updateCounts is
   * called with true.
   */
  /**
   * Vertical offset for the idle scroll arrows; drawMenuList forces it to -1 while drawing them
   * and then restores it.
   */
  public static int tileOffset;
  /**
   * When 0, a lost ball in normal play costs neither a life nor time, and the debug key 0x10000
   * sets it to 0.
   */
  public static int activeUnitCount;
  public static int unitCount;
  public static int animDir;
  public static int levelFlags;
  public static int bonusItem;
  public static int mapWidth;
  public static int mapRows;
  public static int bgLayerCount;
  public static int fgLayerCount;
  /**
   * Flat records of four ints: layer number plus one, x, y, and the link value that updateLoad
   * copies into the unit at that cell.
   */
  /**
   * Four ints per entry (group, x, row, trigger id), so the 100-int array holds 25 entries.
   */
  /**
   * Compared by reference in paintMenu to choose the level-select screen.
   */
  public static int[] linkData;
  public static Sprite tileSheet;
  public static Actor focusedActor;
  /**
   * Up to ten formations for the current map; only the first groupCount slots are visited when
   * members are laid out.
   */
  /**
   * Holds the groups in slots 0 to groupCount-1, newest last; its capacity, set in initGroups,
   * caps groupCount.
   */
  public static Effect[] unitGroups;
  public static int groupCount;
  /**
   * Frame pool that the level loaders draw from at random for units whose first kind is 20.
   */
  /**
   * Entry 0 is the title and entries 1..length-3 are the items; their low 16 bits are text ids.
   */
  public static int[] specialSprites;
  public static int animTick;
  public static int layoutVersion;
  public static Image backgroundImage;
  public static boolean needsRepaint;
  public static boolean isPaused;
  public static int dropCount;
  public static Effect[] blocks;
  public static int blockCount;
  /**
   * A negative value blocks popups other than effect 58; updatePopups raises it by one per
   * frame.
   */
  public static int comboTimer;
  /**
   * Live entries are the first bossPhase slots.
   */
  public static Effect[] particles;
  public static int bossPhase;
  public static long lastActionTime;
  public static boolean shotFromRight;
  public static Effect[] events;
  public static int eventCount;
  public static Effect[] enemies;
  public static int enemyTotal;
  /**
   * Recounted every frame by checkLevelCleared from the breakable units; set to 5 in challenge
   * mode or mode 2, and set to 2 when the idle item is spawned.
   */
  public static int bricksLeft;
  public static boolean messagePending;
  /**
   * Active bubbles, at most five; each bubble's params[0] must equal its slot so that it matches
   * its text in Effect.texts.
   */
  public static Effect[] bubbles;
  public static int bubbleCount;
  public static String[] bubbleTexts;
  public static int[] labelX;
  public static int[] labelY;
  public static int[] labelW;
  public static int[] labelH;
  public static int[] labelColor;
  /**
   * Number of waiting bubble requests in the parallel bubbleTexts/label arrays, at most five.
   */
  public static int pendingBubbles;
  /**
   * Ticks since the last bubble was shown; a new bubble appears only once this reaches 10.
   */
  public static int ticksSinceBubble;
  /**
   * Lowest priority value still accepted while bubbles are showing; requests with a larger value
   * are dropped.
   */
  public static int bubblePriority;
  /**
   * Particle pool shared by spawnBurst and spawnMarker, capped at four live entries.
   */
  public static Effect[] buttonPanels;
  public static int buttonCount;
  public static int[] buttonIds;
  public static int focusIndex;
  public static int[] dataIds;
  public static int hudCooldown;
  public static boolean blinkOn2;
  public static boolean moved;
  public static int remaining;
  public static Effect[][] grid;
  public static Effect hud;
  public static long nextSpawn;
  public static Effect bonusObject;
  public static long fadeOutTimer;
  public static int eventX;
  public static int eventSpeed;
  public static boolean eventActive;
  public static int[] itemIds;
  public static int[] itemPrices;
  public static int[] itemTiers;
  public static int cooldown2;
  public static boolean flashToggle;
  public static int[] itemWidths;
  public static int[] itemSpacing;
  public static int[] rankBonuses;
  public static byte[] mapData;
  /**
   * Scratch arrays with one single-element cell per map column, refilled by every createGroup
   * call.
   */
  public static short[][] candidateIds;
  public static short[][] candidateTargets;
  public static int[] spriteIds;
  public static int spriteCount;
  public static int mapWidth2;
  public static int mapHeight;
  public static int[] frameDelays;
  public static int bestLevel;
  public static int[] frameIndices;
  public static byte[][] chunks;
  /**
   * chunkOffsets[i][k] is the position just past the k-th terminator of chunks[i], which is where
   * entry k+1 starts.
   */
  public static short[][] chunkOffsets;
  public static int soundIndex;
  public static int burstLevel;
  public static int cursorX2;
  public static int cursorY;
  public static int frameCounter;
  public static int screenState;
  public static int countdownStep;
  public static int countdownDelay;
  public static int countdownValue;
  public static int countdownLeftX;
  public static int countdownRightX;
  public static int lastSound;
  public static long loadStartTime;
  public static int loadState;
  public static int breakState;
  public static int burstLimit;
  public static int burstCount;
  public static int comboCount3;
  public static int damage;
  public static int speedLevel;
  public static int slowBallLimit;
  public static byte extraFlag;
  /**
   * Idle timer: -1 means off; it starts at 0 once three or fewer bricks remain and spawns an
   * item after 300 counted frames.
   */
  public static int idleTicks;
  public static int laserState;
  public static int nextState;
  /**
   * Frames since the player died: below 3 the explosion is drawn, at 3 finished debris is
   * purged, and at 9 either a new ball is placed or the game-over screen opens.
   */
  public static byte deathTicks;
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
  /**
   * The only instance field; it is set once the scroller passes its last page, and it reverses
   * the slides in updateStory.
   */
  public static boolean cancelled = false;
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
  /**
   * One row per difficulty; column 3 is used as a sprite colour by tryContinue.
   */
  public static int[][] menuLayout;
  public static int scrollPosition;
  public static boolean backgroundMoving;
  public static long frameStart2;
  public static int backgroundY;
  public static boolean debugMode;
  public static int bestHeight;
  public static int[] colorTable;
  public static int[][] themeColors;
  public static int backgroundColor;
  /**
   * Current step of advanceStep; drawFrame draws nothing while it is negative.
   */
  /**
   * Current loading step for advanceStage and drawBackground; values from 0 up draw the progress
   * bar, and it stops rising at 15.
   */
  public static int cursorTarget;
  /**
   * Chooses the branches taken at loading steps 1, 11, 14 and 15, and is set back to 2 once step
   * 15 runs.
   */
  public static int actionType;
  public static boolean autoRepeat;
  /**
   * Page of the help screen at step 15, cycled within 0..15; -1 means no page is shown.
   */
  public static int introStep;
  /**
   * One row per unit type. Columns 1 and 2 match the mobFlags nibbles, and columns 6 and 7 give
   * a fixed width and height, with 0 meaning the size is found by scanning for edge markers.
   * Columns 8, 12 and 13 configure the hit indicator.
   */
  /**
   * Indexed by tile type; columns 6 and 7 hold a fixed extent along the first and second grid
   * index, where 0 means the extent is found by scanning.
   */
  public static int[][] bgGrid;
  public static int[][] damageTable;
  public static int[][] decorGrid;
  /**
   * Row chosen by levelIndex. Columns 8 and 9 are marker images, and column 11 is added to
   * animDir.
   */
  public static int[][] levelTable;
  public static int[][] defenseTable;
  /**
   * Row is layer minus one. Columns 13 and 14 are shifted right by 8 to give that layer's
   * whole-unit x and y offsets.
   */
  /**
   * damageTilesAround reads columns 13 and 14 of a row as the x and y offset of the matching
   * decor layer.
   */
  /**
   * One row per path mover: [2] is speed per second, [3..10] are four waypoints as x,y pairs,
   * [11] is a loop flag, [12] is the path state, and [13],[14] hold the position shifted left by
   * 8.
   */
  public static int[][] actorData;
  public static int[][] pathGrid;
  public static int[][] heightGrid;
  public static int[][] skillTable;
  public static int[][] damageGrid;
  public static int[][] shopTable;
  /**
   * One row per upgrade item. Column 2 selects how levels are counted (0, 1 or 3), column 3 +
   * level holds the price in thousands, and column 6 + level holds the base of the token cost.
   */
  public static int[][] cardData;
  public static boolean autoFire;
  /**
   * Key-mask sequence that is matched one step per update on the main menu, with saveSlot as the
   * position reached so far.
   */
  public static final int[] shiftMasks;
  /**
   * Second key-mask sequence matched on the main menu, with downIndex as the position reached so
   * far.
   */
  public static final int[] downSequence;
  public static byte saveSlot;
  public static byte downIndex;
  public static boolean blinkOn3;
  public static byte blinkTimer;
  public static byte brightness;
  public static boolean deluxeEnabled;
  /**
   * Menu arrays hold the title text id in the low 16 bits of element 0, where 3 means no title.
   * Items run from index 1 to length - 3. In an item, bit 0x10000 switches to a highlight
   * palette and bit 0x20000 hides it.
   */
  public static int[] mainMenu;
  public static int[] optionsMenu;
  public static int[] keyCodesA;
  public static int[] keyCodesB;
  /**
   * Blink offset set by updateState from the 500 ms phase of elapsedMs2: 0, -1 or -2.
   */
  /**
   * Brick hit-box size used by hitTest; 4352 is also the side of the bonus object's box and the
   * distance it starts off-screen.
   */
  public static int arrowGap = 4352;
  public static int dragDirection = 1536;
  public static int[] bufferA;
  public static int[] animCodes;
  public static int[] actionCodes;
  public static int[] buttonCodes;
  public static int[] creditsScreen;
  public static int[] gameOverMenu;
  public static int[] shopScreen;
  public static int[] armorCodes;
  public static int[] loadScreen;
  public static int[] bonusLevels;
  public static int[] introScreen;
  public static int[] endScreen;
  /**
   * One-based item index in list menus; on the level-select grid it is row * 10 + column.
   */
  public static int menuRows;
  /**
   * When positive, overrides animTime as the panel clock, with phase limits 173 and 433 instead
   * of 520 and 866.
   */
  public static int openTimer;
  public static int comboDisplay;
  /**
   * Set only by applyOffsets; index 0 and the last two entries are not items, and the last two
   * are copied into autoSaveTimer and bannerId.
   */
  /**
   * Compared by reference against the menu arrays throughout, so the layout and command branches
   * depend on which array this is, not on its contents.
   */
  public static int[] activeMenu;
  /**
   * Row index into activeMenu, kept between 1 and length-3 by the wrap code. On bufferA it is
   * instead a grid cell from 0 to 99.
   */
  /**
   * An index into activeMenu, not a screen row. It is compared with the loop index ii, so hidden
   * entries still count toward it.
   */
  public static int cursorIndex;
  public static int cursorSub;
  /**
   * Index of the first drawn row, set by updateCursorScroll.
   */
  /**
   * The first item index drawn when itemCount exceeds visibleRows and the list must scroll.
   */
  public static int cursorTop;
  public static int comboCount2;
  /**
   * Set once the opening animation has finished so the static menu is not repainted every frame.
   */
  /**
   * Per-row highlight levels. The update loop touches the first 14 entries, so the array must
   * hold at least 14.
   */
  public static int[] rowHighlights;
  /**
   * stateStack, menuStack and slotStack share stackDepth as their top index, where -1 means
   * empty.
   */
  public static int[] itemCooldowns;
  public static int[][] menuStack;
  public static int[] slotStack;
  public static int visibleRows;
  public static int itemCount;
  public static int selectableCount;
  /**
   * Countdown in milliseconds, reduced by clampedFrameDelta each update. A positive value delays the
   * dispatch of the highlighted entry.
   */
  public static int cooldown3;
  /**
   * While false, every update re-dispatches the highlighted entry instead of reading keys.
   * handleCommand sets it back to true when it runs a non-disabled code.
   */
  public static boolean gameOver;
  public static int stackDepth;
  public static boolean gcRequested;
  public static boolean redrawRequested;
  public static int fadeLevel2;
  public static boolean autoSave;
  /**
   * Left soft-key command copied from activeMenu by updateCursorTiles. The value 3 means no
   * action.
   */
  public static int autoSaveTimer;
  public static boolean finished;
  public static int bannerId;
  public static int cloudState;
  public static int cloudRetry;
  /**
   * Cleared whenever the cursor moves or a command runs.
   */
  /**
   * Once true, drawMainPanel returns at once. Nothing in these methods sets it back to false.
   */
  public static boolean cacheValid;
  public static boolean textWrapped;
  public static int pageIndex;
  /**
   * Holds the number of pages in the paged view. pageIndex is kept within 0 to netPort - 1.
   */
  public static int netPort;
  public static int menuMode;
  /**
   * The number of text lines drawTextPage scans, counted from calloutY.
   */
  public static int calloutX;
  /**
   * The resource id of the first text line in drawTextPage. The page-0 heading is read from
   * calloutY - 1.
   */
  public static int calloutY;
  public static int creditsScroll;
  public static int creditsStart;
  public static int creditsAngle;
  public static int creditsSpeed;
  public static int creditsMaxScroll;
  public static String creditsText;
  public static int creditsPage;
  public static int creditsPageCount;
  public static Image backgroundImage2;
  public static Image errorIcon;
  public static byte helpIndex;
  public static byte[] packetBuffer;
  public static boolean netActive;
  public static int categoryIndex;
  public static int itemIndex;
  public static int upgradeView;
  /**
   * Horizontal shift of the carousel while it slides. At 0 it is at rest, and only then are the
   * selected frame and its arrows drawn.
   */
  public static int slideOffset;
  /**
   * Highlighted answer in the confirmation view: 0 for the upper entry, 1 for the lower.
   */
  public static int confirmChoice;
  /**
   * Layout shift of the upgrade panel. The money and token bar appears only when it equals 26,
   * and the view 0 text only when it is 0.
   */
  public static int pullOffset;
  public static int[] categories;
  public static int[] itemTextIds;
  /**
   * Item ids per category; each entry indexes upgradeData, upgradeLevels and itemTextIds.
   */
  public static int[][] categoryItems;
  /**
   * Gallery page 0 to 4, wrapping in both directions.
   */
  public static int galleryPage;
  /**
   * Selected row 0 to 3 on the gallery page, or -1 when no unowned affordable item is selected.
   */
  public static int gallerySlot;
  public static int affordableCount;
  /**
   * Five menu ids; entry n governs the four clearedFlags from index n*4.
   */
  /**
   * Text id per gallery page, shown under the list and as a message once all four items of that
   * page are owned.
   */
  public static int[] pageRewardTexts;
  public static int savedCollisionFlags;
  public static int boundaryFlags;
  public static boolean hasSavedFlags;
  public static int actorCount32;
  public static int flashColor;
  public static int loadStage;
  /**
   * Right soft-key command copied from activeMenu by updateCursorTiles. The value 3 means no
   * action.
   */

  static {
    int[] unusedSizes = {56, 56, 56, 56, 58, 60};
    // Runs once when the class loads, before any instance exists; fields not set here keep Java's
    // defaults of 0, false or null.
    coins = 0;
    difficulty = 0;
    random = new Random();
    busy = false;
    shakeX = 0;
    cameraY = 0;
    level = 0;
    players = new Player[4];
    stage = 0;
    bossActive = false;
    hasSavedScore = true;
    bestDistance = 0L;
    cash = 0L;
    frameStep = 16;
    gameOver2 = false;
    showPrompt = true;
    timeLimit = 180000L;
    paused2 = false;
    splitCopies = 2;
    maxCatches = 1;
    catchCount = 0;
    fireMode = 1;
    gaugeAnim = 0;
    // Each palette's five colours are mirrored, with the first equal to the fifth and the second
    // equal to the fourth, so reading from either end gives the same sequence.
    gaugeColors = new int[][]{{3182832, 53488, 15790320, 53488, 3182832}, {9870080, 13686786, 16776960, 13686786, 9870080},
        {6767616, 11367168, 16755203, 11367168, 6767616}, {7602176, 12387075, 16711680, 12387075, 7602176}};
    // All five key masks start at 0, the same state resetKeys restores.
    before = 0;
    keyMask = 0;
    MilieuIniTouche = 0;
    keysHeld = 0;
    pendingRelease = 0;
    // Nine two-colour pairs; rows 0 and 8 hold the same pair, as do rows 4 and 7.
    barColors = new int[][]{{3414901, 7416742}, {15876608, 16744474}, {3945378, 5655485}, {2713139, 6000442},
        {7542393, 10888604}, {1654334, 3114305}, {9450496, 13269760}, {7542393, 10888604}, {3414901, 7416742}};
    boardImage = null;
    gfx = null;
    backImage = null;
    bufferGraphics = null;
    cameraX = -1;
    extraFlags = -1;
    flags = 1;
    maxBallSpeed = 2048;
    baseBallSpeed = 1408;
    animFrames = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 0};
    saveBuffer = null;
    scanAborted = false;
    tileEdgeHits = new int[]{0, 0, 0, 0};
    savedTileEdgeHits = new int[]{0, 0, 0, 0};
    layerEdgeHits = null;
    savedLayerEdgeHits = null;
    zoneEdgeHits = new int[]{0, 0, 0, 0};
    savedZoneEdgeHits = new int[]{0, 0, 0, 0};
    groupEdgeHits = new int[]{0, 0, 0, 0};
    savedGroupEdgeHits = new int[]{0, 0, 0, 0};
    // Ten slots, with both flags false by default, so every slot begins unused and unlocked.
    nearby = new boolean[10];
    savedNearby = new boolean[10];
    savedGridFlags = 0;
    pressedKeys = null;
    releasedKeys = null;
    ceilingHit = null;
    actionsDone = 0;
    edgeHits = new int[]{0, 0, 0, 0};
    currentDirs = new int[]{0, 0, 0, 0};
    cellIndex = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
    probeX = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
    probeY = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
    topLeftProbes = new byte[]{0, 1, 3, 3};
    topRightProbes = new byte[]{2, 1, 5, 5};
    bottomLeftProbes = new byte[]{6, 7, 3, 3};
    bottomRightProbes = new byte[]{8, 5, 7, 7};
    probeBase = new int[]{256, 0, 0};
    closestPoint = new int[3];
    int[][] unusedPairs = {{1, 2}, {2, 4}, {3, 4}, {11, 8}, {5, 4}, {6, 25}, {4, 5}, {15, 5}, {10, 1}, {12, 5}, {8, 2},
        {9, 13}, {33, 10}};
    new Random();
    achievementTimes = new long[57];
    clock = 0L;
    elapsedMs2 = 0L;
    clampedFrameDelta = 0L;
    lastMillis = 0L;
    lastTickTime = 0L;
    exitRequested = false;
    // The three unit fields start at -1, which can never be an array index, so nothing starts
    // selected, hovered or locked.
    inputDelay = -1;
    resumeSound = -1;
    resumeDelay = -1;
    suspended = false;
    powerQueueSize = 2;
    locked = false;
    fadeTimer = 18800L;
    (new int[1])[0] = 5;
    (new int[1])[0] = 5;
    activeLayer = -1;
    bossMode = true;
    tileOffset = 0;
    animDir = -1;
    focusedActor = null;
    unitGroups = null;
    groupCount = 0;
    lastActionTime = 0L;
    shotFromRight = false;
    eventCount = 0;
    enemyTotal = 0;
    bricksLeft = -1;
    messagePending = false;
    bubbleCount = 0;
    int[] highlightColors = {16711680, 16773120, 255};
    buttonIds = null;
    focusIndex = 0;
    frameIndices = new int[2];
    hudCooldown = 0;
    grid = null;
    hud = null;
    bonusObject = null;
    itemIds = new int[]{2, 3, 4, 5, 6, 9, 10, 11, 13, 16, 17, 18, 24, 28, 29, 30, 31};
    itemPrices = new int[]{10, 11, 9, 6};
    // All five rank arrays have five entries each; rankBonuses rise by 222 per step, from 443 to
    // 1331.
    itemTiers = new int[]{3, 3, 2, 2, 1};
    cooldown2 = 0;
    flashToggle = true;
    itemWidths = new int[]{665, 665, 665, 665, 887};
    itemSpacing = new int[]{8, 7, 7, 6, 6};
    rankBonuses = new int[]{443, 665, 887, 1109, 1331};
    chunks = new byte[2][];
    chunkOffsets = new short[2][];
    lastSound = -1;
    loadStartTime = 0L;
    loadState = 0;
    breakState = 0;
    burstLimit = 0;
    burstCount = 0;
    comboCount3 = 0;
    slowBallLimit = 3;
    laserState = 0;
    cancelled = false;
    bossSpawned = false;
    pageDirection = 0;
    int[] unusedOffsets = {-26, 10, 67, -26, 10, 67};
    levelIndex = 0;
    hasNextPage = false;
    // A permutation of 0 to 8 that only swaps 3 and 5. Its nine entries match the nine rows of
    // panelColors, gradientColors and iconOffsets.
    menuOrder = new int[]{0, 1, 2, 5, 4, 3, 6, 7, 8};
    menuLayout = new int[][]{{99, 66, 34, 0, -8}, {164, 57, 69, 0, -15}, {173, 28, 60, -3, -5}, {34, -38, 104, 0, -10},
        {34, 0, 0, 5, 0, -5}, {104, 15, 21, 0, -4}, {95, -44, 91, 0, -10}, {169, -41, 52, 0, -15},
        {34, 57, 86, 8, 10}};
    scrollPosition = -76800;
    backgroundY = -208;
    debugMode = false;
    colorTable = new int[]{4860111, 10175753, 2249153, -1120972799, -1122792302, 163085, -1116588543, 9119877, 82509,
        1114197};
    themeColors = new int[][]{{-3368449, -12707990}, {-540672, -6606323}, {-5855489, -12248986}, {-4654514, -13416902},
        {-3243777, -10021525}, {-13502719, -15779545}, {-328850, -9032420}, {-28241, -11665371},
        {-16718593, -10021525}};
    cursorTarget = -1;
    actionType = 0;
    autoFire = false;
    int[] unusedPositions = {-175, -160, -145, -130, -115, -100, -85, -70, -55, -40};
    int[] unusedSteps = {7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    // Entries are masks as returned by getKeyMask, not key codes. 262144 is the bit for code 35
    // (Canvas.KEY_POUND) and 131072 the bit for 42 (KEY_STAR). 128, 512, 8192 and 32768 are the
    // bits for KEY_NUM1, KEY_NUM3, KEY_NUM7 and KEY_NUM9. The first and last entries repeat.
    shiftMasks = new int[]{262144, 131072, 128, 512, 8192, 32768, 262144};
    // Uses the same mask space as shortcutKeys but leaves out the KEY_STAR bit; it also begins and
    // ends with the KEY_POUND bit.
    downSequence = new int[]{262144, 512, 128, 8192, 32768, 262144};
    saveSlot = 0;
    downIndex = 0;
    blinkOn3 = false;
    blinkTimer = 0;
    brightness = 0;
    deluxeEnabled = false;
    mainMenu = new int[]{3, 616, 26, 24, 35, 501, 27, 624, 32, 36, 33, 34, 3, 49};
    optionsMenu = new int[]{3, 500, 503, 504, 499, 505, 628, 48, 49};
    keyCodesA = new int[]{3, 24, 349, 3, 49};
    keyCodesB = new int[]{28, 22, 23, 3, 49};
    animCodes = new int[]{3, 40, 41, 39, 54, 48, 49};
    actionCodes = new int[]{19, 20, 21, 48, 49};
    buttonCodes = new int[]{617, 619, 620, 48, 49};
    creditsScreen = new int[]{7, 8, 9, 48, 49};
    gameOverMenu = new int[]{102, 103, 104, 3, 49};
    shopScreen = new int[]{16, 17, 18, 48, 49};
    armorCodes = new int[]{4, 5, 6, 48, 49};
    loadScreen = new int[]{10, 11, 12, 48, 49};
    bonusLevels = new int[]{3, 38, 37, 40, 41, 32, 24, 43, 34, 48, 49};
    introScreen = new int[]{0, 1, 2, 3, 49};
    endScreen = new int[]{13, 14, 15, 48, 49};
    // Sized 14, the length of mainMenuItems, which is the longest of the menu lists.
    activeMenu = new int[14];
    rowHighlights = new int[14];
    comboCount2 = 0;
    gameOver = true;
    // The three history arrays share a depth of 8; historyIndex starts at -1, one below the first
    // slot, so the history begins empty.
    itemCooldowns = new int[8];
    menuStack = new int[8][];
    slotStack = new int[8];
    stackDepth = -1;
    redrawRequested = false;
    cacheValid = false;
    textWrapped = false;
    creditsText = null;
    helpIndex = -2;
    categories = new int[]{0, 1, 2, 3};
    itemTextIds = new int[]{421, 425, 429, 433, 435, 439, 443, 447, 451, 455, 459, 463, 467, 471, 475, 477};
    categoryItems = new int[][]{{0, 1, 2, 3}, {5, 6, 7, 8, 10}, {12, 13}, {14, 15}};
    galleryPage = 4;
    // The same five ids, in the same order, that optionsMenuItems holds after its leading 3.
    pageRewardTexts = new int[]{500, 503, 504, 499, 505};
    int[] unusedShifts = {-50, -58, -15, -33, -58};
  }

  /**
   * ORs the key's bit into down; an unmapped key yields mask 0 and changes nothing. The bit stays
   * set across frames until keyReleased or Touche0 clears it.
   */
  public final synchronized void keyPressed(int key) {
    keysHeld |= getKeyMask(key);
  }

  /**
   * Sets the same bit again, so a held key looks the same whether or not the device sends repeat
   * events.
   */
  public final synchronized void keyRepeated(int key) {
    keysHeld |= getKeyMask(key);
  }

  /**
   * Chooses between clearing down now and deferring the release by testing before, which is the
   * copy of down that VidTouche last took.
   */
  public final synchronized void keyReleased(int key) {
    // a key pressed and released within one frame is kept down until the frame is handled
    if ((before & getKeyMask(key)) != 0) {
      // A frame has already seen this press, so the bit can be cleared at once.
      keysHeld &= ~getKeyMask(key);
    } else {
      // Example: key code 5 (mask 16) is pressed and released between two frames. before is 0, so
      // 16 goes here. VidTouche still finds 16 in down and reports it in middle, and only the
      // following Touche0 clears it.
      pendingRelease |= getKeyMask(key);
    }
    // 0x810 is 2048 | 16, the bits for key code 53 (KEY_NUM5) and key code 5. Releasing either key
    // stops every live shooter from firing, even when the release itself is deferred.
    if ((getKeyMask(key) & 0x810) != 0) {
      for (int i = 0; i < bulletCount; i++) {
        bullets[i].firing = false;
      }
    }
  }

  /**
   * Must be called once per frame. Example: with before 16 and down 48, middle becomes 32 and
   * MilieuIniTouche 0. before then becomes 48, so a second call in the same frame would leave both
   * edge masks empty.
   */
  private static void VidTouche() {
    keyMask = ~before & keysHeld;
    MilieuIniTouche = before & ~keysHeld;
    before = keysHeld;
  }

  /**
   * Must run after VidTouche within a frame, or a short tap is cleared before middle can record
   * it. Because before still holds the bit, the next VidTouche reports the release in
   * MilieuIniTouche.
   */
  private static void Touche0() {
    keysHeld &= ~pendingRelease;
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
    keyMask = 0;
    MilieuIniTouche = 0;
    keysHeld = 0;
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
        cachedResources = new byte[packEntryCount][];
        // Sizes come from consecutive offsets, so the last entry has no following offset and is
        // never loaded. With offsets {0, 10, 25}, entries 0 and 1 get 10 and 15 bytes, and entry 2
        // stays null.
        for (int i = 0; i < packEntryCount - 1; i++) {
          int size;
          if ((size = packOffsets[i + 1] - packOffsets[i]) > 0) {
            cachedResources[i] = new byte[size];
            // The stream is read in order with no skipping, so entry data must start right after
            // the offset table, each entry directly following the one before.
            for (int got = 0, r; got < size && (r = in.read(cachedResources[i], got, size - got)) > 0; got += r);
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
    cachedResources = null;
    packEntryCount = 0;
    System.gc();
  }

  /*
   * A MIDP canvas that keeps almost all game state in static fields, paints one screen per frame
   * chosen by screenState, and draws the in-game HUD, money, timer and scroll position from that
   * shared state. Binary resources are read by index from one packed stream through an offset table,
   * or taken from cachedResources when that array exists. The money helpers, formatTime and
   * updateHud set bits in flags and dirtyFlags to mark HUD regions for repainting. loadGame and
   * saveGame move progress to and from record 1 of a record store, and both must walk the same field
   * order in saveBuffer.
   */

    /**
     * Returns the bytes of entry itemId, or null when the id is out of range or the entry is
     * empty; the length k is the difference of neighbouring offsets, so offsets 40 and 100 give a
     * 60-byte entry.
     */
    private static byte[] loadResource2(int itemId) {
        if(itemId < 0 || itemId >= packEntryCount - 1) return null;
        int k = 0;
        byte[] data = null;
        if((k = packOffsets[itemId + 1] - packOffsets[itemId]) == 0) return null;

        if(cachedResources != null) {
            data = cachedResources[itemId];
        }
        else {
            try{
                InputStream is = "a".getClass().getResourceAsStream(loadedPackName);
                // skip the header (count + offset table) and the preceding entries
                is.skip(2+4*packEntryCount+packOffsets[itemId]);
                // With resourceCount 10 and an entry offset of 40, the skip is 2+40+40 = 82 bytes,
                // and then k bytes are read into the new array.
                data = new byte[k];
                for (int got = 0, r; got < k && (r = is.read(data, got, k - got)) > 0; got += r);
                is.close();
            }
            catch(Exception ex) {}
            System.gc();
        }
        return data;
    }

    /**
     * Builds a new 208x184 board image: the top 56 rows get a colour chosen by level, the level's
     * background picture goes below them, and the grid frame is drawn over both; boardImage and
     * gfx are replaced on every call.
     */
    private static Image createBackground(int id) {
        Image picture = null;
        try{
            boardImage = Image.createImage(208,184);
            gfx = boardImage.getGraphics();
            picture = Image.createImage("/bg0"+(levelTable[levelIndex][1]+1));
        } catch(Exception ex) {}
        // Levels not listed keep whatever colour gfx already holds.
        switch(levelIndex) {
            case 0:gfx.setColor(0x8a5dde);break;
            case 1:gfx.setColor(0xf6a227);break;
            case 2:gfx.setColor(0x543afb);break;
            case 3:gfx.setColor(0x02b516);break;
            case 7:gfx.setColor(0xcc6694);break;
            case 8:gfx.setColor(0x1a1182);break;
        }
        gfx.fillRect(0,0,208,56);
        gfx.drawImage(picture,0,56,0);
        drawGrid(gfx,levelTable[levelIndex][4]);
        // Slot 68 is cleared once the frame is drawn, so drawGrid cannot run again until that
        // sprite is loaded back.
        sprites[68] = null;
        System.gc();
        return boardImage;
    }

    /**
     * Tiles frame pieces: piece 4 every 15 px along the top, clipped to x 25..187; pieces 5 and 7
     * every 20 px down the right and left sides, clipped to y 11..127; then the four corners. The
     * clip, not the loop count, limits what shows.
     */
    private static void drawGrid(Graphics g, int board) {
        Sprite.setGraphics(g);
        sprites[68].setPalette(board);
        g.setClip(25, 0, 162, 184);
        for(int i=0; i<(182);i++) {
            sprites[68].drawFrame(4, 25+i*15, 7, 0);
        }
        g.setClip(0, 11, 208, 116);
        for(int i=0; i<121;i++) {
            sprites[68].drawFrame(5, 184, 11+i*20, 0);
            sprites[68].drawFrame(7, 22, 11+i*20, 0);
        }
        g.setClip(0, 0, 208, 204);
        sprites[68].drawFrame(0, 22, 7, 0);
        sprites[68].drawFrame(1, 184, 7, 0);
        sprites[68].drawFrame(2, 184, 123, 0);
        sprites[68].drawFrame(3, 22, 123, 0);
    }

    /**
     * Walks the first l bullets from last to first, can step each one, reads its heading, then
     * appends k copies spaced around the circle, with the total capped at 30.
     */
    private static void splitBalls(int k, boolean bNeedMove, int l)
    {
        if(bulletCount <= 0) return;
        int actorIndex = 0;
        int totalGen = 0;

        for(int i = l - 1; i >= 0; i--)
        {
            if(bNeedMove) bullets[i].move();
            int heading = angleOf(bullets[i].vx, -bullets[i].vy);
            int slotWidth;
            if(0 <= heading && heading <= 2048) {
                // slotWidth is the width of each slot between copies, after a 56 gap per slot; with
                // k=3 and a heading in 0..2048, slotWidth = (2048-168)/4 = 470.
                slotWidth = (2048 - k * 56) / (k + 1);
            }
            else slotWidth = (2048 - (k - 1) * 56) / k;

            int slotStart = 0;
            // Large k makes slotWidth zero or negative, for example k=37 gives (2048-2016)/38 = 0,
            // and then that parent gets no copies.
            if(slotWidth <= 0) continue;
            for(int j = 0; j < k && bulletCount < 30; j++)
            {
                bullets[bulletCount] = new Actor(bullets[i]);
                // Jumps past the slot holding the parent's own heading, so no copy goes the way
                // the parent already moves.
                if(slotStart <= heading && heading < slotStart + slotWidth + 56) slotStart += slotWidth + 56;
                int copyHeading = addAngles(slotStart, randomBelow(slotWidth));
                // Velocity is speed times the trig value divided by 4096 (>>12); posY is negated
                // to match the -posY passed to angleOf.
                bullets[bulletCount].vx = (bullets[bulletCount].speed * sine(copyHeading)) >> 12;
                bullets[bulletCount].vy = -((bullets[bulletCount].speed * cosine(copyHeading)) >> 12);
                bullets[bulletCount].applySpeed();
                bulletCount++;
                slotStart += slotWidth + 56;
            }
        }
    }

    /**
     * Synchronized, so it does not overlap other synchronized calls on this canvas. Any exception
     * from a screen painter is swallowed, so the bottom strip is always drawn.
     */
    public final synchronized void paint(Graphics g)
    {
		    if(!inFrame) return;
		    inFrame = false;
		    try {
		        switch(screenState)
		        {
		        case 0:
		                paintLoading(g);
		                break;
		
		        case 3:
		        case 24:
		                drawScreen(g);
		                break;
		
		        case 26:
		                paintGame3(g);
		                break;
		
		        case 14:
		                drawGame(g);
		                break;
		
		        case 6:
		                drawHelpScreen(g);
		                break;
		
		        case 1:
		                drawBackground(g);
		                break;
		
		        case 2:
		                drawLoadingScreen(g);
		                break;
		
		        case 17:
		                paintLevelEnd(g);
		                break;
		
		        case 18:
		                paintTally(g);
		                break;
		
		        case 21:
		                drawLevelResults(g);
		                break;
		
		        case 15:
		                drawStory(g);
		                break;
		
		        case 5:
		                Platform.draw(g);
		                break;
		
		        case 13:
		                drawFrame(g);
		                break;
		
		        case 11:
		                drawLoadedPage(g);
		                break;
		
		        case 27:
		                drawMessage(g);
		                break;
		
		        case 28:
		                drawUpgradeScreen(g);
		                break;
		
		        case 29:
		                drawGalleryScreen(g);
		                break;
		
		        case 20:
		                drawSummary(g);
		                break;
		
		        case 16:
		                drawStartScreen(g);
		                break;
		
		        case 25:
		                drawTitleScreen(g);
		                break;
		                
		        }
		    } catch(Exception ex) {

		    }

        // black strip along the bottom edge
        g.setClip(0, 204, 208, 4);
        g.setColor(0x000000);
        g.fillRect(0, 204, 208, 4);
        // The clip is restored to the 208x204 area above the strip, which keeps later drawing off
        // it.
        g.setClip(0, 0, 208, 204);
    }

    /**
     * Records the shown seconds digit and ammo; when autoSaveTimer or bannerId changes it raises
     * 0x10 in dirtyFlags once and stores the new pair, and it counts hudCooldown down to zero.
     */
    private static void updateHud()
    {
        int secondDigit = ((int) timeLimit / 1000) % 10;
        if(lastSecondDigit != secondDigit) lastSecondDigit = secondDigit;
        if(shownAmmo != livesLeft) shownAmmo = livesLeft;
        if(cloudState != autoSaveTimer || cloudRetry != bannerId) {
            dirtyFlags |= 0x10;
            cloudState = autoSaveTimer;
            cloudRetry = bannerId;
        }

        if(hudCooldown>0) --hudCooldown;
    }

    private static void refreshIcons()
    {
        // Both text sprites take their frame from the level's column 3, while the time section
        // later moves sprites[3] to column 4.
        sprites[2].setPalette(levelTable[levelIndex][3]);
        sprites[2].setPalette(levelTable[levelIndex][3]);
        sprites[3].setPalette(levelTable[levelIndex][3]);
    }

    /**
     * Each enabled section narrows the clip, paints the level's gradient again under it, and then
     * draws its own content, so only that region is refreshed.
     */
    private static void drawHud(Graphics g) {
        // Built before any section draws, because formatTime may set flag 0x8 as a side effect.
        String timeStr = (gameMode == 9||gameMode==3)?formatTime(timeLimit,true):"";
        dirtyFlags |= 0x10;
        dirtyFlags |= 0x40;
        refreshIcons();
        sprites[66].setPalette(levelTable[levelIndex][4]);
        g.setClip(0, 0, 208, 204);
        Sprite.setGraphics(g);
        if((flags & 0x20) != 0) {
        	fillGradient(0, 0, 208, 20, barColors[levelTable[levelIndex][4]][0], barColors[levelTable[levelIndex][4]][1], g);
            sprites[66].drawFrame(0, 36, 0, 0);
        }
        //显示弹数
        if((flags & 0x02) != 0 && gameMode != 3) {
            g.setClip(0, 0, 34, 19);
        	fillGradient(0, 0, 208, 20, barColors[levelTable[levelIndex][4]][0], barColors[levelTable[levelIndex][4]][1], g);
            drawAmmo();
        }
        //显示金钱
        if((flags & 0x04) != 0 && gameMode != 2 &&  !busy && gameMode != 5) {
        	// The gradient clip (x 49..101) is narrower than the text clip that follows (x
        	// 45..114).
        	g.setClip(49, 13, 53, 6);
        	fillGradient(0, 0, 208, 20, barColors[levelTable[levelIndex][4]][0], barColors[levelTable[levelIndex][4]][1], g);
        	g.setClip(45, 13, 70, 6);
            drawCash();
        }
        //显示时间
        if((flags & 0x08) != 0 && (gameMode== 9||gameMode==3)) {
        	g.setClip(138, 0, 68, 19);
        	fillGradient(0, 0, 208, 20, barColors[levelTable[levelIndex][4]][0], barColors[levelTable[levelIndex][4]][1], g);
            sprites[3].setPalette(levelTable[levelIndex][4]);
            sprites[66].drawFrame(2, 208, 0, 0);
            sprites[3].drawString(timeStr, 178, 5, 17);
        }
        g.setClip(0, 0, 208, 204);
        // Modes 5, 0, 3, 1 and 8 show the coin counter and best height; mode 2 shows best level;
        // other modes show neither.
        if (gameMode == 5 || gameMode == 0||gameMode == 3||gameMode==1||gameMode==8) {
            if ((flags & 0x100) != 0) {
		    	fillGradient(0, 0, 208, 20, barColors[levelTable[levelIndex][4]][0], barColors[levelTable[levelIndex][4]][1], g);
		        sprites[2].drawString(cameraY + " : " + shakeX, 104, 13, Graphics.VCENTER|Graphics.HCENTER);
			}
            if ((flags & 0x40) != 0) {
		    	g.setClip(138, 0, 68, 19);
		    	fillGradient(0, 0, 208, 20, barColors[levelTable[levelIndex][4]][0], barColors[levelTable[levelIndex][4]][1], g);
                try{
                    // The label is loaded as resource 99 and decoded as UTF-8; if that fails, only
                    // the label is skipped and the number is still drawn.
                    sprites[2].drawString(new String(loadResource(99), "UTF-8"), 178, 1, 17);
                } catch(Exception ex) {}
                sprites[3].drawString(bestHeight+"", 178, 5, 17);
			}
        } else if (gameMode == 2) {
            if ((flags & 0x80) != 0) {
            	g.setClip(138, 0, 68, 19);
            	fillGradient(0, 0, 208, 20, barColors[levelTable[levelIndex][4]][0], barColors[levelTable[levelIndex][4]][1], g);
                try{
                    sprites[2].drawString(new String(loadResource(625), "UTF-8"), 178, 1, 17);
                } catch(Exception ex) {}
                sprites[3].drawString(bestLevel+"", 178, 5, 17);
			}
        }
        // The bottom bar is drawn only on screen state 14.
        if(screenState == 14) {
            drawBottomBar(g, autoSaveTimer, bannerId);
        }
	}

    /**
     * Turns milliseconds into h:mm:ss with no leading zero: 3725000 ms gives 3725 s, then hr 1,
     * min 2, sec 5, which gives "1:02:05". When the whole-second count changes, it stores it in
     * hudX and sets flag 0x8.
     */
    private static String formatTime(long l, boolean isOl) {
        int totalSec = (int) l/1000;
        if(totalSec != hudX) {
            hudX = totalSec;
            flags |= 0x8;
        }
        int hr = totalSec / 3600;
        int min = (totalSec - (hr * 3600)) / 60;
        int sec = totalSec%60;
        // Each field keeps only two digits, so 100 hours or more wraps.
        int hr2 = hr/10%10;
        int hr1 = hr%10;
        int min2 = min/10%10;
        int min1 = min%10;
        int sec2 = sec/10%10;
        int sec1 = sec%10;
        // Under one minute with isOl set, 7 s gives "0:07"; with isOl clear it falls through to
        // "7:..."-style minute output, giving "0:07" too since min1 is 0.
        if(min2 + min1 == 0 && hr2 + hr1 == 0 && isOl)
            return "0:"+sec2+""+sec1;
        // Under an hour, 125000 ms gives "2:05", and the hour field is left off.
        if(hr2 + hr1 == 0) {
            if(min2 == 0)
                return ""+min1+":"+sec2+""+sec1;
            else return ""+min2+""+min1+":"+sec2+""+sec1;
        }
        if(hr2 == 0)
            return ""+hr1+":"+min2+""+min1+":"+sec2+""+sec1;
        else return ""+hr2+""+hr1+":"+min2+""+min1+":"+sec2+""+sec1;
	}

    private static String formatScore(long k)
    {
        return formatScoreAbbrev(k, true);
    }

    private static String formatScoreAbbrev(long l, boolean isK)
    {
        return formatNumber(l, isK, 0);
    }

    /**
     * Puts the separator (resource 347) between groups of three digits and, when isK is set, drops
     * whole groups for a K/M/B/T suffix. For example 12345678 has 8 digits, so iK=1; reversed it
     * is "87654321", which becomes "54321" after the cut; one separator is inserted; the result is
     * "12" + separator + "345K". Zero or negative input returns "0".
     */
    private static String formatNumber(long l, boolean isK, int offset) {
        if(l > 0) {
            StringBuffer b1 = new StringBuffer((l<0?-l:l)+"");
            // This is the number of separators: 6 digits give 2-1 = 1, and 7 digits give 2.
            int cur = ((b1.length() / 3) - ((b1.length()%3==0)?1:0));
            int iK = 0;
            if(isK) {
                if(b1.length() > 16+offset) { iK = 4; }
                else if(b1.length() > 13+offset) { iK = 3; }
                else if(b1.length() > 10+offset) { iK = 2; }
                else if(b1.length() > 7+offset) { iK = 1; }
            }
            b1 = b1.reverse();
            StringBuffer b2 = b1.delete(0, 3*iK);
            cur = cur - iK;
            for(int i=0;i<cur;i++) {
                try{
                    // Positions 3, 7, 11… step by four, which fits only a one-character separator.
                    b2.insert(i+i*3+3, new String(loadResource(347), "UTF-8"));
                } catch(Exception ex) {}
            }
            b2 = b2.reverse();
            if(iK == 2) b2 = b2.append("M");
            else if(iK == 1) b2 = b2.append("K");
            else if(iK == 3) b2 = b2.append("B");
            else if(iK == 4) b2 = b2.append("T");
            return b2.toString();
        } else {
            return "0";
        }
    }

    private static void drawAmmo()
    {
        sprites[66].drawFrame(1, -1, 1, 0);
        sprites[3].drawString(""+livesLeft,21,5,Graphics.TOP|Graphics.HCENTER);
    }

    private static void drawCash()
    {
        sprites[2].setPalette(levelTable[levelIndex][3]);
        sprites[2].drawString("" + formatScore(cash),49,16,Graphics.VCENTER|Graphics.LEFT);
    }

    /**
     * cash is capped at 9999999999999 and boostLevel at 30, while achievementTimes[14] adds up the
     * full uncapped amount; flag 0x4 makes the cash area repaint.
     */
    public static void addMoney(long l)
    {
        cash += l;
        boostLevel += 10;
        if(boostLevel > 30) boostLevel = 30;
        if(cash > 9999999999999L) cash = 9999999999999L;
        achievementTimes[14] += l;
        dirtyFlags |= 0x7;
        flags |= 0x4;
    }

    /**
     * The amount is taken from cash, extraB and comboCount together, and each is held at zero or
     * above.
     */
    private static void deductMoney(long l)
    {
        cash -= l;
        enemyCount -= l;
        comboCount -= l;
        if(cash < 0L) cash = 0L;
        if(enemyCount < 0) enemyCount = 0;
        if(comboCount < 0) comboCount = 0;
    }

    /**
     * Returns a ball speed based on baseBallSpeed and usually clamped to maxBallSpeed. Modes other
     * than 9, 10 and 7 use the time bonus plus pendingSpeedSteps. Those three modes either blend
     * toward maxBallSpeed over tileOffset or, when busy, use a fixed 1920.
     */
    public static int computeBallSpeed()
    {
        int speed;
        speed = baseBallSpeed;
        // time bonus: grows from 0 to 768 over the first three minutes
        int k = (int)((180000L - timeLimit)*768L/180000);
        // As a number, timeLimit 90000 gives 90000*768/180000 = 384.
        if(k < 0) k = 0;
        if(k > 768) k = 768;
        speed += k;
        if(gameMode != 9&&gameMode != 10&&gameMode!=7)
        {
            if(pendingSpeedSteps != 0)
            {
                // Each unit of pendingSpeedSteps is worth 256 and moves one step toward zero per
                // call, so 2 adds 512 now and leaves 1.
                speed += pendingSpeedSteps*256;
                if(speed > maxBallSpeed) speed = maxBallSpeed;
                if(pendingSpeedSteps > 0) pendingSpeedSteps--;
                else pendingSpeedSteps++;
            }
            return speed;
        }
        if(tileOffset == 0 && !busy) return speed;
        if(!busy)
        {
            // tileOffset is nonzero in this branch, because the return above covers zero when not
            // busy.
            int m = unitCount - (tileOffset - unitCount)*4/5;
            int target = maxBallSpeed - (maxBallSpeed - speed + k)*m/tileOffset;
            if(target > maxBallSpeed) target = maxBallSpeed;
            if(running)
            {
                // While running, the target can rise by at most one step of (maxBallSpeed - speed +
                // k)/tileOffset above the last returned value.
                if(target - lastBallSpeed > (maxBallSpeed - speed + k)/tileOffset) target = lastBallSpeed + (maxBallSpeed - speed + k)/tileOffset;
                // pendingSpeedSteps is used at most once per 500 ms of clock, and only then is
                // lastBallSpeed moved forward.
                if(clock - frameTime > 500L)
                {
                    frameTime = clock;
                    if(pendingSpeedSteps != 0)
                    {
                        target += pendingSpeedSteps*256;
                        if(target < speed) target = speed;
                        if(target > maxBallSpeed) target = maxBallSpeed;
                        if(pendingSpeedSteps > 0) pendingSpeedSteps--;
                        else pendingSpeedSteps++;
                    }
                    lastBallSpeed = target;
                    return target;
                }
                if(lastBallSpeed < speed) lastBallSpeed = speed;
                return lastBallSpeed;
            } else
            if(frameTime == 0L) return speed;
            int m1 = (int)((clock - frameTime)/1000L);
            if(m1 <= 25)
            {
                // When not running, the value climbs in a line from baseBallSpeed for 25 s. With a
                // target of 1920 and a base of 1408 the step is 20 per second, so after 10 s it is
                // 1608; after 25 s running is set again.
                int m2 = (target - baseBallSpeed)/25;
                rampSpeed = m2*m1 + baseBallSpeed;
                lastBallSpeed = rampSpeed;
            } else
            {
                running = true;
                frameTime = clock;
            }
            return rampSpeed;
        }
        int fixedSpeed = 1920;
        if(pendingSpeedSteps != 0)
        {
            fixedSpeed = 1920 + pendingSpeedSteps*256;
                if(fixedSpeed < speed) fixedSpeed = speed;
                if(fixedSpeed > maxBallSpeed) fixedSpeed = maxBallSpeed;
                if(pendingSpeedSteps > 0) pendingSpeedSteps--;
                else pendingSpeedSteps++;
        }
        return fixedSpeed;
    }

    /**
     * Scales a per-frame amount by the elapsed clampedFrameDelta against 66 ms, so 10 at 132 ms gives 20;
     * the product is taken in long, so it does not overflow int.
     */
    public static int scaleToPixels(int i)
    {
        return (int)(i*clampedFrameDelta/66L);
    }

    /**
     * Sets the ball speed range: timed modes add 8 per currentLevel step (256/32), so currentLevel
     * 40 gives 2368 and 1728. Mode 6 keeps 2048 and 1408, and both values are capped at 2560.
     */
    private static void updateSpeedRange()
    {
        maxBallSpeed = 2048;
        baseBallSpeed = 1408;
        if(gameMode == 9||gameMode == 10||gameMode==7) {
            maxBallSpeed = 2048+(((256*currentLevel)/32));
            baseBallSpeed = 1408+(((256*currentLevel)/32));
        }
        else if((gameMode == 5)) {
            maxBallSpeed = 2560;
            baseBallSpeed = 1920;
        }
        else if((gameMode == 6)) {
        } else {
            maxBallSpeed = 2048+(((256*bestHeight)/32));
            baseBallSpeed = 1408+(((256*bestHeight)/32));
        }
        if(baseBallSpeed > 2560) baseBallSpeed = 2560;
        if(maxBallSpeed > 2560) maxBallSpeed = 2560;
    }

    /**
     * Reads record 1 into saveBuffer field by field, in the order saveGame writes. A version other
     * than 7 resets through resetGame2 and returns before skills are applied. On any exception the
     * fields not yet read keep their current values, and applySkillLevel still runs for every
     * inventory slot.
     */
    private static void loadGame()
    {
        if(saveBuffer == null) saveBuffer = new byte[900];
        byte abyte0[] = saveBuffer;
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("BBD2", true);
            if(recordstore.getNumRecords() > 0)
            {
                recordstore.getRecord(1, abyte0, 0);
                int i = 0;

                // first byte is the save format version
                if(abyte0[i++] != 7)
                {
                    recordstore.closeRecordStore();
                    resetGame2();
                    return;
                }
                selected = abyte0[i++];
                // Each animFrames entry is stored as one signed byte, so only values in -128..127
                // come back unchanged.
                for(int j = 0; j < animFrames.length; j++) animFrames[j] = abyte0[i++];
                for(int j = 0; j < inventory.length; j++) inventory[j] = abyte0[i++];
                // Marks that a stored record was actually read.
                fireMode = 1;
                bestDistance = readLong(abyte0, i);
                i += 8;
                for(int k = 0; k < unlocked.length; k++) unlocked[k] = abyte0[i++] != 0;
                for(int l = 0; l < clearedFlags.length; l++) clearedFlags[l] = abyte0[i++] != 0;
                bgColorIndex = abyte0[i++];
                for(int i1 = 0; i1 < 57; i1++)
                {
                    achievementTimes[i1] = readLong(abyte0, i);
                    i += 8;
                }
                difficulty = abyte0[i++];
                autoSave = abyte0[i++] != 0;
                for(int j1 = 0; j1 < 59; j1++) achievements[j1] = abyte0[i++] != 0;
                cancelled = abyte0[i++] != 0;
                hasSavedScore = abyte0[i++] != 0;
                dialogSpeed = readInt(abyte0, i);
                i += 4;
                dialogLines = readInt(abyte0, i);
                i += 4;
                bestTime = readLong(abyte0, i);
                i += 8;
                deathTime = readLong(abyte0, i);
                i += 8;
                int survival = readInt(abyte0, i);
                // Any value other than 1 leaves finished as it was, not false.
                if(survival==1){
              	  cacheValid = true;
                }
                System.out.println(" unlockSurvial ======" + survival);
            }
            recordstore.closeRecordStore();
        }
        catch(Exception ex) { }
        for (int a = 0 ; a < inventory.length; a++) {
        	applySkillLevel(a);
		}
    }

    /**
     * Writes the version byte 7 first, then each field in the order loadGame reads; writeInt and
     * writeLong return the next free index, so i ends as the record length. If any exception
     * occurs, nothing is stored.
     */
    private static void saveGame()
    {
        if(saveBuffer == null) saveBuffer = new byte[900];
        byte abyte0[] = saveBuffer;
        int i = 0;
        abyte0[i++] = 7;
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("BBD2", true);
            abyte0[i++] = (byte) selected;
            for(int j = 0; j < animFrames.length; j++) abyte0[i++] = (byte) animFrames[j];
            for(int k = 0; k < inventory.length; k++) abyte0[i++] = inventory[k];
            i = writeLong(abyte0, i, bestDistance);
            for(int l = 0; l < unlocked.length; l++) abyte0[i++] = (byte) (unlocked[l] ? 1 : 0);
            for(int i1 = 0; i1 < clearedFlags.length; i1++) abyte0[i++] = (byte) (clearedFlags[i1] ? 1 : 0);
            abyte0[i++] = bgColorIndex;
            for(int j1 = 0; j1 < 57; j1++) i = writeLong(abyte0, i, achievementTimes[j1]);
            abyte0[i++] = difficulty;
            abyte0[i++] = (byte) (autoSave ? 1 : 0);
            for(int k1 = 0; k1 < 59; k1++) abyte0[i++] = (byte) (achievements[k1] ? 1 : 0);
            abyte0[i++] = (byte) (cancelled ? 1 : 0);
            abyte0[i++] = (byte) (hasSavedScore ? 1 : 0);
            i = writeInt(abyte0, i, dialogSpeed);
            i = writeInt(abyte0, i, dialogLines);
            i = writeLong(abyte0, i, bestTime);
            i = writeLong(abyte0, i, deathTime);
            System.out.println("isPaintUnlockSurVival==========" + cacheValid);
            if(!cacheValid){
            	i = writeInt(abyte0, i, 0);
            }else{
            	i = writeInt(abyte0, i, 1);
            }
            // The first save adds the record, which gets id 1 in a new store; later saves
            // overwrite record 1 with exactly i bytes.
            if(recordstore.getNumRecords() == 0) recordstore.addRecord(abyte0, 0, i);
            else recordstore.setRecord(1, abyte0, 0, i);
            recordstore.closeRecordStore();
        }
        catch(Exception ex) { }
    }


  /*
   * Static game state plus the shared maths and collision helpers of a MIDP canvas game. Save-data
   * helpers pack ints and longs little-endian, and a reset routine clears progress fields. Angles
   * use a 4096-step circle with lookup tables loaded by loadTables, which must run before sine,
   * cosine or angleOf. The collision helpers build nine probe points around an actor and test them
   * against units, effects and map tiles. They report hits as four-bit masks, and they pass results
   * through shared static arrays and fields, so the order of calls matters.
   */


  /**
   * Nearly all state is static, so every caller shares one copy of each field and scratch array.
   */

    /**
     * Resets run only after the record store is deleted; any exception on the way, such as a store
     * that does not exist, ends the method with later fields unchanged.
     */
    private static void resetGame2() {
        try {
                RecordStore.deleteRecordStore("BBD2");
                resetRecords();
                selected = 0;
                currentLevel = 0;
                animFrames = new short[10];
                // A new array starts as all zeros, so index 8 is the only non-zero entry after a
                // reset.
                animFrames[8] = 1;

                inventory = new byte[18];
                for (int i = 0; i < inventory.length; ++i) {
                        inventory[i] = 0;
                }
                extraFlag = 0;

                fireMode = 1;
                maxCatches = 1;
                deathTime = 0L;
                dialogSpeed = 0;
                dialogLines = 0;
                bestDistance = 0L;
                bestTime = 0L;
                bgColorIndex = 3;

                for (int i = 0; i < unlocked.length; i++) {
                        unlocked[i] = false;
                }
                for (int i = 0; i < clearedFlags.length; i++) {
                        clearedFlags[i] = false;
                }
                // The bound is fixed at 59, so achievements must hold at least 59 entries.
                for (int i = 0; i < 59; i++) {
                        achievements[i] = false;
                }
                difficulty = 0;
                cancelled = false;
                // Runs after every slot is zeroed, so applySkillLevel sees level 0 for all 18
                // slots.
                for (int i = 0; i < inventory.length; i++) {
                    applySkillLevel(i);
                }
        } catch (Exception ex) {
                
        }
    }

    /**
     * Writes the low byte first and returns the next free position; buf needs four free bytes from
     * pos. Example: 0x01020304 at pos 0 gives bytes 04 03 02 01 and returns 4.
     */
    private static int writeInt(byte[] buf, int pos, int val) {
            buf[pos++] = (byte)(val & 255);
            buf[pos++] = (byte)(val >>> 8 & 255);
            buf[pos++] = (byte)(val >>> 16 & 255);
            buf[pos++] = (byte)(val >>> 24 & 255);
            return pos;
    }

    /**
     * Same little-endian layout over eight bytes; the result is pos plus 8.
     */
    private static int writeLong(byte[] buf, int pos, long val) {
            buf[pos++] = (byte)((int)(val & 255L));
            buf[pos++] = (byte)((int)(val >>> 8 & 255L));
            buf[pos++] = (byte)((int)(val >>> 16 & 255L));
            buf[pos++] = (byte)((int)(val >>> 24 & 255L));
            buf[pos++] = (byte)((int)(val >>> 32 & 255L));
            buf[pos++] = (byte)((int)(val >>> 40 & 255L));
            buf[pos++] = (byte)((int)(val >>> 48 & 255L));
            buf[pos++] = (byte)((int)(val >>> 56 & 255L));
            return pos;
    }
    
    /**
     * Reverses writeInt. Masking with 255 stops a negative byte from sign-extending into the
     * higher bits.
     */
    private static int readInt(byte[] data, int offset) {
            return data[offset++] & 255 | (data[offset++] & 255) << 8 | (data[offset++] & 255) << 16 | (data[offset] & 255) << 24;
    }

    /**
     * Each byte is widened to long before shifting. An int shift by 32 or more would wrap modulo
     * 32 and drop the high half.
     */
    private static long readLong(byte[] data, int offset) {
            return (long)(data[offset++] & 255) | (long)(data[offset++] & 255) << 8 | (long)(data[offset++] & 255) << 16 | (long)(data[offset++] & 255) << 24 | (long)(data[offset++] & 255) << 32 | (long)(data[offset++] & 255) << 40 | (long)(data[offset++] & 255) << 48 | (long)(data[offset] & 255) << 56;
    }

    /**
     * Both resources start with a 4-byte header that is skipped. Resource 13 is read as
     * little-endian 16-bit pairs, so an odd trailing byte is ignored by the integer division.
     */
    private static void loadTables() {
        byte[] raw = loadResource2(13);
        int offset = 4;
        int size = (raw.length - 4) / 2;
        sineTable = new short[size];
        for (int i = 0; i < size; ++i) {
            sineTable[i] = (short)((raw[offset++] & 255) + ((raw[offset++] & 255) << 8));
        }
        raw = loadResource2(14);
        offset = 4;
        size = raw.length - 4;
        arcTable = new byte[size];
        for (int i = 0; i < size; ++i) {
            arcTable[i] = raw[offset++];
        }
    }

    /**
     * nextInt() % max lies between -(max-1) and max-1, so its absolute value falls in 0..max-1. A
     * max of 0 throws ArithmeticException.
     */
    public static int randomBelow(int max) {
        return Math.abs(random.nextInt() % max);
    }

    // Integer square root, one result bit per step from bit 15 down
    public static int isqrt(int value) {
        // Works for any value up to Integer.MAX_VALUE; a negative value never passes the test and
        // gives 0.
        int root = 0;
        int shift = 15;
        int bit = 1 << 15;
        do {
            // Because bit equals 1 << shift, this is (root + bit) squared minus root squared.
            // Example for 10: at shift 1 tempVal is 4, so root becomes 2 and 6 remains; at shift 0
            // tempVal is 5, so root becomes 3.
            int tempVal = root + root + bit << shift;
            if (value >= tempVal) {
                root += bit;
                value -= tempVal;
            }
            bit >>= 1;
        } while (--shift >= 0);
        return root;
    }

    public static int cosine(int angle) {
        // Moves the angle back by a quarter turn (1024 steps) and reuses the sine lookup.
        return sine(angle - 1024);
    }

    // Angles run from 0 to 4096 for a full turn; the table holds one quarter
    public static int sine(int angle) {
        // The mask already maps any int into 0..4095, so the index is never negative and the final
        // return 0 is not reached.
        int index = (angle &= 4095) < 0 ? angle + 4096 : angle;
        // Each branch folds the index back into 0..1024, either by mirroring about 2048 or 4096 or
        // by shifting down by 2048.
        if (index <= 1024) {
            return sineTable[index];
        }
        if (index <= 2048) {
            return -sineTable[2048 - index];
        }
        if (index <= 3072) {
            return -sineTable[index - 2048];
        }
        if (index <= 4096) {
            return sineTable[4096 - index];
        }
        return 0;
    }
    
    /**
     * Picks the octant from the signs of x and y and which magnitude is larger. The smaller
     * magnitude over the larger, scaled to 0..512, indexes arcTable, and the entry is doubled.
     * Example: x=100, y=50 reads arcTable[256]. Magnitudes must stay below about 4 million so that
     * the multiplication by 512 does not overflow.
     */
    public static int angleOf(int x, int y) {
        int ux;
        int uy;
        int index;
        // A zero x would divide by zero below, so a straight up or down vector is answered
        // directly.
        if (x == 0) {
            if (y >= 0) {
                return 1024;
            }
            return 3072;
        }
        if (x > 0) {
            if (y >= 0) {
                if (x >= y) {
                    index = y * 512 / x;
                    return (arcTable[index] & 255) << 1;
                }
                index = x * 512 / y;
                return 1024 - ((arcTable[index] & 255) << 1);
            }
            uy = -y;
            if (x >= uy) {
                index = uy * 512 / x;
                return 4096 - ((arcTable[index] & 255) << 1);
            }
            index = x * 512 / uy;
            return 3072 + ((arcTable[index] & 255) << 1);
        }
        ux = -x;
        if (y >= 0) {
            if (ux >= y) {
                index = y * 512 / ux;
                return 2048 - ((arcTable[index] & 255) << 1);
            }
            index = ux * 512 / y;
            return 1024 + ((arcTable[index] & 255) << 1);
        }
        uy = -y;
        if (ux >= uy) {
            index = uy * 512 / ux;
            return 2048 + ((arcTable[index] & 255) << 1);
        }
        index = ux * 512 / uy;
        return 3072 - ((arcTable[index] & 255) << 1);
    }

    // Brings an angle into the range -2048..2048
    private static int wrapAngle(int angle) {
        // Adds or subtracts whole turns until the magnitude is at most 2048. Example: 5000 becomes
        // 904, and -3000 becomes 1096. Both -2048 and 2048 can be returned.
        while ((angle < 0 ? -angle : angle) > 2048) {
            angle += -1 * (angle < 0 ? -1 : 1) * 4096;
        }
        return angle;
    }

    public static int addAngles(int a, int b) {
        return wrapAngle(a + b);
    }

    public static int subtractAngles(int a, int b) {
        return wrapAngle(a - b);
    }

    public static int angleDistance(int a, int b) {
        int diff;
        // wrapAngle already returns at most 2048, so the result is a-b wrapped and keeps its sign.
        if ((diff = wrapAngle(a - b)) > 2048) {
            diff = 4096 - diff;
        }
        return diff;
    }

    /**
     * Intersects the two spans on each axis. Equal edges count as overlap: x1=0, w1=10 and x2=10
     * give left=right=10, so the test passes.
     */
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        int left = x1 < x2 ? x2 : x1;
        int right = (x1 + w1 < x2 + w2 ? x1 + w1 : x2 + w2);
        if (left > right) {
            return false;
        }
        int top = y1 < y2 ? y2 : y1;
        int bottom = (y1 + h1 < y2 + h2 ? y1 + h1 : y2 + h2);
        return top <= bottom;
    }

    /**
     * Builds a bit per player slot 0..3 that the actor can hit. A hidden actor or one without a
     * shape gives 0.
     */
    private static int collectActorFlags(Actor actor) {
        if (actor.shape == null || actor.hidden) {
            return 0;
        }
        int flags = 0;
        int facing = actor.vx;
        for (int i = 0; i < 4; ++i) {
            if (players[i] != null) {
                boolean ok = true;
                // Slots 0 and 1 skip an actor whose facing sign matches the player's direction: a
                // right-facing player with facing > 0, or a left-facing player with facing < 0.
                // Slots 2 and 3 skip any facing > 0. A facing of 0 is never skipped.
                if (i < 2) {
                    if (players[i].isLeader) {
                        if (facing > 0) {
                            ok = false;
                        }
                    } else if (facing < 0) {
                        ok = false;
                    }
                } else if (facing > 0) {
                    ok = false;
                }
                if (ok && actor.canHit(players[i])) {
                    flags |= 1 << i;
                }
            }
        }
        return flags;
    }

    /**
     * Returns 0 when pressedKeys is null, and leaves fireHeld unchanged in that case.
     */
    private static int collectGridFlags(Actor actor) {
        int flags = 0;
        int key = -1;
        if (pressedKeys == null) return 0;
        fireHeld = false;
        // A hit on this fixed-size box offset from eventX adds contactMask and is the only thing
        // that sets fireHeld.
        if (eventActive && checkHit(actor, eventX - 2176, 0x2180, 4352, 0x1100)) {
                flags |= contactMask;
                fireHeld = true;
        }
        // Walks a 5 by 6 grid, so key equals r*6+c and runs 0..29; pressedKeys needs 30 entries.
        // Each call rewrites pressedKeys, while releasedKeys entries are only ever set here.
        for (int r = 0; r < 5; r++) {
            for (int c = 0; c < 6; c++) {
                    key++;
                    pressedKeys[key] = false;
                    if (grid[r][c] == null || !checkHit(actor, grid[r][c].x, grid[r][c].y, 0x1100, 0x600)) {
                        continue;
                    }
                    // A cell whose params[2] is 2 marks releasedKeys and adds no contact bits; any
                    // other hit cell ORs in the current contactMask.
                    if (grid[r][c].params[2] == 2) {
                        releasedKeys[key] = true;
                    } else {
                        flags |= contactMask;
                    }
                    pressedKeys[key] = true;
            }
        }
        return flags;
    }

    /**
     * Rebuilds nearby for the first actorCount actors and counts the true entries in actorHitCount.
     */
    private static void updateNearby(Actor actor) {
        actorHitCount = 0;
        if (actorCount <= 0) return;
        // In type 2, entries up to selfIndex are cleared without testing. linkedIndex, when not
        // negative, is marked and counted without a touch test, and only the actors after
        // selfIndex are tested.
        if (actor.type == 2) {
           nearby[actor.selfIndex] = false;
           for (int i = 0; i < actor.selfIndex; i++) {
               nearby[i] = false;
            }
            int index = actor.linkedIndex;
            if (index >= 0) {
               actorHitCount++;
               nearby[index] = true;
            }
            for (int i = actor.selfIndex + 1; i < actorCount; i++) {
               nearby[i] = false;
               if (actor.touches(actors[i])) {
                   nearby[i] = true;
                   actorHitCount++;
               }
            }
        } else {
            for (int i = 0; i < actorCount; i++) {
                nearby[i] = false;
                if (actor.touches(actors[i])) {
                    nearby[i] = true;
                    actorHitCount++;
                }
            }
        }
    }
    
    /**
     * Tests the actor's nine probe points against units listed by unitGroups and ORs one bit per
     * side: 8, 4, 2 and 1. groupEdgeHits holds the unit index behind each bit, or -1, and a later
     * unit overwrites an earlier one.
     */
    private static int collectBarrierFlags(Actor actor, int x, int y) {
        int index = -1;
        cornerFlags = 0;

        for (int i = 0; i < 4; ++i) {
            groupEdgeHits[i] = -1;
        }
        
        if (unitGroups == null) {
            return cornerFlags;
        }
        // probeBase[0] is not set here, so the first row and column use whatever value it already
        // holds.
        probeBase[1] = actor.radius;
        probeBase[2] = actor.size;

        // 3x3 probe points around the actor, corners moved to edge midpoints
        for (int r = 0; r < 3; ++r) {
            for (int c = 0; c < 3; ++c) {
                ++index;
                probeX[index] = x + probeBase[c];
                probeY[index] = y + probeBase[r];
            }
        }
        // Each corner is replaced by the midpoint of its two neighbouring edge probes. Example
        // with probeBase {0,10,20} and x=y=0: probe 1 is (10,0), probe 3 is (0,10), so probe 0
        // becomes (5,5).
        probeX[0] = probeX[1] + probeX[3] >> 1;
        probeY[0] = probeY[1] + probeY[3] >> 1;
        probeX[2] = probeX[1] + probeX[5] >> 1;
        probeY[2] = probeY[1] + probeY[5] >> 1;
        probeX[6] = probeX[3] + probeX[7] >> 1;
        probeY[6] = probeY[3] + probeY[7] >> 1;
        probeX[8] = probeX[5] + probeX[7] >> 1;
        probeY[8] = probeY[5] + probeY[7] >> 1;
        int zBase = 0;
        for (int e = 0; e < unitGroups.length; ++e) {
            
            if (unitGroups[e] == null) {
                continue;
            }
            if (unitGroups[e].members == null)  continue;

            for (int s = 0; s < unitGroups[e].members.length; s++) {
                // Negative ids and empty unit slots are skipped before units is indexed by the id.
                if (unitGroups[e].members[s] < 0 || units[unitGroups[e].members[s]] == null) continue;
                int unitIndex = unitGroups[e].members[s];
                if (!units[unitIndex].overlapsBox(x, y, actor.size)) {
                    continue;
                }
                    
                    // topLeftProbes, topRightProbes, bottomLeftProbes and bottomRightProbes each list four probe indices, one
                    // list per direction bit. The first probe inside the unit sets the bit.
                    for (int c = 0; c < 4; ++c) {
                        byte val = topLeftProbes[c];
                        if (units[unitIndex].containsPoint(probeX[val], probeY[val])) {
                                    groupEdgeHits[0] = unitIndex;
                                    cornerFlags |= 8;
                            break;
                        }
                    }
                    for (int c = 0; c < 4; ++c) {
                        byte val = topRightProbes[c];
                        if (units[unitIndex].containsPoint(probeX[val], probeY[val])) {
                                    groupEdgeHits[1] = unitIndex;
                                    cornerFlags |= 4;
                            break;
                        }
                    }
                    for (int c = 0; c < 4; ++c) {
                        byte val = bottomLeftProbes[c];
                        if (units[unitIndex].containsPoint(probeX[val], probeY[val])) {
                                    groupEdgeHits[2] = unitIndex;
                                    cornerFlags |= 2;
                            break;
                        }
                    }
                    for (int c = 0; c < 4; ++c) {
                        byte val = bottomRightProbes[c];
                        if (units[unitIndex].containsPoint(probeX[val], probeY[val])) {
                                    groupEdgeHits[3] = unitIndex;
                                    cornerFlags |= 1;
                            break;
                        }
                    }

            }
        }       
        
        return cornerFlags;
    }

    /**
     * Same nine-probe test against effects 0..effectCount-1. zoneEdgeHits stores the hit effect's
     * params[0], not its array index.
     */
    private static int collectZoneHits(Actor actor, int x, int y) {
        int result = 0;
        int index = -1;
        edgeFlags = 0;
        for (int i = 0; i < 4; ++i) {
            zoneEdgeHits[i] = -1;
        }
        if (effectCount <= 0) {
                return edgeFlags;
        }
        probeBase[1] = actor.radius;
        probeBase[2] = actor.size;
        for (int r = 0; r < 3; ++r) {
            for (int c = 0; c < 3; ++c) {
                ++index;
                probeX[index] = x + probeBase[c];
                probeY[index] = y + probeBase[r];
            }
        }
        probeX[0] = probeX[1] + probeX[3] >> 1;
        probeY[0] = probeY[1] + probeY[3] >> 1;
        probeX[2] = probeX[1] + probeX[5] >> 1;
        probeY[2] = probeY[1] + probeY[5] >> 1;
        probeX[6] = probeX[3] + probeX[7] >> 1;
        probeY[6] = probeY[3] + probeY[7] >> 1;
        probeX[8] = probeX[5] + probeX[7] >> 1;
        probeY[8] = probeY[5] + probeY[7] >> 1;
        for (int e = 0; e < effectCount; ++e) {        
            // This resets the shared contactMask to 0 for every effect visited, so after the call
            // contactMask reads 0 whenever effectCount is positive.
            contactMask = 0;
            if (!effects[e].overlapsBox(x, y, actor.size)) {
               continue;
            }
            int zoneUnit = effects[e].params[0];
            for (int c = 0; c < 4; ++c) {
                byte val = topLeftProbes[c];
                if (effects[e].containsPoint(probeX[val], probeY[val])) {
                            zoneEdgeHits[0] = zoneUnit;
                            edgeFlags |= 8;
                    break;
                }
            }
            for (int c = 0; c < 4; ++c) {
                byte val = topRightProbes[c];
                if (effects[e].containsPoint(probeX[val], probeY[val])) {
                            zoneEdgeHits[1] = zoneUnit;
                            edgeFlags |= 4;
                    break;
                }
            }
            for (int c = 0; c < 4; ++c) {
                byte val = bottomLeftProbes[c];
                if (effects[e].containsPoint(probeX[val], probeY[val])) {
                            zoneEdgeHits[2] = zoneUnit;
                            edgeFlags |= 2;
                    break;
                }
            }
            for (int c = 0; c < 4; ++c) {
                byte val = bottomRightProbes[c];
                if (effects[e].containsPoint(probeX[val], probeY[val])) {
                            zoneEdgeHits[3] = zoneUnit;
                            edgeFlags |= 1;
                    break;
                }
            }
        }
       
        return edgeFlags;
    }
    
    /**
     * Finds map tiles under the nine probes and returns a side mask. edgeHits[0..3] holds the tile
     * index behind each bit. contactMask is rewritten, so any earlier value is lost.
     */
    private static int collectCellFlags(Actor actor, int x, int y, short[][] map) {
        int index = -1;
        contactMask = 0;
        probeBase[1] = actor.radius;
        probeBase[2] = actor.size;

        for (int j = 0; j < 3; ++j) {
            for (int i = 0; i < 3; ++i) {
                ++index;
                probeX[index] = x + probeBase[i];
                probeY[index] = y + probeBase[j];
            }
        }
        probeX[0] = probeX[1] + probeX[3] >> 1;
        probeY[0] = probeY[1] + probeY[3] >> 1;
        probeX[2] = probeX[1] + probeX[5] >> 1;
        probeY[2] = probeY[1] + probeY[5] >> 1;
        probeX[6] = probeX[3] + probeX[7] >> 1;
        probeY[6] = probeY[3] + probeY[7] >> 1;
        probeX[8] = probeX[5] + probeX[7] >> 1;
        probeY[8] = probeY[5] + probeY[7] >> 1;
        boolean intersection = false;
        
        // probe points to tile coordinates (1792 units per tile)
        for (int j = 0; j < 9; j++) {
        	// Division truncates toward zero, so coordinates from -1791 to -1 still map to tile 0.
        	probeX[j] = probeX[j] / 1792;
        	probeY[j] = probeY[j] / 1792;
            int unitIndex;
            cellIndex[j] = tileAt(probeX[j], probeY[j], map);
            if ((unitIndex = cellIndex[j]) >= 0) {
                // Tiles of kinds 4 to 9 are dropped from the probe when tileCollision returns 0.
                if (4 <= units[unitIndex].attributes[0] && units[unitIndex].attributes[0] <= 9) {
                    if (tileCollision(actor, x + actor.radius, y + actor.radius, actor.radius, unitIndex) == 0) {
                      cellIndex[j] = -1;
                    }
                }
            }
            if (cellIndex[j] >= 0) {
                intersection = true;
            }
        }

        if (intersection) {
            for (int c = 0; c < 4; ++c) {
                byte val = topLeftProbes[c];
                // edgeHits takes each tested value, so when no probe in a list hits, it keeps the
                // last negative index. When nothing intersects at all, edgeHits is not written.
                if ((edgeHits[0] = cellIndex[val]) >= 0) {
                    contactMask = 8;
                    break;
                }
            }
            for (int c = 0; c < 4; ++c) {
                byte val = topRightProbes[c];
                if ((edgeHits[1] = cellIndex[val]) >= 0) {
                    contactMask |= 4;
                    break;
                }
            }
            for (int c = 0; c < 4; ++c) {
                byte val = bottomLeftProbes[c];
                if ((edgeHits[2] = cellIndex[val]) >= 0) {
                    contactMask |= 2;
                    break;
                }
            }
            for (int c = 0; c < 4; ++c) {
               byte val = bottomRightProbes[c];
               if ((edgeHits[3] = cellIndex[val]) >= 0) {
                    contactMask |= 1;
                    break;
               }
            }
        }
        return contactMask;
    }
    
    // 0: no collision, 1: not a slope tile or outside it, 2: touching the slope line
    private static int tileCollision(Actor actor, int pivotX, int pivotY, int radius, int unitIndex) {
        // Unit bounds are in tiles and are scaled to world units by the same 1792 factor used in
        // collectCellFlags.
        Unit unit = units[unitIndex];
        int x1 = unit.tileX * 1792;
        int y1 = unit.tileY * 1792;
        int xt = unit.widthTiles * 1792;
        int yt = unit.heightTiles * 1792;

        int x2, y2, x3, y3;
        switch (unit.attributes[0]) {
                // Kinds 4 and 5 depend only on the facing sign. Kind 4 with facing < 0 and kind 5
                // with facing > 0 set scanAborted and return 0; scanAborted is never cleared
                // here.
                case 4:
                    if (actor.vx < 0) {
                        scanAborted = true;
                        return 0;
                    }
                    return 1;
                case 5:
                    if (actor.vx > 0) {
                        scanAborted = true;
                        return 0;
                    }
                    return 1;
                // Kinds 6 to 9 pick the diagonal between opposite corners. Kinds 6 and 8 use the
                // top-left to bottom-right line, and kinds 7 and 9 use the other diagonal, each
                // running in the opposite direction.
                case 6:
                    x2 = x1;
                    y2 = y1;
                    x3 = x1 + xt;
                    y3 = y1 + yt;
                    break;
                case 7:
                x2 = x1 + xt;
                y2 = y1;
                x3 = x1;
                y3 = y1 + yt;
                break;
                case 8:
                x2 = x1 + xt;
                y2 = y1 + yt;
                x3 = x1;
                y3 = y1;
                break;
                case 9:
                x2 = x1;
                y2 = y1 + yt;
                x3 = x1 + xt;
                y3 = y1;
                break;
                default:
                return 1;
            }
        // touchesSlope is reset only on the slope path and becomes true only when the pivot is
        // inside the unit and near the line.
        unit.touchesSlope = false;
        if (unit.containsPoint(pivotX, pivotY)) {
            int dist;
            // Coordinates are shifted down by 8 so that the squared distances inside
            // distanceToSegment fit in an int. The pivot counts as touching when its distance is
            // below radius/256 plus 1.
            if (((dist = distanceToSegment(x2 >> 8, y2 >> 8, 0, x3 >> 8, y3 >> 8, 0, pivotX >> 8, pivotY >> 8, 0)) < 0 ? -dist : dist) < (radius >> 8) + 1) {
                unit.touchesSlope = true;
                return 2;
            }
            return 0;
        }
        return 1;
    }

    // Distance from a point to the line through two points; the foot point goes to closestPoint
    private static int distanceToSegment(int x1, int y1, int z1, int x2, int y2, int z2, int px, int py, int pz) {
        int dx = x2 - x1,
            dy = y2 - y1,
            dz = z2 - z1,
            nx, ny, nz, distLen, closestX, closestY, closestZ;
        // Two equal points make distLen 0, and the long division below then throws
        // ArithmeticException.
        distLen = isqrt(dx * dx + dy * dy + dz * dz);
        // The dot product of the point offset with the direction, divided by the squared length,
        // gives the step along the line where the foot point lies, in 1/256 of the segment.
        long frac = ((long)((px - x1) * (x2 - x1) + (py - y1) * (y2 - y1) + (pz - z1) * (z2 - z1)) << 8) / (distLen * distLen);
        closestX = (int)(x1 + (frac * (x2 - x1) >> 8));
        closestY = (int)(y1 + (frac * (y2 - y1) >> 8));
        closestZ = (int)(z1 + (frac * (z2 - z1) >> 8));

        nx = px - closestX;
        ny = py - closestY;
        nz = pz - closestZ;

        // isqrt never returns a negative value, so dist is at least 0.
        int dist = isqrt((nx * nx) + (ny * ny) + (nz * nz));

        closestPoint[0] = closestX;
        closestPoint[1] = closestY;
        closestPoint[2] = closestZ;
        return dist;
    }


  /*
   * Runs the game: a thread started by the constructor loops frames, and each frame updates,
   * repaints, flushes and updates sound, while updateState sends control to a handler picked by
   * screenState. All game state lives in shared static fields. computeMove moves an actor from its
   * previous to its current position in sub-steps, calling checkCollisionAt at each step.
   * checkCollisionAt writes the live hit flags and per-edge unit indices, and keeps a saved copy of
   * the last scan that hit anything. restoreDirections then merges that saved copy into currentDirs
   * for the code that resolves the contact. updateStats adds each run's counters into
   * achievementTimes.
   */

    /**
     * Returns false, with hitCorners cleared, unless rectsOverlap reports that the actor's square
     * meets the rectangle shrunk by one unit on every side. Otherwise it sets a corner bit for
     * each actor corner inside the full, edge-inclusive rectangle. Example: an actor at x=10, y=10
     * with size 8 against left 0, top 0, width 14, height 30 has its top-left (10,10) and
     * bottom-left (10,18) corners inside and its right corners at 18 > 14 outside, so hitCorners
     * is 8|2 = 10.
     */
    private static boolean checkHit(Actor actor, int left, int top, int width, int height) {
        hitCorners = 0;
        int x = actor.x - actor.radius;
        int y = actor.y - actor.radius;
        int result = 0;
        if (!rectsOverlap(x, y, actor.size, actor.size, left + 1, top + 1, width - 2, height - 2)) return false;
        // corner bits: 8 top-left, 4 top-right, 2 bottom-left, 1 bottom-right
        result = 0;
        if (x >= left && x <= left + width && y >= top && y <= top + height) result |= 8;
        hitCorners |= result != 0 ? 8 : 0;
        result = 0;
        if (x + actor.size >= left && x + actor.size <= left + width && y >= top && y <= top + height) result |= 4;
        hitCorners |= result != 0 ? 4 : 0;
        result = 0;
        if (x >= left && x <= left + width && y + actor.size >= top && y + actor.size <= top + height) result |= 2;
        hitCorners |= result != 0 ? 2 : 0;
        result = 0;
        if (x + actor.size >= left && x + actor.size <= left + width && y + actor.size >= top && y + actor.size <= top + height) result |= 1;
        hitCorners |= result != 0 ? 1 : 0;
        return hitCorners != 0;
    }

    /**
     * Moves an actor from prevX/prevY to its current position in small steps and scans each step.
     * On the first blocked step it halves back and forth to the last free position, then handles
     * what was hit: actors, boundaries, grid or edge units. Returns the touched unit index or -1.
     * The order matters: the saved snapshot fields read after the sweep come only from scans made
     * inside this call or earlier ones.
     */
    private static int computeMove(Actor actor) {
        // Mode 1 leaves the actor and all collision state untouched.
        if (Actor.pauseState == 1) return -1;
        int i = 0;
        actor.contactFlags = -1;
        int lastHit = 0;
        // A pass-through actor drops all saved edge contacts, so restoreDirections finds no units
        // later.
        if (actor.passThrough) resetDirections();
        boolean blocked = false;
        // The loop tests these fields after each scan, so stale values would stop the sweep at
        // once.
        collisionFlags = 0;
        actorHitCount = 0;
        overlapCount = 0;
        pushFlags = 0;
        actorFlags = 0;
        int px = actor.prevX;
        int py = actor.prevY;
        int startX = actor.x;
        int startY = actor.y;
        // Scan coordinates are the top-left corner of the actor's square, shifted by fixed
        // offsets; they move in step with actor.x and actor.y.
        int x2 = actor.x - actor.radius - 5632;
        int y2 = actor.y - actor.radius - 6912;
        int dx = actor.x - px;
        int dy = actor.y - py;
        // Step count is the larger whole multiple of 1792 in |dx| or |dy|. Example: dx=5000,
        // dy=1000 gives adx=2, ady=0, steps=2, then 3 after the increment below.
        int adx = dx / 1792;
        if (adx < 0) adx = -adx;
        int ady = dy / 1792;
        if (ady < 0) ady = -ady;
        int steps = adx;
        if (adx < ady) steps = ady;
        int remDx = dx;
        int remDy = dy;
        int movedX = 0;
        int movedY = 0;
        if (actor.attached) {
            actor.touchedIndex = -1;
            actor.touchedActorId = -1;
        }
        // Rewinds to the previous position; the loop walks forward again from there.
        actor.x -= dx;
        actor.y -= dy;
        int aligned = x2 - dx;
        int y3 = y2 - dy;
        // The extra step keeps steps at least 1, so short moves are still scanned and the division
        // never uses zero.
        steps += 1;
        int stepX = dx / steps;
        int stepY = dy / steps;
        // With dx=5000 and 3 steps, stepX=1666 and the loop covers 4998; truncation leaves a
        // remainder of 2.
        for (int s = 0; s < steps; s++) {
            actor.x += stepX;
            actor.y += stepY;
            aligned += stepX;
            y3 += stepY;
            movedX += stepX;
            movedY += stepY;
            checkCollisionAt(actor, aligned, y3);
            if (collisionFlags != 0 || actorHitCount > 0 || overlapCount > 0 || pushFlags != 0 || actorFlags != 0) {
                blocked = true;
                break;
            }
        }
        if (!blocked) {
            // The whole move was covered with no hit, so the actor keeps its new position and
            // loses its touch.
            if (remDx == movedX && remDy == movedY) {
                actor.touchedIndex = -1;
                actor.touchedActorId = -1;
                return -1;
            }
            // Applies the truncated remainder (2 in the example) and scans the true end position
            // once.
            int rx = remDx - movedX;
            int ry = remDy - movedY;
            actor.x += rx;
            actor.y += ry;
            aligned += rx;
            y3 += ry;
            checkCollisionAt(actor, aligned, y3);
            if (collisionFlags == 0 && actorHitCount <= 0 && overlapCount <= 0 && pushFlags == 0 && actorFlags == 0) {
                actor.touchedIndex = -1;
                actor.touchedActorId = -1;
                return -1;
            }
            // The end position is blocked, so the full move is the distance the bisection works
            // back over.
            movedX = remDx;
            movedY = remDy;
        }

        int bisectX = movedX;
        int bisectY = movedY;
        // When the hit does not count as blocking, the actor keeps its overlapping position and no
        // bisection runs.
        boolean slideValid = hasBlockingCollision(actor);
        if (slideValid) {
            // halve the step back and forth until the last free position is found
            while (bisectX != 0 || bisectY != 0) {
                bisectX /= 2;
                bisectY /= 2;
                if (collisionFlags != 0 || actorHitCount > 0 || overlapCount > 0 || pushFlags != 0 || actorFlags != 0) {
                    // lastHit records only flags that differ from the actor's lastFlags.
                    if (collisionFlags != actor.lastFlags) lastHit = collisionFlags;
                    actor.x -= bisectX;
                    actor.y -= bisectY;
                    aligned -= bisectX;
                    y3 -= bisectY;
                } else {
                    actor.x += bisectX;
                    actor.y += bisectY;
                    aligned += bisectX;
                    y3 += bisectY;
                }
                checkCollisionAt(actor, aligned, y3);
            }
            if ((collisionFlags != 0 || actorHitCount > 0 || overlapCount > 0 || pushFlags != 0 || actorFlags != 0) && collisionFlags != actor.lastFlags) {
                lastHit = collisionFlags;
            }
        }

        // Hits reported by collectActorFlags mark the matching contacts for each of the four low
        // bits and end the move with no other handling.
        if (savedActorFlags != 0) {
            for (i = 0; i < 4; i++) {
                if ((savedActorFlags & 1 << i) != 0) {
                    actor.contacts[i] = true;
                }
            }
            actor.touchedIndex = -1;
            return actor.touchedIndex;
        }
        if ((actor.typeFlags & 8) != 0) actor.stepCounter--;
        // Rebuilds currentDirs and contactFlags from the snapshot of the last blocked scan, which
        // can be older than the final free bisection scan.
        restoreDirections(actor);
        // For each actor marked in the snapshot, the linked actor only counts as contact. A
        // different actor not already touched is updated, attached to, recorded by id and linked
        // back. attached is cleared for every marked actor.
        if (savedActorHitCount > 0) {
            boolean movingX = false;
            for (int idx2 = 0; idx2 < actorCount; idx2++) {
                if (savedNearby[idx2]) {
                    if (idx2 == actor.linkedIndex) {
                        movingX = true;
                    } else if (actor.touchedActorId != actors[idx2].unitIndex) {
                        movingX = true;
                        hitUnit(actors[idx2].unitIndex, actor, -1, 0);
                        actor.attachTo(actors[idx2]);
                        actor.touchedActorId = actors[idx2].unitIndex;
                        actors[idx2].linkedIndex = actor.selfIndex;
                    }
                    actor.attached = false;
                }
            }
            // Only actors were hit. The actor goes back to its start position unless one of the
            // marked actors was found.
            if (savedCollisionFlags == 0) {
                if (!movingX) {
                    actor.x = startX;
                    actor.y = startY;
                }
                actor.touchedIndex = -1;
                return actor.touchedIndex;
            }
        }
        boolean freeMove = false;
        // A boundary hit with no edge units and no grid hit goes to tryResolve; if that fails the
        // start position is restored.
        if (savedBoundaryFlags > 0) {
            freeMove = true;
            for (int l = 0; l < 4; l++) if (currentDirs[l] >= 0) freeMove = false;
            if (savedGridFlags > 0) freeMove = false;
            if (freeMove) {
                if (!actor.tryResolve(savedBoundaryFlags)) {
                    actor.x = startX;
                    actor.y = startY;
                }
                actor.touchedIndex = -1;
                return actor.touchedIndex;
            }
        }
        // Grid hits or a nonzero blockCount go to onCollision with no unit index.
        if (savedGridFlags > 0 || actionsDone > 0) {
            actor.onCollision(lastHit, 1792, 1792, -1);
            actor.touchedIndex = -1;
            return actor.touchedIndex;
        }
        // Actors with type bit 64 drop to moveState 0 when any edge unit is solid.
        if ((actor.typeFlags & 64) != 0) {
            for (i = 0; i < 4; i++) {
                if (currentDirs[i] >= 0 && units[currentDirs[i]].isAirborne()) {
                    actor.moveState = 0;
                }
            }
        }
        int touched = actor.touchedIndex;
        // Reorders the four edge slots by direction: 1 swaps 0 with 3 and 1 with 2, 2 swaps 0 with
        // 2 and 1 with 3, 4 swaps 0 with 1 and 2 with 3; other values keep the order. Example,
        // direction 2: [a,b,c,d] becomes [c,d,a,b].
        switch (actor.getDirection()) {
            case 1:
                i = currentDirs[0];
                currentDirs[0] = currentDirs[3];
                currentDirs[3] = i;
                i = currentDirs[1];
                currentDirs[1] = currentDirs[2];
                currentDirs[2] = i;
                break;
            case 2:
                i = currentDirs[0];
                currentDirs[0] = currentDirs[2];
                currentDirs[2] = i;
                i = currentDirs[1];
                currentDirs[1] = currentDirs[3];
                currentDirs[3] = i;
                break;
            case 4:
                i = currentDirs[0];
                currentDirs[0] = currentDirs[1];
                currentDirs[1] = i;
                i = currentDirs[3];
                currentDirs[3] = currentDirs[2];
                currentDirs[2] = i;
                break;
        }
        // When slots 1 and 2 are both set, slot 0 is dropped.
        if (currentDirs[1] >= 0 && currentDirs[2] >= 0) currentDirs[0] = -1;
        // Clears later copies of the same unit so each unit is updated once: [5,5,7,5] becomes
        // [5,-1,7,-1].
        for (i = 0; i < 3; i++) {
            if (currentDirs[i] != -1) {
                for (int idx = i + 1; idx < 4; idx++) {
                    if (currentDirs[i] == currentDirs[idx]) currentDirs[idx] = -1;
                }
            }
        }
        // Units in slots 1 and 2 whose first group differs from the slot-0 unit are deactivated.
        if (currentDirs[0] >= 0) {
            if (currentDirs[2] >= 0 && units[currentDirs[0]].attributes[0] != units[currentDirs[2]].attributes[0]) units[currentDirs[2]].onGround = false;
            if (currentDirs[1] >= 0 && units[currentDirs[0]].attributes[0] != units[currentDirs[1]].attributes[0]) units[currentDirs[1]].onGround = false;
        }
        // Every remaining unit is updated and resets contactTimer to 5; touched ends as the
        // highest-numbered set slot.
        for (i = 0; i < 4; i++) {
            if (currentDirs[i] >= 0) {
                int unitIndex = currentDirs[i];
                hitUnit(unitIndex, actor, -1, 0);
                actor.contactTimer = 5;
                touched = unitIndex;
            }
        }
        // Only a hit that counts as blocking stores the touched unit and reports it through
        // onCollision with contactFlags.
        if (slideValid) {
            actor.touchedIndex = touched;
            actor.onCollision(actor.contactFlags, 1792, 1792, actor.touchedIndex);
            return actor.touchedIndex;
        }
        actor.attached = false;
        return -1;
    }

    /**
     * Actors with type bit 1 or 8 count as blocked only by a solid edge unit, and only when no
     * boundary, actor, overlap, push or grid hit happened. Any of those, or any other actor type,
     * counts as blocked. As a side effect, the unit check calls restoreDirections, which
     * overwrites currentDirs and contactFlags, and a solid hit resets stepCounter for type bit 8.
     */
    private static boolean hasBlockingCollision(Actor actor) {
        if ((actor.typeFlags & 9) != 0) {
            if (boundaryFlags == 0 && actorFlags == 0 && actorHitCount <= 0 && overlapCount <= 0 && pushFlags == 0 && gridFlags == 0) {
                restoreDirections(actor);
                for (int i = 0; i < 4; i++) {
                    if (currentDirs[i] >= 0 && units[currentDirs[i]].isAirborne()) {
                        if ((actor.typeFlags & 8) != 0) actor.stepCounter = 0;
                        return true;
                    }
                }
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Scans one position against each source in a fixed order and ORs the flags into
     * collisionFlags. A hit from collectActorFlags is saved and skips all other sources.
     * Pass-through actors skip every source except the boundary check. Any hit copies the live
     * per-edge and per-actor results into the saved fields that restoreDirections and computeMove
     * read.
     */
    private static void checkCollisionAt(Actor actor, int x, int y) {
        collisionFlags = 0;
        tileFlags = 0;
        boundaryFlags = 0;
        pushFlags = 0;
        scanAborted = false;
        actorFlags = collectActorFlags(actor);
        if (actorFlags != 0) {
            savedActorFlags = actorFlags;
        } else {
            if (!actor.passThrough) {
                if (decorLayers != null) {
                    for (int k = 0; k < decorLayers.length; k++) {
                        // Each decor layer is scanned at the position shifted by that layer's
                        // offsets in actorData columns 13 and 14.
                        layerFlags[k] = collectCellFlags(actor, x - actorData[k][13], y - actorData[k][14], decorLayers[k]);
                        // An aborted scan that found nothing returns at once: later sources, the
                        // boundary check and the snapshot are all skipped for this position.
                        if (layerFlags[k] == 0 && scanAborted) return;
                        scanAborted = false;
                        if (layerFlags[k] > 0) {
                            for (int l = 0; l < 4; l++) {
                                layerEdgeHits[k][l] = edgeHits[l];
                                // Touched units get onGround back from touchesSlope.
                                if (edgeHits[l] >= 0) units[edgeHits[l]].onGround = units[edgeHits[l]].touchesSlope;
                            }
                        } else {
                            for (int l = 0; l < 4; l++) layerEdgeHits[k][l] = -1;
                        }
                        collisionFlags |= layerFlags[k];
                    }
                }
                tileFlags = collectCellFlags(actor, x, y, bgTiles);
                if (tileFlags > 0) {
                    for (int l = 0; l < 4; l++) {
                        tileEdgeHits[l] = edgeHits[l];
                        if (edgeHits[l] >= 0) units[edgeHits[l]].onGround = units[edgeHits[l]].touchesSlope;
                    }
                } else {
                    for (int l = 0; l < 4; l++) tileEdgeHits[l] = -1;
                }
                collisionFlags |= tileFlags;
                collectZoneHits(actor, x, y);
                collisionFlags |= edgeFlags;
                collectBarrierFlags(actor, x, y);
                collisionFlags |= cornerFlags;
                updateNearby(actor);
                gridFlags = collectGridFlags(actor);
                collisionFlags |= gridFlags;
            }
            boundaryFlags = actor.getBoundaryFlags();
            collisionFlags |= boundaryFlags;
            // Saving only on a hit keeps the last blocked scan available after bisection has moved
            // the actor to a free spot.
            if (collisionFlags != 0 || actorHitCount > 0 || overlapCount > 0 || pushFlags != 0 || actorFlags != 0) {
                savedCollisionFlags = collisionFlags;
                for (int i = 0; i < 4; i++) {
                    savedTileEdgeHits[i] = tileEdgeHits[i];
                    savedZoneEdgeHits[i] = zoneEdgeHits[i];
                    savedGroupEdgeHits[i] = groupEdgeHits[i];
                }
                savedActorHitCount = actorHitCount;
                for (int i = 0; i < actorCount; i++) savedNearby[i] = nearby[i];
                if (decorLayers != null) {
                    for (int k = 0; k < decorLayers.length; k++) {
                        for (int l = 0; l < 4; l++) savedLayerEdgeHits[k][l] = layerEdgeHits[k][l];
                    }
                }
                savedBoundaryFlags = boundaryFlags;
                savedGridFlags = gridFlags;
                // The 30 entries of pressedKeys and the fireHeld value are saved with the
                // snapshot only when pressedKeys exists.
                if (pressedKeys != null) {
                    hasSavedFlags = fireHeld;
                    for (int i = 0; i < 30; i++) releasedKeys[i] = pressedKeys[i];
                }
                savedActorFlags = actorFlags;
            }
        }
    }

    /**
     * Builds each edge slot by priority, from lowest to highest: tile units, savedZoneEdgeHits,
     * savedGroupEdgeHits, then decor layers in order, so a later layer wins. Example slot: tile 3,
     * savedZoneEdgeHits -1, savedGroupEdgeHits 7 and layer 0 at 9 gives 9. contactFlags becomes
     * savedCollisionFlags if any slot is set, else -1.
     */
    private static void restoreDirections(Actor actor) {
        for (int i = 0; i < 4; i++) {
            currentDirs[i] = savedTileEdgeHits[i];
            if (savedZoneEdgeHits[i] >= 0) currentDirs[i] = savedZoneEdgeHits[i];
            if (savedGroupEdgeHits[i] >= 0) currentDirs[i] = savedGroupEdgeHits[i];
        }
        if (decorLayers != null) {
            for (int k = 0; k < decorLayers.length; k++) {
                int[] arr = savedLayerEdgeHits[k];
                for (int l = 0; l < 4; l++) {
                    if (arr[l] >= 0) currentDirs[l] = arr[l];
                }
            }
        }
        actor.contactFlags = -1;
        for (int i = 0; i < 4; i++) if (currentDirs[i] >= 0) actor.contactFlags = savedCollisionFlags;
    }

    /**
     * Clears both the live and saved per-edge arrays and savedCollisionFlags. The saved boundary,
     * grid, actor and per-actor fields are left as they are.
     */
    private static void resetDirections() {
        savedCollisionFlags = 0;
        for (int i = 0; i < 4; i++) {
            currentDirs[i] = -1;
            savedTileEdgeHits[i] = -1;
            tileEdgeHits[i] = -1;
            savedZoneEdgeHits[i] = -1;
            zoneEdgeHits[i] = -1;
            savedGroupEdgeHits[i] = -1;
            groupEdgeHits[i] = -1;
        }
        if (decorLayers != null) {
            for (int k = 0; k < decorLayers.length; k++) {
                int[] arrA = savedLayerEdgeHits[k];
                int[] arrB = layerEdgeHits[k];
                for (int l = 0; l < 4; l++) {
                    arrA[l] = -1;
                    arrB[l] = -1;
                }
            }
        }
    }

    /**
     * Tiles are indexed [x][y]; coordinates outside mapWidth by mapRows give -1 instead of an
     * array error, so the array must be at least that large.
     */
    public static short tileAt(int x, int y, short[][] tiles) {
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapRows) return -1;
        return tiles[x][y];
    }

    private static void clearFlag() {
        SoundManager.preload = false;
    }

    /**
     * Runs one frame of logic: clamps livesLeft, advances the blink clock, counts down the pending
     * sound, then calls the handler for the current screenState.
     */
    private synchronized void updateState() {
        // Caps livesLeft at 99.
        if (GameCanvas.livesLeft > 99) GameCanvas.livesLeft = 99;
        // The blink clock restarts on the first frame after frameCounter is reset to zero.
        if (GameCanvas.frameCounter == 0) GameCanvas.elapsedMs2 = 0L;
        GameCanvas.elapsedMs2 += GameCanvas.clampedFrameDelta;
        GameCanvas.frameCounter++;
        // Phase within a 500 ms cycle: 0-149 gives 0, 250-399 gives -2, and 150-249 or 400-499
        // give -1. Example: elapsedMs2 1320 gives 320 and a gap of -2.
        int frequency = (int) (GameCanvas.elapsedMs2 % 500);
        if (frequency < 150) GameCanvas.arrowGap = 0;
        else if (frequency >= 250 && frequency < 400) GameCanvas.arrowGap = -2;
        else GameCanvas.arrowGap = -1;
        // resumeDelay counts frames down; when it reaches zero the sound resumeSound plays once
        // and the request is cleared.
        if (GameCanvas.resumeSound != -1 && --GameCanvas.resumeDelay == 0) {
            SoundManager.playSound(GameCanvas.resumeSound, -1);
            GameCanvas.resumeSound = -1;
        }

        boolean redraw;

        // Exceptions from any screen handler are caught and dropped, so the frame loop keeps
        // running.
        try {
            switch (GameCanvas.screenState) {
                case 0:
                    updateLoading();
                    return;

                case 2:
                    updateImageScreen();
                    return;

                case 3:
                    updateGameFrame();
                    return;

                case 28:
                    updateMenu();
                    return;

                case 26:
                    updateGame3();
                    return;

                case 1:
                    advanceStage();
                    return;

                case 11:
                    updateReset();
                    return;

                case 29:
                    updateGalleryScreen();
                    return;

                case 5:
                    // Maps key bits to menu input codes, and the first matching test wins.
                    // Example: keyMask with both 524288 and 257 set gives 25.
                    int optionIndex = 0;
                    if (((keyMask & 1048576) != 0)) optionIndex = 26;
                    else if (((keyMask & 524288) != 0)) optionIndex = 25;
                    else if (((keyMask & 2064) != 0)) optionIndex = 25;
                    else if (((keyMask & 257) != 0)) optionIndex = 21;
                    else if (((keyMask & 16386) != 0)) optionIndex = 32;
                    else if (((keyMask & 1028) != 0)) optionIndex = 23;
                    else if (((keyMask & 4104) != 0)) optionIndex = 24;
                    redraw = Platform.handleInput(optionIndex);
                    // The pending URL is taken once, sent to the platform, and the app is
                    // destroyed after a 200 ms pause; any failure there is ignored.
                    if (Platform.pendingUrl != null) {
                        String url = Platform.pendingUrl;
                        Platform.pendingUrl = null;
                        try {
                            ((MIDlet) GloftBBD2.instance).platformRequest(url);
                            Thread.sleep(200L);
                            GloftBBD2.instance.destroyApp(true);
                        } catch (Exception e) {
                        }
                    }
                    // A true result from the menu applies the main-menu offsets and switches to
                    // state 3.
                    if (redraw) {
                        applyOffsets(GameCanvas.mainMenu, 1);
                        setGameState(3);
                    }
                    return;

                case 17:
                    updateLevelEnd();
                    return;

                case 18:
                    updateTally();
                    return;

                case 16:
                    updateIntro();
                    return;

                case 24:
                    updateIntroFrame();
                    return;

                case 25:
                    showErrorIfNeeded();
                    return;

                case 27:
                    removeOldestMessage();
                    return;

                case 20:
                    updateTimeBonus();
                    return;

                case 21:
                    updateBestTimes();
                    return;

                case 15:
                    updateStory();
                    return;

                case 14:
                    updateGame2();
                    return;

                // State 19 does nothing each frame.
                case 19:
                    return;

                case 13:
                    advanceStep();
                    return;

                case 6:
                    handlePageInput();
                    return;

                default:
            }
        } catch (Exception e) {
        }
    }

    private static void resetStats() {
        actorCount32 = 0;
        elapsedMs = 0;
        enemyCount = 0;
        elapsedTime = 0;
        animTime = 0;
        comboCount = 0;
        deltaY = 0;
        lives = 0;
        defeatedCount = 0;
        bonus = 0;
        lostBalls = 0;
    }

    private static void resetRecords() {
        // All 57 slots are zeroed, then in each of 8 groups of five starting at 17, offsets 0 and
        // 2 get 360000000 and offsets 1 and 3 get 999999. Example, group 0: slots 17 and 19, then
        // 18 and 20; slot 21 stays 0.
        for (int i = 0; i < 57; i++) achievementTimes[i] = 0;
        for (int i = 0; i < 8; i++) {
            achievementTimes[17 + 5 * i] = 360000000L;
            achievementTimes[19 + 5 * i] = 360000000L;
            achievementTimes[18 + 5 * i] = 999999L;
            achievementTimes[20 + 5 * i] = 999999L;
        }
    }

    private static void resetTimers() {
        bestTime = 0L;
        dialogSpeed = 0;
        dialogLines = 0;
        deathTime = 0L;
    }

    /**
     * Adds the run counters into the totals. Milliseconds are rounded up to whole seconds: 1500
     * adds 2000, 1000 adds 1000, 0 adds 0. In state 17 it also counts the run, sets flag bit 64
     * and raises the best for the current mode: 5 to slot 8, 0 to 6, 1 to 4, 3 to 7, 8 to 11, 4 to
     * 10, 6 to 9.
     */
    private static void updateStats() {
        achievementTimes[13] += enemyCount;
        achievementTimes[2] += ((animTime + 999) / 1000) * 1000;
        achievementTimes[12] += deltaY;
        achievementTimes[1] += lives;
        if (GameCanvas.screenState == 17) {
            achievementTimes[0]++;
            GameCanvas.flags |= 64;
            if (GameCanvas.gameMode == 5) {
                bestHeight++;
                if (bestHeight > achievementTimes[8]) achievementTimes[8] = bestHeight;
            }
            if (GameCanvas.gameMode == 0) {
                bestHeight++;
                if (bestHeight > achievementTimes[6]) achievementTimes[6] = bestHeight;
            }
            if (GameCanvas.gameMode == 1) {
                bestHeight++;
                if (bestHeight > achievementTimes[4]) achievementTimes[4] = bestHeight;
            }
            if (GameCanvas.gameMode == 3) {
                bestHeight++;
                if (bestHeight > achievementTimes[7]) achievementTimes[7] = bestHeight;
            }
            if (GameCanvas.gameMode == 8) {
                bestHeight++;
                if (bestHeight > achievementTimes[11]) achievementTimes[11] = bestHeight;
            }
            if (GameCanvas.gameMode == 4) {
                bestHeight++;
                if (bestHeight > achievementTimes[10]) achievementTimes[10] = bestHeight;
            }
            if (GameCanvas.gameMode == 6) {
                bestHeight++;
                if (bestHeight > achievementTimes[9]) achievementTimes[9] = bestHeight;
            }
        }
        // Mode 9 keeps separate totals; deathTime grows only while busy is set.
        if (GameCanvas.gameMode == 9) {
            bestTime += ((animTime + 999) / 1000) * 1000;
            dialogSpeed += enemyCount;
            dialogLines += deltaY;
            if (GameCanvas.busy) deathTime += ((animTime + 999) / 1000) * 1000;
        }
    }

    /**
     * Shows the canvas and starts the frame thread before switching to full-screen mode; run
     * itself begins with setGameState(0).
     */
    public GameCanvas() {
        Display.getDisplay(GloftBBD2.instance).setCurrent(this);
        new Thread(this).start();
        this.setFullScreenMode(true);
    }

    /**
     * Runs until exitRequested, then destroys the app.
     */
    public final void run() {
        setGameState(0);
        while (!exitRequested) {
            clock = System.currentTimeMillis();
            GameCanvas.clampedFrameDelta = clock - GameCanvas.lastMillis;
            // Gaps over 50 ms, the very first frame with lastMillis at 0, and backward clock jumps
            // all give 50. Example: a 120 ms stall counts as 50.
            if (GameCanvas.clampedFrameDelta > 50L || GameCanvas.clampedFrameDelta < 0L) {
                GameCanvas.clampedFrameDelta = 50L;
            }
            // lastMillis is stored before the suspended check, so a paused stretch cannot
            // yield a large delta.
            GameCanvas.lastMillis = clock;

            Thread.yield();
            if (GameCanvas.suspended) {
                continue;
            }

            VidTouche();
            // inFrame is false while updateState runs and true again afterwards.
            GameCanvas.inFrame = false;

            updateState();
            GameCanvas.inFrame = true;

            if (!exitRequested) {
                // serviceRepaints makes paint finish before the frame is flushed and sound is
                // updated.
                this.repaint();
                this.serviceRepaints();
                synchronized (this) {
                    Touche0();
                }
                SoundManager.update();
            }
        }
        GloftBBD2.instance.destroyApp(true);
    }

    public final void show() {
        Display.getDisplay(GloftBBD2.instance).setCurrent(this);
    }


  /*
   * Runs the per-frame game logic of a MIDP canvas for a paddle-and-ball block game, with all shared
   * state kept in static fields. The power-up queue works as follows: queuePower fills the first
   * free slot, slot 0 holds the power being applied by activateNextPower, updatePowerTimer counts
   * powerTimeLeft down by clampedFrameDelta, consumePower shifts the queue forward, and drawPowerQueue with
   * drawTimerBorder renders the slots. updateBalls and updateItems move objects, run
   * checkCollisions, resolve paddle hits and remove lost entries by swapping in the last live one.
   * explodeBlock damages every block touching an exploding one. Because everything is static, fields
   * such as clampedFrameDelta, players, balls and powerQueue must be set before these methods run.
   */

    /**
     * Sets the pause flags and stops sound. A pending sound id is kept in resumeSound only if it
     * is 12, 13, 14 or equal to cooldown2; otherwise resumeSound returns to -1. The check runs
     * only while resumeSound is -1, so an id kept earlier is not replaced.
     */
    public final void pause() {
        suspended = true;
        dirtyFlags = -1;
        flags |= 0x1C00;
        int channel = SoundManager.currentChannel();
        if (resumeSound == -1 && SoundManager.isChannelPlaying(channel)) {
            resumeSound = SoundManager.channelSound[channel];
            if (resumeSound == 14 || resumeSound == 13 || resumeSound == 12
                || resumeSound == cooldown2) {
                resumeDelay = 5;
            } else {
                resumeSound = -1;
            }
        }
        SoundManager.stopAll();
        resetKeys();
        // Some screens record extra state on pause: menus 3 and 24 set selectedLevel2 when
        // scrolling, and menu 14 sets bulletSpeed3 when the bonus is ready.
        switch (screenState) {
            case 3:
            case 24:
                if (isScrollingScreen(shiftMasks) && cooldown3 <= 0) {
                    cursorIndex = 2;
                }
                break;
            default:
                break;
            case 14:
                if (isBonusReady()) {
                    inputDelay = 2;
                }
                break;
        }
    }

    /**
     * Called when the hide notification occurs.
     */
    public final void hideNotify() {
        Thread.yield();
        // Hiding the canvas goes through the same path as an explicit pause.
        pause();
    }

    /**
     * Called when the show notification occurs.
     */
    public final void showNotify() {
        Thread.yield();
        dirtyFlags = -1;
        cacheValid = false;
        // Clears the suspended flag that pause set, and restarts elapsedTime from the current
        // clock.
        suspended = false;
        lastMillis = System.currentTimeMillis();
    }

    public static void flushSound() {
        SoundManager.stopAll();
    }

    /**
     * Empties every slot and restores the queue's drawing and timer state for a new round. The
     * array is allocated only once, so a larger powerQueueSize set later would overrun it in the
     * loop below.
     */
    private static void resetPowerQueue() {
        if (powerQueue == null) {
            powerQueue = new int[powerQueueSize];
        }
        for (int i = 0; i < powerQueueSize; i++) {
            powerQueue[i] = 0;
        }
        queueX = 110;
        powerTimeLeft = 0L;
        powerActive = false;
        powerConsumed = false;
        showPowerQueue = true;
        powerBlink = false;
        // In mode 5 the queue is hidden; drawPowerQueue returns early when showPowerQueue is
        // false.
        if (gameMode == 5) {
            showPowerQueue = false;
        }
    }

    // Clears the player's power-up bits and applies the power at the head of the queue.
    private static void activateNextPower() {
        // The mask covers all the bits applied below (2, 4, 8, 512 and 8192), so a power that is
        // replaced leaves none of its bits behind.
        players[0].statusFlags &= ~0x2b8e;
        // The timer restarts only when slot 0 holds a power; an empty head leaves powerTimeLeft
        // unchanged.
        if (powerQueue[0] > 0) {
            powerTimeLeft = fadeTimer;
        }
        powerConsumed = false;
        // Every known power sets powerActive, which stops consumePower from shifting the queue and
        // stops queuePower from activating another one. Any other value only clears the bits and
        // resets powerConsumed.
        switch (powerQueue[0]) {
            case 9:
                powerActive = true;
                players[0].applyPowerUp(4);
                players[0].wingSprite.setAnimation((byte) 0);
                return;
            case 11:
                players[0].applyPowerUp(2);
                players[0].magnetSprite.setAnimation((byte) 6);
                powerActive = true;
                return;
            case 13:
                powerActive = true;
                burstCount = 0;
                players[0].applyPowerUp(8192);
                players[0].bubbleSprite.setAnimation((byte) 0);
                return;
            case 15:
                // Balls are slowed before the paddle gets its bit; case 15 breaks instead of
                // returning, which ends the method the same way.
                slowBalls();
                players[0].applyPowerUp(8);
                powerActive = true;
                break;
            case 20:
                players[0].applyPowerUp(512);
                players[0].shieldCharges = 6;
                players[0].slideSprite.setAnimation((byte) 2);
                powerActive = true;
                return;
            default:
                break;
        }
    }

    /**
     * Always stops the timer, but shifts the queue only when no power is active and no shift has
     * happened since the last activation; powerConsumed blocks a second shift until
     * activateNextPower clears it. Example: [9, 11, 13, 0, 0] becomes [11, 13, 0, 0, 0], and 11
     * waits in slot 0 without being activated here.
     */
    public static void consumePower() {
        powerTimeLeft = 0L;
        if (!powerConsumed && !powerActive) {
            powerConsumed = true;
            if (!powerActive) {
                // shift the queue forward by one slot
                for (int i = 0; i < powerQueue.length - 1; i++) {
                    powerQueue[i] = powerQueue[i + 1];
                }
                powerQueue[powerQueue.length - 1] = 0;
            }
        }
    }

    /**
     * Returns false when no slot is free; the sound still plays first.
     */
    private static boolean queuePower(int power) {
        SoundManager.playSound(-2, 1);
        int freeSlot = -1;
        // Later passes overwrite freeSlot, so the loop ends with the lowest qualifying slot. Slot
        // 0 qualifies only if slot 1 is also empty. Example: [0, 11, 0, 0, 0] gives slot 2, not
        // slot 0.
        for (int slot = powerQueue.length - 1; slot >= 0; slot--) {
            if (powerQueue[slot] == 0 && (slot != 0 || powerQueue[1] == 0)) {
                freeSlot = slot;
            }
        }
        if (freeSlot == -1) {
            return false;
        }
        powerQueue[freeSlot] = power;
        // A power that lands in slot 0 starts at once unless another power is active; one that
        // lands in a waiting slot gets effects at the active slot and the first waiting slot.
        if (freeSlot == 0) {
            if (!powerActive) {
                activateNextPower();
            }
        } else {
            addMessage(queueX, 1, 18, 18, 6, null);
            addMessage(queueX - 13, 1, 12, 12, 7, null);
        }
        return true;
    }

    /**
     * Runs the countdown only while time remains and the timer is enabled. Otherwise it picks the
     * hint from whether a power is waiting in slot 1, and clears slot 0 unless a power is active.
     * If the timer is disabled, that clearing happens even while time remains.
     */
    private static void updatePowerTimer() {
        powerBlink = false;
        if (powerTimeLeft > 0L && gameOver2) {
            if (powerQueue[0] > 0) {
                autoSaveTimer = 623;
                powerTimeLeft -= clampedFrameDelta;
            } else {
                powerTimeLeft = 0L;
            }
        } else {
            if (powerQueue[1] > 0 && !locked) {
                autoSaveTimer = 614;
            } else {
                autoSaveTimer = 3;
            }
            if (!powerActive) {
                powerQueue[0] = 0;
            }
        }
        // The icon stays lit while more than 5 seconds remain, then shows only in the first half
        // of each second. Example: 3000 ms left at elapsedMillis 12700 gives 700, so it is hidden.
        if (powerTimeLeft > 5000L || bestTime % 1000L < 500L) {
            powerBlink = true;
        }
    }

    /**
     * Draws up to five slots inside a 208x204 clip: a 20x20 active frame at queueX with an icon
     * from sheet 16, and 11x11 waiting frames stepping left with icons from sheet 17. Slots past
     * the queue length get only the background fill.
     */
    private static void drawPowerQueue(Graphics graphics) {
        if (!showPowerQueue) {
            return;
        }
        graphics.setClip(0, 0, 208, 204);
        sprites[67].setPalette(levelTable[levelIndex][4]);
        for (int slot = 0; slot < 5; slot++) {
            if (slot < powerQueue.length) {
                if (slot == 0) {
                    graphics.setColor(themeColors[levelTable[levelIndex][4]][0]);
                    graphics.drawRect(queueX, 1, 19, 19);
                    graphics.setColor(themeColors[levelTable[levelIndex][4]][1]);
                    graphics.fillRect(queueX + 1, 2, 18, 18);
                    if (powerQueue[0] > 0) {
                        if (powerBlink) {
                            sprites[16].drawFrame(graphics, powerQueue[slot] - 1, queueX + 9, 1, 0);
                        }
                    } else if (powerQueue[1] > 0 && powerBlink) {
                        // When slot 0 is empty but a power waits in slot 1, the string "5" blinks
                        // at queueX + 10.
                        sprites[3].drawString("5", queueX + 26 - 4 - 12, 11, 3);
                    }
                    if (powerTimeLeft > 0L) {
                        long elapsed = fadeTimer - powerTimeLeft;
                        // Maps elapsed time onto the 76-pixel perimeter. Example: duration 10000
                        // with 7500 left gives 2500 * 76 / 10000 = 19, the start of the right
                        // side.
                        drawTimerBorder((int) (elapsed * 76L / fadeTimer), graphics);
                    }
                } else {
                    graphics.setColor(themeColors[levelTable[levelIndex][4]][0]);
                    graphics.drawRect(queueX - 13 * slot, 1, 10, 10);
                    graphics.setColor(themeColors[levelTable[levelIndex][4]][1]);
                    graphics.fillRect(queueX - 13 * slot + 1, 2, 9, 9);
                    if (powerQueue[slot] > 0) {
                        sprites[17].drawFrame(graphics, powerQueue[slot] - 1, queueX - 13 * slot, 1, 0);
                    }
                }
            } else {
                graphics.setColor(themeColors[levelTable[levelIndex][4]][1]);
                graphics.fillRect(queueX - 13 * slot + 1, 2, 9, 9);
            }
        }
    }

    // Erases the part of the active slot's frame that matches the elapsed time (76 pixels around).
    private static void drawTimerBorder(int progress, Graphics graphics) {
        // The background colour is painted over the frame from progress onward, taking the sides
        // in turn: top left to right, right top to bottom, bottom right to left, then left bottom
        // to top. Only the elapsed part stays in the frame colour. Example: progress 30 covers the
        // right side from y 12 down, so the top and the right side down to y 11 stay visible.
        graphics.setColor(themeColors[levelTable[levelIndex][4]][1]);
        if (progress < 19) {
            graphics.drawLine(queueX + progress, 1, queueX + 19, 1);
            graphics.drawLine(queueX + 19, 1, queueX + 19, 20);
            graphics.drawLine(queueX, 20, queueX + 19, 20);
            graphics.drawLine(queueX, 1, queueX, 20);
            return;
        }
        if (progress < 38) {
            graphics.drawLine(queueX + 19, 1 + (progress - 19), queueX + 19, 20);
            graphics.drawLine(queueX, 20, queueX + 19, 20);
            graphics.drawLine(queueX, 1, queueX, 20);
            return;
        }
        if (progress < 57) {
            graphics.drawLine(queueX, 20, queueX + 19 - progress + 38, 20);
            graphics.drawLine(queueX, 1, queueX, 20);
            return;
        }
        // At progress 76 this line shrinks to the single pixel at y 1.
        graphics.drawLine(queueX, 1, queueX, 20 - progress + 57);
    }

    private static void updateBalls() {
        if (bulletCount > achievementTimes[3]) {
            achievementTimes[3] = bulletCount;
        }
        if (bullets[0] != null) {
            // No ball moves while the launch delay runs down, and none moves in mode 4.
            if (launchDelay > 0L) {
                launchDelay -= clampedFrameDelta;
            } else if (gameMode != 4) {
                for (int ballIndex = 0; ballIndex < bulletCount; ballIndex++) {
                    // A ball at speed 1792, the value slowBalls sets, calls move() only if one of
                    // the 0x77 state bits is set.
                    if (bullets[ballIndex].speed != 1792 || (bullets[ballIndex].typeFlags & 0x77) != 0) {
                        bullets[ballIndex].move();
                    }
                }
            }
        }
        // speedLevel starts at 30 and drops by one for each boosted ball, but only while the
        // paddle is tracking boosts.
        speedLevel = 30;
        if (players[0].boostTracking) {
            for (int ballIndex = 0; ballIndex < bulletCount; ballIndex++) {
                if (bullets[ballIndex].boosted) {
                    speedLevel--;
                }
            }
        }
        // Contact flags are cleared each frame, so the paddle checks below read only contacts
        // found in this frame.
        for (int ballIndex = 0; ballIndex < bulletCount; ballIndex++) {
            for (int side = 0; side < 4; side++) {
                bullets[ballIndex].contacts[side] = false;
            }
            if (!bullets[ballIndex].held) {
                bullets[ballIndex].beginFrame(ballIndex);
                computeMove(bullets[ballIndex]);
                // The previous phase and position are saved after the collision pass and before
                // advance, so they hold this frame's starting point.
                bullets[ballIndex].prevPhase = bullets[ballIndex].phase;
                bullets[ballIndex].prevX = bullets[ballIndex].x;
                bullets[ballIndex].prevY = bullets[ballIndex].y;
                bullets[ballIndex].advance(ballIndex);
                // Only sides 0 and 1 are read, as contacts with players 0 and 1.
                for (int playerIndex = 0; playerIndex < 2; playerIndex++) {
                    if (bullets[ballIndex].contacts[playerIndex]) {
                        if (players[playerIndex].isLeader) {
                            // The offset equals deflection when the ball is half a width right of
                            // the paddle's x, and scales linearly from there. This branch divides
                            // by players[1].width for either paddle.
                            if (bullets[ballIndex].bounceOff(players[playerIndex],
                                    (bullets[ballIndex].x - players[playerIndex].posX) * 2 * bullets[ballIndex].speed
                                            / players[1].width, false)) {
                                players[playerIndex].bounced = true;
                                players[playerIndex].lift = 3;
                                players[playerIndex].liftBase = -1;
                            }
                        } else {
                            flashToggle = !flashToggle;
                            cooldown2 = itemSpacing[chainCount];
                            if (bullets[ballIndex].y - bullets[ballIndex].radius > players[playerIndex].posY) {
                                // ball already below the paddle: let it fall
                                if (!bullets[ballIndex].missed && bullets[ballIndex].vy > 0) {
                                    bullets[ballIndex].missed = true;
                                    bullets[ballIndex].vx = -bullets[ballIndex].vx;
                                }
                            } else if ((players[playerIndex].statusFlags & 2) != 0 && players[playerIndex].catchCooldown <= 0L
                                    && catchCount < maxCatches && (keysHeld & 0x800) == 0) {
                                // sticky paddle catches the ball
                                players[playerIndex].bounced = true;
                                players[playerIndex].lift = -3;
                                players[playerIndex].liftBase = 1;
                                catchCount++;
                                // While a ball is stuck, vx stores its horizontal offset from the
                                // holder and vy is 0.
                                bullets[ballIndex].vx = bullets[ballIndex].x - players[playerIndex].posX;
                                bullets[ballIndex].vy = 0;
                                bullets[ballIndex].held = true;
                                bullets[ballIndex].owner = players[playerIndex];
                            } else {
                                bullets[ballIndex].missed = false;
                                if (bullets[ballIndex].bounceOff(players[playerIndex],
                                        (bullets[ballIndex].x - players[playerIndex].posX) * 2 * bullets[ballIndex].speed
                                                / players[playerIndex].width, true)) {
                                    // A damped ball that hits outside the paddle's middle half
                                    // loses half its vx. Example: width 40 and an offset of 12 is
                                    // more than 10, so vx is halved.
                                    if (bullets[ballIndex].damped
                                            && Math.abs(bullets[ballIndex].x - players[playerIndex].posX) > players[playerIndex].width / 4) {
                                        bullets[ballIndex].vx /= 2;
                                    }
                                    players[playerIndex].bounced = true;
                                    players[playerIndex].lift = -3;
                                    players[playerIndex].liftBase = 1;
                                }
                            }
                        }
                    }
                }
                // The ball is placed back on the floor line so it cannot sink through on the next
                // frame.
                if (aiMode > 0 && bullets[ballIndex].vy > 0 && bullets[ballIndex].y + bullets[ballIndex].radius > 47360) {
                    bullets[ballIndex].vy = -bullets[ballIndex].vy;
                    bullets[ballIndex].y = 47360 - bullets[ballIndex].radius;
                    if (aiMode < 4) {
                        aiMode--;
                    }
                    bullets[ballIndex].playBounce();
                    bullets[ballIndex].timer = 1007;
                }
                if (bullets[ballIndex].y - bullets[ballIndex].radius > 52224) {
                    // ball left the screen: drop it from the list
                    if (gameMode == 5) {
                        bulletCount--;
                        lostBalls++;
                        if (bulletCount > 0) {
                            // The last live ball fills the freed index, and ballIndex is stepped
                            // back so the moved ball is processed in this same pass.
                            bullets[ballIndex] = bullets[bulletCount];
                            ballIndex--;
                        } else {
                            // In mode 5, losing the last ball advances roundCount and sets bits in
                            // score.
                            frameCounter2++;
                            flags |= 0x3e;
                        }
                        bullets[bulletCount] = null;
                    } else {
                        bulletCount--;
                        lostBalls++;
                        // When the last ball is lost outside mode 5, the method returns at once
                        // whatever livesLeft holds, leaving balls[0] in place and skipping the
                        // rest of the frame.
                        if (bulletCount <= 0) {
                            if (bricksLeft > 0) {
                                return;
                            }
                            return;
                        }
                        bullets[ballIndex] = bullets[bulletCount];
                        bullets[bulletCount] = null;
                        ballIndex--;
                    }
                }
            }
        }
    }

    /**
     * Caps the count at the smaller of bulletCount and slowBallLimit, so only the first balls in the
     * array are slowed.
     */
    public static void slowBalls() {
        int limit = bulletCount < slowBallLimit ? bulletCount : slowBallLimit;
        for (int ballIndex = 0; ballIndex < limit; ballIndex++) {
            bullets[ballIndex].speed = 1792;
            bullets[ballIndex].radius = 896;
        }
    }

    private static void updateItems() {
        // Link indexes from the previous frame are cleared for every item before any collision
        // check runs.
        for (int index = 0; index < actorCount; index++) {
            actors[index].linkedIndex = -1;
        }
        for (int index = 0; index < actorCount; index++) {
            // Items whose block state is above 6 are removed. The index is stepped back only when
            // another item was swapped into it, so that item is checked too.
            if (units[actors[index].unitIndex].tickCounter > 6) {
                removeItem(index);
                if (index < actorCount) {
                    index--;
                }
            } else {
                actors[index].reset();
                actors[index].touchedIndex = -1;
                actors[index].timer = -1;
                actors[index].selfIndex = index;
                computeMove(actors[index]);
                actors[index].prevX = actors[index].x;
                actors[index].prevY = actors[index].y;
            }
        }
    }

    private static void removeItem(int index) {
        // The particle appears at the item's top-left corner, its centre minus radius on both
        // axes.
        addPopup((short) 56, 0, 0, actors[index].x - actors[index].radius, actors[index].y - actors[index].radius);
        // The block entry and the item are dropped together, then the last item fills the gap so
        // indexes below itemCount stay non-null.
        units[actors[index].unitIndex] = null;
        actors[index] = null;
        actorCount--;
        if (index < actorCount) {
            actors[index] = actors[actorCount];
            actors[actorCount] = null;
        }
    }

    // Triggers every distinct neighbouring block around an exploding block once.
    public static int explodeBlock(int blockIndex, short[][] grid) {
        // Returns -1 when the block is missing, is not of kind 2, or still has a positive fuse; it
        // returns 1 once the neighbours have been damaged.
        if (units[blockIndex] == null) {
            return -1;
        }
        if (units[blockIndex].attributes[0] == 2) {
            if (units[blockIndex].stateTimer > 0) {
                return -1;
            }
            // Sets a zero or negative fuse to 0.
            units[blockIndex].stateTimer = 0;
            int column = units[blockIndex].tileX;
            int row = units[blockIndex].tileY;
            int width = units[blockIndex].widthTiles;
            int height = units[blockIndex].heightTiles;
            // Holds the ids already damaged, with -1 meaning empty, so a neighbour that covers
            // several grid cells is hit only once. Room for 20 distinct ids is assumed to be
            // enough.
            int[] visited = new int[20];
            for (int slot = 0; slot < visited.length; slot++) {
                visited[slot] = -1;
            }
            // The grid is indexed [column][row], and -1 marks an empty cell. This pass scans the
            // rows just above and below the block, from one column left to one column right, so
            // diagonal cells are included. Example: column 3, row 2, width 2 and height 1 scan
            // columns 2 to 5 at rows 1 and 3.
            for (int col = column - 1; col <= column + width; col++) {
                if (col >= 0 && col < grid.length) {
                    if (row - 1 >= 0 && row - 1 < grid[0].length && grid[col][row - 1] > -1) {
                        short neighbor = grid[col][row - 1];
                        int found = 0;
                        for (int slot = 0; slot < visited.length; slot++) {
                            if (neighbor == visited[slot]) {
                                found = 1;
                            }
                        }
                        if (found == 0) {
                            for (int slot = 0; slot < visited.length; slot++) {
                                if (visited[slot] == -1) {
                                    visited[slot] = neighbor;
                                    break;
                                }
                            }
                            hitUnit(neighbor, null, 30, 2);
                        }
                    }
                    if (row + height >= 0 && row + height < grid[0].length && grid[col][row + height] > -1) {
                        short neighbor = grid[col][row + height];
                        int found = 0;
                        for (int slot = 0; slot < visited.length; slot++) {
                            if (neighbor == visited[slot]) {
                                found = 1;
                            }
                        }
                        if (found == 0) {
                            for (int slot = 0; slot < visited.length; slot++) {
                                if (visited[slot] == -1) {
                                    visited[slot] = neighbor;
                                    break;
                                }
                            }
                            hitUnit(neighbor, null, 30, 2);
                        }
                    }
                }
            }
            // This pass scans the columns just left and right of the block across its own rows; in
            // the example above that is columns 2 and 5 at row 2.
            for (int r = row; r < row + height; r++) {
                if (r >= 0 && r < grid[0].length) {
                    if (column - 1 >= 0 && column - 1 < grid.length && grid[column - 1][r] > -1) {
                        short neighbor = grid[column - 1][r];
                        int found = 0;
                        for (int slot = 0; slot < visited.length; slot++) {
                            if (neighbor == visited[slot]) {
                                found = 1;
                            }
                        }
                        if (found == 0) {
                            for (int slot = 0; slot < visited.length; slot++) {
                                if (visited[slot] == -1) {
                                    visited[slot] = neighbor;
                                    break;
                                }
                            }
                            hitUnit(neighbor, null, 30, 2);
                        }
                    }
                    if (column + width >= 0 && column + width < grid.length && grid[column + width][r] > -1) {
                        short neighbor = grid[column + width][r];
                        int found = 0;
                        for (int slot = 0; slot < visited.length; slot++) {
                            if (neighbor == visited[slot]) {
                                found = 1;
                            }
                        }
                        if (found == 0) {
                            for (int slot = 0; slot < visited.length; slot++) {
                                if (visited[slot] == -1) {
                                    visited[slot] = neighbor;
                                    break;
                                }
                            }
                            hitUnit(neighbor, null, 30, 2);
                        }
                    }
                }
            }
            return 1;
        }
        return -1;
    }

  /*
   * Holds the running game's state in static fields that every method here reads and writes, with no
   * instance ever needed. hitUnit applies one hit to a slot in units, settles damage and
   * destruction, spawns markers and gift drops, and fires trigger groups through checkTriggers.
   * startLevel clears per-level state and reallocates the actor and effect pools around loadLevel.
   * updateLoad swaps a map layer in over many calls, with animTick as the phase and layoutVersion as
   * the column or row cursor. spawnActor, findTileType and findTileCode turn packed tile codes from
   * mobFlags into units, and drawTileBlock paints a unit from a 3x3 template in collisionMap.
   */

    /**
     * Applies one hit to units[targetIndex]. actor may be null for a hit that no actor caused. A
     * points value of -1 asks for the default damage, and type 1 changes both the default and
     * which attributes[0] values can be hit at all.
     */
    public static void hitUnit(int targetIndex, Actor actor, int points, int type) {
        int xOffset = 0;
        int yOffset = 0;
        // Negative indexes and empty slots are ignored, so callers may pass a failed lookup
        // straight in.
        if(targetIndex < 0 || units[targetIndex] == null)
            return;
        if(actor != null) {
            // In gameMode 0 the owner is taken from the hitting actor before applyPush runs.
            if(gameMode == 0) {
                units[targetIndex].faceRight = actor.lastHitByLeader;
            }
            units[targetIndex].applyPush(actor);
        }
        // Layer 0 has no offset. For a deeper layer, actorData[layer - 1][13] of 2560 gives an
        // xOffset of 10, which is shifted back to 2560 wherever a position is needed.
        if(units[targetIndex].platformIndex > 0) {
            xOffset = actorData[units[targetIndex].platformIndex - 1][13] >> 8;
            yOffset = actorData[units[targetIndex].platformIndex - 1][14] >> 8;
        }
        switch(units[targetIndex].type) {
        default:
            break;

        case 10: 
        case 11: 
            // For kinds 10 and 11, an actor's hit counts only if the actor's position, moved back
            // by the layer offset, lies inside the unit. When it does, the unit records the
            // actor's running hitCounter as its comboCount.
            if(actor != null) {
                if(!units[targetIndex].containsPoint(actor.x - (xOffset << 8), actor.y - (yOffset << 8)))
                    return;
                units[targetIndex].comboCount = actor.hitCounter;
                actor.hitCounter++;
            } else
            if(type == 1) {
                // A non-actor hit of type 1 never affects attributes[0] values 16 to 18; the method
                // returns before any damage or repaint.
                switch(units[targetIndex].attributes[0]) {
                case 16: 
                case 17: 
                case 18: 
                    return;
                }
            }
            // An attributes[0] of -1 always spawns the level's marker and then leaves the switch. Damage
            // is still applied below.
            if(units[targetIndex].attributes[0] == -1) {
                if(units[targetIndex].carrierIndex >= 0) {
                    // Grouped units add tileX and tileY as they are, together with offsetX and
                    // offsetY, while ungrouped units scale by 1792 per tile. 1792 is 7 << 8, and
                    // 5632 and 6912 are 22 << 8 and 27 << 8.
                    spawnMarker(units[targetIndex].tileX + 5632 + (xOffset << 8) + units[targetIndex].offsetX, units[targetIndex].tileY + 6912 + (yOffset << 8) + units[targetIndex].offsetY, levelTable[levelIndex][8], targetIndex);
                    break;
                }
                spawnMarker(units[targetIndex].tileX * 1792 + 5632 + (xOffset << 8), units[targetIndex].tileY * 1792 + 6912 + (yOffset << 8), levelTable[levelIndex][8], targetIndex);
                break;
            }
            // A negative state means the unit is idle. attributes[0] 2 moves to state 5 with a marker;
            // a hit with no actor moves to state 1; an actor hit moves to state 0.
            if(units[targetIndex].stateTimer < 0) {
                if(units[targetIndex].attributes[0] == 2) {
                    units[targetIndex].stateTimer = 5;
                    spawnMarker(units[targetIndex].tileX * 1792 + 5632 + (xOffset << 8), units[targetIndex].tileY * 1792 + 6912 + (yOffset << 8), levelTable[levelIndex][8], targetIndex);
                    break;
                }
                if(actor == null) {
                    units[targetIndex].stateTimer = 1;
                    break;
                }
                units[targetIndex].stateTimer = 0;
            }
            break;
        }
        // Default damage: 10, raised to 20 for type 1 while comboCount3 is positive. An actor's
        // getDamage overrides both. Example: type 1, comboCount3 3, no actor gives 20.
        if(points == -1) {
            points = 10;
            if(type == 1 && comboCount3 > 0)
                points = 20;
            if(actor != null)
                points = actor.getDamage();
        }
        needsRepaint = true;
        // Keeps the health from before the hit, so a container that still holds items can be
        // restored below.
        int savedHealth = units[targetIndex].health;
        int imageIndex = -1;
        // Only one effect applies. attributes[0] 19 marks the unit triggered and re-checks its group.
        // attributes[0] 22 only counts hits. Destructible units lose health, and kind 12 only sets its
        // hit flag.
        if(units[targetIndex].attributes[0] == 19) {
            units[targetIndex].flipped = true;
            checkTriggers(units[targetIndex].platformIndex, units[targetIndex].carrierIndex);
            units[targetIndex].needsRedraw = true;
        } else
        if(units[targetIndex].attributes[0] == 22) {
            units[targetIndex].tickCounter++;
        } else {
            if(units[targetIndex].blocksPath) {
                units[targetIndex].health -= points;
                // An attributes[3] of 0 with fewer than two parts forces health to -1, so any damage at
                // all destroys it.
                if(units[targetIndex].attributes[3] == 0 && units[targetIndex].countCells() < 2)
                    units[targetIndex].health = -1;
            } else
            if(units[targetIndex].type == 12)
                units[targetIndex].flipped = true;
        }
        // Only kinds 0 to 7 choose a marker image and play the sound. Other kinds reaching zero
        // health spawn no marker here.
        if(units[targetIndex].health <= 0) {
            switch(units[targetIndex].type) {
            default:
                break;

            case 0:
            case 1:
                imageIndex = levelTable[levelIndex][8];
                SoundManager.playSound(-2, 1);
                break;

            case 2:
            case 3:
                imageIndex = levelTable[levelIndex][9];
                SoundManager.playSound(-2, 1);
                break;

            case 4:
            case 5:
                imageIndex = levelTable[levelIndex][8];
                SoundManager.playSound(-2, 1);
                break;

            case 6:
            case 7:
                imageIndex = levelTable[levelIndex][8];
                SoundManager.playSound(-2, 1);
                break;
            }
            if(imageIndex >= 0)
                if(units[targetIndex].carrierIndex >= 0)
                    spawnMarker(units[targetIndex].tileX + 5632 + (xOffset << 8) + units[targetIndex].offsetX, units[targetIndex].tileY + 6912 + (yOffset << 8) + units[targetIndex].offsetY, imageIndex, targetIndex);
                else
                    spawnMarker(units[targetIndex].tileX * 1792 + 5632 + (xOffset << 8), units[targetIndex].tileY * 1792 + 6912 + (yOffset << 8), imageIndex, targetIndex);
            // An attributes[0] 3 container gives out one item per destroying hit, but only while no live
            // indicator is showing. That live indicator throttles how fast items come out.
            if(units[targetIndex].attributes[0] == 3 && units[targetIndex].sprite != null) {
                if(units[targetIndex].overlay == null || units[targetIndex].overlay.lifetime == 0) {
                    spawnMarker(units[targetIndex].tileX * 1792 + 5632 + (xOffset << 8), units[targetIndex].tileY * 1792 + 6912 + (yOffset << 8), levelTable[levelIndex][8], targetIndex);
                    int giftIndex = units[targetIndex].takeHit();
                    // Once emptied, the container is replaced by the tile whose code packs type 6
                    // with modifier 5, spawned on layer 0's grid or on its own decor layer.
                    if(units[targetIndex].activeHits <= 0) {
                        units[targetIndex].health = -1;
                        units[targetIndex].sprite = null;
                        if(units[targetIndex].platformIndex == 0)
                            spawnActor(units[targetIndex].tileX, units[targetIndex].tileY, units[targetIndex].widthTiles, units[targetIndex].heightTiles, findTileCode(6, 5), bgTiles, units[targetIndex].platformIndex);
                        else
                            spawnActor(units[targetIndex].tileX, units[targetIndex].tileY, units[targetIndex].widthTiles, units[targetIndex].heightTiles, findTileCode(6, 5), decorLayers[units[targetIndex].platformIndex - 1], units[targetIndex].platformIndex);
                    }
                    // The gift lands at the unit's horizontal centre (896 is half of 1792) and one
                    // tile row below its top.
                    if(giftIndex > 0)
                        dropGiftAt(giftIndex, units[targetIndex].tileX * 1792 + 896 + 5632, (units[targetIndex].tileY + 1) * 1792 + 6912, xOffset, yOffset, true);
                }
                // While items remain, the pre-hit health and the idle state are restored, so the
                // container survives and can be hit again.
                if(units[targetIndex].activeHits > 0) {
                    units[targetIndex].health = savedHealth;
                    units[targetIndex].stateTimer = -1;
                }
            }
            // A unit destroyed from idle moves to state 0. An actor hit also stamps comboCount and
            // advances the actor's counter, as for kinds 10 and 11.
            if(units[targetIndex].health <= 0 && units[targetIndex].stateTimer < 0) {
                units[targetIndex].stateTimer = 0;
                if(actor != null) {
                    units[targetIndex].comboCount = actor.hitCounter;
                    actor.hitCounter++;
                }
            }
        } else {
            units[targetIndex].update();
        }
        // A new indicator is made only when the type enables one (column 12 is zero or more) and
        // any earlier indicator has run out. Lifetime 0 counts as finished.
        if(targetIndex >= 0 && units[targetIndex] != null && bgGrid[units[targetIndex].typeIndex][12] >= 0 && (units[targetIndex].overlay == null || units[targetIndex].overlay.lifetime == 0)) {
            units[targetIndex].overlay = new Effect((byte)1, 0, 0, new int[] {
                bgGrid[units[targetIndex].typeIndex][13], 0, 0
            }, (short)(byte)(69 + (byte)bgGrid[units[targetIndex].typeIndex][8]));
            // Shift binds looser than + here, so the x is (tileX * 7 + 22) << 8. Example: tileX 3
            // gives 43 << 8 = 11008, and tileY 0 gives 27 << 8 = 6912, the same base as the
            // markers.
            units[targetIndex].overlay.setPosition(units[targetIndex].tileX * 7 + 22 << 8, (units[targetIndex].tileY * 7 + 24 + 1) + 2 << 8);
        }
        needsRepaint = true;
    }

    /**
     * Fires switches together. When every attributes[0] 19 unit in the group, or on the layer when
     * there is no group, is either triggered or no longer idle, all of them are set to state 1. A
     * single untriggered idle switch blocks the whole set.
     */
    private static void checkTriggers(int layer, int groupIndex) {
        boolean flag = true;
        if(groupIndex >= 0) {
            // Group members come from unitGroups[groupIndex].members; negative entries are skipped.
            int unitIds[] = unitGroups[groupIndex].members;
            for(int k = 0; k < unitIds.length; k++) {
                if(unitIds[k] < 0)
                    continue;
                if(units[unitIds[k]].attributes[0] != 19 || units[unitIds[k]].flipped || units[unitIds[k]].stateTimer >= 0)
                    continue;
                flag = false;
                break;
            }
            if(flag) {
                for(int k = 0; k < unitIds.length; k++) {
                    if(unitIds[k] < 0)
                        continue;
                    if(units[unitIds[k]].attributes[0] == 19)
                        units[unitIds[k]].stateTimer = 1;
                }
            }
            return;
        }
        // With no group, only slots below usedUnitSlots on the same layer are checked.
        for(int k = 0; k < usedUnitSlots; k++) {
            if(units[k] == null || units[k].platformIndex != layer)
                continue;
            if(units[k].attributes[0] != 19 || units[k].flipped || units[k].stateTimer >= 0)
                continue;
            flag = false;
            break;
        }
        if(flag) {
            for(int k = 0; k < usedUnitSlots; k++) {
                if(units[k] == null || units[k].platformIndex != layer)
                    continue;
                if(units[k].attributes[0] == 19)
                    units[k].stateTimer = 1;
            }
        }
    }

    private static void startLevel(int levelNum) {
        busy = false;
        // Level 56 in modes 7, 9 and 10 is a special screen. It zeroes shake, enters screen coins2
        // and uses animDir 22 further down.
        if((gameMode == 9 || gameMode == 10 || gameMode == 7) && levelNum == 56) {
            busy = true;
            stage = 1;
        }
        // Mode 9 stores the previous level in currentLevel and saves before selected is overwritten
        // further down.
        if(gameMode == 9) {
            selected = currentLevel;
            saveGame();
        }
        resetPowerQueue();
        cash = bestDistance;
        lastSecondDigit = 0;
        bossMode = true;
        specialFound = false;
        beatCounter = 0;
        running = true;
        pendingSpeedSteps = 0;
        isPaused = true;
        dropCount = 0;
        confirmed = true;
        messagePending = false;
        releaseArrays();
        resetStats();
        aiMode = 0;
        gaugeDecayTicks = 0;
        blinkCounter = 0;
        // Mode 3 past the first height adds 30000 to the remaining limit. Every other start resets
        // it to 180000.
        if(gameMode == 3 && bestHeight > 1)
            timeLimit += 0x7530L;
        else
            timeLimit = 0x2bf20L;
        paused2 = false;
        coins = 0;
        currentLevel = levelNum;
        updateSpeedRange();
        if(busy) {
            shakeX = 0;
            cameraY = 0;
        }
        // spawnActor appends into actors and stops at 10 entries, so the array and its count must
        // be fresh before loadLevel runs.
        actors = new Actor[10];
        actorCount = 0;
        loadLevel(levelNum);
        launchDelay = 0L;
        // Fixed pool sizes; the label arrays and Effect.texts hold five slots to match bubbles and
        // buttonPanels.
        bullets = new Actor[32];
        blocks = new Effect[170];
        particles = new Effect[150];
        events = new Effect[50];
        enemies = new Effect[50];
        bubbles = new Effect[5];
        buttonPanels = new Effect[5];
        Effect.texts = new String[5];
        bubbleTexts = new String[5];
        labelX = new int[5];
        labelY = new int[5];
        labelW = new int[5];
        labelH = new int[5];
        labelColor = new int[5];
        pendingBubbles = 0;
        ticksSinceBubble = 0;
        bubblePriority = 7;
        gameOver2 = false;
        showPrompt = true;
        idleTicks = -1;
        players[0] = new Player(false);
        catchCount = 1;
        // Base value is 62 for modes 3 and 9, otherwise 1. It is then overridden to 336 for mode
        // 5, 182 for mode 2 and 118 for modes 0, 1 and 8, and copied into levelFlags.
        flags = gameMode != 9 && gameMode != 3 ? 1 : 62;
        System.out.println(" mode = " + gameMode + " " + 3);
        if(gameMode == 5) {
            initPlayer();
            flags = 336;
        } else
        if(gameMode == 2) {
            initGroups();
            flags = 182;
        } else
        if(gameMode == 0) {
            players[2] = new Player(false);
            players[2].posY = 7424;
            players[2].addFlag(1);
            flags = 118;
        } else
        if(gameMode == 1 || gameMode == 8)
            flags = 118;
        levelFlags = flags;
        // Boss levels add two extra players placed at offsets of plus and minus 38400 from the
        // centre.
        if(bossActive) {
            players[3] = new Player(false);
            players[3].baseOffset = 38400;
            players[3].posY = 7424;
            players[3].addFlag(1);
            players[1] = new Player(false);
            players[1].baseOffset = -38400;
            players[1].addFlag(1);
        }
        // The player's actor goes in at bulletCount, which this method does not reset. It is then
        // counted, so later entries follow it.
        bullets[bulletCount] = new Actor(players[0].posX, 44416, computeBallSpeed() / 3, computeBallSpeed(), (byte)0);
        bullets[bulletCount].held = true;
        bullets[bulletCount].owner = players[0];
        // Mode 0 never gets a start bonus. Bonus 1, 2 and 3 pass 256, 2 and 1 to addFlag.
        if(gameMode != 0)
            switch(extraFlag) {
            case 1:
                bullets[bulletCount].addFlag(256);
                break;

            case 2:
                bullets[bulletCount].addFlag(2);
                break;

            case 3:
                bullets[bulletCount].addFlag(1);
                break;
            }
        bullets[bulletCount].attach();
        bulletCount++;
        shownAmmo = -1;
        actorFlags = -1;
        keysHeld = 0;
        keyMask = 0;
        MilieuIniTouche = 0;
        boostLevel = -1;
        SoundManager.stopAll();
        if(busy) {
            enterScreen(stage);
            animDir = 22;
        } else {
            animDir = 15 + levelTable[levelIndex][11];
        }
        // the cached background no longer matches the map size
        if(cameraX != mapWidth || extraFlags != mapRows) {
            backImage = null;
            bufferGraphics = null;
        }
        // Repaints the cached backdrop into the buffer, shifted by the same 22 and 27 used in
        // world positions, clipped to 7 pixels per column and per row plus 2.
        if(backImage != null && backgroundImage != null && bufferGraphics != null) {
            bufferGraphics.setClip(0, 0, mapWidth * 7, mapRows * 7 + 2);
            bufferGraphics.drawImage(backgroundImage, -22, -27, 0);
        }
        System.gc();
    }

    /**
     * b packs row into the high nibble and col into the low nibble, as findTileCode does. Negative
     * source coordinates mean the 3x3 template is looked up by that code, and the last match in
     * scan order wins.
     */
    public static void drawTileBlock(Graphics g, int col, int row, int x, int y, int w, int h, int sourceCol, int sourceRow) {
        byte b = (byte)((byte)((byte)row << 4) ^ (byte)col);
        if(sourceCol < 0 || sourceRow < 0) {
            for(int i = 0; i < collisionMap.length; i++) {
                for(int j = 0; j < collisionMap[0].length; j++)
                    if((collisionMap[i][j] & 0xff) > 0 && (mobFlags[(collisionMap[i][j] & 0xff) - 1] & 0xff) == (b & 0xff)) {
                        sourceCol = i;
                        sourceRow = j;
                    }

            }

        }
        // No template matched, so nothing is drawn.
        if(sourceCol < 0)
            return;
        // Codes with row 7 to 10 and col below 5 draw only two frames side by side, from the
        // template's first two columns.
        if(row >= 7 && row <= 10 && col < 5) {
            tileSheet.drawFrame(g, collisionMap[sourceCol][sourceRow] - 1, x, y, 0);
            tileSheet.drawFrame(g, collisionMap[sourceCol + 1][sourceRow] - 1, x + 7, y, 0);
            return;
        }
        // Edge cells take template column 0 or 2, and interior cells repeat column 1; rows work
        // the same way. Example: w 4 uses columns 0, 1, 1, 2, and w 1 uses only 0. Template cells
        // of 0 are skipped.
        for(int k = 0; k < w; k++) {
            int j1;
            if(k == 0)
                j1 = 0;
            else
            if(k == w - 1)
                j1 = 2;
            else
                j1 = 1;
            for(int l1 = 0; l1 < h; l1++) {
                int k1;
                if(l1 == 0)
                    k1 = 0;
                else
                if(l1 == h - 1)
                    k1 = 2;
                else
                    k1 = 1;
                if(collisionMap[sourceCol + j1][sourceRow + k1] > 0)
                    tileSheet.drawFrame(g, collisionMap[sourceCol + j1][sourceRow + k1] - 1, x + k * 7, y + l1 * 7, 0);
            }

        }

    }

    /**
     * Creates a unit at cell (x, y). Callers pass its width and height in tiles as elapsedSeconds
     * and dropId. layoutId is a 1-based mobFlags code, and a negative index3 encodes group -index3
     * - 1 on layer 0, so -1 means group 0.
     */
    private static void spawnActor(int x, int y, int elapsedSeconds, int dropId, int layoutId, short layoutData[][], int index3) {
        int index2 = 0;
        if(units == null)
            return;
        // Takes the first free slot.
        for(index2 = 0; index2 < units.length && units[index2] != null; index2++);
        int typeId;
        if((typeId = findTileType(mobFlags[layoutId - 1] & 0xf, (mobFlags[layoutId - 1] & 0xff) >> 4)) >= 0) {
            units[index2] = new Unit(x, y, elapsedSeconds, dropId, typeId);
            // enemyCount: health up to 10 counts 1 unless attributes[0] is 2. Health 11 to 40 counts 2
            // for anything larger than one cell and 1 otherwise. Stronger units are not counted.
            if(units[index2].health <= 10) {
                if(units[index2].attributes[0] != 2)
                    enemiesLeft++;
            } else
            if(units[index2].health <= 40)
                if(elapsedSeconds > 1 || dropId > 1)
                    enemiesLeft += 2;
                else
                    enemiesLeft++;
            units[index2].tileMarker = index2;
            units[index2].platformIndex = index3;
            if(index3 < 0) {
                units[index2].carrierIndex = -index3 - 1;
                units[index2].platformIndex = 0;
            }
        }
        // Finds the drawing template the same way drawTileBlock does, so later draws need no
        // search.
        byte b = mobFlags[layoutId - 1];
        for(int i = 0; i < collisionMap.length; i++) {
            for(int j = 0; j < collisionMap[0].length; j++)
                if((collisionMap[i][j] & 0xff) > 0 && (mobFlags[(collisionMap[i][j] & 0xff) - 1] & 0xff) == (b & 0xff)) {
                    units[index2].tileRow = i;
                    units[index2].tileCol = j;
                }

        }

        // Kind 13 becomes an actor centred on the rectangle. Example: x 2, width 1 gives 5632 +
        // 3584 + 896 = 10112. Past 10 actors, none is added.
        if(units[index2].type == 13) {
            if(actorCount < 10) {
                actors[actorCount] = new Actor(5632 + x * 1792 + (elapsedSeconds * 1792 >> 1), 6912 + y * 1792 + (dropId * 1792 >> 1), 0, 0, (byte)2);
                actors[actorCount].unitIndex = index2;
                actors[actorCount].state = 0;
                actorCount++;
            }
        } else
        if(units[index2].type == 12) {
            // Kind 12 becomes an effect carrying the unit index, the rectangle scaled by 1792 and
            // props[0]. At most 30 are kept.
            if(effectCount < 30)
                effects[effectCount++] = new Effect((byte)11, 0, 0, new int[] {
                    index2, x * 1792, y * 1792, elapsedSeconds * 1792, dropId * 1792, units[index2].attributes[0]
                }, (short)62);
        } else {
            // Every other kind writes itself into the layout grid.
            units[index2].fillTiles(layoutData);
        }
        if(index2 >= usedUnitSlots)
            usedUnitSlots = index2 + 1;
    }

    /**
     * Returns the first bgGrid row whose columns 1 and 2 equal the two nibbles, or -1.
     */
    public static int findTileType(int flagA, int flagB) {
        for(int index1 = 0; index1 < bgGrid.length; index1++)
            if(flagA == bgGrid[index1][1] && flagB == bgGrid[index1][2])
                return index1;

        return -1;
    }

    /**
     * Inverse of the nibble split: type 6 with modifier 5 packs to 0x56. Returns the 1-based code,
     * or -1 when absent.
     */
    private static int findTileCode(int typeCode, int modifier) {
        for(int index1 = 0; index1 < mobFlags.length; index1++)
            if(mobFlags[index1] == (byte)((byte)((byte)modifier << 4) ^ (byte)typeCode))
                return index1 + 1;

        return -1;
    }

    /**
     * Does one step per call. Phase 0 clears one bgTiles column per call, then drops effects and
     * projectiles. Phase 1 spawns one row per call. Phase 2 applies links and releases the layer.
     * animTick is not reset here.
     */
    private static void updateLoad(int layerNum) {
        if(mapLayers == null || layerNum >= mapLayers.length || mapLayers[layerNum] == null)
            return;
        int index2 = 0;
        int index3 = 0;
        int index4 = 0;
        // loading runs in steps: clear the old layout, place the new tiles, then link them
        if(animTick == 0) {
            if(layoutVersion < bgTiles.length) {
                for(index3 = 0; index3 < bgTiles[layoutVersion].length; index3++)
                    removeUnit(bgTiles[layoutVersion][index3], 0);

                layoutVersion++;
                return;
            }
            for(index3 = 0; index3 < effectCount; index3++)
                effects[index3] = null;

            effectCount = 0;
            while(0 < actorCount)
                removeItem(0);
            layoutVersion = 0;
            animTick++;
            return;
        }
        if(animTick == 1) {
            // Each call handles row layoutVersion across every x in the layer.
            if(layoutVersion < mapLayers[layerNum][0].length) {
                for(index3 = 0; index3 < mapLayers[layerNum].length; index3++) {
                    int i;
                    if((i = (mapLayers[layerNum][index3][layoutVersion] & 0xff) - 1) >= 0) {
                        int index1;
                        if((index1 = findTileType(mobFlags[i] & 0xf, (mobFlags[i] & 0xff) >> 4)) >= 0) {
                            // With no fixed size, the width runs from this cell to the first cell
                            // along x whose high nibble is 14, and the height runs to the first
                            // along y with high nibble 15; both markers are inclusive. Example: a
                            // fixed width of 3 at x 4 gives index2 6.
                            if(bgGrid[index1][6] == 0 && bgGrid[index1][7] == 0) {
                                for(index2 = index3; index2 < mapLayers[layerNum].length && (mapLayers[layerNum][index2][layoutVersion] <= 0 || (mobFlags[mapLayers[layerNum][index2][layoutVersion] - 1] & 0xff) >> 4 != 14); index2++);
                                for(index4 = layoutVersion; index4 < mapLayers[layerNum][0].length && (mapLayers[layerNum][index3][index4] <= 0 || (mobFlags[mapLayers[layerNum][index3][index4] - 1] & 0xff) >> 4 != 15); index4++);
                            } else
                            if(bgGrid[index1][6] == 0) {
                                index4 = layoutVersion;
                                for(index2 = index3; index2 < mapLayers[layerNum].length && (mapLayers[layerNum][index2][layoutVersion] <= 0 || (mobFlags[mapLayers[layerNum][index2][layoutVersion] - 1] & 0xff) >> 4 != 14); index2++);
                            } else
                            if(bgGrid[index1][7] == 0) {
                                index2 = index3;
                                for(index4 = layoutVersion; index4 < mapLayers[layerNum][0].length && (mapLayers[layerNum][index3][index4] <= 0 || (mobFlags[mapLayers[layerNum][index3][index4] - 1] & 0xff) >> 4 != 15); index4++);
                            } else {
                                index2 = (index3 + bgGrid[index1][6]) - 1;
                                index4 = (layoutVersion + bgGrid[index1][7]) - 1;
                            }
                            // Low nibble 15 is a removal code. It deletes the unit under the cell
                            // and any wave group whose stored position divides by 1792 to this
                            // cell.
                            if((mobFlags[i] & 0xf) == 15) {
                                if(bgTiles[index3][layoutVersion] >= 0)
                                    removeUnit(bgTiles[index3][layoutVersion], 0);
                                for(int j = 0; j < unitGroups.length; j++)
                                    if(unitGroups[j] != null && unitGroups[j].params[1] / 1792 == index3 && unitGroups[j].params[2] / 1792 == layoutVersion)
                                        removeWaveGroup(j);

                            } else {
                                // Anything overlapping the new rectangle is cleared first, so
                                // units never overlap in bgTiles.
                                clearUnitsInRect(index3, layoutVersion, index2 + 1, index4 + 1);
                                spawnActor(index3, layoutVersion, (index2 - index3) + 1, (index4 - layoutVersion) + 1, mapLayers[layerNum][index3][layoutVersion] & 0xff, bgTiles, 0);
                            }
                        }
                    }
                }

                layoutVersion++;
                return;
            }
            animTick++;
            return;
        }
        if(animTick == 2) {
            // Each record for this layer whose cell holds a unit fills that unit's first zero
            // link. A unit with all four links set drops further records.
            for(int l = 0; l < linkData.length / 4; l++)
                if(linkData[l * 4] == layerNum + 1 && bgTiles[linkData[l * 4 + 1]][linkData[l * 4 + 2]] >= 0) {
                    for(int k1 = 0; k1 < 4; k1++) {
                        if(units[bgTiles[linkData[l * 4 + 1]][linkData[l * 4 + 2]]].pendingHits[k1] == 0) {
                            units[bgTiles[linkData[l * 4 + 1]][linkData[l * 4 + 2]]].pendingHits[k1] = (short)linkData[l * 4 + 3];
                            break;
                        }
                    }
                }
            // This layer's data is released after use. The whole array goes once no layer remains,
            // and activeLayer -1 marks loading as finished.
            mapLayers[layerNum] = (short[][])null;
            boolean flag = true;
            for(int i1 = 0; i1 < mapLayers.length; i1++)
                if(mapLayers[i1] != null)
                    flag = false;
            if(flag)
                mapLayers = (short[][][])null;
            activeLayer = -1;
        }
    }

  /*
   * Builds and tears down stage data for a canvas game whose state lives entirely in static fields
   * that every method reads and writes. loadLevel clears those fields and reads the main map and its
   * background and foreground layers from the open data pack. It calls placeTileUnits to turn marked
   * tiles into units and record their ids in grids, attaches triggers from object records, and lays
   * out the members of each formation. The removal helpers undo this: removeUnit frees one unit, and
   * clearUnitsInRect and removeWaveGroup call it for a region or a formation. Tile bytes pass
   * through nextTileIndex, which shifts every raw value up by one so that raw 0xFF becomes 0.
   */

    /** Removes every unit referenced by the background tiles inside the given rectangle. */
    private static void clearUnitsInRect(final int startX, final int startY, final int endX, final int endY) {
        // The ranges are half-open, and x indexes the first dimension of bgTiles.
        for (int x = startX; x < endX; x++) {
            for (int y = startY; y < endY; y++) {
                // A negative entry means no unit covers the cell.
                if (bgTiles[x][y] >= 0) {
                    // Mode 0 makes removeUnit rescan all of bgTiles, so every cell of a multi-cell
                    // unit is cleared, not only the one found here.
                    removeUnit(bgTiles[x][y], 0);
                }
            }
        }
    }

    /** Removes all units belonging to the given formation and drops the formation itself. */
    private static void removeWaveGroup(final int group) {
        // The slot is cleared only when the formation has a unitIds array; a formation without one
        // stays in place.
        if (unitGroups[group] != null && unitGroups[group].members != null) {
            for (int i = 0; i < unitGroups[group].members.length; i++) {
                if (unitGroups[group].members[i] >= 0) {
                    // Mode -1 skips the bgTiles scan, because formation members are tracked
                    // through unitIds rather than the map grid.
                    removeUnit(unitGroups[group].members[i], -1);
                }
            }
            unitGroups[group] = null;
        }
    }

    private static void removeUnit(final int id, final int mode) {
        // The id is checked first so that a negative or already-freed id only takes the grid
        // branch below.
        if (id >= 0 && units[id] != null) {
            // The unit releases its own resources before its frame and flag references are dropped
            // and its slot emptied.
            units[id].paintSelection(null);
            units[id].sprite = null;
            units[id].overlay = null;
            units[id] = null;
        }
        // The grid scan runs even when the slot was already empty, so stale ids in bgTiles are
        // still cleared.
        if (mode == 0) {
            for (int row = 0; row < bgTiles.length; row++) {
                for (int col = 0; col < bgTiles[0].length; col++) {
                    if (bgTiles[row][col] == id) {
                        bgTiles[row][col] = -1;
                    }
                }
            }
        }
    }

    /**
     * Walks the tile map and spawns a unit for every tile with a known type. Units without a
     * fixed size extend until a marker tile (upper nibble 0x0E ends the rows, 0x0F the columns).
     */
    private static void placeTileUnits(final short[][] tiles, final short[][] out, final int groupId) {
        // The outer loop runs over the second index and the inner over the first, so units are
        // spawned one second-index line at a time.
        for (int col = 0; col < tiles[0].length; col++) {
            for (int row = 0; row < tiles.length; row++) {
                int tileIdx;
                int tileType;
                // A tile's low byte minus one indexes mobFlags; a tile of 0 gives -1 and is
                // skipped, and a negative result from findTileType also means no unit.
                if ((tileIdx = (tiles[row][col] & 0xFF) - 1) >= 0
                        && (tileType = findTileType(mobFlags[tileIdx] & 0x0F, (mobFlags[tileIdx] & 0xFF) >> 4)) >= 0) {
                    int endRow;
                    int endCol;
                    // With no fixed extent on either axis, both ends are found by scanning for
                    // marker tiles.
                    if (bgGrid[tileType][6] == 0 && bgGrid[tileType][7] == 0) {
                        // Walks forward along the first index, passing empty cells, until a tile
                        // with high nibble 0x0E; e.g. start 2 and marker at 5 give endRow 5, so
                        // the span of 4 includes the marker cell.
                        for (endRow = row; endRow < tiles.length &&
                                (tiles[endRow][col] <= 0 || (mobFlags[tiles[endRow][col] - 1] & 0xFF) >> 4 != 0x0E); endRow++) {
                        }
                        // Same scan along the second index, stopping at a tile whose high nibble
                        // is 0x0F.
                        for (endCol = col; endCol < tiles[0].length &&
                                (tiles[row][endCol] <= 0 || (mobFlags[tiles[row][endCol] - 1] & 0xFF) >> 4 != 0x0F); endCol++) {
                        }
                    } else if (bgGrid[tileType][6] == 0) {
                        // A fixed extent on the second axis is taken as one cell here, while the
                        // first axis is scanned.
                        endCol = col;
                        for (endRow = row; endRow < tiles.length &&
                                (tiles[endRow][col] <= 0 || (mobFlags[tiles[endRow][col] - 1] & 0xFF) >> 4 != 0x0E); endRow++) {
                        }
                    } else if (bgGrid[tileType][7] == 0) {
                        endRow = row;
                        for (endCol = col; endCol < tiles[0].length &&
                                (tiles[row][endCol] <= 0 || (mobFlags[tiles[row][endCol] - 1] & 0xFF) >> 4 != 0x0F); endCol++) {
                        }
                    } else {
                        // A fixed extent ends size minus one past the start, so the span passed
                        // below equals the size again; e.g. size 3 from 4 gives end 6 and span 3.
                        endRow = row + bgGrid[tileType][6] - 1;
                        endCol = col + bgGrid[tileType][7] - 1;
                    }
                    // Passes the start cell, both spans, the raw tile low byte, the grid that
                    // receives the ids and the group id, which is 0 for the main map, layer+1 for
                    // foreground layers and negative for formations.
                    spawnActor(row, col, endRow - row + 1, endCol - col + 1,
                            tiles[row][col] & 0xFF, out, groupId);
                }
            }
        }
    }

    /**
     * Resets the stage state and loads the map, its layers, units, triggers, paths and
     * formations for the given map index.
     */
    private static void loadLevel(final int mapIndex) {
        bonusItem = 0;
        buttonIds = null;
        unitGroups = null;
        groupCount = 0;
        activeUnitCount = 1;
        // An existing snapshot is drawn onto gfx at (22, 7) inside a 208 by 184 clip
        // before its reference is dropped.
        if (backImage != null) {
            gfx.setClip(0, 0, 208, 184);
            gfx.drawImage(backImage, 22, 7, 0);
        }
        backImage = null;
        bufferGraphics = null;
        isPaused = true;
        dropCount = 0;
        units = null;
        units = new Unit[1000];
        usedUnitSlots = 0;
        tileMap = null;
        bgTiles = null;
        fgLayers = null;
        decorLayers = null;
        layerFlags = null;
        layerEdgeHits = null;
        savedLayerEdgeHits = null;
        effects = new Effect[30];
        effectCount = 0;
        // Every loadData call below reads from this pack until unloadPack further down.
        loadPack("/l", false);
        if (mobFlags == null || collisionMap == null) {
            mobFlags = loadResource2(0);
            for (int n = 0; n < mobFlags.length; n++) {
                mobFlags[n] = (byte) (mobFlags[n] & 0xff);
            }
            byte[] data;
            // Resource 59 starts with width and height bytes, and its cells begin at offset 4.
            byte width = (data = loadResource2(59))[0];
            byte height = data[1];
            collisionMap = new short[width][height];
            byte[] cells = new byte[width * height];
            System.arraycopy(data, 4, cells, 0, width * height);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Cells are stored row by row (x + y * width) but kept as [x][y].
                    collisionMap[x][y] = (short) (nextTileIndex(cells[x + y * width]) & 0xff);
                }
            }
        }
        // Type 0 or 5 loads the menu stage, 2 the arena stage, and 1, 3, 4, 6 or 8 the scripted
        // stage; any other type reads map resource 2 + mapIndex below.
        if (gameMode != 0 && gameMode != 5) {
            if (gameMode == 2) {
                loadMap();
            } else if (gameMode != 3 && gameMode != 8 && gameMode != 1 && gameMode != 4 && gameMode != 6) {
                try {
                    bgLayerCount = 0;
                    fgLayerCount = 0;
                    byte[] data;
                    // Header bytes give width, height, background layer count and foreground layer
                    // count, and the base map cells follow from offset 4.
                    mapWidth = (data = loadResource2(2 + mapIndex))[0];
                    mapRows = data[1];
                    bgLayerCount = data[2];
                    fgLayerCount = data[3];
                    byte[] cells = new byte[mapWidth * mapRows];
                    System.arraycopy(data, 4, cells, 0, mapWidth * mapRows);
                    tileMap = new short[mapWidth][mapRows];
                    bgTiles = new short[mapWidth][mapRows];
                    // Every cell starts with no unit, so placeTileUnits only has to write the
                    // cells it covers.
                    for (int x = 0; x < bgTiles.length; x++) {
                        for (int y = 0; y < bgTiles[0].length; y++) {
                            bgTiles[x][y] = -1;
                        }
                    }
                    tileOffset = 0;
                    for (int y = 0; y < mapRows; y++) {
                        for (int x = 0; x < mapWidth; x++) {
                            tileMap[x][y] = (short) (nextTileIndex(cells[x + y * mapWidth]) & 0xff);
                            // tileCount counts the cells that hold a tile after shifting.
                            if (tileMap[x][y] != 0) {
                                tileOffset++;
                            }
                        }
                    }
                    int length = data.length;
                    mapLayers = null;
                    fgLayers = null;
                    activeLayer = -1;
                    if (bgLayerCount > 0) {
                        mapLayers = new short[bgLayerCount][][];
                    }
                    if (fgLayerCount > 0) {
                        fgLayers = new short[fgLayerCount][][];
                    }
                    for (int layer = 0; layer < bgLayerCount + fgLayerCount; layer++) {
                        // Layers follow the base map one block each, background layers first; e.g.
                        // a 10 by 8 map puts layer 0 at 84 and layer 1 at 164.
                        int offset = 4 + mapWidth * mapRows * (layer + 1);
                        byte[] layerCells = new byte[mapWidth * mapRows];
                        System.arraycopy(data, offset, layerCells, 0, mapWidth * mapRows);
                        if (layer < bgLayerCount) {
                            mapLayers[layer] = new short[mapWidth][mapRows];
                        } else {
                            fgLayers[layer - bgLayerCount] = new short[mapWidth][mapRows];
                        }
                        for (int y = 0; y < mapRows; y++) {
                            for (int x = 0; x < mapWidth; x++) {
                                if (layer < bgLayerCount) {
                                    mapLayers[layer][x][y] = (short) (nextTileIndex(layerCells[x + y * mapWidth]) & 0xff);
                                } else {
                                    fgLayers[layer - bgLayerCount][x][y] = (short) (nextTileIndex(layerCells[x + y * mapWidth]) & 0xff);
                                }
                            }
                        }
                    }
                    // Main-map units use group 0, and their ids go into bgTiles.
                    placeTileUnits(tileMap, bgTiles, 0);
                    linkData = new int[100];
                    // Foreground unit grids and scroll arrays exist only when there are foreground
                    // layers, which code reading them has to allow for.
                    if (fgLayerCount > 0) {
                        decorLayers = new short[fgLayerCount][][];
                        layerFlags = new int[4];
                        layerEdgeHits = new int[fgLayerCount][4];
                        savedLayerEdgeHits = new int[fgLayerCount][4];
                        for (int layer = 0; layer < fgLayerCount; layer++) {
                            decorLayers[layer] = new short[mapWidth][mapRows];
                            for (int x = 0; x < mapWidth; x++) {
                                for (int y = 0; y < mapRows; y++) {
                                    decorLayers[layer][x][y] = -1;
                                }
                            }
                            // Foreground layer k spawns its units with group k + 1 into its own id
                            // grid.
                            placeTileUnits(fgLayers[layer], decorLayers[layer], layer + 1);
                        }
                    }
                    int triggerCount = 0;
                    unitGroups = new Effect[10];
                    int pathCount = 0;
                    // paths gets one slot per foreground layer; with none, it keeps the array it
                    // held before.
                    if (fgLayers != null && fgLayers.length > 0) {
                        actorData = new int[fgLayers.length][];
                    }
                    int objectStart;
                    // Object records start 3 bytes after the last layer; e.g. a 10 by 8 map with
                    // one background and one foreground layer gives 4 + 80 * 3 + 3 = 247.
                    if ((objectStart = 4 + mapWidth * mapRows * (bgLayerCount + fgLayerCount + 1) + 3) < length) {
                        byte[] objects = new byte[length - objectStart];
                        System.arraycopy(data, objectStart, objects, 0, length - objectStart);
                        int pos = 0;
                        // Object records: 20/21 triggers and items, 30/22/31 parsed elsewhere, 8 paths, 1 skipped
                        while (pos < objects.length) {
                            if (objects[pos] != 20 && objects[pos] != 21) {
                                if (objects[pos] == 30) {
                                    // Each delegated parser returns the position just after its
                                    // record.
                                    pos = readSpriteData(objects, pos);
                                    continue;
                                }
                                if (objects[pos] == 22) {
                                    pos = readGroupEntry(objects, pos);
                                    continue;
                                }
                                if (objects[pos] == 31) {
                                    pos = readPieceData(objects, pos);
                                    continue;
                                }
                                if (objects[pos] == 8) {
                                    pos++;
                                    // A path record holds a count byte and then that many
                                    // little-endian 16-bit values, which the short cast
                                    // sign-extends.
                                    int valueCount = objects[pos++] & 0xff;
                                    actorData[pathCount] = new int[valueCount + 3];
                                    for (int n = 0; n < valueCount; n++) {
                                        actorData[pathCount][n] = (short) ((objects[pos++] & 0xff) + ((objects[pos++] & 0xff) << 8));
                                    }
                                    // Entries 13 and 14 hold values 3 and 4 shifted left by 8
                                    // bits; e.g. 5 becomes 1280.
                                    actorData[pathCount][13] = actorData[pathCount][3] << 8;
                                    actorData[pathCount][14] = actorData[pathCount][4] << 8;
                                    pathCount++;
                                    continue;
                                }
                                if (objects[pos] == 1) {
                                    pos += 3;
                                }
                                continue;
                            }
                            // Trigger and item records share one layout: two leading bytes
                            // skipped, 16-bit x and y, one byte skipped, then a 16-bit id.
                            int isItem = 0;
                            if (objects[pos] == 21) {
                                isItem = 1;
                            }
                            pos += 2;
                            int posX = (objects[pos++] & 0xff) + ((objects[pos++] & 0xff) << 8);
                            int posY = (objects[pos++] & 0xff) + ((objects[pos++] & 0xff) << 8);
                            // Values above 32768 are taken as negative; e.g. 65530 becomes -6,
                            // while 32768 itself stays positive.
                            if (posX > 32768) {
                                posX -= 65536;
                            }
                            if (posY > 32768) {
                                posY -= 65536;
                            }
                            int layer = 0;
                            // Integer division truncates toward zero, so small negatives such as
                            // -6 give tile 0.
                            int tileX = posX / 7;
                            int tileY = posY / 7;
                            pos++;
                            // Ids are shifted by one, so 0 stays the empty trigger slot, and items
                            // add 50; e.g. raw item id 3 becomes 54.
                            int triggerId = (objects[pos++] & 0xff) + ((objects[pos++] & 0xff) << 8) + 1 + isItem * 50;
                            if (isItem == 1 && triggerId > 51) {
                                // Item id 54 checks collected[2]; if not collected it becomes
                                // bonusItem 3, and the last such item wins, while a collected one
                                // gets id 0, which fills no slot.
                                if (!clearedFlags[triggerId - 51 - 1]) {
                                    bonusItem = triggerId - 51;
                                } else {
                                    triggerId = 0;
                                }
                            }
                            if (tileY >= 0 && tileX >= 0) {
                                // A y beyond the map picks a formation; e.g. with mapHeight 20,
                                // tileY 45 gives group 2 and row 5, kept in groupTriggers rather
                                // than on a unit.
                                if (tileY >= mapRows) {
                                    int group = tileY / mapRows;
                                    int row = tileY % mapRows;
                                    linkData[triggerCount * 4] = group;
                                    linkData[triggerCount * 4 + 1] = tileX;
                                    linkData[triggerCount * 4 + 2] = row;
                                    linkData[triggerCount * 4 + 3] = triggerId;
                                    triggerCount++;
                                    continue;
                                }
                                // An x beyond the map picks a foreground layer; e.g. width 30 and
                                // tileX 65 give layer 2, column 5 and grid fgUnitIds[1].
                                if (tileX >= mapWidth) {
                                    layer = tileX / mapWidth;
                                    tileX %= mapWidth;
                                }
                                // The trigger goes into the first of the unit's four zero slots;
                                // once all four are full, further triggers for that unit are
                                // ignored.
                                if (layer == 0) {
                                    if (bgTiles[tileX][tileY] >= 0) {
                                        for (int slot = 0; slot < 4; slot++) {
                                            if (units[bgTiles[tileX][tileY]].pendingHits[slot] == 0) {
                                                units[bgTiles[tileX][tileY]].pendingHits[slot] = triggerId;
                                                break;
                                            }
                                        }
                                    }
                                    continue;
                                }
                                if (decorLayers != null && decorLayers[layer - 1] != null && decorLayers[layer - 1][tileX][tileY] >= 0) {
                                    for (int slot = 0; slot < 4; slot++) {
                                        if (units[decorLayers[layer - 1][tileX][tileY]].pendingHits[slot] == 0) {
                                            units[decorLayers[layer - 1][tileX][tileY]].pendingHits[slot] = triggerId;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // All map units already exist, so each formation's units are spawned from this
                    // first empty slot onward.
                    int firstFree = 0;
                    for (int n = 0; n < units.length; n++) {
                        if (units[n] == null) {
                            firstFree = n;
                            break;
                        }
                    }
                    for (int group = 0; group < groupCount; group++) {
                        if (unitGroups[group] != null) {
                            byte[] groupData;
                            // Each formation reads its own resource 60 + params[8]; here width and
                            // height are read as unsigned bytes.
                            int groupWidth = (groupData = loadResource2(60 + unitGroups[group].params[8]))[0] & 0xff;
                            int groupHeight = groupData[1] & 0xff;
                            short[][] groupTiles = new short[groupWidth][groupHeight];
                            short[][] groupUnitIds = new short[groupWidth][groupHeight];
                            byte[] groupCells = new byte[groupWidth * groupHeight];
                            System.arraycopy(groupData, 4, groupCells, 0, groupWidth * groupHeight);
                            for (int y = 0; y < groupHeight; y++) {
                                for (int x = 0; x < groupWidth; x++) {
                                    groupTiles[x][y] = (short) (nextTileIndex(groupCells[x + y * groupWidth]) & 0xff);
                                }
                            }
                            // Formation g spawns with group -(g + 1), so formation 0 uses -1.
                            placeTileUnits(groupTiles, groupUnitIds, -(group + 1));
                            int groupLength = groupData.length;
                            int groupObjectStart;
                            if ((groupObjectStart = 4 + groupWidth * groupHeight) < groupLength) {
                                byte[] groupObjects = new byte[groupLength - groupObjectStart];
                                System.arraycopy(groupData, groupObjectStart, groupObjects, 0, groupLength - groupObjectStart);
                                int pos = 0;
                                while (pos < groupObjects.length) {
                                    // Formation data is only searched for trigger records; the
                                    // coordinates index this formation's own id grid.
                                    if (groupObjects[pos] != 20 && groupObjects[pos] != 21) {
                                        if (groupObjects[pos] == 1) {
                                            pos += 3;
                                        }
                                        continue;
                                    }
                                    int isItem = 0;
                                    if (groupObjects[pos] == 21) {
                                        isItem = 1;
                                    }
                                    pos += 2;
                                    int posX = (groupObjects[pos++] & 0xff) + ((groupObjects[pos++] & 0xff) << 8);
                                    int posY = (groupObjects[pos++] & 0xff) + ((groupObjects[pos++] & 0xff) << 8);
                                    if (posX > 32768) {
                                        posX -= 65536;
                                    }
                                    if (posY > 32768) {
                                        posY -= 65536;
                                    }
                                    int tileX = posX / 7;
                                    int tileY = posY / 7;
                                    pos++;
                                    int triggerId = (groupObjects[pos++] & 0xff) + ((groupObjects[pos++] & 0xff) << 8) + 1 + isItem * 50;
                                    if (tileY >= 0 && tileX >= 0 && groupUnitIds[tileX][tileY] >= 0) {
                                        for (int slot = 0; slot < 4; slot++) {
                                            if (units[groupUnitIds[tileX][tileY]].pendingHits[slot] == 0) {
                                                units[groupUnitIds[tileX][tileY]].pendingHits[slot] = triggerId;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // member counts the units examined up to the limit, placed counts the
                            // ones kept, and offset adds up their heights or widths for stacking.
                            int member = 0;
                            int placed = 0;
                            int offset = 0;
                            for (int u = firstFree; u < units.length; u++) {
                                if (units[u] != null) {
                                    // params[9] is the member limit; every later unit up to the
                                    // end of the array is discarded, lowering enemiesLeft by 1 for
                                    // category up to 10, by 1 or 2 by size for 11 to 40, and not
                                    // for type 14.
                                    if (member >= unitGroups[group].params[9]) {
                                        if (units[u].type != 14) {
                                            if (units[u].health <= 10) {
                                                enemiesLeft--;
                                            } else if (units[u].health <= 40) {
                                                if (units[u].widthTiles == 1 && units[u].heightTiles == 1) {
                                                    enemiesLeft--;
                                                } else {
                                                    enemiesLeft -= 2;
                                                }
                                            }
                                        }
                                        units[u] = null;
                                    } else if (unitGroups[group].params[0] == 0) {
                                        if (units[u].type != 14) {
                                            units[u].tileX = unitGroups[group].params[1] - (units[u].widthTiles * 1792 >> 1);
                                            if (unitGroups[group].params[12] >= 0) {
                                                units[u].tileY = unitGroups[group].params[2] + offset * 1792;
                                            } else {
                                                units[u].tileY = unitGroups[group].params[2] - offset * 1792;
                                            }
                                            // Adds a further step of params[12] per array slot
                                            // past firstFree.
                                            units[u].tileY += (u - firstFree) * unitGroups[group].params[12];
                                            unitGroups[group].members[member] = u;
                                        }
                                        // Type 14 members still advance offset before they are
                                        // removed, so they leave a gap in the column.
                                        offset += units[u].heightTiles;
                                        if (units[u].type == 14) {
                                            units[u] = null;
                                            unitGroups[group].members[member] = -1;
                                        }
                                        if (units[u] != null) {
                                            placed++;
                                        }
                                        member++;
                                    } else if (unitGroups[group].params[0] == 1) {
                                        if (units[u].type != 14) {
                                            units[u].tileX = unitGroups[group].params[1] + offset * 1792;
                                            units[u].tileY = unitGroups[group].params[2] + member * unitGroups[group].params[12]
                                                    - (units[u].heightTiles * 1792 >> 1);
                                            unitGroups[group].members[member] = u;
                                        }
                                        offset += units[u].widthTiles;
                                        if (units[u].type == 14) {
                                            units[u] = null;
                                            unitGroups[group].members[member] = -1;
                                        }
                                        if (units[u] != null) {
                                            placed++;
                                        }
                                        member++;
                                    } else if (unitGroups[group].params[0] == 2 || unitGroups[group].params[0] == 4) {
                                        // Members are spread evenly around a circle
                                        if (units[u].type != 14) {
                                            // 4096 is divided by the member count before
                                            // multiplying; e.g. 8 members give steps of 512, so
                                            // member 3 gets 1536.
                                            units[u].orbitAngle = 4096 / unitGroups[group].params[9] * member;
                                            units[u].orbitRadius = unitGroups[group].params[12];
                                            // Shifting right by 12 divides the product by 4096; y
                                            // subtracts the sine term, and both axes are centred
                                            // on the unit's size.
                                            units[u].tileX = unitGroups[group].params[1] + (cosine(units[u].orbitAngle) * units[u].orbitRadius >> 12)
                                                    - (units[u].widthTiles * 1792 >> 1);
                                            units[u].tileY = unitGroups[group].params[2] - (sine(units[u].orbitAngle) * units[u].orbitRadius >> 12)
                                                    - (units[u].heightTiles * 1792 >> 1);
                                            unitGroups[group].members[member] = u;
                                        } else {
                                            unitGroups[group].members[member] = -1;
                                            units[u] = null;
                                        }
                                        if (units[u] != null) {
                                            placed++;
                                        }
                                        member++;
                                    }
                                }
                            }
                            // The next formation's units are searched for starting after the units
                            // kept for this one.
                            firstFree += placed;
                        }
                    }
                } catch (Exception ex) {
                    // Any failure leaves tileMap null, while other fields may already be partly
                    // filled.
                    tileMap = null;
                }
            } else {
                loadLevel();
            }
        } else {
            loadLevelAlt();
        }
        unloadPack();
        // Bonus images come from a separate pack; ids above 16 drop by 12, e.g. 18 becomes 6 and
        // loads images 28 and 15.
        if (bonusItem > 0) {
            loadPack("/sm", true);
            if (bonusItem > 16) {
                bonusItem -= 12;
            }
            loadSprite(23 + bonusItem - 1, 10 + bonusItem - 1);
            unloadPack();
        }
        System.gc();
    }

    /**
     * Adds one with byte wraparound; callers mask with 0xff, so raw -1 gives 0 and raw 0 gives 1.
     */
    private static byte nextTileIndex(final byte value) {
        if (value == 255) {
            return 0;
        }
        return (byte) (value + 1);
    }

    /**
     * Reads row by row like the loaders; + binds before &, so the result is (cell + 1) & 0xFF,
     * e.g. -1 gives 0 and 4 gives 5.
     */
    private static short readTileAt(final byte[] data, final int base, final int x, final int y, final int width) {
        final byte cell = data[base + x + y * width];
        if (cell == 255) {
            return 0;
        }
        return (short) (cell + 1 & 0xFF);
    }


  /*
   * Builds a level from binary resources into fixed 20-row tile grids, then runs several pooled
   * lists of effects (particles, popups, shots, falling gifts) and paints them, with everything held
   * in static fields shared by all methods. A level loader fills tileMap, bgTiles and the frame pool
   * specialSprites, and resets mapRows to 20, before paintGame sizes its off-screen image from
   * mapWidth and mapRows. Each list is an array plus a live count: adders append at the count,
   * updaters remove expired entries by moving the last live entry into the freed slot, and painters
   * walk the first count entries. Positions are 8.8 fixed point, so a pixel value is shifted left by
   * 8.
   */

    /**
     * Picks a frame pool by gameMode, decodes resource 79 into the full source sheet layerB, then
     * copies up to four random 3-row bands from it into the 20-row tileMap before placing units.
     */
    private static void loadLevel() {
        // Modes 1 and 6 use the same pool as the default case; modes 3, 4 and 8 have their own.
        switch (gameMode) {
            case 1: // '\001'
            case 6: // '\006'
                specialSprites = (new int[]{1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 13, 15, 16, 17, 18, 20, 22, 23, 24, 28, 29, 30, 31, 1, 1,
                        6, 6, 6, 6, 6, 6, 22, 22, 22, 22, 9, 9, 9
                        });
                break;

            case 3: // '\003'
                specialSprites = (new int[]{32, 2, 3, 4, 5, 6, 7, 9, 10, 11, 13, 15, 16, 17, 18, 20, 22, 23, 24, 28, 29, 30, 31, 32, 32,
                        22, 22, 22, 22, 9, 9, 9
                        });
                break;

            case 4: // '\004'
                specialSprites = (new int[]{1, 4, 5, 7, 9, 10, 11, 13, 20, 20, 29, 30, 31, 1, 1, 9, 9, 9
                        });
                break;

            case 8: // '\b'
                specialSprites = (new int[]{10, 10, 4, 4, 4, 10, 10, 2, 3, 10, 10, 5, 6, 6, 6, 10, 10,
                        12, 16, 22, 24, 27, 28, 29, 30, 31, 12, 10, 10
                        });
                break;

            default:
                specialSprites = (new int[]{1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 13, 15, 16, 17, 18, 20, 22, 23, 24, 28, 29, 30, 31, 1, 1,
                        6, 6, 6, 6, 6, 6, 22, 22, 22, 22, 9, 9, 9
                        });
                break;
        }
        try {
            bgLayerCount = 0;
            fgLayerCount = 0;
            // Header: byte 0 is the width and byte 1 the row count, both read unsigned; two more
            // bytes follow, then width*rows tile bytes row by row, then a chunk stream.
            byte[] key = loadResource2(79);
            mapWidth = key[0] & 0xff;
            mapRows = key[1] & 0xff;
            byte[] i = new byte[mapWidth * mapRows];
            System.arraycopy(key, 4, i, 0, mapWidth * mapRows);

            layerB = new short[mapWidth][mapRows];
            tileMap = new short[mapWidth][20];
            bgTiles = new short[mapWidth][20];

            for (int q1 = 0; q1 < bgTiles.length; q1++) {
                for (int q2 = 0; q2 < bgTiles[0].length; q2++) {
                    bgTiles[q1][q2] = -1;

                }
            }
            tileOffset = 0;

            for (int y = 0; y < mapRows; y++) {
                for (int x = 0; x < mapWidth; x++) {
                    // The sheet is read row-major but stored column-major; the mask keeps each
                    // entry in 0..255.
                    layerB[x][y] = (short) (nextTileIndex(i[x + y * mapWidth]) & 255);
                }
            }

            // The chunk stream starts right after the tile bytes.
            scanChunks(key, 4 + mapWidth * mapRows);

            mapLayers = null;
            fgLayers = null;
            // Row cursor into tileMap; it starts at 1, so row 0 never receives a band.
            int block = 1;
            boolean takeBoss = false;

            // place up to four random 3-row blocks from the source sheet
            for (int k = 0; k < 4; k++) {
                // The first draw, and every draw after a band at 75 or above has been taken, uses
                // the bound 75; otherwise the bound is 85, so at most one band from index 75
                // upward is taken. Band r comes from sheet rows r*3 to r*3+2, so r = 84 reads rows
                // 252..254.
                int r = !takeBoss && k != 0 ? randomBelow(85) : randomBelow(75);
                if (r >= 75) {
                    takeBoss = true;
                }

                // A random gap goes before each band, and 3 rows are added after it. From block 1
                // with a gap of 2 the band fills rows 3..5 and the cursor moves to 6.
                block += randomBelow(3);
                // A band starting at 16 ends at row 18, which is the last start that fits in 20
                // rows; bands that would start later are skipped.
                if (block < 17) {
                    for (int ty = 0; ty < 3; ty++) {
                        for (int tx = 0; tx < tileMap.length; tx++) {
                            tileMap[tx][block + ty] = layerB[tx][r * 3 + ty];

                            if (tileMap[tx][ty] != 0) {
                                tileOffset++;
                            }
                        }
                    }
                    block += 3;
                }
            }

            // Later code such as paintGame sizes its buffer from mapRows, so it must now describe
            // the generated grid rather than the sheet.
            mapRows = 20;
            placeTileUnits(tileMap, bgTiles, 0);
            for (int layerIndex = 0; layerIndex < units.length; layerIndex++) {
                if ((units[layerIndex] != null) && (units[layerIndex].attributes[0] == 20)) {
                    units[layerIndex].pendingHits[0] = specialSprites[randomBelow(specialSprites.length)];
                }
            }

        } catch (Exception e) {
            tileMap = null;
        }
    }

    /**
     * Builds a level from resource 80, which is stored as 6-row bands split into two 3-row halves,
     * and resource 81, which holds 3-row pieces. The two halves and one piece are stacked into
     * tileMap.
     */
    private static void loadLevelAlt() {
        specialSprites = (new int[]{2, 3, 6, 16, 17, 18, 22, 23, 24, 28, 4, 5, 29, 30, 31, 27, 12, 4, 5, 29, 30, 31, 27, 12, 4,
                5, 29, 30, 31, 27, 12
        });
        try {
            mapLayers = null;
            fgLayers = null;

            bgLayerCount = 0;
            fgLayerCount = 0;
            byte[] key = loadResource2(80);
            mapWidth = key[0] & 0xff;
            mapRows = key[1] & 0xff;

            tileMap = new short[mapWidth][20];
            bgTiles = new short[mapWidth][20];

            for (int ex = 0; ex < bgTiles.length; ex++) {
                for (int ey = 0; ey < bgTiles[0].length; ey++) {
                    bgTiles[ex][ey] = -1;

                }
            }
            tileOffset = 0;

            // Assuming a spread of 0 or 2 here, the top half starts at row 8 or 6; in both cases
            // the lower half, at startRow + gap + 6, lands on rows 14..16.
            int gap = 2 * randomBelow(2);
            int startRow = 8 - gap;
            // Rounded down to a multiple of 6 so that the read begins at the top half of a band.
            int row = randomBelow(mapRows / 6) * 6;

            for (int y = 0; y < 3; y++) {
                for (int x = 0; x < tileMap.length; x++) {
                    tileMap[x][startRow + y] = readTileAt(key, 4, x, row + y, tileMap.length);
                    tileMap[x][startRow + gap + 6 + y] = readTileAt(key, 4, x, 3 + row + y, tileMap.length);

                    if (tileMap[x][y] != 0) {
                        tileOffset += 2;
                    }
                }
            }

            byte[] pieces = loadResource2(81);

            // With a gap of 2 the piece fills rows 10..12, leaving one blank row above and below
            // it (top half 6..8, lower half 14..16); with a gap of 0 it fills 11..13 and all three
            // parts touch.
            startRow += 3 + gap / 2;
            row = randomBelow(mapRows / 3) * 3;

            for (int y = 0; y < 3; y++) {
                for (int x = 0; x < tileMap.length; x++) {
                    tileMap[x][startRow + y] = readTileAt(pieces, 4, x, row + y, tileMap.length);

                    if (tileMap[x][y] != 0) {
                        tileOffset++;
                    }
                }
            }

            mapRows = 20;
            placeTileUnits(tileMap, bgTiles, 0);
            for (int jx = 0; jx < units.length; jx++) {
                if ((units[jx] != null) && (units[jx].attributes[0] == 20)) {
                    units[jx].pendingHits[0] = specialSprites[randomBelow(specialSprites.length)];
                }
            }

        } catch (Exception e) {
            tileMap = null;
        }
    }

    /**
     * Walks tagged records from off to the end of the buffer: tag 1 skips three bytes, and tag 32
     * is decoded by readRegion, which returns the next offset.
     */
    private static void scanChunks(byte buffer[], int off) {
        for (int i = buffer.length; off < i; ) {
            switch (buffer[off]) {
                case 1: // '\001'
                    off += 3;
                    break;

                case 32: // ' '
                    off = readRegion(buffer, off);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Skips 7 bytes, then reads five little-endian unsigned 16-bit values into a new frameIndices
     * array. It returns the offset just past them, 17 bytes after the start; for example bytes
     * 0x34, 0x12 give 0x1234.
     */
    private static int readRegion(byte buffer[], int off) {
        off += 7;
        frameIndices = new int[5];
        frameIndices[0] = (buffer[off++] & 0xff) + ((buffer[off++] & 0xff) << 8);
        frameIndices[1] = (buffer[off++] & 0xff) + ((buffer[off++] & 0xff) << 8);
        frameIndices[2] = (buffer[off++] & 0xff) + ((buffer[off++] & 0xff) << 8);
        frameIndices[3] = (buffer[off++] & 0xff) + ((buffer[off++] & 0xff) << 8);
        frameIndices[4] = (buffer[off++] & 0xff) + ((buffer[off++] & 0xff) << 8);

        return off;
    }

    /**
     * Reads an x and y pair, converts it to fixed point in buttonIds with the added constants 5632
     * = 22<<8 and 6912 = 27<<8, which are the same 22,27 origin that paintEffects clips to, and
     * returns the offset after the 5 trailing bytes.
     */
    private static int readSpriteData(byte buffer[], int off) {
        int x;
        int y;

        off += 2;
        x = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        y = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);

        // stored as unsigned 16-bit, converted to signed
        if (x > 32768) {
            x -= 65536;
        }
        if (y > 32768) {
            y -= 65536;
        }

        off++;
        off++;
        off++;
        off++;
        off++;

        // The array and focusIndex are set up only on the first call; later calls keep appending
        // at focusIndex.
        if (buttonIds == null) {
            focusIndex = 0;
            buttonIds = new int[2];
        }
        buttonIds[focusIndex++] = 5632 + (x << 8);
        buttonIds[focusIndex++] = 6912 + (y << 8);

        return off;
    }

    /**
     * Replaces buttonIds with 11 values read from a 25-byte record: slots 0 and 1 are signed and
     * shifted into 8.8, slots 6 to 8 are shifted into 8.8 unsigned, and the rest are kept raw.
     */
    private static int readPieceData(byte buffer[], int off) {
        buttonIds = new int[11];

        off += 2;
        buttonIds[0] = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        if (buttonIds[0] > 32768) {
            buttonIds[0] -= 65536;
        }
        buttonIds[0] <<= 8;
        buttonIds[1] = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        if (buttonIds[1] > 32768) {
            buttonIds[1] -= 65536;
        }
        buttonIds[1] <<= 8;
        off = off + 1;
        buttonIds[2] = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        buttonIds[3] = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        buttonIds[4] = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        buttonIds[5] = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        buttonIds[6] = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        buttonIds[6] <<= 8;
        buttonIds[7] = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        buttonIds[7] <<= 8;
        buttonIds[8] = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        buttonIds[8] <<= 8;
        buttonIds[9] = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        buttonIds[10] = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);

        return off;
    }

    /**
     * Decodes a 25-byte record into an Effect of kind 12 in unitGroups. Only ten are kept: records
     * beyond groupCount 10 are still consumed, so the returned offset stays correct, but they are
     * dropped.
     */
    private static int readGroupEntry(byte buffer[], int off) {
        int x;
        int y;
        int type;
        int angle;
        int flags;
        int w;
        int h;
        int icon;
        int sc;
        int ox;
        int oy;

        off += 2;
        x = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        y = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        off++;

        type = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        angle = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        flags = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        w = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        h = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        icon = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        sc = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        ox = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        oy = (buffer[off++] & 255) + ((buffer[off++] & 255) << 8);
        // These fields count as negative from 256 upward, so 0xFFFF becomes -1, but 300 also
        // becomes -65236.
        if (sc >= 256) {
            sc -= 65536;
        }
        if (ox >= 256) {
            ox -= 65536;
        }
        if (oy >= 256) {
            oy -= 65536;
        }
        if (angle >= 256) {
            angle -= 65536;
        }

        if (groupCount < 10) {
            unitGroups[groupCount] =
                    new Effect((byte) 12, 0, 0, new int[]{
                            type, x, y, angle, 1024, icon, w, h, flags, sc << 8, ox << 8, oy << 8
                    }, (short) 0);
            // For types 2 and 4, params[6] (first set to w) is replaced by the angle in units of
            // 4096 per turn; 90 degrees gives (90<<12)/360 = 1024.
            if ((unitGroups[groupCount].params[0] == 2) || (unitGroups[groupCount].params[0] == 4)) {
                if (angle != 0) {
                    unitGroups[groupCount].params[6] = (angle << 12) / 360;
                }
            }
            groupCount++;

        }
        return off;
    }

    private static void fillGradient(int x, int y, int w, int h, int startColor, int endColor,
                                     Graphics g) {

        // colour channels are kept shifted left by 8 for fixed-point stepping
        int sr = (startColor & 0xff0000) >> 8;
        int sg = startColor & 0xff00;
        int sb = (startColor & 0xff) << 8;

        int dr = (((endColor & 0xff0000) >> 8) - sr) / h;
        int dg = ((endColor & 0xff00) - sg) / h;
        int db = (((endColor & 0xff) << 8) - sb) / h;

        int ty = y;
        for (int fy = 0; fy < h; fy++) {
            // Puts each channel back from its scaled form into 0xRRGGBB; each line spans x to x+w
            // inclusive.
            g.setColor((sr & 0xff00) << 8 | sg & 0xff00 | sb >> 8);
            g.drawLine(x, ty, x + w, ty);
            sr += dr;
            sg += dg;
            sb += db;
            ty++;
        }
    }

    /**
     * While paused, creates the off-screen image on first use, 7 pixels per cell plus 2 rows, and
     * refreshes the unit counts each frame. Otherwise the counts are redrawn only when
     * needsRepaint is set. Sprites and backgroundImage are drawn last on every call.
     */
    private static void paintGame(Graphics g) {
        if (isPaused) {
            if (backImage == null) {
                backImage =
                        Image.createImage(
                                mapWidth * 7, mapRows * 7 + 2);

                // These stay -1 if units is null, since updateCounts then changes nothing.
                activeUnitCount = -1;
                unitCount = -1;

                tileOffset = 0;
                bufferGraphics = backImage.getGraphics();
                bufferGraphics.setClip(0, 0, mapWidth * 7, mapRows * 7 + 2);
                bufferGraphics.drawImage(backgroundImage, -22, -7, 0);
            }
            updateCounts(true);
            needsRepaint = false;
            // When busy is set, pause mode ends after this one frame.
            if (busy) {
                isPaused = false;
            }
        } else {
            if (needsRepaint) {
                Sprite.setGraphics(gfx);
                updateCounts(false);
                needsRepaint = false;
            }
        }
        Sprite.setGraphics(g);
        g.drawImage(backgroundImage, 0, 20, 0);
    }

    /**
     * Counts the non-null units among the first usedUnitSlots slots and, of those, the ones marked
     * active; with syncTotal set, tileOffset is overwritten with the total.
     */
    private static void updateCounts(boolean syncTotal) {
        if (units != null) {
            activeUnitCount = 0;
            unitCount = 0;
            for (int i = 0; i < usedUnitSlots; i++) {
                if (units[i] != null) {
                    if (units[i].blocksPath) {
                        activeUnitCount++;
                    }
                    unitCount++;
                }
            }
            if (syncTotal) {
                tileOffset = unitCount;
            }
        }
    }

    /**
     * Updates the first bossPhase particles. An expired one is replaced by the last live entry and
     * the count drops; i is stepped back so the moved entry is updated this frame too. Draw order
     * is not kept.
     */
    private static void updateParticles() {
        for (int i = 0; i < bossPhase; i++) {
            if (particles[i] == null) {
                continue;
            }
            particles[i].update();
            if (particles[i].lifetime == 0) {
                bossPhase--;

                particles[i] = particles[bossPhase];
                particles[bossPhase] = null;

                i--;

            }
        }

    }

    /**
     * Expects no nulls among the first bossPhase slots, which the swap-removal in updateParticles
     * keeps true.
     */
    private static void paintParticles(Graphics g) {
        for (int i = 0; i < bossPhase; i++) {
            particles[i].draw(g);
        }
    }

    /**
     * Appends a popup of kind 1 holding speed and direction, unless 170 are already live. Effect
     * 58 always passes; any other effect is refused only while comboTimer is negative and, when
     * accepted, resets comboTimer to 0.
     */
    public static void addPopup(short effectId, int speed, int direction, int x, int y) {
        if (blockCount >= 170) {
            return;
        }
        if (effectId != 58) {
            if (comboTimer < 0) {
                return;
            }
            comboTimer = 0;
        }

        Effect e =
                new Effect((byte) 1, x, y, new int[]{
                        speed, direction, 0
                }, effectId);
        blocks[blockCount] = e;

        blockCount++;
    }

    /**
     * Updates particles first, then popups, with the same swap-removal as updateParticles.
     */
    private static void updatePopups() {
        updateParticles();
        comboTimer++;

        for (int i = 0; i < blockCount; i++) {
            if (blocks[i] == null) {
                continue;
            }
            blocks[i].update();
            if (blocks[i].lifetime == 0) {
                blockCount--;

                blocks[i] = blocks[blockCount];
                blocks[blockCount] = null;

                i--;

            }
        }
    }

    private static void paintPopups(Graphics g) {
        // Particles are drawn before popups, so popups appear on top.
        paintParticles(g);
        for (int i = 0; i < blockCount; i++) {
            blocks[i].draw(g);
        }

        if (blocks[169] != null) {
            blocks[169].draw(g);
        }
        // Sets the clip to 0,20 with size 208x166 for whatever is drawn next.
        g.setClip(0, 20, 208, 166);
    }

    public static void fireShot(int typeId) {
        fireShotAt(typeId, 0);
    }

    /**
     * Spawns a shot of kind 4 at player 0 and marks that player as recoiling (lift -3). No
     * more than 20 can be live. Type 2 is further limited to burstLimit per burstCount, and only
     * when no other shot is live; all other types play a sound.
     */
    public static void fireShotAt(int typeId, int oy) {
        if (eventCount >= 20) {
            return;
        }
        if (typeId == 2) {
            if (burstCount >= burstLimit) {
                return;
            }
            if (eventCount > 0) {
                return;
            }
            burstCount++;
        }
        if (typeId != 2) {
            SoundManager.playSound(-2, 1);
        }
        lastActionTime = System.currentTimeMillis();
        // Each call with oy at most 1 flips shotFromRight, so successive type 0 shots alternate
        // sides.
        if (oy <= 1) {
            shotFromRight = !shotFromRight;
        }

        int x = 0;
        // For posX = 100<<8 and width 20, a locked shot starts at (100+10-5)<<8 = 105<<8 and an
        // unlocked one at 95<<8; types other than 0, 1 and 2 keep x at 0.
        if (typeId == 0) {
            if (shotFromRight) {
                x = ((players[0].posX >> 8) + (players[0].getWidth() >> 1) - 5) << 8;
            } else {
                x = ((players[0].posX >> 8) - (players[0].getWidth() >> 1) + 5) << 8;
            }
        } else if (typeId == 1) {
            x = players[0].posX;
        } else if (typeId == 2) {
            x = players[0].posX;
        }
        int y = players[0].posY;
        players[0].bounced = true;
        players[0].lift = -3;
        if (typeId == 0) {
            // 2560 is 10<<8, so type 0 shots start 10 pixels above the player.
            y -= 2560;
        }

        Effect e =
                new Effect((byte) 4, x, y + oy, new int[]{
                        typeId
                }, (short) -1);
        events[eventCount++] = e;
    }

    /**
     * Advances every shot and drops those whose lifetime reaches 0, using the same swap-removal as
     * the other lists.
     */
    private static void updateEffects() {

        for (int i = 0; i < eventCount; i++) {
            events[i].advance();
            if (events[i].lifetime == 0) {
                eventCount--;

                events[i] = events[eventCount];
                events[eventCount] = null;

                i--;
            }
        }
    }

    private static void paintEffects(Graphics g) {
        // The clip keeps shots inside the 162x163 area at 22,27.
        g.setClip(22, 27, 162, 163);
        for (int i = 0; i < eventCount; i++) {
            events[i].draw(g);
        }

    }

    /**
     * Leaves events null, so it must be given a new array before fireShotAt or updateEffects
     * runs again.
     */
    private static void clearEffects() {
        for (int i = 0; i < eventCount; i++) {
            events[i] = null;
        }

        events = null;
        eventCount = 0;

    }

    private static int dropGift(int type, int x, int y, boolean claimed) {
        return dropGiftAt(type, x, y, 0, 0, claimed);
    }

    /**
     * Returns -1 when the drop is refused. Otherwise it returns the type actually spawned (type 1
     * may become 8); types 34 to 50 pass every check but create nothing and return 0. Types 51 and
     * up only drop in gameMode 9, and types below 51 need bricksLeft of at least 2.
     */
    public static int dropGiftAt(int type, int x, int y, int ox, int oy, boolean claimed) {
        if (type == 0) {
            return -1;
        }
        if ((bricksLeft < 2) && (type < 51)) {
            return -1;
        }
        if ((type >= 51) && (gameMode != 9)) {
            return -1;
        }
        // Four slots per group of seven levels, two levels per slot: currentLevel 10 gives 4 + 3/2 = 5,
        // and 49 gives 28, which is folded back to 16.
        int gift = currentLevel / 7 * 4 + (currentLevel - currentLevel / 7 * 7) / 2;
        if (gift >= 28) {
            gift -= 12;
        }
        System.out.println(new StringBuffer().append("myGift: ").append(gift).toString());

        if ((type > 51) && clearedFlags[gift]) {
            return -1;
        }
        if ((type == 51) && unlocked[currentLevel]) {
            return -1;
        }

        int t = 0;
        boolean flag = false;
        if (claimed) {
            flag = true;
        }
        // Type 1 turns into 8 once livesLeft plus the type 1 gifts already falling reach 99.
        if (type == 1) {
            int m = livesLeft;
            for (int j = 0; j < enemyTotal; j++) {
                if (enemies[j].params[0] == 1) {
                    m++;
                }
            }
            if (m >= 99) {
                type = 8;
            }
        }

        Effect e = null;
        // Only gifts up to type 33 use the pixel offsets, count toward coins and use frame 18;
        // types 51 and up ignore the offsets and use frame 19.
        if (type <= 33) {
            x = x + (ox << 8);
            y = y + (oy << 8);
            t = type;
            e =
                    new Effect((byte) 2, x, y, new int[]{
                            t, flag ? 1 : 0
                    }, (short) 18);
            enemies[enemyTotal++] = e;
            coins++;
        } else if (type >= 51) {
            t = type;
            e =
                    new Effect((byte) 2, x, y, new int[]{
                            t, flag ? 1 : 0
                    }, (short) 19);
            enemies[enemyTotal++] = e;
        }

        return t;
    }

    /**
     * Moves every gift. Those with params[9] at 0 travel upward: they are removed above 27 -
     * params[6] pixels or collected by player 2. The rest fall: they are removed past 262 -
     * params[6] or collected by player 0. A player whose flags has bit 32 set collects nothing.
     */
    private static void updateGifts() {
        for (int i = 0; i < enemyTotal; i++) {
            enemies[i].move();
            if (enemies[i].params[9] == 0) {
                if ((enemies[i].y >> 8) < 27 - enemies[i].params[6]) {
                    enemyTotal--;

                    enemies[i] = enemies[enemyTotal];
                    enemies[enemyTotal] = null;

                    i--;
                } else if ((players[2] != null) && ((players[2].statusFlags & 32) == 0)
                        && (enemies[i].collidesWith(players[2]))) {
                    // i is stepped back as after a removal, so applyEffect has to take slot i out
                    // of the list.
                    applyEffect(i, players[2]);

                    i--;

                }
            } else {
                if ((enemies[i].y >> 8) > 190 - enemies[i].params[6] + 72) {
                    enemyTotal--;

                    enemies[i] = enemies[enemyTotal];
                    enemies[enemyTotal] = null;

                    i--;

                } else if (((players[0].statusFlags & 32) == 0)
                        && (enemies[i].collidesWith(players[0]))
                        && (enemies[i].y < 52224)) {
                    applyEffect(i, players[0]);

                    i--;

                }
            }
        }
    }

  /*
   * Runs the game canvas and keeps all of its shared state in static fields, which every method
   * reads and writes directly. applyEffect consumes a collected item from the enemies array: it
   * queues a text bubble, grants money, applies the item's effect, then removes the item by moving
   * the last entry into its slot. queueBubble, updateQueue and drawBubbles manage up to five
   * on-screen bubbles, plus a five-entry waiting queue held in parallel arrays. spawnBurst,
   * spawnMarker, updateShots and drawShots share a pool of at most four particles in buttonPanels.
   * Stage 1 is a brick screen with a 5x6 grid and a passing bonus object: loadResources and
   * resetGrid prepare it, updateGame steps it through chainCount states, and unloadResources
   * releases it.
   */

    /**
     * Reads the item code from params[0] and picks the message id from it: for example code 9
     * plays id 66 at priority 3, and code 52 on a level above 3 plays id 306. Removal swaps in the
     * last entry, so a loop walking enemies upward must re-check this index after the call.
     */
    private static void applyEffect(int index, Player player) {
        int i2 = enemies[index].params[0];
        if (enemies[index].variant == 2) {
            SoundManager.playSound(-2, 1);
        }

        // Codes of 51 and above use the ids based on 242 and do not receive the flat 300 bonus
        // below.
        if (i2 >= 51) {
            if (levelIndex > 3) {
                if (i2 == 51) {
                    queueBubbleText(242 + i2, levelTable[levelIndex][3], 1, true, player);
                } else {
                    queueBubbleText(242 + i2 + 12, levelTable[levelIndex][3], 1, true, player);
                }
            } else {
                queueBubbleText(242 + i2, levelTable[levelIndex][3], 1, true, player);
            }
        } else {
            switch (i2) {
                case 7:
                case 9:
                case 11:
                case 13:
                case 15:
                case 20:
                    queueBubbleText(58 + i2 - 1, levelTable[levelIndex][3], 3, true, player);
                    break;
                case 8:
                    // The reward text uses the same formula as the payout in case 8, for example
                    // gameMode 2 with bestHeight 3 gives 2000. A failure while formatting or
                    // queuing is swallowed, so the effect is still applied.
                    try {
                        int reward = 0;
                        if (gameMode == 9 || gameMode == 10 || gameMode == 7) {
                            reward = 500 * (currentLevel + 1);
                        } else if (gameMode == 2) {
                            reward = 500 * (bestHeight + 1);
                        } else {
                            reward = 500 * (bestLevel + 1);
                        }

                        queueBubble(padWithMarker(formatScore(reward)), levelTable[levelIndex][3], 5, true, player);
                    } catch (Exception e) {
                    }
                    break;
                default:
                    queueBubbleText(58 + i2 - 1, levelTable[levelIndex][3], 5, true, player);
                    break;
            }

            // Every code below 51 pays 300 on top of its own effect.
            addMoney(300L);
        }

        // coins drops by one for every consumed item, whatever its code.
        coins--;

        switch (i2) {
            case 1:
                // Ammo is capped at 99, and bit 2 of flags is raised only when the count actually
                // grows.
                if (livesLeft < 99) {
                    livesLeft++;
                    cameraX |= 2;
                }
                break;

            case 2:
                // Every bullet's speed changes by 256 per pickup, and pendingSpeedSteps keeps the
                // net number of these changes.
                for (int i = 0; i < bulletCount; i++) {
                    bullets[i].speed += 256;
                    bullets[i].applySpeed();
                }

                pendingSpeedSteps++;
                break;

            case 3:
                for (int i = 0; i < bulletCount; i++) {
                    bullets[i].speed -= 256;
                    bullets[i].applySpeed();
                }

                pendingSpeedSteps--;
                break;

            case 4:
                player.levelUp();
                SoundManager.playSound(-2, 1);
                break;

            case 5:
                SoundManager.playSound(-2, 1);
                player.levelDown();
                break;

            case 6:
                for (int i = 0; i < bulletCount; i++) {
                    if (bullets[i].held) {
                        bullets[i].release();
                    }
                }

                splitBalls(splitCopies, false, 1);
                break;

            case 7:
                // Creates a fresh second player, replacing any existing one in players[1].
                players[1] = new Player(true);
                break;

            case 8:
                if (gameMode == 9 || gameMode == 10 || gameMode == 7) {
                    addMoney(500 * (currentLevel + 1));
                } else if (gameMode == 2) {
                    addMoney(500 * (bestHeight + 1));
                } else {
                    addMoney(500 * (bestLevel + 1));
                }
                break;

            case 9:
                queuePower(9);
                break;

            case 10:
                // At or above fireMode (or in gameMode 8), aiMode climbs one step up to 4. Below
                // it, aiMode jumps straight to fireMode, and the blink restarts only when it was 0
                // or less. For example, aiMode 0 with fireMode 2 gives blinkCounter 14 and aiMode
                // 2.
                if (aiMode >= fireMode || gameMode == 8) {
                    if (aiMode < 4) {
                        aiMode++;
                    }
                } else {
                    if (aiMode <= 0) {
                        blinkCounter = 14;
                        gaugeAnim = 0;
                    }

                    aiMode = fireMode;
                }
                break;

            case 11:
                queuePower(11);
                break;

            case 12:
                player.cooldown = 10000L;
                player.addFlag(64);
                break;

            case 13:
                queuePower(13);
                break;

            case 15:
                queuePower(15);
                break;

            case 16:
                for (int i = 0; i < bulletCount; i++) {
                    if (bullets[i].typeFlags == 0) {
                        bullets[i].addFlag(128);
                    }
                }
                break;

            case 17:
                // Acts only when at least one bullet exists and the first one is below y 1280. It
                // then releases attached bullets and spawns one particle batch sized by
                // bulletCount.
                if (bulletCount > 0 && bullets[0].y > 1280) {
                    for (int i = 0; i < bulletCount; i++) {
                        if (bullets[i].held) {
                            bullets[i].release();
                        }
                    }

                    splitBalls(2, true, bulletCount);
                }
                break;

            case 18:
                for (int i = 0; i < bulletCount; i++) {
                    if (bullets[i].typeFlags == 0) {
                        bullets[i].addFlag(256);
                    }
                }
                break;

            case 20:
                queuePower(20);
                break;

            case 22:
                for (int i = 0; i < bulletCount; i++) {
                    bullets[i].addFlag(1);
                }
                break;

            case 23:
                for (int i = 0; i < bulletCount; i++) {
                    bullets[i].addFlag(2);
                }
                break;

            case 24:
                for (int i = 0; i < bulletCount; i++) {
                    bullets[i].addFlag(4);
                }
                break;

            case 27:
                // Collecting this again while the timer is running cancels it instead of
                // restarting it.
                if (player.reverseTimer > 0L) {
                    player.reverseTimer = 0L;
                } else {
                    player.reverseTimer = 10000L;
                }
                break;

            case 28:
                for (int i = 0; i < bulletCount; i++) {
                    bullets[i].addFlag(64);
                }
                break;

            case 29:
                player.stunTimer = 10000L;
                break;

            case 30:
                player.trailTimer = 1000L;
                break;

            case 31:
                player.magnetTimer = 10000L;
                break;

            case 32:
                // Each pickup adds 10000 to timeLimit, so repeated pickups stack.
                timeLimit += 10000L;
                break;

            case 51:
                bossMode = true;
                addMoney(1500L);
                break;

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
            case 83:
                SoundManager.playSound(-2, 1);
                // Codes 52 to 83 map to beatCounter 1 to 32, for example code 60 gives 9.
                beatCounter = enemies[index].params[0] - 51;
                addMoney(1500L);
                break;
        }

        // Moves the last item into the freed slot, so the list stays packed but its order changes.
        enemyTotal--;
        enemies[index] = enemies[enemyTotal];
        enemies[enemyTotal] = null;
        actionsDone++;
    }

    private static void drawEffects(Graphics g) {
        // Item drawing is clipped to the play area, then the clip is widened back to the full
        // 208x204 canvas.
        g.setClip(22, 27, 162, 161);
        for (int i = 0; i < enemyTotal; i++) {
            enemies[i].drawItem(g);
        }
        g.setClip(0, 0, 208, 204);
    }

    /**
     * Decodes the resource as UTF-8 text and passes it on. Any failure while loading or decoding
     * drops the message silently.
     */
    private static void queueBubbleText(int id, int i, int j, boolean flag, Player player) {
        try {
            String s = new String(loadResource(id), "UTF-8");
            queueBubble(s, i, j, flag, player);
        } catch (Exception exception) {
        }
    }

    /**
     * The text is s, i ends up in the bubble's params[1], j is the priority checked against
     * bubblePriority, and player decides whether the bubble appears above or below.
     */
    public static void queueBubble(String s, int i, int j, boolean flag, Player player) {
        // While bubbles are showing, text equal to a visible one is rejected, and so is a priority
        // value above bubblePriority. For example, with bubblePriority 3 a request with j 5 is
        // dropped, while j 1 is accepted and sets bubblePriority to 1.
        if (bubbleCount > 0) {
            for (int k = 0; k < bubbleCount; k++) {
                if (Effect.texts[k].equals(s)) {
                    return;
                }
            }

            if (j > bubblePriority) {
                return;
            }

            // Bubbles whose params[5] is 0 are dropped by swapping in the last one. The index
            // steps back so the moved bubble is checked too, and its params[0] is rewritten to its
            // new slot.
            for (int l = 0; l < bubbleCount; l++) {
                if (bubbles[l].params[5] == 0) {
                    bubbleCount--;
                    bubbles[l] = bubbles[bubbleCount];
                    bubbles[l].params[0] = l;
                    Effect.texts[l] = Effect.texts[bubbleCount];
                    bubbles[bubbleCount] = null;
                    Effect.texts[bubbleCount] = null;
                    l--;
                }
            }

            bubblePriority = j;
            // Setting ticksSinceBubble to 10 lets the accepted request show at once instead of
            // waiting in the queue.
            ticksSinceBubble = 10;
        }

        if (bubbleCount < 5) {
            for (int i1 = 0; i1 < bubbleCount; i1++) {
                // This second duplicate check compares by reference, so it only matches the same
                // String object.
                if (Effect.texts[i1] == s) {
                    return;
                }
            }

            // For the first player the bubble goes 20224 above player.y and gets direction 1;
            // otherwise it goes 18176 below with direction -1. A bubble shown at once is placed at
            // x 26624.
            if (ticksSinceBubble >= 10) {
                Effect.texts[bubbleCount] = s;
                int j1 = player.posY + 18176;
                int k1 = -1;
                if (player == players[0]) {
                    j1 = player.posY - 2048 - 18176;
                    k1 = 1;
                }
                Effect bubble = new Effect((byte) 3, 26624, j1, new int[] { bubbleCount, i, 0, k1 }, (short) -1);
                bubbles[bubbleCount] = bubble;
                bubbleCount++;
                ticksSinceBubble = 0;
            } else if (pendingBubbles < 5) {
                bubbleTexts[pendingBubbles] = s;
                labelX[pendingBubbles] = i;
                labelY[pendingBubbles] = 0;
                labelW[pendingBubbles] = player.posX;

                if (player == players[0]) {
                    labelH[pendingBubbles] = player.posY - 2048 - 18176;
                    labelColor[pendingBubbles] = 1;
                } else {
                    labelH[pendingBubbles] = player.posY + 18176;
                    labelColor[pendingBubbles] = -1;
                }

                pendingBubbles++;
            }
        } else {
            // With five bubbles showing, bubblePriority goes to 7, so the next request of any
            // priority up to 7 may clear finished bubbles.
            bubblePriority = 7;
        }
    }

    /**
     * Called once per tick: it promotes at most one waiting request, then updates every bubble and
     * removes those whose life has reached 0.
     */
    private static void updateQueue() {
        ticksSinceBubble++;
        // Waiting requests are shown first in, first out, at least ten ticks apart, and only while
        // fewer than five bubbles are showing.
        if (ticksSinceBubble >= 10 && pendingBubbles > 0 && bubbleCount < 5) {
            Effect.texts[bubbleCount] = bubbleTexts[0];
            Effect bubble = new Effect((byte) 3, labelW[0], labelH[0], new int[] { bubbleCount, labelX[0], labelY[0], labelColor[0] }, (short) -1);
            bubbles[bubbleCount] = bubble;
            bubbleCount++;
            ticksSinceBubble = 0;
            pendingBubbles--;
            for (int i = 0; i < pendingBubbles; i++) {
                bubbleTexts[i] = bubbleTexts[i + 1];
                labelX[i] = labelX[i + 1];
                labelY[i] = labelY[i + 1];
                labelW[i] = labelW[i + 1];
                labelH[i] = labelH[i + 1];
                labelColor[i] = labelColor[i + 1];
            }

            // Only the text and the two scalar slots are cleared; the position slots are
            // overwritten when the slot is reused.
            bubbleTexts[pendingBubbles] = null;
            labelX[pendingBubbles] = 0;
            labelY[pendingBubbles] = 0;
        }
        for (int j = 0; j < bubbleCount; j++) {
            bubbles[j].updateBubble();
            if (bubbles[j].lifetime == 0) {
                bubbleCount--;
                // Swap removal again keeps params[0] equal to the slot, and stepping back
                // re-checks the moved bubble.
                bubbles[j] = bubbles[bubbleCount];
                bubbles[j].params[0] = j;
                Effect.texts[j] = Effect.texts[bubbleCount];
                bubbles[bubbleCount] = null;
                Effect.texts[bubbleCount] = null;
                j--;
            }
        }
    }

    private static void drawBubbles(Graphics g) {
        for (int i = 0; i < bubbleCount; i++) {
            bubbles[i].drawBubble(g);
        }
    }

    /**
     * Spawns k1 particles from (i, j). k selects a base angle and origin shift, l goes into
     * params[2], and the animation is i1, plus a random offset below j1 when j1 is positive. Any
     * other k keeps angle 0 and the plain origin.
     */
    public static void spawnBurst(int i, int j, int k, int l, int i1, int j1, int k1) {
        int l1 = i;
        int i2 = j;
        int j2 = 0;
        switch (k) {
            case 3:
                j2 = 3072;
                i2 += 2560;
                break;

            case 4:
                j2 = 2560;
                l1 -= 1280;
                i2 += 2560;
                break;

            case 5:
                j2 = 3584;
                l1 += 1280;
                i2 += 2560;
                break;

            case 6:
                j2 = 2048;
                l1 -= 2560;
                break;

            case 7:
                j2 = 0;
                l1 += 2560;
                break;
        }
        for (int k2 = 0; k2 < k1; k2++) {
            // The four-particle cap ends the whole burst early, so the rest of the particles are
            // skipped.
            if (buttonCount >= 4) {
                return;
            }
            // The sign test and the value come from separate draws. Shifting left by 8 gives a
            // speed of 256 or 512, and odd-numbered particles get 256 more, so k2 1 with a draw of
            // 0 yields 512.
            int l2 = 1 + (randomBelow(2) < 0 ? -randomBelow(2) : randomBelow(2));
            l2 <<= 8;
            if ((k2 & 1) != 0) {
                l2 += 256;
            }
            // The angle is the base angle plus a random spread from -512 to 511. Sine and cosine
            // of it, scaled by the speed and shifted right by 12, give the x and y velocity, with
            // y negated.
            int i3 = addAngles(j2, randomBelow(1024) - 512);
            int i5 = l2 * sine(i3) >> 12;
            int i6 = -(l2 * cosine(i3) >> 12);
            Effect p = new Effect((byte) 6, l1, i2, new int[] { i5, i6, l, 2 }, (short) 65);
            if (j1 <= 0) {
                p.setAnimation((byte) i1);
            } else {
                p.setAnimation((byte) (i1 + randomBelow(j1)));
            }
            buttonPanels[buttonCount] = p;
            buttonCount++;
        }
    }

    /**
     * Places one motionless particle offset by 896 on each axis, only while currentLevel is not
     * negative. When l is -2, the value stored in params[2] comes from the current level's table
     * entry 8.
     */
    private static void spawnMarker(int i, int j, int k, int l) {
        int i1 = i + 896;
        int j1 = j + 896;
        for (int k1 = 0; k1 < 1; k1++) {
            if (buttonCount >= 4) {
                return;
            }
            if (currentLevel >= 0) {
                if (l == -2) {
                    k = levelTable[levelIndex][8];
                }
                Effect p = new Effect((byte) 6, i1, j1, new int[] { 0, 0, k, 2 }, (short) 65);
                buttonPanels[buttonCount] = p;
                buttonCount++;
                p.setAnimation((byte) 0);
            }
        }
    }

    /**
     * Steps each particle and removes those whose life is 0 by swapping in the last one. The index
     * steps back so the moved particle is also updated this tick.
     */
    private static void updateShots() {
        for (int i = 0; i < buttonCount; i++) {
            if (buttonPanels[i] != null) {
                buttonPanels[i].updateParticle();
                if (buttonPanels[i].lifetime == 0) {
                    buttonCount--;
                    buttonPanels[i] = buttonPanels[buttonCount];
                    buttonPanels[buttonCount] = null;
                    i--;
                }
            }
        }
    }

    private static void drawShots(Graphics g) {
        for (int i = 0; i < buttonCount; i++) {
            if (buttonPanels[i] != null) {
                buttonPanels[i].drawParticle(g);
            }
        }
    }

    /**
     * Always clears achievement slots 54 to 58 first; only screen 1 has resources to load.
     */
    private static void enterScreen(int i) {
        for (int j = 54; j < 59; j++) {
            achievements[j] = false;
        }

        switch (i) {
            case 1:
                loadResources();
                break;
            default:
                break;
        }
    }

    private static void updateScreen() {
        switch (stage) {
            case 1:
                updateGame();
                break;
            default:
                break;
        }
    }

    private static void drawScreen2(Graphics g) {
        // Draws nothing unless busy is set. Otherwise it posts message 54 plus stage before
        // drawing the screen.
        if (!busy) {
            return;
        }

        addMessage(0, 0, 0, 0, 54 + stage, null);
        switch (stage) {
            case 1:
                drawBonusGame(g);
                break;
            default:
                break;
        }
    }

    private static void resetAssets() {
        unloadResources();
    }

    /**
     * Sets the low three bits of extraFlags every tick, then stops while the first player carries
     * flag 0x20, the flag updateGrid sets on a collision. The hud animation is re-rolled every 5
     * to 10 seconds of clock.
     */
    private static void updateGame() {
        extraFlags |= 7;
        if ((players[0].statusFlags & 0x20) != 0) {
            return;
        }
        hud.update();
        bonusObject.update();
        if (clock > nextSpawn) {
            nextSpawn = clock + (5000 + randomBelow(5000));
            hud.setAnimation((byte) (0 + randomBelow(3)));
        }
        Actor target = bullets[0];
        switch (chainCount) {
            default:
                break;

            case 0:
                // Nothing advances while the first bullet slot is empty.
                if (target == null) {
                    return;
                }
                if (isGridEmpty()) {
                    chainCount = 2;
                    return;
                }
                if (gameOver2) {
                    chainCount = 1;
                    // Play starts here, and the first bonus event is held off for 10000 of clock.
                    fadeOutTimer = clock + 10000L;
                    return;
                }
                break;

            case 1:
                if (target == null) {
                    return;
                }
                updateEvent();
                updateGrid();
                break;

            case 2:
                unloadResources();
                resultState = 0;
                setGameState(17);
                break;
        }
    }

    /**
     * While an event is running, a finished animation 7 ends it and drops a random itemPrices gift
     * at the object's position. hasSavedFlags starts that animation; otherwise the object moves.
     * Starting at -4352 with speed 512, it passes 57600 after 122 ticks.
     */
    private static void updateEvent() {
        if (eventActive) {
            if (bonusObject.animation == 7) {
                if (bonusObject.isDone()) {
                    eventActive = false;
                    bonusObject.queueAnimation((byte) (5 + randomBelow(2)));
                    int j = randomBelow(itemPrices.length);
                    dropGift(itemPrices[j], eventX, 10752, true);
                }
            } else if (hasSavedFlags) {
                bonusObject.setAnimation((byte) 7);
            } else {
                eventX += eventSpeed;
                if ((eventSpeed < 0 && eventX < -4352) || (eventSpeed > 0 && 57600 < eventX)) {
                    eventActive = false;
                }
            }
            // hasSavedFlags is consumed on every active tick, so it must be set again to trigger
            // the hit.
            hasSavedFlags = false;
        } else if (clock > fadeOutTimer) {
            // The next event may start up to 10000 of clock after this one starts, coming from
            // either edge at random.
            fadeOutTimer = clock + randomBelow(10000);
            eventActive = true;
            if ((randomBelow(2) & 1) == 0) {
                eventX = -4352;
                eventSpeed = 512;
            } else {
                eventX = 57600;
                eventSpeed = -512;
            }
            bonusObject.queueAnimation((byte) (5 + randomBelow(2)));
        }
    }

    /**
     * Steps all bricks once. The speed uses the previous tick's count: 256, then 384 below 20
     * bricks and 512 below 10. The direction follows blinkOn2.
     */
    private static void updateGrid() {
        int j = 1;
        int k = 256;
        if (remaining < 10)
            k = 512;
        else if (remaining < 20)
            k = 384;
        int l;
        if (blinkOn2)
            l = scaleToPixels(k);
        else
            l = -scaleToPixels(k);
        // i1 becomes the flat index row * 6 + column for the key arrays of 30.
        int i1 = -1;
        remaining = 0;
        for (int j1 = 0; j1 < 5; j1++) {
            for (int k1 = 0; k1 < 6; k1++) {
                i1++;
                if (grid[j1][k1] == null) {
                    continue;
                }
                grid[j1][k1].move(l, moved);
                // A live brick touching the first player is removed, sets player flag 32, resets
                // the game and returns chainCount to 0. That brick is not counted in remaining.
                if (grid[j1][k1].params[1] >= 0 && grid[j1][k1].collidesWith(players[0])) {
                    grid[j1][k1] = null;
                    players[0].addFlag(32);
                    resetGame(); loseLife();
                    chainCount = 0;
                    gameOver2 = false;
                } else {
                    remaining++;
                    // A release hits the brick once and marks ceilingHit. A release on the next
                    // tick only clears the mark, and a tick with no release clears it as well.
                    if (releasedKeys[i1]) {
                        releasedKeys[i1] = false;
                        if (!ceilingHit[i1]) {
                            SoundManager.playSound(-2, 1);
                            ceilingHit[i1] = true;
                            grid[j1][k1].hit();
                        } else {
                            ceilingHit[i1] = false;
                        }
                    } else {
                        ceilingHit[i1] = false;
                    }
                    // A brick whose params[1] has gone negative is removed, with a one-in-two
                    // chance of dropping a random itemIds gift. Bricks past y 52224 are dropped
                    // with no gift.
                    if (grid[j1][k1].params[1] < 0) {
                        if (randomBelow(2) == 1) {
                            int l1 = randomBelow(itemIds.length);
                            dropGift(itemIds[l1], grid[j1][k1].x, grid[j1][k1].y, true);
                        }
                        grid[j1][k1] = null;
                    } else if (grid[j1][k1].y > 52224) {
                        grid[j1][k1] = null;
                    }
                    j = 0;
                }
            }
        }

        // j is still 1 only when no brick survived the collision check this tick, and that ends
        // the screen.
        if (j != 0) {
            chainCount = 2;
        } else {
            // moved is cleared, then edges are checked brick by brick; the scan stops at the first
            // check that sets moved, and that value is passed to move on the next tick.
            moved = false;
            for (int i2 = 0; i2 < 5; i2++) {
                for (int j2 = 0; j2 < 6; j2++) {
                    if (grid[i2][j2] != null) {
                        grid[i2][j2].checkEdge();
                        if (moved)
                            break;
                    }
                }

                if (moved)
                    return;
            }

        }
    }

    private static boolean isGridEmpty() {
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 6; j++) {
                if (grid[i][j] != null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Tests a box against the bonus object first, a 4352 square centred on eventX at y 8576,
     * starting its animation 7 once. It then tests the bricks in row order and hits only the first
     * overlap, so one call affects at most one target.
     */
    public static boolean hitTest(int x, int y, int w, int h) {
        if (eventActive && rectsOverlap(x, y, w, h, eventX - 2176, 8576, 4352, 4352)) {
            if (bonusObject.animation != 7) {
                bonusObject.setAnimation((byte) 7);
            }
            return true;
        }
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 6; j++) {
                if (grid[i][j] != null && rectsOverlap(x, y, w, h, grid[i][j].x, grid[i][j].y, arrowGap, dragDirection)) {
                    grid[i][j].hit();
                    return true;
                }
            }
        }
        return false;
    }

    private static void drawBonusGame(Graphics g) {
        g.setClip(22, 27, 162, 163);
        if (eventActive) {
            // The position is applied at draw time, because updateEvent only changes eventX.
            bonusObject.setPosition(eventX, 10752);
            bonusObject.draw(g);
        }
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 6; j++) {
                if (grid[i][j] != null) {
                    grid[i][j].drawBrick(g);
                }
            }
        }
        if (bullets[0] != null) {
            // forceDraw is raised only for this one draw of the first bullet and lowered again
            // straight after.
            bullets[0].forceDraw = true;
            bullets[0].draw(g);
            bullets[0].forceDraw = false;
        }
    }

    /**
     * Loads the bonus game's second sheet (sprite 110, entry 9 of the open "/sb" pack) and closes
     * the pack.
     */
    private static void loadBackground() {
        loadSprite(110, 9);
        unloadPack();
    }

    private static void loadResources() {
        // Sprite 109 being absent marks the screen as unloaded, so a repeat entry reuses the
        // loaded assets and only resets the grid.
        if (sprites[109] == null) {
            loadPack("/sb", true);
            loadSprite(109, 8);
            loadBackground();
            hud = new Effect((byte) 1, 0, 0, new int[] { 0, 0, 1 }, (short) 109);
            grid = new Effect[5][6];
            bonusObject = new Effect((byte) 1, 0, 0, new int[] { 0, 0, 1 }, (short) 109);
            pressedKeys = new boolean[30];
            releasedKeys = new boolean[30];
            ceilingHit = new boolean[30];
        }
        resetGrid();
    }

    private static void resetGrid() {
        chainCount = 0;
        blinkOn2 = true;
        moved = false;
        // Rows start at y 13312 and step by 3072; columns start at x 11008 and step by 5376. Row
        // 2, column 3 therefore sits at (27136, 19456). Each row's tier comes from itemTiers,
        // which needs at least five entries.
        for (int i = 13312, j = 0; j < 5; i += 3072, j++) {
            for (int k = 0; k < 6; k++) {
                grid[j][k] = new Effect((byte) 13, 11008 + k * 5376, i, new int[] { itemTiers[j] }, (short) 109);
            }

        }

        for (int l = 0; l < 30; l++) {
            ceilingHit[l] = false;
        }

        eventActive = false;
        nextSpawn = clock + (5000 + randomBelow(5000));
        hud.setAnimation((byte) (0 + randomBelow(3)));
        // All 30 bricks start alive, so the next speed choice uses the slowest rate.
        remaining = 30;
    }

    /**
     * Drops the references the brick screen created and clearing sprite 109 makes the next
     * loadResources rebuild them. The grid array stays allocated.
     */
    private static void unloadResources() {
        sprites[109] = null;
        sprites[110] = null;
        hud = null;
        pressedKeys = null;
        releasedKeys = null;
        ceilingHit = null;
        bonusObject = null;
        System.gc();
    }

    /**
     * Runs the four passes in this fixed order with the same coordinates.
     */
    public static void blastAt(int i, int j) {
        damageTilesAround(i, j);
        sweepGroups(i, j);
        repelActors(i, j);
        triggerEffects(i, j);
    }


  /*
   * Holds a game's state in static fields and runs area damage, a scrolling stream of unit groups
   * built from map rows, a player-and-bullet phase, lookups into byte resource chunks, and
   * screen-state changes. loadMap reads the map bytes. initGroups and createGroup then pick random
   * rows from those bytes to build groups, which updateGroups moves, clears and replaces, and
   * releaseMapData drops that state again. Text and byte resources come from chunks indexed by
   * loadChunk, either from a supplied offset table or by scanning for terminators. setGameState
   * resets per-screen counters and then applies the setup for the chosen state.
   */

  /**
   * Every field and method is static, so all the methods below share one copy of this state and need
   * no instance.
   */

   // Damages the units in a 5x5 cell area around (x, y) on every layer, less with distance.
   private static void damageTilesAround(int x, int y) {
      // bgTiles is always scanned, plus one pass per decorLayers entry; with decorLayers null only
      // bgTiles is checked.
      int layerCount = 1;
      if(decorLayers != null) {
         layerCount = decorLayers.length + 1;
      }

      short[][] layer = bgTiles;

      for(int layerIndex = 0; layerIndex < layerCount; layerIndex++) {
         int px = x;
         int py = y;
         // Decor layers are shifted, so the point is moved into that layer's frame before it is
         // turned into a cell index.
         if(layerIndex > 0) {
            layer = decorLayers[layerIndex - 1];
            px -= actorData[layerIndex - 1][13];
            py -= actorData[layerIndex - 1][14];
         }

         // Integer division truncates toward zero, so a shifted coordinate of -100 still falls in
         // cell 0.
         int cellX = px / 1792;
         int cellY = py / 1792;

         for(int cx = cellX - 2; cx <= cellX + 2; ++cx) {
            if(cx >= 0 && cx < layer.length) {
               for(int cy = cellY - 2; cy <= cellY + 2; ++cy) {
                  // Negative cells are skipped (loadMap fills bgTiles with -1), and
                  // layer[0].length is used as the height of every column.
                  if(cy >= 0 && cy < layer[0].length && layer[cx][cy] >= 0) {
                     // Damage falls by 5 per cell of distance on each axis: 40 at the centre, 35
                     // beside it, 30 on a diagonal and 20 at a corner of the 5x5 area.
                     hitUnit(layer[cx][cy], null,
                        40 - (cx - cellX < 0?-(cx - cellX):cx - cellX) * 5 - (cy - cellY < 0?-(cy - cellY):cy - cellY) * 5, 2);
                  }
               }
            }
         }

         // Called once per layer, always at the unshifted x and y.
         spawnMarker(x, y, levelTable[levelIndex][8], -1);
      }

   }

   /**
    * Applies sweepUnit to every unit in every group; negative member slots and null units are
    * passed over.
    */
   private static void sweepGroups(int x, int y) {
      int hitCount = 0;
      if(unitGroups != null) {
         for(int i = 0; i < unitGroups.length; i++) {
            Effect group;
            if((group = unitGroups[i]) != null && group.members != null) {
               for(int j = 0; j < group.members.length; j++) {
                  int unitIndex;
                  if((unitIndex = group.members[j]) >= 0 && units[unitIndex] != null) {
                     sweepUnit(unitIndex, x, y);
                  }
               }
            }
         }
      }

   }

   // Shrinks the test rectangle step by step; each step that still overlaps the unit adds damage.
   private static void sweepUnit(int index, int x, int y) {
      Unit unit = units[index];
      int hits = 0;
      // The first test square is 8960 wide and centred on (x, y); each later step moves its edges
      // 1792 inward.
      int left = x - 4480;
      int top = y - 4480;
      int width = 8960;
      int height = 8960;

      // The unit's box is its position plus offset, and its size in cells times 1792. A hit at all
      // three squares (8960, 5376, 1792 wide) gives hits 30 and damage 40. The loop stops at the
      // first square that misses, so a unit touching only the outer square takes 20.
      for(int step = 0; step <= 2 && rectsOverlap(left, top, width, height, unit.tileX + unit.offsetX, unit.tileY + unit.offsetY, unit.widthTiles * 1792, unit.heightTiles * 1792); ++step) {
         hits += 10;
         left += 1792;
         top += 1792;
         width -= 3584;
         height -= 3584;
      }

      // A unit that misses even the outer square takes no damage.
      if(hits > 0) {
         hitUnit(index, null, 10 + hits, 2);
      }

   }

   /**
    * The blast centre is offset from the given point by (5632, 6912). Squared distances are
    * shifted right by 8 on both sides of each compare, which keeps the ring tests consistent while
    * making the products smaller.
    */
   private static void repelActors(int x, int y) {
      int cx = x + 5632;
      int cy = y + 6912;

      for(int i = 0; i < actorCount; ++i) {
         Actor actor;
         int unitIndex = (actor = actors[i]).unitIndex;
         int radius = actor.radius;
         int dx = actor.x - cx;
         int dy = actor.y - cy;
         int dist;
         if((dist = (dx * dx >> 8) + (dy * dy >> 8)) <= (radius + 5376) * (radius + 5376) >> 8) {
            // Three rings: the outer one adds 5 damage and passes a third of this value to
            // knockBack, the middle adds 6 and two thirds, and the inner adds 7 and the full
            // value.
            int angle = scaleToPixels(896);
            if(dist > (radius + 3584) * (radius + 3584) >> 8) {
               angle /= 3;
               units[unitIndex].tickCounter += 5;
            } else if(dist > (radius + 1792) * (radius + 1792) >> 8) {
               angle = (angle << 1) / 3;
               units[unitIndex].tickCounter += 6;
            } else {
               units[unitIndex].tickCounter += 7;
            }

            // An inner hit (7) removes the entry at once, while an outer hit (5) on a fresh unit
            // only knocks it back and a second hit removes it. Stepping i back makes slot i be
            // looked at again after removeItem.
            if(units[unitIndex].tickCounter > 6) {
               removeItem(i);
               --i;
            } else {
               actor.knockBack(cx, cy, angle);
            }
         }
      }

   }

   private static void triggerEffects(int x, int y) {
      int left = x - 4480;
      int top = y - 4480;

      for(int i = 0; i < effectCount; ++i) {
         Effect effect;
         // Only type-2 effects count, tested against the same 8960 square that sweepUnit uses, and
         // the unit marked is the one whose index is in params[0].
         if((effect = effects[i]).type == 2 && effect.intersects(left, top, 8960, 8960)) {
            units[effect.params[0]].flipped = true;
         }
      }

   }

   /**
    * On any exception tileMap is set to null, so a failed load shows in that field and the rest of
    * the state is left part-built.
    */
   private static void loadMap() {
      try {
         mapLayers = (short[][][])null;
         fgLayers = (short[][][])null;
         loadStage = 0;
         bgLayerCount = 0;
         frameDelays = new int[]{4, 4, 4, 1, 2, 3, 5, 6, 6, 6, 9, 9, 11, 12, 13, 15, 16, 22, 24, 27, 28, 29, 30, 31, 11, 12, 15, 15, 10, 10};
         mapData = loadResource2(82);
         // Masking with 255 reads the header bytes unsigned, so a stored 200 stays 200 and does
         // not become -56.
         mapWidth2 = mapData[0] & 255;
         mapHeight = mapData[1] & 255;
         mapWidth = mapWidth2;
         // The row count is fixed at 20 whatever height the header gives, and mapHeight is used
         // only for picking rows in createGroup.
         mapRows = 20;
         tileMap = new short[mapWidth2][mapRows];
         bgTiles = new short[mapWidth2][mapRows];

         for(int x = 0; x < bgTiles.length; ++x) {
            for(int y = 0; y < bgTiles[0].length; ++y) {
               bgTiles[x][y] = -1;
            }
         }

         // Skips the 4 header bytes plus one byte per cell, so a 10 by 6 map starts its chunks at
         // offset 64.
         scanChunks(mapData, 4 + mapWidth2 * mapHeight);
         return;
      } catch (Exception e) {
         tileMap = (short[][])null;
         return;
      }
   }

   private static void initGroups() {
      candidateIds = new short[mapWidth2][1];
      candidateTargets = new short[mapWidth2][1];
      spriteIds = new int[mapWidth2];
      unitGroups = new Effect[23];
      groupCount = 0;
      beatCounter = 0;
      // Groups are built from the top offset down, and y is reduced before each call. With
      // frameIndices[0] equal to 3 the offsets are 3584, 1792 and 0. This needs loadMap to have
      // run and frameIndices to be set.
      int y = frameIndices[0] * 1792;

      for(int i = 0; i < frameIndices[0]; ++i) {
         createGroup(y -= 1792);
      }

   }

   private static void updateGroups() {
      // Nothing moves until the first bullet exists.
      if(bullets[0] == null) {
         return;
      }

      if(groupCount == 0) {
         createGroup(0);
      } else {
         for(int i = 0; i < groupCount; ++i) {
            // A cleared group raises bestLevel and sets flag 128, and in mode 2 it also records a
            // new best in achievementTimes[5]. Later groups shift down one slot and setGroupId
            // renumbers their units, so a unit's groupId always matches its slot. i is stepped
            // back to check the group that moved into slot i.
            if(unitGroups[i].isCleared()) {
               ++bestLevel;
               flags |= 128;
               if(gameMode == 2 && bestLevel > achievementTimes[5]) {
                  achievementTimes[5] = bestLevel;
               }

               unitGroups[i] = null;

               for(int j = i; j < groupCount - 1; ++j) {
                  unitGroups[j] = unitGroups[j + 1];
                  setGroupId(unitGroups[j], j);
               }

               --i;
               --groupCount;
               unitGroups[groupCount] = null;
            }
         }

         // A group is added only once the newest group's first live member has passed y 1792; a
         // newest group with no live member adds none.
         if(groupCount > 0) {
            int[] members = unitGroups[groupCount - 1].members;

            // The first live member of the newest group tells how far it has moved.
            for(int i = 0; i < members.length; ++i) {
               if(members[i] >= 0) {
                  if(units[members[i]].tileY > 1792) {
                     createGroup(0);
                  }
                  break;
               }
            }
         }
      }

      int speed = 0;
      if(gameOver2) {
         int base;
         int rate;
         // rate grows with bestLevel and is capped at frameIndices[3], and frameIndices[4] must be
         // nonzero. With values 100, 20, 200 and 5 and bestLevel 10 this gives 100 + 200/5 = 140,
         // and a clampedFrameDelta of 50 gives a speed of 50*140/1000 = 7.
         if((rate = (base = frameIndices[1]) + frameIndices[2] * bestLevel / frameIndices[4]) > frameIndices[3]) {
            rate = frameIndices[3];
         }

         speed = (int)(clampedFrameDelta * rate / 1000L);
      }

      // Every group gets the same speed, which is 0 whenever gameOver2 is false.
      for(int i = 0; i < groupCount; ++i) {
         unitGroups[i].params[3] = speed;
      }

   }

   private static void setGroupId(Effect group, int id) {
      int[] members = group.members;

      for(int i = 0; i < members.length; i++) {
         if(members[i] >= 0) {
            units[members[i]].carrierIndex = id;
         }
      }
   }

   private static void createGroup(int offset) {
      // Once the array is full, new groups are dropped quietly.
      if(groupCount >= unitGroups.length) {
         return;
      }

      int row = randomBelow(mapHeight);

      for(int i = 0; i < mapWidth2; ++i) {
         candidateTargets[i][0] = -1;
         candidateIds[i][0] = readTileAt(mapData, 4, i, row, mapWidth2);
      }

      // Each call passes a different negative tag: group 0 passes -1 and group 1 passes -2.
      placeTileUnits(candidateIds, candidateTargets, -(groupCount + 1));
      spriteCount = 0;
      short last = -1;

      for(int i = 0; i < mapWidth; ++i) {
         short id;
         // Only neighbouring repeats are merged, so targets 5,5,7,5 yield 5,7,5. Each cell is
         // reset to -1 so the next call starts clean.
         if((id = candidateTargets[i][0]) >= 0 && id != last) {
            last = id;
            spriteIds[spriteCount++] = id;
         }

         candidateTargets[i][0] = -1;
      }

      // A row that places nothing adds no group.
      if(spriteCount > 0) {
         spawnGroup(offset);
      }
   }

   private static void spawnGroup(int offset) {
      unitGroups[groupCount] = new Effect((byte)12, 0, 0, new int[]{3, 0, 0, 0, 8, 0, 0, spriteCount, 0, 0, 0, 0}, (short)0);
      // groupCount is raised only at the end, so getSpawnOffset reads the group that was newest
      // before this one.
      int y = offset + getSpawnOffset();

      for(int i = 0; i < spriteCount; ++i) {
         unitGroups[groupCount].members[i] = spriteIds[i];
         Unit unit;
         (unit = units[spriteIds[i]]).carrierIndex = groupCount;
         unit.platformIndex = 0;
         // Unit positions are scaled up by 1792 here, and y also gets the offset, so a unit must
         // pass through this only once.
         unit.tileX *= 1792;
         unit.tileY = unit.tileY * 1792 + y;
         unit.flipped = false;
         // Units whose attributes[0] is 20 get a value picked at random from frameDelays.
         if(unit.attributes[0] == 20) {
            unit.pendingHits[0] = frameDelays[randomBelow(frameDelays.length)];
         }
      }

      ++groupCount;
   }

   private static int getSpawnOffset() {
      int result = 0;
      if(groupCount > 0) {
         int[] members = unitGroups[groupCount - 1].members;

         for(int i = 0; i < members.length; i++) {
            if(members[i] >= 0) {
               // Java's % keeps the sign of y, so y 5000 gives 136 and y -300 gives -44. With no
               // live member the result is 0.
               return units[members[i]].tileY % 256;
            }
         }
      }
      return result;
   }

   public static void endStage() {
      // Runs only while bit 32 of players[0].statusFlags is clear; it then resets, costs a life,
      // queues state 3 and stops the group scrolling.
      if((players[0].statusFlags & 32) == 0) {
         players[0].addFlag(32);
         resetGame();
         loseLife();
         nextState = 3;
         gameOver2 = false;
      }

   }

   private static void releaseMapData() {
      // After this, initGroups and createGroup need loadMap to run again, because they read the
      // arrays cleared here.
      mapData = null;
      frameDelays = null;
      unitGroups = null;
      groupCount = 0;
      candidateIds = null;
      candidateTargets = null;
      spriteIds = null;
      frameIndices = null;
   }

   private static void updateGameplay() {
      if(players[2] != null) {
         // Bit 32 on players[2] launches a new bullet at a fixed point, with two speeds taken from
         // computeBallSpeed. It also counts the launch in bonus2 and recentres players 0 and 2
         // at x 26624.
         if((players[2].statusFlags & 32) != 0) {
            bullets[bulletCount] = new Actor(26624, 43904, computeBallSpeed() / 3, computeBallSpeed(), (byte)0);
            bullets[bulletCount].held = true;
            bullets[bulletCount].owner = players[0];
            ++maxCatches;
            ++bulletCount;
            players[2].statusFlags = 1;
            players[2].posX = 26624;
            players[0].posX = 26624;
         }

         for(int i = 2; i < 4; ++i) {
            if(players[i] != null) {
               players[i].update();
            }
         }

         if(gameOver2) {
            // players[2] steers toward bullets[0], aiming rankBonuses[level] to one side (the
            // other side when mirrored). It steps by itemWidths[level] only when the gap is over
            // 512, so it settles near the target. Its half-width is then kept inside 5632 to
            // 47104.
            if(cooldown2 <= 0 && bulletCount > 0) {
               if(players[2].statusFlags != 32) {
                  int targetX = players[2].posX + rankBonuses[level];
                  if(flashToggle) {
                     targetX = players[2].posX - rankBonuses[level];
                  }

                  if(targetX - bullets[0].x > 512) {
                     players[2].posX += -itemWidths[level];
                     players[2].velocity = -1;
                  } else if(targetX - bullets[0].x < -512) {
                     players[2].posX += itemWidths[level];
                     players[2].velocity = 1;
                  }

                  if(players[2].posX - (players[2].width >> 1) < 5632) {
                     players[2].posX = 5632 + (players[2].width >> 1);
                     players[2].velocity = 0;
                  } else if(players[2].posX + (players[2].width >> 1) > 47104) {
                     players[2].posX = 47104 - (players[2].width >> 1);
                     players[2].velocity = 0;
                  }
               }

               if(players[3] != null) {
                  players[3].posX = players[2].posX;
                  players[3].velocity = players[2].velocity;
               }
            } else {
               // While cooldown2 is positive, players 2 and 3 do not follow the bullet.
               --cooldown2;
            }
         }

         if(bulletCount > 0) {
            for(int i = 0; i < bulletCount; ++i) {
               if(bullets[i].delay <= 0) {
                  for(int j = 2; j < 4; ++j) {
                     // The second argument scales the offset by speed over width: an offset of
                     // 1000 at speed 3 against width 6000 gives 1000*2*3/6000 = 1. Bullets with a
                     // positive delay never test.
                     if(players[j] != null && bullets[i].contacts[j] && bullets[i].bounceOff(players[j], (bullets[i].x - players[j].posX) * 2 * bullets[i].speed / players[j].width, false)) {
                        players[j].bounced = true;
                        players[j].lift = 3;
                        players[j].liftBase = -1;
                     }
                  }
               }
            }
         }
      }

      if(bulletCount > 0) {
         for(int i = 0; i < bulletCount; ++i) {
            // A bullet whose lowest edge rises above 6912 is removed; the last live bullet fills
            // its slot, and i is stepped back so that bullet is checked too.
            if(bullets[i].y + bullets[i].radius < 6912) {
               --bulletCount;
               if(bulletCount > 0) {
                  bullets[i] = bullets[bulletCount];
                  --i;
               }

               bullets[bulletCount] = null;
            }
         }

         // Losing the last bullet counts a round in cameraY and puts players[2] into state 32,
         // which launches a new bullet on the next call.
         if(bulletCount == 0) {
            gameOver2 = false;
            ++cameraY;
            flags = 336;
            players[2].addFlag(32);
            return;
         }
      } else {
         gameOver2 = false;
         // With no bullets, players 0 and 1 are recentred if players[2] is waiting in state 32.
         // Otherwise the stage ends once, with state 3 queued only when frameCounter2 has reached
         // 3.
         if((players[2].statusFlags & 32) != 0) {
            for(int i = 0; i < 2; ++i) {
               if(players[i] != null) {
                  players[i].posX = 26624;
               }
            }
         } else if((players[0].statusFlags & 32) == 0) {
            players[0].addFlag(32);
            resetGame();
            flags = 336;
            if(frameCounter2 >= 3) {
               nextState = 3;
            }
         }
      }

      // The third lost round ends play and switches to state 17.
      if(cameraY >= 3) {
         endTimer = 0L;
         resultState = 0;
         setGameState(17);
      }

   }

   private static void drawPanelRow(Graphics g) {
      for(int i = 2; i < 4; ++i) {
         if(players[i] != null) {
            players[i].draw(g, true);
         }
      }

   }

   private static void initPlayer() {
      // players[2] is created only once, but both counters are reset on every call.
      if(players[2] == null) {
         players[2] = new Player(false);
         players[2].posY = 7424;
         players[2].addFlag(1);
      }

      frameCounter2 = 0;
      cameraY = 0;
   }

   private static void loadChunk(int index, byte[] data, byte[] offsets) {
      chunks[index] = data;
      if(offsets != null) {
         int count = offsets[0] & 255 | (offsets[1] & 255) << 8;
         chunkOffsets[index] = new short[count];

         for(int i = 0; i < count; ++i) {
            chunkOffsets[index][i] = (short)((offsets[i * 2 + 2] & 255) + ((offsets[i * 2 + 3] & 255) << 8));
         }
      } else {
         buildChunkIndex(index);
      }

   }

   // Bytes 1 and 2 escape the following byte; each 0 ends an entry.
   private static void buildChunkIndex(int index) {
      // Two passes, count then fill, give an exactly sized array. An escaped 0 is not a
      // terminator: in bytes 65,0,1,0,66,0 the offsets are 2 and 6. Trailing bytes with no final 0
      // get no entry.
      int length = chunks[index].length;
      int count = 0;

      for(int i = 0; i < length; ++i) {
         byte b1;
         if((b1 = chunks[index][i]) != 1 && b1 != 2) {
            if(b1 == 0) {
               ++count;
            }
         } else {
            ++i;
         }
      }

      chunkOffsets[index] = new short[count];
      int n = 0;

      for(int i = 0; i < length; ++i) {
         byte b1;
         if((b1 = chunks[index][i]) != 1 && b1 != 2) {
            if(b1 == 0) {
               chunkOffsets[index][n++] = (short)(i + 1);
            }
         } else {
            ++i;
         }
      }

   }

   /**
    * A null input counts as empty, so two nulls give a zero-length array, not null.
    */
   private static byte[] concatBytes(byte[] first, byte[] second) {
      int firstLength = 0;
      int secondLength = 0;
      if(first != null) {
         firstLength = first.length;
      }

      if(second != null) {
         secondLength = second.length;
      }

      byte[] result = new byte[firstLength + secondLength];
      if(first != null) {
         System.arraycopy(first, 0, result, 0, firstLength);
      }

      if(second != null) {
         System.arraycopy(second, 0, result, firstLength, secondLength);
      }

      return result;
   }

   private static byte[] appendString(byte[] data, String text) {
      try {
         // Any failure, including a null text, returns null rather than throwing.
         return concatBytes(data, text.getBytes("UTF-8"));
      } catch (Exception e) {
         return null;
      }
   }

   public static byte[] loadResource(int index) {
      if(chunks[0] != null && index >= 0 && index < chunkOffsets[0].length) {
         // Entry k runs from the end of entry k-1 (or from 0) up to just before its terminator.
         // With offsets 6 and 12, entry 0 is bytes 0 to 4 and entry 1 is bytes 6 to 10. Escape
         // bytes are returned as they are.
         int start = index == 0?0:chunkOffsets[0][index - 1] & '\uffff';
         int size;
         if((size = (chunkOffsets[0][index] & '\uffff') - start - 1) == 0) {
            return null;
         } else {
            byte[] piece = new byte[size];
            System.arraycopy(chunks[0], start, piece, 0, size);
            return piece;
         }
      } else {
         // A missing chunk or an index out of range yields a single space byte (32) instead of
         // null.
         byte[] space;
         (space = new byte[1])[0] = 32;
         return space;
      }
   }

   private static String formatLabel(int index) {
      try {
         // An empty entry makes loadResource return null, so the String constructor throws and
         // "???" is returned.
         return new String(loadResource(index), "UTF-8");
      } catch (Exception e) {
         return "???";
      }
   }

   private static void setGameState(int state) {
      // Setting the current state again keeps all its counters as they are.
      if(state == screenState) {
         return;
      }

      int previousState = screenState;
      screenState = state;
      autoFire = false;
      backgroundMoving = false;
      frameStart2 = 0L;
      dirtyFlags = -1;
      frameCounter = 0;
      elapsedMs2 = 0L;
      // The first change after gameOver goes false seeds both counters with 5000 and sets gameOver
      // again; the cases below can overwrite these values. Since nothing follows the switch,
      // return and break have the same effect.
      if(!gameOver) {
         frameCounter = 5000;
         elapsedMs2 = 5000L;
         gameOver = true;
      }

      switch(state) {
      case 1:
      case 13:
         SoundManager.stopAll();
         resumeSound = -1;
         resetStateStack();
         elapsedMs2 = 5000L;
         frameCounter = 1;
         gameOver = false;
         autoSaveTimer = 3;
         bannerId = 3;
         cursorTarget = -1;
         flags |= 62;
         return;
      case 2:
         // The track is started only if it is not already playing, so entering this state again
         // does not restart it.
         if(!SoundManager.isPlaying(12)) {
            SoundManager.stopAll();
            SoundManager.playSound(12, 1);
         }
         break;
      case 3:
         // flags is replaced here, not ORed, and the last two entries of activeMenu set
         // autoSaveTimer and bannerId.
         flags = 7168;
         if(activeMenu != null) {
            autoSaveTimer = activeMenu[activeMenu.length - 2];
            bannerId = activeMenu[activeMenu.length - 1];
         }

         if(activeMenu == mainMenu && previousState == 26) {
            autoFire = true;
            return;
         }
         break;
      case 5:
         SoundManager.stopAll();
         resumeSound = -1;
         return;
      case 6:
         elapsedMs2 = 5000L;
         resumeSound = -1;
         SoundManager.stopAll();
         return;
      case 14:
         System.out.println("GAMESTATE.INGAME:");
         if(!SoundManager.isPlaying(animDir)) {
            SoundManager.stopAll();
            SoundManager.playSound(animDir, -1);
         }

         lastMillis = System.currentTimeMillis();
         autoSaveTimer = 3;
         bannerId = 52;
         flags |= 16;
         return;
      case 15:
         creditsScroll = 0;
         // + binds tighter than <<, so an icon 16 wide gives (208+16)<<8 = 57344 and a speed of
         // (16<<8)/10 = 409.
         creditsStart = 208 + errorIcon.getWidth() << 8;
         creditsSpeed = (errorIcon.getWidth() << 8) / 10;
         creditsAngle = -12288;
         creditsMaxScroll = 1280;

         try {
            byte[] bytes = creditsText.getBytes("UTF-8");
            sprites[2].setLineSpacing(2);
            // If encoding throws, the exception is ignored and Sprite.lineBreaks keeps whatever it held
            // before.
            Sprite.lineBreaks = sprites[2].wrapText(bytes, 119);
         } catch (Exception e) {
            ;
         }

         creditsPage = 0;
         // Pages hold 10 lines each, rounded up, taking lines[0] as the line count: 25 lines give
         // 3 pages and 20 give 2.
         creditsPageCount = Sprite.lineBreaks[0] / 10 + 1;
         if(Sprite.lineBreaks[0] % 10 == 0) {
            creditsPageCount--;
         }

         bannerId = 56;
         return;
      case 16:
         scrollPosition = -76800;
         gameOver = true;
         autoSaveTimer = 3;
         bannerId = 50;
         return;
      case 17:
         if(gameMode == 9) {
            // In mode 9 the background index takes the value of livesLeft.
            bgColorIndex = livesLeft;
         }

         autoSaveTimer = 3;
         bannerId = 3;
         countdownStep = 0;
         countdownDelay = -1;
         countdownLeftX = -196;
         countdownRightX = 404;
         countdownValue = 2;
         endTimer = 0L;
         keyMask = 0;
         if(SoundManager.preload) {
            SoundManager.playSound(21, 1);
            return;
         }
         break;
      case 19:
         int counter = 0;
         autoSaveTimer = 3;
         bannerId = 50;
         return;
      case 20:
      case 21:
         elapsedMs2 = 5000L;
         frameCounter = 1;
         autoSaveTimer = 3;
         bannerId = 50;
         ammo = 0;
         // ammo adds 9 unless paused2, then 28 in mode 9 (in boss mode only if unlocked[currentLevel]),
         // else 14. So mode 9 outside boss mode and not paused gives 37, and another mode while
         // paused gives 14.
         if(!paused2) {
            ammo += 9;
         }

         if(gameMode == 9) {
            if(bossMode) {
               if(unlocked[currentLevel]) {
                  ammo += 28;
               }
            } else {
               ammo += 28;
            }
         } else {
            ammo += 14;
         }

         endTimer = System.currentTimeMillis();
         return;
      case 24:
         fadeLevel2 = 0;
         return;
      case 25:
         autoSaveTimer = 3;
         bannerId = 50;
         return;
      case 26:
         resetStateStack();
         // Makes sure animFrames[0] is at least nonzero before the menu shows.
         if(animFrames[0] == 0) {
            animFrames[0] = 1;
         }

         // autoFire is set when the main menu is reached from state 3 or 4, which pairs with case
         // 3 setting it when coming back from state 26.
         if((previousState == 3 || previousState == 4) && activeMenu == mainMenu) {
            autoFire = true;
         }

         SoundManager.stopAll();
         SoundManager.playSound(13, -1);
         resumeSound = -1;
         return;
      case 27:
         flags |= 62;
         fadeLevel2 = 0;
         return;
      case 28:
         resumeSound = -1;
         System.out.println(" GAMESTATE.SHOP:..");
         SoundManager.stopAll();
         SoundManager.playSound(14, -1);
         return;
      case 29:
         return;
      default:
         break;
      }
   }

  /*
   * Runs several game screens as per-frame update and paint pairs that share static state: the
   * end-of-level countdown and result, the tally after a level, and the staged startup load. It also
   * holds helpers that move actors along waypoint paths, merge two grid units into one, and pick a
   * target unit within range. Update methods read key bitmasks and timers set elsewhere, advance
   * counters, and change screens through setState, while paint methods draw from the same fields.
   * finishLevel turns a level result into changes to worldProgress, unlocked and levelDone, then
   * saves.
   */

	/**
	 * Per-frame logic for the level-end screen: a two-stage countdown, then about four seconds of
	 * effects, then the player moving until posY passes 78848, then the result is dispatched.
	 */
	private void updateLevelEnd() {
		powerTimeLeft = 0L;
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
		if (keyMask != 0 && elapsedMs2 > 866L) {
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
			keyMask = 0;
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
				spawnMarker(effectX, effectY, levelTable[levelIndex][9], -1);
			}
			if (endTimer % 10L == 0L) {
				spawnMarker(26624 + random.nextInt() % 20736, 24320 + random.nextInt() % 20864, levelTable[levelIndex][8], -2);
			}
			if (System.currentTimeMillis() - endTimer < 1000L && players != null && players[0] != null && elapsedMs2 > 3000L) {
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
					updateStats();
					// State 21 follows special mode or the last level of a world (position 6),
					// except level 55, which goes to 20.
					if (!busy && (currentLevel == 55 || currentLevel % 7 != 6)) {
						setGameState(20);
					} else {
						setGameState(21);
					}
					if (!paused2) {
						// The clear bonus grows with the world: world 2 gives 2000 * 3 = 6000.
						addMoney(2000 * (levelIndex + 1));
					}
					saveGame();
					break;
				case 3:
				case 4:
					updateStats();
					finishLevel();
					break;
				default:
					break;
			}
			endTimer = System.currentTimeMillis();
		}
		updatePopups();
		updateShots();
	}

	/**
	 * Draws the map, units, player and effects under separate clips, then the HUD and result
	 * panel. The text is drawn only after stateTime 866, the same point at which updateLevelEnd
	 * starts accepting keys.
	 */
	private static void paintLevelEnd(Graphics graphics) {
		applyClip(graphics);
		graphics.setClip(0, 0, 208, 204);
		paintGame(graphics);
		drawSprites(graphics, false);
		graphics.setClip(22, 27, 162, 163);
		players[0].draw(graphics, false);
		paintPopups(graphics);
		drawShots(graphics);
		graphics.setClip(0, 27, 208, 163);
		Sprite.textOffset = 0;
		Sprite.textOffset = 0;
		graphics.setClip(0, 0, 208, 204);
		drawHud(graphics);
		if (busy) {
			drawPanels(graphics, 1, 0, 114, 102, false, false);
		} else {
			drawPanels(graphics, 1, 0, 82, 102, false, false);
		}
		if (elapsedMs2 < 866L) {
			return;
		}
		// A failure while building or drawing the text is swallowed, so the soft keys are still
		// painted.
		try {
			sprites[3].drawString(new String(loadResource(291), "UTF-8"), 104, 87, 3);
			if (busy) {
				sprites[2].drawString(new String(loadResource(344), "UTF-8"), 104, 117, 3);
			} else {
				String levelText = "";
				try {
					int unused = 0;
					// In gameMode 9 the shown number is the position within the world, so
					// levelIndex 15 shows 2; other modes show displayLevel.
					if (gameMode == 9) {
						levelText = new StringBuffer().append(new String(loadResource(99), "UTF-8")).append(" ").append(currentLevel % 7 + 1)
								.append(" ").append(new String(loadResource(668), "UTF-8")).toString();
					} else {
						levelText = new StringBuffer().append(new String(loadResource(99), "UTF-8")).append(" ").append(bestHeight).append(" ")
								.append(new String(loadResource(668), "UTF-8")).toString();
					}
				} catch (Exception ignored) {}
				sprites[2].drawString(levelText, 104, 117, 3);
			}
		} catch (Exception ignored) {}
		drawBottomBar(graphics, autoSaveTimer, bannerId);
	}

	/**
	 * Applies a finished level's outcome to progress and unlock flags, picks the next state, and
	 * always saves at the end.
	 */
	private static void finishLevel() {
		bestDistance = cash;
		if (busy) {
			achievementTimes[16] += 1L;
		}
		if (specialFound) {
			unlocked[currentLevel] = true;
			levelDone[currentLevel % 7] = true;
			specialFound = false;
		}
		if (beatCounter > 0) {
			// itemFound is 1-based, with 0 meaning none, so item 3 sets clearedFlags[2].
			clearedFlags[beatCounter - 1] = true;
			beatCounter = 0;
		}
		if (resultState == 3) {
			setGameState(1);
			gameOver = true;
		} else if (currentLevel < 56) {
			// World progress only moves forward: clearing levelIndex 9 (world 1, position 2)
			// raises a value of 3 or less to 4.
			if (animFrames[currentLevel / 7] <= currentLevel % 7 + 1 && gameMode == 9) {
				animFrames[currentLevel / 7] = (short) (currentLevel % 7 + 2);
			}
			// last level of a world
			if (currentLevel % 7 == 6 && currentLevel != 55) {
				if (stage < 7) {
					selected = currentLevel + 1;
					saveGame();
				}
				// unlockedWorld records the world only the first time it is finished, while its
				// progress is still below 10; a replay gives -1 and unlocks nothing.
				if (animFrames[currentLevel / 7] < 10) {
					lastSound = currentLevel / 7;
				} else {
					lastSound = -1;
				}
				animFrames[currentLevel / 7] = 10;
				switch (lastSound) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
						// Opens the next world at its first level and moves currentWorld along
						// with it.
						animFrames[lastSound + 1] = 1;
						levelIndex++;
						break;
					case 7:
						paused = true;
						break;
					default:
						break;
				}
				if (lastSound >= 4) {
					lastSound = -1;
				}
				if (gameMode == 9) {
					setGameState(1);
					actionType = 1;
					if (paused) {
						actionType = 2;
					}
				}
			} else {
				// Outside modes 9 and 10, play restarts at levelIndex 1 rather than moving on.
				// State 13 is entered with transitionTimer at 10.
				if (gameMode != 9 && gameMode != 10) {
					currentLevel = 1;
				} else {
					currentLevel++;
				}
				setGameState(13);
				cursorTarget = 10;
				if (currentLevel == 55) {
					animFrames[currentLevel / 7] = 10;
				}
			}
		} else if (currentLevel == 56) {
			paused = true;
			if (gameMode == 9) {
				setGameState(1);
				actionType = 1;
				if (paused) {
					actionType = 2;
				}
			}
		} else {
			setGameState(1);
			actionType = 1;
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
		if ((keyMask & 0x80810) != 0 || bulletCount == 0 && blockCount == 0 && enemyTotal == 0) {
			if (bulletCount != 0) {
				addMoney(bulletCount * 1000);
			}
			for (int index = 0; index < enemyTotal; index++) {
				if (enemies[index].params[0] == 51) {
					specialFound = true;
					addMoney(1500L);
				} else if (enemies[index].params[0] > 51) {
					beatCounter = enemies[index].params[0] - 51;
					addMoney(1500L);
				} else {
					addMoney(300L);
				}
			}
			resultState = 0;
			setGameState(17);
		}
		for (int index = bulletCount - 1; index >= 0; index--) {
			// Bullets are removed from the end on frames where stepCounter % 3 is 0, and enemies
			// on frames where it is 2, so the two alternate. Shrinking bulletCount keeps later
			// loops on the remaining slots.
			if (bullets[index] != null && frameCounter % 3 == 0 && frameCounter > 1) {
				bullets[index] = null;
				bulletCount--;
				addMoney(1000L);
				break;
			}
		}
		int index = enemyTotal - 1;
		while (index >= 0) {
			if (enemies[index] == null || enemies[index].params[8] != 0 || frameCounter % 3 != 2) {
				index--;
				continue;
			}
			if (enemies[index].params[0] == 51) {
				specialFound = true;
				addMoney(1500L);
			} else if (enemies[index].params[0] > 51) {
				beatCounter = enemies[index].params[0] - 51;
			} else {
				addMoney(300L);
			}
			coins--;
			defeatedCount++;
			enemyTotal--;
			enemies[index] = null;
			break;
		}
		for (int slot = 0; slot < bulletCount; slot++) {
			if (bullets[slot].held) {
				bullets[slot].release();
			}
		}
		// Turning is blocked while player flag 0x20 is set. Keys in 0x404 turn both players one
		// way and keys in 0x1008 the other.
		if ((players[0].statusFlags & 0x20) == 0) {
			if ((keysHeld & 0x404) != 0) {
				for (int slot = 0; slot < 2; slot++) {
					if (players[slot] != null) {
						players[slot].steer(false);
					}
				}
			} else if ((keysHeld & 0x1008) != 0) {
				for (int slot = 0; slot < 2; slot++) {
					if (players[slot] != null) {
						players[slot].steer(true);
					}
				}
			}
		}
		for (int slot = 0; slot < 2; slot++) {
			if (players[slot] != null) {
				players[slot].update();
			}
		}
		if (frameCounter <= 20) {
			for (int slot = 0; slot < bulletCount; slot++) {
				// The scale is applied every frame, so the slowdown compounds: at step 10 speed is
				// halved, and it is forced to 0 at step 20.
				bullets[slot].speed = bullets[slot].speed * (20 - frameCounter) / 20;
				if (frameCounter >= 20) {
					bullets[slot].speed = 0;
				}
				bullets[slot].move();
			}
		}
		updateDebris();
		updatePopups();
		updateShots();
		updateQueue();
		updateEffects();
		updateBalls();
		updateItems();
	}

	private void paintTally(Graphics graphics) {
		drawGame(graphics);
	}

	/**
	 * Startup work is spread over stepCounter values 1 and 4 to 7, so the loading screen can be
	 * drawn between the heavy steps. After step 7 the screen stays up for at least 3000 ms.
	 */
	private void updateLoading() {
		switch (frameCounter) {
			case 1:
				{
					sprites = new Sprite[114];
					// The "/d1" pack stays open from step 1 until unloadPack in step 6, so
					// loadSprite and loadData in steps 4 to 6 read from it.
					loadPack("/d1", true);
					loadSprite(1, 1);
					clearFlag();
					SoundManager.allocate(26);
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
				Sprite.charMap = loadResource2(15);
				loadSprite(6, 6);
				break;
			case 6:
				loadSprite(7, 7);
				loadTables();
				unloadPack();
				loadLevel2(9);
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
					initMessages();
					inventory = new byte[18];
					resetRecords();
					loadGame();
					saveGame();
					loadPack("/s", true);
					loadChunk(0, loadResource2(0), loadResource2(1));
					unloadPack();
					loadStartTime = System.currentTimeMillis();
					loadState = 5;
					break;
				}
			default:
				break;
		}
		long currentTimeMillis;
		if (loadState == 5 && (currentTimeMillis = System.currentTimeMillis()) - loadStartTime > 3000L) {
			setGameState(3);
			applyOffsets(keyCodesB, 2);
			SoundManager.musicEnabled = false;
			SoundManager.soundEnabled = false;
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
		sprites[1].drawFrame(graphics, 8, 104, 102, 0);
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
			int slope = deltaY / (deltaX >> 8), from = actorData[index][13];
			if (deltaX < 0) {
				int[] mover = actorData[index];
				mover[13] = (int) (mover[13] - (actorData[index][2] * clampedFrameDelta << 8) / 1000L);
			} else {
				int[] mover = actorData[index];
				mover[13] = (int) (mover[13] + (actorData[index][2] * clampedFrameDelta << 8) / 1000L);
			}
			actorData[index][14] += slope * (actorData[index][13] - from) >> 8;
			return;
		}
		int slope = deltaX / (deltaY >> 8), from = actorData[index][14];
		if (deltaY < 0) {
			int[] mover = actorData[index];
			mover[14] = (int) (mover[14] - (actorData[index][2] * clampedFrameDelta << 8) / 1000L);
		} else {
			int[] mover = actorData[index];
			mover[14] = (int) (mover[14] + (actorData[index][2] * clampedFrameDelta << 8) / 1000L);
		}
		actorData[index][13] += slope * (actorData[index][14] - from) >> 8;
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
		if (units[first].tileX >= units[second].tileX && units[first].tileY >= units[second].tileY) {
			low = second;
			high = first;
		} else {
			low = first;
			high = second;
		}
		int x = units[low].tileX;
		int y = units[low].tileY;
		int width = units[high].tileX - units[low].tileX + units[high].widthTiles;
		int height = units[high].tileY - units[low].tileY + units[high].heightTiles;
		int type = units[low].type;
		int shape = -1;
		// The shape depends on which sides grow. Joining (2,3) and (3,3), each 1 by 1, gives a 2
		// by 1 box, which uses variant 3.
		if (width > 1 && height > 1) {
			shape = findTileType(type / 2, 1);
		} else if (width > 1) {
			shape = findTileType(type / 2, 3);
		} else if (height > 1) {
			shape = findTileType(type / 2, 2);
		}
		int data = 0;
		// A positive data[0] is carried over, taking the origin unit's value first.
		if (units[low].pendingHits[0] > 0) {
			data = units[low].pendingHits[0];
		} else if (units[high].pendingHits[0] > 0) {
			data = units[high].pendingHits[0];
		}
		units[low] = null;
		units[high] = null;
		units[low] = new Unit(x, y, width, height, shape);
		units[low].tileMarker = low;
		units[low].pendingHits[0] = data;
		if (gameMode == 9 || gameMode == 10) {
			units[low].spawnsItem = true;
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
			int left = units[bgTiles[column][row]].tileX * 7 >> 8;
			int right = (units[bgTiles[column][row]].tileX + units[bgTiles[column][row]].widthTiles) * 7 >> 8;
			int side = 1;
			if (posX - left < right - posX) {
				side = 0;
			}
			slot = findNeighborUnit(bgTiles[column][row], from, to, side);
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
				if (bgTiles[col][row] >= 0 && units[bgTiles[col][row]].tileX >= from
						&& units[bgTiles[col][row]].tileX + units[bgTiles[col][row]].widthTiles - 1 < to) {
					if (col > column) {
						slot = findNeighborUnit(bgTiles[col][row], from, to, 0);
					} else if (col < column) {
						slot = findNeighborUnit(bgTiles[col][row], from, to, 1);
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

  /*
   * Runs the main play screen of a paddle-and-ball game, with all state kept in static fields that
   * every method reads and writes. updateGame2 is the per-frame step. It waits out loading, handles
   * keys and the countdown clock, moves paddles and balls, updates bricks, items, effects and
   * debris, then calls checkBallLost and checkLevelCleared, whose results drive the next frame.
   * drawGame paints the same state in layers inside a clip rectangle, and applyClip picks that
   * rectangle from the dirtyFlags bits. When a life is lost, bit 0x20 of players[0].flags is set and
   * deathTicks counts the frames until the ball respawns or the game ends.
   */

    // Looks for an adjacent unit of the same shape and size that may be joined with the given one.
    private static int findNeighborUnit(int unitIndex, int minX, int maxX, int direction) {
        // Returns -1 both for a negative index and when no neighbour fits, so callers cannot tell
        // those two cases apart.
        int result = 0;
        if (unitIndex < 0) {
            return -1;
        }
        // A unit whose first kind is 6, 7, 8, 9 or 11 is never joined; the same five kinds are
        // also refused for every candidate neighbour.
        if (units[unitIndex].attributes[0] != 7 && units[unitIndex].attributes[0] != 6 && units[unitIndex].attributes[0] != 8 && units[unitIndex].attributes[0] != 9
                && units[unitIndex].attributes[0] != 11) {
            // Only shapes 0, 2, 4 and 6 are considered, and a neighbour must also have exactly the
            // same shape.
            if (units[unitIndex].type == 0 || units[unitIndex].type == 2 || units[unitIndex].type == 4 || units[unitIndex].type == 6) {
                int x = units[unitIndex].tileX;
                int y = units[unitIndex].tileY;
                int w = units[unitIndex].widthTiles;
                int h = units[unitIndex].heightTiles;
                int spareX = 0;
                int spareY = 0;
                int spareW = 0;
                // Left side, checked first only for direction 0: the cell just left of the unit
                // must start a unit on the same row with the same height whose left edge is not
                // before minX; e.g. a unit at x=4, y=1 looks at unitGrid[3][1].
                if (direction == 0 && x > 0 && bgTiles[x - 1][y] >= 0) {
                    short neighbor = bgTiles[x - 1][y];
                    if (y == units[neighbor].tileY && h == units[neighbor].heightTiles && units[unitIndex].type == units[neighbor].type && minX <= units[neighbor].tileX
                            && units[neighbor].attributes[0] != 7 && units[neighbor].attributes[0] != 6 && units[neighbor].attributes[0] != 8
                            && units[neighbor].attributes[0] != 9 && units[neighbor].attributes[0] != 11) {
                        return neighbor;
                    }
                }
                // Right side, checked for every direction except 2: the cell at x + w must start a
                // unit on the same row and height that ends at or before maxX; e.g. x=4, w=2 looks
                // at [6][y], and a neighbour with gridX 6 and width 3 fits only when maxX >= 9.
                if (direction != 2 && x + w < bgTiles.length && bgTiles[x + w][y] >= 0) {
                    short neighbor = bgTiles[x + w][y];
                    if (y == units[neighbor].tileY && h == units[neighbor].heightTiles && units[unitIndex].type == units[neighbor].type
                            && maxX >= units[neighbor].tileX + units[neighbor].widthTiles && units[neighbor].attributes[0] != 7 && units[neighbor].attributes[0] != 6
                            && units[neighbor].attributes[0] != 8 && units[neighbor].attributes[0] != 9 && units[neighbor].attributes[0] != 11) {
                        return neighbor;
                    }
                }
                // Direction 1 checks the left side only after the right one, so it prefers the
                // right, while direction 0 prefers the left; any other direction never looks left.
                if (direction == 1 && x > 0 && bgTiles[x - 1][y] >= 0) {
                    short neighbor = bgTiles[x - 1][y];
                    if (y == units[neighbor].tileY && h == units[neighbor].heightTiles && units[unitIndex].type == units[neighbor].type && minX <= units[neighbor].tileX
                            && units[neighbor].attributes[0] != 7 && units[neighbor].attributes[0] != 6 && units[neighbor].attributes[0] != 8
                            && units[neighbor].attributes[0] != 9 && units[neighbor].attributes[0] != 11) {
                        return neighbor;
                    }
                }
                // Only the unit directly above is tried, never the one below: it must start in the
                // same column, have the same width, and lie wholly within minX..maxX.
                if (y > 0 && bgTiles[x][y - 1] >= 0) {
                    short neighbor = bgTiles[x][y - 1];
                    if (x == units[neighbor].tileX && w == units[neighbor].widthTiles && units[unitIndex].type == units[neighbor].type && minX <= units[neighbor].tileX
                            && maxX >= units[neighbor].tileX + units[neighbor].widthTiles && units[neighbor].attributes[0] != 7 && units[neighbor].attributes[0] != 6
                            && units[neighbor].attributes[0] != 8 && units[neighbor].attributes[0] != 9 && units[neighbor].attributes[0] != 11) {
                        return neighbor;
                    }
                }
            }
            return -1;
        }
        return -1;
    }

    private void updateGame2() {
        // While loading is under way, each frame only advances the load step and nothing else
        // runs.
        if (activeLayer >= 0) {
            updateLoad(activeLayer);
            return;
        }
        if (inputDelay >= 0) {
            inputDelay--;
        }
        if (boostLevel > 0) {
            boostLevel--;
        }
        // Key 0x100000 completes the level at once, except in mode 8.
        if ((keyMask & 0x100000) != 0 && gameMode != 8) {
            consumePower();
        }
        if (blinkOn3 && (keyMask & 0x10000) != 0) {
            if (aiMode < 10) {
                aiMode = 10;
            } else {
                aiMode = 0;
            }
        }
        // Once flag 0x2000 is set, burstCount has reached burstLimit and eventCount is 0, the
        // power is consumed on this frame.
        if ((players[0].statusFlags & 0x2000) != 0 && burstCount >= burstLimit && eventCount == 0) {
            consumePower();
        }
        // && binds tighter than ||. Without key 0x80000 and with inputDelay not 0, tryContinue is
        // skipped and play runs. Otherwise tryContinue runs, and if it opens the continue menu
        // this frame does nothing else. With inputDelay 2, for example, it is tried only on the
        // frame it reaches 0.
        if ((keyMask & 0x80000) == 0 && inputDelay != 0 || !tryContinue()) {
            // A true result from updateOverlay uses up the whole frame, so no game state moves
            // while it is active.
            if (dismissMessage()) {
                return;
            }
            if (blinkOn3) {
                if ((keyMask & 0x40000) != 0) {
                    setGameState(17);
                }
                // Chained with else-if, so at most one debug action runs per frame; with 99 lives
                // the 0x200 test fails and the 0x8000 test is tried instead.
                if ((keyMask & 0x200) != 0 && livesLeft < 99) {
                    livesLeft++;
                } else if ((keyMask & 0x8000) != 0) {
                    addMoney(1000000L);
                } else if ((keyMask & 0x10000) != 0 && gameOver2) {
                    activeUnitCount = 0;
                }
            }
            // In mode 3, running out of time kills a living player and marks the game as over; in
            // every mode the clock is clamped to 0 and a reset is requested.
            if (timeLimit < 0L) {
                if (gameMode == 3 && (players[0].statusFlags & 0x20) == 0) {
                    players[0].addFlag(32);
                    resetGame();
                    nextState = 3;
                }
                paused2 = true;
                timeLimit = 0L;
            }
            if (!gameOver2) {
                // Starting play resets lastTickTime, so the time spent waiting is not taken off
                // the clock on the first playing frame.
                if (!isPaused && (keyMask & 0x810) != 0) {
                    showPrompt = false;
                    gameOver2 = true;
                    lastTickTime = System.currentTimeMillis();
                }
            } else {
                long currentTimeMillis;
                // Example: lastTickTime 1000 and now 1040 give frameDelta 40, which takes 40 ms
                // off timeLimit and adds 40 to both elapsed totals.
                frameDelta = (int) ((currentTimeMillis = System.currentTimeMillis()) - lastTickTime);
                timeLimit -= frameDelta;
                if (timeLimit > 599000L) {
                    timeLimit = 599000L;
                }
                elapsedMs += frameDelta;
                animTime += frameDelta;
                lastTickTime = currentTimeMillis;
            }
            // Stage type 1 never speeds up; the counter still restarts even when players[0] is
            // null and no boost is given.
            if (stage != 1 && ++frameCounter2 > 128) {
                if (players[0] != null) {
                    for (int i = 0; i < bulletCount; i++) {
                        if (!bullets[i].held) {
                            bullets[i].speedBoost += 64;
                        }
                    }
                }
                frameCounter2 = 0;
            }
            if (unitCount > tileOffset) {
                tileOffset = unitCount;
            }
            // Every free ball's speed is reset to the base value on each frame, so any extra pace
            // must come from speedBoost.
            for (int i = 0; i < bulletCount; i++) {
                if (bullets[i] != null && !bullets[i].held) {
                    bullets[i].speed = computeBallSpeed();
                }
            }
            updateHud();
            // Bit 0x20 is the flag set when a life is lost; this branch runs only while the player
            // is alive.
            if ((players[0].statusFlags & 0x20) == 0) {
                // Mode 0 moves players[0] in updateVersus instead; here paddles 0 and 1 always
                // move together, and move(false) wins when both key masks are held.
                if (gameMode != 0) {
                    if ((keysHeld & 0x404) != 0) {
                        for (int i = 0; i < 2; i++) {
                            if (players[i] != null) {
                                players[i].steer(false);
                            }
                        }
                    } else if ((keysHeld & 0x1008) != 0) {
                        for (int i = 0; i < 2; i++) {
                            if (players[i] != null) {
                                players[i].steer(true);
                            }
                        }
                    }
                }
                // catchState is read again after the two calls, so the second pair of calls
                // depends on the state they leave behind.
                if ((players[0].statusFlags & 4) != 0 && comboCount3 == 3 && System.currentTimeMillis() - lastActionTime > 300L) {
                    fireShot(0);
                    fireShotAt(0, 3840);
                    if (comboCount3 >= 2) {
                        fireShotAt(0, 1);
                        fireShotAt(0, 3840);
                    }
                }
                if ((players[0].statusFlags & 0x80) != 0 && laserState == 3 && System.currentTimeMillis() - lastActionTime > 300L) {
                    fireShotAt(1, 0);
                }
                if ((players[0].statusFlags & 0x2000) != 0 && breakState == 3) {
                    fireShotAt(2, 0);
                }
                // One press releases every held ball, and fires only when no ball was held, so a
                // single press never does both.
                if (gameOver2 && (keyMask & 0x810) != 0) {
                    if (frameTime == 0L) {
                        frameTime = System.currentTimeMillis();
                    }
                    int hasHeld = 0;
                    for (int j = 0; j < bulletCount; j++) {
                        if (bullets[j].held) {
                            hasHeld = 1;
                            bullets[j].release();
                        }
                    }
                    if (hasHeld == 0) {
                        players[0].checkEvents();
                    }
                }
                if (gameOver2 && (keysHeld & 0x810) != 0) {
                    players[0].checkSpawns();
                }
                if (gameOver2 && (MilieuIniTouche & 0x810) != 0) {
                    players[0].advanceStage();
                }
            } else {
                // Dead branch: the playfield is marked for redraw, queue 0 and comboTime are
                // cleared, and deathTicks advances once per frame.
                dirtyFlags |= 0x50;
                powerQueue[0] = 0;
                powerTimeLeft = 0L;
                deathTicks++;
                if (deathTicks == 9) {
                    if (nextState == 3) {
                        SoundManager.playSound(24, 1);
                        setGameState(3);
                        bestDistance = cash;
                        applyOffsets(gameOverMenu, 1);
                        bonusScore = 0L;
                        // Bonus only in mode 9, and only if not in challenge mode or no lives
                        // remain: 25000 + 25000 * difficulty, capped at the score; difficulty 2
                        // gives 75000, cut to 60000 when the score is 60000.
                        if ((!busy || livesLeft == 0) && gameMode == 9) {
                            bonusScore = 25000 + 25000 * levelIndex;
                            if (bonusScore > cash) {
                                bonusScore = cash;
                            }
                        }
                        deductMoney(bonusScore);
                    } else {
                        // New ball resting on the paddle
                        bullets[bulletCount] = new Actor(26624, 43008, computeBallSpeed() / 3, computeBallSpeed(), (byte) 0);
                        bullets[bulletCount].held = true;
                        bullets[bulletCount].owner = players[0];
                        bullets[bulletCount].attach();
                        maxCatches++;
                        bulletCount++;
                        // Assigning 1 replaces every flag, which also clears 0x20 and so ends the
                        // dead state.
                        players[0].statusFlags = 1;
                        for (int i = 0; i < 2; i++) {
                            if (players[i] != null) {
                                players[i].posX = 26624;
                            }
                        }
                    }
                    // Runs after both game over and respawn, putting players[0] back at the
                    // centre.
                    players[0].posX = 26624;
                    players[0].level = 3;
                }
            }
            // Held balls are placed on the paddle before the paddles update on this frame.
            for (int i = 0; i < bulletCount; i++) {
                if (bullets[i].held) {
                    bullets[i].followPaddle(i);
                    bullets[i].updateHeld(i);
                }
            }
            for (int i = 0; i < 2; i++) {
                if (players[i] != null) {
                    players[i].update();
                }
            }
            updatePopups();
            updateShots();
            if (gameMode == 8 && players[0] != null && (players[0].statusFlags & 0x20) == 0) {
                int hasHeld = 0;
                for (int j = 0; j < bulletCount; j++) {
                    if (bullets[j].held) {
                        hasHeld = 1;
                    }
                }
                if (powerQueue[0] == 0 && hasHeld == 0) {
                    int choice;
                    // Cases 0 and 2 both queue 20, so it comes up 2 times in 6, and each other
                    // choice 1 time in 6.
                    switch (choice = randomBelow(6)) {
                        case 0:
                            {
                                queuePower(20);
                                break;
                            }
                        case 1:
                            {
                                queuePower(11);
                                break;
                            }
                        case 2:
                            {
                                queuePower(20);
                                break;
                            }
                        case 3:
                            {
                                queuePower(9);
                                break;
                            }
                        case 4:
                            {
                                queuePower(13);
                                break;
                            }
                        case 5:
                            {
                                queuePower(15);
                                break;
                            }
                        default:
                            break;
                    }
                }
            }
            // The pending event is applied only while it has not yet been handled.
            if (powerConsumed && !powerActive) {
                activateNextPower();
            }
            updatePowerTimer();
            if (gameMode == 8) {
                autoSaveTimer = 3;
            }
            // Shots, effects, path movement, enemies, bonus and debris stop while paused or before
            // play starts.
            if (!isPaused && gameOver2) {
                updateEffects();
                updateGifts();
                if (unitGroups != null) {
                    for (int i = 0; i < unitGroups.length; i++) {
                        if (unitGroups[i] != null) {
                            unitGroups[i].update();
                        }
                    }
                }
                if (actorData != null) {
                    for (int i = 0; i < actorData.length; i++) {
                        updateMover(i);
                    }
                }
                updateBalls();
                updateItems();
                updateDebris();
            }
            // Adds the two border effects once, after which needsBorder stays false; the second
            // one's placement follows the first ball's baseY, e.g. 43008 >> 8 = 168 gives y 7 and
            // height 176.
            if (!isPaused && !cancelled && confirmed && bullets[0] != null) {
                confirmed = false;
                addMessage(22, 7, 162, 122, 0, null);
                addMessage(22, 175 - (bullets[0].baseY >> 8), 162, 8 + (bullets[0].baseY >> 8), 1, null);
            }
            // At this point in a death, finished debris is dropped along with the unit it refers
            // to.
            if (deathTicks == 3) {
                for (int i = 0; i < effectCount; i++) {
                    if (effects[i].isDone()) {
                        units[effects[i].params[0]] = null;
                        effects[i] = null;
                        effectCount--;
                        if (i < effectCount) {
                            // Swap-remove: the last entry fills slot i, and i is stepped back so
                            // that moved entry is checked on the next pass.
                            effects[i] = effects[effectCount];
                            effects[effectCount] = null;
                            i--;
                        }
                    }
                }
            }
            // Level 4 drops to 3 after 101 frames; other levels do not decay here.
            if (aiMode == 4) {
                gaugeDecayTicks++;
                if (gaugeDecayTicks > 100) {
                    gaugeDecayTicks = 0;
                    aiMode--;
                }
            }
            // The lost-ball check runs before the brick recount, and the idle-timer tests below
            // use the fresh bricksLeft.
            checkBallLost();
            checkLevelCleared();
            int hasHeld = 0;
            for (int j = 0; j < bulletCount; j++) {
                if (bullets[j].held) {
                    hasHeld = 1;
                }
            }
            if (locked && powerQueue[0] == 0 && powerQueue[1] > 0 && hasHeld == 0) {
                consumePower();
            }
            // Since bricksLeft is recounted every frame, the timer restarts after each spawn,
            // repeating the item every 300 qualifying frames; challenge mode and mode 2 pin
            // bricksLeft at 5, so it never starts there.
            if (bricksLeft <= 3 && idleTicks < 0 && mapLayers == null && gameMode != 5) {
                idleTicks = 0;
            }
            // Counts only while no ball is held, both queues are empty and bricks remain.
            if (idleTicks >= 0 && hasHeld == 0 && powerQueue[0] == 0 && powerQueue[1] == 0 && bricksLeft > 0) {
                idleTicks++;
                if (idleTicks >= 300) {
                    bricksLeft = 2;
                    dropGift(13, 24448, 15872, true);
                    idleTicks = -1;
                }
            }
            if (busy) {
                updateScreen();
            }
            if (gameMode == 5) {
                updateGameplay();
            } else if (gameMode == 2) {
                updateGroups();
            } else if (gameMode == 0) {
                updateVersus();
            }
            // Units stop while paused, but effects whose data[15] is non-zero still animate.
            if (!isPaused) {
                for (int j = 0; j < usedUnitSlots; j++) {
                    if (units[j] != null) {
                        units[j].update();
                    }
                }
            }
            if (unitGroups != null) {
                for (int j = 0; j < unitGroups.length; j++) {
                    if (unitGroups[j] != null && unitGroups[j].params[15] != 0) {
                        unitGroups[j].animate();
                    }
                }
            }
            updateQueue();
            return;
        }
    }

    private static void updateVersus() {
        if (players[2] != null) {
            // Mode 0 only: players[2] has its own key masks, players[0] is moved with two other
            // masks, and players[2] updates here because the main loop updates only indices 0 and
            // 1.
            if ((keysHeld & 0x200080) != 0) {
                players[2].steer(false);
            } else if ((keysHeld & 0x400200) != 0) {
                players[2].steer(true);
            }
            if ((keysHeld & 0x20000) != 0) {
                players[0].steer(false);
            } else if ((keysHeld & 0x40000) != 0) {
                players[0].steer(true);
            }
            players[2].update();
            if (bulletCount > 0) {
                for (int i = 0; i < bulletCount; i++) {
                    if (bullets[i] != null && bullets[i].vy < 0) {
                        if (bullets[i].contacts[2]
                                && bullets[i].bounceOff(players[2], (bullets[i].x - players[2].posX) * 2 * bullets[i].speed / players[2].width, false)) {
                            players[2].bounced = true;
                            players[2].lift = 3;
                            players[2].liftBase = -1;
                        }
                        // A ball whose bottom is above 6912 (27 << 8) has passed the top paddle
                        // and is removed by moving the last ball into its slot.
                        if (bullets[i].y + bullets[i].radius < 6912) {
                            bullets[i] = null;
                            bullets[i] = bullets[bulletCount - 1];
                            i--;
                            bulletCount--;
                        }
                    }
                }
            }
            // Losing every ball kills both players, costs a life and stops play.
            if (bulletCount == 0 && (players[0].statusFlags & 0x20) == 0 && (players[2].statusFlags & 0x20) == 0) {
                players[2].addFlag(32);
                players[0].addFlag(32);
                resetGame();
                loseLife();
                paused2 = true;
                gameOver2 = false;
                return;
            }
            // players[2] respawns at the centre on the same death frame that places players[0]'s
            // new ball.
            if ((players[2].statusFlags & 0x20) != 0 && deathTicks == 9) {
                players[2].reset();
                players[2].statusFlags = 1;
                players[2].posX = 26624;
                players[2].level = 3;
            }
        }
    }

    private static void updateDebris() {
        // Cleared at the start of each call, so the message shows only if the flag becomes true
        // during this loop.
        messagePending = false;
        for (int i = 0; i < effectCount; i++) {
            effects[i].fall();
            // Pieces that fell below the playfield are dropped
            if (effects[i].params[2] > 52224) {
                units[effects[i].params[0]] = null;
                effects[i] = null;
                effectCount--;
                if (i < effectCount) {
                    effects[i] = effects[effectCount];
                    effects[effectCount] = null;
                    i--;
                }
            }
        }
        if (messagePending) {
            queueBubble(formatLabel(671), 5, 0, false, players[0]);
        }
    }

    private static void drawVersusPlayers(Graphics graphics) {
        // While players[2] is dead, its explosion is drawn only for the first three death frames;
        // after that neither top paddle is drawn.
        if ((players[2].statusFlags & 0x20) != 0) {
            if (deathTicks < 3) {
                players[2].drawHealthBar();
                return;
            }
        } else {
            for (int i = 2; i < 4; i++) {
                if (players[i] != null) {
                    players[i].draw(graphics, true);
                }
            }
        }
    }

    private void drawGame(Graphics graphics) {
        dirtyFlags |= 0x50;
        paintGame(graphics);
        if (activeLayer >= 0) {
            // Text bytes are decoded as UTF-8, and any failure is ignored, so a bad string just
            // leaves the text out.
            try {
                sprites[2].drawString(new String(loadResource(105), "UTF-8"), 104, 195, 3);
            } catch (Exception ignored) {}
        }
        // The prompt blinks, showing on 4 of every 8 blinkTicks values.
        if (showPrompt && !isPaused && frameCounter % 8 < 4) {
            try {
                sprites[2].drawString(new String(loadResource(100), "UTF-8"), 104, 195, 3);
            } catch (Exception ignored) {}
        }
        drawHud(graphics);
        // Layers are drawn inside the playfield clip in this order, each later layer covering the
        // earlier ones.
        graphics.setClip(0, 20, 208, 184);
        drawSprites(graphics, false);
        paintEffects(graphics);
        paintPopups(graphics);
        drawShots(graphics);
        drawEffects(graphics);
        drawScreen2(graphics);
        if (gameMode == 5) {
            drawPanelRow(graphics);
        } else if (gameMode == 0) {
            drawVersusPlayers(graphics);
        }
        if (aiMode > 0) {
            int barInset;
            // The bar widens as gaugeAnim grows: 0 gives inset 104, 4 gives 52, 7 gives 13, and
            // from 8 on it stays at 22, so the line spans 22 to 183.
            if (gaugeAnim < 8) {
                barInset = 104 - gaugeAnim * 13;
            } else {
                barInset = 22;
            }
            int alpha = 255;
            // During a flicker, alpha on some frames becomes a random 96 to 159 instead of 255.
            if (fireMode > 0) {
                fireMode--;
                if (fireMode % (randomBelow(4) + 1) < 1) {
                    alpha = 96 + randomBelow(64);
                }
            }
            // On every 20th frame, at phase 2, there is a one-in-two chance of starting a 9-frame
            // flicker.
            if (gaugeAnim % 20 == 2 && randomBelow(2) == 1) {
                fireMode = 9;
            }
            // Five one-pixel lines on rows 183 to 187, each with its own colour from the selected
            // gaugeColors row.
            for (int line = 0; line < 5; line++) {
                if (aiMode < 10) {
                    graphics.setColor(alpha << 24 | gaugeColors[aiMode - 1][line]);
                } else {
                    graphics.setColor(alpha << 24 | gaugeColors[3][line]);
                }
                graphics.drawLine(barInset, 183 + line, 208 - barInset - 3, 183 + line);
            }
            gaugeAnim++;
        }
        if ((players[0].statusFlags & 0x20) != 0) {
            if (deathTicks < 3) {
                players[0].drawHealthBar();
            }
        } else {
            for (int i = 0; i < 2; i++) {
                if (players[i] != null) {
                    players[i].draw(graphics, false);
                }
            }
        }
        for (int i = 0; i < bulletCount; i++) {
            if (bullets[i] != null) {
                bullets[i].draw(graphics);
            }
        }
        // The full 208 by 204 clip is restored so the overlay and frame can draw outside the
        // playfield.
        graphics.setClip(0, 0, 208, 204);
        drawPowerQueue(graphics);
        drawBubbles(graphics);
        flags = 1;
    }

    /**
     * Whether a pause on the play screen should bring up the continue menu a few frames later: the
     * level has finished loading (activeLayer below 0) and canContinue allows it.
     */
    private static boolean isBonusReady() {
        return activeLayer < 0 && canContinue();
    }

    private static boolean canContinue() {
        // Continuing is possible only on screen 14 with lives left.
        if (screenState == 14 && livesLeft > 0) {
            return true;
        }
        return false;
    }

    private static boolean tryContinue() {
        if (!canContinue()) {
            return false;
        }
        // Clears the selection, stops sound, tints two sprite sets with the difficulty colour and
        // opens the continue menu on screen 24; a true return makes updateGame2 skip the rest of
        // the frame.
        resumeSound = -1;
        SoundManager.stopAll();
        sprites[2].setPalette(menuLayout[levelIndex][3]);
        sprites[3].setPalette(menuLayout[levelIndex][3]);
        switchMenu(shopScreen);
        setGameState(24);
        return true;
    }

    // Limits drawing to the screen areas marked as dirty.
    public static void applyClip(Graphics graphics) {
        // 0x57 is 87: only when bits 0x01, 0x02, 0x04, 0x10 and 0x40 are all set is the whole
        // screen redrawn. For dirtyFlags 0x50 the first two tests fail and the 184-row playfield
        // clip is used. With no matching bits, a 166-row band from y 20 is used.
        if ((dirtyFlags & 0x57) == 87) {
            graphics.setClip(0, 0, 208, 204);
            return;
        }
        if ((dirtyFlags & 7) == 7) {
            graphics.setClip(0, 0, 208, 182);
            return;
        }
        if ((dirtyFlags & 0x50) != 0) {
            graphics.setClip(0, 20, 208, 184);
            return;
        }
        graphics.setClip(0, 20, 208, 166);
    }

    private static void checkBallLost() {
        // Modes 0 and 5 handle their own lost balls; this runs only when no ball is left and the
        // player is still alive.
        if (gameMode != 0 && gameMode != 5 && bulletCount == 0 && (players[0].statusFlags & 0x20) == 0) {
            // In challenge mode stage type 7 costs nothing; otherwise mode 3 loses 10 seconds
            // instead of a life, e.g. 7000 ms left clamps to 0.
            if (busy) {
                if (stage != 7) {
                    players[0].addFlag(32);
                    resetGame();
                    chainCount = 0;
                    if (gameMode == 3) {
                        timeLimit -= 10000L;
                        if (timeLimit < 0L) {
                            timeLimit = 0L;
                        }
                    } else {
                        loseLife();
                    }
                }
            } else {
                // With lifeLossMode 0 nothing is charged, but the player still dies, play stops
                // and a reset is requested.
                if (activeUnitCount != 0) {
                    flags |= 2;
                    if (gameMode == 3) {
                        timeLimit -= 10000L;
                        if (timeLimit <= 0L) {
                            timeLimit = 0L;
                        }
                    } else {
                        loseLife();
                    }
                    pendingSpeedSteps = 0;
                    lastBallSpeed = computeBallSpeed();
                    running = false;
                    rampSpeed = 1408;
                    frameTime = 0L;
                }
                paused2 = true;
                // 0x2b8e clears several flag bits, among them 0x4, 0x80 and 0x2000, which gate the
                // powerup handling in updateGame2.
                players[0].statusFlags &= ~0x2b8e;
                players[0].addFlag(32);
                resetGame();
                gameOver2 = false;
            }
            // No lives left, or time run out in mode 3, sets endState 3, so frame 9 of the death
            // opens the game-over screen instead of a new ball.
            if (livesLeft <= 0) {
                resetGame();
                nextState = 3;
            }
            if (gameMode == 3 && timeLimit <= 0L) {
                nextState = 3;
            }
        }
    }

    private static void checkLevelCleared() {
        if (!busy && gameMode != 2) {
            // Outside challenge mode and mode 2, bricks are recounted from the breakable units
            // every frame.
            bricksLeft = 0;
            for (int i = 0; i < usedUnitSlots; i++) {
                if (units[i] != null && units[i].blocksPath) {
                    bricksLeft++;
                }
            }
            // Screen 18 opens only when no breakable unit is left, loading has finished, the mode
            // is not 5, and no item whose data[0] is 51 or more is still present.
            if (bricksLeft == 0 && activeLayer < 0 && gameMode != 5) {
                int itemsRemain = 0;
                for (int j = 0; j < enemyTotal; j++) {
                    if (enemies[j] != null && enemies[j].params[0] >= 51) {
                        itemsRemain = 1;
                    }
                }
                if (itemsRemain == 0) {
                    setGameState(18);
                }
            }
            return;
        }
        // Keeping bricksLeft at 5 means the idle-timer start test (three or fewer) never holds in
        // these modes.
        bricksLeft = 5;
    }

  /*
   * Keeps the game's shared state in static fields and runs a message queue and a level-selection
   * screen on a 208 by 204 canvas. addMessage fills slot arrays with a target rectangle, text and
   * precomputed text height. drawMessage paints the front entry over the game screen, and
   * removeOldestMessage pops it after a delay and a key press, switching to state 14 when the queue
   * empties. startGame prepares the selection screen, updateGame3 reads keyMask each frame to move
   * levelIndex or start a level, and paintGame3 draws that frame from the same fields. initMessages
   * must run before addMessage, because it allocates the arrays addMessage writes.
   */

	/**
	 * Needs players[0] to be non-null; player 1 is dropped only when bossActive is false.
	 */
	public static void resetGame() {

		nextState = -1;
		deathTicks = 0;
		powerActive = false;
		paused2 = true;
		// Nulling only the non-null slots has the same effect as clearing every slot.
		for (int w = 0; w < bullets.length; w++) {
			if (bullets[w] != null) {
				bullets[w] = null;
			}
		}
		bulletCount = 0;

		players[0].reset();
		if (!bossActive) {
			players[1] = null;
		}
	}	
	public static void loseLife() {

		// The byte counter keeps decreasing past zero, and the check below uses <= so state 3 is
		// still requested.
		enemiesLeft++;
		gameOver2 = false;
		livesLeft--;

		flags |= 0x02;
		if (livesLeft <= 0) {
			nextState = 3;
		}

		SoundManager.playSound(-2, 1);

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
			for (int i = 0; i < usedUnitSlots; i++) {
				if (units[i] != null) {
					units[i].needsRedraw = true;
					units[i].paint(graphics2);
					if (units[i].stateTimer == 0 && units[i].effectsTriggered) {
						units[i] = null;
					}
				}
			}
		} else {
			for (int i = 0; i < usedUnitSlots; i++) {
				if (units[i] != null) {
					units[i].paint(graphics2);
					if (units[i].stateTimer == 0 && units[i].effectsTriggered) {
						units[i] = null;
					}
				}
			}
			for (int i = 0; i < effectCount; i++) {
				effects[i].draw(graphics2);
			}
		}
		if(isPaused){
			gfx.setClip(0, 0, 208,27+dropCount*7);
			graphics2.setClip(0,0,208,27+dropCount*7);
		}
		for(int k=0;k<actorCount;k++){
			actors[k].draw(graphics2);
		}
		if(isPaused){
			for (int i = 0; i < usedUnitSlots; i++) {
				if (units[i] != null) {
					units[i].needsRedraw = true;
				}
			}
			graphics2.setClip(22, 0,162,204);
			// The panel slides down a row per frame until mapRows is passed
			sprites[57].drawFrame(0,104, 27+dropCount*7, 0);	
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
			short stringwidth[] = sprites[2].wrapText(messages[messageCount].getBytes("UTF-8"), 198);
			sprites[2].reset();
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
		drawGame(g);
		g.setClip(0, 0, 208, 204);
		drawSpeechBubble(g, gradientTable[0][1], gradientTable[0][3], messages[0], gradientTable[0][4]);
		drawFrame(g, gradientTable[0][0], gradientTable[0][1], gradientTable[0][2], gradientTable[0][3]);
		g.setClip(0, 0, 208, 204);
		if (messageOwners[0] != null) {
			messageOwners[0].draw(g);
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
		drawPanels(g, 0, 0, estimatedWidth + 5, y1 - 5, false, false);
		// Text appears only once the cooldown ends and 866 ms have passed.
		if (cooldown3 <= 0 && elapsedMs2 >= 866) {
			try {
				short[] stringwidth = sprites[2].wrapText(message.getBytes("UTF-8"), 198);
				sprites[2].reset();
				// A layout result above 1 draws the laid-out text; otherwise one drawText call
				// centred at x 104.
				if (stringwidth[0] > 1) {
					sprites[2].drawWrapped(g, message.getBytes("UTF-8"), stringwidth, 104, y1 - 5, 0, -1, 3);											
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
		// Clears the 7 levelDone flags and sets livesLeft from gameMode; mode 9 takes bgColorIndex,
		// and modes without a case leave livesLeft unchanged.
		blinkOn = true;
		bestHeight = 1;
		cursorY = 0;
		levelDone = new boolean[7];
		for (int i = 0; i < levelDone.length; i++) {
			levelDone[i] = false;
		}
		switch (gameMode) {
		case 0:
			livesLeft = 5;
			break;
		case 1:
			livesLeft = 10;
			break;
		case 2:
			livesLeft = 10;
			break;
		case 3:			
			livesLeft = 10;
			break;
		case 5:
			livesLeft = 10;
			break;
		case 8:
			livesLeft = 1;
			break;
		case 9:
			livesLeft = bgColorIndex;
			break;
		case 10:
			livesLeft = 5;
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
			loadPack("/si", true);
			loadSprite(65, 15);
			unloadPack();				
		}
		powerQueue=null;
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
		pageHeight -= clampedFrameDelta / 2;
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
					// in this item's group of 7: levelIndex 2 with selected 16 gives currentLevel 16,
					// while selected 5 resets timers and gives currentLevel 14.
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
								currentLevel = selected;
							} else {
								resetTimers();
								currentLevel = levelIndex * 7;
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
					buttonPanels[i].drawParticle(g);
				}
			}
			// Items other than the current one use frame 0 when their animFrames entry is positive
			// and frame 1 when it is not; entries of zero also get the sprites[49] overlay.
			for (i = 0; i < menuLayout.length; i++) {
				if (i != menuOrder[levelIndex]) {
					if (animFrames[menuOrder[i]] > 0) {
						sprites[46].setPalette(0);
					} else {
						sprites[46].setPalette(1);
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
						sprites[46].setPalette(4);
					} else {
						sprites[46].setPalette(0);
					}
				} else {
					if (elapsedMs2 % 500 < 250) {
						sprites[46].setPalette(2);
					} else {
						sprites[46].setPalette(3);
					}
				}
			} else {
				if (elapsedMs2 < 5000) {
					if (elapsedMs2 % 500 < 250) {
						sprites[46].setPalette(2);
					} else {
						sprites[46].setPalette(4);
					}
				} else {
					sprites[46].setPalette(0);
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
					length = sprites[3].palette;
					sprites[3].setPalette(11);
					try {
						sprites[3].drawString(new String(loadResource(627), "UTF-8"), pageWidth - 28 - 5 + 104, 182, 3);
					} catch (Exception e) {
					}
					sprites[3].setPalette(length);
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
					length = sprites[3].palette;
					try {
						sprites[3].setPalette(11);
						sprites[3].drawString(new String(loadResource(627), "UTF-8"), pageWidth - 28 - 5 + 104, 182, 3);
						sprites[3].setPalette(length);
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
				drawPanels(g, 0, 0, 80, 102, false, false);
				try {
					sprites[2].setLineSpacing(2);
					sprites[2].wrapText(loadResource(632), 201);
					String join=null;
					sprites[2].drawWrapped(g, new String(loadResource(632), "UTF-8").getBytes("UTF-8"), Sprite.lineBreaks, 104, 102, 0, -1, 3);				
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

  /*
   * Runs the end-of-level and level-start parts of the game on a MIDP Canvas, with nearly all state
   * held in static fields that the update and draw methods share. At the end of a level, leftover
   * time is paid into money, new per-level records are saved, and results and summary screens are
   * drawn. A new level is loaded one step per call of advanceStep while drawFrame shows a progress
   * bar, and then the start screen takes over. Update methods react to bits in flags and move on
   * through advanceTurn or setGameState. Teardown methods null sprite slots and effect arrays.
   */

  // Stores the level's new records (five entries per level, starting at index 17)
  private void updateBestTimes()
  {
    // Each stat replaces its slot only when strictly smaller, so a tie keeps the old record. For
    // levelIndex 2 the slots written are 27, 28, 29 and 30.
    if (elapsedMs2 > 10000L)
    {
      if (bestTime < achievementTimes[17 + 5 * levelIndex])
        achievementTimes[17 + 5 * levelIndex] = bestTime;
      if (dialogSpeed < achievementTimes[18 + 5 * levelIndex])
        achievementTimes[18 + 5 * levelIndex] = dialogSpeed;
      if (dialogLines < achievementTimes[20 + 5 * levelIndex])
        achievementTimes[20 + 5 * levelIndex] = dialogLines;
      if (deathTime < achievementTimes[19 + 5 * levelIndex])
        achievementTimes[19 + 5 * levelIndex] = deathTime;
    }
    if ((keyMask & 0x80810) != 0)
    {
      if (bestTime < achievementTimes[17 + 5 * levelIndex])
        achievementTimes[17 + 5 * levelIndex] = bestTime;
      if (dialogSpeed < achievementTimes[18 + 5 * levelIndex])
        achievementTimes[18 + 5 * levelIndex] = dialogSpeed;
      if (dialogLines < achievementTimes[20 + 5 * levelIndex])
        achievementTimes[20 + 5 * levelIndex] = dialogLines;
      if (deathTime < achievementTimes[19 + 5 * levelIndex])
        achievementTimes[19 + 5 * levelIndex] = deathTime;

      // Runs only after the records above are written, so the comparisons use this run's values
      // before the screen is left.
      finishLevel();
      resetTimers();
    }
  }

  /**
   * Draws the game with a results panel over it. Each row shows this run's value at x 121 and the
   * stored record at x 173. A row blinks in palette 11 only while its value beats the stored
   * record, so once updateBestTimes has stored the values the blinking stops.
   */
  private static void drawLevelResults(Graphics graphics)
  {
    Sprite.setGraphics(graphics);
    paintGame(graphics);
    drawSprites(graphics, false);

    graphics.setClip(0, 0, 208, 204);
    drawPanels(graphics, 1, 0, 114, 102, false, false);

    short []arr4 = sprites[3].wrapText(loadResource(650), 208);
    sprites[3].drawWrapped(Sprite.getGraphics(), loadResource(650), arr4, 104, 58, 0, -1, 3);

    Sprite.textOffset = 0;
    try
    {
      // Keeps the current palette so each row can switch to palette 11 and then restore it.
      int i = sprites[2].palette;
      sprites[2].drawString(new String(loadResource(655), "UTF-8"), 121, 81, 3);
      sprites[2].drawString(new String(loadResource(656), "UTF-8"), 173, 81, 3);

      sprites[2].drawString(new String(loadResource(106), "UTF-8"), 8, 90, 6);
      // new records blink
      if (bestTime < achievementTimes[17 + 5 * levelIndex] && elapsedMs2 % 500L < 250L)
        sprites[2].setPalette(11);
      sprites[2].drawString(new String(loadResource(663), "UTF-8"), 17, 99, 6);
      sprites[2].drawString(formatTime(bestTime, false), 121, 99, 3);
      sprites[2].setPalette(i);
      if (achievementTimes[17 + 5 * levelIndex] == 360000000L)
        sprites[2].drawString("-", 173, 99, 3);
      else
        sprites[2].drawString(formatTime(achievementTimes[17 + 5 * levelIndex], false), 173, 99, 3);

      // The deathTime row is drawn only when currentLevel is 56, in the y 108 slot.
      if (currentLevel == 56)
      {
        if (deathTime < achievementTimes[19 + 5 * levelIndex] && elapsedMs2 % 500L < 250L)
          sprites[2].setPalette(11);
        sprites[2].drawString(new String(loadResource(672), "UTF-8"), 17, 108, 6);
        sprites[2].drawString(formatTime(deathTime, false), 121, 108, 3);
        sprites[2].setPalette(i);
        if (achievementTimes[19 + 5 * levelIndex] == 360000000L)
          sprites[2].drawString("-", 173, 108, 3);
        else
          sprites[2].drawString(formatTime(achievementTimes[19 + 5 * levelIndex], false), 173, 108, 3);
      }

      sprites[2].setPalette(i);
      if (dialogSpeed < achievementTimes[18 + 5 * levelIndex] && elapsedMs2 % 500L < 250L)
        sprites[2].setPalette(11);
      short []arr5 = sprites[2].wrapText(loadResource(652), 78);
      sprites[2].drawWrapped(Sprite.getGraphics(), loadResource(652), arr5, 8, 121, 0, -1, 6);
      sprites[2].drawString(new StringBuffer().append("").append(dialogSpeed).toString(), 121, 121, 3);
      sprites[2].setPalette(i);
      // Count records use 999999 as the empty marker, not the time marker 360000000.
      if (achievementTimes[18 + 5 * levelIndex] == 999999L)
        sprites[2].drawString("-", 173, 121, 3);
      else
        sprites[2].drawString(new StringBuffer().append("").append(achievementTimes[18 + 5 * levelIndex]).toString(), 173, 121, 3);

      if (dialogLines < achievementTimes[20 + 5 * levelIndex] && elapsedMs2 % 500L < 250L)
        sprites[2].setPalette(11);
      short []arr6 = sprites[2].wrapText(loadResource(653), 78);
      sprites[2].drawWrapped(Sprite.getGraphics(), loadResource(653), arr6, 8, 139, 0, -1, 6);
      sprites[2].drawString(new StringBuffer().append("").append(formatScore(dialogLines)).toString(), 121, 139, 3);
      sprites[2].setPalette(i);
      if (achievementTimes[20 + 5 * levelIndex] == 999999L)
        sprites[2].drawString("-", 173, 139, 3);
      else
        sprites[2].drawString(new StringBuffer().append("").append(achievementTimes[20 + 5 * levelIndex]).toString(), 173, 139, 3);
    } catch (Exception exception) {}

    // Reached even when a text row throws, because the try above swallows every exception.
    drawBottomBar(graphics, autoSaveTimer, bannerId);
  }

  // Converts the remaining time into money step by step; a confirm key pays out the rest at once
  private void updateTimeBonus()
  {
    // From 1000 to 21000 after frameStart2, each call moves 1000 out of timeLimit for 10 money.
    // Once less than 1000 is left, it pays 10 per full 100. Example: timeLimit 3500 gives 10 on
    // each of three calls, leaving 500; the next call pays 50 and sets it to zero. After 21000 the
    // rest is paid at 100 per full 10000.
    if (System.currentTimeMillis() - endTimer > 1000L && System.currentTimeMillis() - endTimer <= 21000L)
    {
      int i;
      if ((i = (int)(System.currentTimeMillis() - endTimer)) > 100)
        i = 100;
      if (i > 0)
      {
        if (timeLimit - 1000 >= 0L)
        {
          timeLimit -= 1000;
          addMoney(10L);
          // Sets redraw bits 0x3e each time money is added in steps.
          extraFlags |= 0x3e;
        }
        else
        {
          addMoney(10 * (int)(timeLimit / 100L));
          timeLimit = 0L;
        }
      }
      else
      {
        timeLimit = 0L;
      }
    }
    else if (System.currentTimeMillis() - endTimer > 21000L)
    {
      addMoney(timeLimit / 10000L * 100L);
      timeLimit = 0L;
    }
    if ((keyMask & 0x80810) != 0)
    {
      if (timeLimit > 0L)
      {
        // A key press pays the rest at 10 per full 1000. For example, 4500 left pays 40.
        addMoney(10 * (int)(timeLimit / 1000L));
        timeLimit = 0L;
      }
      finishLevel();
    }
  }

  /**
   * Draws the summary over the game. The time shown is elapsedMs plus 999, so 12001 is passed as
   * 13000. The bonus is timeLimit/1000*10, so 4500 shows 40. The level reward is
   * 2000*(levelIndex+1), so levelIndex 2 shows 6000; it is hidden while paused2 is set.
   */
  private static void drawSummary(Graphics graphics)
  {
    int i;
    Sprite.setGraphics(graphics);
    graphics.setClip(0, 0, 208, 204);
    paintGame(graphics);
    drawSprites(graphics, false);
    graphics.setClip(0, 0, 208, 204);
    drawPanels(graphics, 1, 0, 82, 102, false, false);
    short []arr4 = sprites[3].wrapText(loadResource(44), 208);
    sprites[3].drawWrapped(Sprite.getGraphics(), loadResource(44), arr4, 104, 69, 0, -1, 3);
    Sprite.textOffset = 0;

    try
    {
      sprites[2].drawString(new StringBuffer().append(new String(loadResource(106), "UTF-8")).append(formatTime(animTime + 999L, false)).toString(), 52, 94, 17);
      sprites[2].drawString(new StringBuffer().append(new String(loadResource(670), "UTF-8")).append(" ").append(timeLimit / 1000L * 10L).toString(), 156, 94, 17);
      if (!paused2)
        sprites[2].drawString(new StringBuffer().append(new String(loadResource(45), "UTF-8")).append(" ").append(padWithMarker(formatScore(2000 * (levelIndex + 1)))).toString(), 104, 103, 17);
    }
    catch (Exception exception) {}

    // Only in gameMode 9. A positive beatCounter draws sprite slot 23+bossTimer-1 at x 85 and
    // shifts the marker 19 pixels right. Cell 29 is drawn over cell 28: always when currentLevel is
    // completed, half of each 500 of clock in bossMode, and never otherwise.
    if (gameMode == 9)
    {
      i = 0;
      if (beatCounter > 0)
      {
        sprites[23 + bonusItem - 1].drawFrame(graphics, 0, 85, 109, 0);
        i = 19;
      }
      if (!unlocked[currentLevel])
      {
        if (bossMode)
        {
          sprites[11].drawFrame(graphics, 28, 104 + i, 109, 0);
          if (elapsedMs2 % 500L < 250L)
            sprites[11].drawFrame(graphics, 29, 104 + i, 109, 0);
        }
        else
        {
          sprites[11].drawFrame(graphics, 28, 104 + i, 109, 0);
        }
      }
      else
      {
        sprites[11].drawFrame(graphics, 28, 104 + i, 109, 0);
        sprites[11].drawFrame(graphics, 29, 104 + i, 109, 0);
      }
    }
    drawBottomBar(graphics, autoSaveTimer, bannerId);
    drawHud(graphics);
    // Leaves autoRepeat true, which drawFrame reads to decide whether to show the progress bar.
    autoRepeat = true;
  }

  private static void updateIntro()
  {
    // Waits until clock reaches 866, the same point at which drawStartScreen starts its text.
    if (elapsedMs2 < 866L) return;

    // Key bits start a countdown of 433 only when none is running, so repeated presses do not
    // restart it.
    if ((keyMask & 0x80810) != 0 && cooldown3 <= 0)
      cooldown3 = 433;

    if (cooldown3 > 0 || !(gameOver))
    {
      // Each call adds 2560 to scrollPosition and takes clampedFrameDelta off the countdown. Once
      // scrollPosition is above -1280 the game goes to state 14; otherwise cooldown3 is held at 1
      // so the loop keeps running.
      hudCooldown += 2560;
      cooldown3 = (int)(cooldown3 - clampedFrameDelta);
      if (cooldown3 <= 0 || !(gameOver))
      {
        if (hudCooldown > -1280)
        {
          setGameState(14);
          return;
        }
        cooldown3 = 1;
      }
    }
  }

  private static void drawStartScreen(Graphics graphics)
  {
    graphics.setClip(0, 0, 208, 204);

    graphics.drawImage(boardImage, 0, 20, 0);

    // Credit rows slide down while clock is under 520: y = 102 - (520 - clock)/16, so clock 200
    // gives 82 and clock 520 gives 102. creditsText is then nulled so the slide happens only once.
    if (creditsText != null && elapsedMs2 < 520L)
      drawPanels(graphics, 1, 0, 63, (int)(102L - (520L - elapsedMs2) / 16L), true, false);
    else
    {
      creditsText = null;
      drawPanels(graphics, 1, 0, 63, 102, false, false);
    }

    if (cooldown3 > 0)
      players[0].draw(graphics, false);

    drawHud(graphics);
    drawPowerQueue(graphics);
    if (cooldown3 <= 0 && elapsedMs2 >= 866L)
    {
      Sprite.setGraphics(graphics);
      // Modes 9 and 10 show the level name from resource 90+levelIndex and a number currentLevel%7+1.
      // For example, currentLevel 10 shows 4, and currentLevel 56 shows 8.
      if (gameMode == 9 ||
      gameMode == 10)
      {
        Sprite.textOffset = 0;
        sprites[3].setLineSpacing(0);
        try
        {
          String s2 = new String(loadResource(90 + levelIndex), "UTF-8");
          short []arr2 = sprites[3].wrapText(s2.getBytes("UTF-8"), 200);
          sprites[3].drawWrapped(graphics, s2.getBytes("UTF-8"), arr2, 104, 93, 0, -1, 3);
          Sprite.textOffset = 0;

          if (currentLevel == 56)
            sprites[2].drawString(new StringBuffer().append(new String(loadResource(99), "UTF-8")).append(" 8").toString(), 104, 111, 3);
          else
            sprites[2].drawString(new StringBuffer().append(new String(loadResource(99), "UTF-8")).append(" ").append(currentLevel % 7 + 1).toString(), 104, 111, 3);
        }
        catch (Exception exception) {}
      }
      else
      {
        Sprite.textOffset = 0;
        try
        {
          // Other modes pick a title by gameMode; any mode not listed keeps resource 290.
          int i2 = 290;
          switch (gameMode)
          {
            case 1:
              i2 = 503;
              break;
            case 2:
              i2 = 504;
              break;
            case 3:
              i2 = 499;
              break;
            case 5:
              i2 = 505;
              break;
            case 0:
              i2 = 500;
              break;
            case 8:
              i2 = 628;

          }

          try
          {
            graphics.setClip(0, 0, 208, 204);
            sprites[3].drawString(new String(loadResource(i2), "UTF-8"), 104, 102, 3);
          }
          catch (Exception exception) {}
        } catch (Exception exception) {}
        Sprite.textOffset = 0;
      }
      drawBottomBar(graphics, autoSaveTimer, bannerId);
    }
  }

  /**
   * Sets the palettes for theme i. Themes 8 and 9 keep text sprites 2 and 3 and sprite 11 on
   * palette 8 and clear debugMode. Any other theme uses i for all of them and sets debugMode.
   * Theme 9 also loads palette 10 into sprite 7 and gives sprite 9 palette 10.
   */
  private static void loadLevel2(int i)
  {
    if (i == 9)
    {
      debugMode = false;
      sprites[2].images = (Image[][])null;
      sprites[2].setPalette(8);
      sprites[3].images = (Image[][])null;
      sprites[3].setPalette(8);
      backgroundColor = colorTable[9];
      sprites[6].images = (Image[][])null;
      sprites[6].loadPalette(9);
      sprites[6].setPalette(9);
      sprites[7].images = (Image[][])null;
      sprites[7].loadPalette(9);
      sprites[7].loadPalette(10);
      sprites[7].setPalette(9);
      // The loadSprite calls sit between openArchive and closeArchive, so the archive is open
      // while they run.
      loadPack("/d1", true);
      sprites[9] = null;
      loadSprite(9, 9);
      sprites[9].setPalette(10);
      sprites[11] = null;
      loadSprite(11, 11);
      sprites[11].setPalette(8);
      unloadPack();
      return;
    }
    if (i == 8)
    {
      debugMode = false;
      sprites[2].images = (Image[][])null;
      sprites[2].setPalette(8);
      sprites[3].images = (Image[][])null;
      sprites[3].setPalette(8);
      backgroundColor = colorTable[i];
      sprites[6].images = (Image[][])null;
      sprites[6].loadPalette(i);
      sprites[6].setPalette(i);
      sprites[7].images = (Image[][])null;
      sprites[7].loadPalette(i);
      sprites[7].setPalette(i);
      loadPack("/d1", true);
      sprites[9] = null;
      loadSprite(9, 9);
      sprites[9].setPalette(i);
      sprites[11] = null;
      loadSprite(11, 11);
      sprites[11].setPalette(8);
      unloadPack();
      return;
    }
    debugMode = true;
    sprites[2].images = (Image[][])null;
    sprites[2].setPalette(i);
    sprites[3].images = (Image[][])null;
    sprites[3].setPalette(i);
    backgroundColor = colorTable[i];
    sprites[6].images = (Image[][])null;
    sprites[6].loadPalette(i);
    sprites[6].setPalette(i);
    sprites[7].images = (Image[][])null;
    sprites[7].loadPalette(i);
    sprites[7].setPalette(i);
    loadPack("/d1", true);
    sprites[9] = null;
    loadSprite(9, 9);
    sprites[9].setPalette(i);
    sprites[11] = null;
    loadSprite(11, 11);
    sprites[11].setPalette(i);
    unloadPack();
  }

  // Loads the level one step per call; step 15 waits for input
  private void advanceStep()
  {
    // Each call moves one step forward, except at 15, where the loader stays and reads keys. Steps
    // 12 and 13 have no case and pass as empty calls, while drawFrame counts progress out of 14.
    if (cursorTarget != 15) cursorTarget++;

    switch (cursorTarget)
    {
      case 0:
        introStep = -1;
        stage = levelIndex;
        eventX = -208;
        cancelled = false;
        background = null;

        autoRepeat = true;
        break;
      case 1:
        // Frees the previous level's assets before loading the theme from
        // levelTable[levelIndex][3].
        releaseOptionalSprites();
        releaseTitleAssets();
        releaseLevelAssets(0);
        sprites[65] = null;
        loadLevel2(levelTable[levelIndex][3]);

        autoRepeat = true;
        break;
      case 2:
        // The archive opened here stays open through step 6, and steps 3 to 6 load from it. Moving
        // these steps around would load from a closed archive or the wrong one.
        loadPack("/si", true);
        loadSprite(16, 3);
        loadSprite(17, 4);
        loadSprite(56, 6);
        loadSprite(62, 12);
        introStep = randomBelow(11);
        break;
      case 3:
        loadSprite(50, 0);
        loadSprite(56, 6);
        loadSprite(58, 8);
        loadSprite(57, 7);
      break;
      case 4:
        loadSprite(64, 14);
        break;
      case 5:
        loadSprite(67, 17);
        loadSprite(66, 16);
        loadSprite(65, 15);
        break;
      case 6:
        loadSprite(68, 18);
        backgroundImage = createBackground(stage);
      break;
      case 7:
        unloadPack();

        loadPack("/si1", true);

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
      break;
      case 8:
        unloadPack();
        loadPack("/si2", true);
        break;
      case 9:
        loadSprite(99, 5);
        loadSprite(100, 6);

        unloadPack();
        loadSoundGroup(2);
        break;
      case 10:
        // The help image is loaded here only when hasSavedScore is set and no image is held yet.
        if ((errorIcon != null) || !(hasSavedScore)) break;
        loadHelpImage(levelTable[levelIndex][0]);
      break;
      case 11:
        startLevel(currentLevel);
        break;
      case 14:
        // Mode 10, or mode 9 without hasSavedScore, finishes at once with no label.
        if (gameMode == 10 || (gameMode == 9 && !(hasSavedScore)))
        {
          cancelled = true;
          gcRequested = true;
          System.gc();
          return;
        }
        int i = -1;
        // The label depends on currentLevel%7. A remainder of 0 gives the theme's first label 508+3*t,
        // or 596+2*gameMode outside modes 9 and 10. A remainder of 3 gives 508+3*t+1. Example: t =
        // levelTable[levelIndex][0] = 2 and currentLevel 7 give label 514.
        switch (currentLevel % 7)
        {
          case 0:
            if (gameMode == 9 || gameMode == 10)
              i = 508 + levelTable[levelIndex][0] * 3;
            else
              i = 596 + gameMode * 2;
            break;
          case 3:
            i = 508 + levelTable[levelIndex][0] * 3 + 1;
            break;
          case 7:
            if (gameMode == 9)
            {
              i = 508 + levelTable[levelIndex][0] * 3 + 2;
            }
            else
            {
              if (levelIndex != 0) break;
              i = 596 + gameMode * 2;
            }
            break;
        }
        // Loading counts as finished unless a label was chosen, and it always counts as finished
        // when no help image is held.
        cancelled = true;
        if (i >= 0)
        {
          creditsText = formatLabel(i);
          cancelled = false;
        }
        if (errorIcon == null) cancelled = true;
        gcRequested = true;
        System.gc();
        break;
      case 15:
        // While blinkOn3 is set, bits 0x80 and 0x200 page backward and forward through 0..15 with
        // wraparound. Bits 0x810 close the page by setting -1.
        if ((blinkOn3))
        {
          if ((keyMask & 0x80) != 0)
          {
            introStep--;
            if (introStep < 0)
              introStep = 15;
          }
          if ((keyMask & 0x200) != 0)
          {
            introStep++;
            if (introStep >= 16)
              introStep = 0;
          }

        }
        if (introStep >= 0 && (keyMask & 0x810) != 0)
          introStep = -1;
        // Leaving goes to state 16 when finished. Otherwise it goes to state 15, first making sure
        // a help image is loaded, and sets returnState to 16.
        if (introStep == -1)
        {
          autoRepeat = false;
          if ((cancelled))
            setGameState(16);
          else
          {
            frameStep = 16;
            gameOver = true;
            if (errorIcon == null)
              loadHelpImage(levelTable[levelIndex][0]);
            setGameState(15);
          }

          SoundManager.playSound(animDir, -1);
        }
        break;
    }
  }

  private static void loadHelpImage(int i)
  {
    // Reloads "/h"+i when the index changes and i is below 7, or when no image is held. If
    // creation fails, errorIcon stays null while helpIndex is still updated, so the same i is
    // tried again on the next call.
    if (helpIndex != i && i < 7 || errorIcon == null)
    {
      errorIcon = null;
      try
      {
        errorIcon = Image.createImage(new StringBuffer().append("/h").append(i).toString());
      }
      catch (Exception exception) {}
      helpIndex = (byte)i;
    }
  }

  private static void drawFrame(Graphics graphics)
  {
    // At step 15 with a help page open, label 100 blinks at y 192 every 500 of frameCounter2.
    // Otherwise the progress bar is shown while autoRepeat is set.
    if (cursorTarget < 0) return;
    graphics.setClip(0, 0, 208, 204);
    graphics.setColor(132387);
    graphics.fillRect(0, 0, 208, 204);
    if (introStep >= 0)
      drawIntroFrame(graphics);
    if (introStep >= 0 && cursorTarget == 15)
    {
      if (blinkEvery(500L))
        sprites[2].drawString(formatLabel(100), 104, 192, 3);
    }
    else if ((autoRepeat))
      drawProgressBar(graphics, cursorTarget, 14);
  }

  // Toggles the blink state once per period
  private static boolean blinkEvery(long period)
  {
    // blinkOn2 and blinkTime are shared statics, so every caller gets the same blink phase, and it
    // flips at most once per period.
    if (clock - nextSpawn >= period)
    {
      blinkOn2 = !(blinkOn2);
      nextSpawn = clock;
    }
    return blinkOn2;
  }

  /**
   * Clears effects and arrays first, then drops the buffers, images and listed sprite slots.
   * Drawing code that reads these slots finds null until advanceStep loads them again.
   */
  private static void releaseImages()
  {
    clearEffects();
    releaseArrays();
    clearEffects();
    backgroundImage = null;
    backImage = null;
    bufferGraphics = null;
    boardImage = null;
    gfx = null;
    sprites[67] = null;
    tileSheet = null;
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

  private static void releaseArrays()
  {
    // Always clears four player slots, so players needs at least four entries.
    for (int i = 0; i < 4; i++)
      players[i] = null;
    if (bullets != null)
    {
      // Each loop nulls elements only up to its live count before dropping the array, and the
      // counts are reset to zero afterwards.
      for (int j = 0; j < bulletCount; j++)
        bullets[j] = null;
      bullets = null;
    }
    if (actors != null)
    {
      for (int k = 0; k < actorCount; k++)
        actors[k] = null;
      actors = null;
    }
    if (blocks != null)
    {
      for (int l = 0; l < blockCount; l++)
        blocks[l] = null;
      blocks = null;
    }
    blockCount = 0;
    if (particles != null)
    {
      // Debris is cleared over a fixed 150 entries, not over debrisCount.
      for (int i1 = 0; i1 < 150; i1++)
        particles[i1] = null;
      particles = null;
    }
    bossPhase = 0;
    releaseMapData();
    if (events != null)
    {
      for (int j1 = 0; j1 < eventCount; j1++)
        events[j1] = null;
      events = null;
    }
    if (enemies != null)
    {
      for (int l1 = 0; l1 < enemyTotal; l1++)
        enemies[l1] = null;
      enemies = null;
      // The label arrays and Effect.texts are dropped only when bubbles exist.
      Effect.texts = null;
      bubbleTexts = null;
      labelX = null;
      labelY = null;
      labelW = null;
      labelH = null;
      labelColor = null;
    }
    if (buttonPanels != null)
    {
      for (int i2 = 0; i2 < buttonCount; i2++)
        buttonPanels[i2] = null;
      buttonPanels = null;
    }
    bulletCount = 0;
    eventCount = 0;
    enemyTotal = 0;
    buttonCount = 0;
    effects = null;
    effectCount = 0;
    Player.bufferImage = null;
    Player.bufferGraphics = null;
  }

  /*
   * Loads title and level assets, parses packed map tables and runs the menu system, all through the
   * shared static fields below. advanceStage does one loading step per call: it moves cursorTarget
   * from 1 to 15, loading sounds, the map tables filled by loadMapData and sprites into the sprites
   * array, while drawBackground shows progress out of 14 steps. A menu is an int array whose middle
   * entries hold an id in the low 16 bits plus flag bits, followed by two trailing values.
   * applyOffsets makes a menu active and places its cursor, and pushState and popState save and
   * restore the screen state, menu and cursor on fixed-size stacks.
   */

  /**
   * Every field and most methods are static, so all the methods shown share one set of state
   * whatever the instance.
   */

    private static void loadTitleAssets() {
        // backgroundImage2 is left null if the image cannot be created, because the exception is
        // swallowed.
        loadPack("/sm1", true);
        background = null;
        try {
            backgroundImage2 = Image.createImage("/m");
        } catch (Exception e) {
        }
        // The first argument is the sprite slot and the second the resource index passed to
        // loadResource2.
        loadSprite(46, 1);
        loadSprite(48, 3);
        loadSprite(49, 4);
        unloadPack();
    }

    private static void releaseTitleAssets() {
        // Nulling these slots makes the next loadSprite call for them build a new Sprite instead
        // of skipping.
        backgroundImage2 = null;
        sprites[46] = null;
        sprites[48] = null;
        sprites[49] = null;
    }

    private static void loadMapData() {
        // i3 is the read position of the first pass, i5 that of the second, and i2 the total
        // record count that bounds the second pass.
        int i = 0;
        int i2 = 0;
        int i3 = 0;
        int i4 = 0;
        // Per record type t (must be below 15), [t][0] counts records and [t][1] keeps the largest
        // value count seen; after sizing, [t][0] is reused as the next row to write.
        int[][] iArr = new int[15][2];
        byte[] data = loadResource2(1);
        // first pass: count the records of each type and their longest entry count
        while (i3 < data.length) {
            int i5;
            if ((i5 = data[i3++] & 255) == 9) {
                // Type 9 records carry two extra 16-bit values before the count byte.
                i3 += 4;
            }
            int i6 = data[i3++] & 255;
            iArr[i5][0]++;
            if (i6 > iArr[i5][1]) {
                iArr[i5][1] = i6;
            }
            // Each value takes two bytes, so a count of 3 skips 6 bytes.
            i3 += i6 * 2;
            i2++;
        }
        int i5 = 0;
        // Type 9 rows need two extra columns for the leading pair of values stored at columns 0
        // and 1.
        iArr[9][1] += 2;
        bgGrid = new int[iArr[2][0]][iArr[2][1]];
        damageTable = new int[iArr[3][0]][iArr[3][1]];
        decorGrid = new int[iArr[5][0]][iArr[5][1]];
        levelTable = new int[iArr[6][0]][iArr[6][1]];
        defenseTable = new int[iArr[7][0]][iArr[7][1]];
        pathGrid = new int[iArr[9][0]][iArr[9][1]];
        heightGrid = new int[iArr[10][0]][iArr[10][1]];
        skillTable = new int[iArr[11][0]][iArr[11][1]];
        damageGrid = new int[iArr[12][0]][iArr[12][1]];
        shopTable = new int[iArr[13][0]][iArr[13][1]];
        cardData = new int[iArr[14][0]][iArr[14][1]];
        // Resets only the record counters so they can serve as row cursors for the second pass;
        // the widths in column 1 are no longer needed.
        for (int i6 = 0; i6 < iArr.length; i6++) {
            iArr[i6][0] = 0;
        }
        // second pass: read the little-endian 16-bit values into the tables
        for (int i6 = 0; i6 < i2; i6++) {
            switch (data[i5++] & 255) {
                case 2: {
                    int i8 = data[i5++] & 255;
                    for (int i9 = 0; i9 < i8; i9++) {
                        // Low byte first; the short cast sign-extends, so the bytes FF FF store -1
                        // in the int table while 34 12 store 0x1234.
                        bgGrid[iArr[2][0]][i9] = (short) ((data[i5++] & 255) + ((data[i5++] & 255) << 8));
                    }
                    iArr[2][0]++;
                    break;
                }
                case 3: {
                    int i8 = data[i5++] & 255;
                    for (int i9 = 0; i9 < i8; i9++) {
                        damageTable[iArr[3][0]][i9] = (short) ((data[i5++] & 255) + ((data[i5++] & 255) << 8));
                    }
                    iArr[3][0]++;
                    break;
                }
                case 5: {
                    int i8 = data[i5++] & 255;
                    for (int i9 = 0; i9 < i8; i9++) {
                        decorGrid[iArr[5][0]][i9] = (short) ((data[i5++] & 255) + ((data[i5++] & 255) << 8));
                    }
                    iArr[5][0]++;
                    break;
                }
                case 6: {
                    int i8 = data[i5++] & 255;
                    for (int i9 = 0; i9 < i8; i9++) {
                        levelTable[iArr[6][0]][i9] = (short) ((data[i5++] & 255) + ((data[i5++] & 255) << 8));
                    }
                    iArr[6][0]++;
                    break;
                }
                case 7: {
                    int i8 = data[i5++] & 255;
                    for (int i9 = 0; i9 < i8; i9++) {
                        defenseTable[iArr[7][0]][i9] = (short) ((data[i5++] & 255) + ((data[i5++] & 255) << 8));
                    }
                    iArr[7][0]++;
                    break;
                }
                case 9: {
                    pathGrid[iArr[9][0]][0] = (short) ((data[i5++] & 255) + ((data[i5++] & 255) << 8));
                    pathGrid[iArr[9][0]][1] = (short) ((data[i5++] & 255) + ((data[i5++] & 255) << 8));
                    int i8 = data[i5++] & 255;
                    for (int i9 = 2; i9 < i8 + 2; i9++) {
                        pathGrid[iArr[9][0]][i9] = (short) ((data[i5++] & 255) + ((data[i5++] & 255) << 8));
                    }
                    iArr[9][0]++;
                    break;
                }
                case 10: {
                    int i8 = data[i5++] & 255;
                    for (int i9 = 0; i9 < i8; i9++) {
                        heightGrid[iArr[10][0]][i9] = (short) ((data[i5++] & 255) + ((data[i5++] & 255) << 8));
                    }
                    iArr[10][0]++;
                    break;
                }
                case 11: {
                    int i8 = data[i5++] & 255;
                    for (int i9 = 0; i9 < i8; i9++) {
                        skillTable[iArr[11][0]][i9] = (short) ((data[i5++] & 255) + ((data[i5++] & 255) << 8));
                    }
                    iArr[11][0]++;
                    break;
                }
                case 12: {
                    int i8 = data[i5++] & 255;
                    for (int i9 = 0; i9 < i8; i9++) {
                        damageGrid[iArr[12][0]][i9] = (short) ((data[i5++] & 255) + ((data[i5++] & 255) << 8));
                    }
                    iArr[12][0]++;
                    break;
                }
                case 13: {
                    int i8 = data[i5++] & 255;
                    for (int i9 = 0; i9 < i8; i9++) {
                        shopTable[iArr[13][0]][i9] = (short) ((data[i5++] & 255) + ((data[i5++] & 255) << 8));
                    }
                    iArr[13][0]++;
                    break;
                }
                case 14: {
                    int i8 = data[i5++] & 255;
                    for (int i9 = 0; i9 < i8; i9++) {
                        cardData[iArr[14][0]][i9] = (short) ((data[i5++] & 255) + ((data[i5++] & 255) << 8));
                    }
                    iArr[14][0]++;
                    break;
                }
                default:
                    break;
            }
        }
        // Each cardData row must have at least nine columns, since columns 6, 7 and 8 are read.
        byteBuffer = new byte[cardData.length * 3];
        for (int i6 = 0; i6 < byteBuffer.length; i6++) {
            byteBuffer[i6] = (byte) cardData[i6 / 3][6 + i6 % 3];
        }
        // Bubble sort in ascending order using signed byte comparison, so a stored 0xF0 (-16)
        // sorts before 5.
        for (int i6 = byteBuffer.length - 1; i6 > 0; i6--) {
            for (int i7 = 0; i7 < i6; i7++) {
                if (byteBuffer[i7 + 0] > byteBuffer[i7 + 1]) {
                    byte b = byteBuffer[i7 + 0];
                    byteBuffer[i7 + 0] = byteBuffer[i7 + 1];
                    byteBuffer[i7 + 1] = b;
                }
            }
        }
    }

    private static void releaseLevelAssets(int i) {
        // Group 2 always frees the fixed clip range 15 to 21, whatever its group list holds; other
        // groups free the ids listed in Groups.groupTable.
        SoundManager.stopAll();
        int i2;
        if (i == 2) {
            for (i2 = 15; i2 <= 21; i2++) {
                SoundManager.dataStreams[i2] = null;
                System.gc();
            }
        } else {
            for (int i22 = 0; i22 < Groups.groupTable[i].length; i22++) {
                SoundManager.dataStreams[Groups.groupTable[i][i22]] = null;
                System.gc();
            }
        }
    }

    private static void loadSoundGroup(int i) {
        int i2;
        loadPack("/snd", true);
        for (i2 = 0; i2 < Groups.groupTable[i].length; i2++) {
            int i3;
            if (i == 2) {
                // Group 2 clip ids are shifted by column 11 of the current levelTable row, so
                // loadMapData must have filled levelTable before this group loads.
                i3 = Groups.groupTable[i][i2] + levelTable[levelIndex][11];
            } else {
                i3 = Groups.groupTable[i][i2];
            }
            SoundManager.loadSound(loadResource2(i3), i3, i3 < 0 ? 1 : 2, SoundManager.preload);
            // Collecting after each clip keeps the peak memory of the load down to one clip at a
            // time.
            System.gc();
        }
        unloadPack();
    }

    private void advanceStage() {
        // Once cursorTarget reaches 15 it is no longer incremented, so each later call runs step
        // 15 again until cursorTarget is reset.
        if (cursorTarget != 15) {
            cursorTarget++;
        }
        // One step runs per call so loading is spread over many frames; steps with no case (4, 6,
        // 7, 12, 13) only move the progress bar forward.
        switch (cursorTarget) {
            case 1:
                // Entries 100 and 101 are the trailing pair that applyOffsets copies into
                // autoSaveTimer and bannerId.
                bufferA = new int[102];
                bufferA[100] = 52;
                bufferA[101] = 49;
                releaseImages();
                if (actionType == 1) {
                    loadLevel2(8);
                } else {
                    loadLevel2(9);
                }
                System.gc();
                break;
            case 2:
                errorIcon = null;
                // Sound groups 0 and 1 are loaded before loadMapData, because neither needs the
                // levelTable offset that group 2 uses.
                loadSoundGroup(0);
                loadSoundGroup(1);
                loadPack("/l", true);
                loadMapData();
                unloadPack();
                loadPack("/sm", true);
                break;
            case 3:
                loadSprite(13, 0);
                loadSprite(14, 1);
                break;
            case 5:
                loadSprite(16, 3);
                loadSprite(17, 4);
                loadSprite(18, 5);
                unloadPack();
                break;
            case 8:
                loadPack("/sm", true);
                loadSprite(44, 31);
                loadSprite(20, 7);
                loadSprite(22, 9);
                loadSprite(43, 30);
                loadSprite(44, 31);
                loadSprite(44, 31);
                break;
            case 9:
                loadSprite(19, 6);
                break;
            case 10:
                unloadPack();
                break;
            case 11:
                // background is created only when it is still missing and actionType is 0; a
                // failed load leaves it null.
                if (background == null && actionType == 0) {
                    try {
                        background = Image.createImage("/sp");
                    } catch (Exception e) {
                    }
                }
                break;
            case 14:
                switch (actionType) {
                    case 1:
                    case 2:
                    case 3:
                        // For action types 1 to 3, the group 2 clips are dropped and group 0 is
                        // reloaded before the final step.
                        releaseLevelAssets(2);
                        loadSoundGroup(0);
                        break;
                    default:
                        break;
                }
                break;
            case 15:
                switch (actionType) {
                    case 0:
                        setGameState(2);
                        break;
                    case 1:
                        startGame();
                        setGameState(26);
                        break;
                    case 2:
                        gameOver = true;
                        // Cursor index 1 lets applyOffsets choose the main menu's default item,
                        // either 616 or 26.
                        applyOffsets(mainMenu, 1);
                        if (paused) {
                            buttonPanels = new Effect[5];
                            loadPack("/si", true);
                            loadSprite(65, 15);
                            // The panel sprite is loaded only while paused is set, and frame 0 is
                            // reset the same way loadSprite resets special slots.
                            sprites[65].buildImage(0, 0, -1, -1);
                            unloadPack();
                        }
                        setGameState(3);
                        break;
                    case 4:
                        setGameState(22);
                        break;
                    default:
                        break;
                }
                // Resetting actionType here sends any later run of step 15 to case 2.
                actionType = 2;
                gcRequested = false;
                break;
            default:
                break;
        }
    }

    private static void drawBackground(Graphics graphics) {
        graphics.setColor(132387);
        // Clears the full 208 by 204 area before the progress bar is drawn over it.
        graphics.setClip(0, 0, 208, 204);
        graphics.fillRect(0, 0, 208, 204);
        if (cursorTarget >= 0) {
            // Progress is measured against 14, so drawProgressBar clamps step 15 to full width.
            drawProgressBar(graphics, cursorTarget, 14);
        }
    }

    private static void drawProgressBar(Graphics graphics, int i, int i2) {
        drawPanels(graphics, 0, 0, 50, 153, false, false);
        // Maps the step onto a bar 190 pixels wide: step 7 of 14 gives 95, and step 15 gives 203,
        // which is clamped to 190.
        i2 = (i * 190) / i2;
        if (i2 > 190) {
            i2 = 190;
        }
        graphics.setColor(132387);
        graphics.fillRect(13, 145, 183, 16);
        // The clip exposes only the left width+9 pixels of sprite 9, so the full bar image appears
        // to grow as loading goes on.
        graphics.setClip(0, 0, i2 + 9, 204);
        sprites[9].drawFrame(graphics, 0, 85, 153, 0);
        // The clip is restored so the centered caption is not cut off by the bar's clip.
        graphics.setClip(0, 0, 208, 204);
        try {
            // The 105th string is decoded as UTF-8; any decoding or drawing exception just leaves
            // the caption out.
            sprites[3].drawString(graphics, new String(loadResource(105), "UTF-8"), 104, 153, 3);
        } catch (Exception e) {
        }
    }

    private static void drawIntroFrame(Graphics graphics) {
        // Step 0 shows a title and text only; steps 1 to 10 show frame introStep-1 of sprite 16
        // with matching title and text ids, so step 3 uses frame 2, title 534 and text 566; steps
        // 12 to 15 use fixed entries, and step 11 or anything past 15 draws nothing.
        if (introStep < 1) {
            drawMenuEntry(graphics, 2, -1, -1, 649, introStep + 266);
        } else if (introStep < 11) {
            int i = introStep - 1;
            if (i == 18) {
                i++;
            }
            if (i == 19 || i == 19 || i == 19 || i == 19) {
                i -= 13;
            }
            drawMenuEntry(graphics, 2, 16, i, i + 532, i + 564);
        } else {
            switch (introStep - 11) {
                case 1:
                    drawMenuEntry(graphics, 2, 73, 0, 647, 363);
                    break;
                case 2:
                    drawMenuEntry(graphics, 2, 62, 6, 646, 365);
                    break;
                case 3:
                    drawMenuEntry(graphics, 2, 78, 12, 645, 366);
                    break;
                case 4:
                    drawMenuEntry(graphics, 2, 56, 13, 644, 368);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws a title (text id i4), an image (frame i3 of sprite slot i2) and a wrapped body (text
     * id i5) in font sprite i, skipping any part whose argument is negative.
     */
    private static void drawMenuEntry(Graphics graphics, int i, int i2, int i3, int i4, int i5) {
        sprites[i].reset();
        int i6 = 0;
        int i7 = 0;
        int i8 = 0;
        int i9 = 0;
        int i10 = 0;
        short[] sArr = null;
        if (i4 >= 0) {
            // Each part adds its height plus an 8-pixel gap to the total i10, which is used to
            // center the block vertically.
            i10 = (sprites[i].getLineHeight() + 0) + 8;
        }
        if (i2 >= 0) {
            sprites[i2].getBounds(Sprite.bounds, i3, 0, 0, 0);
            i6 = Sprite.bounds[0];
            i7 = Sprite.bounds[1];
            // Bounds are left, top, right, bottom, turned here into a width and a height.
            i8 = Sprite.bounds[2] - i6;
            i9 = Sprite.bounds[3] - i7;
            i10 += i9 + 8;
        }
        if (i5 >= 0) {
            sArr = sprites[i].wrapText(loadResource(i5), 200);
            // sArr[0]+1 rows are counted, each the font height plus its spacing; with height 10,
            // spacing 2 and sArr[0]=2 that adds 36.
            i10 += (sArr[0] + 1) * (sprites[i].getLineHeight() + sprites[i].lineSpacing);
        }
        // center the title, image and text block vertically
        int i11 = (127 - i10) >> 1;
        if (i4 >= 0) {
            sprites[i].drawString(graphics, formatLabel(i4), 104, i11, 17);
            i11 += sprites[i].getLineHeight() + 8;
        }
        if (i2 >= 0) {
            // Subtracting the left offset and half the width centers the frame on x=104, and
            // subtracting the top offset puts its top edge at i11.
            sprites[i2].drawFrame(graphics, i3, (104 - i6) - (i8 >> 1), i11 - i7, 0);
            i11 += i9 + 8;
        }
        if (i5 >= 0) {
            // Anchor 17 has the value of Graphics.TOP|Graphics.HCENTER; the text is wrapped again
            // with the same 200-pixel line breaks measured above.
            sprites[i].drawWrapped(graphics, loadResource(i5), sArr, 104, i11, 0, -1, 17);
        }
    }

    private static void loadSprite(int i, int i2) {
        // A slot that is already filled is left alone, so repeated calls are cheap and the
        // settings below are applied only once per load.
        if (sprites[i] == null) {
            sprites[i] = new Sprite();
            sprites[i].load(loadResource2(i2), 0);
            if (i == 77 || i == 65 || i == 18 || i == 64 || i == 20) {
                // i2 is reused as a frame counter once the resource index is no longer needed.
                for (i2 = 0; i2 < sprites[i].imageCount; i2++) {
                    sprites[i].buildImage(i2, 0, -1, -1);
                }
                if (i != 79) {
                    sprites[i].releaseData();
                }
            } else if (i == 50 || i == 58 || i == 16 || i == 78 || i == 46 || i == 71 || i == 56 || i == 75 || i == 79 || i == 67 || i == 2 || i == 3 || i == 66 || i == 19 || i == 88 || i == 83 || i == 11 || i == 99 || i == 100 || i == 62 || i == 17 || i == 70) {
                sprites[i].keepLoaded = true;
            } else if (i == 108) {
                sprites[i].remapColors(0, 2, -1);
            }
        }
    }

    private static void releaseOptionalSprites() {
        sprites[20] = null;
        sprites[22] = null;
        sprites[43] = null;
        sprites[44] = null;
        sprites[13] = null;
        sprites[14] = null;
        // Also clears slots 23 to 42, so every slot loaded in steps 3 and 8 is built again on a
        // later load.
        for (int i = 0; i < 20; i++) {
            sprites[23 + i] = null;
        }
    }

    private static void pushState() {
        // Pre-increment means the first push from an empty stack (-1) writes slot 0; pushes beyond
        // the arrays' size throw.
        stackDepth++;
        itemCooldowns[stackDepth] = screenState;
        menuStack[stackDepth] = activeMenu;
        slotStack[stackDepth] = cursorIndex;
        // Index 1 is the first menu item, since entry 0 is never an item.
        cursorIndex = 1;
        frameCounter = 0;
        elapsedMs2 = 0;
        // When gameOver is false the timers start at 5000 instead of 0.
        if (!gameOver) {
            frameCounter = 5000;
            elapsedMs2 = 5000;
        }
        openTimer = 8;
        comboDisplay = 0;
    }

    private static void popState() {
        // A saved state of 14 is restored without reactivating its menu, so activeMenu and
        // cursorIndex keep their current values.
        if (itemCooldowns[stackDepth] != 14) {
            applyOffsets(menuStack[stackDepth], slotStack[stackDepth]);
        }
        setGameState(itemCooldowns[stackDepth]);
        stackDepth--;
        frameCounter = 0;
        elapsedMs2 = 0;
        dirtyFlags = -1;
        flags = levelFlags;
        // Keeps the bits of levelFlags and adds 7168, the value applyOffsets also sets.
        flags |= 7168;
        if (activeMenu == bonusLevels || activeMenu == mainMenu) {
            gameOver = false;
        }
        // After this check gameOver is always true, whatever its value on entry.
        if (!gameOver) {
            frameCounter = 5000;
            elapsedMs2 = 5000;
            gameOver = true;
        }
    }

    private static void resetStateStack() {
        stackDepth = -1;
        frameCounter = 0;
        elapsedMs2 = 0;
        // Clears eight entries, so menuStack and slotStack must hold at least eight; stateStack
        // entries are left as they were.
        for (int i = 0; i < 8; i++) {
            menuStack[i] = null;
            slotStack[i] = 0;
        }
    }

    private static void switchMenu(int[] iArr) {
        // The main menu and bufferA act as roots: entering them does not push, so popState cannot
        // return past them.
        if (iArr == mainMenu || iArr == bufferA) {
            frameCounter = 0;
            elapsedMs2 = 0;
        } else {
            pushState();
        }
        // Scrolling screens other than the credits start the cursor on entry 2; all other menus
        // start on entry 1.
        if (isScrollingScreen(iArr) && iArr != creditsScreen) {
            applyOffsets(iArr, 2);
        } else {
            applyOffsets(iArr, 1);
        }
        if (!gameOver) {
            frameCounter = 5000;
            elapsedMs2 = 5000;
        }
    }

    private static int indexOfFlag(int[] iArr, int i) {
        // Skips entry 0 and the two trailing values; with id 24, an entry of 131096 (24 plus the
        // 131072 flag) still matches because only the low 16 bits are compared.
        for (int i2 = 1; i2 < iArr.length - 2; i2++) {
            if ((iArr[i2] & 65535) == i) {
                return i2;
            }
        }
        return -1;
    }

    private static void applyOffsets(int[] iArr, int i) {
        flags = 7168;
        openTimer = 8;
        comboDisplay = 0;
        if (iArr == animCodes) {
            if (SoundManager.isPlaying(12)) {
                SoundManager.stopAll();
            }
            // Clears bits 0x80000 and 0x10000 on item 54; this menu must contain item 54, or index
            // -1 throws.
            iArr[indexOfFlag(iArr, 54)] &= ~0x90000;
        }
        if (iArr == mainMenu) {
            if (!SoundManager.isPlaying(12) && !redrawRequested) {
                resumeSound = -1;
                SoundManager.stopAll();
                SoundManager.playSound(12, 1);
            }
            redrawRequested = false;
            int indexOfFlag = indexOfFlag(iArr, 26);
            int indexOfFlag2 = indexOfFlag(iArr, 616);
            int indexOfFlag3 = indexOfFlag(iArr, 24);
            // When animFrames[0] is 0, items 26 and 24 are hidden and 616 is shown; otherwise 24
            // and 26 are shown and 616 is hidden. The default cursor (1) moves to whichever of 616
            // or 26 is shown.
            if (animFrames[0] == 0) {
                if (indexOfFlag >= 0) {
                    iArr[indexOfFlag] |= 131072;
                }
                if (indexOfFlag3 >= 0) {
                    iArr[indexOfFlag3] |= 131072;
                }
                if (indexOfFlag2 >= 0) {
                    iArr[indexOfFlag2] &= -131073;
                    if (i == 1) {
                        i = indexOfFlag2;
                    }
                }
            } else {
                if (indexOfFlag3 >= 0) {
                    iArr[indexOfFlag3] &= -131073;
                }
                if (indexOfFlag2 >= 0) {
                    iArr[indexOfFlag2] |= 131072;
                }
                if (indexOfFlag >= 0) {
                    iArr[indexOfFlag] &= -131073;
                    if (i == 1) {
                        i = indexOfFlag;
                    }
                }
            }
        } else if (iArr == bonusLevels) {
            int indexOfFlag = indexOfFlag(iArr, 24);
            int indexOfFlag2 = indexOfFlag(iArr, 37);
            int indexOfFlag3 = indexOfFlag(iArr, 40);
            int indexOfFlag4 = indexOfFlag(iArr, 43);
            // All four items are shown first; when gameMode is not 9, all but item 43 are hidden
            // again. Each id must be present, since -1 would throw.
            iArr[indexOfFlag] &= -131073;
            iArr[indexOfFlag2] &= -131073;
            iArr[indexOfFlag3] &= -131073;
            iArr[indexOfFlag4] &= -131073;
            if (gameMode != 9) {
                iArr[indexOfFlag] |= 131072;
                iArr[indexOfFlag2] |= 131072;
                iArr[indexOfFlag3] |= 131072;
            }
        } else if (iArr == optionsMenu) {
            for (int i1 = 0; i1 < 5; i1++) {
                int indexOfFlag4 = indexOfFlag(iArr, pageRewardTexts[i1]);
                if (indexOfFlag4 >= 0) {
                    boolean z = true;
                    // Entry i1 checks clearedFlags i1*4 to i1*4+3, so entry 2 checks 8 to 11; bit
                    // 65536 is cleared only when all four are set.
                    for (int i2 = 0; i2 < 4; i2++) {
                        if (!clearedFlags[(i1 * 4) + i2]) {
                            z = false;
                        }
                    }
                    if (z) {
                        iArr[indexOfFlag4] &= -65537;
                    } else {
                        iArr[indexOfFlag4] |= 65536;
                    }
                }
            }
            int indexOfFlag = indexOfFlag(iArr, 628);
            // Item 628 must be present, since its index is used without a check.
            if (animFrames[7] == 10) {
                iArr[indexOfFlag] &= -65537;
            } else {
                iArr[indexOfFlag] |= 65536;
            }
        }
        activeMenu = iArr;
        cursorIndex = i;
        itemCount = 0;
        selectableCount = 0;
        // itemCount counts entries without the 131072 bit; selectableCount counts those that also lack
        // 524288, the ones the cursor may rest on.
        for (int i1 = 1; i1 <= activeMenu.length - 3; i1++) {
            if ((activeMenu[i1] & 131072) == 0) {
                itemCount++;
                if ((activeMenu[i1] & 524288) == 0) {
                    selectableCount++;
                }
            }
        }
        // 655360 is 131072|524288, so the cursor skips both kinds, wrapping from the last item
        // back to 1: with items 1 to 7 and 7 and 1 skipped, a cursor on 7 ends on 2. A positive
        // selectableCount guarantees the loop ends.
        if (selectableCount > 0) {
            while ((activeMenu[cursorIndex] & 655360) != 0) {
                cursorIndex++;
                if (cursorIndex > activeMenu.length - 3) {
                    cursorIndex = 1;
                }
            }
        }
        visibleRows = getCursorSpacing();
        updateCursorScroll();
        dirtyFlags = -1;
        // The menu's last two entries are trailing values, not items.
        autoSaveTimer = activeMenu[activeMenu.length - 2];
        bannerId = activeMenu[activeMenu.length - 1];
    }

    private static void drawBottomBar(Graphics graphics, int i, int i2) {
        int i3 = 0;
        // In debugMode the bar background is not painted on screen 14; the text labels are still
        // drawn.
        if (debugMode) {
            i3 = sprites[2].palette;
            if (screenState != 14) {
                graphics.setColor(backgroundColor);
                graphics.fillRect(0, 194, 208, 10);
                sprites[6].drawFrame(graphics, 14, 104, 194, 0);
            }
        } else {
            graphics.setColor(backgroundColor);
            graphics.fillRect(0, 194, 208, 10);
            sprites[6].drawFrame(graphics, 14, 104, 194, 0);
            i3 = sprites[2].palette;
        }
        // Text id 3 means no label; i2 is the left label, drawn at x=5 with anchor 36
        // (Graphics.BOTTOM|Graphics.LEFT), and i the right one, drawn at x=200 with anchor 40
        // (Graphics.BOTTOM|Graphics.RIGHT).
        if (i2 != 3) {
            sprites[2].drawText(graphics, loadResource(i2), 5, 203, 36);
        }
        if (i != 3) {
            sprites[2].drawText(graphics, loadResource(i), 200, 203, 40);
        }
        // Restores the sprite 2 state captured before the labels, so any change made while drawing
        // them does not carry over to other text drawn with this sprite.
        sprites[2].setPalette(i3);
    }

  /*
   * Runs the menu layer of the game. Each menu is an int array of command codes. Entries 1 to
   * length-3 are selectable rows, and the last two entries hold the left and right soft-key
   * commands. Each frame, updateGameFrame or updateIntroFrame calls updateGameLogic, which reads
   * keyMask, moves cursorIndex through activeMenu and hands chosen codes to handleCommand.
   * handleCommand switches menus, flips settings, saves and starts levels through setState. All
   * state is static and shared, and the layout helpers choose spacing by which array activeMenu
   * refers to, not by its contents.
   */


  /**
   * Holds menu and game state as static fields that the static methods below read and write. No
   * instance state is used here.
   */

    /**
     * Returns 3 for the main, options and animCodes menus, 7 for bonusLevels and 100 for all other
     * screens.
     */
    private static int getCursorSpacing() {
        return (activeMenu == mainMenu || activeMenu == optionsMenu || activeMenu == animCodes) ? 0x3 : (activeMenu == bonusLevels ? 0x7 : 100);
    }

    /**
     * The four compact menus are tested first and get 82. Screens in the scrolling set get 152,
     * and the rest get 104.
     */
    private static int getRowSpacing() {
        return (activeMenu == mainMenu || activeMenu == animCodes || activeMenu == bonusLevels || activeMenu == optionsMenu) ? 82 : ((isScrollingScreen(activeMenu)) ? 152 : 104);
    }

    /**
     * Returns a fixed width for each compact menu and 102 for any other screen.
     */
    private static int getColumnWidth() {
        if (activeMenu == mainMenu) return 126;
        if (activeMenu == animCodes) return 120;
        if (activeMenu == bonusLevels) return 104;
        return (activeMenu == optionsMenu) ? 63 : 102;
    }

    /**
     * Membership is tested by array identity. These screens stop the cursor at their ends instead
     * of wrapping it.
     */
    private static boolean isScrollingScreen(int[] menu) {
        return menu == keyCodesB || menu == actionCodes || menu == introScreen || menu == armorCodes || menu == loadScreen || menu == creditsScreen || menu == shopScreen || menu == gameOverMenu || menu == buttonCodes || menu == endScreen;
    }

    /**
     * For the toggle labels 39 to 42, appends resource 29 or 30 to the label to match the current
     * flag. Label 40 reads cancelled the other way round: true picks 30. Index 102 builds a
     * summary text. Every other index returns the plain resource.
     */
    private static byte[] getLocalizedText(int index) {
        if (index == 41) {
            return concatBytes(loadResource(index), loadResource((SoundManager.musicEnabled) ? 29 : 30));
        }
        if (index == 42) {
            return concatBytes(loadResource(index), loadResource((SoundManager.soundEnabled) ? 29 : 30));
        }
        if (index == 40) {
            return concatBytes(loadResource(index), loadResource(cancelled ? 30 : 29));
        }
        if (index == 39) {
            return concatBytes(loadResource(index), loadResource((hasSavedScore) ? 29 : 30));
        }
        if (index == 102) {
            // Building the summary copies cash into bestDistance and saves, so fetching this text
            // also persists the game.
            bestDistance = cash;
            saveGame();
            try {
                String text = null;
                // A zero elapsedMillis selects a one-line header without the formatted score.
                if (bonusScore != 0L) {
                    text = new String(loadResource(101), "UTF-8") + "\n";
                    text += new String(loadResource(283), "UTF-8") + " " + padWithMarker(formatScore(bonusScore)) + "\n\n";
                } else {
                    text = new String(loadResource(669), "UTF-8") + "\n";
                }
                text += new String(loadResource(102), "UTF-8");
                return text.getBytes("UTF-8");
            } catch (Exception e) {
            }
        }
        // Index 102 also ends here when string encoding throws, because the exception is
        // swallowed.
        return loadResource(index);
    }

    /**
     * Must run after cursorIndex is set, because it reads the flag bit of the current entry.
     */
    private static void updateCursorTiles() {
        autoSaveTimer = activeMenu[activeMenu.length - 2];
        bannerId = activeMenu[activeMenu.length - 1];
        // on a disabled entry, the "49" soft-key action is replaced by "3"
        if ((activeMenu[cursorIndex] & 0x10000) != 0) {
            if (autoSaveTimer == 49) {
                autoSaveTimer = 3;
            }
            if (bannerId == 49) {
                bannerId = 3;
            }
        }
    }

    /**
     * Chooses cursorTop so the cursor sits mid-window, counting only rows without bit 0x20000.
     * Example: visibleRows 5 gives viewRows 2. With the cursor at 10 and no hidden rows, the first
     * loop counts rows 9 and 8 and stops at j=7, so first is 8. The second loop starts at 11 and
     * finds 2 rows, so n = 8-(2-2) = 8 and rows 8 to 12 are shown. With only one row below, n
     * becomes 7 and the window shifts up.
     */
    private static void updateCursorScroll() {
        int viewRows = visibleRows / 2;
        if (itemCount > visibleRows) {
            // count visible rows above the cursor
            int above = 0;
            int j;
            for (j = cursorIndex - 1; j > 0 && above < viewRows; --j) {
                if ((activeMenu[j] & 0x20000) == 0x0) {
                    ++above;
                }
            }
            int first = j + 1;
            // count visible rows below the cursor
            int below = 0;
            // For odd visibleRows the count starts past the cursor row. For even values the cursor
            // row counts as one of the rows below.
            for (int i = cursorIndex + visibleRows % 2; i <= activeMenu.length - 3 && below < viewRows; ++i) {
                if ((activeMenu[i] & 0x20000) == 0x0) {
                    ++below;
                }
            }
            int n = first - (viewRows - below);
            if (n != cursorTop) {
                cursorTop = n;
            }
        } else {
            // A list that fits on screen always starts drawing at row 1.
            cursorTop = 1;
        }
    }

    /**
     * Ignores all input for the first 866 ms of elapsedMs2. After that, a pending dispatch takes
     * priority over keys. Otherwise the method runs the main-menu key sequences, grid or list
     * navigation, the soft keys and selection, and then applies any queued cursor step.
     */
    private static void updateGameLogic() {
        if (elapsedMs2 < 866L) {
            return;
        }
        // Example: cooldown3 is 433 and clampedFrameDelta is 50. After eight updates the value is 33,
        // and on the ninth it reaches -17 and the entry is dispatched.
        if (cooldown3 > 0 || !gameOver) {
            cooldown3 = (int) (cooldown3 - clampedFrameDelta);
            if (cooldown3 <= 0 || !gameOver) {
                handleCommand(activeMenu[cursorIndex]);
            }
            return;
        }
        if (blinkTimer > 0) {
            --blinkTimer;
        }
        if (brightness > 0) {
            --brightness;
        }
        if (activeMenu == mainMenu) {
            // A key matching the next shiftMasks step advances saveSlot and restarts the other
            // sequence. Completing it toggles blinkOn3, and a 60-update blinkTimer starts when the
            // toggle turns it on. Any other key restarts saveSlot.
            if ((keyMask & shiftMasks[saveSlot]) != 0x0) {
                ++saveSlot;
                downIndex = 0;
                if (saveSlot == shiftMasks.length) {
                    blinkOn3 = !blinkOn3;
                    saveSlot = 0;
                    if (blinkOn3) {
                        blinkTimer = 60;
                    }
                }
            } else if ((keyMask & downSequence[downIndex]) != 0x0) {
                ++downIndex;
                saveSlot = 0;
                // Completing downSequence calls unlockAll and starts a 60-update brightness
                // countdown, which is reduced by one each update above.
                if (downIndex == downSequence.length) {
                    unlockAll();
                    downIndex = 0;
                    brightness = 60;
                }
            } else if (keyMask != 0x0) {
                saveSlot = 0;
            }
        }
        int c = cursorIndex;
        int i = cursorSub;
        // bufferA is a grid with cursorIndex equal to row*10+col. Adding 90 or 10 mod 100 moves
        // one row back or forward with wrap, so row 0 goes to row 9.
        if (activeMenu == bufferA) {
            if ((keyMask & 0x101) != 0x0) {
                cursorIndex = (cursorIndex + 90) % 100;
            } else if ((keyMask & 0x4002) != 0x0) {
                cursorIndex = (cursorIndex + 10) % 100;
            } else if ((keyMask & 0x404) != 0x0) {
                // Moving back from column 0 lands on column 9, then jumps +8 to column 7 of the
                // same row. For example, 30 becomes 29 and then 37. Only columns 0 to 7 are
                // reachable.
                cursorIndex = (cursorIndex + 99) % 100;
                if (cursorIndex % 10 == 9) {
                    cursorIndex = (cursorIndex + 8) % 100;
                }
            } else if ((keyMask & 0x1008) != 0x0) {
                cursorIndex = (cursorIndex + 1) % 100;
                // Moving forward past column 7 wraps to column 0 of the same row. For example, 37
                // becomes 38 and then 30.
                if (cursorIndex % 10 == 8) {
                    cursorIndex -= 8;
                }
            }
        } else if (selectableCount > 0) {
            // Animates the highlight. The cursor row climbs by 2 up to 12, and the other rows fall
            // by 2 while positive.
            int j = 0;
            while (j < 14) {
                if (j != cursorIndex && rowHighlights[j] > 0) {
                    rowHighlights[j] -= 2;
                } else if (j == cursorIndex && rowHighlights[j] < 12) {
                    rowHighlights[j] += 2;
                }
                ++j;
            }
            // Vertical keys queue a one-row step in comboDisplay only when no step is pending.
            // Setting dragDirection to 2 makes the step apply two updates later, when the
            // countdown reaches 0.
            if ((keyMask & 0x101) != 0x0) {
                flags |= 0x2000;
                if (dragDirection < 0) {
                    comboDisplay = -1;
                    dragDirection = 2;
                }
            } else if ((keyMask & 0x4002) != 0x0) {
                flags |= 0x2000;
                if (dragDirection < 0) {
                    comboDisplay = 1;
                    dragDirection = 2;
                }
            }
        }
        if ((keyMask & 0x100000) != 0x0) {
            // The soft-key commands come from updateCursorTiles. A value of 3 is ignored.
            if (autoSaveTimer != 3) {
                handleCommand(autoSaveTimer);
            }
        } else if ((keyMask & 0x80000) != 0x0) {
            if (bannerId != 3) {
                handleCommand(bannerId);
            }
        } else if ((keyMask & 0x810) != 0x0) {
            dirtyFlags |= 0x20;
            // Selection only acts on entries without the disabled bit.
            if ((activeMenu[cursorIndex] & 0x10000) == 0x0) {
                if (activeMenu == bufferA) {
                    errorIcon = null;
                    // Maps the grid cell to a level number. For example, cell 23 gives currentLevel =
                    // 2*7+3 = 17 and levelIndex = 17/7 = 2.
                    currentLevel = (cursorIndex / 10 * 7 + cursorIndex % 10);
                    levelIndex = cursorIndex / 10;
                    gameOver = false;
                    levelIndex = currentLevel / 7;
                    gameMode = 9;
                    initCountdown();
                    setGameState(13);
                } else if (selectableCount > 0 && cooldown3 <= 0) {
                    switch (activeMenu[cursorIndex]) {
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
                        case 501: {
                            gameOver = false;
                            handleCommand(activeMenu[cursorIndex]);
                            break;
                        }
                        default: {
                            cooldown3 = 433;
                            break;
                        }
                    }
                }
            }
        }
        // Applies a queued step, skipping entries that carry any bit of 0x1A0000. Normal menus
        // wrap between rows 1 and length-3. Scrolling screens undo the step at either end, so the
        // cursor stays put.
        if (dragDirection == 0) {
            if (comboDisplay == 1) {
                do {
                    if (++cursorIndex > activeMenu.length - 3) {
                        if (isScrollingScreen(activeMenu)) {
                            --cursorIndex;
                        } else {
                            cursorIndex = 1;
                        }
                    }
                } while ((activeMenu[cursorIndex] & 0x1A0000) != 0x0);
                updateCursorScroll();
            } else if (comboDisplay == -1) {
                do {
                    if (--cursorIndex <= 0) {
                        if (isScrollingScreen(activeMenu)) {
                            ++cursorIndex;
                        } else {
                            cursorIndex = activeMenu.length - 3;
                        }
                    }
                } while ((activeMenu[cursorIndex] & 0x1A0000) != 0x0);
                updateCursorScroll();
            }
            // Any cursor change resets idleTicks to 5 and sets action flag 0x20.
            if (c != cursorIndex || i != cursorSub) {
                openTimer = 5;
                dirtyFlags |= 0x20;
            }
        }
        if (dragDirection >= 0) {
            --dragDirection;
        }
        if (cursorIndex != c) {
            cacheValid = false;
        }
    }

    /**
     * The low 16 bits select the command, and higher bits are flags. Bit 0x10000 exits before any
     * state changes, so gameOver keeps its value.
     */
    private static void handleCommand(final int a) {
        // entries flagged 0x10000 are disabled
        if ((a & 0x10000) != 0x0) {
            return;
        }
        int command = a & 0xFFFF;
        cacheValid = false;
        switch (command) {
            // Goes back. Leaving bufferA also saves and queues a text showing the value 1000000
            // through loadStory.
            case 1: {
                popState();
                packetBuffer = null;
                if (activeMenu == bufferA) {
                    saveGame();
                    try {
                        loadStory((new String(loadResource(283), "UTF-8") + " " + formatScoreAbbrev(1000000L, false)).getBytes("UTF-8"), false);
                    } catch (Exception e) {
                    }
                }
                break;
            }
            // Shared back action. animCodes saves first. The options and animCodes menus, the
            // credits screen, and the end screen when gcRequested is false ask for a redraw before
            // the state is popped.
            case 2:
            case 6:
            case 12:
            case 15:
            case 18:
            case 21:
            case 48: {
                if (activeMenu == animCodes) {
                    saveGame();
                }
                if (activeMenu == optionsMenu || activeMenu == animCodes) {
                    redrawRequested = true;
                    gameOver = false;
                }
                if ((activeMenu == endScreen && !gcRequested) || activeMenu == creditsScreen) {
                    redrawRequested = true;
                }
                popState();
                break;
            }
            case 5: {
                // Only in mode 9 with debugMode is livesLeft written into bgColorIndex before the
                // save.
                if (gameMode == 9 && debugMode) {
                    bgColorIndex = livesLeft;
                }
                saveGame();
                setGameState(1);
                break;
            }
            case 8: {
                hasSavedScore = true;
                switchMenu(buttonCodes);
                break;
            }
            case 9: {
                hasSavedScore = false;
                switchMenu(buttonCodes);
                break;
            }
            case 11: {
                if (gameMode == 9 && debugMode) {
                    bgColorIndex = livesLeft;
                }
                saveGame();
                // Same as code 5, but also sets actionType to 1 before returning to state 1.
                actionType = 1;
                setGameState(1);
                break;
            }
            case 14: {
                bgColorIndex = livesLeft;
                saveGame();
                exitRequested = true;
                break;
            }
            case 17: {
                // Clamps livesLeft so it never exceeds bgColorIndex before entering state 13.
                if (livesLeft > bgColorIndex) {
                    livesLeft = bgColorIndex;
                }
                setGameState(13);
                cursorTarget = 10;
                break;
            }
            case 20: {
                resetGame2();
                popState();
                // Queues resource 55 in packetBuffer. updateGameFrame shows it through loadStory
                // on any frame where the intro screen is not active.
                packetBuffer = loadResource(55);
                break;
            }
            case 22: {
                // Codes 22 and 23 set both sound flags the same way, save, and rebuild the state
                // stack from state 1.
                SoundManager.musicEnabled = true;
                SoundManager.soundEnabled = true;
                saveGame();
                resetStateStack();
                setGameState(1);
                break;
            }
            case 23: {
                SoundManager.musicEnabled = false;
                SoundManager.soundEnabled = false;
                saveGame();
                resetStateStack();
                setGameState(1);
                break;
            }
            case 24: {
                // Without debugMode, this opens state 26 instead of the load screen.
                if (!debugMode) {
                    setGameState(26);
                    break;
                }
                switchMenu(loadScreen);
                break;
            }
            case 26: {
                gameMode = 9;
                SoundManager.stopAll();
                errorIcon = null;
                // Selections 28 to 48 are shifted up by 21. For example, 30 becomes 51, so
                // levelIndex 51/7 = 7. The clamp keeps levelIndex at 7 or below.
                if (selected >= 28 && selected < 49) {
                    selected += 21;
                }
                levelIndex = selected / 7;
                if (levelIndex > 7) {
                    levelIndex = 7;
                }
                initCountdown();
                currentLevel = selected;
                setGameState(13);
                break;
            }
            case 27: {
                switchMenu(animCodes);
                break;
            }
            case 31: {
                gameMode = 10;
                SoundManager.stopAll();
                int y = 0;
                // Finds the highest index below 7 whose animFrames count is positive. The random
                // group is drawn from 0 up to that index.
                for (int i = 0; i < 7; i++) {
                    if (animFrames[i] > 0) {
                        y = i;
                    }
                }
                // Example: if the draws return 2 and 1, the level is 2+1*7 = 9 and levelIndex is
                // 9/7 = 1.
                int level = randomBelow(6) + randomBelow(y + 1) * 7;
                levelIndex = level / 7;
                initCountdown();
                currentLevel = level;
                setGameState(13);
                break;
            }
            case 32: {
                initPages(0, 32);
                break;
            }
            case 33: {
                initPages(1, 33);
                break;
            }
            case 34: {
                switchMenu(endScreen);
                break;
            }
            case 35: {
                setGameState(5);
                dirtyFlags = -1;
                autoSave = true;
                saveGame();
                byte[] bytes = loadResource(105);
                try {
                    // Text-loading failures are swallowed, and state 5 is already set at that
                    // point.
                    Platform.loadText(new String(bytes, "UTF-8"), 0);
                } catch (Exception ex) {
                }
                break;
            }
            case 36: {
                initPages(2, 36);
                break;
            }
            case 37:
                switchMenu(shopScreen);
                break;
            case 38: {
                popState();
                dirtyFlags = -1;
                break;
            }
            case 39: {
                hasSavedScore = !hasSavedScore;
                break;
            }
            case 40: {
                cancelled = !cancelled;
                break;
            }
            case 41: {
                // Both sound flags flip together. Turning on plays sound 4, and turning off resets
                // playback.
                SoundManager.musicEnabled = !SoundManager.musicEnabled;
                SoundManager.soundEnabled = !SoundManager.soundEnabled;
                if (SoundManager.musicEnabled) {
                    SoundManager.playSound(4, 1);
                } else {
                    SoundManager.stopAll();
                }
                break;
            }
            case 43: {
                if (debugMode) {
                    switchMenu(armorCodes);
                } else {
                    // Without debugMode, the main-menu offsets are applied and state 3 is entered
                    // instead of opening the armor screen.
                    applyOffsets(mainMenu, 1);
                    setGameState(3);
                }
                break;
            }
            case 49: {
                // Same selection rule as the select key: listed codes run at once, and others arm
                // the 433 ms cooldown.
                if (selectableCount > 0 && cooldown3 <= 0) {
                    switch (activeMenu[cursorIndex]) {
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
                        case 501: {
                            gameOver = false;
                            handleCommand(activeMenu[cursorIndex]);
                            break;
                        }
                        default: {
                            cooldown3 = 433;
                            break;
                        }
                    }
                }
                break;
            }
            case 52: {
                // On bufferA this opens keyCodesA. Everywhere else it acts as back.
                if (activeMenu == bufferA) {
                    switchMenu(keyCodesA);
                    break;
                }
                popState();
                break;
            }
            case 54: {
                switchMenu(actionCodes);
                break;
            }
            case 103: {
                if (gameMode == 9) {
                    // In mode 9, a non-positive livesLeft stores 3 and a positive one is copied. The
                    // game saves both before and after the level starts, so cash is persisted at
                    // both points.
                    if (livesLeft <= 0) {
                        bgColorIndex = 3;
                    } else {
                        bgColorIndex = livesLeft;
                    }
                }
                bestDistance = cash;
                saveGame();
                initCountdown();
                startLevel(currentLevel);
                setGameState(16);
                bestDistance = cash;
                saveGame();
                break;
            }
            case 104: {
                // Applies the same livesLeft rule as code 103, then returns to state 1 and saves after
                // the state change.
                if (gameMode == 9) {
                    if (livesLeft <= 0) {
                        bgColorIndex = 3;
                    } else {
                        bgColorIndex = livesLeft;
                    }
                }
                bestDistance = cash;
                setGameState(1);
                saveGame();
                break;
            }
            case 349: {
                // Marks every entry unlocked, sets each animFrames count to 10 and bestDistance to
                // 50000000, saves, and opens the bufferA grid.
                for (int i = 0; i < unlocked.length; i++) {
                    unlocked[i] = true;
                }
                for (int i = 0; i < animFrames.length; i++) {
                    animFrames[i] = 10;
                }
                bestDistance = 50000000L;
                saveGame();
                switchMenu(bufferA);
                break;
            }
            case 499: {
                // Codes 499 to 505 and 628 differ only in gameMode. Each picks a random group j
                // and starts at its first level, j*7.
                gameMode = 3;
                SoundManager.stopAll();
                int j = randomBelow(4);
                if (j == 4) {
                    j = 7;
                }
                levelIndex = j;
                initCountdown();
                currentLevel = j * 7;
                setGameState(13);
                break;
            }
            case 500: {
                gameMode = 0;
                SoundManager.stopAll();
                int j = randomBelow(4);
                if (j == 4) {
                    j = 7;
                }
                levelIndex = j;
                currentLevel = j * 7;
                initCountdown();
                setGameState(13);
                break;
            }
            case 501: {
                switchMenu(optionsMenu);
                break;
            }
            case 503: {
                gameMode = 1;
                SoundManager.stopAll();
                int j = randomBelow(4);
                if (j == 4) {
                    j = 7;
                }
                levelIndex = j;
                currentLevel = j * 7;
                initCountdown();
                setGameState(13);
                break;
            }
            case 504: {
                gameMode = 2;
                SoundManager.stopAll();
                int j = randomBelow(4);
                if (j == 4) {
                    j = 7;
                }
                levelIndex = j;
                currentLevel = j * 7;
                initCountdown();
                setGameState(13);
                break;
            }
            case 505: {
                gameMode = 5;
                SoundManager.stopAll();
                int j = randomBelow(4);
                if (j == 4) {
                    j = 7;
                }
                levelIndex = j;
                currentLevel = j * 7;
                initCountdown();
                setGameState(13);
                break;
            }
            case 616: {
                levelIndex = 0;
                switchMenu(creditsScreen);
                break;
            }
            case 619: {
                // Codes 619 and 620 differ only in the value given to cancelled before the same
                // refresh, load and state-26 sequence.
                cancelled = false;
                startGame();
                loadLevel2(8);
                setGameState(26);
                break;
            }
            case 620: {
                cancelled = true;
                startGame();
                loadLevel2(8);
                setGameState(26);
                break;
            }
            case 624: {
                initGalleryScreen();
                pushState();
                setGameState(29);
                break;
            }
            case 628: {
                // The flag is set just before it is tested, so this branch always starts a mode-8
                // level.
                deluxeEnabled = true;
                if (deluxeEnabled) {
                    gameMode = 8;
                    SoundManager.stopAll();
                    int j = randomBelow(4);
                    if (j == 4) {
                        j = 7;
                    }
                    levelIndex = j;
                    initCountdown();
                    currentLevel = j * 7;
                    setGameState(13);
                }
                break;
            }
            default: {
                break;
            }
        }
        // Marks the command as handled, which stops updateGameLogic from re-dispatching the entry
        // every update.
        gameOver = true;
    }

    /**
     * Per-frame driver for menu screens. Outside the paused main menu it runs updateGameLogic. On
     * the paused main menu it animates markers and waits for a key or for finished.
     */
    private static void updateGameFrame() {
        ++openTimer;
        // autoFire loads level 9 only on the first two frames and is cleared on any later frame.
        if (frameCounter <= 1 && autoFire) {
            loadLevel2(9);
        } else {
            autoFire = false;
        }
        if (activeMenu != introScreen && packetBuffer != null) {
            loadStory(packetBuffer, false);
        }
        if (activeMenu != mainMenu || !paused) {
            updateGameLogic();
            return;
        }
        if (elapsedMs2 > 866L) {
            // Java remainder keeps the sign of nextInt, so w spans 5889 to 47359 and w2 spans 3457
            // to 45183.
            int w = 26624 + random.nextInt() % 20736, w2 = 24320 + random.nextInt() % 20864;
            // A -1 marker spawns every 4th frame, and a -2 marker at fresh coordinates every 10th
            // frame.
            if (frameCounter % 4 == 0) {
                spawnMarker(w, w2, randomBelow(4), -1);
            }
            if (frameCounter % 10 == 0) {
                w = 26624 + random.nextInt() % 20736;
                w2 = 24320 + random.nextInt() % 20864;
                spawnMarker(w, w2, randomBelow(4), -2);
            }
            updateShots();
            // The screen stays paused until a key in mask 0x80810 is pressed or finished is
            // already set.
            if ((keyMask & 0x80810) == 0x0 && !finished) {
                return;
            }
            paused = false;
            buttonPanels = null;
            // finished is set only when elapsedMs2 passes 5000 ms with Config enabled, or 4000 ms
            // without it.
            if (elapsedMs2 > 5000L && Platform.launchOnExit) {
                finished = true;
            } else if (!Platform.launchOnExit && elapsedMs2 > 4000L) {
                finished = true;
            }
            saveGame();
            // With Config enabled, this repeats the sequence of command 35: enter state 5, save
            // and load text resource 105.
            if (Platform.launchOnExit) {
                setGameState(5);
                dirtyFlags = -1;
                autoSave = true;
                saveGame();
                byte[] bytes = loadResource(105);
                try {
                    Platform.loadText(new String(bytes, "UTF-8"), 0);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Raises fadeLevel2 by one per frame up to 10. Input is read only once it reaches 9, so from 0
     * the first nine frames ignore keys.
     */
    private static void updateIntroFrame() {
        ++openTimer;
        if (fadeLevel2 < 10) {
            ++fadeLevel2;
        }
        if (fadeLevel2 >= 9) {
            updateGameLogic();
        }
    }

  /*
   * Draws the menu and in-game screens of a MIDP canvas, working entirely from static state shared
   * across the class. paintMenu picks the level-select grid, a text list or a dialog, and the list
   * screen frames itself with drawPanels. The panels' slide-in and opening are driven by openTimer
   * when it is positive and by animTime otherwise. Once openTimer <= 0 and animTime >= 866, the
   * panels are fully open and menuDrawn latches, so later menu paints return at once until the flag
   * is cleared. paintGame paints the HUD, background, slots, sprites, actors, effects, items and
   * players in a fixed order, so each later layer covers the earlier ones.
   */

   // Draws the two panels sliding in and opening, driven by openTimer or, when it is not set, by animTime.
   private static void drawPanels(Graphics graphics, int topIndex, int bottomIndex, int height, int centerY,
         boolean coverTimed, boolean coverStepped) {
      // Fill colour for the band between the opened panels; it must be set before the sprite
      // calls, which reuse the same Graphics.
      graphics.setColor(beatCounter);
      Sprite.setGraphics(graphics);
      boolean flag = false;
      boolean flag2 = false;
      // -1/-1 and -2/-2 select the two special panel pairs
      if (topIndex == -1 && bottomIndex == -1)
         flag = true;
      if (topIndex == -2 && bottomIndex == -2)
         flag2 = true;
      // Stepped phase one (openTimer 1..172): each panel is offset from centre by 13866 /
      // openTimer. At 172 that is 80, so the top panel lands at 24 + 80 = 104 and the bottom one
      // at 184 - 80 = 104, and the two meet at the centre.
      if (cooldown3 > 0) {
         if (cooldown3 < 173) {
            // The cover frames are pinned at the centre while the offset exceeds 288, which holds
            // for openTimer <= 47 (13866 / 47 = 295, but 13866 / 48 = 288).
            if (184 - 13866 / cooldown3 < -104 && coverStepped) {
               sprites[6].drawFrame(graphics, 13, 104, centerY, 0);
               sprites[6].drawFrame(graphics, 14, 104, centerY, 0);
            }
            // Frames 13 and 14 trail the sliding panels by 240 pixels on each side.
            sprites[6].drawFrame(graphics, 13, 184 - 13866 / cooldown3 + 240, centerY, 0);
            sprites[6].drawFrame(graphics, 14, 24 + 13866 / cooldown3 - 240, centerY, 0);
            if (flag)
               sprites[6].drawFrame(graphics, 23, 24 + 13866 / cooldown3, centerY, 0);
            else if (flag2)
               sprites[6].drawFrame(graphics, 25, 24 + 13866 / cooldown3, centerY, 0);
            else
               sprites[6].drawFrame(graphics, 1 + topIndex, 24 + 13866 / cooldown3, centerY, 0);
            if (flag)
               sprites[6].drawFrame(graphics, 24, 184 - 13866 / cooldown3, centerY, 0);
            else if (flag2)
               sprites[6].drawFrame(graphics, 26, 184 - 13866 / cooldown3, centerY, 0);
            else
               sprites[6].drawFrame(graphics, 7 + bottomIndex, 184 - 13866 / cooldown3, centerY, 0);
         } else if (cooldown3 <= 433) {
            if (flag)
               sprites[6].drawFrame(graphics, 23, 104, centerY - (cooldown3 - 173)
                     * (height >> 1) / 300 * 208 / 240, 0);
            else if (flag2)
               sprites[6].drawFrame(graphics, 25, 104, centerY - (cooldown3 - 173)
                     * (height >> 1) / 300 * 208 / 240, 0);
            else
               sprites[6].drawFrame(graphics, 1 + topIndex, 104, centerY - (cooldown3 - 173)
                     * (height >> 1) / 300 * 208 / 240, 0);
            // Top decoration i slides in from the right during its own 86-tick window. Its x is
            // 104 + (173 + 86(i + 1) - openTimer), so for i = 0 it starts at 190 and reaches 104
            // at 259. After that it switches to its resting frame 12 + i.
            for (int i = 0; i <= topIndex; ++i)
               if (cooldown3 < 173 + 86 * (i + 1))
                  sprites[7].drawFrame(graphics, i,
                        104 - cooldown3 + (173 + 86 * (i + 1)), centerY
                              - (cooldown3 - 173) * (height >> 1) / 300
                              * 208 / 240,
                        0);
               else
                  sprites[7].drawFrame(graphics, 12 + i, 104, centerY - (cooldown3 - 173)
                        * (height >> 1) / 300 * 208 / 240, 0);
            if (flag) {
               sprites[6].drawFrame(graphics, 24, 104, centerY + (cooldown3 - 173)
                     * (height >> 1) / 300 * 208 / 240, 0);
               sprites[7].drawFrame(graphics, 26, 104 + cooldown3 - 259, centerY
                     + (cooldown3 - 173) * (height >> 1) / 300 * 208 / 240, 0);
               sprites[7].drawFrame(graphics, 28, -cooldown3 + 259, centerY - (cooldown3 - 173)
                     * (height >> 1) / 300 * 208 / 240, 0);
            } else if (flag2) {
               // In this pair the side frames 33 and 35 slide for the first 86 ticks and are then
               // held at x 104.
               sprites[6].drawFrame(graphics, 26, 104, centerY + (cooldown3 - 173)
                     * (height >> 1) / 300 * 208 / 240, 0);
               if (cooldown3 < 259) {
                  sprites[7].drawFrame(graphics, 33, 104 + cooldown3 - 259, centerY
                        + (cooldown3 - 173) * (height >> 1) / 300 * 208 / 240, 0);
                  sprites[7].drawFrame(graphics, 35, 104 - cooldown3 + 259, centerY - (cooldown3 - 173)
                        * (height >> 1) / 300 * 208 / 240, 0);
               } else {
                  sprites[7].drawFrame(graphics, 33, 104, centerY + (cooldown3 - 173)
                        * (height >> 1) / 300 * 208 / 240, 0);
                  sprites[7].drawFrame(graphics, 35, 104, centerY - (cooldown3 - 173)
                        * (height >> 1) / 300 * 208 / 240, 0);
               }
            } else
               sprites[6].drawFrame(graphics, 7 + bottomIndex, 104, centerY + (cooldown3 - 173)
                     * (height >> 1) / 300 * 208 / 240, 0);
            // Mirror of the top loop: bottom decorations slide in from the left with frames 6 + i
            // and rest on frames 18 + i.
            for (int i = 0; i <= bottomIndex; ++i)
               if (cooldown3 < 173 + 86 * (i + 1))
                  sprites[7].drawFrame(graphics, 6 + i,
                        104 + cooldown3 - (173 + 86 * (i + 1)), centerY
                              + (cooldown3 - 173) * (height >> 1) / 300
                              * 208 / 240,
                        0);
               else
                  sprites[7].drawFrame(graphics, 18 + i, 104,
                        centerY + (cooldown3 - 173) * (height >> 1) / 300 * 208 / 240, 0);
            // Fills the gap between the panels, starting one pixel below the top panel. The height
            // is rounded down to an even number by >> 1 << 1 so the band splits evenly around
            // centerY.
            graphics.fillRect(0, centerY - (cooldown3 - 173)
                  * (height >> 1) / 300 * 208 / 240 + 1, 208,
                  (cooldown3 - 173) * height / 300 * 208 / 240 >> 1 << 1);
         } else {
            // Past 433 everything is drawn at its resting place, height / 2 above and below
            // centerY.
            if (flag) {
               sprites[6].drawFrame(graphics, 23, 104, centerY - (height >> 1), 0);
               sprites[6].drawFrame(graphics, 24, 104, centerY + (height >> 1), 0);
               sprites[7].drawFrame(graphics, 27, 104, centerY + (height >> 1), 0);
               sprites[7].drawFrame(graphics, 29, 104, centerY - (height >> 1), 0);
            } else if (flag2) {
               sprites[6].drawFrame(graphics, 25, 104, centerY - (height >> 1), 0);
               sprites[6].drawFrame(graphics, 26, 104, centerY + (height >> 1), 0);
               sprites[7].drawFrame(graphics, 34, 104, centerY + (height >> 1), 0);
               sprites[7].drawFrame(graphics, 36, 104, centerY - (height >> 1), 0);
            } else {
               sprites[6].drawFrame(graphics, 1 + topIndex, 104, centerY - (height >> 1), 0);
               sprites[6].drawFrame(graphics, 7 + bottomIndex, 104, centerY + (height >> 1), 0);
            }
            for (int i = 0; i <= topIndex; ++i)
               sprites[7].drawFrame(graphics, 12 + i, 104, centerY - (height >> 1), 0);

            for (int i = 0; i <= bottomIndex; ++i)
               sprites[7].drawFrame(graphics, 18 + i, 104, centerY + (height >> 1), 0);
         }
      } else {
         // In timed mode the two Effect objects take the top index and 7 + bottom index as their
         // states.
         primaryEffect.setAnimation((byte) topIndex);
         secondaryEffect.setAnimation((byte) (7 + bottomIndex));
         if (elapsedMs2 < 520L) {
            // Avoids a division by zero in the 41600 / animTime terms below; the 1 is written back
            // to the shared clock.
            if (elapsedMs2 == 0L)
               elapsedMs2 = 1L;
            // Same pinning as the stepped case: 41600 / animTime exceeds 288 only for animTime <=
            // 143.
            if ((int) (184L - 41600L / elapsedMs2) < -104 && coverTimed) {
               sprites[6].drawFrame(graphics, 13, 104, centerY, 0);
               sprites[6].drawFrame(graphics, 14, 104, centerY, 0);
            }
            // At animTime 519, 41600 / 519 = 80, so both panels reach x 104 just as phase one
            // ends.
            sprites[6].drawFrame(graphics, 13, (int) (184L - 41600L / elapsedMs2) + 240, centerY, 0);
            sprites[6].drawFrame(graphics, 14, (int) (24L + 41600L / elapsedMs2) - 240, centerY, 0);
            if (flag) {
               sprites[6].drawFrame(graphics, 23, (int) (24L + 41600L / elapsedMs2),
                     centerY, 0);
               sprites[6].drawFrame(graphics, 24, (int) (184L - 41600L / elapsedMs2),
                     centerY, 0);
            } else if (flag2) {
               sprites[6].drawFrame(graphics, 25, (int) (24L + 41600L / elapsedMs2),
                     centerY, 0);
               sprites[6].drawFrame(graphics, 26, (int) (184L - 41600L / elapsedMs2),
                     centerY, 0);
            } else {
               sprites[6].drawFrame(graphics, 1 + topIndex, (int) (24L + 41600L / elapsedMs2),
                     centerY, 0);
               sprites[6].drawFrame(graphics, 7 + bottomIndex, (int) (184L - 41600L / elapsedMs2),
                     centerY, 0);
            }
         } else if (elapsedMs2 < 866L) {
            // Same vertical spread as the stepped phase but over 400 ticks. With height 100 and
            // animTime 720 it gives 200 * 50 / 400 = 25, then 21 pixels.
            if (flag) {
               sprites[6].drawFrame(graphics, 23, 104, (int) (centerY - (elapsedMs2 - 520L)
                     * (height >> 1) / 400L * 208L / 240L), 0);
               sprites[6].drawFrame(graphics, 24, 104, (int) (centerY + (elapsedMs2 - 520L)
                     * (height >> 1) / 400L * 208L / 240L), 0);
               // The special pair's side frames slide during the first 86 ticks (520..605), then
               // switch to the static frames 27 and 29.
               if (elapsedMs2 < 606L) {
                  sprites[7].drawFrame(graphics, 28, (int) (104L - elapsedMs2 + 606L),
                        (int) (centerY - (elapsedMs2 - 520L) * (height >> 1)
                              / 400L * 208L / 240L),
                        0);
                  sprites[7].drawFrame(graphics, 26, (int) (104L + elapsedMs2 - 606L),
                        (int) (centerY + (elapsedMs2 - 520L) * (height >> 1)
                              / 400L * 208L / 240L),
                        0);
               } else {
                  sprites[7].drawFrame(graphics, 27, 104, (int) (centerY + (elapsedMs2 - 520L)
                        * (height >> 1) / 400L * 208L / 240L), 0);
                  sprites[7].drawFrame(graphics, 29, 104, (int) (centerY - (elapsedMs2 - 520L)
                        * (height >> 1) / 400L * 208L / 240L), 0);
               }
            } else if (flag2) {
               sprites[6].drawFrame(graphics, 25, 104, (int) (centerY - (elapsedMs2 - 520L)
                     * (height >> 1) / 400L * 208L / 240L), 0);
               sprites[6].drawFrame(graphics, 26, 104, (int) (centerY + (elapsedMs2 - 520L)
                     * (height >> 1) / 400L * 208L / 240L), 0);
               if (elapsedMs2 < 606L) {
                  sprites[7].drawFrame(graphics, 35, (int) (104L - elapsedMs2 + 606L),
                        (int) (centerY - (elapsedMs2 - 520L) * (height >> 1)
                              / 400L * 208L / 240L),
                        0);
                  sprites[7].drawFrame(graphics, 33, (int) (104L + elapsedMs2 - 606L),
                        (int) (centerY + (elapsedMs2 - 520L) * (height >> 1)
                              / 400L * 208L / 240L),
                        0);
               } else {
                  sprites[7].drawFrame(graphics, 34, 104, (int) (centerY + (elapsedMs2 - 520L)
                        * (height >> 1) / 400L * 208L / 240L), 0);
                  sprites[7].drawFrame(graphics, 36, 104, (int) (centerY - (elapsedMs2 - 520L)
                        * (height >> 1) / 400L * 208L / 240L), 0);
               }
            } else {
               sprites[6].drawFrame(graphics, 1 + topIndex, 104, (int) (centerY - (elapsedMs2 - 520L)
                     * (height >> 1) / 400L * 208L / 240L), 0);
               sprites[6].drawFrame(graphics, 7 + bottomIndex, 104, (int) (centerY + (elapsedMs2 - 520L)
                     * (height >> 1) / 400L * 208L / 240L), 0);
            }
            // Window end for decoration i is 520 + 86(i + 1), so with topIndex 1 the second
            // decoration settles at 692.
            for (int i = 0; i <= topIndex; ++i)
               if (elapsedMs2 < 520 + 86 * (i + 1))
                  sprites[7].drawFrame(
                        graphics,
                        i,
                        (int) (104L - elapsedMs2 + (520 + 86 * (i + 1))),
                        (int) (centerY - (elapsedMs2 - 520L) * (height >> 1)
                              / 400L * 208L / 240L),
                        0);
               else
                  sprites[7].drawFrame(graphics, 12 + i, 104, (int) (centerY - (elapsedMs2 - 520L) * (height >> 1)
                        / 400L * 208L / 240L), 0);
            for (int i = 0; i <= bottomIndex; ++i)
               if (elapsedMs2 < 520 + 86 * (i + 1))
                  sprites[7].drawFrame(graphics, 6 + i,
                        (int) (104L + elapsedMs2 - (520 + 86 * (i + 1))),
                        (int) (centerY + (elapsedMs2 - 520L) * (height >> 1)
                              / 400L * 208L / 240L), 0);
               else
                  sprites[7].drawFrame(graphics, 18 + i, 104, (int) (centerY + (elapsedMs2 - 520L) * (height >> 1)
                        / 400L * 208L / 240L), 0);
            // Same even-height band as the stepped phase, in long arithmetic because animTime is a
            // long.
            graphics.fillRect(0, (int) (centerY - (elapsedMs2 - 520L) * (height >> 1)
                  / 400L * 208L / 240L) + 1, 208,
                  (int) ((elapsedMs2 - 520L) * height / 400L * 208L / 240L >> 1 << 1));
         } else {
            if (flag) {
               sprites[6].drawFrame(graphics, 23, 104, centerY - (height >> 1), 0);
               sprites[6].drawFrame(graphics, 24, 104, centerY + (height >> 1), 0);
               sprites[7].drawFrame(graphics, 27, 104, centerY + (height >> 1), 0);
               sprites[7].drawFrame(graphics, 29, 104, centerY - (height >> 1), 0);
            } else if (flag2) {
               sprites[6].drawFrame(graphics, 25, 104, centerY - (height >> 1), 0);
               sprites[6].drawFrame(graphics, 26, 104, centerY + (height >> 1), 0);
               sprites[7].drawFrame(graphics, 34, 104, centerY + (height >> 1), 0);
               sprites[7].drawFrame(graphics, 36, 104, centerY - (height >> 1), 0);
            } else {
               sprites[6].drawFrame(graphics, 1 + topIndex, 104, centerY - (height >> 1), 0);
               sprites[6].drawFrame(graphics, 7 + bottomIndex, 104, centerY + (height >> 1), 0);
            }
            for (int i = 0; i <= topIndex; ++i)
               sprites[7].drawFrame(graphics, 12 + i, 104, centerY - (height >> 1), 0);

            for (int i = 0; i <= bottomIndex; ++i)
               sprites[7].drawFrame(graphics, 18 + i, 104, centerY + (height >> 1), 0);
            graphics.fillRect(0, centerY - (height >> 1) + 1, 208,
                  height >> 1 << 1);
         }
      }
   }

   /**
    * Runs updateMenu before choosing which screen to draw, so the drawing reflects its changes.
    * The level-select menu is recognised by identity, not by content.
    */
   private static void paintMenu(Graphics graphics) {
      if (cacheValid)
         return;
      updateMenu();
      // Limits painting to the 208x204 menu area.
      graphics.setClip(0, 0, 208, 204);
      if (activeMenu == bufferA)
         drawLevelSelect(graphics);
      else if (isScrollingScreen(activeMenu))
         drawMenuList(graphics);
      else
         drawMainPanel(graphics, true);
      // Latches only after the opening animation ends, so every animation frame is still painted.
      if (cooldown3 <= 0 && elapsedMs2 >= 866L)
         cacheValid = true;
   }

   /**
    * Later calls paint over earlier ones, so the order of these calls sets the layering.
    */
   private static void paintPlayfield(Graphics graphics) {
      applyClip(graphics);
      drawHud(graphics);
      // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the background's top-left corner sits at y
      // 20, just below the HUD.
      graphics.drawImage(background, 0, 20, 20);
      drawPowerQueue(graphics);
      drawSprites(graphics, false);
      // Actors and the later layers are clipped to the 204-pixel field below the HUD strip.
      graphics.setClip(0, 20, 208, 204);
      for (int i = 0; i < bulletCount; ++i)
         bullets[i].draw(graphics);

      drawEffects(graphics);
      paintEffects(graphics);
      // Extra layers appear only in modes 5 and 0.
      if (gameMode == 5)
         drawPanelRow(graphics);
      else if (gameMode == 0)
         drawVersusPlayers(graphics);
      players[0].draw(graphics, false);
      if (players[1] != null && players[1].isLeader)
         players[0].draw(graphics, true);
   }

   private static void drawCurrentView(Graphics graphics) {
      drawMenuList(graphics);
   }

   /**
    * Same latch as paintMenu, so the list is not repainted once it is complete.
    */
   private static void drawMenuList(Graphics graphics) {
      if (cacheValid)
         return;
      graphics.setClip(0, 0, 208, 204);
      graphics.setColor(1247306);
      graphics.fillRect(0, 0, 208, 204);
      Sprite.setGraphics(graphics);
      // x is the column where items and their frames are drawn; y is treated as the vertical
      // centre of the list.
      int x = getRowSpacing();
      int y = getColumnWidth();
      sprites[2].setLineSpacing(2);
      // Example: lineSpacing 2 and line height 12 give a row height of 21. With 4 rows, offsetY =
      // 84 - 2 = 82 and listTop = y - 41.
      int rowHeight = sprites[2].lineSpacing + sprites[2].getLineHeight() + 7;
      int offsetY = menuRows * rowHeight - sprites[2].lineSpacing;
      int listTop = y - offsetY / 2;

      // Panels are 31 pixels taller than the list and centred 10 pixels above y, with two top
      // decorations and three bottom ones.
      drawPanels(graphics, 1, 2, offsetY + 31, y - 10, false, false);
      // Text and items are drawn only after the panels are fully open.
      if (cooldown3 <= 0 && elapsedMs2 >= 866L) {
         int rowY = listTop + (sprites[2].getLineHeight() / 2 - 7);
         // entry 0 is the menu's title
         if ((activeMenu[0] & 65535) != 3) {
            sprites[2].setLineSpacing(2);
            byte textId[] = getLocalizedText(activeMenu[0]);
            Sprite.setGraphics(graphics);
            // The title is wrapped to width 80 and drawn centred at x 52.
            short lineBreaks[] = sprites[2].wrapText(textId, 80);
            sprites[2].drawWrapped(textId, lineBreaks, 52, rowY + 3, 0, -1, 3);
         }
         // Item k is drawn at firstRowY + (k - 1) * rowHeight, half a row above rowY for the first
         // item.
         int firstRowY = rowY - (rowHeight >> 1);
         // The last two entries of currentMenu are not drawn as items.
         int itemCount = activeMenu.length - 3;
         measureMaxWidth(2, activeMenu);
         for (int item = 1; item <= itemCount; item++) {
            int itemId = activeMenu[item];
            int frameX = x;
            // The selected item gets highlight frame 6 and the sprites[3] font; the others get
            // frame 24 and the sprites[2] font.
            if (item == cursorIndex) {
               sprites[9].drawFrame(graphics, 6, frameX, firstRowY + (item - 1) * rowHeight, 0);
               sprites[3].drawText(graphics, getLocalizedText(itemId & 65535), x, firstRowY + (item - 1) * rowHeight, 3);
               // the scroll arrows are drawn with a fixed offset
               int savedOffset = tileOffset;
               tileOffset = -1;
               // Past the first item an up arrow is drawn half a row above the selection; on the
               // first item a down arrow is drawn below it. Frames 13 and 14 are the pressed
               // forms, shown while scrollTimer >= 0 and scrollDirection matches the arrow.
               if (item > 1) {
                  if (activeUnitCount >= 0 && groupCount == -1)
                     sprites[9].drawFrame(graphics, 13, 182, firstRowY + (item - 1) * rowHeight - (rowHeight >> 1), 0);
                  else
                     sprites[9].drawFrame(graphics, 9, 182, firstRowY + (item - 1) * rowHeight - (rowHeight >> 1) - tileOffset, 0);
               } else if (activeUnitCount >= 0 && groupCount == 1)
                  sprites[9].drawFrame(graphics, 14, 182, firstRowY + (item - 1) * rowHeight + (rowHeight >> 1) - 2, 0);
               else
                  sprites[9].drawFrame(graphics, 10, 182, firstRowY + (item - 1) * rowHeight + (rowHeight >> 1) + tileOffset - 2, 0);
               tileOffset = savedOffset;
            } else {
               sprites[9].drawFrame(graphics, 24, frameX, firstRowY + (item - 1) * rowHeight, 0);
               sprites[2].drawText(graphics, getLocalizedText(itemId & 65535), x, firstRowY + (item - 1) * rowHeight, 3);
            }
         }
         drawBottomBar(graphics, autoSaveTimer, bannerId);
         if (cooldown3 <= 0 && elapsedMs2 >= 866L)
            cacheValid = true;
      }

   }

   /**
    * Draws a 9-column by 10-row grid. The selection is matched as row * 10 + column, so indices
    * whose last digit is 9 never highlight a cell.
    */
   private static void drawLevelSelect(Graphics graphics) {
      Sprite.setGraphics(graphics);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 208, 204);
      // Example: menuSelection 34 highlights row 3, column 4, labelled "5", and drawLabelRow shows
      // row 3.
      for (int column = 0; column < 9; column++) {
         for (int row = 0; row < 10; row++) {
            if (row * 10 + column == cursorIndex) {
               graphics.setColor(65280);
               // The 20x20 highlight is taller than the 15-pixel row pitch, so it overlaps the
               // next row by 5 pixels.
               graphics.fillRect(40 + 20 * column, 10 + 15 * row, 20, 20);
            }
            // Columns 0..6 are labelled 1..7, and columns 7 and 8 are labelled B and C.
            if (column == 7)
               sprites[2].drawString("B", 50 + 20 * column, 20 + 15 * row, 3);
            else if (column == 8)
               sprites[2].drawString("C", 50 + 20 * column, 20 + 15 * row, 3);
            else
               sprites[2].drawString(new StringBuffer().append("").append(column + 1).toString(), 50 + 20 * column, 20 + 15 * row, 3);

         }

      }

      // Shows the label row for the selected grid row at y 125.
      drawLabelRow(graphics, 0, cursorIndex / 10, 125);
      graphics.setClip(0, 0, 208, 204);
      Sprite.setGraphics(graphics);
      drawBottomBar(graphics, autoSaveTimer, bannerId);
   }

   /**
    * Builds a row label from stacked frames of sprites[11] at x 97 + xOffset: frame 9, the row's
    * own frame 17 + rowFrames[rowIndex], frame 0, then each lit segment as frame 1 + segment.
    */
   private static void drawLabelRow(Graphics graphics, int xOffset, int rowIndex, int y) {
      graphics.setClip(xOffset + 0, 0, 208, 204);

      sprites[11].drawFrame(9, 97 + xOffset + 0, y, 0);
      sprites[11].drawFrame(17 + animFrames[rowIndex], 97 + xOffset + 0, y, 0);
      sprites[11].drawFrame(0, 97 + xOffset + 0, y, 0);
      // lit segments; blinking ones are hidden for half of every 500 ms
      for (int segment = 0; segment < 7; segment++)
         if (unlocked[rowIndex * 7 + segment] && (elapsedMs2 % 500L > 250L || !bossMode || !clearedFlags[segment]))
            sprites[11].drawFrame(1 + segment, 97 + xOffset + 0, y, 0);

      // Restores the full menu clip that the shifted clip replaced.
      graphics.setClip(0, 0, 208, 204);
   }

   private static void drawOverlay(Graphics graphics) {
      drawMainPanel(graphics, true);
   }

  /*
   * Draws the menu and information screens of a 208-pixel-wide canvas and handles paging between
   * information pages. drawMainPanel lays out the active menu around a centre point: title, a window
   * of item rows, cursor arrows and, on the title screen, captions shown at set times. It caches the
   * result through cacheValid. drawScreen picks which screen to draw. initPages, handlePageInput,
   * drawStatsPage and drawTextPage form the paged view: initPages sets the page count in netPort,
   * input clamps pageIndex to it, and the draw methods render that page with an "n/m" footer. All
   * state is shared through static fields.
   */

    /**
     * Paints the menu in layers chosen by flags: backdrop, side frames, sliding rows, logo and a
     * cleared band. It then draws the title and the visible item rows, but only once cooldown3 has
     * run out and 866 ms have passed. When refreshCounter is 0 and autoFire is set, it redraws
     * only the bottom strip. With showBackdrop false the backdrop fill is skipped.
     */
    private static void drawMainPanel(Graphics graphics, boolean showBackdrop) {
        if (cacheValid) {
            return;
        }
        updateCursorTiles();
        // This quick path repaints just the 15-pixel strip at y 189 with one frame and one label,
        // leaving the rest of the panel as it was.
        if (frameCounter == 0
                && autoFire) {
            graphics.setColor(backgroundColor);
            graphics.fillRect(0, 189, 208, 15);
            sprites[6].drawFrame(graphics, 14, 104, 189, 0);
            sprites[2].drawText(
                    loadResource(105), 104, 196, 3);
            return;
        } else {
            // Full repaint of the panel
            graphics.setClip(0, 0, 208, 204);
        }
        Sprite.setGraphics(graphics);

        // yl3 is the horizontal centre for the cursor frame and the title. yc3 is the vertical
        // centre the menu block is placed around.
        final int yl3 = getRowSpacing();
        final int yc3 = getColumnWidth();
        sprites[2].setLineSpacing(6);
        int k = 0;
        // This is the row pitch. For example, with spacing 6 and glyph height 10, yr1 = 19, and 4
        // items give k = 4 * 19 - 6 = 70.
        int yr1 = sprites[2].lineSpacing
                + sprites[2].getLineHeight() + 3;
        k = (itemCount * yr1) - sprites[2].lineSpacing;
        // When scrolling, only visibleRows rows take height. For example, 5 items with 3 visible
        // rows give k = 57 - 6 = 51.
        if (itemCount > visibleRows) {
            k = (visibleRows * yr1)
                    - sprites[2].lineSpacing;
        }
        // Adjust height for title
        if ((activeMenu[0] & 0xffff)
                != 3) {
            k += 10;
        }

        // i2 is the top of the block, set so the block is centred on yc3. The title code below
        // moves it further.
        int i2 = yc3 - (k / 2);
        int l2 = 0;

        // l2 is the title height, worked out as wrapped line count times line pitch. It feeds the
        // y positions of the sliding rows.
        if ((activeMenu[0] & 0xffff)
                != 3) {
            short[] si2 = sprites[2].wrapText(
                    getLocalizedText(activeMenu[0]),
                    80);
            l2 = si2[0]
                    * (sprites[2].lineSpacing
                    + sprites[2].getLineHeight());
        }

        if ((flags & 0x1c00) != 0
                && showBackdrop) {
            graphics.setColor(0x13084a);
            graphics.fillRect(0, 0, 208, 204);
        }
        if ((flags & 0x400) != 0
                && activeMenu == mainMenu) {
            // The palette is swapped to 10 only for the side frames and then restored, so the
            // shared sprite keeps its earlier palette.
            int lp = sprites[7].palette;
            sprites[7].setPalette(10);
            sprites[7].drawFrame(graphics,
                    30, 0, 35, 0);
            sprites[7].drawFrame(graphics,
                    31, 208, 35, 0);
            if (!paused) {
                sprites[7].drawFrame(graphics,
                        32, 104, 204, 0);
            }
            sprites[7].setPalette(lp);
        }

        if ((flags & 0x800) != 0) {
            if (activeMenu == mainMenu) {
                // The title screen runs a timed sequence and returns early, so it never reaches
                // the title or item-row drawing below.
                if (paused) {
                    if (finished) {
                        return;
                    }
                    drawPanels(graphics, 2, 0, k + 21 + l2, yc3, false, false);
                    if (buttonPanels != null) {
                        for (int j1 = 0; j1 < buttonCount; j1++) {
                            buttonPanels[j1].draw(graphics);
                        }
                    }

                    // Captions overlap in time windows. For example, at 2300 ms, 2300 % 500 = 300,
                    // which is at least 250, so the label is drawn; at 2100 ms the remainder is
                    // 100 and the label blinks off.
                    if (elapsedMs2 > 866L) {
                        if (elapsedMs2 > 2000L && elapsedMs2 < 3000L) {
                            // Blinking label
                            if (elapsedMs2 % 500L >= 250L) {
                                sprites[3].drawText(
                                        loadResource(291), 104, 112, 3);
                            }
                        }
                        if (elapsedMs2 > 3000L && elapsedMs2 < 5000L) {
                            short[] si2 = sprites[2].wrapText(getLocalizedText(666),
                                    208);
                            sprites[2].drawWrapped(graphics, getLocalizedText(666), si2, 104,
                                    105,
                                    0, -1, 17);
                        }
                        if (elapsedMs2 > 4000L && elapsedMs2 < 5000L) {
                            sprites[3].drawText(loadResource(628), 104, 137, 3);
                        }
                        // After 5000 ms, text 667 is shown if extras are unlocked. If not, the
                        // formatted label 291 appears only after 6000 ms, so nothing shows between
                        // 5000 and 6000.
                        if (elapsedMs2 > 5000L
                                && Platform.launchOnExit) {
                            short[] si2 = sprites[2].wrapText(getLocalizedText(667),
                                    208);
                            sprites[2].drawWrapped(graphics, getLocalizedText(667), si2, 104,
                                    112,
                                    0, -1, 17);
                        } else if (elapsedMs2 > 6000L) {
                            sprites[2].drawString(formatLabel(291), 104, 122, 3);
                        }
                    }
                    if (elapsedMs2 > 866L) {
                        drawBottomBar(graphics, 3, 26);
                    }
                    return;
                }
                drawPanels(graphics, 2, 0, k + 40 + l2, yc3, false, false);
            } else if (activeMenu == optionsMenu) {
                drawPanels(graphics, 1, 0, 153, 96, false, false);
            } else {
                drawPanels(graphics, 1, 0, k + 30 + l2, yc3, false, false);
            }
            drawBottomBar(graphics, autoSaveTimer, bannerId);
        }

        if ((flags & 0x1000) != 0) {
            if (activeMenu == mainMenu) {
                sprites[20].drawFrame(graphics, 0, 104, 18, 0);
            }
        }

        // Fills a band of even height centred on the menu. For example, y = 101 gives lll = 100
        // and yv = centre - 50 + 1. The clip stays set to this band for the drawing that follows.
        if ((flags & 0x2000) != 0) {
            int x = 0;
            int y = 0;
            if (activeMenu == mainMenu) {
                y = k + 40 + l2;
            } else if (activeMenu == optionsMenu) {
                y = 153;
            } else {
                y = k + 30 + l2;
            }
            graphics.setColor(backgroundColor);

            int yv = (activeMenu == optionsMenu
                    ? 96
                    : yc3)
                    - (y >> 1) + 1;
            int lll = (y >> 1) << 1;
            graphics.setClip(0, yv, 208, lll);
            graphics.fillRect(0, yv, 208, lll);
        }

        // Dropping to 1 clears every layer bit, so the backdrop and sliding rows are drawn only
        // until the intro time passes.
        if (elapsedMs2 > 866L) {
            flags = 1;
        }
        // The same condition is checked again at the end before cacheValid is set. The panel is
        // therefore cached only after a frame in which the rows were actually drawn.
        if (cooldown3 <= 0
                && elapsedMs2 >= 866L) {
            // Title text
            if ((activeMenu[0] & 0xffff)
                    != 3) {
                sprites[3].setLineSpacing(2);
                byte[] title = getLocalizedText(activeMenu[0]);

                Sprite.setGraphics(graphics);
                short[] si2 = sprites[3].wrapText(title, 80);
                int cx23 = si2[0]
                        * (sprites[3].lineSpacing
                        + sprites[3].getLineHeight());
                // The title is centred half its height plus 5 above the old i2. i2 then moves down
                // by the full height plus 10, so the rows start 5 pixels below the title.
                sprites[3].drawWrapped(title, si2,
                        yl3, i2 -= ((cx23 / 2)
                        + 5), 0, -1, 3);
                i2 += cx23;
                i2 += 10;
            }

            // i3 is the vertical centre of the first row. Each later drawn row adds yr1.
            int i3 = i2 + (sprites[2].getLineHeight() / 2);
            int chkmxPage;
            int t1 = 1;

            // By default items 1 to length - 3 are drawn. When scrolling, the window is cursorTop
            // to cursorTop + visibleRows - 1.
            int t2 = (activeMenu.length - 3);
            if (itemCount > visibleRows) {
                t1 = cursorTop;
                t2 = t1 + visibleRows - 1;
            }

            measureMaxWidth(2, activeMenu);

            int ld = 0;
            // ld counts only the rows actually drawn, so hidden entries leave no gap in the
            // layout.
            for (int ii = t1; ii <= t2; ii++) {
                chkmxPage = activeMenu[ii];
                // Hidden entries take no row; the visible window grows past them
                if ((chkmxPage & 0x20000)
                        != 0) {
                    if (itemCount > visibleRows) {
                        t2 = t2 + 1;
                    }
                    continue;
                }
                if ((chkmxPage & 0x20000)
                        == 0) {
                    ld++;
                    int op = sprites[9].palette;
                    // The selected row gets frame 0 at the centre column. Palette 9 is used only
                    // when the item has bit 0x10000, and the palette is restored right after.
                    if (ii == cursorIndex) {
                        if ((activeMenu[cursorIndex]
                                & 0x10000)
                                != 0) {
                            sprites[9].setPalette(9);
                        }
                        sprites[9].drawFrame(graphics,
                                0, yl3, i3
                                + (ld - 1) * yr1, 0);
                        sprites[9].setPalette(op);

                        // arrowGap is forced to -1 while the arrows are drawn and restored
                        // afterwards. The frames 9 and 10 therefore sit one pixel further from the
                        // row than half a pitch.
                        int slar = arrowGap;
                        arrowGap = -1;
                        // When dragDirection is 0 or more, comboDisplay picks which arrow shows
                        // its pressed frame: -1 gives frame 13 for the upper arrow, and 1 gives
                        // frame 14 for the lower one.
                        if (dragDirection >= 0
                                && comboDisplay == -1) {
                            sprites[9].drawFrame(graphics,
                                    13, 154 + 28, i3
                                    + (ld - 1)
                                    * yr1 - (yr1 >> 1), 0);
                        } else {
                            sprites[9].drawFrame(graphics,
                                    9, 154 + 28, i3
                                    + (ld - 1)
                                    * yr1 - (yr1 >> 1) - arrowGap, 0);
                        }
                        if (dragDirection >= 0
                                && comboDisplay == 1) {
                            sprites[9].drawFrame(graphics,
                                    14, 154 + 28, i3
                                    + (ld - 1)
                                    * yr1 + (yr1 >> 1) - 2, 0);
                        } else {
                            sprites[9].drawFrame(graphics,
                                    10, 154 + 28, i3
                                    + (ld - 1)
                                    * yr1 + (yr1 >> 1) + arrowGap - 2,
                                    0);
                        }
                        arrowGap = slar;
                    }

                    if (ii == cursorIndex) {
                        // The selected item's label appears only after idleTicks exceeds 4, so the
                        // label stays hidden for the first few idle ticks after the cursor moves.
                        if (openTimer > 4) {
                            // A main-menu item equal to 35 is drawn in palette 11. When autoSave
                            // is false, an icon is drawn 21 pixels past the measured label width.
                            int auxR = mainMenu == activeMenu && activeMenu[cursorIndex] == 35 ? 1 : 0;
                            int op2 = sprites[3].palette;
                            if (auxR != 0) {
                                sprites[3].setPalette(11);
                            }
                            int op3 = sprites[3].palette;
                            if ((activeMenu[cursorIndex] & 0x10000)
                                    != 0) {
                                sprites[3].setPalette(11);
                            }
                            sprites[3].drawText(graphics,
                                    getLocalizedText(chkmxPage & 0xffff), 10, i3
                                    + (ld - 1) * yr1, 6);
                            sprites[3].setPalette(op3);
                            if (auxR != 0) {
                                if (!autoSave) {
                                    // Decoding with "UTF-8" can throw. The empty catch then skips
                                    // only the icon; the label has already been drawn.
                                    try {
                                        sprites[14].drawFrame(0, 21
                                                + sprites[3].stringWidth(
                                                        new String(getLocalizedText(chkmxPage & 0xffff),
                                                                "UTF-8")),
                                                i3 + (ld - 1) * yr1 - 1,
                                                0);
                                    } catch (Exception e) {
                                    }
                                }
                                sprites[3].setPalette(op2);
                            }
                        }
                    } else {
                        // Unselected rows draw the label at x 138 and frame 3 at x 156. Flagged
                        // items also get a filled 16x8 box at x 148, centred on the row.
                        int auxR = mainMenu == activeMenu && activeMenu[ii] == 35 ? 1 : 0;
                        int op2 = sprites[2].palette;
                        if (auxR != 0) {
                            sprites[2].setPalette(10);
                        }
                        sprites[2].drawText(graphics,
                                getLocalizedText(chkmxPage & 0xffff), 138, i3
                                + (ld - 1) * yr1, 10);
                        sprites[9].drawFrame(graphics, 3, 156, i3
                                + (ld - 1)
                                * yr1, 0);
                        if ((activeMenu[ii] & 0x10000) != 0) {
                            graphics.setColor(0xbb1111);
                            graphics.fillRect(148, i3 + (ld - 1) * yr1 - 4, 16, 8);
                        }

                        if (auxR != 0) {
                            if (!autoSave) {
                                sprites[14].drawFrame(0, 142,
                                        i3 + (ld - 1) * yr1, 0);
                            }
                            sprites[2].setPalette(op2);
                        }
                    }
                }
            }
            // The options menu shows help text for the selected item, read from resource 597 + 2 *
            // (cursorIndex - 1). Slots 4 and 5 are remapped to 5 and 8. For example, cursorIndex 5
            // gives slot 5 and resource 607.
            if (activeMenu
                    == optionsMenu) {
                sprites[6].drawFrame(graphics, 14, 104, 111, 0);
                String inst = null;

                try {
                    sprites[2].setLineSpacing(2);

                    int yi1 = cursorIndex - 1;
                    if (yi1 == 4) {
                        yi1 = 5;
                    } else if (yi1 == 5) {
                        yi1 = 8;
                    }
                    inst = new String(loadResource(597 + yi1 * 2),
                            "UTF-8");
                    short[] widths = sprites[2].wrapText(inst.getBytes("UTF-8"), 208);

                    sprites[2].drawWrapped(graphics, inst.getBytes("UTF-8"), widths, 104, 113, 0, -1, 17);
                } catch (Exception e) {
                }
            }
            if (cooldown3 <= 0
                    && elapsedMs2 >= 866L) {
                cacheValid = true;
            }
        }
    }

    /**
     * The menu over a level that has finished loading (gcRequested): the map layer with its pause
     * buffer stays as the backdrop, and the panel is drawn over it without its own fill.
     */
    private static void drawBoard(Graphics graphics) {
        paintGame(graphics);
        drawMainPanel(graphics, false);
    }

    /**
     * Picks one screen per call in fixed priority: gcRequested first, then scrolling screens, then
     * the number grid when activeMenu is bufferA, then the overlay.
     */
    private static void drawScreen(Graphics graphics) {
        if (gcRequested) {
            drawBoard(graphics);
        } else if (isScrollingScreen(activeMenu)) {
            drawCurrentView(graphics);
        } else if (activeMenu == bufferA) {
            drawLevelSelect(graphics);
        } else {
            drawOverlay(graphics);
        }
    }

    /**
     * Always centred at (104, 102), the panel's fixed centre point.
     */
    private static void drawPanel(Graphics graphics, int width, int height) {
        drawFramedRect(graphics, 104, 102, width, height, 0x44005a, true);
    }

    /**
     * (x, y) is the rectangle's centre. The fill is inset by one pixel at the top and left and
     * ends one pixel short of the far edges.
     */
    private static void drawFramedRect(Graphics graphics, int x, int y, int width,
            int height, int fillColor, boolean filled) {
        // The top byte is set to 0xa0 whenever fillColor is non-zero or filled is true. A zero
        // colour with filled false is passed on as 0.
        if (fillColor != 0 || filled) {
            fillColor |= 0xa0000000;
        }
        // Compute top-left from center
        int left = x - (width >> 1);
        int top = y - (height >> 1);

        Sprite.setGraphics(graphics);
        graphics.setColor(fillColor);
        graphics.fillRect(left + 1, top + 1, width - 1, height - 1);
        for (int i = 0; i < 3; i++) {
            switch (i) {
                case 0:
                    graphics.setColor(0x7b4cfe);
                    break;
                case 1:
                    graphics.setColor(0x38d2ff);
                    break;
                case 2:
                    graphics.setColor(0x974cc4);
                    break;
            }
        }
    }

    /**
     * Returns the widest label among items 1 to length - 3. The first item is measured with
     * sprites[font] and the rest with sprites[2]. If decoding throws, the widest value found so
     * far is returned, which is 0 if the first one failed.
     */
    private static int measureMaxWidth(int font, int[] menu) {
        int max = 0;
        try {
            int pad = 0;
            int lastIndex = menu.length - 3;
            String text = new String(getLocalizedText(
                    menu[1] & 0xffff), "UTF-8");
            max = sprites[font].stringWidth(text);
            for (int i = 2; i <= lastIndex; i++) {
                text = new String(getLocalizedText(menu[i]
                        & 0xffff), "UTF-8");
                if (max < sprites[2].stringWidth(new String(getLocalizedText(menu[i] & 0xffff), "UTF-8"))) {
                    max = sprites[2].stringWidth(new String(getLocalizedText(menu[i] & 0xffff), "UTF-8"));
                }
            }
        } catch (Exception e) {
        }
        return max;
    }

    /**
     * Uses resource 346 as a template with an "X" placeholder. If "X" is first, the rest of the
     * template is appended to value. Otherwise the template minus its last character is put in
     * front. This branch also runs when there is no "X" at all. On any exception the value is
     * returned unchanged.
     */
    private static String padWithMarker(String value) {
        try {
            String spaces = new String(loadResource(346), "UTF-8");
            int idx = spaces.indexOf("X");
            if (idx == 0) {
                String right = spaces.substring(1);
                value = value.concat(right);
            } else {
                String left = spaces.substring(0, spaces.length() - 1);
                value = left.concat(value);
            }
        } catch (Exception e) {
        }
        return value;
    }

    private static void unlockAll() {
        for (int i = 0; i < 50; i++) {
            unlocked[i] = true;
        }
    }

    /**
     * Switches to state 6, goes back to the first page and sets the page count. For type 1 the
     * count starts at 1 and grows by one per "*" line among resources 109 to 263, so three
     * separators give four pages. Type 0 always gets 16 pages and any other type gets 7.
     */
    private static void initPages(int type, int i) {
        setGameState(6);
        frameCounter = 1;
        pageIndex = 0;
        netPort = 1;
        menuMode = type;
        if (type == 1) {
            // Each "*" line starts another page
            for (int m = 0; m < 155; m++) {
                byte[] b = loadResource(109 + m);
                // Missing resources are skipped, so gaps in the id range add no page.
                if (b == null) {
                    continue;
                }
                if (b.length == 1
                        && b[0] == '*') {
                    netPort++;
                }
            }
        } else if (type
                == 0) {
            netPort = 16;
        } else {
            netPort = 7;
        }
    }

    /**
     * Back is applied before forward, so both in one frame cancel out, except on page 0 where the
     * clamp leaves a net step forward. The exit bit clears paused and switches to state 3.
     */
    private static void handlePageInput() {
        if ((keyMask & 0x404) != 0) {
            pageIndex--;
            if (pageIndex < 0) {
                pageIndex = 0;
            }
        }
        if ((keyMask & 0x1008) != 0) {
            pageIndex++;
            if (pageIndex >= netPort) {
                pageIndex = netPort - 1;
            }
        }
        if ((keyMask & 0x100000) != 0) {
            gameOver = false;
            setGameState(3);
        }
    }

    /**
     * Page 0 shows overall totals, pages 1 to 5 show one record type each, and any later page
     * shows the remaining counters. Labels are drawn at x 6 and values at x 191, on rows 11 pixels
     * apart.
     */
    private static void drawStatsPage(Graphics graphics) {
        String lab;
        sprites[2].setLineSpacing(1);
        if (pageIndex < 1) {
            short[] si2 = sprites[3].wrapText(loadResource(289), 191);
            sprites[3].drawWrapped(loadResource(289), si2, 104, 43, 0, -1, 3);

            sprites[2].drawText(loadResource(657), 6, 60, 6);
            sprites[2].drawText(loadResource(651), 6, 71, 6);

            sprites[2].drawText(loadResource(658), 6, 82, 6);
            sprites[2].drawText(loadResource(659), 6, 93, 6);

            sprites[2].drawText(loadResource(653), 6, 104, 6);
            sprites[2].drawText(loadResource(652), 6, 115, 6);

            sprites[2].drawText(loadResource(662), 6, 126, 6);
            sprites[2].drawText(loadResource(660), 6, 137, 6);
            sprites[2].drawText(loadResource(661), 6, 148, 6);

            sprites[2].drawString(new StringBuffer().append("").append(achievementTimes[0]).toString(), 191, 60, 10);
            sprites[2].drawString(formatTime(achievementTimes[2], false), 191, 71, 10);
            sprites[2].drawString(new StringBuffer().append("").append(achievementTimes[1]).toString(), 191, 82, 10);
            sprites[2].drawString(new StringBuffer().append("").append(achievementTimes[3]).toString(), 191, 93, 10);
            sprites[2].drawString(new StringBuffer().append("").append(formatScore(achievementTimes[12])).toString(), 191, 104, 10);
            sprites[2].drawString(new StringBuffer().append("").append(achievementTimes[13]).toString(), 191, 115, 10);
            sprites[2].drawString(padWithMarker(formatScore(achievementTimes[14])), 191, 126, 10);
            sprites[2].drawString(padWithMarker(formatScore(achievementTimes[15])), 191, 137, 10);
            sprites[2].drawString(new StringBuffer().append("").append(achievementTimes[16]).toString(), 191, 148, 10);
        } else if (pageIndex < 6) {
            // Page 5 maps to type 7, not 4. Its block starts at 17 + 35 = 52, so it reads indices
            // 52, 53, 55 and 54.
            int typeIdx = pageIndex - 1;
            if (typeIdx == 4) {
                typeIdx = 7;
            }
            short[] si2 = sprites[3].wrapText(loadResource(289), 191);
            sprites[3].drawWrapped(loadResource(289), si2, 104, 43, 0, -1, 3);
            sprites[3].drawText(loadResource(90 + typeIdx), 104, 60, 3);

            sprites[2].drawText(loadResource(651), 6, 86, 6);
            // These sentinel values mark a record that was never set and are shown as "-".
            if (achievementTimes[17 + 5 * typeIdx] == 360000000L) {
                sprites[2].drawString("-", 191, 86, 10);
            } else {
                sprites[2].drawString(formatTime(achievementTimes[17 + 5 * typeIdx], false), 191, 86, 10);
            }

            sprites[2].drawText(loadResource(652), 6, 97, 6);
            if (achievementTimes[18 + 5 * typeIdx] == 999999L) {
                sprites[2].drawString("-", 191, 97, 10);
            } else {
                sprites[2].drawString(new StringBuffer().append("").append(achievementTimes[18 + 5 * typeIdx]).toString(), 191, 97, 10);
            }

            sprites[2].drawText(loadResource(653), 6, 108, 6);
            if (achievementTimes[20 + 5 * typeIdx] == 999999L) {
                sprites[2].drawString("-", 191, 108, 10);
            } else {
                sprites[2].drawString(new StringBuffer().append("").append(formatScore(achievementTimes[20 + 5 * typeIdx])).toString(), 191, 108, 10);
            }
            // Only type 7 has the extra timed row, read from the fourth long of its block.
            if (typeIdx == 7) {
                sprites[2].drawText(loadResource(654), 6, 119, 6);
                if (achievementTimes[19 + 5 * typeIdx] == 360000000L) {
                    sprites[2].drawString("-", 191, 119, 10);
                } else {
                    sprites[2].drawString(formatTime(achievementTimes[19 + 5 * typeIdx], false), 191, 119, 10);
                }
            }
        } else {
            short[] si2 = sprites[3].wrapText(loadResource(289), 191);
            sprites[3].drawWrapped(loadResource(289), si2, 104, 43, 0, -1, 3);

            sprites[2].drawText(loadResource(501), 6, 60, 6);
            sprites[2].drawText(loadResource(503), 6, 71, 6);

            sprites[2].drawText(loadResource(500), 6, 82, 6);
            sprites[2].drawText(loadResource(499), 6, 93, 6);

            sprites[2].drawText(loadResource(505), 6, 104, 6);
            sprites[2].drawText(loadResource(504), 6, 115, 6);

            sprites[2].drawText(loadResource(628), 6, 126, 6);

            sprites[2].drawText(loadResource(663), 191, 60, 10);
            sprites[2].drawString(new StringBuffer().append("").append(achievementTimes[4]).toString(), 191, 71, 10);
            sprites[2].drawString(new StringBuffer().append("").append(achievementTimes[6]).toString(), 191, 82, 10);
            sprites[2].drawString(new StringBuffer().append("").append(achievementTimes[7]).toString(), 191, 93, 10);
            sprites[2].drawString(new StringBuffer().append("").append(achievementTimes[8]).toString(), 191, 104, 10);
            sprites[2].drawString(new StringBuffer().append("").append(achievementTimes[5]).toString(), 191, 115, 10);
            sprites[2].drawString(new StringBuffer().append("").append(achievementTimes[11]).toString(), 191, 126, 10);
        }
        // The try exists because the "UTF-8" encoding call is declared to throw. A failure skips
        // the footer.
        String s = "";
        try {
            s.getBytes("UTF-8");
            lab = null;
            // The footer shows pageIndex + 1 of netPort. Each arrow is drawn only when there is a
            // page on that side.
            sprites[2].drawString(new StringBuffer().append(pageIndex + 1).append("/").append(netPort).toString(), 104, 184, 3);
            if (pageIndex > 0) {
                sprites[9].drawFrame(graphics, 12, 104 - (Sprite.textWidth >> 1) - arrowGap, 184, 0);
            }
            if (pageIndex < netPort - 1) {
                sprites[9].drawFrame(graphics, 11, 104 + (Sprite.textWidth >> 1) + arrowGap, 184, 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Text lines are read from resources starting at calloutY, up to stage lines. The lines of the
     * current page are joined into one buffer, wrapped to 191 pixels and drawn centred.
     */
    private static void drawTextPage(Graphics graphics) {
        sprites[2].setLineSpacing(1);
        int startLine = 0;
        int endLine;
        int targetPage = 0;
        // Pages are separated by lines holding a single "*"
        if (pageIndex != 0) {
            for (endLine = 0; endLine < calloutX; endLine++) {
                byte[] b = loadResource(calloutY + endLine);
                if (b == null) {
                    continue;
                }
                if (b.length == 1
                        && b[0] == '*') {
                    targetPage++;
                    if (targetPage
                            == pageIndex) {
                        startLine = endLine + 1;
                        break;
                    }
                }
            }
        }
        endLine = calloutX;
        // The search starts at startLine + 1, so the page's own first line is never taken as its
        // end. With no later separator, the page runs to stage.
        for (int i2 = startLine + 1; i2 < calloutX; i2++) {
            byte[] b = loadResource(calloutY + i2);
            if (b == null) {
                continue;
            }
            if (b.length == 1
                    && b[0] == '*') {
                endLine = i2;
                break;
            }
        }
        String s = "";
        try {
            byte[] buf = s.getBytes("UTF-8");
            for (int i = startLine; i < endLine; i++) {
                byte[] chunk = concatBytes(buf, loadResource(
                        calloutY + i));
                if (i == 0
                        && calloutY == 109) {
                    chunk = appendString(chunk, version);
                }
                // Lines are joined with newlines, and the last line of the page gets none.
                if (i != endLine - 1) {
                    chunk = appendString(chunk, "\n");
                }
                // The two appended spaces become the marker bytes 1 and -1
                buf = appendString(chunk, "  ");
                buf[buf.length - 2] = 1;
                buf[buf.length - 1] = -1;
            }
            // Only the first page draws the heading from calloutY - 1, above the text.
            if (pageIndex
                    == 0) {
                short[] si2 = sprites[3].wrapText(loadResource(
                        calloutY - 1), 208);
                sprites[3].drawWrapped(loadResource(calloutY - 1), si2, 104, 62, 0, -1, 3);
            }
            // Spacing is raised to 3 for the body text and then restored, so the footer is drawn
            // with the spacing that was set before.
            byte oldSpacing = sprites[2].lineSpacing;
            sprites[2].setLineSpacing(3);
            short[] si2 = sprites[2].wrapText(buf, 191);
            sprites[2].drawWrapped(buf, si2, 104, 98, 0, -1, 3);
            sprites[2].setLineSpacing(oldSpacing);
            sprites[2].drawString(new StringBuffer().append(pageIndex + 1).append("/").append(netPort).toString(), 104, 184, 3);
            if (pageIndex > 0) {
                sprites[9].drawFrame(graphics, 12, 104 - (Sprite.textWidth >> 1) - arrowGap, 184, 0);
            }
            if (pageIndex < netPort - 1) {
                sprites[9].drawFrame(graphics, 11, 104 + (Sprite.textWidth >> 1) + arrowGap, 184, 0);
            }
        } catch (Exception e) {
        }
    }

  /*
   * Runs several screens from shared static state: a paged help screen, a text scroller with
   * separate update and draw halves, a blocking message screen, and a skill menu that buys upgrades.
   * Each update method reads keyMask, frameCounter, elapsedMs2 and clampedFrameDelta and moves that
   * screen's fields, and the matching draw method paints from those same fields into a 208 by 204
   * area through the sprites array. Screens change through setGameState; loadStory saves the current
   * state with pushState so that updateReset can return to it with popState. Purchases go through
   * upgradeSkill, which prices them with skillCost and then has applySkillLevel copy the new level
   * into the gameplay fields it drives.
   */

	/**
	 * Draws help page pageIndex from resource 266 + pageIndex, wrapped to 191 pixels, with a
	 * "current/total" counter in which netPort is the total. Any exception from loading or
	 * decoding silently skips the rest of the page.
	 */
	private static void drawHelpPage(Graphics paramGraphics) {
		sprites[2].setLineSpacing(1);
		try {
			byte[] arrayOfByte = new String(loadResource(266 + pageIndex),
					"UTF-8").getBytes("UTF-8");
			// The body is drawn with animation 5, and afterwards the value read here is restored,
			// so the counter below uses the style that was set before the body.
			byte previousAnimation = sprites[2].lineSpacing;
			sprites[2].setLineSpacing(5);
			short[] arrayOfShort = sprites[2].wrapText(arrayOfByte, 191);
			sprites[2].drawWrapped(arrayOfByte, arrayOfShort, 8, 100, 0, -1, 6);
			sprites[2].setLineSpacing(previousAnimation);
			// page counter "current/total" with arrows on either side
			sprites[2].drawString(new StringBuffer().append(pageIndex + 1)
					.append("/").append(netPort).toString(), 104, 184, 3);
			// The arrows sit arrowGap pixels outside the counter, using Sprite.textWidth left by
			// drawString; e.g. a 20-pixel counter with arrowGap 4 puts the left arrow at 104 - 10
			// - 4 = 90 and the right one at 118.
			if (pageIndex > 0)
				sprites[9].drawFrame(paramGraphics, 12,
						104 - (Sprite.textWidth >> 1) - arrowGap, 184, 0);
			if (pageIndex < netPort - 1)
				sprites[9].drawFrame(paramGraphics, 11,
						104 + (Sprite.textWidth >> 1) + arrowGap, 184, 0);
		} catch (Exception exception) {}
	}

	/**
	 * Clears to black, stops sound 12 if it is playing, and picks the row layout and page body
	 * from menuMode: 1 draws the callout page with the callout at (155, 109), 0 draws the help
	 * text pages, and any other value draws the default page.
	 */
	private static void drawHelpScreen(Graphics paramGraphics) {
		if (SoundManager.isPlaying(12))
			SoundManager.stopAll();
		paramGraphics.setColor(0);
		paramGraphics.fillRect(0, 0, 208, 204);
		if (menuMode == 2) {
			drawPanels(paramGraphics, 1, 0, 127, 96, false, false);
		} else if (menuMode == 1) {
			drawPanels(paramGraphics, 1, 0, 130, 90, false, false);
		} else {
			drawPanels(paramGraphics, 1, 0, 114, 102, false, false);
		}
		sprites[2].setLineSpacing(2);
		if (menuMode == 1) {
			calloutX = 155;
			calloutY = 109;
		}
		drawBottomBar(paramGraphics, 48, 3);
		if (menuMode == 1) {
			drawTextPage(paramGraphics);
			return;
		}
		if (menuMode == 0) {
			drawHelpPage(paramGraphics);
			return;
		}
		drawStatsPage(paramGraphics);
	}

	/**
	 * Advances the scroller by one frame. creditsScroll has 8 fraction bits, so adding 384 moves
	 * it by 1.5 per frame before drawStoryText shifts it down. For the first ten frames
	 * creditsStart and creditsAngle slide by their speeds. After that, once elapsedMs2 reaches
	 * 866, keys either leave through setGameState(1) or reveal and turn pages. After the last
	 * page, the slides run backwards while cooldown3 counts down by frame time.
	 */
	private void updateStory() {
		int maxDepth;
		this.creditsScroll += 384;
		// drawBottomBar gets autoSaveTimer: 24 when gameMode is 9 and currentLevel is a multiple of 7,
		// 43 for modes other than 9 and 7, and otherwise the value is left unchanged.
		if (this.currentLevel % 7 == 0 && this.gameMode == 9) {
			this.autoSaveTimer = 24;
		} else if (this.gameMode != 9 && this.gameMode != 7) {
			this.autoSaveTimer = 43;
		}
		// Until the end, scrollOffset climbs toward 0 by half the frame delta and is clamped
		// there; e.g. -100 with a delta of 40 becomes -80.
		if (!this.cancelled) {
			this.nextState += this.clampedFrameDelta / 2L;
			if (this.nextState > 0)
				this.nextState = 0;
		}
		if (this.frameCounter > 10) {
			if (this.elapsedMs2 < 866L)
				return;
			// Bit 0x100000 leaves only in the same two mode cases that set autoSaveTimer, with
			// actionType 1 or 2; in any other mode the key does nothing.
			if ((this.keyMask & 0x100000) != 0) {
				if (this.currentLevel % 7 == 0 && this.gameMode == 9) {
					this.actionType = 1;
					setGameState(1);
				} else if (this.gameMode != 9 && this.gameMode != 7) {
					this.actionType = 2;
					setGameState(1);
				}
			} else if ((this.keyMask & 0x80810) != 0) {
				// maxDepth is how far creditsScroll >> 8 must reach for the page to count as
				// shown. Element 0 of lineEnds is the line count, pages hold 10 lines, and there
				// are two entries per line; e.g. with 25 lines on page 2, 25 < 30 makes it the
				// last page, and maxDepth is the text length minus lineEnds[39].
				if (this.creditsPageCount == 1) {
					maxDepth = this.creditsText.length();
				} else if (Sprite.lineBreaks[0] < (this.creditsPage + 1) * 10) {
					maxDepth = this.creditsText.length() - Sprite.lineBreaks[
							this.creditsPage * 10 * 2 - 1];
				} else {
					maxDepth = Sprite.lineBreaks[(
							this.creditsPage + 1) * 10 * 2 - 1];
				}
				// first press reveals the whole page, the next one turns it
				if (this.creditsScroll >> 8 < maxDepth) {
					// Jumping to the full text length, in fixed point, makes the next key press
					// always take the page-turn branch.
					this.creditsScroll = this.creditsText
							.length() << 8;
				} else {
					this.creditsScroll = 0;
					this.creditsPage++;
					// Passing the last page sets isFinished and starts cooldown3 at 433, unless a
					// countdown is already running.
					if (this.creditsPage == this.creditsPageCount) {
						this.cancelled = true;
						if (cooldown3 <= 0)
							cooldown3 = 433;
					}
				}
				// A nonzero dirtyFlags makes drawStory repaint the full frame.
				this.dirtyFlags = -1;
			}
		} else {
			this.creditsStart -= this.creditsSpeed;
			this.creditsAngle += this.creditsMaxScroll;
			this.dirtyFlags = -1;
		}
		// The same speeds are applied in reverse, so once finished the scroller slides back out.
		if (this.cancelled) {
			this.creditsAngle -= this.creditsMaxScroll;
			this.creditsStart += this.creditsSpeed;
			this.nextState -= (int)(this.clampedFrameDelta / 2L);
			if (cooldown3 > 0) {
				cooldown3 = (int)(cooldown3 - this.clampedFrameDelta);
				if (cooldown3 <= 0) {
					// When the countdown crosses zero, the state held in frameStep is entered and
					// errorIcon, which drawBackdrop paints, is released.
					setGameState(frameStep);
					this.errorIcon = null;
				}
			}
		}
	}

	/**
	 * Paints the full frame only while dirtyFlags is nonzero. The text layer is added once
	 * elapsedMs2 reaches 866 and no countdown is running.
	 */
	private void drawStory(Graphics paramGraphics) {
		// & ~0 keeps every bit, so this is true for any nonzero dirtyFlags.
		if ((this.dirtyFlags & ~0) != 0) {
			// Column 4 of the current levelTable row chooses the barColors pair for the top
			// gradient.
			fillGradient(0, 0, 208, 20,
					barColors[levelTable[this.laserState][4]][0],
					barColors[levelTable[this.laserState][4]][1], paramGraphics);
			paramGraphics.drawImage(boardImage, 0, 20, 20);
			// After the finish, the rows drop one pixel for every 8 units that cooldown3 falls
			// below 173; at 93 the y is 54 + 80 / 8 = 64.
			if (this.cancelled && cooldown3 < 173) {
				drawPanels(paramGraphics, 1, 1, 70,
						54 + (173 - cooldown3) / 8, false, true);
			} else {
				drawPanels(paramGraphics, 1, 1, 70, 54, false, true);
			}
			// Modes 9 and 10 add a 33-pixel strip at y 160 with resource 90 + levelIndex drawn at
			// scrollOffset + 8, so it slides as scrollOffset moves toward 0.
			if (this.gameMode == 9 || this.gameMode == 10) {
				paramGraphics.setColor(this.backgroundColor);
				paramGraphics.fillRect(0, 160, 208, 33);
				sprites[6].drawFrame(paramGraphics, 14, 104, 159, 0);
				sprites[3].drawText(
						loadResource(90 + this.laserState),
						this.nextState + 8, 165, 6);
				drawLabelRow(paramGraphics, this.nextState,
						this.laserState, 128);
			}
			drawBackdrop(paramGraphics);
			drawBottomBar(paramGraphics, this.autoSaveTimer,
					this.bannerId);
		}
		if (cooldown3 > 0 || this.elapsedMs2 < 866L)
			return;
		drawStoryText();
	}

	/**
	 * The clip is reset to the full area before the icon is drawn. creditsStart has 8 fraction
	 * bits, so the 53248 set by resetState puts the icon at x 208.
	 */
	private static void drawBackdrop(Graphics paramGraphics) {
		Sprite.setGraphics(paramGraphics);
		paramGraphics.setClip(0, 0, 208, 204);
		paramGraphics.drawImage(errorIcon, creditsStart >> 8, 192, 40);
	}

	/**
	 * Rewraps creditsText to 119 pixels on every call and stores the table in Sprite.lineBreaks, so
	 * updateStory's page limits come from the most recent draw. Draws up to 10 lines from line
	 * creditsPage * 10, shifted down by creditsAngle >> 8.
	 */
	private static void drawStoryText() {
		try {
			byte[] arrayOfByte = creditsText.getBytes(
					"UTF-8");
			sprites[2].setPalette(levelTable[laserState][3]);
			sprites[2].setLineSpacing(2);
			Sprite.lineBreaks = sprites[2].wrapText(arrayOfByte, 119);
			short s = 0;
			// s is the last entry of the previous page, so the reveal count from creditsScroll is
			// measured from the start of the current page.
			if (creditsPage != 0)
				s = Sprite.lineBreaks[creditsPage * 10 * 2 - 1];
			sprites[2].drawWrapped(arrayOfByte, Sprite.lineBreaks, 12,
					10 + (creditsAngle >> 8) + 15 - 6,
					creditsPage * 10, 10, 20,
					s + (creditsScroll >> 8));
		} catch (Exception exception) {}
	}

	/**
	 * Saves the current state, keeps the bytes and the flag for updateReset and drawLoadedPage,
	 * and switches to state 11.
	 */
	private static void loadStory(byte[] paramArrayOfByte,
			boolean paramBoolean) {
		pushState();
		packetBuffer = paramArrayOfByte;
		netActive = paramBoolean;
		setGameState(11);
	}

	/**
	 * Exceptions from the number grid are ignored. The panel height is the line count times the
	 * step i plus 10; e.g. 3 lines with a step of 12 gives 46.
	 */
	private static void drawLoadedPage(Graphics paramGraphics) {
		paramGraphics.setColor(858189);
		paramGraphics.fillRect(0, 0, 208, 204);
		if (activeMenu != animCodes && activeMenu == bufferA) {
			try {
				drawLevelSelect(paramGraphics);
			} catch (Exception e) {
			}
		}
		paramGraphics.setClip(0, 0, 208, 204);
		sprites[2].reset();
		short[] arrayOfShort = sprites[2].wrapText(packetBuffer,
				140);
		sprites[2].setLineSpacing(1);
		int i;
		drawPanel(paramGraphics, 140,
				(i = sprites[2].lineSpacing
						+ sprites[2].getLineHeight())
						* arrayOfShort[0] + 10);
		// text blinks
		if (frameCounter % 5 != 0)
			sprites[2].drawWrapped(paramGraphics, packetBuffer,
					arrayOfShort, 104, 102, 0, -1, 3);
	}

	/**
	 * On frame 1 with netActive set, the game is saved once and the flag is cleared so the save
	 * does not repeat. Frames below 5 ignore input; after that, any key or a frame past 100 drops
	 * packetBuffer and pops the state pushed by loadStory.
	 */
	private static void updateReset() {
		if (frameCounter == 1 && netActive) {
			netActive = false;
			saveGame();
		}
		if (frameCounter < 5)
			return;
		if (keyMask != 0 || frameCounter > 100) {
			packetBuffer = null;
			popState();
		}
	}

	/**
	 * Copies the stored level inventory[id] of one skill into the field that skill drives. Where
	 * there is a table, only levels 0 to 3 are mapped, and any other level leaves the field
	 * unchanged. Ids with no case change nothing. Offset cases add to the level; e.g. level 2 of
	 * skill 1 gives cursor 4.
	 */
	private static void applySkillLevel(int paramInt) {
		switch (paramInt) {
		case 0:
			fireMode = (byte)(inventory[paramInt] + 1);
			break;
		case 1:
			powerQueueSize = 2 + inventory[paramInt];
			break;
		case 10:
			if (inventory[paramInt] == 0) {
				maxCatches = 1;
			} else if (inventory[paramInt] == 1) {
				maxCatches = 2;
			} else if (inventory[paramInt] == 2) {
				maxCatches = 4;
			} else if (inventory[paramInt] == 3) {
				maxCatches = 30;
			}
			break;
		case 2:
			if (inventory[paramInt] == 0) {
				fadeTimer = 23500L;
			} else if (inventory[paramInt] == 1) {
				fadeTimer = 23500L;
			} else if (inventory[paramInt] == 2) {
				fadeTimer = 28200L;
			} else if (inventory[paramInt] == 3) {
				fadeTimer = 1471228928L;
			}
			break;
		case 3:
			locked = false;
			if (inventory[paramInt] == 1)
				locked = true;
			break;
		case 4:
			idleTicks = inventory[paramInt];
			break;
		case 5:
			comboCount3 = inventory[paramInt];
			break;
		case 6:
			if (inventory[paramInt] == 0) {
				damage = 1;
			} else if (inventory[paramInt] == 1) {
				damage = 2;
			} else if (inventory[paramInt] == 2) {
				damage = 4;
			} else if (inventory[paramInt] == 3) {
				damage = 30;
			}
			break;
		case 7:
			if (inventory[paramInt] == 0) {
				galleryPage = 4;
			} else if (inventory[paramInt] == 1) {
				galleryPage = 5;
			} else if (inventory[paramInt] == 2) {
				galleryPage = 6;
			} else if (inventory[paramInt] == 3) {
				galleryPage = 100;
			}
			break;
		case 8:
			burstLevel = inventory[paramInt];
			// burstLimit follows burstLevel as 3, 6, 8, 8; any other level keeps the old limit.
			switch (burstLevel) {
			case 0:
				burstLimit = 3;
				break;
			case 1:
				burstLimit = 6;
				break;
			case 2:
				burstLimit = 8;
				break;
			case 3:
				burstLimit = 8;
				break;
			}
			break;
		case 12:
			splitCopies = 2 + inventory[paramInt];
			break;
		case 13:
			extraFlag = inventory[paramInt];
			break;
		}
	}

	/**
	 * With paramBoolean false it only reports whether a purchase is possible; with true it also
	 * buys. Skills 14 and 15 can be bought again and again, always priced at level 0, and they
	 * raise bgColorIndex by 1 or 5, capped at 99 (97 + 5 becomes 99). Other skills rise one level
	 * at a time up to cardData[id][2]. A purchase sets bestDistance to the new balance and adds
	 * the price to achievementTimes[15]. applySkillLevel runs whenever paramBoolean is true, even
	 * when nothing was bought.
	 */
	private static boolean upgradeSkill(int paramInt,
			boolean paramBoolean) {
		long l = 0L;
		boolean bool = false;
		if (paramInt == 14) {
			if ((l = skillCost(paramInt, 0)) >= 0L
					&& bgColorIndex < 99) {
				if (paramBoolean) {
					bestDistance = l;
					bgColorIndex++;
					if (bgColorIndex > 99)
						bgColorIndex = 99;
					achievementTimes[15] +=
							(cardData[paramInt][3] * 1000);
				}
				bool = true;
			}
		} else if (paramInt == 15) {
			if ((l = skillCost(paramInt, 0)) >= 0L
					&& bgColorIndex < 99) {
				if (paramBoolean) {
					bestDistance = l;
					bgColorIndex += 5;
					if (bgColorIndex > 99)
						bgColorIndex = 99;
					achievementTimes[15] +=
							(cardData[paramInt][3] * 1000);
				}
				bool = true;
			}
		} else if (inventory[paramInt] < cardData[paramInt][2]
				&& (l = skillCost(paramInt,
						inventory[paramInt])) >= 0L) {
			if (paramBoolean) {
				bestDistance = l;
				achievementTimes[15] +=
						(cardData[paramInt][3
								+ inventory[paramInt]] * 1000);
				inventory[paramInt]++;
			}
			bool = true;
		}
		if (paramBoolean)
			applySkillLevel(paramInt);
		return bool;
	}

	/**
	 * Counts the true entries of unlocked; resetState stores this count in difficulty.
	 */
	private static int countCollected() {
		int i = 0;
		for (int j = 0; j < unlocked.length; j++) {
			if (unlocked[j])
				i++;
		}
		return i;
	}

	// remaining balance after the purchase, or -1 if not enough collected
	private static long skillCost(int paramInt1,
			int paramInt2) {
		// The required count is 5/8 of cardData[id][6 + level], rounded down and capped at 35;
		// e.g. 40 needs 25, and 64 gives 40, which is capped to 35. The price is cardData[id][3 +
		// level] thousands, so a short balance gives a negative result, which upgradeSkill refuses
		// just as it refuses -1.
		int i;
		if ((i = cardData[paramInt1][6 + paramInt2] * 5 / 8) > 35)
			i = 35;
		int j;
		if ((j = countCollected()) < i)
			return -1L;
		return bestDistance - cardData[paramInt1][3 + paramInt2] * 1000;
	}

	/**
	 * Prepares the skill menu: it saves, resets navigation to state 0 with row, column, slide and
	 * pull at zero, loads the images, and puts creditsStart at 208 in fixed point.
	 */
	private static void resetState() {
		difficulty = (byte)countCollected();
		saveGame();
		upgradeView = 0;
		categoryIndex = 0;
		itemIndex = 0;
		slideOffset = 0;
		pullOffset = 0;
		loadHelpImage(0);
		loadSprite(44, 31);
		creditsStart = 53248;
		flags = 16384;
	}

	/**
	 * Leaves the skill menu, undoing resetState: the help picture and the skill sheet (sprite 44)
	 * it loaded are dropped, and the purchases made there are saved.
	 */
	private static void closeMenu() {
		errorIcon = null;
		sprites[44] = null;
		saveGame();
		System.gc();
	}

	/**
	 * Runs the skill menu as states. 0 pulls the panel open, 1 picks a row of partyOrder, 2 picks
	 * a column of cells[row], and 3 confirms, where a confirmFlag of 0 means buy. Every visible
	 * change sets flags to 16384.
	 */
	private static void updateMenu() {
		// A nonzero slide is forced to 61 or -61, past the 60 threshold, so the index steps on the
		// same call.
		if (slideOffset > 0)
			slideOffset = 61;
		if (slideOffset < 0)
			slideOffset = -61;
		if (slideOffset > 0) {
			slideOffset += (int)(clampedFrameDelta / 5L);
			if (slideOffset > 60) {
				// The index wraps; with 3 rows, a positive slide from row 0 gives (0 + 3 - 1) % 3
				// = 2.
				if (upgradeView == 1) {
					categoryIndex = (categoryIndex + categories.length - 1)
							% categories.length;
				} else if (upgradeView == 2) {
					itemIndex = (itemIndex + (categoryItems[categoryIndex]).length
							- 1) % (categoryItems[categoryIndex]).length;
				}
				slideOffset = 0;
				flags = 16384;
			}
		}
		if (slideOffset < 0) {
			slideOffset -= (int)(clampedFrameDelta / 5L);
			if (slideOffset < -60) {
				if (upgradeView == 1) {
					categoryIndex = (categoryIndex + 1) % categories.length;
				} else if (upgradeView == 2) {
					itemIndex = (itemIndex + 1)
							% (categoryItems[categoryIndex]).length;
				}
				slideOffset = 0;
				flags = 16384;
			}
		}
		switch (upgradeView) {
		case 0:
			if (pullOffset > 0) {
				// The pull grows by clampedFrameDelta / 10 * 208 / 240 in integer steps; a delta of 50
				// gives 5 * 208 / 240 = 4.
				pullOffset += (int)(clampedFrameDelta / 10L * 208L / 240L);
				flags = 16384;
			}
			if ((keyMask & 0x810) != 0
					|| (keyMask & 0x80000) != 0) {
				flags = 16384;
				if (pullOffset == 0)
					pullOffset += (int)(clampedFrameDelta / 10L
							* 208L / 240L);
			}
			if ((keyMask & 0x100000) != 0) {
				closeMenu();
				setGameState(26);
			}
			if (pullOffset >= 26) {
				pullOffset = 26;
				upgradeView = 1;
			}
			break;
		case 1:
			// Navigation keys are read only while no slide is running, and a slide starts only
			// when the index is not already at its end.
			if (slideOffset == 0) {
				if ((keyMask & 0x1008) != 0) {
					if (categoryIndex < categories.length - 1)
						slideOffset -= (clampedFrameDelta / 5L);
					flags = 16384;
				}
				if ((keyMask & 0x404) != 0) {
					if (categoryIndex > 0)
						slideOffset += (clampedFrameDelta / 5L);
					flags = 16384;
				}
				if ((keyMask & 0x810) != 0
						|| (keyMask & 0x80000) != 0) {
					flags = 16384;
					upgradeView = 2;
				}
			}
			if ((keyMask & 0x100000) != 0) {
				flags = 16384;
				closeMenu();
				setGameState(26);
			}
			break;
		case 2:
			if (slideOffset == 0) {
				if ((keyMask & 0x1008) != 0) {
					if (itemIndex < (categoryItems[categoryIndex]).length - 1)
						slideOffset -= (clampedFrameDelta / 5L);
					flags = 16384;
				}
				if ((keyMask & 0x404) != 0) {
					if (itemIndex > 0)
						slideOffset += (clampedFrameDelta / 5L);
					flags = 16384;
				}
				if ((keyMask & 0x810) != 0
						|| (keyMask & 0x80000) != 0) {
					flags = 16384;
					// This call only checks; state 3 is entered only when the skill is affordable,
					// with confirmFlag 1 preselected.
					if (upgradeSkill(categoryItems[categoryIndex][itemIndex],
							false)) {
						upgradeView = 3;
						confirmChoice = 1;
					}
				}
			}
			if ((keyMask & 0x100000) != 0) {
				flags = 16384;
				itemIndex = 0;
				upgradeView = 1;
			}
			break;
		case 3:
			// Bits 0x101 select 0, the buy option; bits 0x4002 select 1.
			if ((keyMask & 0x101) != 0) {
				confirmChoice = 0;
				flags = 16384;
			} else if ((keyMask & 0x4002) != 0) {
				confirmChoice = 1;
				flags = 16384;
			}
			if ((keyMask & 0x810) != 0
					|| (keyMask & 0x80000) != 0) {
				// The skill is bought and the game saved only when confirmFlag is 0. Confirming or
				// pressing 0x100000 both return to state 2.
				if (confirmChoice == 0) {
					upgradeSkill(categoryItems[categoryIndex][itemIndex], true);
					saveGame();
				}
				upgradeView = 2;
				flags = 16384;
			}
			if ((keyMask & 0x100000) != 0) {
				upgradeView = 2;
				flags = 16384;
			}
			break;
		}
	}

  /*
   * Draws and drives two shop screens and resizes images. The upgrade shop reads the selected
   * category and item from static fields (categoryIndex, itemIndex, upgradeView, slideOffset), looks
   * up each item's level rule, price and token cost in upgradeData, and decides whether the next
   * level can be bought. The gallery keeps a page and slot cursor, moves it only among unowned items
   * the player can afford, and spends money on a purchase. All screens share the static fields of
   * the class, so the update methods must set cursors before the draw methods read them. The upgrade
   * drawing is also gated by a redraw bit that it clears. Images are resized by copying ARGB pixels
   * with nearest-neighbour sampling.
   */

    // Draws the upgrade shop: view 0 intro, 1 category list, 2 item list, 3 confirmation.
    private static void drawUpgradeScreen(Graphics graphics) {
        // Nothing is painted unless bit 0x4000 is set, but redrawFlags is still reset to 1 at the
        // end.
        if ((flags & 0x4000) != 0) {
            // nextLevel is the level offered next, or -1 when none can be bought. affordable drops
            // to 0 when availability, money or tokens rule the purchase out.
            byte nextLevel = -1;
            int affordable = 1;
            long price = 0L;
            int unused = 0;
            int savedPalette = sprites[2].palette;
            graphics.setColor(858189);
            graphics.fillRect(0, 0, 208, 204);
            // The confirmation view uses a fixed backdrop. Other views size it from panelOffset;
            // for example, 26 gives 170 by 56.
            if (upgradeView == 3) {
                drawPanels(graphics, 1, 0, 63, 102, false, false);
            } else {
                drawPanels(graphics, -1, -1, 66 + 4 * pullOffset, 82 - pullOffset, false, false);
            }
            switch (upgradeView) {
                case 1:
                    graphics.setColor(-579285981);
                    graphics.fillRect(0, 57, 208, 14);
                    break;
                case 2:
                    // Rule 0 always offers level 0. Rule 1 offers level 0 until it is owned. Rule
                    // 3 offers the owned level as the next index until all three are owned. Any
                    // other rule leaves nextLevel at -1.
                    switch (cardData[categoryItems[categoryIndex][itemIndex]][2]) {
                        case 0:
                            nextLevel = 0;
                            break;
                        case 1:
                            if (inventory[categoryItems[categoryIndex][itemIndex]] == 0) {
                                nextLevel = 0;
                                break;
                            }
                            nextLevel = -1;
                            break;
                        case 3:
                            if (inventory[categoryItems[categoryIndex][itemIndex]] == 3) {
                                nextLevel = -1;
                                break;
                            }
                            nextLevel = inventory[categoryItems[categoryIndex][itemIndex]];
                            break;
                        default:
                            break;
                    }
                    // A rule 0 item is never offered while stageCode is 99.
                    if (cardData[categoryItems[categoryIndex][itemIndex]][2] == 0 && bgColorIndex == 99) {
                        nextLevel = -1;
                        affordable = 0;
                    }
                    // The price column is 3 + nextLevel, in thousands; a stored 12 gives 12000.
                    // The value is shown and compared with money only when nextLevel is not
                    // negative.
                    price = cardData[categoryItems[categoryIndex][itemIndex]][3 + nextLevel] * 1000;
                    graphics.setColor(-579285981);
                    graphics.fillRect(0, 19, 208, 14);
                    graphics.fillRect(0, 87, 208, 14);
                    if (nextLevel >= 0) {
                        sprites[9].drawFrame(graphics, 20, 117, 105, 0);
                        sprites[9].drawFrame(graphics, 21, 21, 105, 0);
                    }
                    break;
                default:
                    break;
            }
            // The footer's x is backgroundScroll divided by 256, plus panelOffset.
            graphics.drawImage(errorIcon, (creditsStart >> 8) + pullOffset, 204, 40);
            // The condition reduces to transitionTime being below 866. Until then only the
            // backdrop and footer appear.
            if ((cooldown3 > 0 || elapsedMs2 < 866L) && elapsedMs2 < 866L) {
                return;
            }
            // The token count is taken once and used for both the top bar and the affordability
            // check.
            int tokens = countCollected();
            if (pullOffset == 26) {
                sprites[9].drawFrame(graphics, 22, 0, 0, 0);
                sprites[9].drawFrame(graphics, 19, 104, 0, 0);
                sprites[2].setPalette(1);
                sprites[2].drawString(new StringBuffer().append("").append(padWithMarker(formatScore(bestDistance))).toString(), 157, 7, 10);
                sprites[22].drawFrame(graphics, 0, 17, 7, 0);
                sprites[2].drawString(new StringBuffer().append("X ").append(tokens).toString(), 26, 7, 6);
                sprites[2].setPalette(savedPalette);
            }
            if (upgradeView != 3) {
                // Frame 4 at x -34, 26, 146, 206, 266 and 326 marks the carousel's neighbour
                // slots. Each is drawn only if an entry exists that far before or after the
                // selection, which matches the carousel loop below. The category list uses y 171
                // and the item list y 141.
                if (upgradeView == 1 && categoryIndex > 1) {
                    sprites[9].drawFrame(graphics, 4, -34 + slideOffset, 171, 0);
                } else if (upgradeView == 2 && itemIndex > 1) {
                    sprites[9].drawFrame(graphics, 4, -34 + slideOffset, 141, 0);
                }
                if (upgradeView == 1 && categoryIndex > 0) {
                    sprites[9].drawFrame(graphics, 4, 26 + slideOffset, 171, 0);
                } else if (upgradeView == 2 && itemIndex > 0) {
                    sprites[9].drawFrame(graphics, 4, 26 + slideOffset, 141, 0);
                }
                if (upgradeView == 1 && categoryIndex < categories.length - 1) {
                    sprites[9].drawFrame(graphics, 4, 146 + slideOffset, 171, 0);
                } else if (upgradeView == 2 && itemIndex < categoryItems[categoryIndex].length - 1) {
                    sprites[9].drawFrame(graphics, 4, 146 + slideOffset, 141, 0);
                }
                if (upgradeView == 1 && categoryIndex < categories.length - 2) {
                    sprites[9].drawFrame(graphics, 4, 206 + slideOffset, 171, 0);
                } else if (upgradeView == 2 && itemIndex < categoryItems[categoryIndex].length - 2) {
                    sprites[9].drawFrame(graphics, 4, 206 + slideOffset, 141, 0);
                }
                if (upgradeView == 1 && categoryIndex < categories.length - 3) {
                    sprites[9].drawFrame(graphics, 4, 266 + slideOffset, 171, 0);
                } else if (upgradeView == 2 && itemIndex < categoryItems[categoryIndex].length - 3) {
                    sprites[9].drawFrame(graphics, 4, 266 + slideOffset, 141, 0);
                }
                if (upgradeView == 1 && categoryIndex < categories.length - 4) {
                    sprites[9].drawFrame(graphics, 4, 326 + slideOffset, 171, 0);
                } else if (upgradeView == 2 && itemIndex < categoryItems[categoryIndex].length - 4) {
                    sprites[9].drawFrame(graphics, 4, 326 + slideOffset, 141, 0);
                }
                // At rest the selected slot at x 86 gets frame 1, with a bouncing arrow on each
                // side only where an entry exists in that direction. While sliding it gets the
                // plain frame 4.
                if (upgradeView == 1) {
                    if (slideOffset == 0) {
                        sprites[9].drawFrame(graphics, 1, 86 + slideOffset, 171, 0);
                        if (categoryIndex > 0) {
                            sprites[9].drawFrame(graphics, 12, 62 - arrowGap + 2, 171, 0);
                        }
                        if (categoryIndex < categories.length - 1) {
                            sprites[9].drawFrame(graphics, 11, 111 + arrowGap - 4, 171, 0);
                        }
                    } else {
                        sprites[9].drawFrame(graphics, 4, 86 + slideOffset, 171, 0);
                    }
                } else if (upgradeView == 2) {
                    if (slideOffset == 0) {
                        sprites[9].drawFrame(graphics, 1, 86 + slideOffset, 141, 0);
                        if (itemIndex > 0) {
                            sprites[9].drawFrame(graphics, 12, 62 - arrowGap + 2, 141, 0);
                        }
                        if (itemIndex < categoryItems[categoryIndex].length - 1) {
                            sprites[9].drawFrame(graphics, 11, 111 + arrowGap - 4, 141, 0);
                        }
                    } else {
                        sprites[9].drawFrame(graphics, 4, 86 + slideOffset, 141, 0);
                    }
                }
            }
            if (upgradeView == 0) {
                if (pullOffset == 0) {
                    sprites[2].setLineSpacing(2);
                    sprites[2].wrapText(loadResource(282), 178);
                    try {
                        // The text is decoded from UTF-8 and re-encoded before drawing; a failed
                        // conversion silently skips the text.
                        sprites[2].drawWrapped(graphics, new String(loadResource(282), "UTF-8").getBytes("UTF-8"), Sprite.lineBreaks, 8, 82, 0, -1, 6);
                    } catch (Exception e) {}
                }
            } else if (upgradeView == 2) {
                try {
                    sprites[3].setPalette(10);
                    // Item name text ids start at 479 and are offset by the item id.
                    sprites[3].drawText(loadResource(479 + categoryItems[categoryIndex][itemIndex]), 6, 25, 6);
                    sprites[3].drawString(new String(loadResource(629), "UTF-8"), 6, 94, 6);
                    sprites[3].setPalette(savedPalette);
                } catch (Exception e) {}
                sprites[2].setLineSpacing(2);
                // itemTextIds gives an item's description text. The text for level n sits at that
                // id plus n + 1.
                sprites[2].wrapText(loadResource(itemTextIds[categoryItems[categoryIndex][itemIndex]]), 201);
                try {
                    sprites[2].drawWrapped(graphics, new String(loadResource(itemTextIds[categoryItems[categoryIndex][itemIndex]]), "UTF-8").getBytes("UTF-8"), Sprite.lineBreaks, 7, 39, 0,
                            -1, 20);
                } catch (Exception e) {}
                if (nextLevel >= 0) {
                    // For example, a base of 300 with nextLevel 1 reads text 302.
                    sprites[2].wrapText(loadResource(itemTextIds[categoryItems[categoryIndex][itemIndex]] + nextLevel + 1), 178 + pullOffset);
                    try {
                        sprites[2].drawWrapped(graphics, new String(loadResource(itemTextIds[categoryItems[categoryIndex][itemIndex]] + nextLevel + 1), "UTF-8").getBytes("UTF-8"),
                                Sprite.lineBreaks, 7, 71, 0, -1, 20);
                    } catch (Exception e) {}
                    // A price above money is drawn with palette 8 and blocks the purchase;
                    // otherwise palette 1 is used.
                    if (price > bestDistance) {
                        sprites[2].setPalette(8);
                        affordable = 0;
                    } else {
                        sprites[2].setPalette(1);
                    }
                    sprites[2].drawString(new StringBuffer().append(" ").append(padWithMarker(formatScore((long) (cardData[categoryItems[categoryIndex][itemIndex]][3 + nextLevel] * 1000))))
                            .toString(), 71, 108, 6);
                    sprites[2].setPalette(savedPalette);
                    // Token cost is 5/8 of the stored value, capped at 35.
                    int requiredTokens;
                    // A stored 40 gives 40 * 5 / 8 = 25 tokens. A stored 64 gives 40, which is
                    // capped to 35.
                    if ((requiredTokens = cardData[categoryItems[categoryIndex][itemIndex]][6 + nextLevel] * 5 / 8) > 35) {
                        requiredTokens = 35;
                    }
                    // Too few tokens switches the token icon to frame 1 and also blocks the
                    // purchase.
                    if (tokens < requiredTokens) {
                        sprites[22].drawFrame(graphics, 1, 20, 109, 0);
                        sprites[2].setPalette(8);
                        affordable = 0;
                    } else {
                        sprites[22].drawFrame(graphics, 0, 20, 109, 0);
                        sprites[2].setPalette(1);
                    }
                    sprites[2].drawString(new StringBuffer().append("X ").append(requiredTokens).toString(), 28, 108, 6);
                    sprites[2].setPalette(savedPalette);
                } else {
                    // With nothing to buy, rule 0 items show text 292 and the others text 284.
                    affordable = 0;
                    if (cardData[categoryItems[categoryIndex][itemIndex]][2] == 0) {
                        try {
                            sprites[2].wrapText(loadResource(292), 178 + pullOffset);
                            Object otherMarker = null;
                            sprites[2].drawWrapped(graphics, new String(loadResource(292), "UTF-8").getBytes("UTF-8"), Sprite.lineBreaks, 8, 105, 0, -1,
                                    20);
                        } catch (Exception e) {}
                    } else {
                        sprites[2].drawText(loadResource(284), 8, 105, 20);
                    }
                }
                // Eight carousel slots sit 60 pixels apart, and slot s shows the entry at
                // itemIndex + s - 2, so slot 2 at x 86 is the selection. Entries outside the list
                // are skipped, so the modulo never wraps. With itemIndex 0 in a list of 5, slots 2
                // to 6 draw entries 0 to 4 using frame 4 + item id.
                for (int slot = 0; slot < 8; slot++) {
                    if (slot - 2 + itemIndex >= 0 && slot - 2 + itemIndex < categoryItems[categoryIndex].length) {
                        int iconY = 141;
                        // At rest, the selected icon of a levelled item is raised 5 pixels to make
                        // room for the level pips.
                        if (slot == 2 && slideOffset == 0 && cardData[categoryItems[categoryIndex][itemIndex]][2] > 0) {
                            iconY = 136;
                        }
                        sprites[44].drawFrame(graphics, 4 + categoryItems[categoryIndex][(slot + itemIndex + categoryItems[categoryIndex].length - 2) % categoryItems[categoryIndex].length],
                                -34 + 60 * slot + slideOffset, iconY, 0);
                    }
                }
                if (slideOffset == 0) {
                    // Level pips under the selected item.
                    switch (cardData[categoryItems[categoryIndex][itemIndex]][2]) {
                        // For a single-level item, frame 0 marks it owned, frame 1 buyable and
                        // frame 4 not affordable.
                        case 1:
                            if (inventory[categoryItems[categoryIndex][itemIndex]] == 1) {
                                sprites[43].drawFrame(graphics, 0, 86, 141, 0);
                                break;
                            }
                            if (affordable != 0) {
                                sprites[43].drawFrame(graphics, 1, 86, 141, 0);
                                break;
                            }
                            sprites[43].drawFrame(graphics, 4, 86, 141, 0);
                            break;
                        // Three pips sit at x 72, 86 and 100. Owned levels use frame 0. The next
                        // level uses frames 1 to 3 when affordable or 4 to 6 when not. Later
                        // levels use their unlit frames 5 or 6.
                        case 3:
                            if (inventory[categoryItems[categoryIndex][itemIndex]] == 3) {
                                sprites[43].drawFrame(graphics, 0, 72, 141, 0);
                                sprites[43].drawFrame(graphics, 0, 86, 141, 0);
                                sprites[43].drawFrame(graphics, 0, 100, 141, 0);
                                break;
                            }
                            if (inventory[categoryItems[categoryIndex][itemIndex]] == 2) {
                                sprites[43].drawFrame(graphics, 0, 72, 141, 0);
                                sprites[43].drawFrame(graphics, 0, 86, 141, 0);
                                if (affordable != 0) {
                                    sprites[43].drawFrame(graphics, 3, 100, 141, 0);
                                    break;
                                }
                                sprites[43].drawFrame(graphics, 6, 100, 141, 0);
                                break;
                            }
                            if (inventory[categoryItems[categoryIndex][itemIndex]] == 1) {
                                sprites[43].drawFrame(graphics, 0, 72, 141, 0);
                                sprites[43].drawFrame(graphics, 6, 100, 141, 0);
                                if (affordable != 0) {
                                    sprites[43].drawFrame(graphics, 2, 86, 141, 0);
                                    break;
                                }
                                sprites[43].drawFrame(graphics, 5, 86, 141, 0);
                                break;
                            }
                            if (inventory[categoryItems[categoryIndex][itemIndex]] == 0) {
                                sprites[43].drawFrame(graphics, 5, 86, 141, 0);
                                sprites[43].drawFrame(graphics, 6, 100, 141, 0);
                                if (affordable != 0) {
                                    sprites[43].drawFrame(graphics, 1, 72, 141, 0);
                                    break;
                                }
                                sprites[43].drawFrame(graphics, 4, 72, 141, 0);
                            }
                            break;
                        default:
                            break;
                    }
                }
                graphics.setColor(-579285981);
                graphics.fillRect(66, 160, 41, 22);
                // Draws the current category's icon at the bottom centre, over the patch filled
                // just before.
                sprites[44].drawFrame(graphics, categoryIndex, 86, 171, 0);
            } else if (upgradeView == 1) {
                try {
                    sprites[2].setLineSpacing(2);
                    sprites[2].wrapText(loadResource(412), 201);
                    sprites[2].drawWrapped(graphics, new String(loadResource(412), "UTF-8").getBytes("UTF-8"), Sprite.lineBreaks, 8, 19, 0, -1, 20);
                    // Category texts: name at 413 + categoryIndex, description at 417 +
                    // categoryIndex, heading at 412.
                    sprites[2].wrapText(loadResource(417 + categoryIndex), 147);
                    sprites[2].drawWrapped(graphics, new String(loadResource(417 + categoryIndex), "UTF-8").getBytes("UTF-8"), Sprite.lineBreaks, 8, 76, 0, -1, 20);
                } catch (Exception e) {}
                sprites[3].setPalette(10);
                sprites[3].drawText(loadResource(413 + categoryIndex), 88, 63, 3);
                sprites[3].setPalette(savedPalette);
                // This is the same eight-slot carousel as for items, using the category index
                // itself as the frame.
                for (int slot = 0; slot < 8; slot++) {
                    if (slot - 2 + categoryIndex >= 0 && slot - 2 + categoryIndex < categories.length) {
                        sprites[44].drawFrame(graphics, (slot + categoryIndex + categories.length - 2) % categories.length, -34 + 60 * slot + slideOffset, 171, 0);
                    }
                }
            }
            if (upgradeView == 3) {
                sprites[2].drawText(loadResource(0), 61, 76, 17);
                // confirmChoice 1 shifts by 25 * 204 / 320 = 15 pixels, so the two frames swap
                // between y 102 and 117. The selected answer is drawn with sprite sheet 3 and the
                // other with sheet 2.
                sprites[9].drawFrame(graphics, 6, 65, 102 + confirmChoice * 25 * 204 / 320, 0);
                sprites[9].drawFrame(graphics, 24, 65, 117 - confirmChoice * 25 * 204 / 320, 0);
                if (confirmChoice == 0) {
                    sprites[9].drawFrame(graphics, 10, 95, 107 + confirmChoice * 25 * 204 / 320 + arrowGap, 0);
                } else {
                    sprites[9].drawFrame(graphics, 9, 95, 95 + confirmChoice * 25 * 204 / 320 - arrowGap, 0);
                }
                if (confirmChoice == 0) {
                    sprites[3].drawText(loadResource(1), 65, 102, 3);
                    sprites[2].drawText(loadResource(2), 65, 117, 3);
                } else {
                    sprites[3].drawText(loadResource(2), 65, 117, 3);
                    sprites[2].drawText(loadResource(1), 65, 102, 3);
                }
            }
            if (upgradeView == 2) {
                // The right soft key offers text 498 for rule 0 items and 497 for levelled ones
                // only when a purchase is possible; otherwise it shows text 3.
                if (nextLevel >= 0 && affordable != 0) {
                    switch (cardData[categoryItems[categoryIndex][itemIndex]][2]) {
                        case 0:
                            drawBottomBar(graphics, 48, 498);
                            break;
                        case 1:
                        case 3:
                            drawBottomBar(graphics, 48, 497);
                            break;
                        default:
                            break;
                    }
                } else {
                    drawBottomBar(graphics, 48, 3);
                }
            } else if (upgradeView == 1) {
                drawBottomBar(graphics, 48, 49);
            } else if (upgradeView == 3) {
                drawBottomBar(graphics, 48, 49);
            } else if (upgradeView == 0) {
                drawBottomBar(graphics, 48, 50);
            }
            int unusedIndex = 0;
            sprites[3].drawText(loadResource(98), 104, 204, 33);
        }
        // This runs even when nothing was drawn, so the next call paints only after bit 0x4000 is
        // set again.
        flags = 1;
    }

    /**
     * Opens the gallery on page 0 with the first unowned affordable slot selected, and loads the
     * twenty item pictures from the "/sm" archive into sprites 23 to 42 (archive entries 10 to
     * 29). gallerySlot is set to -1 first because nextAffordableSlot searches after the current
     * slot.
     */
    private static void initGalleryScreen() {
        bannerId = 3;
        autoSaveTimer = 48;
        galleryPage = 0;
        gallerySlot = -1;
        gallerySlot = nextAffordableSlot();
        loadPack("/sm", true);
        for (int index = 0; index < 20; index++) {
            loadSprite(23 + index, 10 + index);
        }
        unloadPack();
    }

    private static void updateGalleryScreen() {
        // Counts unowned items on this page that money covers. Prices are 100000 + 25000 * item
        // id, so item 5 costs 225000 and item 19 costs 575000.
        affordableCount = 0;
        for (int slot = 0; slot < 4; slot++) {
            int itemId = slot + galleryPage * 4;
            if (!clearedFlags[itemId] && bestDistance >= 100000 + 25000 * itemId) {
                affordableCount++;
            }
        }
        // ownedCount decides whether the page reward can be claimed below.
        int ownedCount = 0;
        for (int slot = 0; slot < 4; slot++) {
            if (clearedFlags[slot + 4 * galleryPage]) {
                ownedCount++;
            }
        }
        // Back
        if ((keyMask & 0x100000) != 0) {
            redrawRequested = true;
            gameOver = false;
            popState();
        }
        // Next page
        if ((keyMask & 0x1008) != 0) {
            // The page wraps from 4 to 0, and the selection restarts at the first affordable slot
            // of the new page.
            galleryPage = (galleryPage + 1) % 5;
            gallerySlot = -1;
            gallerySlot = nextAffordableSlot();
        }
        // Buy the selected item, or claim the page reward once all four are owned
        if ((keyMask & 0x810) != 0 || (keyMask & 0x80000) != 0) {
            if (gallerySlot >= 0) {
                // A purchase records ownership, deducts the price, adds it to stats[15] and saves,
                // all before a new selection is chosen.
                clearedFlags[gallerySlot + galleryPage * 4] = true;
                bestDistance -= (long) (100000 + 25000 * (gallerySlot + galleryPage * 4));
                achievementTimes[15] += (long) (100000 + 25000 * (gallerySlot + galleryPage * 4));
                saveGame();
                // The search continues after the bought slot. If nothing follows, gallerySlot is
                // now -1, so the second call searches from slot 0; buying slot 3 with slot 1 still
                // affordable therefore selects slot 1.
                gallerySlot = nextAffordableSlot();
                if (gallerySlot == -1) {
                    gallerySlot = nextAffordableSlot();
                }
            } else if (ownedCount == 4) {
                handleCommand(pageRewardTexts[galleryPage]);
            }
        }
        // Previous page
        if ((keyMask & 0x404) != 0) {
            // Adding 5 before the modulo keeps page 0 from going negative, so it wraps to 4.
            galleryPage = (galleryPage + 5 - 1) % 5;
            gallerySlot = -1;
            gallerySlot = nextAffordableSlot();
        }
        int next;
        // The selection moves only when another affordable slot exists, so it stays put at either
        // end.
        if ((keyMask & 0x4002) != 0 && (next = nextAffordableSlot()) >= 0) {
            gallerySlot = next;
        }
        int previous;
        if ((keyMask & 0x101) != 0 && (previous = prevAffordableSlot()) >= 0) {
            gallerySlot = previous;
        }
    }

    // Next slot after the current one on this page that is unowned and affordable, or -1.
    private static int nextAffordableSlot() {
        int current;
        // With gallerySlot at -1 the search starts at slot 0. Ownership and money are read fresh
        // on each call, so results change right after a purchase.
        for (int slot = (current = gallerySlot) + 1; slot < 4; slot++) {
            int itemId = slot + galleryPage * 4;
            if (!clearedFlags[itemId] && bestDistance >= 100000 + 25000 * itemId) {
                return slot;
            }
        }
        return -1;
    }

    // Previous slot before the current one on this page that is unowned and affordable, or -1.
    private static int prevAffordableSlot() {
        int current;
        // A missing selection counts as slot 4, so the search covers all four slots upward from
        // the bottom.
        if ((current = gallerySlot) < 0) {
            current = 4;
        }
        for (int slot = current - 1; slot >= 0; slot--) {
            int itemId = slot + galleryPage * 4;
            if (!clearedFlags[itemId] && bestDistance >= 100000 + 25000 * itemId) {
                return slot;
            }
        }
        return -1;
    }

    private static void drawGalleryScreen(Graphics graphics) {
        graphics.setColor(858189);
        graphics.fillRect(0, 0, 208, 204);
        drawPanels(graphics, 0, 0, 165, 91, false, false);
        // Until transitionTime reaches 866 only the backdrop is drawn.
        if (elapsedMs2 < 866L) {
            return;
        }
        graphics.setColor(-16752489);
        graphics.fillRect(17, 11, 174, 13);
        // The title is text 90 + page for pages 0 to 3, and text 97 for page 4.
        sprites[3].drawText(loadResource(galleryPage == 4 ? 97 : 90 + galleryPage), 104, 17, 3);
        sprites[9].drawFrame(graphics, 12, 17 - arrowGap, 17, 0);
        sprites[9].drawFrame(graphics, 11, 191 + arrowGap, 17, 0);
        sprites[9].drawFrame(graphics, 19, 139, -5, 0);
        sprites[2].drawString(padWithMarker(formatScore(bestDistance)), 175, 4, 10);
        for (int row = 0; row < 4; row++) {
            // Page 4 descriptions are shifted by 12 text ids, so item 16 reads text 294 + 16 + 12
            // = 322.
            int textOffset = (galleryPage == 4 ? 3 : 0) * 4;
            int itemId = galleryPage * 4 + row;
            // Owned and unowned items get different backing colours, with the owned box one pixel
            // lower.
            if (clearedFlags[itemId]) {
                graphics.setColor(-16752489);
                graphics.fillRect(8, 40 + row * 32 - 14, 36, 30);
                sprites[23 + itemId].drawFrame(graphics, 0, 26, 40 + row * 32 - 13, 0);
            } else {
                graphics.setColor(-14611390);
                graphics.fillRect(8, 40 + row * 32 - 15, 36, 30);
                sprites[23 + itemId].drawFrame(graphics, 0, 26, 40 + row * 32 - 13, 0);
            }
            // The selected row is highlighted, with arrows only where prevAffordableSlot or
            // nextAffordableSlot finds another slot.
            if (row == gallerySlot) {
                graphics.setColor(-16752489);
                graphics.fillRect(51, 33 + row * 32, 153, 19);
                if (prevAffordableSlot() != -1) {
                    sprites[9].drawFrame(graphics, 9, 179, 33 + row * 32 - arrowGap, 0);
                }
                if (nextAffordableSlot() != -1) {
                    sprites[9].drawFrame(graphics, 10, 179, 33 + row * 32 + 19 - 1 + arrowGap, 0);
                }
            }
            // The right soft key shows 498 while an item is selected and 3 otherwise. It is set to
            // the same value on every row, then replaced by 25 below when the page is complete.
            if (gallerySlot >= 0) {
                bannerId = 498;
            } else {
                bannerId = 3;
            }
            sprites[2].setLineSpacing(2);
            short[] lines = sprites[2].wrapText(loadResource(294 + itemId + textOffset), 143);
            sprites[2].drawWrapped(loadResource(294 + itemId + textOffset), lines, 54, 33 + row * 32 + 2, 0, -1, 20);
            // Owned rows show text 633. Other rows show their price, and the selected row also
            // shows text 634 at the right edge.
            if (clearedFlags[itemId]) {
                sprites[2].drawText(loadResource(633), 53, 33 + row * 32 + 19 - 3, 36);
            } else if (row == gallerySlot) {
                try {
                    sprites[3].drawString(new String(loadResource(634), "UTF-8"), 204, 33 + row * 32 + 19, 40);
                } catch (Exception e) {}
                sprites[2].drawString(padWithMarker(formatScore((long) (100000 + 25000 * itemId))), 53, 33 + row * 32 + 19 - 3, 36);
            } else {
                sprites[2].drawString(padWithMarker(formatScore((long) (100000 + 25000 * itemId))), 53, 33 + row * 32 + 19 - 3, 36);
            }
        }
        sprites[3].drawText(loadResource(pageRewardTexts[galleryPage]), 104, 157, 3);
        int ownedCount = 0;
        for (int slot = 0; slot < 4; slot++) {
            if (clearedFlags[slot + 4 * galleryPage]) {
                ownedCount++;
            }
        }
        if (ownedCount == 4) {
            try {
                sprites[2].drawString(new String(loadResource(631), "UTF-8"), 104, 169, 3);
            } catch (Exception e) {}
            bannerId = 25;
        } else {
            int savedPalette = sprites[3].palette;
            try {
                sprites[3].setPalette(11);
                sprites[3].drawString(new String(loadResource(627), "UTF-8"), 104, 169, 3);
                sprites[3].setPalette(savedPalette);
            } catch (Exception e) {}
        }
        // Page counter; page 2 shows "3 / 5".
        sprites[2].drawString(new StringBuffer().append(galleryPage + 1).append(" / ").append(5).toString(), 173, 184, 3);
        drawBottomBar(graphics, autoSaveTimer, bannerId);
    }

    /**
     * Reads the whole image as ARGB pixels, resamples them to the new size and builds a new image
     * with alpha kept.
     */
    public static Image scaleImage(Image image, int newWidth, int newHeight) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        return Image.createRGBImage(scalePixels(pixels, width, height, newWidth, newHeight), newWidth, newHeight, true);
    }

    // Nearest-neighbour resize of an ARGB pixel buffer.
    public static int[] scalePixels(int[] source, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        int[] scaled = new int[dstWidth * dstHeight];
        for (int y = 0; y < dstHeight; y++) {
            for (int x = 0; x < dstWidth; x++) {
                // The row is computed as y * srcHeight / dstHeight before multiplying by srcWidth,
                // so the division truncates to a whole source row. Shrinking 100x100 to 50x50 maps
                // (10, 10) to source (20, 20), and widening 2 pixels to 4 repeats columns 0, 0, 1,
                // 1.
                scaled[x + y * dstWidth] = source[x * srcWidth / dstWidth + y * srcHeight / dstHeight * srcWidth];
            }
        }
        return scaled;
    }

    private static void updateImageScreen() {
        // On key mask 0x810 this passes stateStack and 1 to restoreState, switches to state 3 and
        // clears the screenImage reference.
        if ((keyMask & 0x810) != 0) {
            applyOffsets(mainMenu, 1);
            setGameState(3);
            background = null;
            return;
        }
    }

  /*
   * Draws the loading and title screens into a fixed 208 by 204 area and turns input bits in keyMask
   * into state changes. All methods share static state: the sprites table (entries 2, 9 and 13), the
   * background image and Config. Text comes from byte resources that are decoded as UTF-8.
   */

    private static void drawLoadingScreen(Graphics graphics)
    {
        // The whole 208x204 area is cleared to black before the background is drawn at its centre,
        // (104, 102), with anchor 3.
        graphics.setClip(0, 0, 208, 204);

        graphics.setColor(0);

        graphics.fillRect(0, 0, 208, 204);

        graphics.drawImage(background, 104, 102, 3);

        graphics.setColor(-1727526797);

        graphics.setClip(0, 0, 208, 204);

        graphics.fillRect(18, 170, 173, 8);

        // blinking label below the loading bar
        if (blinkEvery(500L))
        {
            sprites[2].drawString(formatLabel(100), 104, 173, 3);
        }
    }

    private static void showErrorIfNeeded()
    {
        // Either key bit group starts this path. With a saved score, autoSave is set before
        // saveGame() runs, and then resource 105 is loaded as text. A decode failure is swallowed,
        // and the return skips the menu path.
        if ((keyMask & 0x810) != 0 || (keyMask & 0x80000) != 0)
        {
            if (Platform.launchOnStart)
            {
                setGameState(5);

                dirtyFlags = -1;

                autoSave = true;

                saveGame();

                byte[] bs1 = loadResource(105);

                try
                {
                    String textFromFile = new String(bs1, "UTF-8");
                    Platform.loadText(textFromFile, 0);
                }
                catch (Exception e1)
                {

                }
                return;
            }

            // Without a saved score, the main menu offsets are applied before the move to state 3.
            applyOffsets(mainMenu, 1);

            setGameState(3);
        }
    }

    private static void drawTitleScreen(Graphics graphics)
    {
        graphics.setClip(0, 0, 208, 204);

        graphics.drawImage(background, 104, 102, 3);

        drawPanel(graphics, 188, 70);

        sprites[2].reset();

        short[] ss = sprites[2].wrapText(loadResource(348), 188);

        sprites[2].drawWrapped(loadResource(348), ss, 104, 87, 0, -1, 3);

        try
        {
            String textFromFile = new String(loadResource(26), "UTF-8");

            int tempX = sprites[2].stringWidth(textFromFile);

            int width = sprites[9].getFrameWidth(1);

            // This centres the text, for example a width of 100 gives (208 - 100) / 2 = 54.
            int startX = (208 - tempX) / 2;

            sprites[9].loadPalette(sprites[9].palette);

            // tile the middle frame under the text, then cap both ends
            for (int i1 = 0; i1 < tempX / width + (tempX % width == 0 ? 0 : 1); i1++)
            {
                sprites[9].drawFrame(graphics, 1, startX + i1 * width + sprites[9].getFrameWidth(1) / 2, 118 - sprites[9].getFrameHeight(1) / 2, 0);
            }

            sprites[9].drawFrame(graphics, 0, startX, 118 - sprites[9].getFrameHeight(1) / 2, 0);

            sprites[9].drawFrame(graphics, 2, startX + tempX, 118 - sprites[9].getFrameHeight(1) / 2, 0);
        }
        catch (Exception e1)
        {

        }

        // The text is drawn after the strip so that it sits on top of the tiles.
        try
        {
            String textFromFile = new String(loadResource(26), "UTF-8");

            sprites[2].drawString(textFromFile, 104, 118, 3);
        }
        catch (Exception e1)
        {

        }
        sprites[13].drawFrame(4, 104, 310, 0);
    }
}
