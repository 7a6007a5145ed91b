/*
 * Schedules periodic directory synchronization on the observer engine's timer. setUp first cancels
 * any running task, then schedules a new one only when a timer exists and auto sync is enabled,
 * using the configured interval in seconds. Each run builds a fresh LDAPSynchronizer that first
 * updates existing users and then imports new ones. A change event for the LDAP properties
 * rebuilds the schedule through setUp.
 */
package com.velnonex.ibis.server.user;

import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.observation.Observer;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.beans.PropertyChangeEvent;
import java.util.TimerTask;

public class LDAPObserver extends Observer {

	private static final IBISTracer Tracer = IBISTracer.getTracer(LDAPObserver.class);

	/**
	 * 30000 milliseconds, so the first run comes 30 seconds after scheduling.
	 */
	private static final int DELAY = 1000 * 30;
	private TimerTask timerTask;
	private final IBISUserEngine userEngine;

	/**
	 * initiallize a new {@link LDAPObserver}
	 * 
	 * @param eng
	 *            the user engine used for synchronization
	 */
	public LDAPObserver(final IBISUserEngine eng) {
		this.userEngine = eng;
	}

	@Override
	public void setUp() {
		Tracer.debug("setUp LDAP sync");
		this.tearDown();

		if (this.getObserverEngine().getObservationTimer() == null) {
			return;
		}

		if (ServerConfiguration.isLDAPAutoSynchronizing() == false) {
			Tracer.debug("LDAP auto sync disabled.");
			return;
		}

		final long updateInterval = ServerConfiguration.getLDAPProperties().get(ServerConfiguration.LDAPUpdateInterval).longValue();
		Tracer.debug("LDAP sync interval: " + updateInterval);
		startTimerTask(updateInterval);
	}

	/**
	 * start the timer task
	 * 
	 * @param updateInterval
	 *            time in seconds
	 */
	public void startTimerTask(final long updateInterval) {
		Tracer.debug("LDAP sync interval: " + updateInterval);
		this.timerTask = new LDAPObserverTask();
		// The interval is given in seconds and converted to milliseconds; an interval of 600 runs
		// every 600000 ms.
		this.getObserverEngine().getObservationTimer().schedule(this.timerTask, DELAY, updateInterval * 1000);
	}

	@Override
	public void tearDown() {
		Tracer.debug("tear down");
		if (this.timerTask != null) {
			this.timerTask.cancel();
			this.timerTask = null;
		}
	}

	/**
	 * Timer task that synchronizes the users with LDAP.
	 */
	private class LDAPObserverTask extends TimerTask {

		@Override
		public void run() {
			try {
				Tracer.debug("Starting user sync...");
				final LDAPSynchronizer ldapSynchronizer = new LDAPSynchronizer(userEngine);
				ldapSynchronizer.updateUserDetails();
				ldapSynchronizer.importNewLDAPUsers();
				Tracer.debug("Sync finished.");
			} catch (Throwable t) {
				Tracer.log("Sync failed:");
				Tracer.error(t);
			}
		}
	}

	/**
	 * reinitializing on change of relevant properties
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent e) {
		final String propName = e.getPropertyName();

		if (ServerConfiguration.LDAPPropertiesDefault.getName().equals(propName)) {
			this.setUp();
		}
	}
}
