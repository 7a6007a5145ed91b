/*
 * Base for the alarm events. It extends EventObject with an untyped limit and current value, which
 * subclasses set in their constructors and toString prints.
 */
package com.velnonex.ibis.server.observation.events;

import java.util.EventObject;

public abstract class ObservationEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * A value a subclass never sets stays null, and toString then prints null for it.
	 */
	private Object limit;
	private Object current;

	public ObservationEvent(Object aSou) {
		super(aSou);
	}
	public Object getLimitValue() {
		return limit;
	}
	protected void setLimitValue(Object aLimit) {
		this.limit = aLimit;
	}
	
	
	public Object getCurrentValue() {
		return current;
	}
	protected void setCurrentValue(Object aCurrentValue) {
		this.current = aCurrentValue;
	} 
	
	@Override
	public String toString() {
		return getClass().getName() + " Current:" + current + " Limit:" + limit;
	}
}
