package com.torrotix.air.services.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Sends events and delivers the ones it receives to its listeners. A listener gets an event when
 * its event types name the event's class or one of its superclasses, so one that lists
 * {@link Event} gets all of them.
 */
public abstract class EventService implements EventSender {

    private static final Logger log = Logger.getLogger(EventService.class);

    private final List<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();

    private volatile boolean started;

    private volatile boolean shutdown;

    public abstract void sendEvent(Event event);

    public void addEventListener(EventListener listener) {
        listeners.add(listener);
    }

    public void removeEventListener(EventListener listener) {
        listeners.remove(listener);
    }

    public synchronized void start() throws Exception {
        started = true;
    }

    public synchronized void shutdown() {
        shutdown = true;
    }

    /**
     * Shuts the service down; subclasses also wait for the events in delivery.
     */
    public synchronized void waitForShutdown() {
        if (!shutdown) {
            shutdown();
        }
    }

    public boolean isStarted() {
        return started && !shutdown;
    }

    public boolean isShutdown() {
        return shutdown;
    }

    /**
     * Delivers the event to the listeners registered for its type.
     */
    protected void run(Event event) {
        for (EventListener listener : listeners) {
            if (isListeningTo(listener, event)) {
                if (log.isDebugEnabled()) {
                    log.debug("Delivering " + event + " to " + listener);
                }
                listener.handleEvent(event);
            }
        }
    }

    private boolean isListeningTo(EventListener listener, Event event) {
        String[] types = listener.getEventTypes();
        if (types != null) {
            for (Class<?> c = event.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (String type : types) {
                    if (type.equals(c.getCanonicalName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
