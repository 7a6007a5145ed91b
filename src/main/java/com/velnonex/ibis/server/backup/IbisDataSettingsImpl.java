/*
 * Holds backup data options in plain fields with getters and setters, plus an error log that grows
 * by one line for each appended message.
 */
package com.velnonex.ibis.server.backup;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class IbisDataSettingsImpl implements IbisDataSettings {

	/**
	 * whether monitoring data is included
	 */
	private boolean isIncludeMonitoringData;

	private boolean isIncludeTasks;

	private UserSelection usersToInclude;

	private boolean isHistory;

	private boolean isAS4DataIncluded;

	/**
	 * Starts empty instead of null; the setter stores the given set as is and the getter returns
	 * that same set, so changing it changes these settings.
	 */
	private Set<String> tablesToBeExcluded = new HashSet<>();

	/**
	 * Set to 0 for default backup.
	 */
	private int noOfVersionsToBeExcluded;

	/**
	 * set to true for stopping backup on error
	 */
	private boolean failOnError;

	/**
	 * Filled by appendErrorMessage and never cleared, so getCollectedErrorMessages returns every
	 * message appended over this object's life.
	 */
	private StringBuilder stringBuilder = new StringBuilder();

	private boolean isOptimizeMemory;

	@Override
	public void setIncludeMonitoringData(boolean isIncludeMonitoringData) {
		this.isIncludeMonitoringData = isIncludeMonitoringData;
	}

	@Override
	public boolean isIncludeMonitoringData() {
		return this.isIncludeMonitoringData;
	}

	@Override
	public void setIncludeTasks(boolean isIncludeTasks) {
		this.isIncludeTasks = isIncludeTasks;
	}

	@Override
	public boolean isIncludeTasks() {
		return this.isIncludeTasks;
	}

	@Override
	public void setHistoryData(boolean isHistory) {
		this.isHistory = isHistory;
	}

	@Override
	public boolean isHistoryData() {
		return this.isHistory;
	}

	@Override
	public void setIncludedUserAndGroupNames(UserSelection usersToInclude) {
		this.usersToInclude = usersToInclude;
	}

	@Override
	public UserSelection getIncludedUserAndGroupNames() {
		// A missing selection, including one set to null, is replaced by one built from an empty
		// map and stored, so callers get a non-null selection and repeated calls return the same
		// object.
		if (this.usersToInclude == null) {
			this.usersToInclude = new UserSelection(Collections.emptyMap());
		}
		return usersToInclude;
	}

	@Override

   public void setIncludeAS4Data(boolean isAS4DataIncluded) {
		this.isAS4DataIncluded = isAS4DataIncluded;
	}

	@Override
	public boolean isAS4DataIncluded() {
		return this.isAS4DataIncluded;
	}

	@Override
	public Set<String> getTablesToBeExcluded() {
		return this.tablesToBeExcluded;
	}

	@Override
	public void setTablesToBeExcluded(Set<String> tablesToBeExcluded) {
		this.tablesToBeExcluded = tablesToBeExcluded;
	}

	/**
	 * Despite its name, the field read here holds the count given to setNoOfVersionsToBeIncluded;
	 * offline backup passes its --retainVersion value, or 0 without that option.
	 */
	@Override
	public int getNoOfVersionsToBeIncluded() {
		return noOfVersionsToBeExcluded;
	}

	@Override
	public void setNoOfVersionsToBeIncluded(int noOfVersionsToBeIncluded) {
		this.noOfVersionsToBeExcluded = noOfVersionsToBeIncluded;
	}

	@Override
	public void setFailOnError(boolean isFailOnError) {
		this.failOnError = isFailOnError;

	}

	@Override
	public boolean isFailOnError() {
		return this.failOnError;
	}

	@Override
	public void appendErrorMessage(String message) {
		// Each message gets a trailing newline, so appending a and then b yields "a\nb\n"; a null
		// message is appended as the text null.
		this.stringBuilder.append(message).append("\n");
	}

	@Override
	public String getCollectedErrorMessages() {
		return this.stringBuilder.toString();
	}

	@Override
	public void setOptimizeMemory(boolean isOptimizeMemory) {
		this.isOptimizeMemory = isOptimizeMemory;
	}

	@Override
	public boolean isOptimizeMemory() {
		return this.isOptimizeMemory;
	}
}
