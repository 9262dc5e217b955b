/*
 * Sends Java home data to the server through an AgentMessageService that is supplied after
 * construction. Each send method converts its domain object to a message, hands it to the service,
 * then logs what was sent. setAgentMessageService must be called first; otherwise the null field
 * makes both sends throw NullPointerException.
 */
package com.torrotix.air.agent.comm;

import com.torrotix.air.agent.javahome.JavaHomeConfigInfo;
import com.torrotix.air.agent.javahome.JavaHomeList;

import java.util.Objects;

import org.apache.log4j.Logger;

public class MessageApiClient {
    
    private static final Logger log = Logger.getLogger(MessageApiClient.class);
    /**
     * Volatile so a service set on one thread is seen by sends made on other threads.
     */
    private volatile AgentMessageService agentMessageService;
    
    public MessageApiClient() {
    }
    
    public void setAgentMessageService(final AgentMessageService agentMessageService) {
        this.agentMessageService = Objects.requireNonNull(agentMessageService);
    }
    
    public void sendJavaHomeList(JavaHomeList javaHomeList) {
        agentMessageService.send(javaHomeList.toJavaInstallListMessage());
        
        log.info(String.format("Sent java home list: directory={%s} members=%s active=%s config=%s", 
            javaHomeList.getDirectory(), 
            javaHomeList.getMembers(), 
            javaHomeList.getActiveMember(), 
            javaHomeList.getConfiguredMember()));
    }
    
    public void sendJavaHomeConfigInfo(JavaHomeConfigInfo javaHomeConfigInfo) {
        agentMessageService.send(javaHomeConfigInfo.toJavaHomeConfigMessage());
        
        log.info(String.format("Sent java home config info: active={%s} configured={%s}", 
            javaHomeConfigInfo.getActive(), 
            javaHomeConfigInfo.getConfigured()));
    }
}
