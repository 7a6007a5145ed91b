/*
 * Carries the choices for one export of iBIS data as final fields set once by the constructor and
 * read through getters, so an instance cannot change after it is built. As a Serializable type its
 * field values can be written out and restored with it. Callers build it directly, or through
 * ExportModuleDataParams, which fixes most of the flags for a single-module export.
 */
package com.velnonex.ibis.server.data.importexport;

import com.velnonex.ibis.server.workflow.ModelChangeContext;

import java.io.Serializable;

/**
 * this class represents all the parameters to determine which
 * and how to export an iBIS data component
 */
public class ExportDataParams implements Serializable{
	
	/**
	 * Change context stored as given and returned by getModelChangeContext.
	 */
	private final ModelChangeContext context;
	private final String workflowName;
	private final String workflowType;
	private final String moduleName;
	private final String exportUserName;
	private final boolean onlyModuleExport;
	private final boolean completeUserExport;
	private final boolean completeUserGroupExport;
	private final boolean workflowGroupExport;
	private final boolean exportLinkedWFs;
	private final boolean exportWFConnectorWFs;
	private final boolean includeRepository;
	private final boolean workflowTypeExport;
	private final String tagName;
	private final boolean includeRepositoryUnittests;
	private final boolean includeVersionHistory;
	/**
	 * Named like a getter. It is read through isDeploy().
	 */
	private final boolean isDeploy;
	private final String deployPath;
	private final boolean includeInputOutputMessage;
	
	/**
	 * The boolean arguments do not follow field declaration order. isDeploy comes right after
	 * exportWFConnectorWFs and before includeRepository and workflowTypeExport, so positional
	 * callers must follow this parameter list, as ExportModuleDataParams does.
	 */
	public ExportDataParams(ModelChangeContext context,
			String workflowName, String workflowType, String moduleName,
			String exportUserName, boolean onlyModuleExport,
			boolean completeUserExport, boolean completeUserGroupExport,
			boolean workflowGroupExport, boolean exportLinkedWFs,
			boolean exportWFConnectorWFs, boolean isDeploy, boolean includeRepository,
			boolean workflowTypeExport, String tagName, 
			boolean includeRepositoryUnittests, boolean includeVersionHistory, String deployPath, boolean includeInputOutputMessage) {
		// No argument is checked or defaulted. Null strings and a null context are stored as
		// given, and the getters return them unchanged.
		this.context = context;
		this.workflowName = workflowName;
		this.workflowType = workflowType;
		this.moduleName = moduleName;
		this.exportUserName = exportUserName;
		this.onlyModuleExport = onlyModuleExport;
		this.completeUserExport = completeUserExport;
		this.completeUserGroupExport = completeUserGroupExport;
		this.workflowGroupExport = workflowGroupExport;
		this.exportLinkedWFs = exportLinkedWFs;
		this.exportWFConnectorWFs = exportWFConnectorWFs;
		this.isDeploy = isDeploy;
		this.includeRepository = includeRepository;
		this.workflowTypeExport = workflowTypeExport;
		this.tagName = tagName;
		this.includeRepositoryUnittests = includeRepositoryUnittests;
		this.includeVersionHistory = includeVersionHistory;
		this.deployPath = deployPath;
		this.includeInputOutputMessage = includeInputOutputMessage;
	}
	
	public ModelChangeContext getModelChangeContext() {
		return context;
	}
	
	public String getWorkflowName() {
		return workflowName;
	}
	
	public String getWorkflowType() {
		return workflowType;
	}
	
	public String getModuleName() {
		return moduleName;
	}
	
	public String getExportUserName() {
		return exportUserName;
	}
	
	public boolean isOnlyModuleExport() {
		return onlyModuleExport;
	}
	
	public boolean isCompleteUserExport() {
		return completeUserExport;
	}
	
	public boolean isCompleteUserGroupExport() {
		return completeUserGroupExport;
	}
	
	public boolean isWorkflowGroupExport() {
		return workflowGroupExport;
	}
	
	public boolean isExportLinkedWFs() {
		return exportLinkedWFs;
	}
	
	public boolean isExportWFConnectorWFs() {
		return exportWFConnectorWFs;
	}
	
	public boolean isIncludeRepository() {
		return includeRepository;
	}
	
	public boolean isWorkflowTypeExport() {
		return workflowTypeExport;
	}
	
	public boolean isDeploy() {
		return isDeploy;
	}
	
	public String getTagName() {
		return tagName;
	}
	
	public boolean isIncludeRepositoryUnittests() {
		return includeRepositoryUnittests;
	}
	
	public boolean isIncludeVersionHistory() {
		return includeVersionHistory;
	}
	
	public String getDeployPath() {
		return deployPath;
	}
	
	public boolean isIncludeInputOutputMessage() {
		return includeInputOutputMessage;
	}

	@Override
	public String toString() {
		// Lists the fields roughly in declaration order. String values are quoted except
		// deployPath, the context prints through its own toString, and isDeploy is not included.
		return "ExportDataParams{"
				+ "context=" + context 
				+ ", workflowName='" + workflowName + '\''
				+ ", workflowType='" + workflowType + '\'' 
				+ ", moduleName='" + moduleName + '\'' 
				+ ", exportUserName='" + exportUserName + '\'' 
				+ ", onlyModuleExport=" + onlyModuleExport 
				+ ", completeUserExport=" + completeUserExport 
				+ ", completeUserGroupExport=" + completeUserGroupExport 
				+ ", workflowGroupExport=" + workflowGroupExport 
				+ ", exportLinkedWFs=" + exportLinkedWFs 
				+ ", exportWFConnectorWFs=" + exportWFConnectorWFs
				+ ", includeRepository=" + includeRepository 
				+ ", workflowTypeExport=" + workflowTypeExport 
				+ ", tagName='" + tagName + '\''
				+ ", includeRepositoryUnittests=" + includeRepositoryUnittests 
			    + ", includeVersionHistory=" + includeVersionHistory 
			    + ",deployPath=" + deployPath
				+ ",includeInputOutputMessage=" + includeInputOutputMessage 
				+"}";
	}

}
