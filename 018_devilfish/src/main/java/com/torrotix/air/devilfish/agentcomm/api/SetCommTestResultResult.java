package com.torrotix.air.devilfish.agentcomm.api;

/**
 * Outcome of reporting an agent connection test.
 */
public class SetCommTestResultResult extends ApiResult<SetCommTestResultRequest> {
}
