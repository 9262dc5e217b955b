/*
 * Listens on the consumer advisory topic that AgentTransportJmsActiveMQ.start subscribes to, and
 * turns consumer-added and consumer-removed advisories into the transport's send-connected state.
 * When a consumer appears it sets isSendConnected and replays stored messages; when one goes away
 * it clears the flag so that later sends are queued.
 */
package com.torrotix.air.agent.jms;

import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.activemq.command.ActiveMQMessage;
import org.apache.log4j.Logger;

public class AgentTransportJmsActiveMQAdvisory
implements MessageListener {
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    
    private static final Logger log
        = Logger.getLogger(AgentTransportJmsActiveMQAdvisory.class);
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    private AgentTransportJmsActiveMQ transport;

    //**********************************************************************************************
    // CONSTRUCTOR
    //**********************************************************************************************

    public AgentTransportJmsActiveMQAdvisory(AgentTransportJmsActiveMQ transport) {
        this.transport = transport;
    }
    
    //**********************************************************************************************
    // UTILITY
    //**********************************************************************************************
    
    //----------------------------------------------------------------------------------------------
    public void onMessage(Message message) {
        log.trace("SaTransportJmsAdivory received message : " + message);
        
        // Only ActiveMQ messages carry the data structure that describes the advisory; any other
        // message is logged and ignored.
        if (message instanceof ActiveMQMessage) {
            ActiveMQMessage amqMessage = (ActiveMQMessage)message;
            // data structure type of the advisory payload: 5 = consumer added, 12 = removed
            switch (amqMessage.getDataStructure().getDataStructureType()) {
                case 5: {
                    log.info("Got connection to server!");
                    // The flag must be set before replay; otherwise each replayed message would
                    // take sendMessage's queueing branch and be written straight back to disk.
                    transport.isSendConnected.set(true);
                    // Replay runs synchronously inside this listener call, so the next advisory
                    // for this consumer is handled only after all stored files are processed.
                    transport.sendQueuedMessages();
                    break;
                }
                case 12: {
                    log.info(" Lost connection to server!");
                    // Only the flag changes; messages already queued stay on disk until the next
                    // consumer-added advisory.
                    transport.isSendConnected.set(false);
                    break;
                }
                default: {
                    log.debug("Received advisory message that is not a connection or removal!");
                }
            }
        }
        else {
            log.debug("SaTransportJmsAdvisory ignoring message of tyep " + message.getClass());
        }
    }
}
