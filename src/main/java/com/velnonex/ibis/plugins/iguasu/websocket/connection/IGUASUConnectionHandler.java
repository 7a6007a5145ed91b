package com.velnonex.ibis.plugins.iguasu.websocket.connection;

import com.velnonex.ibis.plugins.iguasu.IGUASUConnectorException;
import com.velnonex.ibis.plugins.iguasu.handler.FlowFilePackageHandler;
import com.velnonex.ibis.plugins.iguasu.handler.IGUASUListenerHandler;
import com.velnonex.ibis.plugins.iguasu.handler.IGUASUVersionHandler;
import com.velnonex.ibis.plugins.iguasu.model.IGUASUConnectionCacheModel;
import com.velnonex.ibis.plugins.iguasu.model.IGUASUConnectorModel;
import com.velnonex.ibis.plugins.iguasu.websocket.connection.session.WebSocketSessionCache;
import com.velnonex.ibis.plugins.iguasu.websocket.handler.IGUASUWebSocketClientHandler;
import com.velnonex.ibis.plugins.iguasu.websocket.listener.IGUASUMessageListener;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * Opens WebSocket sessions to IGUASU servers and caches them keyed by the URL string.
 */
public class IGUASUConnectionHandler {

    private static final IBISTracer TRACER = IBISTracer.getTracer(IGUASUConnectionHandler.class);

    private final FlowFilePackageHandler packageHandler = new FlowFilePackageHandler();
    private final IGUASUWebSocketClientHandler iguasuWebSocketClientHandler;


    public IGUASUConnectionHandler(IGUASUWebSocketClientHandler iguasuWebSocketClientHandler) {
        this.iguasuWebSocketClientHandler = iguasuWebSocketClientHandler;
    }

    /**
     * Open a web socket connection to the iguasu server specified by iguasuURL.
     *
     * @param model The IGUASUConnectorModel object containing the URI for this
     *              WebSocket connection.
     * @throws IGUASUConnectorException If the connection cannot be established.
     * @throws IOException              If IO issue occurs in websocket connection.
     * @throws ExecutionException       If the connection attempt fails.
     * @throws InterruptedException     If a thread interruption occurs.
     */
    public void openIGUASUConnection(IGUASUConnectorModel model) throws IGUASUConnectorException,
            IOException, ExecutionException, InterruptedException {
        openConnection(model);
    }

    /**
     * Open a web socket connection to the iguasu server specified by iguasuURL.
     * This variant handles the exception by logging it as warn. It does not propagate
     * the exception.
     *
     * @param model The IGUASUConnectorModel object containing the URI for this
     *              WebSocket connection.
     */
    public void openIGUASUConnectionIgnoreError(IGUASUConnectorModel model) {
        // A null URL throws here, before the try, so it is not turned into a warning.
        String url = model.getIguasuURL().toString();
        try {
            openConnection(model);
        } catch (IOException | ExecutionException | IGUASUConnectorException ex) {
            TRACER.warn("Error while opening websocket connection to " + url, ex);
        } catch (InterruptedException ex) {
            TRACER.warn("Error while opening websocket connection to " + url, ex);
            // The exception is swallowed, so the interrupt flag is restored for the caller.
            Thread.currentThread().interrupt();
        }
    }
    /**
     * Blocks on get() until the handshake completes; connect failures surface as
     * ExecutionException. The completed Future is returned so callers can call get() again without
     * waiting.
     */
    public synchronized Future<Session> openConnectionWithoutCaching(IGUASUConnectorModel model, WebSocketClient client)
            throws IOException, ExecutionException, InterruptedException {
        String url = model.getIguasuURL().toString();
        Future<Session> sessionConnect = client.connect(new IGUASUMessageListener(url), model.getIguasuURL(), createUpgradeRequest());
        sessionConnect.get().isOpen();
        // 2684354560 bytes is 2.5 × 1024³ (2.5 GiB); the value exceeds int range, hence the long
        // literal.
        sessionConnect.get().setMaxBinaryMessageSize(2684354560L);
        sessionConnect.get().setMaxTextMessageSize(2684354560L);
        // Session is closed after 8 hours without traffic.
        sessionConnect.get().setIdleTimeout(Duration.ofHours(8));
        return sessionConnect;
    }

    /**
     * Each call creates its own client. On failure the client is stopped before rethrowing; on
     * success it is handed to the session cache together with the session.
     */
    public synchronized void openConnection(IGUASUConnectorModel model)
            throws IGUASUConnectorException, IOException, InterruptedException, ExecutionException {
        WebSocketClient client = iguasuWebSocketClientHandler.createWebSocketClient(model);
        try {
            Future<Session> sessionConnect = openConnectionWithoutCaching(model, client);
            IGUASUVersionHandler iguasuVersionHandler = new IGUASUVersionHandler();
            boolean versionCheck = iguasuVersionHandler.versionValidation(model, sessionConnect);
            // Only a session that passes the version check is cached and gets listeners; otherwise
            // it is closed with close code 1002.
            if (versionCheck) {
                WebSocketSessionCache.addSessionToCache(model.getIguasuURL().toString(), new IGUASUConnectionCacheModel(sessionConnect, client, model.getKeystore(), model.getTruststore(), true));
                IGUASUListenerHandler iguasuListenerHandler = new IGUASUListenerHandler(packageHandler);
                iguasuListenerHandler.pushListeners(sessionConnect, model.getIguasuURL().toString());
            } else {
                TRACER.warn("Calling connection close due to version mismatch. Server url = " + model.getIguasuURL());
                // 1002 = protocol error close code
                sessionConnect.get().close(1002, "version mismatch");
                stopWebSocketClient(client);
            }
        } catch (IOException | ExecutionException | InterruptedException ex) { // NOSONAR: this is not a duplicate
            // Checked exceptions are rethrown unchanged after the client is stopped.
            stopWebSocketClient(client);
            throw ex;
        } catch (Exception ex) { // NOSONAR: we need to catch exceptions from the Jetty client, because they may be completely unexpected
            stopWebSocketClient(client);
            throw new IGUASUConnectorException("Error.serverConnectException", ex);
        }
    }

    /**
     * Stop a Jetty WebSocket client.
     *
     * @param client The client to stop
     */
    private void stopWebSocketClient(WebSocketClient client) throws IGUASUConnectorException {
        try {
            // A null or already stopped client is left alone.
            if (null != client && client.isRunning()) {
                client.stop();
                TRACER.info("WebSocket client stopped.");
            }
        } catch (Exception ex) { // NOSONAR: catch everything Jetty might throw here
            TRACER.warn("Error while stopping WebSocket client", ex);
            // A stop failure is both logged and thrown.
            throw new IGUASUConnectorException("Error while stopping WebSocket client",ex);
        }
    }

    private static ClientUpgradeRequest createUpgradeRequest() {
        ClientUpgradeRequest request = new ClientUpgradeRequest();
        // 3_600_000 ms is a one-hour handshake timeout.
        request.setTimeout(3_600_000, TimeUnit.MILLISECONDS);
        return request;
    }
}
