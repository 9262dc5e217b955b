/*
 * Runs enabled children one after another. execute creates contexts for all children up front but
 * starts only the first. Each time a child closes, the next one in creation order is started.
 * Success of the last child closes the sequence, while any other child result closes it at once,
 * as FAULTING when the child faulted. With no enabled children, execute returns CLOSED
 * immediately.
 */
package com.torrotix.air.workflow;

import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * An activity that serializes execution of its children.
 *
 */
public class SequenceActivity extends CompositeActivity {
    private static final Logger log =
            Logger.getLogger(SequenceActivity.class);

    private static final long serialVersionUID = 0L;

    /**
     * @param id an activity identity
     */
    public SequenceActivity(UUID id) {
        super(id);
    }

    /**
     * @param name an activity name
     */
    public SequenceActivity(String name) {
        super(name);
    }

    @Override
    public ExecutionStatus execute(ExecutionContext myContext)
            throws Exception {
        if (myContext == null) {
            throw new IllegalArgumentException(
                    "The parameter myContext must be non-null.");
        }
        ExecutionStatus result = ExecutionStatus.CLOSED;
        boolean first = true;
        ExecutionContext firstContext = null;

        // All contexts are created here, so their order in the parent's child list is the order
        // childClosed walks later.
        for (Activity child : getEnabledChildren()) {
            ExecutionContext childContext = myContext.createChild(child);
            if (first) {
                firstContext = childContext;
                first = false;
            }
        }

        if (firstContext != null) {
            // Only the first child starts now. The others wait until their predecessor closes.
            firstContext.executeActivity();
            result = ExecutionStatus.EXECUTING;
        }

        return result;
    }

    @Override
    protected void childClosed(ExecutionContext executionContext,
            ExecutionContext childExecutionContext) {
        if (childExecutionContext.getExecutionResult() ==
                ExecutionResult.SUCCEEDED) {
            if (log.isTraceEnabled()) {
                log.trace("Child execution succeeded: "
                        + childExecutionContext.getId()
                        + " / " + executionContext.getId());
            }

            boolean foundChild = false;
            boolean hadNextChild = false;

            // Finds the closed child in the list and starts the one after it. For example, with
            // children A, B and C, when B succeeds the loop passes A, matches B, starts C and
            // stops.
            for (ExecutionContext childContext :
                executionContext.getChildExecutionContexts()) {
                if (foundChild == false) {
                    if (childContext.equals(childExecutionContext)) {
                        foundChild = true;
                    }
                }
                else {
                    hadNextChild = true;
                    if (isAsynchronousChildExecution()) {
                        try {
                            childContext.executeActivityAsync();
                        }
                        catch (Exception e) {
                            // Wrapped because childClosed cannot throw checked exceptions.
                            throw new RuntimeException(e);
                        }
                    }
                    else {
                        childContext.executeActivity();
                    }
                    break;
                }
            }

            // No child followed the one that just succeeded, so the whole sequence is done.
            if (hadNextChild == false) {
                executionContext.closeActivity();
            }
        }

        else {
            if (log.isTraceEnabled()) {
                log.trace("Child execution unsuccesful: "
                        + childExecutionContext.getId()
                        + " / " + executionContext.getId());
            }

            if (childExecutionContext.getExecutionResult() ==
                    ExecutionResult.FAULTED) {
                // Setting FAULTING before closing makes closeActivity record FAULTED. Other
                // unsuccessful results close with whatever result the current status maps to.
                executionContext.setExecutionStatus(ExecutionStatus.FAULTING);
            }

            executionContext.closeActivity();
        }
    }
}
