/*
 * Handles createUserGroup by reading a required NewUserGroupName and an optional
 * NewSuperUserGroupName from the operation content. It wraps them in an IBISUserEntity of type
 * "group" whose e-mail, password and role fields are empty, serializes that entity to XML, and
 * asks the server to create an object of type "user_group" under the group name.
 */
package com.velnonex.ibis.plugins.configuration.processors.users;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import org.apache.commons.lang3.StringUtils;

/**
 * Processor for the operation createUserGroup.
 *
 */
public class CreateUserGroupProcessor extends AbstractISConfigurationProcessor {

	public static final String OPERATION_CREATE_USERGROUP = "createUserGroup";

	@Override
	protected void doProcess() throws Exception {
		String newUserGroupName = getNewUserGroupName();
		createUserGroup(newUserGroupName, getNewSuperUserGroupName());
	}

	@Override
	protected String getOperationName() {
		return OPERATION_CREATE_USERGROUP;
	}

	private void createUserGroup(String userGroupName, String superUserGroupName) throws VelnonexException {
		String dataXMLString = getUserEntityAsXml(userGroupName, superUserGroupName);
		createObjectOnServer(userGroupName, "user_group", dataXMLString);
	}

	private String getUserEntityAsXml(String userGroupName, String superUserGroupName) {
		IBISUserEntity userEntity = getUserEntity (userGroupName, superUserGroupName);
		return userEntity.toXMLString();
	}

	private IBISUserEntity getUserEntity(String userGroupName, String superUserGroupName) {
		// The super group goes into the sixth argument, the position CreateUserProcessor uses for
		// the user's group, while the unused fields are empty strings and the type is "group".
		return new IBISUserEntity(userGroupName, "", "", "", "", superUserGroupName, "group");
	}

	String getNewUserGroupName() throws VelnonexException {
		String userGroupName = getTextFromChildElement("NewUserGroupName");
		// StringUtils.isEmpty covers both null and "", so a missing or blank element rejects the
		// request before anything is sent to the server.
		if(StringUtils.isEmpty(userGroupName)) {
			throw new VelnonexException("MissingUserGroupName");
		}
		return userGroupName;
	}

	String getNewSuperUserGroupName() {
		// Not checked: whatever the helper returns for a missing element is passed on as the super
		// group.
		return getTextFromChildElement("NewSuperUserGroupName");
	}

}
