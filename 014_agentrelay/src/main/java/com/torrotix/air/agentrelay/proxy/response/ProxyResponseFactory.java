/*
 * Builds each response type with the relay id given at construction, so callers pass only the
 * details of each case.
 */
package com.torrotix.air.agentrelay.proxy.response;

import static java.util.Objects.requireNonNull;

import com.torrotix.air.devilfish.agentcomm.RelayId;

public class ProxyResponseFactory {
    private final RelayId relayId;

    public ProxyResponseFactory(RelayId relayId) {
        this.relayId = requireNonNull(relayId);
    }

    public BadTargetResponse createBadTargetResponse(String target, Throwable cause) {
        return new BadTargetResponse(relayId, target, cause);
    }

    /**
     * The message and the cause are wrapped into one exception; the message becomes the response
     * body.
     */
    public ConnectFailureResponse createConnectFailureResponse(String message, Throwable cause) {
        return new ConnectFailureResponse(relayId, message, cause);
    }

    public ConnectTimeoutResponse createConnectTimeoutResponse(String message, Throwable cause) {
        return new ConnectTimeoutResponse(relayId, message, cause);
    }

    public UnsupportedModeResponse createUnsupportedModeResponse() {
        return new UnsupportedModeResponse(relayId);
    }

    public TunnelActiveResponse createTunnelActiveResponse() {
        return new TunnelActiveResponse(relayId);
    }
}
