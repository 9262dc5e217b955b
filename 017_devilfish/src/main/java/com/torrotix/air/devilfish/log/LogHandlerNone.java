/*
 * Writes each call's arguments to the info log and sends nothing to any server. The deprecated
 * two-file post returns true, but the array post and the output-properties post return false, so a
 * caller checking the result treats those as not delivered.
 */
package com.torrotix.air.devilfish.log;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class LogHandlerNone implements LogHandlerStrategy {
    private static final Logger log = Logger.getLogger(LogHandlerNone.class);

    @Override
    @Deprecated
    public boolean postLogsToServer(File outFile, File errFile,
            Map<String, Object> extraArgs) {
        log.info("LogHandlerNone.postLogsToServer");
        log.info(outFile);
        log.info(errFile);
        log.info(extraArgs);
        log.info("Finished LogHandlerNone.postLogsToServer");
        return true;
    }
    
    @Override
    public boolean postLogsToServer(File[] files, Map<String,Object> extraArgs) {
      log.info("LogHandlerNone.postLogsToServer");
      // Each file is logged on its own line, so an empty array logs only the start and finish
      // lines.
      for( File file : files )
         log.info(file);
      log.info(extraArgs);
      log.info("Finished LogHandlerNone.postLogsToServer");
      return false;
   }

    /**
     * Sends nothing and returns false, so the properties go with the response instead.
     */
    @Override
    public boolean postOutputPropsToServer(String outputPropsUrl, String authTokenHeaderName,
            String authToken, Properties properties) {
        log.info("LogHandlerNone.postOutputPropsToServer " + outputPropsUrl);
        return false;
    }
}
