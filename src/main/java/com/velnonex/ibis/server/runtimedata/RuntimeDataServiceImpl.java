/*
 * Exports runtime data to a zip archive, imports such an archive, and then lists, deletes or
 * resumes the processes blocked by that import. Export checks the caller's system-configuration
 * right, validates the target path and lets an online backup write the data, filtered by the
 * request, into a zip stream. Import saves the upload to a temp file and reads the operation ID
 * from it. It then builds recovery settings and a restore data facade, checks that ID and the
 * user's right, registers the ID with an empty set of blocked process IDs, installs blockers, and
 * unpacks and recovers. That operation ID is the key the list, delete and resume calls take, and
 * each public method builds a fresh online execution context.
 */
package com.velnonex.ibis.server.runtimedata;

import com.velnonex.ibis.api.runtimedata.RuntimeDataExportRequestData;
import com.velnonex.ibis.api.runtimedata.RuntimeDataExportResponseData;
import com.velnonex.ibis.api.runtimedata.RuntimeDataFilter;
import com.velnonex.ibis.api.runtimedata.RuntimeDataService;
import com.velnonex.ibis.common.version.IbisVersions;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.server.IBISProfileEngine;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ModifiersFactory;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.backup.BackupFileInformation;
import com.velnonex.ibis.server.backup.CallContext;
import com.velnonex.ibis.server.backup.ExecutionContext;
import com.velnonex.ibis.server.backup.ExecutionContextFactory;
import com.velnonex.ibis.server.backup.GroupArchiveSettings;
import com.velnonex.ibis.server.backup.IBISBackup;
import com.velnonex.ibis.server.backup.OnlineBackup;
import com.velnonex.ibis.server.backup.RecoverySettings;
import com.velnonex.ibis.server.backup.RecoverySettingsImpl;
import com.velnonex.ibis.server.backup.RestoreDataFacade;
import com.velnonex.ibis.server.backup.UserCollector;
import com.velnonex.ibis.server.backup.UserSelection;
import com.velnonex.ibis.server.backup.restoreModifier.Modifier;
import com.velnonex.ibis.server.cluster.NodeConfiguration;
import com.velnonex.ibis.server.datafacade.BlockedProcessIdsDataFacade;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.log.QueueLogRefresher;
import com.velnonex.ibis.server.migration.IBISVersionMigration;
import com.velnonex.ibis.server.scheduler.ProcessBlockerDirector;
import com.velnonex.ibis.server.scheduler.ProcessBlockerDirectorFactory;
import com.velnonex.ibis.server.scheduler.processblocker.processidblocker.ProcessIdBlockerConfig;
import com.velnonex.ibis.server.utils.QueueManager;
import com.velnonex.ibis.utils.IBISFileCompressor;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISVersion;
import com.velnonex.ibis.utils.VelnonexException;

import de.schlichtherle.truezip.zip.ZipFile;
import de.schlichtherle.truezip.zip.ZipOutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

public class RuntimeDataServiceImpl implements RuntimeDataService {

	private final static IBISTracer TRACER = IBISTracer.getTracer(RuntimeDataServiceImpl.class);

	/**
	 * User the service acts for: used for permission checks, as the call context and archiving
	 * user, and when deleting queued processes.
	 */
	private final String executingUserName;

	public RuntimeDataServiceImpl(String userName){
		executingUserName = userName;
	}

	@Override
	public RuntimeDataExportResponseData export(RuntimeDataExportRequestData requestData) throws VelnonexException {
		// A new random ID per export; it goes into the call context and is returned in the
		// response.
		UUID operationId = createOperationId();
		TRACER.info("Starting export of runtime data. Operation ID: " + operationId);

		ExecutionContext execCtx;
		try {
			execCtx = createExecutionContext();
			// The permission check runs before any file is touched, and a failure here is wrapped
			// as RuntimeDataExportError.
			assertUserHasPermission(execCtx.getUserEngine(), execCtx.getProfileEngine());
		} catch (Exception ex) {
			throw new VelnonexException("RuntimeDataExportError", ex);
		}

		String exportFileName = requestData.getExportFileName();
		RuntimeDataFilter runtimeDataFilter = requestData.getFilter();
		Boolean isExcludeModelData = requestData.isExcludeModelData();
		Path exportPath = Paths.get(exportFileName);
		boolean isAbsolutePath = false;

		// A name that is only ".zip" in any case, e.g. "/tmp/.ZIP", is rejected as having no file
		// name.
		if (exportPath.getFileName().toString().equalsIgnoreCase(".zip"))
			throw new VelnonexException("cli.process.option.export.argument.filename.noFileNameGiven");

		// Only names containing the platform separator count as paths, and these must be absolute;
		// e.g. "runtime.zip" goes to the backup directory, while "exports/runtime.zip" on Unix is
		// rejected.
		if (isPath(exportFileName)) {
			isAbsolutePath = exportPath.isAbsolute();

			if (!isAbsolutePath)
				throw new VelnonexException("cli.process.option.export.argument.filename.pathIsNotAbsolute");

			// An existing target must be writable and is deleted up front; otherwise its folder
			// must exist and be writable.
			if (Files.exists(exportPath)) {
				checkForWritePermissions(exportPath);
				try {
					Files.delete(exportPath);
				} catch (IOException e) {
					throw new VelnonexException("RuntimeDataExportErrorSetupArchiveFailed", e);
				}
			} else {
				Path exportFolder = getFolderForFilePath(exportPath);

				if (!Files.exists(exportFolder))
					throw new VelnonexException("cli.process.option.export.argument.filename.pathNotExists");

				checkForWritePermissions(exportFolder);
			}

		}
		File backupFile;

		try {
			// Plain names resolve under the backup directory, e.g. "runtime.zip" becomes
			// <backupDir>/runtime.zip.
			Path exportFilePath = isAbsolutePath ? exportPath : Paths.get(IBISBackup.getBackupDir().getPath(), exportFileName);
			backupFile = setupBackupFile(exportFilePath);
		} catch (IOException e) {
			throw new VelnonexException("RuntimeDataExportErrorSetupArchiveFailed", e);
		}

		// Try-with-resources closes the zip stream on both success and failure; the response is
		// built before the close, and any failure, including from the backup, becomes
		// RuntimeDataExportError.
		try (ZipOutputStream zipOutputStream = createZipOutputStream(backupFile)){

			GroupArchiveSettings archiveSettings = createArchiveSettings(runtimeDataFilter, isExcludeModelData, execCtx);
			IBISBackup backup = new OnlineBackup();
			CallContext callContext = createCallContext(operationId);
			backup.backupUsers(zipOutputStream, execCtx, callContext, archiveSettings, Collections.emptySet());

			return createExportResponseData(operationId, backupFile);

		} catch (Exception ex) {
			throw new VelnonexException("RuntimeDataExportError", ex);
		}
	}

	private boolean isPath(String fileName) {
		return fileName.contains(File.separator);
	}

	/**
	 * Returns the parent folder, falling back to the path's root when there is no parent.
	 */
	private Path getFolderForFilePath(Path filePath){
		Path exportFolder = filePath.getParent();

		if (exportFolder == null) { // file path points to file in root directory where parent is null
			exportFolder = filePath.getRoot();
		}
		return exportFolder;
	}

	private void checkForWritePermissions(Path exportPath) throws VelnonexException {
		if (!Files.isWritable(exportPath))
			throw new VelnonexException("cli.process.option.export.argument.filename.noWritePermission");
	}

	/**
	 * Shared by export and import: no process ID, online mode, the executing user, and the given
	 * operation ID.
	 */
	private CallContext createCallContext(UUID operationId) {
		CallContext callContext = new CallContext();
		callContext.setOperationId(operationId);
		callContext.setProcessId(null);
		callContext.setUserName(executingUserName);
		callContext.setOfflineMode(false);
		return callContext;
	}

	@Override
	public void importArchive(String filename, InputStream uploadedData) throws VelnonexException {

		// Declared outside the try so the finally block can remove the unpack folder even after a
		// failure.
		File backupTmpDir = null;

		try {
			// The upload is written to a temporary file because both the archive information and
			// the zip decompression below read from a file.
			File archiveFile = saveUploadedDataAsFile(uploadedData);
			BackupFileInformation backupFileInfo = new BackupFileInformation(archiveFile);
			// The ID is taken from the archive, so the import runs under the operation ID written
			// at export.
			UUID operationId = extractOperationId(backupFileInfo);
			CallContext callCtx = createCallContext(operationId);
			RecoverySettings recoverySettings = createRecoveryContext(backupFileInfo);
			IBISBackup backup = new OnlineBackup();
			ExecutionContext execCtx = createExecutionContext();
			// Must happen before recovery: it swaps the context's data facade for a restore facade
			// carrying the modifiers.
			prepareExecutionContextForRestore(callCtx, recoverySettings, execCtx);
			// The ID is checked here before prepareProcessBlockers registers it, so re-importing
			// the same archive fails with the dedicated already-exists error.
			assertPreConditionsForImport(execCtx, operationId);
			prepareProcessBlockers(execCtx, operationId);

			// The unpack folder is created only after blockers are installed, so earlier failures
			// leave nothing to clean up.
			backupTmpDir = IBISBackup.createBackupTmpDir();

			TRACER.info("Created temporary folder for unpacking runtime data: "+backupTmpDir.getAbsolutePath());

			IBISFileCompressor.decompressZip(new ZipFile(archiveFile), backupTmpDir);

			backup.recoverPart(execCtx, callCtx, archiveFile, recoverySettings, backupTmpDir);

		} catch (IOException e) {
			throw new VelnonexException("RuntimeDataImportError", e, filename);
		} finally {
			if (backupTmpDir!=null) {
				FileUtil.deleteDirectory(backupTmpDir);

				TRACER.info("Deleted temporary folder for unpacking runtime data: "+backupTmpDir.getAbsolutePath());
			}
		}
	}

	/**
	 * Modifiers are derived from the recovery settings and call context; the restore facade is
	 * built around the original facade with the same list, so data written during recovery passes
	 * through them.
	 */
	public void prepareExecutionContextForRestore(CallContext callCtx, RecoverySettings recoverySettings, ExecutionContext execCtx) {
		ModifiersFactory modifiersFactory = new ModifiersFactory(execCtx.getDataFacade());
		List<Modifier> modifiers = modifiersFactory.getModifiers(recoverySettings, callCtx);
		execCtx.setModifierList(modifiers);

		RestoreDataFacade restoreDataFacade = new RestoreDataFacade(execCtx.getDataFacade(), modifiers);
		execCtx.setDataFacade(restoreDataFacade);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void deleteBlockedProcesses(UUID operationId) throws VelnonexException {
		TRACER.debug("deleteBlockedProcesses: operationId="+operationId);
		try {
			ExecutionContext executionContext = createExecutionContext();
			DataFacade dataFacade = executionContext.getDataFacade();
			BlockedProcessIdsDataFacade blockedPIdFacade = dataFacade.getBlockedProcessIdsDataFacade();
			// Process IDs recorded under this operation during import.
			Set<Long> blockedProcessIds = blockedPIdFacade.getAllProcessIds(operationId);

			if (TRACER.isDebugEnabled()) {
				TRACER.debug("deleteBlockedProcesses: blockedProcessIds="+blockedProcessIds);
			}
			//Update the QueueLog before deleting the process instances
			new QueueLogRefresher().refresh();
			//Delete the process instances
			for(Long pid: blockedProcessIds) {
				QueueManager.deleteProcessById(null, executingUserName, pid);
			}
			// After the deletions the operation's blockers are removed and its entry dropped, so
			// the ID can no longer be listed.
			ProcessBlockerDirector blockerDirector = createBlockerDirector(operationId);
			blockerDirector.removeProcesses();

			blockedPIdFacade.remove(operationId);

		} catch (Exception e) {
			throw new VelnonexException("RuntimeDataDeleteError", e);
		}
	}

	@Override
	public void resumeProcesses(UUID operationId) throws VelnonexException {
		try {
			ExecutionContext executionContext = createExecutionContext();
			DataFacade dataFacade = executionContext.getDataFacade();
			// Unlike deletion, the entry is removed first and the processes are resumed rather
			// than deleted.
			dataFacade.getBlockedProcessIdsDataFacade().remove(operationId);

			ProcessBlockerDirector blockerDirector = createBlockerDirector(operationId);
			blockerDirector.resumeProcesses();

		} catch (Exception e) {
			throw new VelnonexException("RuntimeDataResumeError", e);
		}
	}

	@Override
	public Set<Long> listBlockedProcesses(UUID operationId) throws VelnonexException {
		// Not wrapped in a try, so an unknown ID surfaces directly as
		// RuntimeDataListErrorNoBlockedPIds with the ID as argument.
		ExecutionContext executionContext = createExecutionContext();
		DataFacade dataFacade = executionContext.getDataFacade();
		BlockedProcessIdsDataFacade facade = dataFacade.getBlockedProcessIdsDataFacade();
		if (facade.containsOperationId(operationId)) {
			return facade.getAllProcessIds(operationId);
		}
		else {
			throw new VelnonexException("RuntimeDataListErrorNoBlockedPIds", operationId.toString());
		}
	}

	/**
	 * Registers the ID, then installs blockers; a VelnonexException from either step is rewrapped
	 * with a message naming the ID.
	 */
	protected void prepareProcessBlockers(ExecutionContext execCtx, UUID operationId) throws VelnonexException {
		try {
			prepareBlockedPIdFacade(execCtx, operationId);
			installBlockersOnAllNodes(operationId);
		} catch (VelnonexException e) {
			throw new VelnonexException("Failed to prepare process blockers for import with operation ID " + operationId.toString(), e);
		}
	}

	protected void installBlockersOnAllNodes(UUID operationId) throws VelnonexException {
		ProcessBlockerDirector director = createBlockerDirector(operationId);
		director.blockProcesses();
	}

	/**
	 * Always online; the blocker config is keyed by the operation ID, so blocking, resuming and
	 * removal act on that operation's blockers.
	 */
	private ProcessBlockerDirector createBlockerDirector(UUID operationId) {
		boolean offlineMode = false;
		return ProcessBlockerDirectorFactory.createDirector(offlineMode, new ProcessIdBlockerConfig(operationId));
	}

	/**
	 * Rechecks the ID just before storing it; the entry starts with an empty set, so
	 * listBlockedProcesses finds the ID even before any process ID is added.
	 */
	protected void prepareBlockedPIdFacade(ExecutionContext execCtx, UUID operationId) throws VelnonexException {
		BlockedProcessIdsDataFacade blockedPIdFacade = execCtx.getDataFacade().getBlockedProcessIdsDataFacade();
		if (blockedPIdFacade.containsOperationId(operationId)) {
			throw new VelnonexException(
					"Operation ID " + operationId.toString() + " is already present in the system.");
		}

		Set<Long> empty = Collections.emptySet();
		blockedPIdFacade.put(operationId, empty);
	}

	private void assertPreConditionsForImport(ExecutionContext execCtx, UUID operationId) throws VelnonexException {
		BlockedProcessIdsDataFacade processIdsFacade = execCtx.getDataFacade().getBlockedProcessIdsDataFacade();
		assertOperationIdIsNotAlreadyPresent(processIdsFacade, operationId);

		IBISUserEngine userEngine = execCtx.getUserEngine();
		IBISProfileEngine profileEngine = execCtx.getProfileEngine();
		assertUserHasPermission(userEngine, profileEngine);
	}

	protected void assertOperationIdIsNotAlreadyPresent(BlockedProcessIdsDataFacade processIdsFacade, UUID operationId)
			throws VelnonexException {
		if (processIdsFacade.containsOperationId(operationId)) {
			throw new VelnonexException("RuntimeDataImportOperationIdAlreadyExists", operationId.toString());
		}
	}

	/**
	 * Each call builds a new online context on the server registry for "root"; permissions are
	 * still checked against executingUserName.
	 */
	private ExecutionContext createExecutionContext() {
		return ExecutionContextFactory.getInstance().createOnlineContext(
				ServerComponentRegistry.getInstance(), "root");
	}

	/**
	 * A missing ID means the archive is invalid; a malformed one makes UUID.fromString throw
	 * IllegalArgumentException, which the import's IOException handler does not catch.
	 */
	private UUID extractOperationId(BackupFileInformation info) throws VelnonexException {
		String operationId = info.getOperationId();
		if (operationId == null) {
			throw new VelnonexException("RuntimeDataArchiveInvalid");
		}

		return UUID.fromString(operationId);
	}

	private File saveUploadedDataAsFile(InputStream uploadedData) throws IOException {
		File archiveFile = File.createTempFile("iS-RuntimeImport", "");
		try (FileOutputStream archiveOutputStream = new FileOutputStream(archiveFile)) {
			IOUtils.copy(uploadedData, archiveOutputStream);
		}
		return archiveFile;
	}

	/**
	 * Limits recovery to executions and monitoring data: model, libraries and repositories are not
	 * restored, new process IDs are assigned, and processes are blocked. The root path getter
	 * throws, so any use of it during import fails at once.
	 */
	protected RecoverySettingsImpl createRecoveryContext(BackupFileInformation info) throws IOException {

		RecoverySettingsImpl settings = new RecoverySettingsImpl(){
			@Override
			public String getIbisRootPath() {
				throw new UnsupportedOperationException("getIbisRootPath() should not be called during runtime data import");
			}
		};
		IBISVersionMigration sourceVersion = new IBISVersionMigration(info.getSourceVersion());
		IBISVersionMigration targetVersion = new IBISVersionMigration(IBISVersion.getActualVersion().toString());

		settings.setDoClearUserEntity(false);
		// Migration runs only for sources at 7.0 or later, ignoring patch level, whose major.minor
		// version is numerically below the target's.
		boolean sourceIsLowerThatTargetVersion = sourceVersion.isGreaterOrEqualIgnoringPatchLevel(IbisVersions.IBIS_VERSION_70) &&
				sourceVersion.isSmallerThanIgnoringPatchLevel(targetVersion);

		// E.g. source 7.1.x and target 7.2.y gives migration; source 6.9 or the same major.minor
		// as the target gives none.
		if (sourceIsLowerThatTargetVersion) {
			settings.setDoMigration(true);
		} else {
			settings.setDoMigration(false);
		}
		settings.setDoModelRestore(false);
		settings.setDoExecutionsRestore(true);
		settings.setDoMonitoringRestore(true);
		settings.setArchiveType(false);
		settings.setDoLibExtLibsRestore(false);
		settings.setDoLibSystemLibsRestore(false);
		settings.setDoRepositoryRestore(false);
		settings.setDoRepositoryGlobalRestore(false);
		settings.setIbisRootPath(null);
		settings.setSourceIbisVersion(sourceVersion);
		settings.setTargetIbisVersion(targetVersion);
		settings.setUsersAndGroups(info.getToplevelUsers());
		settings.setDoAssignNewProcessIds(true);
		settings.setDoBlockProcesses(true);
		settings.setDoRuntimeDataImport(true);
		settings.setDoRestore(false);

		return settings;
	}

	/**
	 * Removes any existing file, which covers names under the backup directory; absolute paths
	 * were already deleted in export.
	 */
	protected File setupBackupFile(Path exportFile) throws IOException, VelnonexException {
		Files.deleteIfExists(exportFile);
		return exportFile.toFile();
	}

	private UUID createOperationId() {
		return UUID.randomUUID();
	}

	/**
	 * Looks up the executing user's role and requires the use right for system configuration;
	 * import fails with the same export-named message.
	 */
	protected void assertUserHasPermission(IBISUserEngine userEngine, IBISProfileEngine profileEngine) throws VelnonexException {
		IBISUserEntity userEntity = userEngine.getUser(executingUserName);
		String userRole = userEntity.getRole();

		if (!profileEngine.hasUseRightForSystemConfiguration(userRole)) {
			throw new VelnonexException("InvalidPermissionsForRuntimeDataExport");
		}
	}

	private ZipOutputStream createZipOutputStream(File backupFile) throws FileNotFoundException {
		// Writes through a 1 MiB (0x100000 byte) buffer.
		return new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(backupFile), 0x100000));
	}

	/**
	 * The path is local to the node that wrote it, so the response also names its cluster and
	 * node.
	 */
	private RuntimeDataExportResponseData createExportResponseData(UUID operationId, File backupFile) {
		String absolutePath = backupFile.getAbsolutePath();
		NodeConfiguration nodeConfiguration = ServerComponentRegistry.getInstance().getRuntime().getNodeConfiguration();
		String clusterName = nodeConfiguration.getClusterName();
		String nodeName = nodeConfiguration.getNodeName();
		return new RuntimeDataExportResponseData(operationId, clusterName, nodeName, absolutePath);
	}

	private GroupArchiveSettings createArchiveSettings(RuntimeDataFilter filter, Boolean isExcludeModelData, ExecutionContext execCtx) throws VelnonexException {

		UserCollector userCollector = new UserCollector(execCtx.getUserEngine());
		// The selection comes from the "admin" group; the request's filter is applied on top of
		// it.
		UserSelection selectedUserGroup = userCollector.createUserSelection(Arrays.asList("admin")); // execute archive as admin group
		UserSelection userNames = selectedUserGroup;

		GroupArchiveSettings backupContext = new GroupArchiveSettings();

		// Tasks and monitoring data are always included, the repository never; only model data is
		// controlled by the request.
		backupContext.setIncludeTasks(true);
		backupContext.setIncludeMonitoringData(true);
		backupContext.setIncludeRepository(false);

		// properties needed for the archiving itself
		backupContext.setArchivingUserName(executingUserName);
		backupContext.setIncludedUserAndGroupNames(userNames);
		backupContext.setFilter(filter);
		backupContext.setExcludeModelData(isExcludeModelData);

		return backupContext;
	}

}
