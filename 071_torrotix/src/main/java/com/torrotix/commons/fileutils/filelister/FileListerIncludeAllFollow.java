package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

/**
 * <p>Implements a FileLister that follows symbolic links.
 * Files accepted by the file filter are included or not depending only on whether the linkPath is broken or not.
 * Any file or link can be a broken link or not.</p>
 * <p>Symbolic links are followed.
 * The list output normalizes such that only regular files and directories are returned.</p>
 */
final class FileListerIncludeAllFollow extends FileListerBase {
    static final FileListerFactory FACTORY = new FileListerFactory() {
        public FileListerIncludeAllFollow create(File base, FileFilter filter, PermissionReader permissionReader)
            throws IOException {
            return new FileListerIncludeAllFollow(base, filter, permissionReader);
        }

        public String implementationName() {
            return FileListerIncludeAllFollow.class.getName();
        }
    };

    FileListerIncludeAllFollow(File base, FileFilter filter, PermissionReader permissionReader) throws IOException {
        super(base, filter, permissionReader);
    }

    @Override
    protected boolean includeInList(TypedFile file) {
        // exists follows links, so only broken links are dropped. Directories and links to
        // directories are kept.
        return file.translate(base()).exists();
    }

    @Override
    protected TypedFile normalize(TypedFile file) throws IOException {
        if (file.type() == FileType.SYMLINK) {
            // The link entry becomes a directory or regular entry according to its target, with
            // the target's permissions.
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
