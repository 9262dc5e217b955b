// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): BmConnector2 over HTTP: GET {base}/clients/{client}/blobs/{id} with a Range header; the
// answer (206, or 200 for the whole blob) carries Content-Range.
package com.ibm.uclab.csrepl.bm;

import com.ibm.uclab.csrepl.http.HttpClientWrapper;
import com.ibm.uclab.csrepl.http.range.ByteContentRange;
import com.ibm.uclab.csrepl.http.range.ByteRange;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.message.BasicHeader;

public class BmConnectorHttp implements BmConnector, BmConnector2 {
    private final HttpClientWrapper client;
    private final String baseUrl;

    public BmConnectorHttp(HttpClientWrapper client, String baseUrl) {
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
    public BlobByteRangeResult openBlobByteRange(UUID csClientId, UUID blobId, ByteRange range) throws IOException {
        CloseableHttpResponse r;
        try {
            r = client.get(baseUrl + "/clients/" + csClientId + "/blobs/" + blobId, new BasicHeader("Range", range.toString()));
        }
        catch (FileNotFoundException e) {
            return null;
        }
        try {
            Header h = r.getFirstHeader("Content-Range");
            ByteContentRange got;
            if (h != null) {
                got = ByteContentRange.parse(h.getValue());
            }
            else {
                long length = r.getEntity().getContentLength();
                got = new ByteContentRange(0, length - 1, length);
            }
            return new BlobByteRangeResult(got, r.getEntity().getContent());
        }
        catch (RuntimeException | IOException e) {
            r.close();
            throw e;
        }
    }
}
