package com.torrotix.air.agent.comm.test;

import com.torrotix.air.agent.comm.test.WebSocketConfigTestListener.TestFail;
import com.torrotix.air.agent.comm.test.WebSocketConfigTestListener.TestPass;

import java.util.Collections;
import java.util.List;

/**
 * The paths of a configuration test that passed and failed.
 */
public class WebSocketConfigTestResult {
    private final List<TestPass> passes;
    private final List<TestFail> fails;

    WebSocketConfigTestResult(List<TestPass> passes, List<TestFail> fails) {
        this.passes = Collections.unmodifiableList(passes);
        this.fails = Collections.unmodifiableList(fails);
    }

    /** Whether at least {@code threshold} paths passed. */
    public boolean isPassThresholdReached(int threshold) {
        return passes.size() >= threshold;
    }

    public List<TestFail> getFails() {
        return fails;
    }
}
