/*
 * Models an assignment target that writes to a named workflow variable, optionally narrowed by an
 * XPath query, plus a free-text comment that only feeds the search string. It is written as a "to"
 * element with a variable attribute and an optional query child, in three forms: plain dom4j, W3C
 * DOM, and an EL dom4j form that splits "variable.part" names. The nested factory reads the
 * variable attribute and takes the query from either a query element or an attribute through
 * SingleAssignmentFactory. Renaming keeps the target name and the variable references inside the
 * XPath in step.
 */
package com.velnonex.ibis.utils.workflow.assignments.to;

import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.SingleAssignmentFactory;
import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.w3c.dom.Document;

public class ToVariable implements I_SingleAssignment.To {

	private static final long serialVersionUID = 1L;
	private String name;
	private String xPath;
	private String comment;

	public ToVariable(String name, String xPath, String comment){
		this.name=name;
		this.xPath=xPath;
		this.comment=comment;
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment.To#getType()
	 */
	@Override
	public Type getType() {
		return Type.VARIABLE;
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

	public void setXPath(String path) {
		xPath = path;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * Combines the variable names found in the XPath with the target name itself, so the written
	 * variable is also reported among the read ones.
	 */
	@Override
	public Set<String> getReadVariableNames() {
		Set<String> variableNames = getUsedVariableNames(xPath);
		variableNames.add(name);
		return variableNames;
	}

	@Override
	public String getWrittenVariableName() {
		return name;
	}

	/**
	 * The target name changes only on an exact match. The XPath, when present, is rewritten for
	 * references to the old name whether or not the target itself matched.
	 */
	@Override
	public void renameVariable(
			String variableName,
			String newVariableName) {
		if (variableName.equals(name)) {
			name = newVariableName;
		}
		if (xPath != null) {
			xPath = XPathUtil.replaceVariableNamesInXPath(xPath, variableName, newVariableName);
		}
	}

	@Override
	public Element asELDom4JElement() {
		Element toElement = DocumentHelper.createElement("to");
		// a name of the form "variable.part" is split into the two attributes
		String[] splitVarName = getName().split("\\.");
		// A name with more than one dot, such as "a.b.c", splits into three pieces and falls to
		// the else branch. Only "a" is then written as the variable and the rest is dropped.
		if(splitVarName.length == 2){
			toElement.addAttribute("variable", splitVarName[0]);
			toElement.addAttribute("part", splitVarName[1]);
		}
		else{
			toElement.addAttribute("variable", splitVarName[0]);
		}
		// The query child is added only when StringUtil.isSet accepts the XPath; otherwise the
		// target is written as a bare attribute.
		if(StringUtil.isSet(getXPath())){
			Element queryElement = DocumentHelper.createElement("query");
			queryElement.setText(getXPath());
			toElement.add(queryElement);
		}
		return toElement;
	}

	@Override
	public Element asDom4JElement() {
		Element toElement = DocumentHelper.createElement("to");
		toElement.addAttribute("variable", getName());
		if(StringUtil.isSet(getXPath())){
			Element queryElement = DocumentHelper.createElement("query");
			queryElement.setText(getXPath());
			toElement.add(queryElement);
		}
		return toElement;
	}

	@Override
	public org.w3c.dom.Element asW3cDomElement(Document document){
		org.w3c.dom.Element toElement = document.createElement("to");
		toElement.setAttribute("variable", getName());
		if(StringUtil.isSet(getXPath())){
			org.w3c.dom.Element queryElement = document.createElement("query");
			queryElement.appendChild(document.createTextNode(getXPath()));
			toElement.appendChild(queryElement);
		}
		return toElement;
	}

	/**
	 * With an XPath, the name, comment and XPath are concatenated, and a null comment becomes a
	 * single space. For example, name "order", a null comment and XPath "/a" give "order /a".
	 * Without an XPath, the comment is left out entirely.
	 */
	@Override
	public String getStringForSearch() {
		if(xPath != null){
			return name+(comment==null?" ":comment+" ")+xPath;
		}
		else{
			return name;
		}
	}

	@Override
	public String toString(){
		return "("+getType()+") "+name;
	}

	public static class ToVariableFactory implements I_ToFactory<ToVariable>{

		@Override
		public boolean isSerializationElement(Element toElement) {
			return toElement.attributeValue("variable") != null;
		}

		@Override
		public ToVariable newInstance(Element toElement) {
			String xPath = SingleAssignmentFactory.getQueryElementOrAttributeContent(toElement);
			return new ToVariable(toElement.attributeValue("variable"), xPath, "");
		}

		@Override
		public boolean isSerializationElement(org.w3c.dom.Element toElement) {
			return ! toElement.getAttribute("variable").equals("");
		}

		@Override
		public ToVariable newInstance(org.w3c.dom.Element toElement) {
			String xPath = SingleAssignmentFactory.getQueryElementOrAttributeContent(toElement);
			return new ToVariable(toElement.getAttribute("variable"), xPath, " ");
		}

	}
}
