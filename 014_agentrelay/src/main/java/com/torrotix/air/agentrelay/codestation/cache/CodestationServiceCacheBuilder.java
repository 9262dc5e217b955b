package com.torrotix.air.agentrelay.codestation.cache;

import com.ibm.uclab.csrepl.asm.AsmConnector;
import com.ibm.uclab.csrepl.bm.BmConnector2;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.apache.log4j.Logger;

/**
 * <p>Builds instances of {@link CodestationServiceCache} using supplied
 * properties.  The build method throws runtime exceptions to indicate
 * failure &mdash; it does not return a checked exception, as some
 * constructors do.</p>
 * <p>Use the appropriate property setters to configure the new server.
 * Configured options override default values.</p>
 */
public class CodestationServiceCacheBuilder {
    private final static Logger log = Logger.getLogger(CodestationServiceCacheBuilder.class);
    /**
     * One MiB, 1,048,576 bytes; every chunk factor must be a positive multiple of it.
     */
    private final static int _1MB = 1 * 1024 * 1024;

    /**
     * We have the main cache for Codestation, all the fetched blobs, stored in a directory at "this.path".
     * To capture an estimate of the filesystem space that we have set aside for the above directory, we look up the
     * total filesystem space at the volume which the previously mentioned directory is located.
     *
     * Extra buffer room is reserved, 1 - 'CACHE_MAX_SIZE_VOLUME_ADJUSTMENT' or 10%.
     */
    private static final double CACHE_MAX_SIZE_VOLUME_ADJUSTMENT = .9d;
    /**
     * This is used only when the volume size cannot be read and no manual limit was given.
     */
    private static final long CACHE_MAX_SIZE_FALLBACK = 2L * 1024L * 1024L * 1024L; // 2 GB

    private ExecutorService executor;
    private AsmConnector asmConnector;
    private BmConnector2 bmConnector;
    /**
     * Defaults to empty. build copies the set, so later changes to the caller's set do not reach a
     * built server. A null set makes build throw.
     */
    private Set<String> prefetchStatuses = Collections.emptySet();
    private Path path;
    /**
     * The default 0 is not negative, so it counts as a manual limit of 0 and build rejects it as
     * too small. Set a positive size, or a negative one to use the volume limit.
     */
    private long maxCacheSize;
    /**
     * The default 0 is passed to CacheManager without any check here.
     */
    private int concurrency;
    /**
     * This stays 0 unless setChunkFactor is called, and only the setter validates it.
     */
    private int chunkFactor;
    private boolean enableBugChecks;
    private boolean enableSlowBugChecks;


    /**
     * <p>Sets the executor for services to user.  Cannot be null when
     * creating an instance.  Most users want a {@link
     * java.util.concurrent.ThreadPoolExecutor} but can get away with
     * {@link java.util.concurrent.Executors#newCachedThreadPool()}.
     * The executor should be designed for the anticipated load.  The
     * executor could be shared across multiple instances.</p>
     */
    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }


    public void setPrefetchStatuses(Set<String> prefetchStatuses) {
        this.prefetchStatuses = prefetchStatuses;
    }


    /**
     * <p>Sets the directory where data will be cached.  The data
     * includes the blob chunks being cached, meta-data about those
     * chunks, and meta-data about the server, artifact sets and
     * aggregated items.  This value is required &mdash; it cannot be unset.</p>
     * <p>Ensure that {@link #setMaxCacheSize} is compatible with this
     * path.  In order for the cache to store anything, the max cache
     * size must be able to store the meta-data and a chunk, and other
     * factors.</p>
     * <p>The directory will be created if it does not already exist.</p>
     * <p>This value applies only to the built server.</p>
     */
    public void setPath(Path path) {
        this.path = path;
    }


    /**
     * Sets the asm connector to the cache.
     * Value is required.  The connector need not be started &mdash; the
     * built server will start it.
     */
    public void setAsmConnector(AsmConnector asmConnector) {
        this.asmConnector = asmConnector;
    }


    /**
     * Sets the bm connector to the cache.
     * Value is required.  The connector need not be started &mdash; the
     * built server will start it.
     */
    public void setBmConnector(BmConnector2 bmConnector) {
        this.bmConnector = bmConnector;
    }


    /**
     * <p>Controls the number of threads that can be used for two things
     * at the same time: Fetching blob chunks from other codestation servers
     * and pushing blob chunks to connected codestation clients.  The
     * optimum value depends on many factors, including amount of bandwidth
     * available, latency between nodes, number of servers being fetched
     * from, number of clients connected, and effectiveness of the cache.</p>
     * <p>This value applies only to the built server.</p>
     */
    public void setConcurrency(int concurrency) {
        this.concurrency = concurrency;
    }


    /**
     * <p>Enables various fast corruption checks (beyond assertions),
     * to catch bugs closer to their source.  Having this on in
     * production is a bit expensive but would likely yield reasonable
     * performance.</p>
     * <p>Default is false.</p>
     * <p>This value applies only to the built server.</p>
     */
    public void setEnableBugChecks(boolean enableBugChecks) {
        this.enableBugChecks = enableBugChecks;
    }


    /**
     * <p>Enables various slow corruption checks (beyond assertions),
     * to catch bugs closer to their source.  These checks are too slow
     * for production use.  You might try using it to debug
     * test cases or performance tune chunk factors.</p>
     * <p>Default is false.</p>
     * <p>This value applies only to the built server.</p>
     */
    public void setEnableSlowBugChecks(boolean enableSlowBugChecks) {
        this.enableSlowBugChecks = enableSlowBugChecks;
    }


    /**
     * <p>Sets the largest number of bytes that the cache is allowed to use.
     * This includes meta-data files and chunks.  Value must be large enough to
     * store the meta-data plus a reasonable cache with a useful number of
     * chunks &mdash; enough for a few simultaneous users.  Exactly what
     * size to use will vary from user to user, based on how
     * effective their cache is, bandwidth, RTT, disk IO speed, etc.</p>
     * <p>Note: We recommend storing this server's cache on an exclusive
     * partition.  Otherwise, other disk writes could push the VM above
     * the configured max.</p>
     * <p>The max cache size will be restricted to 90% of the disk the cache
     * data directory is located on.  A negative value means to use that
     * limit, or 2 GB if the disk size cannot be determined.</p>
     * <p>This value applies only to the built server.</p>
     */
    public void setMaxCacheSize(long maxCacheSize) {
        this.maxCacheSize = maxCacheSize;
    }


    /**
     * <p>Sets the maximum size of a blob chunk, in bytes.  This must
     * be divisible by 1MB. If you try to set a value that isn't divisible by
     * 1MB, this method will throw.</p>
     * <p>Bigger chunks mean faster startup time for remote builds,
     * better effectiveness in avoiding unwanted files in transferred blob data,
     * more response latency before the first file can run,
     * more bandwidth consumed by duplicate chunk prefetches,
     * more I/O consumed per chunk,
     * more likely that the service will block waiting on the server,
     * fewer peak blob fetch requests,
     * fewer total blob fetch requests,
     * and easier to find a buffer of suitable size.</p>
     * <p>This value applies only to the built server.</p>
     *
     * @throws  RuntimeException        is thrown if the chunk factor is not divisible by 1MB OR
     *                                  the chunk factor is not a positive number.
     */
    public void setChunkFactor(int chunkFactor) {
        // Zero and negative values, including negative multiples of 1 MiB, fail this first check.
        // For example, 3,145,728 is accepted, while 1,500,000 fails the divisibility check.
        if (chunkFactor <= 0) {
            throw new RuntimeException(String.format(
                "non-positive chunk factor: factor=%d",
                chunkFactor));
        }
        else if (chunkFactor % _1MB != 0) {
            throw new RuntimeException(String.format(
                "chunk factor not divisible by %d: factor=%d",
                _1MB,
                chunkFactor));
        }
        this.chunkFactor = chunkFactor;
    }


    /**
     * Builds an instance of the server.
     *
     * @throws  RuntimeException        if a problem occurs
     * @throws  NullPointerException    if executor or asmConnector or bmConnector are null
     */
    public CodestationServiceCache build() {
        // Each build gets a new random client id, shared by the chunk getter and the cache
        // manager, so two built servers never share one.
        UUID csClientId = UUID.randomUUID();
        // Each field is read once into a local, so all the parts below see a single consistent set
        // of values.
        ExecutorService executor = this.executor;
        AsmConnector asmConnector = this.asmConnector;
        BmConnector2 bmConnector = this.bmConnector;
        Set<String> prefetchStatuses = new HashSet<>(this.prefetchStatuses);
        Path path = this.path;

        int concurrency = this.concurrency;
        int chunkFactor = this.chunkFactor;
        long maxCacheSize = this.maxCacheSize;

        boolean enableBugChecks = this.enableBugChecks;
        boolean enableSlowBugChecks = this.enableSlowBugChecks;

        // The config is shared by all the parts created below.
        CacheConfig config =
        CacheConfig.create(
            chunkFactor,
            computeRealisticMaxCacheSize(maxCacheSize, chunkFactor),
            enableBugChecks,
            enableSlowBugChecks);
        if (log.isDebugEnabled()) {
            log.debug("Settings: " + config);
        }
        FSHelper fsHelper= new FSHelper(config);
        ChunkCacheIOHelper cacheIOHelper = new ChunkCacheIOHelper(config);
        CacheMetaFileIOHelper metaIOHelper = new CacheMetaFileIOHelper();
        ChunkCacheOutputStreamFactory outputStreamFactory = new ChunkCacheOutputStreamFactory();
        TrackerLock trackerLock = new TrackerLock(config);
        Scheduler scheduler = new Scheduler(config);
        CacheManagerChunker chunker = new CacheManagerChunker(config);
        CacheManagerWorkerFactory workerFactory = new CacheManagerWorkerFactory();
        PinFactory pinFactory = new PinFactory(config);
        ItemTableScannerFactory scannerFactory = new ItemTableScannerFactory();

        // Objects are built in dependency order: each one is created after everything passed to
        // its constructor.
        ChunkCachePathFactory pathFactory =
        new ChunkCachePathFactory(path, fsHelper);
        CacheMetaFileChannelFactory channelFactory =
        new CacheMetaFileChannelFactory(fsHelper);
        CacheMetaFile metaFile =
        new CacheMetaFile(
            config,
            path,
            channelFactory,
            metaIOHelper);
        ChunkCache cache =
        new ChunkCache(
            fsHelper,
            pathFactory,
            cacheIOHelper,
            outputStreamFactory);
        TrackerEntryTable entryTable =
        new TrackerEntryTable(
            config,
            trackerLock,
            metaFile);
        TrackerCacheSpaceManager spaceManager =
        new TrackerCacheSpaceManager(
            config,
            trackerLock,
            entryTable,
            cache,
            metaFile);
        XferFactory xferFactory = new XferFactory(config);
        TrackerEntryFactory entryFactory =
        new TrackerEntryFactory(
            trackerLock,
            xferFactory);
        Tracker tracker =
        new Tracker(
            config,
            metaFile,
            cache,
            trackerLock,
            scheduler,
            spaceManager,
            entryTable,
            entryFactory);
        BlobRangeInputStreamFactory rangeStreamFactory =
        new BlobRangeInputStreamFactory(
            config,
            tracker);
        CacheManagerBlobChunkGetter blobChunkGetter =
        new CacheManagerBlobChunkGetter(
            config,
            csClientId,
            bmConnector);
        CacheManagerArtifactSetRequester artifactSetRequester =
        new CacheManagerArtifactSetRequester(
            chunker,
            tracker,
            pinFactory,
            scannerFactory);
        CacheManagerMetadataBlobGetter metadataBlobGetter =
        new CacheManagerMetadataBlobGetter(
            chunker,
            tracker,
            rangeStreamFactory,
            pinFactory);
        CodestationInputStreamFactory csStreamFactory =
        new CodestationInputStreamFactory(
            rangeStreamFactory);
        CacheArtifactSetReaderFactory readerFactory =
        new CacheArtifactSetReaderFactory(
            artifactSetRequester,
            csStreamFactory,
            tracker,
            scheduler.getFastSchedule());
        // The same executor goes to the cache manager and to the service, and the service shuts it
        // down on stop.
        CacheManager cacheManager =
        new CacheManager(
            config,
            cache,
            metaFile,
            executor,
            asmConnector,
            scheduler,
            tracker,
            blobChunkGetter,
            artifactSetRequester,
            metadataBlobGetter,
            workerFactory,
            readerFactory,
            prefetchStatuses,
            concurrency,
            csClientId);
        CodestationServiceCache service =
        new CodestationServiceCache(
            cacheManager,
            asmConnector,
            bmConnector,
            cache,
            tracker,
            metaFile,
            executor,
            scannerFactory);

        // the entry table exists now, so the lock can check its invariants

        trackerLock.setInvariantCheck(entryTable::checkInvariants);

        return service;
    }

    /**
     * @param   maxCacheSize    A manual option provided by the user for the desired max cache size; in bytes.
     *                          A negative value means no manual limit.
     * @param   chunkFactor     The internal codestation custom chunk size.
     * @return  The more reasonable max cache size; in bytes, limited by the size of the cache volume.
     */
    private long computeRealisticMaxCacheSize(long maxCacheSize, int chunkFactor) {
        // This call creates the cache directory as a side effect, so build creates the directory
        // even if the server is never started.
        long maxCacheSizeForVolume = getMaxCacheSizeForVolume();

        // With a readable volume, a negative size means 90% of the volume, and otherwise the
        // smaller of the two is used. With an unreadable volume, a negative size means 2 GB, and
        // otherwise the given size is used unchanged. For example, on a 100 GB volume a request of
        // 200 GB becomes 90 GB.
        if (maxCacheSizeForVolume > 0) {
            if (maxCacheSize < 0) {
                maxCacheSize = maxCacheSizeForVolume;
            }
            else {
                maxCacheSize = Math.min(maxCacheSize, maxCacheSizeForVolume);
            }
        }
        else if (maxCacheSize < 0) {
            maxCacheSize = CACHE_MAX_SIZE_FALLBACK;
        }

        // The minimum is one full chunk plus 4096 bytes; with a 1 MiB factor that is 1,052,672.
        // The largest allowed factor, 2047 MiB, plus 4096 still fits in an int.
        int minCacheSize = 4096 + chunkFactor;
        if (maxCacheSize < minCacheSize) {
            throw new RuntimeException(String.format(
                "Cache max size too small: size=%d min=%d",
                maxCacheSize,
                minCacheSize));
        }

        return maxCacheSize;
    }

    /**
     * Creates the cache directory if needed and computes a share of its volume's total space.
     *
     * @return  A number in bytes, which represents a generous percentage of the total disk space allocated
     *          for the caching directory, with extra room left over for the filesystem, or 0 if the
     *          volume cannot be queried.
     */
    private long getMaxCacheSizeForVolume() {
        long maxCacheSizeForVolume = 0;
        try {
            // getFileStore needs the path to exist. A failure to create the directory is handled
            // like an unreadable volume and yields 0.
            Files.createDirectories(path);
            long volumeTotalSpace = Files.getFileStore(path).getTotalSpace();
            // This uses total space, not free space, so other files on the same volume are not
            // counted. For example, a 500,000,000,000-byte volume gives 450,000,000,000.
            long maxSpaceAdjusted = (long) ((double) volumeTotalSpace * CACHE_MAX_SIZE_VOLUME_ADJUSTMENT);
            maxCacheSizeForVolume = Math.max(0, maxSpaceAdjusted);
        }
        catch (IOException ioe) {
            // The failure is logged only at debug level, and the caller falls back to the manual
            // size or 2 GB.
            if (log.isDebugEnabled()) {
                log.debug("Error querying max cache size for volume", ioe);
            }
        }
        return maxCacheSizeForVolume;
    }
}
