package com.torrotix.air.agent;

import com.torrotix.air.mw.monitor.MonitorMain;

/**
 * The main class for the agent monitor that will be launched when the agent starts.
 */
public class AgentMonitor {

    /**
     * Delegates to MonitorMain and passes the arguments through unchanged.
     */
    public static void main(String[] args) throws Exception {
       MonitorMain.main(args);
    }
}
