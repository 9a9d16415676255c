/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no Maven registry serves: pixel access on a
 * Graphics in the 4444 ARGB short format, with only the members the game calls.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    int ROTATE_90 = 90;
    int TYPE_USHORT_4444_ARGB = 4444;

    /**
     * Draws a w x h block of 4444 pixels at x, y. With transparency the alpha nibble is honoured,
     * otherwise every pixel is opaque. manipulation is a sum of the flips and ROTATE_90
     * (counter-clockwise), the flips taking effect before the rotation.
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                    int width, int height, int manipulation, int format);

    /** Reads a w x h block at x, y of the image this Graphics draws on as 4444 pixels. */
    void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
                   int format);
}
