/*
 * Checks that a remote instance is reachable by opening a short-lived WebSocket connection to the
 * model's URL with a test listener. Failures are mapped to message keys carried by
 * IGUASUConnectorException, and the finally block always closes the session and stops the client,
 * even after success.
 */
package com.velnonex.ibis.plugins.iguasu.handler;

import com.velnonex.ibis.plugins.iguasu.IGUASUConnectorException;
import com.velnonex.ibis.plugins.iguasu.model.IGUASUConnectorModel;
import com.velnonex.ibis.plugins.iguasu.websocket.handler.IGUASUProxyHandler;
import com.velnonex.ibis.plugins.iguasu.websocket.handler.IGUASUWebSocketClientHandler;
import com.velnonex.ibis.plugins.iguasu.websocket.listener.IGUASUTestConnectionListener;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.net.ssl.SSLException;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * The IGUASU test connection handler. Used to test connection to IGUASU instance.
 */
public class IGUASUTestConnectionHandler {

    private static final IBISTracer TRACER = IBISTracer.getTracer(IGUASUVariableHandler.class);
    /**
     * Shared log text for every failure branch below.
     */
    public static final String TEST_CONNECTION_FAILED = "Test connection failed";

    /**
     * Tests IGUASU connection.
     *
     * @param model    IGUASUConnector model.
     *
     * @throws IGUASUConnectorException Exception if cannot connect to IGUASU.
     */
    public void testConnection(IGUASUConnectorModel model) throws IGUASUConnectorException {
        WebSocketClient client = null;
        Future<Session> session = null;
        try {
            IGUASUProxyHandler proxyHandler = new IGUASUProxyHandler();
            // Builds the client from the model and a proxy handler; an IOException while creating
            // it maps to the generic connectionIsFailed key.
            client = new IGUASUWebSocketClientHandler(proxyHandler).createWebSocketClient(model);

            // The URL is parsed again from its string form, so a malformed value raises
            // URISyntaxException and maps to the invalidURL key.
            session = client.connect(new IGUASUTestConnectionListener(),
                    new URI(model.getIguasuURL().toString()), new ClientUpgradeRequest());

            // Blocks until the handshake finishes or fails; success means only that no exception
            // was thrown, because the isOpen result is not used.
            session.get().isOpen();


        } catch (ExecutionException e) {
            TRACER.warn(TEST_CONNECTION_FAILED, e);

            // Checks run in order: an SSL cause first, then text in the exception message. For
            // example, a message containing "Connection refused" maps to serverConnectException,
            // and anything unmatched falls through to the generic key.
            if (e.getCause() instanceof SSLException) {
                throw new IGUASUConnectorException("IGAUSUConnector.error.ssl.error", e);
            } else if (e.getMessage().contains("UnknownHostException") ||
                    e.getMessage().contains("Name or service not known")) {

                throw new IGUASUConnectorException("Error.UnknownHostException", e);
            } else if (e.getMessage().contains("ConnectException") ||
                    e.getMessage().contains("Connection refused")) {
                throw new IGUASUConnectorException("Error.serverConnectException", e);
            }

            throw new IGUASUConnectorException("Error.connectionIsFailed", e);

        } catch (InterruptedException e) {
            TRACER.warn(TEST_CONNECTION_FAILED, e);
            // Restores the interrupt flag before turning the interruption into the connector
            // exception.
            Thread.currentThread().interrupt();
            throw new IGUASUConnectorException("Error.InterruptedException", e);
        } catch (IOException e) {
            TRACER.warn(TEST_CONNECTION_FAILED, e);
            throw new IGUASUConnectorException("Error.connectionIsFailed", e);

        } catch (URISyntaxException e) {
            TRACER.warn(TEST_CONNECTION_FAILED, e);
            throw new IGUASUConnectorException("IGUASUConnector.error.invalidURL", e);

        } finally {
            // Runs on success too, so the test never leaves a connection open.
            closeClients(client, session);
        }
    }

    /**
     * Closes websocket type client and session.
     *
     * @param client           Websocket client.
     * @param session          Client session.
     */
    private static void closeClients(WebSocketClient client, Future<Session> session) {
        // The session is still null when client creation or URI parsing failed before connect.
        if (null != session) {
            try {
                // 1000 is the WebSocket normal-closure code; if the connect had failed, get throws
                // again, and that is only logged.
                session.get().close(1000, "VELNONEX Test connection");
            } catch (ExecutionException e) {
                TRACER.warn("Error while closing the session", e);
            } catch (InterruptedException e) {
                TRACER.warn("Error while closing the session", e);
                Thread.currentThread().interrupt();
            }
        }

        // Errors while stopping are only logged, so cleanup never replaces the exception already
        // being thrown.
        if (null != client) {
            try {
                client.stop();
            } catch (Exception e) {
                TRACER.warn("Error while stopping websocket client", e);
            }
        }
    }
}
