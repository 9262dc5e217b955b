// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): reads ID mappings, UTF-8 lines "tableBlobId TAB geo,tags".
package com.ibm.uclab.csrepl.ptrstore;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class IDMappingReader implements Closeable {
    private final BufferedReader in;

    public IDMappingReader(InputStream in) {
        this.in = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /**
     * @return the next mapping, or null at the end
     */
    public IDMapping read() throws IOException {
        String line = in.readLine();
        if (line == null) {
            return null;
        }
        String[] f = line.split("\t", 2);
        try {
            return new IDMapping(UUID.fromString(f[0]), new GeoTagListParser(f.length > 1 ? f[1] : "", false).getGeoTags());
        }
        catch (IllegalArgumentException | ParseException e) {
            throw new IOException("bad ID mapping: " + line, e);
        }
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
