import javax.microedition.lcdui.Graphics;

/**
 * GameCanvas's animated object, its behaviour chosen by kind (GameWorld calls it AnimatedSprite;
 * GameScreen keeps the same object as an Object[] record). Positions are 8.8 fixed point; params
 * holds the kind's state:
 * 1 animation (params: animation, state, loop);
 * 2 falling gift (type, claimed; then width, height, speed and direction, 1 = down);
 * 3 text bubble (slot in texts, palette, fade time, direction; params[5] = time left to show);
 * 4 paddle shot (shot type; 2 blasts an area);
 * 6 spark (vx, vy, palette, -; params[4] = time left);
 * 11 falling-block zone (unit, x, y, width, height relative to the board; params[6] set once falling);
 * 12 unit group (group type, x, y, speed ... ; its units' slots in members);
 * 13 bonus-game brick (speed, hits left, mode 2 = falling).
 * The animation steps come from sprite spriteId of GameCanvas.sprites, one step per 50-ms tick.
 */
public class Effect {
    /** Texts of the bubbles, by slot. */
    public static String[] texts;
    /** Slot and unit GameCanvas.findTarget found last. */
    public static int targetSlot, targetUnit;

    public byte type;
    public int x, y;
    public int[] params;
    public int[] members;
    public short spriteId;
    /** Animation playing (-1 none), its step, ticks spent on the step and the milliseconds left over. */
    public byte animation = -1, frame, tick;
    public int ms;
    /** Bits 0..3 are the draw flags; 0x10000 loops the animation. */
    public int flags;
    /** 0 once the object is finished; its list then drops it. */
    public int lifetime = 1;
    /** 2 for a claimed gift, which plays a sound when it is caught. */
    public int variant;

    public Effect(byte type, int x, int y, int[] params, short spriteId) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.spriteId = spriteId;
        this.params = new int[params.length < 17 ? 17 : params.length];
        System.arraycopy(params, 0, this.params, 0, params.length);
        switch (type) {
            case 1:
                setAnimation((byte) params[0]);
                if (params[2] != 0) {
                    flags |= 0x10000;
                }
                break;
            case 2:
                variant = params[1] != 0 ? 2 : 0;
                this.params[3] = 8;
                this.params[4] = 8;
                Sprite s = sprite();
                if (s != null) {
                    this.params[3] = s.getFrameWidth(giftFrame());
                    this.params[4] = s.getFrameHeight(giftFrame());
                }
                this.params[6] = this.params[4];
                this.params[7] = 512;
                this.params[9] = 1;
                break;
            case 3:
                this.params[5] = 1500;
                break;
            case 11:
                setAnimation((byte) 0);
                break;
            case 6:
                this.params[4] = 750 + GameCanvas.randomBelow(8) * 50;
                break;
            case 12:
                // spawnGroup gives its unit count in params[7], a level's group its member limit in params[9]
                int count = Math.max(this.params[7], this.params[9]);
                if (GameCanvas.units != null && count > GameCanvas.units.length) {
                    count = GameCanvas.units.length;
                }
                members = new int[count < 0 ? 0 : count];
                for (int i = 0; i < members.length; i++) {
                    members[i] = -1;
                }
                break;
            case 13:
                this.params[0] = 256;
                this.params[1] = params[0];
                this.params[2] = 0;
                break;
        }
    }

    private Sprite sprite() {
        return spriteId >= 0 && spriteId < GameCanvas.sprites.length ? GameCanvas.sprites[spriteId] : null;
    }

    private static int elapsed() {
        return (int) GameCanvas.clampedFrameDelta;
    }

    // ── animation ───────────────────────────────────────────────────────────

    /** Starts animation a unless it is already playing; unknown animations are ignored. */
    public void setAnimation(byte a) {
        Sprite s = sprite();
        if (a >= 0 && s != null && a < s.getAnimationCount() && a != animation) {
            animation = a;
            frame = 0;
            tick = 0;
            ms = 0;
        }
    }

    /** Starts animation a from its first step, even when it is already playing. */
    public void queueAnimation(byte a) {
        Sprite s = sprite();
        if (a >= 0 && s != null && a < s.getAnimationCount()) {
            animation = a;
            frame = 0;
            tick = 0;
        }
    }

    /** On the last step of the animation, and on that step's last tick when it is timed. */
    public boolean isDone() {
        if (type == 11) {
            return params[6] != 0;
        }
        Sprite s = sprite();
        if (s == null || animation < 0 || frame != s.getAnimationLength(animation) - 1) {
            return false;
        }
        int duration = s.getAnimationTime(animation, frame);
        return duration == 0 || tick >= duration - 1;
    }

    /** Steps the animation; a finished one that does not loop ends the object. */
    private void stepAnimation() {
        if (isDone() && (flags & 0x10000) == 0) {
            lifetime = 0;
            return;
        }
        Sprite s = sprite();
        if (s == null || animation < 0) {
            return;
        }
        int duration = s.getAnimationTime(animation, frame);
        if (duration == 0) {
            return;
        }
        ms += elapsed();
        if (ms >= 50) {
            tick += ms / 50;
            ms %= 50;
        }
        if (duration > tick) {
            return;
        }
        tick = 0;
        if (++frame >= s.getAnimationLength(animation)) {
            frame = 0;
        }
    }

    /** A group moves its units; anything else steps its animation. */
    public void update() {
        if (type == 12) {
            moveMembers();
        } else {
            stepAnimation();
        }
    }

    /** A group that was hit settles its units and clears the hit mark; anything else animates. */
    public void animate() {
        if (type == 12) {
            params[15] = 0;
        }
        update();
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Draws the current animation step at the position; shots and zones have their own look. */
    public void draw(Graphics g) {
        switch (type) {
            case 2:
                drawItem(g);
                return;
            case 3:
                drawBubble(g);
                return;
            case 4:
                drawShot(g);
                return;
            case 6:
                drawParticle(g);
                return;
            case 11:
                drawAt(g, params[1] + 5632, params[2] + 6912);
                return;
            case 13:
                drawBrick(g);
                return;
        }
        drawAt(g, x, y);
    }

    private void drawAt(Graphics g, int px, int py) {
        Sprite s = sprite();
        if (s != null && animation >= 0) {
            s.drawAnimation(g, animation, frame, px >> 8, py >> 8, flags & 0xf);
        } else if (s != null) {
            // a sprite without animations shows its first frame
            s.drawFrame(g, 0, px >> 8, py >> 8, flags & 0xf);
        }
    }

    // ── kind 2: gifts ───────────────────────────────────────────────────────

    private int giftFrame() {
        return params[0] >= 51 ? params[0] - 51 : params[0] - 1;
    }

    /** Falls (or rises, with params[9] 0) by params[7] per 50 ms. */
    public void move() {
        int step = params[7] * elapsed() / 50;
        y += params[9] != 0 ? step : -step;
    }

    /** Whether the gift (or brick) overlaps the paddle, 8 px (2048) tall below its y. */
    public boolean collidesWith(Player p) {
        int w = type == 13 ? 4352 : params[3] << 8;
        int h = type == 13 ? 1536 : params[4] << 8;
        int left = type == 13 ? x : x - (w >> 1);
        return GameCanvas.rectsOverlap(left, y, w, h, p.posX - (p.width >> 1), p.posY, p.width, 2048);
    }

    public void drawItem(Graphics g) {
        Sprite s = sprite();
        if (s != null) {
            s.drawFrame(g, giftFrame(), x >> 8, y >> 8, 0);
        }
    }

    // ── kind 3: text bubbles ────────────────────────────────────────────────

    /** Shows for params[5] ms, then drifts away in its direction and ends after half a second. */
    public void updateBubble() {
        if (params[5] > 0) {
            params[5] -= elapsed();
            if (params[5] < 0) {
                params[5] = 0;
            }
            return;
        }
        y -= params[3] * 256 * elapsed() / 50;
        params[2] += elapsed();
        if (params[2] > 500) {
            lifetime = 0;
        }
    }

    public void drawBubble(Graphics g) {
        Sprite font = GameCanvas.sprites[2];
        if (texts == null || texts[params[0]] == null || font == null) {
            return;
        }
        int saved = font.palette;
        font.setPalette(params[1]);
        font.drawString(g, texts[params[0]], x >> 8, y >> 8, Graphics.HCENTER | Graphics.BOTTOM);
        font.setPalette(saved);
    }

    // ── kind 4: shots ───────────────────────────────────────────────────────

    /**
     * Rises 4 px per 50 ms. A shot ends above the board, on a bonus-game target, or on the unit
     * under it, which it damages (type 2 blasts the area around it instead).
     */
    public void advance() {
        y -= 1024 * elapsed() / 50;
        if (y < 6912) {
            lifetime = 0;
            return;
        }
        if (GameCanvas.stage == 1 && GameCanvas.grid != null) {
            if (GameCanvas.hitTest(x - 512, y, 1024, 1024)) {
                lifetime = 0;
            }
            return;
        }
        if (GameCanvas.bgTiles == null) {
            return;
        }
        int unit = GameCanvas.tileAt((x - 5632) / 1792, (y - 6912) / 1792, GameCanvas.bgTiles);
        if (unit >= 0 && GameCanvas.units[unit] != null) {
            if (params[0] == 2) {
                GameCanvas.blastAt(x - 5632, y - 6912);
            } else {
                GameCanvas.hitUnit(unit, null, -1, params[0]);
            }
            lifetime = 0;
        }
    }

    private void drawShot(Graphics g) {
        g.setColor(params[0] == 2 ? 0xff8000 : 0xffff80);
        if (params[0] == 2) {
            g.fillRect((x >> 8) - 2, y >> 8, 5, 5);
        } else {
            g.fillRect(x >> 8, y >> 8, params[0] == 1 ? 2 : 1, 6);
        }
    }

    // ── kind 6: sparks ──────────────────────────────────────────────────────

    public void updateParticle() {
        x += params[0] * elapsed() / 50;
        y += params[1] * elapsed() / 50;
        stepAnimation();
        params[4] -= elapsed();
        if (params[4] <= 0) {
            lifetime = 0;
        }
    }

    public void drawParticle(Graphics g) {
        Sprite s = sprite();
        if (s != null) {
            int saved = s.palette;
            s.setPalette(params[2]);
            drawAt(g, x, y);
            s.setPalette(saved);
        }
    }

    // ── kind 11: zones of falling blocks ────────────────────────────────────

    /** Point (board coordinates) inside the zone. */
    public boolean containsPoint(int px, int py) {
        return px >= params[1] && px < params[1] + params[3] && py >= params[2] && py < params[2] + params[4];
    }

    /** Whether a size x size square at (px, py) overlaps the zone; touching edges count. */
    public boolean overlapsBox(int px, int py, int size) {
        return GameCanvas.rectsOverlap(px, py, size, size, params[1], params[2], params[3], params[4]);
    }

    public boolean intersects(int left, int top, int width, int height) {
        return GameCanvas.rectsOverlap(left, top, width, height, params[1], params[2], params[3], params[4]);
    }

    /** Once its unit has been hit the zone falls, faster each frame, and the hint is asked for. */
    public void fall() {
        if (params[6] == 0) {
            Unit unit = GameCanvas.units[params[0]];
            if (unit == null || !unit.flipped) {
                return;
            }
            params[6] = 1;
            GameCanvas.messagePending = true;
        }
        params[7] += 32 * elapsed() / 50;
        params[2] += params[7] * elapsed() / 50;
    }

    // ── kind 12: unit groups ────────────────────────────────────────────────

    /** No member left with a live unit. */
    public boolean isCleared() {
        for (int i = 0; i < members.length; i++) {
            if (members[i] >= 0 && GameCanvas.units[members[i]] != null) {
                return false;
            }
        }
        return true;
    }

    /** Type 3 rows scroll down by params[3]; types 2 and 4 turn by params[6] about params[1], params[2]. */
    private void moveMembers() {
        for (int i = 0; i < members.length; i++) {
            Unit u = members[i] >= 0 ? GameCanvas.units[members[i]] : null;
            if (u == null) {
                continue;
            }
            if (params[0] == 3) {
                u.tileY += params[3];
            } else if (params[0] == 2 || params[0] == 4) {
                u.orbitAngle = GameCanvas.addAngles(u.orbitAngle, params[6]);
                u.tileX = params[1] + (GameCanvas.cosine(u.orbitAngle) * u.orbitRadius >> 12) - (u.widthTiles * 1792 >> 1);
                u.tileY = params[2] - (GameCanvas.sine(u.orbitAngle) * u.orbitRadius >> 12) - (u.heightTiles * 1792 >> 1);
            }
        }
    }

    /**
     * The unit with marker sourceMarker, of a type-0 group, was pushed sideways: the whole group
     * takes the push, so its units keep their places in the row.
     */
    public void pushHorizontal(int amount, int sourceMarker) {
        for (int i = 0; i < members.length; i++) {
            Unit u = members[i] >= 0 ? GameCanvas.units[members[i]] : null;
            if (u != null) {
                u.targetOffsetX += amount;
            }
        }
    }

    /** The unit with marker sourceMarker, of a type-1 group, was pushed: the others move with it. */
    public void pushVertical(int velocity, int sourceMarker) {
        for (int i = 0; i < members.length; i++) {
            Unit u = members[i] >= 0 ? GameCanvas.units[members[i]] : null;
            if (u != null && u.tileMarker != sourceMarker) {
                u.velocityY = velocity;
            }
        }
    }

    // ── kind 13: bonus-game bricks ──────────────────────────────────────────

    /** Falls by params[0] per 50 ms in mode 2; otherwise moves dx and steps down 1 px on a turn. */
    public void move(int dx, boolean stepDown) {
        if (params[2] == 2) {
            y += params[0] * elapsed() / 50;
            return;
        }
        x += dx;
        if (stepDown) {
            y += 256;
        }
    }

    /** A brick at the side it moves to turns the whole grid (GameCanvas.moved, blinkOn2). */
    public void checkEdge() {
        if (params[2] == 2) {
            return;
        }
        if (GameCanvas.blinkOn2 ? x + 4352 >= 47104 : x <= 5632) {
            GameCanvas.moved = true;
            GameCanvas.blinkOn2 = !GameCanvas.blinkOn2;
        }
    }

    /** Takes one hit; the last one sets the brick falling, a hit while falling breaks it. */
    public void hit() {
        if (--params[1] == 0) {
            params[2] = 2;
        }
    }

    public void drawBrick(Graphics g) {
        Sprite s = sprite();
        if (s != null) {
            s.drawFrame(g, params[1] > 0 ? params[1] - 1 : 0, x >> 8, y >> 8, 0);
        }
    }
}
