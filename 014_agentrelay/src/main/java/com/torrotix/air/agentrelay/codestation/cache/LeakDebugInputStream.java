/*
 * Wraps an input stream to catch streams that are garbage collected without being closed.
 * Construction records a trace naming the thread and the absolute file path, and finalization
 * reports that trace if close was never called.
 */
package com.torrotix.air.agentrelay.codestation.cache;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

/** Checks for FD leaks via finalize. */
class LeakDebugInputStream extends FilterInputStream {

    private final Exception opener;
    private volatile boolean closed;

    public LeakDebugInputStream(InputStream in, Path file) {
        super(in);

        Util.checkNull(in);

        // Created here but never thrown, so its stack trace shows where the stream was opened.
        opener = new Exception("NOT CLOSED: " + Thread.currentThread().getName()
            + ": " + file.toAbsolutePath());
    }

    @Override
    public void close() throws IOException {
        closed = true;
        super.close();
    }

    @Override
    protected void finalize() {
        boolean c = closed;
        if (! c) {
            closed = true;
            Util.checkEx(c, opener, "FD leaked");
        }
    }
}
