/*
 * Handles importUser by requiring ImportParentUserGroupName and building an import type from it
 * plus the Activate and OverwriteUserRoles flags. It decodes the Message text with Encoder, using
 * the server encoding, and uploads the result as "user.zip" with that import type.
 * getImportTypeForParentUserGroup and isActivate are protected, so ImportUserGroupProcessor can
 * swap the prefix while the role suffix logic stays shared.
 */
package com.velnonex.ibis.plugins.configuration.processors.users;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.protocol.WizardProtocol;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * Processor for the operation importUser.
 *
 */
public class ImportUserProcessor extends AbstractISConfigurationProcessor {

	public static final String OPERATION_IMPORT_USER = "importUser";

	private static final IBISTracer Tracer = IBISTracer.getTracer(ImportUserProcessor.class);
	/**
	 * Serves both as the name of the child element read and as the suffix appended to the import
	 * type.
	 */
	private static final String OVERWRITE_USER_ROLES = "OverwriteUserRoles";

	@Override
	protected void doProcess() throws Exception {
		String importParentUserGroupName = getImportParentUserGroupName();
		// A missing parent group stops the request before the message is read or decoded.
		if(StringUtils.isEmpty(importParentUserGroupName)) {
			if(Tracer.isDebugEnabled()) {
				Tracer.debug("importUser/UserGroup: missing importParentUserGroupName");
			}
			throw new VelnonexException("ImportParentUserGroupName is missing!");
		}

		String importType = getImportType(importParentUserGroupName);
		importUser(importType);
	}

	@Override
	protected String getOperationName() {
		return OPERATION_IMPORT_USER;
	}

	/**
	 * Nothing is rethrown. A non-report VelnonexException is stored on the response, a wizard report
	 * is dropped, and doProcess returns normally either way.
	 */
	private void importUser(String tmpImportType) {
		try {
			// The file name is fixed; only the file type carries the parent group and the flags.
			String fileName = "user.zip";
			String fileType = tmpImportType;
			byte[] data = getMessageData();
			uploadToServer(fileName, fileType, data);
		} catch (VelnonexException e) {
			// a wizard report is not treated as an error
			if (!(WizardProtocol.isReport(e))) {
				getResponse().setError(e);
			}
		}
	}

	private byte[] getMessageData() throws VelnonexException {
		try {
			String message = getMessage();
			// The Message text is turned into bytes with the server encoding before Encoder
			// decodes it.
			return Encoder.decode(new ByteArrayInputStream(message.getBytes(ServerConfiguration.getServerEncoding())));
		} catch (IOException e) {
			// An IOException is wrapped in a VelnonexException with an empty message, so it
			// reaches importUser's handler and is stored on the response like an upload failure.
			throw new VelnonexException("", e);
		}
	}

	String getImportType(String importParentUserGroupName) {
		String importType = getImportTypeForParentUserGroup(importParentUserGroupName);
		// The role suffix is added only when the element is present. Example with parent "Staff"
		// and no Activate: OverwriteUserRoles "true" gives
		// "configPlugin_user_import@@@Staff@@@OverwriteUserRoles", "false" gives
		// "configPlugin_user_import@@@Staff@@@IgnoreUserRoles", and no element gives
		// "configPlugin_user_import@@@Staff".
		if(existsOverwriteUserRoles()) {
			if (isOverwriteUserRoles()) {
				importType += ("@@@" + OVERWRITE_USER_ROLES);
			} else {
				importType += ("@@@IgnoreUserRoles");
			}
		}
		return importType;
	}

	protected String getImportTypeForParentUserGroup(String importParentUserGroupName) {
		if (isActivate()) {
			return "configPlugin_user_import_activateAll@@@" + importParentUserGroupName;
		}

		return "configPlugin_user_import@@@" + importParentUserGroupName;
	}

	protected boolean isActivate() {
		String activate = getTextFromChildElement("Activate");
		if (StringUtils.isNotEmpty(activate)) {
			// Boolean.parseBoolean accepts "true" in any letter case; any other text, such as
			// "yes" or "1", counts as false.
			return Boolean.parseBoolean(activate);
		}
		return false;
	}

	String getImportParentUserGroupName() {
		return getTextFromChildElement("ImportParentUserGroupName");
	}

	String getMessage() {
		return getTextFromChildElement("Message");
	}

	boolean isOverwriteUserRoles() {
		String overwrite = getTextFromChildElement(OVERWRITE_USER_ROLES);
		if (StringUtils.isNotEmpty(overwrite)) {
			// Same parsing as isActivate: only "true", in any case, enables overwriting.
			return Boolean.parseBoolean(overwrite);
		}
		return false;
	}

	boolean existsOverwriteUserRoles() {
		// Only the element's presence counts, so an empty OverwriteUserRoles element still adds a
		// suffix, which then is IgnoreUserRoles.
		return getOperationContent().element(OVERWRITE_USER_ROLES) != null;
	}

}
