/*
 * Wraps a Callable so that any Throwable it raises is logged as an error with the fixed message on
 * the WorkflowRuntime logger, then passed to Exceptions.throwIt.
 */
package com.torrotix.air.workflow;

import com.torrotix.commons.util.Exceptions;
import com.torrotix.commons.util.assertionerrors.CallDoesNotReturnError;

import java.util.concurrent.Callable;

class ExceptionLogWrapper<T> implements Callable<T> {
    final Callable<T> action;
    final String msg;
    
    ExceptionLogWrapper(Callable<T> action, String msg) {
        this.action = action;
        this.msg = msg;
    }
    
    public T call() throws Exception {
        try {
            if (WorkflowRuntime.log.isTraceEnabled()) {
                WorkflowRuntime.log.trace("Calling " + this);
            }
            return action.call();
        }
        catch (Throwable t) {
            WorkflowRuntime.log.error(msg, t);
            Exceptions.throwIt(t);
            // Java requires a return or a throw here, because throwIt is an ordinary method call.
            throw new CallDoesNotReturnError();
        }
    }
}
