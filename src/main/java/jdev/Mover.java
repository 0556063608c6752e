/*
 * Drives one moving battle sprite. start loads its packed settings, power and target; update is
 * then called once per tick to animate it, step it along a direction, test the box of tiles around
 * its next position and apply its type's effect on contact; draw renders the current frame. Pixel
 * position, travelled distance, reach and power live in pos, and tile, step, animation, direction
 * argument, frame and hit flag live in state. While moving, the animation index doubles as an
 * index into BattleController.directions, and the last entry of frames is the closing animation.
 * Setting state[3] to -1 leaves the mover idle until start is called again.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public final class Mover {

    /**
     * Unit passed to start, read for the state 9 checks, the type 12 effect and the miss release,
     * and cleared once the mover is disabled; every moving update reads target.state[33], so it
     * must be non-null until the mover ends.
     */
    private Unit target;

    /**
     * Battle controller supplying offsets, counters, actors and the shared result fields damage
     * and waitTicks.
     */
    private BattleController world;

    /**
     * pos[0] and pos[1] are the pixel position, pos[2] the reach, pos[3] the distance travelled so
     * far and pos[4] the power used as damage or heal amount.
     */
    protected short[] pos;

    protected byte[] state;

    /**
     * Packed settings: bits 0-3 frame interval, bits 4-9 type, bits 10-15 step size, bits 16-23
     * and 24-31 the x and y widening of the hit box around the next tile.
     */
    protected int flags;

    /**
     * Sprite lists per animation; entries before the last are used while moving and are picked by
     * direction, and the last entry is the closing animation played before the mover disables
     * itself.
     */
    private int[][] frames;

    /*
     * 移動オブジェクトを作成します。
     */
    public Mover(BattleController world) {
        this.world = world;
        // state: 0-1 tile, 2 step, 3 animation (-1 disables), 4 direction argument, 5 frame, 6
        // hit flag (0 a miss).
        this.state = new byte[7];
        this.pos = new short[5];
    }

    /*
     * 移動オブジェクトを描きます。アニメーション番号が負なら何も描きません。
     */
    final void draw(Graphics g, short[] boundRect) {
        if (this.state[3] < 0) {
            return;
        }

        // Screen position is the stored position plus drawOffset[6] and drawOffset[7], the same
        // offsets Scout adds when placing menus.
        int x = this.pos[0] + this.world.drawOffset[6];
        int y = this.pos[1] + this.world.drawOffset[7];
        // The frame index is clamped to the animation's last frame, so a state[5] left from a
        // longer animation still draws.
        this.world.display.drawSpriteGroup(g, this.frames[this.state[3]], x, y, Math.min(this.state[5],
                this.frames[this.state[3]].length - 1), -1, boundRect);
    }

    /*
     * 移動オブジェクトを動かします。
     */
    final void update() {
        Unit unit;
        Unit hit;
        boolean end;

        // A disabled mover drops its target reference on the next update and stays idle.
        if (this.state[3] == -1) {
            this.target = null;
            return;
        }

        // The type selects the effect applied on contact in the switch below and the reach chosen
        // in start.
        int type = flags >> 4 & 0x3f;

        // アニメーションを更新します。
        end = false;
        if (this.state[3] >= 0 && this.frames != null) {
            // The frame advances on every update when the interval is 0 or 1, otherwise only when
            // counters[0] is a multiple of it; an interval of 3 advances at counts 0, 3, 6 and so
            // on.
            int every = this.flags & 0xf;
            if (every < 2 || (this.world.counters[0] % every) == 0) {
                if (this.state[5] + 1 < this.frames[this.state[3]].length) {
                    this.state[5]++;
                } else {
                    // Wrapping back to frame 0 marks the end of one full cycle, which the closing
                    // animation below waits for.
                    this.state[5] = 0;
                    end = true;
                }
                // Bit value 1 of world.flags is set whenever a frame advances or wraps.
                this.world.flags |= 1;
            }
        }

        // 最後のフレームなら移動しません。
        if (this.state[3] == this.frames.length - 1) {
            if (end) {
                if (type == 12) {
                    if (!this.world.quickBattle) {
                        // Type 12 adds an effect on the target that carries the power; the fifth
                        // argument is 24 in normal battle and 48 in quick battle.
                        this.world.addEffect(this.target.stats[0], this.target.stats[1], 2, 0, 24, 1, this.pos[4],
                                this.target);
                    } else {
                        this.world.addEffect(this.target.stats[0], this.target.stats[1], 2, 0, 48, 1, this.pos[4],
                                this.target);
                    }
                }

                // For these types, and for any miss, actor 0 gets state[30] set to 2.
                if (type == 2 || (type >= 6 && type <= 11) || (type == 13) || this.state[6] == 0 || type == 14) {
                    ((Unit) this.world.actors.elementAt(0)).state[30] = 2;
                }

                // A missed mover (state[6] == 0) also releases its target and sets waitTicks
                // to 4.
                if (this.state[6] == 0) {
                    this.target.state[30] = 2;
                    this.world.waitTicks = 4;
                }

                // この移動を無効にします。
                this.state[3] = -1;
            }
            // Returning here keeps the closing animation from moving or testing collisions.
            return;
        }

        // 射程に達したら、最後の位置へ進めて最後のフレームに移ります。
        if (this.pos[3] >= this.pos[2]) {
            // Reaching pos[2] nudges the mover 6 units further along its direction before the
            // closing animation starts; this must come before state[3] changes, because state[3]
            // is still the direction index here.
            this.pos[0] += BattleController.directions[this.state[3]][0] * 6;
            this.pos[1] += BattleController.directions[this.state[3]][1] * 6;
            this.state[3] = (byte) (this.frames.length - 1);

            return;
        }

        // 移動を試みます。
        end = false;
        hit = null;

        // 進行方向へ一歩分だけ進めた位置です。
        int x = this.pos[0] + BattleController.directions[this.state[3]][0] * this.state[2];
        int y = this.pos[1] + BattleController.directions[this.state[3]][1] * this.state[2];

        /* 上記の位置の周囲にユニットがあるか特定します。 */
        int rangeX = flags >> 16 & 0xff;
        // rangeX and rangeY widen the box around the next tile; with both 0 the box is just that
        // single tile.
        int rangeY = flags >> 24 & 0xff;
        // Placeholder reported as the hit when the box leaves the map; a new one is created on
        // every move attempt.
        Unit outside = new Unit(this.world, 0, 0);

        short[] center = this.world.toTileCoords((short) x, (short) y, null, false);
        // Box corners are left, top, right and bottom, in the same coordinates as center.
        short[] bounds = {
                (short) (center[0] - rangeX),
                (short) (center[1] - rangeY),
                (short) (center[0] + rangeX),
                (short) (center[1] + rangeY)
            };

        boolean scansAll, canHit;
        for (int i = 0; i < this.world.actors.size(); i++) {
            // Types 1 and 13 test every actor; other types test the actor at world.cursorIndex on
            // each pass, so the same unit is checked repeatedly with the same result.
            scansAll = type == 1 || type == 13;
            if (!scansAll) {
                unit = (Unit) this.world.actors.elementAt(this.world.cursorIndex);
            } else {
                unit = (Unit) this.world.actors.elementAt(i);
            }

            // 自分自身には当たりません。
            canHit = true;
            // The target itself is skipped unless the direction argument is 2.
            if (unit == this.target && this.state[4] != 2) {
                canHit = false;
            }

            if (this.state[6] == 0) {
                // Missed type 1 and 8 movers never hit a unit.
                if (type == 1 || type == 8) {
                    canHit = false;
                }
            }

            // 範囲内にぶつかりましたか？
            if (canHit) {
                end = unit.canSee(bounds);
            }

            // The first unit whose canSee accepts the box becomes the hit.
            if (end) {
                hit = unit;
                break;
            }
        }

        // 範囲がマップからはみ出すなら、マップ外に当たったものとします。
        if (hit == null && !(bounds[0] >= 0 && bounds[1] >= 0
                && bounds[2] < this.world.drawOffset[10] * this.world.tileSize[0]
                && bounds[3] < this.world.drawOffset[11] * this.world.tileSize[1])) {
            // Leaving the map counts only when no unit was hit: every box edge must be at least 0
            // and below drawOffset[10] × tileSize[0] horizontally and drawOffset[11] × tileSize[1]
            // vertically.
            hit = outside;
        }

        // 目標の状態が 9 なら、目標に当てます。
        if (target.state[33] == 9) {
            // A target in state 9 overrides any other result, so such a mover ends on its first
            // move attempt.
            hit = target;
        }

        // ユニットとぶつかりました。
        if (hit != null) {
            // Types 2, 6, 11 and 13 and missed movers cause no hit reaction or shake.
            if (type == 2 || type == 6 || type == 11 || type == 13 || this.state[6] == 0) {
            } else {
                // The state 9 branch reacts on the target, which is also the hit here, and
                // additionally clears its state[23]; the other branch reacts on whatever was hit,
                // which may be the out-of-map placeholder.
                if (target.state[33] == 9) {
                    if (!this.world.quickBattle) {
                        // Normal battle uses pose -2 with cooldown 4; quick battle uses pose 3 and
                        // leaves cooldown alone.
                        target.setState(-2, 7);
                        target.cooldown = 4;
                    } else {
                        target.setState(3, 7);
                    }

                    target.state[23] = 0;
                } else {
                    if (!this.world.quickBattle) {
                        hit.cooldown = 4;
                        hit.setState(-2, 7);
                    } else {
                        hit.setState(3, 7);
                    }
                }

                if (this.world.criticalHit) {
                    // While criticalHit is set, every reacting hit sets the display shake timer to
                    // 5.
                    this.world.display.shakeTimer = 5;
                }
            }

            // この移動を終わらせ、効果を与えます。
            this.state[3] = (byte) (this.frames.length - 1);

            // state[3] now points at the closing animation, so the following updates play it out
            // and then run the end-of-move block; the switch below applies the type's effect once,
            // right now.
            switch (type) {
            case 1:
                // Type 1 sets waitTicks to 4 and passes the power to world.damage, or 0 on a miss.
                this.world.waitTicks = 4;

                if (this.state[6] == 0) {
                    this.world.damage = 0;
                } else {
                    this.world.damage = this.pos[4];
                }
                break;
            case 2:
                // 回復量を最大 HP までに抑えます。
                if (hit.stats[11] + this.pos[4] >= hit.stats[3]) {
                    // stats[11] is raised toward stats[3]: at 90 of 100 with power 25 the power is
                    // clamped to 10. If stats[11] already exceeds stats[3], the clamp is negative
                    // and pulls it back to stats[3].
                    this.pos[4] = (short) (hit.stats[3] - hit.stats[11]);
                }

                // 5 ずつ加算しながら再描画します。
                while (this.pos[4] - 5 > 0) {
                    // Continuing 90 of 100 with power 10: one pass adds 5 (95) and repaints, then
                    // 5 - 5 is not above 0, so the last 5 is added after the loop without a
                    // repaint.
                    this.pos[4] -= 5;
                    hit.stats[11] += 5;

                    // redrawMode 6 is set before each forced repaint, and each pass sleeps 50 ms
                    // inside update.
                    this.world.redrawMode = 6;
                    this.world.display.repaintNow();
                    this.world.display.sleep(50);
                }

                hit.stats[11] += this.pos[4];
                break;
            case 3:
            case 4:
            case 5:
                // Types 3, 4, 5 and 12 pass the full power to world.damage, even on a miss.
                this.world.damage = this.pos[4];
                break;
            case 6:
                // 状態 10 と 11 の補正を取り消します。
                if (hit.state[33] == 10) {
                    // Status 10 is applied with applyLevelBonus -1 and status 11 with +1, so the
                    // opposite sign undoes each.
                    BattleController.applyLevelBonus(hit, 1);
                } else if (hit.state[33] == 11) {
                    BattleController.applyLevelBonus(hit, -1);
                }

                // 状態を解除します。
                hit.state[33] = -1;
                // state[34] holds the status duration and is cleared along with the status.
                hit.state[34] = 0;
                break;
            case 7:
                // Status types 7, 9, 10, 11 and 14 change nothing on a miss; on a hit they set
                // state[33] to the type and state[34] to randomInt(3) + 3.
                if (this.state[6] == 1) {
                    hit.state[33] = 7;
                    hit.state[34] = (byte) (this.world.randomInt(3) + 3);
                }
                break;
            case 8:
                if (this.state[6] == 1) {
                    hit.state[33] = 8;
                    // Status 8 gets a fixed duration of 99 instead of a random one.
                    hit.state[34] = 99;
                }
                break;
            case 9:
                if (this.state[6] == 1) {
                    hit.state[33] = 9;
                    hit.state[34] = (byte) (this.world.randomInt(3) + 3);
                }
                break;
            case 10:
                if (this.state[6] == 1) {
                    if (hit.state[33] == 10) {
                        // 既に同じ状態なら、期間だけを更新します。
                        hit.state[33] = 10;
                        hit.state[34] = (byte) (this.world.randomInt(3) + 3);
                    } else if (hit.state[33] == 11) {
                        // 状態 11 の補正を取り消します。
                        BattleController.applyLevelBonus(hit, -1);

                        // Switching from 11 to 10 makes two applyLevelBonus(hit, -1) calls, one to
                        // cancel 11's +1 and one for 10's own -1.
                        hit.state[33] = 10;
                        hit.state[34] = (byte) (this.world.randomInt(3) + 3);

                        // 状態 10 の補正を与えます。
                        BattleController.applyLevelBonus(hit, -1);
                    } else {
                        // Entering 10 from any other status applies -1 once; re-entering 10 only
                        // refreshes the duration, so the bonus never stacks.
                        hit.state[33] = 10;
                        BattleController.applyLevelBonus(hit, -1);
                        hit.state[34] = (byte) (this.world.randomInt(3) + 3);
                    }
                }
                break;
            case 11:
                if (this.state[6] == 1) {
                    if (hit.state[33] == 11) {
                        // 既に同じ状態なら、期間だけを更新します。
                        hit.state[33] = 11;
                        hit.state[34] = (byte) (this.world.randomInt(3) + 3);
                    } else if (hit.state[33] == 10) {
                        // 状態 10 の補正を取り消します。
                        BattleController.applyLevelBonus(hit, 1);

                        // Mirror of type 10: two +1 calls when switching from 10, one +1 call when
                        // entering 11 from any other status.
                        hit.state[33] = 11;
                        hit.state[34] = (byte) (this.world.randomInt(3) + 3);

                        // 状態 11 の補正を与えます。
                        BattleController.applyLevelBonus(hit, 1);
                    } else {
                        hit.state[33] = 11;
                        BattleController.applyLevelBonus(hit, 1);
                        hit.state[34] = (byte) (this.world.randomInt(3) + 3);
                    }
                }
                break;
            case 12:
                this.world.damage = this.pos[4];
                break;
            case 13:
                // 回復量を 30% にし、最大 HP までに抑えます。
                this.pos[4] = (short) (this.pos[4] * 30 / 100);
                if (hit.stats[11] + this.pos[4] >= hit.stats[3]) {
                    this.pos[4] = (short) (hit.stats[3] - hit.stats[11]);
                }

                // 5 ずつ加算しながら再描画します。
                while (this.pos[4] - 5 > 0) {
                    this.pos[4] -= 5;
                    hit.stats[11] += 5;

                    this.world.redrawMode = 6;
                    this.world.display.repaintNow();
                    this.world.display.sleep(50);
                }

                hit.stats[11] += this.pos[4];
                break;
            case 14:
                if (this.state[6] == 1) {
                    hit.state[33] = 14;
                    hit.state[34] = (byte) (this.world.randomInt(3) + 3);
                }
                break;
            }

            // A hit ends the update without moving, so the mover stays at its last free position.
            return;
        }

        // 衝突していないなら、次の位置へ移動します。
        if (hit == null) {
            // 移動距離を更新します。
            this.pos[3] += this.state[2];

            // A zero step would never grow the distance, so the distance is forced to 2; against
            // the reach of 1 used by most types, the next update then ends the move.
            if (this.state[2] == 0) {
                this.pos[3] = 2;
            }

            // Only an unblocked step commits the new pixel position and refreshes the tile in
            // state[0] and state[1].
            this.pos[0] = (short) x;
            this.pos[1] = (short) y;

            short[] tile = this.world.toTileCoords(this.pos[0], this.pos[1], null, true);
            this.state[0] = (byte) tile[0];
            this.state[1] = (byte) tile[1];

            // Bit value 2 of world.flags is set after each committed step.
            this.world.flags |= 2;
        }
    }

    /*
     * 移動オブジェクトを初期化します。
     */
    final void start(int x, int y, int[][] frames, int packedFlags, int direction, int animation, int hitFlag, int power,
            Unit target) {
        // Distance and frame restart at 0 on every start; the type bits of packedFlags then choose
        // the reach.
        this.flags = packedFlags;
        this.frames = frames;
        this.target = target;
        this.pos[3] = 0;
        this.pos[4] = (short) power;

        this.pos[0] = (short) x;
        this.pos[1] = (short) y;

        short[] tile = this.world.toTileCoords(this.pos[0], this.pos[1], null, true);
        this.state[0] = (byte) tile[0];
        this.state[1] = (byte) tile[1];
        // A step field of 8 moves the mover 8 position units per update along its direction.
        this.state[2] = (byte) (this.flags >> 10 & 0x3f);
        // animation must be a direction index below frames.length - 1 for the mover to travel;
        // passing the last index starts straight in the closing animation.
        this.state[3] = (byte) animation;
        this.state[4] = (byte) direction;
        this.state[5] = 0;
        this.state[6] = (byte) hitFlag;

        // 射程を決めます。
        switch (flags >> 4 & 0x3f) {
        case 1:
        case 5:
        case 8:
            // For types 1, 5 and 8, the reach is 240 only outside quick battle and while the
            // target is not in state 9; otherwise one step ends the move.
            if (!this.world.quickBattle) {
                if (this.target.state[33] == 9) {
                    this.pos[2] = 1;
                } else {
                    this.pos[2] = 240;
                }
            } else {
                this.pos[2] = 1;
            }
            break;
        case 2:
        case 3:
        case 4:
        case 6:
        case 7:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
            // With a reach of 1 the first unblocked step already reaches it, so the next update
            // starts the closing animation.
            this.pos[2] = 1;
            break;
        default:
            // Other types keep the previous pos[2]; a new Mover has 0 there, so its first update
            // goes straight to the closing animation.
            break;
        }
    }
}
