package com.torrotix.air.agent;

import com.torrotix.commons.util.logging.Log4jPrintStream;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.apache.log4j.Appender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.WriterAppender;

/**
 * Polls a Log4j properties file, reapplies it whenever its modification time moves forward, and
 * routes System.out and System.err into Log4j.
 */
class Log4jFileWatcher implements Runnable {
    // This property enables console logging.
    private static final String UCD_LOG_TO_CONSOLE_PROPERTY = "ucdLogToConsole";

    // This property can set the console appender's logging format with Log4j
    // PatternLayout syntax.
    private static final String UCD_LOG_TO_CONSOLE_FORMAT_PROPERTY = "ucdLogToConsole.format";

    // Default format for the console appender.
    private static final String UCD_LOG_TO_CONSOLE_FORMAT_DEFAULT =
            "%d{yyyy-MM-dd HH:mm:ss,SSS zzz} %-5p %t %c - %m%n";

    // The name for our console appender.
    private static final String CONSOLE_LOGGER_NAME = "console";

    // Legacy property name that also enables console logging.
    private static final String UCD_LEGACY_LOG_TO_CONSOLE_PROPERTY = "agent.log.to.console";

    private final File propertiesFile;

    private final long millisBetweenChecks;

    private final PrintStream originalSystemOut;

    private long lastModified;

    Log4jFileWatcher(File propertiesFile, long millisBetweenChecks) {
        this.propertiesFile = propertiesFile;
        this.millisBetweenChecks = millisBetweenChecks;
        // Save the original System.out before we modify it in update().
        this.originalSystemOut = System.out;
    }

    @Override
    public void run() {
        try {
            // This loop ends only on interruption. The file is checked once before the first
            // sleep, so an existing file is applied right away.
            while (true) {
                if (updateAvailable()) {
                    update();
                }

                Thread.sleep(millisBetweenChecks);
            }
        }
        catch (InterruptedException e) {
            // Interruption is the only exit. Returning ends the watcher thread.
            return;
        }
    }

    void update() {
        if (propertiesFile.exists()) {
            try {
                // Configuring replaces the previous configuration whole, so appenders do not pile
                // up across reloads, and loggers made before keep logging.
                PropertyConfigurator.configure(propertiesFile.getAbsolutePath());
            }
            catch (Exception e) {
                // Print to the saved stream because System.out may already be a Log4jPrintStream
                // feeding the configuration that just failed.
                e.printStackTrace(originalSystemOut);
            }

            // The reset removed any console appender, so it has to be added again on every reload.
            configureConsoleAppender();

            // route standard output and error through the agent worker logger
            System.setOut(new Log4jPrintStream(Logger.getLogger("com.torrotix.air.agent.AgentWorker"), Level.INFO));
            System.setErr(new Log4jPrintStream(Logger.getLogger("com.torrotix.air.agent.AgentWorker"), Level.ERROR));

            // Recorded only after applying, so this exact timestamp does not trigger another
            // reload.
            lastModified = propertiesFile.lastModified();

            // System.out is now redirected, so this line is logged at INFO through the AgentWorker
            // logger.
            System.out.println("Logging configured");
        }
    }

    private boolean updateAvailable() {
        if (!propertiesFile.exists()) {
            // Resetting to 0 makes the file count as newer when it reappears with any timestamp.
            lastModified = 0;
            return false;
        }

        return lastModified < propertiesFile.lastModified();
    }

    private void configureConsoleAppender() {
        if (isLogToConsole()) {
            Logger root = LogManager.getRootLogger();
            // Skip this if the properties file already defines an appender named "console", so
            // output is not duplicated.
            if (root.getAppender(CONSOLE_LOGGER_NAME) == null) {
                try {
                    String pattern = System.getProperty(UCD_LOG_TO_CONSOLE_FORMAT_PROPERTY,
                            UCD_LOG_TO_CONSOLE_FORMAT_DEFAULT);

                    PatternLayout layout = new PatternLayout(pattern);
                    // Writing to the saved stream, not System.out, keeps console output from
                    // looping back into Log4j.
                    PrintWriter writer = new PrintWriter(
                            new OutputStreamWriter(originalSystemOut, getConsoleEncoding()));
                    Appender appender = new NoCloseWriterAppender(layout, writer);
                    appender.setName(CONSOLE_LOGGER_NAME);
                    root.addAppender(appender);
                }
                catch (UnsupportedEncodingException impossible) {
                    // An unsupported console.encoding or file.encoding value ends up here. The
                    // exception escapes update() and ends run().
                    throw new RuntimeException(impossible);
                }
            }
        }
    }

    private boolean isLogToConsole() {
        // Presence alone enables console logging. Any value, even "false" or an empty one, counts.
        return System.getProperty(UCD_LOG_TO_CONSOLE_PROPERTY) != null
                || System.getProperty(UCD_LEGACY_LOG_TO_CONSOLE_PROPERTY) != null;
    }

    /**
     * Precedence: console.encoding, then file.encoding, then UTF-8.
     */
    private String getConsoleEncoding() {
        // We can set a Java system property like -Dconsole.encoding=UTF-8 to
        // override our console's encoding from the default:
        // -Dfile.encoding=UTF-8
        return System.getProperty(
                "console.encoding",
                System.getProperty("file.encoding", "UTF-8"));
    }

    /**
     * Needed because resetConfiguration() closes appenders, and closing this writer would close
     * the saved System.out.
     */
    static class NoCloseWriterAppender extends WriterAppender {
        NoCloseWriterAppender(Layout layout, Writer writer) {
            super(layout, writer);
        }

        @Override
        protected void closeWriter() {
            // Do nothing. This overrides the base class method to avoid closing
            // the wrapped writer. In this class, we expect the writer to use
            // our application's System.out, which should remain open.
        }
    }
}
