/*
 * Unit tests of engine parts used outside a full task: the stock-sheet picker, the comparator
 * order chosen by priority, the string and JSON renderings of tile lists, the totals built into a
 * response DTO, edge banding and Installation identity. dims makes TileDimensions of material "M".
 * lines parses single-quoted panel JSON through Gson into request lines, then sets their integer
 * sizes, so each line keeps its original text size next to a scaled one.
 */
package com.ixvatec.engine;

import com.google.gson.Gson;
import com.ixvatec.engine.comparator.PrioritiesFactory;
import com.ixvatec.engine.model.CalculationRequest;
import com.ixvatec.engine.model.Installation;
import com.ixvatec.engine.model.Mosaic;
import com.ixvatec.engine.model.Solution;
import com.ixvatec.engine.model.Task;
import com.ixvatec.engine.model.TileDimensions;
import com.ixvatec.engine.model.TileNode;
import com.ixvatec.engine.model.TilingResponseDTOBuilder;
import com.ixvatec.engine.model.TillingRequestDTO.TileInfoDTO;
import com.ixvatec.engine.model.TillingResponseDTO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

public class EnginePartsTest {

    private static TileDimensions dims(int id, int w, int h) {
        return new TileDimensions(id, w, h, "M", 0, null);
    }

    /** Lines parsed as the page sends them, then sized as the service does. */
    private static List<TileInfoDTO> lines(String json, int... sizes) {
        // The array is wrapped as the panels field of a CalculationRequest, so the lines come out
        // exactly as the page's request would give them.
        List<TileInfoDTO> lines = new Gson().fromJson("{'panels':" + json + "}", CalculationRequest.class).getPanels();
        for (int i = 0; i < lines.size(); i++) {
            // sizes holds width and height pairs per line. For example, 600.5 at scale 10 is
            // passed as 6005. Passing fewer than two sizes per line throws an index error.
            lines.get(i).setWidth(sizes[2 * i]);
            lines.get(i).setHeight(sizes[2 * i + 1]);
        }
        return lines;
    }

    @Test
    public void stockPickerGivesTheSmallestPileThatMayHoldThePanelsThenSkipsBlacklisted() {
        StockPanelPickerImpl picker = (StockPanelPickerImpl) StockPanelPickerImpl.getInstance();
        List<TileDimensions> tiles = List.of(dims(1, 600, 600), dims(1, 600, 600));
        List<TileDimensions> stock = List.of(dims(9, 2000, 1000), dims(8, 500, 500), dims(7, 1000, 1000));
        List<StockSolution> blacklist = new ArrayList<>();
        // The picker is a shared instance that remembers the indexes it last returned. The test
        // locks it and clears that field, so calls from elsewhere can't steer the expected
        // answers.
        synchronized (picker) {
            picker.previousReturnedStockTilesIndexes = null;
            // Two 600x600 panels need 720000 of area. The one-sheet piles come first, 1000x1000
            // and then 2000x1000 (500x500 alone is too small), and a two-sheet pile comes only
            // after both are blacklisted.
            for (String expected : new String[] {"[1000x1000]", "[2000x1000]", "[500x500][1000x1000]"}) {
                StockSolution pile = picker.getCandidateStockSolutions(tiles, new ArrayList<>(stock), 0f, 0, blacklist, 0, 3);
                assertEquals(expected, pile.toString());
                blacklist.add(pile);
            }
            // The indexes of the last answer, [2, 4] of five sheets, are not resumed in a list of three.
            List<TileDimensions> five = List.of(dims(1, 100, 100), dims(2, 200, 200), dims(3, 300, 300), dims(4, 400, 400), dims(5, 500, 500));
            assertEquals("[300x300][500x500]", picker.getCandidateStockSolutions(List.of(dims(1, 450, 450), dims(1, 300, 300)),
                    new ArrayList<>(five), 0f, 0, List.of(), 0, 2).toString());
            // Two 200x250 panels need 100000. 300x300 alone gives 90000, while 100x100 with
            // 300x300 gives exactly 100000, so that pair is the smallest pile that may hold them.
            assertEquals("[100x100][300x300]", picker.getCandidateStockSolutions(List.of(dims(1, 200, 250), dims(1, 200, 250)),
                    new ArrayList<>(five.subList(0, 3)), 0f, 0, List.of(), 0, 2).toString());
        }
        // Piles equal in any order, whatever the panel ids, hash alike.
        assertEquals(1, new HashSet<>(List.of(new StockSolution(dims(1, 600, 400), dims(2, 300, 200)),
                new StockSolution(dims(3, 300, 200), dims(4, 600, 400)))).size());
    }

    @Test
    public void prioritiesOrderDependsOnPriorityAndThreads() {
        // AREA puts wasted area right after tile count. ORIENTATION moves horizontal/vertical
        // discrepancy up to second place and wasted area down to fourth; both lists end the same
        // way.
        assertEquals(List.of("MOST_TILES", "LEAST_WASTED_AREA", "LEAST_NBR_CUTS", "BIGGEST_UNUSED_TILE_AREA", "MOST_HV_DISCREPANCY",
                        "SMALLEST_CENTER_OF_MASS_DIST_TO_ORIGIN", "MOST_NBR_MOSAICS"),
                PrioritiesFactory.getFinalSolutionPrioritizedComparatorList(PrioritiesFactory.Priority.AREA, 0));
        assertEquals(List.of("MOST_TILES", "MOST_HV_DISCREPANCY", "LEAST_NBR_CUTS", "LEAST_WASTED_AREA", "BIGGEST_UNUSED_TILE_AREA",
                        "SMALLEST_CENTER_OF_MASS_DIST_TO_ORIGIN", "MOST_NBR_MOSAICS"),
                PrioritiesFactory.getFinalSolutionPrioritizedComparatorList(PrioritiesFactory.Priority.ORIENTATION, 8));
    }

    @Test
    public void tileUtilsRendersTilesAndLines() {
        assertEquals("[600x400][5x7]", TileUtils.getTileListAsString(List.of(dims(1, 600, 400), dims(2, 5, 7))));
        List<TileInfoDTO> lines = lines("[{'id':1,'width':'600.5','height':'400','count':2},"
                + "{'id':2,'width':'300','height':'200','count':1,'orientation':1}]", 6005, 4000, 300, 200);
        // A line shows its original text with the scaled value in brackets only where the two
        // differ, as 600.5(6005). The count is followed by *, and by h instead for the orientation
        // 1 line.
        assertEquals("2*[600.5(6005)x400(4000)] 1h[300x200]", TileUtils.getTileDTOListAsString(lines));
        // The JSON uses the scaled sizes and includes enabled, and leaves out orientation and
        // label.
        assertEquals("[{\"width\":6005,\"height\":4000,\"count\":2,\"enabled\":true,\"id\":1},"
                + "{\"width\":300,\"height\":200,\"count\":1,\"enabled\":true,\"id\":2}]", TileUtils.getTileDTOListAsJson(lines));
        assertEquals("[]", TileUtils.getTileDTOListAsJson(List.of()));
    }

    @Test
    public void responseTotalsAddUpTheMosaics() {
        Mosaic mosaic = new Mosaic(dims(100, 1000, 500));
        // On the 1000x500 sheet, 400x300 goes at the root and then a 200x300 panel, turned, goes
        // in the first free leaf, with cut thickness 10.
        mosaic = mosaic.place(mosaic.getRootTileNode(), dims(1, 400, 300), false, true, 10);
        mosaic = mosaic.place(mosaic.getFreeLeaves().get(0), dims(2, 200, 300), true, true, 10);
        Solution solution = new Solution();
        solution.addAllMosaics(List.of(mosaic));
        // Two identical copies of a 5000x1 panel, far longer than the sheet, become one no-fit
        // entry with count 2.
        solution.addAllNoFitTiles(List.of(dims(3, 5000, 1), dims(3, 5000, 1)));
        List<TileInfoDTO> panels = lines("[{'id':1,'label':'Door','edge':{'top':'PVC'}},{'id':2},{'id':3}]", 400, 300, 200, 300, 5000, 1);
        TillingResponseDTO response = new TilingResponseDTOBuilder().setTask(new Task("t", null))
                .setSolutions(Map.of("M", List.of(solution))).setTilesToFit(panels)
                .setStockTiles(lines("[{'id':100,'label':'Sheet'}]", 1000, 500)).build();

        TillingResponseDTO.Mosaic m = response.getMosaics().get(0);
        assertEquals(400 * 300 + 300 * 200, response.getTotalUsedArea());
        // Used area is 120000 + 60000 = 180000, so wasted area is 500000 - 180000 = 320000 and the
        // ratio is 180000 / 500000 = 0.36.
        assertEquals(500000 - 180000, response.getTotalWastedArea());
        assertEquals(0.36, response.getTotalUsedAreaRatio(), 1e-9);
        // y=300 across the sheet, x=400 in that strip, then the turned panel: y=200 in the 590 wide rest, x=710
        assertEquals(4, response.getTotalNbrCuts());
        assertEquals(1000 + 300 + 590 + 200, response.getTotalCutLength());
        assertEquals(2, m.getNbrFinalPanels());
        assertEquals("Sheet", m.getBase().getLabel());
        assertEquals(Map.of("PVC", 400.0), response.getEdgeBands());
        assertEquals(1, response.getNoFitPanels().size());
        assertEquals(2, response.getNoFitPanels().get(0).getCount());
        assertEquals("t", response.getTaskId());
    }

    @Test
    public void edgeBandsFollowTheTypedSidesOfATurnedPanel() {
        TileNode turned = new TileNode(1, 0, 0, 300, 600, 1, true, true, null, null);
        TileNode plain = new TileNode(2, 0, 610, 600, 910, 1, true, false, null, null);
        List<TileInfoDTO> panels = lines("[{'id':1,'edge':{'top':'A','bottom':'A','left':'B'}}]", 600, 300);
        assertEquals(Map.of("A", 2400.0, "B", 600.0), EdgeBanding.calcEdgeBands(List.of(turned, plain), panels));
    }

    @Test
    public void installationCountsExecutionsAndIsIdentifiedByDevice() {
        Installation installation = new Installation("d1");
        installation.incrementNbrExecutions();
        installation.incrementNbrExecutions();
        assertEquals(Integer.valueOf(2), installation.getNbrExecutions());
        Installation same = new Installation("d1");
        same.setIp("1.2.3.4");
        // Equality and hash follow the device id alone; the IP set on one of them makes no
        // difference.
        assertEquals(installation, same);
        assertEquals(installation.hashCode(), same.hashCode());
        assertNotEquals(installation, new Installation("d2"));
        // Two instances without a device id are not equal.
        assertNotEquals(new Installation(), new Installation());
    }
}
