/*
 * Merges the calendar day held by one spinner with the hour and minute held by another into a
 * single Date, in the default time zone.
 */
package com.velnonex.ibis.utils.formatter;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JSpinner;

public class GregorianCalendarHelper {

	private GregorianCalendarHelper() {}
	
	public static Date getDate(JSpinner dateSpinner, JSpinner timeSpinner){
 		
		GregorianCalendar dGC = new GregorianCalendar();
		dGC.setTime((Date)dateSpinner.getModel().getValue());
		
		GregorianCalendar tGC = new GregorianCalendar();
		tGC.setTime((Date) timeSpinner.getModel().getValue());
		
		// Seconds and milliseconds stay at zero, so 09:41:37 in the time spinner becomes 09:41:00.
		GregorianCalendar gc = new GregorianCalendar(dGC.get(Calendar.YEAR), dGC.get(Calendar.MONTH), dGC.get(Calendar.DATE), tGC.get(Calendar.HOUR_OF_DAY), tGC.get(Calendar.MINUTE));
		
		return gc.getTime();
 	}
}
