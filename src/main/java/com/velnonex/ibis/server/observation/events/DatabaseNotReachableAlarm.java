package com.velnonex.ibis.server.observation.events;

/**
 * 
 * An event indicating that a database connection was not successful
 * 
 */
public class DatabaseNotReachableAlarm extends ObservationEvent {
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
	public DatabaseNotReachableAlarm(Object aSou, String aClusterNodeName) {
		super(aSou);
		// The node name is stored as given without a null check, so getAlarmedNodeName may return
		// null.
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
