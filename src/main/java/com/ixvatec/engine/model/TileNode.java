package com.ixvatec.engine.model;

import java.util.List;

/**
 * Node of a guillotine cutting tree: a placed panel (final), a free leaf (waste), or split by one
 * cut into child1 (top or left) and child2 (the rest past the saw kerf, if any). Nodes never
 * change, so placing a panel rebuilds only the path to its leaf and totals are computed once.
 */
public class TileNode {

    private final int id;
    private final int x1;
    private final int y1;
    private final int x2;
    private final int y2;
    /** Request id of a placed panel, stock id of a root, -1 otherwise. */
    private final int externalId;
    private final boolean isFinal;
    private final boolean isRotated;
    private final TileNode child1;
    private final TileNode child2;

    private long usedArea;
    private int nbrFinalTiles;
    private int nbrUnusedTiles;
    private int nbrFinalHorizontal;
    private int nbrFinalVertical;
    private int nbrCuts;
    private long biggestUnusedArea;
    /** Sums of placed area times centre x / centre y. */
    private double massX;
    private double massY;

    public TileNode(int id, int x1, int y1, int x2, int y2, int externalId, boolean isFinal, boolean isRotated,
                    TileNode child1, TileNode child2) {
        this.id = id;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.externalId = externalId;
        this.isFinal = isFinal;
        this.isRotated = isRotated;
        this.child1 = child1;
        this.child2 = child2;
        if (isFinal) {
            usedArea = getArea();
            nbrFinalTiles = 1;
            nbrFinalHorizontal = getWidth() > getHeight() ? 1 : 0;
            nbrFinalVertical = getHeight() > getWidth() ? 1 : 0;
            massX = usedArea * (x1 + x2) / 2.0;
            massY = usedArea * (y1 + y2) / 2.0;
        } else if (!hasChildren()) {
            nbrUnusedTiles = 1;
            biggestUnusedArea = getArea();
        } else {
            nbrCuts = getCut() != null ? 1 : 0;
            add(child1);
            add(child2);
        }
    }

    private void add(TileNode child) {
        if (child == null) {
            return;
        }
        usedArea += child.usedArea;
        nbrFinalTiles += child.nbrFinalTiles;
        nbrUnusedTiles += child.nbrUnusedTiles;
        nbrFinalHorizontal += child.nbrFinalHorizontal;
        nbrFinalVertical += child.nbrFinalVertical;
        nbrCuts += child.nbrCuts;
        biggestUnusedArea = Math.max(biggestUnusedArea, child.biggestUnusedArea);
        massX += child.massX;
        massY += child.massY;
    }

    /**
     * Same rectangle, id and external id, with other children.
     */
    public TileNode withChildren(TileNode child1, TileNode child2) {
        return new TileNode(id, x1, y1, x2, y2, externalId, false, false, child1, child2);
    }

    /**
     * Copy of this subtree with the node leaf (a descendant or this) swapped for replacement.
     */
    public TileNode replace(TileNode leaf, TileNode replacement) {
        if (this == leaf) {
            return replacement;
        }
        if (child1 != null && child1.contains(leaf)) {
            return withChildren(child1.replace(leaf, replacement), child2);
        }
        return withChildren(child1, child2.replace(leaf, replacement));
    }

    private boolean contains(TileNode n) {
        return n.x1 >= x1 && n.x2 <= x2 && n.y1 >= y1 && n.y2 <= y2;
    }

    /**
     * Adds the placed panels (finals true) or the free leaves (finals false) of this subtree.
     */
    public void collectLeaves(List<TileNode> out, boolean finals) {
        if (hasChildren()) {
            if (child1 != null) {
                child1.collectLeaves(out, finals);
            }
            if (child2 != null) {
                child2.collectLeaves(out, finals);
            }
        } else if (isFinal == finals) {
            out.add(this);
        }
    }

    /**
     * Adds the cuts of this subtree, each node's own cut before its children's.
     */
    public void collectCuts(List<Cut> out) {
        Cut cut = getCut();
        if (cut != null) {
            out.add(cut);
        }
        if (child1 != null) {
            child1.collectCuts(out);
        }
        if (child2 != null) {
            child2.collectCuts(out);
        }
    }

    /**
     * The cut that separates child1 from the rest, or null when child1 covers this whole node.
     */
    private Cut getCut() {
        if (child1 == null) {
            return null;
        }
        if (child1.x2 < x2) {
            return new Cut(child1.x2, y1, child1.x2, y2, false);
        }
        if (child1.y2 < y2) {
            return new Cut(x1, child1.y2, x2, child1.y2, true);
        }
        return null;
    }

    public int getId() {
        return id;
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

    public int getWidth() {
        return x2 - x1;
    }

    public int getHeight() {
        return y2 - y1;
    }

    public long getArea() {
        return (long) getWidth() * getHeight();
    }

    public int getExternalId() {
        return externalId;
    }

    public boolean isFinal() {
        return isFinal;
    }

    public boolean isRotated() {
        return isRotated;
    }

    public TileNode getChild1() {
        return child1;
    }

    public TileNode getChild2() {
        return child2;
    }

    public boolean hasChildren() {
        return child1 != null || child2 != null;
    }

    public long getUsedArea() {
        return usedArea;
    }

    public float getUsedAreaRatio() {
        return (float) usedArea / getArea();
    }

    public int getNbrFinalTiles() {
        return nbrFinalTiles;
    }

    public int getNbrUnusedTiles() {
        return nbrUnusedTiles;
    }

    public int getNbrFinalHorizontal() {
        return nbrFinalHorizontal;
    }

    public int getNbrFinalVertical() {
        return nbrFinalVertical;
    }

    public int getNbrCuts() {
        return nbrCuts;
    }

    public long getBiggestUnusedArea() {
        return biggestUnusedArea;
    }

    public double getMassX() {
        return massX;
    }

    public double getMassY() {
        return massY;
    }
}
