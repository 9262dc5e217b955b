package com.torrotix.air.devilfish.agentcomm.proto.http;

import java.util.UUID;

/**
 * Every handler method falls through to onUnimplementedApi, so a subclass overrides only the paths
 * it serves. Each new ApiPathHandler method needs a default here, or every subclass must implement
 * it.
 */
public abstract class AbstractApiPathHandler implements ApiPathHandler {
    
    /**
     * Concrete subclass that only compiles while this class implements
     * every method of {@link ApiPathHandler}.
     */
    private static class RequireImplementationOfNewMethods
    extends AbstractApiPathHandler {
        /**
         * The only abstract method. Any ApiPathHandler method left unimplemented above makes this
         * class fail to compile.
         */
        @Override
        public void onUnimplementedApi() {
            // nothing to do
        }
    }
    
    
    protected AbstractApiPathHandler() {
    }
    
    
    /**
     * Implemented by calling {@link #onUnimplementedApi()}.
     * @see com.torrotix.air.devilfish.agentcomm.proto.http.ApiPathHandler#onGetCommands()
     */
    @Override
    public void onGetCommands() throws Exception {
        // Whatever onUnimplementedApi throws reaches the caller unchanged, so it decides the
        // response for unsupported paths.
        onUnimplementedApi();
    }
    
    
    /**
     * Implemented by calling {@link #onUnimplementedApi()}.
     * @see com.torrotix.air.devilfish.agentcomm.proto.http.ApiPathHandler#onSetAgentProperties()
     */
    @Override
    public void onSetAgentProperties() throws Exception {
        onUnimplementedApi();
    }
    
    
    /**
     * Implemented by calling {@link #onUnimplementedApi()}.
     * @see com.torrotix.air.devilfish.agentcomm.proto.http.ApiPathHandler#onSetCommTestResult()
     */
    @Override
    public void onSetCommTestResult() throws Exception {
        onUnimplementedApi();
    }
    
    /**
     * Implemented by calling {@link #onUnimplementedApi()}.
     * @see com.torrotix.air.devilfish.agentcomm.proto.http.ApiPathHandler#onSetRelayCommTestResult()
     */
    @Override
    public void onSetRelayCommTestResult() throws Exception {
        onUnimplementedApi();
    }
    
    /**
     * Implemented by calling {@link #onUnimplementedApi()}.
     * @see com.torrotix.air.devilfish.agentcomm.proto.http.ApiPathHandler#onSetAgentLog()
     */
    @Override
    public void onSetAgentLog() throws Exception {
        onUnimplementedApi();
    }
    
    /**
     * Implemented by calling {@link #onUnimplementedApi()}.
     * @see com.torrotix.air.devilfish.agentcomm.proto.http.ApiPathHandler#onSetRelayLog()
     */
    @Override
    public void onSetRelayLog() throws Exception {
      onUnimplementedApi();
    }
    
    /**
     * Implemented by calling {@link #onUnimplementedApi()}.
     * @see com.torrotix.air.devilfish.agentcomm.proto.http.ApiPathHandler#onGetCommand(java.util.UUID)
     */
    @Override
    public void onGetCommand(UUID commandId) throws Exception {
        // The command id is dropped. onUnimplementedApi gets no indication of which path or
        // command was requested.
        onUnimplementedApi();
    }
    
    /**
     * Implemented by calling {@link #onUnimplementedApi()}.
     * @see com.torrotix.air.devilfish.agentcomm.proto.http.ApiPathHandler#onSetCommandState(java.util.UUID)
     */
    @Override
    public void onSetCommandState(UUID commandId) throws Exception {
        onUnimplementedApi();
    }
    
    /**
     * Implemented by calling {@link #onUnimplementedApi()}.
     * @see com.torrotix.air.devilfish.agentcomm.proto.http.ApiPathHandler#onSetCommandOutcome(java.util.UUID)
     */
    @Override
    public void onSetCommandOutcome(UUID commandId) throws Exception {
        onUnimplementedApi();
    }
    
    /**
     * Implemented by calling {@link #onUnimplementedApi()}.
     * @see com.torrotix.air.devilfish.agentcomm.proto.http.ApiPathHandler#onSetLogStreamingMode(java.util.UUID)
     */
    @Override
    public void onSetLogStreamingMode(UUID commandId) throws Exception {
        onUnimplementedApi();
    }
    
    /**
     * Implemented by calling {@link #onUnimplementedApi()}.
     * @see com.torrotix.air.devilfish.agentcomm.proto.http.ApiPathHandler#onSetCommandLog(java.util.UUID)
     */
    @Override
    public void onSetCommandLog(UUID commandId) throws Exception {
        onUnimplementedApi();
    }
    
    /**
     * Implemented by calling {@link #onUnimplementedApi()}.
     * @see com.torrotix.air.devilfish.agentcomm.proto.http.ApiPathHandler#onGetValidServer()
     */
    @Override
    public void onGetValidServer() throws Exception {
        onUnimplementedApi();
    }
    
    
    /**
     * Called by every onXYZ method that a subclass does not override.
     */
    public abstract void onUnimplementedApi() throws Exception;
    
}
