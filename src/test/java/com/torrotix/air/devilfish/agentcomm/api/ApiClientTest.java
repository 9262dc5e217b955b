/*
 * Tests ApiClient against a local StubServer, started on a free port with its own data directory
 * under the JUnit temp folder. Each client is built the way the agent builds it: a main HTTP
 * client that trusts any certificate, presents a self-signed agent certificate and may use a
 * pinning hostname verifier, plus a second client without key managers. The first test sends every
 * request type and checks both the replies and what the server's StubStore recorded. The second
 * checks path routing on its own, and the third checks public key pinning across two servers.
 * Servers are stopped in finally blocks, so they stop even when an assertion fails.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinDirectory;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelperFactory;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.ServerConnectionInfo;
import com.torrotix.air.devilfish.agentcomm.ServerConnectionPath;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.ApiPath;
import com.torrotix.air.devilfish.agentcomm.proto.http.ApiPathHelper;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetAgentCommTestResultMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetAgentPropertiesMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.VerifyServerConfigMessage;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateKeyPair;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateStore;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;
import com.torrotix.stubs.server.StubServer;
import com.torrotix.stubs.server.StubStore;

import io.netty.handler.codec.http.HttpMethod;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;

import org.apache.http.entity.StringEntity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test fails after 60 seconds instead of hanging on a blocked network call.
 */
@Timeout(60)
class ApiClientTest {
    /**
     * Its id string appears in the server paths checked at the end, such as
     * agent/agent-1/properties, and in the certificate subject the store records.
     */
    private static final AgentId AGENT = new AgentId("agent-1");
    /**
     * Passed unchanged to every validateAgentConnectionPath call.
     */
    private static final String VERIFY_ID = VerifyServerConfigMessage.VERIFICATION_ID.toString();

    /**
     * JUnit creates a fresh directory for each test; the keystore, server data, logs, downloads
     * and pins all live under it.
     */
    @TempDir
    Path tmp;

    /**
     * Generates a self-signed certificate named after AGENT and keeps it in agent.keystore under
     * tmp. The pinning test calls this once and uses the same pair for both servers, so only the
     * server side changes between connections.
     */
    private CertificateKeyPair identity() throws Exception {
        return new CertificateStore(tmp.resolve("agent.keystore").toFile(), "changeit")
                .generateSelfSignedCertificate(AGENT.getId());
    }

    private StubServer server(String dataDir) throws Exception {
        // Port 0 asks for any free port, and uri reads the real one back through getPort. A
        // separate data directory per server keeps the stores and keys of two servers in one test
        // apart.
        StubServer server = new StubServer(0, tmp.resolve(dataDir).toFile());
        server.start();
        return server;
    }

    private static URI uri(StubServer server) {
        // The host is localhost, and the pinning test expects the pin file to be named after that
        // host.
        return URI.create("wss://localhost:" + server.getPort());
    }

    /** As the agent builds it: the main client presents the certificate, the test client does not. */
    private static ApiClient client(StubServer server, CertificateKeyPair identity, HostnameVerifier verifier) {
        HttpClientBuilder2 main = new HttpClientBuilder2();
        main.setTrustAllCerts(true);
        main.setKeyManagers(identity.getKeyManagers());
        main.setHostnameVerifier(verifier);
        // With retries off, a failed request is not resent, so every call in the tests reaches the
        // server once.
        main.setAutomaticRetriesDisabled(true);
        HttpClientBuilder2 test = new HttpClientBuilder2();
        test.setTrustAllCerts(true);
        // The connection info holds just this one server URI; the subject principal comes from the
        // same identity whose key managers the main client uses.
        return new ApiClient(new ServerConnectionInfo(List.of(uri(server)), List.of()), main.buildClient(),
                test.buildClient(), identity.getSubjectPrincipal(), new ProtocolSerializer(), new IOHelper());
    }

    @Test
    void everyApiPathReachesTheServerWithTheClientCertificate() throws Exception {
        StubServer server = server("server");
        try (ApiClient api = client(server, identity(), null)) {
            StubStore store = server.getStore();
            AgentCommandMessage cmd = new AgentCommandMessage();
            cmd.setId(UUID.randomUUID());
            cmd.setAgentId(AGENT);
            cmd.setPluginId("p");
            cmd.setPluginVer("1");
            cmd.setStepName("step");
            cmd.setWorkDirName("w");
            // The store keeps this object, and later assertions read outcome and streaming mode
            // straight from cmd.
            store.addCommand(cmd);
            UUID id = cmd.getId();

            GetCommandsRequest commands = new GetCommandsRequest();
            commands.setAgentId(AGENT);
            // The seeded command is the only one in the store, so it is the first in the list.
            assertEquals(id, api.getCommands(commands).getCommands().get(0).getId());
            GetCommandRequest get = new GetCommandRequest();
            get.setAgentId(AGENT);
            get.setCommandId(id);
            assertEquals("step", api.getCommand(get).getCommand().getStepName());
            get.setCommandId(UUID.randomUUID());
            // An unknown random id comes back as a not-found result, not as an exception.
            assertTrue(api.getCommand(get).isNotFound());

            ChangeStateRequest change = new ChangeStateRequest();
            change.setAgentId(AGENT);
            change.setCommandId(id);
            // A fresh command is NEW at version 0; a successful change moves it to RUNNING at
            // version 1.
            change.setExpectState(new VersionedCommandState(CommandState.NEW, 0));
            change.setUpdateState(CommandState.RUNNING);
            assertEquals(1, api.changeState(change).getActualState().getVersion());
            // Sending the same request again still expects NEW/0 while the store now holds
            // RUNNING/1, so it conflicts and reports the actual state.
            ChangeStateResult stale = api.changeState(change);
            assertTrue(stale.isConflict());
            assertEquals(CommandState.RUNNING, stale.getActualState().getState());

            SetCommandOutcomeRequest outcome = new SetCommandOutcomeRequest();
            outcome.setAgentId(AGENT);
            outcome.setCommandId(id);
            // Must match the RUNNING/1 left by the state change above, or the outcome would
            // conflict.
            outcome.setExpectedState(new VersionedCommandState(CommandState.RUNNING, 1));
            outcome.setOutcome(CommandOutcome.SUCCESS);
            outcome.setOutputProperties(Map.of("out", "1"));
            outcome.setSecureOutputProperties(Set.of());
            assertTrue(api.setCommandOutcome(outcome).isSuccess());
            assertEquals(CommandOutcome.SUCCESS, cmd.getOutcome());

            SetLogStreamingModeRequest streaming = new SetLogStreamingModeRequest();
            streaming.setAgentId(AGENT);
            streaming.setCommandId(id);
            streaming.setLogStreamingMode(true);
            assertTrue(api.setLogStreamingMode(streaming).isSuccess());
            assertTrue(cmd.isLogStreamingMode());

            File log = tmp.resolve("step.log").toFile();
            Files.writeString(log.toPath(), "one\n");
            UploadLogRequest upload = new UploadLogRequest();
            upload.setAgentId(AGENT);
            upload.setCommandId(id);
            upload.setLogContent(log);
            assertTrue(api.uploadLog(upload).isSuccess());
            // The upload sent "one\n", 4 bytes. The file now holds 8 bytes, and offset 4 with
            // length 4 sends only "two\n", so the stored log ends up as the whole file.
            Files.writeString(log.toPath(), "one\ntwo\n");
            ExtendLogRequest extend = new ExtendLogRequest();
            extend.setAgentId(AGENT);
            extend.setCommandId(id);
            extend.setLogContent(log);
            extend.setOffset(4);
            extend.setLength(4);
            assertTrue(api.extendLog(extend).isSuccess());
            // The log is stored under the command id and the uploaded file's name.
            assertEquals("one\ntwo\n", store.getLog("command/" + id + "/step.log"));

            SetAgentPropertiesRequest props = new SetAgentPropertiesRequest();
            props.setAgentId(AGENT);
            props.setProperties(new AgentProperties(Map.of("a", "b")));
            props.setVersion("7.0");
            assertTrue(api.setAgentProperties(props).isSuccess());
            SetCommTestResultRequest agentTest = new SetCommTestResultRequest();
            agentTest.setAgentId(AGENT);
            // No file is placed under /files/none, so the download test records an error; the
            // assertion on the posted body expects "ERROR (404)".
            agentTest.setApiTestResult(api.testAgentFileDownload(AGENT, "https://localhost:" + server.getPort() + "/files/none"));
            assertTrue(api.setCommTestResult(agentTest).isSuccess());
            UploadAgentLogRequest agentLog = new UploadAgentLogRequest();
            agentLog.setAgentId(AGENT);
            agentLog.setFilename("agent.out");
            // Agent and relay logs are sent as an HTTP entity, while command logs are sent as
            // files.
            agentLog.setLogContent(new StringEntity("started"));
            assertTrue(api.uploadAgentLog(agentLog).isSuccess());

            RelayId relay = new RelayId("agentRelay-r1");
            SetRelayCommTestResultRequest relayTest = new SetRelayCommTestResultRequest();
            relayTest.setRelayId(relay);
            relayTest.setRelayApiTestResult("OK");
            assertTrue(api.setRelayCommTestResult(relayTest).isSuccess());
            UploadRelayLogRequest relayLog = new UploadRelayLogRequest();
            relayLog.setRelayId(relay);
            relayLog.setFilename("relay.out");
            relayLog.setLogContent(new StringEntity("relay started"));
            assertTrue(api.uploadRelayLog(relayLog).isSuccess());

            File files = new File(server.getDataDir(), "files");
            // Files placed under the server's data directory in files/ are served at /files/.
            files.mkdirs();
            Files.writeString(new File(files, "upgrade.jar").toPath(), "jar");
            GetUpgradeJarRequest jar = new GetUpgradeJarRequest();
            jar.setUpgradeJarUrl("https://localhost:" + server.getPort() + "/files/upgrade.jar");
            // tmp/dl does not exist beforehand; the read-back below shows getUpgradeJar creates
            // it.
            jar.setUpgradeJarDestination(tmp.resolve("dl/upgrade.jar").toFile());
            assertTrue(api.getUpgradeJar(jar).isSuccess());
            assertEquals("jar", Files.readString(tmp.resolve("dl/upgrade.jar")));
            // Nothing is asserted here; the call passes as long as it throws nothing.
            api.validateAgentConnectionPath(AGENT, new ServerConnectionPath(uri(server), null), VERIFY_ID);

            // posted maps each request path to the message body the server received.
            SetAgentPropertiesMessage posted = (SetAgentPropertiesMessage) store.posted.get("agent/agent-1/properties");
            assertEquals(Map.of("a", "b"), posted.getProperties());
            SetAgentCommTestResultMessage result = (SetAgentCommTestResultMessage) store.posted.get("agent/agent-1/commtest");
            assertEquals("ERROR (404)", result.getApiTestResult());
            assertTrue(store.posted.containsKey("relay/agentRelay-r1/commtest"));
            assertEquals("started", store.getLog("agent/agent-1/agent.out"));
            assertEquals("relay started", store.getLog("relay/agentRelay-r1/relay.out"));
            // The recorded client certificate subject shows the main client presented the
            // generated identity; the list is printed if the check fails.
            assertTrue(store.clients.contains("CN=ucd-agent-agent-1"), store.clients.toString());
        }
        finally {
            // The client has already been closed by try-with-resources by the time the server
            // stops.
            server.stop();
        }
    }

    @Test
    void anAgentIdWithAReservedPrefixInsideIsRouted() {
        // The id "my-server-1" contains "server-" inside it, yet the path still routes to
        // GetCommands with the full id as its identity.
        ApiPathHelper path = new ApiPathHelper(HttpMethod.GET, "/agent-api/v1/agents/my-server-1/commands");
        assertEquals(ApiPath.GetCommands, path.getApiPath());
        assertEquals("my-server-1", path.getUrlIdentity().getId());
    }

    /**
     * Builds a client whose hostname verifier checks the server key against pins; check is handed
     * to the pin helper factory and decides whether a changed key is refused.
     */
    private static void validate(StubServer server, CertificateKeyPair identity, PublicKeyPinDirectory pins, boolean check)
            throws Exception {
        HostnameVerifier verifier = new PinningHostnameVerifier(pins, null, new PublicKeyPinHelperFactory(check));
        try (ApiClient api = client(server, identity, verifier)) {
            api.validateAgentConnectionPath(AGENT, new ServerConnectionPath(uri(server), null), VERIFY_ID);
        }
    }

    @Test
    void firstConnectionPinsTheServerKeyAndAChangedKeyIsRefusedWhenChecked() throws Exception {
        CertificateKeyPair identity = identity();
        PublicKeyPinDirectory pins = new PublicKeyPinDirectory(tmp.resolve("pins").toFile());
        StubServer first = server("first");
        StubServer other = server("other");
        try {
            // The first connection to localhost stores the server's key as a pin file.
            validate(first, identity, pins, true);
            assertTrue(tmp.resolve("pins/localhost.crt").toFile().isFile());
            String pinned = pins.getPinForHost("localhost").getPinnedPublicKeyCertificate();
            // The other server has a different key, so a checked connection throws and the stored
            // pin stays as it was.
            assertThrows(ConnectionValidationException.class, () -> validate(other, identity, pins, true));
            assertEquals(pinned, pins.getPinForHost("localhost").getPinnedPublicKeyCertificate());
            // Without checking, the connection succeeds and the pin is replaced by the other
            // server's key.
            validate(other, identity, pins, false);
            assertNotEquals(pinned, pins.getPinForHost("localhost").getPinnedPublicKeyCertificate());
        }
        finally {
            first.stop();
            other.stop();
        }
    }
}
