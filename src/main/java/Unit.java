/*
 * Models one rectangular block on the tile board and everything it does: loading its stats,
 * drawing, moving, taking hits and being destroyed. The constructor fills type, health and
 * attributes from GameCanvas.bgGrid and damageTable, builds an optional sprite and derives a slope
 * line. Each tick, update() runs the per-type effects, then either counts stateTimer down for a
 * static unit or hands a carried unit to updateMoving(), which eases the offsets, tests the path
 * against bullets and other units, and also counts down. When stateTimer reaches 0, die() pays
 * money, clears the unit's tile marks and drops gifts, and paint() switches to erasing the block.
 * All shared state lives in GameCanvas statics.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A placed block on the board: static units sit at tile indices (7 px per tile), carried units
 * (carrierIndex >= 0) store tileX/tileY as 8.8 fixed-point board coordinates. 1792 is one tile (7
 * << 8), and 5632/6912 are the board's screen origin (22, 27) in the same scale.
 */
public final class Unit {

    public boolean needsRedraw;
    public boolean selected;
    public int tileX;
    public int tileY;
    public int widthTiles;
    public int heightTiles;
    /**
     * 0 means the unit sits on no platform. Otherwise actorData[platformIndex - 1] supplies a
     * fixed-point x offset in column 13 and y offset in column 14, which every draw and edge
     * method adds.
     */
    public int platformIndex;
    public int orbitAngle;
    public int orbitRadius;
    /**
     * -1 means no countdown. A positive value drops by one per update. Reaching 0 triggers die()
     * and makes paint() take its erase path. collideWithUnits only hits other units whose timer is
     * still -1.
     */
    public int stateTimer;
    public int type;
    public int health;
    public int typeIndex;
    public int tileRow;
    public int tileCol;
    public Effect sprite;
    public Effect overlay;
    public Effect effect;
    public boolean blocksPath;
    /**
     * Value that fillTiles writes into the tile grid cells this unit covers. clearTiles resets
     * matching cells to -1, and collideWithUnits passes it to hitUnit as this unit's id. It starts
     * at -1.
     */
    public int tileMarker;
    /**
     * Slot 0 is bgGrid column 5, slots 1 and 2 are columns 14 and 15, and slot 3 is damageTable
     * column 3. Slot 0 drives the kind-specific branches throughout the class.
     */
    public int[] attributes;
    /**
     * Number of non-zero pendingHits slots, recounted by takeHit. It starts at 4 before any hit is
     * taken.
     */
    public int activeHits;
    /**
     * Four slots, consumed front to back by takeHit. die() reads slot 0 as the gift id it drops.
     * Only allocated when the unit has a definition (typeIndex >= 0).
     */
    public int[] pendingHits;
    /**
     * -1 for a static unit. Otherwise this is an index into GameCanvas.unitGroups, whose params
     * array controls how the unit moves.
     */
    public int carrierIndex;
    /**
     * Fixed-point displacement of a carried unit from tileX/tileY. It is added in containsPoint,
     * overlapsBox and the carried draw paths.
     */
    public int offsetX = 0;
    public int offsetY = 0;
    /**
     * Snapshot of the offsets taken at the start of each updateMoving, so moveToward can replay
     * the move from there.
     */
    public int lastOffsetX = 0;
    public int lastOffsetY = 0;
    public int targetOffsetX = 0;
    /**
     * For carrier kind 1, updateVertical uses this as the value offsetY moves toward, and also as
     * the size of each step toward it.
     */
    public int velocityY = 0;
    public int slope;
    public int intercept;
    /**
     * Set on the first die() call so money, the counter increment and gift drops happen once per
     * unit.
     */
    public boolean effectsTriggered = false;
    public boolean onGround;
    public boolean touchesSlope;
    public int tickCounter;
    public boolean faceRight;
    public boolean spawnsItem;
    public int comboCount;
    public boolean isLarge;
    public boolean hidden;
    public boolean flipped;

    public Unit(int x, int y, int w, int h, int index) {
        // Slots 0 and 3 start at -1 so a unit with no definition matches none of the attribute
        // cases; computeSlope, for example, falls to its default and leaves the slope at zero.
        attributes = new int[4];
        attributes[0] = -1;
        attributes[3] = -1;
        tileX = x;
        tileY = y;
        widthTiles = w;
        heightTiles = h;
        orbitRadius = 0;
        orbitAngle = 0;
        platformIndex = 0;
        typeIndex = index;
        selected = false;
        needsRedraw = true;
        carrierIndex = -1;
        spawnsItem = false;
        comboCount = 0;
        flipped = false;
        isLarge = false;
        hidden = false;
        tileRow = -1;
        tileCol = -1;
        tickCounter = 0;
        faceRight = true;
        // Stats, hit slots and path blocking exist only for defined units. A negative typeIndex
        // keeps all defaults.
        if (typeIndex >= 0) {
            loadStats();
            pendingHits = new int[4];
            blocksPath = true;
            // Types 8, 9 and 12 and attribute 22 let paths through. Attribute 19 is checked
            // afterwards, so it always ends up blocking, even on one of those types.
            if (type == 8 || type == 9 || type == 12 || attributes[0] == 22) {
                blocksPath = false;
            }
            if (attributes[0] == 19) {
                blocksPath = true;
            }
            // Hidden units are skipped entirely by paint(), except when carried.
            if (type == 13) {
                hidden = true;
            }
        }
        activeHits = 4;
        stateTimer = -1;
        tileMarker = -1;
        // Units with a sprite id (column 8 >= 0) get an Animation. Large kinds (attributes 20, 12,
        // 13, 14) use frame 0 and are centred on the block. For example, widthTiles 3 adds 3*7/2 =
        // 10 px.
        if (typeIndex >= 0 && GameCanvas.bgGrid[typeIndex][8] >= 0) {
            if (attributes[0] == 20 || attributes[0] == 12 || attributes[0] == 13 || attributes[0] == 14) {
                isLarge = true;
                // The sprite id is 69 plus bgGrid column 8. Large kinds always start at frame 0,
                // and others take their start frame from column 9.
                sprite = new Effect((byte) 1, 0, 0, new int[] { 0, 0, 1 }, (short) (69 + GameCanvas.bgGrid[typeIndex][8]));
            } else {
                sprite = new Effect((byte) 1, 0, 0, new int[] { GameCanvas.bgGrid[typeIndex][9], 0, 1 }, (short) (69 + GameCanvas.bgGrid[typeIndex][8]));
            }
            // platformIndex was set to 0 a few lines above, so the sprite is always placed here.
            // paint() re-places it each frame once a platform is assigned.
            if (platformIndex == 0) {
                if (isLarge) {
                    // Example: tileX 2, widthTiles 3 gives (14 + 10 + 22) << 8 = 46 << 8 = 11776.
                    // The y term uses 26 + 1 = 27 as the board's top.
                    sprite.setPosition((tileX * 7 + widthTiles * 7 / 2 + 22) << 8, (tileY * 7 + heightTiles * 7 / 2 + 26 + 1) << 8);
                } else {
                    sprite.setPosition((tileX * 7 + 22) << 8, (tileY * 7 + 26 + 1) << 8);
                }
            }
        }
        // Must run last, because it reads attributes[0] and the tile geometry set above.
        computeSlope();
    }

    /**
     * Reloads the per-definition stats. upgrade() calls it again after changing typeIndex, which
     * overwrites health.
     */
    private void loadStats() {
        // type is read first because both damageTable lookups below index by it.
        type = GameCanvas.bgGrid[typeIndex][3];
        health = GameCanvas.damageTable[type][1];
        attributes[0] = GameCanvas.bgGrid[typeIndex][5];
        attributes[1] = GameCanvas.bgGrid[typeIndex][14];
        attributes[2] = GameCanvas.bgGrid[typeIndex][15];
        attributes[3] = GameCanvas.damageTable[type][3];
    }

    /**
     * Scans the whole collision map for cells whose mobFlags entry matches this definition's key.
     * If none match, the result stays -1, -1, and paintAt passes that on to drawTileBlock.
     */
    private void findTile() {
        tileRow = -1;
        tileCol = -1;
        short[][] grid = GameCanvas.collisionMap;
        byte[] attrIndex = GameCanvas.mobFlags;
        // Tile key packs both definition bytes into one byte
        byte lowByte = (byte) GameCanvas.bgGrid[typeIndex][1];
        // Example: column 1 = 3 and column 2 = 2 give 0x03 ^ 0x20 = 0x23. Column 1 is expected to
        // fit in the low four bits for the two halves not to mix.
        byte highByte = (byte) (GameCanvas.bgGrid[typeIndex][2] << 4);
        byte key = (byte) (lowByte ^ highByte);
        for (int row = 0; row < grid.length; row++) {
            for (int col = 0; col < grid[0].length; col++) {
                // Cell values are 1-based indices into mobFlags, so 0 marks an empty cell and is
                // skipped before the "- 1" below.
                if ((grid[row][col] & 0xff) <= 0) {
                    continue;
                }
                // Later matches overwrite earlier ones, so the last matching cell in row-major
                // order wins.
                if ((attrIndex[(grid[row][col] & 0xff) - 1] & 0xff) == (key & 0xff)) {
                    tileRow = row;
                    tileCol = col;
                }
            }
        }
    }

    private void die() {
        if (effectsTriggered) {
            return;
        }
        effectsTriggered = true;
        // Incremented exactly once per destroyed unit, thanks to the guard above.
        GameCanvas.deltaY++;
        // Only types 2, 6, 10, 11 and 13 pay. Every other type pays nothing.
        switch (type) {
            case 2 :
                GameCanvas.addMoney(600L);
                break;
            case 6 :
                GameCanvas.addMoney(300L);
                break;
            case 10 :
            case 11 :
                GameCanvas.addMoney(900L);
                break;
            case 13 :
                GameCanvas.addMoney(3000L);
                break;
        }
        // Centre of the block in fixed point. widthTiles >> 1 drops the half tile of odd sizes,
        // and the 896 (half of 1792) added below puts it back. For example, width 3 gives 1792 +
        // 896 = 1.5 tiles.
        int px = 5632 + (tileX + (widthTiles >> 1)) * 1792;
        int py = 6912 + (tileY + (heightTiles >> 1)) * 1792;
        // For carried units tileX/tileY are already fixed point, so only the half-size term is
        // multiplied. Example: tileX 2560 and widthTiles 2 give 5632 + 2560 + 1792 = 9984.
        if (carrierIndex >= 0) {
            px = 5632 + tileX + (widthTiles >> 1) * 1792;
            py = 6912 + tileY + (heightTiles >> 1) * 1792;
        } else if (platformIndex > 0) {
            px += GameCanvas.actorData[platformIndex - 1][13];
            py += GameCanvas.actorData[platformIndex - 1][14];
        }
        if ((widthTiles & 1) != 0) {
            px += 896;
        }
        if ((heightTiles & 1) != 0) {
            py += 896;
        }
        // The tile marks are cleared before any gift is dropped, so the board cells under the
        // block are already free.
        clearTiles();
        // Combos of 3 or more show a bubble made of resource 57 plus the count. Above 10 it passes
        // 2 to queueBubble, otherwise 6. Any failure while loading or decoding is swallowed so the
        // rest of die() still runs.
        if (comboCount > 2) {
            try {
                if (comboCount > 10) {
                    GameCanvas.queueBubble(new StringBuffer().append(new String(GameCanvas.loadResource(57), "UTF-8")).append(comboCount).toString(), GameCanvas.levelTable[GameCanvas.levelIndex][3],
                                2, false, GameCanvas.players[0]);
                } else {
                    GameCanvas.queueBubble(new StringBuffer().append(new String(GameCanvas.loadResource(57), "UTF-8")).append(comboCount).toString(), GameCanvas.levelTable[GameCanvas.levelIndex][3],
                                6, false, GameCanvas.players[0]);
                }
            } catch (Exception ex) {
            }
        }
        // The gift depends on the covered cell count: 14 or more gives 1, 12–13 gives 4, 10–11
        // gives 3, and 8–9 gives 8. Fewer cells give nothing. Example: a solid 4x3 block counts 12
        // and drops gift 4.
        if (spawnsItem) {
            int count;
            if ((count = countCells()) >= 14) {
                GameCanvas.dropGiftAt(1, px, py, 0, 0, faceRight);
            } else if (count >= 12) {
                GameCanvas.dropGiftAt(4, px, py, 0, 0, faceRight);
            } else if (count >= 10) {
                GameCanvas.dropGiftAt(3, px, py, 0, 0, faceRight);
            } else if (count >= 8) {
                GameCanvas.dropGiftAt(8, px, py, 0, 0, faceRight);
            }
        }
        if (sprite != null) {
            sprite = null;
        }
        // Slot 0 is dropped as a gift id. Values of 80 or more are first lowered by 12, so 85
        // drops 73.
        if (pendingHits[0] > 0) {
            if (pendingHits[0] >= 80) {
                pendingHits[0] -= 12;
            }
            if (carrierIndex >= 0) {
                // A carried unit drops at its current centre, offsets included. A static unit
                // drops one tile (1792) below the centre computed above.
                GameCanvas.dropGiftAt(pendingHits[0], 5632 + tileX + offsetX + widthTiles * 1792 / 2, 6912 + tileY + offsetY + heightTiles * 1792 / 2, 0, 0, faceRight);
            } else {
                GameCanvas.dropGiftAt(pendingHits[0], px, py + 1792, 0, 0, faceRight);
            }
        }
        // Emptied so a later takeHit no longer returns this gift.
        pendingHits[0] = 0;
    }

    /**
     * Scans every cell of the grid, not just the unit's own rectangle. It works on bgTiles, or on
     * the platform's decor layer when the unit rides a platform.
     */
    private void clearTiles() {
        short[][] tiles = GameCanvas.bgTiles;
        if (platformIndex > 0) {
            tiles = GameCanvas.decorLayers[platformIndex - 1];
        }
        for (int row = 0; row < tiles.length; row++) {
            for (int col = 0; col < tiles[0].length; col++) {
                if (tiles[row][col] == tileMarker) {
                    tiles[row][col] = -1;
                }
            }
        }
    }

    /**
     * The whole play area is clipped first. Carried units in scroll mode get a shorter clip (+27
     * instead of +34 rows of pixels) except on screen 24.
     */
    public final void paint(javax.microedition.lcdui.Graphics graphics) {
        if (GameCanvas.isPaused) {
            GameCanvas.gfx.setClip(0, 0, 208, GameCanvas.dropCount * 7 + 34);
            graphics.setClip(0, 0, 208, GameCanvas.dropCount * 7 + 34);
        } else {
            // The back buffer gfx holds the board 20 px higher than the screen (y 7 against 27).
            // That is why paths drawing into gfx use 7 where screen paths use 27.
            GameCanvas.gfx.setClip(22, 7, 162, 163);
            graphics.setClip(22, 27, 162, 163);
        }
        // Carried units are drawn from their fixed-point position every frame and never use
        // needsRedraw.
        if (carrierIndex >= 0) {
            if (GameCanvas.isPaused) {
                if (GameCanvas.screenState == 24) {
                    GameCanvas.gfx.setClip(0, 0, 208, GameCanvas.dropCount * 7 + 34);
                    graphics.setClip(0, 0, 208, GameCanvas.dropCount * 7 + 34);
                } else {
                    GameCanvas.gfx.setClip(0, 0, 208, GameCanvas.dropCount * 7 + 27);
                    graphics.setClip(0, 0, 208, GameCanvas.dropCount * 7 + 27);
                }
            }
            // While the unit is alive it is drawn. At stateTimer 0 the carried unit is only
            // repainted through paintSelection.
            if (stateTimer != 0) {
                if (attributes[0] == 19) {
                    // tileX is fixed point here, so >> 8 converts it to pixels before the screen
                    // origin is added.
                    paintBody(graphics, 22 + (tileX >> 8), 27 + (tileY >> 8));
                    return;
                }
                paintOnScreen(graphics);
                if (sprite != null) {
                    if (isLarge) {
                        sprite.setPosition(tileX + offsetX + (widthTiles * 1792 >> 1) + 5632, tileY + (heightTiles * 1792 >> 1) + offsetY + 6912);
                    } else {
                        sprite.setPosition(tileX + offsetX + 5632, tileY + offsetY + 6912);
                    }
                    sprite.draw(graphics);
                }
                return;
            } else {
                paintSelection(graphics);
            }
            return;
        }
        if (hidden) {
            return;
        }
        // Dying static units are erased every frame. Platform units stop redrawing, and the tile
        // marks are cleared again.
        if (stateTimer == 0) {
            paintSelection(graphics);
            if (platformIndex > 0) {
                needsRedraw = false;
            }
            clearTiles();
            return;
        }
        // Type 12 and platform units are drawn straight onto the screen. Other units go into the
        // back buffer (y origin 7), and are then drawn only once because needsRedraw is cleared
        // below. Platform units keep needsRedraw because their platform moves.
        if (needsRedraw) {
            if (type == 12 || platformIndex != 0) {
                paintAt(graphics, tileX * 7 + 22, tileY * 7 + 26 + 1);
            } else {
                paintAt(GameCanvas.gfx, tileX * 7 + 22, tileY * 7 + 7);
            }
        }
        if (platformIndex == 0 && carrierIndex == -1) {
            needsRedraw = false;
        }
        // Sets the shared target that the sprite and effect draws below paint into.
        Sprite.setGraphics(graphics);
        if (GameCanvas.isPaused) {
            if (GameCanvas.screenState == 24) {
                GameCanvas.gfx.setClip(0, 0, 208, GameCanvas.dropCount * 7 + 34);
                graphics.setClip(0, 0, 208, GameCanvas.dropCount * 7 + 34);
            } else {
                GameCanvas.gfx.setClip(0, 0, 208, GameCanvas.dropCount * 7 + 27);
                graphics.setClip(0, 0, 208, GameCanvas.dropCount * 7 + 27);
            }
        }
        if (attributes[0] == 19) {
            paintBody(graphics, tileX * 7 + 22, tileY * 7 + 26 + 1);
        }
        // A live overlay hides the sprite. update() also advances only the overlay while it
        // exists.
        if (overlay != null) {
            overlay.draw(graphics);
        } else if (sprite != null) {
            // Platform sprites follow the platform's current fixed-point offset each frame.
            if (platformIndex > 0) {
                if (isLarge) {
                    sprite.setPosition(((tileX * 7 + widthTiles * 7 / 2 + 22) << 8) + GameCanvas.actorData[platformIndex - 1][13], ((tileY * 7 + heightTiles * 7 / 2 + 26 + 1) << 8) + GameCanvas.actorData[platformIndex - 1][14]);
                } else {
                    sprite.setPosition(((tileX * 7 + 22) << 8) + GameCanvas.actorData[platformIndex - 1][13], ((tileY * 7 + 26 + 1) << 8) + GameCanvas.actorData[platformIndex - 1][14]);
                }
            }
            sprite.draw(graphics);
        }
        if (effect != null) {
            effect.draw(graphics);
        }
    }

    /**
     * Always draws from sprites[57]. A dying unit (stateTimer 0) gets palette 9, and a living one
     * gets the level's palette from levelTable column 5.
     */
    public final void paintAt(javax.microedition.lcdui.Graphics graphics, int x, int y) {
        GameCanvas.tileSheet = GameCanvas.sprites[57];
        int alpha = 0;
        if (stateTimer == 0) {
            GameCanvas.sprites[57].setPalette(9);
            alpha = 255;
        } else {
            GameCanvas.sprites[57].setPalette(GameCanvas.levelTable[GameCanvas.levelIndex][5]);
        }
        // Platform offsets are fixed point, so >> 8 turns them into pixel shifts.
        if (platformIndex != 0) {
            x += GameCanvas.actorData[platformIndex - 1][13] >> 8;
            y += GameCanvas.actorData[platformIndex - 1][14] >> 8;
        }
        // While dying, only attributes 6–9 pass tileRow/tileCol, and they restore palette 0
        // afterwards. Other dying kinds pass -1, -1. Living units always pass tileRow/tileCol.
        if (alpha > 0) {
            if (attributes[0] == 6 || attributes[0] == 7 || attributes[0] == 8 || attributes[0] == 9) {
                GameCanvas.tileSheet = GameCanvas.sprites[57];
                GameCanvas.tileSheet.setPalette(9);
                GameCanvas.drawTileBlock(graphics, GameCanvas.bgGrid[typeIndex][1], GameCanvas.bgGrid[typeIndex][2], x, y, widthTiles, heightTiles, tileRow, tileCol);
                GameCanvas.tileSheet.setPalette(0);
            } else {
                GameCanvas.drawTileBlock(graphics, GameCanvas.bgGrid[typeIndex][1], GameCanvas.bgGrid[typeIndex][2], x, y, widthTiles, heightTiles, -1, -1);
            }
        } else {
            GameCanvas.drawTileBlock(graphics, GameCanvas.bgGrid[typeIndex][1], GameCanvas.bgGrid[typeIndex][2], x, y, widthTiles, heightTiles, tileRow, tileCol);
        }
    }

    private void paintOnScreen(javax.microedition.lcdui.Graphics gfx) {
        // Adds the offsets before converting to pixels, so the block is drawn where it currently
        // is, not where it started.
        paintAt(gfx, 22 + ((tileX + offsetX) >> 8), 27 + ((tileY + offsetY) >> 8));
    }

    /**
     * Restores the background in backBuffer under each cell that still holds this marker or is
     * empty (-1), one 7x7 clip at a time. It then draws the unit once more with palette 9 when gfx
     * is given. Nothing is drawn in scroll mode.
     */
    public final void paintSelection(javax.microedition.lcdui.Graphics gfx) {
        if (!GameCanvas.isPaused) {
            if (carrierIndex == -1) {
                for (int ti = 0; ti < widthTiles; ti++) {
                    for (int tj = 0; tj < heightTiles; tj++) {
                        if (GameCanvas.bgTiles[tileX + ti][tileY + tj] != tileMarker) {
                            if (GameCanvas.bgTiles[tileX + ti][tileY + tj] == -1) {
                                // Each restore is clipped to one 7x7 cell, so drawing the whole
                                // backImage at the board origin only repaints that cell.
                                GameCanvas.gfx.setClip(22 + (tileX + ti) * 7, 7 + (tileY + tj) * 7, 7, 7);
                                GameCanvas.gfx.drawImage(GameCanvas.backImage, 22, 7, 0);
                            }
                            continue;
                        }
                        GameCanvas.gfx.setClip(22 + (tileX + ti) * 7, 7 + (tileY + tj) * 7, 7, 7);
                        GameCanvas.gfx.drawImage(GameCanvas.backImage, 22, 7, 0);
                    }
                }
                if (gfx != null) {
                    // The clip is reset to the full board before the unit is drawn once more.
                    gfx.setClip(22, 27, 162, 163);
                    GameCanvas.sprites[57].setPalette(9);
                    paintAt(gfx, tileX * 7 + 22, tileY * 7 + 26 + 1);
                    GameCanvas.sprites[57].setPalette(0);
                }
            } else if (gfx != null) {
                GameCanvas.sprites[57].setPalette(9);
                paintOnScreen(gfx);
                GameCanvas.sprites[57].setPalette(0);
            }
        }
        // Runs even when isPaused skips the drawing. Attribute 12 sets switchState to 0 and
        // attribute 13 sets it to 1.
        if (attributes[0] == 12) {
            GameCanvas.switchState = 0;
            return;
        }
        if (attributes[0] == 13) {
            GameCanvas.switchState = 1;
        }
    }

    /**
     * Draws a strip of widthTiles frames from sprites[78], 7 px apart: frame 0 at the left end, 2
     * at the right end, and 1 in between. Example: width 4 gives 0, 1, 1, 2, and width 1 gives
     * only frame 0. Flipped units use frames 3–5.
     */
    private void paintBody(javax.microedition.lcdui.Graphics gfx, int x, int y) {
        int frameOffset = 0;
        if (platformIndex != 0) {
            x += GameCanvas.actorData[platformIndex - 1][13] >> 8;
            y += GameCanvas.actorData[platformIndex - 1][14] >> 8;
        }
        if (flipped) {
            frameOffset = 3;
        }
        for (int ti = 0; ti < widthTiles; ti++) {
            int frame = 0;
            if (ti == 0) {
                frame = 0;
            } else if (ti == widthTiles - 1) {
                frame = 2;
            } else {
                frame = 1;
            }
            GameCanvas.sprites[78].drawFrame(gfx, frameOffset + frame, x + ti * 7, y, 0);
        }
    }

    public final void update() {
        // Runs first on every tick, including for the types that stop here.
        emitTypeEffects();
        // Types 12 and 13 never count down, so update() never destroys them.
        if (type == 12 || type == 13) {
            return;
        }
        if (carrierIndex >= 0) {
            updateMoving();
            return;
        }
        if (stateTimer > 0) {
            stateTimer--;
        }
        if (overlay != null) {
            overlay.update();
            // An overlay is dropped once its lifetime reaches 0, which lets the sprite animate
            // again.
            if (overlay.lifetime == 0) {
                overlay = null;
            }
        } else if (sprite != null) {
            sprite.update();
        }
        if (effect != null) {
            effect.update();
            if (effect.lifetime == 0) {
                effect = null;
            }
        }
        // die() is guarded, so staying at 0 on later ticks repeats nothing.
        if (stateTimer == 0) {
            die();
        }
    }

    private void updateMoving() {
        lastOffsetX = offsetX;
        lastOffsetY = offsetY;
        Effect carrier = GameCanvas.unitGroups[carrierIndex];
        // When not running, only the countdown and sprite animation below continue.
        if (GameCanvas.running) {
            if (carrier.params[0] == 3) {
                // 41984 is 164 px in fixed point. Past that, the level ends in gameMode 2, and
                // otherwise nextState becomes 3.
                if (tileY + 6912 > 41984) {
                    if (GameCanvas.gameMode == 2) {
                        GameCanvas.endStage();
                    } else {
                        GameCanvas.nextState = 3;
                    }
                }
            } else {
                updateVertical();
                // params[7] == 1 enables horizontal easing toward targetOffsetX. Carrier kind 0
                // then ties offsetY to |offsetX / 5|, for example offsetX 2560 gives 512. The sign
                // is positive when params[12] is negative and negative otherwise.
                if (carrier.params[7] == 1) {
                    if (carrier.params[0] == 0) {
                        if (carrier.params[12] < 0) {
                            offsetY = offsetX / 5 < 0 ? (-(offsetX / 5)) : (offsetX / 5);
                        } else {
                            offsetY = -(offsetX / 5 < 0 ? (-(offsetX / 5)) : (offsetX / 5));
                        }
                    }
                    // Moves a quarter of the remaining distance, capped at params[3] pixels.
                    // Example: target 10240 from 0 gives a step of 2560. With params[3] = 5 the
                    // cap is 1280, so offsetX becomes 1280.
                    if (targetOffsetX > offsetX) {
                        int step = targetOffsetX - offsetX >> 2;
                        if ((step < 0 ? -step : step) > carrier.params[3] << 8) {
                            offsetX += (step < 0 ? (-carrier.params[3] << 8) : (carrier.params[3] << 8));
                        } else {
                            offsetX += targetOffsetX - offsetX >> 2;
                        }
                    } else if (targetOffsetX < offsetX) {
                        int step = targetOffsetX - offsetX >> 2;
                        if ((step < 0 ? -step : step) > carrier.params[3] << 8) {
                            offsetX += (step < 0 ? (-carrier.params[3] << 8) : (carrier.params[3] << 8));
                        } else {
                            offsetX += targetOffsetX - offsetX >> 2;
                        }
                    }
                    // Kind 0 snaps both values to 0 once the target is within 512 (2 px), so it
                    // does not crawl forever.
                    if (carrier.params[0] == 0 && (targetOffsetX < 0 ? -targetOffsetX : targetOffsetX) < 512) {
                        targetOffsetX = 0;
                        offsetX = 0;
                    }
                    // params[16] == 1 reverses the target each tick and keeps (100 - params[10])
                    // percent of it. Example: 4000 with params[10] = 20 becomes -3200.
                    if (carrier.params[16] == 1) {
                        targetOffsetX = -(targetOffsetX * (100 - carrier.params[10]) / 100);
                    }
                }
                // Order matters: moveToward may stop the move part-way, and only then are other
                // units tested at the final offset.
                moveToward(lastOffsetX, lastOffsetY);
                collideWithUnits();
            }
        }
        if (stateTimer > 0) {
            stateTimer--;
        }
        if (stateTimer == 0) {
            die();
        }
        if (sprite != null) {
            sprite.update();
        }
    }

    /**
     * Only for carrier kinds 0 and 1, and only while bullets exist. On the first overlap it sets
     * params[15] = 1 and returns, leaving the offsets at the last position tested.
     */
    private void moveToward(int previousX, int previousY) {
        if (GameCanvas.bulletCount <= 0) {
            return;
        }
        int kind;
        if ((kind = GameCanvas.unitGroups[carrierIndex].params[0]) != 0 && kind != 1) {
            return;
        }
        int dx = offsetX - previousX;
        int dy = offsetY - previousY;
        int startDx = dx;
        int startDy = dy;
        int sumX = 0;
        int sumY = 0;
        // The move is rewound and replayed from the previous offsets so every intermediate
        // position is tested.
        offsetX = previousX;
        offsetY = previousY;
        for (int idx = 0; idx < GameCanvas.bulletCount; idx++) {
            Actor projectile = GameCanvas.bullets[idx];
            // Subtracting the screen origin moves the bullet's box into the same board-relative
            // space as tileX + offsetX. The box is square, with side projectile.size.
            if (overlapsBox(projectile.x - projectile.radius - 5632, projectile.y - projectile.radius - 6912, projectile.size)) {
                GameCanvas.unitGroups[carrierIndex].params[15] = 1;
                return;
            }
        }
        // Advance in steps of at most one tile so collisions are not skipped
        int steps = (dx / 1792 < 0 ? (-(dx / 1792)) : (dx / 1792)) + 1;
        int stepsY = (dy / 1792 < 0 ? (-(dy / 1792)) : (dy / 1792)) + 1;
        if (steps < stepsY) {
            steps = stepsY;
        }
        // Example: dx 4000, dy 0 gives 4000 / 1792 = 2, so 3 steps of 1333. They sum to 3999, and
        // the remaining 1 is applied in the final check below.
        int stepX = dx / steps;
        int stepY = dy / steps;
        for (int step = 0; step < steps; step++) {
            offsetX += stepX;
            offsetY += stepY;
            sumX += stepX;
            sumY += stepY;
            for (int idx = 0; idx < GameCanvas.bulletCount; idx++) {
                Actor projectile = GameCanvas.bullets[idx];
                if (overlapsBox(projectile.x - projectile.radius - 5632, projectile.y - projectile.radius - 6912, projectile.size)) {
                    GameCanvas.unitGroups[carrierIndex].params[15] = 1;
                    return;
                }
            }
        }
        // Integer division can leave a remainder. This adds it and tests the exact end position.
        if (startDx != sumX || startDy != sumY) {
            offsetX += startDx - sumX;
            offsetY += startDy - sumY;
            for (int idx = 0; idx < GameCanvas.bulletCount; idx++) {
                Actor projectile = GameCanvas.bullets[idx];
                if (overlapsBox(projectile.x - projectile.radius - 5632, projectile.y - projectile.radius - 6912, projectile.size)) {
                    GameCanvas.unitGroups[carrierIndex].params[15] = 1;
                    return;
                }
            }
        }
    }

    private void collideWithUnits() {
        // Kinds 2 and 4 always test. Other kinds skip the test when the unit sits at zero offset.
        if (GameCanvas.unitGroups[carrierIndex].params[0] != 2 && GameCanvas.unitGroups[carrierIndex].params[0] != 4 && offsetX == 0 && offsetY == 0) {
            return;
        }
        for (int idx = 0; idx < GameCanvas.usedUnitSlots; idx++) {
            Unit other;
            if ((other = GameCanvas.units[idx]) != null) {
                // Only static units that are not counting down can be hit. The moving rectangle is
                // shrunk by 1 on every side, so merely touching edges does not count.
                if (other.stateTimer == -1 && other.carrierIndex == -1 && GameCanvas.rectsOverlap(other.tileX * 1792, other.tileY * 1792, other.widthTiles * 1792, other.heightTiles * 1792, tileX + offsetX + 1, tileY + offsetY + 1, widthTiles * 1792 - 2, heightTiles * 1792 - 2)) {
                    // Both units take the same 50/5 hit. This one is addressed by tileMarker, the
                    // other by its index in GameCanvas.units.
                    GameCanvas.hitUnit(tileMarker, null, 50, 5);
                    GameCanvas.hitUnit(idx, null, 50, 5);
                    // The other unit dies at once if the hit finished it. This unit's own death
                    // waits for its next countdown check.
                    if (GameCanvas.units[idx].stateTimer == 0) {
                        GameCanvas.units[idx].die();
                    }
                }
            }
        }
    }

    private void updateVertical() {
        Effect carrier;
        // Only carrier kind 1 moves vertically. Per tick, offsetY moves by clampedFrameDelta *
        // velocityY / 200. Example: velocityY 2000 with a delta of 50 moves 500.
        if ((carrier = GameCanvas.unitGroups[carrierIndex]).params[0] == 1) {
            int previousY = offsetY;
            if (velocityY > offsetY) {
                offsetY = (int) (offsetY + GameCanvas.clampedFrameDelta * velocityY / 200L);
                if (velocityY <= offsetY) {
                    offsetY = velocityY;
                }
            } else if (velocityY < offsetY) {
                offsetY = (int) (offsetY + GameCanvas.clampedFrameDelta * velocityY / 200L);
                if (velocityY >= offsetY) {
                    offsetY = velocityY;
                }
            }
            // These clamps keep offsetY from passing velocityY on the side of zero that velocityY
            // is on.
            if (velocityY >= 0) {
                if (offsetY > velocityY) {
                    offsetY = velocityY;
                }
            }
            if (velocityY <= 0 && offsetY < velocityY) {
                offsetY = velocityY;
            }
            // Once offsetY stops within 768 (3 px) of velocityY, the value bounces: it is reversed
            // and damped by params[10] percent.
            if ((velocityY - offsetY < 0 ? (-(velocityY - offsetY)) : (velocityY - offsetY)) < 768 && previousY == offsetY) {
                velocityY = -(velocityY * (100 - carrier.params[10]) / 100);
            }
            // Small values settle to exactly zero, which ends the bounce.
            if ((velocityY < 0 ? (-velocityY) : velocityY) < 768 && (offsetY < 0 ? (-offsetY) : offsetY) < 256) {
                velocityY = 0;
                offsetY = 0;
            }
            // velocityY is limited to twice params[5] in either direction.
            if (velocityY > 0) {
                if (velocityY > carrier.params[5] << 1) {
                    velocityY = carrier.params[5] << 1;
                    return;
                }
            } else if (velocityY < 0 ? velocityY < -(carrier.params[5] << 1) : false) {
                velocityY = -(carrier.params[5] << 1);
            }
        }
    }

    public final void pushByAngle(int angle) {
        // Each carrier kind turns the push angle into a different effect. Products with cosine or
        // sine are shifted right by 12 bits to scale params[5].
        if (GameCanvas.unitGroups[carrierIndex].params[0] == 0) {
            GameCanvas.unitGroups[carrierIndex].pushHorizontal((GameCanvas.unitGroups[carrierIndex].params[5] * GameCanvas.cosine(angle)) >> 12, tileMarker);
        } else if (GameCanvas.unitGroups[carrierIndex].params[0] == 1) {
            // Kind 1 changes velocityY before pushVertical receives it, so the group sees the
            // updated value.
            velocityY -= (GameCanvas.unitGroups[carrierIndex].params[5] * GameCanvas.sine(angle)) >> 12;
            GameCanvas.unitGroups[carrierIndex].pushVertical(velocityY, tileMarker);
        } else if (GameCanvas.unitGroups[carrierIndex].params[0] == 2
                   || GameCanvas.unitGroups[carrierIndex].params[0] == 4) {
            // Kinds 2/4 take the push only when params[3] is 0 or params[10] is non-zero. The
            // angle is offset by orbitAngle first.
            if (GameCanvas.unitGroups[carrierIndex].params[3] == 0
                    || GameCanvas.unitGroups[carrierIndex].params[10] != 0) {
                int dir = GameCanvas.sine(GameCanvas.addAngles(angle, orbitAngle));
                GameCanvas.unitGroups[carrierIndex].params[6] = (GameCanvas.unitGroups[carrierIndex].params[5] * dir) >> 12;
                // For kind 4, every kind-4 group gets params[6] from the same direction, so they
                // move together.
                if (GameCanvas.unitGroups[carrierIndex].params[0] == 4) {
                    for (int idx = 0; idx < GameCanvas.unitGroups.length; idx++) {
                        if (GameCanvas.unitGroups[idx] != null) {
                            if (GameCanvas.unitGroups[idx].params[0] == 4) {
                                GameCanvas.unitGroups[idx].params[6] = (GameCanvas.unitGroups[idx].params[5] * dir) >> 12;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True for types 8, 9 and 12, and for attributes 3 and 15–18. Every other unit gives false.
     */
    public final boolean isAirborne() {
        if (type == 8
                || type == 9
                || attributes[0] == 3
                || type == 12) {
            return true;
        }
        switch (attributes[0]) {
            case 15 :
            case 16 :
            case 17 :
            case 18 :
                return true;
            default :
                return false;
        }
    }

    private void spawnEffect(int effectId) {
        // Converts the fixed-point left and top edges to pixels and adds the screen origin. The
        // size is the block's size in pixels.
        GameCanvas.addMessage(22 + (getLeftX() >> 8), 27 + (getTopY() >> 8), widthTiles * 7, heightTiles * 7, effectId, null);
    }

    private void emitTypeEffects() {
        // No effects are emitted unless comboCount3 is at least 1.
        if (GameCanvas.comboCount3 < 1) {
            return;
        }
        // Both switches can fire in one tick. For example, a type 2 block with 13 or more cells
        // and attribute 19 spawns 8, 20 and 16.
        switch (type) {
            case 0 :
            case 1 :
            case 4 :
            case 5 :
            case 6 :
            case 7 :
                if (countCells() > 12) {
                    spawnEffect(20);
                }
                break;
            case 2 :
            case 3 :
                spawnEffect(8);
                if (countCells() > 12) {
                    spawnEffect(20);
                }
                break;
            case 8 :
                spawnEffect(11);
                break;
        }
        switch (attributes[0]) {
            case 2 :
                spawnEffect(10);
                return;
            case 3 :
                spawnEffect(14);
                return;
            case 4 :
            case 5 :
                spawnEffect(13);
                return;
            case 12 :
            case 13 :
            case 14 :
                spawnEffect(17);
                return;
            case 15 :
            case 16 :
            case 17 :
            case 18 :
                spawnEffect(12);
                return;
            case 19 :
                spawnEffect(16);
                break;
            case 21 :
                spawnEffect(15);
                return;
            case 6 :
            case 7 :
            case 8 :
            case 9 :
            case 10 :
            case 11 :
            default :
                return;
        }
    }

    /**
     * Only types 2 and 3 upgrade. The sound plays even when health 16+ stops the upgrade.
     */
    public final void upgrade() {
        if (type == 2
                || type == 3) {
            SoundManager.playSound(3, 1);
            if (health > 15) {
                return;
            }
            // The cap to 10 lasts only if no new definition is found. Otherwise loadStats()
            // reloads health from damageTable.
            if (health > 10) {
                health = 10;
            }
            int previousIndex = typeIndex;
            // Looks for a type-3 definition that shares column 2. If none is found (negative
            // result), the old index is restored and nothing but the redraw flag changes.
            typeIndex = GameCanvas.findTileType(3, GameCanvas.bgGrid[typeIndex][2]);
            if (typeIndex < 0) {
                typeIndex = previousIndex;
            } else {
                loadStats();
                // The tile lookup must follow loadStats, because its key depends on the new
                // typeIndex.
                findTile();
            }
            needsRedraw = true;
        }
    }

    /**
     * Builds the line along one diagonal of the block's rectangle. Attributes 6 and 8 use the
     * diagonal from top-left to bottom-right, and 7 and 9 use the one from top-right to
     * bottom-left; isBeyondSlope then picks the side. Other attributes leave slope, intercept,
     * onGround and touchesSlope at zero or false.
     */
    private void computeSlope() {
        int x0;
        int x1;
        int y0;
        int y1;
        onGround = false;
        touchesSlope = false;
        slope = 0;
        intercept = 0;
        int left = tileX * 1792;
        int top = tileY * 1792;
        int width = widthTiles * 1792;
        int height = heightTiles * 1792;
        switch (attributes[0]) {
            case 6 :
                x0 = left;
                y0 = top;
                x1 = left + width;
                y1 = top + height;
                break;
            case 7 :
                x1 = left;
                x0 = left + width;
                y0 = top;
                y1 = top + height;
                break;
            case 8 :
                x1 = left;
                x0 = left + width;
                y1 = top;
                y0 = top + height;
                break;
            case 9 :
                x0 = left;
                x1 = left + width;
                y0 = top + height;
                y1 = top;
                break;
            default :
                return;
        }
        // Line through the slope's two corners, in 8.8 fixed point
        slope = ((y1 - y0) << 8) / (x1 - x0);
        // Example: a 2x1 block at tile 0,0 with attribute 6 gives slope (1792 << 8) / 3584 = 128,
        // which is 0.5, and intercept 0.
        intercept = y0 - ((slope * x0) >> 8);
    }

    /**
     * Point and line share the tileX * 1792 space, with no screen origin. Attributes 6/7 report
     * points above the line (smaller y), and 8/9 report points below it. Other attributes always
     * give false.
     */
    public final boolean isBeyondSlope(int px, int py) {
        // Example: slope 128, intercept 0 and px 1792 give lineY 896. A point with py 500 lies
        // above the line, so attribute 6 returns true.
        int lineY = ((slope * px) >> 8) + intercept;
        switch (attributes[0]) {
            case 6 :
                if (lineY > py) {
                    return true;
                }
                break;
            case 7 :
                if (lineY > py) {
                    return true;
                }
                break;
            case 8 :
                if (lineY < py) {
                    return true;
                }
                break;
            case 9 :
                if (lineY < py) {
                    return true;
                }
                break;
        }
        return false;
    }

    public final void applyPush(Actor projectile) {
        if (carrierIndex >= 0) {
            // The y velocity is negated before angleOf. Static units ignore pushes.
            pushByAngle(GameCanvas.angleOf(projectile.vx, -projectile.vy));
        }
    }

    public final boolean containsPoint(int px, int py) {
        // Both edges are inclusive. The point is compared with tileX + offsetX directly, with no
        // screen origin.
        int dx = px - (tileX + offsetX);
        int dy = py - (tileY + offsetY);
        if (0 <= dx
                && dx <= widthTiles * 1792
                && 0 <= dy
                && dy <= heightTiles * 1792) {
            return true;
        }
        return false;
    }

    public final boolean overlapsBox(int boxX, int boxY, int size) {
        // Intersects the unit's rectangle with the square box. Equal edges count as overlapping,
        // so boxes that only touch still return true.
        int left = (tileX + offsetX < boxX ? boxX : (tileX + offsetX));
        int top = (tileY + offsetY < boxY ? boxY : (tileY + offsetY));
        int right = (tileX + offsetX + widthTiles * 1792 < boxX + size ? (tileX + offsetX + widthTiles * 1792)
                    : boxX + size);
        int bottom = (tileY + offsetY + heightTiles * 1792 < boxY + size ? (tileY + offsetY + heightTiles * 1792)
                     : boxY + size);
        if (left > right) {
            return false;
        }
        if (top > bottom) {
            return false;
        }
        return true;
    }

    /**
     * The grid is indexed [x][y], and cells outside it are skipped. Attribute 11 marks only the
     * border cells, making a hollow frame.
     */
    public final void fillTiles(short[][] tiles) {
        if (tiles == null) {
            return;
        }
        for (int ti = 0; ti < widthTiles; ti++) {
            for (int tj = 0; tj < heightTiles; tj++) {
                if (tileX + ti < tiles.length) {
                    if (tileY + tj < tiles[0].length) {
                        if (attributes[0] != 11
                                || ti == 0
                                || ti == widthTiles - 1
                                || tj == 0
                                || tj == heightTiles - 1) {
                            tiles[tileX + ti][tileY + tj] = (short) tileMarker;
                        }
                    }
                }
            }
        }
    }

    public final int countCells() {
        int count = 0;
        for (int ti = 0; ti < widthTiles; ti++) {
            for (int tj = 0; tj < heightTiles; tj++) {
                // Same hollow rule as fillTiles. Example: a 4x3 block counts 12 normally but 10
                // with attribute 11, since its two inner cells are skipped.
                if (attributes[0] != 11
                        || tj <= 0
                        || tj >= heightTiles - 1
                        || ti <= 0
                        || ti >= widthTiles - 1) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Returns a board-relative fixed-point edge with no screen origin. Carried units already store
     * fixed point; static units are scaled up and moved by their platform offset. The three other
     * edge methods follow the same pattern.
     */
    private int getTopY() {
        if (carrierIndex >= 0) {
            return tileY;
        }
        if (platformIndex == 0) {
            return tileY * 1792;
        }
        return tileY * 1792 + GameCanvas.actorData[platformIndex - 1][14];
    }

    private int getRightX() {
        if (carrierIndex >= 0) {
            return tileX + widthTiles * 1792;
        }
        if (platformIndex == 0) {
            return (tileX + widthTiles) * 1792;
        }
        return (tileX + widthTiles) * 1792 + GameCanvas.actorData[platformIndex - 1][13];
    }

    private int getBottomY() {
        if (carrierIndex >= 0) {
            return tileY + heightTiles * 1792;
        }
        if (platformIndex == 0) {
            return (tileY + heightTiles) * 1792;
        }
        return (tileY + heightTiles) * 1792 + GameCanvas.actorData[platformIndex - 1][14];
    }

    private int getLeftX() {
        if (carrierIndex >= 0) {
            return tileX;
        }
        if (platformIndex == 0) {
            return tileX * 1792;
        }
        return tileX * 1792 + GameCanvas.actorData[platformIndex - 1][13];
    }

    public final int getCenterX() {
        return getLeftX() + (widthTiles * 1792 >> 1);
    }

    public final int getCenterY() {
        return getTopY() + (heightTiles * 1792 >> 1);
    }

    /**
     * The point arrives in screen fixed point, so the board origin is removed first. Attribute 15
     * wants the point at or below the bottom edge, 16 at or above the top, 17 at or right of the
     * right edge, and 18 at or left of the left edge, each within the block's other span. Every
     * other attribute always returns true.
     */
    public final boolean isInsideZone(int px, int py) {
        int zy = py - 6912;
        int zx = px - 5632;
        switch (attributes[0]) {
            case 15 :
                if (zy < getBottomY()) {
                    return false;
                }
                if (zx > getRightX() || getLeftX() > zx) {
                    return false;
                }
                break;
            case 16 :
                if (zy > getTopY()) {
                    return false;
                }
                if (zx > getRightX() || getLeftX() > zx) {
                    return false;
                }
                break;
            case 17 :
                if (zx < getRightX()) {
                    return false;
                }
                if (zy > getBottomY() || getTopY() > zy) {
                    return false;
                }
                break;
            case 18 :
                if (zx > getLeftX()) {
                    return false;
                }
                if (zy > getBottomY() || getTopY() > zy) {
                    return false;
                }
                break;
        }
        return true;
    }

    public final int takeHit() {
        // Takes the first non-zero slot and empties it. It returns 0 when all slots are empty.
        int hit = 0;
        for (int idx = 0; idx < 4; idx++) {
            if (pendingHits[idx] != 0) {
                hit = pendingHits[idx];
                pendingHits[idx] = 0;
                break;
            }
        }
        // Recounted from scratch, so activeHits is exact after every call.
        activeHits = 0;
        for (int idx = 0; idx < 4; idx++) {
            if (pendingHits[idx] != 0) {
                activeHits++;
            }
        }
        return hit;
    }
}
