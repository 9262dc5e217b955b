/*
 * Declares operations to report a version and to shut down, restart or upgrade.
 */
package com.torrotix.air.agent;

public interface AgentControl {
    String getVersion();
    
    void shutdown();
    
    void restart();
    
    void upgrade();
}
