/*
 * Wires an agent container and a server container over one in-memory ActiveMQ broker, each with
 * its own file-backed dialogue, outbound and inbound stores under the temp directory. The server
 * sends a ping to the agent's ping server, and the test checks the pong and that the server has
 * dropped the dialogue. A second client, under an app name the agent does not host, gets an
 * APP_NOT_FOUND error back.
 */
package com.torrotix.air.devilfish.apps.ping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torrotix.air.devilfish.common.CachingSaDialogueStore;
import com.torrotix.air.devilfish.common.DefaultSaAppRegistry;
import com.torrotix.air.devilfish.common.DefaultSaMessageReceiver;
import com.torrotix.air.devilfish.common.DefaultSaMessageSender;
import com.torrotix.air.devilfish.common.FileSaDialogueStore;
import com.torrotix.air.devilfish.common.FileSaMessageStore;
import com.torrotix.air.devilfish.common.SaContainer;
import com.torrotix.air.devilfish.common.SaDialogue;
import com.torrotix.air.devilfish.common.SaDialogueStore;
import com.torrotix.air.devilfish.common.SaIncomingMsg;
import com.torrotix.air.devilfish.common.SaMessageSender;
import com.torrotix.air.devilfish.common.SaStartable;
import com.torrotix.air.devilfish.common.SaTransport;
import com.torrotix.air.devilfish.common.StatusCode;
import com.torrotix.air.devilfish.jms.JmsAgentQueueSaTransport;
import com.torrotix.air.devilfish.jms.JmsBridgeUtilConfig;
import com.torrotix.air.devilfish.jms.JmsServerQueueSaTransport;
import com.torrotix.air.net.jms.ConnectionStrategy;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SaPingTest {

    /** A ping client under a given app name that keeps the replies it gets. */
    static class Client extends SaPingClient {
        final String name;
        /**
         * A blocking queue lets the test thread wait with a timeout for replies that may arrive on
         * a JMS delivery thread.
         */
        final BlockingQueue<SaIncomingMsg> replies = new LinkedBlockingQueue<>();

        Client(String name) {
            this.name = name;
        }

        @Override
        public String getAppName() {
            return name;
        }

        @Override
        public void handleMessage(SaIncomingMsg msg) {
            // The base class handles the message before it is queued, so that handling has
            // finished by the time poll returns it.
            super.handleMessage(msg);
            replies.add(msg);
        }
    }

    /**
     * Each container uses its own subdirectory of the given directory. The dialogue store and the
     * sender are shared by the app registry and the receiver, and the container gets no extra
     * startables.
     */
    private static SaContainer container(File dir, SaTransport transport) {
        SaDialogueStore dialogues = new CachingSaDialogueStore(new FileSaDialogueStore(new File(dir, "dialogue")));
        SaMessageSender sender = new DefaultSaMessageSender(new FileSaMessageStore(new File(dir, "outbound")), transport, true);
        DefaultSaAppRegistry apps = new DefaultSaAppRegistry(dialogues, sender);
        return new SaContainer(apps, dialogues, new DefaultSaMessageReceiver(apps, dialogues, sender,
                new FileSaMessageStore(new File(dir, "inbound")), true), sender, transport, new SaStartable[0]);
    }

    @Test
    void containerHandsMessagesToTheAppByNameAndAnswersPing(@TempDir Path dir) throws Exception {
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("vm://sa?broker.persistent=false");
        factory.setTrustAllPackages(true);
        Connection connection = factory.createConnection();
        connection.start();
        // The strategy's lifecycle methods do nothing, so the test alone opens the connection and
        // closes it in finally.
        ConnectionStrategy broker = new ConnectionStrategy() {
            public void prepare() { }
            public void start() { }
            public void stop() { }
            public Connection getConnection() { return connection; }
        };
        SaContainer agent = container(dir.resolve("agent").toFile(), new JmsAgentQueueSaTransport(
                broker, "agentTopic", "serverQueue", "agent1", new JmsBridgeUtilConfig()));
        agent.addApp(new SaPingServer());
        SaContainer server = container(dir.resolve("server").toFile(), new JmsServerQueueSaTransport(
                broker, "serverQueue", "agentTopic", "00000000000000000000", new JmsBridgeUtilConfig()));
        // Sharing the ping server's app name lets the agent route this client's pings to that
        // server by name.
        Client ping = new Client(SaPingServer.APP_NAME);
        Client other = new Client("com.torrotix.air.devilfish.apps.NoSuchApp");
        server.addApp(ping);
        server.addApp(other);
        try {
            agent.start();
            server.start();
            SaDialogue dialogue = ping.sendPing(URI.create("jms://agent1"));
            // The poll returns null after ten seconds with no reply, so the next line fails the
            // test instead of letting it hang.
            SaIncomingMsg pong = ping.replies.poll(10, TimeUnit.SECONDS);
            assertEquals("pong", pong.getType());
            assertEquals(StatusCode.SUCCESS, pong.getStatusCode());
            // A matching dialogue id ties the pong to the ping that opened the dialogue.
            assertEquals(dialogue.getDialogueId(), pong.getDialogueId());
            assertEquals(URI.create("jms://agent1"), pong.getFromUrl());
            // Once the pong has been handled, the server's dialogue store no longer holds that
            // dialogue.
            assertNull(server.getDialogueStore().getDialogue(dialogue.getDialogueId()));

            // the agent runs no app of that name
            other.sendPing(URI.create("jms://agent1"));
            SaIncomingMsg error = other.replies.poll(10, TimeUnit.SECONDS);
            assertEquals("error", error.getType());
            assertEquals(StatusCode.APP_NOT_FOUND, error.getStatusCode());
        }
        finally {
            // Containers stop in reverse start order, and the shared connection is closed last
            // because both transports use it.
            server.stop();
            agent.stop();
            connection.close();
        }
    }
}
