package com.torrotix.commons.util.ssl;

/**
 * Whether a TLS server asks its clients for a certificate.
 */
public enum ClientAuthMode {
    REQUIRED,
    NOT_DESIRED
}
