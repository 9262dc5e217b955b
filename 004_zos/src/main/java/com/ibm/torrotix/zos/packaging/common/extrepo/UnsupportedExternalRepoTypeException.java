/*
 * Unchecked exception raised when a repository type matches no ExternalRepoType value.
 */
package com.ibm.torrotix.zos.packaging.common.extrepo;

public class UnsupportedExternalRepoTypeException extends RuntimeException {

  public UnsupportedExternalRepoTypeException(String message) {
    super(message);
  }
}
