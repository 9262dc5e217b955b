package com.torrotix.air.devilfish;

import java.util.UUID;

/**
 * Told of each step a dialogue or message goes through in the satellite container, keyed by the
 * dialogue id, so the time spent in each step can be measured.
 */
public interface DevilfishPerfTracer {

    void didCreateDialogue(UUID dialogueId);

    void willDeleteDialogue(UUID dialogueId);

    void didDeleteDialogue(UUID dialogueId);

    void willLoadDialogue(UUID dialogueId);

    void didLoadDialogue(UUID dialogueId);

    void willSaveDialogue(UUID dialogueId);

    void didSaveDialogue(UUID dialogueId);

    void didReceiveMessage(UUID dialogueId);

    void willDispatchMessage(UUID dialogueId);

    void didDispatchMessage(UUID dialogueId);

    void didDiscardMessage(UUID dialogueId);

    void willHandleMessage(UUID dialogueId);

    void didHandleMessage(UUID dialogueId);

    void willSendMessage(UUID dialogueId);

    void didSendMessage(UUID dialogueId);
}
