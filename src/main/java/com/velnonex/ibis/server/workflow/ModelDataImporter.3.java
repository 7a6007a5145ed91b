package com.velnonex.ibis.server.workflow;
import com.velnonex.ibis.configuration.repository.references.finder.FinderContext;
import com.velnonex.ibis.configuration.repository.references.finder.MainRepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.finder.specific.ServerSideInsideModuleDataFinder;
import com.velnonex.ibis.configuration.repository.references.finder.specific.ServerSideInsideWorkflowDataFinder;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.distexec.CacheCallable;
import com.velnonex.ibis.server.cache.distexec.OnCoordinatorExecutor;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.importexport.ImportDataPOJO;
import com.velnonex.ibis.server.data.importexport.ImportDataParams;
import com.velnonex.ibis.server.data.importexport.ImportDataParamsBytes;
import com.velnonex.ibis.server.io.IOFileUtils;
import com.velnonex.ibis.server.migration.XSLTConverterMigration;
import com.velnonex.ibis.server.modelchange.ModelChangeNotifyWorkflowStarter;
import com.velnonex.ibis.utils.AbstractProfileEngine;
import com.velnonex.ibis.utils.IBISFileCompressor;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserTagsFileUtil;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.protocol.WizardProtocol;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class ModelDataImporter {
	
	private final IBISWorkflowEngine workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();
	private static final IBISTracer Tracer = IBISTracer.getTracer(ModelDataImporter.class);
	
	/**
	 * The map is static and local to each node. setLastImportUser writes the local copy, and reads
	 * always go through the coordinator executor.
	 */
	private static final HashMap<String, String> lastImportedObjectPerUser = new HashMap<String, String>();
	
	/**
	 * Runs on the coordinator and fetches and clears the last imported object recorded for one
	 * user.
	 */
	private static class GetLastImportedObjectPerUserCallable implements CacheCallable<String> {
		private final String user;
		public GetLastImportedObjectPerUserCallable(String user) {
			this.user = user;
		}
		
		@Override
		public String call(CacheManager cm) throws Exception {
			// remove() makes the read consume the entry. A second call for the same user yields
			// null, which getLastImportUser turns into "". It runs on the coordinator, so it reads
			// that node's map.
			return lastImportedObjectPerUser.remove(user);
		}
	}
	
	/**
	 * import data from a zip archive
	 * @param importDataParams - the wrapper object for import data
	 * @param checkIfImportIsPossible - passed on to importDataHelper
	 * @return the import report with eventual warnings or null if no report required
	 * @throws VelnonexException if no zip archive or other server-internal error
	 * @throws IOException if the working directory cannot be prepared
	 */
	VelnonexException importData(ImportDataParams importDataParams, boolean checkIfImportIsPossible)
		throws VelnonexException, IOException {
		
		String suParentUserName = importDataParams.getSuParentUserName();
		ModelChangeContext context = importDataParams.getModelChangeContext();
		InputStream uploadMessage = importDataParams.getInputStream();
		boolean onlyModuleImport = importDataParams.isOnlyModuleImport();
		boolean completeUserImport = importDataParams.isCompleteUserImport();
		boolean completeUserGroupImport = importDataParams.isCompleteUserGroupImport();
		boolean isDeploy = importDataParams.isDeployment();
		String checkinComment = importDataParams.getCheckinComment();		
		boolean importWithDeploy = importDataParams.isImportWithDeployment();		
		boolean deactivate = importDataParams.isDeactivate();	
		boolean importModulesToSameGroup = importDataParams.isImportModulesToSameGroup();
		String importUserOrUserGroupName = importDataParams.getImportUserOrUserGroupName();
		boolean activateAll = importDataParams.isActivateAll();
		boolean deactivateAll = importDataParams.isDeactivateAll();
		// Only byte-based params carry this flag. For every other kind it is false.
		boolean renameCreateModuleForNonSysConn = (importDataParams instanceof ImportDataParamsBytes)
				&& ((ImportDataParamsBytes)importDataParams).isRenameCreateModuleForNonSysConn();
		boolean importViaConfigPlugin = importDataParams.isImportViaConfigPlugin();
		boolean overwriteUserRoles = importDataParams.isOverwriteUserRoles();
		boolean ignoreUserRoles = importDataParams.isIgnoreUserRoles();
		boolean unlockDiagramAndModules = importDataParams.isUnlockDiagramAndModules();
		boolean retainStatus = importDataParams.isRetainStatus();
		String userComment = importDataParams.getUserComments();
		String deployPath = importDataParams.getDeployPath();
		boolean retainSourceStatus = importDataParams.isRetainSourceStatus();
		ImportDataPOJO importDataPOJO = importDataParams.getImportDataPojo();
		// Without an import POJO, both tag names and tag comments are null.
		String tagNames = importDataPOJO != null ? importDataPOJO.getTagNames(): null;
		String userTagComments = importDataPOJO != null ? importDataPOJO.getTagComments(): null;
		
		if (Tracer.isDebugEnabled()){
			Tracer.debug("importDataLocked("
				+ context
				+ ", onlyModuleImport="
				+ onlyModuleImport
				+ ", completeUserImport="
				+ completeUserImport
				+ ", completeUserGroupImport="
				+ completeUserGroupImport
				+ ", deactivate="
				+ deactivate
				+ ", isDeploy="
				+ isDeploy
				+ ", importWithDeploy="
				+ importWithDeploy
				+ ", unlockDiagramAndModules="
				+ unlockDiagramAndModules 
				+ " , tagNames =" 
				+ tagNames
				+ " , userTagComments =" 
				+ userTagComments + ")");
		}
		// The caller must already hold the coordinated cluster lock and run on the coordinator,
		// because the temp directories below are shared per login user and are deleted again in
		// the finally block.
		CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator(context);		
		
		String workDirName = null;
		// A plain deploy (without importWithDeploy) extracts under
		// temp/<deployPath>/<user>/import. Every other case uses temp/<user>/import. Both paths
		// end with "import".
		if (isDeploy && !importWithDeploy) {
			workDirName = getImportWorkingDirectory(context.getLoginUser(), deployPath);
			workDirName += File.separator + "import" + File.separator;
		} else {
			workflowEngine.createWorkingDirectory(IBISController.getIBISTempDirectory(), context.getLoginUser());
			workflowEngine.createWorkingDirectory(IBISController.getIBISTempDirectory() + File.separator + context.getLoginUser(), "import");
			workDirName = IBISController.getIBISTempDirectory() + File.separator + context.getLoginUser() + File.separator + "import" + File.separator;
		}
	
		WizardProtocol importReport = new WizardProtocol();
		// The "Deploy" report types are used only for a plain deploy. An import with deployment is
		// reported as an import.
		if (completeUserImport) {
			if ( isDeploy && ! importWithDeploy )
				importReport.setReportType("DeployReportType.User");
			else
				importReport.setReportType("ImportReportType.User");
		} else if (completeUserGroupImport) {
			if ( isDeploy && ! importWithDeploy )
				importReport.setReportType("DeployReportType.UserGroup");
			else
				importReport.setReportType("ImportReportType.UserGroup");
		} else {
			if ( isDeploy && ! importWithDeploy )
				importReport.setReportType("DeployReportType.Diagram");
			else
				importReport.setReportType("ImportReportType.Diagram");
		}
		
        int decompressedFilesAndDirs = 0;
        String tagName = null;
        IBISPropertyHandler deployInfoPH = null;
		try {
			
			// Returns the number of extracted files and directories. Zero marks a non-zip upload
			// and is checked after the finally block.
			decompressedFilesAndDirs = IBISFileCompressor.decompressDirectory(workDirName, uploadMessage);
			XSLTConverterMigration migration = new XSLTConverterMigration(false, false);
			
			File unzipDirectory = new File(workDirName);
			migration.migrateIbisRootDirectory(unzipDirectory);
			
			if (decompressedFilesAndDirs > 0){
				// getting the tag name and tag comment from the user tags (if userTagsDataExists) and pass them to importDataHelper()
				if (IBISUserTagsFileUtil.userTagsDataExists(workDirName)) {
					tagName = IBISUserTagsFileUtil.getFirstTagFromUserTags(workDirName);
				}
				// Without a tag in the archive, the comment is "" rather than null.
				String tagNameComment = tagName != null ? IBISUserTagsFileUtil.getFirstTagCommentFromUserTags(workDirName): "";

				// If tagNames is provided use the provided tag comments
				if(null != tagNames){
					tagNameComment =userTagComments;
				}
				
				File archiveInfo = FileUtil.findFileInDirectory(unzipDirectory, "archive.properties");
				// A missing archive.properties only adds a warning. The import continues.
				if (archiveInfo == null){
					importReport.addWarningToReport("ImportReport.WFC.Warn.BehaviourChanged");
				}
				
				// These lists collect workflows and modules already handled in the helper, so each
				// is processed only once.
				Vector<String> alreadyProcessedIRWorkflows = new Vector<String>();
				Vector<String> alreadyProcessedIRModules = new Vector<String>();

				boolean completeUserOrUserGroupImport = completeUserImport || completeUserGroupImport;
				importDataHelper (suParentUserName, onlyModuleImport, completeUserOrUserGroupImport,
								  workDirName, context.getLoginUser(), context, checkIfImportIsPossible, importUserOrUserGroupName, 
								  deactivate, true, isDeploy, checkinComment, overwriteUserRoles,
								  ignoreUserRoles, activateAll, deactivateAll, renameCreateModuleForNonSysConn, 
								  importModulesToSameGroup, tagName, tagNameComment,
								  importReport, alreadyProcessedIRWorkflows, alreadyProcessedIRModules, 
                                  importWithDeploy, unlockDiagramAndModules, retainStatus, userComment, retainSourceStatus, tagNames);
				
				if(null != tagName && IBISUserTagsFileUtil.userTagsDataExists(workDirName))
				{
					// A failure while merging tag information is only logged. The import still
					// succeeds.
					try
					{ 
						org.dom4j.Document userTagsDocument = IBISUserTagsFileUtil.getUserTagsDocument(workDirName);
						IBISVersionEngine versionEngine = this.getVersionEngine();
						versionEngine.getTaggingEngine().mergeAdditionalTagInfos(
													tagName, userTagsDocument, importUserOrUserGroupName, isDeploy);						
					}
					catch(Exception e)
					{
						Tracer.error("error getting user tags document", e);
					}
				}
				// The deploy properties are loaded inside the try block because the finally block
				// deletes the working directory before the deploy notification uses them.
				String deployInfoPHFileDirName = workDirName + File.separator + "ibis_deploy_properties.xml";
				if ( new File(deployInfoPHFileDirName).exists() )
					deployInfoPH = new IBISPropertyHandler(deployInfoPHFileDirName);
			}
			
		} catch (Exception ex){
			Tracer.error("Error importing data", ex);
			String errorMessage = ex.getMessage();
			// get formatted message from VelnonexException
			if (ex instanceof VelnonexException){
				errorMessage = ((VelnonexException) ex).getFormattedMessageForLog();
			}
			
			// Errors about a missing plug-in license, and errors without a message, are not
			// written to the audit log.
			if (errorMessage != null && errorMessage.contains("Missing license for plug-in")==false){
				IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLog("AuditLogImportData", context.getLoginUser(), System.currentTimeMillis(), false,errorMessage, context.getLoginUser(), suParentUserName);
			}
			// The original exception is kept as the cause, with an empty message key.
			throw new VelnonexException("", ex);
		} finally {
			// The working directory is deleted on success and on failure.
			IBISFileHandler.deleteDirectoryRecursive(workDirName);
		}
		
		// This check comes after the finally block, so the working directory is gone either way.
		// Zero extracted entries means the upload was not a zip archive. Migration and the finally
		// cleanup have still run.
		if (decompressedFilesAndDirs == 0){
            throw new VelnonexException("ErrorImportNotAZipMessage");
		}
		// An empty report returns here, before the deploy notification, so a deploy with no report
		// entries notifies no external system.
		if (importReport.getResultList().isEmpty()) {
			return null;
		}
		
		if ( isDeploy ) {
			// The toolset client UID is stripped before the name goes into the deploy
			// notification.
			importUserOrUserGroupName = ClientUID.removeToolsetClientUID(importUserOrUserGroupName);
			ModelChangeNotifyWorkflowStarter.notifyExternalSystemAsyncForDeployment(
					"deployEvent",
				"deploy", importUserOrUserGroupName, 
				importReport, tagName, deployInfoPH, context.getLoginUser());
		}
			
		// Imports through the configuration plugin still send the deploy notification, but they
		// return no report.
		if (importViaConfigPlugin){
			//don't return a report if this import was done via configuration plugin
			return null;
		}

		// The report's collected problems are returned as an exception object, not thrown. The
		// caller decides what to do with them.
		return importReport.getException();
	}
	
    private String getImportWorkingDirectory(String loginUser, String tempClientFolder) throws IOException {
		String tempDeployPath = IBISController.getIBISTempDirectory() + File.separator + tempClientFolder;
		// The containment check runs before anything is deleted or created, so a deploy path such
		// as "../x" fails here. Canonical paths resolve ".." and links. Path.startsWith compares
		// whole name elements, so "/tmp/ibis2" is not treated as inside "/tmp/ibis".
		ensureInsideDirectory(IBISController.getIBISTempDirectory(), tempDeployPath);
		// Removes every other directory directly under the temp directory whose name starts with
		// "temp" in any letter case. The folder of the current deploy is kept.
		deleteOldTempDirectoryIfExist(tempClientFolder);
		workflowEngine.createWorkingDirectory(IBISController.getIBISTempDirectory(), tempClientFolder);
		workflowEngine.createWorkingDirectory(tempDeployPath, loginUser);
		String userDirName = IBISController.getIBISTempDirectory() + File.separator + tempClientFolder + File.separator + loginUser;
		workflowEngine.createWorkingDirectory(userDirName, "import");
		return userDirName + File.separator + "import";
	}

	private static void ensureInsideDirectory(String baseDir, String path) throws IOException {
		File base = new File(baseDir).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		if (!target.toPath().startsWith(base.toPath())) {
			throw new IOException("Deploy path is not located inside the temp directory: " + path);
		}
	}

	private void deleteOldTempDirectoryIfExist(String tempClientFolder) throws IOException {
		String tempDirPath = IBISController.getIBISTempDirectory();
		File tempDir = new File(tempDirPath);
		File[] tempFiles = tempDir.listFiles(file -> file.isDirectory() && !tempClientFolder.equals(file.getName())
				&& file.getName().toLowerCase().startsWith("temp"));
		IOFileUtils.cleanAndDeleteDirectories(tempFiles);
	}
	
	public static String getLastImportUser(String user) {
		OnCoordinatorExecutor<String> onCoordinatorExecutor = new OnCoordinatorExecutor<String>(new GetLastImportedObjectPerUserCallable(user));
		String lastImportObject = null;
		try {
			lastImportObject = onCoordinatorExecutor.execute();
		} catch (VelnonexException ex) {
			Tracer.error("Retrieving lastImportedObjectPerUser from coordinator failed", ex);
		}
		String returnValue = lastImportObject != null ? lastImportObject : ""; 
		if (Tracer.isDebugEnabled()){
			Tracer.debug("getLastImportUser for user " + user + " is = " + returnValue);
		}
		return returnValue;
	}
	
	private static void setLastImportUser(String user, String lastImportObject) {
		if (Tracer.isDebugEnabled()){
			Tracer.debug("setLastImportUser (user=" + user
					+ ", lastImportObject=" + lastImportObject + ")");
		}
		lastImportedObjectPerUser.put(user, lastImportObject);
	}
	
	/**
	 * Picks the use right for the target directory: user, group or super group. Group wins if both
	 * flags are set. For a deploy, the deploy right replaces the edit/create right only when the
	 * profile engine knows that right. Otherwise the edit/create right is checked instead.
	 */
	private boolean hasRightsForModuleEditOrDeployment (boolean isDeploy, String checkUserRole,
			boolean checkInGroup, boolean checkInSuperGroup) {
		
		String useRightString = null;
		
		if (!checkInGroup && !checkInSuperGroup){
			useRightString = "edit_modules_in_userdirectory";
			if (isDeploy){
				String deployToUser = "deploy_modules_to_userdirectory";
				if (ServerComponentRegistry.getInstance().getProfileEngine().isAvailableRight(deployToUser)){
					useRightString = deployToUser;
				}
			}
		}else if (checkInGroup){
			useRightString = "create_modules_in_groupdirectory";
			if (isDeploy){
				String deployToGroup = "deploy_modules_to_groupdirectory";
				if (ServerComponentRegistry.getInstance().getProfileEngine().isAvailableRight(deployToGroup)){
					useRightString = deployToGroup;
				}
			}
		}else{
			useRightString = "create_modules_in_supergroupdirectory";
			if (isDeploy){
				String deployToSuperGroup = "deploy_modules_to_supergroupdirectory";
				if (ServerComponentRegistry.getInstance().getProfileEngine().isAvailableRight(deployToSuperGroup)){
					useRightString = deployToSuperGroup;
				}
			}
		}
		return ServerComponentRegistry.getInstance().getProfileEngine().existsUseRight(checkUserRole, useRightString);
	}
	
	/**
	 * Same selection as for modules, but the right keys depend on the workflow type.
	 */
	private boolean hasRightsForWorkflowEditOrDeployment (WorkflowData workflowDataCheck, boolean isDeploy, 
			String checkUserRole, boolean checkInGroup, boolean checkInSuperGroup) {
		String diagramTypeCheck = workflowDataCheck.getWorkflowType();
		String useRightString = null;
		if (!checkInGroup && !checkInSuperGroup){
			useRightString = AbstractProfileEngine.UserProfileRights.getUseRightKeyForEditingUserWorkflow(diagramTypeCheck);
			if (isDeploy) {
				String deployToUser = AbstractProfileEngine.UserProfileRights.getUseRightKeyForDeployingWorkflowToUser(diagramTypeCheck);
				if (ServerComponentRegistry.getInstance().getProfileEngine().isAvailableRight(deployToUser)) {
					useRightString = deployToUser;
				}
			}
		}else if (checkInGroup){
			useRightString = AbstractProfileEngine.UserProfileRights.getUseRightKeyForCreatingGroupWorkflow(diagramTypeCheck);
			if (isDeploy) {
				String deployToGroup = AbstractProfileEngine.UserProfileRights.getUseRightKeyForDeployingWorkflowToGroup(diagramTypeCheck);
				if (ServerComponentRegistry.getInstance().getProfileEngine().isAvailableRight(deployToGroup)) {
					useRightString = deployToGroup;
				}
			}
		}else{
			useRightString = AbstractProfileEngine.UserProfileRights.getUseRightKeyForCreatingSuperGroupWorkflow(diagramTypeCheck);
			if (isDeploy) {
				String deployToSuperGroup = AbstractProfileEngine.UserProfileRights.getUseRightKeyForDeployingWorkflowToSuperGroup(diagramTypeCheck);
				if (ServerComponentRegistry.getInstance().getProfileEngine().isAvailableRight(deployToSuperGroup)) {
					useRightString = deployToSuperGroup;
				}
			}
		}
		return ServerComponentRegistry.getInstance().getProfileEngine().existsUseRight(checkUserRole, useRightString);
	}
	
	/**
	 * Precedence is module, then user, then user group, then workflow, so only one label is chosen
	 * even if several flags are set.
	 */
	private String generateErrorParamForDataImport (boolean onlyModuleImport, boolean completeUserImport, boolean completeUserGroupImport) {
		String errorParam = null;
		if (onlyModuleImport) {
			errorParam = IBISUtilsHandler.getLangString("ErrorWFModule");
		}else if (completeUserImport) {
			errorParam = IBISUtilsHandler.getLangString("ErrorWFUser");
		}else if (completeUserGroupImport) {
			errorParam = IBISUtilsHandler.getLangString("ErrorWFUserGroup");
		}else {
			errorParam = IBISUtilsHandler.getLangString("ErrorWFWorkflow");
		}
		return errorParam;
	}
	
	/**
	 * Builds a quoted list of component names without repeats. For example, null + "A" gives "A".
	 * Then "A" + "B" gives A", "B. Adding "B" again leaves it unchanged. When errorParam1 is null,
	 * the component is returned even if it was already recorded.
	 */
	private String processErrorParameter (String errorParam1, Set<String> alreadyProcessedComponents, String component) {
		if (Tracer.isDebugEnabled()){
			Tracer.debug("processErrorParameter(errorParam1=" + errorParam1 + ", component=" + component + " ...)");
		}
		String returnErrorParam1 = null;
		if (errorParam1 == null) {
			returnErrorParam1 = component;
			if (component !=  null){
				alreadyProcessedComponents.add(component);
			}
		}else if (!alreadyProcessedComponents.contains(component)){
			returnErrorParam1 = errorParam1;
			returnErrorParam1 += "\", \"" + component;
			if (component !=  null){
				alreadyProcessedComponents.add(component);
			}
		}else {
			returnErrorParam1 = errorParam1;
		}
		
		if (Tracer.isDebugEnabled()){
			Tracer.debug("processErrorParameter: returnErrorParam1=" + returnErrorParam1);
		}
		return returnErrorParam1;
	}
	
	private void migrateRepositoryReferencesInWorkflowData(WorkflowData workflowdata, 
			Map<String, String> changedPathsAndUUIDsMap, String tagName) {
		// An empty map means nothing was renamed, so no finder is built.
		if (changedPathsAndUUIDsMap.isEmpty()){
			return;
		}
		
		Tracer.debug("migrateRepositoryReferences() starting migration for workflow " + workflowdata);
		// The workflow finder receives no global module data map here.
		Map<ModuleName, GlobalModuleData>  globalModuleDataMapAlwaysNull = null;
		FinderContext finderContext = new FinderContext(tagName);
		MainRepositoryReferenceFinder finder = 
			new MainRepositoryReferenceFinder(
				new ServerSideInsideWorkflowDataFinder(
					finderContext, workflowdata, globalModuleDataMapAlwaysNull));
		
		finder.migrateReferences(changedPathsAndUUIDsMap);
		Tracer.debug("migrateRepositoryReferences() migration done for workflow " + workflowdata);
	}
	
	private static void migrateRepositoryReferencesInModuleData(GlobalModuleData moduleData, 
			Map<String, String> changedPathsAndUUIDsMap, String tagName, String userDirectoryOverride ) {
		if (changedPathsAndUUIDsMap.isEmpty()){
			return;
		}
		
		Tracer.debug("migrateRepositoryReferencesInModuleData() starting migration for module " + moduleData);
		// The override lets references resolve against a user directory other than the context's
		// default.
		FinderContext finderContext = new FinderContext(tagName, userDirectoryOverride);
		MainRepositoryReferenceFinder finder = 
			new MainRepositoryReferenceFinder(
				new ServerSideInsideModuleDataFinder(
					finderContext, moduleData));
		
		finder.migrateReferences(changedPathsAndUUIDsMap);
		Tracer.debug("migrateRepositoryReferencesInModuleData() migration done for module " + moduleData);
	}

}
