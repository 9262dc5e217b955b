package com.torrotix.commons.util.logging;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A print stream that logs each line written to it (e.g. as System.out) at one level.
 */
public class Log4jPrintStream extends PrintStream {

    public Log4jPrintStream(Logger logger, Level level) {
        super(new LineLogger(logger, level), true);
    }

    private static final class LineLogger extends OutputStream {

        /** Set while a line is logged, so an appender writing back to this stream cannot loop. */
        private static final ThreadLocal<Boolean> LOGGING = new ThreadLocal<Boolean>();

        private final Logger logger;
        private final Level level;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        LineLogger(Logger logger, Level level) {
            this.logger = logger;
            this.level = level;
        }

        @Override
        public synchronized void write(int b) {
            if (b == '\n') {
                String text = line.toString();
                line.reset();
                if (text.endsWith("\r")) {
                    text = text.substring(0, text.length() - 1);
                }
                if (LOGGING.get() == null) {
                    LOGGING.set(Boolean.TRUE);
                    try {
                        logger.log(level, text);
                    }
                    finally {
                        LOGGING.remove();
                    }
                }
            }
            else {
                line.write(b);
            }
        }
    }
}
