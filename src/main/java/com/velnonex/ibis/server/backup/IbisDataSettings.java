package com.velnonex.ibis.server.backup;

import java.util.Set;

/**
 * Options for the data part of a backup, plus a collector for error messages gathered during the
 * run.
 */
public interface IbisDataSettings {

	void setIncludeMonitoringData(boolean isIncludeMonitoringData);

	boolean isIncludeMonitoringData();

	void setIncludeTasks(boolean isIncludeTasks);

	boolean isIncludeTasks();

	void setIncludedUserAndGroupNames(UserSelection usersToInclude);

	void setHistoryData(boolean isHistory);

	boolean isHistoryData();

	/**
	 * IbisDataSettingsImpl never returns null here; an unset selection yields an empty one.
	 */
	UserSelection getIncludedUserAndGroupNames();

	void setIncludeAS4Data(boolean isAS4DataIncluded);

	boolean isAS4DataIncluded();

	Set<String> getTablesToBeExcluded();

	void setTablesToBeExcluded(Set<String> tablesToBeExcluded);

	/**
	 * 0 is the default. Offline backup passes the --retainVersion value here.
	 */
	int getNoOfVersionsToBeIncluded();

	void setNoOfVersionsToBeIncluded(int noOfVersionsToBeIncluded);

	/**
	 * Sets flag to stop the backup on error
	 *
	 * @param isFailOnError
	 */
	void setFailOnError(boolean isFailOnError);

	/**
	 * Returns the flag indicating whether backup to be stopped on error
	 *
	 * @return true or false
	 */
	boolean isFailOnError();

	/**
	 * An error message to be appended
	 *
	 * @param message
	 */
	void appendErrorMessage(String message);

	/**
	 * Returns the collected error message
	 *
	 * @return the error message
	 */
	String getCollectedErrorMessages();

	void setOptimizeMemory(boolean isOptimizeMemory);

	boolean isOptimizeMemory();

}
