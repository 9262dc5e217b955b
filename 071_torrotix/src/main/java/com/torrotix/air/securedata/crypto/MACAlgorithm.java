/*
 * A MAC that EnvelopeCodec uses both to authenticate envelopes and to derive keys from the secret.
 */
package com.torrotix.air.securedata.crypto;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

public interface MACAlgorithm {

    String getAlgorithm();

    /** Key length in bytes. */
    int getKeyLength();

    String toJavaAlgorithm();

    String getName();

    Mac createMac();

    SecretKey createKey(byte[] keyBytes);
}
