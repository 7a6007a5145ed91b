/*
 * Annotation-driven Jetty websocket endpoint that only traces connects, text messages, errors and
 * closes. It sends nothing and keeps no state, so its use is limited to logging what happens on a
 * connection.
 */
package com.velnonex.ibis.plugins.iguasu.websocket.listener;

import com.velnonex.ibis.utils.IBISTracer;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

@WebSocket
public class IGUASUTestConnectionListener {
	
	private static final IBISTracer TRACER = IBISTracer.getTracer(IGUASUTestConnectionListener.class);

	@OnWebSocketConnect
    public void onConnect(Session session) {
		TRACER.debug("Connected to server: "
				+ session.getRemoteAddress().toString());
    }
	
	
    @OnWebSocketMessage
    public void onWebSocketMessage(Session session, String message) {
    	TRACER.debug("Message received: " + message + " from "
				+ session.getRemoteAddress().toString());
    }

    @OnWebSocketError
    public void onError(Throwable cause) {
    	// The Throwable is concatenated into the message, so only its toString is logged, without
    	// a stack trace.
    	TRACER.warn("IGUASU test connection error :"+ cause);
    }

    @OnWebSocketClose
    public void onClose(Session session, int status, String reason) {
    	TRACER.warn(session.getRemoteAddress().toString() +" session closed with status "+status + " and reason "+reason);
    }
}
