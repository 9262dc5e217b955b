/*
 * Creates a component version by running an external toolkit script against a shiplist, then looks
 * up the new version's id through a web client. execute loads log4j and agent settings from files
 * under AGENT_HOME, works out the version name and shiplist, and may add a since-timestamp
 * argument. It then starts the script, echoes its output and writes VersionName and VersionID into
 * the output properties when the exit code is zero. Any exception, including a nonzero exit, is
 * printed and turned into a return value of 1. compareVersions decides whether the installed
 * toolkit is new enough for the timestamp option.
 */
package com.torrotix.air.plugin.command;

import com.torrotix.air.plugin.PluginExecutionException;
import com.torrotix.ud.client.ComponentClient;
import com.torrotix.ud.client.VersionClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.PropertyConfigurator;
import org.codehaus.jettison.json.JSONObject;

public class ImportVersion
{
  /**
   * Used both to check a timestamp typed by the user and to format the creation time of the latest
   * version, so both reach the script in the same shape.
   */
  private static final String TIMSTAMP_FORMAT = "yyyyMMdd-HHmmss";
  /**
   * Marker for a component with no versions yet; it stops the -sincetimestamp argument from being
   * added.
   */
  private static final String NONE_TIMESTEAMP = "NONE";

  /**
   * Input holds the step settings; output receives VersionName and VersionID, and only on success.
   */
  private Properties inputProperties;
  private Properties outputProperties;

  public ImportVersion(
    Properties inputProperties,
    Properties outputProperties
  ) {
    this.inputProperties = inputProperties;
    this.outputProperties = outputProperties;
  }

  public int execute()
  {
    try {
      File currentDirectory = new File(".").getCanonicalFile();

      Properties props = new Properties();
      // Logging is configured from the agent's file before any client call; if the file cannot be
      // opened, the exception ends execute with 1.
      try (InputStream propsIn = new FileInputStream(new File(System.getenv("AGENT_HOME"), "conf/agent/log4j.properties"))) {
        props.load(propsIn);
      }

      PropertyConfigurator.configure(props);

      Properties agentProps = new Properties();
      // installed.properties supplies the encoding used to write inline shiplist content to disk.
      try (InputStream agentPropsIn = new FileInputStream(new File(System.getenv("AGENT_HOME"), "conf/agent/installed.properties"))) {
        agentProps.load(agentPropsIn);
      }

      // Get step properties
      String componentName = inputProperties.getProperty("componentName");
      boolean enableVerbose = false;
      String versionName = inputProperties.getProperty("version");
      String versionNamePrefix = inputProperties.getProperty("versionNamePrefix");
      if (StringUtils.isBlank(versionName)) {
        // With no version given, the name is the current time to the minute, so two runs within
        // the same minute produce the same name.
        versionName = new SimpleDateFormat("yyyyMMdd-HHmm").format(new Date());
      }
      // The prefix is trimmed and prepended, so prefix "rel-" with version "1.0" gives "rel-1.0".
      if(!StringUtils.isBlank(versionNamePrefix)){
    	  versionName = versionNamePrefix.trim() + versionName;
      }

      // Get shiplist
      String shiplitFilePath = "";
      // The first non-blank source wins, in this order: shiplistContent, shiplitFilePath,
      // defaultShiplistContent, defaultShiplitFilePath.
      String shiplistContent = inputProperties.getProperty("shiplistContent");
      if(StringUtils.isBlank(shiplistContent)) {
        shiplitFilePath = inputProperties.getProperty("shiplitFilePath");
        if(StringUtils.isBlank(shiplitFilePath)) {
            shiplistContent = inputProperties.getProperty("defaultShiplistContent");
            if(StringUtils.isBlank(shiplistContent)) {
                shiplitFilePath = inputProperties.getProperty("defaultShiplitFilePath");
            }
        }
      }

      // If no shiplist file path, then write out shiplist content into a tmp file
      if (StringUtils.isBlank(shiplitFilePath)) {
        if (StringUtils.isBlank(shiplistContent)) {
            throw new Exception("Shiplist is required. Specify either the shiplist content or the path to a shiplist file.");
        } else {
            // The temp file sits in the working directory and is removed only when the JVM exits,
            // so it still exists while the script reads it.
            File temp = File.createTempFile("shiplist", ".xml", currentDirectory);
            temp.deleteOnExit();

            shiplitFilePath = temp.getPath();
            Path path = Paths.get(shiplitFilePath);
            String charsetName = agentProps.getProperty("system.default.encoding");
            byte[] data = shiplistContent.getBytes(charsetName);

            Files.write(path, data);
        }
      }

      // Setup command to create a new version with buztool
      String toolkitHome = System.getenv().get("BUZ_TOOLKIT_HOME") ;
      String toolkitExecPath = toolkitHome + File.separator + "bin" + File.separator + "buztool.sh";
      List<String> createVersionCommandList = new LinkedList<>();
      createVersionCommandList.add(toolkitExecPath);
      createVersionCommandList.add("createzosversion");
      createVersionCommandList.add("-c");
      createVersionCommandList.add(componentName);
      createVersionCommandList.add("-v");
      createVersionCommandList.add(versionName);
      createVersionCommandList.add("-s");
      createVersionCommandList.add(shiplitFilePath);

      String timeStamp = inputProperties.getProperty("packageAfterTimestamp");
      String username = "PasswordIsAuthToken";
      // The fixed user name and the JSON-wrapped AUTH_TOKEN are the credentials for both the
      // component client and the version client.
      String password = String.format("{\"token\": \"%s\"}", System.getenv("AUTH_TOKEN"));
      String webUrl = System.getenv("AH_WEB_URL");
      // The URI is parsed before the script runs, so a malformed AH_WEB_URL fails before any
      // version is created.
      URI url = new URI(webUrl);

      if(!(StringUtils.isBlank(timeStamp))){
          // The since-timestamp option needs a toolkit newer than 6.2.1.2
          String toolkitVersion = System.getenv().get("BUZ_TOOLKIT_VERSION");
          if (StringUtils.isBlank(toolkitVersion)){
              throw new PluginExecutionException("Toolkit version 6.2.2 or later is required to use the 'Since Time Stamp' option");
          }else if(compareVersions(toolkitVersion, "6.2.1.2") <= 0){
              throw new PluginExecutionException("Toolkit version 6.2.2 or later is required to use the 'Since Time Stamp' option");
          }
          else{
            //Check if LASTVERSION is specified. If so get the created timestamp of the last version in the component and format it.
            if (StringUtils.equalsIgnoreCase("LASTVERSION", timeStamp)){
                ComponentClient componentClient = new ComponentClient(url, username, password);
                JSONObject latestVersion = componentClient.getLatestVersionJson(componentName);
                if(null != latestVersion){
                    Long createdTimestap = latestVersion.getLong("created");
                    Timestamp versionCreatedTimestamp = new Timestamp(createdTimestap);
                    DateFormat sdf = new SimpleDateFormat(TIMSTAMP_FORMAT);
                    timeStamp = sdf.format(versionCreatedTimestamp);
                }
                else{
                    timeStamp = NONE_TIMESTEAMP;
                    System.out.println("No version in this component");
                }

            }
            else{ //Timestamp format check and adjust DateFormat
                DateFormat sdf = new SimpleDateFormat(TIMSTAMP_FORMAT);
                // Parsing then formatting normalises the input; a string that cannot be parsed
                // throws ParseException, which the outer catch turns into a return of 1.
                Date date = sdf.parse(timeStamp);
                timeStamp = sdf.format(date);
            }
            if(StringUtils.isBlank(timeStamp)){
                throw new PluginExecutionException("Import version failed because an invalid time stamp is specified. Time stamp must be in the YYYYMMDD-HHmmss format. Input LASTVERSION to select data sets changed since last version. Leave blank to ignore the time stamp criterion and select all data sets in the shiplist.");
            }
            // When the component has no versions, the argument is left out, so every data set in
            // the shiplist is selected.
            if(!(StringUtils.equalsIgnoreCase(NONE_TIMESTEAMP, timeStamp))){
                createVersionCommandList.add("-sincetimestamp");
                createVersionCommandList.add(timeStamp);
            }
}
      }

      if (enableVerbose) {
        createVersionCommandList.add("-verbose");
        createVersionCommandList.add("true");
      }

      ProcessBuilder pb = new ProcessBuilder(createVersionCommandList);
      // Merging stderr into stdout lets one loop drain all output. Reading to end of stream before
      // waitFor keeps the child from blocking on a full pipe.
      pb.redirectErrorStream(true);
      System.out.println(String.format("Creating new version %s.", versionName));
      System.out.println(pb.command());
      Process createVersionProcess = pb.start();
      // The process output is echoed while it runs, then the process is waited for.
      InputStream shellIn = createVersionProcess.getInputStream();
      int infoChar;
      while ((infoChar = shellIn.read()) != -1) {
        System.out.write(infoChar);
      }
      createVersionProcess.waitFor();

      if (createVersionProcess.exitValue() == 0) {
        // Create new version step successful
        outputProperties.put("VersionName", versionName);
        VersionClient versionClient = new VersionClient(url, username, password);
        // The id is fetched by component and version name only after the script reports success,
        // so the version should already exist.
        String versionId = versionClient.getVersionId(componentName, versionName).toString();
        outputProperties.put("VersionID", versionId);
        createVersionProcess.destroy();
        return 0;
      } else {
        // create new version failed
        InputStream error = createVersionProcess.getErrorStream();
        int errorChar;
        while ((errorChar = error.read()) != -1) {
          System.out.write(errorChar);
        }
        System.out.flush();
        throw new PluginExecutionException(String.format("Failed to create new version: %s", versionName));
      }
    }
    catch (Exception e) {
      // On this path the output properties may hold nothing, or only VersionName if the id lookup
      // failed.
      System.err.println(String.format("Error creating new version: %s", e.getMessage()));
      e.printStackTrace();
      return 1;
    }
  }

  private static int compareVersions(String a, String b) {
    String[] pa = a.trim().split("\\.");
    String[] pb = b.trim().split("\\.");
    for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
      String sa = i < pa.length ? pa[i].replaceAll("\\D.*$", "") : "";
      String sb = i < pb.length ? pb[i].replaceAll("\\D.*$", "") : "";
      long na = sa.isEmpty() ? 0 : Long.parseLong(sa);
      long nb = sb.isEmpty() ? 0 : Long.parseLong(sb);
      if (na != nb) {
        return na < nb ? -1 : 1;
      }
    }
    return 0;
  }
}
