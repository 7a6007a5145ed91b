/*
 * Converts the ExternalDocument value of one language entry to and from XML, in both dom4j and
 * StAX form. Each Value element may hold an ApplicationProfile child and a Parameter child, and
 * the Parameter child carries optional encode and OptionalName attributes. The writers leave out a
 * null application profile, a parameter that StringUtil.isSet rejects, and an encode flag that is
 * false. The readers then fill in null and false for anything left out, so a written value reads
 * back the same way.
 */
package com.velnonex.ibis.utils.property.type.i18n;

import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.ExternalDocument;
import com.velnonex.ibis.utils.xml.StAXUtils;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Element;

public class I18NExternalDocumentProperty extends I18NProperty<ExternalDocument> {

	public I18NExternalDocumentProperty() {
		setCategory("I18NDocumentExternal");
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ExternalDocument deserializeValue(Element valueElement) {
		ExternalDocument doc = new ExternalDocument();
		// dom4j returns null for a missing child, so the application profile stays null when the
		// element has none.
		doc.setApplicationProfile(valueElement.elementText("ApplicationProfile"));
		Element parameterElement = valueElement.element("Parameter");
		if (parameterElement != null){
			doc.setParameter(parameterElement.getText());
			// Boolean.valueOf of a missing attribute (null) is false, so encoding is off unless
			// the attribute says "true".
			doc.setEncodeParameter(Boolean.valueOf(parameterElement.attributeValue("encode")));
			doc.setParameterOptionalName(parameterElement.attributeValue("OptionalName"));
		}
		return doc;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void serializeValue(Element valueElement, ExternalDocument value) {
		if (value.getApplicationProfile() != null)
			valueElement.addElement("ApplicationProfile").setText(value.getApplicationProfile());
		// The encode flag and the optional name are written only as attributes of Parameter, so
		// they are dropped when the parameter itself is not set.
		if (StringUtil.isSet(value.getParameter())) {
			Element p = valueElement.addElement("Parameter");
			p.setText(value.getParameter());
			if (value.encodeParameter()){
				p.addAttribute("encode", "true");
			}
			if (StringUtil.isSet(value.getParameterOptionalName())) {
				p.addAttribute("OptionalName", value.getParameterOptionalName());
			}
		}
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ExternalDocument deserializeValue(XMLStreamReader xmlStreamReader) throws XMLStreamException {
		ExternalDocument doc = new ExternalDocument();
		// Each recognised child is consumed through StAXUtils, and the first end event this loop
		// sees on its own ends the value.
		while(xmlStreamReader.hasNext()) {
			xmlStreamReader.next();
            if (xmlStreamReader.isStartElement()) {
                if ("ApplicationProfile".equals(xmlStreamReader.getLocalName())) {
                	doc.setApplicationProfile(StAXUtils.readElementText(xmlStreamReader));
                } else if ("Parameter".equals(xmlStreamReader.getLocalName())) {
                	// Attributes are read before the element text, because in StAX they can only
                	// be read while the reader is still on the start element.
                	doc.setEncodeParameter(Boolean.valueOf(xmlStreamReader.getAttributeValue(null, "encode")));
                	doc.setParameterOptionalName(xmlStreamReader.getAttributeValue(null, "OptionalName"));
                	doc.setParameter(StAXUtils.readElementText(xmlStreamReader));
                }
            } else if (xmlStreamReader.isEndElement()) {
                break;
            }
		}
		
		
		return doc;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void serializeValue(XMLStreamWriter xmlStreamWriter, ExternalDocument value) throws XMLStreamException {
		if (value.getApplicationProfile() != null){
			xmlStreamWriter.writeStartElement("ApplicationProfile");
			xmlStreamWriter.writeCharacters(value.getApplicationProfile());
			xmlStreamWriter.writeEndElement();
		}
		if (StringUtil.isSet(value.getParameter())){
			xmlStreamWriter.writeStartElement("Parameter");
			// Attributes must be written after the start element and before any characters, so
			// they come before writeCharacters.
			if (value.encodeParameter())
				xmlStreamWriter.writeAttribute("encode", "true");
			if (StringUtil.isSet(value.getParameterOptionalName())){
				xmlStreamWriter.writeAttribute("OptionalName", value.getParameterOptionalName());
			}
			xmlStreamWriter.writeCharacters(value.getParameter());
			xmlStreamWriter.writeEndElement();
		}
	}

}
