package com.velnonex.ibis.server.datafacade.cache;

import com.velnonex.ibis.server.cache.configuration.CacheMode;

/**
 * encapsulates the configuration for the different data structures used inside
 * the cache.
 */
public class CacheDataStructureConfiguration {

	/**
	 * Null until setTaskDataMode is called, so callers must handle an unset mode.
	 */
	private CacheMode taskDataMode = null;

	public CacheDataStructureConfiguration() {
	}

	public CacheMode getTaskDataMode() {
		return this.taskDataMode;
	}

	
	public void setTaskDataMode(CacheMode taskDataMode) {
		this.taskDataMode = taskDataMode;
	}
}
