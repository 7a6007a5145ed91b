/*
 * Copies streams into files and builds the keys under which workflow data is stored, joining an
 * optional user segment, the workflow directory name, a workflow key and a subdirectory with the
 * platform file separator.
 */
package com.velnonex.ibis.server.backup.model.workflow;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.backup.IBISBackup;
import com.velnonex.ibis.utils.IBISUserEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WorkflowIOUtils {

	public static void writeData(File file, InputStream is) throws IOException {
		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(file);
			IBISPluginStreamUtils.readStream(is, fos);
		}
		finally {
			// Both the input and the output stream are closed here, so the caller gives up
			// ownership of is even when the copy fails.
			IBISPluginStreamUtils.close(is);
			IBISPluginStreamUtils.close(fos);
		}

	}

	public static String getWorkflowDataKey(IBISUserEntity userEntity, String workflowKey, String dirName, String dataFileName) {
		// A file name that already contains the separator is returned unchanged, so a complete key
		// is never prefixed a second time.
		if (isAlreadyWorkflowDataKey(dataFileName)) {
			return dataFileName;
		}
		String dataKeyPrefix = getWorkflowDataKeyPrefix(userEntity, workflowKey, dirName);
		return dataKeyPrefix + File.separator + dataFileName;
	}

	public static String getWorkflowDataKeyPrefix(IBISUserEntity userEntity, String workflowKey, String dirName) {
		String keyPrefix;

		// With / as the separator, admin with orders and tasks gives /workflow/orders/tasks, where
		// the empty prefix leaves a leading separator, and user bob gives
		// bob/workflow/orders/tasks.
		if (userEntity.getUserName().equals("admin")) {
			// no user prefix for the admin user
			keyPrefix = "";
		}
		else {
			keyPrefix = userEntity.getUserName();
		}

		StringBuilder sb = new StringBuilder();
		sb.append(keyPrefix).append(File.separator).append(WorkflowFileConstants.WORKFLOW_DIR_NAME).append(File.separator)
				.append(workflowKey).append(File.separator).append(dirName);

		return sb.toString();
	}

	public static String getKeyPrefix(IBISUserEntity userEntity) {
		StringBuilder sb = new StringBuilder();
		sb.append(IBISBackup.getRelativeUserDirectory(IBISBackup.getIBISRoot(), userEntity)).append(File.separator);
		return sb.toString();
	}

	public static boolean isAlreadyWorkflowDataKey(String workflowKey) {
		// a name containing a path separator is already a complete data key
		return workflowKey.contains(File.separator);
	}

}
