/*
 * Handles the listener flows an IGUASU endpoint publishes. Incoming "listeners" pushes are parsed
 * as a JSON object and stored in the static IGUASUFlowCache keyed by endpoint URL. Each push is
 * answered with an OK reply, or with a 400 error when the body cannot be parsed or the push type
 * is unknown. getIguasuListeners reads the same cache and checks WebSocketSessionCache first. When
 * no session is open, it opens a connection and waits up to the model's timeout for the push to
 * arrive. Both caches are keyed by the URL string.
 */
package com.velnonex.ibis.plugins.iguasu.handler;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.velnonex.ibis.plugins.iguasu.IGUASUConnectorException;
import com.velnonex.ibis.plugins.iguasu.model.IGUASUConnectorModel;
import com.velnonex.ibis.plugins.iguasu.websocket.connection.IGUASUConnectionHandler;
import com.velnonex.ibis.plugins.iguasu.websocket.connection.session.WebSocketSessionCache;
import com.velnonex.ibis.plugins.iguasu.websocket.flow.IGUASUFlowCache;
import com.velnonex.ibis.plugins.iguasu.websocket.handler.IGUASUProxyHandler;
import com.velnonex.ibis.plugins.iguasu.websocket.handler.IGUASUWebSocketClientHandler;
import com.velnonex.ibis.plugins.iguasu.websocket.message.IGUASUAttributeValidator;
import com.velnonex.ibis.plugins.iguasu.websocket.message.IGUASUResponseHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.eclipse.jetty.websocket.api.Session;

public class IGUASUFlowHandler {
    private static final IBISTracer TRACER = IBISTracer.getTracer(IGUASUFlowHandler.class);
    /**
     * One client handler per instance, reused for every connection this instance opens.
     */
    private final IGUASUWebSocketClientHandler iguasuWebSocketClientHandler = new IGUASUWebSocketClientHandler(new IGUASUProxyHandler());

    /**
     * Forbidden attributes are removed before every reply, whether OK or error. A missing
     * hybrid.push value also takes the 400 branch.
     */
    public void processPushListenerRequest(Session session, String url, byte[] message, Map<String, String> attributes) {
        String requestId = attributes.get("hybrid.request");
        if ("listeners".equals(attributes.get("hybrid.push"))) {
            try {
                String listeners = new String(message);
                // A syntax error leads to the 400 reply below. Valid JSON that is not an object,
                // such as [], makes getAsJsonObject throw IllegalStateException, which this catch
                // does not handle.
                JsonObject flows = JsonParser.parseString(listeners).getAsJsonObject();
                // The listeners are stored before the OK reply goes out.
                saveIguasuFlowsInCache(url, flows);
                new IGUASUAttributeValidator().removeForbiddenAttributesFromPushListenerResponse(attributes);
                sendOKResponse(session, attributes);
                TRACER.debug("Successfully received listeners from IGUASU. requestId: " + requestId);
            } catch (JsonSyntaxException ex) {
                TRACER.error("Error while parsing listeners from IGUASU system. requestId: " + requestId, ex);
                new IGUASUAttributeValidator().removeForbiddenAttributesFromPushListenerResponse(attributes);
                new IGUASUErrorHandler().sendError(session, attributes, 400, "Listeners could not be parsed from the sent content.");
            }
        } else {
            TRACER.error("Push of the type " + attributes.get("hybrid.push") + " not recognized. requestId: " + requestId);
            new IGUASUAttributeValidator().removeForbiddenAttributesFromPushListenerResponse(attributes);
            new IGUASUErrorHandler().sendError(session, attributes, 400, "Push of the type " + attributes.get("hybrid.push") + " not recognized.");
        }
    }

    public void saveIguasuFlowsInCache(String url, JsonObject flows) {
        IGUASUFlowCache.add(url, flows);
    }

    /**
     * There are three paths: an open session with cached listeners returns at once; an open
     * session without them waits and checks again; no session opens a connection, waits and checks
     * again. Both failing paths throw IGUASUConnectorException with a message key.
     */
    public String getIguasuListeners(IGUASUConnectorModel model) throws IOException, ExecutionException, InterruptedException, VelnonexException {
        String url = model.getIguasuURL().toString();
        if (WebSocketSessionCache.isSessionOpen(url)) {
            if (IGUASUFlowCache.contains(url)) {
                return IGUASUFlowCache.get(url).toString();
            } else {
                IGUASUFlowCache.waitForListeners(url, model.getRequestTimeout());
                if (IGUASUFlowCache.contains(url)) {
                    return IGUASUFlowCache.get(url).toString();
                } else {
                    throw new IGUASUConnectorException("IGUASUConnector.error.fetch.flows.failed");
                }
            }
        } else {
            // The open call's result is not used for listeners; they arrive as a push that
            // processPushListenerRequest stores in the cache.
            new IGUASUConnectionHandler(iguasuWebSocketClientHandler).openIGUASUConnection(model);
            IGUASUFlowCache.waitForListeners(url, model.getRequestTimeout());
            if (IGUASUFlowCache.contains(url)) {
                return IGUASUFlowCache.get(url).toString();
            }else{
                throw new IGUASUConnectorException("IGUASUConnector.error.fetch.flows.failed");
            }
        }
    }

    /**
     * The OK reply has an empty body.
     */
    public void sendOKResponse(Session session, Map<String, String> attributes){
        new IGUASUResponseHandler().sendOKResponse(session, attributes, "".getBytes());
    }
}
