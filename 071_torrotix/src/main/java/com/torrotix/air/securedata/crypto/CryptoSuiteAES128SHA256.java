/*
 * Pairs one AES-128 cipher with one HMAC-SHA256 MAC and names the pair by joining their names with
 * a hyphen.
 */
package com.torrotix.air.securedata.crypto;

class CryptoSuiteAES128SHA256
        implements CryptoSuite {

    private final CipherAlgorithmAES128 cipher;
    private final MACAlgorithmSHA256 mac;

    CryptoSuiteAES128SHA256(CipherAlgorithmAES128 cipher, MACAlgorithmSHA256 mac) {
        // getClass on null throws NullPointerException, so a null argument is rejected at
        // construction.
        cipher.getClass();
        mac.getClass();
        this.cipher = cipher;
        this.mac = mac;
    }

    @Override
    public MACAlgorithm getMACAlgorithm() {
        return mac;
    }

    @Override
    public CipherAlgorithm getCipherAlgorithm() {
        return cipher;
    }

    @Override
    public String getName() {
        // Gives "AES:128-HMAC:SHA256", the key under which DefaultCryptoTable stores this suite.
        return cipher.getName() + '-' + mac.getName();
    }
}
