package com.velnonex.ibis.server.backup;

import com.velnonex.ibis.server.migration.IBISVersionMigration;

import java.util.Set;

/**
 * Mostly read-only view of a restore run. Only the runtime data flag, the version restriction and
 * the excluded tables can be changed through it.
 */
public interface RecoverySettings {

	/**
	 * Whether to clear the affected user entities
	 *
	 * @return true if the affected user entities are to be cleared
	 */
	boolean isDoClearAffectedUserEntities();

	boolean isDoMigration();

	boolean isDoRepositoryGlobalRestore();

	boolean isDoModelRestore();

	boolean isDoAssignNewProcessIds();

	boolean isDoBlockProcesses();

	boolean isDoRepositoryRestore();

	boolean isDoMonitoringRestore();

	boolean isDoTasksRestore();

	boolean isDoExecutionsRestore();

	boolean isDoExtensionLibsRestore();

	boolean isDoLibExtLibsRestore();

	boolean isDoLibSystemLibsRestore();

	Set<String> getUserAndGroupNames();

	String getIbisRootPath();

	boolean isSystemArchive();

	boolean isGroupArchive();

	/**
	 * Read by RecoverySettingEvaluator on every migration check, even when isDoMigration is false.
	 */
	IBISVersionMigration getSourceIbisVersion();

	IBISVersionMigration getTargetIbisVersion();

	/**
	 * Set if runtime data of process model are to installed or not
	 *
	 * @param doRuntimeDataImport
	 */
	void setDoRuntimeDataImport(boolean doRuntimeDataImport);

	/**
	 * Flag to backupRestore runtime data of process model
	 *
	 * @return true if the runtime data is to be imported
	 */
	boolean isDoRuntimeDataImport();

	/**
	 * Check if System Archive has core data to be restored.
	 *
	 * @return True If Core Data has to be restored
	 */
	boolean isDoRestore();

	/**
	 * @return The Version Number of Archive/Backup to be restored
	 */
	int getVersionNumberToRestrict();

	/**
	 * set the version number.
	 *
	 * @param noOfVersionToBeRestricted
	 *           the number
	 */
	void setVersionNumberToRestrict(int noOfVersionToBeRestricted);

   void setTablesToBeExcluded(Set<String> tablesToBeExcluded);

   Set<String> getTablesToBeExcluded();
}
