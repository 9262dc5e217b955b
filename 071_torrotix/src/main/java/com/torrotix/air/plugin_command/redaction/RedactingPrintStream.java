package com.torrotix.air.plugin_command.redaction;

import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A wrapper around PrintStream that redacts (masks) secure properties.
 */
@Deprecated
public class RedactingPrintStream extends PrintStream {

    /**
     * Orders longest first. Equal lengths compare as 0, and Collections.sort is stable, so those
     * keep the order the source set iterated them in.
     */
    private class StringLengthComparator implements Comparator<String> {
        @Override
        public int compare(String string1, String string2) {
            return string2.length() - string1.length();
        }
    }

    private final Redactor redactor = new Redactor();

    private final CharsetDecoder decoder = Charset.defaultCharset().newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
    private byte[] pendingBytes = new byte[0];

    // Required to track if we're inside a print or println
    // The default (super) implementation of these methods calls write() as well,
    // and we need this to track what we should handle in this version of write()
    private boolean insidePrint = false;
    private boolean insidePrintln = false;

    private final Set<String> secureValues;

    /**
     * Wrap the given PrintStream, redacting the given secureValues
     */
    public RedactingPrintStream(PrintStream core, Set<String> secureValues) {
        super(core);

        List<String> sortedValues = new ArrayList<String>();
        if (secureValues != null) {
            sortedValues.addAll(secureValues);
        }

        // we need to ensure that the longest strings are checked first in order to prevent a "leak" e.g.
        // if secure values are "hello" and "hello-world", and the string "blahhello-world" comes along,
        // the whole "hello-world" must be redacted rather than only "hello"
        Collections.sort(sortedValues, new StringLengthComparator());

        // LinkedHashSet keeps the longest-first order. Null is removed only after the copy, so a
        // null or all-null argument leaves the set empty and every method then passes output
        // straight through.
        this.secureValues = new LinkedHashSet<String>();
        this.secureValues.addAll(sortedValues);
        this.secureValues.remove(null);
        redactor.addAll(sortedValues);
    }

    /**
     * Call print(String) on the core with the argument redacted
     */
    @Override
    public void print(String s) {
        // The redactor keeps buffered input and a scan index between calls, so all access goes
        // through this one lock; interleaved writers would otherwise corrupt each other's
        // held-back text.
        synchronized(this) {
            if (secureValues.isEmpty()) {
                super.print(s);
            }
            else {
                // PrintStream.print reaches write(byte[], int, int) with the already redacted
                // text. The flag makes that write run with atEndOfInput true, so nothing from a
                // print call is held back.
                insidePrint = true;
                super.print(redactor.redact(s));
                insidePrint = false;
            }
        }
    }

    /**
     * Call println(String) on the core with the argument redacted
     */
    @Override
    public void println(String s) {
        synchronized(this) {
            if (secureValues.isEmpty()) {
                super.println(s);
            }
            else {
                insidePrintln = true;
                super.println(redactor.redact(s));
                insidePrintln = false;
            }
        }
    }

    /**
     * Redact the given buffer and pass it to the core.
     */
    @Override
    public void write(byte[] buffer, int offset, int length) {
        synchronized(this) {
            if (secureValues.isEmpty()) {
                super.write(buffer, offset, length);
            }
            else {
                // The super classes write calls this method
                // There's no point in redacting the String representation of what
                // gets translated to a byte array and passed here
                // which is why this is here...
                byte[] segment = new byte[pendingBytes.length + length];
                // Only the requested slice is redacted. The bytes are decoded and re-encoded with
                // the platform default charset.
                System.arraycopy(pendingBytes, 0, segment, 0, pendingBytes.length);
                System.arraycopy(buffer, offset, segment, pendingBytes.length, length);

                ByteBuffer in = ByteBuffer.wrap(segment);
                CharBuffer out = CharBuffer.allocate((int) (segment.length * decoder.maxCharsPerByte()) + 1);
                decoder.decode(in, out, false);
                pendingBytes = Arrays.copyOfRange(segment, in.position(), segment.length);
                out.flip();
                String segmentString = out.toString();
                // Outside print/println the redactor is not at end of input, so trailing
                // characters that could start a secure value are held until more data arrives or
                // close() flushes them.
                segment = redactor.redact(segmentString, isInsidePrintStatement()).getBytes();
                if (segment != null) {
                    super.write(segment, 0, segment.length);
                }
            }
        }
    }

    // Flushes any characters still held back by the redactor before closing
    @Override
    public void close() {
        synchronized(this) {
            // Must run before super.close(): held-back characters are redacted with atEndOfInput
            // true and written while the stream is still open.
            String remaining = redactor.flush();
            byte[] bytes = remaining.getBytes();
            super.write(bytes, 0, bytes.length);
            super.write(pendingBytes, 0, pendingBytes.length);

            super.close();
        }
    }

    private boolean isInsidePrintStatement() {
        return (insidePrint || insidePrintln);
    }
}
