/*
 * Draws and drives two menu screens of a MIDP game canvas from shared static state: an upgrade
 * shop and a paged reward list. drawSelection repaints the shop only while bit 0x4000 of
 * dirtyFlags is set, then resets the flags. It picks its layout from menuState: 0 a text page, 1 a
 * category strip, 2 an item strip with prices, 3 a two-choice selection. The reward screen groups
 * 20 rewards into 5 pages of 4. resetGame2 prepares it, handleInput2 turns keyState bits into page
 * moves, slot moves and purchases paid from clock, and drawPageScreen renders the result; input
 * and drawing share nextAvailableSlot and prevAvailableSlot.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld extends Canvas implements Runnable {
    /**
     * Fixed canvas size used for full-screen fills and the clip; drawSelection also derives its
     * choice step from SCREEN_HEIGHT, so changing it moves that highlight too.
     */
    private static final int SCREEN_WIDTH = 176;
    private static final int SCREEN_HEIGHT = 204;

    public static String versionName = "x.x.x";
    /**
     * Reward purchase flags indexed as pageIndex * 4 + slot; with 5 pages the shown code reads
     * indices 0 through 19, so the array needs at least 20 entries.
     */
    public static boolean[] completedFlags;
    public static int ammo;
    public static int combo;
    public static int counter;
    public static Sprite[] sprites;
    public static int enemyCount;
    public static byte coins;
    /**
     * Spendable balance in the shown code: shop prices and reward costs are compared against it,
     * and rewards are subtracted from it.
     */
    public static long clock;
    public static boolean paused;
    public static int ammo2;
    public static byte difficulty;
    public static byte facing;
    public static Image backgroundImage;
    /**
     * Bit mask of pressed keys; handlers test combined masks such as 0x810, so one press can match
     * several checks in the same call.
     */
    public static int keyState;
    public static Graphics screenGraphics;
    /**
     * Bit 0x4000 asks drawSelection to repaint; drawSelection overwrites the whole field with 1 on
     * every completed call, clearing that bit and any others.
     */
    public static int dirtyFlags;
    /**
     * Owned level per item id; drawSelection treats it as 0..3 for type 3 items and 0..1 for type
     * 1 items.
     */
    public static byte[] itemCounts;
    public static int extraCollisionA;
    public static int extraCollisionB;
    /**
     * Slot 15 accumulates the total spent on rewards in handleInput2.
     */
    public static long[] highScores;
    public static long elapsed;
    public static short[][][] mapData;
    public static int actionCount;
    public static int currentPage;
    public static int blockCount;
    public static int loadingProgress;
    /**
     * Per-item rows: column 2 is the item type (0, 1 and 3 are handled), columns from 3 hold
     * prices in thousands and columns from 6 the base of the second cost, both offset by the
     * offered level.
     */
    public static int[][] cardData;
    public static int[] intBuffer;
    public static int arrowOffset;
    public static int actionDelay;
    public static boolean buyPending;
    public static boolean needsRefresh;
    public static int footerX;
    public static int endIndex;
    /**
     * Background position; drawSelection shifts it right by 8 (divides by 256, rounding down), so
     * 5120 places the image at x 20 plus panelOffset.
     */
    public static int scrollPos;
    public static Image backImage;
    public static int menuCol;
    public static int column;
    /**
     * Shop mode read by drawSelection: 0 text page, 1 category strip, 2 item strip, 3 two-choice
     * selection.
     */
    public static int menuState;
    /**
     * Horizontal shift of the icon strips while they move; at 0 the strip is at rest and the
     * centre slot gets its selected frame and arrows.
     */
    public static int slideOffset;
    /**
     * 0 or 1 in menuState 3; each step moves the highlights 15 pixels, since 1 * 5 * 204 / 64 is
     * 15 in integer arithmetic.
     */
    public static int choiceIndex;
    /**
     * Shifts the reels, the background image and text widths; the header with balance and dust
     * count is drawn only when it equals 22.
     */
    public static int panelOffset;
    /**
     * Only its length is read here: it bounds menuCol and wraps the category strip.
     */
    public static int[] categories;
    /**
     * Base text chunk per item id; the chunk at base + level + 1 describes the offered level.
     */
    public static int[] textIndexes;
    /**
     * Item ids per category: itemTable[menuCol][column] is the item at the centre of the strip.
     */
    public static int[][] itemTable;
    /**
     * Reward page, kept in 0..4 by the modulo-5 wraps in handleInput2.
     */
    public static int pageIndex;
    /**
     * Row 0..3 on the current reward page, or -1 when no row there is both unbought and
     * affordable.
     */
    public static int selectedSlot;
    public static int affordableCount;
    /**
     * Per page: the text chunk drawn under the rows and the action run once all four rows of that
     * page are bought.
     */
    public static int[] optionIndices;

    // #region shops
    private static void drawSelection(Graphics g) {
        // Draws only when bit 0x4000 is set; otherwise it just resets dirtyFlags. When drawing, it
        // first works out the centre item's offered level (ownedCount, -1 meaning nothing to buy)
        // and whether every cost is met (affordableBonus). It then layers background, reels, the
        // mode's strip, texts, level pips and the footer. The early return below skips the reset
        // at the end, so the screen stays dirty and is redrawn on later calls until elapsed
        // reaches 733.
        if ((dirtyFlags & 0x4000) != 0) {
            // Offered level: selects price column 3 + ownedCount and cost column 6 + ownedCount;
            // -1 marks the item as maxed or unavailable.
            byte ownedCount = -1;
            // Stays 1 only while the offered level can be bought; each failed check below clears
            // it, switching the pips to their greyed frames and the footer to the non-purchase
            // label.
            int affordableBonus = 1;
            long costPer1000 = 0L;
            int affordableCardCount = 0;
            // Saved so later colour changes on sprites[2] can be undone.
            int defaultColor = sprites[2].defaultColor;
            g.setColor(830189 + 28000);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            if (menuState == 3) {
                // Mode 3 uses a fixed reel layout; other modes follow panelOffset, e.g.
                // panelOffset 22 gives 154 and 60.
                drawReels(g, 1, 0, 63, 102, false, false);
            } else {
                drawReels(g, 0 - 1, 0 - 1, 66 + 4 * panelOffset, 82 - panelOffset, false, false);
            }
            switch (menuState) {
                case 2: {
                    // Type 3 items offer their current count as the next level until it reaches 3;
                    // type 1 items are offered once while the count is 0; type 0 items always
                    // offer level 0; any other type leaves ownedCount at -1.
                    switch (cardData[itemTable[menuCol][column]][2]) {
                        case 3: {
                            if (itemCounts[itemTable[menuCol][column]] == 3) {
                                ownedCount = -1;
                                break;
                            }
                            ownedCount = itemCounts[itemTable[menuCol][column]];
                            break;
                        }
                        case 1: {
                            if (itemCounts[itemTable[menuCol][column]] == 0) {
                                ownedCount = 0;
                                break;
                            }
                            ownedCount = -1;
                            break;
                        }
                        case 0: {
                            ownedCount = 0;
                            break;
                        }
                        default:  {
                            break;
                        }
                    }
                    // Type 0 items stop being offered once coins equals 99, which also disables
                    // buying them.
                    if (cardData[itemTable[menuCol][column]][2] == 0 && coins == 99) {
                        ownedCount = -1;
                        affordableBonus = 0;
                    }
                    // Read for every item but used only when ownedCount >= 0; with ownedCount 1 it
                    // takes price column 4, e.g. a stored 12 gives 12000.
                    costPer1000 = cardData[itemTable[menuCol][column]][3 + ownedCount] * 1000;
                    g.setColor(-579285981);
                    g.fillRect(0, 12 + 7, SCREEN_WIDTH, 13 + 1);
                    g.fillRect(0, 68 + 19, SCREEN_WIDTH, 13 + 1);
                    // The two frames around the price area appear only when a level is on offer.
                    if (ownedCount >= 0) {
                        sprites[9].drawFrame(g, 20, 99, 105, 0);
                        sprites[9].drawFrame(g, 21, 18, 105, 0);
                        break;
                    }
                    break;
                }
                case 1: {
                    g.setColor(-579285981);
                    g.fillRect(0, 57, SCREEN_WIDTH, 7 * 2);
                    break;
                }
                case 0: 
                default:  {
                    break;
                }
            }
            // Anchor 40 is Graphics.BOTTOM | Graphics.RIGHT, so the image's bottom-right corner
            // sits on the screen bottom at x (scrollPos >> 8) + panelOffset.
            g.drawImage(backImage, (scrollPos >> 8) + panelOffset, SCREEN_HEIGHT, 20 * 2);
            // Reduces to elapsed < 733, since both sides require it; until then only the
            // background, reels and strip backing show, and dirtyFlags is left set.
            if ((actionDelay > 0 || elapsed < 733L) && elapsed < 733L) {
                return;
            }
            // Second currency, compared with coinCost below and shown in the header.
            int dustCount = countUnlocked();
            // Header with the balance on the right and the dust count beside its icon;
            // sprites[2]'s colour is restored afterwards.
            if (panelOffset == 22) {
                sprites[9].drawFrame(g, 20 + 2, 0, 0 - 0, 0);
                sprites[9].drawFrame(g, 17 + 2, 88, 0 - 0, 0);
                sprites[2].setColor(0 + 1);
                sprites[2].drawText(new StringBuffer().append("").append(decorateName(formatNumber(clock))).toString(), SCREEN_WIDTH - 30, 7, 4 + 3 * 2);
                sprites[21 + 1].drawFrame(g, 0, 14, 7, 0);
                sprites[2].drawText(new StringBuffer().append("X ").append(dustCount).toString(), 1 * (9 + 10 + 3), 7, 6);
                sprites[2].setColor(defaultColor);
            }
            // Neighbour slots of the strip sit at x -29 + 51 * k for k = 0, 1, 3, 4, 5, 6 (-29,
            // 22, 124, 175, 226, 277) plus slideOffset, matching the icon loop below. Each backing
            // frame is drawn only if an entry exists at that distance from the selection; y 168 is
            // the category row and 141 the item row.
            if (menuState != 3) {
                if (menuState == 1 && menuCol > 1) {
                    sprites[9].drawFrame(g, 4, -29 + slideOffset, 168, 0);
                } else {
                    if (menuState == 2 && column > 1) {
                        sprites[9].drawFrame(g, 4, -29 + slideOffset, 141, 0);
                    }
                }
                if (menuState == 1 && menuCol > 0) {
                    sprites[9].drawFrame(g, 4, 1 * 22 + slideOffset, 168, 0);
                } else {
                    if (menuState == 2 && column > 0) {
                        sprites[9].drawFrame(g, 4, 22 + slideOffset, 141, 0);
                    }
                }
                if (menuState == 1 && menuCol < categories.length - 1) {
                    sprites[9].drawFrame(g, 4, 2 * 62 + slideOffset, 168, 0);
                } else {
                    if (menuState == 2 && column < itemTable[menuCol].length - 1) {
                        sprites[9].drawFrame(g, 4, 124 + slideOffset, 141, 0);
                    }
                }
                if (menuState == 1 && menuCol < categories.length - 2) {
                    sprites[9].drawFrame(g, 4, 174 + 1 + slideOffset, 168, 0);
                } else {
                    if (menuState == 2 && column < itemTable[menuCol].length - 2) {
                        sprites[9].drawFrame(g, 4, 174 + 1 + slideOffset, 141, 0);
                    }
                }
                if (menuState == 1 && menuCol < categories.length - 3) {
                    sprites[9].drawFrame(g, 4, 225 + 1 + slideOffset, 168, 0);
                } else {
                    if (menuState == 2 && column < itemTable[menuCol].length - 3) {
                        sprites[9].drawFrame(g, 4, 225 + 1 + slideOffset, 141, 0);
                    }
                }
                if (menuState == 1 && menuCol < categories.length - 1 - 3) {
                    sprites[9].drawFrame(g, 4, 277 + slideOffset, 168, 0);
                } else {
                    if (menuState == 2 && column < itemTable[menuCol].length - 1 - 3) {
                        sprites[9].drawFrame(g, 4, 277 + slideOffset, 141, 0);
                    }
                }
                // At rest the centre slot at x 73 gets frame 1 plus arrow frames 12 and 11, which
                // bob in opposite directions with arrowOffset and appear only when a previous or
                // next entry exists; while sliding it gets the plain backing frame 4.
                if (menuState == 1) {
                    if (slideOffset == 0) {
                        sprites[9].drawFrame(g, 0 + 1, 73 + slideOffset, 168, 0);
                        if (menuCol > 0) {
                            sprites[9].drawFrame(g, 10 + 2, 49 - arrowOffset + 1 + 1, 168, 0);
                        }
                        if (menuCol < categories.length - 1) {
                            sprites[9].drawFrame(g, 10 + 1, 98 + arrowOffset - 2 - 2, 168, 0);
                        }
                    } else {
                        sprites[9].drawFrame(g, 4, 73 + slideOffset, 168, 0);
                    }
                } else {
                    if (menuState == 2) {
                        if (slideOffset == 0) {
                            sprites[9].drawFrame(g, 0 + 1, 73 + slideOffset, 141, 0);
                            if (column > 0) {
                                sprites[9].drawFrame(g, 10 + 2, 49 - arrowOffset + 1 + 1, 141, 0);
                            }
                            if (column < itemTable[menuCol].length - 1) {
                                sprites[9].drawFrame(g, 10 + 1, 98 + arrowOffset - 2 - 2, 141, 0);
                            }
                        } else {
                            sprites[9].drawFrame(g, 4, 73 + slideOffset, 141, 0);
                        }
                    }
                }
            }
            // Text is laid out to a width before drawing; any exception while decoding or drawing
            // is swallowed, leaving that text undrawn.
            if (menuState == 0) {
                if (panelOffset == 0) {
                    sprites[2].setFont(2);
                    sprites[2].layoutText(getChunkBytes(105 + 178), 146);
                    Object obj = null;
                    try {
                        sprites[2].drawText(g, new String(getChunkBytes(105 + 178), "UTF-8").getBytes("UTF-8"), Sprite.textStyle, 7, 101 - 19, 0, -1, 6);
                    } catch (Exception exception) {
                    }
                }
            } else {
                if (menuState == 2) {
                    try {
                        sprites[3].setColor(83 - 73);
                        // Item title comes from chunk 480 plus the item id.
                        sprites[3].drawText(getChunkBytes(34 + 446 + itemTable[menuCol][column]), 5, 25, 6);
                        sprites[3].drawText(new String(getChunkBytes(630), "UTF-8"), 5, 94 + 3 - 3, 6);
                        sprites[3].setColor(defaultColor);
                    } catch (Exception exception) {
                    }
                    sprites[2].setFont(2);
                    // Body text sits at textIndexes[item]; the offered level's text follows at
                    // textIndexes[item] + ownedCount + 1, e.g. level 1 reads base + 2.
                    sprites[2].layoutText(getChunkBytes(textIndexes[itemTable[menuCol][column]]), 171);
                    Object obj = null;
                    try {
                        sprites[2].drawText(g, new String(getChunkBytes(textIndexes[itemTable[menuCol][column]]), "UTF-8").getBytes("UTF-8"), Sprite.textStyle, 5, 39, 0, -1, 20);
                    } catch (Exception exception) {
                    }
                    if (ownedCount >= 0) {
                        sprites[2].layoutText(getChunkBytes(textIndexes[itemTable[menuCol][column]] + ownedCount + 1), 146 + panelOffset);
                        try {
                            sprites[2].drawText(g, new String(getChunkBytes(textIndexes[itemTable[menuCol][column]] + ownedCount + 1), "UTF-8").getBytes("UTF-8"), Sprite.textStyle, 5, 71, 0, -1, 20);
                        } catch (Exception exception) {
                        }
                        // Price not covered by clock: drawn in another colour and purchase
                        // disabled.
                        if (costPer1000 > clock) {
                            sprites[2].setColor(86 - 78);
                            affordableBonus = 0;
                        } else {
                            sprites[2].setColor(0 + 1);
                        }
                        sprites[2].drawText(new StringBuffer().append(" ").append(decorateName(formatNumber((long) (cardData[itemTable[menuCol][column]][3 + ownedCount] * 1000)))).toString(), 61, 99 + 5 + 2 + 2, 94 - 88);
                        sprites[2].setColor(defaultColor);
                        // Second cost is five eighths of the table value, rounded down and capped
                        // at 35: 40 gives 25, while 64 gives 40 and is capped to 35.
                        int coinCost = cardData[itemTable[menuCol][column]][6 + ownedCount] * 5 / 8;
                        if (coinCost > 35) {
                            coinCost = 35;
                        }
                        // Too little dust: the alternate frame and colour are used and purchase is
                        // disabled.
                        if (dustCount < coinCost) {
                            sprites[21 + 1].drawFrame(g, 0 + 1, 18, 109, 0);
                            sprites[2].setColor(97 - 89);
                            affordableBonus = 0;
                        } else {
                            sprites[21 + 1].drawFrame(g, 0, 18, 109, 0);
                            sprites[2].setColor(0 + 1);
                        }
                        sprites[2].drawText(new StringBuffer().append("X ").append(coinCost).toString(), 2 + 23, 99 + 10 - 1, 6);
                        sprites[2].setColor(defaultColor);
                    } else {
                        // Nothing on offer: type 0 items show chunk 293, others chunk 285.
                        affordableBonus = 0;
                        if (cardData[itemTable[menuCol][column]][2] == 0) {
                            try {
                                sprites[2].layoutText(getChunkBytes(284 + 9), 148 + panelOffset - 2);
                                Object obj2 = null;
                                sprites[2].drawText(g, new String(getChunkBytes(293), "UTF-8").getBytes("UTF-8"), Sprite.textStyle, 7, 105, 0, -1, 3 * 4 + 8);
                            } catch (Exception exception) {
                            }
                        } else {
                            sprites[2].drawText(getChunkBytes(285), 7, 105, 20);
                        }
                    }
                    // Draws up to eight item icons at x -29 + 51 * i. Slot i holds the entry i - 2
                    // positions from the selection and is skipped when out of range, so the modulo
                    // index never actually wraps. Example: column 0 with 5 items gives slot 2 the
                    // index (2 + 0 + 5 - 2) % 5 = 0. Item icon frames are 4 plus the item id.
                    for (int i = 0; i < 8; i++) {
                        if (i - 1 - 1 + column >= 0 && i - 1 - 1 + column < itemTable[menuCol].length) {
                            int y = 141;
                            // The selected icon of an upgradeable item (type above 0) is raised 5
                            // pixels while the strip is at rest.
                            if (i == 2 && slideOffset == 0 && cardData[itemTable[menuCol][column]][2] > 1 - 1) {
                                y = 136;
                            }
                            sprites[41 + 3].drawFrame(g, 4 + itemTable[menuCol][(i + column + itemTable[menuCol].length - 2) % itemTable[menuCol].length], -29 + 51 * i + slideOffset, y, 0);
                        }
                    }
                    // Level pips at x 61, 73 and 85, numbered k = 0..2. An owned level uses frame
                    // 0; the offered level uses frame k + 1 when affordable and k + 4 when not;
                    // later levels also use k + 4. Example: type 3 with count 1 and
                    // affordableBonus 0 draws frames 0, 5 and 6.
                    if (slideOffset == 0) {
                        switch (cardData[itemTable[menuCol][column]][2]) {
                            case 3: {
                                if (itemCounts[itemTable[menuCol][column]] == 3) {
                                    sprites[40 + 3].drawFrame(g, 0, 73 - 12, 141, 0);
                                    sprites[40 + 3].drawFrame(g, 0, 73, 141, 0);
                                    sprites[40 + 3].drawFrame(g, 0, 73 + 12, 141, 0);
                                    break;
                                } else {
                                    if (itemCounts[itemTable[menuCol][column]] == 2) {
                                        sprites[40 + 3].drawFrame(g, 0, 73 - 12, 141, 0);
                                        sprites[40 + 3].drawFrame(g, 0, 73, 141, 0);
                                        if (affordableBonus != 0) {
                                            sprites[40 + 3].drawFrame(g, 3, 73 + 12, 141, 0);
                                            break;
                                        } else {
                                            sprites[40 + 3].drawFrame(g, 6, 73 + 12, 141, 0);
                                            break;
                                        }
                                    } else {
                                        if (itemCounts[itemTable[menuCol][column]] == 1) {
                                            sprites[40 + 3].drawFrame(g, 0, 73 - 12, 141, 0);
                                            sprites[40 + 3].drawFrame(g, 6, 73 + 12, 141, 0);
                                            if (affordableBonus != 0) {
                                                sprites[40 + 3].drawFrame(g, 2, 73, 141, 0);
                                                break;
                                            } else {
                                                sprites[40 + 3].drawFrame(g, 5, 73, 141, 0);
                                                break;
                                            }
                                        } else {
                                            if (itemCounts[itemTable[menuCol][column]] == 0) {
                                                sprites[40 + 3].drawFrame(g, 5, 73, 141, 0);
                                                sprites[40 + 3].drawFrame(g, 6, 73 + 12, 141, 0);
                                                if (affordableBonus != 0) {
                                                    sprites[40 + 3].drawFrame(g, 1, 73 - 12, 141, 0);
                                                    break;
                                                } else {
                                                    sprites[40 + 3].drawFrame(g, 4, 73 - 12, 141, 0);
                                                    break;
                                                }
                                            } else {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // Single-level items get one pip at x 73, frame 0 once owned.
                            case 1: {
                                if (itemCounts[itemTable[menuCol][column]] == 1) {
                                    sprites[40 + 3].drawFrame(g, 0, 73, 141, 0);
                                    break;
                                } else {
                                    if (affordableBonus != 0) {
                                        sprites[40 + 3].drawFrame(g, 1, 73, 141, 0);
                                        break;
                                    } else {
                                        sprites[40 + 3].drawFrame(g, 4, 73, 141, 0);
                                        break;
                                    }
                                }
                            }
                            case 0: 
                            default:  {
                                break;
                            }
                        }
                    }
                    // In item mode the current category's icon (frame menuCol) is drawn over a
                    // cleared box at the bottom, where the category strip sits in mode 1.
                    g.setColor(-579285981);
                    g.fillRect(56, 157, 34, 22);
                    sprites[41 + 3].drawFrame(g, menuCol, 73, 168, 0);
                } else {
                    // Category mode: heading from chunk 413, description from 418 + menuCol, title
                    // from 414 + menuCol, then the category strip, whose icon frames are the
                    // category indices themselves.
                    if (menuState == 1) {
                        try {
                            sprites[2].setFont(2);
                            sprites[2].layoutText(getChunkBytes(413), 171);
                            Object obj = null;
                            sprites[2].drawText(g, new String(getChunkBytes(413), "UTF-8").getBytes("UTF-8"), Sprite.textStyle, 7, 12 + 7, 0, -1, 20);
                            sprites[2].layoutText(getChunkBytes(418 + menuCol), 40 + 44 + 40);
                            sprites[2].drawText(g, new String(getChunkBytes(418 + menuCol), "UTF-8").getBytes("UTF-8"), Sprite.textStyle, 7, 15 + 61, 0, -1, 20);
                        } catch (Exception exception) {
                        }
                        sprites[3].setColor(83 - 73);
                        sprites[3].drawText(getChunkBytes(414 + menuCol), 88, 63, 3);
                        sprites[3].setColor(defaultColor);
                        for (int i = 0; i < 8; i++) {
                            if (i - 1 - 1 + menuCol >= 0 && i - 1 - 1 + menuCol < categories.length) {
                                sprites[41 + 3].drawFrame(g, (i + menuCol + categories.length - 2) % categories.length, -29 + 51 * i + slideOffset, 168, 0);
                            }
                        }
                    }
                }
            }
            if (menuState == 3) {
                sprites[2].drawText(getChunkBytes(0), 52, 76 - 2 + 2, 17);
                // choiceIndex * 5 * SCREEN_HEIGHT / 64 is 0 for the first option and 15 for the
                // second. So frame 6 moves from y 102 to 117 while frame 24 moves from 117 to 102,
                // and the arrow sits at 107 or 110, bobbing with arrowOffset.
                sprites[9].drawFrame(g, 6, 12 + 43, 102 + choiceIndex * 5 * SCREEN_HEIGHT / 64, 0);
                sprites[9].drawFrame(g, 55 - 31, 80 - 25, 117 - choiceIndex * 5 * SCREEN_HEIGHT / 64, 0);
                if (choiceIndex == 0) {
                    sprites[9].drawFrame(g, 10, 80, 107 + choiceIndex * 5 * SCREEN_HEIGHT / 64 + arrowOffset, 0);
                } else {
                    sprites[9].drawFrame(g, 9, 80, 95 + choiceIndex * 5 * SCREEN_HEIGHT / 64 - arrowOffset, 0);
                }
                // The chosen option is drawn with sprites[3] and the other with sprites[2],
                // swapping styles between the lines at y 102 and 117.
                if (choiceIndex == 0) {
                    sprites[3].drawText(getChunkBytes(1), 55, 102, 3);
                    sprites[2].drawText(getChunkBytes(1 << 1), 55, 117, 3);
                } else {
                    sprites[3].drawText(getChunkBytes(1 << 1), 55, 117, 3);
                    sprites[2].drawText(getChunkBytes(1), 55, 102, 3);
                }
            }
            // Footer label passed to drawHud: an affordable offer gives 498 for types 1 and 3 and
            // 499 for type 0; otherwise 3. Modes 1 and 3 share 49 and mode 0 uses 50.
            if (menuState == 2) {
                if (ownedCount >= 0 && affordableBonus != 0) {
                    switch (cardData[itemTable[menuCol][column]][2]) {
                        case 3:
                        case 1: {
                            drawHud(g, 48, 498);
                            break;
                        }
                        case 0: {
                            drawHud(g, 48, 499);
                            break;
                        }
                        default:  {
                            break;
                        }
                    }
                } else {
                    drawHud(g, 48, 3);
                }
            } else {
                if (menuState == 1) {
                    drawHud(g, 48, 49);
                } else {
                    if (menuState == 3) {
                        drawHud(g, 48, 49);
                    } else {
                        if (menuState == 0) {
                            drawHud(g, 48, 50);
                        }
                    }
                }
            }
            int lastIndex = 0;
            sprites[3].drawText(getChunkBytes(98), 88, SCREEN_HEIGHT / 1, 33);
        }
        // Runs whether or not anything was drawn, replacing all flags with 1.
        dirtyFlags = 0 + 1;
    }
    // #endregion

    // #region rewards

    private static void resetGame2() {
        // Prepares the reward screen: page 0, with the first unbought affordable slot selected or
        // -1. It then loads twenty sprites between loadResource and clearResource; the first
        // argument 23 + i matches the sprites[23 + adIndex] lookups in drawPageScreen.
        endIndex = 3;
        footerX = 48;
        pageIndex = 0;
        // Must be -1 before the call because nextAvailableSlot searches from selectedSlot + 1.
        selectedSlot = -1;
        selectedSlot = nextAvailableSlot();
        loadResource("/sm", true);
        for (int i = 0; i < 20; i++) {
            loadSprite(77 - 54 + i, 0 + 7 + 3 + 0 + i);
        }
        clearResource();
    }

    /**
     * Handles one frame of keyState for the reward screen. The checks are independent ifs, so
     * several can fire in one call, in this order: leave, next page, buy or page action, previous
     * page, next slot, previous slot. Buying charges 100000 + 25000 * index to clock, adds the
     * same amount to highScores[15] and saves.
     */
    private static void handleInput2() {
        // Counts the unbought rewards on the current page that clock can cover.
        affordableCount = 0;
        for (int i = 0; i < 4; i++) {
            int adIndex = i + pageIndex * 4;
            // reward n costs 100000 + 25000 * n
            if (!completedFlags[adIndex] && clock >= 100000 + 25000 * adIndex) {
                affordableCount++;
            }
        }
        // Counted before any purchase in this call; the page action needs all four already bought.
        int completed = 0;
        for (int i = 0; i < 4; i++) {
            if (completedFlags[i + 4 * pageIndex]) {
                completed++;
            }
        }
        if ((keyState & 0x100000) != 0) {
            needsRefresh = true;
            buyPending = false;
            // popState does not end this method; the later checks still run on the same keyState.
            popState();
        }
        if ((keyState & 0x1008) != 0) {
            // Wraps forward, so page 4 goes to 0; resetting selectedSlot first makes the search
            // start at slot 0 of the new page.
            pageIndex = (pageIndex + 1) % 5;
            selectedSlot = -1;
            selectedSlot = nextAvailableSlot();
        }
        if ((keyState & 0x810) != 0 || (keyState & 0x80000) != 0) {
            // Example: page 2, slot 1 is index 9 and costs 100000 + 25000 * 9 = 325000.
            if (selectedSlot >= 0) {
                completedFlags[selectedSlot + pageIndex * 4] = true;
                clock -= (long) (100000 + 25000 * (selectedSlot + pageIndex * 4));
                highScores[15] += (long) (100000 + 25000 * (selectedSlot + pageIndex * 4));
                saveGame();
                // Searches past the slot just bought, whose flag is now set so it is never picked
                // again.
                selectedSlot = nextAvailableSlot();
                if (selectedSlot == -1) {
                    // search again from the first slot
                    selectedSlot = nextAvailableSlot();
                }
            } else {
                // Reached only with no selection; runs the page's action once all four rewards are
                // bought.
                if (completed == 4) {
                    executeAction(optionIndices[pageIndex]);
                }
            }
        }
        if ((keyState & 0x404) != 0) {
            // Wraps backward: (0 + 5 - 1) % 5 = 4.
            pageIndex = (pageIndex + 5 - 1) % 5;
            selectedSlot = -1;
            selectedSlot = nextAvailableSlot();
        }
        // Moves the selection only if another unbought affordable slot exists; otherwise it stays
        // put.
        if ((keyState & 0x4002) != 0) {
            int nextSlot = nextAvailableSlot();
            if (nextSlot >= 0) {
                selectedSlot = nextSlot;
            }
        }
        if ((keyState & 0x101) != 0) {
            int prevSlot = prevAvailableSlot();
            if (prevSlot >= 0) {
                selectedSlot = prevSlot;
            }
        }
    }

    /**
     * Returns the first slot after selectedSlot on the current page that is unbought and covered
     * by clock, or -1; with selectedSlot -1 it scans slots 0..3. Example: clock 260000 on page 1
     * allows indices 4..6 (costs 200000, 225000, 250000) but not 7 at 275000.
     */
    private static int nextAvailableSlot() {
        int selectedSlot2 = selectedSlot;
        for (int i = selectedSlot2 + 1; i < 4; i++) {
            int adIndex = i + pageIndex * 4;
            if (!completedFlags[adIndex] && clock >= 100000 + 25000 * adIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Mirror of nextAvailableSlot scanning toward slot 0; a selectedSlot of -1 is treated as 4, so
     * the scan starts at slot 3.
     */
    private static int prevAvailableSlot() {
        int selectedSlot2 = selectedSlot;
        if (selectedSlot2 < 0) {
            selectedSlot2 = 4;
        }
        for (int i = selectedSlot2 - 1; i >= 0; i--) {
            int adIndex = i + pageIndex * 4;
            if (!completedFlags[adIndex] && clock >= 100000 + 25000 * adIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws the reward page: title, balance, four rows with icon, description and cost or bought
     * text, the page's bottom text and status, a page counter, and a footer via drawHud. Like
     * drawSelection it stops after the reels until elapsed reaches 733. It also sets endIndex,
     * which drawHud receives.
     */
    private static void drawPageScreen(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(830189 + 28000);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawReels(g, 0, 0, 165, 91, false, false);
        if (elapsed < 733L) {
            return;
        }
        g.setColor(-16752489);
        g.fillRect(14, 11, 148, 13);
        // Title chunk is 90 + pageIndex for pages 0..3, but 97 for page 4 rather than 94.
        sprites[3].drawText(getChunkBytes(pageIndex == 4 ? 97 : 90 + pageIndex), 88, 17, 3);
        sprites[9].drawFrame(g, 12, 14 - arrowOffset, 17, 0);
        sprites[9].drawFrame(g, 11, 162 + arrowOffset, 17, 0);
        sprites[9].drawFrame(g, 19, 118, -5, 0);
        sprites[2].drawText(decorateName(formatNumber(clock)), 163, 4, 10);
        for (int i = 0; i < 4; i++) {
            // Page 4 descriptions are shifted by 12 chunks: pages 0..3 read chunks 295..310, page
            // 4 reads 323..326 instead of 311..314.
            int textOffset = (pageIndex == 4 ? 3 : 0) * 4;
            int adIndex = pageIndex * 4 + i;
            // Bought rows use a different backing colour and start one pixel lower (40 + 32i - 14
            // instead of - 15).
            if (completedFlags[adIndex]) {
                g.setColor(-16752489);
                g.fillRect(4, 40 + i * 32 - 14, 36, 30);
                sprites[23 + adIndex].drawFrame(g, 0, 22, 40 + i * 32 - 13, 0);
            } else {
                g.setColor(-14611390);
                g.fillRect(4, 40 + i * 32 - 15, 36, 30);
                sprites[23 + adIndex].drawFrame(g, 0, 22, 40 + i * 32 - 13, 0);
            }
            // The selected row is highlighted; its arrows appear only if another unbought
            // affordable slot lies before or after it.
            if (i == selectedSlot) {
                g.setColor(-16752489);
                g.fillRect(42, 33 + i * 32, 131, 19);
                if (prevAvailableSlot() != -1) {
                    sprites[9].drawFrame(g, 9, 151, 33 + i * 32 - arrowOffset, 0);
                }
                if (nextAvailableSlot() != -1) {
                    sprites[9].drawFrame(g, 10, 151, 33 + i * 32 + 19 - 1 + arrowOffset, 0);
                }
            }
            // Footer label depends on whether a slot is selected; recomputed each row with the
            // same result, and replaced by 25 below when the page is complete.
            if (selectedSlot >= 0) {
                endIndex = 499;
            } else {
                endIndex = 3;
            }
            sprites[2].setFont(2);
            // Description is laid out to 121 pixels and drawn with that layout.
            short[] layout = sprites[2].layoutText(getChunkBytes(295 + adIndex + textOffset), 121);
            sprites[2].drawText(getChunkBytes(295 + adIndex + textOffset), layout, 45, 33 + i * 32 + 2, 0, -1, 20);
            if (completedFlags[adIndex]) {
                sprites[2].drawText(getChunkBytes(634), 44, 33 + i * 32 + 19 - 3, 36);
            } else {
                if (i == selectedSlot) {
                    try {
                        sprites[3].drawText(new String(getChunkBytes(635), "UTF-8"), 173, 33 + i * 32 + 19, 40);
                    } catch (Exception exception) {
                    }
                    sprites[2].drawText(decorateName(formatNumber((long) (100000 + 25000 * adIndex))), 44, 33 + i * 32 + 19 - 3, 36);
                } else {
                    sprites[2].drawText(decorateName(formatNumber((long) (100000 + 25000 * adIndex))), 44, 33 + i * 32 + 19 - 3, 36);
                }
            }
        }
        sprites[3].drawText(getChunkBytes(optionIndices[pageIndex]), 88, 156, 3);
        int completed = 0;
        for (int i = 0; i < 4; i++) {
            if (completedFlags[i + 4 * pageIndex]) {
                completed++;
            }
        }
        // With all four rows bought chunk 632 is shown and the footer label becomes 25; otherwise
        // chunk 628 is shown in another colour and sprites[3]'s colour is restored.
        if (completed == 4) {
            try {
                sprites[2].drawText(new String(getChunkBytes(632), "UTF-8"), 88, 168, 3);
            } catch (Exception exception) {
            }
            endIndex = 25;
        } else {
            int savedColor = sprites[3].defaultColor;
            try {
                sprites[3].setColor(11);
                sprites[3].drawText(new String(getChunkBytes(628), "UTF-8"), 88, 168, 3);
                sprites[3].setColor(savedColor);
            } catch (Exception exception) {
            }
        }
        // Page counter is 1-based: pageIndex 2 shows "3 / 5".
        sprites[2].drawText(new StringBuffer().append(pageIndex + 1).append(" / ").append(5).toString(), 146, 184, 3);
        drawHud(g, footerX, endIndex);
    }
    // #endregion

    public static Image scaleImage(Image image, int w, int h) {
        // Copies the image's ARGB pixels into an array of width times height ints, resamples it to
        // w by h and builds a new image with alpha kept; the source image is not changed.
        int sw = image.getWidth();
        int sh = image.getHeight();
        int[] pixels = new int[sw * sh];
        image.getRGB(pixels, 0, sw, 0, 0, sw, sh);
        int[] scaled = scalePixels(pixels, sw, sh, w, h);
        return Image.createRGBImage(scaled, w, h, true);
    }

    // Nearest-neighbour scaling of an ARGB pixel buffer
    public static int[] scalePixels(int[] src, int sw, int sh, int w, int h) {
        // Each destination pixel takes the source pixel at x * sw / w, y * sh / h, rounded down,
        // so indices stay below sw and sh. Example: shrinking width 100 to 50 maps x 3 to source
        // 6; enlarging 2 to 5 maps x 4 to source 1. Both arrays are row-major with a stride equal
        // to their width.
        int[] dst = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sx = x * sw / w;
                int sy = y * sh / h;
                dst[x + y * w] = src[sx + sy * sw];
            }
        }
        return dst;
    }

    /**
     * On the keys in mask 0x810 it calls setActiveRoute with intBuffer and 1, switches to game
     * state 3 and drops the backgroundImage reference, so the image can be garbage collected once
     * nothing else refers to it.
     */
    private static void cleanupScreen() {
        if ((keyState & 0x810) != 0) {
            setActiveRoute(intBuffer, 1);
            setGameState(3);
            backgroundImage = null;
        }
    }
}
