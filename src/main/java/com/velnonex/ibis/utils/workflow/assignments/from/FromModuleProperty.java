/*
 * Describes an assignment source that reads a named module property, optionally queried by an
 * XPath, and serializes it as a "from" element. State is limited to the property name and the
 * XPath. The name is written as the moduleProperty attribute, while the XPath supplies the read
 * variables, is the target of renames and becomes an optional query child. The nested factory
 * tests for the moduleProperty attribute in dom4j or W3C elements and builds an instance from it,
 * so the two directions stay paired.
 */
package com.velnonex.ibis.utils.workflow.assignments.from;

import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.SingleAssignmentFactory;
import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.w3c.dom.Document;

public class FromModuleProperty implements I_SingleAssignment.From{

	private static final long serialVersionUID = 1L;

	private String name;
	/**
	 * Optional query; the only part of this source that can reference workflow variables.
	 */
	private String xPath;


	//==========================================================================================================
	//
	//		Start of functionality
	//
	//----------------------------------------------------------------------------------------------------------


	/**
	 * @param modulePropertyName is the name of the module property which will be read,
	 * name has to be given in a way that FromModulePropertyFactory could create this object,
	 * see {@link I_FromFactory#newInstance(Element)}.
	 */
	public FromModuleProperty(String modulePropertyName) {
		this.name = modulePropertyName;
	}

	@Override
	public Type getType() {
		return I_SingleAssignment.From.Type.MODULE_PROPERTY;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getXPath() {
		return xPath;
	}

	public void setXPath(String xPath) {
		this.xPath = xPath;
	}


	@Override
	public Set<String> getReadVariableNames() {
		// Yields null when StringUtil.isSet rejects the XPath, not an empty set, which callers
		// have to allow for.
		if (StringUtil.isSet(xPath)) {
			return I_SingleAssignment.From.super.getUsedVariableNames(xPath);
		} else {
			return null;
		}
	}



	@Override
	public void renameVariable(String oldName, String newName) {
		if (StringUtil.isSet(xPath)){
			// Renaming touches only the XPath text; the module property name stays as it is.
			xPath = XPathUtil.replaceVariableNamesInXPath(xPath, oldName, newName);
		}
	}

	@Override
	public Element asELDom4JElement() {
		// just delegate, the serialization-format is the same
		return asDom4JElement();
	}

	@Override
	public Element asDom4JElement() {
		Element fromElement = DocumentHelper.createElement("from");
		fromElement.addAttribute("moduleProperty", getName());
		// Without a set XPath the element carries only the moduleProperty attribute and no query
		// child.
		if (StringUtil.isSet(getXPath())) {
			Element queryElement = DocumentHelper.createElement("query");
			queryElement.setText(getXPath());
			fromElement.add(queryElement);
		}
		return fromElement;
	}

	@Override
	public org.w3c.dom.Element asW3cDomElement(Document document) {
		org.w3c.dom.Element fromElement = document.createElement("from");
		fromElement.setAttribute("moduleProperty", getName());
		if (StringUtil.isSet(getXPath())) {
			org.w3c.dom.Element queryElement = document.createElement("query");
			if (getXPath() != null) {
				queryElement.appendChild(document.createTextNode(getXPath()));
			}
			fromElement.appendChild(queryElement);
		}
		return fromElement;
	}

	@Override
	public String getStringForSearch() {
		// Example: name "timeout" with XPath "$cfg/value" gives "timeout $cfg/value"; a null XPath
		// leaves just "timeout".
		if (xPath != null) {
			return name + " " + xPath;
		}
		return name;
	}

	@Override
	public String toString() {
		return "("+ this.getType() + ") "+ name ;
	}

	public static class FromModulePropertyFactory implements I_FromFactory<FromModuleProperty> {

		@Override
		public boolean isSerializationElement(Element fromElement) {
			// An attribute that is present but empty still passes, because dom4j reports only a
			// missing attribute as null.
			return (fromElement.attributeValue("moduleProperty") != null);
		}

		@Override
		public FromModuleProperty newInstance(Element fromElement) {
			// The XPath is applied after construction since the constructor accepts only the
			// property name.
			String xPath = SingleAssignmentFactory.getQueryElementOrAttributeContent(fromElement);
			FromModuleProperty from = new FromModuleProperty(fromElement.attributeValue("moduleProperty"));
			from.setXPath(xPath);
			return from;
		}

		@Override
		public boolean isSerializationElement(org.w3c.dom.Element fromElement) {
			// W3C getAttribute yields an empty string when the attribute is missing, so an empty
			// value is rejected here while the dom4j variant accepts it.
			return !fromElement.getAttribute("moduleProperty").equals("");
		}

		@Override
		public FromModuleProperty newInstance(org.w3c.dom.Element fromElement) {
			String xPath = SingleAssignmentFactory.getQueryElementOrAttributeContent(fromElement);
			FromModuleProperty from = new FromModuleProperty(fromElement.getAttribute("moduleProperty"));
			from.setXPath(xPath);
			return from;
		}

	}

}
