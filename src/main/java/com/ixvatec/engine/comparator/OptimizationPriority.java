/*
 * Ranks plans by single criteria that can be chained into one comparator. Each constant returns a
 * negative value when the first plan is the better one, so sorting puts the best plan first. The
 * "most" and "biggest" criteria get this order by swapping their arguments.
 */
package com.ixvatec.engine.comparator;

import com.ixvatec.engine.model.Solution;

import java.util.Comparator;
import java.util.List;

/**
 * Criteria for ranking cutting plans; each one orders the better plan first.
 */
public enum OptimizationPriority implements Comparator<Solution> {

    MOST_TILES {
        @Override
        public int compare(Solution s1, Solution s2) {
            // Arguments swapped: the plan with more placed panels sorts first.
            return Integer.compare(s2.getNbrFinalTiles(), s1.getNbrFinalTiles());
        }
    },
    LEAST_WASTED_AREA {
        @Override
        public int compare(Solution s1, Solution s2) {
            // Sums unused area over opened sheets only; sheets still in stock add nothing.
            return Long.compare(s1.getUnusedArea(), s2.getUnusedArea());
        }
    },
    LEAST_NBR_CUTS {
        @Override
        public int compare(Solution s1, Solution s2) {
            return Integer.compare(s1.getNbrCuts(), s2.getNbrCuts());
        }
    },
    MOST_HV_DISCREPANCY {
        @Override
        public int compare(Solution s1, Solution s2) {
            return Float.compare(s2.getHVDiff(), s1.getHVDiff());
        }
    },
    BIGGEST_UNUSED_TILE_AREA {
        @Override
        public int compare(Solution s1, Solution s2) {
            return Long.compare(s2.getBiggestUnusedTileArea(), s1.getBiggestUnusedTileArea());
        }
    },
    SMALLEST_CENTER_OF_MASS_DIST_TO_ORIGIN {
        @Override
        public int compare(Solution s1, Solution s2) {
            return Double.compare(s1.getCenterOfMassDistanceToOrigin(), s2.getCenterOfMassDistanceToOrigin());
        }
    },
    MOST_NBR_MOSAICS {
        @Override
        public int compare(Solution s1, Solution s2) {
            return Integer.compare(s2.getMosaics().size(), s1.getMosaics().size());
        }
    };

    /**
     * Chains the named criteria, first name first, as PrioritiesFactory lists them.
     */
    public static Comparator<Solution> getComparator(List<String> names) {
        // The neutral start finds all plans equal, so an empty list ranks nothing and each name
        // only breaks ties left by the names before it. With MOST_TILES then LEAST_WASTED_AREA,
        // two plans of 12 panels are ordered by waste.
        Comparator<Solution> comparator = (s1, s2) -> 0;
        for (String name : names) {
            // valueOf throws IllegalArgumentException for a name that is not a constant here.
            comparator = comparator.thenComparing(valueOf(name));
        }
        return comparator;
    }
}
