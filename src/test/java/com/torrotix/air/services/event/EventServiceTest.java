/*
 * Tests the event services: an in-process asynchronous service that routes each event to listeners
 * registered for its type or a supertype, two JMS services that carry events over an embedded
 * ActiveMQ broker, and two connection-strategy services that can be shut down without being
 * started. A shared Listener records the name field of each delivered event in a blocking queue.
 * Tests can then wait, with a timeout, for a delivery made on another thread and count what
 * arrived.
 */
package com.torrotix.air.services.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torrotix.air.services.event.criteria.Criteria;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;

import org.apache.activemq.broker.BrokerRegistry;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

class EventServiceTest {

    /**
     * Event subtype with a single name field, used to check that a Deployed listener sees only
     * this type while an Event listener sees it too.
     */
    static class Deployed extends Event {
        private static final long serialVersionUID = 1L;

        Deployed(String name) throws Exception {
            super(new JSONObject().put("name", name));
        }
    }

    /** Queues the names of the events of one type. */
    static class Listener implements EventListener {
        /**
         * Blocking queue because handleEvent may run on the service's delivery thread while the
         * test thread polls with a timeout.
         */
        final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
        final Class<?> type;

        Listener(Class<?> type) {
            this.type = type;
        }

        public void handleEvent(Event event) {
            got.add(event.getString("name"));
        }

        public Criteria[] getCriteria() {
            return null;
        }

        /**
         * Registers for one type by canonical name; in these tests a listener built with
         * Event.class also receives Deployed events.
         */
        public String[] getEventTypes() {
            return new String[] {type.getCanonicalName()};
        }
    }

    @Test
    void asynchronousServiceDeliversByType() throws Exception {
        AsynchronousEventService service = new AsynchronousEventService();
        Listener all = new Listener(Event.class);
        Listener deployed = new Listener(Deployed.class);
        service.addEventListener(all);
        service.addEventListener(deployed);
        service.start();
        // d1 goes to both listeners, e1 only to the listener for Event.
        service.sendEvent(new Deployed("d1"));
        service.sendEvent(new Event(new JSONObject().put("name", "e1")));
        assertEquals("d1", deployed.got.poll(5, TimeUnit.SECONDS));
        // The counts below hold only if waitForShutdown returns after queued events are delivered.
        // The all listener must hold d1 and e1 by then, and d2, sent after shutdown, must reach
        // neither listener.
        service.waitForShutdown();
        service.sendEvent(new Deployed("d2"));
        assertEquals(2, all.got.size());
        assertEquals(0, deployed.got.size());
    }

    @Test
    void jmsServicesSendAndReceiveOverTheBroker() throws Exception {
        // In-VM broker named events, created on first connection, kept in memory and run without
        // JMX.
        String url = "vm://events?broker.persistent=false&broker.useJmx=false";
        EventService[] services = {new JMSEventService(url, "topicClient", "events.topic"),
                new JMSQueueEventService(url, "queueClient", "events.queue")};
        for (EventService service : services) {
            Listener listener = new Listener(Event.class);
            service.addEventListener(listener);
            // Sending before start throws, so start must come before any sendEvent.
            assertThrows(RuntimeException.class, () -> service.sendEvent(new Deployed("early")));
            service.start();
            service.sendEvent(new Deployed("d1"));
            assertEquals("d1", listener.got.poll(10, TimeUnit.SECONDS));
            service.shutdown();
            assertEquals(false, service.isStarted());
        }
    }

    @Test
    void rejectedClientIdLeavesNoConnectionOpen() throws Exception {
        String url = "vm://dup?broker.persistent=false&broker.useJmx=false";
        EventService first = new JMSQueueEventService(url, "dup", "events.queue");
        // The broker already holds a connection with client id dup, so both services fail in their
        // constructors with JMSException, whether queue or topic based.
        assertThrows(JMSException.class, () -> new JMSQueueEventService(url, "dup", "events.queue"));
        assertThrows(JMSException.class, () -> new JMSEventService(url, "dup", "events.topic"));
        // Closing the one successful service must leave the broker with no connections; a
        // connection left open by a failed constructor would keep the broker registered.
        first.shutdown();
        // The in-VM broker stops when its last connection closes.
        assertNull(BrokerRegistry.getInstance().lookup("dup"));
    }

    @Test
    void connectionStrategyServicesShutDownWithoutStart() throws Exception {
        // Built with null as the first argument and never started; shutdown must still complete
        // and report isShutdown.
        EventService[] services = {new ConnectionStrategyJMSQueueEventService(null, "events.queue"),
                new ConnectionStrategyJMSTopicEventService(null, "client", "events.topic")};
        for (EventService service : services) {
            service.shutdown();
            assertEquals(true, service.isShutdown());
        }
    }
}
