/*
 * Carries the Unix mode and last-modified time read from a tar or zip entry and applies them to
 * the extracted file on disk. The static create methods pull those two values out of each entry
 * kind. Later, apply() sets POSIX permissions and the timestamp through FilesWrapper attribute
 * views, logging failures at debug level instead of throwing, so extraction goes on.
 */
package com.torrotix.air.agent.javahome.archive;

import com.torrotix.air.agent.comm.FilesWrapper;

import java.io.IOException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.log4j.Logger;

class FileMetadata
{
    private static final Logger log = Logger.getLogger(FileMetadata.class);


    /** Metadata for a zip entry */
    static FileMetadata create(ZipArchiveEntry entry, FilesWrapper fw) {
        // getPermissions reads only the low nine bits of this value; a mode of zero makes apply()
        // skip permissions entirely.
        int mode = entry.getUnixMode();

        FileTime t = entry.getLastModifiedTime();
        // When the entry has no FileTime, fall back to the millisecond time; -1 means none was
        // recorded, so t stays null and setTimes later leaves the modified time unchanged.
        if (t == null) {
            long e = entry.getTime();
            if (e != -1) {
                t = FileTime.fromMillis(e);
            }
        }
        return new FileMetadata(mode, t, fw);
    }

    /** Metadata for a tar entry */
    static FileMetadata create(TarArchiveEntry entry, FilesWrapper fw) {
        // A tar entry always yields a time here, so the timestamp is set whenever a file attribute
        // view exists.
        int mode = entry.getMode() ;
        FileTime t = FileTime.fromMillis(entry.getLastModifiedDate().getTime());
        return new FileMetadata(mode, t, fw);
    }


    private final int mode;
    private final FileTime lastModified;
    private final FilesWrapper filesWrapper;


    FileMetadata(int mode, FileTime lastModified, FilesWrapper fw) {
        this.mode = mode;
        this.lastModified = lastModified;
        this.filesWrapper = Objects.requireNonNull(fw);
    }


    /**
     * Applies whatever metadata this object has to the specified file.
     *
     * @param file      the file
     * @param symlink   {@code true} if the file is a symlink; {@code false}
     *                  otherwise
     */
    public void apply(Path file, boolean symlink) {
        // NOFOLLOW_LINKS makes both views act on the link itself, not its target. The POSIX view
        // extends the basic one, so it is reused for timestamps; the basic view is fetched only
        // when the file system offers no POSIX view.
        final PosixFileAttributeView perms =
            filesWrapper.getFileAttributeView(
                file, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);

        final BasicFileAttributeView bfav;
        if (perms != null) {
            bfav = perms;
        } else {
            bfav =
                filesWrapper.getFileAttributeView(
                    file, BasicFileAttributeView.class,
                    LinkOption.NOFOLLOW_LINKS);
        }

        // Don't apply file permissions to symlinks, or when the entry carries no mode.
        if (!symlink && perms != null && mode != 0) {
            try {
                perms.setPermissions(getPermissions());
            } catch (IOException e) {
                if (log.isDebugEnabled()) {
                    log.debug(
                        String.format(
                            "Unable to set file permissions: path=[%s]", file),
                        e);
                }
            }
        }

        if (bfav != null) {
            try {
                // Null access and creation times leave those stamps unchanged, so only the
                // modified time is written.
                bfav.setTimes(lastModified, null, null);
            } catch (IOException e) {
                if (log.isDebugEnabled()) {
                    log.debug(
                        String.format(
                            "Unable to set file timestamp: path=[%s]", file),
                        e);
                }
            }
        }
    }


    /**
     * Retrieve a set of permissions based on the unix mode information.
     *
     * @return the set of permissions
     */
    Set<PosixFilePermission> getPermissions() {
        // Each branch tests one permission bit, from owner read at bit 8 down to others execute at
        // bit 0. Example: mode 0755 octal (493) has bits 8, 7, 6, 5, 3, 2 and 0 set, giving
        // rwxr-xr-x; any bits above bit 8 are ignored.
        final Set<PosixFilePermission> perms =
            EnumSet.noneOf(PosixFilePermission.class);

        if ((mode & (0x0001 << 8)) != 0) {
            perms.add(PosixFilePermission.OWNER_READ);
        }
        if ((mode & (0x0001 << 7)) != 0) {
            perms.add(PosixFilePermission.OWNER_WRITE);
        }
        if ((mode & (0x0001 << 6)) != 0) {
            perms.add(PosixFilePermission.OWNER_EXECUTE);
        }

        if ((mode & (0x0001 << 5)) != 0) {
            perms.add(PosixFilePermission.GROUP_READ);
        }
        if ((mode & (0x0001 << 4)) != 0) {
            perms.add(PosixFilePermission.GROUP_WRITE);
        }
        if ((mode & (0x0001 << 3)) != 0) {
            perms.add(PosixFilePermission.GROUP_EXECUTE);
        }

        if ((mode & (0x0001 << 2)) != 0) {
            perms.add(PosixFilePermission.OTHERS_READ);
        }
        if ((mode & (0x0001 << 1)) != 0) {
            perms.add(PosixFilePermission.OTHERS_WRITE);
        }
        if ((mode & (0x0001 << 0)) != 0) {
            perms.add(PosixFilePermission.OTHERS_EXECUTE);
        }

        return perms;
    }
}
