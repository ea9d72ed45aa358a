package com.ixvatec.engine;

import com.ixvatec.engine.model.TileDimensions;

import java.util.List;

/**
 * Interface representing the mechanism which picks stock panels to be used for cutting the required tiles from.
 *
 */
public interface StockPanelPicker {

    /**
     * Gets a candidate solution for picking stock panels in order to allow a valid cutting arrangement.
     * @param tiles the required tiles
     * @param stockTiles a list of stock tiles available in the material specified for cutting
     * @param wasteRatio the waste ratio that limits how much more area can be wasted when compared to the required
     *                   tiles area
     * @param extraTileCount allows this number to manually affect how many stock solutions are iterated in search of
     *                       an optimal cutting arrangement
     * @param previousBlacklist previously calculated stock piles that should be blacklisted and not reused
     * @param exactStockTileCount exact stock tile count
     * @param maxStockTileCount maximum number of stock tiles that would allow a valid candidate solution
     * @return a candidate stock pile, or null if none is left
     */
    StockSolution getCandidateStockSolutions(List<TileDimensions> tiles, List<TileDimensions> stockTiles,
                                      float wasteRatio,
                                      int extraTileCount, List<StockSolution> previousBlacklist,
                                      int exactStockTileCount, int maxStockTileCount);
}
