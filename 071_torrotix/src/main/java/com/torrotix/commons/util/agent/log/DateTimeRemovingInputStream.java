/*
 * Strips the framing from a stream of records, each shaped as decimal timestamp, '|', decimal
 * length, '|', exactly that many message bytes, then '\n', so callers read only the message bytes.
 * On the first read it peeks at the head of the stream, and if those bytes are all '=' it passes
 * the stream through unchanged. The parse state in pipes and length survives across read() calls,
 * so each call resumes mid-record. A malformed or negative field clears validStream, and after
 * that every read returns -1.
 */
package com.torrotix.commons.util.agent.log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class DateTimeRemovingInputStream extends InputStream {
    private final byte PIPE = "|".getBytes(StandardCharsets.UTF_8)[0];
    private final byte NL = "\n".getBytes(StandardCharsets.UTF_8)[0];
    private final byte EQUAL = "=".getBytes(StandardCharsets.UTF_8)[0];
    /**
     * Serves as both the peek size and the capacity of each digit field. A timestamp or length
     * longer than 20 characters makes the stream invalid.
     */
    private final int MESSAGE_PEEK_LENGTH = 20;

    private InputStream inputStream;
    /**
     * Keep track on pipes.  0: reading time, 1: reading length, 2: reading message.
     * Used as a state machine for the stream parsing.
     */
    int pipes = 0;
    /**
     * Holds the number of message bytes still to return for the current record. It is -1 until the
     * first length field has been parsed.
     */
    long length = -1;
    boolean hasCheckedStreamForFormat;
    boolean validStream;
    /**
     * used to preserve old file contents.  Will peek at the first 20 bytes, if they are '=' then don't change stream.
     */
    boolean isOldFormat;

    public DateTimeRemovingInputStream(InputStream originalInputStream) {
        originalInputStream.getClass(); // throws NullPointerException when null
        hasCheckedStreamForFormat = false;
        validStream = true;
        // Buffering supplies the mark/reset support that the format peek in read() depends on.
        inputStream = new BufferedInputStream(originalInputStream);
    }

    @Override
    public void close() throws IOException {
        inputStream.close();
    }

    @Override
    public int read() throws IOException {
        if (!hasCheckedStreamForFormat) {
            // The mark limit matches the peek size, so reset() can still rewind after readNBytes
            // consumes up to 20 bytes.
            inputStream.mark(MESSAGE_PEEK_LENGTH);
            isOldFormat = isOldFormat();
            // Rewinding means the peeked bytes are read again, either passed through or parsed as
            // a record.
            inputStream.reset();
            hasCheckedStreamForFormat = true;
        }
        if (!isOldFormat) {
            if (validStream) {
                return throwAwayExtrasInRead();
            }
            return -1;
        } else {
            return inputStream.read();
        }
    }

    /**
     * If the head of the stream is made up of all equals, then we won't change the stream.
     */
    private boolean isOldFormat() throws IOException {
        // readNBytes returns fewer bytes on a short stream. An empty stream, or a short head made
        // only of '=', therefore counts as the old format.
        byte []arr = inputStream.readNBytes(MESSAGE_PEEK_LENGTH);
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] != EQUAL) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the next message byte, stripping out the time and message length content.
     */
    private int throwAwayExtrasInRead() throws IOException {
        // Each field is parsed within a single call, because the loop returns only a message byte
        // or -1. That lets these buffers be local, and unused slots stay zero.
        byte []timeBytes = new byte[MESSAGE_PEEK_LENGTH];
        byte []lengthBytes = new byte[MESSAGE_PEEK_LENGTH];
        int index = 0;
        while (true) {
            int value = inputStream.read();
            byte b = (byte)value;
            // End of input returns -1 without clearing validStream, even in the middle of a
            // record.
            if (value == -1) {
                return value;
            }
            if (pipes == 0) {
                if (b == PIPE) {
                    pipes++;
                    Long timestamp;
                    try {
                        // trim() removes the zero padding, since it drops chars up to space. "42"
                        // plus 18 zero bytes parses as 42, while an empty field throws and
                        // invalidates the stream. Only the sign of the value is checked before it
                        // is discarded.
                        timestamp = Long.parseLong(new String(timeBytes, StandardCharsets.UTF_8).trim());
                    } catch (NumberFormatException e) {
                        validStream = false;
                        return -1;
                    }
                    if(timestamp < 0) {
                        validStream = false;
                        return -1;
                    }
                    // Clearing is needed because the next record's field may be read in this same
                    // call. Without it, "12345" followed by "7" would parse as "72345".
                    Arrays.fill(timeBytes, (byte)0);
                    index = 0;
                    continue;
                }
                try {
                    timeBytes[index] = b;
                    index++;
                } catch (ArrayIndexOutOfBoundsException e) {
                    validStream = false;
                    return -1;
                }
            } else if (pipes == 1) {
                if (b == PIPE) {
                    pipes++;
                    try {
                        length = Long.parseLong(new String(lengthBytes, StandardCharsets.UTF_8).trim());
                    } catch (NumberFormatException e) {
                        validStream = false;
                        return -1;
                    }
                    if(length < 0) {
                        validStream = false;
                        return -1;
                    }
                    Arrays.fill(lengthBytes, (byte) 0);
                    index = 0;
                    continue;
                }
                try {
                    lengthBytes[index] = b;
                    index++;
                } catch (ArrayIndexOutOfBoundsException e) {
                    validStream = false;
                    return -1;
                }
            } else if (pipes == 2) {
                // For "42|3|abc\n", three calls return 'a', 'b' and 'c'. The fourth call finds
                // length 0, requires '\n', resets pipes and continues into the next record.
                if (length == 0) {
                    if (b != NL) {
                        validStream = false;
                        return -1;
                    }
                    pipes = 0;
                    continue;
                }
                // The decrement happens before returning, so the next call knows how many message
                // bytes remain.
                length--;
                return value;
            }
        }
    }
}
