// Stand-in for the OSLC OAuth client library: a REST client that reads OSLC resources.
package com.torrotix.oslc;

import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.RestClient;

public class OslcOAuthDefaultClient {
    private final RestClient client;

    public OslcOAuthDefaultClient(RestClient client) {
        this.client = client;
    }

    /**
     * GET of the resource in the media type, announcing the OSLC core version.
     */
    public ClientResponse getResource(String url, String mediaType, String oslcCoreVersion) {
        return client.resource(url).accept(mediaType).header("OSLC-Core-Version", oslcCoreVersion).get();
    }
}
