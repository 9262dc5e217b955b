/*
 * Performs local file operations and reports any IOException from them as a LocalIOException whose
 * message names the file, so isLocalException can tell local file failures from other I/O errors.
 * Streams are wrapped so that every later read, write, flush or close failure is converted too.
 * The HTTP entities send either a whole file or a byte range through these wrapped streams; the
 * ranged one chains a positioned file channel, a LimitedInputStream and a LocalFileInputStream.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHeader;

public class IOHelper {

    // Constants

    private static final Header DEFAULT_CONTENT_TYPE_HEADER = new BasicHeader(
            "Content-Type", ContentType.APPLICATION_OCTET_STREAM.toString());

    public File getCurrentDir() {
        // An empty path resolved to an absolute file gives the process working directory.
        return new File("").getAbsoluteFile();
    }

    public boolean isLocalException(IOException e) {
        // This is true only for exceptions produced by this class's wrapping; any other
        // IOException returns false.
        if (e instanceof LocalIOException) {
            return true;
        }

        return false;
    }

    public HttpEntity createHttpEntity(File file) {
        return new LocalFileEntity(file);
    }

    public HttpEntity createHttpEntity(File file, long offset, long length) {
        return new LocalFileEntityRanged(file, offset, length);
    }

    public OutputStream createOutputStream(File file) throws IOException {
        try {
            // A failure to open the FileOutputStream is wrapped as well, not just failures of
            // later writes.
            return new LocalFileOutputStream(file, new FileOutputStream(file));
        } catch (IOException e) {
            throw wrap(file, e);
        }
    }

    public InputStream createInputStream(File file) throws IOException {
        try {
            return new LocalFileInputStream(file, new FileInputStream(file));
        } catch (IOException e) {
            throw wrap(file, e);
        }
    }

    public File createFile(String path) {
        return new File(path);
    }

    public File createFile(File parent, String path) {
        return new File(parent, path);
    }

    public void writeTextFile(File file, String string) throws LocalIOException {
        try {
            IO.writeTextFile(file, string);
        } catch (IOException e) {
            throw wrap(file, e);
        }
    }

    public void deleteDirectoryFilesSafely(File file) throws LocalIOException {
        try {
            FileUtils.deleteDirectoryFilesSafely(file);
        } catch (IOException e) {
            throw wrap(file, e);
        }
    }

    public void move(File source, File destination) throws IOException {
        try {
            IO.move(source, destination);
        } catch (IOException e) {
            // The message names both paths, so it is built here rather than through wrap, which
            // takes a single file.
            String msg = String.format("file IO error: src={%s} dst={%s}",
                    source.getAbsolutePath(), destination.getAbsolutePath());

            throw new LocalIOException(msg, e);
        }
    }

    // Private HELPERS

    private static LocalIOException wrap(File file, IOException cause) {
        // Making the path absolute lets the message show the full location whatever the working
        // directory is.
        file = file.getAbsoluteFile();
        String msg = String.format("file IO error: file={%s}",
                file.getAbsolutePath());

        return new LocalIOException(msg, cause);
    }

    // Inner classes

    private static class LocalFileOutputStream extends OutputStream {

        /**
         * Decorates a FileOutputStream so that each failure surfaces as a LocalIOException naming
         * the file. Both arguments must be non-null.
         */
        LocalFileOutputStream(File file, FileOutputStream out) {
            file.getClass();
            out.getClass();

            this.file = file;
            this.out = out;
        }

        @Override
        public void write(int b) throws IOException {
            try {
                out.write(b);
            } catch (IOException e) {
                throw wrap(file, e);
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            try {
                out.write(b, off, len);
            } catch (IOException e) {
                throw wrap(file, e);
            }
        }

        @Override
        public void flush() throws IOException {
            try {
                out.flush();
            } catch (IOException e) {
                throw wrap(file, e);
            }
        }

        @Override
        public void close() throws IOException {
            try {
                out.close();
            } catch (IOException e) {
                throw wrap(file, e);
            }
        }

        // Instance data

        private final File file;
        private final FileOutputStream out;

    }

    private static class LocalFileInputStream extends InputStream {

        /**
         * The delegate can be any InputStream; the ranged entity passes a limited channel stream
         * rather than a FileInputStream.
         */
        LocalFileInputStream(File file, InputStream in) {
            file.getClass();
            in.getClass();

            this.file = file;
            this.in = in;
        }

        @Override
        public int read() throws IOException {
            try {
                return in.read();
            } catch (IOException e) {
                throw wrap(file, e);
            }
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            try {
                return in.read(b, off, len);
            } catch (IOException e) {
                throw wrap(file, e);
            }
        }

        @Override
        public void close() throws IOException {
            try {
                in.close();
            } catch (IOException e) {
                throw wrap(file, e);
            }
        }

        @Override
        public int available() throws IOException {
            try {
                return in.available();
            } catch (IOException e) {
                throw wrap(file, e);
            }
        }

        // Instance data

        private final File file;
        private final InputStream in;

    }

    /**
     * This is an inner, non-static class so getContent can call the enclosing createInputStream,
     * which means each entity holds a reference to its IOHelper.
     */
    private class LocalFileEntity extends AbstractHttpEntity implements
            Cloneable {

        LocalFileEntity(File file) {
            file.getClass();

            this.file = file;
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        @Override
        public boolean isRepeatable() {
            return true;
        }

        @Override
        public long getContentLength() {
            // The length is read from the file at call time; File.length gives 0 for a file that
            // does not exist.
            return file.length();
        }

        @Override
        public InputStream getContent() throws IOException,
                IllegalStateException {

            return createInputStream(file);
        }

        @Override
        public Header getContentType() {
            return DEFAULT_CONTENT_TYPE_HEADER;
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            // Each writeTo opens and closes its own input stream. It flushes the caller's stream
            // but leaves it open.
            InputStream in = getContent();
            try {
                IO.copy(in, out);
                out.flush();
            } finally {
                in.close();
            }
        }

        @Override
        public boolean isStreaming() {
            return false;
        }

        // Instance data

        protected final File file;

    }

    private class LocalFileEntityRanged extends LocalFileEntity {

        LocalFileEntityRanged(File file, long offset, long length) {
            super(file);

            // Only negative values are rejected. An offset past the end of the file gives an empty
            // stream, because the channel reports end of file there.
            if (offset < 0) {
                throw new IllegalArgumentException("offset < 0");
            }

            if (length < 0) {
                throw new IllegalArgumentException("length < 0");
            }

            this.offset = offset;
            this.length = length;
        }

        @Override
        public long getContentLength() {
            // This is the requested length, not the file's. The stream delivers fewer bytes if the
            // file ends before offset + length.
            return length;
        }

        @Override
        public InputStream getContent() throws IOException,
                IllegalStateException {

            // ok tracks whether the stream chain was built. On failure, the RandomAccessFile is
            // closed here. On success it is left open, and ownership passes to the returned
            // stream, whose close goes down to the channel.
            boolean ok = false;
            try {
                RandomAccessFile raf = new RandomAccessFile(file, "r");

                try {
                    FileChannel ch = raf.getChannel();
                    ch.position(offset);

                    // For example, with offset 100 and length 50, the chain delivers file bytes
                    // 100 through 149, and any failure is reported as a LocalIOException for this
                    // file.
                    InputStream in = Channels.newInputStream(ch);
                    in = new LimitedInputStream(length, in);
                    in = new LocalFileInputStream(file, in);

                    ok = true;
                    return in;
                } finally {
                    if (!ok) {
                        raf.close();
                    }
                }
            } catch (IOException e) {
                throw wrap(file, e);
            }
        }

        // Instance data

        private final long offset;
        private final long length;

    }

    /**
     * Caps how many bytes are read through the delegate, then reports end of stream without
     * closing the delegate. close closes both this stream and the delegate.
     */
    private static class LimitedInputStream extends InputStream {

        private LimitedInputStream(long limit, InputStream delegate) {
            this.limit = limit;
            this.delegate = delegate;
        }

        @Override
        public void close() throws IOException {
            closed = true;
            delegate.close();
        }

        @Override
        public int read() throws IOException {
            // closed is volatile and checked outside the lock, so a close from another thread is
            // seen by the next read.
            if (closed) {
                throw new IOException("Stream closed");
            }

            synchronized (this) {
                // End of stream is reported once the limit is reached, even if the delegate has
                // more bytes.
                if (position >= limit) {
                    return -1;
                }

                int result = delegate.read();
                // position grows only by bytes actually returned, so end of file from the delegate
                // leaves it unchanged.
                if (result != -1) {
                    ++position;
                }
                return result;
            }
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (closed) {
                throw new IOException("Stream closed");
            }

            synchronized (this) {
                if (position >= limit) {
                    return -1;
                }

                // The request is clamped to what remains. For example, with limit 50, position 40
                // and len 1024, len becomes 10. The cast can't overflow because the result is
                // smaller than the original int len.
                if (len > (limit - position)) {
                    len = (int) (limit - position);
                }

                int result = delegate.read(b, off, len);
                if (result != -1) {
                    position += result;
                }
                return result;
            }
        }

        // Instance data (not synchronized)

        private final long limit;
        private final InputStream delegate;

        // Instance data (synchronized by intrinsic lock)

        private long position;

        // Instance data (volatile for atomic access)

        private volatile boolean closed;

    }

    /**
     * Marks exceptions raised by this class's wrapping. getCause can narrow to IOException because
     * the only constructor takes an IOException cause.
     */
    private static class LocalIOException extends IOException {

        LocalIOException(String message, IOException cause) {
            super(message, cause);
        }

        @Override
        public IOException getCause() {
            return (IOException) super.getCause();
        }

        private static final long serialVersionUID = 1L;

    }

}
