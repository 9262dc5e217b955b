/*
 * Replays the entries of a zip archive into a Writer as directories, symlinks or files, using
 * FileMetadataFactory for each entry's metadata. The archive is opened with random access and
 * entries are visited in the order their data is stored in the file. A Unix symlink entry holds
 * its link target as content, which is read as UTF-8 text and passed on as the target string.
 */
package com.torrotix.air.agent.javahome.archive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.log4j.Logger;

import static java.util.Objects.requireNonNull;

class ScannerZip extends Scanner {

    private static final Logger log = Logger.getLogger(ScannerZip.class);

    private final Path source;

    private final FileMetadataFactory fileMetadataFactory;

    ScannerZip(Path source, FileMetadataFactory fileMetadataFactory) {
        this.source = requireNonNull(source);
        this.fileMetadataFactory = requireNonNull(fileMetadataFactory);
    }

    @Override
    public void scan(Writer writer) throws IOException {
        try (ZipFile zip = new ZipFile(source.toFile())) {
            // Physical order is the order the entries' data appears in the file, not the order of
            // the central directory.
            Enumeration<ZipArchiveEntry> entries = zip.getEntriesInPhysicalOrder();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();
                String name = getEntryName(entry);
                FileMetadata metadata = fileMetadataFactory.create(entry);
                // The directory test runs before the symlink test, so an entry flagged as both is
                // created as a directory.
                if (entry.isDirectory()) {
                    writer.createDirectory(name, metadata);
                } else if (entry.isUnixSymlink()) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        writer.createSymlink(name, metadata, readSymlink(in));
                    }
                } else {
                    try (InputStream in = zip.getInputStream(entry)) {
                        writer.createFile(name, metadata, in);
                    }
                }
            }
        }
    }

    /**
     * Reads the whole entry through a 512-char buffer. If reading fails, the literal "BROKEN" is
     * returned as the target rather than throwing, and Writer resolves it relative to the link's
     * directory like any other relative target.
     */
    private String readSymlink(InputStream in) {
        try {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[512];
            try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                int n;
                while ((n = reader.read(buf)) != -1) {
                    sb.append(buf, 0, n);
                }
            }
            return sb.toString();
        } catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.debug("Error reading symlink", e);
            }
            return "BROKEN";
        }
    }

}
