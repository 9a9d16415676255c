import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

final public class GameScreen extends FullCanvas implements Runnable {
public static Graphics graphics;
public static int frameCount2;
public static byte[] charIndex;
public static byte extraSpacing;
public static short lineBreaks[] = new short[100];
public static int selectedIndex = -1;
public static int hoverIndex = -1;
public static int menuState = 0;
public static int score;
public static int lives2;
public static int level;
public static int timer;
public static String[] messages;
public static int extraLives;
public static int cameraX;
public static int cameraY;
public static long elapsedTime;
public static Object[] player;
public static Object[][] objects;
public static boolean paused = false;
public static long timeLeft = 180000L;
public static String statusText;
public static short[] frameBuffer;
public static Graphics backBuffer;
public static short[] collisionMap;
public static boolean[] flags;
public static short[][] tileLayers;
public static short[][] tileIndexMap;
public static short[][] tileGrid;
public static byte[] tileTypes;
public static int mapWidth;
public static Object[] activeSprite;
public static int[][] bounds;
public static int[][] fuelLevels;
public static int[][] ammoCounts;

private static void growBall(Object[] ball) {
  if (((int[])ball[0])[4] == 1280) {
    ((int[])ball[0])[4] = 1792;
  }
  ((int[])ball[0])[5] = ((int[])ball[0])[4] >> 1;
}

// Direction bit from the signs of the velocity: 1, 2, 4 or 8.
private static byte heading(Object[] ball) {
  // A zero velocity component counts as non-positive, so a ball at rest reports 8.
  if (((int[])ball[0])[2] > 0) {
    if (((int[])ball[0])[3] > 0) {
      return 1;
    }
    return 4;
  }
  if (((int[])ball[0])[3] > 0) {
    return 2;
  }
  return 8;
}

private static void bounceOffPaddle(Object[] ball) {
  ((int[])ball[0])[3] = ((int[])ball[0])[9];
  // The third argument grows with the ball's offset from player[0][0]. An offset of half of
  // player[0][4] gives exactly [9]: with [4] = 2048, offset 1024 and [9] = 300, 1024 * 2 * 300 /
  // 2048 = 300. If player[0][4] is 0 this throws ArithmeticException.
  bounceOff(ball, player, (((int[])ball[0])[0] - ((int[])player[0])[0]) * 2 * ((int[])ball[0])[9] / ((int[])player[0])[4], true);
  ((boolean[])ball[2])[3] = false;
  ((boolean[])ball[2])[4] = true;
}

private static void setAnimation(Object[] sprite, int animation) {
  clearAnimation(sprite);
  ((int[])sprite[0])[16] |= animation;
  // The child only gets animation 4, which has bit 1 clear, so the recursion stops one level down.
  if ((((int[])sprite[0])[16] & 1) != 0) {
    setAnimation((Object[])sprite[4], (byte)4);
  }
}

private static void clearAnimation(Object[] sprite) {
  ((int[])sprite[0])[16] &= ~0x77;
  setFrame((Object[])sprite[4], 0);
}

private static int hitStrength(Object[] ball) {
  int strength = 15;
  if (((int[])ball[0])[4] == 1792) {
    strength = 30;
  }
  if ((((int[])ball[0])[16] & 0xb) != 0) {
    strength = 1000;
  }
  // [17] adds a share of the base: strength 30 with [17] = 250 gives 30 + 30 * 250 / 500 = 45.
  return strength + strength * ((int[])ball[0])[17] / 500;
}

// Bit mask of the play field borders the ball touches.
private static int wallContacts(Object[] ball) {
  int contacts = 0;
  if (((int[])ball[0])[0] - ((int[])ball[0])[5] <= 1792) {
    contacts = 10;
  } else if (((int[])ball[0])[0] + ((int[])ball[0])[5] >= 25344) {
    contacts = 5;
  }
  if (((int[])ball[0])[1] - ((int[])ball[0])[5] <= 3840) {
    contacts |= 0xc;
  } else if (((byte[])ball[3])[0] == 1 && ((int[])ball[0])[1] + ((int[])ball[0])[5] >= 32768) {
    contacts |= 3;
  }
  return contacts;
}

/**
 * Each axis flips only while the ball still moves toward that wall, so a ball that overlaps a wall
 * for several frames is not flipped back and forth.
 */
private static boolean bounceOffWalls(Object[] ball, int contacts) {
  boolean bounced = false;
  if ((contacts & 0xa) == 10 && ((int[])ball[0])[2] < 0) {
    bounced = true;
    ((int[])ball[0])[2] = -((int[])ball[0])[2];
    onBounce(ball);
  }
  if ((contacts & 5) == 5 && ((int[])ball[0])[2] > 0) {
    bounced = true;
    ((int[])ball[0])[2] = -((int[])ball[0])[2];
    onBounce(ball);
  }
  if ((contacts & 0xc) == 12) {
    if (((int[])ball[0])[3] < 0) {
      bounced = true;
      ((int[])ball[0])[3] = -((int[])ball[0])[3];
      onBounce(ball);
    }
    ((int[])ball[0])[16] &= ~8;
    ((int[])ball[0])[17] = 0;
  }
  if ((contacts & 3) == 3 && ((int[])ball[0])[3] > 0) {
    bounced = true;
    ((int[])ball[0])[3] = -((int[])ball[0])[3];
    onBounce(ball);
  }
  return bounced;
}

private static Object[] createBlock(int x, int y, int width, int height, int type) {
  Object[] block = allocateSpriteData(589339205664770L);
  ((int[])block[0])[23] = 30;
  block[4] = new int[4];
  ((int[])block[4])[0] = -1;
  ((int[])block[4])[3] = -1;

  ((int[])block[0])[5] = x;
  ((int[])block[0])[6] = y;
  ((int[])block[0])[7] = width;
  ((int[])block[0])[8] = height;
  ((int[])block[0])[2] = 0;
  ((int[])block[0])[3] = 0;
  ((int[])block[0])[9] = 0;
  ((int[])block[0])[20] = 0;
  ((int[])block[0])[4] = type;
  ((boolean[])block[1])[0] = true;
  ((int[])block[0])[24] = 0;
  ((boolean[])block[1])[3] = false;
  ((boolean[])block[1])[2] = false;
  ((int[])block[0])[0] = -1;
  ((int[])block[0])[1] = -1;

  if (((int[])block[0])[4] >= 0) {
    ((int[])block[0])[18] = bounds[((int[])block[0])[4]][3];
    ((int[])block[0])[10] = ammoCounts[((int[])block[0])[18]][1];
    ((int[])block[4])[0] = bounds[((int[])block[0])[4]][4];
    ((int[])block[4])[1] = bounds[((int[])block[0])[4]][11];
    ((int[])block[4])[2] = bounds[((int[])block[0])[4]][12];
    ((int[])block[4])[3] = ammoCounts[((int[])block[0])[18]][3];
    block[3] = new int[4];
    ((int[])block[0])[22] = 0;
    block[9] = new Object[4][];
    block[10] = new int[4];
    block[11] = new int[4];
    // The cell net is indexed [row][col]: [8] rows by [7] columns. -1 marks a free cell counted in
    // [9], and -2 marks a cell left out.
    block[8] = new int[((int[])block[0])[8]][((int[])block[0])[7]];
    ((boolean[])block[1])[1] = true;
    if (((int[])block[0])[18] == 8 ||
        ((int[])block[0])[18] == 12) {
      ((boolean[])block[1])[1] = false;
    }

    for (int col = 0; col < ((int[])block[0])[7]; col++)
      for (int row = 0; row < ((int[])block[0])[8]; row++) {
        // frame blocks leave their inner cells out of the net
        if (((int[])block[4])[0] == 11 &&
            (row > 0 && row < (((int[])block[0])[8] - 1)) &&
            (col > 0 && col < (((int[])block[0])[7] - 1))) {
          ((int[][])block[8])[row][col] = -2;
        } else {
          ((int[])block[0])[9]++;
          ((int[][])block[8])[row][col] = -1;
        }
      }
  }

  ((int[])block[0])[12] = 4;
  ((int[])block[0])[19] = -1;
  ((int[])block[0])[11] = -1;
  if (bounds[((int[])block[0])[4]][7] >= 0) {
    if (((int[])block[4])[0] == 20) {
      ((boolean[])block[1])[2] = true;
      if (((int[])block[0])[7] == 2) {
        block[5] = createSprite((byte)1, 0, 0, new int[]{0, 0, 1}, (short)(71 + bounds[((int[])block[0])[4]][7]));
      } else {
        block[5] = createSprite((byte)1, 0, 0, new int[]{1, 0, 1}, (short)(71 + bounds[((int[])block[0])[4]][7]));
      }
    } else {
      block[5] = createSprite((byte)1, 0, 0, new int[]{bounds[((int[])block[0])[4]][8], 0, 1}, (short)(71 + bounds[((int[])block[0])[4]][7]));
    }

    // [20] was zeroed above, so the sprite is always positioned here.
    if (((int[])block[0])[20] == 0) {
      if (((boolean[])block[1])[2]) {
        // The shift applies to the whole sum, since + binds tighter than <<. For x = 3 and width 2
        // this is (12 + 4 + 7) << 8 = 5888. The net y offset is 3.
        setPosition((Object[])block[5],
            ((int[])block[0])[5] * 4 + ((int[])block[0])[7] * 4 / 2 + 7 << 8,
            ((int[])block[0])[6] * 4 + ((int[])block[0])[8] * 4 / 2 + 15 - 12 << 8);
      } else {
        setPosition((Object[])block[5],
            ((int[])block[0])[5] * 4 + 7 << 8,
            ((int[])block[0])[6] * 4 + 15 - 12 << 8);
      }
    }
  }

  return block;
}

private static void loadSpriteData(Object[] block) {
  ((int[])block[0])[18] = bounds[((int[])block[0])[4]][3];
  ((int[])block[0])[10] = ammoCounts[((int[])block[0])[18]][1];
  ((int[])block[4])[0] = bounds[((int[])block[0])[4]][4];
  ((int[])block[4])[1] = bounds[((int[])block[0])[4]][11];
  ((int[])block[4])[2] = bounds[((int[])block[0])[4]][12];
  ((int[])block[4])[3] = ammoCounts[((int[])block[0])[18]][3];
}

// Finds the map cell whose tile type matches the block's packed tile key.
private static void locateTile(Object[] block) {
  ((int[])block[0])[0] = -1;
  ((int[])block[0])[1] = -1;
  short[][] map = tileIndexMap;
  byte[] types = tileTypes;
  byte low = (byte)bounds[((int[])block[0])[4]][1];
  byte high = (byte)bounds[((int[])block[0])[4]][2];
  // The key packs two nibbles: high 2 and low 5 give 0x25. Map cell value n > 0 refers to types[n
  // - 1], and 0 means empty. The last match in scan order wins, and [0] and [1] stay -1 if none is
  // found.
  byte key = (byte)((byte)(high << 4) ^ low);
  for (int col = 0; col < map.length; col++) {
    for (int row = 0; row < map[0].length; row++) {
      if ((map[col][row] & 0xff) > 0 && (types[(map[col][row] & 0xff) - 1] & 0xff) == (key & 0xff)) {
        ((int[])block[0])[0] = col;
        ((int[])block[0])[1] = row;
      }
    }
  }
}

private static void placeBlock(Object[] block, int hitX, int hitY) {
  if (((int[])block[4])[3] == 0) {
    Object[] piece = null;
    int shape = -1;
    // Nothing is placed unless [10] is between 1 and the budget [23]. The budget drops by 10 even
    // when the 1x1 check below then returns.
    if (((int[])block[0])[10] <= 0 ||
        ((int[])block[0])[10] > ((int[])block[0])[23]) {
      return;
    }
    ((int[])block[0])[23] -= 10;

    if (((int[])block[0])[7] == 1 &&
        ((int[])block[0])[8] == 1) {
      return;
    }

    // quarter of the block that was hit
    int corner = 0;
    if (hitX > ((int[])block[0])[5] * 4 + (((int[])block[0])[7] * 4 >> 1)) {
      corner = 1;
    }

    if (hitY > ((int[])block[0])[6] * 4 + (((int[])block[0])[8] * 4 >> 1)) {
      corner += 2;
    }

    int col = ((int[])block[0])[7] - 1;
    int row = ((int[])block[0])[8] - 1;
    int stepX = -1;
    int stepY = -1;
    int offsetX = ((int[])block[0])[7] * 4;
    int offsetY = ((int[])block[0])[8] * 4;
    // Corner 0 is top-left, 1 top-right, 2 bottom-left. Corner 3 takes the defaults set above:
    // last column and row, both steps -1, full offsets.
    switch (corner) {
      case 0: {
                col = 0; row = 0;
                stepX = 1; stepY = 1;
                offsetX = 0; offsetY = 0;
                break;
              }

      case 1: {
                col = ((int[])block[0])[7] - 1; row = 0;
                stepX = -1; stepY = 1;
                offsetX = ((int[])block[0])[7] * 4; offsetY = 0;
                break;
              }

      case 2: {
                col = 0; row = ((int[])block[0])[8] - 1;
                stepX = 1; stepY = -1;
                offsetX = 0; offsetY = ((int[])block[0])[8] * 4;
                break;
              }
      default: {
                 break;
               }
    }

    // A 2x2 piece (shape 0) is tried first, then a 1x2 row (12), then a 2x1 column (24). Claimed
    // cells store the piece index [22]. If the corner cell is already taken, the piece there is
    // advanced instead.
    if (((int[][])block[8])[row][col] == -1) {
      if (((int[])block[0])[7] > 1 && ((int[][])block[8])[row][col + stepX] == -1) {
        shape = 12;
        ((int[][])block[8])[row][col] = ((int[])block[0])[22];
        ((int[][])block[8])[row][col + stepX] = ((int[])block[0])[22];
        int nextRow = row + stepY;
        if (((int[])block[0])[8] > 1 && ((int[][])block[8])[nextRow][col] == -1 && ((int[][])block[8])[nextRow][col + stepX] == -1) {
          shape = 0;
          ((int[][])block[8])[nextRow][col] = ((int[])block[0])[22];
          ((int[][])block[8])[nextRow][col + stepX] = ((int[])block[0])[22];
        }
      } else if (((int[])block[0])[8] > 1 && ((int[][])block[8])[row + stepY][col] == -1) {
        shape = 24;
        ((int[][])block[8])[row][col] = ((int[])block[0])[22];
        ((int[][])block[8])[row + stepY][col] = ((int[])block[0])[22];
      }
    } else {
      piece = ((Object[][])block[9])[((int[][])block[8])[row][col]];
    }

    if (shape >= 0) {
      ((Object[][])block[9])[((int[])block[0])[22]] = createSprite((byte)1, 0, 0, new int[]{0, 0, 1}, (short)68);
      // The animation is shape plus three per corner: a 1x2 row at corner 2 gives 12 + 6 = 18.
      setAnimation(((Object[][])block[9])[((int[])block[0])[22]], (byte)(shape + corner * 3));

      ((int[])block[10])[((int[])block[0])[22]] = offsetX;
      ((int[])block[11])[((int[])block[0])[22]] = offsetY;

      ((int[])block[0])[22]++;
    } else {
      piece = ((Object[][])block[9])[randomInt(((int[])block[0])[22])];
    }

    // The chosen slot can still be empty, hence the null check.
    if (piece != null) {
      setAnimation(piece, (byte)(((byte[])piece[2])[1] + 1));
    }
  }
}

private static void drawStatusBar(Object[] block) {
  playSound(6, 1);
  // One cell is 4 pixels, 4 << 8 = 1024. For x = 3 and width 2: 1792 + 4 * 1024 = 5888. An odd
  // width adds half a cell (512).
  int centerX = 1792 + (((int[])block[0])[5] + (((int[])block[0])[7] >> 1)) * 1024;
  int centerY = 3840 + (((int[])block[0])[6] + (((int[])block[0])[8] >> 1)) * 1024;
  if (((int[])block[0])[20] > 0) {
    centerX += fuelLevels[((int[])block[0])[20] - 1][13];
    centerY += fuelLevels[((int[])block[0])[20] - 1][14];
  }
  if ((((int[])block[0])[7] & 1) != 0) {
    centerX += 512;
  }

  activateNeighbours(((int[])block[0])[11], tileGrid);

  if (((int[])block[0])[24] > 2) {
    if (((int[])block[0])[24] > 10) {
      queueMessage(new String(readString(59)) +
          ((int[])block[0])[24], 0, 1);
    } else {
      queueMessage(new String(readString(59)) +
          ((int[])block[0])[24], 0, 5);
    }
  }

  if (block[5] != null) {
    block[5] = null;
  }

  if (((int[])block[3])[0] > 0) {
    spawnItem(((int[])block[3])[0], centerX, centerY + 1024, 0, 0);
  }

  ((int[])block[3])[0] = 0;
}

private static void clearTiles(Object[] block) {
  short[][] grid = tileGrid;
  for (int col = 0; col < grid.length; col++) {
    for (int row = 0; row < grid[0].length; row++) {
      if (grid[col][row] == ((int[])block[0])[11]) {
        grid[col][row] = -1;
      }
    }
  }
}

private static void paintSprite(Object[] block, Graphics g) {
  // A block whose [19] reached 0 restores the background and frees its grid cells instead of being
  // drawn.
  if (((int[])block[0])[19] == 0) {
    renderTiles(block, g);
    if (((int[])block[0])[20] > 0) {
      ((boolean[])block[1])[0] = false;
    }

    clearTiles(block);
    return;
  }

  if (((boolean[])block[1])[0]) {
    if (((int[])block[0])[18] == 12 ||
        ((int[])block[0])[20] != 0) {
      paintAt(block, g, ((int[])block[0])[5] * 4 + 7, ((int[])block[0])[6] * 4 + 15 - 12);
    } else {
      paintAt(block, backBuffer, ((int[])block[0])[5] * 4 + 7, ((int[])block[0])[6] * 4 + 15 - 12);
      if (((int[])block[4])[0] == 20 && frameBuffer != null) {
        copyPixels(objects[79], frameBuffer, 0,
            (((int[])((Object[])block[5])[0])[0] >> 8) - 2,
            ((int[])block[0])[6] * 4 + 15 - 12,
            106, 103);
      }
    }
  }

  // Blocks without [20] are drawn into backBuffer once. The dirty flag is then cleared, while type
  // 12 and offset blocks are drawn to g on every call.
  if (((int[])block[0])[20] == 0) {
    ((boolean[])block[1])[0] = false;
  }

  setGraphics(g);

  if (block[7] != null) {
    drawSprite((Object[])block[7], g);
  }
}

private static void paintAt(Object[] block, Graphics g, int x, int y) {
  activeSprite = objects[60];
  int flash = 0;
  if (((int[])block[0])[20] != 0) {
    x += fuelLevels[((int[])block[0])[20] - 1][13] >> 8;
    y += fuelLevels[((int[])block[0])[20] - 1][14] >> 8;
  }

  if (((int[])block[0])[19] == 0) {
    flash = 255;
  }

  if (flash > 0) {
    g.setColor(16777215);
    g.setClip(x, y, ((int[])block[0])[7] * 4, ((int[])block[0])[8] * 4);
    g.fillRect(x, y, ((int[])block[0])[7] * 4, ((int[])block[0])[8] * 4);
    return;
  }

  drawTiles(g, bounds[((int[])block[0])[4]][1], bounds[((int[])block[0])[4]][2], x, y, ((int[])block[0])[7], ((int[])block[0])[8], ((int[])block[0])[0], ((int[])block[0])[1]);
}

// Restores the background pixels under the block's free cells.
private static void renderTiles(Object[] block, Graphics g) {
  for (int col = 0; col < ((int[])block[0])[7]; col++) {
    for (int row = 0; row < ((int[])block[0])[8]; row++) {
      if (tileGrid[((int[])block[0])[5] + col][((int[])block[0])[6] + row] == ((int[])block[0])[11] ||
          tileGrid[((int[])block[0])[5] + col][((int[])block[0])[6] + row] == -1) {
        int srcX = ((int[])block[0])[5] * 4;
        int srcY = ((int[])block[0])[6] * 4;
        int dstX = 7 + srcX;
        int dstY = 3 + srcY;

        int stride = mapWidth * 4;
        for (int px = col * 4; px < col * 4 + 4; px++) {
          for (int py = row * 4; py < row * 4 + 4; py++) {
            // The frame buffer rows are 106 pixels wide, and the source map rows are mapWidth * 4
            // wide. Each cell copies a 4x4 pixel square.
            frameBuffer[dstX + px + (dstY + py) * 106] = collisionMap[px + srcX + (py + srcY) * stride];
          }
        }

        if (g != null) {
          paintAt(block, g, ((int[])block[0])[5] * 4 + 7, ((int[])block[0])[6] * 4 + 15);
        }
      }
    }
  }
}

private static void tickTimer(Object[] block) {
  if (((int[])block[0])[18] == 12) {
    return;
  }

  // A [19] of -1, as set in createBlock, never counts down, so such a block never triggers. Once
  // at 0 it stays 0, and drawStatusBar runs on every tick.
  if (((int[])block[0])[19] > 0) {
    ((int[])block[0])[19]--;
  }

  if (((int[])block[0])[19] == 0) {
    drawStatusBar(block);
  }
}

/**
 * Types 8 and 12 always block. Other types block only for [4][0] values 16 to 18.
 */
private static boolean isBlocking(Object[] block) {
  if (((int[])block[0])[18] != 8 &&
      ((int[])block[0])[18] != 12) {
    switch (((int[])block[4])[0]) {
        case 16:
        case 17:
        case 18:
          return true;
        default:
          return false;
    }
  }
  return true;
}

private static void stampTiles(Object[] block, short[][] grid) {
  if (grid == null) {
    return;
  }
  for (int col = 0; col < ((int[])block[0])[7]; col++) {
    for (int row = 0; row < ((int[])block[0])[8]; row++) {
      // Cells past the grid's right or bottom edge are skipped. For frame blocks (11), only the
      // border cells are stamped.
      if (((int[])block[0])[5] + col >= grid.length ||
          ((int[])block[0])[6] + row >= grid[0].length)
        continue;
      if (((int[])block[4])[0] == 11) {
        if (col != 0 &&
            col != ((int[])block[0])[7] - 1 &&
            row != 0 &&
            row != ((int[])block[0])[8] - 1) {
          continue;
        }
      }
      grid[((int[])block[0])[5] + col][((int[])block[0])[6] + row] = (short)((int[])block[0])[11];
    }
  }
}

private static void tryTransform(Object[] block) {
  if (((int[])block[0])[10] <= 15 && (((int[])block[0])[18] == 2 ||
        ((int[])block[0])[18] == 3)) {
  // Values 11 to 15 are capped to 10.
  if (((int[])block[0])[10] > 10) {
    ((int[])block[0])[10] = 10;
  }
  int previousType = ((int[])block[0])[4];

  ((int[])block[0])[4] = findTileEntry(3, bounds[((int[])block[0])[4]][2]);
  // A negative lookup keeps the old type. The block is marked for redraw either way.
  if (((int[])block[0])[4] < 0) {
    ((int[])block[0])[4] = previousType;
  } else {
    loadSpriteData(block);
    locateTile(block);
  }

  ((boolean[])block[1])[0] = true;
  }
}
}
