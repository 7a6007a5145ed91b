package com.velnonex.ibis.server.datafacade.cache;

import com.velnonex.ibis.server.cache.Cache;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.utils.IBISTracer;

import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

import org.infinispan.persistence.spi.StoreUnavailableException;

/**
 * Wrapper-class to perform an update as a transaction with a key-level lock.<br>
 * <p>
 * A lock is taken by calling {@link Cache#lock(Object)}. If this call fails, a transaction rollback is
 * triggered and the lock acquisition is retried.<br>
 * <p>
 * If the caller of {@link #lockAndPerform()} already has an open transaction, it is suspended and resumed at the end of
 * this method.
 * <p>
 * The actual action is implemented by overriding {@link #perform()}.
 *
 * @param <T> the type of elements managed by the cache
 */
public abstract class LockedCacheEntryAction<T> {

    private static final IBISTracer Tracer = IBISTracer.getTracer(LockedCacheEntryAction.class);

    /**
     * Describes this action, for debugging purposes
     */
    private final String name;
    /**
     * The underlying cache, MUST have transaction support
     */
    private final Cache<T> cache;
    /**
     * The cache key to protect
     */
    private final CacheKey key;

    /**
     * This many times, initTransactionAndAcquireLockWithRetry() will retry before really failing
     */
    private int maxRetryCount = 3;

    /**
     * @param name this action, for debugging purposes
     * @param cache the underlying cache, must support transactions
     * @param key the cache key to protect
     */
    public LockedCacheEntryAction(String name, Cache<T> cache, CacheKey key) {
        // Checked at construction, so a non-transactional cache fails before any lock is
        // attempted.
        if (!cache.getCacheConfiguration().getTransactionMode().isTransactional())
            throw new IllegalArgumentException("given cache must support transactions");
        this.name = name;
        this.cache = cache;
        this.key = key;
    }

    public void setMaxRetryCount(int maxRetryCount) {
        // Must be at least 1. With 0 the retry loop would not run, and every call would fail
        // without a cause.
        if (maxRetryCount < 1)
            throw new IllegalArgumentException("maxRetryCount must be > 0");
        this.maxRetryCount = maxRetryCount;
    }

    /**
     * @return the name of this action (for debugging purposes)
     */
    protected String getName() {
        return name;
    }

    /**
     * @return the underlying cache, MUST have transaction support
     */
    protected Cache<T> getCache() {
        return cache;
    }

    /**
     * @return the cache key to protect
     */
    protected CacheKey getKey() {
        return key;
    }

    /**
     * Does the actual work. Called from {@link #lockAndPerform()} after a successful lock acquisition.<br>
     *
     * If this call throws an exception, the transaction is rolled back and an exception is thrown from
     * {@link #lockAndPerform()} as well.
     *
     */
    protected abstract void perform();

    /**
     * Called after the {@link Cache#commit()} in {@link #lockAndPerform()}.
     */
    public void afterCommit() {
    }

    /**
     * Perform the action. The current thread blocks until a lock to the given key can be acquired or the process fails
     * due to a timeout.<br>
     *
     * When {@link #perform()} is called, there is a lock on the current key.<br>
     *
     * After {@link #perform()} returns, {@link Cache#commit()} is called to write the changes. During this call, the
     * lock is released again.<br>
     *
     * @throws RuntimeException if there was an error
     */
    public final void lockAndPerform() throws RuntimeException {
        // The caller's transaction is suspended so that our begin, commit and rollback only affect
        // our own transaction. The finally block resumes it even when perform() or commit throws.
        Transaction currentTransaction = suspendCurrentTransactionIfNeeded();
        try {
            Transaction ourTransaction = initTransactionAndAcquireLockWithRetry();
            try {
                perform();
            }
            catch (RuntimeException e) {
                // Rolling back releases the key lock before the exception reaches the caller.
                rollback(ourTransaction);
                Tracer.debug(name + ": Error in perform()", e);
                throw e;
            }
            try {
                cache.commit();
            }
            catch (StoreUnavailableException e) {
                rollback(ourTransaction);
                Tracer.warn(name + ": Error during commit().");
                throw new RuntimeException(name + ": Error doing commit", e);
            }
            catch (Exception e) {
                rollback(ourTransaction);
                throw new RuntimeException(name + ": Error doing commit", e);
            }
            // Reached only after perform() returned normally and commit did not throw.
            afterCommit();
        }
        finally {
            resumeTransactionIfNeeded(currentTransaction);
        }
    }

    /**
     * Suspend current transaction, if any.
     *
     * @return the suspended Transaction object or null if there was no existing transaction
     */
    private Transaction suspendCurrentTransactionIfNeeded() {
        // Without a transaction manager there is nothing to suspend, and the matching resume is
        // skipped because it receives null.
        if (cache.getTransactionManager() == null) {
            return null;
        }
        try {
            Transaction transaction = cache.getTransactionManager().getTransaction();
            if (transaction == null) {
                return null;
            }
            Tracer.debug("Suspending transaction " + transaction);
            return cache.getTransactionManager().suspend();
        } catch (SystemException e) {
            Tracer.debug("Error suspending transaction", e);
        }
        return null;
    }

    /**
     * @param transaction The transaction from {@link #suspendCurrentTransactionIfNeeded()}. May be null.
     */
    private void resumeTransactionIfNeeded(Transaction transaction) {
        if (transaction == null) {
            return;
        }
        try {
            cache.getTransactionManager().resume(transaction);
        } catch (Exception e) {
            Tracer.debug("Error resuming transaction " + transaction, e);
        }
    }

    /**
     * Init a transaction and acquire a lock for our key. Tries up to maxRetryCount times to get the lock.
     *
     * @return the transaction created
     * @throws RuntimeException if a lock could not be acquired after maxRetryCount attempts
     */
    private Transaction initTransactionAndAcquireLockWithRetry() throws RuntimeException {
        boolean lockObtained = false;
        Exception lastException = null;
        Transaction transaction = null;
        // Each attempt begins a fresh transaction. A failed attempt rolls it back before the next
        // begin. With maxRetryCount 3 the attempts are numbered 0, 1 and 2.
        for (int retry = 0; retry < maxRetryCount; retry++) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug(name + ": Try to obtain lock on cache '" + cache + "', key '" + key + "'. Attempt: "
                        + retry);
            }
            try {
                transaction = cache.begin();
            }
            catch (Exception e) {
                // A failure to begin a transaction is not retried; it aborts at once.
                throw new RuntimeException(name + ": Could not begin transaction", e);
            }
            try {
                long start = System.currentTimeMillis();
                // When lock() returns false, the transaction is rolled back to free it.
                // lastException stays as it was, either null or the exception from an earlier
                // attempt.
                if (cache.lock(key)) {
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug(name + ": lock obtained (transaction: " + transaction + ")");
                    }
                    lockObtained = true;
                    break;
                }
                Tracer.warn(name + ": Lock acquisition failed after " +
                        ((System.currentTimeMillis() - start) / 1000) + " seconds");
                Tracer.warn(name + ": Rollback to release transaction...");
                cache.rollback();
                Tracer.debug(name + ": Rollback done.");
            }
            catch (StoreUnavailableException storeEx) {
                Tracer.warn(name + ": Attempt " + retry + " failed");
                lastException = storeEx;
                rollback(transaction);
            }
            catch (Exception ex) {
                Tracer.warn(name + ": Attempt " + retry + " failed: ", ex);
                lastException = ex;
                rollback(transaction);
            }
        }
        if (!lockObtained) {
            String exMsg = name + ": Could not acquire lock on cache '" + cache + "', key '" + key
                    + "' (after " + maxRetryCount + " attempts)";
            Tracer.error(exMsg, lastException);
            // The cause is attached only if some attempt threw. If every attempt just got false
            // from lock(), the exception has no cause.
            if (lastException != null)
                throw new RuntimeException(exMsg, lastException);
            else
                throw new RuntimeException(exMsg);
        }
        return transaction;
    }

    /**
     * Do a rollback, ignoring any errors.
     *
     * @param currentTransaction transaction to roll back
     */
    private void rollback(Transaction currentTransaction) {
        // A null transaction means there is nothing to roll back.
        if (currentTransaction == null) {
            return;
        }
        // Stays STATUS_UNKNOWN in the log if getStatus() itself throws.
        int status = Status.STATUS_UNKNOWN;
        try {
            status = currentTransaction.getStatus();
            Tracer.debug(name + ": rollback (transaction is in status " + status + ")");
            cache.rollback();
        }
        catch (StoreUnavailableException storeEx) {
            Tracer.warn(name + ": error doing rollback; status was " + status);
        }
        catch (Exception e) {
            Tracer.warn(name + ": error doing rollback; status was " + status, e);
        }
    }
}
