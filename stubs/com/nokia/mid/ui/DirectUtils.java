/*
 * Stand-in for the Nokia UI API's DirectUtils, which no Maven registry serves: hands out a
 * DirectGraphics that does its work through MIDP 2.0 (createRGBImage) and, to read pixels back, through
 * the image MicroEmulator keeps behind an image's Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.device.DisplayGraphics;

/**
 * Wraps a Graphics in a DirectGraphics that converts 4444 pixels to and from ARGB, applying flips
 * and then counter-clockwise turns. The format argument is ignored and always read as 4444, unlike
 * Nokia's class, which also handles its other pixel formats.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Pixels(g);
    }

    private static final class Pixels implements DirectGraphics {
        private final Graphics g;

        Pixels(Graphics g) {
            this.g = g;
        }

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                               int width, int height, int manipulation, int format) {
            boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
            boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
            int turns = ((manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL)) / 90) & 3;
            boolean swap = (turns & 1) != 0;
            int outW = swap ? height : width;
            int outH = swap ? width : height;
            int[] rgb = new int[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int p = pixels[offset + row * scanlength + col] & 0xFFFF;
                    int a = transparency ? (p >> 12) & 15 : 15;
                    int argb = (a * 17) << 24 | ((p >> 8) & 15) * 17 << 16 | ((p >> 4) & 15) * 17 << 8 | (p & 15) * 17;
                    int c = flipH ? width - 1 - col : col;
                    int r = flipV ? height - 1 - row : row;
                    for (int t = 0; t < turns; t++) { // one counter-clockwise quarter turn
                        int w = (t & 1) == 0 ? width : height;
                        int nc = r;
                        r = w - 1 - c;
                        c = nc;
                    }
                    rgb[r * outW + c] = argb;
                }
            }
            // MicroEmulator's drawRGB neither clips nor blends, so the pixels go through an image.
            g.drawImage(Image.createRGBImage(rgb, outW, outH, transparency), x, y, Graphics.TOP | Graphics.LEFT);
        }

        public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
                              int format) {
            Image image = ((DisplayGraphics) g).getImage();
            int[] rgb = new int[width * height];
            image.getRGB(rgb, 0, width, x + g.getTranslateX(), y + g.getTranslateY(), width, height);
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int p = rgb[row * width + col];
                    pixels[offset + row * scanlength + col] = (short) ((p >>> 28) << 12 | ((p >> 20) & 15) << 8
                            | ((p >> 12) & 15) << 4 | ((p >> 4) & 15));
                }
            }
        }
    }
}
