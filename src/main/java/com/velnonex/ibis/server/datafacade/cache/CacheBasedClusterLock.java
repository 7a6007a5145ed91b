package com.velnonex.ibis.server.datafacade.cache;

import com.velnonex.ibis.server.cache.Cache;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cache.configuration.TransactionMode;
import com.velnonex.ibis.server.cache.distexec.CacheCallable;
import com.velnonex.ibis.server.cache.distexec.DistributedExecutorService;
import com.velnonex.ibis.server.cache.distexec.DistributedTaskBuilder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * A lock for the cluster, based on a cache entry.
 * <p>
 * The name of the node which currently "owns" the lock is stored as cache entry under the lock key. The cache has to use
 * pessimistic transactions.
 * <p>
 * If the owner is the local node, a local {@link Semaphore} is used; otherwise the lock is acquired on the owner node by
 * sending a callable to that node.
 * <p>
 * {@link #getLocalLockOrigin()} returns the node where the lock was initiated.
 * <p>
 * Only {@link #lock()} and {@link #unlock()} are supported.
 */
public class CacheBasedClusterLock implements Lock {

    private static final IBISTracer Tracer = IBISTracer.getTracer(CacheBasedClusterLock.class);

    /** instances which are currently locked on behalf of remote nodes */
    private static final Set<CacheBasedClusterLock> lockObjectsCurrentlyUsedFromRemote =
            Collections.newSetFromMap(new ConcurrentHashMap<CacheBasedClusterLock, Boolean>());

    /** 0 means that lock is currently not used from remote; */
    private final AtomicInteger instancesUsedFromRemoteCounter = new AtomicInteger(0);

    private final Cache<String> cacheWithLockOwnerNodeName;
    private final CacheKey lockKey;
    /**
     * A single fair permit, so local and remote-triggered waiters get the lock in arrival order;
     * zero available permits means the lock is held.
     */
    private final Semaphore localSemaphore = new Semaphore(1, true);

    /**
     * Node which triggered the local lock of this instance; <code>NOT_ASSIGNED</code> if no local lock is held.
     */
    private NodeName localLockOrigin = NodeName.NOT_ASSIGNED;


    private CacheBasedClusterLock(Cache<String> cacheWithLockOwnerNodeName, CacheKey lockKey) {
        if (cacheWithLockOwnerNodeName.getCacheConfiguration().getTransactionMode() != TransactionMode.PESSIMISTIC) {
            throw new IllegalArgumentException("cache must be transactional");
        }

        this.cacheWithLockOwnerNodeName = cacheWithLockOwnerNodeName;
        this.lockKey = lockKey;
    }


    /**
     * Creates a new lock for locking some entity (in {@link Cache} <code>cacheWithLockOwnerNodeName</code> with
     * <code>lockKey</code>).
     * <p>
     * The returned instance is not yet registered in {@link CacheBasedClusterLocksManager}.
     */
    static CacheBasedClusterLock newYetUnregisteredInstance(Cache<String> cacheWithLockOwnerNodeName, CacheKey lockKey) {
        return new CacheBasedClusterLock(cacheWithLockOwnerNodeName, lockKey);
    }


    /**
     * Locks this lock across the cluster.
     * <p>
     * If the local node owns the cache entry, the local {@link Semaphore} is used.
     * <p>
     * Otherwise the lock is acquired on the owner node. If that node does not respond in time or is not in the cluster
     * anymore, the local node is entered as new owner (if the entry was not changed meanwhile) and the acquisition is
     * retried with the owner from the cache. The loop runs until a lock is set (remote or local).
     *
     * @see com.velnonex.ibis.server.datafacade.cache.LockedCacheEntryAction#lockAndPerform()
     * @see Lock#lock()
     */
    @Override
    public void lock() {

        if (Tracer.isDebugEnabled()) {
            Tracer.debugf("lock: cache=%s, lockKey=%s", getCacheName(), lockKey.getName());
        }

        NodeName localNode = getLocalNode();
        String localNodeName = localNode.getName();

        String lockOwnerNodeName;
        // putIfAbsent claims ownership in one step: null means this node became the owner,
        // otherwise the returned value is the current owner.
        String entryValueInCache = cacheWithLockOwnerNodeName.putIfAbsent(lockKey, localNodeName);
        lockOwnerNodeName = (entryValueInCache == null ? localNodeName : entryValueInCache);

        if (!localNodeName.equals(lockOwnerNodeName)) { // lock owned by another node
            Tracer.debugf("need to acquire lock on remote node %s", lockOwnerNodeName);

            // The loop ends only when the owner node grants the lock or the local node becomes
            // owner; there is no retry limit and no pause between attempts.
            int retry = 0;
            boolean retryRemoteLockAcquisition = true;
            boolean remoteLockAcquisitionSuccessful = false;

            while (retryRemoteLockAcquisition) {

                if (retry > 0) {
                    Tracer.debugf("lock: remote lock acquisition - RETRY %s; lockKey=%s", retry, lockKey.getName());
                }

                try {
                    remoteLockAcquisitionSuccessful = acquireLockOnRemoteNode(lockOwnerNodeName);
                    Tracer.debugf("lock: after remote call, remoteLockAcquisitionSuccessful: %s, lockKey=%s",
                            remoteLockAcquisitionSuccessful, lockKey.getName());

                    if (remoteLockAcquisitionSuccessful) { // finished - because lock was successfully performed
                        retryRemoteLockAcquisition = false;
                    } else {
                        /* the value was possibly updated within cache - get the new value and get local lock if it is us */
                        lockOwnerNodeName = cacheWithLockOwnerNodeName.get(lockKey);
                        // If another node is still the owner, the next pass tries the remote
                        // acquisition again on that node.
                        if (localNodeName.equals(lockOwnerNodeName)) {
                            // the local node became the owner in the meantime
                            retryRemoteLockAcquisition = false;
                        }
                    }
                } catch (Exception e) {
                    // A timeout, a missing cache on the target, or an owner that has left the
                    // cluster counts as a dead owner and starts a takeover; isNodeAlive treats an
                    // unset name as dead. Any other failure is rethrown.
                    if (isWrappedTimeoutException(e) || isCacheNotFoundResponseException(e)
                            || !isNodeAlive(lockOwnerNodeName)) {
                        if (Tracer.isDebugEnabled()) {
                            Tracer.debug("lock: remote lock acquisition failed (node '" + lockOwnerNodeName
                                    + "' not in cluster anymore or not responding in time); retry with new node");
                        }
                        lockOwnerNodeName = getNewLockOwnerNodeName(lockOwnerNodeName);
                        if (getLocalNodeName().equals(lockOwnerNodeName)) {
                            // the local node is the new owner, continue with local locking
                            retryRemoteLockAcquisition = false;
                        }
                    } else {
                        Tracer.error("lock on remote node " + lockOwnerNodeName + " failed", e);
                        // Checked exceptions are wrapped because lock() declares none.
                        throw (e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e));
                    }
                }
                // The retry count is only used in debug output.
                retry++;
            }

            if (remoteLockAcquisitionSuccessful) {
                Tracer.debugf("lock: locked using remote lock on %s; lockKey=%s", lockOwnerNodeName, lockKey.getName());
                return; // all done
            }
            // local node is owner now - continue with local locking
        }

        if (Tracer.isDebugEnabled()) {
            Tracer.debugf("lock: before local lock, queueLength=%s; lockKey=%s, hashCode=%s", localSemaphore.getQueueLength(),
                    lockKey.getName(), Integer.toHexString(hashCode()));
        }
        // lock() cannot be interrupted; an interrupt during the wait does not stop it and is left
        // set on the thread afterwards.
        localSemaphore.acquireUninterruptibly();
        // The previous holder's unlock removes the entry when nobody is queued yet, even if this
        // thread already passed putIfAbsent, so ownership is written again after acquiring.
        setLocalNodeAsOwnerInCache();
        // A non-NOT_ASSIGNED origin tells unlock() to release the local semaphore instead of
        // calling the owner node.
        localLockOrigin = localNode;
        if (Tracer.isDebugEnabled()) {
            Tracer.debugf("lock: local lock acquired; cache=%s, lockKey=%s, hashCode=%s", getCacheName(), lockKey.getName(),
                    Integer.toHexString(hashCode()));
        }
    }

    /**
     * Writes only when the stored owner differs, so a lock on an entry already naming this node
     * causes no cache write.
     */
    private void setLocalNodeAsOwnerInCache() {
        String localNodeName = getLocalNodeName();
        if (!localNodeName.equals(cacheWithLockOwnerNodeName.get(lockKey))) {
            cacheWithLockOwnerNodeName.put(lockKey, localNodeName);
        }
    }

    private static boolean isWrappedTimeoutException(Exception e) {
        Exception exceptionToCheck = e;
        // Unwraps one level, so both a bare TimeoutException and an ExecutionException caused by
        // one count as a timeout.
        if (exceptionToCheck instanceof ExecutionException && exceptionToCheck.getCause() instanceof Exception) {
            exceptionToCheck = (Exception) e.getCause();
        }
        return exceptionToCheck instanceof TimeoutException;
    }

    private static boolean isCacheNotFoundResponseException(Exception e) {
        // Matched by message text: any exception whose message contains "CacheNotFoundResponse"
        // qualifies.
        String message = e.getMessage();
        return (message != null && message.contains("CacheNotFoundResponse"));
    }

    /**
     * Locks a lock locally (called from {@link CacheBasedClusterLockCallable}).
     * <p>
     * Waits at most the operation timeout reduced by 10%.
     * <p>
     * As side effect, the local node is written into the cache as owner.
     *
     * @param origin the name of the node which triggered the lock
     * @return whether the lock was acquired
     * @throws InterruptedException if interrupted while waiting
     */
    private Boolean lockLocallyFromCallable(NodeName origin) throws InterruptedException {
        // The wait is shorter than the operation timeout, so this node can answer false before the
        // caller's remote call itself times out.
        long lockTimeout = getTimeoutForRemoteTriggeredLock();

        if (Tracer.isDebugEnabled()) {
            Tracer.debugf("lockLocallyFromCallable: lockKey=%s, origin = %s, lockTimeout=%sms, hashCode=%s", lockKey.getName(),
                    origin, lockTimeout, Integer.toHexString(hashCode()));
        }

        // On timeout this returns false, and the caller re-reads the owner from the cache and
        // tries again.
        boolean tryLockReturn = localSemaphore.tryAcquire(lockTimeout, TimeUnit.MILLISECONDS);
        if (tryLockReturn) { // success
            // The recorded origin is the remote caller, so on this node isRemoteLockUsed() is
            // false and the semaphore is released through unlockLocallyFromCallable.
            localLockOrigin = origin;
            setLocalNodeAsOwnerInCache();
        }
        Tracer.debugf("lockLocallyFromCallable: lockKey=%s, success=%s", lockKey.getName(), tryLockReturn);
        return tryLockReturn;
    }

    private long getTimeoutForRemoteTriggeredLock() {
        // operation timeout decreased by 10%
        long callableTimeout = cacheWithLockOwnerNodeName.getCacheManager().getConfiguration().getOperationTimeout();
        // Integer division, e.g. 30000 ms gives 30000 - 3000 = 27000 ms; 30005 ms gives 27005 ms.
        return callableTimeout - (callableTimeout / 10);
    }

    private boolean acquireLockOnRemoteNode(String nodeName) throws ExecutionException, InterruptedException {
        Tracer.debugf("acquireLockOnRemoteNode: call on nodeName = %s", nodeName);

        // The local node goes along as origin, so the owner node records who holds its semaphore.
        CacheCallable<Boolean> callable = new CacheBasedClusterLockCallable(getCacheName(), lockKey, getLocalNode());

        DistributedExecutorService executorService = getCacheManager().getExecutorService();
        DistributedTaskBuilder<Boolean> taskBuilder = executorService.createDistributedTaskBuilder(callable);
        // The following get() passes no timeout; a slow owner only shows up as an exception from
        // the executor.
        Future<Boolean> result = executorService.execute(NodeName.nodeName(nodeName), taskBuilder.build());

        // will block the current thread until the remote execution is finished
        return result.get().booleanValue();
    }

    private String getCacheName() {
        return cacheWithLockOwnerNodeName.getCacheConfiguration().getName();
    }

    /**
     * Under a LockedCacheEntryAction on the same key, with up to 5 retries, the local node
     * replaces the owner only if the entry is missing or still names the failed node. If another
     * node took over meanwhile, that node is kept and returned.
     */
    private String getNewLockOwnerNodeName(final String oldLockOwnerNodeName) {
        LockedCacheEntryAction<String> action =
                new LockedCacheEntryAction<String>("getNewLockOwnerNodeName", cacheWithLockOwnerNodeName, lockKey) {

                    @Override
                    protected void perform() {
                        String nodeNameFromCache =
                                CacheBasedClusterLock.this.cacheWithLockOwnerNodeName.get(CacheBasedClusterLock.this.lockKey);

                        CacheBasedClusterLock.Tracer.debugf("getNewLockOwnerNodeName: nodeNameFromCache=%s, lockOwnerNodeName=%s",
                                nodeNameFromCache, oldLockOwnerNodeName);
                        if (nodeNameFromCache == null || nodeNameFromCache.equals(oldLockOwnerNodeName)) {
                            /* enter this node as lock node, because old node is not responding or the cache entry is new */
                            CacheBasedClusterLock.this.cacheWithLockOwnerNodeName.put(CacheBasedClusterLock.this.lockKey,
                                    CacheBasedClusterLock.this.getLocalNodeName());
                        }
                    }
                };

        action.setMaxRetryCount(5);
        action.lockAndPerform();
        // Read after the action, so this may name another node, and lock() then retries against
        // it.
        String newNodeName = cacheWithLockOwnerNodeName.get(lockKey);

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getNewLockOwnerNodeName: returning " + newNodeName
                    + (newNodeName.equals(getLocalNodeName()) ? " (own node)" : ""));
        }

        // might be local node name
        return newNodeName;
    }

    @Override
    public void unlock() {

        if (Tracer.isDebugEnabled()) {
            Tracer.debugf("unlock: cache=%s, lockKey=%s", getCacheName(), lockKey.getName());
        }

        // The decision rests on localLockOrigin, not on the cache: NOT_ASSIGNED means this
        // instance was locked through the owner node.
        if (isRemoteLockUsed()) {
            String lockOwnerNodeName = cacheWithLockOwnerNodeName.get(lockKey);
            if (lockOwnerNodeName != null) {
                try {
                    unlockOnRemoteNode(lockOwnerNodeName); // releases the lock held on the owner node
                } catch (Exception e) {
                    // A failed remote release is only logged; unlock() does not throw in this
                    // case.
                    Tracer.warnf(e, "unlockOnRemoteNode failed; lockOwnerNodeName=%s, lockKey=%s", lockOwnerNodeName,
                            lockKey.getName());
                }
            } else {
                // With no owner recorded there is no node to call, so only a warning is written.
                Tracer.warnf("unlock: lockOwnerNodeName was not set anymore for lockKey '%s'", lockKey.getName());
            }
        } else {
            unlockLocallyInternal();
        }
    }


    /**
     * If there are not any threads waiting for a lock with same key, the cache entry is removed right here, to keep it as
     * "cleaned up" as possible.
     * <p>
     * Releases the semaphore and resets {@link #localLockOrigin}.
     */
    private void unlockLocallyInternal() {
        if (Tracer.isDebugEnabled()) {
            Tracer.debugf("unlockLocallyInternal: lockKey=%s, hashCode=%s", lockKey.getName(), Integer.toHexString(hashCode()));
        }
        // Checked before releasing: with no waiters the entry is removed, so the next lock()
        // claims it through putIfAbsent. With waiters the entry stays, because one of them takes
        // over as the same owner.
        if (!localSemaphore.hasQueuedThreads()) {
            Tracer.debugf("unlockLocallyInternal: removing cache entry with lockKey '%s'", lockKey.getName());
            cacheWithLockOwnerNodeName.remove(lockKey);
        }

        localSemaphore.release();
        localLockOrigin = NodeName.NOT_ASSIGNED;
    }

    private void unlockOnRemoteNode(String nodeName) throws ExecutionException, InterruptedException {
        CacheCallable<Void> callable = new CacheBasedClusterUnlockCallable(getCacheName(), lockKey);

        Tracer.debugf("unlockOnRemoteNode: nodeName = %s", nodeName);

        DistributedExecutorService executorService = getCacheManager().getExecutorService();
        DistributedTaskBuilder<Void> taskBuilder = executorService.createDistributedTaskBuilder(callable);
        Future<Void> result = executorService.execute(NodeName.nodeName(nodeName), taskBuilder.build());

        // Blocks without a time limit until the owner node has released.
        result.get(); // will block the current thread until the remote execution is finished
    }

    /**
     * Unlocks a lock locally (called from {@link CacheBasedClusterUnlockCallable}).
     */
    void unlockLocallyFromCallable() {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("unlockLocallyFromCallable: " + (isLocalLockSet() ? "releasing lock" : "no lock to release!"));
        }
        if (isLocalLockSet()) {
            unlockLocallyInternal();
        }

    }

    /**
     * True while the single permit is taken, whether by a local thread or on behalf of a remote
     * node.
     */
    public boolean isLocalLockSet() {
        int availablePermits = localSemaphore.availablePermits();
        boolean b = (availablePermits == 0);

        Tracer.debugf("isLocalLockSet: availablePermits=%s, returning %s", availablePermits, b);

        return b;
    }

    /**
     * Method returning state of this object's property {@link #localLockOrigin}.
     * 
     * Results in <code>true</code>, if and only if {@link #localLockOrigin} is {@link NodeName#NOT_ASSIGNED}.
     * 
     * @return <code>true</code>, if and only if local lock origin is not set (based on internal state, not the cache property).
     */
    public boolean isRemoteLockUsed() {
        // True whenever this instance holds no local lock, including when it is not locked at all.
        boolean b = localLockOrigin.equals(NodeName.NOT_ASSIGNED);
        Tracer.debugf("isRemoteLockUsed: localLockOrigin=%s, returning %s", localLockOrigin, b);
        return b;
    }

    /**
     * The counter moving from 0 to 1 adds the instance to the static set, and moving from 1 to 0
     * removes it. The set therefore keeps a reference to each instance with a pending or held
     * remote lock.
     */
    private static void increaseRemoteUsageCounter(CacheBasedClusterLock lock) {
        int newCounterValue = lock.instancesUsedFromRemoteCounter.incrementAndGet();
        if (newCounterValue == 1) {
            lockObjectsCurrentlyUsedFromRemote.add(lock);
        }
    }

    static void decreaseRemoteUsageCounter(CacheBasedClusterLock lock) {
        int newCounterValue = lock.instancesUsedFromRemoteCounter.decrementAndGet();
        if (newCounterValue == 0) {
            lockObjectsCurrentlyUsedFromRemote.remove(lock);
        }
    }

    /**
     * Returns the local lock origin, the node which triggered this object being locked locally.
     * 
     * @return origin or {@link NodeName#NOT_ASSIGNED}.
     */
    public NodeName getLocalLockOrigin() {
        Tracer.debugf("getLocalLockOrigin: localLockOrigin=%s", localLockOrigin);
        return localLockOrigin;
    }

    private CacheManager getCacheManager() {
        return cacheWithLockOwnerNodeName.getCacheManager();
    }

    private boolean isNodeAlive(String nodeToCheck) {
        // A null or empty name counts as not alive, which sends lock() into the takeover path.
        if (StringUtil.isNotSet(nodeToCheck)) {
            return false;
        }

        boolean isAlive = getCacheManager().getClusterMembers().contains(NodeName.nodeName(nodeToCheck));
        Tracer.debugf("isNodeAlive: nodeToCheck=%s; returning %s", nodeToCheck, isAlive);
        return isAlive;
    }

    private NodeName getLocalNode() {
        return getCacheManager().getNodeName();
    }

    private String getLocalNodeName() {
        return getLocalNode().getName();
    }

    @Override
    public void lockInterruptibly() throws InterruptedException {
        throw new UnsupportedOperationException("tryLock");
    }

    @Override
    public boolean tryLock() {
        throw new UnsupportedOperationException("tryLock");
    }

    @Override
    public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
        throw new UnsupportedOperationException("tryLock");
    }

    @Override
    public Condition newCondition() {
        throw new UnsupportedOperationException("newCondition");
    }

    @Override
    public String toString() {
        return "CacheBasedClusterLock{cache=" + cacheWithLockOwnerNodeName + ", lockKey=" + lockKey + "}";
    }


    /**
     * Callable for locking this lock at a remote node (see {@link CacheBasedClusterLock#lock()})
     * <p>
     * Only used from {@link CacheBasedClusterLock#lock()}.
     */
    private static class CacheBasedClusterLockCallable implements CacheCallable<Boolean> {

        private final String cacheName;
        private final CacheKey lockKey;
        private final NodeName origin;


        private CacheBasedClusterLockCallable(String cacheName, CacheKey lockKey, NodeName origin) {
            this.cacheName = cacheName;
            this.lockKey = lockKey;
            this.origin = origin;
        }


        /**
         * Runs on the owner node against the instance registered there for this cache and key. The
         * remote-use count is raised before waiting, so the instance stays in the static set while
         * the remote node waits.
         */
        @Override
        public Boolean call(CacheManager cm) throws Exception {
            Tracer.debugf("CacheBasedClusterLockCallable: origin: %s", origin);

            Cache<String> cache = cm.<String>getCache(cacheName);
            if (cache == null) {
                throw new IllegalArgumentException("cache " + cacheName + " does not exist");
            }

            CacheBasedClusterLock lock = CacheBasedClusterLocksManager.getInstance(cm).getOrCreateCacheBasedClusterLock(
                    cache, lockKey);

            increaseRemoteUsageCounter(lock);

            Boolean lockSuccessful = Boolean.FALSE;
            try {
                lockSuccessful = lock.lockLocallyFromCallable(origin);
            } finally {
                // lockSuccessful is still FALSE if lockLocallyFromCallable throws, so the
                // increment is undone on timeout and on exceptions alike.
                if (!lockSuccessful) {
                    // decrease counter if locking failed
                    decreaseRemoteUsageCounter(lock);
                }
            }

            return lockSuccessful;
        }

    }


    /**
     * Callable for unlocking this lock from a remote node (see {@link CacheBasedClusterLock#unlock()}).
     * <p>
     * Used from {@link CacheBasedClusterLock#unlock()}.
     */
    private static class CacheBasedClusterUnlockCallable implements CacheCallable<Void> {

        private final String cacheName;
        private final CacheKey lockKey;


        private CacheBasedClusterUnlockCallable(String cacheName, CacheKey lockKey) {
            this.cacheName = cacheName;
            this.lockKey = lockKey;
        }


        @Override
        public Void call(CacheManager cm) throws Exception {
            Tracer.debug("CacheBasedClusterUnlockCallable");

            Cache<String> cache = cm.<String>getCache(cacheName);
            if (cache == null) {
                throw new IllegalArgumentException("cache " + cacheName + " does not exist");
            }

            CacheBasedClusterLock lock = CacheBasedClusterLocksManager.getInstance(cm).getOrCreateCacheBasedClusterLock(
                    cache, lockKey);

            if (lock.isLocalLockSet()) {
                lock.unlockLocallyFromCallable();
                decreaseRemoteUsageCounter(lock);
            }

            return null;
        }
    }

}
