package com.torrotix.air.agent.cmd;

/**
 * Where the step process of a command is: not started (or lost), running, or done.
 */
enum ProcessState {
    NONE,
    STARTED,
    COMPLETE
}
