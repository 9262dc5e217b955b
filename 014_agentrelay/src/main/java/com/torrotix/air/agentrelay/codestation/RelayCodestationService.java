/*
 * Builds and runs the relay's Codestation HTTP service from a Properties set. The constructor
 * reads and checks the settings, picks one of three back ends, and puts a REST server in front of
 * it. With replication on, artifacts are cached locally, either through a builder-made cache or
 * through the older blob and pointer stores under var/repository. With replication off, requests
 * are forwarded through a client to the upstream server. start() publishes the chosen managers and
 * service into process-wide lookups and then opens the listener, and stop() closes the listener
 * before stopping the service.
 */
package com.torrotix.air.agentrelay.codestation;

import com.ibm.uclab.csrepl.asm.ArtifactSetManager;
import com.ibm.uclab.csrepl.asm.ArtifactSetManagerImpl;
import com.ibm.uclab.csrepl.asm.ArtifactSetManagerLookup;
import com.ibm.uclab.csrepl.asm.AsmConnector;
import com.ibm.uclab.csrepl.asm.AsmConnectorHttp;
import com.ibm.uclab.csrepl.asm.security.AsmResourceSecurityLookup;
import com.ibm.uclab.csrepl.asm.security.AsmResourceSecurityNoAccess;
import com.ibm.uclab.csrepl.blobstore.BlobStoreImpl;
import com.ibm.uclab.csrepl.blobstore.pruner.PrunerImpl;
import com.ibm.uclab.csrepl.bm.BlobManager;
import com.ibm.uclab.csrepl.bm.BlobManagerImpl;
import com.ibm.uclab.csrepl.bm.BlobManagerLookup;
import com.ibm.uclab.csrepl.bm.BmConnector;
import com.ibm.uclab.csrepl.bm.BmConnector2;
import com.ibm.uclab.csrepl.bm.BmConnectorHttp;
import com.ibm.uclab.csrepl.bm.security.BmResourceSecurityLookup;
import com.ibm.uclab.csrepl.bm.security.BmResourceSecurityNoAccess;
import com.ibm.uclab.csrepl.client.CodestationClient;
import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.ibm.uclab.csrepl.codestation.CodestationServiceImpl;
import com.ibm.uclab.csrepl.codestation.CodestationServiceLookup;
import com.ibm.uclab.csrepl.http.HttpClientWrapper;
import com.ibm.uclab.csrepl.http.HttpContextProvider;
import com.ibm.uclab.csrepl.ptrstore.GeoTagListParser;
import com.ibm.uclab.csrepl.ptrstore.ParseException;
import com.ibm.uclab.csrepl.ptrstore.PtrStore;
import com.ibm.uclab.csrepl.ptrstore.PtrStoreFS;
import com.torrotix.air.agentrelay.ConfigException;
import com.torrotix.air.agentrelay.Service;
import com.torrotix.air.agentrelay.codestation.cache.CodestationServiceCacheBuilder;
import com.torrotix.air.agentrelay.rest.RestServer;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.logging.LogManager;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.DispatcherType;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * Implements the relay's Service lifecycle; construction does all setup and may throw
 * ConfigException or RuntimeException, so a constructed instance only needs start() and stop().
 */
public class RelayCodestationService implements Service {

    private static final Logger log = Logger.getLogger(RelayCodestationService.class);

    /**
     * Chunk sizes must be multiples of this 1048576-byte value; the default chunk factor is four
     * of them, 4194304.
     */
    private final static int _1MB = 1024 * 1024;

    /**
     * Appended to the sanitized server URL for the ASM and blob connectors, and stripped from a
     * configured server URL so it is not doubled.
     */
    private final static String CS_URL_SUFFIX = "/codestation/v1";

    public final static String REPLICATION_ENABLE_KEY = "agentrelay.codestation.enable_replication";
    private final static String REPLICATION_ENABLE_DEFAULT = "false";

    public final static String DOWNLOAD_CONCURRENCY_KEY = "agentrelay.codestation.download_concurrency";
    private final static String DOWNLOAD_CONCURRENCY_DEFAULT = "16";

    public final static String USE_LEGACY_CACHE_KEY = "agentrelay.codestation.use_legacy_cache";
    private final static String USE_LEGACY_CACHE_DEFAULT = "false";

    public final static String ENABLE_CACHE_BUGCHECKS_KEY = "agentrelay.codestation.enable_bugchecks";
    private final static String ENABLE_CACHE_BUGCHECKS_DEFAULT = "false";

    public final static String ENABLE_CACHE_SLOW_BUGCHECKS_KEY = "agentrelay.codestation.enable_slow_bugchecks";
    private final static String ENABLE_CACHE_SLOW_BUGCHECKS_DEFAULT = "false";

    public final static String CHUNK_FACTOR_KEY = "agentrelay.codestation.chunk_factor";
    private final static String CHUNK_FACTOR_DEFAULT = String.valueOf(_1MB * 4);

    public final static String GEOTAGS_KEY = "agentrelay.codestation.geotags";
    private final static String GEOTAGS_DEFAULT = "";

    public final static String MAX_CACHE_SIZE_KEY = "agentrelay.codestation.max_cache_size";
    /**
     * The value none, an empty string or any negative size means no limit and parses to -1.
     */
    private final static String MAX_CACHE_SIZE_DEFAULT = "none";

    public final static String KEYSTORE_LOCATION_KEY = "codestation.keystore";
    public final static String KEYSTORE_LOCATION_DEFAULT = "conf/codestation.keystore";

    public final static String KEYSTORE_PASSWORD_KEY = "codestation.keystore.password";
    private final static String KEYSTORE_PASSWORD_DEFAULT = "changeit";

    public final static String CERT_PASSWORD_KEY = "codestation.cert.password";
    private final static String CERT_PASSWORD_DEFAULT = "changeit";

    public final static String CERT_ALIAS_KEY = "codestation.cert.alias";
    private final static String CERT_ALIAS_DEFAULT = "agentrelay";

    private final static String SERVER_URL_KEY = "agentrelay.codestation.server_url";

    public final static String SERVER_USER_KEY = "agentrelay.codestation.server_user";
    /**
     * When the user is left at this value and replication is on, the decrypted password must match
     * AUTH_TOKEN_PATTERN.
     */
    private final static String SERVER_USER_DEFAULT = "PasswordIsAuthToken";

    public final static String SERVER_PASSWORD_KEY = "agentrelay.codestation.server_password";

    public final static String LISTEN_URL_KEY = "agentrelay.codestation.listen_url";
    /**
     * Used when no listen URL is set and no usable proxy host and port are configured.
     */
    private final static String LISTEN_URL_DEFAULT = "https://0.0.0.0:20081";

    private final static String PROXY_HOST_KEY = "agentrelay.http_proxy.host";

    private final static String PROXY_PORT_KEY = "agentrelay.http_proxy.port";

    public final static String MAX_THREADS_KEY = "agentrelay.codestation.max_threads";
    private final static int MAX_THREADS_DEFAULT = 1024;

    public final static String ACCEPTORS_KEY = "agentrelay.codestation.acceptors";
    /**
     * Evaluated once when the class loads, so it reflects the processor count at that moment.
     */
    private final static int ACCEPTORS_DEFAULT = Runtime.getRuntime().availableProcessors();

    public final static String HTTP_CLIENT_SOCKET_TIMEOUT_KEY = "agentrelay.codestation.http_client_socket_timeout";
    private final static int HTTP_CLIENT_SOCKET_TIMEOUT_DEFAULT = 5 * 60 * 1000;

    public final static String HTTP_CLIENT_CONNECT_TIMEOUT_KEY = "agentrelay.codestation.http_client_connect_timeout";
    private final static int HTTP_CLIENT_CONNECT_TIMEOUT_DEFAULT = 60 * 1000;

    public final static String HTTP_SERVER_SOCKET_TIMEOUT_KEY = "agentrelay.codestation.http_server_socket_timeout";
    private final static int HTTP_SERVER_SOCKET_TIMEOUT_DEFAULT = 5 * 60 * 1000;

    public final static String ASM_CONNECTOR_MAX_CONNS_KEY = "agentrelay.codestation.asm_connector_max_conns";
    public final static int ASM_CONNECTOR_MAX_CONNS_DEFAULT = 5;

    public final static String BM_CONNECTOR_MAX_CONNS_KEY = "agentrelay.codestation.bm_connector_max_conns";
    public final static int BM_CONNECTOR_MAX_CONNS_DEFAULT = 50;

    public final static String CS_CONNECTOR_MAX_CONNS_KEY = "agentrelay.codestation.cs_connector_max_conns";
    public final static int CS_CONNECTOR_MAX_CONNS_DEFAULT = 50;

    /**
     * Matches a lowercase UUID string in version 4 form: the third group starts with 4 and the
     * fourth with 8, 9, a or b; upper-case hex does not match.
     */
    private static final Pattern AUTH_TOKEN_PATTERN = Pattern.compile("^[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$");

    /**
     * Source of every setting; the public constructor passes the JVM system properties.
     */
    private final Properties properties;
    private final BlobManager bm;
    private final ArtifactSetManager asm;
    private final CodestationService cs;
    private final RestServer server;
    /**
     * Root of the blob, ptr and cache subdirectories, resolved as user.dir/var/repository.
     */
    private File repoDir;
    private boolean replicationEnabled;
    private boolean useLegacyCache;
    private boolean enableBugChecks;
    private boolean enableSlowBugChecks;
    private String serverUrl;
    private String serverUser;
    private String serverPassword;
    private String listenUrl;
    private String keyStorePassword;
    private String certPassword;
    private String certAlias;
    private String keystorePath;
    private String proxyHost;
    private String proxyPort;
    /**
     * -1 means unbounded; a value of zero or more also installs a pruner in legacy mode and makes
     * geo tag parsing exclude wildcards.
     */
    private long maxCacheSize;
    private int chunkFactor;
    private int downloadConcurrency;
    private int maxThreads;
    private int acceptors;
    private int clientSocketTimeout;
    private int clientConnectTimeout;
    private int serverSocketTimeout;
    private int asmConnectorMaxConns;
    private int bmConnectorMaxConns;
    private int csConnectorMaxConns;
    /**
     * Passed as prefetch statuses to the new cache, or as interested geo tags to the legacy
     * artifact set manager.
     */
    private Set<String> geoTags;

    public RelayCodestationService() {
        // All setup happens in the Properties constructor before logging is touched.
        this(System.getProperties());

        // When log4j's effective level is INFO or coarser, java.util.logging is reset, which
        // removes its handlers and silences its output.
        if (log.getEffectiveLevel().isGreaterOrEqual(Level.INFO)) {
            LogManager.getLogManager().reset();
        }
    }

    /**
     * Package-private so callers in this package can supply their own Properties; the steps below
     * must stay in order because later ones read fields set by earlier ones.
     */
    RelayCodestationService(final Properties properties) {
        this.properties = properties;

        final File varDir = new File(getWorkDir(), "var");
        repoDir = new File(varDir, "repository");

        // replicationEnabled must be set before configure(), which uses it to decide whether a
        // server password is required and decrypted.
        replicationEnabled = Boolean.parseBoolean(
                properties.getProperty(REPLICATION_ENABLE_KEY, REPLICATION_ENABLE_DEFAULT).trim());

        useLegacyCache = Boolean.parseBoolean(
                properties.getProperty(USE_LEGACY_CACHE_KEY, USE_LEGACY_CACHE_DEFAULT).trim());

        enableBugChecks = Boolean.parseBoolean(
                properties.getProperty(ENABLE_CACHE_BUGCHECKS_KEY, ENABLE_CACHE_BUGCHECKS_DEFAULT).trim());

        enableSlowBugChecks = Boolean.parseBoolean(
                properties.getProperty(ENABLE_CACHE_SLOW_BUGCHECKS_KEY, ENABLE_CACHE_SLOW_BUGCHECKS_DEFAULT).trim());

        // maxCacheSize is parsed before configure() because parseGeoTags, called from there, reads
        // it to decide whether wildcards are excluded.
        maxCacheSize = parseMaxSize(
                properties.getProperty(MAX_CACHE_SIZE_KEY, MAX_CACHE_SIZE_DEFAULT));

        chunkFactor = parseChunkFactor(
                properties.getProperty(CHUNK_FACTOR_KEY, CHUNK_FACTOR_DEFAULT));

        downloadConcurrency = parseDownloadConcurrency(
                properties.getProperty(DOWNLOAD_CONCURRENCY_KEY, DOWNLOAD_CONCURRENCY_DEFAULT));

        configure();

        // One random id per construction, given to the legacy blob and artifact set managers.
        final UUID id = UUID.randomUUID();
        final File blobDir = new File(repoDir, "blob");
        final File ptrDir = new File(repoDir, "ptr");
        final File cacheDir = new File(repoDir, "cache");
        final RelayHttpContextProvider httpContextProvider = new RelayHttpContextProvider();

        // Registers the provider globally before any client is built; the same instance is also
        // handed to the ASM and non-replicating clients below.
        RelayHttpContextProviderLookup.set(httpContextProvider);

        // Three exclusive modes fill bm, asm and cs: new cache, legacy cache, or pass-through;
        // each final field is assigned once in every branch.
        if (replicationEnabled && !useLegacyCache) {
            // Blob and ptr directories belong to the legacy mode, so the new cache mode removes
            // them; a failed removal only logs a warning.
            deleteDir(blobDir);
            deleteDir(ptrDir);

            final HttpClientWrapper asmHttpClient = getAsmHttpClient(httpContextProvider);
            // Here the blob connection pool is sized by downloadConcurrency (default 16), not by
            // bmConnectorMaxConns, matching the concurrency given to the builder.
            final HttpClientWrapper httpClient = getBmHttpClient(downloadConcurrency);
            final AsmConnector asmConn = new AsmConnectorHttp(asmHttpClient, serverUrl + CS_URL_SUFFIX);
            final BmConnector2 bmConn = new BmConnectorHttp(httpClient, serverUrl + CS_URL_SUFFIX);

            final CodestationServiceCacheBuilder builder = new CodestationServiceCacheBuilder();
            builder.setMaxCacheSize(maxCacheSize);
            builder.setPath(cacheDir.toPath());
            builder.setPrefetchStatuses(geoTags);
            builder.setAsmConnector(asmConn);
            builder.setBmConnector(bmConn);
            builder.setConcurrency(downloadConcurrency);
            builder.setExecutor(Executors.newCachedThreadPool());
            builder.setEnableBugChecks(enableBugChecks);
            builder.setEnableSlowBugChecks(enableSlowBugChecks);
            builder.setChunkFactor(chunkFactor);

            // BlobManagerDisabled and ArtifactSetManagerDisabled fill the manager fields; the
            // cache service built below reaches the server through the two connectors.
            bm = new BlobManagerDisabled();
            asm = new ArtifactSetManagerDisabled();
            cs = builder.build();
    
        } else if (replicationEnabled && useLegacyCache) {
            // Legacy mode removes the directory used by the new cache, mirroring the removal of
            // blob and ptr in the other branch.
            deleteDir(cacheDir);

            final HttpClientWrapper httpClient = getBmHttpClient(bmConnectorMaxConns);
            final BmConnectorHttp http = new BmConnectorHttp(httpClient, serverUrl + CS_URL_SUFFIX);

            final BlobStoreImpl bmStore = new BlobStoreImpl(blobDir);
            // A pruner is attached only when a limit was configured; with -1 the blob store gets
            // none.
            if (maxCacheSize >= 0) {
                bmStore.setPruner(new PrunerImpl(maxCacheSize));
            }
            
            // The blob manager is created first because the artifact set manager below takes it as
            // a constructor argument.
            bm = new BlobManagerImpl(id, bmStore);
            ((BlobManagerImpl) bm).setConnector((BmConnector) http);
            
            final HttpClientWrapper asmHttpClient = getAsmHttpClient(httpContextProvider);
            final AsmConnector asmConn = new AsmConnectorHttp(asmHttpClient, serverUrl + CS_URL_SUFFIX);
            
            final PtrStore asmStore = new PtrStoreFS(ptrDir, null);
            
            asm = new ArtifactSetManagerImpl(id, asmStore, bm);
            ((ArtifactSetManagerImpl) asm).setConnector(asmConn);
            ((ArtifactSetManagerImpl) asm).setInterestedGeoTags(geoTags);

            cs = new CodestationServiceImpl(asm, bm, null);
        }
        else {
            // NonReplicating Codestation Service
            bm = new BlobManagerDisabled();
            // The manager fields get the Disabled classes; requests go through CodestationClient
            // to serverUrl, which has already been stripped of the codestation suffix.
            asm = new ArtifactSetManagerDisabled();
            // This client sets no user or password, unlike the ASM and blob clients.
            final HttpClientWrapper httpClient = getCSHttpClient(httpContextProvider);

            final CodestationClient csclient = new CodestationClient(serverUrl, httpClient);
            cs = new CodestationServiceNonReplicating(csclient);
        }
        
        // By now the listen URL is either explicit, derived from the proxy, or the default.
        final InetSocketAddress addr = getListenUrlSockAddress();

        final ResourceConfig app = new ResourceConfig();
        // Jersey scans this package for REST resources, which the server mounts under
        // /codestation/v1, the same path as CS_URL_SUFFIX.
        app.packages(new String[] { "com.ibm.uclab.csrepl.relay.rest" });
        
        server = new RestServer(addr, "/codestation/v1", app);
        server.setMaxThreads(maxThreads);
        server.setAcceptors(acceptors);
        server.setMaxIdleTime(serverSocketTimeout);
        // Every request path passes through the pass-through authentication filter, on REQUEST
        // dispatch only.
        server.addFilter(CodestationAuthenticationPassThroughFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        // TLS is set up only for an https listen URL; the keystore is loaded now, so a missing
        // file or wrong password fails construction.
        if (isUrlSecure(listenUrl)) {
            if (keyStorePassword == null) {
                throw new RuntimeException("Server keystore password not defined");
            }

            final KeyStore ks = getKeyStore();
            server.setSecure(ks, certAlias, certPassword);
        }
    }

    @Override
    public synchronized void start() {
        // The service is started and the lookups are filled before the listener opens, so requests
        // arriving right after server.start() find a started service in CodestationServiceLookup.
        cs.start();
        BlobManagerLookup.set(bm);
        ArtifactSetManagerLookup.set(asm);
        CodestationServiceLookup.set(cs);
        // Both resource-security lookups get the no-access implementations in every mode.
        AsmResourceSecurityLookup.set(new AsmResourceSecurityNoAccess());
        BmResourceSecurityLookup.set(new BmResourceSecurityNoAccess());
        server.start();

        log.info("Codestation service listening at " + listenUrl);
        // The repository path is only reported when replication is on, and a maxCacheSize of -1
        // prints no size line.
        if (replicationEnabled) {
            log.info("  caching artifacts to " + repoDir.getAbsolutePath());
            if (maxCacheSize >= 0) {
                log.info("  cache size configured to " + maxCacheSize + " bytes");
            }
        }
    }

    @Override
    public synchronized void stop() {
        // The listener stops first so no new requests reach cs while it shuts down.
        server.stop();
        cs.stop();
    }

    /**
     * Best effort: an IOException is logged and construction continues with whatever remains on
     * disk.
     */
    private void deleteDir(File dir) {
        try {
            IO.delete(dir);
        }
        catch (IOException e) {
            log.warn(String.format("Unable to remove directory: path={%s}", dir.getAbsolutePath()), e);
        }
    }

    /**
     * Reads connection, TLS and tuning settings, validates the required ones, derives the listen
     * URL, decrypts passwords and replaces out-of-range tuning values. Throws ConfigException on a
     * missing server URL, a missing replication password, failed decryption or a bad auth token.
     */
    private void configure() {
        // fetch basic properties
        serverUrl = properties.getProperty(SERVER_URL_KEY);
        serverUser = properties.getProperty(SERVER_USER_KEY, SERVER_USER_DEFAULT);
        serverPassword = properties.getProperty(SERVER_PASSWORD_KEY);
        listenUrl = properties.getProperty(LISTEN_URL_KEY);
        keystorePath = properties.getProperty(KEYSTORE_LOCATION_KEY, KEYSTORE_LOCATION_DEFAULT);
        keyStorePassword = properties.getProperty(KEYSTORE_PASSWORD_KEY, KEYSTORE_PASSWORD_DEFAULT);
        certPassword = properties.getProperty(CERT_PASSWORD_KEY, CERT_PASSWORD_DEFAULT);
        certAlias = properties.getProperty(CERT_ALIAS_KEY, CERT_ALIAS_DEFAULT);
        proxyHost = properties.getProperty(PROXY_HOST_KEY);
        proxyPort = properties.getProperty(PROXY_PORT_KEY);

        // fetch advanced properties
        maxThreads = getInteger(MAX_THREADS_KEY, MAX_THREADS_DEFAULT);
        acceptors = getInteger(ACCEPTORS_KEY, ACCEPTORS_DEFAULT);
        clientSocketTimeout = getInteger(HTTP_CLIENT_SOCKET_TIMEOUT_KEY, HTTP_CLIENT_SOCKET_TIMEOUT_DEFAULT);
        clientConnectTimeout = getInteger(HTTP_CLIENT_CONNECT_TIMEOUT_KEY, HTTP_CLIENT_CONNECT_TIMEOUT_DEFAULT);
        serverSocketTimeout = getInteger(HTTP_SERVER_SOCKET_TIMEOUT_KEY, HTTP_SERVER_SOCKET_TIMEOUT_DEFAULT);
        asmConnectorMaxConns = getInteger(ASM_CONNECTOR_MAX_CONNS_KEY, ASM_CONNECTOR_MAX_CONNS_DEFAULT);
        bmConnectorMaxConns = getInteger(BM_CONNECTOR_MAX_CONNS_KEY, BM_CONNECTOR_MAX_CONNS_DEFAULT);
        csConnectorMaxConns = getInteger(CS_CONNECTOR_MAX_CONNS_KEY, CS_CONNECTOR_MAX_CONNS_DEFAULT);

        // fetch advanced property for data prefetch config
        geoTags = parseGeoTags(properties.getProperty(GEOTAGS_KEY, GEOTAGS_DEFAULT));

        // validate properties
        if (serverUrl == null) {
            throw new ConfigException("Server codestation URL not defined");
        }

        // The password is only required when replicating, since only the ASM and blob clients send
        // it.
        if (replicationEnabled && serverPassword == null) {
            throw new ConfigException("Server password not defined");
        }

        if (listenUrl == null) {
            // without an explicit listen URL but with a proxy configured,
            // listen on the proxy host at the proxy port + 1
            if (proxyHost != null && proxyPort != null) {
                try {
                    int port = Integer.parseInt(proxyPort);
                    port++;
                    listenUrl = "https://" + proxyHost + ":" + port;
                }
                catch (NumberFormatException e) {
                    listenUrl = LISTEN_URL_DEFAULT;
                }
            }
            else {
                listenUrl = LISTEN_URL_DEFAULT;
            }
        }

        serverUrl = sanitizeServerUrl(serverUrl);

        // decrypt applicable properties
        try {
            if (replicationEnabled) {
                // Only decrypted when replicating; otherwise the raw value is kept, and the
                // pass-through client does not use it.
                serverPassword = CryptStringUtil.decrypt(serverPassword);
            }
            if (keyStorePassword != null) {
                keyStorePassword = CryptStringUtil.decrypt(keyStorePassword);
            }

            if (certPassword != null) {
                certPassword = CryptStringUtil.decrypt(certPassword);
            }
        }
        catch (GeneralSecurityException e) {
            throw new ConfigException("Unable to decrypt a codestation password", e);
        }

        // Checked after decryption, so the pattern sees the plain token; a user other than the
        // default skips the format check entirely.
        if (replicationEnabled && (serverUser.equals(SERVER_USER_DEFAULT)
                && !AUTH_TOKEN_PATTERN.matcher(serverPassword).matches())) {
            throw new ConfigException("A valid auth token is required for caching");
        }

        // sanitize advanced properties
        if (maxThreads <= 0) {
            maxThreads = MAX_THREADS_DEFAULT;
        }

        if (acceptors <= 0) {
            acceptors = ACCEPTORS_DEFAULT;
        }

        // A negative client socket timeout becomes -1 rather than the default, unlike the server
        // timeout below; zero passes through unchanged for both.
        if (clientSocketTimeout < 0) {
            clientSocketTimeout = -1;
        }

        if (serverSocketTimeout < 0) {
            serverSocketTimeout = HTTP_SERVER_SOCKET_TIMEOUT_DEFAULT;
        }

        if (asmConnectorMaxConns <= 0) {
            asmConnectorMaxConns = ASM_CONNECTOR_MAX_CONNS_DEFAULT;
        }

        if (bmConnectorMaxConns <= 0) {
            bmConnectorMaxConns = BM_CONNECTOR_MAX_CONNS_DEFAULT;
        }
    }

    /**
     * Uses Integer.decode, so 0x10 and #10 give 16 and a leading zero means octal (010 gives 8); a
     * missing or unparseable value silently yields defVal.
     */
    int getInteger(final String key, final int defVal) {
        int result;

        final String val = properties.getProperty(key);
        if (val != null) {
            try {
                result = Integer.decode(val);
            }
            catch (NumberFormatException e) {
                result = defVal;
            }
        }
        else {
            result = defVal;
        }
        return result;
    }

    /**
     * Builds a pooled client for blob traffic that authenticates preemptively and keeps no
     * cookies; maxConns caps both the whole pool and each route.
     */
    private HttpClientWrapper getBmHttpClient(final int maxConns) {
        final HttpClientBuilder2 builder = new HttpClientBuilder2();
        builder.setTrustAllCerts(!isVerifyServerIdentity());
        builder.setMaxConns(maxConns);
        builder.setMaxConnsPerRoute(maxConns);
        builder.setUsername(serverUser);
        builder.setPassword(serverPassword);
        builder.setPreemptiveAuthentication(true);
        builder.setDisableCookies(true);

        final HttpClientWrapper client = new HttpClientWrapper(builder.buildClientPackage());
        client.setTimeout(clientConnectTimeout, clientSocketTimeout);

        return client;
    }

    /**
     * Same settings as the blob client, but sized by asmConnectorMaxConns and bound to the shared
     * context provider.
     */
    private HttpClientWrapper getAsmHttpClient(final HttpContextProvider contextProvider) {
        final HttpClientBuilder2 builder = new HttpClientBuilder2();
        builder.setTrustAllCerts(!isVerifyServerIdentity());
        builder.setMaxConns(asmConnectorMaxConns);
        builder.setMaxConnsPerRoute(asmConnectorMaxConns);
        builder.setUsername(serverUser);
        builder.setPassword(serverPassword);
        builder.setPreemptiveAuthentication(true);
        builder.setDisableCookies(true);

        final HttpClientWrapper client = new HttpClientWrapper(builder.buildClientPackage(), contextProvider);
        client.setTimeout(clientConnectTimeout, clientSocketTimeout);

        return client;
    }

    /**
     * Pass-through client: sized by csConnectorMaxConns, bound to the context provider, and built
     * without credentials.
     */
    private HttpClientWrapper getCSHttpClient(final HttpContextProvider contextProvider) {
        final HttpClientBuilder2 builder = new HttpClientBuilder2();
        builder.setTrustAllCerts(!isVerifyServerIdentity());
        builder.setMaxConns(csConnectorMaxConns);
        builder.setMaxConnsPerRoute(csConnectorMaxConns);
        builder.setPreemptiveAuthentication(true);
        builder.setDisableCookies(true);

        final HttpClientWrapper client = new HttpClientWrapper(builder.buildClientPackage(), contextProvider);
        client.setTimeout(clientConnectTimeout, clientSocketTimeout);

        return client;
    }

    /**
     * A missing property or any value other than true (case-insensitive) yields false, which makes
     * setTrustAllCerts true in the three client builders.
     */
    private boolean isVerifyServerIdentity() {
        final boolean result;

        result = Boolean.parseBoolean(properties.getProperty("verify.server.identity", "false").trim());

        return result;
    }

    /**
     * Loads a JKS keystore from keystorePath, resolved against the work dir, using the decrypted
     * keystore password. Runtime exceptions pass through unchanged, and checked ones, such as a
     * missing file, are wrapped in RuntimeException.
     */
    private KeyStore getKeyStore() {
        try {
            final File ksFile = new File(getWorkDir(), keystorePath);
            final KeyStore ks = KeyStore.getInstance("JKS");
            try (
                final FileInputStream fin = new FileInputStream(ksFile);
                final InputStream in = new BufferedInputStream(fin);
            ) {
                ks.load(in, keyStorePassword.toCharArray());
            }

            return ks;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private InetSocketAddress getListenUrlSockAddress() {
        try {
            URL u = new URL(listenUrl);

            final String host = u.getHost();
            int port = u.getPort();

            if (port == -1) {
                String proto = u.getProtocol();
                port = detectPort(proto);
            }

            return new InetSocketAddress(host, port);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only https, in any letter case, counts as secure; a malformed URL throws RuntimeException.
     */
    private boolean isUrlSecure(String url) {
        try {
            URL u = new URL(url);

            final String proto = u.getProtocol();
            return "https".equalsIgnoreCase(proto);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private String sanitizeServerUrl(String url) {
        url = removeTrailingSlashes(url);

        if (url.endsWith(CS_URL_SUFFIX)) {
            url = url.substring(0, url.length() - CS_URL_SUFFIX.length());
        }

        url = removeTrailingSlashes(url);

        return url;
    }

    /**
     * Scans from the end for the first non-slash and cuts after it, so h// gives h. A string made
     * only of slashes has no such character and is returned unchanged; an empty string stays
     * empty.
     */
    private String removeTrailingSlashes(String url) {
        char c;
        for (int i = url.length() - 1; i >= 0; i--) {
            c = url.charAt(i);
            if (c != '/') {
                url = url.substring(0, i + 1);
                break;
            }
        }
        return url;
    }

    /**
     * Supplies the default port for getListenUrlSockAddress when the URL has none.
     */
    private int detectPort(final String proto) {
        int result;

        if ("http".equalsIgnoreCase(proto)) {
            result = 80;
        }
        else if ("https".equalsIgnoreCase(proto)) {
            result = 443;
        }
        else {
            throw new RuntimeException("Unknown protocol: " + proto);
        }

        return result;
    }

    /**
     * Reads user.dir from the given Properties rather than the JVM, so repository and keystore
     * paths follow whatever Properties were supplied.
     */
    private File getWorkDir() {
        return new File(properties.getProperty("user.dir")).getAbsoluteFile();
    }

    /**
     * Returns bytes, or -1 for unlimited; units are powers of 1024 in either letter case, so 10G
     * gives 10 * 1073741824 = 10737418240 and 2kb gives 2048.
     */
    private long parseMaxSize(String size) {
        final HashMap<String, Long> memorySizeValues = new HashMap<>();
        long unitSize = 1;
        // Each unit letter maps to 1024 raised to its position: B=1, K=1024, M=1048576, then G and
        // T.
        for (String unit : Arrays.asList("B", "K", "M", "G", "T")) {
            memorySizeValues.put(unit, unitSize);
            memorySizeValues.put(unit.toLowerCase(Locale.US), unitSize);
            unitSize *= 1024;
        }

        if (size == null) {
            return -1;
        }
        size = size.trim();
        if (size.length() == 0 || size.equalsIgnoreCase("none")) {
            return -1;
        }

        // Groups are an optional minus, the digits, and an optional unit letter with an optional
        // trailing B; KB, K and B all match, but a space before the unit or a decimal point does
        // not.
        final String regex = "^(-?)(\\d+)([KMGT]?B?)$";
        final Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        final Matcher matcher = pattern.matcher(size);
        try {
            if (!matcher.matches()) {
                throw new RuntimeException();
            }
            // A leading minus means unlimited whatever the digits, so -5 and -10G both give -1.
            if (matcher.matches() && matcher.group(1) != null && !matcher.group(1).isEmpty() && matcher.group(1).equals("-")) {
                // negative value: unlimited
                return -1;
            }

            long scale;
            long numVal;
            if (matcher.matches() && matcher.group(3) != null && !matcher.group(3).isEmpty()) {
                // Only the first unit character picks the scale, so KB equals K, and a bare B
                // scales by 1.
                scale = memorySizeValues.get(matcher.group(3).substring(0, 1));
                numVal = Long.parseLong(matcher.group(2));
            }
            else {
                scale = 1;
                // Without a unit, the whole trimmed string is the number; digits too long for a
                // long throw and are reported as invalid syntax.
                numVal = Long.parseLong(size);
            }

            long max = numVal * scale;
            // A product that comes out negative is treated as unlimited.
            if (max < 0) {
                max = -1;
            }

            return max;
        }
        catch (RuntimeException e) {
            throw new RuntimeException("Invalid size syntax: " + size, e);
        }
    }

    /**
     * Empty, blank or literal null text selects the 4194304 default; the result must be a positive
     * multiple of 1048576, so 3145728 passes and 1500000 is rejected with a wrapped error naming
     * the value.
     */
    private int parseChunkFactor(String factor) {
        if (factor == null || (factor = factor.trim()).length() == 0 
                || factor.equalsIgnoreCase("") || factor.equalsIgnoreCase("null")) {
          factor = CHUNK_FACTOR_DEFAULT;
        }

        try {
            int n = Integer.parseInt(factor);
            if (n <= 0 || (n % _1MB != 0)) {
                throw new RuntimeException("Chunk factor must be a positive multiple of " + _1MB);
            }

            return n;
        }
        catch (RuntimeException e) {
            throw new RuntimeException("Invalid chunk factor syntax: " + factor, e);
        }
    }
 
    /**
     * Same defaulting as the chunk factor, with 16 as the default; zero, negatives and non-numbers
     * raise a RuntimeException naming the value.
     */
    private int parseDownloadConcurrency(String concurrency) {
        if (concurrency == null || (concurrency = concurrency.trim()).length() == 0 
                || concurrency.equalsIgnoreCase("") || concurrency.equalsIgnoreCase("null")) {
          concurrency = DOWNLOAD_CONCURRENCY_DEFAULT;
        }

        try {
            int n = Integer.parseInt(concurrency);
            if (n <= 0) {
                throw new RuntimeException("Chunk factor must be a positive");
            }

            return n;
        }
        catch (RuntimeException e) {
            throw new RuntimeException("Invalid concurrency syntax: " + concurrency, e);
        }
    }

    /**
     * When the cache is bounded (maxCacheSize >= 0), the parser excludes wildcard tags; a parse
     * failure becomes a RuntimeException carrying the parser's message.
     */
    private Set<String> parseGeoTags(String tags) {
        try {
            boolean excludeWildcards = maxCacheSize >= 0;
            return new GeoTagListParser(tags, excludeWildcards).getGeoTags();
        } catch (ParseException e) {
            throw new RuntimeException("Invalid geo tag syntax: " + e.getMessage(), e);
        }
    }
}
