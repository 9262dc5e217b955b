/*
 * Fetches one cache chunk from the blob service by asking for the byte range its index covers,
 * checks the returned range and wraps the open stream, with chunk and blob lengths, in a
 * ChunkInput. Any failure after the range is opened closes the result stream before the throwable
 * is rethrown.
 */
package com.torrotix.air.agentrelay.codestation.cache;

import com.ibm.uclab.csrepl.bm.BlobByteRangeResult;
import com.ibm.uclab.csrepl.bm.BmConnector2;
import com.ibm.uclab.csrepl.http.range.ByteContentRange;
import com.ibm.uclab.csrepl.http.range.ByteRange;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

class CacheManagerBlobChunkGetter { //package-private
	
	private final CacheConfig config;
	private final UUID csClientId;
	private final BmConnector2 bm;
	
	// config - not null
	// csClientId - not null
	// bm - not null
	CacheManagerBlobChunkGetter(CacheConfig config, UUID csClientId,
			BmConnector2 bm) {
		Util.checkNull(config);
		Util.checkNull(csClientId);
		Util.checkNull(bm);
		this.config = config;
		this.csClientId = csClientId;
		this.bm = bm;
	}
	
	// FileNotFoundException - fake file-not-found condition due to blob not
	// found
	// returned object not null,
	// returned object info not null,
	// returned object stream not null
	ChunkInput get(ChunkId id) throws IOException {
		int chunkFactor = config.getChunkFactor();
		// Chunk n covers bytes n*chunkFactor through n*chunkFactor+chunkFactor-1; with factor
		// 4096, index 2 asks for 8192..12287.
		long start = id.getIndex() * chunkFactor;
		long end = start + chunkFactor - 1;
		ByteRange requestRange = ByteRange.fromTo(start, end);
		BlobByteRangeResult result = bm.openBlobByteRange(csClientId,
				id.getBlobId(), requestRange);
		if (result == null) {
			throw new FileNotFoundException("blob not found: chunk=" + id);
		}

		try {
			ByteContentRange responseRange = result.getResponseRange();
			if (!responseRange.isKnownEntityLength()) {
				throw new IOException("blob length unknown: chunk=" + id);
			}
			
			// Range bounds are inclusive, hence the +1; a range shorter than chunkFactor passes, a
			// longer one is rejected below.
			int chunkLength = Util.coerce(responseRange.getRight() - 
					responseRange.getLeft() + 1);
			long blobLength = responseRange.getEntityLength();

			if (chunkLength > chunkFactor) {
				throw new IOException(String.format("chunk too large: chunk=%s expected=%d received=%d",
					id, chunkFactor, chunkLength));
			}

				
			ChunkInput in = new ChunkInput();
			in.info = new ChunkInfo(id, chunkLength, blobLength, chunkFactor);
			in.stream = result.getStream();
			// success: don't dispose
			return in;
			
		} catch (Throwable t) {
			// The stream is closed as the throwable leaves, and a close failure is added to it as
			// suppressed.
			try (
				@SuppressWarnings("unused")
				final InputStream i = result.getStream();
			) {
				// closing disposes the result stream
				Util.dieOnJvmError(t);
				throw t;
			}
		}
	}
}
