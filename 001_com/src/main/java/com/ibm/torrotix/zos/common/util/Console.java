/*
 * Prints to standard output: captured process text is split into lines and each is printed after a
 * tab, and a title is printed after a blank line with a two-space indent; the StringBuilder
 * overloads delegate through toString.
 */
package com.ibm.torrotix.zos.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public final class Console {
    private Console() {}

    public static void printProcessOutput(final StringBuilder stringBuilder) {
        printProcessOutput(stringBuilder.toString());
    }

    public static void printProcessOutput(final String processOutput) {
        try {
            try (BufferedReader processOutputBufferedReader = new BufferedReader(new StringReader(processOutput))) {
                String line;
                while ((line = processOutputBufferedReader.readLine()) != null) {
                    System.out.println("\t" + line);
                }
            }
        } catch (IOException ioEx) {
            // The IOException is wrapped unchecked so callers need no throws clause.
            throw new RuntimeException(ioEx);
        }
    }

    public static void printActionTitle(final StringBuilder stringBuilder) {
        printActionTitle(stringBuilder.toString());
    }

    public static void printActionTitle(final String title) {
        System.out.println();
        System.out.println("  " + title);
    }
}
