/*
 * Writes console output: log lines get a four-dot prefix, titles a trailing colon.
 */
package com.ibm.torrotix.zos.packaging.common;

public class Console {

    public static void printLogMessage(String message) {
        System.out.println("...." + message);
    }

    public static void printTitle(String s) {
        System.out.println(s + ":");
    }
}
