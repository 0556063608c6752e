package jdev;

/**
 * A tile of the reach search in PathMap.
 */
final class GridNode {

    byte x;

    byte y;

    // 0 untouched, 1 open, 2 closed
    byte state;

    // moves left on reaching this tile
    byte cost;

    GridNode(PathMap owner, byte x, byte y, byte cost) {
        this.x = x;
        this.y = y;
        this.cost = cost;
    }

}
