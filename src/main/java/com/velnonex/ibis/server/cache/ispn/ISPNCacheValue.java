/*
 * Wraps a non-null cached value together with a mutable last-modified stamp and an optional set of
 * named attributes. Instances are created only through the static cacheValue factory, because the
 * constructor is private.
 */
package com.velnonex.ibis.server.cache.ispn;

import com.velnonex.ibis.server.cache.CacheValueAttribute;
import com.velnonex.ibis.server.cache.CacheValueWithAttributes;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * CacheValue Wrapper object. Holds the wrapped value and the lastModified time stamp of the wrapped value.
 * Further it may have informational attributes attached for indexing purposes.
 *
 * @param <T> type of the wrapped value
 */
public class ISPNCacheValue<T> implements CacheValueWithAttributes<T> {

    private final T value;
    /**
     * The -1 initializer is always replaced by the constructor; setModified can change the stamp
     * later, so it is the only mutable field.
     */
    private long modified = -1;
    private final Map<String, CacheValueAttribute> attributes;

    private ISPNCacheValue(T value, long modified, CacheValueAttribute... indexAttributes) {
        if (value == null) {
            throw new NullPointerException("Null values are unsupported.");
        }
        this.value = value;
        this.modified = modified;

        // If the first attribute is null, the whole array is treated as empty. Otherwise each
        // attribute is keyed by its name, so a duplicate name keeps the last one.
        if (indexAttributes == null || indexAttributes.length == 0 || indexAttributes[0] == null) {
            this.attributes = Collections.emptyMap();
        } else {
            this.attributes = new HashMap<String, CacheValueAttribute>(indexAttributes.length);
            for (CacheValueAttribute cva : indexAttributes) {
                attributes.put(cva.getName(), cva);
            }

        }
    }

    @Override
    public boolean hasAttributes() {
        return !attributes.isEmpty();
    }

    @Override
    public Map<String, CacheValueAttribute> getAttributes() {
        // Callers get a read-only view of the map, so they cannot change the attributes through
        // it.
        return Collections.unmodifiableMap(attributes);
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public long modified() {
        return modified;
    }

    @Override
    public T getValue() {
        return value;
    }

    public static <T> ISPNCacheValue<T> cacheValue(T value, long modified, CacheValueAttribute... attributes) {
        return new ISPNCacheValue<T>(value, modified, attributes);
    }

    @Override
    public String toString() {
        return "ISPNCacheValue{" + "value=" + value + ", modified=" + modified + '}';
    }
}
