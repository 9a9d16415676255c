import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends FullCanvas implements Runnable {

    public static Graphics graphics;
    public static int frameCount2;
    public static int menuState = 0;
    public static int score;
    public static int level;
    public static int timer;
    public static String version = "x.x.x";
    public static int cameraX;
    public static long elapsedTime;
    public static Object[][] resources;
    public static Object[][] particles;
    public static byte lives;
    public static int cellSize2 = 16;
    public static int keyState;
    public static short[] frameBuffer;
    public static Graphics backBuffer;
    public static short[] collisionMap;
    public static int redrawFlags;
    public static int busy;
    public static boolean drawEnabled;
    public static int frameSkip;
    public static int cursorX;
    public static byte[] mapData;
    public static int collisionMask;
    public static int columnCount;
    public static int cellSize;
    public static boolean paused2;
    public static Object[] activeSprite;
    public static Object[][][] animationTable;
    public static int animTick;
    public static int currentScreen;
    public static boolean exitOpen;
    public static int nextAction;
    public static int inputMode;
    public static int[] defaultFrames;
    public static int[] keyCodesC;
    public static int[] helpScript;
    public static int[] aboutScript;
    public static int[] keyCodesH;
    public static int[] activeFrames;
    public static int menuCursor;
    public static boolean hasPanel;
    public static int animStep;
    public static int animTarget;
    public static boolean confirmed;
    public static int menuCursor2;
    public static int menuCount;
    public static int menuType;
    public static String statusText2;

    private static void runOpcode(int v)
    {
        // <editor-fold defaultstate="collapsed" desc="Opcode">
        // the low 16 bits hold the opcode; entries flagged with 0x10000 are ignored
        if ((v & 0x10000) == 0)
        {
            if ((v & 0xFFFF) == 43)
            {
                // Opcode 43 runs whichever entry sits under the cursor, so a flagged entry
                // selected this way does nothing.
                runOpcode(activeFrames[menuCursor]);
            }
            else
                switch (v & 0xFFFF)
                {
                    case 21:
                        inputMode = 1;
                        setScreen(1);
                        break;
                    case 52:
                        setMenu(helpScript);
                        break;
                    case 9:
                        paused2 = true;
                        break;
                    case 32:
                        popState();
                        break;
                    case 19:
                        setScreen(1);
                        break;
                    case 6:
                        setMenu(defaultFrames);
                        setScreen(29);
                        // The screen is switched before these references are dropped so the
                        // collector can reclaim them; the exit branch in handleKeys clears the
                        // same list, and the two must stay in step.
                        releaseResources();
                        collisionMap = null;
                        resources[60] = null;
                        resources[31] = null;
                        resources[52] = null;
                        resources[69] = null;
                        resources[84] = null;
                        resources[79] = null;
                        resources[88] = null;
                        resources[107] = null;
                        activeSprite = null;
                        frameBuffer = null;
                        backBuffer = null;
                        break;
                    case 15:
                        resetGame();
                        popState();
                        break;
                    case 17:
                        drawEnabled = true;
                        playSound(0, 20);
                        saveGame();
                        resetStack();
                        setCurrentMenu(defaultFrames, 1);
                        confirmed = false;
                        setScreen(29);
                        break;
                    case 18:
                        drawEnabled = false;
                        saveGame();
                        resetStack();
                        setCurrentMenu(defaultFrames, 1);
                        confirmed = false;
                        setScreen(29);
                        break;
                    case 49:
                        popState();
                        break;
                    case 35:
                        setMenu(aboutScript);
                        break;
                    case 13:
                    case 3:
                    case 10:
                    case 42:
                    case 16:
                    case 7:
                        {
                            // Progress is saved only when leaving the keyCodesC menu.
                            if (activeFrames == keyCodesC)
                            {
                                saveGame();
                            }
                            popState();
                            break;
                        }
                    case 26:
                    case 27:
                        {
                            stopSound();
                            // Opcode 26 opens menu type 0, opcode 27 type 1.
                            initMenu(((v & 0xFFFF) == 26) ? 0 : 1);
                            break;
                        }
                    case 86:
                        subtractMoney(elapsedTime);
                        lives = 10;
                        setScreen(13);
                        nextAction = 10;
                        saveGame();
                        break;
                    case 87:
                        subtractMoney(elapsedTime);
                        setScreen(1);
                        playSound(0, 1);
                        // Lives are refilled only when none are left.
                        if (lives < 1) lives = 10;
                        saveGame();
                        break;
                    case 12:
                        setScreen(13);
                        break;
                    case 22:
                        setMenu(keyCodesC);
                        break;
                    case 28:
                        setMenu(keyCodesH);
                        break;
                    case 193:
                        if(lives < 99) {
                            // The status text is refreshed only while lives are below 99.
                            statusText2 = new String(readString(200));
                        }
                        setScreen(15);
                        cellSize2 = 3;
                        break;
                    case 34:
                        // Toggling on picks a sound by which menu is open; toggling off stops any
                        // sound.
                        drawEnabled = !drawEnabled;
                        if (drawEnabled)
                        {
                            if (activeFrames == keyCodesC)
                            {
                                playSound(0, 10);
                            }
                            else
                            {
                                playSound(5, 1);
                            }
                        }
                        else
                        {
                            stopSound();
                        }
                        break;
                }
        }
        // </editor-fold>
    }

    private static void drawPanel(Graphics g, int y, int h)
    {
        g.setColor(8239872);
        g.fillRect(0, y, 128, h);
        // MIDP setColor ignores the high byte, so only the low 24 bits give the colour.
        g.setColor(-2130683819);
        // The inner band is inset 3 px top and bottom, so h below 6 leaves only the outer colour.
        g.fillRect(0, y + 3, 128, h - 6);
    }

    private static void drawMenu(Graphics g, boolean mode)
    {
        g.setClip(0, 0, 128, 128);
        int maxItemLen = measureMaxWidth(1, activeFrames);
        // <editor-fold defaultstate="collapsed" desc="Info dialog">
        if (confirmed)
        {
            drawPanel(g, 75, 40);
            setFlags(resources[1], 3);
            byte[] k = new String(getStringBytes(activeFrames[0] & 0xFFFF)).getBytes();
            short[] indx1 = wrapText(resources[1], k, 0x80, 50);
            drawTextLines(resources[1], k, indx1, 64, 89, 0, 10, 3, -1);
            drawText(resources[1], g, getStringBytes(activeFrames[1]& 0xFFFF), 47, 102, 17);
            drawText(resources[1], g, getStringBytes(activeFrames[2]& 0xFFFF), 82, 102, 17);
            // menuCursor 1 picks the left choice at x = 47, any other value the right one at 82;
            // the arrow sits 20 px left of it.
            int t = menuCursor == 1 ? 47 : 82;
            drawGlyphs(resources[1], g, 132, t - 20, 100, 1);
        }
         // </editor-fold>
        else if (mode)
        {
            int i, y = 46;
            // Stops before the two trailing soft key entries.
            int end = activeFrames.length - 3;
            for (i = 1; i <= end; i++)
            {
                // <editor-fold defaultstate="collapsed" desc="Dumb menu">
                if ((redrawFlags & 2048) != 0)
                {
                    drawText(resources[1], g, getStringBytes(activeFrames[i] & 65535), 125, y, 0x18);
                }
                else if ((i <= menuCursor + 1 && i >= menuCursor - 1) || menuCursor == 0 || menuCursor == activeFrames.length - 1)
                {
                    // Boxes are right-aligned to x = 128 with a 72 px minimum: text 40 px wide
                    // gives wp = 72 and a box starting at x = 56; the 94 px fill past the edge is
                    // cut off by the clip.
                    int wp = textWidth(resources[1], new String(getStringBytes(activeFrames[i] & 65535))) + 5;
                    if (wp < 72)
                    {
                        wp = 72;
                    }
                    if (i == menuCursor)
                    {
                        g.setColor(9764125);
                        g.fillRect(128 - wp, y - 2 - 1, 94, 10);
                        g.setColor(7385180);
                        g.fillRect(128 - wp + 2, y - 1 - 1, 90, 8);
                    }
                    else
                    {
                        g.setColor(5068702);
                        g.fillRect(128 - wp, y - 2 - 1, 94, 10);
                    }
                    drawText(resources[1], g, getStringBytes(activeFrames[i] & 65535), 125, y, 0x18);
                }
                // </editor-fold>
                y += 10;
            }
        }
        else
        {
            // <editor-fold defaultstate="collapsed" desc="Simple menu">
            drawPanel(g, 95, 20);
            int dx = 0;
            // The arrows move 3 px inward for two ticks out of every four, making them pulse.
            if ((animTick) % 4 < 2)
            {
                dx = 3;
            }
            drawGlyphs(resources[1], g, 132, 10 + dx, 100, 0);
            drawGlyphs(resources[1], g, 132, 118 - dx, 100, 1);
            // Centres on x = 100 using the widest item: a widest item of 40 px starts text at x =
            // 80.
            drawText(resources[1], g, getStringBytes(activeFrames[menuCursor] & 65535), 100 - (maxItemLen >> 1), 102, 0x11);
            // </editor-fold>
        }
        // The bottom 13 rows are blanked before soft keys are redrawn, except on screen 14.
        if ((confirmed || !mode) && currentScreen != 14)
        {
            g.setColor(0x0);
            g.fillRect(0, 115, 128, 13);
            drawSoftKeys(g, animStep, animTarget);
        }
    }

    private static void drawScreen(Graphics g)
    {
        if (hasPanel)
        {
            // The last two entries of a menu array hold the soft key ids, index 0 holds the title
            // or prompt, and items run from 1 to length - 3.
            animStep = activeFrames[activeFrames.length - 2];
            animTarget = activeFrames[activeFrames.length - 1];
            // When the selected entry carries the 0x10000 flag it cannot run, so a soft key
            // showing 43 falls back to 4.
            if ((activeFrames[menuCursor] & 0x10000) != 0)
            {
                if (animStep == 43)
                {
                    animStep = 4;
                }
                if (animTarget == 43)
                {
                    animTarget = 4;
                }
            }
            drawMenu(g, false);
            // drawMenu only draws soft keys off screen 14, so this call is what keeps them on
            // screen 14; elsewhere they are drawn twice.
            drawSoftKeys(g, animStep, animTarget);
        }
        else
        {
            drawMenu(g, true);
        }
    }

    private static int measureMaxWidth(int fontId, int[] buf)
    {
        int str2;
        int max = 0;
        // At least one item is required, since buf[1] is always read; the first width uses fontId,
        // the rest always use resources[1].
        int end = buf.length - 3;
        str2 = 1;
        String kv = new String(getStringBytes(buf[str2] & 65535));
        max = textWidth(resources[fontId], kv);
        for (str2 = 2; str2 <= end; str2++)
        {
            kv = new String(getStringBytes(buf[str2] & 65535));
            if (max < textWidth(resources[1], new String(getStringBytes(buf[str2] & 65535))))
            {
                max = textWidth(resources[1], new String(getStringBytes(buf[str2] & 65535)));
            }
        }
        return max;
    }

    private static String identity(String s)
    {
        return s;
    }

    private static void initMenu(int type)
    {
        // The current state is pushed first so popState on exit returns to the screen that opened
        // the menu.
        pushState();
        setScreen(6);
        menuCursor2 = 0;
        menuCount = 1;
        menuType = type;
        // Overrides the value set two lines up: type 0 pages through 7 texts, any other type shows
        // one.
        menuCount = (type == 0) ? 7 : 1;
    }

    private static void handleKeys()
    {
        // <editor-fold defaultstate="collapsed" desc="Input">
        if ((keyState & 0x404) != 0)
        {
            // Moving up from the first entry wraps to the last.
            menuCursor2--;
            if (menuCursor2 < 0)
            {
                menuCursor2 = menuCount - 1;
            }
        }
        if ((keyState & 0x81008) != 0)
        {
            // Moving down from the last entry wraps to the first.
            menuCursor2++;
            if (menuCursor2 >= menuCount)
            {
                menuCursor2 = 0;
            }
        }
        if ((keyState & 1048576) != 0)
        {
            // With exitOpen set, this leaves to the main menu and frees game data instead of
            // returning to the previous state.
            if (exitOpen)
            {
                setCurrentMenu(defaultFrames, 1);
                setScreen(29);
                // Same release list as opcode 6 in runOpcode; keep the two identical.
                releaseResources();
                collisionMap = null;
                resources[60] = null;
                resources[31] = null;
                resources[52] = null;
                resources[69] = null;
                resources[84] = null;
                resources[79] = null;
                resources[88] = null;
                resources[107] = null;
                activeSprite = null;
                frameBuffer = null;
                backBuffer = null;
            }
            else
            {
                popState();
            }
        }
        // </editor-fold>
    }

    private static void drawLabels()
    {
        // Type 0 reads its pages from string 186 onward with title 185; type 1 from 106 onward
        // with title 105.
        int str2 = (menuType == 0) ? 186 : 106, txid = 0, w = (menuType == 0) ? 78 : 128;
        if (menuType == 0)
        {
            str2 = 186;
            txid = 0;
        }
        else
        {
            str2 = 106;
            txid = 62;
        }
        setFlags(resources[1], 1);
        String hc = new String(readString(str2 + menuCursor2));
        if (menuType != 0)
        {
            // the "xxx" placeholder is replaced by the version string
            int i = hc.indexOf("xxx");
            // The text must contain "xxx", or indexOf returns -1 and substring throws; the last
            // character of the text is also dropped here.
            hc = hc.substring(0, i) + version + hc.substring(i + 3, hc.length() - 1);
        }
        byte[] k = hc.getBytes();
        drawTextBytes(resources[1], readString((menuType == 0) ? 185 : 105), 64, 7, 0x11);
        setFlags(resources[1], 5);
        short[] indx1 = wrapText(resources[1], k, 128, w);
        drawTextLines(resources[1], k, indx1, txid, 64, 0, 10, (menuType == 0) ? 6 : 3, -1);
    }

    private static void drawIntro(Graphics g)
    {
        g.setColor(5068702);
        // The whole 128 x 128 screen is filled first, since the labels draw over it without
        // clearing.
        g.fillRect(0, 0, 128, 128);
        setFlags(resources[1], 2);
        drawSoftKeys(g, 42, (menuType == 0) ? 197 : 4);
        drawLabels();
    }

}
