package com.velnonex.ibis.configuration.module;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

/**
 * Modules for the Pattern Explorer. Every module is stored under its name with version "head", so
 * there is one entry per name and a later add replaces an earlier one.
 */
public class BPDPatternModules implements I_Modules {
		/** Singleton instance. Volatile for thread-safe, lazy initialization */
		private static volatile BPDPatternModules INSTANCE = null;

		/** Returns BPDPatternModules singleton instance. Creates it on demand. */
		public static BPDPatternModules getInstance() {
			if (BPDPatternModules.INSTANCE==null) {
				synchronized (ServerModules.class) {
					// The second check inside the lock keeps two threads that both saw null from
					// each creating an instance.
					if (BPDPatternModules.INSTANCE == null) {
						BPDPatternModules.INSTANCE=new BPDPatternModules();
					}
				}
			}
			return BPDPatternModules.INSTANCE;
		}
		private Element fModuleXML = null;
		private HashMap<ModuleKey, ModuleData> allModuleDatas = new HashMap<ModuleKey, ModuleData>();
		private HashMap<ModuleKey, ModulePropertyHandler> allModuleProperties = new HashMap<ModuleKey, ModulePropertyHandler>();

	private BPDPatternModules() {
	}

	/**
	 * Adds the given {@link ModuleData} to the modules for the Pattern Explorer. The version will be set to head.
	 * @param moduleData The module data to be added
	 * @param propertyHandler The used {@link ModulePropertyHandler}
	 */
	public void addModuleData(ModuleData moduleData, ModulePropertyHandler propertyHandler){
		
		if(moduleData == null)	return;
		
		ModuleKey localUsedModuleKey = convertToLocalModuleKey(moduleData.getModuleKey());
		// Changes the caller's object, so the stored data reports "head" whatever version it had.
		moduleData.setVersion("head");
		allModuleDatas.put(localUsedModuleKey, moduleData);
		// A null handler is stored as well and replaces any handler registered earlier for that
		// name.
		allModuleProperties.put(localUsedModuleKey, propertyHandler);
	}
	
	/**
	 * Removes all module data and property handlers.
	 */
	public void clear() {
		// Leaves the module XML in place, so loadModules can rebuild the same entries afterwards.
		allModuleDatas.clear();
		allModuleProperties.clear();
	}
	/**
	 * Converts the given {@link ModuleKey} to the key for storing in the maps for this class.
	 * @param moduleKey The module key to be converted.
	 * @return The new {@link ModuleKey}
	 */
	private ModuleKey convertToLocalModuleKey(ModuleKey moduleKey){
		
		return convertToLocalModuleKey(moduleKey.getModuleName());
	}
	
	/**
	 * Converts the given module name to the key for storing in the maps for this class.
	 * @param moduleName The module name to be converted.
	 * @return The new {@link ModuleKey}
	 */
	private ModuleKey convertToLocalModuleKey(String moduleName){
		
		// Every store and lookup goes through here, and the given version is ignored. For example,
		// ("X", "2.1") and ("X", "head") both become ("X", "head").
		return new ModuleKey(moduleName, "head");
	}
	
	/**
	 * Retrieves the {@link ModuleData} for the given {@link I_WorkflowModule}.
	 * @param workflowModule The workflow module.
	 * @return The module data.
	 */
	@Override
	public ModuleData getModuleData(I_WorkflowModule workflowModule){
		
		if(workflowModule == null)	return null;
		
		return getModuleData(workflowModule.getName());
	}
	
	/**
	 * Retrieves the {@link ModuleData} for the given {@link ModuleKey}.
	 * @param moduleKey The specific module key.
	 * @return The module data.
	 */
	@Override
	public ModuleData getModuleData(ModuleKey moduleKey){
		
		if(moduleKey == null)	return null;
		
		return allModuleDatas.get(convertToLocalModuleKey(moduleKey));
	}
	
	/**
	 * Retrieves the {@link ModuleData} for the given module name.
	 * @param moduleName The name of the module.
	 * @return The module data.
	 */
	public ModuleData getModuleData(String moduleName){
		
		if(StringUtil.isNotSet(moduleName))	return null;
		
		return getModuleData(convertToLocalModuleKey(moduleName));
	}
	
	/**
	 * Retrieves the map containing the {@link ModuleData} objects grouped by the plugin group.
	 * @return Mapping of plugin groups and available modules.
	 */
	public HashMap<String, List<ModuleData>> getModuleDataMap(){
		
		HashMap<String, List<ModuleData>> moduleDataMap = new HashMap<String, List<ModuleData>>();
		
		Collection<ModuleData> moduleDataList = allModuleDatas.values();
		Iterator<ModuleData> iterator = moduleDataList.iterator();
		
		while(iterator.hasNext()){
			ModuleData moduleData = iterator.next();
			String groupName = moduleData.getPluginGroup();
			// Reuses the group's list if it already exists. A null plugin group becomes a null
			// key. Order within each list follows HashMap iteration, so it is unspecified.
			List<ModuleData> moduleList = new ArrayList<ModuleData>();
			if(moduleDataMap.containsKey(groupName))
				moduleList = moduleDataMap.get(groupName);
			
			moduleList.add(moduleData);
			moduleDataMap.put(groupName, moduleList);
		}
		
		
		return moduleDataMap;
	}
	
	/**
	 * Retrieves the {@link ModulePropertyHandler} from the given module.
	 * @param moduleData The {@link ModuleData} of that module.
	 * @return The handler.
	 */
	public ModulePropertyHandler getModulePropertyHandler(ModuleData moduleData){
		
		if(moduleData == null)	return null;
			
		return getModulePropertyHandler(moduleData.getModuleName());
	}
	
	
	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.module.I_Modules#getModulePropertyHandler(com.velnonex.ibis.configuration.module.ModuleKey)
	 */
	@Override
	public ModulePropertyHandler getModulePropertyHandler(ModuleKey moduleKey){
			
		if(moduleKey == null)	return null;
		
		return getModulePropertyHandler(moduleKey.getModuleName());
	}

	/**
	 * Retrieves the {@link ModulePropertyHandler} from the given module.
	 * @param moduleName The name of the module.
	 * @return The handler.
	 */
	public ModulePropertyHandler getModulePropertyHandler(String moduleName){
				
		if(StringUtil.isNotSet(moduleName))	return null;
			
		return allModuleProperties.get(convertToLocalModuleKey(moduleName));
	}

	/**
	 * Retrieves a mapping between the module names and their specific property values for this class instance.
	 * @return The module property map.
	 */
	public Map<String, ModulePropertyHandler> getModulePropertyMap(){
		Map<String, ModulePropertyHandler> modulePropertyMap = new HashMap<String, ModulePropertyHandler>();
		Set<Map.Entry<ModuleKey, ModulePropertyHandler>> entries = allModuleProperties.entrySet();
		Iterator<Map.Entry<ModuleKey, ModulePropertyHandler>> iterator = entries.iterator();
		
		while(iterator.hasNext()){
			Map.Entry<ModuleKey, ModulePropertyHandler> entry = iterator.next();
			ModuleKey moduleKey = entry.getKey();
			
			// Handlers for names without module data are left out, so setModuleProperties alone
			// adds nothing to this map.
			if(!allModuleDatas.containsKey(moduleKey))	continue;
			modulePropertyMap.put(moduleKey.getModuleName(), entry.getValue());
			
		}
		
		return modulePropertyMap;
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.module.I_Modules#loadModules()
	 */
	@Override
	public void loadModules() {
		// Without XML from setModuleXML nothing is loaded, and existing entries stay as they are.
		if(fModuleXML == null)	return;
		
		ArrayList<ModuleData> moduleDatas = ServerModules.extractModuleData(fModuleXML, null);
		if(moduleDatas == null || moduleDatas.isEmpty())	{
			return;
		}

		// Uses whatever handler is already registered for the name. Call setModuleProperties first
		// so that loaded modules get their handlers.
		for(ModuleData moduleData : moduleDatas)
			addModuleData(moduleData, getModulePropertyHandler(moduleData.getModuleName()));
	}

	/**
	 * Removes the module data for the given module.
	 * @param moduleData The data of that module.
	 */
	@Override
	public void removeModuleData(ModuleData moduleData){
		if(moduleData == null)	return;
		
		removeModuleData(convertToLocalModuleKey(moduleData.getModuleName()));
	}
	
	/**
	 * Removes the module data for the module with the given {@link ModuleKey}.
	 * @param moduleKey The key of the module.
	 */
	public void removeModuleData(ModuleKey moduleKey){
		if(moduleKey == null)	return;
			
		ModuleKey localUsedModuleKey = convertToLocalModuleKey(moduleKey);
		
		if(allModuleDatas.containsKey(localUsedModuleKey))
			allModuleDatas.remove(localUsedModuleKey);
		
		if(allModuleProperties.containsKey(localUsedModuleKey))
			allModuleProperties.remove(localUsedModuleKey);
	}
	
	/**
	 * Sets the {@link ModulePropertyHandler}s for the available modules.
	 * @param moduleProperties A mapping between the module names and their {@link ModulePropertyHandler}.
	 */
	public void setModuleProperties(Map<String, ModulePropertyHandler> moduleProperties){
		// Merges into the existing handlers; names missing from the map keep their current
		// handler.
		if(moduleProperties == null)	return;
		
		Set<Map.Entry<String, ModulePropertyHandler>> entries = moduleProperties.entrySet();
		Iterator<Map.Entry<String, ModulePropertyHandler>> iterator = entries.iterator();
		
		while(iterator.hasNext()){
			Map.Entry<String, ModulePropertyHandler> entry = iterator.next();
			ModuleKey key = convertToLocalModuleKey(entry.getKey());
			
			allModuleProperties.put(key, entry.getValue());
		}
	}

	/**
	 * Sets the module XML from which {@link #loadModules()} reads the modules.
	 * @param rootElement The module XML element.
	 */
	public void setModuleXML(Element rootElement) {
		this.fModuleXML  = rootElement;
		
	}
	
}
