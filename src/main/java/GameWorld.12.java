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
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameWorld extends Canvas implements Runnable {

   public static String version = "x.x.x";
   public static int startValue = 0;
   public static int elapsedTime2 = 0;
   public static int frameCount = 0;
   public static int currentSpeed = 0;
   public static boolean running = true;
   public static long elapsedTime = 0L;
   public static int moveCount = 0;
   public static long bonusTime;
   public static int frameCounter2;
   public static boolean isBonusMode;
   public static int cursorX;
   public static int cursorY;
   public static int phase;
   public static int scrollX;
   public static int scrollY;
   public static Player[] players;
   public static BitmapFont[] sprites;
   public static int bonusLevel2;
   public static boolean waiting;
   public static long startTime;
   /**
    * Missiles, packed in slots 0..actorCount3-1; an entry with attached set moves with its owner
    * until launch() is called.
    */
   public static Missile[] actors;
   public static int actorCount3;
   public static int selection;
   public static byte lives;
   public static byte mode;
   public static long clock;
   public static long coins2;
   public static int scoreDelta;
   public static boolean autoFire;
   public static boolean active;
   /**
    * Countdown that updateGame3 lowers by real milliseconds while autoFire is on; a negative value
    * is clamped to 0 on the next frame and pauses play.
    */
   public static long elapsedMillis;
   public static boolean paused2;
   public static byte difficulty;
   /**
    * 0 hides the bars drawn in renderFrame; 1..9 picks row facing-1 of colorTable, and 10 or more
    * always uses row 3.
    */
   public static byte facing;
   /**
    * Frames left in a flicker burst; while positive, some frames draw the bars with reduced alpha.
    */
   public static byte flickerTimer;
   public static byte direction2;
   /**
    * Grows by one each frame the bars are drawn; it sets how far the bars have widened and when a
    * flicker burst may start.
    */
   public static int ammoTimer;
   /**
    * Rows of five colours, one per bar line, combined with an alpha byte in renderFrame.
    */
   public static int[][] colorTable;
   public static int keyState;
   public static int releasedKeys;
   public static int heldKeys;
   public static String message;
   public static Graphics bufferGraphics;
   public static int dirtyFlags;
   /**
    * Bit set read by setClipForPhase to pick the clip rectangle; renderFrame and the serve step
    * both OR in 80.
    */
   public static int animSpeed;
   public static int cooldown;
   public static int offsetX;
   public static int offsetY;
   public static short[] shortTable;
   public static int frameDelay;
   public static int stepCount;
   public static int hitCount;
   public static int comboCount;
   public static int bonusCount;
   public static int rowCount;
   public static int columnCount;
   public static int spawnCount;
   public static int livesDelta;
   public static long elapsedMsDelta;
   public static int dropCount;
   public static int catchCount;
   public static int lostCount;
   public static int stageCount;
   public static int totalCount;
   public static long lastFrameTime2;
   /**
    * Counts down once per frame and stops at -1; the single frame at 0 forces a level-end check in
    * updateGame3.
    */
   public static int menuAnim;
   public static int menuIndex;
   public static AnimatedSprite cursorSprite;
   /**
    * Slot 0 must be 0 before a missile is served in mode 8 and before shiftSlots or the idle timer
    * act; slot 1 must also be 0 for the idle timer.
    */
   public static int[] highScores2;
   public static boolean hasPendingAction;
   public static boolean levelStarted;
   public static boolean slotDone;
   public static long lastPressTime;
   public static short[][][] mapData;
   /**
    * When non-negative, each frame runs only loadLayerStep and renderFrame overlays text chunk
    * 105.
    */
   public static short bonusCode;
   /**
    * Packed in slots 0..effectCount-1; data[0] holds the actors2 index of the brick the effect
    * belongs to, and that brick slot is nulled when the effect is dropped.
    */
   public static AnimatedSprite[] effects;
   public static int effectCount;
   /**
    * Indexed [tileX][tileY]; a non-negative cell is an index into actors2 for the brick covering
    * that cell.
    */
   public static short[][] cellMap;
   public static Brick[] actors2;
   public static int actorCount2;
   public static int bestScore;
   public static int activeCount2;
   public static int baseSpeed;
   public static AnimatedSprite[] effectsB;
   public static boolean introDone;
   public static long lastClickTime;
   public static int confirmMode;
   public static AnimatedSprite[] items;
   public static int itemCount;
   public static int activeCount;
   public static boolean hasSave;
   public static int blinkTimer;
   public static int screenId;
   public static int buttonState1;
   public static int bonus2;
   public static int shotsFired;
   public static int buttonState2;
   /**
    * -1 means disarmed; from 0 it counts qualifying frames up to 300, when a gift slot is added.
    */
   public static int idleTimer;
   public static int buttonState3;
   public static int menuPhase;
   public static byte gameState;
   public static boolean musicOn;
   public static boolean dirty;
   public static int levelIndex;
   public static int[][] levelColors;
   public static int[][] actorTable;
   public static boolean cheatActive;
   public static int[] bonusTable;
   public static int[] savedTable;
   public static int footerX;

   // Returns the index of an adjacent brick of the same kind and size lying within [minX, maxX], or -1.
   private static int clearTiles(int index, int minX, int maxX, int direction) {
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
               if(items[i] != null && items[i].data[0] >= 51) {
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

         if(cooldown > 0) {
            --cooldown;
         }

         if((keyState & 1048576) != 0 && mode != 8) {
            shiftSlots();
         }

         if(cheatActive && (keyState & 65536) != 0) {
            if(facing < 10) {
               facing = 10;
            } else {
               facing = 0;
            }
         }

         if((players[0].flags & 8192) != 0 && shotsFired >= bonus2 && confirmMode == 0) {
            shiftSlots();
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
               elapsedMillis -= (long)elapsedTime2;
               // Only an upper cap is applied here; values below zero are clamped on the next
               // frame.
               if(elapsedMillis > 599000L) {
                  elapsedMillis = 599000L;
               }

               livesDelta += elapsedTime2;
               elapsedMsDelta += (long)elapsedTime2;
               lastFrameTime2 = now;
            }

            if(bonusLevel2 != 1) {
               // After 129 counted frames, every free missile gains 64 speed and the counter
               // restarts, so missiles speed up steadily unless bonusLevel2 is 1.
               ++frameCounter2;
               if(frameCounter2 > 128) {
                  if(players[0] != null) {
                     for(int i = 0; i < actorCount3; ++i) {
                        if(!actors[i].attached) {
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

            for(int i = 0; i < actorCount3; ++i) {
               if(actors[i] != null && !actors[i].attached) {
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
                  for(int i = 0; i < actorCount3; ++i) {
                     if(actors[i].attached) {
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
               animSpeed |= 80;
               highScores2[0] = 0;
               lastPressTime = 0L;
               // gameState advances one step per frame here; the serve or the switch to state 3
               // happens when it reaches 9.
               ++gameState;
               if(gameState == 9) {
                  if(menuPhase == 3) {
                     SoundPlayer.play(24, 1);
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
                     // actorCount3 is raised to include it.
                     actors[actorCount3] = new Missile(22528, 43776, computeScroll() / 3, computeScroll(), (byte)0);
                     actors[actorCount3].attached = true;
                     actors[actorCount3].owner = players[0];
                     actors[actorCount3].snapToOwner();
                     ++difficulty;
                     ++actorCount3;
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
            for(int i = 0; i < actorCount3; ++i) {
               if(actors[i].attached) {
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

               for(int i = 0; i < actorCount3; ++i) {
                  if(actors[i].attached) {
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
               footerX = 3;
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
                     actors2[effects[i].data[0]] = null;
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

            for(int i = 0; i < actorCount3; ++i) {
               if(actors[i].attached) {
                  held = 1;
               }
            }

            if(hasPendingAction && highScores2[0] == 0 && highScores2[1] > 0 && held == 0) {
               shiftSlots();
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
                  if(effectsB[i] != null && effectsB[i].data[15] != 0) {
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
         if(actorCount3 > 0) {
            for(int i = 0; i < actorCount3; ++i) {
               // Only missiles with negative velocityY are tested against players[2] and for
               // leaving the far edge.
               if(actors[i] != null && actors[i].velocityY < 0) {
                  int offset;
                  if(actors[i].modes[2]) {
                     // The hit offset grows with the distance from players[2] and with the
                     // missile's target speed, scaled by the width. Example: a posX difference of
                     // 1000, targetSpeed 512 and width 4096 give 2000 * 512 / 4096 = 250.
                     // Multiplying before dividing keeps the integer result from rounding to zero.
                     offset = (actors[i].posX - players[2].posX) * 2;
                     offset = offset * actors[i].targetSpeed / players[2].width;
                     if(actors[i].bounceOff(players[2], offset, false)) {
                        players[2].pendingBump = true;
                        players[2].pushAmount = 3;
                        players[2].bonus = -1;
                     }
                  }

                  // A missile whose lower edge is above 6912 is removed by copying the last entry
                  // into its slot, and i is stepped back so the copied missile is also checked.
                  if(actors[i].posY + actors[i].radius < 6912) {
                     actors[i] = null;
                     actors[i] = actors[actorCount3 - 1];
                     --i;
                     --actorCount3;
                  }
               }
            }
         }

         // With no missiles left and both sides in play, both sides enter the flag-32 state and
         // the frame stops here, so the respawn check below waits for a later frame.
         if(actorCount3 == 0 && (players[0].flags & 32) == 0 && (players[2].flags & 32) == 0) {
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
         effects[i].move();
         // Effects whose data[2] passes 52224 are dropped together with their brick slot, using
         // the same swap-with-last removal as updateGame3.
         if(effects[i].data[2] > 52224) {
            actors2[effects[i].data[0]] = null;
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

   private void renderFrame(Graphics graphics) {
      // Setting these bits makes setClipForPhase choose at least the play-area clip for this
      // frame.
      animSpeed |= 80;
      paintFrame(graphics);
      if(bonusCode >= 0) {
         sprites[2].drawString(new String(getChunkBytes(105)), 88, 195, 3);
      }

      // blinkTimer % 8 < 4 shows the text on four of every eight values. If the UTF-8 conversion
      // throws, the text is simply not drawn.
      if(active && !introDone && blinkTimer % 8 < 4) {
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
      drawSpriteLayer(graphics);
      drawScreen2(graphics);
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
         if(flickerTimer > 0) {
            --flickerTimer;
            // During a flicker burst, some frames use an alpha of 96 plus randomBelow(64) instead
            // of 255.
            if(flickerTimer % (randomBelow(4) + 1) < 1) {
               alpha = 96 + randomBelow(64);
            }
         }

         // A burst of 9 frames may start when ammoTimer % 20 is 2, which happens on one frame in
         // every 20.
         if(ammoTimer % 20 == 2 && randomBelow(2) == 1) {
            flickerTimer = 9;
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

      for(int i = 0; i < actorCount3; ++i) {
         if(actors[i] != null) {
            actors[i].draw(graphics, i);
         }
      }

      graphics.setClip(0, 0, 176, 204);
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
      menuIndex = -1;
      SoundPlayer.stop();
      // Both fonts take the fourth colour of the current level's row in levelColors.
      sprites[2].setColor(levelColors[levelIndex][3]);
      sprites[3].setColor(levelColors[levelIndex][3]);
      restoreTable(savedTable);
      setGameState(24);
      return true;
   }

   public static void setClipForPhase(Graphics graphics) {
      // 87 contains the bits of both 7 and 80, so it must be tested first. Example: 87 gives the
      // full 176x204 clip; 7 without 16 or 64 gives 176x182 from the top; 16 or 64 gives the area
      // from y 20 to 204; anything else stops at y 186.
      if((animSpeed & 87) == 87) {
         graphics.setClip(0, 0, 176, 204);
      } else if((animSpeed & 7) == 7) {
         graphics.setClip(0, 0, 176, 182);
      } else if((animSpeed & 80) != 0) {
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
         if(actorCount3 == 0 && (players[0].flags & 32) == 0) {
            if(isBonusMode) {
               // In bonus mode with bonusLevel2 at 7, losing the last missile costs nothing.
               if(bonusLevel2 != 7) {
                  players[0].setFlags(32);
                  resetState();
                  phase = 0;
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

}
