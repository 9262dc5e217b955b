/*
 * Sleeps for the given delay on whichever thread runs it, then passes each restored message, in
 * list order, to handleStoredMessage. An exception from one message is logged and the rest are
 * still handled.
 */
package com.torrotix.air.devilfish.common;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Hands messages restored from the store back to the receiver after a delay, so the container has
 * finished starting when they are handled.
 */
class DelayedDefaultSaMessageReceiverRunnable implements Runnable {
    private static final Logger log = Logger.getLogger(DelayedDefaultSaMessageReceiverRunnable.class);

    private final DefaultSaMessageReceiver receiver;
    private final List<SaRawMsg> messages;
    private final long delay;

    DelayedDefaultSaMessageReceiverRunnable(DefaultSaMessageReceiver receiver, List<SaRawMsg> messages, long delay) {
        this.receiver = receiver;
        this.messages = messages;
        this.delay = delay;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(delay);
        }
        catch (InterruptedException e) {
            // Puts the interrupt flag back for the thread's owner; returning here means none of
            // the messages are handled.
            Thread.currentThread().interrupt();
            return;
        }
        for (SaRawMsg message : messages) {
            try {
                log.debug("Recovering stored message: " + message);
                receiver.handleStoredMessage(message);
            }
            catch (Exception e) {
                log.error("Error recovering stored message: " + message, e);
            }
        }
    }
}
