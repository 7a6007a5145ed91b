package com.velnonex.ibis.server.workflow;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.IBISTaggingEngine;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.IBISVersionEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.GlobalVariableContainer;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowGroupData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.data.WorkflowsAndGroupsContainer;
import com.velnonex.ibis.server.rules.OrganigramRuleMigration;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.variable.GlobalVariableDefinition;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Keeps the in-memory tables of modules, workflows, workflow groups and global variables, filled
 * once at startup by initModulesAndWorkflowsLocked and kept in step with the model data afterwards
 * by the synchronize and add/remove methods.
 */
public class IBISWorkflowEngine implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISWorkflowEngine.class);

	private final ActiveModules activeModules = new ActiveModules();

	private final ActiveWorkflows activeWorkflows = new ActiveWorkflows();

	public boolean activeWorkflowModulesInitialized = false;

	private boolean initInProgress;

	private boolean initDone;

	/** the helper for the workflow engine */
	protected final IBISWorkflowEngineHelper	myHelper;
	/** 2nd helper for the workflow engine */
	protected final IBISWorkflowEngineHelper2	myHelper2;
	/** the helper for links from the workflowengine */
	protected final IBISWorkflowEngineLinks 	myWFLinks;

	//The TaggingEngine instance
	private final IBISTaggingEngine myTaggingEngine;

	private static final String ELEMENTNAME_GLOBALVARIABLES = "GlobalVariables";
	private static final String WORKFLOW_NAME = "WorkflowName";
	private static final String RULES = "Rules";

	private final Hashtable<String, GlobalModuleData> myModules = new Hashtable<String, GlobalModuleData>();
	/**
	 * Lower-case names of modules added as main entries.
	 */
	private final Set<String> myModulesMain = new HashSet<String>();
	private final Hashtable<String, WorkflowData> myWorkflows = new Hashtable<String, WorkflowData>();
	/**
	 * Workflow type to (lower-case workflow name to data); kept in step with myWorkflows for main
	 * entries only.
	 */
	private final HashMap<String, Map<String, WorkflowData>> myWorkflowsMap = new HashMap<String, Map<String, WorkflowData>>();
	/**
	 * Lower-case names of workflows added with updateISEngines; these survive a non-main removal.
	 */
	private final Set<String> myWorkflowsMain = new HashSet<String>();
	private final Hashtable<String, WorkflowGroupData> myWorkflowGroups = new Hashtable<String, WorkflowGroupData>();
	private final Set<String> myWorkflowConnectorModules = new HashSet<String>();
	private final Set<String> myReportDataCollectorModules = new HashSet<String>();

	private final IBISVersionEngine myVersionEngine;

	private final SystemConnections systemConnections = new SystemConnections();
	private final SystemUserToWorkflowMap systemUserToWorkflowMap = new SystemUserToWorkflowMap();
	private final SystemUserToModuleMap systemUserToModuleMap = new SystemUserToModuleMap();

	private final Hashtable<String, GlobalVariableDefinition> myGlobalVariables = new Hashtable<String, GlobalVariableDefinition>();

	//---------------------------------------------------------------------------------------

	/** Creates a new instance of IBISWorkflowEngine */
	private IBISWorkflowEngine() {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("IBISWorkflowEngine");
		}

		// The tagging engine must be registered before this engine is built, since the version
		// engine is created with it.
		this.myTaggingEngine = ServerComponentRegistry.getInstance().getTaggingEngine( );
		if ( myTaggingEngine == null ) {
			throw new IllegalStateException("cannot init IBISWorkflowEngine: TaggingEngine is not registered in ServerComponentRegistry");
		}

		myVersionEngine = new IBISVersionEngine(this, myTaggingEngine);
		myHelper = new IBISWorkflowEngineHelper(this);
		myHelper2 = new IBISWorkflowEngineHelper2(this);
		myWFLinks = new IBISWorkflowEngineLinks(this);
		if (Tracer.isDebugEnabled()) {
			boolean repositoryHandlerInitialized = ServerComponentRegistry.getInstance().getRepositoryHandler() != null;
			Tracer.debug("IBISWorkflowEngine: repository is" + (repositoryHandlerInitialized ? " " : " not ") + "initialized");
		}
	}

	/**
	 * Each call builds a new engine; the lock only serializes construction.
	 */
	static synchronized IBISWorkflowEngine createWorkflowEngine() {
		return new IBISWorkflowEngine();
	}

	public boolean isInitInProgress() {
		return initInProgress;
	}

	public boolean isInitDone() {
		return initDone;
	}

	/**
	 * Initialize modules and workflow lists for starting the server
	 */
	protected void initModulesAndWorkflowsLocked() {

		// The finally block marks init as done even when an exception escapes, so isInitDone()
		// means "init has ended", not "init succeeded".
		initInProgress = true;
		try {
			if(Tracer.isDebugEnabled()) Tracer.debug("IBISWorkflowEngine ---> initialize modules for users");
	        // Modules for every user and group are loaded before any workflow, and rule migration
	        // runs only once all of them are in myModules; keep this order when adding steps.
	        Vector<IBISUserEntity> userList = IBISUserEngine.getInstance().getUserAndGroupsListForUser("root");
	        for (IBISUserEntity userEntity : userList) {
				initializeModulesForStartup(userEntity);
	        }

	        Collection<IBISUserEntity> userGroupsList = IBISUserEngine.getInstance().getUserGroupsList();

	        if (Tracer.isDebugEnabled()) {
				Tracer.debug("IBISWorkflowEngine ---> initialize modules for user groups");
	        }

	        // add modules of user groups
	        for (IBISUserEntity userGroupEntity : userGroupsList) {
				initializeModulesForStartup(userGroupEntity);
	        }

			if(Tracer.isDebugEnabled()) Tracer.debug("IBISWorkflowEngine ---> initialize workflows for users");

			/* iterate over all users */
			for (IBISUserEntity userEntity : userList) {
				final String userName = userEntity.getUserName();
				initializeWorkflowsForStartup(userEntity, userName);
			}

			/* load workflows for user groups */
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("IBISWorkflowEngine ---> initialize workflows for user groups");
			}
			for (IBISUserEntity userGroupEntity : userGroupsList) {
				final String userGroupName = userGroupEntity.getUserName();
				initializeWorkflowsForStartup(userGroupEntity, userGroupName);
			}

			// migrate rules of all loaded modules
			OrganigramRuleMigration.getInstance().migrateModules(this, myModules);

			IBISCore.getAACModelDataFacade().addListeners();

		} finally {
			initInProgress = false;
			initDone = true;
		}

	}

	private void initializeModulesForStartup(IBISUserEntity userEntity) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("initializeModulesForStartup(userName=" + userEntity.getUserName());
		}

        // store old originUser
        String origThreadLocalUser = IBISController.getInstance().getCurrentThreadThreadLocalData().getUser();

        // temporary set originUser for the new module
        IBISController.getInstance().getCurrentThreadThreadLocalData().setUser(userEntity.getUserName());

        // An Exception for one user is logged and swallowed, so the remaining users and groups
        // still load and the thread-local user set above is put back below.
        try {
			initModules(userEntity.getUserName());
		} catch (Exception ex) {
			Tracer.warn("initializeModulesForStartup", ex);
		}

        // reset origin user
        IBISController.getInstance().getCurrentThreadThreadLocalData().setUser(origThreadLocalUser);
	}

	private void initializeWorkflowsForStartup(IBISUserEntity userEntity, String userName) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("initializeWorkflowsForStartup(userName=" + userName);
		}

		// store old originUser
        String origThreadLocalUser = IBISController.getInstance().getCurrentThreadThreadLocalData().getUser();

        // temporary set originUser for the new workflow
        IBISController.getInstance().getCurrentThreadThreadLocalData().setUser(userEntity.getUserName());

        try {
			initWorkflows(userName, userEntity.getUserDirectory());
		} catch (Exception ex) {
			// Workflow load failures are logged as errors, while module load failures above are
			// only warnings.
			Tracer.error("initializeWorkflowsForStartup", ex);
		}

        // reset origin user
        IBISController.getInstance().getCurrentThreadThreadLocalData().setUser(origThreadLocalUser);
	}

	private void initModules(String userOrUserGroupName) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("initModules userOrUserGroupName=" + userOrUserGroupName);
		}

		final Collection<GlobalModuleData> modules = getAACModelDataFacade().getModulesForUser(userOrUserGroupName);
		initModules(modules);
	}

	private void initModules(Collection<GlobalModuleData> modules) {

		// At startup every module is processed with both flags on, so system connectors are set up
		// as well.
		boolean initFlagAlwaysTrue = true;
		boolean initSystemConnectors = true;

		for (GlobalModuleData tmpModuleData : modules) {
			myHelper.processModuleDataAfterParsing(tmpModuleData, initFlagAlwaysTrue, initSystemConnectors);
			addToModuleTables(tmpModuleData, true);
		}

		// Message types are registered once for the whole batch, after every module has been
		// processed and added.
		myHelper.addToInputOutputMessageTypes(modules);
	}

	public void synchronizeModuleDataWithCache(ModuleName moduleName) {

		if (moduleName==null) {
			throw new IllegalArgumentException("moduleName is null");
		}
		final String moduleNameLC = moduleName.getNameLowerCase();
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("synchronizeModuleDataWithCache: moduleNameLC = " + moduleNameLC);
		}
		final GlobalModuleData moduleData = IBISCore.getAACModelDataFacade().getModuleData(moduleName);

		// Only replaces an entry already cached under the lower-case name; a module not loaded yet
		// is not added here.
		if (myModules.containsKey(moduleNameLC)) {
			myModules.put(moduleNameLC, moduleData);
		} else if (Tracer.isDebugEnabled()) {
			Tracer.debug("synchronizeModuleDataWithCache: not found in myModules");
		}

		if (!activeModules.updateExistingModuleData(moduleData)) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("synchronizeModuleDataWithCache: not found in activeModules");
			}
		}
	}

	public void synchronizeWorkflowDataWithCache(WorkflowData workflowData)
			throws IOException {
		final String workflowNameLC = workflowData.getWorkflowNameObject().getNameLowerCase();
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("synchronizeWorkflowDataWithCache: workflowNameLC = " + workflowNameLC);
		}
		// As with modules, only known workflows are replaced; the type map is updated under the
		// workflow's current type.
		if (myWorkflows.containsKey(workflowNameLC)) {
			myWorkflows.put(workflowNameLC, workflowData);
			myWorkflowsMap.computeIfAbsent(workflowData.getWorkflowType(), k -> new HashMap<String, WorkflowData>()).put(workflowNameLC, workflowData);
		} else if (Tracer.isDebugEnabled()) {
			Tracer.debug("synchronizeWorkflowDataWithCache: not found in myWorkflows");
		}

		if (!activeWorkflows.updateExistingWorkflowData(workflowData)) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("synchronizeWorkflowDataWithCache: not found in activeWorkflows");
			}
		}
	}

	public void synchronizeWorkflowGroupWithCache(String oldGroupId, String newGroupId)
			throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("synchronizeWorkflowGroupWithCache: oldGroupId = " + oldGroupId + ", newGroupId = " + newGroupId);
		}
		// Remove comes first so that equal old and new ids still end up with fresh data; Hashtable
		// rejects null, so newGroupId and the group found for it must not be null.
		myWorkflowGroups.remove(oldGroupId);
		myWorkflowGroups.put(newGroupId, getAACModelDataFacade().getWorkflowGroup(newGroupId));
	}

	private void initWorkflows(String userOrUserGroupName, String userDir) throws VelnonexException {
		Tracer.debug("initWorkflow (userDir=" + userDir + ")");

		// parsing...
		WorkflowsAndGroupsContainer parsedWorkflowsContainer = getAACModelDataFacade().getWorkflowsAndGroupsContainer(userOrUserGroupName);
		GlobalVariableContainer globalVariableContainer = getAACModelDataFacade().getGlobalVariableContainer();

		// set the user directory for the parsed workflows
		for (WorkflowData wfData: parsedWorkflowsContainer.getWorkflows()) {
			// Each parsed workflow is tagged with the directory of the user or group it was loaded
			// for.
			wfData.setUserDirectory(userDir);
		}

		initWorkflows(parsedWorkflowsContainer, globalVariableContainer);
	}

	/**
	 * Copies the workflows from parsedWorkflowsContainer
	 * into the internal datastructures.
	 *
	 * @param workflowsContainer workflow datacontainer used for updating the internal workflow engine
	 * @param globalVariableContainer globalVariable container containing global variables
	 */
	private void initWorkflows(WorkflowsAndGroupsContainer workflowsContainer,
							   GlobalVariableContainer globalVariableContainer) {

		// copy the workflows from the object container to the local struct
		myWorkflowGroups.putAll(workflowsContainer.getWorkflowGroupsMap());

		// Per workflow the order is post-process without tag, add to the main tables, update
		// links, then mux instances.
		for (WorkflowData wfData: workflowsContainer.getWorkflows()) {
			boolean initFlagAlwaysTrue = true;
			//NO tag handling in initWorkflows!
			postProcessWorkflowData(wfData, null/*tagName*/, false/*writeTagNameToVersion*/, initFlagAlwaysTrue);
			addToWorkflowTables(wfData, initFlagAlwaysTrue);
			getLinksHelper().updateLinksForWorkflowsInit(wfData);

			initMuxInstances(wfData);
		}

		// add global variables to local struct
		myGlobalVariables.putAll(globalVariableContainer.getGlobalVariableDataMap());
	}

	/**
	 * Sets the global module data to the (technical) modules of workflowData,
	 * so it is ready to run on the server.
	 *
	 * @param wfData workflowData to update
	 * @param tagName the name of a tag, if any
	 * @param writeTagNameToVersion true to set tagName at the workflow modules
	 */
	public void applyGlobalModuleDataToWorkflowModuleData(WorkflowData wfData, String tagName, boolean writeTagNameToVersion) {
		String workflowName = wfData.getWorkflowName();
		Iterator<WorkflowModuleData> wfModuleIterator = wfData.getModuleList().iterator();
		while (wfModuleIterator.hasNext()) {
			WorkflowModuleData wfModuleData = wfModuleIterator.next();

			if (!wfModuleData.isModuleTypeTechnical()) {
				continue;
			}

			String wfModuleVersion = wfModuleData.getVersion();

			// "head" in any case means the current module data; any other value is taken as a
			// fixed version, so a technical module must carry a non-null version.
			boolean useFixModuleVersion = !wfModuleVersion.equalsIgnoreCase("head");

			GlobalModuleData globalModuleData;
			String originalModuleName = null;
			if (useFixModuleVersion) {
				// A fixed version is read from the version cache and falls back to the head data,
				// with a warning, when that version is not cached.
				globalModuleData = getVersionEngine().getModuleDataForVersionFromCache(wfModuleData.getModuleNameObject(), wfModuleVersion);

				if (globalModuleData == null) {
					Tracer.warn("applyGlobalModuleDataToWorkflowModuleData: data for module '"+wfModuleData.getModuleName()+"', version '"+wfModuleVersion+"' not found, using head data");
					globalModuleData = getModuleData(wfModuleData.getModuleName());
				}
			} else if (tagName == null) {
				// HEAD-version
				originalModuleName = wfModuleData.getOriginalModuleName();
				globalModuleData = getModuleData(wfModuleData.getModuleName());
			} else {
				// A tagged lookup has no fallback; if nothing is found the module is skipped below
				// and keeps its old data.
				globalModuleData = getVersionEngine().getModuleDataForTag(wfModuleData.getModuleName(), tagName);
			}

			if (globalModuleData == null) {
				Tracer.warn("applyGlobalModuleDataToWorkflowModuleData: no global module data found for module '"+wfModuleData.getModuleName()+"' (workflow '"+workflowName+"')");
				continue;
			}

			wfModuleData.applyGlobalModuleData(globalModuleData);
			//TODO: copy all data (rules etc.)??

			if(null != originalModuleName) {
				wfModuleData.setWorkflowModuleOriginalName(originalModuleName);
				wfModuleData.setOriginalNameSet(true);
			}
			//then synchronize the versions with the newly set module data
			if (tagName != null && !useFixModuleVersion) {
				//set the tag name at the workflow module if requested
				if (writeTagNameToVersion) {
					if (tagName != null) {
						wfModuleData.setTagName(tagName);
					}
				}
			} else {
				wfModuleData.setVersion(wfModuleVersion);
			}
		}
	}

	void addToWorkflowTables(WorkflowData wfData, boolean updateISEngines) {
		String workflowName = wfData.getWorkflowName();
		String workflowNameLC = workflowName.toLowerCase();

		// With updateISEngines the workflow counts as a main entry and goes into the name table,
		// the main set and the per-type map; without it, it is only added to the name table when
		// the name is not yet present, and an existing entry is kept.
		if (updateISEngines) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("addToWorkflowTables: adding workflow '"+workflowName+"' (head)");
			}
			myWorkflows.put(workflowNameLC, wfData);
			myWorkflowsMain.add(workflowNameLC);
			myWorkflowsMap.computeIfAbsent(wfData.getWorkflowType(), k -> new HashMap<String, WorkflowData>()).put(workflowNameLC, wfData);
		} else if (myWorkflows.get(workflowNameLC) == null) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("addToWorkflowTables: workflow '"+workflowName+"' not in main workflow table, adding it");
			}
			myWorkflows.put(workflowNameLC, wfData);
		}
	}

	/**
	 * Adds/Updates the WFGroup-engine
	 *
	 * @param workflowGroupData
	 * @param updateISEngines boolean
	 */
	void addToWorkflowGroupTable(WorkflowGroupData workflowGroupData, boolean updateISEngines) {

		// A null group is logged and ignored rather than thrown.
		if (workflowGroupData==null) {
			Tracer.warn("addToWorkflowGroupTable: newWfGroupData==null");
			return;
		}

		String workflowGroupIdentifier = workflowGroupData.getWorkflowGroupIdentifier();

		// Same rule as for workflows: updateISEngines overwrites, otherwise only an unknown id is
		// added.
		if (updateISEngines) {
			myWorkflowGroups.put(workflowGroupIdentifier, workflowGroupData);
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("addToWorkflowGroupTable: myWorkflowGroups updated for workflowGroupIdentifier='"+workflowGroupIdentifier+"'");
			}
		} else if (myWorkflowGroups.get(workflowGroupIdentifier) == null) {
			myWorkflowGroups.put(workflowGroupIdentifier, workflowGroupData);
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("addToWorkflowGroupTable: myWorkflowGroups updated for new workflowGroupIdentifier='"+workflowGroupIdentifier+"'");
			}
		}
	}

	//TODO: how to handle this with tags?
	void removeFromWorkflowTables(String workflowName, String workflowType, boolean updateISEngines) {
		String workflowNameLC = workflowName.toLowerCase();
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("removeFromWorkflowTables: workflow '"+workflowName + "; updateISEngines " + updateISEngines);
		}
		// Main removal needs the per-type map for workflowType to exist, which addToWorkflowTables
		// with updateISEngines creates; a non-main removal leaves main entries in place.
		if (updateISEngines) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("removeFromWorkflowTables: removing workflow '"+workflowNameLC+"' from myWorkflows");
			}
			myWorkflows.remove(workflowNameLC);
			myWorkflowsMain.remove(workflowNameLC);
			Map<String, WorkflowData> wfdataList = myWorkflowsMap.get(workflowType);
			wfdataList.remove(workflowNameLC);
			myWorkflowsMap.put(workflowType, wfdataList);
		} else if (!myWorkflowsMain.contains(workflowNameLC)) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("removeFromWorkflowTables: not in myWorkflowsMain - removing workflow '"+workflowNameLC+"' from myWorkflows");
			}
			myWorkflows.remove(workflowNameLC);
		}
	}

	void removeFromGlobalVariableTables(String globalVariableName) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("removeFromGlobalVariableTables: globalVariable '"+globalVariableName);
		}

		myGlobalVariables.remove(globalVariableName);
		//also remove this variable from declaration of the workflow
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("removeFromWorkflowTables: globalVariable '"+globalVariableName);
		}

		// The definition is removed from every cached workflow, including non-main entries.
		Collection<WorkflowData> workflowDatas = myWorkflows.values();
		Iterator<WorkflowData> wfDataIt = workflowDatas.iterator();
		while (wfDataIt.hasNext()) {
			wfDataIt.next().getVariableDefinitions().removeVariableDefinition(globalVariableName);
		}
	}

	/**
	 * method to initialize the cache for the bpd-links
	 */
	public void initializeCacheForBPDLinks(){
		Tracer.debug("initializeCacheForBPDLinks()");
		try {
			final Vector<WorkflowData> workflows = getAllWorkflows();
			for ( WorkflowData workflowData : workflows) {
				// The type must match "bpd" exactly, case included; each call gets its own empty
				// list.
				if (workflowData.getWorkflowType().equals("bpd")){
					myWFLinks.updateTaskLinkNameForBPD(workflowData, false, new Vector<String>(),workflowData.getUser());
				}
			}
		} catch ( Exception ex ) {
			Tracer.error("initializeCacheForBPDLinks", ex);
		}
	}

	/**
	 * initializes the activated Tags of all Users
	 * and updates all existing User with that Tag as activeTag
	 */
	public void initializeActiveTags(){
		try {
			initializeActiveTagsInternal();
		} catch ( Exception ex ) {
			Tracer.error("initializeActiveTags", ex);
		}
	}

	private void initializeActiveTagsInternal() throws VelnonexException{
		IBISUserEngine locIBISUserEngine = IBISUserEngine.getInstance();

		Vector<IBISUserEntity> userList = locIBISUserEngine.getUserAndGroupsListForUser("root");

		if(Tracer.isDebugEnabled()) Tracer.debug("initializeActiveTags ---> initialize active tag for users");
		// One context, marked as a cache event, is shared by all users and groups.
		final ModelChangeContext context = new ModelChangeContext(null);
		context.setCacheEvent( true );

		for (IBISUserEntity userEntity : userList) {

			Hashtable<String, String> wfObjectList = new Hashtable<String, String>();
			Hashtable<String, String> moduleObjectList = new Hashtable<String, String>();

			String activeTag = myTaggingEngine.readObjectListForActiveTag(userEntity, wfObjectList, moduleObjectList);

			// A null or "head" tag (any case) leaves the loaded data as it is.
			if (activeTag!=null && !activeTag.equalsIgnoreCase("head")) {
				//Update all modules and workflows which are already loaded with the
				//activeTag
				ActiveTagUpdater activeTagUpdater = new ActiveTagUpdater();
				activeTagUpdater.setActiveTag("", context, activeTag,  userEntity.getUserName(), new HashSet<String>(), new HashSet<String>());
			  }
		}
		if(Tracer.isDebugEnabled()) Tracer.debug("initializeActiveTags ---> initialize active tag for user groups");
		for (IBISUserEntity userEntity : locIBISUserEngine.getUserGroupsList()) {

			Hashtable<String, String> wfObjectList = new Hashtable<String, String>();
			Hashtable<String, String> moduleObjectList = new Hashtable<String, String>();

			String activeTag = myTaggingEngine.readObjectListForActiveTag(userEntity, wfObjectList, moduleObjectList);

			if (activeTag!=null && !activeTag.equalsIgnoreCase("head")) {
				//Update all modules and workflows which are already loaded with the
				//activeTag
				ActiveTagUpdater activeTagUpdater = new ActiveTagUpdater();
				activeTagUpdater.setActiveTag("", context, activeTag,  userEntity.getUserName(), new HashSet<String>(), new HashSet<String>());
			  }
		}

		// Only reached when no exception occurred; initializeActiveTags swallows failures, so the
		// flag then stays false.
		activeWorkflowModulesInitialized = true;
	}

	public boolean isActiveWorkflowModulesInitialized() {
		return activeWorkflowModulesInitialized;
	}

    
}
