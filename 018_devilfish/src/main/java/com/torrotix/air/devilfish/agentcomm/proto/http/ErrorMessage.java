/*
 * Carries an API error body as plain fields: an error id, a message, the request it answers and
 * which attempt of that request it was, plus a status value.
 */
package com.torrotix.air.devilfish.agentcomm.proto.http;

/**
 * The body of an API error response. The HTTP status is not part of the body; the client sets it.
 */
public class ErrorMessage {
    private String errorId;
    private String message;
    private String requestId;
    /**
     * requestAttempt and status are ints that read 0 until set, so a stored 0 cannot be told apart
     * from a value that was never filled in.
     */
    private int requestAttempt;
    private int status;

    public String getErrorId() {
        return errorId;
    }

    public void setErrorId(String errorId) {
        this.errorId = errorId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public int getRequestAttempt() {
        return requestAttempt;
    }

    public void setRequestAttempt(int requestAttempt) {
        this.requestAttempt = requestAttempt;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
