/*
 * User alarm event whose integer limit is stored as a boxed limit value. The current value stays
 * null.
 */
package com.velnonex.ibis.server.observation.events;

import com.velnonex.ibis.utils.IBISUserEntity;

public class UserDeletedInactiveAlarm extends UserObservationEvent {

	private static final long serialVersionUID = 1L;

	public UserDeletedInactiveAlarm(Object aSou, IBISUserEntity aUser, int aLimit) {
		super(aSou, aUser);
		setLimitValue(aLimit);
	}

}
