package com.ibm.urbancode.zos.ispf.gateway.common;

/**
 * Whether the gateway keeps the TSO/ISPF address space of a request for the next one.
 */
public enum Session {
    NONE, REUSE
}
