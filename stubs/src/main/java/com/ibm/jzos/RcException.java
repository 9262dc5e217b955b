// Stand-in for the JZOS RcException: a z/OS service that ended with a nonzero return code.
package com.ibm.jzos;

public class RcException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int rc;

    public RcException(String message, int rc) {
        super(message + " rc=" + rc);
        this.rc = rc;
    }

    public int getRc() {
        return rc;
    }
}
