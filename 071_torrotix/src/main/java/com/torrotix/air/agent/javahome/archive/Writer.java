/*
 * Materialises archive entries under a destination directory as they are reported by a scanner.
 * Each entry name is switched to the platform separator and stripped of any root before it is
 * resolved against the destination. Directory metadata is collected and applied only when end() is
 * called after the scan. Symlink targets that resolve outside the destination are replaced by a
 * fixed relative name. After the first symlink that the platform cannot create, createSymlinks
 * stays false and later symlinks in the same archive are skipped.
 */
package com.torrotix.air.agent.javahome.archive;

import com.torrotix.air.agent.comm.PathUtils;
import com.torrotix.commons.util.nio.FilesWrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystemException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.TreeSet;

import org.apache.log4j.Logger;

import static java.lang.String.format;
import static java.util.Objects.requireNonNull;

class Writer {

    private static final Logger log = Logger.getLogger(Writer.class);

    /**
     * A relative target, so a redirected link points at this name inside its own directory rather
     * than anywhere outside the destination.
     */
    private static final Path OUTSIDE_DESTINATION = Paths.get("OUTSIDE-DESTINATION");

    private static final String TYPE_FILE = "file";

    private static final String TYPE_DIRECTORY = "directory";

    private static final String TYPE_SYMLINK = "symlink";

    private final FilesWrapper filesWrapper;

    private final PathUtils.Directory destination;

    private final boolean windows;

    /**
     * Filled by createDirectory during the scan and read only by end().
     */
    private final TreeSet<SavedDirMetadata> dirMetadata;

    /**
     * Starts true and is only ever set to false, so one unsupported symlink disables symlinks for
     * the rest of this writer's use.
     */
    private boolean createSymlinks;

    Writer(PathUtils.Directory destination, FilesWrapper filesWrapper, boolean windows) {
        this.destination = requireNonNull(destination);
        this.filesWrapper = requireNonNull(filesWrapper);
        this.windows = windows;
        this.dirMetadata = new TreeSet<>();
        this.createSymlinks = true;
    }

    public void createFile(String name, FileMetadata metadata, InputStream in) throws IOException {
        Path path = createPath(name, TYPE_FILE);
        createParents(path);
        writeFileContent(in, path);
        // Metadata is applied after the content is written; the flag passed is false here and true
        // for symlinks.
        metadata.apply(path, false);
    }

    /**
     * Overridable hook for how entry bytes reach the file.
     */
    protected void writeFileContent(final InputStream in, final Path path) throws IOException {
        getFilesWrapper().copy(in, path);
    }

    public void createDirectory(String name, FileMetadata metadata) throws IOException {
        Path path = createDirectoryPath(name);
        // A null path means the entry names the destination itself; it gets no directory creation
        // and no saved metadata.
        if (path != null) {
            dirMetadata.add(new SavedDirMetadata(path, metadata));
            mkdirs(path);
        }
    }

    public void createSymlink(String name, FileMetadata metadata, String target) throws IOException {
        if (!createSymlinks) {
            return;
        }

        Path path = createPath(name, TYPE_SYMLINK);
        // The target is checked and possibly replaced before any directories are created for the
        // link.
        Path targetPath = createSymlinkTargetPath(name, path, target);
        createParents(path);

        /* When symlinks cannot be created, stop trying for the rest of the archive */
        try {
            getFilesWrapper().createSymbolicLink(path, targetPath);
        } catch (UnsupportedOperationException | FileSystemException e) {
            // Every FileSystemException other than the Windows privilege case propagates.
            // UnsupportedOperationException and the Windows case fall through to disable symlinks.
            throwFileSystemExceptionExceptForWindowsSymlinkLackOfPrivilege(e);
            if (log.isDebugEnabled()) {
                log.debug(String.format("Symlink not created: symlinks not supported: path=[%s] target=[%s]", path, target), e);
            }
            createSymlinks = false;
            return;
        }

        // Reached only when the link was created; a skipped link gets no metadata.
        metadata.apply(path, true);
    }

    public void end() throws IOException {
        // Applies saved directory metadata in the descending order of the set. This must run once
        // after every entry has been written.
        for (SavedDirMetadata dm : dirMetadata.descendingSet()) {
            dm.apply();
        }
    }

    protected FilesWrapper getFilesWrapper() {
        return filesWrapper;
    }

    private void throwFileSystemExceptionExceptForWindowsSymlinkLackOfPrivilege(Exception e) throws FileSystemException {
        // The exact-class test means subclasses such as AccessDeniedException still propagate on
        // Windows.
        if (windows && e.getClass() == FileSystemException.class) {
            /* On Windows a missing symlink privilege surfaces as a plain FileSystemException */
            log.debug("User does not have privilege to create symlinks on Windows");
            return;
        }

        if (e instanceof FileSystemException) {
            throw (FileSystemException) e;
        }
    }

    private void mkdirs(final Path path) throws IOException {
        getFilesWrapper().createDirectories(path);
    }

    private Path createPath(String entryName, String type) throws IOException {
        requireNonNull(type);
        Path path = null;
        try {
            path = toRelativePath(entryName);
            return destination.resolve(path);
        } catch (IOException e) {
            throw createPathConstructionException(entryName, type, path, e);
        }
    }

    private Path createDirectoryPath(String entryName) throws IOException {
        Path path = null;
        try {
            path = toRelativePath(entryName);
            if (isSameAsDestination(path)) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Skipping extraction of destination directory: entry=[%s]", entryName));
                }
                return null;
            } else {
                return destination.resolve(path);
            }
        } catch (IOException e) {
            throw createPathConstructionException(entryName, TYPE_DIRECTORY, path, e);
        }
    }

    private boolean isSameAsDestination(Path path) throws IOException {
        // An entry such as "./" resolves back to the destination path and is reported as the same.
        return destination.isSamePath(destination.getPath().resolve(path));
    }

    private PathConstructionException createPathConstructionException(String entryName, String type, Path path, Throwable cause) {
        return new PathConstructionException(
                format("path construction failed: entry=[%s] type=%s path=[%s] dest=[%s]",
                        entryName, type, path, destination), cause);
    }

    private Path toRelativePath(String entryName) throws IOException {
        return toRelative(toPath(switchPathSeparators(entryName)));
    }

    private Path toPath(String input) throws IOException {
        try {
            return Paths.get(input);
        } catch (InvalidPathException e) {
            throw new IOException("path invalid for this platform", e);
        }
    }

    private String switchPathSeparators(String entryName) {
        // On a '/' platform "a\\b" becomes "a/b", and on Windows "a/b" becomes "a\\b". Any other
        // separator replaces both kinds.
        char sep = File.separatorChar;
        switch (sep) {
            case '/':
                return entryName.replace('\\', sep);
            case '\\':
                return entryName.replace('/', sep);
            default:
                return entryName
                        .replace('/', sep)
                        .replace('\\', sep);
        }
    }

    private Path createSymlinkTargetPath(String entryName, Path linkPath, String target) throws IOException {
        Path targetPath = null;
        // The target has its root stripped and is resolved against the link's directory to check
        // containment. For example, "/usr/lib/x" is kept as "usr/lib/x" relative to the link. A
        // target outside the destination is replaced by OUTSIDE_DESTINATION.
        try {
            targetPath = toRelative(toPath(target));
            Path fullTarget = linkPath.getParent().resolve(targetPath);
            if (!destination.isDescendantPath(fullTarget)) {
                targetPath = OUTSIDE_DESTINATION;
            }
            return targetPath;
        } catch (IOException e) {
            throw new PathConstructionException(
                    format("path construction failed: entry=[%s] link=[%s] target=[%s] dest=[%s]",
                            entryName, linkPath, targetPath, destination), e);
        }
    }

    private Path toRelative(Path path) {
        // Only the root is removed: "/opt/jdk" becomes "opt/jdk", and a path with no root is
        // returned unchanged.
        Path root = path.getRoot();
        if (root != null) {
            path = root.relativize(path);
        }
        return path;
    }

    private void createParents(Path path) throws IOException {
        // The path has a parent because it was resolved under the destination.
        mkdirs(path.getParent());
    }

}
