import javax.microedition.lcdui.Graphics;

/**
 * GameWorld's animated object, chosen by type: 1 plain animation, 2 falling gift, 3 floating
 * message, 4 paddle shot, 6 spark, 11 trigger zone, 12 moving brick group, 13 bonus-game invader.
 * Positions are 8.8 fixed point screen units (zones and groups keep board units, origin 1792,6912).
 * params is the constructor's array, lengthened to 17 entries; an animation is a frame of the
 * sprite sheet GameWorld.sprites[sheet] shown for ANIM_TICKS updates.
 */
public final class AnimatedSprite {
    private static final int ANIM_TICKS = 8;

    /** Texts of the floating messages, by message slot (params[0]). */
    public static String[] texts = new String[5];
    /** The brick and the enemy GameWorld.findTarget chose last. */
    public static int targetIndex = -1;
    public static int targetId = -1;

    public byte type;
    public short sheet;
    public int x;
    public int y;
    public int[] params;
    /** Brick slots (GameWorld.actors2) of a group; -1 marks a free place. */
    public int[] members;
    /** Updates left before the object is finished: 0 finished, -1 endless. */
    public int frames = -1;
    /** Current animation. */
    public int animation;
    private int tick;
    /** 1 mirrors the frame, 2 draws one row lower (the paddle's raised layer). */
    public int renderFlags;
    public int kind;
    public int soundMode;

    public AnimatedSprite(byte type, int x, int y, int[] params, short sheet) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.sheet = sheet;
        this.params = new int[params.length < 17 ? 17 : params.length];
        System.arraycopy(params, 0, this.params, 0, params.length);
        switch (type) {
            case 1:
                animation = params[0];
                frames = params.length > 2 && params[2] == 1 ? -1 : ANIM_TICKS;
                break;
            case 2:
                // Gifts fall to the bottom paddle; with no collect flag (a top paddle's ball
                // freed it in mode 0) they rise to the top one.
                this.params[6] = 4;
                this.params[9] = params.length > 1 ? params[1] : 1;
                soundMode = params[0] >= 51 ? 2 : 1;
                animation = params[0] >= 51 ? params[0] - 51 : params[0];
                break;
            case 3:
                frames = 40;
                this.params[5] = 1;
                break;
            case 4:
                frames = -1;
                break;
            case 6:
                frames = ANIM_TICKS;
                break;
            case 11:
                kind = params.length > 5 ? params[5] : 0;
                break;
            case 12:
                int n = this.params[7] > this.params[9] ? this.params[7] : this.params[9];
                if (n < 0) {
                    n = 0;
                }
                if (n > 1000) {
                    n = 1000;
                }
                members = new int[n];
                for (int i = 0; i < n; i++) {
                    members[i] = -1;
                }
                break;
            case 13:
                // The row type gives the hit points (type - 1) and the behaviour: rows of type 2
                // let the ball through while they take the hit.
                this.params[1] = params[0] - 1;
                this.params[2] = params[0];
                animation = params[0] - 1;
                break;
        }
    }

    public final void setAnimation(byte animation) {
        this.animation = animation;
        tick = 0;
        if (type == 1 && frames == 0) {
            frames = ANIM_TICKS;
        }
    }

    public final boolean isDone() {
        if (type == 12) {
            for (int i = 0; i < members.length; i++) {
                int m = members[i];
                if (m >= 0 && GameWorld.actors2[m] != null && GameWorld.actors2[m].countdown != 0) {
                    return false;
                }
            }
            return true;
        }
        return tick >= ANIM_TICKS;
    }

    public final void setPosition(int px, int py) {
        x = px;
        y = py;
    }

    public final void update() {
        tick++;
        switch (type) {
            case 1:
            case 6:
                if (type == 6) {
                    x += GameWorld.scaleByTime(params[0]);
                    y += GameWorld.scaleByTime(params[1]);
                    params[1] += 32;
                }
                if (frames > 0) {
                    frames--;
                }
                break;
            case 2:
                y += params[9] == 0 ? -GameWorld.scaleByTime(384) : GameWorld.scaleByTime(384);
                break;
            case 3:
                // A message slides 10 updates toward the middle, then rests until it expires.
                if (tick <= 10) {
                    y += params[3] * 512;
                } else {
                    params[5] = 0;
                }
                if (frames > 0) {
                    frames--;
                }
                break;
            case 4:
                updateShot();
                break;
            case 11:
                // A zone follows its brick when the brick moves with a group, and warns when it
                // comes near the paddles.
                MapEntity brick = GameWorld.actors2 != null && params[0] >= 0 ? GameWorld.actors2[params[0]] : null;
                if (brick != null && brick.linkedIndex >= 0) {
                    params[1] = brick.tileX + brick.offsetX;
                    params[2] = brick.tileY + brick.offsetY;
                }
                if (params[2] + params[4] > 37632) {
                    GameWorld.hasSave = true;
                }
                break;
            case 12:
                updateGroup();
                break;
            case 13:
                break;
        }
    }

    private void updateShot() {
        y -= GameWorld.scaleByTime(params[0] == 2 ? 1024 : 1536);
        if (y < 6912) {
            frames = 0;
            return;
        }
        short[][] cells = GameWorld.cellMap;
        if (cells == null) {
            return;
        }
        int cx = (x - 1792) / 1792;
        int cy = (y - 6912) / 1792;
        if (cx < 0 || cy < 0 || cx >= cells.length || cy >= cells[0].length) {
            return;
        }
        int slot = cells[cx][cy];
        if (slot >= 0 && GameWorld.actors2[slot] != null) {
            GameWorld.updateActor(slot, null, params[0] == 2 ? 20 : 10, 1);
            frames = 0;
        }
    }

    private void updateGroup() {
        for (int i = 0; i < members.length; i++) {
            int m = members[i];
            MapEntity e;
            if (m < 0 || (e = GameWorld.actors2[m]) == null) {
                continue;
            }
            if (params[0] == 3) {
                e.tileY += params[3];
            } else if (params[0] == 2 || params[0] == 4) {
                e.orbitAngle += GameWorld.scaleByTime(params[6]);
                e.tileX = params[1] + (GameWorld.sin(e.orbitAngle) * e.orbitRadius >> 12) - (e.sizeX * 1792 >> 1);
                e.tileY = params[2] - (GameWorld.cos(e.orbitAngle) * e.orbitRadius >> 12) - (e.sizeY * 1792 >> 1);
            }
        }
    }

    /**
     * A ball has blocked the group (params[15] set): it turns back.
     */
    public final void animate() {
        if (type != 12) {
            update();
            return;
        }
        params[15] = 0;
        params[6] = -params[6];
        for (int i = 0; i < members.length; i++) {
            int m = members[i];
            if (m >= 0 && GameWorld.actors2[m] != null) {
                GameWorld.actors2[m].targetX = -GameWorld.actors2[m].targetX;
                GameWorld.actors2[m].velocityY = -GameWorld.actors2[m].velocityY;
            }
        }
    }

    /**
     * A hit on one member pushes the whole group sideways.
     */
    public final void push(int force, int marker) {
        for (int i = 0; i < members.length; i++) {
            int m = members[i];
            if (m >= 0 && GameWorld.actors2[m] != null) {
                GameWorld.actors2[m].targetX += force;
            }
        }
    }

    /**
     * A hit on one member gives the whole group the same vertical target.
     */
    public final void glide(int velocity, int marker) {
        for (int i = 0; i < members.length; i++) {
            int m = members[i];
            if (m >= 0 && GameWorld.actors2[m] != null) {
                GameWorld.actors2[m].velocityY = velocity;
            }
        }
    }

    /**
     * Gift or invader box against a paddle's box.
     */
    public final boolean collidesWith(Racer racer) {
        int w = type == 13 ? 3584 : 2048;
        int h = type == 13 ? 1536 : params[6] << 9;
        int left = type == 13 ? x : x - (w >> 1);
        int top = type == 13 ? y : y - (h >> 1);
        return GameWorld.rectsOverlap(left, top, w, h, racer.posX - (racer.width >> 1), racer.posY - 768, racer.width, 1536);
    }

    /**
     * Zone test, bounds inclusive.
     */
    public final boolean containsPoint(int px, int py) {
        return params[1] <= px && px <= params[1] + params[3] && params[2] <= py && py <= params[2] + params[4];
    }

    /**
     * Zone against a square of side size at (px,py).
     */
    public final boolean overlaps(int px, int py, int size) {
        return containsRect(px, py, size, size);
    }

    public final boolean containsRect(int px, int py, int w, int h) {
        return GameWorld.rectsOverlap(px, py, w, h, params[1], params[2], params[3], params[4]);
    }

    /**
     * An invader loses a hit point and flashes.
     */
    public final void hit() {
        params[1]--;
        setAnimation((byte) (params[0] + 2));
    }

    public final void moveInGrid(int step, boolean down) {
        x += step;
        if (down) {
            y += 1792;
        }
        tick++;
    }

    /**
     * Turns the formation when this invader reaches a side of the board.
     */
    public final void checkGridEdge() {
        if (GameWorld.gridRight ? x + 3584 > 169 << 8 : x < 1792) {
            GameWorld.gridRight = !GameWorld.gridRight;
            GameWorld.gridDown = true;
        }
    }

    public final void draw(Graphics g) {
        switch (type) {
            case 3:
                String s = texts[params[0]];
                Sprite font = GameWorld.sprites[2];
                if (s != null && font != null && (frames > 8 || (frames & 1) == 0)) {
                    font.setPalette(params[1]);
                    font.drawString(g, s, x >> 8, y >> 8, 1 | 16);
                }
                return;
            case 4:
                g.setColor(params[0] == 2 ? 0xFF4040 : 0xFFFF80);
                g.fillRect((x >> 8) - 1, (y >> 8) - 3, 2, 6);
                return;
            case 6:
                Sprite sparks = GameWorld.sprites[65];
                if (sparks != null) {
                    sparks.setPalette(params[2]);
                    sparks.drawFrame(g, animation, x >> 8, y >> 8, 0);
                }
                return;
            case 11:
            case 12:
                return;
        }
        if (sheet < 0 || GameWorld.sprites[sheet] == null) {
            return;
        }
        int frame = animation;
        if (type == 13) {
            frame = animation * 2 + (tick >> 3 & 1);
        }
        int py = y >> 8;
        if ((renderFlags & 2) != 0) {
            py += 8;
        }
        GameWorld.sprites[sheet].drawFrame(g, frame, x >> 8, py, renderFlags & 1);
    }
}
