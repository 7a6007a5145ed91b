package com.velnonex.ibis.server.datafacade.cache.removal;

import com.velnonex.ibis.server.cache.Cache;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryStore;
import com.velnonex.ibis.utils.CloseableIterable;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.collections.map.MultiValueMap;

/**
 * Removes the least recently modified entries first. Entries are grouped by last-modified
 * timestamp and the groups are visited in ascending order.
 */
public class RemoveLocalLRMStrategy implements LimitStrategy {

    protected static final IBISTracer Tracer = IBISTracer.getTracer(RemoveLocalLRMStrategy.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public void limitCache(Cache<?> cache, int maxEntries) {
        // Example: 10 entries with maxEntries 7 gives 3 to remove. Zero or a negative value means
        // the target is already within the limit.
        int numToRemove = cache.size() - maxEntries;
        if (numToRemove > 0) {
            // The full key scan and sort only happen when something must go.
            MultiValueMap sortedCacheKeys = sortCacheKeys(cache);

            Set multiCacheKeys = sortedCacheKeys.entrySet();
            Iterator iterator = multiCacheKeys.iterator();
            Map.Entry entry;
            List<CacheKey> values;
            int valuesSize;
            for (; iterator.hasNext(); ) {
                entry = (Map.Entry) iterator.next();
                values = (List<CacheKey>) entry.getValue();
                valuesSize = values.size();
                // remove values <numToRemove> then from next time variable
                // number of values exist
                int numToRemoveForKey = valuesSize <= numToRemove ? valuesSize : numToRemove;
                // Example: 3 to remove, with groups of 2 and 4 keys. Both keys of the older group
                // go, then 1 key of the next.
                for (int i = 0; i < numToRemoveForKey; i++) {
                    CacheKey cacheKey = values.get(i);
                    try {
                        // A failed removal is only logged and still counts toward the quota, so
                        // the cache may keep more than maxEntries.
                        cache.remove(cacheKey);
                    } catch (Exception ex) {
                        Tracer.warn("Missing cache entry key=" + cacheKey);
                    }
                    numToRemove--;
                }
                // Stop as soon as the quota is met, so newer timestamp groups stay untouched.
                if (numToRemove <= 0)
                    return;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void limitBinaryStore(BinaryStore binaryStore, int maxEntries) {
        int numToRemove = binaryStore.getBinaryPaths().size() - maxEntries;
        if (numToRemove > 0) {

            MultiValueMap sortedValues = sortBinaryStoreKeys(binaryStore);
            Set multiBinaryStoreEntries = sortedValues.entrySet();

            Iterator iterator = multiBinaryStoreEntries.iterator();
            Map.Entry entry;
            List<BinaryPath> values;
            int valuesSize;
            for (; iterator.hasNext(); ) {
                entry = (Map.Entry) iterator.next();
                values = (List<BinaryPath>) entry.getValue();
                valuesSize = values.size();
                // remove values <numToRemove> then from next time variable
                // number of values exist
                int numToRemoveForKey = valuesSize <= numToRemove ? valuesSize : numToRemove;
                for (int i = 0; i < numToRemoveForKey; i++) {
                    BinaryPath path = values.get(i);
                    try {
                        // As with the cache, a failure is logged but still counted, so more than
                        // maxEntries paths may remain.
                        binaryStore.remove(path);
                    } catch (Exception ex) {
                        Tracer.warn("Missing binary store entry path" + path);
                    }
                    numToRemove--;
                }
                if (numToRemove <= 0)
                    return;
            }
        }
    }

    /**
     * takes the keys of the cache and sorts all keys by their
     * last-modified timestamp in an ascending order
     *
     * @param cache as {@link Cache}
     * @return MultiValueMap containing mapping between lasModified
     * timestamp and all corresponding keys
     */
    @SuppressWarnings("unchecked")
    private MultiValueMap sortCacheKeys(Cache<?> cache) {
        MultiValueMap time2MultiCacheKeys = getMultiValueMap();

        // try-with-resources closes the key iterable even if getModified throws.
        try (CloseableIterable<CacheKey> cacheKeys = cache.keysIterable()) {
            for (CacheKey key : cacheKeys) {
                // sort key by lastModified
                Long modified = cache.getModified(key);
                // A null timestamp cannot be a key of the naturally ordered TreeMap. Keys with
                // equal timestamps share one list, in iteration order.
                time2MultiCacheKeys.put(modified, key);
            }
        }
        return time2MultiCacheKeys;
    }

    /**
     * takes the keys of the binary store and sorts all keys by their
     * last-modified timestamp in an ascending order
     *
     * @param binaryStore as {@link BinaryStore}
     * @return MultiValueMap containing mapping between lasModified
     * timestamp and all corresponding paths
     */
    @SuppressWarnings("unchecked")
    private MultiValueMap sortBinaryStoreKeys(BinaryStore binaryStore) {
        MultiValueMap time2MultiBinaryStorePath = getMultiValueMap();

        for (BinaryPath path : binaryStore.getBinaryPaths()) {
            Long modified = binaryStore.lastModified(path);
            time2MultiBinaryStorePath.put(modified, path);
        }
        return time2MultiBinaryStorePath;
    }

    /**
     * Generates a MultiValueMap with any object as key
     * and all objects related to this key as stored values.
     * Sorts the keys of the map in an ascending order.
     *
     * @return MultiValueMap
     */
    private MultiValueMap getMultiValueMap() {
        // TreeMap orders the Long timestamps ascending, oldest first. ArrayList as the value
        // collection is what lets callers cast values to List and use get(i).
        SortedMap<Long, Object> time2CacheKeys = new TreeMap<Long, Object>();
        return MultiValueMap.decorate(time2CacheKeys, ArrayList.class);
    }
}
