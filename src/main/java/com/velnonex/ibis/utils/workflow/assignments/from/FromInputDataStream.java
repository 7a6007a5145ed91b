/*
 * Represents a source that reads the input data stream, optionally narrowed by an XPath, along
 * with a content type and an optional encoding. The constructor fills in a content type when none
 * is given. Serialization marks the element with useInputDataStream="true" and writes the XPath as
 * a "query" child. The factory reads the XPath back through SingleAssignmentFactory's query
 * helper, which also accepts a query attribute.
 */
package com.velnonex.ibis.utils.workflow.assignments.from;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.SingleAssignmentFactory;
import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.w3c.dom.Document;

public class FromInputDataStream implements I_SingleAssignment.From {
	private static final long serialVersionUID = 1L;

	private static final IBISTracer Tracer = IBISTracer.getTracer(FromInputDataStream.class);

	private String xPath;
	// if no contentType is given, text/xml is assumed when an xPath is set,
	// otherwise binary content
	private String contentType;
	/**
	 * Optional; it is written out only when non-null.
	 */
	private String contentEncoding;

	public static final String CONTENT_TYPE_BINARY = "application/octet-stream";
	public static final String CONTENT_TYPE_XML = "text/xml";
	public static final String CONTENT_TYPE_TEXT = "text/plain";

	/**
	 * Defaults apply only here, not in setContentType. Example: xPath "/a" with no content type
	 * gives text/xml plus a warning. No xPath and no content type gives application/octet-stream.
	 */
	public FromInputDataStream(String xPath, String contentType) {
		this.xPath = xPath;
		this.contentType = contentType;

		if (StringUtil.isNotSet(contentType)) {
			Tracer.warn("FromInputDataStream: no contentType set");
			if (StringUtil.isSet(xPath)) {
				this.contentType = CONTENT_TYPE_XML;
			} else {
				this.contentType = CONTENT_TYPE_BINARY;
			}
		}
	}

	@Override
	public I_SingleAssignment.From.Type getType() {
		return I_SingleAssignment.From.Type.INPUT_DATASTREAM;
	}

	public String getXPath() {
		return xPath;
	}

	/**
	 * Changing the xPath later does not re-derive the content type chosen in the constructor.
	 */
	public void setXPath(String path) {
		this.xPath = path;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentEncoding(String contentEncoding) {
		this.contentEncoding = contentEncoding;
	}

	public String getContentEncoding() {
		return contentEncoding;
	}

	@Override
	public Set<String> getReadVariableNames() {
		// Variables are taken from the xPath, which is also the only field renameVariable
		// rewrites.
		return I_SingleAssignment.From.super.getUsedVariableNames(xPath);
	}

	@Override
	public void renameVariable(String variableName, String newVariableName) {
		if (xPath != null) {
			xPath = XPathUtil.replaceVariableNamesInXPath(xPath, variableName, newVariableName);
		}
	}

	@Override
	public Element asELDom4JElement() {
		return asDom4JElement();
	}

	@Override
	public Element asDom4JElement() {
		Element fromElement = DocumentHelper.createElement("from");
		fromElement.addAttribute("useInputDataStream", "true");
		// An empty xPath produces no query child. Because the parsing helper reads the query child
		// first, a written xPath round-trips.
		if (StringUtil.isSet(getXPath())) {
			Element queryElement = DocumentHelper.createElement("query");
			queryElement.setText(getXPath());
			fromElement.add(queryElement);
		}
		fromElement.addAttribute("contentType", contentType);
		if (contentEncoding != null) {
			fromElement.addAttribute("contentEncoding", contentEncoding);
		}
		return fromElement;
	}

	@Override
	public org.w3c.dom.Element asW3cDomElement(Document document) {
		org.w3c.dom.Element fromElement = document.createElement("from");

		fromElement.setAttribute("useInputDataStream", "true");
		if (StringUtil.isSet(getXPath())) {
			org.w3c.dom.Element queryElement = document.createElement("query");
			queryElement.appendChild(document.createTextNode(getXPath()));
			fromElement.appendChild(queryElement);
		}

		fromElement.setAttribute("contentType", contentType);

		if (contentEncoding != null) {
			fromElement.setAttribute("contentEncoding", contentEncoding);
		}
		return fromElement;
	}

	@Override
	public String getStringForSearch() {
		// Returns "" rather than null when there is no xPath.
		return (xPath != null) ? xPath : "";
	}

	@Override
	public String toString() {
		// Produces the type in parentheses followed, with no space, by the xPath in single quotes;
		// the quoted part is dropped when the xPath is empty.
		StringBuilder strBuilder = new StringBuilder().append("(").append(getType()).append(")");
		if (StringUtil.isSet(xPath)) {
			strBuilder.append("'").append(xPath).append("'");
		}
		return strBuilder.toString();
	}

	public static class FromInputDataStreamFactory implements I_FromFactory<FromInputDataStream> {
		@Override
		public boolean isSerializationElement(Element fromElement) {
			// Accepts "true" in any case; a missing attribute or any other value means this
			// factory does not match.
			return fromElement.attributeValue("useInputDataStream") != null
					&& fromElement.attributeValue("useInputDataStream").equalsIgnoreCase("true");
		}

		@Override
		public FromInputDataStream newInstance(Element fromElement) {
			String xPath = SingleAssignmentFactory.getQueryElementOrAttributeContent(fromElement);
			// The contentType attribute may be null here, and the constructor then supplies the
			// default.
			FromInputDataStream from = new FromInputDataStream(xPath, fromElement.attributeValue("contentType"));
			if (fromElement.attributeValue("contentEncoding") != null) {
				from.setContentEncoding(fromElement.attributeValue("contentEncoding"));
			}
			return from;
		}

		@Override
		public boolean isSerializationElement(org.w3c.dom.Element fromElement) {
			// No null check is needed, since DOM returns "" for a missing attribute and "" is not
			// "true".
			return fromElement.getAttribute("useInputDataStream").equalsIgnoreCase("true");
		}

		@Override
		public FromInputDataStream newInstance(org.w3c.dom.Element fromElement) {
			String xPath = SingleAssignmentFactory.getQueryElementOrAttributeContent(fromElement);
			// A missing contentType attribute arrives as "" here rather than null, and the
			// constructor's isNotSet check decides whether the default applies.
			FromInputDataStream from = new FromInputDataStream(xPath, fromElement.getAttribute("contentType"));
			// hasAttribute tells absent from empty, so an explicit contentEncoding="" is kept as
			// an empty string.
			if (fromElement.hasAttribute("contentEncoding")) {
				from.setContentEncoding(fromElement.getAttribute("contentEncoding"));
			}
			return from;
		}
	}
}
