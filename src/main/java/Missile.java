import javax.microedition.lcdui.Graphics;

/**
 * GameWorld's ball (type 0) and moving enemy (type 2). Positions are the centre in 8.8 fixed
 * point screen units (the board's cells are 1792 wide, its origin is at 1792,6912), velocities are
 * 8.8 units per 66 ms frame, scaled by GameWorld.scaleByTime. size is the full width (1792 for a
 * normal ball) and radius half of it. Collision corner masks use bit 8 top-left, 4 top-right,
 * 2 bottom-left and 1 bottom-right, the order of GameWorld's corner tables.
 */
public final class Missile {
    /**
     * 1 makes GameWorld.moveSprite skip its sweep.
     */
    public static int pauseState = 0;

    public byte type;
    public int x;
    public int y;
    public int prevX;
    public int prevY;
    public int vx;
    public int vy;
    public int speed;
    public int targetSpeed;
    public int size = 1792;
    public int radius = 896;

    /** Stuck on its owner paddle; while held, vx is the offset from the owner's centre. */
    public boolean held;
    public Racer owner;
    /** Fire-key latch, cleared when the key is released. */
    public boolean halted;
    /** Contact with each of the four paddles this frame, filled by checkHits. */
    public boolean[] touching = new boolean[4];
    public boolean passed;
    public boolean heavy;
    public boolean counted;
    public int lifeTicks;

    /** Mode and effect bits: 1 fire, 2 heavy, 4 big, 8 stepped by the paddle, 64 slack, 128 slow, 256 fast. */
    public int flags;
    /** The timed effect bits added by addEffect; 0 when none runs. */
    public int effectMask;
    private long effectTime;

    public int seq;
    public boolean tag;
    public int phase;
    public int prevPhase;
    public int intensity = 100;
    public boolean highlighted;
    /** Height of the ball above the paddle row, in 8.8 units. */
    public int altitude;
    public boolean[] modes = new boolean[3];
    public int animId = -1;
    public int effectId = -1;

    // Sweep bookkeeping of GameWorld.moveSprite.
    public int lastHit = -1;
    public boolean pathReady;
    public boolean resetPath = true;
    public int targetSlot = -1;
    public int lastGroup = -1;
    public int ignoreMask;
    public boolean[] blockedSides = new boolean[4];
    public int stepCount;
    public int ownSlot = -1;
    public int slot;
    public int cooldown;
    public int slack;

    // Enemy state.
    /** Brick slot (GameWorld.actors2) the enemy belongs to. */
    public int entityIdx = -1;
    /** Enemy slot this one is chasing, or -1. */
    public int targetIdx = -1;
    public int mode;
    public int selfIndex;
    public int groupId = -1;
    public AnimatedSprite sprite;
    public boolean visible;

    /**
     * A ball (type 0) starts moving up and to the right with horizontal speed a and total speed
     * speed; an enemy (type 2) starts at rest with its own animated sprite.
     */
    public Missile(int x, int y, int a, int speed, byte type) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.prevX = x;
        this.prevY = y;
        this.speed = speed;
        this.targetSpeed = speed;
        this.vx = a;
        this.vy = -speed;
        if (type == 2) {
            this.vx = 0;
            this.vy = 0;
            this.radius = 1536;
            this.size = 3072;
            this.sprite = new AnimatedSprite((byte) 1, x, y, new int[]{0, 0, 1}, (short) 56);
        } else {
            refreshVelocity();
        }
    }

    /**
     * A copy of a ball for the multi-ball split: same place, speed and effects, not held.
     */
    public Missile(Missile src) {
        this(src.x, src.y, src.vx, src.speed, src.type);
        this.vy = src.vy;
        this.targetSpeed = src.targetSpeed;
        this.size = src.size;
        this.radius = src.radius;
        this.flags = src.flags;
        this.effectMask = src.effectMask;
        this.effectTime = src.effectTime;
        this.heavy = src.heavy;
        this.owner = src.owner;
        this.tag = src.tag;
    }

    /**
     * Scales vx,vy to the current speed, keeping the direction; a ball that has lost its vertical
     * motion is turned so that it still climbs or falls at least a little.
     */
    public final void refreshVelocity() {
        if (speed < 512) {
            speed = 512;
        }
        if (held) {
            return;
        }
        int len = GameWorld.isqrt(vx * vx + vy * vy);
        if (len == 0) {
            vx = 0;
            vy = -speed;
            return;
        }
        vx = vx * speed / len;
        vy = vy * speed / len;
        int minVy = speed >> 3;
        if (vy > -minVy && vy < minVy) {
            vy = vy < 0 ? -minVy : minVy;
            int side = GameWorld.isqrt(speed * speed - minVy * minVy);
            vx = vx < 0 ? -side : side;
        }
    }

    /**
     * Runs the timed effects: they end when their time is up, and a ball whose size was changed
     * eases back to the size its effects give it.
     */
    public final void tick() {
        if (effectMask != 0) {
            effectTime -= GameWorld.frameDelta;
            if (effectTime <= 0L) {
                flags &= ~effectMask;
                effectMask = 0;
                applyFlags();
            }
        }
        int want = (flags & 4) != 0 ? 3584 : 1792;
        if (size < want) {
            size += 128;
            if (size > want) {
                size = want;
            }
        } else if (size > want) {
            size -= 128;
            if (size < want) {
                size = want;
            }
        }
        radius = size >> 1;
    }

    /**
     * Adds a timed effect (ten seconds) to the ball.
     */
    public final void addEffect(int bits) {
        flags |= bits;
        effectMask |= bits;
        effectTime = 10000L;
        applyFlags();
    }

    /**
     * Sets a lasting mode (from an upgrade) on the ball.
     */
    public final void setMode(int bits) {
        flags |= bits;
        applyFlags();
    }

    private void applyFlags() {
        heavy = (flags & 2) != 0;
        if ((flags & 128) != 0 && targetSpeed > 1024) {
            speed = targetSpeed - 256;
        }
        if ((flags & 256) != 0) {
            speed = targetSpeed + 256;
        }
        if ((flags & 64) != 0) {
            slack = 2;
        }
        refreshVelocity();
    }

    /**
     * Damage dealt to a brick: 10, 20 for a heavy ball, 30 for a fire ball.
     */
    public final int power() {
        if ((flags & 1) != 0) {
            return 30;
        }
        if ((flags & 2) != 0) {
            return 20;
        }
        return 10;
    }

    /**
     * Moves a free ball one frame: its speed eases to targetSpeed, it travels by its velocity and
     * the moveSprite sweep then stops it at what it hits.
     */
    public final void beginStep(int index) {
        slot = index;
        if (cooldown > 0) {
            cooldown--;
        }
        if (lifeTicks > 0) {
            lifeTicks--;
        }
        if ((flags & (128 | 256)) == 0 && speed != targetSpeed) {
            speed += speed < targetSpeed ? 16 : -16;
            if (speed > targetSpeed - 16 && speed < targetSpeed + 16) {
                speed = targetSpeed;
            }
            refreshVelocity();
        }
        phase = (phase + 1) & 7;
        x += GameWorld.scaleByTime(vx);
        y += GameWorld.scaleByTime(vy);
        altitude = (178 << 8) - y;
        if (altitude < 0) {
            altitude = 0;
        }
    }

    /**
     * Box test against a paddle: the paddle's width by 6 px, centred on its position.
     */
    public final boolean collidesWith(Racer racer) {
        int half = racer.width >> 1;
        return x + radius >= racer.posX - half && x - radius <= racer.posX + half
                && y + radius >= racer.posY - 768 && y - radius <= racer.posY + 768;
    }

    /**
     * Marks in touching each paddle the ball touches while moving toward it: the paddle in slot 0
     * and the other bottom paddles from above, a top paddle (isPlayer) from below.
     */
    public final void checkHits(int index) {
        slot = index;
        for (int k = 0; k < 4; k++) {
            Racer r = GameWorld.players[k];
            touching[k] = false;
            if (r == null) {
                continue;
            }
            boolean fromBelow = r.isPlayer;
            if ((fromBelow ? vy < 0 : vy > 0) && collidesWith(r)) {
                touching[k] = true;
            }
        }
    }

    /**
     * Bounces off a paddle. offset (-speed..speed) is the new horizontal speed given by where the
     * ball met the paddle; the ball leaves away from the paddle's face. Returns false when the ball
     * was not moving toward it.
     */
    public final boolean bounceOff(Racer racer, int offset, boolean sound) {
        boolean up = !racer.isPlayer;
        if (up ? vy < 0 : vy > 0) {
            return false;
        }
        int limit = speed * 7 / 8;
        if (offset > limit) {
            offset = limit;
        }
        if (offset < -limit) {
            offset = -limit;
        }
        vx = offset;
        int rest = GameWorld.isqrt(speed * speed - offset * offset);
        vy = up ? -rest : rest;
        y = up ? racer.posY - 768 - radius : racer.posY + 768 + radius;
        prevY = y;
        passed = false;
        counted = true;
        if (sound) {
            SoundManager.playSound(-2, 1);
        }
        return true;
    }

    /**
     * The bottom bar was hit: the ball keeps its new upward course and counts the bounce.
     */
    public final void onWallHit() {
        passed = false;
        seq++;
        SoundManager.playSound(-2, 1);
    }

    /**
     * Releases the ball from its owner: it leaves upward (downward from a top paddle) at its speed
     * with its held offset turned into horizontal speed.
     */
    public final void launch() {
        if (!held) {
            return;
        }
        held = false;
        int off = owner != null && owner.width > 0 ? vx * 2 * speed / owner.width : 0;
        vx = off == 0 ? speed / 3 : off;
        vy = owner != null && owner.isPlayer ? speed : -speed;
        prevX = x;
        prevY = y;
        refreshVelocity();
    }

    /**
     * Puts a new ball on its owner paddle, held and centred.
     */
    public final void snapToOwner() {
        held = true;
        vx = 0;
        vy = 0;
        follow(slot);
    }

    /**
     * Keeps a held ball on its owner: at its held offset, resting on the paddle's face.
     */
    public final void follow(int index) {
        slot = index;
        if (owner == null) {
            return;
        }
        x = owner.posX + vx;
        y = owner.isPlayer ? owner.posY + 768 + radius : owner.posY - 768 - radius;
    }

    /**
     * Per-frame step outside the sweep: a held ball (or one in the tally) keeps its previous
     * position equal to its position so no sweep runs from an old place.
     */
    public final void step(int index) {
        slot = index;
        prevX = x;
        prevY = y;
    }

    /**
     * The paddle's "stepped" power: the ball is drawn to the paddle's column, a twentieth of the
     * gap each frame, while it falls.
     */
    public final void step() {
        Racer r = GameWorld.players[0];
        if (r != null && !held && vy > 0) {
            x += (r.posX - x) / 20;
        }
        prevX = x;
        prevY = y;
    }

    /**
     * A ball that is split in multi-ball loses its timed effects.
     */
    public final void onDestroyed() {
        flags &= ~effectMask;
        effectMask = 0;
        applyFlags();
    }

    /**
     * The board's walls as a corner mask: left, right and (unless a second paddle guards it) top.
     */
    public final int stuckFlags() {
        int mask = 0;
        if (x - radius < 1792 && vx <= 0) {
            mask |= 8 | 2;
        }
        if (x + radius > 169 << 8 && vx >= 0) {
            mask |= 4 | 1;
        }
        if (y - radius < 6912 && vy <= 0 && GameWorld.players[1] == null) {
            mask |= 8 | 4;
        }
        return mask;
    }

    /**
     * Bounces off the walls in mask; returns false when the ball was not moving into any of
     * them, so the caller puts it back where it started.
     */
    public final boolean tryMove(int mask) {
        boolean moved = false;
        if ((mask & 10) == 10 && vx < 0 || (mask & 5) == 5 && vx > 0) {
            vx = -vx;
            moved = true;
        }
        if ((mask & 12) == 12 && vy < 0 || (mask & 3) == 3 && vy > 0) {
            vy = -vy;
            moved = true;
        }
        if (moved) {
            SoundManager.playSound(-2, 1);
        }
        return moved;
    }

    /**
     * Which way the four corner slots are turned so that slot 0 is the corner the ball moves into:
     * 0 up-left, 4 up-right, 2 down-left, 1 down-right.
     */
    public final int rotation() {
        if (vy < 0) {
            return vx < 0 ? 0 : 4;
        }
        return vx < 0 ? 2 : 1;
    }

    /**
     * Bounces off what the sweep hit: mask is the corner mask, w and h the obstacle's cell size,
     * slot the brick hit or -1. Two corners on a side reverse the motion across that side; a single
     * corner reverses the component that moves into it, or both when the ball meets it head on.
     */
    public final void place(int mask, int w, int h, int slot) {
        if (mask <= 0) {
            resetPath = true;
            return;
        }
        boolean top = (mask & 12) == 12;
        boolean bottom = (mask & 3) == 3;
        boolean left = (mask & 10) == 10;
        boolean right = (mask & 5) == 5;
        if (!top && !bottom && !left && !right) {
            int cx = (mask & 10) != 0 ? -1 : 1;
            int cy = (mask & 12) != 0 ? -1 : 1;
            int ax = vx < 0 ? -vx : vx;
            int ay = vy < 0 ? -vy : vy;
            if (ax * 2 < ay) {
                top = cy < 0;
                bottom = cy > 0;
            } else if (ay * 2 < ax) {
                left = cx < 0;
                right = cx > 0;
            } else {
                top = cy < 0;
                bottom = cy > 0;
                left = cx < 0;
                right = cx > 0;
            }
        }
        if ((flags & 1) != 0 && slot >= 0) {
            // A fire ball goes straight through bricks.
            targetSlot = slot;
            return;
        }
        if (top && vy < 0 || bottom && vy > 0) {
            vy = -vy;
        }
        if (left && vx < 0 || right && vx > 0) {
            vx = -vx;
        }
        // Keeps the ball just clear of the obstacle so the next sweep does not start inside it.
        x += vx > 0 ? 1 : -1;
        y += vy > 0 ? 1 : -1;
        if (slack > 0) {
            slack--;
            vx += vx > 0 ? -32 : 32;
            refreshVelocity();
        }
        targetSlot = slot;
        resetPath = slot < 0;
    }

    /**
     * The ball met a moving enemy: it bounces away from the enemy's centre and remembers it.
     */
    public final void linkTo(Missile enemy) {
        targetIdx = enemy.slot;
        int dx = x - enemy.x;
        int dy = y - enemy.y;
        int len = GameWorld.isqrt(dx * dx + dy * dy);
        if (len > 0) {
            vx = dx * speed / len;
            vy = dy * speed / len;
            refreshVelocity();
        }
    }

    /**
     * Whether this ball overlaps the enemy (circles of the two radii).
     */
    public final boolean canReach(Missile enemy) {
        if (enemy == null) {
            return false;
        }
        int dx = x - enemy.x >> 4;
        int dy = y - enemy.y >> 4;
        int r = radius + enemy.radius >> 4;
        return dx * dx + dy * dy <= r * r;
    }

    /**
     * Moves the enemy toward (tx,ty) by at most step units.
     */
    public final void moveToward(int tx, int ty, int step) {
        int dx = tx - x;
        int dy = ty - y;
        int len = GameWorld.isqrt((dx >> 4) * (dx >> 4) + (dy >> 4) * (dy >> 4)) << 4;
        if (len <= step || len == 0) {
            x = tx;
            y = ty;
        } else {
            x += dx * step / len;
            y += dy * step / len;
        }
    }

    /**
     * Per-frame step of an enemy: it keeps its previous position and animates its sprite.
     */
    public final void refresh() {
        prevX = x;
        prevY = y;
        if (sprite != null) {
            sprite.setPosition(x, y);
            sprite.update();
        }
    }

    /**
     * Draws an enemy.
     */
    public final void draw(Graphics g) {
        if (sprite != null) {
            sprite.setPosition(x, y);
            sprite.draw(g);
        } else {
            draw(g, 0);
        }
    }

    /**
     * Draws a ball: frame 0 normal, 1 big, 2 fire, 3 heavy of sprite 50; a highlighted or faded
     * ball is drawn as a plain circle instead.
     */
    public final void draw(Graphics g, int index) {
        int px = x >> 8;
        int py = y >> 8;
        int r = radius >> 8;
        Sprite s = GameWorld.sprites[50];
        if (s != null && !highlighted && intensity >= 50) {
            int frame = (flags & 1) != 0 ? 2 : (flags & 2) != 0 ? 3 : size > 1792 ? 1 : 0;
            s.drawFrame(g, frame, px, py, 0);
            return;
        }
        g.setColor(highlighted ? 0xFFFF00 : (flags & 1) != 0 ? 0xFF6000 : 0xFFFFFF);
        g.fillArc(px - r, py - r, r * 2 + 1, r * 2 + 1, 0, 360);
    }
}
