/*
 * Loads a properties file into both the Properties map and a list of logical lines, so that store
 * can write the file's own text back. load splits the text into logical lines, parses each entry
 * line with a throwaway Properties and records the line's text next to its parsed key and value.
 * put records keys that were absent from the map. store walks the recorded lines, keeps unchanged
 * text, rewrites entries whose value now differs and skips removed keys, then appends the recorded
 * new keys that are still present, in the order they were first put.
 */
package com.torrotix.commons.util.properties;

import com.torrotix.commons.util.IO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

/**
 * Properties that write a loaded file back as it was: comments, blank lines, order and the text of unchanged
 * entries stay; changed entries are rewritten in place, removed ones dropped, new ones added at the end.
 * No date line is written.
 */
public class LayoutPreservingProperties extends Properties {

    private static final long serialVersionUID = 1L;

    /** The loaded file as logical lines; key is null for comments and blank lines. */
    private final List<Line> lines = new ArrayList<Line>();
    /**
     * Keys that were absent when put, in first-put order. A loaded key that is removed and put
     * again keeps its original place, because store writes it at its line and then skips it here.
     */
    private final Set<Object> added = new LinkedHashSet<Object>();

    private static final class Line {
        final String text;
        final String key;
        final String value;

        Line(String text, String key, String value) {
            this.text = text;
            this.key = key;
            this.value = value;
        }
    }

    @Override
    public synchronized void load(InputStream in) throws IOException {
        // ISO-8859-1 maps each byte to one char, the same decoding Properties.load(InputStream)
        // uses, so escapes reach the per-line parse unchanged.
        String text = new String(IO.read(in), StandardCharsets.ISO_8859_1);
        int pos = 0;
        while (pos < text.length()) {
            int start = pos;
            boolean first = true;
            boolean entry = false;
            while (pos < text.length()) {
                int eol = pos;
                while (eol < text.length() && text.charAt(eol) != '\n' && text.charAt(eol) != '\r') {
                    eol++;
                }
                String physical = text.substring(pos, eol);
                pos = eol;
                // "\r", "\n" and "\r\n" each end a physical line, and "\r\n" counts as one break.
                // The break characters stay inside the logical line's text.
                if (pos < text.length() && text.charAt(pos) == '\r') {
                    pos++;
                }
                if (pos < text.length() && text.charAt(pos) == '\n' && (pos == eol || text.charAt(pos - 1) == '\r')) {
                    pos++;
                }
                if (first) {
                    String trimmed = physical.trim();
                    // Only the first physical line decides the kind of line. A blank line, or one
                    // whose first non-space character is # or !, is kept as text and never
                    // continues onto the next line.
                    entry = !trimmed.isEmpty() && trimmed.charAt(0) != '#' && trimmed.charAt(0) != '!';
                    first = false;
                }
                int slashes = 0;
                // Counts trailing backslashes. An odd count means the last backslash escapes the
                // line break, so the entry continues: "a=b\" continues, while "a=b\\" ends.
                while (slashes < physical.length() && physical.charAt(physical.length() - 1 - slashes) == '\\') {
                    slashes++;
                }
                if (!entry || slashes % 2 == 0) {
                    break;
                }
            }
            String logical = text.substring(start, pos);
            if (entry) {
                Properties one = new Properties();
                // A fresh Properties parses the logical line with the standard escape and
                // continuation rules. super.put bypasses the override below, so loaded keys are
                // not counted as added. With duplicate keys such as a=1 then a=2, the map keeps 2
                // and both lines are recorded.
                one.load(new StringReader(logical));
                for (Map.Entry<Object, Object> e : one.entrySet()) {
                    super.put(e.getKey(), e.getValue());
                    lines.add(new Line(logical, (String) e.getKey(), (String) e.getValue()));
                }
            }
            else {
                lines.add(new Line(logical, null, null));
            }
        }
    }

    @Override
    public synchronized Object put(Object key, Object value) {
        // Checking before the put means that changing a loaded key's value leaves it at its
        // original line instead of appending it.
        if (!containsKey(key)) {
            added.add(key);
        }
        return super.put(key, value);
    }

    @Override
    public synchronized void store(OutputStream out, String comments) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.ISO_8859_1);
        String nl = System.lineSeparator();
        if (comments != null) {
            writer.write("#" + comments + nl);
        }
        // Each key is written at most once. With duplicate lines a=1 and a=2 holding value 2, the
        // first line differs from 2 and is rewritten as a=2, and the second is skipped.
        Set<Object> written = new HashSet<Object>();
        boolean lineEnded = true;
        for (Line line : lines) {
            String text;
            if (line.key == null) {
                text = line.text;
            }
            else if (containsKey(line.key) && written.add(line.key)) {
                // An unchanged value keeps the original text, escapes and continuations included.
                // A changed value is rewritten in the form Properties.store produces.
                text = Objects.equals(line.value, get(line.key)) ? line.text : entry(line.key);
            }
            else {
                continue;
            }
            writer.write(text);
            // The last line of a loaded file may lack a line break, so this records whether a
            // break must be written before the appended entries.
            lineEnded = text.endsWith("\n") || text.endsWith("\r");
        }
        for (Object key : added) {
            if (containsKey(key) && written.add(key)) {
                if (!lineEnded) {
                    writer.write(nl);
                    lineEnded = true;
                }
                writer.write(entry(key));
            }
        }
        writer.flush();
    }

    /** The entry as Properties.store writes it (escaped, ending with a line separator). */
    private String entry(Object key) throws IOException {
        // Escaping is delegated to Properties.store with a one-entry map. Because the comments are
        // null, the first line it writes is the date comment, which is cut off below.
        Properties one = new Properties();
        one.put(key, get(key));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        one.store(bytes, null);
        String text = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        // drop the date comment line
        return text.substring(text.indexOf(System.lineSeparator()) + System.lineSeparator().length());
    }
}
