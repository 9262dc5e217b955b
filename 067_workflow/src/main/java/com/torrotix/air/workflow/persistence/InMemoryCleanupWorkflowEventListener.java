/*
 * Removes a workflow's activity graph from the in-memory graph store once the workflow completes.
 * The constructor resolves the graph's storage id through the runtime's store. onCompleted
 * resolves the store again and deletes that id. Both paths need the runtime's store to be an
 * InMemoryActivityGraphPersistenceService, or the cast throws ClassCastException.
 */
package com.torrotix.air.workflow.persistence;

import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.WorkflowEventListener;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.air.workflow.WorkflowRuntimeLookup;
import com.torrotix.commons.util.Check;

import java.util.EventObject;

public class InMemoryCleanupWorkflowEventListener extends WorkflowEventListener {
 

    
    private static final long serialVersionUID = 1L;
    
    private final WorkflowRuntimeLookup runtimeLookup;
    private final String graphId;
    
    
    public InMemoryCleanupWorkflowEventListener(
            WorkflowRuntimeLookup runtimeLookup, 
            ActivityGraph graph)
    {
        super();
        Check.nonNull(runtimeLookup, "workflow runtime lookup");
        Check.nonNull(graph, "workflow activity graph");
        this.runtimeLookup = runtimeLookup;
        
        InMemoryActivityGraphPersistenceService service = 
                getInMemoryActivityGraphPersistenceService();
        
        // Only the id is kept, and it is computed the same way persistActivityGraph keys the
        // graph, so the deletion removes the entry that was stored.
        this.graphId = service.getStorageIdForGraph(graph);
    }
    
    @Override
    public void onCompleted(EventObject eventObject) {
        InMemoryActivityGraphPersistenceService service = 
                getInMemoryActivityGraphPersistenceService();

        service.deleteActivityGraph(graphId);
    }
    
    /**
     * The store is fetched from the current runtime on each call rather than cached in a field.
     */
    InMemoryActivityGraphPersistenceService getInMemoryActivityGraphPersistenceService() {
        WorkflowRuntime runtime = runtimeLookup.getWorkflowRuntime();
        ActivityGraphStore activityGraphPersistenceService =
                runtime.getActivityGraphPersistenceService();
        
        InMemoryActivityGraphPersistenceService service = 
                (InMemoryActivityGraphPersistenceService) 
                activityGraphPersistenceService;
        
        return service;
    }
    
}
