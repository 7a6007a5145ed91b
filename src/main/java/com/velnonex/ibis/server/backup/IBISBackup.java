/*
 * Backs up users, groups or the whole system into a ZIP stream, and restores them from an archive
 * that has already been unpacked into a directory. A backup first blocks the affected processes
 * through a ProcessBlockerDirector. It then writes each entity's user.xml, tags, metadata,
 * workflows, modules, local variables and tasks into a temporary pack directory, compresses that
 * directory into the stream, and adds repository, monitoring, AS4 and adminEntities.txt entries
 * directly. Blocked processes are resumed in a finally block. A restore reads adminEntities.txt to
 * choose between an admin import and a per-entity import, checks the archive version and
 * workflow/module name clashes, and then walks entity directories recursively through
 * readUserEntity. Restore steps append HTML fragments to the static ibisBackupReport, which every
 * instance and call shares.
 */
package com.velnonex.ibis.server.backup;

import com.velnonex.ibis.api.runtimedata.RuntimeDataFilter;
import com.velnonex.ibis.api.runtimedata.RuntimeDataListFilter;
import com.velnonex.ibis.api.runtimedata.RuntimeDataPIDListFilter;
import com.velnonex.ibis.api.runtimedata.RuntimeDataValueFilter;
import com.velnonex.ibis.common.version.IbisVersions;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.server.DataFacadeAccessorServer;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.backup.archiveInfo.ArchiveInfoWriter;
import com.velnonex.ibis.server.backup.as4.AS4BackupDatabaseHandler;
import com.velnonex.ibis.server.backup.as4.AS4RestoreDatabaseHandlerImpl;
import com.velnonex.ibis.server.backup.config.ConfigRestore;
import com.velnonex.ibis.server.backup.config.ConfigWriter;
import com.velnonex.ibis.server.backup.connection.ConnectionRestore;
import com.velnonex.ibis.server.backup.correlation.CorrelationSetRestore61;
import com.velnonex.ibis.server.backup.ibisJar.IbisJarRestore;
import com.velnonex.ibis.server.backup.library.LibraryBackup;
import com.velnonex.ibis.server.backup.library.LibraryRestore;
import com.velnonex.ibis.server.backup.localWfcVariable.LocalWfcVariableBackup;
import com.velnonex.ibis.server.backup.localWfcVariable.LocalWfcVariableRestore;
import com.velnonex.ibis.server.backup.log.LogRestore;
import com.velnonex.ibis.server.backup.model.WorkflowAndModuleBackup;
import com.velnonex.ibis.server.backup.model.WorkflowAndModuleRestore;
import com.velnonex.ibis.server.backup.monitoring.AbstractLogsDbBackup;
import com.velnonex.ibis.server.backup.monitoring.LogsDbBackupFactory;
import com.velnonex.ibis.server.backup.monitoring.LogsDbRestore;
import com.velnonex.ibis.server.backup.process.task.TaskBackup;
import com.velnonex.ibis.server.backup.process.task.TaskListMigrate;
import com.velnonex.ibis.server.backup.process.task.TaskRestore;
import com.velnonex.ibis.server.backup.process.timeout.TimeoutMigrate;
import com.velnonex.ibis.server.backup.processid.ProcessIdBackup;
import com.velnonex.ibis.server.backup.repository.RepositoryReader;
import com.velnonex.ibis.server.backup.repository.RepositoryWriter;
import com.velnonex.ibis.server.backup.user.ArchiveUserEntityFactory;
import com.velnonex.ibis.server.backup.utils.DirsWithoutRuntimeDataCleaner;
import com.velnonex.ibis.server.backup.utils.filefilter.ExceptFileFilter;
import com.velnonex.ibis.server.backup.utils.filefilter.SubDirectoriesFilter;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.datafacade.BlockedProcessIdsDataFacade;
import com.velnonex.ibis.server.datafacade.ConfigurationDataFacade;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.datafacade.EDIDataFacade;
import com.velnonex.ibis.server.datafacade.JobDataFacade;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.datafacade.UserDataFacade;
import com.velnonex.ibis.server.datafacade.UserTagsFacade;
import com.velnonex.ibis.server.io.FileSystem;
import com.velnonex.ibis.server.io.IOFileUtils;
import com.velnonex.ibis.server.log.IBISLogsDAO;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.server.migration.IBISVersionMigration;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.server.scheduler.ProcessBlockerDirector;
import com.velnonex.ibis.server.scheduler.ProcessBlockerDirectorFactory;
import com.velnonex.ibis.server.scheduler.processblocker.ProcessBlockerConfig;
import com.velnonex.ibis.server.scheduler.processblocker.noneblocking.NoneBlockingConfig;
import com.velnonex.ibis.server.scheduler.processblocker.processidblocker.ProcessIdBlockerConfig;
import com.velnonex.ibis.server.scheduler.processblocker.userentityblocker.UserEntityProcessBlockerConfig;
import com.velnonex.ibis.server.scheduler.processblocker.workflowvariableblocker.WorkflowVariableBlockerConfig;
import com.velnonex.ibis.server.utils.ServerConfigurationHandler;
import com.velnonex.ibis.server.utils.UserMetaData;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.utils.IBISClassPathManager;
import com.velnonex.ibis.utils.IBISFileCompressor;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISUserTags;
import com.velnonex.ibis.utils.IBISVersion;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.RuntimeDataMatcher;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import de.schlichtherle.truezip.zip.ZipEntry;
import de.schlichtherle.truezip.zip.ZipFile;
import de.schlichtherle.truezip.zip.ZipOutputStream;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import javax.jcr.RepositoryException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * This class offers methods for backup and restore of users, groups and the whole system.
 */
public abstract class IBISBackup implements Backup {
    /**
     * The tracer is created for Migration.class, so messages from this class are logged under that
     * category rather than under IBISBackup.
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);
    protected static final String IBIS_ROOT_DIR_NAME = "ibis_root";
    /**
     * Relative path, resolved against the process working directory: two levels up, then
     * server/ibis_root. Only isAs4Installed uses it, and only when the ibis.root.directory system
     * property is not set.
     */
    protected static final String DEFAULT_IBIS_ROOT = ".." + File.separator + ".." + File.separator + "server" + File.separator + IBIS_ROOT_DIR_NAME;
    public static final String FROM_FILE = " from file=";
	public static final String IBIS_DATA = "ibis_data";
	public static final String BACKUP = "backup";
	public static final String BACKUP_USERS_WRITE = "backupUsers: write '";
	public static final String CONTENT_TO_FILE = "'-content to file=";
	public static final String ADMIN = "admin";
	public static final String USER_NAME = ", userName = ";
    /**
     * Static and shared by all instances and all calls; nothing in this class clears it. Restore,
     * delete and classpath steps append HTML fragments, so callers read or reset it between
     * operations.
     */
    public static final StringBuilder ibisBackupReport=new StringBuilder();
	public static final String GROUP = "group";
	/**
	 * When true, backupUsers and backupSystem leave backup.info in the backup directory instead of
	 * deleting it in their finally blocks.
	 */
	private final boolean isOfflineIBISSession;

	protected IBISBackup() {
		// The no-argument form is an online session, so backups delete backup.info when they
		// finish.
		this(false);
	}

    protected IBISBackup(boolean isOfflineSession) {
        Tracer.debug("IBISBackup: ");
        isOfflineIBISSession = isOfflineSession;
    }

	/**
	 * Gets ibis root directory
	 *
	 * @return absolute path of ibis root directory used at runtime
	 */
	public static String getIBISRoot() {
		return IBISController.getIBISRootDirectory();
	}

    /**
     * Returns the relative user directory name of the given {@code user} for the base directory
     * {@code baseDirPath}.
     * <p/>
     * Example: <br/> userDirPath = /data/ibis_root/GroupA/UserB<br/> baseDirPath = /data/ibis_root<br/> --> Returns "GroupA/UserB"
     *
     * @param baseDirPath the base directory path.
     * @param user        the user entity
     * @return the relative user directory path.
     */
    public static String getRelativeUserDirectory(String baseDirPath, IBISUserEntity user) {
        // Trailing separator is stripped, then one extra character is skipped for the separator
        // after the base. Example: base "/data/ibis_root/" becomes "/data/ibis_root" (15 chars);
        // user dir "/data/ibis_root/GroupA/UserB" substring from index 16 gives "GroupA/UserB".
        // The user directory is expected to start with the base path.
        String path = StringUtils.removeEnd(baseDirPath, File.separator);
        String userDirPath = user.getUserDirectory();
        return StringUtils.substring(userDirPath, path.length() + 1);
    }

	/**
	 * Backs up the selected users and groups (or the admin tree) into out and closes out in all
	 * cases. It returns the wall-clock time in milliseconds taken before any process was blocked.
	 * On failure, every blocker is resumed, the operation's blocked PID entry is removed, and the
	 * cause is rethrown as BackupConnectorError.
	 */
	public long backupUsers(
	        ZipOutputStream out,
	        ExecutionContext execCtx,
	        CallContext backupCallCtx,
	        GroupArchiveSettings archiveSettings,
	        Set<String> exceptSet)
	throws VelnonexException {
	    // Validated first, so inconsistent settings fail before any process is blocked or any file
	    // is written.
	    archiveSettings.validateContext();
		Tracer.debug("backupUser: doRepositoryBackup=" + archiveSettings.isIncludeRepository()
				+ ", exceptSet = " + exceptSet
				+ ", userNameList.length = " + archiveSettings.getIncludedUserAndGroupNames().getSelectedUserEntities().size());

		// Taken before blocking, so the returned time never lies after the moment processes were
		// frozen.
		long backupStartTime = new Date().getTime();
		// Set only in the catch block. It makes the finally block resume the initial blocker
		// without throwing, so a resume failure cannot replace the original exception.
		boolean doUnblockQuietly = false;
        ProcessBlockerDirector initialProcessesBlockerDirector = null;
        ProcessBlockerDirector selectedForExportBlockerDirector = null;

        File packDir = null;
        try {
            // Blocks by user entity, by workflow variable filter, or not at all, depending on
            // getProcessBlockerConfigFor.
            initialProcessesBlockerDirector = createInitialProcessBlocker(backupCallCtx, archiveSettings);
            initialProcessesBlockerDirector.blockProcesses();
            if (archiveSettings.isRuntimeDataExport()) {
                // The PID blocker stores the matching process ids under this call's operation id
                // and blocks them. This happens before the initial block is released, so a
                // matching process cannot run in between.
                selectedForExportBlockerDirector = createPIdProcessBlocker(execCtx, backupCallCtx, archiveSettings);
                selectedForExportBlockerDirector.blockProcesses();
                //release the initial block, only the processes selected for export stay blocked
                initialProcessesBlockerDirector.resumeProcesses();

                // Reads back the ids that markProcessesForFreeze stored under the operation id. An
                // empty set aborts the backup with a filter-specific error before anything is
                // written.
                Set<Long> blockedPIds = getBlockedPIds(execCtx, backupCallCtx.getOperationId());
                assertExportSetIsNotEmpty(archiveSettings, blockedPIds);
                // The writers later use this set to limit runtime data to exactly the frozen
                // processes.
                archiveSettings.setProcessIdsToExport(blockedPIds);
            }

			//list of entity directories that are to be placed in the zip output stream
			Set<String> directories;
			//newline separated list of the exported entities belonging to group "admin"
			StringBuilder adminEntities = new StringBuilder();
			String adminGroupName = IBISBackup.ADMIN;
			IBISUserEngine uEng = execCtx.getUserEngine();
            List<String[]> repositoryExportNodes = new ArrayList<>();

			// For an admin export the directories are the admin group's direct children plus
			// workflow, module, vartmp and, if tasks are included, tasks. All are located directly
			// under the IBIS root.
			if (archiveSettings.isAdminExport()) {
			    //the resulting set of user/ group files need to have a group with the name "admin" as a top level file

	            /*
				 * Export user data of all selected entities
				 */
				// get all users and groups with IBISUserEntity[admin] as user group parent
				directories = getDirectoriesForAdmin(archiveSettings, getUserNamesForAdminBackup(uEng));
				// A single "admin" line is what isAdminImport checks for on restore, so the
				// archive is recognised as an admin import.
				adminEntities.append(IBISBackup.ADMIN + "\n");

                //prepare repo export nodes for all entities
                repositoryExportNodes.add(new String[]{IBISBackup.ADMIN, IBISBackup.ADMIN});
                for (IBISUserEntity userOrGroup : archiveSettings.getIncludedUserAndGroupNames().getUserEntitiesFromGroup(IBISBackup.ADMIN)) {
                    repositoryExportNodes.add(new String[]{IBISBackup.ADMIN, userOrGroup.getUserName()});
                }

            } else {
                // user or group import supported
				// get all chosen users'/groups' directories with sub-tree
				Set<String> selectedUsers = archiveSettings.getIncludedUserAndGroupNames().getSelectedUserEntities();
				directories = new HashSet<String>(selectedUsers.size());
				for (String aUserNameToIncludeInBackup : selectedUsers) {
					boolean isUserGroup = false;
					// A name is first resolved as a user directory and, failing that, as a group
					// directory; the flag records which lookup matched.
					String userDir = uEng.getUserDirectory(aUserNameToIncludeInBackup);
					if (userDir == null) {
						userDir = uEng.getUserGroupDirectory(aUserNameToIncludeInBackup);
						isUserGroup = true;
					}
					directories.add(userDir);
                    Tracer.debug("backupUsers: add directory to compress: " + userDir);
                    repositoryExportNodes.add(new String[]{aUserNameToIncludeInBackup, aUserNameToIncludeInBackup});
                    if (isUserGroup) {
                        //export all users / groups assigned to this group
                        for (IBISUserEntity userOrGroup : archiveSettings.getIncludedUserAndGroupNames().getUserEntitiesFromGroup(aUserNameToIncludeInBackup)) {
                            repositoryExportNodes.add(new String[]{aUserNameToIncludeInBackup, userOrGroup.getUserName()});
                        }
                    }
					// Selected entities whose parent group is "admin" are listed so the restore
					// side can see which top-level entities belonged to admin.
					if (IBISBackup.ADMIN.equals(uEng.getUserGroupName(aUserNameToIncludeInBackup))) {
						adminEntities.append(aUserNameToIncludeInBackup + "\n");
					}
				}
			}

            // Uniquely named directory under ibis_data/backup. The finally block deletes it
            // whether or not the backup succeeds.
            packDir = createBackupTmpDir();

            ArchiveInfoWriter archiveInfoWriter = new ArchiveInfoWriter(backupCallCtx);
            // The archive info is written to the stream before any entity entry.
            archiveInfoWriter.write(out);

			// Entity files go into packDir. Repository, monitoring, AS4 and adminEntities.txt
			// entries are written straight to out, so they precede the compressed directories in
			// the archive.
			doBackupUsers(out, execCtx, backupCallCtx, archiveSettings, adminEntities.toString(), packDir);

			Tracer.info("backupUsers: compress pack directory=" + packDir.getAbsoluteFile());

			//names of the entity directories within the pack directory
            List<String> dirNames = new ArrayList<String>(directories.size());
			// Only the last path segment is kept because doBackupUsers mirrors each entity under
			// packDir by its simple name. Example: "/data/ibis_root/GroupA" becomes "GroupA".
			for (String dirPath : directories) {
				dirNames.add(dirPath.substring(dirPath.lastIndexOf(File.separator) + 1));
			}

            // Written into packDir before compression so it is part of the "conf" directory added
            // below.
            backupLogsDbConfig(execCtx.getDataFacade(), packDir, archiveSettings);

			// Add the conf directory as well
			dirNames.add("conf");

            // In a runtime data export, directories that hold no runtime data are deleted from
            // packDir. The returned list replaces dirNames, so only the remaining directories are
            // compressed.
            if (archiveSettings.isRuntimeDataExport()) {
                DirsWithoutRuntimeDataCleaner cleaner = new DirsWithoutRuntimeDataCleaner();
                dirNames = cleaner.deleteDirsWithoutRuntimeData(packDir, dirNames);
            }

			//compress all directories (above) in one
			IBISFileCompressor.compressDirectories(packDir.getCanonicalPath(), dirNames, out, exceptSet, true);

			//add user.xml and usertags.xml of the admin group to the output stream
			if (archiveSettings.isAdminExport()) {
                // In an admin export the admin entity's files are written at the packDir root
                // (empty directory name), outside every listed directory, so they must be added
                // explicitly.
                File adminUserXmlFile = new File(packDir, "user.xml");
                IBISFileCompressor.compressFile(out, adminUserXmlFile, "user.xml");

	            File adminUserTagsXmlFile = new File(packDir, "usertags.xml");
                // usertags.xml exists only when writeUserEntity found tag data for the admin
                // entity.
                if (adminUserTagsXmlFile.exists()) {
		            IBISFileCompressor.compressFile(out, adminUserTagsXmlFile, "usertags.xml");
	            }
			}

            // The live ibis.jar from the running root is stored under conf/deploy/ibis.jar. A
            // missing file surfaces as an exception from the compressor and aborts the backup.
            String ibisJarRelPath = "conf" + File.separator + "deploy" + File.separator + "ibis.jar";
            String ibisJarFileName = getIBISRoot() + File.separator + ibisJarRelPath;
            File ibisJarFile = new File(ibisJarFileName);
            Tracer.debug("compress file=" + ibisJarFile);
            IBISFileCompressor.compressFile(out, ibisJarFile, ibisJarRelPath);

			Tracer.info("compress directories: DONE.");
			Tracer.info("deleting temporary pack directory=" + packDir.getAbsolutePath());
        } catch (Exception ex) {
            // Only the PID blocker and the facade entry are handled here; the initial blocker is
            // resumed in the finally block.
            Tracer.error("backupUser: ", ex);
            doUnblockQuietly = true;
            quietlyUnblockProcesses(selectedForExportBlockerDirector);
            // Drops the stored PID set of this operation so the ids are no longer reported as
            // blocked after a failed backup.
            quietlyRemoveFromBlockedPIdFacade(execCtx, backupCallCtx);
            throw new VelnonexException("BackupConnectorError", ex);
        } finally {
			// Closed on every path, so callers cannot append entries after this method returns.
			IOUtils.closeQuietly(out);

            if (!isOfflineIBISSession) {
                // remove backup info file
                removeBackupInfoFile();
            }

			Tracer.debug("backupUser: DONE.");

            // After a failure the resume is quiet; on success a resume failure propagates to the
            // caller. Only the initial blocker is resumed here; on success the export-selected
            // blocker is not resumed by this method.
            if (doUnblockQuietly) {
                quietlyUnblockProcesses(initialProcessesBlockerDirector);
            } else {
                unblockProcesses(initialProcessesBlockerDirector);
            }

            //delete backup tmp directory
            if (packDir != null) {
				try {
					// A failed delete is only logged, so it never turns a successful backup into
					// an error.
					FileUtils.deleteDirectory(packDir);
				} catch (IOException ex) {
					//ignore...
					Tracer.debug("Error while deleting " + packDir.getAbsolutePath());
				}
			}
		}
		return backupStartTime;
	}

    /**
     * The error key depends on whether a filter was set, so the caller can tell "no process
     * matches the filter" from "no process at all".
     */
    private void assertExportSetIsNotEmpty(GroupArchiveSettings archiveSettings, Set<Long> blockedPIds) throws VelnonexException {
        if (blockedPIds.isEmpty()) {
            if (archiveSettings.getFilter().isSet()) {
                throw new VelnonexException("RuntimeDataExportErrorNoProcessToExportMatchingFilterFound");
            } else {
                throw new VelnonexException("RuntimeDataExportErrorNoProcessToExportFound");
            }
        }
    }

    /**
     * Removes the PID set stored under the operation id and skips the call when no id exists.
     * RuntimeExceptions are logged and swallowed so they do not replace the exception that
     * triggered the cleanup.
     */
    public void quietlyRemoveFromBlockedPIdFacade(ExecutionContext execCtx, CallContext backupCallCtx) {
        try {
            UUID operationId = backupCallCtx.getOperationId();
            if (operationId != null) {
                execCtx.getDataFacade().getBlockedProcessIdsDataFacade().remove(operationId);
            }
        } catch (RuntimeException rex) {
            Tracer.error(rex);
        }
    }

    protected Set<Long> getBlockedPIds(ExecutionContext execCtx, UUID operationId) {
        BlockedProcessIdsDataFacade blockedPIdFacade = execCtx.getDataFacade().getBlockedProcessIdsDataFacade();
        // Returns the ids stored under the given operation id by markProcessesForFreeze.
        return blockedPIdFacade.getAllProcessIds(operationId);
    }

    protected ProcessBlockerDirector createInitialProcessBlocker(CallContext callContext, ArchiveSettings archiveSettings) {
        ProcessBlockerConfig blockerConfig = getProcessBlockerConfigFor(callContext, archiveSettings);
        // Offline mode is passed on so the factory can choose a director suited to an offline
        // session.
        return ProcessBlockerDirectorFactory.createDirector(callContext.isOfflineMode(), blockerConfig);
    }

    /**
     * Picks the blocker type. Without a runtime data export or without a filter, the selected
     * users are blocked, which needs a user list. A RuntimeDataListFilter blocks by workflow
     * variables. A RuntimeDataPIDListFilter blocks nothing here, because the listed PIDs are
     * frozen later by createPIdProcessBlocker. Any other filter type is rejected.
     */
    protected ProcessBlockerConfig getProcessBlockerConfigFor(CallContext callContext, ArchiveSettings archiveSettings) {
        if (!archiveSettings.isRuntimeDataExport() || !archiveSettings.getFilter().isSet()) {
            if (archiveSettings.isUserListProvided()) {
                Set<String> allUsers = archiveSettings.getIncludedUserAndGroupNames().getAllUserEntityNames();
                return new UserEntityProcessBlockerConfig(allUsers, callContext.getProcessId());
            }
        } else if (archiveSettings.getFilter() instanceof RuntimeDataListFilter) {
            return new WorkflowVariableBlockerConfig(archiveSettings.getFilter());
        } else if (archiveSettings.getFilter() instanceof RuntimeDataPIDListFilter) {
            return new NoneBlockingConfig();
        } else {
            throw new IllegalArgumentException("unsupported filter " + archiveSettings.getFilter().getClass().getName());
        }
        // Reached only when there is no runtime data filter and no user list is provided.
        throw new IllegalArgumentException("Invalid context configuration: Cannot create appropriate ProcessBlockerDirector");
    }

    protected ProcessBlockerDirector createPIdProcessBlocker(ExecutionContext execCtx, CallContext backupCallCtx, GroupArchiveSettings archiveSettings) throws VelnonexException {
        // The director is tied to the operation id and blocks nothing until blockProcesses is
        // called. Marking the PIDs right after fills the set it will block.
        ProcessIdBlockerConfig blockerConfig = new ProcessIdBlockerConfig(backupCallCtx.getOperationId());
        ProcessBlockerDirector blockerDirector = ProcessBlockerDirectorFactory.createDirector(backupCallCtx.isOfflineMode(), blockerConfig);
        markProcessesForFreeze(archiveSettings.getFilter(), execCtx, backupCallCtx.getOperationId());
        return blockerDirector;
    }

    /**
     * Puts all PIds which are subject to backup to backup facade.
     *
     * @param filter      Filter describing which PIds are exported
     * @param execCtx     the context
     * @param operationID Id where the PIds are stored to
     */
    public void markProcessesForFreeze(RuntimeDataFilter filter, ExecutionContext execCtx, UUID operationID) throws VelnonexException {
        // Both branches store their result under operationID, which getBlockedPIds and the PID
        // blocker read back.
        BlockedProcessIdsDataFacade blockedPIdFacade = execCtx.getDataFacade().getBlockedProcessIdsDataFacade();

        Set<Long> processIdsToFreeze;

        if (filter instanceof RuntimeDataListFilter) {
            RuntimeDataListFilter nameValueFilter = (RuntimeDataListFilter) filter;
            // The result is the union of processes found in the queue log and queued jobs whose
            // runtime data match the filter.
            processIdsToFreeze = getProcessesMatchingFilter(execCtx, nameValueFilter);
        } else if (filter instanceof RuntimeDataPIDListFilter) {
            RuntimeDataPIDListFilter pidListFilter = (RuntimeDataPIDListFilter) filter;
            // Listed PIDs are taken as given. Processes that no longer exist are only warned about
            // and are still stored.
            processIdsToFreeze = new HashSet<>(pidListFilter.getEntries());

            List<RuntimeDataValueFilter> listRuntimeDataValueFilter = new LinkedList<>();
            // A list filter with no value conditions is used to fetch the current process ids,
            // only to compare them with the requested PIDs. Example: requested {5, 7}, current {5,
            // 9} gives a warning for 7, and {5, 7} is stored.
            RuntimeDataListFilter emptyNameValueFilter = new RuntimeDataListFilter(listRuntimeDataValueFilter);
            Set<Long> currentProcessIds = getProcessesMatchingFilter(execCtx, emptyNameValueFilter);
            traceMissingPids(processIdsToFreeze, currentProcessIds);
        } else {
            throw new VelnonexException("unsupported RuntimeDataFilter type " + filter.getClass().getName());
        }
        blockedPIdFacade.put(operationID, processIdsToFreeze);
    }

    private void traceMissingPids(Set<Long> processIdsToBlock, Set<Long> currentProcessIds) {
        Set<Long> missingProcessIds = new HashSet<>(processIdsToBlock);
        // Set difference of requested minus current; each remaining id produces one warning.
        missingProcessIds.removeAll(currentProcessIds);
        if (!missingProcessIds.isEmpty()) {
            for (Long processId : missingProcessIds) {
                Tracer.warn("Missing PID " + processId + " for process export");
            }
        }
    }

    private Set<Long> getProcessesMatchingFilter(ExecutionContext execCtx, RuntimeDataListFilter nameValueFilter) throws VelnonexException {
        Set<Long> processIdsInQueue = execCtx.getLogsDAO().getProcessIdsOfWorkflowsInQueueLog(nameValueFilter);
        Set<Long> processIdsInJobDataFacade = getMatchingProcessIdsFromJobDataFacade(nameValueFilter, execCtx);
        // The queue-log result is extended in place with the job facade ids and returned;
        // duplicates collapse because it is a set.
        processIdsInQueue.addAll(processIdsInJobDataFacade);
        return processIdsInQueue;
    }

    /*
     * Collects the process IDs of queued jobs whose runtime data match the filter
     */
    public Set<Long> getMatchingProcessIdsFromJobDataFacade(RuntimeDataListFilter filter, ExecutionContext execCtx) {
        // A null filter yields an empty set without touching the job facade.
        Set<Long> processIds = new HashSet<>();
        if (filter == null) {
            return processIds;
        }
        RuntimeDataMatcher matcher = new RuntimeDataMatcher(filter);
        JobDataFacade jdf = execCtx.getDataFacade().getJobDataFacade();
        // Only queued jobs are examined; the queue log covers the other processes.
        Collection<ProcessingData> processingDatas = jdf.getQueued();

        for (ProcessingData processingData : processingDatas) {
            try {
                // Jobs without workflow properties are skipped. A read error on one job is logged
                // and the loop continues with the next.
                IBISPropertyHandler wfspForAsyncJob = jdf.getWfspForAsyncJob(processingData);
                if (wfspForAsyncJob != null) {
                    if (matcher.matches(wfspForAsyncJob)) {
                        String processId = processingData.getProcessId();
                        addProcessId(processIds, processId);
                    }
                }
            } catch (IOException e) {
                Tracer.error("Could not read queued from cache", e);
            } finally {
                // Streams are closed for every job, including ones that failed or did not match.
                processingData.closeStreams();
            }
        }
        return processIds;
    }

    /**
     * Ids that do not parse are logged and left out. Example: "123" adds 123L, "abc" adds nothing.
     */
    private void addProcessId(Set<Long> processIds, String processId) {
        try {
            processIds.add(Long.parseLong(processId));
        } catch (NumberFormatException e) {
            Tracer.error("Could not parse process id retrieved from queued process to long. Process id is '" + processId + "'", e);
        }
    }

    /**
     * Used on error paths; a failed resume is logged so the caller's original exception stays the
     * one thrown.
     */
    private void quietlyUnblockProcesses(ProcessBlockerDirector blockerDirector) {
        try {
            unblockProcesses(blockerDirector);
        } catch (VelnonexException e) {
            Tracer.error("Could not unblock processes", e);
        }
    }

    private void unblockProcesses(ProcessBlockerDirector blockerDirector) throws VelnonexException {
        // The director may be null when blocking failed before it was created.
        if (blockerDirector != null) {
            blockerDirector.resumeProcesses();
        }
    }

    private void backupLogsDbConfig(DataFacade dataFacade, File packDir, GroupArchiveSettings archiveSettings) throws IOException {
        ConfigurationDataFacade cdf = dataFacade.getConfigurationDataFacade();
        // No EDI facade is passed, since only the logs database configuration is written here.
        ConfigWriter configWriter = new ConfigWriter(packDir, cdf, null, archiveSettings);
        configWriter.writeLogsDbConfig();
    }

    /**
     * Builds {parent, entity} pairs for the repository writer. Each selected name maps to itself
     * and, when it resolves to a group, to each included member. Example: GroupA with members u1
     * and u2 gives {GroupA, GroupA}, {GroupA, u1}, {GroupA, u2}.
     */
    private static List<String[]> getRepositoryExportNodes(ExecutionContext execCtx, ArchiveSettings archiveSettings) {
        IBISUserEngine uEng = execCtx.getUserEngine();
        Set<String> userAndGroupNames = archiveSettings.getIncludedUserAndGroupNames().getSelectedUserEntities();
        String[] userNameList = userAndGroupNames.toArray(new String[userAndGroupNames.size()]);

        List<String[]> result = new ArrayList<>();

        for (String userName : userNameList) {
            result.add(new String[]{userName, userName});
            IBISUserEntity userGroup = uEng.getUserGroup(userName);
            if (userGroup != null) {
                Set<IBISUserEntity> userEntitiesFromGroup = archiveSettings.getIncludedUserAndGroupNames().getUserEntitiesFromGroup(userName);
                for (IBISUserEntity userOrGroup : userEntitiesFromGroup) {
                    result.add(new String[]{userName, userOrGroup.getUserName()});
                }
            }
        }
        return result;
    }

    private void doBackupUsers(
            ZipOutputStream out,
            ExecutionContext execCtx,
            CallContext procCtx,
            ArchiveSettings archiveSettings,
            String adminEntities,
            File packDir) throws IOException, VelnonexException, RepositoryException {
        // Entities are wrapped by ArchiveUserEntityFactory before their directories are read, so
        // paths come from the archive view of each entity.
        IBISUserEngine ibisUserEngine = execCtx.getUserEngine();
        ArchiveUserEntityFactory archiveUserEntityFactory = new ArchiveUserEntityFactory(ibisUserEngine);

        //for each selected user and group write its data into the pack directory
		for (String userName : archiveSettings.getIncludedUserAndGroupNames().getSelectedUserEntities()) {
			IBISUserEntity user = archiveUserEntityFactory.createEntity(ibisUserEngine.getUserOrUserGroup(userName));
			Tracer.debug("backupUser: user hierarchy root for userName=" + userName
					+ " is user|group=" + userName);

			String userDirPath = user.getUserDirectory();
			String userDirName;
			String parentPath;

			// Admin export writes the entity's files to the packDir root and computes children
			// relative to the entity's own directory. Otherwise the entity gets a subdirectory
			// named after the last path segment. Example: "/r/GroupA" gives userDirName "GroupA"
			// and parentPath "/r/", so files go to packDir/GroupA.
			if (archiveSettings.isAdminExport()) {
			    userDirName = "";
			    parentPath = userDirPath;
            }
            else {
			    userDirName = userDirPath.substring(userDirPath.lastIndexOf(File.separator) + 1);
			    parentPath = userDirPath.substring(0, userDirPath.length() - userDirName.length());
            }
			String packUserDirName = packDir.getCanonicalPath() + File.separator + userDirName;
			File packUserDir = new File(packUserDirName);

			Tracer.debug("backupUsers: add data of user=" + userName + " to packer directory=" + packUserDir.getAbsolutePath());
			writeUserEntity(execCtx, procCtx, archiveSettings, user, packUserDir);

			//all children of the node if user is group
            Set<IBISUserEntity> subUserAndGroups = archiveSettings.getIncludedUserAndGroupNames().getUserEntitiesFromGroup(userName);
            // Iterates a copy, so the set held by the settings is not walked while entities are
            // written.
            Set<IBISUserEntity> unwrappedChildren = new HashSet<>(subUserAndGroups);
			for (IBISUserEntity userEntity : unwrappedChildren) {
				// Children keep their tree position under packDir. Example: parentPath "/r/"
				// becomes "/r" (2 chars), child dir "/r/GroupA/u1" gives "GroupA/u1", written to
				// packDir/GroupA/u1.
				String userSubPath = getRelativeUserDirectory(parentPath, archiveUserEntityFactory.createEntity(userEntity));
				packUserDirName = packDir.getCanonicalPath() + File.separator + userSubPath;
				packUserDir = new File(packUserDirName);
				writeUserEntity(execCtx, procCtx, archiveSettings, userEntity, packUserDir);
			}
		}

        if (archiveSettings.isIncludeRepository()) {
            // Repository nodes are taken from getRepositoryExportNodes and written straight to the
            // stream.
            new RepositoryWriter(execCtx.getWorkspaceHandler(), archiveSettings).write(out, getRepositoryExportNodes(execCtx, archiveSettings));
        }

        if (archiveSettings.isIncludeMonitoringData()) {
            LogsDbBackupFactory logsDbBackupFactory = new LogsDbBackupFactory(execCtx);
            // The factory picks the implementation from the settings; excluded tables are applied
            // before the backup runs.
            AbstractLogsDbBackup logsDBBackup = logsDbBackupFactory.create(archiveSettings);
            logsDBBackup.setTablesToBeExcluded(archiveSettings.getTablesToBeExcluded());
            logsDBBackup.backup(out);
        }
        // AS4 data are added only when both the gateway archive and its configuration are present.
        // An SQLException is logged and the backup continues without AS4 data.
        try {
            //Backup as4 data related to above users
            if (IBISBackup.isAs4Installed()) {
                AS4BackupDatabaseHandler as4DatabaseHandler = new AS4BackupDatabaseHandler(execCtx, archiveSettings);
                if (archiveSettings.isAdminExport()) {
                    //In case of system wide backup
                    as4DatabaseHandler.doSystemBackup(out);
                } else {
                    //In case of user/group wide backup
                    as4DatabaseHandler.doUserBackup(out, archiveSettings.getIncludedUserAndGroupNames().getSelectedUserEntities());
                }
            }
        } catch (SQLException e) {
            Tracer.error("Failed to backup as4 files");
        }

		// write newline separated list of admin entities as file into the zip output stream
		out.putNextEntry(new ZipEntry("adminEntities.txt"));
		// Encoded with the server encoding.
		out.write(adminEntities.getBytes(ServerConfiguration.getServerEncoding()));
	}

    /**
     * Reports whether both the AS4 gateway WAR under ../process_engine/webapps next to the root
     * and conf/as4/as4-gateway.xml exist and are readable. As a side effect, when
     * ibis.root.directory is unset it sets the controller's root directory to the canonical
     * DEFAULT_IBIS_ROOT. An IOException there is printed and the check continues.
     */
    public static boolean isAs4Installed() {
        try {
            String ibisDir = System.getProperty("ibis.root.directory");
            if (StringUtil.isNotSet(ibisDir)) {
                File ibisRoot = new File(DEFAULT_IBIS_ROOT);
                IBISController.setIBISRootDirectory(ibisRoot.getCanonicalPath());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        File as4WarFile = new File(IBISController.getIBISRootDirectory() + File.separator + "../process_engine"
            + File.separator + "webapps" + File.separator + "as4-gateway.war");
        boolean isAs4WarFilePresent = as4WarFile.exists() && as4WarFile.canRead();
        File as4ConfFile = new File(IBISController.getIBISConfDirectory() + File.separator + "as4" + File.separator
            + "as4-gateway.xml");
        boolean isAs4ConfFilePresent = as4ConfFile.exists() && as4ConfFile.canRead();
        return isAs4WarFilePresent && isAs4ConfFilePresent;
    }

    /**
	 * writes user-specific files to be placed in the zip output stream for the given user or group
	 */
    protected void writeUserEntity(ExecutionContext execCtx, CallContext procCtx, ArchiveSettings archiveSettings, IBISUserEntity userEntity, File packUserDir)
        throws IOException, VelnonexException {
		// Order of writes: user.xml, tags, metadata (users only), local workflow variables,
		// workflows and modules, then tasks (groups only).
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("backupUsers: writeUserEntity: userEntity=" + userEntity.getUserName());
		}

		if (!packUserDir.exists()) {
			// Creates missing parents too, so a nested path such as packDir/GroupA/u1 works even
			// when GroupA has not been written yet.
			IOFileUtils.mkdirsWithCheck(packUserDir);
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("backupUsers: created directory: " + packUserDir.getAbsolutePath());
			}
		}

		File userXmlFile = new File(packUserDir, "user.xml");
		if (Tracer.isDebugEnabled()) {
			Tracer.debug(BACKUP_USERS_WRITE + "user.xml"
					+ CONTENT_TO_FILE + userXmlFile.getAbsolutePath());
		}

		// Existing files are overwritten, so a rerun into the same pack directory replaces stale
		// content.
		try (FileOutputStream fos = new FileOutputStream(userXmlFile)) {
            userEntity.writeTo(fos);
        }

        DataFacade df = execCtx.getDataFacade();
		UserTagsFacade utf = df.getUserTagsFacade();
        // usertags.xml is created only when tag data exist; restore treats the file as optional.
        if (utf.userTagsDataExists(userEntity)) {
			IBISUserTags userTags = df.getUserTagsFacade().getUserTags(userEntity);
			writeUserTags(userTags, packUserDir);
		}

        // Metadata exist only for users. readAndSaveUserMetadata skips groups in the same way.
        if (!userEntity.isGroup()) {
			UserDataFacade udf = df.getUserDataFacade();
			UserMetaData umd = udf.getUserMetaData(userEntity);
			writeUserMetadata(umd, packUserDir);
		}

		new LocalWfcVariableBackup(execCtx, archiveSettings, userEntity, packUserDir).backup();

        new WorkflowAndModuleBackup(execCtx, procCtx, archiveSettings, userEntity, packUserDir).backup();

        // Tasks are stored per group, so users are skipped even when tasks are included.
        if (archiveSettings.isIncludeTasks()) {
			if (userEntity.isGroup()) {
				new TaskBackup(archiveSettings, df).backupTasks(userEntity, packUserDir);
			} else {
				Tracer.debug("Will not backup tasks because entity "+userEntity.getUserName()+" is not a user group");
			}
		}

		Tracer.debug("backupUsers: writeUserEntity: DONE");
	}

	/**
	 * Write user metadata using property handler
	 * @param umd the user metadata to write to file
	 * @param packUserDir the user directory to write user metadata to
	 */
    protected void writeUserMetadata(UserMetaData umd, File packUserDir) throws IOException {
        // Null metadata write nothing.
        if (umd == null) {
            return;
        }

	    	File userMdXmlFile = new File(packUserDir, "usermd.xml");
			if (Tracer.isDebugEnabled()) {
				Tracer.debug(BACKUP_USERS_WRITE + "usermd.xml" + CONTENT_TO_FILE + userMdXmlFile.getAbsolutePath());
			}

        try (FileOutputStream fos = new FileOutputStream(userMdXmlFile)) {
			IBISPropertyHandler ph = umd.getProperties();
			// Stored as property XML, which readAndSaveUserMetadata reads back with
			// IBISPropertyHandler.read.
			ph.writeAsXml(fos);
		}
	}

	protected void writeUserTags(IBISUserTags userTags, File packUserDir) throws IOException {
		// Null tags write nothing.
		if (userTags == null) {
			return;
		}

		File userTagsXmlFile = new File(packUserDir, "usertags.xml");
		if (Tracer.isDebugEnabled()) {
			Tracer.debug(BACKUP_USERS_WRITE
					+ "usertags.xml" + CONTENT_TO_FILE
					+ userTagsXmlFile.getAbsolutePath());
		}

        try (FileOutputStream fos = new FileOutputStream(userTagsXmlFile)) {
			userTags.writeTo(fos);
		}
	}

	/**
	 * Deletes pack directories that backupSystem named after their creation time in milliseconds
	 * once they are older than 86400000 ms (24 hours). Example: now=200000000 gives
	 * limit=113600000, so "100000000" is deleted and "150000000" kept. Non-numeric names are
	 * skipped; a null listing does nothing.
	 */
	private static void deleteOldPackDirs(File tmpBackupDir, long now)
	                                                                  throws IOException {
		File[] subDirs = tmpBackupDir.listFiles();
		if (subDirs != null) {
			// pack directories older than one day are deleted
			long limit = now - 86400000L;
			for (File subDir : subDirs) {
				String subDirName = subDir.getName();
				try {
					long time = Long.parseLong(subDirName);
					if (time < limit) {
						FileUtils.deleteDirectory(subDir);
					}
				} catch (NumberFormatException ex) {
					Tracer.debug("Failed to convert name of temporary backup subdirectory="
							+ subDir.getAbsolutePath()
							+ " to time value! Skip subdirectory.");
				}
			}
		}
	}

    /**
     * Removes the backup info file.
     */
	private static void removeBackupInfoFile() {
        Tracer.debug("removeBackupInfoFile: ");
        File backupDir;
        try {
            // Without a backup directory nothing can be deleted, so a warning is logged and the
            // method returns.
            backupDir = getBackupDir();
        } catch (IOException e) {
            Tracer.warn("Could not get backup dir. Therefor no backup file can be deleted!");
            return;
        }
        File backupInfoFile = new File(backupDir, "backup.info");
		FileUtil.delete(backupInfoFile);
	}

	/**
	 * Backs up configuration, EDI data, libraries, process ids, the admin tree and the global
	 * repository node. It returns the time in milliseconds taken right after blocking. Processes
	 * are resumed on success and again in the finally block; after a failure the resume is quiet.
	 * The workspace handler is always logged off.
	 */
	public long backupSystem(ZipOutputStream out, ExecutionContext execCtx, CallContext backupCallCtx, SystemArchiveSettings archiveSettings) throws VelnonexException {
		boolean doUnblockQuietly = false;

		IBISWorkspaceHandler wsh = null;
		ProcessBlockerDirector blockerDirector = null;
		try {
			Tracer.debug("backupSystem: doTaskBackup:" + archiveSettings.isIncludeTasks()
					+ " doRepositoryBackup:" + archiveSettings.isIncludeRepository()
					+ " doMonitoringBackUp:" + archiveSettings.isIncludeMonitoringData());

			Vector<String> directories = new Vector<String>();
			directories.add("log");
			directories.add("conf");

			// Names and patterns excluded when packDir is compressed, such as lock files, tmp, the
			// db directories and the transaction journal files.
			HashSet<String> except = new HashSet<>();
			except.add("tmp");
			except.add("db");
            except.add("dbh2");
			except.add("*.lck");
			except.add("is_transaction.xml");
			except.add("is_transaction.xml.1");

            // Uses the same blocker selection as backupUsers; for a system backup it depends only
            // on the settings passed in.
            blockerDirector = createInitialProcessBlocker(backupCallCtx, archiveSettings);
            blockerDirector.blockProcesses();

            long backupStartTime = new Date().getTime();

			wsh = execCtx.getWorkspaceHandler();

			// The same timestamp is used for deleting old pack directories and for naming the new
			// one, so the new directory is never older than the limit.
			long now = System.currentTimeMillis();
			File packDir = getBackupTmpDir();
			deleteOldPackDirs(packDir, now);

			String nowAsString = Long.toString(now);
            // The pack directory is backup/tmp/<millis> and is not removed here; deleteOldPackDirs
            // removes it on a later system backup once it is a day old.
            packDir = new File(packDir.getCanonicalPath() + File.separator + nowAsString);
			IOFileUtils.mkdirsWithCheck(packDir);

			DataFacade df = execCtx.getDataFacade();
			ConfigurationDataFacade cdf = df.getConfigurationDataFacade();
			EDIDataFacade ediDataFacade = df.getEDIDataFacade();
            // Unlike backupLogsDbConfig, the full configuration is written, including EDI data.
            new ConfigWriter(packDir, cdf, ediDataFacade, archiveSettings).writeConfig();
            new LibraryBackup(execCtx.getDataFacade(), archiveSettings).writeExtensionLibs(packDir);
            new ProcessIdBackup(execCtx.getDataFacade(), archiveSettings).backupProcessId(packDir);

            // A single "admin" line marks the archive as an admin import for isAdminImport on
            // restore.
            String adminEntities = IBISBackup.ADMIN + "\n";

            doBackupUsers(out, execCtx, backupCallCtx, archiveSettings, adminEntities, packDir);

            Tracer.info("backupUsers: compress pack directory=" + packDir.getAbsoluteFile());

			// compress directories
			ExceptFileFilter exceptFilter = new ExceptFileFilter(except);
			// The whole pack directory goes into the stream, filtered by the except set.
			IBISFileCompressor.compressDirectory(out, packDir, exceptFilter, true);

			// Backup all repository with one go
			if (archiveSettings.isIncludeRepository()) {
                ArrayList<String[]> exportNodes = new ArrayList<>();
                // The whole repository is exported through one node pair rooted at /Global.
                exportNodes.add(new String[]{"Global", "/Global"});
                new RepositoryWriter(wsh, archiveSettings).write(out, exportNodes);
            }

            // Resuming inside the try lets a resume failure go through the catch block and be
            // reported as BackupConnectorError.
            unblockProcesses(blockerDirector);
            return backupStartTime;
        } catch (Exception ex) {
            Tracer.error("backupSystem: ", ex);
            doUnblockQuietly = true;
            throw new VelnonexException("BackupConnectorError", ex);
        } finally {
			// Logged off on every path, including failures before any workspace work.
			if (wsh != null)
				wsh.logoff();
            // remove backup info file
            if (!isOfflineIBISSession) {
                removeBackupInfoFile();
            }

            if (doUnblockQuietly) {
                quietlyUnblockProcesses(blockerDirector);
            } else {
                unblockProcesses(blockerDirector);
            }

			Tracer.debug("backupSystem: DONE.");
		}
	}

	/**
	 * Adds a user element for every user whose group equals parent. For every group with that
	 * parent, except "root" and "admin", it adds a group element and recurses with the group name
	 * as the new parent. Example: GroupA under admin holding u1 gives group GroupA with a nested
	 * user u1.
	 */
	private static void buildTree(Vector<IBISUserEntity> users, Vector<IBISUserEntity> groups, Element element, String parent)
	{

		Tracer.debug("buildTree: ");

		for (IBISUserEntity uEnt : users) {
			Tracer.debug("buildTree: users: groupName = " + uEnt.getUserGroup() + ", userName = " + uEnt.getUserName());
			if (parent.equals(uEnt.getUserGroup())) {
				Tracer.debug("buildTree: add user to xml: parent = " + parent + ", userName = " + uEnt.getUserName());
				Element el = element.addElement("user");
				el.addText(uEnt.getUserName());
			}
		}
		for (int i = 0; i < groups.size(); i++) {
			IBISUserEntity uEnt = groups.get(i);
			Tracer.debug("buildTree: groups: groupName = " + uEnt.getUserGroup() + ", userName = "+ uEnt.getUserName());
			if (parent.equals(uEnt.getUserGroup()) && !"root".equals(uEnt.getUserName()) && !IBISBackup.ADMIN.equals(uEnt.getUserName())) {
				Tracer.debug("buildTree: add group to xml: parent = " + parent + ", groupName = " + uEnt.getUserGroup());
				Element el = element.addElement(IBISBackup.GROUP);
				el.addText(uEnt.getUserName());
				buildTree(users, groups, el, uEnt.getUserName());
			}
		}
	}

	/**
	 * Reads the backup info entry of the given file in the backup directory.
	 * 
	 * @param fileName name of the file in the backup directory
	 * @return content of the backup info, or an empty string on error
	 */
	public static String getBackupInfoFile(String fileName) {
        Tracer.debug("getBackupInfoFile: ");
		try {
            // The named file is read from the backup directory and only its backup.info entry is
            // decompressed. Any failure is logged and yields an empty string.
            try (FileInputStream in = new FileInputStream(new File(getBackupDir(), fileName))) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();

                // decompress this info file
                IBISFileCompressor.decompressBackupInfo(in, out, "backup.info");
                return out.toString(ServerConfiguration.getServerEncoding());
            }
		}
		catch (Exception ex) {
			Tracer.error("getBackupInfoFile: ", ex);
			return "";
		}
	}

	/**
	 * Get information about user group hierarchy as XML string. This method
	 * should be used to get the information which is needed for restoring a
	 * system with admin rights.
	 * 
	 * @param userName
	 *            - user name
	 * @return XML string
	 */
    public static String getBackupInfo(IBISUserEngine userEngine, String userName) {
        Tracer.debug("getBackupInfo: ");

        // Returns the hierarchy as pretty-printed XML rooted at an admin element.
        return createBackupInfoString(userEngine, userName);
	}

	private static String createBackupInfoString(IBISUserEngine userEngine,
			String userName) {
        Tracer.debug("createBackupInfoString: ");
        String xml = XmlUtil.serializePretty(createBackupInfo(userEngine, userName));
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("createBackupInfoString: xmlString = " + xml);
		}
		return xml;
	}


	private static Document createBackupInfo(IBISUserEngine userEngine,
			String userName) {
		Tracer.debug("createBackupInfo: ");
		Document d = DocumentHelper.createDocument();
		// Root element "admin". The top-level entity goes below it and buildTree fills in the
		// subtree.
		Element element = d.addElement(IBISBackup.ADMIN);
		IBISUserEntity userEntity = userEngine.getUser(userName);
		String topLevelEntityName = userName;
        // For a known user the top level is the parent of the user's group, or the group itself
        // when it has no parent. Example: u1 in GroupA whose parent is admin gives "admin". An
        // unknown name is kept as a user element with a warning.
        if (userEntity != null) {
            topLevelEntityName = userEntity.getUserGroup();
            if (topLevelEntityName != null) {
                IBISUserEntity groupEntity = userEngine.getUserGroup(topLevelEntityName);
                String superGroupName = groupEntity.getUserGroup();
                if (superGroupName != null) {
                    topLevelEntityName = superGroupName;
                }
            }
            element = element.addElement(GROUP);
        } else {
            Tracer.warn("Invalid user name=" + userName);
			element = element.addElement("user");
		}
		element.setText(topLevelEntityName);

		// Users are taken from the admin group; groups come from the full group list, filtered by
		// parent inside buildTree.
		Vector<IBISUserEntity> users = new Vector<IBISUserEntity>(userEngine.getUsers(IBISBackup.ADMIN).values());

		buildTree(users, new Vector<IBISUserEntity>(userEngine.getUserGroupsList()), element, topLevelEntityName);

		// Only traced; the returned document does not use this set.
		Tracer.debug("createBackupInfo: getUserAndGroupsListForGroup = " + getUserNamesForAdminBackup(userEngine));

		return d;
	}


    /**
	 * Get a list of users and groups belonging to group "admin"
	 */
	private static Set<String> getUserNamesForAdminBackup(IBISUserEngine userEngine) {
		// Collects the users and groups whose direct parent is "admin". The "admin" entry is
		// removed afterwards so the group does not list itself.
		Set<String> users = new HashSet<String>();
		for (IBISUserEntity uE : userEngine.getUsersList()) {
			if (!uE.getUserGroup().equals("system")
					&& uE.getUserGroup().equals(IBISBackup.ADMIN))
				users.add(uE.getUserName());
		}
		for (IBISUserEntity uE: userEngine.getUserGroupsList()) {
			if (uE.getUserGroup().equals(IBISBackup.ADMIN)
					&& !uE.getUserGroup().equals("system"))
				users.add(uE.getUserName());
		}
		// take care of the fact that the users "admin" belongs to the group "admin"
		users.remove(IBISBackup.ADMIN);
		return users;
	}

	/**
	 * Determine which directories are needed in the temporary backup directory for an admin backup.
	 * @return Set of directories
	 */
	private static Set<String> getDirectoriesForAdmin(ArchiveSettings archiveSettings, Set<String> adminChildUserNames) {
		// Each admin child's directory sits directly under the IBIS root. Example: child u1 with
		// tasks included gives root/u1, root/workflow, root/module, root/tasks and root/vartmp.
		String ibisroot = getIBISRoot();
		Set<String> directories = new HashSet<String>(adminChildUserNames.size() + 2);
		for (String childUserName: adminChildUserNames) {
			directories.add(ibisroot + File.separator + childUserName);
		}
		directories.add(ibisroot + File.separator + "workflow");
		directories.add(ibisroot + File.separator + "module");
		if (archiveSettings.isIncludeTasks()) {
			directories.add(ibisroot + File.separator + "tasks");
		}
		directories.add(ibisroot + File.separator + "vartmp");
		return directories;
	}

	/**
	 * Maps workflow or module names to their owner by walking every file below directory. A file
	 * counts when its grandparent directory is named module (modules=true) or workflow
	 * (otherwise); the name is its parent directory. Under a directory named ibis_root, files
	 * inside ibis_data/backup are skipped. Several files of one entity simply put the same key
	 * again.
	 */
	public static Map<String, String> getAlliSEntities(File directory, boolean modules) throws IOException{
		final HashMap<String, String> alliSEntities = new HashMap<String, String>();
        for (File file : FileUtils.listFiles(directory, null, true)) {
            // skip the backup directory; take files of workflows or modules only
            if (!("ibis_root".equals(directory.getName())
                    && file.getCanonicalPath().contains(IBIS_DATA + File.separator + "backup"))
                    && ((modules && "module".equals(file.getParentFile().getParentFile().getName()))
                    || (!modules && "workflow".equals(file.getParentFile().getParentFile().getName())))) {
                setOwnerDetails(alliSEntities, file);
            }
        }
		return alliSEntities;
	}

	private static void setOwnerDetails(HashMap<String, String> alliSEntities, File file) {
		// The owner is the directory above workflow or module. Example:
		// root/GroupA/workflow/Order/x.xml maps "Order" to "GroupA"; an owner directory named
		// ibis_root maps to "admin".
		String owner = file.getParentFile().getParentFile().getParentFile().getName();
		alliSEntities.put(file.getParentFile().getName(), "ibis_root".equals(owner)? IBISBackup.ADMIN : owner);
	}

	/**
	 * Restores selected users and groups: version check first, then optional deletion of existing
	 * data, then reinitialising the user facade, then doRecoverPart. The zip file is used only in
	 * messages.
	 */
	@Override
	public void recoverPart(ExecutionContext execCtx, CallContext callCtx, File backupZipFile, RecoverySettings recoverySettings, File backupTmpDir) throws IOException, VelnonexException{
		Tracer.info("");
		Tracer.info("recover user/group files - userList:" + recoverySettings.getUserAndGroupNames());

		assertVersionQualifiesForRestore(backupZipFile, recoverySettings);

		DataFacade df = execCtx.getDataFacade();
		if (recoverySettings.isDoClearAffectedUserEntities()) {
			for (String userEntityName : recoverySettings.getUserAndGroupNames()) {
				UserDataFacade udf = df.getUserDataFacade();
				IBISUserEntity userEntity;
				// A name is resolved as a group first, then as a user; names unknown to the target
				// are left alone.
				userEntity = udf.getUserGroup(userEntityName);
				if (userEntity == null) {
					userEntity = udf.getUser(userEntityName);
				}
				if (userEntity != null) {
					deleteUserData(execCtx, userEntity);
				}
			}
		}
		// Reinitialised after deletion so the restore reads the facade's current state.
		df.getUserDataFacade().initialize();

		doRecoverPart(execCtx, callCtx, recoverySettings, backupTmpDir);
	}

    private void assertVersionQualifiesForRestore(File backupZipFile, RecoverySettings ctx) throws VelnonexException {
        // Only archives from source version 7.2 on carry version information, so older ones skip
        // the check. A failed check is logged with the archive path and rethrown unchanged.
        IBISVersion versionSupportingVersionInfoInUserBackupFiles = new IBISVersionMigration("7.2");
        try {
            if (!ctx.getSourceIbisVersion().isSmallerThan(versionSupportingVersionInfoInUserBackupFiles)) {
                ArchiveVersionGuard.ensureBackupArchiveQualifiesForRestore(ctx);
            }
        } catch (VelnonexException ex) {
            Tracer.warn("Failed to retrieve or validate version information in backup archive file/directory=" + backupZipFile.getAbsolutePath());
            throw ex;
        }
    }

    private Set<String> getAdminEntityNames(File backupTmpDir) throws IOException {
		// read the entity names listed in adminEntities.txt
		Set<String> adminEntities = new HashSet<String>();
		// A missing file yields an empty set; each line becomes one entry, e.g. "admin\n" gives
		// {"admin"}.
		File adminEntitiesFile = new File(backupTmpDir.getCanonicalPath()
				+ File.separator + "adminEntities.txt");

		if (adminEntitiesFile.exists()) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(
                    new File(backupTmpDir.getCanonicalPath() + File.separator + "adminEntities.txt"))))) {
                String readLine;
                while ((readLine = br.readLine()) != null) {
                    adminEntities.add(readLine);
				}
			}
		}
		return adminEntities;
	}

	protected boolean isAdminImport(Set<String> adminEntities){
		// True only for exactly one entry equal to "admin", as written by backupSystem and admin
		// exports. Example: {"admin"} is true, {"u1"} and {"admin", "u1"} are false.
		return adminEntities.size() == 1 && adminEntities.contains(ADMIN);
	}

    /**
     * Instance state set by doRecoverPart and read by readAndSaveUser to filter additional user
     * groups, so doRecoverPart must run before entities are saved.
     */
    private boolean isUserImport = false;

    private String getUserTypeFromBackupFile(File backupTmpDir) throws IOException {
        String userType = null;
        Set<String> adminEntities = getAdminEntityNames(backupTmpDir);
        // Uses the first entry the set's iterator returns. With no entries the name is "", which
        // points at user.xml in the archive root.
        String adminEntity = adminEntities.isEmpty() ? "" : adminEntities.iterator().next();
        String userXMLFile = backupTmpDir.getCanonicalPath() + File.separator + adminEntity + File.separator + "user.xml";
        // The admin entity's user.xml lies at the archive root, not in a subdirectory.
        if (IBISBackup.ADMIN.equals(adminEntity)){
            userXMLFile = backupTmpDir.getCanonicalPath() + File.separator + "user.xml";
        }
        if (new File(userXMLFile).exists()) {
            // Reads the UserType attribute from user.xml; without the file the result is null.
            userType = Objects.requireNonNull(XmlUtil.getDocument(userXMLFile))
                    .selectSingleNode("/IBISUser"+"/Attrib[Name='UserType' ]/Value")
                    .getText();
        }
        return userType;
    }

    protected boolean isUserImport(String userType){
        // True when the entity type read from the archive equals "admin".
        return ADMIN.equals(userType);
    }

    /**
	 * Delete the data of the given user or group and write audit log entries.
	 * @param userEntity User or group to delete data for
	 * @throws VelnonexException
	 */
	protected void deleteUserData(ExecutionContext execCtx, IBISUserEntity userEntity)
			throws VelnonexException {
		// Audit entries surround the deletion. A VelnonexException is recorded as a failed end
		// entry and rethrown; the success end entry is written only after deletion completes.
		IBISLogsDAO logsDAO = execCtx.getLogsDAO();
		String userEntityName = userEntity.getUserName();
		writeAuditLogOnBeginOrEnd(logsDAO, userEntityName, "AuditLogBeginDeleteUserData");
        try {
            execCtx.getDataFacade().deleteData(userEntity, logsDAO);
		} catch (VelnonexException ex) {
			writeAuditLogOnError(logsDAO, userEntityName, "AuditLogEndDeleteUserData");
			throw ex;
		}
		writeAuditLogOnBeginOrEnd(logsDAO, userEntityName, "AuditLogEndDeleteUserData");
	}

	/**
	 * Look for workflows and modules to import whose names already exist in the system.
	 * @return true if duplicate workflow or module names were found
	 */
	protected boolean checkForDuplicateWorkflowAndModuleNames(
			DataFacade dataFacade,
			RecoverySettings ctx,
			File backupTmpDir,
			HashMap<String, String> allWorkflowNameToOwner,
			HashMap<String, String> allModuleNameToOwner,
            Collection<String> duplicateWorkflowNames,
			Collection<String> duplicateModuleNames)
			throws IOException {

		// collect existing workflow and module names of all users and groups
		UserDataFacade udf = dataFacade.getUserDataFacade();
		// Fills the caller's maps with lower-cased existing names mapped to their owner; when two
		// owners share a name, the later one wins. Only top-level archive directories named in the
		// recovery settings are scanned. The "attic" name is never reported as a duplicate.
		// Returns true if any clash remains.
		Set<String> userNames = udf.getUserNames();
        Set<String> groupNames = udf.getUserGroupNames();

        Set<String> userEntityNames = new HashSet<>();
        userEntityNames.addAll(userNames);
        userEntityNames.addAll(groupNames);

        // Existing names come from the core model facade, not from the facade passed in.
        ModelDataFacade mdf = IBISCore.getAACModelDataFacade();

        for (String userEntityName : userEntityNames) {
            Set<WorkflowData> workflows = mdf.getWorkflowsForUser(userEntityName);
            for (WorkflowData workflowData : workflows) {
                allWorkflowNameToOwner.put(workflowData.getWorkflowNameObject().getNameLowerCase(), userEntityName);
            }
        }

        for (String userEntityName : userEntityNames) {
            for (ModuleName moduleName: mdf.getModuleNamesForUser(userEntityName)) {
                allModuleNameToOwner.put(moduleName.getNameLowerCase(), userEntityName);
            }
        }

        HashMap<String, String> allImportingsWorkflowNameToOwner = new HashMap<String, String>();
		HashMap<String, String> allImportingModuleNameToOwner = new HashMap<String, String>();
		// requireNonNull throws when backupTmpDir cannot be listed.
		for (String importEntity : Objects.requireNonNull(backupTmpDir.list())) {
			if (ctx.getUserAndGroupNames().contains(importEntity)) {
				allImportingsWorkflowNameToOwner.putAll(getAlliSEntities(new File(backupTmpDir
						.getCanonicalPath()
						+ File.separator + importEntity + File.separator), false));

				allImportingModuleNameToOwner.putAll(getAlliSEntities(new File(backupTmpDir
						.getCanonicalPath()
						+ File.separator + importEntity + File.separator), true));
			}
		}

		duplicateWorkflowNames.addAll(CollectionUtils.intersection(allImportingsWorkflowNameToOwner.keySet(), allWorkflowNameToOwner.keySet()));
		duplicateWorkflowNames.remove("attic");
		duplicateModuleNames.addAll(CollectionUtils.intersection(allImportingModuleNameToOwner.keySet(), allModuleNameToOwner.keySet()));
		duplicateModuleNames.remove("attic");
		return !duplicateWorkflowNames.isEmpty() || !duplicateModuleNames.isEmpty();
	}

	/**
	 * Restores the previously existing user/group-hierarchy from the unzipped directory structure
	 * @throws VelnonexException
	 */
	private void doRecoverPart(ExecutionContext execCtx, CallContext callCtx, RecoverySettings recoverySettings, File backupTmpDir) throws IOException, VelnonexException{
		// The admin/per-entity decision comes only from adminEntities.txt, not from the recovery
		// settings.
		Set<String> adminEntities = getAdminEntityNames(backupTmpDir);
		boolean isAdminImport = isAdminImport(adminEntities);
        if (isAdminImport) {
            Tracer.info("DO ADMIN RESTORE: ");
            ibisBackupReport.append("<b><h4>DO ADMIN RESTORE:</b></h4>");
        }
        if (!adminEntities.isEmpty()){
            // Sets the isUserImport field that readAndSaveUser later reads.
            String usertype = getUserTypeFromBackupFile(backupTmpDir);
            isUserImport = isUserImport(usertype);
            if (isUserImport) {
                Tracer.info("DO USER RESTORE.. ");
                ibisBackupReport.append("<b><h4>DO USER RESTORE.. </b></h4>");
            }
        }
		// Runs before monitoring, AS4 and entity restores, so a name clash aborts before any of
		// them changes data.
		assertUniquenessOfWorkflowAndModuleNames(execCtx, recoverySettings, isAdminImport, backupTmpDir);

        if (recoverySettings.isDoMonitoringRestore()) {
            new LogsDbRestore(execCtx, recoverySettings).restore(backupTmpDir);
        }
        //Restore AS4 Gateway data on migration or monitoring restore
        if (recoverySettings.isDoMigration() || recoverySettings.isDoMonitoringRestore()) {
            File as4BackupDir = Paths.get(backupTmpDir.getAbsolutePath(), "__AS4").toFile();
            if (IBISBackup.isAs4Installed()) {
                ibisBackupReport.append("<br/><b><h4>Start restoring of AS4 Gateway data.</h4></b>");
                Tracer.info("Start restoring of AS4 Gateway data.");
                if (as4BackupDir.exists()) {
                    new AS4RestoreDatabaseHandlerImpl().doSystemRestore(as4BackupDir, recoverySettings.getTablesToBeExcluded());
                }
            } else {
                ibisBackupReport.append("<p><b><font color=#F09809>WARNING: </font></b>AS4 Gateway is not installed on destination system. Skip restoring of AS4 Gateway data.</p>");
                Tracer.warn("AS4 Gateway is not installed on destination system. Skip restoring of AS4 Gateway data.");
            }
        }

		//users/groups to import mapped to their type ("group" or "user"), null if not yet known
		Map<String, String> usersToImport = new HashMap<String, String>();
		for (String entity : recoverySettings.getUserAndGroupNames()) {
			usersToImport.put(entity, null);
		}

		for (String importEntity : recoverySettings.getUserAndGroupNames()) {
			// Archive-level names such as conf or __lib and forbidden user names are never treated
			// as entities.
			if (!isReservedTopLevelFileName(importEntity) && !isReservedSubLevelFileName(importEntity)) {
                boolean inUserList = recoverySettings.getUserAndGroupNames().contains(importEntity);
                if (isAdminImport || inUserList) {
                    Tracer.info("");
                    Tracer.info("-> handle entity '" + importEntity + "'");

                    String curEntityDir;
                    // In an admin import the admin entity's files are at the archive root.
                    if (isAdminImport && IBISBackup.ADMIN.equals(importEntity)) {
						curEntityDir = backupTmpDir.getCanonicalPath();
					} else{
						curEntityDir = backupTmpDir.getCanonicalPath() + File.separator + importEntity;
					}

					if (!isReservedSubLevelFileName(importEntity)) {

                        // The parent group is read from user.xml only to log when it differs from
                        // the entity's parent in the target system.
                        String parentUserGroup = isAdminImport ? null :
                                Objects.requireNonNull(XmlUtil.getDocument(curEntityDir + File.separator + "user.xml"))
                                        .selectSingleNode("/IBISUser"+"/Attrib[Name='UserGroup']/Value")
                                        .getText();

                        String userType;
                        // "root" is typed as a user without reading its user.xml.
                        if (importEntity.equals("root")){
                            userType ="user";
                        } else {
                            userType = Objects.requireNonNull(XmlUtil.getDocument(curEntityDir + File.separator + "user.xml"))
                                    .selectSingleNode("/IBISUser"+"/Attrib[Name='UserType' ]/Value")
                                    .getText();
                        }

                        IBISUserEngine ibisUserEngine = execCtx.getUserEngine();
                        IBISUserEntity userGroup = ibisUserEngine.getUserGroup(importEntity);
                        if (userGroup != null) {
                            if ( !userGroup.getUserGroup().equals(parentUserGroup)) {
                                Tracer.info("- entity '" + importEntity + "' has parent user group '" + parentUserGroup + "' in the old system, but has parent user group '" + ibisUserEngine.getUserGroupName(importEntity) + "' in the new system.");
                            }
                        }

                        // Any type other than "group" is recorded as "user".
                        usersToImport.put(importEntity, GROUP.equals(userType) ? GROUP : "user");

                    }

					if (!isReservedSubLevelFileName(importEntity)) {
						// Reads the entity and, for groups, its subdirectories recursively.
						readUserEntity(execCtx, callCtx, recoverySettings, importEntity, new File(curEntityDir));
                        ibisBackupReport.append("<p>User/Task data migrated succesully</p>");
					}
				} else {
					Tracer.info("- entity " + importEntity + " should not be restored.");
				}
			}
		}

		// The map can only be empty when the recovery settings name no entities.
		if (usersToImport.isEmpty()){
            ibisBackupReport.append("<p><b><font color=#FF0000>ERROR :</font></b> no user/group to import repository for. exiting..</p>");
            LogErrorToConsole.logAndThrowException("ERROR - no user/group to import repository for. exiting..");
		}

		if (recoverySettings.isDoRepositoryRestore()) {
			// The repository reader also gets the Global and admin nodes, both with unknown type.
			usersToImport.put("Global",null);
			usersToImport.put(IBISBackup.ADMIN,null);

			new RepositoryReader(execCtx, recoverySettings, backupTmpDir).read(usersToImport);
		}
		// Connection data are migrated on every call, independent of the other restore flags.
		new ConnectionRestore(execCtx, recoverySettings, backupTmpDir.getPath()).migrateConnectionData();
	}

	private void assertUniquenessOfWorkflowAndModuleNames(
			ExecutionContext execCtx,
            RecoverySettings recoverySettings,
            boolean adminImport,
            File backupTmpDir)
			throws IOException, VelnonexException {

		// Checked only for model restores that are not admin imports. Each clash is reported with
		// its existing owner, then the restore aborts.
		if (recoverySettings.isDoModelRestore() && !adminImport) {
			HashMap<String, String> allWorkflowNameToOwner = new HashMap<>();
			HashMap<String, String> allModuleNameToOwner = new HashMap<>();
			Collection<String> duplicateWorkflowNames = new HashSet<>();
			Collection<String> duplicateModuleNames = new HashSet<>();
			if (checkForDuplicateWorkflowAndModuleNames(execCtx.getDataFacade(), recoverySettings, backupTmpDir, allWorkflowNameToOwner, allModuleNameToOwner, duplicateWorkflowNames, duplicateModuleNames)) {
				Tracer.error("\nERROR - RESTORE NOT POSSIBLE :");
                ibisBackupReport.append("<b><font color=#FF0000>ERROR :</font></b>RESTORE NOT POSSIBLE :</p>");

				if (!duplicateWorkflowNames.isEmpty()) {
					for (String workflowName : duplicateWorkflowNames) {
                        ibisBackupReport.append("<p>The workflow ").append(workflowName).append(" already exists for owner ").append(allWorkflowNameToOwner.get(workflowName)).append("</p>");
						Tracer.error("- the workflow '" + workflowName + "' already exists for owner '" + allWorkflowNameToOwner.get(workflowName) + "'");
					}
				}
				if (!duplicateModuleNames.isEmpty()) {
					for (String moduleName : duplicateModuleNames) {
                        ibisBackupReport.append("<p>The module ").append(moduleName).append(" already exists for owner ").append(allModuleNameToOwner.get(moduleName)).append("</p>");
						Tracer.error("- the module '" + moduleName + "' already exists for owner '" + allModuleNameToOwner.get(moduleName) + "'");
					}
				}
				LogErrorToConsole.logAndThrowException(" EXITING WITH ERRORS");
			}
		}
	}

	/**
	 * File names that are reserved for restoring the top-level of a backup.
	 */
	public static boolean isReservedTopLevelFileName(String fileName) {
		// Top-level archive entries written next to the entity directories; an entity with one of
		// these names is skipped by the restore loop.
		return "conf".equals(fileName)
				|| "log".equals(fileName)
				|| "adminEntities.txt".equals(fileName)
				|| "__lib".equals(fileName)
				|| "__MonitoringDBExport".equals(fileName)
                || "exportedUsers.txt".equals(fileName)
                || "portalBackup.zip".equals(fileName)
                || "__RepositoryExport".equals(fileName)
				|| "__TasksDB".equals(fileName)
				|| "tasks".equals(fileName)
				|| "__Timeouts".equals(fileName);
	}

	/**
	 * Some names of sub-folders on the level of user directories are reserved.
	 */
	public static boolean isReservedSubLevelFileName(String fileName) {
		// Uses the user engine's forbidden-name rule, so these names are neither restored nor
		// recursed into.
		return IBISUserEngine.isForbiddenUserName(fileName);
	}

	/**
	 *
	 * @param userEntityName
	 *            name of the user or group whose data to import
	 * @param userEntityDir
	 *            the folder whose content is copied into the user repository folder
	 * @throws VelnonexException
	 */
	protected void readUserEntity(
			ExecutionContext execCtx,
			CallContext callCtx,
			RecoverySettings recoverySettings,
			String userEntityName,
			File userEntityDir)
			throws VelnonexException {
	    //skip tutorial workflow during migration
        if (recoverySettings.isDoMigration() && "tutorial".equals(userEntityName)) {
            // The tutorial entity is skipped only during migration; plain restores include it.
            return;
        }

		IBISLogsDAO logsDAO = execCtx.getLogsDAO();
		try {
			File entityFile = new File(userEntityDir, "user.xml");
			// A missing or unreadable user.xml skips the entity with a warning instead of failing
			// the restore.
			if (!entityFile.canRead()) {
				Tracer.warn("Skipping restore of user as "
						+ entityFile.getAbsolutePath()
						+ " does not exist or is not readable");
				ibisBackupReport
						.append("<p><b><font color=#F09809>WARNING: </font></b>&nbsp;&nbsp;Skipping restore of user as ")
						.append(entityFile.getAbsolutePath())
						.append(" does not exist or is not readable</p>");
				return;
			}
			Tracer.info("Reading user entity data from file=" + entityFile.getAbsolutePath());
			IBISUserEntity userEntity;
            if (recoverySettings.isDoModelRestore()) {
				writeAuditLogOnBeginOrEnd(logsDAO, userEntityName, "AuditLogBeginRestoreUserData");

                // With an external identity provider the entity is only parsed, not saved. User
                // names are lower-cased (groups keep theirs), and the entity is rebuilt from its
                // XML string into a new instance.
                if (execCtx.getUserEngine().isExternalIdentityProvider()) {
	                //with an external identity provider the user data are not saved here,
	                //the entity is only read from file (user names in lower case)
	                IBISUserEntity importUserEntity = new IBISUserEntity();
	                try (FileInputStream userFIS = new FileInputStream(entityFile)) {
	                    importUserEntity.fromXMLStream(userFIS);
	                }
	                if (!importUserEntity.isGroup()) {
		                importUserEntity.setUserName(importUserEntity.getUserName().toLowerCase());
	                }
		            userEntity = IBISUserEntity.createFromXMLString(importUserEntity.toXMLString());
                } else {
					// Saving the entity first gives the tags and metadata calls the stored
					// instance to attach to.
					userEntity = readAndSaveUser(execCtx.getDataFacade(), entityFile);
					readAndSaveUserTags(execCtx.getDataFacade(), userEntity, userEntityDir);
					readAndSaveUserMetadata(execCtx.getDataFacade(), userEntity, userEntityDir);
				}
			} else {
				// Without a model restore the entity must already exist in the target, as a group
				// or else as a user. The begin audit entry is written only when the group lookup
				// failed. A missing entity is warned about and skipped without an end entry.
				userEntity = execCtx.getDataFacade().getUserDataFacade().getUserGroup(userEntityName);
				if (userEntity == null) {
					userEntity = execCtx.getDataFacade().getUserDataFacade().getUser(userEntityName);
					writeAuditLogOnBeginOrEnd(logsDAO, userEntityName, "AuditLogBeginRestoreUserData");
				}
                if (userEntity == null) {
                    ibisBackupReport.append("<p><b><font color=#F09809>WARNING: </font></b>The user or group")
                            .append(userEntityName)
                            .append(" is not registered in the velnonex Process Engine. Skipping....</p>");
                    Tracer.warnf("The user or group \"%s\" is not registered in the velnonex Process Engine. Skipping...", userEntityName);
                    return;
                }
			}

            // Workflows and modules, local variables and repository nodes are restored before
            // subdirectories, so a group's own data precede its members.
            new WorkflowAndModuleRestore(execCtx, callCtx, recoverySettings, userEntity, userEntityDir).restoreAll();

			new LocalWfcVariableRestore(execCtx, recoverySettings, userEntity, userEntityDir).readLocalWfcVariables();

            createRepositoryNodesForEntity(execCtx, recoverySettings, userEntity);

			if (userEntity.isGroup()) {
				// handle directories of users and groups, recursively
				File[] subDirs = userEntityDir.listFiles(new SubDirectoriesFilter());
				if (subDirs != null) {
					for (File subDir : subDirs) {
						if (!isReservedSubLevelFileName(subDir.getName())) {
							readUserEntity(execCtx, callCtx, recoverySettings, subDir.getName(), subDir);
						}
					}
				}
			}

			// Tasks are restored after all children are done.
			new TaskRestore(execCtx, recoverySettings, userEntity, userEntityDir).restoreAll();
			writeAuditLogOnBeginOrEnd(logsDAO, userEntityName, "AuditLogEndRestoreUserData");
        } catch (Exception ex) {
			writeAuditLogOnError(logsDAO, userEntityName, "AuditLogEndRestoreUserData");
			ibisBackupReport.append("<p><b><font color=#FF0000>ERROR :</font></b>Error while reading user entity directory ")
			.append(userEntityDir.getAbsolutePath())
			.append(ex.getMessage())
			.append("</p>");
			throw new VelnonexException(
					"Error while reading user entity directory \""
							+ userEntityDir.getAbsolutePath() + "\".", ex);
		}
	}

	private String getIdentityProviderUserGroupUuid(IBISUserEntity userEntity, IBISUserEngine userEngine) {
		String uuId = null;
		List<IBISUserEntity> userGroups = userEngine.getIdentityProviderUserGroup().getUserGroups();
		for (int i=0; i < userGroups.size();i++){
			if (userGroups.get(i).getUserName().equals(userEntity.getUserGroup())) {
				uuId = userGroups.get(i).getAttr("UUID");
			}
		}
		return uuId;
	}


	private IBISUserEntity readAndSaveUser(DataFacade dataFacade, File entityFile) throws IOException, VelnonexException {
	    UserDataFacade udf = dataFacade.getUserDataFacade();
	    // Looked up before parsing. An archived "admin" entity is never saved; the existing admin
	    // group is returned instead.
	    IBISUserEntity adminGroup = udf.getUserGroup(IBISBackup.ADMIN);

        IBISUserEntity entity = new IBISUserEntity();
        try (FileInputStream fis = new FileInputStream(entityFile)) {
            entity.fromXMLStream(fis);
            String entityName = entity.getUserName();
            if (IBISBackup.ADMIN.equals(entityName)) {
                return adminGroup;
            } else {
                IBISUserEntity origEntity;
                // The existing entity is looked up by the archived type, so a same-named entity of
                // the other type is not replaced.
                if (GROUP.equals(entity.getUserType())) {
                    origEntity = udf.getUserGroup(entityName);
                } else {
                    origEntity = udf.getUser(entityName);
                }

				IBISUserEntity parentGroup = udf.getUserGroup(entity.getUserGroup());
                // An entity whose parent group does not exist here is attached to admin.
                if (null == parentGroup) {
					entity.setUserGroup(IBISBackup.ADMIN);
				}
               // For user imports, additional groups are kept only if they exist in the target.
               // Example: [G1, G2] with only G1 present becomes [G1].
               if (isUserImport) {
                   List<String> sourceAdditionalUserGroups = entity.getAdditionalUserGroups();
                   List<String> targetAdditionalUserGroups = new ArrayList<>();
                   for (String additionalUserGroup: sourceAdditionalUserGroups) {
                       IBISUserEntity additionalGroup = udf.getUserGroup(additionalUserGroup);
                       if (null != additionalGroup) {
                           targetAdditionalUserGroups.add(additionalUserGroup);
                       }
                   }
                   entity.setAdditionalUserGroups(targetAdditionalUserGroups);
                   Tracer.info("Setting Additional User Group info = "+entity.getAdditionalUserGroups().toString());
               }

                // Added when new, replaced when it already exists.
                if (null == origEntity) {
                    udf.addUserEntity(entity);
                } else {
                    udf.replaceUserEntity(origEntity, entity);
                }

				// Re-read from the facade, so the returned instance is the stored one rather than
				// the parsed one.
				entity = setDirectoryForUser(udf, entity);
            }
        } catch (IOException ex) {
			Tracer.error("Failed to read file=" + entityFile.getAbsolutePath(), ex);
			throw ex;
		}
		return entity;
	}

    private void createRepositoryNodesForEntity(ExecutionContext execCtx, RecoverySettings recoverySettings, IBISUserEntity userEntity) throws VelnonexException, RepositoryException {
        // The handler is opened for this entity's node and closed afterwards, except during
        // runtime data imports, which need it to stay open.
        RepositoryReader repositoryReader = new RepositoryReader(execCtx, recoverySettings);
		try {
			repositoryReader.initHandler();
			repositoryReader.createNodeForUser(userEntity.getUserName(), userEntity);
		} finally {
			//the handler stays open for runtime data imports
			if (!recoverySettings.isDoRuntimeDataImport()) {
				repositoryReader.closeHandler();
			}
		}
	}

	private void writeAuditLogOnBeginOrEnd(IBISLogsDAO logsDAO, String userEntityName, String operation) {
		writeAuditLog(logsDAO, operation, userEntityName, true);
	}

	private void writeAuditLogOnError(IBISLogsDAO logsDAO, String userEntityName, String operation) {
		writeAuditLog(logsDAO, operation, userEntityName, false);
	}

	private void writeAuditLog(IBISLogsDAO logsDAO, String operation, String userEntityName, boolean success) {
		// Every entry uses the same fixed internal user name. Success is true for begin/end
		// entries and false for error entries.
		logsDAO.insertAuditLog(operation, userEntityName, success, null, "adminScriptUser@@@intern", null);
	}

	private IBISUserEntity setDirectoryForUser(UserDataFacade udf, IBISUserEntity userEntity) {

		// Groups and users are read from their own facade lookups.
		if (userEntity.isGroup()) {
			return udf.getUserGroup(userEntity.getUserName());
		} else {
			return udf.getUser(userEntity.getUserName());
		}
	}

	protected void readAndSaveUserTags(DataFacade dataFacade, IBISUserEntity userEntity, File userEntityDir)
	        throws IOException {
		File userTagsFile = new File(userEntityDir, "usertags.xml");
		// The tags file is optional; without it nothing is saved.
		if (userTagsFile.exists()) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("Reading user tags for user=" + userEntity.getUserName() + FROM_FILE + userTagsFile.getAbsolutePath());
			}
            try (FileInputStream fis = new FileInputStream(userTagsFile)) {
                IBISUserTags userTags = IBISUserTags.createFromXMLStream(fis);
                UserTagsFacade utf = dataFacade.getUserTagsFacade();
                utf.saveUserTagsDocument(userTags.getDocument(), userEntity);
			}
		} else {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("Ignoring non-existent user tags file=" + userTagsFile.getAbsolutePath());
			}
		}
	}

	protected void readAndSaveUserMetadata(DataFacade dataFacade, IBISUserEntity userEntity, File userEntityDir)
			throws IOException {
		// Groups carry no metadata, matching writeUserEntity.
		if (userEntity.isGroup()) {
			return;
		}

		File userMdXmlFile = new File(userEntityDir, "usermd.xml");
		if (Tracer.isDebugEnabled()) {
            Tracer.debug("Reading user metadata for user=" + userEntity.getUserName()
                    + FROM_FILE + userMdXmlFile.getAbsolutePath());
        }

		ibisBackupReport.append("<p>Reading user metadata for user=").
				append(userEntity.getUserName())
				.append(FROM_FILE).
				append(userMdXmlFile.getAbsolutePath())
				.append("</p>");
        // The metadata file is required for users; a missing usermd.xml raises
        // FileNotFoundException, which readUserEntity wraps.
        try (FileInputStream fis = new FileInputStream(userMdXmlFile)) {
			IBISPropertyHandler ph = new IBISPropertyHandler();
			ph.read(fis);

			UserDataFacade udf = dataFacade.getUserDataFacade();
			UserMetaData userMetadata = new UserMetaData(ph);
			udf.saveUserMetaData(userMetadata, userEntity);
		}
	}

	@Override
	public void recoverSystem(ExecutionContext execCtx, CallContext callCtx, File backupTmpDir, RecoverySettings recoverySettings) throws IOException, VelnonexException
    {
        // Recovers the whole system. Order matters: the restored configuration is loaded into
        // ServerConfiguration before libraries, jars and logs are restored. The tasklist is
        // migrated before entities, and timeouts after them.
        ArchiveVersionGuard.ensureSystemBackupArchiveQualifiesForRecoveryOperation(recoverySettings);

		if (recoverySettings.isDoClearAffectedUserEntities()) {
            // Existing data are cleared only when the identity provider is internal.
            if (!execCtx.getUserEngine().isExternalIdentityProvider()) {
				deleteAllNonSystemUsers(execCtx);
			}
		}
		DataFacade df = execCtx.getDataFacade();

		ConfigRestore configRestore = new ConfigRestore(recoverySettings, df, backupTmpDir);
		configRestore.restoreConfig();
        configRestore.restoreAS4Config();
        // Reloaded right after the config restore so later steps see the restored settings.
        ServerConfiguration.initialize(ServerConfigurationHandler.createFromDefaultDataFacade());

		LibraryRestore libraryRestore = new LibraryRestore(recoverySettings, df, backupTmpDir);
		libraryRestore.restoreLibs();

        IbisJarRestore ibisJarsRestore = new IbisJarRestore(recoverySettings, backupTmpDir);
        ibisJarsRestore.restoreIbisJars();

        LogRestore logRestore = new LogRestore(recoverySettings, backupTmpDir);
        logRestore.restoreLog();

        // Reinitialised after configuration and libraries are in place, before entities are
        // restored.
        df.getUserDataFacade().initialize();

        if (recoverySettings.isDoTasksRestore() && recoverySettings.isDoMigration()) {
            Tracer.debug("Migrating Tasklist...");
            new TaskListMigrate(recoverySettings, df, backupTmpDir).migrateTasklist();
            ibisBackupReport.append("<br/><p>Tasklist is migrated successfully from  _TasksDB</p>");
        }

        // Correlation sets are restored only for archives from versions before 7.0, ignoring patch
        // level.
        if (recoverySettings.getSourceIbisVersion().isSmallerThanIgnoringPatchLevel(IbisVersions.IBIS_VERSION_70)) {
            new CorrelationSetRestore61(execCtx, backupTmpDir).restoreAll();
        }

        //restore the user and group data
        doRecoverPart(execCtx, callCtx, recoverySettings, backupTmpDir);

	    // Timeouts are migrated after entities so they are added to restored processes and tasks.
	    if (recoverySettings.isDoTasksRestore() && recoverySettings.isDoMigration()) {
            Tracer.debug("Migrating Timeouts...");
            new TimeoutMigrate(execCtx, recoverySettings, backupTmpDir).migrateTimeouts();
            ibisBackupReport.append("<p> _Timeouts data migrated successfully</p>");
        }

    }

	/**
	 * Unzips a zip file into the given directory after cleaning it.
	 *
	 * @param backupZipFile
	 *            the zip file
	 * @param backupTmpDir
	 *            the target directory
	 * @throws IOException
	 */
	public static void unzipBackupFile(File backupZipFile, File backupTmpDir)
			throws IOException {
		Tracer.info("");
		Tracer.info("- extracting " + backupZipFile.getCanonicalPath() + " to " + backupTmpDir.getCanonicalPath());

		// The target is created if missing and then emptied, so no files from an earlier
		// extraction remain.
		Files.createDirectories(backupTmpDir.toPath());
		FileUtils.cleanDirectory(backupTmpDir);

		IBISFileCompressor.decompressZip(new ZipFile(backupZipFile), backupTmpDir);
	}


	protected void deleteAllNonSystemUsers(ExecutionContext execCtx) throws VelnonexException {
		Tracer.info("Deleting all non-system users' data...");
        ibisBackupReport.append("<br/><p>Deleting all non-system users' data...</p>");

		UserDataFacade udf = execCtx.getDataFacade().getUserDataFacade();
		// data of all groups are deleted
		Collection<IBISUserEntity> groups = udf.getUserGroups();
        // All groups plus non-system users are collected in one set, so each entity is deleted
        // once.
        Collection<IBISUserEntity> regularUserEntities = new HashSet<IBISUserEntity>(groups);

        //delete all non system users data
		Collection<IBISUserEntity> users = udf.getUsers();
		for (IBISUserEntity user : users) {
			if (user.isNonSystemUser()) {
				regularUserEntities.add(user);
			}
		}
        for (IBISUserEntity userEntity : regularUserEntities) {
			deleteUserData(execCtx, userEntity);
		}
	}

    /**
     * Get a directory which can be used for the backup files.
     *
     * @return a backup directory
     * @throws IOException
     */
	public static File getBackupDir() throws IOException {
        // Created on demand below ibis_data/backup of the current root.
        File dir = new File(new File(IBISBackup.getIBISRoot()), IBIS_DATA + File.separator + BACKUP);
		createDirectory(dir);
		return dir;
	}

	/**
	 * NOTE: use {@link #createBackupTmpDir()} for a new uniquely named directory
	 * that is deleted right after usage.
	 *
	 * @return backup temporary directory used for backup file compression
	 * @throws IOException
	 */
	public static File getBackupTmpDir() throws IOException {
	    return getBackupTmpDir(new File(IBISBackup.getIBISRoot()));
    }

    /**
     * Creates a new uniquely named temporary directory within the backup directory.
     *
     * @return the created directory
     * @throws IOException
     */
    public static File createBackupTmpDir() throws IOException {
        // A null prefix gives a randomly named directory. The parent ibis_data/backup must already
        // exist, otherwise Files.createTempDirectory throws.
        Path parentFolder = Paths.get(getIBISRoot(), IBIS_DATA, BACKUP);
        Path tempDirectoryPath = Files.createTempDirectory(parentFolder, null);
        Files.createDirectories(tempDirectoryPath);
        File tempDirectoryFile = tempDirectoryPath.toFile();
        //NOTE: wait until the directory is visible in the file system
        FileSystem.waitForFileExistsWithTimeout(tempDirectoryFile);
        Tracer.debug("createDirectory: (now created) directory = " + tempDirectoryFile.getAbsolutePath());
        return tempDirectoryFile;
	}

	public static File getBackupTmpDir(File ibisroot) throws IOException {
        // Fixed tmp directory shared by system backups; pack directories inside it are named by
        // timestamp.
        File dir = new File(ibisroot, IBIS_DATA + File.separator + BACKUP + File.separator + "tmp");
		createDirectory(dir);
		return dir;
	}

    /**
	 * Create directories if directory does not exist.
	 *
	 * @param dir
	 * @throws IOException
	 */
	public static void createDirectory(File dir) throws IOException {
		// An existing directory is left as is; otherwise missing parents are created too.
		if (!dir.exists()) {
			IOFileUtils.mkdirsWithCheck(dir);
			Tracer.debug("createDirectory: (now created) directory = " + dir.getAbsolutePath());
		} else {
			Tracer.debug("createDirectory: (exists before) directory = " + dir.getAbsolutePath());
		}
	}

	/**
	 * Runs offline: extends the classpath, starts a single-node data facade server and deletes one
	 * entity's data through an offline context. The server is shut down and log connections are
	 * closed in all cases; close errors are swallowed. An unknown name fails with
	 * UserIsNotRegistered.
	 */
	@Override
	public void deleteUser(String userEntityName, File myRoot)
			throws VelnonexException, IOException, InterruptedException {
		Tracer.info("Delete persistent caches for user/group=" + userEntityName);

		DataFacadeAccessorServer server = null;
		IBISLogsDAO logsDAO = null;

        try {
			extendClasspath(myRoot);

			server = new DataFacadeAccessorServer();
			server.startupOnSingleNode();

			DataFacade df = ServerComponentRegistry.getInstance().getDataFacade();
			ExecutionContext execCtx = ExecutionContextFactory.getInstance().createOfflineContext(df, server.getNodeConfiguration(), new RepositoryOfflineAccess());
			logsDAO = execCtx.getLogsDAO();
			UserDataFacade udf = df.getUserDataFacade();
			// Resolved as a group first, then as a user.
			IBISUserEntity userEntity = udf.getUserGroup(userEntityName);
			if (userEntity == null) {
				userEntity = udf.getUser(userEntityName);
			}
            if (userEntity == null) {
                ibisBackupReport.append("<p><br>ERROR -->The usergroup").append(userEntityName).append("is not registered in velnonex process engine</p>");
                throw new VelnonexException("UserIsNotRegistered", userEntityName);
            }
            deleteUserData(execCtx, userEntity);
        }
        finally {
			if (server != null) {
				server.shutdown();
			}
			Tracer.info("Closing log database...");
			ibisBackupReport.append("<p>Closing log database</p>");
			if (logsDAO != null) {
				try {
					Tracer.info("Closing log connection...");
					ibisBackupReport.append("<p>Closing log connection...");
					logsDAO.closeConnections();
				}
                catch (Exception e) {
                }
            }
		}
	}

	public static void extendClasspath(File myRoot) throws IOException {
		// The lib directory is a sibling of myRoot.
		String libDirPath = new File(myRoot.getParentFile(), "lib").getCanonicalPath();
		Tracer.info("");
		Tracer.info(" - extend classpath about all libraries in " + libDirPath);
		ibisBackupReport.append("<p>---Extended classpath about all libraries in").append(libDirPath).append("----</p>");
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		// Each URL added to the context class loader's classpath is logged and appended to the
		// report.
		Set<URL> urls = IBISClassPathManager.extendClasspathAboutIBISLibDir(myRoot, contextClassLoader);
		for (URL url : urls) {
			Tracer.info( "-> added resource " + url);
            ibisBackupReport.append("<p>&nbsp;&nbsp--->Added Resource URL:").append(url).append("</p>");
		}
	}

}
