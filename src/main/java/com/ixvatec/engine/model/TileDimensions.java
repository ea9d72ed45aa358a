/*
 * Immutable size record for a panel or sheet, sized and compared by the placement code.
 */
package com.ixvatec.engine.model;

/**
 * One copy of a requested panel or of a stock sheet, in scaled whole units.
 */
public class TileDimensions {

    private final int id;
    private final int width;
    private final int height;
    private final String material;
    /**
     * Placement reads 1 as keep as given, 2 as must be turned, and any other value as free to
     * turn.
     */
    private final int orientation;
    private final String label;

    public TileDimensions(int id, int width, int height, String material, int orientation, String label) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.material = material;
        this.orientation = orientation;
        this.label = label;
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

    public String getMaterial() {
        return material;
    }

    public int getOrientation() {
        return orientation;
    }

    public String getLabel() {
        return label;
    }

    public long getArea() {
        // Widened before multiplying, so 50000 x 50000 gives 2500000000 instead of overflowing
        // int.
        return (long) width * height;
    }

    public int getMaxDimension() {
        return Math.max(width, height);
    }

    public boolean hasSameDimensions(TileDimensions other) {
        // Needs exact width and height; the same sheet turned does not match.
        return width == other.width && height == other.height;
    }
}
