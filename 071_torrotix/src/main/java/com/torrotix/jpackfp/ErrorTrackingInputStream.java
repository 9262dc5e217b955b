/*
 * Wraps an input stream and sets a sticky flag whenever reading, skipping or asking for available
 * bytes throws IOException, and still rethrows the exception. isError then reports whether the
 * underlying stream ever failed.
 */
package com.torrotix.jpackfp;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Remembers whether the wrapped stream itself failed, so a reader of the content can tell a
 * broken archive from bad content.
 */
public class ErrorTrackingInputStream extends FilterInputStream {

    /**
     * volatile so a thread other than the reader sees the flag; nothing in this class resets it.
     */
    private volatile boolean error;

    public ErrorTrackingInputStream(InputStream in) {
        super(in);
    }

    public boolean isError() {
        return error;
    }

    @Override
    public int read() throws IOException {
        try {
            return super.read();
        }
        catch (IOException e) {
            error = true;
            throw e;
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // FilterInputStream.read(byte[]) delegates to this method, so whole-array reads are
        // tracked as well.
        try {
            return super.read(b, off, len);
        }
        catch (IOException e) {
            error = true;
            throw e;
        }
    }

    @Override
    public long skip(long n) throws IOException {
        try {
            return super.skip(n);
        }
        catch (IOException e) {
            error = true;
            throw e;
        }
    }

    @Override
    public int available() throws IOException {
        try {
            return super.available();
        }
        catch (IOException e) {
            error = true;
            throw e;
        }
    }
}
