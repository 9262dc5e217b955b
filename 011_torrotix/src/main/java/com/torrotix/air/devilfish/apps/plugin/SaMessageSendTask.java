/*
 * TimerTask that sends one prepared outgoing message through the given sender when the timer runs
 * it.
 */
package com.torrotix.air.devilfish.apps.plugin;

import com.torrotix.air.devilfish.common.SaMessageSender;
import com.torrotix.air.devilfish.common.SaOutgoingMsg;

import java.util.TimerTask;

import org.apache.log4j.Logger;

public class SaMessageSendTask extends TimerTask {

    private static final Logger log = Logger.getLogger(SaMessageSendTask.class);
    
    private SaOutgoingMsg response;
    private SaMessageSender sender;
    
    public SaMessageSendTask(SaOutgoingMsg response, SaMessageSender sender) {
        this.response = response;
        this.sender = sender;
    }
    
    @Override
    public void run() {
        log.debug("Sending exec_response");
        
        try {
            // Exceptions are caught and logged, because one escaping run() would end the Timer
            // thread and every task still scheduled on it.
            sender.sendMessage(response);
        }
        catch (Exception e) {
            log.error("Error sending exec_response", e);
        }
    }
}
