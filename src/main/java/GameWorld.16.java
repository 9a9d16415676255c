/*
 * Runs the menu and screen-navigation layer of a game canvas, keeping all of its state in static
 * fields that the rest of the program shares. A screen is an int array held in curTargets. Entries
 * from index 1 up to length-3 are items: their low 16 bits are action ids and their high bits mark
 * entries that are disabled or skipped. The last two entries are the action codes of the two soft
 * keys. Each frame, updateFrame or updateIntro calls handleInput, which reads keyState, moves
 * cursor, and then runs executeAction either at once or after actionDelay has run out.
 * executeAction switches routes, sets mode and level, saves, and changes the game state.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld extends Canvas implements Runnable {

   public static String version = "x.x.x";
   public static boolean paused = false;
   public static boolean running = true;
   /**
    * When nonzero, the text for id 102 adds a line with the formatted bonusTime; zero selects a
    * different header chunk instead.
    */
   public static long bonusTime = 0L;
   public static boolean[] unlockedFlags;
   public static Random random;
   public static boolean isBonusMode;
   public static int cursorX3;
   public static int bestScore2;
   public static int phase;
   public static int level;
   public static int lastLevel;
   public static int enemyCount2;
   public static byte lives;
   public static byte coins;
   public static byte mode;
   public static boolean soundOn;
   public static long clock;
   public static long coins2;
   public static int ammo2;
   public static byte attempts;

   public static int ammoTimer;
   /**
    * Bit mask of the keys read this frame. handleInput tests groups of bits such as 257 or 2064,
    * so one move or action can accept more than one key bit.
    */
   public static int keyState;
   public static Graphics screenGraphics;
   public static Image backBuffer;
   public static int dirtyFlags;

   public static int animSpeed;
   public static short[] levelData;
   public static int extraCollisionB;
   public static long elapsed;
   public static long frameDelta;
   public static boolean pendingExit;
   public static int animStep;
   public static int animPhase;
   public static short[][][] mapData;
   public static short bonusCode;
   public static int bonus;
   public static int actionCount;
   public static int groupCount;
   public static int drawPhase;
   public static int drawStep;
   public static int currentWave;
   public static int decorCount;
   public static int effectsCTimer;
   public static int decoCount;
   public static int currentPage;
   public static AnimatedSprite[] blocks;
   public static int blinkTimer;
   public static boolean dirty;
   public static int levelIndex;
   public static boolean continueAvailable;
   public static int delay;
   public static int exitFlag;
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
    * Frame countdown for a pending cursor step. A new step is accepted only while it is negative,
    * and the step runs when it reaches 0.
    */
   public static int leftHint;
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
   public static int animFrames;
   public static int animIndex;
   /**
    * The route now shown. It is compared by reference against the screen arrays, so two screens
    * with equal contents still count as different.
    */
   public static int[] curTargets;
   /**
    * Index into curTargets of the selected item; the move loops in handleInput keep it between 1
    * and length-3.
    */
   public static int cursor;
   public static int cursorLevel;
   public static int firstVisibleLine;
   /**
    * Highlight height of each item, animated between 0 and 12 in steps of 2.
    */
   public static int[] cellHeights;
   public static int columnCount;
   public static int lineCount;
   public static int hasTools;
   /**
    * Countdown, reduced by frameDelta, before a queued item action runs; only its sign is tested.
    */
   public static int actionDelay;
   /**
    * True while the menu is idle. False means an action for the item under the cursor is queued.
    */
   public static boolean buyPending;
   public static boolean fadeDone;
   public static boolean needsRefresh;
   public static int animTicks;
   public static boolean exiting;
   /**
    * Soft key action codes taken from the route's last two entries; 3 means the key does nothing.
    */
   public static int footerX;
   public static int endIndex;
   public static boolean gameOver;
   private static boolean finished2;
   public static Image backImage;
   public static byte[] pageData;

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
         return concatBytes(getChunkBytes(id), getChunkBytes(Sound.musicOn?29:30));
      } else if(id == 42) {
         return concatBytes(getChunkBytes(id), getChunkBytes(Sound.effectsOn?29:30));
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
      footerX = curTargets[curTargets.length - 2];
      endIndex = curTargets[curTargets.length - 1];
      if((curTargets[cursor] & 65536) != 0) {
         if(footerX == 49) {
            footerX = 3;
         }

         if(endIndex == 49) {
            endIndex = 3;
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
               // leftHint 2 is decremented to 1 this same frame and to 0 on the next, so the step
               // itself runs on the second frame after the press.
               if(leftHint < 0) {
                  animIndex = -1;
                  leftHint = 2;
               }
            } else if((keyState & 16386) != 0) {
               dirtyFlags |= 8192;
               if(leftHint < 0) {
                  animIndex = 1;
                  leftHint = 2;
               }
            }
         }

         if((keyState & 1048576) != 0) {
            if(footerX != 3) {
               executeAction(footerX);
            }
         } else if((keyState & 524288) != 0) {
            if(endIndex != 3) {
               executeAction(endIndex);
            }
         } else if((keyState & 2064) != 0) {
            animSpeed |= 32;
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

         if(leftHint == 0) {
            if(animIndex == 1) {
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
            } else if(animIndex == -1) {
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
            // 32 in animSpeed.
            if(before != cursor || offset != cursorLevel) {
               animFrames = 5;
               animSpeed |= 32;
            }
         }

         if(leftHint >= 0) {
            --leftHint;
         }

         if(cursor != before) {
            finished2 = false;
         }

      } else {
         actionDelay = (int)((long)actionDelay - frameDelta);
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
            Sound.musicOn = Sound.effectsOn = true;
            saveGame();
            resetStates();
            setGameState(1);
            break;
         case 23:
            Sound.musicOn = Sound.effectsOn = false;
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
            Sound.stop();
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
            Sound.stop();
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
            animSpeed = -1;
            exiting = true;
            saveGame();
            // Saves, enters state 5, and launches the text of chunk 105 through GameMidlet.launch.
            // Any failure there is swallowed, so the state change stands.
            byte[] bytes = getChunkBytes(105);

            try {
               GameMidlet.launch(new String(bytes, "UTF-8"), 0);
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
            animSpeed = -1;
            break;
         case 39:
            soundOn = !soundOn;
            break;
         case 40:
            dirty = !dirty;
            break;
         case 41:
            // Music and effects are tied together; turning them on starts sound 4 at once.
            Sound.musicOn = !Sound.musicOn;
            Sound.effectsOn = Sound.musicOn;
            if(Sound.musicOn) {
               Sound.play(4, 1);
            } else {
               Sound.stop();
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
            Sound.stop();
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
            Sound.stop();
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
            Sound.stop();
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
            Sound.stop();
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
            Sound.stop();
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
               Sound.stop();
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
      if(blinkTimer <= 1 && introShown) {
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
         // One pickup spawns on every 4th blinkTimer value, and a second kind, -2, on every 10th.
         if(blinkTimer % 4 == 0) {
            spawnPickup(x, y, randomBelow(4), -1);
         }

         if(blinkTimer % 10 == 0) {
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
         if(elapsed > 5000L && GameMidlet.launchOnExit) {
            gameOver = true;
         } else if(!GameMidlet.launchOnExit && elapsed > 4000L) {
            gameOver = true;
         }

         saveGame();
         // Without launchOnExit the menu only unpauses. With it, the same save, state 5 and launch
         // steps as action 35 follow.
         if(!GameMidlet.launchOnExit) {
            return;
         }

         setGameState(5);
         animSpeed = -1;
         exiting = true;
         saveGame();
         byte[] bytes = getChunkBytes(105);

         try {
            GameMidlet.launch(new String(bytes, "UTF-8"), 0);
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
}
