/*
 * Runs SshAgentInstaller against an Apache SSHD server on a free loopback port. The server handles
 * SCP through ScpCommandFactory and runs every other command through /bin/sh on this machine. The
 * jar the installer uploads is Stage1Test's upgrade jar. The checks read the files its install
 * build and agent start leave in the install directory.
 */
package com.torrotix.air.agent.install.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torrotix.agent.upgrade.Stage1Test;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import net.schmizz.sshj.SSHClient;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Installs an agent over SSH on a loopback SSH server that runs the remote commands here. */
public class SshAgentInstallerTest {
    @TempDir
    Path tmp;

    @Test
    public void installUploadsRunsStage1InstallAndStartsTheAgent() throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setPort(0);
        // The host key is generated into a file in the temp directory.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(tmp.resolve("hostkey")));
        // Any user name is accepted; only the password is checked.
        sshd.setPasswordAuthenticator((user, password, session) -> "secret".equals(password));
        // Commands that are not SCP transfers go to the delegate, which runs each as a local shell
        // command.
        sshd.setCommandFactory(new ScpCommandFactory.Builder().withDelegate((channel, command) ->
            new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel)).build());
        sshd.start();
        try {
            File dir = tmp.resolve("opt/agent").toFile();
            AgentInstallProperties props = new AgentInstallProperties();
            props.setInstallDir(dir.getPath());
            props.setAgentName("agent-b");
            SshAgentInstaller installer = new SshAgentInstaller(Stage1Test.upgradeJar(tmp, true));
            // the installer logs to ../var/log of its working directory; point it at the temp dir
            Field out = SshAgentInstaller.class.getDeclaredField("agentInstallOutputFile");
            out.setAccessible(true);
            out.set(installer, tmp.resolve("agent-install.out").toFile());
            // The remote Java home is the test JVM's own, and the remote temp directory lies under
            // the test's temp directory.
            installer.install(new SSHClient(), new SshAgentInstallConfig(new SshHost("localhost", sshd.getPort()),
                new SshCredentials("agent", "secret"), System.getProperty("java.home"), tmp + "/remote-tmp"), props);

            assertEquals("installed " + dir + " name=agent-b greeting=hello",
                Files.readString(dir.toPath().resolve("installed.txt")));
            // The agent-start.txt file must contain exactly start and a newline after the
            // installer's start step.
            assertEquals("start\n", Files.readString(dir.toPath().resolve("agent-start.txt")));
        }
        finally {
            // Passing true stops the SSH server immediately, without waiting for open sessions.
            sshd.stop(true);
        }
    }
}
