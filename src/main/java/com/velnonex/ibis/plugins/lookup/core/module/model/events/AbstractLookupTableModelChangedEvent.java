/*
 * Base type for lookup model change notifications; getChangedValue returns the new value.
 */
package com.velnonex.ibis.plugins.lookup.core.module.model.events;

public abstract class AbstractLookupTableModelChangedEvent {

	public abstract Object getChangedValue();
	
}
