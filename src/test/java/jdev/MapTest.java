/*
 * Plays the real game through key presses on the shared emulator. The tests run in name order and
 * each starts from the screen and units the one before left: a_ opens a new game, b_ scrolls the
 * view, c_ moves and cancels a move, d_ ends and skips turns, e_ draws the map with reach marks
 * across the view's edge. Tests b_ to e_ read Emulator.game() and so need a_ to have run first.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {

    @Test
    public void a_newGameOpensTheMapWithItsUnits() throws Exception {
        Emulator.toTitle();
        BattleController game = Emulator.newGame();
        assertEquals(0, game.level);
        Unit swordsman = Emulator.unitOfKind(game, 1);
        assertNotNull(swordsman);
        assertNotNull(Emulator.unitOfKind(game, 2));
        assertNotNull(Emulator.unitOfKind(game, 17));
        assertNotNull(Emulator.unitOfKind(game, 18));
        assertNotNull(Emulator.unitOfKind(game, 19));
        // the opening walked the swordsman from column 2 to 4
        assertEquals(4, swordsman.state[0]);
        assertEquals(6, swordsman.state[1]);
        assertEquals(4, game.player.state[0]);
        assertEquals(6, game.player.state[1]);
    }

    @Test
    public void b_theCursorMovesAndTheViewFollowsIt() throws Exception {
        BattleController game = Emulator.game();
        // drawOffset[6] falls as the cursor goes right and the view scrolls.
        int scroll = game.drawOffset[6];
        Emulator.cursorTo(16, 6);
        assertEquals(16, game.player.state[0]);
        assertTrue(game.drawOffset[6] < scroll);
        // the view stops at the map's edge
        assertEquals(MainCanvas.screenWidth - game.drawOffset[8], game.drawOffset[6]);
        // Returns the cursor to the swordsman for c_.
        Emulator.cursorTo(4, 6);
    }

    @Test
    public void c_aSelectedUnitWalksWithinItsReachAndF2PutsItBack() throws Exception {
        final BattleController game = Emulator.game();
        final Unit swordsman = Emulator.unitOfKind(game, 1);
        // 53 on the swordsman selects it and fills reachCells; bit 4 of cellData marks tiles in
        // its reach.
        Emulator.press(53);
        assertNotNull(game.reachCells);
        assertEquals(4, game.cellData[6][6] & 4);
        assertEquals(0, game.cellData[6][12] & 4);
        // a tile outside the reach is refused: the cursor stops at the reach's edge
        for (int i = 0; i < 7; i++) {
            Emulator.press(-4);
        }
        // From column 4, seven -4 presses stop at column 8, the reach's edge.
        assertEquals(8, game.player.state[0]);
        Emulator.cursorTo(6, 6);
        // 53 on a reach tile walks the unit there and opens the command menu in mode 2.
        Emulator.press(53);
        Emulator.waitFor("the command menu", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return game.mode == 2 && Emulator.get(Emulator.canvas, "optionItems") != null;
            }
        });
        assertEquals(6, swordsman.state[0]);
        // Key -7 cancels: the swordsman returns to column 4 with state[14] back at 0.
        Emulator.press(-7);
        Emulator.waitIdle();
        assertEquals(4, swordsman.state[0]);
        assertEquals(0, swordsman.state[14]);
    }

    @Test
    public void d_waitEndsTheUnitsActionAndStarSkipsIt() throws Exception {
        final BattleController game = Emulator.game();
        Unit swordsman = Emulator.unitOfKind(game, 1);
        Unit mage = Emulator.unitOfKind(game, 2);
        Emulator.cursorTo(swordsman.state[0], swordsman.state[1]);
        Emulator.press(53);
        // The second 53 on the unit's own tile opens the menu without moving it.
        Emulator.press(53);
        String[] items = (String[]) Emulator.get(Emulator.canvas, "optionItems");
        assertEquals("4", items[items.length - 2]);
        Emulator.choose(items.length - 2);
        Emulator.waitIdle();
        assertEquals(3, swordsman.state[14]);
        assertFalse(game.activePieces.size() != 0);
        // Two * presses jump the cursor to the mage.
        Emulator.press('*');
        Emulator.press('*');
        assertEquals(mage.state[0], game.player.state[0]);
        assertEquals(mage.state[1], game.player.state[1]);
        // with nobody left to act, * does nothing and the game goes on
        mage.state[14] = 3;
        Emulator.press('*');
        Emulator.press(-4);
        assertEquals(mage.state[0] + 1, game.player.state[0]);
    }

    @Test
    public void e_marksAcrossTheViewsEdgeLeaveTheUnitsAndThePanelDrawn() throws Exception {
        BattleController game = Emulator.game();
        Unit swordsman = Emulator.unitOfKind(game, 1);
        // Going to (16,12) then (12,6) scrolls the view so the top rows lie above it.
        Emulator.cursorTo(16, 12);
        Emulator.cursorTo(12, 6);
        // the swordsman acted in d_ and is out of view; the bandit's reach crosses the top edge
        assertTrue(swordsman.stats[0] + game.drawOffset[6] < 0);
        Emulator.press(53);
        assertEquals(4, game.cellData[2][12] & 4);
        assertTrue(2 * game.tileSize[1] + game.drawOffset[7] < 0);
        // Draws into an offscreen image; the bottom-right pixel must show the panel's colour
        // despite the marks drawn off the view's top.
        Image screen = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
        game.draw(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, MainCanvas.screenWidth - 1, MainCanvas.screenHeight - 1, 1, 1);
        assertEquals(0x102040, pixel[0] & 0xFFFFFF);
        // Cancels the selection and waits, leaving the game idle.
        Emulator.press(-7);
        Emulator.waitIdle();
    }
}
