package com.torrotix.air.workflow.persistence;

import com.torrotix.air.workflow.ActivityGraph;

/**
 * Base class for stores that persist activity graphs under a string id
 * and restore them by that id.
 */

public abstract class ActivityGraphStore {
    /**
     * Subclasses choose the id; both in-memory stores use the string form of the root activity's
     * UUID.
     */
    public ActivityGraphStore() {
        super();
    }
    
    /**
     * Persist an activity graph and return the id.
     * 
     * @param ag Activity graph to persist.
     * @return String id for the persisted graph.
     */
    public abstract String persistActivityGraph(ActivityGraph ag);
    
    /**
     * Retrieve an activity graph.
     * 
     * @param id of the graph.
     * @return ActivityGraph the ActivityGraph represented by the id.  
     */
    public abstract ActivityGraph restoreActivityGraph(String id);
}
