package com.ixvatec.engine.model;

/**
 * Limits of one task: how many placement threads it may run at once, and how often (ms) its
 * supervising loop looks at them.
 */
public class PerformanceThresholds {

    private int maxSimultaneousThreads;
    private long threadCheckInterval;

    public PerformanceThresholds(int maxSimultaneousThreads, long threadCheckInterval) {
        this.maxSimultaneousThreads = maxSimultaneousThreads;
        this.threadCheckInterval = threadCheckInterval;
    }

    public int getMaxSimultaneousThreads() {
        return maxSimultaneousThreads;
    }

    public long getThreadCheckInterval() {
        return threadCheckInterval;
    }
}
