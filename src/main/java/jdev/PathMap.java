package jdev;

import java.util.Vector;

/**
 * Computes the tiles reachable from a starting location with a given number of moves.
 */
public final class PathMap {

    // Fields:

    Vector path;
    protected GridNode[][] nodes;
    private byte startX;
    private byte startMoves;
    private byte startY;
    Vector closedList; // The list of nodes marked as closed.
    GridNode current; // The current node.
    protected int[][] terrain; // The map data.
    protected byte[][] moves; // Specifies which tiles to check around the current node.
    Vector openList; // The list of nodes marked as open.

//============================================================================================================

    /**
     * Constructor.
     *
     * @param startX  The starting location.
     * @param startY  Ditto.
     * @param startMoves The number of moves available at the starting location.
     * @param moves   The directions to check around the current node.
     * @param terrain Map data.
     */
    public PathMap(BattleController controller, byte startX, byte startY, byte startMoves, byte[][] moves, int[][] terrain) {

        this.startX = startX;
        this.startY = startY;
        this.startMoves = startMoves;
        this.moves = moves;
        this.terrain = terrain;

        this.openList = new Vector(10);
        this.closedList = new Vector(10);

        openList.removeAllElements();
        closedList.removeAllElements();

        // Create an array of nodes to match up with every position on the map.
        nodes = new GridNode[terrain.length][terrain[0].length];

        for (byte by = 0; by < terrain.length; by++) {

            for (byte bx = 0; bx < terrain[0].length; bx++) {

                // Every grid node starts untouched (state 0) with zero moves left.
                nodes[by][bx] = new GridNode(this, bx, by, (byte) 0);

            }

        }

        //The actual algorithm itself begins here.

        current = new GridNode(this, startX, startY, startMoves);
        // cost holds the moves left on reaching a node. The start node is separate from
        // nodes[startY][startX] and carries startMoves.
        insertOpen(current);

        while (true) {

            // A node with no moves left cannot expand. Pick the first open, non-closed node that
            // still has moves, or stop if there is none.
            if (current.cost < 1) {

                boolean hasNext = false;

                for (int i = 0; i < openList.size(); i++) {

                    GridNode n;

                    if ((n = (GridNode) openList.elementAt(i)).state != 2 && n.cost > 0) {

                        hasNext = true;
                        current = n;
                        break;

                    }

                }

                if (!hasNext) {
                    break;
                }

            }

            for (int i = 0; i < this.moves.length; i++) {

                byte tx = (byte) (this.moves[i][0] + current.x);
                byte ty = (byte) (this.moves[i][1] + current.y);

                // if tile fails certain conditions then skip the tile with continue:

                if (tx < 0 || tx >= terrain[0].length || ty < 0 || ty >= terrain.length) {

                    // Off-map tiles and tiles with bit 2 set are never entered.
                    continue;

                } else if ((terrain[ty][tx] >> 2 & 1) == 1) {

                    continue;

                }

                GridNode next = nodes[ty][tx];

                if (next.state == 2) {

                    // A closed node is reopened only if this route reaches it with more moves left
                    // than before, counted at the one-move rate even for costly tiles.
                    if (current.cost - 1 > next.cost) {

                        next.state = 1;
                        closedList.removeElement(next);

                    } else {

                        continue;

                    }

                }

                // Tiles with bit 1 set take two moves, others one. Example: with 3 moves left,
                // entering a bit-1 tile leaves 1. An open node keeps whichever route leaves more.
                if ((terrain[ty][tx] >> 1 & 1) == 1) {

                    if (next.state == 0) {

                        next.cost = (byte) (current.cost - 2);

                    }

                    if (next.state == 1) {

                        if (((current.cost - 2) > next.cost)) {

                            next.cost = (byte) (current.cost - 2);

                        }

                    }

                } else {

                    if (next.state == 0) {

                        next.cost = (byte) (current.cost - 1);

                    }

                    if (next.state == 1) {

                        if (((current.cost - 1) > next.cost)) {

                            next.cost = (byte) (current.cost - 1);

                        }

                    }

                }

                // A negative value means the tile is out of reach. It is not listed, but the value
                // stays on the node until a better route overwrites it.
                if (next.cost >= 0) {

                    if (next.state == 0) {

                        next.state = 1;
                        insertOpen(next);

                    } else {

                        // Reinserted so its position follows the updated cost.
                        openList.removeElement(next);
                        insertOpen(next);

                    }

                }

            }

            openList.removeElement(current);
            closedList.addElement(current);

            if (openList.size() == 0) {
                break;
            }

            current.state = 2;
            current = (openList.size() == 0 ? null : (GridNode) openList.elementAt(0));

        }

        //The algorithm ends here.

        path = null;
        // Lists all open nodes, then all closed ones. Every listed node was reached with zero or
        // more moves left, and the start node is included.
        path = new Vector();

        for (int i = 0; i < openList.size(); i++) {

            GridNode n = (GridNode) openList.elementAt(i);

            byte[] pair = new byte[2];
            pair[0] = n.x;
            pair[1] = n.y;
            path.addElement(pair);

        }

        for (int i = 0; i < closedList.size(); i++) {

            GridNode n = (GridNode) closedList.elementAt(i);

            byte[] pair = new byte[2];
            pair[0] = n.x;
            pair[1] = n.y;
            path.addElement(pair);

        }

    }

    /**
     * Inserts a node into the open list.
     *
     * @param n The GridNode to insert into the open list.
     */
    private void insertOpen(GridNode n) {

        n.state = 1;

        if (openList.size() == 0) {

            openList.addElement(n);
            return;

        }

        // Nodes with fewer or equal moves left than the head go to the front. The rest go to the
        // end, unsorted.
        if (n.cost <= ((GridNode) openList.elementAt(0)).cost) {

            openList.insertElementAt(n, 0);

        } else {

            openList.addElement(n);

        }

    }

}
