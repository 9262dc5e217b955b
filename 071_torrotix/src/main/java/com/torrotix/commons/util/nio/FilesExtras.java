/*
 * Wraps the three Files.newDirectoryStream overloads so that a directory that does not exist
 * yields an empty stream instead of a NoSuchFileException. Every other IOException still
 * propagates to the caller.
 */
package com.torrotix.commons.util.nio;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Iterator;

public class FilesExtras {

    public static final FilesExtras INSTANCE = new FilesExtras();

    public DirectoryStream<Path> newDirectoryStreamIfExists(
            final Path dir,
            final DirectoryStream.Filter<? super Path> filter)
            throws IOException {
        // java.nio.file.Files.newDirectoryStream(Path, Filter<? super Path>)
        try {
            return Files.newDirectoryStream(dir, filter);
        } catch (final NoSuchFileException missing) {
            return emptyDirectoryStream();
        }
    }

    public DirectoryStream<Path> newDirectoryStreamIfExists(
            final Path dir,
            final String glob)
            throws IOException {
        // java.nio.file.Files.newDirectoryStream(Path, String)
        try {
            return Files.newDirectoryStream(dir, glob);
        } catch (final NoSuchFileException missing) {
            return emptyDirectoryStream();
        }
    }

    public DirectoryStream<Path> newDirectoryStreamIfExists(
            final Path dir)
            throws IOException {
        // java.nio.file.Files.newDirectoryStream(Path)
        try {
            return Files.newDirectoryStream(dir);
        } catch (final NoSuchFileException missing) {
            return emptyDirectoryStream();
        }
    }

    /**
     * Returns one shared instance, so callers may close it any number of times.
     */
    public DirectoryStream<Path> emptyDirectoryStream() {
        return EmptyDir.INSTANCE;
    }
    
    private static class EmptyDir implements DirectoryStream<Path> {
        static final EmptyDir INSTANCE = new EmptyDir();
        
        /**
         * A no-op, so the shared instance never becomes closed.
         */
        @Override
        public void close() {
        }

        @Override
        public Iterator<Path> iterator() {
            // Hands out a fresh empty iterator on each call, so hasNext is always false.
            return Collections.emptyListIterator();
        }
    }
}
