/*
 * Unchecked exception raised when a mandatory external repository setting is null.
 */
package com.ibm.torrotix.zos.packaging.common.extrepo;

public class MissingExternalRepoInputException extends RuntimeException {

  public MissingExternalRepoInputException(String message) {
    super(message);
  }
}
