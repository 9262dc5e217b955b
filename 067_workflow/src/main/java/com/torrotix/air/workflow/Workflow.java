package com.torrotix.air.workflow;

import java.util.UUID;

/**
 * Handle for one workflow run. Contexts return it from getWorkflow, so activities see only these
 * operations and not the WorkflowImpl methods such as addDispatchedTask that ExecutionContext
 * uses. Status and result use the same enums as execution contexts.
 */
public interface Workflow {
    /**
     * Starts the workflow running.
     */
    public void start() throws Exception;

    /**
     * Cancels the workflow if possible.
     */
    public void cancel() throws Exception;

    /**
     * Pauses the workflow if possible.
     */
    public void pause() throws Exception;

    /**
     * Checks to see if this workflow is paused.
     *
     * @return true if the workflow is paused, false otherwise.
     */
    public boolean isPaused();

    /**
     * Resumes a workflow that was previously paused if possible.
     */
    public void resume() throws Exception;

    /**
     * Returns the unique identifier for this workflow.
     *
     * @return a non-null workflow identity.
     */
    public UUID getId();

    /**
     * Returns the identifier for this workflow.
     *
     * @return a non-null workflow identifier
     */
    public UUID getTraceId();

    /**
     * Returns the final result of this workflow's execution.
     *
     * @return a non-null execution result
     */
    public ExecutionResult getExecutionResult();

    /**
     * Returns the status of the workflow.
     *
     * @return a non-null execution status
     */
    public ExecutionStatus getExecutionStatus();

    /**
     * Adds a listener to the workflow that is notified of workflow events.
     *
     * @param listener an execution event listener
     */
    public void addWorkflowEventListener(WorkflowEventListener listener);

    /**
     * Returns whether this workflow has completed execution.
     *
     * @return true if this workflow is complete; false otherwise.
     */
    public boolean isCompleted();
}
