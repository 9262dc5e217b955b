/*
 * Status 501 with an empty body, sent for any request method other than CONNECT.
 */
package com.torrotix.air.agentrelay.proxy.response;

import com.torrotix.air.devilfish.agentcomm.RelayId;

import io.netty.handler.codec.http.HttpResponseStatus;

public class UnsupportedModeResponse extends ProxyResponse {
    public UnsupportedModeResponse(RelayId relayId) {
        super(relayId);
    }

    @Override
    protected HttpResponseStatus getStatus() {
        return HttpResponseStatus.NOT_IMPLEMENTED;
    }
}
