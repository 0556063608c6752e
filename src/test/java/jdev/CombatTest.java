/*
 * Unit tests of the attack exchange: each builds a separate controller with Emulator.privateGame,
 * picks units by kind, places them on tiles and calls tryAttack, then checks hit points, list
 * membership, state bytes and the battle-scene flags. Several tests set stats[10] to 300, which in
 * the first test's hit formula raises the hit chance so the attacks land and the checks don't
 * hinge on the random rolls. The first test instead picks a seed and rebuilds the expected rolls.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class CombatTest {

    /**
     * Draws the next int and maps it to 0..99; >>> 1 clears the sign bit so the remainder is never
     * negative, e.g. -1 >>> 1 is 2147483647, which gives 47.
     */
    private static int roll(Random random) {
        return (random.nextInt() >>> 1) % 100;
    }

    @Test
    public void theDamageTakenFollowsTheFormulaForAFixedRandomSequence() throws Exception {
        BattleController game = Emulator.privateGame();
        Unit swordsman = Emulator.unitOfKind(game, 1);
        Unit bandit = Emulator.unitOfKind(game, 17);
        Emulator.place(game, bandit, 3, 6);
        // With, say, stats[10] of 10 on both sides and a bandit stats[9] of 10, hitChance is
        // 90*10*10/10/10 = 90, ratio is 500/50 = 10 and critChance is 1000*10/1000 = 10.
        int hitChance = 90 * swordsman.stats[10] * 10 / 10 / bandit.stats[9];
        int ratio = 5 * swordsman.stats[10] * 10 / (swordsman.stats[10] + 4 * bandit.stats[10]);
        int critChance = ratio * ratio * ratio * 10 / 1000;
        long seed = 0;
        Random check;
        int hitRoll;
        // Tries seeds 1, 2, ... until the first roll is a hit, so the expected value below follows
        // the hit branch; the same seed seeds game.random so tryAttack draws the same rolls in the
        // same order.
        do {
            check = new Random(++seed);
            hitRoll = roll(check);
        } while (hitRoll >= hitChance);
        // The second roll of that sequence chooses the crit factor, 15 against 10, which the /100
        // steps turn into x1.5 or x1.
        int crit = roll(check) < critChance ? 15 : 10;
        // Integer division runs left to right, so the order of the divisions matters; the result
        // is then floored at 1 by Math.max in the assertion.
        int expected = ((15 * swordsman.stats[5] * 10) + (15 * swordsman.stats[13] * 10) - bandit.stats[14] * 100
                - bandit.stats[6] * 100) * swordsman.stats[13] * 10 * crit * 3 / 100 / 100 / 100 / 3;
        int hp = bandit.stats[11];
        game.random = new Random(seed);
        assertTrue(game.tryAttack(swordsman, true));
        assertEquals(hp - Math.max(1, expected), bandit.stats[11]);
    }

    @Test
    public void theTargetStrikesBackInItsRangeOnly() throws Exception {
        BattleController game = Emulator.privateGame();
        Unit swordsman = Emulator.unitOfKind(game, 1);
        Unit bandit = Emulator.unitOfKind(game, 17);
        Unit archer = Emulator.unitOfKind(game, 18);
        swordsman.stats[10] = 300;
        bandit.stats[10] = 300;
        archer.stats[10] = 300;
        Emulator.place(game, bandit, 3, 6);
        // The bandit at (3,6) strikes back, so the attacker's own hit points must fall.
        int hp = swordsman.stats[11];
        game.tryAttack(swordsman, true);
        assertTrue(swordsman.stats[11] < hp);

        // the archer's bow reaches two tiles, the swordsman's sword one
        Emulator.place(game, bandit, 12, 12);
        Emulator.place(game, archer, 2, 3);
        // At (2,3) the archer is out of reach of the swordsman and the attack is refused.
        assertFalse(game.tryAttack(archer, false));
        Emulator.place(game, archer, 2, 4);
        hp = swordsman.stats[11];
        int archerHp = archer.stats[11];
        // From (2,4) the archer hits, and the swordsman can't answer at that distance, so the
        // archer's hit points stay the same.
        assertTrue(game.tryAttack(archer, true));
        assertTrue(swordsman.stats[11] < hp);
        assertEquals(archerHp, archer.stats[11]);
    }

    @Test
    public void aDefeatedUnitLeavesEveryList() throws Exception {
        BattleController game = Emulator.privateGame();
        Unit swordsman = Emulator.unitOfKind(game, 1);
        Unit bandit = Emulator.unitOfKind(game, 17);
        Emulator.place(game, bandit, 3, 6);
        swordsman.stats[10] = 300;
        // With one hit point left, any landed hit defeats the bandit.
        bandit.stats[11] = 1;
        game.tryAttack(swordsman, true);
        assertFalse(game.units.contains(bandit));
        assertFalse(game.visibleUnits.contains(bandit));
        assertNull(game.actors);
        assertEquals(-1, bandit.state[7]);
    }

    @Test
    public void theReviveStoneWorksOnce() throws Exception {
        BattleController game = Emulator.privateGame();
        Unit swordsman = Emulator.unitOfKind(game, 1);
        Unit bandit = Emulator.unitOfKind(game, 17);
        // state[47] starts at 4 and turns -1 once the first lethal hit is survived with half of
        // stats[3]; the second lethal hit removes the unit.
        assertEquals(4, swordsman.state[47]);
        Emulator.place(game, bandit, 3, 6);
        bandit.stats[10] = 300;
        swordsman.stats[10] = 1;
        swordsman.stats[11] = 1;
        game.tryAttack(bandit, true);
        assertTrue(game.units.contains(swordsman));
        assertEquals(swordsman.stats[3] / 2, swordsman.stats[11]);
        assertEquals(-1, swordsman.state[47]);
        assertEquals(-1, swordsman.state[27]);
        swordsman.stats[11] = 1;
        game.tryAttack(bandit, true);
        assertFalse(game.units.contains(swordsman));
    }

    @Test
    public void aHundredExperienceRaisesTheLevelAndTheStats() throws Exception {
        BattleController game = Emulator.privateGame();
        Unit swordsman = Emulator.unitOfKind(game, 1);
        Unit bandit = Emulator.unitOfKind(game, 17);
        Emulator.place(game, bandit, 3, 6);
        swordsman.stats[10] = 300;
        // Starting at 95, the experience from this attack reaches a hundred, which must raise
        // state[5] to 2 and stats[3].
        swordsman.stats[18] = 95;
        int maxHp = swordsman.stats[3];
        game.tryAttack(swordsman, true);
        assertEquals(2, swordsman.state[5]);
        assertTrue(swordsman.stats[3] > maxHp);
    }

    @Test
    public void withBattleAnimationTheExchangePlaysInTheBattleScene() throws Exception {
        final BattleController game = Emulator.privateGame();
        Unit swordsman = Emulator.unitOfKind(game, 1);
        Unit bandit = Emulator.unitOfKind(game, 17);
        Emulator.place(game, bandit, 3, 6);
        // tryAttack blocks while the scene plays, so a watcher thread polls every 10 ms and
        // records whether phase 7 with showBars was ever seen; the one-element array lets the
        // anonymous thread write the result.
        game.bitField(0, 4, true);
        game.quickBattle = false;
        final boolean[] seen = new boolean[1];
        Thread watcher = new Thread() {
            public void run() {
                while (!seen[0] && !isInterrupted()) {
                    seen[0] = game.bitField(0, 0, false) == 7 && game.showBars;
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        watcher.start();
        game.tryAttack(swordsman, true);
        watcher.interrupt();
        assertTrue(seen[0]);
        // After the exchange the phase is back at 4 and stats[0] equals state[0]*24+12 again, e.g.
        // column 4 gives 108.
        assertEquals(4, game.bitField(0, 0, false));
        assertEquals(swordsman.state[0] * 24 + 12, swordsman.stats[0]);
    }
}
