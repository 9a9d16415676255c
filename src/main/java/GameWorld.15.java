/*
 * Holds the whole game's shared state in static fields and runs the step-by-step loading sequence.
 * Loading reads level tables from a packed binary chunk and loads sprites and sound groups, while
 * a progress bar is drawn. It also manages menu routes. A route is an int array whose entries
 * carry an id in the low 16 bits and flag bits above it, and its last two slots hold footer
 * values. setActiveRoute adjusts a route's flags for the current game state, counts the selectable
 * lines and places the cursor. pushState and popState save and restore the screen, route and
 * cursor on a stack indexed by stackDepth.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld extends Canvas implements Runnable
{   
    public static String version = "x.x.x";

    public static boolean extrasEnabled = false;

    /**
     * Filled by loadLevelTables with columns 6, 7 and 8 of every cardData row, narrowed to bytes
     * and sorted ascending.
     */
    public static byte[] dataBuffer;  
    
    /**
     * Read in groups of four per menuSecond option: option j checks indices j*4 to j*4+3.
     */
    public static boolean[] completedFlags;

    public static int state;

    public static int subState;

    public static int keyCode;

    public static int keyFlags;
    
    public static Indicator[] sprites;

    public static int scrollX;

    public static int scrollY;

    public static byte subMode;

    public static byte mode;

    public static boolean paused;

    public static Image splashImage;

    public static int posY;

    public static int posZ;

    public static Graphics screenGraphics;
    
    /**
     * setActiveRoute sets this to 0x1C00 (7 << 10), and popState ORs cursorY into the same three
     * bits.
     */
    public static int dirtyFlags;

    public static Image bufferImage;
    
    public static int animSpeed;
    
    public static short[] levelData;
    
    public static long elapsed;
    
    public static int choiceIndex;

    public static int pendingAction;

    public static short[][][] mapData;

    public static short bonusCode;

    public static int animCounter;

    public static int cursorY;

    public static int enemyCount;

    public static int bonusLevel;

    public static int mapWidth;

    public static int mapHeight;

    public static int scrollLimit;

    public static int scrollPos;

    public static int scrollStep;

    public static AnimatedSprite[] animatedSprites;
    
    public static int blinkTimer;

    public static int screenId;

    public static int levelIndex;

    public static boolean compactHud;
    
    public static int bgColor;

    /**
     * Step counter for advanceLoading, which stops incrementing at 15; while it is negative,
     * drawLoading paints only the background fill.
     */
    public static int loadProgress;

    /**
     * Chooses the game state entered at loading step 15 and which sound groups step 14 swaps; it
     * is reset to 2 after every completed load.
     */
    public static int loadTarget;

    public static int helpPage;

    public static int[][] dataTable2;

    public static int[][] dataTable3;

    public static int[][] dataTable5;

    /**
     * Holds the tag-6 records; column 11 of the row at levelIndex is added to group-2 sound ids in
     * loadSoundGroup.
     */
    public static int[][] stageTable;

    public static int[][] dataTable7;

    public static int[][] dataTable9;

    public static int[][] dataTable10;

    public static int[][] dataTable11;

    public static int[][] dataTable12;

    public static int[][] dataTable13;

    public static int[][] cardData;

    public static int[] intBuffer;

    public static int[] menuSecond;

    /**
     * A route array built during loading step 1: length 102, footer value 52 and end value 49 in
     * its last two slots.
     */
    public static int[] emptyRow;

    public static int[] altTargets;

    public static int[] exitScreen;

    public static int[] battleRoute;

    public static int animFrames;

    public static int animIndex;

    /**
     * Active route: entries sit at 1 to length-3, and the last two slots are copied into footerX
     * and endIndex by setActiveRoute.
     */
    public static int[] curTargets;

    public static int cursor;

    /**
     * Set from computeRouteSize whenever a route becomes active.
     */
    public static int columnCount;

    /**
     * Number of route entries without the 0x20000 bit.
     */
    public static int lineCount;

    /**
     * Number of counted entries that also lack the 0x80000 bit; the cursor is only moved past
     * flagged entries when this is above zero.
     */
    public static int hasTools;

    public static boolean buyPending;

    /**
     * savedScreens, savedRoutes and savedPositions form one stack, all indexed by stackDepth.
     */
    public static int[] savedScreens;

    public static int[][] savedRoutes;

    public static int[] savedPositions;

    /**
     * Minus one means the stack is empty, so the first pushState writes slot 0.
     */
    public static int stackDepth;

    public static boolean loadingActive;
    
    public static boolean needsRefresh;

    public static int footerX;
      
    public static int endIndex;
    
    public static Image backgroundImage2;

    public static Image backgroundImage;

    /**
     * Five entry ids whose 0x10000 bit setActiveRoute toggles on menuSecond, according to
     * completedFlags.
     */
    public static int[] optionIndices;

    private static void clearHudImages()
    {
        backgroundImage2 = null;
        sprites[46] = null;
        sprites[48] = null;
        sprites[49] = null;
    }

    private static void loadLevelTables()
    {
        // Parses chunk 1 of the open resource in two passes: the first sizes each table by tag,
        // and the second fills it.
        int tableCount = 0;
        int recordCount = 0, pos = 0, idx, size = 0;
        int siz[][] = new int[15][2];
        byte data[] = loadResourceChunk(1);
        
        // Count records & determine buffer size
        
        while(pos < data.length)
        {
            // Each record starts with a tag byte; tag 9 carries two extra 16-bit header values
            // before its count byte.
            idx = data[pos++] & 0xFF;
            if(idx == 9)
                pos += 4;
            
            size = data[pos++] & 0xFF;
            // siz[tag][0] counts the records with that tag and siz[tag][1] keeps the largest value
            // count, so each table is allocated as records × widest row.
            siz[idx][0]++;
            if(size > siz[idx][1])
                siz[idx][1] = size;
            
            // Values are two bytes each, so the parser skips count*2 bytes to reach the next tag.
            pos += size * 2;
            
            recordCount++;
        }
        
        // Load tables
        pos = 0; idx = 0;
        // Tag-9 rows store their two header values in columns 0 and 1, so they need two more
        // columns than the widest count.
        siz[9][1] += 2;
        dataTable2 = new int[siz[2][0]][siz[2][1]];
        dataTable3 = new int[siz[3][0]][siz[3][1]];
                
        dataTable5 = new int[siz[5][0]][siz[5][1]];
        stageTable = new int[siz[6][0]][siz[6][1]];
        dataTable7 = new int[siz[7][0]][siz[7][1]];
        
        dataTable9 = new int[siz[9][0]][siz[9][1]];
        dataTable12 = new int[siz[12][0]][siz[12][1]];
        dataTable13 = new int[siz[13][0]][siz[13][1]];
        cardData = new int[siz[14][0]][siz[14][1]];
        
        // Row counters are cleared so the second pass can reuse siz[tag][0] as the next row to
        // write in each table.
        for(int l = 0; l < siz.length; l++)
        {
            siz[l][0] = 0;
        }
        
        for(int l = 0; l < recordCount; l++)
        {
            switch(idx = data[pos++] & 0xFF)
            {
                case 2: 
                    size = data[pos++] & 0xFF;
                    for(int j = 0; j < size; j++)
                        dataTable2[siz[2][0]][j] = (short) ((data[pos++]&0xFF)+((data[pos++]&0xFF) << 8));
                    siz[2][0]++;
                    break;
                    
                case 3: 
                    size = data[pos++] & 0xFF;
                    for(int j = 0; j < size; j++)
                        dataTable3[siz[3][0]][j] = (short) ((data[pos++]&0xFF)+((data[pos++]&0xFF) << 8));
                    siz[3][0]++;
                    break;
                    
                case 5: 
                    size = data[pos++] & 0xFF;
                    for(int j = 0; j < size; j++)
                        dataTable5[siz[5][0]][j] = (short) ((data[pos++]&0xFF)+((data[pos++]&0xFF) << 8));
                    siz[5][0]++;
                    break;
                    
                case 6: 
                    size = data[pos++] & 0xFF;
                    for(int j = 0; j < size; j++)
                        stageTable[siz[6][0]][j] = (short) ((data[pos++]&0xFF)+((data[pos++]&0xFF) << 8));
                    siz[6][0]++;
                    break;
                    
                case 7: 
                    size = data[pos++] & 0xFF;
                    for(int j = 0; j < size; j++)
                        dataTable7[siz[7][0]][j] = (short) ((data[pos++]&0xFF)+((data[pos++]&0xFF) << 8));
                    siz[7][0]++;
                    break;
                    
                case 9:  
                    // Header values fill columns 0 and 1, and the values that follow start at
                    // column 2.
                    dataTable9[siz[9][0]][0] = (short) ((data[pos++]&0xFF)+((data[pos++]&0xFF) << 8));
                    dataTable9[siz[9][0]][1] = (short) ((data[pos++]&0xFF)+((data[pos++]&0xFF) << 8));
                    size = data[pos++] & 0xFF;
                    for(int j = 2; j < size; j++)
                        dataTable9[siz[9][0]][j] = (short) ((data[pos++]&0xFF)+((data[pos++]&0xFF) << 8));
                    siz[9][0]++;
                    break;
                    
                case 10: 
                    size = data[pos++] & 0xFF;
                    for(int j = 0; j < size; j++)
                        dataTable10[siz[10][0]][j] = (short) ((data[pos++]&0xFF)+((data[pos++]&0xFF) << 8));
                    siz[10][0]++;
                    break;
                    
                case 11: 
                    size = data[pos++] & 0xFF;
                    for(int j = 0; j < size; j++)
                        dataTable11[siz[11][0]][j] = (short) ((data[pos++]&0xFF)+((data[pos++]&0xFF) << 8));
                    siz[11][0]++;
                    break;
                    
                case 12: 
                    size = data[pos++] & 0xFF;
                    for(int j = 0; j < size; j++)
                        dataTable12[siz[12][0]][j] = (short) ((data[pos++]&0xFF)+((data[pos++]&0xFF) << 8));
                    siz[12][0]++;
                    break;   
                    
                case 13: 
                    size = data[pos++] & 0xFF;
                    for(int j = 0; j < size; j++)
                        dataTable13[siz[13][0]][j] = (short) ((data[pos++]&0xFF)+((data[pos++]&0xFF) << 8));
                    siz[13][0]++;
                    break;    
                    
                case 14: 
                    size = data[pos++] & 0xFF;
                    for(int j = 0; j < size; j++)
                        cardData[siz[14][0]][j] = (short) ((data[pos++]&0xFF)+((data[pos++]&0xFF) << 8));
                    siz[14][0]++;
                    break;   
            }
        }
        
        // Three bytes per card; for example, two cards give six entries, with entry p taken from
        // row p/3, column 6+p%3.
        dataBuffer = new byte[cardData.length * 3];
        
        for(pos = 0; pos < dataBuffer.length; pos++)
        {
            dataBuffer[pos] = (byte) cardData[pos / 3][6 + pos % 3];
        }
                
        // Bubble sort ascending. Java bytes are signed, so values of 128 and above compare as
        // negative and end up first.
        for (int j = dataBuffer.length - 1; j > 0;j--)
        {
            for(int l = 0;l < j;l++)
            {
                if(dataBuffer[l + 0 ] > dataBuffer[l + 1])
                {
                    size = dataBuffer[l + 0];
                    dataBuffer[l + 0] = dataBuffer[l + 1];
                    dataBuffer[l + 1] = (byte) size;
                }
            }
        }
        
    }

    private static void unloadGroup(int idx)
    {
        // Stops all playback before releasing sound data.
        SoundPlayer.stopAll();

        if (idx == 2)
        {
            // Group 2 always clears the fixed sound slots 15 to 21, whatever stage offset was used
            // when it was loaded.
            for (int j = 15; j <= 21; j++)
            {
                SoundPlayer.soundData[j] = null;
                System.gc();
            }
        }
        else
        {
            for(int l = 0;l < ResourceGroups.groups[idx].length;l++)
            {
                SoundPlayer.soundData[ResourceGroups.groups[idx][l]] = null;
                System.gc();
            }
        }
    }

    private static void loadSoundGroup(int idx)
    {
        // Opens the sound resource; chunk ids below are read from it until clearResource closes
        // it.
        loadResource("/snd", true);

        for (int j = 0; j < ResourceGroups.groups[idx].length; j++)
        {
            int id;

            if (idx == 2)
            {
                // Group 2 ids are shifted by the current stage's column 11, so stageTable must
                // already be loaded and levelIndex valid.
                id = ResourceGroups.groups[idx][j] + stageTable[levelIndex][11];
            }
            else
            {
                id = ResourceGroups.groups[idx][j];
            }

            byte[] data;

            // Negative ids are passed 1 as the third argument, all others 2.
            SoundPlayer.loadSound(data = loadResourceChunk(id), id, id < 0 ? 1 : 2, SoundPlayer.loadMode);
            System.gc();
        }

        clearResource();
    }

    // Runs one step of the loading sequence per call
    private void advanceLoading()
    {
        // Each call advances one step and then runs that step's work; once at 15, further calls
        // repeat step 15 without advancing.
        if (loadProgress != 15)
        {
            loadProgress++;
        }

        switch (loadProgress)
        {
            case 0:
                return;

            case 1:
                // Runs buildMenus before prepareScreen; loadTarget 1 prepares screen 8 and every
                // other target prepares screen 9.
                emptyRow = new int[102];
                emptyRow[100] = 52;
                emptyRow[101] = 49;
                buildMenus();

                if (loadTarget == 1)
                {
                    prepareScreen(8);
                }
                else
                {
                    prepareScreen(9);
                }

                System.gc();
                return;

            case 2:
                // Sound groups 0 and 1 are loaded before the level tables; group 2 depends on
                // stageTable and is not loaded here.
                backgroundImage = null;
                loadSoundGroup(0);
                loadSoundGroup(1);
                loadResource("/l", true);
                loadLevelTables();
                clearResource();
                // Leaves "/sm" open so steps 3 and 5 can read sprite chunks from it; step 5 closes
                // it.
                loadResource("/sm", true);
                return;

            case 3:
                loadSprite(13, 0);
                loadSprite(14, 1);
                return;

            case 4:
                return;

            case 5:
                loadSprite(16, 3);
                loadSprite(17, 4);
                loadSprite(18, 5);
                clearResource();
                return;

            case 6:
                return;

            case 8:
                loadResource("/sm", true);
                // loadSprite returns at once when the slot is already filled, so the repeated
                // calls for sprite 44 do nothing.
                loadSprite(44, 31);
                loadSprite(20, 7);
                loadSprite(22, 9);
                loadSprite(43, 30);
                loadSprite(44, 31);
                loadSprite(44, 31);
                return;

            case 9:
                loadSprite(19, 6);
                return;

            case 10:
                clearResource();
                return;

            case 11:
                // The splash image is created only once and only for target 0; a failed load is
                // ignored, and the splash stays null.
                if (splashImage == null && loadTarget == 0)
                {
                    try
                    {
                        splashImage = Image.createImage("/sp");
                        return;
                    }
                    catch (Exception e)
                    {
                        return;
                    }
                }
                break;

            case 12:
                return;

            case 13:
                return;

            case 14:
                // For targets 1 to 3, this drops the group-2 sound slots and reloads group 0;
                // unloadGroup also stops any sound that is playing.
                switch (loadTarget)
                {
                    case 1:
                    case 2:
                    case 3:
                        unloadGroup(2);
                        loadSoundGroup(0);
                        break;

                    default:
                        break;
                }
                return;

            case 15:
                switch (loadTarget)
                {
                    case 0:
                        setGameState(2);
                        break;

                    case 1:
                        resetSession();
                        setGameState(26);
                        break;

                    case 2:
                        // buyPending is set before the route opens, so setActiveRoute and later
                        // pushState calls do not preset the timers to 5000.
                        buyPending = true;
                        setActiveRoute(intBuffer, 1);

                        if (extrasEnabled)
                        {
                            animatedSprites = new AnimatedSprite[5];
                            loadResource("/si", true);
                            loadSprite(65, 15);
                            sprites[65].buildImage(0, 0, -1, -1);
                            clearResource();
                        }

                        setGameState(3);
                        break;

                    case 4:
                        setGameState(22);
                        break;

                    default:
                        break;
                }

                // Clears the loading flag and resets the target, so a load started without setting
                // loadTarget enters state 3.
                loadTarget = 2;
                loadingActive = false;
                break;

            default:
                break;
        }
    }

    private static void drawLoading(Graphics graphics)
    {
        // Clears the full 176×204 area used as the screen size throughout this class.
        graphics.setColor(132387);
        graphics.setClip(0, 0, 176, 204);
        graphics.fillRect(0, 0, 176, 204);

        if (loadProgress < 0)
        {
            return;
        }

        // The step count reaches 15 against a total of 14, so drawLoadingBar's cap keeps the bar
        // inside its track.
        drawLoadingBar(graphics, loadProgress, 14);
    }

    private static void drawLoadingBar(Graphics graphics, int step, int total)
    {
        drawBackground(graphics, 0, 0, 50, 153, false, false);

        int width;

        // Width scales linearly: step 7 of 14 gives 161*7/14 = 80, and step 15 gives 172, which is
        // capped to 161.
        if ((width = 161 * step / total) > 161)
        {
            width = 161;
        }

        graphics.setColor(132387);
        graphics.fillRect(16, 145, 148, 16);
        // The clip reveals the bar sprite only up to 7+width pixels from the left, so the bar
        // grows without a separate image per step.
        graphics.setClip(0, 0, 7 + width, 204);
        sprites[9].drawFrame(graphics, 0, 88, 153, 0);
        graphics.setClip(0, 0, 176, 204);

        try
        {
            // Chunk 105 is decoded as UTF-8; any exception, including an unsupported encoding,
            // just skips the label.
            sprites[3].drawString(graphics, new String(getChunkBytes(105), "UTF-8"), 88, 153, 3);
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    private static void drawHelpPage(Graphics graphics)
    {
        // Pages below 1 show only a title and text, with text id 267+helpPage.
        if (helpPage < 1)
        {
            drawMessage(graphics, 2, -1, -1, 650, 267 + helpPage);
            return;
        }

        if (helpPage < 11)
        {
            int page;

            if ((page = helpPage - 1) == 18)
            {
                page++;
            }

            if (page == 19 || page == 19 || page == 19 || page == 19)
            {
                page -= 13;
            }

            // Pages 1 to 10 pair frame page of sprite 16 with title 533+page and text 565+page;
            // for example, helpPage 3 gives page 2, frame 2, title 535 and text 567.
            drawMessage(graphics, 2, 16, page, 533 + page, 565 + page);
            return;
        }

        int page;

        // Only helpPage 12 to 15 match a case here; 11 and anything above 15 draw nothing.
        switch (page = helpPage - 11)
        {
            case 1:
                drawMessage(graphics, 2, 73, 0, 648, 364);
                return;

            case 2:
                drawMessage(graphics, 2, 62, 6, 647, 366);
                return;

            case 3:
                drawMessage(graphics, 2, 78, 12, 646, 367);
                return;

            case 4:
                drawMessage(graphics, 2, 56, 13, 645, 369);
                break;

            default:
                break;
        }
    }

    // Draws an optional title, sprite frame and wrapped text, centred vertically as one block
    private static void drawMessage(Graphics graphics, int font, int spriteIndex, int frame, int titleId, int textId)
    {
        // A negative titleId, spriteIndex or textId leaves that part out of both the height total
        // and the drawing.
        sprites[font].prepare();

        int frameX = 0;
        int frameY = 0;
        int frameWidth = 0;
        int frameHeight = 0;
        int totalHeight = 0;
        short[] lines = null;

        if (titleId >= 0)
        {
            totalHeight = 0 + (sprites[font].getFontHeight() + 7);
        }

        if (spriteIndex >= 0)
        {
            // Frame bounds come back as left, top, right and bottom in Indicator.bounds, so width
            // and height are differences and the stored offsets re-align the frame when it is
            // drawn.
            sprites[spriteIndex].getFrameBounds(Indicator.bounds, frame, 0, 0, 0);
            frameX = Indicator.bounds[0];
            frameY = Indicator.bounds[1];
            frameWidth = Indicator.bounds[2] - frameX;
            frameHeight = Indicator.bounds[3] - frameY;
            totalHeight += frameHeight + 7;
        }

        if (textId >= 0)
        {
            // Wraps at 169 pixels; the block grows by lines[0]+1 rows, each fontHeight+lineSpacing
            // tall.
            lines = sprites[font].wrapText(getChunkBytes(textId), 169);
            totalHeight += (lines[0] + 1) * (sprites[font].getFontHeight() + sprites[font].lineSpacing);
        }

        // Subtraction binds tighter than the shift, so this is (137-total)/2; a 57-pixel block
        // starts at y 40.
        int drawY = 137 - totalHeight >> 1;

        if (titleId >= 0)
        {
            // 17 is the MIDP Graphics value for HCENTER|TOP, used with x 88, the centre of the
            // 176-pixel width.
            sprites[font].drawString(graphics, getText(titleId), 88, drawY, 17);
            drawY += sprites[font].getFontHeight() + 7;
        }

        if (spriteIndex >= 0)
        {
            // Subtracting frameX and half the width centres the frame on x 88 whatever its drawing
            // origin.
            sprites[spriteIndex].drawFrame(graphics, frame, 88 - frameX - (frameWidth >> 1), drawY - frameY, 0);
            drawY += frameHeight + 7;
        }

        if (textId >= 0)
        {
            // Text bytes are fetched again, so the same chunk must give the same lines computed
            // above.
            sprites[font].drawWrappedText(graphics, getChunkBytes(textId), lines, 88, drawY, 0, -1, 17);
        }
    }

    private static void loadSprite(int j, int k2)
    {
        // A filled slot is never reloaded, so a sprite must be set to null before it can be loaded
        // again.
        if (sprites[j] != null)
        {
            return;
        }

        sprites[j] = new Indicator();
        // Reads chunk k2 of whichever resource is currently open, so callers must have called
        // loadResource first.
        sprites[j].load(loadResourceChunk(k2), 0);

        if (j == 77 || j == 65 || j == 18 || j == 64 || j == 20)
        {
            // These sprites have every image built up front, after which their raw data is
            // released.
            for (int l2 = 0; l2 < sprites[j].imageCount; l2++)
            {
                sprites[j].buildImage(l2, 0, -1, -1);
            }
        
            if (j != 79) sprites[j].releaseData();
            return;
        }
        else if (j == 50 ||
                j == 58 || j == 16 ||
                j == 78 || j == 46 ||
                j == 71 || j == 56 ||
                j == 75 || j == 79 ||
                j == 67 || j == 2 ||
                j == 3 || j == 66 ||
                j == 19 || j == 88 ||
                j == 83 || j == 11 ||
                j == 99 || j == 100 ||
                j == 62 || j == 17 ||
                j == 70
               )
        {
            // Marks the sprite as keepLoaded.
            sprites[j].keepLoaded = true;
        }
        else if (j == 108)
        {
            sprites[j].remapColors(0, 2, -1);
        }
    }

    private static void clearSprites()
    {
        // Drops sprites 13, 14, 20, 22 and 23 to 44, which includes all those loaded in loading
        // steps 3 and 8.
        sprites[20] = null;
        sprites[22] = null;
        sprites[43] = null;
        sprites[44] = null;
        sprites[13] = null;
        sprites[14] = null;

        for (int j = 0; j < 20; j++)
        {
            sprites[23 + j] = null;
        }
    }

    private static void pushState()
    {
        // Pre-increments, so the saved entry sits at the new stackDepth and popState reads the
        // same slot.
        stackDepth++;
        savedScreens[stackDepth] = screenId;
        savedRoutes[stackDepth] = curTargets;
        savedPositions[stackDepth] = cursor;

        // A pushed screen always starts with the cursor on entry 1.
        cursor = 1;

        blinkTimer = 0;
        elapsed = 0L;

        // When no purchase is pending, both timers are preset to 5000 instead of 0.
        if (!buyPending)
        {
            blinkTimer = 5000;
            elapsed = 5000L;
        }

        animFrames = 8;
        animIndex = 0;
    }

    private static void popState()
    {
        // Screen 14 is restored without reactivating its saved route, so curTargets keeps whatever
        // is current.
        if (savedScreens[stackDepth] != 14)
        {
            setActiveRoute(savedRoutes[stackDepth], savedPositions[stackDepth]);
        }

        setGameState(savedScreens[stackDepth]);
        stackDepth--;

        blinkTimer = 0;
        elapsed = 0L;
        animSpeed = -1;

        // Marks the cursorY bits plus 0x1C00, the same bits setActiveRoute sets, so the restored
        // screen is redrawn.
        dirtyFlags = cursorY;
        dirtyFlags |= 0x1C00;

        // Returning to battleRoute or intBuffer clears buyPending, so the block below presets the
        // timers to 5000 and sets buyPending again.
        if (curTargets == battleRoute ||
                curTargets == intBuffer)
        {
            buyPending = false;
        }

        if (!buyPending)
        {
            blinkTimer = 5000;
            elapsed = 5000L;
            buyPending = true;
        }
    }

    private static void resetStates()
    {
        // Stack slots 0 to 7 are cleared; routes and positions go null and zero, while
        // savedScreens is left as it is.
        stackDepth = -1;

        blinkTimer = 0;
        elapsed = 0L;

        for (int j = 0; j < 8; j++)
        {
            savedRoutes[j] = null;
            savedPositions[j] = 0;
        }
    }

    private static void openRoute(int aTargets[])
    {
        // intBuffer and emptyRow replace the current route without saving it, so popState cannot
        // return from them.
        if (aTargets == intBuffer ||
                aTargets == emptyRow)
        {
            blinkTimer = 0;
            elapsed = 0L;
        }
        else
        {
            pushState();
        }

        // List screens other than exitScreen open with the cursor on entry 2, and all others on
        // entry 1.
        if (isListScreen(aTargets) &&
                aTargets != exitScreen)
        {
            setActiveRoute(aTargets, 2);
        }
        else
        {
            setActiveRoute(aTargets, 1);
        }

        if (!buyPending)
        {
            blinkTimer = 5000;
            elapsed = 5000L;
        }
    }

    private static int findEntry(int aTargets[], int j)
    {
        // Scans only the entry slots 1 to length-3 and matches the low 16 bits, ignoring the flag
        // bits; it returns the first match or -1.
        for (int l = 1; l < aTargets.length - 2; l++)
        {
            if ((aTargets[l] & 0xFFFF) == j)
            {
                return l;
            }
        }
      
        return -1;
    }

    private static void setActiveRoute(int arr[], int k2)
    {
        // Every route change resets the animation to frame 0 of 8 and marks the 0x1C00 redraw
        // bits.
        dirtyFlags = 7 << 10;
        animFrames = 8;
        animIndex = 0;
        
        if(arr == altTargets)
        {
            if (SoundPlayer.isPlaying(12))
            {
                SoundPlayer.stopAll();
            }

              // Clears both 0x80000 and 0x10000 on entry 54 of altTargets.
              arr[findEntry(arr, 54)] &= ~0x90000;
        }
        
        if (arr == intBuffer)
        {
            // Sound 12 is restarted only if it is not already playing and no refresh was
            // requested; the refresh request is consumed either way.
            if (!SoundPlayer.isPlaying(12) && !needsRefresh)
            {
                choiceIndex = -1;
                SoundPlayer.stopAll();
                SoundPlayer.play(12, 1);
            }

            needsRefresh = false;

            int i1 = findEntry(arr, 26);
            int j1 = findEntry(arr, 617);
            int k1 = findEntry(arr, 24);

            // When levelData[0] is 0, entries 26 and 24 get 0x20000 and 617 is cleared and becomes
            // the default cursor; otherwise 24 and 26 are cleared, 617 is set and 26 becomes the
            // default. An explicit cursor other than 1 is kept.
            if (levelData[0] == 0)
            {
                if (i1 >= 0)
                {
                    arr[i1] |= 0x20000;
                }

                if (k1 >= 0)
                {
                    arr[k1] |= 0x20000;
                }

                if (j1 >= 0)
                {
                    arr[j1] &= ~0x20000;

                    if (k2 == 1)
                    {
                        k2 = j1;
                    }
                }
            }
            else
            {
                if (k1 >= 0)
                {
                    arr[k1] &= ~0x20000;
                }

                if (j1 >= 0)
                {
                    arr[j1] |= 0x20000;
                }

                if (i1 >= 0)
                {
                    arr[i1] &= ~0x20000;

                    if (k2 == 1)
                    {
                        k2 = i1;
                    }
                }
            }
        }
        else if (arr == battleRoute)
        {
            int j2 = findEntry(arr, 24);
            int i2 = findEntry(arr, 37);
            int l1 = findEntry(arr, 40);
            int k3 = findEntry(arr, 43);
            
            // All four entries are cleared first; outside mode 9, entries 24, 37 and 40 get
            // 0x20000 again, so only 43 stays cleared.
            arr[j2] &= ~0x20000;
            arr[i2] &= ~0x20000;
            arr[l1] &= ~0x20000;
            arr[k3] &= ~0x20000;

            if(mode != 9)
            {
                arr[j2] |= 0x20000;
                arr[i2] |= 0x20000;
                arr[l1] |= 0x20000;
            }
        }
        else if (arr == menuSecond)
        {
            for (int j = 0; j < 5; j++)
            {
                int l2;
      
                if ((l2 = findEntry(arr, optionIndices[j])) < 0)
                {
                    continue;
                }
          
                boolean flag = true;

                // An option's 0x10000 bit is cleared only if all four of its completedFlags are
                // true; for example, option 2 checks flags 8 to 11.
                for (int k3 = 0; k3 < 4; k3++)
                {
                    if (!completedFlags[j * 4 + k3])
                    {
                        flag = false;
                    }
                }
          
                if (flag)
                {
                    arr[l2] &= ~0x10000;
                }
                else
                {
                    arr[l2] |= 0x10000;
                }
            }
        
            int i2 = findEntry(arr, 629);

            // Entry 629 has 0x10000 cleared only when levelData[7] equals 10.
            if (levelData[7] == 10)
            {
                arr[i2] &= ~0x10000;
            }
            else
            {
                arr[i2] |= 0x10000;
            }
        }

        curTargets = arr;
        cursor = k2;
        lineCount = 0;
        hasTools = 0;

        // Entries with 0x20000 are not counted at all; of the rest, those with 0x80000 count as
        // lines but not in hasTools.
        for (int j = 1; j <= curTargets.length - 3; j++)
        {
            if ((curTargets[j] & 0x20000) == 0)
            {
                lineCount++;

                if ((curTargets[j] & 0x80000) == 0)
                {
                    hasTools++;
                }
            }
        }

        // 0xA0000 is 0x80000|0x20000. The cursor walks forward, wrapping from length-3 back to 1,
        // until it reaches an entry with neither bit. The hasTools check guarantees such an entry
        // exists, so the loop ends.
        if (hasTools > 0)
        {
            while ((curTargets[cursor] & 0xA0000) != 0)
            {
                cursor++;

                if (cursor > curTargets.length - 3)
                {
                    cursor = 1;
                }
            }
        }

        columnCount = computeRouteSize();
        updateScrollOffset();

        animSpeed = -1;
        // The last two route slots are taken as footerX and endIndex.
        footerX = curTargets[curTargets.length - 2];
        endIndex = curTargets[curTargets.length - 1];
    }

    // Label 3 means no label on that side; the first argument goes right, the second left
    private static void drawHud(final Graphics graphics, final int rightLabel, final int leftLabel)
    {
        final int left = leftLabel;
        final int right = rightLabel;
        int savedPalette;

        // In compact mode on screen 14, the bottom strip is left as it is; otherwise a 10-pixel
        // strip at y 194 is filled and frame 14 of sprite 6 is drawn centred on it.
        if (compactHud)
        {
            savedPalette = sprites[2].palette;

            if (screenId != 14)
            {
                graphics.setColor(bgColor);
                graphics.fillRect(0, 194, 176, 10);
                sprites[6].drawFrame(graphics, 14, 88, 194, 0);
            }
        }
        else
        {
            graphics.setColor(bgColor);
            graphics.fillRect(0, 194, 176, 10);
            sprites[6].drawFrame(graphics, 14, 88, 194, 0);
            savedPalette = sprites[2].palette;
        }

        if (left != 3)
        {
            // Left labels are anchored at x 2 and right labels at x 168, both on y 203; the values
            // 36 and 40 equal MIDP's LEFT|BOTTOM and RIGHT|BOTTOM.
            sprites[2].drawText(graphics, getChunkBytes(left), 2, 203, 36);
        }

        if (right != 3)
        {
            sprites[2].drawText(graphics, getChunkBytes(right), 168, 203, 40);
        }

        // Restores the palette of sprite 2 as it was before the labels were drawn.
        sprites[2].setPalette(savedPalette);
    }

    private static int computeRouteSize()
    {
        // Returns 3 for the three small menus, 7 for battleRoute and 100 for every other route.
        if (curTargets == intBuffer ||
              curTargets == menuSecond || curTargets == altTargets)
        {
            return 3;
        }
        else if (curTargets == battleRoute)
        {
            return 7;
        }

        return 100;
    }

    private static int getHudCenter()
    {
        // List screens other than intBuffer and altTargets centre on x 129; everything else uses
        // 88, half the 176-pixel width.
        if (curTargets == intBuffer || curTargets == altTargets)
        {
            return 88;
        }
        else if (isListScreen(curTargets))
        {
            return 129;
        }
        return 88;
    }
}
