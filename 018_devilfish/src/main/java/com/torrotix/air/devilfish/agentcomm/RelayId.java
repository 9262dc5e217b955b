package com.torrotix.air.devilfish.agentcomm;

/**
 * Id of a relay: "agentRelay-" and up to 64 more characters without '/' (the RELAY_ID part of the
 * API paths).
 */
public class RelayId extends EndpointId {
    static final String PREFIX = "agentRelay-";

    public RelayId(String id) {
        super(id, isRelayId(id));
    }

    public static boolean isRelayId(String id) {
        return isPlainId(id, 75) && id.startsWith(PREFIX);
    }
}
