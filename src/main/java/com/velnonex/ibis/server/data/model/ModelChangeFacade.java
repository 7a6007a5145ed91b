/*
 * Routes model changes for modules, workflows, global variables, users and groups, aliases and
 * tags to callables that run through OnCoordinatorExecutor. Every import and deploy entry point
 * ends in importOrDeploy, and every export entry point ends in exportModelData. exportModelData
 * gets a file path back from the coordinator, reads that file's bytes on this node and then
 * deletes the file. Forced unlocks are skipped unless
 * ServerConfiguration.isBlockDiagramOnCheckout() holds. copyWorkflow and importOrDeploy turn a
 * non-null returned value into a thrown VelnonexException, and the class keeps no state beyond a
 * static logger, so its calls need no order among themselves.
 */
package com.velnonex.ibis.server.data.model;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cache.distexec.OnCoordinatorExecutor;
import com.velnonex.ibis.server.data.importexport.ExportDataParams;
import com.velnonex.ibis.server.data.importexport.ImportDataParams;
import com.velnonex.ibis.server.datafacade.CacheBasedDataFacade;
import com.velnonex.ibis.server.workflow.CopyModuleCallable;
import com.velnonex.ibis.server.workflow.CopyWorkflowCallable;
import com.velnonex.ibis.server.workflow.CreateAliasCallable;
import com.velnonex.ibis.server.workflow.CreateTagCallable;
import com.velnonex.ibis.server.workflow.CreateUserOrGroupCallable;
import com.velnonex.ibis.server.workflow.DeleteAliasCallable;
import com.velnonex.ibis.server.workflow.DeleteGlobalVariableCallable;
import com.velnonex.ibis.server.workflow.DeleteModuleVersionsCallable;
import com.velnonex.ibis.server.workflow.DeleteModulesCallable;
import com.velnonex.ibis.server.workflow.DeleteTagsCallable;
import com.velnonex.ibis.server.workflow.DeleteUserCallable;
import com.velnonex.ibis.server.workflow.DeleteWorkflowVersionsCallable;
import com.velnonex.ibis.server.workflow.DeleteWorkflowsCallable;
import com.velnonex.ibis.server.workflow.ExportModelDataCallable;
import com.velnonex.ibis.server.workflow.FavouriteModuleCallable;
import com.velnonex.ibis.server.workflow.ForcedUnlockModuleCallable;
import com.velnonex.ibis.server.workflow.ForcedUnlockWorkflowCallable;
import com.velnonex.ibis.server.workflow.ImportModelDataCallable;
import com.velnonex.ibis.server.workflow.LockModuleCallable;
import com.velnonex.ibis.server.workflow.LockWorkflowCallable;
import com.velnonex.ibis.server.workflow.MigrateToSaxonModuleCallable;
import com.velnonex.ibis.server.workflow.MigrateToSaxonWorkflowCallable;
import com.velnonex.ibis.server.workflow.ModelChangeContext;
import com.velnonex.ibis.server.workflow.ModifyAliasCallable;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.server.workflow.MoveModulesCallable;
import com.velnonex.ibis.server.workflow.MoveWorkflowsCallable;
import com.velnonex.ibis.server.workflow.ReleaseModuleCallable;
import com.velnonex.ibis.server.workflow.ReleaseWorkflowCallable;
import com.velnonex.ibis.server.workflow.RemoveTagsFromModuleCallable;
import com.velnonex.ibis.server.workflow.RemoveTagsFromWorkflowCallable;
import com.velnonex.ibis.server.workflow.RenameGlobalVariableCallable;
import com.velnonex.ibis.server.workflow.RenameModuleCallable;
import com.velnonex.ibis.server.workflow.RenameTagsCallable;
import com.velnonex.ibis.server.workflow.RenameUserOrUserGroupCallable;
import com.velnonex.ibis.server.workflow.RenameWorkflowCallable;
import com.velnonex.ibis.server.workflow.RenameWorkflowGroupCallable;
import com.velnonex.ibis.server.workflow.SetActiveTagCallable;
import com.velnonex.ibis.server.workflow.UpdateModulesCallable;
import com.velnonex.ibis.server.workflow.UpdateWorkflowsCallable;
import com.velnonex.ibis.server.workflow.WorkflowName;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless facade over model changes. Each public operation wraps one callable in an
 * OnCoordinatorExecutor and calls execute(). The executor's type parameter is the callable's
 * result type, and that result is what execute() hands back. Checked failures surface as
 * VelnonexException.
 */
public class ModelChangeFacade {
	/**
	 * The only field, and it is static and final, so a facade instance holds no mutable state of
	 * its own and one instance can serve any number of callers.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ModelChangeFacade.class);

	/**
	 * Module renames take plain strings for the old and new names, while copyModule takes
	 * ModuleName objects. The Void result is discarded, so a rename that returns normally counts
	 * as done.
	 */
	public void renameModule(String suParentUserName, String oldName,
			String newName, ModelChangeContext context) throws VelnonexException {
		LOGGER.debug("renameModule:");
		OnCoordinatorExecutor<Void> onCoordinatorExecutor = new OnCoordinatorExecutor<Void>(
				new RenameModuleCallable(suParentUserName, oldName, newName, context));
		onCoordinatorExecutor.execute();
	}

	/**
	 * Unlike copyWorkflow, no returned value is inspected here; a failed module copy can only
	 * reach the caller as an exception thrown out of execute().
	 */
	public void copyModule(String suParentUserName,
			ModelChangeContext context, ModuleName oldModuleName,
			ModuleName copyModuleName) throws VelnonexException {
		LOGGER.debug("copyModule:");
		OnCoordinatorExecutor<Void> onCoordinatorExecutor = new OnCoordinatorExecutor<Void>(
				new CopyModuleCallable(suParentUserName, context,
						oldModuleName, copyModuleName));
		onCoordinatorExecutor.execute();

	}

	/**
	 * The callable's last constructor argument is fixed to null here, so callers of this facade
	 * cannot supply that value. All other arguments are forwarded in the order received.
	 */
	public void updateModules(String suParentUserName, IBISUserEntity userEntity, byte[] uploadMessage, 
			boolean doAuditLogging, boolean checkIfDeleteIsPossible, boolean clearCheckoutUser, ModelChangeContext context,
			boolean sendEvents) throws VelnonexException {
		LOGGER.debug("updateModules:");
		OnCoordinatorExecutor<Void> onCoordinatorExecutor = new OnCoordinatorExecutor<Void>(
				new UpdateModulesCallable(suParentUserName, userEntity, uploadMessage, doAuditLogging, checkIfDeleteIsPossible, 
						clearCheckoutUser, context, sendEvents, null));
		onCoordinatorExecutor.execute();

	}

	/**
	 * Targets arrive as a Set of ModuleName, and the flags, including moduleWillBeRenamed, are
	 * forwarded unchanged in the same order as this method's parameters.
	 */
	public void deleteModules(String suParentUserName, IBISUserEntity userEntity, 
			Set<ModuleName> modulesToDelete, boolean doAuditLogging, boolean checkIfDeleteIsPossible, boolean clearCheckoutUser, ModelChangeContext context,
			boolean sendEvents, boolean moduleWillBeRenamed) throws VelnonexException {
		LOGGER.debug("deleteModules:");
		OnCoordinatorExecutor<Void> onCoordinatorExecutor = new OnCoordinatorExecutor<Void>(
				new DeleteModulesCallable(suParentUserName, userEntity, modulesToDelete, doAuditLogging, checkIfDeleteIsPossible, 
						clearCheckoutUser, context, sendEvents, moduleWillBeRenamed));
		onCoordinatorExecutor.execute();
	}

	/**
	 * The callable takes its arguments in a different order than this method: audit flag,
	 * sendEvents, context, the module name set, then the raw Map. Anyone editing either signature
	 * must keep this mapping aligned, because the two booleans and the two objects would still
	 * compile if swapped.
	 */
	public void deleteModuleVersions(String suParentUserName, IBISUserEntity userEntity, 
			Set<ModuleName> modulesNamesForVersionDeletion, boolean doAuditLogging,
			ModelChangeContext context, boolean sendEvents, Map versionDeletionParam) throws VelnonexException {
		LOGGER.debug("deleteModuleVersions:");
		OnCoordinatorExecutor<Void> onCoordinatorExecutor = new OnCoordinatorExecutor<Void>(
				new DeleteModuleVersionsCallable(suParentUserName, userEntity, doAuditLogging,
						sendEvents, context, modulesNamesForVersionDeletion, versionDeletionParam));
		onCoordinatorExecutor.execute();
	}

	/**
	 * The lock outcome string from the callable is returned to the caller as is. Unlike
	 * copyWorkflow, a non-null string is not turned into an exception here, so interpreting it is
	 * left to the caller.
	 */
	public String lockModule(String suParentUserName,
			ModelChangeContext context, String moduleName) throws VelnonexException {
		LOGGER.debug("lockModule:");
		OnCoordinatorExecutor<String> onCoordinatorExecutor = new OnCoordinatorExecutor<String>(
				new LockModuleCallable(suParentUserName, context, moduleName));
		return onCoordinatorExecutor.execute();
	}

	/**
	 * When the configuration check fails, the method returns without logging and without running a
	 * callable, so callers cannot tell a skipped unlock from one that ran. The third parameter,
	 * named workflowName, is what ForcedUnlockModuleCallable receives as its target.
	 */
	public void forcedUnlockModule(String suParentUserName,
			ModelChangeContext context, String workflowName) throws VelnonexException {
		// The setting is read on every call rather than cached in this class.
		if(ServerConfiguration.isBlockDiagramOnCheckout()) {
			LOGGER.debug("forcedUnlockModule:");
			OnCoordinatorExecutor<Void> onCoordinatorExecutor = new OnCoordinatorExecutor<Void>(
					new ForcedUnlockModuleCallable(suParentUserName, context, workflowName));
			onCoordinatorExecutor.execute();
		}
	}

	/**
	 * Releasing is not gated by the configuration check that gates forcedUnlockModule; it always
	 * runs its callable.
	 */
	public void releaseModule(String suParentUserName,
			ModelChangeContext context, String moduleName) throws VelnonexException {
		LOGGER.debug("releaseModule:");
		OnCoordinatorExecutor<Void> onCoordinatorExecutor = new OnCoordinatorExecutor<Void>(
				new ReleaseModuleCallable(suParentUserName, context, moduleName));
		onCoordinatorExecutor.execute();

	}
	
	/**
	 * Deploy and import share one code path through importOrDeploy, so what actually happens is
	 * decided by the contents of importDataParams, not by which of these entry points was called.
	 */
	public void deployModule(ImportDataParams importDataParams) throws VelnonexException {
		LOGGER.debug("deployModule:");
		importOrDeploy(importDataParams);
	}
	
	
	/**
	 * Only the log text differs from deployModule; both end in the same importOrDeploy call.
	 */
	public void importModule(ImportDataParams importDataParams) throws VelnonexException {
		LOGGER.debug("importModule:");
		importOrDeploy(importDataParams);
	}
	

	/**
	 * Returns the exported bytes held in memory; the file the coordinator wrote has already been
	 * deleted when this returns.
	 */
	public byte[] exportModule(ExportDataParams exportDataParams) throws VelnonexException {
		LOGGER.debug("exportModule:");
		return exportModelData(exportDataParams);
	}
	

	/**
	 * Unlike renameModule, the workflow rename also forwards a dataXMLString to its callable.
	 */
	public void renameWorkflow(String suParentUserName, String oldName,
			String newName, ModelChangeContext context, String dataXMLString) throws VelnonexException {
		LOGGER.debug("renameWorkflow:");
		OnCoordinatorExecutor<Void> onCoordinatorExecutor = new OnCoordinatorExecutor<Void>(
				new RenameWorkflowCallable(suParentUserName, oldName, newName, context, dataXMLString));
		onCoordinatorExecutor.execute();
	}

	/**
	 * Has the same signature as migrateModuleAdaptSaxon10; the two differ only in which migration
	 * callable they construct.
	 */
	public void migrateWorkflowAdaptSaxon10(String suParentUserName, String userOrGroupName, ModelChangeContext context, String dataXML)
			throws VelnonexException {
		LOGGER.debug("migrateWorkflowAdaptSaxon10:");
		OnCoordinatorExecutor<Void> onCoordinatorExecutor = new OnCoordinatorExecutor<Void>(
				new MigrateToSaxonWorkflowCallable(suParentUserName, userOrGroupName, context, dataXML));
		onCoordinatorExecutor.execute();
	}

	/**
	 * Mirrors migrateWorkflowAdaptSaxon10 for modules, forwarding the same four arguments.
	 */
	public void migrateModuleAdaptSaxon10(String suParentUserName, String userOrGroupName, ModelChangeContext context, String dataXML)
			throws VelnonexException {
		LOGGER.debug("migrateModuleAdaptSaxon10:");
		OnCoordinatorExecutor<Void> onCoordinatorExecutor = new OnCoordinatorExecutor<Void>(
				new MigrateToSaxonModuleCallable(suParentUserName, userOrGroupName, context, dataXML));
		onCoordinatorExecutor.execute();
	}
	
	/**
	 * The only rename that takes no suParentUserName; just the two names and the context are
	 * forwarded.
	 */
	public void renameGlobalVariable(String oldName, String newName, ModelChangeContext context) throws VelnonexException {
		LOGGER.debug("renameGlobalVariable:");
		OnCoordinatorExecutor<Void> onCoordinatorExecutor = new OnCoordinatorExecutor<Void>(
				new RenameGlobalVariableCallable(oldName, newName, context));
		onCoordinatorExecutor.execute();
	}
	
	
	/**
	 * The callable returns a String used as an error key: null means the copy succeeded. For
	 * example, a null result makes this method return normally, while a result of "someKey" makes
	 * it throw a VelnonexException whose message is "someKey".
	 */
	public void copyWorkflow(String suParentUserName,
			ModelChangeContext context, WorkflowName oldWorkflowName,
			String workflowXMLString) throws VelnonexException {
		LOGGER.debug("copyWorkflow:");
		OnCoordinatorExecutor<String> onCoordinatorExecutor = new OnCoordinatorExecutor<String>(
				new CopyWorkflowCallable(
						suParentUserName, context, oldWorkflowName, workflowXMLString));
		String errorKey = onCoordinatorExecutor.execute();
		if(errorKey != null){
			// The error key becomes the exception message as is. Callers cannot tell a failed copy
			// from any other VelnonexException except by that message.
			throw new VelnonexException(errorKey);
		}
	}
	
	/**
	 * All ten parameters are forwarded in the order received. The user is passed as a name string,
	 * whereas updateModules takes an IBISUserEntity.
	 */
	public void updateWorkflows(String suParentUserName, String userOrGroupName, byte[] uploadMessage,
			boolean doAuditLogging, boolean clearCheckoutUser, boolean createNewVersion, 
			ModelChangeContext context, boolean sendEvents, String additionalEventInfo, boolean onlyMinorModifications) throws VelnonexException {
		LOGGER.debug("updateWorkflows:");
		OnCoordinatorExecutor<Void> onCoordinatorExecutor = new OnCoordinatorExecutor<Void>(
				new UpdateWorkflowsCallable(suParentUserName, userOrGroupName, 
						uploadMessage, doAuditLogging, clearCheckoutUser, createNewVersion, 
						context, sendEvents, additionalEventInfo, onlyMinorModifications));
		onCoordinatorExecutor.execute();
	}

	/**
	 * No set of targets is passed here, unlike deleteModules; only the uploadMessage bytes, the
	 * flags and the context are forwarded to the callable.
	 */
	public void deleteWorkflows(String suParentUserName, String userOrGroupName, byte[] uploadMessage,
			boolean doAuditLogging, boolean deleteWithModulesFlag, ModelChangeContext context, boolean sendEvents) throws VelnonexException {
		LOGGER.debug("deleteWorkflows:");
		OnCoordinatorExecutor<Void> onCoordinatorExecutor = new OnCoordinatorExecutor<Void>(
				new DeleteWorkflowsCallable(suParentUserName, userOrGroupName, 
						uploadMessage, doAuditLogging, deleteWithModulesFlag, context, sendEvents));
		onCoordinatorExecutor.execute();
	}

	public void deleteWorkflowVersions(String suParentUserName, String userOrGroupName, byte[] uploadMessage,
			boolean doAuditLogging, ModelChangeContext context, boolean sendEvents, Map versionDeletionParam) throws VelnonexException {
		// Logged at info level, while every other entry point here logs at debug, so this call
		// appears in logs that filter out debug output.
		LOGGER.info("deleteWorkflowVersions:");
		OnCoordinatorExecutor<Void> onCoordinatorExecutor = new OnCoordinatorExecutor<Void>(
				new DeleteWorkflowVersionsCallable(suParentUserName, userOrGroupName,
						uploadMessage, doAuditLogging, context, sendEvents, versionDeletionParam));
		onCoordinatorExecutor.execute();

	}
	
	/**
	 * Despite the plural method name, a single globalVariableName is forwarded.
	 */
	public void deleteGlobalVariables(String suParentUserName, String globalVariableName, ModelChangeContext context) throws VelnonexException {
		LOGGER.debug("deleteGlobalVariables:");
		OnCoordinatorExecutor<Void> onCoordinatorExecutor = new OnCoordinatorExecutor<Void>(
				new DeleteGlobalVariableCallable(suParentUserName, globalVariableName, context));
		onCoordinatorExecutor.execute();
	}

	/**
	 * sourceObject and targetObject are forwarded as unparsed strings; this method does not check
	 * them.
	 */
	public void moveWorkflows(String suParentUserName, String sourceObject,
			String targetObject, ModelChangeContext context) throws VelnonexException {
		LOGGER.debug("moveWorkflows:");
		OnCoordinatorExecutor<Void> onCoordinatorExecutor = new OnCoordinatorExecutor<Void>(
				new MoveWorkflowsCallable(suParentUserName, sourceObject, targetObject, context));
		onCoordinatorExecutor.execute();
	}
	
	/**
	 * Same shape as moveWorkflows, but with the module move callable.
	 */
	public void moveModules(String suParentUserName, String sourceObject, String targetObject, ModelChangeContext context) throws VelnonexException {
		LOGGER.debug("moveModules:");
		OnCoordinatorExecutor<Void> onCoordinatorExecutor = new OnCoordinatorExecutor<Void>(
				new MoveModulesCallable(suParentUserName, sourceObject, targetObject, context));
		onCoordinatorExecutor.execute();
	}

	/**
	 * Same shape as lockModule: the callable's String result is returned unchanged and is not
	 * checked here.
	 */
	public String lockWorkflow(String suParentUserName,
			ModelChangeContext context, String workflowName)
			throws VelnonexException {
		LOGGER.debug("lockWorkflow:");
		OnCoordinatorExecutor<String> onCoordinatorExecutor = new OnCoordinatorExecutor<String>(
				new LockWorkflowCallable(suParentUserName, context, workflowName));
		return onCoordinatorExecutor.execute();
	}

	/**
	 * Gated exactly like forcedUnlockModule: when the configuration check fails, nothing is logged
	 * and no callable runs.
	 */
	public void forcedUnlockWorkflow(String suParentUserName,
			ModelChangeContext context, String workflowName) throws VelnonexException {
		if(ServerConfiguration.isBlockDiagramOnCheckout()) {
			LOGGER.debug("forcedUnlockWorkflow:");
			OnCoordinatorExecutor<Void> onCoordinatorExecutor = new OnCoordinatorExecutor<Void>(
					new ForcedUnlockWorkflowCallable(suParentUserName, context, workflowName));
			onCoordinatorExecutor.execute();
		}
	}

	/**
	 * Not gated by configuration, unlike forcedUnlockWorkflow.
	 */
	public void releaseWorkflow(String suParentUserName,
			ModelChangeContext context, String workflowName) throws VelnonexException {
		LOGGER.debug("releaseWorkflow:");
		OnCoordinatorExecutor<Void> onCoordinatorExecutor = new OnCoordinatorExecutor<Void>(
				new ReleaseWorkflowCallable(suParentUserName, context, workflowName));
		onCoordinatorExecutor.execute();
	}
	
	
	/**
	 * Shares importOrDeploy with every other import and deploy entry point.
	 */
	public void deployWorkflow(ImportDataParams importDataParams) throws VelnonexException {
		LOGGER.debug("deployWorkflow:");
		importOrDeploy(importDataParams);
	}
	
	
	/**
	 * Identical to deployWorkflow apart from the log text.
	 */
	public void importWorkflow(ImportDataParams importDataParams) throws VelnonexException {
		LOGGER.debug("importWorkflow:");
		importOrDeploy(importDataParams);
	}

	/**
	 * Goes through exportModelData, so the coordinator-side export file is deleted after its bytes
	 * are read.
	 */
	public byte[] exportWorkflow(ExportDataParams exportDataParams) throws VelnonexException {
		LOGGER.debug("exportWorkflow:");
		return exportModelData(exportDataParams);
	}
	
	/**
	 * Forwards the group's old identifier, the new name and a dataXMLString, in the same way as
	 * renameWorkflow.
	 */
	public void renameWorkflowGroup(String suParentUserName, String oldObject,
			String newName, ModelChangeContext context, String dataXMLString) throws VelnonexException {
		LOGGER.debug("renameWorkflowGroup:");
		OnCoordinatorExecutor<Void> onCoordinatorExecutor = new OnCoordinatorExecutor<Void>(
				new RenameWorkflowGroupCallable(suParentUserName, oldObject, newName, context, dataXMLString));
		onCoordinatorExecutor.execute();
	}
	
	/**
	 * One entry point serves both users and groups; the createUser flag is passed through
	 * unchanged to the callable.
	 */
	public void createUserOrUserGroup(String suParentUserName,
			ModelChangeContext context, String userOrGroupName,
			String serializedUserOrGroup, boolean createUser)
			throws VelnonexException {
		LOGGER.debug("createUserOrUserGroup:");
		OnCoordinatorExecutor<Void> onCoordinatorExecutor = new OnCoordinatorExecutor<Void>(
				new CreateUserOrGroupCallable(suParentUserName, context,
						userOrGroupName, serializedUserOrGroup, createUser));
		onCoordinatorExecutor.execute();
	}
	
	/**
	 * Takes the same argument shape as createUserOrUserGroup, with the boolean named createAlias
	 * forwarded unchanged.
	 */
	public void createAlias(String suParentUserName,
			ModelChangeContext context, String userOrGroupName,
			String serializedUserOrGroup, boolean createAlias)
			throws VelnonexException {
		LOGGER.debug("createAlias:");
		OnCoordinatorExecutor<Void> onCoordinatorExecutor = new OnCoordinatorExecutor<Void>(
				new CreateAliasCallable(suParentUserName, context,
						userOrGroupName, serializedUserOrGroup, createAlias));
		onCoordinatorExecutor.execute();
	}

	/**
	 * Alias updates carry no suParentUserName; only the context and the serialized form reach the
	 * callable.
	 */
	public void updateAlias(ModelChangeContext context, String serializedUserOrGroup)
			throws VelnonexException {
		LOGGER.debug("updateAlias:");
		OnCoordinatorExecutor<Void> onCoordinatorExecutor = new OnCoordinatorExecutor<Void>(
				new ModifyAliasCallable(context, serializedUserOrGroup));
		onCoordinatorExecutor.execute();
	}
	
	/**
	 * Like updateAlias, this takes only the context and the alias string.
	 */
	public void deleteAlias(ModelChangeContext context, String alias)
			throws VelnonexException {
		LOGGER.debug("deleteAlias:");
		OnCoordinatorExecutor<Void> onCoordinatorExecutor = new OnCoordinatorExecutor<Void>(
				new DeleteAliasCallable(context, alias));
		onCoordinatorExecutor.execute();
	}
	
	/**
	 * Passes both the old and new names and the new IBISUserEntity to the callable unchanged.
	 */
	public void renameUserOrUserGroup(String suParentUserName, ModelChangeContext context, String oldUserOrGroupName,
			String newUserOrGroupName, IBISUserEntity newUser) throws VelnonexException {
		LOGGER.debug("renameUserOrUserGroup:");
		OnCoordinatorExecutor<Void> onCoordinatorExecutor = new OnCoordinatorExecutor<Void>(
				new RenameUserOrUserGroupCallable(suParentUserName, context, oldUserOrGroupName, newUserOrGroupName, newUser));
		onCoordinatorExecutor.execute();
	}
	
	/**
	 * Convenience overload that fixes deleteReferences to true and deleteRepoFiles to false. For
	 * example, deleteUserOrUserGroup(p, u, c) behaves exactly like deleteUserOrUserGroup(p, u, c,
	 * true, false).
	 */
	public void deleteUserOrUserGroup(String suParentUserName, IBISUserEntity userOrGroupToBeDeleted, ModelChangeContext context)
			throws VelnonexException {
		deleteUserOrUserGroup(suParentUserName, userOrGroupToBeDeleted, context, true, false);
	}
	
	/**
	 * The full form, in which the caller chooses both deletion flags.
	 */
	public void deleteUserOrUserGroup(String suParentUserName, IBISUserEntity userOrGroupToBeDeleted,
			ModelChangeContext context, boolean deleteReferences, boolean deleteRepoFiles) throws VelnonexException {
		LOGGER.debug("deleteUserOrUserGroup:");
		OnCoordinatorExecutor<Void> onCoordinatorExecutor = new OnCoordinatorExecutor<Void>(
				new DeleteUserCallable(suParentUserName, userOrGroupToBeDeleted, context, deleteReferences, deleteRepoFiles));
		onCoordinatorExecutor.execute();


	}

	/**
	 * User and group imports use the same importOrDeploy path as module and workflow imports.
	 */
	public void importUserOrGroup(ImportDataParams importDataParams) throws VelnonexException {
		LOGGER.debug("importUserOrGroup:");
		importOrDeploy(importDataParams);
	}
	
	/**
	 * Like the other import entry points, this differs from them only in its log text.
	 */
	public void importUserConfigPlugin(ImportDataParams importDataParams) throws VelnonexException {
		LOGGER.debug("importUserConfigPlugin:");
		importOrDeploy(importDataParams);
	}
	
	
	/**
	 * Ends in importOrDeploy, like every other import entry point.
	 */
	public void importUserGroupConfigPlugin(ImportDataParams importDataParams) throws VelnonexException {
		LOGGER.debug("importUserGroupConfigPlugin:");
		importOrDeploy(importDataParams);
	}
	
	/**
	 * Shared by every import and deploy entry point (modules, workflows, users, groups and config
	 * plugins). The callable reports its outcome as a returned VelnonexException rather than by
	 * throwing. A null result means the import succeeded.
	 */
	private void importOrDeploy(ImportDataParams importDataParams) throws VelnonexException {
		// The executor's result type is the exception type itself, so a failed import travels back
		// as a value instead of being thrown inside the callable.
		OnCoordinatorExecutor<VelnonexException> onCoordinatorExecutor = new OnCoordinatorExecutor<VelnonexException>(
				new ImportModelDataCallable(importDataParams));
		VelnonexException importProtocolAsException = onCoordinatorExecutor.execute();
		// A non-null result is rethrown unchanged here on the calling side, so callers see it like
		// any other VelnonexException from this facade.
		if(importProtocolAsException != null){
			throw importProtocolAsException;
		}
	}
	
	/**
	 * Uses exportModelData, like exportModule and exportWorkflow.
	 */
	public byte[] exportUserViaConfigurationPlugin(ExportDataParams exportDataParams) throws VelnonexException {
		LOGGER.debug("exportUserViaConfigurationPlugin:");
		return exportModelData(exportDataParams);
	}

	
	/**
	 * Identical to exportUserViaConfigurationPlugin apart from the log text.
	 */
	public byte[] exportUserGroupViaConfigurationPlugin(ExportDataParams exportDataParams) throws VelnonexException {
		LOGGER.debug("exportUserGroupViaConfigurationPlugin:");
		return exportModelData(exportDataParams);
	}
	
	// tag methods start
	public void createTag(String suParentUserName,
			String loginUserName, String objectName, String objectType, String tagName, String tagRule)
			throws VelnonexException {
		// The only tag operation without a ModelChangeContext; it takes loginUserName, objectType
		// and tagRule strings instead.
		LOGGER.debug("createTag:");
		OnCoordinatorExecutor<Void> onCoordinatorExecutor = new OnCoordinatorExecutor<Void>(
				new CreateTagCallable(suParentUserName, loginUserName, objectName, objectType, tagName, tagRule));
		onCoordinatorExecutor.execute();
	}
	
	/**
	 * Both sets of names changed by renames are forwarded as given. This method neither copies nor
	 * checks them.
	 */
	public void setActiveTag(String suParentUserName,
			ModelChangeContext context, String newObjectName, String objectName, 
			Set<String> workflowsChangedDuringWorkflowOrModuleRename, Set<String> modulesChangedDuringModuleRename) throws VelnonexException{
		LOGGER.debug("setActiveTag:");
		OnCoordinatorExecutor<Void> onCoordinatorExecutor = new OnCoordinatorExecutor<Void>(
				new SetActiveTagCallable(suParentUserName, context, newObjectName, objectName, workflowsChangedDuringWorkflowOrModuleRename,
						modulesChangedDuringModuleRename));
		onCoordinatorExecutor.execute();
	}
	
	/**
	 * tagList is a single String forwarded unparsed; any splitting is left to the callable.
	 */
	public void removeTagsFromWorkflow(String suParentUserName,
			ModelChangeContext context, String tagList, String workflowName)
			throws VelnonexException {
		LOGGER.debug("removeTagsFromWorkflow:");
		OnCoordinatorExecutor<Void> onCoordinatorExecutor = new OnCoordinatorExecutor<Void>(
				new RemoveTagsFromWorkflowCallable(suParentUserName, context, tagList, workflowName));
		onCoordinatorExecutor.execute();
	}
	
	/**
	 * Module counterpart of removeTagsFromWorkflow with the same argument shape.
	 */
	public void removeTagsFromModule(String suParentUserName,
			ModelChangeContext context, String tagList, String moduleName)
			throws VelnonexException {
		LOGGER.debug("removeTagsFromModule:");
		OnCoordinatorExecutor<Void> onCoordinatorExecutor = new OnCoordinatorExecutor<Void>(
				new RemoveTagsFromModuleCallable(suParentUserName, context, tagList, moduleName));
		onCoordinatorExecutor.execute();
	}
	
	/**
	 * Scoped by userOrUserGroupName rather than by an object name, unlike the two remove-tag
	 * methods.
	 */
	public void deleteTags(String suParentUserName,
			ModelChangeContext context, String userOrUserGroupName, String tagList)
			throws VelnonexException {
		LOGGER.debug("deleteTags:");
		OnCoordinatorExecutor<Void> onCoordinatorExecutor = new OnCoordinatorExecutor<Void>(
				new DeleteTagsCallable(suParentUserName, context, userOrUserGroupName, tagList));
		onCoordinatorExecutor.execute();
	}
	
	/**
	 * Takes the same arguments as deleteTags; only the callable differs.
	 */
	public void renameTags(String suParentUserName,
			ModelChangeContext context, String userOrUserGroupName, String tagList)
			throws VelnonexException {
		LOGGER.debug("renameTags:");
		OnCoordinatorExecutor<Void> onCoordinatorExecutor = new OnCoordinatorExecutor<Void>(
				new RenameTagsCallable(suParentUserName, context, userOrUserGroupName, tagList));
		onCoordinatorExecutor.execute();
	}
	
	// Tag methods end

	private byte[] exportModelData(ExportDataParams exportDataParams) throws VelnonexException {
		// The registry's data facade must be a CacheBasedDataFacade; any other implementation
		// fails this cast with a ClassCastException before any callable runs.
		CacheManager cacheManager = ((CacheBasedDataFacade)ServerComponentRegistry.getInstance().getDataFacade()).getCacheManager();
		// This node's name is handed to the export callable together with the params, and the
		// returned path is then opened here on this node.
		NodeName localNode = cacheManager.getNodeName();

		// Declared outside the try so the finally block can see it. If execute() throws, this
		// stays null and no deletion is attempted.
		File exportFile = null;
		try {
			OnCoordinatorExecutor<String> onCoordinatorExecutor = new OnCoordinatorExecutor<String>(
					new ExportModelDataCallable(exportDataParams, localNode));
			String exportFilePath = onCoordinatorExecutor.execute();
			exportFile = new File(exportFilePath);
			// The byte array is produced before the finally block runs, so the content is already
			// in memory when the file is deleted.
			return getFileContentAsByteArray(exportFile);
		} finally {
			// delete the export file, only its content is returned
			if(exportFile != null)
				try {
					// Files.delete throws an IOException if the file cannot be removed. Catching
					// it here keeps a failed deletion from replacing the returned bytes or an
					// exception already leaving the try block.
					Files.delete(exportFile.toPath());
				} catch (IOException e) {
					// Only the file name is logged, not its full path or the caught exception.
					LOGGER.warn("Failed to delete file : "+exportFile.getName());
				}
		}
	}


	/**
	 * Maps read failures to VelnonexException with two distinct message keys.
	 */
	private static byte[] getFileContentAsByteArray(File file) throws VelnonexException {
		try {
			// The absolute path is passed, so the file resolves to the same location no matter
			// what the working directory is.
			return IBISFileHandler.readFileAsBytes(file.getAbsolutePath());
		} catch (FileNotFoundException e) {
			// FileNotFoundException must be caught before IOException because it is a subclass; in
			// the reverse order the second catch would be unreachable and the code would not
			// compile.
			throw new VelnonexException("FileWasNotFound", e);
		} catch (IOException e) {
			throw new VelnonexException("Cannot read file!", e);
		}
	}

	/**
	 * Forwards the object name, context and dataXMLString unchanged to the favourite callable and
	 * discards its Void result.
	 */
	public void favouriteModule(String suParentUserName,
			String objectName, ModelChangeContext context, String dataXMLString) throws VelnonexException {
		LOGGER.debug("favouriteModule:");
		OnCoordinatorExecutor<Void> onCoordinatorExecutor = new OnCoordinatorExecutor<Void>(
				new FavouriteModuleCallable(suParentUserName, objectName, context, dataXMLString));
		onCoordinatorExecutor.execute();
	}
}
