package com.velnonex.ibis.server.observation.events;

/**
 * 
 * An event indicating a file system read problem
 * 
 */
public class FileSystemReadAlarm extends ObservationEvent {

	private static final long serialVersionUID = 1L;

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
	public FileSystemReadAlarm(Object aSou, String aClusterNodeName) {
		super(aSou);
		// The node name is kept without a null check, and this alarm sets no limit or current
		// value, so both stay null.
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
