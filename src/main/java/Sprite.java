import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The font and sprite-sheet renderer of GameCanvas and GameWorld (GameWorld calls it Indicator).
 * It reads the resource layout GameScreen's parseFont reads: modules (pixel blocks) with their
 * sizes, frames made of parts (a module or a nested frame, with an offset and flip flags), the
 * animation tables (skipped here), 4444 ARGB palettes and run-length pixels. A font is frame 0:
 * its part g is glyph g, charMap turns a text byte into a glyph, and module 0 gives the space
 * width and the line height. Drawing goes through MIDP 2.0 images on the current Graphics.
 */
public class Sprite {
    /** The current Graphics; draws that take a Graphics also make it the current one. */
    public static Graphics graphics;
    /** Font map, text byte to glyph index. */
    public static byte[] charMap;
    /** The line table the last wrapText call made. */
    public static short[] lineBreaks;
    /** A left, top, right, bottom buffer for getBounds. */
    public static int[] bounds = new int[4];
    /** Width of the last text measured or drawn by drawString, drawText or stringWidth. */
    public static int textWidth;
    /** Index of the first byte that drawString and drawText draw. */
    public static int textOffset;
    private static int textHeight;
    /** Frame flags 0..7 (1 flip x, 2 flip y, 4 rotate 90 after the flips) as MIDP transforms. */
    private static final int[] TRANSFORMS = {0, 2, 1, 3, 6, 4, 7, 5};

    public int palette;
    public byte lineSpacing;
    /** Number of palettes, each of which can get its own set of cached images. */
    public int imageCount;
    /** Cached module images, [palette][module]. */
    public Image[][] images;
    /** When set, every module decoded for a draw is kept in images. */
    public boolean keepLoaded;

    private short[] moduleWidth = new short[0];
    private short[] moduleHeight = new short[0];
    private byte[] partModule = new byte[0];
    private byte[] partX = new byte[0];
    private byte[] partY = new byte[0];
    private byte[] partFlags = new byte[0];
    private byte[] framePartCount = new byte[0];
    private short[] frameFirstPart = new short[0];
    private short[][] palettes;
    private byte[] stepFrame, stepTime, stepX, stepY, stepFlags, animSteps = new byte[0];
    private short[] animFirstStep;
    private int pixelFormat;
    private int indexMask;
    private int indexBits;
    private byte[] pixels;
    private int[] pixelStart;
    private boolean measuring;
    private int minX, minY, maxX, maxY;
    private int[] scratch = new int[4];

    public Sprite() {
    }

    private static int u16(byte[] data, int pos) {
        return (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8;
    }

    private static byte[] copy(byte[] data, int pos, int count) {
        byte[] out = new byte[count];
        System.arraycopy(data, pos, out, 0, count);
        return out;
    }

    /** Reads the little-endian resource that starts at offset (its first byte is skipped). */
    public void load(byte[] data, int offset) {
        int pos = offset + 1;
        int count = u16(data, pos);
        pos += 2;
        moduleWidth = new short[count];
        moduleHeight = new short[count];
        for (int i = 0; i < count; i++, pos += 2)
            moduleWidth[i] = (short) u16(data, pos);
        for (int i = 0; i < count; i++, pos += 2)
            moduleHeight[i] = (short) u16(data, pos);
        count = u16(data, pos);
        pos += 2;
        partModule = copy(data, pos, count);
        partX = copy(data, pos + count, count);
        partY = copy(data, pos + 2 * count, count);
        partFlags = copy(data, pos + 3 * count, count);
        pos += 4 * count;
        count = u16(data, pos);
        pos += 2;
        framePartCount = copy(data, pos, count);
        pos += count;
        frameFirstPart = new short[count];
        for (int i = 1; i < count; i++)
            frameFirstPart[i] = (short) (frameFirstPart[i - 1] + (framePartCount[i - 1] & 0xFF));
        // animation steps (frame, duration in 50-ms ticks, x, y, flags), then each animation's step count
        count = u16(data, pos);
        pos += 2;
        stepFrame = copy(data, pos, count);
        stepTime = copy(data, pos + count, count);
        stepX = copy(data, pos + 2 * count, count);
        stepY = copy(data, pos + 3 * count, count);
        stepFlags = copy(data, pos + 4 * count, count);
        pos += 5 * count;
        count = u16(data, pos);
        pos += 2;
        animSteps = copy(data, pos, count);
        pos += count;
        animFirstStep = new short[count];
        for (int i = 1; i < count; i++)
            animFirstStep[i] = (short) (animFirstStep[i - 1] + (animSteps[i - 1] & 0xFF));
        pos += 2;
        int flags = u16(data, pos) | u16(data, pos + 2) << 16;
        pos += 4;
        if ((flags & 0x1000000) == 0)
            return;
        int codec = u16(data, pos);
        int paletteCount = data[pos + 2] & 0xFF;
        int paletteLength = data[pos + 3] & 0xFF;
        pos += 4;
        palettes = new short[paletteCount][paletteLength];
        // Only 0x4444 palettes carry their colours; others stay zero and take no bytes.
        if (codec == 0x4444)
            for (int i = 0; i < paletteCount; i++)
                for (int j = 0; j < paletteLength; j++, pos += 2)
                    palettes[i][j] = (short) u16(data, pos);
        imageCount = paletteCount;
        pixelFormat = u16(data, pos);
        pos += 2;
        // each pixel byte holds a palette index in its low bits and the run length - 1 above
        indexBits = 0;
        while (paletteLength - 1 >> indexBits != 0)
            indexBits++;
        indexMask = (1 << indexBits) - 1;
        int total = 0;
        pixelStart = new int[moduleWidth.length];
        for (int i = 0, p = pos; i < moduleWidth.length; i++) {
            pixelStart[i] = total;
            total += u16(data, p);
            p += 2 + u16(data, p);
        }
        pixels = new byte[total];
        for (int i = 0; i < moduleWidth.length; i++) {
            int size = u16(data, pos);
            System.arraycopy(data, pos + 2, pixels, pixelStart[i], size);
            pos += 2 + size;
        }
    }

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    public static Graphics getGraphics() {
        return graphics;
    }

    public void setPalette(int palette) {
        this.palette = palette;
    }

    public void setLineSpacing(int spacing) {
        lineSpacing = (byte) spacing;
    }

    /** Text layout back to its defaults. */
    public void reset() {
        lineSpacing = 0;
    }

    public int getLineHeight() {
        return moduleHeight.length > 0 ? moduleHeight[0] & 0xFF : 0;
    }

    // ── images ──────────────────────────────────────────────────────────────

    private int[] decode(int module, short[] colors) {
        int[] argb = new int[(moduleWidth[module] & 0xFF) * (moduleHeight[module] & 0xFF)];
        if (pixelFormat != 0x64f0)
            return argb;
        for (int src = pixelStart[module], dst = 0; dst < argb.length; ) {
            int b = pixels[src++] & 0xFF;
            int c = colors[b & indexMask] & 0xFFFF;
            int color = ((c >> 12) * 17) << 24 | ((c >> 8 & 15) * 17) << 16 | ((c >> 4 & 15) * 17) << 8 | (c & 15) * 17;
            for (int run = b >> indexBits; run >= 0 && dst < argb.length; run--)
                argb[dst++] = color;
        }
        return argb;
    }

    private Image createImage(int module, short[] colors) {
        return Image.createRGBImage(decode(module, colors), moduleWidth[module] & 0xFF, moduleHeight[module] & 0xFF, true);
    }

    private void keep(int palette, int module, Image image) {
        if (images == null)
            images = new Image[imageCount][];
        if (images[palette] == null)
            images[palette] = new Image[moduleWidth.length];
        images[palette][module] = image;
    }

    private Image moduleImage(int module) {
        if (images != null && palette < images.length && images[palette] != null && images[palette][module] != null)
            return images[palette][module];
        if (pixels == null || palette < 0 || palette >= imageCount)
            return null;
        Image image = createImage(module, palettes[palette]);
        if (keepLoaded)
            keep(palette, module, image);
        return image;
    }

    /**
     * Caches the images of modules firstModule..lastModule (lastModule < 0: to the end) for
     * palette, drawn in the colours of colorPalette (< 0: the palette's own). Images already
     * cached stay.
     */
    public void buildImage(int palette, int firstModule, int lastModule, int colorPalette) {
        if (pixels == null || palette < 0 || palette >= imageCount)
            return;
        short[] colors = palettes[colorPalette < 0 ? palette : colorPalette];
        if (lastModule < 0 || lastModule >= moduleWidth.length)
            lastModule = moduleWidth.length - 1;
        for (int m = firstModule; m <= lastModule; m++)
            if ((moduleWidth[m] & 0xFF) > 0 && (moduleHeight[m] & 0xFF) > 0
                    && (images == null || images[palette] == null || images[palette][m] == null))
                keep(palette, m, createImage(m, colors));
    }

    public void loadPalette(int palette) {
        buildImage(palette, 0, -1, -1);
    }

    /** palette takes the first count colours (-1: all) of sourcePalette; its cache is dropped. */
    public void remapColors(int palette, int sourcePalette, int count) {
        short[] to = palettes[palette];
        short[] from = palettes[sourcePalette];
        if (count < 0 || count > to.length || count > from.length)
            count = Math.min(to.length, from.length);
        System.arraycopy(from, 0, to, 0, count);
        if (images != null)
            images[palette] = null;
    }

    /** Drops the raw pixels; from then on only cached images are drawn. */
    public void releaseData() {
        pixels = null;
        pixelStart = null;
    }

    // ── frames ──────────────────────────────────────────────────────────────

    public void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        graphics = g;
        drawFrame(frame, x, y, flags);
    }

    public void drawFrame(int frame, int x, int y, int flags) {
        for (int i = 0, n = framePartCount[frame] & 0xFF; i < n; i++)
            drawPart(frameFirstPart[frame] + i, x, y, flags);
    }

    private void drawPart(int part, int x, int y, int flags) {
        int pf = partFlags[part] & 0xFF;
        // bits 0xc0 of the flags are bits 8 and 9 of the module or frame index
        int target = (partModule[part] & 0xFF) | (pf & 0xc0) << 2;
        boolean nested = (pf & 0x10) != 0;
        int w = nested ? 0 : moduleWidth[target] & 0xFF;
        int h = nested ? 0 : moduleHeight[target] & 0xFF;
        int px = partX[part];
        int py = partY[part];
        int nx, ny;
        // A flipped part also moves by its own size, so it mirrors about the frame's origin; a
        // rotated one takes its x offset along y and its y offset along x.
        if ((flags & 4) != 0) {
            ny = (flags & 1) != 0 ? y - (px + w) : y + px;
            nx = (flags & 2) != 0 ? x - (py + h) : x + py;
        } else {
            nx = (flags & 1) != 0 ? x - (px + w) : x + px;
            ny = (flags & 2) != 0 ? y - (py + h) : y + py;
        }
        if (nested)
            drawFrame(target, nx, ny, flags ^ (pf & 0x0f));
        else
            drawModule(target, nx, ny, flags ^ (pf & 0x0f));
    }

    private void drawModule(int module, int x, int y, int flags) {
        int w = moduleWidth[module] & 0xFF;
        int h = moduleHeight[module] & 0xFF;
        if (w == 0 || h == 0)
            return;
        if ((flags & 4) != 0) {
            w = h;
            h = moduleWidth[module] & 0xFF;
        }
        if (measuring) {
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x + w);
            maxY = Math.max(maxY, y + h);
            return;
        }
        Graphics g = graphics;
        if (g == null || x + w < g.getClipX() || y + h < g.getClipY()
                || x >= g.getClipX() + g.getClipWidth() || y >= g.getClipY() + g.getClipHeight())
            return;
        Image image = moduleImage(module);
        if (image != null)
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), TRANSFORMS[flags & 7], x, y, Graphics.TOP | Graphics.LEFT);
    }

    // ── animations (used by Effect) ─────────────────────────────────────────

    public int getAnimationCount() {
        return animSteps.length;
    }

    /** Number of steps of animation anim. */
    public int getAnimationLength(int anim) {
        return animSteps[anim] & 0xFF;
    }

    /** Duration of a step in 50-ms ticks; 0 holds that step for good. */
    public int getAnimationTime(int anim, int step) {
        return stepTime[animFirstStep[anim] + step] & 0xFF;
    }

    /** Draws step `step` of animation anim: its frame, moved by the step's offset, flags combined. */
    public void drawAnimation(Graphics g, int anim, int step, int x, int y, int flags) {
        int s = animFirstStep[anim] + step;
        graphics = g;
        drawFrame(stepFrame[s] & 0xFF, x + ((flags & 1) != 0 ? -stepX[s] : stepX[s]),
                y + ((flags & 2) != 0 ? -stepY[s] : stepY[s]), flags ^ (stepFlags[s] & 0x0f));
    }

    /** Fills out with the left, top, right and bottom of frame drawn at x, y with flags. */
    public void getBounds(int[] out, int frame, int x, int y, int flags) {
        measuring = true;
        minX = minY = Integer.MAX_VALUE;
        maxX = maxY = Integer.MIN_VALUE;
        drawFrame(frame, x, y, flags);
        measuring = false;
        if (maxX < minX) {
            minX = maxX = x;
            minY = maxY = y;
        }
        out[0] = minX;
        out[1] = minY;
        out[2] = maxX;
        out[3] = maxY;
    }

    public int getFrameWidth(int frame) {
        getBounds(scratch, frame, 0, 0, 0);
        return scratch[2] - scratch[0];
    }

    public int getFrameHeight(int frame) {
        getBounds(scratch, frame, 0, 0, 0);
        return scratch[3] - scratch[1];
    }

    // ── text ────────────────────────────────────────────────────────────────

    private static byte[] bytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (Exception e) {
            return s.getBytes();
        }
    }

    private boolean hasFont() {
        return framePartCount.length > 0 && framePartCount[0] != 0 && moduleWidth.length > 0;
    }

    private int spaceWidth() {
        return (moduleWidth[0] & 0xFF) + partX[0];
    }

    /** Glyph of text byte ch; glyphs the font lacks fall back to glyph 0. */
    private int glyph(int ch) {
        return known(charMap != null && ch < charMap.length ? charMap[ch] & 0xFF : ch);
    }

    private int known(int g) {
        return g < (framePartCount[0] & 0xFF) && (partModule[g] & 0xFF) < moduleWidth.length ? g : 0;
    }

    /** A glyph's advance; glyph 0 (and any glyph drawn with module 0) is as wide as a space. */
    private int advance(int glyph) {
        int m = partModule[glyph] & 0xFF;
        return m == 0 ? spaceWidth() : (moduleWidth[m] & 0xFF) + partX[glyph] + partX[0];
    }

    /** Sets textWidth and textHeight for the bytes start..end - 1. */
    private void measure(byte[] text, int start, int end) {
        int width = 0;
        int line = 0;
        int height = getLineHeight();
        for (int pos = start; pos < end; pos++) {
            int ch = text[pos] & 0xFF;
            int g;
            if (ch == ' ') {
                line += spaceWidth();
                continue;
            } else if (ch == '\n') {
                width = Math.max(width, line);
                line = 0;
                height += lineSpacing + getLineHeight();
                continue;
            } else if (ch == 1) {
                pos++;
                continue;
            } else if (ch == 2 && pos + 1 < end) {
                g = known(text[++pos] & 0xFF);
            } else if (ch < 32) {
                continue;
            } else {
                g = glyph(ch);
            }
            line += advance(g);
        }
        width = Math.max(width, line);
        // every advance includes the base gap partX[0], which the last glyph does not need
        textWidth = width > 0 ? width - partX[0] : 0;
        textHeight = height;
    }

    /** Draws bytes start..end - 1 (and no further than lastIndex when it is not negative). */
    private void drawGlyphs(byte[] text, int start, int end, int x, int y, int lastIndex) {
        int saved = palette;
        int lineY = y - partY[0];
        int cx = x;
        for (int pos = start; pos < end && (lastIndex < 0 || pos <= lastIndex); pos++) {
            int ch = text[pos] & 0xFF;
            int g;
            if (ch == ' ') {
                cx += spaceWidth();
                continue;
            } else if (ch == '\n') {
                cx = x;
                lineY += lineSpacing + getLineHeight();
                continue;
            } else if (ch == 1) {
                // 1 n: palette n for the rest of the text, 255 back to the palette it started with
                if (++pos < end) {
                    int c = text[pos] & 0xFF;
                    if (c == 255)
                        palette = saved;
                    else if (c < imageCount)
                        palette = c;
                }
                continue;
            } else if (ch == 2 && pos + 1 < end) {
                g = known(text[++pos] & 0xFF);
            } else if (ch < 32) {
                continue;
            } else {
                g = glyph(ch);
            }
            drawPart(frameFirstPart[0] + g, cx, lineY, 0);
            cx += advance(g);
        }
        palette = saved;
    }

    public void drawText(byte[] text, int x, int y, int anchor) {
        if (!hasFont())
            return;
        int start = Math.min(Math.max(textOffset, 0), text.length);
        measure(text, start, text.length);
        if ((anchor & Graphics.RIGHT) != 0)
            x -= textWidth;
        else if ((anchor & Graphics.HCENTER) != 0)
            x -= textWidth >> 1;
        if ((anchor & Graphics.BOTTOM) != 0)
            y -= textHeight;
        else if ((anchor & Graphics.VCENTER) != 0)
            y -= textHeight >> 1;
        drawGlyphs(text, start, text.length, x, y, -1);
    }

    public void drawText(Graphics g, byte[] text, int x, int y, int anchor) {
        graphics = g;
        drawText(text, x, y, anchor);
    }

    public void drawString(String s, int x, int y, int anchor) {
        drawText(bytes(s), x, y, anchor);
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        graphics = g;
        drawString(s, x, y, anchor);
    }

    public int stringWidth(String s) {
        if (!hasFont())
            return textWidth = 0;
        byte[] text = bytes(s);
        measure(text, 0, text.length);
        return textWidth;
    }

    /**
     * Wraps text to lines of at most width pixels, breaking after spaces (a word wider than a
     * line stays whole) and at '\n'. The table's slot 0 is the line count; from slot 1 each line
     * has its end index and its width. It is also kept in lineBreaks.
     */
    public short[] wrapText(byte[] text, int width) {
        short[] table = new short[2 * text.length + 3];
        int count = 1;
        if (hasFont()) {
            int lineX = 0;
            int wordWidth = 0;
            int lastSpace = 0;
            boolean canBreak = false;
            for (int pos = 0; pos < text.length; pos++) {
                int ch = text[pos] & 0xFF;
                if (ch == ' ') {
                    lineX += spaceWidth();
                    lastSpace = pos;
                    wordWidth = 0;
                    canBreak = true;
                    if (lineX > width) {
                        // the line ends before this run of spaces; the next starts after it
                        canBreak = false;
                        for (int back = lastSpace; back >= 0 && text[back] == ' '; back--)
                            lineX -= spaceWidth();
                        while (lastSpace < text.length && text[lastSpace] == ' ')
                            lastSpace++;
                        pos = --lastSpace;
                        table[count++] = (short) (lastSpace + 1);
                        table[count++] = (short) lineX;
                        lineX = 0;
                    }
                } else if (ch == '\n') {
                    table[count++] = (short) pos;
                    table[count++] = (short) lineX;
                    lineX = 0;
                    wordWidth = 0;
                    canBreak = false;
                } else {
                    int g;
                    if (ch == 1) {
                        pos++;
                        continue;
                    } else if (ch == 2 && pos + 1 < text.length) {
                        g = known(text[++pos] & 0xFF);
                    } else if (ch < 32) {
                        continue;
                    } else {
                        g = glyph(ch);
                    }
                    int advance = advance(g);
                    wordWidth += advance;
                    if ((lineX += advance) > width && canBreak) {
                        // the current word moves to the next line, which starts after the space
                        canBreak = false;
                        for (int back = lastSpace; back >= 0 && text[back] == ' '; back--)
                            lineX -= spaceWidth();
                        table[count++] = (short) (lastSpace + 1);
                        table[count++] = (short) (lineX - wordWidth);
                        lineX = 0;
                        pos = lastSpace;
                    }
                }
            }
            if (lineX != 0) {
                table[count++] = (short) text.length;
                table[count++] = (short) lineX;
            }
        }
        table[0] = (short) (count / 2);
        lineBreaks = new short[count];
        System.arraycopy(table, 0, lineBreaks, 0, count);
        return lineBreaks;
    }

    public void drawWrapped(Graphics g, byte[] text, short[] lines, int x, int y, int startLine, int lineCount, int anchor) {
        graphics = g;
        drawWrapped(text, lines, x, y, startLine, lineCount, anchor, -1);
    }

    public void drawWrapped(byte[] text, short[] lines, int x, int y, int startLine, int lineCount, int anchor) {
        drawWrapped(text, lines, x, y, startLine, lineCount, anchor, -1);
    }

    /**
     * Draws lineCount lines (negative: all the rest) of a wrapText table from startLine, each
     * aligned on its own by anchor, and no byte past lastIndex when it is not negative.
     */
    public void drawWrapped(byte[] text, short[] lines, int x, int y, int startLine, int lineCount, int anchor, int lastIndex) {
        if (!hasFont())
            return;
        if (lineCount < 0 || lineCount > lines[0] - startLine)
            lineCount = lines[0] - startLine;
        int height = getLineHeight();
        int step = height + lineSpacing;
        if ((anchor & Graphics.BOTTOM) != 0)
            y -= step * (lineCount - 1) + height;
        else if ((anchor & Graphics.VCENTER) != 0)
            y -= (step * (lineCount - 1) + height) >> 1;
        for (int n = 0; n < lineCount; n++, startLine++) {
            int start = startLine > 0 ? lines[2 * startLine - 1] : 0;
            int end = lines[2 * startLine + 1];
            if (start < end && text[start] == '\n')
                start++;
            int lineX = x;
            if ((anchor & Graphics.RIGHT) != 0)
                lineX -= lines[2 * startLine + 2];
            else if ((anchor & Graphics.HCENTER) != 0)
                lineX -= lines[2 * startLine + 2] >> 1;
            drawGlyphs(text, start, end, lineX, y + n * step, lastIndex);
        }
    }
}
