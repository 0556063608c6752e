package jdev;

/**
 * A tile of the A* search in PathSearch.
 */
final class PathNode {

    byte x;

    byte y;

    // 0 untouched, 1 open, 2 closed
    byte status;

    PathNode parent;

    int score;

    // steps from the start node
    int depth;

    PathNode(PathSearch owner, PathNode parent, byte x, byte y) {
        this.parent = parent;
        this.x = x;
        this.y = y;
    }

}
