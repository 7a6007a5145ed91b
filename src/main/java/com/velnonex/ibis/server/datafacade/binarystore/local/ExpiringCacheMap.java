/*
 * Presents a Guava cache with write-based expiry as a Map of cached binaries, so entries older
 * than the timeout are dropped automatically. When an entry expires, the removal listener
 * passivates it: its length is subtracted from the LocalBinaryStore's cache size and its bytes are
 * written out through the store's output stream. Every Map method forwards to the cache's asMap
 * view, and get additionally invalidates keys it finds missing.
 */
package com.velnonex.ibis.server.datafacade.binarystore.local;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryStore;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

class ExpiringCacheMap implements Map<BinaryPath, CacheBinaryData> {

    private static final IBISTracer Tracer = IBISTracer.getTracer(ExpiringCacheMap.class);

    private final Map<BinaryPath, CacheBinaryData> cacheMap;
    /**
     * The Guava cache owns expiry and removal notifications; cacheMap is its live asMap view, so
     * changes made through either are seen by both.
     */
    private final Cache<BinaryPath, CacheBinaryData> cache;
    private final LocalBinaryStore localBinaryStore;

    public ExpiringCacheMap(LocalBinaryStore localBinaryStore, long timeout, TimeUnit timeUnit) {
        this.localBinaryStore = localBinaryStore;
        this.cache = CacheBuilder.newBuilder()
                .expireAfterWrite(timeout, timeUnit)
                .removalListener(new RemovalListener<BinaryPath, CacheBinaryData>() {
                    @Override
                    public void onRemoval(RemovalNotification<BinaryPath, CacheBinaryData> removalNotification) {
                        // Only EXPIRED triggers passivation; explicit removals and replacements
                        // through put report other causes, and their size accounting is done by
                        // the code that removes or replaces the entry, such as
                        // CachingOutputStream.
                        if (removalNotification.getCause().equals(RemovalCause.EXPIRED)) {
                            passivateExpiredEntry(removalNotification.getKey(), removalNotification.getValue());
                        }
                    }
                })
                .build();

        this.cacheMap = cache.asMap();
    }

    private void passivateExpiredEntry(BinaryPath key, CacheBinaryData binaryData) {

        // Guards against a notification that carries no value.
        if (binaryData == null) {
            return;
        }

        OutputStream os = null;
        try {
            Tracer.infof("ExpiringCacheMap: entry has expired, removing it from cache; key=%s", key);
            // The size is subtracted before writing, so it is reduced even if the write then fails
            // and is only logged.
            this.localBinaryStore.addToBinaryCacheSize(-binaryData.getLength());
            // The expired bytes are rewritten through the store's own output stream, with the
            // flags given here selecting how it stores them.
            os = this.localBinaryStore.getOutputStream(EnumSet.of(BinaryStore.Flag.NO_IN_MEMORY_STORAGE, BinaryStore.Flag.SKIP_REMOVE_BEFORE_WRITE), key, false);
            os.write(binaryData.getData());
        } catch (IOException ex) {
            Tracer.error("ExpiringCacheMap: Failed to passivate " + key, ex);
        } finally {
            IOUtils.closeQuietly(os);
        }

    }

    @Override
    public int size() {
        return cacheMap.size();
    }

    @Override
    public boolean isEmpty() {
        return cacheMap.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return cacheMap.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return cacheMap.containsValue(value);
    }

    @Override
    public CacheBinaryData get(Object key) {
        CacheBinaryData res = cacheMap.get(key);
        // Guava's asMap view returns null for an expired entry without necessarily evicting it;
        // invalidate is a write on the cache, and Guava runs its cleanup during writes, which
        // delivers pending EXPIRED notifications and so starts passivation.
        if (res == null) {
            // entry is missing or has expired; invalidate it in the underlying cache
            cache.invalidate(key);
        }
        return res;
    }

    @Override
    public CacheBinaryData put(BinaryPath key, CacheBinaryData value) {
        return cacheMap.put(key, value);
    }

    @Override
    public CacheBinaryData remove(Object key) {
        return cacheMap.remove(key);
    }

    @Override
    public void putAll(Map<? extends BinaryPath, ? extends CacheBinaryData> m) {
        cacheMap.putAll(m);
    }

    @Override
    public void clear() {
        cacheMap.clear();
    }

    @Override
    public Set<BinaryPath> keySet() {
        return cacheMap.keySet();
    }

    @Override
    public Collection<CacheBinaryData> values() {
        return cacheMap.values();
    }

    @Override
    public Set<Map.Entry<BinaryPath, CacheBinaryData>> entrySet() {
        return cacheMap.entrySet();
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash code compare the entries of the live view, following the Map contract.
        return cacheMap.equals(o);
    }

    @Override
    public int hashCode() {
        return cacheMap.hashCode();
    }

}
