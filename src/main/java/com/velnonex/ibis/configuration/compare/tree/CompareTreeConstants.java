/*
 * Shared string constants for the server configuration compare tree: section labels such as
 * Logging and Portal, setting labels, and the ClickForMoreDetails and NoDataFound markers.
 * Implementing classes inherit them.
 */
package com.velnonex.ibis.configuration.compare.tree;

public interface CompareTreeConstants 
{
	public static final String LOGGING ="Logging";
	public static final String ADMINISTRATION ="Administration";
	public static final String MONITORING ="Monitoring";
	public static final String PORTAL ="Portal";
	public static final String PROCESS_USER ="Process User";
	public static final String CLICK_TO_GET_DETAILS = "ClickForMoreDetails";
	public static final String CONTROL_TIME_INTERVAL = "Controlled time interval";
	public static final String MAX_NUMBER = "Max. number";
	public static final String NO_DATA_FOUND = "NoDataFound";
}
