package com.torrotix.air.agent.javahome.archive;

import com.torrotix.air.agent.comm.FilesWrapper;
import com.torrotix.air.agent.comm.PathUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Creates entries under the destination. Absolute names lose their root, and symlink targets that
 * resolve outside are replaced. Directory metadata waits until end().
 */
class Writer
{

    private static final Logger log = Logger.getLogger(Writer.class);

    /**
     * Target given to any symlink whose target would resolve outside the destination.
     */
    private static final Path OUTSIDE_DESTINATION =
        Paths.get("OUTSIDE-DESTINATION");

    private static final String TYPE_FILE = "file";
    private static final String TYPE_DIRECTORY = "directory";
    private static final String TYPE_SYMLINK = "symlink";


    private final PathUtils.Directory destination;
    /**
     * Directory metadata saved by createDirectory and applied in reverse order by end().
     */
    private final TreeSet<SavedDirMetadata> dirMetadata;
    private final FilesWrapper filesWrapper;

    /**
     * Set to false after the first UnsupportedOperationException, so every later symlink entry is
     * skipped silently.
     */
    private boolean createSymlinks;


    Writer(PathUtils.Directory destination, FilesWrapper filesWrapper)
    {
        this.destination = Objects.requireNonNull(destination);
        this.filesWrapper = Objects.requireNonNull(filesWrapper);
        this.dirMetadata = new TreeSet<SavedDirMetadata>();
        this.createSymlinks = true;
    }


    /**
     * Creates and writes to the specified targetFile.
     *
     * @param name      the targetFile, must be non-{@code null}
     * @param meta      metadata to apply to the {@code targetFile}
     * @param in        source for file contents
     *
     * @throws IOException if an I/O error occurs
     */
    public void createFile(String name, FileMetadata meta, InputStream in)
            throws IOException
    {
        final Path p = createPath(name, TYPE_FILE);

        // Parents may have no entry of their own, or their entry may come later in the archive.
        createParents(p);
        writeFileContent(in, p);

        // Metadata goes on after the content, so writing can't change the timestamp and
        // restrictive permissions can't block the write.
        meta.apply(p, false);
    }

    /**
     * Creates the specified file and write the provided content to it.
     *
     * @param in    the handle for the extracted package contents
     * @param p     the file to be created
     * @throws IOException if an I/O error occurs
     */
    protected void writeFileContent(InputStream in, Path p)
            throws IOException
    {
        getFilesWrapper().copy(in, p);
    }


    /**
     * Creates a new directory with the specified metadata.
     *
     * @param name      the destination directory, must be non-{@code null}
     * @param meta      metadata to apply to the {@code destination}
     *
     * @throws IOException if an I/O error occurs
     */
    public void createDirectory(String name, FileMetadata meta)
            throws IOException
    {
        // It is common for an archive to contain a separate entry for
        // every directory.
        // Example:
        //   zip = [ foo/bar/baz/qux.txt, foo/bar/baz/, foo/bar/, foo/ ]

        final Path dir = createDirectoryPath(name);
        // Null means the entry names the destination itself, which is left alone.
        if (dir != null) {
            // delay applying metadata until the final pass
            dirMetadata.add(new SavedDirMetadata(dir, meta));
            mkdirs(dir);
        }
    }


    /**
     * Creates a symlink with the specified metadata and target.
     * If the symlink target lies outside of the destination directory, the
     * symlink is rewritten to point to a nonexistent location outside of
     * the directory {@code destination}.
     *
     * @param name  the symlink destination, must be non-{@code null}
     * @param meta  metadata to apply to {@code destination}
     * @param target  the path to which the symlink will point
     *
     * @throws IOException if an I/O error occurs
     */
    public void createSymlink(String name, FileMetadata meta, String target)
        throws IOException
    {
        if (!createSymlinks) {
            return;
        }

        final Path p = createPath(name, TYPE_SYMLINK);
        // The target is checked before any parent directory is created. An invalid target throws
        // PathConstructionException.
        final Path t = createSymlinkTargetPath(name, p, target);

        createParents(p);

        try {
            getFilesWrapper().createSymbolicLink(p, t);
        }
        catch (UnsupportedOperationException e) {
            if (log.isDebugEnabled()) {
                log.debug(
                    String.format(
                        "Symlink not created: symlinks not supported:" +
                            " path=[%s] target=[%s]", p, target),
                    e);
            }
            // Symlinks are given up for the rest of this writer's life; the entry is skipped, not
            // failed.
            createSymlinks = false;
            return;
        }

        // Symlink flag: only the timestamp is applied, never permissions.
        meta.apply(p, true);
    }

    /**
     * Applies the saved metadata to the extracted directories, deepest
     * first.
     *
     * @throws IOException if an I/O error occurs
     */
    public void end()
            throws IOException
    {
        // Deepest first, so setting metadata on a child can't change a parent whose time was
        // already set.
        for (final SavedDirMetadata dm : dirMetadata.descendingSet()) {
            dm.apply();
        }
    }

    /**
     * Gets the files wrapper to be passed to creators from the factory.
     *
     * @return the files wrapper instance repsonsible for IO
     */
    protected FilesWrapper getFilesWrapper() {
        return filesWrapper;
    }


    private void mkdirs(Path dir)
            throws IOException
    {
        getFilesWrapper().createDirectories(dir);
    }

    private Path createPath(
            String entryName, /*NonNull*/ String type)
            throws IOException
    {
        Objects.requireNonNull(type);
        Path rp = null;
        try {
            rp = toRelativePath(entryName);
            return destination.resolve(rp);
        } catch (IOException e) {
            // Adds the entry name and type to the error so a bad entry can be found.
            throw createPathConstructionException(entryName, type, rp, e);
        }
    }

    /**
     * Like createPath, but returns null when the entry resolves to the destination itself.
     */
    private Path createDirectoryPath(String entryName)
            throws IOException
    {
        Path rp = null;
        try {
            rp = toRelativePath(entryName);
            if (isSameAsDestination(rp))  {
                if (log.isDebugEnabled()) {
                    log.debug(
                        String.format(
                            "Skipping extraction of destination directory:" +
                                " entry=[%s]",
                            entryName));
                }
                return null;
            } else {
                return destination.resolve(rp);
            }
        } catch (IOException e) {
            throw createPathConstructionException(
                entryName, TYPE_DIRECTORY, rp, e);
        }
    }

    private boolean isSameAsDestination(Path rp)
            throws IOException
    {
        // Gets destination as an absolute path.
        Path dp = destination.getPath();

        // From it's absolute path, resolve this entry.
        dp = dp.resolve(rp);

        // Checks if the entry matches destination.
        return destination.isSamePath(dp);
    }

    private PathConstructionException createPathConstructionException(
            String entryName,
            /*NonNull*/ String type,
            Path path,
            Throwable cause)
    {
        return new PathConstructionException(
            String.format(
                "path construction failed: entry=[%s] type=%s path=[%s] dest=[%s]",
                 entryName, type, path, destination),
            cause);
    }


    /**
     * Native separators first, then Paths.get, then the root is removed. Example:
     * "/opt/jdk/bin/java" becomes "opt/jdk/bin/java".
     */
    private Path toRelativePath(String entryName)
            throws IOException
    {
        return toRelative(toPath(switchPathSeparators(entryName)));
    }

    /**
     * Returns a path for the specified name.
     *
     * @param name      the name, must be non-{@code null}
     * @return the created path
     * @throws IOException if the path is not valid for this system
     */
    private Path toPath(String name)
            throws IOException
    {
        try {
            return Paths.get(name);
        }
        catch (InvalidPathException e) {
            throw new IOException("path invalid for this platform", e);
        }
    }


    /**
     * Switch unix<->windows path separators.
     * @param entryName     name of the entry
     * @return new path with separators switched
     */
    private String switchPathSeparators(String entryName)
    {
        final char sep = File.separatorChar;

        switch (sep)
        {
            case '\\':
                // Windows: forward slashes become backslashes; backslashes are already native.
                return entryName.replace('/', sep);
            case '/':
                return entryName.replace('\\', sep);
            default:
                // Any other separator: both slash kinds are converted.
                return entryName.replace('/', sep).replace('\\', sep);
        }
    }


    /**
     * Computes the path for a symlink target.  In addition, if the
     * resolved target is outside the directory this instance represents,
     * replaces the path with a non-existent path outside of the directory.
     *
     * @param entryName   the name of the entry
     * @param symlinkPath  the symlink location
     * @param target      the target the symlink points to
     *
     * @return  the target's path
     */
    private Path createSymlinkTargetPath(
            String entryName, Path symlinkPath, String target)
            throws IOException
    {
        Path tp = null;
        try {
            // Symlink targets are treated as relative paths; a leading root
            // is removed.
            // Example:
            //    /path/to/foo/ln -> ../bar/baz.txt
            //    C:\temp\ln -> ..\home\jdoe\.config\foo.txt
            tp = toRelative(toPath(target));

            // Resolve the target against the directory containing the symlink.
            final Path canon = symlinkPath.getParent().resolve(tp);

            // check if target is inside the destination dir
            if (!destination.isDescendantPath(canon)) {
                // The target is outside the destination directory: replace it
                // with a non existent location outside of the destination.
                tp = OUTSIDE_DESTINATION;
            }

            // If the target is inside the destination dir, allow it.
            return tp;
        } catch (IOException e) {
            throw new PathConstructionException(
                String.format(
                    "path construction failed:" +
                            " entry=[%s] link=[%s] target=[%s] dest=[%s]",
                    entryName, symlinkPath, tp, destination),
                e);
        }
    }

    /**
     * Computes a relative path according to zip entry semantics.
     *
     * @param p     the potentially absolute path
     */
    private Path toRelative(Path p) {
        // Example: "/a/b" becomes "a/b"; on Windows "C:\x" becomes "x". A path without a root is
        // returned unchanged.
        final Path root = p.getRoot();
        if (root != null) {
            // relativize by removing the leading / or C:\, etc
            p = root.relativize(p);
        }
        return p;
    }

    private void createParents(Path p)
            throws IOException
    {
        // Every path here comes from destination.resolve, so its parent is never null.
        mkdirs(p.getParent());
    }
}
