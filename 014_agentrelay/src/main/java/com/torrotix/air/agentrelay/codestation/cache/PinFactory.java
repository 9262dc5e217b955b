/*
 * Chooses between plain pins and leak-tracing pins according to the configuration's pin-leak check
 * flag.
 */
package com.torrotix.air.agentrelay.codestation.cache;

class PinFactory {

    private final CacheConfig config;

    PinFactory(CacheConfig config) {
        Util.checkNull(config);

        this.config = config;
    }

    Pin create(ChunkId id) {
        if (this.config.isCheckPinLeaks()) {
            return new Pin.LeakDebugPin(id);
        }
        else {
            return new Pin(id);
        }
    }
}
