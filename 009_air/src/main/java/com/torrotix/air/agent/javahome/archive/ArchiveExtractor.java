/*
 * Extracts an archive: the writer made for the destination receives every entry from the scanner
 * made for the archive, and the writer is then ended.
 */
package com.torrotix.air.agent.javahome.archive;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;

/**
 * Extracts an archive into a directory.
 */
public class ArchiveExtractor {
    private final WriterFactory writerFactory;
    private final ScannerFactory scannerFactory;

    ArchiveExtractor(WriterFactory writerFactory, ScannerFactory scannerFactory) {
        this.writerFactory = Objects.requireNonNull(writerFactory);
        this.scannerFactory = Objects.requireNonNull(scannerFactory);
    }

    /**
     * The writer is made before scanning. end() runs only after scan returns; if scanning throws,
     * end() is skipped and the exception reaches the caller.
     */
    public void extract(Path archive, Path destination) throws IOException {
        Writer writer = writerFactory.create(destination);
        scannerFactory.create(archive).scan(writer);
        writer.end();
    }
}
