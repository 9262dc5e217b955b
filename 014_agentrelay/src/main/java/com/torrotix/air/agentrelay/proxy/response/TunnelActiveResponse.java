/*
 * Status 200 sent once the outbound connection is up.
 */
package com.torrotix.air.agentrelay.proxy.response;

import com.torrotix.air.devilfish.agentcomm.RelayId;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;

public class TunnelActiveResponse extends ProxyResponse {
    public TunnelActiveResponse(RelayId relayId) {
        super(relayId);
    }

    @Override
    protected HttpResponseStatus getStatus() {
        return HttpResponseStatus.OK;
    }

    @Override
    protected void configureHeaders(HttpHeaders headers) {
        super.configureHeaders(headers);
        headers.remove(HttpHeaderNames.CONTENT_LENGTH);
    }
}
