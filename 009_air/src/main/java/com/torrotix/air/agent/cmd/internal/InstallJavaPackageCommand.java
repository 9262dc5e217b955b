/*
 * Internal agent command that installs a Java package. Configuration reads an auth token from the
 * message's env props and a package UUID and server URL from its props; each setter throws
 * RuntimeException when its value is missing. Execution ends with a FAILURE outcome when java-dist
 * is disabled. Otherwise it downloads the package into a temporary directory, registers the
 * downloaded path as a new Java home, and then sends the full Java-home list under the helper's
 * lock. doExecute reads the values doConfigure sets, so configuration must come first.
 */
package com.torrotix.air.agent.cmd.internal;

import com.torrotix.air.agent.codestation.CodestationHelper;
import com.torrotix.air.agent.comm.MessageApiClient;
import com.torrotix.air.agent.comm.PathUtils;
import com.torrotix.air.agent.javahome.JavaHome;
import com.torrotix.air.agent.javahome.JavaHomeHelper;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;

import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

import org.apache.log4j.Logger;

public class InstallJavaPackageCommand
        extends AbstractInternalCommand {
    private static final Logger log = Logger.getLogger(InstallJavaPackageCommand.class);

    /**
     * Keys read in doConfigure: the token comes from the env props, and the other two come from
     * the props.
     */
    private static final String AUTH_TOKEN = "AUTH_TOKEN";
    private static final String PKG_ID = "javaPackageId";
    private static final String SERVER_URL = "serverUrl";

    private final boolean javaDistEnabled;
    private final PathUtils pathUtils;
    private final JavaHomeHelper javaHomeHelper;
    private final MessageApiClient messageApiClient;
    private final CodestationHelper codestationHelper;

    private String authToken;
    private UUID pkgId;
    private String serverUrl;

    public InstallJavaPackageCommand(
            boolean javaDistEnabled,
            PathUtils pathUtils,
            JavaHomeHelper javaHomeHelper,
            MessageApiClient messageApiClient,
            CodestationHelper codestationHelper) {
        this.javaDistEnabled = javaDistEnabled;

        this.pathUtils = Objects.requireNonNull(pathUtils);
        this.javaHomeHelper = Objects.requireNonNull(javaHomeHelper);
        this.messageApiClient = Objects.requireNonNull(messageApiClient);
        this.codestationHelper = Objects.requireNonNull(codestationHelper);
    }

    protected String getAuthToken() {
        return authToken;
    }

    protected void setAuthToken(String authToken) {
        if (authToken == null) {
            throw new RuntimeException("no auth token: cmd=" + getCmdId());
        }
        this.authToken = authToken;
    }

    protected UUID getPkgId() {
        return pkgId;
    }

    protected void setPkgId(UUID pkgId) {
        this.pkgId = Objects.requireNonNull(pkgId);
    }

    /**
     * Both a missing and a malformed id end as RuntimeException naming the command; for example,
     * "abc" fails UUID.fromString and is reported as an invalid package ID with pkg=[abc].
     */
    protected void setPkgId(String pkgId) {
        if (pkgId == null) {
            throw new RuntimeException("no package ID: cmd=" + getCmdId());
        }
        try {
            setPkgId(UUID.fromString(pkgId));
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(
                    String.format("invalid package ID: cmd=%s pkg=[%s]", getCmdId(), pkgId));
        }
    }

    protected String getServerUrl() {
        return serverUrl;
    }

    protected void setServerUrl(String serverUrl) {
        if (serverUrl == null) {
            throw new RuntimeException("no server URL: cmd=" + getCmdId());
        }
        this.serverUrl = serverUrl;
    }

    @Override
    protected void doConfigure(AgentCommandMessage command) {
        Map<String, String> envProps = command.getEnvProps();
        // The token is checked first, so a message missing several values reports the missing
        // token before it looks at the package id or URL.
        setAuthToken(envProps.get(AUTH_TOKEN));

        Map<String, String> props = command.getProps();
        setPkgId(props.get(PKG_ID));
        setServerUrl(props.get(SERVER_URL));
    }

    @Override
    protected void doExecute()
            throws Exception {
        UUID cmdId = getCmdId();
        UUID pkgId = getPkgId();

        // Checked at execute time rather than in doConfigure, so a command built with the feature
        // disabled still configures and then ends with FAILURE instead of throwing.
        if (!javaDistEnabled) {
            log.error(String.format("Cannot install java package: cmd=%s pkg=[%s] reason=[%s]",
                    cmdId, pkgId, "feature unsupported: java-dist"));
            setOutcome(CommandOutcome.FAILURE);
            return;
        }

        log.info(String.format(
                "Installing java package: cmd=%s pkg=%s", cmdId, pkgId));

        // try-with-resources closes the temp directory when the block ends, including on the early
        // return after an abort.
        try (PathUtils.TempDirectory temp = pathUtils.createTempDirectory("java-package-")) {
            codestationHelper.downloadJavaPackage(getServerUrl(), getAuthToken(), pkgId, temp.getPath());
            // An abort noticed after the download skips registering the package and sending the
            // list.
            if (isAborted()) {
                return;
            } else if (log.isDebugEnabled()) {
                temp.list().forEach(file -> {
                    log.debug(String.format(
                            "Downloaded package: cmd=%s pkg=%s file=[%s]", cmdId, pkgId, file));
                });
            }

            // Takes any one entry, so the directory is expected to hold only the package; an empty
            // directory raises RuntimeException.
            Path download = temp.list().findAny().orElseThrow(() -> {
                return new RuntimeException(String.format(
                        "No package downloaded: cmd=%s pkg=%s", cmdId, pkgId));
            });
            // Runs inside the try, while the downloaded file still exists in the temp directory.
            JavaHome newJavaHome = javaHomeHelper.addJavaHomeListMember(download);

            log.info(String.format("Java package installed: cmd=%s pkg=%s name=[%s] vendor=[%s] version=[%s]",
                    cmdId, pkgId, newJavaHome.getName(),
                    newJavaHome.getVendor().orElse("unknown"),
                    newJavaHome.getVersion().orElse("unknown")));
        }

        // The list is read and sent while the helper's lock is held, and the unlock is in finally,
        // so an exception from sending still releases the lock.
        Lock javaHomeLock = javaHomeHelper.getLock();
        javaHomeLock.lock();
        try {
            messageApiClient.sendJavaHomeList(javaHomeHelper.getJavaHomeList());
        } finally {
            javaHomeLock.unlock();
        }
    }

    @Override
    public boolean beginAbort() {
        return true;
    }
}
