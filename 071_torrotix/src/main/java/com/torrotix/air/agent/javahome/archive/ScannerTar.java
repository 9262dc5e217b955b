/*
 * Streams a tar archive from start to end and replays each entry into a Writer as a directory,
 * symlink or regular file, each with metadata built by FileMetadataFactory. Decompression is a
 * hook: getDecompressionStream passes bytes through unchanged here and can be overridden to wrap
 * the buffered stream.
 */
package com.torrotix.air.agent.javahome.archive;

import com.torrotix.commons.util.IO;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import static java.util.Objects.requireNonNull;

class ScannerTar extends Scanner {

    private final Path source;

    private final FileMetadataFactory fileMetadataFactory;

    ScannerTar(Path source, FileMetadataFactory fileMetadataFactory) {
        this.source = requireNonNull(source);
        this.fileMetadataFactory = requireNonNull(fileMetadataFactory);
    }

    @Override
    public void scan(Writer writer) throws IOException {
        // Resources close in reverse order on exit, the tar stream first and the file stream last,
        // including when the writer throws.
        try (InputStream sourceIn = Files.newInputStream(source);
             InputStream bufferedIn = new BufferedInputStream(sourceIn);
             InputStream decompressIn = getDecompressionStream(bufferedIn);
             TarArchiveInputStream tar = new TarArchiveInputStream(decompressIn)) {

            TarArchiveEntry entry;
            while ((entry = tar.getNextTarEntry()) != null) {
                String name = getEntryName(entry);
                FileMetadata metadata = fileMetadataFactory.create(entry);
                // Entries that match none of the three tests are skipped without a call to the
                // writer.
                if (entry.isDirectory()) {
                    writer.createDirectory(name, metadata);
                } else if (entry.isSymbolicLink()) {
                    writer.createSymlink(name, metadata, entry.getLinkName());
                } else if (entry.isFile()) {
                    // The writer reads this entry's bytes straight from the tar stream, which must
                    // stay open for the following entries. That stream is wrapped with IO.noClose
                    // before this try block closes it.
                    try (InputStream in = IO.noClose(tar)) {
                        writer.createFile(name, metadata, in);
                    }
                }
            }
        }
    }

    /**
     * Identity for an uncompressed tar; the stream given is already buffered.
     */
    protected InputStream getDecompressionStream(InputStream in) throws IOException {
        return in;
    }

}
