/*
 * Holds the state of one running workflow: a root ExecutionContext built around the root Activity,
 * a pause flag, event listeners, a map of registered child contexts and a counter. WorkflowRecord
 * serializes the whole instance between runs, but the store and runtime fields are transient, so
 * after each load reinitTransients must be called before anything stores dispatched tasks or
 * queues post-commit work. WorkflowRuntime drives the public start, pause, resume and cancel
 * calls. Code outside this file calls addContext, tick, addDispatchedTask and completed as
 * activities are traversed.
 */
package com.torrotix.air.workflow;

import com.torrotix.air.workflow.persistence.WorkflowRuntimeStore;
import com.torrotix.persistence.IDGenerator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.log4j.Logger;

public class WorkflowImpl implements Workflow, Serializable {
    private static final long serialVersionUID = 0L;
    private static final Logger log = Logger.getLogger(WorkflowImpl.class);
    
    /**
     * Set only when the object is first built; deserialization restores the saved value instead of
     * generating a new one, so the id stays stable across loads.
     */
    private UUID id = IDGenerator.createID();
    private ExecutionContext context;
    private boolean paused;
    private List<WorkflowEventListener> eventListeners;
    /**
     * Holds only contexts that registered through addContext; lookupContext checks the root
     * context separately before consulting this map.
     */
    private Map<UUID, ExecutionContext> id2context = new HashMap<UUID, ExecutionContext>();
    /**
     * Counter handed out by tick; it is serialized with the workflow, so the sequence continues
     * after a reload instead of restarting at zero.
     */
    private long clock;
    
    /** The runtime persistence service used for this instance, purposely made transient. */
    private transient WorkflowRuntimeStore store;
    /** The workflow runtime used for this workflow. */
    private transient WorkflowRuntime runtime;
    
    /**
     * The transients are set first, so the store and runtime are already in place when the root
     * context is built and initialized with this workflow as its owner.
     */
    WorkflowImpl(Activity root, Properties props, Map<String, Serializable> runtimeData, WorkflowRuntimeStore store, WorkflowRuntime runtime) {
        reinitTransients(store, runtime);
        this.context = new ExecutionContext(this, null, root);
        // A null props skips the copy; keys and values are converted with toString, so an Integer
        // value 5 is stored as the string "5".
        if (props != null) {
            for (Map.Entry<Object, Object> e : props.entrySet()) {
                String key = e.getKey().toString();
                String value = e.getValue().toString();
                this.context.setRuntimeProperty(key, value);
            }
        }
        
        // A null runtimeData map is skipped; a key whose value is null still gets an entry.
        if (runtimeData != null) {
            for (String name : runtimeData.keySet()) {
                this.context.setRuntimeDataEntry(name, runtimeData.get(name));
            }
        }
        
        // Runs only after all properties and data entries are set, so initialization sees the
        // complete environment.
        this.context.initialize();
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + getId();
    }

    
    //**********************************************************************************************
    // WORKFLOW
    //**********************************************************************************************
    
    public void cancel() {
        if (log.isDebugEnabled()) {
            log.debug("Canceling root ExecutionContext " + this.context.getId());
        }
        
        // Calling resume afterwards clears the pause flag while the result is still NONE, so a
        // paused workflow can go on processing the work that cancellation produces.
        this.context.cancelActivity();
        resume();
    }
    
    public ExecutionResult getExecutionResult() {
        return this.context.getExecutionResult();
    }

    public ExecutionStatus getExecutionStatus() {
        return this.context.getExecutionStatus();
    }

    public UUID getId() {
        return this.id;
    }
    
    /**
     * The trace id is the same value as the workflow id.
     */
    public UUID getTraceId() {
        return this.id;
    }

    public boolean isCompleted() {
        return (getExecutionStatus() == ExecutionStatus.CLOSED);
    }

    public void pause() {
        // Pausing is ignored once the root context has a result other than NONE;
        // WorkflowRuntime.executeWorkflow reads this flag to hold back stored tasks.
        if (this.context.getExecutionResult().equals(ExecutionResult.NONE)) {
            this.paused = true;
        }
    }

    public void resume() {
        // Same guard as pause: once a result is set, the flag stays as it was.
        if (this.context.getExecutionResult().equals(ExecutionResult.NONE)) {
            this.paused = false;
        }
    }

    public void start() {
        if (log.isDebugEnabled()) {
            log.debug("Executing root ExecutionContext " + this.context.getId());
        }
        
        this.context.executeActivity();
    }
    
    /**
     * The list is created on first use, so it stays null until a listener is added; duplicates are
     * kept. Listeners are part of the serialized state, so they are saved along with the workflow.
     */
    public void addWorkflowEventListener(WorkflowEventListener listener) {
        if (this.eventListeners == null) {
            this.eventListeners = new ArrayList<WorkflowEventListener>();
        }
        
        this.eventListeners.add(listener);
        // Gives the listener a back-reference to this workflow after it has been registered.
        listener.setWorkflow(this);
    }
    
    //**********************************************************************************************
    // OTHER
    //**********************************************************************************************
    
    long tick() {
        // Post-increment: the first call returns 0 and leaves the clock at 1, the next returns 1,
        // and so on.
        return this.clock++;
    }
    
    /** Invoked when the workflow has just completed. */
    void completed() {
        if (log.isDebugEnabled()) {
            log.debug("Workflow " + this.id + " completed.");
        }
        
        // One event, with this workflow as its source, is shared by all listeners, which are
        // called in registration order.
        EventObject event = new EventObject(this);
        
        if (this.eventListeners != null) {
            for (WorkflowEventListener listener : this.eventListeners) {
                listener.onCompleted(event);
            }
        }
    }
    
    
    /** Invoked by contexts during activity node traversal to register themselves. */
    void addContext(ExecutionContext context) {
        // A second context with the same id replaces the earlier entry.
        this.id2context.put(context.getId(), context);
    }
    
    void addDispatchedTask(DispatchedTask dispatchedTask) {
        // When no store is attached, the task is simply not stored.
        WorkflowRuntimeStore s = store;
        if (s != null) {
            s.storeDispatchedTask(dispatchedTask);
        }
    }
    
    Activity getRootActivity() {
        return context.getActivity();
    }
    
    ExecutionContext lookupContext(UUID id) {
        // The root context is checked first; an id that matches neither the root nor the map gives
        // null.
        if (context.getId().equals(id)) {
            return context;
        }
        return id2context.get(id);
    }
    
    //**********************************************************************************************
    // PROPERTIES
    //**********************************************************************************************
    
    public boolean isPaused() {
        return this.paused;
    }
   
    public ExecutionContext getRootExecutionContext() {
        return context;
    }
    
    void setRootExecutionContext(ExecutionContext rootExecutionContext) {
        this.context = rootExecutionContext;
    }
    
    List<WorkflowEventListener> getEventListeners() {
        return eventListeners;
    }
    
    WorkflowRuntime getRuntime() {
        return runtime;
    }
    
    //**********************************************************************************************
    // PERSISTENCE
    //**********************************************************************************************
    
    /**
     * Reinitializes this instance's persistence service. This instance is runtime-agnostic, and it
     * therefore needs to be reinitialized each time it is loaded.
     */
    void reinitTransients(WorkflowRuntimeStore ps, WorkflowRuntime ws) {
        // Must be called after every deserialization, because both fields come back null.
        this.store = ps;
        this.runtime = ws;
    }
    
    /** Queues work to occur post-commit. */
    void queuePostCommitWork(Runnable r) {
        if (r != null) {
            // A null runnable is ignored; otherwise a store must already be attached through
            // reinitTransients.
            store.getTransactionManager().queuePostCommitWork(r);
        }
    }
    
    /** Queues work to occur after other post-commit work has occured. */
    void queueFinallyWork(Runnable r) {
        if (r != null) {
            store.getTransactionManager().queueFinallyWork(r);
        }
    }
    
}
