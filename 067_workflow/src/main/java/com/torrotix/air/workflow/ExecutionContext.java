/*
 * Tracks one activity's run inside a workflow: its status, result, start and end times, string
 * properties, serializable data, and its place in a tree of parent and child contexts. Property
 * and data reads fall back through the parent chain, but writes always go to this context's own
 * maps. Activity methods such as execute, cancel and handleFault are found by reflection and
 * called with this context as the first argument, and the status they return decides whether the
 * context closes. Closing turns the current status into a result and then tells the parent, whose
 * activity decides what happens next. Children come from createChild, which registers and
 * initializes them but leaves starting them to the caller.
 */
package com.torrotix.air.workflow;

import com.torrotix.persistence.IDGenerator;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class ExecutionContext implements Serializable {

    private static final long serialVersionUID = 0L;
    private static final Logger log = Logger.getLogger(ExecutionContext.class);

    /**
     * Assigned when the object is built, and returned by both getId and getTraceId.
     */
    private UUID id = IDGenerator.createID();

    private WorkflowImpl workflow;
    private ExecutionContext parent;
    /**
     * Created by the first addChild call. Null means there are no children yet.
     */
    private List<ExecutionContext> children;
    private Activity activity;
    private ExecutionResult result;
    private ExecutionStatus status;

    /**
     * Both maps are created only on the first non-null set, so null here simply means empty.
     */
    private Map<String, String> props;
    private Map<String, Serializable> runtimeData;

    /**
     * startedOn is set by preExecute on the move from INITIALIZED, and endedOn is set by
     * closeActivity. Both stay null until then.
     */
    private Long startedOn;
    private Long endedOn;

    ExecutionContext(WorkflowImpl workflow, ExecutionContext parent,
            Activity activity) {
        this.workflow = workflow;
        this.parent = parent;
        this.activity = activity;
        // A new context starts UNINITIALIZED with result NONE, and initialize later moves it to
        // INITIALIZED.
        this.status = ExecutionStatus.UNINITIALIZED;
        this.result = ExecutionResult.NONE;
    }

    public String toString() {
        return getClass().getSimpleName() + "#" + getId();
    }

    public UUID getId() {
        return id;
    }

    public UUID getTraceId() {
        return id;
    }

    public Workflow getWorkflow() {
        return workflow;
    }

    public ExecutionResult getExecutionResult() {
        return result;
    }

    public ExecutionStatus getExecutionStatus() {
        return status;
    }

    public void setExecutionStatus(ExecutionStatus status) {
        this.status = status;
    }

    public ExecutionContext getRootExecutionContext() {
        return workflow.getRootExecutionContext();
    }

    public ExecutionContext getParentExecutionContext() {
        return parent;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Returns a read-only view rather than a copy, so children added later through addChild appear
     * in a list already returned.
     */
    public List<ExecutionContext> getChildExecutionContexts() {
        List<ExecutionContext> result;

        if (children == null) {
            result = Collections.emptyList();
        }
        else {
            result = Collections.unmodifiableList(children);
        }

        return result;
    }

    public void removeRuntimeProperty(String key) {
        if (props != null) {
            props.remove(key);
        }
    }

    /**
     * A local value shadows the parent's value. For example, if the parent holds mode=a and this
     * context sets mode=b, this context reads b; after removeRuntimeProperty it reads a again. A
     * key found nowhere up the chain returns null.
     */
    public String getRuntimeProperty(String key) {
        String result = null;

        if (props != null) {
            result = props.get(key);
        }

        if (result == null) {
            if (parent != null) {
                result = parent.getRuntimeProperty(key);
            }
        }

        return result;
    }

    public String getRuntimeProperty(String key, String defaultValue) {
        String result = getRuntimeProperty(key);
        if (result == null) {
            result = defaultValue;
        }

        return result;
    }

    /**
     * A null value removes the key instead of storing it, so a null from the local map always
     * means the key is absent and lookup moves on to the parent.
     */
    public void setRuntimeProperty(String key, String value) {
        if (value != null) {
            if (props == null) {
                props = new HashMap<String, String>();
            }
            props.put(key, value);
        }
        else {
            removeRuntimeProperty(key);
        }
    }

    /**
     * Returns a snapshot of local names only, without any inherited from parents.
     */
    public Set<String> getRuntimePropertyNames() {
        Set<String> result;

        if (props == null) {
            result = Collections.emptySet();
        }
        else {
            result = new HashSet<String>(props.keySet());
        }

        return result;
    }

    public void removeRuntimeDataEntry(String key) {
        if (runtimeData != null) {
            runtimeData.remove(key);
        }
    }

    public Serializable getRuntimeDataEntry(String key) {
        return getRuntimeDataEntry(key, true);
    }

    /**
     * When checkParents is false, only this context is searched. The recursive call passes true,
     * so once the parent is consulted, every ancestor is consulted too.
     */
    public Serializable getRuntimeDataEntry(String key, boolean checkParents) {
        Serializable result = null;

        if (runtimeData != null) {
            result = runtimeData.get(key);
        }

        if (result == null) {
            if (parent != null && checkParents) {
                result = parent.getRuntimeDataEntry(key, true);
            }
        }

        return result;
    }

    /**
     * Follows the same rule as setRuntimeProperty: a null value removes the entry.
     */
    public void setRuntimeDataEntry(String key, Serializable value) {
        if (value != null) {
            if (runtimeData == null) {
                runtimeData = new HashMap<String, Serializable>();
            }
            runtimeData.put(key, value);
        }
        else {
            removeRuntimeDataEntry(key);
        }
    }

    public Set<String> getRuntimeDataEntryNames() {
        Set<String> result;

        if (runtimeData == null) {
            result = Collections.emptySet();
        }
        else {
            result = new HashSet<String>(runtimeData.keySet());
        }

        return result;
    }

    /**
     * Schedules the named activity method to be invoked later as a
     * dispatched task of the workflow.
     * @param methodName the method on the activity to be invoked
     */
    public Continuation continueAt(String methodName) throws Exception {
        // The task is registered on the workflow. The returned Continuation pairs the workflow id
        // with the task id so the task can be resumed later, as executeActivityAsync does.
        DispatchedTask task =
            new DispatchedTask(this, methodName, 0);
        workflow.addDispatchedTask(task);

        return new Continuation(workflow.getId(), task.getId());
    }

    /**
     * Returns a list of ExeuctionContexts that were created for specific
     * Aciivities. All related ExecutionContexts are returned.
     *
     * @param  child  the Activity to match
     * @return  a List of ExecutionContexts that were created for the
     *          Activity passed
     */
    public List<ExecutionContext> getContextsFor(Activity child) {
        if (child == null) {
            throw new IllegalArgumentException(
                    "The parameter child must be non-null.");
        }

        List<ExecutionContext> result = new ArrayList<ExecutionContext>();
        // Only direct children are searched, and matching uses Activity.equals.
        for (ExecutionContext activityExecutionContext :
                getChildExecutionContexts()) {
            if (child.equals(activityExecutionContext.getActivity())) {
                result.add(activityExecutionContext);
            }
        }

        return result;
    }

    public ExecutionContext createChild(Activity activity) {
        // The child is added to this context's list and to the workflow before initialize moves it
        // to INITIALIZED. It is not executed here.
        ExecutionContext result = new ExecutionContext(workflow, this, activity);
        addChild(result);
        this.workflow.addContext(result);
        result.initialize();
        return result;
    }

    public void closeActivity() {
        // Closing twice is rejected, so each context notifies its parent at most once.
        if (status == ExecutionStatus.CLOSED) {
            throw new IllegalStateException("Activity: " +
                getActivity().getName() + " attempting to " +
                "CLOSE when it is already CLOSED.");
        }

        ExecutionResult result;

        // Maps the status at close time to a result. For example, CANCELING becomes CANCELED. The
        // default branch can only see UNINITIALIZED, because CLOSED was rejected above.
        switch (status) {
            case INITIALIZED:
            case EXECUTING:
                result = ExecutionResult.SUCCEEDED;
                break;
            case CANCELING:
                result = ExecutionResult.CANCELED;
                break;
            case FAULTING:
                result = ExecutionResult.FAULTED;
                break;
            case COMPENSATING:
                result = ExecutionResult.COMPENSATED;
                break;
            default:
                // Built only so the warning below carries the current stack trace.
                Exception e = new Exception();

                // assume success, but the status here is not one that
                // should normally lead to closing
                log.warn("Moving activity to the closed" +
                        " state from an illegal starting point," +
                        " probably an error!");
                log.warn("Current Status = '" + status + "'.", e);
                result = ExecutionResult.SUCCEEDED;
                break;
        }

        if(log.isDebugEnabled()) {
            log.debug(String.format(
                "Closing with result %s for status %s in ExecutionContext %s",
                result, status, getId()
            ));

        }

        // The end time, result and CLOSED status are stored before the parent is told. This lets
        // the parent's activity read them, as ParallelActivity does when it checks that all
        // children are closed and looks for FAULTED.
        this.endedOn = System.currentTimeMillis();
        this.result = result;
        this.status = ExecutionStatus.CLOSED;

        // notify the parent that this child has closed
        if (parent != null) {
            // This can cascade upward: the parent's activity may close the parent, which then
            // notifies its own parent.
            parent.childClosed(this);
        }
    }


    /**
     * Invokes the parent Activity's childClosed method.
     *
     * @param  childExecutionContext  the child that closed
     */
    protected void childClosed(ExecutionContext childExecutionContext) {
        // Called on the parent context, so activity here is the parent's activity, and this is
        // passed as its context.
        activity.childClosed(this, childExecutionContext);
    }

    private void preExecute() {
        // Only a context in INITIALIZED is moved to EXECUTING and timestamped. Calling execute
        // again in any other status leaves startedOn and the status unchanged.
        if (ExecutionStatus.INITIALIZED == getExecutionStatus()) {
            this.startedOn = System.currentTimeMillis();
            this.status = ExecutionStatus.EXECUTING;
        }
    }

    public void executeActivity() {
        preExecute();
        executeActivityMethodByName("execute");
    }

    /**
     * Status becomes EXECUTING right away. The execute method itself runs only when the runtime
     * later continues the workflow with this continuation, after the current commit.
     */
    public void executeActivityAsync() throws Exception {
        preExecute();
        final Continuation continuation = continueAt("execute");
        queuePostCommitWork(new Runnable() {
            public void run() {
                workflow.getRuntime().continueWorkflow(continuation);
            }
        });
    }

    public void cancelActivity() {
        // The status is set before cancel runs so that, if cancel returns CLOSED, closeActivity
        // records CANCELED.
        status = ExecutionStatus.CANCELING;
        executeActivityMethodByName("cancel");
    }

    public void executeActivityMethodByName(String methodName) {
        executeActivityMethod(methodName, null);
    }

    public void executeActivityMethodByName(String methodName, Object argument) {
        executeActivityMethod(methodName, null, argument);
    }

    /**
     * Copies local properties only. Inherited ones are not included.
     */
    public Map<String, String> getPropertiesCopy() {
        if (props != null) {
            return new HashMap<String, String>(props);
        }
        else {
            return new HashMap<String, String>();
        }
    }

    /**
     * Queues work on the workflow to be executed after the current
     * transaction is committed.
     */
    public void queuePostCommitWork(Runnable r) {
        if (r != null) {
            workflow.queuePostCommitWork(r);
        }
    }

    /**
     * Queues finally work on the workflow.
     */
    public void queueFinallyWork(Runnable r) {
        if (r != null) {
            workflow.queueFinallyWork(r);
        }
    }

    public WorkflowRuntime getRuntime() {
        return workflow.getRuntime();
    }

    /**
     * Picks the parameter signature to look up. For example, no exception and an argument gives
     * (ExecutionContext, Object). Because getDeclaredMethod matches parameter types exactly,
     * activity methods must declare Exception and Object themselves, not subtypes. This must stay
     * in step with getMethodArguments.
     */
    Class<?>[] getMethodArgumentTypes(Exception exception, Object argument) {
        Class<?>[] types;
        if (exception == null && argument == null) {
            types = new Class[1];
            types[0] = ExecutionContext.class;
        }
        else if (exception == null && argument != null) {
            types = new Class[2];
            types[0] = ExecutionContext.class;
            types[1] = Object.class;
        }
        else if (exception != null && argument == null) {
            types = new Class[2];
            types[0] = ExecutionContext.class;
            types[1] = Exception.class;
        }
        else {
            types = new Class[3];
            types[0] = ExecutionContext.class;
            types[1] = Exception.class;
            types[2] = Object.class;
        }

        return types;
    }

    /**
     * Builds the argument array in the same order and length as getMethodArgumentTypes for the
     * same inputs.
     */
    Object[] getMethodArguments(Exception exception, Object argument) {
        Object[] arguments;
        if (exception == null && argument == null) {
            arguments = new Object[1];
            arguments[0] = this;
        }
        else if (exception == null && argument != null) {
            arguments = new Object[2];
            arguments[0] = this;
            arguments[1] = argument;
        }
        else if (exception != null && argument == null) {
            arguments = new Object[2];
            arguments[0] = this;
            arguments[1] = exception;
        }
        else {
            arguments = new Object[3];
            arguments[0] = this;
            arguments[1] = exception;
            arguments[2] = argument;
        }

        return arguments;
    }

    void executeActivityMethod(String methodName, Exception exception) {
        executeActivityMethod(methodName, exception, null);
    }

    void executeActivityMethod(String methodName, Exception exception,
            Object argument) {
        // Once a context is closed, further method calls on its activity are ignored without
        // error.
        if (getExecutionStatus() == ExecutionStatus.CLOSED) {
            // do nothing
            return;
        }

        // This local shadows the field and holds only what the activity method returns. That value
        // is never stored on the context; it only decides whether to close.
        ExecutionStatus status = null;
        boolean close = false;

        try {
            Class<?> activityClass = getActivity().getClass();
            Class<?>[] finalArgumentTypes =
                    getMethodArgumentTypes(exception, argument);
            Object[] finalArguments = getMethodArguments(exception, argument);

            Method method = null;
            method = findMethod(activityClass, methodName, finalArgumentTypes);

            if (method == null) {
                throw new Exception(String.format("Method %s.%s() not found",
                        activityClass.getName(), methodName));
            }

            ExecutionStatus oldStatus = getExecutionStatus();

            if(log.isDebugEnabled()) {
                log.debug(String.format(
                    "Invoking %s() on %s", methodName, getActivity()
                ));
            }

            // invokes execute, cancel, handleFault or another activity method
            status = (ExecutionStatus) method.invoke(
                    getActivity(), finalArguments);

            // Closes only when the method returned CLOSED and the status before the call was
            // something else. Returning EXECUTING leaves the context open, waiting for
            // childClosed. If an exception is thrown, this line is never reached and close stays
            // false.
            close = oldStatus != status && status == ExecutionStatus.CLOSED;
        }
        catch (Exception e) {
            Throwable cause = e;

            // Reflection wraps anything the activity throws in InvocationTargetException, so the
            // cause is unwrapped to get the real failure.
            if (e instanceof InvocationTargetException) {
                cause = e.getCause();
            }

            // no fault was being handled yet, so handle this one
            if (exception == null) {
                if(log.isDebugEnabled()) {
                    log.debug("Faulted invoking '" + methodName
                            + "' in ExecutionContext " + getId());
                    log.debug("Fault cause: " + cause, cause);
                }

                // An Exception moves the context to FAULTING and calls
                // handleFault(ExecutionContext, Exception). Any other Throwable closes the context
                // directly, without fault handling.
                if (cause instanceof Exception) {
                    setExecutionStatus(ExecutionStatus.FAULTING);
                    // The cause is passed as the exception, so a failure inside handleFault lands
                    // in the double-fault branch. So does a missing handleFault, because the
                    // lookup fails and throws. That branch closes the context while it is still
                    // FAULTING, which records FAULTED.
                    executeActivityMethod("handleFault", (Exception) cause);
                }
                else {
                    log.error("Error invoking " + methodName
                            + " on " + getActivity().getClass(), e);
                    closeActivity();
                }
            }
            // if we got double fault, close activity
            else {
                log.error("Double fault: " + cause, cause);
                closeActivity();
            }
        }

        // When the catch path has already closed the context, close is still false, so this does
        // not trigger the already-CLOSED exception.
        if (close) {
            closeActivity();
        }
    }

    void addChild(ExecutionContext activityExecutionContext) {
        if (children == null) {
            this.children = new ArrayList<ExecutionContext>();
        }
        children.add(activityExecutionContext);
    }

    void initialize() {
        // ORDER IMPORTANT
        activity.initialize();

        // If activity.initialize throws, this line is never reached, the status stays
        // UNINITIALIZED, and preExecute will not start the context.
        status = ExecutionStatus.INITIALIZED;
    }

    public Long getStartedOn() {
        return startedOn;
    }

    public Long getEndedOn() {
        return endedOn;
    }

    /**
     * getDeclaredMethod sees only a class's own methods, including private ones, so this walks up
     * the superclass chain. It returns null if no class up to the top of the chain declares a
     * match. setAccessible allows non-public methods to be invoked.
     */
    private Method findMethod(Class<?> clazz, String name,
            Class<?> ... argumentTypes) {
        Method result = null;

        try {
            result = clazz.getDeclaredMethod(name, argumentTypes);

            if (result != null) {
                if (!result.isAccessible()) {
                    result.setAccessible(true);
                }
            }
        }
        catch (NoSuchMethodException e) {
            // Squeltch. This is a valid case.
        }
        catch (SecurityException e) {
            // Squeltch, but might be worth investigating.
        }

        if (result == null) {
            Class<?> superClass = clazz.getSuperclass();
            if (superClass != null) {
                result = findMethod(superClass, name, argumentTypes);
            }
        }

        return result;
    }
}
