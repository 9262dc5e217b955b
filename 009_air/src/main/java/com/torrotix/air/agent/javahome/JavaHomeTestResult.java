package com.torrotix.air.agent.javahome;

import java.util.Optional;

/**
 * The result of testing a Java home: valid, with the vendor and version when known, or the failure.
 */
public interface JavaHomeTestResult {
    boolean isValid();

    /** The failure, or null when valid. */
    BadJavaHomeException getFailure();

    Optional<String> getVendor();

    Optional<String> getVersion();
}
