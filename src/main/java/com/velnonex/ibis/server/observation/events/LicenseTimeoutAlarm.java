/*
 * Alarm event holding the license end date as its limit. The event source is a fixed label, not
 * aSou.
 */
package com.velnonex.ibis.server.observation.events;

import java.util.Date;

public class LicenseTimeoutAlarm extends ObservationEvent {

	private static final long serialVersionUID = 1L;

	public LicenseTimeoutAlarm(Object aSou, Date aEnd) {
		super("License Timeout Alarm");
		setLimitValue(aEnd);
	}
}
