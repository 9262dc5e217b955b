/*
 * Adapts an outgoing message and its sender to Runnable so the pair can be handed to an executor;
 * every run delegates to one SaMessageSendTask built once in the constructor.
 */
package com.torrotix.air.devilfish.apps.plugin;

import com.torrotix.air.devilfish.common.SaMessageSender;
import com.torrotix.air.devilfish.common.SaOutgoingMsg;

/**
 * Utility class for packaging a SaMessageSendTask in a Runnable interface
 */
public class SaMessageSendRunnable implements Runnable {

    private SaMessageSendTask task;

    public SaMessageSendRunnable(SaMessageSender sender, SaOutgoingMsg message) {
        // Null arguments are rejected here, on the caller's thread, instead of failing later
        // inside a scheduled run.
        if (sender == null) {
            throw new IllegalArgumentException("Message Sender must be non-null.");
        }
        if (message == null) {
            throw new IllegalArgumentException("Message must be non-null.");
        }
        this.task = new SaMessageSendTask(message, sender);
    }

    public void run() {
        task.run();
    }
}
