/*
 * Process-wide holder for the current WorkflowPerfTracer. It starts with a no-op tracer, so get
 * never returns null and callers can invoke hooks without checks. set replaces the tracer, and
 * Check.nonNull stops a null from being installed.
 */
package com.torrotix.air.workflow;

import com.torrotix.commons.util.Check;

import java.util.UUID;

/**
 * Simple holder for workflow perf tracing.
 */
public class WorkflowPerfTracerLookup {
    /**
     * The field is volatile, so a tracer installed by set on one thread is seen by runtime threads
     * that call get later.
     */
    private static volatile WorkflowPerfTracer instance = new NoOp();
    
    public static WorkflowPerfTracer get() {
        return instance;
    }
    
    public static void set(WorkflowPerfTracer t) {
        Check.nonNull(t);
        instance = t;
    }
    
    /**
     * Every hook has an empty body, so tracing costs nothing until a real tracer is set.
     */
    private static class NoOp implements WorkflowPerfTracer {
        
        public void willSaveWorkflow(UUID workflowId) {}
        
        public void didSaveWorkflow(UUID workflowId) {}
        
        public void didStartWorkflow(UUID workflowId) {}
        
        public void willLoadWorkflow(UUID workflowId) {}
        
        public void didLoadWorkflow(UUID workflowId) {}
        
        public void willContinueWorkflow(UUID workflowId, UUID taskId) {}
        
        public void didContinueWorkflow(UUID workflowId, UUID taskId) {}
        
        public void willCompleteWorkflow(UUID workflowId) {}
        
        public void didCompleteWorkflow(UUID workflowId) {}
        
        public void willDeleteWorkflow(UUID workflowId) {}
        
        public void didDeleteWorkflow(UUID workflowId) {}
        
    }
    
}
