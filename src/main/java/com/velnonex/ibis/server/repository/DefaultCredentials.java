package com.velnonex.ibis.server.repository;

import javax.jcr.Credentials;

/**
 * A default implementation of the {@link Credentials} interface. At this moment
 * it only uses UserID's and does not support type checks.
 * 
 *
 */
public class DefaultCredentials implements Credentials {
	
	private static final long serialVersionUID = 1L;
	private final String userID;

	public DefaultCredentials(String userID) {
		// The user ID is kept as given, with no null or empty check.
		this.userID = userID;
	}

	public String getUserID() {
		return this.userID;
	}
}
