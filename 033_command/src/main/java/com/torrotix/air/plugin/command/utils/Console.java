/*
 * Prints each message to standard output after four leading dots.
 */
package com.torrotix.air.plugin.command.utils;

public final class Console {

    private Console(){
    }

    public static void printLogMessage(String s){
        System.out.println("...." +  s);
    }
}
