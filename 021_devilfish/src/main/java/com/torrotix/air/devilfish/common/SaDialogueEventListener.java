package com.torrotix.air.devilfish.common;

import java.io.Serializable;

/**
 * Kept with a dialogue and told of the responses in it.
 */
public interface SaDialogueEventListener extends Serializable {

    /**
     * @return whether the response ends the listener's part of the dialogue
     */
    boolean handleResponse(SaIncomingMsg msg);
}
