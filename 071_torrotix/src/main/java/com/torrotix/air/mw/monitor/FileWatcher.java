/*
 * Starts its polling thread in the constructor, so files and listeners may be added afterwards
 * from any thread; each poll sleeps for the interval first, then checks every file and calls each
 * listener for those present.
 */
package com.torrotix.air.mw.monitor;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Polls a set of files on a daemon thread and tells every listener about each watched file
 * that exists, on every poll until the file is gone.
 */
public class FileWatcher {
    private static final Logger log = Logger.getLogger(FileWatcher.class);

    /**
     * Copy-on-write lists let the polling thread iterate while other threads add or remove; each
     * loop walks a snapshot, so a change shows in a later loop.
     */
    private final List<File> files = new CopyOnWriteArrayList<File>();
    private final List<FileWatcherListener> listeners = new CopyOnWriteArrayList<FileWatcherListener>();
    private final long interval;

    public FileWatcher(long interval) {
        this.interval = interval;
        Thread thread = new Thread("FileWatcher") {
            @Override
            public void run() {
                watch();
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Duplicates are kept, so a file added twice is reported twice per poll.
     */
    public void addFile(File file) {
        files.add(file);
    }

    public void addFileWatcherListener(FileWatcherListener listener) {
        listeners.add(listener);
    }

    public void removeFileWatcherListener(FileWatcherListener listener) {
        listeners.remove(listener);
    }

    private void watch() {
        while (true) {
            try {
                Thread.sleep(interval);
            }
            catch (InterruptedException e) {
                return;
            }
            for (File file : files) {
                if (file.exists()) {
                    for (FileWatcherListener listener : listeners) {
                        try {
                            listener.fileExists(file);
                        }
                        catch (RuntimeException e) {
                            log.error("File watcher listener failed for " + file, e);
                        }
                    }
                }
            }
        }
    }
}
