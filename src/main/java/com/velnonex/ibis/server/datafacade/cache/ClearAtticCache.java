package com.velnonex.ibis.server.datafacade.cache;

import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.VersionData;
import com.velnonex.ibis.utils.IBISUserEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A helper class for {@link DeleteUserDataCommand} to remove relationships
 * between module data and its module history data or between module data and
 * its older version from the attic.
 */
public class ClearAtticCache {

	/**
	 * Users are handled in list order; admin and root are skipped per user, not for the whole
	 * list.
	 */
	public void clearAttic(List<IBISUserEntity> users,
			ModelDataCacheFacade facade) {
		for (IBISUserEntity user : users) {
			clearAttic(user, facade);
		}
	}

	/*
	 * Clears module version data and module version history data from the attic
	 * for the user.
	 */
	private void clearAttic(IBISUserEntity user, ModelDataCacheFacade facade) {
		String userName = user.getUserName();
		// Preventing entry field removal of admin here.
		if ("admin".equals(userName) || "root".equals(userName)) {
			return;
		}
		removeAtticData(userName, facade);
	}

	private void removeAtticData(String user, ModelDataCacheFacade facade) {
		if (user == null) {
			return;
		}
		/*
		 * Removing module names stored under the user name key.
		 */
		removeModuleNamesForUser(user, facade);
		/*
		 * Removing module version data and module properties data for deleting
		 * users module in the attic which is of older versions.
		 */
		List<String> removedModules = removeModuleAttic(user,
				facade);
		// Runs after removeModuleAttic, because only modules found in the version attic get their
		// history removed.
		removeModuleHistoryAttic(removedModules, facade);
	}

	private void removeModuleNamesForUser(String user,
			ModelDataCacheFacade facade) {
		// Module-name keys are compared with the lowercased user name. Example: user "Bob" matches
		// key name "bob".
		String userLowerCase = user.toLowerCase();
		for (CacheKey key : facade.getModuleNamesForUserKeySet()) {
			String keyName = key.getName();
			if (keyName.equals(userLowerCase)) {
				facade.removeModuleNamesForUser(key);
			}
		}
	}

	private List<String> removeModuleAttic(String user,
			ModelDataCacheFacade facade) {
		List<String> removedModules = new ArrayList<String>();
		for (Map.Entry<CacheKey, VersionData> entry : facade
				.getModuleDataVersionAtticEntrySet()) {
			GlobalModuleData moduleData = entry.getValue()
					.getModuleVersionData().getModuleData();
			// The owner is compared exactly, without lowercasing, unlike the module-name keys
			// above.
			if (user.equals(moduleData.getUser())) {
				String moduleName = moduleData.getModuleNameObject()
						.getNameLowerCase();
				// Lowercased names, each listed once, to match the history attic key names.
				if(!removedModules.contains(moduleName)) {
					removedModules.add(moduleName);
				}
				facade.removeModuleDataVersionAttic(entry.getKey());
				facade.removeModulePropertiesVersionAttic(entry.getKey());
			}
		}
		return removedModules;
	}

	private void removeModuleHistoryAttic(List<String> removedModules,
			ModelDataCacheFacade facade) {
		for (CacheKey key : facade.getModuleVersionHistoryAtticKeySet()) {
			if (removedModules.contains(key.getName())) {
				facade.removeModuleVersionHistoryAttic(key);
			}
		}
	}

}
