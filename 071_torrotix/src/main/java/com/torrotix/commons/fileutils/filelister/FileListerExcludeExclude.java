/*
 * Lists only REGULAR entries accepted by the filter, dropping both directories and symbolic links
 * without resolving any link.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

final class FileListerExcludeExclude extends FileListerBase {
    static final FileListerFactory FACTORY = new FileListerFactory() {
        public FileListerExcludeExclude create(File base, FileFilter filter, PermissionReader permissionReader)
            throws IOException {
            return new FileListerExcludeExclude(base, filter, permissionReader);
        }

        public String implementationName() {
            return FileListerExcludeExclude.class.getName();
        }
    };

    FileListerExcludeExclude(File base, FileFilter filter, PermissionReader permissionReader) throws IOException {
        super(base, filter, permissionReader);
    }

    /**
     * A link to a regular file is typed SYMLINK by TypedFile.create, so it is excluded here too;
     * linked directories are also never descended into, since isSymLinkAware returns true.
     */
    @Override
    protected boolean includeInList(TypedFile file) {
        return file.type() == FileType.REGULAR;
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
