/*
 * An outgoing message built from a status, a dialogue and a type, optionally recording the id of
 * the incoming message it answers.
 */
package com.torrotix.air.devilfish.common;

import java.io.Serializable;
import java.util.UUID;

public class SaOutgoingMsg
extends SaMessage
implements Serializable {
    private static final long serialVersionUID = 1L;

    private final UUID inResponseToId;

    public SaOutgoingMsg(StatusCode code, SaDialogue dialogue, String type) {
        this(code, dialogue, type, null);
    }

    public SaOutgoingMsg(StatusCode code, SaDialogue dialogue, String type,
            SaIncomingMsg respondingToMsg) {
        // The dialogue must not be null: its to URL is passed to the superclass, and the raw
        // message argument is null.
        super(code, dialogue, null, dialogue.getToUrl(), type);

        this.inResponseToId = (respondingToMsg == null) ? null
                : respondingToMsg.getId();
    }

    public UUID getInResponseToId() {
        return this.inResponseToId;
    }
}
