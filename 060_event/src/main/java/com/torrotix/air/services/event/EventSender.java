package com.torrotix.air.services.event;

/**
 * Delivers events to the listeners registered for their type.
 */
public interface EventSender {
    public void sendEvent(Event event);
}
