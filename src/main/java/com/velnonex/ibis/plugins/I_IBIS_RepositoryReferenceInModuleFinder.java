/*
 * Contract for plugins whose module properties hold repository references that the generic finder
 * cannot reach. An implementer reports whether references matching a filter can occur, lists them
 * for one module's properties and location, and rewrites them from old to new paths.
 */
package com.velnonex.ibis.plugins;

import com.velnonex.ibis.configuration.repository.references.finder.RepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.info.ModuleLocationInfo;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInModuleInfo;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.util.List;
import java.util.Map;

/**
 * A variant of the RepositoryReferenceFinder that allows to find/migrate references contained in property fields that are not accessible otherwise
 * 
 */
public interface I_IBIS_RepositoryReferenceInModuleFinder {
	/**
	 * Answers from the filter alone, without any module's properties.
	 */
	public abstract boolean containsReferencesInModuleProperties(RepositoryReferenceFinder.Filter filter);
	
	public abstract List<RepositoryReferenceInModuleInfo> getReferencesInModuleProperties(IBISPropertyHandler pluginPropertyHandler, ModuleLocationInfo module,
			RepositoryReferenceFinder.Filter filter);
	

	/**
	 * Old and new referenced paths arrive as two separate string maps; the boolean result is
	 * defined by each implementer.
	 */
	public abstract boolean migrateReferencesInModuleProperties(IBISPropertyHandler pluginPropertyHandler, Map<String, String> oldReferencedPath,
			Map<String, String> newReferencedPath);
}
