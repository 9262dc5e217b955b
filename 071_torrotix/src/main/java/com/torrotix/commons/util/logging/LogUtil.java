/*
 * Static wrappers around a log4j Logger that check whether trace or debug is enabled before
 * passing a message, with or without a throwable, to the logger. The class keeps no state.
 */
package com.torrotix.commons.util.logging;

import org.apache.log4j.Logger;

/**
 * Log helpers that skip building a message for a disabled level.
 */
public final class LogUtil {

    /**
     * Private, so the class is used only through its static methods.
     */
    private LogUtil() {
    }

    public static boolean isTraceEnabled(Logger log) {
        return log.isTraceEnabled();
    }

    public static void logTrace(Logger log, String message) {
        if (log.isTraceEnabled()) {
            log.trace(message);
        }
    }

    public static void logTrace(Logger log, String message, Throwable t) {
        if (log.isTraceEnabled()) {
            log.trace(message, t);
        }
    }

    public static void logDebug(Logger log, String message) {
        if (log.isDebugEnabled()) {
            log.debug(message);
        }
    }

    public static void logDebug(Logger log, String message, Throwable t) {
        if (log.isDebugEnabled()) {
            log.debug(message, t);
        }
    }
}
