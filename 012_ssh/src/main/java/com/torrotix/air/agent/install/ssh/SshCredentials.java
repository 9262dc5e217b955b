/*
 * Username plus either a password or, for public key login, no password. The constructor used
 * fixes the authentication type, which SshAgentInstaller.authenticate switches on.
 */
package com.torrotix.air.agent.install.ssh;

public class SshCredentials {
    private final String username;
    private final String password;
    private AuthenticationType authType;
    
    public enum AuthenticationType {
        PASSWORD,
        PUBLICKEY
    }

    /**
     * SshCredentials with public key authentication
     * @param username
     */
    public SshCredentials(String username) {
        this.username = username;
        // Public key login keeps the password null; authenticate does not read it in that case.
        this.password = null;
        authType = AuthenticationType.PUBLICKEY;
    }
    
    /**
     * SshCredentials with password authentication
     * @param username
     * @param password
     */
    public SshCredentials(String username, String password) {
        this.username = username;
        this.password = password;
        authType = AuthenticationType.PASSWORD;
    }

    public String getUsername() {
        return username;
    }
    public String getPassword() {
        return password;
    }
    public AuthenticationType getAuthType() {
        return authType;
    }


}
