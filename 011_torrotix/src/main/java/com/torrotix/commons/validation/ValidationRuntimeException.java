package com.torrotix.commons.validation;

import java.io.PrintStream;
import java.io.PrintWriter;

public class ValidationRuntimeException extends RuntimeException {
    /**
     * The nested throwable is kept in its own field rather than given to super. So getCause
     * returns null unless initCause is called, and the standard trace shows no "Caused by" for it.
     */
    private Throwable nested = null;
    /**
     * Constructs a new <code>ValidationRuntimeException</code>
     *
     */
    public ValidationRuntimeException() {
        super();
    }
    /**
     * Constructs a new <code>ValidationRuntimeException</code> with
     * the supplied <code>String</code> as a detail message
     */
    public ValidationRuntimeException(String msg) {
        super(msg);
    }
    /**
     * Constructs a new <code>ValidationRuntimeException</code> with
     * the supplied <code>Throwable</code> as a nested exception
     */
    public ValidationRuntimeException (Throwable nested) {
       // This constructor leaves the detail message null. Only the nested throwable carries
       // information.
       this.nested = nested;
    }

    /**
     * Constructs a new <code>ValidationRuntimeException</code> with
     * the supplied <code>String</code> as a detail message and <code>Throwable</code>
     * as a nested exception
     */
    public ValidationRuntimeException(String msg, Throwable nested) {
       super(msg);
       this.nested = nested;
    }
    /**
     * This Returns the nested Throwable object.
     */
    public Throwable getNestedException() {
       return nested;
    }
    /**
     * Prints a stack trace to <code>System.err</code>.
     * If <code>getNestedException()!=null</code>,
     * then <code>nested.printStackTrace()</code> is called,
     * otherwise <code>super.printStackTrace()</code> is called
     */
    public void printStackTrace() {
    	// When a nested throwable is set, only its trace is printed, and this exception's own
    	// message and frames are left out. The same holds for the stream and writer forms.
    	if (nested!=null) {
            nested.printStackTrace();
        } else {
        	super.printStackTrace();
        }
    }
    /**
     * Prints a stack trace to the supplied <code>PrintStream</code>.
     * If <code>getNestedException()!=null</code>,
     * then <code>nested.printStackTrace(ps)</code> is called,
     * otherwise <code>super.printStackTrace(ps)</code> is called
     */
    public void printStackTrace(PrintStream ps) {
        if (nested!=null) {
           nested.printStackTrace(ps);
        } else {
           super.printStackTrace(ps);
        }
    }
    /**
     * Prints a stack trace to the supplied <code>PrintWriter</code>.
     * If <code>getNestedException()!=null</code>,
     * then <code>nested.printStackTrace(pw)</code> is called,
     * otherwise <code>super.printStackTrace(pw)</code> is called
     */
    public  void printStackTrace(PrintWriter pw) {
        if (nested!=null) {
            nested.printStackTrace(pw);
        } else {
            super.printStackTrace(pw);
        }
    }
}
