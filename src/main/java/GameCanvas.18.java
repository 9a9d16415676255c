/*
 * Draws the menu and information screens of a 208-pixel-wide canvas and handles paging between
 * information pages. drawMainPanel lays out the active menu around a centre point: title, a window
 * of item rows, cursor arrows and, on the title screen, captions shown at set times. It caches the
 * result through cacheValid. drawScreen picks which screen to draw. initPages, handlePageInput,
 * drawStatsPage and drawTextPage form the paged view: initPages sets the page count in netPort,
 * input clamps pageIndex to it, and the draw methods render that page with an "n/m" footer. All
 * state is shared through static fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
        implements Runnable {

    public static String version = "x.x.x";
    public static boolean titleScreen = false;
    /**
     * unlockAll writes indices 0 to 49, so this array must hold at least 50 entries before it is
     * called.
     */
    public static boolean[] unlocked;
    public static int tickCount;
    public static int menuStartTicks;
    public static int frameCount;
    public static Sprite[] sprites;
    public static byte subState;
    /**
     * handlePageInput tests bits of this mask: 0x404 steps the page back, 0x1008 steps it forward
     * and 0x100000 leaves the paged view.
     */
    public static int keyMask;
    public static Graphics bufferGraphics;
    public static Image bufferImage;
    public static int offset;
    /**
     * drawMainPanel reads 0x400, 0x800, 0x1000 and 0x2000 as separate layer switches. Once
     * elapsedMs2 passes 866 it resets the whole mask to 1, which turns those layers off for later
     * frames.
     */
    public static int flags;
    public static int step;
    public static int delay;
    public static int limit;
    public static int total;
    public static int position;
    public static short[] shortTable;
    public static byte[] byteTable;
    /**
     * Indexed directly by the stats pages. Per-type records sit in blocks of five starting at 17 +
     * 5 * type. The values 360000000 and 999999 are shown as "-" instead of a number.
     */
    public static long[] achievementTimes;
    /**
     * Compared in milliseconds against the thresholds that time the title-screen captions and the
     * first menu paint.
     */
    public static long elapsedMs2;
    public static short menuId;
    public static int tileIndex;
    public static int levelIndex;
    public static int inputDelay;
    public static Panel[] buttonPanels;
    public static int buttonCount;
    public static int refreshCounter;
    public static int backgroundColor;
    public static boolean autoFire;
    /**
     * Menu arrays hold the title text id in the low 16 bits of element 0, where 3 means no title.
     * Items run from index 1 to length - 3. In an item, bit 0x10000 switches to a highlight
     * palette and bit 0x20000 hides it.
     */
    public static int[] mainMenu;
    public static int[] optionsMenu;
    public static int arrowGap;
    public static int dragDirection;
    public static int[] bufferA;
    public static int idleTicks;
    public static int comboDisplay;
    public static int[] activeMenu;
    /**
     * An index into activeMenu, not a screen row. It is compared with the loop index ii, so hidden
     * entries still count toward it.
     */
    public static int cursorIndex;
    /**
     * The first item index drawn when itemCount exceeds visibleRows and the list must scroll.
     */
    public static int cursorTop;
    public static int visibleRows;
    public static int itemCount;
    public static int cooldown3;
    public static boolean paused;
    public static boolean gcRequested;
    public static boolean autoSave;
    public static int barStyle;
    public static int bannerId;
    public static boolean finished;
    /**
     * Once true, drawMainPanel returns at once. Nothing in these methods sets it back to false.
     */
    private static boolean cacheValid;
    public static int pageIndex;
    /**
     * Holds the number of pages in the paged view. pageIndex is kept within 0 to netPort - 1.
     */
    public static int netPort;
    public static int menuMode;
    /**
     * The number of text lines drawTextPage scans, counted from calloutY.
     */
    public static int stage;
    /**
     * The resource id of the first text line in drawTextPage. The page-0 heading is read from
     * calloutY - 1.
     */
    public static int calloutY;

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
        if (refreshCounter == 0
                && autoFire) {
            graphics.setColor(backgroundColor);
            graphics.fillRect(0, 189, 208, 15);
            sprites[6].paintFrame(graphics, 14, 104, 189, 0);
            sprites[2].drawLabel(
                    loadResource(105), 104, 196, 3);
            return;
        } else {
            // Full repaint of the panel
            graphics.setClip(0, 0, 208, 204);
        }
        Sprite.setup(graphics);

        // yl3 is the horizontal centre for the cursor frame and the title. yc3 is the vertical
        // centre the menu block is placed around.
        final int yl3 = getRowSpacing();
        final int yc3 = getColumnWidth();
        sprites[2].setSpacing(6);
        int k = 0;
        // This is the row pitch. For example, with spacing 6 and glyph height 10, yr1 = 19, and 4
        // items give k = 4 * 19 - 6 = 70.
        int yr1 = sprites[2].spacing
                + sprites[2].getHeight() + 3;
        k = (itemCount * yr1) - sprites[2].spacing;
        // When scrolling, only visibleRows rows take height. For example, 5 items with 3 visible
        // rows give k = 57 - 6 = 51.
        if (itemCount > visibleRows) {
            k = (visibleRows * yr1)
                    - sprites[2].spacing;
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
                    * (sprites[2].spacing
                    + sprites[2].getHeight());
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
            sprites[7].paintFrame(graphics,
                    30, 0, 35, 0);
            sprites[7].paintFrame(graphics,
                    31, 208, 35, 0);
            if (!titleScreen) {
                sprites[7].paintFrame(graphics,
                        32, 104, 204, 0);
            }
            sprites[7].setPalette(lp);
        }

        if ((flags & 0x800) != 0) {
            if (activeMenu == mainMenu) {
                // The title screen runs a timed sequence and returns early, so it never reaches
                // the title or item-row drawing below.
                if (titleScreen) {
                    if (finished) {
                        return;
                    }
                    drawSlidingRows(graphics, 2, 0, k + 21 + l2, yc3, false, false);
                    if (buttonPanels != null) {
                        for (int j1 = 0; j1 < buttonCount; j1++) {
                            buttonPanels[j1].paint(graphics);
                        }
                    }

                    // Captions overlap in time windows. For example, at 2300 ms, 2300 % 500 = 300,
                    // which is at least 250, so the label is drawn; at 2100 ms the remainder is
                    // 100 and the label blinks off.
                    if (elapsedMs2 > 866L) {
                        if (elapsedMs2 > 2000L && elapsedMs2 < 3000L) {
                            // Blinking label
                            if (elapsedMs2 % 500L >= 250L) {
                                sprites[3].drawLabel(
                                        loadResource(291), 104, 112, 3);
                            }
                        }
                        if (elapsedMs2 > 3000L && elapsedMs2 < 5000L) {
                            short[] si2 = sprites[2].wrapText(getLocalizedText(666),
                                    208);
                            sprites[2].paintText(graphics, getLocalizedText(666), si2, 104,
                                    105,
                                    0, -1, 17);
                        }
                        if (elapsedMs2 > 4000L && elapsedMs2 < 5000L) {
                            sprites[3].drawLabel(loadResource(628), 104, 137, 3);
                        }
                        // After 5000 ms, text 667 is shown if extras are unlocked. If not, the
                        // formatted label 291 appears only after 6000 ms, so nothing shows between
                        // 5000 and 6000.
                        if (elapsedMs2 > 5000L
                                && Config.extrasUnlocked) {
                            short[] si2 = sprites[2].wrapText(getLocalizedText(667),
                                    208);
                            sprites[2].paintText(graphics, getLocalizedText(667), si2, 104,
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
                drawSlidingRows(graphics, 2, 0, k + 40 + l2, yc3, false, false);
            } else if (activeMenu == optionsMenu) {
                drawSlidingRows(graphics, 1, 0, 153, 96, false, false);
            } else {
                drawSlidingRows(graphics, 1, 0, k + 30 + l2, yc3, false, false);
            }
            drawBottomBar(graphics, barStyle, bannerId);
        }

        if ((flags & 0x1000) != 0) {
            if (activeMenu == mainMenu) {
                sprites[20].paintFrame(graphics, 0, 104, 18, 0);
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
                sprites[3].setSpacing(2);
                byte[] title = getLocalizedText(activeMenu[0]);

                Sprite.setup(graphics);
                short[] si2 = sprites[3].wrapText(title, 80);
                int cx23 = si2[0]
                        * (sprites[3].spacing
                        + sprites[3].getHeight());
                // The title is centred half its height plus 5 above the old i2. i2 then moves down
                // by the full height plus 10, so the rows start 5 pixels below the title.
                sprites[3].drawText(title, si2,
                        yl3, i2 -= ((cx23 / 2)
                        + 5), 0, -1, 3);
                i2 += cx23;
                i2 += 10;
            }

            // i3 is the vertical centre of the first row. Each later drawn row adds yr1.
            int i3 = i2 + (sprites[2].getHeight() / 2);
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
                        sprites[9].paintFrame(graphics,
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
                            sprites[9].paintFrame(graphics,
                                    13, 154 + 28, i3
                                    + (ld - 1)
                                    * yr1 - (yr1 >> 1), 0);
                        } else {
                            sprites[9].paintFrame(graphics,
                                    9, 154 + 28, i3
                                    + (ld - 1)
                                    * yr1 - (yr1 >> 1) - arrowGap, 0);
                        }
                        if (dragDirection >= 0
                                && comboDisplay == 1) {
                            sprites[9].paintFrame(graphics,
                                    14, 154 + 28, i3
                                    + (ld - 1)
                                    * yr1 + (yr1 >> 1) - 2, 0);
                        } else {
                            sprites[9].paintFrame(graphics,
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
                        if (idleTicks > 4) {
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
                            sprites[3].paintText(graphics,
                                    getLocalizedText(chkmxPage & 0xffff), 10, i3
                                    + (ld - 1) * yr1, 6);
                            sprites[3].setPalette(op3);
                            if (auxR != 0) {
                                if (!autoSave) {
                                    // Decoding with "UTF-8" can throw. The empty catch then skips
                                    // only the icon; the label has already been drawn.
                                    try {
                                        sprites[14].drawAt(0, 21
                                                + sprites[3].measureText(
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
                        sprites[2].paintText(graphics,
                                getLocalizedText(chkmxPage & 0xffff), 138, i3
                                + (ld - 1) * yr1, 10);
                        sprites[9].paintFrame(graphics, 3, 156, i3
                                + (ld - 1)
                                * yr1, 0);
                        if ((activeMenu[ii] & 0x10000) != 0) {
                            graphics.setColor(0xbb1111);
                            graphics.fillRect(148, i3 + (ld - 1) * yr1 - 4, 16, 8);
                        }

                        if (auxR != 0) {
                            if (!autoSave) {
                                sprites[14].drawAt(0, 142,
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
                sprites[6].paintFrame(graphics, 14, 104, 111, 0);
                String inst = null;

                try {
                    sprites[2].setSpacing(2);

                    int yi1 = cursorIndex - 1;
                    if (yi1 == 4) {
                        yi1 = 5;
                    } else if (yi1 == 5) {
                        yi1 = 8;
                    }
                    inst = new String(loadResource(597 + yi1 * 2),
                            "UTF-8");
                    short[] widths = sprites[2].wrapText(inst.getBytes("UTF-8"), 208);

                    sprites[2].paintText(graphics, inst.getBytes("UTF-8"), widths, 104, 113, 0, -1, 17);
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
     * Picks one screen per call in fixed priority: gcRequested first, then scrolling screens, then
     * the number grid when activeMenu is bufferA, then the overlay.
     */
    private static void drawScreen(Graphics graphics) {
        if (gcRequested) {
            drawBoard(graphics);
        } else if (isScrollingScreen(activeMenu)) {
            drawCurrentView(graphics);
        } else if (activeMenu == bufferA) {
            drawNumberGrid(graphics);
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

        Sprite.setup(graphics);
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
            max = sprites[font].measureText(text);
            for (int i = 2; i <= lastIndex; i++) {
                text = new String(getLocalizedText(menu[i]
                        & 0xffff), "UTF-8");
                if (max < sprites[2].measureText(new String(getLocalizedText(menu[i] & 0xffff), "UTF-8"))) {
                    max = sprites[2].measureText(new String(getLocalizedText(menu[i] & 0xffff), "UTF-8"));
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
        refreshCounter = 1;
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
            paused = false;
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
        sprites[2].setSpacing(1);
        if (pageIndex < 1) {
            short[] si2 = sprites[3].wrapText(loadResource(289), 191);
            sprites[3].drawText(loadResource(289), si2, 104, 43, 0, -1, 3);

            sprites[2].drawLabel(loadResource(657), 6, 60, 6);
            sprites[2].drawLabel(loadResource(651), 6, 71, 6);

            sprites[2].drawLabel(loadResource(658), 6, 82, 6);
            sprites[2].drawLabel(loadResource(659), 6, 93, 6);

            sprites[2].drawLabel(loadResource(653), 6, 104, 6);
            sprites[2].drawLabel(loadResource(652), 6, 115, 6);

            sprites[2].drawLabel(loadResource(662), 6, 126, 6);
            sprites[2].drawLabel(loadResource(660), 6, 137, 6);
            sprites[2].drawLabel(loadResource(661), 6, 148, 6);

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
            sprites[3].drawText(loadResource(289), si2, 104, 43, 0, -1, 3);
            sprites[3].drawLabel(loadResource(90 + typeIdx), 104, 60, 3);

            sprites[2].drawLabel(loadResource(651), 6, 86, 6);
            // These sentinel values mark a record that was never set and are shown as "-".
            if (achievementTimes[17 + 5 * typeIdx] == 360000000L) {
                sprites[2].drawString("-", 191, 86, 10);
            } else {
                sprites[2].drawString(formatTime(achievementTimes[17 + 5 * typeIdx], false), 191, 86, 10);
            }

            sprites[2].drawLabel(loadResource(652), 6, 97, 6);
            if (achievementTimes[18 + 5 * typeIdx] == 999999L) {
                sprites[2].drawString("-", 191, 97, 10);
            } else {
                sprites[2].drawString(new StringBuffer().append("").append(achievementTimes[18 + 5 * typeIdx]).toString(), 191, 97, 10);
            }

            sprites[2].drawLabel(loadResource(653), 6, 108, 6);
            if (achievementTimes[20 + 5 * typeIdx] == 999999L) {
                sprites[2].drawString("-", 191, 108, 10);
            } else {
                sprites[2].drawString(new StringBuffer().append("").append(formatScore(achievementTimes[20 + 5 * typeIdx])).toString(), 191, 108, 10);
            }
            // Only type 7 has the extra timed row, read from the fourth long of its block.
            if (typeIdx == 7) {
                sprites[2].drawLabel(loadResource(654), 6, 119, 6);
                if (achievementTimes[19 + 5 * typeIdx] == 360000000L) {
                    sprites[2].drawString("-", 191, 119, 10);
                } else {
                    sprites[2].drawString(formatTime(achievementTimes[19 + 5 * typeIdx], false), 191, 119, 10);
                }
            }
        } else {
            short[] si2 = sprites[3].wrapText(loadResource(289), 191);
            sprites[3].drawText(loadResource(289), si2, 104, 43, 0, -1, 3);

            sprites[2].drawLabel(loadResource(501), 6, 60, 6);
            sprites[2].drawLabel(loadResource(503), 6, 71, 6);

            sprites[2].drawLabel(loadResource(500), 6, 82, 6);
            sprites[2].drawLabel(loadResource(499), 6, 93, 6);

            sprites[2].drawLabel(loadResource(505), 6, 104, 6);
            sprites[2].drawLabel(loadResource(504), 6, 115, 6);

            sprites[2].drawLabel(loadResource(628), 6, 126, 6);

            sprites[2].drawLabel(loadResource(663), 191, 60, 10);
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
                sprites[9].paintFrame(graphics, 12, 104 - (Sprite.frameWidth >> 1) - arrowGap, 184, 0);
            }
            if (pageIndex < netPort - 1) {
                sprites[9].paintFrame(graphics, 11, 104 + (Sprite.frameWidth >> 1) + arrowGap, 184, 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Text lines are read from resources starting at calloutY, up to stage lines. The lines of the
     * current page are joined into one buffer, wrapped to 191 pixels and drawn centred.
     */
    private static void drawTextPage(Graphics graphics) {
        sprites[2].setSpacing(1);
        int startLine = 0;
        int endLine;
        int targetPage = 0;
        // Pages are separated by lines holding a single "*"
        if (pageIndex != 0) {
            for (endLine = 0; endLine < stage; endLine++) {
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
        endLine = stage;
        // The search starts at startLine + 1, so the page's own first line is never taken as its
        // end. With no later separator, the page runs to stage.
        for (int i2 = startLine + 1; i2 < stage; i2++) {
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
                sprites[3].drawText(loadResource(calloutY - 1), si2, 104, 62, 0, -1, 3);
            }
            // Spacing is raised to 3 for the body text and then restored, so the footer is drawn
            // with the spacing that was set before.
            byte oldSpacing = sprites[2].spacing;
            sprites[2].setSpacing(3);
            short[] si2 = sprites[2].wrapText(buf, 191);
            sprites[2].drawText(buf, si2, 104, 98, 0, -1, 3);
            sprites[2].setSpacing(oldSpacing);
            sprites[2].drawString(new StringBuffer().append(pageIndex + 1).append("/").append(netPort).toString(), 104, 184, 3);
            if (pageIndex > 0) {
                sprites[9].paintFrame(graphics, 12, 104 - (Sprite.frameWidth >> 1) - arrowGap, 184, 0);
            }
            if (pageIndex < netPort - 1) {
                sprites[9].paintFrame(graphics, 11, 104 + (Sprite.frameWidth >> 1) + arrowGap, 184, 0);
            }
        } catch (Exception e) {
        }
    }
}
