/*
 * Alarm event whose limit is boxed as Integer but whose current queue size is boxed as Long.
 */
package com.velnonex.ibis.server.observation.events;

public class WorkflowQueueSizeAlarm extends ObservationEvent {

	private static final long serialVersionUID = 1L;

	public WorkflowQueueSizeAlarm(Object aSou, int aLimit, long aCurent) {
		super(aSou);
		setLimitValue(aLimit);
		setCurrentValue(aCurent); 
	}

}
