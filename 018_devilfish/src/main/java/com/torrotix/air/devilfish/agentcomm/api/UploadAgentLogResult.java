package com.torrotix.air.devilfish.agentcomm.api;

/**
 * Outcome of an agent log file upload.
 */
public class UploadAgentLogResult extends ApiResult<UploadAgentLogRequest> {
}
