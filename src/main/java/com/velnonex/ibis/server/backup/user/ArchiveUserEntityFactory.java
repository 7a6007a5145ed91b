package com.velnonex.ibis.server.backup.user;

import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.utils.IBISUserEntity;

import java.io.File;

/**
 * {@link IBISUserEntity} from archive -> {@link IBISUserEntity} for file system
 */
public class ArchiveUserEntityFactory {

	private final IBISUserEngine userEngine;

	public ArchiveUserEntityFactory(IBISUserEngine userEngine) {
		this.userEngine = userEngine;
	}


	/**
	 * Input: {@link IBISUserEntity} is loaded from backup archive. User directory is not
	 * reflecting directory structure of file system, so it is rebuilt from the
	 * directories of the user's groups.
	 * 
	 * @param archiveUserEntity user entity loaded from the archive
	 * @return new {@link IBISUserEntity} with corrected user directory
	 */
	public IBISUserEntity createEntity(IBISUserEntity archiveUserEntity) {

		IBISUserEntity newImportUserEntity = new IBISUserEntity(archiveUserEntity);

		newImportUserEntity.setUserDirectory(getDirectory6(archiveUserEntity));

		return newImportUserEntity;
	}

	/**
	 * Resolves the directory by walking up the group chain until reaching an entity named "admin"
	 * or in group "admin". That entity keeps its own directory, and each level below it appends
	 * its user name. For example, admin "/r" → group "g" → user "u" gives "/r/g/u".
	 */
	protected String getDirectory6(IBISUserEntity user) {

		final boolean isUserName = "admin".equals(user.getUserName());
		final boolean isGroupName = "admin".equals(user.getUserGroup());

		if ( isUserName || isGroupName ) {
			// root user or root user group
			return user.getUserDirectory();
		}

		final String groupName = user.getUserGroup();
		final IBISUserEntity userGroup = userEngine.getUserGroup(groupName);

		// The group chain must eventually reach "admin", otherwise the recursion has no end.
		final String groupDirectory = getDirectory6(userGroup);

		return groupDirectory + File.separator +
				user.getUserName();
	}

}
