/*
 * Lists the entries accepted by the filter below the canonical base, leaving out directories and
 * keeping symbolic links as unresolved SYMLINK entries. Because isSymLinkAware returns true, the
 * traversal skips linked directories, so nothing under a linked directory is listed.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

final class FileListerExcludeAsLink extends FileListerBase {
    static final FileListerFactory FACTORY = new FileListerFactory() {
        public FileListerExcludeAsLink create(File base, FileFilter filter, PermissionReader permissionReader)
            throws IOException {
            return new FileListerExcludeAsLink(base, filter, permissionReader);
        }

        public String implementationName() {
            return FileListerExcludeAsLink.class.getName();
        }
    };

    FileListerExcludeAsLink(File base, FileFilter filter, PermissionReader permissionReader) throws IOException {
        super(base, filter, permissionReader);
    }

    /**
     * A link to a directory is typed SYMLINK by TypedFile.create, not DIRECTORY, so it passes this
     * test and is listed as a link.
     */
    @Override
    protected boolean includeInList(TypedFile file) {
        return file.type() != FileType.DIRECTORY;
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
