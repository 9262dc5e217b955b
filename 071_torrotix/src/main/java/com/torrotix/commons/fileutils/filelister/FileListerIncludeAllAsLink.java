/*
 * Lists every entry accepted by the filter, directories and symbolic links included, with links
 * kept unresolved as SYMLINK entries. Linked directories appear as links but are not descended
 * into, since isSymLinkAware returns true.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

final class FileListerIncludeAllAsLink extends FileListerBase {
    static final FileListerFactory FACTORY = new FileListerFactory() {
        public FileListerIncludeAllAsLink create(File base, FileFilter filter, PermissionReader permissionReader)
            throws IOException {
            return new FileListerIncludeAllAsLink(base, filter, permissionReader);
        }

        public String implementationName() {
            return FileListerIncludeAllAsLink.class.getName();
        }
    };

    FileListerIncludeAllAsLink(File base, FileFilter filter, PermissionReader permissionReader) throws IOException {
        super(base, filter, permissionReader);
    }

    /**
     * No extra selection happens here; the only filtering is the acceptor filter passed to the
     * base constructor.
     */
    @Override
    protected boolean includeInList(TypedFile file) {
        return true;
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
