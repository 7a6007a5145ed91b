/*
 * Tracks how many bytes the local binary stores' caches hold together, through one AtomicLong
 * shared by every store that uses the same instance, and also holds the maximum allowed total;
 * this class only stores that maximum.
 */
package com.velnonex.ibis.server.datafacade.binarystore.local;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Contains the combined size of the caches of the local binary stores and the maximum allowed combined size.
 */
public class LocalBinaryStoreCachesSize {

	/**
	 * Shared instance with a zero maximum, used for uncached stores.
	 */
	public static final LocalBinaryStoreCachesSize MAX_ZERO = withMaxSize(0L);

	public static LocalBinaryStoreCachesSize withMaxSize(final long maximumCacheSize) {
		return new LocalBinaryStoreCachesSize(maximumCacheSize);
	}

	private final long maxCombinedSizeOfCaches;
	private final AtomicLong combinedSizeOfCaches;

	private LocalBinaryStoreCachesSize(final long maxCombinedSizeOfCaches) {
		this.maxCombinedSizeOfCaches = maxCombinedSizeOfCaches;
		this.combinedSizeOfCaches = new AtomicLong();
	}

	public long getCombinedSizeOfCaches() {
		return combinedSizeOfCaches.get();
	}

	/**
	 * Atomic update, so negative deltas shrink the total; a zero delta skips the atomic write.
	 */
	public void addToCombinedSizeOfCaches(final long delta){
		if (delta != 0L) {
			combinedSizeOfCaches.addAndGet(delta);
		}
	}

	public long getMaxCombinedSizeOfCaches() {
		return maxCombinedSizeOfCaches;
	}

}
