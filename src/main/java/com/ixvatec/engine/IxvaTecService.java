package com.ixvatec.engine;

import com.ixvatec.engine.model.CalculationRequest;
import com.ixvatec.engine.model.CalculationSubmissionResult;
import com.ixvatec.engine.model.TaskStatusResponse;

/**
 * The cutting engine as the app sees it: tasks are submitted, polled and may be stopped.
 */
public interface IxvaTecService {

    /**
     * Sets the size of the worker thread pool; safe to call again.
     */
    void init(int nbrThreads);

    void setCutListLogger(CutListLogger cutListLogger);

    /**
     * When false, a client whose task is still running is refused a second one (status "3").
     */
    void setAllowMultipleTasksPerClient(boolean allowMultipleTasksPerClient);

    /**
     * Answers at once: "0" with a task id, or a refusal code ("1" no usable panel, "2" no usable
     * stock panel, "3" client busy, "4" invalid request) without one.
     */
    CalculationSubmissionResult submitTask(CalculationRequest calculationRequest);

    /**
     * Null for an unknown id.
     */
    TaskStatusResponse getTaskStatus(String taskId);

    /**
     * Ends the task, keeping the best plan found so far.
     */
    void stopTask(String taskId);
}
