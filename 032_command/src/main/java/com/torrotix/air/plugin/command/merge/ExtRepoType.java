package com.torrotix.air.plugin.command.merge;

public enum ExtRepoType {

    /**
     * The code only picks which log line a 2xx upload gets; other 2xx statuses still count as
     * success.
     */
    ARTIFACTORY(201),
    NEXUS(204);

    /**
     * HTTP status code the repository returns when an upload has been stored.
     */
    private final int successStatusCode;

    ExtRepoType(final int successStatusCode) {
        this.successStatusCode = successStatusCode;
    }

    public int getSuccessStatusCode() {
        return successStatusCode;
    }

}
