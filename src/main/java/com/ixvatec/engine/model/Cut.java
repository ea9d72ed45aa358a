/*
 * Describes one saw cut as a segment; TileNode builds one for each split whose first child stops
 * short of the node's edge.
 */
package com.ixvatec.engine.model;

/**
 * One straight saw cut across a node, from (x1, y1) to (x2, y2).
 */
public class Cut {

    private final int x1;
    private final int y1;
    private final int x2;
    private final int y2;
    private final boolean horizontal;

    public Cut(int x1, int y1, int x2, int y2, boolean horizontal) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.horizontal = horizontal;
    }

    public int getX1() {
        return x1;
    }

    public int getY1() {
        return y1;
    }

    public int getX2() {
        return x2;
    }

    public int getY2() {
        return y2;
    }

    public boolean isHorizontal() {
        return horizontal;
    }

    /**
     * A horizontal cut runs along x and a vertical one along y, so the length is the span in that
     * direction.
     */
    public int getLenght() {
        return horizontal ? x2 - x1 : y2 - y1;
    }
}
