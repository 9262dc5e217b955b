/*
 * Turns a WorkflowTrace and its ActivityTrace tree into a Jettison JSONObject that has the layout
 * TraceJSONReader expects. The workflow object holds the id, the paused flag and the root
 * activity. Each activity is written recursively with its children nested in a "children" array.
 * JSONException is rethrown as RuntimeException.
 */
package com.torrotix.air.workflow.trace;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class TraceJSONWriter {
    
    public JSONObject getWorkflowTraceJSON(WorkflowTrace workflowTrace) {
        JSONObject result = new JSONObject();
        
        try {
            result.put("id", workflowTrace.getId());
            result.put("paused", workflowTrace.isPaused());
            result.put("rootActivityTrace", getActivityTraceJson(workflowTrace.getRoot()));
        }
        catch (JSONException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        
        return result;
    }
    
    /**
     * Writes one activity and, recursively, its whole subtree. Dates are stored as epoch
     * milliseconds, so the reader can rebuild them with new Date(long).
     */
    public JSONObject getActivityTraceJson(ActivityTrace activityTrace) {
        JSONObject result = new JSONObject();
        
        try {
            result.put("id", activityTrace.getId());
            result.put("name", activityTrace.getName());
            result.put("activityClassName", activityTrace.getActivityClassName());
            // A date key is written only when a date is set, and the reader treats a missing key
            // as null.
            if (activityTrace.getStartedOn() != null) {
                result.put("startDate", activityTrace.getStartedOn().getTime());
            }
            
            if (activityTrace.getEndedOn() != null) {
                result.put("endDate", activityTrace.getEndedOn().getTime());
            }
            
            result.put("status", activityTrace.getStatus());
            result.put("result", activityTrace.getResult());
            
            // The "children" and "properties" keys are always written, even when empty, because
            // the reader requires both.
            JSONArray childrenJson = new JSONArray();
            for (ActivityTrace child : activityTrace.getChildren()) {
                childrenJson.put(getActivityTraceJson(child));
            }
            result.put("children", childrenJson);
            
            JSONObject properties = new JSONObject();
            for (String key : activityTrace.getPropertyNames()) {
                properties.put(key, activityTrace.getPropertyValue(key));
            }
            result.put("properties", properties);
            
        }
        catch (JSONException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        
        return result;
    }
}
