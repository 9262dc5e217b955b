package com.torrotix.air.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.air.agent.keystore.EncryptionKeyStoreHandler;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentInitMessage;
import com.torrotix.encryption.keystore.EncryptionKeyStoreUtil;
import com.torrotix.stubs.server.StubServer;

import java.io.File;
import java.io.InputStream;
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

class CompactAgentTest {
    private static final Path EXAMPLE = Paths.get("009_air/examples/agent");
    private static final Path PLUGIN = Paths.get("054_plugincommand/examples/hello");

    /** The example agent started by its script: registers, runs a passing and a failing step, stops on the signal file. */
    @Test
    void agentRegistersRunsPluginStepsAndStopsOnShutdownFile(@TempDir Path dir) throws Exception {
        StubServer server = new StubServer(0, dir.resolve("server").toFile());
        server.start();
        Process agent = null;
        try {
            Files.createDirectories(dir.resolve("server/plugins"));
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("server/plugins/hello_1.zip")))) {
                for (String name : new String[] {"plugin.xml", "hello.sh"}) {
                    zip.putNextEntry(new ZipEntry(name));
                    zip.write(Files.readAllBytes(PLUGIN.resolve(name)));
                }
            }
            Path home = dir.resolve("agent");
            for (Path p : (Iterable<Path>) Files.walk(EXAMPLE)::iterator) {
                Files.copy(p, home.resolve(EXAMPLE.relativize(p).toString()));
            }
            Path props = home.resolve("conf/agent/installed.properties");
            Files.write(props, new String(Files.readAllBytes(props)).replace("7919", "" + server.getPort()).getBytes());
            Path bin = home.resolve("bin");
            Files.write(bin.resolve("classpath.conf"),
                    System.getProperty("java.class.path").replace(File.pathSeparator, "\n").getBytes());
            bin.resolve("agent").toFile().setExecutable(true);
            ProcessBuilder pb = new ProcessBuilder(bin.resolve("agent").toString()).directory(bin.toFile())
                    .redirectErrorStream(true).redirectOutput(dir.resolve("agent.out").toFile());
            pb.environment().put("JAVA_HOME", System.getProperty("java.home"));
            agent = pb.start();

            await(() -> server.getStore().endpoints.size() == 1);
            AgentInitMessage init = (AgentInitMessage) server.getStore().endpoints.values().iterator().next();
            Properties installed = new Properties();
            try (InputStream in = Files.newInputStream(props)) {
                installed.load(in);
            }
            assertEquals(installed.getProperty("locked/agent.id"), init.getId().getId());
            assertTrue(init.getFeatures().isSupported("compact"));
            assertTrue(Files.isRegularFile(home.resolve("conf/agent.keystore")));
            assertTrue(server.getStore().clients.contains("CN=ucd-agent-" + init.getId().getId()),
                    server.getStore().clients.toString());

            AgentCommandMessage ok = runStep(server, init.getId(), dir, Collections.singletonMap("name", "World"));
            assertEquals(CommandOutcome.SUCCESS, ok.getOutcome());
            assertEquals("Hello, World!", ok.getOutputProps().get("greeting"));
            assertTrue(server.getStore().getLog("command/" + ok.getId() + "/stdOut.txt").contains("Hello, World!"));

            Map<String, String> failing = new HashMap<String, String>();
            failing.put("name", "Moon");
            failing.put("exitWith", "3");
            AgentCommandMessage failed = runStep(server, init.getId(), dir, failing);
            assertEquals(CommandOutcome.FAILURE, failed.getOutcome());
            assertEquals("3", failed.getOutputProps().get("exitCode"));

            Files.createFile(bin.resolve("shutdown"));
            assertTrue(agent.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, agent.exitValue());
        }
        finally {
            if (agent != null) {
                agent.destroyForcibly();
            }
            server.stop();
        }
    }

    /** A key alias missing from a keystore already converted to PKCS12 is added to it. */
    @Test
    void encryptionKeyIsAddedToAnExistingKeystore(@TempDir Path dir) throws Exception {
        String path = dir.resolve("encryption.keystore").toString();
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

    private static AgentCommandMessage runStep(StubServer server, AgentId agentId, Path dir,
            Map<String, String> props) throws Exception {
        AgentCommandMessage cmd = new AgentCommandMessage();
        cmd.setId(UUID.randomUUID());
        cmd.setAgentId(agentId);
        cmd.setPluginId("hello");
        cmd.setPluginVer("1");
        cmd.setStepName("Say hello");
        cmd.setWorkDirName(dir.resolve("work").toString());
        cmd.setProps(props);
        server.addCommand(cmd);
        await(() -> {
            synchronized (cmd) {
                return cmd.getState() == CommandState.LOGS_UPLOADED;
            }
        });
        return cmd;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }
}
