/*
 * Keeps one stock sheet with an immutable cutting tree and hands out a new Mosaic for each placed
 * panel. place works out the panel's placed size and builds a replacement subtree for the chosen
 * leaf with split. The root then rebuilds only the path down to that leaf, so the old tree stays
 * valid for plans that still share it. nextId carries node numbering from one Mosaic to the next.
 */
package com.ixvatec.engine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One stock sheet with its cutting tree. Placing a panel gives a new Mosaic; this one is kept.
 */
public class Mosaic {

    private final TileDimensions stock;
    private final TileNode root;
    /**
     * Id for the next new node; the root takes 0.
     */
    private final int nextId;

    public Mosaic(TileDimensions stock) {
        this(stock, new TileNode(0, 0, 0, stock.getWidth(), stock.getHeight(), stock.getId(), false, false, null, null), 1);
    }

    private Mosaic(TileDimensions stock, TileNode root, int nextId) {
        this.stock = stock;
        this.root = root;
        this.nextId = nextId;
    }

    /**
     * Puts tile into the free leaf at its top-left corner. horizontalFirst chooses which cut comes
     * first when both sides are shorter than the leaf; each cut loses cutThickness.
     */
    public Mosaic place(TileNode leaf, TileDimensions tile, boolean rotated, boolean horizontalFirst, int cutThickness) {
        int w = rotated ? tile.getHeight() : tile.getWidth();
        int h = rotated ? tile.getWidth() : tile.getHeight();
        // A one-element array, so the recursive split can draw ids and pass the count back.
        int[] ids = {nextId};
        TileNode replacement;
        // Filling the root in place would turn the sheet node into the panel and lose its stock
        // id.
        if (leaf == root && leaf.getWidth() == w && leaf.getHeight() == h) {
            // The root stays the stock sheet: the panel becomes its only child.
            TileNode whole = new TileNode(ids[0]++, 0, 0, w, h, -1, false, false, null, null);
            replacement = root.withChildren(split(whole, tile, w, h, rotated, horizontalFirst, cutThickness, ids), null);
        } else {
            replacement = split(leaf, tile, w, h, rotated, horizontalFirst, cutThickness, ids);
        }
        return new Mosaic(stock, root.replace(leaf, replacement), ids[0]);
    }

    private static TileNode split(TileNode node, TileDimensions tile, int w, int h, boolean rotated,
                                  boolean horizontalFirst, int cutThickness, int[] ids) {
        int x = node.getX1();
        int y = node.getY1();
        // Exact fit: the leaf becomes the placed panel and keeps its id.
        if (node.getWidth() == w && node.getHeight() == h) {
            return new TileNode(node.getId(), x, y, x + w, y + h, tile.getId(), true, rotated, null, null);
        }
        TileNode first;
        TileNode rest = null;
        // Cuts across first when height is left over and either horizontalFirst asks for it or the
        // width already matches; otherwise it cuts along. Example: a 1000x600 leaf at the origin,
        // a 400x300 panel and kerf 4 give a 1000x300 strip plus a rest from y 304. The strip is
        // then cut at x 400 into the panel and a rest from x 404.
        if (node.getHeight() > h && (horizontalFirst || node.getWidth() == w)) {
            first = new TileNode(ids[0]++, x, y, node.getX2(), y + h, -1, false, false, null, null);
            // The rest is dropped when nothing is left past the kerf, for example with height 302,
            // panel 300 and kerf 4.
            if (y + h + cutThickness < node.getY2()) {
                rest = new TileNode(ids[0]++, x, y + h + cutThickness, node.getX2(), node.getY2(), -1, false, false, null, null);
            }
        } else {
            first = new TileNode(ids[0]++, x, y, x + w, node.getY2(), -1, false, false, null, null);
            if (x + w + cutThickness < node.getX2()) {
                rest = new TileNode(ids[0]++, x + w + cutThickness, y, node.getX2(), node.getY2(), -1, false, false, null, null);
            }
        }
        // The recursion into first ends after at most one more cut, because the strip already
        // matches the panel on one side.
        return node.withChildren(split(first, tile, w, h, rotated, horizontalFirst, cutThickness, ids), rest);
    }

    public TileNode getRootTileNode() {
        return root;
    }

    public List<TileNode> getFreeLeaves() {
        List<TileNode> leaves = new ArrayList<>();
        root.collectLeaves(leaves, false);
        return leaves;
    }

    public List<TileNode> getFinalTileNodes() {
        List<TileNode> leaves = new ArrayList<>();
        root.collectLeaves(leaves, true);
        return leaves;
    }

    public List<Cut> getCuts() {
        List<Cut> cuts = new ArrayList<>();
        root.collectCuts(cuts);
        return cuts;
    }

    /**
     * |horizontal - vertical| placed panels over their sum: 1 when all lie the same way.
     */
    public float getHVDiff() {
        int h = root.getNbrFinalHorizontal();
        int v = root.getNbrFinalVertical();
        return h + v == 0 ? 0f : (float) Math.abs(h - v) / (h + v);
    }

    /**
     * Sheet area minus placed area, so kerf losses count as unused.
     */
    public long getUnusedArea() {
        return root.getArea() - root.getUsedArea();
    }

    public int getStockId() {
        return stock.getId();
    }

    public String getMaterial() {
        return stock.getMaterial();
    }
}
