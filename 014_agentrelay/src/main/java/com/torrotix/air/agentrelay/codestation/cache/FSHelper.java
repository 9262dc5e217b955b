package com.torrotix.air.agentrelay.codestation.cache;

import com.torrotix.commons.util.nio.FilesExtras;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Set;

/**
 * <p>Provides additional functionality for operating on a filesystem.</p>
 */
class FSHelper {
    private final CacheConfig config;
    private final FilesExtras filesExtras;


    FSHelper(CacheConfig config) {
        Util.checkNull(config);
        this.config = config;
        filesExtras = FilesExtras.INSTANCE;
    }


    /**
     * <p>Creates a new empty file.  This method will create all missing
     * parent directories.  If a file already exists, an exception will
     * occur.</p>
     *
     * @param   f               the path of the file to create
     *
     * @throws  FileAlreadyExistsException  if <code>f</code> already exists
     * @throws  IOException     I/O error occurs
     */
    void createFile(Path f) throws IOException {
        // Parent directories are created first and stay in place even if createFile then fails
        // because f exists.
        createParentDirectories(f);
        Files.createFile(f);
    }


    /**
     * <p>Creates an input stream to read data from the file specified by the f.
     * This method works in exactly the manner specified by the
     * {@link Files#newInputStream} method.</p>
     * <p>If file descriptor leak checking is enabled, this method returns a
     * leak-debugging stream.</p>
     *
     * @param   f               path of the file to read from
     * @return                  the new input stream
     *
     * @throws  IOException     if I/O error occurs
     */
    InputStream newInputStream(Path f) throws IOException {
        return wrap(Files.newInputStream(f, StandardOpenOption.READ), f);
    }


    /**
     * <p>Creates an output stream to write to a new empty file.
     * This method will create all missing parent directories.
     * If a file already exists, an exception will occur.</p>
     * <p>If file descriptor leak checking is enabled, this method returns a
     * leak-debugging stream.</p>
     *
     * @param   f               path of the file to write
     * @return                  the new output stream
     *
     * @throws  FileAlreadyExistsException  if <code>f</code> already exists
     * @throws  IOException     if I/O error occurs
     */
    OutputStream newOutputStream(Path f) throws IOException {
        createParentDirectories(f);
        // CREATE_NEW checks for the file and creates it in one step, so two writers can never both
        // open the same new file. No truncation is needed because the file is always new.
        return wrap(Files.newOutputStream(f, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE), f);
    }


    /**
     * <p>Examines the file specified by <code>f</code> to determine
     * if it is a regular file.  If the attributes cannot be read
     * because the file does not exist,
     * this method returns false.</p>
     *
     * @param   f               the path of the file to query
     * @return                  true if f is a regular file, false otherwise
     *
     * @throws  IOException     if an I/O error occurs
     */
    boolean isRegularFile(Path f) throws IOException {
        try {
            // With NOFOLLOW_LINKS, a symbolic link reports false here and in isDirectory, whatever
            // it points to. Only NoSuchFileException maps to false; other I/O errors propagate.
            return
            Files
                .readAttributes(f, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS)
                .isRegularFile();
        }
        catch (NoSuchFileException e) {
            return false;
        }
    }


    /**
     * <p>Examines the file specified by <code>f</code> to determine
     * if it is a directory.  If the attributes cannot be read
     * because the file does not exist, this method returns false.</p>
     *
     * @param   f               the path of the file to query
     * @return                  true if f is a directory, false otherwise
     *
     * @throws  IOException     if an I/O error occurs
     */
    boolean isDirectory(Path f) throws IOException {
        try {
            return
            Files
                .readAttributes(f, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS)
                .isDirectory();
        }
        catch (NoSuchFileException e) {
            return false;
        }
    }


    /**
     * <p>Extracts the length in bytes of a file.
     * This method will follow links to get to the file.</p>
     *
     * @param   f               path of the file to read
     * @return                  the file's size in bytes
     *
     * @throws  IOException     if an I/O error occurs
     */
    long size(Path f) throws IOException {
        // Unlike the two checks above, this follows links. A missing file throws instead of
        // returning a value.
        return Files.size(f);
    }


    /**
     * <p>Creates a directory stream for a directory.</p>
     * @param   dir             path of the directory to read
     * @param   filter          filter for reading, or null to get all entries
     * @return                  stream, or null if the directory does not exist
     *
     * @throws  IOException     if an I/O error occurs
     */
    DirectoryStream<Path> newDirectoryStream(Path dir, DirectoryStream.Filter<? super Path> filter)
        throws IOException
    {
        // Callers must check for null, which means the directory is missing, and must close the
        // returned stream.
        return filesExtras.newDirectoryStreamIfExists(dir, filter);
    }


    /**
     * <p>Deletes a file.
     * This method performs the same function as {@link Files#deleteIfExists}</p>
     *
     * @param   f               path of the file to delete
     * @return                  true if the file was deleted, or false if it did not exist
     *
     * @throws  IOException     if an I/O error occurs
     */
    boolean deleteIfExists(Path f) throws IOException {
        return Files.deleteIfExists(f);
    }


    /**
     * Wraps a channel in a buffered UTF-8 Writer.
     */
    Writer newWriter(WritableByteChannel ch) {
        // Text reaches the channel only when the writer is flushed or closed.
        return new BufferedWriter(Channels.newWriter(ch, StandardCharsets.UTF_8));
    }


    /**
     * Wraps a channel in a BufferedReader.
     */
    BufferedReader newBufferedReader(ReadableByteChannel ch) {
        return new BufferedReader(Channels.newReader(ch, StandardCharsets.UTF_8));
    }


    /**
     * Opens a file channel, creating the parent file path if it doesn't already exist.
     */
    FileChannel openFileChannel(Path f, Set<? extends OpenOption> options)
        throws IOException
    {
        createParentDirectories(f);
        // The options are passed through as given. Creating the parents first lets CREATE or
        // CREATE_NEW work on paths whose directories do not exist yet.
        return FileChannel.open(f, options);
    }


    // If the specified file path is not the root directory, will
    // create the parent directory if it does not already exist.
    private void createParentDirectories(Path f) throws IOException {
        // getParent is null for a root or a single-name relative path, and in that case nothing is
        // created.
        Path parent = f.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
    }


    // Wraps an input stream in a leak-debugging stream when file
    // descriptor leak checks are enabled.
    private InputStream wrap(InputStream in, Path file) {
        // Both wrap methods apply the same rule, so input and output streams are leak-checked
        // together or not at all.
        if (config.isCheckFdLeaks()) {
            return new LeakDebugInputStream(in, file);
        }
        else {
            return in;
        }
    }


    // Wraps an output stream in a leak-debugging stream when file
    // descriptor leak checks are enabled.
    private OutputStream wrap(OutputStream out, Path file) {
        if (config.isCheckFdLeaks()) {
            return new LeakDebugOutputStream(out, file);
        }
        else {
            return out;
        }
    }
}
