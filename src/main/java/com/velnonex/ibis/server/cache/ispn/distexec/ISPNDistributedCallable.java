/*
 * Adapts a CacheCallable to Infinispan's DistributedCallable, so that DefaultExecutorService can
 * serialize it and run it on cluster nodes. On the executing node, Infinispan calls setEnvironment
 * with the local Cache before it calls call. call then reaches the IBIS CacheManager through that
 * cache's manager and runs the wrapped callable. Only the wrapped callable travels with the
 * object: the cache field is transient and is null until setEnvironment runs.
 */
package com.velnonex.ibis.server.cache.ispn.distexec;

import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.distexec.CacheCallable;
import com.velnonex.ibis.server.cache.ispn.ISPNCacheManager;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.Serializable;
import java.util.Set;

import org.infinispan.Cache;
import org.infinispan.distexec.DistributedCallable;
import org.infinispan.lifecycle.ComponentStatus;

/**
 * Wraps a {@link CacheCallable} as an Infinispan {@link DistributedCallable}.
 * 
 * @param <CV> cache value type
 * @param <T> result type
 */
class ISPNDistributedCallable<CV, T> implements DistributedCallable<CacheKey, CV, T>, Serializable
{
    private static final IBISTracer Tracer = IBISTracer
            .getTracer(ISPNDistributedCallable.class);

    private static final long serialVersionUID = 1L;

    private transient Cache<CacheKey, CV> cache;

    /**
     * Serialized together with this object, so the wrapped callable has to survive Java
     * serialization.
     */
    private final CacheCallable<T> cacheCallable;

    public ISPNDistributedCallable(CacheCallable<T> cacheCallable)
    {
        this.cacheCallable = cacheCallable;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.infinispan.distexec.DistributedCallable#setEnvironment(org.infinispan
     * .Cache, java.util.Set)
     */
    public void setEnvironment(Cache<CacheKey, CV> cache, Set<CacheKey> inputKeys)
    {
        // Only the cache is kept; inputKeys are ignored because the wrapped callable works through
        // the CacheManager instead.
        this.cache = cache;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.concurrent.Callable#call()
     */
    @Override
    public T call() throws Exception
    {
        // Assumes the Infinispan manager is an ISPNCacheManager.IBISCacheManager, and this lookup
        // happens before the running check.
        CacheManager cm = ((ISPNCacheManager.IBISCacheManager) this.cache.getCacheManager()).getCacheManager();

        // When the cache is stopping or not yet started, the callable is skipped and null becomes
        // this node's result.
        if (cache.getStatus() != ComponentStatus.RUNNING)
        {
            Tracer
                    .debug("Cache not running - skipping invocation of Callable "
                            + this.cacheCallable + " on cache " + this.cache);
            return null;
        }
        try
        {
            return this.cacheCallable.call(cm);
        }
        catch (Exception ex)
        {
            // Avoid logging an error for failed ImportData operations.
            if (!(ex instanceof VelnonexException)
                    || !"ImportData".equals(((VelnonexException) ex).getErrorKey()))
            {
                Tracer.error("error invoking Callable " + this.cacheCallable
                        + " on cache " + this.cache, ex);
            }
            // Rethrows in every case, so the executor reports the failure; only the log entry
            // depends on the ImportData key.
            throw ex;
        }
    }

    @Override
    public String toString()
    {
        return "ISPNCallable{cacheCallable=" + this.cacheCallable + '}';
    }
}
