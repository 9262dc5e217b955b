package com.torrotix.air.agentrelay;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts services in the order they were added and stops the started ones in reverse order. A
 * second stop does nothing.
 */
public class ServiceManager {

    private static final Logger log = LoggerFactory.getLogger(ServiceManager.class);

    private final List<Service> services = new ArrayList<>();
    private final List<Service> started = new ArrayList<>();

    public synchronized void addService(Service service) {
        services.add(service);
    }

    public synchronized void start() {
        for (Service service : services) {
            service.start();
            started.add(service);
        }
    }

    public synchronized void stop() {
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                started.get(i).stop();
            }
            catch (RuntimeException e) {
                log.error("Failed to stop " + started.get(i).getClass().getSimpleName(), e);
            }
        }
        started.clear();
    }
}
