// Stand-in for the JZOS ZFileException: a failed dataset operation with the dataset name and the C library message.
package com.ibm.jzos;

import java.io.IOException;

public class ZFileException extends IOException {

    private static final long serialVersionUID = 1L;

    private final String fileName;
    private final String errnoMsg;

    public ZFileException(String message, String fileName, String errnoMsg) {
        super(message + " (" + fileName + "): " + errnoMsg);
        this.fileName = fileName;
        this.errnoMsg = errnoMsg;
    }

    public String getFileName() {
        return fileName;
    }

    public String getErrnoMsg() {
        return errnoMsg;
    }
}
