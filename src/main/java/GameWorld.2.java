/*
 * A MIDP game canvas that keeps all of its state in static fields and draws everything into a
 * 176x204 off-screen image, which paint then doubles to 352x408 on the real screen. Packed data
 * comes from one resource file, indexed by resourceOffsets, or from cachedResources when that
 * array is set. Stage backgrounds are built into a 176x184 buffer from stageTable, levelIndex and
 * sprites[68]. The HUD redraws only the regions whose dirtyFlags bits are set. Scroll limits come
 * from mode and progress, and loadGame restores progress from the "BBD2" record store in a fixed
 * byte order.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameWorld extends Canvas implements Runnable {
	public static String version = "x.x.x";
	public static int bonusTimer = 0;
	public static boolean paused = false;
	public static int frameCount = 0;
	public static int currentSpeed = 0;
	public static boolean running = true;
	public static long elapsedTime = 0;
	public static int moveCount = 0;

	public static byte unlockCount;
	public static boolean[] unlockedFlags;
	public static boolean[] completedFlags;
	public static boolean[] achieved;
	public static boolean isBonusMode;
	public static int cursorX3;
	public static int bestScore2;
	public static int level;
	public static int lastLevel;
	public static Indicator[] sprites;
	public static int bonusLevel2;
	public static Missile[] actors;
	public static int actorCount3;
	public static int enemyCount2;
	public static byte lives;
	public static byte coins;
	public static byte mode;
	public static boolean soundOn;
	public static long clock;
	public static long coins2;
	public static int hitCount;
	public static long elapsedMillis;
	public static int ammo2;
	public static byte direction;
	public static int ammoTimer;
	public static int bonusTimer2;
	public static int keyState;
	public static int coins3;
	public static int heldKeys;
	public static int actionFlags;
	public static int resourceCount;
	public static String resourceName;
	public static int[] resourceOffsets;
	public static byte[][] cachedResources;
	public static int[][] colorTable2;
	public static Image bufferImage;
	public static Graphics screenGraphics;
	public static int dirtyFlags;
	public static Image cellImage;
	public static Graphics screenGraphics2;
	public static Graphics frameGraphics;
	public static int[] pixelBuffer;
	public static int[] scaledBuffer;
	public static int animSpeed;
	public static int anchorX;
	public static int hoverX;
	public static int cursorPos;
	public static int anchorY;
	public static int dragDeltaX;
	public static int baseScroll;
	public static short[] levelData;
	public static byte[] itemCounts;
	public static byte[] saveBuffer;
	public static int cursorX;
	public static int collisionMask;
	public static int lastKey;
	public static int extraCollisionA;
	public static int extraCollisionB;
	public static int cursorIndex2;
	public static int pendingCount;
	public static long[] highScores;
	public static int coinDelta;
	public static int elapsedTicks;
	public static long bestTime;
	public static int currentMoves;
	public static int currentShots;
	public static long currentBonus;
	public static long clock2;
	public static long frameDelta;
	public static boolean needsPaint;
	public static int bestScore;
	public static int baseSpeed;
	public static int errorCode;
	public static int combo;
	public static int screenId;
	public static boolean[] achievements;
	public static boolean dirty;
	public static int levelIndex;
	public static int bestLevel2;
	public static int[][] stageTable;
	public static boolean exiting;
	public static int footerX;
	public static int endIndex;
	public static int lastTouchX;
	public static int lastTouchY;
	public static boolean gameOver;

	/**
	 * Chunk i spans resourceOffsets[i] to resourceOffsets[i+1], so valid indices run from 0 to
	 * resourceCount-2. Out-of-range or zero-length chunks return null. Exceptions are swallowed,
	 * so a failed read can also return null.
	 */
	private static byte[] loadResourceChunk(int index) {
		if (index < 0 || index >= resourceCount - 1) return null;
		int size = resourceOffsets[index + 1] - resourceOffsets[index];
		if (size == 0) return null;

		byte[] data = null;
		if (cachedResources != null) {
			data = cachedResources[index];
		} else {
			try {
				InputStream in = "a".getClass().getResourceAsStream(resourceName);
				// The data area starts after a 2-byte header and one 4-byte entry per resource.
				// For example, resourceCount 10 and offset 100 skip 2+40+100 = 142 bytes.
				in.skip(2 + 4 * resourceCount + resourceOffsets[index]);
				data = new byte[size];
				in.read(data);
				in.close();
			} catch (Exception ignored) {
			}
			System.gc();
		}
		return data;
	}

	/**
	 * Uses levelIndex rather than the argument. sprites[68] must be loaded before the call and is
	 * cleared afterwards, so a second call needs it reloaded.
	 */
	private static Image buildBackground(int index) {
		Image panel = null;
		try {
			bufferImage = Image.createImage(176, 184);
			screenGraphics = bufferImage.getGraphics();
			panel = Image.createImage("/bg0" + (stageTable[levelIndex][1] + 1));
		} catch (Exception ignored) {
		}

		// Only the listed levels choose a colour for the 56-pixel top strip; other levels fill it
		// with whatever colour the graphics context already holds.
		switch (levelIndex) {
			case 0:
				screenGraphics.setColor(0x8A5DDE);
				break;
			case 1:
				screenGraphics.setColor(0xF6A227);
				break;
			case 2:
				screenGraphics.setColor(0x543AFB);
				break;
			case 3:
				screenGraphics.setColor(0x02B516);
				break;
			case 7:
				screenGraphics.setColor(0xCC6694);
				break;
			case 8:
				screenGraphics.setColor(0x1A1182);
				break;
			default:
				break;
		}
		screenGraphics.fillRect(0, 0, 176, 56);

		screenGraphics.drawImage(panel, 0, 56, 0);
		drawPanel(screenGraphics, stageTable[levelIndex][4]);
		//释放图像内存
		sprites[68] = null;
		System.gc();

		return bufferImage;
	}

	/**
	 * Draws a frame from sprites[68] tiles. Each edge is drawn under a clip that stops tiles
	 * spilling past the border, then the clip is widened so the four corner frames drawn last
	 * cover the edge ends.
	 */
	private static void drawPanel(Graphics graphics, int colorIndex) {
		Indicator.setGraphics(graphics);
		sprites[68].setPalette(colorIndex);
		graphics.setClip(11, 0, 154, 184);
		// Eleven tiles 15 pixels apart from x=11 reach past x=165, and the clip trims the
		// overflow.
		for (int iX = 0; iX < 11; iX++) {
			sprites[68].drawFrame(4, 11 + iX * 15, 7, 0);
		}
		graphics.setClip(0, 11, 176, 116);
		for (int iX = 0; iX < 121; iX++) {
			sprites[68].drawFrame(5, 169, 11 + iX * 20, 0);
			sprites[68].drawFrame(7, 7, 11 + iX * 20, 0);
		}
		graphics.setClip(0, 0, 176, 204);
		sprites[68].drawFrame(0, 7, 7, 0);
		sprites[68].drawFrame(1, 169, 7, 0);
		sprites[68].drawFrame(2, 169, 123, 0);
		sprites[68].drawFrame(3, 7, 123, 0);
	}

	/**
	 * For each of the first limit actors, walked from last to first, this spawns up to count
	 * Missile copies fanned over a 2048-unit arc. Each sector is step wide plus a 56-unit gap. New
	 * actors are appended at actorCount3, beyond the walked range, so they are not split again,
	 * and the total is capped at 30.
	 */
	private static void spawnParticles(int count, boolean update, int limit) {
		if (actorCount3 <= 0) {
			return;
		}
		int spare1 = 0;
		int spare2 = 0;
		for (int idx = limit - 1; idx >= 0; idx--) {
			if (update) {
				actors[idx].onDestroyed();
			}
			int angle = atan2(actors[idx].spawnTimer, -actors[idx].typeIndex);
			int step;
			// When the source angle lies inside the arc, one extra gap is reserved so a sector can
			// be skipped. For example, count 3 gives step (2048-168)/4 = 470 inside and
			// (2048-112)/3 = 645 outside.
			if (0 <= angle && angle <= 2048) {
				step = (2048 - count * 56) / (count + 1);
			} else {
				step = (2048 - (count - 1) * 56) / count;
			}
			int offset = 0;
			if (step > 0) {
				for (int shot = 0; shot < count && actorCount3 < 30; shot++) {
					actors[actorCount3] = new Missile(actors[idx]);
					// skip the sector the source is already heading into
					if (offset <= angle && angle < offset + step + 56) {
						offset += step + 56;
					}

					int heading = addAngles(offset, randomBelow(step));
					// Velocity is sizeX scaled by sin and cos of the heading, with sin and cos
					// treated as 12-bit fixed point (>>12), and a random spread inside the sector.
					actors[actorCount3].spawnTimer = actors[actorCount3].sizeX * sin(heading) >> 12;
					actors[actorCount3].typeIndex = -(actors[actorCount3].sizeX * cos(heading) >> 12);
					actors[actorCount3].update();
					actorCount3++;
					offset += step + 56;
				}
			}
		}
	}

	/**
	 * Painting only happens when needsPaint was set since the last frame, and the flag is cleared
	 * first. Buffers are allocated lazily on the first call, with 35904 = 176*204 source pixels
	 * and four times that for the doubled image.
	 */
	public final synchronized void paint(Graphics graphics) {
		if (!needsPaint) {
			return;
		}
		needsPaint = false;
		screenGraphics2 = graphics;
		if (cellImage == null) {
			pixelBuffer = new int[35904];
			scaledBuffer = new int[pixelBuffer.length << 2];
			cellImage = Image.createImage(176, 204);
			frameGraphics = cellImage.getGraphics();
		}
		Graphics target = frameGraphics;
		try {
			// Exceptions from a screen painter are swallowed, so the frame is still scaled and
			// shown with whatever was drawn.
			switch (screenId) {
				case 0:
					paintLoading(target);
					break;
				case 1:
					paintProgress(target);
					break;
				case 2:
					drawProgressBar(target);
					break;
				case 3:
				case 24:
					drawScreen(target);
					break;
				case 5:
					IntroScreen.render(target);
					break;
				case 6:
					drawTitle(target);
					break;
				case 11:
					drawPage(target);
					break;
				case 13:
					drawGame3(target);
					break;
				case 14:
					renderFrame(target);
					break;
				case 15:
					drawGame(target);
					break;
				case 16:
					drawStartScreen(target);
					break;
				case 17:
					paintResult(target);
					break;
				case 18:
					paintScreen(target);
					break;
				case 20:
					drawLevelSummary(target);
					break;
				case 21:
					drawResults(target);
					break;
				case 25:
					drawFinalScreen(target);
					break;
				case 26:
					paintMenu(target);
					break;
				case 27:
					drawMessage(target);
					break;
				case 28:
					drawSelection(target);
					break;
				case 29:
					drawPageScreen(target);
					break;
				default:
					break;
			}
		} catch (Exception ignored) {
		}
		screenGraphics2.setColor(0);
		screenGraphics2.fillRect(0, 408, 352, 8);
		// scale the 176x204 frame up two times into 352x408
		if (cellImage != null) {
			try {
				cellImage.getRGB(pixelBuffer, 0, 176, 0, 0, 176, 204);
				int spare1 = 0;
				int spare2 = 0;
				for (int i = 0; i < 204; i++) {
					int idx;
					// Source row i starts at i*176, and its doubled row starts at i*704, which is
					// two 352-pixel rows. For example, row 1 reads pixels 176..351 and writes
					// 704..1055, then copies them to 1056..1407.
					int rowStart = (idx = i * 176) << 2;

					for (int j = 0; j < 176; j++) {
						int pixel = pixelBuffer[idx + j];
						scaledBuffer[rowStart + (j << 1)] = pixel;
						scaledBuffer[rowStart + (j << 1) + 1] = pixel;
					}

					// Copying the widened row into the next row makes the vertical doubling.
					System.arraycopy(scaledBuffer, rowStart, scaledBuffer, rowStart + 352, 352);
				}
			} catch (ArrayIndexOutOfBoundsException ignored) {
			}
		}
		screenGraphics2.drawRGB(scaledBuffer, 0, 352, 0, 0, 352, 408, false);
	}

	/**
	 * Tracks the last digit of the elapsed seconds in hoverX and the lives in cursorPos. When
	 * footerX or endIndex changes it sets animSpeed bit 0x10, and it counts errorCode down by one
	 * per call until it reaches 0.
	 */
	private static void updateHud() {
		int seconds;
		int digit = (seconds = (int) elapsedMillis / 1000) % 10;
		if (hoverX != digit) {
			hoverX = digit;
		}
		if (cursorPos != lives) {
			cursorPos = lives;
		}
		if (lastTouchX != footerX || lastTouchY != endIndex) {
			animSpeed |= 0x10;
			lastTouchX = footerX;
			lastTouchY = endIndex;
		}
		if (errorCode > 0) {
			errorCode--;
		}
	}

	private static void refreshIcons() {
		sprites[2].setPalette(stageTable[levelIndex][3]);
		sprites[2].setPalette(stageTable[levelIndex][3]);
		sprites[3].setPalette(stageTable[levelIndex][3]);
	}

	/**
	 * Each dirtyFlags bit selects one HUD region. The background gradient is repainted inside that
	 * region's clip before its content is redrawn, so stale digits are covered.
	 */
	private static void drawHud(Graphics graphics) {
		// The time text is built before the bit tests because formatTime sets bit 8 when the
		// second changes, which makes the timer region below redraw in the same call.
		String timeText = mode != 9 && mode != 3 ? "" : formatTime(elapsedMillis, true);
		animSpeed |= 0x50;
		refreshIcons();
		sprites[66].setPalette(stageTable[levelIndex][4]);
		graphics.setClip(0, 0, 176, 204);
		Indicator.setGraphics(graphics);
		if ((dirtyFlags & 0x20) != 0) {
			fillGradient(0, 0, 176, 20, colorTable2[stageTable[levelIndex][4]][0], colorTable2[stageTable[levelIndex][4]][1], graphics);
			sprites[66].drawFrame(0, 36, 0, 0);
		}
		if ((dirtyFlags & 2) != 0 && mode != 3) {
			graphics.setClip(0, 0, 34, 19);
			fillGradient(0, 0, 176, 20, colorTable2[stageTable[levelIndex][4]][0], colorTable2[stageTable[levelIndex][4]][1], graphics);
			drawLives();
		}
		if ((dirtyFlags & 4) != 0 && mode != 2 && !isBonusMode && mode != 5) {
			graphics.setClip(49, 13, 53, 6);
			fillGradient(0, 0, 176, 20, colorTable2[stageTable[levelIndex][4]][0], colorTable2[stageTable[levelIndex][4]][1], graphics);
			graphics.setClip(45, 13, 70, 6);
			drawCoins();
		}
		if ((dirtyFlags & 8) != 0 && (mode == 9 || mode == 3)) {
			graphics.setClip(130, 0, 48, 19);
			fillGradient(0, 0, 176, 20, colorTable2[stageTable[levelIndex][4]][0], colorTable2[stageTable[levelIndex][4]][1], graphics);
			sprites[3].setPalette(stageTable[levelIndex][4]);
			sprites[66].drawFrame(2, 176, 0, 0);
			sprites[3].drawString(timeText, 154, 5, 17);
		}
		graphics.setClip(0, 0, 176, 204);
		// Modes 5, 0, 3, 1 and 8 show the bestScore2 : cursorX3 pair and bestLevel2 (bits 0x100
		// and 0x40). Mode 2 shows combo (bit 0x80).
		if (mode != 5 && mode != 0 && mode != 3 && mode != 1 && mode != 8) {
			if (mode == 2 && (dirtyFlags & 0x80) != 0) {
				graphics.setClip(130, 0, 48, 19);
				fillGradient(0, 0, 176, 20, colorTable2[stageTable[levelIndex][4]][0], colorTable2[stageTable[levelIndex][4]][1], graphics);
				try {
					sprites[2].drawString(new String(getChunkBytes(626), "UTF-8"), 154, 1, 17);
				} catch (Exception ignored) {
				}
				sprites[3].drawString("" + combo, 154, 5, 17);
			}
		} else {
			if ((dirtyFlags & 0x100) != 0) {
				fillGradient(0, 0, 176, 20, colorTable2[stageTable[levelIndex][4]][0], colorTable2[stageTable[levelIndex][4]][1], graphics);
				sprites[2].drawString("" + bestScore2 + " : " + cursorX3, 88, 13, 3);
			}
			if ((dirtyFlags & 0x40) != 0) {
				graphics.setClip(130, 0, 48, 19);
				fillGradient(0, 0, 176, 20, colorTable2[stageTable[levelIndex][4]][0], colorTable2[stageTable[levelIndex][4]][1], graphics);
				try {
					sprites[2].drawString(new String(getChunkBytes(99), "UTF-8"), 154, 1, 17);
				} catch (Exception ignored) {
				}
				sprites[3].drawString("" + bestLevel2, 154, 5, 17);
			}
		}

		if (screenId == 14) {
			drawHudOverlay(graphics, footerX, endIndex);
		}
	}

	/**
	 * Also records the whole seconds in anchorY and sets dirtyFlags bit 8 on a change. For
	 * example, 3725000 ms gives 3725 s, which formats as "1:02:05", and 65000 ms gives "1:05".
	 * Hours keep only two digits.
	 */
	private static String formatTime(long value, boolean compact) {
		int seconds;
		if ((seconds = (int) value / 1000) != anchorY) {
			anchorY = seconds;
			dirtyFlags |= 8;
		}
		int hours = seconds / 3600;
		int minutes = (seconds - hours * 3600) / 60;
		int secs = seconds % 60;
		int hoursTens = hours / 10 % 10;
		int hoursOnes = hours % 10;
		int minTens = minutes / 10 % 10;
		int minOnes = minutes % 10;
		int secTens = secs / 10 % 10;
		int secOnes = secs % 10;
		if (minTens + minOnes == 0 && hoursTens + hoursOnes == 0 && compact) {
			return "0:" + secTens + secOnes;
		}
		if (hoursTens + hoursOnes == 0) {
			if (minTens == 0) {
				return minOnes + ":" + secTens + secOnes;
			}
			return minTens + "" + minOnes + ":" + secTens + secOnes;
		}
		if (hoursTens == 0) {
			return hoursOnes + ":" + minTens + minOnes + ":" + secTens + secOnes;
		}
		return hoursTens + "" + hoursOnes + ":" + minTens + minOnes + ":" + secTens + secOnes;
	}

	private static String formatNumber(long value) {
		return formatCompact(value, true);
	}

	private static String formatCompact(long value, boolean abbreviate) {
		return formatCompactDigits(value, abbreviate, 0);
	}

	/**
	 * Non-positive values give "0". groups is the number of separators, and suffixLevel drops
	 * three low digits per level once the length exceeds 7, 10, 13 or 16 plus unit. For example,
	 * 12345678 has 8 digits, so two separators, level 1 and three digits dropped: "12" separator
	 * "345K".
	 */
	private static String formatCompactDigits(long value, boolean abbreviate, int unit) {
		if (value > 0) {
			StringBuffer buffer;
			int groups = (buffer = new StringBuffer(String.valueOf(value))).length() / 3 - (buffer.length() % 3 == 0 ? 1 : 0);
			int suffixLevel = 0;
			if (abbreviate) {
				if (buffer.length() > 16 + unit) {
					suffixLevel = 4;
				} else if (buffer.length() > 13 + unit) {
					suffixLevel = 3;
				} else if (buffer.length() > 10 + unit) {
					suffixLevel = 2;
				} else if (buffer.length() > 7 + unit) {
					suffixLevel = 1;
				}
			}
			buffer.reverse();
			StringBuffer grouped = buffer.delete(0, 3 * suffixLevel);
			for (int group = 0; group < groups - suffixLevel; group++) {
				try {
					// Working on the reversed digits, position group*4+3 accounts for one earlier
					// inserted character per group, so the spacing holds only if the chunk-348
					// text is one character long.
					grouped.insert(group + group * 3 + 3, new String(getChunkBytes(348), "UTF-8"));
				} catch (Exception ignored) {
				}
			}
			grouped.reverse();
			if (suffixLevel == 2) {
				grouped = grouped.append("M");
			} else if (suffixLevel == 1) {
				grouped = grouped.append("K");
			} else if (suffixLevel == 3) {
				grouped = grouped.append("B");
			} else if (suffixLevel == 4) {
				grouped = grouped.append("T");
			}
			return grouped.toString();
		} else {
			return "0";
		}
	}

	private static void drawLives() {
		sprites[66].drawFrame(1, -1, 1, 0);
		sprites[3].drawString("" + lives, 21, 5, 17);
	}

	private static void drawCoins() {
		sprites[2].setPalette(stageTable[levelIndex][3]);
		sprites[2].drawString("" + formatNumber(coins2), 49, 16, 6);
	}

	/**
	 * Adds to coins2, capped at 13 nines, and adds the same amount to highScores[14]. anchorX
	 * rises by 10 up to 30, and dirtyFlags bit 4 makes drawHud redraw the coin region.
	 */
	public static void addCoins(long amount) {
		coins2 += amount;
		anchorX += 10;
		if (anchorX > 30) {
			anchorX = 30;
		}
		if (coins2 > 9999999999999L) {
			coins2 = 9999999999999L;
		}
		highScores[14] += amount;
		animSpeed |= 7;
		dirtyFlags |= 4;
	}

	/**
	 * Subtracts the amount from coins2, coinDelta and elapsedTicks, clamping each at 0. The two
	 * int counters take the amount cast to int.
	 */
	private static void spendCoins(long amount) {
		coins2 -= amount;
		coinDelta = (int) (coinDelta - amount);
		elapsedTicks = (int) (elapsedTicks - amount);
		if (coins2 < 0L) {
			coins2 = 0L;
		}
		if (coinDelta < 0) {
			coinDelta = 0;
		}
		if (elapsedTicks < 0) {
			elapsedTicks = 0;
		}
	}

	/**
	 * The time term falls linearly from 768 at 0 ms to 0 at 180000 ms; for example, 90000 ms gives
	 * 384. In all but modes 9, 10 and 7, each call consumes one unit of moveCount, adding 256 per
	 * unit, and the result is capped at dragDeltaX.
	 */
	public static int computeScroll() {
		int spare = 0;
		int base = baseScroll;
		int offset;
		if ((offset = (int) ((180000L - elapsedMillis) * 768L / 180000L)) < 0) {
			offset = 0;
		}
		if (offset > 768) {
			offset = 768;
		}
		int scroll = base + offset;
		if (mode != 9 && mode != 10 && mode != 7) {
			if (moveCount != 0) {
				if ((scroll += moveCount * 256) < scroll) {
				}
				if (scroll > dragDeltaX) {
					scroll = dragDeltaX;
				}
				if (moveCount > 0) {
					moveCount--;
				} else {
					moveCount++;
				}
			}
			return scroll;
		}
		// With bestScore 0 and no bonus mode, timed modes just return the base plus the time term.
		if (bestScore == 0 && !isBonusMode) {
			return scroll;
		}
		if (!isBonusMode) {
			// The sum dragDeltaX - scroll + offset equals dragDeltaX - baseScroll, so the target
			// does not depend on time. For example, a span of 640 with bestScore 10 and baseSpeed
			// 5 gives slope 1 and target 2048-64 = 1984.
			int slope = baseSpeed - (bestScore - baseSpeed) * 4 / 5;
			int target;
			if ((target = dragDeltaX - (dragDeltaX - scroll + offset) * slope / bestScore) > dragDeltaX) {
				target = dragDeltaX;
			}
			if (running) {
				// While running, the value rises by at most span/bestScore per update, and updates
				// happen only once more than 500 ms of clock2 have passed. Between updates
				// frameCount is returned, raised to at least scroll.
				if (target - frameCount > (dragDeltaX - scroll + offset) / bestScore) {
					target = frameCount + (dragDeltaX - scroll + offset) / bestScore;
				}
				if (clock2 - elapsedTime > 500L) {
					elapsedTime = clock2;
					if (moveCount != 0) {
						if ((target += moveCount * 256) < scroll) {
							target = scroll;
						}
						if (target > dragDeltaX) {
							target = dragDeltaX;
						}
						if (moveCount > 0) {
							moveCount--;
						} else {
							moveCount++;
						}
					}
					frameCount = target;
					return target;
				}
				if (frameCount < scroll) {
					frameCount = scroll;
				}
				return frameCount;
			}
			if (elapsedTime == 0L) {
				return scroll;
			}
			int seconds;
			// Before running, the value ramps linearly from baseScroll toward the target over 25
			// seconds. After that, running is switched on and the 500 ms timer restarts.
			if ((seconds = (int) ((clock2 - elapsedTime) / 1000L)) <= 25) {
				int step;
				currentSpeed = (step = (target - baseScroll) / 25) * seconds + baseScroll;
				frameCount = currentSpeed;
			} else {
				running = true;
				elapsedTime = clock2;
			}
			return currentSpeed;
		}
		// Bonus mode uses a fixed 1920 plus moveCount nudges, kept between scroll and dragDeltaX.
		int bonusScroll = 1920;
		if (moveCount != 0) {
			if ((bonusScroll = 1920 + moveCount * 256) < scroll) {
				bonusScroll = scroll;
			}
			if (bonusScroll > dragDeltaX) {
				bonusScroll = dragDeltaX;
			}
			if (moveCount > 0) {
				moveCount--;
			} else {
				moveCount++;
			}
		}
		return bonusScroll;
	}

	/**
	 * Scales a per-frame amount to the measured frame time, with 66 ms as one unit. For example,
	 * 10 at 33 ms gives 5.
	 */
	public static int scaleByTime(int value) {
		return (int) (value * frameDelta / 66L);
	}

	/**
	 * Both limits start 640 apart at 2048 and 1408. Mode 5 uses 2560 and 1920, and mode 6 keeps
	 * the defaults. Other modes add 8 per bestLevel2, or per level in modes 9, 10 and 7, and both
	 * limits are capped at 2560. For example, bestLevel2 64 adds 512, which gives 2560 and 1920.
	 */
	private static void updateViewport() {
		dragDeltaX = 2048;
		baseScroll = 1408;
		if (mode != 9 && mode != 10 && mode != 7) {
			if (mode == 5) {
				dragDeltaX = 2560;
				baseScroll = 1920;
			} else if (mode != 6) {
				dragDeltaX = 2048 + (bestLevel2 << 8) / 32;
				baseScroll = 1408 + (bestLevel2 << 8) / 32;
			}
		} else {
			dragDeltaX = 2048 + 256 * level / 32;
			baseScroll = 1408 + 256 * level / 32;
		}
		if (baseScroll > 2560) {
			baseScroll = 2560;
		}
		if (dragDeltaX > 2560) {
			dragDeltaX = 2560;
		}
	}

	private static void loadGame() {
		// 读取存档
		if (saveBuffer == null) {
			// The 900-byte buffer is reused between calls and must hold the whole record.
			saveBuffer = new byte[900];
		}

		byte[] data = saveBuffer;

		try {
			RecordStore store;
			// Opening with create set means a first run makes an empty store, so the current
			// defaults stay in place.
			if ((store = RecordStore.openRecordStore("BBD2", true)).getNumRecords() > 0) {
				store.getRecord(1, data, 0);

				int pos = 0;
				pos++;
				if (data[0] != 5) {  // ===== 存档版本
					store.closeRecordStore();
					resetGame3();
					return;
				}

				pos++;
				lastLevel = data[1];
				// Fields are read in a fixed order that must match the save writer byte for byte.
				// Long values take 8 bytes and ints take 4, and level entries are single signed
				// bytes widened to short.
				for (int k = 0; k < levelData.length; k++) {
					levelData[k] = (short) data[pos++];
				}

				for (int k = 0; k < itemCounts.length; k++) {
					itemCounts[k] = data[pos++];
				}

				direction = 1;
				clock = readLong(data, pos);
				pos += 8;

				for (int k = 0; k < unlockedFlags.length; k++) {
					unlockedFlags[k] = data[pos++] != 0;
				}

				for (int k = 0; k < completedFlags.length; k++) {
					completedFlags[k] = data[pos++] != 0;
				}

				coins = data[pos++];
				// The counts 57 and 59 are fixed, so highScores and achievements must have at
				// least that many entries.
				for (int k = 0; k < 57; k++) {
					highScores[k] = readLong(data, pos);
					pos += 8;
				}

				unlockCount = data[pos++];
				exiting = data[pos++] != 0;
				for (int k = 0; k < 59; k++) {
					achievements[k] = data[pos++] != 0;
				}

				dirty = data[pos++] != 0;
				soundOn = data[pos++] != 0;
				currentMoves = readInt(data, pos);
				pos += 4;

				currentShots = readInt(data, pos);
				pos += 4;

				bestTime = readLong(data, pos);
				pos += 8;

				currentBonus = readLong(data, pos);
				pos += 8;
				int unlockValue;
				if ((unlockValue = readInt(data, pos)) == 1) {
					gameOver = true;
				}
				System.out.println(" unlockSurvial ======" + unlockValue);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}

		// This runs for every item even when loading failed or no record existed, so applyConfig
		// sees either loaded or default counts.
		for (int k = 0; k < itemCounts.length; k++) {
			applyConfig(k);
		}
	}
}
