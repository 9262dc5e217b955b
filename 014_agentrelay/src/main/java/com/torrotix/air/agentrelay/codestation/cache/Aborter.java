package com.torrotix.air.agentrelay.codestation.cache;

/**
 * Internal interface capable of prematurely aborting a data transfer.
 */
interface Aborter {
    /**
     * Requests that the data transfer be prematurely aborted.
     */
    void abort();
}
