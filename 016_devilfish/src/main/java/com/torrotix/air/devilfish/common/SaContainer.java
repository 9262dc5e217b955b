/*
 * Wires and runs the messaging parts as one unit. start() brings up the receiver, attaches it to
 * the transport, then starts the transport, the sender and any extra startables. stop() takes them
 * down in its own order. Both methods are synchronized and guarded by the started flag, so
 * repeated calls do nothing until the state changes. App registration and lookup go to the wrapped
 * registry, and each added app is initialized right after it is registered.
 */
package com.torrotix.air.devilfish.common;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class SaContainer 
implements SaAppRegistry, SaContainerConstants, SaStartable {
    
    private static final Logger log = Logger.getLogger(SaContainer.class);
    
    private final AtomicBoolean started = new AtomicBoolean(false);
    
    private final SaAppRegistry appRegistry;
    private final SaDialogueStore dialogueStore;
    private final SaMessageReceiver messageReceiver;
    private final SaMessageSender messageSender;
    private final SaTransport transport;
    private final SaStartable[] startables;

    /**
     * @param appRegistry
     * @param dialogueStore
     * @param messageReceiver
     * @param messageSender
     * @param transport
     */
    public SaContainer(SaAppRegistry appRegistry, 
                       SaDialogueStore dialogueStore,
                       SaMessageReceiver messageReceiver, 
                       SaMessageSender messageSender, 
                       SaTransport transport) {
        // An empty array lets the start and stop loops run with no extra parts.
        this(appRegistry, dialogueStore, messageReceiver, messageSender, transport, new SaStartable[0]);
    }

    /**
     * @param startables further parts started after the sender and stopped before the receiver
     */
    public SaContainer(SaAppRegistry appRegistry, 
                       SaDialogueStore dialogueStore,
                       SaMessageReceiver messageReceiver, 
                       SaMessageSender messageSender, 
                       SaTransport transport,
                       SaStartable[] startables) {
        // The array must not be null, since both start and stop loop over it.
        this.startables = startables;
        this.appRegistry = appRegistry;
        this.dialogueStore = dialogueStore;
        this.messageReceiver = messageReceiver;
        this.messageSender = messageSender;
        this.transport = transport;
    }

    @Override
    public synchronized void start() 
    throws Exception {
        if (!isStarted()) {
            log.info("Starting SaContainer...");
            // The receiver is started before the transport is given it and started, so the
            // transport has a working receiver to pass messages to.
            messageReceiver.start();
            transport.setSaMessageReceiver(messageReceiver);
            transport.start();
            messageSender.start();
            for (SaStartable startable : startables) {
                startable.start();
            }
            // The flag is set only after every part has started. If one throws, the flag stays
            // false, stop() then does nothing, and a later start() runs the whole sequence again.
            started.set(true);
            log.info("Started SaContainer");
        }
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public boolean isStarted() {
        return started.get();
    }

    @Override
    public synchronized void stop() {
        if (isStarted()) {
            log.info("Stopping SaContainer...");
            // The order differs from start: extra parts first, then the receiver's pool, then the
            // sender, and the transport last.
            for (SaStartable startable : startables) {
                startable.stop();
            }
            messageReceiver.stop();
            messageSender.stop();
            transport.stop();
            started.set(false);
            log.info("Stopped SaContainer");
        }
    }

    /**
     * @return the appRegistry
     */
    public SaAppRegistry getAppRegistry() {
        return appRegistry;
    }

    /**
     * @return the dialogueStore
     */
    public SaDialogueStore getDialogueStore() {
        return dialogueStore;
    }

    /**
     * @return the messageReceiver
     */
    public SaMessageReceiver getMessageReceiver() {
        return messageReceiver;
    }

    /**
     * @return the messageSender
     */
    public SaMessageSender getMessageSender() {
        return messageSender;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addApp(SaApp app) {
        // initialize runs after registration, so with the default registry the app already has its
        // dialogue store and sender.
        getAppRegistry().addApp(app);
        app.initialize();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SaApp getAppForName(String name) {
        return getAppRegistry().getAppForName(name);
    }
    
}
