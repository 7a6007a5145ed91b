/*
 * Renames a module on the server in one call. The current ModuleName and the NewModuleName are
 * read from the operation content and passed to modifyObjectOnServer, with object type
 * "module_name" and an empty final argument.
 */
package com.velnonex.ibis.plugins.configuration.processors.modules;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;

public class RenameModuleProcessor extends AbstractISConfigurationProcessor {

	public static final String OPERATION_RENAME_MODULE = "renameModule";

	@Override
	protected void doProcess() throws Exception {
		String objectName = getModuleName();
		String objectType = "module_name";
		String newObjectName = getNewModuleName();
		modifyObjectOnServer(objectName, objectType, newObjectName, "");
	}

	@Override
	protected String getOperationName() {
		return OPERATION_RENAME_MODULE;
	}

	String getModuleName() {
		return getTextFromChildElement("ModuleName");
	}

	String getNewModuleName() {
		return getTextFromChildElement("NewModuleName");
	}
}
