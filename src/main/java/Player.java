/*
 * Runs one player's horizontal bar: a fixed-point position and velocity, a width level that
 * indexes GameCanvas.paddleWidths, a bitmask of active powers, countdown timers and the Effect
 * sprites that show them. steer turns input into velocity. Each update runs the timers, moves the
 * bar, zeroes velocity on key release, steps the jump and ends expired powers. checkEvents and
 * checkSpawns fire shots. draw renders the bar and also advances the power animations, ending a
 * power when its closing animation finishes. State is shared with GameCanvas through its static
 * players array, clock, power timer and powerActive flag, and a lead instance follows players[0].
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player
{
    /**
     * Centre of the bar in fixed point (pixel times 256); getLeft and getRight take half of width
     * off it and add half of width to it.
     */
    public int posX;
    public int posY;
    /**
     * Size of the jump's last per-frame step, in fixed point; getScreenY subtracts it in state 9
     * and getBottomY adds it in state 8.
     */
    public int jumpOffset;
    /**
     * Fixed-point speed whose sign gives the direction; steer caps it at ±5120, a running
     * magnetTimer clamps it to ±2560, and update zeroes it when no movement key is held.
     */
    public int velocity;
    /**
     * Fixed-point width, widthTable[level] << 8; update recomputes it each frame, so a level
     * change takes effect on the next update.
     */
    public int width;
    /**
     * Pixel widths indexed by level; every constructor points this shared field at
     * GameCanvas.paddleWidths.
     */
    public static int[] widthTable;
    /**
     * Power bits: 1 marks the lead, 2 shows the magnet look, 4 and 0x80 fire shots, 8 slows balls,
     * 0x40 blinks the bar until cooldown ends, 0x200 enables the jumping slide and 0x2000 fires
     * shot kind 2 and shows the bubble.
     */
    public int statusFlags;
    public int animFrame;
    public int hitCount = 0;
    /**
     * Phase: 6 is the slide power at rest, 8 is rising and 9 is falling back; advanceStage moves 4
     * to 5, and reset returns it to 0.
     */
    public int state = 0;
    /**
     * Vertical fixed-point offset added to the resting posY of 44800; a jump drives it negative,
     * which raises the bar.
     */
    public int baseOffset;
    public int spriteId = 0;
    public Effect shieldSprite = null;
    public Effect wingSprite = null;
    public Effect bubbleSprite = null;
    public Effect slideSprite = null;
    public Effect magnetSprite = null;
    public Effect trailSprite = null;
    /**
     * Lasts for one drawn frame: draw clears it after adding liftBase to lift, and until then
     * updateSprites uses it to pick palette 1.
     */
    public boolean bounced = false;
    /**
     * While non-zero, draw adds liftBase to it each frame and raises posY by lift pixels.
     */
    public int lift = 0;
    public int liftBase = 0;
    public int level;
    public long cooldown;
    public boolean isLeader = false;
    public long jumpTimer = 0L;
    /**
     * The jump starts from jumpBase, a copy of baseOffset, and returns to it; jumpTarget is set
     * 3840 (15 pixels) above it.
     */
    public int jumpBase = 0;
    public int jumpTarget = 0;
    public boolean moving;
    /**
     * Toggled by tickBlink; blinkTime holds the GameCanvas.clock value of the last toggle.
     */
    public boolean blinkState = false;
    public long blinkTime = 0L;
    /**
     * Countdowns in the units of GameCanvas.clampedFrameDelta, which update subtracts each frame;
     * while any of these is running, moving is set.
     */
    public long stunTimer;
    public long magnetTimer;
    public long reverseTimer;
    public long trailTimer;
    public boolean dead;
    public int bonusCount;
    public int comboCount;
    public Effect effectSprite;
    public boolean effectActive;
    /** Time before a sticky paddle catches a ball again. */
    public long catchCooldown;
    /** While set, each boosted ball lowers GameCanvas.speedLevel. */
    public boolean boostTracking;
    /** Charges of the shield power (0x200), set when it starts. */
    public int shieldCharges;
    /**
     * One offscreen buffer for all instances, allocated by the first constructor at the width of
     * the last paddleWidths entry and 10 pixels tall; drawHealthBar paints into it.
     */
    public static Image bufferImage = null;
    public static Graphics bufferGraphics = null;

    /**
     * Positions are fixed-point with 8 fractional bits. 26624 is pixel 104, and 44800 is pixel
     * 175 of GameCanvas's screen. A lead runner copies players[0], so players[0] must already exist.
     */
    public Player(boolean isLead)
    {
        widthTable = GameCanvas.paddleWidths;
        posX = 26624;
        posY = 44800;
        jumpOffset = 0;
        baseOffset = 0;
        // Starts mid-range: levelUp and levelDown keep a non-lead's level between 1 and 5.
        level = 3;
        stunTimer = 0L;
        magnetTimer = 0L;
        reverseTimer = 0L;
        trailTimer = 0L;
        dead = false;
        bonusCount = 0;
        comboCount = 0;
        cooldown = 0L;
        effectActive = false;
        moving = false;
        // The lead copies x from players[0], takes its level minus one, sits at 7424 (pixel 29),
        // carries bit 1 and uses sprite 80; it creates no Effect sprites, and draw handles it in
        // its own branch.
        if (isLead)
        {
            isLeader = true;
            posX = GameCanvas.players[0].posX;
            posY = 7424;
            addFlag(1);
            level = GameCanvas.players[0].level - 1;
            spriteId = 80;
        }
        else
        {
            // Each non-lead owns six effects; magnet starts on animation 6, trail on animation 1
            // and the rest on their default.
            spriteId = 79;
            shieldSprite = new Effect((byte) 1, 0, 0, new int[] {0, 0, 1}, (short) 82);
            wingSprite = new Effect((byte) 1, 0, 0, new int[] {0, 0, 1}, (short) 83);
            bubbleSprite = new Effect((byte) 1, 0, 0, new int[] {0, 0, 1}, (short) 85);
            slideSprite = new Effect((byte) 1, 0, 0, new int[] {0, 0, 1}, (short) 88);
            magnetSprite = new Effect((byte) 1, 0, 0, new int[] {0, 0, 1}, (short) 89);
            magnetSprite.setAnimation((byte) 6);
            trailSprite = new Effect((byte) 1, 0, 0, new int[] {0, 0, 1}, (short) 90);
            trailSprite.setAnimation((byte) 1);
        }
        animFrame = 0;
        // Needs widthTable and level, both already set above.
        width = computeWidth();
        // Only the first instance allocates the buffer; later instances reuse it.
        if (bufferImage == null)
        {
            int maxWidth = GameCanvas.paddleWidths[GameCanvas.paddleWidths.length - 1];
            bufferImage = Image.createImage(maxWidth, 10);
            bufferGraphics = bufferImage.getGraphics();
        }
    }

    public final void addFlag(int flag)
    {
        // Setting a bit that is already present returns early, so applying the same power twice
        // changes nothing.
        if ((flag & statusFlags) != 0)
            return;
        statusFlags |= flag;
    }

    /**
     * Takes a power from GameCanvas's queue: its status bit, with the looks that end by playing
     * once set looping again. The shield (0x200) also puts the paddle in state 6, where its slide
     * animation plays and FIRE jumps.
     */
    public final void applyPowerUp(int power)
    {
        addFlag(power);
        if ((power & 4) != 0)
            wingSprite.flags |= 0x10000;
        if ((power & 0x2000) != 0)
            bubbleSprite.flags |= 0x10000;
        if ((power & 0x200) != 0)
            state = 6;
    }

    public final int getScreenY()
    {
        // In fixed point; during the fall (state 9) the last step is taken off posY.
        int y = posY;
        if (state == 9)
            y -= jumpOffset;
        return y;
    }

    public final int getBottomY()
    {
        // 2560 is ten pixels below posY; during the rise (state 8) the last step is added.
        int y = posY + 2560;
        if (state == 8)
            y += jumpOffset;
        return y;
    }

    /**
     * Example: posX 26624 with a 40-pixel table entry (width 10240) gives a left edge of 21504 and
     * a right edge of 31744.
     */
    public final int getLeft()
    {
        return posX - (width >> 1);
    }

    public final int getRight()
    {
        return posX + (width >> 1);
    }

    public final int getWidth()
    {
        // Returns pixels, unlike width; draw uses it to find the pixel edges.
        return widthTable[level];
    }

    public final int computeWidth()
    {
        return widthTable[level] << 8;
    }

    public final void levelUp()
    {
        // Capped at 5; on players[0] it also sets players[1], when present, one level lower, so
        // the lead stays one level below.
        if (level < 5)
        {
            level++;
            if (this == GameCanvas.players[0] && GameCanvas.players[1] != null)
                GameCanvas.players[1].level = level - 1;
        }
    }

    public final void levelDown()
    {
        // Floor of 1; keeps players[1] one level below as levelUp does, so the lead can go down to
        // level 0.
        if (level > 1)
        {
            level--;
            if (this == GameCanvas.players[0] && GameCanvas.players[1] != null)
                GameCanvas.players[1].level = level - 1;
        }
    }

    public final void reset()
    {
        // Clears the phase, the jump offset and all five timers, but keeps statusFlags, level,
        // position and velocity.
        state = 0;
        baseOffset = 0;
        stunTimer = 0L;
        magnetTimer = 0L;
        cooldown = 0L;
        reverseTimer = 0L;
        trailTimer = 0L;
    }

    private void updateSprites()
    {
        // Recolours the shared sprite 79 on each draw: palette 2 with bit 2, else palette 1 after
        // a bounce, else palette 0; a true moving then overrides it with palette 4.
        GameCanvas.sprites[79].setPalette(0);
        if ((statusFlags & 2) != 0)
            GameCanvas.sprites[79].setPalette(2);
        else if (bounced)
            GameCanvas.sprites[79].setPalette(1);
        if (moving)
            GameCanvas.sprites[79].setPalette(4);
    }

    private boolean tickBlink(long interval)
    {
        // Flips blinkState once more than interval has passed on GameCanvas.clock since the last
        // flip; with 200 the returned value changes roughly every 200 ms.
        if (GameCanvas.clock - blinkTime > interval)
        {
            blinkState = !blinkState;
            blinkTime = GameCanvas.clock;
        }
        return blinkState;
    }

    public final void draw(Graphics g, boolean flag)
    {
        boolean hidden = false;
        int jumpPixels = 0;
        int spriteFlag = 0;

        // A true flag draws the bar 10 pixels lower with sprite flag 2 and leaves posY alone; a
        // lead always takes this path.
        if (isLeader)
            flag = true;

        // Bit 0x40 runs a 104-frame cycle that counts only in screen state 14: frames 0–11 and
        // 52–63 hide every other 3-frame span, 12–51 stay hidden and 64–103 show. Example:
        // animFrame 110 is frame 6 of the cycle and 0 mod 6, so it is hidden.
        if ((statusFlags & 0x40) != 0)
        {
            if (GameCanvas.screenState == 14)
                animFrame++;
            if (animFrame % 104 < 12)
            {
                if (animFrame % 6 < 3)
                    hidden = true;
            }
            else if (animFrame % 104 < 52)
            {
                hidden = true;
            }
            else if (animFrame % 104 < 64 && animFrame % 6 < 3)
            {
                hidden = true;
            }
        }

        updateSprites();

        // A bounce and a running lift both step lift by liftBase; bounced lasts for this frame
        // only.
        if (bounced)
        {
            bounced = false;
            lift += liftBase;
            jumpPixels = lift << 8;
        }
        else if (lift != 0)
        {
            lift += liftBase;
            jumpPixels = lift << 8;
        }

        int yOffset = 0;

        if (flag)
        {
            yOffset = 10;
            spriteFlag = 2;
        }
        else if (GameCanvas.screenState != 17)
        {
            posY = 44800 + baseOffset - jumpPixels;
        }

        Sprite.graphics = g;
        // Pixel edges and top of the bar, used to place the wing and slide effects at both ends.
        int leftX = (posX >> 8) - (getWidth() >> 1);
        int rightX = (posX >> 8) + (getWidth() >> 1);
        int topY = posY >> 8;

        Sprite.graphics = g;
        GameCanvas.applyClip(g);

        if (isLeader && !hidden)
        {
            GameCanvas.sprites[spriteId].drawFrame(g, level, posX >> 8, (posY >> 8) + yOffset, spriteFlag);
        }
        else
        {
            // The magnet look plays once and is no longer drawn after it finishes.
            if ((statusFlags & 2) != 0 && !magnetSprite.isDone() && !hidden)
            {
                magnetSprite.setPosition(posX, posY);
                magnetSprite.draw(g);
            }

            if (velocity > 0 && !hidden)
            {
                if (GameCanvas.screenState == 16)
                    GameCanvas.sprites[spriteId].drawFrame(
                            g, level, (posX + GameCanvas.hudCooldown) >> 8,
                            (posY >> 8) + yOffset, spriteFlag);
                else
                    GameCanvas.sprites[spriteId].drawFrame(
                            g, level, posX >> 8, (posY >> 8) + yOffset, spriteFlag);
            }
            else if (velocity < 0 && !hidden)
            {
                GameCanvas.sprites[spriteId].drawFrame(
                        g, level, posX >> 8, (posY >> 8) + yOffset, spriteFlag);
            }

            // Screen state 16 shifts the bar by hudCooldown and clips drawing to 208 by 204
            // pixels.
            if (GameCanvas.screenState == 16)
            {
                g.setClip(0, 0, 208, 204);
                GameCanvas.sprites[spriteId].drawFrame(
                        g, level, (posX + GameCanvas.hudCooldown) >> 8,
                        (posY >> 8) + yOffset, spriteFlag);
            }
            else if (!hidden)
            {
                GameCanvas.sprites[spriteId].drawFrame(
                        g, level, posX >> 8, (posY >> 8) + yOffset, spriteFlag);
            }

            // Slide effect in phases 6–9: a finished animation 2 switches to 4; once power time
            // runs out at rest (phase 6) it plays 3, and when 3 ends the bar returns to phase 0
            // and the powers end.
            if (slideSprite != null && state >= 6 && state <= 9)
            {
                if (slideSprite.animation == 2 && slideSprite.isDone())
                    slideSprite.setAnimation((byte) 4);
                if (GameCanvas.powerTimeLeft <= 0L && state == 6)
                    slideSprite.setAnimation((byte) 3);
                if (slideSprite.animation == 3 && slideSprite.isDone())
                {
                    state = 0;
                    GameCanvas.powerActive = false;
                    // -11151 is ~0x2B8E: it clears bits 2, 4, 8, 0x80, 0x100, 0x200, 0x800 and
                    // 0x2000 and keeps bits 1 and 0x40.
                    statusFlags &= -11151;
                }
                else
                {
                    slideSprite.update();
                    slideSprite.setPosition(leftX << 8, topY << 8);
                    if (!hidden)
                        slideSprite.draw(g);
                    slideSprite.setPosition(rightX << 8, topY << 8);
                    // The right-end copy is drawn with Effect flag bit 1 set; the bit is then
                    // cleared, so the shared effect is left as it was.
                    slideSprite.flags |= 1;
                    if (!hidden)
                        slideSprite.draw(g);
                    slideSprite.flags &= -2;
                }
            }

            if (trailTimer > 0L)
            {
                trailSprite.setPosition(posX, posY);
                if (!hidden)
                    trailSprite.draw(g);
            }
        }

        // Shown only while the bar moves; spriteFlag is added for this draw and taken off
        // afterwards.
        if (velocity != 0 && shieldSprite != null)
        {
            shieldSprite.flags |= spriteFlag;
            shieldSprite.update();
            if (!hidden)
                shieldSprite.draw(g);
            shieldSprite.flags &= ~spriteFlag;
        }

        if ((statusFlags & 4) != 0)
        {
            // On time-out the looping animation 0 becomes the one-shot animation 2 by clearing bit
            // 0x10000; when 2 finishes, the powers end with the same mask. Until then the effect
            // keeps animating.
            if (GameCanvas.powerTimeLeft <= 0L)
            {
                if (wingSprite.animation == 0)
                {
                    wingSprite.setAnimation((byte) 2);
                    wingSprite.flags &= -65537;
                }
                if (wingSprite.animation == 2 && wingSprite.isDone())
                {
                    GameCanvas.powerActive = false;
                    statusFlags &= -11151;
                }
            }
            wingSprite.update();
            wingSprite.setPosition(leftX << 8, topY << 8);
            if (!hidden)
                wingSprite.draw(g);
            wingSprite.setPosition(rightX << 8, topY << 8);
            wingSprite.flags |= 1;
            if (!hidden)
                wingSprite.draw(g);
            wingSprite.flags &= -2;
        }

        if ((statusFlags & 0x2000) != 0)
        {
            if (GameCanvas.powerTimeLeft <= 0L)
            {
                if (bubbleSprite.animation == 0)
                {
                    bubbleSprite.setAnimation((byte) 2);
                    bubbleSprite.flags &= -65537;
                }
                if (bubbleSprite.animation == 2 && bubbleSprite.isDone())
                {
                    GameCanvas.powerActive = false;
                    statusFlags &= -11151;
                }
            }
            bubbleSprite.update();
            // Centred on posX, not placed at the two ends.
            bubbleSprite.setPosition(posX, topY << 8);
            if (!hidden)
                bubbleSprite.draw(g);
        }
    }

    public final void drawHealthBar()
    {
        // Fills the shared buffer with 0xff00ff across the bar's pixel width and 10 rows.
        int w = getWidth();
        bufferGraphics.setColor(0xff00ff);
        bufferGraphics.fillRect(0, 0, w, 10);
    }

    public final void checkEvents()
    {
        // Bit 8 moves the first bullets, up to slowBallLimit of them; the shot and jump actions
        // below run only while trailTimer has expired.
        if ((statusFlags & 8) != 0)
        {
            int n = GameCanvas.bulletCount < GameCanvas.slowBallLimit ?
                    GameCanvas.bulletCount : GameCanvas.slowBallLimit;
            for (int i = 0; i < n; i++)
                GameCanvas.bullets[i].move();
        }

        if (trailTimer <= 0L)
        {
            // Wing shots need comboCount3 below 3 and 300 ms since lastActionTime; at a
            // comboCount3 of 2 or more, two extra fireShotAt calls follow.
            if ((statusFlags & 4) != 0 && GameCanvas.comboCount3 < 3
                && System.currentTimeMillis() - GameCanvas.lastActionTime > 300L)
            {
                GameCanvas.fireShot(0);
                GameCanvas.fireShotAt(0, 3840);
                if (GameCanvas.comboCount3 >= 2)
                {
                    GameCanvas.fireShotAt(0, 1);
                    GameCanvas.fireShotAt(0, 3840);
                }
            }
            if ((statusFlags & 0x2000) != 0)
                GameCanvas.fireShot(2);
            // Starts a jump on the slide power: target 3840 (15 pixels) above the current offset,
            // first step 2048, phase 8, slide animation 0. Time must remain, so a slide that has
            // run out does not jump again.
            if ((statusFlags & 0x200) != 0 && state == 6 && GameCanvas.powerTimeLeft > 0L)
            {
                jumpBase = baseOffset;
                jumpTimer = 0L;
                jumpOffset = 2048;
                jumpTarget = jumpBase - 3840;
                state = 8;
                slideSprite.setAnimation((byte) 0);
            }
            // One laser shot at offset 0 plus laserState more at 20-pixel steps; with laserState 2
            // the offsets are 0, 5120 and 10240.
            if ((statusFlags & 0x80) != 0 && GameCanvas.laserState < 3
                && System.currentTimeMillis() - GameCanvas.lastActionTime > 300L)
            {
                GameCanvas.fireShotAt(1, 0);
                for (int i = 0; i < GameCanvas.laserState; i++)
                    GameCanvas.fireShotAt(1, (i + 1) * 20 << 8);
            }
        }

        // Takes the next queued power once slot 0 is empty and slot 1 holds one.
        if (GameCanvas.powerQueue[0] == 0 && GameCanvas.powerQueue[1] > 0)
            GameCanvas.consumePower();
    }

    public final void checkSpawns()
    {
        // Same wing and laser shots as checkEvents, without the trailTimer test; the wing shots
        // here also need fadeTimer to be more than 500 ahead of powerTimeLeft.
        if ((statusFlags & 4) != 0 && GameCanvas.comboCount3 < 3
            && GameCanvas.fadeTimer - GameCanvas.powerTimeLeft > 500L
            && System.currentTimeMillis() - GameCanvas.lastActionTime > 300L)
        {
            GameCanvas.fireShot(0);
            GameCanvas.fireShotAt(0, 3840);
            if (GameCanvas.comboCount3 >= 2)
            {
                GameCanvas.fireShotAt(0, 1);
                GameCanvas.fireShotAt(0, 3840);
            }
        }

        if ((statusFlags & 0x80) != 0 && GameCanvas.laserState < 3
            && System.currentTimeMillis() - GameCanvas.lastActionTime > 300L)
        {
            GameCanvas.fireShotAt(1, 0);
            for (int i = 0; i < GameCanvas.laserState; i++)
                GameCanvas.fireShotAt(1, (i + 1) * 20 << 8);
        }
    }

    public final void advanceStage()
    {
        // Only phase 4 advances, to 5, and each such step adds to hitCount; other phases are left
        // untouched.
        if (state == 4)
        {
            hitCount++;
            state = 5;
        }
    }

    public final void steer(boolean right)
    {
        // Starting or reversing jumps straight to ±2048; speeds under 768 in size grow by 256 and
        // faster ones by 512, capped at ±5120. Example: 2048 reaches 5120 after six more calls
        // (2048 + 6 × 512). A running reverseTimer swaps the direction.
        if (GameCanvas.isPaused)
            return;

        if (reverseTimer > 0L)
            right = !right;

        if (right)
        {
            if (velocity <= 0)
                velocity = 2048;
            else if (velocity < 768)
                velocity += 256;
            else
                velocity += 512;
            if (velocity >= 5120)
            {
                velocity = 5120;
                return;
            }
        }
        else
        {
            if (velocity >= 0)
                velocity = -2048;
            else if (velocity > -768)
                velocity -= 256;
            else
                velocity -= 512;
            if (velocity <= -5120)
                velocity = -5120;
        }
    }

    public final void update()
    {
        // Timers and clamps run first, then the bar moves at the current velocity, and only after
        // that is velocity zeroed when no key is held, so the bar still moves on the frame a key
        // is released.
        width = computeWidth();
        moving = false;

        // Any running timer marks the bar as moving, which later flashes palette 4.
        if (magnetTimer > 0L)
        {
            magnetTimer -= GameCanvas.clampedFrameDelta;
            if (velocity > 2560)
                velocity = 2560;
            if (velocity < -2560)
                velocity = -2560;
            moving = true;
        }

        if (stunTimer > 0L)
        {
            stunTimer -= GameCanvas.clampedFrameDelta;
            moving = true;
        }

        if (reverseTimer > 0L)
        {
            moving = true;
            reverseTimer -= GameCanvas.clampedFrameDelta;
        }

        if (trailTimer > 0L)
        {
            // The trail freezes the bar by zeroing velocity before the move.
            moving = true;
            velocity = 0;
            trailSprite.update();
            trailTimer -= GameCanvas.clampedFrameDelta;
        }

        updatePosition();

        // Mode 0 tests players[0] and players[2] against separate key masks; other modes use one
        // mask for whichever instance this is.
        if (GameCanvas.gameMode == 0)
        {
            if (this == GameCanvas.players[2] && (GameCanvas.keysHeld & 6292096) == 0)
                velocity = 0;
            if (this == GameCanvas.players[0] && (GameCanvas.keysHeld & 393216) == 0)
                velocity = 0;
        }
        else if ((GameCanvas.keysHeld & 5132) == 0)
        {
            velocity = 0;
        }

        if (cooldown > 0L)
        {
            moving = true;
            cooldown -= GameCanvas.clampedFrameDelta;
        }
        else
        {
            // When cooldown has run out, the 0x40 blink bit is cleared.
            statusFlags &= -65;
        }

        if (moving)
            moving = tickBlink(200L);

        updateMagnet();
        updateJump();

        // Bit 8 ends with the shared mask once time is up; until then it slows the balls every
        // frame.
        if ((statusFlags & 8) != 0)
        {
            if (GameCanvas.powerTimeLeft <= 0L)
            {
                GameCanvas.powerActive = false;
                statusFlags &= -11151;
            }
            else
            {
                GameCanvas.slowBalls();
            }
        }

        // effectSprite must be set before effectActive is raised.
        if (effectActive)
        {
            effectSprite.update();
            if (effectSprite.isDone())
                effectActive = false;
        }
    }

    private void updateJump()
    {
        // Each frame moves baseOffset by span × delta / 150, where span is 3840 as checkEvents
        // sets it, so each leg takes about 150 ms. The rise stops at jumpTarget and the fall at
        // jumpBase, and jumpOffset is trimmed by the overshoot; the fall ends in phase 6 with
        // slide animation 4. Example: delta 60 gives steps of 1536, and from 0 the third step
        // would reach -4608, so jumpOffset becomes 768 and baseOffset -3840.
        if (state == 8)
        {
            jumpOffset = (int) ((jumpBase - jumpTarget) * GameCanvas.clampedFrameDelta / 150L);
            baseOffset -= jumpOffset;
            if (baseOffset > jumpTarget)
                return;
            jumpOffset -= jumpTarget - baseOffset;
            baseOffset = jumpTarget;
            state = 9;
            return;
        }
        if (state == 9)
        {
            jumpOffset = (int) ((jumpBase - jumpTarget) * GameCanvas.clampedFrameDelta / 150L);
            baseOffset += jumpOffset;
            if (baseOffset < jumpBase)
                return;
            jumpOffset -= baseOffset - jumpBase;
            baseOffset = jumpBase;
            state = 6;
            slideSprite.setAnimation((byte) 4);
        }
    }

    private void updateMagnet()
    {
        // When bit 2's time runs out, the powers end and every held bullet is released; otherwise
        // the magnet look animates until it finishes.
        if ((statusFlags & 2) != 0)
        {
            if (GameCanvas.powerTimeLeft <= 0L)
            {
                GameCanvas.powerActive = false;
                statusFlags &= -11151;
                for (int i = 0; i < GameCanvas.bulletCount; i++)
                {
                    if (GameCanvas.bullets[i].held)
                        GameCanvas.bullets[i].release();
                }
            }
            else if (!magnetSprite.isDone())
            {
                magnetSprite.update();
            }
        }
    }

    private void updatePosition()
    {
        // A lead closes a quarter of its gap to players[0] each frame: a gap of 4096 moves it by
        // 1024.
        if (isLeader)
            posX += GameCanvas.players[0].posX - posX >> 2;
        else
            posX += GameCanvas.scaleToPixels(velocity);

        if (GameCanvas.screenState != 17)
        {
            // The runner's edges are kept between pixels 22 and 184, which is 5632 to 47104 in
            // fixed point, except in phase 17. Hitting either edge stops the runner.
            if (posX - (width >> 1) < 5632)
            {
                posX = 5632 + (width >> 1);
                velocity = 0;
            }
            if (posX + (width >> 1) > 47104)
            {
                posX = 47104 - (width >> 1);
                velocity = 0;
            }
        }
    }
}
