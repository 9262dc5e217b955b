/*
 * A checked exception that TraceJSONReader throws when the stored trace format number is unknown.
 */
package com.torrotix.air.workflow.trace;

public class WorkflowTraceFormatException extends Exception {

    private static final long serialVersionUID = 1L;
    
    public WorkflowTraceFormatException(String message) {
        super(message);
    }
}
