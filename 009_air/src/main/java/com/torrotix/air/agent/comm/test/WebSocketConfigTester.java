/*
 * Runs a connection check over each server connection path of an agent comm config, in list order,
 * and reports each result through a listener. For each path, the inner Tester announces the test
 * and opens a fresh API client. It then asks that client to validate the path for the config's
 * agent ID with the verify ID, and reports a pass or a fail. The listener's boolean answer decides
 * whether the next path is tried.
 */
package com.torrotix.air.agent.comm.test;

import com.torrotix.air.agent.WebAgentCommConfig;
import com.torrotix.air.agent.comm.api.ApiClientFactory;
import com.torrotix.air.agent.comm.test.WebSocketConfigTestListener.TestFail;
import com.torrotix.air.agent.comm.test.WebSocketConfigTestListener.TestInfo;
import com.torrotix.air.agent.comm.test.WebSocketConfigTestListener.TestPass;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.ServerConnectionInfo;
import com.torrotix.air.devilfish.agentcomm.ServerConnectionPath;
import com.torrotix.air.devilfish.agentcomm.api.ApiClient;

import java.net.URI;
import java.util.Collections;
import java.util.List;

public class WebSocketConfigTester {
    private final ApiClientFactory apiClientFactory;

    public WebSocketConfigTester(ApiClientFactory apiClientFactory) {
        this.apiClientFactory = apiClientFactory;
        // A null factory fails here with NullPointerException, at construction rather than at the
        // first test.
        this.apiClientFactory.getClass(); // check for null
    }

    public void test(String verifyId, WebAgentCommConfig config,
            WebSocketConfigTestListener listener) {
        // A new Tester per call keeps the ID, config and listener of one run apart from any other
        // run.
        new Tester(verifyId, config, listener).test();
    }

    class Tester {
        private final String verifyId;
        private final WebAgentCommConfig config;
        private final WebSocketConfigTestListener listener;

        private final AgentId agentId;

        Tester(String verifyId, WebAgentCommConfig config, WebSocketConfigTestListener listener) {
            this.verifyId = verifyId;
            this.verifyId.getClass(); // check for null
            this.config = config;
            this.config.getClass(); // check for null
            this.listener = listener;
            this.listener.getClass(); // check for null

            // The agent ID is read once here and reused for every path of this run.
            agentId = config.getAgentId();
        }

        void test() {
            List<ServerConnectionPath> paths = config.getConnectionPaths();
            for (ServerConnectionPath path : paths) {
                // Stops at the first path whose listener callback returns false; later paths are
                // neither tested nor reported.
                if (!testPath(path)) {
                    break;
                }
            }
        }

        private boolean testPath(ServerConnectionPath path) {
            TestInfo test = new TestInfo(config, path, verifyId);

            listener.before(test);
            Throwable exception = null;
            // The client is closed after each path, pass or fail. Any Throwable, including one
            // from creating or closing the client, counts as a failure of this path.
            try (ApiClient client = createApiClient()) {
                client.validateAgentConnectionPath(agentId, path, verifyId);
            } catch (Throwable t) {
                exception = t;
            }

            if (exception == null) {
                return listener.pass(new TestPass(test));
            }

            return listener.fail(new TestFail(test, exception));
        }

        private ApiClient createApiClient() throws Exception {
            ServerConnectionInfo ignoredInfo = new ServerConnectionInfo(
                    Collections.singletonList(URI.create("wss://ignored.example.org:7919")),
                    Collections.emptyList());
            return apiClientFactory.create(
                    ignoredInfo, config,
                    2,
                    2);
        }
    }
}
