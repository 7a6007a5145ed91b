/*
 * Alarm event holding a memory usage limit and current value, both boxed as Integer in the base
 * class.
 */
package com.velnonex.ibis.server.observation.events;

public class MemoryUsageAlarm extends ObservationEvent {

	private static final long serialVersionUID = 1L;

	public MemoryUsageAlarm(Object aSou, int aLimit, int aCurent) {
		super(aSou);
		setLimitValue( aLimit);
		setCurrentValue(aCurent); 
	}
}
