/*
 * Archive settings for user and group backups: never a system archive, the user selection is
 * stored in the data settings, and admin export means exactly one selected entity, admin.
 */
package com.velnonex.ibis.server.backup;

import java.util.Set;

public class GroupArchiveSettings extends AbstractArchiveSettings {

	@Override
	public boolean isSystemArchive() {
		return false;
	}

	@Override
   public void setIncludedUserAndGroupNames(UserSelection usersToInclude) {
		getIbisDataSettings().setIncludedUserAndGroupNames(usersToInclude);
	}

	@Override
	public boolean isAdminExport() {
		Set<String> userAndGroupNames = getIbisDataSettings()
				.getIncludedUserAndGroupNames().getSelectedUserEntities();
		return userAndGroupNames.size() == 1
				&& userAndGroupNames.contains("admin");
	}
}
