package com.torrotix.air.workflow;

import java.io.Serializable;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

/**
 * Listens for changes in workflow state.
 */
public abstract class WorkflowEventListener implements Serializable {
    private static final long serialVersionUID = 0L;
    private WorkflowImpl workflow;
    private Map<String, String> properties = new HashMap<String, String>();

    /**
     * No-argument constructor for subclasses.
     */
    protected WorkflowEventListener() {
    }

    /**
     * Returns a property from the event listener.
     *
     * @param key the key of the property
     * @return the value of the property
     */
    protected String getProperty(String key) {
        return properties.get(key);
    }

    /**
     * Removes a property from the event listener.
     *
     * @param key the key of the property
     */
    protected void removeProperty(String key) {
        properties.remove(key);
    }

    /**
     * Sets a property on the event listener.
     *
     * @param key the key of the property
     * @param value the value of the property
     */
    protected void setProperty(String key, String value) {
        // A null value removes the key, so getProperty returns null for both unset and cleared
        // keys.
        if (value == null) {
            properties.remove(key);
        }
        else {
            properties.put(key, value);
        }
    }

    /**
     * Implemented by subclasses to receive notification when the workflow
     * has completed.
     */
    public abstract void onCompleted(EventObject event);

    public WorkflowImpl getWorkflow() {
        return workflow;
    }

    /**
     * Package-private, so only this package can bind the listener; getWorkflow returns null until
     * it is bound.
     */
    void setWorkflow(WorkflowImpl workflow) {
        this.workflow = workflow;
    }
}
