package com.torrotix.air.devilfish.agentcomm.api;

/**
 * Outcome of a command log upload.
 */
public class UploadLogResult extends ApiResult<UploadLogRequest> {
}
