/*
 * Sends a WebSocket ping with the UTF-8 bytes of "ping" to every cached session that reports open;
 * it is a Runnable meant to be scheduled repeatedly. It reads the URL set from
 * WebSocketSessionCache, checks each URL with isSessionOpen, then fetches the session future and
 * pings through its remote endpoint. A failure on one URL is logged, and the loop goes on to the
 * next.
 */
package com.velnonex.ibis.plugins.iguasu.websocket.connection.pingpong;

import com.velnonex.ibis.plugins.iguasu.websocket.connection.session.WebSocketSessionCache;
import com.velnonex.ibis.utils.IBISTracer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.Future;

import org.eclipse.jetty.websocket.api.Session;

public class IGUASUPingPongThread implements Runnable {

    private static final IBISTracer TRACER = IBISTracer.getTracer(IGUASUPingPongThread.class);

    @Override
    public void run() {

        final ByteBuffer data = ByteBuffer.wrap("ping".getBytes(StandardCharsets.UTF_8));
        final Set<String> allSessionUrls = WebSocketSessionCache.getAllSessionUrls();
        for (String url : allSessionUrls) {
            if (WebSocketSessionCache.isSessionOpen(url)) {
                try {
                    Future<Session> session = WebSocketSessionCache.getSessionFromCache(url);
                    // Future.get blocks until the connect attempt finishes, and a failed attempt
                    // throws into the catch below.
                    if (null != session && null != session.get()) {
                        session.get().getRemote().sendPing(data);
                    }
                } catch (Exception ex) {
                    TRACER.warn("Error while sending ping to " + url, ex);
                }
            }
        }
    }
}
