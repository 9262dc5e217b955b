/*
 * An IOException subtype with no state of its own beyond the optional detail message passed to
 * IOException.
 */
package com.torrotix.commons.util;

import java.io.IOException;

public class UnsafePathException extends IOException {

    private static final long serialVersionUID = 1L;

    public UnsafePathException() {
        super();
    }

    /**
     * @param s
     *            The detail message.
     */
    public UnsafePathException(String s) {
        super(s);
    }
    
}
