package unnamed;

/**
 * One map cell of the move search and the path built from it. A new cell and a reset cell hold
 * zeros and false.
 */
final class Cell
{
    /** Column and row of the cell, stamped on it when it is queued or put on a path. */
    int x;
    int y;
    /**
     * Steps left when the search reaches this cell: the origin gets 5 and each move costs one, so
     * a cell with 0 is the edge of the range.
     */
    int steps;
    /** Set when the search reaches the cell with steps of 0 or more; such cells are marked. */
    boolean reachable;
    /**
     * Direction between this path entry and the one before it: 0 and 1 are vertical steps, 2 and
     * 3 horizontal ones. It picks how the path piece or end arrow drawn on the cell is turned.
     */
    int dir;
    /** Corner piece 1 to 4 where the path turns at this cell, or 0 for a straight piece. */
    int corner;
    /** 1 when the path step is vertical, 2 when it is horizontal, 0 before it is set. */
    int axis;

    /**
     * Clears every field back to the state of a new cell, so the next search starts from
     * unreached cells with no steps.
     */
    void reset()
    {
        x = 0;
        y = 0;
        steps = 0;
        reachable = false;
        dir = 0;
        corner = 0;
        axis = 0;
    }
}
