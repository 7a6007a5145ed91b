/*
 * Builds, for one communication cloud module, a lookup from listener module names to their module
 * data and to the AS4 partner management settings that apply to them. The static factory rejects
 * null arguments, creates an empty mapper and fills it once with mapData. mapData gets all
 * settings from AS4PartnerManagementSettingUtils and looks up each setting's referenced workflow
 * by name in the engine. It then links the setting to every listener module in that workflow whose
 * scope-out key equals the setting's partner management module id.
 */
package com.velnonex.ibis.server;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

/**
 * Class responsible for mapping the partner-related data to the listener modules
 * of the referenced technical workflows.
 *
 */
public class AS4PartnerManagementTWDataMapper {

	/**
	 * Keyed by module name; a later put with the same name replaces the earlier module data, so
	 * one entry is kept per name.
	 */
	private final Map<String, WorkflowModuleData> moduleName2ModuleDataMap;
	/**
	 * One module name can collect several settings, but a setting equal to one already stored
	 * under that name is kept once. Single calls are synchronized; per Guava's contract, iterating
	 * its views needs the multimap's own lock.
	 */
	private final SetMultimap<String, AS4PartnerManagementSetting> moduleName2PartnerManagementSettingsMap;
	
	/**
	 * Private, so instances only come from the factory, which fills both maps before returning.
	 */
	private AS4PartnerManagementTWDataMapper() {
		moduleName2ModuleDataMap = new HashMap<String, WorkflowModuleData>();
		moduleName2PartnerManagementSettingsMap = Multimaps.synchronizedSetMultimap( (HashMultimap.create()) );
	}
	
	private void mapData(WorkflowModuleData cloudModule, IBISWorkflowEngine workflowEngine) {
		// extract as4PartnerSettings from the communication cloud module
		AS4PartnerManagementSettingUtils utils = new AS4PartnerManagementSettingUtils();
		List<AS4PartnerManagementSetting> allSettings = utils.getAllAS4PartnerManagementSettings(cloudModule);

		for(AS4PartnerManagementSetting setting : allSettings) {
			// retrieve workflow data
			WorkflowData refWorkflowData = workflowEngine.getWorkflowData(setting.getRefWorkflowName());
			// only use settings for which a matching workflow can be found
			if(refWorkflowData != null) {
				// Settings whose workflow name is unknown to the engine were skipped above, so
				// refWorkflowData is non-null here.
				Vector<WorkflowModuleData> moduleList = refWorkflowData.getModuleList();

				for(WorkflowModuleData moduleData : moduleList) {
					// When the id was not found, the setting's module id is "", which only matches
					// a module whose scope-out key is also empty.
					if(setting.getRefPartnerManagementModuleId().equals(moduleData.getScopeOutKey())) {
						if(moduleData.getIsListenerConnector()) {
							String moduleName = moduleData.getModuleNameObject().getName();
							moduleName2ModuleDataMap.put(moduleName, moduleData);
							moduleName2PartnerManagementSettingsMap.put(moduleName, setting);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the internal map itself, so changes made by a caller are seen by this mapper and
	 * every other caller.
	 */
	public Map<String, WorkflowModuleData> getModuleName2ModuleDataMap() {
		return moduleName2ModuleDataMap;
	}

	public SetMultimap<String, AS4PartnerManagementSetting> getModuleName2PartnerManagementSettingsMap() {
		return moduleName2PartnerManagementSettingsMap;
	}
	
	public static AS4PartnerManagementTWDataMapper getAS4PartnerManagementTWDataMapper(WorkflowModuleData cloudModule, IBISWorkflowEngine workflowEngine) {
		// Fails fast with NullPointerException before any mapping work starts.
		Objects.requireNonNull(cloudModule);
		Objects.requireNonNull(workflowEngine);
		
		AS4PartnerManagementTWDataMapper mapper = new AS4PartnerManagementTWDataMapper();
		mapper.mapData(cloudModule, workflowEngine);
		
		return mapper;
	}

}
