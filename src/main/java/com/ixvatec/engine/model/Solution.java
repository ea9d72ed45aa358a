package com.ixvatec.engine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A whole (or partial) cutting plan: the used sheets, the panels that did not fit, and the sheets
 * of the stock pile not opened yet.
 */
public class Solution {

    private final List<Mosaic> mosaics;
    private final List<TileDimensions> noFitTiles;
    private final List<TileDimensions> unusedStock;
    private final long startTime;

    public Solution() {
        this(new ArrayList<>());
    }

    public Solution(List<TileDimensions> stock) {
        mosaics = new ArrayList<>();
        noFitTiles = new ArrayList<>();
        unusedStock = new ArrayList<>(stock);
        startTime = System.currentTimeMillis();
    }

    /**
     * Copies the lists; the mosaics themselves never change, so they are shared.
     */
    public Solution(Solution other) {
        mosaics = new ArrayList<>(other.mosaics);
        noFitTiles = new ArrayList<>(other.noFitTiles);
        unusedStock = new ArrayList<>(other.unusedStock);
        startTime = other.startTime;
    }

    public void addAllMosaics(List<Mosaic> mosaics) {
        this.mosaics.addAll(mosaics);
    }

    public void addAllNoFitTiles(List<TileDimensions> tiles) {
        noFitTiles.addAll(tiles);
    }

    public List<Mosaic> getMosaics() {
        return mosaics;
    }

    public List<TileDimensions> getNoFitTiles() {
        return noFitTiles;
    }

    public List<TileDimensions> getUnusedStock() {
        return unusedStock;
    }

    public long getUnusedArea() {
        long area = 0;
        for (Mosaic mosaic : mosaics) {
            area += mosaic.getUnusedArea();
        }
        return area;
    }

    /**
     * Mean of the mosaics' horizontal/vertical discrepancy.
     */
    public float getHVDiff() {
        float sum = 0;
        for (Mosaic mosaic : mosaics) {
            sum += mosaic.getHVDiff();
        }
        return mosaics.isEmpty() ? 0f : sum / mosaics.size();
    }

    /**
     * Milliseconds since this plan (or the one it was copied from) was started.
     */
    public long getElapsedTime() {
        return System.currentTimeMillis() - startTime;
    }

    public List<TileNode> getFinalTileNodes() {
        List<TileNode> tiles = new ArrayList<>();
        for (Mosaic mosaic : mosaics) {
            tiles.addAll(mosaic.getFinalTileNodes());
        }
        return tiles;
    }

    public int getNbrFinalTiles() {
        int n = 0;
        for (Mosaic mosaic : mosaics) {
            n += mosaic.getRootTileNode().getNbrFinalTiles();
        }
        return n;
    }

    public int getNbrCuts() {
        int n = 0;
        for (Mosaic mosaic : mosaics) {
            n += mosaic.getRootTileNode().getNbrCuts();
        }
        return n;
    }

    public long getBiggestUnusedTileArea() {
        long area = 0;
        for (Mosaic mosaic : mosaics) {
            area = Math.max(area, mosaic.getRootTileNode().getBiggestUnusedArea());
        }
        return area;
    }

    /**
     * Mean over the mosaics of the distance from the origin to the centre of mass of the placed
     * panels, relative to the sheet's diagonal.
     */
    public double getCenterOfMassDistanceToOrigin() {
        double sum = 0;
        for (Mosaic mosaic : mosaics) {
            TileNode root = mosaic.getRootTileNode();
            if (root.getUsedArea() > 0) {
                double x = root.getMassX() / root.getUsedArea();
                double y = root.getMassY() / root.getUsedArea();
                sum += Math.hypot(x, y) / Math.hypot(root.getWidth(), root.getHeight());
            }
        }
        return mosaics.isEmpty() ? 0 : sum / mosaics.size();
    }
}
