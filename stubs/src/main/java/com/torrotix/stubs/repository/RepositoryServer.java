// Stand-in for an artifact repository server (Artifactory- or Nexus-style file store), on loopback.
package com.torrotix.stubs.repository;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;

/**
 * Files under a folder, read with GET and stored with PUT at their path. A PUT answers 201 (Artifactory), or 204
 * below /repository/ (Nexus). With a user set, requests need that user's basic authentication. Settings:
 * -Drepository.port (8081, 0 = any free port), -Drepository.root (repository), -Drepository.user,
 * -Drepository.password.
 */
public class RepositoryServer {
    private final HttpServer server;
    private final Path root;
    private final String authorization;

    public RepositoryServer(int port, File root, String user, String password) throws IOException {
        this.root = root.getCanonicalFile().toPath();
        this.authorization = user == null ? null
                : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        RepositoryServer server = new RepositoryServer(Integer.getInteger("repository.port", 8081),
                new File(System.getProperty("repository.root", "repository")), System.getProperty("repository.user"),
                System.getProperty("repository.password"));
        System.out.println("[repository] listening on http://localhost:" + server.getPort() + " (files " + server.root + ")");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Path file = root.resolve(path.replaceAll("^/+", "")).normalize();
            if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, "Unauthorized");
            }
            else if (!file.startsWith(root) || file.equals(root)) {
                reply(exchange, 400, "Bad path " + path);
            }
            else if (exchange.getRequestMethod().equals("PUT")) {
                Files.createDirectories(file.getParent());
                Files.copy(exchange.getRequestBody(), file, StandardCopyOption.REPLACE_EXISTING);
                System.out.println("[repository] stored " + path);
                // A PUT gets an empty body here, whereas Artifactory's 201 answer to a deploy
                // carries a JSON description of the stored file.
                reply(exchange, path.startsWith("/repository/") ? 204 : 201, null);
            }
            else if (exchange.getRequestMethod().equals("GET") && Files.isRegularFile(file)) {
                // Downloads carry no Content-Type header, which a real repository server sends
                // with each file.
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file, out);
                }
            }
            else {
                reply(exchange, 404, "Not found " + path);
            }
        }
        finally {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
