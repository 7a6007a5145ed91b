/*
 * Sends an error package over a Jetty WebSocket session, or only logs the request id when the
 * session is null or closed. Any exception from packaging or sending is caught and logged, so
 * callers never get a failure back.
 */
package com.velnonex.ibis.plugins.iguasu.handler;

import com.velnonex.ibis.utils.IBISTracer;

import java.util.Map;

import org.eclipse.jetty.websocket.api.Session;

public class IGUASUErrorHandler {
    private static final IBISTracer TRACER = IBISTracer.getTracer(IGUASUErrorHandler.class);

    public void sendError(Session session, Map<String, String> attributes, int errorCode, String errorMessage){
        try {
            if (null != session && session.isOpen()) {
                session.getRemote().sendBytes(new FlowFilePackageHandler().packageErrorResponse(attributes, errorCode, errorMessage));
            }else {
                TRACER.error("Session is not open. Unable to send response- requestId: " + attributes.get("hybrid.request"));
            }
        } catch (Exception ex) {
            TRACER.error("Error while sending  IGUASU response- requestId: " + attributes.get("hybrid.request"), ex);
        }
    }
}
