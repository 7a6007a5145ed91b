/*
 * Models an assignment target that is a partner link rather than a variable. It is written as a
 * "to" element carrying only a partnerLink attribute, in either dom4j or W3C DOM form. The nested
 * factory does the reverse: it recognises such an element by that attribute and builds an instance
 * from the attribute's value. No variable is read or written, so the variable-tracking methods
 * return null and renaming does nothing.
 */
package com.velnonex.ibis.utils.workflow.assignments.to;

import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;

import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.w3c.dom.Document;

public class ToPartnerLink implements I_SingleAssignment.To{

	private static final long serialVersionUID = 1L;

	private String partnerLink;

	public ToPartnerLink(String partnerLink){
		this.partnerLink = partnerLink;
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment.To#getType()
	 */
	@Override
	public Type getType() {
		return Type.PARTNERLINK;
	}

	public String getPartnerLink(){
		return partnerLink;
	}

	public void setPartnerLink(String partnerLink){
		this.partnerLink = partnerLink;
	}

	/**
	 * Returns null rather than an empty set, so callers collecting read variables must check for
	 * null.
	 */
	@Override
	public Set<String> getReadVariableNames() {
		return null;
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

	/**
	 * The partner link has no variable/part name to split, so the EL form is the same as the plain
	 * dom4j element.
	 */
	@Override
	public Element asELDom4JElement() {
		return asDom4JElement();
	}

	@Override
	public Element asDom4JElement() {
		Element toElement = DocumentHelper.createElement("to");
		toElement.addAttribute("partnerLink", partnerLink);
		return toElement;
	}

	@Override
	public org.w3c.dom.Element asW3cDomElement(Document document) {
		org.w3c.dom.Element toElement = document.createElement("to");
		toElement.setAttribute("partnerLink", partnerLink);
		return toElement;
	}

	@Override
	public String getStringForSearch() {
		return partnerLink;
	}

	@Override
	public String toString(){
		return "("+getType()+") "+partnerLink;
	}

	public static class ToPartnerLinkFactory implements I_ToFactory<ToPartnerLink>{

		@Override
		public boolean isSerializationElement(Element toElement) {
			return toElement.attributeValue("partnerLink") != null;
		}

		@Override
		public ToPartnerLink newInstance(Element toElement) {
			return new ToPartnerLink(toElement.attributeValue("partnerLink"));
		}

		/**
		 * W3C getAttribute yields an empty string when the attribute is absent, so a non-empty
		 * value plays the role of the dom4j null test.
		 */
		@Override
		public boolean isSerializationElement(org.w3c.dom.Element toElement) {
			return ! toElement.getAttribute("partnerLink").equals("");
		}

		@Override
		public ToPartnerLink newInstance(org.w3c.dom.Element toElement) {
			return new ToPartnerLink(toElement.getAttribute("partnerLink"));
		}
	}
}
