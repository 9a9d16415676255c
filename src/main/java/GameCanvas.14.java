/*
 * Runs the end-of-level and level-start parts of the game on a MIDP Canvas, with nearly all state
 * held in static fields that the update and draw methods share. At the end of a level, leftover
 * time is paid into money, new per-level records are saved, and results and summary screens are
 * drawn. A new level is loaded one step per call of advanceStep while drawFrame shows a progress
 * bar, and then the start screen takes over. Update methods react to bits in flags and move on
 * through advanceTurn or setGameState. Teardown methods null sprite slots and effect arrays.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
  extends Canvas
  implements Runnable
{
  public static String version = "x.x.x";
  public static int appState = 0;
  public static boolean running = true;
  public static boolean[] levelCompleted;
  public static boolean[] levelFlags;
  public static boolean busy;
  public static int tickCount;
  public static int stage;
  public static int level;
  public static int level2;
  public static int levelTotal;
  public static Player[] players;
  public static Sprite[] sprites;
  public static int loadedLevel;
  public static Actor[] bullets;
  public static Actor[] actors;
  public static int bulletCount;
  public static int actorCount3;
  public static byte gameMode;
  public static boolean hasSavedScore;
  public static int returnState;
  public static long timeLimit;
  public static long frameStart2;
  public static boolean paused2;
  public static Image background;
  public static int actorCount2;
  /**
   * Key bits for the current frame, tested with masks such as 0x80810, 0x80, 0x200 and 0x810.
   */
  public static int flags;
  public static int actorCount;
  public static int keyMask;
  public static int keyCode;
  public static Image boardImage;
  public static Graphics gfx;
  public static Image bufferImage;
  public static Graphics bufferGraphics;
  public static int mapRows;
  public static int redrawMask;
  public static short[] rowBuffer;
  public static int mapColumns;
  public static int mapOffset;
  /**
   * Per-level records, five slots per level from index 17: 17 best time, 18 dialogSpeed, 19
   * deathTime, 20 dialogLines. Time slots holding 360000000 and count slots holding 999999 are
   * drawn as "-".
   */
  public static long[] achievementTimes;
  public static int recordCount;
  public static long elapsedMs;
  public static int recordIndex;
  public static long bestTime;
  public static int dialogSpeed;
  public static int dialogLines;
  public static long deathTime;
  public static long frameCounter2;
  public static long clock;
  public static long frameDelta2;
  public static short[][] tileMap;
  public static Effect[] effects;
  public static int effectCount;
  public static int effectIndex;
  public static boolean bossMode;
  public static int beatCounter;
  public static int comboCount;
  public static int bossPhase2;
  public static int bombs;
  public static int animDir;
  public static int extraLives;
  public static int bossTimer;
  public static int enemyTotal;
  public static Sprite backgroundSprite;
  public static Image backImage;
  public static Effect[] sparks;
  public static int sparkCount;
  public static Effect[] debris;
  public static int debrisCount;
  public static Effect[] bossTiles;
  public static int bossPhase;
  public static Effect[] bubbles;
  public static int bubbleCount;
  public static String[] bubbleTexts;
  public static int[] labelX;
  public static int[] labelY;
  public static int[] labelW;
  public static int[] labelH;
  public static int[] labelColor;
  public static Effect[] buttonPanels;
  public static int buttonCount;
  public static int levelIndex;
  public static int scrollPosition;
  public static boolean blinkOn2;
  public static long blinkTime;
  public static int scrollOffset;
  public boolean isFinished = false;
  public static boolean debugMode;
  public static int[] colorTable;
  public static int backgroundColor;
  /**
   * Current step of advanceStep; drawFrame draws nothing while it is negative.
   */
  public static int cursorTarget;
  public static boolean autoRepeat;
  /**
   * Page of the help screen at step 15, cycled within 0..15; -1 means no page is shown.
   */
  public static int introStep;
  public static int[][] levelTable;
  public static boolean blinkOn3;
  public static int cooldown3;
  public static boolean gameOver;
  public static boolean gcRequested;
  public static int autoSaveTimer;
  public static int bannerId;
  public static String creditsText;
  public static Image errorIcon;
  public static byte helpIndex;

  // Stores the level's new records (five entries per level, starting at index 17)
  private void updateBestTimes()
  {
    // Each stat replaces its slot only when strictly smaller, so a tie keeps the old record. For
    // levelIndex 2 the slots written are 27, 28, 29 and 30.
    if (clock > 10000L)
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
    if ((flags & 0x80810) != 0)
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
      advanceTurn();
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
    drawSlidingRows(graphics, 1, 0, 114, 102, false, false);

    short []arr4 = sprites[3].wrapLines(loadResource(650), 208);
    sprites[3].drawWrapped(Sprite.getGraphics(), loadResource(650), arr4, 104, 58, 0, -1, 3);

    Sprite.drawMode = 0;
    try
    {
      // Keeps the current palette so each row can switch to palette 11 and then restore it.
      int i = sprites[2].palette;
      sprites[2].drawString(new String(loadResource(655), "UTF-8"), 121, 81, 3);
      sprites[2].drawString(new String(loadResource(656), "UTF-8"), 173, 81, 3);

      sprites[2].drawString(new String(loadResource(106), "UTF-8"), 8, 90, 6);
      // new records blink
      if (bestTime < achievementTimes[17 + 5 * levelIndex] && clock % 500L < 250L)
        sprites[2].setPalette(11);
      sprites[2].drawString(new String(loadResource(663), "UTF-8"), 17, 99, 6);
      sprites[2].drawString(formatTime(bestTime, false), 121, 99, 3);
      sprites[2].setPalette(i);
      if (achievementTimes[17 + 5 * levelIndex] == 360000000L)
        sprites[2].drawString("-", 173, 99, 3);
      else
        sprites[2].drawString(formatTime(achievementTimes[17 + 5 * levelIndex], false), 173, 99, 3);

      // The deathTime row is drawn only when level2 is 56, in the y 108 slot.
      if (level2 == 56)
      {
        if (deathTime < achievementTimes[19 + 5 * levelIndex] && clock % 500L < 250L)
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
      if (dialogSpeed < achievementTimes[18 + 5 * levelIndex] && clock % 500L < 250L)
        sprites[2].setPalette(11);
      short []arr5 = sprites[2].wrapLines(loadResource(652), 78);
      sprites[2].drawWrapped(Sprite.getGraphics(), loadResource(652), arr5, 8, 121, 0, -1, 6);
      sprites[2].drawString(new StringBuffer().append("").append(dialogSpeed).toString(), 121, 121, 3);
      sprites[2].setPalette(i);
      // Count records use 999999 as the empty marker, not the time marker 360000000.
      if (achievementTimes[18 + 5 * levelIndex] == 999999L)
        sprites[2].drawString("-", 173, 121, 3);
      else
        sprites[2].drawString(new StringBuffer().append("").append(achievementTimes[18 + 5 * levelIndex]).toString(), 173, 121, 3);

      if (dialogLines < achievementTimes[20 + 5 * levelIndex] && clock % 500L < 250L)
        sprites[2].setPalette(11);
      short []arr6 = sprites[2].wrapLines(loadResource(653), 78);
      sprites[2].drawWrapped(Sprite.getGraphics(), loadResource(653), arr6, 8, 139, 0, -1, 6);
      sprites[2].drawString(new StringBuffer().append("").append(formatScore((long)dialogLines)).toString(), 121, 139, 3);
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
    if (System.currentTimeMillis() - frameStart2 > 1000L && System.currentTimeMillis() - frameStart2 <= 21000L)
    {
      int i;
      if ((i = (int)(System.currentTimeMillis() - frameStart2)) > 100)
        i = 100;
      if (i > 0)
      {
        if (timeLimit - 1000 >= 0L)
        {
          timeLimit -= (long)1000;
          addMoney(10L);
          // Sets redraw bits 0x3e each time money is added in steps.
          redrawMask |= 0x3e;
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
    else if (System.currentTimeMillis() - frameStart2 > 21000L)
    {
      addMoney(timeLimit / 10000L * 100L);
      timeLimit = 0L;
    }
    if ((flags & 0x80810) != 0)
    {
      if (timeLimit > 0L)
      {
        // A key press pays the rest at 10 per full 1000. For example, 4500 left pays 40.
        addMoney(10 * (int)(timeLimit / 1000L));
        timeLimit = 0L;
      }
      advanceTurn();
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
    drawSlidingRows(graphics, 1, 0, 82, 102, false, false);
    short []arr4 = sprites[3].wrapLines(loadResource(44), 208);
    sprites[3].drawWrapped(Sprite.getGraphics(), loadResource(44), arr4, 104, 69, 0, -1, 3);
    Sprite.drawMode = 0;

    try
    {
      sprites[2].drawString(new StringBuffer().append(new String(loadResource(106), "UTF-8")).append(formatTime(elapsedMs + 999L, false)).toString(), 52, 94, 17);
      sprites[2].drawString(new StringBuffer().append(new String(loadResource(670), "UTF-8")).append(" ").append(timeLimit / 1000L * 10L).toString(), 156, 94, 17);
      if (!paused2)
        sprites[2].drawString(new StringBuffer().append(new String(loadResource(45), "UTF-8")).append(" ").append(formatNumber(formatScore((long)(2000 * (levelIndex + 1))))).toString(), 104, 103, 17);
    }
    catch (Exception exception) {}

    // Only in gameMode 9. A positive beatCounter draws sprite slot 23+bossTimer-1 at x 85 and
    // shifts the marker 19 pixels right. Cell 29 is drawn over cell 28: always when level2 is
    // completed, half of each 500 of clock in bossMode, and never otherwise.
    if (gameMode == 9)
    {
      i = 0;
      if (beatCounter > 0)
      {
        sprites[23 + bossTimer - 1].drawCell(graphics, 0, 85, 109, 0);
        i = 19;
      }
      if (!levelCompleted[level2])
      {
        if (bossMode)
        {
          sprites[11].drawCell(graphics, 28, 104 + i, 109, 0);
          if (clock % 500L < 250L)
            sprites[11].drawCell(graphics, 29, 104 + i, 109, 0);
        }
        else
        {
          sprites[11].drawCell(graphics, 28, 104 + i, 109, 0);
        }
      }
      else
      {
        sprites[11].drawCell(graphics, 28, 104 + i, 109, 0);
        sprites[11].drawCell(graphics, 29, 104 + i, 109, 0);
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
    if (clock < 866L) return;

    // Key bits start a countdown of 433 only when none is running, so repeated presses do not
    // restart it.
    if ((flags & 0x80810) != 0 && cooldown3 <= 0)
      cooldown3 = 433;

    if (cooldown3 > 0 || !(gameOver))
    {
      // Each call adds 2560 to scrollPosition and takes frameDelta2 off the countdown. Once
      // scrollPosition is above -1280 the game goes to state 14; otherwise cooldown3 is held at 1
      // so the loop keeps running.
      scrollPosition += 2560;
      cooldown3 = (int)((long)cooldown3 - frameDelta2);
      if (cooldown3 <= 0 || !(gameOver))
      {
        if (scrollPosition > -1280)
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
    if (creditsText != null && clock < 520L)
      drawSlidingRows(graphics, 1, 0, 63, (int)(102L - (520L - clock) / 16L), true, false);
    else
    {
      creditsText = null;
      drawSlidingRows(graphics, 1, 0, 63, 102, false, false);
    }

    if (cooldown3 > 0)
      players[0].draw(graphics, false);

    drawHud(graphics);
    drawSlots(graphics);
    if (cooldown3 <= 0 && clock >= 866L)
    {
      Sprite.setGraphics(graphics);
      // Modes 9 and 10 show the level name from resource 90+levelIndex and a number level2%7+1.
      // For example, level2 10 shows 4, and level2 56 shows 8.
      if (gameMode == 9 ||
      gameMode == 10)
      {
        Sprite.drawMode = 0;
        sprites[3].setMode(0);
        try
        {
          String s2 = new String(loadResource(90 + levelIndex), "UTF-8");
          short []arr2 = sprites[3].wrapLines(s2.getBytes("UTF-8"), 200);
          sprites[3].drawWrapped(graphics, s2.getBytes("UTF-8"), arr2, 104, 93, 0, -1, 3);
          Sprite.drawMode = 0;

          if (level2 == 56)
            sprites[2].drawString(new StringBuffer().append(new String(loadResource(99), "UTF-8")).append(" 8").toString(), 104, 111, 3);
          else
            sprites[2].drawString(new StringBuffer().append(new String(loadResource(99), "UTF-8")).append(" ").append(level2 % 7 + 1).toString(), 104, 111, 3);
        }
        catch (Exception exception) {}
      }
      else
      {
        Sprite.drawMode = 0;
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
        Sprite.drawMode = 0;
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
      sprites[2].cachedImages = (Image[][])null;
      sprites[2].setPalette(8);
      sprites[3].cachedImages = (Image[][])null;
      sprites[3].setPalette(8);
      backgroundColor = colorTable[9];
      sprites[6].cachedImages = (Image[][])null;
      sprites[6].loadPalette(9);
      sprites[6].setPalette(9);
      sprites[7].cachedImages = (Image[][])null;
      sprites[7].loadPalette(9);
      sprites[7].loadPalette(10);
      sprites[7].setPalette(9);
      // The loadSprite calls sit between openArchive and closeArchive, so the archive is open
      // while they run.
      openArchive("/d1", true);
      sprites[9] = null;
      loadSprite(9, 9);
      sprites[9].setPalette(10);
      sprites[11] = null;
      loadSprite(11, 11);
      sprites[11].setPalette(8);
      closeArchive();
      return;
    }
    if (i == 8)
    {
      debugMode = false;
      sprites[2].cachedImages = (Image[][])null;
      sprites[2].setPalette(8);
      sprites[3].cachedImages = (Image[][])null;
      sprites[3].setPalette(8);
      backgroundColor = colorTable[i];
      sprites[6].cachedImages = (Image[][])null;
      sprites[6].loadPalette(i);
      sprites[6].setPalette(i);
      sprites[7].cachedImages = (Image[][])null;
      sprites[7].loadPalette(i);
      sprites[7].setPalette(i);
      openArchive("/d1", true);
      sprites[9] = null;
      loadSprite(9, 9);
      sprites[9].setPalette(i);
      sprites[11] = null;
      loadSprite(11, 11);
      sprites[11].setPalette(8);
      closeArchive();
      return;
    }
    debugMode = true;
    sprites[2].cachedImages = (Image[][])null;
    sprites[2].setPalette(i);
    sprites[3].cachedImages = (Image[][])null;
    sprites[3].setPalette(i);
    backgroundColor = colorTable[i];
    sprites[6].cachedImages = (Image[][])null;
    sprites[6].loadPalette(i);
    sprites[6].setPalette(i);
    sprites[7].cachedImages = (Image[][])null;
    sprites[7].loadPalette(i);
    sprites[7].setPalette(i);
    openArchive("/d1", true);
    sprites[9] = null;
    loadSprite(9, 9);
    sprites[9].setPalette(i);
    sprites[11] = null;
    loadSprite(11, 11);
    sprites[11].setPalette(i);
    closeArchive();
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
        loadedLevel = levelIndex;
        scrollOffset = -208;
        isFinished = false;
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
        openArchive("/si", true);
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
        backImage = loadBackdrop(loadedLevel);
      break;
      case 7:
        closeArchive();

        openArchive("/si1", true);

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
        closeArchive();
        openArchive("/si2", true);
        break;
      case 9:
        loadSprite(99, 5);
        loadSprite(100, 6);

        closeArchive();
        loadSoundGroup(2);
        break;
      case 10:
        // The help image is loaded here only when hasSavedScore is set and no image is held yet.
        if ((errorIcon != null) || !(hasSavedScore)) break;
        loadHelpImage(levelTable[levelIndex][0]);
      break;
      case 11:
        startLevel(level2);
        break;
      case 14:
        // Mode 10, or mode 9 without hasSavedScore, finishes at once with no label.
        if (gameMode == 10 || (gameMode == 9 && !(hasSavedScore)))
        {
          isFinished = true;
          gcRequested = true;
          System.gc();
          return;
        }
        int i = -1;
        // The label depends on level2%7. A remainder of 0 gives the theme's first label 508+3*t,
        // or 596+2*gameMode outside modes 9 and 10. A remainder of 3 gives 508+3*t+1. Example: t =
        // levelTable[levelIndex][0] = 2 and level2 7 give label 514.
        switch (level2 % 7)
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
        isFinished = true;
        if (i >= 0)
        {
          creditsText = formatLabel(i);
          isFinished = false;
        }
        if (errorIcon == null) isFinished = true;
        gcRequested = true;
        System.gc();
        break;
      case 15:
        // While blinkOn3 is set, bits 0x80 and 0x200 page backward and forward through 0..15 with
        // wraparound. Bits 0x810 close the page by setting -1.
        if ((blinkOn3))
        {
          if ((flags & 0x80) != 0)
          {
            introStep--;
            if (introStep < 0)
              introStep = 15;
          }
          if ((flags & 0x200) != 0)
          {
            introStep++;
            if (introStep >= 16)
              introStep = 0;
          }

        }
        if (introStep >= 0 && (flags & 0x810) != 0)
          introStep = -1;
        // Leaving goes to state 16 when finished. Otherwise it goes to state 15, first making sure
        // a help image is loaded, and sets returnState to 16.
        if (introStep == -1)
        {
          autoRepeat = false;
          if ((isFinished))
            setGameState(16);
          else
          {
            returnState = 16;
            gameOver = true;
            if (errorIcon == null)
              loadHelpImage(levelTable[levelIndex][0]);
            setGameState(15);
          }

          Sound.play(animDir, -1);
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
    if (frameCounter2 - blinkTime >= period)
    {
      blinkOn2 = !(blinkOn2);
      blinkTime = frameCounter2;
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
    releaseBuffers();
    backImage = null;
    bufferImage = null;
    bufferGraphics = null;
    boardImage = null;
    gfx = null;
    sprites[67] = null;
    backgroundSprite = null;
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
      for (int k = 0; k < actorCount3; k++)
        actors[k] = null;
      actors = null;
    }
    if (sparks != null)
    {
      for (int l = 0; l < sparkCount; l++)
        sparks[l] = null;
      sparks = null;
    }
    sparkCount = 0;
    if (debris != null)
    {
      // Debris is cleared over a fixed 150 entries, not over debrisCount.
      for (int i1 = 0; i1 < 150; i1++)
        debris[i1] = null;
      debris = null;
    }
    debrisCount = 0;
    releaseMapData();
    if (bossTiles != null)
    {
      for (int j1 = 0; j1 < bossPhase; j1++)
        bossTiles[j1] = null;
      bossTiles = null;
    }
    if (bubbles != null)
    {
      for (int l1 = 0; l1 < bubbleCount; l1++)
        bubbles[l1] = null;
      bubbles = null;
      // The label arrays and Effect.sharedData are dropped only when bubbles exist.
      Effect.sharedData = null;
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
    bossPhase = 0;
    bubbleCount = 0;
    buttonCount = 0;
    effects = null;
    effectCount = 0;
    Player.sharedImages = null;
    Player.sharedFrames = null;
  }
}
