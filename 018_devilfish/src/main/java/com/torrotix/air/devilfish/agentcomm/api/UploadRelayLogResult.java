package com.torrotix.air.devilfish.agentcomm.api;

/**
 * Outcome of a relay log file upload.
 */
public class UploadRelayLogResult extends ApiResult<UploadRelayLogRequest> {
}
