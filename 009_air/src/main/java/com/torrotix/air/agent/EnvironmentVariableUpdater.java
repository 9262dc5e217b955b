/*
 * Supplies new processes with the environment reported by running the agent executable with the
 * argument "env" from the current directory. The constructor picks the executable once. update
 * runs it, parses NUL-separated NAME=value entries, and copies them into the given view. If the
 * command exits non-zero, this JVM's own environment is used instead. Checked exceptions from the
 * run surface as RuntimeException.
 */
package com.torrotix.air.agent;

import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.environment.EnvironmentUpdate;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <p>
 * EnvironmentVariableUpdater provides a mechanism for launched agent processes
 * to run with the agent user's environment.
 * </p>
 * <p>
 * A simple agent command dumps out the environment it was started in. This
 * environment is then used as the default environment for new processes.
 * </p>
 */
public class EnvironmentVariableUpdater implements EnvironmentUpdate {
    private static final Logger log = Logger.getLogger(EnvironmentVariableUpdater.class);

    private String agentExecutable;

    public EnvironmentVariableUpdater() {
        if (System.getProperty("os.name").toLowerCase(Locale.US).contains("win")) {
            // On Windows, agent.exe is used only if it exists as a file in the working directory;
            // otherwise agent.cmd is used.
            if (new File("agent.exe").isFile()) {
                agentExecutable = "agent.exe";
            }
            else {
                agentExecutable = "agent.cmd";
            }
        }
        else {
            agentExecutable = "agent";
        }
    }

    /**
     * Entries overwrite keys already in view; keys not reported are left untouched.
     */
    public void update(Map<String, String> view) {
        Map<String, String> environmentMap = null;
        try {
            environmentMap = readEnvironmentVariables();
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        view.putAll(environmentMap);
    }

    private Map<String, String> readEnvironmentVariables() throws IOException, InterruptedException {
        Map<String, String> environmentMap = new HashMap<String, String>();

        // Run the agent executable from the current directory
        ProcessBuilder builder = new ProcessBuilder("./" + agentExecutable, "env");
        Process process = builder.start();
        // Closing stdin gives the child end-of-input at once.
        process.getOutputStream().close();
        // Stdout is read to the end before waitFor, so the child cannot stall on a full output
        // pipe.
        String env = IO.readText(process.getInputStream(), Charset.forName("UTF-8"));

        int exitVal = process.waitFor();
        // Stderr is read only when debug logging is on, and only after the process has ended.
        if (exitVal != 0) {
            if (log.isDebugEnabled()) {
                String errorMsg = IO.readText(process.getErrorStream(), Charset.forName("UTF-8"));
                log.debug("agent env process returned error code: " + exitVal + '\n' + errorMsg);
            }

            return System.getenv();
        }

        if (env.isEmpty()) {
            throw new RuntimeException("No environment variables were read from the agent env process");
        }

        // String.split drops trailing empty strings, so a final NUL adds no entry. Only the first
        // '=' splits, so "A=b=c" gives key A and value "b=c". A repeated key keeps its last value.
        String[] entries = env.split("\0");
        for (String entry : entries) {
            int splitIndex = entry.indexOf('=');

            // A single entry without '=' aborts the whole read.
            if (splitIndex < 0) {
                throw new RuntimeException("Environment variable was malformed: " + entry);
            }

            String key = entry.substring(0, splitIndex);
            String value = entry.substring(splitIndex + 1);

            environmentMap.put(key, value);
        }

        return environmentMap;
    }
}
