/*
 * Static pass-through to DefaultTimeouts, giving relay code one place to read its HTTP and
 * WebSocket timeouts in milliseconds; the private constructor prevents instances.
 */
package com.torrotix.air.agentrelay.comm;

import com.torrotix.air.devilfish.agentcomm.DefaultTimeouts;

public final class RelayTimeouts {
    
    public static long getHTTPIdleConnectionMillis() {
        return DefaultTimeouts.getHTTPIdleConnectionMillis();
    }
    
    public static long getHTTPIdleTestConnectionMillis() {
        return DefaultTimeouts.getHTTPIdleTestConnectionMillis();
    }
    
    public static long getHTTPClientIOMillis() {
        return DefaultTimeouts.getHTTPClientIOMillis();
    }
    
    public static long getWSRelayReadIdleMillis() {
        return DefaultTimeouts.getWSRelayReadIdleMillis();
    }
    
    public static long getWSRelayWriteIdleMillis() {
        return DefaultTimeouts.getWSRelayWriteIdleMillis();
    }
    
    public static long getInitialRequestMillis() {
        return DefaultTimeouts.getInitialRequestMillis();
    }
    
    private RelayTimeouts() {}

}
