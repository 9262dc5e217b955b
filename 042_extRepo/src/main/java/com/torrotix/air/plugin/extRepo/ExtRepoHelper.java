package com.torrotix.air.plugin.extRepo;

import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;

public class ExtRepoHelper {
    /**
     * Shared by every createClient call, so credentials set once stay on the builder for clients
     * built later.
     */
    final static private HttpClientBuilder builder = new HttpClientBuilder();
    private static CloseableHttpClient client;

    /**
     * Must run before getOkResponse, which sends every request through the client stored here.
     */
    public static void createClient() {
        client = builder.buildClient();
    }

    /**
     * Creates a shared HTTP client, using preemptive authentication, to be used for all requests.
     * @param username user name sent with each request
     * @param password password sent with each request
     */
    public static void createClient(String username, String password) {
        // Settings go on the builder before the client is built, because buildClient reads them at
        // that point.
        builder.setPreemptiveAuthentication(true);
        builder.setUsername(username);
        builder.setPassword(password);
        createClient();
    }

    /**
     * A wrapper method to send a GET request to a URL path. A status other than 200
     * is reported but the response is still returned.
     * @param urlPath path used in request
     * @return the response from the GET request, or null if the request failed
     */
    public static HttpResponse getOkResponse(String urlPath) {
        HttpResponse response = null;
        HttpGet get = new HttpGet(urlPath);
        get.addHeader("accept", "application/json");
        try {
            response = client.execute(get);
            // Check the response was ok
            if (response.getStatusLine().getStatusCode() != 200) {
                // Thrown only to reach the catch below, which logs it; the non-200 response is
                // still returned.
                throw new IOException(
                        "Bad request status code"
                                + response.getStatusLine().getStatusCode()
                                + response.toString().replace("\n", ""));
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return response;
    }

    public static File downloadZOSZip(String urlPath) {
        File tempFile = null;
        try {
            System.out.println("[action]  Attempting to download zOS package...");

            HttpResponse response = getOkResponse(urlPath);
            if (response == null || response.getStatusLine().getStatusCode() != 200) {
                return null;
            }
            tempFile = File.createTempFile("zOS-", ".zip");
            try (InputStream is = response.getEntity().getContent();
                    FileOutputStream fos = new FileOutputStream(tempFile)) {
                int read = 0;
                byte[] buffer = new byte[32768];
                // Copies in 32 KiB chunks until read reports end of stream.
                while ((read = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, read);
                }
            }

        }
        catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }

        // Null if the request failed or the temp file could not be created; after a later I/O error the file may hold
        // only part of the download.
        return tempFile;
    }
}
