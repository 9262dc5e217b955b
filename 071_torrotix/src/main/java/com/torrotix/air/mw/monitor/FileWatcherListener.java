package com.torrotix.air.mw.monitor;

import java.io.File;

/**
 * Told by a FileWatcher that a watched file exists.
 */
public interface FileWatcherListener {

    void fileExists(File file);
}
