/*
 * Maps a correlation id, the JMS message ID of a sent request, to the future that will receive its
 * response, held in a Guava cache capped at 1000 entries. A sender registers a future under that
 * id and a response handler later looks it up by the same id. getMonitor exposes the cache itself
 * as a lock object, so a sender can make sending and registering one atomic step.
 */
package com.velnonex.ibis.plugins.as4.mediator.api;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalNotification;
import com.velnonex.ibis.plugins.as4.mediator.AS4Message;
import com.velnonex.ibis.plugins.as4.mediator.GenericMessageFuture;
import com.velnonex.ibis.utils.IBISTracer;

public class CallbackRegistry {

    private static IBISTracer TRACER = IBISTracer.getTracer(CallbackRegistry.class);

    private static final int MAXAS4CACHEENTRIES = 1000;

    /**
     * key is the JMS message ID of the sent request
     */
    private final Cache<String, GenericMessageFuture<AS4Message>> callbacks;

    public CallbackRegistry() {
        // The removal listener runs for every removal, including size eviction past 1000 entries
        // and replacement of an existing key, and logs the removed key.
        this.callbacks = CacheBuilder.newBuilder()
                .maximumSize(MAXAS4CACHEENTRIES)
                .removalListener((RemovalNotification<String, GenericMessageFuture<AS4Message>> removalNotification) -> {
                    TRACER.warn("Removed the entry from cache after : "
                            + 1000 + "entries, Removed key is: " + removalNotification.getKey());
                }).build();
    }

    public void registerCallback(String correlationId, GenericMessageFuture<AS4Message> callback) {
        callbacks.put(correlationId, callback);
    }

    public GenericMessageFuture<AS4Message> getCallback(String correlationId) {
        // Reads through the map view, so an unknown id returns null without creating an entry.
        return callbacks.asMap().get(correlationId);
    }

    public Object getMonitor() {
        return callbacks;
    }

    public boolean containsKey(String correlationId) {
        return callbacks.asMap().containsKey(correlationId);
    }
}
