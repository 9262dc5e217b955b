/*
 * Starts the relay from a worker. run returns at once after starting a thread in its own named
 * group, and that thread calls Main.main. A Throwable from Main.main is logged as an error.
 * Anything else that escapes the thread reaches the group's handler, which logs it as fatal.
 * Arguments are ignored.
 */
package com.torrotix.air.agentrelay;

import com.torrotix.air.mw.worker.Worker;

import java.util.List;

import org.apache.log4j.Logger;

public class AgentRelayWorker
implements Worker {
    private static Logger log;

    /**
     * Creates the logger on first use.
     */
    private static Logger getLog() {
        Logger lg = log;
        if (lg == null) {
            log = lg = Logger.getLogger(AgentRelayWorker.class);
        }
        return lg;
    }
    
    static final class LoggingThreadGroup
    extends ThreadGroup {
        public LoggingThreadGroup() {
            super("AgentRelayWorker");
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            getLog().fatal(t + " terminated due to uncaught exception: " + e, e);
        }
    }

    @Override
    public void run() {
        new Thread(new LoggingThreadGroup(), "AgentWorkerThread") {
            @Override
            public void run() {
                execute();
            }
        }.start();
    }

    @Override
    public void setArguments(List<String> arguments) {
    }

    private void execute() {
        try {
            Main.main();
        }
        catch (Throwable t) {
            getLog().error(t.getMessage(), t);
        }
    }    
}
