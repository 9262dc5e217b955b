package com.torrotix.air.devilfish.agentcomm.api;

/**
 * Outcome of an agent properties upload.
 */
public class SetAgentPropertiesResult extends ApiResult<SetAgentPropertiesRequest> {
}
