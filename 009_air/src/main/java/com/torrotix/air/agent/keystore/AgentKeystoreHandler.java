package com.torrotix.air.agent.keystore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * The agent's own JKS keystore ("locked/agent.keystore"), which holds the agent's certificate:
 * made empty when missing (the certificate is added on first connection), and checked to open
 * with the keystore password.
 */
public class AgentKeystoreHandler extends KeyStoreHandler {

    public AgentKeystoreHandler(String path, String pass) {
        super(path, pass, "JKS");
    }

    @Override
    public void setupKeyStore() throws FileNotFoundException, GeneralSecurityException, IOException {
        if (!keyStoreExists()) {
            if (keyStoreFile.getAbsoluteFile().getParentFile() != null) {
                keyStoreFile.getAbsoluteFile().getParentFile().mkdirs();
            }
            createKeyStore();
        }
        if (!canOpenKeyStore()) {
            throw new GeneralSecurityException("Keystore exists but could not be opened: " + keyStoreFile.getAbsolutePath());
        }
    }
}
