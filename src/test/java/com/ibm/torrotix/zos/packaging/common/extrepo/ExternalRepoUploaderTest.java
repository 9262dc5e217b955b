/*
 * Runs an upload against a local JDK HTTP server that records what it receives and checks the
 * stored body, credentials and download URL. It then checks that the validator rejects inputs for
 * two other repository types.
 */
package com.ibm.torrotix.zos.packaging.common.extrepo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExternalRepoUploaderTest {

    /**
     * Fixed credentials and repository name libs, with no raw directory and no proxy; only the
     * repository type and URL vary.
     */
    private static ExternalRepoInputs inputs(String type, String url) {
        return new ExternalRepoInputs() {
            public String getUsername() { return "user"; }
            public String getPassword() { return "pw"; }
            public String getUrl() { return url; }
            public String getRepositoryType() { return type; }
            public String getRepositoryName() { return "libs"; }
            public String getRawDirectory() { return null; }
            public String getHttpProxyHost() { return null; }
            public int getHttpProxyPort() { return 0; }
        };
    }

    @Test
    void putsTheVersionZipIntoTheRepositoryAfterValidation(@TempDir Path dir) throws Exception {
        Map<String, byte[]> store = new ConcurrentHashMap<>();
        // Port 0 lets the system pick a free port, read back below to build the URL.
        HttpServer repository = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        repository.createContext("/", exchange -> {
            // Each request's body is stored under its method and path. The Authorization header
            // goes under auth, and String.valueOf turns a missing header into the text null.
            store.put(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(), exchange.getRequestBody().readAllBytes());
            store.put("auth", String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).getBytes());
            // Status 201 with length -1 sends no response body.
            exchange.sendResponseHeaders(201, -1);
            exchange.close();
        });
        repository.start();
        String url = "http://127.0.0.1:" + repository.getAddress().getPort();
        try {
            ExternalRepoInputs inputs = inputs("ARTIFACTORY", url);
            new ExternalRepoInputsValidator(inputs).validate();
            ExternalRepoUploader uploader = new ExternalRepoUploader(inputs, Files.write(dir.resolve("v.zip"), "zip".getBytes()).toString(), "1.0");
            uploader.upload();
            // The zip is PUT at the repository name followed by the version with a .zip suffix.
            assertArrayEquals("zip".getBytes(), store.get("PUT /libs/1.0.zip"));
            assertEquals("Basic " + Base64.getEncoder().encodeToString("user:pw".getBytes()), new String(store.get("auth")));
            assertEquals(url + "/libs/1.0.zip", uploader.getUrlToDownloadZip());
        }
        finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            repository.stop(0);
        }
        // These checks need no server: one type reports a missing input with these inputs, and
        // another is not supported.
        assertThrows(MissingExternalRepoInputException.class, () -> new ExternalRepoInputsValidator(inputs("NEXUS", url)).validate());
        assertThrows(UnsupportedExternalRepoTypeException.class, () -> new ExternalRepoInputsValidator(inputs("MAVEN", url)).validate());
    }
}
