/*
 * Makes a named module property the destination of an assignment, with an optional XPath query. It
 * writes no variable, and its read variables come from the query alone. The property name and
 * query are serialized as a to element with a moduleProperty attribute, which the nested factory
 * matches.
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

public class ToModuleProperty implements I_SingleAssignment.To {

	private static final long serialVersionUID = 1L;
	
	private String name;
	private String xPath;
	
	/**
	 * The property name is the only constructor argument; the XPath is set afterwards and may stay
	 * null.
	 */
	public ToModuleProperty(String modulePropertyName){
		this.name = modulePropertyName;
	}

	@Override
	public Type getType() {
		return Type.MODULE_PROPERTY;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getXPath() {
		return this.xPath;
	}
	
	public void setXPath(String path) {
		this.xPath = path;
	}

	@Override
	public Set<String> getReadVariableNames() {
		// Returns null, not an empty set, when no query is set, so callers must check for null.
		if(StringUtil.isSet(this.xPath)) {
			return I_SingleAssignment.To.super.getUsedVariableNames(this.xPath);
		}
		return null;
	}

    @Override
    public String getWrittenVariableName() {
        return null;
    }

	@Override
	public void renameVariable(String variableName, String newVariableName) {
		// Renaming is skipped when no query is set, since there is nothing to rewrite.
		if(StringUtil.isSet(this.xPath)) {
			this.xPath = XPathUtil.replaceVariableNamesInXPath(this.xPath, variableName, newVariableName);
		}
	}

	@Override
	public Element asELDom4JElement() {
		return this.asDom4JElement();
	}
	
	@Override
	public Element asDom4JElement() {
		Element toElement = DocumentHelper.createElement("to");
		toElement.addAttribute("moduleProperty", this.getName());
		if(StringUtil.isSet(this.getXPath())) {
			Element queryElement = DocumentHelper.createElement("query");
			queryElement.setText(this.getXPath());
			toElement.add(queryElement);
		}
		return toElement;
	}

    @Override
    public org.w3c.dom.Element asW3cDomElement(Document document) {
        org.w3c.dom.Element toElement = document.createElement("to");
        toElement.setAttribute("moduleProperty", this.getName());
        if(StringUtil.isSet(this.getXPath())) {
            org.w3c.dom.Element queryElement = document.createElement("query");
            queryElement.appendChild(document.createTextNode(this.getXPath()));
            toElement.appendChild(queryElement);
        }
        return toElement;
    }

    @Override
    public String getStringForSearch()
    {
        if(this.xPath != null) {
            return name + " " + this.xPath;
        }else{
            return name;
        }
    }
    
	@Override
	public String toString(){
		return "(" + this.getType() + ") " + this.name;
	}
	
	public static class ToModulePropertyFactory implements I_ToFactory<ToModuleProperty> {

		@Override
		public boolean isSerializationElement(Element toElement) {
			// This check accepts any moduleProperty attribute that is present, even an empty one.
			// The W3C check below needs a non-empty value, because getAttribute returns an empty
			// string for a missing attribute.
			return toElement.attributeValue("moduleProperty") != null;
		}

		@Override
		public ToModuleProperty newInstance(Element toElement) {
			// The query is read through the shared helper, as in the W3C variant.
			String xPath = SingleAssignmentFactory.getQueryElementOrAttributeContent(toElement);
			ToModuleProperty to = new ToModuleProperty(toElement.attributeValue("moduleProperty"));
			to.setXPath(xPath);
			return to;
		}
		
		@Override
		public boolean isSerializationElement(org.w3c.dom.Element toElement) {
			return !toElement.getAttribute("moduleProperty").equals("");
		}

		@Override
		public ToModuleProperty newInstance(org.w3c.dom.Element toElement) {
			String xPath = SingleAssignmentFactory.getQueryElementOrAttributeContent(toElement);
			ToModuleProperty to = new ToModuleProperty(toElement.getAttribute("moduleProperty"));
			to.setXPath(xPath);
			return to;
		}
		
	}

}
