/*
 * Stores each language's value as the plain text of its Value element, in both dom4j and StAX
 * form, so one string maps directly to the element content and back.
 */
package com.velnonex.ibis.utils.property.type.i18n;

import com.velnonex.ibis.utils.xml.StAXUtils;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Element;

public class I18NStringProperty extends I18NProperty<String> {
	
	public I18NStringProperty() {
		setCategory("I18NString");
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String deserializeValue(Element valueElement) {
		// dom4j returns an empty string, not null, for an element without text, so an empty Value
		// reads back as "".
		return valueElement.getText();
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void serializeValue(Element valueElement, String value) {
		valueElement.setText(value);
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String deserializeValue(XMLStreamReader xmlStreamReader) throws XMLStreamException {
		return StAXUtils.readElementText(xmlStreamReader);
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void serializeValue(XMLStreamWriter xmlStreamWriter, String value) throws XMLStreamException {
		// The writer escapes special characters, so the text needs no encoding beforehand.
		xmlStreamWriter.writeCharacters(value);
	}

}
