package com.torrotix.air.agentrelay.codestation.cache;

import com.ibm.uclab.csrepl.asm.AsmConnector;
import com.ibm.uclab.csrepl.codestation.ArtifactSetReader;
import com.ibm.uclab.csrepl.codestation.Filter;
import com.ibm.uclab.csrepl.ptrstore.IDMapping;
import com.ibm.uclab.csrepl.ptrstore.IDMappingReader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import org.apache.log4j.Logger;

/**
 * The top-level object that ties together all of the lower-level components found in this package.
 */
class CacheManager {
    private static final Logger log = Logger.getLogger(CacheManager.class);

    // Immutable fields.
    private final CacheConfig config;
    private final ChunkCache cache;
    private final CacheMetaFile metaFile;
    private final ExecutorService executor;
    private final AsmConnector asm;
    private final Tracker tracker;
    private final Scheduler scheduler;
    private final CacheManagerBlobChunkGetter blobChunkGetter;
    private final CacheManagerArtifactSetRequester artifactSetRequester;
    private final CacheManagerMetadataBlobGetter metadataBlobGetter;
    private final CacheManagerWorkerFactory workerFactory;
    private final CacheArtifactSetReaderFactory readerFactory;
    private final Set<String> prefetchStatuses;
    private final int concurrency;
    private final UUID csClientId;

    // Mutable fields protected by workers.
    private final List<CacheManagerWorker> workers;
    private List<CacheManagerWorker> fetchers;
    private CacheManagerWorker flusher;
    private CacheManagerWorker prefetcher;

    /**
     * Creates a new instance with the specified dependencies. No threads are started; workers are
     * started by {@link #startFetchers}, {@link #startMetaFileFlusher} and {@link #startPrefetcher}.
     */
    CacheManager(
            CacheConfig config,
            ChunkCache cache,
            CacheMetaFile metaFile,
            ExecutorService executor,
            AsmConnector asm,
            Scheduler scheduler,
            Tracker tracker,
            CacheManagerBlobChunkGetter blobChunkGetter,
            CacheManagerArtifactSetRequester requester,
            CacheManagerMetadataBlobGetter metadataGetter,
            CacheManagerWorkerFactory workerFactory,
            CacheArtifactSetReaderFactory readerFactory,
            Set<String> prefetchStatuses,
            int concurrency,
            UUID csClientId) {
        Util.checkNull(config);
        Util.checkNull(cache);
        Util.checkNull(metaFile);
        Util.checkNull(executor);
        Util.checkNull(asm);
        Util.checkNull(scheduler);
        Util.checkNull(tracker);
        Util.checkNull(blobChunkGetter);
        Util.checkNull(requester);
        Util.checkNull(metadataGetter);
        Util.checkNull(workerFactory);
        Util.checkNull(readerFactory);
        Util.checkNull(prefetchStatuses);
        Util.check(concurrency > 0, "concurrency non-positive: concurrency=%d", concurrency);
        Util.checkNull(csClientId);

        this.config = config;
        this.cache = cache;
        this.metaFile = metaFile;
        this.executor = executor;
        this.asm = asm;
        this.scheduler = scheduler;
        this.tracker = tracker;
        this.blobChunkGetter = blobChunkGetter;
        this.artifactSetRequester = requester;
        this.metadataBlobGetter = metadataGetter;
        this.workerFactory = workerFactory;
        this.readerFactory = readerFactory;
        this.prefetchStatuses = prefetchStatuses;
        this.concurrency = concurrency;
        this.csClientId = csClientId;

        // Copy-on-write so getWorkers() callers can iterate without the workers lock while start
        // methods append; the unmodifiable view still shows workers added later.
        workers = new CopyOnWriteArrayList<>();
        fetchers = new ArrayList<>();
    }

    /**
     * Returns all workers.
     *
     * @return Workers.
     */
    List<CacheManagerWorker> getWorkers() {
        return Collections.unmodifiableList(workers);
    }

    /**
     * Pre-requires: no fetchers and flusher running.
     */
    void startFetchers() {
        // The workers monitor also guards fetchers, flusher and prefetcher. Calling this twice
        // starts a second set of fetchers.
        synchronized (workers) {
            // Start the fetchers, each with its own buffer.
            for (int i = 0; i < concurrency; i++) {
                // Each fetcher captures its own 64 KiB buffer, so concurrent fetches never share
                // one; the lambda ignores the sleeper.
                byte[] buf = new byte[65536];
                CacheManagerWorker f =
                        workerFactory.create((worker, sleeper) -> doFetcherIteration(worker, buf));
                fetchers.add(f);

                workers.add(f);
                executor.execute(f);
            }
        }
    }

    /**
     * Pre-requires: fetchers started.
     */
    void stopFetchers() {
        // Stopped fetchers stay in both fetchers and workers.
        synchronized (workers) {
            // Stop the fetchers.
            for (CacheManagerWorker f : fetchers) {
                f.stop();
            }
        }
    }

    /**
     * Pre-requires: fetchers started.
     */
    void startMetaFileFlusher() {
        synchronized (workers) {
            flusher = workerFactory.create(this::doMetaFileFlusherIteration);
            workers.add(flusher);
            executor.execute(flusher);
        }
    }

    /**
     * Starts the prefetcher, unless there are no prefetch statuses.
     */
    void startPrefetcher() {
        // With no statuses no worker is created, and stopPrefetcher() then sees a null prefetcher
        // and does nothing.
        if (prefetchStatuses.isEmpty()) {
            return;
        }

        synchronized (workers) {
            this.prefetcher = workerFactory.create(this::doPrefetcherIteration);
            workers.add(prefetcher);
            executor.execute(prefetcher);
        }
    }

    /**
     * Pre-requires: flusher started.
     */
    void stopMetaFileFlusher() {
        synchronized (workers) {
            // Throws NullPointerException if startMetaFileFlusher() never ran.
            flusher.stop();
        }
    }

    /**
     * Stops the prefetcher, if it was started.
     */
    void stopPrefetcher() {
        synchronized (workers) {
            if (prefetcher != null) {
                prefetcher.stop();
            }
        }
    }

    /**
     * Returns an {@link ArtifactSetReader} instance, or fails if the table is not found.
     *
     * @param artifactSetId Artifact set to read.
     * @param filter Item filter.
     *
     * @return Reader.
     *
     * @throws IOException
     */
    ArtifactSetReader getArtifactSetReader(UUID artifactSetId, Filter filter) throws IOException {
        return readerFactory.create(getMetadata(artifactSetId), filter);
    }

    /**
     * Returns an I/O stream over the desired artifact set metadata table identified by {@code
     * artifactSetId}.
     *
     * @param artifactSetId Artifact set whose metadata is returned.
     *
     * @return Metadata table stream.
     *
     * @throws IOException
     */
    InputStream getMetadata(UUID artifactSetId) throws IOException {
        // Retrieve the blob id associated with this CS client and artifact set.
        UUID metaBlobId = asm.getBlobId(csClientId, artifactSetId);
        // A null blob id is reported as FileNotFoundException before any metadata is fetched.
        if (metaBlobId == null) {
            throw new FileNotFoundException("No files for artifact set: " + artifactSetId);
        }

        // Return a stream over the metadata blob, using the fast schedule.
        try {
            return metadataBlobGetter.get(metaBlobId, scheduler.getFastSchedule());
        } catch (FileNotFoundException e) {
            // initCause returns Throwable, hence the cast; the new message carries both ids and
            // keeps the getter's exception as cause.
            throw (IOException) new FileNotFoundException(
                    String.format("No table for artifact set: artifactSetId=%s tableId=%s", artifactSetId, metaBlobId))
                    .initCause(e);
        }
    }

    /**
     * Executes a single iteration of the prefetcher worker.
     *
     * @throws InterruptedException
     *
     * @see #startPrefetcher
     */
    void doPrefetcherIteration(CacheManagerWorker worker, CacheManagerWorker.Sleeper sleeper)
            throws InterruptedException {
        // Sleep for the specified duration, while other activity continues.
        worker.setIdle();
        // The sleep comes first, so the first prefetch pass starts one full period (60 minutes)
        // after the worker starts.
        sleeper.sleep(config.getPrefetcherPeriod());
        worker.setNonIdle();

        try {
            // Find the blob ids of all mappings in the CS client to prefetch.
            Set<UUID> toFetch = new HashSet<>();
            try (IDMappingReader reader = asm.getMappingReader(csClientId)) {
                IDMapping mapping;
                while ((mapping = reader.read()) != null) {
                    if (hasNonEmptyIntersection(prefetchStatuses, mapping.getGeoTags())) {
                        toFetch.add(mapping.getBlobId());
                    }
                }
            }

            // The mapping reader is closed before any artifact set is fetched.
            for (UUID metaBlobId : toFetch) {
                try {
                    prefetchArtifactSet(metaBlobId);
                } catch (IOException e) {
                    // Error for a single artifact set; keep going.
                    log.error("Preemptive replication failed: blob=" + metaBlobId, e);
                }
            }
        } catch (IOException e) {
            // Reading the mappings failed; end this iteration.
            log.error("Preemptive replication failed", e);
        }
    }

    /**
     * Returns {@code true} iff {@code first} and {@code second} have a non-empty intersection.
     *
     * @return Whether the sets have a non-empty intersection. {@code false} if either is empty.
     */
    boolean hasNonEmptyIntersection(Set<String> first, Set<String> second) {
        // Ensure 'first' has the smallest size.
        if (first.size() > second.size()) {
            // Swap references.
            Set<String> temp = second;
            second = first;
            first = temp;
        }

        // Return on the first element in 'first' found in 'second'.
        for (String element : first) {
            if (second.contains(element)) {
                return true;
            }
        }

        // No matches.
        return false;
    }

    /**
     * Executes a single iteration of a fetcher worker.
     *
     * @throws InterruptedException
     * @throws IOException
     *
     * @see #startFetchers
     */
    void doFetcherIteration(CacheManagerWorker worker, byte[] buf) throws InterruptedException, IOException {
        // Wait for the next pending chunk.
        worker.setIdle();
        TrackerEntry entry = scheduler.take();
        worker.setNonIdle();

        // Fetch the chunk using the worker thread's private buffer.
        try {
            fetchChunk(entry, buf);
        } catch (IOException e) {
            // If this is an I/O error caused by an interrupt, rethrow so the thread can shut down.
            if (e instanceof InterruptedIOException) {
                throw e;
            }
            if (e instanceof ClosedByInterruptException) {
                throw e;
            }

            // Otherwise, just log the error.
            log.error("Fetch failed: chunk=" + entry.id(), e);
        }
    }

    /**
     * Executes iterations of the current meta file flusher worker.
     *
     * @throws InterruptedException
     * @throws IOException
     *
     * @see #startMetaFileFlusher
     */
    void doMetaFileFlusherIteration(CacheManagerWorker worker, CacheManagerWorker.Sleeper sleeper)
            throws InterruptedException, IOException {
        // Flush buffered meta file contents.
        boolean updated = false;
        // One iteration is 30 sleeps of 1000 ms, about 30 s, and calls updateMetaFile at most once
        // however many flushes reported updates.
        for (int i = 0; i < config.getMetaFlushPeriodsPerMetaFileUpdate(); i++) {
            // Sleep for the specified duration, while other activity continues.
            worker.setIdle();
            sleeper.sleep(config.getMetaFlushPeriod());
            worker.setNonIdle();

            if (metaFile.flushUpdates()) {
                updated = true;
            }
        }

        // Update the meta file if any updates were flushed.
        if (updated) {
            tracker.updateMetaFile();
        }
    }

    /**
     * Retrieves the source chunk, invokes the transfer logic, then closes the chunk.
     *
     * @throws IOException
     */
    private void fetchChunk(TrackerEntry entry, byte[] buf) throws IOException {
        // Stays null on success; endXfer in finally always runs and receives the failure, if any.
        Throwable error = null;
        Xfer xfer = tracker.getXferForFetch(entry);

        try {
            // Copy the bytes from one underlying stream to the other.
            if (log.isDebugEnabled()) {
                log.debug("Fetching chunk: " + entry.id());
            }

            // The output closes before the input, and EOF is signalled only after both closed
            // without error.
            try (ChunkInput in = blobChunkGetter.get(entry.id());
                 ChunkOutput out = cache.getNewChunkOutput(in.info)) {
                xfer.copy(in, out, buf);
            }

            // Signal EOF.
            xfer.signalEof();
        } catch (Throwable t) {
            error = t;
            Util.dieOnJvmError(t);
            // Rethrowing the catch parameter keeps the declared IOException, since Java rethrows
            // only the checked types the try can throw.
            throw t;
        } finally {
            // End the transfer, reporting any error.
            tracker.endXfer(entry, error);
        }
    }

    /**
     * Retrieves the specified artifact set into the cache.
     *
     * @throws IOException
     */
    private void prefetchArtifactSet(UUID metaBlobId) throws IOException {
        // Null until the request completes; if the metadata read or request fails, the finally
        // block has no iterator to release.
        Iterator<Pin> pinItr = null;
        try {
            // Retrieve the artifact set metadata.
            try (InputStream meta = metadataBlobGetter.get(metaBlobId, scheduler.getSlowSchedule())) {
                // Create the backing meta file helper.
                ArtifactSetRequest asReq = new ArtifactSetRequest();
                asReq.meta = meta;
                asReq.updatePins = true;
                asReq.pins = new ArrayList<>();

                // Retrieve the information required to pin all the required chunks.
                artifactSetRequester.request(asReq, scheduler.getSlowSchedule());

                // Iterate over the resulting pins.
                pinItr = asReq.pins.iterator();
            }

            // Wait for each pinned file to be retrieved to the cache.
            while (pinItr.hasNext()) {
                // Each pin is waited on in order; pins not yet reached when an error or interrupt
                // occurs are released by the finally block.
                tracker.awaitFetchAndUnpin(pinItr.next());
            }
        } finally {
            if (pinItr != null) {
                tracker.unpin(pinItr);
            }
        }
    }

}
