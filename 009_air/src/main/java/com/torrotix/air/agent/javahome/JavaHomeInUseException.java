package com.torrotix.air.agent.javahome;

import java.io.IOException;

/**
 * A Java home that cannot be removed because the agent runs with it or is set to.
 */
public class JavaHomeInUseException extends IOException {
    private static final long serialVersionUID = 1L;

    public JavaHomeInUseException(String message) {
        super(message);
    }
}
