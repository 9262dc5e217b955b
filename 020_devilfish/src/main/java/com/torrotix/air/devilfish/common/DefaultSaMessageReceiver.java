package com.torrotix.air.devilfish.common;

import com.torrotix.air.devilfish.DevilfishPerfTracer;
import com.torrotix.air.devilfish.DevilfishPerfTracerLookup;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * The default Thread Pool implementation of a message receiver.
 *
 */
public class DefaultSaMessageReceiver
implements SaMessageReceiver {
    
    /**
     * Logger
     */
    private static final Logger log =
            Logger.getLogger(DefaultSaMessageReceiver.class);
    
    
    /**
     * System property to configure the size of the incoming message queue.
     * This queue keeps track of messages not yet handled.
     */
    private static final String QUEUE_SIZE_KEY =
        "com.torrotix.air.devilfish.common.DefaultSaMessageReceiver.queueSize";
    
    
    /**
     * Default queue size for the incoming message processor queue.
     */
    private static final int QUEUE_SIZE_DEFAULT = 12000;
    
    
    
    /**
     * Null until the first start and replaced on every start. handleMessage therefore needs start
     * to have run first.
     */
    private ExecutorService executor;
    
    private final SaAppRegistry appRegistry;
    private final SaDialogueStore dialogueStore;
    private final SaMessageSender messageSender;
    private final SaMessageStore messageStore;
    private final AtomicBoolean started;
    
    
    /**
     * Indicate if start should recover stored messages.
     */
    private final boolean retryOnStart;
    
    
    /**
     * Messages being delivered or queued for delivery.
     * This set enforces once and only once delivery to
     * a single receiver.
     */
    private final Set<SaRawMsg> queuedMessages;
    
    
    
    /**
     * Create a new DefaultSaMessageReceiver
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
        // Synchronized because messages are added on the caller's thread and removed on pool
        // threads. Duplicate detection rests on SaRawMsg equality.
        this.queuedMessages = Collections.synchronizedSet(new HashSet<SaRawMsg>());
        
        this.started = new AtomicBoolean(false);
    }
    
    
    /**
     * Start the receiver if it is not already started.
     */
    @Override
    public synchronized void start()
    throws Exception {
        if (!isStarted()) {
            // bounded queue so we don't make too many threads
            int queueSize = QUEUE_SIZE_DEFAULT;
            // Non-positive values fall back to the default, because ArrayBlockingQueue rejects a
            // capacity below 1.
            queueSize = Integer.getInteger(QUEUE_SIZE_KEY, queueSize);
            if (queueSize <= 0) {
                queueSize = QUEUE_SIZE_DEFAULT;
            }
            // ThreadPoolExecutor keeps 10 threads and adds threads up to 20 only once the queue is
            // full. Threads above 10 end after 300 seconds idle. When both the queue and the
            // threads are full, the discard policy drops the oldest queued task.
            executor =
                new ThreadPoolExecutor(10, 20, 300L, TimeUnit.SECONDS,
                            new ArrayBlockingQueue<Runnable>(queueSize),
                            new NamedThreadFactory("SaContainer", NamedThreadFactory.ThreadMode.NON_DAEMON),
                            new SaContainerDiscardPolicy());
            
            
            // ready to receive messages, then accept messages
            started.set(true);
            
            if (retryOnStart) {
                // flush queued messages
                List<SaRawMsg> messages = messageStore.restoreAllMessages();
                
                // Messages restored from the store go back through this receiver after the
                // runner's delay.
                DelayedDefaultSaMessageReceiverRunnable runner =
                    new DelayedDefaultSaMessageReceiverRunnable(this, messages, 5000);
                
                // wait a bit for the app container to make it all the way
                // through startup before recovering
                Thread recover = new Thread(runner, "MessageReceiverRecovery");
                // Daemon, so a pending recovery never keeps the JVM alive.
                recover.setDaemon(true);
                recover.start();
            }
        }
    }
    

    /**
     * @see SaMessageReceiver#isStarted()
     */
    @Override
    public boolean isStarted() {
        return started.get();
    }


    /**
     * @see SaMessageReceiver#stop()
     */
    @Override
    public synchronized void stop() {
        if (isStarted()) {
            // shutdownNow interrupts running tasks and drops queued ones. Their messages stay in
            // the message store, because deletion happens only after handling.
            List<Runnable> dropped = executor.shutdownNow();
            for (Runnable r : dropped) {
                if (r instanceof SaMessageRunnable) {
                    SaRawMsg msg = ((SaMessageRunnable) r).getMessage();
                    if (msg != null) {
                        queuedMessages.remove(msg);
                    }
                }
            }
            started.set(false);
        }
    }


    /**
     * @see SaMessageHandler#handleMessage(SaRawMsg)
     */
    @Override
    public void handleMessage(SaRawMsg message)
    throws Exception {
        
        // trace message received
        if (log.isTraceEnabled()) {
            log.trace("Queueing message: " + message);
        }
        
        DevilfishPerfTracer tracer = 
            DevilfishPerfTracerLookup.get();
        
        // A message cannot be queued twice by this receiver.
        // Remove after the message is handled.
        if (queuedMessages.add(message)) {
            // The message is stored before it is handed to the pool, so a queued or running
            // message is also in the store for recovery on a later start.
            boolean success = false;

            try {
                
                // receipt of message triggers a communication
                // event for the trace log
                tracer.willDispatchMessage(message.getDialogueId());
                
                // store the message for another thread to handle.
                messageStore.storeMessage(message);
                
                // hand the message off to the thread pool.
                // Fail the method if this throws an error.
                handleStoredMessage(message);
                success = true;
            }
            finally {
                if (!success) {
                    if (log.isTraceEnabled()) {
                        log.trace("Dequeueing message on error: " + message);
                    }
                    // On any failure the message leaves the set so a resend is not dropped as a
                    // duplicate. The exception still propagates.
                    queuedMessages.remove(message);
                    
                    // message is discarded
                    tracer.didDiscardMessage(message.getDialogueId());
                }
            }
        }
        else {
            if (log.isTraceEnabled()) {
                log.trace("Dropping duplicate message: " + message);
            }
        }
    }
    
    
    /**
     * Handle the message after storing it successfully.
     */
    synchronized void handleStoredMessage(final SaRawMsg message)
    throws Exception {
        // Synchronized with start and stop so the executor is not swapped or shut down during
        // execute. When saturated, execute runs the discard policy on this thread.
        Runnable runner = new SaMessageRunnable(appRegistry,
                        dialogueStore, this, messageSender,
                        messageStore, message);
        executor.execute(runner);
    }
    

    /**
     * Called from the runnable's finally block, so the same message can be accepted again once
     * handling ends, whatever the result.
     */
    @Override
    public void onMessageHandled(SaRawMsg message) {
        if (log.isTraceEnabled()) {
            log.trace("Dequeueing handled message: " + message);
        }
        
        queuedMessages.remove(message);
    }
    

    /**
     * Drops the first runnable in the queue and adds the last one.
     */
    private final class SaContainerDiscardPolicy
    implements RejectedExecutionHandler {
        /**
         * Runs on the submitting thread. It evicts the oldest queued task to make room for the new
         * one.
         */
        @SuppressWarnings("synthetic-access")
        @Override
        public void rejectedExecution(Runnable runner,
                                      ThreadPoolExecutor exec) {
            if (exec.isShutdown()) {
                throw new RejectedExecutionException("SaContainer executor is shut down");
            }
            if (log.isTraceEnabled()) {
                log.trace("Removing head from SaContainer runnable queue");
            }
            
            // remove head
            Runnable old = exec.getQueue().poll();
            if (old instanceof SaMessageRunnable) {
                SaRawMsg msg = ((SaMessageRunnable) old).getMessage();
                if (msg != null) {
                    if (log.isTraceEnabled()) {
                        log.trace("Dequeueing message on full queue: " + msg);
                    }
                    // The dropped message leaves the duplicate set so a resend is accepted. It was
                    // not deleted from the message store, so a start with retry can deliver it
                    // again.
                    queuedMessages.remove(msg);
                    
                    // tell trace tool
                    DevilfishPerfTracer tracer = 
                        DevilfishPerfTracerLookup.get();
                    tracer.didDiscardMessage(msg.getDialogueId());

                }
            }
            
            // add incoming
            exec.execute(runner);
        }
    }
}
