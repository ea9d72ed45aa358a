package com.ixvatec.engine.model;

import com.google.gson.annotations.SerializedName;

/**
 * Holder of the request's panel entries.
 */
public class TillingRequestDTO {

    /**
     * One line of the panel or stock list. width and height are the scaled whole numbers set by
     * the service; the typed text comes in as widthInput and heightInput.
     */
    public static class TileInfoDTO {

        private int id;
        private transient int width;
        private transient int height;
        @SerializedName("width")
        private String widthInput;
        @SerializedName("height")
        private String heightInput;
        private int count;
        private String material;
        private boolean enabled = true;
        /** 0 = may turn, 1 = as typed, 2 = always turned 90 degrees. */
        private int orientation;
        private String label;
        private Edge edge;

        public int getId() {
            return id;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public String getWidthInput() {
            return widthInput;
        }

        public String getHeightInput() {
            return heightInput;
        }

        public int getCount() {
            return count;
        }

        public String getMaterial() {
            return material;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public int getOrientation() {
            return orientation;
        }

        public String getLabel() {
            return label;
        }

        public Edge getEdge() {
            return edge;
        }
    }

    /**
     * Edge-band material names per side; null means no band.
     */
    public static class Edge {

        private String top;
        private String left;
        private String bottom;
        private String right;

        public String getTop() {
            return top;
        }

        public void setTop(String top) {
            this.top = top;
        }

        public String getLeft() {
            return left;
        }

        public void setLeft(String left) {
            this.left = left;
        }

        public String getBottom() {
            return bottom;
        }

        public void setBottom(String bottom) {
            this.bottom = bottom;
        }

        public String getRight() {
            return right;
        }

        public void setRight(String right) {
            this.right = right;
        }
    }
}
