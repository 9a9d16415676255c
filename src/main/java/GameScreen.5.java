import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends FullCanvas implements Runnable
{
    /**
     * Resolves one movement step of the sprite against tiles, nearby objects and the move mask.
     * Returns the newly hit actor index, or -1. Int slots [13],[14] hold the last accepted
     * position, and [10] holds the last hit target.
     */
    private static int findMatch(Object[] sprite)
    {
        int hasBlockingHit = 0;
        changeFlags = 0;
        // With the constants folded, the probe point is the position minus [5] minus 1792 on x and
        // minus 3840 on y. For example, x=5000 and [5]=200 gives dx=3008.
        int dx = ((int[])sprite[0])[0] - ((int[])sprite[0])[5] - 28672 / 16;
        int dy = ((int[])sprite[0])[1] - ((int[])sprite[0])[5] - 61440 / 16;
        // This is the movement since the last accepted position, and the bisection below halves
        // it.
        int stepX = ((int[])sprite[0])[0] - ((int[])sprite[0])[13];
        int stepY = ((int[])sprite[0])[1] - ((int[])sprite[0])[14];
        ((int[])sprite[0])[13] = ((int[])sprite[0])[0];
        ((int[])sprite[0])[14] = ((int[])sprite[0])[1];
        updateGemState(sprite, dx, dy);
        if (changeFlags == 0)
        {
            ((int[])sprite[0])[10] = -1;
            return -1;
        }
        if (((int[])sprite[0])[4] != 2817 && (((int[])sprite[0])[16] & (8 | 1)) == 0)
        {
            // Halve the last move until the free/blocked boundary is found
            while (stepX != 0 || stepY != 0)
            {
                // Integer division truncates toward zero, so each step shrinks until it reaches 0
                // and the loop ends. For example, 10 goes to 5, 2, 1, 0, which is four probes.
                stepX /= 2;
                stepY /= 2;
                // changeFlags still holds the result of the previous probe. A free probe moves the
                // sprite forward by the halved step, and a blocked probe moves it back.
                if (changeFlags == 0)
                {
                    ((int[])sprite[0])[0] += stepX;
                    ((int[])sprite[0])[1] += stepY;
                    dx += stepX;
                    dy += stepY;
                }
                else
                {
                    ((int[])sprite[0])[0] -= stepX;
                    ((int[])sprite[0])[1] -= stepY;
                    dx -= stepX;
                    dy -= stepY;
                }
                updateGemState(sprite, dx, dy);
            }
        }
        if ((((int[])sprite[0])[16] & 8) != 0)
        {
            ((int[])sprite[0])[18]--;
        }
        // The last bisection probe may have come out free. applyPendingSwap restores the last
        // non-empty result, so minY and [15] still describe the contact.
        applyPendingSwap(sprite);
        if (fallCount > 0)
        {
            int allClear = 1;
            for (int i = 0; i < 4; i++)
            {
                if (minY[i] >= 0)
                {
                    allClear = 0;
                }
            }
            if (bonusCount > 0)
            {
                allClear = 0;
            }
            if (allClear != 0)
            {
                // Nothing was hit except through moveMask. The saved position [13],[14] is
                // committed if reverseDirection succeeds, and restored if it fails.
                if (reverseDirection(sprite, fallCount))
                {
                    ((int[])sprite[0])[13] = ((int[])sprite[0])[0];
                    ((int[])sprite[0])[14] = ((int[])sprite[0])[1];
                }
                else
                {
                    ((int[])sprite[0])[0] = ((int[])sprite[0])[13];
                    ((int[])sprite[0])[1] = ((int[])sprite[0])[14];
                }
                ((int[])sprite[0])[10] = -1;
                return ((int[])sprite[0])[10];
            }
        }
        if (bonusCount > 0)
        {
            // A nearby object with no tile contact reflects with no target (-1). 4096/4 is 1024 on
            // both axes.
            reflectSprite(sprite, ((int[])sprite[0])[15], 4096 / 4, 4096 / 4, false, -1);
            ((int[])sprite[0])[10] = -1;
            return ((int[])sprite[0])[10];
        }
        if ((((int[])sprite[0])[16] & (64 | 8 | 1)) != 0)
        {
            for (int i = 0; i < 4; i++)
            {
                // minY holds -1 for an empty slot, so the check must come before the index into
                // actors.
                if (minY[i] >= 0 && isBlocking(actors[minY[i]]))
                {
                    hasBlockingHit = 1;
                    if ((((int[])sprite[0])[16] & 8) != 0)
                    {
                        ((int[])sprite[0])[18] = 0;
                    }
                }
            }
        }
        int result = ((int[])sprite[0])[10];
        int edges = getEdgeMask(sprite);
        // Each case swaps the four corner slots in pairs, so that later slot tests (1 and 2
        // together, 0 against 1 and 2) see the same layout whatever the edge mask. Other masks
        // leave the order unchanged.
        switch (edges)
        {
            case 2:
            {
                int tmp = minY[0];
                minY[0] = minY[2];
                minY[2] = tmp;
                tmp = minY[1];
                minY[1] = minY[3];
                minY[3] = tmp;
                break;
            }
            case 4:
            {
                int tmp = minY[0];
                minY[0] = minY[1];
                minY[1] = tmp;
                tmp = minY[3];
                minY[3] = minY[2];
                minY[2] = tmp;
                break;
            }
            case 1:
            {
                int tmp = minY[0];
                minY[0] = minY[3];
                minY[3] = tmp;
                tmp = minY[1];
                minY[1] = minY[2];
                minY[2] = tmp;
                break;
            }
        }
        // When slots 1 and 2 both hold actors, slot 0 is dropped and takes no part in the rest.
        if (minY[1] >= 0 && minY[2] >= 0)
        {
            minY[0] = -1;
        }
        // Later copies of an actor index are set to -1, so each actor is damaged at most once per
        // call.
        for (int i = 0; i < 3; i++)
        {
            if (minY[i] == -1)
            {
                continue;
            }
            for (int j = i + 1; j < 4; j++)
            {
                if (minY[i] == minY[j])
                {
                    minY[j] = -1;
                }
            }
        }
        if (minY[0] >= 0)
        {
            // When slot 0 and slot 2 hold actors whose type word [4][0] differs, flag 4 of the
            // slot 2 actor is cleared. The same check follows for slot 1.
            if (minY[2] >= 0 && ((int[])actors[minY[0]][4])[0] != ((int[])actors[minY[2]][4])[0])
            {
                ((boolean[])actors[minY[2]][1])[4] = false;
            }
            if (minY[1] >= 0 && ((int[])actors[minY[0]][4])[0] != ((int[])actors[minY[1]][4])[0])
            {
                ((boolean[])actors[minY[1]][1])[4] = false;
            }
        }
        if (((byte[])sprite[3])[0] != 1)
        {
            for (int i = 0; i < 4; ++i)
            {
                int cand = minY[i];
                // result ends as the last candidate damaged, and the hits add up in [11].
                if (cand >= 0 && cand != result)
                {
                    ((int[])sprite[0])[11] += damageSprite(cand, false, sprite, -1, 0);
                    result = cand;
                }
            }
        }
        // && binds tighter than ||. The call gives -1 either when flag 8 or 1 is set with no
        // blocking hit, or when [11] is below 4.
        if ((((int[])sprite[0])[16] & (8 | 1)) != 0 && hasBlockingHit == 0 || ((int[])sprite[0])[11] < 4)
        {
            return -1;
        }
        // If this is the same target as the last accepted hit, the sprite goes back to its saved
        // position and no second reflection happens.
        if (result == ((int[])sprite[0])[10])
        {
            ((int[])sprite[0])[0] = ((int[])sprite[0])[13];
            ((int[])sprite[0])[1] = ((int[])sprite[0])[14];
            return -1;
        }
        ((int[])sprite[0])[13] = ((int[])sprite[0])[0];
        ((int[])sprite[0])[14] = ((int[])sprite[0])[1];
        ((int[])sprite[0])[10] = result;
        reflectSprite(sprite, ((int[])sprite[0])[15], 4096 / 4, 4096 / 4, false, result);
        return result;
    }

    private static void updateGemState(Object[] sprite, int dx, int dy)
    {
        // All three masks are reset first, because changeFlags is built by OR-ing them and must
        // not carry bits from an earlier probe.
        changeFlags = 0;
        tileHitMask = 0;
        moveMask = 0;
        tileHitMask = sampleCollision(sprite, dx, dy, tileGrid);
        if (tileHitMask > 0)
        {
            for (int i = 0; i < 4; i++)
            {
                currentGems[i] = cornerHits[i];
                if (cornerHits[i] >= 0)
                {
                    ((boolean[])actors[cornerHits[i]][1])[4] = ((boolean[])actors[cornerHits[i]][1])[5];
                }
            }
        }
        else
        {
            for (int i = 0; i < 4; i++)
            {
                currentGems[i] = -1;
            }
        }
        changeFlags |= tileHitMask;
        cascadeCount = findNearbyObjects(sprite);
        changeFlags |= cascadeCount;
        moveMask = computeMoveMask(sprite);
        changeFlags |= moveMask;
        // Keep the last non-empty collision result for applyPendingSwap
        if (changeFlags != 0)
        {
            columnCount = changeFlags;
            for (int i = 0; i < 4; i++)
            {
                pendingGems[i] = currentGems[i];
            }
            fallCount = moveMask;
            bonusCount = cascadeCount;
            if (activeFlags != null)
            {
                // Copies exactly 8 entries, so activeFlags and buttonPressed need at least 8.
                for (int i = 0; i < 8; i++)
                {
                    buttonPressed[i] = activeFlags[i];
                }
            }
        }
    }

    private static void applyPendingSwap(Object[] sprite)
    {
        ((int[])sprite[0])[15] = columnCount;
        for (int i = 0; i < 4; i++)
        {
            minY[i] = pendingGems[i];
        }
    }

    private static short tileAt(int x, int y, short[][] grid)
    {
        // Anything outside the map reads as -1, so callers can probe past the edges. The grid is
        // indexed [x][y].
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight)
        {
            return -1;
        }
        return grid[x][y];
    }

    private synchronized void renderFrame(Graphics g)
    {
        // lives is a byte and is saved as one byte, so it is capped at 99.
        if (lives > 99)
        {
            lives = 99;
        }
        if (animTick == 0)
        {
            elapsedTime2 = 0L;
        }
        elapsedTime2 += deltaTime;
        animTick++;
        switch (currentScreen)
        {
            case 0:
                // Startup runs one step per frame, so the splash is shown while resources and
                // sounds load.
                if (animTick == 1)
                {
                    redrawFlags = 1024;
                    version = ((MIDlet) GloftBBD2.instance).getAppProperty("MIDlet-Version");
                }
                else if (animTick == 2)
                {
                }
                else if (animTick == 3)
                {
                    resources = new Object[120][];
                    loadResources("/d1", true);
                }
                else if (animTick == 4)
                {
                    loadResource(1, 1);
                }
                else if (animTick == 5)
                {
                    charIndex = readResource(12);
                    clearResources();
                }
                else if (animTick == 6)
                {
                    loadSounds();
                }
                else
                {
                    if (animTick == 7)
                    {
                        lives = 10;
                        byteBuffer = new byte[3];
                        byte[] tmp = new byte[600];
                        try
                        {
                            RecordStore rs;
                            if ((rs = RecordStore.openRecordStore("BBD2", true)).getNumRecords() > 0)
                            {
                                rs.getRecord(1, tmp, 0);
                                int pos = 0;
                                // The first byte must be 15. Any other value makes the record
                                // unusable, and the game is reset.
                                if (tmp[pos++] != 15)
                                {
                                    rs.closeRecordStore();
                                    resetGame();
                                }
                                else
                                {
                                    stage = tmp[pos++];
                                    highScore = tmp[pos++];
                                    // Each cellFlags entry is stored as one byte, so only values
                                    // that fit a signed byte survive a save.
                                    for (int k = 0; k < cellFlags.length; ++k)
                                    {
                                        cellFlags[k] = (short) tmp[pos++];
                                    }
                                    baseGear = 1;
                                    // The 8-byte long comes after the flags, followed by one byte
                                    // of lives.
                                    lastUpdate = readLong(tmp, pos);
                                    pos += 8;
                                    lives = tmp[pos];
                                    rs.closeRecordStore();
                                }
                            }
                            else
                            {
                                rs.closeRecordStore();
                            }
                        }
                        catch (Exception ignored)
                        {
                        }
                        // Runs on every path, including after a failed read, so a valid record
                        // always exists after startup.
                        saveGame();
                        loadResources("/s", true);
                        setSoundLevels(0, readResource(0), readResource(1));
                        clearResources();
                        lastSplashTime = System.currentTimeMillis();
                    }
                    else
                    {
                        long time;
                        // The splash stays up for at least 3000 ms after loading ends.
                        if ((time = System.currentTimeMillis()) - lastSplashTime > 3000L)
                        {
                            setMenu(keyCodesA);
                            setScreen(30);
                            drawEnabled = false;
                        }
                    }
                }
                if ((redrawFlags & 1024) != 0)
                {
                    Image img = null;
                    try
                    {
                        img = Image.createImage("/g");
                    }
                    catch (Exception ignored)
                    {
                    }
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 128);
                    // Anchor 3 is HCENTER|VCENTER, which centres the image on the 128x128 screen.
                    g.drawImage(img, 64, 64, 3);
                    // Resetting to 1 drops bit 1024, so the splash is drawn only once.
                    redrawFlags = 1;
                }
                break;
            case 1:
                loadStage();
                // A negative nextAction skips drawing for this frame.
                if (nextAction < 0)
                {
                    return;
                }
                g.setColor(0);
                g.setClip(0, 0, 128, 128);
                g.fillRect(0, 0, 128, 128);
                drawProgressBar(g, 64, nextAction, 11);
                break;
            case 6:
                handleKeys();
                drawIntro(g);
                break;
            case 13:
                // Level loading is spread over frames by nextAction, which goes up by one each
                // frame.
                if (nextAction == 0)
                {
                    flagged = false;
                    resources[39] = null;
                    resources[38] = null;
                }
                else if (nextAction == 2)
                {
                    loadResources("/si", true);
                    loadResource(52, 0);
                    loadResource(31, 20);
                    loadResource(60, 8);
                }
                else if (nextAction == 3)
                {
                    loadResource(79, 27);
                    loadResource(84, 32);
                    loadResource(88, 36);
                }
                else if (nextAction == 4)
                {
                    loadResource(69, 17);
                    loadResource(107, 55);
                    clearResources();
                }
                else if (nextAction == 11)
                {
                    loadLevel(stage);
                    lives = lives <= 0 ? 10 : lives;
                }
                else if (nextAction == 15)
                {
                    flagged = true;
                    // stage/7 selects the band. Each band has 7 stages.
                    loadBackgroundImage(stage / 7);
                }
                else if (nextAction == 17)
                {
                    int rem;
                    if ((rem = stage % 7) == 0)
                    {
                        if (resources[110] == null)
                        {
                            loadResources("/bg", true);
                            loadResource(110, 1);
                            clearResources();
                        }
                        bossLevel = rem / 3;
                        flagged = false;
                        statusText2 = new String(readString(89 + highScore));
                    }
                    redrawFlags = 1;
                    if (!flagged)
                    {
                        cellSize2 = 16;
                        redrawFlags |= 0x20 | 0x80 | 0x1000;
                        setScreen(15);
                    }
                    else
                    {
                        redrawFlags |= 0x4 | 0x8 | 0x20 | 0x200 | 0x1000;
                        setScreen(16);
                    }
                    hasPanel = true;
                    System.gc();
                }
                nextAction++;
                // The progress bar is drawn only for the first stage of a band (stage%7==0).
                if (nextAction < 0 || stage % 7 != 0)
                {
                    break;
                }
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                drawProgressBar(g, 64, nextAction, 11);
                break;
            case 14:
                update();
                render(g);
                break;
            case 15:
                // Any of the confirm key bits moves on to the screen stored in cellSize2.
                if ((keyState & (0x80000 | 0x800 | 0x10)) != 0)
                {
                    setScreen(cellSize2);
                    redrawFlags |= 0x4 | 0x8 | 0x10 | 0x20 | 0x200 | 0x1000;
                }
                if ((redrawFlags & 0x80) != 0)
                {
                    drawHud(g);
                    directGraphics = DirectUtils.getDirectGraphics(g);
                    // Draws the 106x103 play area at (0,12) from frameBuffer with stride 106, in
                    // 4444 ARGB format.
                    directGraphics.drawPixels(frameBuffer, false, 0, 106, 0, 12, 106, 103, 0, 4444);
                    drawPanel(g, 0, 60);
                    drawGlyphs(resources[110], g, 0, 128 - getFrameWidth(resources[110], 0), 128 - getFrameHeight(resources[110], 0) - 13, 0);
                    byte[] text = statusText2.getBytes();
                    setFlags(resources[1], 1);
                    lineBreaks = wrapText(resources[1], text, -14 + 128, 128);
                    short txtOffset = 0;
                    if (loadingStep != 0)
                    {
                        // When paging, the text offset is the line break at the end of the
                        // previous page.
                        txtOffset = lineBreaks[loadingStep * 5 * 4 - 1];
                    }
                    sceneMode = statusText2.length() << 8;
                    drawTextLines(resources[1], text, lineBreaks, 10 * 1 + 2, (sceneOrder >> 8) + 6 - 2, loadingStep * 10, 10, 10 * 2 + 0, txtOffset + (sceneMode >> 8));
                    // The image is released after one draw. Case 17 and case 29 reload it when it
                    // is null.
                    resources[110] = null;
                    redrawFlags = 1;
                }
                break;
            case 16:
                if ((keyState & (0x80000 | 0x800 | 0x10)) != 0)
                {
                    setScreen(14);
                    playSound(2, 10);
                }
                setGraphics(g);
                directGraphics = DirectUtils.getDirectGraphics(g);
                directGraphics.drawPixels(frameBuffer, false, 0, 106, 0, 12, 106, 103, 0, 4444);
                drawHud(g);
                drawPanel(g, 44, 44);
                String text = new String(readString(76 + highScore));
                drawTextString(resources[1], text, 64, 55, 3);
                bossAlive = stage >= 35;

                // From stage 35 on the label shows 8. Before that it shows the stage within the
                // band, 1 to 7.
                drawTextString(resources[1], (new StringBuffer()).append(new String(readString(82))).append(" ").append(bossAlive ? 8 : stage % 7 + 1).toString(), 64, 73, 3);
                break;
            case 18:
                setGraphics(g);
                directGraphics = DirectUtils.getDirectGraphics(g);
                directGraphics.drawPixels(frameBuffer, false, 0, 106, 0, 12, 106, 103, 0, 4444);
                drawHud(g);
                drawPanel(g, 44, 44);
                drawTextString(resources[1], new String(readString(46)), 64, 55, 3);
                drawTextString(resources[1], new String(readString(38)), 64, 73, 3);


                if ((keyState & (0x80000 | 0x800 | 0x10)) != 0)
                {
                    // Between 1 s and 21 s after elapsedMs, each confirm turns 1000 ms of timeLeft
                    // into 10. A remainder below 1000 pays 10 per 100 ms; for example 650 ms pays
                    // 60.
                    if (System.currentTimeMillis() - elapsedMs > 1000L &&
                            System.currentTimeMillis() - elapsedMs <= 5 * 4 * 1000 + 1000L)
                    {
                        int diff;
                        if ((diff = (int)(System.currentTimeMillis() - elapsedMs)) > 0)
                        {
                            if (timeLeft - 1000 >= 0L)
                            {
                                timeLeft -= 1000L;
                                addMoney(10L);
                            }
                            else
                            {
                                int tenthSeconds = (int)(timeLeft / 100L);
                                addMoney(10 * tenthSeconds);
                                timeLeft = 0L;
                            }
                        }
                        else
                        {
                            timeLeft = 0L;
                        }
                    }
                    else if (System.currentTimeMillis() - elapsedMs > 5 * 4 * 1000 + 1000L)
                    {
                        // After 21 s the rest is paid in whole 10-second units at 100 each; for
                        // example 25000 ms pays 200.
                        addMoney(timeLeft / 10000L * 100L);
                        timeLeft = 0L;
                    }
                    if (particleCount2 != 0)
                    {
                        addMoney(particleCount2 * 1000);
                    }
                    for (int i = 0; i < balloonCount; ++i)
                    {
                        addMoney(300L);
                    }
                    advanceDay();
                    saveGame();
                }
                for (int i = particleCount2 - 1; i >= 0; i--)
                {
                    // Outside the confirm path, one particle is paid every third tick, and only
                    // after the first tick.
                    if (particles[i] != null && animTick % 3 == 0 && animTick > 1)
                    {
                        particles[i] = null;
                        particleCount2--;
                        addMoney(1000L);
                        break;
                    }
                }
                for (int i = balloonCount - 1; i >= 0; i--)
                {
                    if (balloons[i] != null && ((int[])balloons[0][4])[6] == 0 && animTick % 3 == 2)
                    {
                        addMoney(300L);
                        balloonCount--;
                        balloons[i] = null;
                        break;
                    }
                }
                break;
            case 24:
                int rows;
                int cols;
                if (collisionMap == null)
                {
                    try
                    {
                        // The snapshot is 4*mapWidth wide and 4*mapHeight tall, taken at offset
                        // (7,3) in the 106-wide frame buffer. For example, mapWidth 20 reads
                        // columns 7 to 86.
                        rows = 4 * mapWidth;
                        cols = 4 * mapHeight;
                        collisionMap = new short[rows * cols];
                        for (int y = 0; y < cols; ++y)
                        {
                            for (int x = 0; x < rows; x++)
                            {
                                collisionMap[y * rows + x] = frameBuffer[(y + 3) * 106 + (x + 7)];
                            }
                        }
                    }
                    catch (Exception ignored)
                    {
                    }
                    cursorX2 = -1;
                    currentM = -1;
                    activeCount = 0;
                    countActive(true);
                    mapDirty = false;
                }
                else if (mapDirty)
                {
                    countActive(false);
                    mapDirty = false;
                }
                directGraphics = DirectUtils.getDirectGraphics(g);
                directGraphics.drawPixels(frameBuffer, false, 0, 106, 0, 12, 106, 103, 0, 4444);
                drawHud(g);
                drawScreen(g);
                handleInput();
                break;
            case 26:
                if ((keyState & (0x400 | 0x4)) != 0)
                {
                    redrawFlags |= 0x4000 | 0x8000;
                    // Moving left from band 0 wraps to the last band only if that band is
                    // unlocked, and otherwise stays at 0. Locked bands are never selected.
                    if (highScore - 1 < 0)
                    {
                        highScore = cellFlags[stageBand.length - 1] > 0 ? stageBand.length - 1 : 0;
                    }
                    else if (cellFlags[highScore - 1] > 0)
                    {
                        highScore--;
                    }
                }
                if ((keyState & (0x1000 | 0x8)) != 0)
                {
                    redrawFlags |= 0x4000 | 0x8000;
                    // Moving right from the last band always wraps to 0.
                    if (highScore >= stageBand.length - 1)
                    {
                        highScore = 0;
                    }
                    else if (cellFlags[highScore + 1] > 0)
                    {
                        highScore++;
                    }
                }
                if (((keyState & (0x800 | 0x10)) != 0 || (keyState & 0x80000) != 0) &&
                        cellFlags[highScore] > 0)
                {
                    // Each band starts at a multiple of 7.
                    stage = highScore * 7;
                    setScreen(13);
                }
                // The selection shows for 3 ticks out of every 6.
                int blinkOn = animTick % 6 < 3 ? 1 : 0;
                // The clip limits the blink redraw to the selected band's frame.
                g.setClip(getOffsetX(resources[39], highScore, 0),
                        getOffsetY(resources[39], highScore, 0),
                        getTextWidth(resources[39], highScore),
                        getTextHeight(resources[39], highScore));
                drawFrames(resources[38], g, 0, 0, 0, 0);

                if (blinkOn != 0)
                {
                    drawFrames(resources[39], g, highScore, 0, 0, 0);
                }
                // 0x40000/8 is 0x8000, which is set together with 0x4000 on every move.
                if ((redrawFlags & (0x40000 / 8)) != 0)
                {
                    g.setClip(0, 0, 128, 128);
                    drawFrames(resources[38], g, 0, 0, 0, 0);
                    for (int i = 0; i < stageBand.length; i++)
                    {
                        if (cellFlags[i] > 0 && i != highScore)
                        {
                            drawFrames(resources[39], g, i, 0, 0, 0);
                        }
                    }
                }
                if ((redrawFlags & 0x4000) != 0)
                {
                    g.setColor(0x034753);
                    g.fillRect(0, 100, 128, 15);
                    drawTextBytes(resources[1], readString(76 + highScore), 64, 108, 3);
                    drawGlyphs(resources[1], g, 132, 10, 103, 0);
                    drawGlyphs(resources[1], g, 132, 118, 103, 1);
                    drawSoftKeys(g, animStep, animTarget);
                }
                redrawFlags = 1;
                break;
            case 29:
                g.setColor(0x4D579E);
                if ((redrawFlags & 2048) != 0)
                {
                    g.fillRect(0, 0, 128, 128);
                    if (resources[111] == null)
                    {
                        loadResources("/bg", true);
                        loadResource(111, 2);
                        loadResource(110, 1);
                        clearResources();
                    }
                    setGraphics(g);
                    drawAllParts(resources[111], 0, 11, 1, 0);
                    g.fillRect(0, 41, 128, 74);
                    drawAllParts(resources[111], 1, 0, 41, 0);
                    drawGlyphs(resources[110], g, 0, -11, 42, 1);
                    g.setColor(0);
                    g.fillRect(0, -13 + 128, 128, 13);
                    drawSoftKeys(g, animStep, animTarget);
                }
                drawMenu(g, true);
                redrawFlags = 1;
                handleInput();
                break;
            case 30:
                setGraphics(g);
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                drawMenu(g, false);
                handleInput();
                break;
            default:
                break;
        }
        // This is a reference comparison, so the sound plays only while activeFrames is the
        // defaultFrames array itself.
        if (currentScreen == 3 && activeFrames == defaultFrames)
        {
            playSound(0, 1);
        }
    }

    /**
     * The game thread starts before the canvas is shown, and its first action is setScreen(0).
     */
    public GameScreen()
    {
        (new Thread(this)).start();
        Display.getDisplay(GloftBBD2.instance).setCurrent(this);
    }

    public final void run()
    {
        setScreen(0);
        for (; !paused2; )
        {
            currentTime = System.currentTimeMillis();
            deltaTime = currentTime - lastFrameStart;
            // A negative delta from a clock change, or a long stall, is limited to one 50 ms step.
            if (deltaTime > 50L || deltaTime < 0L)
            {
                deltaTime = 50L;
            }
            lastFrameStart = currentTime;
            Thread.yield();
            // While hidden, the loop still runs but does no input handling or painting.
            if (isHidden)
            {
                continue;
            }
            // Keys newly pressed since the previous frame
            keyState = ~prevKeyState & flashTimer2;
            prevKeyState = flashTimer2;
            repaint();
            // This blocks until the frame is painted, so the key bits below change only after the
            // frame has used them.
            serviceRepaints();
            // Bits listed in bonusCount2 are dropped from the held keys once, after the frame.
            flashTimer2 &= ~bonusCount2;
            bonusCount2 = 0;
            if (soundPending && drawEnabled)
            {
                // soundPending stays set until a valid sound index exists, so the request is
                // retried on later frames.
                if (frameSkip >= 0)
                {
                    soundPending = false;
                    sounds[frameSkip].play(cursorX);
                }
            }
        }
        // Leaving the loop (paused2) saves before the MIDlet is destroyed.
        saveGame();
        GloftBBD2.instance.destroyApp(true);
    }

    public final void refreshDisplay()
    {
        Display.getDisplay(GloftBBD2.instance).setCurrent(this);
    }

    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static int frameCount2;
    public static byte[] charIndex;
    public static short[] lineBreaks = new short[100];
    public static int selectedIndex = -1;
    public static int hoverIndex = -1;
    public static int menuState = 0;
    public static int score;
    public static int lives2;
    public static int level;
    public static int timer;
    public static String[] messages;
    public static String version = "x.x.x";
    public static int cameraX;
    public static int[] barWidths = {16, 19, 23, 28, 34, 38};
    public static long elapsedTime;
    public static Random random = new Random();
    public static int stage;
    public static Object[][] resources;
    public static Object[][] particles;
    public static int particleCount2;
    public static byte lives;
    public static long lastUpdate;
    public static int cellSize2 = 16;
    /**
     * This is 180000 ms, or three minutes.
     */
    public static long timeLeft = 6 * 30 * 1000L;
    public static long elapsedMs;
    public static byte bounceCount;
    public static byte baseGear = 1;
    public static int prevKeyState;
    public static int keyState;
    public static int flashTimer2;
    public static int bonusCount2;
    public static int activeMessages;
    public static short[] frameBuffer;
    public static short[] collisionMap;
    public static int redrawFlags;
    public static int[] backgroundColors;
    public static int bossLevel;
    public static int hintCount2;
    public static short[] cellFlags;
    public static byte[] byteBuffer;
    public static boolean drawEnabled;
    public static boolean soundPending;
    public static int frameSkip;
    public static int cursorX;
    public static Sound[] sounds;
    public static int changeFlags;
    public static int columnCount;
    public static int tileHitMask;
    public static int[] currentGems;
    public static int[] pendingGems;
    public static int moveMask;
    public static int fallCount;
    public static int cascadeCount;
    public static int bonusCount;
    public static boolean[] activeFlags;
    public static boolean[] buttonPressed;
    public static int[] cornerHits;
    public static int[] minY;
    public static long currentTime;
    public static long elapsedTime2;
    public static long deltaTime;
    public static long lastFrameStart;
    public static boolean paused2;
    public static boolean isHidden;
    public static short[][] tileGrid;
    public static Object[][] actors;
    public static int activeCount;
    public static int cursorX2;
    public static int currentM;
    public static int mapWidth;
    public static int mapHeight;
    public static boolean mapDirty;
    public static Object[][] balloons;
    public static int balloonCount;
    public static int animTick;
    public static int currentScreen;
    public static boolean bossAlive;
    public static long lastSplashTime;
    public static int[] stageBand;
    public static int highScore;
    public boolean flagged = false;
    public static int nextAction;
    public static int[] keyCodesA;
    public static int[] defaultFrames;
    public static int[] activeFrames;
    public static boolean hasPanel;
    public static int animStep;
    public static int animTarget;
    public static int sceneMode;
    public static int sceneOrder;
    public static String statusText2;
    public static int loadingStep;
}
