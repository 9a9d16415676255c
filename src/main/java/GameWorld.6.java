/*
 * A tile-map game canvas whose whole state lives in static fields. startLevel resets that state,
 * builds the entity and sprite arrays, the players and the first missile. loadLayerStep swaps in a
 * map layer over many calls, using spawnActor to turn tile codes into MapEntity slots in actors2.
 * updateActor applies a hit to one of those entities: it damages it, replaces its tiles, drops
 * gifts and starts its effects. activateTriggers releases groups of switch-like entities.
 * drawTiles paints a block of tiles through player. The lookups findUnitType and findTileCode link
 * tile codes to rows of dataTable2.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld extends Canvas implements Runnable {

    /** Version string. */
    public static String           version           = "x.x.x";

    public static boolean          running           = true;

    public static int              moveCount         = 0;

    public static int[]            levelSizes
        = { 18, 24, 30, 34, 38, 42 };

    public static int              actionsLeft;

    public static byte             unlockCount;

    public static boolean[]        completedFlags;

    public static boolean[]        achieved;

    public static boolean          isBonusMode;

    public static int              cursorX3;

    public static int              bestScore2;

    public static int              level;

    public static int              lastLevel;

    public static Racer[]          players;

    public static int              bonusLevel2;

    public static boolean          gameOver2;

    public static long             levelEndTime;

    public static Missile[]        actors;

    /**
     * Holds at most 10 entries, a limit that spawnActor checks through enemyCount2.
     */
    public static Missile[]        enemies;

    public static int              actorCount3;

    public static int              enemyCount2;

    public static byte             mode;

    public static boolean          soundOn;

    public static long             clock;

    public static long             coins2;

    public static boolean          autoFire;

    public static boolean          active;
    public static long             elapsedMillis;

    public static boolean          paused2;

    public static int              ammo2;

    public static byte             difficulty;

    public static byte             facing;

    public static byte             ammo;

    public static byte             direction2;

    public static int              keyState;

    public static int              coins3;

    public static int              heldKeys;

    public static int              actionFlags;
    public static Image            backBuffer;
    public static Graphics         offscreenGraphics;

    public static int              levelCols;

    public static int              levelRows;

    public static int              actionCountdown;

    public static int              anchorX;

    public static int              hoverX;

    public static int              cursorPos;

    public static int              colCount;

    public static int              stateCounter;

    public static int              enemyCount;

    public static int              coinDelta;

    /** Map layers. */
    public static short[][][]      mapData;

    public static short            bonusCode;

    /**
     * One cell grid per layer above 0; updateActor passes lowerTiles[layer - 1] to spawnActor for
     * such layers.
     */
    public static short[][][]      lowerTiles;

    public static AnimatedSprite[] effects;

    public static int              effectCount;

    /** Tiles map. */
    public static short[][]        mapTiles;

    /**
     * Entity slot per cell for layer 0; entries of 0 or more index actors2, and negative entries
     * mean no entity.
     */
    public static short[][]        cellMap;

    /** Tilecodes map. */
    public static byte[]           tileCodes;

    /**
     * Map entities by slot; cellMap entries, enemies' targetIndex and effectsB member lists all
     * point into it.
     */
    public static MapEntity[]      actors2;
    /**
     * One past the highest slot ever filled, so loops over it can meet null slots.
     */
    public static int              actorCount2;

    public static boolean          redraw;

    public static boolean          blinkOn;

    public static int              cameraX;

    public static int              baseSpeed;
    public static int              cursorX2;
    public static int              cursorY;

    public static int              mapWidth;

    public static int              mapHeight;
    /**
     * Flat quadruples: layer index + 1, first cell index, second cell index, and the hit value to
     * attach.
     */
    public static int[]            overlayEntries;

    public static Indicator        player;

    /**
     * Group sprites whose params list the actors2 slots of their members, with -1 for no member.
     */
    public static AnimatedSprite[] effectsB;

    /**
     * drawPhase and drawStep keep loadLayerStep's progress between calls.
     */
    public static int              drawPhase;

    public static int              drawStep;

    public static Image            background;
    public static boolean          dirty2;

    public static boolean          introDone;

    public static int              currentWave;

    public static AnimatedSprite[] decors;

    public static AnimatedSprite[] particles;

    public static AnimatedSprite[] bullets;

    public static AnimatedSprite[] items;

    public static boolean          hasSave;

    public static AnimatedSprite[] actors3;

    public static String[]         labels;

    public static int[]            msgX;

    public static int[]            msgY;

    public static int[]            msgColor;

    public static int[]            heights;

    public static int[]            msgFlags;

    public static int              msgHead;

    public static int              menuTick;

    public static int              currentPage;

    public static AnimatedSprite[] blocks;
    public static int              buttonState2;
    public static byte             flag;

    public static int              idleTimer;

    public static boolean          musicOn;

    public static int              levelIndex;

    public static int              bestLevel2;

    /**
     * Unit table: columns 1 and 2 are the tile-code nibbles, 6 and 7 the size (0 means marked in
     * the map), and 12, 13 and 8 drive the hit effect.
     */
    public static int[][]          dataTable2;

    /**
     * Per-stage row chosen by levelIndex; columns 8 and 9 give the tile codes used when entities
     * are removed, and column 11 sets cursorX2.
     */
    public static int[][]          stageTable;

    public static int[][]          actorTable;
    
    /**
     * Applies one hit to actors2[type]. m is the missile that hit it, or null; delay is the
     * damage, or -1 to derive it; destroy is 1 for a destroy request. The entity's speed acts as
     * its health. At zero or below, its tiles are replaced according to kind. Containers with
     * params[0] == 3 hand out a gift per hit until empty. A hit effect is attached when its unit
     * defines one.
     */
    public static void updateActor( int type, Missile m, int delay, int destroy) {
        int dx, dy;
        dx = 0;
        dy = 0;
        if ( type < 0 || actors2[ type] == null) return;
        if ( m != null) {
            if ( mode == 0) actors2[ type].visible = m.tag;
            actors2[ type].hit( m);
        }
        // Entities on an upper layer are shifted by that layer's offsets, taken from columns 13
        // and 14 of actorTable. Shifting right then left by 8 keeps only whole units: 0x0345 gives
        // dx 3, which is later used as 0x0300.
        if ( actors2[ type].layer > 0) {
            dx = actorTable[ actors2[ type].layer - 1][ 13] >> 8;
            dy = actorTable[ actors2[ type].layer - 1][ 14] >> 8;
        }
        switch ( actors2[ type].kind) {
        case 10:
        case 11:
            if ( m != null) {
                // For kinds 10 and 11, a missile counts only when its position, moved back by the
                // layer offset, lies inside the entity. The missile's seq is then stamped on the
                // entity and advanced, so each entity it strikes gets a distinct order number.
                if ( !actors2[ type].isInside( m.posX - ( dx << 8), m.posY - ( dy << 8))) return;
                actors2[ type].stackCount = m.seq;
                m.seq++;
            } else if ( destroy == 1)
                switch ( actors2[ type].params[ 0]) {
                case 16:
                case 17:
                case 18: return;
                default:
                }
            if ( actors2[ type].params[ 0] == -1) {
                // Linked entities keep tileX and tileY as fixed-point coordinates with their own
                // offset added. Unlinked ones store cell indexes, which are scaled by 1792 here.
                if ( actors2[ type].linkedIndex >= 0) replaceTile( actors2[ type].tileX + 1792 + ( dx << 8) + actors2[ type].offsetX, actors2[ type].tileY + 6912 + ( dy << 8) + actors2[ type].offsetY, stageTable[ levelIndex][ 8], type); else replaceTile( ( actors2[ type].tileX * 1792) + 1792 + ( dx << 8), ( actors2[ type].tileY * 1792) + 6912 + ( dy << 8), stageTable[ levelIndex][ 8], type);
                break;
            }
            // A negative countdown means none is running. params[0] == 2 starts a countdown of 5
            // and clears the tile. Without a missile the countdown starts at 1. With a missile it
            // starts at 0 and damage still follows.
            if ( actors2[ type].countdown < 0) {
                if ( actors2[ type].params[ 0] == 2) {
                    actors2[ type].countdown = 5;
                    replaceTile( ( actors2[ type].tileX * 1792) + 1792 + ( dx << 8), ( actors2[ type].tileY * 1792) + 6912 + ( dy << 8), stageTable[ levelIndex][ 8], type);
                    break;
                } else if ( m == null) {
                    actors2[ type].countdown = 1;
                    break;
                } else {
                    actors2[ type].countdown = 0;
                }
            }
        }
        // Derived damage is 10, or 20 for a destroy request while buttonState2 is positive; a
        // missile's power overrides both.
        if ( delay == -1) {
            delay = 10;
            if ( destroy == 1 && buttonState2 > 0) delay = 20;
            if ( m != null) delay = m.power();
        }
        dirty2 = true;
        // Saved so that a container which still has free slots gets its health back after giving a
        // gift.
        int oldSpeed = actors2[ type].speed;
        int replace = -1;
        // Trigger entities (params[0] 19) flip and may release their group instead of taking
        // damage. For attackable entities with params[3] == 0 and a footprint under 2, any hit is
        // fatal, since speed is forced to -1.
        if ( actors2[ type].params[ 0] == 19) {
            actors2[ type].shifted = true;
            activateTriggers( actors2[ type].layer, actors2[ type].linkedIndex);
            actors2[ type].dirty = true;
        } else if ( actors2[ type].params[ 0] == 22) {
            actors2[ type].idleTicks++;
        } else if ( actors2[ type].attackable) {
            actors2[ type].speed -= delay;
            if ( actors2[ type].params[ 3] == 0 && actors2[ type].footprintSize() < 2) actors2[ type].speed = -1;
        } else if ( actors2[ type].kind == 12) actors2[ type].isSelected = true;
        if ( actors2[ type].speed <= 0) {
            // Only kinds 0 to 7 choose a replacement tile and play the sound. Kinds 2 and 3 use
            // stage column 9, the rest column 8, and other kinds leave replace at -1, so no tile
            // is swapped.
            switch ( actors2[ type].kind) {
            case 0:
            case 1:
                replace = stageTable[ levelIndex][ 8];
                SoundPlayer.play( -2, 1);
                break;
            case 2:
            case 3:
                replace = stageTable[ levelIndex][ 9];
                SoundPlayer.play( -2, 1);
                break;
            case 4:
            case 5:
                replace = stageTable[ levelIndex][ 8];
                SoundPlayer.play( -2, 1);
                break;
            case 6:
            case 7:
                replace = stageTable[ levelIndex][ 8];
                SoundPlayer.play( -2, 1);
                break;
            }
            if ( replace >= 0) {
                if ( actors2[ type].linkedIndex < 0) replaceTile( ( actors2[ type].tileX * 1792) + 1792 + ( dx << 8), ( actors2[ type].tileY * 1792) + 6912 + ( dy << 8), replace, type); else replaceTile( actors2[ type].tileX + 1792 + ( dx << 8) + actors2[ type].offsetX, actors2[ type].tileY + 6912 + ( dy << 8) + actors2[ type].offsetY, replace, type);
            }
            // A container gives out a gift only once its running effect has finished, so hits
            // during the animation take health but release nothing.
            if ( actors2[ type].params[ 0] == 3 && actors2[ type].sprite != null) {
                if ( actors2[ type].effect == null || actors2[ type].effect.frames == 0) {
                    replaceTile( ( actors2[ type].tileX * 1792) + 1792 + ( dx << 8), ( actors2[ type].tileY * 1792) + 6912 + ( dy << 8), stageTable[ levelIndex][ 8], type);
                    int gift = actors2[ type].takePendingHit();
                    if ( actors2[ type].freeSlots <= 0) {
                        actors2[ type].speed = -1;
                        actors2[ type].sprite = null;
                        // An empty container is turned into the entity for tile code
                        // findTileCode(6, 5), placed on cellMap for layer 0 or on that layer's
                        // lowerTiles grid.
                        if ( actors2[ type].layer == 0) spawnActor( actors2[ type].tileX, actors2[ type].tileY, actors2[ type].sizeX, actors2[ type].sizeY, findTileCode( 6, 5), cellMap, actors2[ type].layer); else spawnActor( actors2[ type].tileX, actors2[ type].tileY, actors2[ type].sizeX, actors2[ type].sizeY, findTileCode( 6, 5), lowerTiles[ actors2[ type].layer - 1], actors2[ type].layer);
                    }
                    if ( gift > 0) {
                        // The gift starts at the horizontal centre of the cell (half of 1792 is
                        // 896) and at the bottom edge of the cell, because tileY + 1 is used.
                        addGift( gift, ( actors2[ type].tileX * 1792) + ( 1792 / 2) + 1792, ( actors2[ type].tileY + 1) * 1792 + 6912, dx, dy, true);
                    }
                }
                // While slots remain, health is restored and the countdown cleared, so the
                // container can be hit again.
                if ( actors2[ type].freeSlots > 0) {
                    actors2[ type].speed = oldSpeed;
                    actors2[ type].countdown = -1;
                }
            }
            // Destroyed entities that are not yet counting down start at 0 and, when a missile hit
            // them, take its next seq number.
            if ( actors2[ type].speed <= 0 && actors2[ type].countdown < 0) {
                actors2[ type].countdown = 0;
                if ( m != null) {
                    actors2[ type].stackCount = m.seq;
                    m.seq++;
                }
            }
        } else actors2[ type].update();
        // A new effect is made only when the unit has one (column 12 is 0 or more) and none is
        // playing. Since + binds tighter than <<, the whole sum is shifted: tileX 2 gives (14 + 7)
        // << 8 = 5376.
        if ( type >= 0 && actors2[ type] != null && dataTable2[ actors2[ type].typeIndex][ 12] >= 0 && ( actors2[ type].effect == null || actors2[ type].effect.frames == 0)) {
            actors2[ type].effect = new AnimatedSprite( (byte) 1, 0, 0, new int[] { dataTable2[ actors2[ type].typeIndex][ 13], 0, 0}, (short) (byte) ( 69 + (byte) dataTable2[ actors2[ type].typeIndex][ 8]));
            actors2[ type].effect.setPosition( actors2[ type].tileX * 7 + 7 << 8, actors2[ type].tileY * 7 + 24 + 1 + 2 << 8);
        }
        dirty2 = true;
    }

    /**
     * Starts countdown 1 on every trigger of a group or layer, but only once none of them is still
     * unflipped and idle. With group 0 or more, the members come from effectsB[group].params.
     * Otherwise every actor on the given layer is scanned.
     */
    private static void activateTriggers( int layer, int group) {
        boolean groupped = true;
        if ( group >= 0) {
            int[] keys = effectsB[ group].params;
            for ( int ii = 0; ii < keys.length; ii++) {
                MapEntity key;
                // Negative entries in the member list are skipped; any trigger not shifted and
                // with a negative countdown blocks the release.
                if ( keys[ ii] >= 0 && ( key = actors2[ keys[ ii]]).params[ 0] == 19 && !key.shifted && key.countdown < 0) {
                    groupped = false;
                    break;
                }
            }
            if ( groupped) {
                for ( int ii = 0; ii < keys.length; ii++) {
                    MapEntity key;
                    if ( keys[ ii] >= 0 && ( key = actors2[ keys[ ii]]).params[ 0] == 19) key.countdown = 1;
                }
            }
            // A group never falls through to the layer-wide scan.
            return;
        }
        for ( int ii = 0; ii < actorCount2; ii++) {
            MapEntity key;
            if ( ( key = actors2[ ii]) != null && key.layer == layer && key.params[ 0] == 19 && !key.shifted && key.countdown < 0) {
                groupped = false;
                break;
            }
        }
        if ( groupped) {
            for ( int ii = 0; ii < actorCount2; ii++) {
                MapEntity key;
                if ( ( key = actors2[ ii]) != null && key.layer == layer && key.params[ 0] == 19) key.countdown = 1;
            }
        }
    }
    
 /**
  * The parameter shadows the level field, so the field is written as GameWorld.level. Level 56 in
  * modes 7, 9 or 10 becomes the bonus stage.
  */
 private static void startLevel( int level) {
 isBonusMode = false;
 if ( ( mode == 9 || mode == 10 || mode == 7) && level == 56) {
     isBonusMode = true;
     bonusLevel2 = 1;
 }
 if ( mode == 9) {
     // In mode 9 the outgoing level is remembered and the game saved before anything is reset.
     lastLevel = GameWorld.level;
     saveGame();
 }
 
 resetSlots();
 coins2 = clock;
 hoverX = 0;
 redraw = true;
 blinkOn = false;
 cameraX = 0;
 running = true;
 moveCount = 0;
 introDone = true;
 currentWave = 0;
 musicOn = true;
 hasSave = false;
 
 clearArrays();resetDeltas();
 
 facing = 0;direction2 = 0;ammo = 0;
 // In mode 3 after the first level, 30000 ms are added to the time left. Every other case restarts
 // from 180000 ms.
 if ( mode == 3 && bestLevel2 > 1) {
     elapsedMillis += 30000L;
 } else {
     elapsedMillis = 180000L;
 }
 paused2 = false;
 actionsLeft = 0;
 GameWorld.level = level;
 
 // The viewport is updated after the new level number is stored and before the level is loaded.
 updateViewport();
 if ( isBonusMode) {
     cursorX3 = 0;
     bestScore2 = 0;
 }
 // Allocated before loadLevel, since spawnActor fills it, holding at most 10.
 enemies = new Missile[10];
 enemyCount2 = 0;
 loadLevel( level);
 levelEndTime = 0L;
 actors = new Missile[32];
 decors = new AnimatedSprite[170];
 particles = new AnimatedSprite[150];
 bullets = new AnimatedSprite[50];
 items = new AnimatedSprite[50];
 actors3 = new AnimatedSprite[5];
 blocks = new AnimatedSprite[5];
 AnimatedSprite.texts = new String[5];
 labels = new String[5];
 msgX = new int[5];
 msgY = new int[5];
 msgColor = new int[5];
 heights = new int[5];
 msgFlags = new int[5];
 msgHead = 0;
 menuTick = 0;
 currentPage = 7;
 autoFire = false;
 active = true;idleTimer = -1;
 players[ 0] = new Racer( false);
 difficulty = 1;
 // The default is 1, or 62 for modes 9 and 3. Modes 5, 2, 0, 1 and 8 override it below, and
 // cursorY copies the final value.
 actionCountdown = mode != 9 && mode != 3 ? 1 : 62;
 System.out.println(new StringBuffer().append(" mode = ").append(mode).append(" ").append(3).toString());
 if ( mode == 5) {
     initPlayers();
     actionCountdown = 336;
 } else if ( mode == 2) {
     initLevelGroups();
     actionCountdown = 182;
 } else if ( mode == 0) {
     players[ 2] = new Racer( false);
     players[ 2].posY = 7424;
     players[ 2].setFlags( 1);
     actionCountdown = 118;
 } else if ( mode == 1 || mode == 8) {
     actionCountdown = 118;
 }
 
 cursorY = actionCountdown;
 // With gameOver2 set, two extra racers are added with opposite lift of plus and minus 38400.
 if ( gameOver2) {
     players[ 3] = new Racer( false);
     players[ 3].lift = 38400;
     players[ 3].posY = 7424;
     players[ 3].setFlags( 1);
     players[ 1] = new Racer( false);
     players[ 1].lift = -38400;
     players[ 1].setFlags( 1);
 }
 // The first missile starts at player 0's x, with speeds computeScroll() / 3 and computeScroll(),
 // and player 0 as owner.
 actors[ actorCount3] = new Missile( players[ 0].posX, 45184, computeScroll() / 3, computeScroll(), (byte) 0);
 actors[ actorCount3].ready = true;
 actors[ actorCount3].owner = players[ 0];
 if ( mode != 0) {
     // Outside mode 0, flag picks the missile mode: 1 gives 256, 2 gives 2, 3 gives 1, and any
     // other value leaves it unchanged.
     switch ( flag) {
     case 1:
         actors[ actorCount3].setMode( 256);
         break;
     case 2:
         actors[ actorCount3].setMode( 2);
         break;
     case 3:
         actors[ actorCount3].setMode( 1);
         break;
     }
 }
 actors[ actorCount3].update();
 actorCount3++;
 cursorPos = -1;
 colCount = -1;
 heldKeys = 0;
 keyState = 0;coins3 = 0;
 anchorX = -1;
 SoundPlayer.stop();
 if ( isBonusMode) {
     setScreen( bonusLevel2);
     cursorX2 = 22;
 } else cursorX2 = 15 + stageTable[ levelIndex][ 11];
 // A change of map size drops the back buffer. A kept buffer is repainted with the background,
 // clipped to the 7-pixel-cell map area.
 if ( levelCols != mapWidth || levelRows != mapHeight) {
     backBuffer = null;
     offscreenGraphics = null;
 }
 if ( backBuffer != null && background != null && offscreenGraphics != null) {
     offscreenGraphics.setClip( 0, 0, mapWidth * 7, mapHeight * 7 + 2);
     offscreenGraphics.drawImage( background, -7, -27, 0);
 }
 System.gc();
}
 
 /**
  * Draws a tile block of cols by rows cells at pixel tx, ty. The block is given either by row and
  * col in mapTiles, or, when either is negative, by the code built from kind (high nibble) and
  * type (low nibble). For example, kind 3 and type 5 give 0x35.
  */
 public static void drawTiles( Graphics g, int type, int kind, int tx, int ty, int cols, int rows, int row, int col) {
 byte t = (byte) ( (byte) ( (byte) kind << 4) ^ (byte) type);
 // look up the tile block by its code when no position is given
 if ( row < 0 || col < 0) {
     // The scan keeps the last match in row-major order; when nothing matches, row stays negative
     // and nothing is drawn.
     for ( int ty2 = 0; ty2 < mapTiles.length; ty2++)
         for ( int tx2 = 0; tx2 < mapTiles[ 0].length; tx2++) {
             if ( ( mapTiles[ ty2][ tx2] & 0xff) - 1 < 0) continue;
             if ( tileCodes[ ( mapTiles[ ty2][ tx2] & 0xff) - 1] == t) {
                 row = ty2;
                 col = tx2;
             }
         }
 }
 if ( row < 0) return;
 // Kinds 7 to 10 with type under 5 draw just two tiles: the one at row, and the one below it in
 // mapTiles, placed 7 pixels to the right.
 if ( kind >= 7 && kind <= 10 && type < 5) {
     player.draw( g, mapTiles[ row][ col] - 1, tx, ty, 0);
     player.draw( g, mapTiles[ row + 1][ col] - 1, tx + 7, ty, 0);
 } else
     for ( int cx = 0; cx < cols; cx++)
         for ( int cy = 0; cy < rows; cy++) {
             // pick the first, middle or last piece of the block for edges and inside
             int r, c;
             // The horizontal index cx picks the mapTiles row and cy the column. With cols 4, cx 0
             // uses piece 0, cx 1 and 2 use piece 1, and cx 3 uses piece 2.
             if ( cx == 0) r = 0; else if ( cx == cols - 1) r = 2; else r = 1;
             if ( cy == 0) c = 0; else if ( cy == rows - 1) c = 2; else c = 1;
             // Zero or negative cells are skipped; stored values are 1-based, hence the - 1.
             if ( mapTiles[ row + r][ col + c] > 0) player.draw( g, mapTiles[ row + r][ col + c] - 1, tx + ( cx * 7), ty + ( cy * 7), 0);
         }
 }
    
    /**
     * Places a new MapEntity of the unit matching tile code (1-based) in the first free actors2
     * slot, at cell tx, ty with the given size. A negative layer means "linked": layer -3 gives
     * linkedIndex 2 on layer 0.
     */
    private static void spawnActor( int tx, int ty, int sizeX, int sizeY, int code, short[][] map, int layer) {
        int slot, unit;
        if ( actors2 == null) return;
        for ( slot = 0; slot < actors2.length; slot++)
            if ( actors2[ slot] == null) break;
        if ( ( unit = findUnitType( tileCodes[ code - 1] & 0xF, ( tileCodes[ code - 1] & 0xFF) >> 4)) >= 0) {
            actors2[ slot] = new MapEntity( tx, ty, sizeX, sizeY, unit);
            // enemyCount grows by 1 for speed up to 10 (except params[0] == 2). For speed 11 to 40
            // it grows by 1, or by 2 for a block larger than one cell; above 40 it does not
            // change.
            if ( actors2[ slot].speed <= 10) {
                if ( actors2[ slot].params[ 0] != 2) enemyCount++;
            } else
            if ( actors2[ slot].speed <= 40) {
                if ( sizeX > 1 || sizeY > 1) {
                    enemyCount += 2;
                } else enemyCount++;
            }
            actors2[ slot].markerId = slot;
            actors2[ slot].layer = layer;
            if ( layer < 0) {
                actors2[ slot].linkedIndex = -layer - 1;
                actors2[ slot].layer = 0;
            }
        }
        byte t = tileCodes[ code - 1];
        // Records where the block for this code sits in mapTiles, keeping the last match.
        for ( int r = 0; r < mapTiles.length; r++)
            for ( int c = 0; c < mapTiles[ 0].length; c++) {
                if ( ( mapTiles[ r][ c] & 0xff) - 1 < 0) continue;
                if ( tileCodes[ ( mapTiles[ r][ c] & 0xff) - 1] == t) {
                    actors2[ slot].tileRow = r;
                    actors2[ slot].tileCol = c;
                }
            }
        // Kind 13 also gets a missile, centred on the block, in enemies. Kind 12 gets a type-11
        // sprite holding the slot, its fixed-point rectangle and params[0], capped at 30 effects.
        // Only other kinds mark their cells in map.
        if ( actors2[ slot].kind == 13) {
        if ( enemyCount2 < 10) {
            enemies[ enemyCount2] = new Missile( 1792 + tx * 1792 + ( sizeX * 1792 >> 1), 6912 + ty * 1792 + ( sizeY * 1792 >> 1), 0, 0, (byte) 2);
            enemies[ enemyCount2].targetIndex = slot;
            enemies[ enemyCount2].mode = 0;
            enemyCount2++;
        }
        } else if ( actors2[ slot].kind == 12) {
            if ( effectCount < 30) effects[ effectCount++] = new AnimatedSprite( (byte) 11, 0, 0, new int[] { slot, tx * 1792, ty * 1792, sizeX * 1792, sizeY * 1792, actors2[ slot].params[ 0]}, (short) 62);
        } else actors2[ slot].markTiles( map);
        if ( slot >= actorCount2) actorCount2 = slot + 1;
    }
    
    /**
     * Linear search for the first dataTable2 row whose columns 1 and 2 equal the two nibbles; it
     * returns -1 when none matches.
     */
    public static int findUnitType( int speedNibble, int situNibble) {
        for ( int ii = 0; ii < dataTable2.length; ii++) if ( speedNibble == dataTable2[ ii][ 1] && situNibble == dataTable2[ ii][ 2]) return ii;
        return -1;
    }
    
    /**
     * Returns the 1-based index of the code built as in drawTiles, or -1. For example, (6, 5)
     * searches for 0x56.
     */
    private static int findTileCode( int lowNibble, int highNibble) {
        for ( int ii = 0; ii < tileCodes.length; ii++) if ( tileCodes[ ii] == (byte) ( (byte) ( (byte) highNibble << 4) ^ (byte) lowNibble)) return ii + 1;
        return -1;
    }
    
    /**
     * Replaces the live actors with those of mapData[index] a slice at a time, so the caller must
     * keep calling with the same index. Phase 0 clears one cellMap row per call. Phase 1 spawns
     * one column per call. Phase 2 attaches pending hits and frees the layer.
     */
    private static void loadLayerStep( int index) {
        if ( mapData == null || index >= mapData.length || mapData[ index] == null) return;
        // phase 0: release the current actors row by row, then drop effects and enemies
        if ( drawPhase == 0) {
            if ( drawStep < cellMap.length) {
                for ( int tx = 0; tx < cellMap[ drawStep].length; tx++) releaseSprite( cellMap[ drawStep][ tx], 0);
                drawStep++;
                return;
            }
            for ( int tx = 0; tx < effectCount; tx++) effects[ tx] = null;
            effectCount = 0;
            while ( 0 < enemyCount2) removeItem( 0);
            drawStep = 0;
            drawPhase++;
            return;
        }
        // phase 1: spawn the actors of the layer, one column per call
        if ( drawPhase == 1) {
            if ( drawStep < mapData[ index][ 0].length) {
                for ( int ty = 0; ty < mapData[ index].length; ty++) {
                    int code, unit;
                    if ( ( code = ( mapData[ index][ ty][ drawStep] & 0xff) - 1) < 0) continue;
                    if ( ( unit = findUnitType( tileCodes[ code] & 0xF, ( tileCodes[ code] & 0xFF) >> 4)) < 0) continue;
                    int x, y;
                    // a size of 0 means the extent is marked by end tiles in the layer
                    if ( dataTable2[ unit][ 6] == 0 && dataTable2[ unit][ 7] == 0) {
                        // The extent runs to the first cell whose code has high nibble 14 along
                        // the first index, and high nibble 15 along the second. With no marker, it
                        // reaches the edge of the layer.
                        for ( x = ty; x < mapData[ index].length; x++)
                            if ( mapData[ index][ x][ drawStep] > 0 && ( tileCodes[ mapData[ index][ x][ drawStep] - 1] & 0xFF) >> 4 == 14) break;
                        for ( y = drawStep; y < mapData[ index][ 0].length; y++)
                            if ( mapData[ index][ ty][ y] > 0 && ( tileCodes[ mapData[ index][ ty][ y] - 1] & 0xFF) >> 4 == 15) break;
                    } else if ( dataTable2[ unit][ 6] == 0) {
                        y = drawStep;
                        for ( x = ty; x < mapData[ index].length; x++)
                            if ( mapData[ index][ x][ drawStep] > 0 && ( tileCodes[ mapData[ index][ x][ drawStep] - 1] & 0xFF) >> 4 == 14) break;
                    } else if ( dataTable2[ unit][ 7] == 0) {
                        x = ty;
                        for ( y = drawStep; y < mapData[ index][ 0].length; y++)
                            if ( mapData[ index][ ty][ y] > 0 && ( tileCodes[ mapData[ index][ ty][ y] - 1] & 0xFF) >> 4 == 15) break;
                    } else {
                        // Fixed sizes give the last covered cell: a 2 by 3 unit at ty 4 and
                        // drawStep 1 ends at x 5 and y 3, so spawnActor gets width 2 and height 3.
                        x = ty + dataTable2[ unit][ 6] - 1;
                        y = drawStep + dataTable2[ unit][ 7] - 1;
                    }
                    // Codes with low nibble 15 remove rather than add: the entity on that cell and
                    // any group whose position falls in that cell are released.
                    if ( ( tileCodes[ code] & 0xf) == 15) {
                        if ( cellMap[ ty][ drawStep] >= 0) releaseSprite( cellMap[ ty][ drawStep], 0);
                        for ( int k = 0; k < effectsB.length; k++)
                            if ( effectsB[ k] != null && effectsB[ k].pos[ 1] / 1792 == ty && effectsB[ k].pos[ 2] / 1792 == drawStep) releaseGroup( k);
                    } else {
                        // The covered cells are cleared before the entity marks them.
                        clearTiles( ty, drawStep, x + 1, y + 1);
                        spawnActor( ty, drawStep, x - ty + 1, y - drawStep + 1, mapData[ index][ ty][ drawStep] & 0xFF, cellMap, 0);
                    }
                }
                drawStep++;
                return;
            }
            drawPhase++;
            return;
        }
        // phase 2: attach the pending hits of the layer and free it
        if ( drawPhase == 2) {
            for ( int ty = 0; ty < overlayEntries.length / 4; ty++) {
                // Each quadruple for this layer whose cell holds an entity stores its hit in the
                // first empty slot of four; when all four are taken, the hit is dropped.
                if ( overlayEntries[ ty * 4] == index + 1 && cellMap[ overlayEntries[ ty * 4 + 1]][ overlayEntries[ ty * 4 + 2]] >= 0) {
                    for ( int tx = 0; tx < 4; tx++)
                        if ( actors2[ cellMap[ overlayEntries[ ty * 4 + 1]][ overlayEntries[ ty * 4 + 2]]].pendingHits[ tx] == 0) {
                            actors2[ cellMap[ overlayEntries[ ty * 4 + 1]][ overlayEntries[ ty * 4 + 2]]].pendingHits[ tx] = (short) overlayEntries[ ty * 4 + 3];
                            break;
                        }
                }
            }
            // The used layer is freed, and when every layer is gone mapData itself is cleared and
            // bonusCode reset to -1.
            mapData[ index] = null;
            boolean groupped = true;
            for ( int ty = 0; ty < mapData.length; ty++) if ( mapData[ ty] != null) groupped = false;
            if ( groupped) mapData = null;
            bonusCode = -1;
            return;
        }
    }
 
}
