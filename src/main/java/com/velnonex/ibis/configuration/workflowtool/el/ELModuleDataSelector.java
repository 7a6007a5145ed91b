package com.velnonex.ibis.configuration.workflowtool.el;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleDataSelector;
import com.velnonex.ibis.configuration.module.PluginSelector;
import com.velnonex.ibis.utils.StringUtil;

/**
 * a module selector for velnonex-el plugins.
 * currently only the following plugins return true
 * <ul>
 * <li>Assign</li>
 * <li>Throw</li>
 * <li>Rethrow</li>
 * <li>Compensate</li>
 * <li>Compensate Scope</li>
 * <li>Empty</li>
 * <li>Wait</li>
 * <li>Exit</li>
 * <li>Reply</li>
 * <li>Validate</li>
 * <li>Receive</li>
 * <li>OnMessage</li>
 * <li>Invoke</li>
 * </ul>
 */
public class ELModuleDataSelector implements ModuleDataSelector, PluginSelector {
	
	/**
	 * Both accepts and select use this list, so a name added here is allowed by both.
	 */
	public static final String[] ALLOWED_PLUGINS = {		
		"Assign",
		"Throw",
		"Rethrow",
		"Compensate",
		"Compensate Scope",
		"Empty",
		"Wait",
		"Exit",
		"Reply",
		"Validate",	
		"Receive",
		"OnMessage",
		"Invoke",
		};
	
	@Override
	public boolean accepts(ModuleData moduleData) {
		if(moduleData != null){
			String moduleType = moduleData.getType();
			// A module qualifies only if its type is unset or "technical" (any case) and its
			// plugin is in ALLOWED_PLUGINS. Null module data is rejected.
			return (StringUtil.isNotSet(moduleType) || "technical".equalsIgnoreCase(moduleType)) && moduleData.isPlugin(ALLOWED_PLUGINS);
		}else{
			return false;
		}
	}
	
	@Override
	public boolean select(String pluginName) {
		// Unlike accepts, this checks only the plugin name and not the module type.
		return StringUtil.isOneOf(pluginName, ALLOWED_PLUGINS);
	}

}
