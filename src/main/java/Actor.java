import javax.microedition.lcdui.Graphics;

/**
 * GameCanvas's ball and moving object (GameWorld calls it Missile). Type 0 is a ball, created on
 * the paddle with GameCanvas.computeBallSpeed() as its speed; type 2 is the object a kind-13
 * unit turns into. Positions and sizes are 8.8 fixed point in screen space: the board spans x
 * 5632..47104 (22..184 px) from y 6912 (27 px) down. Velocity is in units per 50 ms of frame time.
 * GameCanvas.computeMove sweeps an actor from prevX/prevY to x/y and calls back tryResolve,
 * onCollision and getBoundaryFlags; the paddle contacts it finds are left in contacts.
 */
public class Actor {
    /** 1 freezes every actor in GameCanvas.computeMove. */
    public static int pauseState;

    public byte type;
    public int x, y, prevX, prevY, baseY;
    public int vx, vy;
    /** Base speed (reset from computeBallSpeed each frame) and the boost gained on top of it. */
    public int speed, speedBoost;
    /** Half size and full size of the actor's square. */
    public int radius, size;
    /** Power bits (1 fire, 2, 4, 64, 128, 256 from the gifts; 8 counts steps). */
    public int typeFlags;
    public int state;
    /** A held ball rides on its owner's paddle; vx then keeps its offset from the paddle centre. */
    public boolean held;
    public Player owner;
    /** Paddle slots 0..3 touched during this frame's sweep. */
    public boolean[] contacts = new boolean[4];
    public boolean missed, damped, boosted, hidden, forceDraw, firing, attached, passThrough, lastHitByLeader;
    /** The ball's animation; an actor without one hits no paddle. */
    public Effect shape;
    public int contactFlags = -1, touchedIndex = -1, touchedActorId = -1, lastFlags, stepCounter;
    public int linkedIndex = -1, selfIndex, moveState, contactTimer, hitCounter, unitIndex = -1;
    public int timer = -1, phase, prevPhase, delay;

    public Actor(int x, int y, int vx, int vy, byte type) {
        this.type = type;
        this.x = prevX = x;
        this.y = prevY = baseY = y;
        this.vx = vx;
        // The caller passes the launch speed, so the ball starts upward at that speed.
        this.vy = -vy;
        speed = vy;
        radius = 896;
        size = 1792;
        if (type == 0) {
            shape = new Effect((byte) 1, x, y, new int[] {0, 0, 1}, (short) 50);
        }
    }

    /** A copy for a multi-ball split: same place, velocity, size and powers, fresh contacts. */
    public Actor(Actor a) {
        this(a.x, a.y, a.vx, a.speed, a.type);
        vy = a.vy;
        speedBoost = a.speedBoost;
        radius = a.radius;
        size = a.size;
        typeFlags = a.typeFlags;
        owner = a.owner;
        damped = a.damped;
        passThrough = a.passThrough;
        if ((typeFlags & 1) != 0 && shape != null) {
            shape.setAnimation((byte) 4);
        }
    }

    /** Scales the velocity to speed + speedBoost, limiting slopes flatter than 4:1. */
    public void applySpeed() {
        int s = speed + speedBoost;
        boosted = speedBoost > 0;
        if (vy == 0) {
            vy = -256;
        }
        if ((vx << 8) / vy > 1024 || (vx << 8) / vy < -1024) {
            vy = (vy < 0 ? -1 : 1) * 256;
            vx = (vx < 0 ? -1 : 1) * 1024;
        }
        int length = GameCanvas.isqrt(vx * vx + vy * vy);
        if (length == 0) {
            return;
        }
        vx = s * vx / length;
        vy = s * vy / length;
    }

    /** One step of free flight over the last frame's time; a held ball does not fly. */
    public void move() {
        if (held) {
            return;
        }
        if (delay > 0) {
            delay--;
        }
        applySpeed();
        x += (int) (vx * GameCanvas.clampedFrameDelta / 50L);
        y += (int) (vy * GameCanvas.clampedFrameDelta / 50L);
        phase++;
    }

    /** Clears this frame's contacts before the sweep. */
    public void reset() {
        for (int i = 0; i < 4; i++) {
            contacts[i] = false;
        }
        contactFlags = -1;
        if (contactTimer > 0) {
            contactTimer--;
        }
    }

    public void beginFrame(int slot) {
        selfIndex = slot;
        reset();
    }

    /** After the sweep: remembers what it touched and animates. */
    public void advance(int slot) {
        selfIndex = slot;
        lastFlags = contactFlags;
        if (shape != null) {
            shape.update();
        }
    }

    public void playBounce() {
        SoundManager.playSound(-2, 1);
    }

    /** Direction bit from the velocity's signs: 1 down-right, 2 down-left, 4 up-right, 8 up-left. */
    public int getDirection() {
        if (vx > 0) {
            return vy > 0 ? 1 : 4;
        }
        return vy > 0 ? 2 : 8;
    }

    /** Board walls touched, as corner bits: left 10, right 5, top 12. */
    public int getBoundaryFlags() {
        int flags = 0;
        if (x - radius <= 5632) {
            flags = 10;
        } else if (x + radius >= 47104) {
            flags = 5;
        }
        if (y - radius <= 6912) {
            flags |= 12;
        }
        return flags;
    }

    /**
     * Bounces off the walls in flags, each axis only while moving toward that wall, and puts the
     * actor back inside the board. Returns whether it bounced.
     */
    public boolean tryResolve(int flags) {
        boolean bounced = false;
        if ((flags & 10) == 10 && vx < 0) {
            vx = -vx;
            bounced = true;
        }
        if ((flags & 5) == 5 && vx > 0) {
            vx = -vx;
            bounced = true;
        }
        if ((flags & 12) == 12 && vy < 0) {
            vy = -vy;
            bounced = true;
        }
        if (x - radius < 5632) {
            x = 5632 + radius;
        } else if (x + radius > 47104) {
            x = 47104 - radius;
        }
        if (y - radius < 6912) {
            y = 6912 + radius;
        }
        if (bounced) {
            playBounce();
        }
        return bounced;
    }

    /**
     * Bounces off a block whose corners in flags were hit (8 top-left, 4 top-right, 2 bottom-left,
     * 1 bottom-right). A single corner flips the axis along which the actor sits deeper in the
     * cellW x cellH cell. unit is the block's unit index, or -1.
     */
    public void onCollision(int flags, int cellW, int cellH, int unit) {
        if (flags <= 0) {
            return;
        }
        if (unit >= 0) {
            touchedIndex = unit;
        }
        boolean bounced = false;
        if ((flags & 12) == 12 && vy < 0 || (flags & 3) == 3 && vy > 0) {
            vy = -vy;
            bounced = true;
        }
        if ((flags & 10) == 10 && vx < 0 || (flags & 5) == 5 && vx > 0) {
            vx = -vx;
            bounced = true;
        }
        if (!bounced) {
            int ox = (x - 5632) % cellW;
            int oy = (y - 6912) % cellH;
            if (ox > cellW >> 1) {
                ox = cellW - ox;
            }
            if (oy > cellH >> 1) {
                oy = cellH - oy;
            }
            if (ox < oy) {
                vx = -vx;
            } else {
                vy = -vy;
            }
        }
        playBounce();
    }

    /** Whether the actor's square overlaps the paddle, 8 px (2048) tall below its y. */
    public boolean canHit(Player p) {
        return y + radius >= p.posY && p.posY + 2048 >= y - radius
                && x - radius <= p.posX + (p.width >> 1) && x + radius >= p.posX - (p.width >> 1);
    }

    public boolean touches(Actor other) {
        int reach = radius + other.radius;
        return x - other.x <= reach && other.x - x <= reach && y - other.y <= reach && other.y - y <= reach;
    }

    public void attachTo(Actor other) {
        linkedIndex = other.selfIndex;
    }

    /**
     * Turns back toward the paddle it moves to: a bottom paddle (upward) only bounces a falling
     * actor, a top one only a rising actor. The sideways speed becomes offset * 5 / 4, then the
     * velocity is scaled back to the speed. Returns whether it bounced.
     */
    public boolean bounceOff(Player p, int offset, boolean upward) {
        if (vy < 0 && upward || vy > 0 && !upward) {
            return false;
        }
        vy = -vy;
        vx = offset * 5 / 4;
        hitCounter = 0;
        lastHitByLeader = p.isLeader;
        applySpeed();
        return true;
    }

    /** Damage to a unit: 10, 20 for a grown ball, 1000 with the power bits 1, 2 or 8. */
    public int getDamage() {
        int strength = radius > 896 ? 20 : 10;
        if ((typeFlags & 0xb) != 0) {
            strength = 1000;
        }
        return strength;
    }

    public void addFlag(int flag) {
        typeFlags |= flag;
        if ((flag & 1) != 0 && shape != null) {
            shape.setAnimation((byte) 4);
        }
    }

    /** Puts the ball on its owner's paddle; vx keeps the offset from the paddle's centre. */
    public void attach() {
        held = true;
        vx = owner != null ? x - owner.posX : 0;
        vy = 0;
        followPaddle(selfIndex);
    }

    public void followPaddle(int slot) {
        if (owner == null) {
            return;
        }
        x = owner.posX + vx;
        y = owner.posY - radius;
    }

    /** A held ball does not sweep: its start point follows it. */
    public void updateHeld(int slot) {
        selfIndex = slot;
        prevX = x;
        prevY = y;
        if (shape != null) {
            shape.update();
        }
    }

    /** Launches a held ball upward, sideways by its offset on the paddle. */
    public void release() {
        if (!held) {
            return;
        }
        held = false;
        int width = owner != null && owner.width > 0 ? owner.width : 1;
        vx = vx * 2 * speed / width * 5 / 4;
        if (vx == 0) {
            vx = speed / 3;
        }
        vy = -speed;
        applySpeed();
    }

    /** Pushes the actor away from (cx, cy) by strength. */
    public void knockBack(int cx, int cy, int strength) {
        int angle = GameCanvas.angleOf(x - cx, cy - y);
        x += strength * GameCanvas.sine(angle) >> 12;
        y -= strength * GameCanvas.cosine(angle) >> 12;
    }

    public void draw(Graphics g) {
        if (hidden && !forceDraw || shape == null) {
            return;
        }
        shape.setPosition(x, y);
        shape.draw(g);
    }

    /** Draws ball number i; balls past the first blink while the launch delay runs. */
    public void draw(Graphics g, int i) {
        if (i > 0 && delay > 0 && (delay & 2) != 0) {
            return;
        }
        draw(g);
    }
}
