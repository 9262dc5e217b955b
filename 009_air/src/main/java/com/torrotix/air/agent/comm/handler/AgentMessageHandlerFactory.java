/*
 * Turns each message the server sends to the agent into a Runnable that will act on it. The
 * constructor null-checks and keeps every collaborator the handlers need, and reads once whether
 * the compact-capable feature is supported. create tests the message's concrete type in a fixed
 * chain of instanceof checks, then calls a private builder that wires in the matching
 * collaborators. A message of an unlisted type still gets a handler instead of an exception. No
 * handler is run here; the caller decides when and where to run it.
 */
package com.torrotix.air.agent.comm.handler;

import com.torrotix.air.agent.AgentControl;
import com.torrotix.air.agent.AgentVersion;
import com.torrotix.air.agent.ConnectionConfigurationMigrater;
import com.torrotix.air.agent.SwidTagUpdater;
import com.torrotix.air.agent.cmd.CommandStateMachineService;
import com.torrotix.air.devilfish.agentcomm.AgentFeatures;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.api.AgentProperties;
import com.torrotix.air.devilfish.agentcomm.api.ApiClient;
import com.torrotix.air.devilfish.agentcomm.api.IOHelper;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentConnectionTestMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentLicenseUpdateMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentLogUploadRequestMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentRestartMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentShutdownMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentUpgradeMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.CommandLogStreamingModeMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.CommandStateChangeMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.PropertyCookieMismatchMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.UnknownAgentMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.UpdateWebConfigurationMessage;
import com.torrotix.air.devilfish.log.Log4jLogFileRetriever;

import java.nio.file.Path;
import java.util.Objects;

/** 
 * Creates runnable handlers for AgentMessages sent from the server to the agent.
 */
public class AgentMessageHandlerFactory {

    private final SwidTagUpdater swidTagUpdater;
    private final IOHelper ioHelper;
    private final Log4jLogFileRetriever agentLogHelper;
    private final ApiClient apiClient;
    private final AgentId agentId;
    private final ConnectionConfigurationMigrater confMigrater;
    private final Path upgradeFile; 
    private final AgentControl agentControl; 
    private final AgentVersion agentVersion;
    private final AgentProperties properties;
    private final CommandStateMachineService commandStateMachineService;
    
    /**
     * Fixed at construction, so every upgrade handler made by this factory sees the same value.
     */
    private final boolean compactMigrationEnabled;
    
    /**
     * Every argument except agentFeatures goes through requireNonNull, so a null collaborator
     * fails here with NullPointerException. agentFeatures is dereferenced directly, which also
     * throws on null.
     */
    public AgentMessageHandlerFactory(AgentFeatures agentFeatures, SwidTagUpdater swidTagUpdater, 
            IOHelper ioHelper, Log4jLogFileRetriever agentLogHelper, ApiClient apiClient, 
            AgentId agentId, ConnectionConfigurationMigrater confMigrater, 
            Path upgradeFile, AgentControl agentControl, AgentVersion agentVersion, 
            AgentProperties properties, CommandStateMachineService commandStateMachineService) {
        this.swidTagUpdater = Objects.requireNonNull(swidTagUpdater);
        this.ioHelper = Objects.requireNonNull(ioHelper);
        this.agentLogHelper = Objects.requireNonNull(agentLogHelper);
        this.apiClient = Objects.requireNonNull(apiClient);
        this.agentId = Objects.requireNonNull(agentId);
        this.confMigrater = Objects.requireNonNull(confMigrater);
        this.upgradeFile = Objects.requireNonNull(upgradeFile);
        this.agentControl = Objects.requireNonNull(agentControl);
        this.agentVersion = Objects.requireNonNull(agentVersion);
        this.properties = Objects.requireNonNull(properties);
        this.commandStateMachineService = Objects.requireNonNull(commandStateMachineService);
        this.compactMigrationEnabled = agentFeatures.isSupported("compact-capable");
    }
    
    /**
     * The first matching branch wins, which matters only if one listed message class extends
     * another. For example, an AgentRestartMessage fails the first five checks and yields an
     * AgentRestartHandler. A null message throws before any check is made.
     */
    public Runnable create(AgentMessage agentMsg) {
        Objects.requireNonNull(agentMsg);
        if (agentMsg instanceof AgentLicenseUpdateMessage) {
            return createAgentLicenseUpdateHandler((AgentLicenseUpdateMessage) agentMsg);
        }
        else if ((agentMsg instanceof AgentLogUploadRequestMessage)) {
            return createAgentLogUploadRequestHandler();
        }
        else if (agentMsg instanceof UpdateWebConfigurationMessage) {
            return createUpdateWebConfigurationHandler((UpdateWebConfigurationMessage) agentMsg);
        }
        else if (agentMsg instanceof AgentUpgradeMessage) {
            return createAgentUpgradeHandler((AgentUpgradeMessage) agentMsg);
        }
        else if (agentMsg instanceof AgentConnectionTestMessage) {
            return createAgentConnectionTestHandler((AgentConnectionTestMessage) agentMsg);
        }
        else if (agentMsg instanceof AgentRestartMessage) {
            return createAgentRestartHandler();
        }
        else if (agentMsg instanceof AgentShutdownMessage) {
            return createAgentShutdownHandler();
        }
        else if (agentMsg instanceof PropertyCookieMismatchMessage) {
            return createPropertyCookieMismatchHandler();
        }
        else if (agentMsg instanceof CommandStateChangeMessage) {
            return createCommandStateChangeHandler((CommandStateChangeMessage) agentMsg);
        }
        else if (agentMsg instanceof CommandLogStreamingModeMessage) {
            return createCommandLogStreamingModeHandler((CommandLogStreamingModeMessage) agentMsg);
        }
        else if (agentMsg instanceof UnknownAgentMessage) {
            return createUnknownAgentMessageHandler((UnknownAgentMessage) agentMsg);
        }
        else {
            return createUnexpectedAgentMessageHandler(agentMsg);
        }
    }
    
    private AgentLicenseUpdateHandler createAgentLicenseUpdateHandler(AgentLicenseUpdateMessage msg) {
        return new AgentLicenseUpdateHandler(swidTagUpdater, msg);
    }
    
    /**
     * Each call builds a new handler, so no handler instance is shared between messages.
     */
    private AgentLogUploadRequestHandler createAgentLogUploadRequestHandler() {
        return new AgentLogUploadRequestHandler(ioHelper, agentLogHelper, apiClient, agentId);
    }
    
    private UpdateWebConfigurationHandler createUpdateWebConfigurationHandler(
            UpdateWebConfigurationMessage msg) {
        // The configuration handler gets its own log upload handler, which it uses to send failure
        // details to the server.
        return new UpdateWebConfigurationHandler(confMigrater, createAgentLogUploadRequestHandler(), 
                msg);
    }
    
    private AgentUpgradeHandler createAgentUpgradeHandler(AgentUpgradeMessage msg) {
        // Only the upgrade handler receives the compact-capable flag read in the constructor.
        return new AgentUpgradeHandler(upgradeFile, apiClient, agentControl, 
                compactMigrationEnabled, msg);
    }
    
    private AgentConnectionTestHandler createAgentConnectionTestHandler(
            AgentConnectionTestMessage msg) {
        // The connection test handler shares the same ApiClient that the log upload, upgrade and
        // cookie mismatch handlers use.
        return new AgentConnectionTestHandler(apiClient, agentId, msg);
    }
    
    private AgentRestartHandler createAgentRestartHandler() {
        // The restart and shutdown handlers share the single AgentControl held by this factory.
        return new AgentRestartHandler(agentControl);
    }
    
    private AgentShutdownHandler createAgentShutdownHandler() {
        return new AgentShutdownHandler(agentControl);
    }

    private PropertyCookieMismatchHandler createPropertyCookieMismatchHandler() {
        // Built only from fields; the mismatch message itself carries nothing that is passed on.
        return new PropertyCookieMismatchHandler(agentId, agentVersion, properties, apiClient);
    }
    
    private CommandStateChangeHandler createCommandStateChangeHandler(CommandStateChangeMessage msg) {
        // The command state and log streaming handlers both act on the one
        // CommandStateMachineService held here.
        return new CommandStateChangeHandler(commandStateMachineService, msg);
    }
    
    private CommandLogStreamingModeHandler createCommandLogStreamingModeHandler(
            CommandLogStreamingModeMessage msg) {
        return new CommandLogStreamingModeHandler(commandStateMachineService, msg);
    }
    
    private UnknownAgentMessageHandler createUnknownAgentMessageHandler(UnknownAgentMessage msg) {
        return new UnknownAgentMessageHandler(msg);
    }
    
    private UnexpectedAgentMessageHandler createUnexpectedAgentMessageHandler(AgentMessage msg) {
        return new UnexpectedAgentMessageHandler(msg);
    }
}
