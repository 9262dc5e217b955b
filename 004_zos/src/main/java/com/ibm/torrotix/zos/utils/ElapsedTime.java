/*
 * Gives wall-clock seconds since a System.currentTimeMillis start, so 1500 ms becomes 1.5.
 */
package com.ibm.torrotix.zos.utils;

public class ElapsedTime {
    public static double getSeconds(long startTime) {
        long currentTime = System.currentTimeMillis();
        long millisElapsedTime = currentTime - startTime;
        double secondsElapsedTime = millisElapsedTime / 1000.0;
        return secondsElapsedTime;
    }
}
