/*
 * Process-wide static map from request id to IGUASUMessage. It is backed by ConcurrentHashMap so
 * that the per-frame handler threads and waiting callers can share it. An entry's presence marks a
 * request that is still awaited, and IGUASUResponseHandler replaces that entry with the received
 * response. ConcurrentHashMap rejects null keys, so passing a null request id to any lookup throws
 * NullPointerException.
 */
package com.velnonex.ibis.plugins.iguasu.websocket.message;

import com.velnonex.ibis.plugins.as4.utils.Condition;
import com.velnonex.ibis.plugins.as4.utils.CyclicChecker;
import com.velnonex.ibis.plugins.iguasu.model.IGUASUConnectorModel;
import com.velnonex.ibis.plugins.iguasu.model.IGUASUMessage;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebSocketMessageCache
{

    private final static IBISTracer TRACER = IBISTracer.getTracer(WebSocketMessageCache.class);

    private static final Map< String, IGUASUMessage > messageCache = new ConcurrentHashMap<>();

    public static boolean containsRequestId(String requestId)
    {
        return messageCache.containsKey(requestId);
    }

    public static IGUASUMessage getMessage(String requestId)
    {
        return messageCache.get(requestId);
    }

    public static void addToMessageCache(String requestId, IGUASUMessage message)
    {
        messageCache.put(requestId, message);
    }

    public static void removeFromMessageCache(String key)
    {
        messageCache.remove(key);
    }

    @SuppressWarnings("unused")
    /**
     * To wait until the iGUASU response for a given request ID is received or until the given timeout is reached.
     * 
     * @param model
     * */
    public void waitForIGUASUResponse(final String requestId, IGUASUConnectorModel model)
    {

        // The condition is fulfilled once an entry exists for the id and is flagged as a received
        // response; a waiting entry that has not been flagged keeps it unfulfilled.
        Condition condition = new Condition()
        {

            @Override
            public boolean isFulfilled(int i)
            {
                IGUASUMessage message = messageCache.get(requestId);
                return (null != message && message.isResponseReceived());
            }

            @Override
            public void cleanUp()
            {

            }
        };
        // The condition is polled through CyclicChecker with the model's request timeout and a
        // wait of 1 between tries, and the result reports whether it was ever fulfilled.
        boolean isIGUASUResponseReceived = CyclicChecker.check(condition).doRetry(model.getRequestTimeout()).andWait(1).start();
        // On a timeout only a warning is logged, and the entry is left in the cache.
        if (!isIGUASUResponseReceived)
        {
            TRACER.warn("Request timed out for the request: " + requestId);
        }
    }

    public static void clear()
    {
        messageCache.clear();
    }

}
