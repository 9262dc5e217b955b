/*
 * End-to-end tests that start the example agent, its monitor and dummy agents as child processes
 * against an in-process StubServer. They drive the processes by queuing commands and pushing JSON
 * messages, then check what they write to disk and report back. agentHome builds a runnable agent
 * home from the example tree. start and java launch processes with this JDK's home, class path and
 * library path in the environment. Besides files on disk, the tests observe agents through the
 * server store: endpoints holds each connected agent's init message, while posted, logs and
 * messages hold what agents sent. await polls a condition every 100 ms for up to about 30 s.
 */
package com.torrotix.air.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.agent.upgrade.Stage1Test;
import com.torrotix.air.agent.keystore.EncryptionKeyStoreHandler;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetAgentCommTestResultMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetAgentPropertiesMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.JavaHomeListMessage;
import com.torrotix.encryption.keystore.EncryptionKeyStoreUtil;
import com.torrotix.stubs.server.StubServer;

import java.io.File;
import java.io.InputStream;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentTest {
    /**
     * Both example trees are resolved against the working directory of the test run.
     */
    private static final Path EXAMPLE = Paths.get("009_air/examples/agent");
    private static final Path PLUGIN = Paths.get("054_plugincommand/examples/hello");
    /**
     * Taken from the test JVM so child processes run the same JDK and classes.
     */
    private static final String JAVA_HOME = System.getProperty("java.home");
    private static final String CP = System.getProperty("java.class.path");

    /**
     * The example agent started by its script: registers, runs plugin steps and the Java home
     * commands, answers the server's messages (restarting, moving to a new server URI and upgrading
     * from a downloaded jar start it again) and stops on the shutdown file.
     */
    @Test
    void agentRunsStepsAndJavaHomeCommandsAndAnswersServerMessages(@TempDir Path dir) throws Exception {
        // Port 0 gives the stub server a free port; its data directory lives in the temp
        // directory.
        StubServer server = new StubServer(0, dir.resolve("server").toFile());
        server.start();
        // Declared outside the try so the finally block can kill the most recently seen agent
        // process by pid; it stays null if no agent ever connected.
        AgentInitMessage init = null;
        try {
            Files.createDirectories(dir.resolve("server/plugins"));
            // Packages the example plugin's two files into a zip under server/plugins before the
            // agent starts.
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("server/plugins/hello_1.zip")))) {
                for (String name : new String[] {"plugin.xml", "hello.sh"}) {
                    zip.putNextEntry(new ZipEntry(name));
                    zip.write(Files.readAllBytes(PLUGIN.resolve(name)));
                }
            }
            Path home = agentHome(dir, server);
            // The Process object is not kept; the agent is later stopped through its shutdown
            // file, or killed by the pid from its init message.
            start(home.resolve("bin/agent"), dir);
            // With null as previous, any first connection counts.
            init = awaitInit(server, null);
            AgentId id = init.getId();
            Properties installed = new Properties();
            try (InputStream in = Files.newInputStream(home.resolve("conf/agent/installed.properties"))) {
                installed.load(in);
            }
            // The id the agent reports must be the one recorded in its installed properties.
            assertEquals(installed.getProperty("locked/agent.id"), id.getId());
            assertTrue(init.getFeatures().isSupported("compact"));
            assertTrue(Files.isRegularFile(home.resolve("conf/agent.keystore")));
            // The client list is the failure message, so a mismatch shows which certificate
            // subjects the server did see.
            assertTrue(server.getStore().clients.contains("CN=ucd-agent-" + id.getId()),
                    server.getStore().clients.toString());

            // run queues the command and returns only after its logs are uploaded, so outcome and
            // output properties are final here.
            AgentCommandMessage ok = run(server, id, "hello", "Say hello", Collections.singletonMap("name", "World"));
            assertEquals(CommandOutcome.SUCCESS, ok.getOutcome());
            assertEquals("Hello, World!", ok.getOutputProps().get("greeting"));
            assertTrue(server.getStore().getLog("command/" + ok.getId() + "/stdOut.txt").contains("Hello, World!"));
            // exitWith 3 makes the step fail, and the agent must report the exit code 3 as an
            // output property.
            Map<String, String> failing = new HashMap<String, String>();
            failing.put("name", "Moon");
            failing.put("exitWith", "3");
            AgentCommandMessage failed = run(server, id, "hello", "Say hello", failing);
            assertEquals(CommandOutcome.FAILURE, failed.getOutcome());
            assertEquals("3", failed.getOutputProps().get("exitCode"));

            // a JDK-like package: this JDK's launcher and release file (libraries from LD_LIBRARY_PATH)
            UUID pkgId = UUID.randomUUID();
            Path jdk = Files.createDirectories(dir.resolve("pkg/jdk/bin"));
            // The release file goes one level above bin, into pkg/jdk, beside the copied
            // launcher's bin directory.
            Files.copy(Paths.get(JAVA_HOME, "bin/java"), jdk.resolve("java")).toFile().setExecutable(true);
            Files.copy(Paths.get(JAVA_HOME, "release"), jdk.getParent().resolve("release"));
            Path set = Files.createDirectories(dir.resolve("server/artifactsets/" + pkgId));
            // tar runs as an external process with its output inherited; the archive's top
            // directory is jdk.
            new ProcessBuilder("tar", "czf", set.resolve("jdk.tar.gz").toString(), "-C", dir.resolve("pkg").toString(),
                    "jdk").inheritIO().start().waitFor();
            // Token t1 is the one run places in AUTH_TOKEN for every command.
            Files.write(dir.resolve("server/codestation-tokens"), "t1\n".getBytes());
            Map<String, String> install = new HashMap<String, String>();
            install.put("javaPackageId", pkgId.toString());
            install.put("serverUrl", "https://localhost:" + server.getPort());
            assertEquals(CommandOutcome.SUCCESS, run(server, id, ".internal", "installJavaPackage", install).getOutcome());
            // The first entry of javahomes is taken as the installed package, and its name must
            // start with jdk-.
            String member = Files.list(home.resolve("javahomes")).findFirst().get().getFileName().toString();
            assertTrue(member.startsWith("jdk-"), member);
            // The last message the server received must be the Java home list, whose first member
            // is that package.
            assertEquals(member, ((JavaHomeListMessage) last(server)).getJavaHomeInfoList().getMembers().get(0).getName());
            assertEquals(CommandOutcome.SUCCESS, javaCommand(server, id, "setJavaHome", "javaHome", member));
            // The first line of javahome.conf holds the full path of the selected Java home.
            assertEquals(home.resolve("javahomes/" + member).toString(),
                    Files.readAllLines(home.resolve("conf/agent/javahome.conf")).get(0));
            // in use: not removed
            assertEquals(CommandOutcome.FAILURE, javaCommand(server, id, "uninstallJavaPackage", "javaPackageName", member));
            // Switching back to the test JDK leaves the package unused, so the uninstall that
            // failed before now succeeds and leaves javahomes empty.
            assertEquals(CommandOutcome.SUCCESS, javaCommand(server, id, "setJavaHome", "javaHome", JAVA_HOME));
            assertEquals(CommandOutcome.SUCCESS, javaCommand(server, id, "uninstallJavaPackage", "javaPackageName", member));
            assertEquals(0, home.resolve("javahomes").toFile().list().length);

            // The upgrade jar is written into server/files, where the AgentUpgrade message later
            // points its download URL.
            Stage1Test.upgradeJar(Files.createDirectories(dir.resolve("server/files")), true);
            Files.write(dir.resolve("server/files/test.txt"), "test".getBytes());
            // Each push asserts that the server delivered the message; the last, of an unknown
            // type, is checked in the agent's log at the end.
            push(server, id, "{\"type\":\"AgentLicenseUpdate\",\"swidTagName\":\"agent.swidtag\",\"swidTagText\":\"<tag/>\"}");
            push(server, id, "{\"type\":\"AgentLogUploadRequest\"}");
            push(server, id, "{\"type\":\"AgentConnectionTest\",\"testFileDownloadUrl\":\"https://localhost:"
                    + server.getPort() + "/files/test.txt\",\"serverTestStart\":1}");
            push(server, id, "{\"type\":\"PropertyCookieMismatch\"}");
            push(server, id, "{\"type\":\"NoSuchMessage\"}");
            Path swid = home.resolve("properties/version/agent.swidtag");
            // Waits for all four effects together: the swid tag file, the uploaded agent.out, the
            // connection test result and the properties post.
            await(() -> Files.exists(swid) && server.getStore().getLog("agent/" + id + "/agent.out") != null
                    && server.getStore().posted.containsKey("agent/" + id + "/commtest")
                    && server.getStore().posted.containsKey("agent/" + id + "/properties"));
            assertEquals("<tag/>", new String(Files.readAllBytes(swid)));
            assertTrue(server.getStore().getLog("agent/" + id + "/agent.out").contains("Agent started"));
            SetAgentCommTestResultMessage test = (SetAgentCommTestResultMessage) server.getStore().posted.get("agent/" + id + "/commtest");
            assertEquals("OK", test.getApiTestResult());
            SetAgentPropertiesMessage props = (SetAgentPropertiesMessage) server.getStore().posted.get("agent/" + id + "/properties");
            assertEquals(home.toString(), props.getProperties().get("AGENT_HOME"));
            // The properties post must carry the property cookie from the agent's init message.
            assertEquals(init.getPropertyCookie(), props.getPropertyCookie());

            push(server, id, "{\"type\":\"AgentRestart\"}");
            // awaitInit waits until the endpoint entry is a different object from init; the
            // different pid shows a new process.
            AgentInitMessage restarted = awaitInit(server, init);
            assertNotEquals(init.getPid(), restarted.getPid());

            String uri = "wss://127.0.0.1:" + server.getPort();
            // After the new server URI arrives the agent reconnects, and the URI must be persisted
            // as agentcomm.server.uri.
            push(server, id, "{\"type\":\"UpdateWebConfiguration\",\"serverUri\":\"" + uri
                    + "\",\"verifyId\":\"88210b3d-96d6-416e-a8f9-04eb35586bf8\",\"threshold\":1}");
            init = awaitInit(server, restarted);
            installed = new Properties();
            try (InputStream in = Files.newInputStream(home.resolve("conf/agent/installed.properties"))) {
                installed.load(in);
            }
            assertEquals(uri, installed.getProperty("agentcomm.server.uri"));

            // The init message after the move is kept so the reconnection after the upgrade can be
            // told apart from it.
            AgentInitMessage moved = init;
            push(server, id, "{\"type\":\"AgentUpgrade\",\"upgradeJarUrl\":\"https://localhost:" + server.getPort()
                    + "/files/air-agentupgrade.jar\"}");
            init = awaitInit(server, moved);
            // The expected path uses the real path of home, so symbolic links in the temp
            // directory do not break the match.
            assertEquals("upgraded " + home.toRealPath() + " greeting=hello",
                    new String(Files.readAllBytes(home.resolve("upgraded.txt"))));

            // The shutdown file is created in bin; the wait then treats a pid with no live
            // process, or no process at all, as stopped.
            Files.createFile(home.resolve("bin/shutdown"));
            long pid = init.getPid();
            await(() -> !ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false));
            assertTrue(new String(Files.readAllBytes(home.resolve("var/log/agent.out")))
                    .contains("Ignoring message of unknown type from server: type=NoSuchMessage"));
        }
        finally {
            // Forcibly ends the last known agent process if it is still running after a failure.
            if (init != null) {
                ProcessHandle.of(init.getPid()).ifPresent(ProcessHandle::destroyForcibly);
            }
            server.stop();
        }
    }

    /** AgentMonitor runs the agent as its worker and restarts it on -restart; both stop on the server's word. */
    @Test
    void monitorRunsRestartsAndStopsTheAgentWorker(@TempDir Path dir) throws Exception {
        StubServer server = new StubServer(0, dir.resolve("server").toFile());
        server.start();
        Process monitor = null;
        try {
            Path bin = agentHome(dir, server).resolve("bin");
            // The monitor runs in bin, with output appended to monitor.out; its arguments are
            // passed as they stand.
            monitor = java(bin, dir.resolve("monitor.out"), "com.torrotix.air.agent.AgentMonitor", "..", "worker-args.conf", "5000");
            AgentInitMessage init = awaitInit(server, null);
            // A second monitor invocation with -restart must exit with 0 and cause the worker to
            // restart.
            assertEquals(0, java(bin, dir.resolve("restart.out"), "com.torrotix.air.agent.AgentMonitor", "-restart").waitFor());
            AgentInitMessage restarted = awaitInit(server, init);
            assertNotEquals(init.getPid(), restarted.getPid());
            // An agent run as the monitor's worker must not report compact support, unlike the
            // script-started agent.
            assertFalse(init.getFeatures().isSupported("compact"));
            // The shutdown goes to the restarted worker's id; the monitor itself must then exit
            // with 0 within 30 s.
            push(server, restarted.getId(), "{\"type\":\"AgentShutdown\"}");
            assertTrue(monitor.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, monitor.exitValue());
        }
        finally {
            if (monitor != null) {
                monitor.destroyForcibly();
            }
            server.stop();
        }
    }

    /** NettyDummyAgentMain writes the dummy agents' keystores, then connects them; they run shell steps. */
    @Test
    void dummyAgentsConnectAndRunSteps(@TempDir Path dir) throws Exception {
        StubServer server = new StubServer(0, dir.resolve("server").toFile());
        server.start();
        Process dummies = null;
        try {
            // count=2 and the agent home prefix under the temp directory configure the dummy
            // agents; serverPort points them at the stub server.
            Files.write(dir.resolve("dummy.properties"), ("count=2\nserverPort=" + server.getPort() + "\nagentHomePrefix="
                    + dir.resolve("agent-") + "\n").getBytes());
            String main = "com.torrotix.air.agent.dummy.NettyDummyAgentMain";
            // The first run only writes keystores under certs and must exit with 0 before the
            // agents are started.
            assertEquals(0, java(dir, dir.resolve("certs.out"), main, "--generate-certs-only", "dummy.properties").waitFor());
            assertTrue(Files.isRegularFile(dir.resolve("certs/abcdef-000001.keystore")));
            dummies = java(dir, dir.resolve("dummies.out"), main, "dummy.properties");
            // Both dummy agents must be connected before a command is queued.
            await(() -> server.getStore().endpoints.size() == 2);
            AgentCommandMessage cmd = run(server, new AgentId("abcdef-000001"), "com.torrotix.air.plugin.Shell", "Shell",
                    Collections.singletonMap("scriptBody", "echo dummy step"));
            assertEquals(CommandOutcome.SUCCESS, cmd.getOutcome());
            // The exact stdout, including the trailing newline, must be uploaded as the step's
            // log.
            assertEquals("dummy step\n", server.getStore().getLog("command/" + cmd.getId() + "/stdOut.txt"));
        }
        finally {
            if (dummies != null) {
                dummies.destroyForcibly();
            }
            server.stop();
        }
    }

    /** A key alias missing from a keystore already converted to PKCS12 is added to it. */
    @Test
    void encryptionKeyIsAddedToAnExistingKeystore(@TempDir Path dir) throws Exception {
        String path = dir.resolve("encryption.keystore").toString();
        // The rounds use key1, key1 again, then key2, so later rounds run against a keystore file
        // that already exists. Whenever loading fails the handler sets the keystore up and loading
        // must then succeed; each round's primary key must be AES.
        for (String alias : new String[] {"key1", "key1", "key2"}) {
            Map<String, String> props = new HashMap<String, String>();
            props.put("encryption.keystore", path);
            props.put("encryption.keystore.alias", alias);
            props.put("encryption.keystore.password", "changeit");
            EncryptionKeyStoreUtil util = new EncryptionKeyStoreUtil(props);
            if (!util.tryLoadEncryptionKeys()) {
                new EncryptionKeyStoreHandler(path, alias, "changeit").setupKeyStore();
                util.loadEncryptionKeys();
            }
            assertEquals("AES", util.getPrimaryKey().getAlgorithm());
        }
    }

    /** A copy of the example agent home pointing at the server, with the class path beside its script. */
    private static Path agentHome(Path dir, StubServer server) throws Exception {
        Path home = dir.resolve("agent");
        // Files.walk yields each directory before its contents, so copying a directory creates it
        // empty before its files arrive.
        for (Path p : (Iterable<Path>) Files.walk(EXAMPLE)::iterator) {
            Files.copy(p, home.resolve(EXAMPLE.relativize(p).toString()));
        }
        Path props = home.resolve("conf/agent/installed.properties");
        // Every occurrence of the literal 7919 in installed.properties is replaced by the stub
        // server's actual port.
        Files.write(props, new String(Files.readAllBytes(props)).replace("7919", "" + server.getPort()).getBytes());
        // classpath.conf gets one class-path entry per line.
        Files.write(home.resolve("bin/classpath.conf"), CP.replace(File.pathSeparator, "\n").getBytes());
        home.resolve("bin/agent").toFile().setExecutable(true);
        return home;
    }

    /** Starts a program in dir with this JDK, its output appended to out. */
    private static Process start(Path dir, Path out, String... command) throws Exception {
        // Output is appended, so several processes can share one file. AGENT_HOME is the parent of
        // the working directory, which is the agent home when the process runs in bin.
        ProcessBuilder pb = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(Redirect.appendTo(out.toFile()));
        pb.environment().put("JAVA_HOME", JAVA_HOME);
        pb.environment().put("AGENT_HOME", dir.resolve("..").normalize().toString());
        // The library path lets a launcher copied out of this JDK find the JDK's libraries.
        pb.environment().put("LD_LIBRARY_PATH", JAVA_HOME + "/lib");
        pb.environment().put("CLASSPATH", CP);
        return pb.start();
    }

    private static Process start(Path script, Path dir) throws Exception {
        // The script runs in its own directory, with output appended to agent.out in the test
        // directory.
        return start(script.getParent(), dir.resolve("agent.out"), script.toString());
    }

    private static Process java(Path dir, Path out, String... args) throws Exception {
        // Builds the command as this JDK's java executable followed by the given arguments.
        String[] command = new String[args.length + 1];
        command[0] = Paths.get(JAVA_HOME, "bin/java").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        return start(dir, out, command);
    }

    /** The init message of the one agent once it (re)connected after previous. */
    private static AgentInitMessage awaitInit(StubServer server, AgentInitMessage previous) throws Exception {
        // Only the first endpoint is examined, so this assumes one connected agent; the comparison
        // is by identity, and with null as previous any entry qualifies.
        await(() -> !server.getStore().endpoints.isEmpty()
                && server.getStore().endpoints.values().iterator().next() != previous);
        return (AgentInitMessage) server.getStore().endpoints.values().iterator().next();
    }

    private static void push(StubServer server, AgentId id, String json) throws Exception {
        // The JSON is turned into an AgentMessage with the protocol serializer, so a push
        // exercises the same parsing the wire does.
        assertTrue(server.push(id, new ProtocolSerializer().deserialize(AgentMessage.class, json)));
    }

    private static Object last(StubServer server) {
        // Returns the newest message the server received; it throws if none arrived yet.
        return server.getStore().messages.get(server.getStore().messages.size() - 1);
    }

    private static CommandOutcome javaCommand(StubServer server, AgentId id, String step, String prop, String value)
            throws Exception {
        // Runs a built-in .internal step with a single property and returns only its outcome.
        return run(server, id, ".internal", step, Collections.singletonMap(prop, value)).getOutcome();
    }

    /** Adds a command (the agent token t1 in its environment) and waits until the agent reported it. */
    private static AgentCommandMessage run(StubServer server, AgentId agentId, String plugin, String step,
            Map<String, String> props) throws Exception {
        AgentCommandMessage cmd = new AgentCommandMessage();
        cmd.setId(UUID.randomUUID());
        cmd.setAgentId(agentId);
        cmd.setPluginId(plugin);
        cmd.setPluginVer("1");
        cmd.setStepName(step);
        // The work directory is a sibling of the server's data directory, named work.
        cmd.setWorkDirName(server.getDataDir().toPath().resolve("../work").toString());
        cmd.setProps(props);
        cmd.setEnvProps(Collections.singletonMap("AUTH_TOKEN", "t1"));
        server.addCommand(cmd);
        // The state is read inside synchronized(cmd), which orders this read after any update made
        // on another thread while holding the same lock.
        await(() -> {
            synchronized (cmd) {
                return cmd.getState() == CommandState.LOGS_UPLOADED;
            }
        });
        return cmd;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Up to 300 polls of 100 ms, about 30 s. The final assertTrue evaluates the condition once
        // more, so a condition that becomes true just after the last poll still passes.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }
}
