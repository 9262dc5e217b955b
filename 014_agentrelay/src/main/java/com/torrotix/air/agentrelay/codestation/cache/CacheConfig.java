package com.torrotix.air.agentrelay.codestation.cache;

import java.util.concurrent.TimeUnit;

/**
 * Immutable configuration for the cache's internal state.
 *
 * <p>Instances can be compared for nominal (identity) equality.</p>
 */
class CacheConfig {
  // Constants.
  private static final int _1MB = 1 << 20;

  // Fields.
  // Internal.
  private final int metaFlushPeriod;
  private final int metaFlushPeriodsPerMetaFileUpdate;
  private final int chunkFactor;
  private final long maxCacheSize;
  private final long prefetcherPeriod;
  private final boolean checkTracker;
  private final boolean checkLocking;
  private final boolean checkPinLeaks;
  private final boolean checkFdLeaks;

  /**
   * Creates a new {@link CacheConfig} instance.
   *
   * @param chunkFactor Desired average chunk size (limited to integer precision).
   * @param maxCacheSize Approximate desired maximum disk space in use.
   * @param fastBugCheck Enables all fast bug checks if {@code true}.
   * @param slowBugCheck Enables the slow bug checks if {@code true}, together with
   *      {@code fastBugCheck}.
   */
  static CacheConfig create(int chunkFactor, long maxCacheSize, boolean fastBugCheck, boolean slowBugCheck) {
    // Both sizes must be positive; a zero or negative value fails here instead of later producing
    // a zero or negative chunk count.
    Util.check(maxCacheSize > 0, "non-positive max cache size: max=%d", maxCacheSize);
    Util.check(chunkFactor > 0, "non-positive chunk factor: factor=%d", chunkFactor);
    // Chunk factors must be whole mebibytes: 4194304 (4 MiB) passes, 1572864 (1.5 MiB) fails. The
    // largest accepted value, 2047 MiB, plus 4096 still fits in an int for getMaxChunks.
    Util.check(chunkFactor % _1MB == 0, "chunk factor not divisible by %d: factor=%d", _1MB, chunkFactor);
    // The tracker check needs both flags; locking, pin-leak and fd-leak checks follow fastBugCheck
    // alone, so slowBugCheck by itself enables nothing.
    boolean checkTracker = fastBugCheck && slowBugCheck;

    return new CacheConfig(
        chunkFactor,
        maxCacheSize,
        checkTracker,
        fastBugCheck,
        fastBugCheck,
        fastBugCheck);
  }

  /**
   * Creates a new instance, setting all fields.
   *
   * @param chunkFactor Desired average chunk size (limited to integer precision).
   * @param maxCacheSize Approximate desired maximum disk space in use.
   * @param checkTracker Whether to enable the expensive invariant check in {@link Tracker}.
   * @param checkLocking Whether to enable FS lock checks.
   * @param checkPinLeaks Whether to keep track of pin usage to identify leaks.
   * @param checkFdLeaks Whether to keep track of file descriptor usage to identify leaks.
   */
  private CacheConfig(
      int chunkFactor,
      long maxCacheSize,
      boolean checkTracker,
      boolean checkLocking,
      boolean checkPinLeaks,
      boolean checkFdLeaks) {
    this.chunkFactor = chunkFactor;
    this.maxCacheSize = maxCacheSize;
    this.checkTracker = checkTracker;
    this.checkLocking = checkLocking;
    this.checkPinLeaks = checkPinLeaks;
    this.checkFdLeaks = checkFdLeaks;
    // Fixed timings: a flush every 1000 ms, a meta file update decision after 30 flushes (about 30
    // s), and a prefetch pass every 3600000 ms (60 minutes).
    metaFlushPeriod = 1000;
    metaFlushPeriodsPerMetaFileUpdate = 30;
    prefetcherPeriod = TimeUnit.MINUTES.toMillis(60);
  }

  /**
   * Returns the time in milliseconds to sleep between metadata flush calls to {@link
   * CacheMetaFile}.
   *
   * @return Flush period.
   */
  long getMetaFlushPeriod() {
    return metaFlushPeriod;
  }

  /**
   * Returns the number of iterations that must occur before a metadata file update, since the last
   * metadata file update, should be performed.
   *
   * @return Number of iterations.
   *
   * @see #metaFlushPeriod
   */
  int getMetaFlushPeriodsPerMetaFileUpdate() {
    return metaFlushPeriodsPerMetaFileUpdate;
  }

  /**
   * Returns the desired average chunk size.
   *
   * @return Desired average chunk size.
   */
  int getChunkFactor() {
    return chunkFactor;
  }

  /**
   * Returns the desired advisory maximum used cache disk space.
   *
   * @return Maximum used disk space, in bytes.
   */
  long getMaxCacheSize() {
    return maxCacheSize;
  }

  /**
   * Returns the desired advisory maximum number of chunks in use, allowing 4096 bytes of overhead
   * per chunk.
   *
   * @return Maximum chunk usage.
   */
  long getMaxChunks() {
    // Integer division rounds down. With maxCacheSize 10737418240 (10 GiB) and chunkFactor
    // 4194304, the divisor is 4198400 and the result 2557; a cache smaller than one chunk plus
    // 4096 gives 0.
    return maxCacheSize / (4096 + chunkFactor);
  }

  /**
   * Returns the time in milliseconds to sleep between prefetcher iterations.
   *
   * @return Prefetcher period.
   */
  long getPrefetcherPeriod() {
    return prefetcherPeriod;
  }

  /**
   * Returns whether to enable the expensive invariant check in {@link Tracker}.
   *
   * @return {@code true} iff the tracker self-diagnostic is enabled.
   */
  boolean isCheckTracker() {
    return checkTracker;
  }

  /**
   * Returns whether FS lock checks are enabled.
   *
   * @return {@code true} iff FS lock checks are enabled.
   */
  boolean isCheckLocking() {
    return checkLocking;
  }

  /**
   * Returns whether to keep track of pin usage to identify leaks.
   *
   * @return {@code true} iff pin leak detection is enabled.
   */
  boolean isCheckPinLeaks() {
    return checkPinLeaks;
  }

  /**
   * Returns whether to keep track of file descriptor usage to identify leaks.
   *
   * @return {@code true} iff file descriptor leak detection is enabled.
   */
  boolean isCheckFdLeaks() {
    return checkFdLeaks;
  }

  @Override
  public String toString() {
    return String.format(
        "CacheConfig {%n" +
            "  metaFlushPeriod = %d%n" +
            "  metaFlushPeriodsPerMetaFileUpdate = %d%n" +
            "  chunkFactor = %d%n" +
            "  maxChunkSize = %d%n" +
            "  maxChunks = %d%n" +
            "  prefetcherPeriod = %d%n" +
            "  checkTracker = %s%n" +
            "  checkLocking = %s%n" +
            "  checkPinLeaks = %s%n" +
            "  checkFdLeaks = %s%n" +
            "}",
        getMetaFlushPeriod(),
        getMetaFlushPeriodsPerMetaFileUpdate(),
        getChunkFactor(),
        getMaxCacheSize(),
        getMaxChunks(),
        getPrefetcherPeriod(),
        isCheckTracker(),
        isCheckLocking(),
        isCheckPinLeaks(),
        isCheckFdLeaks());
  }
}
