package com.velnonex.ibis.portal.portlets.utils;

import com.velnonex.ibis.utils.IBISTracer;

/**
 * A class representing the current data model for a portlet. The class holds
 * information about the current state and functions to access the data with a
 * lock. The methods to access/change the data are synchronized with a lock on
 * the data model, so no one can read and write at the same time
 */
public class DataModel {

	private boolean myModelChanged = false;
	// timestamp for the last update.
	private long lastUpdateTime = 0;

	private static final IBISTracer tracer = IBISTracer.getTracer(DataModel.class);

	/**
	 * Reading the flag does not reset it. Callers clear it with setModelChanged(false).
	 */
	public synchronized boolean isModelChanged() {
		tracer.log("isModelChanged: ");
		return myModelChanged;
	}

	public synchronized void setModelChanged(boolean modelChanged) {
		tracer.log("setModelChanged: " + modelChanged);
		myModelChanged = modelChanged;
	}

	public synchronized long getLastUpdateTime() {
		return lastUpdateTime;
	}

	/**
	 * A plain long write is not guaranteed atomic, and the shared lock here also makes it visible
	 * to other threads.
	 */
	public synchronized void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}
}
