package com.torrotix.air.devilfish.agentcomm.api;

/**
 * Token sent with a call so a server cluster routes it to the server that knows the caller.
 */
public class AffinityToken {
    private final String token;

    public AffinityToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
