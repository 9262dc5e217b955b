/*
 * Posts a multipart request to a local JDK HttpServer that answers the first request with a
 * redirect; the request carries a query parameter, a header, two files and a text part. The
 * handler records each request's URI, authorization header and body. The test checks that the
 * redirected request reaches the same server with everything resent and that a non-ASCII file name
 * is encoded. It also checks that the logged request hides the header value.
 */
package com.torrotix.codestation2.client.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpHost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BasicPostRequestTest {

    @TempDir
    Path dir;

    @Test
    @SuppressWarnings("deprecation")
    void postsAMultipartFileAndFollowsARedirect() throws Exception {
        List<String> got = new CopyOnWriteArrayList<String>();
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            got.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Codestation-Authorization")
                    + "\n" + body);
            boolean first = exchange.getRequestURI().getPath().equals("/upload");
            if (first) {
                // The Location names another host, yet the test expects the follow-up request to
                // arrive at this server as /moved.
                exchange.getResponseHeaders().add("Location", "http://elsewhere/moved");
            }
            // Length -1 sends no response body.
            exchange.sendResponseHeaders(first ? 302 : 200, -1);
            exchange.close();
        });
        server.start();
        try {
            File file = Files.write(dir.resolve("a.txt"), "file-content".getBytes("UTF-8")).toFile();
            List<String> logged = new CopyOnWriteArrayList<String>();
            // Requests go to the HttpHost; the URI's host ignored is not contacted, and the first
            // recorded request is for its path /upload.
            BasicPostRequest request = new BasicPostRequest(new HttpHost("127.0.0.1", server.getAddress().getPort()),
                    URI.create("http://ignored/upload"), new DefaultHttpClient(), logged::add);
            request.addParameter("version", "1.0");
            request.addHeader("Codestation-Authorization", "secret");
            request.addFileMultiPart("a.txt", file);
            request.addFileMultiPart("\u00e9.txt", file);
            request.addStringMultiPart("note", "hello");
            // A missing file is rejected when it is added, before anything is sent.
            assertThrows(FileNotFoundException.class, () -> request.addFileMultiPart("x", new File(dir.toFile(), "x")));

            BasicPostResponse response = request.execute();
            assertEquals(200, response.getStatusCode());
            response.close();
            assertEquals(2, got.size());
            String moved = got.get(1);
            // After the redirect the query parameter and the authorization header are still
            // present, and the multipart body is sent again.
            assertTrue(moved.startsWith("/moved?version=1.0 secret\n"), moved);
            assertTrue(moved.contains("filename=\"a.txt\"") && moved.contains("file-content"), moved);
            // é is written as an RFC 2047 encoded word, its UTF-8 bytes C3 A9 in Q-encoding.
            assertTrue(moved.contains("filename=\"=?UTF-8?Q?=C3=A9.txt?=\""), moved);
            assertTrue(moved.contains("name=\"note\"") && moved.contains("hello"), moved);
            // The second logged message must show the header masked as **** and never its value.
            assertTrue(logged.get(1).contains("Codestation-Authorization=****") && !logged.get(1).contains("secret"));
        }
        finally {
            // Stops the server at once even when an assertion fails.
            server.stop(0);
        }
    }
}
