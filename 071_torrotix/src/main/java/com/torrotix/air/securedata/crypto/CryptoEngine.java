package com.torrotix.air.securedata.crypto;

import java.security.SecureRandom;

/**
 * Source of randomness and of the algorithms an envelope names.
 */
public interface CryptoEngine {

    SecureRandom getRandom();

    MACAlgorithm getMACAlgorithm(String name);

    CipherAlgorithm getCipherAlgorithm(String name);

    CryptoSuite getCryptoSuite(String name);
}
