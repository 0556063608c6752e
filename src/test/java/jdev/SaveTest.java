/*
 * Drives the emulated game through saving, loading, starting over and quitting. Each test picks up
 * the game or screen the one before it left. The first test edits a few unit values, saves into
 * the second slot, returns to the title and loads the save back.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order matters here: b_ and c_ reuse the running game, and d_ must run last because it ends
 * the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    // The in-game menu's row, from the map.
    private static void gameMenu(int row) throws Exception {
        Emulator.waitIdle();
        Emulator.press(-6);
        Emulator.choose(row);
    }

    private static void toTitle() throws Exception {
        // Row 4 of the in-game menu leads to screen state 100, the state TitleTest finds at the
        // title's main menu.
        gameMenu(4);
        Emulator.waitFor("the title", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.screenState() == 100;
            }
        });
        Emulator.toTitle();
    }

    @Test
    public void a_aGameSavedInSlotTwoComesBackFromTheTitle() throws Exception {
        Emulator.toTitle();
        BattleController game = Emulator.newGame();
        Unit swordsman = Emulator.unitOfKind(game, 1);
        Unit mage = Emulator.unitOfKind(game, 2);
        swordsman.stats[11] = 17;
        swordsman.state[5] = 4;
        mage.state[33] = 11;
        mage.state[34] = 3;
        // Row 0 of the in-game menu and then row 1 save into the second slot, the same row the
        // title's load reads back below.
        gameMenu(0);
        Emulator.choose(1);
        // The save is over once no message lines remain and no choice is pending.
        Emulator.waitDismissing("the saved game", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.get(Emulator.canvas, "currentLines") == null
                        && !((Boolean) Emulator.get(Emulator.canvas, "selecting")).booleanValue();
            }
        });
        toTitle();
        Emulator.choose(1);
        Emulator.choose(1);
        Emulator.waitIdle();
        game = Emulator.game();
        swordsman = Emulator.unitOfKind(game, 1);
        mage = Emulator.unitOfKind(game, 2);
        // Besides the edited fields, the level, the position in state[0] and state[1], and the
        // count in seen[3] also come back; TurnTest sees 2 in seen[3] on a new game too.
        assertEquals(0, game.level);
        assertEquals(1, game.bitField(1, 0, false));
        assertEquals(4, swordsman.state[0]);
        assertEquals(6, swordsman.state[1]);
        assertEquals(17, swordsman.stats[11]);
        assertEquals(4, swordsman.state[5]);
        assertEquals(11, mage.state[33]);
        assertEquals(2, game.player.seen[3]);
        assertEquals(5, countFramed(game));
    }

    @Test
    public void b_anEmptySlotStartsANewGame() throws Exception {
        toTitle();
        Emulator.choose(1);
        // Row 0 is the first slot, which the first test left empty by saving into row 1, so a
        // fresh game with 40 in stats[11] starts.
        Emulator.choose(0);
        BattleController game = Emulator.game();
        Emulator.waitIdle();
        assertEquals(0, game.level);
        assertEquals(40, Emulator.unitOfKind(game, 1).stats[11]);
    }

    @Test
    public void c_aNewGameAfterTheTitleKeepsNoUnitOfTheOldOne() throws Exception {
        BattleController game = Emulator.game();
        // A copy, so the check below compares against the old units even if the vector itself is
        // reused.
        Vector old = (Vector) game.units.clone();
        toTitle();
        game = Emulator.newGame();
        for (int i = 0; i < old.size(); i++) {
            assertFalse(game.units.contains(old.elementAt(i)));
        }
        assertEquals(5, countFramed(game));
    }

    @Test
    public void d_theBattleAnimationOptionSurvivesARestart() throws Exception {
        BattleController game = Emulator.game();
        gameMenu(3);
        Emulator.choose(1);
        assertTrue(game.quickBattle);
        toTitle();
        Emulator.choose(4);
        Emulator.waitFor("the end of the MIDlet", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.get(null, CatMID.class, "instance") == null;
            }
        });
        // Building a controller reads the stored setting back, so true here shows the exit wrote
        // it out.
        assertTrue(new BattleController(Emulator.canvas, 2).quickBattle);
    }

    /**
     * Counts the units that have frames; a loaded game and a new game should each have 5.
     */
    private static int countFramed(BattleController game) {
        int n = 0;
        for (int i = 0; i < game.units.size(); i++) {
            if (((Unit) game.units.elementAt(i)).frames != null) {
                n++;
            }
        }
        return n;
    }
}
