/*
 * Outcome set on an execution context when it closes. It is NONE until then.
 */
package com.torrotix.air.workflow;

import java.io.Serializable;

public enum ExecutionResult implements Serializable {
    NONE,
    SUCCEEDED,
    CANCELED,
    COMPENSATED,
    FAULTED,
    UNINITIALIZED
}
