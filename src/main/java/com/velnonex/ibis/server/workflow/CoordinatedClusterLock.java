package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.datafacade.CacheBasedDataFacade;

import java.util.concurrent.locks.ReentrantLock;

public class CoordinatedClusterLock {

	/** needed for the coordination of the modifications of the model in the data repository and the according updates on the event bus */
	public static final ReentrantLock lock = new ReentrantLock(true);
	
	public static void throwExceptionIfNotLockedOrNotOnCoordinator(final ModelChangeContext modelChangeContext) {
		// Changes that arrive as cache events skip both checks.
		if(!modelChangeContext.isCacheEvent()) {
			throwExceptionIfNotLockedOrNotOnCoordinator();
		}		
	}
	
	public static void throwExceptionIfNotLockedOrNotOnCoordinator() {
		// Checked before the lock, so a non-coordinator node fails even when the lock is held.
		if(!getCacheManager().isCoordinator()) {
		    throw new IllegalStateException("Method called on non-coordinator node!: ");			
		}
		if(!lock.isLocked()) {
		    throw new IllegalStateException("Method called without being locked!: ");
		}
	}
	
	private static CacheManager getCacheManager() {
		// Requires the data facade to be a CacheBasedDataFacade; any other facade causes a
		// ClassCastException.
		return ((CacheBasedDataFacade)ServerComponentRegistry.getInstance().getDataFacade()).getCacheManager();
	}
					
}
