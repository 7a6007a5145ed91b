package com.velnonex.ibis.configuration.utils.observer;

/**
 * 
 * Interface that has to be implemented by the "observers"<br>
 * 
 *
 */
public interface ObservationObserver
{
	/**
	 * Method that is called upon a notification of an event.
	 * 
	 * @param subject
	 * @param object
	 */
	public void eventOccurred(String subject, Object object);
}
