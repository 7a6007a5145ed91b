/*
 * Packs payloads and "hybrid.*" header maps into Apache NiFi FlowFile v3 byte packages for sending
 * over the WebSocket. It builds flow-execution requests, OK and error responses, the listener
 * push, and the version handshake. Each method creates its own FlowFilePackagerV3, writes into an
 * in-memory stream and wraps the resulting bytes in a ByteBuffer, so no state is kept between
 * calls. The attributes carry the request id and, depending on the message, the listener, invoker,
 * response code, error text, push type, cluster name or client version. The content length given
 * to the packager is always the input stream's available() count.
 */
package com.velnonex.ibis.plugins.iguasu.handler;

import com.google.gson.JsonObject;
import com.velnonex.ibis.plugins.iguasu.model.IGUASUConnectorModel;
import com.velnonex.ibis.plugins.iguasu.websocket.message.IGUASUAttributeValidator;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cluster.NodeConfiguration;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.apache.nifi.util.FlowFilePackagerV3;

public class FlowFilePackageHandler {

    private static final IBISTracer TRACER = IBISTracer.getTracer(FlowFilePackageHandler.class);

    /**
     * Order matters: variables are copied first, then the hybrid.* keys are put, so they overwrite
     * any variable of the same name. The validator then removes forbidden keys as the last step
     * before packing, so it also sees the keys set here.
     */
    ByteBuffer packageFlowFileRequest(final InputStream inputStream, final String requestId, IGUASUConnectorModel model, IBISPropertyHandler variables) throws IOException {
        TRACER.debug("packageFlowFileRequest. requestId: " + requestId);
        FlowFilePackagerV3 requestPacker = new FlowFilePackagerV3();
        final Map<String, String> attributes = new HashMap<>();
        try (final ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            new IGUASUVariableHandler().copyVariablesToAttributes(variables, attributes);
            // If StringUtil.isSet rejects the flow key, getStringValue puts an empty string here
            // instead.
            attributes.put("hybrid.listener", getStringValue(model.getIguasuCallableFlowKey()));
            // Only the invoker depends on variables being non-null; the copy above is called with
            // variables either way.
            if (variables != null) {
                attributes.put("hybrid.invoker", variables.getProperty("ISModuleName"));
            }
            attributes.put("hybrid.request", getStringValue(requestId));
            new IGUASUAttributeValidator().removeForbiddenAttributesFromIGUASUFlowExecutionRequest(attributes);
            // The length passed is available(), so the stream must report its whole remaining
            // content, as a ByteArrayInputStream does.
            requestPacker.packageFlowFile(inputStream, out, attributes, inputStream.available());
            return ByteBuffer.wrap(out.toByteArray());
        }
    }

    private String getStringValue(String value){
        if (StringUtil.isSet(value)){
            return value;
        }else {
            return "";
        }
    }
    /**
     * Adds hybrid.response=200 to the caller's own map, so the caller sees that key afterwards.
     */
    public ByteBuffer packageOKResponse(InputStream inputStream, Map<String, String> attributes) throws IOException {
        TRACER.info("packageOKResponse.  requestId: " + attributes.get("hybrid.request"));
        FlowFilePackagerV3 responsePacker = new FlowFilePackagerV3();
        try (final ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            attributes.put("hybrid.response", "200");
            responsePacker.packageFlowFile(inputStream, out, attributes, inputStream.available());
            return ByteBuffer.wrap(out.toByteArray());
        }
    }


    /**
     * Error responses carry an empty body, so the packed content length is 0.
     */
    public ByteBuffer packageErrorResponse(final Map<String, String> attributes, final int errorCode, final String errorMessage) throws IOException {
        TRACER.info("packageErrorResponse. requestId: " + attributes.get("hybrid.request"));
        FlowFilePackagerV3 flowFilePackagerV3 = new FlowFilePackagerV3();
        InputStream inputStream = new ByteArrayInputStream("".getBytes());
        try (final ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            final Map<String, String> respAttributes = prepareAttributesForErrorResponse(attributes, errorCode, errorMessage);
            flowFilePackagerV3.packageFlowFile(inputStream, out, respAttributes, inputStream.available());
            return ByteBuffer.wrap(out.toByteArray());
        }
    }

    /**
     * Example: code 400 with {hybrid.request=r1, x=y} gives a new map {hybrid.request=r1,
     * hybrid.response=400, hybrid.error=msg}. Code 500 adds the two keys to the caller's map and
     * returns it with x=y still in it.
     */
    private Map<String, String> prepareAttributesForErrorResponse(Map<String, String> attributes, int errorCode, String errorMessage) {
        // Bad requests get a fresh attribute set that only carries the request id
        if (400 == errorCode){
            Map<String, String> respAttributes = new HashMap<>();
            respAttributes.put("hybrid.request", attributes.get("hybrid.request"));
            respAttributes.put("hybrid.response", String.valueOf(errorCode));
            respAttributes.put("hybrid.error", errorMessage);
            return respAttributes;
        }else {
            // For codes other than 400, the caller's map is changed in place and returned.
            attributes.put("hybrid.response", String.valueOf(errorCode));
            attributes.put("hybrid.error", errorMessage);
            return attributes;
        }
    }

    ByteBuffer packageListeners(String listeners, String requestId) throws IOException {
        FlowFilePackagerV3 responsePackerOnOpenConn = new FlowFilePackagerV3();
        final Map<String, String> attributes = new HashMap<>();
        // An unset listener string is replaced by the Gson empty object "{}", so the push always
        // has a JSON body.
        if (!StringUtil.isSet(listeners)){
            listeners = new JsonObject().toString();
        }
        // The listener JSON is turned into bytes with the platform default charset.
        try(final ByteArrayInputStream in = new ByteArrayInputStream(listeners.getBytes()); final ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            attributes.put("hybrid.push", "listeners");
            attributes.put("hybrid.request", requestId);
            responsePackerOnOpenConn.packageFlowFile(in, out, attributes, in.available());
            final byte[] byteArray = out.toByteArray();
            return ByteBuffer.wrap(byteArray);
        }
    }

    /**
     * Builds the version handshake with an empty body and hybrid.version.client=1. It adds
     * hybrid.cluster only when this node runs in cluster mode.
     */
    ByteBuffer packageFlowFileVersionRequest(String requestId) throws IOException{
        TRACER.info("packageFlowFileListeners. requestId: " + requestId);
        FlowFilePackagerV3 responsePackerOnOpenConn = new FlowFilePackagerV3();
        ByteArrayInputStream in = new ByteArrayInputStream("".getBytes());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Map<String, String> attributes = new HashMap<>();
        // Reads the node configuration from the ServerComponentRegistry singleton, so the runtime
        // must already be registered when this is called.
        NodeConfiguration nodeConfig = ServerComponentRegistry.getInstance().getRuntime().getNodeConfiguration();
        if (NodeConfiguration.NodeOperationMode.CLUSTER == nodeConfig.getOperationMode()) {
            attributes.put("hybrid.cluster", nodeConfig.getClusterName());

        }
        attributes.put("hybrid.request", requestId);
        attributes.put("hybrid.version.client", "1");
        responsePackerOnOpenConn.packageFlowFile(in, out, attributes, in.available());
        return ByteBuffer.wrap(out.toByteArray());
    }
}
