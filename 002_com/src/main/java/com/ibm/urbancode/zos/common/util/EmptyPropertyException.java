/*
 * Unchecked, message-only exception visible only within this package.
 */
package com.ibm.urbancode.zos.common.util;

class EmptyPropertyException extends RuntimeException {
    public EmptyPropertyException(String message) {
        super(message);
    }
}
