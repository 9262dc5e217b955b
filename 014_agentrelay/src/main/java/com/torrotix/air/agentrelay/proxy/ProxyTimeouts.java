package com.torrotix.air.agentrelay.proxy;

/**
 * All values are milliseconds; 60_000 is 60 seconds.
 */
class ProxyTimeouts {
    /**
     * Any attempted write operation that does not register after this time
     * will be a failure.
     */
    static final int WRITE_TIMEOUT = 60_000;
    /**
     * Time allowed for a newly connected client to send its first request.
     */
    static final int FIRST_REQUEST_TIMEOUT = 60_000;
    /**
     * Any connect that is attempted on the outbound socket that takes longer
     * than this time is a failure.
     */
    static final int CONNECT_TIMEOUT = 60_000;
}
