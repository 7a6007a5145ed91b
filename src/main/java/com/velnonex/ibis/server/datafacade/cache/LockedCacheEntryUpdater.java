package com.velnonex.ibis.server.datafacade.cache;

import com.velnonex.ibis.server.cache.Cache;
import com.velnonex.ibis.server.cache.CacheKey;

/**
 * Cache action which gets the previous value of the given entry, calls {@link #getNewValue(Object)} to produce a new
 * value, and places the new value to the cache with put().<br>
 * <p>
 * This action is executed using {@link #lockAndPerform()}, which locks the given cache entry.
 * <p>
 * This method can also be used to delete a cache entry by returning null in {@link #getNewValue(Object)}
 *
 *
 * @param <T> the type of object in the cache
 */
public abstract class LockedCacheEntryUpdater<T> extends LockedCacheEntryAction<T> {

    /**
     * Set to true when a new value was put to the cache.
     */
    private boolean updatePerformed;

    /**
     * See {@link LockedCacheEntryAction#LockedCacheEntryAction(String, Cache, CacheKey)}.
     *
     * @param name this action, for debugging purposes
     * @param cache the underlying cache, must support transactions
     * @param key the cache key to protect
     */
    public LockedCacheEntryUpdater(String name, Cache<T> cache, CacheKey key) {
        super(name, cache, key);
    }

    /**
     * Needs to be implemented for this action to do some work. Called under that lock of the given key while
     * {@link #lockAndPerform()} is executing. The previous value of the object for the given key is passed.
     *
     * @param oldValue the value retrieved from the cache before doing the update
     *
     * @return a new value to put to the cache for the given entry, or null if the entry should be deleted from the
     *         cache
     */
    protected abstract T getNewValue(T oldValue);

    /**
     * Called to determine whether an update should be performed at all. Default implementation returns true, i.e. a
     * put is always done. Override to change this behavior.
     * <p>
     * Called under lock. A typical usage of this method is to check if some flags on the object are already set (e.g.
     * dirty flags) and skip the put operation if everything is already as expected.<br>
     *
     * @param oldValue the old value from the cache
     * @return true if a put(newValue) should be done to save the new value to the cache, false to skip this put
     */
    protected boolean shouldUpdate(T oldValue) {
        return true;
    }

    /**
     * @return true if a value was put to or removed from the cache, false if {@link #shouldUpdate(Object)} returned
     *         false or no update was done yet
     */
    public boolean isUpdatePerformed() {
        return updatePerformed;
    }

    /**
     * Gets the old value from the cache, if needed calls {@link #getNewValue(Object)} to produce a new value to store
     * in the cache with put().
     */
    @Override
    protected void perform() {
        // Read inside the transaction while the key lock is held, so no other locked update can
        // change the value before the put or remove.
        T oldValue = getCache().get(getKey());

        // When this returns false, the entry is left untouched and updatePerformed keeps its
        // value. lockAndPerform() still commits the transaction.
        if (shouldUpdate(oldValue)) {
            T newValue = getNewValue(oldValue);

            // A null new value removes the entry. When the entry was already absent, the remove
            // has no effect, but updatePerformed is still set.
            if (newValue != null) {
                getCache().withFlags(Cache.Flag.IGNORE_RETURN_VALUES).put(getKey(), newValue);
            } else {
                getCache().withFlags(Cache.Flag.IGNORE_RETURN_VALUES).remove(getKey());
            }
            // Set to true here and never reset, so an instance that is reused keeps reporting true
            // after its first update.
            updatePerformed = true;
        }
    }
}
