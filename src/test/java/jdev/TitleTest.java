/*
 * Walks the title screen of the emulated game in name order: the main menu after start, the help
 * and about screens, and the exit entry. The tests wait on screen state 100 for the main menu, 3
 * for help and 2 for about.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {

    @Test
    public void a_startGoesThroughTheLogoAndThePromptsToTheMainMenu() throws Exception {
        MainCanvas canvas = Emulator.toTitle();
        assertEquals(100, Emulator.screenState());
        // The main menu has five entries; below, rows 2, 3 and 4 open help, about and exit.
        assertEquals(5, ((String[]) Emulator.get(canvas, "optionItems")).length);
        assertEquals(0, Emulator.game().mode);
    }

    @Test
    public void b_helpOpensScrollsAndReturns() throws Exception {
        final MainCanvas canvas = Emulator.toTitle();
        Emulator.choose(2);
        Emulator.waitFor("the help screen", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.screenState() == 3;
            }
        });
        Emulator.press(-2);
        Emulator.press(-2);
        assertEquals(2, canvas.selectedIndex);
        Emulator.press(-7);
        // Returning to the main menu lets the next test start from the title.
        Emulator.toTitle();
    }

    @Test
    public void c_aboutOpensAndReturns() throws Exception {
        Emulator.toTitle();
        Emulator.choose(3);
        Emulator.waitFor("the about screen", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.screenState() == 2;
            }
        });
        Emulator.press(-7);
        Emulator.toTitle();
    }

    @Test
    public void d_exitWritesTheSettingsAndEndsTheMidlet() throws Exception {
        final MainCanvas canvas = Emulator.toTitle();
        Emulator.game().quickBattle = true;
        Emulator.choose(4);
        Emulator.waitFor("the end of the MIDlet", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.get(null, CatMID.class, "instance") == null;
            }
        });
        // A new controller reads the stored setting, so true shows the exit saved quickBattle
        // before the MIDlet ended.
        assertTrue(new BattleController(canvas, 2).quickBattle);
    }
}
