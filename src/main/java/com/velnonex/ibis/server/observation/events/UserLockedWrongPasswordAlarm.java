package com.velnonex.ibis.server.observation.events;

import com.velnonex.ibis.utils.IBISUserEntity;

/**
 * @brief finding users that typed in too much wrong password trials
 * 
 */
public class UserLockedWrongPasswordAlarm extends UserObservationEvent {

	private static final long serialVersionUID = 1L;


	public UserLockedWrongPasswordAlarm(Object aSou, IBISUserEntity aUser, int aLimit) {
		super(aSou, aUser);
		// Only the limit is stored, as an Integer, so getCurrentValue returns null.
		setLimitValue(aLimit);
	}

}
