package com.torrotix.air.mw.common;

/**
 * Marks the two ends of the loopback connection between the monitor and its worker; the monitor
 * passes its port to the worker in the system property com.torrotix.air.mw.common.Monitor.port.
 */
public interface MonitorPort {
}
