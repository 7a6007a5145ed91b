package com.velnonex.ibis.server.data.forms;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.services.defaults.DefaultUploadDownloadUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

public final class FormsUtil {


	private static final IBISTracer Tracer = IBISTracer.getTracer(FormsUtil.class);


	/**
	 * Gets the content of the specified formular file of a role.
	 *
	 * @param roleName The role name
	 * @param fileName The formular file name
	 * @return The formular content
	 * @throws VelnonexException
	 */
	public static byte[] getFormularContent(String roleName, String fileName) throws VelnonexException {
		// A missing role name raises an unchecked IllegalArgumentException, not an
		// VelnonexException.
		if (StringUtil.isNotSet(roleName)) {
			throw new IllegalArgumentException("Role name not set!");
		}

		// For example, role "clerk" and file "a.html" resolve to <root>/tasks/role/clerk/a.html.
		File formularFile = getFileInRoleDirectory(getRoleDirectory("role", roleName), fileName);

		if (Tracer.isDebugEnabled()) Tracer.debug("getFormularContent(): formular file=" + formularFile.getAbsolutePath());

		if (formularFile.exists()) {
			return DefaultUploadDownloadUtil.getFileContent(formularFile);
		}
		else {
			return getReferencedFormularContent(roleName, fileName);
		}
	}


	/**
	 * Reads the whole stream the execution data facade returns for the name into a byte array. An
	 * IOException becomes a VelnonexException keyed "FormularContentNotFound" with the name.
	 */
	public static byte[] getFormularContent(String formularName) throws VelnonexException {
		try {
			return IBISUtilsHandler.readStream(IBISCore.getAACExecutionDataFacade().getWaitInputStream(
					formularName)).toByteArray();
		}
		catch (IOException e) {
			throw new VelnonexException("FormularContentNotFound", e, formularName);
		}
	}


	private static File getFileInRoleDirectory (File roleDirectory, String fileName) throws VelnonexException {
		File file = new File(roleDirectory, fileName);
		// Normalizing absolute paths removes ".." segments before the prefix tests, so
		// "../other/x.html" resolves outside the role folder and is rejected. Path.startsWith
		// compares whole name elements, so a folder "tasks2" does not count as inside "tasks".
		Path tasksPath = new File(IBISController.getIBISRootDirectory(), "tasks").toPath().toAbsolutePath().normalize();
		Path rolePath = roleDirectory.toPath().toAbsolutePath().normalize();
		Path filePath = file.toPath().toAbsolutePath().normalize();
		// The role folder must lie inside tasks and the file inside the role folder. Failing
		// either raises "FileWasNotFound" with the path before normalization.
		if (!rolePath.startsWith(tasksPath) || !filePath.startsWith(rolePath)) {
			throw new VelnonexException("FileWasNotFound", file.getAbsolutePath());
		}
		return file;
	}


	/**
	 * Only builds the path. It does not check that the folder exists or that the names stay inside
	 * tasks.
	 */
	public static File getRoleDirectory (String taskType, String roleName) {
		File tasksDirectory = new File(IBISController.getIBISRootDirectory(), "tasks");

		File tasksRoleDirectory = new File(tasksDirectory, taskType);

		return new File(tasksRoleDirectory, roleName);
	}


	public static byte[] getReferencedFormularContent(String roleName, String fileName) throws VelnonexException {
		String orgTaskTypeAndRoleName = getOriginalTaskTypeAndRoleName(roleName, fileName);

		if (Tracer.isDebugEnabled()) Tracer.debug("getReferencedFormularContent(): original task type and role name="
		                                          + orgTaskTypeAndRoleName);

		if (StringUtil.isSet(orgTaskTypeAndRoleName)) {
			String taskType = extractTaskTypeBySplittingElement(orgTaskTypeAndRoleName, "###");
			String extractRoleName = extractRoleNameBySplittingElement(orgTaskTypeAndRoleName, "###");
			File roleFile = getFileInRoleDirectory(getRoleDirectory(taskType, extractRoleName), fileName);
			if (roleFile.exists()) {
				return DefaultUploadDownloadUtil.getFileContent(roleFile);
			}
			else {
				throw new VelnonexException("FileWasNotFound", roleFile.getAbsolutePath());
			}
		}
		else {
			// For example, "web@@@clerk" gives task type "web" and role "clerk". A plain "clerk"
			// gives "role" and "clerk", the same folder the first lookup already tried.
			String taskType = extractTaskType(roleName);
			String extractedRoleName = extractRoleNameBySplittingElement(roleName, "@@@");

			File roleFile = getFileInRoleDirectory(getRoleDirectory(taskType, extractedRoleName), fileName);
			if (roleFile.exists()) {
				return DefaultUploadDownloadUtil.getFileContent(roleFile);
			}
			else {
				throw new VelnonexException("FileWasNotFound", roleFile.getAbsolutePath());
			}
		}
	}


	public static String getOriginalTaskTypeAndRoleName(String roleName, String fileName) {
		String taskType = extractTaskType(roleName);
		String extractedRoleName = extractRoleNameBySplittingElement(roleName, "@@@");

		getRoleDirectory(taskType, extractedRoleName);

		return null;

	}


	public static String extractTaskType(String roleName) {
		// without a task type prefix the default task type "role" is used
		String taskType = extractTaskTypeBySplittingElement(roleName, "@@@");
		// The helper returns its input unchanged when no split applies, so equality with roleName
		// means there was no task type prefix.
		if (taskType.equals(roleName)) {
			return "role";
		}

		return taskType;
	}


	public static String extractRoleNameBySplittingElement(String stringToSplit, String splittingElement) {
		if (StringUtil.isSet(stringToSplit) && stringToSplit.contains(splittingElement)) {
			// String.split takes a regular expression, and "@@@" and "###" contain no special
			// characters, so they split literally. Only exactly two parts count. "a@@@b@@@c"
			// splits into three parts and is returned whole. "web@@@" loses its trailing empty
			// part, leaving one, and is also returned whole.
			String[] orgTaskRoleSplit = stringToSplit.split(splittingElement);

			if (orgTaskRoleSplit != null && orgTaskRoleSplit.length == 2) {
				return orgTaskRoleSplit[1];
			}
		}

		return stringToSplit;
	}


	public static String extractTaskTypeBySplittingElement(String stringToSplit, String splittingElement) {
		if (StringUtil.isSet(stringToSplit) && stringToSplit.contains(splittingElement)) {
			String[] split = stringToSplit.split(splittingElement);

			// Returns the part before the separator, under the same two-part rule as
			// extractRoleNameBySplittingElement.
			if (split != null && split.length == 2) {
				return split[0];
			}
		}

		return stringToSplit;
	}

}
