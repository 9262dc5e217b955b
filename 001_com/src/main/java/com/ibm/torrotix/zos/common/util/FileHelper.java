package com.ibm.torrotix.zos.common.util;

import java.io.File;

public final class FileHelper {

    private FileHelper() {}

    /**
     * Deletes the directory with all its content. Returns false as soon as one entry cannot be deleted.
     */
    public static boolean deleteDirectory(final File directory) {
        final File[] entries = directory.listFiles();
        if (entries != null) {
            for (final File entry : entries) {
                if (!(entry.isDirectory() ? deleteDirectory(entry) : entry.delete())) {
                    return false;
                }
            }
        }
        return directory.delete();
    }
}
