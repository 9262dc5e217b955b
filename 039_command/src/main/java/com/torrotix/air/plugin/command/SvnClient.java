/*
 * Drives the svn command-line client as a child process against one repository URL. It can list
 * revisions after a given one, list tags newer than a given tag, find the newest tag and the last
 * changed revision, check whether a revision or tag exists, and export a revision or tag into a
 * fresh local directory. Each query builds its arguments with getCommandBaseline and launches them
 * through start, which feeds the password on stdin. It then reads stdout, either as XML through
 * the shared DocumentBuilder and XPath or as text, before waiting for the exit code. A non-zero
 * exit becomes an IOException carrying svn's stderr, except the missing-path case in tagExists,
 * and the child process is destroyed in the finally block.
 */
package com.torrotix.air.plugin.command;

import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.processes.Processes;
import com.torrotix.commons.xml.DocumentBuilderFactoryBuilder;
import com.torrotix.commons.xml.XPathUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Settings are fixed at construction, and every call starts its own svn process, so no process
 * state carries over between calls.
 */
public class SvnClient {

    /**
     * Prefix of the line in svn info text output that holds the revision; matching it depends on
     * English output, which setLangToEnUs forces.
     */
    private static final String LAST_CHANGED_REV = "Last Changed Rev:";
    /**
     * Digits only, so signs, spaces and empty strings fail revisionExists before svn is run.
     */
    private static final String INTEGER_REGEX = "^[0-9]+$";
    private static final String INFO_COMMAND = "info";
    /**
     * Substring of svn's stderr that tagExists reads as "tag absent" rather than as an error; this
     * also relies on English messages.
     */
    private static final String NON_EXISTENT = "non-existent";

    //*************************************************************************************************
    // instance vars
    //*************************************************************************************************

    private final String svnPath;

    /**
     * Repository URL, trimmed; the tag methods append "/" plus the tag name to it.
     */
    private final String url;

    private final String user;

    private final String password;

    /**
     * Parser and XPath shared by every XML-reading method; JAXP DocumentBuilder and XPath objects
     * are not thread-safe, so one client should serve one thread at a time.
     */
    private final DocumentBuilder docBuilder;

    private final XPath xPath;

    /**
     * Proxy settings stay null unless a non-null proxyHost was passed, and getCommandBaseline also
     * skips them when empty.
     */
    private String proxyHost;

    private String proxyPort;

    private String proxyUsername;

    private String proxyPassword;
    
    /**
     * Compiled once in the constructor; revXPath is evaluated relative to a log entry node, the
     * two entry expressions relative to a list entry node.
     */
    private XPathExpression revXPath;
    private XPathExpression entryRevXPath;
    private XPathExpression entryNameXPath;

    //*************************************************************************************************
    // public methods
    //*************************************************************************************************

    /**
     * constructor
     * @param   svnPath  the svn executable path
     * @param   url  the repo path
     * @param   user  the svn username
     * @param   password  the svn password
     */
    public SvnClient(String svnPath, String url, String user, String password,
    		String proxyHost, String proxyPort, String proxyUsername, String proxyPassword)
    throws IOException {
        // svnPath and url are trimmed and so must be non-null; user and password are kept exactly
        // as given.
        this.svnPath = svnPath.trim();
        this.url = url.trim();
        this.user = user;
        this.password = password;
        if (proxyHost != null) {
            this.proxyHost = proxyHost.trim();
            if (proxyPort != null) {
                this.proxyPort = proxyPort.trim();
            }
            if (proxyUsername != null) {
                this.proxyUsername = proxyUsername.trim();
            }
            if (proxyPassword != null) {
                this.proxyPassword = proxyPassword.trim();
            }
        }
        // Any parser or XPath setup failure is rethrown as an IOException with the original as its
        // cause.
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactoryBuilder.newBuilder().newDocumentBuilderFactory();
            docBuilder = factory.newDocumentBuilder();
            XPathFactory xPathFactory = XPathFactory.newInstance();
            xPath = xPathFactory.newXPath();
            
            // default the expressions
            revXPath = xPath.compile("@revision");
            entryRevXPath = xPath.compile("./commit/@revision");
            entryNameXPath = xPath.compile("./name/text()");
        }
        catch (Exception e) {
            throw (IOException) new IOException(e.getMessage()).initCause(e);
        }
    }

    /**
     * get the list of revision numbers since the input revision
     * @param version  the last processed revision
     * @return  the list of revision numbers since the input revision
     */
    public List<String> getRevisionsSince(String version)
    throws IOException {
        List<String> result = new ArrayList<String>();

        List<String> command = new ArrayList<String>();
        command.addAll(getCommandBaseline("log"));
        command.add("-r");
        // The range is inclusive, so svn also reports the starting revision itself and the loop
        // below drops it; for version "10" with HEAD at 12 the log holds 10, 11 and 12, and the
        // result is ["11", "12"].
        command.add(version + ":HEAD");
        command.add("--verbose");
        command.add("--xml");
        command.add(url);
        // toLogString masks password values before the command is printed.
        System.out.println("Running command: " + toLogString(command));

        ProcessBuilder builder = new ProcessBuilder(command);
        Processes processes = new Processes();
        Process process = start(builder);
        try {
            // The stderr future is obtained before stdout is read; its text becomes the exception
            // message when the exit code is non-zero.
            Future<String> errorFuture = processes.getErrorStringFuture(process);

            XPathExpression revisions = getRevisionsSinceXPathExpression();
            
            // Stdout is parsed to the end before waitFor, so this thread never waits for exit
            // while the child is blocked on a full output pipe.
            Document document = docBuilder.parse(process.getInputStream());
            NodeList list = (NodeList)revisions.evaluate(document, XPathConstants.NODESET);
            for (int i = 0; i < list.getLength(); i++) {
                Node revNode = list.item(i);
                String revId = revXPath.evaluate(revNode);
                if (!revId.equals(version)) {
                    result.add(revId);
                }
            }

            // The exit status is checked only after output is consumed; a failure discards the
            // revisions gathered so far.
            int status = process.waitFor();
            if (status != 0) {
                throw new IOException("SVN error: " + errorFuture.get());
            }
        }
        catch (InterruptedException e) {
            // Interruption is reported as InterruptedIOException so the method still throws only
            // IOException.
            throw (IOException) new InterruptedIOException().initCause(e);
        }
        catch (IOException e) {
            // Rethrown unchanged so the generic catch below does not wrap it a second time.
            throw e;
        }
        catch (Exception e) {
            throw (IOException) new IOException(e.getMessage()).initCause(e);
        }
        finally {
            // Runs on success and failure alike, so no svn child outlives the call.
            process.destroy();
        }

        return result;
    }
    
    /**
     * Compiles the expression on each call; a compile failure is turned into an unchecked
     * exception.
     */
    private XPathExpression getRevisionsSinceXPathExpression() {
        XPathExpression result = null;
        
        try {
            result = xPath.compile("/log/logentry");
        }
        catch (XPathExpressionException ex) {
            throw new RuntimeException(ex);
        }
        
        return result;
    }

    /**
     * get the list of tag names whose commit revision is newer than that of the given tag
     * @param version  the name of the latest known tag
     * @return  the list of tag names newer than the given tag
     */
    public List<String> getTagsSince(String version)
    throws IOException {
        List<String> result = new ArrayList<String>();

        List<String> command = new ArrayList<String>();
        command.addAll(getCommandBaseline("list"));
        command.add("--xml");
        command.add(url);
        System.out.println("Running command: " + toLogString(command));

        ProcessBuilder builder = new ProcessBuilder(command);
        Processes processes = new Processes();
        Process process = start(builder);
        try {
            Future<String> errorFuture = processes.getErrorStringFuture(process);

            // In svn list --xml output, each /lists/list/entry has a name element and a commit
            // element whose revision attribute is read below.
            Document document = docBuilder.parse(process.getInputStream());
            
            // get the latest one (it must have the rev)
            XPathExpression latestEntryXPath = getSpecificEntryXPathExpression(version);
            Node latestEntry = (Node)latestEntryXPath.evaluate(document, XPathConstants.NODE);
            // Stays -1 when the given tag is not listed, so every entry counts as newer and all
            // names are returned.
            long latestRev = -1;
            if (latestEntry != null) {
                latestRev = Long.valueOf(entryRevXPath.evaluate(latestEntry));
            }
            
            // look through them all
            XPathExpression entryXPath = getEntryXPathExpression();
            NodeList entryList = (NodeList)entryXPath.evaluate(document, XPathConstants.NODESET);
            for (int i = 0; i < entryList.getLength(); i++) {
                Node entryNode = entryList.item(i);
                // An entry without a commit revision yields an empty string, which Long.valueOf
                // rejects; the NumberFormatException leaves as an IOException through the generic
                // catch.
                Long rev = Long.valueOf(entryRevXPath.evaluate(entryNode));
                // Strictly greater, so the given tag and any tag committed in the same revision
                // are left out; with the given tag at 100 and entries at 100, 120 and 90, only the
                // name at 120 is returned.
                if (rev > latestRev) {
                    result.add(entryNameXPath.evaluate(entryNode));
                }
            }

            int status = process.waitFor();
            if (status != 0) {
                throw new IOException("SVN error: " + errorFuture.get());
            }
        }
        catch (InterruptedException e) {
            throw (IOException) new InterruptedIOException().initCause(e);
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            throw (IOException) new IOException(e.getMessage()).initCause(e);
        }
        finally {
            process.destroy();
        }

        return result;
    }

    private XPathExpression getSpecificEntryXPathExpression(String version) {
        XPathExpression result = null;
        
        try {
            XPathUtils utils = new XPathUtils();
        
            // Matches the entry whose name text equals version; XPathUtils turns version into an
            // XPath string literal before it is inserted into the expression.
            result = xPath.compile("/lists/list/entry[./name/text()=" + utils.quotedXPathString(version) + "]");
        }
        catch (XPathExpressionException ex) {
            throw new RuntimeException(ex);
        }
        
        return result;
    }
    
    private XPathExpression getEntryXPathExpression() {
        XPathExpression result = null;
        
        try {
            XPathUtils utils = new XPathUtils();
        
            result = xPath.compile("/lists/list/entry");
        }
        catch (XPathExpressionException ex) {
            throw new RuntimeException(ex);
        }
        
        return result;
    }

    /**
     * get the name of the latest tag
     * @return  the name of the latest tag
     */
    public String getLatestTag()
    throws IOException {
        String result = null;

        List<String> command = new ArrayList<String>();
        command.addAll(getCommandBaseline("log"));
        // Only the single newest commit on url is fetched, and --verbose makes svn list its
        // changed paths.
        command.add("--limit");
        command.add("1");
        command.add("--verbose");
        command.add("--xml");
        command.add(url);
        System.out.println("Running command: " + toLogString(command));

        ProcessBuilder builder = new ProcessBuilder(command);
        Processes processes = new Processes();
        Process process = start(builder);
        try {
            Future<String> errorFuture = processes.getErrorStringFuture(process);

            Document document = docBuilder.parse(process.getInputStream());
            Number number = (Number)xPath.evaluate("count(/log/logentry/paths/path)", document, XPathConstants.NUMBER);
            String action = xPath.evaluate("/log/logentry/paths/path[1]/@action", document);
            // The commit counts as a tag only when it touched exactly one path and added it; any
            // other commit leaves the result null.
            if (number != null && number.intValue() == 1 && "A".equals(action)) {
                result = xPath.evaluate("/log/logentry/paths/path[1]/text()", document);
                if (result != null) {
                    // Keeps the text after the last slash, so "/tags/1.2" gives "1.2"; a path
                    // ending in "/" leaves an empty string, which is turned into null below.
                    int slashIndex = result.lastIndexOf('/');
                    if (slashIndex >= 0) {
                        result = result.substring(slashIndex+1);
                    }
                }
                if (result != null && result.length() == 0) {
                    result = null;
                }
            }

            int status = process.waitFor();
            if (status != 0) {
                throw new IOException("SVN error: " + errorFuture.get());
            }
        }
        catch (InterruptedException e) {
            throw (IOException) new InterruptedIOException().initCause(e);
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            throw (IOException) new IOException(e.getMessage()).initCause(e);
        }
        finally {
            process.destroy();
        }

        return result;
    }

    /**
     * get the last changed revision of the repository path
     * @return  the last changed revision
     */
    public String getLatestVersion()
    throws IOException {
        String result = null;

        List<String> command = new ArrayList<String>();
        command.addAll(getCommandBaseline(INFO_COMMAND));
        command.add(url);
        System.out.println("Running command: " + toLogString(command));

        ProcessBuilder builder = new ProcessBuilder(command);
        // English messages are needed so the LAST_CHANGED_REV prefix can be found.
        setLangToEnUs(builder);
        Processes processes = new Processes();
        Process process = start(builder);
        try {
            Future<String> errorFuture = processes.getErrorStringFuture(process);

            // getOutputString reads the whole of stdout as one string before the lines are
            // scanned, so the child is drained before waitFor.
            BufferedReader outputReader = IO.buffer(IO.reader(processes.getOutputString(process)));
            String line;
            while ((line = outputReader.readLine()) != null) {
                if (line.startsWith(LAST_CHANGED_REV)) {
                    // If several lines match, the last one wins; "Last Changed Rev: 1234" gives
                    // "1234".
                    result = line.substring(LAST_CHANGED_REV.length()).trim();
                }
            }

            int status = process.waitFor();
            if (status != 0) {
                throw new IOException("SVN error: " + errorFuture.get());
            }
        }
        catch (InterruptedException e) {
            throw (IOException) new InterruptedIOException().initCause(e);
        }
        catch (ExecutionException e) {
            throw (IOException) new IOException(e.getMessage()).initCause(e);
        }
        finally {
            process.destroy();
        }

        // Checked after cleanup, so a successful svn run without the expected line still fails.
        if (result == null) {
            throw new IOException("Version not found");
        }

        return result;
    }

    /**
     * @return  true if the revision exists
     */
    public boolean revisionExists(String revision) throws IOException {
        // Null or non-digit revisions return false without running svn.
        if (revision != null && revision.matches(INTEGER_REGEX)) {
            String latestVersionString = getLatestVersion();
            if (latestVersionString != null && !latestVersionString.isEmpty()) {
                int revisionToFind = Integer.parseInt(revision);
                int latestVersion = Integer.parseInt(latestVersionString);
                // Any revision from 0 up to the last changed revision of url counts as existing;
                // with a latest of "60", both "50" and "60" give true and "61" gives false.
                if (revisionToFind <= latestVersion) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Reports whether url/tag resolves; a null or empty tag returns false without running svn.
     */
    public boolean tagExists(String tag) throws IOException {
        if (tag != null && !tag.isEmpty()) {
            List<String> command = new ArrayList<String>();
            command.addAll(getCommandBaseline(INFO_COMMAND));
            command.add(url + "/" + tag);

            ProcessBuilder processBuilder = new ProcessBuilder(command);
            setLangToEnUs(processBuilder);

            Processes processes = new Processes();
            Process process = start(processBuilder);

            try {
                Future<String> errorFuture = processes.getErrorStringFuture(process);

                // Stdout is read and discarded so the child can finish writing and exit.
                IO.copy(process.getInputStream(), IO.NULL);

                int status = process.waitFor();
                if (status != 0) {
                    String error = errorFuture.get();
                    // A missing path is a normal false answer; any other failure becomes an
                    // IOException with svn's message.
                    if (error.contains(NON_EXISTENT)) {
                        return false;
                    }
                    throw new IOException("SVN error: " + error);
                }

                return true;
            }
            catch (InterruptedException e) {
                throw (IOException) new InterruptedIOException().initCause(e);
            }
            catch (ExecutionException e) {
                throw new IOException(e.getMessage(), e);
            }
            finally {
                process.destroy();
            }
        }

        return false;
    }

    public File downloadFiles(String version)
    throws IOException {
        // Each call picks a new random path, so repeated exports never share a directory; this
        // class never deletes it.
        File result = getTempDir();

        List<String> command = new ArrayList<String>();
        command.addAll(getCommandBaseline("export"));
        command.add("--revision");
        // Exports the tree as it was at this revision of url into the new directory.
        command.add(version);
        command.add(url);
        command.add(result.getAbsolutePath());
        System.out.println("Running command: " + toLogString(command));

        ProcessBuilder builder = new ProcessBuilder(command);
        Processes processes = new Processes();
        Process process = start(builder);
        try {
            Future<String> errorFuture = processes.getErrorStringFuture(process);

            IO.copy(process.getInputStream(), IO.NULL);

            int status = process.waitFor();
            if (status != 0) {
                throw new IOException("SVN error: " + errorFuture.get());
            }
        }
        catch (InterruptedException e) {
            throw (IOException) new InterruptedIOException().initCause(e);
        }
        catch (ExecutionException e) {
            throw (IOException) new IOException(e.getMessage()).initCause(e);
        }
        finally {
            process.destroy();
        }

        return result;
    }

    public File downloadTaggedFiles(String tag)
    throws IOException {
        File result = getTempDir();

        List<String> command = new ArrayList<String>();
        command.addAll(getCommandBaseline("export"));
        // No --revision is given, so svn exports the tag path at its head revision.
        command.add(url + "/" + tag);
        command.add(result.getAbsolutePath());
        System.out.println("Running command: " + toLogString(command));

        ProcessBuilder builder = new ProcessBuilder(command);
        Processes processes = new Processes();
        Process process = start(builder);
        try {
            Future<String> errorFuture = processes.getErrorStringFuture(process);

            IO.copy(process.getInputStream(), IO.NULL);

            int status = process.waitFor();
            if (status != 0) {
                throw new IOException("SVN error: " + errorFuture.get());
            }
        }
        catch (InterruptedException e) {
            throw (IOException) new InterruptedIOException().initCause(e);
        }
        catch (ExecutionException e) {
            throw (IOException) new IOException(e.getMessage()).initCause(e);
        }
        finally {
            process.destroy();
        }

        return result;
    }


    //*************************************************************************************************
    // utility methods
    //*************************************************************************************************

    private File getTempDir()
    throws IOException {
        // The path is relative to the working directory and is only named here, not created.
        return new File(UUID.randomUUID().toString());
    }

    // starts svn and hands it the password on its stdin, so the password is not in its arguments
    private Process start(ProcessBuilder builder)
    throws IOException {
        // The password is written and stdin closed right after start, so svn reading its password
        // from stdin gets one line and then end of input.
        Process process = builder.start();
        OutputStream stdin = process.getOutputStream();
        try {
            // Same condition under which getCommandBaseline adds --password-from-stdin, so a
            // password is written only when svn was told to read one.
            if (user != null && user.length() > 0 && password != null && password.length() > 0) {
                // getBytes uses the platform default charset.
                stdin.write((password + "\n").getBytes());
            }
        }
        finally {
            // Closed even when nothing was written, so svn sees end of input instead of blocking
            // on stdin.
            stdin.close();
        }
        return process;
    }

    private List<String> getCommandBaseline(String cmd) {
        List<String> command = new ArrayList<String>(
                Arrays.asList(svnPath, cmd, "--no-auth-cache", "--non-interactive"));
        if (user != null && user.length() > 0) {
            command.add("--username");
            command.add(user);

            if (password != null && password.length() > 0) {
                command.add("--password-from-stdin");
            }
            else {
                // The command is still run, just without any password option.
                System.out.println("WARNING: username is specified but password is empty.");
            }
        }
        // Proxy settings are passed as runtime --config-option overrides of the servers global
        // section, so no svn config file is edited.
        if (proxyHost != null && proxyHost.length() > 0) {
            command.add("--config-option");
            command.add("servers:global:http-proxy-host=" + proxyHost);

            if (proxyPort != null && proxyPort.length() > 0) {
                command.add("--config-option");
                command.add("servers:global:http-proxy-port=" + proxyPort);
            }
            if (proxyUsername != null && proxyUsername.length() > 0) {
                command.add("--config-option");
                command.add("servers:global:http-proxy-username=" + proxyUsername);

                // The proxy password sits in plain text in the argument list; toLogString masks it
                // when printing.
                if (proxyPassword != null && proxyPassword.length() > 0) {
                    command.add("--config-option");
                    command.add("servers:global:http-proxy-password=" + proxyPassword);
                }
                else {
                    System.out.println("WARNING: proxy username is specified but proxy password is empty.");
                }
            }
        }
        return command;
    }

    // joins the command for logging with the passwords masked
    private String toLogString(List<String> command) {
        List<String> masked = new ArrayList<String>(command.size());
        // Set after a "--password" argument so that the following value is replaced; [svn,
        // --password, x] logs as "svn --password ****".
        boolean maskNext = false;
        for (String arg : command) {
            if (maskNext) {
                masked.add("****");
                maskNext = false;
            }
            else if (arg != null && arg.startsWith("servers:global:http-proxy-password=")) {
                masked.add("servers:global:http-proxy-password=****");
            }
            else {
                masked.add(arg);
                maskNext = "--password".equals(arg);
            }
        }
        // Arguments are joined with single spaces and none is quoted, so the line is for reading
        // only.
        return StringUtils.join(masked, " ");
    }

    private void setLangToEnUs(ProcessBuilder builder) {
        Map<String, String> env = builder.environment();
        // LC_ALL and LC_MESSAGES take precedence over LANG for the message language, so they are
        // removed for en_US to take effect.
        env.remove("LC_ALL");
        env.remove("LC_MESSAGES");
        env.put("LANG", "en_US.utf8");
    }
}
