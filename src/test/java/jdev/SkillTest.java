/*
 * Checks skills and items in two ways: through the emulated command menu of the running game, and
 * by calling attackWithSkill on private games and reading unit values. Tests run in name order, so
 * the three private-game tests come first. Then y_ starts a fresh game, and z_ and zz_ continue in
 * it with whatever values the earlier tests left. openCommands moves the cursor to a unit and
 * reads the codes of its menu, and commandsOf also closes the menu. The menu tests look for codes
 * such as "2" for the skill command.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkillTest {

    // Opens the command menu of u in the running game; returns its codes.
    private static List openCommands(Unit u) throws Exception {
        // The cursor goes to the unit's state[0] and state[1]; 53 is Canvas.KEY_NUM5. The menu
        // counts as open once optionItems is set.
        Emulator.cursorTo(u.state[0], u.state[1]);
        Emulator.press(53);
        Emulator.press(53);
        Emulator.waitFor("the command menu", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.get(Emulator.canvas, "optionItems") != null;
            }
        });
        return Arrays.asList((String[]) Emulator.get(Emulator.canvas, "optionItems"));
    }

    // Opens the command menu of u and closes it again; returns its codes.
    private static List commandsOf(Unit u) throws Exception {
        List commands = openCommands(u);
        // Closing the menu and waiting for idle leaves the map ready for the next call.
        Emulator.press(-7);
        Emulator.waitIdle();
        return commands;
    }

    @Test
    public void y_silenceAndAnEmptyPurseTakeTheSkillCommandAway() throws Exception {
        Emulator.toTitle();
        BattleController game = Emulator.newGame();
        Unit mage = Emulator.unitOfKind(game, 2);
        assertTrue(commandsOf(mage).contains("2"));
        // A state[33] of 7 drops the skill command and -1 brings it back; then a 3 in stats[12]
        // drops it again.
        mage.state[33] = 7;
        assertFalse(commandsOf(mage).contains("2"));
        mage.state[33] = -1;
        mage.stats[12] = 3;
        assertFalse(commandsOf(mage).contains("2"));
    }

    @Test
    public void z_aPotionHealsAndItsCountDrops() throws Exception {
        final BattleController game = Emulator.game();
        Unit swordsman = Emulator.unitOfKind(game, 1);
        // From 5 the potion brings stats[11] to 35, a gain of 30. seen[3] falls from the 2 of the
        // game y_ started to 1.
        swordsman.stats[11] = 5;
        List commands = openCommands(swordsman);
        Emulator.choose(commands.indexOf("3"));
        Emulator.waitFor("the item list", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return game.mode == 1;
            }
        });
        Emulator.choose(3);
        Emulator.waitIdle();
        assertEquals(35, swordsman.stats[11]);
        assertEquals(1, game.player.seen[3]);
        // state[14] reads 3 once the swordsman has acted; zz_ checks the same value for the mage.
        assertEquals(3, swordsman.state[14]);
    }

    @Test
    public void zz_closingTheSkillListWithF2LeavesNoListAndCastsNothing() throws Exception {
        final BattleController game = Emulator.game();
        Unit mage = Emulator.unitOfKind(game, 2);
        // Refilling stats[12] from stats[4] undoes the 3 that y_ left, so the skill command shows
        // again.
        mage.stats[12] = mage.stats[4];
        List commands = openCommands(mage);
        Emulator.choose(commands.indexOf("2"));
        Emulator.waitFor("the skill list", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return game.mode == 3;
            }
        });
        Emulator.press(-7);
        // the command menu opens again; its wait ends the turn of the mage
        Emulator.waitFor("the command menu", new Emulator.Condition() {
            public boolean holds() throws Exception {
                Object items = Emulator.get(Emulator.canvas, "optionItems");
                return items != null && Arrays.asList((String[]) items).contains("4");
            }
        });
        // Choosing code 4 ends the mage's turn. Afterwards no menu stays open, state[14] reads 3
        // and stats[12] is unchanged, so nothing was cast.
        Emulator.choose(commands.indexOf("4"));
        Emulator.waitIdle();
        assertNull(Emulator.get(Emulator.canvas, "optionItems"));
        assertEquals(3, mage.state[14]);
        assertEquals(mage.stats[4], mage.stats[12]);
    }

    @Test
    public void aHeavyStrikeOnAnArmouredFoeStillHurts() throws Exception {
        BattleController game = Emulator.privateGame();
        Unit swordsman = Emulator.unitOfKind(game, 1);
        Unit bandit = Emulator.unitOfKind(game, 17);
        Emulator.place(game, bandit, 3, 6);
        swordsman.flags |= 1 << 28;
        bandit.stats[6] = 100;
        // in the battle scene of a skill the hit itself raises no damage to 1
        game.bitField(0, 4, true);
        // With quickBattle off and bit 4 of field 0 set, the hit goes through the battle scene the
        // comment above refers to.
        game.quickBattle = false;
        int hp = bandit.stats[11];
        assertTrue(game.attackWithSkill(swordsman, true, 28));
        // Against a stats[6] of 100 the strike must still take exactly 1 from stats[11].
        assertEquals(hp - 1, bandit.stats[11]);
    }

    @Test
    public void healMendsUpToTheMaximumAndCostsItsMpOnce() throws Exception {
        BattleController game = Emulator.privateGame();
        Unit swordsman = Emulator.unitOfKind(game, 1);
        Unit mage = Emulator.unitOfKind(game, 2);
        // Five below the maximum in stats[3]: the heal must stop at the maximum instead of
        // overshooting it, and stats[12] must fall by 4 only once.
        swordsman.stats[11] = (short) (swordsman.stats[3] - 5);
        int mp = mage.stats[12];
        assertTrue(game.attackWithSkill(mage, true, 0));
        assertEquals(swordsman.stats[3], swordsman.stats[11]);
        assertEquals(mp - 4, mage.stats[12]);
    }

    @Test
    public void fireHurtsAsTheFormulaSays() throws Exception {
        BattleController game = Emulator.privateGame();
        Unit mage = Emulator.unitOfKind(game, 2);
        Unit bandit = Emulator.unitOfKind(game, 17);
        Emulator.place(game, bandit, 4, 8);
        // Multiplying by 100 before the divisions keeps precision until the last truncation. For
        // example, with stats[7] at 20 and a summed defence of 5: 3*10*20*100 is 60000, divided by
        // 30 gives 2000, and divided by 100 gives 20.
        int expected = 3 * 10 * mage.stats[7] * 100 / (mage.stats[7] + 2 * (bandit.stats[8] + bandit.stats[15])) / 100;
        int hp = bandit.stats[11];
        assertTrue(game.attackWithSkill(mage, true, 5));
        assertEquals(Math.max(0, hp - expected), bandit.stats[11]);
    }

    @Test
    public void aStatusLowersTheStatsUntilItsTurnsRunOut() throws Exception {
        BattleController game = Emulator.privateGame();
        Unit swordsman = Emulator.unitOfKind(game, 1);
        Unit sorcerer = Emulator.unitOfKind(game, 19);
        // Units of kinds 17 and 18 are removed so that they take no part in the turns below.
        Emulator.unitOfKind(game, 17).remove();
        Emulator.unitOfKind(game, 18).remove();
        Emulator.place(game, sorcerer, 2, 3);
        int attack = swordsman.stats[5];
        assertTrue(game.attackWithSkill(sorcerer, true, 14));
        assertEquals(10, swordsman.state[33]);
        assertEquals(attack - 2, swordsman.stats[5]);
        sorcerer.stats[12] = 0;
        sorcerer.state[28] = 0;
        // The loop stops as soon as state[33] leaves 10. The cap of 6 rounds means a status that
        // never runs out fails the asserts instead of looping forever.
        for (int turn = 0; turn < 6 && swordsman.state[33] == 10; turn++) {
            game.bitField(0, 17, true);
            game.handleKey(0);
        }
        assertEquals(-1, swordsman.state[33]);
        assertEquals(attack, swordsman.stats[5]);
    }
}
