package com.torrotix.air.devilfish.apps.plugin;

import com.torrotix.air.devilfish.common.SaDialogueStore;
import com.torrotix.air.devilfish.common.SaMessageSender;
import com.torrotix.air.devilfish.common.SaOutgoingMsg;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Implementor of an ExecReqResender that handles the resending of Exec-Request
 * messages at specified time intervals and timing out if no acknowledgement is received.
 */ 
public class DefaultExecReqResender implements ExecReqResender {

    /** Configurable initial delay time interval (in seconds) for retransmitting messages */
    public static final int startDelay =
            Integer.getInteger(
                    "com.torrotix.air.devilfish.apps.plugin.PluginRuntimeClient.command_resend_initial_delay_seconds",
                    2);
    
    /** 
     * Configurable factor multiplying the delay each time a retransmittal is sent.
     * A delayIncrement of 2 means the retransmit interval will be twice that of the previous interval each
     * time a retransmittal is executed.
     */
    public static final int delayIncrementFactor =
            Integer.getInteger(
                    "com.torrotix.air.devilfish.apps.plugin.PluginRuntimeClient.command_resend_delay_increment_factor",
                    2);

    /**
     * Configurable upper bound delay (in seconds) in which messages are retransmitted.
     */
    public static final int maxDelay =
            Integer.getInteger(
                    "com.torrotix.air.devilfish.apps.plugin.PluginRuntimeClient.command_resend_max_delay_seconds",
                    32);

    /** Number of worker threads in the thread pool executor that manage resending exec-request messages */
    public static final int ackThreadPoolCoreSize =
            Integer.getInteger("com.torrotix.air.devilfish.apps.plugin.PluginRuntimeClient.ack_resend_core_pool_size",
                    5);

    /** The capable scheduling exector to manage re-sending messages */
    private final ScheduledExecutorService resendExecutor;

    /** Map of dialogue id to a list of ScheduledFutures that are set to retransmit an initial message. */
    private final Map<UUID, List<ScheduledFuture<?>>> dia2ListFutures
            = Collections.synchronizedMap(new HashMap<UUID, List<ScheduledFuture<?>>>());

    /** UCD service to transmit synchronous messages */
    private SaMessageSender sender;

    /** UCD service to persist dialogues */
    private SaDialogueStore store;

    /**
     * Constructor. ackThreadPoolCoreSize enables users to configure the number of core threads used for
     * sending message resends.
     */
    public DefaultExecReqResender() {
        ThreadFactory namedThreadFactory = new NamedThreadFactory("ACKResendThread", NamedThreadFactory.ThreadMode.DAEMON);
        // Worker threads are made as daemons, so pending resends do not keep the JVM running.
        this.resendExecutor = Executors.newScheduledThreadPool(ackThreadPoolCoreSize, namedThreadFactory);
    }
    
    /**
     * Schedule a plugin message to be resent at preconfigured intervals and schedule the initiating
     * dialogue to be timed out once the resend period ends. Cancels any previously scheduled sends
     * for the given dialogue.
     *
     * @param execReqMessage the exec-request message to resend.
     */
    public void scheduleExecReqResendAndTimeout(SaOutgoingMsg execReqMessage) {
        // The sender is read when the task is built, and SaMessageSendRunnable rejects null.
        // setMessageSender must therefore run before the first resend is scheduled.
        Runnable command = new SaMessageSendRunnable(sender, execReqMessage);
        UUID diaId = execReqMessage.getDialogueId();
        Runnable timeoutCommand = new PluginTimeoutRunnable(store, diaId);
        List<ScheduledFuture<?>> oldFutures;
        // Avoid potential race condition with canceling resends
        synchronized(dia2ListFutures) {
            List<ScheduledFuture<?>> futures = new ArrayList<ScheduledFuture<?>>();
            // Each delay counts from now, not from the previous send. With the defaults 2, 2 and
            // 32, the message is resent at 2, 4, 8, 16 and 32 seconds. The loop ends only if
            // startDelay is positive and delayIncrementFactor is above 1. If startDelay exceeds
            // maxDelay, no resends are scheduled and only the timeout is.
            for (int i = startDelay; i <= maxDelay; i *= delayIncrementFactor) {
                futures.add(resendExecutor.schedule(command, i, TimeUnit.SECONDS));
            }
            // The timeout goes into the same list as the resends, so one cancel stops both. With
            // the default maxDelay of 32 it fires at 64 seconds, one full maxDelay after the last
            // resend.
            futures.add(resendExecutor.schedule(timeoutCommand, maxDelay * 2, TimeUnit.SECONDS));
            // Building and registering the list under the map's lock lets a concurrent
            // cancelExecReqResends see either the whole new list or none of it. The synchronized
            // map uses itself as its lock, so remove() waits for this block.
            oldFutures = dia2ListFutures.put(diaId, futures);
        }
        if (oldFutures != null) {
            // There should be no Futures for this dialogue. Cancel them, though,
            // just to be sure.
            for (ScheduledFuture<?> future : oldFutures) {
                // Old futures are cancelled outside the lock. Passing false lets a send that is
                // already running finish instead of interrupting it.
                future.cancel(false);
            }
        }
    }

    /**
     * Cancel any existing send message tasks for the provided dialogueId. Caller must
     * ensure that the dialogue for the dialogue Id is deleted/discarded as well.
     *
     * @param diaId Dialogue Id for which the schedule message resends exist for
     */
    public void cancelExecReqResends(UUID diaId) {
        // remove() returns null when nothing was scheduled for this id, so calling this for
        // unknown or already cancelled dialogues does nothing.
        List<ScheduledFuture<?>> futures = dia2ListFutures.remove(diaId);
        if (futures != null) {
            for (ScheduledFuture<?> future : futures) {
                future.cancel(false);
            }
        }
    }

    /**
     * Set the service used to transmit synchronous messages
     * @param sender An implementor of a SaMessageSender
     */
    public void setMessageSender(SaMessageSender sender) {
        this.sender = sender;
    }

    /**
     * Set the dialogue persistence service.
     * @param store An implementor of a SaDialogueStore
     */
    public void setDialogueStore(SaDialogueStore store) {
        this.store = store;
    }

}
