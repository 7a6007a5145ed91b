package com.velnonex.ibis.server.cache;

import com.velnonex.ibis.server.datafacade.cache.LockedCacheEntryUpdater;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.LongProperty;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Hands out ids from ranges reserved in a shared cache entry. Each reservation adds skipValue to
 * the stored number; ids inside the range come from memory. Example: stored 20000, skip 10000
 * gives cache 30000 and ids 20001 to 30000.
 */
public class CacheEntryBasedCounter {

	static final IBISTracer Tracer = IBISTracer.getTracer(CacheEntryBasedCounter.class);
	
	private final Cache<IBISProperty> cache;
	
	public static final long SKIP_VALUE = 10000L;
	
	/** the key on which the counter's value are read and stored from. */
	protected final CacheKey cacheKey;

	/** The skip value by which max will be incremented before the counters start to aquire locks. */
	protected final long skipValue; 
	
	/**
	 * Fair lock so waiting threads are served in arrival order. It also guards maxRangeId, which
	 * is a plain field.
	 */
	protected final ReentrantLock ID_LOCK = new ReentrantLock(true);

	protected final AtomicLong currentId = new AtomicLong(0L);

	/**
	 * -1 forces a reservation on the first call, because the first id 1 already exceeds it.
	 */
	protected long maxRangeId = -1L;

	/**
	 * Creates a counter which reserves ranges of {@link #SKIP_VALUE} ids in the cache.
	 */
	public CacheEntryBasedCounter(Cache<IBISProperty> cache, CacheKey cacheKey) {
		this(cache, cacheKey, SKIP_VALUE);
	}

	CacheEntryBasedCounter(Cache<IBISProperty> cache, CacheKey cacheKey, long skipValue) {
		// A skip below 1 would reserve an empty range from which no id could be issued.
		if (skipValue < 1L) {
			throw new IllegalArgumentException("skipValue must be greater 0");
		}

		this.cache = cache;
		this.cacheKey = cacheKey;
		this.skipValue = skipValue;
	}

	/**
	 * Get the next number. Reads a number from the backend {@link Cache} and
	 * increments it (in memory) until reaching max. Then read the next range of
	 * numbers from cache and start to increment again.
	 */
	public long getNextId() {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getNext" + cacheKey.getName());
		}
		long id;
		// The re-entrant lock is shared by all threads; the cache entry is only
		// locked once the current range has been exhausted.
		try {
			ID_LOCK.lock();

			// Incremented before the check, so an id equal to maxRangeId is still handed out.
			id = getCurrentId().incrementAndGet();

			if (id > getMaxRangeId()) {
				LockedCacheEntryUpdater<IBISProperty> updater = new LockedCacheEntryUpdater<IBISProperty>("getNext" + cacheKey.getName(), cache, getCacheKey()) {
					private long idFromCache;
					private long tmpMaxRangeId;

					@Override
					public IBISProperty getNewValue(IBISProperty oldValue) {
						if (oldValue == null) {
							CacheEntryBasedCounter.Tracer.debug("getNext" + CacheEntryBasedCounter.this.cacheKey.getName() + ": initialize id");
						}

						// A missing entry counts as 0, so the first range is 1 to skipValue.
						this.idFromCache = oldValue != null ? oldValue.longValue() : 0L;
						// 1. increment the counter by the given skip value (but
						// allocate it only temporarily)
						this.tmpMaxRangeId = idFromCache + CacheEntryBasedCounter.this.skipValue;

						return new LongProperty(CacheEntryBasedCounter.this.getCacheKey().getName(), Long.valueOf(this.tmpMaxRangeId));
					}

					// Memory state changes only after the cache write commits. Without a commit,
					// maxRangeId stays old and the next call reserves again.
					@Override
					public void afterCommit() {
						// 2. Only on success set the allocated range
						CacheEntryBasedCounter.this.setMaxRangeId(tmpMaxRangeId);
						// 3. Start incrementing with the previously obtained
						// id.
						CacheEntryBasedCounter.this.getCurrentId().set(idFromCache);
					}
				};
				updater.lockAndPerform();

				// aquire 1st id and return the new id
				id = getCurrentId().incrementAndGet();
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("getNext" + cacheKey.getName() + ": maxRangeId = " + getMaxRangeId() + ", id = " + id);
				}
			}
		} finally {
			ID_LOCK.unlock();
		}

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getNext" + cacheKey.getName() + ": id = " + id);
		}

		return id;
	}

	protected CacheKey getCacheKey() {
		return cacheKey;
	}

	protected AtomicLong getCurrentId() {
		return currentId;
	}

	protected void setMaxRangeId(long maxRangeId) {
		this.maxRangeId = maxRangeId;
	}

	protected long getMaxRangeId() {
		return maxRangeId;
	}

}
