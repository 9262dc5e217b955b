/*
 * Lifecycle states of an execution context, ending in CLOSED.
 */
package com.torrotix.air.workflow;

import java.io.Serializable;

public enum ExecutionStatus implements Serializable {
    UNINITIALIZED,
    INITIALIZED,
    EXECUTING,
    CANCELING,
    CLOSED,
    COMPENSATING,
    FAULTING
}
