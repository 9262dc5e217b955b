/*
 * Keeps the JVM's HTTP proxy host in step with the broker host the ActiveMQ connection is using.
 * For each ActiveMQ message, it takes the host from the transport's string form and compares it
 * with the http.proxyHost system property. If they differ and the transport is connected, it
 * rewrites the property and passes a new HttpHost to every registered listener.
 */
package com.torrotix.air.agent;

import com.torrotix.air.devilfish.jms.FailoverHandler;
import com.torrotix.air.plugin_command.runtime.ProxyListener;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.Message;

import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.transport.Transport;
import org.apache.http.HttpHost;
import org.apache.log4j.Logger;

/**
 * This class helps manage and handle the Java Proxy properties
 * used by HttpClient for proxy connections
 */
public class HttpFailoverHandler
implements FailoverHandler {
    private static final Logger log =
        Logger.getLogger(HttpFailoverHandler.class);

    private final Pattern brokerUrlPattern
    = Pattern.compile(".*://(.*):.*");

    /**
     * Copy-on-write lets onMessage iterate over a snapshot while listeners are added from other
     * threads.
     */
    private final List<ProxyListener> listeners
    = new CopyOnWriteArrayList<ProxyListener>();

    public void addProxyListener(ProxyListener listener) {
        // Nulls are rejected here, so the notification loop never meets a null listener.
        listeners.add(Objects.requireNonNull(listener));
    }

    @Override
    public void onMessage(Message message) {
        // Other message types are ignored, since the transport is only reachable through an
        // ActiveMQ connection.
        if (message instanceof ActiveMQMessage) {
            ActiveMQMessage amqMessage
            = (ActiveMQMessage) message;
            String proxyHost
            = System.getProperty("http.proxyHost");
            Transport transport
            = amqMessage.getConnection().getTransport();
            String brokerUrl
            = transport.toString();
            log.debug("ProxyHost: " + proxyHost
                + ", BrokerURL: " + brokerUrl);
            Matcher m
            = brokerUrlPattern.matcher(brokerUrl);
            // A transport string with no "://" or no colon after it is ignored.
            if (m.matches()) {
                String brokerHost
                = m.group(1);
                if (!proxyHost.equalsIgnoreCase(brokerHost)
                    && transport.isConnected()) {
                    log.info("Failover Detected: '"
                        + proxyHost + "' does not equal '"
                        + brokerHost + "'");
                    // The property is set first, so later messages from the same broker compare
                    // equal and do not notify again.
                    System.setProperty("http.proxyHost", brokerHost);
                    // Only the host changes; the port is read from the existing http.proxyPort
                    // property.
                    HttpHost proxy
                    = new HttpHost(brokerHost,
                            Integer.parseInt(System.getProperty("http.proxyPort")));
                    for (ProxyListener listener : listeners) {
                        listener.setProxy(proxy);
                    }
                }
            }
        }
    }
}
