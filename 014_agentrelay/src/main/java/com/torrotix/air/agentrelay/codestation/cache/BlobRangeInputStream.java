package com.torrotix.air.agentrelay.codestation.cache;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * {@link InputStream} that can skip to an arbitrary start offset, and then provides an arbitrary
 * finite number of bytes (up to EOF).
 */
class BlobRangeInputStream extends InputStream {
  // Constants.
  private static final byte[] scratch = new byte[8192];

  // Constructor fields.
  private final CacheConfig config;  // Immutable.
  private final Tracker tracker;     // Immutable.
  private final Iterator<Pin> pinItr;

  // Mutable input fields, for read() and close().
  private long offset;         // Skipped before the first byte read.
  private long length;         // Initially set to requested read size.

  // Mutable input/output fields, for read() and close().
  private volatile ChunkInput in;  // Null if not open.

  // Scratch buffer, to minimize allocations.
  private byte[] one;

  /**
   * Creates a new stream instance with the specified start offset and length.
   *
   * @param config Immutable configuration.
   * @param tracker Immutable tracker.
   * @param in First chunk, or null if not yet opened.
   * @param pinItr Iterator over the remaining pins retrieved from the metadata stream.
   * @param offset Number of bytes to skip before the first byte returned.
   * @param length Number of bytes to return after skipping.
   */
  BlobRangeInputStream(
      CacheConfig config,
      Tracker tracker,
      ChunkInput in,
      Iterator<Pin> pinItr,
      long offset,
      long length) {
    Util.checkNull(config);
    Util.checkNull(tracker);
    Util.checkNull(pinItr);
    Util.check(offset >= 0, "offset negative: offset=%d", offset);
    Util.check(length >= 0, "length negative: length=%d", length);
    this.config = config;
    this.tracker = tracker;
    this.pinItr = pinItr;
    this.offset = offset;
    this.length = length;
    this.in = in;
  }

  @Override
  public synchronized int read(byte[] b, int off, int len) throws IOException {
    // This also covers a range created with length 0: no chunk is opened or skipped, and the first
    // chunk and pins wait untouched until close().
    if (length == 0) {
      // The '0' case minimizes extraneous pinning of the next chunk.
      return -1;
    }

    // Skip over any input bytes before the read offset.
    skipOffset();

    // Capping at the remaining length keeps bytes past the range from being returned; with 10
    // bytes left and len 8192, at most 10 are read.
    int n = read0(b, off, Util.clamp(Math.min(length, len)));
    if (n != -1) {
      // Not necessarily EOF.
      length -= n;
      return n;
    }

    // EOF before 'length'.
    Util.check(false, "stream exhausted before expected length: remaining=%d", length);
    // Java requires this path to end in a return or throw, so it follows the failing check.
    throw new RuntimeException("unhandled case");
  }

  @Override
  public int read() throws IOException {
    byte[] buf = getOneByteBuffer();
    int n = read(buf, 0, 1);
    if (n != -1) {
      // Masking turns a signed byte such as -1 into 255, keeping data bytes apart from the -1 EOF
      // result.
      return buf[0] & 0xFF;
    } else {
      // EOF.
      return -1;
    }
  }

  /**
   * Reads the specified number of bytes from the current file, without counting them against
   * {@link #length}, and automatically cycles the current chunk if required.
   *
   * <p>The first chunk is opened if required.</p>
   *
   * @return Number of bytes read.
   *
   * @throws IOException
   */
  private int read0(byte[] b, int off, int len) throws IOException {
    Util.check(Thread.holdsLock(this), "not holding stream lock");
    while (true) {
      // Let Java check IOOBE/NPE for 'b'.
      if (in == null) {
        // Either open the first chunk, or cycle the previous chunk out after exhaustion.
        Pin pin = advancePinItr();
        in = tracker.open(pin);
      }

      // Like InputStream.read(), 0 < n <= len or n == -1.
      int n = in.stream.read(b, off, len);
      if (n != -1) {
        // The happy case: more bytes were read.
        // Not necessarily EOF.
        return n;
      }

      // The current chunk is exhausted; close its stream.
      try (InputStream stream = in.stream) {
        // Clearing in before unpinning makes the next loop pass open the next pin; the exhausted
        // stream is closed only after its pin is released.
        Pin pin = in.pin;
        in = null;
        // Release the pin of the exhausted chunk.
        if (pin != null) {
          tracker.unpin(pin);
        }
      }
    }
  }

  /**
   * Returns the next pin in {@link #pinItr}, failing if there are none.
   *
   * @return Next pin.
   */
  private Pin advancePinItr() {
    // Locked on the iterator because close() also walks it without holding the stream lock.
    synchronized (pinItr) {
      Util.check(pinItr.hasNext(), "pins exhausted before end of stream: remaining=%d", length);
      return pinItr.next();
    }
  }

  /**
   * Returns a java scratch buffer of exactly 1 byte in length, that is only read from or written to
   * while holding this stream's monitor lock.
   *
   * @return Java scratch buffer.
   *
   * @see #read()
   */
  private byte[] getOneByteBuffer() {
    byte[] buf = one;
    if (buf == null) {
      one = buf = new byte[1];
    }
    return buf;
  }

  /**
   * Skips over any initial bytes requested by the client.
   *
   * <p>The fields {@link #in} and {@link #offset} may be modified.</p>
   *
   * @throws IOException
   */
  private void skipOffset() throws IOException {
    Util.check(Thread.holdsLock(this), "not holding stream lock");
    if (offset > 0) {
      // Reduce the offset to a position within a single chunk.
      offset %= config.getChunkFactor();

      // Read and discard the remaining offset bytes.
      byte[] buf = scratch;
      while (offset > 0) {
        int n = read0(buf, 0, Util.clamp(Math.min(offset, buf.length)));
        Util.check(n != -1, "stream exhausted before expected offset: remaining=%d", offset);
        offset -= n;
      }
    }
  }

  @Override
  public void close() throws IOException {
    ChunkInput i = in;
    in = null;
    try {
      synchronized (pinItr) {
        tracker.unpin(pinItr);
      }
    } finally {
      if (i != null && i.pin != null) {
        try (ChunkInput dummy = i) {
          tracker.unpin(i.pin);
        }
      }
    }
  }
}
