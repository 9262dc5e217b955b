package com.ibm.urbancode.zos.ispf.gateway.common;

/**
 * The gateway service a request goes to.
 */
public enum ServiceType {
    TSO, ISPF
}
