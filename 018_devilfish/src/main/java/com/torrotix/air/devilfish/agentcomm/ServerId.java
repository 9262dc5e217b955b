package com.torrotix.air.devilfish.agentcomm;

/**
 * Id a server gives itself in its init message: "server-" and up to 64 more characters.
 */
public class ServerId extends EndpointId {
    static final String PREFIX = "server-";

    public ServerId(String id) {
        super(id, isServerId(id));
    }

    public static boolean isServerId(String id) {
        return isPlainId(id, 71) && id.startsWith(PREFIX) && id.length() > PREFIX.length();
    }
}
