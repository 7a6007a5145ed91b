/*
 * Reuses ImportUserProcessor's import flow for importUserGroup, changing only the operation name
 * and the import type prefix; the role suffix from getImportType is still appended afterwards.
 */
package com.velnonex.ibis.plugins.configuration.processors.users;

/**
 * Processor for the operation importUserGroup.
 *
 */
public class ImportUserGroupProcessor extends ImportUserProcessor {

	public static final String OPERATION_IMPORT_USERGROUP = "importUserGroup";

	@Override
	protected String getOperationName() {
		return OPERATION_IMPORT_USERGROUP;
	}

	@Override
	protected String getImportTypeForParentUserGroup(String importParentUserGroupName) {
		if (isActivate()) {
			// Example: Activate "true" and parent group "Admins" give
			// "configPlugin_user_group_import_activateAll@@@Admins".
			return "configPlugin_user_group_import_activateAll@@@" + importParentUserGroupName;
		}

		return "configPlugin_user_group_import@@@" + importParentUserGroupName;
	}

}
