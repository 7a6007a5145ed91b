/*
 * Represents an assignment source that deliberately yields null: it holds no state, reads no
 * variables and serializes to a "from" element whose only attribute is useNullValue="true". The
 * nested factory recognizes that attribute in dom4j or W3C elements and returns a fresh instance
 * without reading anything else.
 */
package com.velnonex.ibis.utils.workflow.assignments.from;

import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;

import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.w3c.dom.Document;

/**
 * the use of this From-class means that the
 * definition of a value has been left out on purpose, so assign the
 * value of null to the variable
 */
public class FromNullValue implements I_SingleAssignment.From{

	private static final long serialVersionUID = 1L;


	//==========================================================================================================
	//
	//		Start of functionality
	//
	//----------------------------------------------------------------------------------------------------------


	public FromNullValue() {

	}

	@Override
	public Type getType() {
		return I_SingleAssignment.From.Type.NULL_VALUE;
	}



	@Override
	public Set<String> getReadVariableNames() {
		// Null rather than an empty set signals that this source reads no variables; callers must
		// handle null.
		return null;
	}



	/**
	 * Nothing to rename, as this source holds neither a name nor an XPath.
	 */
	@Override
	public void renameVariable(String oldName, String newName) {
	}

	@Override
	public Element asELDom4JElement() {
		// just delegate, the serialization-format is the same
		return asDom4JElement();
	}

	@Override
	public Element asDom4JElement() {
		Element fromElement = DocumentHelper.createElement("from");
		fromElement.addAttribute("useNullValue", "true");
		return fromElement;
	}

	@Override
	public org.w3c.dom.Element asW3cDomElement(Document document) {
		org.w3c.dom.Element fromElement = document.createElement("from");
		fromElement.setAttribute("useNullValue", "true");
		return fromElement;
	}

	@Override
	public String getStringForSearch() {
		// An empty string leaves this source with no search text at all.
		return "";
	}

	@Override
	public String toString() {
		return "("+ this.getType() + ") ";
	}

	public static class FromNullValueFactory implements I_FromFactory<FromNullValue> {

		@Override
		public boolean isSerializationElement(Element fromElement) {
			// The null check comes first because dom4j returns null for a missing attribute; the
			// comparison ignores case, so "TRUE" is accepted and "false" is not.
			return (fromElement.attributeValue("useNullValue") != null) && fromElement.attributeValue("useNullValue").equalsIgnoreCase("true");
		}

		@Override
		public FromNullValue newInstance(Element fromElement) {
			return new FromNullValue();
		}

		@Override
		public boolean isSerializationElement(org.w3c.dom.Element fromElement) {
			// No null check is needed, since W3C getAttribute gives an empty string for a missing
			// attribute and that fails the comparison.
			return fromElement.getAttribute("useNullValue").equalsIgnoreCase("true");
		}

		@Override
		public FromNullValue newInstance(org.w3c.dom.Element fromElement) {
			return new FromNullValue();
		}
	}

}
