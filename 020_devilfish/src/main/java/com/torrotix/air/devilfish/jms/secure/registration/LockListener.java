/*
 * Registration listener that wakes every thread waiting on a shared lock object, so that threads
 * blocked in awaitRegistration re-check whether registration is still running.
 */
package com.torrotix.air.devilfish.jms.secure.registration;

import com.torrotix.air.devilfish.jms.secure.APIKeyPair;

import org.apache.log4j.Logger;

/**
 * Notifies a lock when invoked at the end of a registration.
 */
class LockListener implements AgentRegistrationClient.RegistrationListener {
    private static final Logger log = Logger.getLogger(
            AgentRegistrationClient.class);

    private final Object lock;

    LockListener(Object lock) {
        lock.getClass();
        this.lock = lock;
    }

    @Override
    public void registered(APIKeyPair keyPair) {
        synchronized (lock) {
            log.trace("notifying");
            // Holding the monitor is required by notifyAll. The woken waiters still re-check the
            // running flag themselves.
            lock.notifyAll();
        }
    }
}
