/*
 * Holds the game's whole state in static fields and provides level loading, record parsing and the
 * per-frame update and paint steps for effects, shots and collectable items. A level loader reads
 * a packed map resource and copies randomly chosen three-row strips into a 20-row tile grid. It
 * then parses the trailing records, lays the grid out through layoutLayer and gives some actors a
 * random entry from spawnTable2. Each pool (particles, decors, bullets, items) is a fixed array
 * whose live entries sit at the front, counted by a separate field. Finished entries are removed
 * by moving the last live entry into the freed slot, so order is not kept. The arrays must be
 * allocated before the spawn and update methods run.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld extends Canvas implements Runnable {
	public static String version = "x.x.x";
	public static boolean running = true;
	public static int actionsLeft;
	public static boolean[] unlockedFlags, completedFlags;
	public static boolean isBonusMode;
	public static int selectedItem, level;
	public static Racer[] players;
	public static Indicator[] sprites;
	public static Missile[] actors;
	public static byte lives;
	public static byte mode;
	public static int[][] colorTable;
	public static Graphics xg;
	public static Image back;
	public static Graphics gr2;
	public static int back_x, back_y;
	public static int anchorY, dragDeltaX, baseScroll, cursorX, selectedCount;

	public static short[][] tileMap;
	public static short[][] tileIds;
	public static short[][][] mapData;
	public static short[][][] altLayers;
	public static short[][] cellMap;
	public static MapEntity[] actors2;
	public static int actorCount2, bestScore, activeCount2, baseSpeed;
	public static int mapWidth, mapHeight;
	public static int bonus;
	public static int actionCount;
	public static AnimatedSprite[] effectsB;
	public static int groupCount;
	public static int[] spawnTable2;
	public static Image background;
	public static boolean dirty2, introDone;
	public static AnimatedSprite[] decors;
	/**
	 * decorCount is the number of live entries at the front of decors, capped at 170 by
	 * spawnEffect; effectsCTimer gates spawns of types other than 58.
	 */
	public static int decorCount, effectsCTimer;
	public static AnimatedSprite[] particles;
	public static int decoCount;
	public static long lastClickTime;
	public static boolean shotAlternate;
	public static AnimatedSprite[] bullets;
	/**
	 * Number of live bullets at the front of bullets; spawnShot refuses new shots once it reaches
	 * 20.
	 */
	public static int confirmMode;
	public static AnimatedSprite[] items;
	public static int itemCount;
	public static int activeCount;
	public static int[] waveQueue;
	public static int loadingProgress;
	/**
	 * Five unsigned 16-bit values filled by readScrollData.
	 */
	public static int[] levelParams;
	public static int bonus2, shotsFired;
	
	// --- Level initialization handlers ---
	private static void loadLevelOne() {
			// Modes 1 and 6 get the same table as the default case; entries may repeat, which
			// makes those ids more likely when drawn at random.
			switch (mode) {
				case 1:
				case 6:
					spawnTable2 = new int[]{1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 13, 15, 16, 17, 18, 20, 22, 23, 24, 28, 29, 30, 31, 1, 1, 6, 6, 6, 6, 6, 6, 22, 22, 22, 22, 9, 9, 9};
					break;
				case 3:
					spawnTable2 = new int[]{32, 2, 3, 4, 5, 6, 7, 9, 10, 11, 13, 15, 16, 17, 18, 20, 22, 23, 24, 28, 29, 30, 31, 32, 32, 22, 22, 22, 22, 9, 9, 9};
					break;
				case 4:
					spawnTable2 = new int[]{1, 4, 5, 7, 9, 10, 11, 13, 20, 20, 29, 30, 31, 1, 1, 9, 9, 9};
					break;
				case 8:
					spawnTable2 = new int[]{10, 10, 4, 4, 4, 10, 10, 2, 3, 10, 10, 5, 6, 6, 6, 10, 10, 12, 16, 22, 24, 27, 28, 29, 30, 31, 12, 10, 10};
					break;
				default:
					spawnTable2 = new int[]{1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 13, 15, 16, 17, 18, 20, 22, 23, 24, 28, 29, 30, 31, 1, 1, 6, 6, 6, 6, 6, 6, 22, 22, 22, 22, 9, 9, 9};
			}
		try{
			int i, tmp_y, tmp_x;
			bonus = 0;
			actionCount = 0;
			// Layout of the resource: byte 0 is the width, byte 1 the height, tile bytes start at
			// offset 4 in row-major order, and records follow them.
			byte[] res = loadResourceChunk(79);
			mapWidth = (int) res[0] & 255;
			mapHeight = (int) res[1] & 255;
			byte[] tmp = new byte[mapWidth*mapHeight];
			System.arraycopy(res, 4, tmp, 0, mapWidth*mapHeight);
			// tileIds is indexed [x][y], so the row-major byte at x + y * mapWidth lands in column
			// x, row y.
			tileIds = new short[mapWidth][mapHeight];
			tileMap = new short[mapWidth][20];
			cellMap = new short[mapWidth][20];
			for (i=0; i < cellMap.length; i++) 
				for(int j=0; j < cellMap[0].length; j++) 
					cellMap[i][j] = -1;
			bestScore = 0;
			for (tmp_y = 0; tmp_y < mapHeight; tmp_y++) {
				for (tmp_x = 0; tmp_x < mapWidth; tmp_x ++) {
					tileIds[tmp_x][tmp_y] = (short) (incrementTile(tmp[tmp_x + tmp_y * mapWidth]) & 255);
				}
			}
			parseRecords(res, 4 + mapWidth*mapHeight);
			mapData = null;
			altLayers = null;
			// Strips are placed from row 1 downward: each strip advances the row by
			// randomBelow(3), writes three rows, then advances by 3.
			tmp_y = 1;
			boolean good = false;
			for (i = 0; i < 4; i++) {
				int what = 75;
				// After the first strip, the source range widens from 75 to 85 until a strip at 75
				// or above has been picked; after that it is 75 again.
				if (i != 0 && !good) 
					 what = 80+5;
				int elem_y = randomBelow(what);
				if (elem_y >= 75) {
					good = true;
				}
				tmp_y += randomBelow(3);
				// A strip starting at row 17 or later would reach past row 19 of the 20-row grid,
				// so it is skipped.
				if (tmp_y >= 17) 
					continue;
				for (int j = 0; j < 3; j++) {
					for (tmp_x = 0; tmp_x < mapWidth; tmp_x++) {
						// Source strip elem_y covers tileIds rows elem_y * 3 to elem_y * 3 + 2; a
						// source row beyond the resource height throws, and the catch then leaves
						// tileMap null.
						tileMap[tmp_x][tmp_y + j] = tileIds[tmp_x][elem_y * 3 + j];
						if (tileMap[tmp_x][j] != 0) {
							bestScore++;
						}
					}
				}
				tmp_y += 3;
			}
			// From here on mapHeight is the height of the built grid, not of the resource.
			mapHeight = 20;
			layoutLayer(tileMap, cellMap, 0);
			for (i = 0; i < actors2.length; i++) 
				if (actors2[i] != null && actors2[i].params[0] == 20) 
					actors2[i].pendingHits[0] = (int) spawnTable2[randomBelow(spawnTable2.length)];
		}catch (Exception e) {
			tileMap = null;
		}
	}
	
	private static void loadLevelTwo() {
		spawnTable2 = new int[]{2, 3, 6, 16, 17, 18, 22, 23, 24, 28, 4, 5, 29, 30, 31, 27, 12, 4, 5, 29, 30, 31, 27, 12, 4, 5, 29, 30, 31, 27, 12};
		try{
			int i, cur_x, cur_y, tmp_y, tmp_x;
			mapData = null;
			altLayers = null;
			bonus = 0;
			actionCount = 0;
			byte[] res = loadResourceChunk(80);
			mapWidth = (int) res[0] & 255;
			mapHeight = (int) res[1] & 255;
			tileMap = new short[mapWidth][20];
			cellMap = new short[mapWidth][20];
			for (i = 0; i < cellMap.length; i++) 
				for (tmp_y = 0; tmp_y < cellMap[0].length; tmp_y++) 
					cellMap[i][tmp_y] = -1;
			bestScore = 0;
			// tmp_y sets the spacing. For example, with tmp_y 2, tmp_x is 6: the first strip fills
			// rows 6 to 8 and the second rows 14 to 16. With tmp_y 0 they fill rows 8 to 10 and 14
			// to 16.
			tmp_y = 2 * randomBelow(2);
			tmp_x = 8 - tmp_y;
			// Both strips come from the same six-row block: the first uses its upper three rows
			// and the second its lower three.
			cur_y = randomBelow(mapHeight / 6) * 6;
			for (i = 0; i < 3; i++) {
				for (cur_x = 0; cur_x < mapWidth; cur_x++) {
					tileMap[cur_x][tmp_x + (int) i] = readTile(res, 4, cur_x, cur_y + (int) i, mapWidth);
					tileMap[cur_x][tmp_x + tmp_y + 6 + (int) i] = readTile(res, 4, cur_x, 3 + cur_y + (int) i, mapWidth);
					if (tileMap[cur_x][i] != 0) {
						bestScore += 2;
					}
				}
			}
			res = loadResourceChunk(80+1);
			// The strip from resource 81 goes between the two: with tmp_y 2, tmp_x becomes 6 + 3 +
			// 1 = 10, giving rows 10 to 12; with tmp_y 0 it gives rows 11 to 13.
			tmp_x += 3 + tmp_y / 2;
			cur_y = randomBelow(mapHeight / 3) * 3;
			for (i = 0; i < 3; i++) {
				for (cur_x = 0; cur_x < mapWidth; cur_x++) {
					tileMap[cur_x][tmp_x + (int) i] = readTile(res, 4, cur_x, cur_y + (int) i, mapWidth);
					if (tileMap[cur_x][i] != 0) {
						bestScore++;
					}
				}
			}
			mapHeight = 20;
			layoutLayer(tileMap, cellMap, 0);
			for (i = 0; i < actors2.length; i++) 
				if (actors2[i] != null && actors2[i].params[0] == 20) 
					actors2[i].pendingHits[0] = (int) spawnTable2[randomBelow(spawnTable2.length)];
		}catch (Exception e) {
			tileMap = null;
		}
	}

	/**
	 * Walks the record area by type byte: type 1 records take 3 bytes, and type 32 is read by
	 * readScrollData, which returns the index after the record.
	 */
	private static void parseRecords(byte[] data, int idx) {
		int len = data.length;
		while (idx < len) {
			switch(data[idx]) {
				case 1: {
					idx = idx + 3;
					break;
				}
				case 32: {
					idx = readScrollData(data, idx);
					break;
				}
			}
		}
	}
	
	private static int readScrollData(byte[] data, int idx) { //0x20
		// Skips the type byte and the six bytes after it, then reads five little-endian unsigned
		// 16-bit values; for example, bytes 0x34 0x12 give 0x1234, or 4660.
		idx += 7;
		levelParams = new int[5];
		levelParams[0] = ((int) data[idx++] & 255) + (((int) data[idx++] & 255) << 8);
		levelParams[1] = ((int) data[idx++] & 255) + (((int) data[idx++] & 255) << 8);
		levelParams[2] = ((int) data[idx++] & 255) + (((int) data[idx++] & 255) << 8);
		levelParams[3] = ((int) data[idx++] & 255) + (((int) data[idx++] & 255) << 8);
		levelParams[4] = ((int) data[idx++] & 255) + (((int) data[idx++] & 255) << 8);
		return idx;
	}
	
	private static int readSpriteRecord(byte[] data, int idx) {
		idx += 2;
		int param0 = ((int) data[idx++] & 255) + (((int) data[idx++] & 255) << 8);
		int param1 = ((int) data[idx++] & 255) + (((int) data[idx++] & 255) << 8);
		// Converts to signed only above 32768, so 65535 becomes -1 while 32768 stays positive.
		if (param0 > 32768) param0 -= 65536;
		if (param1 > 32768) param1 -= 65536;
		idx++;
		idx++;
		idx++;
		idx++;
		idx++;
		// waveQueue holds two entries here and is allocated only when it is null; each call writes
		// at loadingProgress and advances it by two.
		if (waveQueue == null) {
			loadingProgress = 0;
			waveQueue = new int[(Math.max(2,2))];
		}
		// The coordinates are kept shifted left by 8, matching the fixed-point positions used
		// elsewhere, plus a fixed offset.
		waveQueue[loadingProgress++] = 1792 + (param0 << 8);
		waveQueue[loadingProgress++] = 6912 + (param1 << 8);
		return idx;
	}
	
	private static int readMonsterRecord(byte[] data, int idx) {
		// Each call replaces waveQueue with a new 11-entry array. Every value is a little-endian
		// 16-bit pair; entries 0 and 1 are made signed, and entries 0, 1, 6, 7 and 8 are shifted
		// left by 8.
		waveQueue = new int[(Math.max(11,11))];
		idx += 2;
		waveQueue[0] = ((int) data[idx++] & 255) + (((int) data[idx++] & 255) << 8);
		if (waveQueue[0] > 32768) waveQueue[0] -= 65536;
		waveQueue[0] = waveQueue[0] << 8;
		waveQueue[1] = ((int) data[idx++] & 255) + (((int) data[idx++] & 255) << 8);
		if (waveQueue[1] > 32768) waveQueue[1] -= 65536;
		waveQueue[1] = waveQueue[1] << 8;
		idx++;
		waveQueue[2] = ((int) data[idx++] & 255) + (((int) data[idx++] & 255) << 8);
		waveQueue[3] = ((int) data[idx++] & 255) + (((int) data[idx++] & 255) << 8);
		waveQueue[4] = ((int) data[idx++] & 255) + (((int) data[idx++] & 255) << 8);
		waveQueue[5] = ((int) data[idx++] & 255) + (((int) data[idx++] & 255) << 8);
		waveQueue[6] = ((int) data[idx++] & 255) + (((int) data[idx++] & 255) << 8);
		waveQueue[6] = waveQueue[6] << 8;
		waveQueue[7] = ((int) data[idx++] & 255) + (((int) data[idx++] & 255) << 8);
		waveQueue[7] = waveQueue[7] << 8;
		waveQueue[8] = ((int) data[idx++] & 255) + (((int) data[idx++] & 255) << 8);
		waveQueue[8] = waveQueue[8] << 8;
		waveQueue[9] = ((int) data[idx++] & 255) + (((int) data[idx++] & 255) << 8);
		waveQueue[10] = ((int) data[idx++] & 255) + (((int) data[idx++] & 255) << 8);
		return idx;
	}
	
	private static int readEffectRecord(byte[] data, int idx) {
		idx += 2;
		int param2 = ((int) data[idx++] & 255) + (((int) data[idx++] & 255) << 8);
		int param3 = ((int) data[idx++] & 255) + (((int) data[idx++] & 255) << 8);
		idx++;
		int param4 = ((int) data[idx++] & 255) + (((int) data[idx++] & 255) << 8);
		int param5 = ((int) data[idx++] & 255) + (((int) data[idx++] & 255) << 8);
		int param6 = ((int) data[idx++] & 255) + (((int) data[idx++] & 255) << 8);
		int param7 = ((int) data[idx++] & 255) + (((int) data[idx++] & 255) << 8);
		int param8 = ((int) data[idx++] & 255) + (((int) data[idx++] & 255) << 8);
		int param9 = ((int) data[idx++] & 255) + (((int) data[idx++] & 255) << 8);
		int param10 = ((int) data[idx++] & 255) + (((int) data[idx++] & 255) << 8);
		int param11 = ((int) data[idx++] & 255) + (((int) data[idx++] & 255) << 8);
		int param12 = ((int) data[idx++] & 255) + (((int) data[idx++] & 255) << 8);
		// Values of 256 or more are made negative by subtracting 65536, so 65535 becomes -1.
		if (param10 >= 256) param10 -= 65536;		
		if (param11 >= 256) param11 -= 65536;		
		if (param12 >= 256) param12 -= 65536;		
		if (param5 >= 256) param5 -= 65536;	
		// At most 10 effect groups are kept, but later records are still consumed so the returned
		// index stays correct.
		if (groupCount < 10) {
			// The params array is reordered from the read order: params[0] is param4, params[3] is
			// param5, params[6] is param7 and params[8] is param6.
			effectsB[groupCount] = new AnimatedSprite((byte) 12, 0, 0, new int[]{param4, param2, param3, param5, 1024, param9, param7, param8, param6, param10 << 8, param11 << 8, param12 << 8}, (short)0);
			if ((effectsB[groupCount].params[0] == 2 || effectsB[groupCount].params[0] == 4) && param5 != 0) 
				effectsB[groupCount].params[6] = (param5 << 12) / 360;
			groupCount++;
		}
		return idx;
	}

	private static void fillGradient(int x1, int y1, int x2, int y2, int fromColor, int toColor, Graphics g) {
		// Each channel is held in 8.8 fixed point, with the whole value in bits 8 to 15, so the
		// per-line step can carry a fraction. From black to 0xFF0000 over 255 lines, red steps by
		// 65280 / 255 = 256, one level per line.
		int c0r = (fromColor & 16711680) >> 8;
		int c0g = fromColor & 65280;
		int c0b = (fromColor & 255) << 8;
		// y2 is the height in lines and x2 the width; a height of zero throws ArithmeticException
		// in these divisions.
		int dr = (((toColor & 16711680) >> 8) - c0r) / y2;
		int dg = ((toColor & 65280) - c0g) / y2;
		int db = (((toColor & 255) << 8) - c0b) / y2;
		for (int i = 0; i < y2; i++) {
			int color = (c0r & 65280) << 8 | c0g & 65280 | c0b >> 8;
			g.setColor(color);
			g.drawLine(x1, y1 + i, x1 + x2, y1 + i);
			c0r += dr;
			c0g += dg;
			c0b += db;
		}
	}
	
	private static void paintFrame(Graphics g) {
		if (introDone) {
			if (back == null) {
				// The buffer is built once, when the intro first paints, with seven pixels per map
				// cell plus two extra rows; background is drawn offset by -7 into it.
				back = Image.createImage((int) mapWidth * 7, mapHeight * 7 + 2);
				activeCount2 = baseSpeed = -1;
				bestScore = 0;
				gr2 = back.getGraphics();
				gr2.setClip(0, 0, mapWidth * 7, (int) mapHeight * 7 + 2);
				gr2.drawImage(background, -7, -7, 0);
			}
			countSlots(true);
			dirty2 = false;
			if (isBonusMode) {
				// In bonus mode the intro branch runs only once, so later frames go through the
				// dirty2 path.
				introDone = false;
			}
		}	else if (dirty2) {
			Indicator.draw(xg);
			countSlots(false);
			dirty2 = false;
		}	
		Indicator.draw(g);
		g.drawImage(background, 0, 20, 0);
	}
	
	/**
	 * Counts non-null entries in the first actorCount2 slots of actors2: activeCount2 counts the
	 * attackable ones and baseSpeed counts all. With computeTotal set, bestScore takes the total.
	 * A null actors2 leaves all counts unchanged.
	 */
	private static void countSlots(boolean computeTotal) {
		if (actors2 != null) {
			activeCount2 = baseSpeed = 0;
			for (int i = 0; i < actorCount2; i++) {
				if (actors2[i] != null) {
					if (actors2[i].attackable) 
						activeCount2++;
					baseSpeed++;
				}
			}
			if (computeTotal) 
				bestScore = baseSpeed;
		}
	}
	
	private static void updateDecos() {
		for (int i = 0; i < decoCount; i++) {
			if (particles[i] != null) {
				particles[i].step();
				if (particles[i].timeLeft == 0) { 
					// Moves the last live particle into this slot and decrements i, so the moved
					// one is stepped in this same pass.
					particles[i] = particles[--decoCount];
					particles[decoCount] = null;
					i--;
				}
			}
		}
	}
	
	private static void paintDecos(Graphics g) {
		for (int i = 0; i < decoCount; i++) 
			particles[i].render(g);
	}

	// Type 58 is always added; other types only when the throttle timer allows it
	public static void spawnEffect(short type, int arg0, int arg1, int x, int y) {
		if (decorCount >= 170) {
			return;
		}
		if (type != 58) {
			if (effectsCTimer < 0) {
				return;
			}
			// Each accepted spawn of another type resets the timer, which updateEffectsC advances
			// by one per frame.
			effectsCTimer = 0;
		}
		AnimatedSprite sprite = new AnimatedSprite((byte) 1, x, y, new int[]{arg0, arg1, 0}, type);
		decors[decorCount] = sprite;
		decorCount++;
	}

	private static void updateEffectsC() {
		updateDecos();
		effectsCTimer++;
		for (int i = 0; i < decorCount; i++) {
			if (decors[i] != null) {
				decors[i].step();
				if (decors[i].timeLeft == 0) { 
					decors[i] = decors[--decorCount];
					decors[decorCount] = null;
					i--;
				}
			}
		}
	}
	
	
	private static void paintEffectsC(Graphics g) {
		paintDecos(g);
		for (int i = 0; i < decorCount; i++) {
			decors[i].render(g);
		}
		if (decors[169] != null) {
			decors[169].render(g);
		}
		// Leaves the clip set for whatever is drawn after the effects.
		g.setClip(0, 20, 176, 166);
	}

	public static void spawnHit(int entityId) {
		spawnShot(entityId, 0);
	}

	public static void spawnShot(int shotType, int yOffset) {
		// Type 2 shots are also limited by bonus2 shots in total and are refused while any shot is
		// live.
		if (confirmMode >= 20) {
			return;
		}
		if (shotType == 2) {
			if (shotsFired >= bonus2) return;
			if (confirmMode > 0) return;
			shotsFired++;
		}
		if (shotType != 2) {
			SoundPlayer.play(-2, 1);
		}
		lastClickTime = System.currentTimeMillis();
		// The side alternates only when yOffset is at most 1, so a call with a larger offset
		// reuses the last side.
		if (yOffset <= 1) {
			shotAlternate = !shotAlternate;
		}
		int sx = 0;
		if (shotType == 0) {
			if (shotAlternate) {
				// Type 0 fires from one edge of the player, 5 pixels inward. For example, with
				// posX >> 8 at 80 and getLevelSize() at 30, the right shot starts at 90 and the
				// left at 70, both shifted back into fixed point.
				int px = (int)(players[0].posX >> 8);
				sx = (px + (players[0].getLevelSize() >> 1) - 5) << 8;
			} else {
				int px = (int)(players[0].posX >> 8);
				sx = (px - (players[0].getLevelSize() >> 1) + 5) << 8;
			}
		} else if (shotType == 1) {
			sx = players[0].posX;
		} else if (shotType == 2) {
			sx = players[0].posX;
		}
		int sy = players[0].posY;
		players[0].pendingBump = true;
		players[0].pushAmount = -3;
		if (shotType == 0) {
			// Positions are in 1/256 pixel, so this raises the start point by 10 pixels.
			sy -= 2560;
		}
		AnimatedSprite p = new AnimatedSprite((byte) 4, sx, sy + yOffset, new int[]{shotType}, (short) -1);
		bullets[confirmMode++] = p;
	}

	private static void updateShots() {
		for (int i = 0; i < confirmMode; i++) {
			bullets[i].advance();
			if (bullets[i].timeLeft == 0) {
				bullets[i] = bullets[--confirmMode];
				bullets[confirmMode] = null;
				i--;
			}
		}
	}

	private static void paintShots(Graphics g) {
		g.setClip(7, 27, 162, 163);
		for (int i = 0; i < confirmMode; i++) {
			bullets[i].paint(g);
		}
	}

	/**
	 * Also drops the array, so bullets must be allocated again before spawnShot is next called.
	 */
	private static void clearShots() {
		for (int i = 0; i < confirmMode; i++) {
			bullets[i] = null;
		}
		bullets = null;
		confirmMode = 0;
	}

	private static int addGiftSlot(int param0, int param1, int param2, boolean param3) {
		return addGift(param0, param1, param2, 0, 0, param3);
	}
	
	public static int addGift(int num, int x, int y, int cx, int cy, boolean collectable) {
		if (num == 0) return -1;
		if (activeCount < 2 && num < 51) return -1;
		if (num >= 51 && mode != 9) return -1;
		// Maps the level to a completion slot: four slots per block of seven levels, one per two
		// levels inside the block. For example, level 10 gives 4 + 3 / 2 = 5, and level 49 gives
		// 28, which becomes 16.
		int myGift = level / 7 * 4 + (level - (level / 7 * 7)) / 2;
		if (myGift >= 28) myGift -= 12;
		System.out.println(new StringBuffer().append("myGift: ").append(myGift).toString());
		if (num > 51 && completedFlags[myGift]) return -1;
		if (num == 51 && unlockedFlags[level]) return -1;
		int newid = 0;
		int flag = 0;
		if (collectable) flag = 1;
		// Life items count the current lives plus life items still on screen; at 99 or more the
		// item becomes type 8 instead.
		if (num == 1) {
			int lpres = lives;
			for (int i = 0; i < itemCount; i++) {
				if (items[i].params[0] == 1)
					lpres++;
			}
			if (lpres >= 99)
				num = 8;
		}
		if (num <= 33) {
			// cx and cy are pixel offsets, shifted into fixed point before being added to x and y.
			int px = x + (cx << 8);
			int py = y + (cy << 8);
			newid = num;
			AnimatedSprite sr = new AnimatedSprite((byte) 2, px, py, new int[]{newid, flag}, (short)18);
			items[itemCount++] = sr;
			actionsLeft++;
		} else if (num >= 51) {
			newid = num;
			AnimatedSprite sr = new AnimatedSprite((byte) 2, x, y, new int[]{newid, flag}, (short)19);
			items[itemCount++] = sr;
		}
		// Ids from 34 to 50 add nothing and return 0; refused gifts return -1.
		return newid;
	}

	private static void updateGifts() {
		for (int i = 0; i < itemCount; i++) {
			items[i].update();
			// params[9] picks the direction: items with 0 leave at the top and are caught by
			// players[2], while the others leave at the bottom and are caught by players[0].
			if (items[i].params[9] == 0) {
				if ((items[i].posY >> 8) < 27 - (int)items[i].params[6]) {
					itemCount--;
					items[i] = items[itemCount];
					items[itemCount] = null;
					i--;
				} else if (players[2] != null && (players[2].flags & 32) == 0 && items[i].collidesWith(players[2])) {
					// i is stepped back after useItem so that slot i is examined again.
					useItem(i, players[2]);
					i--;
				}
			} else {
				if ((items[i].posY >> 8) > 190 - (int)items[i].params[6] + 72) {
					itemCount--;
					items[i] = items[itemCount];
					items[itemCount] = null;
					i--;
				} else if ((players[0].flags & 32) == 0 && items[i].collidesWith(players[0]) && items[i].posY < 13056 * 4) {
					useItem(i, players[0]);
					i--;
				}
			}
		}
	}
	
}
