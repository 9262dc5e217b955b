package com.torrotix.ud.client;

import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Calls the server's REST paths below its base URL (the steps' AH_WEB_URL) with basic authentication; the steps
 * pass the user "PasswordIsAuthToken" and the JSON-wrapped AUTH_TOKEN as the password. HTTPS is checked against
 * the JVM's trust store.
 */
abstract class RestClient {
    private final String baseUrl;
    private final String user;
    private final String password;

    RestClient(URI url, String user, String password) {
        this.baseUrl = url.toString().replaceAll("/+$", "");
        this.user = user;
        this.password = password;
    }

    /** The URI of the path with the query parameters given as name, value, name, value... */
    URI uri(String path, String... parameters) throws IOException {
        try {
            URIBuilder builder = new URIBuilder(baseUrl + path);
            for (int i = 0; i < parameters.length; i += 2) {
                builder.addParameter(parameters[i], parameters[i + 1]);
            }
            return builder.build();
        }
        catch (URISyntaxException e) {
            throw new IOException("Bad server URL " + baseUrl + path, e);
        }
    }

    /** Sends the form parameters, given as name, value, name, value..., as the request body. */
    static <T extends HttpEntityEnclosingRequestBase> T form(T request, String... parameters) {
        List<NameValuePair> pairs = new ArrayList<>();
        for (int i = 0; i < parameters.length; i += 2) {
            pairs.add(new BasicNameValuePair(parameters[i], parameters[i + 1]));
        }
        request.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
        return request;
    }

    /**
     * @return the response body, or null for 404 when notFoundIsNull
     * @throws IOException for any other status not 2xx, with the message "STATUS: BODY"
     */
    byte[] execute(HttpUriRequest request, boolean notFoundIsNull) throws IOException {
        HttpClientBuilder2 builder = new HttpClientBuilder2();
        builder.setPreemptiveAuthentication(true);
        builder.setUsername(user);
        builder.setPassword(password);
        try (CloseableHttpClient client = builder.buildClient();
                CloseableHttpResponse response = client.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
            if (status == HttpStatus.SC_NOT_FOUND && notFoundIsNull) {
                return null;
            }
            if (status < 200 || status >= 300) {
                throw new IOException(status + ": " + new String(body, StandardCharsets.UTF_8));
            }
            return body;
        }
    }

    String executeForText(HttpUriRequest request, boolean notFoundIsNull) throws IOException {
        byte[] body = execute(request, notFoundIsNull);
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }
}
