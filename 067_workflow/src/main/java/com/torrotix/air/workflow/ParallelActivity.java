package com.torrotix.air.workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * An activity that starts all of its enabled child activities at once and
 * closes when all of them have closed.
 *
 */
public class ParallelActivity extends CompositeActivity {
    private static final long serialVersionUID = 0L;

    /**
     * @param id an activity identity
     */
    public ParallelActivity(UUID id) {
        super(id);
    }

    /**
     * @param name an activity name
     */
    public ParallelActivity(String name) {
        super(name);
    }

    @Override
    public ExecutionStatus execute(ExecutionContext myContext)
            throws Exception {
        if (myContext == null) {
            throw new IllegalArgumentException(
                    "The parameter myContext must be non-null.");
        }

        List<Activity> children = getEnabledChildren();
        ExecutionStatus result;

        if (children.size() > 0) {
            // Every child context is created before any child starts. A synchronous child that
            // closes at once then still sees its INITIALIZED siblings, so the parent does not
            // close early.
            List<ExecutionContext> childContexts = new ArrayList<ExecutionContext>();
            for (Activity child : children) {
                ExecutionContext childContext = myContext.createChild(child);
                childContexts.add(childContext);
            }

            for (ExecutionContext childContext : childContexts) {
                if (isAsynchronousChildExecution()) {
                    childContext.executeActivityAsync();
                }
                else {
                    childContext.executeActivity();
                }
            }

            result = ExecutionStatus.EXECUTING;
        }
        else {
            // With no enabled children, returning CLOSED makes the caller close this context at
            // once.
            result = ExecutionStatus.CLOSED;
        }

        return result;
    }

    @Override
    protected void childClosed(ExecutionContext myContext,
            ExecutionContext childExecutionContext) {
        if (!areAllChildrenClosed(myContext)) {
            // we only close when everyone is closed.
            return;
        }

        if (myContext.getExecutionStatus().equals(ExecutionStatus.CLOSED)
            || myContext.getExecutionStatus().equals(ExecutionStatus.FAULTING)) {
            // if we are already closed, then we should get out of the way

            // if we are already faulting then we are probably handling the fault
            // and should move on with that process as it will properly close us
            return;
        }

        // A single FAULTED child makes the whole activity close as FAULTED. Canceled children do
        // not change the result.
        for (ExecutionContext childContext : myContext
                .getChildExecutionContexts()) {
            if (childContext.getExecutionResult() == ExecutionResult.FAULTED) {
                myContext.setExecutionStatus(ExecutionStatus.FAULTING);
                break;
            }
        }

        myContext.closeActivity();
    }
}
