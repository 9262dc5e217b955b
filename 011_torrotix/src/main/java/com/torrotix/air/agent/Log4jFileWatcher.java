package com.torrotix.air.agent;

import com.torrotix.commons.util.logging.Log4jPrintStream;

import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.WriterAppender;

class Log4jFileWatcher implements Runnable {
    
    private static final String LOGGER_NAME = "stdout";
    private static final Logger log = Logger.getLogger(Log4jFileWatcher.class);

    private final File propertiesFile;
    private final long millisBetweenChecks;
    private final PrintStream originalSystemOut;
    private long lastModified;

    Log4jFileWatcher(File propertiesFile, long millisBetweenChecks) {
        this.propertiesFile = propertiesFile;
        this.millisBetweenChecks = millisBetweenChecks;
        this.originalSystemOut = System.out;
    }

    public void run() {
        try {
            while (true) {
                if (updateAvailable()) {
                    update();
                }
                Thread.sleep(millisBetweenChecks);
            }
        } catch (InterruptedException e) {
            // Thread interrupted, stop checking
        }
    }

    void update() {
        if (propertiesFile.exists()) {
            try {
                BasicConfigurator.resetConfiguration();
                PropertyConfigurator.configure(propertiesFile.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace(originalSystemOut);
            }

            addStdoutAppenderIfNeeded();

            System.setOut(new Log4jPrintStream(Logger.getLogger(AgentWorker.class), Level.INFO));
            
            // Standard Error will be output as ERROR level
            System.setErr(new Log4jPrintStream(Logger.getLogger(AgentWorker.class), Level.ERROR));
            
            lastModified = propertiesFile.lastModified();
            System.out.println("Logging configured");
        }
    }

    private boolean updateAvailable() {
        if (!propertiesFile.exists()) {
            lastModified = 0;
            return false;
        }
        
        return lastModified < propertiesFile.lastModified();
    }

    private void addStdoutAppenderIfNeeded() {
        if (System.getProperty("agent.log.to.console") != null // if log to console is on, all log messages need to be output in a way that log4j can see
                && LogManager.getRootLogger().getAppender(LOGGER_NAME) == null) {
            PatternLayout layout = new PatternLayout("%d{ISO8601} %-5p %c - %m%n");
            // don't use System.out directly, because if the standard log handler
            // was used it will get closed, and then ConsoleAppender will error
            // which shows up as warnings in our internal log
            PrintWriter writer = new PrintWriter(originalSystemOut);
            WriterAppender appender = new WriterAppender(layout, writer) {
                @Override
                protected void closeWriter() {
                    // Leave the original System.out open
                }
            };
            appender.setName(LOGGER_NAME);

            LogManager.getRootLogger().addAppender(appender);
        }
    }
}
