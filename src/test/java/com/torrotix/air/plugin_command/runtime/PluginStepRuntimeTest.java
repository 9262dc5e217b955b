/*
 * Runs a plugin step through two entry points. PluginCommandRuntimeCli reads the plugin from a zip
 * or a cache directory, and AutomationPluginRuntime with FetcherHttp downloads the zip and its
 * hash from a local HTTP server. Each run reads input and environment properties files and writes
 * output properties and logs into the temporary directory. The tests check Status, exitCode, the
 * greeting output and the log text. Failure cases are a missing required property and a zip whose
 * served hash does not match, and one case puts an unrelated directory in the cache.
 */
package com.torrotix.air.plugin_command.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.torrotix.air.plugin_command.cli.PluginCommandRuntimeCli;
import com.torrotix.air.plugin_command.xml.AutomationPluginRuntimeMarshallEngine;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginStepRuntimeTest {

    @TempDir
    Path tmp;

    /** Zips the example plugin (054_plugincommand/examples/hello). */
    private File helloZip() throws Exception {
        // Each file, read relative to the working directory, is stored under its bare name at the
        // root of the zip.
        File zip = tmp.resolve("hello.zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[] {"plugin.xml", "hello.sh"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(Files.readAllBytes(Path.of("054_plugincommand/examples/hello", name)));
            }
        }
        return zip;
    }

    private File props(String name, String text) throws Exception {
        File file = tmp.resolve(name).toFile();
        Files.writeString(file.toPath(), text);
        return file;
    }

    /**
     * Builds the full argument list for plugin hello, version 1, step Say hello. The two trailing
     * strings choose the plugin source: -z with a zip file or -c with a cache directory. in.props
     * is only named here, so each test must write it before calling, while env.props is always
     * rewritten empty.
     */
    private Properties cli(String... source) throws Exception {
        String[] args = {"-p", "hello", "-v", "1", "-s", "Say hello", "-ip", tmp + "/in.props",
            "-ep", props("env.props", "").getPath(), "-op", tmp + "/out.props",
            "-ol", tmp + "/out.log", "-el", tmp + "/err.log", "-w", tmp.toString(), source[0], source[1]};
        PluginCommandRuntimeCli cli = new PluginCommandRuntimeCli(args);
        cli.run();
        return cli.getOutputProperties();
    }

    @Test
    void cliRunsStepFromPluginZip() throws Exception {
        props("in.props", "name=World\n");
        Properties out = cli("-z", helloZip().getPath());
        assertEquals("Success", out.getProperty("Status"));
        assertEquals("0", out.getProperty("exitCode"));
        assertEquals("Hello, World!", out.getProperty("greeting"));
        // The output log holds the step's standard output, including its trailing newline.
        assertEquals("Hello, World!\n", Files.readString(tmp.resolve("out.log")));
    }

    @Test
    void cliStepFromCacheEndsAsTheCodeSays() throws Exception {
        File cache = tmp.resolve("cache").toFile();
        cache.mkdir();
        // The zip is named from the plugin id and version given on the command line, hello and 1.
        IO.copy(helloZip(), new File(cache, "hello_1.zip"));
        // With exitWith=3 the run reports exitCode 3 and Status Failure, not an exception.
        props("in.props", "name=World\nexitWith=3\n");
        Properties out = cli("-c", cache.getPath());
        assertEquals("3", out.getProperty("exitCode"));
        assertEquals("Failure", out.getProperty("Status"));

        // The rewritten in.props no longer sets name, so the second run throws and the error log
        // names the missing required property.
        props("in.props", "exitWith=0\n");
        assertThrows(RuntimeException.class, () -> cli("-c", cache.getPath()));
        assertTrue(Files.readString(tmp.resolve("err.log"))
                .contains("required but have missing values: name"));
    }

    @Test
    void cliSkipsBadlyNamedCacheDirectory() throws Exception {
        File cache = tmp.resolve("cache").toFile();
        // A directory whose name has no version part sits beside the zip, and the run must still
        // succeed.
        new File(cache, "notes_for_me").mkdirs();
        IO.copy(helloZip(), new File(cache, "hello_1.zip"));
        props("in.props", "name=World\n");
        assertEquals("Success", cli("-c", cache.getPath()).getProperty("Status"));
    }

    @Test
    void agentRunnerFetchesPluginOverHttpAndMasksSecrets() throws Exception {
        byte[] zip = Files.readAllBytes(helloZip().toPath());
        // The hash is the zip's SHA-256 as 64 zero-padded lowercase hex digits. It is kept in a
        // one-element array so the handler lambda sees the value swapped in later.
        String[] hash = {String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(zip)))};
        // Port 0 lets the system choose a free port, which is read back from getAddress when
        // building the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/plugins/", exchange -> {
            // Any path ending in .hash gets the current hash text; every other path under
            // /plugins/ gets the zip bytes.
            byte[] body = exchange.getRequestURI().getPath().endsWith(".hash") ? hash[0].getBytes() : zip;
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            File plugins = Files.createDirectory(tmp.resolve("plugins")).toFile();
            FetcherHttp fetcher = new FetcherHttp(plugins, HttpClients.createDefault());
            AutomationPluginRuntime runtime = new AutomationPluginRuntime(fetcher,
                    AutomationPluginRuntimeMarshallEngine.getInstance());
            Properties env = new Properties();
            // WEB_URL in the environment properties is the only place the local server's address
            // is handed to the runtime.
            env.setProperty("WEB_URL", url);
            Properties in = new Properties();
            in.setProperty("name", "World");
            // Listing World as a secure value makes the output log show the name as **** in place
            // of the plain text.
            AutomationPluginRunnable runner = runtime.getPluginRunner().withPluginId("hello")
                    .withPluginVersion(1L).withCommandName("Say hello").withInputProperties(in)
                    .withEnvironmentProperties(env).withInputPropFile(props("in.props", ""))
                    .withEnvPropFile(props("env.props", "")).withOutputPropFile(tmp.resolve("out.props").toFile())
                    .withWorkingDirectory(tmp.toFile()).withOutputLog(tmp.resolve("out.log").toFile())
                    .withErrorLogFile(tmp.resolve("err.log").toFile()).withSecureValues(Set.of("World"))
                    .withStepExecutionInfo(new StepExecutionInfo(UUID.randomUUID()));
            runner.run();
            assertEquals("Success", runner.getOutputProperties().getProperty("Status"));
            assertEquals("Hello, ****!\n", Files.readString(tmp.resolve("out.log")));

            // a zip that does not match its hash is refused
            hash[0] = "0".repeat(64);
            // This run uses the same fetcher and plugins directory as the successful one. With the
            // served hash changed to zeros it fails, and the cause must be a FetcherException.
            RuntimeException e = assertThrows(RuntimeException.class,
                    () -> runtime.getPluginRunner().withPluginId("hello").withPluginVersion(1L)
                            .withCommandName("Say hello").withInputProperties(in).withEnvironmentProperties(env)
                            .withInputPropFile(tmp.resolve("in.props").toFile())
                            .withEnvPropFile(tmp.resolve("env.props").toFile())
                            .withOutputPropFile(tmp.resolve("out.props").toFile()).withWorkingDirectory(tmp.toFile())
                            .withOutputLog(tmp.resolve("out.log").toFile())
                            .withErrorLogFile(tmp.resolve("err.log").toFile())
                            .withStepExecutionInfo(new StepExecutionInfo(UUID.randomUUID())).run());
            assertTrue(e.getCause() instanceof FetcherException);
        }
        finally {
            // Stopping with delay 0 frees the port even when an assertion above has failed.
            server.stop(0);
        }
    }
}
