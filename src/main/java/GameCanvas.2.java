/*
 * A MIDP canvas that keeps almost all game state in static fields, paints one screen per frame
 * chosen by screenState, and draws the in-game HUD, money, timer and scroll position from that
 * shared state. Binary resources are read by index from one packed stream through an offset table,
 * or taken from cachedResources when that array exists. The money helpers, formatTime and
 * updateHud set bits in flags and pendingAction to mark HUD regions for repainting. loadGame and
 * saveGame move progress to and from record 1 of a record store, and both must walk the same field
 * order in saveBuffer.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    public static String version = "x.x.x";
    public static int keyState = 0;
    public static boolean inMenu = false;
    public static int lastTargetY = 0;
    public static int currentY = 0;
    public static boolean running = true;
    public static long frameTime = 0L;
    public static int pendingOffset = 0;
    public static byte difficulty;
    public static boolean[] unlocked;
    public static boolean[] clearedFlags;
    public static boolean[] seenFlags;
    public static boolean busy;
    public static int frameCounter2;
    public static int coins;
    public static int level2;
    public static int selected;
    public static Sprite sprites[];
    public static int spriteCount;
    public static Actor[] bullets;
    public static int bulletCount;
    public static int bulletIndex;
    public static byte ammo2;
    public static byte bgColorIndex;
    public static byte gameMode;
    public static boolean hasSavedScore;
    public static long bestDistance;
    public static long cash;
    public static int cashRate;
    public static long timeLimit;
    public static int timeBonus;
    public static byte saveState;
    public static int cameraX;
    public static int cameraY;
    public static int cursorX;
    public static int cursorY;
    public static int viewX;
    public static int viewY;
    public static String resourcePath;
    /**
     * Entry n of the packed resource spans resourceOffsets[n] up to resourceOffsets[n+1], so the
     * array holds one more offset than there are usable entries.
     */
    public static int[] resourceOffsets;
    public static int resourceCount;
    /**
     * When non-null, loadResource2 takes entries from here and never opens the stream.
     */
    public static byte[][] cachedResources;
    public static int[][] barColors;
    public static Image boardImage;
    public static Graphics gfx;
    /**
     * Bit mask read by drawHud: 0x20 bar, 0x02 ammo, 0x04 cash, 0x08 time, 0x100 counter, 0x40
     * best height, 0x80 best level; addMoney sets 0x4 and formatTime sets 0x8.
     */
    public static int flags;
    public static int pendingAction;
    public static int boostLevel;
    public static int lastSecondDigit;
    public static int shownAmmo;
    public static int hudX;
    public static int hudY;
    public static int baseScroll;
    public static short[] animFrames;
    public static byte[] inventory;
    /**
     * Allocated once at 900 bytes and shared by loadGame and saveGame; the fixed fields take 558
     * bytes, which leaves 342 for the animFrames, inventory, unlocked and clearedFlags arrays
     * together.
     */
    public static byte[] saveBuffer;
    public static int score;
    public static int bestScore;
    public static int combo;
    public static int comboTimer;
    public static int animFrame;
    public static int frameCounter;
    public static int effectCount;
    public static long[] achievementTimes;
    public static int extraB;
    public static int comboCount;
    public static long bestTime;
    public static int dialogSpeed;
    public static int dialogLines;
    public static long deathTime;
    public static long clock;
    public static long frameDelta;
    /**
     * paint draws only while this is true and clears it, so each request yields at most one
     * repaint.
     */
    public static boolean inFrame;
    public static int cooldown;
    public static int extraLives;
    public static int hudCooldown;
    public static int bestLevel;
    public static int screenState;
    public static boolean[] achievements;
    public static boolean cancelled;
    public static int levelIndex;
    public static int bestHeight;
    public static int[][] levelTable;
    public static boolean autoSave;
    public static int autoSaveTimer;
    public static int bannerId;
    public static int cloudState;
    public static int cloudRetry;
    public static boolean finished;

    /**
     * Returns the bytes of entry itemId, or null when the id is out of range or the entry is
     * empty; the length k is the difference of neighbouring offsets, so offsets 40 and 100 give a
     * 60-byte entry.
     */
    private static byte[] loadResource2(int itemId) {
        if(itemId < 0 || itemId >= resourceCount - 1) return null;
        int k = 0;
        byte[] data = null;
        if((k = resourceOffsets[itemId + 1] - resourceOffsets[itemId]) == 0) return null;

        if(cachedResources != null) {
            data = cachedResources[itemId];
        }
        else {
            try{
                InputStream is = null;
                is = "a".getClass().getResourceAsStream(resourcePath);
                // skip the header (count + offset table) and the preceding entries
                is.skip(2+4*resourceCount+resourceOffsets[itemId]);
                // With resourceCount 10 and an entry offset of 40, the skip is 2+40+40 = 82 bytes,
                // and then k bytes are read into the new array.
                data = new byte[k];
                is.read(data);
                is.close();
            }
            catch(Exception ex) {}
            System.gc();
        }
        return data;
    }

    /**
     * Builds a new 208x184 board image: the top 56 rows get a colour chosen by level, the level's
     * background picture goes below them, and the grid frame is drawn over both; boardImage and
     * gfx are replaced on every call.
     */
    private static Image createBackground(int id) {
        Image b1 = null;
        try{
            boardImage = Image.createImage(208,184);
            gfx = boardImage.getGraphics();
            b1 = Image.createImage("/bg0"+(((int)levelTable[levelIndex][1])+1));
        } catch(Exception ex) {}
        // Levels not listed keep whatever colour gfx already holds.
        switch(levelIndex) {
            case 0:gfx.setColor(0x8a5dde);break;
            case 1:gfx.setColor(0xf6a227);break;
            case 2:gfx.setColor(0x543afb);break;
            case 3:gfx.setColor(0x02b516);break;
            case 7:gfx.setColor(0xcc6694);break;
            case 8:gfx.setColor(0x1a1182);break;
        }
        gfx.fillRect(0,0,208,56);
        gfx.drawImage(b1,0,56,0);
        drawGrid(gfx,levelTable[levelIndex][4]);
        // Slot 68 is cleared once the frame is drawn, so drawGrid cannot run again until that
        // sprite is loaded back.
        sprites[68] = null;
        System.gc();
        return boardImage;
    }

    /**
     * Tiles frame pieces: piece 4 every 15 px along the top, clipped to x 25..187; pieces 5 and 7
     * every 20 px down the right and left sides, clipped to y 11..127; then the four corners. The
     * clip, not the loop count, limits what shows.
     */
    private static void drawGrid(Graphics g, int board) {
        Sprite.resetClip(g);
        sprites[68].setFrame(board);
        g.setClip(25, 0, 162, 184);
        for(int i=0; i<(182);i++) {
            sprites[68].drawSprite(4, 25+i*15, 7, 0);
        }
        g.setClip(0, 11, 208, 116);
        for(int i=0; i<121;i++) {
            sprites[68].drawSprite(5, 184, 11+i*20, 0);
            sprites[68].drawSprite(7, 22, 11+i*20, 0);
        }
        g.setClip(0, 0, 208, 204);
        sprites[68].drawSprite(0, 22, 7, 0);
        sprites[68].drawSprite(1, 184, 7, 0);
        sprites[68].drawSprite(2, 184, 123, 0);
        sprites[68].drawSprite(3, 22, 123, 0);
    }

    /**
     * Walks the first l bullets from last to first, can step each one, reads its heading, then
     * appends k copies spaced around the circle, with the total capped at 30.
     */
    private static void spawnParticles(int k, boolean bNeedMove, int l)
    {
        if(bulletCount <= 0) return;
        int actorIndex = 0;
        int totalGen = 0;

        for(int i = l - 1; i >= 0; i--)
        {
            if(bNeedMove) bullets[i].step();
            int d = angleOf(bullets[i].posX, -bullets[i].posY);
            int d1;
            if(0 <= d && d <= 2048) {
                // d1 is the width of each slot between copies, after a 56 gap per slot; with k=3
                // and a heading in 0..2048, d1 = (2048-168)/4 = 470.
                d1 = (2048 - k * 56) / (k + 1);
            }
            else d1 = (2048 - (k - 1) * 56) / k;

            int d2 = 0;
            // Large k makes d1 zero or negative, for example k=37 gives (2048-2016)/38 = 0, and
            // then that parent gets no copies.
            if(d1 <= 0) continue;
            for(int j = 0; j < k && bulletCount < 30; j++)
            {
                bullets[bulletCount] = new Actor(bullets[i]);
                // Jumps past the slot holding the parent's own heading, so no copy goes the way
                // the parent already moves.
                if(d2 <= d && d < d2 + d1 + 56) d2 += d1 + 56;
                int d3 = addAngles(d2, randomBelow(d1));
                // Velocity is speed times the trig value divided by 4096 (>>12); posY is negated
                // to match the -posY passed to angleOf.
                bullets[bulletCount].posX = (bullets[bulletCount].speed * sine(d3)) >> 12;
                bullets[bulletCount].posY = -((bullets[bulletCount].speed * cosine(d3)) >> 12);
                bullets[bulletCount].init();
                bulletCount++;
                d2 += d1 + 56;
            }
        }
    }

    /**
     * Synchronized, so it does not overlap other synchronized calls on this canvas. Any exception
     * from a screen painter is swallowed, so the bottom strip is always drawn.
     */
    public final synchronized void paint(Graphics g)
    {
		    if(!inFrame) return;
		    inFrame = false;
		    try {
		        switch(screenState)
		        {
		        case 0:
		                paintLoading(g);
		                break;
		
		        case 3:
		        case 24:
		                drawScreen(g);
		                break;
		
		        case 26:
		                paintGame3(g);
		                break;
		
		        case 14:
		                paintGame2(g);
		                break;
		
		        case 6:
		                drawScene(g);
		                break;
		
		        case 1:
		                drawBackground(g);
		                break;
		
		        case 2:
		                drawLoadingScreen(g);
		                break;
		
		        case 17:
		                paintStatusScreen(g);
		                break;
		
		        case 18:
		                paintFrame(g);
		                break;
		
		        case 21:
		                drawLevelResults(g);
		                break;
		
		        case 15:
		                drawStory(g);
		                break;
		
		        case 5:
		                Config.draw(g);
		                break;
		
		        case 13:
		                drawFrame(g);
		                break;
		
		        case 11:
		                drawLoadedPage(g);
		                break;
		
		        case 27:
		                drawMessage(g);
		                break;
		
		        case 28:
		                paintDetail(g);
		                break;
		
		        case 29:
		                paintShop(g);
		                break;
		
		        case 20:
		                drawSummary(g);
		                break;
		
		        case 16:
		                drawStartScreen(g);
		                break;
		
		        case 25:
		                drawInfoScreen(g);
		                break;
		                
		        }
		    } catch(Exception ex) {

		    }

        // black strip along the bottom edge
        g.setClip(0, 204, 208, 4);
        g.setColor(0x000000);
        g.fillRect(0, 204, 208, 4);
        // The clip is restored to the 208x204 area above the strip, which keeps later drawing off
        // it.
        g.setClip(0, 0, 208, 204);
    }

    /**
     * Records the shown seconds digit and ammo; when autoSaveTimer or bannerId changes it raises
     * 0x10 in pendingAction once and stores the new pair, and it counts hudCooldown down to zero.
     */
    private static void updateHud()
    {
        int secondDigit = ((int) timeLimit / 1000) % 10;
        if(lastSecondDigit != secondDigit) lastSecondDigit = secondDigit;
        if(shownAmmo != ammo2) shownAmmo = ammo2;
        if(cloudState != autoSaveTimer || cloudRetry != bannerId) {
            pendingAction |= 0x10;
            cloudState = autoSaveTimer;
            cloudRetry = bannerId;
        }

        if(hudCooldown>0) --hudCooldown;
    }

    private static void refreshIcons()
    {
        // Both text sprites take their frame from the level's column 3, while the time section
        // later moves sprites[3] to column 4.
        sprites[2].setFrame(levelTable[levelIndex][3]);
        sprites[2].setFrame(levelTable[levelIndex][3]);
        sprites[3].setFrame(levelTable[levelIndex][3]);
    }

    /**
     * Each enabled section narrows the clip, paints the level's gradient again under it, and then
     * draws its own content, so only that region is refreshed.
     */
    private static void drawHud(Graphics g) {
        // Built before any section draws, because formatTime may set flag 0x8 as a side effect.
        String timeStr = (gameMode == 9||gameMode==3)?formatTime(timeLimit,true):"";
        pendingAction |= 0x10;
        pendingAction |= 0x40;
        refreshIcons();
        sprites[66].setFrame(levelTable[levelIndex][4]);
        g.setClip(0, 0, 208, 204);
        Sprite.resetClip(g);
        if((flags & 0x20) != 0) {
        	fillGradient(0, 0, 208, 20, barColors[levelTable[levelIndex][4]][0], barColors[levelTable[levelIndex][4]][1], g);
            sprites[66].drawSprite(0, 36, 0, 0);
        }
        //显示弹数
        if((flags & 0x02) != 0 && gameMode != 3) {
            g.setClip(0, 0, 34, 19);
        	fillGradient(0, 0, 208, 20, barColors[levelTable[levelIndex][4]][0], barColors[levelTable[levelIndex][4]][1], g);
            drawAmmo();
        }
        //显示金钱
        if((flags & 0x04) != 0 && gameMode != 2 &&  !busy && gameMode != 5) {
        	// The gradient clip (x 49..101) is narrower than the text clip that follows (x
        	// 45..114).
        	g.setClip(49, 13, 53, 6);
        	fillGradient(0, 0, 208, 20, barColors[levelTable[levelIndex][4]][0], barColors[levelTable[levelIndex][4]][1], g);
        	g.setClip(45, 13, 70, 6);
            drawCash();
        }
        //显示时间
        if((flags & 0x08) != 0 && (gameMode== 9||gameMode==3)) {
        	g.setClip(138, 0, 68, 19);
        	fillGradient(0, 0, 208, 20, barColors[levelTable[levelIndex][4]][0], barColors[levelTable[levelIndex][4]][1], g);
            sprites[3].setFrame(levelTable[levelIndex][4]);
            sprites[66].drawSprite(2, 208, 0, 0);
            sprites[3].drawText(timeStr, 178, 5, 17);
        }
        g.setClip(0, 0, 208, 204);
        // Modes 5, 0, 3, 1 and 8 show the coin counter and best height; mode 2 shows best level;
        // other modes show neither.
        if (gameMode == 5 || gameMode == 0||gameMode == 3||gameMode==1||gameMode==8) {
            if ((flags & 0x100) != 0) {
		    	fillGradient(0, 0, 208, 20, barColors[levelTable[levelIndex][4]][0], barColors[levelTable[levelIndex][4]][1], g);
		        sprites[2].drawText(coins + " : " + frameCounter2, 104, 13, Graphics.VCENTER|Graphics.HCENTER);
			}
            if ((flags & 0x40) != 0) {
		    	g.setClip(138, 0, 68, 19);
		    	fillGradient(0, 0, 208, 20, barColors[levelTable[levelIndex][4]][0], barColors[levelTable[levelIndex][4]][1], g);
                try{
                    // The label is loaded as resource 99 and decoded as UTF-8; if that fails, only
                    // the label is skipped and the number is still drawn.
                    sprites[2].drawText(new String(loadResource(99), "UTF-8"), 178, 1, 17);
                } catch(Exception ex) {}
                sprites[3].drawText(bestHeight+"", 178, 5, 17);
			}
        } else if (gameMode == 2) {
            if ((flags & 0x80) != 0) {
            	g.setClip(138, 0, 68, 19);
            	fillGradient(0, 0, 208, 20, barColors[levelTable[levelIndex][4]][0], barColors[levelTable[levelIndex][4]][1], g);
                try{
                    sprites[2].drawText(new String(loadResource(625), "UTF-8"), 178, 1, 17);
                } catch(Exception ex) {}
                sprites[3].drawText(bestLevel+"", 178, 5, 17);
			}
        }
        // The bottom bar is drawn only on screen state 14.
        if(screenState == 14) {
            drawBottomBar(g, autoSaveTimer, bannerId);
        }
	}

    /**
     * Turns milliseconds into h:mm:ss with no leading zero: 3725000 ms gives 3725 s, then hr 1,
     * min 2, sec 5, which gives "1:02:05". When the whole-second count changes, it stores it in
     * hudX and sets flag 0x8.
     */
    private static String formatTime(long l, boolean isOl) {
        int totalSec = (int) l/1000;
        if(totalSec != hudX) {
            hudX = totalSec;
            flags |= 0x8;
        }
        int hr = totalSec / 3600;
        int min = (totalSec - (hr * 3600)) / 60;
        int sec = totalSec%60;
        // Each field keeps only two digits, so 100 hours or more wraps.
        int hr2 = hr/10%10;
        int hr1 = hr%10;
        int min2 = min/10%10;
        int min1 = min%10;
        int sec2 = sec/10%10;
        int sec1 = sec%10;
        // Under one minute with isOl set, 7 s gives "0:07"; with isOl clear it falls through to
        // "7:..."-style minute output, giving "0:07" too since min1 is 0.
        if(min2 + min1 == 0 && hr2 + hr1 == 0 && isOl)
            return "0:"+sec2+""+sec1;
        // Under an hour, 125000 ms gives "2:05", and the hour field is left off.
        if(hr2 + hr1 == 0) {
            if(min2 == 0)
                return ""+min1+":"+sec2+""+sec1;
            else return ""+min2+""+min1+":"+sec2+""+sec1;
        }
        if(hr2 == 0)
            return ""+hr1+":"+min2+""+min1+":"+sec2+""+sec1;
        else return ""+hr2+""+hr1+":"+min2+""+min1+":"+sec2+""+sec1;
	}

    private static String formatScore(long k)
    {
        return formatScoreAbbrev(k, true);
    }

    private static String formatScoreAbbrev(long l, boolean isK)
    {
        return formatNumber(l, isK, 0);
    }

    /**
     * Puts the separator (resource 347) between groups of three digits and, when isK is set, drops
     * whole groups for a K/M/B/T suffix. For example 12345678 has 8 digits, so iK=1; reversed it
     * is "87654321", which becomes "54321" after the cut; one separator is inserted; the result is
     * "12" + separator + "345K". Zero or negative input returns "0".
     */
    private static String formatNumber(long l, boolean isK, int offset) {
        if(l > 0) {
            StringBuffer b1 = new StringBuffer((l<0?-l:l)+"");
            // This is the number of separators: 6 digits give 2-1 = 1, and 7 digits give 2.
            int cur = ((b1.length() / 3) - ((b1.length()%3==0)?1:0));
            int iK = 0;
            if(isK) {
                if(b1.length() > 16+offset) { iK = 4; }
                else if(b1.length() > 13+offset) { iK = 3; }
                else if(b1.length() > 10+offset) { iK = 2; }
                else if(b1.length() > 7+offset) { iK = 1; }
            }
            b1 = b1.reverse();
            StringBuffer b2 = b1.delete(0, 3*iK);
            cur = cur - iK;
            for(int i=0;i<cur;i++) {
                try{
                    // Positions 3, 7, 11… step by four, which fits only a one-character separator.
                    b2.insert(i+i*3+3, new String(loadResource(347), "UTF-8"));
                } catch(Exception ex) {}
            }
            b2 = b2.reverse();
            if(iK == 2) b2 = b2.append("M");
            else if(iK == 1) b2 = b2.append("K");
            else if(iK == 3) b2 = b2.append("B");
            else if(iK == 4) b2 = b2.append("T");
            return b2.toString();
        } else {
            return "0";
        }
    }

    private static void drawAmmo()
    {
        sprites[66].drawSprite(1, -1, 1, 0);
        sprites[3].drawText(""+ammo2,21,5,Graphics.TOP|Graphics.HCENTER);
    }

    private static void drawCash()
    {
        sprites[2].setFrame(levelTable[levelIndex][3]);
        sprites[2].drawText("" + formatScore(cash),49,16,Graphics.VCENTER|Graphics.LEFT);
    }

    /**
     * cash is capped at 9999999999999 and boostLevel at 30, while achievementTimes[14] adds up the
     * full uncapped amount; flag 0x4 makes the cash area repaint.
     */
    public static void addMoney(long l)
    {
        cash += l;
        boostLevel += 10;
        if(boostLevel > 30) boostLevel = 30;
        if(cash > 9999999999999L) cash = 9999999999999L;
        achievementTimes[14] += l;
        pendingAction |= 0x7;
        flags |= 0x4;
    }

    /**
     * The amount is taken from cash, extraB and comboCount together, and each is held at zero or
     * above.
     */
    private static void deductMoney(long l)
    {
        cash -= l;
        extraB -= l;
        comboCount -= l;
        if(cash < 0L) cash = 0L;
        if(extraB < 0) extraB = 0;
        if(comboCount < 0) comboCount = 0;
    }

    /**
     * Returns a scroll value based on baseScroll and usually clamped to hudY. Modes other than 9,
     * 10 and 7 use the time bonus plus pendingOffset. Those three modes either blend toward hudY
     * over cooldown or, when busy, use a fixed 1920.
     */
    public static int computeScrollOffset()
    {
        int scrollY;
        scrollY = baseScroll;
        // time bonus: grows from 0 to 768 over the first three minutes
        int k = (int)((180000L - timeLimit)*768L/180000);
        // As a number, timeLimit 90000 gives 90000*768/180000 = 384.
        if(k < 0) k = 0;
        if(k > 768) k = 768;
        scrollY += k;
        if(gameMode != 9&&gameMode != 10&&gameMode!=7)
        {
            if(pendingOffset != 0)
            {
                // Each unit of pendingOffset is worth 256 and moves one step toward zero per call,
                // so 2 adds 512 now and leaves 1.
                scrollY += pendingOffset*256;
                if(scrollY < scrollY);
                if(scrollY > hudY) scrollY = hudY;
                if(pendingOffset > 0) pendingOffset--;
                else pendingOffset++;
            }
            return scrollY;
        }
        if(cooldown == 0 && !busy) return scrollY;
        if(!busy)
        {
            // cooldown is nonzero in this branch, because the return above covers zero when not
            // busy.
            int m = extraLives - (cooldown - extraLives)*4/5;
            int target = hudY - (hudY - scrollY + k)*m/cooldown;
            if(target > hudY) target = hudY;
            if(running)
            {
                // While running, the target can rise by at most one step of (hudY - scrollY +
                // k)/cooldown above the last returned value.
                if(target - lastTargetY > (hudY - scrollY + k)/cooldown) target = lastTargetY + (hudY - scrollY + k)/cooldown;
                // pendingOffset is used at most once per 500 ms of clock, and only then is
                // lastTargetY moved forward.
                if(clock - frameTime > 500L)
                {
                    frameTime = clock;
                    if(pendingOffset != 0)
                    {
                        target += pendingOffset*256;
                        if(target < scrollY) target = scrollY;
                        if(target > hudY) target = hudY;
                        if(pendingOffset > 0) pendingOffset--;
                        else pendingOffset++;
                    }
                    lastTargetY = target;
                    return target;
                }
                if(lastTargetY < scrollY) lastTargetY = scrollY;
                return lastTargetY;
            } else
            if(frameTime == 0L) return scrollY;
            int m1 = (int)((clock - frameTime)/1000L);
            if(m1 <= 25)
            {
                // When not running, the value climbs in a line from baseScroll for 25 s. With a
                // target of 1920 and a base of 1408 the step is 20 per second, so after 10 s it is
                // 1608; after 25 s running is set again.
                int m2 = (target - baseScroll)/25;
                currentY = m2*m1 + baseScroll;
                lastTargetY = currentY;
            } else
            {
                running = true;
                frameTime = clock;
            }
            return currentY;
        }
        int fixedY = 1920;
        if(pendingOffset != 0)
        {
            fixedY = 1920 + pendingOffset*256;
                if(fixedY < scrollY) fixedY = scrollY;
                if(fixedY > hudY) fixedY = hudY;
                if(pendingOffset > 0) pendingOffset--;
                else pendingOffset++;
        }
        return fixedY;
    }

    /**
     * Scales a per-frame amount by the elapsed frameDelta against 66 ms, so 10 at 132 ms gives 20;
     * the long cast keeps the product from overflowing int.
     */
    public static int scaleToPixels(int i)
    {
        return (int)((long)i*frameDelta/66L);
    }

    /**
     * Sets the scroll range: timed modes add 8 per level2 step (256/32), so level2 40 gives 2368
     * and 1728. Mode 6 keeps 2048 and 1408, and both values are capped at 2560.
     */
    private static void updateViewport()
    {
        hudY = 2048;
        baseScroll = 1408;
        if(gameMode == 9||gameMode == 10||gameMode==7) {
            hudY = 2048+(((256*level2)/32));
            baseScroll = 1408+(((256*level2)/32));
        }
        else if((gameMode == 5)) {
            hudY = 2560;
            baseScroll = 1920;
        }
        else if((gameMode == 6)) {
        } else {
            hudY = 2048+(((256*bestHeight)/32));
            baseScroll = 1408+(((256*bestHeight)/32));
        }
        if(baseScroll > 2560) baseScroll = 2560;
        if(hudY > 2560) hudY = 2560;
    }

    /**
     * Reads record 1 into saveBuffer field by field, in the order saveGame writes. A version other
     * than 7 resets through resetGame2 and returns before skills are applied. On any exception the
     * fields not yet read keep their current values, and applySkillLevel still runs for every
     * inventory slot.
     */
    private static void loadGame()
    {
        if(saveBuffer == null) saveBuffer = new byte[900];
        byte abyte0[] = saveBuffer;
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("BBD2", true);
            if(recordstore.getNumRecords() > 0)
            {
                recordstore.getRecord(1, abyte0, 0);
                int i = 0;

                // first byte is the save format version
                if(abyte0[i++] != 7)
                {
                    recordstore.closeRecordStore();
                    resetGame2();
                    return;
                }
                selected = abyte0[i++];
                // Each animFrames entry is stored as one signed byte, so only values in -128..127
                // come back unchanged.
                for(int j = 0; j < animFrames.length; j++) animFrames[j] = abyte0[i++];
                for(int j = 0; j < inventory.length; j++) inventory[j] = abyte0[i++];
                // Marks that a stored record was actually read.
                saveState = 1;
                bestDistance = readLong(abyte0, i);
                i += 8;
                for(int k = 0; k < unlocked.length; k++) unlocked[k] = abyte0[i++] != 0;
                for(int l = 0; l < clearedFlags.length; l++) clearedFlags[l] = abyte0[i++] != 0;
                bgColorIndex = abyte0[i++];
                for(int i1 = 0; i1 < 57; i1++)
                {
                    achievementTimes[i1] = readLong(abyte0, i);
                    i += 8;
                }
                difficulty = abyte0[i++];
                autoSave = abyte0[i++] != 0;
                for(int j1 = 0; j1 < 59; j1++) achievements[j1] = abyte0[i++] != 0;
                cancelled = abyte0[i++] != 0;
                hasSavedScore = abyte0[i++] != 0;
                dialogSpeed = readInt(abyte0, i);
                i += 4;
                dialogLines = readInt(abyte0, i);
                i += 4;
                bestTime = readLong(abyte0, i);
                i += 8;
                deathTime = readLong(abyte0, i);
                i += 8;
                int survival = readInt(abyte0, i);
                // Any value other than 1 leaves finished as it was, not false.
                if(survival==1){
              	  finished = true;
                }
                System.out.println(" unlockSurvial ======" + survival);
            }
            recordstore.closeRecordStore();
        }
        catch(Exception ex) { }
        for (int a = 0 ; a < inventory.length; a++) {
        	applySkillLevel(a);
		}
    }

    /**
     * Writes the version byte 7 first, then each field in the order loadGame reads; writeInt and
     * writeLong return the next free index, so i ends as the record length. If any exception
     * occurs, nothing is stored.
     */
    private static void saveGame()
    {
        if(saveBuffer == null) saveBuffer = new byte[900];
        byte abyte0[] = saveBuffer;
        int i = 0;
        abyte0[i++] = 7;
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("BBD2", true);
            abyte0[i++] = (byte) selected;
            for(int j = 0; j < animFrames.length; j++) abyte0[i++] = (byte) animFrames[j];
            for(int k = 0; k < inventory.length; k++) abyte0[i++] = inventory[k];
            i = writeLong(abyte0, i, bestDistance);
            for(int l = 0; l < unlocked.length; l++) abyte0[i++] = (byte) (unlocked[l] ? 1 : 0);
            for(int i1 = 0; i1 < clearedFlags.length; i1++) abyte0[i++] = (byte) (clearedFlags[i1] ? 1 : 0);
            abyte0[i++] = bgColorIndex;
            for(int j1 = 0; j1 < 57; j1++) i = writeLong(abyte0, i, achievementTimes[j1]);
            abyte0[i++] = difficulty;
            abyte0[i++] = (byte) (autoSave ? 1 : 0);
            for(int k1 = 0; k1 < 59; k1++) abyte0[i++] = (byte) (achievements[k1] ? 1 : 0);
            abyte0[i++] = (byte) (cancelled ? 1 : 0);
            abyte0[i++] = (byte) (hasSavedScore ? 1 : 0);
            i = writeInt(abyte0, i, dialogSpeed);
            i = writeInt(abyte0, i, dialogLines);
            i = writeLong(abyte0, i, bestTime);
            i = writeLong(abyte0, i, deathTime);
            System.out.println("isPaintUnlockSurVival==========" + finished);
            if(!finished){
            	i = writeInt(abyte0, i, 0);
            }else{
            	i = writeInt(abyte0, i, 1);
            }
            // The first save adds the record, which gets id 1 in a new store; later saves
            // overwrite record 1 with exactly i bytes.
            if(recordstore.getNumRecords() == 0) recordstore.addRecord(abyte0, 0, i);
            else recordstore.setRecord(1, abyte0, 0, i);
            recordstore.closeRecordStore();
        }
        catch(Exception ex) { }
    }

}
