/*
 * Hands out rising numeric IDs from an AtomicLong and stores only an upper bound through IOId,
 * once every ID_SAVE_SKIP IDs, instead of storing every ID. The constructor reads the saved bound
 * and starts the counter there, so after a restart numbering continues just past the last saved
 * bound. IDs may skip up to ID_SAVE_SKIP values across a restart, but a persister that keeps its
 * value never causes an ID to be issued twice.
 */
package com.velnonex.ibis.server.utils;

import com.velnonex.ibis.server.io.IOId;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Thread-safe generator of numeric process IDs.
 *
 */
public class ProcessIdGenerator
{
    static final IBISTracer Tracer = IBISTracer.getTracer(ProcessIdGenerator.class);

    /**
     * the part of the ids that is saved at-once, so that the persister does not need to be accessed all the time
     */
    public static final long ID_SAVE_SKIP = 100;

    private final AtomicLong currentID;
    /**
     * Volatile so the check outside the lock sees a bound raised by another thread.
     */
    private volatile long lastSavedId;

    private final Object lock = new Object();
    private IOId persister = null;

    /**
     * Constructs a new instance. Live ids do not need to be coherent with already
     * persisted ids
     * <p>
     * The given persister is used to store the maximal value of created IDs. On restoring this instance, IDs
     * produced after that point will continue with the next ID. Therefore, given persister and io implementation should
     * be persistent
     *
     * @param persister used to store the current id state
     */
    public ProcessIdGenerator(IOId persister) {
        if (Tracer.isDebugEnabled()) Tracer.debug("ProcessIdGenerator: constructor");
        this.persister = persister;
        // Example: if the persister holds 500, the counter starts at 500 and the first generated
        // ID is 501.
        lastSavedId = persister.readId();
        currentID = new AtomicLong(lastSavedId);
        if (Tracer.isDebugEnabled()) Tracer.debug("ProcessIdGenerator: lastSavedId = " + lastSavedId);
    }

    /**
     * Delegates to {@link #generateNewIdLong()}, and converts the value using String.valueOf().
     * <p>
     * Prefer this method for numeric representations such as:
     * <br>{@code <the numeric value of the id>}
     * <p>
     * Prefer {@link #generateNewIdLong()} for structural/context-dependent representations such as:
     * <br>{@code <the numeric value of the id>.<some other id>.<yet another id>}
     * and always when operating directly on integer values
     *
     * @return the raw numeric value of the generated process ID, as a String
     */
    public String generateNewId() {
        if (Tracer.isDebugEnabled()) Tracer.debug("generateNewId:");
        return String.valueOf(generateNewIdLong());//delegate to generateNewIdLong
    }

    /**
     * The long-only counterpart of {@link #generateNewId()};
     * see its doc for usage
     *
     * @return the raw numeric value of the generated process ID
     * @see #generateNewId() generateNewId()
     */
    public long generateNewIdLong() {
        if (Tracer.isDebugEnabled()) Tracer.debug("generateNewId for: " + persister.getIdTagName());
        long id = currentID.incrementAndGet();
        // The check outside the lock keeps the common path free of locking and I/O. Inside the
        // lock, lastSavedId is read again, because another thread may already have raised it while
        // this one waited.
        if (id > lastSavedId) {
            //double check with lock in case an id is acquired twice if the lock was responsible for
            //delaying the initial check instead
            //invokes i/o, and possibly acquires a lock, so do it only if really necessary
            synchronized (lock) {
                if (id > lastSavedId) {
                    // Example: if id is 501 and the bound is 500, the new bound is 601 and is
                    // saved. IDs 502 to 601 need no I/O, and 602 saves 702.
                    lastSavedId = id + ID_SAVE_SKIP;
                    persister.saveId(lastSavedId);
                }
            }
        }
        return id;
    }

}
