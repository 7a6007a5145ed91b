/*
 * Base for periodic checks: a subclass schedules its work on the engine's timer in setUp, cancels
 * it in tearDown and reports problems through fireAlarmEvent. Alarm classes listed in
 * alarmsForCoordinator reach the engine only when this node is the cluster coordinator, so they
 * are reported once for the cluster; all other alarms go on from every node. Observers also
 * receive configuration changes as PropertyChangeListeners.
 */
package com.velnonex.ibis.server.observation;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.datafacade.CacheBasedDataFacade;
import com.velnonex.ibis.server.observation.events.KeyObservationAlarm;
import com.velnonex.ibis.server.observation.events.LicenseTimeoutAlarm;
import com.velnonex.ibis.server.observation.events.ObservationEvent;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base Class for an Observation.
 * Supports some global constants for time notification (MINUTE, HOUR, DAY)
 *
 */
public abstract class Observer implements PropertyChangeListener {

	/**
	 * All durations are milliseconds: DAY is 86,400,000 and WEEK is 604,800,000.
	 */
	public static final long SECOND = 1000;
	public static final long MINUTE = SECOND * 60;
	public static final long HOUR = MINUTE * 60;
	public static final long DAY = HOUR * 24;
	public static final long WEEK = DAY * 7;

    List<Class> alarmsForCoordinator = new ArrayList<Class>();

	/**
	 * backreference to the engine
	 */
	private ObservationEngine observationEngine;

	public Observer() {
        // This runs from the base constructor, before a subclass's field initializers, so an
        // override must not depend on the subclass's own fields.
        registerCoordinatorOnlyEvents();
    }

	
    protected void registerCoordinatorOnlyEvents() {
        alarmsForCoordinator.add(KeyObservationAlarm.class);
        alarmsForCoordinator.add(LicenseTimeoutAlarm.class);
    }

    protected ObservationEngine getObserverEngine(){
		return observationEngine;
	}

	public void setObserverEngine(ObservationEngine engine){
		this.observationEngine = engine;
	}
	protected void fireAlarmEvent(ObservationEvent event) {
	    //send event to observation engine, but only if current node is coordinator
        // or alarmevent is not coordinator only
        if (coordinatorOnlyAlarm(event)) {
            // A coordinator-only alarm raised on any other node is dropped without a trace.
            if (isCoordinator()) {
                getObserverEngine().handleAlarmEvent(event);
            }
        } else {
            getObserverEngine().handleAlarmEvent(event);
        }
    }

    /**
     * check if this alarm event is only fired by coordinator
     * @param eventType the alarm event to check
     * @return true if the alarm is only fired by the coordinator
     */
    protected boolean coordinatorOnlyAlarm(ObservationEvent eventType) {
        for (Iterator iterator = alarmsForCoordinator.iterator(); iterator.hasNext();) {
            // Returns true at the first registered class that the event's class is assignable
            // from, so an event of exactly KeyObservationAlarm or LicenseTimeoutAlarm counts as
            // coordinator-only.
            if (eventType.getClass().isAssignableFrom((Class)iterator.next())) {
                return true;
            }
        }
        return false;
    }
    


    private boolean isCoordinator(){
        // Requires the data facade to be a CacheBasedDataFacade; any other type makes the cast
        // throw ClassCastException.
        return ((CacheBasedDataFacade)ServerComponentRegistry.getInstance().getDataFacade()).getCacheManager().isCoordinator();	    

	}

	public abstract void setUp();
	public abstract void tearDown();
}
