/*
 * Handles deleteUserGroup by reading UserGroupName from the operation content and fetching that
 * group from the server with object type "getUserOrUserGroup". An empty reply raises an exception;
 * otherwise the group is deleted with object type "user_group###" followed by a client UID from
 * CurrentUser. Because the lookup comes first, an unknown group ends in an exception instead of a
 * delete call.
 */
package com.velnonex.ibis.plugins.configuration.processors.users;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.utils.VelnonexException;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * Processor for the operation deleteUserGroup.
 *
 */
public class DeleteUserGroupProcessor extends AbstractISConfigurationProcessor {

	public static final String OPERATION_DELETE_USER_GROUP = "deleteUserGroup";

	@Override
	protected void doProcess() throws Exception {
		deleteUserGroup(getDeleteUserGroupName());
	}

	@Override
	protected String getOperationName() {
		return OPERATION_DELETE_USER_GROUP;
	}

	private void deleteUserGroup(String userGroupName) throws VelnonexException {
		checkUserGroupEntityOrThrowException(userGroupName);
		String objectName = userGroupName;
		// The type string combines the fixed prefix, the "###" separator and the client UID, as
		// DeleteUserProcessor does for users.
		String objectType = "user_group###" + CurrentUser.createClientUID();
		deleteObjectOnServer(objectName, objectType);
	}

	private void checkUserGroupEntityOrThrowException(String userGroupName) throws VelnonexException {
		String userGroupEntity = getString(userGroupName);
		if (StringUtils.isEmpty(userGroupEntity)) {
			// The group name goes into the exception as a second argument alongside the message
			// key.
			throw new VelnonexException("MissingUserGroupName", userGroupName);
		}
	}

	private String getString(String userGroupName) throws VelnonexException {
		String objectName = userGroupName;
		String objectType = "getUserOrUserGroup";
		return getObjectFromServer(objectName, objectType);
	}

	String getDeleteUserGroupName() throws VelnonexException {
		Element element = getOperationContent();
		// A null operation content or a missing UserGroupName element both end in the exception
		// below; an element with empty text passes here and is left to the server lookup.
		if(element != null) {
			Element userGroupName = element.element("UserGroupName");
			if (userGroupName != null) {
				// getText is not trimmed, so surrounding whitespace becomes part of the group name
				// sent to the server.
				return userGroupName.getText();
			}
		}
		throw new VelnonexException("MissingUserGroupName");
	}

}
