package com.torrotix.air.agentrelay.codestation.cache;

import com.ibm.uclab.csrepl.codestation.Filter;

import java.io.InputStream;
import java.util.List;

/**
 * Internal type holding the meta file {@link InputStream}, the {@link Filter}, and the output
 * {@link List}s used to determine what information is read by
 * {@link CacheManagerArtifactSetRequester#request CacheManagerArtifactSetRequester.request}.
 */
class ArtifactSetRequest {
  // Input fields.
  InputStream meta;
  Filter filter;

  // Output controls.
  boolean updateItemRequests;  // updates: itemRequests, pinRequests
  /**
   * Each flag is set together with an allocated list for every field it updates; the reader sets
   * both request flags, the prefetcher only updatePins.
   */
  boolean updatePinRequests;   // updates: pinRequests
  boolean updatePins;          // updates: pins

  // Output fields.
  List<ItemRequest> itemRequests;
  List<PinRequest> pinRequests;
  List<Pin> pins;
}
