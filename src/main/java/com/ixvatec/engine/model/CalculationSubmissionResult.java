package com.ixvatec.engine.model;

/**
 * Answer to a submission: status code "0" with the task id, or a refusal code with no id.
 */
public class CalculationSubmissionResult {

    private String statusCode;
    private String taskId;

    public CalculationSubmissionResult(String statusCode, String taskId) {
        this.statusCode = statusCode;
        this.taskId = taskId;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getTaskId() {
        return taskId;
    }
}
