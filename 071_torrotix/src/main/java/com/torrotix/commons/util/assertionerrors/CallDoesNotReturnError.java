package com.torrotix.commons.util.assertionerrors;

/**
 * Thrown after a call that never returns normally, e.g. one that always throws.
 */
public class CallDoesNotReturnError extends AssertionError {

    private static final long serialVersionUID = 1L;

    public CallDoesNotReturnError() {
        super("call does not return");
    }
}
