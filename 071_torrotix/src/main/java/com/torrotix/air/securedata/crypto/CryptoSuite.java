package com.torrotix.air.securedata.crypto;

/**
 * A cipher together with the MAC that authenticates its output.
 */
public interface CryptoSuite {

    MACAlgorithm getMACAlgorithm();

    CipherAlgorithm getCipherAlgorithm();

    String getName();
}
