/*
 * Unchecked exception raised when a REXX program ends with a positive return code.
 */
package com.ibm.urbancode.zos.rexx;

public class RexxNonZeroRcException extends RuntimeException {
  public RexxNonZeroRcException(String message) {
    super(message);
  }
}
