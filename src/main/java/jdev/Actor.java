package jdev;

/**
 * A screen effect of the battle scene: values[0..1] position, [2] colour, [3] ticks left.
 */
final class Actor {

    int[] values = new int[4];

    Actor(BattleController ctl) {
    }

}
