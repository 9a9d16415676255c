/*
 * Loads a level from packed resource chunks into static tile grids and an actor table, and later
 * removes actors from them again. loadLevel clears the previous level, reads the shared tile codes
 * and base map once, then either hands off to a mode-specific loader or parses a level chunk
 * itself. layoutLayer turns each non-empty tile into an actor through spawnActor, which records
 * the actor index in a mark grid. The chunk's trailing records then attach type codes to those
 * actors and build sprite groups. Every member is static and shares these fields, so tileCodes and
 * dataTable2 must be filled before any layout runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member shown is static, so there is only one level state, however many instances of the
 * canvas exist.
 */
public final class GameWorld extends Canvas implements Runnable {
    public static String version = "x.x.x";
    public static int bonusTimer;
    public static boolean paused;
    public static int frameCount;
    public static boolean running = true;
    public static boolean[] completedFlags;
    public static int cursorX3;
    public static int bestScore2;
    public static int phase;
    public static int combo2;
    public static byte mode;
    public static boolean soundOn;
    public static boolean autoFire;
    public static int ammoTimer;
    public static Graphics screenGraphics;
    public static Image backBuffer;
    public static Graphics offscreenGraphics;
    public static int anchorY;
    public static int dragDeltaX;
    public static int[] playerStats;
    public static int[][] extraData;
    /**
     * Holds one row of four ints per action layer, sized in loadLevel.
     */
    public static int[][] savedSpriteSlots;
    public static int blockedCount;
    public static int enemyCount;
    public static short[][] tileMap;
    public static short[][][] mapData;
    public static short bonusCode;
    public static short[][][] altLayers;
    public static short[][][] lowerTiles;
    public static AnimatedSprite[] effects;
    /**
     * Number of entries used in effects, which loadLevel reallocates with 30 slots and resets to
     * 0.
     */
    public static int effectCount;
    public static short[][] mapTiles;
    /**
     * Holds, for each cell of the main layer, the index into actors2 of the actor covering it, or
     * -1 for none.
     */
    public static short[][] cellMap;
    /**
     * Indexed by a tile value minus one; the low nibble and high nibble of each code select a unit
     * type, and a high nibble of 14 or 15 marks the right or bottom edge of a block.
     */
    public static byte[] tileCodes;
    public static MapEntity[] actors2;
    public static int actorCount2;
    /**
     * Counts the non-empty cells of the main tile layer while a level chunk is decoded.
     */
    public static int bestScore;
    public static int activeCount2;
    public static int bonusLevel;
    public static int mapWidth;
    public static int mapHeight;
    public static int bonus;
    public static int actionCount;
    /**
     * Packs four ints per entry (layer row, column, row within that layer, type code), so its 100
     * ints hold up to 25 entries.
     */
    public static int[] overlayEntries;
    public static AnimatedSprite[] effectsB;
    public static int groupCount;
    public static boolean introDone;
    public static int currentWave;
    public static int[] waveQueue;
    public static int[][] dataTable2;
    public static int[][] actorTable;


	/**
	 * Releases every actor found in the half-open rectangle from x1 to x2-1 and y1 to y2-1. Each
	 * release sweeps the whole cellMap, so later cells of the same actor already read -1 and the
	 * check below skips them.
	 */
	private static void clearTiles(int x1, int y1, int x2, int y2) {
		for (int x = x1; x < x2; x += 1) {
			for (int y = y1; y < y2; y += 1) {
				if (cellMap[x][y] >= 0) {
					releaseSprite(cellMap[x][y], 0);
				}
			}
		}
	}

	/**
	 * Passing -1 releases the members without sweeping cellMap; afterwards the group entry itself
	 * is set to null.
	 */
	private static void releaseGroup(int group) {
		if (effectsB[group] != null && effectsB[group].slots != null) {
			for (int slot = 0; slot < effectsB[group].slots.length; slot++) {
				if (effectsB[group].slots[slot] >= 0) {
					releaseSprite(effectsB[group].slots[slot], -1);
				}
			}
			effectsB[group] = null;
		}
	}
 
	/**
	 * A negative spriteId leaves actors2 alone. With clearCells 0, every cellMap cell holding the
	 * id is still reset to -1, and that sweep visits the whole map.
	 */
	private static void releaseSprite(int spriteId, int clearCells) {
		if (spriteId >= 0 && actors2[spriteId] != null) {
			// The footprint is drawn with null while the actor's references are still set, before
			// the slot is emptied.
			actors2[spriteId].drawFootprint(null);
			actors2[spriteId].sprite = null;
			actors2[spriteId].effect = null;
			actors2[spriteId] = null;
		}
		if (clearCells == 0) {
			for (int x = 0; x < cellMap.length; x++) {
				for (int y = 0; y < cellMap[0].length; y++) {
					if (cellMap[x][y] == spriteId) {
						cellMap[x][y] = -1;
					}
				}
			}
		}
	}

	/**
	 * Scans the grid row by row and spawns one actor for each non-empty tile whose code maps to a
	 * unit type, passing the raw 1-based tile value, the mark grid and the tag on to spawnActor.
	 */
	private static void layoutLayer(short[][] tiles, short[][] marks, int tag) {
		int start;
		int end;
		for (int y = 0; y < tiles[0].length; y++) {
			for (int x = 0; x < tiles.length; x++) {
				// Tile values are 1-based: 0 is empty, and a value of n reads tileCodes[n-1].
				int tileIndex = (tiles[x][y]&0xFF) - 1;
				if (tileIndex < 0) {
					continue;
				}
				
				int typeId = findUnitType(tileCodes[tileIndex] & 0x0F,(tileCodes[tileIndex] & 0xFF) >> 4);
				if (typeId < 0)
					continue;

				int width;
				int height;
				// Without a fixed size, a block reaches up to the tile whose code has high nibble 14 (right edge) or 15 (bottom edge)
				if (dataTable2[typeId][6] == 0 && dataTable2[typeId][7] == 0) {
					for (start = x; (start < tiles.length); start++) {
						if (tiles[start][y] > 0 && ((tileCodes[tiles[start][y]-1] & 0xFF) >> 4) == 14) {
							break;
						}
					}
					for (end = y; (end < tiles[0].length); end++) {
						if (tiles[x][end] > 0 && ((tileCodes[tiles[x][end]-1] & 0xFF) >> 4) == 15) {
							break;
						}
					}
					width = start - x + 1;
					height = end - y + 1;
				} else if (dataTable2[typeId][6] == 0) {
					for (start = x; (start < tiles.length); start++) {
						if (tiles[start][y] > 0 && ((tileCodes[tiles[start][y]-1] & 0xFF) >> 4) == 14) {
							break;
						}
					}
					end = y;
					width = start - x + 1;
					height = end - y + 1;
				} else if (dataTable2[typeId][7] == 0) {
					start = x;
					for (end = y; (end < tiles[0].length); end++) {
						if (tiles[x][end] > 0 && ((tileCodes[tiles[x][end]-1] & 0xFF) >> 4) == 15) {
							break;
						}
					}
					width = start - x + 1;
					height = end - y + 1;
				} else {
					start = x;
					end = y;
					width = dataTable2[typeId][6];
					height = dataTable2[typeId][7];
				}
				spawnActor(x, y, width, height, (int) (tiles[x][y]&0xFF), marks, tag);
			}
		}
	}


	/**
	 * The state reset below must run first, because the mode loaders and the parser fill the same
	 * static fields.
	 */
	private static void loadLevel(int levelId) {
		bonusLevel = 0;
		waveQueue = null;
		effectsB = null;
		groupCount = 0;
		activeCount2 = 1;
		// The old back buffer is drawn to the screen at offset 7,7 inside a 176 by 184 clip before
		// its reference is dropped.
		if (backBuffer != null) {
			screenGraphics.setClip(0, 0, 176, 184);
			screenGraphics.drawImage(backBuffer, 7, 7, 0);
		}
		backBuffer = null;
		offscreenGraphics = null;
		introDone = true;
		currentWave = 0;
		actors2 = null;
		actors2 = new MapEntity[1000];
		actorCount2 = 0;
		tileMap = (short[][]) null;
		cellMap= (short[][]) null;

		altLayers = (short[][][]) null;
		lowerTiles = (short[][][]) null;
		playerStats= null;
		extraData = (int[][]) null;
		savedSpriteSlots = (int[][]) null;
		effects = new AnimatedSprite[30];
		effectCount = 0;

		byte[] levelBytes;
		loadResource("/l", false);
		// The shared codes and base map are decoded only once; later loads reuse them while both
		// stay non-null.
		if (tileCodes == null || mapTiles == null) {
			tileCodes = loadResourceChunk(0);
			for (int idx = 0; idx < tileCodes.length; idx++) {
				tileCodes[idx] = (byte) (tileCodes[idx] & 0xFF);
			}

			byte[] mapBytes = loadResourceChunk(59);
			// The chunk starts with a four-byte header whose first two bytes give columns and
			// rows. The packed cells follow in row-major order, so cell col,row sits at col +
			// row*cols.
			int mapCols = mapBytes[0];
			int mapRows = mapBytes[1];
			mapTiles = new short[mapCols][mapRows];
			byte[] packed = new byte[mapCols * mapRows];
			System.arraycopy(mapBytes, 4, packed, 0, mapCols * mapRows);
			for (int row = 0; row < mapRows; row++) {
				for (int col = 0; col < mapCols; col++) {
					mapTiles[col][row] = (short) (incrementTile(packed[col + row * mapCols]) & 0xFF);
				}
			}
		}

		if (mode == 0 || mode == 5) {
			loadLevelTwo();
		} else if (mode == 2) {
			loadLevelData();
		} else if (mode == 3 || mode == 8 || mode == 1 || mode == 4 || mode == 6) {
			loadLevelOne();
		} else {
			// The level chunk header gives width, height, the number of bonus layers and the
			// number of action layers. The main layer follows, then bonus layers, then action
			// layers, each width*height bytes.
			try {
                bonus = 0;
                actionCount = 0;
                levelBytes = loadResourceChunk(2 + levelId);
                mapWidth = levelBytes[0];
                mapHeight = levelBytes[1];
                bonus = levelBytes[2];
                actionCount = levelBytes[3];

                byte[] levelData = new byte[mapWidth * mapHeight]; 
                System.arraycopy(levelBytes, 4, levelData, 0, mapWidth * mapHeight);
				int totalLength = levelBytes.length;

				tileMap = new short[mapWidth][mapHeight];
				cellMap = new short[mapWidth][mapHeight];
				// The outer loop runs over the first index (width) and the inner one over the
				// second (height), so every cell starts as -1, meaning no actor.
				for (int y = 0; y < cellMap.length; y++) {
					for (int x = 0; x < cellMap[0].length; x++) {
						cellMap[y][x] = -1;
					}
				}

				bestScore = 0;
				for (int row = 0; row < mapHeight; row++) {
					for (int col = 0; col < mapWidth; col++) {
						tileMap[col][row] = (short) (incrementTile(levelData[col + row * mapWidth]) & 0xFF);
						if ((tileMap[col][row] & 0xFF) != 0) {
							bestScore++;
						}
					}
				}

				mapData = (short[][][]) null;
				altLayers = (short[][][]) null;
				bonusCode = -1;
				if (bonus > 0) {
					mapData = new short[bonus][][];
				}
				if (actionCount > 0) {
					altLayers = new short[actionCount][][];
				}

				for (int layer = 0; layer < bonus + actionCount; layer++) {
					byte[] tileLayer = new byte[mapWidth * mapHeight];
					// Layer n of the combined list starts after the header and n+1 full grids,
					// because the main layer sits before it.
					System.arraycopy(levelBytes, 4 + mapWidth * mapHeight * (layer + 1), tileLayer, 0, mapWidth * mapHeight);
					if (layer < bonus) {
						mapData[layer] = new short[mapWidth][mapHeight];
					} else {
						altLayers[layer - bonus] = new short[mapWidth][mapHeight];
					}
					for (int y = 0; y < mapHeight; y++) {
						for (int x = 0; x < mapWidth; x++) {
							if (layer < bonus) {
								mapData[layer][x][y] = (short) (incrementTile(tileLayer[x + y * mapWidth]) & 0xFF);
							} else {
								altLayers[layer - bonus][x][y] = (short) (incrementTile(tileLayer[x + y * mapWidth]) & 0xFF);
							}
						}
					}
				}

				// The main layer is laid out before the records are read, so records can find its
				// actors through cellMap.
				layoutLayer(tileMap, cellMap, 0);

				overlayEntries = new int[100];

				if (actionCount > 0) {
					lowerTiles = new short[actionCount][][];
					playerStats = new int[4];
					extraData = new int[actionCount][4];
					savedSpriteSlots = new int[actionCount][4];
					// Each action layer gets its own mark grid, filled with -1 first and then laid
					// out with tag layer+1, so main-layer actors use tag 0.
					for (int layer = 0; layer < actionCount; layer++) {
						lowerTiles[layer] = new short[mapWidth][mapHeight];
						for (int x = 0; x < mapWidth; x++) {
							for (int y = 0; y < mapHeight; y++) {
								lowerTiles[layer][x][y] = -1;
							}
						}
						layoutLayer(altLayers[layer], lowerTiles[layer], layer+1);
					}
				}

				int spawnCount = 0;
				effectsB = new AnimatedSprite[10];
				int entryCount = 0;
				if (altLayers != null && altLayers.length > 0) {
					actorTable = new int[altLayers.length][];
				}

				// Records after the tile layers, each starting with a tag byte
				int dataStart = 4 + mapWidth * mapHeight * (bonus + actionCount + 1) + 3;
				if (dataStart < totalLength) {
					byte[] ai = new byte[totalLength - dataStart];
					System.arraycopy(levelBytes, dataStart, ai, 0, totalLength - dataStart);

					int pos = 0;
					while (pos < ai.length) {
						if (ai[pos] == 20 || ai[pos] == 21) {
							int subtype = 0;
							if (ai[pos] == 21) {
								subtype = 1;
							}
							// The tag byte and the byte after it are skipped. X and Y follow as
							// little-endian 16-bit values, and anything above 32768 is read as
							// negative by subtracting 65536.
							pos += 2;
							int rawX = (ai[pos++] & 0xFF) + ((ai[pos++] & 0xFF) << 8);
							int rawY = (ai[pos++] & 0xFF) + ((ai[pos++] & 0xFF) << 8);
							if (rawX > 32768) {
								rawX -= 65536;
							}
							if (rawY > 32768) {
								rawY -= 65536;
							}
							int layer = 0;
							int tileCol = rawX / 7;
							int tileRow = rawY / 7;
							pos++;
							// A 21 record adds 50 to the type code. For example, a raw type of 3
							// becomes 3+1+50 = 54, which is above 51. That checks
							// completedFlags[2]: if it is clear, bonusLevel becomes 3, and if it
							// is set, the code drops to 0.
							int typeCode = (ai[pos++] & 0xFF) + ((ai[pos++] & 0xFF) << 8) + 1 + subtype * 50;
							if (subtype == 1 && typeCode > 51) {
								if (completedFlags[typeCode - 51 - 1] == false) {
									bonusLevel = typeCode - 51;
								} else {
									typeCode = 0;
								}
							}

							// Records with a negative tile position are ignored.
							if (tileRow < 0 || tileCol < 0) {
							} else if (tileRow >= mapHeight) {
								// A row past the map height is treated as a stacked layer. For
								// example, with mapHeight 16, row 35 stores layer row 2 and row 3
								// in overlayEntries.
								int row = tileRow / mapHeight;
								int col = tileRow % mapHeight;
								overlayEntries[spawnCount * 4] = row;
								overlayEntries[spawnCount * 4 + 1] = tileCol;
								overlayEntries[spawnCount * 4 + 2] = col;
								overlayEntries[spawnCount * 4 + 3] = typeCode;
								spawnCount++;
							} else {
								// A column past the map width selects an action layer. For
								// example, with mapWidth 20, column 45 gives layer 2 and column 5,
								// which is looked up in lowerTiles[1].
								if (tileCol >= mapWidth) {
									layer = tileCol / mapWidth;
									tileCol %= mapWidth;
								}

								if (layer == 0) {
									if (cellMap[tileCol][tileRow] >= 0) {
										// The code goes into the first zero entry of the actor's
										// four pendingHits slots; when all four are taken, the
										// record has no effect.
										for (int slot = 0; slot < 4; slot++) {
											if (actors2[cellMap[tileCol][tileRow]].pendingHits[slot] == 0) {
												actors2[cellMap[tileCol][tileRow]].pendingHits[slot] = typeCode;
												break;
											}
										}
									}
								} else {
									if (lowerTiles != null && lowerTiles[layer - 1] != null && lowerTiles[layer - 1][tileCol][tileRow] >= 0) {
										for (int slot = 0; slot < 4; slot++) {
											if (actors2[lowerTiles[layer - 1][tileCol][tileRow]].pendingHits[slot] == 0) {
												actors2[lowerTiles[layer - 1][tileCol][tileRow]].pendingHits[slot] = typeCode;
												break;
											}
										}
									}
								}
							}
						} else if (ai[pos] == 30) {
							// Sprite, effect and monster records are parsed by their own readers,
							// which return the position just after the record.
							pos = readSpriteRecord(ai, pos);
							continue;
						} else if (ai[pos] == 22) {
							pos = readEffectRecord(ai, pos);
							continue;
						} else if (ai[pos] == 31) {
							pos = readMonsterRecord(ai, pos);
							continue;
						} else if (ai[pos] == 8) {
							int idx;
							pos++;
							int count = ai[pos++] & 0xFF;
							// Each value is sign-extended from 16 bits through the short cast.
							// Writing indices 13 and 14 below needs a row of at least 15, so the
							// record's count must be at least 12.
							actorTable[entryCount] = new int[count + 3];
							for (idx = 0; idx < count; idx++) {
								actorTable[entryCount][idx] = (short) ((ai[pos++] & 0xFF) + ((ai[pos++] & 0xFF) << 8));
							}
							actorTable[entryCount][13] = actorTable[entryCount][3] << 8;
							actorTable[entryCount][14] = actorTable[entryCount][4] << 8;
							entryCount++;
						} else if (ai[pos] == 1) {
							pos += 3;
						}
					}
				}
				// Actors created by the group layouts below will occupy slots from the first empty
				// one onward, so this index marks where group members begin.
				int freeSlot = 0;
				for (int idx = 0; idx < actors2.length; idx++) {
					if (actors2[idx] == null) {
						freeSlot = idx;
						break;
					}
				}

				for (int groupIdx = 0; groupIdx < groupCount; groupIdx++) {
					if (effectsB[groupIdx] == null) {
						continue;
					}
					
					// Each group's layout chunk is chosen by config[8] and laid out with a
					// negative tag, -1 for group 0, -2 for group 1, and so on.
					byte[] groupBytes = loadResourceChunk(60 + effectsB[groupIdx].config[8]);
					int groupCols = groupBytes[0] & 0xFF;
					int groupRows = groupBytes[1] & 0xFF;
					short[][] groupTiles = new short[groupCols][groupRows];
					short[][] groupMarks = new short[groupCols][groupRows];
					byte[] packed = new byte[groupCols * groupRows];
					System.arraycopy(groupBytes, 4, packed, 0, groupCols * groupRows);
					for (int y = 0; y < groupRows; y++) {
						for (int x = 0; x < groupCols; x++) {
							groupTiles[x][y] = (short) (incrementTile(packed[x + y * groupCols]) & 0xFF);
						}
					}
					layoutLayer(groupTiles, groupMarks, -(groupIdx + 1));

					dataStart = 4 + groupCols * groupRows;
					totalLength = groupBytes.length;
					if (dataStart < totalLength) {
						byte[] scriptData = new byte[totalLength - dataStart];
						System.arraycopy(groupBytes, dataStart, scriptData, 0, totalLength - dataStart);
						int pos = 0;
						while (pos < scriptData.length) {
							// Group records use the same format as the level records, but without
							// the bonus-level check or the layer and overlay handling.
							if (scriptData[pos] == 20 || scriptData[pos] == 21) {
								int subtype = 0;
								if (scriptData[pos] == 21) {
									subtype = 1;
								}
								pos += 2;
								int rawX = (scriptData[pos++] & 0xFF) + ((scriptData[pos++] & 0xFF) << 8);
								int rawY = (scriptData[pos++] & 0xFF) + ((scriptData[pos++] & 0xFF) << 8);
								if (rawX > 32768) {
									rawX -= 65536;
								}
								if (rawY > 32768) {
									rawY -= 65536;
								}
								int tileX = rawX / 7;
								int tileY = rawY / 7;
								pos++;
								int typeCode = (scriptData[pos++] & 0xFF) + ((scriptData[pos++] & 0xFF) << 8) + 1 + subtype * 50;

								if (tileY >= 0 && tileX >= 0) {
									if (groupMarks[tileX][tileY] >= 0) {
										for (int slot = 0; slot < 4; slot++) {
											if (actors2[groupMarks[tileX][tileY]].pendingHits[slot] == 0) {
												actors2[groupMarks[tileX][tileY]].pendingHits[slot] = typeCode;
												break;
											}
										}
									}
								}
							} else if (scriptData[pos] == 1) {
								pos += 3;
							}
						}
					}
					int slotCount = 0;
					int kept = 0;
					int stackOffset = 0;

					// Only the first config[9] actors found from freeSlot on become group members.
					// Any beyond that are removed, and enemyCount drops by 1 for speed up to 10,
					// by 1 for a 1x1 actor with speed up to 40, by 2 for a larger one, and by
					// nothing for kind 14 or faster actors.
					for (int entry = freeSlot; entry < actors2.length; entry++) {
						if (actors2[entry] != null) {
							if (slotCount >= effectsB[groupIdx].config[9]) {
								if (actors2[entry].kind != 14) {
									if (actors2[entry].speed <= 10) {
										enemyCount--;
									} else if (actors2[entry].speed <= 40) {
										if (actors2[entry].sizeX == 1 && actors2[entry].sizeY == 1) {
											enemyCount--;
										} else {
											enemyCount -= 2;
										}
									}
								}
								actors2[entry] = null;
							} else {
								// Mode 0 stacks members vertically, centred on config[1]. They run
								// downward from config[2] when config[12] is non-negative and
								// upward otherwise, with each member shifted by its sizeY in 1792
								// units plus config[12] per slot.
								if (effectsB[groupIdx].config[0] == 0) {
									if (actors2[entry].kind != 14) {
										actors2[entry].tileX = effectsB[groupIdx].config[1] - (actors2[entry].sizeX * 1792 >> 1);
										if (effectsB[groupIdx].config[12] >= 0) {
											actors2[entry].tileY = effectsB[groupIdx].config[2] + stackOffset * 1792;
										} else {
											actors2[entry].tileY = effectsB[groupIdx].config[2] - stackOffset * 1792;
										}
										actors2[entry].tileY += (entry - freeSlot) * effectsB[groupIdx].config[12];
										effectsB[groupIdx].slots[slotCount] = entry;
									}

									stackOffset += actors2[entry].sizeY;

									// A kind 14 actor still takes a slot and adds to the stacking
									// offset, but it is removed and its slot is set to -1.
									if (actors2[entry].kind == 14) {
										actors2[entry] = null;
										effectsB[groupIdx].slots[slotCount] = -1;
									}

									if (actors2[entry] != null) {
										kept++;
									}
									slotCount++;
								} else if (effectsB[groupIdx].config[0] == 1) {
									if (actors2[entry].kind != 14) {
										actors2[entry].tileX = effectsB[groupIdx].config[1] + stackOffset * 1792;
										actors2[entry].tileY = effectsB[groupIdx].config[2] + slotCount * effectsB[groupIdx].config[12] - (actors2[entry].sizeY * 1792 >> 1);
										effectsB[groupIdx].slots[slotCount] = entry;
									}
									stackOffset += actors2[entry].sizeX;

									if (actors2[entry].kind == 14) {
										actors2[entry] = null;
										effectsB[groupIdx].slots[slotCount] = -1;
									}

									if (actors2[entry] != null) {
										kept++;
									}
									slotCount++;
								} else if (effectsB[groupIdx].config[0] == 2 || effectsB[groupIdx].config[0] == 4) {
									if (actors2[entry].kind != 14) {
										actors2[entry].spawnTimer = 4096 / effectsB[groupIdx].config[9] * slotCount;
										actors2[entry].frameTicks = effectsB[groupIdx].config[12];
										actors2[entry].tileX = effectsB[groupIdx].config[1] + (sin(actors2[entry].spawnTimer) * actors2[entry].frameTicks >> 12) - (actors2[entry].sizeX * 1792 >> 1);
										actors2[entry].tileY = effectsB[groupIdx].config[2] - (cos(actors2[entry].spawnTimer) * actors2[entry].frameTicks >> 12) - (actors2[entry].sizeY * 1792 >> 1);
										effectsB[groupIdx].slots[slotCount] = entry;
									} else {
										effectsB[groupIdx].slots[slotCount] = -1;
										actors2[entry] = null;
									}

									if (actors2[entry] != null) {
										kept++;
									}
									slotCount++;
								}
							}
						}
					}
					// The next group's scan starts past the members kept here, which assumes those
					// members sit in consecutive slots from freeSlot.
					freeSlot += kept;
				}
			} catch (Exception e1) {
				// Any failure while parsing leaves tileMap null as the sign that no level was
				// built.
				tileMap = (short[][]) null;
			}
		}
		clearResource();

		if (bonusLevel > 0) {
			loadResource("/sm",true);
			// Bonus levels above 16 are shifted down by 12. For example, 18 becomes 6, which loads
			// sprite 28 into slot 15.
			if (bonusLevel > 16) {
				bonusLevel -= 12;
			}

			loadSprite(23 + bonusLevel - 1, 10 + bonusLevel - 1);
			clearResource();
		}
		System.gc();
	}

	/**
	 * Turns a packed tile byte into the 1-based tile value. Callers mask the result with 0xFF, so
	 * raw 0x00 gives 1 and raw 0xFF (byte -1) wraps to 0, which means empty.
	 */
	private static byte incrementTile(byte value) {
        if (value == 255) {
            return 0;
        }
        return (byte) (value + 1);
    }

    /**
     * Reads cell x,y of a row-major grid that starts at offset and is width cells wide, and
     * returns the byte plus one in the range 0 to 255, with raw 0xFF giving 0.
     */
    private static short readTile(byte[] data, int offset, int x, int y, int width) {
        byte value = data[offset + x + y * width];
        if (value == 255) {
            return 0;
        }
        return (short) ((value + 1) & 0xFF);
    }



}
