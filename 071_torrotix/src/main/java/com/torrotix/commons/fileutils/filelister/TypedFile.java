package com.torrotix.commons.fileutils.filelister;

import com.torrotix.commons.fileutils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * TypedFile abstracts objects similar to File but with different semantics.
 * The name TypedFile conveys that all instances contain a FileType type and
 * various properties are defined and accessed according to that FileType.
 * Methods within this type expose actual files on the filesystem and do so
 * without attempting to follow symlinks.
 */
public abstract class TypedFile {
    /**
     * Log4j logger.
     */
    private static final Logger log = Logger.getLogger(TypedFile.class);

    public static TypedFile create(File base, String path, Set<?> permissionViews) throws IOException {
        File actualFile = new File(base.getAbsoluteFile(), path);
        // Link detection comes first because isDirectory follows links. Symlink entries are built
        // without permissions.
        String linkPath = FileUtils.readlink(actualFile);
        if (linkPath == null) {
            if (actualFile.isDirectory()) {
                return createDirectory(path, permissionViews);
            }
            else {
                // Anything that is neither a link nor a directory, including a missing path, is
                // typed as regular.
                return createRegular(path, permissionViews);
            }
        }
        else {
            return createSymlink(path, linkPath);
        }
    }

    public static TypedFile createNoSymlinks(File base, String path, Set<?> permissionViews) throws IOException {
        File file = new File(base, path);
        // isDirectory follows links, so a link to a directory becomes a directory. Anything else,
        // including a broken link, becomes regular.
        if (file.isDirectory()) {
            return createDirectory(path, permissionViews);
        }
        else {
            return createRegular(path, permissionViews);
        }
    }

    public static TypedFile createRegular(String path, Set<?> permissionViews) { 
        if (log.isDebugEnabled()) {
            log.debug("Creating regular file for path " + path);
        }
        return new RegularFile(path, permissionViews);
    }

    public static TypedFile createRegular(String path) {
        return createRegular(path, Collections.emptySet());
    }

    public static TypedFile createDirectory(String path, Set<?> permissionViews) {
        if (log.isDebugEnabled()) {
            log.debug("Creating directory file for path " + path);
        }
        return new DirectoryFile(path, permissionViews);
    }

    public static TypedFile createDirectory(String path) {
        return createDirectory(path, Collections.emptySet());
    }

    public static TypedFile createSymlink(String path, String linkPath) {
        if (log.isDebugEnabled()) {
            log.debug("Creating symlink file for path " + path);
        }
        return new SymlinkFile(path, linkPath);
    }

    /**
     * Plain String order on the '/'-separated path. For example, "a-b" sorts before "a/b" because
     * '-' (0x2D) is lower than '/' (0x2F).
     */
    public static Comparator<TypedFile> PATH_ORDER = new Comparator<TypedFile>() {
        public int compare(TypedFile l, TypedFile r) {
            return l.path().compareTo(r.path());
        }
    };

    /**
     * Relative path to this TypedFile.
     */
    private final String path;

    /**
     * A relative permission's of this file.
     */
    private final PermissionViewMap permissionViews;

    /**
     * Constructor.
     * @param path_ the relative path to the file without leading '/'. Must not be null. 
     */
    protected TypedFile(String path_, Set<?> permissionViews) {
        if (path_ == null) {
            throw new NullPointerException("path");
        }
        // Backslashes are converted first, then the platform separator. On Windows the second
        // replace has nothing left to change.
        path_ = path_.replace('\\', '/');
        path_ = path_.replace(File.separatorChar, '/');
        // Only one leading slash is stripped. "\a\b" becomes "a/b", but "//a" becomes "/a".
        if (path_.startsWith("/")) {
            path_ = path_.substring(1);
        }
        path = path_;
        this.permissionViews = new PermissionViewMap(permissionViews);
    }

    /**
     * Translates this file's path to a file under the given base directory.
     * This method does not normalize or touch the filesystem.
     * Raw path element lengths are used, such as "." and "..".
     * @param base_ the directory that will be the root for the translated path. Must not be null.
     * @return a file relative to the given base directory. Never null.
     */
    public File translate(File base_) {
        if (base_ == null) {
            throw new NullPointerException("base");
        }
        // The path is joined as is. ".." elements are not resolved and can point outside base_.
        final File result = new File(base_, path());
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return type() + " " + path();
    }

    /**
     * A permission's view of this file that matches the given view class.
     * @param <T> view type.
     * @param viewClass given view class
     * @return a type of permission view that matches the given view class or null if non matches
     */
    public <T> T permissionView(Class<T> viewClass) {
        return permissionViews.get(viewClass);
    }

    /**
     * All of this file's permission view's.
     * @return all permission views of this file. Must not be null.
     */
    public Set<?> permissionViews() {
        return permissionViews.all();
    }

    /**
     * Returns the relative path to this file without a leading '/'. Not null.
     * @return the relative path to this file's path.
     */
    public String path() {
        return path;
    }

    /**
     * Returns the relative path of a symbolic link file.
     * If this object is not a symblic link file, then returns null.
     * @return the logical file name portion of the relative path identified by this abstract pathname.
     */
    public abstract String linkPath();

    /**
     * Returns the FileType indicating what kind of file this is.
     * @return the FileType for this file.
     */
    public abstract FileType type();
}
