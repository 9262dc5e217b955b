/*
 * Rebuilds WorkflowTrace and ActivityTrace trees from JSON text of the kind TraceJSONWriter
 * produces. The public entry point reads the stored format number, picks the decoding step and
 * then calls the private builder. The private builder walks the activity JSON recursively. The
 * format also decides whether property values are kept or replaced with a mask. Parse errors
 * inside the tree builders are rethrown as RuntimeException. An unknown format raises
 * WorkflowTraceFormatException.
 */
package com.torrotix.air.workflow.trace;

import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class TraceJSONReader {
    
    /**
     * Format 0 is parsed as plain JSON text. Formats 1 and 2 go through CryptStringUtil.decrypt
     * first. Any other number is rejected before parsing starts.
     */
    public WorkflowTrace getWorkflowTraceFromJSON(String workflowJson, Integer format) throws JSONException, 
            GeneralSecurityException, WorkflowTraceFormatException {
        JSONObject obj;
        // A null format means the record predates the format column, so it is read as format 0.
        if (format == null) {
            format = 0;
        }
        
        switch (format) {
            case (0): {
                obj = new JSONObject(workflowJson);
                break;
            }
            case (1): 
            //fall through
            case (2): {
                obj = new JSONObject(CryptStringUtil.decrypt(workflowJson));
                break;
            }
            default: {
                throw new WorkflowTraceFormatException("Unknown format: " + format);
            }
        }
        
        return getWorkflowTraceFromJSON(obj, format);
    }
    
    /**
     * The workflow trace object is created before its activity tree, so every ActivityTrace can
     * point back to it.
     */
    private WorkflowTrace getWorkflowTraceFromJSON(JSONObject workflowJson, Integer format) {
        WorkflowTrace result = null;
        
        try {
            String traceIdString = workflowJson.getString("id");
            UUID traceId = UUID.fromString(traceIdString);
            // The "paused" key is required here; getBoolean throws a JSONException if it is
            // missing, and that exception surfaces as a RuntimeException.
            boolean paused = Boolean.TRUE.equals(workflowJson.getBoolean("paused"));
            JSONObject rootActivityJson = workflowJson.getJSONObject("rootActivityTrace");
            
            result = new WorkflowTrace();
            result.id = traceId;
            result.paused = paused;
            
            // Formats 0 and 1 have their property values masked, and format 2 keeps them. For
            // example, format 1 gives 1 < 2, which is true, so values are masked.
            result.root = getActivityTraceFromJson(rootActivityJson, result, null, format.intValue() < 2);
        }
        catch (JSONException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        
        return result;
    }

    /**
     * This public variant always masks property values, whatever format the JSON came from.
     */
    public ActivityTrace getActivityTraceFromJson(JSONObject activityJson, WorkflowTrace workflowTrace, 
                                                  ActivityTrace parent) {
        return getActivityTraceFromJson(activityJson, workflowTrace, parent, true);
    }
    
    /**
     * Required keys are id, activityClassName, children and properties. Name, dates, status and
     * result are optional and become null when absent. The masking flag is passed unchanged to
     * every child.
     */
    private ActivityTrace getActivityTraceFromJson(JSONObject activityJson, WorkflowTrace workflowTrace, 
                                                  ActivityTrace parent, boolean obfuscateProperties) {
        ActivityTrace result = null;
        
        try {
            String traceIdString = activityJson.getString("id");
            UUID traceId = UUID.fromString(traceIdString);
            // A missing name becomes null rather than an empty string.
            String name = activityJson.optString("name", null);
            String activityClassName = activityJson.getString("activityClassName");
            
            Date startDate = null;
            if (activityJson.has("startDate")) {
                startDate = new Date(activityJson.getLong("startDate"));
            }
            
            Date endDate = null;
            if (activityJson.has("endDate")) {
                endDate = new Date(activityJson.getLong("endDate"));
            }
            
            ExecutionStatus status = null;
            if (activityJson.has("status")) {
                // valueOf throws IllegalArgumentException for a status text that is not an enum
                // constant, and that exception is not wrapped here.
                status = ExecutionStatus.valueOf(activityJson.getString("status"));
            }
            
            ExecutionResult execResult = null;
            if (activityJson.has("result")) {
                execResult = ExecutionResult.valueOf(activityJson.getString("result"));
            }
            
            JSONArray childrenJson = activityJson.getJSONArray("children");
            JSONObject propertiesJson = activityJson.getJSONObject("properties");
            
            result = new ActivityTrace();
            result.id = traceId;
            result.name = name;
            result.activityClassName = activityClassName;
            result.startDate = startDate;
            result.endDate = endDate;
            result.status = status;
            result.result = execResult;
            result.workflowTrace = workflowTrace;
            result.parent = parent;
            
            // Children are built before this node's properties are filled in, but each child
            // already holds its parent reference.
            for (int i = 0; i < childrenJson.length(); i++) {
                JSONObject childJson = childrenJson.getJSONObject(i);
                ActivityTrace childTrace = 
                        getActivityTraceFromJson(childJson, workflowTrace, result, obfuscateProperties);
                result.children.add(childTrace);
            }
            
            Iterator<String> keys = propertiesJson.keys();
            // These exact keys are kept readable when masking is on, together with any key that
            // starts with activity., edge_ or offset_, or ends with .id.
            Set<String> stringsToLeave = new HashSet<String>();
            stringsToLeave.add("activityId");
            stringsToLeave.add("working.dir");
            stringsToLeave.add("pluginId");
            stringsToLeave.add("displayName");
            stringsToLeave.add("snapshotId");
            stringsToLeave.add("environmentId");
            stringsToLeave.add("taskId");
            stringsToLeave.add("process.name");
            stringsToLeave.add("roleId");
            stringsToLeave.add("childRequestId");
            while (keys.hasNext()) {
                String key = keys.next();
                String value = propertiesJson.getString(key);
                // With masking on, every other key is still kept but its value is replaced by a
                // fixed placeholder.
                if (obfuscateProperties) {
                    if (key.startsWith("activity.") || key.endsWith(".id") || key.startsWith("edge_") || 
                            key.startsWith("offset_") || stringsToLeave.contains(key)) {
                        result.properties.put(key, value);
                    }
                    else {
                        result.properties.put(key, "****");
                    }
                }
                else {
                    result.properties.put(key, value);
                }
            }
            
        }
        catch (JSONException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        
        return result;
    }
}
