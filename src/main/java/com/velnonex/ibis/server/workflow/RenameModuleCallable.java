package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.AbstractClusterLockCallable;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISEventManager;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.block.detector.ServerModuleBlockedDetector;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.ModuleVersionData;
import com.velnonex.ibis.server.data.VersionHistory;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.WorkflowSelectProperty;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Renames a module under the cluster lock: references in connector, task, mux/demux modules and
 * workflows, properties, version files, scheduled jobs and server-wide select properties are moved
 * from oldName to newName.
 */
public class RenameModuleCallable extends AbstractClusterLockCallable<Void> {

	private static final IBISTracer Tracer = IBISTracer.getTracer(RenameModuleCallable.class);

	private final static long serialVersionUID = 1L;

	private final String suParentUserName;

	private final String oldName;
	private final String newName;

	private final ModelChangeContext context;

	private IBISWorkflowEngine workflowEngine;

	@Override
	public Void call() throws Exception {
		if (RenameModuleCallable.Tracer.isDebugEnabled()) {
			RenameModuleCallable.Tracer.debug("RenameModuleCallable.call:begin");
		}

		// Looked up on each call; renameModule dereferences this field, so it must be assigned
		// before that call.
		workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();
		renameModule(suParentUserName, oldName, newName, context);

		if (RenameModuleCallable.Tracer.isDebugEnabled()) {
			RenameModuleCallable.Tracer.debug("RenameModuleCallable.call:end");
		}

		return null;
	}

	public RenameModuleCallable(final String suParentUserName, final String oldName,
								final String newName, final ModelChangeContext context) {
		if (RenameModuleCallable.Tracer.isDebugEnabled()) {
			RenameModuleCallable.Tracer.debug("RenameModuleCallable:");
		}

		this.suParentUserName = suParentUserName;
		this.oldName = oldName;
		this.newName = newName;
		this.context = context;
	}

	private void renameModule(String suParentUserName, String oldName, String newName,
			ModelChangeContext context) throws VelnonexException{
		Tracer.debug("renameModule(...)");
		
		// Must run before any change, so nothing is modified unless the lock is held and this node
		// is the coordinator.
		CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator(context);
		
		
		// Null or empty names are rejected before a ModuleName is built from them.
		if (StringUtil.isNotSet(newName)) {
			throw new VelnonexException("ModuleNameNotSet");
		}

		ModuleName newModuleName =	new ModuleName(newName);

		if (workflowEngine.getModuleData(oldName) == null) {
			throw new VelnonexException("ModuleNameDoesNotExist", oldName);
		}

		if (workflowEngine.getModuleData(newModuleName.getName()) != null) {
			throw new VelnonexException("ModuleNameAlreadyInUse", newModuleName.getName());
		}

		GlobalModuleData oldModuleData = workflowEngine.getModuleData(oldName);
		if (oldModuleData == null) {
			Tracer.debug("Module " + oldName + " not found in server");
			return;
		}


		Set<String> workflowsChangedDuringWorkflowOrModuleRename = new HashSet<String>();
		Set<String> modulesChangedDuringModuleRename = new HashSet<String>();
		// The new module's lowercase name is always in this set; it is later handed to
		// ActiveTagUpdater together with every other module changed here.
		modulesChangedDuringModuleRename.add(newModuleName.getNameLowerCase());

		String moduleOwnerUser = oldModuleData.getUser();
		
		IBISEventManager eventManager = ServerComponentRegistry.getInstance().getEventManager();
		
		ModelDataFacade modelDataFacade = ServerComponentRegistry.getInstance().getDataFacade()
		.getModelDataFacade();

		ServerModuleBlockedDetector detector = new ServerModuleBlockedDetector(oldModuleData);
		// Sits outside the try below, so a module blocked by another user aborts the rename with
		// an exception before anything is changed.
		detector.throwExceptionIfBlockedByDifferentUser(context.getLoginUser());			


		// Any exception inside this block is logged and rethrown, so the WFC stack update, select
		// properties and active tag handling after it do not run on a partial rename.
		try {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("Module found for moduleOwnerUser=" + moduleOwnerUser + ", pluginName="
						+ oldModuleData.getPluginName());
			}

			Hashtable<String, String> listOfRenamedModules = new Hashtable<String, String>();
			// Keyed by the lowercase old name, e.g. "OrderIn" renamed to "OrderOut" gives
			// "orderin" -> "OrderOut".
			listOfRenamedModules.put(oldName.toLowerCase(), newModuleName.getName());

			List<WorkflowData> theWorkflows = workflowEngine.getAllWorkflowsWithMuxAndDemux();
			for (WorkflowData wData : theWorkflows) {

				String wfName = wData.getWorkflowName();
				List<WorkflowModuleData> muxAndDemuxModule = 
					workflowEngine.getAllMuxAndDemuxModulesFromWorkflow(wfName);

				for (WorkflowModuleData modData : muxAndDemuxModule) {

					workflowEngine.renameModuleNamesForMuxOrDemux(modData.getModuleNameObject(),
							modData.getModuleId(), modData.getPluginName(), listOfRenamedModules,
							modulesChangedDuringModuleRename);
				}
			}

			// here we have to fetch all modules that contain the module that we are renaming as
			// contained task modules or contained modules and change the name as well ...
			workflowEngine.renameModuleNameInWFConnectorModules(moduleOwnerUser, oldName,
					newModuleName.getName(), null, null, context.getClientUID(),
					modulesChangedDuringModuleRename);

			// Task module references are renamed only for this plugin; the name is compared
			// ignoring case.
			if (oldModuleData.getPluginName().equalsIgnoreCase("Web Application Connector")) {
				workflowEngine.renameModuleNameInTaskModules(moduleOwnerUser, oldName,
						newModuleName.getName(), context.getClientUID(),
						modulesChangedDuringModuleRename);

			}

			// to ensure that no object type string properties are left behind in set state (due to
			// the rename), we must load the properties of the old module name and store them again
			// for the new module name
			ModuleName oldModuleName = oldModuleData.getModuleNameObject();
			if (!oldModuleName.getName().equals(newModuleName.getName())) {

				// skip this step if no properties are available for the old module name
				IBISPropertyHandler ph = modelDataFacade.getModuleProperties(oldModuleName);
				if (ph != null) {
					modelDataFacade.setModuleProperties(newModuleName, ph);
				}
			}// can't copy over/to yourself

			// also handle the revisioning information related to that module: rename property
			// values ...
			renameModuleVersionFiles(oldName, newModuleName.getName());

			IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroupWithCheck(
					moduleOwnerUser);

			ModuleDeleter moduleDeleter = new ModuleDeleter();
			// Must stay before setModuleName below, because it reads the old name from the same
			// object; properties and version files were already copied under the new name.
			moduleDeleter.deleteModule(suParentUserName, userEntity, 
					oldModuleData.getModuleNameObject(), false, false, true, context, false, true);
			

			Hashtable<String, GlobalModuleData> moduleTableForCreate = 
				new Hashtable<String, GlobalModuleData>();
			
			// The old module's data object is reused as the data of the new module.
			oldModuleData.setModuleName(newModuleName.getName());
			

			// For "A" renamed to "B" this yields "DefaultRenameModuleCheckinComment@@@B/A@@@".
			oldModuleData.setCheckinComment("DefaultRenameModuleCheckinComment@@@"
					+ newModuleName.getName() + "/" + oldName + "@@@");

			moduleTableForCreate.put(newModuleName.getNameLowerCase(), oldModuleData);
			// The update below works on this copy, not on moduleTableForCreate.
			Hashtable<String, GlobalModuleData> copiedModuleTableForCreate = 
				workflowEngine.copyModuleTableBeforeUpdateModules(moduleTableForCreate, userEntity,
					context);
			
			ModuleUpdater moduleUpdater = new ModuleUpdater();
			moduleUpdater.updateModulesNoDelete(suParentUserName, userEntity, copiedModuleTableForCreate, 
					false, false, true, context, false, null);

			//inform modeler(s) that he/she/they should update the title
			eventManager.publishEvent(context.getClientUID(), new EventData(
					"ModuleEvent", "ObjectRenamed",
					oldName, "-1", moduleOwnerUser, newModuleName.getName(),
					context.getClientUID()));

			// The entry text is "new/old", e.g. "B/A".
			workflowEngine.writeAuditLogEntry("AuditLogRenameModule", newModuleName.getName() + "/"
					+ oldName, context.getLoginUser(), suParentUserName, moduleOwnerUser, true, null);

			// remove the workflows containing the module from the server engines
			Vector<WorkflowData> userWorkflows = workflowEngine
					.getWorkflowsForUserAndContainedGroupsAndUsers(moduleOwnerUser);
			HashSet<String> suspendedModuleNames = new HashSet<String>();
			// Every workflow holding the old module, compared ignoring case, is removed from the
			// server engines; the set keeps each returned name once.
			for (WorkflowData workflowData : userWorkflows) {
				List<WorkflowModuleData> modules = workflowData.getModuleList();
				for (WorkflowModuleData moduleData : modules) {
					if (moduleData.getModuleName().equalsIgnoreCase(oldName)) {
						suspendedModuleNames.addAll(workflowEngine.deleteWorkflowInServerEngines(
								workflowData, context));
					}
				}
			}
			// rename the modules in all workflows
			for (WorkflowData wData : userWorkflows) {
				// Runs for all workflows of the owner; those actually changed are collected for
				// the active tag step.
				workflowEngine.renameModulesInWorkflow(suParentUserName, wData, oldName,
						newModuleName.getName(), listOfRenamedModules, context,
						workflowsChangedDuringWorkflowOrModuleRename, false);
			}
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("renameModule: suspendedModuleNames = " + suspendedModuleNames);
			}
			// the job of the renamed module is continued under its new name
			if (suspendedModuleNames.contains(oldName)) {
				suspendedModuleNames.remove(oldName);
				suspendedModuleNames.add(newModuleName.getName());
			}
			// Every collected job is suspended, including the renamed module under its new name.
			for (String moduleName : suspendedModuleNames) {
				IBISController.getInstance().getCronJobInstance().suspendJob(moduleName,
						suParentUserName, context.getLoginUser());
			}
		} catch (Exception ex) {
			Tracer.error("error renaming module", ex);
			if (ex instanceof VelnonexException) {
				throw (VelnonexException) ex;
			}
			throw new RuntimeException(ex);
		} 

		// Runs only when the rename above completed.
		IBISController.getInstance().getLoggerInstance().logsDAO.updateWorkflowOrModuleNameInWFCStack(
				oldName, newModuleName.getName(), null, null, null);

		// if the old module was used for a special property (validation,
		// notification workflow, etc.) then we update the new name in these properties
		// Case: Validation workflow:
		WorkflowSelectProperty validationProperty = ServerConfiguration
				.getProperty(ServerConfiguration.ValidationWorkflow);
		// Each select property is rewritten only when it is configured and set; the same applies
		// to the two below.
		if ((validationProperty != null) && validationProperty.isSet()) {
			changeModuleNameInSelectProperty(oldName, newModuleName.getName(), validationProperty);
		}
		// Case: Notification workflow:
		WorkflowSelectProperty notificationProperty = ServerConfiguration
				.getProperty(ServerConfiguration.NotifyWorkflow);
		if ((notificationProperty != null) && notificationProperty.isSet()) {
			changeModuleNameInSelectProperty(oldName, newModuleName.getName(), notificationProperty);
		}
		// Case: Tag Name generation workflow:
		WorkflowSelectProperty tagNameProperty = ServerConfiguration
				.getProperty(ServerConfiguration.TagNameGeneratorWorkflow);
		if ((tagNameProperty != null) && tagNameProperty.isSet()) {
			changeModuleNameInSelectProperty(oldName, newModuleName.getName(), tagNameProperty);
		}

		String userOrUserGroupName = null;

		// The active version is still looked up under the old name.
		String activeTagName = workflowEngine.getActiveModuleVersion(oldName);
		if (activeTagName != null) {
			GlobalModuleData moduleData = workflowEngine.getActiveModuleData(oldName);
			if (moduleData != null) {
				userOrUserGroupName = moduleData.getUser();
			}
		}

		if ((activeTagName != null) && (userOrUserGroupName != null)) {
			// Keeps only the text after the first "@@@", e.g. "x@@@tag1" becomes "tag1"; without
			// "@@@" the name is used as is.
			int index = activeTagName.indexOf("@@@");
			if (index != -1) {
				activeTagName = activeTagName.substring(index + 3, activeTagName.length());
			}

			if (Tracer.isDebugEnabled()) {

				int cnt = 0;
				for (String workflowName : workflowsChangedDuringWorkflowOrModuleRename) {
					Tracer.debug((cnt++) + ".) setObjectName: changed workflowName="
							+ workflowName);
				}

				cnt = 0;
				for (String moduleName : modulesChangedDuringModuleRename) {
					Tracer.debug((cnt++) + ".) setObjectName: changed moduleName=" + moduleName);
				}

			}

			// if user has renamed module which was marked as active version and
			// workflow, where the module was originally used, has been really renamed
			// then mark the renamed workflow as active version
			// likewise if any workflow that has substituted this module has been renamed then
			// mark this workflow (instead of this module) as active version
			// user doesn't change active version manually

			ActiveTagUpdater activeTagUpdater = new ActiveTagUpdater();
			activeTagUpdater.setActiveTag(suParentUserName, context, activeTagName,
					userOrUserGroupName, workflowsChangedDuringWorkflowOrModuleRename,
					modulesChangedDuringModuleRename);

		}// end: if ((activeTagName != null) && (userOrUserGroupName != null))

	}
	
	/**
	 * if the module address of the given property refers to the oldName then we will change
	 * it to to module's newName (this method will do nothing if the property address does not
	 * refer to this module name).
	 * @param oldName the old name of the module
	 * @param newName the new name of the module
	 * @param notificationProperty the property that references the module name
	 * @throws VelnonexException
	 */
	private void changeModuleNameInSelectProperty(String oldName, String newName,
			WorkflowSelectProperty notificationProperty) throws VelnonexException{
		boolean propertyChanged = false;
		
		String checkWorkflowName = notificationProperty.getWorkflowName();
		String checkModuleNameAndId = notificationProperty.getModuleNameAndId();
		String checkModuleName = IBISFileHandler.getModuleNameFromFileName(checkModuleNameAndId);
		String checkModuleId = IBISFileHandler.getModuleIdFromFileName(checkModuleNameAndId);
		
		// Case: the property refers to the renamed module:
		if (oldName.equalsIgnoreCase(checkModuleName)) {
			// The workflow name and module id are kept; only the module name is replaced.
			notificationProperty.setWorkflowNameAndModuleNameAndId(checkWorkflowName, newName,
					checkModuleId);
			propertyChanged = true;
		}
		
		// The configuration is written back only when the property referred to the old name
		// (compared ignoring case).
		if (propertyChanged) {
			ServerConfiguration.setProperty(notificationProperty);
		}
	}
	
	/**
	 * Copies the version history and every version's properties and data to the new name. Failures
	 * are thrown, so the rename stops before the old module is deleted; the old name's files are
	 * only read here.
	 */
	private void renameModuleVersionFiles(String oldName, String newName) {

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("renameModuleVersionFiles(oldName=" + oldName + ", newName=" + newName
					+ ")");
		}
		try {
			ModuleName oldModuleName = new ModuleName(oldName);

			// version history file
			VersionHistory versionHistory = IBISWorkflowEngine.getAACModelDataFacade()
					.getModuleVersionHistory(oldModuleName, true);
			// A module without history has nothing to copy.
			if (versionHistory == null) {
				return;
			}

			ModuleName newModuleName = new ModuleName(newName);
			IBISWorkflowEngine.getAACModelDataFacade().setModuleVersionHistory(newModuleName,
					versionHistory);

			String lastVersion = versionHistory.getLastVersion();
			// Versions are taken as numbered 1 to last, e.g. "3" copies "1", "2" and "3"; a
			// non-numeric value throws and stops copying.
			long lastVersionId = Long.parseLong(lastVersion);
			for (long cnt = 1; cnt <= lastVersionId; cnt++) {
				String versionAsString = String.valueOf(cnt);

				IBISPropertyHandler ph = IBISWorkflowEngine.getAACModelDataFacade()
						.getModulePropertiesForVersion(oldModuleName, versionAsString, true);
				// A version without properties is skipped, so gaps in the numbering are tolerated.
				if (ph != null) {
					IBISWorkflowEngine.getAACModelDataFacade().setModulePropertiesForVersion(
							newModuleName, ph, versionAsString);
				}

				ModuleVersionData versionData = IBISWorkflowEngine.getAACModelDataFacade()
						.getModuleVersionData(oldModuleName, versionAsString, true);

				// The version data is rewritten in place and stored only when it exists.
				if ((versionData != null) && renameModuleNameInModuleVersionDataFile(versionData, newName)) {
					IBISWorkflowEngine.getAACModelDataFacade().setModuleDataForVersion(versionData);
				}

			}
		} catch (Exception ex) {
			throw new IllegalStateException("renameModuleVersionFiles failed for " + oldName, ex);
		}

	}

	/**
	 * Changes the module data held by versionData itself; returns false only for null input.
	 */
	private boolean renameModuleNameInModuleVersionDataFile(ModuleVersionData versionData,
			String newModuleName) {
		if (Tracer.isDebugEnabled()) {
			Tracer
					.debug("renameModuleNameInModuleVersionDataFile(newModuleName="
							+ newModuleName + ")");
		}

		if (versionData == null) {
			return false;
		}
		GlobalModuleData moduleData = versionData.getModuleData();
		moduleData.setModuleName(newModuleName);

		return true;
	}

}
