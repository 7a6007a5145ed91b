/*
 * Handles exportUser by reading a required name, downloading the object of the chosen export type
 * from the server, and putting the raw bytes into the response. getExportUserName and
 * getExportType are package-private hooks that doProcess calls in that order;
 * ExportUserGroupProcessor overrides them to export groups through the same path.
 */
package com.velnonex.ibis.plugins.configuration.processors.users;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.utils.VelnonexException;

import org.apache.commons.lang3.StringUtils;

/**
 * Processor for the operation exportUser.
 *
 */
public class ExportUserProcessor extends AbstractISConfigurationProcessor {

	public static final String OPERATION_EXPORT_USER = "exportUser";


	@Override
	protected void doProcess() throws Exception {
		// Called before getExportType, so a missing name fails before the export type is chosen or
		// anything is downloaded.
		String exportUserName = getExportUserName();
		String exportType = getExportType();
		export(exportUserName, exportType);
	}

	@Override
	protected String getOperationName() {
		return OPERATION_EXPORT_USER;
	}

	private void export(String exportUserName, String exportType)
			throws VelnonexException {
		byte[] ba = downloadFromServer(exportUserName, exportType);
		// The bytes are set directly on the response rather than added as XML content.
		getResponse().setBytes(ba);
	}

	String getExportType() {
		return "configPlugin_user_export";
	}

	String getExportUserName() throws VelnonexException {
		String userName = getTextFromChildElement("UserName");
		if (StringUtils.isEmpty(userName)) {
			throw new VelnonexException("MissingUserName");
		}
		return userName;
	}

}
