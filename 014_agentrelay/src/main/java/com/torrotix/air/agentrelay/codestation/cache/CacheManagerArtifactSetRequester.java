package com.torrotix.air.agentrelay.codestation.cache;

import com.torrotix.codestation2.common.aggregate.AggregateItem;
import com.torrotix.codestation2.common.aggregate.ItemTableScanner;
import com.torrotix.commons.util.UUIDUtil;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns the items of an artifact set's metadata into pin requests, one per item with data, and
 * pins and schedules them all in one tracker call.
 */
class CacheManagerArtifactSetRequester { //package-private
	
	private final CacheManagerChunker chunker;
	private final Tracker tracker;
	private final PinFactory pinFactory;
	private final ItemTableScannerFactory scannerFactory;
	
	// chunker - not null
	// tracker - not null
	// pinFactory - not null
	// scannerFactory - not null
	CacheManagerArtifactSetRequester(CacheManagerChunker chunker,
			Tracker tracker, PinFactory pinFactory,
			ItemTableScannerFactory scannerFactory) {
		Util.checkNull(chunker);
		Util.checkNull(tracker);
		Util.checkNull(pinFactory);
		Util.checkNull(scannerFactory);
		this.chunker = chunker;
		this.tracker = tracker;
		this.pinFactory = pinFactory;
		this.scannerFactory = scannerFactory;
	}
	
	// request - not null
	// schedule - not null
	// Pins taken by this method are released again if it fails.
	void request(ArtifactSetRequest request, Scheduler.Schedule schedule)
			throws IOException {
		Util.checkNull(request);
		Util.checkNull(schedule);
		Util.checkNull(request.meta);
		Util.check(!request.updateItemRequests || request.itemRequests != null,
				"item requests container not set");
		Util.check(!request.updatePinRequests || request.pinRequests != null,
				"pin requests container not set");
		Util.check(!request.updatePins || request.pins != null,
				"pin container not set");
		List<PinRequest> pinRequests = new ArrayList<>();
		try {
			// === step 1: create a list of items and a list of pins
			ItemTableScanner scanner = scannerFactory.create(request.meta);
			AggregateItem item;
			while ((item = scanner.read()) != null) {
				if (request.filter == null || request.filter.accept(item.getPath())) {
					PinRequest pinReq;
					// Meta-only items and items whose data file is ".torrotix-zero" share
					// PinRequest.ZERO and are never added to pinRequests, so they are neither
					// pinned nor unpinned here.
					if (item.isMetaOnly() || 
							".torrotix-zero".equals(item
								.getDataFileName())) {
						pinReq = PinRequest.ZERO;
					} else {
						pinReq = new PinRequest();
						List<ChunkId> ids = chunker.computeChunks(
								UUIDUtil.fromString(item.getDataFileName()), 
								item.getOffset(), item.getLength());
						for (ChunkId id : ids) {
							pinReq.toPin.add(pinFactory.create(id));
						}
						pinRequests.add(pinReq);
						if (request.updatePins) {
							// request.pins receives the same Pin objects that the pin request
							// holds.
							request.pins.addAll(pinReq.toPin);
						}
					}
					if (request.updateItemRequests) {
						ItemRequest itemReq = new ItemRequest();
						itemReq.item = item;
						itemReq.pinRequest = pinReq;
						request.itemRequests.add(itemReq);
					}
				}
			}
			
			// === step 2: request
			if (!pinRequests.isEmpty()) {
				tracker.pinAndSchedule(pinRequests, schedule);
				// The caller's list is filled only after pinAndSchedule has returned.
				if (request.updatePinRequests) {
					request.pinRequests.addAll(pinRequests);
				}
			}
			
		} catch (Throwable t) {
			try (
				@SuppressWarnings("unused")
				final Closeable _c1 = () -> {
					if (request.updateItemRequests) {
						request.itemRequests.clear();
					}					
				};
				@SuppressWarnings("unused")
				final Closeable _c2 = () -> PinRequest.unpin(tracker, pinRequests);
			) {
				// closing unpins first and then clears the item request list
				Util.dieOnJvmError(t);
				throw t;
			}
		}
	}
}
