/*
 * Lists accepted regular files and non-empty directories, dropping symbolic links without
 * resolving them. Since isSymLinkAware returns true, linked directories are not descended into
 * either.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

final class FileListerIncludeNonEmptyExclude extends FileListerBase {
    static final FileListerFactory FACTORY = new FileListerFactory() {
        public FileListerIncludeNonEmptyExclude create(File base, FileFilter filter, PermissionReader permissionReader)
            throws IOException {
            return new FileListerIncludeNonEmptyExclude(base, filter, permissionReader);
        }

        public String implementationName() {
            return FileListerIncludeNonEmptyExclude.class.getName();
        }
    };

    FileListerIncludeNonEmptyExclude(File base, FileFilter filter, PermissionReader permissionReader) throws
        IOException {
        super(base, filter, permissionReader);
    }

    @Override
    protected boolean includeInList(TypedFile file) {
        // Regular files are listed unconditionally, and SYMLINK entries are rejected before the
        // emptiness check, so a link to a non-empty directory is never listed.
        if (file.type() == FileType.REGULAR) {
            return true;
        }
        else if (file.type() == FileType.SYMLINK){
            return false;
        }
        else {
            // Emptiness counts every name File.list returns, including entries the acceptor filter
            // would reject, and a null result from a directory that cannot be read counts as
            // empty.
            final String[] files = file.translate(base()).list();
            return files != null && files.length > 0;
        }
    }

    @Override
    protected TypedFile normalize(TypedFile file) {
        return file;
    }

    @Override
    boolean isSymLinkAware() {
        return true;
    }
}
