/*
 * Models one object on the play field. It is either a static block placed on a grid of 7-pixel
 * cells, or a moving body tied to an entry of GameWorld.effectsB whose position is kept in 8.8
 * fixed point. The constructor loads the type row from dataTable2 and dataTable3, builds the
 * sprite and precomputes a diagonal line. Each tick the caller runs update, which queues
 * indicators and then either counts down a static object or moves a linked one. When countdown
 * reaches 0, onDestroyed pays out coins and gifts once, and draw wipes the footprint and frees the
 * cells that markTiles stamped with markerId. The geometry helpers treat one cell as 1792 units (7
 * << 8) and remove the play-area origin of 1792/6912 from screen positions.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A placed map object. When linkedIndex is -1, tileX/tileY/sizeX/sizeY are grid cells of 7 pixels.
 * When linkedIndex is 0 or more, tileX/tileY hold 8.8 fixed-point positions and the object follows
 * GameWorld.effectsB[linkedIndex].
 */
public final class MapEntity {
    /**
     * Passed to GameWorld.addAngles in applyForce.
     */
    public int orbitAngle;
    /**
     * Set to 0 by the constructor; no method here reads it.
     */
    public int orbitRadius;
    public int sizeY;
    /**
     * While this is non-null, update animates it instead of sprite, and it is dropped once its
     * frames reach 0.
     */
    public AnimatedSprite effect;
    public boolean blocked;
    public boolean isWide;
    public boolean visible;
    public boolean attackable;
    public boolean shifted;
    /**
     * Set for kind 13. draw then skips static drawing, and update returns early for that kind.
     */
    public boolean halted;
    /**
     * Defaults to -1. markTiles writes it into grid cells, and clearTiles and drawFootprint
     * compare cells against it; pushOthers and onDestroyed also pass it to GameWorld.
     */
    public int markerId;
    public int linkedIndex;
    public int tileY;
    public int tileX;
    public boolean hasBonus;
    /**
     * offsetX/offsetY displace a linked object from tileX/tileY in 8.8 units. updateMoving eases
     * them, and prevOffsetX/prevOffsetY keep the previous tick's values as the start of the sweep
     * in moveTo.
     */
    public int offsetY = 0;
    public int offsetX = 0;
    public int prevOffsetX = 0;
    public int prevOffsetY = 0;
    /**
     * The horizontal value that updateMoving eases offsetX toward.
     */
    public int targetX = 0;
    /**
     * Read as the target for offsetY in updateVertical and changed by applyForce; it reverses and
     * decays when offsetY settles.
     */
    public int velocityY = 0;
    /**
     * -1 means not counting down. Values above 0 drop by one each tick, and 0 fires onDestroyed
     * and makes draw erase the object. pushOthers only touches static objects still at -1.
     */
    public int countdown;
    public boolean hasPath;
    public int speed;
    public boolean isSelected;
    /**
     * Guards onDestroyed so its payouts happen once, even though update keeps calling it while
     * countdown stays 0.
     */
    public boolean initiated = false;
    /**
     * 0 is the main grid. A value n > 0 selects GameWorld.lowerTiles[n - 1] and adds the pixel
     * offsets in GameWorld.actorTable[n - 1][13] and [14].
     */
    public int layer;
    public int stackCount;
    public int sizeX;
    public AnimatedSprite sprite;
    /**
     * Four slots, allocated only when typeIndex >= 0. takePendingHit drains them from the lowest
     * index, and onDestroyed turns a positive slot 0 into a gift type.
     */
    public int[] pendingHits;
    /**
     * After takePendingHit, this holds the number of non-zero entries still in pendingHits.
     */
    public int pendingHitCount;
    public int kind;
    /**
     * params[0] is the subtype that picks slope, zone, indicator and wide-sprite behaviour, and
     * params[3] comes from dataTable3. Slots 0 and 3 start at -1, so an object with a negative
     * typeIndex matches no subtype case.
     */
    public int[] params;
    public int idleTicks;
    public int tileRow;
    public int tileCol;
    /**
     * slope and intercept describe the diagonal line y = (slope * x >> 8) + intercept that
     * computeSlope builds for params[0] 6 to 9.
     */
    public int intercept;
    public int slope;
    /**
     * Marks that the static image must be drawn again. Grid objects on layer 0 draw once into
     * GameWorld.screenGraphics and then clear it.
     */
    public boolean dirty;
    public int typeIndex;
    public AnimatedSprite overlay;

    /**
     * The last argument is the type row index into GameWorld.dataTable2. The layer
     * field always starts at 0.
     */
    public MapEntity(int px, int py, int sx, int sy, int typeIndex) {
        params = new int[4];
        this.params[0] = -1;
        this.params[3] = -1;

        this.tileX = px;
        this.tileY = py;
        this.sizeX = sx;
        this.sizeY = sy;
        this.orbitRadius = 0;
        this.orbitAngle = 0;
        this.layer = 0;
        this.typeIndex = typeIndex;
        this.isSelected = false;
        this.dirty = true;
        this.linkedIndex = -1;
        this.hasBonus = false;
        this.stackCount = 0;
        this.shifted = false;
        this.isWide = false;
        this.halted = false;
        this.tileRow = -1;
        this.tileCol = -1;
        this.idleTicks = 0;
        this.visible = true;

        // A negative typeIndex skips every table lookup, so kind stays 0 and pendingHits stays
        // unallocated.
        if (this.typeIndex >= 0) {
            loadParams();

            this.pendingHits = new int[4];

            this.attackable = true;

            // Kinds 8, 9, 12 and subtype 22 cannot be attacked, but subtype 19 is attackable
            // whatever its kind, because its check comes after.
            if (this.kind == 8 || this.kind == 9 || this.kind == 12 || this.params[0] == 22) {
                this.attackable = false;
            }
            if (this.params[0] == 19) {
                this.attackable = true;
            }
            if (this.kind == 13) {
                this.halted = true;
            }
        }

        this.pendingHitCount = 4;
        this.countdown = -1;
        this.markerId = -1;

        // Column 8 of the type row picks a sprite (id 69 + value); a negative value means the
        // object has no sprite.
        if (this.typeIndex >= 0 && GameWorld.dataTable2[this.typeIndex][8] >= 0) {
            // Subtypes 20 and 12 to 14 get a wide sprite that uses frame 0 and is centred on the
            // footprint; other subtypes use the frame from column 9.
            if (this.params[0] == 20 || this.params[0] == 12 || this.params[0] == 13 || this.params[0] == 14) {
                this.isWide = true;
                this.sprite = new AnimatedSprite((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) (69 + GameWorld.dataTable2[this.typeIndex][8]));

            } else {
                this.sprite = new AnimatedSprite((byte) 1, 0, 0, new int[]{GameWorld.dataTable2[this.typeIndex][9], 0, 1}, (short) (69 + GameWorld.dataTable2[this.typeIndex][8]));

            }
            // The layer was set to 0 above, so this branch always places the sprite. The whole
            // pixel sum is shifted, because + binds tighter than <<. For example, tileX 2 and
            // sizeX 4 wide give (14 + 14 + 7) << 8, which is 35 px.
            if (this.layer == 0) {
                if (this.isWide) {
                    this.sprite.setPosition((this.tileX * 7) + ((this.sizeX * 7) / 2) + 7 << 8, (this.tileY * 7) + ((this.sizeY * 7) / 2) + 24 + 1 + 2 << 8);

                } else {
                    this.sprite.setPosition((this.tileX * 7) + 7 << 8, (this.tileY * 7) + 24 + 1 + 2 << 8);

                }
            }
        }

        // Run last, because it reads params[0] and the final tile values.
        computeSlope();
    }

    /**
     * Loads kind, speed and the params slots from the type row. Both the constructor and upgrade
     * call it, and it overwrites speed each time.
     */
    private void loadParams() {
        this.kind = GameWorld.dataTable2[this.typeIndex][3];

        this.speed = GameWorld.dataTable3[this.kind][1];

        this.params[0] = GameWorld.dataTable2[this.typeIndex][5];
        this.params[1] = GameWorld.dataTable2[this.typeIndex][14];
        this.params[2] = GameWorld.dataTable2[this.typeIndex][15];
        this.params[3] = GameWorld.dataTable3[this.kind][3];
    }

    /**
     * Finds the map cell whose tile code matches this type. The code is the low byte of (column 2
     * << 4) ^ column 1. Tile values are stored offset by one, so 0 means empty. The scan keeps the
     * last match in row-major order and leaves -1/-1 when none is found.
     */
    private void locateOnMap() {
        this.tileRow = -1;
        this.tileCol = -1;

        short[][] tileMap = GameWorld.mapTiles;
        byte[] shapeCodes = GameWorld.tileCodes;

        byte codeLow = (byte) GameWorld.dataTable2[this.typeIndex][1];
        byte codeHigh;
        byte shapeCode = (byte) ((byte) ((codeHigh = (byte) GameWorld.dataTable2[this.typeIndex][2]) << 4) ^ codeLow);

        for (int row = 0; row < tileMap.length; row++) {
            for (int col = 0; col < tileMap[0].length; col++) {
                if ((tileMap[row][col] & 0xFF) > 0 && (shapeCodes[(tileMap[row][col] & 0xFF) - 1] & 0xFF) == (shapeCode & 0xFF)) {
                    this.tileRow = row;
                    this.tileCol = col;
                }
            }
        }
    }

    /**
     * Runs the destruction payout once: it adds to the jump counter, grants coins by kind, spawns
     * effects and a combo message, gives bonus and pending gifts, and drops the sprite.
     */
    private void onDestroyed() {
        if (this.initiated) {
            return;
        }

        this.initiated = true;

        GameWorld.jumpsDelta++;

        switch (this.kind) {
            case 2:
                GameWorld.addCoins(600L);
                break;
            case 6:
                GameWorld.addCoins(300L);
                break;
            case 10:
            case 11:
                GameWorld.addCoins(900L);
                break;
            case 13:
                GameWorld.addCoins(3000L);
                break;
        }

        // Centre in screen 8.8 units for a grid object. Example: tileX 3 and sizeX 3 give 1792 + 4
        // * 1792 = 8960. Because sizeX is odd, 896 is added below, giving 9856, which is 38.5 px,
        // the centre of cells 3 to 5 plus the 7 px border.
        int ex = 1792 + ((this.tileX + (this.sizeX >> 1)) * 1792);
        int ey = 6912 + ((this.tileY + (this.sizeY >> 1)) * 1792);

        if (this.linkedIndex >= 0) {
            // Linked objects already keep tileX/tileY in 8.8, so only the half-size term is
            // scaled. There is no layer shift in this case.
            ex = 1792 + this.tileX + (this.sizeX >> 1) * 1792;
            ey = 6912 + this.tileY + (this.sizeY >> 1) * 1792;
        } else {
            if (this.layer > 0) {
                ex += GameWorld.actorTable[this.layer - 1][13];
                ey += GameWorld.actorTable[this.layer - 1][14];
            }
        }

        // Odd sizes lose half a cell to the >> 1 above; 896 is half of 1792 and puts it back.
        if ((this.sizeX & 1) != 0) {
            ex += 896;
        }
        if ((this.sizeY & 1) != 0) {
            ey += 896;
        }

        GameWorld.collectAdjacentTiles(this.markerId, GameWorld.cellMap);

        if (this.params[0] == 20 || this.params[0] == 19) {
            GameWorld.spawnEffect((short) 64, 0, 0, ex, ey);
        }

        // A stack above 2 queues text chunk 57 followed by the count. Stacks above 10 pass 2
        // instead of 6 as the third argument. A decoding exception simply drops the message.
        if (this.stackCount > 2) {
            try {
                if (this.stackCount > 10) {
                    GameWorld.enqueueMessage(new StringBuffer().append(new String(GameWorld.getChunkBytes(57), "UTF-8")).append(this.stackCount).toString(), GameWorld.stageTable[GameWorld.levelIndex][3], 2, false, GameWorld.players[0]);
                } else {
                    GameWorld.enqueueMessage(new StringBuffer().append(new String(GameWorld.getChunkBytes(57), "UTF-8")).append(this.stackCount).toString(), GameWorld.stageTable[GameWorld.levelIndex][3], 6, false, GameWorld.players[0]);
                }
            } catch (Exception ignored) {
            }
        }

        // The bonus gift depends on how many cells the object covers: 14 or more gives 1, 12 or 13
        // gives 4, 10 or 11 gives 3, 8 or 9 gives 8, and under 8 gives nothing.
        if (this.hasBonus) {
            int footprint;

            if ((footprint = footprintSize()) >= 14) {
                GameWorld.addGift(1, ex, ey, 0, 0, this.visible);
            } else if (footprint >= 12) {
                GameWorld.addGift(4, ex, ey, 0, 0, this.visible);
            } else if (footprint >= 10) {
                GameWorld.addGift(3, ex, ey, 0, 0, this.visible);
            } else if (footprint >= 8) {
                GameWorld.addGift(8, ex, ey, 0, 0, this.visible);
            }
        }

        if (this.sprite != null) {
            this.sprite = null;
        }

        // Slot 0 is used as a gift type, and values of 80 or more are lowered by 12 first. A
        // linked object places the gift at its displaced centre; a grid object places it one cell
        // below the centre.
        if (this.pendingHits[0] > 0) {
            if (this.pendingHits[0] >= 80) {
                this.pendingHits[0] -= 12;
            }

            if (this.linkedIndex >= 0) {
                GameWorld.addGift(this.pendingHits[0], 1792 + this.tileX + this.offsetX + (this.sizeX * 1792) / 2, 6912 + this.tileY + this.offsetY + (this.sizeY * 1792) / 2, 0, 0, this.visible);
            } else {
                GameWorld.addGift(this.pendingHits[0], ex, ey + 1792, 0, 0, this.visible);
            }
        }

        // Clearing the slot keeps a later call from paying the same gift again.
        this.pendingHits[0] = 0;
    }

    /**
     * Frees every cell in the object's grid (the main grid or its layer's grid) that holds
     * markerId, so later scans see those cells as empty (-1).
     */
    private void clearTiles() {
        short[][] tiles = GameWorld.cellMap;

        if (this.layer > 0) {
            tiles = GameWorld.lowerTiles[this.layer - 1];
        }

        for (int row = 0; row < tiles.length; row++) {
            for (int col = 0; col < tiles[0].length; col++) {
                if (tiles[row][col] == this.markerId) {
                    tiles[row][col] = -1;
                }
            }
        }
    }

    /**
     * Clip heights follow currentWave in steps of 7 px once the intro is done; before that the
     * clip is the 162x163 play field. Rectangles on g sit 20 px lower than on screenGraphics
     * because g carries the extra top offset (27 against 7).
     */
    public final void draw(Graphics g) {
        if (GameWorld.introDone) {
            GameWorld.screenGraphics.setClip(0, 0, 176, 14 + GameWorld.currentWave * 7);
            g.setClip(0, 0, 176, 34 + GameWorld.currentWave * 7);
        } else {
            GameWorld.screenGraphics.setClip(7, 7, 162, 163);
            g.setClip(7, 27, 162, 163);
        }

        // Linked objects are redrawn on g every frame at their current offset. At countdown 0 they
        // only wipe their footprint, and they return before the static path.
        if (this.linkedIndex >= 0) {
            if (GameWorld.introDone) {
                if (GameWorld.screenId == 24) {
                    GameWorld.screenGraphics.setClip(0, 0, 176, 14 + GameWorld.currentWave * 7);
                    g.setClip(0, 0, 176, 34 + GameWorld.currentWave * 7);
                } else {
                    GameWorld.screenGraphics.setClip(0, 0, 176, 7 + GameWorld.currentWave * 7);
                    g.setClip(0, 0, 176, 27 + GameWorld.currentWave * 7);
                }
            }

            // Subtype 19 draws only its segmented body and no tile art or sprite.
            if (this.countdown != 0) {
                if (this.params[0] == 19) {
                    drawBody(g, 7 + (this.tileX >> 8), 27 + (this.tileY >> 8));
                    return;
                }

                drawSelf(g);

                if (this.sprite != null) {
                    if (this.isWide) {
                        this.sprite.setPosition(this.tileX + this.offsetX + (this.sizeX * 1792 >> 1) + 1792, this.tileY + (this.sizeY * 1792 >> 1) + this.offsetY + 6912);
                    } else {
                        this.sprite.setPosition(this.tileX + this.offsetX + 1792, this.tileY + this.offsetY + 6912);
                    }

                    this.sprite.draw(g);
                }
            } else {
                drawFootprint(g);
            }
            return;
        }

        // Halted objects (kind 13) are never drawn here.
        if (this.halted) {
            return;
        }

        // At countdown 0 the object erases itself and frees its cells. This happens on every draw
        // call for as long as it stays in this state.
        if (this.countdown == 0) {
            drawFootprint(g);

            if (this.layer > 0) {
                this.dirty = false;
            }

            clearTiles();

            return;
        }

        if (this.dirty) {
            // Layer-0 objects other than kind 12 are drawn into the persistent screenGraphics
            // buffer, so they only need drawing when dirty. Others are drawn onto g.
            if (this.kind != 12 && this.layer == 0) {
                drawAt(GameWorld.screenGraphics, this.tileX * 7 + 7, this.tileY * 7 + 7);

                if (this.params[0] == 20) {
                    GameWorld.sprites[77].drawFrame(GameWorld.screenGraphics, 0, this.sprite.x >> 8, (this.sprite.y >> 8) - 20, 0);
                }
            } else {
                drawAt(g, this.tileX * 7 + 7, this.tileY * 7 + 24 + 1 + 2);
            }
        }

        // Only layer-0 grid objects clear dirty here, so objects on other layers stay dirty and
        // are drawn again each frame.
        if (this.layer == 0 && this.linkedIndex == -1) {
            this.dirty = false;
        }

        Sprite.setGraphics(g);

        if (GameWorld.introDone) {
            if (GameWorld.screenId == 24) {
                GameWorld.screenGraphics.setClip(0, 0, 176, 14 + GameWorld.currentWave * 7);
                g.setClip(0, 0, 176, 34 + GameWorld.currentWave * 7);
            } else {
                GameWorld.screenGraphics.setClip(0, 0, 176, 7 + GameWorld.currentWave * 7);
                g.setClip(0, 0, 176, 27 + GameWorld.currentWave * 7);
            }
        }

        if (this.params[0] == 19) {
            drawBody(g, this.tileX * 7 + 7, this.tileY * 7 + 24 + 1 + 2);
        }

        // An active effect replaces the sprite. The sprite itself is only drawn here for layer >
        // 0, with the layer's 8.8 offset added after the pixel position is shifted.
        if (this.effect != null) {
            this.effect.draw(g);
        } else if (this.sprite != null && this.layer > 0) {
            if (this.isWide) {
                this.sprite.setPosition(((this.tileX * 7) + ((this.sizeX * 7) / 2) + 7 << 8) + GameWorld.actorTable[this.layer - 1][13], ((this.tileY * 7) + ((this.sizeY * 7) / 2) + 24 + 1 + 2 << 8) + GameWorld.actorTable[this.layer - 1][14]);
            } else {
                this.sprite.setPosition(((this.tileX * 7) + 7 << 8) + GameWorld.actorTable[this.layer - 1][13], ((this.tileY * 7) + 24 + 1 + 2 << 8) + GameWorld.actorTable[this.layer - 1][14]);
            }

            this.sprite.draw(g);
        }

        if (this.overlay != null) {
            this.overlay.draw(g);
        }
    }

    /**
     * Draws the object's tile art at pixel (px, py) plus any layer offset, using the type's tile
     * codes and the cell found by locateOnMap. It palettes sprite 58 from the stage table unless
     * the countdown has ended.
     */
    public final void drawAt(Graphics g, int px, int py) {
        // GameWorld.player is overwritten on every call.
        GameWorld.player = GameWorld.sprites[58];

        if (this.countdown != 0) {
            GameWorld.sprites[58].setPalette(GameWorld.stageTable[GameWorld.levelIndex][5]);
        }

        if (this.layer != 0) {
            px += GameWorld.actorTable[this.layer - 1][13] >> 8;
            py += GameWorld.actorTable[this.layer - 1][14] >> 8;
        }

        GameWorld.drawTiles(g, GameWorld.dataTable2[this.typeIndex][1], GameWorld.dataTable2[this.typeIndex][2], px, py, this.sizeX, this.sizeY, this.tileRow, this.tileCol);
    }

    /**
     * Converts the linked 8.8 position plus offset to pixels within the 7/27 play-field origin.
     */
    private void drawSelf(Graphics g) {
        drawAt(g, 7 + (this.tileX + this.offsetX >> 8), 27 + (this.tileY + this.offsetY >> 8));
    }

    /**
     * Before the intro ends, each cell of a grid object that it owns or that is free is restored
     * by copying the matching 7x7 part of backBuffer. The per-cell clip limits drawImage to that
     * cell. It then restores g's clip and palette. Subtypes 12 and 13 also reset the view mode to
     * 0 or 1 and zero the view offsets, whether or not the intro is done.
     */
    public final void drawFootprint(Graphics g) {
        if (!GameWorld.introDone) {
            if (this.linkedIndex == -1) {
                for (int col = 0; col < this.sizeX; col++) {
                    for (int row = 0; row < this.sizeY; row++) {
                        // cellMap is indexed [x][y] here, and tileX + col must stay inside the
                        // grid.
                        if ((GameWorld.cellMap[this.tileX + col][this.tileY + row] == this.markerId) || (GameWorld.cellMap[this.tileX + col][this.tileY + row] == -1)) {
                            GameWorld.screenGraphics.setClip(7 + ((this.tileX + col) * 7), 7 + ((this.tileY + row) * 7), 7, 7);
                            GameWorld.screenGraphics.drawImage(GameWorld.backBuffer, 7, 7, 0);
                        }
                    }
                }

                if (g != null) {
                    g.setClip(7, 27, 162, 163);
                    GameWorld.sprites[58].setPalette(0);
                }
            } else if (g != null) {
                GameWorld.sprites[58].setPalette(0);
            }
        }

        if (this.params[0] == 12) {
            GameWorld.viewMode = 0;
            GameWorld.viewOffsetX = 0;
            GameWorld.viewOffsetY = 0;
        } else if (this.params[0] == 13) {
            GameWorld.viewMode = 1;
            GameWorld.viewOffsetX = 0;
            GameWorld.viewOffsetY = 0;
        }
    }

    /**
     * Draws a horizontal strip from sprite 78, one 7 px frame per cell. The frames are 0 for the
     * left cap, 1 for the middle and 2 for the right cap, plus 9 when shifted. For sizeX 4 that is
     * 0,1,1,2. For sizeX 1 the single cell gets frame 0 because the first test wins.
     */
    private void drawBody(Graphics g, int px, int py) {
        if (this.layer != 0) {
            px += GameWorld.actorTable[this.layer - 1][13] >> 8;
            py += GameWorld.actorTable[this.layer - 1][14] >> 8;
        }

        int shiftOffset = 0;

        if (this.shifted) {
            shiftOffset = 9;
        }

        int segmentBase = 0;
        for (int seg = 0; seg < this.sizeX; seg++) {
            int part;
            if (seg == 0) {
                part = 0;
            } else if (seg == this.sizeX - 1) {
                part = 2;
            } else {
                part = 1;
            }

            GameWorld.sprites[78].drawFrame(g, shiftOffset + part, px + (seg * 7), py, 0);
        }
    }

    /**
     * updateEffects runs before the kind check, so kinds 12 and 13 still queue indicators but
     * never count down or animate.
     */
    public final void update() {
        updateEffects();

        if (this.kind == 12 || this.kind == 13) {
            return;
        }

        if (this.linkedIndex >= 0) {
            updateMoving();
            return;
        }

        if (this.countdown > 0) {
            this.countdown--;
        }

        if (this.effect != null) {
            this.effect.update();

            if (this.effect.frames == 0) {
                this.effect = null;
            }
        } else if (this.sprite != null) {
            this.sprite.update();
        }

        if (this.overlay != null) {
            this.overlay.update();

            if (this.overlay.frames == 0) {
                this.overlay = null;
            }
        }

        // Called on every tick at 0; the initiated flag limits the payout to once.
        if (this.countdown == 0) {
            onDestroyed();
        }
    }

    /**
     * Per-tick motion for a linked object, driven by the subtype in params[0] of its effectsB
     * entry. Motion happens only while GameWorld.running, but the countdown and sprite still
     * advance when it is not.
     */
    private void updateMoving() {
        this.prevOffsetX = this.offsetX;
        this.prevOffsetY = this.offsetY;

        AnimatedSprite def = GameWorld.effectsB[this.linkedIndex];

        if (GameWorld.running) {
            // Subtype 3 does not move here. Once its y in screen units passes 41984 (164 px), the
            // level restarts in mode 2 or moves to menu phase 3.
            if (def.params[0] == 3) {
                if (this.tileY + 6912 > 41984) {
                    if (GameWorld.mode == 2) {
                        GameWorld.restartLevel();
                    } else {
                        GameWorld.menuPhase = 3;
                    }
                }
            } else {
                updateVertical();

                // Horizontal easing: offsetX moves a quarter of the way toward targetX, capped at
                // params[3] << 8 per tick. Example: target 4096, offset 0 and params[3] 2 give a
                // quarter of 1024, which is above 512, so the move is 512.
                if (def.params[7] == 1) {
                    // Subtype 0 ties offsetY to a fifth of |offsetX|; the sign of params[12]
                    // decides whether it goes down (negative) or up.
                    if (def.params[0] == 0) {
                        if (def.params[12] < 0) {
                            this.offsetY = (this.offsetX / 5) < 0 ? -(this.offsetX / 5) : this.offsetX / 5;
                        } else {
                            this.offsetY = -((this.offsetX / 5) < 0 ? -(this.offsetX / 5) : this.offsetX / 5);
                        }
                    }

                    if (this.targetX > this.offsetX) {
                        int step;

                        if (((step = this.targetX - this.offsetX >> 2) < 0 ? -step : step) > def.params[3] << 8) {
                            int capped;

                            if (step < 0) {
                                capped = -def.params[3] << 8;
                            } else {
                                capped = def.params[3] << 8;
                            }

                            this.offsetX += capped;
                        } else {
                            this.offsetX += this.targetX - this.offsetX >> 2;
                        }
                    } else if (this.targetX < this.offsetX) {
                        int step;

                        if (((step = this.targetX - this.offsetX >> 2) < 0 ? -step : step) > def.params[3] << 8) {
                            int capped;

                            if (step < 0) {
                                capped = -def.params[3] << 8;
                            } else {
                                capped = def.params[3] << 8;
                            }

                            this.offsetX += capped;
                        } else {
                            this.offsetX += this.targetX - this.offsetX >> 2;
                        }
                    }

                    // When |targetX| is under 512 (2 px), subtype 0 snaps both the target and
                    // offsetX to 0 so the motion settles.
                    if (def.params[0] == 0) {
                        if ((this.targetX < 0 ? -this.targetX : this.targetX) < 512) {
                            this.targetX = 0;
                            this.offsetX = 0;
                        }
                    }

                    // Reflects the target with params[10] percent loss. For example, 1000 with
                    // params[10] 20 becomes -800.
                    if (def.params[16] == 1) {
                        this.targetX = -(this.targetX * (100 - def.params[10]) / 100);
                    }
                }

                // Sweeps from last tick's offset to the new one so that fast moves cannot skip a
                // missile; pushOthers then reacts to the final position.
                moveTo(this.prevOffsetX, this.prevOffsetY);

                pushOthers();
            }
        }

        if (this.countdown > 0) {
            this.countdown--;
        }

        if (this.countdown == 0) {
            onDestroyed();
        }

        if (this.sprite != null) {
            this.sprite.update();
        }
    }

    /**
     * For subtypes 0 and 1, resets the offset to (vx, vy) and walks it back toward the new value,
     * checking every missile after each step. The first overlap sets params[15] of the linked
     * entry to 1 and stops at that point. Nothing happens when there are no missiles.
     */
    private void moveTo(int vx, int vy) {
        if (GameWorld.ballCount <= 0) {
            return;
        }

        int type;

        if (((type = GameWorld.effectsB[this.linkedIndex].params[0]) == 0) || (type == 1)) {
            int originX = this.offsetX;
            int originY = this.offsetY;

            int dx = originX - vx;
            int dy = originY - vy;

            int stepX = dx;
            int stepY = dy;

            int movedX = 0;
            int movedY = 0;

            this.offsetX = vx;
            this.offsetY = vy;

            for (int k = 0; k < GameWorld.ballCount; k++) {
                Missile missile = GameWorld.actors[k];

                // The missile's box is moved into this object's space by removing its radius and
                // the 1792/6912 play-area origin.
                if (overlaps(missile.x - missile.radius - 1792, missile.y - missile.radius - 6912, missile.size)) {
                    GameWorld.effectsB[this.linkedIndex].params[15] = 1;
                    return;
                }
            }

            // Enough steps that each step moves at most about one cell on either axis. Example: dx
            // 5000 and dy 0 give 3 steps of 1666, which moves 4998.
            int steps = (dx / 1792 < 0 ? -(dx / 1792) : dx / 1792) + 1;
            int stepsY = (dy / 1792 < 0 ? -(dy / 1792) : dy / 1792) + 1;

            if (steps < stepsY) {
                steps = stepsY;
            }

            int incX = dx / steps;
            int incY = dy / steps;

            for (int s = 0; s < steps; s++) {
                this.offsetX += incX;
                this.offsetY += incY;

                movedX += incX;
                movedY += incY;

                for (int m = 0; m < GameWorld.ballCount; m++) {
                    Missile missile = GameWorld.actors[m];

                    if (overlaps(missile.x - missile.radius - 1792, missile.y - missile.radius - 6912, missile.size)) {
                        GameWorld.effectsB[this.linkedIndex].params[15] = 1;
                        return;
                    }
                }
            }

            // Adds the remainder lost to integer division (2 in the example above), checks again,
            // and ends exactly at the requested offset.
            if (stepX != movedX || stepY != movedY) {
                this.offsetX += stepX - movedX;
                this.offsetY += stepY - movedY;

                for (int m = 0; m < GameWorld.ballCount; m++) {
                    Missile missile = GameWorld.actors[m];

                    if (overlaps(missile.x - missile.radius - 1792, missile.y - missile.radius - 6912, missile.size)) {
                        GameWorld.effectsB[this.linkedIndex].params[15] = 1;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Subtypes 2 and 4 always test, others only while displaced. The test covers static grid
     * objects that have no countdown running and whose cells meet this object's box shrunk by 1
     * unit per side, so touching edges do not count. Each hit updates both actors, and a target
     * whose countdown reaches 0 is destroyed at once.
     */
    private void pushOthers() {
        if (((GameWorld.effectsB[this.linkedIndex].params[0] == 2) || (GameWorld.effectsB[this.linkedIndex].params[0] == 4)) || ((this.offsetX != 0) || (this.offsetY != 0))) {

            for (int n = 0; n < GameWorld.actorCount2; n++) {
                MapEntity other;
                if (((other = GameWorld.actors2[n]) != null) && (other.countdown == -1) && (other.linkedIndex == -1)) {
                    if (GameWorld.rectsOverlap(other.tileX * 1792, other.tileY * 1792, other.sizeX * 1792, other.sizeY * 1792, this.tileX + this.offsetX + 1, this.tileY + this.offsetY + 1, (this.sizeX * 1792) - 2, (this.sizeY * 1792) - 2)) {
                        GameWorld.updateActor(this.markerId, null, 50, 5);
                        GameWorld.updateActor(n, null, 50, 5);

                        if (GameWorld.actors2[n].countdown == 0) {
                            GameWorld.actors2[n].onDestroyed();
                        }
                    }
                }
            }
        }
    }

    /**
     * Only for subtype 1. offsetY steps toward velocityY by frameDelta * velocityY / 200 and is
     * clamped so it cannot pass it. Once offsetY is within 768 (3 px) of velocityY and did not
     * move this tick, velocityY reverses with params[10] percent loss. Both rest at 0 when
     * |velocityY| < 768 and |offsetY| < 256. Finally |velocityY| is capped at 2 * params[5].
     */
    private void updateVertical() {
        AnimatedSprite def;

        if ((def = GameWorld.effectsB[this.linkedIndex]).params[0] == 1) {
            int previousY = this.offsetY;

            if (this.velocityY > this.offsetY) {
                this.offsetY = (int) (this.offsetY + (GameWorld.frameDelta * this.velocityY) / 200L);

                if (this.velocityY <= this.offsetY) {
                    this.offsetY = this.velocityY;
                }
            } else if (this.velocityY < this.offsetY) {
                this.offsetY = (int) (this.offsetY + (GameWorld.frameDelta * this.velocityY) / 200L);

                if (this.velocityY >= this.offsetY) {
                    this.offsetY = this.velocityY;
                }
            }

            if (((this.velocityY >= 0) && (this.offsetY > this.velocityY)) || ((this.velocityY <= 0) && (this.offsetY < this.velocityY))) {
                this.offsetY = this.velocityY;
            }

            if (((this.velocityY - this.offsetY < 0 ? -(this.velocityY - this.offsetY) : this.velocityY - this.offsetY) < 768) && (previousY == this.offsetY)) {
                this.velocityY = -(this.velocityY * (100 - def.params[10]) / 100);
            }

            if (((this.velocityY < 0 ? -this.velocityY : this.velocityY) < 768) && ((this.offsetY < 0 ? -this.offsetY : this.offsetY) < 256)) {
                this.velocityY = 0;
                this.offsetY = 0;
            }

            if (this.velocityY > 0) {
                if (this.velocityY > (def.params[5] << 1)) {
                    this.velocityY = def.params[5] << 1;
                    return;
                }
            } else if ((this.velocityY < 0) && (this.velocityY < -(def.params[5] << 1))) {
                this.velocityY = -(def.params[5] << 1);
            }
        }
    }

    /**
     * Needs linkedIndex >= 0 (hit checks this). Subtype 0 pushes the linked entry by the cosine
     * part of params[5]. Subtype 1 subtracts the sine part from velocityY and glides. Subtypes 2
     * and 4 set the speed in params[6] from the sine of angle plus orbitAngle, but only when
     * params[3] is 0 or params[10] is non-zero. The >> 12 scales the product back down by 4096.
     */
    public final void applyForce(int angle) {
        if (GameWorld.effectsB[this.linkedIndex].params[0] == 0) {
            GameWorld.effectsB[this.linkedIndex].push(GameWorld.effectsB[this.linkedIndex].params[5] * GameWorld.cos(angle) >> 12, this.markerId);
        } else if (GameWorld.effectsB[this.linkedIndex].params[0] == 1) {
            this.velocityY -= GameWorld.effectsB[this.linkedIndex].params[5] * GameWorld.sin(angle) >> 12;

            GameWorld.effectsB[this.linkedIndex].glide(this.velocityY, this.markerId);
        } else if (((GameWorld.effectsB[this.linkedIndex].params[0] == 2) || (GameWorld.effectsB[this.linkedIndex].params[0] == 4)) && ((GameWorld.effectsB[this.linkedIndex].params[3] == 0) || (GameWorld.effectsB[this.linkedIndex].params[10] != 0))) {

            int speedScale = GameWorld.sin(GameWorld.addAngles(angle, this.orbitAngle));

            GameWorld.effectsB[this.linkedIndex].params[6] = GameWorld.effectsB[this.linkedIndex].params[5] * speedScale >> 12;

            // Subtype 4 spreads the same sine factor to every subtype-4 entry in effectsB, each
            // scaled by its own params[5].
            if (GameWorld.effectsB[this.linkedIndex].params[0] == 4) {
                for (int j = 0; j < GameWorld.effectsB.length; j++) {
                    if ((GameWorld.effectsB[j] != null) && (GameWorld.effectsB[j].params[0] == 4)) {
                        GameWorld.effectsB[j].params[6] = GameWorld.effectsB[j].params[5] * speedScale >> 12;
                    }
                }
            }
        }
    }

    /**
     * True for kinds 8, 9, 12, subtype 3 and the four zone subtypes 15 to 18.
     */
    public final boolean isAerial() {
        if ((this.kind == 8) || (this.kind == 9) || (this.params[0] == 3) || (this.kind == 12)) {
            return true;
        }

        switch (this.params[0]) {
            case 15:
            case 16:
            case 17:
            case 18:
                return true;
        }

        return false;
    }

    /**
     * Queues an indicator over the object's pixel rectangle, shifting from 8.8 units to pixels at
     * the 7/27 play-field origin.
     */
    private void spawnIndicator(int indicatorType) {
        GameWorld.queueMessage(7 + (leftX() >> 8), 27 + (topY() >> 8), this.sizeX * 7, this.sizeY * 7, indicatorType, null);
    }

    /**
     * Does nothing while hints are switched off (GameWorld.dirty). Each matching kind and params
     * case adds its own marker, so one object can get several markers.
     */
    private void updateEffects() {
        if (GameWorld.dirty) {
            return;
        }

        switch (this.kind) {
            case 0:
            case 1:
            case 4:
            case 5:
            case 6:
            case 7:
                if (footprintSize() > 12) {
                    spawnIndicator(20);
                }
                break;
            case 2:
            case 3:
                spawnIndicator(8);

                if (footprintSize() > 12) {
                    spawnIndicator(20);
                }
                break;
            case 8:
                spawnIndicator(11);
        }

        switch (this.params[0]) {
            case 2:
                spawnIndicator(10);
                break;
            case 3:
                spawnIndicator(14);
                break;
            case 4:
            case 5:
                spawnIndicator(13);
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                break;
            case 12:
            case 13:
            case 14:
                spawnIndicator(17);
                break;
            case 15:
            case 16:
            case 17:
            case 18:
                spawnIndicator(12);
                break;
            case 19:
                spawnIndicator(16);
                break;
            case 21:
                spawnIndicator(15);
                break;
            case 10:
            case 11:
        }
    }

    /**
     * Only kinds 2 and 3 with speed at most 15 upgrade, and speeds 11 to 15 are first capped at
     * 10. loadParams then overwrites speed, so the cap stays only when no new type is found.
     * locateOnMap finds the tile for the new type, and dirty forces a redraw.
     */
    public final void upgrade() {
        if ((this.kind == 2) || (this.kind == 3)) {
            SoundManager.playSound(-2, 1);

            if (this.speed <= 15) {
                if (this.speed > 10) {
                    this.speed = 10;
                }

                int previousType = this.typeIndex;

                this.typeIndex = GameWorld.findUnitType(3, GameWorld.dataTable2[this.typeIndex][2]);

                // A negative lookup result keeps the old type, so the object stays as it was.
                if (this.typeIndex < 0) {
                    this.typeIndex = previousType;
                } else {
                    loadParams();
                    locateOnMap();
                }

                this.dirty = true;
            }
        }
    }

    /**
     * Subtypes 6 to 9 pick the footprint diagonal in grid 8.8 units; other subtypes keep slope and
     * intercept at 0. Subtypes 6 and 8 give the same line from top-left to bottom-right, and 7 and
     * 9 give top-right to bottom-left. Example, subtype 6 at cell (0,0), size 2x1: slope = (1792
     * << 8) / 3584 = 128, which is 0.5, and intercept is 0.
     */
    private void computeSlope() {
        this.hasPath = false;
        this.blocked = false;
        this.slope = 0;
        this.intercept = 0;

        int left = this.tileX * 1792;
        int top = this.tileY * 1792;
        int width = this.sizeX * 1792;
        int height = this.sizeY * 1792;

        int x1;
        int y1;
        int x2;
        int y2;

        switch (this.params[0]) {
            case 6:
                x1 = left;
                y1 = top;
                x2 = left + width;
                y2 = top + height;
                break;
            case 7:
                x1 = left + width;
                y1 = top;
                x2 = left;
                y2 = top + height;
                break;
            case 8:
                x1 = left + width;
                y1 = top + height;
                x2 = left;
                y2 = top;
                break;
            case 9:
                x1 = left;
                y1 = top + height;
                x2 = left + width;
                y2 = top;
                break;
            default:
                return;
        }

        this.slope = (y2 - y1 << 8) / (x2 - x1);
        this.intercept = y1 - (this.slope * x1 >> 8);
    }

    /**
     * Subtypes 6 and 7 report points above the line (smaller y), and 8 and 9 points below it.
     * Other subtypes always give false. Points must use the same unoffset grid 8.8 space as
     * computeSlope.
     */
    public final boolean isPastLine(int x, int y) {
        int lineY = (this.slope * x >> 8) + this.intercept;

        switch (this.params[0]) {
            case 6:
                if (lineY > y) {
                    return true;
                }
                break;
            case 7:
                if (lineY > y) {
                    return true;
                }
                break;
            case 8:
                if (lineY < y) {
                    return true;
                }
                break;
            case 9:
                if (lineY < y) {
                    return true;
                }
        }

        return false;
    }

    /**
     * Only linked objects react; they take the force angle from the missile's velocity with vy
     * negated.
     */
    public final void hit(Missile missile) {
        if (this.linkedIndex >= 0) {
            applyForce(GameWorld.atan2(missile.vx, -missile.vy));
        }
    }

    /**
     * The box is tileX+offsetX by sizeX*1792 wide, with edges included, so it fits the 8.8
     * positions that linked objects keep.
     */
    public final boolean containsPoint(int px, int py) {
        int dx = px - (this.tileX + this.offsetX);
        int dy = py - (this.tileY + this.offsetY);

        return ((0 <= dx) && (dx <= this.sizeX * 1792) && (0 <= dy) && (dy <= this.sizeY * 1792));
    }

    /**
     * Intersects the square at (x, y) with side size against the object's displaced box. Shared
     * edges count as overlap because equal bounds pass.
     */
    public final boolean overlaps(int x, int y, int size) {
        int left = (this.tileX + this.offsetX) < x ? x : this.tileX + this.offsetX;
        int top = (this.tileY + this.offsetY) < y ? y : this.tileY + this.offsetY;

        int right = (this.tileX + this.offsetX) + (this.sizeX * 1792) < x + size ? (this.tileX + this.offsetX) + (this.sizeX * 1792) : x + size;
        int bottom = (this.tileY + this.offsetY) + (this.sizeY * 1792) < y + size ? (this.tileY + this.offsetY) + (this.sizeY * 1792) : y + size;

        if (left > right) {
            return false;
        }
        if (top > bottom) {
            return false;
        }

        return true;
    }

    /**
     * Stamps markerId into grid[x][y] for each covered cell and skips cells past the grid edge.
     * For subtype 11 only the border is stamped, leaving a hollow frame; footprintSize counts the
     * same cells.
     */
    public final void markTiles(short[][] grid) {
        if (grid == null) {
            return;
        }

        for (int col = 0; col < this.sizeX; col++) {
            for (int row = 0; row < this.sizeY; row++) {
                if (((this.tileX + col) < grid.length) && ((this.tileY + row) < grid[0].length) && ((!((((this.params[0] == 11) && (col != 0))) && (col != this.sizeX - 1)) || (row == 0) || (row == this.sizeY - 1)))) {
                    grid[this.tileX + col][this.tileY + row] = (short) this.markerId;
                }
            }
        }
    }

    /**
     * Counts the cells that markTiles would stamp. Example: 4x3 normally gives 12, but subtype 11
     * drops the 2 inner cells and gives 10.
     */
    public final int footprintSize() {
        int count = 0;

        for (int col = 0; col < this.sizeX; col++) {
            for (int row = 0; row < this.sizeY; row++) {
                if ((this.params[0] != 11) || (row <= 0) || (row >= this.sizeY - 1) || (col <= 0) || (col >= this.sizeX - 1)) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * The edge helpers return 8.8 positions without the play-area origin. Linked objects use
     * tileX/tileY directly, grid objects scale cells by 1792, and layered objects add their
     * layer's offset.
     */
    private int topY() {
        if (this.linkedIndex >= 0) {
            return this.tileY;
        }
        if (this.layer == 0) {
            return this.tileY * 1792;
        }
        return (this.tileY * 1792) + GameWorld.actorTable[this.layer - 1][14];
    }

    private int rightX() {
        if (this.linkedIndex >= 0) {
            return this.tileX + (this.sizeX * 1792);
        }
        if (this.layer == 0) {
            return (this.tileX + this.sizeX) * 1792;
        }

        return ((this.tileX + this.sizeX) * 1792) + GameWorld.actorTable[this.layer - 1][13];
    }

    private int bottomY() {
        if (this.linkedIndex >= 0) {
            return this.tileY + (this.sizeY * 1792);
        }
        if (this.layer == 0) {
            return (this.tileY + this.sizeY) * 1792;
        }

        return (this.tileY + this.sizeY) * 1792 + GameWorld.actorTable[this.layer - 1][14];
    }

    private int leftX() {
        if (this.linkedIndex >= 0) {
            return this.tileX;
        }
        if (this.layer == 0) {
            return this.tileX * 1792;
        }
        return (this.tileX * 1792) + GameWorld.actorTable[this.layer - 1][13];
    }

    public final int centerX() {
        return leftX() + (this.sizeX * 1792 >> 1);
    }

    public final int centerY() {
        return topY() + (this.sizeY * 1792 >> 1);
    }

    /**
     * Removes the play-area origin from the point, then tests the zone side for subtypes 15 to 18:
     * 15 needs the point below the bottom edge and within the width, 16 above the top, 17 right of
     * the right edge and 18 left of the left edge, the last two also within the height. Other
     * subtypes always give true.
     */
    public final boolean isInside(int px, int py) {
        int relY = py - 6912;
        int relX = px - 1792;

        switch (this.params[0]) {
            case 15:
                if (relY < bottomY()) {
                    return false;
                }
                if ((relX > rightX()) || (leftX() > relX)) {
                    return false;
                }
                break;
            case 16:
                if (relY > topY()) {
                    return false;
                }
                if ((relX > rightX()) || (leftX() > relX)) {
                    return false;
                }
                break;
            case 17:
                if (relX < rightX()) {
                    return false;
                }
                if ((relY > bottomY()) || (topY() > relY)) {
                    return false;
                }
                break;
            case 18:
                if (relX > leftX()) {
                    return false;
                }
                if ((relY > bottomY()) || (topY() > relY)) {
                    return false;
                }
                break;
        }

        return true;
    }

    /**
     * Returns and clears the lowest non-zero slot, or 0 if all are empty, then recounts the slots
     * that remain.
     */
    public final int takePendingHit() {
        int value = 0;

        for (int k = 0; k < 4; k++) {
            if (this.pendingHits[k] != 0) {
                value = this.pendingHits[k];
                this.pendingHits[k] = 0;
                break;
            }
        }

        this.pendingHitCount = 0;

        for (int k = 0; k < 4; k++) {
            if (this.pendingHits[k] != 0) {
                this.pendingHitCount++;
            }
        }

        return value;
    }
}
