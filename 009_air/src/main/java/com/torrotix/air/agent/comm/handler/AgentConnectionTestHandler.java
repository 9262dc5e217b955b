/*
 * Built from the server's connection-test message, it keeps that message's server start time and
 * download URL. On run it fills one SetCommTestResultRequest: the WebSocket leg is reported as OK
 * outright, while the HTTP leg's result comes from ApiClient downloading the test file. The
 * finished request is posted back through ApiClient.
 */
package com.torrotix.air.agent.comm.handler;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.api.ApiClient;
import com.torrotix.air.devilfish.agentcomm.api.SetCommTestResultRequest;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentConnectionTestMessage;

import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * Answers the server's connection test: the test message came over the WebSocket, and the agent
 * downloads the test file over HTTP, then posts both results.
 */
class AgentConnectionTestHandler implements Runnable {
    private static final Logger log = Logger.getLogger(AgentConnectionTestHandler.class);

    private final ApiClient apiClient;
    private final AgentId agentId;
    private final String testFileDownloadUrl;
    private final long serverTestStart;

    AgentConnectionTestHandler(ApiClient apiClient, AgentId agentId, AgentConnectionTestMessage msg) {
        this.apiClient = Objects.requireNonNull(apiClient);
        this.agentId = Objects.requireNonNull(agentId);
        this.testFileDownloadUrl = msg.getTestFileDownloadUrl();
        this.serverTestStart = msg.getServerTestStart();
    }

    @Override
    public void run() {
        SetCommTestResultRequest request = new SetCommTestResultRequest();
        request.setAgentId(agentId);
        request.setServerTestStart(serverTestStart);
        // The agent start and end stamps bracket the download, so their difference is the time the
        // HTTP leg took; e.g. 1000 and 1350 mean 350 ms.
        request.setAgentTestStart(System.currentTimeMillis());
        request.setWebsocketTestResult("OK");
        request.setApiTestUrl(testFileDownloadUrl);
        request.setApiTestResult(apiClient.testAgentFileDownload(agentId, testFileDownloadUrl));
        request.setAgentTestEnd(System.currentTimeMillis());
        // Only the posting is guarded; an exception thrown by testAgentFileDownload leaves run
        // unlogged here.
        try {
            apiClient.setCommTestResult(request);
        }
        catch (Exception e) {
            log.error("Cannot send connection test result", e);
        }
    }
}
