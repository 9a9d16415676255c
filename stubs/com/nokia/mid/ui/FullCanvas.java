/*
 * Stand-in for the Nokia UI API's FullCanvas, which no Maven registry serves: a Canvas that fills
 * the whole screen, so the soft keys (-6, -7) reach keyPressed instead of commands.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
