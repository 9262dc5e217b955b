/*
 * Installs an agent on a remote host over SSH with sshj. It connects, authenticates, settles and
 * tests the remote Java home, uploads the upgrade jar and a generated install.properties into the
 * remote temp directory, runs the jar's install class, then starts the agent. Apart from the scp
 * uploads, each remote step is a shell command run in its own session through executeCommand. Any
 * nonzero exit code becomes an IOException that stops the sequence. Once connected, the client is
 * disconnected whatever the outcome, and install output is appended to a local log file.
 */
package com.torrotix.air.agent.install.ssh;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.common.IOUtils;
import net.schmizz.sshj.connection.channel.direct.Session;

import org.apache.log4j.Logger;

public class SshAgentInstaller {

    private static final Logger log = Logger.getLogger(SshAgentInstaller.class);
    
    // constants
    private static final String INSTALL_CLASS_NAME = "com.torrotix.agent.upgrade.Stage1Install"; 
    
    
    // configuration fields
    private final File agentUpgradeFile;
    private File agentInstallOutputFile;

    public SshAgentInstaller(File agentUpgradeFile) {
        this.agentUpgradeFile = agentUpgradeFile;
        // This is a relative path, so it resolves against the process working directory;
        // installAgent appends each run's output to it.
        agentInstallOutputFile = new File("../var/log/agent-install.out");
    }

    public void install(SSHClient sshClient, SshAgentInstallConfig config, AgentInstallProperties installProps) 
    throws IOException {
        // Done before connect so the compression setting is already in the client's configuration
        // when the connection is set up.
        enableCompressionIfPossible(sshClient);
        connectToHost(sshClient, config.getHost());
        // The try starts only after a successful connect, so a failed connect is thrown without a
        // disconnect call.
        try {
            authenticate(sshClient, config.getCredentials());
            
            String resolvedJavaHome = resolveJavaHome(sshClient, config.getJavaHomePath());
            checkJavaHome(sshClient, resolvedJavaHome);
            
            // Set before the properties file is written, so the file carries the resolved path
            // rather than an empty or $JAVA_HOME value.
            installProps.setJavaHome(resolvedJavaHome);
            
            File installPropsFile = writeInstallPropertiesToFile(installProps);
            try {
                uploadFiles(sshClient, config, installPropsFile);
            }
            finally {
                // The local temp file is removed whether or not the upload succeeded.
                installPropsFile.delete();
            }
            // Must follow the upload, because the command reads the jar and install.properties
            // from the temp directory. It must also precede startAgent, which runs bin/agent under
            // the install directory.
            installAgent(sshClient, resolvedJavaHome, config.getTempDirPath());
            startAgent(sshClient, installProps.getInstallDir());
        }
        finally {
            sshClient.disconnect();
        }
    }


    private File writeInstallPropertiesToFile(AgentInstallProperties installProps) throws IOException {
        // Local temporary file with prefix install and suffix properties; uploadFiles stores it
        // remotely under the name install.properties.
        File installPropsFile = File.createTempFile("install", "properties");
        AgentInstallPropertiesWriter installPropsWriter = new AgentInstallPropertiesWriter();
        installPropsWriter.writeToPropertiesFile(installProps, installPropsFile);
        return installPropsFile;
        
    }

    private void connectToHost(SSHClient sshClient, SshHost host) throws IOException {
        try {
            // Known hosts are loaded when present. A missing file only logs at debug level,
            // because the verifier added below accepts any non-null key anyway.
            sshClient.loadKnownHosts();
        } 
        catch (IOException e) {
            log.debug("Could not load known_hosts file from the default locations", e);
        }
        
        sshClient.addHostKeyVerifier(new OpenHostKeyVerifier());
        try {
            sshClient.connect(host.getHostname(), host.getPort());
        }
        catch (IOException e) {
            throw new IOException("Could not connect to host: " + e.getMessage(), e);
        }
    }

    private void enableCompressionIfPossible(SSHClient sshClient) throws IOException {
        try {
            // Probes for the jzlib class that sshj's zlib compression relies on; if it is absent,
            // the client runs uncompressed instead of failing.
            Class.forName("com.jcraft.jzlib.ZStream");
            sshClient.useCompression();
            log.debug("Using zlib compression on scp");
        } 
        catch (ClassNotFoundException e) {
            log.debug("Not using zlib compression on scp");
        }
        
    }

    /**
     * Authenticate with the credentials provided
     * @param sshClient
     * @param credentials
     * @throws IOException
     */
    private void authenticate(SSHClient sshClient, SshCredentials credentials) throws IOException {
        // Public key login uses the keys sshj finds for the user in its default locations;
        // otherwise the stored password is sent.
        if (credentials.getAuthType().equals(SshCredentials.AuthenticationType.PUBLICKEY)) {
            sshClient.authPublickey(credentials.getUsername());
        } else {
            sshClient.authPassword(credentials.getUsername(), credentials.getPassword());
        }
        
    }

    private void uploadFiles(SSHClient sshClient, SshAgentInstallConfig config, File installPropsFile) throws IOException {
        // upload the update-jar
        StringJoiner remoteUpdateJarPath = new StringJoiner("/");
        // Joining with / avoids doubled or missing slashes; for example, /tmp/agent/ and
        // upgrade.jar give /tmp/agent/upgrade.jar.
        remoteUpdateJarPath.append(config.getTempDirPath()).append(agentUpgradeFile.getName());
        
        // The directory is created before the first upload so scp has a target.
        checkTmpDir(sshClient, config.getTempDirPath());
        uploadFile(sshClient, agentUpgradeFile, remoteUpdateJarPath.toString());
        
        // upload the install.properties file
        StringJoiner remoteInstallPropsPath = new StringJoiner("/");
        remoteInstallPropsPath.append(config.getTempDirPath()).append("install.properties");
        uploadFile(sshClient, installPropsFile, remoteInstallPropsPath.toString());
    }


    private void uploadFile(SSHClient sshClient, File file, String remotePath) throws IOException {
        log.info("Transferring " + file + " (" + file.length() + " bytes) ...");
        long transferStart = System.currentTimeMillis();
        sshClient.newSCPFileTransfer().upload(file.getAbsolutePath(), remotePath);
        long transferTime = System.currentTimeMillis() - transferStart;
        log.info("Transfer of " + file + " complete in " + transferTime + " ms.");
    }

    /**
     * No sink: output is read and discarded, and only the exit status matters.
     */
    private int executeCommand(SSHClient sshClient, String cmdLine) throws IOException {
        OutputStream out = null;
        return executeCommand(sshClient, cmdLine, out);
    }
    /**
     * Creates the file if needed and opens it in append mode, so successive installs accumulate in
     * one log.
     */
    private int executeCommand(SSHClient sshClient, String cmdLine, File outputFile) throws IOException{
        if(outputFile != null && !outputFile.exists()){
            outputFile.createNewFile();
        }
        OutputStream out = null;
        if(outputFile!=null){
            out = new FileOutputStream(outputFile, true);
        }
        try{
            return executeCommand(sshClient, cmdLine, out);
        }
        finally{
            out.close();
        }
    }
    /**
     * Opens a fresh session for each command; the session is closed in finally even when exec or
     * reading throws.
     */
    private int executeCommand(SSHClient sshClient, String cmdLine, OutputStream out) throws IOException {
        Session session = sshClient.startSession();
        try {
            log.debug("ssh exec: " + cmdLine);
            Session.Command cmd = session.exec(cmdLine);
            
            // Stdout is drained fully, then stderr. Only after that is the command joined, so the
            // exit status read below is final.
            ByteArrayOutputStream cmdOutputStream = IOUtils.readFully(cmd.getInputStream());
            ByteArrayOutputStream errOuptutStream = IOUtils.readFully(cmd.getErrorStream());
            if(out != null){
                byte[] stdOutByteArray = cmdOutputStream.toByteArray();
                byte[] stdErrByteArray = errOuptutStream.toByteArray();
                out.write(stdOutByteArray);
                // The newline separates stdout from stderr in the sink, which lets resolveJavaHome
                // take stdout's first line.
                out.write("\n".getBytes());
                out.write(stdErrByteArray);
            }
            
            cmd.join();
            
            log.debug("exit code: " + cmd.getExitStatus());
            return cmd.getExitStatus();
        }
        finally {
            session.close();
        }
    }


    private void installAgent(SSHClient sshClient, String javaHomePath, String tempDirPath) throws IOException {
        log.info("Installing agent...");
        String cmd = getInstallAgentCommand(javaHomePath, tempDirPath);
        int installResult = executeCommand(sshClient, cmd, agentInstallOutputFile);
        if(installResult != 0) {
            throw new IOException("Installing the agent failed with return code " + installResult + " from the SSH Client." +
            		" See agent-install.out, located in ./var/log for details");
        }
        log.info("Installed agent");
    }

    /**
     * Builds one shell line of commands joined by semicolons. For example, Java home /opt/jdk,
     * temp dir /tmp/x and upgrade.jar give: cd /tmp/x;export
     * JAVA_HOME="/opt/jdk";/opt/jdk/bin/java -cp /tmp/x/upgrade.jar <install class>
     * /tmp/x/upgrade.jar /tmp/x/install.properties.
     */
    private String getInstallAgentCommand(String javaHomePath, String tempDirPath) {
        // java path
        StringJoiner javaPath = new StringJoiner("/");
        javaPath.append(javaHomePath).append("bin/java");
        
        // remote update jar path
        StringJoiner remoteJarPath = new StringJoiner("/");
        remoteJarPath.append(tempDirPath).append(agentUpgradeFile.getName());
        
        // remote properties path
        StringJoiner remotePropsPath = new StringJoiner("/");
        remotePropsPath.append(tempDirPath).append("install.properties");
        
        // install command line
        StringBuilder builder = new StringBuilder();
        builder.append("cd ").append(tempDirPath).append(";");
        builder.append("export JAVA_HOME=\"").append(javaHomePath).append("\";");
        builder.append(javaPath).append(" -cp ").append(remoteJarPath);
        builder.append(" ").append(INSTALL_CLASS_NAME).append(" ").append(remoteJarPath);
        builder.append(" ").append(remotePropsPath);
        String cmdLine = builder.toString();
        return cmdLine;
    }

    // an empty path or "$JAVA_HOME" is resolved from the target's environment
    private String resolveJavaHome(SSHClient sshClient, String javaHomePath) throws IOException {
        // Either placeholder triggers a remote echo. Any other value, including a path that does
        // not exist, is returned unchanged and left for checkJavaHome.
        if("".equals(javaHomePath) || "$JAVA_HOME".equals(javaHomePath)) {
            final String cmd = "echo $JAVA_HOME";
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int checkResult = executeCommand(sshClient, cmd, output);
            if(checkResult != 0) {
                throw new IOException("Error getting JAVA_HOME from target.");
            }
            // The sink holds stdout, a newline, then stderr, so the first line is the variable's
            // value; for example, "/usr/lib/jvm/java\n\n" yields /usr/lib/jvm/java.
            javaHomePath = output.toString().split("\n", 2)[0];
        }
        return javaHomePath;
    }

    private void checkJavaHome(SSHClient sshClient, String javaHomePath) throws IOException {
        String cmd = getCheckJavaHomeCommand(javaHomePath);
        // Runs java -version and relies only on its exit status, so a path without a working
        // bin/java fails here, before anything is uploaded.
        int checkResult = executeCommand(sshClient, cmd);
        if(checkResult != 0) {
            throw new IOException("Invalid Java Home path. SSH Client returned error code " + checkResult + " upon attempt to run Java");
        }
    }

    private String getCheckJavaHomeCommand(String javaHomePath) {
        StringJoiner javaPath = new StringJoiner("/");
        javaPath.append(javaHomePath).append("bin/java");
        
        String cmdLine = javaPath + " -version";
        return cmdLine;
    }

    private void checkTmpDir(SSHClient sshClient, String tmpDirPath) throws IOException {
        StringJoiner tmpPath = new StringJoiner("/");
        tmpPath.append(tmpDirPath);
        
        // mkdir -p creates missing parents and exits 0 when the directory already exists, so
        // repeated installs pass this check.
        String cmdLine = "mkdir -p " + tmpPath;
        int checkResult = executeCommand(sshClient, cmdLine);
        if(checkResult != 0) {
            throw new IOException("Could not create tmp directory.  SSH Client returned error code " + checkResult + " upon attempt to make directory");
        }
      
    }

    private void startAgent(SSHClient sshClient, String agentPath) throws IOException {
        log.info("Starting agent...");
        int startResult = executeCommand(sshClient, getStartAgentCommand(agentPath));
        if(startResult != 0) {
            throw new IOException("Starting the agent failed with return code " + startResult);
        }
        log.info("Started agent");
        
    }

    /**
     * Turns the install directory into <dir>/bin/agent start; for example, /opt/agent gives
     * /opt/agent/bin/agent start.
     */
    private String getStartAgentCommand(String agentPath) {
        StringJoiner agentScriptPath = new StringJoiner("/");
        agentScriptPath.append(agentPath).append("bin/agent");
        
        String cmdLine = agentScriptPath + " start";
        return cmdLine;
    }
}
