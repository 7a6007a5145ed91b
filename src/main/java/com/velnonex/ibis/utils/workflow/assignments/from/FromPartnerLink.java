/*
 * Describes an assignment source that takes an address from a named partner link, choosing either
 * its myRole or its partnerRole endpoint. Both values are plain state set through the constructor
 * or setters. No variables are involved, so variable reporting and renaming do nothing.
 * Serialization writes partnerLink and endpointReference attributes on a "from" element, and the
 * nested factory reads them back from dom4j or W3C elements, turning the endpoint text into the
 * enum constant again.
 */
package com.velnonex.ibis.utils.workflow.assignments.from;

import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;

import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.w3c.dom.Document;

/**
 * to get the address for this Module from a partner link
 */
public class FromPartnerLink implements I_SingleAssignment.From{

	private static final long serialVersionUID = 1L;

	private String partnerLink;

	/**
	 * what Endpoint of the partnerlink should be used to get the address
	 */
	public enum EndpointReferenceValue {
		/**
		 * The constant names are the exact serialized text, because writing uses toString and
		 * reading uses valueOf; renaming a constant changes the XML format.
		 */
		myRole,
		partnerRole
	}

	/**
	 * Must be non-null before serializing or searching, since those paths call toString on it.
	 */
	private EndpointReferenceValue endpointReference;


	//==========================================================================================================
	//
	//		Start of functionality
	//
	//----------------------------------------------------------------------------------------------------------


	public FromPartnerLink(String partnerLink, EndpointReferenceValue endpointReference) {
		this.partnerLink = partnerLink;
		this.endpointReference = endpointReference;
	}

	@Override
	public Type getType() {
		return I_SingleAssignment.From.Type.PARTNERLINK;
	}

	public String getPartnerLink() {
		return partnerLink;
	}

	public void setPartnerLink(String partnerLink) {
		this.partnerLink = partnerLink;
	}

	public EndpointReferenceValue getEndpointReference() {
		return endpointReference;
	}

	public void setEndpointReference(EndpointReferenceValue endpointReference) {
		this.endpointReference = endpointReference;
	}

	@Override
	public Set<String> getReadVariableNames() {
		// Null signals that no variables are read; callers must handle null.
		return null;
	}

	@Override
	public void renameVariable(String oldName, String newName) {
		// no variables inside
	}

	@Override
	public Element asELDom4JElement() {
		// just delegate, the serialization-format is the same
		return asDom4JElement();
	}

	@Override
	public Element asDom4JElement() {
		Element fromElement = DocumentHelper.createElement("from");
		fromElement.addAttribute("partnerLink", partnerLink);
		// Writes the constant name, which is the form valueOf expects when the factory reads it
		// back.
		fromElement.addAttribute("endpointReference", endpointReference.toString());
		return fromElement;
	}

	@Override
	public org.w3c.dom.Element asW3cDomElement(Document document) {
		org.w3c.dom.Element fromElement = document.createElement("from");
		fromElement.setAttribute("partnerLink", partnerLink);
		fromElement.setAttribute("endpointReference", endpointReference.toString());
		return fromElement;
	}

	@Override
	public String getStringForSearch() {
		// Example: link "shipper" with partnerRole gives "shipper partnerRole".
		return partnerLink + " " + endpointReference.toString();
	}

	@Override
	public String toString() {
		return "("+ this.getType() + ") " + partnerLink + " (" + endpointReference + ")" ;
	}

	public static class FromPartnerLinkFactory implements I_FromFactory<FromPartnerLink> {

		@Override
		public boolean isSerializationElement(Element fromElement) {
			// Only the partnerLink attribute is tested; endpointReference is still required later
			// by newInstance.
			return (fromElement.attributeValue("partnerLink") != null);
		}

		@Override
		public FromPartnerLink newInstance(Element fromElement) {
			// valueOf is case-sensitive and throws IllegalArgumentException for text other than
			// myRole or partnerRole, and NullPointerException when dom4j returns null for a
			// missing attribute.
			return new FromPartnerLink(
					fromElement.attributeValue("partnerLink"),
					EndpointReferenceValue.valueOf(fromElement.attributeValue("endpointReference"))
			);
		}

		@Override
		public boolean isSerializationElement(org.w3c.dom.Element fromElement) {
			// An empty partnerLink attribute counts as absent here, since W3C getAttribute returns
			// an empty string for missing attributes.
			return !fromElement.getAttribute("partnerLink").equals("");
		}

		@Override
		public FromPartnerLink newInstance(org.w3c.dom.Element fromElement) {
			// A missing endpointReference reaches valueOf as an empty string, which throws
			// IllegalArgumentException.
			return new FromPartnerLink(
					fromElement.getAttribute("partnerLink"),
					EndpointReferenceValue.valueOf(fromElement.getAttribute("endpointReference"))
			);
		}
	}

}
