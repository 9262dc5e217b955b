package com.torrotix.air.agentrelay.codestation.cache;

import com.ibm.uclab.csrepl.codestation.Filter;

import java.io.InputStream;

/**
 * Factory for {@link CacheArtifactSetReader} instances.
 */
class CacheArtifactSetReaderFactory {
  // Fields.
  private final CacheManagerArtifactSetRequester artifactSetRequester;
  private final CodestationInputStreamFactory streamFactory;
  private final Tracker tracker;
  private final Scheduler.Schedule schedule;

  /**
   * Creates a new factory instance.
   *
   * @param artifactSetRequester Helper that translates artifact set metadata into the requests
   *      necessary to retrieve the corresponding chunks and blobs.
   * @param streamFactory Factory for {@code CodestationInputStream} instances.
   * @param tracker Tracker that will pin chunks and then retrieve them from disk.
   * @param schedule Scheduling heuristic.
   */
  CacheArtifactSetReaderFactory(
      CacheManagerArtifactSetRequester artifactSetRequester,
      CodestationInputStreamFactory streamFactory,
      Tracker tracker,
      Scheduler.Schedule schedule) {
    Util.checkNull(artifactSetRequester);
    Util.checkNull(streamFactory);
    Util.checkNull(tracker);
    Util.checkNull(schedule);
    this.artifactSetRequester = artifactSetRequester;
    this.streamFactory = streamFactory;
    this.tracker = tracker;
    this.schedule = schedule;
  }

  /**
   * Creates a new instance backed by information from the underlying inputs.
   *
   * @param meta Metadata.
   * @param filter Item filter.
   */
  CacheArtifactSetReader create(InputStream meta, Filter filter) {
    // Each reader shares the requester, stream factory, tracker and schedule passed here but owns
    // its meta stream and filter. The reader constructor rejects a null meta; a null filter is
    // passed on unchecked, and the reader closes meta on close() or after its first read.
    return new CacheArtifactSetReader(artifactSetRequester, streamFactory, tracker, schedule, meta, filter);
  }
}
