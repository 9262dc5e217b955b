/*
 * Exchanges events over a named queue on an ActiveMQ broker that is reached directly by URL with
 * the library's default credentials, so each sent event is taken by a single consumer. The
 * constructor builds the connection, a producer session and a CLIENT_ACKNOWLEDGE consumer session,
 * and closes the connection if any step fails. start starts the connection so that deliveries
 * begin, then calls the base start. onMessage rebuilds the Event from JSON text, passes it to the
 * inherited run and acknowledges the message only after run returns. onException shuts the service
 * down on any connection error.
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

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * An EventService which communicates using a JMS Queue. 
 * <p>
 * The sender of an event will deliver that event to a single receiver.
 *
 */
public class JMSQueueEventService
extends EventService 
implements MessageListener, ExceptionListener {
    
    private final static Logger log = Logger.getLogger(JMSQueueEventService.class);
    
    //TODO: This can probably be moved to a common class
    //      which provides JMS connections.
    private Connection connection;
    /**
     * Sending and receiving use separate sessions because a JMS session is single-threaded, and
     * sessionIn is driven by the provider's delivery thread.
     */
    private Session sessionOut;
    private Destination destinationOut;
    private MessageProducer msgProducerOut;
    private Session sessionIn;
    private Destination destinationIn;
    private MessageConsumer consumer;
    
    public JMSQueueEventService(String brokerURL, String consumerName, String queueName) 
    throws JMSException {
        ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(
                ActiveMQConnection.DEFAULT_USER,
                ActiveMQConnection.DEFAULT_PASSWORD,
                brokerURL);

        // All JMS objects are created during construction, so an unreachable broker makes the
        // constructor throw.
        this.connection = connectionFactory.createConnection();
        try {
        // JMS requires the client ID to be set first. The provider may reject an ID already in use
        // by another connection, and that failure lands in the catch below.
        this.connection.setClientID(consumerName);
        this.connection.setExceptionListener(this);
        this.sessionOut = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        this.destinationOut = this.sessionOut.createQueue(queueName);
        this.msgProducerOut = this.sessionOut.createProducer(this.destinationOut);
        // Non-persistent delivery means a queued message is not guaranteed to survive a failure of
        // the JMS provider.
        this.msgProducerOut.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
        // messages are acknowledged in onMessage after processing
        this.sessionIn = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
        this.destinationIn = this.sessionIn.createQueue(queueName);
        // When several consumers read the same queue, each message goes to only one of them.
        this.consumer = this.sessionIn.createConsumer(this.destinationIn);
        this.consumer.setMessageListener(this);
        }
        catch (JMSException e) {
            try {
                // Closing the connection also closes any sessions, producer and consumer created
                // so far. The original exception is rethrown afterwards.
                this.connection.close();
            }
            catch (JMSException closeError) {
                log.error("Failed to close connection to Broker.", closeError);
            }
            throw e;
        }
    }
    
    
    @Override
    public synchronized void start() throws Exception {
        // Deliveries to onMessage begin only once the connection is started.
        connection.start();
        
        super.start();
    }


    @Override
    public synchronized void shutdown() {
        try {
            // The consumer is closed along with sessionIn. An exception from any close skips the
            // later ones, but super.shutdown still runs.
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
     * Any connection-level error ends the service; nothing here reconnects.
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
        
        // A message that is not a TextMessage, or whose text is not a JSON object, throws out of
        // the listener before acknowledge, so under CLIENT_ACKNOWLEDGE it stays unacknowledged.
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
        
        // The message is confirmed only after run returns. In CLIENT_ACKNOWLEDGE mode, acknowledge
        // confirms every message sessionIn has consumed so far, not just this one.
        super.run(event);
        try {
            msg.acknowledge();
        }
        catch (JMSException e) {
            // A failed acknowledgement is only logged, after run has already handled the event.
            log.error("Error acknowledging an event message", e);
        }
    }
    
    
    @Override
    public void sendEvent(Event event) {
        if(isStarted()){
        if (log.isDebugEnabled()) {
            log.debug("Sending Event: "+event);
        }
        try {
            // The body is the string form of the properties JSON, which is what onMessage parses
            // back with new JSONObject.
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
