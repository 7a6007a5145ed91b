package com.velnonex.ibis.server.datafacade.cache;

import com.google.common.collect.MapMaker;
import com.velnonex.ibis.server.cache.Cache;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.MembershipEvent;
import com.velnonex.ibis.server.cache.MembershipListener;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cache.configuration.PersistenceMode;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Holds info about the active CacheBasedClusterLock objects, one instance per CacheManager.
 * The lock objects are only held weakly, so they can be garbage collected
 * (otherwise this would be like a memory leak!)
 *
 */
public class CacheBasedClusterLocksManager {

    private static final IBISTracer Tracer = IBISTracer.getTracer(CacheBasedClusterLocksManager.class);

    private static final ConcurrentHashMap<CacheManager,CacheBasedClusterLocksManager> INSTANCES = new ConcurrentHashMap<CacheManager,CacheBasedClusterLocksManager>();

    // Maps each cache name to its active locks
    // ... of which the inner maps hold their values weakly, so we do not create a memory leak!

    private final Map<String,ConcurrentMap<CacheKey,CacheBasedClusterLock>> activeLocksPerCache = new HashMap<String,ConcurrentMap<CacheKey,CacheBasedClusterLock>>(1);

    CacheBasedClusterLocksManager() {

    }

    /**
     * Returns the instance for the given CacheManager, creating it on first use.
     */
    public static CacheBasedClusterLocksManager getInstance(CacheManager cm) {
        // The check skips building an instance on most calls. putIfAbsent followed by get makes
        // all callers return the same stored instance.
        if(!INSTANCES.containsKey(cm)) {
            Tracer.debug("getInstance: init new CacheBasedClusterLocksManager");
            INSTANCES.putIfAbsent(cm, new CacheBasedClusterLocksManager());
            // if another thread was faster, its instance is kept and ours is discarded
        }
        return INSTANCES.get(cm);
    }


    public void initForCache(Cache<String> cache) {
        String cacheName = getCacheName(cache);

        // Entries are keyed by cache name. The early return keeps a second call from adding
        // another membership listener, which would unlock and decrement the same locks twice when
        // a node leaves.
        if(activeLocksPerCache.containsKey(cacheName)) {
            Tracer.warnf("initForCache: already called on cache %s", cacheName);
            return; // never init twice
        }

        Tracer.debugf("init for cache '%s'", cacheName);

        // This check runs before the map and listener are registered, so a rejected cache leaves
        // no entry behind.
        if(cache.getCacheConfiguration().getPersistenceMode() != PersistenceMode.NONE) {
            throw new IllegalArgumentException("The Cache for CacheBaseClusterLock objects must not be persisted! Given cache: " + cacheName);
        }

        // look here: We do not put the Cache into the map in order to avoid memory leaks!

        ConcurrentMap<CacheKey,CacheBasedClusterLock> activeLocksMap = new MapMaker().weakValues().makeMap();
        activeLocksPerCache.put(cacheName, activeLocksMap);

        cache.getCacheManager().addListener(new MembershipListener() {

            @Override
            public void memberJoined(MembershipEvent event) { /* not important for us */}

            @Override
            public void memberLeft(MembershipEvent event) {
                NodeName origin = event.getNodeName();
                Tracer.debugf("memberLeft: removing all locks that originated on node %s", origin);
                unlockAllEntriesWithGivenOrigin(cache, origin);
            }
        });
    }

    public void removeAllLocalLocksForCache(Cache<String> cache) {
        String cacheName = getCacheName(cache);
        Tracer.debugf("removeAllLocalLocksForCache; cacheName = %s", cacheName);
        if(!activeLocksPerCache.containsKey(cacheName)) {
            return;
        }

        // This only drops local references; no lock is unlocked here.
        activeLocksPerCache.get(cacheName).clear();
    }

    private void unlockAllEntriesWithGivenOrigin(Cache<String> cache, NodeName origin) {
        String cacheName = getCacheName(cache);
        Tracer.debugf("unlockAllEntriesWithGivenOrigin: cacheName = %s, origin = %s", cacheName, origin);
        ConcurrentMap<CacheKey,CacheBasedClusterLock> locks = activeLocksPerCache.get(cacheName);

        if(locks != null) {
            for(CacheBasedClusterLock cacheBasedClusterLock : locks.values()) {
                // Only locks whose local origin is the departed node are released. Each one is
                // unlocked locally and its remote usage counter is decreased once. Locks already
                // collected from the weak map do not appear in values().
                if(cacheBasedClusterLock.getLocalLockOrigin().equals(origin)) {
                    cacheBasedClusterLock.unlockLocallyFromCallable();
                    CacheBasedClusterLock.decreaseRemoteUsageCounter(cacheBasedClusterLock);
                }
            }
        }
        Tracer.debug("unlockAllEntriesWithGivenOrigin:end");
    }

    public CacheBasedClusterLock getOrCreateCacheBasedClusterLock(Cache<String> cache, CacheKey lockKey) {
        String cacheName = getCacheName(cache);

        ConcurrentMap<CacheKey,CacheBasedClusterLock> activeLocks = getActiveLocksForCache(cacheName);

        // The guard skips computing the map size when debug output is off.
        if(Tracer.isDebugEnabled()) {
            Tracer.debugf("getOrCreateCacheBasedClusterLock: cache=%s, key=%s, activeLocks.size=%s",
                    cacheName, lockKey.getName(), activeLocks.size());
        }

        CacheBasedClusterLock cacheBasedClusterLock = activeLocks.get(lockKey);

        if(cacheBasedClusterLock == null) {
            CacheBasedClusterLock newLockObject = CacheBasedClusterLock.newYetUnregisteredInstance(cache, lockKey);

            // putIfAbsent decides which object is kept for the key. If another thread stored one
            // first, our new object is dropped and that thread's is returned, so every caller
            // shares one lock instance per key.
            CacheBasedClusterLock returnValue = activeLocks.putIfAbsent(lockKey, newLockObject);

            if(Tracer.isDebugEnabled() && returnValue == null) {
                Tracer.debugf("getOrCreateCacheBasedClusterLock: returning new Lock object; cache=%s, key=%s",
                        cacheName, lockKey.getName());
            }

            // another thread may have registered a lock for this key in the meantime

            cacheBasedClusterLock = returnValue == null ? newLockObject : returnValue;
        }

        return cacheBasedClusterLock;
    }

    /**
     * Check if the local instance of a cacheBasedClusterLock instance has already been created/registered
     * @param cache the cache object
     * @param lockKey the full key of the cacheBasedClusterLock instance as registered in the given cache
     * @return whether a local instance for the given cacheBasedClusterLock with (full) lockKey, automatically created by getOrCreateCacheBasedClusterLock already exists
     */
    public boolean isCacheBasedClusterLockAlreadyCreated(Cache<String> cache, CacheKey lockKey) {
        String cacheName = getCacheName(cache);

        Tracer.debugf("isCacheBasedClusterLockAlreadyCreated: cache=%s, key=%s'", cacheName, lockKey.getName());

        ConcurrentMap<CacheKey,CacheBasedClusterLock> activeLocks = getActiveLocksForCache(cacheName);

        return activeLocks.containsKey(lockKey);
    }

    public ConcurrentMap<CacheKey,CacheBasedClusterLock> getActiveLocksForCache(Cache<String> cache) {
        return getActiveLocksForCache(getCacheName(cache));
    }

    public ConcurrentMap<CacheKey,CacheBasedClusterLock> getActiveLocksForCache(String cacheName) {
        ConcurrentMap<CacheKey,CacheBasedClusterLock> activeLocks = activeLocksPerCache.get(cacheName);

        // The map is not created lazily here, so initForCache, which also registers the membership
        // listener, must run first.
        if(activeLocks == null) {
            throw new IllegalStateException("activeLocksPerCache not initialized - initForCache needs to be called beforehand");
        }

        return activeLocks;
    }

    /**
     * Removes CacheBasedClusterLock entry/entries from the local active locks of the given cache.
     * @param cache the cache whose active locks are cleaned up
     * @param lockKey the full key of a CacheBasedClusterLock instance, if null only using the lockKeySuffix to determine the entries that should be deleted.
     * @param lockKeySuffix suffix of a CacheBasedClusterLock instance, might be null if lockKey is not null
     */
    public void removeCacheBasedClusterLockByLockKeyOrSuffix(Cache<String> cache, String lockKey, String lockKeySuffix) {
        if(lockKey == null && lockKeySuffix == null) {
            return;
        }

        String cacheName = getCacheName(cache);
        Tracer.debugf("removeCacheBasedClusterLockByLockKeyOrSuffix: cacheName = %s, lockKey = %s; lockKeySuffix = %s", cacheName, lockKey, lockKeySuffix);
        ConcurrentMap<CacheKey,CacheBasedClusterLock> activeLocks = activeLocksPerCache.get(cacheName);

        Iterator<CacheKey> cacheKeyIterator = activeLocks.keySet().iterator();

        while (cacheKeyIterator.hasNext()) {
            CacheKey cacheKey = cacheKeyIterator.next();

            // A null lockKey never equals a name, so only the suffix applies then. For example,
            // the suffix "-x" removes both "a-x" and "b-x". Entries are only dropped from the
            // local map; no lock is unlocked.
            if(cacheKey.getName().equals(lockKey) || (lockKeySuffix != null && cacheKey.getName().endsWith(lockKeySuffix))) {
                // Removing through the key set iterator removes the entry from the map itself. The
                // concurrent map's iterator does not throw on concurrent changes.
                cacheKeyIterator.remove();
            }
        }
    }

    private String getCacheName(Cache<String> cache) {
        return cache.getCacheConfiguration().getName();
    }
}
