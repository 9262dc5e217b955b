/*
 * Checks a repository type string case-insensitively against every ExternalRepoType value,
 * returning at the first match.
 */
package com.ibm.torrotix.zos.packaging.common.extrepo;

public class ExternalRepoTypeValidator {


  public static void validate(String inputName, String inputValue) {

    boolean isValid;
    StringBuilder validValuesStringBuilder = new StringBuilder();

    for (ExternalRepoType externalRepoType : ExternalRepoType.values()) {

      isValid = inputValue.equalsIgnoreCase(externalRepoType.getValue());

      if (isValid) {
        return;
      }

      // Only non-matching values are appended, so on failure this lists all values with a trailing
      // space, e.g. "ARTIFACTORY NEXUS ".
      validValuesStringBuilder.append(externalRepoType.getValue()).append(" ");

    }

    throw new UnsupportedExternalRepoTypeException(
        "Invalid " + inputName + " " + inputValue + "\nValid values of " + inputName + " are "
            + validValuesStringBuilder
    );

  }
}
