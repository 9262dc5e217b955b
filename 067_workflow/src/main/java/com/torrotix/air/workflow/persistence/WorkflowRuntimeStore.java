package com.torrotix.air.workflow.persistence;

import com.torrotix.air.workflow.DispatchedTask;
import com.torrotix.air.workflow.WorkflowRecord;
import com.torrotix.air.workflow.trace.WorkflowMetadata;
import com.torrotix.air.workflow.trace.WorkflowTrace;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An object store for retrieving data related to a running 
 * workflow.
 *
 */
public interface WorkflowRuntimeStore {

    /**
     * True if a given throwable was caused by a StaleStateException or other
     * exception indicating concurrent modification
     */
    boolean isCausedByConcurrentModification(Throwable t);

    /**
     * Callers use begin, then commit, then end in a finally block. end runs the finally work
     * whether or not commit ran.
     */
    public TransactionManager getTransactionManager();

    WorkflowRecord loadWorkflowRecord(UUID id);

    WorkflowMetadata loadWorkflowMetadata(UUID id);
    
    void storeWorkflowRecord(WorkflowRecord record);

    /**
     * Removes the running record and keeps a trace of the workflow. An unknown id does nothing.
     */
    void deleteWorkflowRecordAndWriteTrace(UUID id);

    DispatchedTask loadDispatchedTask(UUID id);

    void storeDispatchedTask(DispatchedTask task);

    void deleteDispatchedTask(UUID id);
    
    void deleteAllDispatchedTasks(UUID id);

    /**
     * Highest-priority dispatched task of the workflow, or null if there is none.
     */
    DispatchedTask loadNextDispatchedTask(UUID workflowId);

    /**
     * Number of tasks for the workflow.
     */
    int loadDispatchedTaskCount(UUID workflowId);

    WorkflowTrace loadWorkflowTrace(UUID id);

    List<WorkflowTrace> loadExecutingWorkflowTraces();

    Map<UUID, WorkflowTrace> loadWorkflowTraces(List<UUID> ids);

    public interface TransactionManager {
        void begin();

        void end();

        void commit();

        /** Queue work to be performed after a successful commit */
        void queuePostCommitWork(Runnable r);

        /** Queue work to be performed regardless of commit or rollback */
        void queueFinallyWork(Runnable r);
    }

}
