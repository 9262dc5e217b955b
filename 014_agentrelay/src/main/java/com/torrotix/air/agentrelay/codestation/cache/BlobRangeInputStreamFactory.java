package com.torrotix.air.agentrelay.codestation.cache;

import java.util.Iterator;

/**
 * Factory for {@link BlobRangeInputStream} instances.
 */
class BlobRangeInputStreamFactory {
  // Fields.
  private final CacheConfig config;
  private final Tracker tracker;

  /**
   * Creates a new factory instance.
   *
   * @param config Immutable configuration.
   * @param tracker Immutable tracker.
   */
  BlobRangeInputStreamFactory(CacheConfig config, Tracker tracker) {
    Util.checkNull(config);
    Util.checkNull(tracker);
    this.config = config;
    this.tracker = tracker;
  }

  /**
   * Creates a new stream.
   *
   * @param in First chunk, or null if not yet opened.
   * @param pinItr Iterator over the remaining pins retrieved from the metadata stream.
   * @param offset Number of bytes to skip from the in-order stream of bytes in {@code pinItr}.
   * @param length Number of bytes to return from the stream, after skipping {@code offset} bytes.
   *
   * @return Newly created stream.
   */
  BlobRangeInputStream create(ChunkInput in, Iterator<Pin> pinItr, long offset, long length) {
    // Every stream shares this config and tracker but owns its iterator, offset and length; the
    // stream constructor rejects a null iterator and a negative offset or length, while a null
    // first chunk is allowed.
    return new BlobRangeInputStream(config, tracker, in, pinItr, offset, length);
  }
}
