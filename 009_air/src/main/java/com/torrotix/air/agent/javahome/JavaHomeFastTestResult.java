package com.torrotix.air.agent.javahome;

import java.util.Optional;

/**
 * A result from looking at the files of a Java home only; it knows no vendor or version.
 */
public class JavaHomeFastTestResult implements JavaHomeTestResult {
    private final BadJavaHomeException failure;

    /** A passed test. */
    public JavaHomeFastTestResult() {
        this.failure = null;
    }

    public JavaHomeFastTestResult(BadJavaHomeException failure) {
        this.failure = failure;
    }

    @Override
    public boolean isValid() {
        return failure == null;
    }

    @Override
    public BadJavaHomeException getFailure() {
        return failure;
    }

    @Override
    public Optional<String> getVendor() {
        return Optional.empty();
    }

    @Override
    public Optional<String> getVersion() {
        return Optional.empty();
    }
}
