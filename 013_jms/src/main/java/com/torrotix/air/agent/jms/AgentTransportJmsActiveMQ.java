/*
 * Holds back messages while no consumer is subscribed to the send topic, stores them on disk, and
 * sends them again once a consumer appears. start subscribes an AgentTransportJmsActiveMQAdvisory
 * listener to the ActiveMQ consumer advisory topic of the send destination, and that listener sets
 * or clears isSendConnected and triggers sendQueuedMessages. sendMessage forwards to the
 * superclass while the flag is set. Otherwise it adds the message to queuedMsgs and serializes it
 * into its own file under msgDirName. Replay reads those files back, deletes each one and sends
 * its message again through sendMessage.
 */
package com.torrotix.air.agent.jms;

import com.torrotix.air.devilfish.common.SaRawMsg;
import com.torrotix.air.devilfish.jms.SaTransportJms;
import com.torrotix.air.net.jms.ConnectionStrategyJmsActiveMQ;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Destination;
import javax.jms.MessageConsumer;

import org.apache.activemq.advisory.AdvisorySupport;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.log4j.Logger;

public class AgentTransportJmsActiveMQ
extends SaTransportJms {
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    
    private static final Logger log = Logger.getLogger(AgentTransportJmsActiveMQ.class);
    /**
     * A relative path, so it resolves against the process working directory; replay reads from
     * here and not from queuedMsgs, so persistMessage and sendQueuedMessages must use the same
     * directory.
     */
    private static final String msgDirName = "../var/msgs";
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    AtomicBoolean isSendConnected;
    /**
     * In-memory record of pending messages, used to reject duplicates by equals; sendMessage still
     * locks it explicitly so that the contains check and the add happen as one step.
     */
    List<SaRawMsg> queuedMsgs = Collections.synchronizedList(new ArrayList<SaRawMsg>());

    //**********************************************************************************************
    // CONSTRUCTOR
    //**********************************************************************************************
    
    public AgentTransportJmsActiveMQ(ConnectionStrategyJmsActiveMQ connector, 
            String receiveTopicName, String sendTopicName, String endpointId) {
        
        super(connector, receiveTopicName, sendTopicName, endpointId);
        
        isSendConnected = new AtomicBoolean(false);
    }
    
    //**********************************************************************************************
    // UTILITY
    //**********************************************************************************************
    
    //----------------------------------------------------------------------------------------------
    @Override
    public void start() 
    throws Exception {
        // Guarded by the superclass started flag, so a second call does not register another
        // advisory consumer.
        if (!started.get()) {
            super.start();
            
            // set up the listener to let us know when we lose our connection
            Destination sendTopic = producer.getDestination();
            // ActiveMQ publishes to this advisory topic whenever a consumer is added to or removed
            // from the send destination, and the listener reads these events as connect and
            // disconnect.
            Destination sendAdvisory = AdvisorySupport
                    .getConsumerAdvisoryTopic((ActiveMQDestination)sendTopic);
            // Uses producer and sendSession, which super.start prepares, so this must stay after
            // the super call.
            MessageConsumer advisoryConsumer = sendSession.createConsumer(sendAdvisory);
            advisoryConsumer.setMessageListener(new AgentTransportJmsActiveMQAdvisory(this));
        }
        else {
            log.warn("Attempted to start AgentTransportJmsActiveMQ, which was already started.");
        }
    }
    
    //----------------------------------------------------------------------------------------------
    @Override
    public void sendMessage(SaRawMsg msg) 
    throws IOException {
        if (isSendConnected.get()) {
            super.sendMessage(msg);
        }
        else {
            synchronized (queuedMsgs) {
                // Equality is decided by SaRawMsg equals; a message already pending is neither
                // added nor written to disk a second time.
                if (queuedMsgs.contains(msg)) {
                    log.trace("Refusing to queue the same msg twice!");
                }
                else {
                    log.info("Send connection not made! Queueing message for sending when connection reestablished!" + 
                            msg);
                    queuedMsgs.add(msg);
                    // Errors inside persistMessage are logged and not thrown, so this branch
                    // always returns normally.
                    persistMessage(msg);
                }
            }
        }
    }
    
    //----------------------------------------------------------------------------------------------
    protected void sendQueuedMessages() {
        log.info("Sending queued messages now that connection is reestablished!");
        // Replay is driven by the files on disk, so files left in this directory by an earlier run
        // of the process are sent too.
        File msgDir = new File(msgDirName);
        List<File> msgFiles = IO.listFiles(msgDir);
        for (File msgFile : msgFiles) {
            if (msgFile.isFile()) {
                SaRawMsg msg = restoreMessage(msgFile);
                // Removed from queuedMsgs by equals before resending, so the duplicate check in
                // sendMessage does not reject it if it has to be queued again.
                queuedMsgs.remove(msg);
                // Deleted before the send, so a message that cannot go out is written to a new
                // file instead; if the flag has dropped again, sendMessage does that itself.
                msgFile.delete();
                // A null result means restoreMessage could not read the file; it is skipped, and
                // since it was deleted above it is not read again.
                if (msg != null) {                
                    try {
                        sendMessage(msg);
                    }
                    catch (IOException e) {
                        // The message is stored again so that a later replay retries it.
                        log.error("Failed to send queued message. Stored again for a later replay.", e);
                        persistMessage(msg);
                    }
                }
            }
        }
    }
    
    //----------------------------------------------------------------------------------------------
    private void persistMessage(final SaRawMsg msg) {
        File msgDir = new File(msgDirName);
        try {
            IO.mkdirs(msgDir);
        } 
        catch (IOException e) {
            log.error("Error create msgDir!", e);
        }
        // A random UUID gives each message its own file, and the loop draws a new name if one is
        // already taken.
        File msgFile = new File(msgDir, "msg-" +  UUID.randomUUID().toString());
        while (msgFile.exists()) {
            msgFile = new File(msgDir, "msg-" + UUID.randomUUID().toString());
        }
        try {
            // Failures to create the directory or the file are only logged; the write below then
            // reports its own error, and no exception leaves this method.
            msgFile.createNewFile();
        }
        catch (IOException e) {
            log.error("Error creating msg file!", e);
        }
        try {
            ObjectOutputStream outStream = new ObjectOutputStream(IO.openOutput(msgFile));
            try {
                // Uses standard Java serialization, so the message object graph must be
                // Serializable, and restoreMessage reads it back with readObject.
                outStream.writeObject(msg);   
            } 
            finally {
                outStream.close();   
            }
        } catch (IOException e) {
            log.error("Error serializing msg!", e);
        }
    }
    
    //----------------------------------------------------------------------------------------------
    private SaRawMsg restoreMessage(File msgFile) {
        SaRawMsg result = null;
        try {
            InputStream inStream = IO.openInput(msgFile);
            ObjectInputStream objStream;
            try {
                // If building the object stream fails, for example on an empty or truncated file,
                // the raw stream is closed here because objStream does not yet own it; the error
                // then reaches the outer catch.
                objStream = new ObjectInputStream(inStream);
            }
            catch (IOException e) {
                inStream.close();
                throw e;
            }
            try {
               result = (SaRawMsg) objStream.readObject(); 
            } 
            finally {
                objStream.close();   
            }
        } 
        catch (Exception e) {
            log.error("Error trying to deserialize msgFile : " + msgFile.getAbsolutePath(), e);
        }
        
        return result;
    }
    
}
