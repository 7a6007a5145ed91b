/*
 * Holds an ExternalDocument: the application profile, encode flag and optional name travel as XML
 * attributes, and the parameter travels as element text. It can be read through dom4j
 * (setValueFromElement) or StAX (readValue), and written through the matching pair
 * addSerializationElementAttributes and writeSerializationElementAttributes, with
 * getStringForSerializationElementContent supplying the text. isPropertySpecificAttribute names
 * the same three attributes, so a change to one attribute must be made in all five methods to keep
 * reading and writing in step.
 */
package com.velnonex.ibis.utils.property.type;

import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.ExternalDocument;
import com.velnonex.ibis.utils.xml.StAXUtils;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Element;

public class ExternalDocumentProperty extends IBISProperty {

	private static final long serialVersionUID = 1L;

	public ExternalDocumentProperty() {

	    super();
	    this.setType(ExternalDocument.class);
	    this.setCategory("ExternalDocument");
	}

	public ExternalDocumentProperty(String name) {

	    this();
	    this.setName(name);
	}

	public ExternalDocumentProperty(String name, ExternalDocument value) {

	    this(name);
	    if (value != null) {
		this.setValue(value);
	    }
	}

	@Override
	public void setValue(Object value) {

	    // Any other value, including null, is passed on to setValueFromElement.
	    if (value instanceof ExternalDocument) {
		super.setValue(value);
	    } else {
		this.setValueFromElement(value);
	    }
	}

	/**
	 * A new document is built on every call, so absent attributes keep ExternalDocument's own
	 * defaults rather than earlier values.
	 */
	@Override
	public void setValueFromElement(Element propertyElement) {

	    ExternalDocument doc = new ExternalDocument();
	    String value;
	    value = propertyElement.attributeValue("applicationProfile");
	    if (value != null) {
		doc.setApplicationProfile(value);
	    }
	    value = propertyElement.attributeValue("encodeParameter");
	    if (value != null) {
		// Boolean.valueOf gives true only for "true" in any case; any other text sets the flag to
		// false.
		doc.setEncodeParameter(Boolean.valueOf(value));
	    }
	    value = propertyElement.attributeValue("optionalName");
	    // optionalName is taken only when StringUtil.isSet accepts it, whereas the two attributes
	    // above accept any non-null text.
	    if(StringUtil.isSet(value)){
		doc.setParameterOptionalName(value);
	    }

	    value = propertyElement.getText();

	    if (value != null && !"".equals(value)) {
		doc.setParameter(value);
	    }
	    // The value is set first, and then the remaining generic attributes are applied from the
	    // same element.
	    this.setValue(doc);
	    this.setAttributesFromElement(propertyElement);

	}



	@Override
	public void readValue(XMLStreamReader xmlStreamReader) throws XMLStreamException {

	    // StAX attributes can only be read while the reader is on the start element, so all three
	    // are read before readElementText moves the reader past the content.
	    validateReaderPositionForReadValue(xmlStreamReader);
	    this.readAttributeValues(xmlStreamReader);

	    ExternalDocument doc = new ExternalDocument();
	    String value;
	    value = xmlStreamReader.getAttributeValue(null, "applicationProfile");
	    if (value != null) {
		doc.setApplicationProfile(value);
	    }
	    value = xmlStreamReader.getAttributeValue(null, "encodeParameter");
	    if (value != null) {
		doc.setEncodeParameter(Boolean.valueOf(value));
	    }
	    value = xmlStreamReader.getAttributeValue(null, "optionalName");
	    if(StringUtil.isSet(value)){
		doc.setParameterOptionalName(value);
	    }

	    value = StAXUtils.readElementText(xmlStreamReader);

	    if (value != null && !"".equals(value)) {
		doc.setParameter(value);
	    }
	    this.setValue(doc);
	}

	@Override
	protected void addSerializationElementAttributes(Element serializedPropertyElement) {

	    super.addSerializationElementAttributes(serializedPropertyElement);
	    if (this.getValue() instanceof ExternalDocument) {
		ExternalDocument doc = (ExternalDocument) this.getValue();
		serializedPropertyElement.addAttribute("applicationProfile", doc.getApplicationProfile());
		// A false flag is omitted, so reading it back leaves ExternalDocument's default for
		// encodeParameter.
		if (doc.encodeParameter()) {
		    serializedPropertyElement.addAttribute("encodeParameter", String.valueOf(doc.encodeParameter()));
		}

		if(StringUtil.isSet(doc.getParameterOptionalName())) {
		    serializedPropertyElement.addAttribute("optionalName", doc.getParameterOptionalName());
		}
	    }
	}

	@Override
	protected void writeSerializationElementAttributes(XMLStreamWriter xmlStreamWriter) throws XMLStreamException {

	    super.writeSerializationElementAttributes(xmlStreamWriter);
	    if (this.getValue() instanceof ExternalDocument) {
		ExternalDocument doc = (ExternalDocument) this.getValue();
		xmlStreamWriter.writeAttribute("applicationProfile", doc.getApplicationProfile());
		// Mirrors addSerializationElementAttributes so that dom4j and StAX output carry the same
		// attributes.
		if (doc.encodeParameter()) {
		    xmlStreamWriter.writeAttribute("encodeParameter", String.valueOf(doc.encodeParameter()));
		}

		if(StringUtil.isSet(doc.getParameterOptionalName())) {
		    xmlStreamWriter.writeAttribute("optionalName", doc.getParameterOptionalName());
		}
	    }
	}

	@Override
	protected boolean isPropertySpecificAttribute(String attributeName) {

	    return "applicationProfile".equals(attributeName)
		    || "encodeParameter".equals(attributeName)
		    || "optionalName".equals(attributeName);
	}

	@Override
	protected String getStringForSerializationElementContent() {

	    if (this.getValue() instanceof ExternalDocument) {
		ExternalDocument doc = (ExternalDocument) this.getValue();
		// A null or empty parameter produces no element content.
		if (doc.getParameter() != null && !doc.getParameter().isEmpty()) {
		    return doc.getParameter();
		}
	    }
	    return null;
	}

	/**
	 * A property with no ExternalDocument counts as empty; otherwise the document decides.
	 */
	public boolean isEmpty(){
	    if(this.getExternalDocument() == null){
		return true;
	    }
	    return this.getExternalDocument().isEmpty();
	}

	public ExternalDocument getExternalDocument(){
	    if(this.getValue() instanceof ExternalDocument){
		return (ExternalDocument)this.getValue();
	    } else {
		return null;
	    }
	}

	@Override
	public String toString() {
		// Multi-line debug text showing the class, hash, names, type and value.
		StringBuilder buf = new StringBuilder("\n Class:"+this.getClass().getName());
		buf.append(" Hash:").append(this.hashCode());
		buf.append("\n Name:").append(this.getName());
		buf.append("\n RawDisplayName:").append(this.getRawDisplayName());
		buf.append("\n Type:").append(this.getType());
		buf.append("\n Value:").append(this.getValue()).append('\n');
		return buf.toString();
	}


}
