package com.velnonex.ibis.plugins.configuration.processors.utils;

/**
 * A static holder, so the values are shared process-wide by all callers and are null until set.
 */
public class ISConfigurationInformation {
	
	private static String serverURL;
	
	private static String user;
	
	private ISConfigurationInformation() {
		//private constructor to hide public one
	}

	/**
	 * @return the serverURL
	 */
	public static String getServerURL() {
		return serverURL;
	}

	/**
	 * @param serverURL the serverURL to set
	 */
	public static void setServerURL(String serverURL) {
		ISConfigurationInformation.serverURL = serverURL;
	}

	/**
	 * @return the user
	 */
	public static String getUser() {
		return user;
	}

	/**
	 * @param user the user to set
	 */
	public static void setUser(String user) {
		ISConfigurationInformation.user = user;
	}
	
}
