package com.velnonex.ibis.plugins;

import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.util.List;
import java.util.Set;

/**
 * Reports which module variables a plugin reads or writes, with their types and usage modes.
 */
public interface I_IBIS_ModuleVariablesInfoProvider {
	/**
	 * Determines witch module variables are read and/or written by the plugin.
	 * 
	 * @param pluginPropertyHandler
	 * @return A list containing the info for each variable that is read and/or written by the plugin.
	 */
	public List<IBISModuleVariableInfo> getModuleVariables(IBISPropertyHandler pluginPropertyHandler);

	/**
	 * Provides the names of all module variables that may be read and/or written by the plugin. This method mights be invoked at a time when 
	 * no plugin configuration is available.
	 * 
	 * @return A set containing the names of all module variables that may be read and/or written by the plugin.
	 */
	public Set<String> getModuleVariableNames();
}
