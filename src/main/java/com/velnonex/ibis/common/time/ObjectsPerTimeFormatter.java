package com.velnonex.ibis.common.time;

import java.text.DecimalFormat;

public class ObjectsPerTimeFormatter {

	private static DecimalFormat less10 = new DecimalFormat( "0.0" );
	private static DecimalFormat less10000 = new DecimalFormat( "###########" );
	private static DecimalFormat greater10000 = new DecimalFormat( "#######,###" );
	
	/**
	 * Works only for at least one item.
	 * Works only for at least 1 Millisecond processing time.
	 * @param prozessingDurationMilliseconds
	 * @param proceededObjectCount
	 * @return empty string or formatted string  (objectsCount/ProcessingTime)
	 */
	public static String format(long prozessingDurationMilliseconds, long proceededObjectCount){
		double objectsPerSecond = 0;
		if (proceededObjectCount > 0 && prozessingDurationMilliseconds > 0){
			// Rate in objects per second, e.g. 5 objects in 2000 ms gives 2.5, formatted as
			// "(2.5/s)". Zero or negative inputs leave the rate at 0.
			objectsPerSecond = ((double)proceededObjectCount) / ((double)prozessingDurationMilliseconds) * 1000;
		}
		// Below 10 the rate shows one decimal. Below 10000 it is a whole number, and above that it
		// is grouped, e.g. 12345.6 becomes "(12,346/s)" with the locale's separator.
		if (objectsPerSecond < 10){
			String performance = '(' + less10.format( objectsPerSecond  )+ "/s)";
			// DecimalFormat uses the default locale, so a zero rate may print with a comma or a
			// point; both forms give "". A rate under 0.05 rounds to zero and also gives "".
			if (performance.equals( "(0,0/s)" ) || performance.equals( "(0.0/s)" ) ){  //performance display "regional" 
				return "";
			}
			return performance;
		} else if (objectsPerSecond < 10000){
			return '(' + less10000.format( objectsPerSecond  )+ "/s)";
		} else {
			return '(' + greater10000.format( objectsPerSecond  )+ "/s)";
		}
	}
	
}
