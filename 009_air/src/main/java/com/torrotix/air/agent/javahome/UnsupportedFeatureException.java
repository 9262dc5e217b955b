package com.torrotix.air.agent.javahome;

/**
 * Asked for on a platform that does not have it.
 */
public class UnsupportedFeatureException extends UnsupportedOperationException {
    private static final long serialVersionUID = 1L;

    public UnsupportedFeatureException(String message) {
        super(message);
    }
}
