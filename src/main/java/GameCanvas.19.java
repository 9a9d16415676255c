/*
 * Runs several screens from shared static state: a paged help screen, a text scroller with
 * separate update and draw halves, a blocking message screen, and a skill menu that buys upgrades.
 * Each update method reads keyMask, frameCounter, elapsedMs2 and frameDelta2 and moves that
 * screen's fields, and the matching draw method paints from those same fields into a 208 by 204
 * area through the sprites array. Screens change through setGameState; loadStory saves the current
 * state with pushState so that updateReset can return to it with popState. Purchases go through
 * upgradeSkill, which prices them with skillCost and then has applySkillLevel copy the new level
 * into the gameplay fields it drives.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	public static String version = "x.x.x";
	public static byte difficulty;
	public static boolean[] unlocked;
	public static int frameCounter2;
	public static int stage;
	public static int level2;
	public static int selected;
	public static Sprite[] sprites;
	public static byte bgColorIndex;
	public static byte gameMode;
	public static long bestDistance;
	public static int frameStep;
	public static int cameraY2;
	public static byte cursorX3;
	public static byte bonus2;
	public static byte fireMode;
	public static int keyMask;
	public static int[][] barColors;
	public static Image boardImage;
	public static Graphics gfx;
	public static int flags;
	public static int pendingAction;
	public static int boostLevel;
	public static int hudX;
	public static int hudY;
	public static int baseScroll;
	public static byte[] inventory;
	public static int contactMask;
	public static int effectCount;
	public static int lastHitFlags;
	public static int arrowX;
	public static long[] achievementTimes;
	public static long elapsedMs2;
	public static long frameDelta2;
	public static int cursor;
	public static boolean locked;
	public static long fadeTimer;
	public static Effect[] effects;
	public static int loadStage;
	public static int fadeLevel;
	public static int enemyTotal;
	public static int activeCount;
	public static int bubbleCount;
	public static int delayTimer;
	public static int messageTail;
	public static int frameCounter;
	public static int difficulty2;
	public static int maxSpeed2;
	public static int comboCount3;
	public static int damage;
	public static byte extraFlag;
	public static int nextLevel;
	public static int levelIndex;
	public static int scrollOffset;
	/**
	 * The only instance field; it is set once the scroller passes its last page, and it reverses
	 * the slides in updateStory.
	 */
	public boolean isFinished = false;
	public static int backgroundColor;
	public static int actionType;
	public static int[][] levelTable;
	public static int[][] cardData;
	public static int arrowGap;
	public static int[] bufferA;
	public static int[] animCodes;
	public static int[] activeMenu;
	public static int cooldown3;
	public static int autoSaveTimer;
	public static int bannerId;
	public static int pageIndex;
	public static int netPort;
	public static int menuMode;
	public static int calloutX;
	public static int calloutY;
	public static int creditsScroll;
	public static int creditsStart;
	public static int creditsAngle;
	public static int creditsSpeed;
	public static int creditsMaxScroll;
	public static String creditsText;
	public static int creditsPage;
	public static int creditsPageCount;
	public static Image errorIcon;
	public static byte[] packetBuffer;
	public static boolean netActive;
	public static int rowIndex;
	public static int colIndex;
	public static int menuState2;
	public static int scrollOffset2;
	public static int confirmFlag;
	public static int pullOffset;
	public static int[] partyOrder;
	public static int[][] cells;
	public static int healthBonus;

	/**
	 * Draws help page pageIndex from resource 266 + pageIndex, wrapped to 191 pixels, with a
	 * "current/total" counter in which netPort is the total. Any exception from loading or
	 * decoding silently skips the rest of the page.
	 */
	private static void drawHelpPage(Graphics paramGraphics) {
		sprites[2].setAnimation(1);
		try {
			byte[] arrayOfByte = new String(loadResource(266 + pageIndex),
					"UTF-8").getBytes("UTF-8");
			// The body is drawn with animation 5, and afterwards the value read here is restored,
			// so the counter below uses the style that was set before the body.
			byte previousAnimation = sprites[2].animation;
			sprites[2].setAnimation(5);
			short[] arrayOfShort = sprites[2].wrapText(arrayOfByte, 191);
			sprites[2].drawBlock(arrayOfByte, arrayOfShort, 8, 100, 0, -1, 6);
			sprites[2].setAnimation(previousAnimation);
			// page counter "current/total" with arrows on either side
			sprites[2].drawString(new StringBuffer().append(pageIndex + 1)
					.append("/").append(netPort).toString(), 104, 184, 3);
			// The arrows sit arrowGap pixels outside the counter, using Sprite.textWidth left by
			// drawString; e.g. a 20-pixel counter with arrowGap 4 puts the left arrow at 104 - 10
			// - 4 = 90 and the right one at 118.
			if (pageIndex > 0)
				sprites[9].paint(paramGraphics, 12,
						104 - (Sprite.textWidth >> 1) - arrowGap, 184, 0);
			if (pageIndex < netPort - 1)
				sprites[9].paint(paramGraphics, 11,
						104 + (Sprite.textWidth >> 1) + arrowGap, 184, 0);
		} catch (Exception exception) {}
	}

	/**
	 * Clears to black, stops sound 12 if it is playing, and picks the row layout and page body
	 * from menuMode: 1 draws the callout page with the callout at (155, 109), 0 draws the help
	 * text pages, and any other value draws the default page.
	 */
	private static void drawHelpScreen(Graphics paramGraphics) {
		if (SoundPlayer.isPlaying(12))
			SoundPlayer.stop();
		paramGraphics.setColor(0);
		paramGraphics.fillRect(0, 0, 208, 204);
		if (menuMode == 2) {
			drawSlidingRows(paramGraphics, 1, 0, 127, 96, false, false);
		} else if (menuMode == 1) {
			drawSlidingRows(paramGraphics, 1, 0, 130, 90, false, false);
		} else {
			drawSlidingRows(paramGraphics, 1, 0, 114, 102, false, false);
		}
		sprites[2].setAnimation(2);
		if (menuMode == 1) {
			calloutX = 155;
			calloutY = 109;
		}
		drawBottomBar(paramGraphics, 48, 3);
		if (menuMode == 1) {
			drawCalloutPage(paramGraphics);
			return;
		}
		if (menuMode == 0) {
			drawHelpPage(paramGraphics);
			return;
		}
		drawDefaultPage(paramGraphics);
	}

	/**
	 * Advances the scroller by one frame. creditsScroll has 8 fraction bits, so adding 384 moves
	 * it by 1.5 per frame before drawStoryText shifts it down. For the first ten frames
	 * creditsStart and creditsAngle slide by their speeds. After that, once elapsedMs2 reaches
	 * 866, keys either leave through setGameState(1) or reveal and turn pages. After the last
	 * page, the slides run backwards while cooldown3 counts down by frame time.
	 */
	private void updateStory() {
		int maxDepth;
		this.creditsScroll += 384;
		// drawBottomBar gets autoSaveTimer: 24 when gameMode is 9 and level2 is a multiple of 7,
		// 43 for modes other than 9 and 7, and otherwise the value is left unchanged.
		if (this.level2 % 7 == 0 && this.gameMode == 9) {
			this.autoSaveTimer = 24;
		} else if (this.gameMode != 9 && this.gameMode != 7) {
			this.autoSaveTimer = 43;
		}
		// Until the end, scrollOffset climbs toward 0 by half the frame delta and is clamped
		// there; e.g. -100 with a delta of 40 becomes -80.
		if (!this.isFinished) {
			this.scrollOffset += this.frameDelta2 / 2L;
			if (this.scrollOffset > 0)
				this.scrollOffset = 0;
		}
		if (this.frameCounter > 10) {
			if (this.elapsedMs2 < 866L)
				return;
			// Bit 0x100000 leaves only in the same two mode cases that set autoSaveTimer, with
			// actionType 1 or 2; in any other mode the key does nothing.
			if ((this.keyMask & 0x100000) != 0) {
				if (this.level2 % 7 == 0 && this.gameMode == 9) {
					this.actionType = 1;
					setGameState(1);
				} else if (this.gameMode != 9 && this.gameMode != 7) {
					this.actionType = 2;
					setGameState(1);
				}
			} else if ((this.keyMask & 0x80810) != 0) {
				// maxDepth is how far creditsScroll >> 8 must reach for the page to count as
				// shown. Element 0 of lineEnds is the line count, pages hold 10 lines, and there
				// are two entries per line; e.g. with 25 lines on page 2, 25 < 30 makes it the
				// last page, and maxDepth is the text length minus lineEnds[39].
				if (this.creditsPageCount == 1) {
					maxDepth = this.creditsText.length();
				} else if (Sprite.lineEnds[0] < (this.creditsPage + 1) * 10) {
					maxDepth = this.creditsText.length() - Sprite.lineEnds[
							this.creditsPage * 10 * 2 - 1];
				} else {
					maxDepth = Sprite.lineEnds[(
							this.creditsPage + 1) * 10 * 2 - 1];
				}
				// first press reveals the whole page, the next one turns it
				if (this.creditsScroll >> 8 < maxDepth) {
					// Jumping to the full text length, in fixed point, makes the next key press
					// always take the page-turn branch.
					this.creditsScroll = this.creditsText
							.length() << 8;
				} else {
					this.creditsScroll = 0;
					this.creditsPage++;
					// Passing the last page sets isFinished and starts cooldown3 at 433, unless a
					// countdown is already running.
					if (this.creditsPage == this.creditsPageCount) {
						this.isFinished = true;
						if (cooldown3 <= 0)
							cooldown3 = 433;
					}
				}
				// A nonzero pendingAction makes drawStory repaint the full frame.
				this.pendingAction = -1;
			}
		} else {
			this.creditsStart -= this.creditsSpeed;
			this.creditsAngle += this.creditsMaxScroll;
			this.pendingAction = -1;
		}
		// The same speeds are applied in reverse, so once finished the scroller slides back out.
		if (this.isFinished) {
			this.creditsAngle -= this.creditsMaxScroll;
			this.creditsStart += this.creditsSpeed;
			this.scrollOffset -= (int)(this.frameDelta2 / 2L);
			if (cooldown3 > 0) {
				cooldown3 = (int)(cooldown3 - this.frameDelta2);
				if (cooldown3 <= 0) {
					// When the countdown crosses zero, the state held in frameStep is entered and
					// errorIcon, which drawBackdrop paints, is released.
					setGameState(frameStep);
					this.errorIcon = null;
				}
			}
		}
	}

	/**
	 * Paints the full frame only while pendingAction is nonzero. The text layer is added once
	 * elapsedMs2 reaches 866 and no countdown is running.
	 */
	private void drawStory(Graphics paramGraphics) {
		// & ~0 keeps every bit, so this is true for any nonzero pendingAction.
		if ((this.pendingAction & ~0) != 0) {
			// Column 4 of the current levelTable row chooses the barColors pair for the top
			// gradient.
			fillGradient(0, 0, 208, 20,
					barColors[levelTable[this.levelIndex][4]][0],
					barColors[levelTable[this.levelIndex][4]][1], paramGraphics);
			paramGraphics.drawImage(boardImage, 0, 20, 20);
			// After the finish, the rows drop one pixel for every 8 units that cooldown3 falls
			// below 173; at 93 the y is 54 + 80 / 8 = 64.
			if (this.isFinished && cooldown3 < 173) {
				drawSlidingRows(paramGraphics, 1, 1, 70,
						54 + (173 - cooldown3) / 8, false, true);
			} else {
				drawSlidingRows(paramGraphics, 1, 1, 70, 54, false, true);
			}
			// Modes 9 and 10 add a 33-pixel strip at y 160 with resource 90 + levelIndex drawn at
			// scrollOffset + 8, so it slides as scrollOffset moves toward 0.
			if (this.gameMode == 9 || this.gameMode == 10) {
				paramGraphics.setColor(this.backgroundColor);
				paramGraphics.fillRect(0, 160, 208, 33);
				sprites[6].paint(paramGraphics, 14, 104, 159, 0);
				sprites[3].drawImage(
						loadResource(90 + this.levelIndex),
						this.scrollOffset + 8, 165, 6);
				drawLabelRow(paramGraphics, this.scrollOffset,
						this.levelIndex, 128);
			}
			drawBackdrop(paramGraphics);
			drawBottomBar(paramGraphics, this.autoSaveTimer,
					this.bannerId);
		}
		if (cooldown3 > 0 || this.elapsedMs2 < 866L)
			return;
		drawStoryText();
	}

	/**
	 * The clip is reset to the full area before the icon is drawn. creditsStart has 8 fraction
	 * bits, so the 53248 set by resetState puts the icon at x 208.
	 */
	private static void drawBackdrop(Graphics paramGraphics) {
		Sprite.paintBackdrop(paramGraphics);
		paramGraphics.setClip(0, 0, 208, 204);
		paramGraphics.drawImage(errorIcon, creditsStart >> 8, 192, 40);
	}

	/**
	 * Rewraps creditsText to 119 pixels on every call and stores the table in Sprite.lineEnds, so
	 * updateStory's page limits come from the most recent draw. Draws up to 10 lines from line
	 * creditsPage * 10, shifted down by creditsAngle >> 8.
	 */
	private static void drawStoryText() {
		try {
			byte[] arrayOfByte = creditsText.getBytes(
					"UTF-8");
			sprites[2].setStyle(levelTable[levelIndex][3]);
			sprites[2].setAnimation(2);
			Sprite.lineEnds = sprites[2].wrapText(arrayOfByte, 119);
			short s = 0;
			// s is the last entry of the previous page, so the reveal count from creditsScroll is
			// measured from the start of the current page.
			if (creditsPage != 0)
				s = Sprite.lineEnds[creditsPage * 10 * 2 - 1];
			sprites[2].drawLines(arrayOfByte, Sprite.lineEnds, 12,
					10 + (creditsAngle >> 8) + 15 - 6,
					creditsPage * 10, 10, 20,
					s + (creditsScroll >> 8));
		} catch (Exception exception) {}
	}

	/**
	 * Saves the current state, keeps the bytes and the flag for updateReset and drawLoadedPage,
	 * and switches to state 11.
	 */
	private static void loadStory(byte[] paramArrayOfByte,
			boolean paramBoolean) {
		pushState();
		packetBuffer = paramArrayOfByte;
		netActive = paramBoolean;
		setGameState(11);
	}

	/**
	 * Exceptions from the number grid are ignored. The panel height is the line count times the
	 * step i plus 10; e.g. 3 lines with a step of 12 gives 46.
	 */
	private static void drawLoadedPage(Graphics paramGraphics) {
		paramGraphics.setColor(858189);
		paramGraphics.fillRect(0, 0, 208, 204);
		if (activeMenu != animCodes && activeMenu == bufferA) {
			try {
				drawNumberGrid(paramGraphics);
			} catch (Exception e) {
			}
		}
		paramGraphics.setClip(0, 0, 208, 204);
		sprites[2].reset();
		short[] arrayOfShort = sprites[2].wrapText(packetBuffer,
				140);
		sprites[2].setAnimation(1);
		int i;
		drawPanel(paramGraphics, 140,
				(i = sprites[2].animation
						+ sprites[2].getLineHeight())
						* arrayOfShort[0] + 10);
		// text blinks
		if (frameCounter % 5 != 0)
			sprites[2].drawWrapped(paramGraphics, packetBuffer,
					arrayOfShort, 104, 102, 0, -1, 3);
	}

	/**
	 * On frame 1 with netActive set, the game is saved once and the flag is cleared so the save
	 * does not repeat. Frames below 5 ignore input; after that, any key or a frame past 100 drops
	 * packetBuffer and pops the state pushed by loadStory.
	 */
	private static void updateReset() {
		if (frameCounter == 1 && netActive) {
			netActive = false;
			saveGame();
		}
		if (frameCounter < 5)
			return;
		if (keyMask != 0 || frameCounter > 100) {
			packetBuffer = null;
			popState();
		}
	}

	/**
	 * Copies the stored level inventory[id] of one skill into the field that skill drives. Where
	 * there is a table, only levels 0 to 3 are mapped, and any other level leaves the field
	 * unchanged. Ids with no case change nothing. Offset cases add to the level; e.g. level 2 of
	 * skill 1 gives cursor 4.
	 */
	private static void applySkillLevel(int paramInt) {
		switch (paramInt) {
		case 0:
			fireMode = (byte)(inventory[paramInt] + 1);
			break;
		case 1:
			cursor = 2 + inventory[paramInt];
			break;
		case 10:
			if (inventory[paramInt] == 0) {
				cursorX3 = 1;
			} else if (inventory[paramInt] == 1) {
				cursorX3 = 2;
			} else if (inventory[paramInt] == 2) {
				cursorX3 = 4;
			} else if (inventory[paramInt] == 3) {
				cursorX3 = 30;
			}
			break;
		case 2:
			if (inventory[paramInt] == 0) {
				fadeTimer = 23500L;
			} else if (inventory[paramInt] == 1) {
				fadeTimer = 23500L;
			} else if (inventory[paramInt] == 2) {
				fadeTimer = 28200L;
			} else if (inventory[paramInt] == 3) {
				fadeTimer = 1471228928L;
			}
			break;
		case 3:
			locked = false;
			if (inventory[paramInt] == 1)
				locked = true;
			break;
		case 4:
			nextLevel = inventory[paramInt];
			break;
		case 5:
			comboCount3 = inventory[paramInt];
			break;
		case 6:
			if (inventory[paramInt] == 0) {
				damage = 1;
			} else if (inventory[paramInt] == 1) {
				damage = 2;
			} else if (inventory[paramInt] == 2) {
				damage = 4;
			} else if (inventory[paramInt] == 3) {
				damage = 30;
			}
			break;
		case 7:
			if (inventory[paramInt] == 0) {
				healthBonus = 4;
			} else if (inventory[paramInt] == 1) {
				healthBonus = 5;
			} else if (inventory[paramInt] == 2) {
				healthBonus = 6;
			} else if (inventory[paramInt] == 3) {
				healthBonus = 100;
			}
			break;
		case 8:
			difficulty2 = inventory[paramInt];
			// maxSpeed2 follows difficulty2 as 3, 6, 8, 8; any other level keeps the old speed.
			switch (difficulty2) {
			case 0:
				maxSpeed2 = 3;
				break;
			case 1:
				maxSpeed2 = 6;
				break;
			case 2:
				maxSpeed2 = 8;
				break;
			case 3:
				maxSpeed2 = 8;
				break;
			}
			break;
		case 12:
			cameraY2 = 2 + inventory[paramInt];
			break;
		case 13:
			extraFlag = inventory[paramInt];
			break;
		}
	}

	/**
	 * With paramBoolean false it only reports whether a purchase is possible; with true it also
	 * buys. Skills 14 and 15 can be bought again and again, always priced at level 0, and they
	 * raise bgColorIndex by 1 or 5, capped at 99 (97 + 5 becomes 99). Other skills rise one level
	 * at a time up to cardData[id][2]. A purchase sets bestDistance to the new balance and adds
	 * the price to achievementTimes[15]. applySkillLevel runs whenever paramBoolean is true, even
	 * when nothing was bought.
	 */
	private static boolean upgradeSkill(int paramInt,
			boolean paramBoolean) {
		long l = 0L;
		boolean bool = false;
		if (paramInt == 14) {
			if ((l = skillCost(paramInt, 0)) >= 0L
					&& bgColorIndex < 99) {
				if (paramBoolean) {
					bestDistance = l;
					bgColorIndex++;
					if (bgColorIndex > 99)
						bgColorIndex = 99;
					achievementTimes[15] +=
							(cardData[paramInt][3] * 1000);
				}
				bool = true;
			}
		} else if (paramInt == 15) {
			if ((l = skillCost(paramInt, 0)) >= 0L
					&& bgColorIndex < 99) {
				if (paramBoolean) {
					bestDistance = l;
					bgColorIndex += 5;
					if (bgColorIndex > 99)
						bgColorIndex = 99;
					achievementTimes[15] +=
							(cardData[paramInt][3] * 1000);
				}
				bool = true;
			}
		} else if (inventory[paramInt] < cardData[paramInt][2]
				&& (l = skillCost(paramInt,
						inventory[paramInt])) >= 0L) {
			if (paramBoolean) {
				bestDistance = l;
				achievementTimes[15] +=
						(cardData[paramInt][3
								+ inventory[paramInt]] * 1000);
				inventory[paramInt]++;
			}
			bool = true;
		}
		if (paramBoolean)
			applySkillLevel(paramInt);
		return bool;
	}

	/**
	 * Counts the true entries of unlocked; resetState stores this count in difficulty.
	 */
	private static int countCollected() {
		int i = 0;
		for (int j = 0; j < unlocked.length; j++) {
			if (unlocked[j])
				i++;
		}
		return i;
	}

	// remaining balance after the purchase, or -1 if not enough collected
	private static long skillCost(int paramInt1,
			int paramInt2) {
		// The required count is 5/8 of cardData[id][6 + level], rounded down and capped at 35;
		// e.g. 40 needs 25, and 64 gives 40, which is capped to 35. The price is cardData[id][3 +
		// level] thousands, so a short balance gives a negative result, which upgradeSkill refuses
		// just as it refuses -1.
		int i;
		if ((i = cardData[paramInt1][6 + paramInt2] * 5 / 8) > 35)
			i = 35;
		int j;
		if ((j = countCollected()) < i)
			return -1L;
		return bestDistance - cardData[paramInt1][3 + paramInt2] * 1000;
	}

	/**
	 * Prepares the skill menu: it saves, resets navigation to state 0 with row, column, slide and
	 * pull at zero, loads the images, and puts creditsStart at 208 in fixed point.
	 */
	private static void resetState() {
		difficulty = (byte)countCollected();
		saveGame();
		menuState2 = 0;
		rowIndex = 0;
		colIndex = 0;
		scrollOffset2 = 0;
		pullOffset = 0;
		loadHelpImage(0);
		loadSprite(44, 31);
		creditsStart = 53248;
		flags = 16384;
	}

	/**
	 * Runs the skill menu as states. 0 pulls the panel open, 1 picks a row of partyOrder, 2 picks
	 * a column of cells[row], and 3 confirms, where a confirmFlag of 0 means buy. Every visible
	 * change sets flags to 16384.
	 */
	private static void updateMenu() {
		// A nonzero slide is forced to 61 or -61, past the 60 threshold, so the index steps on the
		// same call.
		if (scrollOffset2 > 0)
			scrollOffset2 = 61;
		if (scrollOffset2 < 0)
			scrollOffset2 = -61;
		if (scrollOffset2 > 0) {
			scrollOffset2 += (int)(frameDelta2 / 5L);
			if (scrollOffset2 > 60) {
				// The index wraps; with 3 rows, a positive slide from row 0 gives (0 + 3 - 1) % 3
				// = 2.
				if (menuState2 == 1) {
					rowIndex = (rowIndex + partyOrder.length - 1)
							% partyOrder.length;
				} else if (menuState2 == 2) {
					colIndex = (colIndex + (cells[rowIndex]).length
							- 1) % (cells[rowIndex]).length;
				}
				scrollOffset2 = 0;
				flags = 16384;
			}
		}
		if (scrollOffset2 < 0) {
			scrollOffset2 -= (int)(frameDelta2 / 5L);
			if (scrollOffset2 < -60) {
				if (menuState2 == 1) {
					rowIndex = (rowIndex + 1) % partyOrder.length;
				} else if (menuState2 == 2) {
					colIndex = (colIndex + 1)
							% (cells[rowIndex]).length;
				}
				scrollOffset2 = 0;
				flags = 16384;
			}
		}
		switch (menuState2) {
		case 0:
			if (pullOffset > 0) {
				// The pull grows by frameDelta2 / 10 * 208 / 240 in integer steps; a delta of 50
				// gives 5 * 208 / 240 = 4.
				pullOffset += (int)(frameDelta2 / 10L * 208L / 240L);
				flags = 16384;
			}
			if ((keyMask & 0x810) != 0
					|| (keyMask & 0x80000) != 0) {
				flags = 16384;
				if (pullOffset == 0)
					pullOffset += (int)(frameDelta2 / 10L
							* 208L / 240L);
			}
			if ((keyMask & 0x100000) != 0) {
				closeMenu();
				setGameState(26);
			}
			if (pullOffset >= 26) {
				pullOffset = 26;
				menuState2 = 1;
			}
			break;
		case 1:
			// Navigation keys are read only while no slide is running, and a slide starts only
			// when the index is not already at its end.
			if (scrollOffset2 == 0) {
				if ((keyMask & 0x1008) != 0) {
					if (rowIndex < partyOrder.length - 1)
						scrollOffset2 -= (frameDelta2 / 5L);
					flags = 16384;
				}
				if ((keyMask & 0x404) != 0) {
					if (rowIndex > 0)
						scrollOffset2 += (frameDelta2 / 5L);
					flags = 16384;
				}
				if ((keyMask & 0x810) != 0
						|| (keyMask & 0x80000) != 0) {
					flags = 16384;
					menuState2 = 2;
				}
			}
			if ((keyMask & 0x100000) != 0) {
				flags = 16384;
				closeMenu();
				setGameState(26);
			}
			break;
		case 2:
			if (scrollOffset2 == 0) {
				if ((keyMask & 0x1008) != 0) {
					if (colIndex < (cells[rowIndex]).length - 1)
						scrollOffset2 -= (frameDelta2 / 5L);
					flags = 16384;
				}
				if ((keyMask & 0x404) != 0) {
					if (colIndex > 0)
						scrollOffset2 += (frameDelta2 / 5L);
					flags = 16384;
				}
				if ((keyMask & 0x810) != 0
						|| (keyMask & 0x80000) != 0) {
					flags = 16384;
					// This call only checks; state 3 is entered only when the skill is affordable,
					// with confirmFlag 1 preselected.
					if (upgradeSkill(cells[rowIndex][colIndex],
							false)) {
						menuState2 = 3;
						confirmFlag = 1;
					}
				}
			}
			if ((keyMask & 0x100000) != 0) {
				flags = 16384;
				colIndex = 0;
				menuState2 = 1;
			}
			break;
		case 3:
			// Bits 0x101 select 0, the buy option; bits 0x4002 select 1.
			if ((keyMask & 0x101) != 0) {
				confirmFlag = 0;
				flags = 16384;
			} else if ((keyMask & 0x4002) != 0) {
				confirmFlag = 1;
				flags = 16384;
			}
			if ((keyMask & 0x810) != 0
					|| (keyMask & 0x80000) != 0) {
				// The skill is bought and the game saved only when confirmFlag is 0. Confirming or
				// pressing 0x100000 both return to state 2.
				if (confirmFlag == 0) {
					upgradeSkill(cells[rowIndex][colIndex], true);
					saveGame();
				}
				menuState2 = 2;
				flags = 16384;
			}
			if ((keyMask & 0x100000) != 0) {
				menuState2 = 2;
				flags = 16384;
			}
			break;
		}
	}
}
