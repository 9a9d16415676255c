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
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static String version = "x.x.x";
    /**
     * Ownership flags of gallery items, indexed page * 4 + slot; the gallery reads entries 0 to
     * 19.
     */
    public static boolean[] purchased;
    public static int mode;
    public static int nextMode;
    public static int counter;
    public static SpriteSheet[] sprites;
    public static int timer;
    public static byte stageCode;
    /**
     * Player funds: compared with upgrade and gallery prices, and reduced by a gallery purchase.
     */
    public static long money;
    public static boolean enabled;
    public static int selection;
    public static byte option;
    public static byte setting;
    public static Image screenImage;
    public static int keysPressed;
    public static Graphics screenGraphics;
    /**
     * Bit 0x4000 lets drawUpgradeScreen paint. That method sets the field to 1 afterwards, which
     * clears the bit until something sets it again.
     */
    public static int redrawFlags;
    /**
     * Owned level per upgrade item. For items with three levels it runs 0 to 3, and 3 leaves
     * nothing to buy.
     */
    public static byte[] upgradeLevels;
    public static int posX;
    public static int posY;
    public static long[] stats;
    /**
     * Screens draw only their backdrop until this reaches 866.
     */
    public static long transitionTime;
    public static short[][][] levelData;
    public static int stateTimer;
    public static int menuIndex;
    public static int menuCount;
    public static int menuOffset;
    /**
     * One row per upgrade item. Column 2 selects how levels are counted (0, 1 or 3), column 3 +
     * level holds the price in thousands, and column 6 + level holds the base of the token cost.
     */
    public static int[][] upgradeData;
    public static int[] stateStack;
    public static int arrowBounce;
    public static int transitionDelay;
    public static boolean galleryOpen;
    public static boolean returnRequested;
    public static int leftSoftKey;
    public static int rightSoftKey;
    public static int backgroundScroll;
    public static Image footerImage;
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
    public static int panelOffset;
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
     * Text id per gallery page, shown under the list and as a message once all four items of that
     * page are owned.
     */
    public static int[] pageRewardTexts;

    // Draws the upgrade shop: view 0 intro, 1 category list, 2 item list, 3 confirmation.
    private static void drawUpgradeScreen(Graphics graphics) {
        // Nothing is painted unless bit 0x4000 is set, but redrawFlags is still reset to 1 at the
        // end.
        if ((redrawFlags & 0x4000) != 0) {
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
                drawBackground(graphics, 1, 0, 63, 102, false, false);
            } else {
                drawBackground(graphics, -1, -1, 66 + 4 * panelOffset, 82 - panelOffset, false, false);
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
                    switch (upgradeData[categoryItems[categoryIndex][itemIndex]][2]) {
                        case 0:
                            nextLevel = 0;
                            break;
                        case 1:
                            if (upgradeLevels[categoryItems[categoryIndex][itemIndex]] == 0) {
                                nextLevel = 0;
                                break;
                            }
                            nextLevel = -1;
                            break;
                        case 3:
                            if (upgradeLevels[categoryItems[categoryIndex][itemIndex]] == 3) {
                                nextLevel = -1;
                                break;
                            }
                            nextLevel = upgradeLevels[categoryItems[categoryIndex][itemIndex]];
                            break;
                        default:
                            break;
                    }
                    // A rule 0 item is never offered while stageCode is 99.
                    if (upgradeData[categoryItems[categoryIndex][itemIndex]][2] == 0 && stageCode == 99) {
                        nextLevel = -1;
                        affordable = 0;
                    }
                    // The price column is 3 + nextLevel, in thousands; a stored 12 gives 12000.
                    // The value is shown and compared with money only when nextLevel is not
                    // negative.
                    price = upgradeData[categoryItems[categoryIndex][itemIndex]][3 + nextLevel] * 1000;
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
            graphics.drawImage(footerImage, (backgroundScroll >> 8) + panelOffset, 204, 40);
            // The condition reduces to transitionTime being below 866. Until then only the
            // backdrop and footer appear.
            if ((transitionDelay > 0 || transitionTime < 866L) && transitionTime < 866L) {
                return;
            }
            // The token count is taken once and used for both the top bar and the affordability
            // check.
            int tokens = countTokens();
            if (panelOffset == 26) {
                sprites[9].drawFrame(graphics, 22, 0, 0, 0);
                sprites[9].drawFrame(graphics, 19, 104, 0, 0);
                sprites[2].setPalette(1);
                sprites[2].drawString(new StringBuffer().append("").append(formatMoney(formatNumber(money))).toString(), 157, 7, 10);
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
                            sprites[9].drawFrame(graphics, 12, 62 - arrowBounce + 2, 171, 0);
                        }
                        if (categoryIndex < categories.length - 1) {
                            sprites[9].drawFrame(graphics, 11, 111 + arrowBounce - 4, 171, 0);
                        }
                    } else {
                        sprites[9].drawFrame(graphics, 4, 86 + slideOffset, 171, 0);
                    }
                } else if (upgradeView == 2) {
                    if (slideOffset == 0) {
                        sprites[9].drawFrame(graphics, 1, 86 + slideOffset, 141, 0);
                        if (itemIndex > 0) {
                            sprites[9].drawFrame(graphics, 12, 62 - arrowBounce + 2, 141, 0);
                        }
                        if (itemIndex < categoryItems[categoryIndex].length - 1) {
                            sprites[9].drawFrame(graphics, 11, 111 + arrowBounce - 4, 141, 0);
                        }
                    } else {
                        sprites[9].drawFrame(graphics, 4, 86 + slideOffset, 141, 0);
                    }
                }
            }
            if (upgradeView == 0) {
                if (panelOffset == 0) {
                    sprites[2].setLineSpacing(2);
                    sprites[2].wrapText(getText(282), 178);
                    Object marker = null;
                    try {
                        // The text is decoded from UTF-8 and re-encoded before drawing; a failed
                        // conversion silently skips the text.
                        sprites[2].drawWrapped(graphics, new String(getText(282), "UTF-8").getBytes("UTF-8"), SpriteSheet.lineBreaks, 8, 82, 0, -1, 6);
                    } catch (Exception e) {}
                }
            } else if (upgradeView == 2) {
                try {
                    sprites[3].setPalette(10);
                    // Item name text ids start at 479 and are offset by the item id.
                    sprites[3].drawBytes(getText(479 + categoryItems[categoryIndex][itemIndex]), 6, 25, 6);
                    sprites[3].drawString(new String(getText(629), "UTF-8"), 6, 94, 6);
                    sprites[3].setPalette(savedPalette);
                } catch (Exception e) {}
                sprites[2].setLineSpacing(2);
                // itemTextIds gives an item's description text. The text for level n sits at that
                // id plus n + 1.
                sprites[2].wrapText(getText(itemTextIds[categoryItems[categoryIndex][itemIndex]]), 201);
                Object marker = null;
                try {
                    sprites[2].drawWrapped(graphics, new String(getText(itemTextIds[categoryItems[categoryIndex][itemIndex]]), "UTF-8").getBytes("UTF-8"), SpriteSheet.lineBreaks, 7, 39, 0,
                            -1, 20);
                } catch (Exception e) {}
                if (nextLevel >= 0) {
                    // For example, a base of 300 with nextLevel 1 reads text 302.
                    sprites[2].wrapText(getText(itemTextIds[categoryItems[categoryIndex][itemIndex]] + nextLevel + 1), 178 + panelOffset);
                    try {
                        sprites[2].drawWrapped(graphics, new String(getText(itemTextIds[categoryItems[categoryIndex][itemIndex]] + nextLevel + 1), "UTF-8").getBytes("UTF-8"),
                                SpriteSheet.lineBreaks, 7, 71, 0, -1, 20);
                    } catch (Exception e) {}
                    // A price above money is drawn with palette 8 and blocks the purchase;
                    // otherwise palette 1 is used.
                    if (price > money) {
                        sprites[2].setPalette(8);
                        affordable = 0;
                    } else {
                        sprites[2].setPalette(1);
                    }
                    sprites[2].drawString(new StringBuffer().append(" ").append(formatMoney(formatNumber((long) (upgradeData[categoryItems[categoryIndex][itemIndex]][3 + nextLevel] * 1000))))
                            .toString(), 71, 108, 6);
                    sprites[2].setPalette(savedPalette);
                    // Token cost is 5/8 of the stored value, capped at 35.
                    int requiredTokens;
                    // A stored 40 gives 40 * 5 / 8 = 25 tokens. A stored 64 gives 40, which is
                    // capped to 35.
                    if ((requiredTokens = upgradeData[categoryItems[categoryIndex][itemIndex]][6 + nextLevel] * 5 / 8) > 35) {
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
                    if (upgradeData[categoryItems[categoryIndex][itemIndex]][2] == 0) {
                        try {
                            sprites[2].wrapText(getText(292), 178 + panelOffset);
                            Object otherMarker = null;
                            sprites[2].drawWrapped(graphics, new String(getText(292), "UTF-8").getBytes("UTF-8"), SpriteSheet.lineBreaks, 8, 105, 0, -1,
                                    20);
                        } catch (Exception e) {}
                    } else {
                        sprites[2].drawBytes(getText(284), 8, 105, 20);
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
                        if (slot == 2 && slideOffset == 0 && upgradeData[categoryItems[categoryIndex][itemIndex]][2] > 0) {
                            iconY = 136;
                        }
                        sprites[44].drawFrame(graphics, 4 + categoryItems[categoryIndex][(slot + itemIndex + categoryItems[categoryIndex].length - 2) % categoryItems[categoryIndex].length],
                                -34 + 60 * slot + slideOffset, iconY, 0);
                    }
                }
                if (slideOffset == 0) {
                    // Level pips under the selected item.
                    switch (upgradeData[categoryItems[categoryIndex][itemIndex]][2]) {
                        // For a single-level item, frame 0 marks it owned, frame 1 buyable and
                        // frame 4 not affordable.
                        case 1:
                            if (upgradeLevels[categoryItems[categoryIndex][itemIndex]] == 1) {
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
                            if (upgradeLevels[categoryItems[categoryIndex][itemIndex]] == 3) {
                                sprites[43].drawFrame(graphics, 0, 72, 141, 0);
                                sprites[43].drawFrame(graphics, 0, 86, 141, 0);
                                sprites[43].drawFrame(graphics, 0, 100, 141, 0);
                                break;
                            }
                            if (upgradeLevels[categoryItems[categoryIndex][itemIndex]] == 2) {
                                sprites[43].drawFrame(graphics, 0, 72, 141, 0);
                                sprites[43].drawFrame(graphics, 0, 86, 141, 0);
                                if (affordable != 0) {
                                    sprites[43].drawFrame(graphics, 3, 100, 141, 0);
                                    break;
                                }
                                sprites[43].drawFrame(graphics, 6, 100, 141, 0);
                                break;
                            }
                            if (upgradeLevels[categoryItems[categoryIndex][itemIndex]] == 1) {
                                sprites[43].drawFrame(graphics, 0, 72, 141, 0);
                                sprites[43].drawFrame(graphics, 6, 100, 141, 0);
                                if (affordable != 0) {
                                    sprites[43].drawFrame(graphics, 2, 86, 141, 0);
                                    break;
                                }
                                sprites[43].drawFrame(graphics, 5, 86, 141, 0);
                                break;
                            }
                            if (upgradeLevels[categoryItems[categoryIndex][itemIndex]] == 0) {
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
                    sprites[2].wrapText(getText(412), 201);
                    Object marker = null;
                    sprites[2].drawWrapped(graphics, new String(getText(412), "UTF-8").getBytes("UTF-8"), SpriteSheet.lineBreaks, 8, 19, 0, -1, 20);
                    // Category texts: name at 413 + categoryIndex, description at 417 +
                    // categoryIndex, heading at 412.
                    sprites[2].wrapText(getText(417 + categoryIndex), 147);
                    sprites[2].drawWrapped(graphics, new String(getText(417 + categoryIndex), "UTF-8").getBytes("UTF-8"), SpriteSheet.lineBreaks, 8, 76, 0, -1, 20);
                } catch (Exception e) {}
                sprites[3].setPalette(10);
                sprites[3].drawBytes(getText(413 + categoryIndex), 88, 63, 3);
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
                sprites[2].drawBytes(getText(0), 61, 76, 17);
                // confirmChoice 1 shifts by 25 * 204 / 320 = 15 pixels, so the two frames swap
                // between y 102 and 117. The selected answer is drawn with sprite sheet 3 and the
                // other with sheet 2.
                sprites[9].drawFrame(graphics, 6, 65, 102 + confirmChoice * 25 * 204 / 320, 0);
                sprites[9].drawFrame(graphics, 24, 65, 117 - confirmChoice * 25 * 204 / 320, 0);
                if (confirmChoice == 0) {
                    sprites[9].drawFrame(graphics, 10, 95, 107 + confirmChoice * 25 * 204 / 320 + arrowBounce, 0);
                } else {
                    sprites[9].drawFrame(graphics, 9, 95, 95 + confirmChoice * 25 * 204 / 320 - arrowBounce, 0);
                }
                if (confirmChoice == 0) {
                    sprites[3].drawBytes(getText(1), 65, 102, 3);
                    sprites[2].drawBytes(getText(2), 65, 117, 3);
                } else {
                    sprites[3].drawBytes(getText(2), 65, 117, 3);
                    sprites[2].drawBytes(getText(1), 65, 102, 3);
                }
            }
            if (upgradeView == 2) {
                // The right soft key offers text 498 for rule 0 items and 497 for levelled ones
                // only when a purchase is possible; otherwise it shows text 3.
                if (nextLevel >= 0 && affordable != 0) {
                    switch (upgradeData[categoryItems[categoryIndex][itemIndex]][2]) {
                        case 0:
                            drawSoftKeys(graphics, 48, 498);
                            break;
                        case 1:
                        case 3:
                            drawSoftKeys(graphics, 48, 497);
                            break;
                        default:
                            break;
                    }
                } else {
                    drawSoftKeys(graphics, 48, 3);
                }
            } else if (upgradeView == 1) {
                drawSoftKeys(graphics, 48, 49);
            } else if (upgradeView == 3) {
                drawSoftKeys(graphics, 48, 49);
            } else if (upgradeView == 0) {
                drawSoftKeys(graphics, 48, 50);
            }
            int unusedIndex = 0;
            sprites[3].drawBytes(getText(98), 104, 204, 33);
        }
        // This runs even when nothing was drawn, so the next call paints only after bit 0x4000 is
        // set again.
        redrawFlags = 1;
    }

    /**
     * Opens the gallery on page 0 with the first unowned affordable slot selected, and loads the
     * twenty item pictures from the "/sm" archive into sprites 23 to 42 (archive entries 10 to
     * 29). gallerySlot is set to -1 first because nextAffordableSlot searches after the current
     * slot.
     */
    private static void initGalleryScreen() {
        rightSoftKey = 3;
        leftSoftKey = 48;
        galleryPage = 0;
        gallerySlot = -1;
        gallerySlot = nextAffordableSlot();
        openArchive("/sm", true);
        for (int index = 0; index < 20; index++) {
            loadSprite(23 + index, 10 + index);
        }
        closeArchive();
    }

    private static void updateGalleryScreen() {
        // Counts unowned items on this page that money covers. Prices are 100000 + 25000 * item
        // id, so item 5 costs 225000 and item 19 costs 575000.
        affordableCount = 0;
        for (int slot = 0; slot < 4; slot++) {
            int itemId = slot + galleryPage * 4;
            if (!purchased[itemId] && money >= 100000 + 25000 * itemId) {
                affordableCount++;
            }
        }
        // ownedCount decides whether the page reward can be claimed below.
        int ownedCount = 0;
        for (int slot = 0; slot < 4; slot++) {
            if (purchased[slot + 4 * galleryPage]) {
                ownedCount++;
            }
        }
        // Back
        if ((keysPressed & 0x100000) != 0) {
            returnRequested = true;
            galleryOpen = false;
            leaveGallery();
        }
        // Next page
        if ((keysPressed & 0x1008) != 0) {
            // The page wraps from 4 to 0, and the selection restarts at the first affordable slot
            // of the new page.
            galleryPage = (galleryPage + 1) % 5;
            gallerySlot = -1;
            gallerySlot = nextAffordableSlot();
        }
        // Buy the selected item, or claim the page reward once all four are owned
        if ((keysPressed & 0x810) != 0 || (keysPressed & 0x80000) != 0) {
            if (gallerySlot >= 0) {
                // A purchase records ownership, deducts the price, adds it to stats[15] and saves,
                // all before a new selection is chosen.
                purchased[gallerySlot + galleryPage * 4] = true;
                money -= (long) (100000 + 25000 * (gallerySlot + galleryPage * 4));
                stats[15] += (long) (100000 + 25000 * (gallerySlot + galleryPage * 4));
                saveProgress();
                // The search continues after the bought slot. If nothing follows, gallerySlot is
                // now -1, so the second call searches from slot 0; buying slot 3 with slot 1 still
                // affordable therefore selects slot 1.
                gallerySlot = nextAffordableSlot();
                if (gallerySlot == -1) {
                    gallerySlot = nextAffordableSlot();
                }
            } else if (ownedCount == 4) {
                showMessage(pageRewardTexts[galleryPage]);
            }
        }
        // Previous page
        if ((keysPressed & 0x404) != 0) {
            // Adding 5 before the modulo keeps page 0 from going negative, so it wraps to 4.
            galleryPage = (galleryPage + 5 - 1) % 5;
            gallerySlot = -1;
            gallerySlot = nextAffordableSlot();
        }
        int next;
        // The selection moves only when another affordable slot exists, so it stays put at either
        // end.
        if ((keysPressed & 0x4002) != 0 && (next = nextAffordableSlot()) >= 0) {
            gallerySlot = next;
        }
        int previous;
        if ((keysPressed & 0x101) != 0 && (previous = prevAffordableSlot()) >= 0) {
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
            if (!purchased[itemId] && money >= 100000 + 25000 * itemId) {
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
            if (!purchased[itemId] && money >= 100000 + 25000 * itemId) {
                return slot;
            }
        }
        return -1;
    }

    private static void drawGalleryScreen(Graphics graphics) {
        graphics.setColor(858189);
        graphics.fillRect(0, 0, 208, 204);
        drawBackground(graphics, 0, 0, 165, 91, false, false);
        // Until transitionTime reaches 866 only the backdrop is drawn.
        if (transitionTime < 866L) {
            return;
        }
        graphics.setColor(-16752489);
        graphics.fillRect(17, 11, 174, 13);
        // The title is text 90 + page for pages 0 to 3, and text 97 for page 4.
        sprites[3].drawBytes(getText(galleryPage == 4 ? 97 : 90 + galleryPage), 104, 17, 3);
        sprites[9].drawFrame(graphics, 12, 17 - arrowBounce, 17, 0);
        sprites[9].drawFrame(graphics, 11, 191 + arrowBounce, 17, 0);
        sprites[9].drawFrame(graphics, 19, 139, -5, 0);
        sprites[2].drawString(formatMoney(formatNumber(money)), 175, 4, 10);
        for (int row = 0; row < 4; row++) {
            // Page 4 descriptions are shifted by 12 text ids, so item 16 reads text 294 + 16 + 12
            // = 322.
            int textOffset = (galleryPage == 4 ? 3 : 0) * 4;
            int itemId = galleryPage * 4 + row;
            // Owned and unowned items get different backing colours, with the owned box one pixel
            // lower.
            if (purchased[itemId]) {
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
                    sprites[9].drawFrame(graphics, 9, 179, 33 + row * 32 - arrowBounce, 0);
                }
                if (nextAffordableSlot() != -1) {
                    sprites[9].drawFrame(graphics, 10, 179, 33 + row * 32 + 19 - 1 + arrowBounce, 0);
                }
            }
            // The right soft key shows 498 while an item is selected and 3 otherwise. It is set to
            // the same value on every row, then replaced by 25 below when the page is complete.
            if (gallerySlot >= 0) {
                rightSoftKey = 498;
            } else {
                rightSoftKey = 3;
            }
            sprites[2].setLineSpacing(2);
            short[] lines = sprites[2].wrapText(getText(294 + itemId + textOffset), 143);
            sprites[2].drawWrappedBytes(getText(294 + itemId + textOffset), lines, 54, 33 + row * 32 + 2, 0, -1, 20);
            // Owned rows show text 633. Other rows show their price, and the selected row also
            // shows text 634 at the right edge.
            if (purchased[itemId]) {
                sprites[2].drawBytes(getText(633), 53, 33 + row * 32 + 19 - 3, 36);
            } else if (row == gallerySlot) {
                try {
                    sprites[3].drawString(new String(getText(634), "UTF-8"), 204, 33 + row * 32 + 19, 40);
                } catch (Exception e) {}
                sprites[2].drawString(formatMoney(formatNumber((long) (100000 + 25000 * itemId))), 53, 33 + row * 32 + 19 - 3, 36);
            } else {
                sprites[2].drawString(formatMoney(formatNumber((long) (100000 + 25000 * itemId))), 53, 33 + row * 32 + 19 - 3, 36);
            }
        }
        sprites[3].drawBytes(getText(pageRewardTexts[galleryPage]), 104, 157, 3);
        int ownedCount = 0;
        for (int slot = 0; slot < 4; slot++) {
            if (purchased[slot + 4 * galleryPage]) {
                ownedCount++;
            }
        }
        if (ownedCount == 4) {
            try {
                sprites[2].drawString(new String(getText(631), "UTF-8"), 104, 169, 3);
            } catch (Exception e) {}
            rightSoftKey = 25;
        } else {
            int savedPalette = sprites[3].palette;
            try {
                sprites[3].setPalette(11);
                sprites[3].drawString(new String(getText(627), "UTF-8"), 104, 169, 3);
                sprites[3].setPalette(savedPalette);
            } catch (Exception e) {}
        }
        // Page counter; page 2 shows "3 / 5".
        sprites[2].drawString(new StringBuffer().append(galleryPage + 1).append(" / ").append(5).toString(), 173, 184, 3);
        drawSoftKeys(graphics, leftSoftKey, rightSoftKey);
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
        if ((keysPressed & 0x810) != 0) {
            restoreState(stateStack, 1);
            setState(3);
            screenImage = null;
            return;
        }
    }
}
