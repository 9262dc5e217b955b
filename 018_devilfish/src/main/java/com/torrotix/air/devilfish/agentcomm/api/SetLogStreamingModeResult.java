package com.torrotix.air.devilfish.agentcomm.api;

/**
 * Outcome of a log streaming mode change.
 */
public class SetLogStreamingModeResult extends ApiResult<SetLogStreamingModeRequest> {
}
