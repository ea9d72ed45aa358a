/*
 * Shares one calculation's state between the thread that runs it, its placement workers and the
 * threads that poll it. Flags and progress are volatile and the thread counts are atomic, so
 * readers see updates without locking. The log is guarded by the object's lock, since
 * StringBuilder is not thread-safe. end records the plan and releases awaitEnd callers;
 * requestStop only raises a flag that the workers poll.
 */
package com.ixvatec.engine.model;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One submitted calculation: its state while it runs, its log and, once ended, its plan.
 */
public class Task {

    public enum Status { RUNNING, FINISHED, STOPPED, ERROR }

    private final String id;
    private final CalculationRequest calculationRequest;
    /**
     * Taken when the object is built, so elapsed time counts from creation.
     */
    private final long startTime = System.currentTimeMillis();
    private final StringBuilder log = new StringBuilder();
    private final AtomicInteger nbrRunningThreads = new AtomicInteger();
    private final AtomicInteger nbrQueuedThreads = new AtomicInteger();
    private final AtomicInteger nbrTotalThreads = new AtomicInteger();
    private final CountDownLatch ended = new CountDownLatch(1);
    private volatile Status status = Status.RUNNING;
    private volatile int percentageDone;
    /**
     * Stays 0 until end is called.
     */
    private volatile long endTime;
    private volatile boolean stopRequested;
    private volatile TillingResponseDTO solution;

    public Task(String id, CalculationRequest calculationRequest) {
        this.id = id;
        this.calculationRequest = calculationRequest;
    }

    public String getId() {
        return id;
    }

    public CalculationRequest getCalculationRequest() {
        return calculationRequest;
    }

    public ClientInfo getClientInfo() {
        return calculationRequest.getClientInfo();
    }

    public Status getStatus() {
        return status;
    }

    public Integer getPercentageDone() {
        return percentageDone;
    }

    public void setPercentageDone(int percentageDone) {
        this.percentageDone = percentageDone;
    }

    /**
     * While the task runs this value grows with the clock; after end it is fixed.
     */
    public Long getElapsedTime() {
        return (endTime > 0 ? endTime : System.currentTimeMillis()) - startTime;
    }

    public synchronized String getLog() {
        return log.toString();
    }

    public synchronized void appendLog(String line) {
        log.append(line).append('\n');
    }

    public Integer getNbrRunningThreads() {
        return nbrRunningThreads.get();
    }

    public Integer getNbrQueuedThreads() {
        return nbrQueuedThreads.get();
    }

    public Integer getNbrTotalThreads() {
        return nbrTotalThreads.get();
    }

    /**
     * Expected order per thread is threadQueued, then threadStarted, then threadEnded. The total
     * only grows, so it counts every thread ever queued.
     */
    public void threadQueued() {
        nbrQueuedThreads.incrementAndGet();
        nbrTotalThreads.incrementAndGet();
    }

    public void threadStarted() {
        nbrQueuedThreads.decrementAndGet();
        nbrRunningThreads.incrementAndGet();
    }

    public void threadEnded() {
        nbrRunningThreads.decrementAndGet();
    }

    public TillingResponseDTO getSolution() {
        return solution;
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    public void requestStop() {
        stopRequested = true;
    }

    /**
     * Marks the task ended with its plan (the plan is set first, so a reader that sees the final
     * status also sees it).
     */
    public void end(Status status, TillingResponseDTO solution) {
        this.solution = solution;
        this.endTime = System.currentTimeMillis();
        // Only a finished task is forced to 100; a stopped or failed one keeps its last progress.
        if (status == Status.FINISHED) {
            percentageDone = 100;
        }
        this.status = status;
        // Releases every awaitEnd waiter; later calls leave the latch at zero.
        ended.countDown();
    }

    public boolean awaitEnd(long millis) throws InterruptedException {
        // Returns false when the time runs out before end is called.
        return ended.await(millis, TimeUnit.MILLISECONDS);
    }
}
