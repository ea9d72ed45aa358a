/*
 * Chooses a pile of stock panels whose combined area covers the required tiles plus the allowed
 * waste, and in which at least one panel's longest side reaches the longest required side.
 * getCandidateStockSolutions measures the tiles and asks getCandidateStockSolution for a
 * combination of 1, 2, 3… panels. That method sorts the stock by area and either starts from the
 * first indexes or resumes from the combination kept in the instance fields. iterate then walks
 * the index combinations recursively. Because one shared instance keeps that resume state, a
 * call's result depends on what earlier calls returned. If no combination is found, the largest
 * panels up to the forced count are returned.
 */
package com.ixvatec.engine;

import com.ixvatec.engine.model.TileDimensions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation for the requirements of {@link StockPanelPicker} interface
 *
 */
public class StockPanelPickerImpl implements StockPanelPicker {
    private static final Logger logger = LoggerFactory.getLogger(StockPanelPickerImpl.class);
    /**
     * Single shared picker; since the resume fields live on it, every caller of getInstance shares
     * one iteration state.
     */
    private static final StockPanelPicker instance = new StockPanelPickerImpl();
    /**
     * Indexes of the last returned combination, the position that was being varied and the stock
     * list they index. A later call with the same tile count on an equal list resumes from them
     * instead of starting over.
     */
    List<Integer> previousReturnedStockTilesIndexes;
    int prevIndexToIterate;
    List<TileDimensions> previousStockTiles;

    public static StockPanelPicker getInstance() {
        return instance;
    }


    /**
     * Linear scan with StockSolution.equals, so a blacklisted pile matches whatever the order of
     * its panels.
     */
    private boolean isExcluded(StockSolution solution, List<StockSolution> excludedList) {
        for (StockSolution excludedSolution : excludedList) {
            if (excludedSolution.equals(solution)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a StockSolution from the tiles the selected indexes point at and checks it against
     * the blacklist; a null or empty blacklist excludes nothing.
     */
    private boolean isExcluded(List<TileDimensions> stockTiles, List<StockSolution> excludedList, List<Integer> selected) {
        if (excludedList == null || excludedList.size() == 0) {
            return false;
        }
        List<TileDimensions> sp = new ArrayList<TileDimensions>();
        for (int i : selected) {
            sp.add(stockTiles.get(i));
        }

        return isExcluded(new StockSolution(sp), excludedList);
    }

    /**
     * Steps forward one index at a time to the first index not already selected whose panel is
     * wider or taller than rt, returning null once past the end; with rt 100x50 a later 100x50 is
     * passed over but 60x120 is accepted.
     */
    private Integer getNextUnusedStockTile(List<TileDimensions> stockTiles, List<Integer> selected, int from, TileDimensions rt) {
        while (true) {
            from++;
            if (from < stockTiles.size()) {
                if (!selected.contains(from)) {
                    // Make sure the stock tile is large enough, this cuts down considerably on number of iterations
                    if (stockTiles.get(from).getWidth() > rt.getWidth() || stockTiles.get(from).getHeight() > rt.getHeight()) {
                        return from;
                    }
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Sorts the caller's list in place, then resumes from the stored indexes and depth when the
     * last accepted combination had this size and came from an equal list; otherwise it starts
     * from indexes 0..forceTileNumber-1. On resume the stored combination is checked first, so it
     * is returned again unless it fails a check such as the blacklist.
     */
    private StockSolution getCandidateStockSolution(List<TileDimensions> stockTiles,
                                                    long limitArea,
                                                    int minimumNeededDimension,
                                                    long smallestTileArea,
                                                    int forceTileNumber,
                                                    List<StockSolution> excludedList) {

        List<Integer> alreadyUsedIndexes = new ArrayList<Integer>();
        sortStockTilesAreaAsc(stockTiles);
        int start = 0;
        if (previousReturnedStockTilesIndexes != null && previousReturnedStockTilesIndexes.size() == forceTileNumber
                && stockTiles.equals(previousStockTiles)) {
            alreadyUsedIndexes = new ArrayList<Integer>(previousReturnedStockTilesIndexes);
            start = prevIndexToIterate;
        } else {
            for (int x = 0; x < forceTileNumber; x++) {
                alreadyUsedIndexes.add(x);
            }
        }
        return iterate(stockTiles, limitArea, minimumNeededDimension, smallestTileArea, forceTileNumber, excludedList, alreadyUsedIndexes, start);
    }

    /**
     * True when no stock index appears twice, so one panel is never counted twice in a
     * combination.
     */
    private boolean isValid(List<Integer> alreadyUsedIndexes) {
        Set<Integer> set = new HashSet<Integer>();
        for (Integer i : alreadyUsedIndexes) {
            if (!set.add(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * fromIndex is the position being varied and positions before it stay fixed; returns null at
     * once if those fixed positions already repeat an index.
     */
    private StockSolution iterate(List<TileDimensions> stockTiles, long limitArea, int minimumNeededDimension,
                                  long smallestTileArea, int forceTileNumber, List<StockSolution> excludedList,
                                  List<Integer> alreadyUsedIndexes, int fromIndex) {
        Set<Integer> fixedIndexes = new HashSet<Integer>();
        for (int b = 0; b < fromIndex; b++) {
            if (!fixedIndexes.add(alreadyUsedIndexes.get(b))) {
                return null;
            }
        }

        // For a position that is not the last, deeper positions search first, then this position
        // and all after it move to a new run of indexes. pastWidth/pastHeight hold the size last
        // placed here, starting at 0x0, so a panel of that same size, or one smaller than the
        // smallest required tile, is skipped.
        if (fromIndex < forceTileNumber - 1) {
            int pastHeight = 0;
            int pastWidth = 0;
            int i = 0;
            while (i < stockTiles.size()) {
                StockSolution sps = iterate(stockTiles, limitArea, minimumNeededDimension, smallestTileArea, forceTileNumber, excludedList, alreadyUsedIndexes, fromIndex + 1);
                if (sps != null) {
                    return sps;
                }
                i++;
                while (i < stockTiles.size() &&
                        ((stockTiles.get(i).getWidth() == pastWidth  &&
                                stockTiles.get(i).getHeight() == pastHeight) ||
                         stockTiles.get(i).getArea() < smallestTileArea)) {
                    i++;
                }
                if (i < stockTiles.size()) {
                    pastWidth = stockTiles.get(i).getWidth();
                    pastHeight = stockTiles.get(i).getHeight();
                    // Fills positions fromIndex..end with i, i+1, … up to the end of the list,
                    // leaving i past the run for the next round.
                    for (int j = fromIndex; j < alreadyUsedIndexes.size();j++) {
                        if (i >= stockTiles.size()) {
                            break;
                        }
                        alreadyUsedIndexes.set(j, i);
                        i++;
                    }
                }
            }
        }

        while (true) {
            // Sum up all the areas
            long areaSum = limitArea;
            // areaSum counts down from limitArea: a limit of 12000 with panels of 5000 and 8000
            // ends at -1000, so the area test passes.
            boolean reachesNeededDimension = false;
            for (Integer b : alreadyUsedIndexes) {
                areaSum = areaSum - stockTiles.get(b).getArea();
                if (stockTiles.get(b).getMaxDimension() >= minimumNeededDimension) {
                    reachesNeededDimension = true;
                }
            }
            if (areaSum <= 0 && reachesNeededDimension &&
                    isValid(alreadyUsedIndexes) &&
                    (!isExcluded(stockTiles, excludedList, alreadyUsedIndexes))) {
                StockSolution sps = new StockSolution();
                for (Integer b : alreadyUsedIndexes) {
                    sps.addStockTile(stockTiles.get(b));
                }
                // Stores the accepted indexes, depth and a copy of the sorted list so the next
                // call with the same count on an equal list resumes here.
                previousReturnedStockTilesIndexes = new ArrayList<Integer>(alreadyUsedIndexes);
                prevIndexToIterate = fromIndex;
                previousStockTiles = new ArrayList<TileDimensions>(stockTiles);
                return sps;
            }
            // The combination failed, so only position fromIndex moves to the next usable panel;
            // the loop ends when none is left.
            TileDimensions current = stockTiles.get(alreadyUsedIndexes.get(fromIndex));
            Integer next = getNextUnusedStockTile(stockTiles, alreadyUsedIndexes, alreadyUsedIndexes.get(fromIndex), current);
            if (next != null) {
                alreadyUsedIndexes.set(fromIndex, next);
            } else {
                break;
            }
        }
        return null;
    }

    /**
     * Collections.sort is stable, so panels of equal area keep their input order.
     */
    private void sortStockTilesAreaAsc(List<TileDimensions> stockTiles) {
        Collections.sort(stockTiles, new Comparator<TileDimensions>() {
            @Override
            public int compare(TileDimensions lr, TileDimensions rr) {
                long a1 = lr.getArea();
                long a2 = rr.getArea();
                return a1 < a2 ? -1 : (a1 == a2 ? 0 : 1);
            }
        });
    }
    /**
     * Builds the stock piles that would deliver the best cut piece arrangement
     */
    @Override
    public StockSolution getCandidateStockSolutions(List<TileDimensions> tiles, List<TileDimensions> stockTiles, float wasteRatio,
                                                    int extraTileCount, List<StockSolution> previousBlacklist, int existingTiles, int forcedTileNumber) {
        sortStockTilesAreaAsc(stockTiles);
        // With no tiles these stay 0, 0 and Long.MAX_VALUE.
        long totalAreaNeeded = 0;
        int minimumNeededDimension = 0;
        int tntSolTileNbr = 1;
        long smallestTileArea = Long.MAX_VALUE;
        for (TileDimensions t : tiles) {
            totalAreaNeeded = totalAreaNeeded + t.getArea();
            if (t.getMaxDimension() > minimumNeededDimension) {
                minimumNeededDimension = t.getMaxDimension();
            }
            if (t.getArea() < smallestTileArea) {
                smallestTileArea = t.getArea();
            }
        }

        // Adds the allowed waste and truncates: 10000 of required area with wasteRatio 0.2 gives
        // 12000.
        totalAreaNeeded = (long)(totalAreaNeeded * ((double) wasteRatio + 1));

        // Tries counts from 1 upward while they stay below the stock list size and at most
        // forcedTileNumber. With extraTileCount 0 the first count that yields a combination is
        // returned; otherwise the loop stops at that count.
        for (; tntSolTileNbr < stockTiles.size(); tntSolTileNbr++) {

            // Don't allow more tiles than the maximum tiles we know should handle cutting the required pieces
            if (tntSolTileNbr > forcedTileNumber) {
                break;
            }
            StockSolution candidate = getCandidateStockSolution(stockTiles, totalAreaNeeded, minimumNeededDimension, smallestTileArea,
                    tntSolTileNbr, previousBlacklist);
            if (candidate == null) {
                continue;
            }
            if (extraTileCount == 0) {
                return candidate;
            } else {
                break;
            }
        }
        // Asks for extraTileCount more panels than the first working count while that stays under
        // forcedTileNumber: a first count of 2, extra 3 and limit 10 tries 5. If the loop found
        // nothing, this step is skipped or its target exceeds the limit.
        if (extraTileCount > 0 && tntSolTileNbr < stockTiles.size()) {
            int targetForcedTileCount = tntSolTileNbr + extraTileCount;
            if (targetForcedTileCount < forcedTileNumber) {
                StockSolution candidate = getCandidateStockSolution(stockTiles, totalAreaNeeded, minimumNeededDimension, smallestTileArea,
                        targetForcedTileCount, previousBlacklist);
                if (candidate != null) {
                    return candidate;
                }
            }
        }
        // Fallback takes up to forcedTileNumber panels from the large end of the ascending list
        // and returns them unless that pile is blacklisted, in which case null.
        StockSolution stockSolution = new StockSolution();
        int forcedTileIndex = 0;
        for (; forcedTileIndex < stockTiles.size() && (forcedTileIndex < forcedTileNumber);) {
            stockSolution.addStockTile(stockTiles.get(stockTiles.size() - forcedTileIndex - 1));
            forcedTileIndex++;
        }
        if (!isExcluded(stockSolution, previousBlacklist)) {
            return stockSolution;
        }

        return null;
    }
}
