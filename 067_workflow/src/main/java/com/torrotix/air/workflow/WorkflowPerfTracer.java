/*
 * Timing hooks around the stages of a workflow's life, keyed by workflow id; most stages come as a
 * will/did pair, and the continue hooks also receive the dispatched task id.
 */
package com.torrotix.air.workflow;

import java.util.UUID;

public interface WorkflowPerfTracer {
    
    void didStartWorkflow(UUID workflowId);
    
    void willLoadWorkflow(UUID workflowId);
    
    void didLoadWorkflow(UUID workflowId);
    
    void willContinueWorkflow(UUID workflowId, UUID taskId);
    
    void didContinueWorkflow(UUID workflowId, UUID taskId);
    
    void willSaveWorkflow(UUID workflowId);
    
    void didSaveWorkflow(UUID workflowId);
    
    void willCompleteWorkflow(UUID workflowId);
    
    void didCompleteWorkflow(UUID workflowId);
    
    void willDeleteWorkflow(UUID workflowId);
    
    void didDeleteWorkflow(UUID workflowId);
    
}
