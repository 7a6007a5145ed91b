package com.velnonex.ibis.server.cache.binary;

import com.velnonex.ibis.server.cache.Cache;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.ArrayList;
import java.util.List;

/**
 * The BLOBGarbageCollector iterates the locally owned elements of a given cache and removes the marked ones.
 */
class BinaryGarbageCollector {

    /**
     * Type comment: Marks and sweeps one cache. Work stops early once stop() has been called.
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(BinaryGarbageCollector.class);

    /**
     * Never null. The constructor rejects null with a NullPointerException.
     */
    private final Cache<?> blobCache;
    /**
     * time in milliseconds to sleep after each cache element
     */
    private int sleepBetweenEntries = 30;
    /**
     * stores all keys of elements which are marked for removal
     */
    private List<CacheKey> markedKeys;
    /**
     * indicates whether this garbage collector is stopped (=true)
     */
    private boolean stopped;

    /**
     * creates a new BLOB garbage collector working on the given chunkCache.
     *
     * @param blobCache a cache for which marked elements will be removed
     */
    BinaryGarbageCollector(Cache<?> blobCache) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("BLOBGarbageCollector - " + blobCache);
        }
        // The cache is logged before the null check, so a null cache is logged as "null" before
        // the exception is thrown.
        if (blobCache == null) {
            throw new NullPointerException("Missing chunk cache for garbage collector.");
        }
        this.blobCache = blobCache;
    }

    /**
     * sets the amount of time to sleep during the mark process after each cache element.
     *
     * @param sleepBetweenEntries the sleeping time in milliseconds
     */
    void setSleepBetweenEntries(int sleepBetweenEntries) {
        this.sleepBetweenEntries = sleepBetweenEntries;
    }

    /**
     * iterates all locally owned cache elements, pausing briefly after each one.
     */
    void mark() {
        Tracer.debug("mark()");
        // Each run starts with a fresh list. sweep() only sees the keys collected by the latest
        // mark().
        markedKeys = new ArrayList<>();
        // Only keys owned by this node are walked, through the LOCAL_OWNER flag view.
        for (CacheKey chunkKey : blobCache.withFlags(Cache.Flag.LOCAL_OWNER).keySet()) {
            // The stop flag is checked before each key. After stop() the list holds only the keys
            // gathered so far.
            if (stopped) {
                return;
            }
            // Any failure while sleeping, including an interrupt, is swallowed so the walk goes
            // on. With the default of 30 ms, 1000 keys add about 30 seconds.
            try {
                // pause briefly to keep the load low
                Thread.sleep(sleepBetweenEntries);
            } catch (Throwable e) {
                // non critical
            }
        }
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("mark() finished - marked elements " + markedKeys.size());
        }
    }

    /**
     * removes marked cache elements from the chunk cache. Before sweep() can be executed mark() must be executed in advance.
     * If mark() was not started before a {@link UnsupportedOperationException} will be thrown
     */
    void sweep() {
        Tracer.debug("sweep()");
        // A null list means mark() has never run on this instance.
        if (markedKeys == null) {
            throw new UnsupportedOperationException("mark() must be executed before sweep()");
        }
        for (CacheKey key : markedKeys) {
            // Checked before each removal, so a stop leaves the rest of the keys in the cache.
            if (stopped) {
                return;
            }
            blobCache.remove(key);
        }
        Tracer.debug("sweep() finished");
    }

    void stop() {
        Tracer.debug("stop()");
        stopped = true;
    }

}
