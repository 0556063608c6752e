/*
 * Groups four Tile references by corner; the constructor leaves all four null.
 */
package jdev;

/**
 * <p>四つのタイルを保持します。</p>
 *
 * @see Tile
 */
final class Corners {

    Tile topLeft;

    Tile topRight;

    Tile bottomLeft;

    Tile bottomRight;

    Corners(BattleController ctl) {
    }

}
