package com.velnonex.ibis.plugins.iguasu.handler;

import com.velnonex.ibis.plugins.iguasu.model.IGUASUConnectorModel;
import com.velnonex.ibis.plugins.iguasu.model.IGUASUMessage;
import com.velnonex.ibis.plugins.iguasu.websocket.connection.session.WebSocketSessionCache;
import com.velnonex.ibis.plugins.iguasu.websocket.message.IGUASUAttributeValidator;
import com.velnonex.ibis.plugins.iguasu.websocket.message.WebSocketMessageCache;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.ws.rs.core.Response;

import org.eclipse.jetty.websocket.api.Session;

/**
 * Runs the hybrid version handshake over an open session; it succeeds only with response code 200
 * and server version 1.
 */
public class IGUASUVersionHandler {

    private static final IBISTracer TRACER = IBISTracer.getTracer(IGUASUVersionHandler.class);


    /**
     * Execute hybrid version check request.
     *
     * @param model         IGUASU connector model.
     * @param clientSession Active session.
     * @return True if version validation is successful.
     */
    public boolean versionValidation(IGUASUConnectorModel model,
                                     Future<Session> clientSession) throws IOException, ExecutionException, InterruptedException {
        TRACER.debug("start of execute()");
        String requestId = UUID.randomUUID().toString();
        TRACER.debug("Adding request id to cache : " + requestId);
        // Registered before sending, so the wait and processResponse find an entry for this id
        // even when nothing is sent or no reply arrives.
        WebSocketMessageCache.addToMessageCache(requestId,
                new IGUASUMessage(new HashMap<>(), new byte[0], false));

        // Sends nothing when the session is null or closed; the wait below then runs until the
        // model's timeout.
        executeFlow(clientSession, requestId);

        TRACER.debug("Waiting for the response with request id : " + requestId);
        new WebSocketMessageCache().waitForIGUASUResponse(requestId, model);

        return processResponse(requestId);
    }


    /**
     * Executes the hybrid version check flow.
     *
     * @param clientSession Active session.
     * @param requestId     Unique request id.
     * @throws IOException          Exception if unable to send binary IGUASU message.
     * @throws ExecutionException   Exception if unable to get session from session future.
     * @throws InterruptedException Exception while getting session from session future.
     */
    private void executeFlow(Future<Session> clientSession, String requestId) throws IOException,
            ExecutionException, InterruptedException {
        // The first get() blocks until the connect completes; later calls return the same session.
        if (null != clientSession && null != clientSession.get() && clientSession.get().isOpen()) {
            clientSession.get().getRemote().
                    sendBytes(new FlowFilePackageHandler().
                            packageFlowFileVersionRequest(requestId));
        }
    }

    /**
     * Process response from the IGUASU.
     *
     * @param requestId Unique request id.
     * @return True if version check is successful. False otherwise.
     */
    private boolean processResponse(String requestId) {
        IGUASUMessage message = WebSocketMessageCache.getMessage(requestId);
        Map<String, String> attributes = message.getAttributes();

        if (new IGUASUAttributeValidator().isValidVersionCheckResponse(attributes)) {
            // Both values are parsed only after the validator accepts the attributes.
            int responseCode = Integer.parseInt(attributes.get("hybrid.response"));
            int serverVersion =
                    Integer.parseInt(attributes.get("hybrid.version.server"));

            // Only server version 1 is accepted; any other version fails even with response code
            // 200.
            return (Response.Status.OK.getStatusCode() == responseCode &&
                    serverVersion == 1);
        } else {
            TRACER.warn("Invalid response for the version check request : " + requestId);
            return false;
        }
    }

    /**
     * Requires both an open cached session and a completed version check for this URL.
     */
    public boolean isVersionCheckCompleted(String url) {
        return WebSocketSessionCache.isSessionOpen(url) &&
                WebSocketSessionCache.isVersionCheckCompleted(url);
    }


}
