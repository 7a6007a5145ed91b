/*
 * Points an assignment's source at a named workflow variable, optionally narrowed by an XPath
 * query and flagged to delete the variable after it is read. Its read-variable set is the variable
 * itself plus those the XPath uses, and renameVariable updates both. It serializes to a `from`
 * element with a variable attribute, optional comment and deleteAfterwards attributes, and a query
 * child. The nested factory rebuilds it, taking the XPath from either a query element or an
 * attribute via SingleAssignmentFactory.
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

public class FromVariable implements I_SingleAssignment.From {
	
	private static final long serialVersionUID = 1L;
	
	private String name;
	private String comment;
	private String xPath;
	/**
	 * When true, serialization writes deleteAfterwards="true"; otherwise the attribute is omitted.
	 */
	private boolean deleteAfterwards = false;

	public FromVariable(String variableName, String xPath, boolean deleteAfterwards, String comment) {
		this.name = variableName;
		this.xPath = xPath;
		this.deleteAfterwards = deleteAfterwards;
		this.comment = comment;
	}
	
	@Override
	public Type getType() {
		return Type.VARIABLE;
	}
	
	
	public String getName() {
		return name;
	}


	public void setName(String variableName) {
		this.name = variableName;
	}

	
	public String getComment() {
		return comment;
	}
	

	public void setComment(String comment) {
		this.comment = comment;
	}
	

	public String getXPath() {
		return xPath;
	}


	public void setXPath(String xPath) {
		this.xPath = xPath;
	}
	
	
	public boolean isDeleteAfterwards() {
		return deleteAfterwards;
	}
	
	public void setDeleteAfterwards(boolean deleteAfterwards) {
		this.deleteAfterwards = deleteAfterwards;
	}
	
	@Override
	public Set<String> getReadVariableNames() {
		// Starts from the variables referenced in the XPath and adds this one's name, so the set
		// returned by the interface helper must be modifiable.
		Set<String> variableNames = I_SingleAssignment.From.super.getUsedVariableNames(xPath);
		variableNames.add(name);
		return variableNames;
	}
	
	@Override
	public void renameVariable(String variableName, String newVariableName) {
		// The name changes only on an exact match, and variableName must be non-null. The XPath is
		// rewritten whenever it is set, since it may reference other variables.
		if (variableName.equals(name)) {
			name = newVariableName;
		}
		if (StringUtil.isSet(xPath)) {
			xPath = XPathUtil.replaceVariableNamesInXPath(xPath, variableName, newVariableName);
		}
	}

	/**
	 * The name is split on dots: "order.header" gives variable="order" and part="header". A name
	 * with no dot, or with more than one dot, writes only its first segment, so "a.b.c" becomes
	 * variable="a". This form omits the comment and deleteAfterwards.
	 */
	@Override
	public Element asELDom4JElement() {
		Element fromElement = DocumentHelper.createElement("from");
		String[] splitVarName = getName().split("\\.");
		if (splitVarName.length == 2) {
			fromElement.addAttribute("variable", splitVarName[0]);
			fromElement.addAttribute("part", splitVarName[1]);
		} else {
			fromElement.addAttribute("variable", splitVarName[0]);
		}
		if (StringUtil.isSet(getXPath())) {
			Element queryElement = DocumentHelper.createElement("query");
			queryElement.setText(getXPath());
			fromElement.add(queryElement);
		}
		return fromElement;
	}

	/**
	 * Full form, with the unsplit name and all optional attributes, which FromVariableFactory
	 * reads back.
	 */
	@Override
	public Element asDom4JElement() {
		Element fromElement = DocumentHelper.createElement("from");
		if (deleteAfterwards) {
			fromElement.addAttribute("deleteAfterwards", "true");
		}
		fromElement.addAttribute("variable", getName());
		if (comment != null) {
			fromElement.addAttribute("comment", comment);
		}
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
		fromElement.setAttribute("variable", getName());
		if (comment != null) {
			fromElement.setAttribute("comment", comment);
		}
		if (deleteAfterwards) {
			fromElement.setAttribute("deleteAfterwards", "true");
		}
		
		if (StringUtil.isSet(getXPath())) {
			org.w3c.dom.Element queryElement = document.createElement("query");
			if (getXPath() != null) {
				queryElement.appendChild(document.createTextNode(getXPath()));
			}
			fromElement.appendChild(queryElement);
		}
		
		return fromElement;
	}
	
	/**
	 * The XPath follows the name after a space, e.g. "order /a/b".
	 */
	@Override
	public String getStringForSearch() {
		if (xPath != null) {
			return name + " " + xPath;
		} else {
			return name;
		}
	}
	
	@Override
	public String toString() {
		return "(" + getType() + ") " + name;
	}



	
	//FACTORY
	
	public static class FromVariableFactory implements I_FromFactory<FromVariable> {

		@Override
		public boolean isSerializationElement(Element fromElement) {
			return fromElement.attributeValue("variable") != null;
		}

		@Override
		public FromVariable newInstance(Element fromElement) {
			String xPath = SingleAssignmentFactory.getQueryElementOrAttributeContent(fromElement);
			boolean deleteAfterwards = false;
			if (fromElement.attributeValue("deleteAfterwards") != null && fromElement.attributeValue("deleteAfterwards").equalsIgnoreCase("true")) {
				deleteAfterwards = true;
			}
			return new FromVariable(
					fromElement.attributeValue("variable"), 
					xPath,
					deleteAfterwards,
					fromElement.attributeValue("comment"));
		}

		@Override
		public boolean isSerializationElement(org.w3c.dom.Element fromElement) {
			// With W3C DOM, an absent attribute reads as "", so an empty variable attribute is
			// also rejected.
			return !fromElement.getAttribute("variable").equals("");
		}
		
		@Override
		public FromVariable newInstance(org.w3c.dom.Element fromElement) {
			// A missing comment attribute reads as "", not null, so a rebuilt instance will later
			// write comment="".
			String xPath = SingleAssignmentFactory.getQueryElementOrAttributeContent(fromElement);
			boolean deleteAfterwards = false;
			if (fromElement.getAttribute("deleteAfterwards").equalsIgnoreCase("true")) {
				deleteAfterwards = true;
			}
			return new FromVariable(
					fromElement.getAttribute("variable"), 
					xPath,
					deleteAfterwards,
					fromElement.getAttribute("comment"));
		}
	}
}
