/*
 * Reconciles each non-report module of a user whose main and attic version histories both exist.
 * For every version number from the main history's last version down to 1, data of versions still
 * in the main history is removed from the attic. Versions that are missing from the main history
 * lose their main properties and are kept in a rebuilt attic history. That rebuilt history
 * replaces the stored attic history. The data facade is fetched from ServerComponentRegistry when
 * the class loads, so the registry must be ready before the first call.
 */
package com.velnonex.ibis.server;

import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.ModuleVersionData;
import com.velnonex.ibis.server.data.Version;
import com.velnonex.ibis.server.data.VersionHistory;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class CleanModuleVersions {


	private static final IBISTracer Tracer = IBISTracer.getTracer(CleanModuleVersions.class);

	private static final ModelDataFacade modelDataFacade = ServerComponentRegistry.getInstance()
			.getDataFacade().getModelDataFacade();

	private CleanModuleVersions() {
		// Only static methods
	}

	public static void clean(IBISUserEntity userEntity) {
		// Modules whose getModuleType2 is "report", or that lack either history, are left
		// untouched.
		Set<GlobalModuleData> modules = modelDataFacade.getModulesForUser(userEntity.getUserName());
		for (GlobalModuleData module : modules) {
			if (!"report".equals(module.getModuleType2())) {
				ModuleName moduleName = module.getModuleNameObject();
				VersionHistory mainVersionHistory = modelDataFacade.getModuleVersionHistory(moduleName,false);
				VersionHistory atticVersionHistory = modelDataFacade.getAtticModuleVersionHistory(moduleName);
				if (mainVersionHistory != null && atticVersionHistory != null) {
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("repairModuleVersions : " + moduleName.getName());
					}
					doCleanUp(moduleName, mainVersionHistory, atticVersionHistory, userEntity.getUserName());
				}
			}
		}
	}


	/**
	 * Removes attic data of versions still present in the main version history and module properties of versions
	 * only kept in the attic, then stores the rebuilt attic version history.
	 * @param moduleName name of the module
	 * @param mainVersionHistory version history of the modules
	 * @param atticVersionHistory version history present in attic table (deleted modules)
	 * @param checkinUser checkin user
	 */
	private static void doCleanUp(ModuleName moduleName, VersionHistory mainVersionHistory, VersionHistory atticVersionHistory, String checkinUser) {
		// Version numbers are compared as strings, for example "3", against the loop counter
		// converted with String.valueOf.
		List<String> mainVersions = mainVersionHistory.getVersions().stream().map(Version::getVersion).collect(Collectors.toList());
		List<String> atticVersions = atticVersionHistory.getVersions().stream().map(Version::getVersion).collect(Collectors.toList());
		String lastVersion = mainVersionHistory.getLastVersion();
		VersionHistory atticVersionHistoryTobeStored = new VersionHistory();
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("mainVersions = " + mainVersions+ " atticVersions = " + atticVersions+ " lastVersion = " +lastVersion );
		}
		// Walks from lastVersion down to 1. A non-numeric lastVersion throws
		// NumberFormatException, and "0" skips the loop so an empty attic history is stored. Attic
		// entries numbered above lastVersion are not copied and so drop out of the stored history.
		for (int i = Integer.parseInt(lastVersion); i >= 1; i--) {
			String version = String.valueOf(i);
			if (mainVersions.contains(version)) {
				modelDataFacade.removeAtticModulePropertiesForVersion(moduleName, version);
				modelDataFacade.removeAtticModuleDataForVersion(moduleName, version);
			} else {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("removeModulePropertiesForVersion : moduleName = " + moduleName + " version = " + version);
				}
				// Example with lastVersion "5", main versions 3 to 5 and an attic history holding
				// only 1: versions 5, 4 and 3 have their attic data removed. Version 1 is copied
				// from the attic history. Version 2 is rebuilt from attic module data, so the
				// stored history is {1, 2} with last version "2".
				modelDataFacade.removeModulePropertiesForVersion(moduleName, version);
				Optional<Version> versionToBeInAtticHolder = atticVersionHistory.getVersions().stream().filter(v -> v.getVersion().equalsIgnoreCase(version)).findFirst();
				if (versionToBeInAtticHolder.isPresent()) {
					atticVersionHistoryTobeStored.addVersion(versionToBeInAtticHolder.get());
				} else {
					// A version missing from both histories relies on attic module data existing
					// for it; the rebuilt entry takes its comments and date from that data and the
					// check-in user from the caller.
					ModuleVersionData moduleData = modelDataFacade.getAtticModuleDataForVersion(moduleName, version);
					Version versionToBeInAttic = new Version(version, moduleData.getModuleData().getCheckinComment(),
							checkinUser, moduleData.getModuleData().getLastUpdate(), moduleData.getModuleData().getUserComment());
					atticVersionHistoryTobeStored.addVersion(versionToBeInAttic);
				}
			}
		}
		// Sorts by Version's own ordering; the last version is chosen separately by numeric value.
		Collections.sort(atticVersionHistoryTobeStored.getVersions());
		// versions are numeric strings, so compare them as numbers
		Optional<Version> atticLastVersion = atticVersionHistoryTobeStored.getVersions().stream().max(Comparator.comparingInt(v -> Integer.parseInt(v.getVersion())));
		if (atticLastVersion.isPresent()) {
			atticVersionHistoryTobeStored.setLastVersion(atticLastVersion.get().getVersion());
		}
		modelDataFacade.setAtticModuleVersionHistory(moduleName, atticVersionHistoryTobeStored);
	}



}
