package com.velnonex.ibis.server.observation;

import com.velnonex.ibis.server.observation.events.ObservationEvent;

import java.util.EventListener;

/**
 * Listener who reacts on alarm events and forwards this to connected clients (e.g. SNMP)
 * 
 * @see ObservationEngine
 * @see ObservationEvent
 */
public interface ObservationListener extends EventListener {

	/**
	 * informs the Listener that an alarm event occured in the system
	 * 
	 * @param event - ObservationEvent
	 */
	public void observationAssert(ObservationEvent event);
}
