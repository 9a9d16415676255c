/*
 * Runs the per-frame logic and drawing of a canvas game, and every method shares the static fields
 * below. updateTimers plays the end-of-race sequence: a banner animation, a timed burst of
 * pickups, then the result, which reaches advanceDay to unlock levels, save and choose the next
 * game state. updateGame2 runs a round: it ends the round on a key or when nothing is left,
 * removes actors and items one at a time for coins, and steers and updates the racers. initState
 * loads resources over several frames, keyed by blinkTimer. moveSprite moves rows of actorTable
 * along waypoint paths, and mergeRegions and findTarget work on the cellMap grid of actors2
 * indices.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameWorld extends Canvas implements Runnable
{

    public static String version = "x.x.x";
	public static int bonusTimer = 0;
    public static int frameCounter = 0;
    public static boolean paused = false;
    public static int[] levelSizes = new int[]{18, 24, 30, 34, 38, 42};
    public static int actionsLeft;
    public static boolean[] unlockedFlags, completedFlags, achieved;
    public static Random random;
    public static boolean isBonusMode;
    public static int cursorX3;
    public static int bestScore2;
    public static int phase, combo2, level, lastLevel;
    public static Racer[] players;
    public static Indicator[] sprites;
    public static int bonusLevel2;
    public static Missile[] actors;
    public static int actorCount3;
    public static byte coins;
    public static byte mode;
    public static boolean soundOn;
    public static long clock, coins2;
    public static int hitCount;
    public static long elapsedMillis, lastFrameTime;
    public static boolean paused2;
    public static int ammo2;
    public static int bonusTimer2;
    public static int keyState;
    public static int coins3;
    public static int heldKeys;
    public static int resourceCount;
    public static Graphics screenGraphics;
    public static int bonusCount;
    public static int hoverX;
    public static int cursorPos;
    /**
     * Holds one entry per group of seven levels: 1 when the group is opened, level%7+2 as play
     * advances, and 10 once the group's last level is cleared.
     */
    public static short[] levelData;
    public static byte[] itemCounts;
    public static int cursorX;
    public static int collisionMask;
    public static int lastKey;
    public static int extraCollisionA;
    public static int extraCollisionB;
    public static long[] highScores;

    public static int livesDelta, elapsedTicks, stepsDelta, jumpsDelta, deadCount;
    public static long elapsed, frameDelta;
    public static int menuAnim;
    public static AnimatedSprite currentEntity;
    public static AnimatedSprite enemyAnim;
    public static long lastPressTime;
    public static short[][][] mapData;
    /**
     * Indexed [column][row]; a cell holds an index into actors2, and a negative value marks an
     * empty cell.
     */
    public static short[][] cellMap;
    public static MapEntity[] actors2;
    public static boolean blinkOn;
    public static int cameraX;
    public static int decorCount;
    public static AnimatedSprite[] items;
    public static int itemCount;
    public static int blinkTimer, blinkCount, blinkTimer2, lives2, bannerTop, bannerBottom, pendingAction;
    public static long loadStartTime;
    public static int loadState, levelIndex, bestLevel2, delay, exitFlag;
    /**
     * Each row uses [2] as speed, [3..10] as four waypoints (x,y pairs), [11] as the loop mode,
     * [12] as the path state and [13],[14] as the position in 8.8 fixed point.
     */
    public static int[][] stageTable;
    public static int[][] actorTable;
    public static int[] intBuffer;
    public static int[] creditsScreen;
    public static boolean buyPending;
    public static int footerX;
    public static int endIndex;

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
            players[0].throttle = 5000;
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
                    addCoins((long)(2000 * (levelIndex + 1)));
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
            players[0].throttle = 5000;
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
        g.setClip(0, 0, 176, 204);
        paintFrame(g);
        drawSprites(g, false);
        g.setClip(7, 27, 162, 163);
        players[0].draw(g, false);
        paintEffectsC(g);
		drawSparks(g);
		g.setClip(0, 27, 176, 163);
        Indicator.count=0;
        Indicator.count=0;
		g.setClip(0, 0, 176, 204);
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
			sprites[3].drawText(new String(getChunkBytes(292), "UTF-8"), 88, 87, 3);
			if (isBonusMode)
				sprites[2].drawText(new String(getChunkBytes(345), "UTF-8"), 88, 117, 3);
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
				sprites[2].drawText(s, 88, 117, 3);
			}
		}
		catch (Exception _ex)
		{
		}
		drawFooter(g, footerX, endIndex);
	}

	/**
	 * Applies the outcome of a finished race to progress, unlocks and save data, then picks the
	 * next state. frameCounter must already be set by updateTimers.
	 */
	private static void advanceDay()
	{

		clock = coins2;
		// highScores[16] counts completed bonus rounds.
		if (isBonusMode)
			GameWorld.highScores[16]++;
        // blinkOn and cameraX are set while tallying items in updateGame2 and are spent here once.
        if(blinkOn)
        {
            unlockedFlags[level]=true;
            achieved[level % 7]=true;
            blinkOn=false;
        }
		if (cameraX > 0)
		{
			completedFlags[cameraX - 1] = true;
			cameraX = 0;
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
        if ((keyState & 0x80810) != 0 || actorCount3 == 0 && decorCount == 0 && itemCount == 0)
        {
            if (actorCount3 != 0)
                addCoins((long)(1000 * actorCount3));
            for (int i = 0; i < itemCount; i++)
            {
                // An item with data[0] 51 sets blinkOn; higher values set cameraX to the amount
                // above 51, so 53 gives 2. Both pay 1500, and others pay 300.
                if (items[i].data[0] == 0x33)
                {
                    blinkOn = true;
                    addCoins(1500L);
                } else
                if (items[i].data[0] > 51)
                {
                    cameraX = items[i].data[0] - 51;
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
        // blinkTimer%3 is 0 and blinkTimer exceeds 1, so actors go one at a time.
        for (int idx = actorCount3 - 1; idx >= 0; idx--)
        {
            if (actors[idx] != null && blinkTimer % 3 == 0 && blinkTimer > 1)
            {
                actors[idx] = null;
                actorCount3--;
                addCoins(1000L);
                break;
            }
        }

        int j = itemCount - 1;
        do {
            if (j < 0) {
                break;
            }
            // Items are collected on frames where blinkTimer%3 is 2, offset from actor removal;
            // the gate checks items[0], not items[j].
            if (items[j] != null && items[0].data[8] == 0 && blinkTimer % 3 == 2)
            {
                if (items[j].data[0] == 0x33) {
                    blinkOn = true;
                    addCoins(1500L);
                } else if (items[j].data[0] > 51) {
                    // Unlike the end tally above, this branch sets cameraX without adding coins.
                    cameraX = items[j].data[0] - 51;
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
        for (int index = 0; index < actorCount3; index++)
        {
            if (actors[index].armed) {
                actors[index].detonate(index);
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

        // Intensity fades over 20 ticks; for 100 at blinkTimer 5 it becomes 100*15/20 = 75, and it
        // is forced to 0 at 20.
        if (blinkTimer <= 20)
        {
            for (int index = 0; index < actorCount3; index++)
            {
                actors[index].intensity = actors[index].intensity * (20 - blinkTimer) / 20;
                if (blinkTimer >= 20) {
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
     * Loads the game in steps, one per blinkTimer value (1, 4, 5, 6, 7), so each frame does only
     * part of the work; other values only reach the timer check below.
     */
    private void initState() {
        switch (blinkTimer) {
            case 1:
                sprites = new Indicator[114];
                loadResource("/d1", true);
                loadSprite(1, 1);
                clearLoadFlag();
                SoundPlayer.playTrack(26);
                // The version comes from the MIDlet-Version application property.
                version = ((MIDlet) GloftBBD2.midlet).getAppProperty("MIDlet-Version");
                IntroScreen.start(GloftBBD2.midlet);
                // Unless the intro was skipped, each intBuffer entry equal to 35 gets bit 0x20000
                // set.
                if (!IntroScreen.skipped) {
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
                Indicator.table = loadResourceChunk(15);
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
            SoundPlayer.musicOn = false;
            SoundPlayer.sfxOn = false;
            // Releases the loading sprite, so paintLoading must not run after this.
            sprites[1] = null;
        }
    }

    /**
     * Needs sprites[1], which step 1 of initState loads and the end of loading clears.
     */
    private static void paintLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 204);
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
            int slope = dy / (dx >> 8);
            if (dx < 0) {
                // The step is speed*frameDelta/1000 units in 8.8; speed 40 over 50 ms gives 512,
                // which is 2 whole units.
                actorTable[i][13] = (int) (actorTable[i][13] - (actorTable[i][2] * frameDelta << 8) / 1000L);
            } else {
                actorTable[i][13] = (int) (actorTable[i][13] + (actorTable[i][2] * frameDelta << 8) / 1000L);
            }
            actorTable[i][14] += slope * actorTable[i][13];
        } else {
            int slope = dx / (dy >> 8);
            if (dy < 0) {
                actorTable[i][14] = (int) (actorTable[i][14] - (actorTable[i][2] * frameDelta << 8) / 1000L);
            } else {
                actorTable[i][14] = (int) (actorTable[i][14] + (actorTable[i][2] * frameDelta << 8) / 1000L);
            }
            actorTable[i][13] += slope * actorTable[i][14];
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
            track = chooseTarget(cellMap[ell][b], ell1, ell2, side);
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
                        track = chooseTarget(cellMap[j][b], ell1, ell2, 0);
                    } else if (j < ell) {
                        track = chooseTarget(cellMap[j][b], ell1, ell2, 1);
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
}
