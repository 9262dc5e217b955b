package com.torrotix.air.devilfish.jms;

import com.torrotix.air.devilfish.common.ErrorMessage;
import com.torrotix.air.devilfish.common.SaMessageReceiver;
import com.torrotix.air.devilfish.common.SaRawMsg;
import com.torrotix.air.devilfish.common.SaTransport;
import com.torrotix.air.net.jms.ConnectionStrategy;
import com.torrotix.air.net.jms.JmsUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.log4j.Logger;

public class SaTransportJms
implements MessageListener, SaTransport {
    private static final Logger log = 
        Logger.getLogger(SaTransportJms.class);
    private final ConnectionStrategy connector;
    private final String receiveTopicName;
    private final String sendTopicName;
    private final String endpointId;
    private SaMessageReceiver messageReceiver;
    private MessageConsumer consumer;
    protected MessageProducer producer;
    private Connection connection;
    protected Session sendSession;
    private Session receiveSession;
    protected AtomicBoolean started;
    
    /**
     * Create JMS-based SA transport
     * @param connector the connector to use to establish connections 
     * @param receiveTopicName the name of the topic to listen to
     * @param sendTopicName the name of the topic to send messages to
     * @param endpointId the endpoint id that incoming messages are filtered on
     */
    public SaTransportJms(ConnectionStrategy connector, String receiveTopicName, String sendTopicName, String endpointId) {
        this.connector = connector;
        this.receiveTopicName = receiveTopicName;
        this.sendTopicName = sendTopicName;
        this.endpointId = endpointId;
        started = new AtomicBoolean(false);
    }

    @Override
    public void setSaMessageReceiver(SaMessageReceiver messageReceiver) {
        if (messageReceiver == null) {
            throw new IllegalArgumentException("SaMessageReceiver can not be null.");
        }
        
        this.messageReceiver = messageReceiver;
    }

    @Override
    public synchronized void start() throws Exception {
        if (!isStarted()) {
            if (messageReceiver == null) {
                throw new Exception("SaMessageReceiver must be set before starting SaTransportJms.");
            }
            
            log.trace("Starting SaTransportJms");

            connection = connector.getConnection();
            sendSession = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
            receiveSession = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
            
            Destination receiveTopic = receiveSession.createTopic(receiveTopicName);
            Destination sendTopic = sendSession.createTopic(sendTopicName);

            producer = sendSession.createProducer(sendTopic);
            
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

            // Create a consumer that filters on the endpoint identifier
            consumer = 
                receiveSession.createConsumer(receiveTopic, "endpointId = '" + endpointId + "'");
            consumer.setMessageListener(this);
            log.trace("Created consumer " + consumer + " with listener " + this);
            
            started.set(true);
        }
        else {
            log.warn("Attempted to start SaTransportJms, which was already started.");
        }
    }

    @Override
    public boolean isStarted() {
        return started.get();
    }

    @Override
    public synchronized void stop() {
        // Catch any Exceptions - a problem during shutdown should not
        // halt the program as long as other relevant cleanup can still
        // occur.
        try {
            JmsUtils.close(sendSession);
            JmsUtils.close(receiveSession);
        }
        catch (Throwable t) {
            log.info("Plugin support shutdown interrupted; halting immediately", t);
        }
        
        started.set(false);
    }

    @Override
    public void sendMessage(SaRawMsg msg) throws IOException {
        if (!isStarted()) {
            throw new IllegalStateException("Transport must be started before sending messages.");
        }

        URI url = msg.getToUrl();
        log.trace("SaTransportJms: Sending message to: " + url);

        String scheme = url.getScheme();
        String host = url.getHost();
        String path = url.getPath();
        if (path != null && path.startsWith("/")) {
            path = path.substring(1);
        }
        String appName = msg.getAppName();
        String action = msg.getType();
        UUID dialogueId = msg.getDialogueId();

        // Now that we've extracted some stuff from the old return URL, switch it over to ID
        try {
            URI fromUrl = new URI("jms", endpointId, null, null);
            msg.setFromUrl(fromUrl);
            
            log.trace("SaTransportJms.sendMessage() scheme: " + scheme + 
                    ", path: " + path + ", host: " + host + ", appName: " + appName + 
                    ", action: " + action + ", id: " + dialogueId);

            Message jmsMsg = sendSession.createObjectMessage(msg);
            // The host part of the URI indicates the destination endpoint.
            jmsMsg.setStringProperty("endpointId", host);
                
            producer.send(jmsMsg);
        }
        catch (URISyntaxException e) {
            log.error("Bad URI Syntax", e);
            throw new IOException(e);
        }
        catch (JMSException e) {
            log.error("JMS Communication Exception", e);
            throw new IOException(e);
        }
    }

    @Override
    public void onMessage(Message message) {
        // Default to false unless the message is received, processed,
        // and should be ack'ed.
        boolean ackMessage = false;
        
        log.trace("SaTransportJms received message: " + message);
        
        if (message instanceof ObjectMessage) {
            ObjectMessage objectMessage = (ObjectMessage) message;
            try {
                Object object = objectMessage.getObject();
                if (object == null) {
                    log.error("Received empty message object. Ignoring the message.");

                    // Go ahead and ack this message in order to remove from the destination.
                    // In this case, it contains no useful information.
                    ackMessage = true;
                }
                else if (object instanceof SaRawMsg) {
                    SaRawMsg saRawMsg = (SaRawMsg) object;
                    try {
                        messageReceiver.handleMessage(saRawMsg);
                        // Go ahead and ack the message because the message receiver has
                        // handled it properly.
                        ackMessage = true;
                    }
                    catch (Exception e) {
                        log.error("SaContainer failed to process the JMS message. " +
                                  "Not acknowledging the message.", e);
                    }
                }
                else if (object instanceof ErrorMessage) {
                    ErrorMessage error = (ErrorMessage) object;
                    log.error("Got error reply with status " + error.getStatusCode() + 
                            "and original msg " + error.getOriginalMessage());
                    // Go ahead and ack this message in order to remove from the destination.
                    // We don't know what to do with it any other way.
                    ackMessage = true;
                }
                else {
                    log.warn("Received unrecognized message object. Ignoring the message.");
                }
            }
            catch (JMSException e) {
                log.error("Error reading object from JMS message. Not acknowledging the message.", e);
            }
        }
        else {
            log.error("Received Unsupported JMS Message Type: " + message.getClass());

            // Go ahead and ack this message in order to remove from the destination.
            // We don't know what to do with it any other way.
            ackMessage = true;
        }
        
        if (ackMessage) {
            try {
                message.acknowledge();
            }
            catch (JMSException e) {
                log.error("Error acknowledging the JMS message.", e);
            }
        }
    }
}
