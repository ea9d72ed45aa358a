/*
 * Accepts calculation requests, checks them and scales their sizes to whole numbers, then gives
 * each accepted task a daemon supervising thread. That thread groups panels and stock by material,
 * picks candidate stock piles and queues one Placement per pile and panel order on the shared
 * pool. As placements end, the best plan per material is kept by the priority comparator, and the
 * task ends with a response built from those plans. Tasks are kept by id in a concurrent map read
 * by getTaskStatus and stopTask. init must run before a task is submitted, since the supervising
 * thread uses the executor.
 */
package com.ixvatec.engine;

import com.ixvatec.engine.comparator.OptimizationPriority;
import com.ixvatec.engine.comparator.PrioritiesFactory;
import com.ixvatec.engine.model.CalculationRequest;
import com.ixvatec.engine.model.CalculationSubmissionResult;
import com.ixvatec.engine.model.PerformanceThresholds;
import com.ixvatec.engine.model.Solution;
import com.ixvatec.engine.model.Task;
import com.ixvatec.engine.model.TaskStatusResponse;
import com.ixvatec.engine.model.TileDimensions;
import com.ixvatec.engine.model.TilingResponseDTOBuilder;
import com.ixvatec.engine.model.TillingRequestDTO.TileInfoDTO;
import com.ixvatec.engine.model.TillingResponseDTO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs calculation tasks. Each task has a supervising thread of its own that prepares the work
 * per material and feeds the placements to the shared worker pool, at most
 * maxSimultaneousThreads of them at a time, then keeps the best plan of each material.
 */
public class IxvaTecServiceImpl implements IxvaTecService {

    private static final Logger logger = LoggerFactory.getLogger(IxvaTecServiceImpl.class);
    private static final IxvaTecServiceImpl instance = new IxvaTecServiceImpl();
    /** Stock piles asked of the picker per material; the whole stock is tried as well. */
    private static final int MAX_STOCK_PILES = 8;
    /** Most sheets in a pile asked of the picker: its search grows fast with the count. */
    private static final int MAX_PILE_SHEETS = 8;
    /**
     * Ten seconds: stopTask returns after this even if the task has not ended.
     */
    private static final long STOP_WAIT_MILLIS = 10000;
    /** Panel orders tried on each stock pile. */
    private static final List<Comparator<TileDimensions>> TILE_ORDERS = Arrays.asList(
            Comparator.comparingLong(TileDimensions::getArea).reversed(),
            Comparator.comparingInt(TileDimensions::getMaxDimension).reversed(),
            Comparator.comparingInt(TileDimensions::getWidth).reversed(),
            Comparator.comparingInt(TileDimensions::getHeight).reversed());

    private final Map<String, Task> tasks = new ConcurrentHashMap<>();
    /**
     * Null until init; made and resized only inside synchronized init.
     */
    private ThreadPoolExecutor executor;
    /**
     * Volatile so supervising threads see a logger or flag set from another thread.
     */
    private volatile CutListLogger cutListLogger;
    private volatile boolean allowMultipleTasksPerClient = true;

    public static IxvaTecServiceImpl getInstance() {
        return instance;
    }

    /**
     * The pool is made once and only resized afterwards, so tasks already running keep it.
     */
    @Override
    public synchronized void init(int nbrThreads) {
        if (executor == null) {
            // Core and maximum sizes are equal and the queue is unbounded, so the pool never goes
            // past nbrThreads; extra work waits in the queue.
            executor = new ThreadPoolExecutor(nbrThreads, nbrThreads, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
                Thread thread = new Thread(r, "placement");
                thread.setDaemon(true);
                return thread;
            });
            // Idle threads, core ones too, end after 30 s, so an idle pool holds no threads.
            executor.allowCoreThreadTimeOut(true);
        } else if (nbrThreads > executor.getMaximumPoolSize()) {
            executor.setMaximumPoolSize(nbrThreads);
            executor.setCorePoolSize(nbrThreads);
        } else {
            executor.setCorePoolSize(nbrThreads);
            executor.setMaximumPoolSize(nbrThreads);
        }
    }

    @Override
    public void setCutListLogger(CutListLogger cutListLogger) {
        this.cutListLogger = cutListLogger;
    }

    @Override
    public void setAllowMultipleTasksPerClient(boolean allowMultipleTasksPerClient) {
        this.allowMultipleTasksPerClient = allowMultipleTasksPerClient;
    }

    /**
     * Sizes are scaled to whole numbers by one factor, 10 to the most decimals among the usable
     * sizes and the cut thickness, e.g. "600.5" with "3" gives factor 10 and 6005.
     */
    @Override
    public synchronized CalculationSubmissionResult submitTask(CalculationRequest request) {
        if (request == null) {
            return new CalculationSubmissionResult("4", null);
        }
        CalculationRequest.Configuration configuration =
                request.getConfiguration() != null ? request.getConfiguration() : new CalculationRequest.Configuration();
        // Holds width then height of each usable line, panels first then stock, so line i owns
        // entries 2i and 2i+1.
        List<BigDecimal> sizes = new ArrayList<>();
        List<TileInfoDTO> panels;
        List<TileInfoDTO> stock;
        int scaleFactor;
        int cutThickness;
        try {
            // A size that is not a number throws NumberFormatException inside usable, which the
            // catch turns into "4".
            panels = usable(request.getPanels(), sizes);
            stock = usable(request.getStockPanels(), sizes);
            String thicknessInput = configuration.getCutThickness();
            BigDecimal thickness = isBlank(thicknessInput) ? BigDecimal.ZERO : new BigDecimal(thicknessInput.trim());
            if (thickness.signum() < 0) {
                return new CalculationSubmissionResult("4", null);
            }
            // Stripped scales can be negative: "1200" becomes 1.2E+3 with scale -2, hence the
            // floor of zero below; "2.50" gives scale 1.
            int decimals = thickness.stripTrailingZeros().scale();
            for (BigDecimal size : sizes) {
                decimals = Math.max(decimals, size.stripTrailingZeros().scale());
            }
            BigDecimal factor = BigDecimal.TEN.pow(Math.max(0, decimals));
            // More than nine decimals gives a factor above int range, so intValueExact throws and
            // the request is refused with "4".
            scaleFactor = factor.intValueExact();
            // The factor covers the thickness's own decimals, so only an int overflow can throw
            // here.
            cutThickness = thickness.multiply(factor).intValueExact();
            List<TileInfoDTO> lines = new ArrayList<>(panels);
            lines.addAll(stock);
            // The request's own line objects get the scaled sizes: "600.5" by "400" with factor 10
            // becomes 6005 by 4000.
            for (int i = 0; i < lines.size(); i++) {
                lines.get(i).setWidth(sizes.get(2 * i).multiply(factor).intValueExact());
                lines.get(i).setHeight(sizes.get(2 * i + 1).multiply(factor).intValueExact());
            }
        } catch (NumberFormatException | ArithmeticException e) {
            return new CalculationSubmissionResult("4", null);
        }
        // Panels are checked first, so a request with neither panels nor stock gets "1".
        if (panels.isEmpty()) {
            return new CalculationSubmissionResult("1", null);
        }
        if (stock.isEmpty()) {
            return new CalculationSubmissionResult("2", null);
        }
        String clientId = request.getClientInfo() != null ? request.getClientInfo().getId() : null;
        // Only checked when multiple tasks are off; a request without a client id is never refused
        // as busy.
        if (!allowMultipleTasksPerClient && clientId != null) {
            for (Task task : tasks.values()) {
                if (task.getStatus() == Task.Status.RUNNING && task.getClientInfo() != null
                        && clientId.equals(task.getClientInfo().getId())) {
                    return new CalculationSubmissionResult("3", null);
                }
            }
        }

        Task task = new Task(UUID.randomUUID().toString(), request);
        tasks.put(task.getId(), task);
        if (cutListLogger != null) {
            cutListLogger.logClient(request.getClientInfo());
        }
        // The supervising thread does all the work, so submitTask returns the new id at once.
        Thread supervisor = new Thread(() -> run(task, configuration, panels, stock, cutThickness, scaleFactor), "task-" + task.getId());
        supervisor.setDaemon(true);
        supervisor.start();
        return new CalculationSubmissionResult("0", task.getId());
    }

    @Override
    public TaskStatusResponse getTaskStatus(String taskId) {
        Task task = taskId != null ? tasks.get(taskId) : null;
        if (task == null) {
            return null;
        }
        // Status first: a task seen ended already has its plan.
        return new TaskStatusResponse(task.getStatus().toString(), task.getPercentageDone(), task.getSolution());
    }

    /**
     * Returns once the task has ended with the best plan its placements had reached.
     */
    @Override
    public void stopTask(String taskId) {
        Task task = taskId != null ? tasks.get(taskId) : null;
        if (task == null) {
            return;
        }
        // The stop is only requested here; run sees it through isStopRequested and ends the task.
        task.requestStop();
        try {
            task.awaitEnd(STOP_WAIT_MILLIS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Enabled lines with a count and both sizes typed and above zero; their parsed width and
     * height are appended to sizes.
     */
    private static List<TileInfoDTO> usable(List<TileInfoDTO> list, List<BigDecimal> sizes) {
        // A null list yields no usable lines and adds no sizes.
        List<TileInfoDTO> usable = new ArrayList<>();
        if (list == null) {
            return usable;
        }
        for (TileInfoDTO tile : list) {
            if (tile == null || !tile.isEnabled() || tile.getCount() <= 0
                    || isBlank(tile.getWidthInput()) || isBlank(tile.getHeightInput())) {
                continue;
            }
            BigDecimal width = new BigDecimal(tile.getWidthInput().trim());
            BigDecimal height = new BigDecimal(tile.getHeightInput().trim());
            // A line with zero or negative width or height is dropped without refusing the
            // request.
            if (width.signum() > 0 && height.signum() > 0) {
                usable.add(tile);
                sizes.add(width);
                sizes.add(height);
            }
        }
        return usable;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private void run(Task task, CalculationRequest.Configuration configuration, List<TileInfoDTO> panels,
                     List<TileInfoDTO> stock, int cutThickness, int scaleFactor) {
        // Stays ERROR with a null response unless the whole try completes.
        Task.Status status = Task.Status.ERROR;
        TillingResponseDTO response = null;
        try {
            PrioritiesFactory.Priority priority =
                    configuration.getPriority() != null ? configuration.getPriority() : PrioritiesFactory.Priority.AREA;
            // Without init the executor is null, this throws, and the task ends as ERROR.
            PerformanceThresholds thresholds = configuration.getPerformanceThresholds() != null
                    ? configuration.getPerformanceThresholds() : new PerformanceThresholds(executor.getMaximumPoolSize(), 500L);
            // Smaller compare results mean a better plan, as runPlacements keeps a result that
            // compares below the current best.
            Comparator<Solution> comparator = OptimizationPriority.getComparator(
                    PrioritiesFactory.getFinalSolutionPrioritizedComparatorList(priority, thresholds.getMaxSimultaneousThreads()));
            task.appendLog("panels: " + TileUtils.getTileDTOListAsString(panels));
            task.appendLog("stock: " + TileUtils.getTileDTOListAsString(stock));
            task.appendLog("scale factor: " + scaleFactor + ", cut thickness: " + cutThickness + ", priority: " + priority);

            // Panels are grouped first so that stock expansion can drop materials without panels
            // and cap sheet counts.
            Map<String, List<TileDimensions>> tilesByMaterial = expand(panels, null);
            Map<String, List<TileDimensions>> stockByMaterial = expand(stock, tilesByMaterial);
            List<TileDimensions> noStockTiles = new ArrayList<>();
            Map<String, Solution> best = new LinkedHashMap<>();
            List<String> jobMaterials = new ArrayList<>();
            List<Placement> jobs = new ArrayList<>();
            for (Map.Entry<String, List<TileDimensions>> entry : tilesByMaterial.entrySet()) {
                String material = entry.getKey();
                List<TileDimensions> tiles = entry.getValue();
                List<TileDimensions> sheets = stockByMaterial.get(material);
                // Panels of a material with no stock go to the response's no-stock list; that
                // material gets no jobs and no entry in best.
                if (sheets == null) {
                    task.appendLog(material + ": no stock for " + TileUtils.getTileListAsString(tiles));
                    noStockTiles.addAll(tiles);
                    continue;
                }
                task.appendLog(material + ": panels " + TileUtils.getTileListAsString(tiles) + " stock " + TileUtils.getTileListAsString(sheets));
                // Until a placement ends, the plan of this material is: nothing placed.
                Solution nothingPlaced = new Solution();
                nothingPlaced.addAllNoFitTiles(tiles);
                best.put(material, nothingPlaced);
                // Every pile is tried with every panel order: eight picked piles plus the whole
                // stock give 9 × 4 = 36 placements for the material.
                for (StockSolution pile : pickStockPiles(tiles, sheets)) {
                    task.appendLog(material + ": stock pile " + pile);
                    for (Comparator<TileDimensions> order : TILE_ORDERS) {
                        // Each placement sorts its own copy, so tiles keeps its order for the next
                        // pile.
                        List<TileDimensions> ordered = new ArrayList<>(tiles);
                        ordered.sort(order);
                        // jobMaterials runs parallel to jobs, so a job's index finds its material
                        // again.
                        jobMaterials.add(material);
                        jobs.add(new Placement(task, ordered, pile.getStockTileDimensions(), cutThickness, comparator));
                    }
                }
            }
            // Blocks until no placement is running; after a stop it only waits for those already
            // started.
            runPlacements(task, jobs, jobMaterials, best, comparator, thresholds);

            Map<String, List<Solution>> solutions = new LinkedHashMap<>();
            for (Map.Entry<String, Solution> entry : best.entrySet()) {
                // Each material yields exactly one plan, in the order its panels first appeared.
                solutions.put(entry.getKey(), Collections.singletonList(entry.getValue()));
                task.appendLog(entry.getKey() + ": " + entry.getValue().getMosaics().size() + " sheets, "
                        + entry.getValue().getNbrFinalTiles() + " placed, " + entry.getValue().getNoFitTiles().size() + " not fitting");
            }
            response = new TilingResponseDTOBuilder().setTask(task).setSolutions(solutions).setNoStockMaterialTiles(noStockTiles)
                    .setTilesToFit(panels).setStockTiles(stock).build();
            response.setScaleFactor(scaleFactor);
            response.setElapsedTime(task.getElapsedTime());
            // A stop requested at any point gives STOPPED, even if every placement had finished.
            status = task.isStopRequested() ? Task.Status.STOPPED : Task.Status.FINISHED;
        } catch (Exception e) {
            logger.error("Task " + task.getId() + " failed", e);
            task.appendLog("error: " + e);
        } finally {
            // The task is ended on every path, a failure included, and only then reported to the
            // logger.
            task.end(status, response);
            if (cutListLogger != null) {
                cutListLogger.logExecution(task);
            }
        }
    }

    /**
     * One TileDimensions per copy, grouped by material. For stock (panelsByMaterial given) only
     * materials with panels are kept, and a line gives no more sheets than there are panels.
     */
    private static Map<String, List<TileDimensions>> expand(List<TileInfoDTO> lines,
                                                            Map<String, List<TileDimensions>> panelsByMaterial) {
        Map<String, List<TileDimensions>> byMaterial = new LinkedHashMap<>();
        for (TileInfoDTO line : lines) {
            int count = line.getCount();
            if (panelsByMaterial != null) {
                List<TileDimensions> panels = panelsByMaterial.get(line.getMaterial());
                if (panels == null) {
                    continue;
                }
                // Each panel needs at most one sheet, so a line of 50 oak sheets with 2 oak panels
                // gives 2 copies.
                count = Math.min(count, panels.size());
            }
            List<TileDimensions> copies = byMaterial.computeIfAbsent(line.getMaterial(), m -> new ArrayList<>());
            for (int i = 0; i < count; i++) {
                copies.add(new TileDimensions(line.getId(), line.getWidth(), line.getHeight(), line.getMaterial(),
                        line.getOrientation(), line.getLabel()));
            }
        }
        return byMaterial;
    }

    /**
     * Candidate stock piles from the shared picker (each one blacklisted for the next call), plus
     * the whole stock.
     */
    private static List<StockSolution> pickStockPiles(List<TileDimensions> tiles, List<TileDimensions> sheets) {
        List<StockSolution> piles = new ArrayList<>();
        // The picker is one shared object whose previous-answer state is reset below, so the reset
        // and the calls are held under its lock.
        StockPanelPickerImpl picker = (StockPanelPickerImpl) StockPanelPickerImpl.getInstance();
        synchronized (picker) {
            // Each search starts from the first combination, not from the last search's answer.
            picker.previousReturnedStockTilesIndexes = null;
            while (piles.size() < MAX_STOCK_PILES) {
                // piles is passed as the list to avoid, so each call returns a pile not yet found;
                // pile size is at most min(8, sheets, panels), e.g. 20 sheets and 5 panels give at
                // most 5.
                StockSolution pile = picker.getCandidateStockSolutions(tiles, new ArrayList<>(sheets), 0f, 0, piles, 0,
                        Math.min(MAX_PILE_SHEETS, Math.min(sheets.size(), tiles.size())));
                // Null means the picker has no further pile, ending the search before eight.
                if (pile == null) {
                    break;
                }
                piles.add(pile);
            }
        }
        StockSolution all = new StockSolution(new ArrayList<>(sheets));
        // The whole stock is added unless the picker already returned an equal pile.
        if (!piles.contains(all)) {
            piles.add(all);
        }
        return piles;
    }

    /**
     * Feeds the placements to the pool, at most maxSimultaneousThreads at a time, looking at
     * them every threadCheckInterval ms; after a stop request none is started and the running
     * ones end early.
     */
    private void runPlacements(Task task, List<Placement> jobs, List<String> jobMaterials, Map<String, Solution> best,
                               Comparator<Solution> comparator, PerformanceThresholds thresholds) throws InterruptedException {
        // Each entry is {job index, result}, the result being a Solution or the Throwable it
        // threw.
        BlockingQueue<Object[]> ended = new LinkedBlockingQueue<>();
        int next = 0;
        int running = 0;
        int done = 0;
        // After a stop no job starts, but the loop keeps draining until the running count is zero.
        while ((next < jobs.size() && !task.isStopRequested()) || running > 0) {
            while (running < thresholds.getMaxSimultaneousThreads() && next < jobs.size() && !task.isStopRequested()) {
                final int index = next++;
                running++;
                // Counted as queued on submission and as started only once a pool thread picks it
                // up.
                task.threadQueued();
                executor.execute(() -> {
                    task.threadStarted();
                    Object result;
                    try {
                        result = jobs.get(index).call();
                    } catch (Throwable t) {
                        // Failures are posted like results, so running always drops back and the
                        // loop cannot wait forever.
                        result = t;
                    } finally {
                        task.threadEnded();
                    }
                    ended.add(new Object[] {index, result});
                });
            }
            // An empty wait just loops again, refilling any free slots.
            Object[] result = ended.poll(thresholds.getThreadCheckInterval(), TimeUnit.MILLISECONDS);
            if (result == null) {
                continue;
            }
            running--;
            done++;
            // Kept below 100 while placements run: with 36 jobs, 18 done gives 50 and 36 done
            // gives 99.
            task.setPercentageDone(Math.min(99, done * 100 / jobs.size()));
            if (result[1] instanceof Solution) {
                String material = jobMaterials.get((Integer) result[0]);
                // best already holds the nothing-placed plan for this material; a tie keeps the
                // earlier plan.
                if (comparator.compare((Solution) result[1], best.get(material)) < 0) {
                    best.put(material, (Solution) result[1]);
                }
            } else {
                // A failed placement is only logged; its material's best plan stays as it was.
                logger.error("Placement failed in task " + task.getId(), (Throwable) result[1]);
            }
        }
    }
}
