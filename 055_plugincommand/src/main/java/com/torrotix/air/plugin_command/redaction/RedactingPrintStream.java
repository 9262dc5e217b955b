package com.torrotix.air.plugin_command.redaction;

import java.io.PrintStream;
import java.util.ArrayList;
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
        // Redactor keeps buffered input between calls, so every access is serialized on it; the
        // lock is reentrant, so the nested write from print takes it again.
        synchronized (redactor) {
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
        synchronized (redactor) {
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
        synchronized (redactor) {
            if (secureValues.isEmpty()) {
                super.write(buffer, offset, length);
            }
            else {
                // re-extract the contents of buffer corresponding to this write
                // and convert to string
                byte[] segment = new byte[length];
                System.arraycopy(buffer, offset, segment, 0, length);
                // Uses the platform default charset both ways. Text from a raw write may stay
                // buffered in the redactor until a later write or close.
                String segmentString = new String(segment);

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
        synchronized (redactor) {
            // flush replacer of buffered chars
            String remaining = redactor.flush();

            byte[] bytes = remaining.getBytes();
            super.write(bytes, 0, bytes.length);

            super.close();
        }
    }

    private boolean isInsidePrintStatement() {
        return insidePrint || insidePrintln;
    }
}
