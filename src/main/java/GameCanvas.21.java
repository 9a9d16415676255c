/*
 * Draws the loading and title screens into a fixed 208 by 204 area and turns input bits in keyMask
 * into state changes. All methods share static state: the sprites table (entries 2, 9 and 13), the
 * background image and Config. Text comes from byte resources that are decoded as UTF-8.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    public static int state;

    public static int nextState;

    // Table of sprites opened in memory, including images and animation data
    public static Sprite[] sprites;

    public static int stage;

    public static Image background;

    public static int keyMask;

    public static Graphics bufferGraphics;

    public static int pendingAction;

    public static short[] lineOffsets;

    public static int mode;

    public static int phase;

    public static short[][] mapLayer;

    public static short[][][] mapLayers;

    public static int mainMenuPos;

    public static int[] mainMenu;

    public static boolean autoSave;

    private static void drawLoadingScreen(Graphics graphics)
    {
        // The whole 208x204 area is cleared to black before the background is drawn at its centre,
        // (104, 102), with anchor 3.
        graphics.setClip(0, 0, 208, 204);

        graphics.setColor(0);

        graphics.fillRect(0, 0, 208, 204);

        graphics.drawImage(background, 104, 102, 3);

        graphics.setColor(-1727526797);

        graphics.setClip(0, 0, 208, 204);

        graphics.fillRect(18, 170, 173, 8);

        // blinking label below the loading bar
        if (blinkEvery(500L))
        {
            sprites[2].drawString(formatLabel(100), 104, 173, 3);
        }
    }

    private static void showErrorIfNeeded()
    {
        // Either key bit group starts this path. With a saved score, autoSave is set before
        // saveGame() runs, and then resource 105 is loaded as text. A decode failure is swallowed,
        // and the return skips the menu path.
        if ((keyMask & 0x810) != 0 || (keyMask & 0x80000) != 0)
        {
            if (Config.hasSavedScore)
            {
                setGameState(5);

                pendingAction = -1;

                autoSave = true;

                saveGame();

                byte[] bs1 = loadResource(105);

                try
                {
                    String textFromFile = new String(bs1, "UTF-8");
                    Config.loadText(textFromFile, 0);
                }
                catch (Exception e1)
                {

                }
                return;
            }

            // Without a saved score, the main menu offsets are applied before the move to state 3.
            applyOffsets(mainMenu, 1);

            setGameState(3);
        }
    }

    private static void drawTitleScreen(Graphics graphics)
    {
        graphics.setClip(0, 0, 208, 204);

        graphics.drawImage(background, 104, 102, 3);

        drawPanel(graphics, 188, 70);

        sprites[2].reset();

        short[] ss = sprites[2].wrapText(loadResource(348), 188);

        sprites[2].drawWrapped(loadResource(348), ss, 104, 87, 0, -1, 3);

        try
        {
            String textFromFile = new String(loadResource(26), "UTF-8");

            int tempX = sprites[2].stringWidth(textFromFile);

            int width = sprites[9].getFrameAdvance(1);

            // This centres the text, for example a width of 100 gives (208 - 100) / 2 = 54.
            int startX = (208 - tempX) / 2;

            sprites[9].prepareFrame(1);

            // tile the middle frame under the text, then cap both ends
            for (int i1 = 0; i1 < tempX / width + (tempX % width == 0 ? 0 : 1); i1++)
            {
                sprites[9].paintFrame(graphics, 1, startX + i1 * width + sprites[9].getFrameWidth(1) / 2, 118 - sprites[9].getFrameHeight(1) / 2, 0);
            }

            sprites[9].paintFrame(graphics, 0, startX, 118 - sprites[9].getFrameHeight(1) / 2, 0);

            sprites[9].paintFrame(graphics, 2, startX + tempX, 118 - sprites[9].getFrameHeight(1) / 2, 0);
        }
        catch (Exception e1)
        {

        }

        // The text is drawn after the strip so that it sits on top of the tiles.
        try
        {
            String textFromFile = new String(loadResource(26), "UTF-8");

            sprites[2].drawString(textFromFile, 104, 118, 3);
        }
        catch (Exception e1)
        {

        }
        sprites[13].placeAnimation(4, 104, 310, 0);
    }
}
