package com.torrotix.air.devilfish.agentcomm;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.log4j.Logger;

/**
 * The agent communication loggers, named so message traffic, keep-alives and their timings can be
 * switched on separately, e.g. ACLoggers.msg.send or ACLoggers.time.noidle.send.
 */
public final class ACLoggers {
    private static final String BASE = "com.torrotix.air.devilfish.agentcomm.";

    /** Send and receive loggers of one kind of traffic. */
    public static final class Direction {
        public final Logger send;
        public final Logger recv;

        Direction(String name) {
            send = Logger.getLogger(name + ".send");
            recv = Logger.getLogger(name + ".recv");
        }
    }

    /** Loggers of the time taken to send. */
    public static final class Timing {
        public final Direction msg = new Direction(BASE + "time.msg");
        public final Direction noidle = new Direction(BASE + "time.noidle");
    }

    public static final Direction msg = new Direction(BASE + "msg");
    public static final Direction noidle = new Direction(BASE + "noidle");
    public static final Timing time = new Timing();

    /**
     * "ip:port" for an internet address, "none" for null, otherwise its text.
     */
    public static String formatSocketAddress(SocketAddress address) {
        if (address instanceof InetSocketAddress) {
            InetSocketAddress a = (InetSocketAddress) address;
            String host = a.getAddress() != null ? a.getAddress().getHostAddress() : a.getHostString();
            return host + ":" + a.getPort();
        }
        return address == null ? "none" : address.toString();
    }

    private ACLoggers() {
    }
}
