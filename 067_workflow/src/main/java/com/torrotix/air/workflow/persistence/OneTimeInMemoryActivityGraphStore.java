package com.torrotix.air.workflow.persistence;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In memory store for activity graph that allows for only a single
 * read of the graph.
 *
 * The single read does an in-memory lookup and then deletes the entry
 */
public class OneTimeInMemoryActivityGraphStore extends ActivityGraphStore {
    
    private Map<String, ActivityGraph> id2graph = 
            new ConcurrentHashMap<String, ActivityGraph>();

    @Override
    public ActivityGraph restoreActivityGraph(String idString) {
        // The remove makes this a single read: a second restore returns null. Among concurrent
        // callers, only one receives the graph.
        return id2graph.remove(idString);
    }

    @Override
    public String persistActivityGraph(ActivityGraph graph) {
        String id = getStorageIdForGraph(graph); 
        id2graph.put(id, graph);
        return id;
    }
    
    /**
     * Uses the same key as the other in-memory store: the root activity's UUID string.
     */
    String getStorageIdForGraph(ActivityGraph graph) {
        Activity rootActivity = graph.getRootActivity();
        UUID id = rootActivity.getId();
        return id.toString();
    }

}
