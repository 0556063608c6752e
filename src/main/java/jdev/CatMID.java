/*
 * MIDlet that shows one MainCanvas on every start, creating it again if it is null, and keeps the
 * last constructed instance in a static field so exit can end the application from anywhere.
 */
package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {
    private MainCanvas canvas = new MainCanvas();
    private static CatMID instance;

    public CatMID() {
        instance = this;
    }

    public void destroyApp(boolean unconditional) {
    }

    public void pauseApp() {
    }

    /**
     * exit clears instance afterward, so a second call throws NullPointerException.
     */
    public static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void startApp() {
        if (this.canvas == null) {
            this.canvas = new MainCanvas();
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }
}
