/*
 * Lists the accepted entries that resolve to a regular file, following symbolic links both while
 * descending and when typing results. A link that passes is rebuilt as the file it points to,
 * keeping its relative path and taking the permissions of the canonical target.
 */
package com.torrotix.commons.fileutils.filelister;

import com.torrotix.commons.util.logging.LogUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import org.apache.log4j.Logger;

final class FileListerExcludeFollow extends FileListerBase {
    /**
     * Log4j logger.
     */
    private static final Logger log = Logger.getLogger(FileListerExcludeFollow.class);

    static final FileListerFactory FACTORY = new FileListerFactory() {
        public FileListerExcludeFollow create(File base, FileFilter filter, PermissionReader permissionReader)
            throws IOException {
            return new FileListerExcludeFollow(base, filter, permissionReader);
        }

        public String implementationName() {
            return FileListerExcludeFollow.class.getName();
        }
    };

    FileListerExcludeFollow(File base, FileFilter filter, PermissionReader permissionReader) throws IOException {
        super(base, filter, permissionReader);
    }

    @Override
    protected boolean includeInList(TypedFile file) {
        // File.isFile follows links, so a link to a regular file is kept, while a broken link, a
        // directory or a link to a directory is dropped.
        final File translated = file.translate(base());
        final boolean result = translated.isFile();
        LogUtil.logTrace(log, "includeInList: file=" + translated.getAbsoluteFile() + ", result=" + result);
        return result;
    }

    @Override
    protected TypedFile normalize(TypedFile file) throws IOException {
        // createNoSymlinks types the entry by its resolved target, and getPermissions
        // canonicalizes the translated path first, so the permissions read are the target's.
        if (file.type() == FileType.SYMLINK) {
            return TypedFile.createNoSymlinks(base(), file.path(), getPermissions(file));
        }
        else {
            return file;
        }
    }

    /**
     * False selects the plain isDirectory filter, which follows links, so directories reached
     * through a link are traversed as well.
     */
    @Override
    boolean isSymLinkAware() {
        return false;
    }
}
