package com.torrotix.air.agent.cmd;

/**
 * Runs the step of one command and reports its outcome to the command's state machine.
 */
interface CommandController extends Runnable {
    /** Asks the running step to stop. */
    void terminate();

    /** Waits until the step has stopped. */
    void awaitTermination() throws InterruptedException;

    /** Whether the command is a step of a server process (workflow), not an internal agent task. */
    boolean isWorkflowStep();
}
