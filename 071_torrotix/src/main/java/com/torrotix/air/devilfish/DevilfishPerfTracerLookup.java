/*
 * Gives every caller one shared tracer whose methods all do nothing, so code can report dialogue
 * and message steps without checking for a tracer first.
 */
package com.torrotix.air.devilfish;

import java.util.UUID;

/**
 * Hands out the tracer in use. No tracer is installed in this program, so every event is dropped.
 */
public final class DevilfishPerfTracerLookup {

    /**
     * Holds no state, so the same instance can be handed to every thread and every caller.
     */
    private static final DevilfishPerfTracer NONE = new DevilfishPerfTracer() {
        @Override public void didCreateDialogue(UUID id) { }
        @Override public void willDeleteDialogue(UUID id) { }
        @Override public void didDeleteDialogue(UUID id) { }
        @Override public void willLoadDialogue(UUID id) { }
        @Override public void didLoadDialogue(UUID id) { }
        @Override public void willSaveDialogue(UUID id) { }
        @Override public void didSaveDialogue(UUID id) { }
        @Override public void didReceiveMessage(UUID id) { }
        @Override public void willDispatchMessage(UUID id) { }
        @Override public void didDispatchMessage(UUID id) { }
        @Override public void didDiscardMessage(UUID id) { }
        @Override public void willHandleMessage(UUID id) { }
        @Override public void didHandleMessage(UUID id) { }
        @Override public void willSendMessage(UUID id) { }
        @Override public void didSendMessage(UUID id) { }
    };

    private DevilfishPerfTracerLookup() {
    }

    /**
     * Returns the same instance on each call, so callers may keep the result or look it up each
     * time.
     */
    public static DevilfishPerfTracer get() {
        return NONE;
    }
}
