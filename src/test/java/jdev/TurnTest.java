/*
 * Checks turn flow. On the running game it covers the opening and ending the player's turn through
 * emulated keys. On private games it covers an enemy's move and attack, moving up a level after a
 * win, and the game ending after the last level or a loss. The asserts show handleKey returning
 * true when the game ends and false when play goes on.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TurnTest {

    @Test
    public void theOpeningGivesTwoPotionsAndEndingTheTurnRunsTheEnemyPhase() throws Exception {
        Emulator.toTitle();
        final BattleController game = Emulator.newGame();
        assertEquals(2, game.player.seen[3]);
        Emulator.hold(-7);
        // Holding -7 brings up message 67, which -5 answers. The enemy phase has begun once field
        // 0 no longer reads 4.
        Emulator.waitFor("the end-turn question", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return game.messageIndex == 67;
            }
        });
        Emulator.press(-5);
        Emulator.waitFor("the enemy phase", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return game.bitField(0, 0, false) != 4;
            }
        });
        Emulator.waitIdle();
        // SaveTest finds 1 in field 1 on a new game, so 2 shows it moved on by one. Both player
        // units have state[14] back at 0.
        assertEquals(2, game.bitField(1, 0, false));
        assertEquals(0, Emulator.unitOfKind(game, 1).state[14]);
        assertEquals(0, Emulator.unitOfKind(game, 2).state[14]);
    }

    @Test
    public void anEnemyWithNoScriptWalksToTheNearestFoeAndAttacks() throws Exception {
        BattleController game = Emulator.privateGame();
        Unit swordsman = Emulator.unitOfKind(game, 1);
        Unit bandit = Emulator.unitOfKind(game, 17);
        Emulator.place(game, bandit, 6, 6);
        bandit.stats[10] = 300;
        bandit.update(0, 0);
        // From (6,6) the bandit stops at (3,6) and the swordsman's stats[11] falls below its
        // maximum in stats[3], so the bandit both moved and struck.
        assertEquals(3, bandit.state[0]);
        assertEquals(6, bandit.state[1]);
        assertTrue(swordsman.stats[11] < swordsman.stats[3]);
    }

    @Test
    public void victoryLeadsToTheNextLevelWithTheSameUnitsAndTheLastOneEndsTheGame() throws Exception {
        BattleController game = Emulator.privateGame();
        Unit swordsman = Emulator.unitOfKind(game, 1);
        swordsman.state[5] = 3;
        swordsman.stats[11] = 5;
        removeSide(game, false);
        game.bitField(0, 4, true);
        // With every enemy gone, false means play goes on at level 1. The swordsman is kept with
        // its state[5], stats[11] is refilled to stats[3], and new enemies appear.
        assertEquals(false, game.handleKey(0));
        assertEquals(1, game.level);
        assertEquals(1, game.bitField(2, 0, false));
        assertTrue(game.units.contains(swordsman));
        assertEquals(3, swordsman.state[5]);
        assertEquals(swordsman.stats[3], swordsman.stats[11]);
        assertTrue(Emulator.unitOfKind(game, 17) != null);

        // Clearing level 1 as well ends the game, so level 1 is the last.
        removeSide(game, false);
        game.bitField(0, 4, true);
        assertTrue(game.handleKey(0));
    }

    @Test
    public void losingEveryUnitEndsTheGame() throws Exception {
        BattleController game = Emulator.privateGame();
        removeSide(game, true);
        game.bitField(0, 4, true);
        assertTrue(game.handleKey(0));
    }

    private static void removeSide(BattleController game, boolean players) {
        // Walking from the end keeps the unvisited indices valid if remove() takes a unit out of
        // units. With players true, units with state[13] below 17 are removed; otherwise those at
        // 17 or above go. Units without frames always stay.
        for (int i = game.units.size() - 1; i >= 0; i--) {
            Unit u = (Unit) game.units.elementAt(i);
            if (u.frames != null && (u.state[13] < 17) == players) {
                u.remove();
            }
        }
    }
}
