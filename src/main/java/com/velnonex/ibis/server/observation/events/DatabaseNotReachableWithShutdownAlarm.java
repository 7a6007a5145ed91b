package com.velnonex.ibis.server.observation.events;

/**
 * 
 * An event indicating that a database connection was not successful
 * 
 */
public class DatabaseNotReachableWithShutdownAlarm extends ObservationEvent {
	/**
	 * The name of the node which was the source of this alarm
	 */
	private final String alarmedNodeName;
	/**
	 * The public Constructor
	 * 
	 * @param aSou
	 *            the source
	 * @param aClusterNodeName
	 *            the name of the node which raised the alarm
	 */
	public DatabaseNotReachableWithShutdownAlarm(Object aSou, String aClusterNodeName) {
		// Carries the same data as DatabaseNotReachableAlarm, so listeners can tell the two cases
		// apart only by the event class.
		super(aSou);
		this.alarmedNodeName = aClusterNodeName;
	}

	/**
	 * This method returns the name of the node which raised the alarm
	 * 
	 * @return String
	 */
	public String getAlarmedNodeName() {
		return alarmedNodeName;
	}
}
