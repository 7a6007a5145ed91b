/*
 * Copies an existing workflow while the cluster lock is held, using the source workflow's name and
 * an XML string that defines the new workflow. call fetches the workflow engine from the component
 * registry, then hands off to copyWorkflowAndReturnErrorKeyIfSet. That method reads the XML into
 * workflow tables and copies every source module. System-connector and Workflow Starter modules
 * get new unique names and copied properties, and are stored for the user, group or super group
 * that owned them. It then saves the workflows and rewrites references to the renamed modules,
 * returning a warning key if anything was renamed and null otherwise.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.AbstractClusterLockCallable;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowGroupData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.data.WorkflowsAndGroupsContainer;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.xsltext.Misc;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;

/**
 * Callable which copies a Workflow while holding the cluster lock
 *
 */
public class CopyWorkflowCallable extends AbstractClusterLockCallable<String> {
	private static final IBISTracer Tracer = IBISTracer
			.getTracer(CopyWorkflowCallable.class);

	/**
	 * Constructor arguments are only stored here and read later when call runs under the cluster
	 * lock.
	 */
	private final String suParentUserName;
	private final ModelChangeContext context;
	private final WorkflowName oldWorkflowName;
	private final String workflowXMLString;
	/**
	 * Set in call rather than in the constructor, so it stays null until call runs; the copy
	 * method needs call to assign it first.
	 */
	private IBISWorkflowEngine workflowEngine;

	public CopyWorkflowCallable(String suParentUserName,
			ModelChangeContext context, WorkflowName oldWorkflowName,
			String workflowXMLString) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("CopyWorkflowCallable:");
		}

		this.suParentUserName = suParentUserName;
		this.context = context;
		this.oldWorkflowName = oldWorkflowName;
		this.workflowXMLString = workflowXMLString;
	}

	@Override
	protected String call() throws Exception {
		Tracer.debug("CopyWorkflowCallable.call:begin");

		// Must be assigned before the copy starts, because every engine access below goes through
		// this field.
		this.workflowEngine = ServerComponentRegistry.getInstance()
				.getWorkflowEngine();

		// The result is either the renamed-modules warning key or null; failures surface as a
		// VelnonexException.
		String errorKey = copyWorkflowAndReturnErrorKeyIfSet(suParentUserName,
				context, oldWorkflowName, workflowXMLString);

		Tracer.debug("CopyWorkflowCallable.call:end");

		return errorKey;
	}


	/*
	 * copy a new workflow/module from an existing workflow/module
	 * 1. read new workflow
	 * 2. modify name of workflow
	 * 3. modify name of module (ensure unique modulename)
	 * 4. import new workflow
	 *
	 */
	private String copyWorkflowAndReturnErrorKeyIfSet(String suParentUserName,
			ModelChangeContext context, WorkflowName oldWorkflowName,
			String workflowXMLString) throws VelnonexException {

		Tracer.debugf("copyWorkflow(oldWorkflowName=%s, %s)",
				oldWorkflowName.getName(), context);
		// Fails before any model data is read or written unless the context holds the lock on the
		// coordinator.
		CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator(context);
		// Stays null unless at least one module is renamed below.
		String errorKey = null;

		try {
			// The source workflow supplies the module list, the owning user and the user
			// directory, and the copy reuses all three.
			WorkflowData oldWorkflowData = workflowEngine
					.getWorkflowData(oldWorkflowName.getName());
			Vector<WorkflowModuleData> oldModuleList = oldWorkflowData
					.getModuleList();
			String wfUser = oldWorkflowData.getUser();
			String userDir = oldWorkflowData.getUserDirectory();

			// Resolves the owner, its group and that group's enclosing group; these three names
			// decide which entity each renamed module is saved for.
			IBISUserEntity uEntity = IBISUserEngine.getInstance()
					.getUserOrUserGroupWithCheck(wfUser);
			boolean isUserWorkflow = !uEntity.isGroup();
			String wfUserGroupName = uEntity.getUserGroup();
			IBISUserEntity userSuperGroupEntity = IBISUserEngine.getInstance()
					.getUserGroup(wfUserGroupName);
			// Stays empty when the group has no enclosing group entity, so the super-group branch
			// below then matches only a module user that is also empty.
			String wfUserSuperGroupName = "";
			if (userSuperGroupEntity != null) {
				wfUserSuperGroupName = userSuperGroupEntity.getUserGroup();
			}

			if (Tracer.isDebugEnabled()) {
				Tracer.debug("copyWorkflow: isUserWorkflow = " + isUserWorkflow
						+ ", wfUser=" + wfUser + " wfUserGroupName="
						+ wfUserGroupName + ", wfUserSuperGroupName="
						+ wfUserSuperGroupName);
			}

			// 1. read new workflow
			Hashtable<String, WorkflowData> copyWorkflowTable = new Hashtable<String, WorkflowData>();
			Hashtable<String, WorkflowGroupData> copyWorkflowGroupDataTable = new Hashtable<String, WorkflowGroupData>();
			// Holds the final copy of each workflow, so the module-renaming pass after the update
			// can walk them.
			Hashtable<String, WorkflowData> renameWorkflowTable = new Hashtable<String, WorkflowData>();

			// The XML text is turned into bytes with the configured server encoding before it is
			// parsed.
			ByteArrayInputStream inStream = new ByteArrayInputStream(
					workflowXMLString.getBytes(ServerConfiguration
							.getServerEncoding()));
			Document updateDocument = workflowEngine
					.parseWorkflowXMLStream(inStream);
			// Fills copyWorkflowTable and copyWorkflowGroupDataTable from the parsed document,
			// passing false as the last flag.
			workflowEngine.readWorkflowDocument(wfUser, userDir,
					updateDocument, copyWorkflowTable,
					copyWorkflowGroupDataTable, false);

			// 1a. modify module
			Vector<WorkflowModuleData> copyModuleList = new Vector<WorkflowModuleData>();
			// Renamed modules are split by owner: the workflow user, the user's group, and the
			// group's enclosing group.
			Hashtable<String, GlobalModuleData> copyNewModuleTable = new Hashtable<String, GlobalModuleData>();
			Hashtable<String, GlobalModuleData> copyNewModuleTableGroup = new Hashtable<String, GlobalModuleData>();
			Hashtable<String, GlobalModuleData> copyNewModuleTableSuperGroup = new Hashtable<String, GlobalModuleData>();
			// The lower-case-keyed map feeds the mux/demux renaming, and the case-sensitive map
			// drives renameModulesInWorkflow; both map old name to new name.
			Hashtable<String, String> listOfRenamedModules = new Hashtable<String, String>();
			Hashtable<String, String> listOfRenamedModulesCaseSensitive = new Hashtable<String, String>();
			List<String> ignoreNames = new ArrayList<String>();
			// Each source module adds exactly one copy to copyModuleList, renamed or not, so the
			// copied workflow keeps the source module order.
			for (int cnt = 0; cnt < oldModuleList.size(); cnt++) {
				WorkflowModuleData oldModuleData = oldModuleList
						.elementAt(cnt);

				String pluginName = oldModuleData.getPluginName();
				String pluginGroup = ServerComponentRegistry.getInstance()
						.getPluginEngine().getPluginGroup(pluginName);
				ModuleName oldModuleName = oldModuleData.getModuleNameObject();

				WorkflowModuleData copyModuleData = oldModuleData.copy();
				// Copies of system connectors start inactive; modules from every other plugin
				// group start active.
				copyModuleData.setIsActive(!pluginGroup
						.equals("System Connector"));
				copyModuleData.setCheckoutUser(context.getLoginUser());

				// Only system connectors and the Workflow Starter plugin get a new name; every
				// other copied module keeps its original name.
				if (pluginGroup
						.equals("System Connector")
						|| pluginName.equals("Workflow Starter")) {
					// 2. generate a copy of the module with a different unique
					// name:
					Hashtable<String, GlobalModuleData> moduleTable = new Hashtable<String, GlobalModuleData>();
					// A fresh empty moduleTable is passed for each rename.
					String copyModuleNewName = workflowEngine
							.generateNewUniqueModuleName(
									oldModuleName.getName(), ignoreNames,
									moduleTable);
					ModuleName copyModuleName = new ModuleName(
							copyModuleNewName);

					String moduleUser = oldModuleData.getUser();

					if (Tracer.isDebugEnabled()) {
						Tracer.debug("Rename module="
								+ oldModuleName.getName() + " to copyModule="
								+ copyModuleName.getName() + ", user="
								+ moduleUser);
					}

					// collect the new and old identifier of the copied and
					// renamed module data:
					listOfRenamedModules.put(
							oldModuleName.getNameLowerCase(),
							copyModuleName.getName());
					listOfRenamedModulesCaseSensitive.put(
							oldModuleName.getName(), copyModuleName.getName());

					ModelDataFacade mdf = ServerComponentRegistry
							.getInstance().getDataFacade()
							.getModelDataFacade();
					// Properties are copied under the new name only if the source module has any;
					// otherwise none are set here.
					IBISPropertyHandler phOrig = mdf
							.getModuleProperties(oldModuleName);
					if (phOrig != null) {
						IBISPropertyHandler ph = phOrig.copy();
						if (pluginGroup
								.equals("System Connector")) {
							// Keeps the stored properties consistent with the inactive flag set on
							// the module copy.
							ph.setProperty("IsActive", false);
							if (pluginName
									.equalsIgnoreCase("Web Application Connector")) {
								// A Web Application Connector copy gets a fresh GUID as its Login,
								// so it does not share the source's value.
								ph.setProperty(
										"Login",
										Misc.guid());
								if (Tracer.isDebugEnabled()) {
									Tracer.debug("copyWorkflow: new Login property = "
											+ ph.getProperty("Login"));
								}
							}
						}
						mdf.setModuleProperties(copyModuleName, ph);
					}

					// The rename is applied only after the properties have been stored under the
					// new name.
					copyModuleData.setModuleName(copyModuleName.getName());

					// Comparisons ignore case: the group is checked first, then the super group,
					// and any other owner, including the workflow user, goes to
					// copyNewModuleTable.
					if (moduleUser.equalsIgnoreCase(wfUserGroupName)) {
						copyNewModuleTableGroup.put(
								copyModuleName.getNameLowerCase(),
								copyModuleData.getGlobalModuleData());

					} else if (moduleUser
							.equalsIgnoreCase(wfUserSuperGroupName)) {
						copyNewModuleTableSuperGroup.put(
								copyModuleName.getNameLowerCase(),
								copyModuleData.getGlobalModuleData());

					} else {
						copyNewModuleTable.put(
								copyModuleName.getNameLowerCase(),
								copyModuleData.getGlobalModuleData());
					}

				}
				copyModuleList.add(copyModuleData);
			}

			// A non-empty table in any of the three means some module was renamed, which the
			// caller receives as a warning key.
			if (!copyNewModuleTable.isEmpty() || !copyNewModuleTableGroup
					.isEmpty() || !copyNewModuleTableSuperGroup.isEmpty()) {
				errorKey = "CopyWorkflowWarningRenamedModules";
			}

			// 3. create/update modules
			if (!copyNewModuleTable.isEmpty()) {
				// Each non-empty owner table is prepared with copyModuleTableBeforeUpdateModules
				// and saved without deletions for its owner entity; the three blocks differ only
				// in which entity they use.
				IBISUserEntity userEntity = IBISUserEngine.getInstance()
						.getUserOrUserGroupWithCheck(wfUser);

				Hashtable<String, GlobalModuleData> moduleDataHashtable = workflowEngine
						.copyModuleTableBeforeUpdateModules(copyNewModuleTable,
						userEntity, context);

				ModuleUpdater moduleUpdater = new ModuleUpdater();
				moduleUpdater.updateModulesNoDelete(suParentUserName, userEntity,
						moduleDataHashtable, true, true, true, context, true, null);
			}
			if (!copyNewModuleTableGroup.isEmpty()) {
				// Saves group-owned renamed modules for the user's group entity.
				IBISUserEntity userEntity = IBISUserEngine.getInstance()
						.getUserOrUserGroupWithCheck(wfUserGroupName);

				Hashtable<String, GlobalModuleData> moduleDataHashtable = workflowEngine.copyModuleTableBeforeUpdateModules(
						copyNewModuleTableGroup, userEntity, context);

				ModuleUpdater moduleUpdater = new ModuleUpdater();
				moduleUpdater.updateModulesNoDelete(suParentUserName, userEntity, moduleDataHashtable, true, true, true, context, true, null);
			}
			if (!copyNewModuleTableSuperGroup.isEmpty()) {
				// Saves super-group-owned renamed modules for the enclosing group entity.
				IBISUserEntity userEntity = IBISUserEngine.getInstance()
						.getUserOrUserGroupWithCheck(wfUserSuperGroupName);

				Hashtable<String, GlobalModuleData> moduleDataHashtable = workflowEngine
						.copyModuleTableBeforeUpdateModules(copyNewModuleTableSuperGroup,
								userEntity, context);

				ModuleUpdater moduleUpdater = new ModuleUpdater();
				moduleUpdater.updateModulesNoDelete(suParentUserName, userEntity,
						moduleDataHashtable, true, true, true, context, true, null);
			}

			// 4. create a new/changed workflow with modified module-list
			// loop over all new workflows from input-document

			Enumeration<String> keys = copyWorkflowTable.keys();

			// Replaces each parsed workflow in place with an adjusted copy; existing keys are
			// overwritten, so the key set does not change.
			while (keys.hasMoreElements()) {

				String workflowName = keys.nextElement();

				if (Tracer.isDebugEnabled()) {
					Tracer.debug("Found copyWorkflow = " + workflowName);

				}

				WorkflowData tmpCopyWorkflowData = copyWorkflowTable
						.get(workflowName.toLowerCase());
				String copyWorkflowName = tmpCopyWorkflowData.getWorkflowName();

				WorkflowData copyWorkflowData = tmpCopyWorkflowData
						.copy(copyWorkflowName);
				// The copy starts at the head version, uses the rebuilt module list, is inactive,
				// and is checked out to the login user.
				copyWorkflowData.setVersionToHead();
				copyWorkflowData.setModuleList(copyModuleList);
				copyWorkflowData.setIsActive(false);
				copyWorkflowData.setCheckoutUser(context.getLoginUser());
				// The check-in comment carries the copy's name and the table key between @@@
				// markers.
				copyWorkflowData
						.setCheckinComment("DefaultCommitCommentCopied@@@" + copyWorkflowName + "/" + workflowName + "@@@");
				// Frames come from the source workflow, not from the XML document.
				copyWorkflowData.setFramesAsDom4JElements(oldWorkflowData
						.getFramesCopyAsDom4JElements());

				// The UId parsed from the XML is replaced with an empty one.
				copyWorkflowData.setWorkflowUId("");

				copyWorkflowTable.put(workflowName.toLowerCase(),
						copyWorkflowData);
				renameWorkflowTable.put(workflowName.toLowerCase(),
						copyWorkflowData);
			}

			// The prepared container is saved without deletions for the workflow owner's entity.
			WorkflowsAndGroupsContainer parsedWorkflowsContainer = workflowEngine
					.copyWorkflowTableBeforeUpdateWorkflows(copyWorkflowTable,
							copyWorkflowGroupDataTable, uEntity);

			// update workflows
			WorkflowUpdater workflowUpdater = new WorkflowUpdater();
			workflowUpdater.updateWorkflowsNoDelete(suParentUserName, uEntity, parsedWorkflowsContainer, true, true, true, context,
					true, null, false, false, null);

			// The renaming pass runs after the workflows are saved; the mux/demux lookup takes
			// only the workflow name.
			keys = renameWorkflowTable.keys();

			// rename module names in workflows:
			while (keys.hasMoreElements()) {
				String workflowName = keys.nextElement();

				WorkflowData workflowData = renameWorkflowTable.get(workflowName
						.toLowerCase());

				if (Tracer.isDebugEnabled()) {
					Tracer.debug("Found copyWorkflow for renaming = "
							+ workflowName);
				}

				// rename the module names referenced by mux and demux modules:
				Vector<WorkflowModuleData> moduleList = workflowEngine.getAllMuxAndDemuxModulesFromWorkflow(workflowName);

						// Each mux or demux module has its references rewritten through the
						// lower-case map, with a fresh empty set on each call.
						for (WorkflowModuleData tmpModuleData : moduleList) {
							workflowEngine.renameModuleNamesForMuxOrDemux(tmpModuleData.getModuleNameObject(), tmpModuleData.getModuleId(), tmpModuleData.getPluginName(), listOfRenamedModules, new HashSet<String>());
						}

				Enumeration<String> keys2 = listOfRenamedModulesCaseSensitive
						.keys();

				// Each old-to-new pair is applied to the saved copy; when nothing was renamed,
				// this loop does not run.
				while (keys2.hasMoreElements()) {

					String oldName = keys2.nextElement();
					String newName = listOfRenamedModulesCaseSensitive
							.get(oldName);

					if (Tracer.isDebugEnabled()) {
						Tracer.debug("copyWorkflow: rename module names ... oldName="
								+ oldName + ", newName=" + newName);
					}
					workflowEngine.renameModulesInWorkflow(suParentUserName, workflowData,
							oldName, newName, listOfRenamedModules, context, new HashSet<String>(), true);

				}
			}

			return errorKey;

		} catch (Exception ex) {
			// Any failure is logged and rethrown as VelnonexException with the original as its
			// cause.
			Tracer.error("exception caught in copyWorkflow ...", ex);
			// The rethrown exception has an empty message; the details are in the logged cause.
			throw new VelnonexException("", ex);
		}
	}

}
