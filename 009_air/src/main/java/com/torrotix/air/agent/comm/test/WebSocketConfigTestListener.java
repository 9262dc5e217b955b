package com.torrotix.air.agent.comm.test;

import com.torrotix.air.agent.WebAgentCommConfig;
import com.torrotix.air.devilfish.agentcomm.ServerConnectionPath;

import java.util.Objects;

/**
 * Told about each connection path a WebSocketConfigTester tests. Returning false from pass or fail
 * stops the testing of further paths.
 */
public interface WebSocketConfigTestListener {
    void before(TestInfo test);

    boolean pass(TestPass pass);

    boolean fail(TestFail fail);

    /** One path of a configuration under test. */
    class TestInfo {
        private final WebAgentCommConfig config;
        private final ServerConnectionPath path;
        private final String verifyId;

        public TestInfo(WebAgentCommConfig config, ServerConnectionPath path, String verifyId) {
            this.config = Objects.requireNonNull(config);
            this.path = Objects.requireNonNull(path);
            this.verifyId = verifyId;
        }

        public ServerConnectionPath getPath() {
            return path;
        }

        @Override
        public String toString() {
            return String.format("{agent=%s path=%s verifyId=%s}", config.getAgentId(), path, verifyId);
        }
    }

    /** A path that reached the server. */
    class TestPass {
        private final TestInfo test;

        public TestPass(TestInfo test) {
            this.test = Objects.requireNonNull(test);
        }

        public TestInfo getTest() {
            return test;
        }
    }

    /** A path that did not reach the server, and why. */
    class TestFail {
        private final TestInfo test;
        private final Throwable failure;

        public TestFail(TestInfo test, Throwable failure) {
            this.test = Objects.requireNonNull(test);
            this.failure = Objects.requireNonNull(failure);
        }

        public TestInfo getTest() {
            return test;
        }

        public Throwable getFailure() {
            return failure;
        }
    }
}
