/*
 * Keeps the in-memory view of cached chunks consistent with the chunk files, the metadata file and
 * the transfer scheduler. Callers pin chunks through pinAndSchedule, which creates entries for
 * unknown chunks and hands them to a Schedule. They then read through open or wait in
 * awaitFetchAndUnpin, while transfer workers report through getXferForFetch and endXfer. Unpinning
 * moves idle cached entries into the LRU listing, and freeCacheSpace evicts from it. Table and
 * entry changes happen while the TrackerLock is held, and waits on a transfer happen outside it.
 */
package com.torrotix.air.agentrelay.codestation.cache;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Tracks all cache activity. Manages {@link Pin}s, {@link Xfer}s, etc.
 *
 * The locking 'policy' is handled by the {@link TrackerLock}.
 */
class Tracker {

    private static final Logger log = Logger.getLogger(Tracker.class);

    private final CacheConfig config;

    private final TrackerLock trackerLock;
    private final CacheMetaFile metaFile;
    private final ChunkCache cache;
    private final Scheduler scheduler;
    private final TrackerEntryTable entryTable;
    private final TrackerCacheSpaceManager spaceManager;
    private final TrackerEntryFactory entryFactory;

    Tracker(
            CacheConfig config,
            CacheMetaFile metaFile,
            ChunkCache cache,
            TrackerLock trackerLock,
            Scheduler scheduler,
            TrackerCacheSpaceManager spaceManager,
            TrackerEntryTable entryTable,
            TrackerEntryFactory entryFactory
    ) {
        Util.checkNull(config);
        Util.checkNull(metaFile);
        Util.checkNull(cache);
        Util.checkNull(trackerLock);
        Util.checkNull(scheduler);
        Util.checkNull(spaceManager);
        Util.checkNull(entryTable);
        Util.checkNull(entryFactory);

        this.config = config;
        this.trackerLock = trackerLock;
        this.metaFile = metaFile;
        this.cache = cache;
        this.scheduler = scheduler;
        this.spaceManager = spaceManager;
        this.entryTable = entryTable;
        this.entryFactory = entryFactory;
    }

    void initFromDisk() throws IOException {
        try (Unlocker u = trackerLock.lockTracker()) {
            this.entryTable.clear();

            /* Load the metafile and create entries for the (supposed) cached chunks. */
            List<CacheMetaFile.Row> rows = this.metaFile.init();
            for (CacheMetaFile.Row r : rows) {
                TrackerEntry e = entryFactory.create(r.id);
                e.setLastAccessTime(r.lastAccessTime);
                this.entryTable.add(e);
            }

            boolean updateMetaFile = false;

            /* Loop over the chunks actually in the cache and figure out how they relate to the metadata. */
            List<ChunkCache.CacheMember> members = this.cache.getMembers();
            for (ChunkCache.CacheMember m : members) {
                TrackerEntry e = this.entryTable.get(m.id);
                /* Chunk in cache but not known to metadata. */
                if (e == null) {
                    e = entryFactory.create(m.id);
                    this.entryTable.add(e);
                    updateMetaFile = true;
                    // A chunk with no metadata gets the current time, which makes it the newest
                    // entry for LRU ordering.
                    e.setLastAccessTime(System.currentTimeMillis());
                }

                // This must run before the removal below, or an entry whose chunk is on disk but
                // not yet marked would be dropped as uncached.
                e.setCached(true);
            }

            /* Remove all chunks we know about that are not cached. */
            if (this.entryTable.removeUncachedEntries())
                updateMetaFile = true;

            /* Write out metadata if it was changed. */
            if (updateMetaFile)
                this.metaFile.updateMetaFile(this.entryTable.snapshot());

            // Builds the LRU listing only from entries that survived reconciliation;
            // freeCacheSpace then evicts from it if the table exceeds the configured maximum.
            entryTable.initLruEntries();

            this.spaceManager.freeCacheSpace();
        }
    }

    void updateMetaFile() throws IOException {
        List<CacheMetaFile.Row> snapshot;
        try (Unlocker u = trackerLock.lockTracker()) {
            snapshot = this.entryTable.snapshot();
        }
        // The rows are copied under the lock and the file is written after the lock is released,
        // so disk I/O does not block other tracker calls; the file may trail changes made in the
        // meantime.
        this.metaFile.updateMetaFile(snapshot);
    }

    void checkIdleTracker() {
        try (Unlocker u = trackerLock.lockTracker()) {
            this.entryTable.checkIdleTracker();
        }
    }

    /**
     * Releases all pins under one lock hold and runs eviction once at the end rather than after
     * each pin.
     */
    void unpin(Iterator<Pin> pins) throws IOException {
        try (Unlocker u = trackerLock.lockTracker()) {
            while (pins.hasNext()) {
                Pin pin = pins.next();
                unpin0(pin);
            }

            this.spaceManager.freeCacheSpace();
        }
    }

    void unpin(Pin pin) throws IOException {
        try (Unlocker u = trackerLock.lockTracker()) {
            unpin0(pin);
            this.spaceManager.freeCacheSpace();
        }
    }

    Xfer getXferForFetch(TrackerEntry entry) {
        try (Unlocker u = trackerLock.lockTracker()) {
            entry.checkStateInvariant();
            Xfer xfer = entry.xfer();
            Util.check(xfer != null, "xfer null: entry=%s", entry);

            return xfer;
        }
    }

    void endXfer(TrackerEntry entry, Throwable error) throws IOException {
        Xfer xfer = null;
        try (Unlocker u = trackerLock.lockTracker()) {
            /* Disassociate the transfer. */
            xfer = entry.finishXfer(error);

            entry.checkStateInvariant();

            // Pinned readers still reach the removed entry through their pins; open and
            // awaitFetchAndUnpin see its failed state and throw.
            if (entry.failed()) {
                /* If a transfer failed, it should be removed immediately, regardless of
                 * outstanding pins.
                 */
                entryTable.remove(entry);
            }
            else if (! entry.pinned() && entry.cached()) {
                /* No outstanding pins on a completed cache member. */
                entryTable.addLru(entry);
                // A newly cached, unpinned entry can be evicted at once, so space is reclaimed
                // now; a pinned entry joins the LRU listing later in unpin0, when its last pin
                // goes.
                spaceManager.freeCacheSpace();
            }
        }
        finally {
            // try-with-resources releases the tracker lock before this finally runs, so waiting
            // readers are signalled without the tracker lock held; this also happens when the
            // bookkeeping threw, provided finishXfer had returned.
            if (xfer != null && error != null) {
                xfer.signalException(error);
            }
        }
    }

    ChunkInput open(Pin pin) throws IOException {
        Util.check(pin.isActive(), "opening with inactive pin: chunk=%s", pin.id());

        try {
            Xfer xfer = null;
            TrackerEntry entry;
            try (Unlocker u = this.trackerLock.lockTracker()) {
                entry = pin.entry();

                entry.checkStateInvariant();
                if (entry.failed()) {
                    /* Something bad happened earlier. Damage control is the responsibility of view with outstanding pins. */
                    throw Util.wrap("cannot open chunk: transfer failed or chunk file deleted: chunk=" + pin.id(), entry.error());
                }
                else if (! entry.cached()) {
                    // The entry is neither failed nor cached, so the read goes through its
                    // transfer instead of the finished file.
                    xfer = entry.xfer();
                }
            }

            if (xfer != null) {
                try (Unlocker u = xfer.lockXfer()) {
                    /* Do not conflate this with intentional cancellation. */
                    xfer.awaitStart();

                    ChunkInput in = cache.getIncompleteChunkInput(pin.id());
                    Util.check(in != null, "cache data inconsistent with transfer: chunk=%s", pin.id());

                    // attachCacheIncompleteChunkInput replaces the stream, which ties reads of the
                    // partial file to this transfer.
                    in.stream = xfer.attachCacheIncompleteChunkInput(in);
                    in.pin = pin;
                    return in;
                }
            }

            try {
                // Reached when the entry was cached at the check above; the completed file is
                // opened outside the tracker lock.
                ChunkInput in = this.cache.getChunkInput(pin.id());
                Util.check(in != null, "cache data inconsistent with metadata: chunk=%s", pin.id());
                in.pin = pin;
                return in;
            }
            catch (NoSuchChunkException e) {
                // The file is missing even though the entry is cached. The entry is failed and
                // dropped under the lock, so a later pin creates a fresh entry, and the exception
                // propagates once the lock is released.
                try (Unlocker u = this.trackerLock.lockTracker()) {
                    entry.failCachedEntry(e);
                    this.entryTable.remove(entry);
                    throw e;
                }
            }
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw (IOException) new InterruptedIOException().initCause(e);
        }
    }

    void awaitFetchAndUnpin(Pin pin) throws IOException {
        Util.check(pin.isActive(), "waiting with inactive pin: chunk=%s", pin.id());

        try {
            Xfer xfer;
            try (Unlocker u = this.trackerLock.lockTracker()) {
                TrackerEntry entry = pin.entry();
                entry.checkStateInvariant();
                // Already cached, so this returns at once, and the finally block still unpins.
                if (entry.cached()) {
                    return;
                }
                else if (entry.failed()) {
                    throw new IOException(entry.error());
                }

                xfer = entry.xfer();
            }

            try (Unlocker u = xfer.lockXfer()) {
                // Waits outside the tracker lock, so endXfer can take that lock to finish the
                // transfer in the meantime.
                xfer.awaitEof();
            }
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw (IOException) new InterruptedIOException().initCause(e);
        }
        finally {
            // Runs on every exit, including the early return, the failed-entry throw and an
            // interruption, so each call releases its pin; it retakes the tracker lock after the
            // block above has freed it.
            unpin(pin);
        }
    }

    void pinAndSchedule(Collection<PinRequest> requests, Scheduler.Schedule schedule) throws IOException {
        Util.check(schedule != null, "no schedule");
        Util.check(! requests.isEmpty(), "no requests");

        // Flattens every request's pins into one list so they are all pinned under a single lock
        // hold.
        final List<Pin> toPin = requests.stream()
            .map(r -> r.toPin)
            .flatMap(Collection::stream)
            .collect(Collectors.toList());

        Util.check(! toPin.isEmpty(), "no pins to request");

        // toUnpin records the pins set so far, for rollback. toSchedule keeps first-seen order and
        // holds each new entry once, even if several pins name its chunk.
        final List<Pin> toUnpin = new ArrayList<>(toPin.size());
        final Set<TrackerEntry> toSchedule = new LinkedHashSet<>();

        try (Unlocker u = this.trackerLock.lockTracker()) {
            try {
                final boolean checkTracker = this.config.isCheckTracker();

                for (Pin pin : toPin) {
                    Util.check(! pin.isActive(), "repinning active pin: chunk=%s", pin.id());

                    TrackerEntry entry = this.entryTable.get(pin.id());
                    boolean newEntry = false;
                    if (entry == null) {
                        entry = this.entryFactory.create(pin.id());
                        this.entryTable.add(entry);
                        newEntry = true;

                        /* Note that the entry is created but not cached or transferring. */
                        toSchedule.add(entry);
                    }
                    else if (checkTracker) {
                        // An existing entry must be cached, transferring, or new from an earlier
                        // pin in this same call; an idle uncached entry here means the table is
                        // inconsistent.
                        Util.check(toSchedule.contains(entry) || entry.cached() || entry.transferring(),
                            "existing entry not new, not cached, or not transferring: chunk=%s", pin.id());
                    }

                    // An unpinned existing entry sits in the LRU listing and must leave it before
                    // being pinned, or eviction could delete it. Example: with two pins for a new
                    // chunk, the first pin creates the entry and the second finds it already
                    // pinned, so neither touches the LRU listing.
                    if (! entry.pinned() && ! newEntry) {
                        this.entryTable.removeLru(entry);
                    }

                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Pin: chunk=%s pins=%d cached=%s xfer=%s",
                            pin.id(), entry.pins(), entry.cached(), entry.transferring()));
                    }

                    entry.incPins();
                    pin.setEntry(entry);
                    toUnpin.add(pin);
                }

                if (! toSchedule.isEmpty()) {
                    if (checkTracker) {
                        for (TrackerEntry entry : toSchedule) {
                            Util.check(! entry.cached() && ! entry.transferring(),
                                "new entry cached or transferring: chunk=%s cached=%s xfer=%s",
                                entry.id(), entry.cached(), entry.transferring());
                        }
                    }

                    // Eviction runs before scheduling. New entries count toward the table size but
                    // were never added to the LRU listing, so only idle cached chunks are evicted.
                    this.spaceManager.freeCacheSpace();
                    // Adding entries to the schedule starts their transfers, which is why the
                    // check below can require every pinned entry to be cached or transferring.
                    schedule.add(toSchedule);
                }

                if (checkTracker) {
                    for (Pin pin : toPin) {
                        TrackerEntry entry = pin.entry();
                        Util.check(entry.cached() || entry.transferring(),
                            "entry not cached and not transferring: chunk=%s", pin.id());
                    }
                }

                /* Everything worked. */
                requests.forEach(pr -> pr.toUnpin.addAll(pr.toPin));
            }
            catch (Throwable t) {
                // Rollback: resources close in reverse order, so c2 first unpins every pin set in
                // this call, and then c1 empties each request's toUnpin so the caller does not
                // release those pins again.
                try (
                    Closeable c1 = () -> requests.forEach(pr -> pr.toUnpin.clear());
                    Closeable c2 = () -> this.unpin(toUnpin.iterator());
                ) {
                    Util.dieOnJvmError(t);
                    throw t;
                }
            }
        }
    }

    private void unpin0(Pin pin) {
        // The scheduler monitor is taken below while this lock is held, the same order
        // pinAndSchedule uses.
        trackerLock.checkHoldsTrackerLock();

        Util.check(pin.isActive(), "unpinning inactive pin: chunk=%s", pin.id());

        TrackerEntry entry = pin.entry();

        if (log.isDebugEnabled()) {
            log.debug(String.format("Will unpin: chunk=%s pins=%d cached=%s xfer=%s",
                pin.id(), entry.pins(), entry.cached(), entry.transferring()));
        }

        pin.release();
        entry.decPins();

        // The time is stamped on every unpin, so LRU order reflects when a chunk was last
        // released.
        entry.setLastAccessTime(System.currentTimeMillis());

        if (! entry.pinned() && entry.cached()) {
            /* If this was the last pin on a cache member, add it to the LRU listing. */
            entryTable.addLru(entry);
        }
        else if (entry.pins() == 0 && entry.transferring()) {
            /* Check for an unpin early. */
            scheduler.unschedule(entry);

            /* If unscheduling worked, this chunk will be gone. */
            if (! entry.transferring()) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("All pins removed: chunk=%s", pin.id()));
                }

                // With no pins left and the queued transfer cancelled, nothing will finish this
                // entry, so it is dropped. If a worker had already taken the transfer, the entry
                // stays and endXfer settles it.
                entryTable.remove(entry);
            }
        }
    }
}
