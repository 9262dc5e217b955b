/*
 * Tar scanner for gzip-compressed archives; it differs from the base tar scanner only in the
 * decompression stream it puts around the input.
 */
package com.torrotix.air.agent.javahome.archive;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/**
 * A gzip-compressed tar archive.
 */
class ScannerTarGz extends ScannerTar {
    ScannerTarGz(Path source, FileMetadataFactory fmf) {
        super(source, fmf);
    }

    @Override
    protected InputStream getDecompressionStream(InputStream in) throws IOException {
        // The true flag makes the stream read concatenated gzip members as one, instead of
        // stopping after the first.
        return new GzipCompressorInputStream(in, true);
    }
}
