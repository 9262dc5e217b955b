/*
 * Runs an external executable and reports whether any line of its standard output contains
 * "isRDT=true". Each call starts a fresh process with the global environment copied in, reads all
 * of its output, then logs anything it wrote to standard error.
 */
package com.torrotix.air.zos;

import com.torrotix.commons.util.environment.Environment;
import com.torrotix.commons.util.processes.Processes;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

public class CheckRDT {
    private String fileLocation = null;
    private static final Logger log = Logger.getLogger(CheckRDT.class);

    public CheckRDT(String location) {
        fileLocation = location;
        log.trace("Executable filepath: " + location);
    }

    public boolean isRdtEnvironment()  {
        boolean isRDT = false;
        try {
            Processes processes = new Processes();
            // With trace logging off, an empty-string argument is still passed rather than
            // omitted.
            ProcessBuilder procBuilder = new ProcessBuilder(fileLocation, (log.isTraceEnabled() ? "-d" : ""));
            Environment.getGlobalInstance().copyTo(procBuilder.environment());
            Process proc = procBuilder.start();
                        
            // Standard error is collected through a future set up before standard output is read.
            Future<String> futureError = processes.getErrorStringFuture(proc);
            
            BufferedReader inputReader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String currentLine = null;
            while((currentLine = inputReader.readLine()) != null) {
                log.trace(currentLine);
                if(currentLine.contains("isRDT=true")) {
                    isRDT = true;
                    log.trace("Found 'isRDT=true'");
                }
            }
            inputReader.close();
            
            // Blocks until the error text is complete.
            String error = futureError.get();
            if (error != null && !error.isEmpty()) {
                log.error(error);
            }
        }
        catch(Exception ex) {
            log.error("Failed to check if on RD&T zOS environment", ex);
        }
        // Stays false if the marker never appeared or anything above threw.
        return isRDT;
    }
}
