/*
 * Alarm event with an integer limit and current count in the base class, plus a time interval kept
 * here and returned by getTimeInterval.
 */
package com.velnonex.ibis.server.observation.events;

public class WorkflowFailureAlarm extends ObservationEvent {

	private static final long serialVersionUID = 1L;

	private final int interval;
	
	public WorkflowFailureAlarm(Object aSou, int aLimit, int aCurent, int interval) {
		super(aSou);
		setLimitValue(aLimit);
		setCurrentValue(aCurent); 
		this.interval = interval;
	}
	
	public int getTimeInterval() {
		return interval;
	}
}
