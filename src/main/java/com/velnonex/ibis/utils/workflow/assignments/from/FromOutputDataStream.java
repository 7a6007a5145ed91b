/*
 * Describes an assignment source that takes its value from an output data stream, optionally
 * queried by an XPath, and records the stream's content type and an optional encoding. The
 * constructor fills in a content type when none is given, picking XML when an XPath is present and
 * binary otherwise; the setters later replace values without that defaulting. Serialization writes
 * a "from" element flagged with useOutputDataStream="true", a query child for a set XPath, the
 * contentType attribute and, when non-null, contentEncoding. The nested factory reverses this for
 * dom4j and W3C elements, passing the read content type through the constructor so the same
 * default applies on load.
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

/**
 * Datastreams can have a particular content-type, for example
 * "text/plain" or "text/xml",
 * <br>
 * or binary, for example "application/octet-stream".
 * <br>
 * If no content-type is given, "text/xml" is used when an XPath is set,
 * otherwise "application/octet-stream".
 */
public class FromOutputDataStream implements I_SingleAssignment.From{

	/**
	 * Used only to warn when the constructor has to choose a content type itself.
	 */
	static private final IBISTracer Tracer = IBISTracer.getTracer(FromOutputDataStream.class);

	private static final long serialVersionUID = 1L;

	/**
	 * Query into the stream content; when unset, no query child is serialized and the
	 * constructor's default becomes binary.
	 */
	private String xPath;

	private String contentType;

	/**
	 * Stays null unless set, and is written out only when non-null.
	 */
	private String contentEncoding;
	
	public static final String CONTENT_TYPE_BINARY = "application/octet-stream";
	
	public static final String CONTENT_TYPE_XML	= "text/xml";
	
	public static final String CONTENT_TYPE_TEXT = "text/plain";


	//==========================================================================================================
	//
	//		Start of functionality
	//
	//----------------------------------------------------------------------------------------------------------


	public FromOutputDataStream(String xPath, String contentType) {
		this.xPath = xPath;
		this.contentType = contentType;
		// Example: ("$msg/total", null) ends with contentType "text/xml", while (null, null) ends
		// with "application/octet-stream"; a content type that is given is kept and no warning is
		// traced.
		if (StringUtil.isNotSet(contentType)) {
			Tracer.warn("FromOutputDataStream: no contentType set");
			if (StringUtil.isSet(xPath)) {
				this.contentType = CONTENT_TYPE_XML;
			} else {
				this.contentType = CONTENT_TYPE_BINARY;
			}
		}
	}

	@Override
	public Type getType() {
		return I_SingleAssignment.From.Type.OUTPUT_DATASTREAM;
	}


	/**
	 * gets the xPath that will be used to evaluate the content of the OutputDataStream in order to get the value
	 * @return the xPath into the OutputDataStream
	 */
	public String getXPath() {
		return xPath;
	}


	public void setXPath(String xPath) {
		this.xPath = xPath;
	}

	public void setContentType(String contentType) {
	    // Assigns the value directly, bypassing the constructor's choice of a default.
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
		// Variable names come only from the XPath; content type and encoding hold none.
		return I_SingleAssignment.From.super.getUsedVariableNames(xPath);
	}

	@Override
	public void renameVariable(String oldName, String newName) {
		// replace all the variable names in the xpath-string
		if (this.xPath != null) {
			this.xPath = XPathUtil.replaceVariableNamesInXPath(this.xPath, oldName, newName);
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
		fromElement.addAttribute("useOutputDataStream", "true");
		if (StringUtil.isSet(getXPath())) {
			Element queryElement = DocumentHelper.createElement("query");
			queryElement.setText(getXPath());
			fromElement.add(queryElement);
		}
		// Written every time, after any query child, since the constructor supplies a content type
		// whenever none is given.
		fromElement.addAttribute("contentType", contentType);
		if (contentEncoding != null) {
			fromElement.addAttribute("contentEncoding", contentEncoding);
		}
		return fromElement;
	}

	@Override
	public org.w3c.dom.Element asW3cDomElement(Document document) {
		org.w3c.dom.Element fromElement = document.createElement("from");
		fromElement.setAttribute("useOutputDataStream", "true");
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
		// Search text is the XPath alone, or empty when there is none; content type and encoding
		// are not searchable.
		return xPath != null ? xPath : "";
	}

	@Override
	public String toString() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("(").append(this.getType()).append(")");
		// The result is the type in parentheses, followed directly by the quoted XPath when one is
		// set, with no space between them.
		if (StringUtil.isSet(xPath)) {
			strBuilder.append("'").append(xPath).append("'");
		}
		return strBuilder.toString();
	}

	public static class FromOutputDataStreamFactory implements I_FromFactory<FromOutputDataStream> {

		@Override
		public boolean isSerializationElement(Element fromElement) {
			// The null check must come first because dom4j returns null for a missing attribute;
			// the value is matched ignoring case.
			return (fromElement.attributeValue("useOutputDataStream") != null) && fromElement.attributeValue("useOutputDataStream").equalsIgnoreCase("true");
		}

		@Override
		public FromOutputDataStream newInstance(Element fromElement) {
			String xPath = SingleAssignmentFactory.getQueryElementOrAttributeContent(fromElement);
			// A missing contentType attribute arrives here as null, which the constructor replaces
			// with its default.
			FromOutputDataStream from = new FromOutputDataStream(xPath, fromElement.attributeValue("contentType"));
			// Encoding is set only when the attribute exists, so it stays null otherwise and is
			// again left out on serialization.
			if (fromElement.attributeValue("contentEncoding") != null) {
				from.setContentEncoding(fromElement.attributeValue("contentEncoding"));
			}
			return from;
		}

		@Override
		public boolean isSerializationElement(org.w3c.dom.Element fromElement) {
			return fromElement.getAttribute("useOutputDataStream").equalsIgnoreCase("true");
		}

		@Override
		public FromOutputDataStream newInstance(org.w3c.dom.Element fromElement) {
			String xPath = SingleAssignmentFactory.getQueryElementOrAttributeContent(fromElement);
			FromOutputDataStream from = new FromOutputDataStream(xPath, fromElement.getAttribute("contentType"));
			// hasAttribute is used because getAttribute would return an empty string rather than
			// null for a missing encoding.
			if (fromElement.hasAttribute("contentEncoding")) {
				from.setContentEncoding(fromElement.getAttribute("contentEncoding"));
			}
			return from;
		}
	}

}
