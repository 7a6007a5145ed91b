/*
 * Carries the requested file name and type. It also holds user, SU parent user, workflow and
 * connector values that are set after construction and default to empty strings.
 */
package com.velnonex.ibis.server.services;

import com.velnonex.ibis.utils.StringUtil;

public class DownloadServiceRequest {
	
	private String fileName = "";
	private String fileType = "";
	private String suParentUserName = "";
	private String userName = "";
	private String workflowName = "";
	private String connectorName = "";

	public DownloadServiceRequest(String fileNameWithParams, String fileTypeWithParams) {
		this.fileName = fileNameWithParams;
		this.fileType = fileTypeWithParams;
	}

	/**
	 * Handlers match against this lowercased form, so "Report.XML" becomes "report.xml", while
	 * getRawFileName keeps the case used for request-ID parsing. A null or unset name yields an
	 * empty string rather than null.
	 */
	public String getFileName() {
		if(StringUtil.isSet(this.fileName)) {
			return this.fileName.toLowerCase();
		} else {
			return "";
		}
	}
	
	public String getRawFileName() {
		return this.fileName;
	}
	
	/**
	 * Unlike the file name, the type keeps its case; a null or unset type still comes back as an
	 * empty string.
	 */
	public String getFileType() {
		if(StringUtil.isSet(this.fileType)) {
			return this.fileType;
		} else {
			return "";
		}
	}

	public String getSUParentUserName() {
		return this.suParentUserName;
	}

	public void setSUParentUserName(String userName) {
		this.suParentUserName = userName;
	}

	public String getUserName() {
		return this.userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getWorkflowName() {
		return this.workflowName;
	}

	public void setWorkflow(String name) {
		this.workflowName = name;
	}

	public String getConnector() {
		return this.connectorName;
	}

	public void setConnector(String name) {
		this.connectorName = name;
	}
	
	@Override
	public String toString() {
		return this.getRawFileName() + ":" + this.getFileType() + " [u=" + this.getUserName() + "] [su=" + this.getSUParentUserName() + "] [wf=" + this.getWorkflowName() + "] [module=" + this.getConnector() + "]";
	}
}
