/*
 * Routes java.util.logging into log4j. initJavaLoggingBridge clears the JUL configuration and sets
 * the JUL root level from log4j's root level. It then attaches a handler that passes each record
 * to the log4j logger of the same name, with the JUL level mapped to a log4j level.
 */
package com.torrotix.commons.util.logging;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import org.apache.log4j.Logger;

/**
 * Sends java.util.logging records to log4j loggers of the same name instead of the JUL console.
 */
public final class JULBridgeInit {

    private JULBridgeInit() {
    }

    public static synchronized void initJavaLoggingBridge() {
        // reset removes every existing JUL handler, including its default console handler. Without
        // it, records would also print there, and repeated calls would stack handlers.
        LogManager.getLogManager().reset();
        java.util.logging.Logger root = java.util.logging.Logger.getLogger("");
        // JUL builds records only at levels log4j's root logger would write
        org.apache.log4j.Level level = Logger.getRootLogger().getEffectiveLevel();
        // A log4j root of INFO or above, or a null level, gives INFO. DEBUG gives FINE, and
        // anything lower gives ALL. With log4j at WARN, JUL still passes INFO records, and log4j
        // then filters them.
        root.setLevel(level == null || level.isGreaterOrEqual(org.apache.log4j.Level.INFO) ? Level.INFO
                : level.isGreaterOrEqual(org.apache.log4j.Level.DEBUG) ? Level.FINE : Level.ALL);
        root.addHandler(new Log4jHandler());
    }

    private static final class Log4jHandler extends Handler {

        private final SimpleFormatter formatter = new SimpleFormatter();

        @Override
        public void publish(LogRecord record) {
            // A record without a logger name goes to the log4j logger named by the empty string.
            Logger logger = Logger.getLogger(record.getLoggerName() == null ? "" : record.getLoggerName());
            org.apache.log4j.Level level = toLog4j(record.getLevel());
            // Checked first, so messages for disabled levels are never formatted.
            if (logger.isEnabledFor(level)) {
                logger.log(level, formatter.formatMessage(record), record.getThrown());
            }
        }

        /**
         * Maps JUL levels by threshold: SEVERE and above become ERROR, WARNING becomes WARN, INFO
         * stays INFO, CONFIG and FINE become DEBUG, and FINER and FINEST become TRACE.
         */
        private static org.apache.log4j.Level toLog4j(Level level) {
            int value = level.intValue();
            if (value >= Level.SEVERE.intValue()) {
                return org.apache.log4j.Level.ERROR;
            }
            if (value >= Level.WARNING.intValue()) {
                return org.apache.log4j.Level.WARN;
            }
            if (value >= Level.INFO.intValue()) {
                return org.apache.log4j.Level.INFO;
            }
            if (value >= Level.FINE.intValue()) {
                return org.apache.log4j.Level.DEBUG;
            }
            return org.apache.log4j.Level.TRACE;
        }

        /**
         * Nothing is buffered here, because log4j's appenders do the writing, so flush and close
         * have nothing to do.
         */
        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }
}
