package com.velnonex.ibis.server.utils.multipart;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.importexport.ImportDataParamsMultipartUpload;
import com.velnonex.ibis.server.datafacade.multipart.MultipartTransferManager;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.server.workflow.ModelChangeContext;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

/**
 * Imports a user, or a group in the subclass, once a multipart upload completes. Options travel
 * encoded in the upload's file type.
 */
public class UserImportUploadHandler implements MultipartUploadHandler {

	private static final IBISTracer Tracer = IBISTracer
			.getTracer(UserImportUploadHandler.class);

	private final IBISWorkflowEngine wfEngine;

	public UserImportUploadHandler(IBISWorkflowEngine wfEngine) {
		super();
		this.wfEngine = wfEngine;
	}

	public void handleFileUpload(String suParentUserName, String user,
			MultipartTransferManager.MultipartUpload upload, String fileName) throws VelnonexException {

		// Also called for unfinished uploads. Those return without doing anything, so the import
		// runs once, on completion.
		if (!upload.isFinished()) {
			return;
		}
		try {
			doUserImport(suParentUserName, user, upload);
		} catch (VelnonexException in) {
			// An VelnonexException passes through unchanged. Anything else is logged and wrapped as
			// IError.
			throw in;
		} catch (Throwable t) {
			Tracer.warn("handleFileUpload()", t);
			throw new VelnonexException("IError", t);
		}

	}

	/**
	 * Import user or user group depending on the value of
	 * {@link #isCompleteUserImport()} and {@link #isCompleteUserGroupImport()}
	 * 
	 * @param suParentUserName
	 * @param user
	 * @param upload
	 * @throws VelnonexException
	 */
	private void doUserImport(String suParentUserName, String user,
			MultipartTransferManager.MultipartUpload upload) throws VelnonexException {

		ImportDataParamsMultipartUpload params = parseFileTypeAndGetImportDataParams(
				suParentUserName, user, upload);

		ServerComponentRegistry.getInstance().getModelChangeFacade()
				.importUserOrGroup(params);
	}

	/**
	 * Reads the import flags from the file type of the upload.
	 * 
	 * @param suParentUserName
	 * @param user
	 * @param upload
	 * @return the import parameters
	 */
	private ImportDataParamsMultipartUpload parseFileTypeAndGetImportDataParams(
			String suParentUserName, String user, MultipartTransferManager.MultipartUpload upload) {

		MultipartUploadID uploadID = upload.getUploadID();
		// Example: "userexport###importModuleToSameGrouptrue@@@groupA@@@OverwriteUserRoles" gives
		// importModulesToSameGroup true, target name groupA and overwriteUserRoles true.
		String objectType = uploadID.getFileType();

		// check if only the modules of the diagram should be imported into the
		// same group instead of the same path ('same group' means the new module
		// may be added into the subgroup "Modules" while the 'same path'
		// would be the exact same path as in the exported user)
		boolean importModulesToSameGroup = false;

		// check end first...
		if (objectType.contains("###importModuleToSameGrouptrue")) {
			// Both ### markers are stripped before the @@@ split, so they never end up in the
			// target name. Only the first occurrence of each marker is cut.
			importModulesToSameGroup = true;
			if (objectType.endsWith("###importModuleToSameGrouptrue")) {
				objectType = objectType.substring(0, objectType
						.indexOf("###importModuleToSameGrouptrue"));
			} else {
				// if the flag is somewhere else in the object type, cut it out
				int index = objectType
						.indexOf("###importModuleToSameGrouptrue");
				String tmpObjectType = objectType;
				objectType = tmpObjectType.substring(0, index)
						+ tmpObjectType
								.substring(
										index
												+ "###importModuleToSameGrouptrue"
														.length(),
										tmpObjectType.length());
			}
		}
		boolean unlockDiagramAndModules = false;
		if (objectType.contains("###unlockDiagramAndModulestrue")) {
			unlockDiagramAndModules = true;
			if (objectType.endsWith("###unlockDiagramAndModulestrue")) {
				objectType = objectType.substring(0, objectType
						.indexOf("###unlockDiagramAndModulestrue"));
			} else {
				// if the flag is somewhere else in the object type, cut it out
				int index = objectType
						.indexOf("###unlockDiagramAndModulestrue");
				String tmpObjectType = objectType;
				objectType = tmpObjectType.substring(0, index)
						+ tmpObjectType
								.substring(
										index
												+ "###unlockDiagramAndModulestrue"
														.length(),
										tmpObjectType.length());
			}
		}
		
		// The part after "@@@" names the user or group to import into,
		// optionally followed by role flags.
		String importUserOrGroupNameWithOptionalFlags = null;
		// Without @@@ the target name stays null and no role flag is read.
		if (objectType.contains("@@@")) {
			importUserOrGroupNameWithOptionalFlags = objectType.substring(objectType.indexOf("@@@")+"@@@".length(), objectType.length());
		}
		
		boolean overwriteUserRoles = false;
		boolean ignoreUserRoles = false;
		if (importUserOrGroupNameWithOptionalFlags != null) {
			// Each role flag truncates the name at its position. A flag written after
			// @@@OverwriteUserRoles is therefore cut off before it is searched for.
			int indexOverwriteUserRoles = importUserOrGroupNameWithOptionalFlags.indexOf("@@@OverwriteUserRoles");
			if (indexOverwriteUserRoles != -1) {
				overwriteUserRoles = true;
				importUserOrGroupNameWithOptionalFlags = importUserOrGroupNameWithOptionalFlags.substring(0, indexOverwriteUserRoles);
			}
			int indexIgnoreUserRoles = importUserOrGroupNameWithOptionalFlags.indexOf("@@@IgnoreUserRoles");
			if (indexIgnoreUserRoles != -1) {
				ignoreUserRoles = true;
				importUserOrGroupNameWithOptionalFlags = importUserOrGroupNameWithOptionalFlags.substring(0, indexIgnoreUserRoles);
			}
			
		}
		// The client UID is read from the name before removeToolsetClientUID strips it.
		ClientUID clientUID = ClientUID.clientUIDFromObjectNameOrType(importUserOrGroupNameWithOptionalFlags);
		if (importUserOrGroupNameWithOptionalFlags != null) {
			importUserOrGroupNameWithOptionalFlags = ClientUID.removeToolsetClientUID(importUserOrGroupNameWithOptionalFlags);
		}
		ModelChangeContext context = new ModelChangeContext(user, clientUID);
		

		// The argument order must match the params constructor. The null and the three false
		// literals are fixed for this handler.
		return new ImportDataParamsMultipartUpload(suParentUserName,
				context, upload, isOnlyModuleImport(),
				isCompleteUserImport(), isCompleteUserGroupImport(),
				isDeactivate(), isDeployment(), null, isImportWithDeployment(),
				importModulesToSameGroup, importUserOrGroupNameWithOptionalFlags, false, false, false,
				overwriteUserRoles, ignoreUserRoles, unlockDiagramAndModules);

	}

	/**
	 * if true, a complete user will get imported
	 * 
	 * @return TRUE, because we want to import completely a user
	 */
	protected boolean isCompleteUserImport() {
		return true;
	}

	/**
	 * if true, a complete user group will get imported
	 * 
	 * @return FALSE, because we want to import completely a user
	 */
	protected boolean isCompleteUserGroupImport() {
		return false;
	}

	/**
	 * @return FALSE, no import with deployment
	 */
	private boolean isImportWithDeployment() {
		return false;
	}

	/**
	 * if true the diagram will get deployed
	 * 
	 * @return FALSE, otherwise we have no need to deploy this diagram
	 */
	private boolean isDeployment() {
		return false;
	}

	/**
	 * if true the version will get partly deactivated
	 * 
	 * @return TRUE need to deactivate for complete import
	 */
	private boolean isDeactivate() {
		return true;
	}

	/**
	 * @return FALSE, because we want to import completely a user
	 */
	private boolean isOnlyModuleImport() {
		return false;
	}
}
