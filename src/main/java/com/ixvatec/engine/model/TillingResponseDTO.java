/*
 * Carries the cutting plan back to the page: run-wide totals, one Mosaic per stock sheet holding
 * its tree nodes as Tile entries and its cuts, and NoFitTile entries for requested panels that
 * found no place. Callers fill it through the setters, through the lists returned by getMosaics
 * and getNoFitPanels, and through addNoFitTile; Jackson then reads it through the getters.
 * getUsedStockPanels is marked JsonIgnore, so the base tiles it gathers are not written a second
 * time beside the mosaics that already hold them. The two lists start empty, while edgeBands and
 * each mosaic's cuts stay null until they are set.
 */
package com.ixvatec.engine.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The cutting plan sent to the page (written by Jackson through the getters). Lengths are in
 * scaled units: divide by scaleFactor, areas by its square.
 */
public class TillingResponseDTO {

    private String taskId;
    /**
     * Defaults to 1, so a plan whose factor is never set reads as unscaled. With a factor of 10, a
     * width of 1255 stands for 125.5 and an area of 15000 stands for 150.0 (15000 / 10²).
     */
    private int scaleFactor = 1;
    private List<Mosaic> mosaics = new ArrayList<>();
    /**
     * Holds one entry per request id, each carrying its own count. Entries are created only by
     * addNoFitTile.
     */
    private List<NoFitTile> noFitPanels = new ArrayList<>();
    private long totalUsedArea;
    private long totalWastedArea;
    private double totalUsedAreaRatio;
    private long totalNbrCuts;
    private long totalCutLength;
    /**
     * Stays null unless setEdgeBands is called; nothing in this class fills it.
     */
    private Map<String, Double> edgeBands;
    private long elapsedTime;
    private long unusedArea;
    private float hvRatio;
    private String returnCode;

    /**
     * Counts one more copy of the panel's request id, adding an entry for a new id.
     */
    public void addNoFitTile(TileDimensions tile) {
        // Searches the list linearly for the request id, so each call costs one pass over the
        // distinct ids seen so far. For example, three calls with id 7 and one with id 9 leave two
        // entries: {7, count 3} and {9, count 1}.
        for (NoFitTile noFit : noFitPanels) {
            // Only the id is compared. A later copy with the same id but another size, label or
            // material raises the count and keeps the first copy's values.
            if (noFit.id == tile.getId()) {
                noFit.count++;
                return;
            }
        }
        // The first copy is counted by the constructor, which starts count at 1.
        noFitPanels.add(new NoFitTile(tile));
    }

    /**
     * The stock sheets used, one base tile per mosaic (already in the mosaics).
     */
    @JsonIgnore
    public List<Tile> getUsedStockPanels() {
        // Builds a new list on every call, in mosaic order. A mosaic whose base was never set adds
        // a null.
        List<Tile> used = new ArrayList<>();
        for (Mosaic mosaic : mosaics) {
            used.add(mosaic.base);
        }
        return used;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public int getScaleFactor() {
        return scaleFactor;
    }

    public void setScaleFactor(int scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    /**
     * Returns the live list, so callers add mosaics through it; there is no setter.
     */
    public List<Mosaic> getMosaics() {
        return mosaics;
    }

    /**
     * Live list; addNoFitTile is the route that merges duplicate ids, while adding to this list
     * directly does not.
     */
    public List<NoFitTile> getNoFitPanels() {
        return noFitPanels;
    }

    public long getTotalUsedArea() {
        return totalUsedArea;
    }

    public void setTotalUsedArea(long totalUsedArea) {
        this.totalUsedArea = totalUsedArea;
    }

    public long getTotalWastedArea() {
        return totalWastedArea;
    }

    public void setTotalWastedArea(long totalWastedArea) {
        this.totalWastedArea = totalWastedArea;
    }

    public double getTotalUsedAreaRatio() {
        return totalUsedAreaRatio;
    }

    public void setTotalUsedAreaRatio(double totalUsedAreaRatio) {
        this.totalUsedAreaRatio = totalUsedAreaRatio;
    }

    public long getTotalNbrCuts() {
        return totalNbrCuts;
    }

    public void setTotalNbrCuts(long totalNbrCuts) {
        this.totalNbrCuts = totalNbrCuts;
    }

    public long getTotalCutLength() {
        return totalCutLength;
    }

    public void setTotalCutLength(long totalCutLength) {
        this.totalCutLength = totalCutLength;
    }

    public Map<String, Double> getEdgeBands() {
        return edgeBands;
    }

    public void setEdgeBands(Map<String, Double> edgeBands) {
        this.edgeBands = edgeBands;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public long getUnusedArea() {
        return unusedArea;
    }

    public void setUnusedArea(long unusedArea) {
        this.unusedArea = unusedArea;
    }

    public float getHvRatio() {
        return hvRatio;
    }

    public void setHvRatio(float hvRatio) {
        this.hvRatio = hvRatio;
    }

    public String getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(String returnCode) {
        this.returnCode = returnCode;
    }

    /**
     * One stock sheet of the plan: its base tile, every node of its tree as a tile, and its cuts.
     */
    public static class Mosaic {

        private String material;
        private int stockId;
        private long usedArea;
        private long unusedArea;
        private float usedAreaRatio;
        private int nbrFinalPanels;
        private int nbrWasted;
        private long cutLength;
        private Map<String, Double> edgeBands;
        /**
         * Null until setCuts is called.
         */
        private List<Cut> cuts;
        /**
         * The sheet's root tile; getUsedStockPanels returns it again for callers that need only
         * the sheets.
         */
        private Tile base;
        /**
         * Starts empty; filled through the list that getTiles returns.
         */
        private List<Tile> tiles = new ArrayList<>();
        private int nbrHorizontal;
        private int nbrVertical;
        private float hvRatio;

        public String getMaterial() {
            return material;
        }

        public void setMaterial(String material) {
            this.material = material;
        }

        public int getStockId() {
            return stockId;
        }

        public void setStockId(int stockId) {
            this.stockId = stockId;
        }

        public long getUsedArea() {
            return usedArea;
        }

        public void setUsedArea(long usedArea) {
            this.usedArea = usedArea;
        }

        public long getUnusedArea() {
            return unusedArea;
        }

        public void setUnusedArea(long unusedArea) {
            this.unusedArea = unusedArea;
        }

        public float getUsedAreaRatio() {
            return usedAreaRatio;
        }

        public void setUsedAreaRatio(float usedAreaRatio) {
            this.usedAreaRatio = usedAreaRatio;
        }

        public int getNbrFinalPanels() {
            return nbrFinalPanels;
        }

        public void setNbrFinalPanels(int nbrFinalPanels) {
            this.nbrFinalPanels = nbrFinalPanels;
        }

        public int getNbrWasted() {
            return nbrWasted;
        }

        public void setNbrWasted(int nbrWasted) {
            this.nbrWasted = nbrWasted;
        }

        public long getCutLength() {
            return cutLength;
        }

        public void setCutLength(long cutLength) {
            this.cutLength = cutLength;
        }

        public Map<String, Double> getEdgeBands() {
            return edgeBands;
        }

        public void setEdgeBands(Map<String, Double> edgeBands) {
            this.edgeBands = edgeBands;
        }

        public List<Cut> getCuts() {
            return cuts;
        }

        public void setCuts(List<Cut> cuts) {
            this.cuts = cuts;
        }

        public Tile getBase() {
            return base;
        }

        public void setBase(Tile base) {
            this.base = base;
        }

        /**
         * Returns the live list, which is the only way tiles get added.
         */
        public List<Tile> getTiles() {
            return tiles;
        }

        public int getNbrHorizontal() {
            return nbrHorizontal;
        }

        public void setNbrHorizontal(int nbrHorizontal) {
            this.nbrHorizontal = nbrHorizontal;
        }

        public int getNbrVertical() {
            return nbrVertical;
        }

        public void setNbrVertical(int nbrVertical) {
            this.nbrVertical = nbrVertical;
        }

        public float getHvRatio() {
            return hvRatio;
        }

        public void setHvRatio(float hvRatio) {
            this.hvRatio = hvRatio;
        }
    }

    /**
     * One node of a mosaic's tree: final = a placed panel, a leaf that is not final = waste.
     */
    public static class Tile {

        private int id;
        private int requestObjId;
        private int x;
        private int y;
        private int width;
        private int height;
        private String label;
        private boolean isFinal;
        private boolean isRotated;
        private boolean hasChildren;
        /**
         * Starts as an Edge with all four sides null. getEdge returns this same object, so callers
         * set the sides on it after construction.
         */
        private TillingRequestDTO.Edge edge = new TillingRequestDTO.Edge();

        /**
         * Copies the node's values once at construction, so later changes to the node are not seen
         * here. label stays null until setLabel is called.
         */
        public Tile(TileNode node) {
            id = node.getId();
            requestObjId = node.getExternalId();
            // x and y take the node's X1 and Y1.
            x = node.getX1();
            y = node.getY1();
            width = node.getWidth();
            height = node.getHeight();
            isFinal = node.isFinal();
            isRotated = node.isRotated();
            hasChildren = node.hasChildren();
        }

        public int getId() {
            return id;
        }

        public int getRequestObjId() {
            return requestObjId;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public boolean isFinal() {
            return isFinal;
        }

        public boolean isRotated() {
            return isRotated;
        }

        /**
         * Under Jackson's default bean naming, this getter writes the property as hasChildren.
         */
        public boolean isHasChildren() {
            return hasChildren;
        }

        /**
         * The only node value that can be overwritten after construction.
         */
        public void setHasChildren(boolean hasChildren) {
            this.hasChildren = hasChildren;
        }

        public TillingRequestDTO.Edge getEdge() {
            return edge;
        }
    }

    /**
     * A requested panel with how many of its copies could not be placed.
     */
    public static class NoFitTile {

        private int id;
        private int width;
        private int height;
        /**
         * Starts at 1 for the copy that creates the entry; addNoFitTile raises it for each later
         * copy.
         */
        private int count = 1;
        private String label;
        private String material;

        /**
         * Package-private, so entries are made inside this package, as addNoFitTile does.
         */
        NoFitTile(TileDimensions tile) {
            id = tile.getId();
            width = tile.getWidth();
            height = tile.getHeight();
            label = tile.getLabel();
            material = tile.getMaterial();
        }

        public int getId() {
            return id;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getCount() {
            return count;
        }

        public String getLabel() {
            return label;
        }

        public String getMaterial() {
            return material;
        }
    }
}
