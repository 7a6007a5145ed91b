/*
 * Location of a reference found inside a workflow: its name, a local flag, a workflow type string,
 * and the name and id of the module that holds it. Only the name comes through the constructor;
 * the other fields stay null or false until set.
 */
package com.velnonex.ibis.configuration.repository.references.info;

public class WorkflowLocationInfo implements RepositoryReferenceInfo.ReferenceLocationInfo {
	private String workflowName;
	private boolean isLocalWorkflow;
	private String workflowType;
	private String moduleName;
	private String moduleId;
	
	public WorkflowLocationInfo(String workflowName) {
		this.workflowName = workflowName;
	}
	
	public String getWorkflowName() {
		return workflowName;
	}
	public void setWorkflowName(String workflowName) {
		this.workflowName = workflowName;
	}
	
	public boolean isLocalWorkflow() {
		return isLocalWorkflow;
	}
	public void setLocalWorkflow(boolean isLocalWorkflow) {
		this.isLocalWorkflow = isLocalWorkflow;
	}
	
	public String getWorkflowType() {
		return workflowType;
	}
	public void setWorkflowType(String workflowType) {
		this.workflowType = workflowType;
	}
	
	public String getModuleName() {
		return moduleName;
	}
	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}
	
	public String getModuleId() {
		return moduleId;
	}
	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		
		if(isLocalWorkflow()) {
			builder.append("local ");
		}
		
		builder.append("workflow '").append(getWorkflowName()).append("'");
		// The module part is added only when a module name is set, for example "local workflow
		// 'Pay', module 'Billing'"; the workflow type and module id are never printed.
		if(getModuleName() != null) {
			builder.append(", module '").append(getModuleName()).append("'");
		}
		
		return builder.toString();
	}
}
