/*
 * Records which workflow and module a wizard protocol result refers to, as two names plus an
 * optional module id, and converts that pair to and from a dom4j element. asXML writes a
 * ToolsetElementPath element with WorkflowName and ModuleName children, and parse reads such an
 * element back through the private element constructor. The module id is kept only in memory and
 * is never written or read. toString joins the two names with a slash.
 */
package com.velnonex.ibis.utils.protocol;

import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class WizardProtocolResultElementPath {
	private static final String PATH_SEPARATOR = "/";
    
	static final String ELEMENT_NAME_ROOT = "ToolsetElementPath";
	private static final String ELEMENT_NAME_WORKFLOW = "WorkflowName";
	private static final String ELEMENT_NAME_MODULE = "ModuleName";

	/**
	 * Names start empty, so a path built with the no-argument constructor, or parsed from an
	 * element missing its children, holds empty text rather than null.
	 */
	private String fWorkflowName = "";
	private String fModuleName = "";
	private String fModuleId = "";

	public WizardProtocolResultElementPath() {
		
	}
	
	public WizardProtocolResultElementPath(String workflowName, String moduleName) {
		setWorkflow(workflowName);
		setModule(moduleName);
	}
	
	public WizardProtocolResultElementPath(String workflowName, String moduleName, String moduleId) {
		setWorkflow(workflowName);
		setModule(moduleName);
		setModuleId(moduleId);
	}
	
	/**
	 * Absent or blank child elements are skipped, which leaves the empty defaults in place.
	 */
	private WizardProtocolResultElementPath(Element affectedElement) {
		setWorkflow(affectedElement.element(ELEMENT_NAME_WORKFLOW));
		setModule(affectedElement.element(ELEMENT_NAME_MODULE));
	}
	
	private void setModule(Element moduleElement) {
		if (moduleElement != null && StringUtil.isSet(moduleElement.getText())) {
			setModule(moduleElement.getText());
		}
	}

	private void setWorkflow(Element workflowElement) {
		if (workflowElement != null && StringUtil.isSet(workflowElement.getText())) {
			setWorkflow(workflowElement.getText());
		}
	}
	
	/**
	 * Returns null for a null element or for any other element name, so callers must check the
	 * result.
	 */
	public static WizardProtocolResultElementPath parse(Element affectedElement) {
		if (affectedElement != null && 
				affectedElement.getName().equals(ELEMENT_NAME_ROOT)) {
			return new WizardProtocolResultElementPath(affectedElement);
		} else {
			return null;
		}
	}
	
	/**
	 * The id is left out, so parse(asXML()) gives back an empty module id.
	 */
	public Element asXML() {
		Element pathElement = DocumentHelper.createElement(ELEMENT_NAME_ROOT);
		
		pathElement.addElement(ELEMENT_NAME_WORKFLOW).setText(getWorkflow());
		pathElement.addElement(ELEMENT_NAME_MODULE).setText(getModule());
		
		return pathElement;
	}
	
	public String getModule() {
		return fModuleName;
	}
	
	public String getWorkflow() {
		return fWorkflowName;
	}

	public void setModule(I_WorkflowModule module) {
		fModuleName = module.getName();
	}
	
	public void setModule(String moduleName) {
		this.fModuleName = moduleName;
	}

	public void setWorkflow(I_Workflow workflow) {
		this.fWorkflowName = workflow.getName();
	}
	
	public void setWorkflow(String workflowName) {
		fWorkflowName = workflowName;
	}

	public String getModuleId() {
		return fModuleId;
	}

	public void setModuleId(String fModuleId) {
		this.fModuleId = fModuleId;
	}
	
	@Override
	public String toString() {
		// With workflow "W1" and module "M2" this gives "W1/M2".
		return fWorkflowName + PATH_SEPARATOR + fModuleName;
	}
}
