/*
 * Flattens cutting-optimization results into one TillingResponseDTO. The setters collect the task,
 * solutions grouped by key, tiles that had no stock material, and the requested and stock tile
 * lists, and build then merges them. build combines the first solution of each group into a single
 * Solution, turns each mosaic's tile tree into a flat list of response tiles, copies labels and
 * edges from the request, and sums per-mosaic figures into totals. Every setter except
 * setNoStockMaterialTiles must be called before build, since those fields are dereferenced without
 * null checks.
 */
package com.ixvatec.engine.model;

import com.ixvatec.engine.EdgeBanding;

import java.util.List;
import java.util.Map;

public class TilingResponseDTOBuilder {

  private Task task;
  private Map<String, List<Solution>> solutions;
  private List<TileDimensions> noStockMaterialTiles;
  private List<TillingRequestDTO.TileInfoDTO> tilesToFit;
  private List<TillingRequestDTO.TileInfoDTO> stockTiles;

  public TilingResponseDTOBuilder() {

  }

  public TilingResponseDTOBuilder setTask(Task task) {
    this.task = task;
    return this;
  }

  public TilingResponseDTOBuilder setSolutions(Map<String, List<Solution>> solutions) {
    this.solutions = solutions;
    return this;
  }

  public TilingResponseDTOBuilder setNoStockMaterialTiles(List<TileDimensions> noStockMaterialTile) {
    this.noStockMaterialTiles = noStockMaterialTile;
    return this;
  }

  public TilingResponseDTOBuilder setTilesToFit(List<TillingRequestDTO.TileInfoDTO> tilesToFit) {
    this.tilesToFit = tilesToFit;
    return this;
  }

  public TilingResponseDTOBuilder setStockTiles(List<TillingRequestDTO.TileInfoDTO> stockTiles) {
    this.stockTiles = stockTiles;
    return this;
  }

  public TillingResponseDTO build() {
    Solution solution = new Solution();

    for (Map.Entry<String, List<Solution>> entry : this.solutions.entrySet()) {
      List<Solution> values = entry.getValue();
      // Only the first solution in each group contributes, and null or empty groups add nothing.
      if (values != null && values.size() > 0) {
        solution.addAllMosaics(values.get(0).getMosaics());
        solution.addAllNoFitTiles(values.get(0).getNoFitTiles());
      }
    }

    if (this.noStockMaterialTiles != null) {
      // Tiles without stock material are appended to the merged no-fit list; when that list was
      // never set, nothing is added.
      solution.addAllNoFitTiles(noStockMaterialTiles);
    }

    TillingResponseDTO tillingResponseDTO = new TillingResponseDTO();

    long totalUsedArea = 0;
    long totalUnusedArea = 0;
    long totalCuts = 0;
    long totalCutsLen = 0;

    for (Mosaic mosaic : solution.getMosaics()) {
      TillingResponseDTO.Mosaic mos = new TillingResponseDTO.Mosaic();
      mos.setUsedArea(mosaic.getRootTileNode().getUsedArea());
      mos.setUsedAreaRatio(mosaic.getRootTileNode().getUsedAreaRatio());
      mos.setNbrHorizontal(mosaic.getRootTileNode().getNbrFinalHorizontal());
      mos.setNbrVertical(mosaic.getRootTileNode().getNbrFinalVertical());
      mos.setNbrFinalPanels(mosaic.getRootTileNode().getNbrFinalTiles());
      mos.setCuts(mosaic.getCuts());
      mos.setNbrWasted(mosaic.getRootTileNode().getNbrUnusedTiles());
      mos.setHvRatio(mosaic.getHVDiff());
      mos.setBase(new TillingResponseDTO.Tile(mosaic.getRootTileNode()));
      mos.setUnusedArea(mosaic.getUnusedArea());
      mos.setStockId(mosaic.getStockId());
      mos.setMaterial(mosaic.getMaterial());

      // The base tile and all its descendants go into the mosaic's tile list in pre-order, and the
      // label and edge copying below searches that list.
      addChildrenToList(mosaic.getRootTileNode(), mos.getTiles());

      tillingResponseDTO.getMosaics().add(mos);

      long cutLength = 0;
      for (Cut cut : mosaic.getCuts()) {
        cutLength += cut.getLenght();
      }
      mos.setCutLength(cutLength);

      mos.setEdgeBands(EdgeBanding.calcEdgeBands(mosaic.getFinalTileNodes(), tilesToFit));

      // Copy the labels and edges from the requested tiles
      for (TillingRequestDTO.TileInfoDTO tileInfoDTO : this.tilesToFit) {
        // Entries with neither a label nor an edge are skipped. When only an edge is set, the
        // tile's label is still overwritten with the null label.
        if (tileInfoDTO.getLabel() != null || tileInfoDTO.getEdge() != null) {
          for (TillingResponseDTO.Tile tile : mos.getTiles()) {
            if (tile.getRequestObjId() == tileInfoDTO.getId()) {
              tile.setLabel(tileInfoDTO.getLabel());
              if (tileInfoDTO.getEdge() != null) {
                tile.getEdge().setTop(tileInfoDTO.getEdge().getTop());
                tile.getEdge().setLeft(tileInfoDTO.getEdge().getLeft());
                tile.getEdge().setBottom(tileInfoDTO.getEdge().getBottom());
                tile.getEdge().setRight(tileInfoDTO.getEdge().getRight());
              }
            }
          }
        }
      }
      for (TillingRequestDTO.TileInfoDTO tileInfoDTO : this.stockTiles) {
        if (tileInfoDTO.getLabel() != null) {
          // Stock labels go only to the mosaic's base tile, matched by request id.
          if (mos.getBase().getRequestObjId() == tileInfoDTO.getId()) {
            mos.getBase().setLabel(tileInfoDTO.getLabel());
          }
        }
      }

    }

    for (TileDimensions dim : solution.getNoFitTiles()) {
      tillingResponseDTO.addNoFitTile(dim);
    }

    for (TillingResponseDTO.Mosaic mosaic : tillingResponseDTO.getMosaics()) {
      totalUsedArea += mosaic.getUsedArea();
      totalUnusedArea += mosaic.getUnusedArea();
      totalCuts += mosaic.getCuts().size();
      totalCutsLen += mosaic.getCutLength();
    }

    tillingResponseDTO.setTotalUsedArea(totalUsedArea);
    tillingResponseDTO.setTotalWastedArea(totalUnusedArea);
    // For example, 600 used and 400 unused gives 0.6. With no mosaics both sums are 0, and the
    // double division yields NaN.
    tillingResponseDTO.setTotalUsedAreaRatio((double) totalUsedArea / (totalUsedArea + totalUnusedArea));
    tillingResponseDTO.setTotalNbrCuts(totalCuts);
    tillingResponseDTO.setTotalCutLength(totalCutsLen);

    // Unused area, HV difference and elapsed time come from the merged Solution, while the totals
    // above come from the converted mosaics.
    tillingResponseDTO.setUnusedArea(solution.getUnusedArea());
    tillingResponseDTO.setHvRatio(solution.getHVDiff());
    tillingResponseDTO.setReturnCode("0");
    tillingResponseDTO.setElapsedTime(solution.getElapsedTime());

    // Edge bands are computed once for each mosaic above and again here over every final tile of
    // the merged solution.
    tillingResponseDTO.setEdgeBands(EdgeBanding.calcEdgeBands(solution.getFinalTileNodes(), tilesToFit));

    tillingResponseDTO.setTaskId(this.task.getId());

    return tillingResponseDTO;
  }

  /**
   * Recurses depth-first: each node is added before its child1 subtree, which comes before its
   * child2 subtree. hasChildren on the response tile follows tileNode.hasChildren, and each
   * non-null child is visited.
   */
  private static void addChildrenToList(TileNode tileNode, List<TillingResponseDTO.Tile> list) {
    TillingResponseDTO.Tile currTile = new TillingResponseDTO.Tile(tileNode);
    list.add(currTile);

    if (tileNode.hasChildren()) {
      currTile.setHasChildren(true);
      if (tileNode.getChild1() != null) {
        addChildrenToList(tileNode.getChild1(), list);
      }
      if (tileNode.getChild2() != null) {
        addChildrenToList(tileNode.getChild2(), list);
      }
    } else {
      currTile.setHasChildren(false);
    }
  }
}
