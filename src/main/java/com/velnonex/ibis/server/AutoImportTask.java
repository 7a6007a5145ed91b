/*
 * Imports content dropped into a directory tree while the server runs, on a dedicated thread, in
 * the fixed order users, repository, then workflows. User and workflow zips live in subfolders
 * named after an existing user or group; any other subfolder is skipped. An import counts as done
 * only when it throws a VelnonexException with key "ImportData", and the zip is then renamed with
 * the suffix ".imported". Between folders and files, checkStopped ends the run early on interrupt
 * or controller shutdown. Failures go to the tracer and, unless the run is stopping, to the
 * controller's system error log.
 */
package com.velnonex.ibis.server;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.data.importexport.ImportDataParams;
import com.velnonex.ibis.server.data.importexport.ImportDataParamsFile;
import com.velnonex.ibis.server.repository.RepositoryHandler;
import com.velnonex.ibis.server.workflow.ModelChangeContext;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.filefilter.DirectoryOnlyFilter;
import com.velnonex.ibis.utils.filefilter.ZipFileOnlyFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A worker thread implementation of importing content to the server at runtime.
 */
class AutoImportTask implements Runnable {

	private static final IBISTracer TRACER = IBISTracer.getTracer(AutoImportTask.class);

	/**
	 * Used as the source label in system-error log entries for both user and workflow failures.
	 */
	public static final String AUTO_IMPORT = "AutoImport";

	private final File autoImportRoot;
	private final IBISController controller;
	private final IBISUserEngine userEngine;
	/**
	 * Assigned only by start, and stop dereferences it, so start must be called before stop.
	 */
	private Thread thread;

	public AutoImportTask(File autoImportRoot,
			IBISController controller, IBISUserEngine userEngine) {
		this.autoImportRoot = autoImportRoot;
		this.controller = controller;
		this.userEngine = userEngine;
	}

	public void start(ThreadGroup threadGroup) {
		thread = new Thread(threadGroup, this, "AutoImportThread");
		thread.start();
	}

	/**
	 * Interrupts the worker and waits for it to end; an InterruptedException while joining is
	 * swallowed.
	 */
	public void stop() {
		thread.interrupt();
		try {
			thread.join();
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Thread.interrupted clears the flag, so one interrupt is reported by one call only. A missing
	 * or shutting-down controller also counts as stopped and triggers stop().
	 */
	private boolean checkStopped() {
		if (Thread.interrupted()) {
			return true;
		}
		if (!IBISController.isControllerCreated() || IBISController.shutdownInProgress()) {
			stop();
			return true;
		}
		return false;
	}

	public void run() {
		if (!this.autoImportRoot.isDirectory()) {
			TRACER.debug("AutoImportTask: Directory does not exist, nothing to do ('" + this.autoImportRoot.getAbsolutePath() + "')");
			return;
		}

		TRACER.debug("AutoImportTask: Start with " + this.autoImportRoot.getAbsolutePath());

		// Users are imported first, and the workflow step accepts only folders named after an
		// existing user or group.
		this.importUser(new File(this.autoImportRoot, "user"));
		this.importRepository();
		this.importWorkflow(new File(this.autoImportRoot, "workflow"));

		TRACER.debug("AutoImportTask: finished");
	}

	private void importRepository() {
		// Deploys the "repository" subfolder synchronously on this thread, with both flags passed
		// as true.
		new RepositoryHandler.InitialDeployment(ServerComponentRegistry.getInstance().getRepositoryHandler(),
				new File(this.autoImportRoot, "repository"), true, true).run();
	}

	private void importUser(File userImportRoot) {

    	if (!userImportRoot.isDirectory()) {
			TRACER.debug("User import directory does not exist.");
			return;
		}

		TRACER.debug("importUser(): path="+userImportRoot.getAbsolutePath());

		// listFiles returns null on an I/O error, which is handled like an empty folder.
		File[] userDirs = userImportRoot.listFiles(DirectoryOnlyFilter.FILTER);
		if (userDirs == null || userDirs.length == 0) {
			TRACER.debug("No user directory found.");
			return;
		}

		for (File userDir : userDirs) {
			if (checkStopped()) return;
			TRACER.debug("Processing " + userDir.getAbsolutePath());
			// The folder name must already be a user or group, otherwise every zip in it is
			// ignored.
			if (!userEngine.isUserOrUserGroup(userDir.getName())) {
				TRACER.debug("User does not exist.");
				continue;
			}

			File[] importFiles = userDir.listFiles(ZipFileOnlyFilter.FILTER);
			if (importFiles == null || importFiles.length == 0) {
				TRACER.debug("No files to import.");
				continue;
			}

			for (File importFile : importFiles) {
				if (checkStopped()) return;
				TRACER.debug("Start processing " + importFile.getAbsolutePath());
				ZipFile zipFile = null;
				try {
					zipFile = new ZipFile(importFile);

					// A zip without a top-level user.xml raises IllegalArgumentException, which
					// the generic handler logs, and the file keeps its name.
					ZipEntry zipEntry = zipFile.getEntry("user.xml");
					if (zipEntry == null) {
						throw new IllegalArgumentException("user.xml not found in "
								+ importFile.getAbsolutePath());
					}

					IBISUserEntity userEntity = new IBISUserEntity();
					userEntity.fromXMLStream(zipFile.getInputStream(zipEntry));
					// Closed once user.xml is parsed; the finally block closes it again on every
					// path.
					IBISPluginStreamUtils.close(zipFile);

					// An existing user is skipped without renaming, so the same zip is examined
					// again on the next run.
					if (userEngine.isUserOrUserGroup(userEntity.getUserName())) {
						//user already exists
						TRACER.debug("User already exists " + userEntity.getUserName());
						continue;
					}

					// Because isTutorialUserGroupZip as shown returns false for every file, this
					// is true here.
					boolean overwriteUserRoles = shouldOverwriteUserRoleWithImportFile(importFile);

					// The import runs in a "root" ModelChangeContext, with the owning folder's
					// name and the role-overwrite flag passed in.
					ImportDataParams params = new ImportDataParamsFile(null, new ModelChangeContext("root"),
							importFile, false, false, true, false, false, null, false, false, userDir.getName(), false, false, false, overwriteUserRoles, false, true);
					ServerComponentRegistry.getInstance().getModelChangeFacade().importUserOrGroup(params);

				} catch (VelnonexException ex) {
					// A successful import is signalled by an VelnonexException with key
					// "ImportData". Only then is the file renamed, e.g. "users.zip" to
					// "users.zip.imported". A normal return leaves the file unchanged.
					if ("ImportData".equals(ex.getErrorKey())) {
						TRACER.debug("Import successful, renaming file.");
						try {
							boolean isFileRename = importFile.renameTo(new File(importFile.getCanonicalPath() + ".imported"));
							TRACER.debug("Rename file: "+ isFileRename);
						} catch (IOException e) {
							TRACER.error("Error while renaming file: " + importFile.getAbsolutePath(), e);
						}
					} else {
						TRACER.error("User not imported: " + importFile.getAbsolutePath(), ex);
						if (checkStopped()) return;
						controller.getLoggerInstance().logSystemError("root", AUTO_IMPORT, importFile.getAbsolutePath(), ex);
					}

				} catch (Exception ex) {
					TRACER.error("User not imported: " + importFile.getAbsolutePath(), ex);
					if (checkStopped()) return;
					controller.getLoggerInstance().logSystemError("root", AUTO_IMPORT, importFile.getAbsolutePath(), ex);

				} finally {
					IBISPluginStreamUtils.close(zipFile);
				}
			}

			//set BPC to root if BPC exists
			IBISUserEntity bpcUserGroup = IBISUserEngine.getInstance().getUserGroup("BusinessProcessCenter");
			if (null != bpcUserGroup) {
				IBISUserEntity rootUser = IBISUserEngine.getInstance().getUser("root");
				if (!rootUser.getAdditionalUserGroups().contains("BusinessProcessCenter")) {
					rootUser.setAdditionalUserGroupsValue("BusinessProcessCenter");
				}
			}
		}
	}

	private boolean shouldOverwriteUserRoleWithImportFile(File importFile) {
		// Returns false only for files that isTutorialUserGroupZip accepts.
		if (isTutorialUserGroupZip(importFile)) {
			return false;
		}
		return true;
	}

	private boolean isTutorialUserGroupZip(File importFile) {
		return false;
	}

	/**
	 * Uploads each zip in a user or group folder through the file manager as "root" and follows
	 * the same rename-on-"ImportData" rule as the user import.
	 */
	private void importWorkflow(File workflowImportRoot) {

		TRACER.debug("importWorkflow(): Import workflows...");

		if (!workflowImportRoot.isDirectory()) {
	    	TRACER.debug("Workflow import directory does not exist.");
			return;
		}

		TRACER.debug("importWorkflow(): path="+workflowImportRoot.getAbsolutePath());

		File[] userDirs = workflowImportRoot.listFiles(DirectoryOnlyFilter.FILTER);
		if (userDirs == null || userDirs.length == 0) {
			TRACER.debug("No user directory found.");
			return;
		}

		for (File userDir : userDirs) {
			if (checkStopped()) return;
			TRACER.debug("Processing " + userDir.getAbsolutePath());
			if (!userEngine.isUserOrUserGroup(userDir.getName())) {
				TRACER.debug("User does not exist.");
				continue;
			}

			File[] importFiles = userDir.listFiles(ZipFileOnlyFilter.FILTER);
			if (importFiles == null || importFiles.length == 0) {
				TRACER.debug("No files to import.");
				continue;
			}

			// Every upload uses this same file name; the owner travels in the fileType instead.
			String fileName = "workflow.zip###CheckinComment###Auto Import";

			for (File importFile : importFiles) {
				if (checkStopped()) return;
				try {
					TRACER.debug("Import "+importFile.getAbsolutePath());
					// Appends the folder name, for example folder "sales" yields
					// "workflow_import_activateAll@@@sales".
					String fileType = "workflow_import_activateAll@@@" + userDir.getName();
					IBISFileManager fileManager = ServerComponentRegistry.getInstance().getFileManager();
					// The whole zip is read into a byte array before upload, so memory use grows
					// with file size.
					fileManager.uploadFile("root", null, null, fileName, fileType,
							IBISUtilsHandler.readStream(new FileInputStream(importFile)).toByteArray());

				} catch (VelnonexException ex) {
					if ("ImportData".equals(ex.getErrorKey())) {
						TRACER.debug("Import successful, rename file.");
						// A failed rename is only warned about, and an IOException from
						// getCanonicalPath is ignored; in both cases the file keeps its name and
						// is retried on the next run.
						try {
							boolean rename = importFile.renameTo(new File(importFile.getCanonicalPath() + ".imported"));
							if (!rename) {
								TRACER.warn("Rename to .imported operation failed");
							}
						} catch (IOException e) {
						}
					} else {
						TRACER.error("Workflow not imported: " + importFile.getAbsolutePath(), ex);
						if (checkStopped()) {
							return;
						}
						// Unlike the user import, no user name is passed to the system error log.
						controller.getLoggerInstance().logSystemError(AUTO_IMPORT, importFile.getAbsolutePath(), ex);
					}
				} catch (Exception ex) {
					TRACER.error("Workflow not imported: " + importFile.getAbsolutePath(), ex);
					if (checkStopped()) {
						return;
					}
					controller.getLoggerInstance().logSystemError(AUTO_IMPORT, importFile.getAbsolutePath(), ex);
				}
			}
		}
		TRACER.debug("importWorkflow(): Import workflows finished.");
	}

}
