package com.velnonex.ibis.server.data;

import java.util.Date;

/**
 * Plain data holder for one workflow run in the business log. Every field except user has a
 * setter, so user is fixed once the constructor has run.
 */
public class BusinessLogData {
	
	/**
	 * These are the allowed values of status. Callers compare status against these ints, so
	 * renumbering them changes what stored or passed values mean.
	 */
	public static final int ERROR =1, OK=2, RETRY = 3, WAIT=4;
	/**
	 * name of the workflow
	 */
	String bwfName;
	String user;
	/**
	 * gpid of the workflow
	 */
	String gpid;
	/**
	 * status of the workflow (ERROR,RETRY,OK,WAIT)
	 */
	int status;
	/**
	 * the time the first activity of this gpid has been fired
	 */
	long startTime;
	/**
	 * the duration executing of this workflow (excluding WAIT time) (in ms)
	 */
	long durationTime;
	/**
	 * the duration executing of this workflow (including WAIT time) (in ms)
	 */
	long durationTimeWithWait;
	long plannedTime;
	long plannedTimeWithWait;
	
	/**
	 * The argument order differs from the field order: user comes last here although it is
	 * declared second. Several String and long parameters sit next to each other, so a swapped
	 * argument still compiles.
	 */
	public BusinessLogData(String bwfName, String gpid, int status, long startTime, long durationTime, long durationTimeWithWait, long plannedTime, long plannedTimeWithWait, String user) {
		this.bwfName = bwfName;
		this.gpid = gpid;
		this.status = status;
		this.startTime = startTime;
		this.durationTime = durationTime;
		this.durationTimeWithWait = durationTimeWithWait;
		this.plannedTime = plannedTime;
		this.plannedTimeWithWait = plannedTimeWithWait;
		this.user = user;
	}

	/**
	 * @return the bwfName
	 */
	public String getBwfName() {
		return bwfName;
	}

	/**
	 * @param bwfName the bwfName to set
	 */
	public void setBwfName(String bwfName) {
		this.bwfName = bwfName;
	}

	/**
	 * @return the gpid
	 */
	public String getGpid() {
		return gpid;
	}

	/**
	 * @param gpid the gpid to set
	 */
	public void setGpid(String gpid) {
		this.gpid = gpid;
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * @return the startTime
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * @param startTime the startTime to set
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * @return the durationTime
	 */
	public long getDurationTime() {
		return durationTime;
	}

	/**
	 * @param durationTime the durationTime to set
	 */
	public void setDurationTime(long durationTime) {
		this.durationTime = durationTime;
	}

	/**
	 * @return the durationTimeWithWait
	 */
	public long getDurationTimeWithWait() {
		return durationTimeWithWait;
	}

	/**
	 * @param durationTimeWithWait the durationTimeWithWait to set
	 */
	public void setDurationTimeWithWait(long durationTimeWithWait) {
		this.durationTimeWithWait = durationTimeWithWait;
	}

	/**
	 * @return the plannedTime
	 */
	public long getPlannedTime() {
		return plannedTime;
	}

	/**
	 * @param plannedTime the plannedTime to set
	 */
	public void setPlannedTime(long plannedTime) {
		this.plannedTime = plannedTime;
	}

	/**
	 * @return the plannedTimeWithWait
	 */
	public long getPlannedTimeWithWait() {
		return plannedTimeWithWait;
	}

	/**
	 * @param plannedTimeWithWait the plannedTimeWithWait to set
	 */
	public void setPlannedTimeWithWait(long plannedTimeWithWait) {
		this.plannedTimeWithWait = plannedTimeWithWait;
	}
	
	

	public String toString() {
		// startTime is printed as a Date, so it is read as epoch milliseconds in the JVM default
		// time zone. The durations and planned times are printed as raw numbers.
		return "bwfName=" + bwfName + ", gpid=" + gpid + ", status=" + status + ", startTime=" + new Date(startTime) + ", durationTime=" + durationTime + ", durationTimeWithWait=" + durationTimeWithWait + ", plannedTime="
				+ plannedTime + ", plannedTimeWithWait=" + plannedTimeWithWait + ",user=" + user;
	}

	/**
	 * @return the user
	 */
	public String getUser() {
		return user;
	}
	
	
	
}
