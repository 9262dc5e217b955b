/*
 * Wraps an output stream to a file and, when it is built, records an exception naming the opening
 * thread and the file's absolute path. Close marks the stream closed, and finalize hands that
 * exception to Util.checkEx with "FD leaked" only if close was never called.
 */
package com.torrotix.air.agentrelay.codestation.cache;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;

/** Checks for FD leaks via finalize. */
class LeakDebugOutputStream extends FilterOutputStream {

    private final Exception opener;
    private volatile boolean closed;

    public LeakDebugOutputStream(OutputStream out, Path file) {
        super(out);

        Util.checkNull(out);

        opener = new Exception("NOT CLOSED: " + Thread.currentThread().getName()
            + ": " + file.toAbsolutePath());
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Passes the whole slice straight on, instead of FilterOutputStream's default of writing
        // one byte at a time.
        out.write(b, off, len);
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
