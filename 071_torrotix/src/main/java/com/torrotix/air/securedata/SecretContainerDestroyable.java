package com.torrotix.air.securedata;

import java.util.Arrays;

/**
 * Stores a destroyable symmetric encryption key or password.
 */
public final class SecretContainerDestroyable
        implements SecretContainer {

    private byte[] secret;

    /**
     * Constructs a destroyable secret using the given byte array.
     * @param secret The password or encryption key.
     */
    public SecretContainerDestroyable(byte[] secret) {
        // Forces a NullPointerException at construction instead of at first use.
        secret.getClass();
        // The array is not copied, so destroy() zeroes the caller's array as well.
        this.secret = secret;
    }

    /**
     * Destroys the secret. This method is idempotent.
     */
    public synchronized void destroy() {
        if (secret != null) {
            Arrays.fill(secret, (byte) 0);
            secret = null;
        }
    }

    /**
     * Returns {@code true} if the {@link #destroy()} method has been called.
     * @return Returns {@code true} if the {@link #destroy()} method has been called.
     */
    public synchronized boolean isDestroyed() {
        return secret == null;
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.securedata.SecretContainer#getSecret()
     */
    @Override
    public synchronized byte[] getSecret()
        throws SecretUnavailableException {
        if (isDestroyed()){
            throw new SecretUnavailableException("secret destroyed");
        }
        // Returns the internal array itself. A later destroy() zeroes what the caller holds.
        return secret;
    }
}
