/*
 * Appends each pass and failure as the tester reports them, and answers true every time so that no
 * path is skipped; before does nothing.
 */
package com.torrotix.air.agent.comm.test;

import java.util.ArrayList;
import java.util.List;

/**
 * Tests every path and keeps the outcomes.
 */
public class WebSocketConfigTestResultCollector implements WebSocketConfigTestListener {
    private final List<TestPass> passes = new ArrayList<TestPass>();
    private final List<TestFail> fails = new ArrayList<TestFail>();

    @Override
    public void before(TestInfo test) {
    }

    @Override
    public synchronized boolean pass(TestPass pass) {
        passes.add(pass);
        return true;
    }

    @Override
    public synchronized boolean fail(TestFail fail) {
        fails.add(fail);
        return true;
    }

    /**
     * All three methods share one lock, so both lists are copied as one consistent snapshot, and
     * later reports leave a returned result unchanged.
     */
    public synchronized WebSocketConfigTestResult getResult() {
        return new WebSocketConfigTestResult(new ArrayList<TestPass>(passes), new ArrayList<TestFail>(fails));
    }
}
