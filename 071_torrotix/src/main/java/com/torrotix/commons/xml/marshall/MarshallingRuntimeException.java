/*
 * Unchecked exception for marshalling failures; XmlMarshallerBase.unmarshall declares it, and it
 * can carry a message, a wrapped cause, or both.
 */
package com.torrotix.commons.xml.marshall;

public class MarshallingRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MarshallingRuntimeException(String message) {
        super(message);
    }

    public MarshallingRuntimeException(Throwable cause) {
        super(cause);
    }

    public MarshallingRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
