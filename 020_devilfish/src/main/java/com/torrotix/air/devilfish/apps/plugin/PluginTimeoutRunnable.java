package com.torrotix.air.devilfish.apps.plugin;

import com.torrotix.air.devilfish.common.SaDialogue;
import com.torrotix.air.devilfish.common.SaDialogueEventListener;
import com.torrotix.air.devilfish.common.SaDialogueStore;

import java.io.IOException;
import java.util.Properties;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Action performed once the period of time is exceeded in which a producer is expecting a
 * synchronous response to a sent message.
 */
public class PluginTimeoutRunnable implements Runnable {

    /**
     * This class' associated log4j Logger
     */
    private static final Logger log = Logger.getLogger(PluginTimeoutRunnable.class);

    /** UCD dialogue store from which to retrieve saved dialogues */
    private SaDialogueStore store;

    /** Dialogue Id assigned to a previously sent message */
    private UUID diaId;

    /**
     * Constructor
     * @param store Dialogue store containing dialogues associated with Ids sent as {@code diaId}
     * @param diaId Keyed Id within dialogue store of dialogue being timed out
     */
    public PluginTimeoutRunnable(SaDialogueStore store, UUID diaId) {
        // The store is fixed at construction, so the timeout reads the store that was set when the
        // resend was scheduled.
        this.store = store;
        this.diaId = diaId;
    }

    /**
     * Action to be performed once the dialogue is resent and timed out. If the dialogue still
     * exists and has a plugin execution listener, the listener is told the command failed
     * with an acknowledgement timeout.
     *
     * {@inheritDoc}
     */
    @Override
    public void run() {
        SaDialogue dia = null;
        try {
            // A read failure is logged and dia stays null, so the timeout then reports nothing.
            dia = store.getDialogue(diaId);
        } catch (IOException e) {
            log.error("Error restoring dialogue for timeout task.", e);
        }
        // If the dialogue is no longer in the store, the timeout does nothing.
        if (dia != null) {
            SaDialogueEventListener listener = dia.getListener();
            // Only a PluginExecutionListener is told. Other listener types are ignored.
            if (listener != null && listener instanceof PluginExecutionListener) {
                PluginExecutionListener pluginListener = (PluginExecutionListener) listener;
                Properties ackTimeoutProperties = new Properties();
                // The ackTimeout property lets the listener tell a missing acknowledgement apart
                // from other failures.
                ackTimeoutProperties.setProperty("ackTimeout", "true");
                pluginListener.pluginCommandFailed(dia, ackTimeoutProperties);
            }
        }
    }
}
