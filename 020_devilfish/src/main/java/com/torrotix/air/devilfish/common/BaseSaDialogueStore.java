/*
 * Creates dialogues and hands them to the concrete store. Both createDialogue overloads build an
 * SaDialogue bound to this store, log its id, pass it to storeDialogue and then report
 * didCreateDialogue to the perf tracer. The overloads differ only in whether the caller supplies
 * the dialogue id. createTransientDialogue builds a dialogue with a true flag and no listener, and
 * it skips both the store and the tracer. storeDialogue is not defined here, so each concrete
 * store must provide it.
 */
package com.torrotix.air.devilfish.common;

import com.torrotix.air.devilfish.DevilfishPerfTracerLookup;

import java.io.IOException;
import java.net.URI;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * A base class for dialogue stores.
 */
public abstract class BaseSaDialogueStore
implements SaDialogueStore {
    
    /**
     * Logger
     */
    private static final Logger log = Logger.getLogger(
            BaseSaDialogueStore.class);
    
    @Override
    public SaDialogue createDialogue(URI toUrl, String appName,
            SaDialogueEventListener listener)
        throws IOException {
        
        // The id is read back from the new dialogue for the log and the trace event, because this
        // overload is given none.
        SaDialogue dialogue = new SaDialogue(this, toUrl, appName, listener);
        log.debug(
                    "DialogueStore.createDialogue()"
                    + " toUrl: " + toUrl
                    + ", appName: " + appName
                    + ", id: " + dialogue.getDialogueId());

        // Storing comes before tracing. If storeDialogue throws IOException, no create event is
        // traced and the caller gets no dialogue.
        storeDialogue(dialogue);
        
        // trigger did create event for trace
        DevilfishPerfTracerLookup.get().didCreateDialogue(
                dialogue.getDialogueId());
        
        return dialogue;
    }

    
    @Override
    public SaDialogue createDialogue(URI toUrl, String appName,
            SaDialogueEventListener listener, UUID dialogueId)
    throws IOException {
        
        SaDialogue dialogue = new SaDialogue(this, toUrl, appName, listener,
                                             dialogueId);
        log.debug(
                    "DialogueStore.createDialogue()"
                    + " toUrl: " + toUrl
                    + ", appName: " + appName
                    + ", id: " + dialogue.getDialogueId());

        storeDialogue(dialogue);
        
        // trigger did create event for trace
        DevilfishPerfTracerLookup.get().didCreateDialogue(
                dialogue.getDialogueId());
        
        return dialogue;
    }

    /**
     * The dialogue is neither stored nor traced: it only addresses one message.
     */
    @Override
    public SaDialogue createTransientDialogue(URI toUrl, String appName, UUID dialogueId) {
        return new SaDialogue(this, toUrl, appName, dialogueId, true);
    }
}
