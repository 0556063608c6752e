/*
 * Stand-in for the Nokia UI API class of the same name, which no package registry serves.
 * Only what MainCanvas uses: a DirectGraphics over a MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
