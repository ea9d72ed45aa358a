/*
 * Formats tile lists as compact text and as a JSON array. The plain form prints each tile as
 * [WxH]; the request form adds count and orientation and, when the typed input differs from the
 * parsed size, both values.
 */
package com.ixvatec.engine;

import com.ixvatec.engine.model.TileDimensions;
import com.ixvatec.engine.model.TillingRequestDTO;

import java.util.List;

/**
 * Class with utilities used to render the internally necessary input/output/aux data structures as text
 *
 */
public class TileUtils {

    public static String getTileListAsString(List<TileDimensions> tiles) {
        String result = "";
        for (TileDimensions t : tiles) {
            result+="[" + t.getWidth() + "x" + t.getHeight() + "]";
        }
        return result;
    }

    /**
     * Entries are space-separated. The short form is used only when both inputs parse as integers
     * equal to the stored sizes; any parse error keeps the long form, so count 2, orientation 1
     * and widthInput "100.0" give 2h[100.0(100)x50(50)], while "100" and "50" give 2h[100x50].
     */
    public static String getTileDTOListAsString(List<TillingRequestDTO.TileInfoDTO> tiles) {
        String result = "";

        for (TillingRequestDTO.TileInfoDTO t : tiles) {
            if (result.length() > 0) {
                result+=" ";
            }

            boolean useNote = true;
            try {
                int pwidth = Integer.parseInt(t.getWidthInput());
                int pheight = Integer.parseInt(t.getHeightInput());
                if (pwidth == t.getWidth() && pheight == t.getHeight()) {
                    useNote = false;
                }
            } catch (Exception e) {}
            // Any orientation other than 1 or 2 prints as *.
            String manualOrientation = "*";
            // 1 = horizontal, 2 = vertical
            if (t.getOrientation() == 1) {
                manualOrientation = "h";
            } else if (t.getOrientation() == 2) {
                manualOrientation = "v";
            }
            if (!useNote) {
                result += t.getCount() + manualOrientation + "[" + t.getWidth() + "x" + t.getHeight() + "]";
            } else {
                result += t.getCount() + manualOrientation + "[" + t.getWidthInput() + "(" + t.getWidth() + ")x" + t.getHeightInput() + "(" + t.getHeight() + ")]";
            }
        }
        return result;
    }

    /**
     * enabled is always written as true; one tile gives
     * [{"width":100,"height":50,"count":2,"enabled":true,"id":7}].
     */
    public static String getTileDTOListAsJson(List<TillingRequestDTO.TileInfoDTO> tiles) {
        String result = "";
        result+= "[";

        for (TillingRequestDTO.TileInfoDTO t : tiles) {

            result+= "{";
            result+= "\"width\":"+t.getWidth()+",";
            result+= "\"height\":"+t.getHeight()+",";
            result+= "\"count\":"+t.getCount()+",";
            result+= "\"enabled\":true,";
            result+= "\"id\":"+t.getId();
            result+= "},";
        }
        // For a non-empty list this drops the comma after the last object before closing the
        // array; an empty list gives "[]".
        if (!tiles.isEmpty()) {
            result = result.substring(0, result.length()-1);
        }
        result += "]";
        return result;
    }
}
