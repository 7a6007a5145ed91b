/*
 * Caches modules, workflows, workflow groups and global variables in Hashtables keyed mostly by
 * lower-case names, fills them per user and user group at startup, and keeps them in step with the
 * model data facade. Startup loads every module before any workflow, since post-processing a
 * workflow resolves its technical modules from myModules. Entries added with updateISEngines true
 * also go into the main sets, which shield them from non-main removal and limit what portal
 * lookups return. Other methods answer lookups by name, tag, id, plugin or role, convert data to
 * and from XML, register system users and carry renames into properties, versions and workflows.
 */
package com.velnonex.ibis.server.workflow;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.external.VelnonexExternalException;
import com.velnonex.ibis.plugins.mux.MultiplexerInstancesManager;
import com.velnonex.ibis.portal.PortalUtil;
import com.velnonex.ibis.processUser.ProcessUserSystemFactory;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.IBISInterfaceHandler;
import com.velnonex.ibis.server.IBISTaggingEngine;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.IBISVersionEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.GlobalVariableContainer;
import com.velnonex.ibis.server.data.VersionHistory;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowGroupData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.data.WorkflowModuleNameAndId;
import com.velnonex.ibis.server.data.WorkflowVersionData;
import com.velnonex.ibis.server.data.WorkflowsAndGroupsContainer;
import com.velnonex.ibis.server.datafacade.CacheBasedDataFacade;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.io.IOFactory;
import com.velnonex.ibis.server.io.IOWorkflow;
import com.velnonex.ibis.server.rules.OrganigramRuleMigration;
import com.velnonex.ibis.server.utils.CoreHelper;
import com.velnonex.ibis.server.utils.IBISDemultiplexerHelper;
import com.velnonex.ibis.server.utils.IBISModuleXMLWriter;
import com.velnonex.ibis.server.utils.IBISWorkflowXMLReader;
import com.velnonex.ibis.server.utils.WorkflowFrameModulesContainer;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.charts.ConditionElement;
import com.velnonex.ibis.utils.charts.ReportConfig;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.protocol.WizardProtocol;
import com.velnonex.ibis.utils.protocol.WizardProtocolResult;
import com.velnonex.ibis.utils.workflow.I_WorkflowSystemPropertyMapping;
import com.velnonex.ibis.utils.workflow.assignments.I_Assignments;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.from.FromModuleProperty;
import com.velnonex.ibis.utils.workflow.assignments.to.ToModuleProperty;
import com.velnonex.ibis.utils.workflow.variable.GlobalVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.type.SchemaType;
import com.velnonex.ibis.utils.xml.ComplexLookupDeploymentUtil;
import com.velnonex.ibis.utils.xml.LookupDeploymentUtil;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.parsers.DOMParser;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.restlet.Request;
import org.restlet.data.Parameter;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Keeps the in-memory tables of modules, workflows, workflow groups and global variables, filled
 * once at startup by initModulesAndWorkflowsLocked and kept in step with the model data afterwards
 * by the synchronize and add/remove methods.
 *
 * Server-side cache of known modules, workflows and global variables. Module names are always
 * keyed in lower case, so lookups ignore case.
 *
 * Holds modules, workflows, main workflow names and workflow groups, and answers which of them a
 * user, role or group may see.
 *
 * Workflows are keyed by lower-case name; lookups lowercase the name before reading myWorkflows.
 *
 * Server-side engine for workflow and module data: writes global variables, workflows and modules
 * as XML, parses them back into data objects, and keeps the HubShell system users registered for
 * workflows and modules.
 *
 * Keeps the known workflows and workflow groups and the mapping of system users to workflows. Also
 * registers system users for modules, lists technical workflows per user, and renames modules
 * inside workflows.
 *
 * Renames references to modules and workflows in workflow properties, system property mappings,
 * data assignments, loop frames, task modules and Workflow Connector modules. The rename methods
 * return or record whether anything changed. The tracer is static and so is not part of the
 * serialized state.
 *
 * Engine holding workflows and global variables by name. It renames or removes references to
 * workflows, modules and global variables in stored properties and versions, and registers
 * workflows with the cron, listener and key services.
 *
 * Modules, workflows and workflow groups are held in Hashtables, which synchronize each single
 * call but not sequences of calls.
 */
public class IBISWorkflowEngine implements Serializable {

	/**
	 * Fixed stream version for this Serializable class; the tables are instance fields and are
	 * part of the serialized form, the static tracer is not.
	 */
	private static final long serialVersionUID = 1L;

  /** the tracer */
    /** Tracer instance */
	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISWorkflowEngine.class);

  /** active modules */
	private final ActiveModules activeModules = new ActiveModules();

  /** active workflows */
	private final ActiveWorkflows activeWorkflows = new ActiveWorkflows();

	/**
	 * Set to true only at the end of initializeActiveTagsInternal, after both the user loop and
	 * the user group loop have run without an exception. The field is public, so outside code can
	 * also change it directly.
	 */
	public boolean activeWorkflowModulesInitialized = false;

	/**
	 * True only while initModulesAndWorkflowsLocked runs; the finally block there sets it back to
	 * false even when loading throws.
	 */
	private boolean initInProgress;

	/**
	 * Set in the same finally block as initInProgress, so it becomes true after the first startup
	 * load whether or not that load succeeded. It is never reset to false.
	 */
	private boolean initDone;

	/** the helper for the workflow engine */
	protected final IBISWorkflowEngineHelper	myHelper;
	/** 2nd helper for the workflow engine */
	protected final IBISWorkflowEngineHelper2	myHelper2;
	/** the helper for links from the workflowengine */
	protected final IBISWorkflowEngineLinks 	myWFLinks;

	//The TaggingEngine instance
	private final IBISTaggingEngine myTaggingEngine;

	/**
	 * Holds the same name as the root element that writeGlobalVariablesAsXMLByteArray creates for
	 * the global variables document.
	 */
	private static final String ELEMENTNAME_GLOBALVARIABLES = "GlobalVariables";
	/**
	 * Property name that holds the called workflow in Workflow Connector modules; the back-link
	 * and rename code reads the same key as a literal.
	 */
	private static final String WORKFLOW_NAME = "WorkflowName";
	/**
	 * Property name under which system diagram resource modules keep their rules map, the same key
	 * renameModulesInWorkflow reads as a literal.
	 */
	private static final String RULES = "Rules";

  /** hashmap of known modules on server */
/** hashtable key: "modulename", value: "moduledata" */
	/**
	 * table with all modules
	 */
	private final Hashtable<String, GlobalModuleData> myModules = new Hashtable<String, GlobalModuleData>();
  /**
   * Guards entries in myModules; removeFromModuleTables with updateISEngines false skips any name
   * listed here.
   *
	 * Lower-case names of modules added as main entries.
	 */
	private final Set<String> myModulesMain = new HashSet<String>();
  /** hashmap of known workflows on server */
/** hashtable key: "workflow", value: "workflowdata" */
	/**
	 * table with all workflows key: lower case workflowname value: WorkflowData object
	 */
	/** contains all known workflows */
	private final Hashtable<String, WorkflowData> myWorkflows = new Hashtable<String, WorkflowData>();
	/**
	 * workflows grouped by diagram type as key
	 *
	 * Workflow type to (lower-case workflow name to data); kept in step with myWorkflows for main
	 * entries only.
	 */
	private final HashMap<String, Map<String, WorkflowData>> myWorkflowsMap = new HashMap<String, Map<String, WorkflowData>>();
/** names of the main workflows */
	/**
	 * Holds lower-case workflow names. A name missing here is never returned by the
	 * getWorkFlowDataFor* methods, whatever the user's roles.
	 *
	 * Lower-case names of workflows added with updateISEngines; these survive a non-main removal.
	 */
	private final Set<String> myWorkflowsMain = new HashSet<String>();
/** hashtable key: "workflowgroup@@@user@@@workflowtype", value: "workflowgroupdata" */
	/** table with all workflow groups. key: workflow group identifier */
	private final Hashtable<String, WorkflowGroupData> myWorkflowGroups = new Hashtable<String, WorkflowGroupData>();
	/**
	 * Lower-case names of cached modules whose plugin name equals "Workflow Connector" ignoring
	 * case. addToModuleTables and removeFromModuleTables keep it in step with myModules, and
	 * renameModuleNameInWFConnectorModules scans only these names instead of every module.
	 */
	private final Set<String> myWorkflowConnectorModules = new HashSet<String>();
	/**
	 * Lower-case names of cached modules whose plugin is "Report Data Collector" ignoring case,
	 * kept in step by the add and remove methods. renameSelectWorkflow and deleteSelectWorkflow
	 * start from this set and then filter by user.
	 */
	private final Set<String> myReportDataCollectorModules = new HashSet<String>();

	/**
	 * Built in the constructor with this engine and the tagging engine; it supplies module data
	 * for a fixed version and workflow data for a version and tag when the head entry in the
	 * tables is not wanted.
	 */
	private final IBISVersionEngine myVersionEngine;

	private final SystemConnections systemConnections = new SystemConnections();
	/** map for storing HubShell system users created for workflows */
	private final SystemUserToWorkflowMap systemUserToWorkflowMap = new SystemUserToWorkflowMap();
	/** map for storing HubShell system users created for modules */
	private final SystemUserToModuleMap systemUserToModuleMap = new SystemUserToModuleMap();

  /** hashmap of global variables */
	private final Hashtable<String, GlobalVariableDefinition> myGlobalVariables = new Hashtable<String, GlobalVariableDefinition>();

	//---------------------------------------------------------------------------------------

	/** Creates a new instance of IBISWorkflowEngine */
	private IBISWorkflowEngine() {
		// The constructor is private; instances come only from createWorkflowEngine.
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("IBISWorkflowEngine");
		}

		// The tagging engine must already be registered in the component registry, because the
		// version engine and the active tag handling depend on it; without it construction fails
		// with IllegalStateException and no engine exists.
		this.myTaggingEngine = ServerComponentRegistry.getInstance().getTaggingEngine( );
		if ( myTaggingEngine == null ) {
			throw new IllegalStateException("cannot init IBISWorkflowEngine: TaggingEngine is not registered in ServerComponentRegistry");
		}

		// The version engine and the three helpers receive this engine before the constructor has
		// finished. The tables and the system user maps are field initializers and already exist
		// at that point, but myHelper, myHelper2 and myWFLinks are assigned one after another, so
		// a helper must not reach for the ones created after it during its own construction.
		myVersionEngine = new IBISVersionEngine(this, myTaggingEngine);
		myHelper = new IBISWorkflowEngineHelper(this);
		myHelper2 = new IBISWorkflowEngineHelper2(this);
		myWFLinks = new IBISWorkflowEngineLinks(this);
		// Debug output only: it reports whether a repository handler was registered and has no
		// effect on the engine.
		if (Tracer.isDebugEnabled()) {
			boolean repositoryHandlerInitialized = ServerComponentRegistry.getInstance().getRepositoryHandler() != null;
			Tracer.debug("IBISWorkflowEngine: repository is" + (repositoryHandlerInitialized ? " " : " not ") + "initialized");
		}
	}

	/**
	 * Static and synchronized on the class, so two threads cannot run the constructor at the same
	 * moment; still, each call returns a new engine, so callers that need one shared engine must
	 * keep the result themselves.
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

		// Raised before any loading so isInitInProgress reports true for the whole startup load,
		// including the rule migration and listener registration at the end.
		initInProgress = true;
		try {
			if(Tracer.isDebugEnabled()) Tracer.debug("IBISWorkflowEngine ---> initialize modules for users");
	        // The list of users and groups visible to "root" is read once and reused for both the
	        // module pass and the workflow pass, so both passes cover the same entities.
	        Vector<IBISUserEntity> userList = IBISUserEngine.getInstance().getUserAndGroupsListForUser("root");
	        // Modules for every user and group are loaded before any workflow:
	        // postProcessWorkflowData looks each technical workflow module up in myModules, and a
	        // module that is not there yet gets only a warning and no global module data.
	        for (IBISUserEntity userEntity : userList) {
				initializeModulesForStartup(userEntity);
	        }

	        Collection<IBISUserEntity> userGroupsList = IBISUserEngine.getInstance().getUserGroupsList();

	        if (Tracer.isDebugEnabled()) {
				Tracer.debug("IBISWorkflowEngine ---> initialize modules for user groups");
	        }

	        // add modules of user groups
	        for (IBISUserEntity userGroupEntity : userGroupsList) {
				// User groups are processed after the users; a module of the same name loaded here
				// replaces the earlier entry because both passes add main entries.
				initializeModulesForStartup(userGroupEntity);
	        }

			if(Tracer.isDebugEnabled()) Tracer.debug("IBISWorkflowEngine ---> initialize workflows for users");

			/* iterate over all users */
			for (IBISUserEntity userEntity : userList) {
				final String userName = userEntity.getUserName();
				// The entity's own name is passed as the user or user group whose workflows are
				// read and as the owner set temporarily on the thread.
				initializeWorkflowsForStartup(userEntity, userName);
			}

			/* load workflows for user groups */
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("IBISWorkflowEngine ---> initialize workflows for user groups");
			}
			// Group workflows follow the user workflows; a workflow name met twice keeps the data
			// of the later pass in myWorkflows.
			for (IBISUserEntity userGroupEntity : userGroupsList) {
				final String userGroupName = userGroupEntity.getUserName();
				initializeWorkflowsForStartup(userGroupEntity, userGroupName);
			}

			// migrate rules of all loaded modules
			OrganigramRuleMigration.getInstance().migrateModules(this, myModules);

			// Listeners are added only after the tables are filled; the synchronize methods they
			// may trigger replace existing entries and never add new ones, so earlier events would
			// have found nothing to update.
			IBISCore.getAACModelDataFacade().addListeners();

		} finally {
			// Runs on success and on failure, so initDone turns true even when an exception leaves
			// the tables half filled; callers cannot tell the two apart from the flags.
			initInProgress = false;
			initDone = true;
		}

	}

	/**
	 * Runs initModules with the thread-local user switched to the given entity, so any code that
	 * reads the current user while modules are processed sees that entity; the previous user is
	 * put back afterwards.
	 */
	private void initializeModulesForStartup(IBISUserEntity userEntity) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("initializeModulesForStartup(userName=" + userEntity.getUserName());
		}

        // store old originUser
        String origThreadLocalUser = IBISController.getInstance().getCurrentThreadThreadLocalData().getUser();

        // temporary set originUser for the new module
        IBISController.getInstance().getCurrentThreadThreadLocalData().setUser(userEntity.getUserName());

        // Any exception from loading one entity is logged as a warning and swallowed, so the
        // startup loop goes on with the next user or group and the thread-local user is still
        // restored below.
        try {
			initModules(userEntity.getUserName());
		} catch (Exception ex) {
			Tracer.warn("initializeModulesForStartup", ex);
		}

        // reset origin user
        IBISController.getInstance().getCurrentThreadThreadLocalData().setUser(origThreadLocalUser);
	}

	/**
	 * Same pattern as initializeModulesForStartup for workflows: the thread-local user is swapped
	 * to the entity, initWorkflows runs, and the original user is restored; failures are logged at
	 * error level and do not stop startup.
	 */
	private void initializeWorkflowsForStartup(IBISUserEntity userEntity, String userName) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("initializeWorkflowsForStartup(userName=" + userName);
		}

		// store old originUser
        String origThreadLocalUser = IBISController.getInstance().getCurrentThreadThreadLocalData().getUser();

        // temporary set originUser for the new workflow
        IBISController.getInstance().getCurrentThreadThreadLocalData().setUser(userEntity.getUserName());

        try {
			// The user directory of the entity is handed on and stored in every workflow read for
			// it before post-processing.
			initWorkflows(userName, userEntity.getUserDirectory());
		} catch (Exception ex) {
			Tracer.error("initializeWorkflowsForStartup", ex);
		}

        // reset origin user
        IBISController.getInstance().getCurrentThreadThreadLocalData().setUser(origThreadLocalUser);
	}

	/**
	 * Reads the modules owned by one user or user group from the model data facade and processes
	 * them through the collection overload.
	 */
	private void initModules(String userOrUserGroupName) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("initModules userOrUserGroupName=" + userOrUserGroupName);
		}

		// The facade is the source of truth; this engine only copies what it returns into its own
		// tables.
		final Collection<GlobalModuleData> modules = getAACModelDataFacade().getModulesForUser(userOrUserGroupName);
		initModules(modules);
	}

	/**
	 * Every module of the batch is post-processed by the helper with both flags true and added as
	 * a main entry, so it overwrites any same-named module and becomes protected against non-main
	 * removal.
	 */
	private void initModules(Collection<GlobalModuleData> modules) {

		boolean initFlagAlwaysTrue = true;
		boolean initSystemConnectors = true;

		for (GlobalModuleData tmpModuleData : modules) {
			myHelper.processModuleDataAfterParsing(tmpModuleData, initFlagAlwaysTrue, initSystemConnectors);
			addToModuleTables(tmpModuleData, true);
		}

		// Message types are collected once for the whole batch after all modules are in the
		// tables.
		myHelper.addToInputOutputMessageTypes(modules);
	}

	/**
	 * Replaces the cached head data and the active copy of one module with the current data from
	 * the facade. A module that myModules does not already hold is not added, and myModulesMain
	 * and the plugin name sets stay unchanged.
	 */
	public void synchronizeModuleDataWithCache(ModuleName moduleName) {

		// A null name is rejected at once rather than producing a lookup under a null key.
		if (moduleName==null) {
			throw new IllegalArgumentException("moduleName is null");
		}
		final String moduleNameLC = moduleName.getNameLowerCase();
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("synchronizeModuleDataWithCache: moduleNameLC = " + moduleNameLC);
		}
		final GlobalModuleData moduleData = IBISCore.getAACModelDataFacade().getModuleData(moduleName);

		// Only an existing key is replaced, so a cache event for a module this engine never loaded
		// does not create a new entry.
		if (myModules.containsKey(moduleNameLC)) {
			myModules.put(moduleNameLC, moduleData);
		} else if (Tracer.isDebugEnabled()) {
			Tracer.debug("synchronizeModuleDataWithCache: not found in myModules");
		}

		// The active copy is updated on its own; false means no active version is held for this
		// module, which is only traced.
		if (!activeModules.updateExistingModuleData(moduleData)) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("synchronizeModuleDataWithCache: not found in activeModules");
			}
		}
	}

	/**
	 * Refreshes an already cached workflow with new data in myWorkflows and in its type bucket,
	 * and updates the active copy; an unknown workflow is not added.
	 */
	public void synchronizeWorkflowDataWithCache(WorkflowData workflowData)
			throws IOException {
		final String workflowNameLC = workflowData.getWorkflowNameObject().getNameLowerCase();
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("synchronizeWorkflowDataWithCache: workflowNameLC = " + workflowNameLC);
		}
		if (myWorkflows.containsKey(workflowNameLC)) {
			myWorkflows.put(workflowNameLC, workflowData);
			// computeIfAbsent creates the bucket for the workflow type the first time that type is
			// seen, then the entry is stored under the same lower-case key as in myWorkflows.
			myWorkflowsMap.computeIfAbsent(workflowData.getWorkflowType(), k -> new HashMap<String, WorkflowData>()).put(workflowNameLC, workflowData);
		} else if (Tracer.isDebugEnabled()) {
			Tracer.debug("synchronizeWorkflowDataWithCache: not found in myWorkflows");
		}

		// The active table is checked separately; a false result only means there is no active
		// version of this workflow.
		if (!activeWorkflows.updateExistingWorkflowData(workflowData)) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("synchronizeWorkflowDataWithCache: not found in activeWorkflows");
			}
		}
	}

	/**
	 * Moves a workflow group entry from its old identifier to its new one and reloads the data
	 * from the facade. When both identifiers are equal the effect is a plain refresh of that
	 * group.
	 */
	public void synchronizeWorkflowGroupWithCache(String oldGroupId, String newGroupId)
			throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("synchronizeWorkflowGroupWithCache: oldGroupId = " + oldGroupId + ", newGroupId = " + newGroupId);
		}
		myWorkflowGroups.remove(oldGroupId);
		// The group data always comes from the facade, never from the old entry, so changed roles
		// or localized names take effect here.
		myWorkflowGroups.put(newGroupId, getAACModelDataFacade().getWorkflowGroup(newGroupId));
	}

	/**
	 * Reads one user's or user group's workflows, groups and the global variables from the facade
	 * and merges them into the tables.
	 */
	private void initWorkflows(String userOrUserGroupName, String userDir) throws VelnonexException {
		Tracer.debug("initWorkflow (userDir=" + userDir + ")");

		// parsing...
		WorkflowsAndGroupsContainer parsedWorkflowsContainer = getAACModelDataFacade().getWorkflowsAndGroupsContainer(userOrUserGroupName);
		// The whole global variable container is read on every call, so startup reads it once per
		// user and per group; putAll simply overwrites the same keys each time.
		GlobalVariableContainer globalVariableContainer = getAACModelDataFacade().getGlobalVariableContainer();

		// set the user directory for the parsed workflows
		for (WorkflowData wfData: parsedWorkflowsContainer.getWorkflows()) {
			// The directory must be set before the overload below post-processes and stores the
			// workflows, so every cached workflow knows its owner's directory.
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

		// Groups have already been copied in with putAll, replacing same-keyed groups; now each
		// workflow is post-processed without tag handling, stored as a main entry, linked and
		// given its multiplexer instances.
		for (WorkflowData wfData: workflowsContainer.getWorkflows()) {
			boolean initFlagAlwaysTrue = true;
			//NO tag handling in initWorkflows!
			postProcessWorkflowData(wfData, null/*tagName*/, false/*writeTagNameToVersion*/, initFlagAlwaysTrue);
			// True stores the workflow as a main entry, in myWorkflows, myWorkflowsMain and its
			// type bucket.
			addToWorkflowTables(wfData, initFlagAlwaysTrue);
			// Link caches are updated per workflow at this point, so a workflow links only to
			// those already handled before it and to itself.
			getLinksHelper().updateLinksForWorkflowsInit(wfData);

			// Multiplexer instances are set up for the freshly loaded workflow;
			// deleteWorkflowInServerEngines removes them again.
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
		// Only technical modules get global data. The version string of each workflow module
		// decides where that data comes from: a fixed version, the head, or the version that
		// carries the tag.
		String workflowName = wfData.getWorkflowName();
		Iterator<WorkflowModuleData> wfModuleIterator = wfData.getModuleList().iterator();
		while (wfModuleIterator.hasNext()) {
			WorkflowModuleData wfModuleData = wfModuleIterator.next();

			// Non-technical modules have no global module definition to copy.
			if (!wfModuleData.isModuleTypeTechnical()) {
				continue;
			}

			// The version read here is written back at the end for untagged and fixed-version
			// modules.
			String wfModuleVersion = wfModuleData.getVersion();

			// Any version other than "head", compared ignoring case, counts as fixed. Example: "3"
			// reads version 3 from the version engine cache, while "HEAD" and "head" both take the
			// head or tag branch.
			boolean useFixModuleVersion = !wfModuleVersion.equalsIgnoreCase("head");

			GlobalModuleData globalModuleData;
			String originalModuleName = null;
			if (useFixModuleVersion) {
				// A fixed version that the version cache does not hold falls back to the head data
				// from myModules, with a warning, rather than leaving the module without data.
				globalModuleData = getVersionEngine().getModuleDataForVersionFromCache(wfModuleData.getModuleNameObject(), wfModuleVersion);

				if (globalModuleData == null) {
					Tracer.warn("applyGlobalModuleDataToWorkflowModuleData: data for module '"+wfModuleData.getModuleName()+"', version '"+wfModuleVersion+"' not found, using head data");
					globalModuleData = getModuleData(wfModuleData.getModuleName());
				}
			} else if (tagName == null) {
				// HEAD-version
				originalModuleName = wfModuleData.getOriginalModuleName();
				// Only this head branch without a tag keeps the workflow module's original name,
				// which is set back after the global data is applied.
				globalModuleData = getModuleData(wfModuleData.getModuleName());
			} else {
				// With a tag and a head version the data comes from the version engine for that
				// tag; a null result is handled by the check below.
				globalModuleData = getVersionEngine().getModuleDataForTag(wfModuleData.getModuleName(), tagName);
			}

			// A module that resolves to no data is skipped with a warning, so the workflow stays
			// usable but that module keeps whatever data it already had.
			if (globalModuleData == null) {
				Tracer.warn("applyGlobalModuleDataToWorkflowModuleData: no global module data found for module '"+wfModuleData.getModuleName()+"' (workflow '"+workflowName+"')");
				continue;
			}

			// Copies the global definition into the workflow module; the version, tag and original
			// name are settled in the following steps.
			wfModuleData.applyGlobalModuleData(globalModuleData);
			//TODO: copy all data (rules etc.)??

			if(null != originalModuleName) {
				// Set after applyGlobalModuleData so the original name read before the call is the
				// one the module keeps, and the flag records that it was set.
				wfModuleData.setWorkflowModuleOriginalName(originalModuleName);
				wfModuleData.setOriginalNameSet(true);
			}
			//then synchronize the versions with the newly set module data
			if (tagName != null && !useFixModuleVersion) {
				//set the tag name at the workflow module if requested
				if (writeTagNameToVersion) {
					// This inner null check repeats the outer one; reaching here always means a
					// tag name is present.
					if (tagName != null) {
						// Tagged head modules get the tag only when the caller asks for it;
						// otherwise the version stays as the applied data left it.
						wfModuleData.setTagName(tagName);
					}
				}
			} else {
				// Fixed-version modules and untagged head modules get back the version string they
				// had before the data was applied, so applying global data never changes the
				// recorded version.
				wfModuleData.setVersion(wfModuleVersion);
			}
		}
	}

	/**
	 * With updateISEngines true the workflow replaces any entry of the same lower-case name and is
	 * also recorded in myWorkflowsMain and its type bucket. With false it is added to myWorkflows
	 * only if the name is absent, and never becomes main. Example: a main "Order" exists and a
	 * non-main "ORDER" arrives, so the table keeps the main one.
	 */
	void addToWorkflowTables(WorkflowData wfData, boolean updateISEngines) {
		String workflowName = wfData.getWorkflowName();
		String workflowNameLC = workflowName.toLowerCase();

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

		// A null group is logged and ignored, so callers may pass lookup results unchecked.
		if (workflowGroupData==null) {
			Tracer.warn("addToWorkflowGroupTable: newWfGroupData==null");
			return;
		}

		String workflowGroupIdentifier = workflowGroupData.getWorkflowGroupIdentifier();

		// Same policy as the workflow tables: true overwrites the entry for this identifier, false
		// adds only when the identifier is absent. Groups have no main set, so a later false call
		// cannot undo a true one.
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
		// With updateISEngines true the workflow leaves myWorkflows, myWorkflowsMain and its type
		// bucket. With false it is removed from myWorkflows only if it is not a main entry, so a
		// non-main removal cannot drop a main workflow.
		String workflowNameLC = workflowName.toLowerCase();
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("removeFromWorkflowTables: workflow '"+workflowName + "; updateISEngines " + updateISEngines);
		}
		if (updateISEngines) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("removeFromWorkflowTables: removing workflow '"+workflowNameLC+"' from myWorkflows");
			}
			myWorkflows.remove(workflowNameLC);
			myWorkflowsMain.remove(workflowNameLC);
			// Only the bucket of the given type is touched, so workflowType must be the type under
			// which the workflow was added, or its entry stays in another bucket.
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

	/**
	 * Removes the global variable under the name exactly as given, then deletes a definition of
	 * that name from the variable declarations of every cached workflow, main or not.
	 */
	void removeFromGlobalVariableTables(String globalVariableName) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("removeFromGlobalVariableTables: globalVariable '"+globalVariableName);
		}

		// The key is not lower-cased here, so the name must match the stored key exactly.
		myGlobalVariables.remove(globalVariableName);
		//also remove this variable from declaration of the workflow
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("removeFromWorkflowTables: globalVariable '"+globalVariableName);
		}

		// The cached WorkflowData objects are changed in place; nothing here writes them back to
		// the facade.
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
		// Recomputes the task link names for every cached workflow whose type is exactly "bpd",
		// case-sensitive.
		Tracer.debug("initializeCacheForBPDLinks()");
		// The try block encloses the whole loop, so an exception for one workflow stops the
		// remaining workflows and is only logged.
		try {
			final Vector<WorkflowData> workflows = getAllWorkflows();
			for ( WorkflowData workflowData : workflows) {
				if (workflowData.getWorkflowType().equals("bpd")){
					myWFLinks.updateTaskLinkNameForBPD(workflowData, false, new Vector<>(),workflowData.getUser());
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
		// Exceptions from the internal method are logged and not rethrown, so startup continues;
		// in that case activeWorkflowModulesInitialized stays false.
		try {
			initializeActiveTagsInternal();
		} catch ( Exception ex ) {
			Tracer.error("initializeActiveTags", ex);
		}
	}

	private void initializeActiveTagsInternal() throws VelnonexException{
		// For each user and then each user group the tagging engine reports the active tag; when
		// it is a real tag, the objects of that owner are switched to the tagged versions.
		IBISUserEngine locIBISUserEngine = IBISUserEngine.getInstance();

		Vector<IBISUserEntity> userList = locIBISUserEngine.getUserAndGroupsListForUser("root");

		if(Tracer.isDebugEnabled()) Tracer.debug("initializeActiveTags ---> initialize active tag for users");
		// One context with no login user is shared by all updates and marked as a cache event,
		// which makes addWorkflowInServerEngines and deleteWorkflowInServerEngines skip key
		// handling.
		final ModelChangeContext context = new ModelChangeContext(null);
		context.setCacheEvent( true );

		for (IBISUserEntity userEntity : userList) {

			Hashtable<String, String> wfObjectList = new Hashtable<String, String>();
			Hashtable<String, String> moduleObjectList = new Hashtable<String, String>();

			// The tagging engine fills the two tables and returns the active tag of this entity.
			String activeTag = myTaggingEngine.readObjectListForActiveTag(userEntity, wfObjectList, moduleObjectList);

			// Null or "head" in any case means the entity uses head data and nothing needs to be
			// switched.
			if (activeTag!=null && !activeTag.equalsIgnoreCase("head")) {
				//Update all modules and workflows which are already loaded with the
				//activeTag
				ActiveTagUpdater activeTagUpdater = new ActiveTagUpdater();
				// A new updater is created per entity; the two fresh sets are passed empty for
				// each call.
				activeTagUpdater.setActiveTag("", context, activeTag,  userEntity.getUserName(), new HashSet<String>(), new HashSet<String>());
			  }
		}
		if(Tracer.isDebugEnabled()) Tracer.debug("initializeActiveTags ---> initialize active tag for user groups");
		// User groups come from the user engine's group list, not from the "root" list used for
		// users, so the two loops can cover different entities.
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

		// Reached only when both loops finish without an exception.
		activeWorkflowModulesInitialized = true;
	}

	public boolean isActiveWorkflowModulesInitialized() {
		return activeWorkflowModulesInitialized;
	}

  /**
   * Removes an existing module from the module tables
   *  
   * @param moduleName  the name of the module to remove
   * @param updateISEngines  flag is main server
   * */
  void removeFromModuleTables(String moduleName, boolean updateISEngines) {
    // getModuleData lower-cases the name, so any capitalization finds the entry; an unknown module
    // is logged and nothing else changes, including the plugin name sets.
    GlobalModuleData moduleData = getModuleData(moduleName);
    if (moduleData == null) {
      Tracer.error("removeFromModuleTables: moduleName " + moduleName + " does not exist in server");
      return;
    }
    String pluginName = moduleData.getPluginName();
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("removeFromModuleTables: moduleName=" + moduleName + ", pluginName=" + pluginName +
        ", updateISEngines=" + updateISEngines);
    }
    
    /* always use moduleNames in lower case to avoid case-sensitivity */
    String moduleNameLC = moduleName.toLowerCase();
    
    // The main path drops the module from myModules and from myModulesMain together.
    if (updateISEngines) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("removeFromModuleTables: remove '" + moduleNameLC + "' from myModules");
      }
      
      // main ==> remove module from ALL WF engines
      myModules.remove(moduleNameLC);
      if (Tracer.isDebugEnabled()) { 
        Tracer.debug("removeFromModuleTables: remove module in myModulesMain");
      }
      myModulesMain.remove(moduleNameLC);
    }
    else {
      // A non-main removal leaves a main module in place, so only modules that were added without
      // updateISEngines can be removed this way.
      if (! myModulesMain.contains(moduleNameLC)) {
        if (Tracer.isDebugEnabled()) { 
          Tracer.debug("removeFromModuleTables: not in myModulesMain - remove module '" + moduleNameLC + "' from myModules");
        }
         myModules.remove(moduleNameLC);
      }
    }

    // The plugin sets are cleaned in both modes, even when the non-main branch kept a main module
    // in myModules.
    if (pluginName.equalsIgnoreCase("Workflow Connector")) {
      myWorkflowConnectorModules.remove(moduleNameLC);
    }
    else if (pluginName.equalsIgnoreCase("Report Data Collector")) {
      myReportDataCollectorModules.remove(moduleNameLC);
    }
  }

  /**
   * Adds a new module to the module tables
   *  
   * @param moduleData  the ModulData object
   * @param updateISEngines  flag is main server
   * */
  void addToModuleTables(GlobalModuleData moduleData, boolean updateISEngines) {

    // A null module is logged and ignored, which protects the lower-case key computation below.
    if (moduleData == null) {
      Tracer.error("addToModuleTables: moduleName/moduleData == null ... return\n\n");
      return;
    }
    
    // The key comes from the name object's lower-case form, the same key every lookup here builds
    // with toLowerCase.
    String moduleNameLC = moduleData.getModuleNameObject().getNameLowerCase();
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("addToModuleTables: moduleNameLC=" + moduleNameLC + ", pluginName=" 
                   + moduleData.getPluginName() + ", updateISEngines=" + updateISEngines);
    }

    // Main adds overwrite any existing entry and mark the name as main.
    if (updateISEngines) {
      if (Tracer.isDebugEnabled()) { 
        Tracer.debug("addToModuleTables: update myModules and myModulesMain for moduleName=" + moduleNameLC);
        }
        myModules.put(moduleNameLC, moduleData);
        myModulesMain.add(moduleNameLC);      
    }
    else {
      // check if module already in myModules
      if (myModules.get(moduleNameLC) == null) {
        if (Tracer.isDebugEnabled()) { 
          Tracer.debug("addToModuleTables: put module '" + moduleNameLC + "' in myModules"); 
        }
      myModules.put(moduleNameLC, moduleData);        
      }
    }

    // put workflow connector/report data collector module in separate set
    if (moduleData.getPluginName().equalsIgnoreCase("Workflow Connector")) {
      myWorkflowConnectorModules.add(moduleNameLC);
    }
    else if (moduleData.getPluginName().equalsIgnoreCase("Report Data Collector")) {
      myReportDataCollectorModules.add(moduleNameLC);
    }
  }

  /**
   * Builds a map from system user name to workflow module for every registered system user whose
   * module sits in a technical workflow, belongs to the Web Application Connector plugin and
   * currently has module properties.
   */
  public Map<String, WorkflowModuleData> getWebApplicationLogins() {
    // system user name --> module data
    Map<String, WorkflowModuleData> userList = new HashMap<String, WorkflowModuleData> ();

    for (String userName : systemUserToModuleMap.getSystemUsers()) {

      String moduleName = systemUserToModuleMap.getModuleForSystemUser(userName);
      // The module is found through getModuleFromWorkflow, which scans technical workflows only
      // and returns the first match by name.
      WorkflowModuleData moduleData = getModuleFromWorkflow(moduleName);

      if (moduleData != null
          && moduleData.getPluginName().equalsIgnoreCase("Web Application Connector")) {

        if (Tracer.isDebugEnabled()) {
          Tracer.debug("getWebApplicationLogins: moduleName=" + moduleName + ", moduleUserName=" + moduleData.getUser());
        }

        // test if active
        IBISPropertyHandler ph = null;
        try {
          // A failure to read properties leaves ph null, which the next check treats as inactive,
          // so the module is simply left out.
          ph = IBISController.getInstance().getPropertyHandlerForModule(moduleData.getModuleName(), null, null);
        }
        catch (VelnonexException ex) {
          if (Tracer.isDebugEnabled()) { Tracer.debug("getWebApplicationLogins: exception ignored ... ", ex); }
        }

        // An empty property handler also counts as not active.
        if (ph != null && !ph.isEmpty()) {
          userList.put(userName, moduleData);
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("getWebApplicationLogins: active WebApplication connector found, moduleName=" + moduleName);
          }
        }

      }
      else {
        if (Tracer.isDebugEnabled()) { Tracer.debug("getWebApplicationLogins: moduleData not found"); }
      }
    }

    return userList;
  }

  /**
   * Get the complete information for a workflow module of an existing workflow
   * in the server engines
   * 
   * @param workflowName the technical name of the workflow
   * @param moduleName the name of the module
   * @param moduleId   the unique moduleId of the module
   * @param workflowSystemProperties IBISPropertyHandler with different tag name and IBIS Id Name (can also be null)
   *  
   * @return WorkflowModulData object or null if no such module exists in given workflow 
   * */
  public WorkflowModuleData getCompleteModuleDataForWorkflowFromCacheForTag(String workflowName, 
                                                                            String moduleName, 
                                                                            String moduleId, 
                                                                            IBISPropertyHandler workflowSystemProperties) {
  	// The tag comes from the "ISTagName" workflow system property. Example: with "release" the
  	// tagged version is looked up; with no properties, a null or an empty tag, or a tagged lookup
  	// that finds nothing, the head workflow is used.
  	WorkflowData workflowData = null;
  	
  	if (workflowSystemProperties != null) {
  	  String tagName = workflowSystemProperties.getProperty("ISTagName");
  	  if (Tracer.isDebugEnabled()) {
  	    Tracer.debug("getCompleteModuleDataForWorkflowFromCacheForTag: tagName=" + tagName);
  	  }
  	  if (tagName != null && !tagName.equals("")) {
  	    workflowData = getWorkflowDataForTag(workflowName, tagName);
  	  }
  	}
  	
  	if (workflowData == null) {
  	  workflowData= getWorkflowData(workflowName);
  	}
  	
  	// The final module lookup uses the deprecated fallback, so a missing module id returns the
  	// first module of that name.
  	return getCompleteModuleDataForWorkflowWithFirstModuleFallback(workflowData, moduleName, moduleId);
  }

  public WorkflowModuleData getCompleteModuleDataForWorkflowFromCache(String workflowName, String moduleName, String moduleId) {
    // Head data only; active or tagged versions are not considered here.
    WorkflowData workflowData = getWorkflowData(workflowName);
    return getCompleteModuleDataForWorkflowWithFirstModuleFallback(workflowData, moduleName, moduleId);
  }

  /** 
   * fallback to first module for a given module name, or returns null.
   * <ul>
   * <li> <strong> you should use getCompleteModuleDataForWorkflow instead!</strong></li>
   * <li> if moduleId is not set, the first matching module name will be returned.</li>
   * <li> a module id in parentheses after the module name is cut off.</li>
   * </ul>
   * @param workflowData the workflow to search
   * @param moduleNameOrModuleNameAndID the module name, optionally followed by "(" and the id
   * @param moduleId the module id (may be unset)
   * @return the module data or null
   */
  @Deprecated
  public static WorkflowModuleData getCompleteModuleDataForWorkflowWithFirstModuleFallback(
      WorkflowData workflowData, String moduleNameOrModuleNameAndID, String moduleId) {

    // Resolves a module in the given workflow, tolerating both a missing id and a name that still
    // carries its id in parentheses.
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getCompleteModuleDataForWorkflowWithFirstModuleFallback(workflowData... moduleName=" + moduleNameOrModuleNameAndID + ", moduleId=" + moduleId + ")");
    }
    if (workflowData == null)
    {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("getCompleteModuleDataForWorkflowWithFirstModuleFallback: workflowData == null");
      }
      return null;
    }
    String moduleName;
    // Everything from the first "(" on is cut off. Example: "Mapper(12)" becomes "Mapper"; a name
    // without "(" is used as it is.
    int moduleIdIndex = moduleNameOrModuleNameAndID.indexOf("(");
    if (moduleIdIndex != -1) {
      moduleName = moduleNameOrModuleNameAndID.substring(0, moduleIdIndex);
    }
    else {
      moduleName = moduleNameOrModuleNameAndID;
    }
    // Without an id the first module with a matching name, ignoring case, is returned, even when
    // several modules share that name.
    if (StringUtil.isNotSet(moduleId)) {
      return getFirstMatchingModule(workflowData, moduleName);
    }
    return getCompleteModuleDataForWorkflow(workflowData, moduleName, moduleId);
  }

  /**
   * Shortcut for a name and id pair; the id string must be set or the called method throws
   * IllegalArgumentException.
   */
  public static WorkflowModuleData getCompleteModuleDataForWorkflow(WorkflowData workflowData, WorkflowModuleNameAndId workflowModuleNameAndId) {
    return getCompleteModuleDataForWorkflow(workflowData, workflowModuleNameAndId.getModuleName(), workflowModuleNameAndId.getModuleIdString());
  }

  /** 
   * get a WorkflowModuleData object for a given WorkflowData object, a name and a module id.
   * throws an IllegalArgumentException when id is not set.
   * If the workflow contains it as a frame it is returned, else null.
   * @param workflowData the workflow to search
   * @param moduleName the module name
   * @param moduleId the module id
   * @return the module data or null
   */
  public static WorkflowModuleData getCompleteModuleDataForWorkflow(WorkflowData workflowData, String moduleName, String moduleId)
  {
    // The id is required here; callers without one must use the fallback method instead.
    if(StringUtil.isNotSet(moduleId))
    {
      throw new IllegalArgumentException("getCompleteModuleDataForWorkflow: moduleId not set");
    }
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getCompleteModuleDataForWorkflow: workflowName=" + workflowData.getWorkflowName());
    }
    // The name is compared ignoring case and the id exactly, so a module with the same name and a
    // different id is passed over.
    for (WorkflowModuleData moduleData : workflowData.getModuleList()) {
      if (moduleData.getModuleName().equalsIgnoreCase(moduleName)) {
        if (moduleData.getModuleId().equals(moduleId)) {
          // Modul wurde gefunden
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("getCompleteModuleDataForWorkflow: moduleData found for moduleName=" + moduleData.getModuleName());
          }
          return moduleData;
        }
        else {
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("getCompleteModuleDataForWorkflow: ModuleName found, ID does not match; checking next module (if available)...");
          }
        }
      }
    }
    // When no listed module matches, loop frame begin and end modules are tried, matched by id
    // alone; the name does not take part.
    WorkflowModuleData frameModuleData = getModuleDataForWorkflowFrame(workflowData,moduleId);
    if (frameModuleData != null)
    {
      return frameModuleData;
    }
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getCompleteModuleDataForWorkflow: module not found ... return null");
    }
    return null;

  }

  /**
   * Builds frame pseudo-modules for loop begin and end ids, which do not appear in the workflow's
   * module list.
   */
  public static WorkflowModuleData getModuleDataForWorkflowFrame(WorkflowData workflowData, String moduleId) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getModuleDataForWorkflowFrame: workflow '" + workflowData.getWorkflowName() + "', moduleId '" + moduleId + "'");
    }
    // Nothing is built when the workflow has no frames or no id is given; the container is rebuilt
    // from the workflow on every call.
    if (workflowData.getFramesSize() > 0 && moduleId != null)
    {
      WorkflowFrameModulesContainer container = new WorkflowFrameModulesContainer();
      IBISWorkflowEngineHelper.analyzeLoopModuleList(container, workflowData);
      // A loop input id yields a begin-frame module whose type comes from the container.
      if (container.isLoopInputModule(moduleId))
      {
        String moduleType = container.getModuleTypeOfLoopInputModule(moduleId);
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("getModuleDataForWorkflowFrame: loop input frame found for moduleId=" + moduleId + ", pluginName=" + moduleType);
        }
        return WorkflowModuleData.createModuleDataForFrame(moduleType, moduleId,  WorkflowModuleData.FrameBeginOrEndSuffix.BEGIN);
      }
      else if (container.isLoopOutputModule(moduleId))
      {
        // Loop outputs always get the fixed type "endLoop" and the end suffix.
        String moduleType = "endLoop";
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("getModuleDataForWorkflowFrame: loop output frame found for moduleId=" + moduleId + ", pluginName=" + moduleType);
        }
        return WorkflowModuleData.createModuleDataForFrame(moduleType, moduleId, WorkflowModuleData.FrameBeginOrEndSuffix.END);
      }
    }
    return null;
  }

  /**
   * Get all technical workflows that contain this module name
   * 
   * @param moduleName  the name of the module to search
   * @return Vector of workflowData objects (may have 0 to n elements)
   *  */
  public Vector<WorkflowData> getAllTechnicalWorkflowsForModule(String moduleName) {

    // Collects every cached technical workflow with a module of the given name, ignoring case;
    // each workflow is added at most once.
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getAllTechnicalWorkflowsForModule(moduleName=" + moduleName + ")");
    }

    Vector<WorkflowData> returnVector = new Vector<WorkflowData>();

    for (WorkflowData workflowData : myWorkflows.values()) {
      // As a side effect the matching module data gets this workflow's name set on it.
      WorkflowModuleData wfModuleData = getFirstMatchingModuleFromTechnicalWorkflow(workflowData, moduleName);
      if (wfModuleData != null) {
        returnVector.add(workflowData);
      }
    }

    if(Tracer.isDebugEnabled()){
      Tracer.debug("Module found in " + returnVector.size() + " workflow(s)");
    }

    return returnVector;
  }

  public WorkflowModuleData getModuleFromWorkflow(String moduleName) {
    // Returns only the module half of the pair, or null when no technical workflow contains the
    // module.
    Pair<WorkflowModuleData, WorkflowData> moduleAndWorkflow
    = getModuleAndWorkflowFromWorkflow(moduleName);
    return moduleAndWorkflow != null ? moduleAndWorkflow.getLeft() : null;
  }

  public Pair<WorkflowModuleData, WorkflowData> getModuleAndWorkflowFromWorkflow(String moduleName) {

    Tracer.debugf("getModuleAndWorkflowFromWorkflow ---> moduleName = %s", moduleName);

    // Hashtable iteration order is unspecified, so when several technical workflows contain the
    // module, which pair is returned is not fixed.
    for (WorkflowData workflowData : myWorkflows.values()) {
      WorkflowModuleData wfModuleData = getFirstMatchingModuleFromTechnicalWorkflow(workflowData, moduleName);
      if (wfModuleData != null) {
        return new ImmutablePair<WorkflowModuleData, WorkflowData>(wfModuleData, workflowData);
      }
    }

    Tracer.debugf("getModuleAndWorkflowFromWorkflow: module '%s' not found in workflows", moduleName);
    return null;
  }

  public WorkflowModuleData getModuleFromActiveWorkflow(String moduleName) {
    // Same as getModuleFromWorkflow but over the active versions only; head-only workflows are not
    // searched.
    Pair<WorkflowModuleData, WorkflowData> moduleAndWorkflow
    = getModuleAndWorkflowFromActiveWorkflow(moduleName);
    return moduleAndWorkflow != null ? moduleAndWorkflow.getLeft() : null;
  }

  public Pair<WorkflowModuleData, WorkflowData> getModuleAndWorkflowFromActiveWorkflow(String moduleName) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getModuleAndWorkflowFromActiveWorkflow ---> moduleName = " + moduleName);
    }

    // Scans active workflow data, so a module found here reflects the tagged version in use rather
    // than the head.
    for (WorkflowData workflowData : activeWorkflows.getActiveWorkflows().values()) {
      WorkflowModuleData wfModuleData = getFirstMatchingModuleFromTechnicalWorkflow(workflowData, moduleName);
      if (wfModuleData != null) {
        return new ImmutablePair<WorkflowModuleData, WorkflowData>(wfModuleData, workflowData);
      }
    }


    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getModuleAndWorkflowFromActiveWorkflow: module '" + moduleName + "' not found in workflows");
    }
    return null;
  }

  /**
   * Limits getFirstMatchingModule to workflows whose type is "technical", ignoring case; a null
   * workflow gives null.
   */
  private static WorkflowModuleData getFirstMatchingModuleFromTechnicalWorkflow(WorkflowData workflowData, String moduleName) {
    if (workflowData == null) { return null; }
    String workflowType = workflowData.getWorkflowType();
    if (! workflowType.equalsIgnoreCase("technical")) { return null; }
    return getFirstMatchingModule(workflowData, moduleName);
  }

  /**
   * Returns the first module whose name equals the given name ignoring case, in module list order,
   * or null.
   */
  public static WorkflowModuleData getFirstMatchingModule(WorkflowData workflowData, String moduleName) {
    if (workflowData == null) { return null; }
    for (WorkflowModuleData wfModuleData : workflowData.getModuleList()) {
      if (wfModuleData.getModuleName().equalsIgnoreCase(moduleName)) {
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("getFirstMatchingModule: return module " + wfModuleData.getModuleName() + " (found in workflow " + workflowData.getWorkflowName() + ")");
        }
        // The shared cached module object is changed: its workflow name is set to the workflow in
        // which it was found.
        wfModuleData.setWorkflowName(workflowData.getWorkflowName());
        return wfModuleData;
      }
    }
    return null;
  }

  /**
   * Checks if a given pluginName  has a module in the Server
   * 
   * @param pluginName the pluginName to check
   *  
   * @return name of the module if module for given plugin exists, NULL if not
   * */
  public String checkIfModuleForPluginExists(String pluginName) {
    // Plugin names are compared exactly, case included, unlike the case-insensitive checks
    // elsewhere; the first module found is returned with its own capitalization.
    GlobalModuleData tmpModuleData;
    for (String moduleName : myModules.keySet()) {
      tmpModuleData = getModuleData(moduleName);
      if (tmpModuleData != null && tmpModuleData.getPluginName().equals(pluginName)) {
        return tmpModuleData.getModuleName();
      }
    }
    return null;
  }

  /**
   * Compares the UId ignoring case; the argument must not be null since equalsIgnoreCase is called
   * on it.
   */
  GlobalModuleData getModuleDataForUId(String moduleUId) {
    GlobalModuleData tmpModuleData;
    for (String moduleName : myModules.keySet()) {
      tmpModuleData = getModuleData(moduleName);
      if (moduleUId.equalsIgnoreCase(tmpModuleData.getModuleUId())){
        return tmpModuleData;
      }
    }
    return null;
  }

  /**
   * Get complete module definition data for a given module name
   * 
   * @param moduleName the name of the module
   * 
   * @return GlobalModuleData object
   *  */
  public GlobalModuleData getModuleData(String moduleName) {
    // Returns null for an unset name; otherwise the name is lower-cased, so "Mapper" and "MAPPER"
    // find the same entry.
    if (StringUtil.isNotSet(moduleName)) {
      return null; // module name not set
    }
    return myModules.get(moduleName.toLowerCase());
  }

  public GlobalModuleData getActiveModuleData(String moduleName) {
    return activeModules.getActiveModuleData(moduleName);
  }

  /**
   * Prefers the active version of the module and falls back to the head entry in myModules.
   */
  public GlobalModuleData getActiveOrHeadModuleData(String moduleName) {
    GlobalModuleData activeModuleData = activeModules.getActiveModuleData(moduleName);
    if (activeModuleData != null) {
      return activeModuleData;
    }
    return getModuleData(moduleName);
  }

  /**
   * Get workflows for user(group) and workflow type
   * 
   * @param userOrUserGroupName the user/usergroup name
   * @param type the workflow type
   * 
   * @return a vector of workflowData objects or an empty vector if no workflows found
   * */
  public Vector<WorkflowData> getWorkflowsForWorkflowType(String userOrUserGroupName, String type) {

    // Both the owner and the type are compared ignoring case; the result is a new Vector and is
    // empty when nothing matches.
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getWorkflowsForWorkflowType(userOrUserGroupName=" + userOrUserGroupName +", type=" + type + ")");
    }
    Collection<WorkflowData> workflowList = myWorkflows.values();
    Vector<WorkflowData> returnVector = new Vector<WorkflowData>();
    for (WorkflowData wData : workflowList) {
      if (
          wData != null &&
          wData.getUser().equalsIgnoreCase(userOrUserGroupName) &&
          wData.getWorkflowType().equalsIgnoreCase(type)
      ) {
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("getWorkflowsForWorkflowType: found wfName=" + wData.getWorkflowName());
        }
        returnVector.add(wData);
      }
    }
    return returnVector;
  }

  /**
   * For each global variable a workflow declares, returns the registered definition, or a
   * definition built from the workflow's own declaration when none is registered. Built
   * definitions are returned but not stored in myGlobalVariables.
   */
  public List<GlobalVariableDefinition> getGlobalVariableData(WorkflowData workflowData) {
    GlobalVariableDefinition globalVariableDefinition = null;
    List<GlobalVariableDefinition> globalVariableDefinitionList = new ArrayList<GlobalVariableDefinition>();
    List<VariableDefinition> workflowVariablesList = workflowData.getVariableDefinitions().getVariableDefinitionsList();
    for (VariableDefinition varDef : workflowVariablesList) {
      if (varDef.isGlobalVariable()) {
        globalVariableDefinition = null;
        String globalVariableName = varDef.getName();
        // When the plain name is null the name is read from the global variable name object, which
        // requires the definition to be a GlobalVariableDefinition.
        if (globalVariableName == null) {
          globalVariableName = ((GlobalVariableDefinition)varDef).getGlobalVariableName().getName();
        }
        if (StringUtil.isSet(globalVariableName)) {
          // Looked up in lower case; an unset name skips the lookup and leads to a built
          // definition.
          globalVariableDefinition = myGlobalVariables.get(globalVariableName.toLowerCase());
        }
        if (globalVariableDefinition == null) {
          // The built definition copies type, comment, fixed value flag, default value and the
          // group restriction from the workflow's declaration.
          globalVariableDefinition = new GlobalVariableDefinition(new GlobalVariableName(globalVariableName), varDef.getVariableType(), varDef.getComment());
          globalVariableDefinition.setGlobalVariable(true);
          globalVariableDefinition.setHasFixedValue(varDef.isFixedValue());
          globalVariableDefinition.setDefaultValue(((WorkflowVariableDefinition)varDef).getDefaultValue());
          globalVariableDefinition.setRestrictedByWFG(((WorkflowVariableDefinition)varDef).isRestrictedByWFG());
          // Without a group name on the declaration the workflow's own group is used. Example: a
          // declaration with no group in a workflow of group "sales" gets "sales".
          if (StringUtil.isNotSet(((WorkflowVariableDefinition)varDef).getWorkFlowGroupName())) {
            globalVariableDefinition.setWorkFlowGroupName(workflowData.getWorkflowGroupName());
          }
          else {
            globalVariableDefinition.setWorkFlowGroupName(((WorkflowVariableDefinition)varDef).getWorkFlowGroupName());
          }
          globalVariableDefinition.setName(globalVariableName);
          globalVariableDefinition.setAttribute(WorkflowVariableDefinition.GlobalVariableAttribute.getInstance());
          // Module names are copied one at a time through the setter, which is called once per
          // module name.
          for (String moduleName : ((WorkflowVariableDefinition)varDef).getUsedInModulesNames()) {
            globalVariableDefinition.setUsedInModulesNames(moduleName);
          }
        }
        globalVariableDefinitionList.add(globalVariableDefinition);
      }
    }
    return globalVariableDefinitionList;
  }

  /**
   * Get GlobalVariableDefinitin from the cache
   *
   * @param globalVariableName the name of the global variable to search
   *
   * @return a globalVariableDefinition or an null if global variable not found
   * */
  public GlobalVariableDefinition getGlobalVariableData(String globalVariableName) {
    // Unlike the per-workflow overload the name is used exactly as given, not lower-cased.
    if (StringUtil.isNotSet(globalVariableName)) {
      return null;
    }
    return myGlobalVariables.get(globalVariableName);
  }

  /**
   * Appends to the caller's list every cached workflow of the given group, owner and diagram type;
   * "all" as type drops the type filter.
   */
  public void addWorkflowsForWFGroupAndTypeToGivenList(String workflowGroupName, String userOrUserGroupName, 
                                                       String diagramType, List<WorkflowData> workflowsForGroup) {

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("addWorkflowsForWFGroupAndTypeToGivenList(workflowGroupName=" + workflowGroupName +
                   ", userOrUserGroupName=" + userOrUserGroupName + ", diagramType=" + diagramType + ")");
    }
    Collection<WorkflowData> workflowList = myWorkflows.values();
    //add workflows

    for (WorkflowData wfData : workflowList) {
      if (wfData != null) {
        addWorkflowsForGroup(workflowGroupName, userOrUserGroupName, diagramType, workflowsForGroup, wfData);
      }
    }
  }

private void addWorkflowsForGroup( String workflowGroupName, String theUser, String workflowTypeToAdd,
               List<WorkflowData> workflowsForGroup,WorkflowData wfData) {
	// "all" is matched ignoring case. Group, owner and type are all compared ignoring case; the
	// list is only appended to, never cleared.
	if (!workflowTypeToAdd.equalsIgnoreCase("all")) {
		if (wfData.getWorkflowGroupName().equalsIgnoreCase(workflowGroupName)
				&& wfData.getUser().equalsIgnoreCase(theUser)
				&& wfData.getWorkflowType().equalsIgnoreCase(workflowTypeToAdd)) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("addWorkflowsForGroup: addWorkflowsForWFGroupAndTypeToGivenList and found wfName="
						+ wfData.getWorkflowName());
			}
			workflowsForGroup.add(wfData);
		}
	} else {
		if (wfData.getWorkflowGroupName().equalsIgnoreCase(workflowGroupName)
				&& wfData.getUser().equalsIgnoreCase(theUser)) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("addWorkflowsForGroup: addWorkflowsForWFGroupAndAllTypeToGivenList: found wfName="
						+ wfData.getWorkflowName());
			}
			workflowsForGroup.add(wfData);
		}
	}
}

/**
 * adds a list of workflow information of a workflow group to
 * a given Vector.
 *
 * @param workflowGroupName Name of the workflow group.
 * @param theUser User or usergroup for which the workflow information should be retrieved
 * @param workflowsForGroup List of the workflow information add the worflows to.
 */
public void addWorkflowsForWFGroupToGivenList( String workflowGroupName, String theUser,
                            Vector<WorkflowData> workflowsForGroup) {

	// Like the typed variant but without a type filter: every cached workflow of the group and
	// owner is appended.
	if (Tracer.isDebugEnabled()) {
	  Tracer.debug("addWorkflowsForWFGroupToGivenList(workflowGroupName="	+ workflowGroupName + ", userOrUserGroupName=" + theUser + ')');
	}

	Collection<WorkflowData> workflowList = myWorkflows.values();
	for (WorkflowData wfData : workflowList) {
		if (wfData != null && wfData.getWorkflowGroupName().equalsIgnoreCase(workflowGroupName) 
						&& wfData.getUser().equalsIgnoreCase(theUser)) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("addWorkflowsForWFGroupToGivenList: found wfName=" + wfData.getWorkflowName());
			}
			workflowsForGroup.add(wfData);
		}
	}
}

/**
 *
 * @param deletedWorkflow
 * @return boolean
 * 		returns true, if workflow group has no other workflow in it.
 */
boolean checkIfWorkflowGroupIsEmpty(WorkflowData deletedWorkflow) {
	// The group counts as still used when some cached workflow with the same group, owner and type
	// still exists in the model data facade. Example: the deleted workflow is still cached but
	// already gone from the facade, so it does not count, and the result is true when it was the
	// last one.
	for (String wfNameLC : myWorkflows.keySet()) {
		WorkflowData wData = getWorkflowData(wfNameLC);
		if (wData != null) {
			if (wData.getWorkflowGroupName().equalsIgnoreCase(deletedWorkflow.getWorkflowGroupName())
					&& wData.getUser().equalsIgnoreCase(deletedWorkflow.getUser()) 
					&& wData.getWorkflowType().equalsIgnoreCase(deletedWorkflow.getWorkflowType())) {
				if (existsWorkflowData(wData)){
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("checkIfWorkflowGroupIsEmpty: group '" + deletedWorkflow.getWorkflowGroupName()
								+ "' is used in workflow '" + wfNameLC + "'");
					}
					return false;
				}
			}
		}
	}

	return true;

}

/**
 * Utility check whether the given WorkflowData is known to the model data facade.
 * 
 * @param workflowData
 * @return
 */
private boolean existsWorkflowData(WorkflowData workflowData) {
  // Asks the facade, not the cache, so a workflow deleted from the model but still cached reads as
  // absent.
  return ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade()
          .getWorkflowData(workflowData.getWorkflowNameObject()) != null;
}

/**
 * Appends a name and its serialized properties, as two consecutive entries, for each cached report
 * module whose name appears in reportIds.
 */
public void addReportsForLabelExportObjectList(Vector<String> vtReturn, List<String> reportIds) {

	if (Tracer.isDebugEnabled()) {
	  Tracer.debug("addReportsForLabelExportObjectList(reportIds=" + reportIds+")");
	}
	
	for(String moduleNameString : myModules.keySet()) {

		// The ModuleName is built from the lower-case key of myModules, and its name is what is
		// matched against reportIds.
		ModuleName moduleName = new ModuleName(moduleNameString);
		if (reportIds.contains(moduleName.getName())) {
			GlobalModuleData tmpModuleData = getModuleData(moduleName.getName());

			// Only modules whose second module type is exactly "report" are exported.
			if ("report".equals(tmpModuleData.getModuleType2())) {

				IBISPropertyHandler moduleProperties = IBISCore.getAACModelDataFacade().getModuleProperties(moduleName);
				if (moduleProperties != null) {
					String modulePropsStr = moduleProperties.saveToString();
					// Name and properties are added as a pair; when properties are missing neither
					// is added, so the pairing of the list stays intact.
					vtReturn.add(moduleName.getName());
					vtReturn.add(modulePropsStr);
				}
				else {
					Tracer.error("addReportsForLabelExportObjectList: moduleProperties not found for module "+moduleName.getName());
				}

			}

		}



	}

}

/**
  * adds the names and properties of all reports visible for the user to the given list
  *
  * @param portalUser name of the user to be checked
  */
 public void addReportsForPortalObjectList(Request request,List<String> vtReturn, String portalUser, String tenant) throws VelnonexException {
   // Appends name and properties pairs for the reports the portal user may see. Top-level reports
   // are filtered by the report's and its folder's portal roles, and their conditions are trimmed
   // to the user's roles.
   Tracer.debugf("addReportsForPortalObjectList(portalUser=%s)", portalUser);

   List<String> userRoleList = new ArrayList<String>();
   userRoleList = getUserRoleList(request, portalUser, tenant);
   // A user with no roles sees no reports at all.
   if (userRoleList.isEmpty()) {
     return;
   }

   for (Enumeration<String> e = myModules.keys(); e.hasMoreElements();) {
     ModuleName moduleName = new ModuleName(e.nextElement());
     GlobalModuleData tmpModuleData = getModuleData(moduleName.getName());
     if ("report".equals(tmpModuleData.getModuleType2())) {
       try {
         String modulePropsStr = getAACModelDataFacade().getModuleProperties(moduleName).saveToString();
         ModulePropertyHandler handler = new ModulePropertyHandler();
         handler.read(new StringReader(modulePropsStr));
         ReportConfig config = new ReportConfig(handler);
         // Reports with a parent id are added unfiltered with their stored properties; only
         // reports without a parent go through the role check.
         if(config.getParentID() == null) {
           List<String> processRoles = config.getPortalProcessRoles();
           // The report folder's roles are added to the report's own roles, so a role on either
           // grants access.
           processRoles.addAll(config.getReportFolderPortalProcessRoles());
           getReportBasedOnRole(vtReturn, userRoleList, moduleName, handler, config, processRoles);
         }else{
           Tracer.debug("addReportsForPortalObjectList: moduleName = "+moduleName.getName());
           vtReturn.add(moduleName.getName());
           vtReturn.add(modulePropsStr);
         }
       } catch (Exception ex) {
         Tracer.debug(ex);
       }
     }
   }
 }

private void getReportBasedOnRole(List<String> vtReturn, List<String> userRoleList, ModuleName moduleName, ModulePropertyHandler handler, ReportConfig config, List<String> processRoles) {
	// Stops at the first role the user has, so each report is added at most once.
	for (String role : processRoles) {
         if (userRoleList.contains(role)) {
           // The report's conditions are reduced to those the user may see before the config is
           // stored back.
           Vector<ConditionElement> conditions = config.getDataConfig().getConditionElements();
           Vector<ConditionElement> filteredConditions = getFilteredConditions(userRoleList, conditions);
           config.getDataConfig().setConditionElements(filteredConditions);
           Tracer.debug("add report: "+moduleName.getName());
           vtReturn.add(moduleName.getName());
           // The handler is cleared and refilled from the changed config, so the appended
           // properties carry the filtered conditions.
           handler.clear();
           config.store(handler);
           vtReturn.add(handler.saveToString());
           break;
         }
       }
}

/**
 * Keeps conditions without portal roles and conditions naming at least one of the user's roles.
 * Example: A with no roles, B with [x], C with [y], user [y]: A and C are kept, B is dropped.
 */
private Vector<ConditionElement> getFilteredConditions(List<String> userRoleList, Vector<ConditionElement> conditions) {
	Vector<ConditionElement> filteredConditions = new Vector<ConditionElement>();
       for (int j = 0; j < conditions.size(); j++) {
         ConditionElement condition = conditions.elementAt(j);
         List<String> conditionPortalRoles = condition.getPortalRoles();
         if(!conditionPortalRoles.isEmpty()) {
           for(String portalRole : conditionPortalRoles) {
             if(userRoleList.contains(portalRole)) {
               filteredConditions.add(condition);
               break;
             }
           }
         } else {
           filteredConditions.add(condition);
         }
       }
	return filteredConditions;
}

/**
 * With a request from a user that is not a process engine user, roles come from the request;
 * otherwise all roles of the user are fetched. External errors are converted to VelnonexException.
 */
private List<String> getUserRoleList(Request request, String portalUser, String tenant) throws VelnonexException {
	List<String> userRoleList = new ArrayList<String>();
       try {
         if (request != null && !isProcessEngineUser(request)) {
           userRoleList = ProcessUserSystemFactory.getInstance().newInterface(tenant).getProcessUserRole(request,portalUser);
         } else {
           userRoleList = ProcessUserSystemFactory.getInstance().newInterface(tenant).getAllRolesForUser(portalUser);
             }
	           } catch (VelnonexExternalException e1) {
	      // External role lookup errors are rethrown as VelnonexException.
	      throw PortalUtil.convertToVelnonexException(e1);
	    }
	    
	return userRoleList;
}

/**
 * gets intersection between the given process roles and the roles for each workflow and each workflow group.
 * A hashtable is built out of workflow- and workflow group-data for each match between process role and 
 * the corresponding workflow/group.
 * 
 * @param request
 * @param portalUser
 * @param tenant
 * @return
 * @throws VelnonexException
 */
public Hashtable<String, WorkflowData> getWorkflowsForPortalUser(Request request, 
                          String portalUser, String tenant)
           throws VelnonexException {

	// The result is keyed by lower-case workflow name; a workflow reached both directly and
	// through its group appears once.
	Hashtable<String, WorkflowData> workflowTable  = new Hashtable<String, WorkflowData>();
	List<String> userRoleList = getPortalRoleList(tenant, portalUser, request);

	// No roles means an empty table, not null.
	if (userRoleList.isEmpty()) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getWorkflowsForPortalUser: portalUser has no visible roles");
		}
		return workflowTable;
	}

	// check for workflows for this roles
	getWfDataForWorkflow(workflowTable, userRoleList);
	
	// check for workflow group for this roles
	getWfDataForWfGroup(workflowTable, userRoleList);

	return workflowTable;
}

/**
 *
 * @return
 * @throws VelnonexException
 */
public Hashtable<String, WorkflowData> getWorkflowsForPortalUserForAllRole(String tenant) throws VelnonexException {

	// Uses every role of the tenant, so the result holds each main workflow with at least one role
	// assigned directly or through its group.
	Hashtable<String, WorkflowData> workflowTable  = new Hashtable<String, WorkflowData>();
	List<String> userRoleList;
	try {
		userRoleList = ProcessUserSystemFactory.getInstance().newInterface(tenant).getAllRoles();
	} catch (VelnonexExternalException e) {
	  throw PortalUtil.convertToVelnonexException(e);
	}

	if (userRoleList.isEmpty()) {
		Tracer.debug("getWorkflowsForPortalUserForAllRole: portalUser has no visible roles + "+" for request");
		return workflowTable;
	}

	// check for workflows for this roles
	getWfDataForWorkflow(workflowTable, userRoleList);

	// check for workflow group for this roles
	getWfDataForWfGroup(workflowTable, userRoleList);

	return workflowTable;
}

/**
 * returns the data of the given main workflow if one of the user roles is assigned to it or its group
 *
 * @param userRoleList the list of user role
 * @param wfNameLC the workflow name in lower case
 * @return WorkflowData data of requested workflow in order of user roles
 */
public WorkflowData getWfDataForWorkflow(List<String> userRoleList, String wfNameLC) {

	// Returns the main workflow only if one of the user's roles is assigned to it or to its group;
	// null otherwise.
	if (userRoleList.isEmpty()) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("addWorkflowPortalObjectList: portalUser has no visible roles");
		}
		return null;
	}

	// Names outside myWorkflowsMain are never returned, even when cached.
	if (myWorkflowsMain.contains( wfNameLC)) {
		WorkflowData wfData = getWorkflowData(wfNameLC);

		// The group key is built as group@@@owner@@@type, with group and owner lower-cased and the
		// type as stored. Example: group "Sales", owner "Team", type "bpd" gives
		// "sales@@@team@@@bpd".
		WorkflowGroupData wfGrpdata = myWorkflowGroups.get(wfData.getWorkflowGroupName().toLowerCase() + "@@@"
				+ wfData.getUser().toLowerCase() + "@@@"
				+ wfData.getWorkflowType());

		Vector<String> roles = new Vector<String>();
		
		// get assigned roles of the linked process group
		if(wfGrpdata != null)
			roles = wfGrpdata.getProcessRoles();

		// get assigned roles of the linked process
		roles.addAll(wfData.getProcessRoles());

		// Group roles are checked first, then the workflow's own roles; the first role the user
		// holds returns the workflow.
		for (String roleName : roles) {
			if (userRoleList.contains(roleName)) {
				Tracer.debugf("addWorkflowPortalObjectList: found %s for role=%s", wfNameLC ,roleName);
				return wfData;
			}
		}
	}
	return null;
}

/**
 * Collects diagrams that link to the given workflow and diagrams it links to; only the forward
 * links are filtered by the user's roles.
 */
public Hashtable<String, WorkflowData> getLinkedDiagramTableModel(List<String> userRoleList, WorkflowData wfData) {
	Hashtable<String, WorkflowData> linkedWorkflowTable = new Hashtable<String, WorkflowData>();
	if (wfData != null) {
		prepareBackLinkDiagram(wfData, linkedWorkflowTable);
		prepareForwardLinkDiagram(userRoleList, wfData, linkedWorkflowTable);
	}
	return linkedWorkflowTable;
}

private void prepareBackLinkDiagram(WorkflowData wfData, Hashtable<String, WorkflowData> linkedWorkflowTable) {

	// For every module of every cached workflow three kinds of back link are checked: a workflow
	// link naming the target, a pool link, and a technical connector whose stored properties name
	// the target.
	try {
		for (WorkflowData globalModuleData : myWorkflows.values()) {
			globalModuleData.getModuleList().stream().forEach(module -> {
					// The link name is compared with equals, so case matters here, unlike the pool
					// and connector checks which ignore case.
					module.getWorkflowLinkList().stream().filter(link -> link
					.getWorkflowName().equals(wfData.getWorkflowNameObject().getName())).findFirst()
					.ifPresent(link->linkedWorkflowTable.put(globalModuleData.getWorkflowNameObject().getName(), globalModuleData));

					preparePoolLinkBackLink(wfData, linkedWorkflowTable, globalModuleData, module);
					prepareTechnicalWfConnectorBackLink(wfData, linkedWorkflowTable, globalModuleData, module);

			});
		}
	} catch (NullPointerException ex) {
		Tracer.error("could not find backlink diagram details:" + ex.getMessage());
	}
}

private void prepareTechnicalWfConnectorBackLink(WorkflowData wfData, Hashtable<String, WorkflowData> linkedWorkflowTable,
			WorkflowData globalModuleData, WorkflowModuleData module) {
	// Only technical modules are checked. Each one costs a property read from the facade, and the
	// "WorkflowName" property names the diagram it calls.
	try {
		if (module.getWorkflowModuleType().equalsIgnoreCase("technical")) {
			String linkedDiagram ="";				

			IBISPropertyHandler linkedDiagramPropHandler = ServerComponentRegistry.getInstance().getDataFacade()
			        	.getModelDataFacade().getModuleProperties(module.getModuleNameObject());
			if(linkedDiagramPropHandler !=null)
			{
				linkedDiagram = linkedDiagramPropHandler.getProperty("WorkflowName");
			}

			// An empty linkedDiagram, used when no properties exist, matches no workflow name.
			if (wfData.getWorkflowNameObject().getName().equalsIgnoreCase(linkedDiagram)) {
				linkedWorkflowTable.put(globalModuleData.getWorkflowNameObject().getName(), globalModuleData);
			}
		}
	} catch (NullPointerException ex) {
		Tracer.error("could not find technical workflowconnector backlink diagram details:" + ex.getMessage());
	}
}

private void preparePoolLinkBackLink(WorkflowData wfData, Hashtable<String, WorkflowData> linkedWorkflowTable,
			WorkflowData globalModuleData, WorkflowModuleData module) {
	// A pool link is a map property whose "diagram" entry names the linked workflow; modules
	// without that property are skipped.
	if (module.getWFModulePropertyHandler() != null && module.getWFModulePropertyHandler().get("poollink") != null) {
		Map poollink = (HashMap) module.getWFModulePropertyHandler().get("poollink").getValue();
		StringProperty diagram = (StringProperty) poollink.get("diagram");
		String linkDiagramName = diagram.getValue().toString();
		if (wfData.getWorkflowNameObject().getName().equalsIgnoreCase(linkDiagramName)) {
			linkedWorkflowTable.put(globalModuleData.getWorkflowNameObject().getName(), globalModuleData);
		}
	}

}

private void prepareForwardLinkDiagram(List<String> userRoleList, WorkflowData wfData, Hashtable<String, WorkflowData> linkedWorkflowTable) {
	// For each outgoing link the linked workflow is looked up in the cache, and unknown names are
	// dropped; the group's roles plus the workflow's roles become (role, workflow) pairs, and
	// pairs whose role the user holds are added.
	for (WorkflowModuleData moduleData : wfData.getModuleList()) {
		moduleData.getWorkflowLinkList().stream()
		    // avoid NPE
		    .map(fwdLinks -> getWorkflowData(fwdLinks.getWorkflowName()))                                            
		    .filter(Objects::nonNull)
		    // get and check the assigned roles
		    .flatMap(wfLinkData -> {
		      WorkflowGroupData linkedWfGrpData = myWorkflowGroups.get(wfLinkData.getWorkflowGroupName().toLowerCase() + "@@@"
		          + wfLinkData.getUser().toLowerCase() + "@@@"
		          + wfLinkData.getWorkflowType());

		      if (linkedWfGrpData != null) {
		        // get assigned roles of the linked process group
		        List<String> wfRoles = new ArrayList<>(linkedWfGrpData.getProcessRoles());

		        // get assigned roles of the linked diagram
		        wfRoles.addAll(wfLinkData.getProcessRoles());
		        // now check if user role is listed

		        return wfRoles.stream().map(roleName -> new AbstractMap.SimpleEntry<String, WorkflowData>(roleName, wfLinkData));
		      }
		      // A null returned to flatMap is treated by Java streams as an empty stream, so a
		      // linked workflow without a group entry is never added, even if its own roles match.
		      return null;
		    }).filter(entry -> userRoleList.contains(entry.getKey()))
		    .forEach(entry -> linkedWorkflowTable.put(entry.getValue().getWorkflowNameObject().getName(), entry.getValue()));
	}
}

/**
 * Adds main workflows that carry one of the user's roles directly; a workflow matching several
 * roles is simply put again under the same key.
 */
private void getWfDataForWorkflow(Hashtable<String, WorkflowData> workflowTable, List<String> userRoleList) {
	for (String wfNameLC : myWorkflows.keySet()) {
		if (myWorkflowsMain.contains( wfNameLC)) {
			WorkflowData wfData = getWorkflowData(wfNameLC);
			for (String roleName : wfData.getProcessRoles()) {
				if (userRoleList.contains(roleName)) {
					Tracer.debugf("getWfDataForWorkflow: found %s for role=%s", wfNameLC ,roleName);
					workflowTable.put(wfNameLC, wfData);
				}
			}
		}
	}
}

/**
 * For each group that carries one of the user's roles, every cached workflow is checked against
 * it, so the work grows with groups times matching roles times workflows.
 */
private void getWfDataForWfGroup(Hashtable<String, WorkflowData> workflowTable, List<String> userRoleList) {
	for (WorkflowGroupData wfGroupData : myWorkflowGroups.values()) {
      for (String roleName : wfGroupData.getProcessRoles()) {
      	if (userRoleList.contains(roleName)) {
      	  for (String wfNameLC : myWorkflows.keySet()) {
      		getWFData(workflowTable, wfGroupData, roleName, wfNameLC);
      	   }
       	}
      }
	}
}

/**
 * Adds a main workflow when its group name, owner and type match the group entry, all ignoring
 * case.
 */
private void getWFData(Hashtable<String, WorkflowData> workflowTable, WorkflowGroupData wfGroupData, String roleName, String wfNameLC) {
	if (myWorkflowsMain.contains( wfNameLC)) {
		WorkflowData wfData = getWorkflowData(wfNameLC);
		if (wfData.getWorkflowGroupName().equalsIgnoreCase(wfGroupData.getWorkflowGroupName())
		 && wfData.getUser().equalsIgnoreCase(wfGroupData.getUser())
		 && wfData.getWorkflowType().equalsIgnoreCase(wfGroupData.getWorkflowType())) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("addWorkflowPortalObjectList: found " + wfNameLC
					 + " in " + wfGroupData.getWorkflowGroupName() + " for role=" + roleName);
			}
			workflowTable.put(wfNameLC, wfData);
		}
	}
}

/**
 * Collects main workflows visible to the user within the given user groups and diagram types,
 * first by the user and hierarchy test, then by the group test.
 */
public WorkflowsAndGroupsContainer getWorkflowsForPortalUserGroup( Request request, String portalUser, String tenant,
		List<String> userGroup, List<String> diagramType) throws VelnonexException {

	WorkflowsAndGroupsContainer container = new WorkflowsAndGroupsContainer();
	List<String> userRoleList;
	try {
		if (request != null) {
			userRoleList = ProcessUserSystemFactory.getInstance().newInterface(tenant).getProcessUserRole(request,
					portalUser);
		} else {
			userRoleList = ProcessUserSystemFactory.getInstance().newInterface(tenant).getAllRolesForUser(portalUser);
		}
	} catch (VelnonexExternalException e) {
	  throw PortalUtil.convertToVelnonexException(e);
	}

	// No roles means an empty container.
	if (userRoleList.isEmpty()) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getWorkflowsForPortalUserGroup: portalUser has no visible roles");
		}
		return container;
	}

	// The entities below each requested group are split into group names and user names; unlike
	// the deprecated document method, the requested group names themselves are not added to
	// hierarchyGroup.
	List<IBISUserEntity> hierarchy = new ArrayList<IBISUserEntity>();
	List<String> hierarchyGroup = new ArrayList<String>();
	List<String> hierarchyUser = new ArrayList<String>();
	for (String grp : userGroup) {
		hierarchy.addAll(IBISUserEngine.getInstance().getUserAndGroupsListForGroup(grp));
	}
	getHierarchyGroup(hierarchy, hierarchyGroup, hierarchyUser);
	// A workflow passing the user test is added and the group test is skipped for it, so no
	// workflow is added twice.
	for (String wfNameLC : myWorkflows.keySet()) {
		WorkflowData wfDataUser = getWorkFlowDataForUser( hierarchyUser, hierarchyGroup, userRoleList, userGroup,
				diagramType, wfNameLC);
		if (wfDataUser != null) {
			container.addWorkflow(wfDataUser);
		} else {
			WorkflowData wfDataGroup = getWorkFlowDataForGroup(userRoleList, userGroup, diagramType, wfNameLC);
			if (wfDataGroup != null) {
				container.addWorkflow(wfDataGroup);
			}
		}
	}
	return container;
}

	/**
	 * Builds a document with root "ProcessesList" and one Type, Group or Process element per
	 * visible workflow of the requested diagram types. It returns null when the user has no roles,
	 * and a document without a root when no diagram type is given.
	 */
	@Deprecated(since="8.2")
	public Document getAllWorkflowsForPortalUser(Request request,
			String portalUser, String tenant, List<String> userGroup, List<String> diagramType,
			String wfGrpName, boolean isWorkflowType, boolean isWorkflowGrp, String url, String lang, boolean isProcessEngineUser) throws VelnonexException, UnsupportedEncodingException {
		// get the list of the roles, which the logged in user belongs to
		List<String> userRoleList = getPortalRoleList(tenant, portalUser, request);

		Document document = DocumentHelper.createDocument();
		// if the user does not have any role, (s)he is not allowed to see any diagrams
		if (userRoleList.isEmpty()) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("getAllWorkflowsForPortalUser: portalUser has no visible roles");
			}
			return null;
		}

		List<IBISUserEntity> hierarchy = new ArrayList<>();
		List<String> hierarchyGroup = new ArrayList<>();
		List<String> hierarchyUser = new ArrayList<>();

		for (String grp : userGroup) {
			hierarchy.addAll(IBISUserEngine.getInstance().getUserAndGroupsListForGroup(grp));
			hierarchyGroup.add(grp);
		}

		getHierarchyGroup(hierarchy, hierarchyGroup, hierarchyUser);
		if (!diagramType.isEmpty()) {
			Element root = document.addElement("ProcessesList");

			for (String diagramTypeName : diagramType) {
				Map<String, WorkflowData> workflowDataMap = myWorkflowsMap.get(diagramTypeName);

				if (workflowDataMap != null) {
					List<String> addedAlreadyGroup = new ArrayList<>();
					for (WorkflowData wfData : workflowDataMap.values()) {
						// In group mode only the first visible workflow of each group name is
						// taken; otherwise workflows are filtered by wfGrpName when it is set.
						if ((isWorkflowGrp && !addedAlreadyGroup.contains(wfData.getWorkflowGroupName()))
								|| (!isWorkflowGrp && (!StringUtil.isSet(wfGrpName) || wfGrpName.equalsIgnoreCase(wfData.getWorkflowGroupName())))) {
							// is the user allowed to view the workflow?
							WorkflowData wfDataUser = getWorkFlowDataForUser(hierarchyUser, hierarchyGroup, userRoleList, userGroup, wfData.getWorkflowName().toLowerCase());

							if (wfDataUser != null) {
								// True comes back only in type mode, and the break then ends this
								// diagram type after one Type element.
								boolean stateFlag = addWorkflowToDocument(isWorkflowType, isWorkflowGrp, url, lang, isProcessEngineUser, root, wfDataUser, addedAlreadyGroup);
								if (stateFlag)
									break;
							}
						}
					}
				}
			}

		}

		return document;
	}

	private boolean addWorkflowToDocument(boolean isWorkflowType, boolean isWorkflowGrp, String url, String lang, boolean isProcessEngineUser, Element root, WorkflowData wfDataUser,
			List<String> addedAlreadyGroup) throws UnsupportedEncodingException {
		// this code will try to render one workflow in portal UI.
		if (isWorkflowType) {

			// In type mode one element with the type as link segment and name is written and the
			// caller stops for this type.
			addElement(root.addElement("Type"), getHref(url, wfDataUser.getWorkflowType(), lang), wfDataUser.getWorkflowType());
			return true;
		}
		if (isWorkflowGrp) {
			// The group name is recorded first, so later workflows of the same group are skipped
			// by the caller.
			addedAlreadyGroup.add(wfDataUser.getWorkflowGroupName());
			Element groupElement = root.addElement("Group");

			// get the localized group name
			String workflowGrpLangName = myWorkflowGroups.get(wfDataUser.getWorkflowGroupName().toLowerCase() + "@@@" + wfDataUser.getUser().toLowerCase() + "@@@" + wfDataUser.getWorkflowType()).getLanguageWorkflowGroupNames()
					.get(lang);

				// Falls back to the plain group name when no localized name exists for the
				// language.
				addElement(groupElement, getHref(url, wfDataUser.getWorkflowGroupName(), lang), workflowGrpLangName != null ? workflowGrpLangName : wfDataUser.getWorkflowGroupName());

			// Business Process Center: add the workflow's user or group to the group element
			if (ServerConfiguration.getPortalServerType().equalsIgnoreCase("Business Process Center") && !isProcessEngineUser) {
				// For the portal server type named in the check, and not for process engine users,
				// the owner is added as "user" or "group".
				addUserOrGroup(wfDataUser.getWorkflowNameObject().getName(), groupElement);
			}
		} else {

			Element processElement = root.addElement("Process");
			// The localized workflow name is used when present, else the plain name.
			String workflowLangName = wfDataUser.getLanguageWorkflowNames().get(lang);

			addElement(processElement, getHref(url, wfDataUser.getWorkflowNameObject().getName(), lang),
					workflowLangName != null ? workflowLangName : wfDataUser.getWorkflowNameObject().getName());

			// Business Process Center: add the workflow's user or group to the process element
			if (ServerConfiguration.getPortalServerType().equalsIgnoreCase("Business Process Center") && !isProcessEngineUser) {
				addUserOrGroup(wfDataUser.getWorkflowNameObject().getName(), processElement);
			}

		}
		return false;
	}

	/**
	 * adds the user or group of the workflow as attribute to the given element
	 */
	private void addUserOrGroup(String workflowName, Element processElement) {

		// The owner is looked up through the controller's engine. If the owner is neither a known
		// user nor a known group, no attribute is added.
		WorkflowData wfData = IBISController.getInstance().getWorkflowEngine().getWorkflowData(workflowName);
		if (wfData != null) {
			String wfUserOrGroup = wfData.getUser();
			if (IBISUserEngine.getInstance().isUser(wfUserOrGroup)) {
				processElement.addAttribute("user", wfUserOrGroup);
			} else if (IBISUserEngine.getInstance().isUserGroup(wfUserOrGroup)) {
				processElement.addAttribute("group", wfUserOrGroup);
			}
		}
	}

	/**
	 * Drops any query string, appends the URL-encoded segment and the language. Example:
	 * "base/list?x=1", "My Flow", "en" gives "base/list/My+Flow?lang=en"; the language is not
	 * encoded.
	 */
	private String getHref(String url, String last, String lang) throws UnsupportedEncodingException {
		int end = url.indexOf('?');
		if (end == -1) {
			end = url.length();
		}
		return url.substring(0, end) + "/" + URLEncoder.encode(last, "UTF-8") + "?lang=" + lang;
	}

	private void addElement(final Element element, final String href, final String name) {
		Tracer.debug("addElement: element = " + element.getName() + "," + " " + " name = " + name + ", href = " + href);
		element.addAttribute("href", href);
		element.addAttribute("name", name);
	}

	/**
	 * With a request the roles come from the request; without one, all roles of the user are
	 * fetched. External errors become VelnonexException.
	 */
	public List<String> getPortalRoleList(String tenant, String portalUser, Request request) throws VelnonexException {
		try {
			List<String> userRoleList;
			// get the list of the roles, which the logged in user belongs to
			if (request != null) {
				userRoleList = ProcessUserSystemFactory
						.getInstance()
						.newInterface(tenant)
						.getProcessUserRole(request, portalUser);
			} else {
				userRoleList = ProcessUserSystemFactory
						.getInstance()
						.newInterface(tenant)
						.getAllRolesForUser(portalUser);
			}
			return userRoleList;
		} catch (VelnonexExternalException ex) {
			throw PortalUtil.convertToVelnonexException(ex);
		}
	}

	/**
	 * Entities whose user type is exactly "group" go to hierarchyGroup, all others to
	 * hierarchyUser.
	 */
	private void getHierarchyGroup(List<IBISUserEntity> hierarchy, List<String> hierarchyGroup,
			List<String> hierarchyUser) {
		for (IBISUserEntity entity : hierarchy) {
			if (entity.getUserType().equals("group")) {
				hierarchyGroup.add(entity.getUserName());
			} else {
				hierarchyUser.add(entity.getUserName());
			}
		}
	}

	/**
	 * Since && binds tighter than ||, the test reads (A and R) or (H and (R or G)). A: no groups
	 * requested or the owner is in one of them. R: the workflow's roles match. H: the owner is in
	 * the hierarchy. G: the group's roles match. The diagram type filter applies afterwards.
	 */
	private WorkflowData getWorkFlowDataForUser(List<String> hierarchyUser, List<String> hierarchyGroup,
			List<String> userRoleList, List<String> userGroup, List<String> diagramType, String wfNameLC) {

		if (myWorkflowsMain.contains(wfNameLC)) {
			WorkflowData wfData = getWorkflowData(wfNameLC);
			if (((userGroup.isEmpty() || checkForWorkflowUserInUserGroup(wfData.getUser(), userGroup)) && checkUserRole(wfData.getProcessRoles(), userRoleList))
					|| (hierarchyUser.contains(wfData.getUser()) || hierarchyGroup.contains(wfData.getUser()))
					&& (checkUserRole(wfData.getProcessRoles(), userRoleList) || checkUserRole(getOrCreateWorkflowGroupData(wfData).getProcessRoles(), userRoleList))) {
				if (diagramType.isEmpty() || diagramType.contains(wfData.getWorkflowType())) {
					return wfData;
				}
			}

		}
		return null;

	}

	/**
	 * Here the test reads (A or H) and (R or G), so group roles also count when the owner passes
	 * A. There is no diagram type filter.
	 */
	private WorkflowData getWorkFlowDataForUser(List<String> hierarchyUser, List<String> hierarchyGroup,
			List<String> userRoleList, List<String> userGroup, String wfNameLC) {

		if(myWorkflowsMain.contains(wfNameLC)) {
			WorkflowData wfData = getWorkflowData(wfNameLC);
			if (((userGroup.isEmpty() || checkForWorkflowUserInUserGroup(wfData.getUser(), userGroup))
					|| hierarchyUser.contains(wfData.getUser()) || hierarchyGroup.contains(wfData.getUser()))
				&& (checkUserRole(wfData.getProcessRoles(), userRoleList) || checkUserRole(getOrCreateWorkflowGroupData(wfData).getProcessRoles(), userRoleList))) {
				return wfData;
			}

		}
		return null;

	}

	private WorkflowData getWorkFlowDataForGroup(List<String> userRoleList, List<String> userGroup,
			List<String> diagramType, String wfNameLC) {
		if (myWorkflowsMain.contains(wfNameLC)) {
			WorkflowData wfData = getWorkflowData(wfNameLC);

			for (WorkflowGroupData wfGroupData : myWorkflowGroups.values()) {
				if (((wfData.getWorkflowGroupName().equalsIgnoreCase(wfGroupData.getWorkflowGroupName())
					&& wfData.getUser().equalsIgnoreCase(wfGroupData.getUser()) && wfData.getWorkflowType()
					.equalsIgnoreCase(wfGroupData.getWorkflowType())
					&& (userGroup.isEmpty() || checkForWorkflowUserInUserGroup(wfData.getUser(), userGroup))
				)

						|| userGroup.stream().anyMatch(wfData.getWorkflowGroupIdentifier().split("@@@")[1]::equalsIgnoreCase))


						&& (checkUserRole(wfData.getProcessRoles(), userRoleList) || checkUserRole(
								getOrCreateWorkflowGroupData(wfData).getProcessRoles(), userRoleList))) {

					// The type filter is applied inside the loop; a failing type simply lets the
					// loop try the next group entry.
					if (diagramType.isEmpty() || diagramType.contains(wfData.getWorkflowType())) {
						return wfData;
					}

				}
			}

		}
		return null;

	}

	/**
	 * True when the primary group of the named user equals a requested group, exactly, or a
	 * requested group is among its additional groups. Any exception, such as an unknown user,
	 * gives false.
	 */
	private boolean checkForWorkflowUserInUserGroup(String name, List<String> userGroup) {

		IBISInterfaceHandler handler = new IBISInterfaceHandler();
		String userGrp;
		try {
			IBISUserEntity user = handler.getUser(name);
			userGrp = user.getUserGroup();
			List<String> additionalGroup = user.getAdditionalUserGroups();
			Iterator<String> iterator = userGroup.iterator();
			while (iterator.hasNext()) {
				String grp = iterator.next();
				if (grp.equals(userGrp))
					return true;
				else if (additionalGroup.contains(grp))
					return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * True on the first role of roleList that the user holds; an empty list gives false.
	 */
	private boolean checkUserRole(List<String> roleList, List<String> userRoleList) {
		for (String roleName : roleList) {
			if (userRoleList.contains(roleName)) {
				Tracer.debugf("checkUserRole: found for role=%s", roleName);
				return true;
			}
		}
		return false;
	}

	/**
	 * add the workflows to the returnVector to be used in the client.
	 */
	public void addWorkflowPortalObjectList(Request request, List<String> returnVector, String portalUser, String tenant) throws VelnonexException {
		// Appends one UTF-8 string holding the XML of the user's visible workflows together with
		// all cached workflow groups.
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("addWorkflowPortalObjectList(portalUser=" + portalUser + ")");
		}

		Hashtable<String, WorkflowData> workflowTable = getWorkflowsForPortalUser(request, portalUser, tenant);

		returnVector.add(StringUtil.createStringUTF8(writeWorkflowAsXMLByteArray(workflowTable, myWorkflowGroups)));
	}

	public void getWorkflowInString(List<String> returnVector, Hashtable<String, WorkflowData> workflowTable) {
		// Serializes the given workflows together with all cached groups, not only the groups
		// those workflows use.
		returnVector.add(StringUtil.createStringUTF8((writeWorkflowAsXMLByteArray(workflowTable, myWorkflowGroups))));
	}

	/**
	 * returns a workflow given by wfData in xml format in a list containing only this one workflow
	 */
	public List<String> getWorkflowDataInString(final WorkflowData wfData) {
		// Wraps the single workflow in a container, so the XML carries no workflow groups.
		final WorkflowsAndGroupsContainer container = new WorkflowsAndGroupsContainer();
		container.addWorkflow(wfData);
		return convertWorkflowDataInString(container);
	}

	public List<String> convertWorkflowDataInString(final WorkflowsAndGroupsContainer container) {
		final List<String> returnVector = new ArrayList<>();
		// The result is a new list with exactly one XML string.
		returnVector.add(StringUtil.createStringUTF8(writeWorkflowAsXMLByteArray(container)));

		return returnVector;
	}

	public Hashtable<String, WorkflowData> addWorkflowPortalObjectListForAllRoles() throws VelnonexException {

		Tracer.debug("addWorkflowPortalObjectListForAllRoles(portalUser=)");

		// A null tenant is passed to the process user system.
		return getWorkflowsForPortalUserForAllRole(null);
	}

	/**
	 * add the workflows to the returnVector to be used in the client.
	 */
	public void addWorkflowPortalObjectListForUserGroup(Request request, List<String> returnVector, String portalUser,
			String tenant, List<String> userGroup, List<String> diagramType) throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("addWorkflowPortalObjectListForUserGroup(portalUser=" + portalUser + ")");
		}

		// The visible workflows are written as one XML string; groups are those in the container,
		// which this method does not add.
		final WorkflowsAndGroupsContainer container = getWorkflowsForPortalUserGroup(request, portalUser, tenant,
				userGroup, diagramType);

		returnVector.add(StringUtil.createStringUTF8(writeWorkflowAsXMLByteArray(container)));
	}

	public Hashtable<String, WorkflowGroupData> getWorkflowGroups() {
		// Returns the live table, so changes made by callers change the engine's state.
		return myWorkflowGroups;
	}

	public WorkflowGroupData getWorkflowGroupData(String wfGroupNameAndUserAndDiagramType) {
		// An unset key gives null.
		if (StringUtil.isNotSet(wfGroupNameAndUserAndDiagramType)) {
			Tracer.debug("getWorkflowGroupData: parameter is not set, returning null");
			return null;
		}

		// Lower-cases the complete key, type included, so it finds an entry only if the stored
		// identifier is lower case throughout.
		WorkflowGroupData workflowGroupData = myWorkflowGroups.get(wfGroupNameAndUserAndDiagramType.toLowerCase());
		if (workflowGroupData == null) {
			Tracer.warn("getWorkflowGroupData: workflowGroupData not found (wfGroupNameAndUserAndDiagramType='"
					+ wfGroupNameAndUserAndDiagramType + "')!");
		}
		return workflowGroupData;
	}

	public WorkflowGroupData getOrCreateWorkflowGroupData(WorkflowData workflowData) {
		// Never returns null. A missing group is built from the workflow but not stored, so every
		// call for it logs the error again and gets a fresh object.
		WorkflowGroupData workflowGroupData = myWorkflowGroups.get(workflowData.getWorkflowGroupIdentifier());
		if (workflowGroupData == null) {
			Tracer.error("getOrCreateWorkflowGroupData: WorkflowGroupData not found (WorkflowGroupIdentifier='"
					+ workflowData.getWorkflowGroupIdentifier()
					+ "')! Creating new WorkflowGroupData -> process roles and localized workflow group names will be lost.");
			workflowGroupData = new WorkflowGroupData(workflowData.getWorkflowGroupName(), workflowData.getUser(),
					workflowData.getWorkflowType(), null);
		}
		return workflowGroupData;
	}

	/**
	 * @param workflowName - the name of the workflow
	 * @return WorkflowData object from the active version cache if the workflow is found in the cached version table,
	 * null otherwise
	 */
	public WorkflowData getActiveWorkflowData(String workflowName) {
		// Null when no active version of the workflow is held.
		return activeWorkflows.getActiveWorkflowData(workflowName);
	}

	/**
	 * @param workflowName - the name of the workflow
	 * @return WorkflowData object from the active version cache if the workflow is found in the cached version table,
	 * head if not found
	 */
	public WorkflowData getActiveOrHeadWorkflowData(String workflowName) {
		// Active version first, then head data from myWorkflows.
		WorkflowData activeWorkflowData = activeWorkflows.getActiveWorkflowData(workflowName);
		if (activeWorkflowData != null) {
			return activeWorkflowData;
		} else {
			return getWorkflowData(workflowName);
		}
	}

	ActiveWorkflows getActiveWorkflows() {
		return activeWorkflows;
	}

	ActiveModules getActiveModules() {
		return activeModules;
	}

	public Hashtable<String, WorkflowData> getWorkflows() {
		// Live table, as with the other table getters.
		return myWorkflows;
	}

	public IBISWorkflowEngineLinks getWFLinks() {
		return myWFLinks;
	}

	/**
	 * @param workflowName (allowed to have a filepath)
	 * @param tagName
	 * @return WorkflowData object for the given tagName if the workflow is found, null otherwise
	 */
	public WorkflowData getWorkflowDataForTag(String workflowName, String tagName) {
		// Delegates with true, so a tag the workflow lacks falls back to its last version.
		return getWorkflowDataForTag(workflowName, tagName, true);
	}

	/**
	 * @param workflowNameString (allowed to have a filepath)
	 * @param tagName
	 * @param returnLastVersionIfNotFound
	 * @return WorkflowData object for the given tagName if the workflow is found, null otherwise
	 */
	public WorkflowData getWorkflowDataForTag(String workflowNameString, String tagName,
			boolean returnLastVersionIfNotFound) {
		// Resolution order: the active cache when the requested tag is the active tag, then head
		// for a null or "head" tag, otherwise the version the facade assigns to the tag. Example:
		// tag "release", active tag "test", facade version "4" gives version 4 with tag "release".
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getWorkflowDataForTag(workflowName=" + workflowNameString + ", tagName=" + tagName
					+ ", returnLastVersionIfNotFound=" + returnLastVersionIfNotFound + ")");
		}

		if (StringUtil.isNotSet(workflowNameString)) {
			Tracer.error("getWorkflowDataForTag: empty workflowName ... return null\n" + IBISTracer.getStackTrace());
			return null;
		}

		WorkflowData workflowData = null;

		// Built from the string, which may carry a file path.
		WorkflowName workflowName = new WorkflowName(workflowNameString);

		// try to read from cache
		String activeWorkflowTag = getActiveWorkflowTag(workflowName.getName());

		// Compared ignoring case; a null tag never uses the cache.
		if (tagName != null && activeWorkflowTag != null && activeWorkflowTag.equalsIgnoreCase(tagName)) {
			Tracer.debug("getWorkflowDataForTag: read workflowData for tagName and activeWorkflowTag from cache");
			workflowData = getActiveWorkflowData(workflowName.getName());
		}

		// read without cache
		if (workflowData == null) {
			// A head entry is required even for tagged requests, so a workflow missing from
			// myWorkflows gives null.
			WorkflowData tmpWFData = getWorkflowData(workflowName.getName());
			if (tmpWFData != null) {
				if (tagName == null || tagName.equalsIgnoreCase("head")) {
					workflowData = tmpWFData;
				} else {
					// The flag decides whether a missing tag yields the last version or null.
					String version = getAACModelDataFacade().getWorkflowVersionForTag(tmpWFData.getWorkflowNameObject(),
							tagName, returnLastVersionIfNotFound);

					if (version != null) {
						Tracer.debug("getWorkflowDataForTag: read workflowData for tagName without cache");
						workflowData = myVersionEngine.getWorkflowDataForVersionAndTag(workflowName, version, tagName);
					} else {
						Tracer.debug("getWorkflowDataForTag: version == null");
					}
				}
			} else {
				Tracer.debug("getWorkflowDataForTag: tmpWFData == null");
			}
		}

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getWorkflowDataForTag: return workflowData " + (workflowData != null ? "!=" : "==") + " null");
		}
		return workflowData;
	}

	/**
	 * @param workflowName (allowed to have a filepath)
	 * @param tagName
	 * @return WorkflowData object for the given tagName if the workflow is found, null otherwise
	 * @implSpec does not return the latest version if the tag is not found
	 */
	public WorkflowData getWorkflowDataForTagForExport(String workflowName, String tagName) {
		// Unlike getWorkflowDataForTag it skips the active cache and the head check and never
		// falls back to the last version.
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getWorkflowDataForTagForExport(workflowName=" + workflowName + ", tagName=" + tagName + ")");
		}

		if (StringUtil.isNotSet(workflowName)) {
			Tracer.debug("getWorkflowDataForTagForExport: invalid workflowName ... return null");
			return null;
		}

		WorkflowName diagramName = new WorkflowName(workflowName);
		String version = getAACModelDataFacade().getWorkflowVersionForTag(diagramName, tagName, false);
		if (version == null) {
			Tracer.debug("getWorkflowDataForTagForExport: version == null");
			return null;
		} else {
			return myVersionEngine.getWorkflowDataForVersionAndTag(diagramName, version, tagName);
		}
	}

	/**
	 * @param workflowName (allowed to have a filepath)
	 * @return WorkflowData the headData of this workflow
	 */
	public WorkflowData getWorkflowData(String workflowName) {
		// Unset names give null; others are lower-cased, so the lookup ignores case.
		if (StringUtil.isNotSet(workflowName)) {
			return null;
		}
		return myWorkflows.get(workflowName.toLowerCase());
	}

	/**
	 * @param variableName - the name of the variable
	 * @return the first WorkflowData object whose variable definitions contain the variable, null otherwise
	 */
	public WorkflowData getWorkflowDataForVariable(String variableName) {

		// Returns the first cached workflow declaring the variable; with several, which one is
		// first depends on Hashtable order.
		if (StringUtil.isNotSet(variableName)) {
			return null;
		}

		for (WorkflowData workflowData : myWorkflows.values()) {
			if (workflowData.getVariableDefinitions().containsVariableDefinition(variableName)) {
				return workflowData;
			}
		}
		return null;

	}

	/**
	 * @param uid the unique Id of a workflow
	 * @return WorkflowData object for the given uid, null otherwise
	 */
	public WorkflowData getWorkflowDataByUID(String uid) {

		// The uid is compared exactly.
		if (StringUtil.isNotSet(uid)) {
			return null;
		}

		for (WorkflowData workflowData : myWorkflows.values()) {
			if (workflowData.getWorkflowUId().equals(uid)) {
				return workflowData;
			}
		}
		return null;
	}

	/**
	 * @param pluginName
	 * @param userOrUserGroupName
	 * @return the modules as String, separated by @@@
	 */
	public String getModulesForPluginAsString(String pluginName, String userOrUserGroupName) {
		// create the moduleList as String, separated by @@@
		String moduleList = null;

		// The owner is compared exactly and the plugin ignoring case. Names are lower case and
		// joined with "@@@", for example "a@@@b"; null when there is no match.
		for (GlobalModuleData tmpModuleData : myModules.values()) {
			if (tmpModuleData.getUser().equals(userOrUserGroupName)
					&& tmpModuleData.getPluginName().equalsIgnoreCase(pluginName)) {
				// hashtable contains entries in this plugin!
				if (moduleList == null) {
					moduleList = tmpModuleData.getModuleNameObject().getNameLowerCase();
				} else {
					moduleList = moduleList + "@@@" + tmpModuleData.getModuleNameObject().getNameLowerCase();
				}
			}
		}

		return moduleList;
	}

	/**
	 * Same format, filtering by the plugin group the plugin engine reports for each module's
	 * plugin.
	 */
	public String getModulesForPluginGroupAsString(String pluginGroupName, String userOrUserGroupName)
	{
		String moduleList = null;
		
		for (GlobalModuleData tmpModuleData : myModules.values())
		{
			if (tmpModuleData.getUser().equals(userOrUserGroupName))
			{
				String tmpPluginGroup = ServerComponentRegistry.getInstance().getPluginEngine().getPluginGroup(tmpModuleData.getPluginName());
				if (tmpPluginGroup.equalsIgnoreCase(pluginGroupName))
				{
					if (moduleList == null)
					{
						moduleList = tmpModuleData.getModuleNameObject().getNameLowerCase();
					}
					else
					{
						moduleList += "@@@" + tmpModuleData.getModuleNameObject().getNameLowerCase();
					}
				}
			}
		}
		
		return moduleList;
	}

	/**
	 * Same format over every module owned by the user or group, exact owner match.
	 */
	public String getModulesForUserAsString(String userOrUserGroupName)
	{
		String moduleList = null;
		
		for (GlobalModuleData tmpModuleData : myModules.values())
		{
			if (tmpModuleData.getUser().equals(userOrUserGroupName))
			{
				if (moduleList == null)
				{
					moduleList = tmpModuleData.getModuleNameObject().getNameLowerCase();
				}
				else
				{
					moduleList += "@@@" + tmpModuleData.getModuleNameObject().getNameLowerCase();
				}
			}
		}
		
		return moduleList;
	}

	/**
	 * Filters only by plugin over myWorkflowConnectorModules; no user or group filter is applied.
	 */
	private ArrayList<GlobalModuleData> getModulesForWFCAndUserAndUserGroupList(String pluginName)
	{
		return getModulesForPluginListInternal(myWorkflowConnectorModules, pluginName);
	}

	/**
	 * Report Data Collector modules whose owner is in the given set, owner compared exactly.
	 */
	private Vector<GlobalModuleData> getModulesForRDCAndUserAndUserGroupList(String pluginName, Set<String> userAndUserGroups)
	{
		return getModulesForPluginAndUserAndUserGroupListInternal(myReportDataCollectorModules, pluginName, userAndUserGroups);
	}

	private Vector<GlobalModuleData> getModulesForPluginAndUserAndUserGroupList(String pluginName, Set<String> userAndUserGroups)
	{
		// Same filter over every cached module.
		return getModulesForPluginAndUserAndUserGroupListInternal(myModules.keySet(), pluginName, userAndUserGroups);
	}

	/**
	 * The plugin is compared ignoring case and the owner must be contained in the set,
	 * case-sensitive.
	 */
	private Vector<GlobalModuleData> getModulesForPluginAndUserAndUserGroupListInternal(Collection<String> moduleNames, String pluginName, Set<String> userAndUserGroups)
	{
		Vector<GlobalModuleData> moduleVector = new Vector<GlobalModuleData>();
		for (String moduleName : moduleNames)
		{
			GlobalModuleData tmpModuleData = getModuleData(moduleName);
			if (tmpModuleData != null)
			{
				if (tmpModuleData.getPluginName().equalsIgnoreCase(pluginName))
				{
					String tmpUserName = tmpModuleData.getUser();
					if (userAndUserGroups.contains(tmpUserName))
					{
						moduleVector.add(tmpModuleData);
					}
				}
			}
		}
		return moduleVector;
	}

	/**
	 * Plugin filter only, ignoring case, over the given names.
	 */
	private ArrayList<GlobalModuleData> getModulesForPluginListInternal(Collection<String> moduleNames, String pluginName)
	{
		ArrayList<GlobalModuleData> moduleVector = new ArrayList<GlobalModuleData>();
		for (String moduleName : moduleNames)
		{
			GlobalModuleData tmpModuleData = getModuleData(moduleName);
			if (tmpModuleData != null)
			{
				if (tmpModuleData.getPluginName().equalsIgnoreCase(pluginName))
				{
					moduleVector.add(tmpModuleData);
				}
			}
		}
		return moduleVector;
	}

	/**
	 * Returns null, not an empty set, for a non-admin caller; admins get every module of the
	 * plugin.
	 */
	private Set<GlobalModuleData> getModulesForPluginAndRootUser(String pluginName, boolean isAdminGroupUser)
	{
		if (isAdminGroupUser)
		{
			Collection<String> moduleNames = myModules.keySet();
			Set<GlobalModuleData> moduleList = new HashSet<GlobalModuleData>();
			for (String moduleName : moduleNames)
			{
				GlobalModuleData tmpModuleData = getModuleData(moduleName);
				if (tmpModuleData != null)
				{
					if (tmpModuleData.getPluginName().equalsIgnoreCase(pluginName))
					{
						moduleList.add(tmpModuleData);
					}
				}
			}
			return moduleList;
		}
		else
			return null;	
	}

	/**
	 * Every cached module of the plugin, ignoring case; the set is new and empty when none match.
	 */
	public Set<GlobalModuleData> getModulesForPlugin(String pluginName)
	{
		Collection<String> moduleNames = myModules.keySet();
		Set<GlobalModuleData> moduleList = new HashSet<GlobalModuleData>();
		for (String moduleName : moduleNames)
		{
			GlobalModuleData tmpModuleData = getModuleData(moduleName);
			if (tmpModuleData != null)
			{
				if (tmpModuleData.getPluginName().equalsIgnoreCase(pluginName))
				{
					moduleList.add(tmpModuleData);
				}
			}
		}
		return moduleList;
	}

	/**
	 * Besides Multiplexer and Demultiplexer it also returns Splitter modules; plugin names must
	 * match exactly. An unknown workflow gives an empty Vector.
	 */
	Vector<WorkflowModuleData> getAllMuxAndDemuxModulesFromWorkflow(String workflowName)
	{
		Vector<WorkflowModuleData> returnVector = new Vector<WorkflowModuleData>();
		
		WorkflowData wfData = getWorkflowData(workflowName);
		
		if (wfData != null)
		{
			Vector<WorkflowModuleData> tmpModuleList = wfData.getModuleList();
			for (int cnt=0;cnt < tmpModuleList.size();cnt++)
			{
				WorkflowModuleData tmpModuleData = tmpModuleList.elementAt(cnt);
				if (tmpModuleData.getPluginName().equals("Multiplexer") ||
					tmpModuleData.getPluginName().equals("Demultiplexer") ||
					tmpModuleData.getPluginName().equals("Splitter"))
				{
					returnVector.add(tmpModuleData);
				}
			}
		}
		else
		{
			if (Tracer.isDebugEnabled())
			{
				Tracer.debug("wfData == null");
			}
		}
		
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("getAllMuxDemuxAndSplitterModulesFromWorkflow -> " + returnVector.size() + " Mux/Demux/Splitter found in " + workflowName);
		}
		
		return returnVector;
	}

	/**
	 * Same filter on data the caller already holds, so renameModulesInWorkflow can work on the
	 * workflow it is changing.
	 */
	private Vector<WorkflowModuleData> getAllMuxDemuxAndSplitterModulesFromWorkflow(String workflowName, WorkflowData wfData)
	{
		Vector<WorkflowModuleData> returnVector = new Vector<WorkflowModuleData>();
		if (wfData != null)
		{
			Vector<WorkflowModuleData> tmpModuleList = wfData.getModuleList();
			for (int cnt=0;cnt < tmpModuleList.size();cnt++)
			{
				WorkflowModuleData tmpModuleData = tmpModuleList.elementAt(cnt);
				if (tmpModuleData.getPluginName().equals("Multiplexer") ||
					tmpModuleData.getPluginName().equals("Demultiplexer") ||
					tmpModuleData.getPluginName().equals("Splitter"))
				{
					returnVector.add(tmpModuleData);
				}
			}
		}
		else
		{
			if (Tracer.isDebugEnabled())
			{
				Tracer.debug("wfData == null");
			}
		}
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("getAllMuxDemuxAndSplitterModulesFromWorkflow -> " + returnVector.size() + " Mux/Demux/Splitter found in " + workflowName);
		}
		
		return returnVector;
	}

	/**
	 * Module names compare exactly, case included; the break adds each workflow once.
	 */
	public Vector<WorkflowData> getAllWorkflowsWithOneModule(String moduleName)
	{
		Vector<WorkflowData> wfVector = new Vector<WorkflowData>();
		
		for (WorkflowData tmpWFData : myWorkflows.values())
		{
			Vector<WorkflowModuleData> tmpModuleList = tmpWFData.getModuleList();
			for (int cnt=0;cnt < tmpModuleList.size();cnt++)
			{
				WorkflowModuleData tmpModuleData = tmpModuleList.elementAt(cnt);
				if (tmpModuleData.getModuleName().equals(moduleName))
				{
					wfVector.add(tmpWFData);
					break;
				}
			}
		}
		
		return wfVector;
	}

	/**
	 * Only Multiplexer and Demultiplexer count here, not Splitter.
	 */
	Vector<WorkflowData> getAllWorkflowsWithMuxAndDemux()
	{
		Vector<WorkflowData> wfVector = new Vector<WorkflowData>();
		
		for (WorkflowData tmpWFData : myWorkflows.values())
		{
			Vector<WorkflowModuleData> tmpModuleList = tmpWFData.getModuleList();
			for (int cnt=0;cnt < tmpModuleList.size();cnt++)
			{
				WorkflowModuleData tmpModuleData = tmpModuleList.elementAt(cnt);
				if (tmpModuleData.getPluginName().equals("Multiplexer") ||
					tmpModuleData.getPluginName().equals("Demultiplexer"))
				{
					wfVector.add(tmpWFData);
					break;
				}
			}
		}
		
		return wfVector;
	}

	/**
	 * Builds a set of the user, its groups and users, and its own group, then returns every cached
	 * workflow whose owner is in that set.
	 */
	public Vector<WorkflowData> getWorkflowsForUserAndContainedGroupsAndUsers(String userName)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("getWorkflowsForUserAndContainedGroupsAndUsers(userName=" + userName + ")");
		}
		
		Vector<WorkflowData> wfVector = new Vector<WorkflowData>();
		
		
		List<IBISUserEntity> userAndUsersGroupList = IBISUserEngine.getInstance().getUserAndGroupsListForUser(userName, true, true);
		if (userAndUsersGroupList.isEmpty())
		{
			// An empty result treats the name as a group and reads its members instead.
			userAndUsersGroupList = IBISUserEngine.getInstance().getUserAndGroupsListForGroup(userName);
		}
		
		Set<String> searchUserAndGroupSet = new HashSet<String>();
		for (IBISUserEntity tmpEntity : userAndUsersGroupList)
		{
			searchUserAndGroupSet.add(tmpEntity.getUserName());
		}
		searchUserAndGroupSet.add(userName);
		
		try
		{
			// Failures while reading the user's own group are ignored; the set then lacks that
			// group.
			IBISUserEntity tmpEntity = IBISUserEngine.getInstance().getUserOrUserGroup(userName);
			if (tmpEntity != null)
			{
				searchUserAndGroupSet.add(tmpEntity.getUserGroup());
			}
		}
		catch (Exception ex)
		{
			if (Tracer.isDebugEnabled())
			{
				Tracer.debug("Exception ignored ..", ex);
			}
		}
		
		for (WorkflowData tmpWFData : myWorkflows.values())
		{
			if (searchUserAndGroupSet.contains(tmpWFData.getUser()))
			{
				wfVector.add(tmpWFData);
			}
		}
		
		return wfVector;
	}

	/**
	 * Collects organigrams owned by the user or group, both compared ignoring case, and returns
	 * them as a parsed document without groups.
	 */
	public Document getAllOrganigramsForUserOrUserGroup(String userOrUserGroup) throws VelnonexException
	{
		Hashtable<String, WorkflowData> workflowTable = new Hashtable<String, WorkflowData>();
		for (WorkflowData tmpWFData : myWorkflows.values())
		{
			if (tmpWFData.getWorkflowType().equalsIgnoreCase("organigram"))
			{
				if (tmpWFData.getUser().equalsIgnoreCase(userOrUserGroup))
				{
					workflowTable.put(tmpWFData.getWorkflowNameObject().getNameLowerCase(), tmpWFData);
				}
			}
		}
		return XmlUtil.getDocument(writeWorkflowAsXMLByteArray(workflowTable, new Hashtable<String, WorkflowGroupData>()));
	}

	/**
	 * Exact owner match.
	 */
	public Vector<WorkflowData> getWorkflowsForUserOrUserGroup(String userOrUserGroupName)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("getWorkflowsForUserOrUserGroup: ");
		}
		Collection<WorkflowData> workflowsList = myWorkflows.values();
		Vector<WorkflowData> wfVector = new Vector<WorkflowData>();
		for (WorkflowData workflowData : workflowsList) 
		{
			if (workflowData.getUser().equals(userOrUserGroupName))
			{
				wfVector.add(workflowData);
			}
		}
		return wfVector;
	}

	/**
	 * Administrators, meaning user "root" or role "System Administrator" ignoring case, get every
	 * workflow; others only those whose owner is in the set. Keys are original-case names, unlike
	 * myWorkflows.
	 */
	public Hashtable<String, WorkflowData> getWorkflowDataForUserAndUserGroup(Hashtable<String, WorkflowData> workflowTable, Set<String> userAndUsergroups, String currentUser, String userRole)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("getWorkflowDataForUserAndUserGroup: ");
		}
		Collection<WorkflowData> workflowsList = myWorkflows.values();
		if ("root".equalsIgnoreCase(currentUser) || "System Administrator".equalsIgnoreCase(userRole))
		{
			for (WorkflowData workflowData : workflowsList) 
			{
				workflowTable.put(workflowData.getWorkflowName(), workflowData);
			}
		}
		else
		{
			for (WorkflowData workflowData : workflowsList) 
			{
				if (userAndUsergroups.contains(workflowData.getUser()))
				{
					workflowTable.put(workflowData.getWorkflowName(), workflowData);
				}
			}
		}
		
		return workflowTable;
	}

	/**
	 * Administrators get all modules, while others get modules of their owners, with Report
	 * Generator modules left out.
	 */
	public Hashtable<ModuleName, GlobalModuleData> getModuleDataForUserAndUserGroup(Hashtable<ModuleName, GlobalModuleData> moduleTable, Set<String> userAndUsergroups, String currentUser, String userRole)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("getModuleDataForUserAndUserGroup: ");
		}
		Collection<GlobalModuleData> modulessList = myModules.values();
		if ("root".equalsIgnoreCase(currentUser) ||
			"System Administrator".equalsIgnoreCase(userRole))
		{
			for (GlobalModuleData moduleData : modulessList) 
			{
				moduleTable.put(moduleData.getModuleNameObject(), moduleData);
			}
		}
		else
		{
			for (GlobalModuleData moduleData : modulessList) 
			{
				if (userAndUsergroups.contains(moduleData.getUser()) && !"Report Generator".equals(moduleData.getPluginName()))
				{
					moduleTable.put(moduleData.getModuleNameObject(), moduleData);
				}
			}
		}
		
		return moduleTable;
	}

	public Vector<String> getWorkflowNamesLowerCase()
	{
		// A copy, so callers may change it freely.
		return new Vector<String>(myWorkflows.keySet());
	}

	public Vector<WorkflowData> getAllWorkflows()
	{
		return new Vector<WorkflowData>(myWorkflows.values());
	}

	public Vector<WorkflowData> getAllActiveOrHeadWorkflows()
	{
		// Starts from a copy of the head table and overlays the active table, so an active entry
		// replaces a head entry with the same key.
		Hashtable<String,WorkflowData> myWorkflowsCopy = new Hashtable<String,WorkflowData>(myWorkflows);
		myWorkflowsCopy.putAll(getActiveWorkflows().getActiveWorkflows());
		return new Vector<WorkflowData>(myWorkflowsCopy.values());
	}

	/**
	 * Uses the active version when the requested tag is the active one; otherwise
	 * getWorkflowDataForTag, which may fall back to the last version.
	 */
	public WorkflowModuleData getModuleDataForWorkflowAndModuleIdForTag(String workflowName, String moduleId, boolean isLocalTestMode, Vector<WorkflowModuleData> moduleList, String tagName)
	{
		WorkflowData workflowData;
		String activeWorkflowTag = getActiveWorkflowTag(workflowName);
		if (activeWorkflowTag != null && activeWorkflowTag.equalsIgnoreCase(tagName))
		{
			workflowData = getActiveWorkflowData(workflowName);
		}
		else
		{
			workflowData = getWorkflowDataForTag(workflowName, tagName);
		}
		return getModuleDataForWorkflowAndModuleIdInternal(workflowName, workflowData, moduleId, isLocalTestMode, moduleList);
	}

	public WorkflowModuleData getModuleDataForWorkflowDataAndModuleId(String workflowName, WorkflowData workflowData, String moduleId, Vector<WorkflowModuleData> moduleList)
	{
		return getModuleDataForWorkflowAndModuleIdInternal(workflowName, workflowData, moduleId, false, moduleList);
	}

	/**
	 * The workflow name must not be null, since it is lower-cased directly.
	 */
	public WorkflowModuleData getModuleDataForWorkflowAndModuleId(String workflowName, String moduleId, boolean isLocalTestMode, Vector<WorkflowModuleData> moduleList)
	{
		WorkflowData sData = myWorkflows.get(workflowName.toLowerCase());
		return getModuleDataForWorkflowAndModuleIdInternal(workflowName, sData, moduleId, isLocalTestMode, moduleList);
	}

	/**
	 * Search order: the caller's local test modules by id ignoring case when in test mode, then
	 * the workflow's modules by exact id, then loop frames.
	 */
	private WorkflowModuleData getModuleDataForWorkflowAndModuleIdInternal(String workflowName, WorkflowData sData, String moduleId, boolean isLocalTestMode, Vector<WorkflowModuleData> moduleList)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("getModuleDataForWorkflowAndModuleIdInternal(workflowName=" + workflowName + ", moduleId=" + moduleId + ", isLocalTestMode=" + isLocalTestMode + ")");
		}
		
		// Test mode without a list skips straight to the workflow.
		if (isLocalTestMode && (moduleList != null))
		{
			Enumeration<WorkflowModuleData> enumList = moduleList.elements();
			while (enumList.hasMoreElements())
			{
				WorkflowModuleData tmpModuleData = enumList.nextElement();
				if (Tracer.isDebugEnabled())
				{
					Tracer.debug("...) found local testModuleName ... " + tmpModuleData.getModuleName() + ", moduleId=" + tmpModuleData.getModuleId());
				}
				if (tmpModuleData.getModuleId().equalsIgnoreCase(moduleId))
				{
					return tmpModuleData;
				}
			}
			if (Tracer.isDebugEnabled())
			{
				Tracer.debug("moduleId not found in local test modules");
			}
		}
		
		if (sData != null)
		{
			Vector<WorkflowModuleData> moduleVector = sData.getModuleList();
			for (int cnt=0; cnt < moduleVector.size(); cnt++)
			{
				WorkflowModuleData moduleData = moduleVector.elementAt(cnt);
				
				String tmpModuleId = moduleData.getModuleId();
				
				if (tmpModuleId.equals(moduleId))
				{
					if (Tracer.isDebugEnabled())
					{
						Tracer.debug(cnt + ".) found moduleName ... " + moduleData.getModuleName());
					}
					
					return moduleData;
				}
			}
			
			// not in the workflow's own module list: look inside its workflow frames
			WorkflowModuleData frameModuleData = getModuleDataForWorkflowFrame(sData, moduleId);
			if (frameModuleData != null)
			{
				return frameModuleData;
			}
		
		}
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("getModuleDataForWorkflowAndModuleIdInternal: module not found ...");
		}
		return null;
	}

	/**
	 * Returns the modules whose outgoing id table has a key equal to moduleId, in other words the
	 * modules feeding it, plus inputs that come through end-loop and begin frames of the given
	 * container.
	 */
	public Vector<WorkflowModuleData> getInputModulesForMultiplexerWorkflow(WorkflowData workflowData, String moduleId, WorkflowFrameModulesContainer workflowFrameModulesContainer)
	{
		if (workflowData == null)
		{
			if (Tracer.isDebugEnabled())
			{
				Tracer.debug("getInputModulesForMultiplexerWorkflow: workflowData == null");
			}
			// A null workflow gives an empty Vector, not null.
			return new Vector<WorkflowModuleData>();
		}
		Tracer.debug("getInputModulesForMultiplexerWorkflow(moduleId=" + moduleId + " ...)");
		Vector<WorkflowModuleData> returnVector = new Vector<WorkflowModuleData>();
		
		Vector<WorkflowModuleData> moduleVector = workflowData.getModuleList(); 

		for (int cnt = 0; cnt < moduleVector.size(); cnt++)
		{
			WorkflowModuleData moduleData = moduleVector.get(cnt);
			if (Tracer.isDebugEnabled())
			{
				Tracer.debug(cnt + ".) getInputModulesForMultiplexerWorkflow -> moduleName=" + moduleData.getModuleName());
			}
			Enumeration<String> outKeys = moduleData.getModuleOutIds().keys();
			while (outKeys.hasMoreElements())
			{
				String objectOutKey = outKeys.nextElement();
				if (Tracer.isDebugEnabled())
				{
					Tracer.debug("Found objectOutKey -> " + objectOutKey);
				}
				if (objectOutKey.equals(moduleId))
				{
					if (Tracer.isDebugEnabled())
					{
						Tracer.debug(cnt + ".)...found input connector=" + moduleData.getModuleName());
					}
					returnVector.addElement(moduleData);
				}		
			}
		}
		
		// Frame inputs are added only when the container holds loop modules.
		if (!workflowFrameModulesContainer.getLoopModuleOutputList().isEmpty())
		{
			IBISDemultiplexerHelper.getInputModulesForMultiplexerFromEndLoops(returnVector, moduleId, workflowFrameModulesContainer);
		}

		if (!workflowFrameModulesContainer.getLoopModuleInputList().isEmpty())
		{
			IBISDemultiplexerHelper.getInputModulesForMultiplexerFromBeginIf(returnVector, moduleId, workflowFrameModulesContainer);
		}

		return returnVector;
	}

	/**
	 * Parses the file, reads the module structure as user "root", and writes the modules back as
	 * XML. A write failure is logged and gives null.
	 */
	public byte[] getLicensedModules(String fileName) throws VelnonexException
	{
		if(Tracer.isDebugEnabled())
			Tracer.debug("getLicensedModules ---> fileName = "+fileName );
		byte[] returnXML = null;
		
		org.w3c.dom.Document document = IBISFileHandler.parseXMLFile(fileName);
		boolean initFlag = true;
		boolean initSystemConnectors = true;
		
		Hashtable<String, GlobalModuleData > moduleTable = myHelper.readModuleStructure(IBISUserEngine.getInstance().getUserWithCheck("root"),document.getDocumentElement(), initFlag, initSystemConnectors);
		try
		{
			IBISModuleXMLWriter ibisModuleXMLWriter = new IBISModuleXMLWriter();
			returnXML = ibisModuleXMLWriter.writeModulesAsXMLByteArray(moduleTable.values());
		}
		catch (Exception ex)
		{
			Tracer.warn("Exception ignored within writeModuleAsXMLByteArray in getLicensedModules", ex);
		}
		return returnXML;
	}

	public SystemConnections getSystemConnections() {
		return systemConnections;
	}

	public SystemUserToWorkflowMap getSystemUserToWorkflowMap() {
		return systemUserToWorkflowMap;
	}

	public SystemUserToModuleMap getSystemUserToModuleMap() {
		return systemUserToModuleMap;
	}

	/**
	 * Returns the IBISVersionEngine
	 * 
	 * @return IBISVersionEngine object
	 */
	public IBISVersionEngine getVersionEngine() {
		return myVersionEngine;
	}

	/**
	 * Returns the IBISWorkflowEngineHelper
	 * 
	 * @return IBISWorkflowEngineHelper object
	 */
	public IBISWorkflowEngineHelper getHelper() {
		return myHelper;
	}

	public IBISWorkflowEngineHelper2 getHelper2() {
		return myHelper2;
	}

	/**
	 * Returns the IBISWorkflowEngineLinks
	 * 
	 * @return IBISWorkflowEngineLinks object
	 */
	public IBISWorkflowEngineLinks getLinksHelper() {
		return myWFLinks;
	}

	/**
	 * writes the module table to a xml format specified by
	 * the IBISModuleXMLWriter
	 * 
	 * @param moduleTable the module table
	 * 
	 * @return the xml as byte array
	 * 
	 * @see IBISModuleXMLWriter
	 */
	@Deprecated
	public static byte[] writeModuleXMLAsByteArray(Map<String, GlobalModuleData> moduleTable) {
	    if (Tracer.isDebugEnabled()) {
		Tracer.debug("writeModuleXMLAsByteArray ---> moduleTable.size()=" + moduleTable.size());
	    }
	    
	    IBISModuleXMLWriter ibisModuleXMLWriter = new IBISModuleXMLWriter();
	    return ibisModuleXMLWriter.writeModulesAsXMLByteArray(moduleTable);
	}

	/**
	 * writes the workflow/workflowgroup table to a xml format
	 * 
	 * @param workflowDir workflow directory
	 * @param workflowTable workflow table
	 * @param workflowGroupDataTable the workflow group table
	 */
	@Deprecated
	public static void writeWorkflowAsXMLFile(String workflowDir, Hashtable<String, WorkflowData> workflowTable, Hashtable<String, WorkflowGroupData> workflowGroupDataTable) {
	    // Errors while saving are logged and swallowed, so callers get no sign of failure.
	    if (Tracer.isDebugEnabled()) {
		Tracer.debug("writeWorkflowAsXMLFile");
	    }
	    try {
		IOWorkflow ioWorkflow = IOFactory.createIoWorkflow();
		ioWorkflow.saveWorkflow(workflowDir, writeWorkflowAsXMLByteArray(workflowTable, workflowGroupDataTable));
	    } catch (Exception ex) {
		Tracer.error("Exception ignored within writeWorkflowAsXMLFile ...", ex);
	    }
	}

	/**
	 * writes the workflow/workflowgroup table to a xml format
	 * 
	 * @param workflowTable workflow table
	 * @param workflowGroupDataTable workflow group table
	 * 
	 * @return the xml as byte array
	 */
	@Deprecated
	public static byte[] writeWorkflowAsXMLByteArray(Hashtable<String, WorkflowData> workflowTable, Hashtable<String, WorkflowGroupData> workflowGroupDataTable) {
	    // Static, so the engine passed on is the one the controller holds.
	    return IBISWorkflowEngineHelper.writeWorkflowAsXMLByteArray(workflowTable, workflowGroupDataTable,IBISController.getInstance().getWorkflowEngine());
	}

	/**
	 * Method writes IBISGlobalVariableData objects as XML in an OutputStream
	 * 
	 * @param globalVariables - the container with all the GlobalVariables
	 * 
	 * @return byte[]-Array with XML-Data
	 * 
	 */
	public static byte[] writeGlobalVariablesAsXMLByteArray(GlobalVariableContainer globalVariables) {
		// Writes each global variable as a "Variable" element with name, type, flags, optional
		// fixed value, group restriction and the lists of modules using it, then serializes as
		// UTF-8.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		org.w3c.dom.Document document = new DocumentImpl();
		org.w3c.dom.Element rootNode = document.createElement("GlobalVariables");
		
		Collection<GlobalVariableDefinition> globalVariablesData = globalVariables.getGlobalVariableDataMap().values();
		for (GlobalVariableDefinition globalVariableDefinition : globalVariablesData) {
			org.w3c.dom.Element varElement = XmlW3CUtil.addNewElement(rootNode, "Variable");
			// Declares the namespace of the variable's type on its element, so the QName written
			// in "type" resolves.
			XmlW3CUtil.addNamespace(varElement, globalVariableDefinition.getGlobalVariableType().getTypeName().getPrefix(), globalVariableDefinition.getGlobalVariableType().getTypeName().getNamespaceURI());
			varElement.setAttribute("name", globalVariableDefinition.getGlobalVariableName().toString());
			//serialize type
			switch (globalVariableDefinition.getGlobalVariableType().getKind()) {
			// Schema types write the type and, when present, the simple type base.
			case SchemaType:
				varElement.setAttribute("type", XmlUtil.getQNameString(globalVariableDefinition.getGlobalVariableType().getTypeName()));
				if(globalVariableDefinition.getGlobalVariableType() instanceof SchemaType
						&& ((SchemaType) globalVariableDefinition.getGlobalVariableType()).getSimpleTypeBaseType() != null) {
					varElement.setAttribute("simpleTypeBaseType", XmlUtil.getQNameString(((SchemaType) globalVariableDefinition.getGlobalVariableType()).getSimpleTypeBaseType()));
				}
				break;
			// Schema elements write only the type; other kinds get no type attribute.
			case SchemaElement:
				varElement.setAttribute("type", XmlUtil.getQNameString(globalVariableDefinition.getGlobalVariableType().getTypeName()));
				break;
			default:
				break;
			}
			varElement.setAttribute("comment", globalVariableDefinition.getGlobalVariableComment());
			varElement.setAttribute("isGlobalVariable", "true");
			varElement.setAttribute("isOutputVariable", String.valueOf(globalVariableDefinition.isOutputVariable()));
			varElement.setAttribute("isInputVariable", String.valueOf(globalVariableDefinition.isInputVariable()));
			
			// The fixed value element is converted from dom4j into a child node of this document.
			if (globalVariableDefinition.getHasFixedValue()) {
				varElement.setAttribute("isFixedValue", "true");
				Element defaultValueDom4JElement = globalVariableDefinition.getConstantValueDom4JElement();
				if (defaultValueDom4JElement!=null) {
				    varElement.appendChild(XmlW3CUtil.toW3CNode(defaultValueDom4JElement, true, document));
				}
			}
			
			// add WorkflowGroup information to GlobalVariable
			if(globalVariableDefinition.isRestrictedByWFG()) {
				varElement.setAttribute("isRestrictedByWFG", "true");
				varElement.setAttribute("workFlowGroupName", globalVariableDefinition.getWorkFlowGroupName());
			}
			
			// save comma separated list of the modules using the variable
			String moduleNames = "";
			// Joins with a leading comma that is stripped afterwards. Example: ["A","B"] gives
			// ",A,B" and then "A,B"; an empty list writes no attribute.
			for (String moduleName : globalVariableDefinition.getUsedInModulesNames()) {
				moduleNames = moduleNames.concat(","+moduleName);
			}
			if (StringUtil.isSet(moduleNames)) {
				moduleNames = moduleNames.substring(1);
				varElement.setAttribute("usedInModuleNames", moduleNames);
			}
			
			// save comma separated list of the modules the variable is used within
			moduleNames = "";
	            // A null list writes an empty attribute, while an empty list writes none.
	            if(globalVariableDefinition.getUsedWithInModules() != null){
	                for (String moduleName : globalVariableDefinition.getUsedWithInModules()) {
	                    moduleNames = moduleNames.concat(","+moduleName);
	                }
	                if (StringUtil.isSet(moduleNames)) {
	                    moduleNames = moduleNames.substring(1);
	                    varElement.setAttribute("usedWithInModule", moduleNames);
	                }
	            }else{
	                    varElement.setAttribute("usedWithInModule", "");
	            }
			
			varElement.setAttribute("isUsedInLocalWorkflow", globalVariableDefinition.getisUsedInLocalWorkflow());
		}
		
		// The root is attached after all variables were built.
		document.appendChild(rootNode);
		
		if (document != null) {
			IBISFileHandler.writeDefaultXMLUTF8(document, baos, true);
		}
		return baos.toByteArray();
	}

	/**
	 * Writes Workflows and Groups to XML.
	 * 
	 * @param workflowsAndGroups
	 * @return the workflows as an XML representation
	 */
	public static byte[] writeWorkflowAsXMLByteArray(WorkflowsAndGroupsContainer workflowsAndGroups) {
	    // Uses the controller's engine for writing.
	    return IBISWorkflowEngineHelper.writeWorkflowAsXMLByteArray(workflowsAndGroups,IBISController.getInstance().getWorkflowEngine());
	}

	/**
	 * reads the modules from an inputstream
	 * 
	 * @param user user login
	 * @param inStream the input stream
	 * @param initSystemConnectors true if the system connectors should be initialized 
	 * 
	 * @return the hashtable with GlobalModuleData objects
	 * 
	 * @throws VelnonexException
	 */
	public Hashtable<String, GlobalModuleData> readModuleDataFromInputStream(String user, InputStream inStream, boolean initSystemConnectors) throws VelnonexException {
	    // Parses module XML from the stream and reads module structures for the given user, or for
	    // null when no user is set.
	    if (Tracer.isDebugEnabled()) {
		Tracer.debug("readModuleDataFromInputStream(user=" + user + ", initSystemConnectors=" + initSystemConnectors + ")");
	    }
	    
		org.w3c.dom.Document updateDocument = null;
		try {
			InputSource inputSource = new InputSource(inStream);
			DOMParser parser = new DOMParser();
			// do not resolve external entities or load external DTDs
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser.parse(inputSource);
			updateDocument = parser.getDocument();
		} catch (Exception e) {
			Tracer.error("Exception in readModuleDataFromInputStream", e);
			throw new VelnonexException("Error reading module data from InputStream", e);
		} finally {
			// The stream is closed in every case, so callers must not reuse it.
			CoreHelper.closeInputStream(inStream);
		}
		
		IBISUserEntity uEntity = null;
		if (StringUtil.isSet(user)) {
			uEntity = IBISUserEngine.getInstance().getUserOrUserGroup(user);
		}
		boolean initFlag = false;
		// The init flag is passed as false.
		return myHelper.readModuleStructure(uEntity, updateDocument.getDocumentElement(), false, initSystemConnectors);
	}

	public void readWorkflowDocument(String user, String userDir, org.w3c.dom.Document updateDocument, Hashtable<String, WorkflowData> workflowTable, Hashtable<String, WorkflowGroupData> workflowGroupDataTable, boolean initFlag) throws VelnonexException {
		// Delegates without tag, without writing a tag to versions and without a portal diagram
		// type.
		readWorkflowStructure(user, userDir, updateDocument.getDocumentElement(), workflowTable, workflowGroupDataTable, initFlag, null, false, null);
	}

	/**
	 * Parses a given XML element to workflows and workflow groups and puts
	 * them into the given tables.
	 * 
	 * @param user user login
	 * @param userDir the user directory
	 * @param wfXMLElement the xml element to parse
	 * @param workflowTable the workflow table
	 * @param workflowGroupDataTable the workflow group table
	 * @param initFlag initFlag
	 * @param tagName the tag name (only optional)
	 * @param writeTagNameToVersion true if the tag name must be written to the version
	 * @param portalDiagramType (optional)
	 * 
	 * @throws VelnonexException
	 */
	public void readWorkflowStructure(String user, String userDir, org.w3c.dom.Element wfXMLElement, Hashtable<String, WorkflowData> workflowTable, Hashtable<String, WorkflowGroupData> workflowGroupDataTable, boolean initFlag, String tagName, boolean writeTagNameToVersion, String portalDiagramType) throws VelnonexException {
	    // Fills the caller's tables with parsed and post-processed workflows and groups.
	    if (Tracer.isDebugEnabled()) {
		Tracer.debug("readWorkflowStructureInternal(... user="+user+", userDir="+userDir+", initFlag="+initFlag+", portalDiagramType="+portalDiagramType+", tagName="+tagName+")");
	    }
	    WorkflowsAndGroupsContainer parsedWorkflowsContainer = parseIBISWorkflowXMLElementWithPostProcessing(user, userDir, wfXMLElement, initFlag, tagName, writeTagNameToVersion);
		
		// Groups are keyed by identifier and workflows by lower-case name; existing keys are
		// overwritten.
		for(WorkflowGroupData workflowGroupData : parsedWorkflowsContainer.getWorkflowGroups()) {
			workflowGroupDataTable.put(
					workflowGroupData.getWorkflowGroupIdentifier(),
					workflowGroupData);
		}

		for(WorkflowData wfData : parsedWorkflowsContainer.getWorkflows()) {
			workflowTable.put(wfData.getWorkflowName().toLowerCase(), wfData);
		}
	}

	/**
	 * Copies workflows through an XML round trip, so the result shares no objects with the input,
	 * then checks that each technical workflow's modules exist.
	 */
	public WorkflowsAndGroupsContainer copyWorkflowTableBeforeUpdateWorkflows(Hashtable<String, WorkflowData> copyWorkflowTable, Hashtable<String, WorkflowGroupData> copyWorkflowGroupDataTable, IBISUserEntity uEntity) throws VelnonexException {
	    // the workflows are copied by writing them to XML and parsing them again
	    WorkflowsAndGroupsContainer parsedWorkflowsContainer = parseWorkflowsAndGroupsContainer(writeWorkflowAsXMLByteArray(copyWorkflowTable, copyWorkflowGroupDataTable), uEntity);
	    
	    checkIfContainedModulesExist(parsedWorkflowsContainer.getWorkflows());
	    
	    return parsedWorkflowsContainer;
	}

	/**
	 * Parses uploaded XML as new workflows of the user, with init flag true and no tag.
	 */
	public WorkflowsAndGroupsContainer parseWorkflowsAndGroupsContainer(byte[] uploadMessage, IBISUserEntity userEntity) throws VelnonexException {
		String userNameLC = userEntity.getUserName();
		// The directory comes from the event manager for this user name.
		String userDir = ServerComponentRegistry.getInstance().getEventManager().getUserOrUserGroupDir(userNameLC);
		
		// parse message
		org.w3c.dom.Document updateDocument = parseWorkflowXMLStream(new ByteArrayInputStream(uploadMessage));
		//	new workflows and workflow groups must not contain version and tag name
		return parseIBISWorkflowXMLElementWithPostProcessing(userNameLC, userDir, updateDocument.getDocumentElement(), true, null, false);
	}

	/**
	 * Parses the given XML element and post processes the parsed workflows.
	 * 
	 * @param user
	 * @param userDir
	 * @param wfXMLElement
	 * @param initFlag
	 * @param tagName
	 * @param writeTagNameToVersion
	 * @return the parsed workflows and workflow groups
	 * @throws VelnonexException
	 */
	WorkflowsAndGroupsContainer parseIBISWorkflowXMLElementWithPostProcessing(String user, String userDir, org.w3c.dom.Element wfXMLElement, boolean initFlag, String tagName, boolean writeTagNameToVersion) throws VelnonexException {
		// parse to WorkflowData objects
		IBISWorkflowXMLReader ibisWorkflowReader = new IBISWorkflowXMLReader(user, userDir, tagName, getWorkflowParsingErrorHandler());
		// The reader gets the user, directory, tag and the logging error handler.
		WorkflowsAndGroupsContainer parsedWorkflowsContainer = ibisWorkflowReader.parseIBISWorkflowElement(wfXMLElement);
		
		//migrate old organigram rules to new ones if necessary
		OrganigramRuleMigration.getInstance().migrateOrganigramRules(parsedWorkflowsContainer, user);
		
		
		// post process the parsed workflows
		for(WorkflowData wfData : parsedWorkflowsContainer.getWorkflows()) {
			// Post-processing runs after the organigram rule migration.
			postProcessWorkflowData(wfData, tagName, writeTagNameToVersion, initFlag);
		}
		
		
		return parsedWorkflowsContainer;
	}

	/**
	 * 
	 * @return an error handler which logs workflow read errors as system messages
	 */
	public static IBISWorkflowXMLReader.WorkflowParsingErrorHandler getWorkflowParsingErrorHandler() {
		// Each parsing error is logged as a system message of level ERROR and type
		// "workflow-read".
		return new IBISWorkflowXMLReader.WorkflowParsingErrorHandler() {
			@Override
			public void errorOccurred(Throwable t, String workflowName) {
				logWorkflowReadError(workflowName, 
						"Unable to extract workflow: " + t.getMessage(), 
						IBISController.getInstance());
			}
		};
	}

	/**
	 * Log the workflow reading error
	 * @param workflowName
	 * @param errorMessage
	 * @param parmController
	 */
	public static void logWorkflowReadError(String workflowName, String errorMessage, IBISController parmController) {
		// Without a controller nothing is logged.
		if(parmController != null) {
			parmController.getLoggerInstance().logSystemMessage(
					"ERROR", 
					workflowName, 
					"workflow-read", 
					errorMessage );
		}
	}

	/**
	 * Parses a stream to an DOM object
	 * 
	 * @param inStream the input stream
	 * 
	 * @return the xml as DOM object
	 * 
	 * @throws VelnonexException
	 */
	public org.w3c.dom.Document parseWorkflowXMLStream(InputStream inStream) throws VelnonexException {
		//read message data
		org.w3c.dom.Document updateDocument = null;
		// External entities and DTDs are disabled. The stream is closed in all cases and errors
		// become VelnonexException.
		try {
			InputSource inputSource = new InputSource(inStream);
			DOMParser parser = new DOMParser();
			// do not resolve external entities or load external DTDs
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser.parse(inputSource);
			updateDocument = parser.getDocument();
		} catch (Exception e) {
			Tracer.error("Exception in parseWorkflowXMLStream --> ", e);
			throw new VelnonexException("IError", e);
		} finally {
			CoreHelper.closeInputStream(inStream);
		}
		return updateDocument;
	}

	/**
	 * 
	 * @param propertyHandler the property handler holding the process roles
	 */
	public static void createRoleDirectory(IBISPropertyHandler propertyHandler) {
	    // Passes the "ProcessRole" property to the user engine.
	    Tracer.debug("createRoleDirectory");
	    if(propertyHandler != null) {
		IBISUserEngine.initializeTaskProcessRoles(propertyHandler.getProperty("ProcessRole"));
	    } else {
		Tracer.warn("createRoleDirectory: propertyHandler == null");
	    }
	}

	/**
	 * This method writes the incoming modulesTable into an XML byte array and parses that again to create new ModuleData objects.
	 * 
	 * @param copyNewModuleTable
	 * 		the moduleTable to be copied
	 * @param userEntity
	 * 		the userEntity of the session currently doing the update
	 * @param context
	 * 		the model change context
	 * @return
	 * 		the new module table containing copies of incoming ModuleData objects
	 * @throws VelnonexException
	 */
	Hashtable<String, GlobalModuleData> copyModuleTableBeforeUpdateModules(Hashtable<String, GlobalModuleData> copyNewModuleTable, IBISUserEntity userEntity, ModelChangeContext context) throws VelnonexException {
		// Copies modules through XML, like copyWorkflowTableBeforeUpdateWorkflows does for
		// workflows.
		byte[] uploadMessage = writeModuleXMLAsByteArray(copyNewModuleTable);
		return deserializeModuleDataObjects(userEntity, uploadMessage, context);
	}

        /**
         * Uses the registry's engine, with system connectors initialized.
         */
        public Hashtable<String, GlobalModuleData> deserializeModuleDataObjects(IBISUserEntity userEntity, byte[] uploadMessage, ModelChangeContext context) throws VelnonexException {
            ByteArrayInputStream inStream = new ByteArrayInputStream(uploadMessage);
            // read module data from the input stream
            return ServerComponentRegistry.getInstance().getWorkflowEngine().readModuleDataFromInputStream(userEntity.getUserName(), inStream, true);
        }

	/**
	 * Builds a "ModuleEvent" with "-1" in the position after the module name.
	 */
	static EventData createEventDataForUpdateModule(String eventType, GlobalModuleData moduleData, String additionalEventInfo, ClientUID clientUID) {
	    return new EventData("ModuleEvent", eventType, moduleData.getModuleName(), "-1", moduleData.getUser(), additionalEventInfo, clientUID);
	}

	/**
	 * write the information as audit log entry to the db
	 * 
	 * @param actionString the name/type of the action
	 * @param objectName the object name + version + tag name
	 * @param userName user login name
	 * @param suParentUserName su parent user name
	 * @param userGroupName user group name
	 * @param isOK true if last action was successfully
	 * @param ex the exception object (optional)
	 */
	void writeAuditLogEntry(String actionString, String objectName, String userName, String suParentUserName, String userGroupName, boolean isOK, VelnonexException ex) {
	    // Adds the group in double parentheses when it differs from the user. Example: "Flow",
	    // user "user1", group "group1" gives "Flow ((group1))".
	    String errorString = ex != null ? ex.getFormattedMessageForLog() : "";
	    String logObjectName = objectName;
	    
	    if (StringUtil.isSet(userGroupName) && (!userName.equalsIgnoreCase(userGroupName))) {
		logObjectName += " ((" + userGroupName + "))";
	    }
	    
		IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLog(
				actionString, logObjectName, System.currentTimeMillis(), isOK, errorString, userName, suParentUserName);
	}

        /**
	 * create an objectName information for the audit log
	 * 
	 * @param objectName the object name, optionally followed by "@@@" separated version and tag
	 * @param loginUserName user login name
	 * @param userOrUserGroupName the user or user group name
	 * 
	 * @return a objectName information string for the audit log
	 */
	String getObjectNameWithVersionAndTagForAuditLog(String objectName, String loginUserName, String userOrUserGroupName) {
	    // Turns "name@@@version@@@tag" into "name[version/tag]". Example: "Flow@@@3@@@rel" gives
	    // "Flow[3/rel]"; a name with only one separator is returned unchanged.
	    String returnName = objectName;
	    
	    int index1 = objectName.indexOf("@@@");
	    if (index1 != -1) {
		int index2 = objectName.indexOf("@@@", index1+3);
		
		int index3 = objectName.indexOf("@@@", index2+3);
		
		if (index3 == -1) {
		    index3 = objectName.length();
		}
		
		if (index2 != -1) {
		    // tag is available
		    returnName = objectName.substring(0, index1) + "[" + objectName.substring(index1+3, index2) + "/" + objectName.substring(index2+3, index3) + "]";
		} 
	    }
	    
	    // The owner is appended in double parentheses when it differs from the login user.
	    if (userOrUserGroupName != null && !loginUserName.equalsIgnoreCase(userOrUserGroupName)) {
		returnName += " ((" + userOrUserGroupName + "))";
	    }
	    
	    return returnName;
	}

        // ++ Helper Methods for HubShell system user handling

	/**
	 * returns the IBISPropertyHandler for a module
	 * 
	 * @param moduleData the module data
	 * 
	 * @return the property handler of the module
	 */
	public IBISPropertyHandler getPropertyHandlerForModule(GlobalModuleData moduleData) {
            // Head modules read current properties; others read those of their version.
            if (moduleData == null) {
		Tracer.error("getPropertyHandlerForModule: moduleData == null, nothing to do");
		return null;
	    }
	    
	    Tracer.debugf("getPropertyHandlerForModule: module = %s", moduleData);
	    
	    IBISPropertyHandler moduleProperties;
            if (moduleData.isHeadVersion()) {
                moduleProperties =  getAACModelDataFacade().getModuleProperties(moduleData.getModuleNameObject());
            } else {
                moduleProperties =  getAACModelDataFacade().getModulePropertiesForVersion(moduleData.getModuleNameObject(), moduleData.getVersion(), true);
            }
	
	    if(moduleProperties == null) {		
		Tracer.warn("getPropertyHandlerForModule: moduleProperties for module '" + moduleData.getModuleName() + "' not found (version: "+moduleData.getVersion()+")");
	    }
	    return moduleProperties;
	}

	/**
	 * return the user or user group name for a module
	 * 
	 * @param moduleData the module data
	 * 
	 * @return the user or user group name
	 */
	public String getUserOrUserGroupForModule(GlobalModuleData moduleData) {
	    // Falls back to the registered module's owner when the given one is unset or unknown; a
	    // null module gives "".
	    String userOrUserGroupName = "";
	    if (moduleData != null) {
		userOrUserGroupName = moduleData.getUser();
		
		// fall back to the registered module data if the user is missing or unknown
		if (StringUtil.isNotSet(userOrUserGroupName) || !IBISUserEngine.getInstance().isUserOrUserGroup(userOrUserGroupName)) {
		    GlobalModuleData globalModuleData = getModuleData(moduleData.getModuleName());
		    if (globalModuleData != null) {
			userOrUserGroupName = globalModuleData.getUser();
		    }
		}
	    } else if(Tracer.isDebugEnabled()) {
		Tracer.debug("getUserOrUserGroupForModule: moduleData == null, return empty string");
	    }
	    return userOrUserGroupName;
	}

	/**
	 * delete a system user which is registered for a module
	 * 
	 * @param moduleData the module data
	 * @param suParentUserName su parent user name
	 * @param systemUserToBeDeleted system user name String
	 * @param removeModule true if the system user must also be removed from the system user to workflow map
	 * @throws VelnonexException
	 */
	public void deleteSystemUser(GlobalModuleData moduleData, String suParentUserName, String systemUserToBeDeleted, boolean removeModule) throws VelnonexException {
	    // Removes the system user from the module map only when it is registered for this module;
	    // only the coordinator also deletes the user from the user engine.
	    if (moduleData == null) {
		if (Tracer.isDebugEnabled()) {
		    Tracer.debug("deleteSystemUser: moduleData == null, return");
		}
		return;
	    }
	    
	    String moduleNameLC = moduleData.getModuleName().toLowerCase();
	    String moduleOwnerUser = getUserOrUserGroupForModule(moduleData);
	    
	    if (Tracer.isDebugEnabled()) {
		Tracer.debug("deleteSystemUser: moduleOwnerUser=" + moduleOwnerUser +
			", systemUserToBeDeleted=" + systemUserToBeDeleted +
			", removeModule=" + removeModule +
			", moduleName=" + moduleNameLC + ")");
	    }
	    
	    // the module owner is used as login user of the model change context
	    String loginUser = moduleOwnerUser;
	    
	    // check first if this systemuser is really related to this module
	    String registeredSCModuleName = systemUserToModuleMap.getModuleForSystemUser(systemUserToBeDeleted);
	    if (registeredSCModuleName != null) {
		if (Tracer.isDebugEnabled()) {
		    Tracer.debug("deleteSystemUser: registeredSCModuleName="+registeredSCModuleName);
		}
		if (registeredSCModuleName.equalsIgnoreCase(moduleNameLC)) {
		    // remove the HubShell system user from the system user to module map
		    systemUserToModuleMap.removeSystemUser(systemUserToBeDeleted);
		    
		    if (isCoordinator()) {
			if (IBISUserEngine.getInstance().getUser(systemUserToBeDeleted) != null) {
			    UserDeleter userDeleter = new UserDeleter();
			    userDeleter.deleteUserOrUserGroup(suParentUserName, IBISUserEngine.getInstance().getUserOrUserGroup(systemUserToBeDeleted), new ModelChangeContext(loginUser));
			} else {
			    Tracer.warn("deleteSystemUser: systemUser '"+systemUserToBeDeleted+"' does not exist in UserEngine!");
			}
		    }
		} else {
		    Tracer.warn ("deleteSystemUser: internal error -> system user '"+systemUserToBeDeleted+"' is registered for another module");
		}
	    } else {
		Tracer.warn ("deleteSystemUser: systemUser '"+systemUserToBeDeleted+"' is not registered !");
	    }
	    
	    
	    // Removes from the workflow map whenever removeModule is true, regardless of the checks
	    // above.
	    if (removeModule) {
		// remove the HubShell system user from the system user to workflow map
		systemUserToWorkflowMap.removeSystemUser(systemUserToBeDeleted);
	    }
	    
	}

	public void addSystemUser(WorkflowModuleData moduleData, IBISPropertyHandler pHandler,
			String workflowName) throws VelnonexException
	{
		// A null module is ignored.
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

		// Missing properties are tolerated only for the plugin named in the check; every other
		// plugin fails.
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

		// The login property names the system user.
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

			// For a new login the module's old system user is first removed from the map, and by
			// the coordinator from the engine, then the new user is added.
			if ( userEngine.getUser(loginString) == null )
			{
				if ( Tracer.isDebugEnabled() )
				{
					Tracer.debug("addSystemUser: new loginString=" + loginString);
				}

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
				// An existing login already registered for another module is a conflict; otherwise
				// only the coordinator updates the password.
				String alreadyRegisteredModuleName = this.getSystemUserToModuleMap().getModuleForSystemUser(loginString);
				if ( Tracer.isDebugEnabled() )
				{
					Tracer.debug("alreadyRegisteredModuleName=" + alreadyRegisteredModuleName);
				}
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

			// Both maps are updated only without a conflict.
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
			// Any failure above ends in the same UserAlreadyRegistered exception as a real
			// conflict.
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
		// The data facade must be a CacheBasedDataFacade, or the cast throws ClassCastException.
		return ((CacheBasedDataFacade) ServerComponentRegistry.getInstance().getDataFacade())
				   .getCacheManager().isCoordinator();
	}

	public Vector<String> getWorkflowsAndConnectorsPerUser(String userName) throws VelnonexException
	{
		// Returns, for each visible technical workflow, its name, then its input module names,
		// then "@@@". Example: ["FlowA","In1","@@@","FlowB","@@@"].
		Tracer.debugf("getWorkflowsAndConnectorsPerUser: userName=%s", userName);

		Vector<String> returnVector = new Vector<String>();
		// The user must exist, since its group and role are read right away.
		IBISUserEntity userEntity = IBISUserEngine.getInstance().getUser(userName);
		String userGroup = userEntity.getUserGroup();

		String userRole = userEntity.getRole();
		Tracer.debugf("getWorkflowsAndConnectorsPerUser: Found user role=%s", userRole);

		// Profile rights decide whether the user's group and super group count as owners.
		boolean viewGroupWorkflows = ServerComponentRegistry.getInstance().
										 getProfileEngine().hasUseRightForViewingGroupWorkflows(userRole);
		boolean viewSuperGroupWorkflows = ServerComponentRegistry.getInstance().
											  getProfileEngine().hasUseRightForViewingSuperGroupWorkflows(userRole);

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
		// Checks technical workflows only, skipping "Image" modules; the first missing module
		// throws WrongWorkflowConfiguration.
		for ( WorkflowData workflowData : workflows )
		{
			if ( (workflowData != null) && workflowData.getWorkflowType().equalsIgnoreCase("technical") )
			{
				for ( WorkflowModuleData wfModuleData : workflowData.getModuleList() )
				{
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
		// Applies module renames to the stored properties of one Multiplexer or Demultiplexer
		// module.
		if ( Tracer.isDebugEnabled() )
		{
			Tracer.debug("renameModuleNamesForMuxOrDemux(moduleName=" + moduleName.getName() +
				", moduleId=" + moduleId + ", pluginName=" + pluginName + ")");
		}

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

		// Properties are written back and recorded only when something changed.
		boolean propertiesChanged =
			renameModuleNameInMuxOrDemuxConfiguration(moduleProperties, listOfRenamedModules);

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
		// Renames keys of the form name(id). Example: "Mapper(7)" with "mapper" mapped to
		// "Mapper2" becomes "Mapper2(7)" with the same value.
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

			// The map is keyed by lower-case old names.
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

		// The "DefaultOutput" value is renamed the same way.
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
		// Names in the given map count as taken.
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
		// Tries candidates until one is free in the engine, ignoreNames and the imported keys.
		// Example: "Flow" tries "Flow-1", "Flow-2"; "Flow-1" tries "Flow-2", then "Flow-1-2",
		// "Flow-1-3".
		if ( Tracer.isDebugEnabled() )
		{
			Tracer.debug("generateNewUniqueName(oldName=" + oldName + ", isModuleName=" + isModuleName + ")");
		}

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
				tmpObject = getModuleData(newName);
			}
			else
			{
				tmpObject = getWorkflowData(newName);
			}

			String tempNewName = newName.toLowerCase();

			// ignoreNames and the imported keys must hold lower-case names, since the candidate is
			// lower-cased.
			if ( (tmpObject == null) && !ignoreNames.contains(tempNewName) &&
						 !importedWorkflowOrModuleKeys.contains(tempNewName) )
			{
				// The chosen name is added to ignoreNames, so later calls in the same batch skip
				// it.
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
		// Appends "new/old", separated by three spaces, once per new name.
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

	void renameModulesInWorkflow(String suParentUserName, WorkflowData wData, String oldName,
			String newName, Hashtable<String, String> listOfRenamedModules,
			ModelChangeContext context,
			Set<String> workflowsChangedDuringWorkflowOrModuleRename, boolean cleanCheckoutUser) throws VelnonexException
	{
		// Technical workflows rename the module in their list, in Mux/Demux/Splitter properties
		// and in loop frames; system diagrams rename resource links and rules.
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
					// The properties are changed in place and set back on the module.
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

			// Frames are set back only when changed.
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
			Map<String, List> rulesMap = new HashMap<String, List>();

			for ( WorkflowModuleData tmpModuleData : wData.getModuleList() )
			{
				if ( IBISWorkflowEngineLinks.isSystemDiagramExternalSystemOrVRSuiteModuleType(tmpModuleData) )
				{
					IBISPropertyHandler tmpPH = tmpModuleData.getWFModulePropertyHandler();
					if ( tmpPH != null )
					{
						// Resource links are a list of properties.
						ListProperty resourcesLinkedProperty = (ListProperty)tmpPH.get("ResourcesLinked");
						if (null != tmpPH.get("Rules")) {
							MapProperty rulesProperty = (MapProperty) tmpPH.get("Rules");

							// Rules are taken only for "Complex Lookup Table" resources.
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

								// A "Module" link equal to the old name, ignoring case, gets the
								// new name.
								if ( scLinkProperty.getName().equalsIgnoreCase("Module") &&
										 scLinkProperty.getStringValue().equalsIgnoreCase(oldName) )
								{
									scLinkProperty.setValue(newName);

									// Rules are keyed by the exact old name.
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

		// On change the workflow is copied via XML, updated without deleting, its old versions are
		// renamed and its name is recorded.
		if ( changedSomething )
		{
			// Example comment: "DefaultRenameModuleCheckinComment@@@New/Old@@@".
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

    /**
     * renames a module name if a module name is used inside the names of the Splitter or Mux or
     * inside some system properties
     *
     * @param propertyHandler
     * @param listOfRenamedModules
     * @param moduleData
     * @param checkInChangedComment
     * @param alreadyProcessedCheckInChangedComments
     * @return true -> something was changed, false -> there was not found one module name to be
     *         renamed
     */
    public boolean renameModuleNameForMuxDemuxSplitterInWF(IBISPropertyHandler propertyHandler,
            Hashtable<String, String> listOfRenamedModules, WorkflowModuleData moduleData, StringBuffer checkInChangedComment,
            Hashtable<String, String> alreadyProcessedCheckInChangedComments) {
        // Renames module references in property keys, property values, system property mapping
        // keys and data assignments.
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("renameModuleNameForMuxDemuxSplitterInWF(...)");
        }

        boolean changedSomething = false;
        for (String propertyName : propertyHandler.getPropertyNames()) {
            int indexIdString = propertyName.indexOf("(");

            // change the key properties
            if (indexIdString != -1) {
                // Keys name(id) are renamed as in the Mux/Demux configuration.
                String moduleName = propertyName.substring(0, indexIdString);

                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("renameModuleNameForMuxDemuxSplitterInWF: key=" + propertyName + ", moduleName=" + moduleName);
                }

                String tmpNewWFModuleName = listOfRenamedModules.get(moduleName.toLowerCase());
                if (tmpNewWFModuleName != null) {
                    String newKey = tmpNewWFModuleName + propertyName.substring(indexIdString);
                    String value = propertyHandler.getProperty(propertyName);

                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("renameModuleNameForMuxDemuxSplitterInWF: newKey=" + newKey + ", value=" + value);
                    }

                    propertyHandler.removeProperty(propertyName);
                    propertyHandler.setProperty(newKey, value);
                    if (!changedSomething) {
                        changedSomething = true;
                    }

                    updateCheckinChangedComment(tmpNewWFModuleName, moduleName, checkInChangedComment, alreadyProcessedCheckInChangedComments);
                }
            }

            // change the value properties
            String value = propertyHandler.getProperty(propertyName);
            // Values of the form name(id) are renamed too. Example: "Mapper(7)" gives
            // "Mapper2(7)".
            if (value != null) {
                indexIdString = value.indexOf("(");

                // change the value properties
                if (indexIdString != -1) {
                    String moduleName = value.substring(0, indexIdString);

                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("renameModuleNameForMuxDemuxSplitterInWF: value=" + value + ", moduleName=" + moduleName);
                    }

                    String tmpNewWFModuleName = listOfRenamedModules.get(moduleName.toLowerCase());
                    if (tmpNewWFModuleName != null) {
                        String newValue = tmpNewWFModuleName + value.substring(indexIdString);

                        if (Tracer.isDebugEnabled()) {
                            Tracer.debug("renameModuleNameForMuxDemuxSplitterInWF: key=" + propertyName + ", newValue=" + newValue);
                        }

                        propertyHandler.removeProperty(propertyName);
                        propertyHandler.setProperty(propertyName, newValue);
                        if (!changedSomething) {
                            changedSomething = true;
                        }

                        updateCheckinChangedComment(tmpNewWFModuleName, moduleName, checkInChangedComment,
                                alreadyProcessedCheckInChangedComments);
                    }
                }
            }
        }

        // change the system properties
        Map<String, I_WorkflowSystemPropertyMapping> workflowSystemPropertiesMap = moduleData.getSystemPropertiesMapping();
        if (workflowSystemPropertiesMap != null) {

            // A copy is iterated so the original map can be changed.
            Map<String, I_WorkflowSystemPropertyMapping> workingMap = new HashMap<String, I_WorkflowSystemPropertyMapping>();
            workingMap.putAll(workflowSystemPropertiesMap);
            Iterator<String> it = workingMap.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("renameModuleNameForMuxDemuxSplitterInWF: process WSP name=" + key);
                }

                int indexIdString = key.indexOf("(");
                if (indexIdString != -1) {
                    String moduleName = key.substring(0, indexIdString);

                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("renameModuleNameForMuxDemuxSplitterInWF: key=" + key + ", moduleName=" + moduleName);
                    }

                    String tmpNewWFModuleName = listOfRenamedModules.get(moduleName.toLowerCase());
                    if (tmpNewWFModuleName != null) {
                        String newKey = tmpNewWFModuleName + key.substring(indexIdString);

                        I_WorkflowSystemPropertyMapping mapping = workflowSystemPropertiesMap.get(key);

                        workflowSystemPropertiesMap.remove(key);

                        if (Tracer.isDebugEnabled()) {
                            Tracer.debug("renameModuleNameForMuxDemuxSplitterInWF: key=" + key + ", newKey=" + newKey);
                        }

                        moduleData.putSystemPropertyMapping(newKey, mapping);

                        if (!changedSomething) {
                            changedSomething = true;
                        }
                        updateCheckinChangedComment(tmpNewWFModuleName, moduleName, checkInChangedComment,
                                alreadyProcessedCheckInChangedComments);
                    }
                }
            }
        }

        // change data assignments
        if (moduleData.hasDataAssignments()) {
            I_Assignments assignments = moduleData.getDataAssignments();
            for (I_SingleAssignment assignment : assignments.getAssignmentList()) {
                if (assignment.getFromType() == I_SingleAssignment.From.Type.MODULE_PROPERTY) {
                    FromModuleProperty from = (FromModuleProperty) assignment.getFrom();
                    String key = from.getName();

                    int indexIdString = key.indexOf("(");
                    if (indexIdString != -1) {
                        String moduleName = key.substring(0, indexIdString);
                        Tracer.debug("renameModuleNameForMuxDemuxSplitterInWF: key=" + key + ", moduleName=" + moduleName);
                        String tmpNewWFModuleName = listOfRenamedModules.get(moduleName.toLowerCase());
                        if (tmpNewWFModuleName != null) {
                            String newKey = tmpNewWFModuleName + key.substring(indexIdString);
                            Tracer.debug("renameModuleNameForMuxDemuxSplitterInWF: key=" + key + ", newKey=" + newKey);
                            from.setName(newKey);
                            changedSomething = true;
                            updateCheckinChangedComment(tmpNewWFModuleName, moduleName, checkInChangedComment,
                                    alreadyProcessedCheckInChangedComments);
                        }
                    }
                } else if (assignment.getToType() == I_SingleAssignment.To.Type.MODULE_PROPERTY) {
                    ToModuleProperty to = (ToModuleProperty) assignment.getTo();
                    String key = to.getName();

                    int indexIdString = key.indexOf("(");
                    if (indexIdString != -1) {
                        String moduleName = key.substring(0, indexIdString);
                        Tracer.debug("renameModuleNameForMuxDemuxSplitterInWF: key=" + key + ", moduleName=" + moduleName);
                        String tmpNewWFModuleName = listOfRenamedModules.get(moduleName.toLowerCase());
                        if (tmpNewWFModuleName != null) {
                            String newKey = tmpNewWFModuleName + key.substring(indexIdString);
                            Tracer.debug("renameModuleNameForMuxDemuxSplitterInWF: key=" + key + ", newKey=" + newKey);
                            to.setName(newKey);
                            changedSomething = true;
                            updateCheckinChangedComment(tmpNewWFModuleName, moduleName, checkInChangedComment,
                                    alreadyProcessedCheckInChangedComments);
                        }
                    }
                }
            }
        }

        return changedSomething;
    }

    /**
     * replaces the old module name to new module name inside a loop scope
     *
     * @param oldModuleName
     * @param newModuleName
     * @param frames
     *            a vector which contain all loop frames as xml Element objects
     * @param checkInChangedComment
     * @param alreadyProcessedCheckInChangedComments
     * @return true -> something was changed, false -> there was not found anything to be changed
     */
    public boolean renameModuleNameInLoopScope(String oldModuleName, String newModuleName, Vector<org.w3c.dom.Element> frames,
            StringBuffer checkInChangedComment, Hashtable<String, String> alreadyProcessedCheckInChangedComments) {
        // Renames references in frame DOM: Properties > Property with a name attribute and text.
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("renameModuleNameInLoopScope: oldName=" + oldModuleName + ", newName=" + newModuleName + ", frames.size()="
                    + (frames != null ? frames.size() : null));
        }

        boolean changedLoopScope = false;
        if (newModuleName == null) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("newModuleName == null, nothing to do");
            }
            return changedLoopScope;
        }

        if (frames == null) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("frames == null, nothing to do");
            }
            return changedLoopScope;
        }

        for (int cnt = 0; cnt < frames.size(); cnt++) {
            org.w3c.dom.Element node = frames.elementAt(cnt);

            NodeList sList = node.getChildNodes();
            for (int sCnt = 0; sCnt < sList.getLength(); sCnt++) {
                Node sNode = sList.item(sCnt);
                if (sNode.getNodeName().equalsIgnoreCase("Properties")) {
                    NodeList pList = sNode.getChildNodes();
                    for (int pCnt = 0; pCnt < pList.getLength(); pCnt++) {
                        Node pNode = pList.item(pCnt);
                        if (pNode.getNodeName().equalsIgnoreCase("Property")) {
                            // get the attributes
                            String propName = null;
                            String propValue = null;

                            NamedNodeMap attributes = pNode.getAttributes();
                            Node nameNode = attributes.getNamedItem("name");
                            if (nameNode != null) {
                                propName = nameNode.getNodeValue();
                            }

                            if (pNode.getFirstChild() != null) {
                                propValue = pNode.getFirstChild().getNodeValue();
                            }

                            if (Tracer.isDebugEnabled()) {
                                Tracer.debug(pCnt + ".) propName=" + propName + ", propValue=" + propValue);
                            }

                            // A name starting with "old(" keeps its id suffix.
                            if (propName != null && propName.startsWith(oldModuleName + "(")) {
                                if (Tracer.isDebugEnabled()) {
                                    Tracer.debug("renameModuleNameInLoopScope:propName: oldModuleName must changed");
                                }
                                nameNode.setNodeValue(newModuleName + propName.substring(oldModuleName.length(), propName.length()));
                                if (!changedLoopScope) {
                                    changedLoopScope = true;
                                }
                                updateCheckinChangedComment(newModuleName, oldModuleName, checkInChangedComment,
                                        alreadyProcessedCheckInChangedComments);
                            }
                            // "error@@@" is 8 characters. Example: "error@@@Mapper(7)" gives
                            // "error@@@Mapper2(7)".
                            if (propName != null && propName.startsWith("error@@@" + oldModuleName + "(")) {
                                if (Tracer.isDebugEnabled()) {
                                    Tracer.debug("renameModuleNameInLoopScope: error:propName: oldModuleName must changed");
                                }
                                nameNode.setNodeValue("error@@@" + newModuleName + propName.substring(oldModuleName.length() + 8, propName.length()));
                                if (!changedLoopScope) {
                                    changedLoopScope = true;
                                }
                                updateCheckinChangedComment(newModuleName, oldModuleName, checkInChangedComment,
                                        alreadyProcessedCheckInChangedComments);
                            }

                            // Text values starting with "old(" are renamed too.
                            if (propValue != null && propValue.startsWith(oldModuleName + "(")) {
                                if (Tracer.isDebugEnabled()) {
                                    Tracer.debug("renameModuleNameInLoopScope:propValue: oldModuleName must changed");
                                }

                                if (Tracer.isDebugEnabled()) {
                                    Tracer.debug("propName=" + propName + ", propValue=" + propValue);
                                }
                                pNode.getFirstChild().setNodeValue(newModuleName + propValue.substring(oldModuleName.length(), propValue.length()));
                                if (!changedLoopScope) {
                                    changedLoopScope = true;
                                }
                                updateCheckinChangedComment(newModuleName, oldModuleName, checkInChangedComment,
                                        alreadyProcessedCheckInChangedComments);
                            }
                        }
                    }
                }
            }
        }

        return changedLoopScope;
    }

    /**
     * refresh the complex lookup properties of the given ModuleName object
     *
     * @param moduleName
     */
    public void refreshComplexLookupProperties(ModuleName moduleName) {
        // Reads, updates the DB connection properties and writes back; errors are traced only.
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("refreshComplexLookupProperties(moduleName=" + moduleName.getName() + ")");
        }

        try {
            IBISPropertyHandler moduleProperties = getAACModelDataFacade().getModuleProperties(moduleName);
            ComplexLookupDeploymentUtil.updateDBConnectionProperties(moduleProperties);
            getAACModelDataFacade().setModuleProperties(moduleName, moduleProperties);
        } catch (Exception ex) {
            Tracer.debug("refreshComplexLookupProperties: ignore errors during complex lookup deploy check ...", ex);
        }
    }

    /**
     * refresh the lookup properties of the given ModuleName object
     *
     * @param moduleName
     */
    public void refreshLookupProperties(ModuleName moduleName) {
        // Same for simple lookups.
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("refreshLookupProperties(moduleName=" + moduleName.getName() + ")");
        }

        try {
            IBISPropertyHandler moduleProperties = getAACModelDataFacade().getModuleProperties(moduleName);
            LookupDeploymentUtil.updateDBConnectionProperties(moduleProperties);
            getAACModelDataFacade().setModuleProperties(moduleName, moduleProperties);
        } catch (Exception ex) {
            Tracer.debug("refreshLookupProperties: ignore errors during lookup deploy check ...", ex);
        }
    }

    /**
     * renames a module name if the module name is used inside Task Modules
     *
     * @param oldModuleName -> name or name with id of a module
     * @param newModuleName -> the new module name of the relationship
     * @param userOrUserGroupName
     * @param clientUID
     * @param modulesChangedDuringModuleRename
     */
    public void renameModuleNameInTaskModules(String userOrUserGroupName, String oldModuleName, String newModuleName,
            ClientUID clientUID, Set<String> modulesChangedDuringModuleRename) {
        // Renames web applications in the Task Generator modules of the user's hierarchy and in
        // every version of them, then publishes an event.
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("renameModuleNameInTaskModules(oldModuleName=" + oldModuleName + ", newModuleName=" + newModuleName + ")");
        }

        try {
            Vector<GlobalModuleData> taskModuleList = getModulesForPluginAndUserAndUserGroupList("Task Generator", IBISUserEngine.getInstance().
                    getUserAndUserGroupAndSuperUserGroup(userOrUserGroupName));
            for (GlobalModuleData moduleData : taskModuleList) {
                ModuleName moduleName = moduleData.getModuleNameObject();

                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("renameModuleNameInTaskModules: process moduleName=" + moduleName.getName());
                }

                IBISPropertyHandler moduleProperties = getAACModelDataFacade().getModuleProperties(moduleName);
                boolean changedSomething = renameNameInTaskOrWFCModulePropertyHandler(oldModuleName, newModuleName, null, null, true,
                        moduleProperties);

                if (changedSomething) {
                    getAACModelDataFacade().setModuleProperties(moduleName, moduleProperties);
                    modulesChangedDuringModuleRename.add(moduleName.getNameLowerCase());

                    // update versions too
                    renameNameInVersionTaskOrWFCModules(oldModuleName, newModuleName, null, null, true, moduleData.getModuleNameObject());

                    ServerComponentRegistry
                            .getInstance()
                            .getEventManager()
                            .publishEvent(
                                    clientUID,
                                    createEventDataForUpdateModule("ObjectModification", moduleData, null, clientUID));
                }
            }
        } catch (Exception ex) {
            Tracer.warn("renameModuleNameInTaskModules: exception ignored ...", ex);
        }
    }

    /**
     * Null for non-admins.
     */
    public Set<GlobalModuleData> getWebserviceConnModule(boolean isAdminGroupUser) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getWebserviceConnModule");
        }

        return getModulesForPluginAndRootUser("Web Services Connector", isAdminGroupUser);
    }

    /**
     * renames a module name if the module name is used inside WFC modules
     *
     * @param oldModuleName -> name or name with id of a module
     * @param newModuleName -> the new module name of the relationship
     * @param oldWorkflowName
     * @param newWorkflowName
     * @param userOrUserGroupName
     * @param clientUID
     * @param modulesChangedDuringModuleRename
     */
    public void renameModuleNameInWFConnectorModules(String userOrUserGroupName, String oldModuleName, String newModuleName,
            String oldWorkflowName, String newWorkflowName, ClientUID clientUID, Set<String> modulesChangedDuringModuleRename) {
        // Scans every Workflow Connector module; the user is only logged.
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("renameModuleNameInWFConnectorModules(oldModuleName=" + oldModuleName + ", newModuleName=" + newModuleName
                    + ", oldWorkflowName=" + oldWorkflowName + ", newWorkflowName=" + newWorkflowName + "in the user group"
                    + userOrUserGroupName + ")");
        }

        try {
            ArrayList<GlobalModuleData> wfcModuleList = getModulesForWFCAndUserAndUserGroupList("Workflow Connector");
            for (GlobalModuleData moduleData : wfcModuleList) {
                ModuleName moduleName = moduleData.getModuleNameObject();

                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("renameModuleNameInWFConnectorModules: process moduleName=" + moduleName.getName());
                }

                IBISPropertyHandler moduleProperties = getAACModelDataFacade().getModuleProperties(moduleName);
                boolean changedSomething = renameNameInTaskOrWFCModulePropertyHandler(oldModuleName, newModuleName, oldWorkflowName,
                        newWorkflowName, false, moduleProperties);
                if (changedSomething) {
                    getAACModelDataFacade().setModuleProperties(moduleName, moduleProperties);
                    modulesChangedDuringModuleRename.add(moduleName.getNameLowerCase());

                    // update versions too
                    renameNameInVersionTaskOrWFCModules(oldModuleName, newModuleName, oldWorkflowName, newWorkflowName, false,
                            moduleData.getModuleNameObject());

                    ServerComponentRegistry
                            .getInstance()
                            .getEventManager()
                            .publishEvent(
                                    clientUID,
                                    createEventDataForUpdateModule("ObjectModification", moduleData, null, clientUID));
                }
            }
        } catch (Exception ex) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("renameModuleNameInWFConnectorModules: exception ignored ...", ex);
            }
        }
    }

    /*
     * --------------------------------------------------------------------------------- private methods
     *
     * applies the rename to the module properties of every version of the given module
     */
    private void renameNameInVersionTaskOrWFCModules(final String oldModuleName, final String newModuleName,
            final String oldWorkflowName, final String newWorkflowName, final boolean changeTaskModule, final ModuleName moduleName) {
        // The updater returns whether that version changed.
        ModelDataFacade.PropertiesUpdater propertiesUpdater = new ModelDataFacade.PropertiesUpdater() {
            @Override
            public boolean updateProperties(IBISPropertyHandler properties) {
                boolean changedSomething = false;
                try {
                    changedSomething = renameNameInTaskOrWFCModulePropertyHandler(oldModuleName, newModuleName, oldWorkflowName,
                            newWorkflowName, changeTaskModule, properties);
                } catch (Exception ex) {
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("renameNameInVersionTaskOrWFCModules: ignore error ", ex);
                    }
                }
                return changedSomething;
            }
        };

        getAACModelDataFacade().updateModulePropertiesForEveryVersion(moduleName, propertiesUpdater);
    }

    /**
     * renames the web application of a task module, or the called module or workflow of a WFC module
     *
     * @return true -> something was changed
     */
    private boolean renameNameInTaskOrWFCModulePropertyHandler(String oldModuleName, String newModuleName, String oldWorkflowName,
            String newWorkflowName, boolean changeTaskModule, IBISPropertyHandler modulePropertyHandler) {
        // Task mode renames a web application; otherwise "ModuleNameAndId" or "WorkflowName".
        if (modulePropertyHandler == null) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("renameNameInTaskOrWFCModulePropertyHandler: modulePropertyHandler == null");
            }
            return false;
        }

        boolean changedSomething = false;
        if (changeTaskModule) {
            ListProperty webApplicationList = (ListProperty) modulePropertyHandler.get("WebApplications");

            if (webApplicationList != null && !webApplicationList.isEmpty()) {
                for (int cnt = 0; cnt < webApplicationList.size(); cnt++) {
                    IBISProperty webApplicationProperty = webApplicationList.get(cnt);
                    String webApplicationName = webApplicationProperty.getName();

                    if (webApplicationName != null && webApplicationName.equalsIgnoreCase(oldModuleName)) {
                        if (Tracer.isDebugEnabled()) {
                            Tracer.debug(cnt + ".) renameNameInTaskOrWFCModulePropertyHandler: webApplicationName=" + webApplicationName
                                    + " must be changed");
                        }
                        // A copy under the new name replaces the first match at the same index.
                        IBISProperty copyProperty = webApplicationProperty.copy(newModuleName);

                        webApplicationList.removeProperty(cnt);
                        webApplicationList.addProperty(cnt, copyProperty);

                        changedSomething = true;
                        break;
                    }
                }
            }
        } else {
            // get in the task or wfc module the property 'ModuleNameAndId', which contains the name of the module called by the task|wfc
            // Module.
            if (oldModuleName != null) {
                String moduleNameAndId = modulePropertyHandler.getProperty("ModuleNameAndId");

                // Example: "Mapper(7)" gives "Mapper2(7)"; the prefix is case-sensitive.
                if (moduleNameAndId != null && moduleNameAndId.startsWith(oldModuleName + "(")) {
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("renameNameInTaskOrWFCModulePropertyHandler: oldModuleName must be changed");
                    }

                    modulePropertyHandler.setProperty("ModuleNameAndId",
                            newModuleName + moduleNameAndId.substring(oldModuleName.length(), moduleNameAndId.length()));
                    changedSomething = true;
                }
            } else { // changeWorkflow
                String workflowName = modulePropertyHandler.getProperty("WorkflowName");
                if (workflowName != null && workflowName.equalsIgnoreCase(oldWorkflowName)) {
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("renameNameInTaskOrWFCModulePropertyHandler: oldWorkflowName must be changed");
                    }

                    modulePropertyHandler.setProperty("WorkflowName", newWorkflowName);
                    changedSomething = true;
                }
            }
        }

        return changedSomething;
    }

    /**
     * Implement this abstract class to modify a workflow with individual actions.
     * 
     * Use the method modify(WorkflowData) to do your stuff.
     * The given UserName is stored and can be requested in your ModifyAction-Implementation
     * with the getUser method.
     *
     */
	//================================================
	// ModifyWorkflowAction class
	//================================================

    private static abstract class ModifyWorkflowAction {
        
        /**
         * The user becomes the login user of the update context, the su parent is passed to the
         * updater, and the client id is converted.
         */
        private final String user;
        private final String suParentUser;
        private final String clientUID;

        /**
         * The constructor with user name of action.
         * 
         * @param user 
         */
        public ModifyWorkflowAction(String user, String suParentUser, String clientUID) {
            this.user = user;
            this.suParentUser = suParentUser;
            this.clientUID = clientUID;
        }
        
        public String getUser() {
            return user;
        }

        public String getSUParentUser() {
            return suParentUser;
        }
        
        public String getClientUID() {
            return clientUID;
        }
        
		/**
		 * @return true if the workflow definition was changed, false otherwise
		 */
        /**
         * Modifies this workflow data.
         * 
         * @param workflow
         * @return true, if workflow is modified, false otherwise.
         */
        public abstract boolean modify(WorkflowData workflow);
    }

	//************************************
	// modules methods
	//************************************

	//=========================================================
	//  rename select workflow Name in report data collector
	//=========================================================

	public void renameSelectWorkflow(String userOrUserGroupName, String oldWorkflowName, String newWorkflowName, ClientUID clientUID,
			Set<String> modulesChangedDuringModuleRename)
	{

		// Renames the workflow in "SelectedWorkflow." entries of Report Data Collector modules of
		// the user's hierarchy.
		if(Tracer.isDebugEnabled())
			Tracer.debug("renameSelectWorkflowNameInReportDataCollector(oldWorkflowName="+oldWorkflowName+", newWorkflowName="+newWorkflowName+")");
		long start = System.currentTimeMillis();

		try {

			Vector<GlobalModuleData> rdcModuleList = getModulesForRDCAndUserAndUserGroupList(
					"Report Data Collector", IBISUserEngine.getInstance()
							.getUserAndUserGroupAndSuperUserGroup(
									userOrUserGroupName));
			for(GlobalModuleData moduleData : rdcModuleList){

				IBISPropertyHandler moduleProperties = getAACModelDataFacade().getModuleProperties(moduleData.getModuleNameObject());
				boolean changedSomething = renameModuleProperties(oldWorkflowName, newWorkflowName, moduleProperties);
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

		// Entries whose "name" equals the old workflow, ignoring case, get the new name.
		if(modulePropertyHandler == null) {
			if(Tracer.isDebugEnabled())
				Tracer.debug("renameModulePropertyHandler: modulePropertyHandler == null");
			return false;
		}

		boolean changedSomething = false;
		MapProperty prop = modulePropertyHandler.toMapProperty();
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
		// Applies the same rename to every stored version.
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
		// Removes the matching entries.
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

		// The whole "SelectedWorkflow." entry is removed.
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

	/**
	 * Renames the module in versions 1 up to the last; missing versions are skipped.
	 */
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

			// A non-numeric last version throws, which is caught, so nothing is renamed.
			long lastVersionId = Long.parseLong(lastVersion);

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
			if(Tracer.isDebugEnabled())
				Tracer.error("copyAndRenameVersionFiles: exception ignored ...",ex);
		}
	}

	/**
	 * Renames exact-case module names, property keys "old(" and "DefaultOutput" or "error@@@"
	 * values starting with "old(".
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
		// Moves the entry to the new key as given, then updates the facade and the cached
		// workflows.
		GlobalVariableDefinition oldGlobalVar = myGlobalVariables.get(oldGVName);
		if (oldGlobalVar != null) {
			oldGlobalVar.setGlobalVariableName(new GlobalVariableName(newGVName));
			myGlobalVariables.put(newGVName, oldGlobalVar);
			myGlobalVariables.remove(oldGVName);
		}

		renameGlobalVariableCache(oldGVName, newGVName);
		RenameGlobalVariableInWorkflows(oldGVName, newGVName);
	}

	/**
	 * Exact names only.
	 */
	private void RenameGlobalVariableInWorkflows(String oldGVName, String newGVName) {
		Collection<WorkflowData> workflowDatas = myWorkflows.values();

		for(WorkflowData workflowData : workflowDatas) {
			for (VariableDefinition varDef : workflowData.getVariableDefinitions()) {
				if (varDef.isGlobalVariable() && varDef.getName().equals(oldGVName)) {
					varDef.setName(newGVName);
				}
			}
		}

	}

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

		// Example: "p42@@@Order" gives process "p42" and workflow "Order".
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

					WorkflowModuleData moduleData = moduleVector.elementAt(cnt);
					String moduleNameAndId = moduleData.getModuleNameAndId();

					// is System Connector or Message Logger Utility
					String pluginName = moduleData.getPluginName();
					String pluginGroup = ServerComponentRegistry.getInstance().getPluginEngine().getPluginGroup(pluginName);

					if(Tracer.isDebugEnabled())
						Tracer.debug(cnt+".) moduleNameAndId="+moduleNameAndId+", pluginName="+pluginName+", pluginGroup="+pluginGroup);

					// Only modules of group "System Connector" and "Message Logger Utility".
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

	/**
	 * Appends each existing log name followed by "###", counting up from 1 until one is missing.
	 */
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

		// Names are compared exactly and marked with "".
		Vector<String> moduleObjectList = new Vector<String>();
		String moduleName;

		for (GlobalModuleData moduleData : moduleList) {

			moduleName = moduleData.getModuleName();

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
		// Registers with cron and listener; keys only on the coordinator and not for cache events.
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
		// Returns the modules cron suspended and removes multiplexer instances.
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
		// An unknown user gives an empty set.
		IBISUserEntity uEntity = IBISUserEngine.getInstance().getUserOrUserGroup(userOrUserGroupName);
		if(uEntity == null)
		{
			if(Tracer.isDebugEnabled())
				Tracer.debug("getModulesForUser: user '"+userOrUserGroupName+"' not found");

			return Collections.emptySet();
		}

		return getAACModelDataFacade().getModulesForUser(userOrUserGroupName);
	}

	//=========================================================

	public void modifyAllWorkflows(ModifyWorkflowAction action)
	{
		// Workflows are read fresh from the facade for each entity.
		Vector<IBISUserEntity> userList = IBISUserEngine.getInstance().getUserAndGroupsListForUser("root");
		for (IBISUserEntity userEntity : userList) {
			modifyWorkflowForUserOrUserGroup(action, userEntity);
		}
	}

    /**
     * Modifies all Workflow and ModuleData of user or usergroup with a specified 'Modification'.
     *
     * Use this interface to do some modification to a workflow (e.g. rename Metadata..).
     */
    private void modifyWorkflowForUserOrUserGroup(ModifyWorkflowAction action, IBISUserEntity userEntity)
    {        
        // Changed workflows are copied via XML and updated; errors are logged per entity.
        try
        {
            // Collect userOrUserGroup related to this user.
            String userOrUserGroupName = userEntity.getUserName();
            
            if (Tracer.isDebugEnabled())
            {
                Tracer.debug("modifyWorkflowForUserOrUserGroup: Process user workflows " + userEntity.getUserName());
            }
            Hashtable<String, WorkflowData> updateWorkflowTable = new Hashtable<String, WorkflowData>();            
            WorkflowsAndGroupsContainer workflowsAndGroupsContainer = getAACModelDataFacade().getWorkflowsAndGroupsContainer(userOrUserGroupName);
            
            if (Tracer.isDebugEnabled())
            {
                Tracer.debug("modifyWorkflowForUserOrUserGroup workflow count: "+workflowsAndGroupsContainer.getWorkflows().size());
            }
            
            for (WorkflowData workflowData : workflowsAndGroupsContainer.getWorkflows())
            {                  
                WorkflowName workflowName = workflowData.getWorkflowNameObject();
                if (Tracer.isDebugEnabled())
                {
                    Tracer.debug("modifyWorkflowForUserOrUserGroup workflow: "+workflowName.getName());
                }
                boolean wfChanged = action.modify(workflowData);
                if (wfChanged)
                {
                    updateWorkflowTable.put(workflowName.getNameLowerCase(), workflowData);
                }
            }//END of for workflowname
            
            //Write updated workflows
            if (!updateWorkflowTable.isEmpty())
            {
                if (Tracer.isDebugEnabled())
                {
                    Tracer.debug("modifyWorkflowForUserOrUserGroup: update "+ updateWorkflowTable.size() + " workflow(s) for userOrUserGroupName="+userOrUserGroupName);
                }

                ModelChangeContext context = new ModelChangeContext(action.getUser(), ClientUID.clientUIDFromObjectNameOrType(action.getClientUID()));
                WorkflowsAndGroupsContainer parsedWorkflowsContainer = copyWorkflowTableBeforeUpdateWorkflows(updateWorkflowTable, this.myWorkflowGroups, userEntity);

                WorkflowUpdater workflowUpdater = new WorkflowUpdater();
                workflowUpdater.updateWorkflowsNoDelete(action.getSUParentUser(), userEntity, parsedWorkflowsContainer, true, true, true, context, true, null, false, false, null);
            }
        }
        catch(Exception ex)
        {
            Tracer.error("renameMetadataForUserOrUserGroup: ignore exception ... ", ex);
        }
    }

    /** Renames metadata in modules and workflows.
     * 
     * @param oldName
     * @param newName
     */
    public void renameMetadata(String user, final WizardProtocol renameProtocol, final String oldName, final String newName, final String suParentUserName, final String clientUID) 
    {
        if (Tracer.isDebugEnabled())
            Tracer.debug("renameMetadata(oldName=" + oldName + ", newName=" + newName + ")");
        
        // Equal names need no work.
        if( oldName.equals(newName) )
        {
            // Keine Workflow-Bearbeitungen notwendig, wenn die Namen gleich sind.
            Tracer.debug("Names are equal, no workflow processing needed.");
            return;
        }
        
        modifyAllWorkflows(new ModifyWorkflowAction(user, suParentUserName, clientUID) {

            @Override
            public boolean modify(WorkflowData workflowData) {
                if (Tracer.isDebugEnabled())
                    Tracer.debug("renameMetadata Check " + workflowData.getUser() + " " + workflowData.getWorkflowName());
                
                boolean modified = false;
                
                // Check diagramm metadata.
                IBISPropertyHandler wfMetaData = workflowData.getWFMetadata();
                if (wfMetaData != null && wfMetaData.containsProperty(oldName)) {
                    // The copy under the new name has its localized names cleared.
                    IBISProperty newMetadata = wfMetaData.get(oldName).copy(newName);
                    if (newMetadata.getNames() != null) {
                        newMetadata.getNames().clear();
                    }
                    wfMetaData.removeProperty(oldName);
                    wfMetaData.setProperty(newMetadata);
                    modified = true;
                    if (Tracer.isDebugEnabled())
                        Tracer.debug("renameMetadata in diagramName=" + workflowData.getWorkflowName());
                }
                
                // Check all module metadata.
                for (WorkflowModuleData moduleData : workflowData.getModuleList()) {
                    
                    if (Tracer.isDebugEnabled() && moduleData.getMetadata() != null)
                        Tracer.debug("renameMetadata module " + moduleData.getModuleName() + " MD:" + moduleData.getMetadata().saveToString());
                    
                    if (moduleData.getMetadata() != null && 
                            moduleData.getMetadata().containsProperty(oldName)) {
                        
                        IBISProperty newMetadata = moduleData.getMetadata().get(oldName).copy(newName);
                        if (newMetadata.getNames() != null) {
                            newMetadata.getNames().clear();
                        }
                        
                        moduleData.getMetadata().removeProperty(oldName);
                        moduleData.getMetadata().setProperty(newMetadata);
                        
                        modified = true;
                        if (Tracer.isDebugEnabled())
                            Tracer.debug("renameMetadata in moduleName=" + moduleData.getModuleName() + " in diagramName=" + workflowData.getWorkflowName());
                    }
                    else {
                        if (Tracer.isDebugEnabled())
                            Tracer.debug("renameMetadata module has not metadata: '" + oldName + "'");
                    }
                }
                
                if (modified) {
                    // Create checkin label and write result.
                    // The checkin comment contains a label to localize the comment.
                    workflowData.setCheckinComment("DefaultRenameMetadataCheckinComment@@@" + newName + "/" + oldName + "@@@");
                    WizardProtocolResult result = new WizardProtocolResult(WizardProtocolResult.RESULT_TYPE_INFORMATION);
                    result.setDescription("ReportMetadata.ModifiedWorkflow", new String[] {workflowData.getWorkflowName(), workflowData.getUser()});
                    renameProtocol.addResult(result);
                }
                
                return modified;
            }
        });
    }

    /** Deprecate metadata in modules and workflows.
     * 
     * @param tt
     */
    public void deprecateMetadata(String user, final WizardProtocol protocol, final TranslatableText tt, final String suParentUserName, final String clientUID) {
        
        if (Tracer.isDebugEnabled())
            Tracer.debug("deprecateMetadata " + tt.getDefaultLanguageText());
        
        // Only metadata with translations is processed.
        if (!tt.hasAdditionalLanguages()) {
            if (Tracer.isDebugEnabled())
                Tracer.debug("deprecateMetadata: Metadata has no i18n texts, so skip. " + tt.getDefaultLanguageText());
            return;
        }

        modifyAllWorkflows(new ModifyWorkflowAction(user, suParentUserName, clientUID) {

            @Override
            public boolean modify(WorkflowData workflowData) {
                if (Tracer.isDebugEnabled())
                    Tracer.debug("Check " + workflowData.getUser() + " " + workflowData.getWorkflowName());
                
                boolean modified = false;
                
                // Check diagramm metadata.
                IBISPropertyHandler wfMetaData = workflowData.getWFMetadata();
                if (wfMetaData != null && wfMetaData.containsProperty(tt.getDefaultLanguageText())) {
                    IBISProperty md = wfMetaData.get(tt.getDefaultLanguageText());
                    if (md.getNames() != null) {
                        md.getNames().clear();
                    }
                    
                    // write the new i18n texts
                    for (String lang : tt.getExistingLanguages()) {
                        // Localized names are replaced by the text's languages.
                        md.setName(lang, tt.getText(lang));
                    }

                    modified = true;
                    if (Tracer.isDebugEnabled())
                        Tracer.debug("deprecateMetadata in diagramName=" + workflowData.getWorkflowName());
                }
                
                // Check all module metadata.
                for (WorkflowModuleData moduleData : workflowData.getModuleList()) {
                                        
                    if (moduleData.getMetadata() != null && 
                            moduleData.getMetadata().containsProperty(tt.getDefaultLanguageText())) {
                        
                        IBISProperty md = moduleData.getMetadata().get(tt.getDefaultLanguageText());
                        if (md.getNames() != null) {
                            md.getNames().clear();
                        }
                        
                        // write the new i18n texts
                        for (String lang : tt.getExistingLanguages()) {
                            md.setName(lang, tt.getText(lang));
                        }                        
                        
                        modified = true;
                        if (Tracer.isDebugEnabled())
                            Tracer.debug("deprecateMetadata in moduleName=" + moduleData.getModuleName() + " in diagramName=" + workflowData.getWorkflowName());
                    }
                }
                
                if (modified) {
                    // Create checkin label and write result.
                    // The checkin comment contains a label to localize the comment.
                    workflowData.setCheckinComment("DefaultDeprecateMetadataCheckinComment@@@" + tt.getDefaultLanguageText() + "@@@");
                    WizardProtocolResult result = new WizardProtocolResult(WizardProtocolResult.RESULT_TYPE_INFORMATION);
                    result.setDescription("ReportMetadata.ModifiedWorkflow", new String[] {workflowData.getWorkflowName(), workflowData.getUser()});
                    protocol.addResult(result);
                }
                
                return modified;
            }
        });
    }

    /**
     * Elements must be Strings.
     */
    private static String[] convertVectorToStringArray(Vector vector)
	{
		String[] stringArray = new String[vector.size()];
		for(int cnt = 0; cnt < vector.size(); cnt++)
		{
			stringArray[cnt] = (String)vector.elementAt(cnt);
		}
		return stringArray;
	}	

    public String[] getInputMessageTypes(final String email) throws VelnonexException 
	{
		return convertVectorToStringArray(myHelper.myInputMessageTypes);
	}

	public String[] getOutputMessageTypes(final String email) throws VelnonexException 
	{
		return convertVectorToStringArray(myHelper.myOutputMessageTypes);
	}

	/**
	 * Module data is applied first, then the connectors; the flag marks the workflow as done.
	 */
	public void postProcessWorkflowData(final WorkflowData wfData, final String tagName, final boolean writeTagNameToVersion, final boolean initFlag)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("postProcessWorkflowData: workflowName=" + wfData.getWorkflowName()
			        + (StringUtil.isSet(tagName) ? ", tagName=" + tagName : "") 
			        + (StringUtil.isSet(wfData.getVersion()) ? ", version=" + wfData.getVersion() : ""));
		}
		
		applyGlobalModuleDataToWorkflowModuleData(wfData, tagName, writeTagNameToVersion);
		//update Workflow Name in GlobalSystemConnectorModuleData
		updateWorkflowNameInGlobalSystemConnectorModuleData(wfData, initFlag);
		wfData.setPostProcessingDone(true);//avoid multiple postprocessing for same workflowdata
	}

	/**
	 * Updates value of WorkflowName for all input/output connectors in specified workflow
	 * and registers the changed module data in the module tables.
	 * 
	 * @param wfData
	 */
	public void updateWorkflowNameInGlobalSystemConnectorModuleData(final WorkflowData wfData, final boolean initFlag) {
		// Sets the workflow name on the cached module of each input or output connector.
		final String workflowName = wfData.getWorkflowName();
		Iterator<WorkflowModuleData> iterModules = wfData.getModuleList().iterator();
		while (iterModules.hasNext()) {
			WorkflowModuleData moduleData = iterModules.next();
			
			if (moduleData.getIsInputConnector() || moduleData.getIsOutputConnector()) {
			    if (Tracer.isDebugEnabled()) {
	                Tracer.debugf("updateWorkflowNameInGlobalSystemConnectorModuleData: workflowName=%s, pluginName=%s, moduleName=%s",
	                        workflowName, moduleData.getPluginName(), moduleData.getModuleName());
			    }
			    
				GlobalModuleData wfEngineModuleData = getModuleData(moduleData.getModuleName());
				if (wfEngineModuleData != null) {
					wfEngineModuleData.setWorkflowName(workflowName);
					// Re-added with initFlag as updateISEngines; true makes it main.
					addToModuleTables(wfEngineModuleData, initFlag);
				} else {
	                Tracer.debugf("updateWorkflowNameInGlobalSystemConnectorModuleData: "
	                        + "Update not possible; module '%s' not found in workflow engine", moduleData.getModuleName());
				}
			}
		}
	}

	 void initMuxInstances(WorkflowData wfData){
		Iterator<WorkflowModuleData> it = wfData.getModuleList().iterator();
		while (it.hasNext()){
			WorkflowModuleData currentModule = it.next();
			// Exact "Multiplexer".
			if (currentModule.getPluginName().equals("Multiplexer")){
				MultiplexerInstancesManager muxInstancesManager = MultiplexerInstancesManager.getManager();
				muxInstancesManager.initMuxInstance(currentModule.getModuleNameAndId(), wfData);
			}
		}	
	}

	 void removeMuxInstances(WorkflowData wfData){
		Iterator<WorkflowModuleData> it = wfData.getModuleList().iterator();
		while (it.hasNext()){
			WorkflowModuleData currentModule = it.next();
			if (currentModule.getPluginName().equals("Multiplexer")){
				MultiplexerInstancesManager muxInstancesManager = MultiplexerInstancesManager.getManager();
				muxInstancesManager.removeMuxInstance(currentModule.getModuleNameAndId(), wfData);
			}
		}	
	}

	public static ModelDataFacade getAACModelDataFacade()
	{
		return ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
	}

	public void removeActiveModuleTags(final String moduleName)
	{
		this.getActiveModules().removeActiveModulesTag(moduleName);
	}

	public void removeActiveWorkflowTags(final String workflowName){
		this.getActiveWorkflows().removeActiveWorkflowsTag(workflowName);
	}

    /**
     * Example: a missing userType or "processEngineUser" gives true; "portal" or "" gives false.
     */
    private boolean isProcessEngineUser(Request request)
    {
        boolean isProcessEngineUser = false;
        
        //true if no userType parameter is given or it is "processEngineUser"
        Parameter parameter = request.getResourceRef().getQueryAsForm().getFirst("userType");
        if (null == parameter || (StringUtil.isSet(parameter.getValue()) && parameter.getValue().equals("processEngineUser") ) )
        {
            isProcessEngineUser = true;
        }
 
        return isProcessEngineUser;
    }

    public Enumeration<GlobalModuleData> getAllModules() {
        // A live enumeration of the cached modules.
        return myModules.elements();
    }

    public Enumeration<WorkflowData> getAllWorkflowsData() {
        return myWorkflows.elements();
    }

    public Hashtable<String, GlobalModuleData> getModules() {
        return myModules;
    }

    
}
