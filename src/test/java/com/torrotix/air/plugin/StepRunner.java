/*
 * Helpers for the step tests. run starts a child JVM in a given directory, using this test's java
 * binary and class path, and returns its exit code. props and load write and read the properties
 * files that the steps take as input and produce as output.
 */
package com.torrotix.air.plugin;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** Starts a plugin step as the agent does: a java process in the step's working directory. */
final class StepRunner {

    private StepRunner() {
    }

    /**
     * The directory is created first, since ProcessBuilder needs it to exist. The child shares
     * this process's stdin, stdout and stderr. env entries are added on top of the inherited
     * environment. The call blocks until the child exits, with no timeout.
     */
    static int run(Path dir, Map<String, String> env, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(Files.createDirectories(dir).toFile()).inheritIO();
        builder.environment().putAll(env);
        return builder.start().waitFor();
    }

    /** Writes a properties file of alternating keys and values. */
    static String props(Path file, String... keysAndValues) throws Exception {
        Properties properties = new Properties();
        // An odd number of arguments throws ArrayIndexOutOfBoundsException on the last key; a
        // repeated key keeps its last value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            properties.store(out, null);
        }
        // Returned as a string, ready to pass as a step argument.
        return file.toString();
    }

    static Properties load(Path file) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }
}
