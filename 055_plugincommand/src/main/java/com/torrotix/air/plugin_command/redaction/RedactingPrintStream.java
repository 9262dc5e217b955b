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

@Deprecated
public class RedactingPrintStream extends PrintStream {
    
    /**
     * Orders longest first so longer secrets win over shorter ones they contain.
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

    private boolean insidePrint = false;

    private boolean insidePrintln = false;

    private final Set<String> secureValues;

    public RedactingPrintStream(PrintStream core, Set<String> secureValues) {
        super(core);

        // A null set is treated as no secrets, which makes every method pass output through
        // unchanged.
        List<String> sortedValues = new ArrayList<String>();

        if (secureValues != null) {
            sortedValues.addAll(secureValues);
            sortedValues.remove(null);
        }

        Collections.sort(sortedValues, new StringLengthComparator());

        // LinkedHashSet keeps the longest-first order from the sort.
        this.secureValues = new LinkedHashSet<String>();
        this.secureValues.addAll(sortedValues);
        this.secureValues.remove(null);

        redactor.addAll(sortedValues);
    }

    /**
     * Prints the input string, replacing occurrences of secure properties with
     * '****', will only print as many '****' as there are properties that are
     * contained in the line to be replaced
     * 
     * @param s
     *            the line to be replaced
     */
    @Override
    public void print(String s) {
        // Redactor keeps buffered input between calls, so every access is serialized on this
        // stream, the lock PrintStream's own methods take; the lock is reentrant, so the nested
        // write from print takes it again.
        synchronized (this) {
            if (secureValues.isEmpty()) {
                super.print(s);
            }
            else {
                // PrintStream.print ends up in write(byte[], int, int); the flag makes that write
                // pass atEndOfInput so text already handled here is not held back.
                insidePrint = true;

                super.print(redactor.redact(s));

                insidePrint = false;
            }
        }
    }

    /**
     * Prints the input string and a line separator, replacing occurrences of
     * secure properties with '****', will only print as many '****' as there
     * are properties that are contained in the line to be replaced
     * 
     * @param s
     *            the line to be replaced
     */
    @Override
    public void println(String s) {
        synchronized (this) {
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
     * Writes the input bytes, replacing any secure information first
     * 
     * @see PrintStream#write(byte[], int, int)
     */
    @Override
    public void write(byte[] buffer, int offset, int length) {
        synchronized (this) {
            if (secureValues.isEmpty()) {
                super.write(buffer, offset, length);
            }
            else {
                // re-extract the contents of buffer corresponding to this write
                // and convert to string
                byte[] segment = new byte[pendingBytes.length + length];
                System.arraycopy(pendingBytes, 0, segment, 0, pendingBytes.length);
                System.arraycopy(buffer, offset, segment, pendingBytes.length, length);
                // Uses the platform default charset both ways. Text from a raw write may stay
                // buffered in the redactor until a later write or close, and the bytes of a
                // character split across writes until the write that completes it.
                ByteBuffer in = ByteBuffer.wrap(segment);
                CharBuffer out = CharBuffer.allocate((int) (segment.length * decoder.maxCharsPerByte()) + 1);
                decoder.decode(in, out, false);
                pendingBytes = Arrays.copyOfRange(segment, in.position(), segment.length);
                out.flip();
                String segmentString = out.toString();

                // do redactions
                segment = redactor.redact(segmentString, isInsidePrintStatement()).getBytes();

                // render replaced bytes
                if (segment != null) {
                    super.write(segment, 0, segment.length);
                }
            }
        }
    }

    /**
     * Flushes any pending input and closes streams
     * 
     * @see PrintStream#close()
     */
    @Override
    public void close() {
        synchronized (this) {
            // flush replacer of buffered chars
            String remaining = redactor.flush();

            byte[] bytes = remaining.getBytes();
            super.write(bytes, 0, bytes.length);
            super.write(pendingBytes, 0, pendingBytes.length);

            super.close();
        }
    }

    private boolean isInsidePrintStatement() {
        return insidePrint || insidePrintln;
    }
}
