package com.torrotix.air.agentrelay.codestation.cache;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Opens a metadata blob as one stream with all of its chunks pinned.
 */
class CacheManagerMetadataBlobGetter { // package-private
	
	private final CacheManagerChunker chunker;
	private final Tracker tracker;
	private final BlobRangeInputStreamFactory streamFactory;
	private final PinFactory pinFactory;
	
	// chunker - not null
	// tracker - not null
	// streamFactory - not null
	// pinFactory - not null
	CacheManagerMetadataBlobGetter(CacheManagerChunker chunker,
			Tracker tracker, BlobRangeInputStreamFactory streamFactory,
			PinFactory pinFactory) {
		Util.checkNull(chunker);
		Util.checkNull(tracker);
		Util.checkNull(streamFactory);
		Util.checkNull(pinFactory);
		this.chunker = chunker;
		this.tracker = tracker;
		this.streamFactory = streamFactory;
		this.pinFactory = pinFactory;
	}
	
	// !null blid
	// returned stream not null
	InputStream get(UUID blid, Scheduler.Schedule schedule)
			throws IOException {
		List<Pin> toUnpin = new ArrayList<>();
		PinRequest pr = new PinRequest();
		
		ChunkId id0 = new ChunkId(blid, 0L);
		// Chunk 0 is opened first because the blob length, which is needed to list the other
		// chunks, comes from its info.
		ChunkInput firstInput = openFirstMetadataChunk(id0, schedule);
		try {
			// firstInput contains pin0 which must be disposed properly
			toUnpin.add(firstInput.pin);
			
			long blobLength = firstInput.info.getBlobLength();
			List<ChunkId> ids = chunker.computeChunks(blid, 0, blobLength);
			// remove chunk id 0 since we already have it
			ids = ids.subList(1, ids.size());
			if (!ids.isEmpty()) {
				for (ChunkId id : ids) {
					pr.toPin.add(pinFactory.create(id));
				}
				// All remaining chunks go in one pin request.
				tracker.pinAndSchedule(Collections.singleton(pr), schedule);
				// remember the new pins so they are released on failure
				toUnpin.addAll(pr.toUnpin);
			}
			
			// success: don't dispose and don't close auto-closeable
			return streamFactory.create(firstInput, 
					pr.toUnpin.iterator(), 0L, firstInput.info.getBlobLength());
			
		} catch (Throwable t) {
			try (
				@SuppressWarnings("unused")
				final InputStream i = firstInput.stream;
				@SuppressWarnings("unused")
				final Closeable c = () -> tracker.unpin(toUnpin.iterator());
			) {
				// closing unpins all pins and closes the first chunk stream
				Util.dieOnJvmError(t);
				throw t;
			}
		}
	}
	
	// pin and tracker.open first metadata blob chunk
	// !null id0
	private ChunkInput openFirstMetadataChunk(ChunkId id0,
			Scheduler.Schedule schedule) throws IOException {
		PinRequest pr = new PinRequest();
		pr.toPin.add(pinFactory.create(id0));
		tracker.pinAndSchedule(Collections.singleton(pr), schedule);
		
		try {
			// okay to fail if pr.toUnpin is empty
			Pin firstPin = pr.toUnpin.get(0);
			ChunkInput in = tracker.open(firstPin);
			Util.check(in != null, "open returned null: chunk=%s", id0);
			// success: do not dispose
			return in;
			
		} catch (Throwable t) {
			// Releases the first chunk's pin if open threw or returned null.
			try (
				@SuppressWarnings("unused")
				final Closeable c = () -> tracker.unpin(pr.toUnpin.iterator());
			) {
				Util.dieOnJvmError(t);
				throw t;
			}
		}
	}
}
