package com.ixvatec.engine;

import com.ixvatec.engine.model.TileNode;
import com.ixvatec.engine.model.TillingRequestDTO;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Edge-band lengths of placed panels.
 */
public class EdgeBanding {

    /**
     * Band length per band material over the placed panels, matched to their request by id. Top
     * and bottom bands run along the panel's typed width, left and right along its typed height,
     * whether or not the panel was turned.
     */
    public static Map<String, Double> calcEdgeBands(List<TileNode> finalTiles, List<TillingRequestDTO.TileInfoDTO> tilesToFit) {
        Map<String, Double> bands = new TreeMap<>();
        for (TileNode tile : finalTiles) {
            int width = tile.isRotated() ? tile.getHeight() : tile.getWidth();
            int height = tile.isRotated() ? tile.getWidth() : tile.getHeight();
            for (TillingRequestDTO.TileInfoDTO info : tilesToFit) {
                if (info.getId() == tile.getExternalId() && info.getEdge() != null) {
                    add(bands, info.getEdge().getTop(), width);
                    add(bands, info.getEdge().getBottom(), width);
                    add(bands, info.getEdge().getLeft(), height);
                    add(bands, info.getEdge().getRight(), height);
                    break;
                }
            }
        }
        return bands;
    }

    private static void add(Map<String, Double> bands, String material, int length) {
        if (material != null && !material.isEmpty()) {
            bands.merge(material, (double) length, Double::sum);
        }
    }
}
