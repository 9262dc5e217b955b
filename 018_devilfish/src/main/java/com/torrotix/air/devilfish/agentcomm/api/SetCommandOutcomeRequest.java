/*
 * Reports a command's outcome and output properties, guarded by the versioned state the agent
 * expects the command to be in. toMessage splits the expected state into state and version, and
 * passes the outcome and both property collections on to a SetCommandOutcomeMessage.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandOutcomeMessage;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Sets the outcome and output properties of a command in the state the agent expects.
 */
public class SetCommandOutcomeRequest extends AgentApiRequest {
    private UUID commandId;
    private VersionedCommandState expectedState;
    private CommandOutcome outcome;
    private Map<String, String> outputProperties;
    /**
     * Holds property names separately from the name-to-value map, and the two are passed on
     * independently.
     */
    private Set<String> secureOutputProperties;

    public UUID getCommandId() {
        return commandId;
    }

    public void setCommandId(UUID commandId) {
        this.commandId = commandId;
    }

    public VersionedCommandState getExpectedState() {
        return expectedState;
    }

    public void setExpectedState(VersionedCommandState expectedState) {
        this.expectedState = expectedState;
    }

    public CommandOutcome getOutcome() {
        return outcome;
    }

    public void setOutcome(CommandOutcome outcome) {
        this.outcome = outcome;
    }

    public Map<String, String> getOutputProperties() {
        return outputProperties;
    }

    public void setOutputProperties(Map<String, String> outputProperties) {
        this.outputProperties = outputProperties;
    }

    public Set<String> getSecureOutputProperties() {
        return secureOutputProperties;
    }

    public void setSecureOutputProperties(Set<String> secureOutputProperties) {
        this.secureOutputProperties = secureOutputProperties;
    }

    // HELPERS

    SetCommandOutcomeMessage toMessage() {
        SetCommandOutcomeMessage msg = new SetCommandOutcomeMessage();
        // expectedState must be set before toMessage is called, because a null value throws
        // NullPointerException here. The command id is not put into the message. The outcome, map
        // and set are passed on as given, and nothing here checks them.
        msg.setExpectedState(expectedState.getState());
        msg.setExpectedStateVersion(expectedState.getVersion());
        msg.setOutcome(outcome);
        msg.setOutputProperties(outputProperties);
        msg.setSecureOutputProperties(secureOutputProperties);
        return msg;
    }
}
