/*
 * Flushes written bytes and forces them onto the storage device through the file descriptor.
 * close() does that sync first while the descriptor is still valid, and then always closes the
 * stream.
 */
package com.torrotix.commons.util;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SyncFileOutputStream extends FileOutputStream {

    public SyncFileOutputStream(File file, boolean append) throws FileNotFoundException {
        super(file, append);
    }

    public SyncFileOutputStream(File file) throws FileNotFoundException {
        super(file);
    }

    public SyncFileOutputStream(FileDescriptor fdObj) {
        super(fdObj);
    }

    public SyncFileOutputStream(String name, boolean append) throws FileNotFoundException {
        super(name, append);
    }

    public SyncFileOutputStream(String name) throws FileNotFoundException {
        super(name);
    }
    
    /**
     * Flushes the stream and syncs the file descriptor to the device.
     *
     * @throws IOException If anything goes wrong.  
     */
    public void flushAndSync() throws IOException {
        flush();
        // Comes after flush() so the sync covers every byte written so far.
        getFD().sync();
    }
    
    /* (non-Javadoc)
     * @see java.io.OutputStream#close()
     */
    @Override
    public void close() throws IOException {
        try {
            // An invalid descriptor, such as one already closed, is not synced, since
            // FileDescriptor.sync() would throw SyncFailedException.
            if (getFD().valid()) {
                flushAndSync();
            }
        }
        finally {
            // Runs even when the sync throws, so the descriptor is still released.
            super.close();
        }
    }
}
