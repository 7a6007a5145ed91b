/*
 * Handles createUser by requiring NewUserName and reading the e-mail, password, user role, process
 * role and group from child elements without checks. These values are packed into an
 * IBISUserEntity of type "admin", serialized to XML, and sent to the server as an object of type
 * "user" named after the new user.
 */
package com.velnonex.ibis.plugins.configuration.processors.users;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import org.apache.commons.lang3.StringUtils;

/**
 * Processor for the operation createUser.
 *
 */
public class CreateUserProcessor extends AbstractISConfigurationProcessor {

	public static final String OPERATION_CREATE_USER = "createUser";

	@Override
	protected void doProcess() throws Exception {
		// The name is read and validated first, so a request without NewUserName fails before the
		// other fields are read.
		String newUserName = getNewUserName();
		IBISUserEntity userEntity = getUserEntity(newUserName);
		createUser(newUserName, userEntity);
	}

	@Override
	protected String getOperationName() {
		return OPERATION_CREATE_USER;
	}

	private void createUser(String newUserName, IBISUserEntity userEntity) throws VelnonexException {
		String userEntityXml = userEntity.toXMLString();
		createObjectOnServer(newUserName, "user", userEntityXml);
	}

	private IBISUserEntity getUserEntity(String newUserName) {
		String newEMail = getEMail();
		String newPassword = getNewPassword();
		String newUserRole = getUserRole();
		String newProcessRole = getProcessRole();
		String newUserGroup = getNewUserGroup();

		// Argument order is name, e-mail, password, user role, process role, group, type; swapping
		// any two strings would still compile but store the wrong fields.
		return new IBISUserEntity(newUserName, newEMail, newPassword,
				newUserRole, newProcessRole, newUserGroup, "admin");
	}

	String getNewUserName() throws VelnonexException {
		String userName = getTextFromChildElement("NewUserName");
		// Null and empty names are both rejected by StringUtils.isEmpty.
		if(StringUtils.isEmpty(userName)) {
			throw new VelnonexException("MissingUserName");
		}
		return userName;
	}

	String getEMail() {
		return getTextFromChildElement("NewEMail");
	}

	String getNewPassword() {
		return getTextFromChildElement("NewPassword");
	}

	String getUserRole() {
		return getTextFromChildElement("NewUserRole");
	}

	String getProcessRole() {
		return getTextFromChildElement("NewProcessRole");
	}

	String getNewUserGroup() {
		return getTextFromChildElement("NewUserGroup");
	}

}
