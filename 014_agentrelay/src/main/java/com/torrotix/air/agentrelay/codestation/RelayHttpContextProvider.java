package com.torrotix.air.agentrelay.codestation;

import com.ibm.uclab.csrepl.http.HttpContextProvider;

import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.protocol.HttpContext;

/**
 * Hands the HTTP clients the context of the agent request the current thread serves (set by
 * CodestationAuthenticationPassThroughFilter), so upstream calls carry the agent's credentials.
 * Threads outside a request get null and use the client's own settings.
 */
public class RelayHttpContextProvider extends ThreadLocal<HttpClientContext> implements HttpContextProvider {

    @Override
    public HttpContext getHttpContext() {
        return get();
    }
}
