/*
 * Both tests send a request through the inherited send methods, wait at most 60 seconds for the
 * answer and then inspect its status header. Every failure ends as a VelnonexException. Errors
 * from sending or waiting, a timeout included, are logged and wrapped, while a FAILURE answer is
 * raised with the gateway's description as its message.
 */
package com.velnonex.ibis.plugins.as4.mediator.executor;

import com.velnonex.ibis.plugins.as4.mediator.AS4Message;
import com.velnonex.ibis.plugins.as4.mediator.jms.JmsCommunicationManager;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * Tests the connection to the AS4 Gateway, and from the gateway to the remote MSH named in a CPA,
 * by a request on the gateway's connection test queue. The gateway answers with the status
 * header "JentrataConnectionTestStatus" ("FAILURE" with a description when the test failed).
 */
public class ConnectionTesterImpl extends AbstractSynchronizedJMSExecutor {

    private static final IBISTracer TRACER = IBISTracer.getTracer(ConnectionTesterImpl.class);
    private static final String CONNECTION_TEST_QUEUE_NAME = "connection_test";
    private static final int TIMEOUT_SECONDS = 60;

    public ConnectionTesterImpl(JmsCommunicationManager jmsCommunicationManager) {
        super(jmsCommunicationManager, CONNECTION_TEST_QUEUE_NAME);
    }

    /**
     * Succeeds when the gateway answers in time.
     */
    public void testConnectionToAs4Gateway() throws VelnonexException {
        try {
            checkResponse(send().get(TIMEOUT_SECONDS, TimeUnit.SECONDS));
        } catch (Exception e) {
            throw asVelnonexException(e);
        }
    }

    /**
     * Succeeds when the gateway reaches the remote MSH of the CPA with the given ID.
     */
    public void testExternalMSHIsReachable(String cpaId) throws VelnonexException {
        try {
            // The CPA ID travels as the JentrataCPAId property of the request; this property is
            // the only difference from the plain gateway test.
            checkResponse(send(Collections.singletonMap("JentrataCPAId", cpaId)).get(TIMEOUT_SECONDS, TimeUnit.SECONDS));
        } catch (Exception e) {
            throw asVelnonexException(e);
        }
    }

    private void checkResponse(AS4Message response) throws VelnonexException {
        // Only the exact value FAILURE fails the test; a missing header or any other value counts
        // as success.
        if ("FAILURE".equals(response.getHeader("JentrataConnectionTestStatus"))) {
            throw new VelnonexException(response.getHeader("JentrataConnectionTestStatusDescription"));
        }
    }

    private VelnonexException asVelnonexException(Exception e) {
        // The exception thrown by checkResponse is caught by the same catch block, so it is
        // returned here without wrapping or logging.
        if (e instanceof VelnonexException) {
            return (VelnonexException) e;
        }
        TRACER.error("Connection test with the AS4 Gateway failed.", e);
        return new VelnonexException("AS4ConnectorGatewayCommunicationError", e);
    }
}
