package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.VersionHistory;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.data.WorkflowVersionData;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.utils.CoreHelper;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.variable.GlobalVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * Engine holding workflows and global variables by name. It renames or removes references to
 * workflows, modules and global variables in stored properties and versions, and registers
 * workflows with the cron, listener and key services.
 */
public class IBISWorkflowEngine implements Serializable
{

	/**
	 * Shared by all instances.
	 */
	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISWorkflowEngine.class);

	//================================================
	// ModifyWorkflowAction class
	//================================================

	private static abstract class ModifyWorkflowAction {

		/**
		 * These stay fixed after construction; modify() decides per workflow whether its
		 * definition changed.
		 */
		private final String user;
		private final String suParentUser;
        private final String clientUID;

		public ModifyWorkflowAction(String user, String suParentUser, String clientUID) {
			this.user = user;
			this.suParentUser = suParentUser;
            this.clientUID = clientUID;
		}

		public String getUser()
		{
			return user;
		}

		public String getSUParentUser()
		{
			return suParentUser;
		}

        public String getClientUID()
		{
			return clientUID;
		}

		/**
		 * @return true if the workflow definition was changed, false otherwise
		 */
		public abstract boolean modify(WorkflowData workflowData);

	}

    private final ActiveModules activeModules = new ActiveModules();
    private final ActiveWorkflows activeWorkflows = new ActiveWorkflows();
    protected final IBISWorkflowEngineLinks myWFLinks;
    /**
     * Keyed by workflow name; the global variable map is keyed by variable name.
     */
    private final Hashtable<String, WorkflowData> myWorkflows = new Hashtable<>();
    private final Hashtable<String, GlobalVariableDefinition> myGlobalVariables = new Hashtable<>();


	//************************************
	// modules methods
	//************************************

	//=========================================================
	//  rename select workflow Name in report data collector
	//=========================================================

	public void renameSelectWorkflow(String userOrUserGroupName, String oldWorkflowName, String newWorkflowName, ClientUID clientUID,
			Set<String> modulesChangedDuringModuleRename)
	{

		if(Tracer.isDebugEnabled())
			Tracer.debug("renameSelectWorkflowNameInReportDataCollector(oldWorkflowName="+oldWorkflowName+", newWorkflowName="+newWorkflowName+")");
		// Used for the elapsed-time trace, where 1500 ms is printed as 1.5 seconds.
		long start = System.currentTimeMillis();

		// The try wraps the whole loop, so an exception from one module skips all the remaining
		// modules. It is only traced at debug level.
		try {

			// Only "Report Data Collector" modules visible to the user, its groups and their super
			// groups are searched.
			Vector<GlobalModuleData> rdcModuleList = getModulesForRDCAndUserAndUserGroupList(
					"Report Data Collector", IBISUserEngine.getInstance()
							.getUserAndUserGroupAndSuperUserGroup(
									userOrUserGroupName));
			for(GlobalModuleData moduleData : rdcModuleList){

				IBISPropertyHandler moduleProperties = getAACModelDataFacade().getModuleProperties(moduleData.getModuleNameObject());
				boolean changedSomething = renameModuleProperties(oldWorkflowName, newWorkflowName, moduleProperties);
				// Order per changed module: persist the properties, record the lower-case module
				// name for the caller, apply the same rename to every stored version, then publish
				// the modification event.
				if (changedSomething) {
					getAACModelDataFacade().setModuleProperties(moduleData.getModuleNameObject(), moduleProperties);
					modulesChangedDuringModuleRename.add(moduleData.getModuleNameObject().getNameLowerCase());
					renameModulePropertiesCache(oldWorkflowName, newWorkflowName, moduleData.getModuleNameObject());
                    ServerComponentRegistry.getInstance().getEventManager().publishEvent(clientUID,
							createEventDataForUpdateModule("ObjectModification", moduleData, null, clientUID));
				}
			}
		} catch (Exception ex) {
			if(Tracer.isDebugEnabled())
				Tracer.debug("renameSelectWorkflowNameInReportDataCollector: exception ignored ...", ex);
		}

		if(Tracer.isDebugEnabled())
			Tracer.debug("renameSelectWorkflowNameInReportDataCollector(oldWorkflowName="+oldWorkflowName+", newWorkflowName="+newWorkflowName+")  Time Taken (seconds) =" + (System.currentTimeMillis()-start)/(float)1000);
	}

	private boolean renameModuleProperties(String oldWorkflowName, String newWorkflowName, IBISPropertyHandler modulePropertyHandler)
	{

		if(modulePropertyHandler == null) {
			if(Tracer.isDebugEnabled())
				Tracer.debug("renameModulePropertyHandler: modulePropertyHandler == null");
			return false;
		}

		boolean changedSomething = false;
		MapProperty prop = modulePropertyHandler.toMapProperty();
		// Only entries whose name starts with "SelectedWorkflow." are touched. Each must be a
		// MapProperty with a "name" entry, otherwise the cast or get fails and the exception
		// reaches the caller. Workflow names are compared case-insensitively.
		for (IBISProperty ib : prop.getPropertyArray()) {
			if(ib.getName().startsWith("SelectedWorkflow.")) {
				String strVal = ((MapProperty)ib).get("name").getValue().toString();
				if(strVal.equalsIgnoreCase(oldWorkflowName.toString()))
				{
					((MapProperty)ib).get("name").setValue(newWorkflowName);
					changedSomething = true;
				}
			}
		}
		return changedSomething;
	}

	private void renameModulePropertiesCache(final String oldWorkflowName, final String newWorkflowName, ModuleName moduleName)
	{
		// Runs the same rename on every stored version of the module. A failure in one version is
		// traced and counted as "no change" for that version only.
		getAACModelDataFacade().updateModulePropertiesForEveryVersion(moduleName, new ModelDataFacade.PropertiesUpdater() {
			@Override
			public boolean updateProperties(IBISPropertyHandler properties) {
				boolean changedSomething = false;
				try {
					changedSomething = renameModuleProperties(oldWorkflowName, newWorkflowName, properties);
				} catch(Exception ex) {
					if(Tracer.isDebugEnabled())
						Tracer.debug("renameModulePropertiesInCache: ignore error ",ex);
				}
				return changedSomething;
			}
		});
	}

	//=========================================================
	//  delete select workflow Name in report data collector
	//=========================================================
	public void deleteSelectWorkflow(String userOrUserGroupName, String workflowName, ClientUID clientUID,
			Set<String> modulesChangedDuringModuleRename)
	{
		if(Tracer.isDebugEnabled())
			Tracer.debug("deleteSelectWorkflowNameInReportDataCollector(WorkflowName="+workflowName+")");
		long start = System.currentTimeMillis();

		try {

			Vector<GlobalModuleData> rdcModuleList = getModulesForRDCAndUserAndUserGroupList("Report Data Collector", IBISUserEngine.getInstance().getUserAndUserGroupAndSuperUserGroup(userOrUserGroupName));
			for(GlobalModuleData tmpModuleData : rdcModuleList) {

				IBISPropertyHandler moduleProperties = getAACModelDataFacade().getModuleProperties(tmpModuleData.getModuleNameObject());
				boolean changedSomething = deleteModuleProperties(workflowName, moduleProperties);
				if (changedSomething) {
					getAACModelDataFacade().setModuleProperties(tmpModuleData.getModuleNameObject(), moduleProperties);
					modulesChangedDuringModuleRename.add(tmpModuleData.getModuleNameObject().getNameLowerCase());
					deleteModulePropertiesCache(workflowName, tmpModuleData.getModuleNameObject());
                    ServerComponentRegistry.getInstance().getEventManager().publishEvent(clientUID,
							createEventDataForUpdateModule("ObjectModification", tmpModuleData, null,  clientUID));
				}
			}
		} catch(Exception ex) {
			if(Tracer.isDebugEnabled())
				Tracer.debug("deleteSelectWorkflowNameInReportDataCollector: exception ignored ...", ex);
		}

		if(Tracer.isDebugEnabled())
			Tracer.debug("deleteSelectWorkflowNameInReportDataCollector(WorkflowName="+workflowName+")  Time taken (seconds) = "+(System.currentTimeMillis()-start)/(float)1000);
	}

	private boolean deleteModuleProperties(String WorkflowName, IBISPropertyHandler modulePropertyHandler)
	{

		if(modulePropertyHandler == null) {
			if(Tracer.isDebugEnabled())
				Tracer.debug("deleteModulePropertyHandler: modulePropertyHandler == null");
			return false;
		}

		boolean changedSomething = false;
		MapProperty prop = modulePropertyHandler.toMapProperty();
		for (IBISProperty ib : prop.getPropertyArray()) {
			if(ib.getName().startsWith("SelectedWorkflow.")) {
				String strVal = ((MapProperty)ib).get("name").getValue().toString();
				if(strVal.equalsIgnoreCase(WorkflowName.toString()))
				{
					// Removes the whole "SelectedWorkflow." entry, not just its name value.
					modulePropertyHandler.remove(ib.getName());
					changedSomething = true;
				}
			}
		}
		return changedSomething;
	}

	private void deleteModulePropertiesCache(final String oldWorkflowName, ModuleName moduleName) {
		getAACModelDataFacade().updateModulePropertiesForEveryVersion(moduleName, new ModelDataFacade.PropertiesUpdater() {
			@Override
			public boolean updateProperties(IBISPropertyHandler properties) {
				boolean changedSomething = false;
				try {
					changedSomething = deleteModuleProperties(oldWorkflowName, properties);
				} catch(Exception ex) {
					if(Tracer.isDebugEnabled())
						Tracer.debug("deleteModulePropertiesInCache: ignore error ",ex);
				}
				return changedSomething;
			}
		});
	}

	private void copyOldModuleVersions(String workflowNameString, String oldModuleName, String newModuleName) {

		if(Tracer.isDebugEnabled()) {
			Tracer.debug("copyOldModuleVersions(oldModuleName="+oldModuleName+", newModuleName="+newModuleName+")");
		}

		WorkflowName workflowName = new WorkflowName(workflowNameString);
		VersionHistory versionHistory = getAACModelDataFacade().getWorkflowVersionHistory(workflowName);
		if(versionHistory == null) {
			return;
		}

		String lastVersion = versionHistory.getLastVersion();

		try {

			long lastVersionId = Long.parseLong(lastVersion);

			// Version ids are assumed to run as numbers from 1 up to the last version. Missing
			// versions (null data) are skipped. A non-numeric last version throws
			// NumberFormatException, which the catch turns into "nothing renamed".
			for(long cnt=1; cnt<=lastVersionId; cnt++) {

				String versionAsString = String.valueOf(cnt);
				WorkflowVersionData versionData = getAACModelDataFacade().getWorkflowVersionData(workflowName, versionAsString);

				if(versionData != null) {
					if (renameModuleInWorkflowVersionDataFile(versionData, oldModuleName, newModuleName)) {
						getAACModelDataFacade().setWorkflowDataForVersion(versionData);
					}
				}
			}
		} catch(Exception ex) {
			// Errors, including those from a single version, end the whole loop. They are traced
			// only when debug is enabled.
			if(Tracer.isDebugEnabled())
				Tracer.error("copyAndRenameVersionFiles: exception ignored ...",ex);
		}
	}

	/**
	 * Renames a module inside one stored workflow version. Module entries must match the old name
	 * exactly (case-sensitive); property names and DefaultOutput or error@@@ values are rewritten
	 * only when they start with the old name followed by "(". Returns true if anything changed, so
	 * the caller writes the version back only then.
	 */
	boolean renameModuleInWorkflowVersionDataFile(WorkflowVersionData versionData, String oldModuleName, String newModuleName) {

		if(Tracer.isDebugEnabled())
			Tracer.debug("renameModuleInWorkflowVersionDataFile(oldModuleName="+oldModuleName+", newModuleName="+newModuleName+")");

		if(versionData == null)
			return false;

		WorkflowData workflowData = versionData.getWorkflowData();
		if(workflowData == null) {
			if(Tracer.isDebugEnabled())
				Tracer.debug("renameModuleInWorkflowVersionDataFile: workflowData == null");
			return false;
		}

		Vector<WorkflowModuleData> moduleList = workflowData.getModuleList();

		String oldModuleNameFound;
		boolean changedFlag = false;

		for (WorkflowModuleData moduleData : moduleList) {
			// check workflow module

			oldModuleNameFound = moduleData.getModuleName();
			if(oldModuleNameFound.equals(oldModuleName)) {

				if(Tracer.isDebugEnabled())
					Tracer.debug("renameModuleInWorkflowVersionDataFile: rename oldModuleName = "+oldModuleNameFound);

				moduleData.setModuleName(newModuleName);
				if(changedFlag == false)
					changedFlag = true;
			}

			// check module properties

			IBISPropertyHandler propertyHandler = moduleData.getWFModulePropertyHandler();
			if (propertyHandler != null) {
				for (String propertyName : propertyHandler.getPropertyNames()) {

					if(propertyName.startsWith(oldModuleName+"(")) {
						String propertyValue = propertyHandler.getProperty(propertyName);

						propertyHandler.removeProperty(propertyName);
						// Keeps everything from "(" onward. With old "Mapper" and new "Xform",
						// "Mapper(3)x" becomes "Xform(3)x". The old key is removed first so the
						// value sits only under the new key.
						propertyHandler.setProperty(newModuleName+propertyName.substring(oldModuleName.length(), propertyName.length()), propertyValue);
						if(Tracer.isDebugEnabled())
							Tracer.debug("renameModuleInWorkflowVersionDataFile: rename oldPropertyName="+propertyName);
						if(changedFlag == false)
							changedFlag = true;
					}

					if (propertyName.equalsIgnoreCase("DefaultOutput") || propertyName.startsWith("error@@@")) {

						String propertyValue = propertyHandler.getProperty(propertyName);
						if(propertyValue.startsWith(oldModuleName+"(")) {
							propertyHandler.setProperty(propertyName, newModuleName+propertyValue.substring(oldModuleName.length(), propertyValue.length()));
							if(Tracer.isDebugEnabled())
								Tracer.debug("renameModuleInWorkflowVersionDataFile: rename oldPropertyValue="+propertyValue);
							if(changedFlag == false)
								changedFlag = true;
						}
					}
				}
			}
		}
		return changedFlag;
	}



	//************************************
	// global variable methods
	//************************************

	//===============================
	// rename global variables
	//===============================

	public void renameGlobalVariable(String oldGVName, String newGVName) {
		// The new key is added before the old one is removed, so the definition stays reachable
		// throughout. The cache and the workflow variable references are renamed even if the name
		// is not in this map.
		GlobalVariableDefinition oldGlobalVar = myGlobalVariables.get(oldGVName);
		if (oldGlobalVar != null) {
			oldGlobalVar.setGlobalVariableName(new GlobalVariableName(newGVName));
			myGlobalVariables.put(newGVName, oldGlobalVar);
			myGlobalVariables.remove(oldGVName);
		}

		renameGlobalVariableCache(oldGVName, newGVName);
		RenameGlobalVariableInWorkflows(oldGVName, newGVName);
	}

	private void RenameGlobalVariableInWorkflows(String oldGVName, String newGVName) {
		Collection<WorkflowData> workflowDatas = myWorkflows.values();

		for(WorkflowData workflowData : workflowDatas) {
			for (VariableDefinition varDef : workflowData.getVariableDefinitions()) {
				// Only variables flagged as global with an exact, case-sensitive name match are
				// renamed. Local variables of the same name stay as they are.
				if (varDef.isGlobalVariable() && varDef.getName().equals(oldGVName)) {
					varDef.setName(newGVName);
				}
			}
		}

	}

	/**
	 * Renames only the stored data; the in-memory map and the workflows are handled by
	 * renameGlobalVariable.
	 */
	public void renameGlobalVariableCache(String oldGVName, String newGVName) {
		getAACModelDataFacade().renameGlobalVariableData(oldGVName, newGVName);
	}

	//************************************
	// message methods
	//************************************

	//==================================
	//    get in/out message details
	//==================================
    public String getInputOutputMessageDetails(String objectName)
	{

		if(Tracer.isDebugEnabled())
			Tracer.debug("getInputOutputMessageDetails(objectName="+objectName+")");

		String inputOutputMessageDetails = "";

		// objectName is <processId>@@@<workflowName>
		int index = objectName.indexOf("@@@");
		if (index != -1) {

			String processId = objectName.substring(0,index);
			String workflowName = objectName.substring(index+3, objectName.length());

			WorkflowData wfData = getWorkflowData(workflowName);
			if (wfData != null) {

				String workflowLogDirName = wfData.getLogDirectory();
				Vector<WorkflowModuleData> moduleVector = wfData.getModuleList();

				for (int cnt=0; cnt < moduleVector.size(); cnt++) {

					WorkflowModuleData moduleData = (WorkflowModuleData) moduleVector.elementAt(cnt);
					String moduleNameAndId = moduleData.getModuleNameAndId();

					// is System Connector or Message Logger Utility
					String pluginName = moduleData.getPluginName();
					String pluginGroup = ServerComponentRegistry.getInstance().getPluginEngine().getPluginGroup(pluginName);

					if(Tracer.isDebugEnabled())
						Tracer.debug(cnt+".) moduleNameAndId="+moduleNameAndId+", pluginName="+pluginName+", pluginGroup="+pluginGroup);

					// The plugin group is compared case-insensitively, but the plugin name must
					// match exactly.
					if (pluginGroup.equalsIgnoreCase("System Connector") ||
							pluginName.equals("Message Logger Utility")) {

						// create logfile name without counter
						String logFileNameWithoutCounter = processId + "@@@" + moduleNameAndId + "@@@Input.";
						inputOutputMessageDetails = addInputOutputMessagesNames(inputOutputMessageDetails, workflowLogDirName, logFileNameWithoutCounter);

						logFileNameWithoutCounter = processId + "@@@" + moduleNameAndId + "@@@Output.";
						inputOutputMessageDetails = addInputOutputMessagesNames(inputOutputMessageDetails, workflowLogDirName, logFileNameWithoutCounter);
					}
				}
			}
			else {
				if(Tracer.isDebugEnabled())
					Tracer.debug("getInputOutputMessageDetails: wfData == null");
			}
		}
		else
			if(Tracer.isDebugEnabled())
				Tracer.debug("getInputOutputMessageDetails: index == -1");

		if(Tracer.isDebugEnabled())
			Tracer.debug("Return inputOutputMessageDetails="+inputOutputMessageDetails);

		return inputOutputMessageDetails;
	}


	private String addInputOutputMessagesNames(String inputOutputMessageDetails, String workflowLogDirName, String logFileNameWithoutCounter) {
		StringBuilder result = new StringBuilder(inputOutputMessageDetails);
		
		String tmpLogFileName = logFileNameWithoutCounter;
		int logCounter = 1;

		// append every existing message log, counting up until one is missing
		while(tmpLogFileName != null) {

			tmpLogFileName = logFileNameWithoutCounter + String.valueOf(logCounter);

			ExecutionDataFacade edf = IBISCore.getAACExecutionDataFacade();
			String key = workflowLogDirName + File.separator + tmpLogFileName;
			if (edf.existsInOutMessage(key)) {
				logCounter++;
				result.append(tmpLogFileName).append("###");
				if(Tracer.isDebugEnabled())
					Tracer.debug("getInputOutputMessageDetails: new logFile found =" + tmpLogFileName);
				continue;
			} else {
				tmpLogFileName = null;
			}

		}

		return result.toString();
	}

	//****************************
	// workflow methods
	//****************************


	//==================================
	// create workflow working directory
	//==================================

	public void createWorkingDirectory(String workDirRootName, String dirName)
	{
		CoreHelper.createWorkingDirectory(workDirRootName, dirName);
	}

	
	//=============================================

	public String getBPDObjectForTaskFormName(String formName)
	{
		return myWFLinks.getBPDObjectForTaskFormName(formName);
	}

	/**
	 * Returns the names of the given modules that are not yet in the map
	 * and adds each of them to the map with an empty value.
	 */
	Vector<String> extractUniqueModuleObjectList(Collection<GlobalModuleData> moduleList, Hashtable<String, String> alreadyTaggedModulesToVersionMap) {

		Vector<String> moduleObjectList = new Vector<String>();
		String moduleName;

		for (GlobalModuleData moduleData : moduleList) {

			moduleName = moduleData.getModuleName();

			// A null lookup means the module has not been seen yet. Putting "" marks it, so a
			// repeated name later in the list, or a name already in the map, is not returned
			// again. The caller's map is changed.
			if(alreadyTaggedModulesToVersionMap.get(moduleName) == null) {
				// module is untagged
				alreadyTaggedModulesToVersionMap.put(moduleName,"");
				moduleObjectList.add(moduleName);
			}
		}

		return moduleObjectList;
	}


	//*********************
	// active elements
	//*********************

    public String getActiveWorkflowTag(String workflowName) {
        return activeWorkflows.getActiveWorkflowTag(workflowName);
    }

    public String getActiveWorkflowVersion(String workflowName) {
        return activeWorkflows.getActiveWorkflowVersion(workflowName);
    }
	
	public String getActiveModuleTag(String moduleNameLC) {
        return activeModules.getActiveModuleTag(moduleNameLC);
    }

    public String getActiveModuleVersion(String moduleName) {
        return activeModules.getActiveModuleVersion(moduleName);
    }

	//************************
	// helper methods
	//************************

    void addWorkflowInServerEngines(WorkflowData workflowData, ModelChangeContext context) throws VelnonexException
	{
		// A null workflow is a no-op, so callers may pass the result of a lookup directly.
		if(workflowData == null) {
			Tracer.debug( "addWorkflowInServerEngines: workflowData == null, nothing to do");
			return;
		}

		Tracer.debugf("addWorkflowInServerEngines: workflow = %s", workflowData);

		// CronJob
		IBISController.getInstance().getCronJobInstance().addJob(workflowData);
		// Listener
		IBISController.getInstance().getListenerEngineInstance().addWorkflow(workflowData, false);
		// Key
		if (!context.isCacheEvent() && isCoordinator())
			IBISController.getInstance().getKeyManager().registerWorkflowSSLKeys(workflowData);
	}

    HashSet<String> deleteWorkflowInServerEngines(WorkflowData workflowData, ModelChangeContext context)
	{
		// Collects the modules that the cron job removal reports as suspended. The set is empty
		// when workflowData is null.
		HashSet<String> suspendedModules = new HashSet<String>();
		if(workflowData == null) {
			Tracer.debug( "deleteWorkflowInServerEngines: workflowData == null, nothing to do");
			return suspendedModules;
		}

		Tracer.debugf("deleteWorkflowInServerEngines: workflow = %s", workflowData);

		// CronJob ( remember running modules)
		suspendedModules.addAll(IBISController.getInstance().getCronJobInstance().removeJobAndGetSuspendedModules(workflowData));
		// Listener
		IBISController.getInstance().getListenerEngineInstance().removeWorkflow(workflowData);
		// Key
		if (!context.isCacheEvent() && isCoordinator())
			IBISController.getInstance().getKeyManager().removeWorkflow(workflowData);
		// MUX
		removeMuxInstances(workflowData);
		return suspendedModules;
	}

	public Set<GlobalModuleData> getModulesForUserOrUserGroup(String userOrUserGroupName)
	{
		IBISUserEntity uEntity = IBISUserEngine.getInstance().getUserOrUserGroup(userOrUserGroupName);
		if(uEntity == null)
		{
			if(Tracer.isDebugEnabled())
				Tracer.debug("getModulesForUser: user '"+userOrUserGroupName+"' not found");

			// An unknown user or group yields an immutable empty set instead of querying the
			// facade.
			return Collections.emptySet();
		}

		return getAACModelDataFacade().getModulesForUser(userOrUserGroupName);
	}

	//=========================================================

	public void modifyAllWorkflows(ModifyWorkflowAction action)
	{
		// The list of users and groups is taken for "root", and the action is applied once per
		// entry.
		Vector<IBISUserEntity> userList = IBISUserEngine.getInstance().getUserAndGroupsListForUser("root");
		for (IBISUserEntity userEntity : userList) {
			modifyWorkflowForUserOrUserGroup(action, userEntity);
		}
	}
}
