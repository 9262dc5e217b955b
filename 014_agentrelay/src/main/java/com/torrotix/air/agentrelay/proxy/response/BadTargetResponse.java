/*
 * Response for a CONNECT target that cannot be parsed: status 400 with a body naming the raw
 * target string.
 */
package com.torrotix.air.agentrelay.proxy.response;

import static java.util.Objects.requireNonNull;

import com.torrotix.air.devilfish.agentcomm.RelayId;

import io.netty.handler.codec.http.HttpResponseStatus;

public class BadTargetResponse extends ExceptionResponse {
    private final String target;

    public BadTargetResponse(RelayId relayId, String target, Throwable cause) {
        super(relayId, cause);
        this.target = requireNonNull(target);
    }

    /**
     * Overrides the cause-based message, so the body shows the target rather than the parser's
     * error text.
     */
    @Override
    protected String getMessage() {
        return "Bad proxy target: " + target;
    }

    @Override
    protected HttpResponseStatus getStatus() {
        return HttpResponseStatus.BAD_REQUEST;
    }
}
