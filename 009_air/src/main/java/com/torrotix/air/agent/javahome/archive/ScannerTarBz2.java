/*
 * Tar scanner for bzip2-compressed archives; it differs from the base tar scanner only in the
 * decompression stream it puts around the input.
 */
package com.torrotix.air.agent.javahome.archive;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

/**
 * A bzip2-compressed tar archive.
 */
class ScannerTarBz2 extends ScannerTar {
    ScannerTarBz2(Path source, FileMetadataFactory fmf) {
        super(source, fmf);
    }

    @Override
    protected InputStream getDecompressionStream(InputStream in) throws IOException {
        // The true flag makes the stream read concatenated bzip2 streams as one, instead of
        // stopping after the first.
        return new BZip2CompressorInputStream(in, true);
    }
}
