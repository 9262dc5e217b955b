package com.torrotix.air.agent.javahome;

import java.io.IOException;

/**
 * A Java package (archive) that cannot be installed.
 */
public class BadJavaPackageException extends IOException {
    private static final long serialVersionUID = 1L;

    public BadJavaPackageException(String message) {
        super(message);
    }

    /** The package's Java home failed its test. */
    public BadJavaPackageException(BadJavaHomeException cause) {
        super(cause.getMessage(), cause);
    }
}
