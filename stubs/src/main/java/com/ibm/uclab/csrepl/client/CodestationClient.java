// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): the client of a codestation server (the server or a relay).
package com.ibm.uclab.csrepl.client;

import com.ibm.uclab.csrepl.codestation.ArtifactSetReader;
import com.ibm.uclab.csrepl.codestation.CodestationInputStream;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.codestation.Filter;
import com.ibm.uclab.csrepl.http.HttpClientWrapper;
import com.torrotix.codestation2.common.aggregate.AggregateItem;

import java.io.FilterInputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads artifact sets from {url}/codestation/v1: GET artifactsets/{id} answers a zip of the set's
 * files, named by their paths in the set.
 */
public class CodestationClient implements AutoCloseable {
    public static final String API_PATH = "/codestation/v1";

    private final String url;
    private final HttpClientWrapper client;

    public CodestationClient(String url, HttpClientWrapper client) {
        this.url = url;
        this.client = client;
    }

    public void start() {
    }

    @Override
    public void close() throws IOException {
        client.close();
    }

    /**
     * @param filter the files to read (null: all)
     */
    public ArtifactSetReader openArtifactSet(UUID artifactSetId, Filter filter) throws IOException {
        ZipInputStream zip = new ZipInputStream(client.get(url + API_PATH + "/artifactsets/" + artifactSetId)
                .getEntity().getContent());
        return new ArtifactSetReader() {
            @Override
            public CodestationInputStream read() throws IOException {
                for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
                    if (!e.isDirectory() && (filter == null || filter.accept(e.getName()))) {
                        AggregateItem item = new AggregateItem(e.getName(), false, null, 0, e.getSize());
                        // closing one file leaves the rest of the zip to read
                        return new CodestationInputStream(new FilterInputStream(zip) {
                            @Override
                            public void close() {
                            }
                        }, new FileMetadata(item));
                    }
                }
                return null;
            }

            @Override
            public void close() throws IOException {
                zip.close();
            }
        };
    }
}
