/*
 * Holds the outcome of one API call: the originating request, the HTTP status and an optional
 * error message, all set after construction. The status predicates classify the stored status by
 * range. Status starts at 0, so an unset result reports neither success nor not-found.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import com.torrotix.air.devilfish.agentcomm.proto.http.ErrorMessage;

public abstract class ApiResult<T extends ApiRequest> {
    private T request;
    private int status;
    private ErrorMessage errorMessage;

    public T getRequest() {
        return request;
    }

    public void setRequest(T request) {
        this.request = request;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public ErrorMessage getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(ErrorMessage errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * For example, 204 gives true and 300 gives false, since the success range is 200 to 299.
     */
    public boolean isSuccess() {
        return isSuccessStatus(getStatus());
    }

    public boolean isNotFound() {
        return isNotFoundStatus(getStatus());
    }

    /**
     * 409: the command is not in the state the request expected.
     */
    public boolean isConflict() {
        return getStatus() == 409;
    }

    protected boolean isSuccessStatus(int status) {
        return status >= 200 && status < 300;
    }

    /**
     * Ranges are half-open; this covers 400 to 499, and the server range covers 500 to 599.
     */
    protected boolean isClientFailureStatus(int status) {
        return status >= 400 && status < 500;
    }

    protected boolean isNotFoundStatus(int status) {
        return status == 404;
    }

    protected boolean isServerFailureStatus(int status) {
        return status >= 500 && status < 600;
    }
}
