/*
 * Keeps one optional verification ID in a static volatile field, so every instance reads and
 * writes the same value; it starts empty and each set replaces it.
 */
package com.torrotix.air.agent.comm.test;

import java.util.Optional;

import org.apache.log4j.Logger;

public class WebSocketConfigTestVerifyIdLookup {
    private static final Logger log = Logger.getLogger(WebSocketConfigTestVerifyIdLookup.class);

    private static volatile Optional<String> verifyId;

    static {
        verifyId = Optional.empty();
    }

    public Optional<String> getVerifyId() {
        return verifyId;
    }

    public void setVerifyId(Optional<String> verifyId) {
        // A null Optional throws NullPointerException here, before anything is logged or stored;
        // Optional.empty() is accepted and clears the ID.
        verifyId.getClass(); // check for null

        if (log.isDebugEnabled()) {
            log.debug("Setting websocket config test verification ID: verifyId=" + verifyId.orElse(
                    "<none>"));
        }

        WebSocketConfigTestVerifyIdLookup.verifyId = verifyId;
    }
}
