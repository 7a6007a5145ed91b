/*
 * Alarm event holding an integer limit and current value in the base class.
 */
package com.velnonex.ibis.server.observation.events;

public class WorkflowTransactionAlarm extends ObservationEvent {

	private static final long serialVersionUID = 1L;


	public WorkflowTransactionAlarm(Object aSou, int aLimit, int aCurent) {
		super(aSou);
		setLimitValue(aLimit);
		setCurrentValue(aCurent); 
	}
	
}
