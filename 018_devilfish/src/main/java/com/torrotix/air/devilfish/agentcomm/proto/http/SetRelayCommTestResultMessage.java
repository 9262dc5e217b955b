/*
 * Plain holder that TypeSerializerSetRelayCommTestResultMessage fills and reads. Each field maps
 * to a JSON key of the same name. On input, the four strings are optional and the three longs are
 * required.
 */
package com.torrotix.air.devilfish.agentcomm.proto.http;

/**
 * The body of a relay connection test result (times in ms since the epoch).
 */
public class SetRelayCommTestResultMessage {
    private String apiTestUrl;
    private String websocketTestResult;
    private String apiTestResult;
    /**
     * Only the relay result has this field; SetAgentCommTestResultMessage has none like it.
     */
    private String relayApiTestResult;
    /**
     * All three times read 0 when unset; for example, relayTestStart 2000 and relayTestEnd 2300
     * give a 300 ms relay test.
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
}
