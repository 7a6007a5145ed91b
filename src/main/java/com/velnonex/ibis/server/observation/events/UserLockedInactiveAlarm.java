package com.velnonex.ibis.server.observation.events;

import com.velnonex.ibis.utils.IBISUserEntity;

/**
 * @brief finding users that are locked because of inactivity
 * 
 */
public class UserLockedInactiveAlarm extends UserObservationEvent {

	private static final long serialVersionUID = 1L;

	public UserLockedInactiveAlarm(Object aSou, IBISUserEntity aUser, int aLimit) {
		super(aSou, aUser);
		// The limit is boxed as Integer, and no current value is set here.
		setLimitValue(aLimit);
	}
}
