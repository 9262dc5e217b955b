/*
 * Declares the callbacks that the ApiPath constants dispatch to from handle, one per endpoint.
 * Command endpoints receive the UUID taken from the path, and the rest take no arguments.
 */
package com.torrotix.air.devilfish.agentcomm.proto.http;

import java.util.UUID;

public interface ApiPathHandler {
    
    void onGetCommands() throws Exception;
    
    void onSetAgentProperties() throws Exception;
    
    void onSetCommTestResult() throws Exception;
    
    void onSetRelayCommTestResult() throws Exception;
    
    void onSetAgentLog() throws Exception;
    
    void onSetRelayLog() throws Exception;
    
    void onGetCommand(UUID commandId) throws Exception;
    
    void onSetCommandState(UUID commandId) throws Exception;
    
    void onSetCommandOutcome(UUID commandId) throws Exception;
    
    void onSetLogStreamingMode(UUID commandId) throws Exception;
    
    void onSetCommandLog(UUID commandId) throws Exception;
    
    void onGetValidServer() throws Exception;
    
}
