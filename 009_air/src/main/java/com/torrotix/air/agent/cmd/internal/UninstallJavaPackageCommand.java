/*
 * Runs as an internal command. configure takes the package name from the command properties and
 * throws when it is missing. execute fails when the java-dist feature is off. Otherwise it deletes
 * that Java homes member and reports the updated list, holding the helper's lock throughout.
 */
package com.torrotix.air.agent.cmd.internal;

import com.torrotix.air.agent.comm.MessageApiClient;
import com.torrotix.air.agent.javahome.JavaHomeHelper;
import com.torrotix.air.devilfish.agentcomm.InternalStepConstants;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;

import java.util.Objects;
import java.util.concurrent.locks.Lock;

import org.apache.log4j.Logger;

/**
 * Deletes a member of the agent's Java homes directory, then sends the Java home list.
 */
public class UninstallJavaPackageCommand extends AbstractInternalCommand {
    private static final Logger log = Logger.getLogger(UninstallJavaPackageCommand.class);

    private final boolean javaDistEnabled;
    private final JavaHomeHelper javaHomeHelper;
    private final MessageApiClient messageApiClient;

    /**
     * Filled by doConfigure and used by doExecute, so the command must be configured before it
     * runs.
     */
    private String pkgName;

    public UninstallJavaPackageCommand(boolean javaDistEnabled, JavaHomeHelper javaHomeHelper,
            MessageApiClient messageApiClient) {
        this.javaDistEnabled = javaDistEnabled;
        this.javaHomeHelper = Objects.requireNonNull(javaHomeHelper);
        this.messageApiClient = Objects.requireNonNull(messageApiClient);
    }

    @Override
    protected void doConfigure(AgentCommandMessage command) {
        pkgName = command.getProps().get(InternalStepConstants.UNINSTALL_JAVA_PACKAGE_PKG_NAME);
        if (pkgName == null) {
            // Thrown during configure, this is caught by the internal controller and reported as
            // FAILURE with this message.
            throw new RuntimeException("no package name: cmd=" + getCmdId());
        }
    }

    @Override
    protected void doExecute() throws Exception {
        // A disabled feature ends the command as FAILURE through setOutcome, without throwing and
        // without touching the directory.
        if (!javaDistEnabled) {
            log.error(String.format("Cannot uninstall java package: cmd=%s name=[%s] reason=[%s]",
                    getCmdId(), pkgName, "feature unsupported: java-dist"));
            setOutcome(CommandOutcome.FAILURE);
            return;
        }
        log.info(String.format("Uninstalling java package: cmd=%s name=[%s]", getCmdId(), pkgName));
        Lock javaHomeLock = javaHomeHelper.getLock();
        // Held across the delete and the send, so the list sent reflects this deletion.
        // SetJavaHomeCommand uses the same helper's lock.
        javaHomeLock.lock();
        try {
            javaHomeHelper.deleteJavaHomeListMember(pkgName);
            // An exception from the delete or the send propagates after unlock, and the command
            // fails.
            messageApiClient.sendJavaHomeList(javaHomeHelper.getJavaHomeList());
        }
        finally {
            javaHomeLock.unlock();
        }
    }

    @Override
    public boolean beginAbort() {
        // The abort is never taken, so a started uninstall always runs to its end.
        return false;
    }
}
