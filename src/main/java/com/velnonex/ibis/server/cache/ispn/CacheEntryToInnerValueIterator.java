/*
 * Adapts an Infinispan closeable iterator of cache entries to the program's CloseableIterator,
 * unwrapping each ISPNCacheValue to its inner value as it is read. hasNext, remove and close are
 * passed straight through.
 */
package com.velnonex.ibis.server.cache.ispn;

import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.utils.CloseableIterator;

import org.infinispan.container.entries.CacheEntry;

/**
 * Iterator over cache entries returning the inner values of their {@link ISPNCacheValue}s; an
 * entry without a value gives null.
 *
 * @param <T> The inner cache values type.
 */
class CacheEntryToInnerValueIterator<T> implements CloseableIterator<T> {

    private final org.infinispan.commons.util.CloseableIterator<CacheEntry<CacheKey, ISPNCacheValue<T>>> iterator;

    CacheEntryToInnerValueIterator(org.infinispan.commons.util.CloseableIterator<CacheEntry<CacheKey, ISPNCacheValue<T>>> iterator) {
        this.iterator = iterator;
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public T next() {
        // Unwrapping happens on each call, so nothing is read ahead; a null wrapper and a wrapper
        // that holds null both give null.
        ISPNCacheValue<T> value = iterator.next().getValue();
        return value != null ? value.getValue() : null;
    }

    @Override
    public void remove() {
        iterator.remove();
    }

    @Override
    public void close() {
        // Closes the Infinispan iterator; callers must close this iterator when done, even if they
        // stop before the end.
        iterator.close();
    }
}
