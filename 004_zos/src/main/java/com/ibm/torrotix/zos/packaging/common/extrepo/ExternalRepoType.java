/*
 * Lists the supported external repository kinds, each holding the upper-case string that input is
 * matched against.
 */
package com.ibm.torrotix.zos.packaging.common.extrepo;

public enum ExternalRepoType {
  ARTIFACTORY("ARTIFACTORY"),
  NEXUS("NEXUS");

  private final String value;

  ExternalRepoType(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
