/*
 * Saves each message before handing it to the transport and removes it only after the transport
 * returns, so a send that throws leaves the message saved. With retryOnStart, start pushes every
 * saved message through the same send path and logs and skips each failure. start and stop are
 * synchronized, while isStarted reads the atomic flag without taking the lock.
 */
package com.torrotix.air.devilfish.common;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * Stores each outgoing message, hands it to the transport and deletes it once sent. A message the
 * transport refused stays in the store and is sent again on the next start when retryOnStart is
 * set.
 */
public class DefaultSaMessageSender implements SaMessageSender {
    private static final Logger log = Logger.getLogger(DefaultSaMessageSender.class);

    private final SaMessageStore messageStore;
    private final SaTransport transport;
    private final boolean retryOnStart;
    private final AtomicBoolean started = new AtomicBoolean(false);

    public DefaultSaMessageSender(SaMessageStore messageStore, SaTransport transport, boolean retryOnStart) {
        this.messageStore = messageStore;
        this.transport = transport;
        this.retryOnStart = retryOnStart;
    }

    @Override
    public synchronized void start() throws Exception {
        // Repeated start calls do nothing until stop clears the flag, so saved messages are
        // replayed once per start.
        if (!isStarted()) {
            started.set(true);
            if (retryOnStart) {
                for (SaRawMsg message : messageStore.restoreAllMessages()) {
                    try {
                        send(message);
                    }
                    catch (Exception e) {
                        log.error("Error resending stored message: " + message, e);
                    }
                }
            }
        }
    }

    @Override
    public synchronized void stop() {
        started.set(false);
    }

    @Override
    public boolean isStarted() {
        return started.get();
    }

    @Override
    public void sendMessage(SaOutgoingMsg message) throws Exception {
        SaRawMsg raw = new SaRawMsg(message);
        // If storing throws, the transport is never called and the exception goes to the caller.
        messageStore.storeMessage(raw);
        send(raw);
    }

    private void send(SaRawMsg raw) throws Exception {
        transport.sendMessage(raw);
        // Runs only when the transport did not throw; if this delete throws after a good send, the
        // message is sent again on the next replay.
        messageStore.deleteMessage(raw);
    }
}
