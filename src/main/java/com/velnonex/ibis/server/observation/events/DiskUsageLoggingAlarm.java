package com.velnonex.ibis.server.observation.events;

/**
 * 
 * An event indicating that disk usage by logging files has reached the limit
 * 
 */
public class DiskUsageLoggingAlarm extends ObservationEvent {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * The name of the node which was the source of this alarm
	 */
	private final String alarmedNodeName;

	/**
	 * Public constructor
	 * 
	 * @param aSou
	 *            the source
	 * @param aLimit
	 *            the disk usage limit
	 * @param aCurrent
	 *            the current disk usage
	 * @param aClusterNodeName
	 *            the name of node to identify the cluster node
	 */
	public DiskUsageLoggingAlarm(Object aSou, long aLimit, long aCurrent, String aClusterNodeName) {
		super(aSou);
		// Limit and current usage are stored as Long objects in the base class, so readers of
		// getLimitValue must cast.
		setLimitValue(aLimit);
		setCurrentValue(aCurrent);
		this.alarmedNodeName = aClusterNodeName;
	}

	/**
	 * This method returns name of the cluster node for which the logging disk
	 * usage was checked
	 * 
	 * @return String
	 */
	public String getAlarmedClusterNodeName() {
		// Named getAlarmedClusterNodeName here, unlike the getAlarmedNodeName of the other node
		// alarms.
		return this.alarmedNodeName;
	}
}
