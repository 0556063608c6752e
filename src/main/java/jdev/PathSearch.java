package jdev;

import java.util.Vector;

/**
 * The A* pathfinding algorithm code.
 */
public final class PathSearch
{

// Fields:

    Vector path;
    private PathNode[][] nodes;
    private byte startX;
    private byte goalX;
    private byte startY;
    private byte goalY;
    private Vector closedList; // The list of nodes marked as closed.
    private PathNode current; // The current node.
    private boolean altCost; // If true, use the algorithm's alternate method to calculate cost of movement.
    private BattleController controller; // The battle controller that is told whether a full path was found.
    private int[][] tileFlags; // The map data.
    private byte[][] moves; // Specifies which tiles to check around the current node.
    private Vector openList; // The list of nodes marked as open.

//============================================================================================================

    /**
     * Constructor.
     *
     * @param altCost If true, use the second method to calculate node scores.
     * @param startX  The starting location.
     * @param startY  Ditto.
     * @param goalX   The ending location.
     * @param goalY   Ditto.
     * @param moves   The directions to check around the current node.
     * @param tileFlags Map data.
     */
    public PathSearch(boolean altCost, byte startX, byte startY, byte goalX, byte goalY, byte[][] moves, int[][] tileFlags, BattleController controller)
    {

        this.startX = startX;
        this.startY = startY;
        this.goalX = goalX;
        this.goalY = goalY;
        this.altCost = altCost;
        this.controller = controller;
        this.moves = moves;
        this.tileFlags = tileFlags;

        this.openList = new Vector(10);
        this.closedList = new Vector(10);

        openList.removeAllElements();
        closedList.removeAllElements();

        // Create an array of nodes to match up with every position on the map.
        nodes = new PathNode[tileFlags.length][tileFlags[0].length];

        for (byte by = 0; by < tileFlags.length; by++)
        {

            for (byte bx = 0; bx < tileFlags[0].length; bx++)
            {

                nodes[by][bx] = new PathNode(this, null, bx, by);

            }

        }

        // The starting node starts with maximum score.
        current = new PathNode(this, null, startX, startY);
        // The start node is a separate object from nodes[startY][startX] and has no parent, which
        // is what ends the walk back from the goal. Its maximum score lets the first neighbour
        // inserted go ahead of it in the open list.
        current.score = Integer.MAX_VALUE;
        insertOpen(current);

        while (true)
        {

            // Status values: 0 untouched, 1 open, 2 closed. Closing the goal here is what the
            // status check after the loop looks for.
            if (current.x == goalX && current.y == goalY)
            {

                if (current.status != 2)
                {

                    current.status = 2;
                    closedList.addElement(current);
                    break;

                } else
                {

                    break;

                }

            }

            for (int i = 0; i < this.moves.length; i++)
            {

                // Coordinates are bytes, so the map must fit within byte range for this bounds
                // check to hold.
                byte tx = (byte) (this.moves[i][0] + current.x);
                byte ty = (byte) (this.moves[i][1] + current.y);

                // if tile fails certain conditions then skip the tile with continue:

                if (tx < 0 || tx >= tileFlags[0].length || ty < 0 || ty >= tileFlags.length)
                {

                    continue;

                } else if(tx == current.x && ty == current.y)
                {

                    continue;

                }

                // Without altCost a tile can be entered only if bit 2 is set; with altCost it is
                // blocked when bit 5 or bit 0 is set.
                if (!altCost){

                    if ((tileFlags[ty][tx] >> 2 & 1) != 1){
                        continue;
                    }

                } else {

                    if ((tileFlags[ty][tx] >> 5 & 1) == 1 || (tileFlags[ty][tx] & 1) == 1){
                        continue;
                    }

                }

                PathNode next = nodes[ty][tx];

                if (next.status == 2){

                    continue;

                } else if(next.status == 0) {

                    next.status = 1;
                    next.parent = current;
                    computeScore(next);
                    insertOpen(next);

                } else {

                    // Try current as the new parent and keep it only if the score does not rise. A
                    // kept change is reinserted so its place in the list follows the new score.
                    PathNode oldParent = next.parent;
                    next.parent = current;
                    int oldScore = next.score;
                    computeScore(next);

                    if (next.score > oldScore){

                        next.parent = oldParent;
                        computeScore(next);

                    } else {

                        openList.removeElement(next);
                        insertOpen(next);

                    }

                }


           }

            // current leaves the open list before the empty check, so when the list runs dry the
            // last node is neither closed nor added to closedList.
            openList.removeElement(current);

            if (openList.size() == 0)
            {

                break;

            }

            closedList.addElement(current);
            current.status = 2;
            // The open list is not fully sorted, since insertOpen compares only against the first
            // element; the next node is whichever sits first.
            current = (openList.size() == 0 ? null : (PathNode) openList.elementAt(0));

        }

        path = null;
        path = new Vector(10);

        // A goal on the start tile is reached by the separate start node, with no steps.
        PathNode cursor = current.x == goalX && current.y == goalY ? current : nodes[goalY][goalX];

        if (cursor.status != 2){

            // The goal was not reached: the path is made of all closed nodes instead.
            for (int i = 0; i < closedList.size(); i++){
                // Inserting at index 0 reverses the order of closedList.
                path.insertElementAt(new byte[]{((PathNode) closedList.elementAt(i)).x, ((PathNode) closedList.elementAt(i)).y}, 0);
            }

            // The cursor is shown only when no full path was found.
            controller.pathIncomplete = true;

            return;

        }

        // Builds the path from the first step to the goal. The start node is left out because its
        // parent is null.
        while (cursor.parent != null){

            controller.pathIncomplete = false;
            path.insertElementAt(new byte[]{cursor.x, cursor.y}, 0);
            cursor = cursor.parent;

        }

    }

    /**
     * Inserts a node into the open list.
     *
     * @param n The PathNode to insert into the open list.
     */
    private void insertOpen(PathNode n)
    {

        n.status = 1;

        if (openList.size() == 0)
        {

            openList.addElement(n);
            return;

        }

        // Ties go to the front, so a node scored equal to the head is expanded next.
        if (n.score <= ((PathNode) openList.elementAt(0)).score)
        {

            openList.insertElementAt(n, 0);

        } else
        {

            openList.addElement(n);

        }

    }

    /**
     * Dereference all fields that reference something else.
     */
    final void release()
    {
        openList = null;
        closedList = null;
        path = null;
        nodes = null;
        current = null;
        moves = null;
    }

    /**
     * Computes the "score" of the specified node. How the score is calculated depends on whether an alternate
     * method is to be used or not.
     * The score in this doc refers to the cost to move to the node this method is computing the score for.
     * The cost is different from the depth, which is the depth of the node from the starting node.
     * The depth just serves to display how many nodes it would take to move from the
     * starting node to the current node.
     *
     * @param n The PathNode to compute the score for.
     */
    private void computeScore(PathNode n)
    {
        int cost = 0;

        if (altCost && ((tileFlags[n.y][n.x] >> 3 & 1) == 1))
        {

            // Manhattan distance to the goal, plus one on tiles with bit 3 set when altCost is on.
            // Example: node (3,4), goal (6,8), parent depth 2 gives cost 7, depth 3, score 10.
            cost = Math.abs(Math.abs(n.x - goalX) + Math.abs(n.y - goalY)) + 1;

        } else
        {

            cost = Math.abs(Math.abs(n.x - goalX) + Math.abs(n.y - goalY));

        }

        // Needs a parent, so this is never called for the start node.
        n.depth = n.parent.depth + 1;
        n.score = n.depth + cost;

    }

}
