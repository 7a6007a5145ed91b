/*
 * Declares the workbench's user-interface settings as shared static property objects. These cover
 * toolbar, status line and search window visibility, which indicators the status line shows, the
 * server time format, and two remembered strings. Each property is identified by the string passed
 * as its first argument. The status-line entries also carry display-name and description keys
 * under the "ClientConfigurationStatusLine." prefix. The time-format choice is built by a private
 * factory, which runs at its place in field order and reads no other field.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.SelectProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

public final class WorkbenchOptions {
	
	/**
     * utility class - no instance
	 */
	private WorkbenchOptions() {
	}
	
	public static final BooleanProperty ShowToolbar = new BooleanProperty(
			"ShowToolbar", Boolean.TRUE); //$NON-NLS-1$

	public static final BooleanProperty ShowStatusLine = new BooleanProperty(
			"ShowStatusLine", Boolean.TRUE); //$NON-NLS-1$

	public static final BooleanProperty ShowSearchWindow = new BooleanProperty(
			"ShowSearchWindow", Boolean.FALSE); //$NON-NLS-1$
	
	/**
	 * The "StatusLine." prefix on the stored names groups the status-line flags, and all of them
	 * are off by default.
	 */
	public static final BooleanProperty ShowServerInfoInStatusLine = new BooleanProperty(
			"StatusLine.ShowServerInfo", Boolean.FALSE, "ClientConfigurationStatusLine.ShowServerInfoInStatusLine.displayName", "ClientConfigurationStatusLine.ShowServerInfoInStatusLine.description");

	public static final BooleanProperty ShowToolsetInfoInStatusLine = new BooleanProperty(
			"StatusLine.ShowToolsetInfo", Boolean.FALSE, "ClientConfigurationStatusLine.ShowToolsetInfoInStatusLine.displayName", "ClientConfigurationStatusLine.ShowToolsetInfoInStatusLine.description");

	/**
	 * Initialized through the factory below, while this field is being initialized.
	 */
	public static final SelectProperty ShowServerTimeFormatInStatusLine = getServerTimeFormats();

	public static final BooleanProperty ShowMemoryBarInStatusLine = new BooleanProperty(
			"StatusLine.ShowMemoryBar", Boolean.FALSE, "ClientConfigurationStatusLine.ShowMemoryBarInStatusLine.displayName", "ClientConfigurationStatusLine.ShowMemoryBarInStatusLine.description");

	/**
	 * Defaults to an empty string rather than null.
	 */
	public static final StringProperty LastUsedCheckinComment = new StringProperty(
			"LastUsedCheckinComment", ""); //$NON-NLS-1$

	public static final BooleanProperty ShowExceptionMessageIndicatorInStatusLine = new BooleanProperty(
			"StatusLine.ShowExceptionMessageIndicator", Boolean.FALSE, "ClientConfigurationStatusLine.ShowExceptionMessageIndicatorInStatusLine.displayName", "ClientConfigurationStatusLine.ShowExceptionMessageIndicatorInStatusLine.description");

	public static final BooleanProperty ShowAutoLayouter = new BooleanProperty(
			"ShowAutoLayouter", Boolean.FALSE);
	
	public static final BooleanProperty ShowProcessEngineStatus = new BooleanProperty(
			"StatusLine.ShowProcessEngineStatus", Boolean.FALSE, "ClientConfigurationStatusLine.ShowProcessEngineStatus.displayName", "ClientConfigurationStatusLine.ShowProcessEngineStatus.description");	

	/**
	 * The stored key string differs from the field name, so any lookup by key must use the string
	 * exactly as written.
	 */
	public static final StringProperty LastUsedCompareConnection = new StringProperty(
			"DLastUsedCompareConnection", ""); //$NON-NLS-1$
	
	/**
	 * Offers two items, each keyed by a pattern in java.text.SimpleDateFormat style and labelled
	 * "24h" or "12h". Example: 14:05:09 would appear as "14:05:09" under the first pattern and
	 * "02:05:09 PM" under the second.
	 */
	private static SelectProperty getServerTimeFormats() {
		SelectProperty selectProperty = new SelectProperty("StatusLine.ShowServerTimeFormat", "ClientConfigurationStatusLine.ShowServerTimeFormatInStatusLine.displayName", "ClientConfigurationStatusLine.ShowServerTimeFormatInStatusLine.description");

		// The selection is set before the items are added. It names the pattern string, which
		// matches the key of the first item.
		selectProperty.setSelectedItem("HH:mm:ss");

		selectProperty.addItem("HH:mm:ss", "24h");
		selectProperty.addItem("hh:mm:ss aa", "12h");
		return selectProperty;
	}
}
