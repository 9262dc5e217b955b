// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): AsmConnector over HTTP: GET {base}/clients/{client}/artifactsets/{id}/table (the table blob
// id as text) and GET {base}/clients/{client}/mappings (IDMappingReader lines).
package com.ibm.uclab.csrepl.asm;

import com.ibm.uclab.csrepl.http.HttpClientWrapper;
import com.ibm.uclab.csrepl.ptrstore.IDMappingReader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.UUID;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;

public class AsmConnectorHttp implements AsmConnector {
    private final HttpClientWrapper client;
    private final String baseUrl;

    public AsmConnectorHttp(HttpClientWrapper client, String baseUrl) {
        this.client = client;
        this.baseUrl = baseUrl;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
        try {
            client.close();
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public UUID getBlobId(UUID csClientId, UUID artifactSetId) throws IOException {
        try (CloseableHttpResponse r = client.get(baseUrl + "/clients/" + csClientId + "/artifactsets/" + artifactSetId
                + "/table")) {
            return UUID.fromString(EntityUtils.toString(r.getEntity()).trim());
        }
        catch (FileNotFoundException e) {
            return null;
        }
        catch (IllegalArgumentException e) {
            throw new IOException("bad table id for artifact set " + artifactSetId, e);
        }
    }

    @Override
    public IDMappingReader getMappingReader(UUID csClientId) throws IOException {
        CloseableHttpResponse r = client.get(baseUrl + "/clients/" + csClientId + "/mappings");
        return new IDMappingReader(r.getEntity().getContent());
    }
}
