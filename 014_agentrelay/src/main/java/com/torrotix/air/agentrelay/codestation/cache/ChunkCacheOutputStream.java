/*
 * Wraps the raw file stream of a new chunk and passes writes and flushes straight through. Close
 * and abort each end the chunk: close reports any error from closing the file to
 * ChunkCache.completeNewChunk and throws whatever that returns, while abort always reports a
 * failure, so both files are deleted. The closed flag, guarded by closeLock, lets the first of
 * these calls win and makes later calls do nothing.
 */
package com.torrotix.air.agentrelay.codestation.cache;

import java.io.IOException;
import java.io.OutputStream;

class ChunkCacheOutputStream
extends OutputStream
implements Aborter {

    //
    // Instance state
    //

    private final ChunkCache cache;

    private final OutputStream out;

    private final ChunkInfo info;

    private final Object closeLock;

    private boolean closed;

    ChunkCacheOutputStream(ChunkCache cache, OutputStream out, ChunkInfo info) {
        Util.checkNull(cache);
        Util.checkNull(out);
        Util.checkNull(info);

        this.cache = cache;
        this.out = out;
        this.info = info;

        this.closeLock = new Object();
    }

    //
    // Instance methods
    //

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        // Only close and abort take closeLock; writes and flushes do not.
        synchronized (closeLock) {
            if (!closed) {
                closed = true;

                Throwable cause = null;
                try {
                    out.close();
                }
                catch (Throwable e) {
                    Util.dieOnJvmError(e);
                    // Any close failure is passed on as the cause, which makes completeNewChunk
                    // delete both files.
                    cause = e;
                }
                finally {
                    // Runs in finally, so the chunk is finished whether or not closing the file
                    // succeeded.
                    Throwable err = cache.completeNewChunk(info, cause);
                    // Rethrows the returned failure with its own type, whether it is a close
                    // error, a length mismatch or a delete error.
                    throwIfNotNull(err);
                }
            }
        }
    }

    @Override
    public void abort() {
        synchronized (closeLock) {
            if (!closed) {
                closed = true;
                Throwable closeError = null;

                try {
                    out.close();
                }
                catch (IOException e) {
                    // any I/O error during abort() is acceptable
                    // because we are aborting anyway
                    if (ChunkCache.log.isDebugEnabled()) {
                        ChunkCache.log.debug(
                                "Close failed during abort: chunk=" + info.getChunkId(),
                                e);
                    }
                    closeError = e;
                }
                finally {
                    // no need to call throwIfNotNull() because
                    // we have already failed
                    IOException abort = new IOException("aborted");
                    if (closeError != null) {
                        abort.addSuppressed(closeError);
                    }
                    // The returned throwable is ignored; abort never throws, even if deletion
                    // fails.
                    cache.completeNewChunk(info, abort);
                }
            }
        }
    }

    //
    // Private methods
    //

    private void throwIfNotNull(Throwable cause) throws IOException {
        // Wrapping in IOException is reached only for checked throwables other than IOException.
        if (cause != null) {
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            else if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            else if (cause instanceof Error) {
                throw (Error) cause;
            }
            else {
                // this can't really happen given the above checks
                throw new IOException(cause);
            }
        }
    }
}
