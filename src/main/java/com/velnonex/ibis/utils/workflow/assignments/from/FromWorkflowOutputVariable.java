/*
 * Names a workflow output variable as an assignment's source and stores it in a single attribute.
 * It reports no read variables and ignores renameVariable, so the name changes only through
 * setName. It serializes to `<from workflowOutputVariable="name"/>` in dom4j or W3C form. The
 * nested factory claims any from element that carries that attribute and builds an instance from
 * its value.
 */
package com.velnonex.ibis.utils.workflow.assignments.from;

import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;

import java.util.Collections;
import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.w3c.dom.Document;

/**
 * fromSource implementation that refers to a workflow output variable
 */
public class FromWorkflowOutputVariable implements I_SingleAssignment.From {
	
	private static final long serialVersionUID = 1L;
	
	private static final String ATTRIB_NAME_WORKFLOW_OUTPUT_VARIABLE = "workflowOutputVariable";

	/**
	 * Written as the workflowOutputVariable attribute and used as the search and toString text.
	 */
	private String name;

	public FromWorkflowOutputVariable(String variableName) {
		this.name = variableName;
	}

	@Override
	public Type getType() {
		return Type.WORKFLOW_OUTPUT_VARIABLE;
	}
	

	public String getName() {
		return name;
	}


	public void setName(String variableName) {
		this.name = variableName;
	}
	

	@Override
	public Set<String> getReadVariableNames() {
		// An output variable is written to rather than read, so no names are reported; the
		// returned set is immutable.
		return Collections.emptySet();
	}
	

	@Override
	public void renameVariable(String variableName, String newVariableName) {
		// nothing to rename
	}

	@Override
	public Element asELDom4JElement() {
		return asDom4JElement();
	}

	@Override
	public Element asDom4JElement() {
		Element fromElement = DocumentHelper.createElement("from");
		fromElement.addAttribute(ATTRIB_NAME_WORKFLOW_OUTPUT_VARIABLE, getName());
		return fromElement;
	}
	
	@Override
	public org.w3c.dom.Element asW3cDomElement(Document document) {
		org.w3c.dom.Element fromElement = document.createElement("from");
		fromElement.setAttribute(ATTRIB_NAME_WORKFLOW_OUTPUT_VARIABLE, getName());
		return fromElement;
	}
	
	@Override
	public String getStringForSearch() {
		return name;
	}
	
	@Override
	public String toString() {
		return "(" + getType() + ") " + name;
	}



	
	//FACTORY
	
	public static class FromWorkflowOutputVariableFactory implements I_FromFactory<FromWorkflowOutputVariable> {

		@Override
		public boolean isSerializationElement(Element fromElement) {
			// The presence of the attribute is enough here, even with an empty value.
			return fromElement.attributeValue(ATTRIB_NAME_WORKFLOW_OUTPUT_VARIABLE) != null;
		}

		@Override
		public FromWorkflowOutputVariable newInstance(Element fromElement) {
			return new FromWorkflowOutputVariable(
					fromElement.attributeValue(ATTRIB_NAME_WORKFLOW_OUTPUT_VARIABLE)
				);
		}

		@Override
		public boolean isSerializationElement(org.w3c.dom.Element fromElement) {
			// Under W3C DOM an absent attribute reads as "", so an empty value is treated the same
			// as no attribute.
			return !fromElement.getAttribute(ATTRIB_NAME_WORKFLOW_OUTPUT_VARIABLE).equals("");
		}
		
		@Override
		public FromWorkflowOutputVariable newInstance(org.w3c.dom.Element fromElement) {
			return new FromWorkflowOutputVariable(
					fromElement.getAttribute(ATTRIB_NAME_WORKFLOW_OUTPUT_VARIABLE)
				);
		}
	}
}
