package com.ixvatec.engine.model;

/**
 * What the page polls: status, progress and, once the task has ended, the cutting plan.
 */
public class TaskStatusResponse {

    private String status;
    private int percentageDone;
    private TillingResponseDTO solution;

    public TaskStatusResponse(String status, int percentageDone, TillingResponseDTO solution) {
        this.status = status;
        this.percentageDone = percentageDone;
        this.solution = solution;
    }

    public String getStatus() {
        return status;
    }

    public int getPercentageDone() {
        return percentageDone;
    }

    public TillingResponseDTO getSolution() {
        return solution;
    }
}
