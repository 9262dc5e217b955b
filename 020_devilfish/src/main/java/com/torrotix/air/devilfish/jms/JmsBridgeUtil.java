/*
 * Converts SaRawMsg objects to and from JMS messages for both the agent and the server transports.
 * When sending, it stamps a jms sender URL and picks the format from the config: an encrypted
 * envelope in a TextMessage if the chosen agent has an API key and secret, otherwise an
 * ObjectMessage. It also sets the endpointId property that agents' selectors filter on. When
 * receiving, it decrypts and deserializes TextMessages (only when a config is present) or reads
 * ObjectMessages directly. handleObject then delivers the result and returns whether to
 * acknowledge, and receiveMessage does the acknowledging.
 */
package com.torrotix.air.devilfish.jms;

import com.torrotix.air.devilfish.DevilfishPerfTracer;
import com.torrotix.air.devilfish.DevilfishPerfTracerLookup;
import com.torrotix.air.devilfish.common.ErrorMessage;
import com.torrotix.air.devilfish.common.SaMessageReceiver;
import com.torrotix.air.devilfish.common.SaRawMsg;
import com.torrotix.air.devilfish.jms.secure.BadMessageException;
import com.torrotix.air.securedata.Envelope;
import com.torrotix.air.securedata.EnvelopeCodec;
import com.torrotix.air.securedata.SecretContainer;
import com.torrotix.air.securedata.SecretContainerImpl;
import com.torrotix.air.securedata.SecretUnavailableException;
import com.torrotix.commons.util.IO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.UUID;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

/**
 * Utility to serialize SaRawMsg instances to and from JMS messages.
 */
class JmsBridgeUtil {
    /* The logger */
    private final static Logger log = Logger.getLogger(JmsBridgeUtil.class);
    
    /**
     * Null when the default constructor is used. In that case every send uses an ObjectMessage and
     * every TextMessage falls into the unsupported-type branch.
     */
    private final JmsBridgeUtilConfig config;
    
    /**
     * Default constructor
     */
    JmsBridgeUtil() {
        this.config = null;
    }

    /**
     * Create with the specified configuration
     * @param config
     */
    JmsBridgeUtil(JmsBridgeUtilConfig config) {
        this.config = config;
    }

    /**
     * Method sendMessage.
     * @param session Session
     * @param producer MessageProducer
     * @param senderEndpointId String
     * @param msg SaRawMsg
     * @throws JMSException
     * @throws URISyntaxException
     */
    void sendMessage(Session session, MessageProducer producer, 
            String senderEndpointId, SaRawMsg msg) throws JMSException, URISyntaxException {
        // The destination URL must be set and have a host; that host becomes the endpointId
        // property and the "to" header.
        URI destinationUri = msg.getToUrl();
        String host = destinationUri.getHost();
        
        // Create a new "from" URI
        URI senderUri = new URI("jms", senderEndpointId, null, null);
        msg.setFromUrl(senderUri);
        
        if (log.isTraceEnabled()) {
            log.trace("Sending message to: " + destinationUri);
            String scheme = destinationUri.getScheme();
            String path = destinationUri.getPath();
            // Drops the leading slash so the logged path matches the form without it; this affects
            // logging only.
            if (path != null && path.startsWith("/")) {
                path = path.substring(1);
            }
            String appName = msg.getAppName();
            String action = msg.getType();
            UUID dialogueId = msg.getDialogueId();
    
            log.trace("SaTransportJms.sendMessage() scheme: " + scheme + ", path: " + path
                + ", host: " + host + ", appName: " + appName + ", action: " + action
                + ", id: " + dialogueId);
        }
        
        Message o;
        // Picks the id used for the key lookup: the destination host when the sender id equals the
        // fixed all-zero string, otherwise the sender's own id.
        String agentId = host;
        if (!senderEndpointId.equals("00000000000000000000")) {
            agentId = senderEndpointId;
        }
        DevilfishPerfTracer tracer = DevilfishPerfTracerLookup.get();
        // Encryption applies only when a config exists and it holds both an API key and a secret
        // for agentId.
        if (this.config != null && this.config.shouldEncrypt(agentId)) {
            // Use encryption toolkit to send the message
            try {
                SecretContainer container = new SecretContainerImpl(this.config.getSecret(agentId));
                // Stops before anything is serialized when no secret can be found.
                if (container.getSecret() == null) {
                    throw new SecretUnavailableException("Secret missing for " + agentId);
                }
                // Serialize the input object
                Envelope e = new Envelope(serialize(msg));
                
                // Set envelope header
                Envelope.Header header = e.getHeader();
                // receiveMessage reads these three header values before decoding, to choose the
                // secret, so they must be set here for the peer to decrypt the body.
                header.setProperty("to", host);
                header.setProperty("from", senderEndpointId);
                header.setProperty("apiKey", this.config.getApiKey(agentId));
                
                // Encrypt
                EnvelopeCodec codec = EnvelopeCodec.builder().setSecret(container).build();
                codec.encodeBody(e);
                
                // Serialize to JMS
                byte[] bytes = e.toBytes();
                // The envelope bytes travel as UTF-8 text; receiveMessage turns them back into
                // bytes with the same charset.
                o = session.createTextMessage(new String(bytes, IO.utf8()));
                if (log.isTraceEnabled()) {
                    log.trace("Sending: " + new String(bytes, IO.utf8()));
                }
            }
            catch (GeneralSecurityException ge) {
                // Security failures are rethrown unchecked; the transports' sendMessage catches
                // them along with other exceptions and wraps them in an IOException.
                throw new RuntimeException(ge);
            }
        }
        else {
            // The plain path sends the whole SaRawMsg as a serialized ObjectMessage.
            o = session.createObjectMessage(msg);
        }
        
        // Set destination host to filter at the client
        o.setStringProperty("endpointId", host);
        
        // The endpointId property set just above is what the agent transport's consumer selector
        // matches. The tracer marks the send before and after with the dialogue id.
        tracer.willSendMessage(msg.getDialogueId());
        producer.send(o);
        tracer.didSendMessage(msg.getDialogueId());
    }

    /**
     * Method receiveMessage.
     * @param messageReceiver SaMessageReceiver
     * @param message Message
     */
    void receiveMessage(SaMessageReceiver messageReceiver, Message message) {
        if (log.isTraceEnabled()) {
            log.trace("****************************************************");
            log.trace("Received message: " + message);
        }

        // Stays false unless a branch sets it, so any path that does not decide leaves the message
        // unacknowledged.
        boolean ackMessage = false;
        // The encrypted path needs a config. Without one, a TextMessage reaches the
        // unsupported-type branch and is acknowledged unread.
        if (message instanceof TextMessage && config != null) {
            try {
                TextMessage bmsg = (TextMessage)message;
                byte[] buffer = bmsg.getText().getBytes(IO.utf8());
                if (log.isTraceEnabled()) {
                    log.trace("Received: " + new String(buffer, IO.utf8()));
                }
                Envelope env = Envelope.fromBytes(buffer);
                Envelope.Header header = env.getHeader();
                
                // Check message headers for required values
                String apiKey = header.getProperty("apiKey");
                String to = header.getProperty("to");
                String from = header.getProperty("from");
                
                // The API key and sender are required, but a missing "to" value is passed on to
                // the secret lookup as null.
                if ((apiKey == null || from == null)) {
                    throw new BadMessageException("Error reading text message: no apikey or from id included.");
                }
    
                // Build secret
                SecretContainer container = new SecretContainerImpl(this.config.getSecretForDecode(apiKey, from, to));
                if (container.getSecret() == null) {
                    throw new BadMessageException("Error reading text message: no secret key.");
                }
                
                // Decrypt
                EnvelopeCodec codec = EnvelopeCodec.builder().setSecret(container).build();
                codec.decodeBody(env);
                
                // Deserialize
                Object object = deserialize(env.getBody());
                // true marks the payload as encrypted, so handleObject skips its plain-message
                // check.
                ackMessage = handleObject(messageReceiver, object, true);
            }
            catch (BadMessageException e) {
                log.error("Error reading object from JMS message. Not acknolwedging the message.", e);
                ackMessage = false;
            }
            catch (JMSException e) {
                log.error("Error reading object from JMS message. Not acknowledging the message.", e);
                ackMessage = false;
            }
            catch (GeneralSecurityException e) {
                log.error("Error reading object from JMS message: security layer failure.", e);
                // Acknowledging here consumes a message that could not be decrypted instead of
                // leaving it pending.
                ackMessage = true;
            }
        }
        else if (message instanceof ObjectMessage) {
            ObjectMessage objectMessage = (ObjectMessage) message;
            try {
                Object object = objectMessage.getObject();
                // false marks the payload as unencrypted, so handleObject checks whether this
                // agent requires encryption.
                ackMessage = handleObject(messageReceiver, object, false);
            }
            catch (JMSException e) {
                log.error("Error reading object from JMS message. Not acknowledging the message.", e);
                ackMessage = false;
            }
        }
        else {
            log.error("Received Unsupported JMS Message Type: " + message.getClass());
            // Unsupported message types are acknowledged, so they are consumed without being
            // delivered.
            ackMessage = true;
        }
        
        if (ackMessage) {
            try { 
                // In CLIENT_ACKNOWLEDGE mode, acknowledging one message acknowledges every message
                // the session has consumed so far. A failure is only logged.
                message.acknowledge();
            }
            catch (JMSException e) {
                log.error("Error acknowledging the JMS message.", e);
            }
        }
    }

    /**
     * Handle an input object after deserialization.
     * @param messageReceiver
     * @param object
     * @param encrypted
     * @return boolean flag for whether to ack or not
     */
    private boolean handleObject(SaMessageReceiver messageReceiver, 
            Object object, boolean encrypted) {
        // Outcomes: a null object or an ErrorMessage is acknowledged; an SaRawMsg is acknowledged
        // unless something throws; any other type is left unacknowledged.
        boolean ackMessage = false;
        // Filter out object types (only accept SaRawMsg and ErrorMessage)
        if (object == null) {
            log.warn("Received empty message object. Ignoring the message.");
            ackMessage = true;
        }
        else if (object instanceof SaRawMsg) {
            SaRawMsg saRawMsg = (SaRawMsg) object;
            try {
                DevilfishPerfTracer tracer = DevilfishPerfTracerLookup.get();
                tracer.didReceiveMessage(saRawMsg.getDialogueId());
                
                // Both URLs must be present. A null URL throws inside the try and so leaves the
                // message unacknowledged.
                String from = saRawMsg.getFromUrl().getHost();
                String to = saRawMsg.getToUrl().getHost();
                String agentId = from;
                if (this.config != null) {
                    agentId = this.config.getEndpointForDecode(from, to);
                }
                // A plain message for an agent that requires encryption is logged and dropped. It
                // still reaches the acknowledgement below, so it is not received again.
                if (!encrypted && this.config != null && this.config.shouldEncrypt(agentId)) {
                    log.error("Discarding unencrypted message: message encryption is required for agent " 
                        + agentId + ": " + this.config.getApiKey(agentId));
                }
                else {
                    if (log.isTraceEnabled()) {
                        log.trace("JmsBridgeUtil.onMessage() " + saRawMsg);
                    }
                    // An exception from the receiver is caught below and leaves the message
                    // unacknowledged.
                    messageReceiver.handleMessage(saRawMsg);
                }
                ackMessage = true;
            }
            catch (Exception e) {
                log.error("Failed to process JMS message. Not acknowledging the message.", e);
                ackMessage = false;
            }
        } else if (object instanceof ErrorMessage) {
            ErrorMessage error = (ErrorMessage) object;
            log.error("Got error reply with status " + error.getStatusCode() + " and original message "
                    + error.getOriginalMessage());
            ackMessage = true;
        } else {
            // Objects of other types keep ackMessage false.
            log.warn("Received unrecognized message object. Ignoring the message.");
        }
        return ackMessage;
    }

    /**
     * Serialize an object to byte array
     * @param o
     * @return
     */
    private byte[] serialize(Object o) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream oout = new ObjectOutputStream(out);
            oout.writeObject(o);
            // Closing flushes the ObjectOutputStream's buffer; without it, toByteArray could
            // return a truncated stream.
            oout.close();
            return out.toByteArray();
        }
        catch (IOException e) {
            // In-memory streams are not expected to fail, so any IOException is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Deserialize a byte array to an object instance
     * @param d
     * @return
     * @throws JMSException
     */
    private Object deserialize(byte[] d) throws JMSException {
        // Any failure, including an unknown class, becomes a JMSException, which receiveMessage
        // treats as a reason not to acknowledge.
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(d);
            ObjectInputStream oin = new ObjectInputStream(in);
            return oin.readObject();
        }
        catch (Exception e) {
            JMSException je = new JMSException("Error deserializing message content");
            je.initCause(e);
            throw je;
        }
    }

}
