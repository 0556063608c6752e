/*
 * Boots the game MIDlet once per JVM inside MicroEmulator with a no-UI display and gives tests
 * helpers that send keys, poll conditions and read private fields by reflection. start must run
 * before the key and field helpers, which use the static canvas and MIDletBridge's current MIDlet.
 * toTitle calls start and answers the start-up prompts; newGame, choose, cursorTo and waitIdle
 * build on it to play through menus. privateGame instead makes a separate BattleController beside
 * the running one, for tests that call game methods directly. Every wait polls in bounded steps
 * and fails with an AssertionError rather than hanging.
 */
package jdev;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts CatMID once per test JVM in a headless MicroEmulator and drives it with keys.
 */
final class Emulator {

    /**
     * Cached after the first successful start and shared by every test in the JVM, so game state
     * carries across test methods and classes.
     */
    static MainCanvas canvas;

    /**
     * Synchronized so two callers can't boot the emulator twice; later calls return the cached
     * canvas.
     */
    static synchronized MainCanvas start() throws Exception {
        if (canvas != null) {
            return canvas;
        }
        // Supplies the headless display, input and fonts; resources are read through the current
        // MIDlet's class.
        EmulatorContext context = new EmulatorContext() {
            private DisplayComponent component = new NoUiDisplayComponent();
            private InputMethod input = new J2SEInputMethod();
            private DeviceDisplay display = new J2SEDeviceDisplay(this);
            private FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public java.io.InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common common = new Common(context);
        List params = new ArrayList();
        // Record stores live in memory, the system class loader loads the game so the cast to
        // MainCanvas and the field reads work on the classes the tests compile against, and the
        // device is 240 by 320.
        String[] args = { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320",
            "jdev.CatMID" };
        for (int i = 0; i < args.length; i++) {
            params.add(args[i]);
        }
        common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                true, false), J2SEDevice.class);
        common.initMIDlet(true);
        // Waits up to 200 x 50 ms for the canvas; if current() is still null the cast yields null,
        // canvas stays null and the next start call boots again.
        for (int i = 0; i < 200 && !(current() instanceof MainCanvas); i++) {
            Thread.sleep(50);
        }
        canvas = (MainCanvas) current();
        return canvas;
    }

    /**
     * Null until a MIDlet is running.
     */
    static Object current() {
        if (MIDletBridge.getCurrentMIDlet() == null) {
            return null;
        }
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Starts the game and answers the sound prompt and the key prompt: the main menu is open. */
    static MainCanvas toTitle() throws Exception {
        start();
        // Up to 600 polls until screenState reaches 100, answering with key -7 each time a dialog
        // or the loading text shows, then pausing 800 ms so the answer is taken before the next
        // check.
        for (int i = 0; i < 600 && screenState() != 100; i++) {
            if (get(canvas, "currentLines") != null || (Boolean) get(canvas, "loadingText")) {
                press(-7);
                Thread.sleep(800);
            }
            Thread.sleep(50);
        }
        waitFor("the main menu", new Condition() {
            public boolean holds() throws Exception {
                return get(canvas, "optionItems") != null;
            }
        });
        return canvas;
    }

    static BattleController game() throws Exception {
        return (BattleController) get(canvas, "game");
    }

    static int screenState() throws Exception {
        return ((Byte) get(canvas, "screenState")).intValue();
    }

    static void press(int key) throws Exception {
        // Released at once, so the game polls the key exactly once.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        // The pause lets the game loop handle the key before the next press.
        Thread.sleep(200);
    }

    /** Holds the key over a few polls, as the end-turn question asks. */
    static void hold(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        // 150 ms keeps the key down across several polls.
        Thread.sleep(150);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(200);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        // 1200 polls of 50 ms give each wait about a minute.
        for (int i = 0; i < 1200; i++) {
            if (condition.holds()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Waits for the condition, closing with 5 any dialog that stays open meanwhile. */
    static void waitDismissing(String what, Condition condition) throws Exception {
        for (int i = 0; i < 1200; i++) {
            if (condition.holds()) {
                return;
            }
            // About once a second (every 20th poll) a still-open dialog is closed with 53.
            if (i % 20 == 19 && get(canvas, "currentLines") != null) {
                press(53);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Chooses row of the open menu with the arrows and 5. */
    static void choose(int row) throws Exception {
        waitFor("a menu", new Condition() {
            public boolean holds() throws Exception {
                return get(canvas, "optionItems") != null;
            }
        });
        // Counts rows with -2 presses from the menu's first row, so row 0 presses 53 only.
        for (int i = 0; i < row; i++) {
            press(-2);
        }
        press(53);
    }

    /** From the main menu, 新游戏, until the player's first turn is open. */
    static BattleController newGame() throws Exception {
        choose(0);
        waitDismissing("the first turn", new Condition() {
            public boolean holds() throws Exception {
                // The turn is open on screen 101, phase 4, with no dialog showing.
                return screenState() == 101 && game().bitField(0, 0, false) == 4
                        && get(canvas, "currentLines") == null;
            }
        });
        return game();
    }

    /** Moves the cursor with the arrows to (col, row) while the reach allows it. */
    static void cursorTo(int col, int row) throws Exception {
        // Moves the column first with -4 or -3, then the row with -2 or -1; after 40 presses it
        // stops without error, so a cursor held back by the reach ends short and callers must
        // check where it is.
        Scout cursor = game().player;
        for (int i = 0; i < 40 && (cursor.state[0] != col || cursor.state[1] != row); i++) {
            if (cursor.state[0] != col) {
                press(cursor.state[0] < col ? -4 : -3);
            } else {
                press(cursor.state[1] < row ? -2 : -1);
            }
        }
    }

    /** Waits until the player may give orders again. */
    static void waitIdle() throws Exception {
        waitDismissing("the player's input", new Condition() {
            public boolean holds() throws Exception {
                BattleController game = game();
                for (int i = 0; i < game.units.size(); i++) {
                    // Any unit with state[10] at 1 means an action is still running.
                    if (((Unit) game.units.elementAt(i)).state[10] == 1) {
                        return false;
                    }
                }
                return game.bitField(0, 0, false) == 4 && get(canvas, "currentLines") == null
                        && game.player.state[10] == 0;
            }
        });
    }

    /**
     * A controller of its own beside the running game, on level 0 before its opening, with
     * the tables loaded as the new-game command loads them and quick battles.
     */
    static BattleController privateGame() throws Exception {
        // toTitle runs first so the canvas exists; the nine tables are then loaded by index 0 to 8
        // in this exact order before resetGame.
        MainCanvas canvas = toTitle();
        BattleController game = new BattleController(canvas, 2);
        java.util.Vector[] tables = { game.classTable, game.itemTable, game.cards, game.skillTable, game.growthTable,
            game.itemNames, game.descriptions, game.roster, game.items2 };
        for (int i = 0; i < tables.length; i++) {
            canvas.loadFrames(i, tables[i]);
        }
        game.quickBattle = true;
        game.resetGame();
        return game;
    }

    static void place(BattleController game, Unit u, int col, int row) {
        // Sets both coordinate pairs and the screen position in stats; it neither checks nor frees
        // any tile.
        u.state[0] = u.state[2] = (byte) col;
        u.state[1] = u.state[3] = (byte) row;
        game.toScreenCoords(col, row, u.stats);
    }

    static Unit unitOfKind(BattleController game, int kind) {
        for (int i = 0; i < game.units.size(); i++) {
            Unit u = (Unit) game.units.elementAt(i);
            // Returns the first unit with frames whose state[13] matches, or null if none.
            if (u.frames != null && u.state[13] == kind) {
                return u;
            }
        }
        return null;
    }

    static Object get(Object target, String name) throws Exception {
        return get(target, target.getClass(), name);
    }

    static Object get(Object target, Class type, String name) throws Exception {
        Field f = findField(type, name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static Field findField(Class type, String name) throws NoSuchFieldException {
        // Walks up from the given class to Object so inherited private fields are found; throws
        // NoSuchFieldException naming the field when none matches.
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
