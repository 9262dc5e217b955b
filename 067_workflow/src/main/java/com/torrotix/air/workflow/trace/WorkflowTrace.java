/*
 * Wraps the root ActivityTrace of one workflow run together with the run's trace id and paused
 * flag. A snapshot comes from a live workflow through fromWorkflow or from stored JSON through
 * TraceJSONReader. Status and result are read from the root activity, and lookups by id or name
 * are handed to the root's recursive search.
 */
package com.torrotix.air.workflow.trace;

import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.air.workflow.Workflow;
import com.torrotix.air.workflow.WorkflowImpl;

import java.util.UUID;

public class WorkflowTrace {
    
    public static WorkflowTrace fromWorkflow(Workflow workflow) {
        // The workflow must be a WorkflowImpl, because the root execution context is only reached
        // through that class. Any other type throws ClassCastException.
        WorkflowImpl workflowImpl = (WorkflowImpl) workflow;
        WorkflowTrace result = new WorkflowTrace();
        result.id = workflow.getTraceId();
        result.paused = workflow.isPaused();
        result.root = ActivityTrace.fromExecutionContext(workflowImpl.getRootExecutionContext(), 
                result, null);
        
        return result;
    }

    UUID id;
    ActivityTrace root;
    
    boolean paused = false;
    
    WorkflowTrace() {
        super();
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + getId();
    }
    
    public UUID getId() {
        return this.id;
    }
    
    public ActivityTrace getRoot() {
        return this.root;
    }
    
    /**
     * Requires root to be set. Unlike getStatus and getResult, this method does not check root for
     * null.
     */
    public ActivityTrace getActivityTraceById(UUID activityTraceId) {
        return root.getActivityTraceById(activityTraceId);
    }
    
    public ActivityTrace getActivityTraceByName(String activityTraceName) {
        return root.getActivityTraceByName(activityTraceName);
    }
    
    /**
     * Returns null when there is no root activity. Otherwise it returns the root's status, which
     * stands for the whole workflow.
     */
    public ExecutionStatus getStatus() {
        ExecutionStatus result = null;
        
        if (root != null) {
            result = root.getStatus();
        }
        
        return result;
    }
    
    public ExecutionResult getResult() {
        ExecutionResult result = null;
        
        if (root != null) {
            result = root.getResult();
        }
        
        return result;
    }
    
    public boolean isPaused() {
        return paused;
    }
}
