package com.velnonex.ibis.server.backup;

import com.velnonex.ibis.utils.IBISVersion;

public class RecoverySettingEvaluator {

	/**
	 * Evaluate if the source version is lower than given {@link IBISVersion} 'version'.
	 *
	 * @param version
	 *           {@link IBISVersion}
	 * @param settings
	 *           {@link RecoverySettings}
	 * @return true if migrating and the source version is smaller than 'version', ignoring the patch level
	 */
	public static boolean isMigrationFromSmallerThan(IBISVersion version, RecoverySettings settings) {
		// The source version is read even when not migrating, so it must be set either way. Source
		// 7.2.3 against 7.3 gives true when migrating; 7.3.1 against 7.3.0 gives false, since
		// patch levels are ignored.
		boolean isMigration = settings.isDoMigration();
		boolean sourceIsSmallerThanVersion = settings.getSourceIbisVersion().isSmallerThanIgnoringPatchLevel(version);
		return isMigration && sourceIsSmallerThanVersion;
	}
}
