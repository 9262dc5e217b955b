/*
 * Collects the outcome of an agent connection test: the API URL tried, the WebSocket and API
 * result texts, and three timestamps. toMessage copies these values unchanged into a
 * SetAgentCommTestResultMessage.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import com.torrotix.air.devilfish.agentcomm.proto.http.SetAgentCommTestResultMessage;

/**
 * Reports the result of an agent connection test (times in ms since the epoch).
 */
public class SetCommTestResultRequest extends AgentApiRequest {
    /**
     * The string fields may stay null, and toMessage then passes null on as it is.
     */
    private String apiTestUrl;
    private String websocketTestResult;
    private String apiTestResult;
    /**
     * The three times are plain longs, so a time that is never set is sent as 0 rather than left
     * out.
     */
    private long serverTestStart;
    private long agentTestStart;
    private long agentTestEnd;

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

    public long getServerTestStart() {
        return serverTestStart;
    }

    public void setServerTestStart(long serverTestStart) {
        this.serverTestStart = serverTestStart;
    }

    public long getAgentTestStart() {
        return agentTestStart;
    }

    public void setAgentTestStart(long agentTestStart) {
        this.agentTestStart = agentTestStart;
    }

    public long getAgentTestEnd() {
        return agentTestEnd;
    }

    public void setAgentTestEnd(long agentTestEnd) {
        this.agentTestEnd = agentTestEnd;
    }

    // HELPERS

    SetAgentCommTestResultMessage toMessage() {
        // Each of the six fields goes to the message setter of the same name, with no check or
        // conversion. The agent id, request id and affinity token are not copied into the message.
        SetAgentCommTestResultMessage msg = new SetAgentCommTestResultMessage();
        msg.setApiTestUrl(apiTestUrl);
        msg.setWebsocketTestResult(websocketTestResult);
        msg.setApiTestResult(apiTestResult);
        msg.setServerTestStart(serverTestStart);
        msg.setAgentTestStart(agentTestStart);
        msg.setAgentTestEnd(agentTestEnd);
        return msg;
    }
}
