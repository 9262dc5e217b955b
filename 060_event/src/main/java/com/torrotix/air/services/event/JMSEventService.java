/*
 * Connects straight to an ActiveMQ broker at the given URL, using the library's default user and
 * password, and exchanges events over a named topic. The constructor builds the connection, a
 * producer session and a durable subscription named after consumerName, and closes the connection
 * if any step fails. start then starts the connection so that deliveries begin, and calls the base
 * start. Outgoing events travel as JSON text; incoming ones reach onMessage, become Events and go
 * to the inherited run. Any connection-level JMS error reported to onException shuts the service
 * down.
 */
package com.torrotix.air.services.event;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * An EventService which communicates using a JMS Topic.
 * <p>
 * The sender of an event will deliver that event to all
 * receivers.  Senders will also receive their own event.
 *
 */
public class JMSEventService
extends EventService 
implements MessageListener, ExceptionListener {
    
    private final static Logger log = Logger.getLogger(JMSEventService.class);
    
    //TODO: This can probably be moved to a common class
    //      which provides JMS connections.
    private Connection connection;
    /**
     * Sending and receiving use separate sessions because a JMS session is single-threaded, and
     * the session with the listener is driven by the provider's delivery thread.
     */
    private Session sessionOut;
    private Destination destinationOut;
    private MessageProducer msgProducerOut;
    private Session sessionIn;
    private Destination destinationIn;
    
    public JMSEventService(String brokerURL, String consumerName, String topicName) 
    throws JMSException {
        ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(
                ActiveMQConnection.DEFAULT_USER,
                ActiveMQConnection.DEFAULT_PASSWORD,
                brokerURL);

        // All JMS objects are built here rather than in start, so a broker that is unreachable
        // makes construction itself throw.
        this.connection = connectionFactory.createConnection();
        try {
        // JMS requires the client ID to be set before any other use of the connection. Together
        // with consumerName as the subscription name below, it identifies the durable subscription
        // on the broker.
        this.connection.setClientID(consumerName);
        // Connection errors reported by the provider are routed to onException.
        this.connection.setExceptionListener(this);
        this.sessionOut = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        this.destinationOut = this.sessionOut.createTopic(topicName);
        this.msgProducerOut = this.sessionOut.createProducer(this.destinationOut);
        this.msgProducerOut.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
        this.sessionIn = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        this.destinationIn = this.sessionIn.createTopic(topicName);
        // A durable subscription lets the broker retain topic messages for this subscription while
        // the service is not connected. The consumer is not kept in a field; closing sessionIn
        // closes it too.
        MessageConsumer consumer = this.sessionIn.createDurableSubscriber((Topic)this.destinationIn, consumerName);
        consumer.setMessageListener(this);
        } catch (JMSException e) {
            // Closing the connection also closes its sessions, producer and consumer.
            try {
                this.connection.close();
            } catch (JMSException closeErr) {
                log.error("JMSEventService failed to close connection to Broker.", closeErr);
            }
            // The original JMSException is rethrown after the cleanup attempt, so the caller sees
            // the cause of the failure and not a close error.
            throw e;
        }
    }
    
    
    @Override
    public synchronized void start() throws Exception {
        // Messages reach onMessage only after the connection is started, whereas sending works on
        // the connection that exists already.
        connection.start();
        
        super.start();
    }


    @Override
    public synchronized void shutdown() {
        try {
            // An exception from any close skips the later ones, but super.shutdown still runs.
            this.msgProducerOut.close();
            this.sessionIn.close();
            this.sessionOut.close();
            this.connection.close();
        }
        catch (JMSException e) {
            log.error("JMSEventService failed to close connection to Broker.", e);
        }

        super.shutdown();
    }


    /**
     * Any connection-level error ends the service through shutdown; nothing here reconnects.
     */
    public void onException(JMSException e) {
        log.info("Exception occured.  Shutting down EventService.",e);
        try {
            shutdown();
        }
        catch(Exception err) {
            log.error("Failed to cleanly close EventService connections.",err);
        }
    }

    
    public void onMessage(Message msg) {
        Event event = null;
        
        // A message that is not a TextMessage, or whose text is not a JSON object, ends in a
        // RuntimeException thrown out of the listener.
        if (msg instanceof TextMessage) {
            TextMessage textMsg = (TextMessage) msg;
            
            try {
                String jsonString = textMsg.getText();
                JSONObject jsonObject = new JSONObject(jsonString);
                event = new Event(jsonObject);
            } catch (JMSException e) {
                throw new RuntimeException("Could not get Event from TextMessage.");
            } catch (JSONException e) {
                throw new RuntimeException("Re-creating Event from JSON string");
            }
        }
        else {
            throw new RuntimeException("Received unknown Message type ("+msg.getClass().getCanonicalName()+") "
                                     + "in EventService.onMessage()." );
        }
        
        log.debug("Received Event: "+event);
        
        // Acknowledgement follows the AUTO_ACKNOWLEDGE mode of sessionIn, so no explicit
        // acknowledge call is made.
        super.run(event);
    }
    
    
    @Override
    public void sendEvent(Event event) {
        if(isStarted()){
        log.debug("Sending Event: "+event);
            
        try {
            // The body is the string form of the properties JSON, the same text that onMessage
            // parses back with new JSONObject.
            TextMessage message = this.sessionOut.createTextMessage(event.getProperties().toString());
            this.msgProducerOut.send(message);
        } catch (JMSException e) {
            log.error("Error sending sending Event("+event+"): ",e);
        }
        }else
        {
            // sessionOut already exists after construction, so this refusal depends only on
            // whether the base start has run.
            log.error("Tried to send event before EventService has started.");
            throw new RuntimeException("Tried to send event before EventService has started.");
        }
    }
}
