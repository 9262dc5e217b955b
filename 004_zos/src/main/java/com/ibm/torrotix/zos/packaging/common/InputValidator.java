/*
 * Static checks on user inputs that return silently on success and throw an unchecked exception on
 * the first failure.
 */
package com.ibm.torrotix.zos.packaging.common;

import java.io.File;

public final class InputValidator {

  private InputValidator() {

  }

  public static void validateInputFile(String inputFileName, String filePath) {
    // Existence is checked first, so a missing file reports the sample hint rather than a
    // permission error.
    checkIfFileExist(inputFileName, filePath);
    FileHelper.checkFilePermissions(filePath, FileHelper.PERMISSION_READ);
  }

  /**
   * @param filePath with absolute path
   */
  private static void checkIfFileExist(String inputFileName, String filePath) {

    File file = new File(filePath);

    if (!file.exists()) {
      // inputFileName only names the file in the message; filePath is the path actually tested.
      throw new FileNotExistException(inputFileName + " does not exist - " + filePath
          + "\nINFO: A sample " + inputFileName
          + " is available under agents 'zossamples' directory");
    }
  }

  public static void validateBooleanString(String inputName, String inputValue) {

    // Case is ignored, so "True" or "false" pass; a null value throws NullPointerException
    // instead.
    if (!inputValue.equalsIgnoreCase("TRUE") && !inputValue.equalsIgnoreCase("FALSE")) {
      throw new InvalidBooleanException("Invalid " + inputName + " " + inputValue + "\nValid values of " + inputName + " are TRUE (or) FALSE.");
    }

  }

  public static void validateForEmpty(String inputName, String inputValue) {
    // Only the zero-length string fails; whitespace such as " " passes.
    if (inputValue.isEmpty()) {
      throw new EmptyInputException(inputName + " is empty.");
    }

  }

}
