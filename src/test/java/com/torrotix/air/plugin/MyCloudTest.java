/*
 * Runs the MyCloud step twice as a child java process against a local cloud API stub. A correct
 * password leaves one provisioning request, and a wrong one exits 1 without adding another. The
 * test then skips the step's own agent registration. It seeds the server stub with an agent
 * endpoint, makes the JVM's default SSL context trust the stub's certificate, and calls UcdHelper
 * in this process to post the agent's resource, environment mapping and component tag. A finally
 * block restores the default SSL context and stops both stubs, so later tests in the same JVM are
 * unaffected.
 */
package com.torrotix.air.plugin;

import static com.torrotix.air.plugin.StepRunner.props;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentInitMessage;
import com.torrotix.air.plugin.mycloud.ucdHelpers.UcdHelper;
import com.torrotix.stubs.cloud.CloudApiServer;
import com.torrotix.stubs.server.StubServer;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MyCloud on the cloud API and server stand-ins. Its main provisions through the cloud API; registering the VM's
 * agent (UcdHelper) is called with the server's URL, since main waits 60 seconds after each VM is fulfilled and
 * calls the server at port 8443 of this host.
 */
class MyCloudTest {

    @TempDir
    Path dir;

    @Test
    void provisionsThroughTheCloudApiAndRegistersTheAgentOnTheServer() throws Exception {
        // The port is read back through getPort; the password given here is the one the second run
        // replaces to make the step exit 1.
        CloudApiServer cloud = new CloudApiServer(0, "cloudUser", "secret");
        StubServer server = new StubServer(0, dir.resolve("server").toFile());
        server.start();
        // Saved before anything changes it, because setDefault below alters the context for the
        // whole JVM and the finally block must put this one back.
        SSLContext defaultContext = SSLContext.getDefault();
        try {
            // Alternating keys and values for props; password is kept as the last pair so the
            // wrong-password run can overwrite just the final element.
            String[] inputs = {"myCloudApiUrl", "http://localhost:" + cloud.getPort(), "username", "cloudUser", "vmOsType", "RHEL8",
                "vmCtr", "0", "ddlInstanceSize", "small", "ddlNetwork", "net", "hdnDataCenterName", "dc", "hdnClusterName", "c1",
                "hdnStorageName", "s1", "compName", "web", "tagName", "cloud", "appName", "shop", "envName", "test", "password", "secret"};
            String main = "com.torrotix.air.plugin.mycloud.MyCloud";
            assertEquals(0, StepRunner.run(dir, Map.of(), main, props(dir.resolve("in"), inputs), "out"));
            // The stub keys the recorded request as "1001", and the vmOsType input reaches it as
            // serviceCatalogId.
            assertEquals("RHEL8", cloud.requests.get("1001").getString("serviceCatalogId"));
            inputs[inputs.length - 1] = "wrong";
            assertEquals(1, StepRunner.run(dir, Map.of(), main, props(dir.resolve("in"), inputs), "out"));
            // Still one request, so the failed run added none.
            assertEquals(1, cloud.requests.size());

            AgentInitMessage agent = new AgentInitMessage();
            // The same agent name is passed to ucdOperations below.
            agent.setName("vm1001-1.agent-1");
            server.getStore().endpoints.put("agent-1", agent);
            // The server stub writes its keystore under its data directory; loading it as a trust
            // store lets HTTPS clients accept the stub's certificate.
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(dir.resolve("server/stub-server.p12"))) {
                keyStore.load(in, "changeit".toCharArray());
            }
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trust.getTrustManagers(), null);
            // Made the JVM default so in-process HTTPS clients that rely on the default context
            // trust the stub.
            SSLContext.setDefault(context);
            new UcdHelper().ucdOperations("https://localhost:" + server.getPort(), "PasswordIsAuthToken", "{\"token\": \"t\"}",
                    "vm1001-1.agent-1", "web", "cloud", "shop", "test");
            // posted is checked by request path: the resource itself, its mapping into application
            // shop's environment test, and the tag cloud on component web.
            String resource = "/POC_MyCloud_Launch/vm1001-1.agent-1/component-tag-resource";
            assertTrue(server.getStore().posted.containsKey("resource" + resource));
            assertEquals(resource, server.getStore().posted.get("environment/shop/test" + resource));
            assertTrue(server.getStore().posted.containsKey("component/web/tag/cloud"));
        }
        finally {
            SSLContext.setDefault(defaultContext);
            server.stop();
            cloud.stop();
        }
    }
}
