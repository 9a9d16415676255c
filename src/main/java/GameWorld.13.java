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
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld extends Canvas implements Runnable {

   public static String version = "x.x.x";
   public static boolean running = true;
   /**
    * Unlock count compared against the thresholds in dataBuffer by updateMenu2 to find the tier
    * already reached.
    */
   public static byte unlockCount;
   /**
    * Thresholds scanned in index order; the tier is the last index whose value is met, and
    * dataBuffer[0] is the level that triggers the one-time bonus notice.
    */
   public static byte[] dataBuffer;
   public static boolean[] unlockedFlags;
   public static boolean[] achieved;
   public static Random random;
   public static boolean isBonusMode;
   public static int cursorX3;
   public static int phase;
   public static int combo2;
   public static int level;
   public static int lastLevel;
   public static Racer[] players;
   public static Indicator[] sprites;
   public static boolean gameOver2;
   public static Missile[] actors;
   public static Missile[] enemies;
   public static int actorCount3;
   public static int enemyCount2;
   /**
    * Set per mode by resetTimer and decremented by tick; being a byte, tick tests it with <= 0 so
    * a count that goes negative still ends the run.
    */
   public static byte lives;
   public static byte coins;
   public static byte mode;
   public static long clock;
   public static boolean autoFire;
   public static boolean paused2;
   public static int ammo2;
   public static byte difficulty;
   public static int ammoTimer;
   public static int keyState;
   public static Graphics screenGraphics;
   public static Image backBuffer;
   public static int cursorIndex;
   public static int bonusCount;
   public static int dirtyFlags;
   /**
    * Indexed by menu entry: a value above zero makes the entry selectable, and zero makes the menu
    * draw the lock overlay (sprite 49) and text chunk 628.
    */
   public static short[] levelData;
   public static int extraCollisionB;
   public static int bestLevel;
   public static long elapsed;
   public static long frameDelta;
   public static int menuAnim;
   public static int choiceIndex;
   public static int animStep;
   public static int animPhase;
   public static int[] highScores2;
   public static boolean levelStarted;
   public static int hintLevel;
   public static short[][][] mapData;
   public static AnimatedSprite[] effects;
   public static int effectCount;
   public static MapEntity[] actors2;
   public static int actorCount2;
   public static int cursorX2;
   public static int cursorY;
   public static int mapHeight;
   public static int bonus;
   public static boolean introDone;
   /**
    * Row counter of the reveal band in drawSprites; each step moves the band edge down 7 pixels.
    */
   public static int currentWave;
   public static int msgHead;
   public static AnimatedSprite[] blocks;
   public static int blockCount;
   public static int combo;
   public static int blinkTimer;
   public static int screenId;
   public static byte gameState;
   /**
    * Menu mode: zero or above runs the unlock animation, -1 is normal input, and -2 shows the
    * bonus notice until it is confirmed.
    */
   public static int pendingAction;
   public static int menuPhase;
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
   public static int bestLevel2;
   public static int bgColor;
   public static boolean introShown;
   public static boolean cheatActive;
   public static int[] intBuffer;
   public static int arrowOffset;
   public static int[] emptyRow;
   public static int[] curTargets;
   public static int actionDelay;
   public static boolean buyPending;
   public static int animTicks;
   private static boolean finished2;
   public static Image backgroundImage2;
   public static Image backImage;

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

      actorCount3 = 0;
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
      ++bestLevel;
      autoFire = false;
      --lives;
      dirtyFlags |= 2;
      if(lives <= 0) {
         menuPhase = 3;
      }

      SoundPlayer.play(-2, 1);
   }

   /**
    * With markDirty set, each map actor is flagged dirty before it is drawn and the effects are
    * skipped; both paths null out an actor slot once its countdown reaches 0 after it has been
    * initiated. actorCount2 does not shrink, so later loops must skip null slots. While introDone
    * is set, the enemies are clipped to a band that grows by one row per call.
    */
   private static void drawSprites(Graphics graphics, boolean markDirty) {
      graphics.setClip(0, 0, 176, 204);
      if(introDone && screenId != 24) {
         // Copies the back buffer to the screen only above the band edge, which lies 7 pixels
         // below the enemy clip used further down (34 against 27 plus 7 per row).
         screenGraphics.setClip(0, 0, 176, 34 + currentWave * 7);
         screenGraphics.drawImage(backBuffer, 7, 7, 0);
         screenGraphics.setClip(0, 0, 176, 204);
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
         sprites[57].drawSprite(0, 88, 27 + currentWave * 7, 0);
         if(screenId != 24) {
            ++currentWave;
         }

         // The reveal ends once the row counter passes mapHeight, so the next call draws without
         // band clipping.
         if(currentWave > mapHeight) {
            introDone = false;
         }
      }

      graphics.setClip(0, 0, 176, 204);
      screenGraphics.setClip(0, 0, 176, 204);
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
            short[] layout = sprites[2].layoutText(messageTexts[messageCount].getBytes("UTF-8"), 166);
            sprites[2].reset();
            // text height = line count * line height
            messageData[messageCount][4] = layout[0] * (sprites[2].textHeight() + sprites[2].spacing);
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
      paintOverlay(graphics);
      graphics.setClip(0, 0, 176, 204);
      drawTooltip(graphics, messageData[0][1], messageData[0][3], messageTexts[0], messageData[0][4]);
      drawFrame(graphics, messageData[0][0], messageData[0][1], messageData[0][2], messageData[0][3]);
      graphics.setClip(0, 0, 176, 204);
      if(messageBubbles[0] != null) {
         messageBubbles[0].drawOverlay(graphics);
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
         int tileWidth = sprites[7].tileWidth(24);
         int tileHeight = sprites[7].tileHeight(24);
         int offset = 0;
         // top edge
         graphics.setClip(x, y - tileHeight, width, tileHeight);
         // One extra tile covers the remainder, and the clip trims the excess. For example, a
         // width of 50 with 16-pixel tiles draws 4 tiles covering 64 pixels.
         int count = width / tileWidth + 1;

         int i;
         for(i = 0; i < count; ++i) {
            sprites[7].draw(graphics, 24, x + i * tileWidth, y - tileHeight, 0);
         }

         // left edge
         graphics.setClip(x - tileHeight, y, tileHeight, height);
         // The vertical edges step by tileWidth because the tile is drawn with a transform, so its
         // long side runs downward.
         count = height / tileWidth + 1;

         for(i = 0; i < count; ++i) {
            sprites[7].draw(graphics, 24, x, y + i * tileWidth, 6);
         }

         // bottom edge
         graphics.setClip(x, y + height, width, tileHeight);
         count = width / tileWidth + 1;

         for(i = 0; i < count; ++i) {
            sprites[7].draw(graphics, 24, x + i * tileWidth, y + height + tileHeight, 2);
         }

         // right edge
         graphics.setClip(x + width, y, tileHeight, height);
         count = height / tileWidth + 1;

         for(i = 0; i < count; ++i) {
            sprites[7].draw(graphics, 24, x + width, y + (i + 1) * tileWidth, 5);
         }

         // corners
         graphics.setClip(0, 0, 176, 204);
         sprites[7].draw(graphics, 25, x, y, 0);
         sprites[7].draw(graphics, 25, x, y + height, 2);
         sprites[7].draw(graphics, 25, x + width, y + height, 3);
         sprites[7].draw(graphics, 25, x + width, y, 1);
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
            short[] layout = sprites[2].layoutText(text.getBytes("UTF-8"), 166);
            sprites[2].reset();
            // Text running to several lines goes through the block renderer, while a single line
            // is drawn directly, centred at x 88.
            if(layout[0] > 1) {
               sprites[2].drawTextBlock(graphics, text.getBytes("UTF-8"), layout, 88, centerY - 5, 0, -1, 3);
            } else {
               sprites[2].drawTextSimple(text.getBytes("UTF-8"), 88, centerY - 5, 3);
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
      achieved = new boolean[7];

      for(int i = 0; i < achieved.length; ++i) {
         achieved[i] = false;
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
    * and blinkTimer is at most 1; every other frame clears introShown.
    */
   private static void updateMenu2() {
      finished2 = false;
      if(blinkTimer > 1 || !introShown) {
         introShown = false;
      } else {
         if(curTargets == intBuffer) {
            loadLevel2(8);
         }

         startGame();
      }

      // menuSpeed shrinks by half the frame time and is clamped at 0 further down. For example,
      // 250 falls to 225 after a 50 ms frame.
      menuSpeed = (int)((long)menuSpeed - frameDelta / 2L);
      if(elapsed > 3000L) {
         blinkPhase = false;
      }

      if(pendingAction >= 0) {
         // nextInt can be negative, so the remainder ranges from minus to plus the divisor minus
         // one. x therefore falls in 1793 to 43263 and y in 3457 to 45183.
         int x = 22528 + random.nextInt() % 20736;
         int y = 24320 + random.nextInt() % 20864;
         // A pickup of type -1 spawns every 4th blinkTimer tick and one of type -2 every 10th.
         if(blinkTimer % 4 == 0) {
            spawnPickup(x, y, randomBelow(4), -1);
         }

         if(blinkTimer % 10 == 0) {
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
            applyRoute();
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
    * When blinkTimer is 0 and introShown is set, only a footer bar with text chunk 105 is drawn.
    * Otherwise the full menu is drawn over the background, with the area below the image filled
    * with a flat colour.
    */
   private static void paintMenu(Graphics graphics) {
      if(blinkTimer != 0 || !introShown) {
         setClipForPhase(graphics);
         graphics.setClip(0, 0, 176, 210);
         graphics.drawImage(backgroundImage2, 0, 0, 20);
         graphics.setColor(858189);
         graphics.fillRect(0, backgroundImage2.getHeight(), 176, 210);
         if(screenId == 26) {
            int i;
            if(blocks != null) {
               for(i = 0; i < blockCount; ++i) {
                  blocks[i].drawParticle(graphics);
               }
            }

            // Every entry except the selected one is drawn in frame 0 if unlocked and frame 1 if
            // locked, and every locked entry also gets the sprite 49 overlay.
            for(i = 0; i < menuLayout.length; ++i) {
               if(i != menuOrder[levelIndex]) {
                  if(levelData[menuOrder[i]] > 0) {
                     sprites[46].setFrame(0);
                  } else {
                     sprites[46].setFrame(1);
                  }

                  sprites[46].draw(graphics, i, 88, 100, 0);
               }

               if(levelData[menuOrder[i]] == 0) {
                  sprites[49].draw(graphics, i, 88, 100, 0);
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
               graphics.setClip(0, 0, 176, 204);
            }

            // The selected entry blinks with a 250 ms half-period: frames 4 and 0 when unlocked, 2
            // and 3 when locked, and 2 and 4 during the first 5 s of the animation.
            if(pendingAction < 0) {
               if(levelData[levelIndex] > 0) {
                  if(elapsed % 500L < 250L) {
                     sprites[46].setFrame(4);
                  } else {
                     sprites[46].setFrame(0);
                  }
               } else if(elapsed % 500L < 250L) {
                  sprites[46].setFrame(2);
               } else {
                  sprites[46].setFrame(3);
               }
            } else if(elapsed < 5000L) {
               if(elapsed % 500L < 250L) {
                  sprites[46].setFrame(2);
               } else {
                  sprites[46].setFrame(4);
               }
            } else {
               sprites[46].setFrame(0);
            }

            sprites[46].draw(graphics, menuOrder[levelIndex], 88, 100, 0);
            if(levelData[levelIndex] == 0) {
               sprites[49].draw(graphics, menuOrder[levelIndex], 88, 100, 0);
            }

            // Footer panel from y 154 to 193, cleared with bgColor before the label text is drawn.
            graphics.setColor(bgColor);
            graphics.fillRect(0, 154, 176, 39);
            sprites[6].draw(graphics, 14, 88, 154, 0);
            int savedFrame;
            // After the slide, the label shows the current entry; during the slide it still shows
            // lastSelected. Entry 8's label sits 10 pixels right and 14 lower than the others.
            if(sinceMove > 500) {
               if(levelIndex != 8 && levelData[levelIndex] > 0) {
                  drawBand(graphics, menuOffsetX, levelIndex, 125);
               }

               if(levelIndex == 8) {
                  sprites[3].drawTextSimple(getChunkBytes(90 + levelIndex), menuOffsetX - 24 - 5 + 88 + 10, 176, 3);
               } else {
                  sprites[3].drawTextSimple(getChunkBytes(90 + levelIndex), menuOffsetX - 24 - 5 + 88, 162, 3);
               }

               if(levelData[levelIndex] == 0) {
                  // The font frame is saved and restored so that switching to frame 11 for the
                  // lock text does not change later text.
                  savedFrame = sprites[3].frame;
                  sprites[3].setFrame(11);

                  try {
                     sprites[3].drawString(new String(getChunkBytes(628), "UTF-8"), menuOffsetX - 24 - 5 + 88, 182, 3);
                  } catch (Exception e) {
                     ;
                  }

                  sprites[3].setFrame(savedFrame);
               }

               // Both arrows spread by arrowOffset. During a slide, the arrow on the side being
               // scrolled toward is replaced by frame 16 or 15 at a fixed position.
               if(pendingAction == -1) {
                  sprites[9].draw(graphics, 12, 14 - arrowOffset, 176, 0);
                  sprites[9].draw(graphics, 11, 162 + arrowOffset, 176, 0);
               }
            } else {
               if(lastSelected != 8 && levelData[lastSelected] > 0) {
                  drawBand(graphics, menuOffsetX, lastSelected, 125);
               }

               if(lastSelected == 8) {
                  sprites[3].drawTextSimple(getChunkBytes(90 + lastSelected), menuOffsetX - 24 - 5 + 88 + 10, 176, 3);
               } else {
                  sprites[3].drawTextSimple(getChunkBytes(90 + lastSelected), menuOffsetX - 24 - 5 + 88, 162, 3);
               }

               if(levelData[lastSelected] == 0) {
                  savedFrame = sprites[3].frame;

                  try {
                     sprites[3].setFrame(11);
                     sprites[3].drawString(new String(getChunkBytes(628), "UTF-8"), menuOffsetX - 24 - 5 + 88, 182, 3);
                     sprites[3].setFrame(savedFrame);
                  } catch (Exception e) {
                     ;
                  }
               }

               if(pendingAction == -1) {
                  if(scrollDir == 1) {
                     sprites[9].draw(graphics, 16, 14, 176, 0);
                  } else {
                     sprites[9].draw(graphics, 12, 14 - arrowOffset, 176, 0);
                  }

                  if(scrollDir == -1) {
                     sprites[9].draw(graphics, 15, 162, 176, 0);
                  } else {
                     sprites[9].draw(graphics, 11, 162 + arrowOffset, 176, 0);
                  }
               }
            }

            // The sprite 14 marker blinks while the bonus notice is up or when the tiers differ.
            if((pendingAction == -2 || warnShown) && elapsed % 500L < 250L) {
               sprites[14].draw(graphics, 1, 70, 48, 0);
            }

            // While the notice is up, elapsed is raised to at least 5000 ms, past the 3000 and
            // 5000 ms thresholds used elsewhere in this class.
            if(pendingAction == -2) {
               if(elapsed < 5000L) {
                  elapsed = 5000L;
               }

               graphics.setClip(0, 0, 176, 204);
               drawReels(graphics, 0, 0, 80, 102, false, false);

               try {
                  // The notice text, chunk 633, is laid out at size 2 within a width of 171 and
                  // drawn centred at (88, 102).
                  sprites[2].setFontSize(2);
                  sprites[2].layoutText(getChunkBytes(633), 171);
                  Object unused = null;
                  sprites[2].drawTextBlock(graphics, (new String(getChunkBytes(633), "UTF-8")).getBytes("UTF-8"), Indicator.defaultLayout, 88, 102, 0, -1, 3);
               } catch (Exception e) {
                  ;
               }
            }

            graphics.setClip(0, 0, 176, 204);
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
               sprites[6].draw(graphics, 14, 88, 191, 0);
            }

         }
      } else {
         graphics.setClip(0, 0, 176, 204);
         graphics.setColor(bgColor);
         graphics.fillRect(0, 189, 176, 15);
         sprites[6].draw(graphics, 14, 88, 189, 0);
         sprites[2].drawTextSimple(getChunkBytes(105), 88, 196, 3);
      }
   }
}
