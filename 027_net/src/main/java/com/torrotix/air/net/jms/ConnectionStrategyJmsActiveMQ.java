/*
 * Opens and owns one JMS connection to an ActiveMQ broker that uses the sockets supplied by a
 * SocketFactoryStrategy. prepare() forwards to the broker strategy and then the socket strategy.
 * start() starts the socket strategy, then the broker strategy, hands both socket factories to
 * Ah3TransportFactory, and creates and starts the connection. stop() closes the connection and
 * clears it. Every lifecycle method is synchronized, and a repeated start() or stop() only logs a
 * warning.
 */
package com.torrotix.air.net.jms;

import com.torrotix.activemq.ah3.Ah3TransportFactory;
import com.torrotix.air.net.SocketFactoryStrategy;
import com.torrotix.commons.util.StringUtil;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;

public class ConnectionStrategyJmsActiveMQ implements ConnectionStrategy {
    private static final Logger log = Logger.getLogger(ConnectionStrategyJmsActiveMQ.class);
    
    private final AtomicBoolean started;
    private final SocketFactoryStrategy socketFactoryStrategy;
    private final BrokerStrategy brokerStrategy;
    private final String brokerUrl;
    private final String endpointId;
    
    /**
     * Null until start() succeeds and reset to null by stop().
     */
    private Connection connection;
    
    public ConnectionStrategyJmsActiveMQ(
            SocketFactoryStrategy socketFactoryStrategy,
            BrokerStrategy brokerStrategy, 
            String brokerUrl,
            String endpointId) {
        
        this.started = new AtomicBoolean(false);
        
        if (socketFactoryStrategy == null) {
            throw new IllegalArgumentException("SocketFactoryStrategy is required");
        }
        
        if (brokerStrategy == null) {
            throw new IllegalArgumentException("BrokerStrategy is required");
        }
        
        // The broker URL must be non-empty, while endpointId may be null, in which case no client
        // ID is set.
        if (StringUtil.isEmpty(brokerUrl)) {
            throw new IllegalArgumentException("Broker URL is required");
        }
        
        this.socketFactoryStrategy = socketFactoryStrategy;
        this.brokerStrategy = brokerStrategy;
        this.brokerUrl = brokerUrl;
        this.endpointId = endpointId;
    }

    @Override
    public synchronized Connection getConnection() {
        if (!started.get()) {
            throw new IllegalStateException("Not Started");
        }
        // Returns the live connection; after stop() this throws again until the next start().
        return connection;
    }

    @Override
    public synchronized void prepare() {
        brokerStrategy.prepare();
        socketFactoryStrategy.prepare();
    }
    
    @Override
    public synchronized void start() throws Exception {
        if (!started.get()) {
            // The socket strategy must start first, because its factory getters used just below
            // throw until it has started.
            socketFactoryStrategy.start();
            brokerStrategy.start();
            // These are static calls, so the factories are set on the transport class rather than
            // on this instance.
            Ah3TransportFactory.setSocketFactory(socketFactoryStrategy.getSocketFactory());
            Ah3TransportFactory.setServerSocketFactory(socketFactoryStrategy.getServerSocketFactory());
            
            ConnectionFactory connectionFactory = new ActiveMQConnectionFactory(brokerUrl);
            // satellite messages travel as serialized objects of these packages
            ((ActiveMQConnectionFactory) connectionFactory).setTrustedPackages(
                Arrays.asList("com.torrotix", "java.lang", "java.util", "java.net"));
            // Only object bodies from the trusted package prefixes above can be deserialized;
            // ActiveMQ rejects classes from other packages when the body is read.
            connection = connectionFactory.createConnection();
            
            if (endpointId != null) {
                // Under JMS rules the client ID has to be set right after creation, before the
                // connection is used or started.
                connection.setClientID(endpointId);
            }
            connection.start();
            
            // Reached only if every step above succeeded; after an exception, started stays false
            // and the connection field may already be set.
            started.set(true);
        }
        else {
            log.warn(this.getClass().getSimpleName() + " already started");
        }
    }
    
    @Override
    public synchronized void stop() {
        if (started.get()) {
            // Only the connection is closed here; the socket and broker strategies are not
            // stopped.
            JmsUtils.close(connection);
            connection = null;
            started.set(false);
        }
        else {
            log.warn(this.getClass().getSimpleName() + " already stopped");
        }
    }
}
