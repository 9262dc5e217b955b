package com.torrotix.air.agent;

import com.torrotix.commons.util.environment.Environment;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

/**
 * Extracts information about the active JVM.
 */
public class ActiveJavaInfoHelper {
    private final Environment environment;

    public ActiveJavaInfoHelper(Environment environment) {
        this.environment = Objects.requireNonNull(environment);
    }

    /**
     *
     * @return path to the java home directory.
     */
    public Path getHome() {
        String homeString = environment.get("JAVA_HOME");
        final Path home;
        // A JAVA_HOME that is unset or only whitespace falls back to the java.home system
        // property. The value is trimmed during the test, so surrounding spaces never reach
        // Paths.get.
        if (homeString == null || (homeString = homeString.trim()).isEmpty()) {
            // getProperty never returns null, so an empty check covers both absent and blank.
            if ((homeString = getProperty("java.home")).isEmpty()) {
                throw new RuntimeException("JAVA_HOME and java.home not defined");
            }
            home = Paths.get(homeString);
        }
        else {
            home = Paths.get(homeString);
        }
        // A relative JAVA_HOME is resolved against the working directory, and "." and ".."
        // segments are removed.
        return home.toAbsolutePath().normalize();
    }

    /**
     * The value of the java.vendor system property.
     * @return java.vendor value or the empty string
     */
    public String getVendor() {
        return getProperty("java.vendor");
    }

    /**
     * Get the java.runtime.version system property.
     * @return the java.runtime.version system property.
     */
    public String getVersion() {
        return getProperty("java.runtime.version");
    }

    /**
     * Absent properties become the empty string, so callers never see null.
     */
    private String getProperty(String propertyName) {
        return System.getProperty(propertyName, "").trim();
    }
}
