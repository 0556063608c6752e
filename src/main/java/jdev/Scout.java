/*
 * Cursor unit driven by key codes for a tile-based battle. onEvent turns keys into cursor steps,
 * unit selection, action menus, walk orders and cancellation, working through shared game state
 * (activePieces, reachCells, walkQueue, mode, ready, busy) and the HUD canvas. Selecting a unit
 * marks its reach. Pressing select on a reach cell plans a path, saves the unit's old tile in
 * state[2] and state[3] and starts the walk, and the cancel key puts the unit back on that saved
 * tile. discover keeps per-item counters and announces each counted find on the HUD.
 */
package jdev;

import java.util.Vector;

public final class Scout extends Unit {

    /*
     * アイテムごとの発見数です。
     */
    protected byte[] seen;

    protected int seenLimit = 150;

    /**
     * Canvas taken from controller.display at construction, used to show text and clear input.
     */
    private MainCanvas hud;

    /*
     * 斥候を作成します。
     */
    public Scout(BattleController controller) {
        super(controller, 0, 0);
        // 103 counters indexed by item number minus one, so discover accepts items 1 to 103.
        this.seen = new byte[103];
        this.hud = controller.display;
    }

    /*
     * アイテムを発見したことを登録します。
     */
    final boolean discover(int index, int count) {
        // 発見数が 99 未満なら加算します。
        if (this.seen[index - 1] < 99) {
            // The 99 check comes before adding, so a count of 98 plus 5 stores 103.
            this.seen[index - 1] += count;

            // 発見したアイテムを通知します。
            String[] name = { "" };
            MainCanvas.readPackedField(
                    this.game.itemTable, index - 1, 0, 0, name, false);
            // The one-element array receives the item name read from itemTable; the name follows
            // the fixed prefix.
            this.hud.showText("\u53d1\u73b0" + name[0], null);
        }

        // Returns true whether or not the count changed.
        return true;
    }

    /**
     * Does nothing for Scout.
     */
    final void remove() {
    }

    /*
     * キー入力を処理します。
     */
    final void onEvent(int key, boolean animated) {
        Unit unit;
        Unit other;
        int direction;
        int count;
        int x;
        int y;
        byte[] cell;
        Vector vec;

        if (key == 0) {
            // key 0 is no press; it only restores state[9] as the pose when animated is set and
            // state[10] is nonzero.
            if (animated && this.state[10] != 0) {
                setState(this.state[9], 0);
            }
            return;
        }

        // While state[10] is 4, every key other than 0 is ignored.
        if (this.state[10] == 4) {
            return;
        }

        direction = -1;

        // 行動中のユニットがいる場合は何もできません。
        for (int i = 0; i < this.game.units.size(); i++) {
            unit = (Unit) this.game.units.elementAt(i);
            // Any unit in units with state[13] from 1 to 16, frames loaded and state[10] equal to
            // 1 blocks all input, and the pending input is cleared.
            if (unit.state[13] > 0 &&
                    unit.state[13] < 17 && unit.frames != null &&
                    unit.state[10] == 1) {
                this.hud.clearInput();
                return;
            }
        }

        // -7 cancels, '5' and -5 select or confirm, '6'/-4, '4'/-3, '8'/-2 and '2'/-1 choose a
        // cursor direction, and '*' jumps to the next unit; other keys do nothing.
        switch (key) {
        case -7:
            // 選択中のユニットを元に戻します。
            if (this.game.activePieces.size() != 0) {
                unit = (Unit) this.game.activePieces.elementAt(0);
                // state[14] of 2 marks a unit that has started walking; only then is it moved back
                // to the tile saved in state[2] and state[3], with the scout placed on it too.
                if (unit.state[14] == 2) {
                    this.state[0] = unit.state[0] = unit.state[2];
                    this.state[1] = unit.state[1] = unit.state[3];

                    // toScreenCoords writes the restored pixel position into unit.stats, which the
                    // scout copies and the viewport follows.
                    this.game.toScreenCoords(unit.state[0], unit.state[1], unit.stats);
                    this.stats[0] = unit.stats[0];
                    this.stats[1] = unit.stats[1];

                    this.game.updateViewport(unit.stats[0], unit.stats[1], false, false);

                    this.game.ready = false;
                    this.game.busy = false;
                }

                // Whatever state[14] was, the piece is deselected and mode returns to 0.
                unit.state[14] = 0;
                unit.state[7] = 0;
                this.game.mode = 0;

                // 到達範囲をクリアします。
                this.game.reachCells = null;
                this.game.activePieces = new Vector();
                this.hud.clearInput();
            }
            break;
        case '5':
        case -5:
            count = 0;
            // With nothing selected, only the first visible unit other than the scout that stands
            // on the scout's tile is handled; count records whether one was found.
            if (this.game.activePieces.size() == 0) {
                // 斥候と同じ位置のユニットを選択します。
                for (int i = 0; i < this.game.visibleUnits.size(); i++) {
                    unit = (Unit) this.game.visibleUnits.elementAt(i);
                    if (unit == this || unit.state[0] != this.state[0] ||
                            unit.state[1] != this.state[1]) {
                        continue;
                    }

                    count = 1;

                    // メニューの表示座標を定義します。
                    x = unit.stats[0] + 10 + this.game.drawOffset[6];
                    // The menu anchor is 10 right of and 10 above the unit, in screen space via
                    // drawOffset[6] and drawOffset[7].
                    y = unit.stats[1] - 10 + this.game.drawOffset[7];
                    this.game.menuItems = new String[1];

                    // Near the right edge the menu moves 70 pixels left.
                    if (x > MainCanvas.screenWidth - 50) {
                        x -= 70;
                    }

                    // y is capped at screenHeight - (80 + (n - 3) * 12) for n menu items; with the
                    // single item here that is screenHeight - 56, e.g. 264 on a 320-pixel screen.
                    if (y > MainCanvas.screenHeight - (80 + (this.game.menuItems.length - 3) * 12)) {
                        y -= y -
                                (MainCanvas.screenHeight - (80 + (this.game.menuItems.length - 3) * 12));
                    }

                    // A negative y is only moved down by 10, not set to 0.
                    if (y < 0) {
                        y += 10;
                    }

                    // A unit with state[14] of 3 gets a one-item menu holding "5" at once, and the
                    // choice from selectOption goes to executeAction.
                    if (unit.state[14] == 3) {
                        this.game.menuItems[0] = "5";
                        this.game.activePieces = new Vector();
                        this.game.activePieces.addElement(unit);
                        this.game.mode = 2;
                        this.game.executeAction(this.game.display.selectOption(this.game.menuItems,
                                this.game.menuItems.length, x, y, true), unit);
                        this.hud.clearInput();
                        return;
                    }

                    // A unit with state[13] below 10 and state[43] not 1 is selected and its reach
                    // marked; since state[13] is below 10 here, the state[7] test below always
                    // picks 1.
                    if (unit.state[13] < 10 && unit.state[43] != 1) {
                        this.game.markReach(unit, unit.state[28]);
                        this.game.busy = false;
                        unit.state[14] = 1;
                        this.game.activePieces = new Vector();
                        this.game.activePieces.addElement(unit);
                        if (unit.state[13] < 17) {
                            unit.state[7] = 1;
                        } else {
                            unit.state[7] = 2;
                        }
                    } else {
                        // Otherwise the reach is still marked but the same one-item menu opens;
                        // the scout's state[7] is -1 only around the menu call, and busy is set
                        // afterwards.
                        this.game.busy = false;
                        this.game.markReach(unit, unit.state[28]);
                        this.game.activePieces = new Vector();
                        this.game.activePieces.addElement(unit);
                        this.state[7] = -1;
                        this.game.mode = 2;
                        if (unit.state[13] < 17) {
                            unit.state[7] = 1;
                        } else {
                            unit.state[7] = 2;
                        }
                        this.game.menuItems[0] = "5";
                        this.game.executeAction(this.game.display.selectOption(this.game.menuItems,
                                this.game.menuItems.length, x, y, true), unit);
                        this.state[7] = 0;
                        this.game.busy = true;
                    }
                    break;
                }

                if (count == 0) {
                    // With no unit under the scout, the key is passed on to the display as key -6.
                    this.game.display.keyPressed(-6);
                    return;
                }
            } else {
                unit = (Unit) this.game.activePieces.elementAt(0);
                // A selected unit with state[13] at most 9 and state[43] not 1 can still act; any
                // other selection is dropped in the else branch below.
                if (unit.state[13] <= 9 && unit.state[43] != 1) {
                    // この斥候と操作ユニットの座標が同じなら、メニューを出します。
                    if (this.state[0] == unit.state[0] && this.state[1] == unit.state[1]) {
                        // Pressing on the selected unit's own tile clears the reach and opens its
                        // action menu.
                        this.game.reachCells = null;
                        this.game.mode = 2;

                        int optionCount = 3;
                        byte[] options = new byte[5];
                        // Options 3, 4 and 5 are always offered; 1 is added when tryAttack allows
                        // it, and 2 when the unit is not in status 7 and attackWithSkill allows
                        // it.
                        options[2] = 3;
                        options[3] = 4;
                        options[4] = 5;

                        if (this.game.tryAttack(unit, false)) {
                            options[0] = 1;
                            optionCount++;
                        }

                        if (unit.state[33] != 7 &&
                                this.game.attackWithSkill(unit, false, -1)) {
                            options[1] = 2;
                            optionCount++;
                        }

                        this.game.menuItems = new String[optionCount];
                        // Non-zero options are copied in order as decimal strings: attack allowed
                        // but no skill gives "1", "3", "4", "5".
                        for (int i = 0, p = 0; i < options.length; i++) {
                            if (options[i] > 0) {
                                this.game.menuItems[p] = Integer.toString(options[i]);
                                p++;
                            }
                        }

                        // メニューの表示座標を定義します。
                        x = unit.stats[0] + 10 + this.game.drawOffset[6];
                        y = unit.stats[1] - 10 + this.game.drawOffset[7];

                        if (x > MainCanvas.screenWidth - 50) {
                            x -= 70;
                        }

                        // With four items the cap is screenHeight - 92.
                        if (y > MainCanvas.screenHeight - (80 + (this.game.menuItems.length - 3) * 12)) {
                            y -= y -
                                    (MainCanvas.screenHeight - (80 + (this.game.menuItems.length - 3) * 12));
                        }

                        if (y < 0) {
                            y += 10;
                        }

                        // state[7] is -1 only for the duration of the selectOption and
                        // executeAction calls.
                        this.state[7] = -1;
                        this.game.executeAction(this.game.display.selectOption(this.game.menuItems,
                                this.game.menuItems.length, x, y, true), unit);
                        this.state[7] = 0;

                        this.game.mode = 0;
                    } else {
                        // 斥候の位置に他のユニットがいるか調べます。
                        count = 0;
                        // count becomes 1 when another visible unit already stands on the scout's
                        // tile, and such a tile is never chosen as a destination.
                        for (int i = 0; i < this.game.visibleUnits.size(); i++) {
                            other = (Unit) this.game.visibleUnits.elementAt(i);
                            if (other != this && this.state[0] == other.state[0] &&
                                    this.state[1] == other.state[1]) {
                                count = 1;
                                break;
                            }
                        }

                        // 斥候が到達範囲にいるなら、そこへ移動させます。
                        if (this.game.reachCells != null &&
                                this.game.reachCells.size() != 0) {
                            // The scout's tile must be one of the reach cells; the first match
                            // starts the walk.
                            for (int i = 0; i < this.game.reachCells.size(); i++) {
                                cell = (byte[]) this.game.reachCells.elementAt(i);

                                if (this.state[0] == unit.state[0] && this.state[1] == unit.state[1] ||
                                        this.state[0] != cell[0] ||
                                        this.state[1] != cell[1] || count != 0) {
                                    continue;
                                }

                                this.game.walkQueue = new Vector();
                                this.game.computePaths(unit);

                                // Saving the start tile in state[2] and state[3] is what the -7
                                // cancel restores.
                                unit.state[2] = unit.state[0];
                                unit.state[3] = unit.state[1];

                                // PathSearch runs from the unit's tile to the chosen cell over
                                // cellData, and its path replaces the empty walkQueue set above.
                                PathSearch search = new PathSearch(
                                        false, unit.state[0], unit.state[1], cell[0], cell[1],
                                        BattleController.directions,
                                        this.game.cellData, this.game);
                                this.game.walkQueue = search.path;

                                // 到達範囲の印を消去します。
                                for (int i2 = 0; i2 < this.game.reachCells.size(); i2++) {
                                    byte[] mark = (byte[]) this.game.reachCells.elementAt(i2);
                                    // cellData is indexed by row, then column, so each reach cell
                                    // clears bit value 4 at cellData[cell[1]][cell[0]].
                                    this.game.cellData[mark[1]][mark[0]] &= ~4;
                                }

                                this.game.ready = false;
                                // state[14] of 2 marks the unit as walking, and busy is set for
                                // the walk.
                                unit.state[14] = 2;
                                this.game.busy = true;

                                // 最初の一歩の方向へ向けます。
                                cell = (byte[]) this.game.walkQueue.firstElement();
                                // Facing follows the first step's column: a larger column gives
                                // pose 0 and a smaller one pose 1; the same column gives pose 0
                                // unless state[13] is 17 or more.
                                if (cell[0] == unit.state[0]) {
                                    if (unit.state[13] < 17) {
                                        unit.setState(0, 1);
                                    } else {
                                        unit.setState(1, 1);
                                    }
                                } else if (cell[0] > unit.state[0]) {
                                    unit.setState(0, 1);
                                } else {
                                    unit.setState(1, 1);
                                }

                                // The search is released once its path has been taken.
                                search.release();
                                break;
                            }
                        }
                    }
                } else {
                    ((Unit) this.game.activePieces.elementAt(0)).state[14] = 0;
                    ((Unit) this.game.activePieces.elementAt(0)).state[7] = 0;
                    // A selected unit that can no longer act is deselected and the reach cleared.
                    this.game.reachCells = null;
                    this.game.activePieces = new Vector();
                    this.game.mode = 0;
                }
            }
            // Input is cleared after every select press that gets this far.
            this.hud.clearInput();
            break;
        case -4:
        case '6':
            // Each direction key sets a direction only when the scout is not already on that edge:
            // '6'/-4 needs a column below cellData[0].length - 1, '4'/-3 a column above 0, '8'/-2
            // a row below cellData.length - 1, and '2'/-1 a row above 0.
            if (this.state[0] < this.game.cellData[0].length - 1) {
                direction = 1;
            }
            break;
        case -3:
        case '4':
            if (this.state[0] > 0) {
                direction = 3;
            }
            break;
        case -2:
        case '8':
            if (this.state[1] < this.game.cellData.length - 1) {
                direction = 0;
            }
            break;
        case -1:
        case '2':
            if (this.state[1] > 0) {
                direction = 2;
            }
            break;
        case '*':
            // The condition reduces to reachCells being non-empty, so jumping is ignored while a
            // reach is shown.
            if (this.game.reachCells != null &&
                    (this.game.reachCells == null || this.game.reachCells.size() != 0)) {
                this.hud.clearInput();
                break;
            }

            // 操作可能なユニットを検索します。
            vec = new Vector();
            for (int i = 0; i < this.game.units.size(); i++) {
                unit = (Unit) this.game.units.elementAt(i);
                // Jump candidates are units with state[13] below 10, frames loaded and state[14]
                // not 3, kept in units order.
                if (unit.state[13] < 10 && unit.frames != null &&
                        unit.state[14] != 3) {
                    vec.addElement(unit);
                }
            }

            // 次のユニットへカーソルを飛ばします。
            if (vec.size() != 0) {
                // jumpIndex is the index into vec, the list of units with state[13] < 10,
                // frames loaded and state[14] other than 3.
                this.game.jumpIndex = (byte) MainCanvas.moveCursor(this.game.jumpIndex,
                        vec.size(),
                        -2, 7);
            } else {
                this.hud.clearInput();
                break;
            }
            // The chosen unit's pixel position is the slide target, and its tile becomes the
            // scout's tile.
            unit = (Unit) vec.elementAt(this.game.jumpIndex);

            this.game.ready = false;
            this.game.slideTo(this.stats[0], this.stats[1], unit.stats[0], unit.stats[1]);

            // 斥候の現在位置を更新します。
            this.state[0] = unit.state[0];
            this.state[1] = unit.state[1];

            this.game.updateViewport(unit.state[0], unit.state[1], true, true);
            setState(0, 0);

            this.hud.clearInput();
            break;
        default:
            break;
        }

        // A chosen direction still has to pass the reach test and the state[10] check below.
        if (direction >= 0) {
            // 到達範囲があるなら、その方向に到達範囲のタイルがある場合だけ移動します。
            if (this.game.reachCells != null && this.game.reachCells.size() != 0) {
                // With a reach shown, the scout may step only toward it: the next cell must be a
                // reach cell, or a reach cell must lie further along the same line.
                count = 0;
                x = this.state[0] + BattleController.directions[direction][0];
                y = this.state[1] + BattleController.directions[direction][1];
                for (int i = 0; i < this.game.reachCells.size(); i++) {
                    cell = (byte[]) this.game.reachCells.elementAt(i);
                    if (cell[0] == x && cell[1] == y) {
                        count = 1;
                        break;
                    }
                }

                if (count == 0) {
                    // The scan moves outward one cell at a time while x and y stay above 0 and
                    // below the map size; an adjacent cell outside the reach with a reach cell
                    // three cells further along still allows the step.
                    while (x > 0 && x < this.game.cellData[0].length &&
                            y > 0 && y < this.game.cellData.length) {
                        x += BattleController.directions[direction][0];
                        y += BattleController.directions[direction][1];

                        for (int pass = 0; pass < this.game.reachCells.size(); pass++) {
                            cell = (byte[]) this.game.reachCells.elementAt(pass);
                            if (cell[0] == x && cell[1] == y) {
                                count = 1;
                                break;
                            }
                        }

                        if (count != 0) {
                            break;
                        }
                    }
                }

                if (count == 0) {
                    // No reach cell in that line cancels the step.
                    direction = -1;
                }
            }

            // A scout whose state[10] is already 1 is not restarted; otherwise it starts moving in
            // that direction with state[6] set to 1 and bit value 1 of the game flags set.
            if (direction >= 0 && this.state[10] != 1) {
                setState(direction, 1);
                this.state[6] = 1;
                this.game.flags |= 1;
                return;
            }
        }
    }
}
