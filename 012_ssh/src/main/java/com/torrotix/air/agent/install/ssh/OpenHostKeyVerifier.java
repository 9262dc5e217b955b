/*
 * Host key check that accepts any server key for any host and port, rejecting only a null key.
 */
package com.torrotix.air.agent.install.ssh;

import java.security.PublicKey;

import net.schmizz.sshj.transport.verification.HostKeyVerifier;

public class OpenHostKeyVerifier implements HostKeyVerifier {
    public boolean verify(String hostname, int port, PublicKey key) {
        return key != null;
    }
}
