/*
 * Stand-in for the Nokia UI API type of the same name, which no package registry serves.
 * Only what MainCanvas uses: drawImage with a flip or a counter-clockwise rotation in degrees,
 * done through MIDP 2.0 Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;

    public static final int FLIP_VERTICAL = 0x4000;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation) {
        case FLIP_HORIZONTAL:
            transform = Sprite.TRANS_MIRROR;
            break;
        case FLIP_VERTICAL:
            transform = Sprite.TRANS_MIRROR_ROT180;
            break;
        // Sprite rotations turn clockwise, these turn counter-clockwise.
        case 90:
            transform = Sprite.TRANS_ROT270;
            break;
        case 180:
            transform = Sprite.TRANS_ROT180;
            break;
        case 270:
            transform = Sprite.TRANS_ROT90;
            break;
        default:
            transform = Sprite.TRANS_NONE;
            break;
        }
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
