/*
 * Receives frames on one websocket connection, identified by its URL, and hands each binary frame
 * to a new thread that runs IGUASUMessageHandler. Pings are answered with pongs. The session
 * stored in onWebSocketConnect is shared by the binary, ping and pong callbacks, so those
 * callbacks depend on the connect callback having run first. On an error or a close, the URL's
 * session and client are removed from WebSocketSessionCache, with the failure text passed as the
 * reason.
 */
package com.velnonex.ibis.plugins.iguasu.websocket.listener;

import com.velnonex.ibis.plugins.iguasu.websocket.connection.session.WebSocketSessionCache;
import com.velnonex.ibis.plugins.iguasu.websocket.message.IGUASUMessageHandler;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;
import org.eclipse.jetty.websocket.api.WebSocketPingPongListener;

/**
 * Listener class for receiving the messages from a server.
 *
 */
public class IGUASUMessageListener implements WebSocketListener,
		WebSocketPingPongListener {

	private static final IBISTracer TRACER = IBISTracer.getTracer(IGUASUMessageListener.class);

	private final String url;
	private Session session;

	public IGUASUMessageListener(String url) {
		this.url = url;
	}

	@Override
	public void onWebSocketConnect(Session session) {
		TRACER.debug("Connected to server: "
				+ session.getRemoteAddress().toString());
		// Jetty closes a session that stays idle longer than its idle timeout, so this lets a
		// quiet connection stay open for up to eight hours.
		session.setIdleTimeout(Duration.ofHours(8));
		this.session = session;
	}

	@SuppressWarnings("resource")
	@Override
	public void onWebSocketBinary(byte[] message, int offset, int length) {
		TRACER.debug("OnWebSocketMessage: "
				+ session.getRemoteAddress().toString());

		// Each frame gets its own thread, so the Jetty callback returns at once and several
		// messages can be processed at the same time. The array is passed on unchanged, together
		// with its offset and length.
		Thread thread = new Thread(new IGUASUMessageHandler(message, offset,
				length, session, url));
		thread.start();
	}

	@Override
	public void onWebSocketPing(ByteBuffer payload) {
		try {
			// The ping's payload is echoed back unchanged, as the websocket protocol requires of a
			// pong.
			session.getRemote().sendPong(payload);
		} catch (IOException e) {
			TRACER.warn("Error while sending pong to "+ url, e);
		}
	}

	@Override
	public void onWebSocketPong(ByteBuffer payload) {
		TRACER.debug("onWebSocketPong from "
				+ session.getRemoteAddress().toString());
	}

	@Override
	public void onWebSocketError(Throwable cause) {
		TRACER.warn("Websocket connection error for " + url, cause);
		// The cause can be null. In that case a fixed text stands in for it, so the cache removal
		// still receives a reason string.
		String error = null != cause ? cause.getMessage(): "Some error has occurred";
		WebSocketSessionCache.removeSessionAndClientFromCache(url,error);
	}

	@Override
	public void onWebSocketClose(int statusCode, String reason) {
		TRACER.warn("Websocket connection is closed for the system "+ url + "due to " + reason);
		WebSocketSessionCache.removeSessionAndClientFromCache(url,reason);
	}
}
