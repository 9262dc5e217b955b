package com.torrotix.air.agent;

public interface FailoverHandler {
    /**
     * Implement this to do something on failover.
     * @param newHostname the name of the failover broker
     */
    public void handleFailover(String newHostname);
}
