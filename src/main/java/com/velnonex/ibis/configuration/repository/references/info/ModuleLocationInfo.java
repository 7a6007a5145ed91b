/*
 * Location of a reference found inside a module: the module name, a local flag, and optionally the
 * workflow that contains the module. Only the name comes through the constructor; the flag starts
 * false and the parent workflow null until set.
 */
package com.velnonex.ibis.configuration.repository.references.info;

public class ModuleLocationInfo implements RepositoryReferenceInfo.ReferenceLocationInfo {
	private String moduleName;
	private boolean isLocalModule;
	private WorkflowLocationInfo parentWorkflowLocationInfo;
	
	public ModuleLocationInfo(String moduleName) {
		this.moduleName = moduleName;
	}
	
	public String getModuleName() {
		return moduleName;
	}
	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}
	
	public boolean isLocalModule() {
		return isLocalModule;
	}
	public void setLocalModule(boolean isLocalModule) {
		this.isLocalModule = isLocalModule;
	}
	
	public void setParentWorkflowLocationInfo(WorkflowLocationInfo parentWorkflowLocationInfo) {
		this.parentWorkflowLocationInfo = parentWorkflowLocationInfo;
	}
	
	public WorkflowLocationInfo getParentWorkflowLocationInfo() {
		return parentWorkflowLocationInfo;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		
		// Gives "local module 'Orders'" for a local module and "module 'Orders'" otherwise; the
		// parent workflow never appears in the text.
		if(isLocalModule()) {
			builder.append("local ");
		}
		
		builder.append("module '").append(getModuleName()).append("'");
		
		return builder.toString();
	}

}
