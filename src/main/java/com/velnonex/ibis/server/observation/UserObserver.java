/*
 * Locks, and later deletes, accounts that have stayed inactive longer than the configured day
 * limits, and raises an alarm when an account is locked for failed logins. setUp re-reads the four
 * inactivity settings, registers as a user change listener and schedules a daily
 * UserObservationTask on the observer engine's shared timer. tearDown unregisters the listener and
 * cancels the task, and a change to any of those settings re-runs setUp. The daily run acts only
 * when this node's cache manager reports it is the coordinator, and it holds
 * CoordinatedClusterLock.lock while it walks every user. Inactivity counts from the last login
 * date, or from the creation date if there is none.
 */
package com.velnonex.ibis.server.observation;

import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.datafacade.CacheBasedDataFacade;
import com.velnonex.ibis.server.observation.events.UserDeletedInactiveAlarm;
import com.velnonex.ibis.server.observation.events.UserLockedInactiveAlarm;
import com.velnonex.ibis.server.observation.events.UserLockedWrongPasswordAlarm;
import com.velnonex.ibis.server.user.UserChangeEvent;
import com.velnonex.ibis.server.user.UserChangeListener;
import com.velnonex.ibis.server.utils.UserMetaData;
import com.velnonex.ibis.server.workflow.CoordinatedClusterLock;
import com.velnonex.ibis.server.workflow.ModelChangeContext;
import com.velnonex.ibis.server.workflow.UserDeleter;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.beans.PropertyChangeEvent;
import java.util.Date;
import java.util.TimerTask;

public class UserObserver extends Observer implements UserChangeListener {
	private static final IBISTracer Tracer = IBISTracer.getTracer(UserObserver.class);
	
	public static final int TASK_EXECUTION_DELAY = 10 * 1000; // 10 seconds 
	private TimerTask timerTask;
	/**
	 * The lock and deletion flags and their day limits are rewritten by each setUp and read on the
	 * timer thread.
	 */
	private boolean observeLock;
	private int lockLimit;
	
	private boolean observeDeletion;
	private int deletionLimit;
	private final IBISUserEngine userEngine;

	public UserObserver(IBISUserEngine userEngine) {
		this.userEngine = userEngine;
	}
	
	@Override
	public void userChanged(UserChangeEvent event) {	
		Tracer.debug("userChanged "+event.getType());
		// Only failed-login locks raise an alarm here; other event types are ignored.
		switch(event.getType()) {
			case USER_LOCKED_WRONG_PASSWORD:
				fireUserTooManyLoginFailsAlarm(event);
				break;
		}

	}
	
	private void fireUserTooManyLoginFailsAlarm(UserChangeEvent event) {
		// The alarm carries the failed-login limit as read when the event arrives, not a cached
		// value.
		int userLoginFailsLimit = ServerConfiguration.getIntProperty(ServerConfiguration.UserFailedLoginLimit);
		UserLockedWrongPasswordAlarm userLockedAlarm = new UserLockedWrongPasswordAlarm(this,
				event.getNewValue(), userLoginFailsLimit);
		fireAlarmEvent(userLockedAlarm);
	}


	@Override
	public void setUp() {
		Tracer.debug("setUp");
		// Unregisters and cancels first, so repeated setUp calls leave one listener and one task.
		tearDown();
		
		// With no timer, the listener is not registered either, so failed-login alarms stop as
		// well.
		if (getObserverEngine().getObservationTimer() == null) {
			return;
		}
		reInitializeProperties();
		userEngine.addUserChangeListener(this);
		
		// check every day, and lock user if inactive, and maybe delete afterwards
		timerTask = new UserObservationTask();
		// The period is one day in milliseconds (86,400,000); the first check runs ten seconds
		// after scheduling.
		getObserverEngine().getObservationTimer().schedule(timerTask, TASK_EXECUTION_DELAY, 1000 * 60 * 60 * 24);
	}
	
	private void reInitializeProperties() {
		observeLock = ServerConfiguration.getBoolProperty(
				ServerConfiguration.UserInactiveLock);
		lockLimit = ServerConfiguration.getIntProperty(
				ServerConfiguration.UserInactiveLockLimit);
		// A limit of zero or below turns the matching rule off whatever its flag says, so lock
		// active with limit 0 never locks anyone.
		if (lockLimit <= 0) {
			observeLock = false;
		}
		observeDeletion = ServerConfiguration
				.getBoolProperty(ServerConfiguration.UserInactiveDeletion);
		deletionLimit = ServerConfiguration
				.getIntProperty(ServerConfiguration.UserInactiveDeletionLimit);
		if (deletionLimit <= 0) {
			observeDeletion = false;
		}
	}

	private Date getLastOperationDataOfUser(IBISUserEntity user) {
		UserMetaData md = userEngine.getUserMetaData(user);
		// Users who never logged in fall back to their creation date; the result can still be
		// null, and the caller skips such users.
		Date lastOperationDate = md.getLastLoginDate();
		if (lastOperationDate == null) {
			lastOperationDate = md.getCreationDate();
		}
		return lastOperationDate;
	}
	
	/**
	 * True for the user named root and for every user whose type is anything other than admin;
	 * performUserCheck leaves all of these untouched.
	 */
	private boolean isAdminUser(IBISUserEntity user) {
		return "root".equals(user.getUserName())
				|| !"admin".equals(user.getUserType());
	}

	@Override
	public void tearDown() {
		Tracer.debug("tearDown");
		userEngine.removeUserChangeListener(this);
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		String propName = event.getPropertyName();
		if (ServerConfiguration.UserInactiveLock.getName().equals(propName)
				|| ServerConfiguration.UserInactiveLockLimit.getName().equals(
						propName)
				|| ServerConfiguration.UserInactiveDeletion.getName().equals(
						propName)
				|| ServerConfiguration.UserInactiveDeletionLimit.getName()
						.equals(propName)) {
			setUp();
		}
	}
	
	private class UserObservationTask extends TimerTask {

		@Override
		public void run() {
			// Catching Throwable keeps the shared Timer thread alive, since a task that throws
			// would end it.
			try {
				Tracer.debug("User Observer - Checking");

				if (this.isCoordinator() && (observeLock || observeDeletion)) {

					Tracer.debug("Observe Last Login");
					// Unlocking in finally releases the lock even when one user's check throws;
					// that exception still stops the loop for the remaining users, and it is only
					// logged.
					CoordinatedClusterLock.lock.lock();
					try {
						for (IBISUserEntity user : userEngine.getUsersList()) {
							performUserCheck(user);
						}
					} finally {
						CoordinatedClusterLock.lock.unlock();
					}
				}
	
				Tracer.debug("Checking finished.");
			} catch (Throwable t) {
				Tracer.debug(t);
			}
		}

		private void performUserCheck(IBISUserEntity user) throws VelnonexException {
			Tracer.debug("check user '" + user.getUserName() + "'");
	
			if (isAdminUser(user)) {
				return;
			}

			Date lastOperationDate = getLastOperationDataOfUser(user);
			if (lastOperationDate == null) {
				Tracer.debug("No LastLoginDate or CreationDate found for this user, skipping: " + user.getUserName());
				return;
			}
			// A date in the future gives a difference of zero or less and is skipped rather than
			// counted as inactivity.
			long diff = new Date().getTime() - lastOperationDate.getTime();
			if (diff <= 0) {
				Tracer.debug("Creation date or last login date is timed in the future.");
				return;
			}
	
			// Integer division cuts to whole days, so 3 days 20 hours counts as 3. Limits are
			// compared with strictly greater, so a limit of 30 first acts on day 31.
			int days = Math.round(diff / (1000 * 60 * 60 * 24));
	
			// Locking runs before deletion, so a user past both limits can be deactivated and then
			// deleted in the same run, raising both alarms.
			fireInactiveUserLockedAlarm(user, days);
			fireInactiveUserDeletedAlarm(user, days);
		}
		
		private boolean isCoordinator() {
			return ((CacheBasedDataFacade) ServerComponentRegistry.getInstance().getDataFacade()).getCacheManager().isCoordinator();
		}

		private void fireInactiveUserDeletedAlarm(IBISUserEntity user, int days) throws VelnonexException {
			// Unlike locking, deletion does not check whether the user is still active.
			if (observeDeletion && days > deletionLimit) {
				final UserDeleter userDeleter = new UserDeleter();
				// The deletion uses a change context for root and the USER_DELETED_INACTIVE event
				// type.
				userDeleter.deleteUserOrUserGroup(null, user, new ModelChangeContext("root"), UserChangeEvent.EventType.USER_DELETED_INACTIVE);
				fireAlarmEvent(new UserDeletedInactiveAlarm(this, user,
							deletionLimit));
			}
		}

		private void fireInactiveUserLockedAlarm(IBISUserEntity user, int days) {
			// Only users reported as active are locked and raise the lock alarm.
			if (user.isActive() && observeLock && days > lockLimit) {
					userEngine.deactivateUser(null, user, UserChangeEvent.EventType.USER_LOCKED_INACTIVE);
					fireAlarmEvent(new UserLockedInactiveAlarm(this, user,
							lockLimit));
			}
		}
	}
}
