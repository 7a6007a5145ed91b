/*
 * Handles deleteUser by taking UserName from the operation content and deleting it on the server
 * with object type "user###" plus a client UID from CurrentUser. Unlike group deletion, there is
 * no existence lookup or empty-name check first.
 */
package com.velnonex.ibis.plugins.configuration.processors.users;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;

/**
 * Processor for the operation deleteUser.
 *
 */
public class DeleteUserProcessor extends AbstractISConfigurationProcessor {

	public static final String OPERATION_DELETE_USER = "deleteUser";

	@Override
	protected void doProcess() throws Exception {
		String objectName = getDeleteUserName();
		String objectType = getObjectType();
		deleteObjectOnServer(objectName, objectType);
	}

	@Override
	protected String getOperationName() {
		return OPERATION_DELETE_USER;
	}

	String getObjectType() {
		// The UID is fetched each time getObjectType is called, which doProcess does once per
		// request.
		return "user###" + CurrentUser.createClientUID();
	}

	String getDeleteUserName() {
		return getTextFromChildElement("UserName");
	}

}
