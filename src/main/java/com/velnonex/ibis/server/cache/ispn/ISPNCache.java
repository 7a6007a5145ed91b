/*
 * Adapts an Infinispan cache, keyed by CacheKey and holding ISPNCacheValue wrappers, to the
 * project's own cache interface, so callers see plain values and attributes. Reads, writes and
 * removes run through RetryOperation, and writes wait for the manager's member sync first. When
 * eventing is configured, each write or remove builds a DistributedEvent; inside an active
 * transaction it is queued per thread id in transactionalEventStorage and sent only after commit,
 * otherwise it is sent at once through the manager's distributed executor, and each receiving node
 * fires its local listeners. Bulk reads stream the underlying entry set through key-value filters,
 * which the LOCAL_OWNER flag can narrow to entries this node owns primarily, and return closeable
 * wrappers the caller must close. start() must run before use, and stop() also shuts down the key
 * affinity service, which is created lazily.
 */
package com.velnonex.ibis.server.cache.ispn;

import com.velnonex.ibis.server.cache.AbstractCache;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.cache.CacheKeyValueFilter;
import com.velnonex.ibis.server.cache.CacheListener;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.CacheMissException;
import com.velnonex.ibis.server.cache.CacheValueAttribute;
import com.velnonex.ibis.server.cache.CacheValueWithAttributes;
import com.velnonex.ibis.server.cache.DecoratedCache;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cache.configuration.CacheConfiguration;
import com.velnonex.ibis.server.cache.distexec.CacheCallable;
import com.velnonex.ibis.server.cache.distexec.DistributedExecutorService;
import com.velnonex.ibis.server.cache.distexec.DistributedTaskBuilder;
import com.velnonex.ibis.server.cluster.RemoteOperationsLoggingUtil;
import com.velnonex.ibis.server.database.wrapping.RetryStatementExecutor;
import com.velnonex.ibis.server.lifecyle.LifecycleStatus;
import com.velnonex.ibis.server.lifecyle.LifecycleSupport;
import com.velnonex.ibis.utils.CloseableIterable;
import com.velnonex.ibis.utils.CollectionUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.concurrent.NamedThreadFactory;
import com.velnonex.ibis.xsltext.Misc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.infinispan.Cache;
import org.infinispan.IllegalLifecycleStateException;
import org.infinispan.affinity.KeyAffinityService;
import org.infinispan.affinity.KeyAffinityServiceFactory;
import org.infinispan.affinity.KeyGenerator;
import org.infinispan.commons.util.CloseableIterator;
import org.infinispan.commons.util.Closeables;
import org.infinispan.configuration.cache.SingleFileStoreConfiguration;
import org.infinispan.configuration.cache.StoreConfiguration;
import org.infinispan.container.entries.CacheEntry;
import org.infinispan.distribution.DistributionManager;
import org.infinispan.factories.ComponentRegistry;
import org.infinispan.filter.AbstractKeyValueFilterConverter;
import org.infinispan.filter.AcceptAllKeyValueFilter;
import org.infinispan.filter.CacheFilters;
import org.infinispan.filter.KeyValueFilter;
import org.infinispan.filter.KeyValueFilterConverter;
import org.infinispan.interceptors.locking.ClusteringDependentLogic;
import org.infinispan.lifecycle.ComponentStatus;
import org.infinispan.metadata.Metadata;
import org.infinispan.persistence.spi.StoreUnavailableException;
import org.infinispan.remoting.transport.Address;
import org.infinispan.remoting.transport.jgroups.JGroupsAddress;
import org.infinispan.transaction.LockingMode;
import org.infinispan.util.concurrent.TimeoutException;
import org.infinispan.util.concurrent.locks.LockManager;

@SuppressWarnings({"ConstantConditions", "unchecked", "rawtypes"})
public class ISPNCache<T> extends AbstractCache<T> {

  // One tracer is shared by all instances and by the nested helpers, including RetryOperation's
  // retry warnings.
  private final static IBISTracer Tracer = IBISTracer.getTracer(ISPNCache.class);

  // Fragment shared by the retry descriptions and the duration log lines, so that every message
  // names the key the same way.
  private final static String WITH_KEY = " with key '";
  private final static String CACHE_IS_NOT_TRANSACTIONAL = "Cache is not transactional.";

  // Looks up the named cache on the manager's underlying Infinispan manager, with createIfAbsent
  // set to true, but does not start it; start() does that. The event queue starts empty here, so
  // the field can stay final.
  ISPNCache(CacheConfiguration<T> configuration, ISPNCacheManager cacheManager) {
    cache = cacheManager.getISPNCacheManager().getCache(configuration.getName(), true);
    this.configuration = configuration;
    this.cacheManager = cacheManager;
    transactionalEventStorage = new ConcurrentHashMap<>();
  }

  private final LifecycleSupport lifecycleSupport = new LifecycleSupport(this);

  private final CacheConfiguration<T> configuration;
  private final Cache<CacheKey, ISPNCacheValue<T>> cache;
  private final ISPNCacheManager cacheManager;
  // Maps a thread id to the events that thread produced inside its still-open transaction.
  // commit() and rollback() find the list by the calling thread's id, so a transaction must be
  // committed or rolled back on the thread that did its writes. Otherwise its events are never
  // looked up again.
  private final ConcurrentHashMap<Long, List<DistributedEvent<T>>> transactionalEventStorage;

  // Stays null until the first generateLocalAffineKey() call, and stop() only tears it down if it
  // exists. Once built it is never replaced, even when it holds no service, so the lazy set-up
  // runs at most once.
  private KeyAffinityServiceWrapper keyAffinityServiceWrapper = null;

  @Override
  public LifecycleStatus getStatus() {
    return lifecycleSupport.getStatus();
  }

  @Override
  public void start() {
    // The status changes bracket the Infinispan start, so getStatus() reports startup while the
    // underlying cache comes up.
    lifecycleSupport.beginStartup();
    cache.start();
    lifecycleSupport.finishStartup();
  }

  @Override
  public void stop() {
    Tracer.debug("Stopping cache " + this);
    lifecycleSupport.beginStop();
    // The affinity service pulls keys from this cache on its own thread, so it is stopped before
    // the cache beneath it.
    if (keyAffinityServiceWrapper != null) {
      keyAffinityServiceWrapper.stop();
    }
    super.stop();
    Tracer.debug("Stop internal ISPN cache");
    // If Infinispan's status forbids a stop, the code only warns and goes on, so finishStop()
    // still runs and this wrapper reports itself stopped.
    if (cache.getStatus().stopAllowed()) {
      cache.stop();
    } else {
      Tracer.warn("Internal cache cannot be stopped because of state " + cache.getStatus().name());
    }
    lifecycleSupport.finishStop();
    Tracer.debug("Cache stopped.");
  }

  @Override
  public com.velnonex.ibis.server.cache.Cache<T> withFlags(Flag... flags) {
    if (flags == null || flags.length == 0) {
      // no decoration is necessary
      return this;
    }
    return new DecoratedCache<>(this, flags);
  }


  @Override
  public CacheKey generateLocalAffineKey() {
    // In distributed mode the affinity service hands out a pregenerated key that maps to this
    // node's address. Otherwise the service is null and a key is built from a fresh guid.
    KeyAffinityService<CacheKey> keyAffinityService = getKeyAffinityService();
    return keyAffinityService != null ? keyAffinityService.getKeyForAddress(cacheManager.getISPNCacheManager().getAddress()) :
            CacheKey.cacheKey(Misc.guid());
  }

  private KeyAffinityService<CacheKey> getKeyAffinityService() {
    // Double-checked set-up: the field is read once into a local, and only a null result takes the
    // lock and checks again. Two racing callers therefore build one wrapper. The wrapper exists
    // even when it holds no service, so later calls skip the lock.
    KeyAffinityServiceWrapper wrapper = keyAffinityServiceWrapper;
    if (wrapper == null) {
      synchronized (this) {
        if (keyAffinityServiceWrapper == null) {
          keyAffinityServiceWrapper = initKeyAffinityServiceWrapper();
        }
        wrapper = keyAffinityServiceWrapper;
      }
    }
    return wrapper.getKeyAffinityService();
  }

  private KeyAffinityServiceWrapper initKeyAffinityServiceWrapper() {
    Tracer.debug("initKeyAffinityServiceWrapper");

    ExecutorService executorService;
    KeyAffinityService<CacheKey> keyAffinityService;
    // Only distributed caches get an affinity service. It runs on its own single named thread,
    // makes guid keys, keeps those that land on the local node and buffers up to 1000 of them.
    if (cache.getAdvancedCache().getCacheConfiguration().clustering().cacheMode().isDistributed()) {
      executorService = Executors.newSingleThreadExecutor(new NamedThreadFactory(ISPNCache.class));
      keyAffinityService = KeyAffinityServiceFactory.newLocalKeyAffinityService(cache, new KeyGenerator<CacheKey>() {
        @Override
        public CacheKey getKey() {
          return CacheKey.cacheKey(Misc.guid());
        }
      }, executorService, 1000);
    } else {
      // Non-distributed caches still get a wrapper with null members, which marks set-up as done
      // and makes stop() a no-op.
      executorService = null;
      keyAffinityService = null;
    }
    return new KeyAffinityServiceWrapper(keyAffinityService, executorService);
  }

  public Cache<CacheKey, ISPNCacheValue<T>> getISPNCache() {
    return cache;
  }

  @Override
  public ISPNCacheManager getCacheManager() {
    return cacheManager;
  }

  @Override
  public CacheConfiguration<T> getCacheConfiguration() {
    return configuration;
  }

  @Override
  public void addListener(CacheListener<T> listener) {
    // Events are only built when eventing is configured, so a listener on any other cache is
    // rejected here rather than never being called.
    if (!getCacheConfiguration().isEventing()) {
      throw new IllegalStateException("Eventing is unsupported.");
    }
    listeners.add(listener);
  }

  @Override
  public void removeListener(CacheListener<T> listener) {
    listeners.remove(listener);
  }

  public Transaction begin() throws NotSupportedException, SystemException {
    if (cache.getAdvancedCache().getTransactionManager() == null) {
      throw new UnsupportedOperationException(CACHE_IS_NOT_TRANSACTIONAL);
    }
    // begin() binds the transaction to the calling thread, so the returned Transaction is the one
    // that thread's later operations join.
    cache.getAdvancedCache().getTransactionManager().begin();
    return cache.getAdvancedCache().getTransactionManager().getTransaction();
  }

  @Override
  public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, IllegalStateException, SystemException {
    if (cache.getAdvancedCache().getTransactionManager() == null) {
      throw new IllegalStateException(CACHE_IS_NOT_TRANSACTIONAL);
    }
    try {
      // Queued events are sent only after the commit returns normally. If commit throws, for
      // example because of a rollback, the loop is skipped and the finally block drops the queue,
      // so listeners never hear of the writes.
      cache.getAdvancedCache().getTransactionManager().commit();
      List<DistributedEvent<T>> events = transactionalEventStorage.get(Thread.currentThread().getId());
      if (events != null) {
        for (DistributedEvent<T> distributedEvent : events) {
          distributeEvent(distributedEvent);
        }
      }
    } catch (StoreUnavailableException storeEx) {
      Tracer.warn("Cause is Store Unavailable for commit");
    } finally {
      // The queue is dropped on every outcome, so a thread that later begins a new transaction
      // starts with an empty list.
      transactionalEventStorage.remove(Thread.currentThread().getId());
    }
  }

  @Override
  public void rollback() throws IllegalStateException, SecurityException, SystemException {
    if (cache.getAdvancedCache().getTransactionManager() == null) {
      throw new IllegalStateException(CACHE_IS_NOT_TRANSACTIONAL);
    }
    try {
      // A rollback drops the thread's queued events without sending them, because the writes they
      // describe never took effect.
      cache.getAdvancedCache().getTransactionManager().rollback();
    } catch (StoreUnavailableException storeEx) {
      Tracer.warn("Cause is Store Unavailable for rollback");
    } finally {
      transactionalEventStorage.remove(Thread.currentThread().getId());
    }
  }

  public TransactionManager getTransactionManager() {
    return cache.getAdvancedCache().getTransactionManager();
  }

  @Override
  public boolean lock(CacheKey... keys) {
    if (cache.getAdvancedCache().getTransactionManager() == null) {
      throw new IllegalStateException(CACHE_IS_NOT_TRANSACTIONAL);
    }
    // Explicit locks need a pessimistic transactional cache. Optimistic mode acquires its locks at
    // commit, so locking here is refused outright.
    if (cache.getCacheConfiguration().transaction().lockingMode() == LockingMode.OPTIMISTIC) {
      throw new IllegalStateException("Explicit locking not allowed in OPTIMISTIC transactions.");
    }
    // Lock and write calls wait for the manager's member sync first, so they run against a settled
    // member view.
    waitForCacheRPCManagerMembersSync();

    try {
      return getISPNCache().getAdvancedCache().lock(keys);

    } catch (TimeoutException te) {

      // exception in lock acquisition is signaled to caller through return value.
      // we should not print the stack trace in this case, to keep the logs clean,
      // which don't contain lots of caller problems as errors.

      Tracer.warnf("lock acquisition failed for cache %s with keys %s: %s", this, Arrays.toString(keys), te.getMessage());

      return false;

    } catch (Exception ex) {

      // lock errors (timeout) are just returned to caller via lock() return value.
      // all other errors are unexpected: report them to caller via runtime exception.

      Tracer.errorf(ex, "Error invoking lock() on cache %s with keys %s", this, Arrays.toString(keys));

      throw new RuntimeException(ex);
    }
  }


  @Override
  public Map<String, CacheValueAttribute> getAttributes(CacheKey key) {
    // A missing entry yields an empty map rather than null, so callers can iterate the result
    // without a check.
    ISPNCacheValue<T> cv = cache.get(key);
    return cv == null ? Collections.<String, CacheValueAttribute>emptyMap() : cv.getAttributes();
  }

  @Override
  public String getAttributeValue(CacheKey key, String attributeName) {
    // The name is checked before any lookup, so a null name throws even when the key is absent.
    if (attributeName == null) {
      throw new NullPointerException("attributeName");
    }
    ISPNCacheValue<T> cv = cache.get(key);
    // Returns null in three cases: no entry, an entry without attributes, or no attribute of that
    // name.
    if (cv == null || !cv.hasAttributes()) {
      return null;
    }
    Map<String, CacheValueAttribute> attributes = cv.getAttributes();
    if (!attributes.containsKey(attributeName)) {
      return null;
    }
    return attributes.get(attributeName).getValue();
  }

  @Override
  public CacheValueAttribute setAttributeValue(CacheKey key, CacheValueAttribute attribute) throws CacheMissException {
    if (key == null) {
      throw new NullPointerException("key");
    }
    if (attribute == null) {
      throw new NullPointerException("attribute");
    }
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("setAttributeValue " + key + " " + attribute);
    }

    // Read, copy and write. The stored value is kept, the modified time becomes now and the
    // attribute map is rebuilt with the new attribute. Example: stored attributes {a, b} plus a
    // new b' give {a, b'}, and the old b is returned.
    ISPNCacheValue<T> cv = cache.get(key);
    if (cv == null) {
      throw new CacheMissException(key);
    }
    CacheValueAttribute oldCacheValueAttribute = null;
    // A fresh map is filled so the attributes of the value just read are never changed in place.
    Map<String, CacheValueAttribute> attributes = new HashMap<>();
    if (cv.hasAttributes()) {
      attributes.putAll(cv.getAttributes());
      oldCacheValueAttribute = attributes.get(attribute.getName());
    }
    attributes.put(attribute.getName(), attribute);
    ISPNCacheValue<T> newCacheValue = ISPNCacheValue.cacheValue(
            cv.getValue(),
            new Date().getTime(),
            attributes.values().toArray(new CacheValueAttribute[attributes.size()])
    );
    // The old value was already read above, so IGNORE_RETURN_VALUES saves fetching it again. This
    // write does not go through RetryOperation and raises no event.
    cache.getAdvancedCache().withFlags(org.infinispan.context.Flag.IGNORE_RETURN_VALUES).put(key, newCacheValue);

    return oldCacheValueAttribute;
  }

  @Override
  public long getModified(CacheKey key) {
    ISPNCacheValue<T> cv = cache.get(key);
    // Returns -1 when the key is absent, so callers can tell a missing entry from a real
    // timestamp.
    return cv == null ? -1 : cv.modified();
  }

  @Override
  protected CacheValueWithAttributes<T> putOrPutIfAbsentInternal(final CacheKey key,
                                                                 final ISPNCacheValue<T> value,
                                                                 final EnumSet<Flag> flags,
                                                                 final boolean putIfAbsent) {
    // Both the wrapper and the value inside it must be non-null, since a null inner value cannot
    // be stored.
    if (value == null || value.getValue() == null) {
      throw new NullPointerException("null values are unsupported (key=" + key + ")");
    }

    long time = System.currentTimeMillis();

    // The write runs inside RetryOperation, which calls call() again after transient failures.
    // description() only feeds the retry warnings.
    RetryOperation<ISPNCacheValue<T>> retryOperation = new RetryOperation<ISPNCacheValue<T>>() {
      @Override
      protected String description() {
        return (putIfAbsent ? "putIfAbsent() " : "put() ") + " on cache " + getConfigName() + WITH_KEY + key + '\'';
      }

      @Override
      protected ISPNCacheValue<T> call() {

        ISPNCacheValue<T> ispnCacheValue = null;

        // Waits again on each attempt, so a retry after a membership change also starts once the
        // view has settled.
        waitForCacheRPCManagerMembersSync();
        try {
          if (putIfAbsent) {
            ispnCacheValue = getCacheWithFlags(flags).putIfAbsent(key, value);
          } else {
            ispnCacheValue = getCacheWithFlags(flags).put(key, value);
          }
        } catch (StoreUnavailableException storeEx) {
          Tracer.warn("Cause is Store Unavailable");
          throw storeEx;
        }
        return ispnCacheValue;
      }
    };

    // Both put and putIfAbsent hand back the previous wrapper, or null when there was none, and
    // that choice drives the event type below.
    CacheValueWithAttributes<T> oldValue = retryOperation.doTry();

    // SKIP_EVENTING silences a single call while eventing stays on for the cache. A null previous
    // value counts as a creation, anything else as a modification carrying the old and new values.
    if (getCacheConfiguration().isEventing() && !hasFlag(flags, Flag.SKIP_EVENTING)) {
      if (oldValue == null) {
        applyDistributedEvent(new DistributedCreatedEvent<T>(cacheManager.getNodeName(), cache.getName(), key, value.getValue()));
      } else {
        applyDistributedEvent(new DistributedModifiedEvent<T>(cacheManager.getNodeName(), cache.getName(), key, oldValue.getValue(), value.getValue()));
      }
    }
    RemoteOperationsLoggingUtil.logRemoteOpDuration(Tracer, System.currentTimeMillis() - time,
            putIfAbsent ? "putIfAbsent() " : "put() ", "on cache ", getConfigName(), WITH_KEY, key,
            "' (returned non-null old value: ", oldValue != null, ")");

    return oldValue;
  }

  public void waitForCacheRPCManagerMembersSync() {
    getCacheManager().waitForCacheRPCManagerMembersSync(this);
  }

  protected Cache<CacheKey, ISPNCacheValue<T>> getCacheWithFlags(EnumSet<Flag> flags) {
    // Null or empty flags use the plain cache. Otherwise the flags are translated, and those
    // handled only by this class drop out.
    if (flags == null || flags.isEmpty()) {
      return this.cache;
    }
    return cache.getAdvancedCache().withFlags(translateFlags(flags));
  }

  @Override
  public T getInternal(final CacheKey key) {
    long time = System.currentTimeMillis();

    RetryOperation<ISPNCacheValue<T>> retryOperation = new RetryOperation<ISPNCacheValue<T>>() {
      @Override
      protected String description() {
        return "get() on cache " + getConfigName() + WITH_KEY + key + '\'';
      }

      @Override
      protected ISPNCacheValue<T> call() throws Exception {
        ISPNCacheValue<T> v;
        // When a replicated cache has a store and preloads its data, everything is already in
        // memory, so a miss skips the store lookup.
        if (getCacheConfiguration().getCacheMode().isReplicated() && getCacheConfiguration().isPreloadData() && hasCacheLoader()) {
          // the data is preloaded, so loading from the cache store is skipped here
          v = cache.getAdvancedCache().withFlags(org.infinispan.context.Flag.SKIP_CACHE_LOAD).get(key);
        } else {
          v = cache.get(key);
        }
        return v;
      }
    };

    ISPNCacheValue<T> v = retryOperation.doTry();

    RemoteOperationsLoggingUtil.logRemoteOpDuration(Tracer, System.currentTimeMillis() - time,
            "get() on cache ", getConfigName(), WITH_KEY, key, "' (entry found: ", v != null, ")");

    return v == null ? null : v.getValue();
  }

  @Override
  protected T putIfAbsent(CacheKey key, T value, EnumSet<Flag> flags) {
    if (value == null) {
      throw new NullPointerException("null values are unsupported");
    }
    // The internal call raises the event for this write.
    CacheValueWithAttributes<T> v = putOrPutIfAbsentInternal(key, ISPNCacheValue.cacheValue(value, System.currentTimeMillis()), flags, true);
    return v == null ? null : v.getValue();
  }


  @Override
  public NodeName getPrimaryOwner(CacheKey key) {
    // A null key has no owner. When the manager is offline, or the cache is not distributed, this
    // node is reported only if it holds the key, and otherwise the result is null.
    if (key == null) {
      return null;
    }
    //Distributed but not offline
    if (getCacheConfiguration().getCacheMode().isDistributed() && !cacheManager.getConfiguration().isOffline()) {
      DistributionManager distributionManager = cache.getAdvancedCache().getDistributionManager();
      // The distribution manager gives the primary member's address. It is cast to JGroupsAddress
      // so the manager can map it to a node name.
      Address owner = distributionManager.getPrimaryLocation(key);
      return owner != null ? cacheManager.getNodeName((JGroupsAddress) owner) : null;
    } else {
      // if not distributed, the current node is the primary owner
      // of every key it contains.
      return containsKey(key) ? cacheManager.getNodeName() : null;
    }
  }

  // Returns true only when stores are in use and at least one of them is a single-file store.
  protected boolean hasFileCacheStore() {
    if (!hasCacheLoader()) {
      return false;
    }
    // Checks every configured store, so a single-file store anywhere in the list is enough.
    for (StoreConfiguration storeConfiguration : cache.getCacheConfiguration().persistence().stores()) {
      if (storeConfiguration instanceof SingleFileStoreConfiguration) {
        return true;
      }
    }
    return false;
  }

  private boolean hasCacheLoader() {
    return cache.getCacheConfiguration().persistence().usingStores();
  }

  // Removes the key with retry. The removed wrapper is returned, or null when the key was absent.
  @Override
  public ISPNCacheValue<T> removeInternal(final CacheKey key, final EnumSet<Flag> flags) {
    long time = System.currentTimeMillis();

    ISPNCacheValue<T> res = new RetryOperation<ISPNCacheValue<T>>() {
      @Override
      protected String description() {
        return "remove() on cache " + getConfigName() + WITH_KEY + key + '\'';
      }

      @Override
      protected ISPNCacheValue<T> call() throws Exception {
        waitForCacheRPCManagerMembersSync();
        return getCacheWithFlags(flags).remove(key);
      }
    }.doTry();

    // When eventing is on and not skipped, a removed event is raised even if nothing was removed,
    // and then its old value is null.
    if (getCacheConfiguration().isEventing() && !hasFlag(flags, Flag.SKIP_EVENTING)) {
      applyDistributedEvent(new DistributedRemovedEvent<T>(cacheManager.getNodeName(), cache.getName(), key, res == null ? null : res.getValue()));
    }
    RemoteOperationsLoggingUtil.logRemoteOpDuration(Tracer, System.currentTimeMillis() - time,
            "remove() on cache ", getConfigName(), WITH_KEY, key, "' (entry removed: ", res != null, ")");

    return res;
  }

  @Override
  public void clear() {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("clear() on cache " + getConfigName());
    }
    // A bulk clear is used only when eventing is off and there is no file store. Otherwise each
    // key goes through remove(), one at a time.
    if (!getCacheConfiguration().isEventing() && !hasFileCacheStore()) {
      cache.clear();
    } else {
      // keySet() returns a full copy of the keys, so removing entries inside this loop does not
      // disturb the iteration.
      for (final CacheKey cacheKey : keySet()) {
        remove(cacheKey);
      }
    }
  }

  @Override
  public boolean containsValue(Object value) {
    throw new UnsupportedOperationException("containsValue currently unsupported.");
  }

  @Override
  protected boolean containsKey(Object key, EnumSet<Flag> flags) {
    long time = System.currentTimeMillis();
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("containsKey() on cache " + getConfigName());
    }
    boolean returnValue;
    if (isLocalOwnerFlagSetAndCacheIsDistributed(flags)) {
      //only checks if the primary location is the local node. Therefore this operation is local
      Address owner = cache.getAdvancedCache().getDistributionManager().getPrimaryLocation(key);
      // The answer is about ownership: no entry is read, so a key this node owns primarily counts
      // even if nothing is stored under it.
      returnValue = owner != null && owner.equals(cache.getCacheManager().getAddress());
    } else {
      returnValue = getCacheWithFlags(flags).containsKey(key);
    }

    RemoteOperationsLoggingUtil.logRemoteOpDuration(Tracer, System.currentTimeMillis() - time,
            "containsKey() on cache ", getConfigName(), WITH_KEY, key, "' (with result: ", returnValue, ")");
    return returnValue;
  }

  @Override
  protected Collection<T> values(EnumSet<Flag> flags) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("values() on cache " + getConfigName());
    }
    EnumSet<Flag> flagsToUse = flags;
    // Adds CACHE_MODE_LOCAL to a copy so only this node's data is walked, while LOCAL_OWNER stays
    // in the set and still limits the result to primarily owned entries.
    if (isLocalOwnerFlagSetAndCacheIsDistributed(flagsToUse)) {
      flagsToUse = getFlagsCopyWithAddedFlag(flagsToUse, Flag.CACHE_MODE_LOCAL);
    }
    return CollectionUtil.closableIteratorToList(valuesIterable(flagsToUse).iterator());
  }


  public CloseableIterable<T> valuesIterable(EnumSet<Flag> flags) {
    return valuesIterable(flags, null);
  }

  // Builds a lazy stream over the underlying entry set. Entries are filtered, and the result is
  // wrapped so iteration yields plain values. The caller must close the returned iterable to
  // release the stream.
  public CloseableIterable<T> valuesIterable(EnumSet<Flag> flags, final CacheKeyValueFilter<T> cacheKeyValueFilter) {
    CloseableIterable<T> closableIterable;

    boolean localOwnerFlagSetAndCacheIsDistributed = isLocalOwnerFlagSetAndCacheIsDistributed(flags);
    KeyValueFilter<CacheKey, ISPNCacheValue<T>> filter = getKeyValueFilterForCollectionOperation(cacheKeyValueFilter, localOwnerFlagSetAndCacheIsDistributed);

    EnumSet<Flag> flagsToUse = flags;
    if (localOwnerFlagSetAndCacheIsDistributed) {
      flagsToUse = getFlagsCopyWithAddedFlag(flags, Flag.CACHE_MODE_LOCAL);
    }


    // Only the predicate form of the filter is used here, so a converter filter just accepts or
    // rejects and its returned value is ignored.
    org.infinispan.commons.util.CloseableIterator<CacheEntry<CacheKey, ISPNCacheValue<T>>> iterator =
            Closeables.iterator(getCacheWithFlags(flagsToUse).getAdvancedCache().cacheEntrySet().stream().filter(CacheFilters.predicate(filter)));

    org.infinispan.commons.util.CloseableIterable entriesIterable = new CacheStreamCloseIterable(iterator);

    closableIterable = new ISPNCacheValueToValueIterable<>(entriesIterable);

    return closableIterable;
  }


  // Filter choice: a user filter that ignores values gets the plain adapter, while any other user
  // filter gets the converter adapter. In the distributed LOCAL_OWNER case either adapter is
  // chained after the primary-owner filter. With no user filter, the result is the primary-owner
  // filter in that case and the accept-all filter otherwise.
  private KeyValueFilter<CacheKey, ISPNCacheValue<T>> getKeyValueFilterForCollectionOperation(CacheKeyValueFilter<T> cacheKeyValueFilter, boolean localOwnerFlagSetAndCacheIsDistributed) {
    KeyValueFilter<CacheKey, ISPNCacheValue<T>> keyValueFilter;
    if (cacheKeyValueFilter != null) {
      KeyValueFilter<CacheKey, ISPNCacheValue<T>> additionalFilter = localOwnerFlagSetAndCacheIsDistributed ? getISPNPrimaryOwnerKeyValueFilter() : null;
      // The additional filter is null outside the distributed LOCAL_OWNER case, and both adapters
      // then apply the user filter alone.
      if (cacheKeyValueFilter instanceof CacheKeyValueFilter.ValueIgnoringFilter) {
        keyValueFilter = new CacheKeyValueFilterToKeyValueFilterAdapter<>(cacheKeyValueFilter, additionalFilter);
      } else {
        keyValueFilter = new CacheKeyValueFilterToKeyValueFilterAdapterAsConverter<>(cacheKeyValueFilter, additionalFilter);
      }
    } else {
      if (localOwnerFlagSetAndCacheIsDistributed) {
        keyValueFilter = getISPNPrimaryOwnerKeyValueFilter();
      } else {
        keyValueFilter = (KeyValueFilter) AcceptAllKeyValueFilter.getInstance();
      }
    }
    return keyValueFilter;
  }

  private KeyValueFilter<CacheKey, ISPNCacheValue<T>> getISPNPrimaryOwnerKeyValueFilter() {
    // The clustering component is fetched once, when the filter is built. Each accept() then
    // decides from the key alone and ignores the value and metadata.
    final ClusteringDependentLogic cdl = cache.getAdvancedCache().getComponentRegistry().getComponent(ClusteringDependentLogic.class);
    return new KeyValueFilter<CacheKey, ISPNCacheValue<T>>() {
      @Override
      public boolean accept(CacheKey key, ISPNCacheValue<T> value, Metadata metadata) {
        return cdl.localNodeIsPrimaryOwner(key);
      }
    };
  }


  @Override
  protected int size(EnumSet<Flag> flags) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("size() on cache " + getConfigName());
    }
    // With LOCAL_OWNER on a distributed cache, the size is found by walking the primarily owned
    // keys. Example: three such keys give 3. try-with-resources closes the stream even if
    // iteration fails.
    if (isLocalOwnerFlagSetAndCacheIsDistributed(flags)) {

      EnumSet<Flag> flagsToUse = getFlagsCopyWithAddedFlag(flags, Flag.CACHE_MODE_LOCAL);
      int keyCount = 0;
      try (com.velnonex.ibis.utils.CloseableIterator<CacheKey> iterator = keysIterable(flagsToUse).iterator()) {
        while (iterator.hasNext()) {
          keyCount++;
          iterator.next();
        }
      }

      return keyCount;
    } else {

      // SKIP_LOCKING is added to a copy of the flags, so the caller's set stays as it was.
      EnumSet<Flag> flagsToUse = getFlagsCopyWithAddedFlag(flags, Flag.SKIP_LOCKING);
      int size = 0;
      // If the store is unavailable, the error is logged and 0 is returned rather than thrown.
      try {
        size = getCacheWithFlags(flagsToUse).size();
      } catch (StoreUnavailableException storeEx) {
        Tracer.error("size() - Cache Store Unavailable");
      }
      return size;

    }
  }

  @Override
  protected boolean isEmpty(EnumSet<Flag> flags) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("isEmpty() on cache " + getConfigName());
    }
    if (isLocalOwnerFlagSetAndCacheIsDistributed(flags)) {
      EnumSet<Flag> flagsToUse = getFlagsCopyWithAddedFlag(flags, Flag.CACHE_MODE_LOCAL);
      try (com.velnonex.ibis.utils.CloseableIterator<CacheKey> iterator = keysIterable(flagsToUse).iterator()) {
        // Only checks whether the first key exists, and the try block closes the stream right
        // after.
        return !iterator.hasNext();
      }
    } else {

      EnumSet<Flag> flagsToUse = getFlagsCopyWithAddedFlag(flags, Flag.SKIP_LOCKING);
      return getCacheWithFlags(flagsToUse).isEmpty();
    }
  }

  // LOCAL_OWNER matters only on distributed caches. Elsewhere it is ignored, and translateFlags
  // drops it before Infinispan sees it.
  private boolean isLocalOwnerFlagSetAndCacheIsDistributed(EnumSet<Flag> flags) {
    return cache.getAdvancedCache().getCacheConfiguration().clustering().cacheMode().isDistributed() && hasFlag(flags, Flag.LOCAL_OWNER);
  }

  @Override
  protected Set<CacheKey> keySet(EnumSet<Flag> flags) {
    // Key snapshots skip locking. In the distributed LOCAL_OWNER case they also stay local,
    // because LOCAL_OWNER is still in the copy and keysIterable applies the primary-owner filter.
    EnumSet<Flag> flagsToUse = getFlagsCopyWithAddedFlag(flags, Flag.SKIP_LOCKING);
    if (isLocalOwnerFlagSetAndCacheIsDistributed(flags)) {
      flagsToUse = getFlagsCopyWithAddedFlag(flagsToUse, Flag.CACHE_MODE_LOCAL);
    }
    return CollectionUtil.closableIteratorToSet(keysIterable(flagsToUse).iterator());
  }

  public CloseableIterable<CacheKey> keysIterable(EnumSet<Flag> flags) {
    return keysIterable(flags, null);
  }

  public CloseableIterable<CacheKey> keysIterable(EnumSet<Flag> flags, final CacheKeyValueFilter<T> cacheKeyValueFilter) {
    CloseableIterable<CacheKey> closeableIterable;

    boolean localOwnerFlagSetAndCacheIsDistributed = isLocalOwnerFlagSetAndCacheIsDistributed(flags);
    KeyValueFilter<CacheKey, ISPNCacheValue<T>> filter = getKeyValueFilterForCollectionOperation(cacheKeyValueFilter, localOwnerFlagSetAndCacheIsDistributed);

    EnumSet<Flag> flagsToUse = flags;
    if (localOwnerFlagSetAndCacheIsDistributed) {
      flagsToUse = getFlagsCopyWithAddedFlag(flags, Flag.CACHE_MODE_LOCAL);
    }

    org.infinispan.commons.util.CloseableIterable iterable;
    // A converter filter goes through filterAndConvert, which drops entries whose conversion
    // returns null. A plain filter is used as a predicate instead. Either way, each entry is then
    // reduced to its key.
    if (filter instanceof KeyValueFilterConverter) {
      org.infinispan.commons.util.CloseableIterator<CacheEntry<CacheKey, ISPNCacheValue<T>>> iterator =
              Closeables.iterator(CacheFilters.filterAndConvert(getCacheWithFlags(flagsToUse).getAdvancedCache().cacheEntrySet().stream(), (KeyValueFilterConverter) filter));

      iterable = new CacheStreamCloseIterable(iterator);

    } else {
      org.infinispan.commons.util.CloseableIterator<CacheEntry<CacheKey, ISPNCacheValue<T>>> iterator =
              Closeables.iterator(getCacheWithFlags(flagsToUse).getAdvancedCache().cacheEntrySet().stream().filter(CacheFilters.predicate(filter)));

      iterable = new CacheStreamCloseIterable(iterator);
    }

    closeableIterable = new EntryToKeyIterable(iterable);

    return closeableIterable;
  }

  private EnumSet<Flag> getFlagsCopyWithAddedFlag(EnumSet<Flag> flags, Flag flagToAdd) {
    // Returns the given set when it already has the flag, and otherwise a new set. The argument is
    // never changed, so a decorator's stored flags stay intact. Example: {SKIP_LOCKING} plus
    // CACHE_MODE_LOCAL gives a new {SKIP_LOCKING, CACHE_MODE_LOCAL}, and a null set gives
    // {CACHE_MODE_LOCAL}.
    if (flags != null && flags.contains(flagToAdd)) {
      return flags;
    }
    EnumSet<Flag> flagsToReturn = flags;
    if (flagsToReturn != null) {
      // "copy" of flags is needed to not change the flags of the decorator
      flagsToReturn = EnumSet.copyOf(flagsToReturn);
      flagsToReturn.add(flagToAdd);
    } else {
      flagsToReturn = EnumSet.of(flagToAdd);
    }
    return flagsToReturn;
  }

  @Override
  public Set<Entry<CacheKey, T>> entrySet(EnumSet<Flag> flags) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("entrySet() on cache " + getConfigName());
    }

    Set<Entry<CacheKey, T>> entries;
    try (CloseableIterable<CacheKey> cacheKeysIterable = keysIterable(flags)) {
      entries = new HashSet<>();
      for (final Iterator<CacheKey> keyIterator = cacheKeysIterable.iterator(); keyIterator.hasNext(); ) {
        final CacheKey cacheKey = keyIterator.next();
        entries.add(new Entry<CacheKey, T>() {

          @Override
          public CacheKey getKey() {
            return cacheKey;
          }

          @Override
          public T getValue() {
            // Reads straight from the plain underlying cache, so the flags passed to entrySet() do
            // not apply to this read.
            ISPNCacheValue<T> rawValue = ISPNCache.this.getISPNCache().get(cacheKey);
            return rawValue != null ? rawValue.getValue() : null;
          }

          // setValue() changes nothing and always returns null.
          @Override
          public T setValue(T value) {
            // setting values through the entries is not supported
            return null;
          }
        });
      }
    }

    return entries;
  }

  @Override
  public CloseableIterable<Entry<CacheKey, T>> entriesIterable(EnumSet<Flag> flags) {
    return entriesIterable(flags, null);
  }

  @Override
  public CloseableIterable<Entry<CacheKey, T>> entriesIterable(EnumSet<Flag> flags, CacheKeyValueFilter<T> cacheKeyValueFilter) {
    CloseableIterable<Entry<CacheKey, T>> closableIterable;

    boolean localOwnerFlagSetAndCacheIsDistributed = isLocalOwnerFlagSetAndCacheIsDistributed(flags);
    KeyValueFilter<CacheKey, ISPNCacheValue<T>> filter = getKeyValueFilterForCollectionOperation(cacheKeyValueFilter, localOwnerFlagSetAndCacheIsDistributed);

    EnumSet<Flag> flagsToUse = flags;
    if (localOwnerFlagSetAndCacheIsDistributed) {
      flagsToUse = getFlagsCopyWithAddedFlag(flags, Flag.CACHE_MODE_LOCAL);
    }

    // This flagged cache goes to the wrapper, while the stream below is built from a second call
    // with the same flags.
    Cache<CacheKey, ISPNCacheValue<T>> cacheWithFlags = getCacheWithFlags(flagsToUse);

    org.infinispan.commons.util.CloseableIterator<CacheEntry<CacheKey, ISPNCacheValue<T>>> iterator =
            Closeables.iterator(getCacheWithFlags(flagsToUse).getAdvancedCache().cacheEntrySet().stream().filter(CacheFilters.predicate(filter)));

    org.infinispan.commons.util.CloseableIterable closeableIterable = new CacheStreamCloseIterable(iterator);

    closableIterable = new ISPNCacheValueEntryToValueEntryIterable<>(cacheWithFlags, closeableIterable);

    return closableIterable;
  }

  private String getConfigName() {
    return configuration.getName();
  }

  @Override
  public String toString() {
    return "ISPNCacheImpl{" +
            "name=" + configuration.getName() +
            '}';
  }

  //Event handling

  private boolean transactionActive() {
    try {
      return cache.getAdvancedCache().getTransactionManager() != null &&
              cache.getAdvancedCache().getTransactionManager().getStatus() == Status.STATUS_ACTIVE;
    } catch (SystemException ex) {
      Tracer.warn(ex);
    }
    return false;
  }

  private void applyDistributedEvent(DistributedEvent<T> event) {
    // The thread's list is created on its first event and kept in insertion order, so commit()
    // sends events in the order the writes happened.
    if (transactionActive()) {
      List<DistributedEvent<T>> events = transactionalEventStorage.get(Thread.currentThread().getId());
      if (events == null) {
        events = new LinkedList<DistributedEvent<T>>();
        transactionalEventStorage.put(Thread.currentThread().getId(), events);
      }
      events.add(event);
    } else {
      distributeEvent(event);
    }
  }

  private void distributeEvent(DistributedEvent<T> event) {
    // The event itself is the task. executeEverywhere hands back one future per target, and each
    // target runs the event's call() against its own manager.
    DistributedExecutorService executorService = getCacheManager().getAdvancedExecutorService();
    DistributedTaskBuilder<Void> taskBuilder = executorService.createDistributedTaskBuilder(event);

    List<CompletableFuture<Void>> results = executorService.executeEverywhere(taskBuilder.build());

    // In synchronous mode the sender waits for every future in turn. A failure on one target is
    // logged and does not stop the wait for the rest, nor reach the caller. In asynchronous mode
    // the sender returns without waiting.
    if (configuration.isEventingSynchronous()) {
      Tracer.debug("distributeEvent: waiting for return value of remote event handling...");
      for (CompletableFuture<Void> result : results) {
        try {
          result.get();
        } catch (Exception e) {
          Tracer.error("Error getting result for remote event handling of " + event, e);
        }
      }
      Tracer.debug("distributeEvent: DONE waiting for return value of remote event handling");
    }
  }

  // All required flags must be present. A null or empty set on either side gives false. Example:
  // {LOCAL_OWNER, SKIP_LOCKING} with LOCAL_OWNER required gives true, and null current flags give
  // false.
  private boolean hasFlag(EnumSet<Flag> currentFlags, Flag... requiredFlags) {
    if (currentFlags == null || requiredFlags == null || requiredFlags.length == 0) {
      return false;
    }
    for (Flag requiredFlag : requiredFlags) {
      if (!currentFlags.contains(requiredFlag)) {
        return false;
      }
    }
    return true;
  }

  private org.infinispan.context.Flag[] translateFlags(EnumSet<Flag> flags) {
    // getCacheWithFlags filters out null and empty sets first, so this null result is not passed
    // on there.
    if (flags == null || flags.isEmpty()) {
      return null;
    }
    List<org.infinispan.context.Flag> infinispanFlags = new ArrayList<>(flags.size());
    // Each supported flag maps to the Infinispan flag of the same name. LOCAL_OWNER and
    // SKIP_EVENTING map to nothing, and any other flag throws. Example: {SKIP_LOCKING,
    // LOCAL_OWNER} gives [SKIP_LOCKING], and {LOCAL_OWNER} alone gives an empty array.
    for (Flag flag : flags) {
      if (Flag.IGNORE_RETURN_VALUES == flag) {
        infinispanFlags.add(org.infinispan.context.Flag.IGNORE_RETURN_VALUES);
      } else if (Flag.SKIP_REMOTE_LOOKUP == flag) {
        infinispanFlags.add(org.infinispan.context.Flag.SKIP_REMOTE_LOOKUP);
      } else if (Flag.SKIP_CACHE_LOAD == flag) {
        infinispanFlags.add(org.infinispan.context.Flag.SKIP_CACHE_LOAD);
      } else if (Flag.CACHE_MODE_LOCAL == flag) {
        infinispanFlags.add(org.infinispan.context.Flag.CACHE_MODE_LOCAL);
      } else if (Flag.FORCE_ASYNCHRONOUS == flag) {
        infinispanFlags.add(org.infinispan.context.Flag.FORCE_ASYNCHRONOUS);
      } else if (Flag.SKIP_LOCKING == flag) {
        infinispanFlags.add(org.infinispan.context.Flag.SKIP_LOCKING);
      } else if (Flag.LOCAL_OWNER == flag || Flag.SKIP_EVENTING == flag) {
        // handled by this class, no Infinispan counterpart
      } else {
        throw new IllegalArgumentException("Unsupported Flag for conversion " + flag);
      }
    }
    return infinispanFlags.toArray(new org.infinispan.context.Flag[infinispanFlags.size()]);
  }

  // An event is shipped to other nodes as a task, and it carries the node of origin, the cache
  // name, the key and both values. Created events leave the old value null, and removed events
  // leave the new value null.
  private abstract static class DistributedEvent<T> implements CacheCallable<Void> {

    private static final long serialVersionUID = 1L;

    protected final NodeName origin;
    protected final String cacheName;
    protected final CacheKey cacheKey;
    protected final T oldValue;
    protected final T newValue;

    public DistributedEvent(NodeName origin, String cacheName, CacheKey cacheKey, T oldValue, T newValue) {
      this.origin = origin;
      this.cacheName = cacheName;
      this.cacheKey = cacheKey;
      this.oldValue = oldValue;
      this.newValue = newValue;
    }

    @Override
    public String toString() {
      return getClass().getSimpleName() + "{" +
              "origin=" + origin +
              ", cacheName='" + cacheName + '\'' +
              ", cacheKey=" + cacheKey +
              ", oldValue=" + oldValue +
              ", newValue=" + newValue +
              '}';
    }
  }

  private static class DistributedModifiedEvent<T> extends DistributedEvent<T> {

    private static final long serialVersionUID = 1L;

    public DistributedModifiedEvent(NodeName origin, String cacheName, CacheKey cacheKey, T oldValue, T newValue) {
      super(origin, cacheName, cacheKey, oldValue, newValue);
    }

    /**
     * On the receiving node the cache is found by name and skipped if absent there. The last
     * argument is true only on the node where the event began.
     */
    @Override
    public Void call(CacheManager cm) throws Exception {
      ISPNCache<T> cache = (ISPNCache<T>) cm.getCache(cacheName);
      if (cache != null) {
        cache.fireEntryModified(cacheKey, oldValue, newValue, cm.getNodeName().equals(origin));
      }
      return null;
    }
  }

  private static class DistributedRemovedEvent<T> extends DistributedEvent<T> {

    private static final long serialVersionUID = 1L;

    /**
     * A removal has no new value, so null is passed up to the shared constructor.
     */
    public DistributedRemovedEvent(NodeName origin, String cacheName, CacheKey cacheKey, T oldValue) {
      super(origin, cacheName, cacheKey, oldValue, null);
    }

    @Override
    public Void call(CacheManager cm) throws Exception {
      ISPNCache<T> cache = (ISPNCache<T>) cm.getCache(cacheName);
      if (cache != null) {
        cache.fireEntryRemoved(cacheKey, oldValue, cm.getNodeName().equals(origin));
      }
      return null;
    }
  }

  private static class DistributedCreatedEvent<T> extends DistributedEvent<T> {

    private static final long serialVersionUID = 1L;

    /**
     * A creation has no previous value, so null is passed as the old value.
     */
    public DistributedCreatedEvent(NodeName origin, String cacheName, CacheKey cacheKey, T newValue) {
      super(origin, cacheName, cacheKey, null, newValue);
    }

    @Override
    public Void call(CacheManager cm) throws Exception {
      ISPNCache<T> cache = (ISPNCache<T>) cm.getCache(cacheName);
      if (cache != null) {
        cache.fireEntryCreated(cacheKey, newValue, cm.getNodeName().equals(origin));
      }
      return null;
    }
  }

  /**
   * Runs a cache operation and retries it on failure.
   */
  public abstract class RetryOperation<T> {

    /**
     * Both limits are read from the statement executor's static settings when each operation
     * object is built. The interval is the fixed sleep between attempts.
     */
    private final int RETRIES = RetryStatementExecutor.cacheNoOfRetries;
    private final long SLEEP_BETWEEN_RETRY_FACTOR = RetryStatementExecutor.cacheRetryInterval;

    protected abstract String description();

    protected abstract T call() throws Exception;

    /**
     * Runs call() up to RETRIES + 1 times. Example with RETRIES = 2: attempts run at failures 0, 1
     * and 2, with a sleep after the first two failures only. After the third failure, failures
     * reaches 3 and the loop ends, throwing a RuntimeException that wraps the last exception.
     */
    public final T doTry() {
      boolean sleepInterrupted = false;
      int failures = 0;
      Exception lastException = null;
      // The loop also ends early when a sleep is interrupted. In that case the RuntimeException
      // below wraps the most recent failure.
      while (!sleepInterrupted && failures <= RETRIES) {
        try {
          return call();
        } catch (StoreUnavailableException storeEx) {
          Tracer.warn("Cause is Store Unavailable so exit retry");
          throw new RuntimeException(storeEx);
        } catch (Exception e) {
          Tracer.warn("Failed: " + description() + "; failures so far: " + failures);
          Tracer.warn(e);
          // Some failures are never retried: an OutOfMemoryError cause, a store failure (caught
          // above), and a lifecycle error while the cache is stopping, terminated or failed. A
          // lifecycle error in any other state is retried.
          if (e.getCause() instanceof OutOfMemoryError) {
            Tracer.debug("Cause is OutOfMemory so exit retry");
            throw new RuntimeException(e.getCause());
          } else if (e instanceof IllegalLifecycleStateException) {
            ComponentStatus cacheStatus = getISPNCache().getStatus();
            if (cacheStatus.isTerminated() || cacheStatus.isStopping() || cacheStatus == ComponentStatus.FAILED) {
              Tracer.debugf("Cache is in state %s so exit retry", cacheStatus);
              throw new RuntimeException(e);
            }
          } else if (Tracer.isDebugEnabled() && e instanceof TimeoutException) {
            ComponentRegistry cr = getISPNCache().getAdvancedCache().getComponentRegistry();
            LockManager lockManager = cr.getComponent(LockManager.class);
            Tracer.debug("TimeoutException: LockInfo from LockManager: " + lockManager.printLockInfo());

          }

          lastException = e;
        }
        // Counts every failed attempt. Paths that return or throw inside the catch never reach
        // this line.
        failures++;
        // do not sleep if this was the last try
        if (failures <= RETRIES) {
          try {
            Thread.sleep(SLEEP_BETWEEN_RETRY_FACTOR);
          } catch (InterruptedException e1) {
            Thread.currentThread().interrupt();
            sleepInterrupted = true;
          }
        }
      }
      throw new RuntimeException(lastException);
    }
  }

  // Keeps the affinity service together with its executor so both can be stopped together. Either
  // member may be null for non-distributed caches.
  private static class KeyAffinityServiceWrapper {

    private final KeyAffinityService<CacheKey> keyAffinityService;
    private final ExecutorService executorService;

    public KeyAffinityServiceWrapper(KeyAffinityService<CacheKey> keyAffinityService, ExecutorService executorService) {
      this.keyAffinityService = keyAffinityService;
      this.executorService = executorService;
    }

    private KeyAffinityService<CacheKey> getKeyAffinityService() {
      return keyAffinityService;
    }

    /**
     * The service is stopped first, then shutdownNow interrupts its key-generating thread.
     */
    public void stop() {
      if (keyAffinityService != null) {
        Tracer.debug("Stop key affinity service.");
        keyAffinityService.stop();
      }
      if (executorService != null) {
        Tracer.debug("Stop executor service.");
        executorService.shutdownNow();
      }
    }
  }

  // Wraps an iterable of raw cache entries so iteration yields the unwrapped values. Closing it
  // closes the underlying stream.
  private static class ISPNCacheValueToValueIterable<T> implements com.velnonex.ibis.utils.CloseableIterable<T> {


    private final org.infinispan.commons.util.CloseableIterable<CacheEntry<CacheKey, ISPNCacheValue<T>>> closableIterable;

    public ISPNCacheValueToValueIterable(org.infinispan.commons.util.CloseableIterable<CacheEntry<CacheKey, ISPNCacheValue<T>>> entryIterable) {
      this.closableIterable = entryIterable;
    }

    @Override
    public void close() {
      closableIterable.close();
    }

    @Override
    public com.velnonex.ibis.utils.CloseableIterator<T> iterator() {
      return new CacheEntryToInnerValueIterator<T>(closableIterable.iterator());
    }
  }

  // Turns an iterable of raw entries into an iterable of their keys. Closing it closes the source.
  public static class EntryToKeyIterable implements com.velnonex.ibis.utils.CloseableIterable<CacheKey> {

    private final org.infinispan.commons.util.CloseableIterable<CacheEntry<CacheKey, ?>> closableIterable;

    public EntryToKeyIterable(org.infinispan.commons.util.CloseableIterable<CacheEntry<CacheKey, ?>> closableIterable) {
      this.closableIterable = closableIterable;
    }

    @Override
    public void close() {
      closableIterable.close();
    }

    @Override
    public com.velnonex.ibis.utils.CloseableIterator<CacheKey> iterator() {
      return new EntryToKeyIterator(closableIterable.iterator());
    }
  }

  // Delegates every call to the entry iterator: next() yields the key, and remove() and close()
  // pass straight through.
  private static class EntryToKeyIterator implements com.velnonex.ibis.utils.CloseableIterator<CacheKey> {

    private final org.infinispan.commons.util.CloseableIterator<CacheEntry<CacheKey, ?>> iterator;

    public EntryToKeyIterator(org.infinispan.commons.util.CloseableIterator<CacheEntry<CacheKey, ?>> iterator) {
      this.iterator = iterator;
    }

    @Override
    public boolean hasNext() {
      return iterator.hasNext();
    }

    @Override
    public CacheKey next() {
      return iterator.next().getKey();
    }

    @Override
    public void remove() {
      iterator.remove();
    }

    @Override
    public void close() {
      iterator.close();
    }
  }

  // Pairs the entry stream with the flagged cache it came from and hands both to the iterator it
  // creates. close() closes only the stream.
  public static class ISPNCacheValueEntryToValueEntryIterable<T> implements com.velnonex.ibis.utils.CloseableIterable<Entry<CacheKey, T>> {

    private final Cache cache;
    private final org.infinispan.commons.util.CloseableIterable<Entry<CacheKey, ISPNCacheValue<T>>> closableIterable;

    public ISPNCacheValueEntryToValueEntryIterable(Cache cache, org.infinispan.commons.util.CloseableIterable<Entry<CacheKey, ISPNCacheValue<T>>> closableIterable) {
      this.cache = cache;
      this.closableIterable = closableIterable;
    }

    @Override
    public void close() {
      closableIterable.close();
    }

    @Override
    public com.velnonex.ibis.utils.CloseableIterator<Entry<CacheKey, T>> iterator() {
      return new UpdatableCacheEntryWithInnerValueIterator(cache, (org.infinispan.commons.util.CloseableIterator) closableIterable.iterator());
    }
  }

  // Works as a filter that also converts. It returns the value unchanged when accepted and null
  // when rejected, and filterAndConvert drops the null results. Being serializable lets it be used
  // where Infinispan needs serializable filters.
  private static class CacheKeyValueFilterToKeyValueFilterAdapterAsConverter<T> extends AbstractKeyValueFilterConverter<CacheKey, ISPNCacheValue<T>, ISPNCacheValue<T>> implements Serializable {

    private final CacheKeyValueFilter<T> cacheKeyValueFilter;
    private final KeyValueFilter<CacheKey, ISPNCacheValue<T>> additionalFilter;

    public CacheKeyValueFilterToKeyValueFilterAdapterAsConverter(CacheKeyValueFilter<T> cacheKeyValueFilter, KeyValueFilter<CacheKey, ISPNCacheValue<T>> additionalFilter) {
      this.cacheKeyValueFilter = cacheKeyValueFilter;
      this.additionalFilter = additionalFilter;
    }

    /**
     * The ownership filter runs first, so the user filter only sees entries that passed it. A null
     * wrapper reaches the user filter as a null value.
     */
    private boolean acceptOfWrappedFilters(CacheKey key, ISPNCacheValue<T> value, Metadata metadata) {
      if (additionalFilter != null) {
        if (!additionalFilter.accept(key, value, metadata)) {
          return false;
        }
      }
      return cacheKeyValueFilter.accept(key, value != null ? value.getValue() : null);
    }

    /**
     * Metadata is used only by the additional filter, and the user filter gets the key and the
     * unwrapped value.
     */
    @Override
    public ISPNCacheValue<T> filterAndConvert(CacheKey key, ISPNCacheValue<T> value, Metadata metadata) {
      if (!acceptOfWrappedFilters(key, value, metadata)) {
        return null;
      }
      return value;
    }
  }

  // The plain filter form, with the same two-step test as the converter adapter but answering yes
  // or no instead of returning a value.
  private static class CacheKeyValueFilterToKeyValueFilterAdapter<T> implements KeyValueFilter<CacheKey, ISPNCacheValue<T>>, Serializable {

    private final CacheKeyValueFilter<T> cacheKeyValueFilter;
    private final KeyValueFilter<CacheKey, ISPNCacheValue<T>> additionalFilter;

    public CacheKeyValueFilterToKeyValueFilterAdapter(CacheKeyValueFilter<T> cacheKeyValueFilter, KeyValueFilter<CacheKey, ISPNCacheValue<T>> additionalFilter) {
      this.cacheKeyValueFilter = cacheKeyValueFilter;
      this.additionalFilter = additionalFilter;
    }

    @Override
    public boolean accept(CacheKey key, ISPNCacheValue<T> value, Metadata metadata) {
      if (additionalFilter != null) {
        if (!additionalFilter.accept(key, value, metadata)) {
          return false;
        }
      }
      return cacheKeyValueFilter.accept(key, value != null ? value.getValue() : null);
    }
  }

  // Wraps a single iterator, not a reusable source, so the iterable can be walked only once. A
  // second iterator() call returns the same, already used iterator.
  public class CacheStreamCloseIterable implements org.infinispan.commons.util.CloseableIterable {

    CloseableIterator<CacheEntry<CacheKey, ISPNCacheValue<T>>> iterator;

    public CacheStreamCloseIterable(CloseableIterator<CacheEntry<CacheKey, ISPNCacheValue<T>>> closeableIterator) {
      this.iterator = closeableIterator;
    }

    @Override
    public void close() {
      iterator.close();
    }

    /**
     * Returns the stored iterator itself, so closing the iterable also ends any iteration in
     * progress.
     */
    @Override
    public CloseableIterator iterator() {
      return iterator;
    }
  }


}
