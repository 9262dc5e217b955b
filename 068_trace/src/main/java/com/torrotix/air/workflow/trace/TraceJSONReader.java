/*
 * Rebuilds a WorkflowTrace and its tree of ActivityTrace nodes from JSON text, decrypting it first
 * with CryptStringUtil when the format is 1 or 2. The string entry point chooses plain or
 * decrypted parsing, then reads the trace id and paused flag and descends into the root activity.
 * Each activity is built recursively and linked to the shared WorkflowTrace and to its parent.
 * Property values are copied, and most are replaced by "****" unless masking is off, which happens
 * only for format 2.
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
     * Format 0 parses the text as plain JSON, while 1 and 2 decrypt it first. Any other value
     * throws WorkflowTraceFormatException before parsing. GeneralSecurityException can only come
     * from the decryption step.
     */
    public WorkflowTrace getWorkflowTraceFromJSON(String workflowJson, Integer format)
            throws JSONException, GeneralSecurityException, WorkflowTraceFormatException {
        // A missing format is treated as 0.
        if (format == null) {
            format = 0;
        }
        JSONObject obj = null;
        switch (format) {
            case 0:
                obj = new JSONObject(workflowJson);
                break;
            case 1:
            case 2:
                obj = new JSONObject(CryptStringUtil.decrypt(workflowJson));
                break;
            default:
                throw new WorkflowTraceFormatException("Unknown format: " + format);
        }
        return getWorkflowTraceFromJSON(obj, format);
    }

    /**
     * Requires "id", "paused" and "rootActivityTrace". A missing key becomes a RuntimeException,
     * and a malformed id throws IllegalArgumentException from UUID.fromString.
     */
    private WorkflowTrace getWorkflowTraceFromJSON(JSONObject workflowJson, Integer format) {
        WorkflowTrace result = null;
        try {
            String traceIdString = workflowJson.getString("id");
            UUID traceId = UUID.fromString(traceIdString);

            boolean paused = Boolean.TRUE.equals(workflowJson.getBoolean("paused"));

            JSONObject rootActivityJson = workflowJson.getJSONObject("rootActivityTrace");
            result = new WorkflowTrace();
            result.id = traceId;
            result.paused = paused;

            // Masking is on below format 2: format 0 or 1 gives true, so values come back masked,
            // while format 2 gives false and keeps them as stored.
            result.root = getActivityTraceFromJson(rootActivityJson, result, null, format.intValue() < 2);
        }
        catch (JSONException e) {
            throw new RuntimeException(e.getMessage(), e);
        }

        return result;
    }

    /**
     * Public entry point for one activity subtree; it always masks, whatever format the data came
     * from.
     */
    public ActivityTrace getActivityTraceFromJson(JSONObject activityJson, WorkflowTrace workflowTrace,
            ActivityTrace parent) {
        return getActivityTraceFromJson(activityJson, workflowTrace, parent, true);
    }

    private ActivityTrace getActivityTraceFromJson(JSONObject activityJson, WorkflowTrace workflowTrace,
            ActivityTrace parent, boolean obfuscateProperties) {
        ActivityTrace result = null;
        try {
            String traceIdString = activityJson.getString("id");
            UUID traceId = UUID.fromString(traceIdString);
            // Name is optional and stays null when absent, while activityClassName is required.
            String name = activityJson.optString("name", null);
            String activityClassName = activityJson.getString("activityClassName");

            // Dates, status and result are optional and stay null when absent. Dates are epoch
            // milliseconds, and an unknown status or result name throws IllegalArgumentException,
            // which the JSONException handler does not catch.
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

            // Children are built depth-first in array order, each with this node as parent and the
            // same masking flag, so a whole subtree is masked or unmasked together.
            for (int i = 0; i < childrenJson.length(); i++) {
                JSONObject childJson = childrenJson.getJSONObject(i);
                ActivityTrace childTrace = getActivityTraceFromJson(childJson, workflowTrace, result,
                        obfuscateProperties);
                result.children.add(childTrace);
            }

            Iterator<String> keys = propertiesJson.keys();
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
            stringsToLeave.add("traceIterationProperties");

            while (keys.hasNext()) {
                String key = keys.next();
                String value = propertiesJson.getString(key);
                if (obfuscateProperties) {
                    // For example, "step.id" or "activity.x" keep their value, while a key like
                    // "password" becomes "****".
                    if (key.startsWith("activity.")
                            || key.endsWith(".id")
                            || key.startsWith("edge_")
                            || key.startsWith("offset_")
                            || stringsToLeave.contains(key)) {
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
