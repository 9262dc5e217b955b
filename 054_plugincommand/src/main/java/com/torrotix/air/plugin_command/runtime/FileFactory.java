/*
 * Opens a FileOutputStream on a file, either replacing its contents or appending to them.
 */
package com.torrotix.air.plugin_command.runtime;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Opens the files the step runner writes.
 */
public class FileFactory {

    public OutputStream outputStream(File file) throws FileNotFoundException {
        return outputStream(file, false);
    }

    public OutputStream outputStream(File file, boolean append) throws FileNotFoundException {
        // Throws FileNotFoundException when the file is a directory or cannot be created or
        // opened.
        return new FileOutputStream(file, append);
    }
}
