/*
 * Holds a workflow id and a task id and converts them to and from the string "workflowId|taskId".
 * The string constructor splits on a literal pipe, so toString output parses back to the same two
 * ids.
 */
package com.torrotix.air.workflow;

import com.torrotix.commons.util.Check;

import java.io.Serializable;
import java.util.UUID;
import java.util.regex.Pattern;

public final class Continuation
        implements Serializable {
    private static final long serialVersionUID = 0L;
    private final UUID workflowId;
    private final UUID taskId;
    
    Continuation(UUID workflowId, UUID taskId) {
        Check.nonNull(workflowId,  "workflowId");
        Check.nonNull(taskId,      "taskId");
        this.workflowId = workflowId;
        this.taskId     = taskId;
    }
    
    public Continuation(String continuation) {
        // Pattern.quote is needed because split takes a regex, and a bare | would split between
        // every character.
        String[] parts = continuation.split(Pattern.quote("|"));
        this.workflowId = UUID.fromString(parts[0]);
        this.taskId = UUID.fromString(parts[1]);
    }
    public String toString() {
        return  workflowId +"|"+ taskId;
    }
    
    public UUID getWorkflowId() {
        return workflowId;
    }
    public UUID getTaskId() {
        return taskId;
    }
    
}
