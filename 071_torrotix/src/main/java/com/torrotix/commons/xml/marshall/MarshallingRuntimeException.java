package com.torrotix.commons.xml.marshall;

public class MarshallingRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MarshallingRuntimeException(Throwable cause) {
        super(cause);
    }
}
