/*
 * Stand-in for the Nokia UI API class of the same name, which no package registry serves.
 * Only what MainCanvas uses: a Canvas that covers the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
