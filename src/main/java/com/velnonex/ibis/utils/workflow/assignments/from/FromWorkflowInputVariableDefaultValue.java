/*
 * Marks an assignment's source as the default value of a workflow input variable; it carries no
 * state. It reads no variables, ignores renames, and in both dom4j and W3C form serializes to a
 * from element with only useWorkflowInputVariableDefaultValue="true". The nested factory
 * recognises that flag and returns a fresh instance, ignoring everything else in the element.
 */
package com.velnonex.ibis.utils.workflow.assignments.from;

import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;

import java.util.Collections;
import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.w3c.dom.Document;

/**
 * fromSource implementation that uses the default value of a workflow input variable
 */
public class FromWorkflowInputVariableDefaultValue implements I_SingleAssignment.From {
	
	private static final long serialVersionUID = 1L;

	/**
	 * attribute name for the from element
	 */
	private static final String ATTRIB_NAME_USE_WF_INPUT_VAR_DEFAULT_VALUE = "useWorkflowInputVariableDefaultValue";

	@Override
	public Type getType() {
		return Type.WORKFLOW_INPUT_VARIABLE_DEFAULT_VALUE;
	}

	@Override
	public Set<String> getReadVariableNames() {
		// Collections.emptySet is immutable, so callers cannot add names to the returned set.
		return Collections.emptySet();
	}

	@Override
	public void renameVariable(String variableName, String newVariableName) {
		// nothing to rename
	}

	/**
	 * There is no separate EL form, so both dom4j forms are identical.
	 */
	@Override
	public Element asELDom4JElement() {
		return asDom4JElement();
	}

	@Override
	public Element asDom4JElement() {
		Element fromElement = DocumentHelper.createElement("from");
		fromElement.addAttribute(ATTRIB_NAME_USE_WF_INPUT_VAR_DEFAULT_VALUE, "true");
		return fromElement;
	}

	@Override
	public org.w3c.dom.Element asW3cDomElement(Document document) {
		org.w3c.dom.Element fromElement = document.createElement("from");
		fromElement.setAttribute(ATTRIB_NAME_USE_WF_INPUT_VAR_DEFAULT_VALUE, "true");
		return fromElement;
	}

	@Override
	public String getStringForSearch() {
		// There is no name or text to search for.
		return "";
	}
	
	@Override
	public String toString() {
		return "(" + getType() + ") ";
	}

	
//FACTORY
	
	public static class FromWorkflowInputVariableDefaultValueFactory implements I_FromFactory<FromWorkflowInputVariableDefaultValue> {

		@Override
		public boolean isSerializationElement(Element fromElement) {
			// The attribute must equal "true" ignoring case; "false" or any other value leaves the
			// element to another factory.
			return fromElement.attributeValue(ATTRIB_NAME_USE_WF_INPUT_VAR_DEFAULT_VALUE) != null
					&& fromElement.attributeValue(ATTRIB_NAME_USE_WF_INPUT_VAR_DEFAULT_VALUE).equalsIgnoreCase("true");
		}

		@Override
		public FromWorkflowInputVariableDefaultValue newInstance(Element fromElement) {
			return new FromWorkflowInputVariableDefaultValue();
		}

		@Override
		public boolean isSerializationElement(org.w3c.dom.Element fromElement) {
			// A missing attribute reads as "" under W3C DOM and therefore fails the check.
			return fromElement.getAttribute(ATTRIB_NAME_USE_WF_INPUT_VAR_DEFAULT_VALUE).equalsIgnoreCase("true");
		}
		
		@Override
		public FromWorkflowInputVariableDefaultValue newInstance(org.w3c.dom.Element fromElement) {
			return new FromWorkflowInputVariableDefaultValue();
		}
	}
}
