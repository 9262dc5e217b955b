/*
 * Reads fixed-width signed integers from a stream or a seekable channel through one abstract read
 * method, which each of the two private subclasses implements. Every sized read goes through
 * readNInt8Fully, which fills a buffer completely, and then wraps the bytes in a ByteBuffer set to
 * the byte order named by the method. The stream reader counts the bytes it consumes to know its
 * position, and seeks only forwards by discarding data. The channel reader leaves the position to
 * the channel and can seek both ways.
 */
package com.torrotix.jpackfp;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SeekableByteChannel;

/**
 * Reads signed integers of fixed width and byte order from a stream or a seekable channel, and
 * tracks the position. A stream can only seek forwards. Reading past the end throws
 * EOFException.
 */
public abstract class BinaryReader implements Closeable {

    private ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;

    public static BinaryReader forInputStream(InputStream in) {
        return new StreamReader(in);
    }

    public static BinaryReader forSeekableByteChannel(SeekableByteChannel ch) {
        return new ChannelReader(ch);
    }

    /**
     * Reads up to buf.length bytes; returns how many, or -1 at the end.
     */
    public abstract int readNInt8(byte[] buf) throws IOException;

    public abstract long getPosition() throws IOException;

    public abstract void setPosition(long position) throws IOException;

    public abstract boolean isReverseSeekSupported();

    /**
     * The order of data this reader is used for; the sized reads name their order themselves.
     */
    public void setByteOrder(ByteOrder byteOrder) {
        this.byteOrder = byteOrder;
    }

    /**
     * Loops because one read may return fewer bytes than asked. A negative count before the buffer
     * is full means the data ended, so it throws EOFException. An empty buffer returns at once.
     */
    public void readNInt8Fully(byte[] buf) throws IOException {
        int off = 0;
        while (off < buf.length) {
            int n = read(buf, off, buf.length - off);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
        }
    }

    public byte[] readNInt8Fully(int count) throws IOException {
        byte[] buf = new byte[count];
        readNInt8Fully(buf);
        return buf;
    }

    /**
     * The byte comes back signed, so 0xFF gives -1; mask it with 0xFF to get the unsigned value.
     */
    public byte readInt8() throws IOException {
        return readNInt8Fully(1)[0];
    }

    /**
     * Bytes 0x00 0x34 give 13312 here and 52 from readInt16BE; results above 0x7FFF come back
     * negative.
     */
    public short readInt16LE() throws IOException {
        return order(2, ByteOrder.LITTLE_ENDIAN).getShort();
    }

    public short readInt16BE() throws IOException {
        return order(2, ByteOrder.BIG_ENDIAN).getShort();
    }

    public int readInt32LE() throws IOException {
        return order(4, ByteOrder.LITTLE_ENDIAN).getInt();
    }

    public int readInt32BE() throws IOException {
        return order(4, ByteOrder.BIG_ENDIAN).getInt();
    }

    public long readInt64LE() throws IOException {
        return order(8, ByteOrder.LITTLE_ENDIAN).getLong();
    }

    public long readInt64BE() throws IOException {
        return order(8, ByteOrder.BIG_ENDIAN).getLong();
    }

    /**
     * Reads four bytes of data starting at offset, without using any reader. Bytes 01 00 00 00
     * give 1 here and 16777216 from constructInt32BE. If fewer than four bytes remain after
     * offset, it throws IndexOutOfBoundsException.
     */
    public static int constructInt32LE(byte[] data, int offset) {
        return ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    public static int constructInt32BE(byte[] data, int offset) {
        return ByteBuffer.wrap(data, offset, 4).order(ByteOrder.BIG_ENDIAN).getInt();
    }

    protected abstract int read(byte[] buf, int off, int len) throws IOException;

    private ByteBuffer order(int size, ByteOrder order) throws IOException {
        return ByteBuffer.wrap(readNInt8Fully(size)).order(order);
    }

    private static class StreamReader extends BinaryReader {

        private final InputStream in;
        /**
         * Counts only the bytes this reader has consumed, so bytes read before wrapping the stream
         * are not included.
         */
        private long position;

        StreamReader(InputStream in) {
            // getClass() throws NullPointerException for a null stream, so construction fails at
            // once.
            in.getClass();
            this.in = in;
        }

        @Override
        public int readNInt8(byte[] buf) throws IOException {
            return read(buf, 0, buf.length);
        }

        @Override
        protected int read(byte[] buf, int off, int len) throws IOException {
            int n = in.read(buf, off, len);
            // Only positive counts move the position, so -1 at the end leaves it unchanged.
            if (n > 0) {
                position += n;
            }
            return n;
        }

        @Override
        public long getPosition() {
            return position;
        }

        @Override
        public void setPosition(long target) throws IOException {
            if (target < position) {
                throw new IOException("cannot seek backwards in a stream: position=" + position + " target=" + target);
            }
            byte[] buf = new byte[4096];
            // Skips by reading and discarding chunks of at most 4096 bytes: going from 10 to 5000
            // reads 4096 bytes and then 894, or more rounds on short reads. If the data ends
            // first, it throws EOFException.
            while (position < target) {
                if (read(buf, 0, (int) Math.min(buf.length, target - position)) < 0) {
                    throw new EOFException();
                }
            }
        }

        @Override
        public boolean isReverseSeekSupported() {
            return false;
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }

    private static class ChannelReader extends BinaryReader {

        private final SeekableByteChannel ch;

        ChannelReader(SeekableByteChannel ch) {
            // Fails at once with NullPointerException for a null channel.
            ch.getClass();
            this.ch = ch;
        }

        @Override
        public int readNInt8(byte[] buf) throws IOException {
            return read(buf, 0, buf.length);
        }

        @Override
        protected int read(byte[] buf, int off, int len) throws IOException {
            return ch.read(ByteBuffer.wrap(buf, off, len));
        }

        @Override
        public long getPosition() throws IOException {
            return ch.position();
        }

        @Override
        public void setPosition(long position) throws IOException {
            // Any position is accepted, even past the end; later reads then report the end, and
            // readNInt8Fully throws EOFException.
            ch.position(position);
        }

        @Override
        public boolean isReverseSeekSupported() {
            return true;
        }

        @Override
        public void close() throws IOException {
            ch.close();
        }
    }
}
