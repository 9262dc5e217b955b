/*
 * Supplies exactly length zero bytes and then end of stream; close jumps to the end so later reads
 * return -1. Reads and close are synchronized, so concurrent callers never both claim the same
 * position.
 */
package com.torrotix.air.agentrelay.codestation.cache;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

class ZeroInputStream extends InputStream {
    
    private final long length;
    private long pos;
    
    ZeroInputStream(long length) {
        Util.check(length >= 0, "length negative: length=%d", length);
        this.length = length;
    }
    
    @Override
    synchronized public int read() throws IOException {
        if (pos >= length) {
            return -1;
        }
        else {
            pos++;
            return 0;
        }
    }
    
    @Override
    synchronized public int read(byte[] buffer, int off, int len) 
    throws IOException {
        Util.checkNull(buffer);
        // Bounds are checked before the zero-length and end-of-stream cases, so a bad range throws
        // even at the end.
        if (off < 0 || len < 0 || len > buffer.length - off) {
            throw new IndexOutOfBoundsException();
        }
        else if (len == 0) {
            return 0;
        }
        else if (pos >= length) {
            return -1;
        }
        else {
            // Capped by len, so the result fits in an int; e.g. length 10, pos 8 and len 4096
            // returns 2.
            len = Util.coerce(Math.min(len, length - pos));
            pos += len;
            Arrays.fill(buffer, off, off + len, (byte) 0);
            return len;
        }
    }
    
    @Override
    synchronized public void close() throws IOException {
        pos = length;
    }

}
