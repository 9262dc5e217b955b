/*
 * Publishes and receives events over a named JMS topic on a connection obtained from a
 * ConnectionStrategy. start builds a producer session and a separate consumer session on that
 * connection, subscribes this object as the listener, and then calls the base start. Because both
 * sides use the same topic, each instance also receives its own events through onMessage.
 * onMessage turns the JSON text back into an Event and passes it to the inherited run. The
 * subscription is a plain non-durable one, so events published while it is closed are not kept for
 * it.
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
import javax.jms.Topic;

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
public class ConnectionStrategyJMSTopicEventService
extends EventService
implements MessageListener {

    private final static Logger log = Logger.getLogger(ConnectionStrategyJMSTopicEventService.class);

    private final ConnectionStrategy connectionStrategy;
    private final String consumerName;
    private final String topicName;
    /**
     * Producer, consumer and session fields stay null until start, so shutdown checks each one
     * before closing it.
     */
    private MessageProducer producer;
    private Destination producerDestination;
    private Session producerSession;
    private MessageConsumer consumer;
    private Topic consumerDestination;
    private Session consumerSession;

    public ConnectionStrategyJMSTopicEventService(ConnectionStrategy connectionStrategy, String consumerName, String topicName) {
        this.connectionStrategy = connectionStrategy;
        this.consumerName = consumerName;
        this.topicName = topicName;
    }

    @Override
    public synchronized void start() throws Exception {
        // Both sessions are created on this one connection, which shutdown leaves open.
        Connection connection = connectionStrategy.getConnection();
        // create the producer
        this.producerSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        this.producerDestination = this.producerSession.createTopic(topicName);
        this.producer = this.producerSession.createProducer(this.producerDestination);
        // Non-persistent delivery means a message is not guaranteed to survive a failure of the
        // JMS provider.
        this.producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
        // Under AUTO_ACKNOWLEDGE the session acknowledges each message when onMessage returns
        // normally, so no explicit acknowledge call is needed here, unlike in the queue variants.
        this.consumerSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        this.consumerDestination = this.consumerSession.createTopic(topicName);
        // createConsumer on a topic makes a non-durable subscriber: it receives only what is
        // published while it is open.
        this.consumer = this.consumerSession.createConsumer(this.consumerDestination);
        this.consumer.setMessageListener(this);

        // The base start runs last, and is never reached if any JMS call above throws.
        super.start();
    }

    @Override
    public synchronized void shutdown() {
        try {
            // Producer and consumer are closed before their sessions. One JMSException skips the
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
     * Runs on the JMS provider's delivery thread. A message that is not a TextMessage, or whose
     * text is not a JSON object, ends in a RuntimeException thrown out of the listener.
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

        // Here the event is handed straight to the inherited run; acknowledgement is left to the
        // session's AUTO_ACKNOWLEDGE mode.
        super.run(event);
    }

    @Override
    public void sendEvent(Event event) {
        if(isStarted()){
        if (log.isDebugEnabled()) {
            log.debug("Sending Event: "+event);
        }

        try {
            // The body is the string form of the properties JSON, which is exactly the text
            // onMessage parses back with new JSONObject.
            TextMessage message = producerSession.createTextMessage(event.getProperties().toString());
            producer.send(message);
        } catch (JMSException e) {
            log.error("Error sending sending Event("+event+"): ",e);
        }
        }else
        {
            // Sending before start is refused, since producerSession would still be null.
            log.error("Tried to send event before EventService has started.");
            throw new RuntimeException("Tried to send event before EventService has started.");
        }
    }
}
