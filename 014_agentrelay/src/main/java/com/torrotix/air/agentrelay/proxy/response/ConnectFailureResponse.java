/*
 * Response for an outbound connect that failed: status 502, with the caller's message as the body
 * through ExceptionResponse.
 */
package com.torrotix.air.agentrelay.proxy.response;

import com.torrotix.air.devilfish.agentcomm.RelayId;

import io.netty.handler.codec.http.HttpResponseStatus;

public class ConnectFailureResponse extends ExceptionResponse {
    public ConnectFailureResponse(RelayId relayId, String message, Throwable cause) {
        super(relayId, message, cause);
    }

    @Override
    protected HttpResponseStatus getStatus() {
        return HttpResponseStatus.BAD_GATEWAY;
    }
}
