/*
 * Keeps one connection model per IGUASU URL in a static concurrent map, so every caller in the
 * process shares the same connections; each model holds the session future, the WebSocket client
 * and a version-check flag. Callers get a session through getSessionFromCacheWithFallback, which
 * reuses an open session or opens a new connection and polls until that session is registered and
 * open. The ping thread walks the same keys. Entries leave through removeSessionAndClientFromCache
 * for one URL or destroy for all; both close the session with the normal-closure status 1000
 * before stopping the client.
 */
package com.velnonex.ibis.plugins.iguasu.websocket.connection.session;

import com.velnonex.ibis.plugins.as4.utils.Condition;
import com.velnonex.ibis.plugins.as4.utils.CyclicChecker;
import com.velnonex.ibis.plugins.iguasu.IGUASUConnectorException;
import com.velnonex.ibis.plugins.iguasu.model.IGUASUConnectionCacheModel;
import com.velnonex.ibis.plugins.iguasu.model.IGUASUConnectorModel;
import com.velnonex.ibis.plugins.iguasu.websocket.connection.IGUASUConnectionHandler;
import com.velnonex.ibis.plugins.iguasu.websocket.handler.IGUASUProxyHandler;
import com.velnonex.ibis.plugins.iguasu.websocket.handler.IGUASUWebSocketClientHandler;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.eclipse.jetty.websocket.api.Session;

public class WebSocketSessionCache {

    private static final IBISTracer TRACER = IBISTracer.getTracer(WebSocketSessionCache.class);

    /**
     * Keyed by the connector URL string, and ConcurrentHashMap lets the ping thread iterate while
     * connections are added or removed.
     */
    private static final Map<String, IGUASUConnectionCacheModel> sessionCache = new ConcurrentHashMap<>();

    /**
     * One client handler, with its proxy handler, is shared by every connection this cache opens.
     */
    private static final IGUASUWebSocketClientHandler iguasuWebSocketClientHandler = new IGUASUWebSocketClientHandler(
            new IGUASUProxyHandler());

    private WebSocketSessionCache() {

    }

    /**
     * Expects url to be a key of the cache. The session is closed before the client is stopped.
     * The finally block drops the entry even when stopping the client throws, so a later fallback
     * call opens a fresh connection.
     */
    public static void removeSessionAndClientFromCache(String url, String reason) {
        final IGUASUConnectionCacheModel model = sessionCache.get(url);
        try {
            if (null != model.getSessionFuture() && null != model.getSessionFuture().get()
                    && model.getSessionFuture().get().isOpen()) {
                model.getSessionFuture().get().close(1000, reason);
            }
        } catch (ExecutionException e) {
            TRACER.warn("Error while closing closing websocket session", e);
        } catch (InterruptedException e) {
            TRACER.warn("Error while closing closing websocket session", e);
            // Restores the interrupt flag that get cleared, so callers further up still see the
            // interruption; the same pattern appears in destroy and isSessionOpen.
            Thread.currentThread().interrupt();
        }
        try {
            if (null != model.getSocketClient() && model.getSocketClient().isRunning()) {
                model.getSocketClient().stop();
            }
        } catch (final Exception e) {
            TRACER.warn("Error while closing closing websocket client", e);
        } finally {
            sessionCache.remove(url);
        }
    }

    public static void destroy() {
        TRACER.debug("Closing websocket clients and sessions on server shutdown");
        // Each entry has its own try blocks, so one failing session or client does not stop the
        // others from being closed before the map is cleared.
        sessionCache.values().forEach(obj -> {
            try {
                if (obj.getSessionFuture().get() != null && obj.getSessionFuture().get().isOpen()) {
                    obj.getSessionFuture().get().close(1000, "VELNONEX server shutdown");
                }
            } catch (InterruptedException e) {
                TRACER.warn("Exception while closing websocket session", e);
                Thread.currentThread().interrupt();
            } catch (final Exception ex) {
                TRACER.warn("Exception while closing websocket session", ex);
            }
            try {
                if (obj.getSocketClient() != null && obj.getSocketClient().isRunning()) {
                    obj.getSocketClient().stop();
                }
            } catch (final Exception ex) {
                TRACER.warn("Exception while stopping websocket client", ex);
            }
        });
        sessionCache.clear();
    }

    public static void addSessionToCache(String url, IGUASUConnectionCacheModel socketClientCache) {
        sessionCache.put(url, socketClientCache);
    }

    /**
     * The map key is the URL's string form. When no open session exists, a new connection is
     * opened through IGUASUConnectionHandler and the method polls until that URL reports open. If
     * it never opens, waitUntilSessionIsOpen throws and nothing is returned.
     */
    public static Future<Session> getSessionFromCacheWithFallback(IGUASUConnectorModel model)
            throws IGUASUConnectorException, IOException, ExecutionException, InterruptedException {
        if (isSessionOpen(model.getIguasuURL().toString())) {
            return sessionCache.get(model.getIguasuURL().toString()).getSessionFuture();
        } else {
            new IGUASUConnectionHandler(iguasuWebSocketClientHandler).openIGUASUConnection(model);
            waitUntilSessionIsOpen(model.getIguasuURL().toString());
            return sessionCache.get(model.getIguasuURL().toString()).getSessionFuture();
        }

    }

    public static Future<Session> getSessionFromCache(String url) {
        return sessionCache.get(url).getSessionFuture();
    }

    /**
     * Returns false when the url is absent, its future is null, or the connect attempt failed.
     * Note that get blocks until a pending connect attempt completes.
     */
    public static boolean isSessionOpen(String url) {
        boolean isOpen = false;
        try{
            if(sessionCache.containsKey(url)){
                Future<Session> clientSession = sessionCache.get(url).getSessionFuture();
                if (null != clientSession && clientSession.get().isOpen()) {
                    isOpen = true;
                }
            }
        } catch (ExecutionException e) {
            TRACER.warn("Error while checking websocket session");
        } catch (InterruptedException e) {
            TRACER.warn("Error while checking websocket session");
            Thread.currentThread().interrupt();
        }
        return isOpen;
    }

    /**
     * Returns the map's live key view rather than a copy, so it reflects entries added or removed
     * while the ping thread iterates.
     */
    public static Set<String> getAllSessionUrls() {
        return sessionCache.keySet();
    }

    /**
     * Expects url to be present in the cache.
     */
    public static boolean isVersionCheckCompleted(String url) {
        return sessionCache.get(url).getVersionCheck();
    }

    private static void waitUntilSessionIsOpen(String url) throws IGUASUConnectorException {
        final Condition condition = new Condition() {

            @Override
            public boolean isFulfilled(int i) {
                return WebSocketSessionCache.isSessionOpen(url);

            }

            @Override
            public void cleanUp() {

            }
        };
        // Polls isSessionOpen through CyclicChecker with a retry count of 15 and a wait argument
        // of 2; a false result means the session never reported open.
        boolean isConnectionOpen = CyclicChecker.check(condition).doRetry(15).andWait(2).start();
        if (!isConnectionOpen) {
            TRACER.warn("Unable to open websocket connection to system" + url);
            throw new IGUASUConnectorException("IGUASUConnector.info.connectionOpenTimeOut");
        }
    }

}
