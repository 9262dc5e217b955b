/*
 * Maps an internal step name to a new command object, passing each command only the collaborators
 * and feature flag it needs. The compact and java-dist flags are read once from AgentFeatures in
 * the constructor, so a factory keeps the feature state it saw when it was built.
 */
package com.torrotix.air.agent.cmd.internal;

import com.torrotix.air.agent.codestation.CodestationHelper;
import com.torrotix.air.agent.comm.MessageApiClient;
import com.torrotix.air.agent.comm.PathUtils;
import com.torrotix.air.agent.javahome.JavaHomeHelper;
import com.torrotix.air.devilfish.agentcomm.AgentFeatures;

import java.util.Objects;

public class InternalCommandFactory {
    private static final String INSTALL_JAVA_PACKAGE = "installJavaPackage";
    private static final String UNINSTALL_JAVA_PACKAGE = "uninstallJavaPackage";
    private static final String SET_JAVA_HOME = "setJavaHome";

    private final PathUtils pathUtils;
    private final JavaHomeHelper javaHomeHelper;
    private final MessageApiClient messageApiClient;
    private final CodestationHelper codestationHelper;

    private final boolean compactEnabled;
    private final boolean javaDistEnabled;

    public InternalCommandFactory(
            AgentFeatures features,
            PathUtils pathUtils,
            JavaHomeHelper javaHomeHelper,
            MessageApiClient messageApiClient,
            CodestationHelper codestationHelper) {
        this.pathUtils = Objects.requireNonNull(pathUtils);
        this.javaHomeHelper = Objects.requireNonNull(javaHomeHelper);
        this.messageApiClient = Objects.requireNonNull(messageApiClient);
        this.codestationHelper = Objects.requireNonNull(codestationHelper);

        this.compactEnabled = features.isSupported("compact");
        this.javaDistEnabled = features.isSupported("java-dist");
    }

    /**
     * Returns a fresh instance on each call; the plugin id, version and hash are used only in the
     * error message for an unknown step.
     */
    public InternalCommand create(String pluginId, String pluginVer, String pluginHash, String stepName) {
        // A switch on a String throws NullPointerException when stepName is null, before any case
        // is tried.
        switch (stepName) {
        case INSTALL_JAVA_PACKAGE:
            return new InstallJavaPackageCommand(
                    javaDistEnabled,
                    pathUtils,
                    javaHomeHelper,
                    messageApiClient,
                    codestationHelper);
        case UNINSTALL_JAVA_PACKAGE:
            return new UninstallJavaPackageCommand(
                    javaDistEnabled,
                    javaHomeHelper,
                    messageApiClient);
        case SET_JAVA_HOME:
            // This command gets the compact flag, while both package commands get java-dist.
            return new SetJavaHomeCommand(
                    compactEnabled,
                    javaHomeHelper,
                    messageApiClient);
        default:
            // An unknown name such as "foo" throws here rather than returning null, so callers
            // never receive a missing command.
            throw new RuntimeException(String.format("no such internal step: plugin=%s version=%s hash=%s step=%s",
                    pluginId, pluginVer, pluginHash, stepName));
        }
    }
}
