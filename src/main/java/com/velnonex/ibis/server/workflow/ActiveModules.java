/*
 * Holds the server's active module state in four Hashtables: module data, versions, tags, and a
 * per-user or per-group table of module names. Some tables are keyed by the lower-cased module
 * name and others by the name as given, so callers must pass the matching case to each method. The
 * getters return the live tables, not copies. The removal methods keep the tables in step with
 * each other. Each Hashtable call is synchronized on its own, but a sequence of calls across
 * tables is not atomic.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.utils.StringUtil;

import java.io.Serializable;
import java.util.Hashtable;

class ActiveModules implements Serializable{
	
    //<module name (lower case), module data>
	private final Hashtable<String,GlobalModuleData> activeModules =	new Hashtable<String,GlobalModuleData>();
	//<module name, module version>
	private final Hashtable<String, String> activeModuleVersions = new Hashtable<String, String>();
	//<module name (lower case), module's tag>
	private final Hashtable<String, String> activeModuleTags = new Hashtable<String, String>();
	/**
	 * Outer key is a user or group name. The inner keys are module names, in their original case.
	 */
	private final Hashtable<String, Hashtable<String, String>> activeModulesPerUser = new Hashtable<String, Hashtable<String, String>>();
	
	Hashtable<String, GlobalModuleData> getActiveModules() {
		return activeModules;
	}

	Hashtable<String, String> getActiveModuleVersions() {
		return activeModuleVersions;
	}

	Hashtable<String, String> getActiveModuleTags() {
		return activeModuleTags;
	}

	Hashtable<String, Hashtable<String, String>> getActiveModulesPerUser() {
		return activeModulesPerUser;
	}

	/**
	 * Returns null when StringUtil.isNotSet reports the name as unset. Otherwise it lower-cases
	 * the name before the lookup.
	 */
	GlobalModuleData getActiveModuleData(String moduleName) {
		if(StringUtil.isNotSet(moduleName))
			return null;

		return activeModules.get(moduleName.toLowerCase());
	}

	/**
	 * Expects a name that is already lower-cased. No conversion is done here.
	 */
	String getActiveModuleTag(String moduleNameLC) {
		return activeModuleTags.get(moduleNameLC);
	}

	String getActiveModuleVersion(String moduleName) {
		return activeModuleVersions.get(moduleName);
	}
	
	/**
	 * Only replaces an entry that already exists and never adds a new one. It returns false when
	 * the module is not active.
	 */
	public boolean updateExistingModuleData(GlobalModuleData moduleData) {
		final String moduleNameLC = moduleData.getModuleName().toLowerCase();
		if( activeModules.containsKey(moduleNameLC)){
			activeModules.put(moduleNameLC, moduleData);
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Drops the module only from the given user's per-user table. Other users' tables keep their
	 * entries.
	 */
	public void removeActiveModule(String userOrUserGroupName, String moduleName){
		activeModules.remove(moduleName.toLowerCase());
		
		//the user's active list as well:
		final Hashtable<String, String> activeModulesForGivenUser = activeModulesPerUser.get(userOrUserGroupName);
		if(activeModulesForGivenUser!=null){
			activeModulesForGivenUser.remove(moduleName);
		}
		//if there are active versions or tags left for the module, remove them:
		activeModuleTags.remove(moduleName.toLowerCase());
		activeModuleVersions.remove(moduleName);
	}
	
	/**
	 * Moves each listed module's version into the caller's map, keyed by original-case name. The
	 * user's per-user table itself is left unchanged. It returns without filling anything if the
	 * user has no table.
	 */
	public void removeTagsAndVersionsPerUser(
			String userOrUserGroupName, 
			Hashtable<String, String> moduleNameToOldActiveVersionMapToBeFilled, 
			boolean deleteTag){
		

        final Hashtable<String, String> activeModulesForGivenUser = activeModulesPerUser.get(userOrUserGroupName);
        
        if(activeModulesForGivenUser==null)
        	return ;
        
        for(final String moduleName : activeModulesForGivenUser.keySet() ){

            // Versions use the original-case key, while data and tags below use lower case. A
            // module listed as "Billing" removes "Billing" here and "billing" below.
            final String oldActiveModuleVersion = activeModuleVersions.remove(moduleName);
            
            //just in case the version is not set, set it explicitly to an empty string
            moduleNameToOldActiveVersionMapToBeFilled.put(
    				moduleName,
    				oldActiveModuleVersion != null ? oldActiveModuleVersion : "");
            
        	// When deleteTag is false, only the versions are removed. The module data and tags
        	// stay active.
        	if(deleteTag){
        		activeModules.remove(moduleName.toLowerCase());
        		activeModuleTags.remove(moduleName.toLowerCase());
        	}
        }
	}
	
	
	public void removeActiveModulesTag(String moduleName){
		activeModuleTags.remove(moduleName.toLowerCase());
	}

}
