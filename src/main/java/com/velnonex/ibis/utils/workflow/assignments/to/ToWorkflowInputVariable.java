/*
 * Models an assignment target that is an input variable of a workflow, identified by name. It is
 * written as a "to" element carrying only a workflowInputVariable attribute, in dom4j or W3C DOM
 * form. The nested factory recognises that attribute and rebuilds an instance from it with an
 * empty comment. The name is not reported as a read or written variable, so variable tracking and
 * renaming pass it by.
 */
package com.velnonex.ibis.utils.workflow.assignments.to;

import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;

import java.util.Collections;
import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.w3c.dom.Document;

public class ToWorkflowInputVariable implements I_SingleAssignment.To{

	private static final long serialVersionUID = 1L;

	/**
	 * Used both when writing the element and in the factory checks, so the attribute that is
	 * written and the attribute that is recognised always match.
	 */
	private static final String ATTRIB_NAME_WORKFLOW_INPUT_VARIABLE = "workflowInputVariable";

	private String name;
	private String comment;
	/**
	 * Neither the constructor nor either factory sets this field, and no serializer writes it. It
	 * stays null unless setWorkflowName is called, and it is not carried through an XML round
	 * trip.
	 */
	private String workflowName;

	public ToWorkflowInputVariable(String name, String comment) {
		this.name = name;
		this.comment = comment;
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment.To#getType()
	 */
	@Override
	public Type getType() {
		return Type.WORKFLOW_INPUT_VARIABLE;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getWorkflowName() {
		return workflowName;
	}

	public void setWorkflowName(String workflowName) {
		this.workflowName = workflowName;
	}

	/**
	 * Returns an immutable empty set rather than null, unlike getWrittenVariableName.
	 */
	@Override
	public Set<String> getReadVariableNames() {
		return Collections.emptySet();
	}

	@Override
	public String getWrittenVariableName() {
		return null;
	}

	@Override
	public void renameVariable(
			String variableName,
			String newVariableName) {
		// Do nothing
	}

	@Override
	public Element asELDom4JElement() {
		return asDom4JElement();
	}

	@Override
	public Element asDom4JElement() {
		Element toElement = DocumentHelper.createElement("to");
		toElement.addAttribute(ATTRIB_NAME_WORKFLOW_INPUT_VARIABLE, getName());
		return toElement;
	}

	@Override
	public org.w3c.dom.Element asW3cDomElement(Document document) {
		org.w3c.dom.Element toElement = document.createElement("to");
		toElement.setAttribute(ATTRIB_NAME_WORKFLOW_INPUT_VARIABLE, getName());
		return toElement;
	}

	@Override
	public String getStringForSearch() {
		return name;
	}

	@Override
	public String toString(){
		return "("+getType()+") "+name;
	}

	public static class ToWorkflowInputVariableFactory implements I_ToFactory<ToWorkflowInputVariable>{

		@Override
		public boolean isSerializationElement(Element toElement) {
			return toElement.attributeValue(ATTRIB_NAME_WORKFLOW_INPUT_VARIABLE) != null;
		}

		@Override
		public ToWorkflowInputVariable newInstance(Element toElement) {
			return new ToWorkflowInputVariable(toElement.attributeValue(ATTRIB_NAME_WORKFLOW_INPUT_VARIABLE), "");
		}

		/**
		 * As in the other factories, an absent W3C attribute reads as an empty string, so an empty
		 * value is treated as not present.
		 */
		@Override
		public boolean isSerializationElement(org.w3c.dom.Element toElement) {
			return ! toElement.getAttribute(ATTRIB_NAME_WORKFLOW_INPUT_VARIABLE).equals("");
		}

		@Override
		public ToWorkflowInputVariable newInstance(org.w3c.dom.Element toElement) {
			return new ToWorkflowInputVariable(toElement.getAttribute(ATTRIB_NAME_WORKFLOW_INPUT_VARIABLE), "");
		}

	}
}
