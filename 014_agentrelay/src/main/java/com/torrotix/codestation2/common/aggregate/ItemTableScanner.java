package com.torrotix.codestation2.common.aggregate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads an item table: UTF-8 lines "F|M TAB dataFileName TAB offset TAB length TAB path" (M = the
 * item has metadata only). The stream is not closed here.
 */
public class ItemTableScanner {
    private final BufferedReader in;

    public ItemTableScanner(InputStream in) {
        this.in = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /**
     * @return the next item, or null at the end of the table
     */
    public AggregateItem read() throws IOException {
        String line = in.readLine();
        if (line == null) {
            return null;
        }
        String[] f = line.split("\t", 5);
        if (f.length != 5 || !(f[0].equals("F") || f[0].equals("M"))) {
            throw new IOException("bad item table row: " + line);
        }
        try {
            return new AggregateItem(f[4], f[0].equals("M"), f[1], Long.parseLong(f[2]), Long.parseLong(f[3]));
        }
        catch (NumberFormatException e) {
            throw new IOException("bad item table row: " + line, e);
        }
    }
}
