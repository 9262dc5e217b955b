/*
 * Immutable bundle of what the installer needs to reach and prepare a target: host, credentials,
 * Java home path and remote temporary directory. The constructor rejects any null argument with
 * IllegalArgumentException but accepts empty strings; the installer resolves an empty Java home
 * path from the target's JAVA_HOME.
 */
package com.torrotix.air.agent.install.ssh;

public class SshAgentInstallConfig {
    private final SshHost host;
    private final SshCredentials credentials;
    private final String javaHomePath;
    /**
     * Remote directory that receives the upgrade jar and install.properties; it is created with
     * mkdir -p before the first upload.
     */
    private final String tempDirPath;

    public SshAgentInstallConfig(SshHost host, SshCredentials credentials, String javaHomePath, String tempDirPath) {
        if (host == null) {
            throw new IllegalArgumentException("SshHost is required");
        }
        if (credentials == null) {
            throw new IllegalArgumentException("SshCredentials are required");
        }
        if (javaHomePath == null) {
            throw new IllegalArgumentException("Java Home path is required");
        }
        if (tempDirPath == null) {
            throw new IllegalArgumentException("Temp directory path is required");
        }
        this.host = host;
        this.credentials = credentials;
        this.javaHomePath = javaHomePath;
        this.tempDirPath = tempDirPath;
    }

    public SshHost getHost() {
        return host;
    }
    public SshCredentials getCredentials() {
        return credentials;
    }
    public String getJavaHomePath() {
        return javaHomePath;
    }
    public String getTempDirPath() {
        return tempDirPath;
    }
}
