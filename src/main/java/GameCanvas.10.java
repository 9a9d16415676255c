/*
 * Holds a game's state in static fields and runs area damage, a scrolling stream of unit groups
 * built from map rows, a player-and-bullet phase, lookups into byte resource chunks, and
 * screen-state changes. loadMap reads the map bytes. initGroups and createGroup then pick random
 * rows from those bytes to build groups, which updateGroups moves, clears and replaces, and
 * releaseMapData drops that state again. Text and byte resources come from chunks indexed by
 * loadChunk, either from a supplied offset table or by scanning for terminators. setGameState
 * resets per-screen counters and then applies the setup for the chosen state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and method is static, so all the methods below share one copy of this state and need
 * no instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public static String version = "x.x.x";
   public static int ammo = 0;
   public static int menuIndex = 0;
   public static boolean paused = false;
   public static int lastTargetY = 0;
   public static boolean running = true;
   public static long frameTime = 0L;
   public static byte difficulty;
   public static byte[] byteBuffer;
   public static boolean[] unlocked;
   public static boolean[] clearedFlags;
   public static int frameCounter2;
   public static int cameraY;
   public static int stage;
   public static int level;
   public static int level2;
   public static Player[] players;
   public static Sprite[] sprites;
   public static boolean bossActive;
   /**
    * Live entries sit in slots 0 to bulletCount-1; updateGameplay removes one by moving the last
    * live entry into its slot, so order is not kept.
    */
   public static Actor[] bullets;
   /**
    * Read together with actorCount3, which bounds the loop in repelActors.
    */
   public static Actor[] actors;
   public static int bulletCount;
   public static int actorCount3;
   public static byte ammo2;
   public static byte bgColorIndex;
   public static byte gameMode;
   public static long cash;
   public static boolean gameOver2;
   public static long bonusTime;
   public static boolean paused2;
   public static byte bonus2;
   public static int keyMask;
   public static Graphics gfx;
   public static int flags;
   public static int pendingAction;
   public static short[] animFrames;
   public static int doorCount;
   public static int lastIndex;
   public static int finalFlags;
   public static long[] achievementTimes;
   public static int dxCounter;
   public static int enemyCount;
   public static int extraB;
   public static long elapsedMs2;
   public static long frameDelta2;
   public static long bestTime2;
   public static int selectedLevel;
   public static short[][] tileMap;
   public static short[][][] mapLayers;
   public static short[][][] collisionLayers;
   public static short[][][] decorLayers;
   /**
    * Read together with actorCount, which bounds the loop in triggerEffects.
    */
   public static Effect[] effects;
   public static int actorCount;
   public static short[][] bgTiles;
   public static Unit[] units;
   public static boolean bossMode;
   public static int bestScore;
   public static int animDir;
   public static int mapWidth;
   public static int mapRows;
   public static int loadStage;
   public static int fadeLevel;
   /**
    * Holds the groups in slots 0 to groupCount-1, newest last; its capacity, set in initGroups,
    * caps groupCount.
    */
   public static Effect[] sprites2;
   public static int groupCount;
   public static int cooldown2;
   public static boolean mirrored;
   public static int[] itemWidths;
   public static int[] itemSpacing;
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
   public static int frameCounter;
   public static int screenState;
   public static int cursorX2;
   public static int cursorY;
   public static int effectId;
   public static int effectVolume;
   public static int effectPan;
   public static int nextState;
   public static int levelIndex;
   public static int scrollPosition;
   public static boolean blinkOn2;
   public static long frameStart2;
   public static int cursorTarget;
   public static int[][] levelTable;
   /**
    * damageTilesAround reads columns 13 and 14 of a row as the x and y offset of the matching
    * decor layer.
    */
   public static int[][] actorData;
   public static boolean autoFire;
   public static int[] mainMenu;
   public static int[] activeMenu;
   public static boolean gameOver;
   public static int fadeLevel2;
   public static int autoSaveTimer;
   public static int bannerId;
   public static int creditsScroll;
   public static int creditsStart;
   public static int creditsAngle;
   public static int creditsSpeed;
   public static int creditsMaxScroll;
   public static String creditsText;
   public static int creditsPage;
   public static int creditsPageCount;
   public static Image errorIcon;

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
                     damageUnit(layer[cx][cy], null,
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
      Object target = null;
      int hitCount = 0;
      if(sprites2 != null) {
         for(int i = 0; i < sprites2.length; i++) {
            Effect group;
            if((group = sprites2[i]) != null && group.members != null) {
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
      for(int step = 0; step <= 2 && rectsOverlap(left, top, width, height, unit.x + unit.offsetX, unit.y + unit.offsetY, unit.width * 1792, unit.height * 1792); ++step) {
         hits += 10;
         left += 1792;
         top += 1792;
         width -= 3584;
         height -= 3584;
      }

      // A unit that misses even the outer square takes no damage.
      if(hits > 0) {
         damageUnit(index, null, 10 + hits, 2);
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

      for(int i = 0; i < actorCount3; ++i) {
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
               units[unitIndex].damage += 5;
            } else if(dist > (radius + 1792) * (radius + 1792) >> 8) {
               angle = (angle << 1) / 3;
               units[unitIndex].damage += 6;
            } else {
               units[unitIndex].damage += 7;
            }

            // An inner hit (7) removes the entry at once, while an outer hit (5) on a fresh unit
            // only knocks it back and a second hit removes it. Stepping i back makes slot i be
            // looked at again after removeProjectile.
            if(units[unitIndex].damage > 6) {
               removeProjectile(i);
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

      for(int i = 0; i < actorCount; ++i) {
         Effect effect;
         // Only type-2 effects count, tested against the same 8960 square that sweepUnit uses, and
         // the unit marked is the one whose index is in params[0].
         if((effect = effects[i]).type == 2 && effect.intersects(left, top, 8960, 8960)) {
            units[effect.params[0]].triggered = true;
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
         collisionLayers = (short[][][])null;
         loadStage = 0;
         fadeLevel = 0;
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
      sprites2 = new Effect[23];
      groupCount = 0;
      bestScore = 0;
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
            if(sprites2[i].isCleared()) {
               ++bestLevel;
               flags |= 128;
               if(gameMode == 2 && bestLevel > achievementTimes[5]) {
                  achievementTimes[5] = bestLevel;
               }

               sprites2[i] = null;

               for(int j = i; j < groupCount - 1; ++j) {
                  sprites2[j] = sprites2[j + 1];
                  setGroupId(sprites2[j], j);
               }

               --i;
               --groupCount;
               sprites2[groupCount] = null;
            }
         }

         // A group is added only once the newest group's first live member has passed y 1792; a
         // newest group with no live member adds none.
         if(groupCount > 0) {
            int[] members = sprites2[groupCount - 1].members;

            // The first live member of the newest group tells how far it has moved.
            for(int i = 0; i < members.length; ++i) {
               if(members[i] >= 0) {
                  if(units[members[i]].y > 1792) {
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
         // and a frameDelta2 of 50 gives a speed of 50*140/1000 = 7.
         if((rate = (base = frameIndices[1]) + frameIndices[2] * bestLevel / frameIndices[4]) > frameIndices[3]) {
            rate = frameIndices[3];
         }

         speed = (int)(frameDelta2 * rate / 1000L);
      }

      // Every group gets the same speed, which is 0 whenever gameOver2 is false.
      for(int i = 0; i < groupCount; ++i) {
         sprites2[i].params[3] = speed;
      }

   }

   private static void setGroupId(Effect group, int id) {
      int[] members = group.members;

      for(int i = 0; i < members.length; i++) {
         if(members[i] >= 0) {
            units[members[i]].groupId = id;
         }
      }
   }

   private static void createGroup(int offset) {
      // Once the array is full, new groups are dropped quietly.
      if(groupCount >= sprites2.length) {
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
      Object group = null;
      sprites2[groupCount] = new Effect((byte)12, 0, 0, new int[]{3, 0, 0, 0, 8, 0, 0, spriteCount, 0, 0, 0, 0}, (short)0);
      // groupCount is raised only at the end, so getSpawnOffset reads the group that was newest
      // before this one.
      int y = offset + getSpawnOffset();

      for(int i = 0; i < spriteCount; ++i) {
         sprites2[groupCount].members[i] = spriteIds[i];
         Unit unit;
         (unit = units[spriteIds[i]]).groupId = groupCount;
         unit.ticks = 0;
         // Unit positions are scaled up by 1792 here, and y also gets the offset, so a unit must
         // pass through this only once.
         unit.x *= 1792;
         unit.y = unit.y * 1792 + y;
         unit.finished = false;
         // Units whose attributes[0] is 20 get a value picked at random from frameDelays.
         if(unit.attributes[0] == 20) {
            unit.values[0] = frameDelays[randomBelow(frameDelays.length)];
         }
      }

      ++groupCount;
   }

   private static int getSpawnOffset() {
      int result = 0;
      if(groupCount > 0) {
         int[] members = sprites2[groupCount - 1].members;

         for(int i = 0; i < members.length; i++) {
            if(members[i] >= 0) {
               // Java's % keeps the sign of y, so y 5000 gives 136 and y -300 gives -44. With no
               // live member the result is 0.
               return units[members[i]].y % 256;
            }
         }
      }
      return result;
   }

   public static void endStage() {
      // Runs only while bit 32 of players[0].state is clear; it then resets, ticks the countdown,
      // queues state 3 and stops the group scrolling.
      if((players[0].state & 32) == 0) {
         players[0].setState(32);
         resetGame();
         onCountdownTick();
         nextState = 3;
         gameOver2 = false;
      }

   }

   private static void releaseMapData() {
      // After this, initGroups and createGroup need loadMap to run again, because they read the
      // arrays cleared here.
      mapData = null;
      frameDelays = null;
      sprites2 = null;
      groupCount = 0;
      candidateIds = null;
      candidateTargets = null;
      spriteIds = null;
      frameIndices = null;
   }

   private static void updateGameplay() {
      if(players[2] != null) {
         // Bit 32 on players[2] launches a new bullet at a fixed point, with two speeds taken from
         // computeScrollOffset. It also counts the launch in bonus2 and recentres players 0 and 2
         // at x 26624.
         if((players[2].state & 32) != 0) {
            bullets[bulletCount] = new Actor(26624, 43904, computeScrollOffset() / 3, computeScrollOffset(), (byte)0);
            bullets[bulletCount].fired = true;
            bullets[bulletCount].owner = players[0];
            ++bonus2;
            ++bulletCount;
            players[2].state = 1;
            players[2].x = 26624;
            players[0].x = 26624;
         }

         for(int i = 2; i < 4; ++i) {
            if(players[i] != null) {
               players[i].update();
            }
         }

         if(gameOver2) {
            // players[2] steers toward bullets[0], aiming itemSpacing[level] to one side (the
            // other side when mirrored). It steps by itemWidths[level] only when the gap is over
            // 512, so it settles near the target. Its half-width is then kept inside 5632 to
            // 47104.
            if(cooldown2 <= 0 && bulletCount > 0) {
               if(players[2].state != 32) {
                  int targetX = players[2].x + itemSpacing[level];
                  if(mirrored) {
                     targetX = players[2].x - itemSpacing[level];
                  }

                  if(targetX - bullets[0].x > 512) {
                     players[2].x += -itemWidths[level];
                     players[2].direction = -1;
                  } else if(targetX - bullets[0].x < -512) {
                     players[2].x += itemWidths[level];
                     players[2].direction = 1;
                  }

                  if(players[2].x - (players[2].width >> 1) < 5632) {
                     players[2].x = 5632 + (players[2].width >> 1);
                     players[2].direction = 0;
                  } else if(players[2].x + (players[2].width >> 1) > 47104) {
                     players[2].x = 47104 - (players[2].width >> 1);
                     players[2].direction = 0;
                  }
               }

               if(players[3] != null) {
                  players[3].x = players[2].x;
                  players[3].direction = players[2].direction;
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
                     if(players[j] != null && bullets[i].canHit[j] && bullets[i].collide(players[j], (bullets[i].x - players[j].x) * 2 * bullets[i].speed / players[j].width, false)) {
                        players[j].hit = true;
                        players[j].hitFrames = 3;
                        players[j].hitDirection = -1;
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
            players[2].setState(32);
            return;
         }
      } else {
         gameOver2 = false;
         // With no bullets, players 0 and 1 are recentred if players[2] is waiting in state 32.
         // Otherwise the stage ends once, with state 3 queued only when frameCounter2 has reached
         // 3.
         if((players[2].state & 32) != 0) {
            for(int i = 0; i < 2; ++i) {
               if(players[i] != null) {
                  players[i].x = 26624;
               }
            }
         } else if((players[0].state & 32) == 0) {
            players[0].setState(32);
            resetGame();
            flags = 336;
            if(frameCounter2 >= 3) {
               nextState = 3;
            }
         }
      }

      // The third lost round ends play and switches to state 17.
      if(cameraY >= 3) {
         bonusTime = 0L;
         menuIndex = 0;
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
         players[2].y = 7424;
         players[2].setState(1);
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
      blinkOn2 = false;
      frameStart2 = 0L;
      pendingAction = -1;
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
         Sound.stop();
         selectedLevel = -1;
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
         if(!Sound.isPlaying(12)) {
            Sound.stop();
            Sound.play(12, 1);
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
         Sound.stop();
         selectedLevel = -1;
         return;
      case 6:
         elapsedMs2 = 5000L;
         selectedLevel = -1;
         Sound.stop();
         return;
      case 14:
         System.out.println("GAMESTATE.INGAME:");
         if(!Sound.isPlaying(animDir)) {
            Sound.stop();
            Sound.play(animDir, -1);
         }

         bestTime2 = System.currentTimeMillis();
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
            sprites[2].selectFont(2);
            // If encoding throws, the exception is ignored and Sprite.lines keeps whatever it held
            // before.
            Sprite.lines = sprites[2].wrapText(bytes, 119);
         } catch (Exception e) {
            ;
         }

         creditsPage = 0;
         // Pages hold 10 lines each, rounded up, taking lines[0] as the line count: 25 lines give
         // 3 pages and 20 give 2.
         creditsPageCount = Sprite.lines[0] / 10 + 1;
         if(Sprite.lines[0] % 10 == 0) {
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
            // In mode 9 the background index takes the value of ammo2.
            bgColorIndex = ammo2;
         }

         autoSaveTimer = 3;
         bannerId = 3;
         cursorX2 = 0;
         cursorY = -1;
         effectVolume = -196;
         effectPan = 404;
         effectId = 2;
         bonusTime = 0L;
         keyMask = 0;
         if(Sound.enabled) {
            Sound.play(21, 1);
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
         // ammo adds 9 unless paused2, then 28 in mode 9 (in boss mode only if unlocked[level2]),
         // else 14. So mode 9 outside boss mode and not paused gives 37, and another mode while
         // paused gives 14.
         if(!paused2) {
            ammo += 9;
         }

         if(gameMode == 9) {
            if(bossMode) {
               if(unlocked[level2]) {
                  ammo += 28;
               }
            } else {
               ammo += 28;
            }
         } else {
            ammo += 14;
         }

         bonusTime = System.currentTimeMillis();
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

         Sound.stop();
         Sound.play(13, -1);
         selectedLevel = -1;
         return;
      case 27:
         flags |= 62;
         fadeLevel2 = 0;
         return;
      case 28:
         selectedLevel = -1;
         System.out.println(" GAMESTATE.SHOP:..");
         Sound.stop();
         Sound.play(14, -1);
         return;
      case 29:
         return;
      default:
         break;
      }
   }
}
