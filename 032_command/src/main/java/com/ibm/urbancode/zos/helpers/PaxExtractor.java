package com.ibm.urbancode.zos.helpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

final public class PaxExtractor {
    private static final String IBM_1047 = "IBM-1047";

    private PaxExtractor() {
        // static methods only
    }

    /**
     * Extract package files into work directory
     * 
     * @param packageZipFilePath
     *            path of the package zip file
     * @param workDir
     *            directory to extract files
     * @throws Exception
     */

    public static void extract(String packageZipFilePath, String workDir) throws Exception {
        extract(packageZipFilePath, new File(workDir));
    }

    public static void extract(String packageZipFilePath, File workDir) throws Exception {
        String[] paxExtractCommandArgs = {
                "pax",
                "-r",
                "-f",
                packageZipFilePath
        };

        // pax -r writes entries relative to its working directory, so files land in workDir.
        ProcessBuilder builder = new ProcessBuilder(paxExtractCommandArgs).directory(workDir).redirectErrorStream(true);
        Process process = builder.start();

        // close the process input stream
        process.getOutputStream().close();

        // print output and error logs
        printStream(process.getInputStream());
        printStream(process.getErrorStream());

        int exitCode = process.waitFor();
        if (exitCode > 0) {
            throw new IllegalArgumentException("pax command failed with exit code - " + exitCode);
        }
    }

    private static void printStream(InputStream inputStream) throws IOException {
        String line;
        // Output is decoded as EBCDIC code page IBM-1047, the code page this z/OS-only step
        // expects from pax.
        try (BufferedReader stdInput = new BufferedReader(new InputStreamReader(inputStream, IBM_1047))) {
            while ((line = stdInput.readLine()) != null) {
                System.out.println(line);
            }
        }
    }
}
