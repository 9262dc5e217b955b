package com.torrotix.persistence.hibernate;

/**
 * Something that leads to a TxManager.
 */
public interface TxManagerReference {

    TxManager getTxManager();
}
