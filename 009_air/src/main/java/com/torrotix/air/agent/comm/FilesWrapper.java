/*
 * Each method takes its arguments straight through, so a caller holding a FilesWrapper sees the
 * same return values and the same exceptions as from Files. A test can hand in a subclass that
 * overrides only the methods it cares about. The class holds no state, so one instance can be
 * shared freely.
 */
package com.torrotix.air.agent.comm;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileAttributeView;
import java.util.List;
import java.util.stream.Stream;

/**
 * {@link Files} as an object, so that file access can be replaced in tests. Each method calls the
 * Files method of the same name.
 */
public class FilesWrapper {

    /**
     * Returns the number of bytes copied; without REPLACE_EXISTING among the options it fails with
     * FileAlreadyExistsException when the target is present.
     */
    public long copy(InputStream in, Path target, CopyOption... options) throws IOException {
        return Files.copy(in, target, options);
    }

    /**
     * Creates any missing parents as well; it raises no error when the directory already exists as
     * a directory.
     */
    public Path createDirectories(Path dir, FileAttribute<?>... attrs) throws IOException {
        return Files.createDirectories(dir, attrs);
    }

    /**
     * Throws UnsupportedOperationException on file systems without symbolic links.
     */
    public Path createSymbolicLink(Path link, Path target, FileAttribute<?>... attrs) throws IOException {
        return Files.createSymbolicLink(link, target, attrs);
    }

    public Path createTempDirectory(String prefix, FileAttribute<?>... attrs) throws IOException {
        return Files.createTempDirectory(prefix, attrs);
    }

    public Path createTempDirectory(Path dir, String prefix, FileAttribute<?>... attrs) throws IOException {
        return Files.createTempDirectory(dir, prefix, attrs);
    }

    /**
     * Returns false when nothing was there to delete; a non-empty directory fails with
     * DirectoryNotEmptyException.
     */
    public boolean deleteIfExists(Path path) throws IOException {
        return Files.deleteIfExists(path);
    }

    /**
     * False also when existence cannot be determined, so a false result does not prove the file is
     * absent.
     */
    public boolean exists(Path path, LinkOption... options) {
        return Files.exists(path, options);
    }

    /**
     * Returns null when the file system does not support the requested view type, rather than
     * throwing.
     */
    public <V extends FileAttributeView> V getFileAttributeView(Path path, Class<V> type, LinkOption... options) {
        return Files.getFileAttributeView(path, type, options);
    }

    public boolean isDirectory(Path path, LinkOption... options) {
        return Files.isDirectory(path, options);
    }

    public boolean isExecutable(Path path) {
        return Files.isExecutable(path);
    }

    public boolean isRegularFile(Path path, LinkOption... options) {
        return Files.isRegularFile(path, options);
    }

    public boolean isSameFile(Path path, Path path2) throws IOException {
        return Files.isSameFile(path, path2);
    }

    /**
     * The returned stream holds the directory open until it is closed, so callers should close it,
     * e.g. with try-with-resources.
     */
    public Stream<Path> list(Path dir) throws IOException {
        return Files.list(dir);
    }

    public Path move(Path source, Path target, CopyOption... options) throws IOException {
        return Files.move(source, target, options);
    }

    /**
     * Like list, the stream must be closed by the caller to release the open directory.
     */
    public DirectoryStream<Path> newDirectoryStream(Path dir) throws IOException {
        return Files.newDirectoryStream(dir);
    }

    public DirectoryStream<Path> newDirectoryStream(Path dir, DirectoryStream.Filter<? super Path> filter)
            throws IOException {
        return Files.newDirectoryStream(dir, filter);
    }

    /**
     * Reads the whole file into one array in memory, so it suits small files only.
     */
    public byte[] readAllBytes(Path path) throws IOException {
        return Files.readAllBytes(path);
    }

    public List<String> readAllLines(Path path, Charset cs) throws IOException {
        return Files.readAllLines(path, cs);
    }

    public <A extends BasicFileAttributes> A readAttributes(Path path, Class<A> type, LinkOption... options)
            throws IOException {
        return Files.readAttributes(path, type, options);
    }

    /**
     * Does not follow symbolic links, since no FOLLOW_LINKS option is passed here.
     */
    public Path walkFileTree(Path start, FileVisitor<? super Path> visitor) throws IOException {
        return Files.walkFileTree(start, visitor);
    }

    /**
     * With no options given, the file is created if absent and truncated if present.
     */
    public Path write(Path path, byte[] bytes, OpenOption... options) throws IOException {
        return Files.write(path, bytes, options);
    }

    public Path write(Path path, Iterable<? extends CharSequence> lines, Charset cs, OpenOption... options)
            throws IOException {
        return Files.write(path, lines, cs, options);
    }
}
