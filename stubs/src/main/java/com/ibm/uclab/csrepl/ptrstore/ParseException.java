// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): a malformed geo tag list.
package com.ibm.uclab.csrepl.ptrstore;

public class ParseException extends Exception {
    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }
}
