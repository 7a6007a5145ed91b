/*
 * Makes the input data stream the destination of an assignment, optionally narrowed by an XPath
 * query and tagged with a content encoding. It writes no variable and reads only the variables in
 * its XPath. The same to element, marked useInputDataStream, is produced for dom4j, W3C DOM and
 * the expression form, and the nested factory reads it back.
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
import org.w3c.dom.NodeList;

public class ToInputDataStream implements I_SingleAssignment.To {

	private static final long serialVersionUID = 1L;
	
	/**
	 * When this is null, no contentEncoding attribute is written.
	 */
	private String contentEncoding;
	private String xPath;

	@Override
	public Type getType() {
		return Type.INPUT_DATASTREAM;
	}
	
	public void setContentEncoding(String contentEncoding) {
		this.contentEncoding = contentEncoding;
    }
	
	public String getContentEncoding() {
		return contentEncoding;
    }
	
	public String getXPath() {
		return this.xPath;
	}
	
	public void setXPath(String path) {
		this.xPath = path;
	}

	@Override
	public Set<String> getReadVariableNames() {
		return I_SingleAssignment.To.super.getUsedVariableNames(this.xPath);
	}

    @Override
    public String getWrittenVariableName() {
        // Null because the target is the data stream, not a variable.
        return null;
    }

	@Override
	public void renameVariable(String variableName, String newVariableName) {
		if(this.xPath != null) {
			this.xPath = XPathUtil.replaceVariableNamesInXPath(this.xPath, variableName, newVariableName);
		}
	}

	@Override
	public Element asELDom4JElement() {
		// The expression form is the same as the plain dom4j element.
		return this.asDom4JElement();
	}
	
	@Override
	public Element asDom4JElement() {
		Element toElement = DocumentHelper.createElement("to");
		toElement.addAttribute("useInputDataStream", "true");
		if(contentEncoding != null) {
		    toElement.addAttribute("contentEncoding", this.contentEncoding);
		}
		// The query child is added only when the XPath passes StringUtil.isSet.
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
        toElement.setAttribute("useInputDataStream", "true");
        if(contentEncoding != null) {
            toElement.setAttribute("contentEncoding", this.contentEncoding);
        }
        if(StringUtil.isSet(this.getXPath())) {
            org.w3c.dom.Element queryElement = document.createElement("query");
            queryElement.appendChild(document.createTextNode(this.getXPath()));
            toElement.appendChild(queryElement);
        }
        return toElement;
	}
	
    @Override
    public String getStringForSearch() {
		return this.xPath != null ? this.xPath : "";
    }
    
	@Override
	public String toString(){
		return "(" + this.getType() + ") ";
	}
	
	public static class ToInputDataStreamFactory implements I_ToFactory<ToInputDataStream> {
		
		@Override
		public boolean isSerializationElement(Element toElement) {
			// Any capitalization of true is accepted, and a missing attribute yields false.
			return toElement.attributeValue("useInputDataStream") != null && toElement.attributeValue("useInputDataStream").equalsIgnoreCase("true");
		}

		@Override
		public ToInputDataStream newInstance(Element toElement) {
			ToInputDataStream to = new ToInputDataStream();
            if(toElement.attributeValue("contentEncoding") != null) {
                to.setContentEncoding(toElement.attributeValue("contentEncoding"));
            }
            // The query comes from the shared helper. The W3C variant does not use it and reads
            // the query child directly.
            String xPath = SingleAssignmentFactory.getQueryElementOrAttributeContent(toElement);
			to.setXPath(xPath);
			return to;
		}
		
        @Override
        public boolean isSerializationElement(org.w3c.dom.Element toElement) {
            return toElement.getAttribute("useInputDataStream").equalsIgnoreCase("true");
        }

        @Override
        public ToInputDataStream newInstance(org.w3c.dom.Element toElement) {
            ToInputDataStream to = new ToInputDataStream();
            // hasAttribute keeps the encoding null when the attribute is absent. getAttribute
            // would give an empty string, which asDom4JElement would then write back as an empty
            // attribute.
            if(toElement.hasAttribute("contentEncoding")) {
                to.setContentEncoding(toElement.getAttribute("contentEncoding"));
            }
            NodeList tmpList = toElement.getElementsByTagName("query");
            // Takes the first query element at any depth and the value of its first child node; an
            // empty query element leaves the XPath null.
            if(tmpList.getLength() > 0 && tmpList.item(0).getFirstChild() != null) {
                to.setXPath(tmpList.item(0).getFirstChild().getNodeValue());
            }
            return to;
        }
		
	}

}
