/*
 * End-to-end tests of the shared service singleton. Requests are built from single-quoted JSON and
 * submitted, and status is polled until the task leaves RUNNING. checkPlan then verifies each
 * returned plan against the request on its own, without relying on the engine. The service is
 * initialised once for the class, and its CutListLogger is replaced by a proxy that records the
 * task ids passed to logExecution, so tests can see executions being logged. Because all tests
 * share the service, the one that turns off multiple tasks per client turns it back on in a
 * finally block.
 */
package com.ixvatec.engine;

import com.google.gson.Gson;
import com.ixvatec.engine.model.CalculationRequest;
import com.ixvatec.engine.model.PerformanceThresholds;
import com.ixvatec.engine.model.TaskStatusResponse;
import com.ixvatec.engine.model.TillingRequestDTO.TileInfoDTO;
import com.ixvatec.engine.model.TillingResponseDTO;
import com.ixvatec.engine.model.TillingResponseDTO.Tile;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class IxvaTecServiceImplTest {

    private static final IxvaTecServiceImpl service = IxvaTecServiceImpl.getInstance();
    /**
     * Concurrent because the proxy may add to it on a task's thread while the test thread reads
     * it.
     */
    private static final Set<String> loggedExecutions = ConcurrentHashMap.newKeySet();

    @BeforeClass
    public static void setUp() {
        service.init(4);
        service.setCutListLogger((CutListLogger) Proxy.newProxyInstance(CutListLogger.class.getClassLoader(),
                new Class<?>[] {CutListLogger.class}, (proxy, method, args) -> {
                    // Every other logger method does nothing and returns null.
                    if (method.getName().equals("logExecution")) {
                        loggedExecutions.add(((com.ixvatec.engine.model.Task) args[0]).getId());
                    }
                    return null;
                }));
    }

    /**
     * Each panel ends with a comma so panels can be concatenated; request strips the last one.
     */
    private static String panel(int id, String w, String h, int count, String material, int orientation) {
        return "{'id':" + id + ",'width':'" + w + "','height':'" + h + "','count':" + count + ",'material':'" + material
                + "','orientation':" + orientation + "},";
    }

    private static CalculationRequest request(String client, String cut, String panels, String stock) {
        CalculationRequest request = new Gson().fromJson("{'clientInfo':{'id':'" + client + "'},'configuration':{'cutThickness':'"
                + cut + "'},'panels':[" + panels.replaceAll(",$", "") + "],'stockPanels':[" + stock.replaceAll(",$", "") + "]}",
                CalculationRequest.class);
        request.getConfiguration().setPerformanceThresholds(new PerformanceThresholds(2, 20L));
        return request;
    }

    /** 120 lines of 2 copies each: long enough to be stopped. */
    private static CalculationRequest bigRequest(String client) {
        StringBuilder panels = new StringBuilder();
        for (int i = 0; i < 120; i++) {
            // Precedence gives 100 + (i*37 % 700), so widths are 100 to 799 and heights 100 to 599
            // (for i=20: 140x160). Every panel fits the 2440x1220 stock, of which there are 100
            // sheets.
            panels.append(panel(i + 1, "" + (100 + i * 37 % 700), "" + (100 + i * 53 % 500), 2, "M", 0));
        }
        CalculationRequest request = request(client, "3", panels.toString(), panel(500, "2440", "1220", 100, "M", 0));
        request.getConfiguration().setPerformanceThresholds(new PerformanceThresholds(1, 20L));
        return request;
    }

    /**
     * Polls up to 1000 times 20 ms. untilStarted waits for progress above 0; otherwise it waits
     * for any status other than RUNNING.
     */
    private static TaskStatusResponse await(String taskId, boolean untilStarted) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            TaskStatusResponse status = service.getTaskStatus(taskId);
            if (untilStarted ? status.getPercentageDone() > 0 : !status.getStatus().equals("RUNNING")) {
                return status;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("task did not get there");
    }

    private static TillingResponseDTO solve(CalculationRequest request) throws InterruptedException {
        String taskId = service.submitTask(request).getTaskId();
        TaskStatusResponse status = await(taskId, false);
        assertEquals("FINISHED", status.getStatus());
        assertEquals(100, status.getPercentageDone());
        checkPlan(request, status.getSolution());
        return status.getSolution();
    }

    /**
     * Every placed panel lies in its sheet at its size (turned only when allowed), panels are
     * apart by the cut thickness, every copy is placed or listed as not fitting, totals and edge
     * bands match the placed panels.
     */
    private static void checkPlan(CalculationRequest request, TillingResponseDTO plan) {
        // Brings the cut into the plan's integer units, for example "3.5" at scale 10 gives 35.
        // intValueExact throws if the scale leaves a fraction.
        int cut = new java.math.BigDecimal(request.getConfiguration().getCutThickness()).multiply(
                java.math.BigDecimal.valueOf(plan.getScaleFactor())).intValueExact();
        Map<Integer, TileInfoDTO> panels = new HashMap<>();
        // Starts at each line's count and goes down by one per placed copy and by each no-fit
        // count, so every copy must be accounted for exactly once.
        Map<Integer, Integer> missing = new HashMap<>();
        for (TileInfoDTO p : request.getPanels()) {
            panels.put(p.getId(), p);
            missing.put(p.getId(), p.getCount());
        }
        Map<String, Double> bands = new TreeMap<>();
        long used = 0;
        long wasted = 0;
        long cuts = 0;
        for (TillingResponseDTO.Mosaic mosaic : plan.getMosaics()) {
            Tile base = mosaic.getBase();
            List<Tile> placed = new ArrayList<>();
            long mosaicUsed = 0;
            int waste = 0;
            for (Tile t : mosaic.getTiles()) {
                if (!t.isFinal()) {
                    // Non-final leaves without children are waste pieces and must match
                    // getNbrWasted.
                    waste += t.isHasChildren() ? 0 : 1;
                    continue;
                }
                TileInfoDTO p = panels.get(t.getRequestObjId());
                assertTrue(t.getX() >= 0 && t.getY() >= 0 && t.getX() + t.getWidth() <= base.getWidth() && t.getY() + t.getHeight() <= base.getHeight());
                // A turned tile's sides are swapped back, so they must equal the line's scaled
                // width and height.
                int w = t.isRotated() ? t.getHeight() : t.getWidth();
                int h = t.isRotated() ? t.getWidth() : t.getHeight();
                assertTrue(w == p.getWidth() && h == p.getHeight());
                // Orientation 0 may go either way, 2 must be turned, and 1 must not be.
                assertTrue(p.getOrientation() == 0 || t.isRotated() == (p.getOrientation() == 2));
                for (Tile o : placed) {
                    // Each pair of panels must be separated by at least the cut on at least one
                    // axis.
                    assertTrue(t.getX() >= o.getX() + o.getWidth() + cut || o.getX() >= t.getX() + t.getWidth() + cut
                            || t.getY() >= o.getY() + o.getHeight() + cut || o.getY() >= t.getY() + t.getHeight() + cut);
                }
                placed.add(t);
                missing.merge(p.getId(), -1, Integer::sum);
                mosaicUsed += (long) t.getWidth() * t.getHeight();
                if (p.getEdge() != null) {
                    String[] sides = {p.getEdge().getTop(), p.getEdge().getBottom(), p.getEdge().getLeft(), p.getEdge().getRight()};
                    for (int i = 0; i < 4; i++) {
                        if (sides[i] != null) {
                            // Top and bottom run along the line's width, left and right along its
                            // height, summed per band name.
                            bands.merge(sides[i], (double) (i < 2 ? w : h), Double::sum);
                        }
                    }
                }
            }
            assertEquals(mosaicUsed, mosaic.getUsedArea());
            // Used plus unused area must fill the sheet exactly.
            assertEquals((long) base.getWidth() * base.getHeight(), mosaic.getUsedArea() + mosaic.getUnusedArea());
            assertEquals(placed.size(), mosaic.getNbrFinalPanels());
            assertEquals(waste, mosaic.getNbrWasted());
            used += mosaicUsed;
            wasted += mosaic.getUnusedArea();
            cuts += mosaic.getCuts().size();
        }
        for (TillingResponseDTO.NoFitTile noFit : plan.getNoFitPanels()) {
            missing.merge(noFit.getId(), -noFit.getCount(), Integer::sum);
        }
        for (int left : missing.values()) {
            assertEquals(0, left);
        }
        assertEquals(used, plan.getTotalUsedArea());
        assertEquals(wasted, plan.getTotalWastedArea());
        assertEquals(cuts, plan.getTotalNbrCuts());
        // Map equality compares entries only, so the TreeMap can be compared with whatever map the
        // plan uses.
        assertEquals(bands, plan.getEdgeBands());
    }

    private static Map<Integer, Integer> noFitCounts(TillingResponseDTO plan) {
        Map<Integer, Integer> counts = new TreeMap<>();
        for (TillingResponseDTO.NoFitTile noFit : plan.getNoFitPanels()) {
            // A repeated id would overwrite the earlier count.
            counts.put(noFit.getId(), noFit.getCount());
        }
        return counts;
    }

    @Test
    public void turnsOnlyFreePanelsAndListsWhatCannotBeCut() throws Exception {
        TillingResponseDTO plan = solve(request("a", "3",
                panel(1, "400", "900", 1, "M", 0) + panel(2, "400", "900", 1, "M", 1) + panel(3, "900", "400", 1, "M", 2)
                        + panel(4, "100", "100", 2, "NoStock", 0) + panel(5, "2000", "100", 1, "M", 0),
                panel(100, "1000", "500", 3, "M", 0)));
        assertEquals(Map.of(2, 1, 3, 1, 4, 2, 5, 1), noFitCounts(plan));
        assertEquals(1, plan.getMosaics().size());
        assertTrue(plan.getMosaics().get(0).getTiles().stream().anyMatch(t -> t.isFinal() && t.isRotated()));
    }

    @Test
    public void cutThicknessIsLostBetweenPanels() throws Exception {
        String panels = panel(1, "500", "500", 2, "M", 0);
        String stock = panel(100, "1003", "500", 1, "M", 0);
        // 500 + 3 + 500 = 1003 fits exactly. With 3.5 the scale is 10 and 5000 + 35 + 5000 = 10035
        // exceeds 10030, so one copy is left over.
        assertTrue(solve(request("a", "3", panels, stock)).getNoFitPanels().isEmpty());
        TillingResponseDTO plan = solve(request("a", "3.5", panels, stock));
        assertEquals(10, plan.getScaleFactor());
        assertEquals(Map.of(1, 1), noFitCounts(plan));
    }

    @Test
    public void twoMaterialsWithDecimalsEdgeBandsAndATooBigPanel() throws Exception {
        CalculationRequest request = new Gson().fromJson("{'clientInfo':{'id':'b'},'configuration':{'cutThickness':'3.2','priority':'ORIENTATION'},"
                + "'panels':[{'id':1,'width':'600.5','height':'400','count':2,'material':'Oak','edge':{'top':'PVC','bottom':'PVC'}},"
                + "{'id':2,'width':'300','height':'200.25','count':3,'material':'Oak','edge':{'left':'ABS'}},"
                + "{'id':3,'width':'3000','height':'100','count':1,'material':'Oak'},"
                + "{'id':4,'width':'450','height':'350','count':3,'material':'Pine','orientation':1,"
                + "'edge':{'top':'PVC','left':'PVC','bottom':'PVC','right':'PVC'}}],"
                + "'stockPanels':[{'id':100,'width':'2440','height':'1220','count':2,'material':'Oak'},"
                + "{'id':101,'width':1000,'height':800,'count':1,'material':'Pine'}]}", CalculationRequest.class);
        request.getConfiguration().setPerformanceThresholds(new PerformanceThresholds(8, 500L));
        TillingResponseDTO plan = solve(request);
        // The most decimals in the request are two (200.25), and the plan is scaled by 100.
        assertEquals(100, plan.getScaleFactor());
        assertEquals(Map.of(3, 1), noFitCounts(plan));
        assertEquals(2, plan.getMosaics().size());
        // PVC is 2 copies × 2 × 600.5 = 2402 plus 3 copies × (450+450+350+350) = 4800. That makes
        // 7202, or 720200 scaled. ABS is 3 × 200.25 = 600.75, or 60075.
        assertEquals(720200.0, plan.getEdgeBands().get("PVC"), 0);
        assertEquals(60075.0, plan.getEdgeBands().get("ABS"), 0);
        // Logging may lag the end of the task, so the test waits up to 100 times 10 ms.
        for (int i = 0; i < 100 && !loggedExecutions.contains(plan.getTaskId()); i++) {
            Thread.sleep(10);
        }
        assertTrue(loggedExecutions.contains(plan.getTaskId()));
    }

    @Test
    public void refusesUnusableRequestsAndABusyClient() throws Exception {
        String stock = panel(100, "1000", "500", 1, "M", 0);
        assertEquals("4", service.submitTask(null).getStatusCode());
        // "1O0" holds a letter, so it is refused with code 4 just like a null request.
        assertEquals("4", service.submitTask(request("a", "3", panel(1, "1O0", "100", 1, "M", 0), stock)).getStatusCode());
        // An empty width, a zero count and a disabled line leave nothing to cut, which gives code
        // 1. A stock sheet of width 0 gives code 2.
        assertEquals("1", service.submitTask(request("a", "3", panel(1, "", "100", 1, "M", 0) + panel(2, "100", "100", 0, "M", 0)
                + "{'id':3,'width':'100','height':'100','count':1,'enabled':false}", stock)).getStatusCode());
        assertEquals("2", service.submitTask(request("a", "3", panel(1, "100", "100", 1, "M", 0), panel(100, "0", "500", 1, "M", 0))).getStatusCode());

        service.setAllowMultipleTasksPerClient(false);
        try {
            String busy = service.submitTask(bigRequest("busy")).getTaskId();
            assertNotNull(busy);
            // While the client's big task runs, a second request from it gets code 3. Once that
            // task is stopped, the same request is accepted.
            assertEquals("3", service.submitTask(request("busy", "3", panel(1, "100", "100", 1, "M", 0), stock)).getStatusCode());
            service.stopTask(busy);
            assertEquals("0", service.submitTask(request("busy", "3", panel(1, "100", "100", 1, "M", 0), stock)).getStatusCode());
        } finally {
            service.setAllowMultipleTasksPerClient(true);
        }
    }

    @Test
    public void stopKeepsTheBestPlanSoFar() throws Exception {
        CalculationRequest request = bigRequest("c");
        String taskId = service.submitTask(request).getTaskId();
        // Waiting for progress above 0 means the stop lands mid-run with some plan already found.
        await(taskId, true);
        service.stopTask(taskId);
        TaskStatusResponse status = service.getTaskStatus(taskId);
        assertEquals("STOPPED", status.getStatus());
        assertTrue(status.getPercentageDone() < 100);
        assertFalse(status.getSolution().getMosaics().isEmpty());
        // The partial plan must still pass every check. An unknown task id gives null status.
        checkPlan(request, status.getSolution());
        assertNull(service.getTaskStatus("unknown"));
    }
}
