package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

/**
 * <p>Implements a FileLister that recurses into directories, following symbolic links,
 * and returns regular files and non-empty directories.</p>
 * <p>Symbolic links are followed and translated.
 * The list output normalizes such that only regular files and directories that are not empty are returned.</p>
 */
final class FileListerIncludeNonEmptyFollow extends FileListerBase {
    static final FileListerFactory FACTORY = new FileListerFactory() {
        public FileListerIncludeNonEmptyFollow create(File base, FileFilter filter, PermissionReader permissionReader)
            throws IOException {
            return new FileListerIncludeNonEmptyFollow(base, filter, permissionReader);
        }

        public String implementationName() {
            return FileListerIncludeNonEmptyFollow.class.getName();
        }
    };

    FileListerIncludeNonEmptyFollow(File base, FileFilter filter, PermissionReader permissionReader)
        throws IOException {
        super(base, filter, permissionReader);
    }

    @Override
    protected boolean includeInList(TypedFile file) {
        final File actualFile = file.translate(base());
        // isFile follows links, so a link to a regular file is kept.
        if (actualFile.isFile()) {
            return true;
        }
        else {
            // A broken link lists as null and is dropped. A link to a non-empty directory is kept
            // and later normalized into a directory entry.
            final String[] files = actualFile.list();
            return files != null && files.length > 0;
        }
    }

    @Override
    protected TypedFile normalize(TypedFile file) throws IOException {
        if (file.type() == FileType.SYMLINK) {
            return TypedFile.createNoSymlinks(base(), file.path(), getPermissions(file));
        }
        else {
            return file;
        }
    }

    @Override
    boolean isSymLinkAware() {
        return false;
    }
}
