/*
 * Runs in two phases. configure reads the requested Java home from the command properties and
 * throws when it is absent. execute fails when the compact feature is off. Otherwise it stores the
 * new home and sends the resulting configuration, both under the helper's lock.
 */
package com.torrotix.air.agent.cmd.internal;

import com.torrotix.air.agent.comm.MessageApiClient;
import com.torrotix.air.agent.javahome.JavaHome;
import com.torrotix.air.agent.javahome.JavaHomeHelper;
import com.torrotix.air.devilfish.agentcomm.InternalStepConstants;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;

import java.nio.file.Paths;
import java.util.Objects;
import java.util.concurrent.locks.Lock;

import org.apache.log4j.Logger;

/**
 * Sets the Java home the agent runs with from its next start (a member name of the Java homes
 * directory or an absolute path), then sends the Java home configuration.
 */
public class SetJavaHomeCommand extends AbstractInternalCommand {
    private static final Logger log = Logger.getLogger(SetJavaHomeCommand.class);

    private final boolean compactEnabled;
    private final JavaHomeHelper javaHomeHelper;
    private final MessageApiClient messageApiClient;

    /**
     * Set in doConfigure and read in doExecute, so configure must run before execute.
     */
    private String javaHome;

    public SetJavaHomeCommand(boolean compactEnabled, JavaHomeHelper javaHomeHelper,
            MessageApiClient messageApiClient) {
        this.compactEnabled = compactEnabled;
        this.javaHomeHelper = Objects.requireNonNull(javaHomeHelper);
        this.messageApiClient = Objects.requireNonNull(messageApiClient);
    }

    @Override
    protected void doConfigure(AgentCommandMessage command) {
        javaHome = command.getProps().get(InternalStepConstants.SET_JAVA_HOME_JAVA_HOME);
        if (javaHome == null) {
            // Thrown from configure, this reaches InternalCommandController's catch and the
            // command ends as FAILURE with this text under "Exception".
            throw new RuntimeException("no java home: cmd=" + getCmdId());
        }
    }

    @Override
    protected void doExecute() throws Exception {
        // With compact disabled the command fails through setOutcome rather than by throwing, so
        // no "Exception" output property is sent.
        if (!compactEnabled) {
            log.error(String.format("Cannot set java home: cmd=%s javahome=[%s] reason=[%s]",
                    getCmdId(), javaHome, "feature unsupported: compact"));
            setOutcome(CommandOutcome.FAILURE);
            return;
        }
        // UninstallJavaPackageCommand takes the same helper's lock. Holding it across both the set
        // and the send keeps the homes from changing between them.
        Lock javaHomeLock = javaHomeHelper.getLock();
        javaHomeLock.lock();
        try {
            // The text goes to Paths.get as it stands. Telling a member name from an absolute path
            // is left to the helper.
            JavaHome configured = javaHomeHelper.setConfiguredJavaHome(Paths.get(javaHome));
            log.info(String.format("Java home set: cmd=%s name=[%s] home=[%s]", getCmdId(), configured.getName(),
                    configured.getHome()));
            // If the send throws, the lock is still released in finally, and the exception makes
            // the command a FAILURE.
            messageApiClient.sendJavaHomeConfigInfo(javaHomeHelper.getJavaHomeConfigInfo());
        }
        finally {
            javaHomeLock.unlock();
        }
    }

    @Override
    public boolean beginAbort() {
        // Declining every abort keeps isAborted false, so the outcome is SUCCESS or FAILURE, never
        // INCOMPLETE.
        return false;
    }
}
