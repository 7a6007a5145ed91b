/*
 * Reads a user's modules from the data facade and keeps those that pass all four filters. The
 * details of the kept modules are grouped by plugin name into nested maps, which XStream
 * serializes as the result text.
 */
package com.velnonex.ibis.server.compare;

import com.velnonex.ibis.plugins.reflection.generator.utils.XStreamUtil;
import com.velnonex.ibis.server.IBISPluginEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.utils.StringUtil;

import java.util.HashMap;

import javax.xml.stream.XMLStreamException;

/**
 * Describes the modules of a user for a compare with another process engine.
 */
public class ModuleCompareHelper {

	/**
	 * Lists the user's modules that match the given plugin group, plugin (type), name and version;
	 * an empty or null filter matches all.
	 *
	 * @return the serialized map from plugin name to module name to the module's details (Name,
	 *         WFTypeName, WFGroupName, User, Version, Comment)
	 */
	public String getModuleInformation(String user, String group, String type, String name, String version, String tag)
			throws XMLStreamException {
		IBISPluginEngine pluginEngine = ServerComponentRegistry.getInstance().getPluginEngine();
		HashMap<String, HashMap<String, HashMap<String, String>>> moduleInfo = new HashMap<>();
		for (GlobalModuleData module : ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade().getModulesForUser(user)) {
			String pluginName = module.getPluginName();
			// The group is looked up for each module from its plugin name, so the group filter
			// works on the plugin engine's answer.
			String pluginGroup = pluginEngine.getPluginGroup(pluginName);
			// The filters are combined with AND. With type "X" and version "2", only modules of
			// plugin X in version 2 remain.
			if (!matches(type, pluginName) || !matches(group, pluginGroup) || !matches(name, module.getModuleName())
					|| !matches(version, module.getVersion())) {
				continue;
			}
			HashMap<String, String> details = new HashMap<>();
			details.put("Name", module.getModuleName());
			details.put("WFTypeName", pluginName);
			details.put("WFGroupName", pluginGroup);
			details.put("User", module.getUser());
			details.put("Version", module.getVersion());
			details.put("Comment", module.getComment());
			// computeIfAbsent creates the inner map at the first module of a plugin. A second
			// module with the same name under the same plugin replaces the earlier details.
			moduleInfo.computeIfAbsent(pluginName, k -> new HashMap<>()).put(module.getModuleName(), details);
		}
		return XStreamUtil.getSerializedObjectWithStaxDriver(moduleInfo);
	}

	private static boolean matches(String filter, String value) {
		// A set filter must equal the value exactly, case included, and a null value never matches
		// a set filter.
		return StringUtil.isNotSet(filter) || filter.equals(value);
	}
}
