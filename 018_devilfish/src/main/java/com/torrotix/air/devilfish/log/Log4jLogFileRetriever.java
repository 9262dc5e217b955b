/*
 * Gathers the files the logging setup writes to, plus their rolled-over copies. getAllLogFiles
 * takes the current targets from getActiveLogFiles, which reads the root logger's file appenders
 * through the log4j 1 API and, when a log4j 2 core context is active, its configuration. It then
 * adds the matching files found beside each target. Hash sets collect everything, so equal File
 * entries appear once.
 */
package com.torrotix.air.devilfish.log;

import com.torrotix.air.devilfish.agentcomm.api.IOHelper;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;

public class Log4jLogFileRetriever {

    private IOHelper ioHelper;
    private Logger rootLogger;

    public Log4jLogFileRetriever() {
        this.ioHelper = new IOHelper();
        this.rootLogger = Logger.getRootLogger();
    }

    public Log4jLogFileRetriever(IOHelper ioHelper, Logger rootLogger) {
        this.ioHelper = ioHelper;
        this.rootLogger = rootLogger;
    }

    public Set<File> getAllLogFiles() {
        Set<File> activeLogFiles = getActiveLogFiles();

        Set<File> allLogFiles = new HashSet<>(activeLogFiles);

        for (File activeLogFile : activeLogFiles) {
            allLogFiles.addAll(getRolledLogFilesForFile(activeLogFile));
        }

        return allLogFiles;
    }


    private Set<File> getActiveLogFiles() {
        Enumeration<?> appenders = rootLogger.getAllAppenders();

        Set<File> logFiles = new HashSet<>();

        while (appenders.hasMoreElements()) {
            Appender appender = (Appender) appenders.nextElement();

            // Log4j 1 rolling appenders subclass FileAppender, so they are picked up here too.
            if (appender instanceof FileAppender) {
                String logFilePath = ((FileAppender) appender).getFile();

                File logFile = ioHelper.createFile(logFilePath);

                logFiles.add(logFile);
            }
        }

        // With the log4j 1 API bridged to log4j 2, the configured file appenders are log4j 2 ones.
        org.apache.logging.log4j.spi.LoggerContext context = LogManager.getContext(false);
        // getContext(false) may return a context that is not log4j 2 core; then only the log4j 1
        // appenders above are counted. Only the root logger's configured appenders are read.
        if (context instanceof LoggerContext) {
            for (org.apache.logging.log4j.core.Appender appender
                    : ((LoggerContext) context).getConfiguration().getRootLogger().getAppenders().values()) {
                // In log4j 2, RollingFileAppender does not extend FileAppender, so each type needs
                // its own branch and cast.
                if (appender instanceof org.apache.logging.log4j.core.appender.FileAppender) {
                    logFiles.add(ioHelper.createFile(((org.apache.logging.log4j.core.appender.FileAppender) appender).getFileName()));
                }
                else if (appender instanceof RollingFileAppender) {
                    logFiles.add(ioHelper.createFile(((RollingFileAppender) appender).getFileName()));
                }
            }
        }

        return logFiles;
    }

    private List<File> getRolledLogFilesForFile(File logFile) {
        // For app.log the prefix is app.log., which matches app.log.1 but not app.log itself or
        // app.log1.
        final String rolledOverFileNamePrefix = logFile.getName() + ".";

        FileFilter rolledFilesFilter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().startsWith(rolledOverFileNamePrefix);
            }
        };

        // A bare name such as app.log has no parent, so it is resolved against the working
        // directory.
        File logFileDir = logFile.getParentFile();
        if (logFileDir == null) {
            logFileDir = logFile.getAbsoluteFile().getParentFile();
        }

        File[] fileArray = logFileDir.listFiles(rolledFilesFilter);

        // listFiles returns null when the directory is missing or cannot be read; that case and
        // finding no matches both give an empty list.
        if (fileArray == null || fileArray.length == 0) {
            return Collections.emptyList();
        }

        return Arrays.asList(fileArray);
    }
}
