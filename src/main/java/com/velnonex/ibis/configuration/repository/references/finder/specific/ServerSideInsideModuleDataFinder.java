package com.velnonex.ibis.configuration.repository.references.finder.specific;

import com.velnonex.ibis.configuration.repository.references.finder.BaseRepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.finder.FinderContext;
import com.velnonex.ibis.configuration.repository.references.finder.RepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.info.ModuleLocationInfo;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInModuleInfo;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInfo;
import com.velnonex.ibis.configuration.repository.references.info.WorkflowLocationInfo;
import com.velnonex.ibis.plugins.I_IBIS_RepositoryReferenceInModuleFinder;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Finds and migrates repository references inside a module on the Server side.
 *
 */
public class ServerSideInsideModuleDataFinder extends BaseRepositoryReferenceFinder {

	private static final IBISTracer Tracer = IBISTracer.getTracer(ServerSideInsideModuleDataFinder.class);

	private final GlobalModuleData globalModuleData;
	private final WorkflowData workflowData;  //may be null
	private ModuleLocationInfo moduleLocationInfo;
	private WorkflowLocationInfo workflowLocationInfo;  //used in module location info


	/**
	 * Creates a new ServerSideInsideModuleDataFinder without parent workflowData.
	 * @param finderContext the context of this finder
	 * @param globalModuleData the global module data of the module to inspect
	 */
	public ServerSideInsideModuleDataFinder(FinderContext finderContext, GlobalModuleData globalModuleData) {
		this(finderContext, globalModuleData, null);
	}


	/**
	 * Creates a new ServerSideInsideModuleDataFinder with parent workflowData.
	 * @param finderContext the context of this finder
	 * @param globalModuleData the global module data of the module to inspect
	 * @param workflowData the parent workflow data, may be null
	 */
	public ServerSideInsideModuleDataFinder(FinderContext finderContext, GlobalModuleData globalModuleData, WorkflowData workflowData) {
		super(finderContext);
		this.globalModuleData 	= globalModuleData;
		this.workflowData 		= workflowData;		
	}



	/**
	 * Collects references from the module properties, using the plugin's own finder, and from the
	 * XSDs configured for input and output schema checks. The properties are only loaded once a
	 * plugin finder exists and reports that it can hold references for this filter.
	 */
	@Override
	public void findReferences(RepositoryReferenceFinder.Filter filter, List<RepositoryReferenceInfo> resultList) {

		if (isOfModuleTypeWithModuleProperties()) {

			// Returns null when the plugin has no finder, and then the module properties are not
			// inspected at all.
			I_IBIS_RepositoryReferenceInModuleFinder finderForPlugin = InsideModuleFinderDelegator.getInstance().getFinderForPlugin(globalModuleData.getPluginName());

			if ((finderForPlugin != null) && finderForPlugin.containsReferencesInModuleProperties(filter)) {

				IBISPropertyHandler moduleProperties = getModuleProperties();
				// A null or empty property handler yields no references.
				if ((moduleProperties != null) && (!moduleProperties.isEmpty())) {

					List<RepositoryReferenceInModuleInfo> referencesInModuleProperties = finderForPlugin.getReferencesInModuleProperties(moduleProperties, getModuleLocationInfo(), filter);
					if (referencesInModuleProperties != null) {
						for (RepositoryReferenceInModuleInfo referenceInfo : referencesInModuleProperties) {
							addToResultListIfApplicable(referenceInfo, filter, resultList);
						}
					}

				}
			}
		}

		//to support schema checking of the input message
		if (filter.isTypeMatchOrShouldInspectNested(RepositoryReferenceInfo.Type.XSD)  &&  globalModuleData.isSchemaCheckOfInputMessage()) {
			RepositoryReferenceInModuleInfo referenceInfo = new RepositoryReferenceInModuleInfo(RepositoryReferenceInfo.Type.XSD, getModuleLocationInfo());
			referenceInfo.setRepositoryObjectPath(globalModuleData.getSchemaForInputMessageCheck());
			addToResultListIfApplicable(referenceInfo, filter, resultList);
		}


		//to support schema checking of the output message
		if (filter.isTypeMatchOrShouldInspectNested(RepositoryReferenceInfo.Type.XSD)  && globalModuleData.isSchemaCheckOfOutputMessage()) {
			RepositoryReferenceInModuleInfo referenceInfo = new RepositoryReferenceInModuleInfo(RepositoryReferenceInfo.Type.XSD, getModuleLocationInfo());
			referenceInfo.setRepositoryObjectPath(globalModuleData.getSchemaForOutputMessageCheck());
			addToResultListIfApplicable(referenceInfo, filter, resultList);
		}

	}

	
	private boolean isOfModuleTypeWithModuleProperties() {
		//only modules with a moduleType2 have module properties
		return globalModuleData.getModuleType2() != null;
	}




	/**
	 * Returns true if any reference was changed. Filter.ALL is used because migration covers every
	 * reference type.
	 */
	@Override
	public boolean migrateReferences(Map<String, String> changedPathsMap, Map<String, String> changedUUIDsMap) {

		boolean changed = false; 

		if (isOfModuleTypeWithModuleProperties()) {

			I_IBIS_RepositoryReferenceInModuleFinder finderForPlugin = InsideModuleFinderDelegator.getInstance().getFinderForPlugin(globalModuleData.getPluginName());
			if ((finderForPlugin != null) && finderForPlugin.containsReferencesInModuleProperties(RepositoryReferenceFinder.Filter.ALL)) {

				IBISPropertyHandler moduleProperties = getModuleProperties();
				if ((moduleProperties != null) && (!moduleProperties.isEmpty())) {

					if (finderForPlugin.migrateReferencesInModuleProperties(moduleProperties, changedPathsMap, changedUUIDsMap)) {

						// Properties read from the user directory are a new file-backed handler,
						// so they must be saved here or the migration is lost. Handlers from the
						// engine or facade are not saved by this class.
						if (getFinderContext().getUserDirectoryToLoadModulePropertiesFrom() != null) {
							moduleProperties.save(); //properties were loaded from a file, so write them back
						}

						changed = true;
						Tracer.debug("migrateReferences() for module '" + globalModuleData.getModuleName() +  "': migrated reference(s) inside ModuleProperties");
					}

				}
			}
		}

		//support schema checking of the input message
		if(!changedPathsMap.isEmpty() && globalModuleData.isSchemaCheckOfInputMessage() && changedPathsMap.containsKey(globalModuleData.getSchemaForInputMessageCheck())){						
			// Keys of changedPathsMap are old paths and values are new paths. The schema path is
			// replaced only on an exact key match.
			globalModuleData.setSchemaForInputMessageCheck(changedPathsMap.get(globalModuleData.getSchemaForInputMessageCheck()));
			changed = true;
			Tracer.debug("migrateReferences() for module '" + globalModuleData.getModuleName() +  "': migrated reference inside SchemaForInputMessageCheck");
		}

		//support schema checking of the output message
		if(!changedPathsMap.isEmpty() && globalModuleData.isSchemaCheckOfOutputMessage() && changedPathsMap.containsKey(globalModuleData.getSchemaForOutputMessageCheck())){						
			globalModuleData.setSchemaForOutputMessageCheck(changedPathsMap.get(globalModuleData.getSchemaForOutputMessageCheck()));
			changed = true;
			Tracer.debug("migrateReferences() for module '" + globalModuleData.getModuleName() +  "': migrated reference inside SchemaForOutputMessageCheck");
		}

		return changed;
	}




	/**
	 * Built once and cached, so every reference of this finder shares one instance. A parent
	 * workflow location is set only when the module has a workflow name.
	 */
	private ModuleLocationInfo getModuleLocationInfo() {
		if (moduleLocationInfo == null) {
			moduleLocationInfo = new ModuleLocationInfo(globalModuleData.getModuleName());
			if (StringUtil.isSet(globalModuleData.getWorkflowName())) { //only modules assigned to a workflow get a parent workflow location
				moduleLocationInfo.setParentWorkflowLocationInfo(getWorkflowLocationInfo());
			}
		}
		return moduleLocationInfo;
	}


	/**
	 * Returns the WorkflowLocationInfo of the module's parent workflow, creating it on first call.
	 * If a parent WorkflowData is known, its workflow name and type are used,
	 * otherwise the workflow name of the global module data (if set).
	 * @return the workflow location info for this finder
	 */
	private WorkflowLocationInfo getWorkflowLocationInfo() {

		if (workflowLocationInfo == null) {

			// A parent WorkflowData takes precedence over the workflow name stored in the global
			// module data. If neither is available, the name stays as constructed.
			workflowLocationInfo = new WorkflowLocationInfo("");

			if (workflowData != null) {
				workflowLocationInfo.setWorkflowName(workflowData.getWorkflowName());
				workflowLocationInfo.setWorkflowType(workflowData.getWorkflowType());
			}
			else {
				if (globalModuleData.getWorkflowName() != null) {
					workflowLocationInfo.setWorkflowName(globalModuleData.getWorkflowName());
				}
			}
			workflowLocationInfo.setModuleName(globalModuleData.getModuleName());
		}
		
		return workflowLocationInfo;
	}


	


	/**
	 * Property source by precedence: a file below the context's user directory, then the AAC model
	 * data facade when no controller exists, otherwise the workflow engine's handler for this
	 * module.
	 */
	private IBISPropertyHandler getModuleProperties() {

		if (getFinderContext().getUserDirectoryToLoadModulePropertiesFrom() != null) {
			
			String fileDirName = getModulePropertyVersionFileDirName(getFinderContext().getUserDirectoryToLoadModulePropertiesFrom());
			return new IBISPropertyHandler(fileDirName);
		}

		if (!IBISController.isControllerCreated()) {  //no controller available
			return IBISWorkflowEngine.getAACModelDataFacade().getModuleProperties(globalModuleData.getModuleNameObject());
		}

		return IBISController.getInstance().getWorkflowEngine().getPropertyHandlerForModule(globalModuleData);
	}




	/**
	 * Returns the path of the module properties file for the module's version.
	 * @param userDir the user directory to load the module properties from
	 * @return the path of the module properties file
	 */
	private String getModulePropertyVersionFileDirName(String userDir) {
		// Lower-cased module name. Example with userDir "/u" and module "MyMod": head version
		// gives /u/module/mymod.xml, version 3 gives /u/module/mymod/mymod.xml.@@@.3. Names that
		// differ only in case map to the same file.
		String moduleNameLC = globalModuleData.getModuleName().toLowerCase();
		String propertyFileName = userDir + File.separator + "module" + File.separator;
		if (globalModuleData.isHeadVersion()) {
			propertyFileName += moduleNameLC + ".xml";
		} else {
			propertyFileName += moduleNameLC + File.separator + moduleNameLC + ".xml.@@@." + globalModuleData.getVersion();
		}

		// The guard avoids building the message when debug tracing is off.
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getModulePropertyVersionFileDirName: using propertyFileName=" + propertyFileName + " for moduleName=" + globalModuleData.getModuleName() +  ", moduleData.getVersion()=" + globalModuleData.getVersion());
		}

		return propertyFileName;
	}


}
