package com.torrotix.air.workflow;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.persistence.IDGenerator;

import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Transient;

import org.apache.log4j.Logger;

/**
 * Abstract class for steps in a process, containment for other activities and suppliers of behavior in
 * the form of: property based configurability, compensation, fault handling, et al.
 */
public abstract class Activity
        implements Serializable {
    
    /**
     * Logger reference.
     */
    private static final Logger log = Logger.getLogger(Activity.class);
    
    /**
     * Serialversion uid for implicit serialization.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Property output enumeration. 
     */
    private static enum PropertyOutputType {
        /**
         * CLEAR decrypts secure values, RAW returns them as stored (encrypted), and SAFE decrypts
         * and then masks non-empty secure values as "****".
         */
        CLEAR,
        RAW,
        SAFE
    }
    
    /**
     * Uuid for the instance of this activity.
     */
    private UUID id;

    /**
     * Stays null when built with the UUID constructor; setName rejects null.
     */
    private String name;
    /**
     * Starts TRUE in both constructors. A null here makes getEnabledChildren throw when it unboxes
     * the value.
     */
    private Boolean enabled;

    /**
     * Parent Activity reference.
     */
    private Activity parentActivity;
    
    /**
     * Activity graph, container for the activities.
     */
    private ActivityGraph activityGraph;

    /**
     * List of child Activities.
     */
    private List<Activity> children;

    /**
     * Created on the first non-null setProperty call; null means no properties. Values of names
     * listed in securePropNames are held encrypted.
     */
    private Map<String, String> configProps;
    
    /**
     * Names whose values are stored encrypted. Created lazily; membership alone decides encryption
     * on set and decryption on get.
     */
    private Set<String> securePropNames;
    
    /**
     * Constructor taking a UUID for the activity instance.
     * @param uuid the id of the activity instance.
     */
    public Activity(UUID uuid) {
        // The name stays null here, so getDescendantWithName never matches this activity. A null
        // uuid is tolerated by the id check in addChild.
        id = uuid;
        enabled = Boolean.TRUE;
    }
    
    /**
     * Activity base Constructor.
     * @param name Name for this activity instance.
     */
    public Activity(String name) {
        id = IDGenerator.createID();
        setName(name);
        enabled = Boolean.TRUE;
    }
    
    @Override
    public String toString() {
        // Used in the log messages of compensate and handleFault: simple class name, "#", then the
        // id.
        return getClass().getSimpleName() + "#" + getId();
    }

    /**
     * Getter for the activity's UUID.
     * @return the uuid id.
     */
    public UUID getId() {
        return id;
    }
    
    /**
     * Getter for the name of this activity instance.
     * @return Returns the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Setter for the name of the activity instance.
     * @param name The name to set.
     */
    public void setName(String name) {
        if (name == null) {
            throw new IllegalArgumentException("The parameter name must be "
                    + "non-null.");
        }
        
        this.name = name;
    }

    public Boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Getter for the parent activity. May be null for root activities.
     * @return Returns the parentActivity.
     */
    public Activity getParentActivity() {
        return parentActivity;
    }

    /**
     * Setter for the parent activity.
     * @param parentActivity The parentActivity to set.
     */
    public void setParentActivity(Activity parentActivity) {
        // The parent is stored before its graph is copied. The graph, or null when detached, then
        // cascades to the whole subtree through setActivityGraph.
        this.parentActivity = parentActivity;
        
        if (parentActivity == null) {
            this.setActivityGraph(null);
        } else {
            this.setActivityGraph(parentActivity.getActivityGraph());
        }
    }

    /**
     * Retrieves the Root Activity of this Activity Graph.
     * 
     * @return the root activity of the Activity Graph.
     */
    public Activity getRootActivity() {
        // When a graph is assigned, its root wins, even if that root is null. Otherwise recurse up
        // the parents until one has no parent.
        Activity result = null;
        
        // Check to see if this ActivityGraph 
        //  is already assigned.
        if (this.activityGraph != null) {
            result = this.activityGraph.getRootActivity();
        }
        else {
            // Without a graph, walk up the parent chain.
            if (this.parentActivity == null) {
                result = this;
            }
            else {
                result = this.parentActivity.getRootActivity();
            }
        }
        
        return result;
    }
    
    /**
     * Returns the ActivityGraph associated with this Activity.
     * @return the Activity Graph object.
     */
    public ActivityGraph getActivityGraph() {
        return this.activityGraph;
    }
    
    /**
     * Sets the Activity Graph of this Activity.
     * @param activityGraph the Activity Graph to assign.
     */
    public void setActivityGraph(ActivityGraph activityGraph) {
        // Recursive, so every descendant ends up with the same graph. setParentActivity and
        // ActivityGraph.setRootActivity both depend on this cascade.
        this.activityGraph = activityGraph;
        
        // Cascade assignments to all child Activities.
        for (Activity childActivity : getChildren()) {
            childActivity.setActivityGraph(activityGraph);
        }
    }
    
    /**
     * Retrieves a List of Activities from a variable-length 
     * parameter list of classes, recursing through the Activity hierarchy.
     * 
     * @param classes the classes the activities must be assignable to.
     * @return the matching activities, including this one if it matches.
     */
    public List<Activity> getDescendantsWithClass(Class<?>... classes) {
        // Pre-order, depth-first: this activity comes before its children, and children come in
        // insertion order. An activity that matches several of the classes is added once per
        // match. No classes gives an empty list.
        List<Activity> result = new ArrayList<Activity>();
        
        // Check to see if this Activity is assignable to
        //  any of the classes in the classes parameter.
        for (Class<?> clazz : classes) {
            if (clazz.isAssignableFrom(this.getClass())) {
                result.add(this);
            }
        }
        
        // Iterate through all children and perform the same check
        //  then add any results to result.
        if (children != null) {
            for (Activity child : children) {
                result.addAll(child.getDescendantsWithClass(classes));
            }
        }
        
        return result;
    }
    

    /**
     * Returns the descendant activity with the given id.
     * 
     * @param id the id of the activity to retrieve.
     * 
     * @return an Activity object (or null) for the given activity id.
     */
    public Activity getDescendantWithId(UUID id) {
        Activity result = null;
        
        // A null id returns null without searching. The search includes this activity and returns
        // the first match in pre-order.
        if (id != null) {
            for (Activity activity 
                    : this.getDescendantsWithClass(Activity.class)) {
                
                if (activity.getId().equals(id)) {
                    result = activity;
                    break;
                }
            }
        }
        
        return result;
    }
    
    /**
     * Returns the descendant activity with the given name.
     * 
     * @param name the name of the activity to retrieve.
     * 
     * @return an Activity object (or null) for the given activity name.
     */
    public Activity getDescendantWithName(String name) {
        Activity result = null;
        
        // A null or empty name returns null. The search includes this activity and the first
        // pre-order match wins; activities with a null name never match.
        if (!StringUtil.isEmpty(name)) {
            for (Activity activity 
                    : this.getDescendantsWithClass(Activity.class)) {
                
                if (name.equals(activity.getName())) {
                    result = activity;
                    break;
                }
            }
        }
        
        return result;
    }
    
    /**
     * Retrieves a named configuration property, decrypting secure values.
     * @param key the name of the property for which to retrieve the value.
     * @return the named property value, null if no value assigned.
     */
    public String getProperty(String key) { 
        // Non-secure properties are returned as stored. A decryption failure becomes an unchecked
        // RuntimeException naming the key.
        String result = getRawProperty(key);
        
        if (isPropertySecure(key)) {
            try {
                result = CryptStringUtil.decrypt(result);
            }
            catch (GeneralSecurityException e) {
                throw new RuntimeException(String.format(
                        "Error decrypting property with name %s", key), e);
            }
        }
        
        return result;
    }

    /**
     * Retrieves a named configuration property, with non-empty secure values masked to 4 stars.
     * @param key the name of the property for which to retrieve the value.
     * @return the named property value, null if no value assigned.
     */
    public String getSafeProperty(String key) {
        // Decrypts first, so bad ciphertext throws here too. Only non-empty secure values are
        // masked; an empty secure value passes through.
        String result = getProperty(key);
        if (!StringUtil.isEmpty(result)) {
            if (isPropertySecure(key)) {
                result = "****";
            }
        }
        return result;
    }

    /**
     * Retrieves a named configuration property as stored, secure values remaining encrypted.
     * @param key the name of the property for which to retrieve the value.
     * @return the named property stored value, null if no value assigned.
     */
    public String getRawProperty(String key) {
        String result = null;
        if (configProps != null) {
            result = configProps.get(key);
        }
        return result;
    }
    
    /**
     * Gets an array of configuration property names from this activity.
     * @return the array of property names for this Activity.
     */
    public String[] getPropertyNames() {
        // Never null: no properties gives an empty array. The array is a snapshot of the keys.
        String[] result = null;
        if (configProps == null) {
            result = new String[0];
        }
        else {
            // Extract the property names from the Map.
            Set<String> keys = configProps.keySet();
            result = keys.toArray(new String[keys.size()]);
        }
        return result;
    }


    /**
     * Gets a Map of property name/value pairs contained in this Activity.
     * @param type the type of property output necessary for the calling hierarchy.
     * @return the Map of name/value pairs.
     */
    private Map<String, String> getProperties(PropertyOutputType type) {
        // A fresh map on each call, so changing it does not touch this activity. Each value goes
        // through the same getter as the matching single-property call.
        Map<String, String> result = new HashMap<String, String>();
        
        // Iterate through the property names and fill up the results Map.
        for (String propName : getPropertyNames()) {
            String value;
            if (type == PropertyOutputType.CLEAR) {
                value = getProperty(propName);
            }
            else if (type == PropertyOutputType.RAW) {
                value = getRawProperty(propName);
            }
            else if (type == PropertyOutputType.SAFE) {
                value = getSafeProperty(propName);
            }
            else {
                // Only a null type reaches here.
                throw new IllegalArgumentException("PropertyOutputType must be given.");
            }
            
            result.put(propName, value);
        }
        
        return result;
    }


    /**
     * Retrieves a Map of the CLEAR Properties for this Activity.
     * 
     * @return the Map of CLEAR properties.
     */
    public Map<String, String> getProperties() {
        return getProperties(PropertyOutputType.CLEAR);
    }
    

    /**
     * Retrieves a Map of the RAW Properties for this Activity.
     * 
     * @return the Map of RAW properties.
     */
    public Map<String, String> getRawProperties() {
        return getProperties(PropertyOutputType.RAW);
    }

    /**
     * Retrieves a Map of the SAFE Properties for this Activity.
     * 
     * @return the Map of SAFE properties.
     */
    public Map<String, String> getSafeProperties() {
        return getProperties(PropertyOutputType.SAFE);
    }

    /**
     * Removes a named configuration property. 
     * @param key the name of the property to remove.
     */
    public void removeProperty(String key) {
        if (configProps != null) {
            configProps.remove(key);
        }
    }
    
    /**
     * Sets a named configuration property.
     * If a property's value is set to null the property is removed, not set to "null". 
     * Values of secure properties are encrypted if not already encrypted.
     * @param key the name of the property to set.
     * @param value the new value for the property.
     */
    public void setProperty(String key, String value) {
        // A null value removes the key rather than storing null. For a secure key, a value that
        // isEncrypted already reports as encrypted is stored unchanged. This lets raw values from
        // getRawProperties be set back without double encryption.
        if (value == null) {
            removeProperty(key);
        }
        else {
            if (configProps == null) {
                configProps = new HashMap<String, String>();
            }
            if (securePropNames == null) {
                securePropNames = new HashSet<String>();
            }
            if (securePropNames.contains(key)) {
                try {
                    if (!CryptStringUtil.isEncrypted(value)) {
                        value = CryptStringUtil.encrypt(value);
                    }
                }
                catch (GeneralSecurityException e) {
                    throw new RuntimeException(String.format(
                            "Error registering secure property with name %s", name), e);
                }
            }
            
            configProps.put(key, value);
        }
    }
    
    /**
     * Registers a property name as representing a secure property value.
     * Values of the property with the given name will be stored encrypted.
     * <p>
     * Pre-existing values of the property will be encrypted.
     * 
     * @param name the property name to register as secure.
     */
    public void registerSecureProperty(String name) {
        if (securePropNames == null) {
            securePropNames = new HashSet<String>();
        }
        // The name is registered before any existing value is converted. Later setProperty calls
        // therefore encrypt it even when no value exists yet. A stored value that is already
        // encrypted is left as it is.
        securePropNames.add(name);
        
        if (configProps != null) {
            String value = configProps.get(name);
            if (value != null) {
                try {
                    if (!CryptStringUtil.isEncrypted(value)) {
                        String encryptedValue = CryptStringUtil.encrypt(value);
                        configProps.put(name, encryptedValue);
                    }
                }
                catch (GeneralSecurityException e) {
                    throw new RuntimeException(String.format(
                            "Error registering secure property with name %s", name), e);
                }
            }
        }
    }
    
    /**
     * Unregisters a property name indicating that it represents a secure property value.
     * Values of the property with that name will be stored as clear text.
     * <p>
     * Pre-existing values of the property will be decrypted.
     * 
     * @param name the property name to unregister as secure.
     */
    public void unregisterSecureProperty(String name) {
        if (securePropNames != null) {
            // Only a name that was registered gets its stored value decrypted. Unregistering an
            // unknown name changes nothing.
            if (securePropNames.remove(name)) {
                if (configProps != null) {
                    String value = getRawProperty(name);
                    try {
                        String decryptedValue = CryptStringUtil.decrypt(value);
                        configProps.put(name, decryptedValue);
                    }
                    catch (GeneralSecurityException e) {
                        throw new RuntimeException(String.format(
                                "Error decrypting property with name %s", name), e);
                    }
                }
            }
        }
    }
    
    /**
     * Determines whether a particular property name is secure.
     * <p>
     * A property which is secure protects its stored value via encryption.
     * 
     * @param name the property name to determine security.
     * 
     * @return true if the property is marked as secure, false otherwise.
     */
    public boolean isPropertySecure(String name) {
        return (securePropNames != null && securePropNames.contains(name));
    }
    
    /**
     * Returns a copy of all properties of this activity. Distinct from
     * {@link #getProperties()}, the copy contains values of both clean and secure properties in their
     * raw form.
     * 
     * @return the copy of all of this activity's properties.
     */
    public Map<String, String> getPropertiesCopy() {
        if (configProps != null) {
            // Values stay raw, so secure ones remain encrypted. The copy is independent of this
            // activity.
            return new HashMap<String, String>(this.configProps);
        }
        else {
            return new HashMap<String, String>();
        }
    }

    /**
     * Executes this activity.
     * @param myContext the invoking ExecutionContext.
     * @return the status of the executing activity.
     * @throws Exception on failure of the activity.
     */
    public abstract ExecutionStatus execute(ExecutionContext myContext) throws Exception;

    /**
     * Initialization hook for subclasses.
     */
    protected void initialize() {
        // Does nothing here.
    }

    /**
     * Compensation procedure for this activity.
     * @param myContext the invoking ExecutionContext.
     * @return the status of the compensation; closed by default.
     */
    protected ExecutionStatus compensate(ExecutionContext myContext) {
        // The default has nothing to undo and reports CLOSED at once.
        if (log.isInfoEnabled()) {
            log.info("Compensating activity '" + this + "'.");
        }

        // Default compensation implementation. No op, just close.
        return ExecutionStatus.CLOSED;
    }

    /**
     * Handles a fault raised while executing this activity.
     * @param myFaultableExecutionContext the failed ExecutionContext.
     * @param activityFault the fault.
     * @return the status of the activity after the fault; closed by default.
     */
    public ExecutionStatus handleFault(ExecutionContext myFaultableExecutionContext,
                    Exception activityFault) {
        // activityFault must be non-null, because its message is read for the log. The fault is
        // logged at debug level only, and the activity reports CLOSED.
        log.debug("Faulting activity '" + this + "' due to '" + activityFault.getMessage() + "'.",
                        activityFault);

        return ExecutionStatus.CLOSED;
    }

    /**
     * Executed by the workflow to cancel this activity.
     * 
     * @param myContext the context of this activity.
     */
    protected ExecutionStatus cancel(ExecutionContext myContext)
            throws Exception {
        
        ExecutionStatus result;
        
        // Only enabled children are considered. Every context of such a child that is EXECUTING,
        // COMPENSATING or FAULTING is told to cancel. Contexts in other states are left alone.
        List<Activity> childActivities = getEnabledChildren();
        boolean childrenCancelling = false; 
        for (Activity activity : childActivities) {
            for (ExecutionContext childContext 
                    : myContext.getContextsFor(activity)) {
                
                if (childContext.getExecutionStatus() 
                        == ExecutionStatus.EXECUTING
                    || childContext.getExecutionStatus() 
                            == ExecutionStatus.COMPENSATING
                    || childContext.getExecutionStatus() 
                            == ExecutionStatus.FAULTING) {
                    
                    childContext.cancelActivity();
                    childrenCancelling = true;
                }
            }
        }
        
        // CANCELING if at least one child context was told to cancel; CLOSED when none was
        // running.
        if (!childrenCancelling) {
            result = ExecutionStatus.CLOSED;
        }
        else {
            result = ExecutionStatus.CANCELING;
        }
        
        return result;
    }
    
    /**
     * Notification that a child execution has closed.
     * @param executionContext the executing context.
     * @param childExecutionContext the child context which has closed.
     */
    protected void childClosed(ExecutionContext executionContext, ExecutionContext childExecutionContext) {
        // We don't close the context unless it's safe to do so.
        if (areAllChildrenClosed(executionContext) && !executionContext.getExecutionStatus().equals(ExecutionStatus.CLOSED)
                        && !executionContext.getExecutionStatus().equals(ExecutionStatus.FAULTING)) {
            // Reached only when all enabled children are closed and this context is neither CLOSED
            // nor FAULTING, so it is not closed twice. Any child with a FAULTED result switches
            // this context to FAULTING before closeActivity runs.
            for (ExecutionContext childContext : executionContext.getChildExecutionContexts()) {
                if (childContext.getExecutionResult() == ExecutionResult.FAULTED) {
                    executionContext.setExecutionStatus(ExecutionStatus.FAULTING);
                    break;
                }
            }

            executionContext.closeActivity();
        }
    }
    
    /**
     * Returns only enabled child activities of this activity.
     * 
     * @return the collection of enabled child activities.
     */
    public List<Activity> getEnabledChildren() {
        List<Activity> enabledChildren = new ArrayList<Activity>();
        
        // A read-only snapshot of the children enabled at call time. Later changes to the children
        // are not reflected.
        for (Activity activity : getChildren()) {
            if (activity.isEnabled()) {
                enabledChildren.add(activity);
            }
        }
        
        return Collections.unmodifiableList(enabledChildren);
    }
    
    /**
     * Adds a child Activity to the List of children.
     * @param activity the Activity to add as a child.
     */
    public void addChild(Activity activity) {
        // Rejects null, the activity itself, and any activity sharing this one's id. A null id on
        // this activity skips the id check.
        if (activity == null) {
            throw new IllegalArgumentException("The parameter activity must be non-null.");
        }
        if (activity == this) {
            throw new IllegalArgumentException("An activity may not be its own child.");
        }
        if (getId() != null && getId().equals(activity.getId())) {
            throw new IllegalArgumentException("An activity may not be its own child.");
        }
        
        if (log.isTraceEnabled()) {
            log.trace("Adding child activity: " + activity.getClass() + "#" 
                    + activity.getId() + " (" + activity.getName() + ") to activity "
                    + this.getClass() + "#" + this.getId() + " (" + getName() + ")");
        }
        
        // Assign to this Activity as the parent.
        activity.setParentActivity(this);
        
        // Add to and check for initialized child Activity List.
        if (children == null) {
            this.children = new ArrayList<Activity>();
        }
        
        // The child's parent and graph were set just above, so it joins carrying this activity's
        // graph.
        children.add(activity);
    }

    /**
     * Removes a child activity.
     * 
     * @param activity the child activity to remove.
     */
    public void removeChild(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("The parameter activity must "
                + "be non-null.");
        }
        
        // Matches by equals. If the activity is not a child, this throws IllegalStateException.
        if (children == null || !children.remove(activity)) {
            throw new IllegalStateException("Attempt to remove an activity"
                + " which is not a child activity!");
        }

        // Clearing the parent also clears the graph of the removed subtree.
        activity.setParentActivity(null);
    }
    
    /**
     * Child Activities as an unmodifiable view.
     * @return List of child Activities.
     */
    public List<Activity> getChildren() {
        List<Activity> result;
        
        // Never null. When children exist, the result is a read-only view that reflects later
        // addChild and removeChild calls.
        if (this.children == null) {
            result = Collections.emptyList();
        }
        else {
            result = Collections.unmodifiableList(children);
        }
        
        return result;
    }
    
    /**
     * Determines if the given activity is a child of this activity.
     * @param activity the potential child activity.
     * @return whether the given Activity is a child of this Activity.
     */
    @Transient
    public boolean isChild(Activity activity) {
        // Checks the candidate's parent pointer, not this activity's list. activity must be
        // non-null.
        return this.equals(activity.getParentActivity());
    }
    
    /**
     * Getter for an activity with a given id.
     * <p>
     * If there is no activity with that id, null is returned.
     * 
     * @param id the id of the child activity to retrieve.
     * 
     * @return a null or non-null activity contingent on existence of id.
     */
    protected Activity getChildActivity(UUID id) {
        Activity result = null;

        // Searches direct children only, unlike getDescendantWithId. A null id never matches.
        if (children != null) {
            for (Activity child : children) {
                if (child.getId().equals(id)) {
                    result = child;
                    break;
                }
            }
        }
        
        return result;
    }
    
    /**
     * Determines if ALL children have reached the closed status.
     * <p>
     * Child contexts which are missing are considered as 'not closed'.
     * 
     * @param myContext the parent context for which to determine whether all
     *          child activities are closed.
     *          
     * @return true if all children are closed, false otherwise.
     */
    protected boolean areAllChildrenClosed(ExecutionContext myContext) {
        if (myContext == null) {
            throw new IllegalArgumentException(
                "The parameter myContext must be non-null.");
        }
        
        // True when there are no enabled children, and a child with no contexts also counts as
        // closed. A null context counts as not closed. Disabled children are ignored.
        boolean allChildrenClosed = true;
                
        for (Activity c : this.getEnabledChildren()) {
            if (log.isTraceEnabled()) {
                log.trace("Checking activity " + c.getId() + " (" + c.getName() + ")");
            }
            for (ExecutionContext childContext 
                    : myContext.getContextsFor(c)) {
                if (childContext == null) {
                    // we haven't traversed this activity yet
                    allChildrenClosed = false;
                    break;
                }

                if (log.isTraceEnabled()) {
                    log.trace("Context is: " + childContext.getId());
                    log.trace("Status is " + childContext.getExecutionStatus());
                }
                
                if (childContext.getExecutionStatus() 
                        != ExecutionStatus.CLOSED) {
                    // child is not closed
                    allChildrenClosed = false;
                    break;
                }
            }
            
            // The breaks above leave only the context loop; this stops the child loop as well.
            if (!allChildrenClosed) {
                break;
            }
        }
        
        if (log.isTraceEnabled()) {
            log.trace("Are all children of context " + myContext.getId()
                    + " closed? " + allChildrenClosed);
        }
        
        return allChildrenClosed;
    }
    
    /**
     * Determines if ANY children have reached the faulted status.
     * <p>
     * Child contexts which are missing are skipped.
     * 
     * @param myContext the context of which to determine whether any children
     *          are faulted.
     *          
     * @return true if any children fault, false otherwise.
     */
    protected boolean areAnyChildrenFaulted(ExecutionContext myContext) {
        if (myContext == null) {
            throw new IllegalArgumentException(
                "The parameter myContext must be non-null.");
        }
        
        // Uses ExecutionResult, not status, so a faulted child counts even after it has closed.
        // Null contexts are skipped and disabled children are ignored.
        boolean areAnyChildrenFaulted = false;
        
        for (Activity c : this.getEnabledChildren()) {
            for (ExecutionContext childContext 
                        : myContext.getContextsFor(c)) {
                if (childContext != null
                        && childContext.getExecutionResult() == ExecutionResult.FAULTED) {
                    areAnyChildrenFaulted = true;
                    // Leaves only the context loop. Remaining children are still scanned, but the
                    // result stays true.
                    break;
                }
            }
        }
        
        return areAnyChildrenFaulted;
    }

}
