package com.torrotix.air.plugin_command.runtime;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Drops the lines a JVM prints about illegal reflective access ("WARNING: ... illegal
 * reflective access ..."); every other byte passes through. Only lines starting with
 * "WARNING: " are held back until their end.
 */
public class IllegalReflectiveAccessWarningFilterOutputStream extends FilterOutputStream {

    private static final byte[] PREFIX = "WARNING: ".getBytes(StandardCharsets.US_ASCII);

    private static final String[] MARKERS = {
        "illegal reflective access", "Please consider reporting this to the maintainers of",
        "--illegal-access", "All illegal access operations will be denied" };

    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    private boolean passing = false;

    public IllegalReflectiveAccessWarningFilterOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        if (passing) {
            out.write(b);
            passing = b != '\n';
            return;
        }
        line.write(b);
        int n = line.size();
        if (b == '\n') {
            endLine();
        }
        else if (n <= PREFIX.length && (byte) b != PREFIX[n - 1]) {
            // cannot be a warning line: let it through from here on
            line.writeTo(out);
            line.reset();
            passing = true;
        }
    }

    @Override
    public void close() throws IOException {
        line.writeTo(out);
        line.reset();
        super.close();
    }

    private void endLine() throws IOException {
        String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
        boolean warning = false;
        for (String marker : MARKERS) {
            warning |= text.toLowerCase().contains(marker.toLowerCase());
        }
        if (!warning) {
            line.writeTo(out);
        }
        line.reset();
    }
}
