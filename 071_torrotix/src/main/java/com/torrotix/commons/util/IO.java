package com.torrotix.commons.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Static stream, reader and file helpers.
 */
public final class IO {

    private static final int BUFFER_SIZE = 8192;

    /**
     * A sink that discards everything written to it.
     */
    public static final OutputStream NULL = new OutputStream() {
        @Override
        public void write(int b) {
        }

        @Override
        public void write(byte[] b, int off, int len) {
        }
    };

    private IO() {
    }

    public static Charset utf8() {
        return StandardCharsets.UTF_8;
    }

    public static Charset ascii() {
        return StandardCharsets.US_ASCII;
    }

    public static Charset ebcdic() {
        return Charset.forName("IBM-1047");
    }

    public static Charset nativeCharset() {
        String name = System.getProperty("sun.jnu.encoding");
        return name != null && Charset.isSupported(name) ? Charset.forName(name) : Charset.defaultCharset();
    }

    /** Closes quietly; an IOException on close is ignored. */
    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            }
            catch (IOException e) {
                // ignored
            }
        }
    }

    /** Closes, ignoring any exception. */
    public static void closeNoThrow(Closeable c) {
        try {
            close(c);
        }
        catch (RuntimeException e) {
            // ignored
        }
    }

    public static InputStream buffer(InputStream in) {
        return in instanceof BufferedInputStream ? in : new BufferedInputStream(in, BUFFER_SIZE);
    }

    public static BufferedReader buffer(Reader in) {
        return in instanceof BufferedReader ? (BufferedReader) in : new BufferedReader(in, BUFFER_SIZE);
    }

    /** A reader over the stream; a null charset means UTF-8. */
    public static Reader reader(InputStream in, Charset charset) {
        return new InputStreamReader(in, charset == null ? utf8() : charset);
    }

    public static Reader reader(InputStream in) {
        return reader(in, null);
    }

    public static Reader reader(String s) {
        return new StringReader(s);
    }

    public static String readText(Reader in) throws IOException {
        try {
            StringWriter out = new StringWriter();
            char[] buf = new char[BUFFER_SIZE];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString();
        }
        finally {
            close(in);
        }
    }

    public static String readText(InputStream in, Charset charset) throws IOException {
        return readText(reader(in, charset));
    }

    public static String readText(InputStream in, String charset) throws IOException {
        return readText(in, Charset.forName(charset));
    }

    public static String readText(InputStream in) throws IOException {
        return readText(in, utf8());
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        }
        finally {
            close(in);
        }
    }

    public static byte[] readFile(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Fills the buffer from the stream.
     * @return the number of bytes that could not be read (0 when the buffer was filled)
     */
    public static int readFully(InputStream in, byte[] buf) throws IOException {
        int off = 0;
        while (off < buf.length) {
            int n = in.read(buf, off, buf.length - off);
            if (n < 0) {
                break;
            }
            off += n;
        }
        return buf.length - off;
    }

    /** Copies the stream to the output; neither is closed. */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[BUFFER_SIZE];
        long total = 0;
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            total += n;
        }
        out.flush();
        return total;
    }

    /** Writes the stream to the file, creating parent folders; the stream is not closed. */
    public static long copy(InputStream in, File file) throws IOException {
        mkdirs(file.getAbsoluteFile().getParentFile());
        try (OutputStream out = openOutput(file)) {
            return copy(in, out);
        }
    }

    /** Copies a file, or a folder with everything under it. */
    public static void copy(File src, File dest) throws IOException {
        if (src.isDirectory()) {
            mkdirs(dest);
            for (File child : listFiles(src)) {
                copy(child, new File(dest, child.getName()));
            }
        }
        else {
            mkdirs(dest.getAbsoluteFile().getParentFile());
            Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    public static void copyAndDigest(InputStream in, File file, MessageDigest digest) throws IOException {
        copy(new java.security.DigestInputStream(in, digest), file);
    }

    public static MessageDigest sha256Digester() {
        try {
            return MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Feeds the file's bytes to the digest; the caller then reads it with digest(). */
    public static void digest(File file, MessageDigest digest) throws IOException {
        try (InputStream in = openInput(file)) {
            byte[] buf = new byte[BUFFER_SIZE];
            int n;
            while ((n = in.read(buf)) != -1) {
                digest.update(buf, 0, n);
            }
        }
    }

    /** A view of the stream whose close() does not close the stream. */
    public static InputStream noClose(InputStream in) {
        return new FilterInputStream(in) {
            @Override
            public void close() {
            }
        };
    }

    public static InputStream concat(InputStream a, InputStream b) {
        return new SequenceInputStream(a, b);
    }

    public static BufferedInputStream openInput(File file) throws IOException {
        return new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE);
    }

    public static OutputStream openOutput(File file) throws IOException {
        return new BufferedOutputStream(new FileOutputStream(file), BUFFER_SIZE);
    }

    public static BufferedReader openInputText(File file, Charset charset) throws IOException {
        return buffer(reader(openInput(file), charset));
    }

    public static Writer openOutputText(File file, Charset charset) throws IOException {
        return new OutputStreamWriter(openOutput(file), charset == null ? utf8() : charset);
    }

    public static void writeTextFile(File file, String text) throws IOException {
        mkdirs(file.getAbsoluteFile().getParentFile());
        try (Writer out = openOutputText(file, utf8())) {
            out.write(text);
        }
    }

    /** An output stream that decodes the bytes written to it as {@code from} and writes them to out as {@code to}. */
    public static OutputStream transcode(Charset from, Charset to, OutputStream out) {
        return new TranscodeOutputStream(from.newDecoder(), to.newEncoder(), out);
    }

    /** Creates the folder and its parents; fails if it can't be made. */
    public static void mkdirs(File dir) throws IOException {
        if (dir != null && !dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Could not create directory " + dir);
        }
    }

    /** Deletes a file, or a folder with everything under it; a missing file is no error. */
    public static void delete(File file) throws IOException {
        if (file == null || (!file.exists() && !Files.isSymbolicLink(file.toPath()))) {
            return;
        }
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            for (File child : listFiles(file)) {
                delete(child);
            }
        }
        Files.delete(file.toPath());
    }

    /** Moves (renames) a file or folder, replacing the target. */
    public static void move(File src, File dest) throws IOException {
        if (dest.isDirectory() && src.isDirectory()) {
            delete(dest);
        }
        mkdirs(dest.getAbsoluteFile().getParentFile());
        try {
            Files.move(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        }
        catch (IOException e) {
            Files.move(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The folder's entries, sorted by name; empty when it is no folder. */
    public static List<File> listFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return new ArrayList<>();
        }
        Arrays.sort(files);
        return new ArrayList<>(Arrays.asList(files));
    }

    /** Extracts a zip file into the folder; entries that leave the folder are refused. */
    public static void unzip(File zip, File dir) throws IOException {
        mkdirs(dir);
        String root = dir.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(openInput(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(dir, entry.getName());
                if (!target.getCanonicalPath().startsWith(root)) {
                    throw new UnsafePathException("Zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    mkdirs(target);
                }
                else {
                    copy(in, target);
                }
            }
        }
    }
}
