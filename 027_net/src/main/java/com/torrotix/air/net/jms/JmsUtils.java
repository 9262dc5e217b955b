/*
 * Static close helpers for a JMS connection, session or consumer. Because each one handles null
 * and logs a JMSException as a warning, a caller can close several resources one after another
 * without one failure stopping the rest.
 */
package com.torrotix.air.net.jms;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.log4j.Logger;

/**
 * Quiet closing of JMS resources: null is ignored and failures are only logged.
 */
public final class JmsUtils {
    private static final Logger log = Logger.getLogger(JmsUtils.class);

    /**
     * The private constructor stops instances from being made.
     */
    private JmsUtils() {
    }

    public static void close(Connection connection) {
        // Only JMSException is caught; a runtime exception from close still reaches the caller.
        try {
            if (connection != null) {
                connection.close();
            }
        }
        catch (JMSException e) {
            log.warn("Error closing JMS connection", e);
        }
    }

    public static void close(Session session) {
        try {
            if (session != null) {
                session.close();
            }
        }
        catch (JMSException e) {
            log.warn("Error closing JMS session", e);
        }
    }

    public static void close(MessageConsumer consumer) {
        try {
            if (consumer != null) {
                consumer.close();
            }
        }
        catch (JMSException e) {
            log.warn("Error closing JMS consumer", e);
        }
    }
}
