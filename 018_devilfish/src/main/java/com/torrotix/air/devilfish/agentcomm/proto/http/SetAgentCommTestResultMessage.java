/*
 * Holds an agent's connection test result as three texts and three times. It has the same shape as
 * SetRelayCommTestResultMessage, except that it has agent times and no relayApiTestResult field.
 */
package com.torrotix.air.devilfish.agentcomm.proto.http;

/**
 * The body of an agent connection test result (times in ms since the epoch).
 */
public class SetAgentCommTestResultMessage {
    private String apiTestUrl;
    private String websocketTestResult;
    private String apiTestResult;
    /**
     * The long times read 0 when unset; for example, agentTestStart 5000 and agentTestEnd 5400
     * mean the agent's side of the test took 400 ms.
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
}
