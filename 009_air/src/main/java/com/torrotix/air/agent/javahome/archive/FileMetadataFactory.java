/*
 * Holds one FilesWrapper so scanners can turn tar or zip entries into FileMetadata without
 * carrying the wrapper themselves; each create call forwards the entry and that wrapper to the
 * matching FileMetadata.create overload.
 */
package com.torrotix.air.agent.javahome.archive;

import com.torrotix.air.agent.comm.FilesWrapper;

import java.util.Objects;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;

class FileMetadataFactory
{

    private final FilesWrapper filesWrapper;


    FileMetadataFactory(FilesWrapper filesWrapper) {
        this.filesWrapper = Objects.requireNonNull(filesWrapper);
    }


    /** Metadata for a zip entry */
    FileMetadata create(ZipArchiveEntry entry) {
        return FileMetadata.create(entry, filesWrapper);
    }

    /** Metadata for a tar entry */
    FileMetadata create(TarArchiveEntry entry) {
        return FileMetadata.create(entry, filesWrapper);
    }
}
