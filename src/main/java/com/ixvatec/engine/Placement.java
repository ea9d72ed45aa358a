/*
 * Runs a beam search over partial plans for one fixed panel order. call feeds each panel to expand
 * for every kept plan, sorts all the children with the comparator and keeps the top BEAM_WIDTH.
 * expand uses Fit to test and rank each free leaf against the turns the panel allows. Each child
 * is a Solution copy that shares every untouched Mosaic, since placing a panel yields a new
 * Mosaic. Task is only read for its stop flag.
 */
package com.ixvatec.engine;

import com.ixvatec.engine.model.Mosaic;
import com.ixvatec.engine.model.Solution;
import com.ixvatec.engine.model.Task;
import com.ixvatec.engine.model.TileDimensions;
import com.ixvatec.engine.model.TileNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Places panels, in the given order, on the sheets of one stock pile: the best few partial plans
 * (by the task's ranking) are carried from panel to panel, each panel trying the best fitting free
 * leaves, turned or not, either cut first. A sheet is opened only when no open one has room.
 */
class Placement implements Callable<Solution> {

    /**
     * Number of partial plans kept after each panel.
     */
    private static final int BEAM_WIDTH = 8;
    /**
     * Most fitting leaves tried per plan and panel; each gives one or two children.
     */
    private static final int LEAF_CHOICES = 4;

    private final Task task;
    private final List<TileDimensions> tiles;
    private final List<TileDimensions> stock;
    private final int cutThickness;
    private final Comparator<Solution> comparator;

    Placement(Task task, List<TileDimensions> tiles, List<TileDimensions> stock, int cutThickness, Comparator<Solution> comparator) {
        this.task = task;
        this.tiles = tiles;
        this.stock = stock;
        this.cutThickness = cutThickness;
        this.comparator = comparator;
    }

    /**
     * The best plan; after a stop request, the best partial one with the rest not fitting.
     */
    @Override
    public Solution call() {
        // With no panels, this plan with no sheet opened is the result.
        List<Solution> beam = new ArrayList<>();
        beam.add(new Solution(stock));
        for (int i = 0; i < tiles.size(); i++) {
            // Checked once per panel, so a stop takes effect between panels. The best plan is
            // copied so that the panels from i on can be added to it as not fitting.
            if (task.isStopRequested()) {
                Solution best = new Solution(beam.get(0));
                best.addAllNoFitTiles(tiles.subList(i, tiles.size()));
                return best;
            }
            List<Solution> next = new ArrayList<>();
            for (Solution solution : beam) {
                expand(solution, tiles.get(i), next);
            }
            // expand always adds at least one child, so next is never empty and beam.get(0) is
            // always valid.
            next.sort(comparator);
            // beam becomes a view of next, which is not changed again.
            beam = next.subList(0, Math.min(BEAM_WIDTH, next.size()));
        }
        return beam.get(0);
    }

    private void expand(Solution solution, TileDimensions tile, List<Solution> out) {
        boolean[] turns;
        // Orientation 1 and square panels keep the given way, since turning a square gives the
        // same size. Orientation 2 tries only turned, and any other value tries both.
        if (tile.getOrientation() == 1 || (tile.getOrientation() == 0 && tile.getWidth() == tile.getHeight())) {
            turns = new boolean[] {false};
        } else if (tile.getOrientation() == 2) {
            turns = new boolean[] {true};
        } else {
            turns = new boolean[] {false, true};
        }

        List<Fit> fits = new ArrayList<>();
        for (int m = 0; m < solution.getMosaics().size(); m++) {
            for (TileNode leaf : solution.getMosaics().get(m).getFreeLeaves()) {
                for (boolean turn : turns) {
                    Fit fit = new Fit(m, leaf, tile, turn);
                    if (fit.fits()) {
                        fits.add(fit);
                    }
                }
            }
        }
        // Leaves matching a side of the panel first, then the smallest.
        fits.sort(Comparator.comparingInt((Fit f) -> -f.sameSides()).thenComparingLong(f -> f.leaf.getArea()));
        // Example: panel 300x200 with leaves 300x500 (one side matches) and 400x250 (none): the
        // larger first leaf comes first.
        for (Fit fit : fits.subList(0, Math.min(LEAF_CHOICES, fits.size()))) {
            Mosaic mosaic = solution.getMosaics().get(fit.mosaic);
            for (boolean horizontalFirst : fit.splits()) {
                // Only the copy's entry at fit.mosaic is swapped; the other mosaics stay shared.
                Solution child = new Solution(solution);
                child.getMosaics().set(fit.mosaic, mosaic.place(fit.leaf, tile, fit.turn, horizontalFirst, cutThickness));
                out.add(child);
            }
        }
        if (!fits.isEmpty()) {
            return;
        }

        boolean placed = false;
        List<TileDimensions> sheets = solution.getUnusedStock();
        for (int s = 0; s < sheets.size(); s++) {
            // Equal sheets would give identical children, so only the first sheet of each size is
            // tried.
            if (hasSameSizeBefore(sheets, s)) {
                continue;
            }
            Mosaic mosaic = new Mosaic(sheets.get(s));
            for (boolean turn : turns) {
                // This is the index the new mosaic will take in the child; the sheet's root is its
                // only free leaf.
                Fit fit = new Fit(solution.getMosaics().size(), mosaic.getRootTileNode(), tile, turn);
                if (!fit.fits()) {
                    continue;
                }
                for (boolean horizontalFirst : fit.splits()) {
                    Solution child = new Solution(solution);
                    // Removes by index; s is valid because the child's list starts as a copy of
                    // sheets.
                    child.getUnusedStock().remove(s);
                    child.getMosaics().add(mosaic.place(fit.leaf, tile, turn, horizontalFirst, cutThickness));
                    out.add(child);
                    placed = true;
                }
            }
        }
        // No open or new sheet fits in any allowed turn, so the panel is marked as not fitting and
        // the plan goes on.
        if (!placed) {
            Solution child = new Solution(solution);
            child.getNoFitTiles().add(tile);
            out.add(child);
        }
    }

    private static boolean hasSameSizeBefore(List<TileDimensions> sheets, int index) {
        for (int i = 0; i < index; i++) {
            if (sheets.get(i).hasSameDimensions(sheets.get(index))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A free leaf of mosaic number mosaic, and the panel's size there.
     */
    private static class Fit {
        final int mosaic;
        final TileNode leaf;
        final boolean turn;
        final int w;
        final int h;

        Fit(int mosaic, TileNode leaf, TileDimensions tile, boolean turn) {
            this.mosaic = mosaic;
            this.leaf = leaf;
            this.turn = turn;
            this.w = turn ? tile.getHeight() : tile.getWidth();
            this.h = turn ? tile.getWidth() : tile.getHeight();
        }

        boolean fits() {
            return w <= leaf.getWidth() && h <= leaf.getHeight();
        }

        /**
         * Ranges from 0 to 2; 2 means the panel fills the leaf and no cut is made.
         */
        int sameSides() {
            return (w == leaf.getWidth() ? 1 : 0) + (h == leaf.getHeight() ? 1 : 0);
        }

        /**
         * Which cut comes first only matters when both sides are shorter than the leaf.
         */
        boolean[] splits() {
            // With one side matching, Mosaic.split cuts along the other side whatever
            // horizontalFirst says.
            return sameSides() > 0 ? new boolean[] {true} : new boolean[] {true, false};
        }
    }
}
