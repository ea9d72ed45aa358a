/*
 * Interface the engine reports through: one general log call carrying client id, execution id,
 * level, tag, message and version, plus calls for a task's client and for a finished task. The
 * info, warn, error and fatal families are overloads that add client id, execution id and tag in
 * turn; error and fatal also take a Throwable.
 */
package com.ixvatec.engine;

import com.ixvatec.engine.model.ClientInfo;
import com.ixvatec.engine.model.Task;

/**
 * Reports of the engine: log lines, the client of a submitted task and the end of a task.
 */
public interface CutListLogger {

    void log(String clientId, String executionId, String level, String tag, String msg, String version);
    /**
     * IxvaTecServiceImpl calls this once per accepted task, at submission.
     */
    void logClient(ClientInfo clientInfo);
    /**
     * IxvaTecServiceImpl calls this after the task has ended, whether finished, stopped or failed.
     */
    void logExecution(Task task);
    void info(String msg);
    void info(String clientId, String msg);
    void info(String clientId, String executionId, String msg);
    void info(String clientId, String executionId, String tag, String msg);
    void warn(String msg);
    void warn(String clientId, String msg);
    void warn(String clientId, String executionId, String msg);
    void warn(String clientId, String executionId, String tag, String msg);
    void error(String msg);
    void error(String clientId, String msg);
    void error(String clientId, String executionId, String msg);
    void error(String clientId, String executionId, String tag, String msg);
    void error(String msg, Throwable t);
    void error(String clientId, String msg, Throwable t);
    void error(String clientId, String executionId, String msg, Throwable t);
    void error(String clientId, String executionId, String tag, String msg, Throwable t);
    void fatal(String msg);
    void fatal(String clientId, String msg);
    void fatal(String clientId, String executionId, String msg);
    void fatal(String clientId, String executionId, String tag, String msg);
    void fatal(String msg, Throwable t);
    void fatal(String clientId, String msg, Throwable t);
    void fatal(String clientId, String executionId, String msg, Throwable t);
    void fatal(String clientId, String executionId, String tag, String msg, Throwable t);
}
