package com.velnonex.ibis.server.workflow;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowGroupData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.data.WorkflowsAndGroupsContainer;
import com.velnonex.ibis.server.datafacade.CacheBasedDataFacade;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Keeps the known workflows and workflow groups and the mapping of system users to workflows. Also
 * registers system users for modules, lists technical workflows per user, and renames modules
 * inside workflows.
 */
public class IBISWorkflowEngine implements Serializable {

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISWorkflowEngine.class);

	/** contains all known workflows */
	private final Hashtable<String, WorkflowData> myWorkflows = new Hashtable<String, WorkflowData>();

	private final Hashtable<String, WorkflowGroupData> myWorkflowGroups = new Hashtable<String, WorkflowGroupData>();

	private final SystemUserToWorkflowMap systemUserToWorkflowMap = new SystemUserToWorkflowMap();

	/**
	 * Registers the login from the module properties as a system user for the module and the
	 * workflow. Module and workflow names are stored lowercased, so case never separates two
	 * entries. A null moduleData is ignored.
	 */
	public void addSystemUser(WorkflowModuleData moduleData, IBISPropertyHandler pHandler,
			String workflowName) throws VelnonexException
	{
		if ( moduleData == null )
		{
			if ( Tracer.isDebugEnabled() )
			{
				Tracer.debug("addSystemUser: moduleData == null, return");
			}
			return;
		}

		String moduleNameLC = moduleData.getModuleName().toLowerCase();

		if ( Tracer.isDebugEnabled() )
		{
			Tracer.debug("addSystemUser: moduleNameLC=" + moduleNameLC + ", workflowName=" + workflowName);
		}

		String pluginName = moduleData.getPluginName();
		// Without properties only the "velnonex IS Connector" plugin is let through silently. Every
		// other plugin fails with InternalServerErrorMissingProperties.
		if ( pHandler == null )
		{
			Tracer.warn("addSystemUser: given propertyHandler is null; moduleName: '" + moduleNameLC +
							"'; workflowName: '" + workflowName + "'");
			if ( pluginName.equals("velnonex IS Connector") )
			{
				return;
			}

			throw new VelnonexException("InternalServerErrorMissingProperties");
		}

		// active connectors with a server URL need no system login
		if (   (pluginName.equals("velnonex IS Connector")
				   || pluginName.equals("Web Application Connector"))
				   && (pHandler.getProperty("ServerURL") != null))
		{
			if ( Tracer.isDebugEnabled() )
			{
				Tracer.debug("addSystemUser: Active connector, no system login is necessary");
			}
			return;
		}

		String loginString = pHandler.getProperty("Login");
		// A missing login is tolerated only for the "velnonex IS Connector" plugin.
		if ( loginString == null )
		{
			if ( pluginName.equals("velnonex IS Connector") )
			{
				return;
			}

			Tracer.error("addSystemUser: Internal error, missing systemUserName");
			throw new VelnonexException("MissingSystemUser");
		}

		boolean throwExceptionUserAlreadyRegistered = false;

		try
		{
			String passwordString = pHandler.getProperty("Password");

			IBISUserEngine userEngine = IBISUserEngine.getInstance();

			if ( userEngine.getUser(loginString) == null )
			{
				if ( Tracer.isDebugEnabled() )
				{
					Tracer.debug("addSystemUser: new loginString=" + loginString);
				}

				// The module's previous login is dropped before the new one is added, so a module
				// keeps at most one system user in the map.
				String oldLoginString = this.getSystemUserToModuleMap().getSystemUserForModule(moduleNameLC);
				if ( oldLoginString != null )
				{
					if ( Tracer.isDebugEnabled() )
					{
						Tracer.debug("addSystemUser: remove old loginString=" + oldLoginString);
					}

					// remove old user
					this.getSystemUserToModuleMap().removeSystemUser(oldLoginString);

					// remove old user from IBISUserEngine if this is the coordinator
					if ( isCoordinator() )
					{
						UserDeleter userDeleter = new UserDeleter();
						userDeleter.removeSystemUser(oldLoginString);
					}
				}

				// add new user to IBISUserEngine
				userEngine.addSystemUser(loginString, passwordString);
			}
			else
			{
				String alreadyRegisteredModuleName = this.getSystemUserToModuleMap().getModuleForSystemUser(loginString);
				if ( Tracer.isDebugEnabled() )
				{
					Tracer.debug("alreadyRegisteredModuleName=" + alreadyRegisteredModuleName);
				}
				// A login already bound to a different module is refused. Re-registering the same
				// module only refreshes the password.
				if ( alreadyRegisteredModuleName != null && !alreadyRegisteredModuleName.equals(moduleNameLC) )
				{
					Tracer.warn("addSystemUser: cannot register module '" + moduleNameLC +
									"'; the module '" + alreadyRegisteredModuleName +
									"' has already been registered for user '" + loginString + "'");
					throwExceptionUserAlreadyRegistered = true;
				}
				else
				{
					if ( isCoordinator() )
					{
						userEngine.setSystemUserPassword(loginString, passwordString);
					}
				}
			}

			if ( !throwExceptionUserAlreadyRegistered )
			{
				// add new user to SystemUserToModuleMap
				this.getSystemUserToModuleMap().addNewSystemUserWithModule(loginString, moduleNameLC);

				// add new user to SystemUserToWorkflowMap
				this.systemUserToWorkflowMap.addNewSystemUserWithWorkflow(loginString, workflowName.toLowerCase());
			}
		}
		catch (Exception ex)
		{
			Tracer.error("Exception ignored in addSystemUser ---> ", ex);
			throwExceptionUserAlreadyRegistered = true;
		}

		if ( throwExceptionUserAlreadyRegistered )
		{
			throw new VelnonexException("UserAlreadyRegistered", loginString);
		}
	}

	/**
	 * Whether this server is the coordinator
	 */
	private boolean isCoordinator()
	{
		// Assumes the data facade is a CacheBasedDataFacade. Any other facade type makes this cast
		// throw ClassCastException.
		return ((CacheBasedDataFacade) ServerComponentRegistry.getInstance().getDataFacade())
				   .getCacheManager().isCoordinator();
	}

	/**
	 * Returns a flat list with one block per visible technical workflow: its name, then its input
	 * module names, then "@@@". Example: ["wf1", "In1", "In2", "@@@", "wf2", "@@@"].
	 */
	public Vector<String> getWorkflowsAndConnectorsPerUser(String userName) throws VelnonexException
	{
		Tracer.debugf("getWorkflowsAndConnectorsPerUser: userName=%s", userName);

		Vector<String> returnVector = new Vector<String>();
		IBISUserEntity userEntity = IBISUserEngine.getInstance().getUser(userName);
		String userGroup = userEntity.getUserGroup();

		String userRole = userEntity.getRole();
		Tracer.debugf("getWorkflowsAndConnectorsPerUser: Found user role=%s", userRole);

		boolean viewGroupWorkflows = ServerComponentRegistry.getInstance().
										 getProfileEngine().hasUseRightForViewingGroupWorkflows(userRole);
		boolean viewSuperGroupWorkflows = ServerComponentRegistry.getInstance().
											  getProfileEngine().hasUseRightForViewingSuperGroupWorkflows(userRole);

		// A workflow is visible if its user is this user, or the user's group with the group
		// right, or the group's parent group with the super-group right.
		Set<String> validUsers = new HashSet<String>();
		validUsers.add(userName);
		if (viewGroupWorkflows)
		{
			validUsers.add(userGroup);
			Tracer.debugf("getWorkflowsAndConnectorsPerUser: Found userGroup=%s", userGroup);
		}
		if (viewSuperGroupWorkflows)
		{
			IBISUserEntity userGroupEntity = IBISUserEngine.getInstance().getUserGroup(userGroup);
			if (userGroupEntity != null)
			{
				String superUserGroup = userGroupEntity.getUserGroup();
				Tracer.debugf("getWorkflowsAndConnectorsPerUser: Found superUserGroup=%s", superUserGroup);
				validUsers.add(superUserGroup);
			}
		}

		for (WorkflowData workflowData : myWorkflows.values())
		{
			if (workflowData.getWorkflowType().equals("technical")
					&& validUsers.contains(workflowData.getUser()))
			{
				Tracer.debugf("getWorkflowsAndConnectorsPerUser: " +
								  "Found technical workflow=%s for given user", workflowData);
				returnVector.add(workflowData.getWorkflowName());
				for (WorkflowModuleData moduleData : workflowData.getInputModules())
				{
					if (moduleData != null)
					{
						// only module names are returned here, no module ids
						String inputModuleName = moduleData.getModuleName();
						Tracer.debugf(" Add %s to return vector", inputModuleName);
						returnVector.add(inputModuleName);
					}
				}
				returnVector.add("@@@");
			}
		}
		return returnVector;
	}

	/**
	 * check if the modules contained in all given workflows exist
	 *
	 * @param workflows  the workflows
	 * @throws VelnonexException
	 */
	public void checkIfContainedModulesExist(Collection<WorkflowData> workflows) throws VelnonexException
	{
		for ( WorkflowData workflowData : workflows )
		{
			if ( (workflowData != null) && workflowData.getWorkflowType().equalsIgnoreCase("technical") )
			{
				for ( WorkflowModuleData wfModuleData : workflowData.getModuleList() )
				{
					// Image modules have no global module entry, so they are never checked.
					if (wfModuleData.getWorkflowModuleType().equals("Image")) {
						continue;
					}
					String moduleName = wfModuleData.getModuleName();
					GlobalModuleData globalModuleData = getModuleData(moduleName.toLowerCase());
					if ( globalModuleData == null )
					{
						if ( Tracer.isDebugEnabled() )
						{
							Tracer.debug("updateWorkflows: missing moduleName=" + moduleName +
											 " in workflowName=" + workflowData.getWorkflowName());
						}

						throw new VelnonexException("WrongWorkflowConfiguration",
							workflowData.getWorkflowName(), moduleName);
					}
				}
			}
		}
	}

	/** rename module names for a given Mux or Demux module
	 * @param moduleName
	 * @param moduleId
	 * @param pluginName
	 * @param listOfRenamedModules (key=old module name, value = new module name)
	 * @param modulesChangedDuringModuleRename
	 * @throws Exception
	 */
	public void renameModuleNamesForMuxOrDemux(ModuleName moduleName, String moduleId, String pluginName,
			Hashtable<String, String> listOfRenamedModules, Set<String> modulesChangedDuringModuleRename)
			throws Exception
	{
		if ( Tracer.isDebugEnabled() )
		{
			Tracer.debug("renameModuleNamesForMuxOrDemux(moduleName=" + moduleName.getName() +
				", moduleId=" + moduleId + ", pluginName=" + pluginName + ")");
		}

		// Only Multiplexer and Demultiplexer modules (case ignored) carry module names in their
		// configuration.
		if ( !pluginName.equalsIgnoreCase("Multiplexer") &&
				 !pluginName.equalsIgnoreCase("Demultiplexer") )
		{
			// nothing to do if this is not Mux/Demux
			if ( Tracer.isDebugEnabled() )
			{
				Tracer.debug("renameModuleNamesForMuxOrDemux: Not Mux/Demux, nothing to do");
			}
			return;
		}

		IBISPropertyHandler moduleProperties =
			getAACModelDataFacade().getModuleProperties(moduleName);

		if ( moduleProperties == null )
		{
			Tracer.warn("renameModuleNamesForMuxOrDemux: Module properties not found for module " +
							moduleName.getName());
			return;
		}

		boolean propertiesChanged =
			renameModuleNameInMuxOrDemuxConfiguration(moduleProperties, listOfRenamedModules);

		// Properties are written back, and the module is recorded as changed, only when a name was
		// actually replaced.
		if ( propertiesChanged )
		{
			// set the changed module-properties
			getAACModelDataFacade().setModuleProperties(moduleName, moduleProperties);
			modulesChangedDuringModuleRename.add(moduleName.getNameLowerCase());
		}
	}

	/**
	 * Rename the module names defined in the properties for configuring a Mux/Demux module
	 *
	 * @param moduleProperties
	 * @param listOfRenamedModules
	 * @return true if module names were changed
	 */
	private boolean renameModuleNameInMuxOrDemuxConfiguration(
			IBISPropertyHandler moduleProperties, Hashtable<String, String> listOfRenamedModules)
	{
		if ( Tracer.isDebugEnabled() )
		{
			Tracer.debug("renameModuleNameInMuxOrDemuxConfiguration(...)");
		}

		boolean propertiesChanged = false;

		// just iterate over all property keys
		for ( String propertyName : moduleProperties.getPropertyNames() )
		{
			int indexIdString = propertyName.indexOf("(");

			if ( indexIdString == -1 )
			{
				Tracer.debug("renameModuleNameInMuxOrDemuxConfiguration: skipping property " + propertyName);
				continue;
			}

			String moduleName = propertyName.substring(0, indexIdString);
			if ( Tracer.isDebugEnabled() )
			{
				Tracer.debug("propertyName=" + propertyName + ", moduleName=" + moduleName);
			}

			String tmpNewWFModuleName = listOfRenamedModules.get(moduleName.toLowerCase());

			if ( tmpNewWFModuleName == null )
			{
				continue;
			}

			String newPropertyName = tmpNewWFModuleName + propertyName.substring(indexIdString);
			String value = moduleProperties.getProperty(propertyName);

			if ( Tracer.isDebugEnabled() )
			{
				Tracer.debug("newPropertyName=" + newPropertyName + ", value=" + value);
			}

			moduleProperties.removeProperty(propertyName);
			moduleProperties.setProperty(newPropertyName, value);
			propertiesChanged = true;
		}

		// DefaultOutput holds a value of the same "<name>(<rest>)" form and is renamed the same
		// way.
		String defaultOutputModuleNameAndId = moduleProperties.getProperty("DefaultOutput");
		if ( defaultOutputModuleNameAndId != null )
		{
			int indexIdString = defaultOutputModuleNameAndId.indexOf("(");
			if ( indexIdString != -1 )
			{
				String defaultOutputModuleName = defaultOutputModuleNameAndId.substring(0, indexIdString);

				String newDefaultOutputModuleName = listOfRenamedModules.get(defaultOutputModuleName.toLowerCase());

				if ( newDefaultOutputModuleName != null )
				{
					moduleProperties.setProperty(
						"DefaultOutput", newDefaultOutputModuleName + defaultOutputModuleNameAndId.substring(indexIdString));
					propertiesChanged = true;
				}
			}
		}

		return propertiesChanged;
	}

	/**
	 * creates a new name for a workflow based on the old name
	 *
	 * @param oldWorkflowName
	 * @param ignoreNames  names ignored during the generation process
	 * @param workflowData
	 * @return the new unique workflow name
	 */
	public String generateNewUniqueWorkflowName(String oldWorkflowName, List<String> ignoreNames,
			Map<String, WorkflowData> workflowData)
	{
		return generateNewUniqueName(oldWorkflowName, false, ignoreNames, workflowData.keySet());
	}

	/**
	 * creates a new name for a module based on the old name
	 *
	 * @param oldModuleName
	 * @param ignoreNames  names ignored during the generation process
	 * @param moduleData
	 * @return the new unique module name
	 */
	public String generateNewUniqueModuleName(String oldModuleName, List<String> ignoreNames,
			Hashtable<String, GlobalModuleData> moduleData)
	{
		return generateNewUniqueName(oldModuleName, true, ignoreNames, moduleData.keySet());
	}

	/**
	 * creates a new name for a workflow or module based on the old name
	 *
	 * @param oldName  old name of workflow or module
	 * @param isModuleName  true for module false for workflow
	 * @param ignoreNames  names ignored during the generation process
	 * @param importedWorkflowOrModuleKeys  keys for imported names
	 * @return the new unique name
	 */
	private String generateNewUniqueName(String oldName, boolean isModuleName, List<String> ignoreNames,
			Set<String> importedWorkflowOrModuleKeys)
	{
		if ( Tracer.isDebugEnabled() )
		{
			Tracer.debug("generateNewUniqueName(oldName=" + oldName + ", isModuleName=" + isModuleName + ")");
		}

		// Candidates are oldName-1, oldName-2, and so on. Example: "Foo" gives "Foo-1" first. If
		// taken, it tries "Foo-2". If oldName already ends in "-1", the first candidate replaces
		// that 1 with 2, so "Foo-1" starts at "Foo-2".
		int newCnt = 1;
		String newName = oldName + "-" + newCnt++;

		if ( oldName.endsWith("-1") )
		{
			newName = oldName.substring(0, oldName.length() - 1) + newCnt;
		}

		while ( true )
		{
			Object tmpObject = null;
			if ( isModuleName )
			{
				// Existing data is looked up with the name as generated. The ignore list and the
				// imported keys are compared lowercased.
				tmpObject = getModuleData(newName);
			}
			else
			{
				tmpObject = getWorkflowData(newName);
			}

			String tempNewName = newName.toLowerCase();

			if ( (tmpObject == null) && !ignoreNames.contains(tempNewName) &&
						 !importedWorkflowOrModuleKeys.contains(tempNewName) )
			{
				// The chosen name is added to ignoreNames, so later calls sharing that list never
				// hand out the same name. The list must therefore be modifiable. The loop ends
				// only when a free name is found.
				ignoreNames.add(tempNewName);

				if ( Tracer.isDebugEnabled() )
				{
					Tracer.debug("Return new unique module name = " + newName);
				}

				return newName;
			}
			newName = oldName + "-" + newCnt++;
		}
	}

	/**
	 * Appends "newName/oldName" to the check-in comment, once per new name
	 */
	void updateCheckinChangedComment(String newName, String oldName, StringBuffer checkInChangedComment,
			Hashtable<String, String> alreadyProcessedCheckInChangedComments)
	{
		// Entries are keyed by newName, so each new name appears once. Entries are separated by
		// three spaces. Example: "B/A   D/C".
		if ( (checkInChangedComment != null) && (alreadyProcessedCheckInChangedComments != null) &&
				 (newName != null) && (oldName != null) &&
				 (alreadyProcessedCheckInChangedComments.get(newName) == null) )
		{
			if ( checkInChangedComment.length() > 0 )
			{
				checkInChangedComment.append("   ");
			}
			checkInChangedComment.append(newName).append("/").append(oldName);
			alreadyProcessedCheckInChangedComments.put(newName, oldName);
		}
	}

	/**
	 * Renames module oldName to newName inside one workflow. If anything changed, the workflow is
	 * saved through WorkflowUpdater and its lowercased name is added to the changed set.
	 */
	void renameModulesInWorkflow(String suParentUserName, WorkflowData wData, String oldName,
			String newName, Hashtable<String, String> listOfRenamedModules,
			ModelChangeContext context,
			Set<String> workflowsChangedDuringWorkflowOrModuleRename, boolean cleanCheckoutUser) throws VelnonexException
	{
		String workflowType = wData.getWorkflowType();
		String workflowName = wData.getWorkflowName();

		if ( Tracer.isDebugEnabled() )
		{
			Tracer.debug("renameModulesInWorkflow: workflowType=" + workflowType + ", workflowName=" +
							 workflowName);
		}

		boolean changedSomething = false;

		StringBuffer checkInChangedComment = new StringBuffer("");
		Hashtable<String, String> alreadyProcessedCheckInChangedComments = new Hashtable<String, String>();

		// rename backend module
		if ( workflowType.equalsIgnoreCase("technical") )
		{
			// For technical workflows three places may refer to the module: the module list, the
			// Mux/Demux/Splitter configurations, and the loop-scope frames. Any one of them marks
			// the workflow as changed.
			changedSomething = wData.setNewModuleName(oldName, newName);

			if ( changedSomething )
			{
				updateCheckinChangedComment(newName, oldName, checkInChangedComment,
					alreadyProcessedCheckInChangedComments);
			}

			// rename mux/demux-modules in this workflow
			for ( WorkflowModuleData tmpModuleData :
						getAllMuxDemuxAndSplitterModulesFromWorkflow(workflowName, wData) )
			{
				if ( Tracer.isDebugEnabled() )
				{
					Tracer.debug("Try to rename Mux/Demux/Splitter for module=" + tmpModuleData.getModuleName());
				}
				IBISPropertyHandler propertyHandler = tmpModuleData.getWFModulePropertyHandler();

				if ( propertyHandler != null )
				{
					boolean changedMuxDemuxSomething = renameModuleNameForMuxDemuxSplitterInWF(
						propertyHandler, listOfRenamedModules, tmpModuleData, checkInChangedComment,
						alreadyProcessedCheckInChangedComments);

					if ( !changedSomething && changedMuxDemuxSomething )
					{
						changedSomething = true;
					}

					tmpModuleData.setWFModulePropertyHandler(propertyHandler);
				}
			}

			Vector<org.w3c.dom.Element> workflowFrames = wData.getFrames();
			if ( workflowFrames != null )
			{
				boolean changedLoopScope =
					renameModuleNameInLoopScope(oldName, newName, workflowFrames,
						checkInChangedComment, alreadyProcessedCheckInChangedComments);

				if ( changedLoopScope )
				{
					wData.setFrames(workflowFrames);
				}

				if ( !changedSomething && changedLoopScope )
				{
					changedSomething = true;
				}
			}
		}

		// rename external system modules or system resource links used in SystemDiagram
		if ( workflowType.equalsIgnoreCase("systemdiagram") )
		{
			// In system diagrams only external-system or VR-suite modules are examined. Their
			// "Module" resource links are matched against oldName ignoring case.
			Map<String, List> rulesMap = new HashMap<String, List>();

			for ( WorkflowModuleData tmpModuleData : wData.getModuleList() )
			{
				if ( IBISWorkflowEngineLinks.isSystemDiagramExternalSystemOrVRSuiteModuleType(tmpModuleData) )
				{
					IBISPropertyHandler tmpPH = tmpModuleData.getWFModulePropertyHandler();
					if ( tmpPH != null )
					{
						ListProperty resourcesLinkedProperty = (ListProperty)tmpPH.get("ResourcesLinked");
						if (null != tmpPH.get("Rules")) {
							MapProperty rulesProperty = (MapProperty) tmpPH.get("Rules");

							// Rules are taken over only for a "Complex Lookup Table" resource. The
							// rule entry stored under oldName is moved to newName, and the
							// property is rewritten.
							if (tmpPH.get("ResourceType").getValue().equals("Complex Lookup Table") && rulesProperty != null) {
								rulesMap = rulesProperty.toMap();
							}
						}

						if ( resourcesLinkedProperty != null )
						{
							for ( IBISProperty scLinkProperty : resourcesLinkedProperty.getPropertyArray() )
							{
								if ( Tracer.isDebugEnabled() )
								{
									Tracer.debug("pName=" + scLinkProperty.getName() +
													 ", pValue=" + scLinkProperty.getStringValue());
								}

								if ( scLinkProperty.getName().equalsIgnoreCase("Module") &&
										 scLinkProperty.getStringValue().equalsIgnoreCase(oldName) )
								{
									scLinkProperty.setValue(newName);

									if (rulesMap != null && rulesMap.containsKey(oldName)) {
										rulesMap.put(newName, rulesMap.get(oldName));
										rulesMap.remove(oldName);
										tmpPH.setProperty(MapProperty.valueOf("Rules", rulesMap));
									}

									if ( !changedSomething )
									{
										changedSomething = true;
									}

									updateCheckinChangedComment(newName, oldName, checkInChangedComment,
										alreadyProcessedCheckInChangedComments);

									if ( Tracer.isDebugEnabled() )
									{
										Tracer.debug("Changed system resource link");
									}
								}
							}
						}
					}
				}
			}
		}

		if ( changedSomething )
		{
			// The collected "new/old" pairs are wrapped between "@@@" markers after the fixed
			// comment key.
			wData.setCheckinComment(
				"DefaultRenameModuleCheckinComment@@@" + checkInChangedComment + "@@@");

			// update the changed workflow
			Hashtable<String, WorkflowData> workflowTable = new Hashtable<String, WorkflowData>();
			workflowTable.put(workflowName.toLowerCase(), wData);

			String tmpWfUser = wData.getUser();
			IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroupWithCheck(tmpWfUser);
			WorkflowsAndGroupsContainer parsedWorkflowsContainer =
				copyWorkflowTableBeforeUpdateWorkflows(workflowTable, this.myWorkflowGroups, userEntity);
			WorkflowUpdater workflowUpdater = new WorkflowUpdater();
			Map<String, String> moduleNames = new HashMap<String, String>();
			moduleNames.put("oldName", oldName);
			moduleNames.put("newName", newName);
			workflowUpdater.updateWorkflowsNoDelete(
					suParentUserName, userEntity, parsedWorkflowsContainer, true, cleanCheckoutUser,
					true, context, true, null, false, false,moduleNames);

			// copy old module version
			copyOldModuleVersions(workflowName, oldName, newName);

			workflowsChangedDuringWorkflowOrModuleRename.add(workflowName.toLowerCase());
		}
	}

}
