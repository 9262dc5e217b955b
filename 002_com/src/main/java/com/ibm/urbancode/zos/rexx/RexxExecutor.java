/*
 * Runs a REXX program held in a local file through the ISPF gateway. executeProgram copies the
 * file into a temporary dataset named from the prefix and builds a TSO EX command naming that
 * dataset and the argument string. It then runs the gateway under an environment built from the
 * toolkit home, the binaries path and the current PATH, and deletes the dataset whether or not the
 * run succeeded. execute prints the gateway output and turns a positive return code into
 * RexxNonZeroRcException.
 */
package com.ibm.urbancode.zos.rexx;

import com.ibm.urbancode.zos.common.util.Console;
import com.ibm.urbancode.zos.common.util.SystemEnv;
import com.ibm.urbancode.zos.dataset.util.DatasetHelper;
import com.ibm.urbancode.zos.dataset.util.TempDsnNameHelper;
import com.ibm.urbancode.zos.ispf.gateway.common.IspfGatewayExecutor;
import com.ibm.urbancode.zos.ispf.gateway.common.IspfGatewayXMLInput;
import com.ibm.urbancode.zos.ispf.gateway.common.IspfGatewayXMLResponse;
import com.ibm.urbancode.zos.ispf.gateway.common.ServiceType;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public final class RexxExecutor {

  private static final String PATH = "PATH";
  private static final String ISPF_LOG_DIR = "ISPF_LOG_DIR";
  private static final String CGI_ISPPREF = "CGI_ISPPREF";
  private static final String CGI_CEATSO = "CGI_CEATSO";
  private static final String LEGACY_ISPF_GATEWAY = "FALSE";
  private static final String TSO_EX = "TSO EX";
  private static final String SPACE = " ";
  private static final String SINGLE_QUOTE = "'";

  private final String dsnPrefix;
  private final String ispfGatewayBinariesPath;

  public RexxExecutor(String dsnPrefix, String ispfGatewayBinariesPath) {
    this.dsnPrefix = dsnPrefix;
    this.ispfGatewayBinariesPath = ispfGatewayBinariesPath;
  }

  /**
   * Output is printed before the return code is checked, so the program's text reaches the log
   * even when it fails. Only codes above zero fail; zero and negative codes return normally. The
   * message names just the file, so "/u/job/run.rexx" gives "Program run.rexx failed, check ISPF
   * logs."
   */
  public void execute(String rexxFilePath, String rexxArguments) throws Exception {
    IspfGatewayXMLResponse ispfGatewayXMLResponse = executeProgram(rexxFilePath, rexxArguments);
    Console.printProcessOutput(ispfGatewayXMLResponse.getOutputText());

    if (ispfGatewayXMLResponse.getReturnCode() > 0) {
      Path path = Paths.get(rexxFilePath);
      String rexxProgram = path.getFileName().toString();
      throw new RexxNonZeroRcException("Program " + rexxProgram + " failed, check ISPF logs.");
    }
  }

  IspfGatewayXMLResponse executeProgram(String rexxFilePath, String rexxArguments)
      throws Exception {
    // A fresh temporary name per call keeps concurrent runs with the same prefix from sharing a
    // dataset.
    String rexxDataset = TempDsnNameHelper.getRexxDsnName(dsnPrefix);

    try {
      RexxFileToDatasetConvertor.convert(rexxFilePath, rexxDataset);
      String command = getCommandForIspfGateway(rexxDataset, rexxArguments);

      IspfGatewayXMLInput ispfGatewayXMLInput =
          new IspfGatewayXMLInput(ServiceType.ISPF, command);

      IspfGatewayExecutor ispfGatewayExecutor =
          new IspfGatewayExecutor(ispfGatewayBinariesPath, ispfGatewayXMLInput);

      ispfGatewayExecutor.setEnvironmentVars(getEnvironmentVariables());
      return ispfGatewayExecutor.execute();
    } finally {
      // Runs after success, a thrown conversion error or a gateway failure, so the temporary
      // dataset does not outlive the call.
      DatasetHelper.deleteDataset(rexxDataset);
    }
  }

  /**
   * Both operands are wrapped in single quotes; dataset "P.T1" with arguments "a b" gives TSO EX
   * 'P.T1' 'a b'. A null argument string is appended as the text null.
   */
  private String getCommandForIspfGateway(String rexxDataset, String rexxArguments) {
    return new StringBuilder()
        .append(TSO_EX)
        .append(SPACE)
        .append(SINGLE_QUOTE)
        .append(rexxDataset)
        .append(SINGLE_QUOTE)
        .append(SPACE)
        .append(SINGLE_QUOTE)
        .append(rexxArguments)
        .append(SINGLE_QUOTE)
        .toString();
  }

  /**
   * PATH lists the toolkit conf directory, then the gateway binaries path, then the inherited
   * PATH, so earlier entries win when names clash; the dataset prefix is passed as CGI_ISPPREF.
   */
  private Map<String, String> getEnvironmentVariables() {
    Map<String, String> env = new HashMap<>();
    env.put(ISPF_LOG_DIR, SystemEnv.getBuzToolkitHome() + "/var/log/ispf");
    env.put(PATH, SystemEnv.getBuzToolkitHome() + "/conf/toolkit"
        + File.pathSeparator + ispfGatewayBinariesPath + File.pathSeparator + getCurrentEnvPath());
    env.put(CGI_ISPPREF, dsnPrefix);
    env.put(CGI_CEATSO, LEGACY_ISPF_GATEWAY);
    return env;
  }

  private String getCurrentEnvPath() {
    // An unset PATH becomes empty, so the built PATH then ends with a bare separator instead of
    // the text null.
    return System.getenv(PATH) == null ? "" : System.getenv(PATH);
  }

}
