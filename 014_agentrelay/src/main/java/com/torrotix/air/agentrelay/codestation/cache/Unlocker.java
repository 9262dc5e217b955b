/*
 * AutoCloseable whose close throws no checked exception, so try-with-resources needs no catch.
 */
package com.torrotix.air.agentrelay.codestation.cache;

interface Unlocker extends AutoCloseable {
    
    @Override
    public void close();
}
