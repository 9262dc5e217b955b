package com.torrotix.air.agentrelay.codestation.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class CacheManagerChunker { //package-private
	
	private final CacheConfig config;
	
	// config - not null
	CacheManagerChunker(CacheConfig config) {
		Util.checkNull(config);
		this.config = config;
	}
	
	// pre:  blobId != null
	// post: returned chunk list is not null
	// post: no returned chunk id is null
	// post: returned chunk list never contains duplicates
	List<ChunkId> computeChunks(UUID blobId, long offset, long length) {
		List<ChunkId> ids = new ArrayList<>();
		// a zero length range has no chunks
		if (length != 0) {
			int chunkFactor = config.getChunkFactor();
			// x and y are the first and last chunk of the range, inclusive. With chunkFactor 4096,
			// offset 4000 and length 200 give x=0 and y=4199/4096=1, so two chunks.
			long x = offset / chunkFactor;
			long y = (offset + length - 1) / chunkFactor;
			for (long i = x; i <= y; i++) {
				ids.add(new ChunkId(blobId, i));
			}
		}
		return ids;
	}
}
