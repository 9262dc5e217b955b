/*
 * On a server request it asks the log4j retriever for all log files and uploads each one in its
 * own request, tagged with the agent id and the file's bare name. The per-file catch means a file
 * that fails is logged and skipped, and the remaining files are still sent.
 */
package com.torrotix.air.agent.comm.handler;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.api.ApiClient;
import com.torrotix.air.devilfish.agentcomm.api.IOHelper;
import com.torrotix.air.devilfish.agentcomm.api.UploadAgentLogRequest;
import com.torrotix.air.devilfish.agentcomm.api.UploadAgentLogResult;
import com.torrotix.air.devilfish.log.Log4jLogFileRetriever;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import org.apache.http.HttpEntity;
import org.apache.log4j.Logger;

/**
 * Uploads the agent's log files to the server.
 */
class AgentLogUploadRequestHandler implements Runnable {
    private static final Logger log = Logger.getLogger(AgentLogUploadRequestHandler.class);

    private final IOHelper ioHelper;
    private final Log4jLogFileRetriever logFileRetriever;
    private final ApiClient apiClient;
    private final AgentId agentId;

    AgentLogUploadRequestHandler(IOHelper ioHelper, Log4jLogFileRetriever logFileRetriever, ApiClient apiClient,
            AgentId agentId) {
        this.ioHelper = Objects.requireNonNull(ioHelper);
        this.logFileRetriever = Objects.requireNonNull(logFileRetriever);
        this.apiClient = Objects.requireNonNull(apiClient);
        this.agentId = Objects.requireNonNull(agentId);
    }

    @Override
    public void run() {
        log.info("Received log upload request from server");
        for (File file : logFileRetriever.getAllLogFiles()) {
            try {
                // The failure can come from building the HTTP entity or from the upload itself;
                // both land in the catch below with the file's full path.
                uploadAgentLogFile(file.getName(), ioHelper.createHttpEntity(file));
            }
            catch (Exception e) {
                log.error("Error uploading log file: " + file.getAbsolutePath(), e);
            }
        }
    }

    /**
     * Package-visible so a single file can be sent directly. It turns a non-success result into an
     * IOException carrying the file name and status, which run then logs.
     */
    void uploadAgentLogFile(String filename, HttpEntity content) throws IOException {
        UploadAgentLogRequest request = new UploadAgentLogRequest();
        request.setAgentId(agentId);
        request.setFilename(filename);
        request.setLogContent(content);
        UploadAgentLogResult result = apiClient.uploadAgentLog(request);
        if (!result.isSuccess()) {
            throw new IOException(String.format("log upload failed: file=%s status=%d", filename, result.getStatus()));
        }
    }
}
