/*
 * Serializable source of a WorkflowRuntime.
 */
package com.torrotix.air.workflow;

import java.io.Serializable;

public interface WorkflowRuntimeLookup extends Serializable {

    WorkflowRuntime getWorkflowRuntime();
}
