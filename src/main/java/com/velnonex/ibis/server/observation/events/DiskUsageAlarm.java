/*
 * Alarm event holding a disk usage limit and current value, both boxed as Long in the base class,
 * plus the name of the reporting cluster node.
 */
package com.velnonex.ibis.server.observation.events;

public class DiskUsageAlarm extends ObservationEvent {

	private static final long serialVersionUID = 1L;
	
	private final String alarmedNodeName;

	public DiskUsageAlarm(Object aSou, long aLimit, long aCurent, String aClusterNodeName) {
		super(aSou);
		setLimitValue(aLimit);
		setCurrentValue(aCurent);
		this.alarmedNodeName = aClusterNodeName;
	}

	public String getAlarmedNodeName() {
		return alarmedNodeName;
	}

}
