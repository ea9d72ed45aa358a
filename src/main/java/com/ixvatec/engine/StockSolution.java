/*
 * Holds one candidate pile of stock panels as a list of dimensions and compares piles as multisets
 * of sizes, ignoring order. StockPanelPickerImpl builds these and matches them against a blacklist
 * through equals.
 */
package com.ixvatec.engine;

import com.ixvatec.engine.model.TileDimensions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class holding data for a possible stock pile. Normally, a stock solution is a range of candidate stock panels that
 * normally will deliver a cutting solution when the available stock panel range is thinned down.
 *
 */
public class StockSolution {
    private List<TileDimensions> stockTileDimensions = new ArrayList<>();

    /**
     * Keeps the given list itself, not a copy, so later changes to that list show in this pile.
     */
    public StockSolution(List<TileDimensions> stockTileDimensions) {
        this.stockTileDimensions = stockTileDimensions;
    }

    public StockSolution(TileDimensions... stockTileDimensions) {
        for (TileDimensions t : stockTileDimensions) {
            this.stockTileDimensions.add(t);
        }
    }

    public void addStockTile(TileDimensions tile) {
        stockTileDimensions.add(tile);
    }

    /**
     * Returns the live list; changes through it alter this pile and how it compares.
     */
    public List<TileDimensions> getStockTileDimensions() {
        return stockTileDimensions;
    }

    public void setStockTileDimensions(List<TileDimensions> stockTileDimensions) {
        this.stockTileDimensions = stockTileDimensions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StockSolution that = (StockSolution) o;
        // Each panel here removes one same-sized panel from a copy of the other list, so
        // [100x50,200x80] equals [200x80,100x50] but [100x50,100x50] does not equal
        // [100x50,200x80].
        if (this.stockTileDimensions.size() != that.stockTileDimensions.size()) {
            return false;
        }
        List<TileDimensions> thatList = new ArrayList<>(that.stockTileDimensions);
        for (TileDimensions p1 : stockTileDimensions) {
            boolean pieceFound = false;
            Iterator<TileDimensions> thatListIt = thatList.iterator();
            while (thatListIt.hasNext()) {
                TileDimensions p2 = thatListIt.next();
                if (p1.hasSameDimensions(p2)) {
                    thatListIt.remove();
                    pieceFound = true;
                    break;
                }
            }
            if (!pieceFound) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Order-independent and by dimensions only, as equals is.
        int hash = 0;
        if (stockTileDimensions != null) {
            for (TileDimensions t : stockTileDimensions) {
                hash += 31 * t.getWidth() + t.getHeight();
            }
        }
        return hash;
    }

    @Override
    public String toString() {
        // Gives e.g. [100x50][200x80], the same format as TileUtils.getTileListAsString.
        String result = "";
        for (TileDimensions p : stockTileDimensions) {
            result+="[" + p.getWidth() + "x" + p.getHeight() + "]";
        }
        return result;
    }

    /**
     * Totals in long so large piles don't overflow int.
     */
    public long getArea() {
        long area = 0;
        for (TileDimensions t : stockTileDimensions) {
            area += t.getArea();
        }
        return area;
    }
}
