/*
 * Tests the agent relay as child processes started from a copy of the example relay home. It runs
 * under the monitor with a worker, directly through Main in replication mode, as a lone upgrade
 * jar, and with broken configuration. server() fills a StubServer data directory with one artifact
 * set of two files, an accepted token and a test file. relayHome copies the example and appends
 * settings, replacing PORT with the running server's port, or 1 when no server is running. The
 * tests observe the relay through the server store's endpoints, posted results and uploaded logs,
 * and through files in the relay home. The class timeout bounds each test at 180 s.
 */
package com.torrotix.air.agentrelay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.uclab.csrepl.client.CodestationClient;
import com.ibm.uclab.csrepl.client.ops.Download;
import com.ibm.uclab.csrepl.exceptions.AuthenticationException;
import com.ibm.uclab.csrepl.http.HttpClientWrapper;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetRelayCommTestResultMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayConnectionTestMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayLogUploadRequestMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayRestartMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayShutdownMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayUpgradeMessage;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.stubs.server.StubServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The relay started from a copy of the example relay home, against the stand-in server. */
@Timeout(180)
class AgentRelayTest {
    /**
     * The only token the server accepts; it is written as the whole content of codestation-tokens.
     */
    private static final String TOKEN = "0f1e2d3c-4b5a-4978-8695-a4b3c2d1e0f9";
    /**
     * Id of the single artifact set the server serves.
     */
    private static final UUID SET = UUID.fromString("11111111-2222-4333-8444-555555555555");
    private static final RelayId RELAY = new RelayId("agentRelay-r1");
    private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    private static final String CP = System.getProperty("java.class.path");
    /**
     * Opens java.lang to unnamed modules in the relay's JVMs.
     */
    private static final String OPENS = "--add-opens=java.base/java.lang=ALL-UNNAMED";

    @TempDir
    Path tmp;

    /**
     * Stays null until server() runs, which relayHome and stopServer both check.
     */
    private StubServer server;

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** The stand-in server with one artifact set and one valid token. */
    private StubServer server() throws Exception {
        Path data = tmp.resolve("server");
        // The nested sub directory makes downloads cover a file below the set's top level.
        Files.createDirectories(data.resolve("artifactsets/" + SET + "/sub"));
        Files.createDirectories(data.resolve("files"));
        Files.write(data.resolve("artifactsets/" + SET + "/a.txt"), "hello".getBytes());
        Files.write(data.resolve("artifactsets/" + SET + "/sub/b.txt"), "world".getBytes());
        Files.write(data.resolve("codestation-tokens"), TOKEN.getBytes());
        Files.write(data.resolve("files/test.txt"), "test".getBytes());
        server = new StubServer(0, data.toFile());
        server.start();
        return server;
    }

    /** A copy of the example relay home with more settings (later ones win). */
    private Path relayHome(String name, String... settings) throws IOException {
        Path example = Paths.get("014_agentrelay/example/relay");
        Path home = tmp.resolve(name);
        try (Stream<Path> files = Files.walk(example)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, home.resolve(example.relativize(f).toString()));
            }
        }
        // Port 1 only fills the PORT placeholder when no server has been started.
        String port = server == null ? "1" : String.valueOf(server.getPort());
        // The settings are appended after the example's lines. Because Properties keeps the last
        // value of a repeated key, a setting here overrides the example: a=1 then a=2 yields a=2.
        Files.write(home.resolve("conf/agentrelay.properties"), String.join("\n", settings).replace("PORT", port)
                .getBytes(), java.nio.file.StandardOpenOption.APPEND);
        return home;
    }

    private static String connected(String... settings) {
        // The leading empty string makes the appended text start with a newline, so the first
        // setting begins its own line even when the example file does not end with one.
        return String.join("\n", "", "agentrelay.jms_proxy.id=r1", "agentcomm.server.uri=wss://localhost:PORT",
                "agentrelay.codestation.server_url=https://localhost:PORT", String.join("\n", settings));
    }

    /**
     * Binds port 0 to learn a free port, then closes the socket and returns the number for the
     * relay to use.
     */
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static Process start(Path home, Map<String, String> env, String... command) throws IOException {
        // Output overwrites out.txt in the home; env is added on top of the inherited environment.
        ProcessBuilder pb = new ProcessBuilder(command).directory(home.toFile()).redirectErrorStream(true)
                .redirectOutput(home.resolve("out.txt").toFile());
        pb.environment().putAll(env);
        return pb.start();
    }

    private static void await(BooleanSupplier condition, String what) throws InterruptedException {
        // Up to 600 polls of 100 ms, about 60 s; what names the condition in the failure message.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), what);
    }

    /** Waits for a relay start other than the one with the given invocation id; returns its id. */
    private UUID awaitRelay(UUID before) throws InterruptedException {
        // Matches only a RelayInitMessage whose invocation id differs from before; with before
        // null, equals is false, so any start counts.
        await(() -> server.getStore().endpoints.get(RELAY.getId()) instanceof RelayInitMessage
                && !((RelayInitMessage) server.getStore().endpoints.get(RELAY.getId())).getInvocationId().equals(before),
                "relay registered");
        return ((RelayInitMessage) server.getStore().endpoints.get(RELAY.getId())).getInvocationId();
    }

    private static Properties load(Path file) throws IOException {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            p.load(in);
        }
        return p;
    }

    /** Downloads the artifact set through the relay as the agent's CodestationHelper does. */
    private void download(int port, String token) throws IOException {
        // Credentials are sent preemptively with the first request, and certificates are not
        // checked.
        HttpClientBuilder2 builder = new HttpClientBuilder2();
        builder.setUsername("PasswordIsAuthToken");
        builder.setPassword(token);
        builder.setTrustAllCerts(true);
        builder.setPreemptiveAuthentication(true);
        HttpClientWrapper wrapper = new HttpClientWrapper(builder.buildClientPackage());
        wrapper.setTimeout(60000, 60000);
        // Each call downloads into a fresh directory, so the second download cannot pass on files
        // from the first.
        Path dest = Files.createTempDirectory(tmp, "agent");
        // Plain HTTP to the relay's listen port, not to the server; up to 5 download attempts.
        try (CodestationClient client = new CodestationClient("http://localhost:" + port, wrapper)) {
            client.start();
            Download op = new Download(client, dest.toFile(), SET);
            op.setMaxDownloadAttempts(5);
            op.run();
        }
        assertEquals("hello", new String(Files.readAllBytes(dest.resolve("a.txt"))));
        assertEquals("world", new String(Files.readAllBytes(dest.resolve("sub/b.txt"))));
    }

    /** Sends CONNECT target through the proxy: the status line, and for a tunnel the target's first line. */
    private static String connect(int proxyPort, String target) throws IOException {
        try (Socket s = new Socket("localhost", proxyPort)) {
            // Sends a raw CONNECT request and reads the status line.
            s.getOutputStream().write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n").getBytes());
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String status = in.readLine();
            // On 200 the header lines are skipped up to the blank line, and the next line is what
            // the target sent through the tunnel; on any other status only the status line is
            // returned.
            if (status.contains(" 200 ")) {
                while (!in.readLine().isEmpty()) {
                    // headers
                }
                return status + " " + in.readLine();
            }
            return status;
        }
    }

    /** An upgrade jar as the relay's build makes it, with an installer that records what it got. */
    private static byte[] upgradeJar() throws IOException {
        // The jar's main class is the version-check stub, and Installer-Directory names the
        // directory the installer script sits in.
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "com.torrotix.air.agentrelay.upgrade.UpgradeJavaVersionCheckStub");
        mf.getMainAttributes().putValue("Installer-Directory", "installer");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(out, mf)) {
            for (String c : new String[] {"Upgrade", "UpgradeJavaVersionCheckStub"}) {
                String name = "com/torrotix/air/agentrelay/upgrade/" + c + ".class";
                jar.putNextEntry(new JarEntry(name));
                // Both classes are copied from the test class path under their class-path names.
                try (InputStream in = AgentRelayTest.class.getResourceAsStream("/" + name)) {
                    in.transferTo(jar);
                }
            }
            // The script copies the file given as its first argument to upgraded.properties in its
            // working directory and writes a log beside itself.
            jar.putNextEntry(new JarEntry("installer/install-silent.sh"));
            jar.write("#!/bin/sh\ncp \"$1\" upgraded.properties\necho installed > \"$(dirname \"$0\")/agentrelay-install.log\"\n"
                    .getBytes());
        }
        return out.toByteArray();
    }

    @Test
    void relayUnderMonitorRegistersTunnelsServesArtifactsAndFollowsServerCommands() throws Exception {
        server();
        // The jar name matches the UCD_MW_UPGRADE_JAR value given to the monitor and the URL in
        // the upgrade message.
        Files.write(server.getDataDir().toPath().resolve("files/air-agentrelay-upgrade.jar"), upgradeJar());
        int proxyPort = freePort();
        int restPort = freePort();
        Path home = relayHome("relay", connected("agentrelay.http_proxy.port=" + proxyPort,
                "agentrelay.codestation.listen_url=http://localhost:" + restPort));
        // worker-classpath.conf gets one class-path entry per line.
        Files.write(home.resolve("conf/worker-classpath.conf"), CP.replace(':', '\n').getBytes());
        // worker-args.conf holds one worker JVM argument per line, ending with the launcher, its
        // class-path file, its arguments and the worker class.
        Files.write(home.resolve("conf/worker-args.conf"), String.join("\n", OPENS, "-cp", CP,
                "-Dlog4j2.configurationFile=conf/log4j2.xml", "com.torrotix.air.mw.worker.WorkerImplLauncher",
                "conf/worker-classpath.conf", "5000", AgentRelayWorker.class.getName()).getBytes());
        // The monitor gets the relay home, the worker arguments file and its remaining arguments
        // as they stand.
        Process monitor = start(home, Map.of("UCD_MW_UPGRADE_JAR", "air-agentrelay-upgrade.jar"), JAVA, "-cp", CP,
                "-DucdMonitorLogFilePath=var/log/monitor.log", "com.torrotix.air.mw.monitor.MonitorMain",
                home.toString(), "conf/worker-args.conf", "5000");
        // The loopback target for the tunnel check is closed when the try ends.
        try (ServerSocket target = new ServerSocket(0)) {
            UUID first = awaitRelay(null);
            // read returns null while the log is missing, and Objects.toString turns that into the
            // text null, so contains is always safe to call.
            await(() -> Objects.toString(read(home.resolve("var/log/agentrelay.out"))).contains("Started agent relay"),
                    "relay started");
            // the password moved to the secured file, scrambled
            assertNull(load(home.resolve("conf/agentrelay.properties")).getProperty("agentcomm.keystore.password"));
            assertTrue(CryptStringUtil.isEncrypted(
                    load(home.resolve("conf/secured-agentrelay.properties")).getProperty("agentcomm.keystore.password")));

            // CONNECT: a tunnel to a loopback target, 400 for a target without port, 502 when refused
            Thread t = new Thread(() -> {
                try (Socket s = target.accept(); OutputStream out = s.getOutputStream()) {
                    out.write("tunnel\n".getBytes());
                    s.getInputStream().read();
                }
                catch (IOException e) {
                    // test ends
                }
            });
            t.start();
            // Three cases: a port nobody listens on, taken from freePort, must give 502; a target
            // without a port must give 400; a reachable target must give 200 followed by its line
            // tunnel.
            assertEquals("HTTP/1.0 200 OK tunnel", connect(proxyPort, "localhost:" + target.getLocalPort()));
            assertEquals("HTTP/1.0 400 Bad Request", connect(proxyPort, "localhost"));
            assertEquals("HTTP/1.0 502 Bad Gateway", connect(proxyPort, "localhost:" + freePort()));

            // artifact sets pass through with the agent's credentials
            download(restPort, TOKEN);
            // A wrong token must fail with an authentication error, not download anything.
            assertThrows(AuthenticationException.class, () -> download(restPort, "wrong"));

            // a shutdown message is ignored; the connection test result is posted; logs are uploaded
            server.push(RELAY, new RelayShutdownMessage());
            RelayConnectionTestMessage test = new RelayConnectionTestMessage();
            test.setTestFileDownloadUrl("https://localhost:" + server.getPort() + "/files/test.txt");
            server.push(RELAY, test);
            // The result is posted under relay/<id>/commtest and must report OK.
            await(() -> server.getStore().posted.containsKey("relay/" + RELAY + "/commtest"), "test result");
            assertEquals("OK", ((SetRelayCommTestResultMessage) server.getStore().posted.get("relay/" + RELAY + "/commtest"))
                    .getApiTestResult());
            server.push(RELAY, new RelayLogUploadRequestMessage());
            await(() -> Objects.toString(server.getStore().getLog("relay/" + RELAY + "/agentrelay.out"))
                    .contains("Started agent relay"), "log uploaded");

            // restart and upgrade go to the monitor, which starts the relay again
            server.push(RELAY, new RelayRestartMessage());
            // The second start must carry a new invocation id.
            UUID second = awaitRelay(first);
            RelayUpgradeMessage upgrade = new RelayUpgradeMessage();
            upgrade.setUpgradeJarUrl("https://localhost:" + server.getPort() + "/files/air-agentrelay-upgrade.jar");
            server.push(RELAY, upgrade);
            // The upgrade starts a third relay. The recorded agentrelay.home must be the real home
            // path, and both the installer directory and the jar must be gone.
            awaitRelay(second);
            assertEquals(home.toRealPath().toString(), load(home.resolve("upgraded.properties")).getProperty("agentrelay.home"));
            assertFalse(Files.exists(home.resolve("installer")));
            assertFalse(Files.exists(home.resolve("air-agentrelay-upgrade.jar")));

            // The monitored home is stopped through a shutdown file at its top level, and the
            // monitor must exit with 0.
            Files.createFile(home.resolve("shutdown"));
            assertTrue(monitor.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, monitor.exitValue());
        }
        finally {
            monitor.destroyForcibly();
        }
    }

    @Test
    void relayInReplicationModeServesFromTheChunkCacheAndStopsOnShutdownFile() throws Exception {
        server();
        int restPort = freePort();
        Path home = relayHome("cache", connected("agentrelay.http_proxy.port=" + freePort(),
                "agentrelay.codestation.listen_url=http://localhost:" + restPort,
                "agentrelay.codestation.enable_replication=true", "agentrelay.codestation.server_password=" + TOKEN));
        // Started directly through Main, with no monitor.
        Process relay = start(home, Map.of(), JAVA, OPENS, "-cp", CP, "-Dlog4j2.configurationFile=conf/log4j2.xml",
                Main.class.getName());
        try {
            awaitRelay(null);
            await(() -> Objects.toString(read(home.resolve("var/log/agentrelay.out"))).contains("Started agent relay"),
                    "relay started");
            download(restPort, TOKEN);
            // After downloading the two-file set, the cache must hold exactly two files ending in
            // .000000000.
            try (Stream<Path> files = Files.walk(home.resolve("var/repository/cache"))) {
                assertEquals(2, files.filter(f -> f.getFileName().toString().endsWith(".000000000")).count());
            }
            assertThrows(AuthenticationException.class, () -> download(restPort, "wrong"));
            // credentials that are not Base64 get the challenge, not a server error
            HttpURLConnection bad = (HttpURLConnection) new URL("http://localhost:" + restPort
                    + "/codestation/v1/artifactsets/" + SET).openConnection();
            bad.setRequestProperty("Authorization", "Basic %%%");
            // getResponseCode sends the request; the answer must be 401.
            assertEquals(401, bad.getResponseCode());

            // In this mode the shutdown file is var/shutdown, and the relay must exit with 0
            // within 30 s.
            Files.createFile(home.resolve("var/shutdown"));
            assertTrue(relay.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, relay.exitValue());
        }
        finally {
            relay.destroyForcibly();
        }
    }

    /**
     * Returns null when the file is missing or unreadable, so callers can poll files that do not
     * exist yet.
     */
    private static String read(Path file) {
        try {
            return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        }
        catch (IOException e) {
            return null;
        }
    }

    @Test
    void upgradeRunsInARelayHomeWithAPlusInItsPath() throws Exception {
        // The plus sign is placed in the relay home's directory name.
        Path home = relayHome("relay+1");
        Files.write(home.resolve("air-agentrelay-upgrade.jar"), upgradeJar());
        // The jar is run with its own file name as its argument, in the relay home.
        Process upgrade = start(home, Map.of(), JAVA, "-jar", "air-agentrelay-upgrade.jar", "air-agentrelay-upgrade.jar");
        assertTrue(upgrade.waitFor(60, TimeUnit.SECONDS));
        // On failure the message shows the upgrade's output.
        assertEquals(0, upgrade.exitValue(), read(home.resolve("out.txt")));
        assertEquals(home.toRealPath().toString(), load(home.resolve("upgraded.properties")).getProperty("agentrelay.home"));
    }

    @Test
    void relayExitsOnConfigErrors() throws Exception {
        Path noServer = relayHome("no-server");
        Path noCodestation = relayHome("no-codestation");
        Path conf = Paths.get("conf/agentrelay.properties");
        // Replacing the key name with # turns its line into a comment: agentcomm.server.uri=x
        // becomes #=x, so the key is gone.
        Files.write(noServer.resolve(conf), Files.readString(noServer.resolve(conf)).replace("agentcomm.server.uri", "#").getBytes());
        Files.write(noCodestation.resolve(conf), Files.readString(noCodestation.resolve(conf))
                .replace("agentrelay.codestation.server_url", "#").getBytes());
        Process a = start(noServer, Map.of(), JAVA, OPENS, "-cp", CP, Main.class.getName());
        Process b = start(noCodestation, Map.of(), JAVA, OPENS, "-cp", CP, Main.class.getName());
        assertTrue(a.waitFor(60, TimeUnit.SECONDS));
        assertTrue(b.waitFor(60, TimeUnit.SECONDS));
        // Each relay must exit with 1 and print the matching configuration error to its out.txt,
        // which is also the failure message.
        assertEquals(1, a.exitValue());
        assertEquals(1, b.exitValue());
        assertTrue(read(noServer.resolve("out.txt")).contains("Invalid configuration: invalid server URL: agentcomm.server.uri"),
                read(noServer.resolve("out.txt")));
        assertTrue(read(noCodestation.resolve("out.txt")).contains("Invalid configuration: Server codestation URL not defined"),
                read(noCodestation.resolve("out.txt")));
    }
}
