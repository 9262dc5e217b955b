package com.torrotix.air.devilfish.agentcomm.proto.ws.r2s;

/**
 * Server asks the relay to test its connection by downloading a file (server time in ms).
 */
public class RelayConnectionTestMessage extends RelayMessage {
    private String testFileDownloadUrl;
    private long serverTestStart;

    public String getTestFileDownloadUrl() {
        return testFileDownloadUrl;
    }

    public void setTestFileDownloadUrl(String testFileDownloadUrl) {
        this.testFileDownloadUrl = testFileDownloadUrl;
    }

    public long getServerTestStart() {
        return serverTestStart;
    }

    public void setServerTestStart(long serverTestStart) {
        this.serverTestStart = serverTestStart;
    }
}
