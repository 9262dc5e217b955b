package com.torrotix.air.agentrelay.codestation.cache;

import com.ibm.uclab.csrepl.codestation.ArtifactSetReader;
import com.ibm.uclab.csrepl.codestation.CodestationInputStream;
import com.ibm.uclab.csrepl.codestation.Filter;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Queue;

import org.apache.log4j.Logger;

/**
 * An {@link ArtifactSetReader} implementation backed by the cache client.
 */
class CacheArtifactSetReader implements ArtifactSetReader {
  private static final Logger log = Logger.getLogger(CacheArtifactSetReader.class);

  // Immutable fields.
  private final CacheManagerArtifactSetRequester artifactSetRequester;
  private final CodestationInputStreamFactory streamFactory;
  private final Tracker tracker;
  private final Scheduler.Schedule schedule;

  // Constructor-provided fields; 'meta' is set to null upon first read and/or close().
  private final Filter filter;
  private InputStream meta;

  // Mutable internal fields.
  private Queue<CodestationInputStream> queue;

  /**
   * Creates a new instance backed by information from the underlying inputs.
   *
   * @param artifactSetRequester Helper that translates artifact set metadata into the requests
   *      necessary to retrieve the corresponding chunks and blobs.
   * @param streamFactory Factory for {@link CodestationInputStream} instances.
   * @param tracker Tracker that will pin chunks and then retrieve them from disk.
   * @param schedule Scheduling heuristic.
   * @param meta Metadata.
   * @param filter Item filter.
   */
  CacheArtifactSetReader(
      CacheManagerArtifactSetRequester artifactSetRequester,
      CodestationInputStreamFactory streamFactory,
      Tracker tracker,
      Scheduler.Schedule schedule,
      InputStream meta,
      Filter filter) {
    Util.checkNull(artifactSetRequester);
    Util.checkNull(streamFactory);
    Util.checkNull(tracker);
    Util.checkNull(schedule);
    Util.checkNull(meta);
    this.artifactSetRequester = artifactSetRequester;
    this.streamFactory = streamFactory;
    this.tracker = tracker;
    this.schedule = schedule;
    this.meta = meta;
    this.filter = filter;
  }

  @Override
  public CodestationInputStream read() throws IOException {
    // Only the first call builds the queue. After close() both fields are null and read fails with
    // "closed"; once built, poll returns null after the last stream.
    initQueue();
    if (queue == null) {
      throw new IOException("closed");
    }
    return queue.poll();
  }

  @Override
  public void close() throws IOException {
    log.debug("Closing");
    // Minimize read()/close() on-field race window.
    Queue<CodestationInputStream> q = queue;
    // Minimize double-close() field race window.
    try (InputStream m = meta; Closeable c = () -> closeQueue(q)) {
      meta = null;
      queue = null;
    }
  }

  /**
   * Sets the {@link #queue} field by pinning sufficient resources for the next artifact set.
   *
   * @throws IOException
   */
  private void initQueue() throws IOException {
    // Minimize read()/close() race window.
    InputStream m = meta;
    if (m == null) {
      return;
    }
    // Cleared before the request so a second read() or a later close() does not reuse this stream;
    // the try below closes it instead.
    meta = null;

    // Create the backing meta file helper.
    ArtifactSetRequest asReq = new ArtifactSetRequest();
    asReq.meta = m;
    asReq.filter = filter;
    asReq.updateItemRequests = true;
    asReq.updatePinRequests = true;
    asReq.itemRequests = new ArrayList<>();
    asReq.pinRequests = new ArrayList<>();

    try (InputStream dummy = m) {
      // Retrieve the information required to pin all the required chunks.
      artifactSetRequester.request(asReq, schedule);

      // Wrap the chunk info in CodestationInputStream instances.
      Queue<CodestationInputStream> q = new ArrayDeque<>(asReq.itemRequests.size());
      for (ItemRequest ir : asReq.itemRequests) {
        q.add(streamFactory.create(ir));
      }
      queue = q;
    } catch (Throwable t) {
      // Unpin any pinned files to avoid leaks.
      Util.dieOnJvmError(t);
      PinRequest.unpin(tracker, asReq.pinRequests);
      throw t;
    }
  }

  /**
   * Closes any streams still in the queue.
   *
   * @param q Queue to close.
   *
   * @throws IOException
   */
  private void closeQueue(Queue<CodestationInputStream> q) throws IOException {
    // Minimize read()/close() race window.
    if (q == null) {
      return;
    }
    IOException error = null;
    CodestationInputStream i;
    // Every stream is closed even when one fails; the first error is kept and later ones are added
    // to it as suppressed.
    while ((i = q.poll()) != null) {
      // Close every unprocessed input, not just the one that is currently open.
      try {
        i.close();
      } catch (IOException e) {
        if (error == null) {
          error = e;
        } else {
          error.addSuppressed(e);
        }
      }
    }

    // Report the first close error that occurs.
    if (error != null) {
      throw error;
    }
  }
}
