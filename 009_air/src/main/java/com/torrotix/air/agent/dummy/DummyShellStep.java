package com.torrotix.air.agent.dummy;

import java.io.File;
import java.io.IOException;

/**
 * Runs a script body with sh in the step's log folder; its output becomes the step log
 * stdOut.txt. A non-zero exit code fails the step.
 */
public class DummyShellStep {
    private final File tempDir;
    private final String scriptBody;

    public DummyShellStep(File tempDir, String scriptBody) {
        this.tempDir = tempDir;
        this.scriptBody = scriptBody;
    }

    public void run() throws IOException, InterruptedException {
        tempDir.mkdirs();
        Process process = new ProcessBuilder("sh", "-c", scriptBody).directory(tempDir)
                .redirectErrorStream(true).redirectOutput(new File(tempDir, "stdOut.txt")).start();
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new IOException("script failed: exit code " + exitCode);
        }
    }
}
