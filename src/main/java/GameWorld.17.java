/*
 * Paints the list menus, statistics pages, help pages and plain text pages of a 176x204 canvas,
 * all from shared static fields, and moves between pages on key input. drawMenu reads curTargets,
 * cursor, firstVisibleLine, columnCount and dirtyFlags to choose which background layers to
 * repaint, then lays out an optional title and the visible rows of the option list. initPage sets
 * pageKind and pageCount, and handlePageKeys keeps pageIndex within 0..pageCount-1. drawStats,
 * drawHelpText and drawTextPage draw the page at pageIndex with an "n/total" footer and arrows.
 * Text comes from getChunkBytes and getTextBytes as UTF-8 byte arrays and is measured and drawn
 * through the sprites array.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld extends Canvas implements Runnable {

	/**
	 * Appended to the first help line when drawHelpText runs with textBase 109.
	 */
	public static String version = "x.x.x";

	public static boolean paused = false;

	/**
	 * resetUnlocks writes the first 50 entries, so the array must hold at least 50.
	 */
	public static boolean[] unlockedFlags;

	public static int firstValue;

	public static int secondValue;

	public static int thirdValue;

	public static Indicator[] sprites;

	public static byte stateByte;

	public static int keyState;

	public static Graphics bufferGraphics;

	public static Image bufferImage;

	public static int fourthValue;

	/**
	 * Bits 1024, 2048, 4096 and 8192 each enable one background layer in drawMenu; once elapsed
	 * passes 733 the field is set back to 1, so those layers stop being repainted.
	 */
	public static int dirtyFlags;

	public static Image auxImage;

	public static int fifthValue;

	public static int sixthValue;

	public static int seventhValue;

	public static int eighthValue;

	public static int ninthValue;

	public static int tenthValue;

	public static long[] highScores;

	/**
	 * drawMenu compares this against fixed thresholds (733, 2000, 3000, 4000, 5000) to time the
	 * paused messages and to hold back the list.
	 */
	public static long elapsed;

	public static short stateShort;

	public static int eleventhValue;

	public static int twelfthValue;

	public static int thirteenthValue;

	public static Block[] blocks;

	public static int blockCount;

	public static int blinkTimer;

	public static int bgColor;

	public static boolean introShown;

	public static int[] intBuffer;

	public static int[] menuSecond;

	public static int arrowOffset;

	public static int leftHint;

	public static int[] emptyRow;

	public static int animFrames;

	public static int animIndex;

	/**
	 * Compared by identity with intBuffer, menuSecond and emptyRow to choose the layout; entry 0
	 * is the title text id and entries 1..length-3 are the rows.
	 */
	public static int[] curTargets;

	public static int cursor;

	public static int firstVisibleLine;

	public static int columnCount;

	public static int lineCount;

	public static int actionDelay;

	public static boolean buyPending;

	public static boolean fadeDone;

	public static boolean exiting;

	public static int footerX;

	public static int endIndex;

	public static boolean gameOver;

	/**
	 * Set once a full list has been drawn; after that drawMenu returns at once.
	 */
	private static boolean finished2;

	public static int pageIndex;

	public static int pageCount;

	public static int pageKind;

	public static int lineTotal;

	public static int textBase;

	private static void drawMenu(Graphics graphics, boolean either) {
		// Nothing below runs again until finished2 is cleared.
		if (finished2) return;

		updateCursorCodes();

		// With blinkTimer 0 and introShown, only the bottom strip from y 189 to 204 is repainted,
		// and the menu itself is skipped.
		if (blinkTimer == 0 && introShown) {
			graphics.setColor(bgColor);
			graphics.fillRect(0, 189, 176, 15);
			sprites[6].drawFrame(graphics, 14, 88, 189, 0);
			sprites[2].drawText(getChunkBytes(105), 88, 196, 3);
			return;
		}

		graphics.setClip(0, 0, 176, 204);

		Indicator.draw(graphics);

		int listX = getHudCenter();

		int listY = screenCode();

		sprites[2].setLineSpacing(6);
		// Row pitch is line spacing plus glyph height plus 3; with a glyph height of 10 this gives
		// 6 + 10 + 3 = 19.
		int deltaY = sprites[2].lineSpacing + sprites[2].glyphHeight() + 3;

		int curListHeight = lineCount * deltaY - sprites[2].lineSpacing;

		// A list longer than the window is sized to columnCount rows; for example lineCount 8,
		// columnCount 5 and pitch 19 give 5 * 19 - 6 = 89.
		if (lineCount > columnCount) curListHeight = columnCount * deltaY - sprites[2].lineSpacing;

		// A title id whose low 16 bits equal 3 means no title; any other id adds 10 pixels of gap
		// for the title.
		if ((curTargets[0] & 65535) != 3) {
			curListHeight += 10;
		}

		int curTopLine = listY - curListHeight / 2;
		short[] curTitlePos = null;
		int curTitleHeight = 0;
		if ((curTargets[0] & 65535) != 3) {
			curTitlePos = sprites[2].wrapLines(getTextBytes(curTargets[0]), 80);
			curTitleHeight = curTitlePos[0] * (sprites[2].lineSpacing + sprites[2].glyphHeight());
		}
		// The full-screen clear needs one of the bits 1024, 2048 or 4096 and also the either
		// argument.
		if ((dirtyFlags & 7168) != 0 && either) {
			graphics.setColor(1247306);
			graphics.fillRect(0, 0, 176, 204);
		}

		if ((dirtyFlags & 1024) != 0 && curTargets == intBuffer) {
			int oldColor = sprites[7].colorIndex;
			sprites[7].setColor(10);
			sprites[7].drawFrame(graphics, 30, 0, 35, 0);
			sprites[7].drawFrame(graphics, 31, 176, 35, 0);
			if (!paused) {
				sprites[7].drawFrame(graphics, 32, 88, 204, 0);
			}
			sprites[7].setColor(oldColor);
		}
		if ((dirtyFlags & 2048) != 0) {
			if (curTargets == intBuffer) {
				// While paused, only the reels, blocks, timed messages and HUD are drawn, and the
				// method returns before the list; gameOver stops it even earlier.
				if (paused) {
					if (gameOver) return;
					drawReels(graphics, 2, 0, curListHeight + 21 + curTitleHeight, listY, false, false);

					if (blocks != null) {
						for (int i = 0; i < blockCount; i++) {
							blocks[i].paint(graphics);
						}
					}
					if (elapsed > 733L) {
						// Inside 2000..3000 ms the text shows only in the second half of each 500
						// ms period, so it blinks.
						if (elapsed > 2000L && elapsed < 3000L && elapsed % 500L >= 250L) {
							sprites[3].drawText(getChunkBytes(292), 88, 112, 3);
						}
						if (elapsed > 3000L && elapsed < 5000L) {
							short[] targ1406 = sprites[2].wrapLines(getTextBytes(667), 176);
							sprites[2].drawWrapped(graphics, getTextBytes(667), targ1406, 88, 105, 0, -1, 17);
						}
						if (elapsed > 4000L && elapsed < 5000L) {
							sprites[3].drawText(getChunkBytes(629), 88, 137, 3);
						}
						if (elapsed > 5000L && IntroScreen.introDone) {
							short[] targ1407 = sprites[2].wrapLines(getTextBytes(668), 176);
							sprites[2].drawWrapped(graphics, getTextBytes(668), targ1407, 88, 112, 0, -1, 17);
						}
					}
					if (elapsed > 733L) drawHud(graphics, 3, 26);
					return;
				}
				drawReels(graphics, 2, 0, curListHeight + 40 + curTitleHeight, listY, false, false);
			} else if (curTargets == menuSecond) {
				drawReels(graphics, 1, 0, 153, 96, false, false);
			} else {
				drawReels(graphics, 1, 0, curListHeight + 30 + curTitleHeight, listY, false, false);
			}
			drawHud(graphics, footerX, endIndex);
		}

		if ((dirtyFlags & 4096) != 0 && curTargets == intBuffer) {
			sprites[20].drawFrame(graphics, 0, 88, 18, 0);
		}

		if ((dirtyFlags & 8192) != 0) {
			// Dialog height uses the same three cases as the reel layer, so the fill covers the
			// same area.
			int dlgH;
			if (curTargets == intBuffer) {
				dlgH = curListHeight + 40 + curTitleHeight;
			}
			else if (curTargets == menuSecond) {
				dlgH = 153;
			}
			else {
				dlgH = curListHeight + 30 + curTitleHeight;
			}
			graphics.setColor(bgColor);
			// The top edge centers the box on y 96 or listY, and the height is rounded down to
			// even; for example 153 becomes 152 and the top is 96 - 76 + 1 = 21.
			int dlgTop = (curTargets == menuSecond ? 96 : listY) - (dlgH >> 1) + 1;
			dlgH = (dlgH >> 1) << 1;
			graphics.setClip(0, dlgTop, 176, dlgH);
			graphics.fillRect(0, dlgTop, 176, dlgH);
		}
		if (elapsed > 733L) dirtyFlags = 1;

		// Rows are drawn only after the intro delay and while no action delay is running.
		if (actionDelay <= 0 && elapsed >= 733L) {
			int curY = curTopLine;
			if ((curTargets[0] & 65535) != 3) {
				sprites[3].setLineSpacing(2);
				final byte[] txt = getTextBytes(curTargets[0]);

				Indicator.draw(graphics);
				curTitlePos = sprites[3].wrapLines(txt, 80);
				final int titHeight = curTitlePos[0] * (sprites[3].lineSpacing + sprites[3].glyphHeight());
				// The title is centered 5 pixels above curTopLine; the rows then start 10 pixels
				// below the title's bottom.
				int titleY = curY - (titHeight / 2 + 5);
				sprites[3].drawWrappedText(txt, curTitlePos, listX, titleY, 0, -1, 3);
				curY = titleY + titHeight;
				curY += 10;
			}
			curY += sprites[2].glyphHeight() / 2;

			int from = 1;
			// Rows 1..length-3 are shown by default; a scrolling list shows the window
			// firstVisibleLine..firstVisibleLine+columnCount-1 instead.
			int to = curTargets.length - 3;
			int optionNum = 0;
			if (lineCount > columnCount) {
				from = firstVisibleLine;
				to = from + columnCount - 1;
			}

			maxTextWidth(2, curTargets);

			for (int i = from; i <= to; i++) {
				int curOption = curTargets[i];
				// entries flagged 0x20000 are hidden and take no row
				if ((curOption & 131072) != 0) {
					if (lineCount > columnCount) {
						// Widening the window past each hidden entry keeps columnCount rows
						// visible, and since optionNum only counts drawn rows, hidden entries
						// leave no gap.
						to++;
					}
				} else if ((curOption & 131072) == 0) {
					int savedColor2 = sprites[9].colorIndex;
					if (i == cursor) {
						// Bit 0x10000 on the selected entry switches the highlight color, which is
						// restored right after the highlight frame.
						if ((curTargets[cursor] & 65536) != 0) {
							sprites[9].setColor(9);
						}
						sprites[9].drawFrame(graphics, 0, listX, curY + optionNum * deltaY, 0);
						sprites[9].setColor(savedColor2);
						int o = arrowOffset;
						// arrowOffset is forced to -1 while the arrows are drawn and restored
						// afterwards, so the stored animation offset does not move them.
						arrowOffset = -1;
						// The up arrow switches from frame 9 to frame 13 when leftHint is
						// non-negative and animIndex is -1; the down arrow does the same with
						// frames 10 and 14 when animIndex is 1.
						if (leftHint < 0 || animIndex != -1) {
							sprites[9].drawFrame(graphics, 9, 154, curY + optionNum * deltaY - (deltaY >> 1) - arrowOffset, 0);
						}
						else {
							sprites[9].drawFrame(graphics, 13, 154, curY + optionNum * deltaY - (deltaY >> 1), 0);
						}
						if (leftHint < 0 || animIndex != 1) {
							sprites[9].drawFrame(graphics, 10, 154, curY + optionNum * deltaY + (deltaY >> 1) + arrowOffset - 2, 0);
						}
						else {
							sprites[9].drawFrame(graphics, 14, 154, curY + optionNum * deltaY + (deltaY >> 1) - 2, 0);
						}

						arrowOffset = o;
					}

					if (i == cursor) {
						// The selected row's text appears only once animFrames exceeds 4.
						if (animFrames > 4) {
							boolean marked = (intBuffer == curTargets && (curTargets[cursor] == 35));
							int currentColor2 = sprites[3].colorIndex;
							if (marked) {
								sprites[3].setColor(11);
							}
							// This saved color already includes the marked color, so restoring it
							// keeps color 11 until currentColor2 is restored below.
							int savedColor3 = sprites[3].colorIndex;

							if ((curTargets[cursor] & 65536) != 0) {
								sprites[3].setColor(11);
							}

							sprites[3].drawBytes(graphics, getTextBytes(curOption & 65535), 18, curY + optionNum * deltaY, 6);
							sprites[3].setColor(savedColor3);

							if (marked) {
								if (!exiting) try {
									// The label sits right after the text, at x 18 plus the text's
									// measured width; any encoding exception just skips the label.
									sprites[14].drawLabel(0, 18 + sprites[3].measureWidth(new String(getTextBytes(curOption & 65535), "UTF-8")), curY + optionNum * deltaY, 0);
								} catch (Exception e) {}

								sprites[3].setColor(currentColor2);
							}
						}
					} else {
						boolean marked = (intBuffer == curTargets && (curTargets[i] == 35));
						int currentColor2 = sprites[2].colorIndex;
						if (marked) {
							sprites[2].setColor(10);
						}

						// Unselected rows are right-aligned at x 116, with frame 3 beside them at
						// x 132.
						sprites[2].drawBytes(graphics, getTextBytes(curOption & 65535), 116,
								curY + optionNum * deltaY, 10);

						sprites[9].drawFrame(graphics, 3, 132, curY + optionNum * deltaY, 0);

						// Entries with bit 0x10000 also get a filled 16x8 box over that frame.
						if ((curTargets[i] & 65536) != 0) {
							graphics.setColor(12259601);
							graphics.fillRect(124, curY + optionNum * deltaY - 4, 16, 8);
						}
						if (marked) {
							if (!exiting) sprites[14].drawLabel(0, 118, (curY - 1) + optionNum * deltaY, 0);
							sprites[2].setColor(currentColor2);
						}
					}
					optionNum++;
				}
			}
			if (curTargets == menuSecond) {
				sprites[6].drawFrame(graphics, 14, 88, 111, 0);
				try {
					sprites[2].setLineSpacing(2);

					int idx;
					// The entry number maps to a description chunk at 598 + 2*idx, with 4 remapped
					// to 5 and 5 to 8; cursor 5 gives idx 4, then 5, then chunk 608.
					switch (idx = cursor - 1) {
					case 4: idx = 5; break;
					case 5: idx = 8; break;
					default: break;
					}

					final String str = new String(getChunkBytes(598 + idx * 2), "UTF-8");
					curTitlePos = sprites[2].wrapLines(str.getBytes("UTF-8"), 176);
					sprites[2].drawWrapped(graphics, str.getBytes("UTF-8"), curTitlePos, 88, 113, 0, -1, 17);
				} catch (Exception e) {}

			}
			// Latches finished2 so later calls return at the top of drawMenu.
			if (actionDelay <= 0 && elapsed >= 733L) finished2 = true;
		}
	}

	private static void drawScreen(Graphics graphics) {
		// The order sets priority: fadeDone wins over every list check.
		if (fadeDone) {
			paintMain(graphics);
		} else if (isListScreen(curTargets)) {
			paintFallback(graphics);
		} else if (curTargets == emptyRow) {
			paintKeypad(graphics);
		} else {
			paintBackdrop(graphics);
		}
	}

	private static void drawDialog(Graphics graphics, int dlgH, int dlgH2) {
		drawPanel(graphics, 88, 102, dlgH, dlgH2, 4456538, true);
	}

	private static void drawPanel(Graphics graphics, int x, int y, int width, int height, int color, boolean alpha) {
		// A non-zero color, or alpha set, gets the high bits 0xa0000000 ORed in; the box is
		// centered on (x, y) and inset by one pixel.
		if (color != 0 || alpha) color |= 0xa0000000;
		int leftx = x - (width >> 1);
		int topy = y - (height >> 1);

		Indicator.draw(graphics);

		graphics.setColor(color);
		graphics.fillRect(leftx + 1, topy + 1, width - 1, height - 1);

		for (int i = 0; i < 3; i++) {
			switch (i) {
			case 0:
				graphics.setColor(8080638);
				break;
			case 1:
				graphics.setColor(3724031);
				break;
			case 2:
				graphics.setColor(9915588);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Returns the widest text width among entries 1..length-3; an exception leaves the widest
	 * width found so far.
	 */
	private static int maxTextWidth(int font, int[] optionLine) {
		int width = 0;
		try {
			int to = optionLine.length - 3;
			String des = new String(getTextBytes(optionLine[1] & 65535), "UTF-8");
			width = sprites[font].measureWidth(des);
			for (int i = 1 + 1; i <= to; i++) {
				des = new String(getTextBytes(optionLine[i] & 65535), "UTF-8");
				if (width < sprites[2].measureWidth(new String(getTextBytes(optionLine[i] & 65535), "UTF-8"))) {width = sprites[2].measureWidth(new String(getTextBytes(optionLine[i] & 65535), "UTF-8"));}
			}
		} catch (Exception e) {}
		return width;
	}

	private static String decorateName(String src) {
		try {
			String mark = new String(getChunkBytes(347), "UTF-8");
			// With the marker at index 0, the rest of the pattern is appended ("Xs" gives name +
			// "s"); otherwise the pattern minus its last character is put in front, and this also
			// happens when no "X" is found.
			int at = mark.indexOf("X");
			// the "X" in the pattern marks where the name goes
			if (at == 0) {
				src = src.concat(mark.substring(1));
			} else {
				src = mark.substring(0, mark.length() - 1).concat(src);
			}
		} catch (Exception e) {}

		return src;
	}

	private static void resetUnlocks() {
		for (int i = 0; i < 50; i++) {
			unlockedFlags[i] = true;
		}
	}

	private static void initPage(int rulePage, int handlePage) {
		// Each call starts at page 0 and switches to state 6 with blinkTimer set to 1.
		setGameState(6);
		blinkTimer = 1;
		pageIndex = 0;
		pageCount = 1;
		pageKind = rulePage;
		if (rulePage == 1) {
			// every chunk holding a single '*' starts a new page
			for (int i = 0; i < 156; i++) {
				byte[] chunk = getChunkBytes(109
						+ i);
				if (chunk != null && chunk.length == 1 && chunk[0] == 42) {
					pageCount++;
				}
			}
		} else if (rulePage == 0) {
			pageCount = 16;
		} else {
			pageCount = 7;
		}

	}

	private static void handlePageKeys() {
		// Both masks are checked, so pressing previous and next together cancels out except at the
		// ends; at pageCount 7 the index stays between 0 and 6.
		if ((keyState & 1028/*0x404*/) != 0) {
			pageIndex--;
			if (pageIndex < 0) {
				pageIndex = 0;
			}
		}
		if ((keyState & 4104/*0x1008*/) != 0) {
			pageIndex++;
			if (pageIndex >= pageCount) {
				pageIndex = pageCount - 1;
			}
		}

		// Leaving clears buyPending and returns to state 3.
		if ((keyState & 1048576/*0x100000*/) != 0) {
			buyPending = false;
			setGameState(3);
		}
	}

	private static void drawStats(Graphics graphics) {
		sprites[2].setLineSpacing(1);
		// Page 0 shows the overall totals, pages 1-5 show one block per mode, and page 6 and later
		// show the remaining counters.
		if (pageIndex < 1) {
			short[] targ16126;
			sprites[3].drawWrappedText(getChunkBytes(290),
					targ16126 = sprites[3].wrapLines(
							getChunkBytes(290),
							159),
							88, 43, 0, -1, 3);

			sprites[2].drawText(getChunkBytes(658), 5, 60, 6);
			sprites[2].drawText(getChunkBytes(652), 5, 71, 6);
			sprites[2].drawText(getChunkBytes(659), 5, 82, 6);
			sprites[2].drawText(getChunkBytes(660), 5, 93, 6);
			sprites[2].drawText(getChunkBytes(654), 5, 104, 6);
			sprites[2].drawText(getChunkBytes(653), 5, 115, 6);
			sprites[2].drawText(getChunkBytes(663), 5, 126, 6);
			sprites[2].drawText(getChunkBytes(661), 5, 137, 6);
			sprites[2].drawText(getChunkBytes(662), 5, 148, 6);

			sprites[2].drawString("" + highScores[0], 167, 60, 10);
			sprites[2].drawString(formatTime(highScores[2], false), 167, 71, 10);
			sprites[2].drawString("" + highScores[1], 167, 82, 10);
			sprites[2].drawString("" + highScores[3], 167, 93, 10);
			sprites[2].drawString("" + formatNumber
					(highScores[12]), 167, 104, 10);
			sprites[2].drawString("" + highScores[13], 167, 115, 10);
			sprites[2].drawString(decorateName(formatNumber
							(highScores[14])), 167, 126, 10);
			sprites[2].drawString(decorateName(formatNumber
							(highScores[15])), 167, 137, 10);
			sprites[2].drawString("" + highScores[16], 167, 148, 10);

		} else if (pageIndex < 6) {
			int d = pageIndex - 1;
			// Page 5 maps to block 7, so a block's values start at 17 + 5d; pageIndex 5 reads
			// indices 52, 53, 55 and 54.
			if (d == 4) {
				d = 7;
			}

			short[] targ16126;
			sprites[3].drawWrappedText(getChunkBytes(290),
					targ16126 = sprites[3].wrapLines(
							getChunkBytes(290),
							159),
							88, 43, 0, -1, 3);

			sprites[3].drawText(getChunkBytes(90 + d), 88, 60, 3);

			sprites[2].drawText(getChunkBytes(652), 5, 86, 6);
			// 360000000 and 999999 act as "no record" values and are shown as "-".
			if (highScores[17 + 5 * d] == 360000000L) {
				sprites[2].drawString("-", 167, 86, 10);
			}
			else {
			sprites[2].drawString(formatTime(highScores[17 + 5 * d], false), 167, 86, 10);}

			sprites[2].drawText(getChunkBytes(653), 5, 97, 6);
			if (highScores[18 + 5 * d] == 999999L) {
				sprites[2].drawString("-", 167, 97, 10);
			}
			else {
			sprites[2].drawString("" + highScores[18 + 5 * d], 167, 97, 10);}

			sprites[2].drawText(getChunkBytes(654), 5, 108, 6);
			if (highScores[20 + 5 * d] == 999999L) {
				sprites[2].drawString("-", 167, 108, 10);
			}
			else {
			sprites[2].drawString(
			"" + formatNumber(highScores[20 + 5 * d])
					, 167, 108, 10);
			}

			if (d == 7) {
				sprites[2].drawText(getChunkBytes(655), 5, 119, 6);
				if (highScores[19 + 5 * d] == 360000000L) {
					sprites[2].drawString("-", 167, 119, 10);
				}
				else {
					sprites[2].drawString(formatTime(highScores[19 + 5 * d], false), 167, 119, 10);}
			}

		} else {
			short[] targ16126;
			sprites[3].drawWrappedText(getChunkBytes(290),
					targ16126 = sprites[3].wrapLines(
							getChunkBytes(290),
							159),
							88, 43, 0, -1, 3);

			sprites[2].drawText(getChunkBytes(502), 5, 60, 6);
			sprites[2].drawText(getChunkBytes(504), 5, 71, 6);
			sprites[2].drawText(getChunkBytes(501), 5, 82, 6);
			sprites[2].drawText(getChunkBytes(500), 5, 93, 6);
			sprites[2].drawText(getChunkBytes(506), 5, 104, 6);
			sprites[2].drawText(getChunkBytes(505), 5, 115, 6);
			sprites[2].drawText(getChunkBytes(629), 5, 126, 6);

			sprites[2].drawText(getChunkBytes(664), 167, 60, 10);
			sprites[2].drawString("" + highScores[4], 167, 71, 10);
			sprites[2].drawString("" + highScores[6], 167, 82, 10);
			sprites[2].drawString("" + highScores[7], 167, 93, 10);
			sprites[2].drawString("" + highScores[8], 167, 104, 10);
			sprites[2].drawString("" + highScores[5], 167, 115, 10);
			sprites[2].drawString("" + highScores[11], 167, 126, 10);

		}

		String m = "";
		try {
			m.getBytes("UTF-8");

			sprites[2].drawString((pageIndex + 1) + "/" + pageCount, 88, 184, 3);

			if (pageIndex > 0) {
				sprites[9].drawFrame(graphics, 12, 88 - (Indicator.arrowWidth >> 1) - arrowOffset, 184, 0);
			}
			if (pageIndex < pageCount - 1) {
				sprites[9].drawFrame(graphics, 11, 88 + (Indicator.arrowWidth >> 1) + arrowOffset, 184, 0);
			}

		} catch (Exception e) {}
	}

	private static void drawHelpText(Graphics graphics) {
		sprites[2].setLineSpacing(1);
		int start = 0;
		int end = 0;
		int pageNo = 0;
		// pages are separated by chunks holding a single '*'
		if (pageIndex != 0) {
			for (int i = 0; i < lineTotal; i++) {
				final byte[] chunk = getChunkBytes(textBase
						+ i);
				if (chunk != null && chunk.length == 1 && chunk[0] == 42) {
					pageNo++;
					if (pageNo == pageIndex) {
						start = i + 1;
						break;
					}
				}
			}
		}
		end = lineTotal;
		// The search starts one past start, so the page ends at the next separator or at
		// lineTotal.
		for (int i = start + 1; i < lineTotal; i++) {
			final byte[] chunk = getChunkBytes(textBase
					+ i);
			if (chunk != null && chunk.length == 1 && chunk[0] == 42) {
				end = i;
				break;
			}
		}

		String mmm = "";

		try {
			byte[] res = mmm.getBytes("UTF-8");

			for (int i = start; i < end; i++) {
				byte[] bs = concatBytes(res, getChunkBytes(textBase + i));

				if (i == 0 && textBase == 109) {
					bs = appendString(bs, version);
				}
				if (i != end - 1) {
					bs = appendString(bs, "\n");
				}

				// Each line gets two extra bytes, which are then overwritten with 1 and -1 before
				// the next line is joined on.
				res = appendString(bs, "  ");

				res[res.length - 2] = 1;
				res[res.length - 1] = (byte) -1;
			}

			// Only the first page draws the heading held in the chunk just before textBase.
			if (pageIndex == 0) {
				short[] targ16126;
				sprites[3].drawWrappedText(getChunkBytes(
						textBase
						- 1),
						targ16126 = sprites[3].wrapLines(
								getChunkBytes(
										textBase
										- 1),
								176),
								88, 62, 0, -1, 3);
			}

			// Line spacing is raised to 3 for the body and restored afterwards, so other screens
			// keep their spacing.
			byte oldspace = sprites[2].lineSpacing;
			sprites[2].setLineSpacing(3);
			short[] targ16126;
			sprites[2].drawWrappedText(res,
					targ16126 = sprites[2].wrapLines(res,
							159),
							88, 98, 0, -1, 3);
			sprites[2].setLineSpacing(oldspace);

			sprites[2].drawString((pageIndex + 1) + "/" + pageCount, 88, 184, 3);

			if (pageIndex > 0) {
				sprites[9].drawFrame(graphics, 12, 86 - (Indicator.arrowWidth >> 1) - arrowOffset, 184, 0);
			}
			if (pageIndex < pageCount - 1) {
				sprites[9].drawFrame(graphics, 11, 90 + (Indicator.arrowWidth >> 1) + arrowOffset, 184, 0);
			}

		} catch (Exception e) {}

	}

	private static void drawTextPage(Graphics graphics) {
		sprites[2].setLineSpacing(1);
		try {
			byte[] targ17050;
			// Each page is one chunk at 267 + pageIndex, drawn left-aligned from x 8 with line
			// spacing 5, and the spacing is restored afterwards.
			final byte[] lines = (new String(targ17050 = getChunkBytes(267
					+ pageIndex), "UTF-8")).getBytes("UTF-8");
			byte oldspace = sprites[2].lineSpacing;
			sprites[2].setLineSpacing(5);
			short[] targ16126;
			sprites[2].drawWrappedText(lines,
					targ16126 = sprites[2].wrapLines(lines,
							159),
							8, 100,
							0, -1, 6);
			sprites[2].setLineSpacing(oldspace);
			sprites[2].drawString((pageIndex + 1) + "/" + pageCount,
					88, 184, 3);
			if (pageIndex > 0) {
				sprites[9].drawFrame(graphics, 12, 86 - (Indicator.arrowWidth >> 1) - arrowOffset, 184, 0);
			}
			if (pageIndex < pageCount - 1) {
				sprites[9].drawFrame(graphics, 11, 90 + (Indicator.arrowWidth >> 1) + arrowOffset, 184, 0);
			}
		} catch (Exception e) {}

	}
}
