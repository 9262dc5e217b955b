/*
 * Lists accepted regular files and directories and drops symbolic links without resolving them.
 * Directories reached only through a link are neither listed nor descended into, because
 * isSymLinkAware returns true.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

final class FileListerIncludeAllExclude extends FileListerBase {
    static final FileListerFactory FACTORY = new FileListerFactory() {
        public FileListerIncludeAllExclude create(File base, FileFilter filter, PermissionReader permissionReader)
            throws IOException {
            return new FileListerIncludeAllExclude(base, filter, permissionReader);
        }

        public String implementationName() {
            return FileListerIncludeAllExclude.class.getName();
        }
    };

    FileListerIncludeAllExclude(File base, FileFilter filter, PermissionReader permissionReader)
        throws IOException {
        super(base, filter, permissionReader);
    }

    @Override
    protected boolean includeInList(TypedFile file) {
        // A link to a directory is typed SYMLINK by TypedFile.create, so it is excluded here even
        // though its target is a directory.
        return file.type() != FileType.SYMLINK;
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
