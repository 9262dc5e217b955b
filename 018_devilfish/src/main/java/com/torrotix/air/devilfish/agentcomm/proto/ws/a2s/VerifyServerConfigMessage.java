/*
 * Message holding a verification UUID that can be set only once; a second call throws
 * IllegalStateException. Setting null leaves it unset, so a later set still succeeds.
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

import java.util.UUID;

public class VerifyServerConfigMessage {

    public static final UUID VERIFICATION_ID = UUID.fromString("88210b3d-96d6-416e-a8f9-04eb35586bf8");

    private UUID verificationId = null;

    public void setVerificationId(UUID verifyId) {
        if (this.verificationId == null) {
            this.verificationId = verifyId;
        }
        else {
            throw new IllegalStateException("Cannot updates verification id once set.");
        }
    }

    public UUID getVerificationId() {
        return this.verificationId;
    }

}
