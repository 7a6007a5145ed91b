/*
 * Wraps an Infinispan closeable iterator over ISPNCacheValue entries and hands out entries that
 * expose the unwrapped inner values. Iteration, removal and closing pass straight to the
 * underlying iterator, and next wraps each fetched entry together with the cache. Setting a value
 * on a returned entry rewraps it with the current time and writes it back through the cache; other
 * entry state calls forward to the original entry.
 */
package com.velnonex.ibis.server.cache.ispn;

import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.utils.CloseableIterator;

import org.infinispan.Cache;
import org.infinispan.container.DataContainer;
import org.infinispan.container.entries.CacheEntry;
import org.infinispan.metadata.Metadata;

/**
 * Iterator over cache entries exposing the inner values of {@link ISPNCacheValue}s.
 * Setting the value of a returned entry also puts the new value into {@link #cache}.
 *
 * @param <T> The inner cache values type.
 */
class UpdatableCacheEntryWithInnerValueIterator<T> implements CloseableIterator<CacheEntry<CacheKey, T>>,
        org.infinispan.commons.util.CloseableIterator<CacheEntry<CacheKey, T>> {

    /**
     * Cache that receives the write-back when the value of a returned entry is set.
     */
    private final Cache<CacheKey, ISPNCacheValue<T>> cache;
    /**
     * Underlying iterator; this class releases it only in close(), so callers must close this
     * iterator when done.
     */
    private final org.infinispan.commons.util.CloseableIterator<CacheEntry<CacheKey, ISPNCacheValue<T>>> iterator;

    public UpdatableCacheEntryWithInnerValueIterator(Cache<CacheKey, ISPNCacheValue<T>> cache,
                                                     org.infinispan.commons.util.CloseableIterator<CacheEntry<CacheKey, ISPNCacheValue<T>>> iterator) {
        this.cache = cache;
        this.iterator = iterator;
    }

    @Override
    public void close() {
        iterator.close();
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public CacheEntry<CacheKey, T> next() {
        CacheEntry<CacheKey, ISPNCacheValue<T>> entry = iterator.next();
        // Each call wraps the fetched entry anew; the wrapper holds no state of its own beyond the
        // cache and entry references.
        return new CacheUpdatingCacheEntryWrapper<T>(cache, entry);
    }

    @Override
    public void remove() {
        iterator.remove();
    }

    /**
     * Adapter that presents a stored ISPNCacheValue entry as an entry of its inner value type.
     * Only setValue, getValue, clone and the typed commit adapt behaviour; every other method
     * forwards unchanged to the wrapped entry.
     */
    private static class CacheUpdatingCacheEntryWrapper<T> implements  CacheEntry<CacheKey, T> {

        private final Cache<CacheKey, ISPNCacheValue<T>> cache;
        private final CacheEntry<CacheKey, ISPNCacheValue<T>> entry;

        public CacheUpdatingCacheEntryWrapper(Cache<CacheKey, ISPNCacheValue<T>> cache,
                                              CacheEntry<CacheKey, ISPNCacheValue<T>> entry) {
            this.cache = cache;
            this.entry = entry;
        }

        @Override
        public T setValue(T value) {
            // The previous wrapper is captured before it is overwritten, so its inner value can be
            // returned as Map.Entry.setValue's contract requires.
            ISPNCacheValue<T> oldValue = entry.getValue();
            // The new value is rewrapped with the current wall-clock time, so the stored timestamp
            // reflects this update rather than the original write.
            entry.setValue(ISPNCacheValue.cacheValue(value, System.currentTimeMillis()));

            // update cache
            cache.put(entry.getKey(), entry.getValue());

            // Returns null when the entry held no wrapper; otherwise returns the old inner value,
            // which may itself be null.
            return oldValue != null ? oldValue.getValue() : null;
        }

        @Override
        public void commit(DataContainer<CacheKey, T> dataContainer) {
            // The raw cast lets a container typed for inner values be passed to an entry typed for
            // wrappers; generics are erased, so no stored values are converted here.
            entry.commit((DataContainer) dataContainer);
        }

        @Override
        public T getValue() {
            // Null-safe unwrap: an entry without a wrapper reads as null instead of throwing.
            return entry.getValue() != null ? entry.getValue().getValue() : null;
        }

        @Override
        public CacheEntry<CacheKey, T> clone() {
            // The clone keeps the same cache reference, so setValue on the clone also writes back
            // to the cache.
            return new CacheUpdatingCacheEntryWrapper<T>(cache, entry.clone());
        }

        @Override
        public boolean isNull() {
            return entry.isNull();
        }

        @Override
        public boolean isChanged() {
            return entry.isChanged();
        }

        @Override
        public boolean isCreated() {
            return entry.isCreated();
        }

        @Override
        public boolean isRemoved() {
            return entry.isRemoved();
        }

        @Override
        public boolean isEvicted() {
            return entry.isEvicted();
        }

        @Override
        public boolean isValid() {
            return entry.isValid();
        }

        @Override
        public boolean isLoaded() {
            return entry.isLoaded();
        }

        @Override
        public CacheKey getKey() {
            return entry.getKey();
        }

        @Override
        public long getLifespan() {
            return entry.getLifespan();
        }

        @Override
        public long getMaxIdle() {
            return entry.getMaxIdle();
        }

        @Override
        public boolean skipLookup() {
            return entry.skipLookup();
        }

        @Override
        public void commit(DataContainer container, Metadata metadata) {
            entry.commit(container, metadata);
        }

        @Override
        public void rollback() {
            entry.rollback();
        }

        @Override
        public void setChanged(boolean changed) {
            entry.setChanged(changed);
        }

        @Override
        public void setCreated(boolean created) {
            entry.setCreated(created);
        }

        @Override
        public void setRemoved(boolean removed) {
            entry.setRemoved(removed);
        }

        @Override
        public void setEvicted(boolean evicted) {
            entry.setEvicted(evicted);
        }

        @Override
        public void setValid(boolean valid) {
            entry.setValid(valid);
        }

        @Override
        public void setLoaded(boolean loaded) {
            entry.setLoaded(loaded);
        }

        @Override
        public void setSkipLookup(boolean skipLookup) {
            entry.setSkipLookup(skipLookup);
        }

        @Override
        public boolean undelete(boolean doUndelete) {
            return entry.undelete(doUndelete);
        }

        @Override
        public Metadata getMetadata() {
            return entry.getMetadata();
        }

        @Override
        public void setMetadata(Metadata metadata) {
            entry.setMetadata(metadata);
        }

        @Override
        public String toString() {
            return entry.toString();
        }
    }

}
