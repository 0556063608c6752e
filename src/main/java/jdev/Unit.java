/*
 * Keeps one battle-map unit, with its tile and screen position, sprite rows, 22 short stats and 49
 * byte state slots, and moves it forward one tick at a time. The controller calls update each
 * tick. It ticks the feedback cooldown, runs a command script when given a non-negative event,
 * steps the animation, and then works through the mode held in state[10]: idle, walking, attack,
 * waiting, falling, skill cast, taking damage and recovery. setState changes the mode and picks
 * the sprite row that paint draws. Around that row, paint adds a status icon, hit or miss feedback
 * and floating numbers. Everything shared (unit and actor lists, queues, data tables, display,
 * random numbers) is reached through the BattleController held in game. init must run before
 * setState or loadStats, because it sets the kind in state[13] that both of them read.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * One unit on the battle map. Several modes end when the sprite row wraps, so the order update
 * works in (cooldown, script, animation, then mode) matters for when a mode finishes.
 */
public class Unit {

    protected boolean moved;
    /**
     * Owning controller. All drawing, table lookups, queues, random numbers and the lists of units
     * and actors go through it.
     */
    protected BattleController game;
    /**
     * Feedback countdown. Below zero means no feedback is shown. Attacks, misses and falls set it
     * to 4, update counts it down, paint shows feedback while it is 0 or more, and mode 8 waits
     * for it to go negative.
     */
    protected byte cooldown = -1;
    /**
     * Queue of byte[] tile nodes {column, row} that mode 1 walks while game.locked is set. The
     * front node is removed once the unit is within one step of that node's screen position.
     */
    protected Vector path = new Vector();
    /**
     * Bit set filled by loadStats, from roster field 17 and from the level-gated entries in
     * game.descriptions. It is written by save and read back by load.
     */
    protected int flags;
    // default command sequence used when no per-unit script is assigned
    private static int[] defaultScript = new int[] {
        273678753, 689963808, -1991245422
    };

    /**
     * Byte slots, as used here: [0],[1] current tile; [2],[3] start tile; [5] level; [6] frame
     * index; [7] sprite row, where -1 hides the unit; [8] script index; [9] direction; [10] mode;
     * [13] kind; [23] miss flag; [25..27] equipment; [33] status icon; [38..40] skills; [44..46]
     * trait slots.
     */
    protected byte[] state;

    /**
     * Sprite rows indexed by state[7]. When it is null, setState keeps the unit hidden and canSee
     * uses a viewport-sized box instead of the one packed in info.
     */
    protected int[][] frames;
    /**
     * Optional second frame list drawn by paintAlt with the same frame index. When it is longer
     * than the current row, it lengthens the animation cycle in update. init clears it, and so
     * does a finished cast in mode 6.
     */
    protected int[] altFrames;
    /**
     * Packed fields: bits 0-3 are the animation delay in ticks, bits 4-9 the kind, bits 10-15 the
     * walking step in screen units per tick, bits 16-23 the half width and bits 24-31 the half
     * height in tiles that canSee uses.
     */
    protected int info;
    /**
     * Short values, as used here: [0],[1] screen position; [2] a countdown; [3..10] base stats,
     * with [3] and [4] the maxima of [11] and [12]; [11] is the value damage drains; [12] is the
     * value skills spend; [13..15] equipment stats; [19] the floating number.
     */
    protected short[] stats;

    /**
     * Only the arrays are allocated here. state[7] = -1 keeps the unit from drawing until init and
     * setState give it a sprite row.
     */
    public Unit(BattleController controller, int i, int j) {
        game = controller;
        stats = new short[22];
        state = new byte[49];
        state[7] = -1;
    }

    /**
     * Hides the unit before taking it out of game.units. Any other list that still holds it, such
     * as the actors, then draws nothing, because paint returns early on a negative row.
     */
    void remove() {
        state[7] = -1;
        game.units.removeElement(this);
    }

    /**
     * Empty hook. update calls it last, and only while the unit has frames, its mode is below 3,
     * and state[12] and state[13] are both 0.
     */
    void onEvent(int key, boolean animated) { }

    /**
     * Draws in layers: the sprite row, the status icon, the cooldown feedback and then the
     * floating number. Only the player's sprite is drawn with the given key; every other unit
     * passes -1.
     */
    final void paint(Graphics g, short[] clip, int key) {
        // A hidden unit also skips all of its overlays.
        if (state[7] < 0) {
            return;
        }
        // Screen position plus the map offset stored in drawOffset slots 6 and 7.
        int x = stats[0] + game.drawOffset[6];
        int y = stats[1] + game.drawOffset[7];
        if (this == game.player) {
            // The frame index is clamped to this row because update may count state[6] up to the
            // longer altFrames length.
            game.display.drawSpriteGroup(g, frames[state[7]], x, y, Math.min(state[6], frames[state[7]].length - 1), key, clip);
        } else {
            game.display.drawSpriteGroup(g, frames[state[7]], x, y, Math.min(state[6], frames[state[7]].length - 1), -1, clip);
        }

        // state[33] selects a status icon and -1 means none. The icon shifts 12 right for kinds 17
        // and up, and 20 up while redrawMode is set outside quick battle.
        if (state[33] != -1) {
            int dy = 0;
            int dx = 12;
            if (state[13] < 17) {
                dx = 0;
            }
            if (game.redrawMode != -1 && !game.quickBattle) {
                dy = -20;
            }
            // Icon 14 uses column 5. Any other icon id uses column state[33] - 7, so icon 9 draws
            // column 2.
            if (state[33] == 14) {
                game.display.drawSpriteGroup(g, game.display.animationFrames[game.tileIds[1][25]][5], (x + dx), (y + dy), game.counters[0], -1, clip);
            } else {
                game.display.drawSpriteGroup(g, game.display.animationFrames[game.tileIds[1][25]][state[33] - 7], (x + dx), (y + dy), game.counters[0], -1, clip);
            }
        }

        // While the unit still has value in stats[11], or in quick battle, this shows either the
        // miss text, the experience gained or a jittered hit spark. Otherwise it plays the fall
        // animation facing the unit's side.
        if (cooldown >= 0) {
            if (stats[11] > 0 || game.quickBattle) {
                if (state[23] == 1) {
                    if (game.effects.size() != 0) {
                        // While effects are pending, the miss text waits until the first effect's
                        // values[3] passes 50.
                        if (((Actor) game.effects.elementAt(0)).values[3] > 50) {
                            // -(-cooldown << 2) adds 4 per remaining tick, so the text rises as
                            // the countdown falls. At cooldown 4 it sits at y - 4, and at 0 it
                            // sits at y - 20.
                            MainCanvas.drawOutlineText(g, "回避", x - 10, ((y - 20) - (-cooldown << 2)), 15125827, 2889988);
                        }
                    } else {
                        MainCanvas.drawOutlineText(g, "回避", x - 10, ((y - 20) - (-cooldown << 2)), 15125827, 2889988);
                    }
                } else if (game.bitField(0, 0, false) == 23) {
                    // The number starts near y - 5 and climbs one pixel for every three ticks that
                    // cooldown drops. At cooldown 20 the offset is (50 - 20) / 3 = 10, giving y -
                    // 15.
                    MainCanvas.drawOutlineText(g, "" + game.experienceGained, x - 4, ((y - 5) - ((50 - cooldown) / 3)), 15125827, 2889988);
                } else {
                    if (!game.quickBattle) {
                        // The frame length - 1 - cooldown plays the row forward as cooldown counts
                        // down. With 5 frames, cooldown 4 shows frame 0 and cooldown 0 shows frame
                        // 4.
                        game.display.drawSpriteGroup(g, game.display.animationFrames[game.tileIds[0][2]][0], (x - 3 + game.randomInt(6)), (y - 15 + game.randomInt(6)), game.display.animationFrames[game.tileIds[0][2]][0].length - 1 - cooldown, -1, clip);
                    }
                }
            } else {
                // Kinds below 17 use column 0 of the fall animation and the rest use column 1, the
                // same side split used for effects.
                if (state[13] < 17) {
                    game.display.drawSpriteGroup(g, game.display.animationFrames[game.tileIds[0][4]][0], x, y, game.display.animationFrames[game.tileIds[0][4]][0].length - 1 - cooldown, -1, clip);
                } else {
                    game.display.drawSpriteGroup(g, game.display.animationFrames[game.tileIds[0][4]][1], x, y, game.display.animationFrames[game.tileIds[0][4]][1].length - 1 - cooldown, -1, clip);
                }
            }
        }
        // A non-zero stats[19] draws a floating number. rise repeats 1..15 pixels, moving up one
        // pixel every two ticks of counters[0].
        if (stats[19] != 0) {
            int rise = (game.counters[0] >> 1) % 15 + 1;
            // Values 1..999 are shown as is and with the bars, negatives are shown by magnitude
            // with the bars, and 1000 or more drops the 1000 and skips the bars (1025 shows
            // "+25").
            if (stats[19] > 0 && stats[19] < 1000) {
                g.setColor(16719360);
                g.drawString("+" + stats[19], x - 4, y - 5 - rise, 0);
                paintBars(g);
            } else if (stats[19] < 0) {
                g.setColor(49407);
                g.drawString("+" + (-stats[19]), x - 4, y - 5 - rise, 0);
                paintBars(g);
            } else {
                g.setColor(6632711);
                g.drawString("+" + (stats[19] - 1000), x - 4, y - 5 - rise, 0);
            }
        }
    }

    /**
     * Two bars 71 wide at the bottom left. Each filled rectangle starts at 7 + 71*current/max and
     * runs to the bar's end. With stats[11] 30 of stats[3] 60, that gives x = 42 and width 36.
     */
    private void paintBars(Graphics g) {
        if (game.showBars) {
            short divisor;
            // A zero or negative maximum in stats[4] is replaced by 1 so the second bar never
            // divides by zero. stats[3] gets no such guard.
            if ((divisor = stats[4]) <= 0) {
                divisor = 1;
            }
            // The frame and cursor sprite groups are drawn at the screen centre before the bar
            // rectangles go over them.
            game.display.drawSpriteVector(g, game.display.frameSprites, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight >> 1, 13, -1);
            game.display.drawSpriteVector(g, game.display.cursorSprites, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight >> 1, 22, -1);

            g.setColor(6632711);
            g.fillRect(7 + 71 * stats[11] / stats[3], MainCanvas.screenHeight - 30, 71 - 71 * stats[11] / stats[3], 8);
            g.setColor(6632711);
            g.fillRect(7 + 71 * stats[12] / divisor, MainCanvas.screenHeight - 12, 71 - 71 * stats[12] / divisor, 8);
        }

    }

    /**
     * Draws the second frame list at the unit's position with the same clamped frame index as the
     * main sprite.
     */
    final void paintAlt(Graphics g, short[] clip) {
        if (altFrames != null) {
            game.display.drawSpriteGroup(g, altFrames, stats[0] + game.drawOffset[6], stats[1] + game.drawOffset[7], Math.min(state[6], altFrames.length - 1), -1, clip);
        }
    }

    /**
     * Fills dir with four direction indices in order of preference. dir[0] points along the larger
     * tile offset toward the destination, dir[3] is its opposite, and dir[1] and dir[2] cover the
     * other axis. Positive dy maps to 0, negative to 2, positive dx to 1 and negative to 3. A zero
     * offset counts as negative.
     */
    final void computeDirection(byte[] dir, int destX, int destY) {
        // The destination is pushed ten times farther from the unit before it is turned into a
        // tile, so a point a few units away still lands in another tile. From 100 toward 103 gives
        // 130.
        int screenX = (destX - stats[0]) * 10 + stats[0];
        int screenY = (destY - stats[1]) * 10 + stats[1];
        short tileCoords[];
        int dx = (tileCoords = game.toTileCoords(screenX, screenY, null, true))[0] - state[0];

        int dy;
        // Only a strictly larger vertical offset makes the vertical axis primary, so ties go to
        // the horizontal axis.
        if (Math.abs(dy = tileCoords[1] - state[1]) > Math.abs(dx)) {
            if (dy > 0) {
                dir[0] = 0;
                dir[3] = 2;
            } else {
                dir[0] = 2;
                dir[3] = 0;
            }
            if (dx > 0) {
                dir[1] = 1;
                dir[2] = 3;
            } else {
                dir[1] = 3;
                dir[2] = 1;
            }
        } else {
            if (dx > 0) {
                dir[0] = 1;
                dir[3] = 3;
            } else {
                dir[0] = 3;
                dir[3] = 1;
            }
            if (dy > 0) {
                dir[1] = 0;
                dir[2] = 2;
            } else {
                dir[1] = 2;
                dir[2] = 0;
            }
        }
    }

    /**
     * Counts rows from the end: i = 0 returns the last row. It returns null when the unit has no
     * frames.
     */
    final int[] getFrame(int i) {
        if (frames == null) {
            return null;
        }
        return frames[frames.length - 1 - i];
    }

    /**
     * For i below 2 this returns the screen y in stats[1]. Otherwise it returns tile row * 100 +
     * 100 - tile column, so tile (5, 3) gives 395.
     */
    final int getDelay(int i) {
        if (i < 2) {
            return stats[1];
        }
        return (state[1] * 100) + 100 - state[0];
    }

    /**
     * Tests whether the unit's tile box overlaps area. The box is centred on the tile under
     * stats[0..1], with half sizes from info. A unit at tile (10, 4) with half sizes 2 and 3 gives
     * the box (8, 1, 12, 7).
     */
    final boolean canSee(short[] area) {
        int halfW = (info >> 16) & 255;
        int halfH = (info >> 24) & 255;
        int busy = state[10] != 5 ? 0 : 1;
        // A frameless unit uses a box sized from game.params 10 and 11 (divided by 8, plus 2). A
        // unit with frames reports false while hidden or in mode 5.
        if (frames == null) {
            halfW = (game.params[10] >> 3) + 2;
            halfH = (game.params[11] >> 3) + 2;
        } else {
            int hidden = ((state[7] < 0) ? (1) : (busy));
            if (hidden != 0) {
                return false;
            }
        }
        short tile[] = game.toTileCoords(stats[0], stats[1], null, false);
        return MainCanvas.intersects(area, new short[] {
            (short) (tile[0] - halfW), (short) (tile[1] - halfH), (short) (tile[0] + halfW), (short) (tile[1] + halfH)
        });
    }

    /**
     * Reads the fields in the same order save writes them: stats, the raw state bytes, flags and
     * info. frames, altFrames, path and cooldown are not part of the stream.
     */
    final void load(DataInputStream in) throws Exception {
        stats = (short[]) MainCanvas.readArray(in, 0, 2);
        in.read(state);
        flags = in.readInt();
        info = in.readInt();
    }

    final void save(DataOutputStream out) throws Exception {
        MainCanvas.writeArray(out, stats, 2);
        out.write(state);
        out.writeInt(flags);
        out.writeInt(info);
    }

    /**
     * Runs one tick. It returns false unless a script ran, in which case it returns that script's
     * result. The cooldown step comes first, so feedback timing keeps moving even when an event
     * short-circuits into a script.
     */
    final boolean update(int event, int key) {
        int kind = (info >> 4) & 63;
        // The countdown drops every tick, except in mode 5, after a miss or while bitField(0, 0,
        // false) is 23. In those cases it drops only on even counters[0], making the feedback last
        // twice as long.
        if (cooldown >= 0) {
            if ((state[10] != 5) && ((state[23] != 1)) && (game.bitField(0, 0, false) != 23)) {
                cooldown--;
            } else if ((game.counters[0] & 1) == 0) {
                cooldown--;
            }
        } else {
            // Once the feedback is over the miss flag is cleared, so paint shows the miss text
            // only during its own countdown.
            state[23] = 0;
        }
        // A non-negative event runs a command script instead of animating. A unit of kind 0 or
        // below with frames runs none. Script 0 or below falls back to defaultScript with
        // caption 0.
        if (event >= 0) {
            // A non-negative event stops here, so it never advances the animation or the mode in
            // the same call.
            if ((kind <= 0) && (frames != null)) {
                return false;
            }
            if (state[8] > 0) {
                return game.executeCommands(game.scriptCode[state[8]], event, game.cellValue(-1, state[8], 0, false), game.cellValue(-1, 0, 0, false), game.scriptStrings[state[8]], this);
            } else {
                return game.executeCommands(defaultScript, event, 1, game.cellValue(-1, 0, 0, false), game.scriptStrings[0], this);
            }
        }
        boolean animated = false;
        int looped = 0;
        int delay;
        // The frame advances only for a visible unit with frames, and only when its delay from
        // info is below 2 or divides counters[0]. A delay of 3 steps every third tick. looped
        // marks the wrap, which modes 0, 3, 5, 6 and 7 take as the end of their animation.
        if (((state[7] >= 0) && (frames != null)) && (((delay = info & 15) < 2) || (game.counters[0] % delay) == 0)) {
            int length = frames[state[7]].length;
            // The cycle runs to the longer of the row and altFrames so both lists finish together.
            if ((altFrames != null) && (length < altFrames.length)) {
                length = altFrames.length;
            }
            if (state[6] + 1 < length) {
                state[6]++;
            } else {
                state[6] = 0;
                looped = 1;
            }
            // Bit 0 of game.flags is set whenever a frame advanced. Bit 1 is set further down when
            // the unit moves.
            game.flags |= 1;
            animated = true;
        }

        switch (state[10]) {
            // Idle. A unit on script 1 with a positive score runs script event 4 through a nested
            // update, which also repeats the cooldown step at the top.
            case 0:
                if ((game.score > 0) && state[8] == 1) {
                    update(4, 0);
                }
                // state[4] is a countdown. Because the check below runs after the decrement, a
                // value of 1 reaches 0 without switching. A larger value switches to mode 4 on the
                // next wrap, with the same direction.
                if (state[4] > 0) {
                    state[4]--;
                }
                if ((looped != 0) && state[4] > 0) {
                    setState(state[9], 4);
                }
                break;

            // Walking, for units with frames only. Kinds above 0 follow path while game.locked is
            // set, or game.walkQueue otherwise. Kinds 0 and below slide along state[9] for a fixed
            // distance.
            case 1:
                if (frames != null) {
                    byte dir[] = {
                        0, 0, 0, 0
                    };
                    byte unitType = -1;
                    short target[] = new short[2];
                    Object obj = null;
                    // Step size in screen units per tick, from info bits 10-15.
                    int step = (info >> 10) & 63;
                    if (kind > 0) {
                        if (game.locked) {
                            if (path.size() > 0) {
                                // Moves one step along the preferred direction toward the front
                                // node, updates the tile in state[0..1] and hides the player's own
                                // sprite while the move runs.
                                byte node[] = (byte[]) path.firstElement();
                                game.toScreenCoords(node[0], node[1], target);
                                computeDirection(dir, target[0], target[1]);
                                short newX = (short) (stats[0] + (BattleController.directions[dir[0]][0] * step));
                                short newY = (short) (stats[1] + (BattleController.directions[dir[0]][1] * step));
                                stats[0] = newX;
                                stats[1] = newY;
                                short tile[] = game.toTileCoords(stats[0], stats[1], null, true);
                                state[0] = (byte) tile[0];
                                state[1] = (byte) tile[1];
                                game.player.state[7] = -1;
                                // The node counts as reached once both axes are closer than one
                                // step, so a step that overshoots by less than its own length
                                // still finishes it.
                                if (Math.abs(stats[0] - target[0]) < step && Math.abs(stats[1] - target[1]) < step) {
                                    path.removeElementAt(0);
                                    if (path.size() != 0) {
                                        byte next[] = null;
                                        next = (byte[]) path.firstElement();
                                        // The next node picks the sprite row: the same column uses
                                        // direction + 1, a higher column uses row 1 and a lower
                                        // one row 2.
                                        if (next[0] == state[0]) {
                                            unitType = state[13];
                                            state[7] = (byte) (state[9] + 1);
                                        } else if (next[0] > state[0]) {
                                            state[7] = 1;
                                        } else {
                                            state[7] = 2;
                                        }
                                    }
                                }
                            } else {
                                // With the path used up, the unit snaps exactly onto its tile's
                                // screen position, clears state[32] and returns to idle.
                                game.toScreenCoords(state[0], state[1], stats);
                                state[32] = 0;
                                setState(0, 0);
                                // A camera queue whose front has kind below 10 keeps the viewport on
                                // this unit and stops the update early with flags bit 1 set.
                                if (game.cameraQueue.size() != 0 && (((Unit) game.cameraQueue.elementAt(0)).state[13] < 10)) {
                                    game.updateViewport(stats[0], stats[1], false, false);
                                    game.flags |= 2;
                                    return false;
                                }
                            }
                        } else if (game.walkQueue.size() > 0) {
                            // Same stepping as the path branch, but taking nodes from the
                            // controller's shared walkQueue.
                            byte node[] = (byte[]) game.walkQueue.firstElement();
                            game.toScreenCoords(node[0], node[1], target);
                            computeDirection(dir, target[0], target[1]);
                            short newX = (short) (stats[0] + (BattleController.directions[dir[0]][0] * step));
                            short newY = (short) (stats[1] + (BattleController.directions[dir[0]][1] * step));
                            stats[0] = newX;
                            stats[1] = newY;
                            short tile[] = game.toTileCoords(stats[0], stats[1], null, true);
                            state[0] = (byte) tile[0];
                            state[1] = (byte) tile[1];
                            game.player.state[7] = -1;
                            if (Math.abs(stats[0] - target[0]) < step && Math.abs(stats[1] - target[1]) < step) {
                                game.walkQueue.removeElementAt(0);
                                if (game.walkQueue.size() != 0) {
                                    byte next[] = null;
                                    next = (byte[]) game.walkQueue.firstElement();
                                    if (next[0] == state[0]) {
                                        unitType = state[13];
                                        state[7] = (byte) (state[9] + 1);
                                    } else if (next[0] > state[0]) {
                                        state[7] = 1;
                                    } else {
                                        state[7] = 2;
                                    }
                                }
                            }
                        } else {
                            // The queue is empty, so the unit snaps onto its tile and goes idle.
                            game.toScreenCoords(state[0], state[1], stats);
                            setState(0, 0);
                            // When the selected unit has kind below 10 and state[43] is not 1, the
                            // move is finished and the player is updated with KEY_NUM5. Input is
                            // cleared before the early return.
                            if (game.activePieces.size() != 0 && (((Unit) game.activePieces.elementAt(0)).state[13] < 10) && ((Unit) game.activePieces.elementAt(0)).state[43] != 1) {
                                game.updateViewport(stats[0], stats[1], false, false);
                                game.flags |= 2;
                                game.finishMove();
                                game.player.update(-1, Canvas.KEY_NUM5);
                                game.display.clearInput();
                                return false;
                            }
                        }
                    } else {
                        // Slides toward projectPoint along state[9]. state[12] goes 0, 8, 16, so
                        // the unit moves on two ticks, and on the third it resets and goes idle.
                        // Kind 0 then ends the move.
                        short projected[] = game.projectPoint(stats[0], stats[1], step, state[9]);
                        short newX = projected[0];
                        short newY = projected[1];
                        if (state[12] < 12) {
                            state[12] += 8;
                            stats[0] = newX;
                            stats[1] = newY;
                            short tile[] = game.toTileCoords(stats[0], stats[1], null, true);
                            state[0] = (byte) tile[0];
                            state[1] = (byte) tile[1];
                        } else {
                            state[12] = 0;
                            setState(0, 0);
                            if (kind == 0) {
                                game.finishMove();
                            }
                        }
                    }
                    // While locked, the camera follows the front of cameraQueue rather than this
                    // unit.
                    if (game.locked && game.cameraQueue != null && game.cameraQueue.size() != 0) {
                        game.updateViewport(((Unit) game.cameraQueue.elementAt(0)).stats[0], ((Unit) game.cameraQueue.elementAt(0)).stats[1], false, false);
                    } else {
                        game.updateViewport(stats[0], stats[1], false, false);
                    }
                    game.flags |= 2;
                }
                break;

            // Attack, resolved when the swing animation wraps. actors[0] is the leader. The leader
            // hits actors[cursorIndex] and any other attacker hits the leader. The result is left
            // in game.damage for the target's mode 7 to drain.
            case 3:
                if (looped != 0) {
                    Unit leader = (Unit) game.actors.elementAt(0);
                    state[35] = 1;
                    game.criticalHit = false;
                    // Field 1 of the item in weapon slot state[25]. Kind 3 changes how hits are
                    // shown and adds a separate effect.
                    int equipKind = MainCanvas.readPackedField(game.itemTable, state[25], 1, 0, null, false);
                    int hitBonus = 10;
                    int defenseBonus = 10;
                    // The damage multiplier is 3 for the leader (2 when flipped). For other units
                    // it is 2, becoming 3 when flipped or when any trait slot holds 11.
                    int multiplier = 3;
                    Unit target = null;
                    if (this == leader) {
                        game.blocked = false;
                        if (game.flipped) {
                            multiplier = 2;
                        }
                        if (game.actors.size() != 1) {
                            target = (Unit) game.actors.elementAt(game.cursorIndex);
                        } else {
                            // A lone actor has no target: it only signals the end of its swing.
                            leader.state[30] = 2;
                            setState(game.quickBattle ? 0 : 6, 0);
                            break;
                        }
                    } else {
                        game.blocked = true;
                        if (game.actors.size() != 1) {
                            target = (Unit) game.actors.elementAt(0);
                            multiplier = 2;
                            if (game.flipped) {
                                multiplier = 3;
                            }
                            if ((state[44] == 11) || (state[45] == 11) || (state[46] == 11)) {
                                multiplier = 3;
                            }
                        }
                    }
                    int terrain;
                    // The terrain value from the target's cell, shifted by params[2] and masked by
                    // masks[1], selects a tile. Animation kind 7 drops hitBonus to 9 and kind 5
                    // drops defenseBonus to 9, each a 10% cut.
                    if ((terrain = (game.cellData[target.state[1]][target.state[0]] >> game.params[2]) & game.masks[1]) > 0) {
                        short tileId = game.tileIds[0][terrain - 1];
                        int animInfo = game.display.animationIds[tileId];
                        if (((animInfo >> 10) & 63) == 7) {
                            hitBonus = 9;
                        } else if (((animInfo >> 10) & 63) == 5) {
                            defenseBonus = 9;
                        }
                    }
                    // Hit chance in percent, from the attacker's stats[10] against the target's
                    // stats[9]. Equal values with hitBonus 10 give 90, and terrain with hitBonus 9
                    // gives 81. Status 14 then takes off 30%, attacker trait 7 adds 15% and target
                    // trait 8 takes off 15%.
                    int hitChance = 90 * stats[10] * hitBonus / 10 / target.stats[9];
                    if (state[33] == 14) {
                        hitChance -= (hitChance * 30) / 100;
                    }
                    if ((state[44] == 7) || (state[45] == 7) || (state[46] == 7)) {
                        hitChance += (hitChance * 15) / 100;
                    }
                    if ((target.state[44] == 8) || (target.state[45] == 8) || (target.state[46] == 8)) {
                        hitChance -= (hitChance * 15) / 100;
                    }
                    int critFactor = 10;
                    if (game.randomInt(100) < hitChance) {
                        // The ratio is cubed. With equal stats[10] on both sides it is
                        // 5*s*10/(5*s) = 10, and 10*10*10*10/1000 = 10, giving a 10% crit
                        // chance. A stronger attacker raises it steeply.
                        int ratio = (5 * stats[10] * 10) / (stats[10] + 4 * target.stats[10]);
                        int critChance = ratio * ratio * ratio * 10 / 1000;
                        // For non-leaders, trait 4 raises the crit chance by 30%. Trait 12 raises
                        // it by 20% for any attacker.
                        if ((((state[44] == 4) || (state[45] == 4)) || (state[46] == 4)) && leader != this) {
                            critChance += (critChance * 30) / 100;
                        }
                        if (((state[44] == 12) || (state[45] == 12)) || (state[46] == 12)) {
                            critChance += (critChance * 20) / 100;
                        }
                        // A crit sets critFactor to 15, one and a half times the normal 10, and
                        // shakes the screen unless the weapon is kind 3.
                        if (game.randomInt(100) < critChance) {
                            if (equipKind != 3) {
                                game.display.shakeTimer = 4;
                            }
                            critFactor = 15;
                            game.criticalHit = true;
                        }
                        // A hit with equipKind 3 shows no hit reaction outside quick battle. A
                        // state[33] of 9 makes the attacker take the reaction instead of the
                        // target.
                        if (equipKind != 3 || game.quickBattle) {
                            if (state[33] == 9) {
                                if (!game.quickBattle) {
                                    setState(-2, 7);
                                    cooldown = 4;
                                } else {
                                    setState(3, 7);
                                }
                                state[23] = 0;
                            } else {
                                if (!game.quickBattle) {
                                    target.setState(-2, 7);
                                    target.cooldown = 4;
                                } else {
                                    target.setState(3, 7);
                                }
                                target.state[23] = 0;
                            }
                        }
                        // Attack stats[5] and stats[13] (weighted 150) minus the target's
                        // stats[14] and stats[6] (weighted 100), times stats[13] and the factors,
                        // over 3,000,000. With 10, 20, 3 and 7: 3500 × 20 × 300 / 10^6 = 21, / 3 =
                        // 7. A crit gives 10.
                        game.damage = (short) ((((15 * stats[5] * 10) + (15 * stats[13] * 10) - (target.stats[14] * 100) - (target.stats[6] * 100)) * stats[13] * defenseBonus * critFactor * multiplier) / 100 / 100 / 100 / 3);
                        // The floor of 1 comes before the trait changes. Target trait 10 then cuts
                        // 20% of 1, which is 0, so the damage stays 1.
                        if (game.damage <= 0) {
                            game.damage = 1;
                        }
                        if ((state[44] == 9) || (state[45] == 9) || (state[46] == 9)) {
                            game.damage += (game.damage * 20) / 100;
                        }
                        if ((target.state[44] == 10) || (target.state[45] == 10) || (target.state[46] == 10)) {
                            game.damage -= (game.damage * 20) / 100;
                        }
                    } else {
                        if (!game.quickBattle) {
                            if (equipKind != 3) {
                                state[30] = 2;
                            }
                        } else {
                            state[30] = 2;
                        }
                        game.damage = 0;
                        state[35] = 0;
                        target.state[23] = 1;
                        target.cooldown = 4;
                    }
                    if (!game.quickBattle) {
                        // Outside quick battle, weapon kind 3 launches an effect carrying the
                        // damage, 6 units toward the unit's facing side and 14 up.
                        if (state[13] < 17 && equipKind == 3) {
                            game.addEffect(stats[0] + 6, stats[1] - 14, 1, 1, 7, game.damage, game.damage, this);
                        } else if (state[13] > 16 && equipKind == 3) {
                            game.addEffect(stats[0] - 6, stats[1] - 14, 1, 3, 7, game.damage, game.damage, this);
                        }
                    }
                    // Unless status 9 already put the attacker into the reaction, it returns to
                    // idle on row 6, or row 0 in quick battle.
                    if (state[33] != 9) {
                        if (!game.quickBattle) {
                            setState(6, 0);
                        } else {
                            setState(0, 0);
                        }
                    }
                }
                break;

            // Waiting: counts state[4] down to zero, then goes idle keeping the stored direction.
            case 4:
                if (state[4] > 0x0) {
                    state[4]--;
                } else {
                    setState(state[9], 0);
                }
                break;

            // Falling finished. Status 10 or 11 applies a level bonus of +1 or -1 and the status
            // is cleared. The unit then revives or is removed, and the turn passes on after 6 wait
            // ticks.
            case 5:
                if (looped != 0) {
                    if (state[33] == 10) {
                        BattleController.applyLevelBonus(this, 1);
                    } else if (state[33] == 11) {
                        BattleController.applyLevelBonus(this, -1);
                    }
                    state[33] = -1;
                    state[34] = 0;
                    // The unit is removed unless a trait slot holds 6 and state[41] is exactly 1.
                    // In that case one charge is used up and the unit returns with half of
                    // stats[3] (45 gives 22).
                    if (((state[44] != 6) && (state[45] != 6) && (state[46] != 6)) || state[41] != 1) {
                        // With state[47] at 4, the unit instead returns at half and loses the
                        // first equipped item whose item field 7 minus 1 is 4.
                        if (state[47] == 4) {
                            state[47] = -1;
                            stats[11] = (short) (stats[3] >> 1);
                            for (int slot = 0; slot < 3; slot++) {
                                if (state[25 + slot] != -1) {
                                    int val = MainCanvas.readPackedField(game.itemTable, state[25 + slot], 7, 0, null, false) - 1;
                                    if (val == 4) {
                                        state[25 + slot] = -1;
                                        break;
                                    }
                                }
                            }
                        } else {
                            remove();
                        }
                    } else {
                        state[41]--;
                        stats[11] = (short) (stats[3] >> 1);
                    }
                    game.waitTicks = 6;
                    // The turn signal in state[30] goes to the leader when game.blocked is clear,
                    // otherwise to the actor under the cursor.
                    if (!game.blocked) {
                        Unit next = (Unit) game.actors.elementAt(0);
                        next.state[30] = 2;
                    } else {
                        Unit next = (Unit) game.actors.elementAt(game.cursorIndex);
                        next.state[30] = 2;
                    }
                }
                break;

            // Skill cast, resolved when the cast animation wraps. state[20] is the skill id and
            // actors[cursorIndex] the target. game.blocked records whether the caster targets
            // itself.
            case 6:
                if (looped != 0) {
                    int power = 0;
                    int amount = 0;
                    altFrames = null;
                    state[35] = 1;
                    Unit target;
                    if ((target = (Unit) game.actors.elementAt(game.cursorIndex)) != this) {
                        game.blocked = false;
                    } else {
                        game.blocked = true;
                    }
                    int targetX = stats[0];
                    int targetY = stats[1];
                    if (!game.quickBattle) {
                        // Outside quick battle, a single actor or skill ids 11, 12, 13, 18 and 19
                        // keep the effect at the caster's position. The next check forces it there
                        // for state[33] of 9 in either mode.
                        if (game.actors.size() == 1 || (state[20] == 11) || (state[20] == 12) || (state[20] == 13) || (state[20] == 18) || (state[20] == 19)) {
                        } else {
                            targetX = target.stats[0];
                            targetY = target.stats[1];
                        }
                    } else {
                        targetX = target.stats[0];
                        targetY = target.stats[1];
                    }
                    if (state[33] == 9) {
                        targetX = stats[0];
                        targetY = stats[1];
                    }
                    // With cursorIndex 1, the cost from skill field 5 is drained one point per
                    // repaint, with a 20 ms pause, until 1 is left; the rest is then subtracted
                    // and the result is floored at 0. Cost 4 gives three visible steps and a final
                    // 1.
                    if (game.cursorIndex == 1) {
                        int cost = MainCanvas.readPackedField(game.skillTable, state[20], 5, 0, null, false);
                        while (cost - 1 > 0) {
                            cost--;
                            stats[12]--;
                            game.redrawMode = 6;
                            game.display.repaintNow();
                            game.display.sleep(20);
                        }

                        stats[12] = (short) (stats[12] - cost);
                        if (stats[12] <= 0) {
                            stats[12] = 0;
                        }
                    }
                    int extra = 0;
                    // power is skill field 2. Ids 5..13 scale it by stats[7] against the target's
                    // stats[8] + stats[15]: power 10, stats[7] 20 and 5 + 5 give 60000 / 40 / 100
                    // = 15.
                    power = MainCanvas.readPackedField(game.skillTable, state[20], 2, 0, null, false);
                    if (state[20] >= 5 && state[20] <= 13) {
                        amount = (((3 * power * stats[7]) * 100) / (stats[7] + 2 * (target.stats[8] + target.stats[15]))) / 100;
                    } else if (state[20] < 5) {
                        // Ids below 5 add a seventh of stats[7]: power 8 with stats[7] 21 gives
                        // 11.
                        amount = power + stats[7] / 7;
                    } else if (state[20] == 28) {
                        int ratio = (5 * stats[10] * 10) / (stats[10] + 4 * target.stats[10]);
                        int crit = ratio * ratio * ratio * 10 / 1000;
                        if (((state[44] == 12) || (state[45] == 12)) || (state[46] == 12)) {
                            crit += (crit * 20) / 100;
                        }
                        // crit holds the chance here and the damage factor afterwards
                        if (game.randomInt(100) < crit) {
                            game.display.shakeTimer = 4;
                            crit = 15;
                            game.criticalHit = true;
                        } else {
                            crit = 10;
                        }
                        // Skill 28 uses the attack formula without the multiplier, defense or
                        // terrain terms. With the attack example's stats, 3500 × 20 × 10 / 100000
                        // = 7, and 10 on a crit.
                        amount = (((15 * stats[5] * 10) + (15 * stats[13] * 10) - (target.stats[14] * 100) - (target.stats[6] * 100)) * stats[13] * crit) / 100 / 100 / 10;
                        if (amount <= 0) {
                            amount = 1;
                        }
                        if ((state[44] == 9) || (state[45] == 9) || (state[46] == 9)) {
                            amount += (amount * 20) / 100;
                        }
                        if ((target.state[44] == 10) || (target.state[45] == 10) || (target.state[46] == 10)) {
                            amount -= (amount * 20) / 100;
                        }
                    } else {
                        // Any other id succeeds (amount 1) on a roll against 40 × stats[7] /
                        // target stats[7], raised by one step per full 5 levels of lead. Equal
                        // stats give 40 with two actors. Three, four, five and six actors scale
                        // that by 3/4, 2/3, 3/5 and 1/2, and other counts leave 0.
                        int chance = 0;
                        switch (game.actors.size()) {
                            case 2:
                                chance = 40 * stats[7] * (1 + (state[5] - target.state[5]) / 5) / target.stats[7];
                                break;

                            case 3:
                                chance = 40 * stats[7] * (1 + (state[5] - target.state[5]) / 5) / target.stats[7] * 3 >> 2;
                                break;

                            case 4:
                                chance = ((40 * stats[7] * (1 + (state[5] - target.state[5]) / 5) / target.stats[7]) * 2) / 3;
                                break;

                            case 5:
                                chance = (40 * stats[7] * (1 + (state[5] - target.state[5]) / 5) / target.stats[7] * 3) / 5;
                                break;

                            case 6:
                                chance = 40 * stats[7] * (1 + (state[5] - target.state[5]) / 5) / target.stats[7] >> 1;
                                break;
                        }
                        if (state[33] == 14) {
                            chance -= (chance * 30) / 100;
                        }
                        if (game.randomInt(100) < chance) {
                            amount = 1;
                        } else {
                            amount = 0;
                            state[35] = 0;
                        }
                    }
                    // Each skill id picks an effect type and id at the chosen point, using ids
                    // 36..47 in quick battle. Ids 18..25 pass amount in both value slots. Ids
                    // 14..17, 26 and 27 mark state[35] even after a failed roll. Ids past 28 add
                    // no effect.
                    switch (state[20]) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            if (!game.quickBattle) {
                                game.addEffect(targetX, targetY, 2, 0, 9, 1, amount, this);
                            } else {
                                game.addEffect(targetX, targetY, 2, 0, 36, 1, amount, this);
                            }
                            break;

                        case 5:
                        case 6:
                            if (!game.quickBattle) {
                                game.addEffect(targetX, targetY, 1, 0, 10, 1, amount, this);
                            } else {
                                game.addEffect(targetX, targetY, 1, 0, 37, 1, amount, this);
                            }
                            break;

                        case 7:
                            if (!game.quickBattle) {
                                game.addEffect(targetX, targetY, 1, 0, 22, 1, amount, this);
                            } else {
                                game.addEffect(targetX, targetY, 1, 0, 37, 1, amount, this);
                            }

                            break;

                        case 8:
                        case 9:
                            if (!game.quickBattle) {
                                game.addEffect(targetX, targetY, 1, 0, 11, 1, amount, this);
                            } else {
                                game.addEffect(targetX, targetY, 1, 0, 38, 1, amount, this);
                            }
                            break;

                        case 10:
                            if (!game.quickBattle) {
                                game.addEffect(targetX, targetY, 1, 0, 23, 1, amount, this);
                            } else {
                                game.addEffect(targetX, targetY, 1, 0, 38, 1, amount, this);
                            }
                            break;

                        case 11:
                        case 12:
                            if (!game.quickBattle) {
                                if (state[13] < 17) {
                                    game.addEffect(targetX, targetY, 1, 1, 12, 1, amount, this);
                                } else {
                                    game.addEffect(targetX, targetY, 1, 3, 12, 1, amount, this);
                                }
                            } else {
                                game.addEffect(targetX, targetY, 1, 0, 39, 1, amount, this);
                            }

                            break;

                        case 13:
                            if (!game.quickBattle) {
                                if (state[13] < 17) {
                                    game.addEffect(targetX, targetY, 1, 1, 21, 1, amount, this);
                                } else {
                                    game.addEffect(targetX, targetY, 1, 3, 21, 1, amount, this);
                                }
                            } else {
                                game.addEffect(targetX, targetY, 1, 0, 39, 1, amount, this);
                            }
                            break;

                        case 14:
                        case 15:
                            state[35] = 1;
                            if (!game.quickBattle) {
                                game.addEffect(targetX, targetY, 2, 0, 13, 1, amount, this);
                            } else {
                                game.addEffect(targetX, targetY, 2, 0, 40, 1, amount, this);
                            }
                            break;

                        case 16:
                        case 17:
                            state[35] = 1;
                            if (!game.quickBattle) {
                                game.addEffect(targetX, targetY, 1, 0, 14, 1, amount, this);
                            } else {
                                game.addEffect(targetX, targetY, 1, 0, 41, 1, amount, this);
                            }
                            break;

                        case 18:
                        case 19:
                            if (!game.quickBattle) {
                                if (state[13] < 17) {
                                    game.addEffect(targetX, targetY, 1, 1, 15, amount, amount, this);
                                } else {
                                    game.addEffect(targetX, targetY, 1, 3, 15, amount, amount, this);
                                }
                            } else {
                                game.addEffect(targetX, targetY, 1, 0, 42, amount, amount, this);
                            }
                            break;

                        case 20:
                        case 21:
                            if (!game.quickBattle) {
                                game.addEffect(targetX, targetY, 3, 0, 16, amount, amount, this);
                            } else {
                                game.addEffect(targetX, targetY, 1, 0, 43, amount, amount, this);
                            }
                            break;

                        case 22:
                        case 23:
                            if (!game.quickBattle) {
                                game.addEffect(targetX, targetY, 1, 0, 17, amount, amount, this);
                            } else {
                                game.addEffect(targetX, targetY, 1, 0, 44, amount, amount, this);
                            }
                            break;

                        case 24:
                        case 25:
                            if (!game.quickBattle) {
                                game.addEffect(targetX, targetY, 1, 0, 18, amount, amount, this);
                            } else {
                                game.addEffect(targetX, targetY, 1, 0, 45, amount, amount, this);
                            }
                            break;

                        case 26:
                        case 27:
                            state[35] = 1;
                            if (!game.quickBattle) {
                                game.addEffect(targetX, targetY, 2, 0, 19, 1, amount, this);
                            } else {
                                game.addEffect(targetX, targetY, 2, 0, 46, 1, amount, this);
                            }
                            break;

                        case 28:
                            if (!game.quickBattle) {
                                game.addEffect(targetX, targetY, 1, 0, 20, 1, amount, this);
                            } else {
                                game.addEffect(targetX, targetY, 1, 0, 47, 1, amount, this);
                            }
                            break;
                    }
                    // After any cast the caster goes idle on row 6, or row 0 in quick battle.
                    if (!game.quickBattle) {
                        setState(6, 0);
                    } else {
                        setState(0, 0);
                    }
                }
                break;


            // Taking damage, drained when the hit animation wraps. The damage is at least 1 unless
            // bitField(0, 0, false) is 11, and at most the remaining stats[11].
            case 7:
                if (looped != 0) {
                    state[29] = 1;
                    state[48] = 1;
                    if (game.damage <= 0 && game.bitField(0, 0, false) != 11) {
                        game.damage = 1;
                    }
                    if (game.damage > stats[11]) {
                        game.damage = stats[11];
                    }
                    // drain in steps of 5 first; fall back to single steps only if no large step happened
                    boolean drained = false;
                    // Damage 12 drains 12, 7, then subtracts the last 2 at once. Damage 4 never
                    // takes a 5-step, so it drains 4, 3, 2 in single steps and subtracts the final
                    // 1. Each step repaints and sleeps 50 ms.
                    for (; game.damage - 5 > 0; drained = true) {
                        game.damage -= 5;
                        stats[11] = (short) (stats[11] - 5);
                        game.redrawMode = 6;
                        game.display.repaintNow();
                        game.display.sleep(50);
                    }

                    if (!drained) {
                        for (; game.damage - 1 > 0; ) {
                            game.damage--;
                            stats[11] = (short) (stats[11] - 1);
                            game.redrawMode = 6;
                            game.display.repaintNow();
                            game.display.sleep(50);
                        }
                    }
                    stats[11] = (short) (stats[11] - game.damage);
                    game.damage = 0;
                    // When state[24] is set and this unit is kind 17 or above, each other framed
                    // non-player unit of kind 17 or above linked by state[21] or state[22] gets
                    // state[15] set to the kind of the first actor below 17.
                    if (state[24] != 0) {
                        for (int n = 0; n < game.units.size(); n++) {
                            Unit other;
                            if ((other = (Unit) game.units.elementAt(n)) == game.player || other.frames == null || state[13] <= 16 || other.state[13] <= 16 || other.state[21] != state[24] && other.state[22] != state[24]) {
                                continue;
                            }
                            for (int m = 0; m < game.actors.size(); m++) {
                                Unit actor;
                                if ((actor = (Unit) game.actors.elementAt(m)).state[13] < 17) {
                                    other.state[15] = actor.state[13];
                                    break;
                                }
                            }

                        }

                    }
                    // At zero the unit falls: setState(-3, 8) gives row 5 and mode 8, and cooldown
                    // 4 plays the fall feedback before mode 8 moves on.
                    if (stats[11] <= 0) {
                        stats[11] = 0;
                        if (!game.quickBattle) {
                            setState(-3, 8);
                        } else {
                            setState(2, 8);
                        }
                        cooldown = 4;
                    } else {
                        // A survivor goes idle and passes the turn, as mode 5 does but after 4
                        // wait ticks.
                        if (!game.quickBattle) {
                            setState(6, 0);
                        } else {
                            setState(0, 0);
                        }
                        game.waitTicks = 4;
                        if (!game.blocked) {
                            Unit next = (Unit) game.actors.elementAt(0);
                            next.state[30] = 2;
                        } else {
                            Unit next = (Unit) game.actors.elementAt(game.cursorIndex);
                            next.state[30] = 2;
                        }
                    }
                }
                break;

            // Recovery waits for the fall feedback to finish, then enters mode 5 on row 7, or row
            // 11 in quick battle.
            case 8:
                if (cooldown < 0) {
                    if (!game.quickBattle) {
                        setState(2, 5);
                    } else {
                        setState(6, 5);
                    }
                }
                break;

        }
        // The hook runs only for framed units of kind 0 that are not sliding (state[12] is 0) and
        // are in modes 0..2.
        if ((state[10] < 3) && state[12] == 0 && state[13] == 0 && frames != null) {
            onEvent(key, animated);
        }
        // stats[2] counts down once per tick and stops at 0.
        if (stats[2] > 0) {
            stats[2]--;
        }
        return false;
    }

    /**
     * Stores direction and mode, and resets the frame index for units with frames. Kind 0 always
     * uses row 0. Other kinds use row mode + direction, so setState(-2, 7) gives row 5 and
     * setState(6, 0) gives row 6.
     */
    final void setState(int direction, int mode) {
        state[9] = (byte) direction;
        state[10] = (byte) mode;
        // A frameless unit stays hidden whatever mode it is given.
        if (frames == null) {
            state[7] = -1;
            return;
        }
        state[6] = 0;
        state[7] = (byte) direction;
        switch ((info >> 4) & 63) {
            case 0:
                state[7] = 0;
                return;

            default:
                state[7] = (byte) (state[10] + state[9]);
                return;
        }
    }

    /**
     * Places the unit on a tile and records it as the start tile in state[2..3]. The matching
     * screen position goes into stats[0..1]. The unit stays hidden until setState runs.
     */
    final void init(int tileX, int tileY, int[][] newFrames, int newInfo, int script, int tag) {
        state[0] = state[2] = (byte) tileX;
        state[1] = state[3] = (byte) tileY;
        moved = false;
        altFrames = null;

        game.toScreenCoords(state[2], state[3], stats);
        state[8] = (byte) script;

        state[7] = -1;

        stats[21] = -1;
        state[47] = -1;
        // Only a unit given frames takes the new info, its kind (in state[13] and state[16]), the
        // tag in stats[21], a cleared status and stats[20] of 100. Without frames the tag stays
        // -1.
        if (newFrames != null) {
            stats[21] = (short) tag;
            info = newInfo;
            frames = newFrames;
            int kind = (info >> 4) & 63;
            state[11] = 2;
            state[13] = (byte) kind;
            state[16] = (byte) kind;
            state[33] = -1;
            state[34] = 0;
            stats[20] = 100;
        }
        stats[2] = 0;
    }

    /**
     * Kinds 10 and up take everything from the first roster row that matches the current area and
     * their kind, and only while stats[3] is still 0. Lower kinds use the level argument and
     * either add growth or load class defaults, then gain the flags their level unlocks.
     */
    final void loadStats(int level, boolean randomize) {
        if (state[13] < 10) {
            state[5] = (byte) level;
        }
        if (state[13] > 9) {
            int area = game.bitField(2, 0, false);
            // Only rows 0 to half - 2 are searched: a roster of 10 entries checks rows 0..3.
            int half = game.roster.size() >> 1;
            for (int row = 0; row <= half - 2; row++) {
                int value = MainCanvas.readPackedField(game.roster, row, 18, 0, null, false);
                if (value == area) {
                    value = MainCanvas.readPackedField(game.roster, row, 19, 0, null, false);
                    if (state[13] == value && stats[3] == 0) {
                        state[5] = (byte) MainCanvas.readPackedField(game.roster, row, 1, 0, null, false);
                        String parts[] = new String[1];
                        parts[0] = "";
                        // Field 17 lists 1-based flag numbers, one per line, so "3" sets bit 2.
                        MainCanvas.readPackedField(game.roster, row, 17, 0, parts, false);
                        parts = MainCanvas.splitLines(parts[0], true);
                        for (int n = 0; n < parts.length; n++) {
                            if (parts[n].length() != 0) {
                                int bit = Integer.parseInt(parts[n]) - 1;
                                flags |= 1 << bit;
                            }
                        }

                        // Fields 2 to 9 fill stats[3..10] and field 10 state[28], before equipment
                        // bonuses are added.
                        for (int n = 0; n < 8; n++) {
                            stats[3 + n] = (short) MainCanvas.readPackedField(game.roster, row, 2 + n, 0, null, false);
                        }
                        state[28] = (byte) MainCanvas.readPackedField(game.roster, row, 10, 0, null, false);

                        // Equipment fields are 1-based, so a 0 field leaves the slot at -1 (empty)
                        // and its bonus mask at 0.
                        state[25] = (byte) (MainCanvas.readPackedField(game.roster, row, 11, 0, null, false) - 1);
                        state[26] = (byte) (MainCanvas.readPackedField(game.roster, row, 12, 0, null, false) - 1);
                        state[27] = (byte) (MainCanvas.readPackedField(game.roster, row, 13, 0, null, false) - 1);
                        // Item field 2 is a 12-bit mask, and each set bit takes the next item
                        // field from column 3. Bits 0-2 add to stats[13..15], bits 3-10 to
                        // stats[3..10] and bit 11 to state[28]. A mask of 2049 adds field 3 to
                        // stats[14] and field 4 to state[28].
                        int equipBits[] = new int[3];
                        for (int slot = 0; slot < 3; slot++) {
                            if (state[25 + slot] != -1) {
                                equipBits[slot] = (short) MainCanvas.readPackedField(game.itemTable, state[25 + slot], 2, 0, null, false);
                            }
                        }

                        for (int slot = 0; slot < equipBits.length; slot++) {
                            int col = 0;
                            for (int bit = 0; bit < 12; bit++) {
                                if ((equipBits[slot] >> bit & 1) != 1) {
                                    continue;
                                }
                                if (bit < 3) {
                                    stats[13 + bit] = (short) (stats[13 + bit] + (short) MainCanvas.readPackedField(game.itemTable, state[25 + slot], 3 + col, 0, null, false));
                                } else if (bit < 11) {
                                    stats[3 + (bit - 3)] = (short) (stats[3 + (bit - 3)] + (short) MainCanvas.readPackedField(game.itemTable, state[25 + slot], 3 + col, 0, null, false));
                                } else {
                                    state[28] = (byte) (state[28] + (byte) MainCanvas.readPackedField(game.itemTable, state[25 + slot], 3 + col, 0, null, false));
                                }
                                col++;
                            }

                        }

                        // The trait slots come from fields 14..16, minus 1.
                        for (int n = 0; n < 3; n++) {
                            state[44 + n] = (byte) (MainCanvas.readPackedField(game.roster, row, 14 + n, 0, null, false) - 1);
                        }

                        // The skill slots start empty. Field 22 lists 1-based skill ids, one per
                        // line.
                        state[38] = -1;
                        state[39] = -1;
                        state[40] = -1;
                        String skillParts[] = new String[1];
                        skillParts[0] = "";
                        MainCanvas.readPackedField(game.roster, row, 22, 0, skillParts, false);
                        skillParts = MainCanvas.splitLines(skillParts[0], true);
                        for (int n = 0; n < skillParts.length; n++) {
                            if (skillParts[n].length() != 0) {
                                state[38 + n] = (byte) (Integer.parseInt(skillParts[n]) - 1);
                            }
                        }

                        stats[16] = (short) MainCanvas.readPackedField(game.roster, row, 21, 0, null, false);
                        stats[17] = (short) MainCanvas.readPackedField(game.roster, row, 20, 0, null, false);
                        // Current values start full, and this branch returns before the
                        // description flags are read.
                        stats[11] = stats[3];
                        stats[12] = stats[4];
                        state[33] = -1;
                        state[34] = 0;
                        return;
                    }
                }
            }

            // A kind of 10 or above with no matching row returns with nothing changed.
            return;
        }
        // Growth adds one digit per stat from the kind's growth string. Below level 20 the digit
        // comes from position (level / 5) × 2 plus a random 0 or 1, so level 12 reads position 4
        // or 5. From level 20 on it reads position 6 or 7. stats[11] and stats[12] are not
        // refilled here.
        if (randomize) {
            stats[18] = 0;
            for (int n = 0; n < 8; n++) {
                String text[] = new String[1];
                text[0] = "";
                MainCanvas.readPackedField(game.growthTable, state[13] - 1, n + 1, 0, text, false);
                String s = text[0];
                int offset = game.randomInt(2);
                if (state[5] < 20) {
                    stats[3 + n] = (short) (stats[3 + n] + Integer.parseInt(s.substring(((state[5] / 5) << 1) + offset, ((state[5] / 5) << 1) + offset + 1)));
                } else {
                    stats[3 + n] = (short) (stats[3 + n] + Integer.parseInt(s.substring(6 + offset, 6 + offset + 1)));
                }
            }

        } else {
            // Without growth, base stats come from class fields 2..9, with level, state[28] and
            // equipment from fields 1, 13 and 10..12, and the same equipment bonus rules as roster
            // units.
            for (int n = 0; n < 8; n++) {
                stats[3 + n] = (short) MainCanvas.readPackedField(game.classTable, state[13] - 1, 2 + n, 0, null, false);
            }

            state[5] = (byte) MainCanvas.readPackedField(game.classTable, state[13] - 1, 1, 0, null, false);
            state[28] = (byte) MainCanvas.readPackedField(game.classTable, state[13] - 1, 13, 0, null, false);
            state[25] = (byte) (MainCanvas.readPackedField(game.classTable, state[13] - 1, 10, 0, null, false) - 1);
            state[26] = (byte) (MainCanvas.readPackedField(game.classTable, state[13] - 1, 11, 0, null, false) - 1);
            state[27] = (byte) (MainCanvas.readPackedField(game.classTable, state[13] - 1, 12, 0, null, false) - 1);
            int equipBits[] = new int[3];
            for (int slot = 0; slot < 3; slot++) {
                if (state[25 + slot] != -1) {
                    equipBits[slot] = (short) MainCanvas.readPackedField(game.itemTable, state[25 + slot], 2, 0, null, false);
                }
            }

            for (int slot = 0; slot < equipBits.length; slot++) {
                int col = 0;
                for (int bit = 0; bit < 12; bit++) {
                    if ((equipBits[slot] >> bit & 1) != 1) {
                        continue;
                    }
                    if (bit < 3) {
                        stats[13 + bit] = (short) (stats[13 + bit] + (short) MainCanvas.readPackedField(game.itemTable, state[25 + slot], 3 + col, 0, null, false));
                    } else if (bit < 11) {
                        stats[3 + (bit - 3)] = (short) (stats[3 + (bit - 3)] + (short) MainCanvas.readPackedField(game.itemTable, state[25 + slot], 3 + col, 0, null, false));
                    } else {
                        state[28] = (byte) (state[28] + (byte) MainCanvas.readPackedField(game.itemTable, state[25 + slot], 3 + col, 0, null, false));
                    }
                    col++;
                }

            }

            stats[11] = stats[3];
            stats[12] = stats[4];
            for (int n = 0; n < 3; n++) {
                state[44 + n] = (byte) (MainCanvas.readPackedField(game.classTable, state[13] - 1, 15 + n, 0, null, false) - 1);
            }

        }
        // Each description line holds four digits: a two-digit minimum level and a two-digit flag
        // bit. "0503" sets bit 3 once the level reaches 5.
        String entries[] = new String[1];
        entries[0] = "";
        MainCanvas.readPackedField(game.descriptions, state[13] - 1, 1, 0, entries, false);
        entries = MainCanvas.splitLines(entries[0], true);
        for (int n = 0; n < entries.length; n++) {
            if (entries[n].length() != 0) {
                int minLevel = Integer.parseInt(entries[n].substring(0, 2));
                int bit = Integer.parseInt(entries[n].substring(2, 4));
                if (state[5] >= minLevel) {
                    flags |= 1 << bit;
                }
            }
        }

    }
}
