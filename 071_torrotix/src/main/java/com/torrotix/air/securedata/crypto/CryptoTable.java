package com.torrotix.air.securedata.crypto;

/**
 * Algorithms by name; unknown names give null.
 */
public interface CryptoTable {

    MACAlgorithm getMACAlgorithm(String name);

    CipherAlgorithm getCipherAlgorithm(String name);

    CryptoSuite getCryptoSuite(String name);
}
