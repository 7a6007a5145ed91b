/*
 * Event fired by AbstractDataSource.setDefaultValue. getChangedValue returns the new default value
 * as a String.
 */
package com.velnonex.ibis.plugins.lookup.core.module.model.events;

public class DataSourceDefaultValueChangedEvent extends AbstractLookupTableModelChangedEvent {

	private String fChangedDefaultValue = "";

	public DataSourceDefaultValueChangedEvent(final String changedDefaultValue) {
		fChangedDefaultValue = changedDefaultValue;
	}

	@Override
	public Object getChangedValue() {
		return fChangedDefaultValue;
	}

}
