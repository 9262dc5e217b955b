package com.torrotix.air.devilfish.agentcomm.api;

/**
 * Outcome of reporting a relay connection test.
 */
public class SetRelayCommTestResultResult extends ApiResult<SetRelayCommTestResultRequest> {
}
