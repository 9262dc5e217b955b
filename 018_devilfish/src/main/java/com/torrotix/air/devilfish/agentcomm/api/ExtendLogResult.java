package com.torrotix.air.devilfish.agentcomm.api;

/**
 * Outcome of sending more of a command log.
 */
public class ExtendLogResult extends ApiResult<ExtendLogRequest> {
}
