package com.torrotix.air.agent.javahome;

import java.nio.file.Path;

/**
 * Tests whether a path is a Java home the agent can run with.
 */
public interface JavaHomeTester {
    boolean isValid(Path javaHome);

    void assertValid(Path javaHome) throws BadJavaHomeException;

    JavaHomeTestResult test(Path javaHome);
}
