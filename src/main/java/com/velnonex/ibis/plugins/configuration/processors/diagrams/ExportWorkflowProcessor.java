package com.velnonex.ibis.plugins.configuration.processors.diagrams;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.utils.VelnonexException;

import org.apache.commons.lang3.StringUtils;

/**
 * The Class ExportWorkflowProcessor.
 * 
 */
public class ExportWorkflowProcessor extends AbstractISConfigurationProcessor {

	/** The Constant OPERATION_EXPORT_WORKFLOW. */
	public static final String OPERATION_EXPORT_WORKFLOW = "exportWorkflow";

	@Override
	protected void doProcess() throws Exception {
		// An VelnonexException is stored on the response instead of being thrown. Other exceptions
		// still propagate.
		try {
			byte[] zip = getWorkflowZip(getWorkflowName());
			getResponse().setBytes(zip);
		} catch (VelnonexException e) {
			getResponse().setError(e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor#getOperationName()
	 */
	@Override
	protected String getOperationName() {
		return OPERATION_EXPORT_WORKFLOW;
	}

	/**
	 * Gets the workflow zip.
	 * 
	 * @param workflowName
	 *            the workflow name
	 * @return the workflow zip
	 * @throws VelnonexException
	 *             the velnonex exception
	 */
	private byte[] getWorkflowZip(String workflowName) throws VelnonexException {
		String fileType = getDownloadWorkflowFileType();
		return downloadFromServer(workflowName, fileType);
	}

	/**
	 * Gets the download workflow file type.
	 * 
	 * @return the download workflow file type
	 */
	String getDownloadWorkflowFileType() {
		String exportUserOrGroupName = getExportUserOrGroupName();
		String exportType = getExportType();
		// The export type already starts with @@@. With user "u1" and no tag the result is
		// "workflow_export@@@u1@@@@@@EXPORT_REPOSITORY".
		return "workflow_export@@@" + exportUserOrGroupName + "@@@" + exportType;
	}

	/**
	 * Gets the export type.
	 * 
	 * @return the export type
	 */
	String getExportType() {
		StringBuilder exportType = new StringBuilder();
		String tagName = getTagName();
		if (StringUtils.isNotBlank(tagName)) {
			exportType.append("@@@");
			exportType.append("EXPORT_TAG_");
			exportType.append(tagName);
		}
		// EXPORT_REPOSITORY is always included, while the tag and unit tests are optional.
		exportType.append("@@@");
		exportType.append("EXPORT_REPOSITORY");
		if (isExportUnitTests()) {
			exportType.append("@@@");
			exportType.append("EXPORT_UNITTESTS_REPOSITORY");
		}
		return exportType.toString();
	}

	/**
	 * Checks if is export unit tests.
	 * 
	 * @return true, if is export unit tests
	 */
	boolean isExportUnitTests() {
		String unitTests = getTextFromChildElement("ExportUnitTests");
		// A missing or empty value means false, and so does any text other than "true" in any
		// case.
		if (StringUtils.isNotEmpty(unitTests)) {
			return Boolean.parseBoolean(unitTests);
		} else {
			return false;
		}
	}

	/**
	 * Gets the export user or group name.
	 * 
	 * @return the export user or group name
	 */
	String getExportUserOrGroupName() {
		String exportUserOrGroupName = getTextFromChildElement("ExportUserOrGroupName");
		// The request's user or group wins over ExportUserOrGroupName, which in turn wins over the
		// login user.
		if (StringUtils.isBlank(exportUserOrGroupName)) {
			exportUserOrGroupName = getLoginUserName();
		}
		if (StringUtils.isNotBlank(getUserOrGroupName())) {
			exportUserOrGroupName = getUserOrGroupName();
		}
		return exportUserOrGroupName;
	}

	/**
	 * Gets the workflow name.
	 * 
	 * @return the workflow name
	 */
	String getWorkflowName() {
		return getTextFromChildElement("WorkflowName");
	}

	/**
	 * Gets the tag name.
	 * 
	 * @return the tag name
	 */
	String getTagName() {
		return getTextFromChildElement("TagName");
	}

}
