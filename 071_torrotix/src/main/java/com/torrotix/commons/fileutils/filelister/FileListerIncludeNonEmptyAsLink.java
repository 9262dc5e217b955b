/*
 * Lists accepted entries, keeping symbolic links as unresolved SYMLINK entries and keeping a
 * directory only when it holds at least one name. Traversal skips linked directories because
 * isSymLinkAware returns true.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

final class FileListerIncludeNonEmptyAsLink extends FileListerBase {
    static final FileListerFactory FACTORY = new FileListerFactory() {
        public FileListerIncludeNonEmptyAsLink create(File base, FileFilter filter, PermissionReader permissionReader)
            throws IOException {
            return new FileListerIncludeNonEmptyAsLink(base, filter, permissionReader);
        }

        public String implementationName() {
            return FileListerIncludeNonEmptyAsLink.class.getName();
        }
    };

    FileListerIncludeNonEmptyAsLink(File base, FileFilter filter, PermissionReader permissionReader) throws IOException {
        super(base, filter, permissionReader);
    }

    @Override
    protected boolean includeInList(TypedFile file) {
        // Regular files and links pass at once, so a link to an empty directory is still listed.
        if (file.type() != FileType.DIRECTORY) {
            return true;
        }
        else {
            // File.list returns null when the path cannot be read as a directory, which counts as
            // empty; it applies no filter, so a directory whose only entries the acceptor rejects
            // still counts as non-empty.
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
