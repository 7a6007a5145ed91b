package com.velnonex.ibis.plugins.configuration.processors.diagrams;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * The Class DeleteWorkflowProcessor.
 * 
 */
public class DeleteWorkflowProcessor extends AbstractISConfigurationProcessor {

	/** The Constant OPERATION_DELETE_WORKFLOW. */
	public static final String OPERATION_DELETE_WORKFLOW = "deleteWorkflow";

	/** The Constant Tracer. */
	private static final IBISTracer Tracer = IBISTracer.getTracer(DeleteWorkflowProcessor.class);

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor#doProcess()
	 */
	@Override
	protected void doProcess() throws Exception {
		// Deletion is requested by uploading a minimal workflow XML that only names the workflow.
		// The file type selects the kind of delete.
		String fileName = getFileName();
		String userOrGroupName = getUserOrGroupName();
		String fileType = getFileType(userOrGroupName);
		String workflowName = getWorkflowName();
		byte[] sampleWorkflowXmlAsBytes = getSampleWorkflowXmlAsBytes(workflowName);
		uploadToServer(fileName, fileType, sampleWorkflowXmlAsBytes);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor#getOperationName()
	 */
	@Override
	protected String getOperationName() {
		return OPERATION_DELETE_WORKFLOW;
	}

	/**
	 * Gets the sample workflow xml as bytes.
	 * 
	 * @param workflowName
	 *            the workflow name
	 * @return the sample workflow xml as bytes
	 * @throws VelnonexException
	 *             the velnonex exception
	 */
	private byte[] getSampleWorkflowXmlAsBytes(String workflowName) throws VelnonexException {
		try {
			// The text is encoded with the server encoding. An unsupported encoding becomes an
			// VelnonexException.
			return getSampleWorkflowXml(workflowName).getBytes(ServerConfiguration.getServerEncoding());
		} catch (UnsupportedEncodingException e) {
			throw new VelnonexException("", e);
		}
	}

	/**
	 * Gets the workflow name.
	 * 
	 * @return the workflow name
	 */
	String getWorkflowName() {
		Element content = getOperationContent();
		if (content != null) {
			Element workflow = content.element("WorkflowName");
			if (workflow != null) {
				return workflow.getText();
			}
		}
		// When the content or WorkflowName is missing, an empty string is still sent as the
		// workflow name.
		return "";
	}

	/**
	 * Gets the file name.
	 * 
	 * @return the file name
	 */
	String getFileName() {
		// The format is workflow.xml###<client UID>.
		return "workflow.xml###" + CurrentUser.createClientUID();
	}

	/**
	 * Gets the file type.
	 * 
	 * @param userOrGroupName
	 *            the user or group name
	 * @return the file type
	 */
	String getFileType(String userOrGroupName) throws VelnonexException {
		// Only a name that the server resolves to a group is appended to the type. Users and blank
		// names get the generic type without a name; a failed lookup aborts the deletion.
		if (StringUtils.isNotBlank(userOrGroupName)) {
			try {
				IBISUserEntity userEntity = new IBISUserEntity();
				userEntity.fromXMLString(getUserEntity(userOrGroupName));
				if (userEntity.isGroup()) {
					return "delete_user_workflow_group_withModules_" + userOrGroupName;
				}
				return "delete_user_workflow_withModules_";
			} catch (VelnonexException e) {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("getDeletionType()", e);
				}
				throw e;
			}
		} else {
			return "delete_user_workflow_withModules_";
		}

	}

	/**
	 * Gets the user entity.
	 * 
	 * @param userOrGroupName
	 *            the user or group name
	 * @return the user entity
	 * @throws VelnonexException
	 *             the velnonex exception
	 */
	private String getUserEntity(String userOrGroupName) throws VelnonexException {
		String objectType = "getUserOrUserGroup";
		String objectName = userOrGroupName;
		return getObjectFromServer(objectName, objectType);
	}

	/**
	 * Gets the sample workflow xml.
	 * 
	 * @param workflowName
	 *            the workflow name
	 * @return the sample workflow xml
	 */
	private String getSampleWorkflowXml(String workflowName) {
		StringBuilder builder = new StringBuilder();
		builder.append("<?xml version='1.0' encoding='UTF-8'?>");
		builder.append("<IBISWorkflow version='4.0'>");
		builder.append("<Workflows>");
		builder.append("<WorkflowGroup>");
		// The group name is a fixed value. Only WorkflowName carries data from the request.
		builder.append("<WorkflowGroupName>IrgendEtwas</WorkflowGroupName>");
		builder.append("<Workflow workflowType='technical' version='head'><WorkflowName>");
		// Escaping keeps the document well-formed for names containing & or <, so "A&B" becomes
		// "A&amp;B".
		builder.append(StringEscapeUtils.escapeXml10(workflowName));
		builder.append("</WorkflowName>");
		builder.append("</Workflow>");
		builder.append("</WorkflowGroup>");
		builder.append("</Workflows>");
		builder.append("</IBISWorkflow>");
		return builder.toString();
	}

}
