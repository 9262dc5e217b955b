/*
 * Coordinates one writer copying a blob chunk from a ChunkInput to a ChunkOutput with any number
 * of readers that follow that copy while it is still running. The copy publishes the chunk info
 * through signalStart, then after each buffer reaches the output it raises the written count and
 * wakes readers; each XferInputStream reads its own stream but never past that count. All shared
 * state sits behind one non-reentrant-by-check ReentrantLock, with one condition each for start,
 * more data and end. End of data and error are terminal: they wake waiters, and readers blocked at
 * the last byte stay blocked until signalEof or signalException is called.
 */
package com.torrotix.air.agentrelay.codestation.cache;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Provides and synchronizes access to a blob chunk transfer in progress. 
 * <p>
 * Concurrency:
 * The xfer lock is required to access the state of a blob chunk transfer in
 * progress. Acquire it with {@link #lockXfer()}.
 */
class Xfer {
    
    private final CacheConfig config;
    private final TrackerEntry entry;
    private final ReentrantLock lock;
    private final Condition startCondition;
    private final Condition eofCondition;
    private final Condition moreDataCondition;
    
    // lock required beyond this point
    private ChunkInfo info;
    /**
     * Total bytes passed to the output so far; only grows, and readers compare their own consumed
     * count against it.
     */
    private long written;
    private boolean eof;
    /**
     * First failure reported; once set, every await method throws it.
     */
    private Throwable error;
    
    Xfer(CacheConfig config, TrackerEntry entry) {
        Util.checkNull(config);
        Util.checkNull(entry);
        this.config = config;
        this.entry = entry;
        lock = new ReentrantLock();
        startCondition = lock.newCondition();
        eofCondition = lock.newCondition();
        moreDataCondition = lock.newCondition();
    }
    
    /**
     * Rejects a second acquisition by the same thread, so the getters below must not be called
     * while already holding the lock. The returned Unlocker is meant for try-with-resources and
     * releases through unlockXfer.
     */
    Unlocker lockXfer() {
        Util.check(!lock.isHeldByCurrentThread(), "recursive lock");
        lock.lock();
        return this::unlockXfer;
    }
    
    /**
     * Start waiters are not woken because awaitStart does not look at eof.
     */
    void signalEof() {
        try (Unlocker u = lockXfer()) {
            eof = true;
            eofCondition.signalAll();
            moreDataCondition.signalAll();
        }
    }
    
    /**
     * All three conditions are signalled because every await loop exits on error, and later awaits
     * return at once by rethrowing it.
     */
    void signalException(Throwable error) {
        Util.checkNull(error);
        try (Unlocker u = lockXfer()) {
            this.error = error;
            startCondition.signalAll();
            moreDataCondition.signalAll();
            eofCondition.signalAll();
        }
    }
    
    void signalStart(ChunkInput in) {
        try (Unlocker u = lockXfer()) {
            
            // need good transfer info before allowing connections to it
            this.info = in.info;
            
            // notify connections waiting to start attaching
            startCondition.signalAll();
        }
    }
    
    /**
     * The caller must hold the xfer lock. An error is rethrown even when info is already set.
     */
    void awaitStart() throws IOException, InterruptedException {
        
        // check lock
        checkHoldsXferLock();
        
        // wait for transfer start
        while (info == null && error == null) {
            startCondition.await();
        }
        
        // if error, report it
        rethrowException();
    }
    
    void signalMoreData(int count) {
        try (Unlocker u = lockXfer()) {
            
            // note more data written
            written += count;
            
            // notify connections reading
            moreDataCondition.signalAll();
        }
    }
    
    /**
     * Blocks while written is not beyond consumed; e.g. with consumed 100 and written 100 it
     * waits, and returns once signalMoreData raises written to 140. It also returns at eof with
     * nothing new.
     */
    void awaitMoreData(long consumed) throws IOException, InterruptedException {
        
        // check lock
        checkHoldsXferLock();
        
        // wait for data after read position
        while (!eof && error == null && written <= consumed) {
            moreDataCondition.await();
        }
        
        // if error, report it
        rethrowException();
    }
    
    /**
     * Same locking rule as awaitStart; returns normally only once eof is set with no error.
     */
    void awaitEof() throws IOException, InterruptedException {
        
        // check lock
        checkHoldsXferLock();
        
        // wait for xfer finish
        while (!eof && error == null) {
            eofCondition.await();
        }
        
        // if error, report it
        rethrowException();
    }
    
    /**
     * The in, out and tracker entry are checked to describe one chunk before signalStart, so
     * readers never attach to mismatched info. Returns the byte count, which must equal the chunk
     * length.
     */
    long copy(ChunkInput in, ChunkOutput out, byte[] buffer) throws IOException {
        Util.check(in.info.equals(out.info), "inconsistent chunk IO handles: in=%s out=%s", 
                in.info.getChunkId(), out.info.getChunkId());
        Util.check(entry.id().equals(in.info.getChunkId()), "chunk IO handles inconsistent with tracker entry: entry=%s io=%s", 
                entry.id(), in.info.getChunkId());
        Util.checkNull(buffer);
        signalStart(in);
        try {
            
            // primary stream handles
            InputStream input = in.stream;
            OutputStream output = out.stream;
            
            // copy blob chunk
            long received = 0;
            int n;
            // fillBuffer returns 0 only once the input is exhausted, so a short final block such
            // as 10 bytes of a 4096-byte buffer is still written before the loop ends.
            while ((n = fillBuffer(input, buffer)) != 0) {
                output.write(buffer, 0, n);
                // Signalled only after output.write, so the count never runs ahead of bytes handed
                // to the output.
                signalMoreData(n);
                received += n;
            }
            
            // finished, ensure correct number of bytes received
            if (received != in.info.getChunkLength()) {
                throw new IOException(String.format("blob chunk truncated: chunk=%s expected=%d received=%d", 
                        in.info.getChunkId(), in.info.getChunkLength(), received));
            }
            return received;
        }
        catch (Throwable t) {
            // JVM errors are handled by Util.dieOnJvmError before any cleanup is tried.
            Util.dieOnJvmError(t);
            
            // aborter is responsible for guaranteeing data is not retained
            out.aborter.abort();
            
            // rethrow primary error
            throw t;
        }
    }
    
    /**
     * Reads until the buffer is full or the stream ends, returning the bytes filled. A zero-length
     * buffer returns 0 at once, so copy would write nothing and fail the length check unless the
     * chunk is empty.
     */
    private int fillBuffer(InputStream in, byte[] buf) throws IOException {
        int off = 0;
        int len = buf.length;
        int n;
        while (len > 0 && (n = in.read(buf, off, len)) != -1) {
            off += n;
            len -= n;
        }
        return off;
    }
    
    /**
     * Reports whether any thread holds the lock, not just the current one.
     */
    boolean isLocked() {
        return lock.isLocked();
    }
    
    /**
     * Each getter takes the lock itself, so it cannot be called by a thread already holding it.
     */
    boolean eof() {
        try (Unlocker u = lockXfer()) {
            return eof;
        }
    }
    
    Throwable error() {
        try (Unlocker u = lockXfer()) {
            return error;
        }
    }
    
    long written() {
        try (Unlocker u = lockXfer()) {
            return written;
        }
    }
    
    ChunkInfo info() {
        try (Unlocker u = lockXfer()) {
            return info;
        }
    }
    
    /**
     * Must be called with the xfer lock held and after the transfer has started, as the stream's
     * constructor checks both.
     */
    InputStream attachCacheIncompleteChunkInput(ChunkInput in) {
        return new XferInputStream(in);
    }
    
    /**
     * Util.wrap turns the stored Throwable into the IOException that is thrown.
     */
    private void rethrowException() throws IOException {
        checkHoldsXferLock();
        if (error != null) {
            throw Util.wrap(error);
        }
    }
    
    /**
     * Ownership is only verified when the cache config enables lock checking.
     */
    private void checkHoldsXferLock() {
        if (config.isCheckLocking()) {
            Util.check(lock.isHeldByCurrentThread(), "not holding xfer lock");
        }
    }
    
    private void unlockXfer() {
        checkHoldsXferLock();
        lock.unlock();
    }
    
    /**
     * Attaches to a {@link Xfer transfer in progress} for reading.
     * <p>
     * Concurrency:
     * Instances are not thread safe.
     */
    class XferInputStream extends FilterInputStream {
        
        /**
         * Bytes this reader has returned; it only advances by what the underlying stream actually
         * delivered.
         */
        private long consumed;
        
        /**
         * The ChunkInput must describe the same chunk the transfer published in signalStart.
         */
        XferInputStream(ChunkInput in) {
            super(in.stream);
            Util.checkNull(in.stream);
            checkHoldsXferLock();
            Util.check(info != null, "transfer not started");
            Util.check(info.equals(in.info), "IO handle inconsistent with xfer");
        }
        
        @Override
        public int read() throws IOException {
            
            // acquire lock, await data
            int n = awaitReadable();
            if (n == -1) {
                return -1;
            }
            
            // finally read one byte
            int byteValue = super.read();
            if (byteValue == -1) {
                // The transfer claimed a byte was available but the stream had none, so reader and
                // writer are out of step.
                throw newUnsynchronizedException();
            }
            consumed++;
            return byteValue;
        }
        
        @Override
        public int read(byte[] buffer, int off, int len) throws IOException {
            
            // acquire lock, await data
            int n = awaitReadable();
            if (n == -1) {
                return -1;
            }
            
            // finally read one block
            n = super.read(buffer, off, Math.min(n, len));
            if (n == -1) {
                throw newUnsynchronizedException();
            }
            consumed += n;
            return n;
        }
        
        private IOException newUnsynchronizedException() {
            return new IOException("transfer unsynchronized: chunk=" + entry.id());
        }
        
        /**
         * Returns how many bytes may be read now, clamped to int, or -1 once eof is set and
         * everything has been consumed. An interrupt restores the thread's flag and surfaces as
         * InterruptedIOException.
         */
        private int awaitReadable() throws IOException {
            try (Unlocker u = lockXfer()) {
                awaitMoreData(consumed);
                if (consumed < written) {
                    return Util.clamp(written - consumed);
                }
                else if (eof) {
                    return -1;
                }
                else {
                    // awaitMoreData returns only at eof or with written above consumed, and throws
                    // on error, so this branch means those rules were broken.
                    Util.check(false, "unhandled case");
                    return -1;
                }
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw (IOException) new InterruptedIOException()
                .initCause(e);
            }
        }

    }
    
}
