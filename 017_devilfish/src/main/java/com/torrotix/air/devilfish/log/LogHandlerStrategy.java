/*
 * Contract for posting log files and output properties to a server, where each call returns a
 * success flag and the file posts read URL and token settings from the map.
 */
package com.torrotix.air.devilfish.log;

import java.io.File;
import java.util.Map;
import java.util.Properties;

public interface LogHandlerStrategy {
    @Deprecated
    boolean postLogsToServer(File outFile, File errFile, Map<String,Object> extraArgs);
    
    boolean postLogsToServer(File[] files, Map<String,Object> extraArgs);

    boolean postOutputPropsToServer(String outputPropsUrl, String authTokenHeaderName, String authToken,
            Properties properties);
}
