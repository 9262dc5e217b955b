/*
 * Rewrites the worker JVM argument file so that one system property is defined with the wanted
 * value. The lines are copied into a new file one by one: a matching "-D" line before "-jar" is
 * replaced when its value differs, unless createOnly is set. A missing property is inserted just
 * before the "-jar" line. The new file replaces the source only when something changed; otherwise
 * it is deleted.
 */
package com.torrotix.air.agent;

import com.torrotix.air.agent.upgrade.AgentUpgrade;
import com.torrotix.commons.util.IO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Properties;

public class WorkerArgsSystemPropertyUpgrade implements AgentUpgrade {
    private final AgentPathHelper agentPathHelper;
    private String name;
    private String value;
    /**
     * When true, an existing definition is kept as is and the property is only added if it is
     * absent.
     */
    private boolean createOnly;
    
    public WorkerArgsSystemPropertyUpgrade(String name, String value, boolean createOnly) {
        this(name, value, createOnly, AgentPathHelper.create());
    }
    
    public WorkerArgsSystemPropertyUpgrade(String name, String value, boolean createOnly, AgentPathHelper agentPathHelper) {
        this.name = name;
        this.value = value;
        this.createOnly = createOnly;
        this.agentPathHelper = agentPathHelper;
    }
    
    @Override
    public boolean upgrade(final String curVersion, Properties props) throws Exception {
        boolean result = false;
        boolean found = false;
        boolean jarFound = false;

        // If the legacy file does not exist, the javaopts conf file is edited instead.
        File workerArgs = agentPathHelper.getLegacyWorkerArgsFile().toFile();
        if (!workerArgs.exists()) {
            workerArgs = agentPathHelper.getJavaoptsConfFile().toFile();
        }
        
        File outFile = agentPathHelper.getLegacyNewWorkerArgsFile().toFile();
        
        PrintWriter writer = new PrintWriter(new FileWriter(outFile));
        BufferedReader reader;
        try {
            reader = new BufferedReader(new FileReader(workerArgs));
        }
        catch (Exception e) {
            IO.close(writer);
            IO.delete(outFile);
            throw e;
        }
        try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                boolean writeLine = true;
                // only system properties before the -jar argument are considered
                if (!jarFound) {
                    if (line.startsWith("-D")) {
                        // The limit of 2 keeps any further '=' in the value: "-Dx=a=b" gives name
                        // "x" and value "a=b", and "-Dx" gives value "".
                        String[] pieces = line.substring(2).split("=", 2);
                        String curPropName = pieces[0];
                        String curPropValue = pieces.length > 1 ? pieces[1] : "";
                        if (curPropName.equals(name)) {
                            found = true;
                            if (!createOnly) {
                                // An equal value leaves the original line in place and result
                                // unchanged.
                                if (!value.equals(curPropValue)) {
                                    writer.println("-D" + name + "=" + value);
                                    result = true;
                                    writeLine = false;
                                }
                            }
                        }
                    }
                    else if (line.trim().equals("-jar")) {
                        jarFound = true;
                        // With no "-jar" line in the file, a missing property is never added.
                        if (!found) {
                            writer.println("-D" + name + "=" + value);
                            result = true;
                        }
                    }
                }
                
                if (writeLine) {
                    writer.println(line);
                }
            }
        }
        finally {
            IO.close(writer);
            IO.close(reader);
        }
        
        // The move overwrites the source, which applies the edit.
        if (result) {
            IO.move(outFile, workerArgs);
        }
        else {
            IO.delete(outFile);
        }
        
        return result;
    }
}
