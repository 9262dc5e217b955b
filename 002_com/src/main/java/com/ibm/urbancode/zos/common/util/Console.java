/*
 * Writes indented progress text to standard output: titles at one indent after a blank line, and
 * process output split into lines at two indents each.
 */
package com.ibm.urbancode.zos.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public final class Console {

    private static final String INDENT = "  ";

    private Console() { }

    public static void printProcessOutput(StringBuilder stringBuilder) {
        printProcessOutput(stringBuilder.toString());
    }

    /**
     * Each embedded line is printed separately with four leading spaces, and an empty string
     * prints nothing; any IOException is rethrown unchecked.
     */
    public static void printProcessOutput(String processOutput) {
        try (BufferedReader reader = new BufferedReader(new StringReader(processOutput))) {
            String line;
            while ((line = reader.readLine()) != null) {
                System.out.println(INDENT + INDENT + line);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    public static void printActionTitle(StringBuilder stringBuilder) {
        printActionTitle(stringBuilder.toString());
    }
    
    public static void printActionTitle(String title) {
        System.out.println();
        System.out.println(INDENT + title);
    }

}
