/*
 * Keeps one process-wide map from each type to its registered object, reached through the static
 * getInstance().
 */
package com.torrotix.commons.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the implementation registered for a service type, e.g. the inventory's InventoryFactory.
 */
public class ServiceRegistry {

    private static final ServiceRegistry instance = new ServiceRegistry();

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();

    public static ServiceRegistry getInstance() {
        return instance;
    }

    /**
     * A second register for the same type replaces the earlier object, and ConcurrentHashMap
     * throws a NullPointerException for a null type or service.
     */
    public void register(Class<?> type, Object service) {
        services.put(type, service);
    }

    public Object getInstance(Class<?> type) {
        Object result = services.get(type);
        if (result == null) {
            throw new IllegalStateException("No service registered for " + type.getName());
        }
        return result;
    }
}
