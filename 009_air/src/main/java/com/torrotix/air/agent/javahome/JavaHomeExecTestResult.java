/*
 * Holds either the output of a passed self-test or the failure of a failed one. Vendor and version
 * are parsed from that output on each call and are not cached.
 */
package com.torrotix.air.agent.javahome;

import java.util.Optional;

/**
 * A result from running the agent's JVM self-test with a Java home. A passed test's output holds
 * "vendor=..." and "version=..." lines (backslash and newline escaped as \\ and \n).
 */
public class JavaHomeExecTestResult implements JavaHomeTestResult {
    /**
     * The output is null for a failed test, and the failure is null for a passed one; isValid
     * looks only at failure.
     */
    private final String output;
    private final BadJavaHomeException failure;

    /** A passed test and its output. */
    public JavaHomeExecTestResult(String output) {
        this.output = output;
        this.failure = null;
    }

    public JavaHomeExecTestResult(BadJavaHomeException failure) {
        this.output = null;
        this.failure = failure;
    }

    public String getOutput() {
        return output;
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
        return getOutputProperty("vendor");
    }

    @Override
    public Optional<String> getVersion() {
        return getOutputProperty("version");
    }

    /**
     * Returns the first line that starts with the name followed by '='. For the name "version" and
     * the line "version=17.0.2", the result is "17.0.2". A failed test (null output) or no
     * matching line gives empty.
     */
    private Optional<String> getOutputProperty(String name) {
        if (output == null) {
            return Optional.empty();
        }
        for (String line : output.split("\n")) {
            if (line.startsWith(name + "=")) {
                return Optional.of(unescape(line.substring(name.length() + 1)));
            }
        }
        return Optional.empty();
    }

    /**
     * Drops each backslash and keeps the character after it, but a following 'n' becomes a
     * newline. So backslash-n between a and b gives a, newline, b, and two backslashes give one.
     */
    private static String unescape(String value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A backslash as the last character has nothing after it, so it is kept as it is.
            if (c == '\\' && i + 1 < value.length()) {
                c = value.charAt(++i);
                sb.append(c == 'n' ? '\n' : c);
            }
            else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
