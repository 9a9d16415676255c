import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

/**
 * All state is static. Measuring and drawing share menuState and the four bound fields, and
 * drawing uses the last Graphics given to setGraphics, so calls must not overlap.
 */
public final class GameScreen extends FullCanvas implements Runnable {
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static int frameCount2;
    public static byte[] charIndex;
    public static byte extraSpacing;
    public static short[] lineBreaks = new short[100];
    public static int selectedIndex = -1;
    public static int hoverIndex = -1;
    public static int menuState = 0; // 1 = measure, 0 = Draw
    public static int score;
    public static int lives2;
    public static int level;
    public static int timer;
    public static String version = "x.x.x";
    public static boolean firstFrame = true;
    public static long startTime;
	public static Object[][] particles;
    public static long lastUpdate;
	
    /**
     * Reads a little-endian block into data slots. data[0] must already be an int[] of at least 9
     * entries, and data[3] a short[] before the palette branch. Each section is a 16-bit count
     * followed by arrays back to back; a count of 0 leaves that section's slots unset.
     */
    private static void parseFont(Object[] data, byte[] buffer, int offset) {
        int cursor = offset + 1; // skip first byte
        int count;
        int i;
        // Read frame count, then frame widths and heights as 16-bit little-endian values
        ((int[]) data[0])[1] = (buffer[cursor++] & 0xFF) | ((buffer[cursor++] & 0xFF) << 8);
        if (((int[]) data[0])[1] > 0) {
            // Sizes are stored as shorts, but every reader masks them with 0xFF, so only 0..255
            // takes effect.
            data[6] = new short[((int[]) data[0])[1]];
            data[7] = new short[((int[]) data[0])[1]];
            for (i = 0; i < ((int[]) data[0])[1]; i++) {
                int frameWidth = (buffer[cursor++] & 0xFF) | ((buffer[cursor++] & 0xFF) << 8);
                ((short[]) data[6])[i] = (short) frameWidth;
            }
            for (i = 0; i < ((int[]) data[0])[1]; i++) {
                int frameHeight = (buffer[cursor++] & 0xFF) | ((buffer[cursor++] & 0xFF) << 8);
                ((short[]) data[7])[i] = (short) frameHeight;
            }
        }
        // Read part data
        count = (buffer[cursor++] & 0xFF) | ((buffer[cursor++] & 0xFF) << 8);
        if (count > 0) {
            data[13] = new byte[count]; // frame index
            data[14] = new byte[count]; // x
            data[15] = new byte[count]; // y
            data[17] = new byte[count]; // flags
            // The four arrays of count bytes each are stored back to back in the order frame
            // index, x, y, flags.
            System.arraycopy(buffer, cursor, (byte[]) data[13], 0, count);
            cursor += count;
            System.arraycopy(buffer, cursor, (byte[]) data[14], 0, count);
            cursor += count;
            System.arraycopy(buffer, cursor, (byte[]) data[15], 0, count);
            cursor += count;
            System.arraycopy(buffer, cursor, (byte[]) data[17], 0, count);
            cursor += count;
        }
        // Read part counts per frame and build their start offsets
        count = (buffer[cursor++] & 0xFF) | ((buffer[cursor++] & 0xFF) << 8);
        if (count > 0) {
            data[9] = new byte[count]; 
            data[10] = new short[count];
            System.arraycopy(buffer, cursor, (byte[]) data[9], 0, count);
            cursor += count;
            short currentOffset;
            int index;
            currentOffset = 0;
            // Prefix sums of the per-list part counts: counts 3, 2, 4 give starts 0, 3, 5.
            for (index = 0; index < count; index++) {
                ((short[]) data[10])[index] = currentOffset;
                currentOffset += ((byte[]) data[9])[index] & 0xFF;
            }
        }
        // Read glyph placement data
        count = (buffer[cursor++] & 0xFF) | ((buffer[cursor++] & 0xFF) << 8);
        if (count > 0) {
            data[20] = new byte[count]; 
            data[21] = new byte[count]; 
            data[22] = new byte[count]; 
            data[23] = new byte[count]; 
            data[24] = new byte[count]; 
            System.arraycopy(buffer, cursor, (byte[]) data[20], 0, count);
            cursor += count;
            System.arraycopy(buffer, cursor, (byte[]) data[21], 0, count);
            cursor += count;
            System.arraycopy(buffer, cursor, (byte[]) data[22], 0, count);
            cursor += count;
            System.arraycopy(buffer, cursor, (byte[]) data[23], 0, count);
            cursor += count;
            System.arraycopy(buffer, cursor, (byte[]) data[24], 0, count);
            cursor += count;
        }
        // Read placement counts per glyph and build their start offsets
        count = (buffer[cursor++] & 0xFF) | ((buffer[cursor++] & 0xFF) << 8);
        if (count > 0) {
            data[18] = new byte[count]; 
            data[19] = new short[count]; 
            System.arraycopy(buffer, cursor, (byte[]) data[18], 0, count);
            cursor += count;
            short currentOffset;
            int index;
            currentOffset = 0;
            for (index = 0; index < count; index++) {
                ((short[]) data[19])[index] = currentOffset;
                currentOffset += ((byte[]) data[18])[index];
            }
        }
        cursor++; // skip two bytes
        cursor++;
        // Read 32-bit flags
        ((int[]) data[0])[3] =
            (buffer[cursor++] & 0xFF) |
            ((buffer[cursor++] & 0xFF) << 8) |
            ((buffer[cursor++] & 0xFF) << 16) |
            ((buffer[cursor++] & 0xFF) << 24);
        // Bit 24 gates palettes and pixel data. Without it data[26], data[28] and data[29] stay
        // unset and decodeBitmap returns null.
        if ((((int[]) data[0])[3] & 0x1000000) != 0) { // Check if palette present
            short codec;
            codec = (short) ((buffer[cursor++] & 0xFF) | ((buffer[cursor++] & 0xFF) << 8));
            ((int[]) data[0])[4] = buffer[cursor++] & 0xFF; // palette count
            ((int[]) data[0])[5] = buffer[cursor++] & 0xFF; // palette length
            data[26] = new short[1][]; 
            for (i = 0; i < ((int[]) data[0])[4]; i++) {
                ((short[][]) data[26])[i] = new short[((int[]) data[0])[5]];
                // Only codec 0x4444 reads entries. Any other codec leaves them zero and does not
                // advance the cursor.
                if (codec == 0x4444) { // 4-bit ARGB palette entries
                    for (int j = 0; j < ((int[]) data[0])[5]; j++) {
                        int v = (buffer[cursor++] & 0xFF) |
                                ((buffer[cursor++] & 0xFF) << 8);
                        ((short[][]) data[26])[i][j] = (short)(v & 0xFFFF);
                    }
                }
            }
            ((short[]) data[3])[0] = (short) ((buffer[cursor++] & 0xFF) | ((buffer[cursor++] & 0xFF) << 8));
            // Mask and shift for the run-length bytes. Palette length 16 gives mask 15 and 4 bits,
            // length 5 gives mask 7 and 3 bits, and length 1 gives mask 0 and 0 bits, so every
            // byte is then pure run length.
            if (((short[]) data[3])[0] == 0x64f0) { 
                // bit mask and bit count needed to hold a palette index
                int dkeypix = ((int[]) data[0])[5] - 1;
                ((int[]) data[0])[7] = 1;
                ((int[]) data[0])[8] = 0;
                while (dkeypix != 0) {
                    dkeypix >>= 1;
                    ((int[]) data[0])[7] <<= 1;
                    ((int[]) data[0])[8]++;
                }
                ((int[]) data[0])[7]--;
            }
            // The first pass walks the frame sizes without moving cursor, to total them and record
            // each frame's start in data[29]. The second pass copies every frame into the single
            // array data[28]. Sizes 10 and 6 give starts 0 and 10 and 16 bytes in all.
            if (((int[]) data[0])[1] > 0) { 
                data[29] = new int[((int[]) data[0])[1]]; 
                int dataSize = 0;
                int frameOffset = cursor;
                for (i = 0; i < ((int[]) data[0])[1]; i++) {
                    count = (buffer[frameOffset++] & 0xFF) |
                            ((buffer[frameOffset++] & 0xFF) << 8);
                    ((int[]) data[29])[i] = dataSize;
                    frameOffset += count;
                    dataSize += count;
                }
                data[28] = new byte[dataSize]; 
                for (i = 0; i < ((int[]) data[0])[1]; i++) {
                    count = (buffer[cursor++] & 0xFF) |
                            ((buffer[cursor++] & 0xFF) << 8);
                    System.arraycopy(buffer, cursor, (byte[]) data[28], ((int[]) data[29])[i], count);
                    cursor += count;
                }
            }
        }
        System.gc();
    }
    
    private static int getPixelAlpha(Object[] data, int index, int offset) {
        return ((byte[]) data[21])[((short[]) data[19])[index] + offset] & 0xff;
    }

    private static int getGlyphAdvance(Object[] data, int index) {
        return ((byte[]) data[18])[index] & 0xff;
    }

    private static int getFrameCount(Object[] data, int index) {
        return ((byte[]) data[9])[index] & 0xff;
    }

    private static int getFrameWidth(Object[] data, int index) {
        return ((short[]) data[6])[index] & 0xff;
    }

    private static int getFrameHeight(Object[] data, int index) {
        return ((short[]) data[7])[index] & 0xff;
    }

    /**
     * Measures part list index at the origin into the shared scratch array data[30], which the
     * next call overwrites. If no frame has a non-zero size, the result is -0x3200000.
     */
    private static int getTextWidth(Object[] data, int index) {
        measure(data, (int[])data[30], index, 0, 0, 0);
        return ((int[])data[30])[2] - ((int[])data[30])[0];
    }

    private static int getTextHeight(Object[] data, int index) {
        measure(data, (int[])data[30], index, 0, 0, 0);
        return ((int[])data[30])[3] - ((int[])data[30])[1];
    }

    private static int getOffsetX(Object[] data, int index, int offset) {
        return ((byte[]) data[14])[((short[]) data[10])[index] + offset];
    }

    private static int getOffsetY(Object[] data, int index, int offset) {
        return ((byte[]) data[15])[((short[]) data[10])[index] + offset];
    }

    /**
     * menuState 1 makes drawClipped widen these four statics to cover each non-empty frame instead
     * of drawing. They start at plus or minus 0x1900000 so the first frame replaces them. The
     * output order is min x, min y, max x, max y. menuState must return to 0 for drawClipped to
     * draw again.
     */
    private static void measure(Object[] data, int[] outMeasurement, int index, int x, int y, int transform) {
        score = 0x1900000;
        lives2 = 0x1900000;
        level = -0x1900000;
        timer = -0x1900000;
        menuState = 1;
        drawAllParts(data, index, x, y, transform);
        menuState = 0;
        outMeasurement[0] = score;
        outMeasurement[1] = lives2;
        outMeasurement[2] = level;
        outMeasurement[3] = timer;
    }

    /**
     * Must run with the current Graphics before drawClipped, which draws through the static
     * directGraphics.
     */
    private static void setGraphics(Graphics g) {
        graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(graphics);
    }

    private static void drawText(Object[] data, Graphics g, byte[] stringIndex, int index, int x, int y) {
        setGraphics(g);
        drawTextBytes(data, stringIndex, index, x, y);
    }

    private static void drawFrames(Object[] data, Graphics g, int index, int x, int y, int transform) {
        setGraphics(g);
        drawAllParts(data, index, x, y, transform);
    }

    private static void drawGlyphs(Object[] data, Graphics g, int index, int x, int y, int transform) {
        setGraphics(g);
        drawPartDefault(data, index, x, y, transform);
    }

    /**
     * data[19] gives the glyph's first placement. data[20] plus bits 0xc0 of data[24] name a
     * 10-bit part list, data[22] and data[23] are signed offsets, and data[24]'s low nibble is
     * XORed into the transform. Unlike drawPart, rotation neither swaps axes nor subtracts sizes.
     */
    private static void drawGlyph(Object[] data, Graphics g, int index, int abstractCharIndex, int x, int y, int transform) {
        setGraphics(g);
        int vertStart;
        int newX, newY;
        index = ((short[]) data[19])[index] + abstractCharIndex;
        vertStart = ((byte[]) data[20])[index] & 0xFF;
        vertStart = (vertStart | ((((byte[]) data[24])[index] & 0xc0) << 2));
        if ((transform & 4) != 0) {
            if ((transform & 1) != 0)
                newX = x - ((byte[]) data[22])[index];
            else
                newX = x + ((byte[]) data[22])[index];
            if ((transform & 2) != 0)
                newY = y - ((byte[]) data[23])[index];
            else
                newY = y + ((byte[]) data[23])[index];
        } else {
            if ((transform & 1) != 0)
                newX = x - ((byte[]) data[22])[index];
            else
                newX = x + ((byte[]) data[22])[index];
            if ((transform & 2) != 0)
                newY = y - ((byte[]) data[23])[index];
            else
                newY = y + ((byte[]) data[23])[index];
        }
        drawAllParts(data, vertStart, newX, newY, transform ^ (((byte[]) data[24])[index] & 0x0f));
    }

    private static void drawAllParts(Object[] data, int index, int x, int y, int transform) {
        int j = (((byte[]) data[9])[index] & 0xFF);
        for (int i = 0; i < j; i++)
            drawPart(data, index, i, x, y, transform);
    }

    private static void drawPart(Object[] data, int index, int abstractCharIndex, int x, int y, int transform) {
        int vertStart;
        int frame;
        int newX, newY;
        frame = ((short[]) data[10])[index] + abstractCharIndex;
        index = ((byte[]) data[17])[frame] & 0xFF;
        vertStart = ((byte[]) data[13])[frame] & 0xFF;
        // Bits 0xc0 of the flags byte become bits 8 and 9 of the index, so the range is 0..1023;
        // frame byte 5 with flags 0x40 selects 261. Bit 0x10 makes the index another part list
        // drawn recursively, and the low nibble is XORed into the transform. Part lists must not
        // reach themselves through such references, or the recursion never ends.
        vertStart = (vertStart | (((index & 0xc0) << 2)));
        if ((transform & 4) != 0) {
            // rotated: the x offset moves along y and the y offset along x
            if ((index & 0x10) != 0) {
                if ((transform & 1) != 0)
                    newY = y - ((byte[]) data[14])[frame];
                else
                    newY = y + ((byte[]) data[14])[frame];
                if ((transform & 2) != 0)
                    newX = x - ((byte[]) data[15])[frame];
                else
                    newX = x + ((byte[]) data[15])[frame];
            } else {
                if ((transform & 1) != 0)
                    newY = y - (((byte[]) data[14])[frame] + (((short[]) data[6])[vertStart] & 0xff));
                else
                    newY = y + ((byte[]) data[14])[frame];
                if ((transform & 2) != 0)
                    newX = x - (((byte[]) data[15])[frame] + (((short[]) data[7])[vertStart] & 0xff));
                else
                    newX = x + ((byte[]) data[15])[frame];
            }
        } else {
            if ((index & 0x10) != 0) {
                if ((transform & 1) != 0)
                    newX = x - ((byte[]) data[14])[frame];
                else
                    newX = x + ((byte[]) data[14])[frame];
                if ((transform & 2) != 0)
                    newY = y - ((byte[]) data[15])[frame];
                else
                    newY = y + ((byte[]) data[15])[frame];
            } else {
                // A flipped frame also subtracts its own width or height so it mirrors about the
                // anchor. Offset 3 and width 10 give x - 13, covering the span x + 3..x + 13
                // covered unflipped. Nested part lists skip this because their own parts apply the
                // flip.
                if ((transform & 1) != 0)
                    newX = x - (((byte[]) data[14])[frame] + (((short[]) data[6])[vertStart] & 0xff));
                else
                    newX = x + ((byte[]) data[14])[frame];
                if ((transform & 2) != 0)
                    newY = y - (((byte[]) data[15])[frame] + (((short[]) data[7])[vertStart] & 0xff));
                else
                    newY = y + ((byte[]) data[15])[frame];
            }
        }
        if ((index & 0x10) != 0) {
            drawAllParts(data, vertStart, newX, newY, transform ^ (index & 0x0f));
            return;
        }
        drawPartDefault(data, vertStart, newX, newY, transform ^ (index & 0x0f));
    }

    private static void drawPartDefault(Object[] data, int index, int x, int y, int transform) {
        drawClipped(data, index, x, y, transform, -1, -1);
    }

    private static void drawClipped(Object[] data, int index, int x, int y, int transform, int blend, int alpha) {
        int frameWidth = ((short[]) data[6])[index] & 0xFF;
        int frameHeight = ((short[]) data[7])[index] & 0xFF;
        if (frameWidth > 0 && frameHeight > 0) {
            if (menuState == 1) {
                if (x < score) score = x;
                if (y < lives2) lives2 = y;
                // A 90 degree rotation swaps the frame's extent, so height runs along x and width
                // along y.
                if ((transform & 4) != 0) {
                    if (x + frameHeight > level) level = x + frameHeight;
                    if (y + frameWidth > timer) timer = y + frameWidth;
                } else {
                    if (x + frameWidth > level) level = x + frameWidth;
                    if (y + frameHeight > timer) timer = y + frameHeight;
                }
                return;
            } else if (menuState == 0) {
                int clipX, clipY, clipWidth, clipHeight;
                clipX = graphics.getClipX();
                clipY = graphics.getClipY();
                clipWidth = graphics.getClipWidth();
                clipHeight = graphics.getClipHeight();
                // Skips frames wholly outside the clip. A frame ending exactly on the left or top
                // clip edge is not skipped.
                if (x + frameWidth < clipX || y + frameHeight < clipY || x >= clipX + clipWidth || y >= clipY + clipHeight) {
                    return;
                }
            }
            // Uses a predecoded bitmap from data[31] for the active palette data[0][6] when there
            // is one; otherwise the frame is decoded on every draw.
            short[] dstRgb = null;
            if (((short[][][]) data[31]) != null)
                if(((short[][][]) data[31])[((int[]) data[0])[6]] != null)
                    dstRgb = ((short[][][]) data[31])[((int[]) data[0])[6]][index];
            if (dstRgb == null)
                dstRgb = decodeBitmap(data, index, transform);
            // Only bits 1, 2 and 4 of transform reach DirectGraphics; higher bits are ignored.
            int transform2 = 0 +
                ((transform & 1) != 0 ? 8192 : 0) + // flip horizontal
                ((transform & 2) != 0 ? 16384 : 0) + // flip vertical
                ((transform & 4) != 0 ? 90 : 0); // rotate 90
            switch (menuState) {
                case 0:
                    // pixels in 4444 ARGB format
                    directGraphics.drawPixels(dstRgb, true, 0, frameWidth, x, y,
                        frameWidth, frameHeight, transform2, 4444);
                    return;
            }
        }
    }
    
    /**
     * Copies the first frame of part list vertex into dstRgb at x, y with row stride width. Only
     * pixels with a non-zero alpha nibble are copied, so transparent pixels keep what lies
     * beneath. Nothing checks bounds, so the frame must fit inside dstRgb at that position.
     */
    private static void copyPixels(Object[] data, short[] dstRgb, int vertex, int x, int y, int width, int height) {
        int frameIndex = ((byte[]) data[13])[((short[]) data[10])[vertex]] & 0xFF;
        short[] srcRgb = null;
        if (((short[][][]) data[31]) != null)
            if(((short[][][]) data[31])[((int[]) data[0])[6]] != null)
                srcRgb = ((short[][][]) data[31])[((int[]) data[0])[6]][frameIndex];
        if (srcRgb == null)
            srcRgb = decodeBitmap(data, frameIndex, 0);
        int frameW = ((short[]) data[6])[frameIndex] & 0xFF;
        int frameH = ((short[]) data[7])[frameIndex] & 0xFF;
        int src = 0;
        for (int rows = 0; rows < frameH; rows++) {
            int dst = (rows + y) * width + x;
            for (int cols = 0; cols < frameW; cols++) {
                int srcPixel = srcRgb[src++];
                if ((srcPixel & 0xf000) > 0) // copy only pixels with alpha set
                    dstRgb[dst] = (short)srcPixel;
                dst++;
            }
        }
    }
    
    /**
     * Decodes one frame into a new 8192-entry 4444 ARGB buffer whose row stride is the frame
     * width, so width times height must not exceed 8192. Returns null when no pixel data was
     * loaded or the active palette slot is empty. With any other encoding tag the buffer stays
     * zero, which draws fully transparent.
     */
    private static short[] decodeBitmap(Object[] data, int index, int transform) {
        byte[] packedPixels;
        short[] unpackedPixels = null;
        if ((byte[]) data[28] != null && (int[]) data[29] != null) {
            int width = ((short[]) data[6])[index] & 0xff;
            int height = ((short[]) data[7])[index] & 0xff;
            packedPixels = (byte[]) data[28];
            int bytePointer = ((int[]) data[29])[index];
            int unpackedPtr = 0;
            int unpackedLength = width * height;
            int temp = 0;
            unpackedPixels = new short[8192];
            short[] palette = ((short[][]) data[26])[((int[]) data[0])[6]];
            if (palette == null) return null;
            if (((short[]) data[3])[0] == 0x64f0) {
                // Each byte: low bits select the palette colour, high bits give the extra run length
                while (unpackedPtr < unpackedLength) {
                    temp = packedPixels[bytePointer++] & 0xFF;
                    short currentPaletteColor = palette[temp & ((int[]) data[0])[7]];
                    int temp2 = temp >> ((int[]) data[0])[8];
                    // Each byte stores its run length minus one, so it writes temp2 + 1 pixels.
                    // With 4 index bits, byte 0x35 writes palette colour 5 four times. A run that
                    // passes the frame's pixel count still writes all of its pixels.
                    while (temp2-- >= 0)
                        unpackedPixels[unpackedPtr++] = currentPaletteColor;
                }
            }
        } else {
            return null;
        }
        return unpackedPixels;
    }

    private static int getFlags(Object[] data) {
        return ((byte[]) data[2])[0];
    }
    
    private static void setFlags(Object[] data, int flags) {
        ((byte[]) data[2])[0] = (byte) flags;
    }

    /**
     * Fills the shared lineBreaks array and returns it, so the next call overwrites earlier
     * results. Slot 0 holds the line count, and from slot 1 each line is a pair of break position
     * and line width. The 100 slots hold at most 49 lines.
     */
    private static short[] wrapText(Object[] data, byte[] text, int width, int startLine) {
        int numChars = text.length;
        short lineX = 0;
        short lineCount = 1;
        short lineLastLetterX = 0;
        short wordWidth = 0;
        boolean breakpossible = false;
        
        for (int pos = 0; pos < numChars; pos++) {
            int letter = text[pos] & 0xff;
            if (letter == ' ') { // space char
                // The space advance is frame 0's width plus part 0's x offset; extraSpacing is not
                // added for spaces.
                lineX += (((short[]) data[6])[0] & 255) + ((byte[]) data[14])[0]; // add space advance
                lineLastLetterX = (short) pos; // remember position of the last space
                wordWidth = 0;
                breakpossible = true;
                if (lineX > width) {
                    breakpossible = false;
                    int back = lineLastLetterX;
                    while (back >= 0 && (text[back] & 0xff) == 32) { // drop trailing spaces from the line width
                        --back;
                        lineX -= (((short[]) data[6])[0] & 255) + ((byte[]) data[14])[0];
                    }
                    while (lineLastLetterX < numChars && (text[lineLastLetterX] & 255) == 32) // eat up spaces at next line start
                        ++lineLastLetterX;
                    pos = --lineLastLetterX;
                    lineBreaks[lineCount++] = (short) (lineLastLetterX + 1); // remember line break and x measured to this point
                    lineBreaks[lineCount++] = lineX;
                    lineX = 0;
                }
            } // line break
            else if (letter == '\n') {
            	lineBreaks[lineCount++] = (short) pos; // set linebreak position
                lineBreaks[lineCount++] = lineX; // remember line length
                lineX = 0;
                wordWidth = 0;
            } else {
                int drawIndex;
                // control chars: 1 skips the next byte, 2 takes the frame index from the next byte
                if (letter < 32) {
                    if (letter == 1) {
                        pos++;
                        continue;
                    }
                    // Other control bytes below 32 add no width.
                    if (letter != 2) {
                        continue;
                    }
                    pos++;
                    drawIndex = text[pos] & 0xff;
                } else {
                    drawIndex = charIndex[letter] & 0xff;
                }
                if (drawIndex >= getFrameCount(data, 0)) {
                    // if index out of range: use the first entry
                    drawIndex = 0;
                }
                int keypix = ((byte[]) data[13])[drawIndex] & 255;
                if (keypix >= ((int[])data[0])[1]) {
                    // if frame not available: use the first entry
                    keypix = 0;
                    drawIndex = 0;
                }
                int currentLetterX;
                // Frame 0 also serves as the fallback for missing frames, measured like a space
                // plus extraSpacing.
                if (keypix == 0) {
                    currentLetterX = (((short[]) data[6])[0] & 255)
                        + ((byte[]) data[14])[0] + extraSpacing; // add user extra spacing
                } else {
                    currentLetterX = (((short[]) data[6])[keypix] & 255) // next chars width 
                        + ((byte[]) data[14])[drawIndex] // next chars left offset
                        + ((byte[]) data[14])[0]
                        + extraSpacing; // add user extra spacing
                }
                wordWidth += currentLetterX;
                // Breaks only if a space was seen since the last break, so a single word wider
                // than width stays on one overflowing line. The stored width leaves out the
                // current word, which moves to the next line, and pos resumes after the last
                // space.
                if ((lineX += currentLetterX) > width && breakpossible) {
                    breakpossible = false;
                    int back = lineLastLetterX;
                    while (back >= 0 && (text[back] & 0xff) == 32) {
                        --back;
                        lineX -= (((short[]) data[6])[0] & 255) + ((byte[]) data[14])[0];
                    }
                    lineBreaks[lineCount++] = (short)(lineLastLetterX + 1); // tell line break
                    lineBreaks[lineCount++] = (short)(lineX - wordWidth); // x pos = line without the current word
                    lineX = 0;
                    pos = lineLastLetterX; // continue after the last space
                }
            }
        }
        // A trailing newline or empty text adds no final pair.
        if (lineX != 0) {
            lineBreaks[lineCount++] = (short) numChars;
            lineBreaks[lineCount++] = lineX;
        }
        // lineCount is 1 plus 2 per line, so three pairs leave 7 and give 3 lines.
        lineBreaks[0] = (short) (lineCount / 2);
        return lineBreaks;
    }
    
    /**
     * Line n starts at lm[2n - 1], or 0 for the first line, ends at lm[2n + 1] and has width lm[2n
     * + 2]. A negative or too large totalLines draws every line from startLine on.
     */
    private static void drawTextLines(Object[] data, byte[] text, short[] lm, int x, int y, int startLine, int totalLines, int anchor, int channel) {
        int actualTotalLines = lm[0];
        if (totalLines < 0 || totalLines > actualTotalLines - startLine)
            totalLines = actualTotalLines - startLine;
        // Row height is frame 0's height plus the signed spacing byte from getFlags.
        int addHeight = (((short[]) data[7])[0] & 255) + getFlags(data); // calc. final row height
        // Anchor bits follow Graphics: 32 bottom, 2 vcenter, 8 right, 1 hcenter, and 0x2b is their
        // union. For 3 lines of height 12, bottom moves the first line up 24 and vcenter moves it
        // up 12.
        if ((anchor & 32) != 0) // if anchor=bottom 
            y -= addHeight * (totalLines - 1);
        else if ((anchor & 2) != 0) // if anchor=vcenter
            y -= (addHeight * (totalLines - 1)) >> 1;
        ((int[])data[0])[0] = ((int[])data[0])[6]; // save active palette
        int lineNum = 0;
        while (lineNum < totalLines) {
            selectedIndex = startLine > 0 ? lm[2 * (startLine - 1) + 1] : 0; // line start char index
            hoverIndex = lm[2 * startLine + 1]; // line end char index
            if (text[selectedIndex] == 10) // skip linefeed at line start
                selectedIndex++;
            int newX = x;
            int newY = y + lineNum * addHeight;
            // Horizontal alignment uses each line's own width, so every line is aligned on its
            // own.
            if ((anchor & 0x2b) != 0) {
                if ((anchor & 8) != 0) // right
                    newX -= lm[2 * (startLine + 1)];
                else if ((anchor & 1) != 0) // hcenter
                	newX -= lm[2 * (startLine + 1)] >> 1;
                if ((anchor & 32) != 0) // bottom
                	newY -= ((short[]) data[7])[1] & 255;
                else if ((anchor & 2) != 0) // vcenter
                	newY -= (((short[]) data[7])[1] & 255) >> 1;
            }
            ((boolean[])data[1])[0] = false;
            drawTextLine(data, text, newX, newY, 0, channel);
            lineNum++;
            startLine++;
        }
        selectedIndex = -1; // mark end of internal printing
        hoverIndex = -1; // mark end of internal printing
        ((int[])data[0])[6] = ((int[])data[0])[0]; // restore active palette
    }
}
