package com.velnonex.ibis.server.observation.events;

import com.velnonex.ibis.utils.IBISUserEntity;

/**
 * @brief base class to store the user
 * 
 */
public abstract class UserObservationEvent extends ObservationEvent {

	private final IBISUserEntity user;

	/**
	 * 
	 * @param aSou
	 *            the event source
	 * @param aUser
	 *            the user
	 */
	public UserObservationEvent(Object aSou, IBISUserEntity aUser) {
		super(aSou);
		// The user is stored as given, and subclasses add the limit through the base class.
		this.user = aUser;
	}

	public IBISUserEntity getUser() {
		return user;
	}
}
