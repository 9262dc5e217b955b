/*
 * Sends a message from a server-configured bridge over an in-memory ActiveMQ queue and hands the
 * wire message to an agent-configured bridge that reads the same key file. The checks show the
 * wire text does not carry a secret property in plain form and that the agent rebuilds the message
 * with its id, type and sender URL. A plain message from an unconfigured bridge, and one encrypted
 * under a key pair from another file, both reach the agent and leave the receiver untouched.
 */
package com.torrotix.air.devilfish.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.air.devilfish.common.FileSaDialogueStore;
import com.torrotix.air.devilfish.common.SaMessageReceiver;
import com.torrotix.air.devilfish.common.SaOutgoingMsg;
import com.torrotix.air.devilfish.common.SaRawMsg;
import com.torrotix.air.devilfish.common.StatusCode;
import com.torrotix.air.devilfish.jms.secure.EndpointIdSelectorAgent;
import com.torrotix.air.devilfish.jms.secure.EndpointIdSelectorServer;
import com.torrotix.air.devilfish.jms.secure.SecretKeyStorePropertiesFile;
import com.torrotix.air.devilfish.jms.secure.StaticEndpointSecretKeyStoreProperiesFileAPIKeyLookup;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JmsBridgeUtilTest {
    /**
     * The server's endpoint id, which the agent reports back as the message's from URL.
     */
    private static final String SERVER = "00000000000000000000";

    @Test
    void encryptsForTheEndpointAndDecryptsWithItsKey(@TempDir Path dir) throws Exception {
        File keys = dir.resolve("secret.keys").toFile();
        SecretKeyStorePropertiesFile serverKeys = new SecretKeyStorePropertiesFile(keys, new SecureRandom());
        // A key pair for agent1 is generated into the shared file before either bridge is built.
        serverKeys.generateKeyPair("agent1");
        JmsBridgeUtil server = new JmsBridgeUtil(
                new JmsBridgeUtilConfig(serverKeys, serverKeys, new EndpointIdSelectorServer()));
        // the agent reads the same key file through its own store
        SecretKeyStorePropertiesFile agentKeys = new SecretKeyStorePropertiesFile(keys, new SecureRandom());
        // The agent looks its key up through a fixed endpoint id, agent1, and uses the agent-side
        // endpoint selector.
        JmsBridgeUtil agent = new JmsBridgeUtil(new JmsBridgeUtilConfig(agentKeys,
                new StaticEndpointSecretKeyStoreProperiesFileAPIKeyLookup("agent1", agentKeys),
                new EndpointIdSelectorAgent()));

        // A broker name distinct from the other tests' vm brokers keeps this queue's messages
        // separate.
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("vm://bridge?broker.persistent=false");
        factory.setTrustAllPackages(true);
        Connection connection = factory.createConnection();
        try {
            connection.start();
            // One session both produces and consumes, so the test can read each sent message back
            // synchronously.
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue queue = session.createQueue("agentTopic");
            MessageProducer producer = session.createProducer(queue);
            MessageConsumer consumer = session.createConsumer(queue);
            List<SaRawMsg> received = new ArrayList<>();
            // The stub receiver only records what the bridge hands it, so received.size() counts
            // the messages that got through.
            SaMessageReceiver receiver = new SaMessageReceiver() {
                public void handleMessage(SaRawMsg m) { received.add(m); }
                public void onMessageHandled(SaRawMsg m) { }
                public void start() { }
                public void stop() { }
                public boolean isStarted() { return true; }
            };

            SaOutgoingMsg out = new SaOutgoingMsg(StatusCode.INITIAL, new FileSaDialogueStore(dir.toFile())
                    .createTransientDialogue(URI.create("jms://agent1"), "app", UUID.randomUUID()), "ping");
            // A property with a known plain value, so the wire text can be searched for it.
            out.setProperty("secret-value", "s3cr3t");
            SaRawMsg raw = new SaRawMsg(out);
            server.sendMessage(session, producer, SERVER, raw);
            // receive waits up to five seconds and returns null on timeout, which would fail the
            // instanceof check.
            Message wire = consumer.receive(5000);
            assertTrue(wire instanceof TextMessage);
            assertEquals("agent1", wire.getStringProperty("endpointId"));
            assertFalse(((TextMessage) wire).getText().contains("s3cr3t"));
            agent.receiveMessage(receiver, wire);
            assertEquals(1, received.size());
            assertEquals(raw.getId(), received.get(0).getId());
            assertEquals("ping", received.get(0).getType());
            // The from URL is built from the server id passed to sendMessage.
            assertEquals(URI.create("jms://" + SERVER), received.get(0).getFromUrl());

            // the agent needs encryption: a plain object message is dropped, and so is one under another key
            new JmsBridgeUtil().sendMessage(session, producer, SERVER, raw);
            agent.receiveMessage(receiver, consumer.receive(5000));
            SecretKeyStorePropertiesFile otherKeys =
                    new SecretKeyStorePropertiesFile(dir.resolve("other.keys").toFile(), new SecureRandom());
            otherKeys.generateKeyPair("agent1");
            new JmsBridgeUtil(new JmsBridgeUtilConfig(otherKeys, otherKeys, new EndpointIdSelectorServer()))
                    .sendMessage(session, producer, SERVER, raw);
            agent.receiveMessage(receiver, consumer.receive(5000));
            // The count is still one: both later messages were dropped without receiveMessage
            // throwing.
            assertEquals(1, received.size());
        }
        finally {
            connection.close();
        }
    }
}
