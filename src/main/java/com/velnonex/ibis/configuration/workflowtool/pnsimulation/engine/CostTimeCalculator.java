package com.velnonex.ibis.configuration.workflowtool.pnsimulation.engine;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.pnsimulation.SimulationPreferences;
import com.velnonex.ibis.configuration.workflowtool.pnsimulation.dialogs.WorkProfile;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.MetadataManagerHelper;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cost/ time computation methods 
 */
public final class CostTimeCalculator {
	
	/**
	 * Each prefix is joined to a firing key to form a statistics key, e.g. "SUMcost" or "MINcost".
	 */
	public static final String PREFIX_SUM = "SUM";
	public static final String PREFIX_MIN = "MIN";
	public static final String PREFIX_MAX = "MAX";
	public static final String PREFIX_AVG = "AVG";
	public static final String PREFIX_NUM = "NUM";
	
	/**
	 * Number of seconds per day.
	 * 24*60*60 = 86400
	 */
	public static final int SECONDS_PER_DAY = 86400;
	public static final int SECONDS_PER_HOUR = 3600;
	public static final int MINUTES_PER_HOUR = 60;
	public static final int HOURS_PER_DAY = 24;
	public static final int DAYS_PER_WEEK = 7;
	
	/**
	 * Given a value that represents a time span in seconds, get the number of days.  
	 * @param theTime	The time interval in seconds for wich the number of days should be returned.
	 * @return			The number of days of the given time.
	 */
	public static long getDays(long theTime) {
		return theTime / SECONDS_PER_DAY;
	}
	
	/**
	 * Given a value that represents a time span in seconds, get the number of hours (this method returns the number
	 * of hours on top of the number of days). This means the exact interval can be got by having two time spans. 
	 * The number of days gotten with getDays(theTime) and the number of hours gotten with getHours(theTime)
	 * @param theTime	The time interval for wich the number of hours should be returned.
	 * @return			The number of hours of the given time.
	 */
	public static long getHours(long theTime) {
		// Hours left after whole days. Example: 93784 / 3600 = 26 hours, and 26 % 24 = 2.
		return (theTime / SECONDS_PER_HOUR) % HOURS_PER_DAY;
	}
	
	/**
	 * @param theTime	The time interval for wich the number of minutes should be returned.
	 * @return			The number of minutes of the given time.
	 */
	public static long getMinutes(long theTime) {
		// Whole minutes, then modulo 60 drops the full hours. Example: 93784 / 60 = 1563, and 1563
		// % 60 = 3.
		return (theTime / MINUTES_PER_HOUR) % MINUTES_PER_HOUR;
	}
	
	/**
	 * @param theTime	The time interval for wich the number of seconds should be returned.
	 * @return			The number of seconds of the given time.
	 */
	public static long getSeconds(long theTime) {
		// Seconds left after whole minutes. Example: 93784 % 60 = 4.
		return theTime % MINUTES_PER_HOUR;
	}
	
	/**
	 * Returns the current day of week. 
	 * @param theTime	The time interval for which the day of the week should be returned.
	 * @return			The current day of week 0...6
	 */
	public static int getDayOfWeek(long theTime) {
		// Day 0 is the day that contains time 0. Example: 10 days give 10 % 7 = 3.
		long days = getDays(theTime);
		if(days < DAYS_PER_WEEK) {
			return (int) days;
		}
		return (int) days % DAYS_PER_WEEK;
	}
	
	/**
	 * This method converts a WorkProfile object into a ListProperty object
	 * @param theWorkProfile The WorkProfile object representing a workProfile for a lane
	 * @return The WorkProfile object in a ListProperty object form
	 */
	public static ListProperty workProfileToListProperty(WorkProfile theWorkProfile) {
		// create new ListProperty
		ListProperty workList = new ListProperty("PNSimulation.WorkingHours");
		
		// Loop through hours of the day
		for(int i= 0; i < HOURS_PER_DAY; i++) {
			// Loop through days of the week
			for(int k= 0; k < DAYS_PER_WEEK; k++) {
				// If theWorkProfile says that there should be an entry
				if(theWorkProfile.getDataAt(i, k)) {
					// Hours are the outer loop, so each day's string lists its hours in ascending
					// order, e.g. "8,9,10". A day with no hours gets no entry at all.
					String oldDayString = null;
					StringProperty newDay = null;
					// If the workList already contains this day, 
					// add this hour to the ready made string
					StringProperty sp = (StringProperty) workList.getProperty(Integer.toString(k));
					if (sp != null){	
						oldDayString = ((StringProperty) 
								workList.getProperty(Integer.toString(k))).getStringValue();
					}
					String newString = "";
					if(oldDayString == null) {
						newString = Integer.toString(i);
					} else if(oldDayString.isEmpty()) {
						newString = Integer.toString(i);
					} else {
						newString = oldDayString + ","+ i;
					}
					
					// The old entry is removed before the extended one is added, so the list holds
					// at most one entry per day key.
					if (sp != null){
						workList.removeProperty(sp);
					}
					
					newDay = new StringProperty(Integer.toString(k), newString);
				
					workList.addProperty(newDay);
				}
			}
		}
		return workList;
	}
	
	/**
	 * Returns a ListProperty to a WorkProfile
	 * @param theWorkProfileProperty The that should be converted
	 * @return The converted profile as a WorkProfile
	 */
	public static WorkProfile listPropertyToWorkProfile (ListProperty theWorkProfileProperty) {
		WorkProfile retVal = new WorkProfile (DAYS_PER_WEEK);
		// If null 
		if (theWorkProfileProperty == null) {
			// Set default values
			retVal.toDefaultWorkProfile();
			// A missing property, or one with another name, yields the default profile rather than
			// an empty one.
			return retVal;
		}
		
		// Check if the property's name is ok
		if (!theWorkProfileProperty.getName().equals("PNSimulation.WorkingHours")) {
			retVal.toDefaultWorkProfile();
			return retVal;
		}
		
		for(IBISProperty ip : theWorkProfileProperty.getListValue()) {

			// Every list item must be a StringProperty named by its day index (0..6). Any other
			// type throws ClassCastException here.
			StringProperty day = (StringProperty) ip;
			String hours = day.getStringValue();

			// An empty value splits into one empty string, which fails to parse and is skipped.
			String[] hourStrings = hours.split(",");
			for (int i= 0; i < hourStrings.length; i++) { 
				try {
					// Unparseable numbers, hours outside 0..23 and days outside 0..6 are skipped
					// one entry at a time, so one bad value does not drop the rest of the day.
					int hour = Integer.parseInt(hourStrings[i]);
					int pDay = Integer.parseInt(day.getName());
					if (hour < 0 || hour >= HOURS_PER_DAY) {
						continue;
					}
					
					if (pDay < 0 || pDay >= DAYS_PER_WEEK) {
						continue;
					}
					retVal.setTrue(hour, pDay);
				} catch (NumberFormatException ex) {
					// invalid numbers are ignored
				}			
			}
		}
		return retVal;
		
	}
	
	/**
	 * This method makes a string with the time of the input time like "xd yh zm qs"<br>
	 * with x, y, z, q the needed values.<br>
	 * <code>makeDate(long)</code> equals <code>makeDate(long, false)</code>
	 * @see #makeDate(long, boolean)
	 * @param milliseconds the given time in seconds
	 * @return a String with the right form of the input time
	 */
	public static String makeDate(long milliseconds) {
		return makeDate(milliseconds, false);
	}
	
	/**
	 * This method makes a string with the time of the input time like "xd yh zm qs"<br>
	 * with x, y, z, q the needed values.
	 * @param milliseconds the given time in seconds
	 * @param useDateAbbrev whether the localized abbreviation for days should be used
	 * @return a String with the right form of the input time
	 */
	public static String makeDate(long milliseconds, boolean useDateAbbrev){
		// The value is read as seconds. The string is built from the seconds upward with insert(0,
		// ...), so larger units end up in front. Seconds are always shown, and zero units above
		// them are left out. Examples: 93784 gives "1d 2h 3m 4s", and 3600 gives "1h 0s".
		StringBuilder stringBuilder = new StringBuilder();
		long tmp;
		//seconds
		tmp = CostTimeCalculator.getSeconds(milliseconds);
		stringBuilder.append(String.valueOf(tmp) + "s");
		//minutes
		tmp = CostTimeCalculator.getMinutes(milliseconds);
		if(tmp != 0){
			stringBuilder.insert(0, String.valueOf(tmp) + "m ");
		}
		//hours
		tmp = CostTimeCalculator.getHours(milliseconds);
		if(tmp != 0){
			stringBuilder.insert(0, String.valueOf(tmp) + "h ");
		}
		//days
		tmp = CostTimeCalculator.getDays(milliseconds);
		if(tmp != 0){
			if(useDateAbbrev){
				String abbrev = BasePanel.getLangString("PNSimulation.Designer.ToolPane.abbreviation.days");
				stringBuilder.insert(0, String.valueOf(tmp) + abbrev + " ");
			}else{
				stringBuilder.insert(0, String.valueOf(tmp) + "d ");
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * Build a run time string from a long value
	 * @param theTime long value containing time in seconds
	 * @return String containing time in a human readable format (e.g. 2d 14:14:56)
	 */
	public static String getRuntimeString(long theTime) {
		// Days are not padded, but hours, minutes and seconds are padded to two digits. Example:
		// 93784 gives "1d 02:03:04".
		String retVal = "";
		retVal += Long.toString(getDays(theTime))+"d ";
		
		String stringVal = Long.toString(getHours(theTime));
		if (stringVal.length() > 1) {
			retVal += stringVal;
		} else {
			retVal += "0" + stringVal;
		}
		
		retVal += ":";
		
		stringVal = Long.toString(getMinutes(theTime));
		if (stringVal.length() > 1) {
			retVal += stringVal;
		} else {
			retVal += "0" + stringVal;
		}
		
		retVal += ":";
		
		stringVal = Long.toString(getSeconds(theTime));
		if (stringVal.length() > 1) {
			retVal += stringVal;
		} else {
			retVal += "0" + stringVal;
		}
		
		return retVal;
	}
	
	/**
	 * This method processes the cost of a new finished firingy. The global data
	 * are updated.
	 */
	public static void processCostProperty(HashMap<String, Double> theMetaData, 
			HashMap<String, Double> theFiringData) {
		String currentKey;
		double currentValue;
		
		// iterate over all the firing data and ...
		for (Map.Entry<String, Double> entry : theFiringData.entrySet()) {
			currentKey = entry.getKey(); // ... take the key of the entry ...
			currentValue = entry.getValue(); // ... take the value ...
			// ... and if we have the property already ...
			if (theMetaData.containsKey(PREFIX_SUM + currentKey)) {
				// ... process it with the new value
				double sum = theMetaData.get(PREFIX_SUM + currentKey);
				// The SUM key is taken to mean that the MIN, MAX and NUM keys exist too. If one
				// were missing, unboxing its null would throw NullPointerException.
				double mini = theMetaData.get(PREFIX_MIN + currentKey);
				double maxi = theMetaData.get(PREFIX_MAX + currentKey);
				// MIN <= MAX holds from the first value on, so a value above MAX cannot also be
				// below MIN, and one else-if covers both bounds.
				double number = theMetaData.get(PREFIX_NUM + currentKey);
	
				// cost
				if (currentValue > maxi) {
					// currentCost > maxCost
					theMetaData.put(PREFIX_MAX + currentKey, currentValue);
				} else if (currentValue < mini) {
					// currentCost < minCost
					theMetaData.put(PREFIX_MIN + currentKey, currentValue);
				}
				// The mean can be derived as SUM / NUM. Here NUM counts firings as a double.
				theMetaData.put(PREFIX_SUM + currentKey, sum + currentValue);
				theMetaData.put(PREFIX_NUM + currentKey, number + 1.0d);
			// ... if we currently donT have that property
			} else {
				// ... save it
				theMetaData.put(PREFIX_SUM + currentKey, currentValue);
				// The first value starts all four statistics: it is the sum, the minimum and the
				// maximum, with a count of 1.
				theMetaData.put(PREFIX_MIN + currentKey, currentValue);
				theMetaData.put(PREFIX_MAX + currentKey, currentValue);
				theMetaData.put(PREFIX_NUM + currentKey, 1d);
			}
		}
	}

	/**
	 * This method processes the time Period of a new finished firing. The global
	 * data are updated.
	 * 
	 * @param theMetaData
	 *            All the collected Meta Data Information.
	 * @param theFiringData
	 *            The Firing related information.
	 */
	public static void processTimePeriodProperty(HashMap<String, Long> theMetaData,
			HashMap<String, Long> theFiringData) {
		String currentKey;
		long currentValue;

		// iterate over all the firing data and ...
		for (Map.Entry<String, Long> entry : theFiringData.entrySet()) {
			currentKey = entry.getKey(); // ... take the key of the entry ...
			currentValue = entry.getValue(); // ... take the value ...

			// ... and if we have the property already ...
			if (theMetaData.containsKey(PREFIX_SUM + currentKey)) {
				// ... process it with the new value
				long sum = theMetaData.get(PREFIX_SUM + currentKey);
				// Same rules as processCostProperty: all four keys must exist once SUM does, and
				// MIN <= MAX keeps the else-if complete.
				long mini = theMetaData.get(PREFIX_MIN + currentKey);
				long maxi = theMetaData.get(PREFIX_MAX + currentKey);
				long number = theMetaData.get(PREFIX_NUM + currentKey);

				// time period
				if (currentValue > maxi) {
					// currentValue > maxValue
					theMetaData.put(PREFIX_MAX + currentKey, currentValue);
				} else if (currentValue < mini) {
					// currentValue < minValue
					theMetaData.put(PREFIX_MIN + currentKey, currentValue);
				}
				theMetaData.put(PREFIX_SUM + currentKey, sum + currentValue);
				theMetaData.put(PREFIX_NUM + currentKey, number + 1L);

				// ... if we currently donT have that property
			} else {
				// ... save it
				theMetaData.put(PREFIX_SUM + currentKey, currentValue);
				// The first value is the sum, the minimum and the maximum, with a count of 1.
				theMetaData.put(PREFIX_MIN + currentKey, currentValue);
				theMetaData.put(PREFIX_MAX + currentKey, currentValue);
				theMetaData.put(PREFIX_NUM + currentKey, (Long.parseLong("1")));
			}
		}
	}

	/**
	 * Rounds a number to n decimals.
	 * @param theDoubleToRound the value to round
	 * @param theDecimals the number of decimals
	 * @return the rounded value
	 */
	public static double roundDouble(double theDoubleToRound, int theDecimals) {
		// Example: roundDouble(3.14159, 2) scales to 314.159, rounds to 314, and divides by 100 to
		// give 3.14. Math.round returns a long, so a scaled value beyond the long range is clamped
		// to it.
		return Math.round(theDoubleToRound*Math.pow(10, theDecimals))/Math.pow(10, theDecimals);
	}
	
	/**
	 * helper method for getting the long value out of the user readable 
	 * time string.
	 * @param theTimeString the time string, e.g. "1d 2h 3m 4s"
	 * @return the time in seconds, 0 if the string cannot be parsed
	 */
	public static long timeStringToLong(String theTimeString) {
		long days=0;
		long hours=0;
		long minutes=0;
		long seconds=0;
		try {
			// Only the first match of each unit counts, and the digits must stand directly before
			// the letter. A bare unit letter matches with no digits and is skipped by the isEmpty
			// check.
			Matcher m = Pattern.compile("\\d*d").matcher(theTimeString);
			if (m.find()) {
				String daysString = m.group(0).substring(0,
						m.group(0).length() - 1);
				if (!daysString.isEmpty()) {
					days = Long.parseLong(daysString);
					days *= SECONDS_PER_DAY;
				}				
			}
			m = Pattern.compile("\\d*h").matcher(theTimeString);
			if (m.find()) {
				String hourString = m.group(0).substring(0,
						m.group(0).length() - 1);
				if (!hourString.isEmpty()) {
					hours = Long.parseLong(hourString);
					hours *= SECONDS_PER_HOUR;
				}
			}
			m = Pattern.compile("\\d*m").matcher(theTimeString);
			if (m.find()) {
				String minString = m.group(0).substring(0,
						m.group(0).length() - 1);
				if (!minString.isEmpty()) {
					minutes = Long.parseLong(minString);
					minutes *= MINUTES_PER_HOUR;
				}
			}
			m = Pattern.compile("\\d*s").matcher(theTimeString);
			if (m.find()) {
				String secString = m.group(0).substring(0,
						m.group(0).length() - 1);
				if (!secString.isEmpty()) {
					seconds = Long.parseLong(secString);
				}
			}
		} catch (Exception e) {
			// A null string, or a number too large for long, lands here and yields 0 for the whole
			// string, not a partial sum.
			return 0;
		}
		// Example: "1d 2h 3m 4s" gives 86400 + 7200 + 180 + 4 = 93784.
		return (days + hours + minutes + seconds);
	}
	
	/**
	 * Collects the metadata properties of the registry; for metadata allocated to the
	 * element and not excluded from simulation, the module's own property is preferred.
	 * @param moduleProperties The properties of the module.
	 * @param elementName The name of the element whose allocated metadata is used.
	 * @return The list of used properties.
	 */
	private static ArrayList<IBISProperty> getUsedProperties(IBISPropertyHandler moduleProperties, String elementName) {
		ArrayList<IBISProperty> usedProperties = new ArrayList<>();
		MapProperty metadataRegistry = ServerConfiguration.getProperty(ServerConfiguration.MetadataRegistryDefault);
		ListProperty allocatedMetadata = MetadataManagerHelper.getAllocatedMetadata(elementName);
		
		for (Map.Entry<String, IBISProperty> property : metadataRegistry.getMapValue().entrySet()) {
			if (allocatedMetadata.containsProperty(property.getKey())
					&& !SimulationPreferences.getInstance().getExcludedMetaData().contains(property.getKey())) {
				IBISProperty moduleProperty = moduleProperties.get(property.getKey());
				if (moduleProperty != null) {
					usedProperties.add(moduleProperty);
				} else {
					usedProperties.add(property.getValue());
				}
			} else {
				usedProperties.add(property.getValue());
			}
		}
		allocatedMetadata.clear();
		return usedProperties;
	}
	
	// Private constructor...make it impossible to create an instance
	private CostTimeCalculator() {
	}	
}
