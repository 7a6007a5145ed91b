/*
 * Immutable record of one cache change, passed to CacheListener callbacks. Old and new values may
 * be null for creations and removals.
 */
package com.velnonex.ibis.server.cache;

/**
 * see {@link CacheListener}
 *
 * @param <T>
 */
public class CacheChangeEvent<T> {

    private final Cache<T> cache;
    private final CacheKey key;
    private final T oldValue;
    private final T newValue;
    private final boolean isOriginLocal;

    public CacheChangeEvent(Cache<T> cache, CacheKey key, T oldValue, T newValue, boolean isOriginLocal) {
        this.cache = cache;
        this.key = key;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.isOriginLocal = isOriginLocal;
    }

    /**
     * True when the change was made by this node rather than received from elsewhere, as reported
     * by the caller of the constructor.
     */
    public boolean isOriginLocal() {
        return isOriginLocal;
    }

    public Cache<T> getCache() {
        return cache;
    }

    public CacheKey getKey() {
        return key;
    }

    public T getOldValue() {
        return oldValue;
    }

    /**
     * Returns the value after the change.
     */
    public T getValue() {
        return newValue;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CacheChangeEvent [cache=");
        builder.append(cache);
        builder.append(", key=");
        builder.append(key);
        builder.append(", isOriginLocal=");
        builder.append(isOriginLocal);
        builder.append("]");
        return builder.toString();
    }

}
