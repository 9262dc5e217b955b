/*
 * Encodes and decodes the fixed 4096-byte header at the start of each chunk file. writeChunkInfo
 * writes magic, version, the two blob UUID halves, chunk index, chunk length, blob length and
 * chunk factor, and leaves the rest zero. readChunkInfo reads the same fields back, rejects the
 * header unless every check passes, and leaves the stream at the first data byte. Both paths
 * require the configured chunk factor.
 */
package com.torrotix.air.agentrelay.codestation.cache;

import com.torrotix.commons.util.IO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

class ChunkCacheIOHelper {

    //
    // Constants
    //

    /**
     * The magic number that appears at the beginning of every chunk header.
     */
    static final int CHUNK_MAGIC = 414709914;

    /**
     * The chunk format version.
     */
    static final int CHUNK_VERSION = 1;

    /**
     * The static chunk header size.
     */
    static final int HEADER_LENGTH = 4096; // 4 K

    //
    // State
    //

    private final CacheConfig config;

    ChunkCacheIOHelper(CacheConfig config) {
        Util.checkNull(config);
        this.config = config;
    }

    //
    // Methods
    //

    int getHeaderLength() {
        // completeNewChunk adds this to the chunk length to get the expected file size.
        return HEADER_LENGTH;
    }

    /**
     * Only reads the header (not the chunk data). The stream can be used to read the
     * chunk data after executing this method.
     *
     * @param fileLength
     *      The length of the full chunk file (header + chunk data) or -1 if
     *      the length should not be verified.
     *
     * @throws IOException
     *      if errors occur reading the header
     */
    ChunkInfo readChunkInfo(InputStream in, long fileLength) throws IOException {
        byte[] header = new byte[HEADER_LENGTH];
        // A non-zero result from IO.readFully is treated as a header shorter than 4096 bytes.
        if (IO.readFully(in, header) != 0) {
            throw new IOException("invalid chunk: header incomplete");
        }
        // ByteBuffer.wrap defaults to big-endian, the same order writeChunkInfo used.
        ByteBuffer bb = ByteBuffer.wrap(header);

        // Byte offsets: magic 0, version 4, UUID halves 8 and 16, index 24, chunk length 32, blob
        // length 36, chunk factor 44; 48 bytes are used in all.
        int magic = bb.getInt();
        int version = bb.getInt();
        long blobIdMsb = bb.getLong();
        long blobIdLsb = bb.getLong();
        long index = bb.getLong();
        int chunkLength = bb.getInt();
        long blobLength = bb.getLong();
        int chunkFactor = bb.getInt();

        // The checks run before a ChunkInfo is built; verifyPadding comes last because it consumes
        // the buffer from offset 48 onward.
        verifyMagic(magic);
        verifyVersion(version);
        verifyChunking(chunkFactor, index, chunkLength, blobLength);
        verifyFileLength(fileLength, chunkLength);
        verifyPadding(bb);

        return new ChunkInfo(
                new ChunkId(new UUID(blobIdMsb, blobIdLsb), index),
                chunkLength,
                blobLength,
                chunkFactor);
    }

    void writeChunkInfo(OutputStream out, ChunkInfo info) throws IOException {
        // Only the chunk factor is validated on write; the other fields are written as given.
        Util.check(
                info.getChunkFactor() == config.getChunkFactor(),
                "unsupported chunk factor: expected=%d actual=%d",
                config.getChunkFactor(),
                info.getChunkFactor());

        // write header

        byte[] header = new byte[HEADER_LENGTH];
        // The new array starts zeroed, so bytes 48 to 4095 stay zero, which is what verifyPadding
        // requires on read.
        ByteBuffer bb = ByteBuffer.wrap(header);

        bb.putInt(CHUNK_MAGIC);
        bb.putInt(CHUNK_VERSION);
        bb.putLong(info.getBlobId().getMostSignificantBits());
        bb.putLong(info.getBlobId().getLeastSignificantBits());
        bb.putLong(info.getChunkIndex());
        bb.putInt(info.getChunkLength());
        bb.putLong(info.getBlobLength());
        bb.putInt(info.getChunkFactor());

        // write padded header
        out.write(header);
    }

    private void verifyPadding(ByteBuffer bb) throws IOException {
        // The 4048 remaining bytes are read as 1012 ints, and every one must be zero.
        for (; bb.hasRemaining(); ) {
            if (bb.getInt() != 0) {
                throw new IOException("invalid chunk: non-zero padding");
            }
        }
    }

    private void verifyChunking(
            long chunkFactor,
            long index,
            int chunkLength,
            long blobLength)
            throws IOException {
        if (chunkFactor <= 0) {
            throw new IOException("invalid chunk: chunk factor non-positive: factor=" + chunkFactor);
        }
        if (index < 0) {
            throw new IOException("invalid chunk: chunk index negative: index=" + index);
        }
        if (chunkLength <= 0) {
            throw new IOException("invalid chunk: chunk length non-positive: len=" + chunkLength);
        }
        if (blobLength <= 0) {
            throw new IOException("invalid chunk: blob length non-positive: len=" + blobLength);
        }
        if (chunkLength > blobLength) {
            throw new IOException(
                    String.format(
                            "invalid chunk: chunk longer than blob: clen=%d blen=%d",
                            chunkLength,
                            blobLength));
        }
        if (chunkLength > chunkFactor) {
            throw new IOException(
                    String.format(
                            "invalid chunk: chunk longer than chunk factor: len=%d factor=%d",
                            chunkLength,
                            chunkFactor));
        }

        // Ceiling division. Example: blobLength 10 with factor 4 gives (10 + 3) / 4 = 3 chunks,
        // indices 0 to 2.
        long chunkCount = (blobLength + chunkFactor - 1) / chunkFactor;

        if (index >= chunkCount) {
            throw new IOException(
                    String.format(
                            "invalid chunk: chunk index too large: index=%d clen=%d blen=%d factor=%d",
                            index,
                            chunkLength,
                            blobLength,
                            chunkFactor));
        }
        // In that example, chunks 0 and 1 must each be exactly 4 bytes long; only the last chunk,
        // index 2, may be shorter.
        if (index < (chunkCount - 1) && chunkLength != chunkFactor) {
            throw new IOException(
                    String.format(
                            "invalid chunk: short non-tail chunk: index=%d clen=%d blen=%d factor=%d",
                            index,
                            chunkLength,
                            blobLength,
                            chunkFactor));
        }

        // A header written under a different chunk factor is rejected even if it is otherwise
        // consistent.
        if (chunkFactor != config.getChunkFactor()) {
            throw new IOException(
                    String.format(
                        "invalid chunk: unsupported chunk factor: expected=%d actual=%d",
                        config.getChunkFactor(),
                        chunkFactor));
        }
    }

    private void verifyFileLength(long fileLength, int chunkLength) throws IOException {
        // Example: a chunkLength of 1000 requires a 5096-byte file unless fileLength is -1.
        if (fileLength != -1 && fileLength != HEADER_LENGTH + chunkLength) {
            throw new IOException(
                    String.format(
                            "invalid chunk: inconsistent length: "
                                + "fileLength=%d headerLength=%d chunkLength=%d",
                            fileLength,
                            HEADER_LENGTH,
                            chunkLength));
        }
    }

    private void verifyVersion(int version) throws IOException {
        // Accepts versions 1 through CHUNK_VERSION.
        if (version <= 0 || version > CHUNK_VERSION) {
            throw new IOException("invalid chunk: invalid version: version=" + version);
        }
    }

    private void verifyMagic(int magic) throws IOException {
        if (magic != CHUNK_MAGIC) {
            throw new IOException(
                    String.format("invalid chunk: bad magic number: magic=%08x", magic));
        }
    }
}
