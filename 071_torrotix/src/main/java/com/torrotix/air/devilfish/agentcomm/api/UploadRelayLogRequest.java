/*
 * Carries a log filename and its content, as an HttpEntity, for a relay log upload.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import java.io.IOException;

import org.apache.http.HttpEntity;

public class UploadRelayLogRequest extends RelayApiRequest {
    
    private String filename;
    /**
     * The entity is stored as given, so its content is read only when a consumer calls getContent
     * or writeTo on it.
     */
    private HttpEntity logContent;
    
    public void setFilename(String filename) {
        this.filename = filename;
    }
    
    public void setLogContent(HttpEntity logContent) {
        this.logContent = logContent;
    }
    
    public String getFilename() {
        return this.filename;
    }
    
    public HttpEntity getLogContent() throws IOException {
        return this.logContent;
    }
}
