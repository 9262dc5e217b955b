/*
 * Wraps an executed POST and its response: the caller reads the status and body, then calls close
 * to hand the connection back.
 */
package com.torrotix.codestation2.client.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

/**
 * The response of a {@link BasicPostRequest}; it holds the connection until closed.
 */
public class BasicPostResponse {

    private final HttpPost method;

    private final HttpResponse response;

    public BasicPostResponse(HttpPost method, HttpResponse response) {
        this.method = method;
        this.response = response;
    }

    public int getStatusCode() {
        return response.getStatusLine().getStatusCode();
    }

    public String getBodyAsString() throws IOException {
        // Reads the entity's content stream to its end, so call it once; null when the response
        // has no entity.
        return response.getEntity() == null ? null : EntityUtils.toString(response.getEntity());
    }

    public void close() {
        method.releaseConnection();
    }
}
