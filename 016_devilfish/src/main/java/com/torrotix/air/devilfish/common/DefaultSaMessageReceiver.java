/*
 * Takes incoming raw messages, saves each one to the message store and hands it to a thread pool,
 * where an SaMessageRunnable dispatches it to its app. The runnable deletes the stored copy once
 * handling ends. start() must be called before handleMessage, because the executor exists only
 * after start. When retryOnStart is set, start also reads back the stored messages and passes the
 * list to a daemon recovery thread. stop() shuts the pool down at once.
 */
package com.torrotix.air.devilfish.common;

import com.torrotix.commons.util.concurrent.NamedThreadFactory;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class DefaultSaMessageReceiver
implements SaMessageReceiver {
    
    private static final Logger log = Logger.getLogger(DefaultSaMessageReceiver.class);
    
    private final AtomicBoolean started = new AtomicBoolean(false);
    
    private final SaAppRegistry appRegistry;
    private final SaDialogueStore dialogueStore;
    private final SaMessageSender messageSender;
    private final SaMessageStore messageStore;
    private final boolean retryOnStart;
    
    /**
     * Handles the message on a different thread.
     */
    private ExecutorService executor;

    /**
     * @param appRegistry
     * @param dialogueStore
     * @param messageSender
     * @param messageStore
     * @param retryOnStart
     */
    public DefaultSaMessageReceiver(SaAppRegistry appRegistry,
                                    SaDialogueStore dialogueStore,
                                    SaMessageSender messageSender,
                                    SaMessageStore messageStore,
                                    boolean retryOnStart) {
        this.appRegistry = appRegistry;
        this.dialogueStore = dialogueStore;
        this.messageSender = messageSender;
        this.messageStore = messageStore;
        this.retryOnStart = retryOnStart;
    }

    @Override
    public synchronized void start() 
    throws Exception {
        if (!isStarted()) {
            NamedThreadFactory threadFactory = new NamedThreadFactory("SaContainer", NamedThreadFactory.ThreadMode.NON_DAEMON);
            BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(1024);
            // Up to ten core threads are created as tasks arrive. Further threads, up to twenty,
            // are added only when the 1024-slot queue is full, and idle extra threads end after
            // 300 seconds. When the pool and the queue are both full, the oldest queued message is
            // dropped without running; it was already stored, so it stays in the message store.
            executor = new ThreadPoolExecutor(10, 20, 300L, TimeUnit.SECONDS, workQueue, threadFactory, new ThreadPoolExecutor.DiscardOldestPolicy()); 
            started.set(true);
            
            // Stored messages are read back only here, once per start, and the recovery thread is
            // a daemon so it does not keep the JVM alive.
            if (this.retryOnStart) {
            	List<SaRawMsg> messageList = this.messageStore.restoreAllMessages();
            	DelayedDefaultSaMessageReceiverRunnable recovery = new DelayedDefaultSaMessageReceiverRunnable( this, messageList, 5000l);
            	Thread thread = new Thread( recovery, "MessageReceiverRecovery" );
            	thread.setDaemon( true );
            	thread.start();
            }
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
            // shutdownNow interrupts running tasks and returns the queued ones without running
            // them; since only the runnable deletes messages, those messages remain in the store.
            executor.shutdownNow();
            started.set(false);
        }
    }

    /**
     * @param message
     */
    public void handleMessage(SaRawMsg message) 
    throws Exception {
        if (log.isTraceEnabled()) {
            log.trace("Received message for app " + message.getAppName() + " of type "+ message.getType() + " from " + message.getFromUrl());
        }
        
        /*
         * Store the message.
         */
        this.messageStore.storeMessage( message );
        
        /*
         * Execute the message.
         */
        handleStoredMessage( message );
    }

    /**
     * Skips storeMessage, so it suits a message that is already stored; handleMessage calls it
     * right after storing.
     */
    void handleStoredMessage(SaRawMsg message) 
    throws Exception {
        Runnable runner = new SaMessageRunnable(appRegistry, 
                                                dialogueStore,
                                                messageSender,
                                                this.messageStore,
                                                message);
        this.executor.execute(runner);
    }

}
