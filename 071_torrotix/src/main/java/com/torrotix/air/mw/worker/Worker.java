package com.torrotix.air.mw.worker;

import java.util.List;

/**
 * The program a WorkerImplLauncher runs: created with its no-argument constructor, given the
 * launcher's remaining arguments, then run on the thread "WorkerMain".
 */
public interface Worker extends Runnable {

    void setArguments(List<String> arguments);
}
