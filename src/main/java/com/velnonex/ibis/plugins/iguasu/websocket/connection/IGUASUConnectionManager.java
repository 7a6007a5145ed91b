/*
 * Runs two background schedules for IGUASU websocket connections and tears down the shared caches
 * on stop. start schedules a connection polling task every 60 seconds and a ping-pong task every
 * 10 seconds, both first running after 60 seconds. stop clears the session, message and flow
 * caches and then shuts down both schedulers.
 */
package com.velnonex.ibis.plugins.iguasu.websocket.connection;

import com.velnonex.ibis.plugins.iguasu.websocket.connection.pingpong.IGUASUPingPongThread;
import com.velnonex.ibis.plugins.iguasu.websocket.connection.session.WebSocketSessionCache;
import com.velnonex.ibis.plugins.iguasu.websocket.flow.IGUASUFlowCache;
import com.velnonex.ibis.plugins.iguasu.websocket.message.WebSocketMessageCache;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This class contains all management methods for IGUASU connection manager.
 */
public class IGUASUConnectionManager {

    private static final IBISTracer TRACER = IBISTracer.getTracer(IGUASUConnectionManager.class);
    /**
     * A single thread per scheduler means a slow run delays the next one instead of overlapping
     * it.
     */
    private final ScheduledExecutorService connectionCheckScheduler = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService pingPongScheduler = Executors.newSingleThreadScheduledExecutor();


    /**
     * Initiate and prepare for start connection manager
     */
    public void start() {
        connectionCheckScheduler.scheduleAtFixedRate(new IGUASUConnectionPollingThread(), 60L, 60L, TimeUnit.SECONDS);
        // Initial delay 60 s, then every 10 s, so the first ping-pong run and the first polling
        // run are both due at the 60 s mark.
        pingPongScheduler.scheduleAtFixedRate(new IGUASUPingPongThread(), 60L, 10L, TimeUnit.SECONDS);
    }

    /**
     * Stop and clear the cache for sessions
     */
    public void stop() {
        TRACER.debug("Initiating for destroy cache and socket client");
        WebSocketSessionCache.destroy();
        WebSocketMessageCache.clear();
        IGUASUFlowCache.clear();
        // shutdown lets a running task finish but starts no new ones; calling start again
        // afterwards makes scheduleAtFixedRate throw RejectedExecutionException.
        connectionCheckScheduler.shutdown();
        pingPongScheduler.shutdown();
    }

}
