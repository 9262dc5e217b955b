package com.ibm.torrotix.zos.common.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Runs one process. Its stdout, and its stderr too on a nonzero exit, are collected into one text,
 * with stdout first.
 */
public class ProcessExecutor {

    private final ProcessBuilder processBuilder;
    private int result;
    private final StringBuilder stringBuilder;

    public ProcessExecutor(final ProcessBuilder processBuilder) {
        this.stringBuilder = new StringBuilder();
        this.processBuilder = processBuilder;
    }

    public int execute() throws IOException, InterruptedException {
        final Process process = this.processBuilder.start();
        // Both streams are drained while the process runs (the error stream on its own thread), so
        // a process writing more than a pipe holds does not block.
        final ByteArrayOutputStream errors = new ByteArrayOutputStream();
        final Thread errorReader = new Thread(() -> {
            try {
                process.getErrorStream().transferTo(errors);
            } catch (IOException e) {
                // the stream closed with the process
            }
        });
        errorReader.start();

        //read process input stream
        this.addStreamToStringBuilder(process.getInputStream());

        process.waitFor();
        errorReader.join();
        this.result = process.exitValue();

        //read process error stream if some error appears
        if(this.result != 0){
            this.addStreamToStringBuilder(new ByteArrayInputStream(errors.toByteArray()));
        }

        return this.result;
    }

    private void addStreamToStringBuilder(final InputStream inputStream) throws IOException {
        try (final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Every collected line ends with "\n", whatever the original line terminator
                // was.
                stringBuilder.append(line).append("\n");
            }
        }
    }

    public String getProcessOutput(){
        return this.stringBuilder.toString();
    }

    /**
     * Returns 0 until execute has run.
     */
    public int getExitCode(){
        return this.result;
    }

    public String getProcessArguments(){
        return this.processBuilder.command().toString();
    }
}
