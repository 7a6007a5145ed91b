/*
 * Single callback that receives every lookup model event; implementations tell the events apart by
 * their subclass.
 */
package com.velnonex.ibis.plugins.lookup.core.module.model.interfaces;

import com.velnonex.ibis.plugins.lookup.core.module.model.events.AbstractLookupTableModelChangedEvent;

public interface I_LookupModelChangeListener {

	public void modelChanged(AbstractLookupTableModelChangedEvent changedEvent);

}
