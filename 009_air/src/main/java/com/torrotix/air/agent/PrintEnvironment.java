/*
 * Prints each environment variable as name=value followed by a NUL character, in UTF-8, straight
 * to the standard output file descriptor rather than through System.out; NUL endings keep entries
 * apart even when values contain newlines.
 */
package com.torrotix.air.agent;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Map;

public class PrintEnvironment {
    public static void main(String[] args) throws Exception {
        Map<String,String> env = System.getenv();
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        for (String envName : env.keySet()) {
            out.format("%s=%s\0", envName, env.get(envName));
        }
        out.close();
    }
}
