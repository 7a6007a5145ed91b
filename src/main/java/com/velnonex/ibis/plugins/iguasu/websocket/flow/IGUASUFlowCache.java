/*
 * Stores the flows JSON received for each IGUASU URL in a static concurrent map, so code that
 * needs flows can wait until a response handler adds them. waitForListeners only polls for the
 * key. On timeout it logs a warning and returns normally, so callers must still check contains or
 * handle a null from get.
 */
package com.velnonex.ibis.plugins.iguasu.websocket.flow;

import com.google.gson.JsonObject;
import com.velnonex.ibis.plugins.as4.utils.Condition;
import com.velnonex.ibis.plugins.as4.utils.CyclicChecker;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IGUASUFlowCache {

    private static final IBISTracer TRACER = IBISTracer.getTracer(IGUASUFlowCache.class);

    private static final Map<String, JsonObject> flowCache = new ConcurrentHashMap<>();

    private IGUASUFlowCache() {

    }

    public static void add(final String url, final JsonObject flows) {
        flowCache.put(url, flows);
    }

    public static boolean contains(final String url) {
        return flowCache.containsKey(url);
    }

    public static JsonObject get(final String url) {
        return flowCache.get(url);
    }

    public static void remove(final String url) {
        flowCache.remove(url);
    }

    public static void clear() {
        flowCache.clear();
    }

    public static int size() {
        return flowCache.size();
    }

    public static void waitForListeners(final String url, final int timout) {
        final Condition condition = new Condition() {
            @Override
            public boolean isFulfilled(int i) {
                return flowCache.containsKey(url);
            }

            @Override
            public void cleanUp() {

            }
        };
        // timout is passed as the retry count, with a wait argument of 1, so a larger value
        // lengthens how long polling continues.
        boolean isIGUASUResponseReceived = CyclicChecker.check(condition).doRetry(timout).andWait(1).start();
        if(!isIGUASUResponseReceived){
            TRACER.warn("The request timed out. Unable to get flows from IGUASU.");
        }
    }
}
