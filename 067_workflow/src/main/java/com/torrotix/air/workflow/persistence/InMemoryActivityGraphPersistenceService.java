/*
 * Keeps activity graphs in a concurrent map keyed by the string form of the root activity's UUID.
 * Persisting and restoring need no serialization, and graphs live only as long as this object.
 */
package com.torrotix.air.workflow.persistence;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class InMemoryActivityGraphPersistenceService extends ActivityGraphStore {
    

    
    private Map<String, ActivityGraph> id2graph = 
            new ConcurrentHashMap<String, ActivityGraph>();

    @Override
    public ActivityGraph restoreActivityGraph(String idString) {
        return id2graph.get(idString);
    }

    @Override
    public String persistActivityGraph(ActivityGraph graph) {
        String id = getStorageIdForGraph(graph); 
        id2graph.put(id, graph);
        return id;
    }

    /**
     * Package-level so the cleanup listener can drop a finished workflow's graph; removing an
     * absent id does nothing.
     */
    void deleteActivityGraph(String idString) {
        id2graph.remove(idString);
    }


    String getStorageIdForGraph(ActivityGraph graph) {
        Activity rootActivity = graph.getRootActivity();
        UUID id = rootActivity.getId();
        return id.toString();
    }

}
