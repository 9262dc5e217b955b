/*
 * Reads a tar archive as one stream, entry by entry, and hands each directory, symlink or regular
 * file to a Writer along with its FileMetadata. The file is opened, buffered, passed through
 * getDecompressionStream and then parsed as tar. The try block closes all four streams when the
 * scan ends or fails.
 */
package com.torrotix.air.agent.javahome.archive;

import com.torrotix.commons.util.IO;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

class ScannerTar
    extends Scanner
{
    private final Path source;
    private final FileMetadataFactory fileMetadataFactory;


    ScannerTar(Path source, FileMetadataFactory fmf) {
        this.source = Objects.requireNonNull(source);
        this.fileMetadataFactory = Objects.requireNonNull(fmf);
    }


    @Override
    public void scan(Writer w)
            throws IOException
    {
        try (final InputStream fin = Files.newInputStream(source);
             final InputStream bin = new BufferedInputStream(fin);
             final InputStream zin = getDecompressionStream(bin);
             final TarArchiveInputStream in = new TarArchiveInputStream(zin)) {
            TarArchiveEntry entry;
            while ((entry = in.getNextTarEntry()) != null) {
                final String name = getEntryName(entry);
                final FileMetadata fm = fileMetadataFactory.create(entry);

                // Entries that are none of these three kinds match no branch and are skipped
                // without a message.
                if (entry.isDirectory()) {
                    w.createDirectory(name, fm);
                } else if (entry.isSymbolicLink()) {
                    w.createSymlink(name, fm, entry.getLinkName());
                } else if (entry.isFile()) {
                    // the tar stream must stay open for the following entries
                    try (final InputStream fileIn = IO.noClose(in)) {
                        w.createFile(name, fm, fileIn);
                    }
                }
            }
        }
    }


    /**
     * Returns the buffered stream unchanged, so plain tar is read; a subclass that overrides this
     * can wrap the stream in a decompressor before tar parsing.
     */
    protected InputStream getDecompressionStream(InputStream in)
        throws IOException
    {
        return in;
    }
}
