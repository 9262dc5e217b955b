/*
 * Carries a command outcome from the agent to the server, together with the state the agent
 * believes the command has. The expected state and version have the same shape as the actual pair
 * in SetCommandOutcomeConflictMessage.
 */
package com.torrotix.air.devilfish.agentcomm.proto.http;

import java.util.Map;
import java.util.Set;

/**
 * The body of a command outcome: the result, the output properties (names of secret ones listed
 * apart) and the state the agent expects the command to be in.
 */
public class SetCommandOutcomeMessage {
    private CommandState expectedState;
    /**
     * Reads 0 when unset, like the other version ints in this package.
     */
    private int expectedStateVersion;
    private CommandOutcome outcome;
    private Map<String, String> outputProperties;
    /**
     * Holds property names, not values; nothing in this class checks that each name is also a key
     * of outputProperties.
     */
    private Set<String> secureOutputProperties;

    public CommandState getExpectedState() {
        return expectedState;
    }

    public void setExpectedState(CommandState expectedState) {
        this.expectedState = expectedState;
    }

    public int getExpectedStateVersion() {
        return expectedStateVersion;
    }

    public void setExpectedStateVersion(int expectedStateVersion) {
        this.expectedStateVersion = expectedStateVersion;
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
}
