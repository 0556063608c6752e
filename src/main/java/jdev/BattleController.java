/*
 * Runs the battles of a turn-based grid game. It places units from a level's cell words, then
 * advances the cursor, units and effect movers once per handleKey call, and dispatches on the
 * phase kept in vars[0]: 18 opens a level, 4 is the player's turn, 17 runs the enemies, 26 shows
 * the objective, and 7 and 11 draw the battle scene. Exchanges, walks and banners block inside the
 * call and keep the screen alive through tick, which updates and repaints without reading keys.
 * Level scripts are packed words interpreted by executeCommands, while executeAction carries out
 * the player's menu codes. Settings and two save slots live in three records of one record store.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game model and per-tick driver of the battles: the level and its units, the turns, the
 * exchanges, the level scripts and the saves.
 */
final class BattleController {

    // down, right, up, left
    static final byte[][] directions = {
        { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 }
    };

    // texts entries read by the controller
    private static final int TEXT_TURN = 6;
    private static final int TEXT_ENEMY_TURN = 7;
    private static final int TEXT_VICTORY = 8;
    private static final int TEXT_DEFEAT = 9;
    private static final int TEXT_ENDING = 10;
    private static final int TEXT_LEVEL_UP = 11;
    private static final int TEXT_STATUS = 12;
    private static final int TEXT_STATS = 13;
    private static final int TEXT_ITEM_USED = 14;
    private static final int TEXT_OBJECTIVE = 16;

    // height of the map view above the bottom panel
    private static final int VIEW_HEIGHT = 280;

    private static final String STORE_NAME = "jdev";

    final MainCanvas display;

    final int levelCount;

    Vector classTable = new Vector();
    Vector itemTable = new Vector();
    Vector cards = new Vector();
    Vector skillTable = new Vector();
    Vector growthTable = new Vector();
    Vector itemNames = new Vector();
    Vector descriptions = new Vector();
    Vector roster = new Vector();
    Vector items2 = new Vector();

    Vector eventQueue = new Vector();
    /**
     * Every placed unit, including script hosts with null frames, which side counts, unitAt and
     * drawing skip; unitsNow copies the list under its lock, so a pass over the copy is unaffected
     * when the list changes during it.
     */
    Vector units = new Vector();
    /**
     * Rebuilt on every dispatchEvent: the cursor first, then each unit updateVisibility accepts.
     */
    Vector visibleUnits = new Vector();
    Vector activePieces = new Vector();
    Vector walkQueue = new Vector();
    /**
     * Holds at most the one Actor startPopup adds; dispatchEvent counts its values[3] down and
     * clears all popups when it reaches 0.
     */
    Vector effects = new Vector();
    /**
     * The byte[] {col, row} tiles of the last markReach, drawn tinted by drawMap while non-null.
     */
    Vector reachCells;
    Vector cameraQueue;
    /**
     * The attacker and target of the running exchange, null between exchanges; drawScene and
     * busyUnits read it.
     */
    Vector actors;
    /**
     * The candidate list of the last chooseTarget or tryAttack; finishAction sets it to null.
     */
    Vector pendingTargets;

    short[] frameData;
    byte[] params;
    int[] masks;
    /**
     * One word per tile, indexed [row][col]. The low bits are flags: value 1 blocks, and 4 and 32
     * are temporary marks. Terrain, animation and script fields sit higher, located by
     * params[2..4] and masks[1..3].
     */
    int[][] cellData;
    /**
     * tileIds[0][t - 1] is the animation of terrain t. tileIds[1] maps slots (0 the cursor, unit
     * animation codes, effect ids, 26 the scene) to animation ids.
     */
    short[][] tileIds = new short[2][];
    /**
     * Slots 6 and 7 hold the negated scroll of the map view; slots 8 and 9 hold the map's pixel
     * width and height, which bound the scroll.
     */
    short[] drawOffset = new short[12];
    short[] tileSize = new short[2];
    String[][] scriptStrings;
    int[][] scriptCode;

    /**
     * Non-zero makes handleKey repaint; 127 requests a full redraw, and draw resets it to 0.
     */
    int flags;
    /**
     * counters[0] counts ticks and handleKey calls and is the clock passed to drawSpriteGroup.
     */
    int[] counters = new int[4];
    int redrawMode = -1;
    short[] dialogClip;
    byte[][] optionIcons;
    int messageIndex;
    int experienceGained;
    boolean showBars;

    Scout player;
    /**
     * 1 while the item menu is open, 3 while the skill menu is open, 0 otherwise.
     */
    int mode;
    String[] menuItems;
    byte jumpIndex;
    /**
     * True while scriptWalk moves a unit; isPlaying then reports true even in phase 4.
     */
    boolean locked;
    boolean ready;
    boolean busy;
    /**
     * Checked after each PathSearch; when it is set, the search's path is not used.
     */
    boolean pathIncomplete;
    boolean ready2;
    boolean animating2;
    int score;
    int level = -1;

    int cursorIndex;
    short damage;
    /**
     * Extra ticks strike waits after an action's animations; strike resets it to 0 before each
     * action.
     */
    int waitTicks;
    boolean blocked;
    boolean flipped;
    boolean criticalHit;
    /**
     * Skips enterScene and leaveScene; stored as the single byte of record 1.
     */
    boolean quickBattle;

    Random random = new Random();

    /**
     * A pool of eight effects, where state[3] < 0 marks a free one.
     */
    private Mover[] movers = new Mover[8];

    // bitField slots: 0 phase, 1 turn, 2 area, 16 + k the state word of script k
    private int[] vars = new int[32];

    // height of the end-turn panel drawn by runTurns
    private int bannerHeight;

    // set when the game is over; handleKey then returns true
    private boolean finished;

    BattleController(MainCanvas display, int levelCount) {
        // A missing or empty settings record leaves quickBattle false, and every mover starts
        // free.
        this.display = display;
        this.levelCount = levelCount;
        player = new Scout(this);
        for (int i = 0; i < movers.length; i++) {
            movers[i] = new Mover(this);
            movers[i].state[3] = -1;
        }
        byte[] settings = readRecord(1);
        if (settings != null && settings.length > 0) {
            quickBattle = settings[0] != 0;
        }
    }

    // ----------------------------------------------------------------------------------------
    // Lifecycle

    void resetGame() {
        // New game: clears player.seen, which useItem reads as the count owned of each item, and
        // starts level 0 with no carried units, so placeUnit creates every player unit fresh.
        prepareExit();
        ready2 = true;
        for (int i = 0; i < player.seen.length; i++) {
            player.seen[i] = 0;
        }
        startLevel(0, null);
    }

    /**
     * Drops all level state. The phase, turn and script variables return to 0, level returns to
     * -1, and every mover is freed, so handleKey's phase switch does nothing until a level starts.
     */
    void prepareExit() {
        display.clearLevel(this);
        activePieces = new Vector();
        walkQueue = new Vector();
        effects.removeAllElements();
        reachCells = null;
        cameraQueue = null;
        actors = null;
        pendingTargets = null;
        locked = false;
        showBars = false;
        finished = false;
        mode = 0;
        messageIndex = 0;
        level = -1;
        for (int i = 0; i < vars.length; i++) {
            vars[i] = 0;
        }
        for (int i = 0; i < movers.length; i++) {
            movers[i].state[3] = -1;
        }
    }

    void reset() {
        prepareExit();
        display.playMusic(1);
    }

    /**
     * Loads level index and places its units; carried holds the player units of the level
     * before, which take the places of their kinds instead of new ones.
     */
    private void startLevel(int index, Vector carried) {
        // The turn counter starts at 1 and vars[2] takes the area from params[0].
        loadLevel(index);
        vars[1] = 1;
        vars[2] = params[0];
        Unit first = null;
        for (int row = 0; row < cellData.length; row++) {
            for (int col = 0; col < cellData[row].length; col++) {
                int cell = cellData[row][col];
                int anim = (cell >> params[3]) & masks[2];
                int script = (cell >> params[4]) & masks[3];
                // A cell with neither an animation nor a script holds no unit.
                if (anim == 0 && script == 0) {
                    continue;
                }
                Unit u = placeUnit(col, row, anim, script, carried);
                // The first visible player unit (kind below 10) in row order gets the cursor; with
                // none, the cursor starts at (0, 0).
                if (u != null && first == null && u.frames != null && u.state[13] < 10) {
                    first = u;
                }
            }
        }
        placeCursor(first == null ? 0 : first.state[0], first == null ? 0 : first.state[1]);
        // Phase 18 makes the next handleKey run openLevel.
        bitField(0, 18, true);
    }

    private void loadLevel(int index) {
        level = index;
        display.loadLevel(index, this, true);
        tileSize[0] = params[6];
        tileSize[1] = params[8];
    }

    // Puts the cursor on (col, row), centres the view on it and starts the map music.
    private void placeCursor(int col, int row) {
        // tileIds[1][0] holds the cursor animation; flags 127 forces a full redraw.
        int id = tileIds[1][0];
        player.init(col, row, display.animationFrames[id], display.animationIds[id], 0, 0);
        player.setState(0, 0);
        updateViewport(col, row, true, true);
        playMapMusic();
        flags = 127;
    }

    private void playMapMusic() {
        // Area 10 plays track 1; every other area plays track 2.
        display.playMusic(vars[2] == 10 ? 1 : 2);
    }

    private Unit[] unitsNow() {
        synchronized (units) {
            Unit[] all = new Unit[units.size()];
            units.copyInto(all);
            return all;
        }
    }

    /**
     * Returns the placed unit or null. Animation 0 gives an invisible script host. Otherwise the
     * kind, bits 4..9 of the animation's id word, decides the unit's origin: a kind below 10 is a
     * player unit, taken from carried when carried is given, else created at level 1.
     */
    private Unit placeUnit(int col, int row, int anim, int script, Vector carried) {
        Unit u = null;
        if (anim == 0) {
            u = new Unit(this, 0, 0);
            u.init(col, row, null, 0, script, 0);
            units.addElement(u);
            return u;
        }
        int id = tileIds[1][anim];
        int kind = (display.animationIds[id] >> 4) & 63;
        // With carried, a player kind only reuses a surviving unit; when none of that kind
        // remains, the cell stays empty and null is returned.
        if (kind < 10 && carried != null) {
            for (int i = 0; i < carried.size(); i++) {
                if (((Unit) carried.elementAt(i)).state[13] == kind) {
                    u = (Unit) carried.elementAt(i);
                    carried.removeElementAt(i);
                    break;
                }
            }
            if (u == null) {
                return null;
            }
            u.init(col, row, display.animationFrames[id], display.animationIds[id], script, anim);
            // Carried units start the level with HP and MP (stats[11] and [12]) at their maxima
            // (stats[3] and [4]) and state[14] cleared.
            u.stats[11] = u.stats[3];
            u.stats[12] = u.stats[4];
            u.state[14] = 0;
        } else {
            u = new Unit(this, 0, 0);
            u.init(col, row, display.animationFrames[id], display.animationIds[id], script, anim);
            if (kind < 10) {
                // New player units start with skill slots 38..40 at -1, which knownSkills skips.
                u.state[38] = u.state[39] = u.state[40] = -1;
            }
            u.loadStats(1, false);
        }
        // Any item in slots 25..27 with 5 in field 7 sets state[47] to 4.
        for (int slot = 25; slot < 28; slot++) {
            if (u.state[slot] >= 0 && itemField(u.state[slot], 7) == 5) {
                u.state[47] = 4;
            }
        }
        // Kinds below 17 get 0 as the first argument and enemies get 1, the same choice strike and
        // loadGame make.
        u.setState(kind < 17 ? 0 : 1, 0);
        units.addElement(u);
        return u;
    }

    // ----------------------------------------------------------------------------------------
    // The tick

    boolean handleKey(int key) {
        // Counts the call even before a level is loaded.
        counters[0]++;
        if (cellData == null) {
            return false;
        }
        int phase = bitField(0, 0, false);
        // Keys reach the cursor only in phase 4; in other phases it is updated with key 0.
        player.update(-1, phase == 4 ? key : 0);
        dispatchEvent(-1, 0);
        // The phase is read again because the updates above may change it.
        switch (bitField(0, 0, false)) {
        case 18:
            openLevel();
            break;
        case 17:
            runEnemyPhase();
            break;
        case 26:
            showObjective();
            break;
        }
        // The outcome is checked only on the player's turn, and not in a call that has already
        // finished.
        if (!finished && bitField(0, 0, false) == 4) {
            checkOutcome();
        }
        // finished is consumed here, so true is returned once per ending.
        if (finished) {
            finished = false;
            return true;
        }
        if (flags != 0) {
            display.repaintNow();
        }
        return false;
    }

    /**
     * One tick of everything but the cursor: units, movers, popups and the visible list.
     */
    void dispatchEvent(int script, int key) {
        // Works on a snapshot, and the contains check skips units removed earlier in the same
        // pass.
        Unit[] all = unitsNow();
        for (int i = 0; i < all.length; i++) {
            if (units.contains(all[i])) {
                all[i].update(script, key);
            }
        }
        for (int i = 0; i < movers.length; i++) {
            movers[i].update();
        }
        // Only the first popup is timed: 40 ticks from startPopup.
        if (effects.size() != 0 && --((Actor) effects.elementAt(0)).values[3] <= 0) {
            clearPopups();
        }
        visibleUnits.removeAllElements();
        updateVisibility(player);
        for (int i = 0; i < units.size(); i++) {
            updateVisibility((Unit) units.elementAt(i));
        }
    }

    private void tick() {
        // A blocking frame for the wait loops: no key reaches the cursor, flags bit 0 forces a
        // repaint, and the thread sleeps 50 ms.
        counters[0]++;
        player.update(-1, 0);
        dispatchEvent(-1, 0);
        flags |= 1;
        display.repaintNow();
        display.sleep(50);
    }

    // Ticks until u has finished its walk.
    private void waitWalk(Unit u) {
        // The walk counts as over when state[10] leaves 1; 400 ticks, at least 20 s of sleeping,
        // cap the wait.
        for (int n = 0; n < 400 && u.state[10] == 1; n++) {
            tick();
        }
    }

    boolean isPlaying() {
        // Play counts as in progress during a scripted walk or whenever the phase is not 4.
        return locked || bitField(0, 0, false) != 4;
    }

    private void checkOutcome() {
        // Enemies are checked first, so a board with neither side left counts as victory.
        if (countSide(false) == 0) {
            victory();
        } else if (countSide(true) == 0) {
            banner(TEXT_DEFEAT);
            finished = true;
        }
    }

    private void victory() {
        // Phase 27 holds while the banner shows; startLevel then sets 18 for the next level.
        bitField(0, 27, true);
        banner(TEXT_VICTORY);
        if (level + 1 < levelCount) {
            Vector carried = new Vector();
            for (int i = 0; i < units.size(); i++) {
                Unit u = (Unit) units.elementAt(i);
                // Only visible player kinds below 10 move on, with their statuses ended first so
                // status stat changes are undone.
                if (u.frames != null && u.state[13] < 10) {
                    endStatus(u);
                    carried.addElement(u);
                }
            }
            startLevel(level + 1, carried);
        } else {
            banner(TEXT_ENDING);
            finished = true;
        }
    }

    // Level start: the bars close and open, the level script runs its start entry (1), turn 1.
    private void openLevel() {
        // Transition -10 then 5; then each unit with a script id in state[8] gets update(1, 0), 1
        // being the level start entry, before turn 1 opens.
        display.runTransition(-10);
        display.runTransition(5);
        Unit[] all = unitsNow();
        for (int i = 0; i < all.length; i++) {
            if (all[i].state[8] > 0) {
                all[i].update(1, 0);
            }
        }
        startTurn();
    }

    private void startTurn() {
        bitField(0, 4, true);
        // Text 6 gets the turn number as its first value.
        banner(MainCanvas.formatText(display.getText(TEXT_TURN, -1), new String[] { Integer.toString(vars[1]) }));
        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.elementAt(i);
            // The cursor jumps to the first visible player unit that has not acted; state[14] 3
            // marks acted.
            if (u.frames != null && u.state[13] < 10 && u.state[14] != 3) {
                movePlayerTo(u);
                break;
            }
        }
        player.state[7] = 0;
        flags = 127;
    }

    private void showObjective() {
        display.menuMode = 3;
        // Shows text 16 + level, so levels 0 and 1 show texts 16 and 17. menuMode is 3 only while
        // the text is shown, and then the player's turn resumes.
        display.showText(display.getText(TEXT_OBJECTIVE + level, -1), null);
        display.menuMode = 0;
        bitField(0, 4, true);
    }

    // A mid-screen message that closes by itself.
    private void banner(String message) {
        // menuMode 10 is set only around showText, the same mode SAY and GIVE use.
        display.menuMode = 10;
        display.showText(message, null);
        display.menuMode = 0;
    }

    private void banner(int text) {
        banner(display.getText(text, -1));
    }

    private void runEnemyPhase() {
        // Phase 6 holds while the enemies act. Their list is taken before anyone moves, so they
        // act in units order and units added meanwhile do not act.
        bitField(0, 6, true);
        activePieces = new Vector();
        reachCells = null;
        banner(TEXT_ENEMY_TURN);
        Vector enemies = new Vector();
        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.elementAt(i);
            if (u.frames != null && u.state[13] > 16) {
                enemies.addElement(u);
            }
        }
        for (int i = 0; i < enemies.size() && countSide(true) != 0; i++) {
            Unit e = (Unit) enemies.elementAt(i);
            // Enemies that were removed or are at 0 HP are skipped, and the loop stops as soon as
            // no player-side unit remains.
            if (!units.contains(e) || e.stats[11] <= 0) {
                continue;
            }
            movePlayerTo(e);
            player.state[7] = -1;
            // Each enemy gets update(0, 0), 0 being the entry executeCommands names the unit's
            // turn, and one tick follows.
            e.update(0, 0);
            tick();
        }
        // With the player side gone the phase returns to 4, so the next handleKey's checkOutcome
        // reports the defeat.
        if (countSide(true) == 0) {
            bitField(0, 4, true);
            return;
        }
        // New turn: player units lose their acted mark, state[2] and [3] take their current tile,
        // and each status counts state[34] down and ends when it reaches 0.
        vars[1]++;
        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.elementAt(i);
            if (u.frames == null) {
                continue;
            }
            if (u.state[13] < 10) {
                u.state[14] = 0;
                u.state[2] = u.state[0];
                u.state[3] = u.state[1];
                u.setState(0, 0);
            }
            if (u.state[33] != -1 && --u.state[34] <= 0) {
                endStatus(u);
            }
        }
        startTurn();
    }

    // Ends u's status, undoing the bonus of statuses 10 and 11.
    private static void endStatus(Unit u) {
        // state[33] -1 means no status, and state[34] counts the turns the current status has
        // left.
        if (u.state[33] == 10) {
            applyLevelBonus(u, 1);
        } else if (u.state[33] == 11) {
            applyLevelBonus(u, -1);
        }
        u.state[33] = -1;
        u.state[34] = 0;
    }

    // Number of units with frames on the player's side (true) or the enemy side.
    private int countSide(boolean players) {
        // Kinds below 17 count for the player here, the same split isFoe uses, while other checks
        // treat only kinds below 10 as player units.
        int n = 0;
        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.elementAt(i);
            if (u.frames != null && (u.state[13] < 17) == players) {
                n++;
            }
        }
        return n;
    }

    private void movePlayerTo(Unit u) {
        // Copies both the tile (state[0..1]) and the pixel position (stats[0..1]), and scrolls
        // only as far as the 48-px margin needs rather than centring.
        player.state[0] = u.state[0];
        player.state[1] = u.state[1];
        player.stats[0] = u.stats[0];
        player.stats[1] = u.stats[1];
        updateViewport(u.stats[0], u.stats[1], false, false);
    }

    // ----------------------------------------------------------------------------------------
    // Map and coordinates

    short[] toTileCoords(int x, int y, short[] out, boolean toTile) {
        // Reuses out when it is given; with toTile false the point is returned unchanged.
        if (out == null) {
            out = new short[2];
        }
        if (toTile) {
            // floorDiv keeps points left of or above the map in negative tiles: x -1 with 24-px
            // tiles gives tile -1, not 0.
            out[0] = (short) floorDiv(x, tileSize[0]);
            out[1] = (short) floorDiv(y, tileSize[1]);
        } else {
            out[0] = (short) x;
            out[1] = (short) y;
        }
        return out;
    }

    private static int floorDiv(int a, int b) {
        // Returns 0 while a tile size is still 0. For a < 0 it rounds down: a -25, b 24 gives
        // -((23 + 25) / 24) = -2.
        if (b <= 0) {
            return 0;
        }
        return a >= 0 ? a / b : -((b - 1 - a) / b);
    }

    void toScreenCoords(int col, int row, short[] out) {
        // The pixel centre of a tile: column 2 of 24-px tiles gives 2 * 24 + 12 = 60.
        out[0] = (short) (col * tileSize[0] + (tileSize[0] >> 1));
        out[1] = (short) (row * tileSize[1] + (tileSize[1] >> 1));
    }

    short[] projectPoint(int x, int y, int step, int dir) {
        // Moves step pixels along directions[dir]; from (60, 40) with dir 1 and step 10 the result
        // is (70, 40).
        return new short[] {
            (short) (x + directions[dir][0] * step), (short) (y + directions[dir][1] * step)
        };
    }

    /**
     * Scrolls drawOffset[6..7] so the point stays 48 px inside the view, or centres it when
     * immediate is set. tiles says the point is a column and row.
     */
    void updateViewport(int x, int y, boolean tiles, boolean immediate) {
        if (tiles) {
            short[] p = new short[2];
            toScreenCoords(x, y, p);
            x = p[0];
            y = p[1];
        }
        int left = -drawOffset[6];
        int top = -drawOffset[7];
        if (immediate) {
            // Centring puts the point in the middle of the screen width and of the 280-px map
            // view.
            left = x - (MainCanvas.screenWidth >> 1);
            top = y - (VIEW_HEIGHT >> 1);
        } else {
            // Otherwise the view moves only enough to keep 48 px between the point and each edge:
            // with top 0 and y 300, max(0, 300 + 48 - 280) = 68 and min(68, 300 - 48) = 68.
            left = Math.min(Math.max(left, x + 48 - MainCanvas.screenWidth), x - 48);
            top = Math.min(Math.max(top, y + 48 - VIEW_HEIGHT), y - 48);
        }
        // Clamping to the map comes last, so a map smaller than the view pins the scroll to 0; a
        // 336-px-tall map limits top to 336 - 280 = 56.
        left = Math.max(0, Math.min(left, drawOffset[8] - MainCanvas.screenWidth));
        top = Math.max(0, Math.min(top, drawOffset[9] - VIEW_HEIGHT));
        drawOffset[6] = (short) -left;
        drawOffset[7] = (short) -top;
    }

    void slideTo(int fromX, int fromY, int toX, int toY) {
        // Four frames, each a quarter of the distance further, 30 ms apart; from 0 to 100 the
        // cursor passes 25, 50, 75 and 100.
        for (int n = 1; n <= 4; n++) {
            player.stats[0] = (short) (fromX + (toX - fromX) * n / 4);
            player.stats[1] = (short) (fromY + (toY - fromY) * n / 4);
            updateViewport(player.stats[0], player.stats[1], false, false);
            flags = 127;
            display.repaintNow();
            display.sleep(30);
        }
    }

    void updateVisibility(Unit u) {
        // The rectangle passed to canSee is the whole map from drawOffset[8..9], not the screen.
        if (u.frames != null && cellData != null && u.canSee(new short[] { 0, 0, drawOffset[8], drawOffset[9] })) {
            visibleUnits.addElement(u);
        }
    }

    private void clearMarks(int bits) {
        for (int r = 0; r < cellData.length; r++) {
            for (int c = 0; c < cellData[r].length; c++) {
                cellData[r][c] &= ~bits;
            }
        }
    }

    /**
     * Sets reachCells to the tiles u reaches with range moves, marked with bit 2 of cellData.
     * PathMap reads bit 2 as blocked, so blocked tiles and the other side's units carry it
     * while it runs.
     */
    void markReach(Unit u, int range) {
        clearMarks(4);
        for (int r = 0; r < cellData.length; r++) {
            for (int c = 0; c < cellData[r].length; c++) {
                // Blocked tiles (value 1) take the value-4 mark that PathMap avoids.
                if ((cellData[r][c] & 1) != 0) {
                    cellData[r][c] |= 4;
                }
            }
        }
        for (int i = 0; i < units.size(); i++) {
            Unit other = (Unit) units.elementAt(i);
            // Tiles of the other side's visible units are marked too, so reach does not pass
            // through foes, while allies stay passable.
            if (other.frames != null && isFoe(u, other)) {
                cellData[other.state[1]][other.state[0]] |= 4;
            }
        }
        reachCells = new PathMap(this, u.state[0], u.state[1], (byte) range, directions, cellData).path;
        // After the search the value-4 bit is cleared everywhere and set again only on reached
        // tiles, so from then on it means reachable.
        clearMarks(4);
        for (int i = 0; i < reachCells.size(); i++) {
            byte[] cell = (byte[]) reachCells.elementAt(i);
            cellData[cell[1]][cell[0]] |= 4;
        }
    }

    void computePaths(Unit u) {
        // Adds u's own tile to the value-4 marks markReach left on the reach tiles.
        cellData[u.state[1]][u.state[0]] |= 4;
    }

    void finishMove() {
        ready = true;
    }

    private Unit unitAt(int col, int row) {
        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.elementAt(i);
            // Returns the first visible unit on the tile, so script hosts never match.
            if (u.frames != null && u.state[0] == col && u.state[1] == row) {
                return u;
            }
        }
        return null;
    }

    private static boolean isFoe(Unit a, Unit b) {
        return (a.state[13] < 17) != (b.state[13] < 17);
    }

    private static int distance(Unit a, Unit b) {
        // Manhattan distance in tiles: (2, 6) to (12, 6) is 10.
        return Math.abs(a.state[0] - b.state[0]) + Math.abs(a.state[1] - b.state[1]);
    }

    private int itemField(int item, int field) {
        return MainCanvas.readPackedField(itemTable, item, field, 0, null, false);
    }

    private int skillField(int skill, int field) {
        return MainCanvas.readPackedField(skillTable, skill, field, 0, null, false);
    }

    private String unitName(Unit u) {
        String[] name = { "" };
        // A player kind takes its name from class row kind - 1. Other kinds search roster for a
        // row whose field 19 equals the kind, and fall back to an empty name.
        if (u.state[13] < 10) {
            MainCanvas.readPackedField(classTable, u.state[13] - 1, 0, 0, name, false);
        } else {
            for (int row = 0; row <= (roster.size() >> 1) - 2; row++) {
                if (MainCanvas.readPackedField(roster, row, 19, 0, null, false) == u.state[13]) {
                    MainCanvas.readPackedField(roster, row, 0, 0, name, false);
                    break;
                }
            }
        }
        return name[0];
    }

    // ----------------------------------------------------------------------------------------
    // Drawing

    void draw(Graphics g) {
        // Clears the screen to black; the map or scene is drawn only once the cells, params and
        // both tileIds tables are loaded.
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // Phases 7 and 11, which enterScene sets for attacks and skills, draw the battle scene
        // instead of the map.
        int phase = bitField(0, 0, false);
        if (cellData != null && params != null && tileIds[0] != null && tileIds[1] != null) {
            if (phase == 7 || phase == 11) {
                drawScene(g);
            } else {
                drawMap(g);
            }
        }
        // With flags cleared, handleKey repaints again only after something sets them.
        flags = 0;
        redrawMode = -1;
    }

    private void drawMap(Graphics g) {
        short[] clip = { 0, 0, MainCanvas.screenWidth, VIEW_HEIGHT };
        int w = tileSize[0];
        int h = tileSize[1];
        int[][] grid = cellData;
        for (int r = 0; r < grid.length; r++) {
            int y = r * h + drawOffset[7];
            // Rows and columns wholly outside the 280-px view are skipped, as are terrain 0 and
            // values beyond tileIds[0].
            if (y + h <= 0 || y >= VIEW_HEIGHT) {
                continue;
            }
            for (int c = 0; c < grid[r].length; c++) {
                int x = c * w + drawOffset[6];
                int t = (grid[r][c] >> params[2]) & masks[1];
                if (x + w <= 0 || x >= MainCanvas.screenWidth || t <= 0 || t > tileIds[0].length) {
                    continue;
                }
                display.drawSpriteGroup(g, display.animationFrames[tileIds[0][t - 1]][0], x + (w >> 1), y + (h >> 1),
                        counters[0], -1, clip);
            }
        }
        Vector reach = reachCells;
        if (reach != null) {
            for (int i = 0; i < reach.size(); i++) {
                byte[] cell = (byte[]) reach.elementAt(i);
                // Reach tiles are tinted with a 6-px inset, a 12x12 square on 24-px tiles, in
                // translucent blue.
                fillQuad(g, cell[0] * w + drawOffset[6] + 6, cell[1] * h + drawOffset[7] + 6, w - 12, h - 12, 0x604080FF);
            }
        }
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        Unit[] sorted = unitsNow();
        // Insertion sort by pixel y on a snapshot, so lower units draw over higher ones and units
        // at equal y keep their units order.
        for (int i = 1; i < sorted.length; i++) {
            for (int j = i; j > 0 && sorted[j - 1].stats[1] > sorted[j].stats[1]; j--) {
                Unit tmp = sorted[j];
                sorted[j] = sorted[j - 1];
                sorted[j - 1] = tmp;
            }
        }
        for (int i = 0; i < sorted.length; i++) {
            if (sorted[i].frames != null) {
                sorted[i].paint(g, clip, -1);
                sorted[i].paintAlt(g, clip);
                // Acted player units get a dark 8x8 square over their centre; a negative state[7]
                // suppresses it.
                if (sorted[i].state[14] == 3 && sorted[i].state[13] < 10 && sorted[i].state[7] >= 0) {
                    // acted this turn
                    fillQuad(g, sorted[i].stats[0] + drawOffset[6] - 4, sorted[i].stats[1] + drawOffset[7] - 4, 8, 8, 0x80000000);
                }
            }
        }
        drawMovers(g, clip);
        if (player.frames != null) {
            player.paint(g, clip, -1);
        }
        drawPanel(g, unitAt(player.state[0], player.state[1]));
        // The end-turn panel shows text messageIndex and is drawn only while runTurns has it open.
        if (messageIndex != 0 && bannerHeight > 0) {
            int top = VIEW_HEIGHT - bannerHeight;
            g.setColor(0x203060);
            g.fillRect(0, top, MainCanvas.screenWidth, bannerHeight);
            String msg = display.getText(messageIndex, -1);
            if (msg != null) {
                MainCanvas.drawOutlineText(g, msg, 8, top + 4, 15125827, 2889988);
            }
        }
    }

    private void drawMovers(Graphics g, short[] clip) {
        for (int i = 0; i < movers.length; i++) {
            movers[i].draw(g, clip);
        }
    }

    // The bottom panel: name, level and HP/MP of the unit under the cursor, and the turn.
    private void drawPanel(Graphics g, Unit u) {
        // The turn number sits at x 200; without a unit under the cursor nothing else is drawn.
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setColor(0x102040);
        g.fillRect(0, VIEW_HEIGHT, MainCanvas.screenWidth, MainCanvas.screenHeight - VIEW_HEIGHT);
        display.drawNumber(g, 200, VIEW_HEIGHT + 10, Integer.toString(vars[1]), false, null);
        if (u == null) {
            return;
        }
        // The player side is named in blue and kinds from 17 in red.
        g.setColor(u.state[13] < 17 ? 0x80C0FF : 0xFF8080);
        g.drawString(unitName(u) + " Lv" + u.state[5], 4, VIEW_HEIGHT + 2, Graphics.LEFT | Graphics.TOP);
        g.setColor(0xFFFFFF);
        g.drawString("HP", 4, VIEW_HEIGHT + 22, Graphics.LEFT | Graphics.TOP);
        display.drawNumber(g, 30, VIEW_HEIGHT + 30, u.stats[11] + "/" + u.stats[3], false, null);
        g.drawString("MP", 120, VIEW_HEIGHT + 22, Graphics.LEFT | Graphics.TOP);
        display.drawNumber(g, 146, VIEW_HEIGHT + 30, u.stats[12] + "/" + u.stats[4], false, null);
    }

    private void drawScene(Graphics g) {
        // Animation slot 26 is the backdrop, centred on the screen.
        display.drawSpriteGroup(g, display.animationFrames[tileIds[1][26]][0], MainCanvas.screenWidth >> 1,
                MainCanvas.screenHeight >> 1, counters[0], -1, null);
        Vector exchange = actors;
        if (exchange != null) {
            for (int i = 0; i < exchange.size(); i++) {
                Unit u = (Unit) exchange.elementAt(i);
                // Skips the second entry when it is the first unit again, so a unit acting on
                // itself is drawn once.
                if (i == 0 || u != exchange.elementAt(0)) {
                    u.paint(g, null, -1);
                    u.paintAlt(g, null);
                    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    g.setColor(0xFFFFFF);
                    g.drawString(unitName(u), u.stats[0] - 20, 60, Graphics.LEFT | Graphics.TOP);
                    display.drawNumber(g, u.stats[0] - 16, 90, u.stats[11] + "/" + u.stats[3], false, null);
                }
            }
        }
        drawMovers(g, null);
    }

    /**
     * Fills the part of a rectangle that lies on the screen with an ARGB colour, alpha included.
     */
    static void fillQuad(Graphics g, int x, int y, int w, int h, int argb) {
        // Clips to the screen first: x -4 with w 8 becomes w 4 at x 0, and a rectangle wholly off
        // screen draws nothing.
        w = Math.min(x + w, MainCanvas.screenWidth) - Math.max(x, 0);
        h = Math.min(y + h, MainCanvas.screenHeight) - Math.max(y, 0);
        x = Math.max(x, 0);
        y = Math.max(y, 0);
        if (w <= 0 || h <= 0) {
            return;
        }
        // drawRGB with processAlpha true blends by the alpha byte; each call fills a buffer of w *
        // h ints.
        int[] data = new int[w * h];
        for (int i = 0; i < data.length; i++) {
            data[i] = argb;
        }
        g.drawRGB(data, 0, w, x, y, w, h, true);
    }

    /**
     * Opens (negative step) or closes the panel behind the end-turn question.
     */
    void runTurns(int step) {
        // A negative step opens the panel to 24 px and a positive one closes it to 0, moving
        // |step| px per 20-ms frame; step -6 passes heights 6, 12, 18 and 24.
        int target = step < 0 ? 24 : 0;
        while (bannerHeight != target) {
            bannerHeight = step < 0 ? Math.min(target, bannerHeight - step) : Math.max(0, bannerHeight - step);
            flags = 127;
            display.repaintNow();
            display.sleep(20);
        }
    }

    // ----------------------------------------------------------------------------------------
    // Commands

    /**
     * Runs a unit menu code: 1 attack, 2 skill, 3 item, 4 wait, 5 status; -1 was cancelled.
     */
    void executeAction(int code, Unit u) {
        mode = 0;
        switch (code) {
        case 1:
            // A cancelled or empty choice brings the unit's menu back; a chosen target gets the
            // exchange and the unit's turn ends.
            Unit target = chooseTarget(u, foesInRange(u));
            if (target == null) {
                reopenMenu(u);
                return;
            }
            exchange(u, target, -1);
            finishAction(u);
            break;
        case 2:
            Vector skills = usableSkills(u);
            if (skills.size() == 0) {
                reopenMenu(u);
                return;
            }
            // The menu lines are the usable skill ids as text; a negative choice returns without
            // reopening the menu.
            menuItems = new String[skills.size()];
            skills.copyInto(menuItems);
            mode = 3;
            int skill = display.selectOption(menuItems, menuItems.length, -1, -1, true);
            mode = 0;
            if (skill < 0) {
                return;
            }
            target = chooseTarget(u, skillTargets(u, skill, false));
            if (target == null) {
                reopenMenu(u);
                return;
            }
            exchange(u, target, skill);
            finishAction(u);
            break;
        case 3:
            if (!useItem(u)) {
                reopenMenu(u);
                return;
            }
            finishAction(u);
            break;
        case 4:
            finishAction(u);
            break;
        case 5:
            showStatus(u);
            // Status never ends the turn; for a unit that has already acted, activePieces is
            // replaced with an empty list.
            if (u.state[14] == 3) {
                activePieces = new Vector();
            }
            break;
        default:
            // cancelled: an inspected enemy's reach goes with it
            if (u.state[13] >= 10) {
                reachCells = null;
            }
            break;
        }
        mode = 0;
    }

    private void finishAction(Unit u) {
        // The unit may have died in the counterattack, so only a unit still on the board is marked
        // acted and takes its tile into state[2..3].
        if (units.contains(u)) {
            u.state[14] = 3;
            u.state[2] = u.state[0];
            u.state[3] = u.state[1];
            u.setState(0, 0);
        }
        activePieces = new Vector();
        reachCells = null;
        pendingTargets = null;
        mode = 0;
    }

    // Puts the cursor back on u and presses 5 there, which opens its menu again.
    private void reopenMenu(Unit u) {
        mode = 0;
        movePlayerTo(u);
        player.update(-1, Canvas.KEY_NUM5);
    }

    private void showStatus(Unit u) {
        // Text 12's values, in order: name, level, HP and max, MP and max, experience stats[18]
        // and the level-up threshold stats[20]. Text 13 gets stats 5 to 10.
        String[] statusValues = {
            unitName(u), Integer.toString(u.state[5]), Integer.toString(u.stats[11]), Integer.toString(u.stats[3]),
            Integer.toString(u.stats[12]), Integer.toString(u.stats[4]), Integer.toString(u.stats[18]),
            Integer.toString(u.stats[20])
        };
        String[] statValues = new String[6];
        for (int i = 0; i < 6; i++) {
            statValues[i] = Integer.toString(u.stats[5 + i]);
        }
        display.showText(MainCanvas.formatText(display.getText(TEXT_STATUS, -1), statusValues) + "\n"
                + MainCanvas.formatText(display.getText(TEXT_STATS, -1), statValues), null);
    }

    /**
     * Lets the player pick one of targets with the arrows; 5 confirms, -7 gives null.
     */
    private Unit chooseTarget(Unit u, Vector targets) {
        // pendingTargets is set even when the list is empty.
        pendingTargets = targets;
        if (targets.size() == 0) {
            return null;
        }
        int index = 0;
        display.clearInput();
        while (true) {
            Unit t = (Unit) targets.elementAt(index);
            movePlayerTo(t);
            player.state[7] = 0;
            int key = display.pollKey();
            if (key != 0) {
                display.clearInput();
            }
            // 5, -5 and -6 confirm; -7 and -8 cancel.
            if (key == Canvas.KEY_NUM5 || key == -5 || key == -6) {
                return t;
            } else if (key == -7 || key == -8) {
                return null;
            } else if (key == -2 || key == -4 || key == Canvas.KEY_NUM6 || key == Canvas.KEY_NUM8) {
                // Next and previous wrap around: with three targets, previous from 0 gives (0 + 3
                // - 1) % 3 = 2.
                index = (index + 1) % targets.size();
            } else if (key == -1 || key == -3 || key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM4) {
                index = (index + targets.size() - 1) % targets.size();
            }
            // There is no timeout: the loop ticks until a key confirms or cancels.
            tick();
        }
    }

    private int weaponRange(Unit u) {
        // Range is 2 when the item in slot 25 has 3 in field 1, else 1.
        return u.state[25] >= 0 && itemField(u.state[25], 1) == 3 ? 2 : 1;
    }

    private Vector foesInRange(Unit u) {
        Vector found = new Vector();
        int range = weaponRange(u);
        for (int i = 0; i < units.size(); i++) {
            Unit other = (Unit) units.elementAt(i);
            int d = distance(u, other);
            // d >= 1 leaves out units on u's own tile.
            if (other.frames != null && isFoe(u, other) && d >= 1 && d <= range) {
                found.addElement(other);
            }
        }
        return found;
    }

    /**
     * Whether a foe stands in u's weapon range; with execute set, u attacks the nearest one.
     */
    boolean tryAttack(Unit u, boolean execute) {
        Vector found = foesInRange(u);
        pendingTargets = found;
        if (!execute || found.size() == 0) {
            return found.size() != 0;
        }
        // found keeps units order, so the attack goes to the first foe in range in that order.
        exchange(u, (Unit) found.elementAt(0), -1);
        return true;
    }

    // The skills u knows: the bits of flags and state[38..40].
    private Vector knownSkills(Unit u) {
        // Bit b of flags makes skill b known. Ids are kept as strings, so Vector.contains compares
        // values: flags 0x21 with state[38] 5 gives "0" and "5".
        Vector known = new Vector();
        for (int b = 0; b < 32; b++) {
            if ((u.flags >> b & 1) != 0) {
                known.addElement(Integer.toString(b));
            }
        }
        for (int i = 38; i <= 40; i++) {
            String id = Integer.toString(u.state[i]);
            if (u.state[i] >= 0 && !known.contains(id)) {
                known.addElement(id);
            }
        }
        return known;
    }

    // The known skills u can pay for and that have a target.
    private Vector usableSkills(Unit u) {
        Vector usable = new Vector();
        Vector known = knownSkills(u);
        for (int i = 0; i < known.size(); i++) {
            int skill = Integer.parseInt((String) known.elementAt(i));
            // Field 5 is the cost, compared with the current MP in stats[12].
            if (skillField(skill, 5) <= u.stats[12] && skillTargets(u, skill, false).size() != 0) {
                usable.addElement(known.elementAt(i));
            }
        }
        return usable;
    }

    /**
     * The units in range of skill: foes (field 3 = 0) or allies with u itself (field 3 = 1),
     * allies only when hurt if hurtOnly is set.
     */
    private Vector skillTargets(Unit u, int skill, boolean hurtOnly) {
        Vector found = new Vector();
        int range = skillField(skill, 1);
        // With field 3 = 1 the unit itself qualifies, at distance 0.
        boolean allies = skillField(skill, 3) == 1;
        for (int i = 0; i < units.size(); i++) {
            Unit other = (Unit) units.elementAt(i);
            if (other.frames != null && distance(u, other) <= range && isFoe(u, other) != allies
                    && (!allies || !hurtOnly || other.stats[11] < other.stats[3])) {
                found.addElement(other);
            }
        }
        return found;
    }

    /**
     * Whether u can cast skill (-1 any) on a target; with execute set, it casts the first.
     */
    boolean attackWithSkill(Unit u, boolean execute, int skill) {
        Vector known = knownSkills(u);
        for (int i = 0; i < known.size(); i++) {
            int id = Integer.parseInt((String) known.elementAt(i));
            // Skips other skills when one is asked for, and any skill costing more than the
            // current MP.
            if (skill >= 0 && id != skill || skillField(id, 5) > u.stats[12]) {
                continue;
            }
            // A check counts unhurt allies while a cast targets only hurt ones, so the two calls
            // can give different answers for a healing skill.
            Vector targets = skillTargets(u, id, execute);
            if (targets.size() != 0) {
                if (execute) {
                    exchange(u, (Unit) targets.elementAt(0), id);
                }
                return true;
            }
        }
        return false;
    }

    private boolean useItem(Unit u) {
        // The item list has size / 2 - 1 rows; with fewer than two, no menu is shown.
        int count = itemTable.size() / 2 - 1;
        if (count < 2) {
            return false;
        }
        String[] names = new String[count];
        optionIcons = new byte[count][2];
        for (int i = 0; i < count; i++) {
            String[] name = { "" };
            MainCanvas.readPackedField(itemTable, i, 0, 0, name, false);
            // Each line shows the name and the count owned from player.seen; the icon's second
            // byte is 1 when at least one is owned.
            names[i] = name[0] + " " + player.seen[i];
            optionIcons[i][0] = (byte) i;
            optionIcons[i][1] = (byte) (player.seen[i] > 0 ? 1 : 0);
        }
        mode = 1;
        jumpIndex = 0;
        int row = display.selectOption(names, count, -1, -1, true);
        mode = 0;
        // A cancel, an item not owned, or one without 4 in field 1 uses nothing, and false reopens
        // the menu.
        if (row < 0 || player.seen[row] <= 0 || itemField(row, 1) != 4) {
            return false;
        }
        player.seen[row]--;
        // Heals field 3 but no more than the missing HP, so 30 for a unit at 25/40 heals 15. At
        // full HP the item is still spent and the banner shows 0.
        int amount = Math.min(itemField(row, 3), u.stats[3] - u.stats[11]);
        u.stats[11] += amount;
        // Heals show as negative popup values.
        startPopup(u, -amount);
        banner(MainCanvas.formatText(display.getText(TEXT_ITEM_USED, -1),
                new String[] { unitName(u), Integer.toString(amount) }));
        return true;
    }

    private void clearPopups() {
        effects.removeAllElements();
        // Each unit's stats[19] holds its popup value, so those are cleared with the effect.
        for (int i = 0; i < units.size(); i++) {
            ((Unit) units.elementAt(i)).stats[19] = 0;
        }
    }

    private void startPopup(Unit u, int value) {
        // A zero change shows no popup. A new popup replaces any other and lasts 40 ticks at the
        // unit's pixel position.
        if (value == 0) {
            return;
        }
        u.stats[19] = (short) value;
        Actor popup = new Actor(this);
        popup.values[0] = u.stats[0];
        popup.values[1] = u.stats[1];
        popup.values[3] = 40;
        effects.removeAllElements();
        effects.addElement(popup);
    }

    // ----------------------------------------------------------------------------------------
    // Combat

    /**
     * The exchange of an attack (skill -1) or a cast: the attacker acts, the target strikes
     * back once after an attack when it lives and reaches; then experience.
     */
    private void exchange(Unit attacker, Unit target, int skill) {
        // The phase is saved so the exchange can switch to a scene phase and return.
        int phase = bitField(0, 0, false);
        actors = new Vector();
        actors.addElement(attacker);
        actors.addElement(target);
        cursorIndex = 1;
        // The scroll is saved because enterScene zeroes it.
        short[] saved = { drawOffset[6], drawOffset[7] };
        if (!quickBattle) {
            enterScene(attacker, target, skill < 0 ? 7 : 11);
        }
        int gainAttacker = strike(attacker, target, skill);
        int gainTarget = 0;
        // Only plain attacks draw a counter, and only when both units are still on the board, the
        // target has HP left, and its own weapon range reaches the attacker.
        if (skill < 0 && units.contains(target) && target.stats[11] > 0 && units.contains(attacker)
                && distance(target, attacker) <= weaponRange(target)) {
            gainTarget = strike(target, attacker, -1);
        }
        if (!quickBattle) {
            leaveScene(saved, phase);
        }
        // The phase is restored here as well, because quickBattle skips leaveScene.
        bitField(0, phase, true);
        // Experience comes after the scene, and the target earns only from its counter.
        awardExperience(attacker, gainAttacker);
        awardExperience(target, gainTarget);
        actors = null;
        flags = 127;
    }

    /**
     * One action of u against other; returns the experience it earns.
     */
    private int strike(Unit u, Unit other, int skill) {
        // HP before the action, used for the popup of the damage dealt.
        int hp = other.stats[11];
        clearPopups();
        u.state[30] = 0;
        u.state[35] = 0;
        waitTicks = 0;
        if (skill >= 0) {
            // A skill stores its id in state[20] and uses action 6; an attack uses action 3 with
            // the side's first argument.
            u.state[20] = (byte) skill;
            u.setState(0, 6);
        } else {
            u.setState(u.state[13] < 17 ? 0 : 1, 3);
        }
        // Three waits, the first two capped at 400 ticks: until state[30] becomes 2, then until no
        // actor or mover is busy, then waitTicks more.
        for (int n = 0; n < 400 && u.state[30] != 2; n++) {
            tick();
        }
        for (int n = 0; n < 400 && (busyUnits() || busyMovers()); n++) {
            tick();
        }
        for (int n = 0; n < waitTicks; n++) {
            tick();
        }
        startPopup(other, hp - other.stats[11]);
        // Experience goes only to kinds up to 9 and only when state[35] is 1 after the action: 10
        // if the target lives, otherwise 10 plus its stats[16], so 50 for 40.
        if (u.state[35] != 1 || u.state[13] > 9) {
            return 0;
        }
        return units.contains(other) && other.stats[11] > 0 ? 10 : 10 + other.stats[16];
    }

    private boolean busyUnits() {
        for (int i = 0; i < actors.size(); i++) {
            Unit u = (Unit) actors.elementAt(i);
            // A unit in state 5 with HP above 0 is set back to state 0 before the busy check.
            if (u.state[10] == 5 && u.stats[11] > 0) {
                // revived
                u.setState(0, 0);
            }
            // Busy while any actor still on the board is in state 3 or in any state from 5 up.
            if (units.contains(u) && (u.state[10] == 3 || u.state[10] >= 5)) {
                return true;
            }
        }
        return false;
    }

    private boolean busyMovers() {
        for (int i = 0; i < movers.length; i++) {
            // A mover with state[3] >= 0 is still running.
            if (movers[i].state[3] >= 0) {
                return true;
            }
        }
        return false;
    }

    // The battle scene: the player's side on the left, the other on the right, no scroll.
    private void enterScene(Unit a, Unit b, int phase) {
        // Phase 7 or 11 switches draw to drawScene; the scroll is zeroed because scene positions
        // are screen pixels.
        display.playWipe(0);
        bitField(0, phase, true);
        drawOffset[6] = 0;
        drawOffset[7] = 0;
        // The player-side unit stands at x 70 and the other at 170, both at y 200; a unit acting
        // on itself stands at 120.
        Unit left = a.state[13] < 17 ? a : b;
        Unit right = left == a ? b : a;
        left.stats[0] = 70;
        left.stats[1] = 200;
        right.stats[0] = 170;
        right.stats[1] = 200;
        if (a == b) {
            a.stats[0] = 120;
        }
        left.setState(6, 0);
        right.setState(6, 0);
        showBars = true;
        display.playMusic(3);
        display.playWipe(2);
    }

    private void leaveScene(short[] saved, int phase) {
        display.playWipe(0);
        for (int i = 0; i < actors.size(); i++) {
            Unit u = (Unit) actors.elementAt(i);
            // Pixel positions return to tile centres, undoing the scene placement; only units
            // still on the board get state 0.
            toScreenCoords(u.state[0], u.state[1], u.stats);
            if (units.contains(u)) {
                u.setState(0, 0);
            }
        }
        drawOffset[6] = saved[0];
        drawOffset[7] = saved[1];
        showBars = false;
        bitField(0, phase, true);
        playMapMusic();
        display.playWipe(2);
    }

    /**
     * Phase 23 shows the experience above u; at stats[20] it gains a level.
     */
    private void awardExperience(Unit u, int gain) {
        // No experience for a gain of 0, for a unit no longer on the board, or for kinds above 9.
        if (gain <= 0 || !units.contains(u) || u.state[13] > 9) {
            return;
        }
        int phase = bitField(0, 0, false);
        experienceGained = gain;
        u.stats[18] += gain;
        // Phase 23 shows the gain for at most 100 ticks, until the unit's cooldown, set to 20,
        // goes negative.
        bitField(0, 23, true);
        u.cooldown = 20;
        for (int n = 0; n < 100 && u.cooldown >= 0; n++) {
            tick();
        }
        bitField(0, phase, true);
        // Reaching stats[20] raises the level by exactly one per award, whatever the surplus.
        if (u.stats[18] >= u.stats[20]) {
            u.loadStats(u.state[5] + 1, true);
            banner(MainCanvas.formatText(display.getText(TEXT_LEVEL_UP, -1),
                    new String[] { unitName(u), Integer.toString(u.state[5]) }));
        }
    }

    void addEffect(int x, int y, int hitMode, int dir, int effectId, int hit, int power, Unit owner) {
        // effectId indexes tileIds[1]; the first free mover starts the effect, and with all eight
        // busy it is dropped.
        int id = tileIds[1][effectId];
        for (int i = 0; i < movers.length; i++) {
            if (movers[i].state[3] < 0) {
                movers[i].start(x, y, display.animationFrames[id], display.animationIds[id], hitMode, dir, hit,
                        power, owner);
                return;
            }
        }
    }

    int randomInt(int n) {
        // The unsigned shift makes the value non-negative before the remainder, so results lie in
        // 0..n-1, and n <= 0 gives 0.
        return n <= 0 ? 0 : (random.nextInt() >>> 1) % n;
    }

    /**
     * Raises (sign 1) or lowers (sign -1) attack, defence, magic, magic defence, evasion and
     * accuracy by 2, so the opposite sign undoes it exactly.
     */
    static void applyLevelBonus(Unit u, int sign) {
        // Stats 5 to 10, the same six values the stats text shows.
        for (int i = 5; i <= 10; i++) {
            u.stats[i] += sign * 2;
        }
    }

    // ----------------------------------------------------------------------------------------
    // Scripts

    int bitField(int slot, int value, boolean write) {
        // Writes only when asked and returns the slot either way, so bitField(0, 0, false) reads
        // the phase.
        if (write) {
            vars[slot] = value;
        }
        return vars[slot];
    }

    int cellValue(int index, int script, int value, boolean write) {
        // Script k's state word is vars[16 + k], so scripts 0 to 15 fit the 32 slots.
        return bitField(16 + script, value, write);
    }

    /*
     * Script words: op = w >>> 28, r = (w >> 24) & 15, p = (w >> 16) & 255, q = w & 0xFFFF.
     * A run for an entry starts after the first ON whose r is the entry and stops at the next
     * ON, at END or at the end of the code. Entry 0 is the unit's turn, entry 1 the level start.
     * 0 END; 1 ON r; 2 MOVE r: walk within reach toward unit r; 3 SAY r p q: show strings[q],
     * r 1 or 2 as a portrait dialogue with the frames of tileIds[1][p], 0 plain; 4 GIVE p q:
     * p of item q; 5 SET p q: variable p = q; 6 WALK r q: the unit with script r walks to
     * column q >> 8, row q & 255; 8 ATTACK r: cast a skill on unit r or attack it when in
     * range. Unit r 9 is the nearest foe, or the nearest of kind state[15] when there is one;
     * other ops ignore p and q.
     */
    boolean executeCommands(int[] code, int entry, int a, int b, String[] strings, Unit self) {
        if (code == null) {
            return false;
        }
        boolean running = false;
        boolean ran = false;
        for (int pc = 0; pc < code.length; pc++) {
            int w = code[pc];
            int op = w >>> 28;
            int r = (w >> 24) & 15;
            int p = (w >> 16) & 255;
            int q = w & 0xFFFF;
            // An ON word either starts the run for a matching entry or, once running, ends it; ran
            // reports whether any word after a matching ON was reached.
            if (op == 1) {
                if (running) {
                    break;
                }
                running = r == entry;
                continue;
            }
            // Words before the matching ON are skipped, as is all of a code without one, so entry
            // 0 on the level 0 script returns false.
            if (!running) {
                continue;
            }
            ran = true;
            switch (op) {
            case 0:
                // END returns true, even as the first word of a run.
                return true;
            case 2:
                scriptMove(self, scriptTarget(self, r));
                break;
            case 3:
                // Side 0 shows plain text under menuMode 10. Sides 1 and 2 become the menu mode
                // and pass the first row of animation slot p as the portrait, so say(1, 27, 0)
                // shows strings[0] with slot 27.
                display.menuMode = (byte) (r == 0 ? 10 : r);
                // The dialog is clipped to the map view for as long as it shows.
                dialogClip = new short[] { 0, 0, MainCanvas.screenWidth, VIEW_HEIGHT };
                display.showText(strings[q], r == 0 ? null : display.animationFrames[tileIds[1][p]][0]);
                display.menuMode = 0;
                dialogClip = null;
                break;
            case 4:
                display.menuMode = 10;
                // GIVE passes item q and count p to the cursor's discover.
                player.discover(q, p);
                display.menuMode = 0;
                break;
            case 5:
                bitField(p, q, true);
                break;
            case 6:
                // A q of 0x0406 sends the unit to column 4, row 6.
                scriptWalk(r, q >> 8, q & 255);
                break;
            case 8:
                Unit target = scriptTarget(self, r);
                // Unless the unit's status is 7, a castable skill goes first, on that skill's own
                // first target. Otherwise the unit attacks r when in range, else the first foe in
                // range, else nothing.
                if (target != null && !(self.state[33] != 7 && attackWithSkill(self, true, -1))) {
                    Vector found = foesInRange(self);
                    if (found.contains(target)) {
                        exchange(self, target, -1);
                    } else if (found.size() != 0) {
                        exchange(self, (Unit) found.elementAt(0), -1);
                    }
                }
                break;
            }
        }
        return ran;
    }

    private Unit scriptTarget(Unit self, int r) {
        Unit best = null;
        boolean wanted = false;
        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.elementAt(i);
            // Invisible hosts never qualify, nor does self, which is null when scriptWalk calls.
            if (u.frames == null || u == self) {
                continue;
            }
            if (r != 9) {
                // For r other than 9 the first unit with script id r is taken, whatever its side.
                if (u.state[8] == r) {
                    return u;
                }
                continue;
            }
            if (!isFoe(self, u)) {
                continue;
            }
            boolean isWanted = self.state[15] != 0 && u.state[13] == self.state[15];
            // For r 9 a foe of the wanted kind beats any other, and among equals only a strictly
            // nearer foe replaces the best, so ties keep the earlier unit.
            if (best == null || isWanted && !wanted || isWanted == wanted && distance(self, u) < distance(self, best)) {
                best = u;
                wanted = isWanted;
            }
        }
        return best;
    }

    /**
     * Walks self within its reach to the free tile nearest target, unless target is already
     * in weapon range.
     */
    private void scriptMove(Unit self, Unit target) {
        if (target == null || distance(self, target) <= weaponRange(self)) {
            return;
        }
        // Reach uses the move range in state[28].
        markReach(self, self.state[28]);
        byte[] best = null;
        int bestDistance = distance(self, target);
        for (int i = 0; i < reachCells.size(); i++) {
            byte[] cell = (byte[]) reachCells.elementAt(i);
            int d = Math.abs(cell[0] - target.state[0]) + Math.abs(cell[1] - target.state[1]);
            // Only free tiles strictly nearer than the current distance qualify, and the first of
            // equally near tiles wins.
            if (d < bestDistance && unitAt(cell[0], cell[1]) == null) {
                best = cell;
                bestDistance = d;
            }
        }
        if (best != null) {
            // PathSearch runs on the value-4 marks markReach left, plus the unit's own tile.
            computePaths(self);
            PathSearch search = new PathSearch(false, self.state[0], self.state[1], best[0], best[1], directions,
                    cellData, this);
            if (!pathIncomplete && search.path.size() != 0) {
                walkQueue = search.path;
                byte[] next = (byte[]) walkQueue.firstElement();
                // The first argument is 0 for a first step to the right, or for a vertical step by
                // a player unit, and 1 otherwise.
                self.setState(next[0] > self.state[0] || next[0] == self.state[0] && self.state[13] < 17 ? 0 : 1, 1);
                // Marks and reach are cleared before walking, so the walk is drawn without the
                // tint.
                clearMarks(4);
                reachCells = null;
                waitWalk(self);
            }
            // release runs whether or not the path was used.
            search.release();
        }
        // Cleared again for the cases that never searched or did not walk.
        clearMarks(4);
        reachCells = null;
    }

    // The unit with script id script walks its own path to (col, row), the camera on it.
    private void scriptWalk(int script, int col, int row) {
        // Finds the unit by script id; if there is none, nothing happens.
        Unit u = scriptTarget(null, script);
        if (u == null) {
            return;
        }
        for (int i = 0; i < units.size(); i++) {
            Unit other = (Unit) units.elementAt(i);
            // Other visible units are marked with 32 only for the search, and the marks are
            // cleared right after it, before the walk starts.
            if (other.frames != null && other != u) {
                cellData[other.state[1]][other.state[0]] |= 32;
            }
        }
        PathSearch search = new PathSearch(true, u.state[0], u.state[1], (byte) col, (byte) row, directions,
                cellData, this);
        clearMarks(32);
        if (!pathIncomplete && search.path.size() != 0) {
            // The unit follows its own path with cameraQueue holding it, and locked keeps
            // isPlaying true until the walk ends or 400 ticks pass.
            u.path = search.path;
            cameraQueue = new Vector();
            cameraQueue.addElement(u);
            locked = true;
            u.state[32] = 1;
            u.setState(0, 1);
            waitWalk(u);
            locked = false;
            cameraQueue = null;
            // The end tile goes into state[2..3].
            u.state[2] = u.state[0];
            u.state[3] = u.state[1];
        }
        search.release();
    }

    // ----------------------------------------------------------------------------------------
    // Save and load: record 1 holds the settings, records 2 and 3 the two slots.

    private static byte[] readRecord(int id) {
        // Creates the store when it is missing; a record id above the count, or any store error,
        // gives null.
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            try {
                return id <= store.getNumRecords() ? store.getRecord(id) : null;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean writeRecord(int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            try {
                // Pads the store to three records so ids 1 to 3 exist before setRecord, since
                // record stores number records from 1.
                while (store.getNumRecords() < 3) {
                    store.addRecord(new byte[0], 0, 0);
                }
                store.setRecord(id, data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            // Any store error is reported as false.
            return false;
        }
    }

    void saveSettings() {
        writeRecord(1, new byte[] { (byte) (quickBattle ? 1 : 0) });
    }

    boolean saveSlot(int slot) {
        // Saving works only during the player's turn with a level loaded.
        if (cellData == null || bitField(0, 0, false) != 4) {
            return false;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // loadGame reads these in the same order: level byte, vars, item counts, cursor tile,
            // then each unit's own record.
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(level);
            MainCanvas.writeArray(out, vars, 1);
            out.write(player.seen);
            out.writeByte(player.state[0]);
            out.writeByte(player.state[1]);
            out.writeShort(units.size());
            for (int i = 0; i < units.size(); i++) {
                ((Unit) units.elementAt(i)).save(out);
            }
            out.close();
            // Slot 1 goes to record 2 and slot 2 to record 3; record 1 holds the settings.
            return writeRecord(slot + 1, bytes.toByteArray());
        } catch (Exception e) {
            return false;
        }
    }

    boolean loadGame(boolean inGame, int slot) {
        byte[] data = readRecord(slot + 1);
        if (data == null || data.length == 0) {
            return false;
        }
        try {
            // Everything is read before prepareExit, so a damaged record fails with the current
            // game untouched.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int savedLevel = in.readByte();
            int[] savedVars = (int[]) MainCanvas.readArray(in, 0, 1);
            byte[] seen = new byte[player.seen.length];
            in.readFully(seen);
            int col = in.readByte();
            int row = in.readByte();
            Vector loaded = new Vector();
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                Unit u = new Unit(this, 0, 0);
                u.load(in);
                loaded.addElement(u);
            }
            prepareExit();
            // loadLevel, not startLevel, so the map's units are not placed and the saved ones take
            // their place.
            loadLevel(savedLevel);
            System.arraycopy(savedVars, 0, vars, 0, Math.min(vars.length, savedVars.length));
            System.arraycopy(seen, 0, player.seen, 0, seen.length);
            for (int i = 0; i < loaded.size(); i++) {
                Unit u = (Unit) loaded.elementAt(i);
                // stats[21] is taken as a tileIds[1] slot; a negative value leaves a host with
                // null frames.
                if (u.stats[21] >= 0) {
                    u.frames = display.animationFrames[tileIds[1][u.stats[21]]];
                }
                // Pixel positions are rebuilt from the saved tiles.
                toScreenCoords(u.state[0], u.state[1], u.stats);
                if (u.frames != null) {
                    u.setState(u.state[13] < 17 ? 0 : 1, 0);
                }
                units.addElement(u);
            }
            placeCursor(col, row);
            // Play resumes in the player's turn, whatever phase the saved vars held.
            bitField(0, 4, true);
            ready2 = true;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
