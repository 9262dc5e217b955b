package com.torrotix.commons.fileutils.filelister;

import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.logging.LogUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Base type for implementing file lister state objects.
 */
abstract class FileListerBase extends FileLister implements Iterable<TypedFile> {
    /**
     * Log4j logger.
     */
    private static final Logger log = Logger.getLogger(FileListerBase.class);

    /**
     * isDirectory follows links, so directories reached through symlinks are traversed.
     */
    private static FileFilter DIRECTORY_FILE_FILTER = new FileFilter() {
        public boolean accept(final File pathname) {
            return pathname.isDirectory();
        }
    };

    /**
     * FileFilter.accept cannot throw checked exceptions. A failure in isSymlink surfaces as a
     * RuntimeException from the iterator's hasNext or next.
     */
    private static FileFilter DIRECTORY_SKIP_LINKS_FILE_FILTER = new FileFilter() {
        public boolean accept(final File pathname) {
            try {
                return pathname.isDirectory() && !FileUtils.isSymlink(pathname);
            } catch (IOException error) {
                throw new RuntimeException(error);
            }
        }
    };

    private final File base;
    private final Iterable<File> files;
    private final PermissionReader permissionReader;

    /**
     * Constructor.
     * @param base_ base directory to start listing from. Must not be null.
     * @param acceptFileFilter file filter used to accept files to place in a list. Must not be null.
     * @param permissionReader_ used to read permissions. Must not be null.
     * @exception IOException if the base cannot be made canonical.
     */
    FileListerBase(File base_, FileFilter acceptFileFilter, PermissionReader permissionReader_) throws IOException {
        if (base_ == null) {
            throw new NullPointerException("base");
        }
        if (acceptFileFilter == null) {
            throw new NullPointerException("filter");
        }
        if (permissionReader_ == null) {
            throw new NullPointerException("permissionReader");
        }
        // relativize() cuts the traversed paths by the length of this path. Traversal must
        // therefore start from this exact canonical form.
        base = base_.getCanonicalFile();
        permissionReader = permissionReader_;
        // This calls the abstract isSymLinkAware() during super construction. Overrides must not
        // read subclass fields, which are still unset at that point.
        final FileFilter traverser = createTraverseFilter();
        // Traverse from the canonical base so that relativize() strips the right prefix.
        files = eachFile(base, traverser, acceptFileFilter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public File base() {
        return base;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<TypedFile> list() throws IOException {
        final List<TypedFile> result = new ArrayList<TypedFile>();
        list(result);
        return result;
    }

    /**
     * Determines if a file is listed or not.
     * @param file to be tested for list inclusion.
     * @return true if the file should be included in the returned list.
     * @exception IOException exception while examine the file.
     */
    protected abstract boolean includeInList(TypedFile file) throws IOException;

    /**
     * Normalizes a file for inclusion in the list.
     * @param file to normalize.
     * @return a new file that is normalized.
     * @exception IOException if there are errors. 
     */
    protected abstract TypedFile normalize(TypedFile file) throws IOException;

    /**
     * Gets the permissions of the canonical form of a File.
     */
    protected Set<?> getPermissions(File file_) throws IOException {
        // Canonicalizing resolves symlinks, so the permissions read belong to the link target.
        file_ = file_.getCanonicalFile();
        return permissionReader.getPermissions(file_);
    }

    /**
     * Gets the permissions of a TypedFile, translated against the base.
     */
    protected Set<?> getPermissions(TypedFile file) throws IOException {
        final File actualFile = file.translate(base());
        return getPermissions(actualFile);
    }

    /**
     * <p>Collects the listed TypedFiles into result.</p>
     * @exception IOException if there is an error processing a file.
     */
    private void list(List<TypedFile> result) throws IOException {
        // Each call builds a new EachFileFilterIterator and walks the filesystem again. Nothing is
        // cached between calls.
        for (File file : files) {
            TypedFile typed = null;
            typed = createTypedFile(file);
            if (includeInList(typed)) {
                LogUtil.logTrace(log, file.getAbsolutePath() + " matched, adding to result");
                result.add(normalize(typed));
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterator<TypedFile> iterator() {
        // The iteration is lazy. An IOException from typing or normalizing is rethrown unchecked,
        // because Iterator methods cannot throw checked exceptions.
        final Iterator<File> itr = files.iterator();
        return new SentinelIterator<TypedFile>() {
            @Override
            protected TypedFile nextItem() {
                TypedFile result = null;
                while(itr.hasNext()) {
                    final File next = itr.next();
                    try {
                        final TypedFile typed = createTypedFile(next);
                        if (!includeInList(typed)) {
                            continue;
                        }
                        LogUtil.logTrace(log, next.getAbsolutePath() + " matched, adding to result");
                        result = normalize(typed);
                    } catch (IOException error) {
                        throw new RuntimeException(error);
                    }
                    // Stops at the first included file. Excluded files are skipped by the
                    // continue, and an exhausted iterator leaves null, the sentinel.
                    break;
                }
                return result;
            }
        };
    }

    private TypedFile createTypedFile(File file) throws IOException {
        LogUtil.logTrace(log, "Creating TypedFile for " + file);
        final String path = relativize(file);
        final Set<?> permissions = getPermissions(file);
        return TypedFile.create(base(), path, permissions);
    }

    private String relativize(File file) {
        // Example: base "/home/u" is 7 characters plus 1 separator, so "/home/u/a/b.txt" becomes
        // "a/b.txt".
        int basePathLength = base().getPath().length();
        // A root base such as "/" already ends with a separator, so no extra character is skipped.
        // For example, "/etc" becomes "etc".
        if (!isBaseRoot()) {
            final int separatorLength = 1;
            basePathLength += separatorLength;
        }
        return file.getPath().substring(basePathLength).replace('\\', '/');
    }

    private boolean isBaseRoot() {
        return base().getParent() == null;
    }

    /**
     * When true, the traverse filter skips symlinked directories. When false, it descends into
     * them.
     */
    abstract boolean isSymLinkAware();

    private FileFilter createTraverseFilter() {
        final FileFilter traverser;
        if (isSymLinkAware()) {
            traverser = DIRECTORY_SKIP_LINKS_FILE_FILTER;
        }
        else {
            traverser = DIRECTORY_FILE_FILTER;
        }
        return traverser;
    }

    /**
     * Creates an iterable for each file from a start directory that satisfies a filter.
     * 
     * @param base starting directory of traversal. It must exist and be a directory.
     * @param traverser determines if directory name should be traversed. It must not be null.
     * @param acceptor determines if a file name should be returned. It must not be null.
     * @return an iterable of File objects accepted by the acceptor. Never null.
     */
    private Iterable<File> eachFile(final File base,
                                    final FileFilter traverser,
                                    final FileFilter acceptor) {
        final File directory = Check.nonNull(base, "directory");
        final FileFilter traversalFilter = Check.nonNull(traverser, "traverser");
        final FileFilter acceptFilter = Check.nonNull(acceptor, "acceptor");
        return new Iterable<File>() {
            public Iterator<File> iterator() {
                return new EachFileFilterIterator(directory, traversalFilter, acceptFilter);
            }
        };
    }
}
