/*
 * Starts the gateway program as a child process with a set environment, writes one request's XML
 * to its standard input and parses all it writes to standard output into a response. Environment
 * overrides build up in one map across the constructors, setEnvironmentVars and
 * prependDirectoryToPATH, and are laid over the inherited environment at each start. The request
 * is held in a field that execute(input) replaces before running.
 */
package com.ibm.urbancode.zos.ispf.gateway.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Runs the legacy ISPF gateway program ISPZXML of the gateway directory: the request XML goes to its
 * standard input and its standard output is the reply XML.
 */
public class IspfGatewayExecutor {

    private static final String ISPZXML = "ISPZXML";
    private static final String PATH = "PATH";

    private final String ispfGatewayPath;
    /**
     * Overrides laid over the inherited environment of every started process; a later put of the
     * same name replaces the earlier one.
     */
    private final Map<String, String> environmentVars = new HashMap<>();
    private IspfGatewayXMLInput input;

    public IspfGatewayExecutor(String ispfGatewayPath, IspfGatewayXMLInput input) {
        this.ispfGatewayPath = ispfGatewayPath;
        this.input = input;
    }

    /**
     * Legacy gateway with the given dataset prefix for the ISPF profile datasets.
     */
    public IspfGatewayExecutor(String ispfGatewayPath, String dsnPrefix) {
        this.ispfGatewayPath = ispfGatewayPath;
        environmentVars.put("CGI_ISPPREF", dsnPrefix);
        environmentVars.put("CGI_CEATSO", "FALSE");
    }

    public void setEnvironmentVars(Map<String, String> environmentVars) {
        this.environmentVars.putAll(environmentVars);
    }

    public void prependDirectoryToPATH(String directory) {
        // An earlier PATH override is extended rather than the inherited value, so calls stack:
        // prepending /a, then /b, gives /b:/a:<inherited PATH> where the separator is a colon.
        String path = environmentVars.getOrDefault(PATH, System.getenv(PATH));
        // With no PATH at all, the directory alone becomes PATH, so no stray separator is left.
        environmentVars.put(PATH, path == null ? directory : directory + File.pathSeparator + path);
    }

    public IspfGatewayXMLResponse execute(IspfGatewayXMLInput input)
            throws IOException, ParserConfigurationException, InterruptedException, SAXException {
        this.input = input;
        return execute();
    }

    public IspfGatewayXMLResponse execute()
            throws IOException, ParserConfigurationException, InterruptedException, SAXException {
        ProcessBuilder processBuilder = new ProcessBuilder(new File(ispfGatewayPath, ISPZXML).getPath());
        processBuilder.environment().putAll(environmentVars);
        // Error output goes straight to this JVM's standard error, so only standard output is
        // captured and parsed.
        processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);
        Process process = processBuilder.start();
        // Closing standard input after the write ends the request; the program then reads end of
        // file.
        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write(input.getXml().getBytes(Charset.defaultCharset()));
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try (InputStream stdout = process.getInputStream()) {
            stdout.transferTo(reply);
        }
        // Waits only after all output has been read; the result is built from the reply XML alone.
        process.waitFor();
        // Both directions use the platform default charset, so the request is encoded and the
        // reply decoded alike.
        return new IspfGatewayXMLResponse(reply.toString(Charset.defaultCharset().name()));
    }
}
