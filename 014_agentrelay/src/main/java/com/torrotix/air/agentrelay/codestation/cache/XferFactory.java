/*
 * Creates one Xfer per tracker entry, each sharing the cache configuration given here.
 */
package com.torrotix.air.agentrelay.codestation.cache;

class XferFactory {
    
    private final CacheConfig config;
    
    XferFactory(CacheConfig config) {
        Util.checkNull(config);
        this.config = config;
    }
    
    Xfer create(TrackerEntry entry) {
        return new Xfer(config, entry);
    }
    
}
