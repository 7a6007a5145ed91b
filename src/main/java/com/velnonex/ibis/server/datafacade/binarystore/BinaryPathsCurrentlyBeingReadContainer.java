package com.velnonex.ibis.server.datafacade.binarystore;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.util.concurrent.Striped;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;

/**
 * Container class to store the binary paths that were retrieved via getInputStream, together with a counter
 * of how many input streams are currently reading the given binary path.
 */
public class BinaryPathsCurrentlyBeingReadContainer {

    protected static final IBISTracer Tracer = IBISTracer.getTracer(BinaryPathsCurrentlyBeingReadContainer.class);

    /**
     * Default timeout after last access that's used to reset an increased counter if a binary store handed out an
     * input stream but it was never properly closed via {@link java.io.InputStream#close()}.
     *
     * Normally this timeout won't be reached, but to be sure an entry does not stay forever such a timeout
     * value is configured.
     */
    private static final int DEFAULT_EXPIRE_TIMEOUT_MINUTES = 20;

    /**
     * Keeps track of binary store paths that are currently being read.
     */
    private final ConcurrentMap<BinaryPath, AtomicInteger> binaryPathsCurrentlyInUse;

    /**
     * Different paths may share one of the 20 stripes. The lock only needs to make get-then-put
     * and decrement-then-remove atomic for the same path.
     */
    private final Striped<Lock> stripedLock;

    public BinaryPathsCurrentlyBeingReadContainer(final String name) {
        this(name, DEFAULT_EXPIRE_TIMEOUT_MINUTES, TimeUnit.MINUTES);
    }

    public BinaryPathsCurrentlyBeingReadContainer(final String name, final int expireTimeout, final TimeUnit timeUnit) {
        this.stripedLock = Striped.lock(20);
        // An entry expires after the timeout without access, so a counter leaked by an unclosed
        // stream does not stay forever. Expiry drops the whole count, including readers that are
        // still open.
        this.binaryPathsCurrentlyInUse = CacheBuilder.newBuilder()
                .expireAfterAccess(expireTimeout, timeUnit)
                .removalListener(
                        new RemovalListener<BinaryPath, AtomicInteger>() {
                            @Override
                            public void onRemoval(final RemovalNotification<BinaryPath, AtomicInteger> removalNotification) {
                                // The listener only logs. Removals made by
                                // decreaseCurrentlyBeingReadCounter are explicit, not EXPIRED, and
                                // are never logged.
                                if (Tracer.isDebugEnabled() && removalNotification.getCause().equals(RemovalCause.EXPIRED)) {
                                    Tracer.debug(name + ": expiry timeout reached - removing 'currentlyBeingRead' marker" +
                                            " for entry '" + removalNotification.getKey() + "'");
                                }
                            }
                        })
                .build()
                .asMap();
    }

    /**
     * This is the live key view of the cache map, not a snapshot.
     */
    public Set<BinaryPath> getBinaryPathsCurrentlyBeingRead() {
        return this.binaryPathsCurrentlyInUse.keySet();
    }

    /**
     * The get counts as an access, so checking a path also restarts its expiry timer.
     */
    public boolean isBinaryPathCurrentlyBeingRead(final BinaryPath binaryPath) {
        return this.binaryPathsCurrentlyInUse.get(binaryPath) != null;
    }

    /**
     * Increases the counter for "currently being read" for the given binary path by a default increment of 1.
     */
    public void increaseCurrentlyBeingReadCounter(final BinaryPath binaryPath) {
        increaseCurrentlyBeingReadCounter(binaryPath, 1);
    }

    /**
     * Increases the counter for "currently being read" for the given binary path by the given increment.
     *
     * Many input streams may exist for one and the same binary path.
     * Therefore the counter for "currently being read" containing the information how many input streams exists for the given binary path need to
     * be incremented for each handed out input stream and decremented again when one of the input streams was closed.
     *
     * @param binaryPath the binary path to increase the counter for
     * @param num the value by how much
     */
    public void increaseCurrentlyBeingReadCounter(final BinaryPath binaryPath, final int num) {
        final Lock lock = this.stripedLock.get(binaryPath);
        lock.lock();
        try {
            // Without the stripe lock, two concurrent first increments could both see null, and
            // one counter would overwrite the other.
            final AtomicInteger useCounter = this.binaryPathsCurrentlyInUse.get(binaryPath);
            if (useCounter == null) {
                this.binaryPathsCurrentlyInUse.put(binaryPath, new AtomicInteger(num));
            } else {
                useCounter.addAndGet(num);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Decreases the counter for "currently being read" for the given binary path by a default decrement of 1.
     */
    public void decreaseCurrentlyBeingReadCounter(final BinaryPath binaryPath) {
        decreaseCurrentlyBeingReadCounter(binaryPath, 1);
    }

    /**
     * Decreases the counter for "currently being read" for the given binary path by the given decrement.
     *
     * If the given binary path was found and the new value is <= 0 the given
     * binary path entry is removed from the counter map.
     *
     * @see #increaseCurrentlyBeingReadCounter
     */
    public void decreaseCurrentlyBeingReadCounter(final BinaryPath binaryPath, final int num) {
        final Lock lock = this.stripedLock.get(binaryPath);
        lock.lock();
        try {
            // A path that is absent, for example after expiry, is ignored, so releasing never
            // creates an entry.
            final AtomicInteger useCounter = this.binaryPathsCurrentlyInUse.get(binaryPath);
            if (useCounter != null) {
                // The result may drop below zero when more is released than was added. The entry
                // is still removed.
                final int result = useCounter.addAndGet(-num);
                //remove key if currentValue will be <= 0 for storing memory
                if (result <= 0) {
                    this.binaryPathsCurrentlyInUse.remove(binaryPath);
                }
            }
        } finally {
            lock.unlock();
        }
    }

}
