package com.torrotix.air.agent.javahome;

/**
 * The Java homes directory holds the most members it may.
 */
public class TooManyJavaPackagesException extends BadJavaPackageException {
    private static final long serialVersionUID = 1L;

    public TooManyJavaPackagesException(String message) {
        super(message);
    }
}
