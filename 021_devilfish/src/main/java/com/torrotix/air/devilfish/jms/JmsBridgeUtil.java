/*
 * Moves SaRawMsg objects between the application and JMS in both directions. sendMessage stamps
 * the sender URL on the message and sends it in one of two forms: as an ObjectMessage, or
 * serialized into an Envelope whose body is encoded with a per-agent secret and sent as a
 * TextMessage. Either way, the destination host goes into the "endpointId" property. The receive
 * methods pick the encrypted or plain path from the message type and the config, decode and
 * deserialize the body if needed, and pass the result to handleObject. handleObject checks that
 * the JMS, envelope and message addresses agree before handing the message to the
 * SaMessageReceiver, and a null config turns encryption off in both directions.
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
import com.torrotix.commons.util.Check;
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
import java.util.concurrent.Executor;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.util.ClassLoadingAwareObjectInputStream;
import org.apache.log4j.Logger;

/**
 * Holds only the optional config and local agent id, both set at construction and final, so one
 * instance can serve sends and receives alike.
 */
class JmsBridgeUtil {

    /**
     * System property that ActiveMQ reads to limit which packages its object streams may
     * deserialize; each constructor only logs its value at debug level.
     */
    private static final String AMQ_SERIALIZATION_FLAG = "org.apache.activemq.SERIALIZABLE_PACKAGES";

    private static final Logger log = Logger.getLogger(JmsBridgeUtil.class);

    /**
     * May be null (first constructor); every encryption helper then returns false, so neither
     * encrypted sends nor encrypted receives happen.
     */
    private final JmsBridgeUtilConfig config;
    /**
     * When set, received messages are delivered only if addressed to this id, and this id becomes
     * the agent used for the encryption-required check.
     */
    private final String localAgentId;

    /**
     * With no config, messages are sent as ObjectMessages and only ObjectMessages are accepted on
     * receipt.
     */
    JmsBridgeUtil() {
        if (log.isDebugEnabled()) {
            log.debug("ActivMQ serialization whitelist: " 
                    + System.getProperty(AMQ_SERIALIZATION_FLAG, "<none>"));
        }

        this.config = null;
        this.localAgentId = null;
    }

    JmsBridgeUtil(JmsBridgeUtilConfig config) {
        if (log.isDebugEnabled()) {
            log.debug("ActivMQ serialization whitelist: " 
                    + System.getProperty(AMQ_SERIALIZATION_FLAG, "<none>"));
        }

        this.config = config;
        this.localAgentId = null;
    }

    /**
     * localAgentId must not be null here; config may still be null, in which case the agent check
     * in handleObject still applies but no encrypted message can be received.
     */
    JmsBridgeUtil(JmsBridgeUtilConfig config, String localAgentId) {
        if (log.isDebugEnabled()) {
            log.debug("ActivMQ serialization whitelist: " 
                    + System.getProperty(AMQ_SERIALIZATION_FLAG, "<none>"));
        }
        Check.nonNull(localAgentId);

        this.config = config;
        this.localAgentId = localAgentId;
    }

    /**
     * Builds and sends one JMS message for msg; msg itself is changed, because its from URL is
     * overwritten before sending.
     */
    void sendMessage(
            Session session,
            MessageProducer producer,
            String senderEndpointId,
            SaRawMsg msg)
                    throws JMSException, URISyntaxException {
        URI destinationUri = msg.getToUrl();
        String host = destinationUri.getHost();

        URI senderUri = new URI("jms", senderEndpointId, null, null);
        msg.setFromUrl(senderUri);

        if (log.isTraceEnabled()) {
            log.trace("Sending message to: " + destinationUri);

            String scheme = destinationUri.getScheme();
            String path = destinationUri.getPath();
            if (path != null && path.startsWith("/")) {
                path = path.substring(1);
            }
            String appName = msg.getAppName();
            String action = msg.getType();
            UUID id = msg.getDialogueId();
            log.trace("SaTransportJms.sendMessage() scheme: " + scheme + ", path: " + path + ", host: " + host
                    + ", appName: " + appName + ", action: " + action + ", id: " + id);
        }
        
        // the initial (all zero) endpoint id is not yet an agent id, so fall back to the destination host
        String agentId = host;
        if (!senderEndpointId.equals("00000000000000000000")) {
		    agentId = senderEndpointId;
		}
        
        Message outgoing = null;
        DevilfishPerfTracer tracer = DevilfishPerfTracerLookup.get();

        // sendAsEncryptedMessage decides: alwaysEncrypt wins, otherwise the per-agent
        // shouldEncrypt setting applies, and with no config the plain branch is taken.
        if (sendAsEncryptedMessage(agentId)) {
            try {
                // The secret is looked up by agentId; if none is found the send stops before any
                // JMS message is created.
                SecretContainer container = new SecretContainerImpl(config.getSecret(agentId));
                if (container.getSecret() == null) {
                    throw new SecretUnavailableException("Secret key unavailable for agent endpoint ID " + agentId);
                }
                
                // msg is serialized after its from URL is set, so the encrypted body carries the
                // same sender as the plain header.
                Envelope envelope = new Envelope(serialize(msg));
                Envelope.Header header = envelope.getHeader();
                // Header properties stay readable without the secret; the receiver uses apiKey,
                // from and to to pick the secret and later compares to and from with the decoded
                // message.
                header.setProperty("to", host);
                header.setProperty("from", senderEndpointId);
                header.setProperty("apiKey", config.getApiKey(agentId));
                
                EnvelopeCodec codec = EnvelopeCodec.builder()
                        .setSecret(container)
                        .build();
                // After encoding, the envelope is rendered with toString and sent as a
                // TextMessage, the type canHandleAsEncryptedMessage expects on receipt.
                codec.encodeBody(envelope);
                
                String text = envelope.toString();
                outgoing = session.createTextMessage(text); 
                
                if (log.isTraceEnabled()) {
                    log.trace("Sending: " + text);
                }
            }
            catch (GeneralSecurityException e) {
                // Security failures are rethrown unchecked, so they never appear among this
                // method's declared exceptions.
                throw new RuntimeException(e);
            }
        }
        else {
            outgoing = session.createObjectMessage(msg);
        }
        
        // Add properties
        outgoing.setStringProperty("endpointId", host);

        // Send the message
        tracer.willSendMessage(msg.getDialogueId());
        // The endpointId property set above holds the destination host; the receiving handleObject
        // discards the message unless it equals the host of msg's to URL. The tracer calls bracket
        // this send.
        producer.send(outgoing);
        tracer.didSendMessage(msg.getDialogueId());
    }

    /**
     * The finally block acknowledges unless handleObject returned false. A message that fails to
     * decode, fails the security layer, has an unsupported type or is discarded for bad addressing
     * is therefore still acknowledged.
     */
    void receiveMessage(SaMessageReceiver messageReceiver, Message message) {
        boolean ackMessage = true;
        try {
            // process the message
            if (log.isTraceEnabled()) {
                log.trace("****************************************************");
                log.trace("Received message: " + message);
            }
            
            // Read before branching; a missing property or a read error gives null, which
            // handleObject treats as a discard.
            String jmsTo = getJMSToValue(message);
            
            // Checked before the plain path: with a config, a TextMessage is always treated as an
            // envelope, and with alwaysEncrypt an ObjectMessage falls through to the unsupported
            // branch.
            if (canHandleAsEncryptedMessage(message)) {
                try {
                    TextMessage bmsg = (TextMessage) message;
                    // The text is turned back into UTF-8 bytes for Envelope.fromBytes.
                    byte[] buffer = bmsg.getText().getBytes(IO.utf8());
                    
                    if (log.isTraceEnabled()) {
                        log.trace("Received: " + new String(buffer, IO.utf8()));
                    }
                    
                    ackMessage = handleEncryptedMessage(messageReceiver, buffer, jmsTo);
                }
                catch (BadMessageException e) {
                    log.error("Error reading object from JMS message.", e);
                } 
                catch (JMSException e) {
                    log.error("Error reading object from JMS message.", e);
                }
                catch (GeneralSecurityException e) {
                    log.error("Error reading object from JMS message: security layer failure.", e);
                }
            }
            else if (canHandleAsUnencryptedMessage(message)) {
                ObjectMessage objectMessage = (ObjectMessage) message;
                try {
                    Object object = objectMessage.getObject();
                    ackMessage = handleObject(messageReceiver, object, false, jmsTo, null, null);
                }
                catch (JMSException e) {
                    log.error("Error reading object from JMS message.", e);
                }
            }
            else {
                log.error("Received Unsupported JMS Message Type: " + message.getClass());
            }
        }
        finally {
            try {
                if (ackMessage) message.acknowledge();
            } catch (JMSException e) {
                log.error("Error acknowledging the JMS message.", e);
            }
        }
    }

    /**
     * Reads the message body on the calling thread and runs decoding and delivery on the executor.
     * The result of handleObject is dropped and this method never calls acknowledge. If the body
     * cannot be read or the type is unsupported, nothing is submitted.
     */
    void receiveMessageAsync(final SaMessageReceiver messageReceiver, final Message message, Executor executor) {
        Runnable runner = null;
        final String jmsTo = getJMSToValue(message);
        
        if (canHandleAsEncryptedMessage(message)) {
            try {
                TextMessage bmsg = (TextMessage) message;
                final byte[] buffer = bmsg.getText().getBytes(IO.utf8());
                
                if (log.isTraceEnabled()) {
                    log.trace("Received: " + new String(buffer, IO.utf8()));
                }
                
                runner = new Runnable() {
                    public void run() {
                        try {
                            handleEncryptedMessage(messageReceiver, buffer, jmsTo);
                        }
                        catch (BadMessageException e) {
                            log.error("Error reading object from JMS message: message format error.", e);
                        }
                        catch (GeneralSecurityException e) {
                            log.error("Error reading object from JMS message: security layer failure.", e);
                        }
                        catch (JMSException e) {
                            log.error("Error reading object from JMS message.", e);
                        }
                        catch (Throwable t) {
                            // Logs any other failure so nothing escapes the task to the executor
                            // thread; the plain-object task below has no such catch.
                            log.error(t.getMessage(), t);
                        }
                    }
                };
            } 
            catch (JMSException e) {
                log.error("Error reading object from JMS message.", e); 
            }
        }
        else if (canHandleAsUnencryptedMessage(message)) {
            ObjectMessage objectMessage = (ObjectMessage) message;
            try {
                final Object object = objectMessage.getObject();
                runner = new Runnable() {
                    public void run() {
                        handleObject(messageReceiver, object, false, jmsTo, null, null);
                    }
                };
            }
            catch (JMSException e) {
                log.error("Error reading object from JMS message.", e);
            }
        }
        else {
            log.error("Received Unsupported JMS Message Type: " + message.getClass());
        }
        
        if (runner != null) {
            executor.execute(runner);
        }
    }

    /**
     * Returns whether the caller should acknowledge. Discarded messages return true; only an
     * exception while processing an SaRawMsg, or an object of unknown type, returns false.
     */
    private boolean handleObject(SaMessageReceiver messageReceiver, 
            Object object, 
            boolean encrypted,
            String jmsTo,
            String envelopeTo,
            String envelopeFrom) {
        boolean ackMessage = false;
        if (object == null) {
            log.warn("Received empty message object. Ignoring the message."); 
            ackMessage = true;
        }
        else if (object instanceof SaRawMsg) {
            SaRawMsg saRawMsg = (SaRawMsg)object; 
            try {
                // update the performance tracer
                DevilfishPerfTracer tracer = DevilfishPerfTracerLookup.get();
                // The receive is recorded before any address check, so discarded messages are
                // traced too.
                tracer.didReceiveMessage(saRawMsg.getDialogueId());
                
                String from = saRawMsg.getFromUrl().getHost();
                String to = saRawMsg.getToUrl().getHost();

                if (jmsTo == null) {
                    log.error("Discarding message with no JMS level address");
                    return true;
                }
                
                if (!jmsTo.equals(to)) {
                    log.error(String.format(
                            "Discarding message with mixed addressing: jmsTo=%s, messageTo=%s",
                            jmsTo, to));
                    return true;
                }
                
                if (envelopeTo != null && !envelopeTo.equals(to)) {
                    log.error(String.format(
                            "Discarding message with mixed addressing: envelopeTo=%s, messageTo=%s",
                            envelopeTo, to));
                    return true;
                }
                
                if (envelopeFrom != null && !envelopeFrom.equals(from)) {
                    log.error(String.format(
                            "Discarding message with mixed addressing: envelopeFrom=%s, messageFrom=%s",
                            envelopeFrom, from));
                    return true;
                }
                
                // The agent for the encryption check is the sender host by default, the config's
                // decode endpoint when a config exists, and localAgentId when one is set, once the
                // message is confirmed to be addressed to it.
                String agentId = from;
                if (config != null) {
                	agentId = config.getEndpointForDecode(from, to);
                }
                
                if (localAgentId != null) {
                    if (!localAgentId.equals(to)) {
                        log.error(String.format(
                                "Discarding message not destined for this agent: to=%s, localAgentId=%s",
                                to, localAgentId));
                        return true;
                    }
                    agentId = localAgentId;
                }

                // A plain message for an agent that requires encryption is logged and dropped, yet
                // still acknowledged, because ackMessage is set to true below on both paths.
                if (!encrypted && config != null && config.shouldEncrypt(agentId)) {
                	log.error("Discarding unencrypted message: message encryption is required for agent "
                			+ agentId + ": " + config.getApiKey(agentId));
                }
                else {
                    if (log.isTraceEnabled()) {
                        log.trace("JmsBridgeUtil.onMessage() " + saRawMsg);
                    }
                     
                    messageReceiver.handleMessage(saRawMsg);
                }
                
                ackMessage = true;
            }
            catch (Exception e) {
                // Any exception, including one thrown by the receiver's handleMessage, leaves the
                // message unacknowledged.
                log.error("Failed to process JMS message. Not acknowledging the message.", e);
                ackMessage = false;
            }
        }
        else if (object instanceof ErrorMessage) {
            ErrorMessage error = (ErrorMessage) object;
            log.error("Got error reply with status " + error.getStatusCode() + 
                    " and original message " + error.getOriginalMessage());
            ackMessage = true;
        }
        else {
            // Unknown object types keep ackMessage false.
            log.warn("Received unrecognized message object. Ignoring the message."); 
        } 

        return (ackMessage);
    }

    /**
     * Standard Java serialization of the whole object graph; an IOException is rethrown unchecked.
     */
    private byte [] serialize(Object object) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream oout = new ObjectOutputStream(out);
            oout.writeObject(object);
            oout.close();
            return out.toByteArray();
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    private Object deserialize(byte [] data) 
            throws JMSException {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            // ActiveMQ's stream resolves classes by its own class-loading rules and the package
            // whitelist logged by the constructors; any failure, including a class that cannot be
            // found, is reported as a JMSException carrying the original cause.
            ObjectInputStream oin = new ClassLoadingAwareObjectInputStream(in);
            try {
                return oin.readObject();
            }
            finally {
                oin.close();
            }
        }
        catch (Exception e) {
            JMSException je = new JMSException("Error deserializing message content");
            je.initCause(e);
            throw je;
        }
    }
    
    /**
     * Reads the envelope header, rejects messages meant for another local agent and finds the
     * secret. It then decodes and deserializes the body and hands the object to handleObject with
     * encrypted set to true and the header's to and from for cross-checking.
     */
    private boolean handleEncryptedMessage(
            SaMessageReceiver messageReceiver,
            byte [] buffer,
            String jmsTo) 
                    throws JMSException, BadMessageException, GeneralSecurityException {
        if (config == null) throw new RuntimeException("JMSBridgeUtilConfig required for encrypted messages");
        
        Envelope envelope = Envelope.fromBytes(buffer);
        Envelope.Header header = envelope.getHeader();
        
        String apiKey = header.getProperty("apiKey");
        String to = header.getProperty("to");
        String from = header.getProperty("from");
        // This check runs before from and apiKey are validated, using whatever values the header
        // holds, even null ones.
        if (localAgentId != null) {
        	String agentId = config.getEndpointForDecode(from, to);
        	if (!localAgentId.equals(agentId)) {
        		log.error(String.format(
        				"Discarding message not destined for this agent: to=%s, localAgentId=%s",
        				agentId, localAgentId));
        		return true;
        	}
        }

        if (from == null) {
            String msg = "Error reading message: header missing 'from' property";
            if (apiKey != null) msg += ": apiKey=" + apiKey;
            throw new BadMessageException(msg);
        }
        
        if (apiKey == null) {
            throw new BadMessageException("Error reading message: header missing 'apiKey' property: from=" + from);
        }
        
        // The secret is chosen by apiKey together with from and to; an empty lookup ends
        // processing as a bad message.
        SecretContainer secret = new SecretContainerImpl(
                config.getSecretForDecode(apiKey, from, to));
        if (secret.getSecret() == null) {
            throw new BadMessageException("Error reading message: no secret key for API key: apiKey=" + apiKey);
        }

        EnvelopeCodec codec = EnvelopeCodec.builder()
                .setSecret(secret)
                .build();
        
        try {
            codec.decodeBody(envelope);
        }
        catch (GeneralSecurityException e) {
            // Rethrown with the apiKey added so the log names the key whose secret failed to
            // decode the body.
            throw new GeneralSecurityException("Error decrypting message: apiKey=" + apiKey, e);
        }
        
        Object object = deserialize(envelope.getBody());
        return handleObject(messageReceiver, object, true, jmsTo, to, from);
    }
    
    /**
     * Returns null when the property is missing or cannot be read.
     */
    private String getJMSToValue(Message message) {
        try {
            return message.getStringProperty("endpointId");
        }
        catch (JMSException e) {
            return null;
        }
    }
    
    /**
     * Encrypted envelopes travel only as TextMessages and need a config for the secret lookup.
     */
    private boolean canHandleAsEncryptedMessage(Message message) {
        if (config == null) return false;
        return message instanceof TextMessage;
    }
    
    /**
     * With alwaysEncrypt, plain ObjectMessages are refused even when a matching secret exists.
     */
    private boolean canHandleAsUnencryptedMessage(Message message) {
        if (config != null && config.isAlwaysEncrypt()) return false;
        return message instanceof ObjectMessage; 
    }

    /**
     * Example: alwaysEncrypt false and shouldEncrypt("A1") true gives an encrypted send to A1;
     * with no config every send is plain.
     */
    private boolean sendAsEncryptedMessage(String agentId) {
        if (config == null) return false;
        if (config.isAlwaysEncrypt()) return true;
        return config.shouldEncrypt(agentId);
    }
    
}
