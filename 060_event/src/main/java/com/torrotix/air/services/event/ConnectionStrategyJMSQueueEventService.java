/*
 * Carries events over a named JMS queue on a connection obtained from a ConnectionStrategy. start
 * opens a producer session and a separate consumer session on that connection, registers this
 * object as the queue's message listener, and only then calls the base start. sendEvent turns an
 * event's properties into JSON text and sends it non-persistently. onMessage parses that text back
 * into an Event, passes it to the inherited run and acknowledges the message afterwards. shutdown
 * closes the producer, the consumer and both sessions before the base shutdown, but leaves the
 * connection itself open.
 */
package com.torrotix.air.services.event;

import com.torrotix.air.net.jms.ConnectionStrategy;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * An EventService which communicates using a JMS Queue. 
 * <p>
 * The sender of an event will deliver that event to a single receiver.
 *
 */
public class ConnectionStrategyJMSQueueEventService
extends EventService
implements MessageListener {

    private final static Logger log = Logger.getLogger(ConnectionStrategyJMSQueueEventService.class);

    private final ConnectionStrategy connectionStrategy;
    private final String queueName;
    /**
     * The producer, consumer and session fields stay null until start runs, which is why shutdown
     * checks each one for null.
     */
    private MessageProducer producer;
    private Destination producerDestination;
    private Session producerSession;
    private MessageConsumer consumer;
    private Destination consumerDestination;
    private Session consumerSession;

    /**
     * No JMS work happens here; the connection is only requested when start runs.
     */
    public ConnectionStrategyJMSQueueEventService(ConnectionStrategy connectionStrategy, String queueName)
    throws JMSException {

        this.connectionStrategy = connectionStrategy;
        this.queueName = queueName;
    }

    @Override
    public synchronized void start() throws Exception {
        // Both sessions are created on this one connection.
        Connection connection = connectionStrategy.getConnection();

        // create the producer
        this.producerSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        this.producerDestination = this.producerSession.createQueue(queueName);
        this.producer = this.producerSession.createProducer(this.producerDestination);
        // Non-persistent delivery means a message is not guaranteed to survive a failure of the
        // JMS provider.
        this.producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

        // create the consumer; messages are acknowledged in onMessage after processing
        this.consumerSession = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
        this.consumerDestination = this.consumerSession.createQueue(queueName);
        this.consumer = this.consumerSession.createConsumer(this.consumerDestination);
        // From here on, onMessage is called on the JMS provider's delivery thread for the consumer
        // session, not on the thread that calls sendEvent.
        this.consumer.setMessageListener(this);

        // The base start runs last, and is never reached if any JMS call above throws.
        super.start();
    }

    @Override
    public synchronized void shutdown() {
        try {
            // Producer and consumer are closed before their sessions. A JMSException skips the
            // remaining closes, but super.shutdown still runs.
            if (this.producer != null) this.producer.close();
            if (this.consumer != null) this.consumer.close();
            if (this.consumerSession != null) this.consumerSession.close();
            if (this.producerSession != null) this.producerSession.close();
        }
        catch (JMSException e) {
            log.error(this.getClass().getSimpleName()+" failed to close its session.", e);
        }

        super.shutdown();
    }

    /**
     * Only a TextMessage whose body parses as a JSON object becomes an Event. Any other input
     * throws a RuntimeException out of the listener before acknowledge is reached, so under
     * CLIENT_ACKNOWLEDGE that message stays unacknowledged.
     */
    public void onMessage(Message msg) {
        Event event = null;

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
                    + "in "+this.getClass().getSimpleName() );
        }

        if (log.isDebugEnabled()) {
            log.debug("Received Event: "+event);
        }

        // Because the acknowledgement comes after run, a message is confirmed only once run has
        // returned. In CLIENT_ACKNOWLEDGE mode, acknowledge confirms every message the session has
        // consumed so far.
        super.run(event);
        try {
            msg.acknowledge();
        }
        catch (JMSException e) {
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
                // The body is the string form of the properties JSON, which is the same text
                // onMessage hands to new JSONObject. For example, properties {"a":1} travel as the
                // text {"a":1}.
                TextMessage message = producerSession.createTextMessage(event.getProperties().toString());
                producer.send(message);
            } catch (JMSException e) {
                log.error("Error sending sending Event("+event+"): ",e);
            }
        }else
            {
                // Sending before start is refused with an exception, since the producer and its
                // session would still be null.
                log.error("Tried to send event before EventService has started.");
                throw new RuntimeException("Tried to send event before EventService has started.");
            }
    }
}
