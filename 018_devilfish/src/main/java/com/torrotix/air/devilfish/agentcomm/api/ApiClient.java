/*
 * Sends the HTTP calls an agent or relay makes to the server: log uploads, command reads, state
 * and outcome reports, property and test-result posts, an upgrade jar download, and connection and
 * download checks. Each public call pairs a RequestOperation, whose run builds a fresh request for
 * one attempt, with a ResponseOperation, which sorts the response by status class into handlers
 * that fill in the result. runWithRetry drives the pair: it re-reads the connection path before
 * each attempt, checks for proxy errors, tells the shared ServerConnectionInfo whether the path
 * worked, and sleeps with random, doubling delays between attempts.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.EndpointId;
import com.torrotix.air.devilfish.agentcomm.ProxyAddress;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.ServerConnectionInfo;
import com.torrotix.air.devilfish.agentcomm.ServerConnectionPath;
import com.torrotix.air.devilfish.agentcomm.proto.MessageDeserializationException;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandStateSummary;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandStateSummaryListMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.ApiPath;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.devilfish.agentcomm.proto.http.ErrorMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.PathTemplate;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandOutcomeConflictMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandStateConflictMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.VerifyServerConfigMessage;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.execchain.RequestAbortedException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * All fields are final and set in the constructor; per-call state such as the chosen path, request
 * ID and attempt number lives in each call's own RequestOperation instead.
 */
public class ApiClient implements Closeable {
  private final static Logger log = Logger.getLogger(ApiClient.class);

  /**
   * Endpoint path templates, each resolved once; placeholders such as COMMAND_ID, AGENT_ID and
   * RELAY_ID are filled in per request through getPath.
   */
  private final static PathTemplate SetCommTestResult = ApiPath.SetCommTestResult.template();
  private final static PathTemplate SetAgentProperties = ApiPath.SetAgentProperties.template();
  private final static PathTemplate SetAgentLog = ApiPath.SetAgentLog.template();
  private final static PathTemplate SetCommandState = ApiPath.SetCommandState.template();
  private final static PathTemplate SetCommandOutcome = ApiPath.SetCommandOutcome.template();
  private final static PathTemplate GetCommands = ApiPath.GetCommands.template();
  private final static PathTemplate GetCommand = ApiPath.GetCommand.template();
  private final static PathTemplate SetLogStreamingMode = ApiPath.SetLogStreamingMode.template();
  private final static PathTemplate SetCommandLog = ApiPath.SetCommandLog.template();
  /**
   * Used only by validateAgentConnectionPath, and applied to a path the caller supplies rather
   * than the current one.
   */
  private final static PathTemplate ProofOfConnection = ApiPath.GetValidServer.template();

  private final static PathTemplate SetRelayCommTestResult = ApiPath.SetRelayCommTestResult.template();
  private final static PathTemplate SetRelayLog = ApiPath.SetRelayLog.template();

  /**
   * Placeholder filled with the relay ID in the relay templates' paths.
   */
  private final static String RELAY_ID_PLACEHOLDER = "RELAY_ID";
  /**
   * Sent on relay requests to name the relay, and also looked for on responses: its presence on a
   * non-2xx response marks that response as produced by a proxy or relay rather than the server.
   */
  private final static String RELAY_ID_HEADER_NAME = "X-UCD-Relay-ID";

  /**
   * Response header whose presence on a non-2xx response marks it as produced by an HTTP proxy.
   */
  private final static String PROXY_AGENT_HEADER_NAME = "Proxy-agent";

  private final static String AGENT_ID_PLACEHOLDER = "AGENT_ID";
  private final static String AGENT_ID_HEADER_NAME = "X-UCD-Agent-ID";
  /**
   * Carries the ApiRequest's ID, which stays the same on every attempt of one call, while the
   * attempt header carries the 1-based attempt count.
   */
  private final static String REQUEST_ID_HEADER_NAME = "X-UCD-Request-ID";
  private final static String REQUEST_ATTEMPT_HEADER_NAME = "X-UCD-Request-Attempt";
  private final static String AFFINITY_TOKEN_HEADER_NAME = "X-UCD-Affinity-Token";

  /**
   * Status 429, handled like 503 as a long retry.
   */
  private final static int SC_TOO_MANY_REQUESTS = 429;

  private final ServerConnectionInfo connInfo;
  private final CloseableHttpClient httpClient;
  /**
   * Used for download tests and the upgrade jar; unlike httpClient it never receives the
   * user-token context.
   */
  private final CloseableHttpClient testHttpClient;
  /**
   * Set as HttpClient's USER_TOKEN on API calls, so that pooled connections are matched to this
   * principal.
   */
  private final X500Principal agentCertPrincipal;
  private final ProtocolSerializer serializer;
  private final IOHelper ioHelper;
  /**
   * Delay source for retries; the package-private constructor lets a different one be passed in.
   */
  private final Sleeper sleeper;

  /**
   * An interrupt only ends the wait early; the exception is swallowed and the retry loop goes on
   * to its next attempt.
   */
  static class Sleeper {

    void sleep(long t) {
      try {
        Thread.sleep(t);
      }
      catch (InterruptedException x) {
        // interruption is ignored
      }
    }
  }

  /**
   * Uses a real Sleeper, so retries actually wait.
   */
  public ApiClient( ServerConnectionInfo connInfo, CloseableHttpClient httpClient, CloseableHttpClient testHttpClient, X500Principal agentCertPrincipal, ProtocolSerializer serializer, IOHelper ioHelper ) {
    this(connInfo, httpClient, testHttpClient, agentCertPrincipal, serializer, ioHelper, new Sleeper());
  }

  /**
   * Each getClass() call serves as a null check: a null argument throws NullPointerException here
   * rather than on first use.
   */
  ApiClient( ServerConnectionInfo connInfo, CloseableHttpClient httpClient, CloseableHttpClient testHttpClient, X500Principal agentCertPrincipal, ProtocolSerializer serializer, IOHelper ioHelper, Sleeper sleeper ) {
    this.connInfo = connInfo;
    connInfo.getClass();

    this.httpClient = httpClient;
    httpClient.getClass();

    this.testHttpClient = testHttpClient;
    testHttpClient.getClass();

    this.agentCertPrincipal = agentCertPrincipal;
    agentCertPrincipal.getClass();

    this.serializer = serializer;
    serializer.getClass();

    this.ioHelper = ioHelper;
    ioHelper.getClass();

    this.sleeper = sleeper;
    sleeper.getClass();
  }

  @Override
  public void close() throws IOException {
    // The finally block closes testHttpClient even if closing httpClient throws; an exception from
    // the second close would replace the first one.
    try {
      httpClient.close();
    }
    finally {
      testHttpClient.close();
    }
  }

  /**
   * Uploads a whole command log file with a POST that expects 204, retrying until it succeeds or
   * hits an error that is not retried.
   */
  public UploadLogResult uploadLog( final UploadLogRequest request ) throws IOException {
    validateApiRequest(request);

    final UploadLogResult result = new UploadLogResult();
    result.setRequest(request);

    // run is called once per attempt, so each attempt sends a newly built POST with a new entity
    // read from the file.
    RequestOperation reqOp = new RequestOperation() {
      @Override
      public CloseableHttpResponse run( int attempt ) throws IOException {
        UUID commandId = request.getCommandId();
        File logContent = request.getLogContent();
        if (log.isDebugEnabled()) {
          log.debug(String.format("Uploading log file: req=%s:%d path={%s}", request.getRequestId(), attempt, logContent.getAbsolutePath()));
        }

        // An offset of -1 makes createLogUploadUrl emit only the name parameter, with no offset.
        HttpPost httpRequest = new HttpPost(createLogUploadUrl(commandId, logContent.getName(), -1L));
        // Must follow URL creation: prepareHttpRequest records the request's method and URI for
        // logging and applies the proxy of the path chosen in prepareAndRun.
        prepareHttpRequest(httpRequest, request, attempt);
        httpRequest.setEntity(ioHelper.createHttpEntity(logContent));

        return executeWithUserToken(this, httpRequest);
      }
    };

    // The empty anonymous body keeps the default handlers: 204 is the expected code, and the
    // default handleSuccess ignores the response.
    ResponseOperation<UploadLogResult> resOp = new ResponseOperation<UploadLogResult>(result, HttpStatus.SC_NO_CONTENT) {
    };

    return runWithRetry(reqOp, resOp);
  }

  public UploadAgentLogResult uploadAgentLog( final UploadAgentLogRequest request ) throws IOException {
    validateApiRequest(request);

    final UploadAgentLogResult result = new UploadAgentLogResult();
    result.setRequest(request);

    RequestOperation reqOp = new RequestOperation() {
      @Override
      CloseableHttpResponse run( int attempt ) throws IOException {
        // The entity comes ready-built from the request and is attached unchanged on every
        // attempt.
        HttpEntity logContent = request.getLogContent();
        if (log.isDebugEnabled()) {
          log.debug(String.format("Uploading agent log file: req=%s:%d path={%s}",
              request.getRequestId(), attempt, request.getFilename()));
        }

        // The agent log URL is the agent template with the agent ID filled in, plus a single name
        // query parameter.
        HttpPost httpRequest = new HttpPost(createAgentLogUploadUrl(request.getAgentId(), request.getFilename()));
        prepareHttpRequest(httpRequest, request, attempt);
        httpRequest.setEntity(logContent);

        return executeWithUserToken(this, httpRequest);
      }
    };

    ResponseOperation<UploadAgentLogResult> resOp = new ResponseOperation<UploadAgentLogResult>(result, HttpStatus.SC_NO_CONTENT) {
    };

    return runWithRetry(reqOp, resOp);
  }

  public UploadRelayLogResult uploadRelayLog( final UploadRelayLogRequest request ) throws IOException {
    validateApiRequest(request);

    final UploadRelayLogResult result = new UploadRelayLogResult();
    result.setRequest(request);

    RequestOperation reqOp = new RequestOperation() {
      @Override
      CloseableHttpResponse run( int attempt ) throws IOException {
        HttpEntity logContent = request.getLogContent();
        if (log.isDebugEnabled()) {
          log.debug(String.format("Uploading relay log file: req=%s:%d path={%s}", request.getRequestId(), attempt, request.getFilename()));
        }

        // Same as the agent variant but with the relay template, and a relay ID header added by
        // prepareHttpRequest.
        HttpPost httpRequest = new HttpPost(createRelayLogUploadUrl(request.getRelayId(), request.getFilename()));
        prepareHttpRequest(httpRequest, request, attempt);
        httpRequest.setEntity(logContent);

        return executeWithUserToken(this, httpRequest);
      }
    };

    ResponseOperation<UploadRelayLogResult> resOp = new ResponseOperation<UploadRelayLogResult>(result, HttpStatus.SC_NO_CONTENT) {
    };

    return runWithRetry(reqOp, resOp);
  }

  /**
   * Sends a slice of a command log file: ioHelper builds the entity from offset and length, and
   * the offset goes into the query string, e.g. an offset of 4096 adds offset=4096.
   */
  public ExtendLogResult extendLog( final ExtendLogRequest request ) throws IOException {
    validateApiRequest(request);

    final ExtendLogResult result = new ExtendLogResult();
    result.setRequest(request);

    RequestOperation reqOp = new RequestOperation() {
      @Override
      public CloseableHttpResponse run( int attempt ) throws IOException {
        UUID commandId = request.getCommandId();
        File logContent = request.getLogContent();
        long offset = request.getOffset();
        long length = request.getLength();
        if (log.isDebugEnabled()) {
          log.debug(String.format("Extending log file: req=%s:%d offset=%d length=%d file=%s",
              getRequestId(), attempt, offset, length, logContent.getAbsolutePath()));
        }

        HttpPost httpRequest = new HttpPost(createLogUploadUrl(commandId, logContent.getName(), offset));
        prepareHttpRequest(httpRequest, request, attempt);
        httpRequest.setEntity(ioHelper.createHttpEntity(logContent, offset, length));

        return executeWithUserToken(this, httpRequest);
      }
    };

    ResponseOperation<ExtendLogResult> resOp = new ResponseOperation<ExtendLogResult>(result, HttpStatus.SC_NO_CONTENT) {
    };

    return runWithRetry(reqOp, resOp);
  }

  public SetLogStreamingModeResult setLogStreamingMode( final SetLogStreamingModeRequest request ) throws IOException {
    validateApiRequest(request);
    // Serialized once, before the first attempt; the same JSON string is sent on every retry.
    final String json = serializer.serialize(request.toMessage());

    final SetLogStreamingModeResult result = new SetLogStreamingModeResult();
    result.setRequest(request);

    RequestOperation reqOp = new RequestOperation() {
      @Override
      public CloseableHttpResponse run( int attempt ) throws IOException {
        UUID commandId = request.getCommandId();

        HttpPost httpRequest = new HttpPost(createUrl(SetLogStreamingMode.getPath("COMMAND_ID", commandId)));
        prepareHttpRequest(httpRequest, request, attempt);
        httpRequest.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));

        return executeWithUserToken(this, httpRequest);
      }
    };

    ResponseOperation<SetLogStreamingModeResult> resOp = new ResponseOperation<SetLogStreamingModeResult>(result, HttpStatus.SC_NO_CONTENT) {
    };

    return runWithRetry(reqOp, resOp);
  }

  /**
   * Reads one command; the body of a 200 response is parsed into an AgentCommandMessage and stored
   * in the result.
   */
  public GetCommandResult getCommand( final GetCommandRequest request ) throws IOException {
    validateApiRequest(request);

    final GetCommandResult result = new GetCommandResult();
    result.setRequest(request);

    RequestOperation reqOp = new RequestOperation() {
      @Override
      public CloseableHttpResponse run( int attempt ) throws IOException {
        UUID commandId = request.getCommandId();

        HttpGet httpRequest = new HttpGet(createUrl(GetCommand.getPath("COMMAND_ID", commandId)));
        prepareHttpRequest(httpRequest, request, attempt);

        return executeWithUserToken(this, httpRequest);
      }
    };

    ResponseOperation<GetCommandResult> resOp = new ResponseOperation<GetCommandResult>(result, HttpStatus.SC_OK) {
      @Override
      void handleSuccess( RequestOperation reqOp, CloseableHttpResponse response, GetCommandResult result ) throws IOException {
        int status = response.getStatusLine().getStatusCode();
        HttpEntity entity = response.getEntity();
        // A missing body, like an unparseable one below, surfaces as an IOException, which
        // runWithRetry treats as a transport failure: the path is marked bad and the call retried,
        // unless ioHelper counts it as local.
        if (entity == null) {
          throw new IOException("no entity in response: status=" + status);
        }

        try {
          String json = EntityUtils.toString(entity);
          AgentCommandMessage cmd = serializer.deserialize(AgentCommandMessage.class, json);
          result.setCommand(cmd);
        }
        catch (MessageDeserializationException x) {
          throw new IOException("unparseable response", x);
        }
      }
    };

    return runWithRetry(reqOp, resOp);
  }

  public GetCommandsResult getCommands( final GetCommandsRequest request ) throws IOException {
    validateApiRequest(request);

    final GetCommandsResult result = new GetCommandsResult();
    result.setRequest(request);

    RequestOperation reqOp = new RequestOperation() {
      @Override
      public CloseableHttpResponse run( int attempt ) throws IOException {
        // The agent ID fills the template's placeholder; the same ID also goes into the agent
        // header via prepareHttpRequest.
        HttpGet httpRequest = new HttpGet(createUrl(GetCommands.getPath(AGENT_ID_PLACEHOLDER, request.getAgentId())));
        prepareHttpRequest(httpRequest, request, attempt);

        return executeWithUserToken(this, httpRequest);
      }
    };

    ResponseOperation<GetCommandsResult> resOp = new ResponseOperation<GetCommandsResult>(result, HttpStatus.SC_OK) {
      @Override
      void handleSuccess( RequestOperation reqOp, CloseableHttpResponse response, GetCommandsResult result ) throws IOException {
        int status = response.getStatusLine().getStatusCode();
        HttpEntity entity = response.getEntity();
        if (entity == null) {
          throw new IOException("no entity in response: status=" + status);
        }

        try {
          // The parsed message is assigned directly to a List, so
          // AgentCommandStateSummaryListMessage is itself a list of summaries.
          List<AgentCommandStateSummary> commands = serializer.deserialize(AgentCommandStateSummaryListMessage.class, EntityUtils.toString(entity));
          result.setCommands(commands);
        }
        catch (MessageDeserializationException x) {
          throw new IOException("unparseable response", x);
        }
      }
    };

    return runWithRetry(reqOp, resOp);
  }

  /**
   * Reports a command's outcome; a 409 is not a failure here, and the result then carries the
   * server's actual state and version.
   */
  public SetCommandOutcomeResult setCommandOutcome( final SetCommandOutcomeRequest request ) throws IOException {
    validateApiRequest(request);
    final String json = serializer.serialize(request.toMessage());

    final SetCommandOutcomeResult result = new SetCommandOutcomeResult();
    result.setRequest(request);

    RequestOperation reqOp = new RequestOperation() {
      @Override
      public CloseableHttpResponse run( int attempt ) throws IOException {
        UUID commandId = request.getCommandId();

        HttpPost httpRequest = new HttpPost(createUrl(SetCommandOutcome.getPath("COMMAND_ID", commandId)));
        prepareHttpRequest(httpRequest, request, attempt);
        httpRequest.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));

        return executeWithUserToken(this, httpRequest);
      }
    };

    // Listing 409 as expected only affects the unexpected-success check on 2xx codes; a 409 still
    // arrives at handleConflict through handleClientError.
    ResponseOperation<SetCommandOutcomeResult> resOp = new ResponseOperation<SetCommandOutcomeResult>(result, HttpStatus.SC_NO_CONTENT, HttpStatus.SC_CONFLICT) {
      @Override
      void handleConflict( RequestOperation reqOp, CloseableHttpResponse response, SetCommandOutcomeResult result ) throws IOException {
        // a conflict reports the command's actual state on the server; record it in the result
        try {
          SetCommandOutcomeConflictMessage msg = serializer.deserialize(SetCommandOutcomeConflictMessage.class, EntityUtils.toString(response.getEntity()));
          result.setActualState(new VersionedCommandState(msg.getActualState(), msg.getActualStateVersion()));
        }
        catch (MessageDeserializationException x) {
          throw new IOException("Unparseable response", x);
        }
      }
    };

    return runWithRetry(reqOp, resOp);
  }

  /**
   * Compare-and-set of a command's state: the request carries the expected state and version; a
   * 204 is taken to mean it matched, and a 409 carries the server's actual state.
   */
  public ChangeStateResult changeState( final ChangeStateRequest request ) throws IOException {
    validateApiRequest(request);
    final String json = serializer.serialize(request.toMessage());

    final ChangeStateResult result = new ChangeStateResult();
    result.setRequest(request);

    RequestOperation reqOp = new RequestOperation() {
      @Override
      public CloseableHttpResponse run( int attempt ) throws IOException {
        UUID commandId = request.getCommandId();

        HttpPost httpRequest = new HttpPost(createUrl(SetCommandState.getPath("COMMAND_ID", commandId)));
        prepareHttpRequest(httpRequest, request, attempt);
        httpRequest.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));

        return executeWithUserToken(this, httpRequest);
      }
    };

    ResponseOperation<ChangeStateResult> resOp = new ResponseOperation<ChangeStateResult>(result, HttpStatus.SC_NO_CONTENT, HttpStatus.SC_CONFLICT) {
      @Override
      void handleSuccess( RequestOperation reqOp, CloseableHttpResponse response, ChangeStateResult result ) throws IOException {
        UUID commandId = request.getCommandId();
        CommandState expectState = request.getExpectState().getState();
        // Example: an expected version of 7 yields a result holding the requested update state at
        // version 8.
        int expectVersion = request.getExpectState().getVersion();
        CommandState updateState = request.getUpdateState();
        if (log.isDebugEnabled()) {
          log.debug(String.format("Server state changed: cmd=%s expect=%s update=%s",
              commandId, expectState, updateState));
        }
        // state hasn't changed on the server since we read it, so use the new state's version
        result.setActualState(new VersionedCommandState(updateState, expectVersion + 1));
      }

      @Override
      void handleConflict( RequestOperation reqOp, CloseableHttpResponse response, ChangeStateResult result ) throws IOException {
        try {
          UUID commandId = request.getCommandId();
          CommandState expectState = request.getExpectState().getState();
          CommandState updateState = request.getUpdateState();

          // The conflict body supplies the state and version the server holds, which replace the
          // caller's stale view in the result.
          SetCommandStateConflictMessage msg = serializer.deserialize(SetCommandStateConflictMessage.class, EntityUtils.toString(response.getEntity()));
          CommandState actualState = msg.getActualState();
          int actualVersion = msg.getActualStateVersion();
          if (log.isDebugEnabled()) {
            log.debug(String.format("Server state conflict: cmd=%s expect=%s update=%s actual=%s",
                commandId, expectState, updateState, actualState));
          }

          result.setActualState(new VersionedCommandState(actualState, actualVersion));
        }
        catch (MessageDeserializationException x) {
          throw new IOException("Unparseable response", x);
        }
      }
    };

    return runWithRetry(reqOp, resOp);
  }

  /**
   * Posts agent properties as JSON, once serialized, expecting 204.
   */
  public SetAgentPropertiesResult setAgentProperties( final SetAgentPropertiesRequest request ) throws IOException {
    validateApiRequest(request);
    final String json = serializer.serialize(request.toMessage());

    final SetAgentPropertiesResult result = new SetAgentPropertiesResult();
    result.setRequest(request);

    RequestOperation reqOp = new RequestOperation() {
      @Override
      public CloseableHttpResponse run( int attempt ) throws IOException {
        HttpPost httpRequest = new HttpPost(createUrl(SetAgentProperties.getPath(AGENT_ID_PLACEHOLDER, request.getAgentId())));
        prepareHttpRequest(httpRequest, request, attempt);
        httpRequest.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));

        return executeWithUserToken(this, httpRequest);
      }
    };

    ResponseOperation<SetAgentPropertiesResult> resOp = new ResponseOperation<SetAgentPropertiesResult>(result, HttpStatus.SC_NO_CONTENT) {
    };

    return runWithRetry(reqOp, resOp);
  }

  /**
   * Tests whether a URL can be downloaded through an explicit proxy, identifying the caller as the
   * relay; returns a status string instead of throwing.
   */
  public String testRelayFileDownload( RelayId relayId, String url, String proxyHost, int proxyPort ) {
    return testFileDownload(relayId.getEndpointId(), url, proxyHost, proxyPort, RELAY_ID_HEADER_NAME);
  }

  /**
   * Same test for an agent, using the proxy of the current server connection path, if it has one.
   */
  public String testAgentFileDownload( AgentId agentId, String url ) {
    return testFileDownload(agentId.getEndpointId(), url, AGENT_ID_HEADER_NAME);
  }

  private String testFileDownload( String endpointId, String url, String headerName ) {
    return testFileDownload(endpointId, url, null, null, headerName);
  }

  /**
   * Yields "OK" for any 2xx status, "ERROR (code)" for other statuses, and "ERROR (message)" on an
   * IOException.
   */
  private String testFileDownload( String endpointId, String url, String proxyHost, Integer proxyPort, String headerName ) {
    String msg;
    ServerConnectionPath path = null;
    try {
      HttpGet request = new HttpGet(url);

      // Only this branch sets path, so the failure report below names the current path here and
      // passes null when an explicit proxy was given.
      if (proxyHost == null) {
        path = connInfo.getPath();
        configureServerProxy(path, request);
      }
      else {
        configureServerProxy(proxyHost, proxyPort, request);
      }

      request.addHeader(headerName, endpointId);

      CloseableHttpResponse response = testHttpClient.execute(request);
      StatusLine status = response.getStatusLine();
      int code = status.getStatusCode();

      if (is2xxSuccess(code)) {
        // The body is read and discarded; consume, unlike consumeQuietly, lets a read failure
        // reach the catch and turn into an error string.
        EntityUtils.consume(response.getEntity());
        return "OK";
      }

      EntityUtils.consumeQuietly(response.getEntity());
      return "ERROR (" + code + ")";
    }
    catch (IOException x) {
      log.error("Connection test failed: file download failed: url=" + url, x);
      connInfo.pathIsBad(path, x);
      msg = x.getMessage();
      // A null or blank message falls back to the exception's simple class name, e.g. an
      // IOException with message "  " gives "ERROR (IOException)".
      if (msg == null || (msg = msg.trim()).isEmpty()) {
        msg = x.getClass().getSimpleName();
      }
      return "ERROR (" + msg + ")";
    }
  }

  /**
   * Checks that a given path reaches a server that echoes the expected verification ID; returns
   * normally on success and throws ConnectionValidationException on any failure.
   */
  public void validateAgentConnectionPath( AgentId agentId, ServerConnectionPath path, String verifyId ) throws Exception {
    // The URL is built from the supplied path rather than connInfo's current one, and that path's
    // proxy is applied.
    final HttpGet request = new HttpGet(createServerUrl(path, ProofOfConnection.getPath()));
    request.addHeader(AGENT_ID_HEADER_NAME, agentId.getEndpointId());
    configureServerProxy(path, request);
    try {
      // Sent through httpClient but without getHttpContext, so no user token is attached.
      CloseableHttpResponse response = httpClient.execute(request);
      StatusLine status = response.getStatusLine();
      int code = status.getStatusCode();

      if (!is2xxSuccess(code)) {
        EntityUtils.consumeQuietly(response.getEntity());
        throw new ConnectionValidationException(String.format("server responded with a non success status code: status=%d serverUri=%s proxyUri=%s expectedVerifyId=%s", code, path.getWebSocketURI(), path.getProxy(), verifyId));
      }
      VerifyServerConfigMessage msg = serializer.deserialize(VerifyServerConfigMessage.class, EntityUtils.toString(response.getEntity()));
      // UUID.fromString throws IllegalArgumentException on a malformed verifyId; the catch-all
      // below wraps that as well.
      if (!UUID.fromString(verifyId).equals(msg.getVerificationId())) {
        throw new ConnectionValidationException(String.format("provided URI was not a valid Torrotix Deploy Server: status=%d serverUri=%s proxyUri=%s expectedVerifyId=%s verifyId=%s", code, path.getWebSocketURI(), path.getProxy(), verifyId, msg.getVerificationId().toString()));
      }
    }
    catch (ConnectionValidationException v) {
      // Validation exceptions already built pass through unchanged, so the catch-all below does
      // not wrap them a second time.
      throw v;
    }
    catch (Exception e) {
      throw new ConnectionValidationException(String.format("provided URI was not a valid Torrotix Deploy Server: serverUri=%s proxyUri=%s expectedVerifyId=%s", path.getWebSocketURI(), path.getProxy(), verifyId), e);
    }
  }

  /**
   * One attempt only: prepareAndRun(1) and the response handler are called directly, bypassing
   * runWithRetry, so a transport IOException reaches the caller and connInfo is not told whether
   * the path worked.
   */
  public SetCommTestResultResult setCommTestResult( final SetCommTestResultRequest request ) throws IOException {
    validateApiRequest(request);
    final String json = serializer.serialize(request.toMessage());

    final SetCommTestResultResult result = new SetCommTestResultResult();
    result.setRequest(request);

    RequestOperation reqOp = new RequestOperation() {
      @Override
      public CloseableHttpResponse run( int attempt ) throws IOException {
        HttpPost httpRequest = new HttpPost(createUrl(SetCommTestResult.getPath(AGENT_ID_PLACEHOLDER, request.getAgentId())));
        prepareHttpRequest(httpRequest, request, attempt);
        httpRequest.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));

        return executeWithUserToken(this, httpRequest);
      }
    };

    ResponseOperation<SetCommTestResultResult> resOp = new ResponseOperation<SetCommTestResultResult>(result, HttpStatus.SC_NO_CONTENT) {
      // no retries
    };

    return resOp.run(reqOp, reqOp.prepareAndRun(1));
  }

  /**
   * Same single-attempt pattern as setCommTestResult, but for a relay, with the relay ID in the
   * URL and header.
   */
  public SetRelayCommTestResultResult setRelayCommTestResult( final SetRelayCommTestResultRequest request ) throws Exception {
    validateApiRequest(request);
    final String json = serializer.serialize(request.toMessage());

    final SetRelayCommTestResultResult result = new SetRelayCommTestResultResult();
    result.setRequest(request);

    RequestOperation reqOp = new RequestOperation() {
      @Override
      public CloseableHttpResponse run( int attempt ) throws IOException {
        HttpPost httpRequest = new HttpPost(createUrl(SetRelayCommTestResult.getPath(RELAY_ID_PLACEHOLDER, request.getRelayId())));
        prepareHttpRequest(httpRequest, request, attempt);
        httpRequest.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));

        return executeWithUserToken(this, httpRequest);
      }
    };

    ResponseOperation<SetRelayCommTestResultResult> resOp = new ResponseOperation<SetRelayCommTestResultResult>(result, HttpStatus.SC_NO_CONTENT) {
    };

    return resOp.run(reqOp, reqOp.prepareAndRun(1));
  }

  public GetUpgradeJarResult getUpgradeJar( final GetUpgradeJarRequest request ) throws IOException {
    validateApiRequest(request);
    // Made absolute so that getParentFile below returns a directory even for a bare relative name
    // such as "agent.jar".
    final File upgradeJarDestination = request.getUpgradeJarDestination().getAbsoluteFile();

    final GetUpgradeJarResult result = new GetUpgradeJarResult();
    result.setRequest(request);

    RequestOperation reqOp = new RequestOperation() {
      @Override
      public CloseableHttpResponse run( int attempt ) throws IOException {
        // The jar URL is a full URL taken from the request, not a server template; the proxy still
        // comes from the current path via prepareHttpRequest.
        final String upgradeJarUrl = request.getUpgradeJarUrl();
        final HttpGet httpRequest = new HttpGet(upgradeJarUrl);
        prepareHttpRequest(httpRequest, request, attempt);

        // Uses testHttpClient with no context, so no certificate principal is attached as user
        // token.
        return testHttpClient.execute(httpRequest); // no user token
      }
    };

    ResponseOperation<GetUpgradeJarResult> resOp = new ResponseOperation<GetUpgradeJarResult>(result, HttpStatus.SC_OK) {
      @Override
      void handleSuccess( RequestOperation reqOp, CloseableHttpResponse response, GetUpgradeJarResult result ) throws IOException {
        // ok becomes true only after the copy and both closes succeed; otherwise the finally
        // deletes the partial file.
        boolean ok = false;
        try {
          // open entity stream
          int code = response.getStatusLine().getStatusCode();
          HttpEntity entity = response.getEntity();
          if (entity == null) {
            throw new IOException("no entity in response: status=" + code);
          }

          // download jar to local file
          InputStream in = entity.getContent();
          try {
            // Creates any missing parent directories; its boolean result is not checked.
            upgradeJarDestination.getParentFile().mkdirs();
            OutputStream out = ioHelper.createOutputStream(upgradeJarDestination);
            try {
              IO.copy(in, out);
            }
            finally {
              out.close();
            }
          }
          finally {
            in.close();
          }
          ok = true;
        }
        catch (IOException x) {
          // Failures ioHelper judges local are recorded on the result; runWithRetry then rethrows
          // them at once, while other IOExceptions lead to another download attempt.
          if (ioHelper.isLocalException(x)) {
            result.setLocalFailureCause(x);
          }
          throw x;
        }
        finally {
          if (!ok) {
            upgradeJarDestination.delete();
          }
        }
      }
    };

    return runWithRetry(reqOp, resOp);
  }

  /**
   * Routes the request through the path's proxy when it has one; with no proxy the request config
   * is left as it is.
   */
  private void configureServerProxy( ServerConnectionPath path, HttpRequestBase request ) {
    ProxyAddress proxy = path.getProxy();
    if (proxy != null) {
      if (log.isDebugEnabled()) {
        log.debug("Configuring proxy for HTTP: " + proxy);
      }
      configureServerProxy(proxy.getHost(), proxy.getPort(), request);
    }
  }

  /**
   * Copies any existing RequestConfig so that only the proxy setting changes; the proxy host
   * always uses HttpClient's default http scheme.
   */
  private void configureServerProxy( String host, int port, HttpRequestBase request ) {
    if (log.isDebugEnabled()) {
      log.debug(String.format("Setting proxy to %s:%d", host, port));
    }
    HttpHost proxyHost = new HttpHost(host, port, HttpHost.DEFAULT_SCHEME_NAME);

    RequestConfig c = request.getConfig();
    RequestConfig.Builder builder;
    if (c != null) {
      builder = RequestConfig.copy(c);
    }
    else {
      builder = RequestConfig.custom();
    }
    RequestConfig config = builder.setProxy(proxyHost).build();
    request.setConfig(config);
  }

  /**
   * Builds the request for each attempt and records it. prepareAndRun sets path first; the
   * subclass's run must then create the URL, which reads path, and call prepareHttpRequest, which
   * stores the ID, attempt, method, URI and start time that logging and ResponseOperation read
   * afterward.
   */
  private abstract class RequestOperation {
    private ServerConnectionPath path;
    private UUID requestId;
    private int attempt;
    private String method;
    private URI uri;
    private long start;

    abstract CloseableHttpResponse run( int attempt ) throws IOException;

    CloseableHttpResponse prepareAndRun( int attempt ) throws IOException {
      prepareServerConnectionPath();  // Server may have changed since last attempt.

      return run(attempt);
    }

    void prepareServerConnectionPath() {
      path = connInfo.getPath();
    }

    /**
     * Restarts the timer shown in ResponseOperation's debug log, then adds identity headers: agent
     * ID, relay ID, or both if the request implements both interfaces.
     */
    void prepareHttpRequest( HttpRequestBase request, ApiRequest apiRequest, int attempt ) {
      start = System.nanoTime();
      configureProxy(request);

      requestId = apiRequest.getRequestId();
      this.attempt = attempt;
      method = request.getMethod();
      uri = request.getURI();

      if (apiRequest instanceof AgentApiRequest) {
        request.addHeader(AGENT_ID_HEADER_NAME, ((AgentApiRequest) apiRequest).getAgentId().getEndpointId());
      }
      if (apiRequest instanceof RelayApiRequest) {
        request.addHeader(RELAY_ID_HEADER_NAME, ((RelayApiRequest) apiRequest).getRelayId().getEndpointId());
      }

      request.addHeader(REQUEST_ID_HEADER_NAME, apiRequest.getRequestId().toString());
      request.addHeader(REQUEST_ATTEMPT_HEADER_NAME, String.valueOf(attempt));
      // The affinity header is added only when the request carries a token.
      AffinityToken token = apiRequest.getAffinityToken();
      if (token != null) {
        request.addHeader(AFFINITY_TOKEN_HEADER_NAME, token.getToken());
      }
    }

    String createUrl( String suffix ) {
      return createServerUrl(getPath(), suffix);
    }

    void configureProxy( HttpRequestBase request ) {
      configureServerProxy(getPath(), request);
    }

    /**
     * Example: name "out.log" and offset 2048 give the command log path plus
     * "?name=out.log&offset=2048"; a negative offset drops the offset pair. Values are URL-encoded
     * as UTF-8.
     */
    String createLogUploadUrl( UUID commandId, String name, long offset ) {
      List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
      params.add(new BasicNameValuePair("name", name));
      if (offset >= 0) {
        params.add(new BasicNameValuePair("offset", String.valueOf(offset)));
      }
      String suffix = SetCommandLog.getPath("COMMAND_ID", commandId) + "?" + URLEncodedUtils.format(params, '&', IO.utf8());

      return createUrl(suffix);
    }

    String createAgentLogUploadUrl( AgentId agentId, String name ) {
      return createLogUploadUrl(name, SetAgentLog, AGENT_ID_PLACEHOLDER, agentId);
    }

    String createRelayLogUploadUrl( RelayId relayId, String name ) {
      return createLogUploadUrl(name, SetRelayLog, RELAY_ID_PLACEHOLDER, relayId);
    }

    /**
     * Shared by agent and relay log uploads: fills the given placeholder with the endpoint ID and
     * adds only a name parameter, never an offset.
     */
    private String createLogUploadUrl( String name, PathTemplate pt, String placeHolder, EndpointId id ) {
      List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
      params.add(new BasicNameValuePair("name", name));
      String suffix = pt.getPath(placeHolder, id) + "?" + URLEncodedUtils.format(params, '&', IO.utf8());

      return createUrl(suffix);
    }

    ServerConnectionPath getPath() {
      return path;
    }

    /**
     * Needs prepareAndRun to have set path first; before that it throws NullPointerException.
     */
    ProxyAddress getProxy() {
      return path.getProxy();
    }

    UUID getRequestId() {
      return requestId;
    }

    int getAttempt() {
      return attempt;
    }

    String getMethod() {
      return method;
    }

    URI getUri() {
      return uri;
    }

    long getStart() {
      return start;
    }
  }

  private String createServerUrl( ServerConnectionPath path, String suffix ) {
    String url = path.getHttpURI().toString();

    // strip trailing slashes from the url and leading slashes from the suffix
    while (url.endsWith("/")) {
      url = url.substring(0, url.length() - 1);
    }
    while (suffix.startsWith("/")) {
      suffix = suffix.substring(1);
    }

    return url + '/' + suffix;
  }

  /**
   * Turns a response into the result: records the status, then dispatches by status class to
   * handlers that subclasses override. Handlers ask for a retry by throwing Retry errors; a 4xx
   * other than 409 or 429 returns the result with its status and any parsed error message instead
   * of throwing.
   */
  private abstract class ResponseOperation<T extends ApiResult<?>> {
    private final T result;
    private final int[] expectedStatusCodes;

    ResponseOperation( T result, int... expectedSuccessCodes ) {
      this.result = result;
      // Sorting lets run use binarySearch; it reorders the varargs array in place.
      if (expectedSuccessCodes != null && expectedSuccessCodes.length > 1) {
        Arrays.sort(expectedSuccessCodes);
      }
      this.expectedStatusCodes = expectedSuccessCodes;
    }

    T run( RequestOperation reqOp, CloseableHttpResponse response ) throws IOException {
      int status = response.getStatusLine().getStatusCode();
      if (log.isDebugEnabled()) {
        long end = System.nanoTime();
        log.debug(String.format("HTTP call complete: req=%s:%d op={%s %s} proxy=%s status=%d t=%.9f",
            reqOp.getRequestId(), reqOp.getAttempt(), reqOp.getMethod(), reqOp.getUri(), reqOp.getProxy(), status, (end - reqOp.getStart()) / 1000000000.0));
      }

      result.setStatus(status);

      if (is1xxInformational(status)) {
        handleInformational(reqOp, response, result);
      }
      else if (is2xxSuccess(status)) {
        // An unexpected 2xx is only logged, and handleSuccess still runs. When 204 is the only
        // expected code, the body is drained first, since the default handler does not read it.
        if (expectedStatusCodes != null && Arrays.binarySearch(expectedStatusCodes, status) < 0) {
          if (log.isDebugEnabled()) {
            log.debug("Received unexpected success status: status=" + status);
          }
          if (expectedStatusCodes.length == 1 && expectedStatusCodes[0] == HttpStatus.SC_NO_CONTENT) {
            // 204 should have no response body
            EntityUtils.consumeQuietly(response.getEntity());
          }
        }

        handleSuccess(reqOp, response, result);
      }
      else if (is3xxRedirection(status)) {
        handleRedirection(reqOp, response, result);
      }
      else if (is4xxClientError(status)) {
        handleClientError(reqOp, response, result);
      }
      else if (is5xxServerError(status)) {
        handleServerError(reqOp, response, result);
      }
      else {
        // Codes outside 100 to 599 raise a RuntimeException, which runWithRetry does not catch.
        response.close();
        throw new RuntimeException("invalid status: status=" + status);
      }

      return result;
    }

    /**
     * The default leaves the body unread.
     */
    void handleSuccess( RequestOperation reqOp, CloseableHttpResponse response, T result ) throws IOException {
      // ignore response
    }

    /**
     * Not supported: closes the response and throws an unchecked exception that leaves the retry
     * loop.
     */
    void handleInformational( RequestOperation reqOp, CloseableHttpResponse response, T result ) throws IOException {
      int status = response.getStatusLine().getStatusCode();
      response.close();
      throw new RuntimeException("informational status not supported: status=" + status);
    }

    /**
     * Same as informational: closes the response and throws an unchecked exception, so redirects
     * are never followed here.
     */
    void handleRedirection( RequestOperation reqOp, CloseableHttpResponse response, T result ) throws IOException {
      int status = response.getStatusLine().getStatusCode();
      response.close();
      throw new RuntimeException("redirection not supported: status=" + status);
    }

    /**
     * A 429 throws LongRetry before any logging; a 409 goes to handleConflict; any other 4xx is
     * logged and the call returns normally with the status set, so callers must check it.
     */
    void handleClientError( RequestOperation reqOp, CloseableHttpResponse response, T result ) throws IOException {
      int status = response.getStatusLine().getStatusCode();
      retryOnServerOrOverloadError(response);

      if (status == HttpStatus.SC_CONFLICT) {
        handleConflict(reqOp, response, result);
      }
      else {
        logError(reqOp, response);
      }
    }

    void handleConflict( RequestOperation reqOp, CloseableHttpResponse response, T result ) throws IOException {
      logError(reqOp, response);
    }

    /**
     * Logs first, which parses any error body, then retryOnServerOrOverloadError throws LongRetry
     * for 503 and NormalRetry for any other 5xx.
     */
    void handleServerError( RequestOperation reqOp, CloseableHttpResponse response, T result ) throws IOException {
      logError(reqOp, response);
      retryOnServerOrOverloadError(response);

      throw new NormalRetry();
    }

    /**
     * Prefers the server's JSON ErrorMessage, stamped with the HTTP status and stored in the
     * result; falls back to logging the status line when the body is absent or cannot be parsed.
     */
    void logError( RequestOperation reqOp, CloseableHttpResponse response ) throws IOException {
      ErrorMessage msg = extractErrorMessage(response.getEntity());
      if (msg != null) {
        msg.setStatus(result.getStatus());
        result.setErrorMessage(msg);
        logErrorMessage(reqOp, msg);
      }
      else {
        logErrorStatusLine(reqOp, response.getStatusLine());
      }
    }
  }

  /**
   * Retry signals are Errors, so the IOException and Exception handlers on the way let them
   * through to runWithRetry; skipping fillInStackTrace makes them cheap to throw, and no handler
   * here reads their stack.
   */
  private static abstract class Retry extends Error {
    private static final long serialVersionUID = 1L;

    @Override
    public Throwable fillInStackTrace() {
      return this;
    }
  }

  /**
   * Short backoff: starts the delay base at 500 ms only if no base is set yet.
   */
  private static class NormalRetry extends Retry {
    private static final long serialVersionUID = 1L;
  }

  /**
   * Used for 503 and 429: raises the delay base to at least 60000 ms.
   */
  private static class LongRetry extends Retry {
    private static final long serialVersionUID = 1L;
  }

  /**
   * Has no attempt limit: loops until a handler returns a result or an exception that is not
   * retried escapes.
   */
  private <T extends ApiResult<?>> T runWithRetry( RequestOperation reqOp, ResponseOperation<T> resOp ) throws IOException {
    int timeout = 0;
    Random rand = null;
    int attempt = 0;
    while (true) {
      try {
        ++attempt;
        // Each attempt re-reads the connection path and builds the request again.
        CloseableHttpResponse response = reqOp.prepareAndRun(attempt);

        boolean ok = false;
        try {
          // The proxy check applies only when the path in use has a proxy, and it runs before
          // pathIsGood, so a proxy failure is not reported as a good path.
          if (reqOp.getProxy() != null) {
            checkAndHandleProxyError(response);
          }

          // Any response that passed the proxy check, even a 4xx or 5xx, marks the path good.
          connInfo.pathIsGood(reqOp.getPath());

          T result = resOp.run(reqOp, response);
          ok = true;
          return result;
        }
        finally {
          // Closes the response whenever the proxy check or a handler throws, Retry errors
          // included; after a successful return it is left open.
          if (!ok) {
            response.close();
          }
        }
      }
      catch (NormalRetry x) {
        // The delay base only grows across retries: NormalRetry sets 500 ms only when none is set,
        // LongRetry and IOException raise it to floors of 60000 and 5000 ms.
        if (timeout == 0) {
          timeout = 500; // ms
        }
      }
      catch (LongRetry x) {
        if (timeout < 60000) {
          timeout = 60000; // ms
        }
      }
      catch (IOException x) {
        // bail early for local errors
        if (ioHelper.isLocalException(x)) {
          // Local failures and aborted requests are rethrown without retry; any other IOException
          // marks the path bad and sets up a retry.
          throw x;
        }
        if (x instanceof RequestAbortedException) {
          throw x; // local abort/cancellation
        }

        // set up retry
        connInfo.pathIsBad(reqOp.getPath(), x);
        // A null message is replaced by the full class name for the log line.
        String msg = x.getMessage();
        if (msg == null) {
          msg = x.getClass().getName();
        }

        log.info(String.format("HTTP call failed: req=%s:%d msg={%s} op={%s %s} proxy=%s",
            reqOp.getRequestId(), reqOp.getAttempt(), msg, reqOp.getMethod(), reqOp.getUri(), reqOp.getProxy()));
        if (log.isDebugEnabled()) {
          log.debug("HTTP failure", x); // include exception (with potentially overwhelming stack trace) only at debug
        }
        if (timeout < 5000) {
          timeout = 5000; // ms
        }
      }

      if (timeout == 0) {
        timeout = 1000; // ms
      }
      // Capped before drawing, so no single delay reaches 300000 ms.
      if (timeout > 300000) {
        timeout = 300000; // ms
      }

      if (rand == null) {
        rand = new Random();
      }

      // Delay is uniform in [0, timeout), then the base doubles. Example: repeated NormalRetry
      // draws below 500, 1000, 2000 ms; repeated IOExceptions draw below 5000, 10000, 20000 ms,
      // until the base is capped at 300000.
      int t = rand.nextInt(timeout);
      timeout *= 2;
      log.info(String.format("Retrying HTTP call: req=%s:%d delay=%d",
          reqOp.getRequestId(), reqOp.getAttempt(), t));

      sleep(t);
    }
  }

  /**
   * Routed through the Sleeper so the delay source can be replaced.
   */
  private void sleep( long t ) {
    sleeper.sleep(t);
  }

  private void retryOnServerOrOverloadError( CloseableHttpResponse response ) {
    int code = response.getStatusLine().getStatusCode();
    // 503 and 429 become LongRetry and any other 5xx NormalRetry, each after draining the body so
    // the connection is released; all other codes return normally.
    if (code == HttpStatus.SC_SERVICE_UNAVAILABLE || code == SC_TOO_MANY_REQUESTS) {
      // close response body before retrying
      EntityUtils.consumeQuietly(response.getEntity());
      throw new LongRetry();
    }

    if (is5xxServerError(code)) {
      // close response body before retrying
      EntityUtils.consumeQuietly(response.getEntity());
      throw new NormalRetry();
    }
  }

  /**
   * Turns a proxy-made error into a ProxyException with a message chosen by status. Example: 502
   * with a text/plain body "refused" gives "proxy failed to connect to server:
   * proxymsg={refused}". The body text is Java-escaped so line breaks stay on one log line.
   */
  private void checkAndHandleProxyError( CloseableHttpResponse response ) throws IOException {
    if (!isProxyError(response)) {
      return;
    }
    int code = response.getStatusLine().getStatusCode();

    String message;
    switch (code) {
      case HttpStatus.SC_BAD_REQUEST:
        message = "proxy rejected bad request"; // our fault
        break;

      case HttpStatus.SC_NOT_IMPLEMENTED:
        message = "proxy rejected request: was not CONNECT"; // our fault
        break;

      case HttpStatus.SC_BAD_GATEWAY:
        message = "proxy failed to connect to server"; // server fault
        break;

      case HttpStatus.SC_GATEWAY_TIMEOUT:
        message = "proxy timed out connecting to server"; // server fault
        break;

      default:
        message = String.format("unknown proxy error (code=%d)", code);
        break;
    }

    String proxyMessage = extractString(response.getEntity());
    if (proxyMessage != null) {
      message += String.format(": proxymsg={%s}", StringUtil.escapeJava(proxyMessage));
    }

    throw new ProxyException(message);
  }

  private boolean isProxyError( CloseableHttpResponse response ) {
    // can duplicate server codes 502/504, which can also have entity
    int code = response.getStatusLine().getStatusCode();
    // Any non-2xx with a relay or proxy header counts, including codes the switch does not name,
    // which get the generic message.
    if (!is2xxSuccess(code) && isProxyResponse(response)) {
      return true;
    }
    return false;
  }

  private boolean isProxyResponse( CloseableHttpResponse response ) {
    return (response.getFirstHeader(RELAY_ID_HEADER_NAME) != null
        || response.getFirstHeader(PROXY_AGENT_HEADER_NAME) != null);
  }

  /**
   * Builds a new context for each call, carrying the principal as USER_TOKEN.
   */
  private HttpContext getHttpContext() {
    HttpContext context = null;
    if (agentCertPrincipal != null) {
      context = new BasicHttpContext();
      context.setAttribute(HttpClientContext.USER_TOKEN, agentCertPrincipal);
    }
    return context;
  }

  private CloseableHttpResponse executeWithUserToken( RequestOperation reqOp, HttpRequestBase httpRequest ) throws IOException, ClientProtocolException {
    if (log.isDebugEnabled()) {
      log.debug(String.format("Executing HTTP call: req=%s:%d op={%s %s} proxy=%s",
          reqOp.getRequestId(), reqOp.getAttempt(), reqOp.getMethod(), reqOp.getUri(), reqOp.getProxy()));
    }
    // The thread is renamed for the length of the blocking execute so that thread dumps show the
    // request it is on; the finally restores the name even if execute throws.
    Thread thread = Thread.currentThread();
    String savedThreadName = thread.getName();
    try {
      thread.setName(String.format("%s req=%s:%d op={%s %s} proxy=%s",
          savedThreadName, reqOp.getRequestId(), reqOp.getAttempt(), reqOp.getMethod(), reqOp.getUri(), reqOp.getProxy()));
      return httpClient.execute(httpRequest, getHttpContext());
    }
    finally {
      thread.setName(savedThreadName);
    }
  }

  private boolean is1xxInformational( int code ) {
    // Status class tests on half-open ranges, e.g. 299 counts as success and 300 as redirection.
    return code >= 100 && code < 200;
  }

  private boolean is2xxSuccess( int code ) {
    return code >= 200 && code < 300;
  }

  private boolean is3xxRedirection( int code ) {
    return code >= 300 && code < 400;
  }

  private boolean is4xxClientError( int code ) {
    return code >= 400 && code < 500;
  }

  private boolean is5xxServerError( int code ) {
    return code >= 500 && code < 600;
  }

  /**
   * Returns the body text only for text/plain; a null entity, a missing content type or any other
   * type gives null and leaves the body unread.
   */
  private String extractString( HttpEntity entity ) throws IOException {
    if (entity == null) {
      return null;
    }

    ContentType type = ContentType.get(entity);
    if (type == null) {
      return null;
    }
    if (!type.getMimeType().equalsIgnoreCase(ContentType.TEXT_PLAIN.getMimeType())) {
      return null;
    }

    return EntityUtils.toString(entity);
  }

  private ErrorMessage extractErrorMessage( HttpEntity entity ) throws IOException {
    if (entity != null) {
      // Any failure to read or parse, such as an HTML error page, yields null, and callers then
      // fall back to the status line.
      try {
        String json = EntityUtils.toString(entity);
        return serializer.deserialize(ErrorMessage.class, json);
      }
      catch (Exception x) {
        if (log.isDebugEnabled()) { // large amount of text (e.g. html)
          log.debug("Unable to deserialize error entity", x);
        }
        return null;
      }
    }
    return null;
  }

  private void logErrorMessage( RequestOperation reqOp, ErrorMessage msg ) {
    if (msg != null) {
      // Logs the request ID and attempt echoed in the server's error message, not the local ones.
      log.info(String.format("API call failed: status=%d errId=%s req=%s:%d msg={%s} op={%s %s} proxy=%s",
          msg.getStatus(), msg.getErrorId(), msg.getRequestId(), msg.getRequestAttempt(), msg.getMessage(),
          reqOp.getMethod(), reqOp.getUri(), reqOp.getProxy()));
    }
  }

  private void logErrorStatusLine( RequestOperation reqOp, StatusLine status ) {
    if (status != null) {
      log.info(String.format("API call failed: status=%d req=%s:%d msg={%s} op={%s %s} proxy=%s",
          status.getStatusCode(), reqOp.getRequestId(), reqOp.getAttempt(), status.getReasonPhrase(),
          reqOp.getMethod(), reqOp.getUri(), reqOp.getProxy()));
    }
  }

  /**
   * getClass() on the ID throws NullPointerException when an agent or relay request lacks its ID;
   * a request that is both is only checked for its agent ID.
   */
  private void validateApiRequest( ApiRequest request ) {
    if (request instanceof AgentApiRequest) {
      ((AgentApiRequest) request).getAgentId().getClass();
    }
    else if (request instanceof RelayApiRequest) {
      ((RelayApiRequest) request).getRelayId().getClass();
    }
  }
}
