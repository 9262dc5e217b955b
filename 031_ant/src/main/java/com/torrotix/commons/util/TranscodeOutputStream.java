package com.torrotix.commons.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

/**
 * Decodes written bytes with dec and re-encodes the resulting chars through enc to the target. A
 * byte sequence that ends mid-character stays in bb until the rest arrives.
 */
class TranscodeOutputStream extends OutputStream {

    /**
     * bb holds up to 4096 undecoded bytes and cb holds up to 2048 decoded chars.
     */
    static final int BB_SIZE = 4096;
    static final int CB_SIZE = 2048;

    private final Writer out;
    private final CharsetDecoder dec;
    private byte[] one;
    private ByteBuffer bb;
    private CharBuffer cb;
    private boolean autoFlush;

    TranscodeOutputStream(CharsetDecoder dec, CharsetEncoder enc, OutputStream out) {
        this(dec, enc, out, true);
    }
    
    /**
     * @param autoFlush If true, each write() will automatically flush
     * the underling OutputStream if, and only if, some data was
     * actually written to the stream.  Setting this to false requires
     * the data to be flushed manually, or if closed through the
     * close() method.  
     */
    TranscodeOutputStream(
            CharsetDecoder dec, 
            CharsetEncoder enc, 
            OutputStream out,
            boolean autoFlush) {
        Check.nonNull(dec);
        Check.nonNull(enc);
        Check.nonNull(out);
        // The writer wraps out, so closing this stream closes out.
        this.out = new OutputStreamWriter(out, enc);
        this.dec = dec;
        this.autoFlush = autoFlush;
        bb = ByteBuffer.allocate(BB_SIZE);
        cb = CharBuffer.allocate(CB_SIZE);
    }

    /**
     * @param autoFlush If true, each write() will automatically flush
     * the underling writer if, and only if, some data was
     * actually written to the stream.  Setting this to false requires
     * the data to be flushed manually, or if closed through the
     * close() method.  
     */
    TranscodeOutputStream(
            CharsetDecoder dec, 
            CharsetEncoder enc, 
            OutputStreamWriter writer,
            boolean autoFlush) {
        Check.nonNull(dec);
        Check.nonNull(enc);
        Check.nonNull(writer);
        this.out = writer;
        this.dec = dec;
        this.autoFlush = autoFlush;
        bb = ByteBuffer.allocate(BB_SIZE);
        cb = CharBuffer.allocate(CB_SIZE);
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(int)
     */
    @Override
    public synchronized void write(int b) throws IOException {
        // A single-byte array is created lazily and reused; the synchronized methods guard it.
        if (one == null) {
            one = new byte[1];
        }
        one[0] = (byte) b;
        write(one, 0, 1);
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(byte[], int, int)
     */
    @Override
    public synchronized void write(final byte[] b, int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        } 
        if ((off < 0) || (len < 0) || (b.length - off < len)) {
            throw new IndexOutOfBoundsException();
        }
        // A null bb marks the stream as closed.
        if (bb == null) {
            throw new IOException("Stream closed");
        }
        boolean wroteData = false;
        while (len > 0) {
            // Input is copied at most bb.remaining() bytes at a time, so a 10000-byte write takes
            // several passes.
            int n = Math.min(bb.remaining(), len);
            bb.put(b, off, n);
            len -= n;
            off += n;
            bb.flip();
            CoderResult cr = CoderResult.OVERFLOW;
            // OVERFLOW means cb is full. cb is drained and decoding repeats until the decoder
            // needs more input. Malformed bytes throw unless the decoder replaces them.
            while (cr == CoderResult.OVERFLOW) {
                cr = dec.decode(bb, cb, false);
                if (cr.isError()) {
                    cr.throwException();
                }
                if (cb.position() > 0) {
                    out.write(cb.array(), 0, cb.position());
                    cb.position(0);
                    wroteData = true;
                }
            }
            // compact moves any trailing partial character to the front of bb for the next write.
            bb.compact();
        }
        // A write that produced no chars, because it held only partial bytes, does not flush.
        if (autoFlush && wroteData) {
            flush();
        }
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#flush()
     */
    @Override
    public synchronized void flush() throws IOException {
        // Only chars already decoded are flushed. Bytes of an incomplete character held in bb stay
        // there.
        out.flush();
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#close()
     */
    @Override
    public synchronized void close() throws IOException {
        // A second close does nothing.
        if (bb == null) {
            return;
        }
        try {
            bb.flip();
            // For more details on the use of this protocol, see the notes for
            // the flush(CharBuffer) method of CharsetDecoder
            CoderResult cr = dec.decode(bb, cb, true);
            if (cr.isError()) {
                cr.throwException();
            }
            cr = dec.flush(cb);
            if (cr.isError()) {
                cr.throwException();
            }
            if (cb.position() > 0) {
                out.write(cb.array(), 0, cb.position());
            }
        }
        finally {
            // Buffers are cleared and the writer is closed even if decoding throws. Later writes
            // then fail with "Stream closed".
            one = null;
            bb = null;
            cb = null;
            out.close();
        }
    }
}
