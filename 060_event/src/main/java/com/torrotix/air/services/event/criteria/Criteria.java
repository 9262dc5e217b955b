package com.torrotix.air.services.event.criteria;

/**
 * A condition an event must meet to reach a listener.
 */
public interface Criteria {
}
