/*
 * Checks that external repository settings copied from an ExternalRepoInputs are present, throwing
 * MissingExternalRepoInputException for the first null one found. The type is checked first and
 * also validated against ExternalRepoType, which throws UnsupportedExternalRepoTypeException for
 * an unknown value. The password message and the raw directory rule depend on the type, and a raw
 * directory is required only for Nexus.
 */
package com.ibm.torrotix.zos.packaging.common.extrepo;

public class ExternalRepoInputsValidator {

  private final String extRepoUsername;
  private final String extRepoPassword;
  private final String extRepoUrl;
  private final String extRepoRawDirectory;
  private final String extRepoRepositoryName;
  private final String extRepoRepositoryType;

  public ExternalRepoInputsValidator(ExternalRepoInputs externalRepoInputs) {
    this.extRepoUsername = externalRepoInputs.getUsername();
    this.extRepoUrl = externalRepoInputs.getUrl();
    this.extRepoRepositoryType = externalRepoInputs.getRepositoryType();
    this.extRepoPassword = externalRepoInputs.getPassword();
    this.extRepoRepositoryName = externalRepoInputs.getRepositoryName();
    this.extRepoRawDirectory = externalRepoInputs.getRawDirectory();
  }


  public void validate() {
    // Must stay first: later checks call equals on the type and rely on it being non-null.
    validateRepositoryType();
    validateUrl();
    validateUserName();
    validatePassword();
    validateRepoName();
    validateRawDirectory();

  }

  private void validateRepositoryType() {
    if (this.extRepoRepositoryType == null) {
      throw new MissingExternalRepoInputException(
          "External repository type is a mandatory input. Artifactory (or) Nexus are valid values ");
    }
    // Here case is ignored, so "nexus" passes this check.
    ExternalRepoTypeValidator.validate("External Repository Type", this.extRepoRepositoryType);
  }


  private void validateUrl() {
    if (this.extRepoUrl == null) {
      throw new MissingExternalRepoInputException(
          "Url is a mandatory input for external repository");
    }
  }

  private void validateUserName() {
    if (this.extRepoUsername == null) {
      throw new MissingExternalRepoInputException(
          "Username is a mandatory input for external repository");
    }
  }

  private void validatePassword() {
    if (this.extRepoPassword == null) {
      // This is an exact, case-sensitive match, so a lower-case type passes the type check yet
      // gets the plain password message.
      if (this.extRepoRepositoryType.equals(ExternalRepoType.ARTIFACTORY.getValue())) {
        throw new MissingExternalRepoInputException("Password (or) APIKey is a mandatory input for "
            + this.extRepoRepositoryType);
      } else {
        throw new MissingExternalRepoInputException("Password is a mandatory input for "
            + this.extRepoRepositoryType);
      }
    }
  }

  private void validateRepoName() {
    if (this.extRepoRepositoryName == null) {
      throw new MissingExternalRepoInputException(
          "Repository name/path is a mandatory input for external repository");
    }
  }

  private void validateRawDirectory() {
    // Runs last, after the type is known to be non-null and valid.
    if (isRawDirectoryNotPassedForNexus()) {
      throw new MissingExternalRepoInputException(
          "\"Raw directory\" is a mandatory input for storing artifacts in Nexus");
    }
  }

  private boolean isRawDirectoryNotPassedForNexus() {
    // Exact match, so only the value "NEXUS" requires a raw directory; for ARTIFACTORY a null
    // directory is accepted.
    return this.extRepoRepositoryType.equals(ExternalRepoType.NEXUS.getValue())
        && this.extRepoRawDirectory == null;
  }

}
