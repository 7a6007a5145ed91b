/*
 * Reuses ExportUserProcessor's download flow for exportUserGroup. It overrides only the operation
 * name, the element holding the name (a required UserGroupName instead of UserName) and the export
 * type, so the downloaded bytes reach the response the same way.
 */
package com.velnonex.ibis.plugins.configuration.processors.users;

import com.velnonex.ibis.utils.VelnonexException;

import org.apache.commons.lang3.StringUtils;

/**
 * Processor for the operation exportUserGroup.
 *
 */
public class ExportUserGroupProcessor extends ExportUserProcessor {

	public static final String OPERATION_EXPORT_USERGROUP = "exportUserGroup";

	@Override
	protected String getOperationName() {
		return OPERATION_EXPORT_USERGROUP;
	}

	@Override
	String getExportUserName() throws VelnonexException {
		String userGroupName = getTextFromChildElement("UserGroupName");
		if(StringUtils.isEmpty(userGroupName)) {
			throw new VelnonexException("MissingUserGroupName");
		}
		return userGroupName;
	}

	@Override
	String getExportType() {
		return "configPlugin_user_group_export";
	}

}
