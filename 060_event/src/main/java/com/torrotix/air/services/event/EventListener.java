package com.torrotix.air.services.event;

import com.torrotix.air.services.event.criteria.Criteria;

/**
 * Receives the events whose type (the event class's canonical name) it lists.
 */
public interface EventListener {
    public void handleEvent(Event event);

    /**
     * @return further conditions on the events received, or null for none.
     */
    public Criteria[] getCriteria();

    public String[] getEventTypes();
}
