/*
 * Runs an IGUASU flow as a blocking call on top of an asynchronous WebSocket. It registers a
 * placeholder in the shared static WebSocketMessageCache under a fresh request id, sends the
 * packaged request on a cached session, and then calls waitForIGUASUResponse on that id. After the
 * wait it checks the protocol shape and the status code, copies the response attributes into the
 * caller's variables and returns the body. The cache entry is removed in every outcome.
 */
package com.velnonex.ibis.plugins.iguasu.handler;

import com.velnonex.ibis.plugins.iguasu.IGUASUConnectorException;
import com.velnonex.ibis.plugins.iguasu.model.IGUASUConnectorModel;
import com.velnonex.ibis.plugins.iguasu.model.IGUASUMessage;
import com.velnonex.ibis.plugins.iguasu.websocket.connection.session.WebSocketSessionCache;
import com.velnonex.ibis.plugins.iguasu.websocket.message.IGUASUAttributeValidator;
import com.velnonex.ibis.plugins.iguasu.websocket.message.WebSocketMessageCache;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.ws.rs.core.Response;

import org.eclipse.jetty.websocket.api.Session;

public class IGUASUFlowExecutionHandler {

    private static final IBISTracer TRACER = IBISTracer.getTracer(IGUASUFlowExecutionHandler.class);

    public byte[] execute(InputStream inputMessage, IGUASUConnectorModel model, IBISPropertyHandler variables)
            throws IOException, IGUASUConnectorException, ExecutionException, InterruptedException {
        TRACER.debug("execute()");
        TRACER.debug("system url : " + model.getIguasuURL());
        FlowFilePackageHandler flowFilePackageHandler = new FlowFilePackageHandler();
        // A random UUID keeps the cache keys of concurrent executions apart.
        String requestId = UUID.randomUUID().toString();
        try {
            // The entry is registered before the request is sent, so it already exists when the
            // response for this id comes back.
            WebSocketMessageCache.addToMessageCache(requestId, new IGUASUMessage(new HashMap<>(), new byte[0], false));  //Flow execution response will asynchronously be received here
            TRACER.debug("Executing IGUASU flow " + model.getIguasuCallableFlowName() + "- requestId: " + requestId);
            executeFlow(inputMessage, flowFilePackageHandler, model, variables, requestId);
            new WebSocketMessageCache().waitForIGUASUResponse(requestId, model);
            return processResponse(variables, requestId);
        } finally {
            // The entry is removed here on success, on an error response and on any exception, so
            // the cache keeps no finished requests.
            WebSocketMessageCache.removeFromMessageCache(requestId);
        }

    }

    /**
     * Reads the entry as filled in by the receiving side. Variables are updated and the body
     * returned only when both the shape check and validateResponse pass.
     */
    private byte[] processResponse(IBISPropertyHandler variables, String requestId) throws IGUASUConnectorException {
        IGUASUMessage message = WebSocketMessageCache.getMessage(requestId);
        Map<String, String> attributes = message.getAttributes();
        if (new IGUASUAttributeValidator().isValidIFlowExecutionResponse(attributes)){
            validateResponse(message, requestId);
            new IGUASUVariableHandler().addVariablesFromResponse(variables, attributes);
            return message.getMessage();
        }else {
            TRACER.error("[Bad request] Response." +
                            "The message sent does not follow Examplesoft's Hybrid Cloud Protocol." +
                            "Please report this error." + "requestId: " + requestId);
            throw new IGUASUConnectorException("[Bad request] Response." +
                    "The message sent does not follow Examplesoft's Hybrid Cloud Protocol." +
                    "Please report this error.");
        }
    }

    private void validateResponse(IGUASUMessage message, String requestId) throws IGUASUConnectorException {
        Map<String, String> attributes = message.getAttributes();
        // Relies on the shape check having accepted the attributes; parseInt throws
        // NumberFormatException if hybrid.response is absent or not numeric.
        int responseCode = Integer.parseInt(attributes.get("hybrid.response"));
        // Only 200 counts as success. For example, "404" throws with the hybrid.error text, or
        // with an empty message when that key is missing.
        if (Response.Status.OK.getStatusCode() != responseCode){
            String errorMessage = attributes.getOrDefault("hybrid.error", "");
            TRACER.error("Error response received from IGUASU. ErrorCode: " + responseCode + " Error message: " + errorMessage + " requestId: " + requestId);
            throw new IGUASUConnectorException(errorMessage);
        }
    }

    private void executeFlow(InputStream inputMessage, FlowFilePackageHandler flowFilePackageHandler, IGUASUConnectorModel model, IBISPropertyHandler variables, String requestId) throws IGUASUConnectorException, IOException, ExecutionException, InterruptedException {
        TRACER.debug("executeFlow. - requestId: " + requestId);
        // get() blocks until the session future completes and throws ExecutionException if
        // obtaining the session failed.
        Future<Session> clientSession = WebSocketSessionCache.getSessionFromCacheWithFallback(model);
        clientSession.get().getRemote().sendBytes(flowFilePackageHandler.packageFlowFileRequest(inputMessage, requestId, model, variables));
    }

}
