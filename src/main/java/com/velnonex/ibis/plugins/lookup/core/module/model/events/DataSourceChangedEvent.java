/*
 * Event carrying a data source that changed. getChangedValue returns that source object itself, so
 * listeners can cast it back to AbstractDataSource.
 */
package com.velnonex.ibis.plugins.lookup.core.module.model.events;

import com.velnonex.ibis.plugins.lookup.core.module.model.datasources.AbstractDataSource;

public class DataSourceChangedEvent extends AbstractLookupTableModelChangedEvent {
	
	private AbstractDataSource fChangedDataSource;
	
	public DataSourceChangedEvent(AbstractDataSource changedDataSource) {
		fChangedDataSource = changedDataSource;
	}
	
	@Override
	public Object getChangedValue() {
		return fChangedDataSource;
	}

}
