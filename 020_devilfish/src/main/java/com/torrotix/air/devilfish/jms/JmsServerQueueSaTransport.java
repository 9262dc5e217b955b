/*
 * Provides the server side of the JMS transport: it consumes every message on the receive queue
 * and publishes replies to one send topic shared by all agents. start needs a receiver already
 * set, opens separate client-acknowledge sessions for sending and receiving, and registers itself
 * as the queue listener; sendMessage works only while started is set. JmsBridgeUtil sets each
 * outbound message's endpointId property to the destination host, and agents' topic selectors use
 * it to pick out their own messages. Inbound decoding and acknowledgement also happen in
 * JmsBridgeUtil, and no failover handler is involved.
 */
package com.torrotix.air.devilfish.jms;

import com.torrotix.air.devilfish.common.SaMessageReceiver;
import com.torrotix.air.devilfish.common.SaRawMsg;
import com.torrotix.air.devilfish.common.SaTransport;
import com.torrotix.air.net.jms.ConnectionStrategy;
import com.torrotix.air.net.jms.JmsUtils;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.log4j.Logger;

/**
 * An JMS implementation of SaTransport. One producer, and one consumer per
 * transport provides a full duplex connection between a client and server.
 * It works in conjuction with JmsAgentQueueSaTransport.
 * 
 * This transport receives from a queue and sends to a topic.
 */
public class JmsServerQueueSaTransport
    implements MessageListener, SaTransport {

    /* The logger */
    private static final Logger log = Logger.getLogger(JmsServerQueueSaTransport.class);

    private final ConnectionStrategy connector;
    private final String sendTopicName;
    private final String receiveQueueName;
    private final String endpointId;

    /**
     * Built from the config passed to the constructor; it does all serialization, optional
     * encryption and acknowledgement.
     */
    private final JmsBridgeUtil jmsBridgeUtil;
    
    /**
     * Set only at the end of a successful start and cleared by stop; atomic so sendMessage can
     * check it without locking.
     */
    protected final AtomicBoolean started;
    private SaMessageReceiver messageReceiver;
    private MessageConsumer consumer;
    protected MessageProducer producer;
    private Connection connection;
    protected Session sendSession;
    private Session receiveSession;

    public JmsServerQueueSaTransport(ConnectionStrategy connector, String receiveQueueName, String sendTopicName, 
            String endpointId, JmsBridgeUtilConfig config) {

        this.connector = connector;
        this.receiveQueueName = receiveQueueName;
        this.sendTopicName = sendTopicName;
        this.endpointId = endpointId;

        this.jmsBridgeUtil = new JmsBridgeUtil(config);

        started = new AtomicBoolean(false);
    }

    /**
     * Method setSaMessageReceiver.
     * @param messageReceiver
     * @throws IllegalArgumentException if the MessageReceiver is null.
     * @see com.torrotix.air.devilfish.common.SaTransport#setSaMessageReceiver(SaMessageReceiver)
     */
    public void setSaMessageReceiver(SaMessageReceiver messageReceiver) {
        if (messageReceiver == null) {
            throw new IllegalArgumentException("SaMessageReceiver can not be null.");
        }
        // start throws if this is still null, so it must be set first; every delivery passes it to
        // JmsBridgeUtil.
        this.messageReceiver = messageReceiver;
    }

    /**
     * Method start.
     * @throws Exception if the SaMessageReceiver has not been set or there is an error while starting the transport.
     * @see com.torrotix.air.devilfish.common.SaTransport#start()
     */
    public synchronized void start()
        throws Exception {

        // A repeated start only logs a warning and keeps the existing sessions.
        if (!isStarted()) {
            if (messageReceiver == null) {
                throw new Exception("SaMessageReceiver must be set before starting JmsQueueSaTransport.");
            }

            log.trace("Starting JmsQueueSaTransport");

            // Obtained before the try block, so a failure here leaves nothing to clean up.
            connection = connector.getConnection();

            try {
            // Messages stay unacknowledged until JmsBridgeUtil acknowledges them. The receive
            // session is kept apart because the listener thread drives it.
            sendSession = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
            receiveSession = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
            
            Destination receiveQueue = receiveSession.createQueue(receiveQueueName);
            Destination sendTopic = sendSession.createTopic(sendTopicName);
            
            // One producer on the shared topic serves all agents; routing relies on the endpointId
            // property, not on the destination.
            producer = sendSession.createProducer(sendTopic);
            
            // Trace only; it reports the producer's default priority, delivery mode and
            // time-to-live.
            if (log.isTraceEnabled()) {
                String deliveryMode = "UNKNOWN";
                if (DeliveryMode.NON_PERSISTENT == producer.getDeliveryMode()) {
                    deliveryMode = "NON_PERSISTENT";
                }
                else if (DeliveryMode.PERSISTENT == producer.getDeliveryMode()) {
                    deliveryMode = "PERSISTENT";
                }
    
                log.trace("Message producer created with priority " + producer.getPriority() + ", delivery mode "
                        + deliveryMode + ", TTL " + producer.getTimeToLive());
            }

            // No selector is used, so every message on the queue comes to this listener whatever
            // its sender.
            consumer = receiveSession.createConsumer(receiveQueue);
            consumer.setMessageListener(this);
            }
            catch (Exception e) {
                // stop closes the consumer and both sessions and leaves started false, so start
                // can be retried; the original exception is then rethrown.
                stop();
                throw e;
            }

            log.trace("Created consumer " + consumer + " on queue '" + receiveQueueName + "' with listener " + this);

            started.set(true);
        }
        else {
            log.warn("Attempted to start JmsQueueSaTransport, which was already started.");
        }
    }

    /**
     * Method isStarted.
     * @return boolean
     * @see com.torrotix.air.devilfish.common.SaTransport#isStarted()
     */
    @Override
    public boolean isStarted() {
        return started.get();
    }

    /**
     * The consumer is closed explicitly and then the sessions, which also closes the producer. Any
     * Throwable is only logged, so started is always cleared.
     */
    public synchronized void stop() {
        try {
            JmsUtils.close(consumer);
            JmsUtils.close(sendSession);
            JmsUtils.close(receiveSession);
        }
        catch (Throwable t) {
            log.info("Plugin support shutdown interrupted; halting immediately", t);
        }

        started.set(false);
    }

    /**
     * Method sendMessage.
     * @param msg SaRawMsg
     * @throws IOException
     * @see com.torrotix.air.devilfish.common.SaTransport#sendMessage(SaRawMsg)
     */
    @Override
    public void sendMessage(SaRawMsg msg)
        throws IOException {

        // Calling this before start, or after stop, fails at once instead of using closed
        // sessions.
        if (!isStarted()) {
            throw new IllegalStateException("Transport must be started before sending messages.");
        }

        try {
            // This endpointId becomes the jms sender URL. Unless it is the fixed all-zero id, it
            // is also the id used to look up encryption keys. All failures are wrapped in an
            // IOException.
            jmsBridgeUtil.sendMessage(sendSession, producer, endpointId, msg); 
        }
        catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Method onMessage.
     * @param message Message
     * @see MessageListener#onMessage(Message)
     */
    @Override
    public void onMessage(Message message) {
        // JmsBridgeUtil decodes the message, delivers it and decides whether to acknowledge it.
        jmsBridgeUtil.receiveMessage(messageReceiver, message);
    }
}
