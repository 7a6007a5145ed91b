package com.velnonex.ibis.server.utils.multipart;

import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;

/**
 * Uses the same upload flow as the user import, with the two completeness flags swapped so that a
 * group is imported.
 */
public class UserGroupImportUploadHandler extends UserImportUploadHandler {

	public UserGroupImportUploadHandler(IBISWorkflowEngine wfEngine) {
		super(wfEngine);
	}

	/**
	 * @return FALSE, because we want to import completely a group
	 */
	protected boolean isCompleteUserImport() {
		return false;
	}
	
	/**
	 * @return TRUE, because we want to import completely a group
	 */
	protected boolean isCompleteUserGroupImport() {
		return true;
	}

}
