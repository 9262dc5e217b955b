/*
 * Holds one node of a read-only snapshot tree of workflow activity execution. It is built either
 * from a live ExecutionContext tree through fromExecutionContext or by TraceJSONReader, which
 * fills the package-private fields directly. Each node links to its WorkflowTrace, its parent and
 * its children, so lookups can run down the tree and getRootParent can walk back up. Nodes carry
 * no state shared with the running workflow beyond copied values. Property maps and timestamps are
 * copies, so later changes to the context do not reach the snapshot.
 */
package com.torrotix.air.workflow.trace;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ActivityTrace {
    
    /**
     * Builds the subtree recursively in depth-first order. The new node is passed as the parent of
     * each child before the node itself is returned, so every child's parent link points at a
     * fully built node. Timestamps stay null when the context has not started or ended.
     */
    public static ActivityTrace fromExecutionContext(ExecutionContext ctx, WorkflowTrace workflowTrace, 
                                                     ActivityTrace parent) {
        ActivityTrace result = new ActivityTrace();
        Activity activity = ctx.getActivity();
        result.id = ctx.getTraceId();
        result.name = activity.getName();
        result.activityClassName = activity.getClass().getName();
        
        if (ctx.getStartedOn() != null) {
            result.startDate = new Date(ctx.getStartedOn());
        }
        
        if (ctx.getEndedOn() != null) {
            result.endDate = new Date(ctx.getEndedOn());
        }
        
        result.status = ctx.getExecutionStatus();
        result.result = ctx.getExecutionResult();
        result.workflowTrace = workflowTrace;
        result.parent = parent;
        
        // Child order follows the order the context returns its children, and that order is what
        // getChildren and the JSON writer expose.
        for (ExecutionContext childCtx : ctx.getChildExecutionContexts()) {
            result.children.add(fromExecutionContext(childCtx, workflowTrace, result));
        }
        
        // Activity properties go in first so that a context property with the same key overwrites
        // the activity's value.
        result.properties.putAll(activity.getPropertiesCopy());
        result.properties.putAll(ctx.getPropertiesCopy());
        
        return result;
    }

    UUID id;
    String name;
    String activityClassName;
    Date startDate;
    Date endDate;
    ExecutionStatus status;
    ExecutionResult result;
    WorkflowTrace workflowTrace;
    ActivityTrace parent;
    List<ActivityTrace> children = new ArrayList<ActivityTrace>();
    Map<String, String> properties = new HashMap<String, String>();
    
    ActivityTrace() {
        super();
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + getId();
    }
    
    public UUID getId() {
        return this.id;
    }
    
    public WorkflowTrace getWorkflowTrace() {
        return this.workflowTrace;
    }
    
    /**
     * Searches depth-first, pre-order, and returns the first node whose id matches, or null if
     * none does. The argument must not be null, because equals is called on it.
     */
    public ActivityTrace getActivityTraceById(UUID activityTraceId) {
        ActivityTrace result = null;
        
        // A match on this node ends the search before any child is visited.
        if (!activityTraceId.equals(this.id)) {
            for (ActivityTrace child : this.children) {
                result = child.getActivityTraceById(activityTraceId);
                if (result != null) {
                    break;
                }
            }
        }
        else {
            result = this;
        }
        
        return result;
    }
    
    /**
     * Works the same way as the id lookup, but compares names. Names need not be unique, so it
     * returns the first match in pre-order. A node read from JSON with no name simply never
     * matches.
     */
    public ActivityTrace getActivityTraceByName(String activityTraceName) {
        ActivityTrace result = null;
        
        if (!activityTraceName.equals(this.name)) {
            for (ActivityTrace child : this.children) {
                result = child.getActivityTraceByName(activityTraceName);
                if (result != null) {
                    break;
                }
            }
        }
        else {
            result = this;
        }
        
        return result;
    }
    
    public String getName() {
        return this.name;
    }
    
    public String getActivityClassName() {
        return this.activityClassName;
    }
    
    public ActivityTrace getParent() {
        return this.parent;
    }
    
    /**
     * Recurses through the parent links until it reaches a node with no parent, which is the
     * workflow's root activity.
     */
    public ActivityTrace getRootParent() {
        return (this.parent == null) ? this : this.parent.getRootParent();
    }
    
    public List<ActivityTrace> getChildren() {
        return Collections.unmodifiableList(children);
    }
    
    public Date getStartedOn() {
        return this.startDate;
    }
    
    public Date getEndedOn() {
        return this.endDate;
    }
    
    /**
     * When the trace has not ended, the current clock is used, so a running activity reports its
     * elapsed time so far. A missing start makes start equal to end, which gives 0. For example,
     * start 1000 and end 4500 give 3500.
     */
    public long getDurationInMillis() {
        long result = 0;
        long endTime = (this.getEndedOn() != null)
                ? this.getEndedOn().getTime()
                : System.currentTimeMillis();
        long startTime = (this.getStartedOn() != null)
                ? this.getStartedOn().getTime()
                : endTime;
        
        result = endTime - startTime;
        
        return result;
    }
    
    public ExecutionStatus getStatus() {
        return this.status;
    }
    
    public ExecutionResult getResult() {
        return this.result;
    }
    
    public Collection<String> getPropertyNames() {
        return this.properties.keySet();
    }
    
    public String getPropertyValue(String key) {
        return this.properties.get(key);
    }
    
    /**
     * Returns this node, if it matches, followed by all matching descendants in pre-order. The
     * class is resolved from the recorded name, so subclasses of a given class count as matches.
     * With no classes given, the result is empty.
     */
    public List<ActivityTrace> getDescendantsWithClass(Class<?> ... classes) {
        List<ActivityTrace> result = new ArrayList<ActivityTrace>();
        
        for (Class<?> clazz : classes) {
            try {
                // If the recorded class cannot be loaded, this node is skipped but its children
                // are still searched.
                Class<?> thisTraceClass = Class.forName(activityClassName);
                if (clazz.isAssignableFrom(thisTraceClass)) {
                    result.add(this);
                    // Stopping after the first matching class keeps a node from being added twice
                    // when several of the given classes match it.
                    break;
                }
            }
            catch (ClassNotFoundException e) {
                // ignore
            }
        }

        if (children != null) {
            for (ActivityTrace child : children) {
                result.addAll(child.getDescendantsWithClass(classes));
            }
        }
        
        return result;
    }
}
