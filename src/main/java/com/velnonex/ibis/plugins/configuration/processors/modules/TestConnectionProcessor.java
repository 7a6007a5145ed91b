/*
 * Loads a module's stored connection properties and asks the controller to test a connection with
 * them. When canLoginWithIBISClient() is true, the properties file is fetched through the IBIS
 * client for the request's user group. Otherwise it is read locally for the user recorded in the
 * module data. Either way the bytes become an IBISPropertyHandler, whose XML goes to
 * IBISController.testConnection together with the module's plugin name.
 */
package com.velnonex.ibis.plugins.configuration.processors.modules;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISInterfaceHandler;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.commons.lang3.StringUtils;

public class TestConnectionProcessor extends AbstractISConfigurationProcessor {

	public static final String OPERATION_TEST_CONNECTION = "testConnection";

	@Override
	protected void doProcess() throws Exception {
		String moduleName = getModuleName();
		GlobalModuleData moduleData;
		byte[] ba;
		String user;
		if (canLoginWithIBISClient()) {
			String userGroupName = getUserGroupName();
			ba = getModulePropertiesFromRemote(moduleName, userGroupName);
			// On the remote path the request's group name, possibly blank, is the user passed to
			// the test.
			user = userGroupName;
		} else {
			moduleData = IBISController.getInstance().getWorkflowEngine().getModuleData(moduleName);
			ba = getModulePropertiesFromLocal(moduleName, moduleData);
			// Locally, the module's own user is both the owner of the downloaded file and the user
			// the test runs for.
			user = moduleData.getUser();
		}
		IBISPropertyHandler moduleProperties = new IBISPropertyHandler(new ByteArrayInputStream(ba));
		testConnection(moduleName, user, moduleProperties);
	}

	@Override
	protected String getOperationName() {
		return OPERATION_TEST_CONNECTION;
	}

	private byte[] getModulePropertiesFromLocal(String moduleName, GlobalModuleData moduleData) throws VelnonexException {
		String fileName = moduleName + ".xml";
		// The file type depends on whether IBISUserEngine reports that user as a group, not on the
		// request's UserGroupName.
		return new IBISInterfaceHandler().downloadFile(moduleData.getUser(), null, null, fileName, getLocalFileType(moduleData.getUser()));
	}

	private byte[] getModulePropertiesFromRemote(String moduleName, String userGroupName) throws VelnonexException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		String fileName = moduleName + ".xml";
		getIBISClient().downloadFile(getLoginUserName(), fileName, getRemoteFileType(userGroupName), baos);
		return baos.toByteArray();
	}

	private void testConnection(String moduleName, String userOrGroupName, IBISPropertyHandler moduleProperties) throws VelnonexException {
		// The plugin name is looked up in the local workflow engine on both paths, including the
		// remote one.
		String pluginType = IBISController.getInstance().getWorkflowEngine().getModuleData(moduleName).getPluginName();
		IBISController.getInstance().testConnection(userOrGroupName, pluginType, moduleProperties.getDocument().asXML());
	}

	String getLocalFileType(String userGroupName) {
		if (isUserGroup(userGroupName)) {
			return "user_format_group_" + userGroupName;
		} else {
			return "user_format";
		}
	}

	boolean isUserGroup(String user) {
		return IBISUserEngine.getInstance().isUserGroup(user);
	}

	/**
	 * Uses the same naming as getLocalFileType, but keyed on the request value being non-blank:
	 * "sales" gives "user_format_group_sales".
	 */
	String getRemoteFileType(String userGroupName) {
		if (StringUtils.isNotBlank(userGroupName)) {
			return "user_format_group_" + userGroupName;
		} else {
			return "user_format";
		}
	}

	String getUserGroupName() {
		return getTextFromChildElement("UserGroupName");
	}

	String getModuleName() {
		return getTextFromChildElement("ModuleName");
	}
}
