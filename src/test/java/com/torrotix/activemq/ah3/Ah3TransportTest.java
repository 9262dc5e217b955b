/*
 * Starts an in-process ActiveMQ broker on an ah3 connector, connects a JMS client to it over the
 * same transport, and sends one message through a queue and back. A self-signed keystore generated
 * in the temp directory feeds one SocketFactoryStrategySecure. Its server socket factory is handed
 * to Ah3TransportFactory through a static setter before the connector exists, and the client
 * connection strategy gets the same sockets object. The finally block stops the client before the
 * broker and resets both static factories to null, so the setting does not carry over into later
 * tests.
 */
package com.torrotix.activemq.ah3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.torrotix.air.devilfish.common.FileSaDialogueStore;
import com.torrotix.air.devilfish.common.SaOutgoingMsg;
import com.torrotix.air.devilfish.common.SaRawMsg;
import com.torrotix.air.devilfish.common.StatusCode;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateStore;
import com.torrotix.air.net.SocketFactoryStrategySecure;
import com.torrotix.air.net.jms.BrokerStrategyNone;
import com.torrotix.air.net.jms.ConnectionStrategyJmsActiveMQ;
import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.UUID;

import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Ah3TransportTest {

    @Test
    void agentConnectionOverAh3CarriesAMessage(@TempDir Path dir) throws Exception {
        File keystore = dir.resolve("agent.keystore").toFile();
        // The certificate is generated for agent1, the same name later given to the connection
        // strategy and expected back as the connection's client ID.
        new CertificateStore(keystore, "changeit").generateSelfSignedCertificate("agent1");
        SocketFactoryStrategySecure sockets =
                new SocketFactoryStrategySecure(keystore.getPath(), CryptStringUtil.encrypt("changeit"), false);
        // the broker listens with the same TLS setup
        sockets.start();
        // Must be set before the connector is added and the broker started, because the ah3
        // listener is created from this factory.
        Ah3TransportFactory.setServerSocketFactory(sockets.getServerSocketFactory());
        BrokerService broker = new BrokerService();
        // The broker keeps nothing on disk and registers no JMX beans, so only the temp directory
        // is touched.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        // Port 0 lets the operating system pick a free port; the real port is read back from the
        // connector's bound socket address when building the client URL.
        TransportConnector connector = broker.addConnector("ah3://127.0.0.1:0");
        broker.start();
        ConnectionStrategyJmsActiveMQ jms = new ConnectionStrategyJmsActiveMQ(sockets, new BrokerStrategyNone(),
                "ah3://127.0.0.1:" + connector.getServer().getSocketAddress().getPort(), "agent1");
        try {
            jms.prepare();
            jms.start();
            ActiveMQConnection connection = (ActiveMQConnection) jms.getConnection();
            // narrow returns non-null only when the connection's transport chain holds an
            // Ah3Transport, which shows the client really went over ah3.
            assertNotNull(connection.getTransport().narrow(Ah3Transport.class));
            assertEquals("agent1", connection.getClientID());

            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue queue = session.createQueue("serverQueue");
            SaOutgoingMsg out = new SaOutgoingMsg(StatusCode.INITIAL, new FileSaDialogueStore(dir.toFile())
                    .createTransientDialogue(URI.create("jms://agent1"), "app", UUID.randomUUID()), "ping");
            SaRawMsg raw = new SaRawMsg(out);
            session.createProducer(queue).send(session.createObjectMessage(raw));
            // receive waits at most 10 seconds and returns null on timeout; the test then fails
            // when it reads the object.
            ObjectMessage received = (ObjectMessage) session.createConsumer(queue).receive(10000);
            // Only ids are compared, because the received object is a deserialized copy rather
            // than the instance that was sent.
            assertEquals(raw.getId(), ((SaRawMsg) received.getObject()).getId());
        }
        finally {
            jms.stop();
            broker.stop();
            Ah3TransportFactory.setServerSocketFactory(null);
            Ah3TransportFactory.setSocketFactory(null);
        }
    }
}
