package com.torrotix.air.agent.javahome;

/**
 * A Java package whose directory already exists among the Java homes.
 */
public class PackageAlreadyInstalledException extends BadJavaPackageException {
    private static final long serialVersionUID = 1L;

    public PackageAlreadyInstalledException(String message) {
        super(message);
    }
}
