/*
 * Relay counterpart of the agent connection test report. It holds the API URL, the WebSocket, API
 * and relay API result texts, and three timestamps, which toMessage copies unchanged into a
 * SetRelayCommTestResultMessage. The relay id comes from RelayApiRequest and is not part of the
 * message.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import com.torrotix.air.devilfish.agentcomm.proto.http.SetRelayCommTestResultMessage;

/**
 * Reports the result of a relay connection test (times in ms since the epoch).
 */
public class SetRelayCommTestResultRequest extends RelayApiRequest {
    private String apiTestUrl;
    private String websocketTestResult;
    private String apiTestResult;
    /**
     * relayApiTestResult has no agent counterpart. Like the other strings it may stay null, and it
     * is then sent as null.
     */
    private String relayApiTestResult;
    /**
     * Times that are never set stay 0 and are sent as 0.
     */
    private long serverTestStart;
    private long relayTestStart;
    private long relayTestEnd;

    public String getApiTestUrl() {
        return apiTestUrl;
    }

    public void setApiTestUrl(String apiTestUrl) {
        this.apiTestUrl = apiTestUrl;
    }

    public String getWebsocketTestResult() {
        return websocketTestResult;
    }

    public void setWebsocketTestResult(String websocketTestResult) {
        this.websocketTestResult = websocketTestResult;
    }

    public String getApiTestResult() {
        return apiTestResult;
    }

    public void setApiTestResult(String apiTestResult) {
        this.apiTestResult = apiTestResult;
    }

    public String getRelayApiTestResult() {
        return relayApiTestResult;
    }

    public void setRelayApiTestResult(String relayApiTestResult) {
        this.relayApiTestResult = relayApiTestResult;
    }

    public long getServerTestStart() {
        return serverTestStart;
    }

    public void setServerTestStart(long serverTestStart) {
        this.serverTestStart = serverTestStart;
    }

    public long getRelayTestStart() {
        return relayTestStart;
    }

    public void setRelayTestStart(long relayTestStart) {
        this.relayTestStart = relayTestStart;
    }

    public long getRelayTestEnd() {
        return relayTestEnd;
    }

    public void setRelayTestEnd(long relayTestEnd) {
        this.relayTestEnd = relayTestEnd;
    }

    // HELPERS

    SetRelayCommTestResultMessage toMessage() {
        // Each of the seven fields goes to the message setter of the same name, with no check or
        // conversion. The relay id, request id and affinity token are left out.
        SetRelayCommTestResultMessage msg = new SetRelayCommTestResultMessage();
        msg.setApiTestUrl(apiTestUrl);
        msg.setWebsocketTestResult(websocketTestResult);
        msg.setApiTestResult(apiTestResult);
        msg.setRelayApiTestResult(relayApiTestResult);
        msg.setServerTestStart(serverTestStart);
        msg.setRelayTestStart(relayTestStart);
        msg.setRelayTestEnd(relayTestEnd);
        return msg;
    }
}
