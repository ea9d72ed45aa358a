/*
 * Builds the ordered list of ranking criteria names, as the toString form of OptimizationPriority
 * values, used to rank final solutions. The chosen Priority decides where horizontal/vertical
 * discrepancy sits, and the thread count decides whether wasted area or number of cuts comes
 * first.
 */
package com.ixvatec.engine.comparator;

import java.util.ArrayList;
import java.util.List;

/**
 * A class containing the priorities and priority ordering used to rank final solutions
 */
public class PrioritiesFactory {

    public static enum Priority {ORIENTATION, AREA}

    /**
     * Both branches give seven names, starting with MOST_TILES and ending with
     * BIGGEST_UNUSED_TILE_AREA's followers SMALLEST_CENTER_OF_MASS_DIST_TO_ORIGIN and
     * MOST_NBR_MOSAICS. A null priority makes the switch throw NullPointerException.
     */
    public static List<String> getFinalSolutionPrioritizedComparatorList(Priority priority, int optimizationThreads) {
        List<String> prioritizedComparatorList = new ArrayList<>();
        switch (priority) {
            case ORIENTATION:
                // With optimizationThreads 0 wasted area ranks ahead of cut count; any other
                // value, negatives included, swaps the two.
                if (optimizationThreads == 0) {
                    prioritizedComparatorList.add(OptimizationPriority.MOST_TILES.toString());
                    prioritizedComparatorList.add(OptimizationPriority.MOST_HV_DISCREPANCY.toString());
                    prioritizedComparatorList.add(OptimizationPriority.LEAST_WASTED_AREA.toString());
                    prioritizedComparatorList.add(OptimizationPriority.LEAST_NBR_CUTS.toString());
                } else {
                    prioritizedComparatorList.add(OptimizationPriority.MOST_TILES.toString());
                    prioritizedComparatorList.add(OptimizationPriority.MOST_HV_DISCREPANCY.toString());
                    prioritizedComparatorList.add(OptimizationPriority.LEAST_NBR_CUTS.toString());
                    prioritizedComparatorList.add(OptimizationPriority.LEAST_WASTED_AREA.toString());
                }
                // Shared tail after the four leading criteria, with MOST_HV_DISCREPANCY already
                // placed second.
                prioritizedComparatorList.add(OptimizationPriority.BIGGEST_UNUSED_TILE_AREA.toString());
                prioritizedComparatorList.add(OptimizationPriority.SMALLEST_CENTER_OF_MASS_DIST_TO_ORIGIN.toString());
                prioritizedComparatorList.add(OptimizationPriority.MOST_NBR_MOSAICS.toString());
                break;
            case AREA:
                if (optimizationThreads == 0) {
                    prioritizedComparatorList.add(OptimizationPriority.MOST_TILES.toString());
                    prioritizedComparatorList.add(OptimizationPriority.LEAST_WASTED_AREA.toString());
                    prioritizedComparatorList.add(OptimizationPriority.LEAST_NBR_CUTS.toString());

                } else {
                    prioritizedComparatorList.add(OptimizationPriority.MOST_TILES.toString());
                    prioritizedComparatorList.add(OptimizationPriority.LEAST_NBR_CUTS.toString());
                    prioritizedComparatorList.add(OptimizationPriority.LEAST_WASTED_AREA.toString());
                }
                prioritizedComparatorList.add(OptimizationPriority.BIGGEST_UNUSED_TILE_AREA.toString());
                // AREA ranks horizontal/vertical discrepancy only after unused tile area, fifth of
                // seven.
                prioritizedComparatorList.add(OptimizationPriority.MOST_HV_DISCREPANCY.toString());
                prioritizedComparatorList.add(OptimizationPriority.SMALLEST_CENTER_OF_MASS_DIST_TO_ORIGIN.toString());
                prioritizedComparatorList.add(OptimizationPriority.MOST_NBR_MOSAICS.toString());
                break;
        }

        return prioritizedComparatorList;
    }
}
