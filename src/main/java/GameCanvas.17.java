/*
 * Draws the menu and in-game screens of a MIDP canvas, working entirely from static state shared
 * across the class. paintMenu picks the level-select grid, a text list or a dialog, and the list
 * screen frames itself with drawPanels. The panels' slide-in and opening are driven by openTimer
 * when it is positive and by animTime otherwise. Once openTimer <= 0 and animTime >= 866, the
 * panels are fully open and menuDrawn latches, so later menu paints return at once until the flag
 * is cleared. paintGame paints the HUD, background, slots, sprites, actors, effects, items and
 * players in a fixed order, so each later layer covers the earlier ones.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   public static String version = "x.x.x";
   /**
    * Seven entries per label row, read at rowIndex * 7 + segment in drawLabelRow.
    */
   public static boolean[] segmentLit;
   /**
    * Indexed by segment 0..6 only, so the same segments blink on every row.
    */
   public static boolean[] segmentBlink;
   public static int gameState;
   public static int nextState;
   public static int stateTimer;
   public static Player[] players;
   public static Sprite[] sprites;
   public static Actor[] actors;
   /**
    * Number of leading entries of actors that paintGame draws.
    */
   public static int actorCount;
   public static int score;
   public static byte gameMode;
   public static byte subMode;
   public static Image backgroundImage;
   public static Image overlayImage;
   public static int viewX;
   public static int viewY;
   public static int viewWidth;
   public static int viewHeight;
   public static int cursorX;
   public static int cursorY;
   /**
    * Per-row frame offset that drawLabelRow adds to frame 17.
    */
   public static short[] rowFrames;
   public static byte[] textBuffer;
   /**
    * Clock for the timed panel animation: below 520 the panels slide in, from 520 up to 866 they
    * open vertically, and from 866 on they are drawn fully open.
    */
   public static long animTime;
   public static Effect currentPanel;
   public static Effect nextPanel;
   public static short soundId;
   public static int loadStep;
   public static boolean blinkEnabled;
   public static int panelColor;
   /**
    * Vertical offset for the idle scroll arrows; drawMenuList forces it to -1 while drawing them
    * and then restores it.
    */
   public static int arrowOffset;
   public static int scrollTimer;
   /**
    * Compared by reference in paintMenu to choose the level-select screen.
    */
   public static int[] levelSelectMenu;
   public static int scrollDirection;
   /**
    * Entry 0 is the title and entries 1..length-3 are the items; their low 16 bits are text ids.
    */
   public static int[] currentMenu;
   /**
    * One-based item index in list menus; on the level-select grid it is row * 10 + column.
    */
   public static int menuSelection;
   public static int menuRows;
   /**
    * When positive, overrides animTime as the panel clock, with phase limits 173 and 433 instead
    * of 520 and 866.
    */
   public static int openTimer;
   public static int leftSoftKey;
   public static int rightSoftKey;
   /**
    * Set once the opening animation has finished so the static menu is not repainted every frame.
    */
   private static boolean menuDrawn;

   // Draws the two panels sliding in and opening, driven by openTimer or, when it is not set, by animTime.
   private static void drawPanels(Graphics graphics, int topIndex, int bottomIndex, int height, int centerY,
         boolean coverTimed, boolean coverStepped) {
      // Fill colour for the band between the opened panels; it must be set before the sprite
      // calls, which reuse the same Graphics.
      graphics.setColor(panelColor);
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
      if (openTimer > 0) {
         if (openTimer < 173) {
            // The cover frames are pinned at the centre while the offset exceeds 288, which holds
            // for openTimer <= 47 (13866 / 47 = 295, but 13866 / 48 = 288).
            if (184 - 13866 / openTimer < -104 && coverStepped) {
               sprites[6].drawFrame(graphics, 13, 104, centerY, 0);
               sprites[6].drawFrame(graphics, 14, 104, centerY, 0);
            }
            // Frames 13 and 14 trail the sliding panels by 240 pixels on each side.
            sprites[6].drawFrame(graphics, 13, 184 - 13866 / openTimer + 240, centerY, 0);
            sprites[6].drawFrame(graphics, 14, 24 + 13866 / openTimer - 240, centerY, 0);
            if (flag)
               sprites[6].drawFrame(graphics, 23, 24 + 13866 / openTimer, centerY, 0);
            else if (flag2)
               sprites[6].drawFrame(graphics, 25, 24 + 13866 / openTimer, centerY, 0);
            else
               sprites[6].drawFrame(graphics, 1 + topIndex, 24 + 13866 / openTimer, centerY, 0);
            if (flag)
               sprites[6].drawFrame(graphics, 24, 184 - 13866 / openTimer, centerY, 0);
            else if (flag2)
               sprites[6].drawFrame(graphics, 26, 184 - 13866 / openTimer, centerY, 0);
            else
               sprites[6].drawFrame(graphics, 7 + bottomIndex, 184 - 13866 / openTimer, centerY, 0);
         } else if (openTimer <= 433) {
            if (flag)
               sprites[6].drawFrame(graphics, 23, 104, centerY - (openTimer - 173)
                     * (height >> 1) / 300 * 208 / 240, 0);
            else if (flag2)
               sprites[6].drawFrame(graphics, 25, 104, centerY - (openTimer - 173)
                     * (height >> 1) / 300 * 208 / 240, 0);
            else
               sprites[6].drawFrame(graphics, 1 + topIndex, 104, centerY - (openTimer - 173)
                     * (height >> 1) / 300 * 208 / 240, 0);
            // Top decoration i slides in from the right during its own 86-tick window. Its x is
            // 104 + (173 + 86(i + 1) - openTimer), so for i = 0 it starts at 190 and reaches 104
            // at 259. After that it switches to its resting frame 12 + i.
            for (int i = 0; i <= topIndex; ++i)
               if (openTimer < 173 + 86 * (i + 1))
                  sprites[7].drawFrame(graphics, i,
                        104 - openTimer + (173 + 86 * (i + 1)), centerY
                              - (openTimer - 173) * (height >> 1) / 300
                              * 208 / 240,
                        0);
               else
                  sprites[7].drawFrame(graphics, 12 + i, 104, centerY - (openTimer - 173)
                        * (height >> 1) / 300 * 208 / 240, 0);
            if (flag) {
               sprites[6].drawFrame(graphics, 24, 104, centerY + (openTimer - 173)
                     * (height >> 1) / 300 * 208 / 240, 0);
               sprites[7].drawFrame(graphics, 26, 104 + openTimer - 259, centerY
                     + (openTimer - 173) * (height >> 1) / 300 * 208 / 240, 0);
               sprites[7].drawFrame(graphics, 28, -openTimer + 259, centerY - (openTimer - 173)
                     * (height >> 1) / 300 * 208 / 240, 0);
            } else if (flag2) {
               // In this pair the side frames 33 and 35 slide for the first 86 ticks and are then
               // held at x 104.
               sprites[6].drawFrame(graphics, 26, 104, centerY + (openTimer - 173)
                     * (height >> 1) / 300 * 208 / 240, 0);
               if (openTimer < 259) {
                  sprites[7].drawFrame(graphics, 33, 104 + openTimer - 259, centerY
                        + (openTimer - 173) * (height >> 1) / 300 * 208 / 240, 0);
                  sprites[7].drawFrame(graphics, 35, 104 - openTimer + 259, centerY - (openTimer - 173)
                        * (height >> 1) / 300 * 208 / 240, 0);
               } else {
                  sprites[7].drawFrame(graphics, 33, 104, centerY + (openTimer - 173)
                        * (height >> 1) / 300 * 208 / 240, 0);
                  sprites[7].drawFrame(graphics, 35, 104, centerY - (openTimer - 173)
                        * (height >> 1) / 300 * 208 / 240, 0);
               }
            } else
               sprites[6].drawFrame(graphics, 7 + bottomIndex, 104, centerY + (openTimer - 173)
                     * (height >> 1) / 300 * 208 / 240, 0);
            // Mirror of the top loop: bottom decorations slide in from the left with frames 6 + i
            // and rest on frames 18 + i.
            for (int i = 0; i <= bottomIndex; ++i)
               if (openTimer < 173 + 86 * (i + 1))
                  sprites[7].drawFrame(graphics, 6 + i,
                        104 + openTimer - (173 + 86 * (i + 1)), centerY
                              + (openTimer - 173) * (height >> 1) / 300
                              * 208 / 240,
                        0);
               else
                  sprites[7].drawFrame(graphics, 18 + i, 104,
                        centerY + (openTimer - 173) * (height >> 1) / 300 * 208 / 240, 0);
            // Fills the gap between the panels, starting one pixel below the top panel. The height
            // is rounded down to an even number by >> 1 << 1 so the band splits evenly around
            // centerY.
            graphics.fillRect(0, centerY - (openTimer - 173)
                  * (height >> 1) / 300 * 208 / 240 + 1, 208,
                  (openTimer - 173) * height / 300 * 208 / 240 >> 1 << 1);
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
         currentPanel.setState((byte) topIndex);
         nextPanel.setState((byte) (7 + bottomIndex));
         if (animTime < 520L) {
            // Avoids a division by zero in the 41600 / animTime terms below; the 1 is written back
            // to the shared clock.
            if (animTime == 0L)
               animTime = 1L;
            // Same pinning as the stepped case: 41600 / animTime exceeds 288 only for animTime <=
            // 143.
            if ((int) (184L - 41600L / animTime) < -104 && coverTimed) {
               sprites[6].drawFrame(graphics, 13, 104, centerY, 0);
               sprites[6].drawFrame(graphics, 14, 104, centerY, 0);
            }
            // At animTime 519, 41600 / 519 = 80, so both panels reach x 104 just as phase one
            // ends.
            sprites[6].drawFrame(graphics, 13, (int) (184L - 41600L / animTime) + 240, centerY, 0);
            sprites[6].drawFrame(graphics, 14, (int) (24L + 41600L / animTime) - 240, centerY, 0);
            if (flag) {
               sprites[6].drawFrame(graphics, 23, (int) (24L + 41600L / animTime),
                     centerY, 0);
               sprites[6].drawFrame(graphics, 24, (int) (184L - 41600L / animTime),
                     centerY, 0);
            } else if (flag2) {
               sprites[6].drawFrame(graphics, 25, (int) (24L + 41600L / animTime),
                     centerY, 0);
               sprites[6].drawFrame(graphics, 26, (int) (184L - 41600L / animTime),
                     centerY, 0);
            } else {
               sprites[6].drawFrame(graphics, 1 + topIndex, (int) (24L + 41600L / animTime),
                     centerY, 0);
               sprites[6].drawFrame(graphics, 7 + bottomIndex, (int) (184L - 41600L / animTime),
                     centerY, 0);
            }
         } else if (animTime < 866L) {
            // Same vertical spread as the stepped phase but over 400 ticks. With height 100 and
            // animTime 720 it gives 200 * 50 / 400 = 25, then 21 pixels.
            if (flag) {
               sprites[6].drawFrame(graphics, 23, 104, (int) (centerY - (animTime - 520L)
                     * (height >> 1) / 400L * 208L / 240L), 0);
               sprites[6].drawFrame(graphics, 24, 104, (int) (centerY + (animTime - 520L)
                     * (height >> 1) / 400L * 208L / 240L), 0);
               // The special pair's side frames slide during the first 86 ticks (520..605), then
               // switch to the static frames 27 and 29.
               if (animTime < 606L) {
                  sprites[7].drawFrame(graphics, 28, (int) (104L - animTime + 606L),
                        (int) (centerY - (animTime - 520L) * (height >> 1)
                              / 400L * 208L / 240L),
                        0);
                  sprites[7].drawFrame(graphics, 26, (int) (104L + animTime - 606L),
                        (int) (centerY + (animTime - 520L) * (height >> 1)
                              / 400L * 208L / 240L),
                        0);
               } else {
                  sprites[7].drawFrame(graphics, 27, 104, (int) (centerY + (animTime - 520L)
                        * (height >> 1) / 400L * 208L / 240L), 0);
                  sprites[7].drawFrame(graphics, 29, 104, (int) (centerY - (animTime - 520L)
                        * (height >> 1) / 400L * 208L / 240L), 0);
               }
            } else if (flag2) {
               sprites[6].drawFrame(graphics, 25, 104, (int) (centerY - (animTime - 520L)
                     * (height >> 1) / 400L * 208L / 240L), 0);
               sprites[6].drawFrame(graphics, 26, 104, (int) (centerY + (animTime - 520L)
                     * (height >> 1) / 400L * 208L / 240L), 0);
               if (animTime < 606L) {
                  sprites[7].drawFrame(graphics, 35, (int) (104L - animTime + 606L),
                        (int) (centerY - (animTime - 520L) * (height >> 1)
                              / 400L * 208L / 240L),
                        0);
                  sprites[7].drawFrame(graphics, 33, (int) (104L + animTime - 606L),
                        (int) (centerY + (animTime - 520L) * (height >> 1)
                              / 400L * 208L / 240L),
                        0);
               } else {
                  sprites[7].drawFrame(graphics, 34, 104, (int) (centerY + (animTime - 520L)
                        * (height >> 1) / 400L * 208L / 240L), 0);
                  sprites[7].drawFrame(graphics, 36, 104, (int) (centerY - (animTime - 520L)
                        * (height >> 1) / 400L * 208L / 240L), 0);
               }
            } else {
               sprites[6].drawFrame(graphics, 1 + topIndex, 104, (int) (centerY - (animTime - 520L)
                     * (height >> 1) / 400L * 208L / 240L), 0);
               sprites[6].drawFrame(graphics, 7 + bottomIndex, 104, (int) (centerY + (animTime - 520L)
                     * (height >> 1) / 400L * 208L / 240L), 0);
            }
            // Window end for decoration i is 520 + 86(i + 1), so with topIndex 1 the second
            // decoration settles at 692.
            for (int i = 0; i <= topIndex; ++i)
               if (animTime < 520 + 86 * (i + 1))
                  sprites[7].drawFrame(
                        graphics,
                        i,
                        (int) (104L - animTime + (520 + 86 * (i + 1))),
                        (int) (centerY - (animTime - 520L) * (height >> 1)
                              / 400L * 208L / 240L),
                        0);
               else
                  sprites[7].drawFrame(graphics, 12 + i, 104, (int) (centerY - (animTime - 520L) * (height >> 1)
                        / 400L * 208L / 240L), 0);
            for (int i = 0; i <= bottomIndex; ++i)
               if (animTime < 520 + 86 * (i + 1))
                  sprites[7].drawFrame(graphics, 6 + i,
                        (int) (104L + animTime - (520 + 86 * (i + 1))),
                        (int) (centerY + (animTime - 520L) * (height >> 1)
                              / 400L * 208L / 240L), 0);
               else
                  sprites[7].drawFrame(graphics, 18 + i, 104, (int) (centerY + (animTime - 520L) * (height >> 1)
                        / 400L * 208L / 240L), 0);
            // Same even-height band as the stepped phase, in long arithmetic because animTime is a
            // long.
            graphics.fillRect(0, (int) (centerY - (animTime - 520L) * (height >> 1)
                  / 400L * 208L / 240L) + 1, 208,
                  (int) ((animTime - 520L) * height / 400L * 208L / 240L >> 1 << 1));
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
      if (menuDrawn)
         return;
      updateMenu();
      // Limits painting to the 208x204 menu area.
      graphics.setClip(0, 0, 208, 204);
      if (currentMenu == levelSelectMenu)
         drawLevelSelect(graphics);
      else if (isTextMenu(currentMenu))
         drawMenuList(graphics);
      else
         drawDialog(graphics, true);
      // Latches only after the opening animation ends, so every animation frame is still painted.
      if (openTimer <= 0 && animTime >= 866L)
         menuDrawn = true;
   }

   /**
    * Later calls paint over earlier ones, so the order of these calls sets the layering.
    */
   private static void paintGame(Graphics graphics) {
      applyClip(graphics);
      drawHud(graphics);
      // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the background's top-left corner sits at y
      // 20, just below the HUD.
      graphics.drawImage(backgroundImage, 0, 20, 20);
      drawSlots(graphics);
      drawSprites(graphics, false);
      // Actors and the later layers are clipped to the 204-pixel field below the HUD strip.
      graphics.setClip(0, 20, 208, 204);
      for (int i = 0; i < actorCount; ++i)
         actors[i].draw(graphics, i);

      drawEffects(graphics);
      drawItems(graphics);
      // Extra layers appear only in modes 5 and 0.
      if (gameMode == 5)
         paintActors(graphics);
      else if (gameMode == 0)
         paintSecondaryPlayers(graphics);
      players[0].draw(graphics, false);
      if (players[1] != null && players[1].active)
         players[0].draw(graphics, true);
   }

   private static void drawCurrentView(Graphics graphics) {
      drawMenuList(graphics);
   }

   /**
    * Same latch as paintMenu, so the list is not repainted once it is complete.
    */
   private static void drawMenuList(Graphics graphics) {
      if (menuDrawn)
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
      if (openTimer <= 0 && animTime >= 866L) {
         int rowY = listTop + (sprites[2].getLineHeight() / 2 - 7);
         // entry 0 is the menu's title
         if ((currentMenu[0] & 65535) != 3) {
            sprites[2].setLineSpacing(2);
            byte textId[] = getLocalizedText(currentMenu[0]);
            Sprite.setGraphics(graphics);
            // The title is wrapped to width 80 and drawn centred at x 52.
            short lineBreaks[] = sprites[2].wrapText(textId, 80);
            sprites[2].drawWrappedText(textId, lineBreaks, 52, rowY + 3, 0, -1, 3);
         }
         // Item k is drawn at firstRowY + (k - 1) * rowHeight, half a row above rowY for the first
         // item.
         int firstRowY = rowY - (rowHeight >> 1);
         // The last two entries of currentMenu are not drawn as items.
         int itemCount = currentMenu.length - 3;
         layoutMenu(2, currentMenu);
         for (int item = 1; item <= itemCount; item++) {
            int itemId = currentMenu[item];
            int frameX = x;
            // The selected item gets highlight frame 6 and the sprites[3] font; the others get
            // frame 24 and the sprites[2] font.
            if (item == menuSelection) {
               sprites[9].drawFrame(graphics, 6, frameX, firstRowY + (item - 1) * rowHeight, 0);
               sprites[3].drawText(graphics, getLocalizedText(itemId & 65535), x, firstRowY + (item - 1) * rowHeight, 3);
               // the scroll arrows are drawn with a fixed offset
               int savedOffset = arrowOffset;
               arrowOffset = -1;
               // Past the first item an up arrow is drawn half a row above the selection; on the
               // first item a down arrow is drawn below it. Frames 13 and 14 are the pressed
               // forms, shown while scrollTimer >= 0 and scrollDirection matches the arrow.
               if (item > 1) {
                  if (scrollTimer >= 0 && scrollDirection == -1)
                     sprites[9].drawFrame(graphics, 13, 182, firstRowY + (item - 1) * rowHeight - (rowHeight >> 1), 0);
                  else
                     sprites[9].drawFrame(graphics, 9, 182, firstRowY + (item - 1) * rowHeight - (rowHeight >> 1) - arrowOffset, 0);
               } else if (scrollTimer >= 0 && scrollDirection == 1)
                  sprites[9].drawFrame(graphics, 14, 182, firstRowY + (item - 1) * rowHeight + (rowHeight >> 1) - 2, 0);
               else
                  sprites[9].drawFrame(graphics, 10, 182, firstRowY + (item - 1) * rowHeight + (rowHeight >> 1) + arrowOffset - 2, 0);
               arrowOffset = savedOffset;
            } else {
               sprites[9].drawFrame(graphics, 24, frameX, firstRowY + (item - 1) * rowHeight, 0);
               sprites[2].drawText(graphics, getLocalizedText(itemId & 65535), x, firstRowY + (item - 1) * rowHeight, 3);
            }
         }
         drawBottomBar(graphics, leftSoftKey, rightSoftKey);
         if (openTimer <= 0 && animTime >= 866L)
            menuDrawn = true;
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
            if (row * 10 + column == menuSelection) {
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
      drawLabelRow(graphics, 0, menuSelection / 10, 125);
      graphics.setClip(0, 0, 208, 204);
      Sprite.setGraphics(graphics);
      drawBottomBar(graphics, leftSoftKey, rightSoftKey);
   }

   /**
    * Builds a row label from stacked frames of sprites[11] at x 97 + xOffset: frame 9, the row's
    * own frame 17 + rowFrames[rowIndex], frame 0, then each lit segment as frame 1 + segment.
    */
   private static void drawLabelRow(Graphics graphics, int xOffset, int rowIndex, int y) {
      graphics.setClip(xOffset + 0, 0, 208, 204);

      sprites[11].paintFrame(9, 97 + xOffset + 0, y, 0);
      sprites[11].paintFrame(17 + rowFrames[rowIndex], 97 + xOffset + 0, y, 0);
      sprites[11].paintFrame(0, 97 + xOffset + 0, y, 0);
      // lit segments; blinking ones are hidden for half of every 500 ms
      for (int segment = 0; segment < 7; segment++)
         if (segmentLit[rowIndex * 7 + segment] && (animTime % 500L > 250L || !blinkEnabled || !segmentBlink[segment]))
            sprites[11].paintFrame(1 + segment, 97 + xOffset + 0, y, 0);

      // Restores the full menu clip that the shifted clip replaced.
      graphics.setClip(0, 0, 208, 204);
   }

   private static void drawOverlay(Graphics graphics) {
      drawDialog(graphics, true);
   }
}
