import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player
{
    public int posX;
    public int posY;
    public int jumpOffset;
    public int velocity;
    public int width;
    public static int[] speedTable;
    public int statusFlags;
    public int animFrame;
    public int hitCount = 0;
    public int state = 0;
    public int baseOffset;
    public int spriteId = 0;
    public Effect shieldSprite = null;
    public Effect wingSprite = null;
    public Effect bubbleSprite = null;
    public Effect slideSprite = null;
    public Effect magnetSprite = null;
    public Effect trailSprite = null;
    public boolean bounced = false;
    public int lift = 0;
    public int liftBase = 0;
    public int level;
    public long cooldown;
    public boolean isLeader = false;
    public long jumpTimer = 0L;
    public int jumpBase = 0;
    public int jumpTarget = 0;
    public boolean moving;
    public boolean blinkState = false;
    public long blinkTime = 0L;
    public long stunTimer;
    public long magnetTimer;
    public long reverseTimer;
    public long trailTimer;
    public boolean dead;
    public int bonusCount;
    public int comboCount;
    public Effect effectSprite;
    public boolean effectActive;
    public static Image bufferImage = null;
    public static Graphics bufferGraphics = null;

    /**
     * Positions are fixed-point with 8 fractional bits. 30720 is pixel 120, and 68096 is pixel
     * 266. A lead runner copies runners[0], so runners[0] must already exist.
     */
    public Player(boolean isLead)
    {
        speedTable = GameState.widths;
        posX = 30720;
        posY = 68096;
        jumpOffset = 0;
        baseOffset = 0;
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
        if (isLead)
        {
            isLeader = true;
            posX = GameState.runners[0].posX;
            posY = 9472;
            addFlag(1);
            level = GameState.runners[0].level - 1;
            spriteId = 79;
        }
        else
        {
            spriteId = 78;
            shieldSprite = new Effect((byte) 1, 0, 0, new int[] {0, 0, 1}, (short) 81);
            wingSprite = new Effect((byte) 1, 0, 0, new int[] {0, 0, 1}, (short) 82);
            bubbleSprite = new Effect((byte) 1, 0, 0, new int[] {0, 0, 1}, (short) 84);
            slideSprite = new Effect((byte) 1, 0, 0, new int[] {0, 0, 1}, (short) 87);
            magnetSprite = new Effect((byte) 1, 0, 0, new int[] {0, 0, 1}, (short) 88);
            magnetSprite.setAnim((byte) 6);
            trailSprite = new Effect((byte) 1, 0, 0, new int[] {0, 0, 1}, (short) 89);
            trailSprite.setAnim((byte) 1);
        }
        animFrame = 0;
        // width is in the same 8-bit fixed point as posX. For example, a table value of 40 becomes
        // 10240.
        width = computeWidth();
        if (bufferImage == null)
        {
            // The buffer is sized once from the last entry of widths, so that entry must be the
            // largest width.
            int maxWidth = GameState.widths[GameState.widths.length - 1];
            bufferImage = Image.createImage(maxWidth, 10);
            bufferGraphics = bufferImage.getGraphics();
        }
    }

    public final void addFlag(int flag)
    {
        if ((flag & statusFlags) != 0)
            return;
        statusFlags |= flag;
    }

    public final int getScreenY()
    {
        int y = posY;
        if (state == 9)
            y -= jumpOffset;
        return y;
    }

    public final int getBottomY()
    {
        int y = posY + 2560;
        if (state == 8)
            y += jumpOffset;
        return y;
    }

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
        return speedTable[level];
    }

    public final int computeWidth()
    {
        return speedTable[level] << 8;
    }

    /**
     * Level is capped at 5. When runners[0] changes level, runners[1] stays one level below it.
     */
    public final void levelUp()
    {
        if (level < 5)
        {
            level++;
            if (this == GameState.runners[0] && GameState.runners[1] != null)
                GameState.runners[1].level = level - 1;
        }
    }

    /**
     * Level never drops below 1, so runners[1] can reach level 0.
     */
    public final void levelDown()
    {
        if (level > 1)
        {
            level--;
            if (this == GameState.runners[0] && GameState.runners[1] != null)
                GameState.runners[1].level = level - 1;
        }
    }

    public final void reset()
    {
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
        GameState.sprites[78].setFlags(0);
        if ((statusFlags & 2) != 0)
            GameState.sprites[78].setFlags(2);
        else if (bounced)
            GameState.sprites[78].setFlags(1);
        if (moving)
            GameState.sprites[78].setFlags(4);
    }

    private boolean tickBlink(long interval)
    {
        if (GameState.clock - blinkTime > interval)
        {
            blinkState = !blinkState;
            blinkTime = GameState.clock;
        }
        return blinkState;
    }

    public final void draw(Graphics g, boolean flag)
    {
        boolean hidden = false;
        int jumpPixels = 0;
        int spriteFlag = 0;

        if (isLeader)
            flag = true;

        // The blink cycle repeats every 104 frames. The sprite flickers for frames 0 to 11, is
        // hidden for frames 12 to 51, and flickers again for frames 52 to 63.
        if ((statusFlags & 0x40) != 0)
        {
            if (GameState.phase == 14)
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

        int spriteX = 0;

        if (flag)
        {
            spriteX = 10;
            spriteFlag = 2;
        }
        else if (GameState.phase != 17)
        {
            // The vertical position is rebuilt every frame from the ground line, the slide offset
            // and the lift in pixels.
            posY = 68096 + baseOffset - jumpPixels;
        }

        Sprite.graphics = g;
        int leftX = (posX >> 8) - (getWidth() >> 1);
        int rightX = (posX >> 8) + (getWidth() >> 1);
        int topY = posY >> 8;

        Sprite.graphics = g;
        GameState.drawScene(g);

        if (isLeader && !hidden)
        {
            GameState.sprites[spriteId].paint(g, level, posX >> 8, (posY >> 8) + spriteX, spriteFlag);
        }
        else
        {
            if ((statusFlags & 2) != 0 && !magnetSprite.isDone() && !hidden)
            {
                magnetSprite.setPos(posX, posY);
                magnetSprite.paint(g);
            }

            if (velocity > 0 && !hidden)
            {
                if (GameState.phase == 16)
                    GameState.sprites[spriteId].paint(
                            g, level, (posX + GameState.phaseOffset) >> 8,
                            (posY >> 8) + spriteX, spriteFlag);
                else
                    GameState.sprites[spriteId].paint(
                            g, level, posX >> 8, (posY >> 8) + spriteX, spriteFlag);
            }
            else if (velocity < 0 && !hidden)
            {
                GameState.sprites[spriteId].paint(
                        g, level, posX >> 8, (posY >> 8) + spriteX, spriteFlag);
            }

            if (GameState.phase == 16)
            {
                g.setClip(0, 0, 240, 300);
                GameState.sprites[spriteId].paint(
                        g, level, (posX + GameState.phaseOffset) >> 8,
                        (posY >> 8) + spriteX, spriteFlag);
            }
            else if (!hidden)
            {
                GameState.sprites[spriteId].paint(
                        g, level, posX >> 8, (posY >> 8) + spriteX, spriteFlag);
            }

            if (slideSprite != null && state >= 6 && state <= 9)
            {
                if (slideSprite.animState == 2 && slideSprite.isDone())
                    slideSprite.setAnim((byte) 4);
                if (GameState.roundTimer <= 0L && state == 6)
                    slideSprite.setAnim((byte) 3);
                if (slideSprite.animState == 3 && slideSprite.isDone())
                {
                    state = 0;
                    GameState.roundActive = false;
                    // The mask -11151 clears flags 2, 4, 8, 0x80, 0x200 and 0x2000 together, which
                    // ends every timed power-up at once.
                    statusFlags &= -11151;
                }
                else
                {
                    slideSprite.update();
                    slideSprite.setPos(leftX << 8, topY << 8);
                    if (!hidden)
                        slideSprite.paint(g);
                    // The same sprite is drawn at both edges. Bit 1 is set only for the right-hand
                    // copy and cleared afterwards, so later frames start unmirrored.
                    slideSprite.setPos(rightX << 8, topY << 8);
                    slideSprite.flags |= 1;
                    if (!hidden)
                        slideSprite.paint(g);
                    slideSprite.flags &= -2;
                }
            }

            if (trailTimer > 0L)
            {
                trailSprite.setPos(posX, posY);
                if (!hidden)
                    trailSprite.paint(g);
            }
        }

        if (velocity != 0 && shieldSprite != null)
        {
            shieldSprite.flags |= spriteFlag;
            shieldSprite.update();
            if (!hidden)
                shieldSprite.paint(g);
            shieldSprite.flags &= ~spriteFlag;
        }

        if ((statusFlags & 4) != 0)
        {
            if (GameState.roundTimer <= 0L)
            {
                if (wingSprite.animState == 0)
                {
                    wingSprite.setAnim((byte) 2);
                    wingSprite.flags &= -65537;
                }
                if (wingSprite.animState == 2 && wingSprite.isDone())
                {
                    GameState.roundActive = false;
                    statusFlags &= -11151;
                }
            }
            wingSprite.update();
            wingSprite.setPos(leftX << 8, topY << 8);
            if (!hidden)
                wingSprite.paint(g);
            wingSprite.setPos(rightX << 8, topY << 8);
            wingSprite.flags |= 1;
            if (!hidden)
                wingSprite.paint(g);
            wingSprite.flags &= -2;
        }

        if ((statusFlags & 0x2000) != 0)
        {
            if (GameState.roundTimer <= 0L)
            {
                if (bubbleSprite.animState == 0)
                {
                    bubbleSprite.setAnim((byte) 2);
                    bubbleSprite.flags &= -65537;
                }
                if (bubbleSprite.animState == 2 && bubbleSprite.isDone())
                {
                    GameState.roundActive = false;
                    statusFlags &= -11151;
                }
            }
            bubbleSprite.update();
            bubbleSprite.setPos(posX, topY << 8);
            if (!hidden)
                bubbleSprite.paint(g);
        }
    }

    public final void drawHealthBar()
    {
        int w = getWidth();
        bufferGraphics.setColor(0xff00ff);
        bufferGraphics.fillRect(0, 0, w, 10);
    }

    public final void checkEvents()
    {
        if ((statusFlags & 8) != 0)
        {
            // Only the first min(count, limit) entries of others are affected.
            int n = GameState.count < GameState.limit ?
                    GameState.count : GameState.limit;
            for (int i = 0; i < n; i++)
                GameState.others[i].applyPowerUp();
        }

        if (trailTimer <= 0L)
        {
            if ((statusFlags & 4) != 0 && GameState.chances < 3
                && System.currentTimeMillis() - GameState.lastEvent > 300L)
            {
                GameState.spawnEffect(0);
                GameState.queueAction(0, 3840);
                if (GameState.chances >= 2)
                {
                    GameState.queueAction(0, 1);
                    GameState.queueAction(0, 3840);
                }
            }
            if ((statusFlags & 0x2000) != 0)
                GameState.spawnEffect(2);
            // This starts a jump that rises 3840 units, or 15 pixels, above the current slide
            // offset. updateJump then drives states 8 and 9.
            if ((statusFlags & 0x200) != 0 && state == 6 && GameState.roundTimer > 0L)
            {
                jumpBase = baseOffset;
                jumpTimer = 0L;
                jumpOffset = 2048;
                jumpTarget = jumpBase - 3840;
                state = 8;
                slideSprite.setAnim((byte) 0);
            }
            if ((statusFlags & 0x80) != 0 && GameState.ammo < 3
                && System.currentTimeMillis() - GameState.lastEvent > 300L)
            {
                GameState.queueAction(1, 0);
                for (int i = 0; i < GameState.ammo; i++)
                    GameState.queueAction(1, (i + 1) * 20 << 8);
            }
        }

        if (GameState.cues[0] == 0 && GameState.cues[1] > 0)
            GameState.advance();
    }

    public final void checkSpawns()
    {
        // Unlike checkEvents, this also waits until at least 500 ms of the round have passed.
        if ((statusFlags & 4) != 0 && GameState.chances < 3
            && GameState.startTime - GameState.roundTimer > 500L
            && System.currentTimeMillis() - GameState.lastEvent > 300L)
        {
            GameState.spawnEffect(0);
            GameState.queueAction(0, 3840);
            if (GameState.chances >= 2)
            {
                GameState.queueAction(0, 1);
                GameState.queueAction(0, 3840);
            }
        }

        if ((statusFlags & 0x80) != 0 && GameState.ammo < 3
            && System.currentTimeMillis() - GameState.lastEvent > 300L)
        {
            GameState.queueAction(1, 0);
            for (int i = 0; i < GameState.ammo; i++)
                GameState.queueAction(1, (i + 1) * 20 << 8);
        }
    }

    public final void advanceStage()
    {
        if (state == 4)
        {
            hitCount++;
            state = 5;
        }
    }

    /**
     * Changing direction snaps the speed to 2048 (8 px). Each further press adds 256, or 512 once
     * the speed is past 768. The magnitude is clamped to 5120.
     */
    public final void steer(boolean right)
    {
        if (GameState.frozen)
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
        width = computeWidth();
        moving = false;

        if (magnetTimer > 0L)
        {
            // While the magnet is active, speed is held to 2560 (10 px) in either direction.
            magnetTimer -= GameState.frameTime;
            if (velocity > 2560)
                velocity = 2560;
            if (velocity < -2560)
                velocity = -2560;
            moving = true;
        }

        if (stunTimer > 0L)
        {
            stunTimer -= GameState.frameTime;
            moving = true;
        }

        if (reverseTimer > 0L)
        {
            moving = true;
            reverseTimer -= GameState.frameTime;
        }

        if (trailTimer > 0L)
        {
            moving = true;
            velocity = 0;
            trailSprite.update();
            trailTimer -= GameState.frameTime;
        }

        updatePosition();

        // Movement is zeroed after the position update, so it takes effect on the next frame.
        if (GameState.mode == 0)
        {
            if (this == GameState.runners[2] && (GameState.flags & 6292096) == 0)
                velocity = 0;
            if (this == GameState.runners[0] && (GameState.flags & 393216) == 0)
                velocity = 0;
        }
        else if ((GameState.flags & 5132) == 0)
        {
            velocity = 0;
        }

        if (cooldown > 0L)
        {
            moving = true;
            cooldown -= GameState.frameTime;
        }
        else
        {
            statusFlags &= -65;
        }

        if (moving)
            moving = tickBlink(200L);

        updateMagnet();
        updateJump();

        if ((statusFlags & 8) != 0)
        {
            if (GameState.roundTimer <= 0L)
            {
                GameState.roundActive = false;
                statusFlags &= -11151;
            }
            else
            {
                GameState.tickRound();
            }
        }

        if (effectActive)
        {
            effectSprite.update();
            if (effectSprite.isDone())
                effectActive = false;
        }
    }

    private void updateJump()
    {
        if (state == 8)
        {
            // The step is proportional to frame time, so the whole rise takes about 150 ms. Any
            // overshoot is trimmed, and the offset lands exactly on the target.
            jumpOffset = (int) ((jumpBase - jumpTarget) * GameState.frameTime / 150L);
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
            jumpOffset = (int) ((jumpBase - jumpTarget) * GameState.frameTime / 150L);
            baseOffset += jumpOffset;
            if (baseOffset < jumpBase)
                return;
            jumpOffset -= baseOffset - jumpBase;
            baseOffset = jumpBase;
            state = 6;
            slideSprite.setAnim((byte) 4);
        }
    }

    private void updateMagnet()
    {
        if ((statusFlags & 2) != 0)
        {
            if (GameState.roundTimer <= 0L)
            {
                GameState.roundActive = false;
                statusFlags &= -11151;
                for (int i = 0; i < GameState.count; i++)
                {
                    if (GameState.others[i].attracted)
                        GameState.others[i].release();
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
        if (isLeader)
            posX += GameState.runners[0].posX - posX >> 2;
        else
            posX += GameState.scrollDelta(velocity);

        if (GameState.phase != 17)
        {
            // The runner's edges are kept between pixels 5 and 235, which is 1280 to 60160 in
            // fixed point, except in phase 17. Hitting either edge stops the runner.
            if (posX - (width >> 1) < 1280)
            {
                posX = 1280 + (width >> 1);
                velocity = 0;
            }
            if (posX + (width >> 1) > 60160)
            {
                posX = 60160 - (width >> 1);
                velocity = 0;
            }
        }
    }
}
