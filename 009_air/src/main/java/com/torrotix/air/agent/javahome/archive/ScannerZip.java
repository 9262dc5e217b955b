/*
 * Walks a zip archive through ZipFile's random-access reader and replays each entry on a Writer as
 * a directory, a symlink or a file. Entries come in the order they sit in the file, not in
 * central-directory order. readSymlink reads a symlink's stored content as its target text, and
 * every other non-directory entry is copied as file content.
 */
package com.torrotix.air.agent.javahome.archive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Objects;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.log4j.Logger;

class ScannerZip
        extends Scanner
{
    private static final Logger log = Logger.getLogger(ScannerZip.class);


    private final Path source;
    private final FileMetadataFactory fileMetadataFactory;


    ScannerZip(Path source, FileMetadataFactory fmf) {
        this.source = Objects.requireNonNull(source);
        this.fileMetadataFactory = Objects.requireNonNull(fmf);
    }


    @Override
    public void scan(Writer w)
            throws IOException
    {
        try (final ZipFile zip = new ZipFile(source.toFile())) {
            for (final Enumeration<ZipArchiveEntry> i =
                    zip.getEntriesInPhysicalOrder();
                 i.hasMoreElements();) {

                final ZipArchiveEntry entry = i.nextElement();
                final String name = getEntryName(entry);
                final FileMetadata fm = fileMetadataFactory.create(entry);

                if (entry.isDirectory()) {
                    w.createDirectory(name, fm);
                } else if (entry.isUnixSymlink()) {
                    // Each entry's stream is opened and closed inside its own branch, so only one
                    // entry stream is open at a time.
                    try (final InputStream in = zip.getInputStream(entry)) {
                        w.createSymlink(name, fm, readSymlink(in));
                    }
                } else {
                    try (final InputStream in = zip.getInputStream(entry)) {
                        w.createFile(name, fm, in);
                    }
                }
            }
        }
    }


    /**
     * Decodes the whole stream as UTF-8 in 512-char chunks. An IOException does not abort the
     * scan: the literal BROKEN is returned and used as the link target.
     */
    private String readSymlink(InputStream in) {
        try {
            final StringBuilder sb = new StringBuilder();
            final char[] buf = new char[512];
            try (final InputStreamReader isr = new InputStreamReader(
                    in, StandardCharsets.UTF_8)) {
                int nread;
                while ((nread = isr.read(buf)) != -1) {
                    sb.append(buf, 0, nread);
                }
            }
            return sb.toString();
        }
        catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.debug("Error reading symlink", e);
            }
            return "BROKEN";
        }
    }
}
